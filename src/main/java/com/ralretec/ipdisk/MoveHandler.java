/*
 * Drives a move-files panel of MainActivity: the user browses an FTP server's folders, picks a
 * destination, and the items in MainActivity.mMoveFileList are renamed into it one by one.
 * moveFileStart must follow init_layout; it resets state, builds the FTPManager and runs
 * MoveDirForSelect to list the starting folder, and each navigation tap reruns that task with an
 * index or a code. SelectedPathResult fixes targetPath and, after confirmation, moveThread
 * performs the renames while a cancel button sets the shared bCancel flag. endMoveFile disconnects
 * and clears the lists and adapters so the next start begins fresh.
 */
package com.ralretec.ipdisk;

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

import com.ralretec.ipdisk.manager.FTPManager;
import com.ralretec.ipdisk.setting.IpdiskPathSelectAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class MoveHandler {

	MainActivity this_context = null;

	private TextView move_title_text = null;
	private TextView src_path_text = null;
	private TextView dest_path_text = null;

	/**
	 * Folder the items are moved from; each rename source is srcPath plus "/" plus the item name,
	 * and SelectedPathResult compares it with the picked destination.
	 */
	private String srcPath = "";
	/**
	 * Cleared by moveFileStart, set by the progress dialog's cancel button and checked by
	 * moveThread before each rename, so a cancel stops the loop at the next item.
	 */
	private boolean bCancel = false;

	/**
	 * Filled by MoveDirForSelect from the current listing: directories go to folderList, which
	 * NaviAdapter shows and whose indexes the navigation taps use; other entries go to serverList.
	 */
	List<FTPFile> serverList = new ArrayList<FTPFile>();
	List<FTPFile> folderList = new ArrayList<FTPFile>();
	FTPManager ftp = null;

	ListView srcList = null;
	ListView naviList = null;

	FilemoveSrcAdpater srcAdapter = null;
	IpdiskPathSelectAdapter NaviAdapter = null;
	View upperFolder = null;

	/**
	 * Destination chosen in SelectedPathResult and copied by moveThread.onPreExecute as the rename
	 * target folder.
	 */
	String targetPath = "";

	public MoveHandler(MainActivity main) {
		this_context = main;
	}

	public void init_layout() {
		move_title_text = (TextView) this_context
				.findViewById(R.id.move_title_text);
		src_path_text = (TextView) this_context
				.findViewById(R.id.src_path_text);
		dest_path_text = (TextView) this_context
				.findViewById(R.id.dest_path_text);
		srcList = (ListView) this_context.findViewById(R.id.src_listview);
		srcAdapter = new FilemoveSrcAdpater(this_context,
				MainActivity.mMoveFileList);
		naviList = (ListView) this_context.findViewById(R.id.navi_listview);
		NaviAdapter = new IpdiskPathSelectAdapter(this_context, folderList);

		exitBtn = (Button) this_context.findViewById(R.id.exit_move_btn);
		exitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				this_context.showRightSlidingPannel(false, 0);
			}
		});

		naviList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int idx = position;

				// When the header row is shown it takes position 0, so positions shift down by one
				// to index folderList; position 3 becomes index 2, and position 0 would become -1,
				// the same code the header's own listener sends.
				if (NaviAdapter.bUpperFolder == true)
					idx--;

				new MoveDirForSelect().execute(idx);
			}
		});

		move_title_text.setText(R.string.file_move_begin);

		upperFolder = View.inflate(this_context, R.layout.listheader, null);

		upperFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MoveDirForSelect().execute(-1);
			}
		});

	}

	/**
	 * Uses the views and adapters created in init_layout, so init_layout must have run first.
	 */
	public void moveFileStart(String stringSourcePath) {

		bCancel = false;

		NaviAdapter.bUpperFolder = false;
		srcPath = stringSourcePath;

		src_path_text
				.setText(this_context.getString(R.string.file_move_src) + " "
						+ srcPath);

		dest_path_text.setText(R.string.file_move_dest);
		move_title_text.setText(this_context
				.getString(R.string.file_move_begin)
				+ " ("
				+ MainActivity.mMoveFileList.size() + ")");

		naviList.setAdapter(NaviAdapter);
		srcList.setAdapter(srcAdapter);

		if (ftp == null)
			ftp = new FTPManager();

		// Depth and the header flag start at 0 and false here; MoveDirForSelect.onPostExecute
		// later sets both from ftp.getDepth().
		NaviAdapter.depth = 0;
		ftp.initPath();

		// -2 is the start code: MoveDirForSelect lists with moveDir("") and then calls initPath
		// again.
		new MoveDirForSelect().execute(-2);

	}

	/**
	 * Nulling ftp makes the next moveFileStart create a fresh FTPManager, and clearing
	 * mMoveFileList empties the shared selection.
	 */
	public void endMoveFile() {
		if (ftp != null)
			ftp.disconnect();
		ftp = null;

		folderList.clear();
		serverList.clear();

		// Removes the header only if present, matching the check MoveDirForSelect makes before
		// adding it.
		if (naviList.getHeaderViewsCount() > 0)
			naviList.removeHeaderView(upperFolder);

		MainActivity.mMoveFileList.clear();
		naviList.setAdapter(null);
		srcList.setAdapter(null);
	}

	public void SelectedPathResult(int idx) {
		// idx is a folderList index; "/data" and "docs" give "/data/docs", and if that equals
		// srcPath only the same-path notice is shown and nothing moves.
		targetPath = ftp.getFtpPath() + "/" + folderList.get(idx).getName();

		if (targetPath.equals(srcPath)) {

			new AlertDialog.Builder(this_context)
					.setMessage(R.string.file_move_same_path)
					.setPositiveButton(R.string.done,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();

		} else {
			new AlertDialog.Builder(this_context)
					.setMessage(R.string.file_move_question_move)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setPositiveButton(R.string.done,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The move starts only from this confirm button; cancel just
									// closes the dialog.
									new moveThread().execute();
								}
							}).show();

		}

	}

	/**
	 * Kept in the progress field so MoveDirForSelect.onPostExecute can dismiss it on both
	 * outcomes.
	 */
	private void loadingMessage() {
		progress = ProgressDialog.show(this_context, "",
				this_context.getString(R.string.loading_massage), true);
	}

	public static final int ERR_MOVE_SUCCESS = 0;
	public static final int ERR_NETWORK_ERROR = 1;
	public static final int ERR_SAME_FILE_IN_DEST = 2;

	private ProgressDialog progress;

	/**
	 * Renames every selected item from srcPath into targetPath on a background thread, behind a
	 * non-cancelable dialog showing the current name, a bar and a done/total count.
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

		/**
		 * Each rename that returns false or throws counts here; onPostExecute reports total_count
		 * minus this as successes.
		 */
		private int count_of_failure = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			total_count = MainActivity.mMoveFileList.size();
			moveView = View.inflate(this_context, R.layout.file_move,
					null);

			dialog = new AlertDialog.Builder(this_context).create();

			dialog.setView(moveView, 0, 0, 0, 0);

			src_file = (TextView) moveView.findViewById(R.id.src_file_name);
			dest_path = (TextView) moveView.findViewById(R.id.dest_foler_path);

			move_count = (TextView) moveView.findViewById(R.id.move_count);

			file_move_progress = (ProgressBar) moveView
					.findViewById(R.id.file_move_progress);

			curftpPath = targetPath;

			dest_path.setText(curftpPath);

			file_move_progress.setMax(total_count);
			file_move_progress.setProgress(0);

			// Reads item 0, so the move list must hold at least one item when the task starts.
			src_file.setText(MainActivity.mMoveFileList.get(0).name);
			move_count.setText("0/" + total_count);

			cancelBtn = (Button) moveView.findViewById(R.id.move_cancel_btn);
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					bCancel = true;
				}
			});

			dialog.setCancelable(false);
			dialog.show();

		}

		@Override
		protected Boolean doInBackground(Integer... arg0) {

			boolean bUnitSuccess;

			for (int i = 0; (i < MainActivity.mMoveFileList.size() && !bCancel); i++) {

				MainActivity.CMoveItem curItem = MainActivity.mMoveFileList.get(i);
				bUnitSuccess = false;

				try {
					// Reconnects before a rename when the client reports it is not connected; an
					// exception from either call leaves bUnitSuccess false.
					if (!ftp.client.isConnected())
						ftp.reConnect();
					bUnitSuccess = ftp.client.rename(srcPath + "/" + curItem.name, curftpPath + "/" + curItem.name);
				} catch (Exception e)
				{	}

				if (!bUnitSuccess)
					count_of_failure++;

				current_count++;
				// Passes the loop index; onProgressUpdate shows it one-based, so i = 0 of 5 items
				// shows "1/5".
				publishProgress(i);
			}

			try {
				// Keeps the final count on screen for half a second before onPostExecute dismisses
				// the dialog.
				Thread.sleep(500);
			} catch (Exception e) {
			}

			// Always true; onPostExecute picks its message from bCancel instead.
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... value) {
			super.onProgressUpdate(value);

			int progress = value[0];
			src_file.setText(MainActivity.mMoveFileList.get(progress).name);
			file_move_progress.setProgress(progress + 1);
			move_count.setText(((progress + 1) + "/" + total_count));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			dialog.dismiss();
			MainMenuAdapter.moveFilecount = 0;

			AlertDialog.Builder completeDialog = new AlertDialog.Builder(
					this_context);
			String message;

			// On cancel no counts are shown; otherwise 5 items with 2 failures report 3 succeeded
			// and 2 failed.
			if (bCancel) {
				message = this_context.getString(R.string.file_move_canceled);
			} else {
				message = this_context
						.getString(R.string.file_move_completed)
						+ "\n"
						+ this_context
								.getString(R.string.file_move_flag_success)
						+ " "
						+ (total_count - count_of_failure)
						+ " "
						+ this_context.getString(R.string.file_move_flag_fail)
						+ " " + count_of_failure;
			}

			completeDialog
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.done,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									this_context
											.showRightSlidingPannel(
													false,
													0);
								}
							}).show();

		}

	}

	/**
	 * Loads a folder listing in the background behind the loading dialog; the argument is -2 for
	 * the starting listing, -1 for the header row's moveDir() call, or a folderList index to enter
	 * that folder.
	 */
	private class MoveDirForSelect extends
			AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			loadingMessage();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {

				if (params[0] == -1) {
					FTPFile[] files = ftp.moveDir();
					serverList.clear();
					folderList.clear();

					for (int i = 0; i < files.length; i++) {

						if (files[i].isDirectory()) {
							folderList.add(files[i]);

						} else
							serverList.add(files[i]);
					}

				} else if (params[0] == -2) {
					// A null listing leaves both lists as they were.
					FTPFile[] files = ftp.moveDir("");

					if (files != null) {
						serverList.clear();
						folderList.clear();

						for (int i = 0; i < files.length; i++) {
							if (files[i].isDirectory()) {
								folderList.add(files[i]);
							} else
								serverList.add(files[i]);
						}
					}
					ftp.initPath();
				} else {

					folderList.get(params[0]).getName();
					if (!this_context.getString(R.string.language).equals(
							"korea")) {
						// Folder names that don't survive the euc-kr/utf-8 round trip are not entered
						byte[] tmp = folderList.get(params[0]).getName()
								.getBytes("euc-kr");
						String sTarget = new String(tmp, "utf-8");

						if (sTarget.contains("?")) {

							// Reports success without entering the folder, so onPostExecute just
							// redraws the current listing.
							return true;
						}
					}

					FTPFile[] files = ftp.moveDir(folderList.get(params[0])
							.getName());

					if (files != null) {
						folderList.clear();
						serverList.clear();
						for (int i = 0; i < files.length; i++) {

							if (files[i].isDirectory())
								folderList.add(files[i]);
							else
								serverList.add(files[i]);
						}

					}
				}

			} catch (Exception e) {
				// Any failure, including an index outside folderList, returns false, which closes
				// the panel with a network-error toast.
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				dest_path_text.setText(this_context
						.getString(R.string.file_move_dest)
						+ " "
						+ ftp.getFtpPath());
				NaviAdapter.depth = ftp.getDepth();

				// Depth 1 hides the header row and any other depth shows it; bUpperFolder follows
				// it so the item-click index shift stays correct.
				if (ftp.getDepth() == 1) {
					if (naviList.getHeaderViewsCount() > 0) {
						NaviAdapter.bUpperFolder = false;
						naviList.removeHeaderView(upperFolder);

					}

				} else {
					if (naviList.getHeaderViewsCount() <= 0) {
						NaviAdapter.bUpperFolder = true;
						// The adapter is detached and reattached around addHeaderView because
						// older ListView versions reject headers added after an adapter is set.
						naviList.setAdapter(null);
						naviList.addHeaderView(upperFolder);
						naviList.setAdapter(NaviAdapter);
					}
				}
				NaviAdapter.setContent(folderList);
				NaviAdapter.notifyDataSetChanged();
				naviList.setFocusable(true);
				
				progress.dismiss();

			} else {
				progress.dismiss();

				Toast.makeText(this_context, R.string.logo_error_neterror,
						Toast.LENGTH_SHORT).show();
				this_context.showRightSlidingPannel(false, 0);
			}
		}
	}

	private Button exitBtn = null;
}
