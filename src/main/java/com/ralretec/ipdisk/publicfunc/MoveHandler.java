/*
 * Moves the files listed in Global.MoveFileList from one folder on an FTP server to another folder
 * the user browses to. init_layout wires the views once, and moveFileStart resets state and loads
 * the root listing. Each tap in the folder list or on the header row then runs MoveDirForSelect to
 * list the chosen level. SelectedPathResult turns a picked folder into targetPath and, after
 * confirmation, moveThread renames every queued file into it while a progress dialog runs. The ftp
 * connection, folderList, targetPath and the bCancel flag are shared by these steps, and
 * endMoveFile tears them down.
 */
package com.ralretec.ipdisk.publicfunc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.main.MainMenuAdapter;
import com.ralretec.ipdisk.main.setting.IpdiskPathSelectAdapter;
import com.ralretec.ipdisk.publicfunc.files.FilemoveSrcAdpater;
import com.ralretec.ipdisk.publicfunc.network.FTPManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class MoveHandler {

	MainActivity this_context;
	private TextView move_title_text = null;
	private TextView src_path_text = null;
	private TextView dest_path_text = null;
	private String srcPath = "";

	/**
	 * Set by the cancel button on the UI thread and read by moveThread before each file, so a file
	 * being renamed when the button is pressed still finishes.
	 */
	private boolean bCancel = false;
	private ProgressDialog progress;
	public static final int ERR_MOVE_SUCCESS = 0;
	public static final int ERR_NETWORK_ERROR = 1;
	public static final int ERR_SAME_FILE_IN_DEST = 2;
	/**
	 * Folders shown in the navigation list; it is replaced only after a successful
	 * MoveDirForSelect, so list positions always index into the listing on screen.
	 */
	List<FTPFile> folderList = null;
	FTPManager ftp = null;

	ListView srcList = null;
	ListView naviList = null;
	FilemoveSrcAdpater srcAdapter = null;
	IpdiskPathSelectAdapter NaviAdapter = null;
	View upperFolder = null;
	String targetPath = "";

	private Button exitBtn = null;

	public MoveHandler(MainActivity mainAct) {
		this_context = mainAct;

	}

	/**
	 * Must run before moveFileStart, which uses the NaviAdapter created here. The adapter starts
	 * with folderList while it is still null; its content arrives later through setContent.
	 */
	public void init_layout() {
		move_title_text = (TextView) this_context.findViewById(R.id.move_title_text);
		src_path_text = (TextView) this_context.findViewById(R.id.src_path_text);
		dest_path_text = (TextView) this_context.findViewById(R.id.dest_path_text);

		srcList = (ListView) this_context.findViewById(R.id.src_listview);
		srcAdapter = new FilemoveSrcAdpater(this_context, Global.MoveFileList);
		naviList = (ListView) this_context.findViewById(R.id.navi_listview);
		NaviAdapter = new IpdiskPathSelectAdapter(this_context, folderList);

		exitBtn = (Button) this_context.findViewById(R.id.exit_move_btn);
		exitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				this_context.showRightSlidingPannel(false, 0);

			}
		});

		naviList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int selectedPosition = position;

				// the header row shifts the folder positions by one
				if (NaviAdapter.bUpperFolder) {
					selectedPosition = position - 1;
				} else {
					selectedPosition = position;
				}

				// Non-negative values are indices into folderList; with the header present, a tap
				// at position 3 opens folderList entry 2.
				new MoveDirForSelect().execute(selectedPosition);
			}

		});

		move_title_text.setText(R.string.file_move_begin);

		upperFolder = View.inflate(this_context, R.layout.listheader, null);
		upperFolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// -1 tells MoveDirForSelect to step up one level instead of entering a folder.
				new MoveDirForSelect().execute(-1);
			}
		});
	}

	/**
	 * Each call starts from a clean state: the cancel flag and header flag are cleared, and the
	 * title shows the file count, e.g. three queued files give the begin text followed by (3). The
	 * FTP manager is created only when none exists, then its path is reset and -2 loads the root
	 * listing.
	 */
	public void moveFileStart(String src) {
		bCancel = false;
		NaviAdapter.bUpperFolder = false;
		srcPath = src;
		String srcText = this_context.getString(R.string.file_move_src);
		srcText += " " + srcPath;
		src_path_text.setText(srcText);
		String tempText = this_context.getString(R.string.file_move_dest);
		dest_path_text.setText(tempText);

		tempText = this_context.getString(R.string.file_move_begin);
		int movecount = Global.MoveFileList.size();
		tempText += " (" + movecount + ")";
		move_title_text.setText(tempText);

		naviList.setAdapter(NaviAdapter);
		srcList.setAdapter(srcAdapter);

		if (ftp == null) {
			ftp = new FTPManager();
		}
		NaviAdapter.depth = 0;
		ftp.initPath();

		new MoveDirForSelect().execute(-2);

	}

	/**
	 * Disconnects and drops the manager so the next moveFileStart opens a fresh one, and empties
	 * the shared Global.MoveFileList as well as both lists.
	 */
	public void endMoveFile() {
		if (ftp != null) {
			ftp.disconnect();
			ftp = null;
		}
		if (this.folderList != null && this.folderList.size() > 0) {
			this.folderList.clear();
		}

		if (naviList.getHeaderViewsCount() > 0) {
			naviList.removeHeaderView(upperFolder);

		}
		Global.MoveFileList.clear();
		naviList.setAdapter(null);
		srcList.setAdapter(null);

	}

	/**
	 * position indexes folderList. The target is the current server path plus the folder name,
	 * e.g. /data and docs give /data/docs. If that equals srcPath, an info dialog is shown and
	 * nothing moves; otherwise a confirmation dialog starts moveThread.
	 */
	public void SelectedPathResult(int position) {
		targetPath = ftp.getFtpPath2() + "/" + folderList.get(position).getName();
		if (targetPath.equals(srcPath)) {
			// No dialog is built while the main activity is finishing, so nothing appears on a
			// closing screen.
			if (Global.CtxMainAct.isFinishing()) {
				return;
			}
			AlertDialog dialog = new AlertDialog.Builder(this_context, R.style.Theme_AppCompat_Light_Dialog_Alert)
					.setMessage(R.string.file_move_same_path)
					.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					}).show();
			return;
		}

		if (Global.CtxMainAct.isFinishing()) {
			return;
		}

		new AlertDialog.Builder(this_context, R.style.Theme_AppCompat_Light_Dialog_Alert)
				.setMessage(R.string.file_move_question_move)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				})
				.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						new moveThread().execute();
					}
				}).show();

	}

	/**
	 * Renames each queued file into targetPath in the background and reports progress in a
	 * non-cancelable dialog; its Integer parameters are not read.
	 */
	class moveThread extends AsyncTask<Integer, Integer, Boolean> {
		private int total_count = 0;
		private int current_count = 0;
		private View moveView = null;
		private TextView src_file = null;
		private TextView dest_path = null;
		private TextView move_count = null;
		private ProgressBar file_move_progress = null;

		private String curftpPath = null;
		private Button cancelBtn = null;
		AlertDialog dialog = null;

		private int count_of_failure = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			total_count = Global.MoveFileList.size();
			moveView = View.inflate(this_context, R.layout.file_move, null);
			src_file = (TextView) moveView.findViewById(R.id.src_file_name);
			dest_path = (TextView) moveView.findViewById(R.id.dest_foler_path);
			move_count = (TextView) moveView.findViewById(R.id.move_count);
			file_move_progress = (ProgressBar) moveView.findViewById(R.id.file_move_progress);

			// The destination is copied at start, so a later change to targetPath does not affect
			// a running move.
			curftpPath = targetPath;
			dest_path.setText(curftpPath);

			file_move_progress.setMax(total_count);
			file_move_progress.setProgress(0);
			// Reads entry 0, so the move list must hold at least one file when the task starts.
			src_file.setText(Global.MoveFileList.get(0).name);
			move_count.setText("0" + "/" + total_count);

			cancelBtn = (Button) moveView.findViewById(R.id.move_cancel_btn);
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					bCancel = true;
				}
			});

			if (Global.CtxMainAct.isFinishing()) {
				return;
			}
			dialog = new AlertDialog.Builder(this_context, R.style.Theme_AppCompat_Light_Dialog_Alert).create();

			dialog.setView(moveView, 0, 0, 0, 0);
			dialog.setCancelable(false);
			dialog.show();

		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			for (int i = 0; i < Global.MoveFileList.size(); i++) {
				if (bCancel) {
					break;
				}
				MainActivity.CMoveItem fileItem = Global.MoveFileList.get(i);
				boolean moveResult = false;

				// A dropped connection is reopened before each rename. Any exception leaves
				// moveResult false and counts as a failure rather than stopping the loop.
				try {
					if (!ftp.client.isConnected()) {
						ftp.reConnect();
					}
					// The move is a server-side rename of srcPath/name to destination/name, so
					// file names are kept.
					moveResult  = ftp.client.rename(srcPath +"/" + fileItem.name, curftpPath + "/" + fileItem.name);
				} catch (Exception e) {

				}

				if (!moveResult) {
					count_of_failure++;
				}
				current_count++;
				publishProgress(i);

			}

			// Keeps the dialog with its final count on screen for half a second before
			// onPostExecute dismisses it.
			try {
				Thread.sleep(500);
			} catch (Exception e) {

			}

			// Always true; the summary is built from bCancel and count_of_failure instead.
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// The value is the zero-based file index; index 1 of 4 shows 2/4 and fills the bar to
			// 2.
			int count = progress[0];
			src_file.setText(Global.MoveFileList.get(count).name);
			file_move_progress.setProgress(count + 1);

			move_count.setText((count + 1) + "/" + total_count);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Once the activity is finishing, nothing is dismissed or shown.
			if (this_context.isFinishing()) {
				return;
			}

			this.dialog.dismiss();
			MainMenuAdapter.moveFilecount = 0;
			if (Global.CtxMainAct.isFinishing()) {
				return;
			}
			// A canceled move shows only the canceled text. Otherwise success is the total minus
			// failures, e.g. 5 files with 1 failure report 4 and 1. Done closes the sliding panel.
			AlertDialog alert = new AlertDialog.Builder(this_context,
					R.style.Theme_AppCompat_Light_Dialog_Alert)
					.setMessage(bCancel ? this_context.getString(R.string.file_move_canceled)
							: this_context.getString(R.string.file_move_completed) + "\n"
									+ this_context.getString(R.string.file_move_flag_success) + " "
									+ (total_count - count_of_failure) + " "
									+ this_context.getString(R.string.file_move_flag_fail) + " "
									+ count_of_failure)
					.setCancelable(false)
					.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							this_context.showRightSlidingPannel(false, 0);
						}
					}).show();

		}

	}

	/**
	 * Loads the directory entries for one level. The parameter is -1 for the parent, -2 for the
	 * root, or a folderList index to enter. Touch is disabled and a loading dialog shown until the
	 * result is applied.
	 */
	private class MoveDirForSelect extends AsyncTask<Integer, Integer, Boolean> {
		List<FTPFile> newDirList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingMessage();
			this_context.disableTouchEvent(true);
			newDirList = new ArrayList<FTPFile>();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				if (params[0] == -1) {
					FTPFile[] backfolderList = ftp.moveDir();
					for (int i = 0; i < backfolderList.length; i++) {
						if (backfolderList[i].isDirectory()) {
							newDirList.add(backfolderList[i]);
						}
					}
				} else if (params[0] == -2) {
					// The root is listed by passing an empty name, and the manager's path is reset
					// again afterwards.
					FTPFile[] baseFileList = ftp.moveDir("");
					if (baseFileList != null) {
						for (int i = 0; i < baseFileList.length; i++) {
							if (baseFileList[i].isDirectory()) {
								newDirList.add(baseFileList[i]);
							}
						}

					}
					ftp.initPath();

				} else {
					String move_path = folderList.get(params[0]).getName();
					String deviceLang = this_context.getString(R.string.language);
					// When the language resource reads korea, the folder is entered directly
					// without the decode check below.
					if (deviceLang.equals("korea")) {
						FTPFile[] innerfolderList = ftp.moveDir(folderList.get(params[0]).getName());
						if (innerfolderList != null) {
							for (int i = 0; i < innerfolderList.length; i++) {
								if (innerfolderList[i].isDirectory()) {
									newDirList.add(innerfolderList[i]);
								}
							}
						}
					} else {
						// Outside the Korean locale, the name's EUC-KR bytes are read as UTF-8. A
						// result containing '?' is not entered and the current listing is kept.
						String tempString = folderList.get(params[0]).getName();
						String temp_decode = new String(tempString.getBytes("euc-kr"), "utf-8");
						if (temp_decode.contains("?")) {
							// names that cannot be decoded are not entered
							newDirList.addAll(folderList);
						} else {
							FTPFile[] innerfolderList = ftp.moveDir(folderList.get(params[0]).getName());
							if (innerfolderList != null) {
								for (int i = 0; i < innerfolderList.length; i++) {
									if (innerfolderList[i].isDirectory()) {
										newDirList.add(innerfolderList[i]);
									}
								}
							}
						}
					}
				}

				// Only directories were kept above; lists of two or more are sorted with mode 0.
				if (newDirList != null && newDirList.size() >= 2) {
					newDirList = Utils.ftpSort(newDirList, 0);
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			String tempText = "";
			if (result) {
				tempText = this_context.getString(R.string.file_move_dest);
				tempText += " " + ftp.getFtpPath2();
				dest_path_text.setText(tempText);
				// At depth 1 the header row is removed; deeper levels add it once, and
				// bUpperFolder tracks it so item clicks subtract one. The adapter is detached
				// while the header is added and then set again.
				NaviAdapter.depth = ftp.getDepth();
				if (ftp.getDepth() == 1) {
					if (naviList.getHeaderViewsCount() > 0) {
						NaviAdapter.bUpperFolder = false;
						naviList.removeHeaderView(upperFolder);
					}
				} else {
					if (naviList.getHeaderViewsCount() <= 0) {
						NaviAdapter.bUpperFolder = true;
						naviList.setAdapter(null);
						naviList.addHeaderView(upperFolder);
						naviList.setAdapter(NaviAdapter);

					}
				}

				// folderList changes only here, so a failed load leaves the previous positions
				// valid.
				folderList = newDirList;

				NaviAdapter.setContent(folderList);
				NaviAdapter.notifyDataSetChanged();

				naviList.setFocusable(true);
				progress.dismiss();
			} else {
				progress.dismiss();
				Toast.makeText(this_context, R.string.logo_error_neterror, Toast.LENGTH_SHORT).show();
				this_context.showRightSlidingPannel(false, 0);
			}
			// Touch is re-enabled on both outcomes.
			this_context.disableTouchEvent(false);
		}
	}

	/**
	 * Replaces any visible loading dialog with a new one. When the main activity is missing or
	 * finishing, no new dialog is created.
	 */
	private void loadingMessage() {
		if (this.progress != null && this.progress.isShowing()) {
			this.progress.dismiss();
			this.progress = null;
		}
		if (Global.CtxMainAct == null || Global.CtxMainAct.isFinishing()) {
			return;
		}
		this.progress = new ProgressDialog(this_context, ProgressDialog.THEME_HOLO_LIGHT);
		String title = "";
		String message = this_context.getString(R.string.loading_massage);
		Utils.Run_Progress(this.progress, title, message);
	}

}
