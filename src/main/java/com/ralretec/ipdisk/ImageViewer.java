/*
 * Shows one remote image in a zoomable WebView after setting a cookie for its address and starting
 * cookie sync. A chrome client stores the progress once it reaches 100 and dismisses the loading
 * dialog. Two delayed jobs check that value: after 100 ms a loading dialog appears if the load is
 * not done, and after 5 s the image is loaded if it still is not done. onDestroy drops pending
 * jobs, dismisses the dialog and stops cookie sync.
 */
package com.ralretec.ipdisk;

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

public class ImageViewer extends Activity {
	private WebView imgview;
	private Context context;
	private ProgressDialog loading;
	private final Handler handler = new Handler();
	private int count;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer);
		imgview = (WebView) findViewById(R.id.imageViewer);
		context = this;
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setCookie(
				"http://media-host.example/httpstream/admin/Media/ffff.jpg",
				"username=admin");
		CookieSyncManager.getInstance().startSync();
		
		imgview.setVisibility(View.VISIBLE);
		imgview.getSettings().setBuiltInZoomControls(true);
		imgview.setWebChromeClient(new WebChromeClient(){
		    public void onProgressChanged(WebView view, int progress) {
		    	if( progress >= 100 )
		        {
		    		// count stays 0 until a load completes, which is what both delayed jobs test.
		    		count = progress;
		    		if( loading != null )
		    			loading.dismiss();
		        }
		    }
		});

		handler.postDelayed(new Runnable() {  
		    public void run() {
		    	if( count < 100 )
		    	{
		    		imgview.loadUrl("http://media-host.example/httpstream/admin/Media/ffff.jpg");
		    	}
		    }   
		}, 5000);
		
		handler.postDelayed(new Runnable() {  
		    public void run() {
		    	if( count < 100 )
		    	{
			    	loading = ProgressDialog.show(context, "",
			    			getResources().getString(R.string.loading_massage),
			    			true);	
		    	}
		    }   
		}, 100);
		
		
	}

	@Override
	protected void onDestroy() {
		// Removing pending jobs first keeps a delayed job from showing a dialog or loading a page
		// after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		if( loading != null )
			loading.dismiss();
		super.onDestroy();
		CookieSyncManager.getInstance().stopSync();		
	}

}
