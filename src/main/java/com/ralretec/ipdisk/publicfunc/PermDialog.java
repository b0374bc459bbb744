/*
 * Full-screen translucent, non-cancelable dialog asking about write permission for the external SD
 * card. mode 0 shows the first question and any other value the re-ask text. OK asks MainActivity
 * to check the permission, while cancel reports a refusal through runAfterPemission(false), and
 * both close the dialog.
 */
package com.ralretec.ipdisk.publicfunc;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.MainActivity;

public class PermDialog extends Dialog implements android.view.View.OnClickListener{
	private Button ok_btn=null;
	private Button cancel_btn=null;
	private TextView message=null;
	private MainActivity mMain=null;
	private int mode;
	public PermDialog(Context con, int _mode) {
		super(con, android.R.style.Theme_Translucent_NoTitleBar);
		setCancelable(false);
		// The context is cast, so it must be a MainActivity or construction fails.
		mMain = (MainActivity)con;
		mode=_mode;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
	    // The window attributes are replaced so that whatever is behind the dialog is dimmed by
	    // half.
	    lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	    lpWindow.dimAmount = 0.5f;
	    getWindow().setAttributes(lpWindow);
		setContentView(R.layout.permdialog_layout);
		ok_btn=(Button)findViewById(R.id.ok_btn);
		cancel_btn=(Button)findViewById(R.id.cancel_btn);
		ok_btn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		message=(TextView)findViewById(R.id.message);
		message.setText(mode==0?R.string.question_extsdcard_write_perm:R.string.question_extsdcard_write_perm_reask);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.ok_btn:
				mMain.checkForExternalSDcardPermission();
				dismiss();
				break;
			case R.id.cancel_btn:
				mMain.runAfterPemission(false);
				dismiss();
				break;
		}
	}
}
