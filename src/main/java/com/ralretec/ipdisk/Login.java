/*
 * Activity that lists saved NAS servers from the SQLite table NAS_SERVER_LIST, lets the user add,
 * edit or delete an entry in a registration form, and logs in to the chosen server over FTP.
 * onCreate wires the views, opens the database into mCursor (which backs serverListAdapter) and
 * reads the stored auto-login serial. Once permissions are settled, Next hides the intro and calls
 * check() if an auto-login entry was found. check() tests the network and runs LoginProsse, which
 * resolves the address, picks an encoding, logs in through FTPManager, fills MainActivity's lists
 * via configureFileList and then starts MainActivity. mNasDevice carries the selected entry
 * between the list, the form and the login task, while static fields pass session details to other
 * classes.
 */
package com.ralretec.ipdisk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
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

import com.ralretec.ipdisk.manager.FTPManager;
import com.ralretec.ipdisk.manager.LocalManager;
import com.ralretec.ipdisk.util.Utils;
import com.ralretec.ipdisk.util.global;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Login extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Written by the form's input-type dialog and by fillorClear, and overwritten with the
	 * logged-in entry's type in onPostExecute, so after a login it reflects the session rather
	 * than the form.
	 */
	public static int		nUrl_input_type									= 0;										// 0: 도메인입력, 1: 직접입력
	/**
	 * Set only in manual mode, to the typed address, when the login task starts.
	 */
	public static String	manual_address									= "";

	/**
	 * Re-run after every insert, update and delete so the adapter's getCount and getView read the
	 * new rows in _id order.
	 */
	protected static final String	SQL_SELECT_ALL					= "select * from NAS_SERVER_LIST order by _id";

	/**
	 * Request code for the app-details settings screen; onActivityResult matches it to recheck the
	 * storage permission.
	 */
	private static final int		SETTING_ACTIVITY_RESULT			= 129;										// Arbitrary value, set it to whatever you like
	private static final int		ANDROID_API_23_PERMISSION_RESPONSE = 3;										// 퍼미션 체크 결과를 받기위한 변수

	/**
	 * Holds the FTP welcome text until a login path trims it down to its last word to learn the
	 * server charset.
	 */
	public static String	mCharset_from_welcomeMessage					= null;									// 이 로그인 세션이 어느 문자셋으로 되어있는지 임시로 갖고 있는 변수
	public static boolean	bNeedFTP_Relay_Streaming						= false;									// Http Relay recv 방식의 파일 스트리밍이 필요한 지 아닌지의 정보를 임시로 갖고 있는 변수 (true면 필요함.)

	/**
	 * Both are reset before the same-network query in InternallyReconnect, and a connection is
	 * tried only if the query leaves both set.
	 */
	public static String	minternal_ipAddress							= null;
	public static int		minternal_ftp_port								= -1;

	/**
	 * FTP port parsed from the domain lookup result, or -1 when that text is not a number.
	 */
	public static int		nsRouterPort									= -1;

	/**
	 * Becomes true only when the fallback InternallyReconnect succeeds after a failed domain-mode
	 * login.
	 */
	public static boolean	mConnectedRelayedConnected						= false;
	private AlertDialog.Builder ab;
	private Context			context;
	private FTPManager				ftp;
	private RelativeLayout	intro_layout;

	TextView				messageDisplay;
	private ProgressDialog	progress;
	protected View vFooter_Local;

	ImageView				serverList_autoLogin_checkImg;

	Spinner					serverList_charset_spinner;
	Button					serverList_db_delete;
	Button					serverList_db_register;

	private EditText		serverList_edit_nas_addr;
	private EditText		serverList_edit_nas_desc;
	private EditText		serverList_edit_nas_port;
	private EditText		serverList_edit_nas_usrid;
	private EditText		serverList_edit_nas_usrpw;
	Button					serverList_view_list;
	LinearLayout			severList_layout_charset;
	LinearLayout			severList_layout_port;

	LinearLayout			serverList_autoLogin_layout;
	TextView				text_input_type;
	ImageView				text_input_type_iv;

	/**
	 * Resets the form, then either prepares a blank new entry or copies mNasDevice into the
	 * fields. In both modes the show-password and default-port toggles start unchecked, and the
	 * port field is enabled. Port and charset rows are shown only for manual entries (input type
	 * 1).
	 */
	private void fillorClear(int mode){

		serverList_edit_nas_desc.setText("");
		serverList_edit_nas_addr.setText("");
		serverList_edit_nas_port.setText("");
		serverList_edit_nas_usrid.setText("");
		serverList_edit_nas_usrpw.setText("");

		mbShowPassword = 0;
		serverList_edit_nas_usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		check_show_pw.setImageResource(R.drawable.btn_bcheck_uncheck);

		mbUseDefaultPort = 0;
		serverList_edit_nas_port.setEnabled(true);
		check_default_port.setImageResource(R.drawable.btn_bcheck_uncheck);

		// The button labels differ by mode, and onClick relies on this: in new mode the register
		// button connects without saving and the delete button saves.
		if(mode == EDIT_NEW_MODE){
			severList_layout_port.setVisibility(View.GONE);
			severList_layout_charset.setVisibility(View.GONE);
			serverList_charset_spinner.setSelection(0);
			nUrl_input_type = 0;
			text_input_type.setText(R.string.ipdisk_domain);

			mbUseDefaultPort = 0;
			serverList_edit_nas_port.setEnabled(true);
			check_default_port.setImageResource(R.drawable.btn_bcheck_uncheck);

			mbAutoLogin = 0;
			serverList_autoLogin_checkImg.setImageResource(R.drawable.btn_bcheck_uncheck);

			serverList_db_register.setText(R.string.serverList_NAS_connect);
			serverList_db_delete.setText(R.string.serverList_NAS_db_register);
		}else{
			serverList_edit_nas_desc.setText(mNasDevice.nas_desc);
			serverList_edit_nas_addr.setText(mNasDevice.nas_addr);
			serverList_edit_nas_usrid.setText(mNasDevice.nas_usrid);
			serverList_edit_nas_usrpw.setText(mNasDevice.nas_usrpw);

			// The auto-login box is checked only when the stored auto-login serial equals this
			// entry's serial.
			mbAutoLogin = mStrAutoLogin_NAS.equals(mNasDevice.serial) ? 1 : 0;
			serverList_autoLogin_checkImg.setImageResource(mbAutoLogin == 1 ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);

			nUrl_input_type = mNasDevice.nas_inputtype;
			text_input_type.setText(nUrl_input_type == 0 ? R.string.ipdisk_domain : R.string.manual_input);
			if(mNasDevice.nas_inputtype == 1){
				// The port is written only for manual entries, because domain entries are stored
				// with port 0.
				serverList_edit_nas_port.setText("" + mNasDevice.nas_ftpport);
				serverList_charset_spinner.setSelection(mNasDevice.nas_encoding);
				severList_layout_port.setVisibility(View.VISIBLE);
				severList_layout_charset.setVisibility(View.VISIBLE);
			}else{
				severList_layout_port.setVisibility(View.GONE);
				severList_layout_charset.setVisibility(View.GONE);
			}

			serverList_db_register.setText(R.string.serverList_NAS_db_save);
			serverList_db_delete.setText(R.string.serverList_NAS_db_delete);
		}
	}

	ImageView				check_default_port;
	TextView				check_default_port_tv;
	ImageView				check_show_pw;
	TextView				check_show_pw_tv;

	/**
	 * Values held by mbisEditing: 0 and 1 mean the form is visible, and -1 means the server list
	 * is visible.
	 */
	private final int		EDIT_NEW_MODE		= 0;
	private final int		EDIT_EXISTING_MODE	= 1;
	private final int		EDIT_CLOSE_MODE		= -1;
	private final String	ipdiskurl			= "";
	private String[]		list				= new String[] { "autosave", "serviceId", "userId", "passwd", "logout_action",
			"login_time_info", "auto_login", "ftpPortNum", "httpPortNum" };

	/**
	 * Only index 1 is read, as the preference key for the manual FTP port saved after a successful
	 * login.
	 */
	private String[]		manual_input_list			= new String[] {"manual_input", "port_number", "encoding" };

	private String			streampath			= "";

	boolean					bAlertShowed		= false;
	boolean					alertShown			= false;
	/**
	 * Switches between the form and the list. Both edit modes set mbisEditing before fillorClear,
	 * which reads it indirectly through the mode argument. Any other value hides the keyboard and
	 * the validation message and shows the list.
	 */
	private void setMode(int bEditMode){
		switch(bEditMode){
			case EDIT_NEW_MODE:		///< 새로 등록하는 경우
			case EDIT_EXISTING_MODE:{
				mbisEditing = bEditMode;
				fillorClear(bEditMode);
				topbarImage.setImageResource(R.drawable.ic_nas_reg);

				if(bEditMode == EDIT_NEW_MODE)
					topbarText.setText(R.string.serverList_reg_title);
				else
					topbarText.setText(R.string.serverList_reg_title_edit);
				frame_child_serverlist.setVisibility(View.INVISIBLE);
				frame_child_register.setVisibility(View.VISIBLE);
			}break;

			default:{
				messageDisplay.setVisibility(View.GONE);
				
				// 키패드 강제로 닫기
				InputMethodManager inputManager =
				        (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE); 

			    // getCurrentFocus returns null when no view has focus, and then there is no window
			    // token to hide the keyboard from.
			    if(this.getCurrentFocus() != null)
			    	inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 
			    	InputMethodManager.HIDE_NOT_ALWAYS);
				
				mbisEditing = EDIT_CLOSE_MODE;
				topbarImage.setImageResource(R.drawable.ic_nas_title);
				topbarText.setText(R.string.serverList_title);

				frame_child_register.setVisibility(View.INVISIBLE);
				frame_child_serverlist.setVisibility(View.VISIBLE);
			}break;
		}
	}

	/**
	 * The toggles are kept as 0/1 ints and are flipped with a ternary in onClick.
	 */
	int						mbUseDefaultPort	= 0;
	int						mbShowPassword		= 0;
	int						mbAutoLogin			= 0;
	int						mbisEditing			= -1;

	/**
	 * Handles every click listener that is set to this Activity, including the edit area of each
	 * list row.
	 */
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.server_info_edit:{
				// The tag is the row position set in getView, so the cursor is moved to that row
				// before setData copies it into mNasDevice.
				mCursor.moveToPosition(((Integer) v.getTag()));
				mNasDevice.setData(mCursor);
				setMode(EDIT_EXISTING_MODE);
			}break;

			case R.id.server_enroll_btn:{
				setMode(EDIT_NEW_MODE);
			}break;

			case R.id.text_input_type:
			case R.id.text_input_type_iv:{
				AlertDialog.Builder urlDialog = new AlertDialog.Builder(Login.this);
				urlDialog.setTitle(R.string.input_type);
				// Item 0 selects domain input and hides the port and charset rows; any other item
				// selects manual input and shows them.
				urlDialog.setItems(R.array.urltype, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						messageDisplay.setVisibility(View.GONE);

						if(whichButton == 0){
							nUrl_input_type = 0;
							text_input_type.setText(R.string.ipdisk_domain);
							severList_layout_port.setVisibility(View.GONE);
							severList_layout_charset.setVisibility(View.GONE);
						}else{
							nUrl_input_type = 1;
							text_input_type.setText(R.string.manual_input);
							severList_layout_port.setVisibility(View.VISIBLE);
							severList_layout_charset.setVisibility(View.VISIBLE);
						}
					}
				});
				urlDialog.show();
			} break;

			case R.id.check_default_port:
			case R.id.check_default_port_tv:{
				// Checking the box writes 21 into the port field and disables it. Unchecking only
				// re-enables the field and leaves its text in place.
				mbUseDefaultPort = mbUseDefaultPort == 0 ? 1 : 0;

				if(mbUseDefaultPort == 1){
					serverList_edit_nas_port.setText("21");
					serverList_edit_nas_port.setEnabled(false);
					check_default_port.setImageResource(R.drawable.btn_bcheck_check);
				}else{
					serverList_edit_nas_port.setEnabled(true);
					check_default_port.setImageResource(R.drawable.btn_bcheck_uncheck);
				}
			} break;

			case R.id.check_show_pw:
			case R.id.check_show_pw_tv:{
				mbShowPassword = mbShowPassword == 0 ? 1 : 0;

				if(mbShowPassword == 1){
					// Dropping the password variation shows the password as plain text; the other
					// branch restores masking.
					serverList_edit_nas_usrpw.setInputType(InputType.TYPE_CLASS_TEXT);
					check_show_pw.setImageResource(R.drawable.btn_bcheck_check);
				}else{
					serverList_edit_nas_usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					check_show_pw.setImageResource(R.drawable.btn_bcheck_uncheck);
				}
			} break;

			case R.id.serverList_autoLogin_layout:{
				mbAutoLogin = mbAutoLogin == 0 ? 1 : 0;

				serverList_autoLogin_checkImg.setImageResource(mbAutoLogin == 1 ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
			}break;

			case R.id.serverList_view_list:{
				setMode(EDIT_CLOSE_MODE);
			}break;

			case R.id.serverList_db_register:{
				// Argument true in new mode means connect without saving; in edit mode it saves
				// the changes.
				register_db(mbisEditing == EDIT_NEW_MODE);
			}break;

			case R.id.serverList_db_delete:{
				// In new mode this button is labelled as register, so it saves the entry instead
				// of deleting one.
				if(mbisEditing == EDIT_NEW_MODE){
					register_db(false);
					return;
				}

				AlertDialog.Builder confirm = new AlertDialog.Builder(this);
				confirm.setTitle(R.string.serverList_NAS_db_delete_confirm_title);
				confirm.setMessage(R.string.serverList_NAS_db_delete_confirm).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				}).setPositiveButton(R.string.done, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// Deletion happens only after the user confirms; cancel just closes the
						// dialog.
						delete_db(mNasDevice.serial);
					}
				}).show();
			}break;
		}
	}

	/**
	 * One watcher is shared by the address, port, user id and password fields; see
	 * afterTextChanged in onCreate.
	 */
	TextWatcher	textCheck	= null;
	private EditText targetToScroll = null;
	/**
	 * Shows a validation message, remembers the field that failed so textCheck can hide the
	 * message later, focuses that field and forces the soft keyboard open.
	 */
	private void showMessage(int stringID, EditText targetView){
		messageDisplay.setText(stringID);
		if(messageDisplay.getVisibility() != View.VISIBLE)
			messageDisplay.setVisibility(View.VISIBLE);

		targetToScroll = targetView;
		targetView.requestFocus();
		InputMethodManager inputmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputmanager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Checks the fields in order: address, then port in manual mode only, then user id, then
	 * password. The first failure shows a message and returns -1. With bConnectWithoutSaving the
	 * values go into mNasDevice and check() starts a login without touching the database.
	 * Otherwise the row is inserted or updated, the auto-login preference is adjusted and the list
	 * is refreshed.
	 */
	private int register_db(boolean bConnectWithoutSaving){
		targetToScroll = null;

		String	desc = serverList_edit_nas_desc.getText().toString();
		String	nas_addr = serverList_edit_nas_addr.getText().toString();
		String	nas_usrid = serverList_edit_nas_usrid.getText().toString();
		String	nas_usrpw = serverList_edit_nas_usrpw.getText().toString();

		int			nas_port = 0;
		int			charset = 0;

		if(nas_addr.length() <= 0){
			showMessage(R.string.serverList_NAS_validation_addr, serverList_edit_nas_addr);
			return -1;
		}
		
		// An empty description falls back to the address, so each row has display text.
		if(desc.length() == 0)
			desc = nas_addr;

		if(nUrl_input_type == 1){
			// Text that is not a number becomes 0. For example, "abc" becomes 0 and "70000" parses
			// but is above 65535, so both are rejected. Because the check sits in finally, it runs
			// on both paths.
			try{	nas_port = Integer.parseInt(serverList_edit_nas_port.getText().toString());	}
			catch(Exception e){
				nas_port = 0;
			}
			finally{
				if(nas_port <= 0 || nas_port > 65535){
			showMessage(R.string.serverList_NAS_validation_port, serverList_edit_nas_port);
		return -1;
			}
		}
			
			// The spinner position is stored as nas_encoding. LoginProsse later treats 0 as UTF-8.
			charset = serverList_charset_spinner.getSelectedItemPosition();
		}
		
		if(nas_usrid.length() <= 0){
			showMessage(R.string.serverList_NAS_validation_usrid, serverList_edit_nas_usrid);
			return -1;
		}
		
		if(nas_usrpw.length() <= 0){
			showMessage(R.string.serverList_NAS_validation_usrpw, serverList_edit_nas_usrpw);
			return -1;
		}

		if(bConnectWithoutSaving){	///< 저장을 하지 않고 접속하자.
			mNasDevice.nas_inputtype = nUrl_input_type;
			mNasDevice.nas_addr = nas_addr;
			mNasDevice.nas_usrid = nas_usrid;
			mNasDevice.nas_usrpw = nas_usrpw;
			mNasDevice.nas_ftpport = nas_port;
			mNasDevice.nas_encoding = charset;

			check();
			return 0;
		}

		SQLiteDatabase nasDB = null;
		try {
			nasDB = mDBHelper.getWritableDatabase();

		// The current time in milliseconds becomes the serial of a new row and, if auto-login is
		// checked, the stored auto-login key.
		String unique_col = "" + System.currentTimeMillis();
			ContentValues values = new ContentValues();
			// serial is put only for new rows, so an update keeps the existing serial that the
			// WHERE clause matches.
			if(mbisEditing == EDIT_NEW_MODE)
				values.put("serial", unique_col);

			values.put("nas_inputtype", nUrl_input_type);
			values.put("", desc);
			values.put("", nas_addr);
			values.put("nas_usrid", nas_usrid);
			values.put("", nas_usrpw);
			// Domain entries are stored with port 0 and encoding 0, whatever the hidden fields
			// contain.
			values.put("nas_ftpport", nUrl_input_type == 0 ? 0 : nas_port);
			values.put("nas_encoding", nUrl_input_type == 0 ? 0 : charset);
			values.put("nas_upload_path", "");
			values.put("nas_download_path", "");
			values.put("nas_autologin", mbAutoLogin);

			if(mbisEditing == EDIT_NEW_MODE)
				nasDB.insert("NAS_SERVER_LIST", null, values);
			else
				nasDB.update("NAS_SERVER_LIST", values, "serial=?", new String[] {mNasDevice.serial });

			// Only one serial is kept as the auto-login target. Checking the box replaces any
			// earlier target. Unchecking clears the target only if this edited entry was it.
			if(mbAutoLogin == 1){
				Utils.setAutoLoginNAS(this, mbisEditing == EDIT_NEW_MODE ? unique_col : mNasDevice.serial);
				mStrAutoLogin_NAS = mbisEditing == EDIT_NEW_MODE ? unique_col : mNasDevice.serial;
			}else if(mbisEditing == EDIT_EXISTING_MODE && mStrAutoLogin_NAS.equals(mNasDevice.serial)){
					Utils.setAutoLoginNAS(this, "");
					mStrAutoLogin_NAS = "";
			}

			// Re-querying replaces mCursor so the adapter reads the new rows when notified.
			mCursor = nasDB.rawQuery(SQL_SELECT_ALL, null);
			serverListAdapter.notifyDataSetChanged();

			// The footer sits after getCount rows, so its position equals the count. With 3 rows,
			// (3+1)%2 == 0 gives the even background; with 2 rows it gives odd.
			int resId = R.drawable.listitem_odd;
			if((serverListAdapter.getCount()+1)%2 == 0)
				resId = R.drawable.listitem_even;
			vFooter_Local.setBackgroundResource(resId);

		} catch (Exception e) {
		} finally {
			if(nasDB != null)
				nasDB.close();
			// The finally block closes the database, shows the saved toast and returns to the
			// list, whether or not the block above threw.
			Toast toast = Toast.makeText(context, R.string.serverList_NAS_save_completed, Toast.LENGTH_SHORT);
			toast.show();

				setMode(EDIT_CLOSE_MODE);
			}	

		return 0;
	}

	/**
	 * Deletes the row whose serial matches mNasDevice.serial, re-queries and refreshes the list
	 * and footer background, and clears the auto-login preference if it pointed at that entry. The
	 * view returns to the list in finally, whatever the outcome.
	 */
	private int delete_db(String serial){
		SQLiteDatabase nasDB = null;

		try {
			nasDB = mDBHelper.getWritableDatabase();

			nasDB.delete("NAS_SERVER_LIST", "serial=?", new String[] {mNasDevice.serial });
			mCursor = nasDB.rawQuery(SQL_SELECT_ALL, null);

			serverListAdapter.notifyDataSetChanged();

			int resId = R.drawable.listitem_odd;
			if((serverListAdapter.getCount()+1)%2 == 0)
				resId = R.drawable.listitem_even;
			vFooter_Local.setBackgroundResource(resId);

			if(mStrAutoLogin_NAS.equals(mNasDevice.serial)){
				Utils.setAutoLoginNAS(this, "");
				mStrAutoLogin_NAS = "";
			}
		} catch (Exception e) {
		} finally {
			if(nasDB != null)
				nasDB.close();
			setMode(EDIT_CLOSE_MODE);
		}

		return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = false;
		// While the form is visible (mode 0 or 1), Back returns to the list and consumes the key.
		// Otherwise the default handling runs, which can leave the Activity.
		if(keyCode == KeyEvent.KEYCODE_BACK && mbisEditing >= EDIT_NEW_MODE){
				setMode(EDIT_CLOSE_MODE);
				ret = true;
			}
		 else ret = super.onKeyDown(keyCode, event);

		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cleared here, and set again by the RETR2 probe after each login.
		mRetr2_Available = 0;

		// 서버 리스트 처리
		setContentView(R.layout.login);
		context = this;

		Intent logout = getIntent();
		mbisEditing = -1;
		// The footer reuses the server row layout with its edit controls hidden, so it looks like
		// one more list row that opens local files.
		vFooter_Local = View.inflate(getApplicationContext(), R.layout.server_list_item, null);

		TextView desc = (TextView)vFooter_Local.findViewById(R.id.server_desc);
		TextView address = (TextView)vFooter_Local.findViewById(R.id.server_address);
		TextView edit = (TextView)vFooter_Local.findViewById(R.id.server_edit);
		ImageView editimg = (ImageView)vFooter_Local.findViewById(R.id.server_edit_img);
		ImageView titleimage = (ImageView)vFooter_Local.findViewById(R.id.listitem_img);

		desc.setText(R.string.Local_Folder_Text);
		address.setText(R.string.local_file_mode);
		edit.setVisibility(View.GONE);
		editimg.setVisibility(View.GONE);
		titleimage.setImageResource(R.drawable.ic_locallist_item);
		
		global.m_LocalMode = false;
		// Local mode makes configureFileList skip the FTP sort and directory creation; then
		// MainActivity opens without any server login.
		vFooter_Local.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				global.m_LocalMode = true;
				configureFileList();
				Intent passIntent = new Intent(context, MainActivity.class);
				startActivity(passIntent);
			}
		});
		
		// The "logout" extra skips auto-login and the intro and permission sequence below.
		bLogout = logout.getBooleanExtra("logout", false);

		new LocalManager.TmepDel().execute();

		intro_layout								= (RelativeLayout) findViewById(R.id.intro_layout);

		serverList									= (ListView) findViewById(R.id.server_db_list);
		frame_child_serverlist						= (RelativeLayout) findViewById(R.id.frame_child_serverlist);
		frame_child_register						= (ScrollView) findViewById(R.id.frame_child_register);
		topbarImage									= (ImageView) findViewById(R.id.topbar);
		topbarText									= (TextView) findViewById(R.id.topbar_text);
		editRegisterBtn								= (Button) findViewById(R.id.server_enroll_btn);
		editRegisterBtn.setOnClickListener(this);

		// 서버 정보를 입력하거나 수정시 사용되는 뷰
		serverList_edit_nas_desc					= (EditText) findViewById(R.id.serverList_edit_nas_desc);
		serverList_edit_nas_addr					= (EditText) findViewById(R.id.serverList_edit_nas_addr);
		serverList_edit_nas_port					= (EditText) findViewById(R.id.serverList_edit_nas_port);
		serverList_edit_nas_usrid					= (EditText) findViewById(R.id.serverList_edit_nas_usrid);
		serverList_edit_nas_usrpw					= (EditText) findViewById(R.id.serverList_edit_nas_usrpw);

		// Hides the validation message only once the field that failed has some text. Edits to
		// other fields are ignored, because the check reads targetToScroll rather than the edited
		// field.
		textCheck = new TextWatcher(){
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				if(targetToScroll == null)	return;
				if(targetToScroll.getText().toString().length() == 0)	return;
				messageDisplay.setVisibility(View.GONE);
				targetToScroll = null;
			}
		};

		serverList_edit_nas_addr.addTextChangedListener(textCheck);
		serverList_edit_nas_port.addTextChangedListener(textCheck);
		serverList_edit_nas_usrid.addTextChangedListener(textCheck);
		serverList_edit_nas_usrpw.addTextChangedListener(textCheck);

		serverList_edit_nas_addr.setPrivateImeOptions("defaultInputmode=english;");
		serverList_edit_nas_usrid.setPrivateImeOptions("defaultInputmode=english;");
		serverList_edit_nas_usrpw.setPrivateImeOptions("defaultInputmode=english;");

		text_input_type								= (TextView) findViewById(R.id.text_input_type);
		text_input_type_iv							= (ImageView) findViewById(R.id.text_input_type_iv);
		text_input_type.setOnClickListener(this);
		text_input_type_iv.setOnClickListener(this);

		severList_layout_port						= (LinearLayout) findViewById(R.id.severList_layout_port);
		severList_layout_charset					= (LinearLayout) findViewById(R.id.severList_layout_charset);

		serverList_charset_spinner					= (Spinner) findViewById(R.id.serverList_charset_spinner);
		
		check_default_port							= (ImageView) findViewById(R.id.check_default_port);
		check_default_port_tv						= (TextView) findViewById(R.id.check_default_port_tv);
		check_default_port.setOnClickListener(this);
		check_default_port_tv.setOnClickListener(this);

		check_show_pw								= (ImageView) findViewById(R.id.check_show_pw);
		check_show_pw_tv							= (TextView) findViewById(R.id.check_show_pw_tv);
		check_show_pw.setOnClickListener(this);
		check_show_pw_tv.setOnClickListener(this);

		serverList_autoLogin_layout					= (LinearLayout) findViewById(R.id.serverList_autoLogin_layout);
		serverList_autoLogin_checkImg				= (ImageView) findViewById(R.id.serverList_autoLogin_checkImg);
		serverList_autoLogin_layout.setOnClickListener(this);

		serverList_view_list						= (Button) findViewById(R.id.serverList_view_list);
		serverList_db_register						= (Button) findViewById(R.id.serverList_db_register);
		serverList_db_delete						= (Button) findViewById(R.id.serverList_db_delete);
		serverList_view_list.setOnClickListener(this);
		serverList_db_register.setOnClickListener(this);
		serverList_db_delete.setOnClickListener(this);

		messageDisplay								= (TextView) findViewById(R.id.messageDisplay);

		// Starts the form toggles and the input type from their defaults on each creation.
		nUrl_input_type = 0;
		mbUseDefaultPort = 0;
		mbShowPassword = 0;
		mbAutoLogin = 0;

		// The spinner items come from server_encoding, and their positions are what gets saved as
		// nas_encoding.
		ArrayAdapter<CharSequence> charsetArray = ArrayAdapter.createFromResource(this, R.array.server_encoding, R.layout.spinner_item);
		charsetArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serverList_charset_spinner.setAdapter(charsetArray);

		mNasDevice = new EFMNas();
		mDBHelper = new DBHelper(this);
		SQLiteDatabase nasDB = mDBHelper.getReadableDatabase();
		mCursor = nasDB.rawQuery(SQL_SELECT_ALL, null);

		// Serial of the entry to log in to automatically; it is empty when none is set.
		mStrAutoLogin_NAS = Utils.getAutoLoginNAS(this);
		bStartAutoLogin = false;


		
		if(bLogout == false)
		{
		// Auto-login needs a stored serial and a non-empty table. If the serial's row is found, it
		// is loaded into mNasDevice and bStartAutoLogin tells Next to call check().
		if(mStrAutoLogin_NAS.length() > 0 && mCursor != null && mCursor.getCount() > 0){
			String query_str = "select * from NAS_SERVER_LIST WHERE serial=?";
			Cursor aTmpCursor = nasDB.rawQuery(query_str, new String[] { mStrAutoLogin_NAS });

			if(aTmpCursor != null && aTmpCursor.getCount() > 0){	///< 데이터를 갖고 있다면...
				aTmpCursor.moveToFirst();
				mNasDevice.setData(aTmpCursor);
				bStartAutoLogin = true;
			}
			if(aTmpCursor != null)
				aTmpCursor.close();
		}
		}

		serverList.setOnItemClickListener(this);

		serverListAdapter = new serverlistViewAdapter();
		// The footer is added before setAdapter, because older Android versions reject
		// addFooterView after an adapter is set.
		serverList.addFooterView(vFooter_Local);
		serverList.setAdapter(serverListAdapter);

		int resId_Default = R.drawable.listitem_odd;
		// The same parity rule as register_db: the footer's position is the row count.
		if((mCursor.getCount()+1)%2 == 0)	resId_Default = R.drawable.listitem_even;
			vFooter_Local.setBackgroundResource(resId_Default);


		nasDB.close();

		// On logout the intro is hidden at once. Otherwise, on API 23 and later without write
		// permission, both storage permissions are requested and onRequestPermissionsResult
		// continues. In all other cases Next runs after 1500 ms, so the intro stays visible for
		// 1.5 seconds.
		if(bLogout){
			intro_layout.setVisibility(View.GONE);
		}else {
			// SDK 6.0 이상의 경우 런타임 퍼미션 체크
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
					String[] permission_list = new String[2];
					permission_list[0] = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
					permission_list[1] = android.Manifest.permission.READ_EXTERNAL_STORAGE;
					ActivityCompat.requestPermissions(this, permission_list, ANDROID_API_23_PERMISSION_RESPONSE);
				}
				else{
					Handler handler				= new Handler();
					handler.postDelayed(new Next(), 1500);
				}
			}else{
				Handler handler				= new Handler();
				handler.postDelayed(new Next(), 1500);
			}
		}
	}

	// 사용자가 승인, 거부 한 권한 처리
	private void showPermissionDialgSetting(){
		// The dialog cannot be cancelled; its button opens this app's details screen. When the
		// user comes back, onActivityResult rechecks and shows the dialog again until write
		// permission is granted.
		AlertDialog.Builder jumpToSetting = new AlertDialog.Builder(this);
		jumpToSetting.setTitle(R.string.runtime_perm_title);
		jumpToSetting.setMessage(R.string.runtime_perm_message);
		jumpToSetting.setCancelable(false);

		jumpToSetting.setPositiveButton(R.string.done, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				try{
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + context.getPackageName()));
					startActivityForResult(intent, SETTING_ACTIVITY_RESULT);	///< Jump to setting, and get back.
				}catch(Exception ex){}
			}
		}).show();
	}

	/**
	 * Only the first result, the write permission, is checked. When it is granted, Next is posted
	 * without the intro delay.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		if(requestCode == ANDROID_API_23_PERMISSION_RESPONSE){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				new Handler().post(new Next());
			}else{
				showPermissionDialgSetting();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == SETTING_ACTIVITY_RESULT){
			if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				showPermissionDialgSetting();
			}else{
				new Handler().post(new Next());
			}
		}
	}

	/**
	 * Loads the tapped row into mNasDevice and starts the network check and login. Local mode is
	 * cleared so the file list setup treats this as an FTP session.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		global.m_LocalMode = false;
		mCursor.moveToPosition(position);
		mNasDevice.setData(mCursor);
		check();
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Closes the helper and cursor only when the Activity is finishing, so a plain pause keeps
		// the list data live. The fields are nulled after closing.
		super.onPause();

		// 종료시에 Activity가 완전 종료된 경우라면 Cursor를 정리한다.
		if(isFinishing() == true)
		{
			if(mDBHelper != null)
			{
				mDBHelper.close();
				mDBHelper = null;
			}

			if(mCursor != null)
			{
				mCursor.close();
				mCursor = null;
			}
		}
	}

	/**
	 * The entry being edited or logged in to. It is filled from the cursor by setData or from the
	 * form in register_db.
	 */
	EFMNas mNasDevice = null;
	protected DBHelper mDBHelper = null;

	protected Cursor mCursor = null;

	private ListView serverList = null;

	private serverlistViewAdapter serverListAdapter = null;

	private RelativeLayout frame_child_serverlist = null;
	private ScrollView frame_child_register = null;
	private ImageView topbarImage = null;
	private TextView topbarText = null;

	private Button editRegisterBtn = null;

	/**
	 * Picks the login path from Utils.checkNetWork. A result of 0 shows the no-connection message
	 * only, 2 asks the user before logging in, and any other value starts LoginProsse directly.
	 */
	private void check() {
		mConnectedRelayedConnected = false;									// 일단 초기화...
		ab = new AlertDialog.Builder(this);
		switch (Utils.checkNetWork(this)) {
			case 0:
				ab.setMessage(R.string.logo_error_netnocon_message).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (list[0].equals("true")) {
							finish();
						}
					}
				}).show();
				break;
			case 2: {
				ab.setMessage(R.string.logo_error_net3g_message).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (list[0].equals("true")) {
							finish();
						}
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new LoginProsse().execute(new String[] { "" + mNasDevice.nas_addr });
					}
				}).show();

			} break;
			default:
				new LoginProsse().execute(new String[] { "" + mNasDevice.nas_addr });
				break;
		}
	}

	/**
	 * Fallback login used after a domain-mode login fails on Wi-Fi. It returns -1 when the NAS is
	 * not on the same network, when the host or port is unknown, or when reconnecting throws
	 * IOException. It returns 1 when the user id or password is rejected and 0 on success. It uses
	 * the ftp instance that LoginProsse assigned before its first login.
	 */
	protected int InternallyReconnect(){
		int bSuccess = -1;
		CheckSameNetwork mcheckSameNetwork = new CheckSameNetwork(context);

		mConnectedRelayedConnected = false;									// 일단...

		minternal_ipAddress = null;
		minternal_ftp_port = -1;

		FTPManager.getCharsetOK = false;

		if(!mcheckSameNetwork.Query_NAS_Is_SameNetwork(mNasDevice.nas_addr) || minternal_ipAddress == null || minternal_ftp_port == -1){
			return bSuccess;														// 동일네트워크가 아니거나 어떤 값이라도 접속에 필요한 정보를 획득하지 못했으면 강제 접종 실패 처리
		}

		try{
			// FTP 접속 시도
			if(!ftp.login(minternal_ipAddress, mNasDevice.nas_usrid, mNasDevice.nas_usrpw, minternal_ftp_port)){
				bSuccess = 1;														// userid, password가 틀린 경우임.
			}else{
				bSuccess = 0;														// 정상적으로 접속해 줌.

				if(mCharset_from_welcomeMessage != null){
					// The charset is the last space-separated word with CR and LF removed. For
					// example, "220 ready UTF-8\r\n" gives "UTF-8", which is then applied and
					// followed by a reconnect.
					int idx = mCharset_from_welcomeMessage.lastIndexOf(' ');
					if(idx != -1){
						try{
							mCharset_from_welcomeMessage = mCharset_from_welcomeMessage.substring(idx + 1);
							mCharset_from_welcomeMessage = mCharset_from_welcomeMessage.replace("\r", "");
							mCharset_from_welcomeMessage = mCharset_from_welcomeMessage.replace("\n", "");

							if(mCharset_from_welcomeMessage.equalsIgnoreCase("UTF-8") || mCharset_from_welcomeMessage.equalsIgnoreCase("")){
								FTPManager.getCharsetOK = true;
								FTPManager.encoding = mCharset_from_welcomeMessage;
								ftp.reConnect();
							}
						}
						catch(IOException e){
							bSuccess = -1;
						}
						catch(IndexOutOfBoundsException e){
						}
					}
				}
			}
		}
		catch(Exception e){
		}
		return bSuccess;
	}

	/**
	 * Background login. onPreExecute shows a progress dialog. doInBackground returns a status
	 * string: "" for success, "nouser", "reserveduser", "exception", "useridfail" or "neterror".
	 * onPostExecute turns the status into a toast, or saves the session and opens MainActivity.
	 * Every path dismisses the progress dialog.
	 */
	private class LoginProsse extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = ProgressDialog.show(context, "", context.getResources().getString(R.string.logo_loading_message), true);
		}

		@Override
		protected String doInBackground(String... params) {
			String uidresult = "";

				try{
					// In domain mode the address is looked up through Utils.getNetStringResult,
					// and the two error replies are passed straight to onPostExecute. In manual
					// mode the typed address is the host.
					if( mNasDevice.nas_inputtype == 0 ){
						uidresult = Utils.getNetStringResult( "" + mNasDevice.nas_addr );
						if(uidresult.equals("nouser") || uidresult.equals("reserveduser")){
							return uidresult;
						}
					}
					else{
						uidresult = mNasDevice.nas_addr;
						manual_address = mNasDevice.nas_addr;
					}
				}catch (IOException e)
				{
					return "exception";
				}
				
				String ftpPortNum;
				String httpPortNum;
				
				if( mNasDevice.nas_inputtype == 0 ){
				// The lookup reply must have at least two lines. The first carries the FTP
				// endpoint and the second the stream path, and each may end in :port.
				String[] ipdiskUsrInfos = uidresult.split("\n");
				if (ipdiskUsrInfos.length < 2) {
					return "exception";
				}

				streampath = ipdiskUsrInfos[1];
				uidresult = ipdiskUsrInfos[0];

				// The FTP port is the text after the last ':' of line one. Without a ':' the reply
				// is rejected. The HTTP port is the text after the last ':' of line two, or "0" if
				// there is none; for example, a line ending ":8080" gives "8080".
				int	pos = streampath.lastIndexOf(':');
				int pos2 = uidresult.lastIndexOf(':');

				if (pos2 == -1) {
					return "exception";
				} else {
					ftpPortNum = uidresult.substring(pos2 + 1);
					if (pos == -1)
						httpPortNum = "0";
					else
						httpPortNum = streampath.substring(pos + 1);
					try {
						nsRouterPort = Integer.parseInt(ftpPortNum);
					} catch (Exception e) {
						nsRouterPort = -1;
					}
				}
				}
				else
				{
					// 직접 입력한 모드에서는 ftpPortNum, httpPortNum이 대충 아래와 같이 됨.
					ftpPortNum = "" + mNasDevice.nas_ftpport;
					httpPortNum = "0";

					// In manual mode the stored FTP port is saved, and HTTP port 0 is recorded.
					Utils.setPreference_manual(getApplicationContext(), "port_number", ftpPortNum);
				}

				// 포트 정보 저장
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ftpPortNum", ftpPortNum);
				map.put("httpPortNum", httpPortNum);
				Utils.setPreferences(getApplicationContext(), "IpDisk", map);

				String[] ftpinfo;

				if( mNasDevice.nas_inputtype == 0 ){
					streampath = new String(streampath);
					// The first six characters of line one are dropped, and the rest is split at
					// ':' into host and port. The host replaces uidresult for the FTP login.
					ftpinfo = uidresult.substring(6).split(":");
					uidresult = ftpinfo[0];												// 공인 IP

					FTPManager.getCharsetOK = false;// http 통신 결과로 정상적인 charset을 얻지 못하면 아래에서 true로 아래에서 바뀜...
					bNeedFTP_Relay_Streaming = false;// http 통신 결과로 정상적인 charset을 얻지 못하면 아래에서 true로 아래에서 바뀜...

					FTPManager.bIsNAS = -1;// 초기화
					FTPManager.encoding = "";
				}else{
					// In manual mode the host stays the typed address and only index 1, the port,
					// is used. Encoding 0 means UTF-8. getCharsetOK is set, so the welcome-message
					// charset detection below is skipped.
					ftpinfo = new String[2];
					ftpinfo[0] = "";
					ftpinfo[1] = ftpPortNum;
					if(mNasDevice.nas_encoding == 0)	FTPManager.encoding = "UTF-8";
					else								FTPManager.encoding = "";
					FTPManager.getCharsetOK = true;
				}

				ftp = FTPManager.getInstance();
				if( mNasDevice.nas_inputtype == 0 ){
					int httpPortNumber = -1;
					try {
						httpPortNumber = Integer.parseInt(httpPortNum);
					} catch (Exception e) {
					}

					// With no usable HTTP port, the code falls back to UTF-8 and relay streaming.
					// Otherwise it asks the relay host for the charset over HTTP. Port 80 also
					// selects relay streaming, and any failure falls back to UTF-8 with relay
					// streaming.
					if (httpPortNumber <= 0) {
						FTPManager.getCharsetOK = false;
						FTPManager.encoding = "UTF-8";
						bNeedFTP_Relay_Streaming = true;
					} else {
						try {
							FTPManager.encoding = Utils.getStringResult("http://" + mNasDevice.nas_addr + ".nas-relay.example:" + httpPortNum + "/ftp_charset");
							FTPManager.getCharsetOK = true;
							if(httpPortNumber == 80){
								bNeedFTP_Relay_Streaming = true;
							}else
								bNeedFTP_Relay_Streaming = false;
						} catch (Exception e) {
							FTPManager.getCharsetOK = false;
							bNeedFTP_Relay_Streaming = true;
						} finally {
							if (FTPManager.getCharsetOK == false) {
								FTPManager.encoding = "UTF-8";
							}
						}
					}
				}

			try {
				// Logs in with the resolved host and the port from ftpinfo[1]. A non-numeric port
				// throws and lands in the catch below, like a connection failure.
				if (ftp.login(uidresult, mNasDevice.nas_usrid, mNasDevice.nas_usrpw, Integer.valueOf(ftpinfo[1]))) {
					// Only a domain-mode login whose charset is still unknown tries the
					// welcome-message charset. If that works, it lists the root and returns early.
					if(	mNasDevice.nas_inputtype == 0 && FTPManager.getCharsetOK == false){
						if (mCharset_from_welcomeMessage != null) {
							int idx = mCharset_from_welcomeMessage.lastIndexOf(' ');
							if (idx != -1) {
								try {
									mCharset_from_welcomeMessage = mCharset_from_welcomeMessage.substring(idx + 1);
									mCharset_from_welcomeMessage = mCharset_from_welcomeMessage.replace("\r", "");
									mCharset_from_welcomeMessage = mCharset_from_welcomeMessage.replace("\n", "");

									if (mCharset_from_welcomeMessage.equalsIgnoreCase("UTF-8") || mCharset_from_welcomeMessage.equalsIgnoreCase("")) {
										FTPManager.getCharsetOK = true;
										FTPManager.encoding = mCharset_from_welcomeMessage;
										ftp.reConnect();

										// 접속에 성공했으면...
										MainActivity.serverList = ftp.getRootList();
										if (MainActivity.serverList != null) {
											configureFileList();
											return "";
										}
										else
											return "neterror";
									}
								} catch (Exception e) {
								}
							}
						}

						if (FTPManager.bIsNAS == 1){// NAS 디바이스이면서...
							// For servers with these FTPManager.bIsNAS values, the reply code to
							// OPTS UTF8 ON decides whether to change the encoding and reconnect. A
							// 451 reply changes it directly, while 501 first probes the server's
							// reply to a CWD.
							int replyCode = ftp.client.sendCommand("OPTS UTF8 ON");
							switch (replyCode) {
								case 501: {
									String probeString = new String("");
									ftp.client.changeWorkingDirectory(probeString);
									String result = ftp.client.getReplyString();
									String euckr = new String(result.getBytes(""));
									String utfString = new String(result.getBytes("utf-8"));
									if (result.contains(euckr)) {
										FTPManager.encoding = "";
										ftp.reConnect();
									}
								}
								break;//

								case 451: {
									FTPManager.encoding = "";
									ftp.reConnect();
								}
								break;
							}
						} else if (FTPManager.bIsNAS == 2) {// 조금 안다는 서버이면서...
							int replyCode = ftp.client.sendCommand("OPTS UTF8 ON");
							switch (replyCode) {
								case 501: {
									String probeString = new String("");
									ftp.client.changeWorkingDirectory(probeString);
									String result = ftp.client.getReplyString();
									String euckr = new String(result.getBytes(""));
									String utfString = new String(result.getBytes("utf-8"));
									if (result.contains(euckr)) {
										FTPManager.encoding = "";
										ftp.reConnect();
									}
								}
								break;//

								case 451: {
									String probeString = new String(new char[] {});
									String utfString = new String(probeString.getBytes("utf-8"));

									ftp.client.changeWorkingDirectory(utfString);
									String result = ftp.client.getReplyString();
									String euckr = new String(result.getBytes(""), "");
									String big5 = new String(result.getBytes(""), "");
									String gbk = new String(result.getBytes(""), "");
									if (result.contains(euckr)) {
										FTPManager.encoding = "";
										ftp.reConnect();
									} else if (result.contains(big5)) {
										FTPManager.encoding = "";
										ftp.reConnect();
									} else if (result.contains(gbk)) {
										FTPManager.encoding = "";
										ftp.reConnect();
									}
								}
								break;
							}
						} else if (FTPManager.bIsNAS == 3) {// 조금 안다는 서버이면서...
							int replyCode = ftp.client.sendCommand("OPTS UTF8 ON");
						}
					}

					try
					{
						// RETR2 support probe: a 500 reply marks it unavailable (-1). Any other
						// reply, or an exception, leaves 0.
						mRetr2_Available = 0;
						ftp.client.sendCommand("RETR2 *");
						if( ftp.client.getReplyCode() == 500 )
							mRetr2_Available = -1;
					} catch (Exception e)
					{
					}
					
					// 접속에 성공했으면...
					MainActivity.serverList = ftp.getRootList();
					if (MainActivity.serverList != null) {
						uidresult = "";
						configureFileList();
					}
					else
						uidresult = "neterror";
				}
				else
					uidresult = "useridfail";

			}
			catch (Exception e) {
				e.printStackTrace();

				// After an exception, only domain mode on Wi-Fi tries InternallyReconnect. On
				// success (0) it marks the relayed connection, probes RETR2 and lists the root; 1
				// becomes "useridfail". Every other case ends as "neterror".
				if( mNasDevice.nas_inputtype == 0 )
				{
					ConnectivityManager man = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					boolean bWiFi = man.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
					int bSuccess = -1;

					if(bWiFi){
						bSuccess = InternallyReconnect();
						if(bSuccess == 0){
							mConnectedRelayedConnected = true;//ip가 사설아이피 인 경우 연결되면 접속된 ip가 변경되게 되는데 이를 감지 하기 위해...
	
								try
								{
									mRetr2_Available = 0;
									ftp.client.sendCommand("RETR2 *");
									if( ftp.client.getReplyCode() == 500 )
										mRetr2_Available = -1;
								} catch (Exception e1)
								{
								}
							
							MainActivity.serverList = ftp.getRootList();
							if(MainActivity.serverList != null){
								configureFileList();
								return "";
							}else
								return "neterror";
						}else if(bSuccess == 1)
							return "useridfail";
					}
				}

				uidresult = "neterror";
			}

			return uidresult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("nouser")) {
				Toast toast = Toast.makeText(context, R.string.logo_error_serviceid_nouser, Toast.LENGTH_LONG);
				toast.show();
			} else if (result.equals("reserveduser")) {
				Toast toast = Toast.makeText(context, R.string.logo_error_serviceid_reserveduser, Toast.LENGTH_LONG);
				toast.show();
			} else if (result.equals("exception")) {
				Toast toast = Toast.makeText(context, R.string.logo_error_neterror, Toast.LENGTH_LONG);
				toast.show();
			} else {
				if (result.equals("")) {	///< 정상적으로 되었구로...
					// Copies the logged-in entry's input type into the shared static, so later
					// readers see the session's mode rather than the form's.
					nUrl_input_type = mNasDevice.nas_inputtype;
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("streampath", streampath);
					map.put("serviceId", mNasDevice.nas_addr);
					map.put("userId", mNasDevice.nas_usrid);
					map.put("logout_action", "false");
					map.put("passwd", mNasDevice.nas_usrpw);
					if(mNasDevice.nas_inputtype == 1)
						Utils.setPreference_manual(context, manual_input_list[1], mNasDevice.nas_ftpport + "");
					Utils.setPreferences(context, "IpDisk", map);

					Intent passIntent = new Intent(context, MainActivity.class);
					startActivity(passIntent);
					progress.dismiss();
					return;
				}
				if (result.equals("useridfail")) {
					Toast toast = Toast.makeText(context, R.string.logo_error_login_idpw, Toast.LENGTH_LONG);
					toast.show();
					ftp.disconnect();
				} else if (result.equals("neterror")) {
					Toast toast = Toast.makeText(context, R.string.logo_error_neterror, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			progress.dismiss();
		}
	}

	/**
	 * 0 unless the server answered the RETR2 probe with 500, in which case it is -1.
	 */
	public static int mRetr2_Available = 0;
	
	/**
	 * Reads the "sortType" and "downpath" preferences. The local root is /sdcard/ipdisk when
	 * downpath is empty, and the stored path otherwise. Outside local mode it sorts the FTP root
	 * list and creates the local directory. It then lists and sorts the local files into
	 * MainActivity.localList.
	 */
	private void configureFileList() {
		int	sortType = 0;
		String rootPath = "/sdcard";
		
		String[] list = { "sortType", "downpath" };

		list = Utils.getPreferences(this, "IpDisk", list);
		
		if( !list[0].equals("") ){
			try {
				// A non-numeric stored sort type leaves the default 0.
				sortType = Integer.valueOf(list[0]);
			} catch (Exception e) {}
		}

		if( list[1].equals("") )	rootPath += "/ipdisk";
		else						rootPath = list[1];
		
		if( !global.m_LocalMode ){	/// local mode를 설정 했다면 FTP작업을 하면 안된다...
			MainActivity.serverList = Utils.ftpSort(MainActivity.serverList, sortType);
			File target_dir = new File(rootPath);
			if(target_dir != null){
				if(target_dir.exists() == false)	target_dir.mkdirs();	// 디렉토리를 하나씩 생성한다.
			}else
				new File(rootPath).mkdirs();	// 디렉토리를 하나씩 생성한다.
		}
		
		// listFiles returns null when the directory is missing or unreadable, and Arrays.asList
		// then throws NullPointerException, which is replaced by an empty list.
		try{
			MainActivity.localList = Arrays.asList(new File(rootPath).listFiles());
		}catch (NullPointerException e) {
			MainActivity.localList = new ArrayList<File>();
		}
		
		MainActivity.localList = Utils.fileSort(MainActivity.localList, sortType);
		// Index caches are built for both lists, the true and false arguments, only when sort type
		// 0 is in use.
		if( sortType == 0 ){
			MainActivity.makeIndexCache( true );
			MainActivity.makeIndexCache( false );
		}
	}

	private class Next implements Runnable {
		/**
		 * Hides the intro screen and starts the login for the entry that onCreate picked for
		 * auto-login, if there is one.
		 */
		public void run() {
			intro_layout.setVisibility(View.GONE);

			if(bStartAutoLogin)
				check();
		}
	}

	/**
	 * List adapter that reads rows straight from mCursor by position. getItem and getItemId return
	 * placeholders, so clicks rely on the position alone.
	 */
	public class serverlistViewAdapter extends BaseAdapter {
		public int getCount() {
			return mCursor != null ? mCursor.getCount() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final serverViewHolder holder;

			// New rows get a holder, and their edit area is wired to the Activity's onClick, where
			// a tap is handled as server_info_edit. Recycled rows reuse the holder stored in the
			// tag.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.server_list_item, null);

				holder = new serverViewHolder();
				holder.server_desc = (TextView) v.findViewById(R.id.server_desc);
				holder.server_address = (TextView) v.findViewById(R.id.server_address);
				holder.editInfo_layout = (LinearLayout) v.findViewById(R.id.server_info_edit);
				holder.server_autologin = (TextView) v.findViewById(R.id.server_autologin);

				// context is this Activity, set in onCreate, so the cast gives the listener that
				// handles server_info_edit.
				holder.editInfo_layout.setOnClickListener((Login) context);
				v.setTag(holder);
			} else {
				holder = (serverViewHolder) convertView.getTag();
			}

			// Alternates backgrounds by position: position 0 gives (0+1)%2 == 1, so odd; position
			// 1 gives even.
			int resId = R.drawable.music_listitem_odd;
			if ((position + 1)%2 == 0) {
				resId = R.drawable.music_listitem_even;
			}

			v.setBackgroundResource(resId);

			// The shared cursor is moved here, so code that reads mCursor afterwards must
			// reposition it, as onClick and onItemClick do.
			mCursor.moveToPosition(position);

			if(mStrAutoLogin_NAS.equals(mCursor.getString(mCursor.getColumnIndex("serial"))))
				holder.server_autologin.setVisibility(View.VISIBLE);
			else
				holder.server_autologin.setVisibility(View.GONE);
			
			holder.server_desc.setText(mCursor.getString(mCursor.getColumnIndex("")));

			String nasAddr = mCursor.getString(mCursor.getColumnIndex(""));
			// Domain-mode entries are shown with a fixed host suffix appended to the stored
			// address; manual entries show the address as typed.
			if(mCursor.getInt(mCursor.getColumnIndex("nas_inputtype")) == 0)
				nasAddr += ".nas-relay.example";
			holder.server_address.setText(nasAddr);
			// The position tag lets onClick move the cursor to this row when its edit area is
			// tapped.
			holder.editInfo_layout.setTag((Integer) position);

			return v;
		}
	}

	private class serverViewHolder {
		TextView		server_desc;
		TextView		server_address;
		TextView		server_autologin;
		LinearLayout	editInfo_layout;
	}

	/**
	 * Serial of the auto-login entry, loaded from preferences. It is cleared when that entry is
	 * unchecked or deleted.
	 */
	String					mStrAutoLogin_NAS			= "";
	/**
	 * True when this Activity was opened with the logout extra; it suppresses auto-login and the
	 * intro.
	 */
	boolean					bLogout						= false;
	/**
	 * Set in onCreate when the auto-login entry exists; Next reads it to decide whether to call
	 * check().
	 */
	boolean					bStartAutoLogin				= false;
}
