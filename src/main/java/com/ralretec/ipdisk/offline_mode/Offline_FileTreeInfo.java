/*
 * Holds one cached file-tree row as public fields named after the table's columns; the constructor
 * sets empty defaults and setData copies the cursor's current row.
 */
package com.ralretec.ipdisk.offline_mode;

import android.database.Cursor;

public class Offline_FileTreeInfo {

	/**
	 * 1 for a directory and 0 for a file, as convert_FTPFile_to_FileTreeInfo sets it.
	 */
	public int file_type;
	public String target_serial;
	public String file_path;
	public String file_name;
	public String file_ext;
	public long file_size;
	public int file_exist_cache;
	public long file_timestamp;


	public Offline_FileTreeInfo() {
		file_type = 0;
		target_serial = "";
		file_path = "";
		file_name = "";
		file_ext = "";
		file_size = 0;
		file_exist_cache = 0;
		file_timestamp = 0;
	}

	/**
	 * Looks up each column by name, so the cursor must carry all eight; a missing one gives index
	 * -1 and the read fails.
	 */
	public void setData(Cursor cursor) {
		file_type = cursor.getInt(cursor.getColumnIndex("file_type"));
		target_serial = cursor.getString(cursor.getColumnIndex("target_serial"));
		file_path = cursor.getString(cursor.getColumnIndex("file_path"));
		file_name = cursor.getString(cursor.getColumnIndex("file_name"));
		file_ext = cursor.getString(cursor.getColumnIndex("file_ext"));
		file_size = cursor.getLong(cursor.getColumnIndex("file_size"));
		file_exist_cache = cursor.getInt(cursor.getColumnIndex("file_exist_cache"));
		file_timestamp = cursor.getLong(cursor.getColumnIndex("file_timestamp"));
	}
}
