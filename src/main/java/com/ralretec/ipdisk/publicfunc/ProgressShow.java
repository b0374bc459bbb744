/*
 * Runs one batch of FTP transfers behind a progress screen and reports how it ended. onCreate
 * registers four callbacks on the shared FTPManager (file start, byte progress, file end,
 * stopped), which update the per-file and overall bars on the UI thread. init reads the intent
 * extras to choose a transfer mode. GetPath then fetches the server's current directory in the
 * background and launches the matching AsyncTask. Upload tasks pick their target directory in this
 * order: the intent path, then the saved preference path, then the current directory. Every task
 * returns the client to the starting directory, and the screen closes with a toast or a completion
 * dialog and RESULT_OK.
 */
package com.ralretec.ipdisk.publicfunc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.publicfunc.multimedia.GalleryItem;
import com.ralretec.ipdisk.publicfunc.multimedia.ImageGallery;
import com.ralretec.ipdisk.publicfunc.network.FTPManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class ProgressShow extends Activity {

	private View back;
	private TextView head,rear;
	private TextView count, totalcount;
	private TextView filename;
	private ImageView fileicon;
	private ProgressBar totalprogress;
	private ProgressBar countpregress;
	private Button cancel;

	/**
	 * Comes from FTPManager.getInstance(); onCreate registers this screen's listeners on it, and
	 * the cancel button and every task share its stop flag.
	 */
	private FTPManager ftp;
	// 파일전송 모드별 동작 구분 처리
	// NOTE : 1. 싱글파일 (업,다운 구분 Flag : 사용하고 있음)
	//        2. 미디어갤러러리 
	//        3. 멀티 파일 다운로드/업로드 (서버파일/로컬파일 구분 Flag : 사용하고 있음)
	/**
	 * 싱글 이미지 또는 비디오 업로드 인경우.
	 */
	static final int FILE_TRANSFER_MODE_SINGLE_IMAGE_OR_VIDEO = 100;
	
	/**
	 * 미디어갤러리의 파일을 복사 업로드 하는 경우
	 */
	static final int FILE_TRANSFER_MODE_MEDIA_GALLERY = 101;
	
	/**
	 * 파일 다운로드 인경우
	 */
	static final int FILE_TRANSFER_MODE_DOWNLOAD = 103;
	
	/**
	 * 파일 업로드 인경우.
	 */
	static final int FILE_TRANSFER_MODE_UPLOAD = 104;
	
	/**
	 * 파일 전송(업/다운) 모드값
	 */
	private int mFileTransferMode = 0;
	
	
	/**
	 * Server working directory captured by GetPath before any transfer; each task calls
	 * ftp.setPath(startpath) afterwards, and uploads fall back to it as their target.
	 */
	private String startpath;
	private String downpath;
	/**
	 * Indexes into Global.localList for uploads or Global.serverList for downloads, taken from the
	 * "positions" extra.
	 */
	private ArrayList<Integer> positions;
	/**
	 * Gallery items taken from the static ImageGallery.ids list in gallery mode.
	 */
	private ArrayList<GalleryItem> ids;
	private String uploadfilename = "";
	/**
	 * Number of files in the batch; the sendEnd callback divides increase by it for the overall
	 * bar.
	 */
	private int filecount;
	private int increase = 0;
	/**
	 * True means download; progressinit reads serverfile when it is set and localfile otherwise.
	 */
	private boolean ftpmode;
	private FTPFile serverfile;
	private File localfile;

	public String mUserPath; // 사용자 지정 업로드 경로 값

	/**
	 * Size of the file in progress, set by progressinit; the sending callback divides
	 * onefileprogress by it.
	 */
	private long onefilesize = 0;
	private long onefileprogress = 0;
	private RelativeLayout layout;
	private String pathDisplay;
	/**
	 * Loading dialog shown only while GetPath fetches the start directory.
	 */
	private ProgressDialog progerss;
	private Context context;
	private String cfilename;
	private TextView transferPath;
	
	/**
	 * "작업완료" 후 완료창 출현 금지 조건 모드. 
	 * NOTE : 다운로드 완료 처리에서만 사용됨.
	 */
	private boolean mbNoCompletePopup = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance closes at once instead of restarting the transfer, since the
		// transfer state lives only in fields set by init.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		setContentView(R.layout.onprogress);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		context = this;
		ftp = FTPManager.getInstance();
		ftp.setStart(new FTPManager.onSendStartListener() {
			@Override
			public void sendStart(FTPFile serverFile, File localFile, String path) {
				// Only a server file without a local file is stored as serverfile; every other
				// call stores localFile, so progressinit must read the field that matches ftpmode.
				if (localFile == null && serverFile != null) { // 서버파일인 경우
					serverfile = serverFile;
				} else { // 로컬파일인 경우
					localfile = localFile;
				}
				pathDisplay = path;
				// Shortens the displayed path by swapping the card root for a label, checking the
				// external root first and only when it is set, e.g. internalSDCardPath +
				// "/DCIM/a.jpg" becomes "sdcard/DCIM/a.jpg".
				if (Global.externalSDCardRoot != null
						&& pathDisplay.startsWith(Global.externalSDCardRoot)) {
					pathDisplay = pathDisplay.replace(
							Global.externalSDCardRoot, "External SD");
				} else if (pathDisplay.startsWith(Global.internalSDCardPath)) {
					pathDisplay = pathDisplay.replace(
							Global.internalSDCardPath, "sdcard");
				}
				// progressinit changes views, and the transfer runs inside doInBackground, so the
				// update is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressinit();
					}
				});
			}
		});
		ftp.setSending(new FTPManager.onSendingListener() {
			@Override
			public void sending(final long ct) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onefileprogress = ct;
						// A size of zero or below would divide by zero, so the bar is shown full
						// instead.
						if(onefilesize <= 0){
							count.setText("100%");
							countpregress.setProgress(100);
							return;
						}
						// Multiplying in long before dividing keeps precision: 512000 of 2048000
						// bytes gives 51200000 / 2048000 = 25%.
						int a = (int) ((onefileprogress * 100l) / onefilesize);	
						String percent = a + "%";
						count.setText(percent);
						countpregress.setProgress(a);
					}
				});
			}
		});
		ftp.setEnd(new FTPManager.onSendEndListener() {
			@Override
			public void sendEnd() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						increase++;
						String ss = increase + "/" + filecount;
						totalcount.setText(ss);
						// Rounded up, so 2 of 3 files gives ceil(66.67) = 67%; the file bar is
						// also forced to 100% in case the last progress call reported less.
						totalprogress.setProgress((int) Math.ceil(((double) increase / (double) filecount) * 100));
						count.setText("100%");
						countpregress.setProgress(100);
					}
				});
			}
		});
		ftp.setStopped(new FTPManager.setOnStoppedListener() {
			@Override
			public void stopped(String filename) {
				// The name is only stored; nothing else here reads it.
				cfilename = filename;
			}
		});

		head = (TextView) findViewById(R.id.progress_head);
		rear = (TextView) findViewById(R.id.progress_rear);
		totalcount = (TextView) findViewById(R.id.progress_totalcount_text);
		count = (TextView) findViewById(R.id.progress_count_text);
		filename = (TextView) findViewById(R.id.progress_filename);
		fileicon = (ImageView) findViewById(R.id.progress_fileicon);
		totalprogress = (ProgressBar) findViewById(R.id.progress_totalcount_progress);
		countpregress = (ProgressBar) findViewById(R.id.progress_count_progress);
		back = findViewById(R.id.progress_back);
		layout = (RelativeLayout) findViewById(R.id.progress_layout);
		transferPath = (TextView) findViewById(R.id.transfer_path);
		cancel = (Button) findViewById(R.id.progress_button);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Sets only the flag: the loops check it between files, and each onPostExecute
				// reads it to choose the cancel message.
				ftp.setStop(true);
			}
		});
		// Must run after the view lookups above, because it writes to totalcount, back, head and
		// rear.
		init();
		// The transfer task starts only after GetPath has captured startpath.
		new GetPath().execute(0);
	}

	/**
	 * 저장된 업로드 경로로 이동을 시도하고, 이동 가능하면 그 경로를 반환한다.
	 * 
	 * @return 저장된 업로드 경로, 없거나 이동할 수 없으면 null
	 */
	private String getSavedUploadPath() {
		boolean valid = false;
		String[] prefKey = { "serviceId" };
		String serviceIdInputType = "";
		
		// With input type 0, a fixed host suffix is appended to the stored service id; the
		// lowercased result keys both the saved upload path and its enabled flag.
		if (Global.nUrl_input_type == 0) {
			serviceIdInputType = Utils.getPreferences(ProgressShow.this, "IpDisk",
					prefKey)[0];
			serviceIdInputType += ".ddns-host.example";
		}
		else {
			serviceIdInputType = Utils.getPreferences(ProgressShow.this, "IpDisk",
					prefKey)[0];
		}
		String bufferPath = Utils.getPreference_uploadPath(ProgressShow.this, serviceIdInputType.toLowerCase()); 
		valid = Utils.getPrefrence_uploadPath_Enabled(ProgressShow.this, serviceIdInputType.toLowerCase()); 
		
		// The saved path is used only when it is non-empty and its enabled flag is set.
		if (bufferPath != null && !"".equals(bufferPath) && valid) {
			//업로드 경로 설정되어 있음으로 경로 이동시킨다.
			Boolean exist = false;
			try {
				// changeWorkingDirectory returns false for a missing directory and throws on
				// connection trouble; after an exception it reconnects once and retries. On
				// success the client is left in bufferPath.
				exist = ftp.client.changeWorkingDirectory(bufferPath);
			} catch (Exception e) {
				exist = false;
				try {
					// 접속해서 다시 확인작업
					ftp.reConnect();
					exist = ftp.client.changeWorkingDirectory(bufferPath);
				} catch (Exception reex) {
					exist = false;
				}
			}
			
			if (exist) {
				return bufferPath;
			} else {
					bufferPath = null;
			}
			
		}
		else {
			bufferPath = null;
		}
		
		return bufferPath;
	}
	
	private void init() { // 파라미터 수신 및 FileTransferMode 설정.
		Intent i = getIntent();
		
		String mode = i.getStringExtra("type");
		
		// NOTE : 사용자 설정된 업로드 경로 값 받아오도록 처리.
		mUserPath = getIntent().getExtras().getString("UserPath");
		
		// Single upload sends exactly one file. The early return leaves positions, ftpmode (false,
		// so progressinit reads localfile) and the Global cancel flags untouched.
		if (mode != null && mode.equals("singleupload")) {
			mFileTransferMode = FILE_TRANSFER_MODE_SINGLE_IMAGE_OR_VIDEO;
			
			filecount = 1;
			totalcount.setText("0/" + filecount);
			uploadfilename = i.getStringExtra("uploadfilename");
			String[] keys = { "userId" };
			String[] values = Utils.getPreferences(this, "IpDisk", keys);
			back.setBackgroundResource(R.drawable.progress_up);
			head.setText(values[0]);
			return;
		} 
		else if (mode != null && mode.equals("gallery")) {
			// Gallery mode counts the items in the static list shared with ImageGallery.
			mFileTransferMode = FILE_TRANSFER_MODE_MEDIA_GALLERY;
			
			ids = ImageGallery.ids;
			String[] keys = { "userId" };
			String[] values = Utils.getPreferences(this, "IpDisk", keys);
			filecount = ids.size();
			totalcount.setText("0/" + filecount);
			back.setBackgroundResource(R.drawable.progress_up);
			head.setText(values[0]);
			return;
		} 
		
		// All other modes are multi-file batches: FTPMODE true downloads from the server list,
		// false uploads from the local list.
		positions = i.getIntegerArrayListExtra("positions");
		filecount = i.getIntExtra("total", 0);
		totalcount.setText("0/" + filecount);
		ftpmode = i.getBooleanExtra("FTPMODE", false); // Ftp 로 구분.
		
		if (ftpmode) {
			mFileTransferMode = FILE_TRANSFER_MODE_DOWNLOAD;
		} 
		else {
			mFileTransferMode = FILE_TRANSFER_MODE_UPLOAD;
		}

		// Only DownLoad reads this flag.
		mbNoCompletePopup = i.getBooleanExtra("nocompletepopup", false);
		// Cleared at the start of each batch; DownLoad sets both to true when it is cancelled.
		Global.ShareNDownLoadCanceled = false;
		Global.DownLoadAndShowCanceled = false;

		String[] keys = { "userId" };
		String[] values = Utils.getPreferences(this, "IpDisk", keys);
		// Downloads show the user id in rear on the default background; uploads switch to the
		// upload background and use head.
		if (ftpmode) {
			downpath = i.getStringExtra("downpath");
			rear.setText(values[0]);
		} else {
			back.setBackgroundResource(R.drawable.progress_up);
			head.setText(values[0]);
		}

	}

	/**
	 * Called for each file from the start callback: resets the file bar, then shows the name, icon
	 * and display path.
	 */
	private void progressinit() {
		onefileprogress = 0;
		count.setText("0%");
		countpregress.setProgress(0);
		String name;
		if (ftpmode) {
			name = serverfile.getName();
			onefilesize = serverfile.getSize();
		} else {
			name = localfile.getName();
			onefilesize = localfile.length();
		}
		filename.setText(name);
		// The extension after the last dot picks the icon: "Photo.JPG" gives "ic_jpg". With no
		// dot, lastIndexOf gives -1, so the whole name is used. When no drawable matches (id 0),
		// the previous icon stays.
		String type = name.substring(name.lastIndexOf(".") + 1, name.length());
		type = "ic_" + type.toLowerCase();
		int id = context.getResources().getIdentifier(type, "drawable","com.ralretec.ipdisk");
		if (id != 0)
			fileicon.setImageResource(id);
		transferPath.setText(pathDisplay);
	}

	/**
	 * Fetches the start directory off the UI thread behind a loading dialog, then dispatches on
	 * mFileTransferMode.
	 */
	private class GetPath extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Dismisses any leftover dialog before making a new one, and shows nothing if the
			// activity is already closing.
			if (progerss != null) {
				if (progerss.isShowing()) {
					progerss.dismiss();
					progerss = null;
				}
			}
			if (!isFinishing()){
				progerss = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
				Utils.Run_Progress(progerss, "", getResources().getString(R.string.loading_massage));
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				// If fetching the directory throws, the result is false and onPostExecute closes
				// the screen without a transfer.
				startpath = ftp.getPurePath();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progerss.dismiss();
			if (!result) {
				finish();
			} else {
				// Single and gallery modes close at once when they have nothing to send; mode 0,
				// left when init set no mode, falls to default and closes.
				switch(mFileTransferMode) {
				
				case FILE_TRANSFER_MODE_DOWNLOAD:
					new DownLoad().execute(positions);
					break;
					
				case FILE_TRANSFER_MODE_UPLOAD:
					new Upload().execute(positions);
					break;
					
				case FILE_TRANSFER_MODE_SINGLE_IMAGE_OR_VIDEO:
					if (uploadfilename != null && uploadfilename.length() > 0) {
						new Upload2().execute();
					} else {
						finish();
					}
					break;
					
				case FILE_TRANSFER_MODE_MEDIA_GALLERY:
					if (ids != null && ids.size() > 0) {
						// 갤러리 미디어 데이터 업로드 요청.
						new UploadGellery().execute();
					} else {
						finish();
					}
					break;
					
				default:
					finish();
					break;
				}
			}
		}

	}

	/**
	 * Back does nothing, so the screen can be left only by cancelling or through the completion
	 * dialog.
	 */
	@Override
	public void onBackPressed() {
	}

	private class Upload2 extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Boolean bRet = false;
			
			String targetPath = null;
			
			// switch(1) with fall-through is a priority chain. Case 1 keeps mUserPath unless both
			// changeWorkingDirectory attempts throw; a false return without an exception keeps it
			// too. Otherwise case 2 tries the saved path and case 3 falls back to startpath.
			switch(1) {
			case 1: // 파라미터로 넘어온 업로드 경로로 이동 확인.
				
				if (mUserPath != null && !"".equals(mUserPath)) {
					
					//업로드 경로 설정되어 있음으로 경로 이동시킨다.
					targetPath = mUserPath;
					try {
						ftp.client.changeWorkingDirectory(mUserPath);
					} catch (Exception e) {
						try {
							// 접속해서 다시 확인작업
							ftp.reConnect();
							ftp.client.changeWorkingDirectory(mUserPath);
						} catch (Exception reex) {
							targetPath = null;
						}
					}
					
					if (targetPath != null) {
						break;
					}
				}
			case 2: // 저장된 업로드 경로로 이동 확인.
				
				//업로드 경로가 지정되어 있지 않다.
				if (targetPath == null) {
					String bufferPath = getSavedUploadPath();
					targetPath = bufferPath;
				}
				
			default:
			case 3: // 현재 접속 경로로 그대로 업로드.

				//현재 접속된 경로로 이동
				if (targetPath == null) {
					targetPath = startpath;
				}
				break;
			}

			bRet = ftp.upLoad(new File(uploadfilename), targetPath);

			try{
				// Returns the client to the browsing directory, since the directory changes above
				// moved it.
				ftp.setPath(startpath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return bRet;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
				// 정상업로드 완료처리
				if(result) {
					// A closing activity gets only the result; no dialog is shown.
					if (isFinishing()) {
						setResult(RESULT_OK);
					}
					else {
						// The dialog shows the last path segment: "/sdcard/DCIM/a.jpg" gives
						// "a.jpg" followed by the done text.
						String[] split = uploadfilename.split("/");
						AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
						.setMessage(split[split.length - 1] + getString(R.string.upload_done)).setCancelable(false)
						.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								setResult(RESULT_OK);
								finish();
							}
						});
						final AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
				else {					
					// A false result, whether from cancelling or failure, is reported as
					// cancelled. The stop flag is cleared so the next transfer starts running.
					ftp.setStop(false);
					if (isFinishing()) {
						setResult(RESULT_OK);
					}
					else {
						// upload cancelled
						Toast toast = Toast.makeText(ProgressShow.this.context, R.string.upload_cancelled, Toast.LENGTH_LONG);
						toast.show();
						
						setResult(RESULT_OK);
						finish();						
					}
				}				
		}

	}

	/**
	 * Uploads the Global.localList entries at the given positions to one resolved directory.
	 */
	class Upload extends AsyncTask<List<Integer>, Void, Boolean> {
		private List<Integer> positions;

		@Override
		protected Boolean doInBackground(List<Integer>... params) {
			String targetPath = null;
			
			switch(1) {
			case 1:
				//파라미터로 넘어온 업로드 경로 확인.
				String mPath = mUserPath;
				if (mPath != null && !"".equals(mPath)) {
					//업로드 경로 설정되어 있음으로 경로 이동시킨다.
					targetPath = mPath;
					try {
						ftp.client.changeWorkingDirectory(mPath);
					} catch (Exception e) {
						try {
							// 접속해서 다시 확인작업
							ftp.reConnect();
							ftp.client.changeWorkingDirectory(mPath);
						} catch (Exception reex) {
							targetPath = null;
						}
					}
					
					if (targetPath != null) {
						break;
					}
				}
			case 2: // 저장된 업로드 경로로 이동 확인.
				//업로드 경로가 지정되어 있지 않다.
				if (targetPath == null) {
					String bufferPath = getSavedUploadPath();
					targetPath = bufferPath;
				}
				
			default:
			case 3: // 현재 접속 경로로 그대로 업로드.
				//현재 접속된 경로로 이동
				if (targetPath == null) {
					targetPath = startpath;
				}
				break;
			}

			positions = params[0];
			boolean bRet = true;
			// Stop is checked before each file. A failed file sets bRet false, but the loop goes
			// on with the rest.
			for (int i : positions) {
				if (ftp.getStop()) {
					break;
				}
				if (!ftp.upLoad(Global.localList.get(i), targetPath)) {
					bRet = false;
				}
			}

			try{
				ftp.setPath(startpath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return bRet;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Cancelling and any file failure both show the upload-cancelled toast.
			if (ftp.getStop() || !result) {
				ftp.setStop(false);
				Toast toast = Toast.makeText(ProgressShow.this.context, R.string.upload_cancelled, Toast.LENGTH_LONG);
				toast.show();
				
				setResult(RESULT_OK);
				finish();
			} else {
				if (isFinishing()) {
					setResult(RESULT_OK);
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
					.setMessage(R.string.upload_done).setCancelable(false)
					.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							
							dialog.dismiss();
							setResult(RESULT_OK);
							finish();
						}
					});
					final AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}
	}

	/**
	 * Downloads the Global.serverList entries at the given positions into downpath.
	 */
	class DownLoad extends AsyncTask<ArrayList<Integer>, Void, Void> {

		private List<Integer> positions;

		@Override
		protected Void doInBackground(ArrayList<Integer>... params) {
			positions = params[0];

			// The flag passed to downLoad is true only when the external SD level is 2 and
			// downpath lies under the external root.
			boolean extsdcard = false;
			if (Global.ext_manager.extSDCard_Level == 2) {
				if (downpath.startsWith(Global.externalSDCardRoot)) {
					extsdcard = true;
				}
			}

			File downpathFile = new File(downpath);
			// Creates any missing parent directories; an existing directory is left as is.
			downpathFile.mkdirs();

			// Refreshes Global.localList from the main activity's local list before downloading.
			Global.localList = Global.CtxMainAct.local.getList();

			for (Integer i : positions) {
				if (ftp.getStop()) {
					break;
				}
				// Positions past the end of the current server list are skipped, e.g. index 5 with
				// five entries.
				if (Global.serverList.size() <= i) {
					continue;
				}
				ftp.downLoad(Global.serverList.get(i), downpath, extsdcard);
			}
			try{
				ftp.setPath(startpath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (ftp.getStop()) {
				// Both global flags are set so other screens can tell the download was cancelled.
				Global.ShareNDownLoadCanceled = true;
				Global.DownLoadAndShowCanceled = true;
				ftp.setStop(false);
				Toast toast = Toast.makeText(ProgressShow.this.context, R.string.download_cancelled, Toast.LENGTH_LONG);
				toast.show();
				
				setResult(RESULT_OK);
				finish();
			} else {
				// 완료창 팝업 금지 모드이면 바로 종료.
				if (mbNoCompletePopup) {
					setResult(RESULT_OK);
					finish();
				}
				else {
					if (isFinishing()) {
						setResult(RESULT_OK);
					}
					else {
						AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
						.setMessage(R.string.download_done)
						.setCancelable(false)
						.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								
								dialog.dismiss();
								setResult(RESULT_OK);
								finish();
							}
						});
						final AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			}
		}
	}

	/**
	 * NOTE : 미디어 갤러리 파일 업로드("공유") 실행
	 */
	class UploadGellery extends AsyncTask<Void, Void, Boolean> {

		/**
		 * For each gallery item, finds its file path in MediaStore and uploads it, stopping
		 * between items when the stop flag is set.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			String[] imageprojection = { MediaStore.Images.Media.DATA };
			String[] videoprojection = { MediaStore.Video.Media.DATA };
			ContentResolver resolver = ProgressShow.this.getContentResolver();

			for (GalleryItem o : ids) {
				if (ftp.getStop()) {
					break;
				}

				// Type 1 queries the video table and any other type the image table; both use the
				// same "_id = N" selection.
				boolean isvideo = (o.type == 1);
				Cursor c = resolver.query(isvideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						: MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						isvideo ? videoprojection : imageprojection,
						isvideo ? "_id = " + String.valueOf(o.media_id)
								: "_id = " + String.valueOf(o.media_id), null,
						null);

				if (c != null && c.getCount() > 0) {
					c.moveToFirst();

					// Both projections request the MediaColumns data column, so the Images
					// constant finds it in video rows too.
					int index = c
							.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
					File file = new File(c.getString(index));
					
					String targetPath = null;
					
					// The target is resolved again for every item, repeating the same
					// directory-change attempts inside the loop.
					switch(1) {
					case 1: // 파라미터로 넘어온 업로드 경로로 이동 확인.
						
						if (mUserPath != null && !"".equals(mUserPath)) {
							
							//업로드 경로 설정되어 있음으로 경로 이동시킨다.
							targetPath = mUserPath;
							try {
								ftp.client.changeWorkingDirectory(mUserPath);
							} catch (Exception e) {
								try {
									// 접속해서 다시 확인작업
									ftp.reConnect();
									ftp.client.changeWorkingDirectory(mUserPath);
								} catch (Exception reex) {
									targetPath = null;
								}
							}
							
							if (targetPath != null) {
								break;
							}
						}
					case 2: // 저장된 업로드 경로로 이동 확인.
						if (targetPath == null) {
							String bufferPath = getSavedUploadPath();
							targetPath = bufferPath;
						}
						
					default:
					case 3: // 현재 접속 경로로 그대로 업로드.
						
						//현재 접속된 경로로 이동
						if (targetPath == null) {
							targetPath = startpath;
						}
						break;
					}
					
					ftp.upLoad(file, targetPath);
				}
				// Items with no matching row are skipped without notice; the cursor is closed in
				// either case.
				if (c != null) {
					c.close();
				}

			}

			// 원래 경로로 이동
			try {
				ftp.setPath(startpath);
			} catch (IOException e) {
			}

			// onPostExecute does not use this value and decides by the stop flag alone.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Only the stop flag decides the message; failed single uploads still end with the
			// done dialog.
			if (ftp.getStop()) {
				ftp.setStop(false);
				
				Toast toast = Toast.makeText(ProgressShow.this.context, R.string.upload_cancelled, Toast.LENGTH_LONG);
				toast.show();
				
				setResult(RESULT_OK);
				finish();
			} else {
				
				if (isFinishing()) {
					setResult(RESULT_OK);
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
					.setMessage(R.string.upload_done).setCancelable(false)
					.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {

							dialog.dismiss();
							setResult(RESULT_OK);
							finish();
						}
					});
					final AlertDialog dialog = builder.create();
					dialog.show();
				}				
			}
		}

	}
}
