/*
 * Shows a fixed image in a zoomable WebView after setting a username cookie for that image's URL
 * through CookieManager. Two delayed runnables on one Handler drive the flow: after 100 ms a
 * progress dialog is shown, and after 5 s the image URL is loaded, each only while count is below
 * 100. The WebChromeClient records progress into count and dismisses the dialog once loading
 * reaches 100. onDestroy cancels pending runnables, dismisses the dialog and stops cookie syncing.
 */
package com.ralretec.ipdisk.publicfunc.multimedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.publicfunc.Utils;

public class ImageViewer extends Activity {

	private ProgressDialog loading;
	/**
	 * Both delayed runnables are posted here so onDestroy can cancel them with a single call.
	 */
	private final Handler handler = new Handler();
	private Context context;
	private WebView imgview;
	/**
	 * Stays 0 until the WebView reports progress of 100 or more; both runnables read it to skip
	 * their work once the page has loaded.
	 */
	private int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer);
		imgview = (WebView) findViewById(R.id.imageViewer);
		context = this;

		CookieSyncManager.createInstance(ImageViewer.this);
		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.setCookie(
				"http://media-host.example/httpstream/admin/Media/ffff.jpg",
				"username=admin");

		// Syncing started here is stopped in onDestroy.
		CookieSyncManager.getInstance().startSync();

		imgview.setVisibility(View.VISIBLE);
		imgview.getSettings().setBuiltInZoomControls(true);

		imgview.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {

				if (progress >= 100) {
					count = progress;
					if (loading != null) {
						loading.dismiss();
					}
				}
			}
		});

		// Load the image if the page has not finished loading after 5 seconds
		handler.postDelayed(new Runnable() {

			public void run() {
				if (count < 100)
					imgview.loadUrl("http://media-host.example/httpstream/admin/Media/ffff.jpg");
			}
		}, 5000);

		handler.postDelayed(new Runnable() {

			public void run() {
				if (count < 100) {
					// Any earlier dialog is dismissed and dropped before a new one is created, so
					// the field refers to at most one dialog.
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
						loading = null;
					}
					// No dialog is shown for an activity that is already closing.
					if (!isFinishing()) {
						loading = new ProgressDialog(context,
								ProgressDialog.THEME_HOLO_LIGHT);
						Utils.Run_Progress(loading, "",
								getString(R.string.loading_massage));

					}
				}
			}
		}, 100);

	}

	@Override
	protected void onDestroy() {
		// A null token removes every pending runnable and message, so neither delayed step runs
		// after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		if (loading != null)
			loading.dismiss();
		super.onDestroy();
		CookieSyncManager.getInstance().stopSync();
	}

}
