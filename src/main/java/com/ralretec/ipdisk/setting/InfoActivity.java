/*
 * Shows one of several settings screens, picked by the "type" intent extra: login details,
 * download folder, program info, help or FTP upload folder. onCreate makes only the matching
 * section visible and fills it from the "IpDisk" preferences. The download folder is written back
 * in onPause once the activity is finishing. For the upload folder, MoveDir tasks browse an
 * FTPManager and refill serverPathList, which the adapter shares. A row's select button calls
 * SelectedIndex, which saves the chosen path for the current server after confirmation; the FTP
 * connection is dropped on back or when finishing.
 */
package com.ralretec.ipdisk.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretec.ipdisk.Login;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.manager.FTPManager;
import com.ralretec.ipdisk.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Serves as the SelectedFolderNotifier for its own IpdiskPathSelectAdapter, which casts its
 * context to that interface.
 */
public class InfoActivity extends Activity implements View.OnClickListener, SelectedFolderNotifier{
	/**
	 * Appended to the stored serviceId to form the server address when Login.nUrl_input_type is 0;
	 * otherwise the serviceId is used as it is.
	 */
	private static final String APPEND_ADDRESS = ".ipdisk.co.kr";
	ImageView back_img;
	
	TextView info_title_text;
	private TextView idDisk_login_time, ipDISK_login_time_date , info_ip_disk_port, ipDISK_addr , title , id;
	private EditText path;
	
	private LinearLayout logininfo,downpath , uploadpath;
	
	private RelativeLayout programinfo,help;
	private String type;
	private ProgressDialog progress;
	
	LinearLayout path_setting = null;
	EditText selected_path_view = null;
	Button path_button = null;
	RadioGroup group = null;
	ListView pathListView = null;
	IpdiskPathSelectAdapter listAdapter = null;
	/**
	 * Folder entries of the current FTP directory; MoveDir refills it on a background thread and
	 * listAdapter reads the same list object.
	 */
	public List<FTPFile> serverPathList = new ArrayList<FTPFile>();
	
	/**
	 * Created only for the uploadpath screen; it is null on other screens and after a disconnect.
	 */
	public FTPManager ftp = null;
	
	View upperFolder = null;
	Context this_context = null;
	
	/**
	 * Key for the upload-path preferences; the helper methods below lower-case it before use.
	 */
	String serverAddress = null;
	String selectedPath = null;
	String savedPath = null;
	boolean bUploadPathAlreadySet = false;

	RadioGroup downloadPathGroup = null;
	LinearLayout download_path_layout = null;
	boolean bDesignated_Download_path = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A recreated instance closes at once instead of rebuilding, so type stays null; onPause
		// checks for that null.
		if(savedInstanceState != null)
		{
			finish();
		}
		else
		{
			setContentView(R.layout.info);
			this_context = this;

			back_img = (ImageView)findViewById(R.id.info_back_img);
			info_title_text = (TextView)findViewById(R.id.info_title_text);
			back_img.setOnClickListener(this);
			info_title_text.setOnClickListener(this);
			
			idDisk_login_time = (TextView)findViewById(R.id.info_loginTimeTime);
			ipDISK_login_time_date = (TextView)findViewById(R.id.info_loginTimeDate);
			info_ip_disk_port = (TextView)findViewById(R.id.info_ip_disk_port);
			ipDISK_addr = (TextView)findViewById(R.id.info_ip_disk_address);
			title = (TextView)findViewById(R.id.info_title_text);
			id = (TextView)findViewById(R.id.info_logininfo_id);
			path = (EditText)findViewById(R.id.info_downpath_edit);

			// Each edit is checked by checkPath, which also shows the toast that explains a
			// rejection.
			path.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// drop the character that made the path invalid
					if(!checkPath(s.toString())) {
						// Drops the newly entered characters when the new text fails checkPath.
						// setText fires this watcher again with the shortened text.
						path.setText(s.subSequence(0, start).toString() + s.subSequence(start + count, s.length()));
						// Puts the cursor where the removed text began, clamped to the shortened
						// text.
						path.setSelection(Math.min(start, path.getText().length()));
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			logininfo = (LinearLayout)findViewById(R.id.info_logininfo_layout);
			downpath = (LinearLayout)findViewById(R.id.info_downpath_layout);
			programinfo = (RelativeLayout)findViewById(R.id.info_programinfo_layout);
			help = (RelativeLayout)findViewById(R.id.info_help_layout);
			uploadpath = (LinearLayout)findViewById(R.id.info_uploadpath_layout);
			
			// The caller must supply this extra, since equals is called on it directly.
			type = getIntent().getStringExtra("type");
			
			if(type.equals("logoutInfo"))
			{
			}
			else if(type.equals("downpath"))
			{
				bDesignated_Download_path = false;
				
				String[] temp1 = {"downpath", "autodownpath"};
				temp1 = Utils.getPreferences(this, "IpDisk",temp1);
				
				// An empty stored downpath means downloads go to the current folder. Otherwise the
				// stored absolute path is shown without its prefix, e.g. /sdcard/Download/ipdisk
				// is shown as Download/ipdisk.
				if(temp1[0].length() != 0) {
					bDesignated_Download_path = true;
					path.setText(temp1[0].replace("/sdcard/", ""));
				}
				else {
					bDesignated_Download_path = false;
					path.setText(R.string.info_downpath_basepath);
				}
				title.setText(R.string.info_downpath_title);
				
				downpath.setVisibility(View.VISIBLE);
				// Selects the whole text so that typing replaces it.
				path.setSelection(0, path.getText().length());
				
				downloadPathGroup = (RadioGroup)findViewById(R.id.download_group);
				download_path_layout = (LinearLayout)findViewById(R.id.download_path_layout);
				download_path_layout.setVisibility(bDesignated_Download_path?View.VISIBLE:View.GONE);
				
				if(bDesignated_Download_path == true) {
					downloadPathGroup.check(R.id.download_select);					
				}
				else {
					downloadPathGroup.check(R.id.download_current);
				}

				// Only shows or hides the path editor; the choice is saved in onPause.
				downloadPathGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch(checkedId) {
							case R.id.download_current :
								download_path_layout.setVisibility(View.GONE);
								
								break;
								
							case R.id.download_select :
								download_path_layout.setVisibility(View.VISIBLE);
								break;
						}	
					}
				});
			}
			else if(type.equals("programinfo"))
			{
				title.setText(R.string.info_programinfo_title);
				programinfo.setVisibility(View.VISIBLE);
			}
			else if(type.equals("help"))
			{
				title.setText(R.string.info_help_title);
				help.setVisibility(View.VISIBLE);
			}
			else if(type.equals("loginInfo")) // login info
			{
				title.setText(R.string.info_logininfo_title);		
				
				String[] temp1 = {"userId"};
				// append keeps the label text already in the view in front of the id.
				id.append(Utils.getPreferences(this, "IpDisk", temp1)[0]);
								
				temp1[0] = "serviceId";
				
				if (Login.nUrl_input_type == 0) {
					ipDISK_addr.setText(Utils.getPreferences(this, "IpDisk", temp1)[0] + APPEND_ADDRESS);
				}
				else {
					ipDISK_addr.setText(Utils.getPreferences(this, "IpDisk", temp1)[0]);
				}
				
				// Through the relay, the FTP port comes from Login.minternal_ftp_port and the HTTP
				// port is shown as 0; otherwise both ports come from preferences.
				if( Login.mConnectedRelayedConnected ) {
					info_ip_disk_port.setText("FTP port : " + Login.minternal_ftp_port + ", HTTP port : ");
				} else {
					temp1[0] = "ftpPortNum";
					info_ip_disk_port.setText("FTP port : " + Utils.getPreferences(this, "IpDisk", temp1)[0] + ", HTTP port : ");
				}

				if( Login.mConnectedRelayedConnected ) {
					info_ip_disk_port.append("0");
				} else {
					temp1[0] = "httpPortNum";
					info_ip_disk_port.append(Utils.getPreferences(this, "IpDisk", temp1)[0]);
				}
				
				/**
				 * login time
				 */
				String[] temp = {"login_time_info"};
				String loginTimeInfo = Utils.getPreferences(this, "IpDisk", temp)[0];
				
				// The stored value is expected as date and time separated by a newline. If the
				// value is missing, the caught exception leaves both fields unchanged; with no
				// newline, only the date gets set.
				try
				{
					String[] loginTime = loginTimeInfo.split("\n");
					ipDISK_login_time_date.setText(loginTime[0]);
					idDisk_login_time.setText(loginTime[1]);	
				}
				catch(Exception e)
				{
					
				}
				
				
				logininfo.setVisibility(View.VISIBLE);
				
			}
			else if(type.equals("uploadpath")) {
				// initPath resets the manager's browse position before any listing. The inflated
				// header row acts as "up one level" and runs MoveDir with -1.
				ftp = new FTPManager();
				ftp.initPath();
				upperFolder = (View)View.inflate(this, R.layout.listheader, null);
				upperFolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new MoveDir().execute(-1);
					} // end onClick
				});
				
				title.setText(R.string.setting_upload_uploadpath);
				
				uploadpath.setVisibility(View.VISIBLE);
				
				path_setting = (LinearLayout)findViewById(R.id.path_setting_layout);
				selected_path_view = (EditText)findViewById(R.id.selected_path_view);
				path_button = (Button)findViewById(R.id.path_button);
				
				group = (RadioGroup)findViewById(R.id.group);

				
				String [] temp1 = {"serviceId"};
				if(Login.nUrl_input_type == 0) {
					serverAddress = Utils.getPreferences(this, "IpDisk", temp1)[0] + APPEND_ADDRESS;	
				}
				else {
					serverAddress = Utils.getPreferences(this, "IpDisk", temp1)[0];
				}
				// The saved path is looked up by the lower-cased server address.
				savedPath = getUploadPathWithId(serverAddress);

				// bt2 is preselected only when a saved path exists and is marked enabled;
				// otherwise the group keeps its layout default.
				if(savedPath != null && !savedPath.equals("")) {
					if(getUploadPathEnable(serverAddress)) {
						group.check(R.id.bt2);
						selected_path_view.setText(savedPath);
						bUploadPathAlreadySet = true;
					}
				}

				group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup arg0, int checkedId) {
						// Choosing bt1 marks the upload path disabled but leaves the stored path
						// in preferences, so choosing bt2 again can restore it.
						if(checkedId == R.id.bt1) {
							selected_path_view.setText("");
							enableUploadPathWithId(serverAddress, false);
							path_setting.setVisibility(View.GONE);
							pathListView.setVisibility(View.GONE);
						}
						else {
							if(savedPath != null && !savedPath.equals("")) {
								selected_path_view.setText(savedPath);
								enableUploadPathWithId(serverAddress, true);
							}
							
							path_setting.setVisibility(View.VISIBLE);
							path_button.setEnabled(true);
						}
					}
					
				});

				// Restarts browsing from the root, since -2 lists the top folder. The button stays
				// disabled until a listing fails or the radio group switches back to bt2.
				path_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						path_button.setEnabled(false);
						listAdapter.depth = 0;
						ftp.initPath();
						new MoveDir().execute(-2);
					}
				});
				
				pathListView = (ListView)findViewById(R.id.path_select_listview);
				pathListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// While the header row is attached it takes position 0, so tapping
						// position 3 opens serverPathList index 2.
						int idx = position;
						if ( listAdapter.bUpperFolder == true ) {
							idx = position - 1;
						}
						new MoveDir().execute(idx);
					}
				});
				
				// The picker's first visibility follows the radio button preselected above.
				if(group.getCheckedRadioButtonId() == R.id.bt1) {
					path_setting.setVisibility(View.GONE);
					pathListView.setVisibility(View.GONE);
				}
				else {
					path_setting.setVisibility(View.VISIBLE);
					pathListView.setVisibility(View.VISIBLE);
				}
				
				// The adapter wraps the same serverPathList that MoveDir refills.
				listAdapter = new IpdiskPathSelectAdapter(this, serverPathList);
				pathListView.setAdapter(listAdapter);		
			}

		}
	}
	/**
	 * Upload-path preferences are keyed by the lower-cased server address, so addresses that
	 * differ only in case share one entry.
	 */
	public String getUploadPathWithId(String ipdiskname) {
		return Utils.getPreference_uploadPath(this, ipdiskname.toLowerCase());
	}
	
	public void setUploadPathWithId(String ipdiskname , String path) {
		String id = ipdiskname.toLowerCase();
		Utils.setPreference_uploadPath(this, id, path);
	}
	
	public void enableUploadPathWithId(String ipdiskname, boolean bEnable) {
		String id = ipdiskname.toLowerCase();
		Utils.enablePreference_uploadPath(this, id, bEnable);
	}
	
	public boolean getUploadPathEnable(String ipdiskname) {
		return Utils.getPrefrence_uploadPath_Enabled(this, ipdiskname.toLowerCase());
	}
	
	/**
	 * Receives the row's index in serverPathList from the adapter's select button. Done stores and
	 * enables the path, then closes the screen; Cancel puts the current folder back in the view.
	 */
	@Override
	public void SelectedIndex(int idx) {
		FTPFile file = serverPathList.get(idx);
		// E.g. current folder /photos and entry trip give /photos/trip.
		selectedPath = ftp.getFtpPath() + "/" + file.getName();
		selected_path_view.setText(selectedPath);
		
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
		String message = getString(R.string.upload_path_prefix) + " \"" + selectedPath + "\"" + getString(R.string.upload_path_postfix);
		confirmDialog.setMessage(message).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selected_path_view.setText(ftp.getFtpPath());
			}
		}).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setUploadPathWithId(serverAddress, selectedPath );
				enableUploadPathWithId(serverAddress, true);
				finish();
			}
		}).show();		
	}
	
	/**
	 * Each MoveDir opens this indeterminate dialog in onPreExecute and dismisses it in
	 * onPostExecute.
	 */
	private void loadingMessage() {
		progress = ProgressDialog.show(this, "", getString(R.string.loading_massage) , true);
	}
	
	@Override
	public void onClick(View v)
	{
		// The back image and the title both close the screen.
		switch(v.getId())
		{
			case R.id.info_back_img:
			case R.id.info_title_text:
				finish();
			break;
		}	
	}
	
	@Override
	public void onBackPressed() {
		// With a custom download folder chosen, a blank path blocks leaving. The base path is put
		// back and selected, and the activity stays open.
		if( type.equals("downpath") && downloadPathGroup.getCheckedRadioButtonId() == R.id.download_select) {
			if(path.getText().toString().trim().length() == 0) {
				Toast.makeText(this, getResources().getString(R.string.info_pathnolength_massage), Toast.LENGTH_SHORT).show();
				path.setText(R.string.info_downpath_basepath);
				path.setSelection(0,  path.getText().length());
				return;
			}
		}

		// While the folder list is showing, back climbs one level per press until depth 1 and then
		// leaves. When the list is hidden, the FTP connection is closed here.
		if(type.equals("uploadpath")) {
			if(pathListView.getVisibility() == View.VISIBLE) {
				if ( ftp.getDepth() > 1 ) {
					new MoveDir().execute(-1);
					return;
				}
			}
			else if ( ftp != null ) {
				ftp.disconnect();
				ftp = null;
			}
		}
		
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(type != null)
		{
			// Settings are saved only when the activity is really finishing, not on every pause.
			if(isFinishing())
			{
				if(type.equals("logininfo"))
				{
				}
				else if(type.equals("downpath"))
				{
					// An empty downpath is what the downpath screen reads as "use the current
					// folder".
					if(downloadPathGroup.getCheckedRadioButtonId() == R.id.download_current) {
						HashMap<String, String> temp = new HashMap<String, String>();
						temp.put("downpath", "");
						Utils.setPreferences(this, "IpDisk", temp);		
					}
					else {
						HashMap<String, String> temp = new HashMap<String, String>();
						String originalPath = path.getText().toString();

						// rebuild the path under /sdcard/ without empty segments
						StringBuilder path_builds = new StringBuilder("/sdcard/");
						
						// Empty segments are skipped, so "a//b" gives /sdcard/a/b and "/a" gives
						// /sdcard/a. split drops trailing empties, so "a/b/" also gives
						// /sdcard/a/b, and an empty field gives just /sdcard/.
						String[] directories = originalPath.split("/");
						

						if ( directories != null && directories.length > 0 ) {
							for ( int i = 0; i < directories.length; i++ ) {
								if ( directories[i].length() > 0 ) {
									path_builds.append(directories[i]);
									
									if ( i < directories.length - 1) {
										path_builds.append("/");
									}
								}
							}
						}
						
						temp.put("downpath", path_builds.toString());
						Utils.setPreferences(this, "IpDisk", temp);	
					}

				}
				else if(type.equals("programinfo"))
				{
				}
				else if(type.equals("help"))
				{
				}
				else if ( type.equals("uploadpath")) {
					// The connection is closed when finishing by any route, including the back
					// image.
					if ( ftp != null ) {
						ftp.disconnect();
						ftp = null;
					}
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Returns true only when the filtered text is empty or exactly "/". A single-space result
	 * shows the empty-path message; any other result is shown in front of the path-error message.
	 * A false result makes the watcher drop the inserted characters.
	 */
	private boolean checkPath(String originalPath) {
		boolean bValue = false;
		
		String filteredPath = Utils.stringFilter(originalPath, " ");
		
		if(filteredPath.length() != 0 && filteredPath.equals(" "))
		{
			Toast.makeText(this, getResources().getString(R.string.info_pathnolength_massage), Toast.LENGTH_LONG).show();
		}
		else if(filteredPath.length() != 0 && !filteredPath.equals("/"))
		{
			Toast.makeText(this, filteredPath+getResources().getString(R.string.info_patherror_massage) , Toast.LENGTH_LONG).show();
		} else {
			bValue = true;
		}
		
		return bValue;
	}
	
	/**
	 * Lists a folder off the UI thread. The argument chooses the move: -1 goes up one level, -2
	 * lists the root, and any other value opens that index of serverPathList. Only directories are
	 * kept. Any exception yields false, which shows a network-error toast and re-enables the path
	 * button.
	 */
	private class MoveDir extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingMessage();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				if ( params[0] == -1 ) {
					FTPFile[] files = ftp.moveDir();

					serverPathList.clear();
					
					for ( int i = 0; i < files.length; i++ ) {
						if ( files[i].isDirectory() ) {
							serverPathList.add(files[i]);
						}
					}
				}
				else if ( params[0] == -2 ) {
					FTPFile[] files = ftp.moveDir("");
					
					if ( files != null ) {
						serverPathList.clear();
						
						for ( int i = 0; i < files.length; i++ ) {
							if ( files[i].isDirectory() ) {
								serverPathList.add(files[i]);
							}
						}
					}
					
					// Resets the browse state after the root listing; onPostExecute then reads
					// depth and path from this reset state.
					ftp.initPath();
				}
				else {
					@SuppressWarnings("unused")
					String strFileName = serverPathList.get(params[0]).getName();
					
					// When the language resource is not "korea", the name's euc-kr bytes are
					// re-read as UTF-8. The folder is entered only if that text holds no '?';
					// otherwise the list is just redrawn unchanged.
					if( !getString(R.string.language).equals("korea") )
					{
						String filename = new String(serverPathList.get(params[0]).getName().getBytes("euc-kr"),"utf-8");
						
						if( !filename.contains("\u003F") )
						{
							FTPFile[] files = ftp.moveDir(serverPathList.get(params[0]).getName());

							if ( files != null ) {
								serverPathList.clear();
								
								for ( int i = 0; i < files.length; i++ ) {
									if ( files[i].isDirectory() ) {
										serverPathList.add(files[i]);
									}
								}
							}
						}
					}
					else
					{
						FTPFile[] files = ftp.moveDir(serverPathList.get(params[0]).getName());

						if ( files != null ) {
							serverPathList.clear();
							
							for ( int i = 0; i < files.length; i++ ) {
								if ( files[i].isDirectory() ) {
									serverPathList.add(files[i]);
								}
							}
						}						
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// On success the header row follows the depth: it is removed at depth 1 and added at
			// any deeper level.
			if ( result.booleanValue() ) {
				listAdapter.depth = ftp.getDepth();
				
				if ( ftp.getDepth() == 1 ) {
					if ( pathListView.getHeaderViewsCount() > 0 ) {
						listAdapter.bUpperFolder = false;
						pathListView.removeHeaderView(upperFolder);
					}
				}
				else {
					if ( pathListView.getHeaderViewsCount() <= 0 ) {
						listAdapter.bUpperFolder = true;
						// The adapter is detached around addHeaderView to follow the older
						// ListView rule that headers be added before an adapter is set.
						pathListView.setAdapter(null);
						pathListView.addHeaderView(upperFolder);
						pathListView.setAdapter(listAdapter);
					}
				}
				
				// After a move the view shows the folder now being browsed, not the chosen path.
				selected_path_view.setText(ftp.getFtpPath());
				listAdapter.setContent(serverPathList);
				listAdapter.notifyDataSetChanged();
				
				if ( pathListView.getVisibility() != View.VISIBLE) {
					pathListView.setVisibility(View.VISIBLE);
				}
				
				pathListView.setFocusable(true);
				progress.dismiss();
			}
			else {
				progress.dismiss();
				Toast.makeText(this_context, R.string.logo_error_neterror, Toast.LENGTH_SHORT).show();
				path_button.setEnabled(true);
			}
		}
	}
}
