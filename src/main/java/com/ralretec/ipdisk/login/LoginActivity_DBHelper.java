/*
 * Manages the SQLite table of saved NAS entries and offers static helpers that take the
 * LoginActivity as context. register_db validates the activity's form; in temporary mode it only
 * copies values into mNasDevice and calls check, otherwise it inserts or updates a row by serial.
 * delete_db removes the current device's row. Both then requery the activity's cursor, refresh its
 * adapter, keep the auto-login preference in step and reset the activity mode.
 * updateLastConnectionInfo writes the prev_ columns. Each helper opens a writable database and
 * closes it in finally; the context is cast to LoginActivity.
 */
package com.ralretec.ipdisk.login;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.Utils;

public class LoginActivity_DBHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAS_LIST = "NAS_SERVER_LIST";

    public LoginActivity_DBHelper(Context context) {
        // Version 2: onCreate builds the full schema including the prev_ columns, so onUpgrade
        // only runs for older databases.
        super(context, "nas_db_list.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "create table " + TABLE_NAS_LIST
                + " ( _id integer primary key autoincrement, "
                + "serial text, "
                + "nas_inputtype integer, "
                + "nas_desc text, "
                + "nas_addr text, "
                + "nas_usrid text, "
                + "nas_usrpw text, "
                + "nas_ftpport integer, "
                + "nas_encoding integer, "
                + "nas_upload_path text, "
                + "nas_download_path text, "
                + "nas_autologin integer, "
                + "prev_ddns text, "
                + "prev_ip text, "
                + "prev_ftp_port integer DEFAULT 0, "
                + "prev_http_port integer DEFAULT 0)";

        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 database gains the four prev_ columns; existing rows get NULL text and 0
        // ports.
        if (oldVersion < 2) {
            // V2: add last connection info columns
            db.execSQL("ALTER TABLE " + TABLE_NAS_LIST + " ADD COLUMN prev_ddns TEXT;");
            db.execSQL("ALTER TABLE " + TABLE_NAS_LIST + " ADD COLUMN prev_ip TEXT;");
            db.execSQL("ALTER TABLE " + TABLE_NAS_LIST + " ADD COLUMN prev_ftp_port INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE " + TABLE_NAS_LIST + " ADD COLUMN prev_http_port INTEGER DEFAULT 0;");
        }
    }

    // NAS 정보를 임시 저장하거나 DB에 등록
    public static int register_db(boolean mbisInsert, Context c) {
        // Returns -1 on a null context, a validation failure or a database error, and 0 on
        // success. Checks run address, port, user id, password, and the first failure shows its
        // message for that field.
        if (c == null)
            return -1;
        LoginActivity mOwner = (LoginActivity) c;

        String nas_desc = mOwner.serverList_edit_nas_desc.getText().toString();
        String nas_addr = mOwner.serverList_edit_nas_addr.getText().toString();
        String nas_usrid = mOwner.serverList_edit_nas_usrid.getText().toString();
        String nas_usrpw = mOwner.serverList_edit_nas_usrpw.getText().toString();
        int nas_ftpport = 0;

        if (nas_addr.length() <= 0) {
            mOwner.showMessage(R.string.serverList_NAS_validation_addr, mOwner.serverList_edit_nas_addr);
            return -1;
        }

        // An empty description falls back to the address.
        if (nas_desc.isEmpty()) {
            nas_desc = nas_addr;
        }

        int charset = 0;
        // Port and charset are read only for input type 1; otherwise both stay 0. Example: "8021"
        // passes, "abc" fails parsing, "0" and "70000" fail the range check.
        if (Global.nUrl_input_type == 1) {
            try {
                nas_ftpport = Integer.parseInt(mOwner.serverList_edit_nas_port.getText().toString());
            }
            catch (Exception e) {
                mOwner.showMessage(R.string.serverList_NAS_validation_port, mOwner.serverList_edit_nas_port);
                return -1;
            }
            catch (Throwable t) {
                mOwner.showMessage(R.string.serverList_NAS_validation_port, mOwner.serverList_edit_nas_port);
                return -1;
            }
            if ((nas_ftpport <= 0) || (nas_ftpport > 65535)) {
                mOwner.showMessage(R.string.serverList_NAS_validation_port, mOwner.serverList_edit_nas_port);
                return -1;
            }

            charset = mOwner.serverList_charset_spinner.getSelectedItemPosition();
        }

        if (nas_usrid.length() <= 0) {
            mOwner.showMessage(R.string.serverList_NAS_validation_usrid, mOwner.serverList_edit_nas_usrid);
            return -1;
        }

        if (nas_usrpw.length() <= 0) {
            mOwner.showMessage(R.string.serverList_NAS_validation_usrpw, mOwner.serverList_edit_nas_usrpw);
            return -1;
        }

        // Temporary path: no database write, no toast and no setMode; the serial is blanked for
        // check.
        if (mbisInsert) { // 다음화면이나 NAS등록시 임시 저장
            mOwner.mNasDevice.nas_inputtype = Global.nUrl_input_type;
            mOwner.mNasDevice.nas_addr = nas_addr;
            mOwner.mNasDevice.nas_usrid = nas_usrid;
            mOwner.mNasDevice.nas_usrpw = nas_usrpw;
            mOwner.mNasDevice.nas_ftpport = nas_ftpport;
            mOwner.mNasDevice.nas_encoding = charset;
            mOwner.mNasDevice.serial = "";

            mOwner.check();

            return 0;
        }

        SQLiteDatabase db = null;
        try {
            db = mOwner.mDBHelper.getWritableDatabase();

            // A new row's serial is the current time in milliseconds as text; it is put only when
            // inserting, so an update keeps the row's serial.
            String serial = System.currentTimeMillis() + "";
            ContentValues values = new ContentValues();
            if (mOwner.mbisEditing == 0) {
                values.put("serial", serial);
            }
            values.put("nas_inputtype", Global.nUrl_input_type);

            values.put("nas_desc", nas_desc);
            values.put("nas_addr", nas_addr);
            values.put("nas_usrid", nas_usrid);
            values.put("nas_usrpw", nas_usrpw);
            values.put("nas_ftpport", Global.nUrl_input_type == 0 ? 0 : nas_ftpport);
            values.put("nas_encoding", Global.nUrl_input_type == 0 ? 0 : charset);
            values.put("nas_upload_path", "");
            values.put("nas_download_path", "");
            values.put("nas_autologin", mOwner.mbAutoLogin);

            if (mOwner.mbisEditing == 0) {
                db.insert(TABLE_NAS_LIST, null, values);
            }
            else {
                db.update(TABLE_NAS_LIST,
                        values, "serial=?",
                        new String[]{mOwner.mNasDevice.serial});
            }

            // Auto-login on points the preference at the new or edited serial; off while editing
            // the current auto-login device clears it.
            if (mOwner.mbAutoLogin == 1) {
                Utils.setAutoLoginNAS(mOwner, mOwner.mbisEditing == 0 ? serial : mOwner.mNasDevice.serial);
                mOwner.mStrAutoLogin_NAS = mOwner.mbisEditing == 0 ? serial : mOwner.mNasDevice.serial;
            }
            else if (mOwner.mbisEditing == 1 && mOwner.mStrAutoLogin_NAS.equals(mOwner.mNasDevice.serial)) {
                Utils.setAutoLoginNAS(mOwner, "");
                mOwner.mStrAutoLogin_NAS = "";
            }

            // The fresh cursor is assigned before the old one is closed, then the adapter is told
            // to refresh.
            Cursor oldCursor = mOwner.mCursor;
            mOwner.mCursor = db.rawQuery("select * from " + TABLE_NAS_LIST + " order by _id", null);
            if (oldCursor != null)
                oldCursor.close();
            mOwner.mServerListAdapter.notifyDataSetChanged();
        }
        catch (Exception e) {
            // A failure returns -1 and shows no saved toast, and the finally block still
            // resets the mode.
            return -1;
        }
        finally {
            // Runs on success and on the error return, so the database is closed and the mode
            // reset either way.
            if (db != null)
                db.close();
            mOwner.setMode(-1);
        }

        // Reached only after a successful save.
        Toast.makeText(mOwner, R.string.serverList_NAS_save_completed, Toast.LENGTH_SHORT).show();
        return 0;
    } // register_db()

    // 접속했던 NAS 정보를 삭제
    public static int delete_db(String serial, Context c) {
        if (c == null) {
            return -1;
        }
        LoginActivity mOwner = (LoginActivity) c;

        SQLiteDatabase db = null;

        try {
            db = mOwner.mDBHelper.getWritableDatabase();
            // The row removed is the one matching the activity's current mNasDevice serial.
            db.delete(TABLE_NAS_LIST, "serial=?", new String[]{mOwner.mNasDevice.serial});

            Cursor oldCursor = mOwner.mCursor;
            mOwner.mCursor = db.rawQuery("select * from " + TABLE_NAS_LIST + " order by _id", null);
            if (oldCursor != null) {
                oldCursor.close();
            }
            mOwner.mServerListAdapter.notifyDataSetChanged();

            // If the removed device was the auto-login target, the preference and field are
            // cleared.
            if (mOwner.mStrAutoLogin_NAS.equals(mOwner.mNasDevice.serial)) {
                Utils.setAutoLoginNAS(mOwner, "");
                mOwner.mStrAutoLogin_NAS = "";
            }
        }
        catch (Exception e) {
            return -1;
        }
        finally {
            if (db != null) {
                db.close();
            }
            mOwner.setMode(-1);
        }

        return 0;
    }

    // 마지막 접속 주소, 포트 정보 업데이트
    public static void updateLastConnectionInfo(Context c, EFMNas nas, String ip, int ftpPort, int httpPort) {
        // Errors are ignored and nothing is returned; a serial matching no row changes nothing.
        if (c == null) {
            return;
        }
        LoginActivity mOwner = (LoginActivity) c;

        SQLiteDatabase db = null;
        try {
            db = mOwner.mDBHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            // The device's configured address is saved as prev_ddns next to the resolved IP and
            // ports.
            values.put("prev_ddns", nas.nas_addr);
            values.put("prev_ip", ip);
            values.put("prev_ftp_port", ftpPort);
            values.put("prev_http_port", httpPort);

            db.update(LoginActivity_DBHelper.TABLE_NAS_LIST, values, "serial = ?", new String[]{nas.serial});
        }
        catch (Exception ignored) {
        }
        finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
