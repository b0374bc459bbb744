/*
 * Shows the settings screen. It has check-style toggles for asking which app to open, showing
 * hidden files, preserving modified times, asking before login on mobile networks, and offline
 * mode. It also has rows that open InfoActivity for paths, the music player, account info, program
 * info and auto upload. onCreate reads each setting from Utils preferences or Global fields and
 * draws its check image. onClick flips the matching boolean, redraws the image and writes the
 * value back, which keeps field, image and stored value in step. onResume refreshes the path
 * labels, and the back key and logout pass result codes to the caller.
 */
package com.ralretec.ipdisk.main.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.autoupload.AutoUpload_Util;
import com.ralretec.ipdisk.main.music_player.Music_DBHelper;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.Utils;
import com.ralretec.ipdisk.publicfunc.network.HttpRequestHelper;
import com.ralretec.ipdisk.publicfunc.network.OnLoadFinishListener;

public class SettingActivity extends Activity implements View.OnClickListener {
	private Context this_context;
	private ImageView default_app_check, use_offline;
	/**
	 * Each boolean mirrors one stored toggle; onClick flips it and the check image beside it is
	 * redrawn from it.
	 */
	private boolean bIsChecked, bIsOfflineChecked;

	private RelativeLayout loginInfo, info, mlayer_layout, 
	logoutInfo, downpath, uploadpath, autoupload;

	private LinearLayout use_offline_layout,
			setting_default_apps_layout;

	/**
	 * A new Intent is built on every click, so extras from an earlier click do not carry over. The
	 * auto upload callbacks reuse this instance when they start InfoActivity.
	 */
	private Intent intent;

	private LinearLayout setting_ask_on_mobile_connect_layout;
	private ImageView setting_ask_on_mobile_connect_check;
	private boolean bAskOnLogin;

	private LinearLayout setting_show_hidden_files_layout;
	private ImageView setting_show_hidden_files_check;
	/**
	 * Holds the hidden-files value from when the screen opened. The back key compares it with
	 * Global to tell the caller whether the value changed.
	 */
	boolean bPrevShowHiddenFiles;
	private boolean bShowHiddenFiles;

	private LinearLayout setting_preserve_modified;
	private ImageView setting_preserve_modified_check;
	boolean preserveModified;
	
	TextView setting_music_capacity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the system recreates this activity from saved state, it closes at once instead of
		// rebuilding the screen.
		if(savedInstanceState!=null){
			finish();
			return;
		}

		setContentView(R.layout.setting);

		// Инициализация контекста
		this_context = this;

		// Инициализация переключателя приложения по умолчанию
		default_app_check = (ImageView) this.findViewById(R.id.setting_default_app_check);

		// Получаем статус переключателя из общих настроек и устанавливаем значение
		bIsChecked = Utils.getAskMeEveryTime(this);
		default_app_check.setImageResource(bIsChecked ? R.drawable.btn_bcheck_check
				: R.drawable.btn_bcheck_uncheck);

		setting_show_hidden_files_check = (ImageView) this.findViewById(R.id.setting_show_hidden_files_check);

		// Получаем настройку отображения скрытых файлов
		bPrevShowHiddenFiles = bShowHiddenFiles = Global.bShowHiddenFiles;
		setting_show_hidden_files_check.setImageResource(bShowHiddenFiles ? R.drawable.btn_bcheck_check
				: R.drawable.btn_bcheck_uncheck);

		preserveModified = Global.preserveModified;
		setting_preserve_modified_check = (ImageView) this.findViewById(R.id.setting_preserve_modified_check);
		setting_preserve_modified_check.setImageResource(preserveModified ? R.drawable.btn_bcheck_check
				: R.drawable.btn_bcheck_uncheck);


		setting_ask_on_mobile_connect_check = (ImageView) this.findViewById(R.id.setting_ask_on_mobile_connect_check);

		// Инициализация и получение значка переключения для автономного режима
		use_offline_layout = (LinearLayout) this.findViewById(R.id.setting_use_offline_mode_layout);
		use_offline = (ImageView) this.findViewById(R.id.setting_use_offline_mode_check);
		bIsOfflineChecked = Utils.getUseOfflineMode(this);
        use_offline.setImageResource(bIsOfflineChecked ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
        use_offline_layout.setOnClickListener(this);

		// Инициализация и клики по параметрам настройки и выбор пути...
		loginInfo = (RelativeLayout) this.findViewById(R.id.setting_logininfo_layout);
		logoutInfo = (RelativeLayout) this.findViewById(R.id.setting_logoutinfo_layout);
		downpath = (RelativeLayout) this.findViewById(R.id.setting_downpath_layout);
		info = (RelativeLayout) this.findViewById(R.id.setting_info_layout);
		uploadpath = (RelativeLayout) this.findViewById(R.id.setting_uploadpath_layout);
		mlayer_layout = (RelativeLayout) this.findViewById(R.id.setting_ipdisk_music_player_layout);
		autoupload = (RelativeLayout)this.findViewById(R.id.setting_autoupload_layout);
		setting_default_apps_layout = (LinearLayout) this.findViewById(R.id.setting_default_apps_layout);
		setting_show_hidden_files_layout = (LinearLayout) this.findViewById(R.id.setting_show_hidden_files_layout);
		setting_preserve_modified = (LinearLayout) this.findViewById(R.id.setting_preserve_modified);

		loginInfo.setOnClickListener(this);
		logoutInfo.setOnClickListener(this);
		downpath.setOnClickListener(this);
		info.setOnClickListener(this);
		uploadpath.setOnClickListener(this);
		setting_default_apps_layout.setOnClickListener(this);
		setting_show_hidden_files_layout.setOnClickListener(this);
		setting_preserve_modified.setOnClickListener(this);

		setting_ask_on_mobile_connect_layout = (LinearLayout) this.findViewById(R.id.setting_ask_on_mobile_connect_layout);
		setting_ask_on_mobile_connect_check = (ImageView) this.findViewById(R.id.setting_ask_on_mobile_connect_check);
		setting_ask_on_mobile_connect_layout.setOnClickListener(this);

		String putOnString = Utils.mobileNetworkLogin_preference(this, 0, null);
		// Asking is the default. Only the exact stored value "always_connect_on_mobile_network"
		// turns it off, so null or any other string leaves it on.
		bAskOnLogin=true;

		if (putOnString!=null && putOnString.equals("always_connect_on_mobile_network")) {
			bAskOnLogin=false;
		}
		setting_ask_on_mobile_connect_check.setImageResource(bAskOnLogin ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);

		// The mobile network question is hidden in local mode and in offline mode.
		if(Global.m_LocalMode || Global.bOfflineMode){
			setting_ask_on_mobile_connect_layout.setVisibility(View.GONE);
		}

		mlayer_layout.setOnClickListener(this);

		// Visibility of the auto upload row is set here and then decided again further down; the
		// later check on local mode and server support is the one that holds.
		if(Global.bOfflineMode)
			autoupload.setVisibility(View.GONE);
		else{
			autoupload.setVisibility(View.VISIBLE);
			autoupload.setOnClickListener(SettingActivity.this);
		}

		text_current_download_path = (TextView)findViewById(R.id.text_current_download_path);
		text_current_upload_path = (TextView)findViewById(R.id.text_current_upload_path);

		if(!Global.m_LocalMode) {
			((TextView) findViewById(R.id.logininfo_logout)).setText(R.string.info_logininfo_logout);

		}else {
			((TextView) findViewById(R.id.logininfo_logout)).setText(R.string.info_logininfo_logout_localmode);

		}

		// The row shows only when not in local mode and AutoUpload_Util reports that the
		// connection supports auto upload.
		if(!Global.m_LocalMode && AutoUpload_Util.ConnInfo_Support_AutoUpload) {
			autoupload.setVisibility(View.VISIBLE);
			autoupload.setOnClickListener(SettingActivity.this);
		} else
			autoupload.setVisibility(View.GONE);

		setting_music_capacity = (TextView)findViewById(R.id.setting_music_capacity);
		// Runs the verifying pass first so that mTotalDownloadedSize is current before it is read.
		Music_DBHelper.AccessDB(Music_DBHelper.DB_VERIFYING, null, null);
		// Converts bytes to GB by dividing by 1024^3. For example, 5,368,709 bytes gives about
		// 0.005 GB, which is under 0.01 and so is shown with three decimals as "0.005 GB / N GB"
		// rather than rounding to 0.00.
		float total_size = (float)Music_DBHelper.mTotalDownloadedSize / (1024 * 1024 * 1024);
		// Zero still shows as 0.00; only values strictly between 0 and 0.01 get the extra decimal.
		if(total_size > 0.00 && total_size < 0.01)
			Music_DBHelper.setting_display = String.format("%.3f GB / %d GB", total_size, Music_DBHelper.mLimitDownloadedSize);
		else
			Music_DBHelper.setting_display = String.format("%.2f GB / %d GB", total_size, Music_DBHelper.mLimitDownloadedSize);		
		setting_music_capacity.setText(Music_DBHelper.setting_display);
	}

	private TextView text_current_download_path, text_current_upload_path;


	@Override
	protected void onResume() {
		super.onResume();

		// Set in onResume rather than onCreate so the labels show paths changed in InfoActivity
		// once the user returns.
		text_current_download_path.setText(getUserDownloadPath());
		text_current_upload_path.setText(getUserUploadPath());
	}

	private String getUserUploadPath() {
		// The stored serviceId preference gives the host under which the upload path is saved.
		String[] serviceId = { "serviceId" };

		String mHost;
		// Type 0 means login by service id, so a fixed domain suffix is appended to form the host;
		// otherwise the stored value is the host itself.
		if (Global.nUrl_input_type==0){ // service Id
			mHost = Utils.getPreferences(this, "IpDisk",
					serviceId)[0]+".ddns-host.example";
		}else{
			mHost = Utils.getPreferences(this, "IpDisk",
					serviceId)[0];
		}


		// The host is lowercased so the per-host preference key matches however the host was
		// typed.
		String uploadPath = Utils.getPreference_uploadPath(SettingActivity.this, mHost.toLowerCase());
		boolean bEnable = Utils.getPrefrence_uploadPath_Enabled(SettingActivity.this, mHost.toLowerCase());

		// The stored path is shown only when it is non-empty and enabled; otherwise the "use
		// current path" text is shown.
		if(uploadPath!=null && uploadPath.length()>0 && bEnable ) {
			return uploadPath;
		}

		else return getResources().getString(R.string.uploadpath_use_current_path);
	}

	private String getUserDownloadPath() {
		// Both keys are read, but only index 0, the download path, is shown.
		String[] serviceId = { "downpath", "autodownpath" };
		String[] arrayOfFileId = Utils.getPreferences(this, "IpDisk",
				serviceId);

		// An empty download path means none was chosen, so the "use current path" text is shown.
		if(arrayOfFileId[0].length()!=0){
			String returnStr = arrayOfFileId[0];
			// Replaces the storage root prefix with a short label, checking the external card
			// first. If internalSDCardPath were "/storage/emulated/0", then
			// "/storage/emulated/0/Download" would display as "sdcard/Download".
			if(Global.externalSDCardRoot!=null && arrayOfFileId[0].startsWith(Global.externalSDCardRoot))
				returnStr = arrayOfFileId[0].replace(Global.externalSDCardRoot, "External SD");

			else if(arrayOfFileId[0].startsWith(Global.internalSDCardPath))
				returnStr = arrayOfFileId[0].replace(Global.internalSDCardPath, "sdcard");

			return returnStr;

		}
		else return getResources().getString(R.string.downloadpath_use_current_path);
	}

	@Override
	public void onClick(View v) {
		intent = new Intent(this, InfoActivity.class);
		switch (v.getId()) {

			// Автозагрузка
			case R.id.setting_autoupload_layout:
				// Both outcomes open the auto upload screen; they differ only in whether
				// ConnInfo_Homeroot is filled in.
				OnLoadFinishListener OLF = new OnLoadFinishListener() {

					@Override
					public void onLoadFinish(int ConnStatus, String JSONstring) {

						if(JSONstring!=null && !"".equals(JSONstring) && AutoUpload_Util.ConnInfo_Userid!=null
								&& !"".equals(AutoUpload_Util.ConnInfo_Userid)){
							Log.d("ipdisk_dev", "\ud648 \ub514\ub809\ud1a0\ub9ac \uc870\ud68c \uc131\uacf5");
							// Builds the home root as "/<response>/Home.<userid>"; a response
							// "HDD1" and user id "user1" give "/HDD1/Home.user1".
							AutoUpload_Util.ConnInfo_Homeroot = "/"+JSONstring+"/Home."+AutoUpload_Util.ConnInfo_Userid;
						}
						else{
							Log.d("ipdisk_dev", "\ud648 \ub514\ub809\ud1a0\ub9ac \uc870\ud68c \uc2e4\ud328");
							// Left empty when the response or the user id is missing, and the auto
							// upload screen still opens.
							AutoUpload_Util.ConnInfo_Homeroot = "";
						}

						intent.putExtra("type", "autoupload");
						startActivity(intent);
					}

					@Override
					public void onLoadFail(int errorCode, int responseCode) {
						Log.d("ipdisk_dev", "\ud648 \ub514\ub809\ud1a0\ub9ac \uc870\ud68c \uc2e4\ud328");
						AutoUpload_Util.ConnInfo_Homeroot = "";

						intent.putExtra("type", "autoupload");
						startActivity(intent);
					}
				};
				String[] serviceId = {"serviceId"};
				String mHost;
				// A service Id reaches the NAS at the HTTP address the login used (streampath).
				if (Global.nUrl_input_type==0){ // service Id
					mHost = android.net.Uri.parse(Utils.getPreferences(this, "IpDisk", new String[]{"streampath"})[0]).getHost();
				}else{
					mHost = Utils.getPreferences(this,
							"IpDisk", serviceId)[0];
				}
				// Requests upload.cgi on the auto upload HTTP port with the stored user id and
				// password. OLF above handles the reply and sets the home root.
				HttpRequestHelper  m_httpHelper = new HttpRequestHelper(OLF, mHost, AutoUpload_Util.ConnInfo_HttpPort, false);
				m_httpHelper.setID(AutoUpload_Util.ConnInfo_Userid);
				m_httpHelper.setPW(AutoUpload_Util.ConnInfo_Passwd);
				m_httpHelper.setPath("upload.cgi");
				m_httpHelper.submit(1);
				break;

			// Показывать вопрос спросить мобильных пользователей
			case R.id.setting_ask_on_mobile_connect_layout:
				bAskOnLogin = !bAskOnLogin;
				setting_ask_on_mobile_connect_check.setImageResource(bAskOnLogin ? R.drawable.btn_bcheck_check
						: R.drawable.btn_bcheck_uncheck);

				// Stores "no" when asking is on and the always-connect value when it is off, which
				// matches the check read in onCreate.
				String value = bAskOnLogin ? "no" : "always_connect_on_mobile_network";

				Utils.mobileNetworkLogin_preference(this, 1, value);
				break;

			// Настройки музыкального плеера
			case R.id.setting_ipdisk_music_player_layout:
				intent.putExtra("type", "music_player");
				// Request code 12345 lets onActivityResult refresh the music capacity text when
				// the music settings screen returns.
				startActivityForResult(intent, 12345);
				break;

			// Спрашивать каждый раз при выборе приложения
			case R.id.setting_default_apps_layout:
				bIsChecked = !bIsChecked;
				default_app_check.setImageResource(bIsChecked ? R.drawable.btn_bcheck_check
						: R.drawable.btn_bcheck_uncheck);
				Utils.setAskMeEveryTime(this_context, bIsChecked);
				break;

			// Переключить режим отображения скрытых файлов
			case R.id.setting_show_hidden_files_layout:
				bShowHiddenFiles = !bShowHiddenFiles;
				setting_show_hidden_files_check.setImageResource(bShowHiddenFiles ? R.drawable.btn_bcheck_check
						: R.drawable.btn_bcheck_uncheck);
				Utils.show_hidden_files(this_context, bShowHiddenFiles ? Utils.HIDDEN_FILES_SHOW : Utils.HIDDEN_FILES_HIDE);
				// Global is updated too, so other screens see the new choice at once and onKeyDown
				// can compare it with the value from when the screen opened.
				Global.bShowHiddenFiles = bShowHiddenFiles;
				break;
			case R.id.setting_preserve_modified:
				preserveModified = !preserveModified;
				setting_preserve_modified_check.setImageResource(preserveModified ? R.drawable.btn_bcheck_check
						: R.drawable.btn_bcheck_uncheck);
				// Stored as 1 for on and 0 for off, then mirrored into Global.
				Utils.preserveModified(this_context, preserveModified?1:0);
				Global.preserveModified = preserveModified;
				break;

			// Выбрать папку для скачивания
			case R.id.setting_downpath_layout:
				// The path picker opens only outside local mode; in local mode a toast is shown
				// instead.
				if(!Global.m_LocalMode) {
					intent.putExtra("type", "downpath");
					startActivity(intent);
				}
				else{
					Toast.makeText(SettingActivity.this,R.string.only_for_local_mode,Toast.LENGTH_SHORT).show();
				}

				break;

			// Выбрать папку для загрузки на сервер
			case R.id.setting_uploadpath_layout:
				if(!Global.m_LocalMode) {
					intent.putExtra("type", "uploadpath");
					startActivity(intent);
				}
				else{
					Toast.makeText(SettingActivity.this,R.string.only_for_local_mode,Toast.LENGTH_SHORT).show();
				}
				break;

			// выход из программы
			case R.id.setting_logoutinfo_layout:
				// Skips the dialog when the activity is already finishing.
				if (!isFinishing()) {
					// построение диалогового окна
					AlertDialog.Builder builder =
							new AlertDialog.Builder(SettingActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);

					// текст сообщения
					if(!Global.m_LocalMode)
						builder.setMessage(R.string.info_logininfo_message);
					else
						builder.setMessage(R.string.info_logininfo_message_localmode);

					// Действие при нажатии кнопки "YES" от диалога
					builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
						// RESULT_OK tells the caller the user confirmed; cancel only closes the
						// dialog.
						setResult(RESULT_OK);
						finish();
					}})

							// Действие при нажатии кнопки "NO" от диалога
							.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
							}})

							// Показать диалоговое окна
							.show();
				}
				break;

			// об программе
			case R.id.setting_info_layout:
				intent.putExtra("type","programinfo");
				startActivity(intent);
				break;

			// информация о пользователе
			case R.id.setting_logininfo_layout:
				if(!Global.m_LocalMode) {
					intent.putExtra("type", "loginInfo");
					startActivity(intent);
				}
				else{
					Toast.makeText(SettingActivity.this,R.string.only_for_local_mode,Toast.LENGTH_SHORT).show();
				}
				break;

			// Переключить режим Offline/Online
			case R.id.setting_use_offline_mode_layout:
				bIsOfflineChecked = !bIsOfflineChecked;
				use_offline.setImageResource(bIsOfflineChecked ? R.drawable.btn_bcheck_check
						: R.drawable.btn_bcheck_uncheck);

				// Saved through Utils at once, like the other toggles.
				Utils.setUseOfflineMode(SettingActivity.this, bIsOfflineChecked);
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 12345){
			// Only result code 12345 from the music settings re-reads the text from
			// Music_DBHelper.setting_display; other codes leave it as it is.
			if(resultCode == 12345){
				setting_music_capacity.setText(Music_DBHelper.setting_display);				
			}
		}			
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){		
			// If hidden-file display changed while on this screen, back returns result 1 and
			// finishes. Otherwise back behaves as usual.
			if(bPrevShowHiddenFiles!=Global.bShowHiddenFiles){
				setResult(1);
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
