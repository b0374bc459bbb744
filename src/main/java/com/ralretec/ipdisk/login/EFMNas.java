/*
 * Holds one saved NAS entry, filled from a row of the NAS list table, together with an FTP client
 * reference. The constructor marks nas_encoding and ipdisk_ftp_port as -1 until set, and setData
 * copies columns by name from the cursor's current row.
 */
package com.ralretec.ipdisk.login;

import android.database.Cursor;

import org.apache.commons.net.ftp.FTPClient;

public class EFMNas {
    public String serial;
    public int nas_inputtype;
    public String nas_desc;
    public String nas_addr;
    public String nas_usrid;
    public String nas_usrpw;
    public int nas_ftpport;
    public int nas_encoding;
    public String nas_upload_path;
    public String nas_download_path;
    public int nas_autologin;
    public String prev_ip;
    public String prev_ddns;
    public int prev_ftp_port;
    public int prev_http_port;

    public String hostname;
    public FTPClient mClient = null;

    public EFMNas() {
        mClient = null;
        ipdisk_ftp_port = -1;
        nas_encoding = -1;
    }

    /**
     * The cursor must already be on a row; the base columns are read with no protection, so an
     * exception there reaches the caller.
     */
    public void setData(Cursor mCursor) {
        serial = mCursor.getString(mCursor.getColumnIndex("serial"));
        nas_inputtype = mCursor.getInt(mCursor.getColumnIndex("nas_inputtype"));
        nas_desc = mCursor.getString(mCursor.getColumnIndex("nas_desc"));
        nas_addr = mCursor.getString(mCursor.getColumnIndex("nas_addr"));
        nas_usrid = mCursor.getString(mCursor.getColumnIndex("nas_usrid"));
        nas_usrpw = mCursor.getString(mCursor.getColumnIndex("nas_usrpw"));
        nas_ftpport = mCursor.getInt(mCursor.getColumnIndex("nas_ftpport"));
        nas_encoding = mCursor.getInt(mCursor.getColumnIndex("nas_encoding"));
        nas_upload_path = mCursor.getString(mCursor.getColumnIndex("nas_upload_path"));
        nas_download_path = mCursor.getString(mCursor.getColumnIndex("nas_download_path"));
        nas_autologin = mCursor.getInt(mCursor.getColumnIndex("nas_autologin"));
        // Any exception in these four reads is ignored, so fields not yet read keep their current
        // values.
        try {
            prev_ddns = mCursor.getString(mCursor.getColumnIndex("prev_ddns"));
            prev_ip = mCursor.getString(mCursor.getColumnIndex("prev_ip"));
            prev_ftp_port = mCursor.getInt(mCursor.getColumnIndex("prev_ftp_port"));
            prev_http_port = mCursor.getInt(mCursor.getColumnIndex("prev_http_port"));
        } catch (Exception e) {
        }
    }

    /**
     * The initializer runs before the constructor body, which sets -1 again.
     */
    public int ipdisk_ftp_port = -1;
}
