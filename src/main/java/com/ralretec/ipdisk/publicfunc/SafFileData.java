/*
 * Serializable holder for a file's name, URI string and size; the constructor stores its path
 * argument as uriString.
 */
package com.ralretec.ipdisk.publicfunc;

import java.io.Serializable;

public class SafFileData implements Serializable {
    public String fname;
    public String uriString;
    public long fileSize;

    public SafFileData(String fname, String path, long filesize) {
        this.fname = fname;
        this.uriString = path;
        this.fileSize = filesize;
    }
}
