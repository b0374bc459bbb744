/*
 * Drives the login screen. It lists saved NAS servers from a local SQLite table, lets the user
 * add, edit or delete them, logs in over FTP and then opens MainActivity; it can also open local
 * folder mode without any server. A login goes through check(), which screens the network type,
 * and then the LoginProsse task, which resolves the address, picks a charset, logs in through the
 * shared FTPManager and loads the root listing into Global. On success, onPostExecute saves
 * preferences, refreshes the offline tree and starts auto upload. Much of the state is static and
 * shared with other screens through Global, FTPManager and the helper classes. Startup runs in
 * this order: onCreate, then the first onResume starts the storage permission flow, which posts
 * Next to hide the intro and then show the app lock or run auto login.
 */
package com.ralretec.ipdisk.login;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralretec.ipdisk.CheckSameNetwork;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.autoupload.AutoUpload_DBHelper;
import com.ralretec.ipdisk.autoupload.AutoUpload_Service;
import com.ralretec.ipdisk.autoupload.AutoUpload_Setting;
import com.ralretec.ipdisk.autoupload.AutoUpload_Util;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.main.music_player.Music_Controller;
import com.ralretec.ipdisk.main.music_player.Music_DBHelper;
import com.ralretec.ipdisk.main.music_player.Music_Utils;
import com.ralretec.ipdisk.main.secure_url.Secure_Utils;
import com.ralretec.ipdisk.offline_mode.Offline_DBHelper;
import com.ralretec.ipdisk.offline_mode.Offline_FileTreeInfo;
import com.ralretec.ipdisk.offline_mode.Offline_Utils;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.Utils;
import com.ralretec.ipdisk.publicfunc.files.LocalManager;
import com.ralretec.ipdisk.publicfunc.network.FTPManager;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;

public class LoginActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Request code for the all-files-access settings screen. onActivityResult matches it either to
	 * ask again or to continue startup.
	 */
	private static final int REQUEST_ALL_FILE_ACCESS = 221122;	// ANDROID 11 이상
	/**
	 * Next is posted from several permission paths, so this flag lets its one-time work
	 * (notification permission, app lock or auto login) run only on its first run.
	 */
	boolean bFirstOnStart = true;
	/**
	 * Makes onResume start the permission flow only once per activity instance. onCreate sets it
	 * back to true.
	 */
	boolean bIsFirstResume = true;

	public ProgressDialog progress;
	private AlertDialog.Builder ab;
	private final int EDIT_NEW_MODE = 0;
	private final int EDIT_EXISTING_MODE = 1;
	private final int EDIT_CLOSE_MODE = -1;
	private final String ipdiskurl = "";
	/**
	 * HTTP streaming base. LoginProsse fills it from the lookup reply or the previous connection
	 * info, and it is saved as the "streampath" preference on a successful login.
	 */
	private String streampath = "";
	/**
	 * When true, init_service leaves auto upload marked unsupported for this connection.
	 */
	public boolean mConnectWithoutSaving;
	public boolean mConnectedRelayedConnected = false;

	/**
	 * Preference keys for the "IpDisk" store, read by index elsewhere in this class: 1 serviceId,
	 * 2 userId, 3 passwd, 4 logout_action, 7 ftpPortNum, 8 httpPortNum, 9 serial.
	 */
	private String[] list = {
			"autosave",
			"serviceId",
			"userId",
			"passwd",
			"logout_action",
			"login_time_info",
			"auto_login",
			"ftpPortNum",
			"httpPortNum",
			"serial",
	};

	private ListView ServerListView = null;
	public  ServerlistViewAdapter mServerListAdapter = null;
	private RelativeLayout frame_child_serverlist = null;
	private ScrollView frame_child_register = null;
	private TextView topbarText = null;
	private Button serverList_btn1 = null;
	private Button serverList_btn2 = null;
	private Button serverList_btn3 = null;
	/**
	 * Form toggles kept as 0 or 1. The default port toggle locks the port field at 21; the other
	 * toggle shows or masks the password.
	 */
	private int mbUseDefaultPort = 0, mbShowPassword = 0;

	protected View vFooter_Local;
	public View vFooter_Register;

	/**
	 * 1 while the auto login box in the edit form is checked, 0 otherwise.
	 */
	protected int mbAutoLogin = 0;

	// -1 : edit off,  0 : edit mode new,  1 : edit mode exist
	protected int mbisEditing = EDIT_CLOSE_MODE;
	/**
	 * The server being acted on, copied from a cursor row by setData. Login, edit, save and delete
	 * all read from it.
	 */
	protected EFMNas mNasDevice = null;
	/**
	 * Serial of the server marked for auto login, read in onCreate. It is empty when no server is
	 * marked.
	 */
	protected String mStrAutoLogin_NAS = "";
	private boolean bLogout = false;
	/**
	 * Set in onCreate when the auto login serial matches a saved row. Next and app_login_ok call
	 * check() only when it is true.
	 */
	private boolean bStartAutoLogin = false;
	private TextWatcher textCheck = null;

	/**
	 * The helper and the cursor stay open while the list is shown, so clicks can read rows by
	 * position. releaseResource closes both.
	 */
	public LoginActivity_DBHelper mDBHelper = null;
	public Cursor mCursor = null;
	/**
	 * FTP session taken from FTPManager.getInstance() inside LoginProsse. InternallyReconnect and
	 * onPostExecute reuse the same object.
	 */
	private FTPManager ftp;

	private ImageView img_app_pass;
	private TextView tv_app_pass;
	private applocksetting applock_handler;
	private LinearLayout layout_btn_app_pass;

	private RelativeLayout intro_layout;

	/**
	 * While true, dispatchTouchEvent swallows every touch, so nothing on the screen can be tapped
	 * during a login.
	 */
	private boolean mbOnLogin = false;
	/**
	 * Field that the last validation error pointed at. textCheck hides the message once this field
	 * has text.
	 */
	public EditText targetToScroll = null;
	private TextView messageDisplay;

	public EditText serverList_edit_nas_desc, serverList_edit_nas_addr,
			serverList_edit_nas_usrid, serverList_edit_nas_usrpw;
	private TextView text_input_type;
	private ImageView text_input_type_iv;
	private ImageView check_default_port;
	private TextView check_default_port_tv;
	private ImageView check_show_pw;
	private TextView check_show_pw_tv;
	private LinearLayout serverList_autoLogin_layout;
	private ImageView serverList_autoLogin_checkImg;
	protected Spinner serverList_charset_spinner;
	protected EditText serverList_edit_nas_port;
	private LinearLayout severList_layout_port; //사용자가 직접 url 입력시 나타남
	private LinearLayout severList_layout_charset; //사용자가 직접 url 입력시 나타남

	/**
	 * App lock key of four characters, or null when no lock is set.
	 */
	String app_key = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Other screens and the login task use Global.CtxLoginAct as their context, so it is set
		// before anything else.
		Global.CtxLoginAct = this;
		Global.bOfflineMode = false;

		// Clears server and offline path listings left from an earlier session so they do not
		// carry into this one.
		if (Global.serverList != null)
			Global.serverList.clear();
		if (Global.arrOffDepsPath != null)
			Global.arrOffDepsPath.clear();

		// 오프라인 DB 객체 생성
		Offline_DBHelper.initialize(this);
		// Capability flags are reset here and set again by the login task once the server has been
		// probed.
		Global.Retr2_Available = 0;
		Global.bSupport_SecureURL = 0;
		Global.bShowHiddenFiles = Utils.show_hidden_files(LoginActivity.this, Utils.GET_SHOW_MODE);
		Global.preserveModified = Utils.preserveModified(LoginActivity.this, -1); // -1 GET mode

		setContentView(R.layout.login);

		// 자동 업로드 설정
		AutoUpload_Util.AutoUploadSetting(this, AutoUpload_Util.AUTOUPLOAD_GET);
		// Loads the stored auto upload settings. When auto upload is off, the settings are written
		// again in init mode.
		if (!AutoUpload_Util.AutoUpload_Setting.bUseAutoUpload)
			AutoUpload_Util.AutoUploadSetting(this, AutoUpload_Util.AUTOUPLOAD_SET_INIT);

		// 로그인 화면 보여주기. 로그아웃이 아닌 경우에만 자동로그인 처리.
		bLogout = getIntent().getBooleanExtra("logout", false);
		mbOnLogin = false;

		// Runs the LocalManager temp-file cleanup task in the background.
		new LocalManager.TmepDel().execute();

		mbisEditing = EDIT_CLOSE_MODE;
		Global.m_LocalMode = false;

		// Footer row built from the server item layout with the address line hidden. Tapping it
		// switches to local mode, builds the file lists and opens MainActivity without a server
		// login.
		vFooter_Local = View.inflate(this.getApplicationContext(), R.layout.server_list_item, null);
		TextView desc = vFooter_Local.findViewById(R.id.server_desc);
		TextView url = vFooter_Local.findViewById(R.id.server_address);
		ImageView img = vFooter_Local.findViewById(R.id.listitem_img);
		desc.setText(R.string.Local_Folder_Text);
		url.setVisibility(View.GONE);
		img.setImageResource(R.drawable.ic_locallist_item);

		vFooter_Local.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 로컬리스트 실행
				Global.m_LocalMode = true;
				// This must run before MainActivity starts because it fills Global.localList. With
				// m_LocalMode true it skips the server list sorting.
				configureFileList();
				Intent intent = new Intent(Global.CtxLoginAct, MainActivity.class);
				startActivity(intent);
			}
		});

		// Second footer, placed after the local row, which opens the empty form for a new server.
		vFooter_Register = View.inflate(this.getApplicationContext(), R.layout.server_list_item, null);
		desc = vFooter_Register.findViewById(R.id.server_desc);
		url = vFooter_Register.findViewById(R.id.server_address);
		img = vFooter_Register.findViewById(R.id.listitem_img);
		desc.setText(R.string.serverList_add_new);
		url.setVisibility(View.GONE);
		img.setImageResource(R.drawable.ic_locallist_register);

		vFooter_Register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode(EDIT_NEW_MODE);
			}
		});

		intro_layout = (RelativeLayout) findViewById(R.id.intro_layout);
		ServerListView = (ListView) findViewById(R.id.server_db_list);
		ServerListView.setOnItemLongClickListener(this);
		frame_child_serverlist = (RelativeLayout) findViewById(R.id.frame_child_serverlist);
		frame_child_register = (ScrollView) findViewById(R.id.frame_child_register);
		topbarText = (TextView) findViewById(R.id.topbar_text);
		serverList_edit_nas_desc = (EditText) findViewById(R.id.serverList_edit_nas_desc);
		serverList_edit_nas_addr = (EditText) findViewById(R.id.serverList_edit_nas_addr);
		serverList_edit_nas_port = (EditText) findViewById(R.id.serverList_edit_nas_port);
		serverList_edit_nas_usrid = (EditText) findViewById(R.id.serverList_edit_nas_usrid);
		serverList_edit_nas_usrpw = (EditText) findViewById(R.id.serverList_edit_nas_usrpw);

		// Acts only after a change. Once the field named by targetToScroll is non-empty, the error
		// message is hidden and the target cleared, so later edits in other fields do nothing.
		textCheck = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (targetToScroll != null && targetToScroll.getText().toString().length() > 0) {
					messageDisplay.setVisibility(View.GONE);
					targetToScroll = null;
				}
			}
		};

		serverList_edit_nas_addr.addTextChangedListener(textCheck);
		serverList_edit_nas_port.addTextChangedListener(textCheck);
		serverList_edit_nas_usrid.addTextChangedListener(textCheck);
		serverList_edit_nas_usrpw.addTextChangedListener(textCheck);

		// IME hint asking keyboards to start in English input mode for the address, id and
		// password fields.
		serverList_edit_nas_addr.setPrivateImeOptions("defaultInputmode=english;");
		serverList_edit_nas_usrid.setPrivateImeOptions("defaultInputmode=english;");
		serverList_edit_nas_usrpw.setPrivateImeOptions("defaultInputmode=english;");

		text_input_type = (TextView) findViewById(R.id.text_input_type);
		text_input_type_iv = (ImageView) findViewById(R.id.text_input_type_iv);
		text_input_type.setOnClickListener(this);
		text_input_type_iv.setOnClickListener(this);

		severList_layout_port = (LinearLayout) findViewById(R.id.severList_layout_port);
		severList_layout_charset = (LinearLayout) findViewById(R.id.severList_layout_charset);

		serverList_charset_spinner = (Spinner) findViewById(R.id.serverList_charset_spinner);

		check_default_port = (ImageView) findViewById(R.id.check_default_port);
		check_default_port_tv = (TextView) findViewById(R.id.check_default_port_tv);
		check_default_port.setOnClickListener(this);
		check_default_port_tv.setOnClickListener(this);

		check_show_pw = (ImageView) findViewById(R.id.check_show_pw);
		check_show_pw_tv = (TextView) findViewById(R.id.check_show_pw_tv);
		check_show_pw.setOnClickListener(this);
		check_show_pw_tv.setOnClickListener(this);

		serverList_autoLogin_layout = (LinearLayout) findViewById(R.id.serverList_autoLogin_layout);
		serverList_autoLogin_checkImg = (ImageView) findViewById(R.id.serverList_autoLogin_checkImg);
		serverList_autoLogin_layout.setOnClickListener(this);

		serverList_btn1 = (Button) findViewById(R.id.serverList_btn1);
		serverList_btn2 = (Button) findViewById(R.id.serverList_btn2);
		serverList_btn3 = (Button) findViewById(R.id.serverList_btn3);

		serverList_btn1.setOnClickListener(this);
		serverList_btn2.setOnClickListener(this);
		serverList_btn3.setOnClickListener(this);

		messageDisplay = (TextView) findViewById(R.id.messageDisplay);

		// The form starts as service domain input with every toggle off. fillorClear sets these
		// again each time the form opens.
		Global.nUrl_input_type = 0; // 직접입력 체크박스 unchecked 상태로 초기화
		mbUseDefaultPort = 0;
		mbShowPassword = 0;
		mbAutoLogin = 0;

		// charset 요소들을 리스트화 해서 셋팅
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.server_encoding, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		serverList_charset_spinner.setAdapter(adapter);
		mNasDevice = new EFMNas();

		mDBHelper = new LoginActivity_DBHelper(this);
		SQLiteDatabase db = mDBHelper.getReadableDatabase();

		// Selects every saved server ordered by _id. The cursor stays open, and its row positions
		// double as list positions in onItemClick and onItemLongClick.
		mCursor = db.rawQuery("select * from NAS_SERVER_LIST order by _id", null);
		mStrAutoLogin_NAS = Utils.getAutoLoginNAS(this);
		bStartAutoLogin = false;
		// Auto login is armed only when all three hold: the screen was not opened by a logout, a
		// serial is stored, and a saved row has that serial. The row is copied into mNasDevice
		// here; the login itself waits for Next or app_login_ok.
		if (bLogout == false && mStrAutoLogin_NAS.length() > 0)
		{
			if (mCursor != null && mCursor.getCount() > 0)
			{
				String sTempQuery = "select * from NAS_SERVER_LIST WHERE serial=?";
				Cursor cAutoLoginCursor = db.rawQuery(sTempQuery, new String[]{mStrAutoLogin_NAS});
				if (cAutoLoginCursor != null && cAutoLoginCursor.getCount() > 0)
				{
					cAutoLoginCursor.moveToFirst();
					mNasDevice.setData(cAutoLoginCursor);
					bStartAutoLogin = true;
				}
				if (cAutoLoginCursor != null)
					cAutoLoginCursor.close();
			}
		}

		ServerListView.setOnItemClickListener(this);
		mServerListAdapter = new ServerlistViewAdapter(this);
		// Both footers are added before setAdapter, as older ListView versions require. They come
		// after every server row, so their positions are at or past the cursor count.
		ServerListView.addFooterView(vFooter_Local); //마지막 행에 등록
		ServerListView.addFooterView(vFooter_Register); //마지막 행에 등록
		ServerListView.setAdapter(mServerListAdapter);

		db.close();

		applock_handler = new applocksetting(this, findViewById(R.id.frame_app_lock_settings));
		layout_btn_app_pass = (LinearLayout)findViewById(R.id.layout_btn_app_pass);
		layout_btn_app_pass.setOnClickListener(this);

		// Any stored key whose length is not 4 is treated as no lock.
		app_key = Utils.handle_app_key(this, null);
		if (app_key != null)
		{
			if (app_key.length() != 4)
				app_key = null; // length가 정상적이지 않은 경우는 오입력이나 기타 에러로 간주하고 처리
		}

		tv_app_pass = (TextView)findViewById(R.id.tv_app_pass);
		img_app_pass = (ImageView)findViewById(R.id.img_app_pass);

		// The lock button label and icon follow whether a key is set. apply_lock_settings repeats
		// the same choice.
		boolean bIsSettingApp = (app_key != null);

		tv_app_pass.setText(bIsSettingApp ? R.string.app_unlock : R.string.app_lock);
		img_app_pass.setImageResource(bIsSettingApp ? R.drawable.app_lock : R.drawable.app_unlock);

		bIsFirstResume = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				// Back closes the edit form first when it is open (mbisEditing 0 or 1). Next it
				// handles a showing lock screen: in mode 2 it finishes the activity, otherwise it
				// cancels the lock UI. In every other case the default back handling runs.
				if (mbisEditing >= 0) {
					setMode(EDIT_CLOSE_MODE);
					return true;
				}

				if (applock_handler.isShowing()) {
					if (applock_handler.mMode == 2) {
						finish();
						return true;
					}
					else {
						applock_handler.cancel_alarm();
						return true;
					}
				}
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs releaseResource on pause only when finishing, so the dialog and cursor are freed
		// early. onDestroy calls it again, and the nulled fields make that second call do nothing.
		if (isFinishing())
			releaseResource();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResource();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
			//자동로그인 (체크 이미지 클릭)
			case R.id.serverList_autoLogin_layout :
				// Flips between 0 and 1 and swaps the check image to match.
				mbAutoLogin = mbAutoLogin == 0 ? 1 : 0;
				if(mbAutoLogin == 1){
					serverList_autoLogin_checkImg.setImageResource(R.drawable.btn_bcheck_check);
				}else{
					serverList_autoLogin_checkImg.setImageResource(R.drawable.btn_bcheck_uncheck);
				}

				break;

			case R.id.layout_btn_app_pass:
				// Opens the app lock UI in mode 1 when a key exists and in mode 0 otherwise.
				applock_handler.show_ui(app_key != null ? 1 : 0);
				break;

			case R.id.serverList_btn2:
				setMode(EDIT_CLOSE_MODE);
				break;

			case R.id.serverList_btn3:
				// Saves the form through the DB helper. It then clears the offline rows and the
				// file cache kept for the serial and address in mNasDevice, and tells a running
				// car media service to drop its session.
				LoginActivity_DBHelper.register_db(false, Global.CtxLoginAct);

				// offline db 에 저장된 목록 삭제
				Offline_DBHelper.AccessDB(Offline_DBHelper.DB_CLEAR, null, null, null, mNasDevice.serial);

				// 계정별 캐시 파일 삭제
				String DirName = mNasDevice.nas_inputtype == 0 ? mNasDevice.nas_addr + ".ipdisk.co.kr" : mNasDevice.nas_addr;
				String dirCachePath = Global.get_external_storage_path(Global.CtxLoginAct) + "/ipdisk/FileCache/" + DirName;
				Utils.setDirEmpty(dirCachePath);

				// 실제 사용 중인 Media session 해제를 위하여
				notifyToMediaBrowserService(null);

				break;

			case R.id.check_default_port:
			case R.id.check_default_port_tv:
				// Checking the box writes "21" into the port field and disables it. Unchecking
				// enables the field again but keeps whatever value it holds.
				mbUseDefaultPort = mbUseDefaultPort == 0 ? 1 : 0;
				if(mbUseDefaultPort == 1){
					serverList_edit_nas_port.setText("21");
					serverList_edit_nas_port.setEnabled(false);
					check_default_port.setImageResource(R.drawable.btn_bcheck_check);
				}else{
					serverList_edit_nas_port.setEnabled(true);
					check_default_port.setImageResource(R.drawable.btn_bcheck_uncheck);
				}
				break;

			case R.id.check_show_pw:
			case R.id.check_show_pw_tv:
				mbShowPassword = mbShowPassword == 0 ? 1 : 0;
				// The selection is saved because changing the input type resets the cursor; it is
				// restored after the change.
				int ps = serverList_edit_nas_usrpw.getSelectionStart();

				if(mbShowPassword == 1){
					// 0x01 is the plain text class. 0x81 adds the password variation, so the
					// characters are masked.
					serverList_edit_nas_usrpw.setInputType(0x01);
					check_show_pw.setImageResource(R.drawable.btn_bcheck_check);
				}else{
					serverList_edit_nas_usrpw.setInputType(0x81);
					check_show_pw.setImageResource(R.drawable.btn_bcheck_uncheck);
				}
				serverList_edit_nas_usrpw.setSelection(ps);
				break;

			case R.id.text_input_type: //직접 입력 텍스트 / IPDISK도메인 텍스트 클릭 시 다이얼로그(리스트) 리턴
			case R.id.text_input_type_iv:
				// No dialog is shown once the activity is finishing, because a dialog on a
				// finishing window can fail with a bad token.
				if (isFinishing())
					break;
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
				builder.setTitle(R.string.input_type);
				builder.setItems(R.array.urltype, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						messageDisplay.setVisibility(View.GONE);
						// Item 0 selects service domain input and hides the port and charset rows.
						// Any other item selects manual input and shows them.
						// Global.nUrl_input_type records the choice.
						if (which == 0) {
							Global.nUrl_input_type = 0;
							text_input_type.setText(R.string.ipdisk_domain);
							severList_layout_port.setVisibility(View.GONE);
							severList_layout_charset.setVisibility(View.GONE);
						} else {
							Global.nUrl_input_type = 1;
							text_input_type.setText(R.string.manual_input);
							severList_layout_port.setVisibility(View.VISIBLE);
							severList_layout_charset.setVisibility(View.VISIBLE);
						}
					}
				});
				builder.show();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

		// The list position is used directly as a cursor row. Footers, whose positions are at or
		// past the row count, have their own listeners and are ignored here. For a server row, the
		// row is copied and check() starts the login.
		if (mCursor == null)
			return;
		if (index >= mCursor.getCount())
			return;

		Global.m_LocalMode = false;
		mCursor.moveToPosition(index);
		mNasDevice.setData(mCursor);
		check();
	}

	/**
	 * 하위_루트 서버 등록설정 서비스 별칭에 대한 구분 및 설정
	 * @param mode EDIT_NEW_MODE = 0, EDIT_EXISTING_MODE = 1, EDIT_CLOSE_MODE = -1
	 */
	public void setMode(int mode) {
		// Modes 0 and 1 open the form, filled or cleared by fillorClear, and hide the list and the
		// lock button. Any other value closes the form: it hides the error and the keyboard, sets
		// mbisEditing to -1 and shows the list again.
		if(mode == EDIT_NEW_MODE || mode == EDIT_EXISTING_MODE){
			mbisEditing = mode;
			fillorClear(mode);

			// 서버정보 신규등록
			if(mode == EDIT_NEW_MODE){
				topbarText.setText(R.string.serverList_reg_title);
			}else {
				// 서버정보 수정
				topbarText.setText(R.string.serverList_reg_title_edit);
			}
			frame_child_serverlist.setVisibility(View.INVISIBLE);
			frame_child_register.setVisibility(View.VISIBLE);
			layout_btn_app_pass.setVisibility(View.INVISIBLE);
		}else{
			messageDisplay.setVisibility(View.GONE);
			// The keyboard is hidden only when a focused view can supply a window token.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View currentView = getCurrentFocus();
			if(imm != null && currentView != null)
				imm.hideSoftInputFromWindow(currentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			mbisEditing = -1;
			topbarText.setText(R.string.serverList_title);
			frame_child_register.setVisibility(View.INVISIBLE);
			frame_child_serverlist.setVisibility(View.VISIBLE);
			layout_btn_app_pass.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 서버등록_본문의 입력값과 버튼 설정값 지정
	 * @param mode 0 = 신규 등록, 1 = 등록 정보
	 */
	private void fillorClear(int mode){
		// Every field and toggle is reset first, so nothing from a previous edit carries over.
		// Mode 0 then applies domain defaults with auto login off; any other mode copies
		// mNasDevice into the form.
		serverList_edit_nas_desc.setText("");
		serverList_edit_nas_addr.setText("");
		serverList_edit_nas_port.setText("");
		serverList_edit_nas_usrid.setText("");
		serverList_edit_nas_usrpw.setText("");
		mbShowPassword = 0;
		serverList_edit_nas_usrpw.setInputType(0x81);
		check_show_pw.setImageResource(R.drawable.btn_bcheck_uncheck);
		mbUseDefaultPort = 0;
		serverList_edit_nas_port.setEnabled(true);
		check_default_port.setImageResource(R.drawable.btn_bcheck_uncheck);

		int nTmepRsId = R.string.ipdisk_domain;
		// 신규 등록
		if(mode == EDIT_NEW_MODE){
			severList_layout_port.setVisibility(View.GONE);
			severList_layout_charset.setVisibility(View.GONE);
			serverList_charset_spinner.setSelection(0);
			Global.nUrl_input_type = 0;
			text_input_type.setText(R.string.ipdisk_domain);
			nTmepRsId = R.string.ipdisk_domain;
			mbUseDefaultPort = 0;
			serverList_edit_nas_port.setEnabled(true);
			check_default_port.setImageResource(R.drawable.btn_bcheck_uncheck);
			mbAutoLogin = 0;
			serverList_autoLogin_checkImg.setImageResource((mbAutoLogin == 1?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck));
			serverList_btn2.setText(R.string.serverList_NAS_View_List);
			serverList_btn3.setText(R.string.serverList_NAS_db_register);
		}else //등록 정보
		{
			serverList_edit_nas_desc.setText(mNasDevice.nas_desc);
			serverList_edit_nas_addr.setText(mNasDevice.nas_addr);
			serverList_edit_nas_usrid.setText(mNasDevice.nas_usrid);
			serverList_edit_nas_usrpw.setText(mNasDevice.nas_usrpw);
			// 자동로그인
			mbAutoLogin = mStrAutoLogin_NAS.equals(mNasDevice.serial) ? 1 : 0;
			serverList_autoLogin_checkImg.setImageResource((mbAutoLogin == 1?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck));

			//타입에 따른 디바이스 정보 설정
			Global.nUrl_input_type = mNasDevice.nas_inputtype;
			text_input_type.setText(Global.nUrl_input_type != 0 ? R.string.manual_input : nTmepRsId);
			// Port and charset are filled and shown only for manual entries (input type 1). For
			// domain entries the port field stays empty and hidden.
			if (mNasDevice.nas_inputtype == 1) {
				serverList_edit_nas_port.setText(""+mNasDevice.nas_ftpport);
				serverList_charset_spinner.setSelection(mNasDevice.nas_encoding);
				severList_layout_port.setVisibility(View.VISIBLE);
				severList_layout_charset.setVisibility(View.VISIBLE);
			} else {
				severList_layout_port.setVisibility(View.GONE);
				severList_layout_charset.setVisibility(View.GONE);
			}
			serverList_btn2.setText(R.string.serverList_NAS_View_List);
			serverList_btn3.setText(R.string.serverList_NAS_db_save);
		}
	}

	/**
	 * 입력 오류 메시지 출력 후 해당 입력란으로 포커스 이동
	 * @param resId 메시지 텍스트 아이디
	 * @param targetEditText 포커스를 줄 입력란
	 */
	public void showMessage(int resId, EditText targetEditText){
		// Shows the message, records the field for textCheck, focuses it and forces the keyboard
		// open. toggleSoftInput(2, 1) is SHOW_FORCED with HIDE_IMPLICIT_ONLY.
		messageDisplay.setText(resId);
		if(messageDisplay.getVisibility() != View.VISIBLE){
			messageDisplay.setVisibility(View.VISIBLE);
		}

		targetToScroll = targetEditText;
		targetToScroll.requestFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
			imm.toggleSoftInput(2, 1);
	}

	public void configureFileList() {

		// Downloads go to "/ipdisk" under external storage unless a non-empty "downpath"
		// preference overrides it. A "sortType" that is empty or not a number gives 0.
		String externalPath = Global.get_external_storage_path(this);
		String downPath = externalPath + "/ipdisk";
		String[] mSort = Utils.getPreferences(this, "IpDisk", new String[] { "sortType", "downpath" });
		if (!mSort[1].equals("")) downPath = mSort[1];
		int sortType = 0;

		if (!mSort[0].equals("")) {
			try {
				sortType = Integer.valueOf(mSort[0]);
			} catch (Exception e) {
				sortType = 0;
			}
		}

		// Server mode only. It sorts the root listing and sets bWritableSubRoot at the first
		// directory that grants world write permission (onPreExecute resets that flag to false).
		// It also creates the download folder if it is missing.
		if (false == Global.m_LocalMode) {
			Global.serverList = Utils.ftpSort(Global.serverList, sortType);

			for(FTPFile f : Global.serverList){
				if(f.isDirectory() == true && f.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.WRITE_PERMISSION)){
					Global.bWritableSubRoot = true;
					break;
				}
			}

			File file = new File(downPath);
			if (!file.exists())
				file.mkdirs();
		}

		// Music cache limit. A non-negative option index is used as it is. Negative codes map as
		// follows: -5 becomes the free external space in whole GiB, so 20.7 GiB free gives 20; -4
		// gives 16, -3 gives 8, -2 gives 4, and any other negative value gives 1.
		if (Music_DBHelper.mMusicDB == null) {
			Music_DBHelper.initialize(this);
		}
		if (Music_DBHelper.mMusicDB != null) {
			Music_DBHelper.AccessDB(Music_DBHelper.DB_VERIFYING, null, null);
			Music_DBHelper.mMusicFileCacheOptionIndex = Music_Utils.music_setting_to_preference(this, 0, 0);
			int nLimitDownloadedSize = Music_DBHelper.mMusicFileCacheOptionIndex;
			if(0 > Music_DBHelper.mMusicFileCacheOptionIndex){
				nLimitDownloadedSize = 1;
				switch(Music_DBHelper.mMusicFileCacheOptionIndex){
					case -5:{
						nLimitDownloadedSize = (int)(Music_Controller.getExternalStorageSpace(0)/(1024*1024*1024));
						Music_DBHelper.mLimitDownloadedSize = nLimitDownloadedSize;
					}
					break;

					case -4:
						nLimitDownloadedSize = 16;
						break;
					case -3:
						nLimitDownloadedSize = 8;
						break;
					case -2:
						nLimitDownloadedSize = 4;
						break;
				}
			}
			Music_DBHelper.mLimitDownloadedSize = nLimitDownloadedSize;
		}
		try {
			// When listFiles returns null, Arrays.asList throws a NullPointerException. The catch
			// leaves Global.localList at its previous value, and only a null list is replaced by
			// an empty one below.
			Global.localList = Arrays.asList(new File(downPath).listFiles());
		} catch (NullPointerException e) {
		}

		if (Global.localList == null) {
			Global.localList = new ArrayList<File>();
		}

		Global.localList = Utils.fileSort(Global.localList, sortType);

		// The index caches are built only for sort type 0, once with true and once with false.
		if (sortType == 0) {
			MainActivity.makeIndexCache(true);
			MainActivity.makeIndexCache(false);
		}

	}

	/**
	 *
	 * 같은 네트워크에 있는 NAS에 내부 주소로 재접속을 실행합니다.
	 * @return 0=연결성공, 1=로그인실패(아이디/비밀번호), -1=실패
	 */
	protected int InternallyReconnect() {
		// Clears the relay flag and the internal address and port, then asks CheckSameNetwork
		// about the NAS. It goes on only when that query returns true and has left both the
		// internal address and the port set; otherwise the result is -1.
		int nReconnectResult = 0; // 연결성공
		CheckSameNetwork sameConnectCheck = new CheckSameNetwork(Global.CtxLoginAct);

		Global.ConnectedRelayedConnected = false;
		Global.internal_ipAddress = null;
		Global.internal_ftp_port = -1;
		FTPManager.getCharsetOK = false;

		if(sameConnectCheck.Query_NAS_Is_SameNetwork(mNasDevice.nas_addr) == true
				&& (Global.internal_ipAddress != null && Global.internal_ftp_port != -1)){

			// Any encoding other than UTF-8 or empty is forced to UTF-8 before the internal login.
			if(FTPManager.encoding.equalsIgnoreCase("UTF-8") != true
					&& FTPManager.encoding.equalsIgnoreCase("") != true)
				FTPManager.encoding = "UTF-8";

			try{
				Global.bConnected_ipdisk_pc_server = false;
				// After the internal login succeeds, the last space-separated token of the welcome
				// message, stripped of CR and LF, is taken as the charset. For example, a message
				// ending in " UTF-8\r\n" gives "UTF-8". UTF-8 or empty becomes the encoding and
				// the session reconnects. Other tokens leave the result at 0.
				if (ftp.login(Global.internal_ipAddress, mNasDevice.nas_usrid, mNasDevice.nas_usrpw, Global.internal_ftp_port) == true) {
					if (Global.Charset_from_welcomeMessage != null) {

						// A welcome message that starts with this fixed lowercase prefix sets the
						// bConnected_ipdisk_pc_server flag.
						if (Global.Charset_from_welcomeMessage.toLowerCase().startsWith("220 iptime_ftpd && host-ab1222") == true)
						{
							Global.bConnected_ipdisk_pc_server = true;
						}

						int nFindSpace = Global.Charset_from_welcomeMessage.lastIndexOf(' ');
						if (nFindSpace != -1) {
							try{
								Global.Charset_from_welcomeMessage = Global.Charset_from_welcomeMessage.substring(nFindSpace+1);
								Global.Charset_from_welcomeMessage = Global.Charset_from_welcomeMessage.replace("\r","").replace("\n", "");
								if(Global.Charset_from_welcomeMessage.equalsIgnoreCase("UTF-8") == true
										|| Global.Charset_from_welcomeMessage.equalsIgnoreCase("") == true)
								{
									FTPManager.getCharsetOK = true;
									FTPManager.encoding = Global.Charset_from_welcomeMessage;
									ftp.reConnect();
								}
							}
							catch(Exception ex){
								nReconnectResult = -1;
							}
						}
					}
				}else{
					// A rejected login gives 1, and any exception gives -1.
					nReconnectResult = 1; //로그인실패(아이디/비밀번호)
				}
			}catch (Exception e){
				nReconnectResult = -1;
			}
		}else{
			nReconnectResult = -1;
		}

		return nReconnectResult;
	}

	/**
	 * Dismisses the dialog. It detaches the adapter before closing the cursor so the list stops
	 * reading from it, then closes the helper. Exceptions are ignored, and nulling the fields
	 * makes repeated calls harmless.
	 */
	private void releaseResource() {
		try {
			if(progress != null && progress.isShowing())
				progress.dismiss();
			progress = null;

			if (mCursor != null)
			{
				ServerListView.setAdapter(null);
				mCursor.close();
				mCursor = null;
			}
			if (mDBHelper != null)
			{
				mDBHelper.close();
				mDBHelper = null;
			}
		} catch (Exception ex) {
		}
	}

	private void disableTouchEvent(boolean on) {
		mbOnLogin = on;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 로그인 진행 중에는 터치 이벤트를 막음
		if (mbOnLogin) {
			return true;
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * One login attempt. onPreExecute, on the UI thread, resets capability flags, replaces the
	 * progress dialog and blocks touches. doInBackground returns a result code: "", "nouser",
	 * "reserveduser", "exception", "useridfail" or "neterror". onPostExecute turns that code into
	 * the next screen or a message, then unblocks touches.
	 */
	private class LoginProsse extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Global.bConnected_ipdisk_pc_server = false;
			Global.bSupportMLSD = false;
			Global.bWritableSubRoot = false;
			Global.supportMFMT = false;

			if(progress != null && progress.isShowing()){
				progress.dismiss();
				progress = null;
			}

			// The dialog is created only while the login activity is still running, so progress
			// can still be null in onPostExecute; that is why its dismiss sits in a try block.
			if(Global.CtxLoginAct != null && !Global.CtxLoginAct.isFinishing()){
				progress = new ProgressDialog(Global.CtxLoginAct, ProgressDialog.THEME_HOLO_LIGHT);
				Utils.Run_Progress(progress, "", getResources().getString(R.string.logo_loading_message));
			}

			disableTouchEvent(true);
		}

		/**
		 * Per-run state. bIsFTP_zero is set when the lookup reports an FTP port of zero or less.
		 * The two ports are kept for saving the last connection. connectByPrevInfo is set when the
		 * lookup failed and the stored previous address is used instead.
		 */
		boolean bIsFTP_zero = false;
		int _ftpPort = -1;
		int _httpPort = -1;
		boolean connectByPrevInfo = false;
		@Override
		protected String doInBackground(String... urls) {
			String ip = "";
			String ftpPort = "";
			String httpPort = "0";
			bIsFTP_zero = false;

			// For domain input, urls[0] (the server address) is looked up. A reply of "nouser" or
			// "reserveduser" is returned as it is; any other reply is parsed below. On an
			// IOException the task falls back to the stored previous IP only when the previous
			// domain matches the current address, ignoring case, and a previous IP exists;
			// otherwise it returns "exception".
			if(mNasDevice.nas_inputtype == 0){
				try {
					ip = Utils.getNetStringResult(urls[0]);
					if(ip.equals("nouser") || ip.equals("reserveduser"))
						return ip;
				} catch (IOException e) {
					// IPDISK 도메인과 link된 상태일 때만 가능
					if (mNasDevice.prev_ddns != null) {
						if (mNasDevice.prev_ddns.equalsIgnoreCase(mNasDevice.nas_addr) && mNasDevice.prev_ip != null)
							connectByPrevInfo = true;
						else
							return "exception";
					}
					else
						return "exception";
				}
			}
			else
			{
				// Manual input uses the typed address as the host and also stores it in
				// Global.manual_address.
				ip = mNasDevice.nas_addr;
				Global.manual_address = mNasDevice.nas_addr;
			}

			String userid = "";
			String userpw = "";

			if (mNasDevice.nas_inputtype == 0) {
				if (connectByPrevInfo)
				{
					streampath = String.format(Locale.getDefault(), "http://%s:%d", mNasDevice.prev_ip, mNasDevice.prev_http_port);
					ftpPort = "" + mNasDevice.prev_ftp_port;
					httpPort = "" + mNasDevice.prev_http_port;
					ip = String.format(Locale.getDefault(), "ftp://%s:%d", mNasDevice.prev_ip, mNasDevice.prev_ftp_port);
				}
				else {
					int nFindSemiComma = -1;
					int nFindSeparator = -1;

					String[] urlList = ip.split("\n");
					if(urlList.length < 2) {
						return "exception";
					}
					else if (urlList.length >= 4) {
						// FTP 포트가 정상이지 않은 경우 처리
						String hostInfo = urlList[3];
						if(hostInfo != null){
							String [] hostInfoList = hostInfo.split(";");
							if(hostInfoList != null && hostInfoList.length > 0){
								String[] FTPList = hostInfoList[0].split("=");
								if(FTPList != null && FTPList.length > 1){
									if(FTPList[0].equalsIgnoreCase("")){
										if(Integer.parseInt(FTPList[1]) <= 0) bIsFTP_zero = true;
									}
								}
							}
						}
					}

					streampath = urlList[1]; // http 스트림패스 (주소:포트)
					ip = urlList[0]; // ftp 주소 (주소:포트)

					streampath = new String(streampath);
					nFindSeparator = streampath.lastIndexOf(':');
					nFindSemiComma = ip.lastIndexOf(':');
					if(nFindSemiComma == -1) return "exception";
					ftpPort = ip.substring(nFindSemiComma + 1);
					if(nFindSeparator != -1)
						httpPort = streampath.substring(nFindSeparator+1);
					try{
						Global.nsRouterPort = Integer.parseInt(ftpPort);
					}catch(Exception e){
						Global.nsRouterPort = -1;
					}
					try{
						_ftpPort = Integer.parseInt(ftpPort);
					}
					catch(Exception e){}
					try{
						_httpPort = Integer.parseInt(httpPort);
					}
					catch(Exception e){}
				}
			}
			// 직접 입력 주소 처리 부분
			else{
				// For manual entries the configured FTP port is also stored in the manual
				// "port_number" preference.
				ftpPort = "" + mNasDevice.nas_ftpport;
				Utils.setPreference_manual(getApplicationContext(), "port_number", ftpPort);
			}

			// Both port strings are saved as ftpPortNum and httpPortNum before the login.
			// init_service later reads httpPortNum and turns 0 into 80.
			HashMap<String, String> param = new HashMap<String, String>();
			param.put(list[7], ftpPort);
			param.put(list[8], httpPort);
			Utils.setPreferences(getApplicationContext(), "IpDisk", param);

			String[] targetHost;
			if(mNasDevice.nas_inputtype == 0){
				userid = mNasDevice.nas_usrid;
				userpw = mNasDevice.nas_usrpw;
				targetHost = ip.substring(6).split(":");
				ip = targetHost[0];

				FTPManager.getCharsetOK = false;
				Global.bNeedFTP_Relay_Streaming = false;
				FTPManager.bIsNAS = -1;
				FTPManager.encoding = "";
			}else{
				userid = mNasDevice.nas_usrid;
				userpw = mNasDevice.nas_usrpw;
				// For manual entries targetHost holds only the port and ip stays the typed
				// address. Spinner position 0 selects UTF-8, any other position an empty encoding,
				// and the charset is treated as known.
				targetHost = new String[]{"", ftpPort};

				if(mNasDevice.nas_encoding == 0)
					FTPManager.encoding = "UTF-8";
				else
					FTPManager.encoding = "";

				FTPManager.getCharsetOK = true;
			}

			ftp = FTPManager.getInstance();
			// Domain charset. An HTTP port of zero or less, or one that cannot be parsed, skips
			// the HTTP query and uses UTF-8 with relay streaming. Otherwise the task asks
			// "/ftp_charset" on the previous IP or the domain host. Success marks the charset
			// known and turns relay streaming on only for port 80; failure turns relay on. The
			// finally block falls back to UTF-8 whenever the charset is still unknown. Secure URL
			// support is probed on the same host and port.
			if(mNasDevice.nas_inputtype == 0){
				int _iHttpPort = -1;
				try{
					_iHttpPort = Integer.parseInt(httpPort);
				}
				catch(Exception ex){}
				if(_iHttpPort <= 0){
					FTPManager.getCharsetOK = false;
					FTPManager.encoding = "UTF-8";
					Global.bNeedFTP_Relay_Streaming = true;
				}
				else{
					try{
						FTPManager.encoding = Utils.getStringResult("http://"+(connectByPrevInfo ? mNasDevice.prev_ip : mNasDevice.nas_addr+".ipdisk.co.kr")+":"+httpPort+"/ftp_charset");
						FTPManager.getCharsetOK = true;
						if (Integer.parseInt(httpPort) == 80)
							Global.bNeedFTP_Relay_Streaming = true;
						else
							Global.bNeedFTP_Relay_Streaming = false;
					}catch(Exception e){
						FTPManager.getCharsetOK = false;
						Global.bNeedFTP_Relay_Streaming = true;
					}
					finally {
						if (FTPManager.getCharsetOK == false)
							FTPManager.encoding = "UTF-8";
					}
					if(connectByPrevInfo)
						Global.bSupport_SecureURL = Secure_Utils.verifyingSecureURL_Available("http://"+mNasDevice.prev_ip+":"+httpPort);
					else
						Global.bSupport_SecureURL = Secure_Utils.verifyingSecureURL_Available("http://"+mNasDevice.nas_addr+".ipdisk.co.kr:"+httpPort);
				}
			}

			try {
				Global.bConnected_ipdisk_pc_server = false;
				// A port string that is not a number makes Integer.valueOf throw, which lands in
				// the outer catch together with connection failures.
				if(ftp.login(ip, userid, userpw, Integer.valueOf(targetHost[1]))){
					if (Global.Charset_from_welcomeMessage != null) {

						if (Global.Charset_from_welcomeMessage.toLowerCase().startsWith("220 iptime_ftpd && host-ab1222") == true)
						{
							Global.bConnected_ipdisk_pc_server = true;
						}
					}

					// Domain login with an unknown charset: the welcome message is checked as in
					// InternallyReconnect. If it gives UTF-8 or empty, the task reconnects, loads
					// the root, builds the lists and returns "" early. That early return skips the
					// RETR2 probe and the last-connection save below.
					if(mNasDevice.nas_inputtype == 0 && FTPManager.getCharsetOK != true){
						if (Global.Charset_from_welcomeMessage != null) {
							int nFindSpace = Global.Charset_from_welcomeMessage.lastIndexOf(' ');
							if (nFindSpace != -1) {
								try{
									Global.Charset_from_welcomeMessage = Global.Charset_from_welcomeMessage.substring(nFindSpace+1);
									Global.Charset_from_welcomeMessage = Global.Charset_from_welcomeMessage.replace("\r","").replace("\n", "");
									if(Global.Charset_from_welcomeMessage.equalsIgnoreCase("UTF-8") == true
											|| Global.Charset_from_welcomeMessage.equalsIgnoreCase("") == true)
									{
										FTPManager.getCharsetOK = true;
										FTPManager.encoding = Global.Charset_from_welcomeMessage;
										ftp.reConnect();

										Global.serverList = ftp.getRootList();
										if(Global.serverList ==  null)
										{
											return "neterror";
										}
										// 로그인 성공시
										configureFileList();

										return "";
									}
								}
								catch(Exception ex){}
							}
						}

						if (FTPManager.bIsNAS == 1)
						{
							int nReturnCode = ftp.client.sendCommand("OPTS UTF8 ON");
							if (nReturnCode == 451)
							{
								FTPManager.encoding = "";
								ftp.reConnect();
							}
							else if (nReturnCode == 501)
							{
								String strPath;
								strPath = new String("");

								ftp.client.changeWorkingDirectory(strPath);
								String encodePwd = ftp.client.getReplyString();
								String strTemp = new String(encodePwd.getBytes(""));
								String strTemp_2 = new String(encodePwd.getBytes("utf-8"));
								if (encodePwd.contains(strTemp) == true)
								{
									FTPManager.encoding = "";
									ftp.reConnect();
								}
							}
						}
						else if (FTPManager.bIsNAS == 2)
						{
							int nReturnCode = ftp.client.sendCommand("OPTS UTF8 ON");
							if (nReturnCode == 451)
							{
								// 응답 문자열을 인코딩별로 비교하여 서버 인코딩 판단
								String strPath;
								strPath = new String(new char[]{});
								strPath = new String(strPath.getBytes("utf-8"));

								ftp.client.changeWorkingDirectory(strPath);
								String encodePwd = ftp.client.getReplyString();
								String strTemp = new String(encodePwd.getBytes(""),"");
								String strTemp2 = new String(encodePwd.getBytes(""),"");
								String strTemp3 = new String(encodePwd.getBytes(""),"");
								if (encodePwd.contains(strTemp) == true)
								{
									FTPManager.encoding = "";
									ftp.reConnect();
								}
								else if (encodePwd.contains(strTemp3) == true)
								{
									FTPManager.encoding = "";
									ftp.reConnect();
								}
								else if (encodePwd.contains(strTemp2) == true)
								{
									FTPManager.encoding = "";
									ftp.reConnect();
								}
							}
							else if (nReturnCode == 501)
							{
								String strPath;
								strPath = new String("");

								ftp.client.changeWorkingDirectory(strPath);
								String encodePwd = ftp.client.getReplyString();
								String strTemp = new String(encodePwd.getBytes(""));
								String strTemp_2 = new String(encodePwd.getBytes("utf-8"));
								if (encodePwd.contains(strTemp) == true)
								{
									FTPManager.encoding = "";
									ftp.reConnect();
								}

							}
						}
					}

					// A RETR2 reply of 500 marks the command unsupported (-1). Any other reply, or
					// an exception, leaves it at 0.
					try {
						Global.Retr2_Available = 0;
						ftp.client.sendCommand("RETR2 *");
						int iReturnCode = ftp.client.getReplyCode();
						if (iReturnCode == 500)
							Global.Retr2_Available = -1;
					} catch (Exception ex) { }
					// A null root listing means the server could not be read, and the result is
					// "neterror".
					Global.serverList = ftp.getRootList();

					// 서버와 통신이 불가능하거나 네트워크가 문제가 있을 경우
					if(Global.serverList ==  null)
					{
						return "neterror";
					}

					configureFileList();

					// 마지막 접속 정보 저장
					if (mNasDevice.nas_inputtype == 0 && !connectByPrevInfo) {
						String hostAddress = ftp.client.getRemoteAddress().getHostAddress();
						LoginActivity_DBHelper.updateLastConnectionInfo(LoginActivity.this, mNasDevice, hostAddress, _ftpPort, _httpPort);
					}
				} else {
					// A login the server rejected gives "useridfail".
					return "useridfail";
				}
			} catch (Exception e) {
				// On any exception, an internal retry is tried only when every condition holds:
				// API level below 29, domain input, a fresh lookup, and Wi-Fi connected or
				// connecting. InternallyReconnect result 0 sets the relayed flag, repeats the
				// RETR2 probe and root load, and ends with "". Result 1 gives "useridfail". Every
				// other case gives "neterror".
				if (Build.VERSION.SDK_INT < 29 && mNasDevice.nas_inputtype == 0 && !connectByPrevInfo) {
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkinfo = (cm != null ? cm.getActiveNetworkInfo() : null);
					boolean bActiveWifi = (networkinfo != null && networkinfo.getType() == ConnectivityManager.TYPE_WIFI && networkinfo.isConnectedOrConnecting());
					if (bActiveWifi) {
						int nReturnCode = InternallyReconnect();
						if (nReturnCode == 0) {
							// 어플리케이션 정상 실행
							Global.ConnectedRelayedConnected = true;
							try {
								Global.Retr2_Available = 0;
								ftp.client.sendCommand("RETR2 *");
								int iReturnCode = ftp.client.getReplyCode();
								if (iReturnCode == 500)
									Global.Retr2_Available = -1;
							} catch (Exception ex) { }
							Global.serverList = ftp.getRootList();

							// 서버와 통신이 불가능하거나 네트워크가 문제가 있을 경우
							if(Global.serverList ==  null)
							{
								return "neterror";
							}

							configureFileList();
						} else if (nReturnCode == 1) {
							// 아디/패스워드 오류
							return "useridfail";
						} else {
							return "neterror";
						}
					}
					else{
						return "neterror";
					}
				}
				else{
					return "neterror";
				}
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (isFinishing())
				return;

			// previousinfo records the server attempted, whatever the result. CurHostName is
			// cleared and set again only on success.
			Global.previousinfo.nas_addr = mNasDevice.nas_addr;
			Global.previousinfo.serial = mNasDevice.serial;
			Global.CurHostName = "";

			if(result.equals("nouser")){
				Toast.makeText(Global.CtxLoginAct, R.string.logo_error_serviceid_nouser, Toast.LENGTH_LONG).show();
			}else if(result.equals("reserveduser")){
				Toast.makeText(Global.CtxLoginAct, R.string.logo_error_serviceid_reserveduser, Toast.LENGTH_LONG).show();
			}else if(result.equals("exception")){
				Toast.makeText(Global.CtxLoginAct, R.string.logo_error_neterror, Toast.LENGTH_LONG).show();
				if(Offline_Utils.CheckOfflineAccessValidity(Global.CtxLoginAct)){
					ConfirmOffline();
				}
			}else if(result.equals("")){

					Global.nUrl_input_type = mNasDevice.nas_inputtype;
					// Host name for later screens: domain entries get the service domain suffix
					// appended, while manual entries are used as they are.
					Global.CurHostName = new String(mNasDevice.nas_addr+((Global.nUrl_input_type == 0) ? ".ipdisk.co.kr" : ""));

					// Saves the connection preferences for init_service and later screens. A null
					// serial is saved as an empty string.
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("streampath", streampath);
					param.put(list[1], mNasDevice.nas_addr); // serviceId
					param.put(list[2], mNasDevice.nas_usrid); // userId
					param.put(list[4], "false");	// logout_action
					param.put(list[3], mNasDevice.nas_usrpw); // passwd
					if (mNasDevice.serial == null) {
						mNasDevice.serial = "";
					}
					param.put(list[9], mNasDevice.serial);

					if (mNasDevice.nas_inputtype == 1) {
						Utils.setPreference_manual(Global.CtxLoginAct, "port_number", "" + mNasDevice.nas_ftpport);
					}

					Utils.setPreferences(Global.CtxLoginAct, "IpDisk", param);

					// init_service runs after the preferences are saved because it reads serial,
					// httpPortNum, userId and passwd back from them.
					init_service();

					// The root listing becomes offline tree entries tagged with this serial.
					ArrayList<Offline_FileTreeInfo> offline_FileTree = Offline_Utils.convert_FTPFile_to_FileTreeInfo(Global.serverList,
							ftp.getPath(), mNasDevice.serial);


					Global.strDirFileCache = Global.get_external_storage_path(Global.CtxLoginAct) + "/ipdisk/FileCache/";
					// With offline mode on, only this serial's rows are replaced. With it off,
					// every row is cleared, this listing is inserted, and the whole file cache
					// folder is emptied.
					if (Utils.getUseOfflineMode(Global.CtxLoginAct)) {
						// 오프라인 DB 초기화 한 후 DB 리스트 저장
						Offline_DBHelper.AccessDB(Offline_DBHelper.DB_CLEAR, null, null, null, mNasDevice.serial);
						Offline_DBHelper.AccessDB(Offline_DBHelper.DB_INSERT, null, null, offline_FileTree, mNasDevice.serial);
						Offline_DBHelper.AccessDB(Offline_DBHelper.DB_SELECT_ALL_PATH_FILE, null, null, null, mNasDevice.serial);
					}
					else {
						Offline_DBHelper.AccessDB(Offline_DBHelper.DB_ALL_CLEAR, null, null, null, mNasDevice.serial);
						Offline_DBHelper.AccessDB(Offline_DBHelper.DB_INSERT, null, null, offline_FileTree, mNasDevice.serial);
						Offline_DBHelper.AccessDB(Offline_DBHelper.DB_SELECT_ALL_PATH_FILE, null, null, null, mNasDevice.serial);
						Utils.setDirEmpty(Global.strDirFileCache);
					}

					// Id and password are URL-encoded in UTF-8 for use in URLs. If encoding fails,
					// the raw value is kept.
					try {
						Global.encoded_id = URLEncoder.encode(mNasDevice.nas_usrid, "utf-8");
					} catch (Exception ex) {
						Global.encoded_id = mNasDevice.nas_usrid;
					}

					try {
						Global.encoded_pw = URLEncoder.encode(mNasDevice.nas_usrpw, "utf-8");
					} catch (Exception ex) {
						Global.encoded_pw = mNasDevice.nas_usrpw;
					}

					Intent intent = new Intent(Global.CtxLoginAct, MainActivity.class);
					startActivity(intent);

					// After MainActivity starts, a warning appears if preserving modification
					// times is on but the server does not support MFMT.
					if (Global.preserveModified)
					{
						if (Global.supportMFMT == false)
							Toast.makeText(Global.CtxLoginAct, R.string.preserve_modified_not_supported, Toast.LENGTH_LONG).show();
					}
			}else if(result.equals("useridfail")){
				Toast.makeText(Global.CtxLoginAct, R.string.logo_error_login_idpw, Toast.LENGTH_LONG).show();
				// The rejected session is closed.
				ftp.disconnect();
			}else if(result.equals("neterror")){
				// A network error with bIsFTP_zero set shows the port notice first and offers
				// offline access after it is confirmed. Any other network error shows a toast.
				if(bIsFTP_zero) {
					new AlertDialog.Builder(Global.CtxLoginAct, R.style.Theme_AppCompat_Light_Dialog_Alert)
							.setMessage(R.string.ipdisk_ftp_port_zero_noti)
							.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (Offline_Utils.CheckOfflineAccessValidity(Global.CtxLoginAct))
										ConfirmOffline();
								}
							}).show();
				}else {
					Toast.makeText(Global.CtxLoginAct, R.string.logo_error_neterror, Toast.LENGTH_LONG).show();
					if (Offline_Utils.CheckOfflineAccessValidity(Global.CtxLoginAct))
						ConfirmOffline();
				}
			}

			// progress may be null here, so any exception is ignored. Touch input is enabled again
			// for every result handled here.
			try{
				progress.dismiss();
			}catch(Exception e){}
			disableTouchEvent(false);
		}

	}

	public void check() {
		// Clears the relayed flag, then branches on the network state. State 0 shows a
		// no-connection dialog that leads to the offline offer. State 2 (mobile) logs in at once
		// if the "always" preference is saved; otherwise it asks with three choices: once, always
		// (which saves the preference) and cancel (which leads to the offline offer). Any other
		// state logs in directly with the address as the task argument.
		Global.ConnectedRelayedConnected = false;
		if (isFinishing())
			return;

		int networkState = Utils.checkNetWork(this);
		switch(networkState){
		case 0 :
			ab = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
			ab.setMessage(R.string.logo_error_netnocon_message).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(list[0].equals("true"))
						finish();

					if (Offline_Utils.CheckOfflineAccessValidity(Global.CtxLoginAct))
						ConfirmOffline();
				}
			}).show();
			break;
		case 2 :
			final String MOBILE_ALWAYS_CONNNECT = "always_connect_on_mobile_network";
			String strPreference_MobileNetwork = Utils.mobileNetworkLogin_preference(this, 0, null);
			if(strPreference_MobileNetwork != null && strPreference_MobileNetwork.equals(MOBILE_ALWAYS_CONNNECT))
			{
				new LoginProsse().execute("" + mNasDevice.nas_addr);
			}
			else
			{
				AskMobileNetwork confirmDlg = new AskMobileNetwork(this);
				confirmDlg.setAgreeListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new LoginProsse().execute("" + mNasDevice.nas_addr);
						confirmDlg.dismiss();
					}
				});
				confirmDlg.setAgreeAlwaysListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.mobileNetworkLogin_preference(LoginActivity.this, 1, MOBILE_ALWAYS_CONNNECT);
						new LoginProsse().execute("" + mNasDevice.nas_addr);
						confirmDlg.dismiss();
					}
				});
				confirmDlg.setCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(list[0].equals("true"))
							finish();
						if (Offline_Utils.CheckOfflineAccessValidity(Global.CtxLoginAct))
							ConfirmOffline();
						confirmDlg.dismiss();
					}
				});
				confirmDlg.show();
			}
			break;
		default :
			new LoginProsse().execute("" + mNasDevice.nas_addr);
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {

		// Every path returns true, consuming the long press so onItemClick does not also fire.
		// Footer positions past the cursor rows get no menu.
		if (mCursor == null) {
			return true;
		}

		if (index >= mCursor.getCount()) {
			return true;
		}

		Global.m_LocalMode = false;

		mCursor.moveToPosition(index);
		mNasDevice.setData(mCursor);

		Global.previousinfo.serial = mNasDevice.serial;
		Global.previousinfo.nas_addr = mNasDevice.nas_addr;

		List<String> list = new ArrayList<String>();
		// The offline access item is included only when offline access is currently valid.
		if (Offline_Utils.CheckOfflineAccessValidity(Global.CtxLoginAct)) {
			list.add(getResources().getString(R.string.login_modify));
			list.add(getResources().getString(R.string.login_delete));
			list.add(getResources().getString(R.string.offline_conn));
			list.add(getResources().getString(R.string.login_cancel));
		}
		else {
			list.add(getResources().getString(R.string.login_modify));
			list.add(getResources().getString(R.string.login_delete));
			list.add(getResources().getString(R.string.login_cancel));
		}

		if (isFinishing())
			return true;

		final int itemCount = list.size();
		final CharSequence[] mItem = list.toArray(new String[list.size()]);
		AlertDialog.Builder oDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);

		oDialog.setTitle(mNasDevice.nas_desc + getResources().getString(R.string.login_reginfo)).setItems(mItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				// 오프라인 항목이 없는 경우 취소 항목의 위치 보정
				if (itemCount == 3 && item > 1) {
					item += 1;
				}

				switch (item) {
					case 0: // 수정

						dialog.dismiss();
						// The row is read again so the form shows the pressed server even if
						// mNasDevice or the cursor changed while the menu was open.
						mCursor.moveToPosition(index);
						mNasDevice.setData(mCursor);
						setMode(EDIT_EXISTING_MODE);

						break;
					case 1: // 삭제

						dialog.dismiss();
						AlertDialog.Builder oDeleteDialog =
								new AlertDialog.Builder(Global.CtxLoginAct, R.style.Theme_AppCompat_Light_Dialog_Alert);

						oDeleteDialog.setTitle(R.string.serverList_NAS_db_delete_confirm_title);
						oDeleteDialog.setMessage(R.string.serverList_NAS_db_delete_confirm)
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								}).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Deletes the row by serial. It then clears offline rows and the
								// per-server cache as the save button does, and notifies the car
								// media service.
								LoginActivity_DBHelper.delete_db(mNasDevice.serial, Global.CtxLoginAct);

								// offline db 에 저장된 목록 삭제
								Offline_DBHelper.AccessDB(Offline_DBHelper.DB_CLEAR, null, null, null, mNasDevice.serial);

								// 계정 데이터 삭제 시 계정별 캐시 파일 삭제
								String DirName = mNasDevice.nas_inputtype == 0 ? mNasDevice.nas_addr + ".ipdisk.co.kr" : mNasDevice.nas_addr;
								String dirCachePath = Global.get_external_storage_path(Global.CtxLoginAct) + "/ipdisk/FileCache/" + DirName;
								Utils.setDirEmpty(dirCachePath);

								// 실제 사용 중인 Media session 해제를 위하여
								notifyToMediaBrowserService(null);
							}
						}).show();
						break;
					case 2: // 오프라인 엑세스
						// Runs offline access for the selected server with the current progress
						// field.
						Offline_Utils.RunOfflineAccess(Global.CtxLoginAct, mNasDevice, progress);
						break;
					case 3: // 취소

						break;
				}
			}
		});

		oDialog.create().show();
		return true;
	}

	public void init_service()
	{
		// Auto upload support starts false. It is set only for a saved connection whose entry is
		// domain input, or manual input with an address containing the service domain suffix.
		AutoUpload_Util.ConnInfo_Support_AutoUpload = false;
		if(!mConnectWithoutSaving)
		{
			// 아이피디스크 도메인 저장 사용자의 경우에만 자동업로드 사용 - IsLogin_IPDiskAccount
			boolean bIsLogin_IPDiskAccount = false;

			if(mNasDevice.nas_inputtype == 0)
				bIsLogin_IPDiskAccount = true;
			else if(mNasDevice.nas_addr.contains(".ipdisk.co.kr") == true)
				bIsLogin_IPDiskAccount = true;

			if(bIsLogin_IPDiskAccount == true){
				AutoUpload_Util.ConnInfo_Support_AutoUpload = true;
			}
		}

		// 자동업로드 설정 정보 가져오기
		AutoUpload_DBHelper.initialize(this);
		// Everything below runs only when the auto upload database opened.
		if(AutoUpload_DBHelper.mAutoUploadDB != null)
		{
			AutoUpload_DBHelper.AccessDB(AutoUpload_DBHelper.DB_VERIFYING, null, null);

			String Ret="";
			Log.d(Ret, "-------------자동업로드 서비스 현재 설정값---------------");
			Log.d(Ret, "자동업로드 서비스 :" + (AutoUpload_Util.AutoUpload_Setting.bUseAutoUpload?"":""));
			Log.d(Ret, "자동업로드 무선 네트워크 :" + (AutoUpload_Util.AutoUpload_Setting.bOnlyWireless?"WIFI":"LTE/WIFI"));
			Log.d(Ret, "자동업로드 동영상 파일 :" + (AutoUpload_Util.AutoUpload_Setting.bMoviefiles?"":""));
			Log.d(Ret, "자동업로드 최근 업로드 시간 :" + AutoUpload_Util.AutoUpload_Setting.iLastUpdateTimestamp);
			Log.d(Ret, "자동업로드 시리얼 :" + AutoUpload_Util.AutoUpload_Setting.strSerial);
			Log.d(Ret, "------------------------------------------------------");

			// Connection info is read back from the preferences saved in onPostExecute. A stored
			// HTTP port of 0, which a lookup without a port leaves, becomes 80.
			AutoUpload_Util.ConnInfo_Serial = Utils.getPreferences(LoginActivity.this, "IpDisk", new String[]{"serial"})[0];
			AutoUpload_Util.ConnInfo_HttpPort = Integer.parseInt(Utils.getPreferences(LoginActivity.this, "IpDisk", new String[]{"httpPortNum"})[0]);
			if(AutoUpload_Util.ConnInfo_HttpPort == 0)	AutoUpload_Util.ConnInfo_HttpPort = 80;
			AutoUpload_Util.ConnInfo_Userid = Utils.getPreferences(LoginActivity.this, "IpDisk", new String[]{"userId"})[0];
			AutoUpload_Util.ConnInfo_Passwd =  Utils.getPreferences(LoginActivity.this, "IpDisk", new String[]{"passwd"})[0];

			// 현재 로그인 된 계정의 serial과 설정값의 serial이 동일한 경우에만 현재 접속 NAS로 표시
			if(AutoUpload_Util.AutoUpload_Setting.strSerial == null || AutoUpload_Util.AutoUpload_Setting.strSerial.length() <= 0
					|| AutoUpload_Util.AutoUpload_Setting.strSerial.equals(AutoUpload_Util.ConnInfo_Serial) == false)
			{
				AutoUpload_Util.CurrentlyConnectedNAS = false;
			}
			else
				AutoUpload_Util.CurrentlyConnectedNAS = true;

			// 자동업로드가 켜진 NAS 로 로그인하면 서비스 시작
			if (AutoUpload_Setting.bUseAutoUpload && AutoUpload_Util.CurrentlyConnectedNAS && !AutoUpload_Util.isServiceRunningCheck(this))
				startService(new Intent(this, AutoUpload_Service.class));
		}
	}

	public void ConfirmOffline() {
		// No dialog appears once the activity is finishing. Confirming runs offline access for
		// mNasDevice; cancel does nothing.
		if (isFinishing())
			return;

		new AlertDialog.Builder(Global.CtxLoginAct, R.style.Theme_AppCompat_Light_Dialog_Alert).setMessage(R.string.offline_access_validity_confirm_msg)
				.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Offline_Utils.RunOfflineAccess(Global.CtxLoginAct, mNasDevice, progress);
					}
				}).setNegativeButton(R.string.cancel, null).show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 129 returns from the app settings screen opened by the denied-permission dialog,
		// and permissions are checked again. For the all-files request, the task asks again if
		// access is still not granted; otherwise it moves files if needed and continues. Any other
		// code just posts Next.
		if (requestCode == 129) {
			if (Build.VERSION.SDK_INT >= 23)  // 23 이상인 경우
				check_permission();
		}
		else if (requestCode == REQUEST_ALL_FILE_ACCESS) {
			if (!Environment.isExternalStorageManager()) {
				request_all_files_access();
			}
			else {
				// 이동이 필요한 파일이 있으면 복구 작업
				String basePath = Global.check_need_file_move(LoginActivity.this);
				if (basePath != null) {
					Utils.Run_Progress(progress = new ProgressDialog(Global.CtxLoginAct, ProgressDialog.THEME_HOLO_LIGHT),
							"", getResources().getString(R.string.file_move_api30_msg));
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Keeps the progress dialog up for at least one second. For example, a
							// copy of 300 ms is followed by a 700 ms sleep.
							long st = System.currentTimeMillis();
							Global.backup_files_from_getExternalFilesDirs(Global.CtxLoginAct, basePath);
							long diffT = System.currentTimeMillis() - st;
							// 진행 화면을 최소 1초간 유지
							if (diffT < 1000) {
								try {
									Thread.sleep(1000 - diffT);
								}
								catch (Exception ex) {

								}
							}
							// Back on the UI thread: dismisses the dialog, tells a running car
							// media service that permission is now allowed, and posts Next after
							// 1.5 s.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(progress != null && progress.isShowing())
										progress.dismiss();
									progress = null;

									notifyToMediaBrowserService("PERMISSION_ALLOWED");

									Handler delayedWork = new Handler(Looper.getMainLooper());
									delayedWork.postDelayed(new Next(), 1500);
								}
							});
						}
					}).start();
				}
				else {
					notifyToMediaBrowserService("PERMISSION_ALLOWED");
					Handler delayedWork = new Handler(Looper.getMainLooper());
					delayedWork.postDelayed(new Next(), 1500);
				}
			}
		}
		else{
			Handler delayedWork = new Handler(Looper.getMainLooper());
			delayedWork.postDelayed(new Next(), 1500);
		}
	}

	private void check_permission() {
		if (Build.VERSION.SDK_INT >= 23)  // 23 이상인 경우
		{
			// If read and write are both granted, Next runs after 1.5 s. Otherwise both
			// permissions are requested under code 129, and onRequestPermissionsResult continues
			// the flow.
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)   // 작업 퍼미션을 건별로 판단
			{
				Handler delayedWork = new Handler(Looper.getMainLooper());
				delayedWork.postDelayed(new Next(), 1500);
			} else {
				boolean bRead = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
				boolean bWrite = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						129);   // 129 는 권한 요청을 구분하기 위한 코드
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The first denied result stops the loop and shows a dialog that cannot be cancelled. The
		// permission_set button asks again when a rationale may be shown; after "don't ask again"
		// it opens the app details settings under code 129, which returns through
		// onActivityResult. The permission_end button finishes the activity. When every result is
		// granted, Next is posted.
		if (requestCode == 129 && grantResults.length > 0)   // 요청 코드가 건별로 판단
		{
			for (int i=0;i<grantResults.length;i++)
			{
				if(grantResults[i] == PackageManager.PERMISSION_DENIED)
				{
					// permission denied
					boolean bPossibleRequestReturn = true;  // 권한을 다시 요청할 수 있는지 판단
					if(!ActivityCompat.shouldShowRequestPermissionRationale(
							this, permissions[i] ))  // 권한을 거부하면서 다시 보지 않기에 체크한 경우
					{
						bPossibleRequestReturn = false;
					}
					final boolean bPossibleRequest = bPossibleRequestReturn;
					new AlertDialog.Builder( this, R.style.Theme_AppCompat_Light_Dialog_Alert )
							.setTitle( getResources().getString(R.string.permission_notification) )
							.setMessage( getResources().getString(R.string.permission_need_msg) )
							.setPositiveButton( getResources().getString(R.string.permission_set), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									if(bPossibleRequest)
									{
										// 거절하면서 다시보지 않기를 선택하지 않은 경우에 권한을 재요청
										if (Build.VERSION.SDK_INT >= 23)  // 23 이상인 경우
										{
											check_permission();
										}
									}
									else
									{
										// 앱의 정보 보기
										Intent i = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS ).setData( Uri.parse( "package:" + getApplicationContext().getPackageName() ) );   // 팝업으로 돌아오기 위해 startActivityForResult
										startActivityForResult( i, 129 );
									}
								}
							} )
							.setNegativeButton( getResources().getString(R.string.permission_end), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
							} )
							.setCancelable(false)
							.show();

					return;
				}
			}

			// 모든 권한이 부여 되었다면 다음 작업 시작
			Handler delayedWork = new Handler(Looper.getMainLooper());
			delayedWork.postDelayed(new Next(), 1500);
		}
	}

	private class Next implements Runnable {
		@Override
		public void run() {
			// The intro is hidden before the finishing check, so it goes away on every run.
			intro_layout.setVisibility(View.GONE);

			if (isFinishing()) return;
			// One-time startup work: the notification permission on API 33 and above, then the
			// lock screen in mode 2 if a key exists, otherwise auto login if armed. The lock takes
			// priority, and app_login_ok offers the auto login path when the lock handler calls
			// it.
			if (bFirstOnStart) {
				if (Build.VERSION.SDK_INT >= 33) // 알림 request permission Android 13 이상
					requestPostNotificationPermission();
				bFirstOnStart = false;
				if (app_key != null) {
					applock_handler.show_ui(2);
				}
				else if (bStartAutoLogin) {
					check();
				}
			}
		}
	}

	protected void request_all_files_access() {
		// This dialog cannot be cancelled. The first button opens the all-files-access screen for
		// this package and falls back to the general list if that intent throws; either way the
		// answer comes back through onActivityResult. The permission_end button finishes the
		// activity.
		new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle(getString(R.string.permission_notification))
				.setMessage(getString(R.string.all_files_access_request_desc))
				.setPositiveButton(getString(R.string.permission_set), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try{
							Uri uri = Uri.parse(String.format("package:%s", "com.ralretec.ipdisk"));
							Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
							startActivityForResult(intent, REQUEST_ALL_FILE_ACCESS);
						}catch (Exception ex){
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
							startActivityForResult(intent, REQUEST_ALL_FILE_ACCESS);
						}
						dialog.dismiss();
					}
				}).setNegativeButton(getResources().getString(R.string.permission_end), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).setCancelable(false).show();
	}

	protected void onStart() {
		super.onStart();

		// After a logout the intro is hidden at once instead of waiting for Next.
		if (bLogout) {
			intro_layout.setVisibility(View.GONE);
		}
	}

	public void onResume() {
		super.onResume();
		// Offline mode and the listings are cleared on every resume, so returning from
		// MainActivity starts clean. The permission flow runs only on the first resume: API 30 and
		// above checks all-files access, API 23 to 29 checks runtime read and write, and older
		// versions post Next directly.
		Global.bOfflineMode = false;

		if (Global.serverList != null)
			Global.serverList.clear();
		if (Global.arrOffDepsPath != null)
			Global.arrOffDepsPath.clear();

		if (bIsFirstResume) {
			bIsFirstResume = false;

			// android 30 이상부터는 MANAGE_EXTERNAL_STORAGE 권한으로 처리
			if (Build.VERSION.SDK_INT >= 30) {
				if (!Environment.isExternalStorageManager()) {
					request_all_files_access();
				}
				else {
					Handler delayedWork = new Handler(Looper.getMainLooper());
					delayedWork.postDelayed(new Next(), 1500);
				}
			}
			else if (Build.VERSION.SDK_INT >= 23) {
				check_permission();
			} else {
				Handler delayedWork = new Handler(Looper.getMainLooper());
				delayedWork.postDelayed(new Next(), 1500);
			}
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes the new orientation to the lock UI, only while that UI is showing.
		boolean bVertical = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		if (applock_handler != null && applock_handler.isShowing())
			applock_handler.setOrientation(bVertical);

	}

	public void setTitleText(int resId) {
		topbarText.setText(resId);
	}

	// used in applock_handler
	public String get_app_key() {
		return app_key;
	}
	/**
	 * A null pass_key clears the lock. The button label and icon switch to match.
	 */
	public void apply_lock_settings(String pass_key) {
		app_key = pass_key;
		boolean bIsSettingApp = (app_key != null);

		tv_app_pass.setText(bIsSettingApp ? R.string.app_unlock : R.string.app_lock);
		img_app_pass.setImageResource(bIsSettingApp ? R.drawable.app_lock : R.drawable.app_unlock);
	}
	public void app_login_ok() {
		// Runs auto login only when onCreate armed it.
		if (bStartAutoLogin)
			check();
	}


	private void notifyToMediaBrowserService(String AllowFlag)
	{
		try {
			// 안드로이드 오토 서비스가 실행 중이면 broadcast로 알림
			ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			boolean bIsAutoServiceRunningNow = false;

			for (ActivityManager.RunningServiceInfo service: activityManager.getRunningServices(Integer.MAX_VALUE)) {
				if ("com.ralretec.ipdisk.auto.CarMediaBrowserService".equals(service.service.getClassName()))
					bIsAutoServiceRunningNow = true;
			}
			if (bIsAutoServiceRunningNow) {
				Intent broadcast = new Intent("com.ipdisk.ralretec.car_local_broadcast");
				if (AllowFlag != null) {
					if (Music_DBHelper.mMusicDB != null)
						Music_DBHelper.AccessDB(Music_DBHelper.DB_VERIFYING, null, null);
					broadcast.putExtra("ipdisk_android_auto", "PERMISSION_ALLOWED");
				}
				LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
			}
		}
		catch (Exception exp) { }
	}

	@RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
	private void requestPostNotificationPermission() {
		// Asks only when notifications are not yet granted. Code 130 is not 129, so
		// onRequestPermissionsResult takes no action on this answer.
		if(ContextCompat.checkSelfPermission(LoginActivity.this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(LoginActivity.this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 130);
		}
	}
}
