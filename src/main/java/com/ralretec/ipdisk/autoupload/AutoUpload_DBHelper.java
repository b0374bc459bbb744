/*
 * Keeps the queue of files awaiting auto-upload in a SQLite table and routes every access through
 * the static AccessDB, which picks an action by its op code. initialize must run first, because
 * AccessDB uses the helper and application context it stores. AccessDB opens the database on each
 * call and closes it in finally, swallows any exception, and returns an AutoUpload_FileInfo
 * holding the last row it read, an empty one, or null for DB_CLOSE. Media scans fill the table,
 * DB_VERIFYING prunes it, and DB_SELECT_INFO copies it into AutoUpload_Util.mUploadList.
 */
package com.ralretec.ipdisk.autoupload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AutoUpload_DBHelper extends SQLiteOpenHelper {
	/**
	 * Op codes for AccessDB. Only DB_QUERY gets a readable database; every other code except
	 * DB_CLOSE opens a writable one.
	 */
	public static final int DB_QUERY = 0;
	public static final int DB_VERIFYING = 1;
	public static final int DB_INSERT_MEDIA_IMG = 2;
	public static final int DB_INSERT_MEDIA_MOV = 3;
	public static final int DB_INSERT = 4;
	public static final int DB_INSERT_CHECK_LOCAL_FILES = 5;
	public static final int DB_UPLOAD_SUCCESS = 6;
	public static final int DB_UPLOAD_FAIL = 7;
	public static final int DB_SELECT_INFO = 8;
	public static final int DB_CLOSE = 9;
	public static final int DB_CLEAR = 10;
	public static final String TABLE_AUTO_FILE_UPLOAD = "AUTO_FILE_UPLOAD_TABLE";
	public static final String SQL_UPLOAD_SELECT_ALL = "select * from " + TABLE_AUTO_FILE_UPLOAD + " order by _id";	
	
	public static AutoUpload_DBHelper mAutoUploadDB;
	public static Context mContext;
	
	public static void initialize(Context context) {
		mContext = context.getApplicationContext();
		mAutoUploadDB = new AutoUpload_DBHelper(mContext);
	}

	/**
	 * Static and synchronized, so all callers share one lock; the media-scan cases call back into
	 * AccessDB with DB_INSERT, which re-enters that lock on the same thread. key is used only by
	 * DB_QUERY, and info only by DB_INSERT.
	 */
	public static synchronized AutoUpload_FileInfo AccessDB(int nAccess, String key,
			AutoUpload_FileInfo info) {
		
		SQLiteDatabase db = null;
		Cursor cursor = null;	
		AutoUpload_FileInfo item = new AutoUpload_FileInfo();
		// DB_VERIFYING takes the read branch, yet it gets a writable database below because it
		// deletes rows.
		boolean bDB_Read = (nAccess == DB_QUERY || nAccess == DB_VERIFYING);
		
		try{		
			// DB_CLOSE closes and drops the shared helper, so initialize must run again before any
			// further call.
			if(nAccess == DB_CLOSE){
				if(mAutoUploadDB != null){
					mAutoUploadDB.close();
					mAutoUploadDB = null;
				}
				return null;
			}

			if(nAccess == DB_QUERY)
				db = mAutoUploadDB.getReadableDatabase();
			else
				db = mAutoUploadDB.getWritableDatabase();

			if (bDB_Read) {
				switch (nAccess) {
				case DB_QUERY:
					cursor = db.query(
							TABLE_AUTO_FILE_UPLOAD, new String[] { "key", "fileName" ,"filePath",
									"fileDate", "fileSize" }, "key=?",
							new String[] { key }, null, null, null, null);
					// With no matching row, the returned item keeps null strings and zero numbers.
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						item.setData(cursor);
						cursor.close();
					}
					break;
				case DB_VERIFYING:
					// Walks every row in _id order, reusing item for each one, so after the loop
					// item holds the last row.
					cursor = db.rawQuery(SQL_UPLOAD_SELECT_ALL, null);
					if(cursor!=null){
						if(cursor.getCount()>0){
							cursor.moveToFirst();
							File file = null;
							do{
								item.setData(cursor);
								file = new File(item.filePath);
								// Drops rows whose file is gone from disk or whose date is at or
								// before the last-update timestamp.
								if(!file.exists() || item.fileDate <= AutoUpload_Util.AutoUpload_Setting.iLastUpdateTimestamp)
									db.delete(TABLE_AUTO_FILE_UPLOAD, "key=?",
										new String[] { item.key });						
							}while(cursor.moveToNext());
						}
						Log.d("jiy1079", "불필요한 DB 파일을 정리합니다.\n현재 DB등록된 파일 갯수 : " + cursor.getCount());
						cursor.close();
					}
				}
			} else {
				int iReroded = 0;
				ContentValues contentvalues = new ContentValues();
				switch(nAccess){
				case DB_INSERT:
					contentvalues.put("key", info.key);
					contentvalues.put("fileName", info.fileName);
					contentvalues.put("filePath", info.filePath);
					contentvalues.put("fileDate", info.fileDate);
					contentvalues.put("fileSize", info.fileSize);
					// key has no unique constraint, so inserting a path that is already queued
					// adds a second row.
					db.insert(TABLE_AUTO_FILE_UPLOAD, null, contentvalues);						
					break;
				case DB_INSERT_MEDIA_IMG:				
					// Scans every image the media store lists and queues those taken after the
					// last-update timestamp.
					cursor = mContext.getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, // 데이터
																	// Uri 의 경로
							new String[] { // 가져올 데이터 항목.
							MediaStore.MediaColumns.DISPLAY_NAME,
							MediaStore.MediaColumns.DATE_TAKEN,
							MediaStore.MediaColumns.SIZE,
							MediaStore.MediaColumns.DATA }, null, null, null);
		
					if (cursor != null && cursor.moveToFirst())
					do {
						item.key = cursor.getString(cursor
								.getColumnIndex(MediaStore.MediaColumns.DATA));
						item.fileName = cursor.getString(cursor
								.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
						String sDate = cursor.getString(cursor
								.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN));
						// A missing date taken becomes 0, so such a file passes the filter below
						// only if the timestamp is negative.
						if (sDate == null || sDate.length() == 0)
							sDate = "0";
						item.fileDate = Long.parseLong(sDate);
						item.filePath = cursor.getString(cursor
								.getColumnIndex(MediaStore.MediaColumns.DATA));
						item.fileSize = cursor.getLong(cursor
								.getColumnIndex(MediaStore.MediaColumns.SIZE));
	
						// Example: with iLastUpdateTimestamp 1000, rows dated 900 and 1500 give
						// one insert, for the 1500 file, and iReroded ends at 1.
						if (AutoUpload_Util.AutoUpload_Setting.iLastUpdateTimestamp < item.fileDate) {
							iReroded++;
							AccessDB(DB_INSERT, null, item);
						}
	
					} while (cursor.moveToNext());

					if (cursor != null)
						cursor.close();
					Log.d("jiy1079", iReroded + "개의 사진파일이 추가되었습니다.");
					break;
				case DB_INSERT_MEDIA_MOV:
					// Same scan as the image case, run over the video collection.
					cursor = mContext.getContentResolver().query(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, // 데이터
																	// Uri 의 경로
							new String[] { // 가져올 데이터 항목.
							MediaStore.MediaColumns.DISPLAY_NAME,
							MediaStore.MediaColumns.DATE_TAKEN,
							MediaStore.MediaColumns.SIZE,
							MediaStore.MediaColumns.DATA }, null, null, null);
	
	
					if (cursor != null && cursor.moveToFirst())
					do {
						item.key = cursor.getString(cursor
								.getColumnIndex(MediaStore.MediaColumns.DATA));
						item.fileName = cursor.getString(cursor
								.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
						String sDate = cursor.getString(cursor
								.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN));
						if (sDate == null || sDate.length() == 0)
							sDate = "0";
						item.fileDate = Long.parseLong(sDate);
						item.filePath = cursor.getString(cursor
								.getColumnIndex(MediaStore.MediaColumns.DATA));
						item.fileSize = cursor.getLong(cursor
								.getColumnIndex(MediaStore.MediaColumns.SIZE));
	
						if (AutoUpload_Util.AutoUpload_Setting.iLastUpdateTimestamp < item.fileDate) {
							iReroded++;
							AccessDB(DB_INSERT, null, item);
						}
	
					} while (cursor.moveToNext());
	
					if (cursor != null)
						cursor.close();
					Log.d("jiy1079", iReroded + "개의 영상파일이 추가되었습니다.");
					
					break;
				case DB_CLEAR:
					Log.d("jiy1079", "DB 클리어");
					// Deletes row by row by key, so every row sharing a key is removed on its
					// first match.
					cursor = db.rawQuery(SQL_UPLOAD_SELECT_ALL, null);
					if(cursor != null){
						if(cursor.getCount() > 0){
							cursor.moveToFirst();
							AutoUpload_FileInfo info2 = new AutoUpload_FileInfo();
							do{
								info2.setData(cursor);
								db.delete(TABLE_AUTO_FILE_UPLOAD, "key=?", new String[] { info2.key });
							}while(cursor.moveToNext());
						}
						cursor.close();
					}
					break;
				case DB_SELECT_INFO:
					cursor = db.rawQuery(SQL_UPLOAD_SELECT_ALL, null);					
					
					// Rebuilds AutoUpload_Util.mUploadList, replacing its previous contents, oldest file
					// first: the upload moves the last-update timestamp to each file's date in turn.
					if(AutoUpload_Util.mUploadList == null)
						AutoUpload_Util.mUploadList = new ArrayList<AutoUpload_FileInfo>();
					
					AutoUpload_Util.mUploadList.clear();
					
					if(cursor != null){
						if(cursor.getCount() > 0){
							cursor.moveToFirst();
							do{
								// A fresh object is needed for each row because the list keeps
								// references; reusing one would leave every entry pointing at the
								// last row.
								AutoUpload_FileInfo info2 = new AutoUpload_FileInfo();
								info2.setData(cursor);
								AutoUpload_Util.mUploadList.add(info2);
							}while(cursor.moveToNext());
						}
						cursor.close();
					}
					Collections.sort(AutoUpload_Util.mUploadList, new Comparator<AutoUpload_FileInfo>() {
						public int compare(AutoUpload_FileInfo a, AutoUpload_FileInfo b) {
							return Long.compare(a.fileDate, b.fileDate);
						}
					});
					break;
				}
			}
		}
		catch(Exception e){
		}
		finally{
			// Closed on every path, so each AccessDB call opens the database anew.
			if(db != null)
				db.close();
		}
		
		return item;
	}


	public AutoUpload_DBHelper(Context context) {
		// Database file autoupload_table.db at schema version 1; raising the version triggers
		// onUpgrade.
		super(context, "autoupload_table.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The autoincrement _id records insertion order, which SQL_UPLOAD_SELECT_ALL uses to order
		// its scans.
		String DATABASE_CREATE_CONTACTS =

		    "create table " + TABLE_AUTO_FILE_UPLOAD + " ( " +

		    "_id integer primary key autoincrement, " +

		    "key text, " + "fileName text," + "filePath text," + "fileDate long, "
		            + "fileSize long)";

		    db.execSQL(DATABASE_CREATE_CONTACTS);
		    

   	}



	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Upgrading drops the table and recreates it empty, discarding any queued files.
		String sql = "drop table if exists " + TABLE_AUTO_FILE_UPLOAD;
		db.execSQL(sql);
	    onCreate(db);

	}

}
