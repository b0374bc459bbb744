package com.ralretec.ipdisk.main.thumb;

import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.network.FTPManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Loopback thumbnail server for the file list: GET /<encoded folder segments>/<encoded name>
 * answers with the scaled JPEG the box sends for "RETR2 <path>". 404 when the box has none,
 * 503 when the box can't be reached.
 */
public class NanoHttpd_Thumb extends NanoHttpd {
	private final ThumbClient client = new ThumbClient();
	private String loggedIn = null;		// 지금 세션의 host:port:id (다른 박스에 로그인하면 새로 접속)

	/**
	 * Returns the port, or -1 when the server could not start; a running server is kept.
	 */
	public int startServer() {
		return startServer(false);
	}

	@Override
	public void stop() {
		super.stop();
		synchronized (client) {
			try { client.disconnect(); } catch (IOException e) { }
		}
	}

	@Override
	public Response serve(IHTTPSession session) {
		byte[] thumb;
		try {
			thumb = fetch(session.getUri());
		} catch (IOException e) {
			return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, "FTP error");
		}
		if (thumb == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No thumbnail");
		return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(thumb), thumb.length);
	}

	/**
	 * One FTP session serves the rows in turn; a session the box has closed is logged in again once.
	 */
	private byte[] fetch(String path) throws IOException {
		synchronized (client) {
			for (int i = 0; ; i++) {
				try {
					String host = Global.ipv4Address != null ? Global.ipv4Address : FTPManager.hostname;
					String login = host + ":" + FTPManager.port + ":" + FTPManager.id;
					if (client.isConnected() && !login.equals(loggedIn)) client.disconnect();
					if (!client.isConnected()) {
						if (!NanoHttpd.loginBox(client, host, FTPManager.port, FTPManager.id, FTPManager.pw)) throw new IOException("login failed");
						loggedIn = login;
					}
					return client.retr2(path);
				} catch (IOException e) {
					try { client.disconnect(); } catch (IOException e2) { }
					if (i > 0) throw e;
				}
			}
		}
	}

	/**
	 * RETR2 works like RETR (the data connection carries the scaled image), so it goes through
	 * FTPClient's protected stream retrieval with its own command word.
	 */
	private static class ThumbClient extends FTPClient {
		byte[] retr2(String path) throws IOException {
			InputStream in = _retrieveFileStream("RETR2", path);
			if (in == null) return null;		// 썸네일 없음 (550 등)
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			try {
				while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
			} finally {
				in.close();
			}
			return (completePendingCommand() && out.size() > 0) ? out.toByteArray() : null;
		}
	}
}
