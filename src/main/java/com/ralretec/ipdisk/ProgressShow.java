/*
 * Shows a transfer progress screen and drives an FTP upload or download batch through the shared
 * FTPManager instance. onCreate registers four callbacks on that manager (start, progress, end,
 * stop) that update the per-file and overall bars on the UI thread, then init() reads the intent
 * and GetPath starts. GetPath stores the server working directory in startpaht, and its
 * onPostExecute picks one task: gallery upload by media ids, single-file upload, download of
 * selected positions, or upload of selected positions. Each task restores startpaht on the server,
 * then shows a completion dialog or, when stopped or failed, runs Cancel to delete the partial
 * file before finishing with RESULT_OK.
 */
package com.ralretec.ipdisk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.ralretec.ipdisk.manager.FTPManager;
import com.ralretec.ipdisk.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class ProgressShow extends Activity {

	// 진행중 창 클래스
	
	private String pathDisplay;

	/**
	 * Set by the start callback for uploads; progressinit reads its name and length when ftpmode
	 * is false.
	 */
	private File localfile; // 로컬파일 클래스

	private Context context;

	/**
	 * Set by the start callback when it receives no local file; progressinit reads its name and
	 * size when ftpmode is true.
	 */
	private FTPFile serverfile; // 서버파일 클래스

	private Button cancel;

	/**
	 * True for downloads, read from the "FTPMODE" extra; init never sets it for the singleupload
	 * and gallery types, so those stay in upload mode.
	 */
	private boolean ftpmode; // 다운로드 모드 or 업로드 모드

	private String downpath; // 다운패스

	/**
	 * Server working directory fetched by GetPath; uploads fall back to it when no saved upload
	 * path applies, and every task sets the server back to it afterwards.
	 */
	private String startpaht; //서버패스

	/**
	 * Indexes into MainActivity.localList for uploads or MainActivity.serverList for downloads.
	 */
	private ArrayList<Integer> positions; // 체크 포지션

	/**
	 * MediaStore image ids from the "imgsid" extra; a non-empty array makes GetPath choose the
	 * gallery upload.
	 */
	private long[] ids;

	private View back;

	private ImageView fileicon;

	private TextView head;

	private TextView rear;

	private TextView totalcount;

	private TextView count;

	private TextView filename;

	private TextView transferPath;

	private ProgressBar totalprogress;

	private ProgressBar countpregress;

	private RelativeLayout layout;

	private ProgressDialog progerss;

	/**
	 * Count of finished files, bumped by the end callback; for example 2 of filecount 5 gives an
	 * overall bar of 2 * 100 / 5 = 40.
	 */
	private int increase = 0; // 현재 파일

	private int filecount; // 총 파일개수

	/**
	 * Size of the current file, taken in progressinit; the progress callback divides by it.
	 */
	private long onefilesize = 0;

	private long onefileprogress = 0;

	/**
	 * Non-empty only for the singleupload type; that selects Upload2 in GetPath and tells Cancel
	 * the partial file is on the server.
	 */
	private String uploadfilename = "";

	private FTPManager ftp;

	/**
	 * Name reported by the stop callback; Cancel deletes a file by this name locally or on the
	 * server.
	 */
	private String cfilename;

	private boolean mbNoCompletePopup = false;
	
	private Cursor imagecursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null saved state means the activity was recreated, and it finishes instead of
		// rebuilding the callbacks and restarting the transfer.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.onprogress);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
					WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			context = this;
			ftp = FTPManager.getInstance(); // FTP매니져 클래스

			// The callbacks fire from the transfer thread, so every view change is posted with
			// runOnUiThread. A null local file with a server file marks a download; anything else
			// is kept as the local file.
			ftp.setStart(new FTPManager.onSendStartListener() { // 업 또는다운로드가 실행될시 콜백

						@Override
						public void sendStart(FTPFile ftp, File local, String path) {
							if (local == null && ftp != null) {
								serverfile = ftp;
							} else {
								localfile = local;
							}
							pathDisplay = path;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressinit();
								}
							});
						}
					});
			ftp.setSending(new FTPManager.onSendingListener() { // 업 또는다운로드가 진행중일시 콜백

						@Override
						public void sending(final long ct) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onefileprogress = ct;
									// A zero or negative size shows 100% at once and avoids
									// dividing by zero.
									if (onefilesize <= 0) {
										count.setText("100%");
										countpregress.setProgress(100);
									} else {
										// Multiplies in long before dividing, so large files don't
										// overflow; e.g. 3,000,000 of 12,000,000 bytes gives
										// 300,000,000 / 12,000,000 = 25%.
										int per = (int) (onefileprogress * 100 / onefilesize);
										count.setText(per + "%");
										countpregress.setProgress(per);
									}
								}
							});
						}
					});

			ftp.setEnd(new FTPManager.onSendEndListener() { // 업 또는다운로드가 한파일전송이 끝났을시 콜백

						@Override
						public void sendEnd() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Pre-increment so the label shows finished files, e.g. the
									// first end event turns "0/3" into "1/3" and the bar to 33.
									totalcount.setText((++increase) + "/" + filecount);
									totalprogress.setProgress(increase * 100 / filecount);
									count.setText("100%");
									countpregress.setProgress(100);
								}
							});
						}
					});

			// Only records the stopped file name; the cleanup happens later in Cancel once the
			// running task sees the stop flag.
			ftp.setStoped(new FTPManager.setOnStopedListener() { // 업 또는다운로드가 중간에 중지되었을시 콜백
						@Override
						public void stoped(String filename) {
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
				public void onClick(View v) {
					// Only raises the manager's stop flag; the running task reads it with getStop
					// when its transfers return.
					ftp.setStop(true);
				}
			});
			// init writes to the views looked up above, so it must come after them, and GetPath
			// must follow init because its onPostExecute reads the ids, uploadfilename, positions
			// and ftpmode that init sets.
			init();
			new GetPath().execute(0);
		}
	}
	
	/**
	 * Returns the saved upload directory for the current host when one exists, is enabled and the
	 * server can enter it; otherwise null, so callers fall back to startpaht.
	 */
	private String getSavedUploadPath() {
		Boolean bIsPathValid = false;
		String[] list_serviceId = new String[] { "serviceId" };
		// With nUrl_input_type 0 the stored serviceId gets ".ipdisk.co.kr" appended; otherwise it
		// is used as the host as it stands. The lower-cased host is the preference key.
		String strHost = Login.nUrl_input_type == 0? Utils.getPreferences(this, "IpDisk", list_serviceId)[0] + ".ipdisk.co.kr" : Utils.getPreferences(this, "IpDisk", list_serviceId)[0]; 
		String strSavedPath = Utils.getPreference_uploadPath(this, strHost.toLowerCase());
		boolean bEnabled_uploadPath = Utils.getPrefrence_uploadPath_Enabled(this, strHost.toLowerCase());
		if(strSavedPath != null && !strSavedPath.equals("") && bEnabled_uploadPath) {
			//check existence of saved path.
			try {
				// The check also moves the server's working directory. On an exception the manager
				// reconnects once and the check is retried; a second failure counts as invalid.
				bIsPathValid = ftp.client.changeWorkingDirectory(strSavedPath);
			} catch (Exception e1) {
				bIsPathValid = false;
				try {
					ftp.reConnect();
					bIsPathValid = ftp.client.changeWorkingDirectory(strSavedPath);
				} catch (Exception e1_) {
					bIsPathValid = false;
				}
			}
			if(!bIsPathValid) {
				strSavedPath = null;
			}
		}else {
			strSavedPath = null;
		}
			
		return strSavedPath;
	}

	private void init() {
		String type = getIntent().getStringExtra("type");
		// Three modes by the "type" extra: single upload with one file, gallery upload sized by
		// the id array, or a list selection whose count comes from the "total" extra.
		if (type != null && type.equals("singleupload")) {
			filecount = 1;
			totalcount.setText("0/" + filecount);
			uploadfilename = getIntent().getStringExtra("uploadfilename");
			String[] list = { "userId" };
			list = Utils.getPreferences(this, "IpDisk", list);
			back.setBackgroundResource(R.drawable.progress_up);
			head.setText(list[0]);
		} else if (type != null && type.equals("gallery")) {
			ids = getIntent().getLongArrayExtra("imgsid");
			String[] list = { "userId" };
			list = Utils.getPreferences(this, "IpDisk", list);
			filecount = ids.length;
			totalcount.setText("0/" + filecount);
			back.setBackgroundResource(R.drawable.progress_up);
			head.setText(list[0]);
		} else {
			positions = getIntent().getIntegerArrayListExtra("positions");
			filecount = getIntent().getIntExtra("total", 0);
			totalcount.setText("0/" + filecount);
			ftpmode = getIntent().getBooleanExtra("FTPMODE", false);
			mbNoCompletePopup = getIntent().getBooleanExtra("nocompletepopup", false);
			// Cleared at the start of a list transfer; DownLoad sets it to true again when the
			// user stops.
			MainActivity.mShareNDownLoadCanceled = false;
			String[] list = { "userId" };
			list = Utils.getPreferences(this, "IpDisk", list);
			// Downloads show the user id in the rear label on the default background; uploads swap
			// in the progress_up background and show it in the head label.
			if (ftpmode) {
				downpath = getIntent().getStringExtra("downpath");
				rear.setText(list[0]);
			} else {
				back.setBackgroundResource(R.drawable.progress_up);
				head.setText(list[0]);
			}
		}
	}

	/**
	 * Runs on the UI thread each time a file starts, resetting the per-file bar before showing the
	 * new name, icon and path.
	 */
	private void progressinit() {
		onefileprogress = 0;
		count.setText("0%");
		countpregress.setProgress(0);
		String name = "";
		if (ftpmode) {
			name = serverfile.getName();
			onefilesize = serverfile.getSize();
		} else {
			name = localfile.getName();
			onefilesize = localfile.length();
		}
		filename.setText(name);
		// Takes the text after the last dot; with no dot lastIndexOf gives -1 and the whole name
		// is used. "Report.PDF" becomes "pdf" and looks up drawable ic_pdf; a result of 0 leaves
		// the previous icon in place.
		String extension = name.substring(name.lastIndexOf(".") + 1, name.length());
		int id = getResources().getIdentifier("ic_" + extension.toLowerCase(), "drawable",
				"com.ralretec.ipdisk");
		if (id != 0) {
			fileicon.setImageResource(id);
		}
		transferPath.setText(pathDisplay);
	}

	/**
	 * The back key is swallowed during a transfer; the cancel button is the way to stop.
	 */
	@Override
	public void onBackPressed() {
	}

	// 로컬 파일 업로드일시(선택)
	class Upload extends AsyncTask<List<Integer>, Void, Boolean> {
		private List<Integer> positions;

		@Override
		protected Boolean doInBackground(List<Integer>... params) {
			// The saved path is looked up once, before the loop, and the same target is used for
			// every selected file.
			String savedPath = getSavedUploadPath();
			positions = params[0];
			for (int position : positions) {
				if(savedPath != null) {
					ftp.upLoad(MainActivity.localList.get(position), savedPath);
				}else {
					ftp.upLoad(MainActivity.localList.get(position), startpaht);
				}
			}
			try {
				// getSavedUploadPath and the uploads can change the server directory, so it is set
				// back to the one seen before the transfer.
				ftp.setPath(startpaht);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The stop flag is cleared before Cancel so the next transfer does not start stopped.
			if (ftp.getStop()) {
				ftp.setStop(false);
				new Cancel().execute();
			} else {
				new AlertDialog.Builder(context).setMessage(R.string.upload_done).setCancelable(false)
						.setPositiveButton(R.string.done, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								setResult(Activity.RESULT_OK);
								finish();
							}
						}).show();
			}
		}
	}
	
	// 갤러리 업로드일때
	class UploadGellery extends AsyncTask<Long[], Void, Boolean> {

		private Long[] ids;

		@Override
		protected Boolean doInBackground(Long[]... params) {
			this.ids = params[0];
			for (long id : this.ids) {
				File file = null;
				String[] proj = { MediaStore.Images.Media.DATA };
				// Looks up the file path for one image id in the DATA column; the saved upload
				// path is looked up again for each image.
				imagecursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media._ID + " = " + String.valueOf(id), null, null);
				imagecursor.moveToFirst();
				int columnIndex = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				file = new File(imagecursor.getString(columnIndex));
				String savedPath = getSavedUploadPath();
				ftp.upLoad(file, savedPath != null? savedPath : startpaht);
			}
			try {
				ftp.setPath(startpaht);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (ftp.getStop()) {
				ftp.setStop(false);
				new Cancel().execute();
			} else {
				new AlertDialog.Builder(context).setMessage(R.string.upload_done).setCancelable(false)
						.setPositiveButton(R.string.done, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								setResult(Activity.RESULT_OK);
								finish();
							}
						}).show();
			}
		}
	}

	// 단일 파일 전송일시
	private class Upload2 extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			String savedPath = getSavedUploadPath();
			// The upload result is passed on; false, whether from a stop or a failure, leads to
			// Cancel in onPostExecute.
			Boolean bUploadResult = ftp.upLoad(new File(uploadfilename), savedPath != null? savedPath : startpaht);
			try {
				ftp.setPath(startpaht);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bUploadResult;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// The last path segment names the file in the message, e.g. "/sdcard/DCIM/a.jpg"
				// gives "a.jpg".
				String[] strs = uploadfilename.split("/");
				AlertDialog.Builder ab = new AlertDialog.Builder(context);
				ab.setMessage(strs[strs.length - 1] + getString(R.string.upload_done)).setCancelable(false)
						.setPositiveButton(R.string.done, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								setResult(Activity.RESULT_OK);
								finish();
							}
						}).show();
			} else {
				ftp.setStop(false);
				new Cancel().execute();
			}
		}

	}

	// 중간 취소시
	private class Cancel extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progerss = ProgressDialog.show(context, "", getResources().getString(R.string.loading_massage), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = true;
			// An empty uploadfilename with ftpmode set means a download, so the partial file is
			// deleted from downpath; otherwise the stopped file is deleted on the server after a
			// one-second pause.
			if (uploadfilename.length() == 0 && ftpmode) {
				b = new File(downpath + "/" + cfilename).delete();
			} else {
				String[] rootname = new String[] { cfilename };
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				try {
					b = ftp.delFile(rootname);
				} catch (IOException e) {
					e.printStackTrace();
					b = false;
				}
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progerss.dismiss();
			// A failed delete only shows a toast; the activity still finishes with RESULT_OK.
			if (!result) {
				Toast.makeText(context, R.string.updowncancel_fail, Toast.LENGTH_LONG).show();
			}
			setResult(Activity.RESULT_OK);
			finish();
		}

	}

	// 다운로드 일시(선택)
	class DownLoad extends AsyncTask<ArrayList<Integer>, Void, Void> {
		private List<Integer> positions;

		@Override
		protected Void doInBackground(ArrayList<Integer>... params) {
			positions = params[0];
			// Creates the download directory and any missing parents before the first file is
			// written.
			new File(downpath).mkdirs();
			for (int position : positions) {
				ftp.downLoad(MainActivity.serverList.get(position), downpath);
			}
			try {
				ftp.setPath(startpaht);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (ftp.getStop()) {
				// Marks the download as cancelled in MainActivity before the partial file is
				// removed.
				MainActivity.mShareNDownLoadCanceled = true;
				ftp.setStop(false);
				new Cancel().execute();
			} else {
				if (mbNoCompletePopup) {
					setResult(Activity.RESULT_OK);
					finish();
					
				}else {
					new AlertDialog.Builder(context).setMessage(R.string.download_done).setCancelable(false)
					.setPositiveButton(R.string.done, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setResult(Activity.RESULT_OK);
							finish();
						}
					}).show();
				}
				
			}
		}
	}

	//서버파일 피씨 작업폴더 얻어오기
	private class GetPath extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progerss = ProgressDialog.show(context, "", getResources().getString(R.string.loading_massage), true);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				// An IOException returns false, and onPostExecute then finishes without starting
				// any transfer.
				startpaht = ftp.getPurePaht();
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
				// Order of choice: gallery ids first, then a single upload file, then ftpmode
				// picks download or upload of positions. The long[] is boxed into Long[] because
				// the task takes an array of objects.
				if (ids != null && ids.length != 0) {
					Long[] longs = new Long[ids.length];
					for (int i = 0; i < longs.length; i++) {
						longs[i] = ids[i];
					}
					new UploadGellery().execute(longs);
				} else if (uploadfilename.length() != 0) {
					new Upload2().execute();
				} else {
					if (ftpmode) {
						new DownLoad().execute(positions);
					} else {
						new Upload().execute(positions);
					}
				}
			}
		}
	}
}
