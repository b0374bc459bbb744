/*
 * Holds one track's mapping-table row; setData copies filePath, fileSize, playCount and ppath from
 * the cursor's current row, so that cursor must include those four columns.
 */
package com.ralretec.ipdisk.main.music_player;

import android.database.Cursor;

public class Music_Info
{
	public long fileSize;
	public long playCount;
	public long numData;
	public long nextFileSize;
	public String filePath;
	public String ppath;
	public String textData;
	public String local_mapping_path;
	
	public void setData(Cursor cursor)
	{		
		filePath = cursor.getString(cursor.getColumnIndex("filePath"));
		fileSize = cursor.getLong(cursor.getColumnIndex("fileSize"));
		playCount = cursor.getLong(cursor.getColumnIndex("playCount"));		
		ppath = cursor.getString(cursor.getColumnIndex("ppath"));
	}
	
}
