/*
 * Running entry count and byte total; addAll adds another total into this one and returns it for
 * chaining.
 */
package com.ralretec.ipdisk.manager;

public class FileCount {

	public long filesize;
	public int filecount;
	
	public FileCount addAll(FileCount count){
		this.filesize+=count.filesize;
		this.filecount+=count.filecount;
		return this;
	}
}
