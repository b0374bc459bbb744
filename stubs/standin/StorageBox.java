// Stands in for the network storage box (FTP + HTTP) for the start command and the tests.
// FTP: Apache FtpServer on 127.0.0.1 (passive mode on loopback, dot files listed, RETR2 thumbnails);
// HTTP: BoxHttp on 127.0.0.1 (port 80 unless given). Nothing listens beyond 127.0.0.1.
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class StorageBox {
	public int ftpPort;
	public int httpPort;
	public String user = "tester";
	public String password = "secret1";
	/** The FTP user's root. An empty one is filled at start: /HDD1/Home.tester/... */
	public File home;
	/** When set, /share.cgi answers CAPTCHA until a right captcha code comes with the request. */
	public volatile boolean requireCaptcha = false;
	/** Share links made by /share.cgi, oldest first. */
	public final List<BoxHttp.Link> links = Collections.synchronizedList(new ArrayList<BoxHttp.Link>());
	/** Captcha name -> its code, for the captchas /captcha.cgi?act=renew has handed out and not yet checked. */
	public final Map<String, String> captchas = new ConcurrentHashMap<String, String>();

	private FtpServer ftpServer;
	private BoxHttp http;

	public StorageBox(File home) throws IOException {
		this(home, 0, 80);
	}

	/** ftpPort 0 = a free port; httpPort 0 = a free port (the app sends HTTP to port 80). */
	public StorageBox(File home, int ftpPort, int httpPort) throws IOException {
		this.home = home != null ? home : Files.createTempDirectory("storagebox").toFile();
		this.ftpPort = ftpPort;
		this.httpPort = httpPort;
	}

	public void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		home.mkdirs();
		String[] names = home.list();
		if (names == null || names.length == 0)
			fill();

		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(ftpPort);
		DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
		dc.setPassiveAddress("127.0.0.1");
		dc.setPassiveExternalAddress("127.0.0.1");
		dc.setActiveEnabled(false);
		lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
		Listener listener = lf.createListener();
		sf.addListener("default", listener);

		ConnectionConfigFactory cc = new ConnectionConfigFactory();
		cc.setAnonymousLoginEnabled(false);
		cc.setMaxLogins(50);
		sf.setConnectionConfig(cc.createConnectionConfig());

		PropertiesUserManagerFactory uf = new PropertiesUserManagerFactory();
		uf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager um = uf.createUserManager();
		BaseUser u = new BaseUser();
		u.setName(user);
		u.setPassword(password);
		u.setHomeDirectory(home.getAbsolutePath());
		u.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
		um.save(u);
		sf.setUserManager(um);
		sf.setFileSystem(ShownFiles::new);

		CommandFactoryFactory cf = new CommandFactoryFactory();
		cf.addCommand("RETR2", new Retr2());
		sf.setCommandFactory(cf.createCommandFactory());
		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		ftplets.put("passive-first", new PassiveFirst());
		sf.setFtplets(ftplets);

		ftpServer = sf.createServer();
		ftpServer.start();
		ftpPort = listener.getPort();

		http = new BoxHttp(this);
		httpPort = http.start(httpPort);
	}

	public void stop() {
		if (http != null)
			http.stop();
		if (ftpServer != null)
			ftpServer.stop();
		http = null;
		ftpServer = null;
	}

	/** The volume folder (first level of home) that holds Home.<user>, or null. */
	String volumeOf(String id) {
		File[] vols = home.listFiles();
		if (vols != null)
			for (File v : vols)
				if (new File(v, "Home." + id).isDirectory())
					return v.getName();
		return null;
	}

	public static void main(String[] a) throws Exception {
		StorageBox box = new StorageBox(a.length > 0 ? new File(a[0]) : null,
				a.length > 1 ? Integer.parseInt(a[1]) : 0, a.length > 2 ? Integer.parseInt(a[2]) : 80);
		box.start();
		System.out.println("storage box: ftp 127.0.0.1:" + box.ftpPort + " http 127.0.0.1:" + box.httpPort
				+ " user " + box.user + " / " + box.password + " home " + box.home);
	}

	// ---- the user's files: /HDD1/Home.<user>/{photos, Pictures, Pictures/trip, Music, Videos, Documents, .hidden.txt}
	private long day = 0;

	private void fill() throws IOException {
		File h = new File(home, "HDD1/Home." + user);
		File pics = new File(h, "Pictures"), trip = new File(pics, "trip"), music = new File(h, "Music");
		File videos = new File(h, "Videos"), docs = new File(h, "Documents"), photos = new File(h, "photos");
		for (File d : new File[] { photos, trip, music, videos, docs })
			d.mkdirs();
		write(new File(pics, "sunset.jpg"), picture(640, 480, new Color(250, 140, 40), new Color(60, 20, 90), "jpg"));
		write(new File(pics, "flower.png"), picture(400, 300, new Color(240, 80, 160), new Color(30, 120, 40), "png"));
		write(new File(trip, "mountain.jpg"), picture(800, 600, new Color(120, 170, 230), new Color(90, 90, 90), "jpg"));
		write(new File(music, "song1.mp3"), mp3("Morning Walk", "Sample Band", "la la la\nthe morning walk", 40));
		write(new File(music, "song2.mp3"), mp3("Evening Rain", "Sample Band", null, 80));
		write(new File(videos, "clip.mp4"), mp4());
		write(new File(docs, "readme.txt"), "Files on the storage box.\nUploads go to photos.\n".getBytes(StandardCharsets.UTF_8));
		write(new File(docs, "report.pdf"), pdf());
		write(new File(docs, "메모.txt"), "메모 memo\n".getBytes(StandardCharsets.UTF_8));
		write(new File(h, ".hidden.txt"), "hidden\n".getBytes(StandardCharsets.UTF_8));
		for (File d : new File[] { trip, pics, music, videos, docs, photos, h, h.getParentFile() })
			date(d);
	}

	private void write(File f, byte[] b) throws IOException {
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(b);
		}
		date(f);
	}

	/** Each file and folder gets its own day, from 2024-03-01 12:00 UTC on. */
	private void date(File f) {
		f.setLastModified(1709294400000L + (day++) * 86400000L);
	}

	private static byte[] picture(int w, int h, Color c1, Color c2, String format) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, c1, w, h, c2));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.fillOval(w / 3, h / 4, w / 3, h / 2);
		g.setColor(c2.darker());
		g.setStroke(new BasicStroke(6));
		g.drawLine(0, h * 3 / 4, w, h * 2 / 3);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, format, o);
		return o.toByteArray();
	}

	/** An ID3v2.3 tag (title, artist, lyrics) and silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each). */
	private static byte[] mp3(String title, String artist, String lyrics, int frames) throws IOException {
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		id3Frame(tag, "TIT2", ("\0" + title).getBytes(StandardCharsets.ISO_8859_1));
		id3Frame(tag, "TPE1", ("\0" + artist).getBytes(StandardCharsets.ISO_8859_1));
		if (lyrics != null)
			id3Frame(tag, "USLT", ("\0eng\0" + lyrics).getBytes(StandardCharsets.ISO_8859_1));
		int n = tag.size();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) ((n >> 21) & 0x7f), (byte) ((n >> 14) & 0x7f), (byte) ((n >> 7) & 0x7f), (byte) (n & 0x7f) });
		tag.writeTo(o);
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xff; frame[1] = (byte) 0xfb; frame[2] = (byte) 0x90; frame[3] = (byte) 0xc4;
		for (int i = 0; i < frames; i++)
			o.write(frame);
		return o.toByteArray();
	}

	private static void id3Frame(ByteArrayOutputStream o, String id, byte[] data) throws IOException {
		o.write(id.getBytes(StandardCharsets.ISO_8859_1));
		int n = data.length;
		o.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0 });
		o.write(data);
	}

	/** ftyp, free and mdat boxes: an MP4 file header with a little payload. */
	private static byte[] mp4() throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1' });
		o.write(new byte[] { 0, 0, 0, 8, 'f', 'r', 'e', 'e' });
		byte[] payload = new byte[4096];
		for (int i = 0; i < payload.length; i++)
			payload[i] = (byte) (i * 31);
		int n = payload.length + 8;
		o.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 'm', 'd', 'a', 't' });
		o.write(payload);
		return o.toByteArray();
	}

	/** A one-page PDF with its cross-reference table. */
	private static byte[] pdf() {
		String[] objs = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>" };
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", sb.length()));
			sb.append(i + 1).append(" 0 obj ").append(objs[i]).append(" endobj\n");
		}
		int start = sb.length();
		sb.append(xref).append("trailer <</Size 4/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
