/*
 * Runs the main file-browser screen. A ViewPager shows a server file list (reached over FTP
 * through FTPManager) and a local storage list side by side, with image-only dummy pages at both
 * ends so that swiping wraps around. Background tasks (MoveDir, refresh, refreshLocal, Del,
 * Rename, makeDir, MoveSearchedDir) fill the shared Global.serverList and Global.localList, then
 * hand off to viewUpDate on the UI thread, which sorts, indexes and redraws either the list in
 * front or, in cross-refresh mode, the other one. FTPMODE records which list is in front and
 * steers every menu action, click and Back press. A popup menu, sub-menu dialogs and a right
 * sliding panel (file move, music player, file search) sit on top, and mbIsTaskInRunning lets only
 * one folder-changing task run at a time.
 */
package com.ralretec.ipdisk.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.login.LoginActivity;
import com.ralretec.ipdisk.main.music_player.Music_Controller;
import com.ralretec.ipdisk.main.music_player.Music_Data;
import com.ralretec.ipdisk.main.music_player.Music_Utils;
import com.ralretec.ipdisk.main.secure_url.Secure_Utils;
import com.ralretec.ipdisk.main.secure_url.secureURLDialog;
import com.ralretec.ipdisk.publicfunc.network.URLParams;
import com.ralretec.ipdisk.main.thumb.NanoHttpd;
import com.ralretec.ipdisk.publicfunc.network.FTPManager;
import com.ralretec.ipdisk.publicfunc.files.ExtSDCard_manager;
import com.ralretec.ipdisk.publicfunc.files.FileCount;
import com.ralretec.ipdisk.publicfunc.files.FileSearchController;
import com.ralretec.ipdisk.publicfunc.files.LocalManager;
import com.ralretec.ipdisk.main.setting.SelectedFolderNotifier;
import com.ralretec.ipdisk.main.setting.SettingActivity;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.offline_mode.Offline_DBHelper;
import com.ralretec.ipdisk.offline_mode.Offline_Utils;
import com.ralretec.ipdisk.publicfunc.MoveHandler;
import com.ralretec.ipdisk.publicfunc.PermDialog;
import com.ralretec.ipdisk.publicfunc.ProgressShow;
import com.ralretec.ipdisk.publicfunc.RemoteControlReceiver;
import com.ralretec.ipdisk.publicfunc.Utils;
import com.ralretec.ipdisk.publicfunc.multimedia.ImageActivity;
import com.ralretec.ipdisk.publicfunc.multimedia.ImageGallery;
// The lists and paths below are Global's fields, shared with LoginActivity, ProgressShow and the rest.
import static com.ralretec.ipdisk.publicfunc.Global.serverList;
import static com.ralretec.ipdisk.publicfunc.Global.localList;
import static com.ralretec.ipdisk.publicfunc.Global.ftpPath;
import static com.ralretec.ipdisk.publicfunc.Global.externalSDCardRoot;
import static com.ralretec.ipdisk.publicfunc.Global.getExternalWritableDirForKitKatDefault;
import static com.ralretec.ipdisk.publicfunc.Global.externalWritableDirForKitKat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.Util;

public class MainActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SelectedFolderNotifier {
	public String getCurrentLocalPath() {
		return local.getPath();
	}
	/**
	 * Shows one of three item dialogs: mode 1 is sort, 2 is edit and 3 is upload. Any other mode
	 * returns without showing a dialog. The row the user picks is turned into a menu id that
	 * runSelectedMenu carries out. The mode is also stored in mtitleId, because the click listener
	 * reads it from there.
	 */
	public void callSubMenu(int mode) {
		final int submode = mode;
		mtitleId = mode;
		final String[] submenu_sort = { getString(R.string.menu_sort_name), getString(R.string.menu_sort_size), getString(R.string.menu_sort_date), getString(R.string.menu_sort_date_oldest), getString(R.string.menu_sort_type_str) };
		final String[] submenu_edit;
		// Rename is offered only when exactly one row of the list in front is checked.
		// enabled_rename is a field so that the click listener later knows which layout of the
		// edit list it showed.
		enabled_rename = false; String[] submenu_upload;
		if (FTPMODE) {
			if (serverAdapter.getCheckList().size() == 1)
				enabled_rename = true;
		}
		else {
			if (localAdapter.getCheckList().size() == 1)
				enabled_rename = true;
		}

		// The edit list shifts by one when rename is absent. With rename, index 0 is rename and
		// index 2 is delete; without it, index 0 is make-folder and index 1 is delete.
		if (enabled_rename) {
			submenu_edit = new String[]{getString(R.string.menu_rename), getString(R.string.menu_makedir), getString(R.string.menu_del)};
		} else {
			submenu_edit = new String[]{getString(R.string.menu_makedir), getString(R.string.menu_del) };
		}
		submenu_upload = new String[] { getString(R.string.menu_upload_seleted), getString(R.string.menu_upload_gallery), getString(R.string.menu_upload_pic), getString(R.string.menu_upload_movie) };

		int servertitle;
		final String[] strItems;
		switch (submode) {
		case 1:
			servertitle = R.string.menu_filesort;
			strItems = submenu_sort;
			break;
		case 2:
			servertitle = R.string.menu_filedit;
			strItems = submenu_edit;
			break;
		case 3:
			servertitle = R.string.menu_upload;
			strItems = submenu_upload;
			break;
		default:
			return;
		}

		AlertDialog.Builder MenuDialog = new AlertDialog.Builder(this);
		MenuDialog.setTitle(servertitle);
		MenuDialog.setItems(strItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// whichButton is a row index in the item list shown above, so it is mapped back to
				// a menu id for each mode. sortType is set before runSelectedMenu, which saves it
				// and re-sorts the lists.
				switch (mtitleId) {
				case 1: {
					int nSelectedItem;
					switch (whichButton) {
					case 0:
						nSelectedItem = R.id.menu_sort_name;
						sortType = 0;
						break;
					case 1:
						nSelectedItem = R.id.menu_sort_size;
						sortType = 1;
						break;
					case 2:
						nSelectedItem = R.id.menu_sort_date;
						sortType = 2;
						break;
					case 3:
						nSelectedItem = R.id.menu_sort_date_oldest;
						sortType = 3;
						break;
					case 4:
						nSelectedItem = R.id.menu_sort_type;
						sortType = 4;
						break;
					default:
						return;
					}
					runSelectedMenu(nSelectedItem);
				}
					break;
				case 2: {
					int nSelectedItem = 0;
					// Uses the same enabled_rename value that built the items, so each row index
					// maps to the action that row displayed. Example: with rename off, tapping row
					// 0 gives make-folder, not rename.
					if (enabled_rename) {
						switch (whichButton) {
						case 0:
							nSelectedItem = R.id.conmenu_rename;
							break;
						case 1:
							nSelectedItem = R.id.menu_makedir;
							break;
						case 2:
							nSelectedItem = R.id.menu_del;
							break;
						default:
							return;
						}
					} else {
						switch (whichButton) {
						case 0:
							nSelectedItem = R.id.menu_makedir;
							break;
						case 1:
							nSelectedItem = R.id.menu_del;
							break;
						default:
							return;
						}
					}
					runSelectedMenu(nSelectedItem);
				}
					break;
				case 3: {
					int nSelectedItem = 0;
					switch (whichButton) {
					case 0:
						nSelectedItem = R.id.menu_upload_seleted;
						break;
					case 1:
						nSelectedItem = R.id.menu_upload_gallery;
						break;
					case 2:
						nSelectedItem = R.id.menu_upload_pic;
						break;
					case 3:
						nSelectedItem = R.id.menu_upload_movie;
						break;
					default:
						return;
					}
					runSelectedMenu(nSelectedItem);
				}
					break;
				default:
					break;
				}
			}
		});
		MenuDialog.show();
	}
	
	/**
	 * Set by the download menu when the card folder in front cannot be written, so files must go
	 * to the app's own folder on the card. FileCounter reads it to pick the download path.
	 */
	public static boolean boolNeedExternalSDCardWritePlace = false;
	/**
	 * Page last selected in the ViewPager. 1 is the server list and 2 is the local list; 0 and 3
	 * are the wrap-around dummy pages.
	 */
	private int mCurrentPosition;
	/**
	 * Pages in pager order. Server mode has four (dummy, server, local, dummy); local-only mode
	 * has only the local page.
	 */
	private FrameLayout[] mCircularPager;
	private ListView serverView, localView;
	private IpdiskListAdapter serverAdapter, localAdapter;
	/**
	 * Singleton that holds the server connection and the current server folder and depth.
	 */
	private FTPManager ftp;
	public LocalManager local;
	private ViewPager container;
	private TextView bottom, noitem;
    /**
     * Local HTTP relay started for streaming when the server's own stream URL is not used.
     * onResume stops it in server mode.
     */
    NanoHttpd mRelayFtp;
	public boolean needAudioInit;


	@Override
	protected void onPause() {
		// Releases happen here only when the activity is finishing, not on every pause. Each
		// release is null-checked and then nulls its field, so when onDestroy repeats the same
		// steps they do nothing the second time.
		super.onPause();
	
		if (isFinishing()) {
			mFileSearchController.stopSearch();
	
			if(wifiLock != null && wifiLock.isHeld()){
				wifiLock.release();
				wifiLock = null;
			}
			
			mMusicPlayer.releaseMusicPlayer();
			
			if(Global.RelayThumbFtp != null){
				Global.RelayThumbFtp.stop(); Global.RelayThumbFtp = null;
			}
			
			if( m_mediaSession != null){
				m_mediaSession.setActive(false); m_mediaSession.release();	m_mediaSession=null; 
			}
			
			if( mediaButtonRecver != null ){
				LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaButtonRecver); mediaButtonRecver = null; 
			}
			
			// Clears the app's external cache on a background thread once the other resources are
			// released.
			cacheClearThread mCacheClearThread = new cacheClearThread();
			mCacheClearThread.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The FTP connection is closed only here, after the activity is destroyed.
		if( ftp!= null)
			ftp.disconnect();
		
		if(wifiLock != null && wifiLock.isHeld()){
			wifiLock.release();
			wifiLock = null;
		}
		
		if(Global.RelayThumbFtp != null){
			Global.RelayThumbFtp.stop(); Global.RelayThumbFtp = null;
		}
		
		if( m_mediaSession != null){
			m_mediaSession.setActive(false); m_mediaSession.release();	m_mediaSession=null; 
		}
		
		if( mediaButtonRecver != null ){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaButtonRecver); mediaButtonRecver = null; 
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// In server mode, the relay started for a stream is stopped when the user returns from the
		// player app, and it is created again on the next stream.
		if(FTPMODE && (mRelayFtp!= null)){
					mRelayFtp.stop();	mRelayFtp = null;
		}
	}

	private String uploadfilename, downpath;
	
	/**
	 * One entry handed to MoveHandler through Global.MoveFileList: the name of a file or folder in
	 * the current server folder, plus a flag saying which it is.
	 */
	public static class CMoveItem {
		public String name;
		public int attribute; // 1 :  folder,  0 : file
	}

	private GestureDetector gestureDetector;
	private Button menuButton;
	private View popupView;
	public PopupWindow mPopupWindow;
	private ListView menu_list;
	/**
	 * Adapter of the popup menu. Its static flags (SELECT_ALL, ENABLE_EDIT, ENABLE_SHARE,
	 * ENABLE_MOVE, the music flags) are set just before each showing.
	 */
	public MainMenuAdapter menuAdpater = new MainMenuAdapter(this);
	private String localRoot, serveRoot = "";
	/**
	 * The latest FileCounter; each delete, upload or download count starts a new one.
	 */
	private FileCounter counter;
	private FileCount count;
	private ProgressDialog progress;
	private Context con;
	/**
	 * True while the server list is the page in front. It is false in local-only mode and whenever
	 * the local page is selected. Menu actions, item clicks and Back read it to choose which list
	 * and adapter to act on.
	 */
	public boolean FTPMODE = true;
	/**
	 * Set when the menu switches to the local page while a card is present. The next arrival on
	 * page 2 then reloads the local list and restores its saved position.
	 */
	private boolean bNeedExternalRefresh;
	/**
	 * Sort order: 0 name, 1 size, 2 date, 3 oldest date, 4 type. It is saved as the "sortType"
	 * preference, and only order 0 builds the letter index.
	 */
	private int sortType;
	/**
	 * Mode of the last sub-menu dialog (1 sort, 2 edit, 3 upload), read by that dialog's click
	 * listener.
	 */
	int mtitleId = -1;
	boolean enabled_rename = false;
	/**
	 * Modes for viewUpDate. PREV pops the saved scroll position of the parent folder. SUB_FOLDER
	 * jumps to the top. CROSS_REFRESH redraws the list that is not in front. 3 shows the storage
	 * picker (internal storage or card) instead of a folder. 5 restores the position saved for the
	 * chosen storage. 0 redraws the front list in place.
	 */
	private static final int VIEW_UPDATE_MODE_PREV = -1;
	private static final int VIEW_UPDATE_MODE_SUB_FOLDER = 1;
	private static final int VIEW_UPDATE_MODE_CROSS_REFRESH = 2;
	private static final int VIEW_UPDATE_WITH_EXTERNAL_VIRTUAL_LIST = 3;
	private static final int VIEW_UPDATE_LOCAL_STORAGE_RESTORE_POSITION = 5;
	/**
	 * Operations for getSetStorageCurrentPosition: read, record, or zero the last position of each
	 * storage.
	 */
	private static final int SCROLL_POS_GET = 20;
	private static final int SCROLL_POS_SET = 21;
	private static final int SCROLL_POS_CLEAR = 22;
	// variables concerned with local storingPosition and restore position
	private boolean mbIsTaskInRunning;
	/**
	 * Scroll-position stacks, one per list: server, internal storage and card. Entering a folder
	 * pushes the parent's position and going back pops it. extsdScrollPosition exists only when a
	 * card was found.
	 */
	private ArrayList<StorePosition> remoteScrollPosition, localScrollPosition, extsdScrollPosition;

	

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the results apart by these
	 * codes.
	 */
	private final int REQ_PROGRESSSHOW = 0;
	private final int REQ_CROPIMAGE = 10;
	private final int REQ_CROPVIDEO = 11;
	private final int REQ_GALLEY = 12;
	private final int REQ_LOGOUT = 13;
	private final int REQ_DOWNNSHARE = 15;
	private final int REQ_IPDISK_IMAGE_GALLERY = 16;
	private final int REQ_PERM_EXTERNAL_SDCARD = 17;
	/**
	 * Where the camera writes the captured photo. It is set before the camera starts and read when
	 * REQ_CROPIMAGE returns.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Title shown over the server list, put back whenever the server page returns to the front.
	 */
	private String strServerTitle = null;

	public static int mRetr2_Available = 0;
	/**
	 * Row of the one checked regular file, or -1. It is set each time the menu opens and is used
	 * by the share and share-link items.
	 */
	private int mCheckedSharePosition = -1;
	/**
	 * Local path the file downloaded for sharing will have (download folder, "/", name), read back
	 * after REQ_DOWNNSHARE.
	 */
	private String mdownloadedFilePathForShare = "";

	private LinearLayout IndexViewServer, IndexViewLocal;
	LinearLayout flingPoint, listPath_2;
	private FrameLayout dummyLayout1, dummyLayout2, serverViewLayout, localViewLayout;
	private RelativeLayout pathLayout;
	RelativeLayout upperFolder_remote, upperFolder_local;
	private ImageView servertitle, dummyView1, dummyView2;
	ImageView imgCurrentPath, imgDirection;
	private TextView servertitletext, firstLetterServer, firstLetterLocal;
	TextView oppositePath;
	boolean bPathLayoutShow = false;
	Animation aniRotate, aniMoveFile_in , aniMoveFile_out;
	
	//MOVE FILE VIEW
	LinearLayout dim_layout, movefileLayout;
	private Button title_play_btn;
    ImageView imgLocationtitle;
	
	RelativeLayout move_main_view, mMusicPlayerView, mFileSearchView;
	/**
	 * Modes passed to runProcedure and runProcedure_On_FTP. Both music modes are at least
	 * IPDISK_MUSIC_PLAY_MODE, which is how the loops collect folders for them.
	 */
	private final int IPDISK_IMAGE_VIEW_MODE = 0;
	private final int IPDISK_MUSIC_PLAY_MODE = 1;
	private final int IPDISK_MUSIC_FOLDER_MODE = 2;
	
	/**
	 * Which view the right sliding panel shows; currentPannelMode holds the one last requested.
	 */
	public final int IPDISK_FILE_MOVE_SHOW = 0, IPDISK_MUSIC_PLAYER_SHOW = 1, IPDISK_FILE_SEARCH_SHOW = 2;
	public int currentPannelMode = 0;
	public MoveHandler moveFileHandler;
	String mMoveSrcPath;
	public Music_Controller mMusicPlayer = null;
	/**
	 * True while the panel slide-out animation runs, so Back does not start it a second time.
	 */
	private boolean mbIsRightPannelAnimationStart = false;
	public MediaSessionCompat m_mediaSession;
	private WifiManager.WifiLock wifiLock;
	private final Handler mHandler = new Handler();
	/**
	 * Last scroll position of the local list for each storage, indexed by local.getCurrentMode()
	 * (0 internal, 1 card). It is created only when a card was found.
	 */
	private StorePosition mArrayLastPositions[] = null;
	FileSearchController mFileSearchController;
	/**
	 * Receives media-button commands sent as local broadcasts with action BROAD_IDENTIFER and an
	 * int under COMMAND_KEY, which is one of the MEDIA_BTN_* values.
	 */
	public static priorToAPI21_MedaButton_Receiver mediaButtonRecver = null;
	public static final String COMMAND_KEY = "command";
	public static final String BROAD_IDENTIFER = "com.ipdisk.ralretec.mediabutton";
	public static final int MEDIA_BTN_PLAY_PAUSE = 1;
	public static final int MEDIA_BTN_PREV = 2;
	public static final int MEDIA_BTN_NEXT = 3;
	/**
	 * Saved scroll state: the adapter position of the first visible row and that row's top edge in
	 * pixels. These are the two values setSelectionFromTop takes back.
	 */
	private class StorePosition {
		int firstVisiblePosition;
		int yOffset;
		StorePosition(int position, int pos_y){
			firstVisiblePosition = position; yOffset = pos_y;
		}
	}

	public void showTitleMusicPlayButton(boolean k){
		title_play_btn.setVisibility(k?View.VISIBLE:View.GONE);
	}

	@Override
	public void SelectedIndex(int idx) {
		moveFileHandler.SelectedPathResult(idx);
	}

	// Only the move panel's folder list reports to this screen, and it reports a row index.
	@Override
	public void SelectedIndex(String path) { }

	/**
	 * Ignores touches on the whole screen while MoveHandler loads the list of move targets.
	 */
	public void disableTouchEvent(boolean disable) {
		if (disable) getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	// 보안 URL: 박스에 파일의 공유 링크를 요청 (expiry: "30m", "2h", "1d" 또는 "eternal")
	public void startRequestSecureURL(String fileName, String expiry) {
		// Host, user and password come from the saved "IpDisk" preferences. The target path is the
		// current server folder plus the file name: folder "/docs" and "a.pdf" give "/docs/a.pdf",
		// and a null folder gives "/a.pdf". Global.secure_params keeps the request so
		// retryRequestURL can resend it after a captcha.
		String list[] = { "streampath", "userId", "passwd" };
		list = Utils.getPreferences(con, "IpDisk", list);
		Global.secure_params = new URLParams();
		Global.secure_params.m_NasURL = list[0];
		Global.secure_params.m_id = list[1];
		Global.secure_params.m_pw = list[2];
		Global.secure_params.m_targetFilePath = (Global.ftpPath == null ? "" : Global.ftpPath) + "/" + fileName;
		Global.secure_params.m_expiry_time = expiry;
		retryRequestURL();
	}

	// 캡차 입력 후 같은 요청을 다시 보냄 (Global.secure_params.m_captcha_code)
	public void retryRequestURL() {
		// Sends the share request off the UI thread, with each value URL-encoded as UTF-8. Any
		// exception becomes a null result, which onPostExecute reports as a network error.
		new AsyncTask<URLParams, Void, String>() {
			@Override
			protected String doInBackground(URLParams... p) {
				try {
					String url = p[0].m_NasURL + "/share.cgi?act=create&id=" + URLEncoder.encode(p[0].m_id, "UTF-8")
							+ "&pw=" + URLEncoder.encode(p[0].m_pw, "UTF-8") + "&path=" + URLEncoder.encode(p[0].m_targetFilePath, "UTF-8")
							+ "&expiry=" + URLEncoder.encode(p[0].m_expiry_time, "UTF-8");
					// The captcha part is added only while a code typed by the user is pending in
					// secure_params.
					if (p[0].m_captcha_code != null)
						url += "&captcha=" + p[0].m_captcha_image_name + "&code=" + URLEncoder.encode(p[0].m_captcha_code, "UTF-8");
					return Secure_Utils.sendViaHttpURLConnection(url, 10000);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (isFinishing())
					return;
				// The captcha code is used once. It is cleared whatever the reply, so a later
				// request goes out without it unless the dialog sets a new code.
				Global.secure_params.m_captcha_code = null;
				// Reply handling: "CAPTCHA" sets error 2 and opens the captcha dialog. A reply
				// starting "OK;" sets error 0 and shares its second ";"-separated field as text,
				// so "OK;L" shares "L". Anything else, including null, sets error 1 and shows a
				// toast.
				if (result != null && result.equals("CAPTCHA")) {
					Global.secure_params.m_lastError = 2;
					new secureURLDialog(con, secureURLDialog.CAPTCHA_MODE, null).show();
				} else if (result != null && result.startsWith("OK;")) {
					Global.secure_params.m_lastError = 0;
					Global.secure_params.m_secure_url = result.split(";")[1];
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, Global.secure_params.m_secure_url);
					startActivity(Intent.createChooser(intent, getString(R.string.select_link_app)));
				} else {
					Global.secure_params.m_lastError = 1;
					Toast.makeText(con, R.string.logo_error_neterror, Toast.LENGTH_LONG).show();
				}
			}
		}.execute(Global.secure_params);
	}

	/**
	 * Reloads the server list (ImageActivity calls it on Back); it is redrawn even while the local
	 * list is in front.
	 */
	public void refreshserverlist() {
		// Does nothing in local-only mode or while another list task runs. The flag makes the
		// server list redraw even when it is behind: with the local page in front, the redraw
		// becomes a cross refresh.
		if (Global.m_LocalMode || mbIsTaskInRunning) return;
		mbIsTaskInRunning = true;
		new refresh(!FTPMODE).execute();
	}

	/**
	 * What runs once write access to the SD card is settled: 4 is the edit menu (Utils.initFileEdit);
	 * 0 is nothing.
	 */
	public int action_code_after_perm_completed = 0;

	/**
	 * Asks whether to grant write access to the SD card; mode 0 asks the first time, 1 again after
	 * a folder other than the card's root was picked.
	 */
	public void requestWritePermission(int mode) {
		new PermDialog(this, mode).show();
	}

	/**
	 * Opens Android's folder picker; the card's root folder picked there comes back in
	 * onActivityResult as REQ_PERM_EXTERNAL_SDCARD.
	 */
	public void checkForExternalSDcardPermission() {
		// If no app handles the folder picker, startActivityForResult throws and the pending
		// action is dropped as not granted.
		try {
			startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_PERM_EXTERNAL_SDCARD);
		} catch (Exception e) { runAfterPemission(false); }
	}

	/**
	 * Resumes the action that waited for write access, or drops it when access was not given.
	 */
	public void runAfterPemission(boolean bGranted) {
		// The pending code is read and cleared before the grant is checked. A refused grant
		// therefore also drops it, and a later grant cannot replay an old action.
		int action_code = action_code_after_perm_completed;
		action_code_after_perm_completed = 0;
		if (!bGranted) return;
		// Code 4 reopens the edit sub-menu, but only when Utils.initFileEdit now allows editing.
		if (action_code == 4 && Utils.initFileEdit(this)) {
			mtitleId = 2;
			callSubMenu(mtitleId);
		}
	}
	
	/**
	 * Shows one of the three panel views, then slides the panel in (animate_view true) or out
	 * (false). The move itself starts and ends in the animation listeners set up in onCreate. A
	 * mode other than the three returns before any animation.
	 */
	public void showRightSlidingPannel(boolean animate_view, int mode) {
		this.currentPannelMode = mode;
		String targetPath = null;
		
		if (this.currentPannelMode == IPDISK_FILE_MOVE_SHOW) {
			mMusicPlayerView.setVisibility(View.GONE); mFileSearchView.setVisibility(View.GONE); move_main_view.setVisibility(View.VISIBLE); 
		} 
		else if ( this.currentPannelMode == IPDISK_MUSIC_PLAYER_SHOW ) {
			move_main_view.setVisibility(View.GONE); mFileSearchView.setVisibility(View.GONE); mMusicPlayerView.setVisibility(View.VISIBLE); 
		} 
		else if( this.currentPannelMode == IPDISK_FILE_SEARCH_SHOW ) {
			move_main_view.setVisibility(View.GONE); mMusicPlayerView.setVisibility(View.GONE);
			int searchLocation;
			// Search location 0 is the current server folder ("/" when the path is empty), 1 is
			// the internal storage folder and 2 is the card folder. The matching shared list is
			// passed along with it.
			if( this.FTPMODE ){
				targetPath = ftp.getFtpPath2(); 
				if(targetPath == null || targetPath.equals("")) { targetPath = "/";}
				searchLocation = 0;
			}
			else{
				targetPath = local.getPath();
				if( MainMenuAdapter.SDCARD_MODE == 0){ searchLocation = 1; }
				else  { searchLocation = 2; }
			}
			mFileSearchController.setSearchRootPath(searchLocation, targetPath, (searchLocation ==0)?(ArrayList<?>)serverList:(ArrayList<?>)localList);
			mFileSearchView.setVisibility(View.VISIBLE);
		}
		else return;

		// Sliding out does not hide the dim layer here; aniMoveFile_out's end listener does that
		// once the animation finishes.
		if( animate_view ){
			dim_layout.setVisibility(View.VISIBLE); movefileLayout.setVisibility(View.VISIBLE);
			movefileLayout.startAnimation(aniMoveFile_in);
		}
		else movefileLayout.startAnimation(aniMoveFile_out);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A recreated instance closes at once rather than rebuilding its lists.
		if( savedInstanceState != null){
			this.finish(); return;
		}
		
		// Publishes this activity in Global. The card is detected first, so the ExtSDCard_manager
		// and the access level below see the card root.
		Global.CtxMainAct = this;
		Global.internalSDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		checkAndSet_tExternalSdcard();
		// Level 2: the card is written through the folder granted in the picker (Utils.extSDCard_preference);
		// level 1: the card is not writable and the grant is still to be asked for (Utils.initFileEdit).
		Global.ext_manager = new ExtSDCard_manager(this);
		if( externalSDCardRoot != null && Build.VERSION.SDK_INT >= 19 ){
			if( Global.ext_manager.hasExtSdcardWritableAccess() ) Global.ext_manager.extSDCard_Level = ExtSDCard_manager.WRITE_ACCESS_PERMISSOIN_OK;
			else if( !new File(externalSDCardRoot).canWrite() ) Global.ext_manager.extSDCard_Level = ExtSDCard_manager.NO_WRITE_ACCESS;
		}
	
		// The scroll stacks start empty. The card stack and the per-storage last positions exist
		// only when a card was found.
		remoteScrollPosition = new ArrayList<StorePosition>();
		localScrollPosition = new ArrayList<StorePosition>();
		remoteScrollPosition.clear(); localScrollPosition.clear();
		if( externalSDCardRoot != null ){
			extsdScrollPosition = new ArrayList<StorePosition>(); extsdScrollPosition.clear();
			mArrayLastPositions = new StorePosition[2]; //local position restore storage list;
			mArrayLastPositions[0] = new StorePosition(0, 0);
			mArrayLastPositions[1] = new StorePosition(0, 0);
		}
		mbIsTaskInRunning = false;

		setContentView(R.layout.main);
		
		mRetr2_Available = Global.Retr2_Available;
		// Saves "logout_action" as false and a login-time text to the "IpDisk" preferences.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("logout_action", "false");
		this.gestureDetector = new GestureDetector(this, TestGestureListener);

		Calendar cal = Calendar.getInstance();
		int curYear = cal.get(Calendar.YEAR);
		int curMonth = cal.get(Calendar.MONTH) + 1;
		int curDay = cal.get(Calendar.DAY_OF_MONTH);
		int curHour = cal.get(Calendar.HOUR_OF_DAY);
		int curMinute = cal.get(Calendar.MINUTE);
		int curSecond = cal.get(Calendar.SECOND);
		String AMorPM = "AM";
		// Uses a 12-hour clock: hour 0 becomes 12 AM, 12 stays 12 PM and 13 becomes 01 PM. Each
		// part is padded to two digits, with the date on the first line and the time on the
		// second.
		if(curHour >= 12){	AMorPM = "PM";	curHour -= 12;}
		if(curHour == 0) curHour = 12;
		String login_time;
		login_time = String.valueOf(curYear) + ". " + String.format("%02d", curMonth) + ". "+ String.format("%02d", curDay) + "\n" + AMorPM + " " + String.format("%02d", curHour) + ":" + String.format("%02d", curMinute)
					+ ":" + String.format("%02d", curSecond);

		map.put("login_time_info", login_time);
		Utils.setPreferences(getApplicationContext(), "IpDisk", map);
		this.ftp = FTPManager.getInstance();
		this.con = this;

		// Both list pages use the same layout. The two dummy pages hold only an image, used to
		// imitate a list during the wrap-around.
		container = (ViewPager) findViewById(R.id.list_container);
		serverViewLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.main_list, container, false);
		localViewLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.main_list, container, false);
		dummyLayout1 = (FrameLayout) getLayoutInflater().inflate(R.layout.main_list_image, container, false);
		dummyLayout2 = (FrameLayout) getLayoutInflater().inflate(R.layout.main_list_image, container, false);
		
		IndexViewServer = (LinearLayout)serverViewLayout.findViewById(R.id.indexLayout);
		IndexViewLocal = (LinearLayout)localViewLayout.findViewById(R.id.indexLayout);
		// Each index strip gets its own listener; the flag tells it which list to scroll.
		IndexViewServer.setOnTouchListener( new IndexTouchListener(true));
		IndexViewLocal.setOnTouchListener(  new IndexTouchListener(false));
		firstLetterServer = (TextView)serverViewLayout.findViewById(R.id.firstLetter);
		firstLetterLocal = (TextView)localViewLayout.findViewById(R.id.firstLetter);

		serverView = (ListView) serverViewLayout.findViewById(R.id.file_list);
		localView = (ListView) localViewLayout.findViewById(R.id.file_list);

		// The letter index strip appears only under name sort and only when the list has more rows
		// than fit on screen. It shows when a touch scroll starts and hides 2 s after scrolling
		// stops; a new touch scroll cancels the pending hide.
		serverView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState){
				if ( sortType != 0 ) return;
				int realcount = serverView.getChildCount();
				int totalcount = serverView.getCount();
				
				if(realcount < totalcount){
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						mHandler.postDelayed(RunnableIndexServer, 2000);
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						mHandler.removeCallbacks(RunnableIndexServer);
						IndexViewServer.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		});
		
		localView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState){
				if ( sortType != 0 ) return;
				int realcount = localView.getChildCount();
				int totalcount = localView.getCount();
				
				if(realcount < totalcount){
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						mHandler.postDelayed(RunnableIndexLocal, 2000);
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						mHandler.removeCallbacks(RunnableIndexLocal);
						IndexViewLocal.setVisibility(View.VISIBLE);
						break;
					}
				}
			}			
		});
		
		// Drawing caches are kept so a list's current image can be copied into a dummy page when a
		// drag starts.
		serverView.setDrawingCacheEnabled(true); localView.setDrawingCacheEnabled(true);
		
		dummyView1 = (ImageView) dummyLayout1.findViewById(R.id.dummyImageView);
		dummyView2 = (ImageView) dummyLayout2.findViewById(R.id.dummyImageView);
		// Local-only mode has a single page and no server. Server mode starts on page 1, the
		// server list.
		if(Global.m_LocalMode) {
			mCircularPager = new FrameLayout[1];
			mCircularPager[0] = localViewLayout;
			container.setAdapter(new pagerAdpaterClass(this));
			container.setOffscreenPageLimit(1);
			container.setCurrentItem(0);
			FTPMODE = false;
		}
		else {		
			mCircularPager = new FrameLayout[4];
			mCircularPager[0] = dummyLayout1;
			mCircularPager[1] = serverViewLayout;
			mCircularPager[2] = localViewLayout;
			mCircularPager[3] = dummyLayout2;
			container.setAdapter(new pagerAdpaterClass(this));
			// With a page limit of 4 all four pages stay attached, so the prebuilt views are kept
			// rather than destroyed and re-added.
			container.setOffscreenPageLimit(4);
			container.setCurrentItem(1);
		}
		
		mCurrentPosition = 1;
		bNeedExternalRefresh = false;

		// Pages 0 and 3 are dummy copies. When a scroll settles on one of them, the pager jumps
		// without animation to the real page it mirrors (0 to 2, 3 to 1), so swiping past either
		// end wraps around.
		container.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				case 0: // State 0 is when no animation is occurring
					if (mCurrentPosition == 0)
						container.setCurrentItem(2, false);
					else if (mCurrentPosition == 3)
						container.setCurrentItem(1, false);
					else
						enableMainMenuButton(true);
					break;
				// When a drag starts, the dummy about to be revealed gets a snapshot of the list
				// it stands for. From page 1 the left dummy shows the local list; from page 2 the
				// right dummy shows the server list.
				case 1: // State 1 is when the user starts dragging
					enableMainMenuButton(false);
					 if (mCurrentPosition == 1) {
						 dummyView1.setImageBitmap(localView.getDrawingCache());
					 }
					else if (mCurrentPosition == 2) {
						dummyView2.setImageBitmap(serverView.getDrawingCache());
					}
					break;
				default:
					break;
				}
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Selecting a real page flips FTPMODE through runSelectedMenu. Leaving the local list
			// for the server first saves the local scroll position for the current storage, unless
			// the storage picker is showing.
			public void onPageSelected(int position) {
				mCurrentPosition = position;
				switch (position) {
				case 1:
					if( externalSDCardRoot != null )
					{
						if(!IpdiskListAdapter.bisExternalStorageMode) {
							getSetStorageCurrentPosition( SCROLL_POS_SET );
						}					
					}
					runSelectedMenu(R.id.menu_ipdisk);		    		
		    		enableMainMenuButton(true);
		    		HideIndexLayout();
					break;
				case 2:
		    		runSelectedMenu(R.id.menu_local);
		    		// A pending external refresh reloads the local list and restores the position
		    		// saved for the current storage.
		    		if( bNeedExternalRefresh ){
		    			bNeedExternalRefresh = false;
			    		new refreshLocal(true).execute();
					}
	    			enableMainMenuButton(true);
		    		HideIndexLayout();
					break;
				default: break;
				}
			}
		});

		bottom = (TextView) findViewById(R.id.list_path);
		listPath_2 = ( LinearLayout )findViewById(R.id.below_bar);
		servertitle = (ImageView) findViewById(R.id.server_title_img);
		servertitletext = (TextView) findViewById(R.id.server_title_text);
		// Reads three saved preferences into list, in this order: server address, sort type and
		// download path.
		noitem = (TextView) findViewById(R.id.list_noitem);   String list[] = { "streampath", "sortType", "downpath" };
		list = Utils.getPreferences(this, "IpDisk", list);
		
		oppositePath = (TextView)findViewById(R.id.list_path_2);
		imgLocationtitle = (ImageView)findViewById(R.id.location_title);
		if(!Global.m_LocalMode){
			imgLocationtitle.setVisibility(View.VISIBLE);
		}
		else{
			imgLocationtitle.setVisibility(View.GONE);
		}
		imgCurrentPath = (ImageView)findViewById(R.id.current_path_img);
		imgDirection = (ImageView)findViewById(R.id.direction);
		if(!Global.m_LocalMode){
			imgDirection.setVisibility(View.VISIBLE);
		}
		else{
			imgDirection.setVisibility(View.GONE);
		}
		aniRotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
		aniMoveFile_in = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
		aniMoveFile_out= AnimationUtils.loadAnimation(this, R.anim.slide_from_right_out);

		// Once the panel has slid in, and only in move mode, MoveHandler starts moving the names
		// in Global.MoveFileList from mMoveSrcPath.
		Animation.AnimationListener mAniListener_moveFile_aniMoveFile_in = new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(currentPannelMode == IPDISK_FILE_MOVE_SHOW)	
					moveFileHandler.moveFileStart(mMoveSrcPath);
			}	
			public void onAnimationRepeat(Animation animation){}};
		aniMoveFile_in.setAnimationListener(mAniListener_moveFile_aniMoveFile_in);
		
		// Once the panel has slid out, the dim layer and panel are hidden. After a move,
		// MoveHandler is closed and the server list is reloaded, unless another task is already
		// running.
		Animation.AnimationListener mAniListener_moveFile_aniMoveFile_out = new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation) {mbIsRightPannelAnimationStart = true;}
				@Override
				public void onAnimationEnd(Animation animation) {
					dim_layout.setVisibility(View.GONE); 
					movefileLayout.setVisibility(View.GONE); 
					if(currentPannelMode == IPDISK_FILE_MOVE_SHOW) {
						moveFileHandler.endMoveFile();
						if (!mbIsTaskInRunning) {
							mbIsTaskInRunning = true;
							new refresh().execute();
						}
					}
					mbIsRightPannelAnimationStart = false;
				}	
			public void onAnimationRepeat(Animation animation){}};
		aniMoveFile_out.setAnimationListener(mAniListener_moveFile_aniMoveFile_out);
		
		pathLayout = (RelativeLayout)findViewById(R.id.bottom);
		if (!Global.m_LocalMode) {
			// Touches on the path bar go to gestureDetector, whose fling handler shows or hides
			// the second path line.
			pathLayout.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if( gestureDetector.onTouchEvent(event))	return false;
						else return true;}
			});
		}
		
		dim_layout = (LinearLayout)findViewById(R.id.dim_layout);
		// The dim layer swallows every touch, so the lists beneath cannot be used while the panel
		// is open.
		dim_layout.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				return true;}
		});
		Global.MoveFileList.clear();
		movefileLayout = (LinearLayout)findViewById(R.id.move_main_layout);
		move_main_view = (RelativeLayout)findViewById(R.id.move_main_view);
		moveFileHandler = new MoveHandler( this );
		moveFileHandler.init_layout();
		
		if( !Global.m_LocalMode ){
			// URL input type 0 shows FTPManager.hostname as the title; other types show the
			// manually entered address. Either value is copied into strServerTitle so it can be
			// restored later.
			if( Global.nUrl_input_type == 0 ){
				list[0] = FTPManager.hostname; servertitletext.setText(list[0]);	strServerTitle = new String(list[0]); 
			}	
			else {servertitletext.setText(Global.manual_address); strServerTitle = new String(Global.manual_address);}
		}
		else servertitletext.setText(R.string.Local_Folder_Text);
		
		if(!list[1].equals(""))  	sortType = Integer.valueOf(list[1]);
		// Without a saved download path, the local root is "<internal storage>/ipdisk".
		if (list[2].equals("")) this.localRoot = Global.internalSDCardPath + "/ipdisk";
		else this.localRoot = list[2];

		// Each list gets its own "up one folder" header row. Tapping it does the same as Back into
		// the parent folder: MoveDir with -1.
		upperFolder_remote = (RelativeLayout) getLayoutInflater().inflate(R.layout.listheader, serverView, false);
		upperFolder_local = (RelativeLayout) getLayoutInflater().inflate(R.layout.listheader, localView, false);
		upperFolder_remote.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mbIsTaskInRunning){
					mbIsTaskInRunning = true;
					new MoveDir().execute(-1);
				}
			}
		});
		upperFolder_local.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mbIsTaskInRunning){
					mbIsTaskInRunning = true;
					new MoveDir().execute(-1);
				}
			}
		});

		Display dis = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		dis.getMetrics(metrics);
		IpdiskListAdapter.mScreenDensity = metrics.density;
		
		serverAdapter = new IpdiskListAdapter(this, serverList, true);
		serverView.setAdapter(serverAdapter);
		serverView.setOnItemClickListener(this);
		serverView.setOnItemLongClickListener(this);
		// The local list starts on internal storage (mode 0).
		MainMenuAdapter.SDCARD_MODE = 0;
		local = new LocalManager(localRoot, externalSDCardRoot==null?null:externalSDCardRoot);
		
		ftpPath = ftp.getFtpPath2();
		if (!Global.m_LocalMode) bottom.setText(this.ftp.getViewerPath());
		else	 bottom.setText(this.local.getShowPathName(getApplicationContext()));
		
		localAdapter = new IpdiskListAdapter(this, localList, false);
		// At local depth 2 there is no parent row; any other depth adds the header once.
		if (local.getDepth() == 2) { localAdapter.bUpperFolder = false; } 
		else {
			localAdapter.bUpperFolder = true; 
			if(localView.getHeaderViewsCount() <= 0)
				localView.addHeaderView(upperFolder_local);
		}
		localView.setAdapter(localAdapter);
		localView.setOnItemClickListener(this);
		localView.setOnItemLongClickListener(this);

		menuButton = (Button) findViewById(R.id.btn_do_menu);
		popupView = getLayoutInflater().inflate(R.layout.ipdisk_menu, null);
		menu_list = (ListView) popupView.findViewById(R.id.menu_list);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ViewGroup.LayoutParams params = menu_list.getLayoutParams();
		// The menu list is 60% of the screen width and the three panel views are 88%. On a
		// 1080-pixel-wide screen that is 648 and 950 pixels.
		params.width = (int) (dm.widthPixels * 0.6);
		menu_list.setLayoutParams(params);
		menu_list.setAdapter(menuAdpater);
	
		params = move_main_view.getLayoutParams();
		params.width = (int)Math.round((float)dm.widthPixels*0.88);
		move_main_view.setLayoutParams(params);

		mMusicPlayerView = (RelativeLayout)findViewById(R.id.music_ui_layout);
		params = mMusicPlayerView.getLayoutParams();
		params.width = (int)Math.round((float)dm.widthPixels*0.88);
		mMusicPlayerView.setLayoutParams(params);
		
		mFileSearchView = (RelativeLayout)findViewById(R.id.file_search_layout);
		params = mFileSearchView.getLayoutParams(); 
		params.width = (int)Math.round((float)dm.widthPixels*0.88);
		mFileSearchView.setLayoutParams(params);

		menu_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is mapped through menu_config to a fixed menu id, so the switch
				// cases stay valid whatever rows the adapter shows.
				int menuID = menuAdpater.menu_config.get(position);
				switch (menuID) {
				case 2: // select all
				case 3: // deselect all
					// SELECT_ALL true means the row offers "select all". After acting, it is
					// recomputed from the check list, and the share, music and move flags are
					// reset to fit the new selection.
					if (MainMenuAdapter.SELECT_ALL) {
						MainActivity.this.runSelectedMenu(R.id.menu_checkall);
					} else
						MainActivity.this.runSelectedMenu(R.id.menu_uncheckall);
					if (FTPMODE)
						MainMenuAdapter.SELECT_ALL = serverAdapter.getCheckList().size() == 0 ? true: false;
					else
						MainMenuAdapter.SELECT_ALL = localAdapter.getCheckList().size() == 0 ? true: false;
					MainMenuAdapter.ENABLE_SHARE = false;
					MainMenuAdapter.MUSIC_PLAY_ENABLED = false;
					MainMenuAdapter.MUSIC_PLAY_FOLDER_SELECTED = false;
					if(FTPMODE && (ftp.getDepth() >= 3)){
						int count = serverAdapter.getCheckList().size();
						if( count > 0 ){ 
							MainMenuAdapter.ENABLE_MOVE = 1; 
							MainMenuAdapter.moveFilecount = count;
						}
						else MainMenuAdapter.ENABLE_MOVE = 0;
					}

					menuAdpater.notifyDataSetChanged();
					return;
				case 1: { // switch between ipDISK and local lists
					// Switches pages without animation. When a card is present, going to the local
					// page resets it to internal storage and flags a reload.
					if (!Global.m_LocalMode) {
						if (FTPMODE) {
							if (externalSDCardRoot != null) {
								MainMenuAdapter.SDCARD_MODE = 0;
								local.setCurrentMode(MainMenuAdapter.SDCARD_MODE);
								servertitletext.setText(R.string.Local_Folder_Text);
								IpdiskListAdapter.bisExternalStorageMode = false;
								bNeedExternalRefresh = true;
	    					}
							container.setCurrentItem(2, false);
						} else { container.setCurrentItem(1, false); }
					} else {
						Toast.makeText(con, R.string.only_for_local_mode, Toast.LENGTH_SHORT).show();
					}
				}
					break;
				case 0: // download or upload
					if (!Global.m_LocalMode) {
						if (FTPMODE) { runSelectedMenu(R.id.menu_down); }
						else {
							mtitleId = 3;
							callSubMenu(mtitleId);
						}
					} else {
						Toast.makeText(con, R.string.only_for_local_mode,Toast.LENGTH_SHORT).show();
					}
					break;
				case 4: // sort
					mtitleId = 1;
		    		callSubMenu(	mtitleId );
					break;
				case 5: // edit
					// For a card folder that cannot be written, Utils.initFileEdit must succeed
					// before the edit sub-menu opens. When it fails, this returns before the popup
					// is dismissed.
					if( !FTPMODE && Build.VERSION.SDK_INT >= 19  && (externalSDCardRoot != null ) && ( local.getCurrentMode() == 1)  ){
						String orginaPath = local.getPath();
						File orignalfile = new File( orginaPath );
					    if( orignalfile != null  && orignalfile.exists() ){
					    	// Utils.initFileEdit asks for write access through the folder picker where it can.
					    	if( !orignalfile.canWrite() && !Utils.initFileEdit(MainActivity.this) ){
					    		return;
					    	}
					    }
					}
					if(!MainMenuAdapter.ENABLE_EDIT ) {
						Toast.makeText(con, R.string.file_edit_not_allowed, Toast.LENGTH_SHORT).show();
						return;
					}
					else{
						mtitleId = 2;
						callSubMenu(	mtitleId	);
					}
					break;
				case 9: // play folder: the checked song or folder; with none, the player's folder view
				{
					if( !MainMenuAdapter.MUSIC_PLAY_ENABLED ){
						mMusicPlayer.set_music_ui_mode(Music_Controller.MODE_FOLDER_PLAY);
						showRightSlidingPannel(true, IPDISK_MUSIC_PLAYER_SHOW );
						break;
					}
					// MUSIC_PLAY_ENABLED is true only when exactly one row was checked as the menu
					// opened, so index 0 is that row. playType 2 plays a folder and 1 plays a
					// song.
					List<Integer> checkIndex = null;
					if(FTPMODE){ checkIndex = serverAdapter.getCheckList(); }
					else {  checkIndex = localAdapter.getCheckList(); }
					int location = checkIndex.get(0);
					int playType;
					if( MainMenuAdapter.MUSIC_PLAY_FOLDER_SELECTED ) playType = 2;
					else playType = 1;
					
					// On a mobile network the box's songs go through the network and size questions first.
					if(FTPMODE && (Utils.checkNetWork(con) == 2)){ Music_Utils.menuPlayOnLTENetwork( MainActivity.this, location, playType == 2 ); }
					else if(FTPMODE){ runProcedure_On_FTP( location, true, playType ); }
					else { runProcedure( location, true, playType ); }
				}
					break;
				case 7: // settings
					runSelectedMenu(R.id.menu_setting);
					break;
				case 6: // share
					// Share acts on the one checked file recorded when the menu opened. A server
					// file is first downloaded through ProgressShow (REQ_DOWNNSHARE) and shared
					// from onActivityResult; a local file is shared at once.
					if( MainMenuAdapter.ENABLE_SHARE ) {
						if ( FTPMODE ){							
						   	String list[] = { "downpath" }; list = Utils.getPreferences(con,"IpDisk", list);
						   	if (list[0].equals("")) {
						   		// Without a saved download path, files go to the local folder in
						   		// front; this is refused while the storage picker shows, since the
						   		// picker has no folder. When that folder is on an unwritable card,
						   		// the app's own folder on the card is used instead. That folder is
						   		// created if missing, and its parent is used if the path exists as
						   		// a file.
						   		if ( IpdiskListAdapter.bisExternalStorageMode ){
									Toast.makeText(con, R.string.virutalSDList_Select_local_path, Toast.LENGTH_SHORT).show();
						   			return;
								}
						   		downpath = local.getPath();
						   		if( (externalSDCardRoot != null ) && (Build.VERSION.SDK_INT >= 19 )  && ( local.getCurrentMode() == 1) ){
						   			String orginaPath = local.getPath();
									File orignalfile = new File( orginaPath );
								    if( orignalfile != null  && orignalfile.exists() ){
								    	if( !orignalfile.canWrite()  ){
								    		File folder = new File( getExternalWritableDirForKitKatDefault ); 
								    		if( !folder.exists()  ){
								    			folder.mkdirs(); externalWritableDirForKitKat = getExternalWritableDirForKitKatDefault;
								    		}
								    		else{
								    			if( !folder.isDirectory( ) ){
								    				externalWritableDirForKitKat = folder.getParent();
								    			}
								    			else { externalWritableDirForKitKat = getExternalWritableDirForKitKatDefault; }
								    		}
								    		downpath = externalWritableDirForKitKat;
								    	}
								    }
								}
						   	} else { downpath = list[0]; } 
						   	// Path the shared file will have after the download, read back in
						   	// onActivityResult.
						   	mdownloadedFilePathForShare = downpath + "/"+ serverList.get(mCheckedSharePosition).getName();
					        {
					        	ArrayList<Integer> positions = new ArrayList<Integer>(); positions.clear();
								positions.add(mCheckedSharePosition);							
								Intent intent = new Intent(con, ProgressShow.class);
								intent.putExtra("FTPMODE", true); intent.putExtra("downpath", downpath); intent.putExtra("total", 1);
								intent.putExtra("positions", positions); intent.putExtra("nocompletepopup", true);
								startActivityForResult(intent, REQ_DOWNNSHARE);
					       }
						} else{
							File imagefile = localList.get(mCheckedSharePosition);
							runFileShare( imagefile );
						}
					}
					break;
				case 8: // move
					if(FTPMODE){
						List<Integer> checkIndex = serverAdapter.getCheckList();
						if (checkIndex.size() > 0) {
							Global.MoveFileList.clear();
							// The check list is cleared before the panel slides in. The names to
							// move are kept in Global.MoveFileList and the source folder in
							// mMoveSrcPath.
							mMoveSrcPath = ftp.getFtpPath2();	StringBuffer strbuffer = new StringBuffer("");
							for (int i = 0; i < checkIndex.size(); i++) {
								FTPFile elem = serverList.get(checkIndex.get(i));
								CMoveItem tmp = new CMoveItem();
								tmp.attribute = (elem.isDirectory() == true) ? 1 : 0;
								tmp.name = elem.getName(); strbuffer.append(tmp.name);	
	    						if(i != (checkIndex.size()-1))
	    							strbuffer.append("\n");
								Global.MoveFileList.add(tmp);
							}
							MainMenuAdapter.moveFilecount = Global.MoveFileList.size();
							serverAdapter.getCheckList().clear(); serverAdapter.notifyDataSetChanged();
							showRightSlidingPannel(true, IPDISK_FILE_MOVE_SHOW );
						}
					}
					break;
				case 10: // play list
					mMusicPlayer.set_music_ui_mode(Music_Controller.MODE_PLAYLIST_MENU);
					showRightSlidingPannel(true, IPDISK_MUSIC_PLAYER_SHOW );
					break;
				// From the server page this opens the local page on the card. On the local page it
				// toggles between internal storage and card, first saving the current storage's
				// scroll position so refreshLocal(true) can restore the other storage's.
				case 11: // internal / external storage
			            if( FTPMODE )
			            {
			                MainMenuAdapter.SDCARD_MODE = 1; local.setCurrentMode( MainMenuAdapter.SDCARD_MODE );
			                IpdiskListAdapter.bisExternalStorageMode = false;
			                container.setCurrentItem(2, false);
			            }
			            else{
			            	if( MainMenuAdapter.SDCARD_MODE == 0)
			            	{
				            	getSetStorageCurrentPosition(SCROLL_POS_SET);
				                MainMenuAdapter.SDCARD_MODE = 1; local.setCurrentMode( MainMenuAdapter.SDCARD_MODE );
				                servertitletext.setText(R.string.show_external_sdcard);
			            	}
			            	else{
				            	getSetStorageCurrentPosition(SCROLL_POS_SET);
				            	MainMenuAdapter.SDCARD_MODE = 0; local.setCurrentMode( MainMenuAdapter.SDCARD_MODE );
				                servertitletext.setText(R.string.Local_Folder_Text);
			            	}
			            	HideIndexLayout();
			            }
						new refreshLocal(true).execute();
					break;
				case 12: // file search
					showRightSlidingPannel(true, IPDISK_FILE_SEARCH_SHOW );
					break;
				case 13: // share link of the checked box file
					if( MainMenuAdapter.ENABLE_SHARE && FTPMODE )
						new secureURLDialog(con, secureURLDialog.SECURE_URL_MODE, serverList.get(mCheckedSharePosition).getName()).show();
					break;
				default:	break;
				} mPopupWindow.dismiss();
			}
		});

		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The popup is built on the first tap and reused afterwards; it takes focus and
				// swallows outside touches. Before each showing, the static MainMenuAdapter flags
				// are set from the current list and selection.
				if ((mPopupWindow != null && mPopupWindow.isShowing())) {
					mPopupWindow.dismiss();
				} else {
					if (mPopupWindow == null) {
						mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						mPopupWindow.setFocusable(true);
						mPopupWindow.setOutsideTouchable(true);
						mPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
						mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
									return true;
								}
								return false;
							}
						});
					}
					
					MainMenuAdapter.FTP_MODE = FTPMODE;
					if (FTPMODE) {
						MainMenuAdapter.SELECT_ALL = serverAdapter.getCheckList().size() == 0 ? true : false;
						// On the server, editing is off at folder depths 1 and 2 and on below
						// them. The local list always allows editing.
						if (( ftp.getDepth() == 1) || (ftp.getDepth() == 2) ) { 
							MainMenuAdapter.ENABLE_EDIT = false; 
						}
						else {
							MainMenuAdapter.ENABLE_EDIT = true;
						}
					} else {
						MainMenuAdapter.SELECT_ALL = localAdapter.getCheckList().size() == 0 ? true : false;
						MainMenuAdapter.ENABLE_EDIT = true;
					}
					
					boolean bIsPossibleShare = false;
					mCheckedSharePosition = -1;
					List<Integer> checkIndex;
					if(FTPMODE) {
						checkIndex = serverAdapter.getCheckList();
					}
					else{
						checkIndex = localAdapter.getCheckList();
					}
					// Share and the share link need exactly one checked row that is a regular
					// file. mCheckedSharePosition keeps its row, or stays -1.
					if( checkIndex.size() == 1) {
						int pos = checkIndex.get(0);
						if ( FTPMODE ) {
							FTPFile checkForShare = serverList.get(pos);
							if( (checkForShare != null) && (checkForShare.isFile()) ) { bIsPossibleShare = true; mCheckedSharePosition = pos; }
						}
						else{
							File fileForShare = localList.get(pos);
							if( (fileForShare != null) && (fileForShare.isFile()) ) { bIsPossibleShare = true; mCheckedSharePosition = pos; }
						}
					}
					MainMenuAdapter.ENABLE_SHARE = bIsPossibleShare;
					// Move is offered only on the server, at depth 3 or more, with at least one
					// row checked.
					if( (FTPMODE) && (ftp.getDepth() >= 3)){
						if( checkIndex.size() <= 0) {
							MainMenuAdapter.ENABLE_MOVE = 0;}
						else{
							MainMenuAdapter.ENABLE_MOVE = 1; 
							MainMenuAdapter.moveFilecount = checkIndex.size();
						}
					}
					else {
						MainMenuAdapter.ENABLE_MOVE = 0;
					}
					MainMenuAdapter.MUSIC_PLAY_ENABLED = false;
					MainMenuAdapter.MUSIC_PLAY_FOLDER_SELECTED = false;
					// Play is offered for one checked folder (folder play) or one checked file
					// whose extension maps to an "audio/" MIME type. A failure while checking
					// leaves play off.
					if( (  checkIndex.size() == 1 )  ){
						int position = checkIndex.get(0);
						try {
							boolean bisDirectory = (FTPMODE) ? serverList.get(position).isDirectory() : localList.get(position).isDirectory(); 
							String filename = (FTPMODE) ? serverList.get(position).getName() : localList.get(position).getName();
							if( bisDirectory ) { 
								MainMenuAdapter.MUSIC_PLAY_FOLDER_SELECTED = true; 
								MainMenuAdapter.MUSIC_PLAY_ENABLED = true; }
							else{ 
								String typeCheck = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.getExtension(filename)); 
								if( (typeCheck != null) && (typeCheck.contains("audio/")) ) MainMenuAdapter.MUSIC_PLAY_ENABLED = true;
							}
						}
						catch( Exception k){ 	} 
					}

					menuAdpater.notifyDataSetChanged();
					mPopupWindow.showAsDropDown(menuButton);
				}
			}
		});

		// The mobile-data question is asked again after each start of this screen.
		Global.mbDont_Ask = false;

		this.oppositePath.setText(this.local.getShowPathName(getApplicationContext()));

		this.imgLocationtitle.setImageResource(R.drawable.fling_point);
		this.imgCurrentPath.setImageResource(R.drawable.underipdisk);
		
		this.imgLocationtitle.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if ( FTPMODE )	container.setCurrentItem(2, false);
				else	container.setCurrentItem(1, false);
			}
		});

		title_play_btn = (Button)findViewById( R.id.title_play_btn);
		title_play_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showRightSlidingPannel(true, IPDISK_MUSIC_PLAYER_SHOW );
			}
		});
		
		mMusicPlayer = new Music_Controller(this);
		mMusicPlayer.init_music_layout( mMusicPlayerView );
		
		mFileSearchController = new FileSearchController(this);
		mFileSearchController.init_search_layout(mFileSearchView);
		
		this.needAudioInit = true;
		// The receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
		// the app reach it. It is unregistered when the activity finishes or is destroyed.
		MainActivity.mediaButtonRecver = new priorToAPI21_MedaButton_Receiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mediaButtonRecver, new IntentFilter(BROAD_IDENTIFER));
		
		// From API 21 the media session is built without a receiver; below that, media buttons are
		// routed to RemoteControlReceiver.
		if (android.os.Build.VERSION.SDK_INT >= 21) m_mediaSession = new MediaSessionCompat(this, getPackageName());
		else  {
			ComponentName mediaRecver = new ComponentName(this, RemoteControlReceiver.class);
			m_mediaSession = new MediaSessionCompat(this, getPackageName(), mediaRecver, null);	
		}
		
		if ( !Global.m_LocalMode ){
			WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		    // The Wi-Fi lock is held only in server mode and released in onPause when finishing, or in onDestroy.
		    wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "ipDISK_Activity");
		    if(wifiLock != null && !wifiLock.isHeld()){
		    	wifiLock.acquire();
		    }
		}
		else wifiLock = null;
	}

	/**
	 * Turns a MEDIA_BTN_* command into the matching media key code for the player. Unknown
	 * commands, a missing player and exceptions are all ignored.
	 */
	public class priorToAPI21_MedaButton_Receiver extends BroadcastReceiver{
	    @Override	   
	    public void onReceive(Context context, Intent intent) {
	    	try {
		    	if(mMusicPlayer != null){
			    	int command = intent.getIntExtra(COMMAND_KEY, -1);
			    	switch (command) {
			    		case MEDIA_BTN_PLAY_PAUSE: mMusicPlayer.handleMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);  	break;
			    		case MEDIA_BTN_PREV: mMusicPlayer.handleMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);	break;
			    		case MEDIA_BTN_NEXT:mMusicPlayer.handleMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);	break;
		    		}
		    	}
			}
	    	catch( Exception e ) { }
	    }
	};
	
	/**
	 * Touch handler for a letter index strip. A press starts tracking, and moves inside the strip
	 * follow the finger; moves outside the strip are swallowed without scrolling. lastchar is
	 * reset on each press and stops repeated scrolls while the finger stays on one letter.
	 */
	private class IndexTouchListener implements View.OnTouchListener {
		private boolean bIsServerView, bActivated;
		private char lastchar='*';
		
		IndexTouchListener(boolean found_server) {
			bIsServerView = found_server;	bActivated = false; lastchar='*';
		}
		
		public boolean onTouch(View v, MotionEvent event){
		    int actionCode = event.getAction();
		    
		    if( actionCode == MotionEvent.ACTION_MOVE ) {
		    	if( !checkValidRect(event) ) return true;
		    }
		    
		    switch (actionCode) {
		        case MotionEvent.ACTION_DOWN:
		        	bActivated = true; lastchar='*'; 
	        		findChildView(event); break;
		        case MotionEvent.ACTION_UP:	bActivated = false; break;
		        case MotionEvent.ACTION_MOVE:
		        {
		        		if(bActivated) findChildView(event);
		        }	break;
		    }
		    return true;
		}

		/**
		 * Finds the TextView row whose vertical span contains the touch y, measured in strip
		 * coordinates. When found, its letter appears in the bubble, the list scrolls, and the
		 * bubble and strip are set to hide after 1.5 s and 2 s, cancelling any earlier hides.
		 */
		private void findChildView(MotionEvent event){
			boolean checkValidOK = false;
			View ChildView = null;
			float y = event.getY();
			LinearLayout hierachy_layout;
			
			if(bIsServerView) hierachy_layout = IndexViewServer;
			else hierachy_layout = IndexViewLocal;
			
			for (int i = 0; i < hierachy_layout.getChildCount(); i++) {
				ChildView = hierachy_layout.getChildAt(i);
				if( ChildView != null ) {
					int activeStartY = 0;
					if(ChildView instanceof TextView ){
						activeStartY = ChildView.getTop();
						if( ( activeStartY <= y ) &&  (( activeStartY + ChildView.getHeight() ) >= y ) ){
							checkValidOK = true; break;
						}
					}
				}
			}
			
			if( checkValidOK ) {
				TextView targettext = (TextView)ChildView;
				String firstletter = targettext.getText().toString();
				if(bIsServerView){
					mHandler.removeCallbacks(RunnableIndexServer);
					mHandler.removeCallbacks(RunnableFirstLetterServer);
					IndexViewServer.setVisibility(View.VISIBLE);
					firstLetterServer.setVisibility(View.VISIBLE);
					firstLetterServer.setText(firstletter);
					searchAndScroll(firstletter);
					mHandler.postDelayed(RunnableFirstLetterServer, 1500);
					mHandler.postDelayed(RunnableIndexServer, 2000);
				} else {
					mHandler.removeCallbacks(RunnableIndexLocal);
					mHandler.removeCallbacks(RunnableFirstLetterLocal);
					IndexViewLocal.setVisibility(View.VISIBLE);
					firstLetterLocal.setVisibility(View.VISIBLE);
					firstLetterLocal.setText(firstletter);
					searchAndScroll(firstletter);
					mHandler.postDelayed(RunnableFirstLetterLocal, 1500);
					mHandler.postDelayed(RunnableIndexLocal, 2000);
				}
			}
		}
		
		/**
		 * Scrolls the list to the first entry for a letter, using the index cache built by
		 * makeIndexCache. When the parent row is present it adds one to the position. '#' goes to
		 * the last row.
		 */
		private void searchAndScroll(String srcStr){
			ListView targetView; int baseRow;  int targetPosition = -1;
			if(bIsServerView)	targetView = serverView; else targetView = localView;
			if(targetView.getHeaderViewsCount() <=0) baseRow = 0; else baseRow = 1;
			
			String firstletter =  srcStr.toLowerCase();			char ref = firstletter.charAt(0);
			if(lastchar != ref){
				lastchar = ref;
				if( ref == '#') {
					targetView.smoothScrollBy(0, 0);
					targetView.setSelection(targetView.getCount()-1);
				}
				else {
					Integer m_result=-1;
					HashMap<Character, Integer> targetMap;
					if(bIsServerView) 	targetMap = IpdiskListAdapter.IndexCacheMap_ipDISK;  
					else targetMap = IpdiskListAdapter.IndexCacheMap_local;
					m_result = targetMap.get(ref);
					// Example: tapping 'a' when no name starts with 'a' tries 'b' to 'e' in order.
					// If 'c' is first at position 5 and the list shows its parent row, the
					// selection becomes 6. With no match, the list stays where it is.
					if( m_result == null ) {
						// fall back to the next letter that shares the same index label
						switch( ref ){
						case 'k':
							for(char cc= 'l'; cc<= 'n';cc++ ){
								m_result = targetMap.get(cc);
								if( m_result != null ) { break;}}
							break;
						case 'f':
							for(char cc= 'g'; cc<= 'j';cc++ ){
								m_result = targetMap.get(cc);
								if( m_result != null ) { break;}}
							break;
						case 'a':
							for(char cc= 'b'; cc<= 'e';cc++ ){
								m_result = targetMap.get(cc);
								if( m_result != null  ) { break;}}
							break;
						case 'o':
							for(char cc= 'p'; cc<= 'r';cc++ ){
								m_result = targetMap.get(cc);
								if( m_result != null ) { break;}}
							break;
						case 's':
							m_result = targetMap.get('t');
							break;
						case 'u':
							for(char cc= 'v'; cc<= 'y';cc++ ){
								m_result = targetMap.get(cc);
								if( m_result != null ) { break;}}
							break;
						// Each of these characters tries only the code point right after it.
						case '\u3131':
							m_result = targetMap.get('\u3132');
							break;
						case '\u3137':
							m_result = targetMap.get('\u3138');
							break;
						case '\u3142':
							m_result = targetMap.get('\u3143');
							break;
						case '\u3145':
							m_result = targetMap.get('\u3146');
							break;
						case '\u3148':
							m_result = targetMap.get('\u3149');
							break;
						default: break;
						}
						if(m_result != null)	{ targetPosition = m_result.intValue(); }
					}
					else targetPosition = m_result.intValue();
					if( targetPosition != -1 ){
						targetView.smoothScrollBy(0, 0);
						targetView.setSelection(targetPosition + baseRow);
					}
				}
			}
		}
		
		/**
		 * Tests the touch's raw screen coordinates against the strip's on-screen rectangle, edges
		 * included.
		 */
		private boolean checkValidRect(MotionEvent event){
			boolean checkValidOK = false; int m_width=0, m_height=0;
			int[] locationPos = new int[2];
			float x = event.getRawX();
			float y = event.getRawY();
			
			if(bIsServerView)
			{
				IndexViewServer.getLocationOnScreen(locationPos);
				m_width = IndexViewServer.getWidth();
				m_height = IndexViewServer.getHeight();
			}else{
				IndexViewLocal.getLocationOnScreen(locationPos);
				m_width = IndexViewLocal.getWidth();
				m_height = IndexViewLocal.getHeight();
			}
			
			if( ( locationPos[0] <= x ) && (( locationPos[0]+ m_width ) >= x ) && ( locationPos[1] <= y ) && (( locationPos[1]+ m_height ) >= y ) )
			{
				checkValidOK = true;
			}
			
			return checkValidOK;
		}
	}
	
	/**
	 * Delayed hides, posted by the scroll listeners and the index strip and cancelled by
	 * HideIndexLayout.
	 */
	private final Runnable RunnableFirstLetterServer = new Runnable() {
			public void run() {	 firstLetterServer.setVisibility(View.INVISIBLE); } };
	private final Runnable RunnableFirstLetterLocal = new Runnable() {
			public void run() {	 firstLetterLocal.setVisibility(View.INVISIBLE); } };
	private final Runnable RunnableIndexServer = new Runnable() {
			public void run() {	 IndexViewServer.setVisibility(View.INVISIBLE);} };
	
	/**
	 * Cancels every pending hide, then hides both strips and both letter bubbles at once. It is
	 * called when the page or the folder changes.
	 */
	public void HideIndexLayout(){
		mHandler.removeCallbacks(RunnableFirstLetterServer);
		mHandler.removeCallbacks(RunnableFirstLetterLocal);
		mHandler.removeCallbacks(RunnableIndexServer); mHandler.removeCallbacks(RunnableIndexLocal);
		IndexViewServer.setVisibility(View.INVISIBLE); IndexViewLocal.setVisibility(View.INVISIBLE);
		firstLetterServer.setVisibility(View.INVISIBLE); firstLetterLocal.setVisibility(View.INVISIBLE);
	}
	private final Runnable RunnableIndexLocal = new Runnable() {
		public void run() {	 IndexViewLocal.setVisibility(View.INVISIBLE);} };
	
	/**
	 * Serves the fixed views in mCircularPager. instantiateItem adds the prebuilt view,
	 * destroyItem removes it, and a page matches its object by identity.
	 */
	private class pagerAdpaterClass extends PagerAdapter {
		private Context mContext;
		public pagerAdpaterClass(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return mCircularPager.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object) ? true : false;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			FrameLayout item = mCircularPager[position];
			container.addView(item);
			return item;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}
	}
	
	/**
	 * The menu button and the switch icon are turned off while a page drag runs and back on when
	 * it settles on a real page.
	 */
	private void enableMainMenuButton(boolean enabled){
		menuButton.setEnabled(enabled); imgLocationtitle.setEnabled(enabled);
	}

	/**
	 * Flinging up (end y above start y) shows the second path line and centers the direction arrow
	 * with a 2 dp top padding. Flinging down hides the line again. A fling with no vertical change
	 * does nothing.
	 */
	GestureDetector.SimpleOnGestureListener TestGestureListener = new GestureDetector.SimpleOnGestureListener(){	
		@Override
		public boolean onFling( MotionEvent event1, MotionEvent event2, float velocityX, float velocityY ){
			boolean UpOrDown;
			float diff = event2.getY() - event1.getY();
			if( diff < 0 ) UpOrDown = true;
			else if(diff == 0) return true;
			else UpOrDown = false;
		
			if(UpOrDown){
				bPathLayoutShow = true;
				imgLocationtitle.setImageResource(FTPMODE?R.drawable.ipdisktolocal:R.drawable.localtoipdisk);
				imgDirection.setImageResource(R.drawable.pathview_down);
				listPath_2.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgDirection.getLayoutParams();
			    params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
			    int padding = Math.round(2 * getResources().getDisplayMetrics().density);
			    imgDirection.setPadding(0,padding,0,0);
			    imgDirection.setLayoutParams(params);
			}
			else{
				bPathLayoutShow = false;
				imgLocationtitle.setImageResource(R.drawable.fling_point);
				imgDirection.setImageResource(R.drawable.pathview_up);
				listPath_2.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgDirection.getLayoutParams();
			    params.addRule(RelativeLayout.CENTER_VERTICAL,0);
			    imgDirection.setPadding(0,0,0,0);
			    imgDirection.setLayoutParams(params);
			}
			return  true;
		}
	};
	
	/**
	 * Counts the files behind the checked rows on a worker thread, then asks the user to confirm a
	 * delete (DEl), upload (UP) or download (DOWN) with that count. Confirming starts Del, or
	 * ProgressShow (REQ_PROGRESSSHOW), with the same positions. The list passed in must be an
	 * ArrayList, because it is cast to one and later sent as an intent extra.
	 */
	private class FileCounter extends Thread {
		public static final int UP = 1;
		public static final int DOWN = 2;
		public static final int DEl = 0;
		private ArrayList<Integer> positions;
		private int mode;
		public boolean stop = false;

		public FileCounter(List<Integer> positions, int mode) {
			this.positions = (ArrayList<Integer>) positions;
			this.mode = mode;
			this.stop = false;
			// Clears FTPManager's stop flag before counting starts.
			ftp.setStop(false);
		}

		public void run() {
			// With nothing checked, only a toast is shown and no dialog appears.
			if (positions.size() == 0) {
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(con, R.string.filecount_nonselect_massage, Toast.LENGTH_LONG).show();
					}
				});
			} else {
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						loadingMessage();
					}
				});
				count = new FileCount();
				// Server counts are summed into count. Any IOException shows the connection-error
				// dialog, which leads back to login, and no confirmation appears.
				if (FTPMODE) {
					for (Integer elem : positions) {
						try {
							count.addAll(ftp.fileCount(serverList.get(elem), new FileCount()));
						} catch (IOException e) {
							e.printStackTrace();
							MainActivity.this.runOnUiThread(errorCloseAlert);
							return;
						}
					}
				} else {
					for (Integer elem : positions) {
						FileCount ff = new FileCount();
						count.addAll(local.fileCount(localList.get(elem), ff));
					}
				}
				// When stop is set, the count ends without a confirmation dialog.
				if (!stop) {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							progress.dismiss();
							AlertDialog.Builder ab = new AlertDialog.Builder(con);
							switch (mode) {
							case DEl:
								ab.setTitle(R.string.menu_del)
										.setMessage((count.filecount + con.getResources().getString(R.string.dialog_del_message)))
										.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												new Del().execute(positions);
											}
										}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										});
								break;
							case UP:
								ab.setTitle(R.string.menu_upload)
										.setMessage(count.filecount+ con.getResources().getString(R.string.dialog_upload_message))
										.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(con, ProgressShow.class);
												intent.putExtra("FTPMODE", FTPMODE);
												intent.putExtra("total", count.filecount);
												intent.putExtra("positions", positions);
												startActivityForResult(intent, REQ_PROGRESSSHOW);
											}
										}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										});
								break;
							case DOWN:
							{
							    String downloadpath_Display;
							    String list[] = { "downpath" }; list = Utils.getPreferences(con,"IpDisk", list);
							    // Download folder: the saved "downpath", else the local folder in
							    // front. When the menu found the card folder unwritable
							    // (boolNeedExternalSDCardWritePlace), the app's own folder on the
							    // card is used instead.
							    if( list[0].equals("") ) {
							    	if(  (externalSDCardRoot != null ) && (Build.VERSION.SDK_INT >= 19 ) ){
							    		if( boolNeedExternalSDCardWritePlace ){ downpath = externalWritableDirForKitKat; }
							    		else{ downpath = local.getPath(); }
								    }
							    	else { downpath = local.getPath(); }
							    }
								else { downpath = list[0]; } 
								
								// On the card, the card root in the displayed path is replaced by
								// "External SD", so "<card root>/Music" shows as "External
								// SD/Music". The path actually used is unchanged.
								if(  (externalSDCardRoot != null ) &&( list[0].equals(""))
									&&(  ( local.getCurrentMode() == 1))  ){									
									downloadpath_Display = downpath.replace(externalSDCardRoot, "External SD");
								}
								else{
									downloadpath_Display = downpath;
								}
								
								ab.setTitle(R.string.menu_down)
										.setMessage((count.filecount
												+ con.getResources().getString(R.string.dialog_download_message_top)
												+ " "
												+ downloadpath_Display
												+ " " + con.getResources().getString(R.string.dialog_download_message_back)))
										.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(con, ProgressShow.class);
												intent.putExtra("FTPMODE", FTPMODE);
												intent.putExtra("downpath", downpath);
												intent.putExtra("total", count.filecount);
												intent.putExtra("positions", positions);
												startActivityForResult(intent, REQ_PROGRESSSHOW);
											}
										}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										});
							}
								break;
							default:
								break;
							}
							ab.show();
						}
					});
				}
			}
		}
	}

	/**
	 * Deletes the checked rows of the list in front, reloads that list and redraws it in place
	 * with viewUpDate(0). A file adds itself to the delete list; a folder adds whatever
	 * deepDirectory returns for it.
	 */
	private class Del extends AsyncTask<List<Integer>, Integer, Boolean> {
		
		protected void onPreExecute() {
			super.onPreExecute();
			loadingMessage();
		}

		protected Boolean doInBackground(List<Integer>... params) {
			if (FTPMODE) {
				List<String[]> delist = new ArrayList<String[]>();
				try {
					for (int elem : params[0]) {
						FTPFile root = serverList.get(elem);
						String[] rootname = { root.getName() };
						if (root.isFile())
							delist.add(rootname);
						else
							delist.addAll(ftp.deepDirectory(root, rootname));
					}
					// Entries are deleted from the last collected to the first, and the loop stops
					// at the first delete that fails. The list is reloaded either way.
					for (int i = delist.size() - 1; i >= 0; i--)
						if (!ftp.delFile(delist.get(i)))
							break;
				} catch (IOException e) {
					e.printStackTrace();
					// Only an IOException from the server makes the task report failure, which
					// shows the connection-error dialog.
					return false;
				}
				serverList = ftp.getList();
			} else {
				List<File> delist = new ArrayList<File>();
				for (int elem : params[0]) {
					File root = localList.get(elem);
					if (root.isFile())
						delist.add(root);
					else
						delist.addAll(local.deepDirectory(root.getAbsolutePath()));
				}
				for (int i = delist.size() - 1; i >= 0; i--)
					if (!local.delFile(delist.get(i)))
						break;
				localList = local.getList();
			}
			return true;
		}

		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (success) {
				viewUpDate(0);
			} else {
				errorCloseAlert();
			}
		}
	}

	/**
	 * Renames the row at position on a worker thread, reloads the list in front, then redraws it
	 * on the UI thread. A server error shows the connection-error dialog.
	 */
	private class Rename extends Thread {
		String rename;
		int position;

		public Rename(String rename, int position) {
			this.rename = rename;
			this.position = position;
		}

		public void run() {
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					loadingMessage();
				}
			});
			if (FTPMODE) {
				try {
					ftp.rename(serverList.get(position).getName(), this.rename);
				} catch (IOException e) {
					e.printStackTrace();
					MainActivity.this.runOnUiThread(errorCloseAlert);
					return;
				}
				serverList = ftp.getList();
			} else {
				local.rename(localList.get(position), this.rename);
				localList = local.getList();
			}
			MainActivity.this.runOnUiThread(viewUpdate);
		}
	}

	/**
	 * Opens a tapped server file by type. Images and audio get a choice dialog. Video and audio
	 * are streamed by URL to another app. Other known types and .hwp files are downloaded and
	 * opened by DownNShow, and anything else gets a toast. The dialogs read mlastClicked_position,
	 * which onItemClick sets.
	 */
	public void runFile_on_FTP(final int position){
		String target = serverList.get(position).getName();
		
		String extension = Utils.getExtension(target);
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		
		if  ( ( mimetype != null ) && ( mimetype.contains("image/") ) ){
			AlertDialog.Builder MenuDialog = new AlertDialog.Builder(this);
			String[] choice =  { getString(R.string.imageviewer_opt_1), getString(R.string.imageviewer_opt_2) };
			
			MenuDialog.setTitle( R.string.imageviewer_title );
			MenuDialog.setItems(choice, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch( which) {
						case 0: runProcedure_On_FTP( mlastClicked_position, true, IPDISK_IMAGE_VIEW_MODE ); break;
						case 1: runProcedure_On_FTP( mlastClicked_position, false, IPDISK_IMAGE_VIEW_MODE ); break;
					}
				}
			});
			MenuDialog.show();
		}
		else if  ( ( mimetype != null ) && ( mimetype.contains("audio/") ) ){
			AlertDialog.Builder MenuDialog = new AlertDialog.Builder(this);
			String[] choice =  { getString(R.string.musicplayer_opt_1), getString(R.string.musicplayer_opt_2) };
			MenuDialog.setTitle( R.string.musicplayer_title );
			
			MenuDialog.setAdapter(new DialogAdapter(con, true), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch( which) {
						case 0: runProcedure_On_FTP( mlastClicked_position, true , IPDISK_MUSIC_PLAY_MODE); break;
						case 1:
						String target = serverList.get(mlastClicked_position).getName();
					
						// Builds the stream URL: the saved stream path, "/httpstream/", the user
						// id, then each non-empty folder segment and the file name, URL-encoded
						// with "+" turned into "%20". Folder "/My Music" and file "a b.mp3" give
						// ".../httpstream/<user>/My%20Music/a%20b.mp3".
						String list[] = {	"streampath", "userId" }; 	list = Utils.getPreferences(con, "IpDisk", list);
						StringBuilder ab = new StringBuilder(list[0]); ab.append("/httpstream/"); ab.append(list[1]);
						
						StringBuilder filePath = new StringBuilder("/");
						try {
							for (String elem : ftp.getFtpPath2().split("/")) {
								if (elem.length() == 0) continue;
								filePath.append(URLEncoder.encode(elem, "utf-8").replace("+", "%20")); filePath.append("/");
							} filePath.append(URLEncoder.encode(target, "utf-8").replace("+", "%20" ));
						} catch (StringIndexOutOfBoundsException e) { }
							catch (Exception e) { errorCloseAlert(); return;}
						
						boolean bHTTPServerEnabled = true;
						if(( Global.nUrl_input_type == 0) && (!Global.bNeedFTP_Relay_Streaming ) )
							bHTTPServerEnabled = true;
						else bHTTPServerEnabled = false;
						if(  bHTTPServerEnabled ) 	ab.append(filePath);
						else {
							if(mRelayFtp == null ) mRelayFtp = new NanoHttpd();
							if(mRelayFtp != null ) {
								int bok = mRelayFtp.startServer(true);
								if(bok != -1) {
									ab = new StringBuilder("http://127.0.0.1:"+mRelayFtp.m_serverPort); ab.append(filePath);
								}
							}
						}
				
						Uri streamUri = Uri.parse(ab.toString()); Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(streamUri, "audio/*");
						
						// The "ask me every time" setting chooses between a chooser and the
						// default app.
						boolean ask_me_everytime = Utils.getAskMeEveryTime(con);
						if( !ask_me_everytime )		startActivity(intent);
						else{
							Intent chooser = Intent.createChooser(intent, getString(R.string.select_link_app));
							startActivity(chooser);
						}
						break;
					}
				}
			});
			MenuDialog.show();
		}
		else{
			String list[] = {	"streampath", "userId" }; 	list = Utils.getPreferences( con, "IpDisk", list);
			StringBuilder ab = new StringBuilder(list[0]); ab.append("/httpstream/"); ab.append(list[1]);
			
			StringBuilder filePath = new StringBuilder("/");
			try {
				for (String elem : ftp.getFtpPath2().split("/")) {
					if (elem.length() == 0)	continue;
					filePath.append(URLEncoder.encode(elem, "utf-8").replace("+", "%20"));
					filePath.append("/");
				}
				filePath.append(URLEncoder.encode(serverList.get(position).getName(), "utf-8").replace("+", "%20"));
			} catch (StringIndexOutOfBoundsException e) { e.printStackTrace();}
			catch (Exception e) { e.printStackTrace(); errorCloseAlert();  return; }
			
			String url = null; 
			String extension1 = Utils.getExtension(serverList.get(position).getName()); extension1 = extension1.toLowerCase();
			String MIMETYPE = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension1);
			// .ts and .mkv are given a video type so they are streamed instead of downloaded.
			if(extension1.equals("ts")||extension1.equals("mkv")) MIMETYPE = "video/media";
			
			
			if( MIMETYPE != null  )
			{
				if( MIMETYPE.contains("video")	|| MIMETYPE.contains("audio"))
				{	
					boolean bHTTPServerEnabled = true;
					if(( Global.nUrl_input_type == 0) && (!Global.bNeedFTP_Relay_Streaming ) )
						bHTTPServerEnabled = true;
					else bHTTPServerEnabled = false;

				    if(  bHTTPServerEnabled ) 	ab.append(filePath);
				    else {
				    	if(mRelayFtp == null ) mRelayFtp = new NanoHttpd();
				    	if(mRelayFtp != null ) {
				    		int bok = mRelayFtp.startServer(true);
				    		if(bok != -1) {
				    			//hard-coded loopback address
				    			ab = new StringBuilder("http://127.0.0.1:"+mRelayFtp.m_serverPort); ab.append(filePath);
				    		}
				    	}
					}
				    
				    url = ab.toString();
				    Uri streamUri = Uri.parse(url); 
				    Intent intent = new Intent(Intent.ACTION_VIEW); 
				    String intentType = "video/*";
				    if(MIMETYPE.contains("audio")) {
				    	intentType =  "audio/*";
				    }
				    intent.setDataAndType(streamUri, intentType );
					
					boolean ask_me_everytime = Utils.getAskMeEveryTime(con);
					if( !ask_me_everytime )		startActivity(intent);
					else{
						Intent chooser = Intent.createChooser(intent, getString(R.string.select_link_app));
						startActivity(chooser);
					}
				}
				else {
					// Non-media types are downloaded first. Without a saved download path this is
					// refused while the storage picker shows.
					String[] list1 = { "downpath" }; list1 = Utils.getPreferences(con, "IpDisk", list1);
					if (list1[0].equals("") && IpdiskListAdapter.bisExternalStorageMode) {
						Toast.makeText(con, R.string.virutalSDList_Select_local_path, Toast.LENGTH_SHORT).show();
						return;
					}
					new DownNShow().execute(serverList.get(position).getName());
				}
			}	else if(extension1.equals("hwp")) {
				String[] list1 = { "downpath" }; list1 = Utils.getPreferences(con,"IpDisk", list1);				
				if(list1[0].equals("") && IpdiskListAdapter.bisExternalStorageMode){
					Toast.makeText(con, R.string.virutalSDList_Select_local_path, Toast.LENGTH_SHORT).show();
					return;
				}				
				new DownNShow().execute(serverList.get(position).getName());
			}
			else{	Toast.makeText(con, R.string.show_nocativity_massage, Toast.LENGTH_LONG).show();}
		}
	}
	/**
	 * Opens the local file at position. With bSeeThroughipDISK, the in-app image viewer or music
	 * player receives every file of the same kind in the current list, in list order, plus the
	 * tapped file's index among them. Otherwise the file goes to another app through ACTION_VIEW.
	 */
	public void runProcedure(int position, boolean bSeeThroughipDISK, int MODE) {
		if (bSeeThroughipDISK) {			
			int markFocus = 0; boolean bfound = false;
			ArrayList<Music_Data> music_list = null; 
			ArrayList<Music_Data> music_folder_list = null;
			String typeKEY;	
			File localrule = localList.get(position); 
			if(MODE == IPDISK_IMAGE_VIEW_MODE ) {
				Global.ImageSelectedIndex = 0; Global.LocalImageList.clear();
			}
			else {
				music_list = new ArrayList<Music_Data>();
				music_folder_list = new ArrayList<Music_Data>();
				Global.MusicSelectedIndex = 0;
			}			
			if( MODE == IPDISK_IMAGE_VIEW_MODE ) typeKEY = "image/"; else typeKEY = "audio/";
			
			// Example: for the list [folder, a.jpg, b.txt, c.jpg] with c.jpg tapped,
			// LocalImageList becomes [a.jpg, c.jpg] and ImageSelectedIndex becomes 1. In the music
			// modes every folder also goes to music_folder_list.
			for (File elem : localList) {
				if(  MODE >= IPDISK_MUSIC_PLAY_MODE ) {
					if( elem.isDirectory() ) {
						music_folder_list.add( new Music_Data(elem.getPath(), 0, 0) );
					}
				}
				String extension = Utils.getExtension(elem.getName());
				String typeCheck = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				if ( ( typeCheck != null)  && ( typeCheck.contains(typeKEY) ) ) {
					if( bfound == false )
						if (localrule.getName().equals( elem.getName())) {
							if( MODE == IPDISK_IMAGE_VIEW_MODE ) Global.ImageSelectedIndex = markFocus; else Global.MusicSelectedIndex = markFocus;
							bfound = true;
						}
					if( MODE == IPDISK_IMAGE_VIEW_MODE ) Global.LocalImageList.add(elem); 
					else music_list.add( new Music_Data(elem.getPath(), elem.lastModified(), elem.length()) );
					markFocus++;
				}
			}			
			if( MODE == IPDISK_IMAGE_VIEW_MODE ) {
				if(Global.LocalImageList.size() > 0) {
					Global.bIsNetwork = false;
					Intent intent = new Intent(con, ImageActivity.class);
					startActivityForResult(intent, REQ_IPDISK_IMAGE_GALLERY);
				}
			} else{
				// Folder mode plays from the tapped folder, set as the seed, and passes no song
				// list.
				if( MODE == IPDISK_MUSIC_FOLDER_MODE ){
					mMusicPlayer.setSeedFolder( localrule.getPath() );
					mMusicPlayer.playMusic(IPDISK_MUSIC_PLAY_MODE, Global.MusicSelectedIndex, null, music_folder_list, false); }
				else mMusicPlayer.playMusic(IPDISK_MUSIC_PLAY_MODE, Global.MusicSelectedIndex, music_list, music_folder_list, false);
				this.showRightSlidingPannel(true, IPDISK_MUSIC_PLAYER_SHOW );
			}
		} else {
			File onelocal = localList.get(position);
			String extension = Utils.getExtension(onelocal.getName());			
			String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if ( mimetype != null ) {
				intent.setDataAndType( Uri.fromFile(onelocal), mimetype);
			} else{
				intent.setData(Uri.fromFile(onelocal));
			}
			
			try {
				boolean ask_me_everytime = Utils.getAskMeEveryTime(con);
				if( !ask_me_everytime )		startActivity(intent);
				else{
					Intent chooser = Intent.createChooser(intent, getString(R.string.select_link_app));
					startActivity(chooser);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(con, R.string.show_nocativity_massage, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Server version of runProcedure. Music entries are built as the FTP path, "/" and the name;
	 * for example, "/music" and "x.mp3" give "/music/x.mp3". The image viewer reads
	 * Global.RemoteImageList and Global.FTPImagePath.
	 */
	public void runProcedure_On_FTP(int position, boolean bSeeThroughipDISK, int MODE){
		if (bSeeThroughipDISK) {
			int markFocus = 0; boolean bfound = false; 
			ArrayList<Music_Data> music_list = null; 
			ArrayList<Music_Data> music_folder_list = null;
			String typeKey;	String ftpPathForMusic;
			FTPFile ftprule = serverList.get(position); 
			if(MODE == IPDISK_IMAGE_VIEW_MODE ) {
				Global.ImageSelectedIndex = 0; Global.RemoteImageList.clear();
			}
			else {
				music_list = new ArrayList<Music_Data>();
				music_folder_list = new ArrayList<Music_Data>();
				Global.MusicSelectedIndex = 0;
			}
			if( MODE == IPDISK_IMAGE_VIEW_MODE ) typeKey = "image/"; else typeKey = "audio/";
			ftpPathForMusic = ftp.getFtpPath2();
			for (FTPFile elem : serverList) {				
				if(  MODE >= IPDISK_MUSIC_PLAY_MODE ) {
					if( elem.isDirectory() ) {
						music_folder_list.add( new Music_Data(ftpPathForMusic+"/"+elem.getName(), 0, 0)  );
					}
				}
				String extension = Utils.getExtension(elem.getName()); 
				String typeCheck = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				if (typeCheck != null && typeCheck.contains(typeKey)) {
					if( bfound == false )
						if (ftprule.getName().equals( elem.getName())) {
							if( MODE == IPDISK_IMAGE_VIEW_MODE ) Global.ImageSelectedIndex = markFocus; else Global.MusicSelectedIndex = markFocus;
							bfound = true;
						}
					
					// Songs carry the server timestamp in milliseconds and the file size; paths
					// are the folder, "/" and the name.
					if( MODE == IPDISK_IMAGE_VIEW_MODE ) Global.RemoteImageList.add(elem); 
					else music_list.add( new Music_Data(ftpPathForMusic + "/" + elem.getName(), elem.getTimestamp().getTime().getTime(), elem.getSize())  );
					markFocus++;
				}
			}
			if( MODE == IPDISK_IMAGE_VIEW_MODE ) {
				if(Global.RemoteImageList.size() > 0) {
					// ImageActivity reads this folder path to fetch the remote images.
					Global.FTPImagePath = ftp.getFtpPath2();
					Global.bIsNetwork = true;
					Intent intent = new Intent(con, ImageActivity.class);
					startActivityForResult(intent,REQ_IPDISK_IMAGE_GALLERY);
				}
			} else{
				mMusicPlayer.setFtpPath( ftpPathForMusic);
				if( MODE == IPDISK_MUSIC_FOLDER_MODE ){
					mMusicPlayer.setSeedFolder( ftpPathForMusic+"/"+ftprule.getName() );
					mMusicPlayer.playMusic(IPDISK_MUSIC_PLAY_MODE, Global.MusicSelectedIndex, null, music_folder_list, true); }
				else mMusicPlayer.playMusic(IPDISK_MUSIC_PLAY_MODE, Global.MusicSelectedIndex, music_list, music_folder_list, true);
				
				this.showRightSlidingPannel(true, IPDISK_MUSIC_PLAYER_SHOW );
			}
		}
		else{
			// Without bSeeThroughipDISK the file is downloaded and opened by DownNShow, unless no
			// download path is saved and the storage picker shows.
			String[] list = { "downpath" }; list = Utils.getPreferences(con, "IpDisk", list);
			if (list[0].equals("") && IpdiskListAdapter.bisExternalStorageMode) {
				Toast.makeText(con, R.string.virutalSDList_Select_local_path, Toast.LENGTH_SHORT).show();}
			else{
				new DownNShow().execute(serverList.get(position).getName());
			}
		}
	}

	/**
	 * Moves one folder level. execute(-1) goes up; any other value opens the row at that index in
	 * the list in front. doInBackground swaps the shared list. onPostExecute sets the parent-row
	 * header, pushes the scroll position on the way down and redraws, and it clears
	 * mbIsTaskInRunning on both success and failure.
	 */
	private class MoveDir extends AsyncTask<Integer, Integer, Boolean> {
		private int mode = VIEW_UPDATE_MODE_PREV;
		protected void onPreExecute() {
			super.onPreExecute();
			loadingMessage();
			HideIndexLayout();
		}

		protected Boolean doInBackground(Integer... params) {
			if (params[0] == VIEW_UPDATE_MODE_PREV)
				mode = VIEW_UPDATE_MODE_PREV;
			else
				mode = VIEW_UPDATE_MODE_SUB_FOLDER;

			// The offline path stack loses its last part when going up and gains the row's name
			// when going down. The list comes from the offline database for that path, and is
			// empty when there is none.
			if (FTPMODE && Global.bOfflineMode) { // 오프라인: 저장된 목록에서 폴더를 연다
				if (params[0] == VIEW_UPDATE_MODE_PREV) Global.arrOffDepsPath.remove(Global.arrOffDepsPath.size() - 1);
				else Global.arrOffDepsPath.add(serverList.get(params[0]).getName());
				String offPath = Global.strCurrentPath = Offline_Utils.getOfflinePath();
				Offline_DBHelper.AccessDB(Offline_DBHelper.DB_SELECT_CURRENT_PATH_FILE, offPath + "/", null, null, Global.previousinfo.serial);
				List<FTPFile> ff = Offline_Utils.convert_FileTreeInfo_to_FTPFile(Global.arrCurrentNasFiles, offPath);
				serverList = ff != null ? ff : new ArrayList<FTPFile>();
			} else if (FTPMODE) {
				try {
					if (params[0] == VIEW_UPDATE_MODE_PREV) {
						serverList = Arrays.asList(ftp.moveDir());
					} else {
						String selected =  serverList.get(params[0]).getName();
						// When the language string is not "korea", a name that contains '?' after
						// an EUC-KR to UTF-8 round trip is not opened. The task still returns
						// true, so the current list is simply redrawn.
						if( !getString(R.string.language).equals("korea") ) {
							byte[] euc_kr_bytes = serverList.get(params[0]).getName().getBytes("euc-kr");
							String utf8_newname = new String(euc_kr_bytes, "utf-8");
							if(utf8_newname.contains("?")) return true; //for invalid characters
						}
						FTPFile[] ff = ftp.moveDir(serverList.get(params[0]).getName());
						if(ff!=null) serverList = Arrays.asList(ff);
						// After a successful move, the listing is saved to the offline database
						// when offline mode is on in the settings.
						if (Utils.getUseOfflineMode(con)) Offline_DBHelper.Offline_DB_Update(serverList, ftp.getFtpPath2(), Global.previousinfo.serial);
					}
				} catch (Exception e) {	e.printStackTrace(); return false;	}
			} else {
				if (params[0] == VIEW_UPDATE_MODE_PREV) {
					// With a card present, going up from the root of internal storage or of the
					// card shows the storage picker instead of a folder.
					if(externalSDCardRoot != null )
					{
						String originalPath = local.getPath();
						if( originalPath.equals(Global.internalSDCardPath) || originalPath.equals(externalSDCardRoot) ) {
							mode = VIEW_UPDATE_WITH_EXTERNAL_VIRTUAL_LIST; return true;						
						}						
					}					
					File[] ff = local.moveDir();
					if(ff!=null ) localList = Arrays.asList(ff);
					else localList = new ArrayList<File>();
				} else {
					File[] ff = local.moveDir(localList.get(params[0]).getName());
					if(ff!=null ) localList = Arrays.asList(ff);
					else localList = new ArrayList<File>();
				}
			}
			return true;
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				if( mode != VIEW_UPDATE_MODE_PREV ) {
					setCurrentListViewPosition(FTPMODE?true:false); //store current position
				}
				ftpPath = ftp.getFtpPath2();
				if (FTPMODE) {
					// Server depth 1 is the top and has no parent row; deeper folders get one. The
					// adapter is detached while the header is added, because older ListView
					// versions take headers only before setAdapter.
					if(ftp.getDepth()  == 1 )
					{
						serverAdapter.bUpperFolder = false;
						if(serverView.getHeaderViewsCount() > 0) serverView.removeHeaderView(upperFolder_remote);
					}
					else 
					{
						serverAdapter.bUpperFolder = true;
						if(serverView.getHeaderViewsCount() <= 0){
							serverView.setAdapter(null);
							serverView.addHeaderView(upperFolder_remote);
							serverView.setAdapter(serverAdapter);
						}
					}
				} else {
					if(externalSDCardRoot != null )
					{
						// In picker mode the local list is emptied and its header removed.
						// Otherwise a device with a card always shows the parent row.
						if(mode == VIEW_UPDATE_WITH_EXTERNAL_VIRTUAL_LIST ) {
							localList = null;
							localAdapter.bUpperFolder = false;
							if(localView.getHeaderViewsCount() > 0)
							{
								localView.removeHeaderView(upperFolder_local);
							}
						}
						else{
							localAdapter.bUpperFolder = true;
							if(localView.getHeaderViewsCount() <= 0){							
								localView.setAdapter(null);
								localView.addHeaderView(upperFolder_local);
								localView.setAdapter(localAdapter);
							}
						}
					}
					else{
						if(local.getDepth() == 2) {
							localAdapter.bUpperFolder = false;
							if (localView.getHeaderViewsCount() > 0) localView.removeHeaderView(upperFolder_local);
						}
						else {
							localAdapter.bUpperFolder = true;
							if (localView.getHeaderViewsCount() <= 0) {
								localView.setAdapter(null);
								localView.addHeaderView(upperFolder_local);
								localView.setAdapter(localAdapter);
							}
						}
					}
				}
				progress.dismiss();
				viewUpDate(mode);
				mbIsTaskInRunning = false;
			} else {
				progress.dismiss(); mbIsTaskInRunning = false;
				errorCloseAlert();
			}
		}
	}

	/**
	 * Carries out a menu id coming from the popup, the sub-menus or the pager. Unknown ids return
	 * without doing anything.
	 */
	public void runSelectedMenu(int menuId) {
		switch (menuId) {
		case R.id.conmenu_rename: {
			int targetIndex = -1;
			if (FTPMODE) {
				if (serverAdapter.getCheckList().size() == 1) {
					targetIndex = serverAdapter.getCheckList().get(0);
				}
			} else {
				if (localAdapter.getCheckList().size() == 1) {
					targetIndex = localAdapter.getCheckList().get(0);
				}
			}
			// Rename needs exactly one checked row.
			if(targetIndex == -1 ) return;

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View rename_view = inflater.inflate(R.layout.dialogitem, null);
			((TextView) rename_view.findViewById(R.id.dialogitem_message)).setText(R.string.dialog_rename_message);
			// The view's tag carries the row index into the OK handler.
			rename_view.setTag(targetIndex);
		
			String origingfilename;
			// A file's name is shown without its last extension and fully selected, so
			// "photo.2.jpg" becomes "photo.2". Folder names are shown whole.
			if (FTPMODE) {
				if (serverList.get(targetIndex).isDirectory()) { 
					origingfilename = serverList.get(targetIndex).getName();
				}
				else {
					origingfilename = serverList.get(targetIndex).getName();
					int dot = origingfilename.lastIndexOf(".");
					if( dot != -1 ){
						origingfilename = origingfilename.substring(0,dot);
					}
				}
			} else {
				if (localList.get(targetIndex).isDirectory()) { 
					origingfilename = localList.get(targetIndex).getName();
				}
				else {
					origingfilename = localList.get(targetIndex).getName();
					int dot = origingfilename.lastIndexOf(".");
					if( dot != -1 ){
						origingfilename = origingfilename.substring(0,dot);
					}
				}
			}
			EditText et = (EditText)rename_view.findViewById(R.id.dialogitem_filename);
			et.setText(origingfilename); 
		    et.setSelection(0, origingfilename.length());
			
			AlertDialog.Builder rename = new AlertDialog.Builder(this);
			rename.setTitle(R.string.dialog_rename_title)
					.setView(rename_view)
					.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							EditText et = (EditText) rename_view.findViewById(R.id.dialogitem_filename);
							String rename = et.getText().toString();
							// Blank names are refused. Utils.stringFilter returns the characters
							// that are not allowed; a non-empty result is shown in a toast and the
							// rename is refused.
							if (rename.trim().length() == 0) {
								Toast.makeText(con, R.string.nolength_message, Toast.LENGTH_LONG).show();
							} else {									
								String check = Utils.stringFilter(rename);
								if (check.length() != 0) {
									Toast.makeText(con, (check+ con.getResources().getString(R.string.wrongstring_message)), Toast.LENGTH_LONG).show();
								} else {
									 int targetIndex = (Integer) rename_view.getTag();
									new Rename(rename, targetIndex).start();
								}
							}
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {	}
					}).show();
		} break;
		// Checks every row of the list in front and switches its adapter into selection mode.
		case R.id.menu_checkall:
			if ( FTPMODE ) {
				serverAdapter.getCheckList().clear();
				for (int i = 0; i < serverList.size(); i++)
					serverAdapter.getCheckList().add(i);
				serverAdapter.setSelectionMode(true);
			} else {
				localAdapter.getCheckList().clear();
				for (int i = 0; i < localList.size(); i++)
					localAdapter.getCheckList().add(i);
				localAdapter.setSelectionMode(true);
			}
			break;			
		case R.id.menu_uncheckall:
			if (FTPMODE) {
				serverAdapter.getCheckList().clear();
				serverAdapter.setSelectionMode(false);
			} else {
				localAdapter.getCheckList().clear();
				localAdapter.setSelectionMode(false);
			}
			break;
		case R.id.menu_down:
			// Downloads go through FileCounter in DOWN mode, with two special cases. When the
			// storage picker is in front, a saved download path is required. On the card, with no
			// saved path and an unwritable folder, the user first confirms that files will go to
			// the app's own folder on the card.
			boolNeedExternalSDCardWritePlace = false;
			if(externalSDCardRoot != null )
			{
				String[] list1 = { "downpath" }; list1 = Utils.getPreferences(con,"IpDisk", list1);				
				
				if(IpdiskListAdapter.bisExternalStorageMode ){
					if( list1[0].equals("") ) {
						Toast.makeText(this, R.string.virutalSDList_Select_local_path, Toast.LENGTH_SHORT).show(); return;
					}
					
				} else if(Build.VERSION.SDK_INT >= 19 ){
				
				if( local.getCurrentMode() == 1 && list1[0].equals("") ){
					String originalPath = local.getPath();
					File orignalfile = new File( originalPath );
					
				    if( orignalfile != null  && orignalfile.exists() ){
				    	if( !orignalfile.canWrite()  ){
				    		boolNeedExternalSDCardWritePlace = true;
				    		File folder = new File( getExternalWritableDirForKitKatDefault ); 
				    		if( !folder.exists()  ){
				    			folder.mkdirs(); externalWritableDirForKitKat = getExternalWritableDirForKitKatDefault;
				    		}
				    		else{
				    			if( !folder.isDirectory( ) ){
				    				externalWritableDirForKitKat = folder.getParent();
				    			}
				    			else { externalWritableDirForKitKat = getExternalWritableDirForKitKatDefault; }
				    		}	
				    		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    		builder.setTitle( R.string.http_notification );
				    		builder.setMessage( getString(R.string.externalSDcard_No_Permission_download)+"\n\n"+externalWritableDirForKitKat.replace(externalSDCardRoot, "External SD") );
				    		
				    		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int whichButton) {
									counter = new FileCounter( serverAdapter.getCheckList(), FileCounter.DOWN );
									counter.start();
				    			}
				    		});
				    		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int whichButton) {
				    			}
				    		});
				    		builder.show(); return;
				    	}
				    }
				    
				    
					}
				}
				
			}
			
			counter = new FileCounter( serverAdapter.getCheckList(), FileCounter.DOWN );
			counter.start();
			break;
		case R.id.menu_upload_seleted:
			if (!isBaseRoot() ) {
				counter = new FileCounter(localAdapter.getCheckList(),FileCounter.UP);
				counter.start();
			}
			break;
		case R.id.menu_upload_gallery:
			if (!isBaseRoot() ) {
				startActivityForResult(new Intent(this, ImageGallery.class), REQ_GALLEY);
			}
			break;
		case R.id.menu_upload_pic:
			if (!isBaseRoot()) {
				// The photo is named by a minute-resolution timestamp plus ".jpg" and inserted
				// into MediaStore; the camera writes to the returned URI, and onActivityResult
				// uploads it.
				Calendar c = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd_HH:mm");
				String filename = df.format(new Date(c.getTimeInMillis()));
				String url = filename + ".jpg";

				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DISPLAY_NAME, url);
				values.put(MediaStore.Images.Media.TITLE, url);
				values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
				mImageCaptureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				Intent imgIntent = new Intent("android.media.action.IMAGE_CAPTURE");
				imgIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
				startActivityForResult(imgIntent, REQ_CROPIMAGE);
			}
			break;
		case R.id.menu_upload_movie:
			if (!isBaseRoot() ) {
				Intent movieIntent = new Intent("android.media.action.VIDEO_CAPTURE");
				startActivityForResult(movieIntent, REQ_CROPVIDEO);
			}
			break;
		// Acts only when the local list was in front. It restores the server title and path and
		// swaps the two path lines. It spins the switch icon, or changes its image when the second
		// path line is open.
		case R.id.menu_ipdisk: {
			if ( !FTPMODE ) {
				servertitletext.setText(strServerTitle);
				bottom.setText(ftp.getViewerPath());
				
				if(!bPathLayoutShow) this.imgLocationtitle.startAnimation( aniRotate );
				this.oppositePath.setText( local.getShowPathName(getApplicationContext()) );
				this.imgCurrentPath.setImageResource(R.drawable.underipdisk);
				if(bPathLayoutShow) this.imgLocationtitle.setImageResource(R.drawable.ipdisktolocal);
				FTPMODE = true;
			}
		} break;		 
		// Mirror of menu_ipdisk for the local list. The title names internal storage, the card, or
		// the storage picker, which has an empty path.
		case R.id.menu_local: {			
			if (FTPMODE) {
				if(!bPathLayoutShow) this.imgLocationtitle.startAnimation( aniRotate );				
				if(externalSDCardRoot != null )
				{
					if(IpdiskListAdapter.bisExternalStorageMode) 
					{
						servertitletext.setText(R.string.select_storage_title);
						bottom.setText("");
						
					}
					else{
						if( local.getCurrentMode() == 0) servertitletext.setText(R.string.menu_local);
						else servertitletext.setText(R.string.show_external_sdcard);
						bottom.setText(local.getShowPathName(getApplicationContext()));
					}
					
				}
				else
				{
					servertitletext.setText(R.string.menu_local);
					bottom.setText(local.getShowPathName(getApplicationContext()));
				}
				this.oppositePath.setText( ftp.getViewerPath() );
				this.imgCurrentPath.setImageResource(R.drawable.underlocal);
				if(bPathLayoutShow) this.imgLocationtitle.setImageResource(R.drawable.localtoipdisk);
				FTPMODE = false;
			}
		} break;
		case R.id.menu_sort_name:
		case R.id.menu_sort_size:
		case R.id.menu_sort_date:
		case R.id.menu_sort_date_oldest:
		case R.id.menu_sort_type: {
			// sortType was set by the sort dialog. It is saved, the front list is re-sorted, and
			// in server mode the other list is re-sorted too through a cross refresh.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("sortType", String.valueOf(sortType));
			Utils.setPreferences(this, "IpDisk", map); 		
			viewUpDate(0);
			if (!Global.m_LocalMode)
				viewUpDate(2);
		} break;
		case R.id.menu_makedir: {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.dialogitem, null);
			((TextView) view.findViewById(R.id.dialogitem_message)).setText(R.string.dialog_makedir_message);
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			// Folder names go through the same blank and Utils.stringFilter checks as rename.
			ab.setTitle(R.string.dialog_makedir_title).setView(view).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					EditText et = (EditText) view.findViewById(R.id.dialogitem_filename);
					String filename = et.getText().toString();
					if (filename.trim().length() == 0) {
						Toast.makeText(con, R.string.nolength_message, Toast.LENGTH_LONG).show();
					} else {
						String check = Utils.stringFilter(filename);
						if (check.length() != 0) {
							Toast.makeText(con, (check + con.getResources().getString(R.string.wrongstring_message)), Toast.LENGTH_LONG).show();
						} else {
							new makeDir(filename).start();
						}
					}
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
			break;
		case R.id.menu_del:
			// Delete counts the checked rows first; FileCounter asks for confirmation and then
			// starts Del.
			if (FTPMODE) {
				counter = new FileCounter(serverAdapter.getCheckList(),	FileCounter.DEl);
				counter.start();
			} else {
				counter = new FileCounter(localAdapter.getCheckList(), FileCounter.DEl);
				counter.start();
			}
			break;
		case R.id.menu_setting:
			Intent i_server = new Intent(this, SettingActivity.class);
			// Settings returns RESULT_OK for a logout, or 1 when the list display changed;
			// onActivityResult handles both.
			startActivityForResult(i_server, REQ_LOGOUT);
			break;
		default: return; 
		}
	}
	
	/**
	 * Creates a folder in the current directory of the list in front on a worker thread, reloads
	 * that list and redraws it. A server error shows the connection-error dialog.
	 */
	private class makeDir extends Thread {
		String folderNameTobeCreated;
		public makeDir(String folderName) {
			folderNameTobeCreated = folderName;
		}
		public void run() {
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					loadingMessage();
				}
			});
			if (FTPMODE) {
				try {
					ftp.makeDir(folderNameTobeCreated);
				} catch (IOException e) {
					e.printStackTrace();
					MainActivity.this.runOnUiThread(errorCloseAlert);
					return;
				}
				serverList = ftp.getList();
			} else {
				local.makeDir(folderNameTobeCreated);
				localList = local.getList();
			}
			MainActivity.this.runOnUiThread(viewUpdate);
		}
	}

	private boolean isBaseRoot() {
		return false;
	}

	/**
	 * Confirms a single upload of uploadfilename, counted as "1" in the message, and hands it to
	 * ProgressShow as a "singleupload".
	 */
	private void singleUpload() {
		new AlertDialog.Builder(this).setTitle(R.string.menu_upload)
				.setMessage(("1" + con.getResources().getString(R.string.dialog_upload_message)))
				.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(con, ProgressShow.class);
						intent.putExtra("type", "singleupload");
						intent.putExtra("uploadfilename", uploadfilename);
						startActivityForResult(intent, REQ_PROGRESSSHOW);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
		
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (FTPMODE) {
			if( serverAdapter.bUpperFolder == true ) position--;
			if( serverAdapter.getCheckList().indexOf(position) == -1 ) serverAdapter.getCheckList().add(position);
			serverAdapter.setSelectionMode(true);
		} else {
			if( IpdiskListAdapter.bisExternalStorageMode ) return true;
			if( localAdapter.bUpperFolder == true ) position--;
			if( localAdapter.getCheckList().indexOf(position) == -1 ) localAdapter.getCheckList().add(position);
			localAdapter.setSelectionMode(true);
		}
		return true;
	}

	/**
	 * Last tapped row indexes, with the header already subtracted. Dialogs and the mobile-data
	 * prompt read them later.
	 */
	public int mlastClicked_position = -1, mlastClicked_local_position = -1;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (FTPMODE) {
			// With the parent-row header present, row 0 is the header, so the list index is
			// position minus 1. An index outside the list returns quietly.
			if( serverAdapter.bUpperFolder == true ) position--;
			
			mlastClicked_position  = position;

			FTPFile ftprule;
			try {
				ftprule = serverList.get(position);
			} catch (Exception e) {return;}

			// Folders open through MoveDir, but only when no other task is running.
			if (ftprule.isDirectory()) {
				if (!mbIsTaskInRunning) {
					mbIsTaskInRunning = true; new MoveDir().execute(position);
				}
			} else if (ftprule.isFile()) {
				// network type 2: ask before using mobile data
				if ( (Utils.checkNetWork(this) == 2) && (Global.mbDont_Ask == false ) ) {
					final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setMessage(R.string.logo_error_net3g_message).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				    	public void onClick(DialogInterface dialog, int whichButton){ }
				    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				    	public void onClick(DialogInterface dialog, int whichButton){
				    		runFile_on_FTP(mlastClicked_position);
				    	}
				    }).setNeutralButton(R.string.dont_ask, new DialogInterface.OnClickListener(){
				    	public void onClick(DialogInterface dialog, int whichButton){
				    		Global.mbDont_Ask = true;
				    		runFile_on_FTP(mlastClicked_position);
				    	}
				    }).show();
				} else {
					runFile_on_FTP(position);
				}
			}
		} else {

			// In the storage picker, row 0 is internal storage and any other row is the card. The
			// local list then reloads from the chosen storage.
			if (IpdiskListAdapter.bisExternalStorageMode) {
				if (!mbIsTaskInRunning) {
					mbIsTaskInRunning = true;
					MainMenuAdapter.SDCARD_MODE = (position == 0) ?0 : 1;
					local.setCurrentMode(MainMenuAdapter.SDCARD_MODE);
					servertitletext.setText((MainMenuAdapter.SDCARD_MODE == 0 )? R.string.Local_Folder_Text : R.string.show_external_sdcard);
					new refreshLocal().execute();
				}
				return;
			}

			if( localAdapter.bUpperFolder == true ) position--;
			
			mlastClicked_local_position = position;

			File localrule;
			
			try {
				localrule = localList.get(position);
			} catch (Exception e) {	return;}

			if (localrule.isDirectory()) {
				if (!mbIsTaskInRunning) {
					mbIsTaskInRunning = true;	new MoveDir().execute(position);
				}
			} else if (localrule.isFile()) {
				String extension = Utils.getExtension(localrule.getName());
				String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension );
				// For local files, images and audio ask whether to open in the app or in another
				// app. Other files go straight to ACTION_VIEW, with a toast when no app can handle
				// them.
				if  ( ( mimetype != null ) && ( mimetype.contains("image/") ) ){
					AlertDialog.Builder MenuDialog = new AlertDialog.Builder(this);
					String[] choice =  { getString(R.string.imageviewer_opt_1), getString(R.string.imageviewer_opt_2) };		
					
					MenuDialog.setTitle( R.string.imageviewer_title );
					MenuDialog.setItems(choice, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	switch( which) {
				        		case 0: runProcedure( mlastClicked_local_position, true, IPDISK_IMAGE_VIEW_MODE ); break;
				        		case 1: runProcedure( mlastClicked_local_position , false, IPDISK_IMAGE_VIEW_MODE); break;
				        	}
				        }
					});
					MenuDialog.show();
				}
				else if  ( ( mimetype != null ) && ( mimetype.contains("audio/") ) ){
					AlertDialog.Builder MenuDialog = new AlertDialog.Builder(this);
					String[] choice =  { getString(R.string.musicplayer_opt_1), getString(R.string.musicplayer_opt_2) };		
					MenuDialog.setTitle( R.string.musicplayer_title );
				
					MenuDialog.setAdapter(new DialogAdapter(con, true), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	switch( which) {
				        		case 0: runProcedure( mlastClicked_local_position, true, IPDISK_MUSIC_PLAY_MODE);		break;
				        		case 1: runProcedure( mlastClicked_local_position, false, IPDISK_MUSIC_PLAY_MODE);	break;
				        	}
				        }
					});
					MenuDialog.show();
				}
				else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					if(  mimetype != null ) {
						intent.setDataAndType( Uri.fromFile(localrule), mimetype);
					}
					else{
						intent.setData(Uri.fromFile(localrule));
					}
					try {
						boolean ask_me_everytime = Utils.getAskMeEveryTime(con);
						if( !ask_me_everytime )		startActivity(intent);
						else{
							Intent chooser = Intent.createChooser(intent, getString(R.string.select_link_app));
							startActivity(chooser);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(con, R.string.show_nocativity_massage,Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back works in this order: close the sliding panel (unless it is already sliding out),
		// close the popup, ask to log out at the top level, otherwise go up one folder. The top
		// level is server depth 1, or for the local list the storage picker (card present) or
		// depth 2 (no card). Back is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if( (this.dim_layout.getVisibility() == View.VISIBLE ) ){
				if( mbIsRightPannelAnimationStart == false ) showRightSlidingPannel(false, currentPannelMode );
			}
			else if ((mPopupWindow != null && mPopupWindow.isShowing())) {
				mPopupWindow.dismiss();
			} else {
				boolean bLocalLogout = false;
				if(externalSDCardRoot != null )
				{
					if( (    !FTPMODE && (  IpdiskListAdapter.bisExternalStorageMode )) )
						bLocalLogout = true;
				}
				else{
					if (!FTPMODE && (local.getDepth() == 2))
						bLocalLogout = true;
				}
				if ((FTPMODE && ftp.getDepth() == 1) || bLocalLogout ) {

					new AlertDialog.Builder(this).setMessage(R.string.info_logininfo_message).setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Logging out here disconnects and returns to LoginActivity with
							// CLEAR_TOP and the "logout" extra.
							ftp.disconnect();
							Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
							intent.putExtra("logout", true);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				} else {
					if (!mbIsTaskInRunning) {
						mbIsTaskInRunning = true; new MoveDir().execute(-1);
					}
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int reqcode, int rescode, Intent data) {
		super.onActivityResult(reqcode, rescode, data);
		// Folder-picker result: no folder means not granted. The persistable read/write grant is
		// taken (errors ignored) and the folder is saved through Utils.extSDCard_preference.
		if (reqcode == REQ_PERM_EXTERNAL_SDCARD) {
			Uri treeUri = (rescode == Activity.RESULT_OK && data != null) ? data.getData() : null;
			if (treeUri == null) { runAfterPemission(false); return; }
			try {
				getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} catch (Exception e) { }
			Utils.extSDCard_preference(this, 1, treeUri);
			// Only the card's root folder gives write access to the whole card; any other folder asks again.
			if (Global.ext_manager.hasExtSdcardWritableAccess()) {
				Global.ext_manager.extSDCard_Level = ExtSDCard_manager.WRITE_ACCESS_PERMISSOIN_OK;
				runAfterPemission(true);
			} else requestWritePermission(1);
			return;
		}
		// SettingActivity returns 1 when "show hidden files" changed: both lists are listed again.
		if (reqcode == REQ_LOGOUT && rescode == 1) {
			if (!IpdiskListAdapter.bisExternalStorageMode) {
				localList = local.getList();
				viewUpDate(FTPMODE ? VIEW_UPDATE_MODE_CROSS_REFRESH : 0);
			}
			refreshserverlist();
			return;
		}
		// All other requests act only on RESULT_OK.
		if (rescode == Activity.RESULT_OK) {
			switch (reqcode) {
			case REQ_LOGOUT:
				if (rescode == Activity.RESULT_OK) {
					// Logging out from settings also turns auto-login off and records the logout
					// in the preferences before returning to LoginActivity.
					FTPManager.getInstance().disconnect();

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("auto_login", "false"); map.put("logout_action", "true");
					Utils.setPreferences(getApplicationContext(), "IpDisk", map);
					Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
					intent.putExtra("logout", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				break;
			// After a transfer, the list on the other side has changed. From the server page, the
			// local list is reloaded and cross-refreshed; from the local page, the server list is.
			// With the storage picker showing, only the server checks are cleared.
			case REQ_PROGRESSSHOW:
				if (externalSDCardRoot != null && IpdiskListAdapter.bisExternalStorageMode) {
					serverAdapter.clearCheckList(); serverAdapter.notifyDataSetChanged();
				} else if (FTPMODE) {
					localList = local.getList();
					viewUpDate(VIEW_UPDATE_MODE_CROSS_REFRESH);
				} else new refresh(true).execute();
				break;
			case REQ_GALLEY: new refresh(true).execute(); break;
			// The camera wrote to mImageCaptureUri; that file's path is looked up and offered as a
			// single upload.
			case REQ_CROPIMAGE:
				uploadfilename = "";
				uploadfilename = Utils.fromUritoLocalPath(mImageCaptureUri, this);
				singleUpload();
				break;
			case REQ_CROPVIDEO:
				Uri imgUri = data.getData();
				uploadfilename = "";
				if (imgUri.toString().contains("content://"))
					uploadfilename = Utils.fromUritoLocalPath(imgUri, this);
				else if (imgUri.toString().contains("file://"))
					uploadfilename = imgUri.getPath();
				singleUpload();
				break;
			// Share after download: the local list is reloaded and redrawn unless the picker
			// shows. The file is shared unless ProgressShow reported a cancel, and the server
			// checks are cleared.
			case REQ_DOWNNSHARE:
				localList = local.getList();
				if (!IpdiskListAdapter.bisExternalStorageMode) viewUpDate(VIEW_UPDATE_MODE_CROSS_REFRESH);
				if(!Global.ShareNDownLoadCanceled){
					File imagefile = new File(mdownloadedFilePathForShare);
					runFileShare( imagefile );
				}
				serverAdapter.clearCheckList();
				serverAdapter.notifyDataSetChanged();
				break;
				}
		}
	}
	
	/**
	 * Reloads the server list off the UI thread. bIsCrossUpdate chooses a cross refresh (server
	 * behind) or an in-place redraw. mbIsTaskInRunning is cleared when done.
	 */
	class refresh extends AsyncTask<Void, Void, Void> {		
		public boolean bIsCrossUpdate= false;
		refresh(){ bIsCrossUpdate = false;	}
		refresh(boolean mode) { bIsCrossUpdate = mode; }
		protected void onPreExecute() {
			super.onPreExecute(); loadingMessage();
		    }
		protected Void doInBackground(Void... params) {
			serverList = ftp.getList();
			return null;
		}
		protected void onPostExecute(final Void success) {
			super.onPostExecute(success);
			viewUpDate(bIsCrossUpdate?VIEW_UPDATE_MODE_CROSS_REFRESH:0);
			mbIsTaskInRunning = false;
		}
	}

	/**
	 * Reloads the local list and always shows the parent-row header. Built with the one-argument
	 * constructor, it makes viewUpDate restore the position saved for the current storage.
	 */
	class refreshLocal extends AsyncTask<Void, Void, Void> 
	{		private boolean mbNeedToRestorePosition = false;
		refreshLocal(){ 	mbNeedToRestorePosition = false; }
		refreshLocal(boolean bNeedRefresh){ 	
			mbNeedToRestorePosition = true; 
		}
		protected void onPreExecute() {
			super.onPreExecute(); loadingMessage(); 
		    }
		protected Void doInBackground(Void... params) {
			localList = local.getList();	 
			return null;
		}
		protected void onPostExecute(final Void success) {
			super.onPostExecute(success);
			localAdapter.bUpperFolder = true;
			if(localView.getHeaderViewsCount() <= 0){							
				localView.setAdapter(null);
				localView.addHeaderView(upperFolder_local);
				localView.setAdapter(localAdapter);
			}

			viewUpDate(mbNeedToRestorePosition?VIEW_UPDATE_LOCAL_STORAGE_RESTORE_POSITION:0);
			mbIsTaskInRunning = false;
		}
	}

	/**
	 * Builds the letter index of a list for name sort. Each key is Utils.getFirstElement of the
	 * name's lowercase first character; when that result is '\0' and the character is a-z, the
	 * character itself is used. Each key maps to the first list position that produces it.
	 * Positions count every entry, keyed or not, so they match adapter rows. Example: if rows 1
	 * and 2 both give 'a', 'a' maps to 1.
	 */
	static public void makeIndexCache(boolean bServer) {
		if (bServer)
		{
			int liststCount = 0;
			IpdiskListAdapter.IndexCacheMap_ipDISK.clear();
			for (FTPFile element : serverList){
				char zz = element.getName().toLowerCase().charAt(0);
				char final_char = Utils.getFirstElement(zz);
				if (final_char == '\0'  && "abcdefghijklmnopqrstuvwxyz".indexOf(zz) != -1)	final_char = zz;
				if (final_char != '\0') {
					if (IpdiskListAdapter.IndexCacheMap_ipDISK.containsKey(final_char) == false) 
						IpdiskListAdapter.IndexCacheMap_ipDISK.put(final_char, liststCount);
				}
				liststCount++;
			}
		}
		else 
		{
			int liststCount = 0;
			IpdiskListAdapter.IndexCacheMap_local.clear();
			for (File element : localList){
				char zz = element.getName().toLowerCase().charAt(0);
				char final_char = Utils.getFirstElement(zz);
				if (final_char == '\0' && "abcdefghijklmnopqrstuvwxyz".indexOf(zz) != -1)	final_char = zz;
				if (final_char != '\0') {
					if (IpdiskListAdapter.IndexCacheMap_local.containsKey(final_char) == false)	
						IpdiskListAdapter.IndexCacheMap_local.put(final_char, liststCount);
				}
				liststCount++;
			}
		}
	}
	
	/**
	 * Redraws one list from the shared lists: normally the one in front, or the other one for
	 * CROSS_REFRESH. A cross refresh leaves the path bar alone and clears the front list's checks.
	 */
	private void viewUpDate(int mode) {

		if (progress != null)	progress.dismiss();
		
		boolean update_location = false;
		if( mode == VIEW_UPDATE_MODE_CROSS_REFRESH ) update_location = !FTPMODE;
		else update_location = FTPMODE?true:false;
		
		
		if (update_location) { //serverMode
			// Sorting comes first so that the index cache and the adapter see the same order.
			// searchAndMatchIndex is reset unless this is a cross refresh.
			serverList = Utils.ftpSort(serverList, sortType);
			if( sortType == 0 ) makeIndexCache(true);
			if( mode != VIEW_UPDATE_MODE_CROSS_REFRESH ) { bottom.setText(ftp.getViewerPath()); serverAdapter.searchAndMatchIndex = -1; }
			serverAdapter.setContent(serverList);
			serverAdapter.notifyDataSetChanged();
			serverView.setFocusable(true); serverView.startLayoutAnimation();
			// PREV pops the position pushed when a child of this folder was entered, SUB_FOLDER
			// starts at the top, and other modes keep the current scroll.
			if( mode == VIEW_UPDATE_MODE_PREV ) {
				int localStackSize = remoteScrollPosition.size(); 
				if( localStackSize > 0 ) {
					StorePosition mStorePosition = remoteScrollPosition.get( localStackSize-1 );
					serverView.setSelectionFromTop(mStorePosition.firstVisiblePosition, mStorePosition.yOffset);
					remoteScrollPosition.remove( localStackSize-1 );
				}
			} 
			else if( mode == VIEW_UPDATE_MODE_SUB_FOLDER ) serverView.setSelection(0);
			if ( mode == VIEW_UPDATE_MODE_CROSS_REFRESH  ) { localAdapter.clearCheckList(); localAdapter.notifyDataSetChanged(); }
		}
		else{//localMode
			// Storage picker: the list is emptied, the local manager is set back to its root, and
			// every saved local scroll position is dropped.
			if( mode == VIEW_UPDATE_WITH_EXTERNAL_VIRTUAL_LIST ){
				IpdiskListAdapter.bisExternalStorageMode = true;
				localAdapter.setContent( null );
				localAdapter.notifyDataSetChanged();
				localView.setFocusable(true); 			localView.startLayoutAnimation();
				servertitletext.setText( R.string.select_storage_title );
				bottom.setText( "" );
				local.setPathToRoot();
				
				localScrollPosition.clear(); if( extsdScrollPosition != null ) extsdScrollPosition.clear();  
				getSetStorageCurrentPosition(SCROLL_POS_CLEAR);
			}
			else{
				IpdiskListAdapter.bisExternalStorageMode = false;
				localList = Utils.fileSort(localList, sortType);
				if( sortType == 0 ) makeIndexCache(false);
				if( mode != VIEW_UPDATE_MODE_CROSS_REFRESH ) { 
					bottom.setText(local.getShowPathName(getApplicationContext())); localAdapter.searchAndMatchIndex = -1; }
				localAdapter.setContent(localList);
				localAdapter.notifyDataSetChanged();
				localView.setFocusable(true);
				localView.startLayoutAnimation();
				if( mode == VIEW_UPDATE_MODE_PREV ) {
					// The pop uses the stack of the storage in use: the internal stack for mode 0,
					// the card stack otherwise.
					ArrayList<StorePosition> localRef = (local.getCurrentMode() == 0)?this.localScrollPosition:extsdScrollPosition;
					if( localRef != null ) {
						int localStackSize = localRef.size(); 
						if( localStackSize > 0 ) {
							StorePosition mStorePosition = localRef.get( localStackSize-1 );
							localView.setSelectionFromTop(mStorePosition.firstVisiblePosition, mStorePosition.yOffset);
							localRef.remove( localStackSize-1 );
						}
					}
				} 
				else if( mode == VIEW_UPDATE_MODE_SUB_FOLDER ) localView.setSelection(0);
				else if( mode == VIEW_UPDATE_LOCAL_STORAGE_RESTORE_POSITION  ){
					StorePosition Target = getSetStorageCurrentPosition(SCROLL_POS_GET);
					if( Target != null ) localView.setSelectionFromTop( Target.firstVisiblePosition, Target.yOffset );
				}
				if ( mode == VIEW_UPDATE_MODE_CROSS_REFRESH  ) {
					
					serverAdapter.clearCheckList(); serverAdapter.notifyDataSetChanged(); }
			}
		}
	}
	
	/**
	 * GET returns the saved position for the storage in use. SET records the local list's first
	 * visible row and its top offset for that storage. CLEAR zeroes both entries. Only GET returns
	 * a value; the others return null. mArrayLastPositions exists only when a card was found.
	 */
	private StorePosition getSetStorageCurrentPosition(int mode){
		
		int currentIndex = local.getCurrentMode();
		
		StorePosition mSrollPosition = null;
		if( mode == SCROLL_POS_GET ) {
			mSrollPosition = mArrayLastPositions[ currentIndex ];
		}
		else if( mode == SCROLL_POS_SET ){
			int firstVisiblePosition = localView.getFirstVisiblePosition();
			View firstVisibleView = localView.getChildAt(0);
			mArrayLastPositions[currentIndex].firstVisiblePosition = firstVisiblePosition;
			mArrayLastPositions[currentIndex].yOffset = (firstVisibleView!=null)?firstVisibleView.getTop():0;
		}
		else{
			for(int k=0;  k<mArrayLastPositions.length; k++){
				mArrayLastPositions[k].firstVisiblePosition = 0;
				mArrayLastPositions[k].yOffset = 0;				
			}

		}
		return mSrollPosition;
	}
	
	/**
	 * Pushes the current top row and its pixel offset onto the server stack, or onto the stack of
	 * the storage in use, for viewUpDate(PREV) to pop.
	 */
	private void setCurrentListViewPosition( boolean bIsFTPMODE ) {
		int firstVisibleItemPos = (bIsFTPMODE)?serverView.getFirstVisiblePosition():localView.getFirstVisiblePosition();
		View firstVisibleView = (bIsFTPMODE)?serverView.getChildAt(0):localView.getChildAt(0);
		int scrolled_y_offset = (firstVisibleView!=null)?firstVisibleView.getTop():0;

		if( bIsFTPMODE )	remoteScrollPosition.add( new StorePosition( firstVisibleItemPos, scrolled_y_offset ) );
		else {
			ArrayList<StorePosition> localRef = (local.getCurrentMode() == 0)?this.localScrollPosition:extsdScrollPosition;
			if(localRef != null )	localRef.add( new StorePosition( firstVisibleItemPos, scrolled_y_offset ) );
		}
	}

	private final Runnable viewUpdate = new Runnable() {
		public void run() {	viewUpDate(0);}
	};

	/**
	 * Each call shows a new indeterminate dialog and keeps it in progress, where viewUpDate,
	 * errorCloseAlert and the tasks dismiss it.
	 */
	private void loadingMessage() {
		progress = ProgressDialog.show(this, "", getString(R.string.loading_massage), true);
	}
	private final Runnable errorCloseAlert = new Runnable() {
		public void run() {	errorCloseAlert();	}
	};

	/**
	 * Connection errors end here: the loading dialog is closed, and the dialog's only button
	 * returns to LoginActivity with CLEAR_TOP.
	 */
	private void errorCloseAlert() {
		if (progress != null) {	progress.dismiss();	}
		AlertDialog.Builder ab = new AlertDialog.Builder(con);
		ab.setTitle(R.string.dialog_connerre_title)
				.setMessage(R.string.dialog_connerre_message)
				.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(con, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});		
		ab.show();
	}

	private void runFileShare(File file) {
		if (file != null) {
			String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.getExtension(file.getName()));
			try {
				if (mimetype == null) {
					mimetype = "text/*";
				}
				Intent shareIntent = new Intent();
				StringBuffer targetPath = new StringBuffer("");
				// On internal storage, a path outside Global.internalSDCardPath has its first
				// segment replaced by the primary storage directory. "/sdcard/ipdisk/a.jpg" splits
				// into "", "sdcard", "ipdisk", "a.jpg"; the parts from index 2 on are appended,
				// giving "<primary storage>/ipdisk/a.jpg".
				if (local.getCurrentMode() == 0 && !file.getAbsolutePath().startsWith(Global.internalSDCardPath)) {
					// rebuild a "/sdcard/..." path on top of the primary external storage directory
					String firstPath = Environment.getExternalStorageDirectory().getAbsolutePath();
					String[] list = file.getAbsolutePath().split("/");
					targetPath.append(firstPath);
					for (int i = 2; i < list.length; i++) {
						targetPath.append("/" + list[i]);
					}
				} else {
					targetPath.append(file.getAbsoluteFile());
				}
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(targetPath.toString())));
				shareIntent.setType(mimetype);
				startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
			} catch (Exception e) { }
			localAdapter.clearCheckList();
			localAdapter.notifyDataSetChanged();
		}
	}

	
	/**
	 * Downloads one file from the current server folder into the download folder, then opens it
	 * with ACTION_VIEW or a chooser.
	 */
	private class DownNShow extends AsyncTask<String, Integer, Boolean> {
		private String filename;

		/**
		 * True only when the file's canonical parent equals the canonical folder. A name such as
		 * "../a.txt" or "x/y" therefore fails before anything is written.
		 */
		private boolean isDirectChild(File folder, File file) {
			try {
				File parent = file.getCanonicalFile().getParentFile();
				return parent != null && parent.equals(folder.getCanonicalFile());
			} catch (IOException e) {
				return false;
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			loadingMessage();
		}
		protected Boolean doInBackground(String... params) {
			File file;
			filename = params[0];
			String list[] = { "downpath" };
			list = Utils.getPreferences(con, "IpDisk", list);
			// The download folder is chosen as in the share menu: the saved path, else the local
			// folder in front, else the app's own folder when the card folder is unwritable.
			if (list[0].equals("")) {
				downpath = local.getPath();
			   	if( (externalSDCardRoot != null ) && (Build.VERSION.SDK_INT >= 19 ) )
			   	{
					if( ( local.getCurrentMode() == 1)  ){
						String originalPath = local.getPath();
						File orignalfile = new File( originalPath );
					    if( orignalfile != null  && orignalfile.exists() ){
					    	if( !orignalfile.canWrite()  ){
					    		File folder = new File( getExternalWritableDirForKitKatDefault ); 
					    		if( !folder.exists()  ){
					    			folder.mkdirs(); externalWritableDirForKitKat = getExternalWritableDirForKitKatDefault;
					    		}
					    		else{
					    			if( !folder.isDirectory( ) ){
					    				externalWritableDirForKitKat = folder.getParent();
					    			}
					    			else { externalWritableDirForKitKat = getExternalWritableDirForKitKatDefault; }
					    		}
					    		downpath = externalWritableDirForKitKat;
					    	}
					    }
			    	}  
			   	}
			}
			else
			{
				downpath = list[0];
			}
			File saveFolder = new File(downpath);
			saveFolder.mkdirs();
			file = new File(downpath + "/" + params[0]);
			if (!isDirectChild(new File(downpath + "/"), file)) {
				return false;
			}
			FileOutputStream out = null;
			try {
				// On an IOException the stream is closed, the connection reopened, and the
				// download tried once more into a new stream. If retrieveFile simply returns false
				// with no exception, the task ends with false at once.
				ftp.client.setFileType(FTPClient.BINARY_FILE_TYPE);
				out = new FileOutputStream(file);
				if (ftp.client.retrieveFile(params[0],	out)) {
					return true;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				Util.closeQuietly(out);
				out = null;
				try {
					ftp.reConnect();
					ftp.client.setFileType(FTPClient.BINARY_FILE_TYPE);
					out = new FileOutputStream(file);
					if (ftp.client.retrieveFile(params[0],out)) return true;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} finally {
				Util.closeQuietly(out);
			}
			return false;
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progress.dismiss();
	 
			if (result) {
				String extension = Utils.getExtension(filename);
				String minetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				if( minetype != null ) {
					intent.setDataAndType(Uri.fromFile(new File(downpath	+ "/" + filename)), minetype);
				}
				else{ intent.setData(Uri.fromFile(new File(downpath + "/" + filename))); }
				try {
					boolean ask_me_everytime = Utils.getAskMeEveryTime(con);
					if( !ask_me_everytime )		startActivity(intent);
					else{
						Intent chooser = Intent.createChooser(intent, getString(R.string.select_link_app));
						startActivity(chooser);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(con, R.string.show_nocativity_massage, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(con, (getResources().getString(R.string.show_nocativity_massage)), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Finds the removable card root. From API 19, the second app-specific external files folder is
	 * used: its path before "/Android/data" becomes the root, and the whole path becomes the
	 * default writable folder. Example: "/storage/card/Android/data/<package>/files" gives the
	 * root "/storage/card". If no second folder is listed, or on any exception, both values stay
	 * null.
	 */
	private void checkAndSet_tExternalSdcard() {
		externalSDCardRoot = null; externalWritableDirForKitKat = null;
		getExternalWritableDirForKitKatDefault = null; boolNeedExternalSDCardWritePlace = false;
		String sdcardlist[] = null;
		try {
			if( Build.VERSION.SDK_INT >= 19  ) {
				File[] getList = ContextCompat.getExternalFilesDirs(this, null);
	    		if( (getList != null) && getList.length >= 2 && (getList[1] != null ) ){
	    			String sdCardPath = getList[1].getAbsolutePath();
	    			
	    			getExternalWritableDirForKitKatDefault = new String ( getList[1].getAbsolutePath() );
	    			int pos = sdCardPath.indexOf("/Android/data");
	    			sdCardPath = sdCardPath.substring(0, pos);
	    			externalSDCardRoot = new String( sdCardPath );
	    		}
			}
			else {
				// Below API 19, the root is the first segment of the primary storage path plus the
				// last segment of a mount point, so "/mnt/sdcard" and the mount "/mnt/extSdCard"
				// give "/mnt/extSdCard". Later mounts overwrite earlier ones, and a result equal
				// to the primary storage path is set to null.
				String TopNode = null;
				sdcardlist = null;
				String internalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
				String Nodes[]  = internalStoragePath.split("/"); 
				if( (Nodes != null) && ( Nodes.length > 1) ){
					for( String elem :Nodes ) {
						if( (elem != null) && (elem.length() > 0) ) {
							TopNode = new String("/"+elem);
							break;
						}
					}
				}
				
				if( TopNode != null){
					sdcardlist = getStorageDirectories();
					if( (sdcardlist != null) ){
						for( String elem : sdcardlist ) {
							if( (elem != null) && (elem.length() > 0) ){
								int pos = elem.lastIndexOf("/");
								if( pos != -1 ){
									externalSDCardRoot = new String (TopNode+"/"+elem.substring(pos+1, elem.length()));
									if( externalSDCardRoot.equals(internalStoragePath) ) externalSDCardRoot = null;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e ) {	}
	}

	/**
	 * Lists mount points from /proc/mounts, looking only at lines that mention "vfat" or "/mnt".
	 * It keeps the primary storage mount point, plus vold-backed mounts that are not secure, asec,
	 * obb, device-mapper or tmpfs. The mount point is the second space-separated field. Returns
	 * null when the file cannot be read.
	 */
	public String[] getStorageDirectories() {
	    // Final set of paths
	    String[] dirs = null;
	    BufferedReader bufReader = null;
	    try {
	        bufReader = new BufferedReader(new FileReader("/proc/mounts"));
	        ArrayList<String> list = new ArrayList<String>();

	        String line;
	        while ((line = bufReader.readLine()) != null) {
	        	if (line.contains("vfat") || line.contains("/mnt")) {
	                StringTokenizer tokens = new StringTokenizer(line, " ");
	                tokens.nextToken(); // device
	                String mount_point = tokens.nextToken(); // mount point
	                if (mount_point.equals( Environment.getExternalStorageDirectory().getPath()  ) ) {
	                	list.add(mount_point);
	                }
	                else {
	                	if( line.contains("/dev/block/vold")){
	                		 if (!line.contains("/mnt/secure")
	                	                	 && !line.contains("/mnt/asec")
	                	                	 && !line.contains("/mnt/obb")
	                	                	 && !line.contains("/dev/mapper")
	                	                	 && !line.contains("tmpfs") ) list.add(mount_point);
	                	}
	                }
	            }
	        }
	        dirs = new String[list.size()];
	        for(int i=0; i<list.size(); i++) {
	            dirs[i] = list.get(i);
	        }
	    }
	    catch (FileNotFoundException e) {}
	    catch (IOException e) {}
	    finally{
	        if (bufReader != null) {
	        	try {
	        		bufReader.close();
	        	}
	        	catch (IOException e) {		}
	        }
	    }
	    return dirs;
	}
	
	
	/**
	 * Deletes the regular files directly inside the app's external cache folder; subfolders and
	 * their contents stay.
	 */
	class cacheClearThread extends Thread {
		public void run() {
			File temp_file = getExternalCacheDir();
			if( temp_file != null ) {
				if ( temp_file.isDirectory() && temp_file.exists() ) {
					File [] files = temp_file.listFiles();
					if( (files != null)  && (files.length > 0) ){
						for( File elem : files ) {
							if( elem.isFile() == true){  elem.delete(); }
						}
					}
				}
			}
		}
	}
	/**
	 * Opens the folder of a search hit. file_location 0 is the server, 1 internal storage and 2
	 * the card; parentPath is the folder and targetFile is the name to select.
	 */
	public void moveSearchedFolder(final int file_location, final String parentPath, final String targetFile ){
		new MoveSearchedDir( file_location , parentPath, targetFile ).execute();
	}

	// AsyncTask that opens the folder of a searched item and selects it
	class MoveSearchedDir extends AsyncTask<Void, Void, Boolean>
	{
		int file_location = 0, matchPosition = -1;
		String parentPath, targetFile; int position = 0;
		
		MoveSearchedDir( int location, String parent, String target){
			file_location = location;
			parentPath = parent;
			targetFile = target;
		}
		
		@Override	protected void onPreExecute(){ super.onPreExecute(); loadingMessage(); HideIndexLayout(); }
		@Override	protected Boolean doInBackground(Void... params) {			
			boolean bSuccess = false;
			try {
				FTPFile[] ff = null; boolean bok = false; File[] localfiles;
			
				// Server: changes to the folder and lists it, reconnecting and retrying once after
				// any exception. A folder that lists nothing counts as a failure.
				switch( file_location){
					case 0: 						
						try {
							bok = ftp.client.changeWorkingDirectory(parentPath);
							if (bok) ff = ftp.client.listFiles(parentPath);
						} 
						catch (Exception e) {
							try {
								ftp.reConnect();
								bok = ftp.client.changeWorkingDirectory(parentPath);
								if (bok) ff = ftp.client.listFiles(parentPath);
							} catch (Exception k) {	}
						}						
						if ((ff != null) && bok) {
							if( ff.length > 0 ) {
								bSuccess = true;
					    		ftp.setFtpPath( parentPath ); ftpPath = ftp.getFtpPath2();					    		
								serverList = Arrays.asList( ff );
								// The list is sorted before the name is searched, so matchPosition
								// is an index in the displayed order.
								serverList = Utils.ftpSort(serverList, sortType); 
								for( int i=0; i < serverList.size();i++) { 
									if( serverList.get(i).getName().equals(targetFile) ){	matchPosition = i;	break;}	
							    }
							}
						}
						break;
					case 1: case 2:
						localfiles = new File(parentPath).listFiles();
						if( ( localfiles != null)&& (localfiles.length > 0) ) {
							bSuccess = true;
				    		localList = Arrays.asList(localfiles);
					    	localList = Utils.fileSort(localList, sortType);
					    	for( int k=0; k < localList.size();k++) {
					    		if( localList.get(k).getName().equals(targetFile) ){	matchPosition = k;break;	}	
						    }
						}
						break;
				}
			}
			catch (Exception e) { bSuccess  = false;}
			return bSuccess;
		}
		/**
		 * On success, the matching page is brought to the front, the header and path are set, and
		 * the hit is marked and selected. On failure, only a notice is shown.
		 */
		protected void onPostExecute(final Boolean success2) {
			super.onPostExecute(success2);			
			progress.dismiss();
			if(success2) {
				if(file_location == 0) {
					container.setCurrentItem(1, false);
					if(ftp.getDepth()  <= 1 )	{
						serverAdapter.bUpperFolder = false;
						if(serverView.getHeaderViewsCount() > 0) serverView.removeHeaderView(upperFolder_remote);
					} 
					else 
					{
						serverAdapter.bUpperFolder = true;
						if(serverView.getHeaderViewsCount() <= 0){
							serverView.setAdapter(null);
							serverView.addHeaderView(upperFolder_remote);
							serverView.setAdapter(serverAdapter);
						}
					}
					if( sortType == 0 ) makeIndexCache(true);
					serverAdapter.searchAndMatchIndex = matchPosition;
					bottom.setText(ftp.getViewerPath());
					serverAdapter.setContent(serverList);
					serverAdapter.notifyDataSetChanged();
					serverView.setFocusable(true);
					if( matchPosition != -1 ) serverView.setSelection(matchPosition);
				}
				else{
					// Location 1 shows internal storage and 2 the card. The local manager is moved
					// straight to parentPath, without pushing any scroll position.
					MainMenuAdapter.SDCARD_MODE = (file_location == 1)?0:1;
					servertitletext.setText( (file_location == 1)?R.string.Local_Folder_Text:R.string.show_external_sdcard);
					IpdiskListAdapter.bisExternalStorageMode = false;
					local.setCurrentMode( MainMenuAdapter.SDCARD_MODE ); local.setPath( parentPath );
					container.setCurrentItem(2, false);
					
					
					if( externalSDCardRoot != null ){
						localAdapter.bUpperFolder = true;
						if(localView.getHeaderViewsCount() <= 0){
							localView.setAdapter(null);
							localView.addHeaderView(upperFolder_local);
							localView.setAdapter(localAdapter);
						}
					}
					else{
					    	if(local.getDepth() == 2) {
								localAdapter.bUpperFolder = false;
								if (localView.getHeaderViewsCount() > 0) localView.removeHeaderView(upperFolder_local);
						}
						else {
							localAdapter.bUpperFolder = true;
							if (localView.getHeaderViewsCount() <= 0) {
								localView.setAdapter(null);
								localView.addHeaderView(upperFolder_local);
								localView.setAdapter(localAdapter);
							}
						}
					}
					
					if( sortType == 0 ) makeIndexCache(false);
					localAdapter.searchAndMatchIndex = matchPosition;
					bottom.setText(local.getShowPathName(getApplicationContext()));
					localAdapter.setContent(localList);
					localAdapter.notifyDataSetChanged();
					localView.setFocusable(true);
					if( matchPosition != -1 ) localView.setSelection(matchPosition);
				}
			}
			else{

				AlertDialog.Builder	builder = new AlertDialog.Builder( con );
				builder.setTitle( R.string.http_notification );
				builder.setMessage(R.string.filesearch_move_error);
				builder.setPositiveButton( R.string.done, null);
				builder.show();
			
			}
		}
	}
}
