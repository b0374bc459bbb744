/*
 * Process-wide static state shared by the app's activities and services, plus a few storage and
 * network helpers. Fields cover the connection mode, FTP server details, offline file-tree lists,
 * storage locations and transfer and viewer selections; any code can read or overwrite them at any
 * time. check_need_file_move yields the source path that backup_files_from_getExternalFilesDirs
 * expects as moved_path, so the check runs first and the move only when the check returns a
 * non-null path. Both helpers build their paths on get_external_storage_path.
 */
package com.ralretec.ipdisk.publicfunc;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.ralretec.ipdisk.login.EFMNas;
import com.ralretec.ipdisk.login.LoginActivity;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.main.thumb.NanoHttpd_Thumb;
import com.ralretec.ipdisk.offline_mode.Offline_FileTreeInfo;
import com.ralretec.ipdisk.publicfunc.files.ExtSDCard_manager;
import com.ralretec.ipdisk.publicfunc.network.URLParams;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Not meant to be instantiated for its state: every member is static, so values persist for the
 * life of the process and are shared by all callers.
 */
public class Global {
 public static Boolean  m_LocalMode = false;
 public static MainActivity CtxMainAct = null ;
 public static LoginActivity      CtxLoginAct = null ;
 public static boolean ConnectedRelayedConnected = false;

 public static int nUrl_input_type = 0;        // 0. auto ip address, 1. manual ip address, 2. manual ddns type.

public static String manual_address = "";
public static boolean bNeedFTP_Relay_Streaming = false;
 public static int   bSupport_SecureURL = 0;	// 0 : default is unknown, if it's sure ,  changed automatically
public static int Retr2_Available = 0; // 0. default , 1. available, 2. not available

public static String Charset_from_welcomeMessage = null;
public static String internal_ipAddress=null;
public static int    internal_ftp_port=-1;
public static NanoHttpd_Thumb RelayThumbFtp;

public static int nsRouterPort = -1;
public static String CurHostName = null;
  public static String strAutoLogin_NAS_Serial="";
  public static boolean bOfflineMode = false;       // for offline mode
  /**
   * Offline-mode state: the full cached tree, the entries shown for the current folder, the stack
   * of folder paths and the current path are kept together and must be updated as a group when
   * navigating.
   */
  public static EFMNas previousinfo = new EFMNas() ;
  public static ArrayList<Offline_FileTreeInfo> arrAllNasFiles  = new ArrayList<Offline_FileTreeInfo>() ;
  public static ArrayList<Offline_FileTreeInfo> arrCurrentNasFiles  = new ArrayList<Offline_FileTreeInfo>() ;
  public static ArrayList<String>arrOffDepsPath = new ArrayList<String>();
  public static String strCurrentPath = "" ;
  public static String strDirFileCache = ""; // for reload of offline files

  public static String  ftpPath;
  public static String  ftpviewerPath;
  public static String  FTPImagePath;
  public static String  UserUploadPath;


  /**
   * Listings of remote entries and local files for the current transfer; TransferType below tells
   * whether several or one item is involved.
   */
  public static List<org.apache.commons.net.ftp.FTPFile> serverList = new ArrayList<>( );
  public static List<File> localList = new ArrayList<>( );
  public static int   TransferType = 0;             // 0. Multi transfer 1 : Single transfer
  public static String internalSDCardPath = null;
  public static String externalSDCardRoot = null;   // when file path get from getExternalFilesDirs, remove path=> "/Android/data/[package]/files"
  public static  String  getExternalWritableDirForKitKatDefault = null;
  public static  String  externalWritableDirForKitKat = null;
  public static  Uri permissionTreeUri = null;
  public static  ExtSDCard_manager ext_manager = null;

  public static boolean ShareNDownLoadCanceled = false;   // cancelled by forking button.
  public static boolean DownLoadAndShowCanceled = false;  // cancelled by forking button.

  public static boolean bIsNetwork = false;  // true : network, false : USB.

// for image viewing

  public static int ImageSelectedIndex = 0;
  public static int MusicSelectedIndex = 0;
  public static ArrayList<File> LocalImageList = new ArrayList<File>();
  public static ArrayList<FTPFile> RemoteImageList = new ArrayList<FTPFile>();
  public static List<MainActivity.CMoveItem>MoveFileList = new ArrayList<>();

  public static URLParams secure_params = null;
 public static  final String  PERMISSION_ALLOWED = "PERMISSION_ALLOWED";

  public static ArrayList<Integer> LongclickFileActionList = new ArrayList<>();  // 0: still, 1: download , 2: upload, 3: Share and download


  public static boolean mbDont_Ask = false;
  public static boolean mAsked_30MB = false;
  public static boolean bConnected_ipdisk_pc_server = false;
  public static boolean bSupportMLSD = false;
  public static boolean bShowHiddenFiles = false;
  public static boolean supportMFMT = false;
  public static boolean bWritableSubRoot = false;     // if the /ipdisk/ftp/* is writable
  public static boolean preserveModified = false;
/**
 * Returns the absolute path of the primary shared external storage; both SDK branches make the
 * same call, so the result is the same on every API level.
 */
public static String get_external_storage_path(Context context)
{
  String blockPath = null;
  if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
      blockPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }else {
      blockPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }
  return blockPath;
}

/**
 * Returns a source path only when the shared destination folder is still absent and the first
 * app-specific external files directory holds at least one entry; otherwise null. For example, if
 * <storage>/ipdisk/co.kr.iptime.ipdisk.files already exists, the method returns null at once.
 */
public static String check_need_file_move(Context context)
{
    String external_path = get_external_storage_path(context);
    String filecheckdir_path = external_path+"/ipdisk/co.kr.iptime.ipdisk.files";
    File blockfolder = new File(filecheckdir_path);
    boolean bDirOld = false;
    if(!blockfolder.exists())
      bDirOld = true;
    else
      bDirOld = false;

    if(bDirOld == true)
    {
      String extfiles_parent = null;

      {
          // Index 0 is the app's files directory on primary storage; secondary volumes, if any,
          // follow it.
          File[] list = ContextCompat.getExternalFilesDirs(context, null);
          if(list != null && list.length > 0)
            extfiles_parent = list[0].getAbsolutePath();
        }
      if(extfiles_parent!=null) // check if it have some contents
      {
        File extfiles = new File(extfiles_parent);
        if(extfiles.exists()) {
          if (extfiles.isDirectory()) {
            File[] files_stored = extfiles.listFiles();
            boolean bExist_stored_files = false;
            // listFiles returns null on an I/O error or a non-directory, which is treated the same
            // as an empty folder.
            if (files_stored != null) {
              if (files_stored.length > 0)
                bExist_stored_files = true;
              else
                bExist_stored_files = false;
            }
            if (bExist_stored_files) {
              return extfiles_parent;
            }
          }
        }
      }
    }
  return null;
}

/**
 * Moves the whole moved_path tree into <storage>/ipdisk/co.kr.iptime.ipdisk.files, then lifts
 * audio files out of its nested MusicDownloaded folder into <storage>/ipdisk/MusicDownloaded.
 */
public static void backup_files_from_getExternalFilesDirs(Context context, String moved_path)
  {
    File   movedir = null;
    String external_path = get_external_storage_path(context);
    String basket_path = external_path+"/ipdisk";
    String filecheckdir_path = basket_path+"/co.kr.iptime.ipdisk.files";                        // destination basic path.
    String target_download_dir_path = basket_path+"/MusicDownloaded";
    File baseFolder = new File(basket_path);
    // Creates the parent of the move destination; the destination itself must not exist, because
    // Commons IO moveDirectory throws when it does.
    if (!baseFolder.exists()) {
      baseFolder.mkdirs();
    }

    File dirold = new File(moved_path);       // moved files location

    File dirnew = new File(filecheckdir_path );

    try {
      FileUtils.moveDirectory(dirold, dirnew);
      // move downloaded audio files out of the moved tree
      String target_dir_path = filecheckdir_path + "/ipdisk/MusicDownloaded";
      movedir = new File(target_dir_path);
      if (movedir.exists() && movedir.isDirectory()){
        File outputFolder = new File(target_download_dir_path);
        if (!outputFolder.exists()) {
          outputFolder.mkdirs();
        }

        File[] filesmove = movedir.listFiles();
        if(filesmove!=null&&filesmove.length > 0)
        {
          for(File f : filesmove)
          {
            if (f.isFile()) {
              String name = f.getName();
              String ext = Utils.getExtension(name);
              // The extension is lowercased before the MIME lookup, so "Song.MP3" gives "mp3",
              // then "audio/mpeg", and the file is moved.
              ext = ext.toLowerCase();
              String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
              if (mimetype != null) {
                if (mimetype.contains("audio/")) {
                  String destname = target_download_dir_path + "/" + name;
                  File target_file = new File(destname);
                  // A file whose rename fails stays inside the moved tree.
                  f.renameTo(target_file);
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
    }
  }

public static String get_server_address_ipv4(String pc_address)
{
  String ipv4Address = null;
  try{
    InetAddress[] hostsAddresses = InetAddress.getAllByName(pc_address);
    for (int j=0; j<hostsAddresses.length; j++) {
      if(hostsAddresses[j] instanceof Inet4Address)
      {
        ipv4Address = hostsAddresses[j].getHostAddress();
        break;
      }
    }
  }
  catch(Exception ex) {
  }
  return ipv4Address;
}

  /**
   * Lowercase extensions without the leading dot, matched exactly by isVideoFile.
   */
  public static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
      "mp4","m4v","mov","mkv","webm","wmv","flv","f4v","mpg","mpeg",
      "ts","m2ts","mts","3gp","3g2","vob","ogv","rm","rmvb","asf","mxf",
      "divx","amv","dav","dvr","h264","h265","hevc"
  ));

  /**
   * Takes the text after the last dot, lowercases it and looks it up. "Clip.MP4" gives "mp4", so
   * it is true, while "movie.mp4.part" gives "part", so it is false. A name with no dot is
   * compared whole, so "mkv" alone returns true.
   */
  public static boolean isVideoFile(String name) {
    String ext = name;
    int dot = ext.lastIndexOf('.');
    if (dot != -1) {
      ext = ext.substring(dot+1);
    }
    ext = ext.toLowerCase();
    return VIDEO_EXTENSIONS.contains(ext);
  }

/**
 * Separate from the local variable of the same name in get_server_address_ipv4; that method does
 * not assign this field.
 */
public static String   ipv4Address = null;
public static String encoded_id="";
public static String encoded_pw="";
}
