/*
 * Settings screen that shows one of several panels, picked by the launching intent's "type" extra:
 * download path, upload path, program info, help, login info, music cache limit or auto upload.
 * onCreate finds and wires only the chosen panel's views, so fields for other panels stay null,
 * and onClick, onBackPressed and checkfinishValid branch on the same type. Folder browsing, on the
 * device for downloads and over FTP for uploads, runs through the MoveDir task: -1 goes up, -2
 * lists the root, and any other value enters that row. Adapters report a picked folder through
 * SelectedIndex, which asks for confirmation, stores the path in preferences and finishes.
 */
package com.ralretec.ipdisk.main.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.autoupload.AutoUpload_FTPManager;
import com.ralretec.ipdisk.autoupload.AutoUpload_Service;
import com.ralretec.ipdisk.autoupload.AutoUpload_Setting;
import com.ralretec.ipdisk.autoupload.AutoUpload_Util;
import com.ralretec.ipdisk.main.MainMenuAdapter;
import com.ralretec.ipdisk.main.music_player.Music_Controller;
import com.ralretec.ipdisk.main.music_player.Music_DBHelper;
import com.ralretec.ipdisk.main.music_player.Music_Utils;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.Utils;
import com.ralretec.ipdisk.publicfunc.files.LocalManager;
import com.ralretec.ipdisk.publicfunc.network.FTPManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Implements SelectedFolderNotifier so the two folder-list adapters can report the tapped row back
 * through SelectedIndex.
 */
public class InfoActivity extends Activity implements View.OnClickListener, SelectedFolderNotifier{
	private TextView title ;
	private TextView id;
	private TextView idDisk_login_time, ipDISK_login_time_date, info_ip_disk_port, ipDISK_addr;
	private EditText path;
	private LinearLayout logininfo;
	private LinearLayout downpath;
	private LinearLayout portinfo;
	private LinearLayout uploadpath;
	private RelativeLayout programinfo;
	private RelativeLayout help;
	/**
	 * Panel selector taken from the intent extra "type". Every lifecycle and click handler
	 * compares it with string literals to decide which views exist.
	 */
	private String type;
	
	private ProgressDialog progress;
	
	ImageView back_img;
	TextView info_title_text;
	
	// music_player
	ListView list_capacity;
	/**
	 * Checked row of the capacity list, 0 to 4, matching the labels 1GB, 4GB, 8GB, 16GB and no
	 * limit in MusicAdapter. It is mapped to a size only when the screen is left.
	 */
	int music_list_last_index;
	ImageView img_manual_switch, img_manual_checked;
	LinearLayout layout_manual_input;
	LinearLayout mplayer_setting_detail_layout;
	LinearLayout mplayer_detail_limit_config;
	LinearLayout mplayer_detail_size;

	EditText mplayer_detail_edit;
	TextView tv_storage_unit;
	TextView tv_used_space;
	MusicAdapter musicAdapter;
	/**
	 * True when the size is typed by hand rather than picked from the preset list. It is toggled
	 * by layout_manual_input and read by checkfinishValid.
	 */
	boolean bIsMusicStorageManual;
	
	// autoupload
	LinearLayout autoupload_setting_detail_layout;
	LinearLayout autoupload_use_detail;
	LinearLayout autoupload_wireless_detail;
	LinearLayout autoupload_movie_detail;
	ImageView autoupload_use_img;
	ImageView autoupload_wireless_img;
	ImageView autoupload_movie_img;
	TextView autoupload_homedir_msg;
	AutoUpload_Setting m_AutoUpload_setvalue;
		
	// upload_path
	LinearLayout path_setting = null;
	EditText selected_path_view = null;
	Button path_button = null;
	RadioGroup group = null;
	ListView pathListView = null;
	IpdiskPathSelectAdapter listAdapter = null;
	/**
	 * Directory entries shown in the FTP list. MoveDir replaces this reference with each new
	 * listing, so row indexes given to MoveDir and SelectedIndex always refer to the latest one.
	 */
	public List<FTPFile> serverPathList = new ArrayList<FTPFile>();
	public FTPManager ftp = null;
	public AutoUpload_FTPManager AutoUploadFTP = null;
	/**
	 * "Up one level" header row, shared by whichever folder list is active. While it is attached
	 * it takes list position 0, so click handlers subtract one from the position before using it
	 * as an index.
	 */
	View upperFolder = null;
	Context this_context = null;
	String serverAddress = null;
	/**
	 * Full path of the last folder picked in SelectedIndex. It is what gets stored when the dialog
	 * is confirmed.
	 */
	String selectedPath = null;
	/**
	 * Upload path stored earlier for serverAddress. It is used to preselect the second radio
	 * button and to restore the path when that button is chosen again.
	 */
	String savedPath = null;
	boolean bUploadPathAlreadySet = false;
	RadioGroup downloadPathGroup = null;
	LinearLayout download_path_layout = null;
	boolean bDesignated_Download_path = false;
	/**
	 * Chooses between the local download browser (true) and the FTP upload browser (false) in
	 * MoveDir, SelectedIndex and the error path.
	 */
	boolean bIsLocalPath ;
	long m_AutoUpload_LastUpdateTimestamp = 0;
	
	// local
	ListView pathListView_local;
	Button path_button_local;
	LocalPathSelectAdapter listAdapter_local;
	int SDCARD_MODE = 0;	// 0: INTERNAL, 1:EXTERNAL
	List<File> localPathList = null;
	
	/**
	 * Suffix added to the stored serviceId when Global.nUrl_input_type is 0. The result is both
	 * the displayed address and the key for the upload-path preferences.
	 */
	private	static final String	APPEND_ADDRESS = ".ddns-host.example";
	LocalManager local ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A saved instance state closes the screen instead of rebuilding it, so panel state is
		// only ever set up from the launching intent.
		if (savedInstanceState != null) {
			finish();
			return; // activity has been restarted by system
		}
			
		this.setContentView(R.layout.info);
		this_context = this;
		bIsLocalPath = false;
		
		back_img = (ImageView) findViewById(R.id.info_back_img);
		info_title_text = (TextView) findViewById(R.id.info_title_text);
		back_img.setOnClickListener(this);
		info_title_text.setOnClickListener(this);
		
		idDisk_login_time = (TextView) findViewById(R.id.info_loginTimeTime);
		ipDISK_login_time_date = (TextView) findViewById(R.id.info_loginTimeDate);
		info_ip_disk_port = (TextView) findViewById(R.id.info_ip_disk_port);
		ipDISK_addr = (TextView) findViewById(R.id.info_ip_disk_address);
		
		this.title = (TextView) this.findViewById(R.id.info_title_text);
		
		this.id = (TextView) this.findViewById(R.id.info_logininfo_id);
		this.path = (EditText) this.findViewById(R.id.info_downpath_edit);
		// A typed character that makes the path fail checkPath is dropped again.
		path.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!checkPath(s.toString())) {
					// For an insertion (count > 0) the inserted characters are cut out again. For
					// example, typing "c" after "ab" gives start 2 and count 1, which restores
					// "ab". For a deletion the last character is dropped. setText re-enters this
					// watcher, and the cursor is moved to the end.
					path.setText(count > 0 ? s.subSequence(0, start).toString() + s.subSequence(start + count, s.length()) : s.subSequence(0, s.length() - 1));
					path.setSelection(path.getText().length());
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
		
		logininfo = (LinearLayout) this.findViewById(R.id.info_logininfo_layout);
		downpath = (LinearLayout) this.findViewById(R.id.info_downpath_layout);
		programinfo = (RelativeLayout) this.findViewById(R.id.info_programinfo_layout);
		help = (RelativeLayout) this.findViewById(R.id.info_help_layout);
		uploadpath = (LinearLayout) this.findViewById(R.id.info_uploadpath_layout);
		portinfo = (LinearLayout) this.findViewById(R.id.info_port);
		
		// The launching intent must carry this extra, because every branch below dereferences it.
		// The value "logoutInfo" makes no panel visible.
		type = this.getIntent().getStringExtra("type");
		
		if (type.equals("logoutInfo") !=true) {
			if (type.equals("downpath")) {
				bIsLocalPath = true;
				bDesignated_Download_path = false;

				// Only the first returned value, "downpath", is used. An empty value means no
				// folder has been chosen, so downloads follow the current folder.
				String savedDownpath = Utils.getPreferences(this, "IpDisk", new String[] { "downpath", "autodownpath"})[0];
				if (savedDownpath.length() != 0) {
					bDesignated_Download_path = true;
					
					// Converts the absolute path into display form by swapping the storage root
					// for a label, checking the external root first. With internalSDCardPath P,
					// the path P + "/Music" shows as "sdcard/Music".
					if( Global.externalSDCardRoot != null && savedDownpath.startsWith(Global.externalSDCardRoot) == true )
						savedDownpath = savedDownpath.replace(Global.externalSDCardRoot, "External SD");
					else if( savedDownpath.startsWith(Global.internalSDCardPath) == true )
						savedDownpath = savedDownpath.replace(Global.internalSDCardPath, "sdcard");
					
					path.setText( savedDownpath );					
				}else{		
					bDesignated_Download_path = false;
					path.setText("");
				}

				title.setText(R.string.info_downpath_title);
				downpath.setVisibility(View.VISIBLE);
				path.setSelection(0, path.getText().length());
				
				downloadPathGroup = (RadioGroup) this.findViewById(R.id.download_group);
				download_path_layout = (LinearLayout) this.findViewById(R.id.download_path_layout);
				// The local folder browser is shown only when a folder has already been
				// designated. The radio listener toggles it later.
				download_path_layout.setVisibility(bDesignated_Download_path?ListView.VISIBLE:ListView.GONE);
				if (bDesignated_Download_path)
					downloadPathGroup.check(R.id.download_select);
				else
					downloadPathGroup.check(R.id.download_current);

				if (localPathList == null)
					localPathList = new ArrayList<File>();
				pathListView_local = (ListView) findViewById(R.id.path_local_select_listview);
				path_button_local = (Button) findViewById(R.id.path_local_button);
				// The adapter is given the same list object that localPathList points to. MoveDir
				// later swaps both through setContent.
				listAdapter_local = new LocalPathSelectAdapter( this, localPathList, 2 );
				pathListView_local.setAdapter(listAdapter_local);	
								
				pathListView_local.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
						// In storage-choice mode, row 0 selects internal storage (mode 0) and any
						// other row selects external (mode 1). The manager is reset to that root
						// and listed with -2. Otherwise the header offset is removed and the row
						// is entered.
						if( listAdapter_local.bisExternalStorageMode == true ){
							SDCARD_MODE = position == 0? 0:1;								
							local.setCurrentMode(MainMenuAdapter.SDCARD_MODE);
							local.setCurrentMode(SDCARD_MODE);
							local.setPathToRoot();
							new MoveDir().execute(-2);
						}else{
							if(listAdapter_local.bUpperFolder)
								position -= 1;
							new MoveDir().execute(position);
						}
					}
				});
				
				path_button_local.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						path.setText( "" );
						
						// The button stays disabled after the listing starts. Only the failure
						// branch of MoveDir.onPostExecute enables it again.
						path_button_local.setEnabled(false);
						new MoveDir().execute(-2);
					}
				});
				
				upperFolder = View.inflate(this, R.layout.listheader, null);
				upperFolder.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						new MoveDir().execute(-1);
					}
				});
				
				// The manager starts in internal mode at its root. The external root may be null
				// when no card is known, and MoveDir then takes its non-external branches.
				local = new LocalManager("/sdcard",Global.externalSDCardRoot==null?null:Global.externalSDCardRoot);
				
				listAdapter_local.bUpperFolder = false;					
				SDCARD_MODE = 0;
				local.setCurrentMode(0);		
				local.setPathToRoot();
								
				downloadPathGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Choosing "current" clears the stored downpath at once. Choosing "select"
						// only reveals the browser, because a path is written only after a folder
						// is confirmed in SelectedIndex.
						switch (checkedId) {
						case R.id.download_current:
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("downpath", "");
							Utils.setPreferences(InfoActivity.this, "IpDisk", map);
							download_path_layout.setVisibility(LinearLayout.GONE);
							break;
						case R.id.download_select:
							download_path_layout.setVisibility(LinearLayout.VISIBLE);
							break;
						}
					}
				});				
						
			}else if (type.equals("programinfo")) {
				title.setText(R.string.info_programinfo_title);
				programinfo.setVisibility(View.VISIBLE);
			} else if (type.equals("help")) {
				title.setText(R.string.info_help_title);
				help.setVisibility(View.VISIBLE);
			} else if (type.equals("loginInfo")) {
				title.setText(R.string.info_logininfo_title);

				// Appends to the label's existing text rather than replacing it.
				id.append(Utils.getPreferences(InfoActivity.this, "IpDisk", new String[]{"userId"})[0]);
				if(Global.nUrl_input_type == 0){
					ipDISK_addr.setText(Utils.getPreferences(InfoActivity.this, "IpDisk", new String[]{"serviceId"})[0]+APPEND_ADDRESS);
				}else{
					ipDISK_addr.setText(Utils.getPreferences(InfoActivity.this, "IpDisk", new String[]{"serviceId"})[0]);
				}
				if(Global.bOfflineMode)
					portinfo.setVisibility(View.GONE);
				else{
					portinfo.setVisibility(View.VISIBLE);
					// When connected through the relay, the FTP port comes from
					// Global.internal_ftp_port and the HTTP port is shown as "0". Otherwise both
					// come from the stored ftpPortNum and httpPortNum preferences.
					if(Global.ConnectedRelayedConnected)
						info_ip_disk_port.setText("FTP port : "+Global.internal_ftp_port+", HTTP port : ");
					else
						info_ip_disk_port.setText("FTP port : "+Utils.getPreferences(InfoActivity.this, "IpDisk", new String[]{"ftpPortNum"})[0]+", HTTP port : ");
					if(Global.ConnectedRelayedConnected)
						info_ip_disk_port.append("0");
					else			
						info_ip_disk_port.append(Utils.getPreferences(InfoActivity.this, "IpDisk", new String[]{"httpPortNum"})[0]);
				}
				// The stored value is expected as "date\ntime". With no newline, arr[1] throws
				// after the date has already been set, so the time label keeps its layout text.
				String temp = Utils.getPreferences(InfoActivity.this, "IpDisk", new String[]{"login_time_info"})[0];
				
				try{
					String [] arr = temp.split("\n");
					if(Global.bOfflineMode){							
						ipDISK_login_time_date.setText(R.string.offline_conn);
						idDisk_login_time.setText("");
					}else{
						ipDISK_login_time_date.setText(arr[0]);
						idDisk_login_time.setText(arr[1]);
					}					
				}catch(Exception e){					
				}
				
				logininfo.setVisibility(View.VISIBLE);
			} else if (type.equals("uploadpath")) {
				// The FTP manager is created and its path reset before any listing. onPause and
				// checkfinishValid disconnect it and clear the reference.
				ftp = new FTPManager();
				ftp.initPath();
				
				upperFolder = View.inflate(this, R.layout.listheader, null);
				upperFolder.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						new MoveDir().execute(-1);
					}
				});				
				
				title.setText(R.string.setting_upload_uploadpath);
				uploadpath.setVisibility(View.VISIBLE);
				
				path_setting = (LinearLayout) this.findViewById(R.id.path_setting_layout);							
				selected_path_view = (EditText) this.findViewById(R.id.selected_path_view);
				path_button = (Button) this.findViewById(R.id.path_button);
				group = (RadioGroup) this.findViewById(R.id.group);
				
				if(Global.nUrl_input_type == 0){
					serverAddress = Utils.getPreferences(this, "IpDisk", new String[] { "serviceId" })[0]+APPEND_ADDRESS;
				}else{
					serverAddress = Utils.getPreferences(this, "IpDisk", new String[] { "serviceId" })[0];
				}
				savedPath = getUploadPathWithId(serverAddress);
				// The custom-path button is preselected only when a non-empty path is stored and
				// its enabled flag is true. This happens before the listener below is attached, so
				// it triggers no preference writes.
				if( savedPath != null && ("").equals(savedPath) != true && getUploadPathEnable(serverAddress) == true){
					group.check(R.id.bt2);
					selected_path_view.setText( savedPath );
					
					bUploadPathAlreadySet = true;
				}		
				
				group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// bt1 turns the stored path's enabled flag off but keeps the path itself,
						// so switching back to bt2 restores and re-enables it. pathListView is
						// assigned further down, before any user tap can reach this code.
						if (checkedId == R.id.bt1) {
							selected_path_view.setText("");							
							enableUploadPathWithId(serverAddress, false);
							
							path_setting.setVisibility(LinearLayout.GONE);
							pathListView.setVisibility(ListView.GONE);
						} else {
							if( savedPath != null && ("").equals(savedPath) != true){
								selected_path_view.setText( savedPath );
								enableUploadPathWithId(serverAddress, true);
							}
							
							path_setting.setVisibility(LinearLayout.VISIBLE);
							path_button.setEnabled(true);
						}
					}
				});				
			
				
				path_button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Resets depth and the FTP path, then lists the server root. The button
						// stays disabled unless the listing fails.
						path_button.setEnabled(false);
						
						listAdapter.depth = 0;
						ftp.initPath();
						new MoveDir().execute(-2);							
					}
				});

				pathListView = (ListView)findViewById(R.id.path_select_listview);
				pathListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
						// Removes the offset added by the upperFolder header so the position
						// indexes serverPathList.
						if(listAdapter.bUpperFolder)
							position -= 1;
						new MoveDir().execute(position);
					}
				});					
				
				if (group.getCheckedRadioButtonId() == R.id.bt1) {
					path_setting.setVisibility(LinearLayout.GONE);
					pathListView.setVisibility(ListView.GONE);					
				} else {
					path_setting.setVisibility(LinearLayout.VISIBLE);
					pathListView.setVisibility(ListView.VISIBLE);
				}				
		
				// listview setting
				listAdapter = new IpdiskPathSelectAdapter(this, serverPathList);
				pathListView.setAdapter(listAdapter);	
			} else if (type.equals("music_player")) { 
				mplayer_setting_detail_layout = (LinearLayout) this.findViewById(R.id.mplayer_setting_detail_layout);
				
				title.setText(R.string.setting_mplayer_setting);

				mplayer_setting_detail_layout.setVisibility(View.VISIBLE);
				
				mplayer_detail_limit_config = (LinearLayout) this.findViewById(R.id.mplayer_detail_limit_config);
				mplayer_detail_size = (LinearLayout) this.findViewById(R.id.mplayer_detail_size);
				mplayer_detail_edit = (EditText) this.findViewById(R.id.mplayer_detail_edit);
				mplayer_detail_edit.setText(String.valueOf(Music_DBHelper.mLimitDownloadedSize));  
				tv_used_space = (TextView) findViewById(R.id.tv_used_space);
				tv_used_space.setText(Music_DBHelper.setting_display); 
				
				layout_manual_input = (LinearLayout) this.findViewById(R.id.layout_manual_input);				
				img_manual_switch = (ImageView)this.findViewById(R.id.img_manual_switch);
				img_manual_checked = (ImageView)this.findViewById(R.id.img_manual_checked);
				list_capacity = (ListView)this.findViewById(R.id.list_capacity);
				tv_storage_unit = (TextView)this.findViewById(R.id.tv_storage_unit);
				layout_manual_input.setOnClickListener(this);
				
				// Called with 0 here and with 1 plus the new code in checkfinishValid. A result of
				// -2 to -5 selects rows 1 to 4, any other negative leaves row 0, and zero or more
				// means a manual size. checkfinishValid stores -1 for row 0, so that round trip
				// lands back on row 0.
				int select = Music_Utils.music_setting_to_preference(InfoActivity.this, 0, 0);
				music_list_last_index = 0;
				if( select < 0 ){
					bIsMusicStorageManual = false;
					switch(select){
					case -2:
						music_list_last_index = 1;
						break;
					case -3:
						music_list_last_index = 2;
						break;
					case -4:
						music_list_last_index = 3;
						break;
					case -5:
						music_list_last_index = 4;
						break;
					}
				}
				else
					bIsMusicStorageManual = true;
				
				musicAdapter = new MusicAdapter();
				list_capacity.setAdapter(musicAdapter);
				list_capacity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,	int position, long itemId) {
						// A tap only moves the check mark. Nothing is saved until checkfinishValid
						// runs on leaving the screen.
						if( music_list_last_index == position )
							return;
						music_list_last_index = position;
						musicAdapter.notifyDataSetChanged();	
					}
				});
				
				
				set_music_storage(bIsMusicStorageManual);
				musicAdapter.notifyDataSetChanged();				
			}else if (type.equals("autoupload")) { 
				title.setText(R.string.setting_autoupload_setting);					
				autoupload_setting_detail_layout = (LinearLayout) this.findViewById(R.id.autoupload_setting_detail_layout);
				autoupload_setting_detail_layout.setVisibility(View.VISIBLE);
				
				autoupload_use_detail = (LinearLayout) this.findViewById(R.id.autoupload_use_detail);
				autoupload_wireless_detail = (LinearLayout) this.findViewById(R.id.autoupload_wireless_detail);
				autoupload_movie_detail = (LinearLayout) this.findViewById(R.id.autoupload_movie_detail);
				autoupload_use_img = (ImageView)this.findViewById(R.id.autoupload_use_img);
				autoupload_wireless_img = (ImageView)this.findViewById(R.id.autoupload_wireless_img);
				autoupload_movie_img = (ImageView)this.findViewById(R.id.autoupload_movie_img);
				autoupload_homedir_msg = (TextView)this.findViewById(R.id.autoupload_homedir_msg);
				
				autoupload_use_img.setOnClickListener(this);
				autoupload_wireless_img.setOnClickListener(this);
				autoupload_movie_img.setOnClickListener(this);

				String homedesc = getResources().getString(R.string.setting_autoupload_homedir_desc);
				String homenoset = getResources().getString(R.string.setting_autoupload_homedir_msg);
				
				// Shows the upload folder under the home root followed by the description text, or
				// the "not set" text when no home root is known.
				if( ("").equals(AutoUpload_Util.ConnInfo_Homeroot) == false )
					autoupload_homedir_msg.setText(AutoUpload_Util.ConnInfo_Homeroot + "/photos"+ homedesc);
				else
					autoupload_homedir_msg.setText(homenoset+ homedesc);
				
				// The wireless and movie options are shown, and the main box checked, only when
				// auto upload is on and a NAS is flagged as connected. The wireless and movie
				// boxes reflect their own flags regardless.
				autoupload_wireless_detail.setVisibility(AutoUpload_Setting.bUseAutoUpload&&AutoUpload_Util.CurrentlyConnectedNAS ?LinearLayout.VISIBLE:LinearLayout.GONE);
				autoupload_movie_detail.setVisibility(AutoUpload_Setting.bUseAutoUpload&&AutoUpload_Util.CurrentlyConnectedNAS ?LinearLayout.VISIBLE:LinearLayout.GONE);
				autoupload_use_img.setImageResource(AutoUpload_Setting.bUseAutoUpload&&AutoUpload_Util.CurrentlyConnectedNAS ?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck);
				autoupload_wireless_img.setImageResource(AutoUpload_Util.AutoUpload_Setting.bOnlyWireless?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck);
				autoupload_movie_img.setImageResource(AutoUpload_Util.AutoUpload_Setting.bMoviefiles?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck);				
			}
		}
	}

	public String getUploadPathWithId( String id ){
		// Upload-path preferences are keyed by the lowercased server address, so addresses that
		// differ only in case share one entry. The three methods below use the same key.
		return Utils.getPreference_uploadPath(this,id.toLowerCase());
	}
	
	public void setUploadPathWithId( String id, String path ){
		Utils.setPreference_uploadPath(this, id.toLowerCase(), path );
	}
	
	public void enableUploadPathWithId( String id, boolean bEnable  ){
		Utils.enablePreference_uploadPath(this, id.toLowerCase(), bEnable );
	}
	
	public boolean getUploadPathEnable( String id ){
		return Utils.getPrefrence_uploadPath_Enabled(this,id.toLowerCase());
	}

	/**
	 * Clears the network state and marks the settings changed. The service is started when auto
	 * upload is on and not already running, and stopped when auto upload is off.
	 */
	public void ResetService(){
		AutoUpload_Util.CurrentNetwork = 0;
		AutoUpload_Util.PrevNetwork = 0;
		AutoUpload_Util.bAutoUploadChanged = true;
		
		// The service is started only when auto upload is on and the check reports it is not
		// running. When it is on and already running, only the flags above change.
		if( AutoUpload_Setting.bUseAutoUpload == true && AutoUpload_Util.isServiceRunningCheck(this) != true ){
			Log.d("autoupload_dev", "\uC11C\uBE44\uC2A4 \uC2DC\uC791");
			startService(new Intent(InfoActivity.this, AutoUpload_Service.class));
		}
		else if( AutoUpload_Setting.bUseAutoUpload == false )
			stopService(new Intent(InfoActivity.this, AutoUpload_Service.class));
	}
	
	@Override
	public void SelectedIndex(int index) {
		// index points into serverPathList in upload mode and into localPathList in download mode.
		// It is the adapter's own index, with no header offset applied.
		String selected = null;
		if( bIsLocalPath != true ){
			final FTPFile name = serverPathList.get(index);
			// Joins the current FTP directory and the entry name with "/" to form the upload path
			// shown and later stored.
			selected = ftp.getFtpPath2() + "/" + name.getName();
			selectedPath = selected;
			selected_path_view.setText(selectedPath);	

		}else{
			final File name = localPathList.get(index);
			
			selected = local.getPath() + "/" + name.getName();
			selectedPath = selected;
			
			if( Global.externalSDCardRoot != null && selectedPath.startsWith(Global.externalSDCardRoot) == true )
				selected = selectedPath.replace(Global.externalSDCardRoot, "External SD");
			else if( selectedPath.startsWith(Global.internalSDCardPath) == true )
				selected = selectedPath.replace(Global.internalSDCardPath, "sdcard");
			
			// In download mode the full path is kept in selectedPath, while the text box shows the
			// labelled form.
			path.setText(selected);	

		}
		
		// No dialog is built once the activity is finishing.
		if (isFinishing() == true)
			return;
		
		new AlertDialog.Builder(this,R.style.Theme_AppCompat_Light_Dialog_Alert)
		.setMessage(getString((bIsLocalPath?R.string.download_path_prefix:R.string.upload_path_prefix)) + " \"" + selected + "\"" + getString(R.string.path_postfix))
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel puts the text back to the folder currently being browsed, leaving the
				// stored preferences untouched.
				if( bIsLocalPath == true ){
					String temp = local.getPath();
					
					if( Global.externalSDCardRoot != null && temp.startsWith(Global.externalSDCardRoot) == true )
						temp = temp.replace(Global.externalSDCardRoot, "External SD");
					else if( temp.startsWith(Global.internalSDCardPath) == true )
						temp = temp.replace(Global.internalSDCardPath, "sdcard");
					path.setText(temp);
				}else
					selected_path_view.setText(ftp.getFtpPath2());	
			}
		})
		.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if( bIsLocalPath == true ){
					HashMap<String, String> map = new HashMap<String, String>();
					// If "current" is checked when the dialog is confirmed, an empty downpath is
					// stored instead of the picked folder.
					map.put("downpath", downloadPathGroup.getCheckedRadioButtonId() == R.id.download_current?"":selectedPath);
					Utils.setPreferences(InfoActivity.this, "IpDisk", map);					
				}else{
					setUploadPathWithId(serverAddress, selectedPath);
					enableUploadPathWithId(serverAddress, true);
				}
				
				// Confirming either kind of path closes the screen.
				finish();
			}
		})
		.show();
	}
	
	private void loadingMessage() {
		// Any dialog still showing is dismissed before a new one replaces it.
		// MoveDir.onPostExecute dismisses whichever dialog is current.
		if (progress != null && progress.isShowing() == true) {
			progress.dismiss();
			progress = null;
		}
		if (isFinishing() == true)
			return;
		
		progress = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		String doing = "";
		String message = this.getResources().getString(R.string.loading_massage);
		Utils.Run_Progress(progress, doing, message);
	}
	
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (v.getId() ) {
		case R.id.info_back_img:
		case R.id.info_title_text:
			// The music and auto-upload panels leave through checkfinishValid. It saves the music
			// limit, and for auto upload it simply finishes. Other panels finish directly.
			if (type.equals("music_player") || type.equals("autoupload") ) {
				checkfinishValid();
			}else{
				finish();
			}
			break;
		case R.id.layout_manual_input:
			// Flips between manual entry and the preset list. The choice is committed only in
			// checkfinishValid.
			bIsMusicStorageManual = !bIsMusicStorageManual;
			set_music_storage(bIsMusicStorageManual);	
			break;
			
		case R.id.autoupload_use_img:
		case R.id.autoupload_use_text:
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// Enabling is refused with a message when no home root is known. Otherwise
						// the NAS and use flags are set, the serial is copied from preferences,
						// the setting is persisted and the service is restarted through
						// ResetService.
						if( ("").equals(AutoUpload_Util.ConnInfo_Homeroot) == false ){
							autoupload_use_img.setImageResource(R.drawable.btn_bcheck_check);
							autoupload_wireless_detail.setVisibility(LinearLayout.VISIBLE);
							autoupload_movie_detail.setVisibility(LinearLayout.VISIBLE);
							AutoUpload_Util.CurrentlyConnectedNAS = true;
							AutoUpload_Setting.bUseAutoUpload = true;	
							AutoUpload_Util.AutoUpload_Setting.iLastUpdateTimestamp = System.currentTimeMillis();
									
							String [] serial = Utils.getPreferences( InfoActivity.this.this_context , "IpDisk", new String[] { "serial" });
							AutoUpload_Util.AutoUpload_Setting.strSerial = serial[0];									
							AutoUpload_Util.AutoUploadSetting(InfoActivity.this.this_context, AutoUpload_Util.AUTOUPLOAD_SET);
							ResetService();
						}else{
							if (isFinishing() == true)
								return;
							
							new AlertDialog.Builder(InfoActivity.this.this_context,R.style.Theme_AppCompat_Light_Dialog_Alert)
							.setMessage(R.string.setting_autoupload_homedir_noset)
							.setPositiveButton(R.string.done, null)
							.show();
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;	
					}		
				}
			};
			// Turning auto upload off happens at once, with no prompt. The serial is cleared, the
			// timestamp updated, the setting persisted, the service stopped through ResetService
			// and the status set to idle.
			if( AutoUpload_Util.CurrentlyConnectedNAS == true && AutoUpload_Setting.bUseAutoUpload == true ){
				autoupload_use_img.setImageResource(R.drawable.btn_bcheck_uncheck);
				autoupload_wireless_detail.setVisibility(LinearLayout.GONE);
				autoupload_movie_detail.setVisibility(LinearLayout.GONE);
				AutoUpload_Setting.bUseAutoUpload = false;			
				AutoUpload_Util.AutoUpload_Setting.strSerial = "";
				AutoUpload_Util.AutoUpload_Setting.iLastUpdateTimestamp = System.currentTimeMillis();
				AutoUpload_Util.AutoUploadSetting(this_context, AutoUpload_Util.AUTOUPLOAD_SET);		
				ResetService();

				AutoUpload_Util.ServiceStatus = AutoUpload_Util.AUTOUPLOAD_RUN_IDLE; 				
			}else{
				// Turning auto upload on first asks for confirmation. The listener above handles
				// "yes", and "no" does nothing.
				if (isFinishing() == true)
					return;
				
				new AlertDialog.Builder(this_context,R.style.Theme_AppCompat_Light_Dialog_Alert)
				.setMessage(R.string.setting_autoupload_use_popmsg)
				.setPositiveButton(R.string.yes, dialogClickListener)
			    .setNegativeButton(R.string.no, dialogClickListener)
				.show();		
			}
			break;
		case R.id.autoupload_wireless_img:
		case R.id.autoupload_wireless_text:
			// Each option flip is persisted immediately and followed by ResetService, so a running
			// service picks up the change.
			AutoUpload_Util.AutoUpload_Setting.bOnlyWireless = !AutoUpload_Util.AutoUpload_Setting.bOnlyWireless;
			autoupload_wireless_img.setImageResource(AutoUpload_Util.AutoUpload_Setting.bOnlyWireless?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck);
			AutoUpload_Util.AutoUploadSetting(this_context, AutoUpload_Util.AUTOUPLOAD_SET);		
			ResetService();
			break;
		case R.id.autoupload_movie_img:
		case R.id.autoupload_movie_text:
			AutoUpload_Util.AutoUpload_Setting.bMoviefiles = !AutoUpload_Util.AutoUpload_Setting.bMoviefiles;
			autoupload_movie_img.setImageResource(AutoUpload_Util.AutoUpload_Setting.bMoviefiles?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck);
			AutoUpload_Util.AutoUploadSetting(this_context, AutoUpload_Util.AUTOUPLOAD_SET);		
			ResetService();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// These panels go through checkfinishValid, so Back climbs one folder level in a browser
		// before it leaves the screen.
		if (type.equals("downpath") || type.equals("uploadpath") || type.equals("music_player") 
				|| type.equals("autoupload") ) {
			checkfinishValid();
			return;
		} 
		super.onBackPressed();
	}
	
	protected void onPause() {
		super.onPause();
		if( type == null )
			return;
		
		// Cleanup runs only when the activity is really finishing, and only the upload panel owns
		// a connection to close.
		if( isFinishing() == true ){
			if( type.equals("programinfo") ){
				// do nothing
			} else if (type.equals("help")) {
				// do nothing
			} else if (type.equals("uploadpath")) { 
				if( ftp != null ){
					ftp.disconnect();
					ftp = null;
				}
			}			
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Returns true when the filtered text is empty or exactly "/". A result of exactly " " shows
	 * the no-length toast, and anything else shows the filtered text with an error toast. Both of
	 * those cases return false.
	 */
	private boolean checkPath(String path) {		
		String filteredPath = Utils.stringFilter(path, " ");
		
		if(filteredPath.length()!=0 && filteredPath.equals(" ")) {
			Toast.makeText(this, getResources().getString(R.string.info_pathnolength_massage), Toast.LENGTH_LONG).show();
			return false;
		} else if (filteredPath.length()==0 || filteredPath.equals("/") == true){
			return true;
		} else {
			Toast.makeText(this, filteredPath + getResources().getString(R.string.info_patherror_massage), Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
	void checkfinishValid(){
		if (type.equals("downpath")) {
			// While the local browser is visible and deeper than depth 2, Back lists the parent
			// folder instead of closing.
			if( download_path_layout.getVisibility() == LinearLayout.VISIBLE ){
				 if( local.getDepth() > 2 ){
					 new MoveDir().execute(-1);
					 return;
				 }
			}
		} else if (type.equals("uploadpath")) { 
			if( pathListView.getVisibility() == ListView.VISIBLE ){
				// While the FTP list is visible and deeper than depth 1, Back goes up a level.
				// With the list hidden, the connection is closed before the screen finishes.
				if( ftp.getDepth() > 1 ){
					new MoveDir().execute(-1);
					return;
				}
			}else{
				if( ftp != null ){
					ftp.disconnect();
					ftp = null;
				}
			}
		}else if (type.equals("music_player") ) {			
			String value;
			int lastValue = -1;
			
			if( bIsMusicStorageManual == true ){
				lastValue = 0;
				value = mplayer_detail_edit.getText().toString();
				
				// A value that is not a number parses to 0. Input such as "0" or "abc" shows an
				// error and keeps the screen open, while "12" stores a 12 GB limit.
				try{
					lastValue = Integer.parseInt(value);
				}catch(Exception e){}
				
				if( lastValue  < 1 ){
					showErrorMsg(getResources().getString(R.string.music_setting_err001));
					return;
				}else{
					Music_DBHelper.mLimitDownloadedSize = lastValue;
				}
			}else{
				// Rows 1 to 3 set 4, 8 and 16 GB and store codes -2 to -4. Row 4 uses the free
				// space in whole GB, rounded down, for example 20.5 GB free gives 20, and stores
				// -5. Row 0 sets 1 GB with code -1.
				switch( music_list_last_index ){
				case 1:
					Music_DBHelper.mLimitDownloadedSize = 4; 
					lastValue = -2;
					break;
				case 2:
					Music_DBHelper.mLimitDownloadedSize = 8; 
					lastValue = -3;
					break;
				case 3:
					Music_DBHelper.mLimitDownloadedSize = 16; 
					lastValue = -4;
					break;
				case 4:
					long free = Music_Controller.getExternalStorageSpace(0);
					Music_DBHelper.mLimitDownloadedSize = (int)(free / (1024 * 1024 * 1024)) ;
					lastValue = -5;
					break;
				default:
					Music_DBHelper.mLimitDownloadedSize = 1; 
					break;
				}
			}
			
			// Converts the downloaded byte total to GB. A non-zero amount under 0.01 GB gets three
			// decimals, so 5 MB shows as "0.005 GB / 4 GB" instead of "0.00 GB / 4 GB".
			float curr_size = (float)Music_DBHelper.mTotalDownloadedSize/(1024*1024*1024);

			String formatString ="%.2f GB / %d GB";
			if( curr_size > 0 && curr_size < 0.01 )
				formatString = "%.3f GB / %d GB";			
			Music_DBHelper.setting_display = String.format(formatString, curr_size,  Music_DBHelper.mLimitDownloadedSize);;
			
			Music_DBHelper.mMusicFileCacheOptionIndex = lastValue;			
			Music_Utils.music_setting_to_preference(InfoActivity.this, 1, lastValue);
			// Result code 12345 tells the caller that the music limit was saved.
			setResult(12345);
		}
		InfoActivity.this.finish();
	}
	
	void showErrorMsg(String msg) {
		if (isFinishing() == true)
			return;
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(this,R.style.Theme_AppCompat_Light_Dialog_Alert);
		dlg.setTitle(R.string.http_notification);
		dlg.setMessage(msg)
		.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int which) {
				
			}
		}).show();
	}
	
	void set_music_storage( boolean bManual ){		
		// Uses the raw View constants 0 (VISIBLE) and 4 (INVISIBLE). Manual mode hides the preset
		// list and shows the size box, unit label and check mark, and preset mode does the
		// reverse.
		list_capacity.setVisibility(bManual==true?4:0 );
		img_manual_switch.setImageResource(bManual==true?R.drawable.switch_on:R.drawable.switch_off );
		mplayer_detail_edit.setVisibility(bManual==true?0:4 );
		tv_storage_unit.setVisibility(bManual==true?0:4 );
		img_manual_checked.setVisibility(bManual==true?0:4 );
	}

	/**
	 * Lists folders off the UI thread. onPreExecute shows the loading dialog, doInBackground
	 * builds a directory-only list for the FTP or local manager, and onPostExecute swaps it into
	 * the adapter, sets up the header and path text, and dismisses the dialog.
	 */
	private class MoveDir extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Local mode only: -1 means going up, 1 means entering a folder, and 3 means the top of a
		 * storage was reached while an external card is known. A root listing keeps 0.
		 */
		int mode = 0;
		List<FTPFile> file_list_array;
		List<File> file_list_local;
		
		protected void onPreExecute() {
			super.onPreExecute();
			
			loadingMessage();
		}

		protected Boolean doInBackground(Integer... params) {
			boolean success = true;
			file_list_array = new ArrayList<FTPFile>();
			file_list_array.clear();
			try {
				if( bIsLocalPath != true ){
					// Goes to the parent directory and keeps only directories, because only
					// folders can be chosen as an upload path.
					if (params[0] == -1) {
						FTPFile[] file = ftp.moveDir();
						for (int i = 0; i < file.length; i++) {
							if (file[i].isDirectory())
								file_list_array.add(file[i]);
						}						
					} else if(params[0] == -2){
						// Lists from the root, then resets the manager's path after the listing.
						FTPFile[] file = ftp.moveDir("");
						if( file != null ){
							for (int i = 0; i < file.length; i++) {
								if (file[i].isDirectory())
									file_list_array.add(file[i]);
							}
						}
						ftp.initPath();						
					}else{
						serverPathList.get(params[0]).getName();
						FTPFile[] file;

						// Unless the language resource reads "korea", the name is encoded as
						// EUC-KR bytes and decoded as UTF-8. If the result contains '?', the
						// folder is not entered and the list stays empty.
						if( getString(R.string.language).equals("korea") == true ){
							file = ftp.moveDir(serverPathList.get(params[0]).getName());
							if( file != null ){
								for (int i = 0; i < file.length; i++) {
									if (file[i].isDirectory())
										file_list_array.add(file[i]);
								}
							}
						}else{
							String temp = new String(serverPathList.get(params[0]).getName().getBytes("euc-kr"),"utf-8");
							if( !temp.contains("?") ){
								file = ftp.moveDir(serverPathList.get(params[0]).getName());
								if( file != null ){
									for (int i = 0; i < file.length; i++) {
										if (file[i].isDirectory())
											file_list_array.add(file[i]);
									}
								}
							}
						}
					}
					
					// Only lists of two or more entries are sorted.
					if (file_list_array != null && file_list_array.size() >= 2)
						file_list_array = Utils.ftpSort(file_list_array, 0);
					
				}else{
					if (params[0] == -1) {
						File[] file;
						mode = -1;
						// Going up from the internal root, "/sdcard" or the external root, with an
						// external card known, lists nothing and sets mode 3. onPostExecute then
						// shows the storage chooser.
						if( Global.externalSDCardRoot != null ){
							String path = local.getPath();
							if( path.equals(Global.internalSDCardPath) == true || path.equals("/sdcard")  == true
									|| path.equals(Global.externalSDCardRoot) == true ){
								mode = 3;
								return true;
							}
						}
						
						file = local.moveDir();
						
						file_list_local = new ArrayList<File>();
						if( file != null ){
							for (int i = 0; i < file.length; i++) {
								if (file[i].isDirectory())
									file_list_local.add(file[i]);
							}
						}						
					} else if(params[0] == -2){
						File[] file = local.moveDir();
						file_list_local = new ArrayList<File>();
						
						if( file != null ){
							for (int i = 0; i < file.length; i++) {
								if (file[i].isDirectory())
									file_list_local.add(file[i]);
							}
						}
					}else{
						mode = 1;
						File[] file = local.moveDir(localPathList.get(params[0]).getName());
						file_list_local = new ArrayList<File>();
						if( file != null ){
							for (int i = 0; i < file.length; i++) {
								if (file[i].isDirectory())
									file_list_local.add(file[i]);
							}
						}
					}
					
					if( file_list_local != null && file_list_local.size() > 1 ){
						file_list_local = Utils.fileSort( file_list_local, 0 );
					}
				}
				
				
			} catch (Exception e) {
				// Any failure, including a network error, ends in the error toast and enables the
				// root-listing button again.
				success = false;
			}

			return success;
		}

		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success == true) {
				if( bIsLocalPath != true ){
					listAdapter.depth = ftp.getDepth();
					// Depth 1 is the FTP root and shows no header. A deeper level adds it,
					// detaching the adapter first so the header can be added to a list that
					// already has one.
					if (ftp.getDepth() == 1) {
						if(pathListView.getHeaderViewsCount() > 0){
							listAdapter.bUpperFolder = false;
							pathListView.removeHeaderView(upperFolder);
						}
					} else {
						if(pathListView.getHeaderViewsCount() <= 0){
							listAdapter.bUpperFolder = true;
							pathListView.setAdapter(null);
							pathListView.addHeaderView(upperFolder);
							pathListView.setAdapter(listAdapter);
						}						
					}
					selected_path_view.setText(ftp.getFtpPath2());					
					// Replacing the shared list here keeps later row indexes consistent with what
					// is shown.
					serverPathList = file_list_array;
					listAdapter.setContent(serverPathList);
					listAdapter.notifyDataSetChanged();	
					
					if( pathListView.getVisibility() != ListView.VISIBLE )
						pathListView.setVisibility(ListView.VISIBLE);
					
					pathListView.setFocusable(true);
				}else{
					if( Global.externalSDCardRoot != null ){
						// Mode 3 switches the adapter to storage-choice mode with empty content
						// and clears the path text. The next tap picks internal or external
						// storage.
						if( mode == 3 ){
							listAdapter_local.bUpperFolder = false;
							if(pathListView_local.getHeaderViewsCount() > 0 )
								pathListView_local.removeHeaderView(upperFolder);
							path.setText( "" );
							listAdapter_local.bisExternalStorageMode = true;
							listAdapter_local.setContent(null);
							local.setPathToRoot();
						}else{
							listAdapter_local.bUpperFolder = true;							
							if(pathListView_local.getHeaderViewsCount() <= 0){
								pathListView_local.setAdapter(null);
								pathListView_local.addHeaderView(upperFolder);
								pathListView_local.setAdapter(listAdapter_local);
							}
							listAdapter_local.bisExternalStorageMode = false;	
						}
					}else{
						// Without an external card, depth 2 is the top level and gets no header.
						if (local.getDepth() == 2) {
							listAdapter_local.bUpperFolder = false;
							if(pathListView_local.getHeaderViewsCount() > 0 )
								pathListView_local.removeHeaderView(upperFolder);
						} else {
							listAdapter_local.bUpperFolder = true;
							if(pathListView_local.getHeaderViewsCount() <= 0){		
								pathListView_local.setAdapter(null);
								pathListView_local.addHeaderView(upperFolder);
								pathListView_local.setAdapter(listAdapter_local);
							}							
						}	
					}
		
					// After the chooser is shown, the path text and content are left as they are.
					if( mode != 3 ){
						
						String temp = local.getPath();						

						if( Global.externalSDCardRoot != null && temp.startsWith(Global.externalSDCardRoot) == true )
							temp = temp.replace(Global.externalSDCardRoot, "External SD");
						else if( temp.startsWith(Global.internalSDCardPath) == true )
							temp = temp.replace(Global.internalSDCardPath, "sdcard");
			
						path.setText( temp );
						localPathList = file_list_local;
						
						listAdapter_local.setContent(localPathList);
					}
					
					listAdapter_local.notifyDataSetChanged();					
						
					if( pathListView_local.getVisibility() != ListView.VISIBLE )
						pathListView_local.setVisibility(ListView.VISIBLE);
				}
			} else {
				Toast.makeText(InfoActivity.this.this_context, R.string.logo_error_neterror, Toast.LENGTH_SHORT).show();
				if( bIsLocalPath == true )
					path_button_local.setEnabled(true);
				else
					path_button.setEnabled(true);
			}
			
			// The dialog created in onPreExecute is closed on both the success and the failure
			// path.
			progress.dismiss();
		}		
	}
	
	/* music */
	private class MusicAdapter extends BaseAdapter{
		ImageView img_checked;
		/**
		 * Fixed row labels. Their positions are the indexes that onCreate and checkfinishValid map
		 * to sizes and stored codes.
		 */
		String [] storageCategory = {"1GB","4GB","8GB","16GB",getString(R.string.setting_mplayer_storage_no_limit)};
		
		public int getCount() { return storageCategory.length; }
		public Object getItem(int position) { return storageCategory[position];}
		public long getItemId(int position) { return position; }
		
		public View getView(int position, View convertView, ViewGroup parent) {
			MusicViewHolder holder;
			if (convertView == null) {                         // 새로운 뷰를 만들어야 하는 경우
				LayoutInflater l_Inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = l_Inflater.inflate(R.layout.music_storage_list_item, null);
				TextView title = (TextView) convertView.findViewById(R.id.title);
				ImageView img_checked = (ImageView)convertView.findViewById(R.id.img_checked);
				
				holder = new MusicViewHolder(title, img_checked);
				convertView.setTag(holder);
			}
			else {
				holder = (MusicViewHolder)convertView.getTag();
			}
			
			holder.title.setText(storageCategory[position]);
			// Only the row at music_list_last_index shows its check mark. Recycled views are reset
			// on every call, so no stale mark remains.
			holder.img_checked.setVisibility(music_list_last_index == position  ? 0:4 );
			return convertView;
		}
	}
	/**
	 * Caches a row's title and check-mark views in the view tag, so recycled rows skip
	 * findViewById.
	 */
	private class MusicViewHolder {
		public TextView title;
		public ImageView img_checked;
		
		public MusicViewHolder(TextView title, ImageView img_checked) {
			this.title = title;
			this.img_checked = img_checked;
		}
	}
	@Override
	public void SelectedIndex(String str) {
		
	}
}
