/*
 * A non-cancelable dialog with two layouts chosen by layoutMode. In SECURE_URL_MODE it collects an
 * expiration, a number plus unit or no expiration at all, and passes it with the file name to
 * MainActivity.startRequestSecureURL. In CAPTCHA_MODE it fetches a captcha image from the NAS on a
 * background thread, shows it, and on OK stores the typed code in Global.secure_params before
 * calling retryRequestURL. The thread and the UI thread share mResult and bitmap, and the buttons
 * stay disabled from the start of a fetch until showUI runs on the UI thread.
 */
package com.ralretec.ipdisk.main.secure_url;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.publicfunc.Global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class secureURLDialog extends Dialog implements android.view.View.OnClickListener {
	/**
	 * Values for layoutMode. Anything other than SECURE_URL_MODE builds the captcha layout.
	 */
	static final public int SECURE_URL_MODE = 0;
	static final public int CAPTCHA_MODE = 1;
	
	private EditText filename_edit;
	private EditText expiration_edit;
	private TextView timeUnit_textview;
	private Button ok_btn;
	private Button cancel_btn;

	EditText refresh_captcha_code;
	ImageView refresh_captcha_image;
	Button refresh_captcha_refresh_btn;
	ProgressBar waiting;
	TextView captcha_status;
	
	/**
	 * Captcha image decoded by CaptchaThread, shown by showUI and recycled by releaseBitmap.
	 */
	Bitmap bitmap;
	
	InputMethodManager inputManager;

	/**
	 * Suffix appended to the typed number: "m", "h" or "d", or "0" for no expiration, in which
	 * case the number is ignored.
	 */
	String mStringTimeUnit; 

	int mShowLayoutMode;
	int mShowMode = 0;
	/**
	 * 0 after a successful step and -1 otherwise. It is written on the fetch thread and read in
	 * showUI on the UI thread.
	 */
	int mResult = -1;
	private String mFileName;
	private MainActivity mMain;
	
	/**
	 * The context is cast to MainActivity, so it must be one. In captcha mode, filename only
	 * controls whether the status text is shown.
	 */
	public secureURLDialog(Context context, int layoutMode , String filename) {
		super(context,android.R.style.Theme_Translucent_NoTitleBar);
		this.setCancelable(false);
		mShowLayoutMode = layoutMode;
		mMain = (MainActivity) context;
		mFileName = filename;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Dims whatever is behind the translucent dialog to half brightness.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.5f;
		getWindow().setAttributes(lpWindow);
		
		if (mShowLayoutMode == SECURE_URL_MODE) {
			setContentView(R.layout.secure_url_layout);
			
			filename_edit = (EditText) findViewById(R.id.filename_edit);
			filename_edit.setText(mFileName);
			expiration_edit = (EditText) findViewById(R.id.expiration_edit);
			timeUnit_textview = (TextView) findViewById(R.id.timeUnit_textview);
			
			timeUnit_textview.setOnClickListener(this);
			
			// Defaults to 1 day, with the cursor placed after the text.
			expiration_edit.setText("1");
			expiration_edit.setSelection(expiration_edit.getText().toString().length());
			timeUnit_textview.setText(R.string.day);
			mStringTimeUnit = "d";
		}
		else {  // Captcha
			setContentView(R.layout.captcha_layout);
			refresh_captcha_code = (EditText) findViewById(R.id.refresh_captcha_code);
			refresh_captcha_image = (ImageView) findViewById(R.id.refresh_captcha_image);
			refresh_captcha_refresh_btn = (Button) findViewById(R.id.refresh_captcha_refresh_btn);
			captcha_status = (TextView) findViewById(R.id.captcha_status);
			waiting = (ProgressBar) findViewById(R.id.waiting);
			waiting.setVisibility(View.INVISIBLE);
			
			refresh_captcha_refresh_btn.setOnClickListener(this);
			
			captcha_status.setVisibility(mFileName == null ? View.GONE : View.VISIBLE);
		}
		
		ok_btn = (Button) findViewById(R.id.ok_btn);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		
		ok_btn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		
		// Resizes the dialog for the keyboard and keeps the keyboard hidden at first.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		inputManager = (InputMethodManager) mMain.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// The fetch starts only after the views exist, because reloadCaptcha writes to them.
		if (mShowLayoutMode == CAPTCHA_MODE)
			reloadCaptcha();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_btn:
			if (mShowLayoutMode == SECURE_URL_MODE) {
				if (mStringTimeUnit.equals("0")) { // eternal
					mMain.startRequestSecureURL(mFileName,"eternal");
				}
				else {
					String st = expiration_edit.getText().toString();
					// Empty input leaves the dialog open. Otherwise the number and unit are
					// joined; for example, "12" with "h" gives "12h".
					if (st.length() <= 0)
						return;

					int inputValue = Integer.parseInt(st);
					String value = String.format("%d%s", inputValue,mStringTimeUnit);
					mMain.startRequestSecureURL(mFileName,value);
				}
				hideSoftKeyboard();
				dismiss();
			}
			else {
				String st = refresh_captcha_code.getText().toString();
				if (st.length() <= 0)
					return;
				
				// The code is handed over through Global.secure_params, set before retryRequestURL
				// runs.
				Global.secure_params.m_captcha_code = st;
				
				mMain.retryRequestURL();
				releaseBitmap();
				hideSoftKeyboard();
				dismiss();
			}
			break;
		case R.id.cancel_btn:
			// Only the captcha layout holds a bitmap to free.
			if (mShowLayoutMode == CAPTCHA_MODE)
				releaseBitmap();
			
			hideSoftKeyboard();
			dismiss();
			break;
		case R.id.refresh_captcha_refresh_btn:
			reloadCaptcha();
			break;
		case R.id.timeUnit_textview:
			showTimeUnit();
			break;
		}
	}
	
	/**
	 * The list index picks the unit, so indexes 0–3 must keep the order of
	 * R.array.secureurl_timeunit. Index 3 means no expiration and hides the number field.
	 */
	void showTimeUnit() {
		if (Global.CtxMainAct.isFinishing())
               return;
		
		new AlertDialog.Builder(mMain,R.style.Theme_AppCompat_Light_Dialog_Alert).setItems(R.array.secureurl_timeunit,new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				switch (arg1) {
				case 0: // minute
					mStringTimeUnit = "m";
					timeUnit_textview.setText(R.string.min);
					expiration_edit.setVisibility(View.VISIBLE);
					break;
				case 1: // hour
					mStringTimeUnit = "h";
					timeUnit_textview.setText(R.string.hour);
					expiration_edit.setVisibility(View.VISIBLE);
					break;
				case 2: // day
					mStringTimeUnit = "d";
					timeUnit_textview.setText(R.string.day);
					expiration_edit.setVisibility(View.VISIBLE);
					break;
				case 3:
					mStringTimeUnit = "0";
					timeUnit_textview.setText(R.string.no_expiration);
					expiration_edit.setVisibility(View.INVISIBLE);
					hideSoftKeyboard();
				}
			}

		}).show();
	}
	
	/**
	 * Fetches the input manager if it is still null. It takes the window token from the field of
	 * the active layout, since the other layout's fields are never assigned.
	 */
	void hideSoftKeyboard() {
		if (inputManager == null)
   		 inputManager = (InputMethodManager) mMain.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			if (mShowLayoutMode == SECURE_URL_MODE)
				inputManager.hideSoftInputFromWindow(expiration_edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
			else
				inputManager.hideSoftInputFromWindow(refresh_captcha_code.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	void releaseBitmap() {
		// The ImageView is cleared before the bitmap is recycled, so the view no longer draws it.
		refresh_captcha_image.setImageBitmap(null);
		if ((bitmap != null) && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	/**
	 * All three buttons stay disabled until showUI runs, so OK, cancel or refresh cannot recycle or
	 * replace the bitmap while the thread is fetching it.
	 */
	void reloadCaptcha() {
		// Resets the state for a fresh fetch: the typed code and the previous image are discarded,
		// and the spinner shows in place of the image.
		mShowMode = 0;
		
		refresh_captcha_code.setText("");
		releaseBitmap();
		
		ok_btn.setEnabled(false);
		cancel_btn.setEnabled(false);
		refresh_captcha_refresh_btn.setEnabled(false);
		refresh_captcha_image.setVisibility(View.INVISIBLE);
		waiting.setVisibility(View.VISIBLE);
		
		CaptchaThread captchaThread = new CaptchaThread(mShowMode);
		captchaThread.start();
	}
	
	/**
	 * Runs the two requests in order, fetching the image only if the name request succeeded. It
	 * then posts showUI to the UI thread whatever the outcome, which is what re-enables the
	 * buttons.
	 */
	class CaptchaThread extends Thread {
		private int mMode;
		
		CaptchaThread(int mode) {
			mMode = mode;
		}
		
		@Override
		public void run() {
			// Cleared first so a success left over from an earlier run is not counted.
			mResult = -1;
			if (mMode == 0) {  // image file name
				getCaptchaImageFileName();
				if (mResult == 0) {
					// Reset between the steps so that mResult reports only the bitmap download.
					mResult = -1;
					getCaptchaBitmap();
				}
			}
			mMain.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showUI();
				}
			});
		}
	}
	
	/**
	 * Asks the NAS to renew the captcha and keeps the response body as the image name. mResult
	 * becomes 0 only on HTTP 200.
	 */
	void getCaptchaImageFileName() {
		HttpURLConnection httpUrlConnection = null;
		String url = Global.secure_params.m_NasURL + "/captcha.cgi?act=renew";
		
		try{
			URL connectURL = new URL(url);
			httpUrlConnection = (HttpURLConnection) connectURL.openConnection();
			httpUrlConnection.setConnectTimeout(10000);
			httpUrlConnection.setReadTimeout(10000);
			httpUrlConnection.setUseCaches(false);    
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("GET");

			if(httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
				StringBuffer sb = new StringBuffer();
				String decodeString;     
				while((decodeString = br.readLine()) != null) {
					sb.append(decodeString);
				}
				mResult = 0;
				Global.secure_params.m_captcha_image_name = sb.toString();
			}
		}
		catch(Exception e) {
			
		}
		finally {
			if (httpUrlConnection != null ) httpUrlConnection.disconnect();    
		}
    }
	
	void getCaptchaBitmap() {
		HttpURLConnection httpUrlConnection = null;
		
		try {
			// Builds the image address from the name fetched by getCaptchaImageFileName plus
			// ".gif".
			String url = Global.secure_params.m_NasURL + "/captcha/" + Global.secure_params.m_captcha_image_name + ".gif";
			URL connectURL = new URL(url);
			httpUrlConnection = (HttpURLConnection) connectURL.openConnection();
			httpUrlConnection.setConnectTimeout(10000);
			httpUrlConnection.setReadTimeout(10000);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("GET");
			
			// decodeStream yields null for data it cannot decode while mResult still becomes 0,
			// which is why showUI also checks bitmap.
			bitmap = BitmapFactory.decodeStream(httpUrlConnection.getInputStream());
			mResult = 0;
		}
		catch (IOException e) {
			
		}
		finally {
			if (httpUrlConnection != null )
				httpUrlConnection.disconnect();
		}
	}
	
	void showUI() {
		// The image is set only after a full success. The buttons and the image view are restored
		// in every case, so after a failure the image stays empty and the user can press refresh.
		if ((mShowMode == 0) && (mResult == 0) && (bitmap != null))
			refresh_captcha_image.setImageBitmap(bitmap);
		
		ok_btn.setEnabled(true);
		cancel_btn.setEnabled(true);
		refresh_captcha_refresh_btn.setEnabled(true);
		refresh_captcha_image.setVisibility(View.VISIBLE);
		waiting.setVisibility(View.INVISIBLE);
	}
}
