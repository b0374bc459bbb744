/*
 * Caches a per-device NAS file tree in one SQLite table and routes every operation through a
 * single synchronized static dispatcher, AccessDB, chosen by an option code. initialize must run
 * first to create the shared helper. Each AccessDB call then opens the database, does one
 * operation, and closes it in finally. DB_QUERY returns a row, the two SELECT options refill
 * Global.arrCurrentNasFiles or Global.arrAllNasFiles, and the rest only change the table.
 * Offline_DB_Update pairs a descendant delete with a batch insert to replace the cached listing
 * under one folder.
 */
package com.ralretec.ipdisk.offline_mode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class Offline_DBHelper extends SQLiteOpenHelper {

    /**
     * Option codes for AccessDB. DB_QUERY and DB_VERIFYING also serve as the two values of its
     * internal read-or-write switch.
     */
    public static final int DB_QUERY = 0;
    public static final int DB_VERIFYING = 1;
    public static final int DB_INSERT = 2;
    public static final int DB_UPDATE = 3;
    public static final int DB_DELETE = 4;
    public static final int DB_CLOSE = 5;
    public static final int DB_SELECT_ALL_PATH_FILE = 6;
    public static final int DB_SELECT_CURRENT_PATH_FILE = 7;
    public static final int DB_CLEAR = 8;
    public static final int DB_ALL_CLEAR = 9;
    private static final String TABLE_FILE_TREE = "NAS_FIle_Tree";
    private static final String SQL_FILE_SELECT_ALL = "select * from " + TABLE_FILE_TREE + " order by _id";
    /**
     * The DB_DELETE and DB_SELECT_CURRENT_PATH_FILE branches rewrite this before each use, and the
     * synchronized AccessDB keeps those writes from interleaving.
     */
    private static String SQL_DB_SELECT_CURRENT_PATH_FILE = "";
    /**
     * Shared helper used by AccessDB; null until initialize runs, and null again after DB_CLOSE.
     */
    private static Offline_DBHelper mFileDB;

    public Offline_DBHelper(Context context) {
        // Schema version 3. Raising it runs onUpgrade, which drops every cached row.
        super(context, "nas_file_tree.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // file_path is unique for each device serial, and DB_INSERT depends on that to turn a
        // repeated path into an update.
        db.execSQL("create table " + TABLE_FILE_TREE + " ( "
                + "_id integer primary key autoincrement, "
                + "target_serial text, "
                + "file_type integer, "
                + "file_path text, "
                + "file_name text, "
                + "file_ext text, "
                + "file_size long, "
                + "file_exist_cache integer, "
                + "file_timestamp long, "
                + "unique (target_serial, file_path)" + ")");
    }

    /**
     * Takes the application context, so the helper is not tied to one Activity; calling this again
     * replaces the helper.
     */
    public static void initialize(Context context) {
        mFileDB = new Offline_DBHelper(context.getApplicationContext());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + TABLE_FILE_TREE);
        // Recreates the table right after the drop so later AccessDB calls find it.
        onCreate(db);
    }

    /**
     * fileName is the lookup key for DB_QUERY and the folder path for DB_DELETE and
     * DB_SELECT_CURRENT_PATH_FILE. Only DB_QUERY can return non-null. Any exception, including a
     * null mFileDB before initialize, is logged and the call returns info, normally null.
     */
    public static synchronized Offline_FileTreeInfo AccessDB(int DB_Option, String fileName, Offline_FileTreeInfo fileTreeInfo, ArrayList<Offline_FileTreeInfo> arrReportInfo, String input_serial) {
        SQLiteDatabase db = null;
        int isDBConnected = DB_QUERY;
        Offline_FileTreeInfo info = null;
        ContentValues values = null;
        String fileWhereClause = null;
        String[] fileWhereArgs = null;

        // Only DB_QUERY and DB_VERIFYING enter the read block below; every other option goes
        // straight to the write branches.
        if (DB_Option == DB_QUERY || DB_Option == DB_VERIFYING) {
            isDBConnected = DB_QUERY;
        } else {
            isDBConnected = DB_VERIFYING;
        }

        try {

            // Returns before any database is opened, so finally sees a null db; after this,
            // AccessDB needs initialize again.
            if (DB_Option == DB_CLOSE) {
                if (mFileDB != null) {
                    mFileDB.close();
                    mFileDB = null;
                }
                return null;
            }

            // Only DB_QUERY opens read-only; every other option, the selects included, takes a
            // writable handle.
            if (DB_Option == DB_QUERY) {
                db = mFileDB.getReadableDatabase();
            } else {
                db = mFileDB.getWritableDatabase();
            }

            if (isDBConnected == DB_QUERY) {
                if (DB_Option == DB_QUERY) {
                    // Matches on file_name alone across all devices and paths, so when names
                    // repeat, only the first row the cursor yields is returned.
                    Cursor c = db.query(TABLE_FILE_TREE, new String[]{"target_serial", "file_type", "file_path", "file_name", "file_ext", "file_size", "file_exist_cache", "file_timestamp"}, "file_name=?", new String[]{fileName}, null, null, null, null);
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        info = new Offline_FileTreeInfo();
                        info.setData(c);
                    }
                    if (c != null) {
                        c.close();
                    }
                } else {
                    Cursor c = db.rawQuery(SQL_FILE_SELECT_ALL, null);
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                    }
                    if (c != null) {
                        c.close();
                    }
                }
            }

            if (DB_Option == DB_UPDATE) {
            } else {
                if (DB_Option == DB_DELETE) {
                    db.beginTransaction();
                    try {
                        SQL_DB_SELECT_CURRENT_PATH_FILE = "DELETE FROM " + TABLE_FILE_TREE + " WHERE " + "substr(file_path, 1, length(?)) = ?" + " and " + "target_serial = ?";
                        // The prefix removes descendants only. "/music" becomes "/music/", which
                        // removes "/music/a" but neither "/music" itself nor "/musicx". An empty
                        // fileName becomes an empty prefix, which clears every row for that serial.
                        String pathPrefix = fileName + (fileName.length() == 0 ? "" : "/");
                        // substr compares the first length(prefix) characters, so the prefix is
                        // bound twice, once for the length and once for the match; this delete
                        // commits in its own transaction.
                        db.execSQL(SQL_DB_SELECT_CURRENT_PATH_FILE, new Object[]{pathPrefix, pathPrefix, input_serial});
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } else if (DB_Option == DB_INSERT) {
                    // With no list nothing is written, and finally still closes the database.
                    if (arrReportInfo == null)
                        return null;
                    fileWhereClause = "file_path=? and target_serial=?";
                    fileWhereArgs = new String[2];
                    // The whole batch shares one transaction, so if any insert or update throws,
                    // none of the batch is kept.
                    db.beginTransaction();
                    int rowId;
                    try {
                        for (int i = 0; i < arrReportInfo.size(); i++) {
                            values = new ContentValues();
                            values.put("target_serial", arrReportInfo.get(i).target_serial);
                            values.put("file_type", arrReportInfo.get(i).file_type);
                            values.put("file_path", arrReportInfo.get(i).file_path);
                            values.put("file_name", arrReportInfo.get(i).file_name);
                            values.put("file_ext", arrReportInfo.get(i).file_ext);
                            values.put("file_size", arrReportInfo.get(i).file_size);
                            values.put("file_exist_cache", arrReportInfo.get(i).file_exist_cache);
                            values.put("file_timestamp", arrReportInfo.get(i).file_timestamp);
                            // CONFLICT_IGNORE returns -1 when the device already has file_path. Its
                            // row is then overwritten with the new values.
                            rowId = (int) db.insertWithOnConflict(TABLE_FILE_TREE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                            if (rowId == -1) {
                                fileWhereArgs[0] = arrReportInfo.get(i).file_path;
                                fileWhereArgs[1] = arrReportInfo.get(i).target_serial;
                                db.update(TABLE_FILE_TREE, values, fileWhereClause, fileWhereArgs);
                            }
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } else if (DB_Option == DB_SELECT_CURRENT_PATH_FILE) {
                    String[] selectArgs = null;
                    if (fileName == null) {
                        SQL_DB_SELECT_CURRENT_PATH_FILE = "select * from " + TABLE_FILE_TREE + " WHERE file_name NOT LIKE \"%" + "/" + "%\"";
                    } else {
                        // Picks rows whose file_path starts with fileName and whose slash count
                        // equals the value Utils.getCharNumber gives for fileName and '/'. SQL
                        // gets that count from the length lost when every '/' is removed, so
                        // "/music/a" counts 2.
                        SQL_DB_SELECT_CURRENT_PATH_FILE = "select * from " + TABLE_FILE_TREE + " WHERE file_path LIKE ?" + " AND LENGTH(" + "file_path) - LENGTH(REPLACE(file_path,\"" + "/" + "\",\"\")) == " + Utils.getCharNumber(fileName, '/');
                        selectArgs = new String[]{fileName + "%"};
                    }
                    Cursor c = db.rawQuery(SQL_DB_SELECT_CURRENT_PATH_FILE, selectArgs);
                    // A null arrReportInfo installs a fresh list first; otherwise the existing
                    // global list is cleared and refilled in place, so holders of the old
                    // reference see the new rows.
                    if (arrReportInfo == null)
                        Global.arrCurrentNasFiles = new ArrayList<Offline_FileTreeInfo>();
                    Global.arrCurrentNasFiles.clear();
                    if (c != null) {
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            do {
                                Offline_FileTreeInfo entry = new Offline_FileTreeInfo();
                                entry.setData(c);
                                // The SQL does not filter by device, so rows for other serials are
                                // dropped here.
                                if (entry.target_serial.equals(input_serial)) {
                                    Global.arrCurrentNasFiles.add(entry);
                                }
                            } while (c.moveToNext());
                        }
                        c.close();
                    }
                } else if (DB_Option == DB_SELECT_ALL_PATH_FILE) {
                    Cursor c = db.rawQuery(SQL_FILE_SELECT_ALL, null);
                    if (arrReportInfo == null)
                        Global.arrAllNasFiles = new ArrayList<Offline_FileTreeInfo>();
                    Global.arrAllNasFiles.clear();
                    if (c != null) {
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            do {
                                Offline_FileTreeInfo entry = new Offline_FileTreeInfo();
                                entry.setData(c);
                                // SQL_FILE_SELECT_ALL reads every device's rows in _id order, and
                                // only input_serial's rows are kept.
                                if (entry.target_serial.equals(input_serial)) {
                                    Global.arrAllNasFiles.add(entry);
                                }
                            } while (c.moveToNext());
                        }
                        c.close();
                    }
                } else if (DB_Option == DB_CLEAR) {
                    // DB_CLEAR removes one device's rows, while DB_ALL_CLEAR below empties the
                    // table for all devices.
                    db.execSQL("delete from " + TABLE_FILE_TREE + " WHERE " + "target_serial = ?", new Object[]{input_serial});
                } else if (DB_Option == DB_ALL_CLEAR) {
                    db.execSQL("delete from " + TABLE_FILE_TREE);
                }
            }
        } catch (Exception ex) {
            Log.e("devtest", "DB error -> " + ex.toString());
        } finally {
            if (db != null) {
                // Closed after every call, so each AccessDB reopens the database through the
                // helper.
                db.close();
            }
        }
        return info;
    }

    /**
     * Replaces the cache under current_path with a fresh listing. The delete drops every cached
     * descendant, while the insert restores only direct children: refreshing "/music" keeps
     * "/music/a" but loses "/music/a/b". Each step commits on its own, and an empty list leaves
     * the folder empty because the conversion returns null.
     */
    public static void Offline_DB_Update(List<FTPFile> list, String current_path, String file_target_serial) {
        AccessDB(Offline_DBHelper.DB_DELETE, current_path, null, null, file_target_serial);
        AccessDB(Offline_DBHelper.DB_INSERT, null, null, Offline_Utils.convert_FTPFile_to_FileTreeInfo(list, current_path, file_target_serial), file_target_serial);
    }
}
