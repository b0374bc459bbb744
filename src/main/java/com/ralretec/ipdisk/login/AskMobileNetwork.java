/*
 * Shows a three-button dialog (agree, always agree, cancel) whose click handlers are supplied by
 * the caller. The setters return the dialog for chaining and must be called before it is first
 * shown, because onCreate attaches the stored listeners once; later setter calls do not reach the
 * buttons. A listener left null leaves its button with no click handler.
 */
package com.ralretec.ipdisk.login;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.ralretec.ipdisk.R;

public class AskMobileNetwork extends Dialog {

	Button agreeBtn;
	Button agreeAlwaysBtn;
	Button cancelBtn;
	private View.OnClickListener mAgreeListener;
	private View.OnClickListener mAgreeAlwaysListener;
	private View.OnClickListener mCancelListener;

	public AskMobileNetwork setAgreeListener(View.OnClickListener listener){
		mAgreeListener = listener;
		return this;
	}

	public AskMobileNetwork setAgreeAlwaysListener(View.OnClickListener listener){
		mAgreeAlwaysListener = listener;
		return this;
	}

	public AskMobileNetwork setCancelListener(View.OnClickListener listener){
		mCancelListener = listener;
		return this;
	}

	public AskMobileNetwork(Context context) {
		super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Dialog 배경을 투명 처리 해준다.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// A fresh LayoutParams replaces the window attributes, keeping only the dim flag at half
		// strength.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.5f;
		getWindow().setAttributes(lpWindow);
		
		setContentView(R.layout.mobile_network_agreement);

		agreeBtn = (Button) findViewById(R.id.btn_agree);
		agreeAlwaysBtn = (Button) findViewById(R.id.btn_always_agree);
		cancelBtn = (Button) findViewById(R.id.btn_cancel);

		// Listeners are attached here, after the layout exists, so the values stored by the
		// setters at this moment are used.
		agreeBtn.setOnClickListener(mAgreeListener);
		agreeAlwaysBtn.setOnClickListener(mAgreeAlwaysListener);
		cancelBtn.setOnClickListener(mCancelListener);
	}
}
