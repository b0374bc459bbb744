package com.ralretec.ipdisk.main.thumb;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Glide loader turning a VideoThumbnailModel into a frame of the video (MediaMetadataRetriever):
 * a local file directly, a box file read over FTP through a MediaDataSource.
 */
public class VideoThumbnailLoader implements ModelLoader<VideoThumbnailModel, Bitmap> {
	/**
	 * The Glide instance the factory was last prepended to; a different instance from Glide.get
	 * has a fresh registry without it.
	 */
	private static Glide registeredGlide = null;

	/**
	 * Registers the loader with Glide (no annotation processor in this build); again after Glide
	 * has been made anew.
	 */
	public static synchronized void register(Context context) {
		Glide glide = Glide.get(context);
		// Prepending again to the same registry would add a second factory for the same model.
		if (glide == registeredGlide) return;
		glide.getRegistry().prepend(VideoThumbnailModel.class, Bitmap.class, new ModelLoaderFactory<VideoThumbnailModel, Bitmap>() {
			@Override
			public ModelLoader<VideoThumbnailModel, Bitmap> build(MultiModelLoaderFactory multiFactory) {
				return new VideoThumbnailLoader();
			}

			@Override
			public void teardown() { }
		});
		registeredGlide = glide;
	}

	@Override
	public LoadData<Bitmap> buildLoadData(VideoThumbnailModel model, int width, int height, Options options) {
		// ObjectKey compares models with equals and hashCode, which use only key, so the requested
		// width and height do not split the cache.
		return new LoadData<>(new ObjectKey(model), new Fetcher(model));
	}

	@Override
	public boolean handles(VideoThumbnailModel model) {
		return true;
	}

	private static class Fetcher implements DataFetcher<Bitmap> {
		private final VideoThumbnailModel model;
		private final boolean bFtp;

		Fetcher(VideoThumbnailModel model) {
			this.model = model;
			// Only the ASCII prefix is tested, so the default charset is enough here.
			bFtp = new String(model.path).startsWith("ftp://");
		}

		@Override
		public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			FtpSource source = null;
			try {
				if (bFtp) {
					if (Build.VERSION.SDK_INT < 23) throw new IOException("MediaDataSource needs API 23");
					source = new FtpSource(new String(model.path, "utf-8"));
					source.open();
					// open must run first: until it sets size, getSize reports -1.
					retriever.setDataSource(source);
				}
				else retriever.setDataSource(new String(model.path));	// IpdiskListAdapter 가 기본 charset 으로 만든 경로
				Bitmap frame = retriever.getFrameAtTime();
				if (frame != null) callback.onDataReady(frame);
				else callback.onLoadFailed(new IOException("no frame"));
			} catch (Exception e) {
				callback.onLoadFailed(e);
			} finally {
				try { retriever.release(); } catch (Exception e) { }
				// The source is closed after release, so the FTP session ends even when open or
				// the retriever threw.
				if (source != null) source.close();
			}
		}

		@Override
		public void cleanup() { }

		@Override
		public void cancel() { }

		@Override
		public Class<Bitmap> getDataClass() {
			return Bitmap.class;
		}

		@Override
		public DataSource getDataSource() {
			return bFtp ? DataSource.REMOTE : DataSource.LOCAL;
		}
	}

	/**
	 * Random access to a box file for the retriever: sequential reads share one RETR, a read
	 * elsewhere starts a new one at that offset (REST).
	 */
	private static class FtpSource extends MediaDataSource {
		private final FTPClient client = new FTPClient();
		private final String host, id, pw, path;
		private final int port;
		private long size = -1;
		private InputStream in = null;
		private long inPos = 0;

		/** url: ftp://id:pw@host:port/path, id and pw URL-encoded, the path not encoded. */
		FtpSource(String url) throws IOException {
			String rest = url.substring("ftp://".length());
			int slash = rest.indexOf('/');
			String auth = rest.substring(0, slash);
			path = rest.substring(slash);
			int at = auth.lastIndexOf('@');
			String user = auth.substring(0, at), hostPort = auth.substring(at + 1);
			int colon = user.indexOf(':'), pcolon = hostPort.lastIndexOf(':');
			id = URLDecoder.decode(user.substring(0, colon), "utf-8");
			pw = URLDecoder.decode(user.substring(colon + 1), "utf-8");
			host = hostPort.substring(0, pcolon);
			port = Integer.parseInt(hostPort.substring(pcolon + 1));
		}

		void open() throws IOException {
			if (!NanoHttpd.loginBox(client, host, port, id, pw)) throw new IOException("login failed");
			String s = client.getSize(path);
			if (s == null) throw new IOException("no size: " + path);
			size = Long.parseLong(s.trim());
		}

		@Override
		public synchronized int readAt(long position, byte[] buffer, int offset, int length) throws IOException {
			// A position at or past the end answers -1, which the retriever takes as end of data.
			if (position >= size) return -1;
			if (length == 0) return 0;
			// A read that continues where the last one stopped reuses the open stream; any other
			// position restarts the transfer, e.g. inPos 4096 and a read at 1000000 sends REST
			// 1000000 and then a new RETR.
			if (in == null || position != inPos) {
				if (in != null) {
					try {
						in.close();
						// The reply to the aborted transfer must be consumed so the next command's
						// reply is read in step; if that fails, the session is logged in again and
						// the size re-read.
						client.completePendingCommand();	// 끊긴 전송의 응답 (426)
					} catch (IOException e) {
						client.disconnect();
						open();
					}
					in = null;
				}
				client.setRestartOffset(position);
				in = client.retrieveFileStream(path);
				if (in == null) throw new IOException("RETR " + client.getReplyString());
				inPos = position;
			}
			int n = in.read(buffer, offset, length);
			// inPos is where the next byte of the stream comes from, which the next call compares
			// with its position.
			if (n > 0) inPos += n;
			return n;
		}

		@Override
		public long getSize() {
			return size;
		}

		@Override
		public synchronized void close() {
			try {
				if (in != null) in.close();
			} catch (IOException e) { }
			in = null;
			try { client.disconnect(); } catch (IOException e) { }
		}
	}
}
