package com.ralretec.ipdisk.main.thumb;

import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.network.FTPManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import fi.iki.elonen.NanoHTTPD;

/**
 * Loopback relay for players that speak only HTTP: GET /<encoded FTP path> answers with that file,
 * read from the box over FTP with the saved login. A Range request starts the FTP transfer at the
 * offset (REST) and is answered 206 with Content-Range, so players can seek.
 */
public class NanoHttpd extends NanoHTTPD {
	/** -1 while the server is not running. */
	public int m_serverPort = -1;

	public NanoHttpd() {
		super("127.0.0.1", 0);		// 0: 비어 있는 포트를 받는다
	}

	/**
	 * Returns the port, or -1 when the server could not start. bRestart is true when the address is
	 * handed to another app (a new file each time): a running relay is restarted, which closes the
	 * streams the previous player still holds. false keeps a running relay (the app's own player).
	 */
	public int startServer(boolean bRestart) {
		if (m_serverPort != -1) {
			if (!bRestart && isAlive()) return m_serverPort;
			stop();
		}
		try {
			start(SOCKET_READ_TIMEOUT, true);
			m_serverPort = getListeningPort();
		} catch (IOException e) {
			m_serverPort = -1;
		}
		return m_serverPort;
	}

	@Override
	public void stop() {
		super.stop();
		m_serverPort = -1;
	}

	/**
	 * Logs in the way FTPManager does, with the box's control encoding, in passive binary mode.
	 */
	static boolean loginBox(FTPClient client, String host, int port, String id, String pw) throws IOException {
		if (FTPManager.encoding != null) client.setControlEncoding(FTPManager.encoding);
		client.setConnectTimeout(15000);
		client.connect(host, port);
		client.setSoTimeout(15000);
		client.enterLocalPassiveMode();
		if (!client.login(id, pw)) return false;
		if (!FTPManager.getCharsetOK && FTPManager.bIsNAS == 3) client.sendCommand("OPTS UTF8 ON");
		return client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	@Override
	public Response serve(IHTTPSession session) {
		String path = session.getUri();		// NanoHTTPD 가 이미 디코딩한 경로
		FTPClient client = new FTPClient();
		try {
			String host = Global.ipv4Address != null ? Global.ipv4Address : FTPManager.hostname;
			if (!loginBox(client, host, FTPManager.port, FTPManager.id, FTPManager.pw)) throw new IOException("login failed");
			String size = client.getSize(path);
			if (size == null) {
				client.disconnect();
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
			}
			long total = Long.parseLong(size.trim());
			long start = 0, end = total - 1;
			boolean bPartial = false;
			String range = session.getHeaders().get("range");
			if (range != null && range.startsWith("bytes=")) {
				try {
					// 첫 구간만 보낸다: "a-b", "a-", "-n"(마지막 n 바이트)
					String[] r = range.substring(6).split(",")[0].trim().split("-", -1);
					if (r[0].length() == 0) start = Math.max(0, total - Long.parseLong(r[1]));
					else {
						start = Long.parseLong(r[0]);
						if (r[1].length() > 0) end = Math.min(end, Long.parseLong(r[1]));
					}
					bPartial = true;
				} catch (RuntimeException e) {
					start = 0;	end = total - 1;	// 읽을 수 없는 Range 는 무시하고 전체를 보낸다
				}
			}
			if (bPartial && (start >= total || start > end)) {
				client.disconnect();
				Response res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
				res.addHeader("Content-Range", "bytes */" + total);
				return res;
			}
			if (start > 0) client.setRestartOffset(start);
			InputStream in = client.retrieveFileStream(path);
			if (in == null) {
				client.disconnect();
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
			}
			Response res = newFixedLengthResponse(bPartial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
					getMimeTypeForFile(path), new RelayStream(in, client), end - start + 1);
			res.addHeader("Accept-Ranges", "bytes");
			if (bPartial) res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + total);
			return res;
		} catch (Exception e) {
			try { client.disconnect(); } catch (IOException e2) { }
			return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, "FTP error");
		}
	}

	/**
	 * The FTP data stream; closing it (end of the answer, or the player hung up) ends the FTP session.
	 */
	private static class RelayStream extends FilterInputStream {
		private final FTPClient client;

		RelayStream(InputStream in, FTPClient client) {
			super(in);
			this.client = client;
		}

		@Override
		public void close() throws IOException {
			try { super.close(); } finally { client.disconnect(); }
		}
	}
}
