/*
 * Plays a video given by the "streampath" intent extra, sending the "userid" extra as a username
 * cookie when the path is a network URL. Down, an AsyncTask, shows a progress dialog and then, in
 * the background, calls getDataSource, which opens the connection and a temp file and keeps both
 * streams in fields. It schedules playback of the returned path after 2.5 s while copying the
 * network stream into that temp file until end of stream or until onDestroy clears run. For
 * non-network paths the path is played as-is and nothing is copied. Playback completion finishes
 * the activity.
 */
package com.ralretec.ipdisk.publicfunc.multimedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.publicfunc.Utils;
import com.ralretec.ipdisk.publicfunc.files.LocalManager;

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
	private String videopath;
	private Down down;
	private Context context;

	/**
	 * Set only by getDataSource for network paths; Down reads from stream, writes to out and
	 * closes both.
	 */
	private BufferedInputStream stream;
	private BufferedOutputStream out;

	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		setContentView(R.layout.viewer);
		context = this;

		videoView = (VideoView) findViewById(R.id.videoViewer);
		videoView.setVisibility(View.VISIBLE);
		MediaController mc = new MediaController(VideoViewer.this);
		videoView.setMediaController(mc);
		path = getIntent().getStringExtra("streampath");
		userid = getIntent().getStringExtra("userid");
		videoView.requestFocus();
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
				
			}
		});
		down = new Down();
		down.execute();

	}

	private class Down extends AsyncTask<Void, Void, Void> {
		/**
		 * Cleared by onDestroy; the copy loop checks it after each write, so copying ends after at
		 * most one more chunk.
		 */
		protected boolean run = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (progress != null && progress.isShowing()) {
				progress.dismiss();
				progress = null;
			}
			if (!isFinishing()) {
				progress = new ProgressDialog(context,
						ProgressDialog.THEME_HOLO_LIGHT);
				Utils.Run_Progress(progress, "",
						context.getString(R.string.loading_massage));
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Data moves in 1 KB chunks; read returns -1 at end of stream, which the len <= 0
			// check turns into the loop exit.
			byte buf[] = new byte[1024];

			int len;

			try {
				videopath = getDataSource(path);

				// Runs on the UI thread after 2.5 s, while this background thread keeps filling
				// the same temp file that playback opens.
				videoView.postDelayed(new Runnable() {
					@Override
					public void run() {

						progress.dismiss();
						videoView.setVideoPath(videopath);
						videoView.start();
					}
				}, 2500);

				// Copy the stream into the temp file while playback runs
				if (stream != null) do {
					len = stream.read(buf);
					if (len <= 0)
						break;
					out.write(buf, 0, len);
				} while (run);

			} catch (IOException e) {
				e.printStackTrace();
				progress.dismiss();
				finish();
			}

			// Reached after both normal completion and an IOException, so the streams are closed
			// either way.
			try {
				if (stream != null)
					stream.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// Opens the network stream and returns the path of the temp file it is copied to
	private String getDataSource(String path) throws IOException {
		// Local files and other non-network paths are handed straight to VideoView without
		// copying.
		if (!URLUtil.isNetworkUrl(path)) {
			return path;
		} else {
			URL url = new URL(path);
			URLConnection cn = url.openConnection();
			cn.setRequestProperty("Cookie", "username=" + userid);
			cn.connect();

			stream = new BufferedInputStream(cn.getInputStream(), 8192);
			File temp = new File("/sdcard/tmp/.ipdisk");
			temp.mkdirs();
			// With a null suffix the file gets the ".tmp" suffix, and deleteOnExit marks it for
			// removal when the VM exits.
			File tempFile = File.createTempFile("mediaplayertmp", null, temp);
			tempFile.deleteOnExit();

			String tempPath = tempFile.getAbsolutePath();

			out = new BufferedOutputStream(new FileOutputStream(tempFile));

			return tempPath;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		new LocalManager.TmepDel().execute();
		// Stops the background copy loop, which otherwise keeps writing after the activity is
		// gone.
		if (down != null) {
			down.run = false;
		}

	}

}
