/*
 * Bridges FTP directory listings and the SQLite file-tree cache, and drives the switch into
 * offline browsing. Listings become rows for storage, and cached rows become FTPFile entries for
 * one folder. getOfflinePath rebuilds the current path from the Global.arrOffDepsPath stack.
 * CheckOfflineAccessValidity fills Global.arrAllNasFiles, which RunOfflineAccess reads to seed the
 * root listing before opening the main screen.
 */
package com.ralretec.ipdisk.offline_mode;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.login.EFMNas;
import com.ralretec.ipdisk.login.LoginActivity;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class Offline_Utils {

    /**
     * Returns null, not an empty list, for null or empty input. With current_path "/music" and
     * name "Song.MP3", the row's path is "/music/Song.MP3" and its extension is the lowercased
     * result of Utils.getExtension.
     */
    public static ArrayList<Offline_FileTreeInfo> convert_FTPFile_to_FileTreeInfo(List<FTPFile> files, String current_path, String target_serial) {
        ArrayList<Offline_FileTreeInfo> result = new ArrayList<Offline_FileTreeInfo>();
        result.clear();

        if (files == null || files.size() == 0)
            return null;

        for (int i = 0; i < files.size(); i++) {
            // A NullPointerException from an entry's getters drops only that entry; the loop
            // continues.
            try {
                if (!"".equals(files.get(i).getName())) {
                    Offline_FileTreeInfo item = new Offline_FileTreeInfo();

                    if (files.get(i).isDirectory())
                        item.file_type = 1;
                    else
                        item.file_type = 0;

                    item.target_serial = target_serial;
                    item.file_path = current_path + "/" + files.get(i).getName();
                    item.file_name = files.get(i).getName();
                    item.file_ext = Utils.getExtension(files.get(i).getName()).toLowerCase();
                    item.file_size = files.get(i).getSize();
                    item.file_timestamp = files.get(i).getTimestamp().getTimeInMillis();
                    item.file_exist_cache = 0;
                    result.add(item);
                }
            } catch (NullPointerException e) {
            }
        }
        return result;
    }

    /**
     * Keeps only direct children of current_path, where "" is the root. Under "/music" a path must
     * begin with "/music/", so "/musicx/a" is rejected. Its Utils.getCharNumber count for '/' must
     * also be exactly one more than current_path's. Returns null for null or empty input.
     */
    public static ArrayList<FTPFile> convert_FileTreeInfo_to_FTPFile(List<Offline_FileTreeInfo> info, String current_path) {
        ArrayList<FTPFile> result = new ArrayList<FTPFile>();
        result.clear();

        if (info == null || info.size() == 0)
            return null;

        for (int i = 0; i < info.size(); i++) {
            if ("".equals(info.get(i).file_name))
                continue;

            if ("".equals(current_path) && Utils.getCharNumber(info.get(i).file_path, '/') == 1) {

            } else {
                if (info.get(i).file_path.startsWith(current_path + "/") && Utils.getCharNumber(info.get(i).file_path, '/') == Utils.getCharNumber(current_path, '/') + 1) {
                } else {
                    continue;
                }
            }

            FTPFile item = new FTPFile();

            if (info.get(i).file_type == 1) {
                item.setType(FTPFile.DIRECTORY_TYPE);
            } else {
                item.setType(FTPFile.FILE_TYPE);
            }

            item.setName(info.get(i).file_name);
            // The cache stores no listing text, so the name doubles as the raw listing.
            item.setRawListing(info.get(i).file_name);
            item.setSize(info.get(i).file_size);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(info.get(i).file_timestamp);
            item.setTimestamp(calendar);

            result.add(item);
        }

        return result;
    }

    /**
     * Joins the Global.arrOffDepsPath stack, whose index 0 stands for the root: ["", "music", "a"]
     * gives "/" + "music/" + "a" = "/music/a". Fewer than two entries return "" and leave
     * Global.strCurrentPath unchanged.
     */
    public static String getOfflinePath() {
        String result = "";
        if (Global.arrOffDepsPath.size() < 2)
            return result;

        for (int i = 0; i < Global.arrOffDepsPath.size(); i++) {
            if (i == 0) {
                result = "/";
            } else if (i < Global.arrOffDepsPath.size() - 1) {
                result += Global.arrOffDepsPath.get(i) + "/";
            } else {
                result += Global.arrOffDepsPath.get(i);
            }
        }
        Global.strCurrentPath = result;
        return result;
    }

    public static boolean CheckCacheFile(String Path, FTPFile ftpFile) {
        boolean result = false;

        File file = new File(Path);
        if (file.exists()) {

            long lfile_size = file.length();
            long lftp_size = ftpFile.getSize();

            // In offline mode any existing file counts as cached; online, its length must equal
            // the listing's size.
            if (!Global.bOfflineMode && lfile_size != lftp_size) {
                result = false;
                Log.d("devtest", file.getName() + " : 파일 사이즈가 불일치");
            } else {
                result = true;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * True only when the cache holds at least one row for the previous device; as a side effect it
     * replaces Global.arrAllNasFiles.
     */
    public static boolean CheckOfflineAccessValidity(Context context) {
        boolean result = true;
        if (context == null || Global.previousinfo.serial == null) {
            result = false;
        } else {
            Offline_DBHelper.AccessDB(Offline_DBHelper.DB_SELECT_ALL_PATH_FILE, null, null, null, Global.previousinfo.serial);
            if (Global.arrAllNasFiles.size() > 0) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public static void RunOfflineAccess(LoginActivity loginActivity, EFMNas localNas, ProgressDialog progress) {

        if (loginActivity == null)
            return;

        // Set first so later cache checks, such as CheckCacheFile, see offline mode.
        Global.bOfflineMode = true;

        if (loginActivity.progress != null && loginActivity.progress.isShowing()) {
            loginActivity.progress.dismiss();
            loginActivity.progress = null;
        }

        if (!loginActivity.isFinishing()) {
            loginActivity.progress = new ProgressDialog(loginActivity, AlertDialog.THEME_HOLO_LIGHT);
            Utils.Run_Progress(loginActivity.progress, "", loginActivity.getResources().getString(R.string.logo_loading_message));
        }

        Global.nUrl_input_type = localNas.nas_inputtype;
        // Input type 0 appends the service domain to nas_addr; other types use nas_addr unchanged.
        Global.CurHostName = localNas.nas_addr + (Global.nUrl_input_type == 0 ? ".nas-service.example" : "");

        HashMap<String, String> map = new HashMap<String, String>();

        map.put("serviceId", localNas.nas_addr);
        map.put("userId", localNas.nas_usrid);
        map.put("logout_action", "false");
        map.put("passwd", localNas.nas_usrpw);
        if (localNas.serial == null)
            localNas.serial = "";
        map.put("serial", localNas.serial);

        if (localNas.nas_inputtype == 1) {
            Utils.setPreference_manual(loginActivity, "port_number", "" + localNas.nas_ftpport);
        }

        Utils.setPreferences(loginActivity, "IpDisk", map);
        Global.manual_address = localNas.nas_addr;
        Global.strDirFileCache = Global.get_external_storage_path(loginActivity) + "/ipdisk/FileCache/";

        // Pushes the root entry that getOfflinePath reads as "/".
        Global.arrOffDepsPath.add("");

        // Seeds the listing with root-level children from the cache loaded earlier; an empty cache
        // makes the conversion return null and adds nothing.
        ArrayList<FTPFile> arrNasInfo = convert_FileTreeInfo_to_FTPFile(Global.arrAllNasFiles, "");
        if (arrNasInfo != null)
            Global.serverList.addAll(arrNasInfo);
        loginActivity.configureFileList();

        // Assigns a fresh Global.arrAllNasFiles for the previous serial before MainActivity
        // starts.
        Offline_DBHelper.AccessDB(Offline_DBHelper.DB_SELECT_ALL_PATH_FILE, null, null, null, Global.previousinfo.serial);

        Intent mainIntent = new Intent(loginActivity, MainActivity.class);
        loginActivity.startActivity(mainIntent);

        // progress is still null when the activity was finishing, and the catch absorbs that case.
        try {
            loginActivity.progress.dismiss();
        } catch (Exception e) {
        }
    }
}
