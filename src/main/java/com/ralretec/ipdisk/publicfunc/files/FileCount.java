package com.ralretec.ipdisk.publicfunc.files;

// Holds accumulated file size and file count.

public class FileCount {
    public long filesize;
    public int filecount;

    /**
     * Adds fc's totals into this object and returns this, so calls can chain.
     */
    public FileCount addAll(FileCount fc) {
        filesize += fc.filesize;
        filecount += fc.filecount;
        return this;
    }
}
