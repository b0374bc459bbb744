/*
 * Creates and opens the local SQLite database that holds saved NAS server entries, one row per
 * server with its address, login, FTP port, encoding, transfer paths and auto-login flag.
 */
package com.ralretec.ipdisk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAS_LIST = "NAS_SERVER_LIST";
	
	public DBHelper(Context context) {
		super(context, "nas_db_list.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NAS_LIST +" ( " +
	    		"_id integer primary key autoincrement, " + 
	    		"serial text, " + 
	    		"nas_inputtype integer, " +
	    		"nas_desc text, " + 
	    		"nas_addr text, " +
	    		"nas_usrid text, " +
	    		"nas_usrpw text, " + 
	    		"nas_ftpport integer, " +
	    		"nas_encoding integer, " +
	    		"nas_upload_path text, " + 
	    		"nas_download_path text, " +
	    		"nas_autologin integer)"
	    		);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty, so every saved server row is
		// lost.
		db.execSQL("drop table if exists " + TABLE_NAS_LIST);
    	onCreate(db);
	}

}
