/*
 * Shows a modal dialog in one of two roles, chosen by the type passed to the constructor. Types 1
 * and 2 are folder pickers: type 1 browses directories on the FTP server through FTPManager, and
 * type 2 browses local storage through LocalManager. Every navigation step runs the inner
 * AsyncTask, which lists a folder in the background, keeps only its directories and sorts them.
 * Its post-execute step then shows or hides the "upper folder" header and refreshes the adapter.
 * Types 0, 10 and 11 are plain message dialogs whose buttons run the listeners given to the
 * constructor, and the host context must implement SelectedFolderNotifier to receive the picked
 * path.
 */
package com.ralretec.ipdisk.publicfunc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.main.setting.IpdiskPathSelectAdapter;
import com.ralretec.ipdisk.main.setting.LocalPathSelectAdapter;
import com.ralretec.ipdisk.main.setting.SelectedFolderNotifier;
import com.ralretec.ipdisk.publicfunc.files.LocalManager;
import com.ralretec.ipdisk.publicfunc.network.FTPManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class MgrPopup extends Dialog{


	
	/**
	 * Value of the shared mode field meaning "go back to the storage choice list" instead of
	 * showing a folder's contents; viewUpDate checks for it.
	 */
	private final int VIEW_UPDATE_WITH_EXTERNAL_VIRTUAL_LIST = 3;
	
    private ListView NaviListView = null;
    private IpdiskPathSelectAdapter NaviAdapter = null;
    private LocalPathSelectAdapter NaviAdapter2 = null;
    private ProgressBar progress;
    /**
     * Directories of the current FTP folder. Each listing replaces this list, so list positions
     * always refer to the most recent load.
     */
    private List<FTPFile> ServerList = new ArrayList<FTPFile>();
    /**
     * Directories of the current local folder; replaced on every local listing, like ServerList.
     */
    private List<File> LocalList = new ArrayList<File>();
    private Context mcontext;
    /**
     * Internal storage root handed to LocalManager in transferFileStart.
     */
    private String localRoot = "/sdcard";
	private FTPManager ftp = null;
	private LocalManager local = null;

	private View upperFolder = null;
	private ImageView mTitleIcon=null;
	private TextView mTitleText=null;
	
	private TextView mTitle;
	private TextView mDesc;
	private Button mBtnPositive;
	private Button mBtnNeutral;
	private Button mBtnNegative;
	private Button mBtnSelPath;
	private View.OnClickListener mPositive;
	private View.OnClickListener mNeutral;
	private TextView mCurrentPath = null;
	private Handler handler;
    /**
     * Dialog role: 1 and 2 pick a folder, while 0, 10 and 11 show a message with buttons.
     * onCreate, transferFileStart and the AsyncTask all branch on it.
     */
    private int mType;
    /**
     * Written by the background task and read on the UI thread: 0 loads the root, -1 moves up, 1
     * opens an entry, and VIEW_UPDATE_WITH_EXTERNAL_VIRTUAL_LIST shows the storage choice.
     */
    private int mode=0;
    private SelectedFolderNotifier noti = null;
    /**
     * Storage passed to LocalManager.setCurrentMode: 0 for internal, 1 for the external SD card.
     */
    private int lSDCARD_MODE=0;

    public MgrPopup(Context context,int type) {
    		super(context, android.R.style.Theme_Translucent_NoTitleBar);
    		mcontext = context;
    		mType = type;
    		// With cancel turned off, the dialog's own back handling does not close it;
    		// onBackPressed below dismisses it explicitly.
    		setCancelable(false);
    }
    public MgrPopup(Context context,int type,View.OnClickListener positive) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mcontext = context;
		mType = type;
		this.mPositive = positive;
		setCancelable(false);
}
    public MgrPopup(Context context,int type,View.OnClickListener positive,View.OnClickListener neutral) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mcontext = context;
		mType = type;
		this.mPositive = positive;
		this.mNeutral = neutral;
		setCancelable(false);
}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
		
    		// A transparent window background plus a 0.5 dim behind lets the layout draw its own
    		// frame over a darkened screen.
    		getWindow().setBackgroundDrawable(new ColorDrawable(0));

    		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
    		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    		lpWindow.dimAmount = 0.5f;
    		getWindow().setAttributes(lpWindow);

		
		handler = new Handler();
		// The context must implement SelectedFolderNotifier, or this cast throws; the Select
		// button reports the chosen path through it.
		noti = (SelectedFolderNotifier)mcontext;
		switch(mType) {
		case 1:
			setContentView(R.layout.alertdialog_popuplist);
			mTitleIcon = (ImageView) findViewById(R.id.titleicon);
			mTitleIcon.setImageResource(R.drawable.ic_tansfer_upload);
			mTitleText = (TextView) findViewById(R.id.textView_poplist_title_real);
			mTitleText.setText(R.string.folder_select_upload);
			mCurrentPath = (TextView) findViewById(R.id.currentpath);
			progress = (ProgressBar) findViewById(R.id.progressBar);
			NaviListView = (ListView)findViewById(R.id.navi_listview);
			NaviAdapter = new IpdiskPathSelectAdapter(mcontext, ServerList, 1);
			
			NaviListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> list, View view, int position, long id) {
					int selectedPosition = 0;
					// When the upper-folder header is attached, it takes list position 0, so
					// entries shift by one. For example, tapping position 3 opens ServerList index
					// 2.
					if (NaviAdapter.bUpperFolder) {
						selectedPosition = position - 1;
					} else {
						selectedPosition = position;
					}
					
					new MoveDirForSelect().execute(selectedPosition);
				}
			});
			
			// The header view is only inflated here. The post-execute step attaches or removes it
			// depending on how deep the current folder is.
			upperFolder = View.inflate(mcontext, R.layout.listheader, null);
			upperFolder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					new MoveDirForSelect().execute(-1);
				}
			});	
			
			progress.setVisibility(View.INVISIBLE);
			
			// Must run after the list view and adapters exist, because it binds the adapter and
			// starts the first root listing.
			transferFileStart();
			mBtnSelPath = (Button) findViewById(R.id.button_Popup_Select);
			mBtnSelPath.setText(R.string.transfer_select_path);
			mBtnSelPath.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reports the FTP folder that is currently open, not a tapped row.
					noti.SelectedIndex(ftp.getFtpPath2());
	                dismiss();
				}
			});
			break;
		case 2:
			setContentView( R.layout.alertdialog_popuplist );
			mTitleIcon = (ImageView) findViewById(R.id.titleicon);
			mTitleIcon.setImageResource(R.drawable.ic_tansfer_download);
			mCurrentPath = (TextView) findViewById(R.id.currentpath);
			mTitleText = (TextView) findViewById(R.id.textView_poplist_title_real);
			mTitleText.setText(R.string.folder_select_download);
			progress = (ProgressBar) findViewById(R.id.progressBar);
			NaviListView = (ListView)findViewById(R.id.navi_listview);
			NaviAdapter = new IpdiskPathSelectAdapter(mcontext, LocalList, 1);
			NaviAdapter2 = new LocalPathSelectAdapter(mcontext, LocalList);
			NaviListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> list, View view, int position, long id) {
					int selectedPosition = 0;
					
					// With the header attached, the position shifts by one, as in the FTP picker.
					if (NaviAdapter2.bUpperFolder) {
						selectedPosition = position - 1;
					} else {
						// At the top level with an external SD card, the rows are storage choices
						// rather than folders. Row 0 selects internal storage and any other row
						// selects external storage. The path is reset to that storage's root, and
						// -2 then lists it.
						if (Global.externalSDCardRoot != null) {
							if (position == 0) {
								lSDCARD_MODE = 0;
							} else {
								lSDCARD_MODE = 1;
							}
							local.setCurrentMode(lSDCARD_MODE);
							local.setPathToRoot();
							selectedPosition = -2;
						} else {
							lSDCARD_MODE = 0;
							local.setCurrentMode(lSDCARD_MODE);
							selectedPosition = position;
						}
					}
					new MoveDirForSelect().execute(selectedPosition);
				}
			});
			
			upperFolder = View.inflate(mcontext, R.layout.listheader, null);
			upperFolder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					new MoveDirForSelect().execute(-1);
				}
			});			
			
			progress.setVisibility(View.INVISIBLE);
			
			transferFileStart();
			mBtnSelPath = (Button) findViewById(R.id.button_Popup_Select);
			mBtnSelPath.setText(R.string.transfer_select_path);
			mBtnSelPath.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Returns the local folder currently shown.
					noti.SelectedIndex(local.getPath());
	                dismiss();
				}
			});
			break;
		case 10:
			setContentView(R.layout.alertdialog_default);
			mTitleIcon = (ImageView) findViewById(R.id.titleicon);
			mTitleIcon.setImageResource(R.drawable.ic_tansfer_download);
			mTitle = (TextView) findViewById(R.id.textView_Popup_title);
			mDesc = (TextView) findViewById(R.id.textView_Popup_msg);
			mBtnPositive = (Button) findViewById(R.id.button_Popup_OK);
			mBtnPositive.setText(R.string.download);
			mBtnPositive.setOnClickListener(mPositive);
			mBtnNeutral = (Button) findViewById(R.id.button_Popup_neutral);
			mBtnNeutral.setText(R.string.browse);
			mBtnNeutral.setOnClickListener(mNeutral);
			// Type 10 is a download prompt without the Browse button; type 11 shows the same
			// layout with Browse visible.
			mBtnNeutral.setVisibility(View.GONE);
			break;
		case 0:
			setContentView(R.layout.alertdialog_default);
			mTitleIcon = (ImageView) findViewById(R.id.titleicon);
			mTitleIcon.setImageResource(R.drawable.ic_tansfer_upload);
			mTitle = (TextView) findViewById(R.id.textView_Popup_title);
			mDesc = (TextView) findViewById(R.id.textView_Popup_msg);
			mBtnPositive = (Button) findViewById(R.id.button_Popup_OK);
			mBtnPositive.setText(R.string.upload);
			mBtnPositive.setOnClickListener(mPositive);
			mBtnNeutral = (Button) findViewById(R.id.button_Popup_neutral);
			mBtnNeutral.setText(R.string.browse);
			mBtnNeutral.setOnClickListener(mNeutral);
			break;
		case 11:
			setContentView(R.layout.alertdialog_default);
			mTitleIcon = (ImageView) findViewById(R.id.titleicon);
			mTitleIcon.setImageResource(R.drawable.ic_tansfer_download);
			mTitle = (TextView) findViewById(R.id.textView_Popup_title);
			mDesc = (TextView) findViewById(R.id.textView_Popup_msg);
			mBtnPositive = (Button) findViewById(R.id.button_Popup_OK);
			mBtnPositive.setText(R.string.download);
			mBtnPositive.setOnClickListener(mPositive);
			mBtnNeutral = (Button) findViewById(R.id.button_Popup_neutral);
			mBtnNeutral.setText(R.string.browse);
			mBtnNeutral.setOnClickListener(mNeutral);
			break;
		}
		
		mBtnNegative = (Button) findViewById(R.id.button_Popup_Cancel);
		// Picker layouts keep their own label on this button; only the message dialogs relabel it
		// Cancel.
		if(mType != 2 && mType != 1)
			mBtnNegative.setText(R.string.cancel);
		mBtnNegative.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling clears any upload path already stored in Global.
				Global.UserUploadPath = "";
				dismiss();
			}
		});
    }
    
    /**
     * Closes the dialog and joins the current folder with the name of the entry at index. Mode 0
     * reads the FTP list and any other mode reads the local list. An index past the end falls back
     * to entry 0, so with three entries, index 5 yields entry 0's name; the list therefore needs
     * at least one entry.
     */
    public String SelectedPathResult(int index, int mode) {
    		dismiss();
    		
    		String path = null;
    		
		if (mode == 0) {
			int selectedPosition = index;
			if (ServerList.size() <= selectedPosition)
				selectedPosition = 0;
			path = ftp.getFtpPath2() + "/" + ServerList.get(selectedPosition).getName();
		} else {
			int selectedPosition = index;
			if (LocalList.size() <= selectedPosition)
				selectedPosition = 0;
			path = local.getPath() + "/" + LocalList.get(selectedPosition).getName();
		}
		
		return path;
    }

    
    public void setTitleText(String msg) {
    		mTitle.setText(msg);
    }
    
    public void setDescText(String msg) {
		mDesc.setText(msg);
    }
    
    /**
     * Resets the picker to its root and starts the first listing with -2. Type 1 reuses any
     * existing FTPManager but resets its path and depth. Every other type builds a new
     * LocalManager that starts in internal mode.
     */
    public void transferFileStart() {
		if (mType == 1) {
			if (ftp == null)
				ftp = new FTPManager();
			ftp.initPath();
			NaviAdapter.bUpperFolder = false;
			NaviListView.setAdapter(NaviAdapter);
			NaviAdapter.depth = 0;
			new MoveDirForSelect().execute(-2);
		} else {
			// The external SD root may be null when no card was found; LocalManager receives that
			// null as is.
			local = new LocalManager(localRoot, Global.externalSDCardRoot == null ? null : Global.externalSDCardRoot);
			NaviAdapter2.bUpperFolder = false;
			NaviListView.setAdapter(NaviAdapter2);
			lSDCARD_MODE = 0;
			local.setCurrentMode(lSDCARD_MODE);
			local.setPathToRoot();
			new MoveDirForSelect().execute(-2);
		}
	}
	
	// Argument: -1 moves one folder up, -2 loads the root, anything else opens that list entry
	private class MoveDirForSelect extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingMessage();
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			mode = 0;
			try {
				if (mType == 1) {
					if (params[0] == -1) {
						FTPFile[] ftpList = ftp.moveDir();
						// A null listing leaves the previous ServerList in place, so the view
						// redraws the old folder.
						if (ftpList != null) {
							ServerList = new ArrayList<FTPFile>();
							for (int i = 0; i < ftpList.length; i++) {
								if (ftpList[i].isDirectory()) {
									ServerList.add(ftpList[i]);
								}
							}
						}
					} else if (params[0] == -2) {
						FTPFile[] ftpList = ftp.moveDir("");
						if (ftpList != null) {
							ServerList = new ArrayList<FTPFile>();
							for (int i = 0; i < ftpList.length; i++) {
								if (ftpList[i].isDirectory()) {
									ServerList.add(ftpList[i]);
								}
							}
						}
						// After the root is listed, the FTP path state is reset again, matching
						// what transferFileStart does before it starts this task.
						ftp.initPath();
					} else {
						ServerList.get(params[0]).getName();
						// Only builds whose language resource is "korea" open the folder directly.
						// Other builds check the name first.
						if (mcontext.getString(R.string.language).equals("korea")) {
							FTPFile[] ftpList = ftp.moveDir(ServerList.get(params[0]).getName());
							if (ftpList != null) {
								ServerList = new ArrayList<FTPFile>();
								for (int i = 0; i < ftpList.length; i++) {
									if (ftpList[i].isDirectory()) {
										ServerList.add(ftpList[i]);
									}
								}
							}
						} else {
							// Folder names that don't survive the euc-kr to utf-8 round trip are not opened
							String temp = new String(ServerList.get(params[0]).getName().getBytes("euc-kr"), "utf-8");
							// A '?' in the re-decoded name marks a folder that is left unopened,
							// and the list stays unchanged.
							if (!temp.contains("?")) {	
								FTPFile[] ftpList = ftp.moveDir(ServerList.get(params[0]).getName());
								if (ftpList != null) {
									ServerList = new ArrayList<FTPFile>();
									for (int i = 0; i < ftpList.length; i++) {
										if (ftpList[i].isDirectory()) {
											ServerList.add(ftpList[i]);
										}
									}
								}
							}
						}
					}
				} else {
					if (params[0] == -1) {
						mode = -1;
						if (Global.externalSDCardRoot != null) {
							String path = local.getPath();
							// Moving up from the root of internal storage, "/sdcard" or the
							// external card does not leave the storage. The task returns at once
							// with the storage-choice mode and lists nothing.
							if (path.equals(Global.internalSDCardPath) || path.equals("/sdcard") || path.equals(Global.externalSDCardRoot)) {
								mode = VIEW_UPDATE_WITH_EXTERNAL_VIRTUAL_LIST;
								return true;
							}
						}
						File[] fileList = local.moveDir();
						LocalList = new ArrayList<File>();
						// Unlike the FTP branch, the local list is always replaced, so a null
						// listing shows an empty folder.
						if (fileList != null) 
							for (int i = 0; i < fileList.length; i++) {
								if (fileList[i].isDirectory()) {
									LocalList.add(fileList[i]);
								}
							}
					} else if (params[0] == -2) {
						File[] fileList = local.moveDir();
						LocalList = new ArrayList<File>();
						if (fileList != null) 
							for (int i = 0; i < fileList.length; i++) {
								if (fileList[i].isDirectory()) {
									LocalList.add(fileList[i]);
								}
							}
					} else {
						mode = 1;
						// Reads the entry name from the list before that list is replaced by the
						// new folder's contents.
						File[] fileList = local.moveDir(LocalList.get(params[0]).getName());
						LocalList = new ArrayList<File>();
						if (fileList != null) 
							for (int i = 0; i < fileList.length; i++) {
								if (fileList[i].isDirectory()) {
									LocalList.add(fileList[i]);
								}
							}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			// Sorting happens only after a listing succeeds, using the Utils helpers with sort key
			// 0.
			if (mType == 1) {
				if (ServerList != null)
					ServerList = Utils.ftpSort(ServerList,0);
			} else {
				if (LocalList != null)
					LocalList = Utils.fileSort(LocalList,0);
				
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				if (mType == 1) {
					NaviAdapter.depth = ftp.getDepth();
					// FTP depth 1 is the top folder, so the upper-folder header is removed there
					// and attached at any deeper level.
					if (ftp.getDepth() == 1) {
						if (NaviListView.getHeaderViewsCount() > 0) {
							NaviAdapter.bUpperFolder = false;
							NaviListView.removeHeaderView(upperFolder);
						}	
					} else {
						if (NaviListView.getHeaderViewsCount() <= 0) {
							NaviAdapter.bUpperFolder = true;
							// The adapter is detached before the header is added and then
							// reattached, because ListView expects headers to be in place before
							// setAdapter.
							NaviListView.setAdapter(null);
							NaviListView.addHeaderView(upperFolder);
							NaviListView.setAdapter(NaviAdapter);
						}
					}

					String ftpPath = mcontext.getResources().getString(R.string.path_display) + " " + ftp.getFtpPath2();
					mCurrentPath.setText(ftpPath);
					NaviAdapter.setContent(ServerList);
					NaviListView.setFocusable(true);
					progress.setVisibility(View.INVISIBLE);
					// Selection is allowed only from depth 3 onward. For example, depth 2 disables
					// the button and depth 3 enables it.
					if (ftp.getDepth() > 2) {
						mBtnSelPath.setEnabled(true);
						mBtnSelPath.setBackgroundResource(R.drawable.button_draw);
					} else {
						mBtnSelPath.setEnabled(false);
						mBtnSelPath.setBackgroundResource(R.drawable.button_disabled);
					}
					NaviAdapter.notifyDataSetChanged();
				} else {
					((MainActivity) mcontext).runOnUiThread(new Runnable() {
						public void run() {
							if (Global.externalSDCardRoot != null) {
								// With an external card, only the storage-choice list hides the
								// header; every real folder shows it, including a storage root.
								if (mode == VIEW_UPDATE_WITH_EXTERNAL_VIRTUAL_LIST) {
									NaviAdapter2.bUpperFolder = false;
									if (NaviListView.getHeaderViewsCount() > 0) {
										NaviListView.removeHeaderView(upperFolder);
									}
								} else {
									NaviAdapter2.bUpperFolder = true;
									if (NaviListView.getHeaderViewsCount() <= 0) {
										NaviListView.setAdapter(null);
										NaviListView.addHeaderView(upperFolder);
										NaviListView.setAdapter(NaviAdapter2);
									}
								}
							} else {
								// Without an external card, local depth 2 counts as the top folder
								// and has no header.
								if (local.getDepth() == 2) {
									NaviAdapter2.bUpperFolder = false;
									if (NaviListView.getHeaderViewsCount() > 0) {
										NaviListView.removeHeaderView(upperFolder);
									}
								} else {
									NaviAdapter2.bUpperFolder = true;
									if (NaviListView.getHeaderViewsCount() <= 0) {
										NaviListView.setAdapter(null);
										NaviListView.addHeaderView(upperFolder);
										NaviListView.setAdapter(NaviAdapter2);
									}
								}
							}
							viewUpDate(mode);
						}
					});
				}
			} else {
				// On failure the lists stay as they were and only the spinner is hidden.
				progress.setVisibility(View.INVISIBLE);
			    Toast.makeText(mcontext, R.string.folder_loading_fail, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	private void loadingMessage() {
		progress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Redraws the local picker. In storage-choice mode it shows the bare path label and sets the
	 * adapter's external-storage flag with null content. It also resets the path to the root and
	 * disables Select, since no folder is open. Otherwise it shows LocalList and enables Select.
	 */
	private void viewUpDate(int mode) {
		String current = null;
		
		if (mode == VIEW_UPDATE_WITH_EXTERNAL_VIRTUAL_LIST) {
			current = mcontext.getResources().getString(R.string.path_display);
			mCurrentPath.setText(current);
			NaviAdapter2.bisExternalStorageMode = true;
			NaviAdapter2.setContent(null);
			NaviListView.setFocusable(true);
			NaviListView.startLayoutAnimation();
			local.setPathToRoot();
			progress.setVisibility(View.INVISIBLE);
			mBtnSelPath.setEnabled(false);
			mBtnSelPath.setBackgroundResource(R.drawable.button_disabled);
			NaviAdapter2.notifyDataSetChanged();
		} else {
			NaviAdapter2.bisExternalStorageMode = false;
			String path = local.getPath();
			if (local.getCurrentMode() == 1) {
				// Swaps the storage root for a short label in the shown path. For example, with an
				// external root of "/storage/ext", the path "/storage/ext/Music" displays as
				// "External SD/Music".
				if (path.startsWith(Global.externalSDCardRoot)) {
					path = path.replace(Global.externalSDCardRoot, "External SD");
				}
			} else {
				if (path.startsWith(Global.internalSDCardPath)) {
					path = path.replace(Global.internalSDCardPath, "sdcard");
				}
			}
			current = mcontext.getResources().getString(R.string.path_display) + " " + path;
			mCurrentPath.setText(current);
			NaviAdapter2.setContent(LocalList);
			NaviListView.setFocusable(true);
			NaviListView.startLayoutAnimation(); 
			progress.setVisibility(View.INVISIBLE);
			mBtnSelPath.setEnabled(true);
			mBtnSelPath.setBackgroundResource(R.drawable.button_draw);
			Log.d("jiytest", "!VIEW_UPDATE_WITH_EXTERNAL_VIRTUAL_LIST");
			NaviAdapter2.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The dialog is not cancelable, so the base back handling leaves it open; this explicit
		// dismiss is what closes it.
		dismiss();
	}
}
