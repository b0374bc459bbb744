/*
 * Value holder for a music file's absolute path, date and size, with a copy constructor
 * duplicating all three fields.
 */
package com.ralretec.ipdisk.main.music_player;

public class Music_Data
{
	public String fileAbsoluePath;
	public long fileDate;
	public long fileSize;

	public Music_Data(String fileAbsoluePath, long fileDate, long fileSize)
	{
		this.fileAbsoluePath = fileAbsoluePath;
		this.fileDate = fileDate;
		this.fileSize = fileSize;
	}

	Music_Data(Music_Data info)
	{
		this.fileAbsoluePath = info.fileAbsoluePath;
		this.fileDate = info.fileDate;
		this.fileSize = info.fileSize;
	}
}
