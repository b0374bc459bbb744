/*
 * Watches the media store and queues newly added images for auto-upload. onChange accepts only
 * URIs that name a single image row, meaning the external images URI plus a numeric id. It reads
 * that row's name, date taken, size and path, and inserts them into the upload table through
 * AutoUpload_DBHelper. It then sets the shared uploader's stop flag, which upLoad checks before
 * and during each transfer, and raises AutoUpload_Util.bAutoUploadChanged.
 */
package com.ralretec.ipdisk.autoupload;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

public class AutoUpload_ContentObserver extends ContentObserver {
	Context mContext;

	AutoUpload_FTPManager ftp;

	public AutoUpload_ContentObserver(Context context, Handler handler) {
		super(handler);
		mContext = context;
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		super.onChange(selfChange, uri);

		// A change reported on the collection URI itself, with no trailing id, fails this match
		// and is ignored.
		if (uri.toString().matches(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/[0-9]+")) {
			Cursor cursor = null;
			try {
				cursor = mContext.getContentResolver().query(
						uri, // 변화가발생한 현재의 행 데이터 Uri 의 경로
						new String[] { // 가져올 데이터 항목.
						MediaStore.MediaColumns.DISPLAY_NAME,
						MediaStore.Images.Media.DATE_TAKEN,
						MediaStore.MediaColumns.SIZE,
						MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					AutoUpload_FileInfo info = new AutoUpload_FileInfo();
					// The file path serves as the row key, so key and filePath hold the same
					// value.
					info.key = cursor.getString(cursor
							.getColumnIndex(MediaStore.MediaColumns.DATA));
					info.fileName = cursor
							.getString(cursor
									.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
					info.fileDate = cursor.getLong(cursor
							.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
					info.filePath = cursor.getString(cursor
							.getColumnIndex(MediaStore.MediaColumns.DATA));
					info.fileSize = cursor.getLong(cursor
							.getColumnIndex(MediaStore.MediaColumns.SIZE));

					Log.d("jiy1079", "addfile : " + info.fileName);
					AutoUpload_DBHelper.AccessDB(
							AutoUpload_DBHelper.DB_INSERT, null, info);
					ftp = AutoUpload_FTPManager.getInstance();
					ftp.setStop(true);
					AutoUpload_Util.bAutoUploadChanged = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
}
