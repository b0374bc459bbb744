/*
 * Shows the settings screen: a toggle for whether the app chooser is shown every time, the current
 * download and upload paths, and rows that open InfoActivity or ask to log out. onCreate makes
 * this activity the click listener for every row. onResume rereads both paths from preferences,
 * and onClick acts on the tapped row by view id. The toggle state is held in bIsChecked and saved
 * through Utils on each tap. In local mode, the login-info and path rows only show a toast, and
 * the logout texts use their local-mode strings.
 */
package com.ralretec.ipdisk.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretec.ipdisk.Login;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.util.Utils;
import com.ralretec.ipdisk.util.global;

public class SettingActivity extends Activity implements View.OnClickListener {
	private TextView text_current_download_path;
	private TextView text_current_upload_path;
	private RelativeLayout loginInfo;
	private RelativeLayout logoutInfo;
	private RelativeLayout downpath;
	private RelativeLayout uploadpath;
	private RelativeLayout info;

	private LinearLayout setting_default_apps_layout;

	/**
	 * Mirrors the stored ask-every-time flag. It is read once in onCreate and flipped on each tap
	 * of the default-apps row.
	 */
	private boolean bIsChecked;
	private ImageView auto;

	private Context this_context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null bundle means the system is recreating this activity. The activity is closed
		// at once instead of being rebuilt, so none of the view fields are set up on this path.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.setting);

			this_context = this;

			auto = (ImageView) findViewById(R.id.setting_autologin_check);
			bIsChecked = Utils.getAskMeEveryTime(this);
			auto.setImageResource(bIsChecked ? R.drawable.btn_bcheck_check: R.drawable.btn_bcheck_uncheck);

			loginInfo = (RelativeLayout) findViewById(R.id.setting_logininfo_layout);
			logoutInfo = (RelativeLayout) findViewById(R.id.setting_logoutinfo_layout);
			downpath = (RelativeLayout) findViewById(R.id.setting_downpath_layout);
			info = (RelativeLayout) findViewById(R.id.setting_info_layout);
			uploadpath = (RelativeLayout) findViewById(R.id.setting_uploadpath_layout);
			setting_default_apps_layout = (LinearLayout) findViewById(R.id.setting_default_apps_layout);

			loginInfo.setOnClickListener(this);
			logoutInfo.setOnClickListener(this);
			downpath.setOnClickListener(this);
			info.setOnClickListener(this);
			uploadpath.setOnClickListener(this);
			setting_default_apps_layout.setOnClickListener(this);

			text_current_download_path = (TextView) findViewById(R.id.text_current_download_path);
			text_current_upload_path = (TextView) findViewById(R.id.text_current_upload_path);

			TextView logoutTitle = (TextView) findViewById(R.id.logininfo_logout);
			if(!global.m_LocalMode)
			{
				logoutTitle.setText(R.string.info_logininfo_logout);
			}else{
				logoutTitle.setText(R.string.info_logininfo_logout_localmode);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The paths are read here rather than in onCreate so that both labels are refreshed each
		// time the screen returns to the foreground.
		text_current_download_path.setText(getUserDownloadPath());
		text_current_upload_path.setText(getUserUploadPath());
	}

	/**
	 * 현재 접속 주소에 저장된 업로드 경로를 얻어오기 위한 메소드
	 * 
	 * @return 업로드 저장경로 문자열
	 */
	private String getUserUploadPath() {
		String[] list_serviceId = { "serviceId" };
		String serverAddress;
		// The preference key is the lowercased server address. With input type 0, a fixed domain
		// suffix is appended to the stored service id; otherwise the stored value is used whole.
		if (Login.nUrl_input_type == 0) {
			serverAddress = Utils.getPreferences(this, Utils.PreferencesName,
					list_serviceId)[0] + ".nasdrive.example";
		} else {
			serverAddress = Utils.getPreferences(this, Utils.PreferencesName, list_serviceId)[0];
		}

		String savedPath = Utils.getPreference_uploadPath(this, serverAddress.toLowerCase());
		boolean bEnabled_uploadPath = Utils.getPrefrence_uploadPath_Enabled(
				this, serverAddress.toLowerCase());

		// A saved path is shown only when it is non-empty and its per-server enabled flag is true.
		// The flag defaults to false, so a server with no stored flag shows the use-current-path
		// text.
		if (savedPath == null || savedPath.length() <= 0 || !bEnabled_uploadPath) {
			savedPath = getResources().getString(R.string.uploadpath_use_current_path);
		}

		return savedPath;
	}

	/**
	 * 다운로드 저장 경로를 얻어오기 위한 메소드
	 * 
	 * @return 다운로드 저장경로 문자열
	 */
	private String getUserDownloadPath() {
		// Only the first key's value is used. getPreferences overwrites this array with the stored
		// values, and a missing key yields an empty string, which selects the fallback text.
		String[] list = { "downpath", "autodownpath" };
		list = Utils.getPreferences(this, Utils.PreferencesName, list);
		return list[0].length() != 0 ? list[0] : getResources().getString(R.string.downloadpath_use_current_path);
	}

	@Override
	public void onClick(View v) {
		// One intent serves every row that opens InfoActivity. Each case sets a different type
		// extra before starting it.
		Intent intent = new Intent(this, InfoActivity.class);
		switch (v.getId()) {
		case R.id.setting_default_apps_layout:
			// Flips the flag. The icon and the stored preference are updated right after, so all
			// three stay in step.
			bIsChecked = !bIsChecked ? true : false;
			auto.setImageResource(bIsChecked ? R.drawable.btn_bcheck_check: R.drawable.btn_bcheck_uncheck);
			Utils.setAskMeEveryTime(this_context, bIsChecked);
			break;
		case R.id.setting_logoutinfo_layout:
			// 로그아웃
			AlertDialog.Builder ab = new AlertDialog.Builder(SettingActivity.this);
			if(!global.m_LocalMode)
			{
				ab.setMessage(R.string.info_logininfo_message);
			}else{
				ab.setMessage(R.string.info_logininfo_message_localmode);
			}
			ab.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Confirming returns RESULT_OK to the starting activity and closes settings.
					// Cancelling only dismisses the dialog.
					setResult(Activity.RESULT_OK);
					SettingActivity.this.finish();
				}
			}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			break;
		// The login-info row and both path rows follow one rule: outside local mode they open
		// InfoActivity, and in local mode they only show a short toast.
		case R.id.setting_logininfo_layout:
			// 현재 접속 정보
			if(!global.m_LocalMode)
			{
				intent.putExtra("type", "loginInfo");
				startActivity(intent);
			}else{
				Toast.makeText(SettingActivity.this, R.string.only_for_local_mode, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.setting_downpath_layout:
			// 다운로드 저장경로
			if(!global.m_LocalMode)
			{
				intent.putExtra("type", "downpath");
				startActivity(intent);
			}else{
				Toast.makeText(SettingActivity.this, R.string.only_for_local_mode, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.setting_uploadpath_layout:
			// 업로드 저장경로
			if(!global.m_LocalMode)
			{
				intent.putExtra("type", "uploadpath");
				startActivity(intent);
			}else{
				Toast.makeText(SettingActivity.this, R.string.only_for_local_mode, Toast.LENGTH_SHORT).show();
			}
			break;
		// Program info opens whether or not local mode is on.
		case R.id.setting_info_layout:
			// 소프트웨어 정보
			intent.putExtra("type", "programinfo");
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
