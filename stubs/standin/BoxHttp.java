// Stands in for the network storage box (FTP + HTTP) for the start command and the tests:
// the box's HTTP side, a JDK HttpServer on 127.0.0.1 (port 80 unless given). Every answer is
// computed from the FTP user's account and files (StorageBox.user, password, home).
//
// Protocol (status 200 and text/plain unless said; answers carry no trailing newline):
//  GET  /ftp_charset                    -> the FTP control encoding's name, exactly "UTF-8"
//  GET  /cgi/base/login.cgi             -> HTML login page; <title>StorageBox SB200</title>, its second word is the
//                                          model (not one of the old models Secure_Utils lists, so share links are offered)
//  GET  /login.cgi?act=version          -> the firmware version, "1.4.2"
//  GET  /login.cgi?act=auth&username=U  -> "U;sha256" when U is the box's user (the client then sends the SHA-256 hex
//                                          of the password), "nouser" otherwise
//  POST /upload.cgi  (form) act=login&username=U&password=P   (P plain or its SHA-256 hex)
//                                       -> "<session>;<volume>": /<volume>/Home.U is U's home folder on the FTP side
//                                          (the volume is the first-level folder holding Home.U); "fail" otherwise
//  GET  /captcha.cgi?act=renew          -> a new captcha name (8 hex digits); the box keeps its 5-digit code
//                                          (StorageBox.captchas: name -> code)
//  GET  /captcha/<name>.gif             -> a GIF picture of that code; 404 when the name is unknown
//  GET  /httpstream/<user>/<path>       -> the bytes of FTP file /<path> (path segments URL-encoded, %20 for space);
//                                          "Range: bytes=a-b" gives 206 with Content-Range; 404 when missing
//  GET  /share.cgi?act=create&id=<id>&pw=<pw>&path=<url-encoded FTP path>&expiry=<minutes, 0 = none>
//                 [&captcha=<name>&code=<code>]
//       pw: plain or its SHA-256 hex. path: absolute FTP path, e.g. /HDD1/Home.tester/Pictures/sunset.jpg.
//       expiry also takes secureURLDialog's forms: <n>m, <n>h, <n>d, and "eternal" (= 0, none).
//       -> one line:
//          "OK;<link>;<expiry minutes>"  link = http://127.0.0.1:<port>/share/<token>; kept in StorageBox.links
//          "CAPTCHA"        when StorageBox.requireCaptcha is set and captcha/code is missing or wrong
//                           (checked first; each captcha name is good for one check, right or wrong)
//          "ERR;login"      wrong id or pw
//          "ERR;nofile"     no such file
//          "ERR;expiry"     expiry missing or not a number
//          "ERR;act"        act is not create
//  GET  /share/<token>                  -> the file's bytes while the link lives (Range as above); 404 unknown, 410 expired
//  anything else                        -> 404
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BoxHttp {
	public static final String MODEL = "SB200";
	public static final String VERSION = "1.4.2";

	/** A share link made by /share.cgi. expiryMinutes 0 and expires 0 mean it never expires. */
	public static class Link {
		public final String token, path, url;
		public final File file;
		public final int expiryMinutes;
		public final long created, expires;

		Link(String token, String path, File file, String url, int expiryMinutes) {
			this.token = token;
			this.path = path;
			this.file = file;
			this.url = url;
			this.expiryMinutes = expiryMinutes;
			this.created = System.currentTimeMillis();
			this.expires = expiryMinutes == 0 ? 0 : created + expiryMinutes * 60000L;
		}
	}

	private final StorageBox box;
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private int port;

	BoxHttp(StorageBox box) {
		this.box = box;
	}

	int start(int wanted) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), wanted), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "storagebox-http");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
		port = server.getAddress().getPort();
		return port;
	}

	void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			if (path.equals("/ftp_charset"))
				text(ex, 200, "UTF-8");
			else if (path.equals("/cgi/base/login.cgi"))
				send(ex, 200, "text/html; charset=UTF-8", ("<html><head><title>StorageBox " + MODEL + "</title></head><body>"
						+ "<form method=\"post\" action=\"/upload.cgi\"><input type=\"hidden\" name=\"act\" value=\"login\">"
						+ "<input name=\"username\"><input type=\"password\" name=\"password\"></form></body></html>").getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/login.cgi"))
				login(ex, q);
			else if (path.equals("/upload.cgi"))
				upload(ex);
			else if (path.equals("/captcha.cgi") && "renew".equals(q.get("act")))
				renewCaptcha(ex);
			else if (path.startsWith("/captcha/") && path.endsWith(".gif"))
				captchaImage(ex, path.substring(9, path.length() - 4));
			else if (path.startsWith("/httpstream/"))
				stream(ex, path.substring(12));
			else if (path.equals("/share.cgi"))
				share(ex, q);
			else if (path.startsWith("/share/"))
				shared(ex, path.substring(7));
			else
				text(ex, 404, "not found");
		} finally {
			ex.close();
		}
	}

	private void login(HttpExchange ex, Map<String, String> q) throws IOException {
		String act = q.get("act");
		if ("version".equals(act))
			text(ex, 200, VERSION);
		else if ("auth".equals(act))
			text(ex, 200, box.user.equals(q.get("username")) ? box.user + ";sha256" : "nouser");
		else
			text(ex, 404, "not found");
	}

	private void upload(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			text(ex, 405, "POST only");
			return;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			body.write(b, 0, n);
		Map<String, String> q = params(body.toString("UTF-8"));
		String id = q.get("username");
		String volume = box.volumeOf(id);
		if ("login".equals(q.get("act")) && passwordOk(id, q.get("password")) && volume != null)
			text(ex, 200, token(8) + ";" + volume);
		else
			text(ex, 200, "fail");
	}

	private void renewCaptcha(HttpExchange ex) throws IOException {
		String name = token(4);
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 5; i++)
			code.append(random.nextInt(10));
		box.captchas.put(name, code.toString());
		text(ex, 200, name);
	}

	/** 3 x 5 cell digits, rows top to bottom. */
	private static final String[] DIGITS = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111" };

	private void captchaImage(HttpExchange ex, String name) throws IOException {
		String code = box.captchas.get(name);
		if (code == null) {
			text(ex, 404, "no captcha");
			return;
		}
		int cell = 6, w = code.length() * 4 * cell + 2 * cell, h = 7 * cell;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, random.nextInt(8) == 0 ? 0xb0b0b0 : 0xffffff);
		for (int i = 0; i < code.length(); i++) {
			String g = DIGITS[code.charAt(i) - '0'];
			int x0 = cell + i * 4 * cell, y0 = cell + random.nextInt(cell / 2 + 1) - cell / 4;
			for (int k = 0; k < 15; k++)
				if (g.charAt(k) == '1')
					for (int y = 0; y < cell; y++)
						for (int x = 0; x < cell; x++)
							img.setRGB(x0 + (k % 3) * cell + x, Math.max(0, Math.min(h - 1, y0 + (k / 3) * cell + y)), new Color(30, 40, 120).getRGB());
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "gif", o);
		send(ex, 200, "image/gif", o.toByteArray());
	}

	private void stream(HttpExchange ex, String rest) throws IOException {
		int slash = rest.indexOf('/');
		File f = slash > 0 && rest.substring(0, slash).equals(box.user) ? resolve(rest.substring(slash)) : null;
		if (f == null || !f.isFile())
			text(ex, 404, "not found");
		else
			sendFile(ex, f);
	}

	private void share(HttpExchange ex, Map<String, String> q) throws IOException {
		if (!"create".equals(q.get("act"))) {
			text(ex, 200, "ERR;act");
			return;
		}
		if (box.requireCaptcha) {
			String name = q.get("captcha"), code = q.get("code");
			String right = name == null ? null : box.captchas.remove(name);
			if (right == null || !right.equalsIgnoreCase(code == null ? "" : code.trim())) {
				text(ex, 200, "CAPTCHA");
				return;
			}
		}
		if (!box.user.equals(q.get("id")) || !passwordOk(q.get("id"), q.get("pw"))) {
			text(ex, 200, "ERR;login");
			return;
		}
		File f = resolve(q.get("path"));
		if (f == null || !f.isFile()) {
			text(ex, 200, "ERR;nofile");
			return;
		}
		int minutes = minutes(q.get("expiry"));
		if (minutes < 0) {
			text(ex, 200, "ERR;expiry");
			return;
		}
		String token = token(8);
		Link link = new Link(token, q.get("path"), f, "http://127.0.0.1:" + port + "/share/" + token, minutes);
		box.links.add(link);
		text(ex, 200, "OK;" + link.url + ";" + minutes);
	}

	private void shared(HttpExchange ex, String token) throws IOException {
		Link link = null;
		synchronized (box.links) {
			for (Link l : box.links)
				if (l.token.equals(token))
					link = l;
		}
		if (link == null || !link.file.isFile())
			text(ex, 404, "not found");
		else if (link.expires != 0 && System.currentTimeMillis() > link.expires)
			text(ex, 410, "expired");
		else
			sendFile(ex, link.file);
	}

	/** Minutes from "<n>", "<n>m", "<n>h", "<n>d" or "eternal"; 0 = no expiry, -1 = not understood. */
	static int minutes(String e) {
		if (e == null || e.trim().isEmpty())
			return -1;
		e = e.trim().toLowerCase();
		if (e.equals("eternal"))
			return 0;
		int mul = 1;
		char unit = e.charAt(e.length() - 1);
		if (unit == 'm' || unit == 'h' || unit == 'd') {
			mul = unit == 'm' ? 1 : unit == 'h' ? 60 : 1440;
			e = e.substring(0, e.length() - 1);
		}
		try {
			int n = Integer.parseInt(e);
			return n < 0 ? -1 : n * mul;
		} catch (NumberFormatException x) {
			return -1;
		}
	}

	private boolean passwordOk(String id, String pw) {
		return box.user.equals(id) && pw != null && (pw.equals(box.password) || pw.equalsIgnoreCase(sha256(box.password)));
	}

	/** The file under the FTP root for an FTP path, or null when the path leaves the root. */
	private File resolve(String ftpPath) throws IOException {
		if (ftpPath == null)
			return null;
		File root = box.home.getCanonicalFile(), f = new File(root, ftpPath).getCanonicalFile();
		return f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
	}

	private void sendFile(HttpExchange ex, File f) throws IOException {
		long len = f.length(), a = 0, b = len - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
			String[] p = range.substring(6).trim().split("-", 2);
			try {
				if (p[0].isEmpty())
					a = Math.max(0, len - Long.parseLong(p[1]));
				else {
					a = Long.parseLong(p[0]);
					if (p.length > 1 && !p[1].isEmpty())
						b = Math.min(len - 1, Long.parseLong(p[1]));
				}
				code = 206;
			} catch (NumberFormatException e) {
				a = 0;
				b = len - 1;
			}
			if (code == 206 && (a > b || a >= len)) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			if (code == 206)
				ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + len);
		}
		String type = URLConnection.guessContentTypeFromName(f.getName());
		ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		long n = b - a + 1;
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", "" + n);
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, n == 0 ? -1 : n);
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(a);
			byte[] buf = new byte[16384];
			while (n > 0) {
				int r = in.read(buf, 0, (int) Math.min(buf.length, n));
				if (r < 0)
					break;
				out.write(buf, 0, r);
				n -= r;
			}
		}
	}

	private static void text(HttpExchange ex, int code, String s) throws IOException {
		send(ex, code, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> m = new HashMap<String, String>();
		if (query != null)
			for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				if (kv.isEmpty())
					continue;
				m.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
			}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static String sha256(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
