/*
 * Plays a video given by the "streampath" extra. For a network URL the Down task opens a
 * connection with a "username" cookie, creates a temp file under /sdcard/tmp/.ipdisk/, starts the
 * VideoView on that file after a pause and keeps copying the stream into it in the background; a
 * local path plays directly. Playback completion finishes the activity, and onDestroy runs
 * LocalManager.TmepDel and stops the copy loop.
 */
package com.ralretec.ipdisk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ralretec.ipdisk.manager.LocalManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class VideoViewer extends Activity {
	private VideoView videoView;
	private String path;
	private String userid;
	private Down down;
	private BufferedInputStream stream;
	private BufferedOutputStream out;
	private ProgressDialog progress;
	private Context context;
	private String videopaht;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		setContentView(R.layout.viewer);
		context = this;
		videoView = (VideoView) findViewById(R.id.videoViewer);
		videoView.setVisibility(View.VISIBLE);
		MediaController mc = new MediaController(this);
		videoView.setMediaController(mc);
		path = getIntent().getStringExtra("streampath");
		userid = getIntent().getStringExtra("userid");
		videoView.requestFocus();
		videoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		
		down = new Down();
		down.execute();
	}

	/**
	 * A non-network path is returned as given, leaving stream and out null so Down skips copying.
	 * For a URL both streams stay open in fields for Down to fill the temp file.
	 */
	private String getDataSource(String path) throws IOException {
		File temp;
		String tempPath = "";
		if (!URLUtil.isNetworkUrl(path)) {
			return path;
		} else {
			URL url = new URL(path);
			URLConnection cn = url.openConnection();
			cn.setRequestProperty("Cookie", "username="+userid);
			cn.connect();
			stream = new BufferedInputStream(cn.getInputStream(), 1024 * 8);
			if (stream == null) {
				throw new RuntimeException("stream is null");
			}
			File dir = new File("/sdcard/tmp/.ipdisk/");
			dir.mkdirs();
			temp = File.createTempFile("mediaplayertmp", null, dir);
			temp.deleteOnExit();
			tempPath = temp.getAbsolutePath();
			out = new BufferedOutputStream(new FileOutputStream(temp));
		}

		return tempPath;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		new LocalManager.TmepDel().execute();
		if (down != null) {
			down.run = false;
		}
	}

	private class Down extends AsyncTask<Void, Void, Void> {
		/**
		 * Volatile because onDestroy writes it on the UI thread while the copy loop reads it on
		 * the background thread.
		 */
		protected volatile boolean run = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = ProgressDialog.show(context, "", getResources().getString(R.string.loading_massage), true);

		}

		@Override
		protected Void doInBackground(Void... params) {
			byte[] buf = new byte[1024];
			int numread;
			try {
				videopaht = getDataSource(path);
				// Posted to the UI thread; the 2.5-second sleep there holds off playback while the
				// background loop keeps writing into the temp file.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						try {
							Thread.sleep(2500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						progress.dismiss();
						videoView.setVideoPath(videopaht);
						videoView.start();
					}
				});
				// The flag is checked after each write, so a stop lets at most one more 1024-byte
				// chunk through.
				while (stream != null && (numread = stream.read(buf)) > 0) {
					out.write(buf, 0, numread);
					if(!run) {
						break;
					}	
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A failure while connecting or copying closes the loading dialog and ends the
				// activity.
				progress.dismiss();
				finish();
			}
			// Both streams are closed whether the copy ended, was stopped or failed.
			try {
				if (stream != null) {
					stream.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return null;
		}
	}
}
