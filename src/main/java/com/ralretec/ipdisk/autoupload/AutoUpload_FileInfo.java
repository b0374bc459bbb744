/*
 * Holds one queued file's key, display name, local path, date and size. setData copies these five
 * columns by name from the cursor's current row, so the cursor's query must select all of them.
 */
package com.ralretec.ipdisk.autoupload;

import android.database.Cursor;

public class AutoUpload_FileInfo {
	public String key;
	public String fileName;
	public String filePath;
	public long fileDate;
	public long fileSize;
	public void setData(Cursor cursor){
		this.key = cursor.getString(cursor.getColumnIndex("key"));
		this.fileName = cursor.getString(cursor.getColumnIndex("fileName"));
		this.filePath = cursor.getString(cursor.getColumnIndex("filePath"));
		this.fileDate = cursor.getLong(cursor.getColumnIndex("fileDate"));
		this.fileSize = cursor.getLong(cursor.getColumnIndex("fileSize"));
	}

}
