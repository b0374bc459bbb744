/*
 * Gathers the static helpers the app's screens call directly: typed SharedPreferences readers and
 * writers, network-state detection, plain HTTP text fetches, hidden-file filters, directory-first
 * sorting of FTP and local listings, size and layout formatting, Hangul initial extraction,
 * hashing and a few file operations. Most preference helpers open their own preference file. A
 * mode argument, a sentinel int or a null value switches them between reading and writing, so a
 * read returns only what an earlier write stored under the same file and key. Both file filters
 * read the global show-hidden flag. The auto-upload helper copies values between a preference file
 * and both static and instance fields of the setting object.
 */
package com.ralretec.ipdisk.publicfunc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.autoupload.AutoUpload_Setting;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.main.MainMenuAdapter;
import com.ralretec.ipdisk.publicfunc.files.FileSort;
import com.ralretec.ipdisk.publicfunc.network.FTPSort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

public class Utils {
	/**
	 * 앱 전체의 Public 한 변수와 함수들을 정의하는 클래스
	 */
	public static final String PreferencesName = "IpDisk";

    //ShowHiddenFiles 와 HideHiddenFiles를 관리
    public static int HIDDEN_FILES_SHOW = 1;
    public static int HIDDEN_FILES_HIDE = 0;
    /** 히든파일 보여주기 세팅 Key */
    public static final String HIDDEN_FILES_APPEARANCE = "hidden_files_appearance";

    //생성시간을 보존하기 위함
    public static final String PRESERVE_FILE_LAST_MODIFIED_DATE = "preserve_file_last_modified_date";
    //모바일 연결에 대한 FTP 접속 설정
    public static final String CONNECT_ALWAYS_ON_MOBILE_NETWORK = "always_connect_on_mobile_network";

    //알림을 확인하였다는 플래그를 저장한다.
    public static final String INFORMED_PREFERENCE = "HAS_BEEN_INFORMED";
    public static final String dragFileInformedKey = "dragFileInformedKey";
    public static final String dragGalleryInformedKey = "dragGalleryInformedKey";

    //앱잠금 패스워드 정보를 저장하는 Key 값
    public static final String APP_LOCK_PASSWORD = "ipdisk_lock_info";
    /**
     * Most constants from here on are passed as preference file names to getSharedPreferences by
     * the helpers below; the keys inside those files are string literals in each helper.
     */
    public static final String PreferenceName_upload_path = "upload_path";

    public static final String PreferenceName_auto_login = "auto_login_nas";
    public static final String PreferenceName_manual = "manual_info"; // quick connect interface 정보저장 preference file
	public static final String PreferenceName_default_app_list = "default_app_always_ask";
	public static final String Pref_use_offline_mode = "Pref_use_offline_mode";
    public static final String Pref_ipDISK_AutoUpload = "Pref_ipDISK_AutoUpload"; // 자동 업로드 기능 설정값
	public static final String Pref_get_previous_access_serial = "Pref_get_previous_access_serial";
    public static final String Pref_ExtSDCard_URI = "Pref_ExtSDCard_URI"; // Ext SD카드의 Tree Uri를 해당 Pref에 저장한다.
    public static final String PreferenceName_MobileNetwork_On_Login = "PreferenceName_MobileNetwork_On_Login"; // 모바일 네트워크에서 접속 선택
    public static final String MUSIC_PLAY_OVER_30MB_WHEN_MOBILE_NETWORK_ACTIVATED = "MUSIC_PLAY_OVER_30MB_WHEN_MOBILE_NETWORK_ACTIVATED"; // 모바일 네트웍에서 Streaming 관련 음악추가재생 여부
	/**
	 * stringFilter tests these entries in array order and reports the first one it finds in a
	 * name.
	 */
	public static String[] checkList = {"?", ":", "*", "/", "\"", "\\", "|"};


	/** 파일 사이즈에 대한 상수 설정 **/
	public static final long KB = 1024;
	public static final long MB = KB * 1024;
	public static final long GB = MB * 1024;
	public static final long TB = GB * 1024;
	
	/** 네트워크 상태에 대한 상수 설정 **/
	public static final int NETSTATE_NOCONNECT = 0;
	public static final int NETSTATE_WIFI = 1;
	public static final int NETSTATE_3G = 2;
	public static final int NETSTATE_OTHER = 3;

    /** execute시킬 타입**/
    public static final int TYPE_NONE = 3;
    public static final int TYPE_MOVIE = 4;
    public static final int TYPE_IMAGE = 5;
    public static final int TYPE_SOUND = 6;
    public static final int TYPE_TXT = 7; //추가시켜야할게 있으면 뒤로 넘버링해서 추가



	public static final String strAvailableChar = "abcdefghijklmnopqrstuvwxyz";
	/**
	 * Holds the 19 initial consonants in Unicode syllable order, so getFirstElement can index it
	 * with the syllable offset divided by 588.
	 */
	public static final String firstSounds = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"; //자음

	/**
	 * -1 is the read sentinel for show_hidden_files, preserveModified and informed; any other
	 * value makes those helpers write.
	 */
	public static int GET_SHOW_MODE = -1; // 값을 가져오기 위한 것
	/**
	 * Null entries are always rejected, and so are "." and "..". Other names starting with a dot
	 * are rejected only while Global.bShowHiddenFiles is false, so ".git" is dropped with hidden
	 * files off and kept with them on.
	 */
	public static final FTPFileFilter hidden_file_filter  = new FTPFileFilter() {
		public boolean accept(FTPFile file) {

    		if (file == null) return false;

    		boolean is_dot = (file.getName().equals(".") || file.getName().equals(".."));

    		// The prefix test runs only when hidden files are off; "." and ".." have already set
    		// is_dot, so they stay rejected either way.
    		if (!Global.bShowHiddenFiles && !(is_dot)) {
    			is_dot = (file.getName().startsWith("."));
    		}

    		return (!is_dot);
		}
    };

    /**
     * Applies the same hidden-name rule to local listings, with no special case for "." or "..";
     * with Global.bShowHiddenFiles true every name passes.
     */
    public static final FilenameFilter local_hidden_file_filter = new FilenameFilter() {
		public boolean accept(File dir, String filename) {
    		return (Global.bShowHiddenFiles || !filename.startsWith("."));
		}
    };
	
	/**
	 * Fetches the body at appURL with 10-second connect and read timeouts, reading one byte at a
	 * time. Each byte value 0 to 255 becomes the char with the same code, and no charset decoding
	 * is done. Any exception from opening or reading propagates to the caller.
	 */
	public static String getStringResult(String appURL) throws  Exception{

		URL url = new URL(appURL);

		URLConnection conn = url.openConnection();

        conn.setConnectTimeout(10*1000);
        conn.setReadTimeout(10*1000);

        InputStream in = conn.getInputStream();
        StringBuffer c = new StringBuffer();


        int single = -1;

        try {
            while((single = in.read())!= -1)
            {
                c.append(String.valueOf((char)single));
            }
        } finally {
            // The finally block closes the stream even when a read throws part way through.
            in.close();
        }

        String finalString = c.toString();

        return finalString;
	}
	/**
	 * Uses the same byte-to-char read as getStringResult, but declares only IOException and trims
	 * surrounding whitespace, so a body of " OK\n" returns "OK".
	 */
	public static String getNetStringResult(String appURL) throws IOException {

		URL url = new URL(appURL);

		URLConnection conn = url.openConnection();

		conn.setConnectTimeout(10*1000);
		conn.setReadTimeout(10*1000);

		InputStream in = conn.getInputStream();
		StringBuffer c = new StringBuffer();


		int single = -1;

		try {
			while((single = in.read())!= -1)
			{
				c.append(String.valueOf((char)single));
			}
		} finally {
			in.close();
		}

		String finalString = c.toString();

		finalString = finalString.trim();

		return finalString;
	}
	
	public static int checkNetWork(Context context) {
		
		// Starts from NETSTATE_OTHER, which is what remains when a network is active but is
		// neither mobile nor Wi-Fi.
		int netMode = Utils.NETSTATE_OTHER;
		
		 try {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null NetworkInfo for either type counts as not connected.
			boolean bMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
			boolean bWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
			
			// A missing active network wins over the per-type flags computed above and returns
			// NETSTATE_NOCONNECT.
			if (cm.getActiveNetworkInfo() == null) {
				return Utils.NETSTATE_NOCONNECT;
			}

			if (bMobile || bWifi) { //인터넷 네트워크에 연결되었다면,

                // When mobile and Wi-Fi both report connected or connecting, mobile is checked
                // first, so the result is NETSTATE_3G.
                if (bMobile) {
                    netMode = Utils.NETSTATE_3G;
                } else if (bWifi) {
                    netMode = Utils.NETSTATE_WIFI;
                }
			}
			
			
		} catch (NullPointerException e) {

            // A NullPointerException, for example from a null ConnectivityManager, is reported as
            // NETSTATE_OTHER rather than NETSTATE_NOCONNECT.
            netMode = Utils.NETSTATE_OTHER;
		}
		 
		 return netMode; // 네트워크 상태
	}
	
	/**
	 * SharedPreferences 데이터 저장을 위한 함수
	 */
	public static void setPreferences(Context context , String preferencesName , HashMap<String, ?> hash) {
		
		 // Writes every entry of hash into the named file through one editor. Only String,
		 // Integer, Float, Long and Boolean values are written; values of other classes are
		 // skipped, and a null value throws NullPointerException at getClass.
		 SharedPreferences pref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		 
		 SharedPreferences.Editor editor = pref.edit();
		 
		 Object[] keys = hash.keySet().toArray();
		 
		 for ( int i = 0 ; i < keys.length ; i++ ) {
			 
			 String key = (String)keys[i];
			 
			 if ( hash.get(key).getClass().getName().equals(String.class.getName()) ) {
				 
				 editor.putString(key, (String)hash.get(key));
				 
			 } else if ( hash.get(key).getClass().getName().equals(Integer.class.getName()) ) {
				 
				 editor.putInt(key, (Integer)hash.get(key));			 
				 
			 } else if ( hash.get(key).getClass().getName().equals(Float.class.getName()) ) {
				 
				 editor.putFloat(key, (Float)hash.get(key));			 
				 
			 } else if ( hash.get(key).getClass().getName().equals(Long.class.getName()) ) {
				 
				 editor.putLong(key, (Long)hash.get(key));			 
				 
			 } else if ( hash.get(key).getClass().getName().equals(Boolean.class.getName()) ) {
			
				 editor.putBoolean(key, (Boolean)hash.get(key));			 
			 }
			 
		 }	 
		 
		 // commit writes synchronously, so every put in this call is stored together before the
		 // method returns.
		 editor.commit();
		
	}
	
	/**
	 * SharedPreferenes 데이터 로드를 위한 함수
	 */
	public static String[] getPreferences(Context context , String preferencesName , String[] keys) {
		
		 // Replaces each key in the passed array with its stored string, or "" when the key is
		 // missing, and returns that same array. For example, {"id","pw"} becomes the two stored
		 // values in the same positions, and the caller's key array is overwritten. A key stored
		 // with a non-string type makes getString throw ClassCastException.
		 SharedPreferences pref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		 
		 for ( int i = 0 ; i < keys.length ; i++ ) {
			 
			 keys[i] = pref.getString(keys[i], "");	
			 
		 }		 		
		
		return keys;
		
	}

    /**
	 * 직접인터페이스 정보
     * SharedPreferences 데이터 로드를 위한 함수
     */
    public static String[] getPrefereces_manual(Context context, String[] keys) {

        // Does the same in-place key-to-value replacement as getPreferences, always on the
        // PreferenceName_manual file.
        SharedPreferences pref = context.getSharedPreferences(PreferenceName_manual, Context.MODE_PRIVATE);

        for ( int i = 0 ; i < keys.length ; i++ ) {

            keys[i] = pref.getString(keys[i], "");
        }

        return keys;
    }
    public static void setPreference_manual(Context context, String key , String value) {

        // Stores a single string in PreferenceName_manual, which getPrefereces_manual reads back.
        SharedPreferences pref = context.getSharedPreferences(PreferenceName_manual, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.putString(key, value);

        editor.commit();
    }

    /**
     * 업로드 경로 정보
     * SharedPreferences 데이터 저장을 위한 함수
     */
    public static void setPreference_uploadPath(Context context , String key , String value) {

        // The path string and its "_enabled" flag live in the same upload_path file under
        // different keys.
        SharedPreferences pref = context.getSharedPreferences(PreferenceName_upload_path, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.putString(key, value);

        editor.commit();
    }
    public static String getPreference_uploadPath(Context context , String key) {

        SharedPreferences pref = context.getSharedPreferences(PreferenceName_upload_path, Context.MODE_PRIVATE);

        // Returns "" when no path has been stored for the key.
        return pref.getString(key, "");
    }
    /**
     * 업로드 경로 사용 여부를 저장한다.
     */
    public static void enablePreference_uploadPath(Context context , String key , boolean enabled) {

        SharedPreferences pref = context.getSharedPreferences(PreferenceName_upload_path, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        // The flag key gets an "_enabled" suffix: key "camera" is stored as "camera_enabled", so
        // it never overwrites the path that setPreference_uploadPath saved under "camera".
        editor.putBoolean(key + "_enabled", enabled);

        editor.commit();
    }
    /**
     * Preference Enabled된 정보를 가져온다.
     */
    public static boolean getPrefrence_uploadPath_Enabled(Context context , String key) {
        SharedPreferences pref = context.getSharedPreferences(PreferenceName_upload_path, Context.MODE_PRIVATE);
        // Defaults to false, so a path saved without a flag counts as disabled.
        return pref.getBoolean(key + "_enabled", false);

    }
    /**
     *  자동로그인 정보를 세팅한다.,
     */
    public static void setAutoLoginNAS(Context context, String string) {
        SharedPreferences pref = context.getSharedPreferences(PreferenceName_auto_login, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Uses one fixed key, so each call replaces the previous value; getAutoLoginNAS returns ""
        // when nothing has been stored.
        editor.putString("autologin_nas", string);

        editor.commit();
    }
    /**
     * 자동로그인 쉐어드 저장데이터를 가져와서 리턴한다.,
     */
    public static String getAutoLoginNAS(Context context) {

        SharedPreferences pref = context.getSharedPreferences(PreferenceName_auto_login, Context.MODE_PRIVATE);
        String value = pref.getString("autologin_nas", "");
        return value;
    }
	    /**
     * Setting 대화상자를 띄울지 말지 여부를 세팅한다
     */
    public static void setAskMeEveryTime(Context context , boolean mode) {
        SharedPreferences pref = context.getSharedPreferences(PreferenceName_default_app_list, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // setAskMeEveryTime and getAskMeEveryTime share the key "showAlwaysAppList", which reads
        // as false until it is written.
        editor.putBoolean("showAlwaysAppList", mode);

        editor.commit();
    }
    /**
     * Setting 대화상자를 띄울지 말지를 여부를 가져온다
     */
    public static boolean getAskMeEveryTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PreferenceName_default_app_list, Context.MODE_PRIVATE);
        boolean value = pref.getBoolean("showAlwaysAppList", false);
        return value;
    }
	    /** 오프라인 모드 설정여부 체크**/
    public static void setUseOfflineMode(Context context , boolean mode) {
        SharedPreferences pref = context.getSharedPreferences(Pref_use_offline_mode, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // The offline flag reads as false until setUseOfflineMode has stored a value.
        editor.putBoolean("use_offline_mode", mode);

        editor.commit();
    }

    public static boolean getUseOfflineMode(Context context) {
        SharedPreferences pref = context.getSharedPreferences(Pref_use_offline_mode, Context.MODE_PRIVATE);
        boolean value = pref.getBoolean("use_offline_mode", false);
        return value;
    }

    /**
     * 자동 업로드 기능 설정 여부에 대해서 preference 저장, 불러오기 등과 일반적인 처리를 한다.,
     */
    public static void auto_file_upload_setting_to_preference(Context context, int mode, AutoUpload_Setting autoUpload_setting) {
        // Mode 0 loads, mode 1 saves, mode 2 writes defaults, and any other mode does nothing.
        // bUseAutoUpload is static on AutoUpload_Setting, so a load changes it for every instance;
        // the other four fields belong only to the passed object.
        SharedPreferences pref = context.getSharedPreferences(Pref_ipDISK_AutoUpload, Context.MODE_PRIVATE);
        if(mode == 0){ // Preference를 불러옴

            AutoUpload_Setting.bUseAutoUpload = pref.getBoolean("use", false);
            autoUpload_setting.bOnlyWireless = pref.getBoolean("wireless", true);
            autoUpload_setting.bMoviefiles = pref.getBoolean("moviefiles", false);
            // With nothing saved, the last-update timestamp defaults to the current time, so a
            // first load treats now as the last update.
            autoUpload_setting.iLastUpdateTimestamp = pref.getLong("lastupdate", System.currentTimeMillis());
            autoUpload_setting.strSerial = pref.getString("serial", "");


        }else if(mode == 1){ // Preference로 저장
            SharedPreferences.Editor editor = pref.edit();

            editor.putBoolean("use",  AutoUpload_Setting.bUseAutoUpload);
            editor.putBoolean("wireless",  autoUpload_setting.bOnlyWireless);
            editor.putBoolean("moviefiles",  autoUpload_setting.bMoviefiles);
            editor.putLong("lastupdate",  autoUpload_setting.iLastUpdateTimestamp);
            editor.putString("serial",  autoUpload_setting.strSerial);

            editor.commit();


        }else if(mode == 2){ //기본값 설정

            // Writes the same defaults the load branch uses for missing keys, including the
            // current time, but leaves autoUpload_setting untouched; a later mode 0 call is needed
            // to copy them into the object.
            SharedPreferences.Editor editor = pref.edit();

            editor.putBoolean("use",  false);
            editor.putBoolean("wireless",  true);
            editor.putBoolean("moviefiles",  false);
            editor.putLong("lastupdate",  System.currentTimeMillis());
            editor.putString("serial",  "");

            editor.commit();

        }


    }
    /**
     *  Ext SD카드 처리를 위한 호출
     *  mode 0 이면 저장된 Tree Uri를 불러오고, 그 외에는 treeUri를 저장한다.
     */
    public static Uri extSDCard_preference(Context context, int mode, Uri treeUri) {
        // Mode 0 parses the stored string back into a Uri, or returns null if none was saved. Any
        // other mode stores treeUri.toString() when treeUri is not null and always returns null; a
        // null treeUri leaves the saved value unchanged.
        SharedPreferences pref = context.getSharedPreferences(Pref_ExtSDCard_URI, Context.MODE_PRIVATE);
        if(mode == 0){

            String uri = pref.getString("treeURI", null);

            if(uri == null){
                return null;
            }else{
                return Uri.parse(uri);
            }

        }else{

            if(treeUri != null) {

                SharedPreferences.Editor editor = pref.edit();

                editor.putString("treeURI", treeUri.toString());

                editor.commit();

            }
            return null;

        }
    }
    /**
     * 모바일 네트워크에서 ftp 접속개시 , 구분 처리
     */
    public static String mobileNetworkLogin_preference(Context context, int mode, String value){

        // Mode 0 returns the stored selection, or null when none exists. Any other mode stores
        // value and returns null.
        SharedPreferences pref = context.getSharedPreferences(PreferenceName_MobileNetwork_On_Login, Context.MODE_PRIVATE);
        if(mode == 0){

            String mValue = pref.getString("SelectedValue", null);

            if(mValue == null){
                return null;
            }else{
                return mValue;
            }

        }else{

            //value 값으로 갱신한다.,
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("SelectedValue", value);

            editor.commit();

            return null;
        }
    }

    /**
     * 앱 대응키를 저장하기 위한 쉐어드 프리퍼런스
     */
    public static String handle_app_key(Context context,String app_key_value){
        // A null argument means read, and a non-null argument is stored under "app_key". A read
        // returns null until something has been stored, and a store always returns null.
        SharedPreferences pref = context.getSharedPreferences(APP_LOCK_PASSWORD, Context.MODE_PRIVATE);
        if(app_key_value == null){ // 값 가져오기 시도

            String value = pref.getString("app_key", null);

            if(value == null){
                return null;
            }else{
                return value;
            }

        }else{ // 값 저장모드
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("app_key",app_key_value);

            editor.commit();

            return null;
        }

    }
    public static boolean show_hidden_files(Context context,int value){

        SharedPreferences pref = context.getSharedPreferences(HIDDEN_FILES_APPEARANCE, Context.MODE_PRIVATE);

        // A read defaults to false when nothing has been written. A write always returns false
        // whatever it stored, so the return value means something only for reads.
        if(value == GET_SHOW_MODE){ // 값 가져오기 시도

            boolean value_boolean = pref.getBoolean("show_hidden_files", false);

             return value_boolean;


        }else{ // 값 저장모드

            SharedPreferences.Editor editor = pref.edit();

            if(value == HIDDEN_FILES_SHOW){
                editor.putBoolean("show_hidden_files", true);
            }else{
                editor.putBoolean("show_hidden_files", false);
            }

            editor.commit();


            return false;
        }

    }
    /**
     * 파일 생성된 시간대 보존 여부에 대한 설정값을 저장한다.,
     */
    public static boolean preserveModified(Context context, int value){
        SharedPreferences pref = context.getSharedPreferences(PRESERVE_FILE_LAST_MODIFIED_DATE, Context.MODE_PRIVATE);

        if(value == GET_SHOW_MODE){ // 값 가져오기 시도

            boolean value_boolean = pref.getBoolean("preserve_modified", false);

            return value_boolean;


        }else{ // 값 저장모드

            SharedPreferences.Editor editor = pref.edit();

            // Uses the same convention as show_hidden_files: HIDDEN_FILES_SHOW stores true, and
            // any other non-sentinel value stores false.
            String second_value = "preserve_modified";

            if(value == HIDDEN_FILES_SHOW){
                editor.putBoolean(second_value, true);
            }else{
                editor.putBoolean(second_value, false);
            }

            editor.commit();

            return false;
        }

    }
    public static boolean informed(Context context, String key,int value){
        // Keeps one boolean per key in the INFORMED_PREFERENCE file, such as dragFileInformedKey
        // or dragGalleryInformedKey. A read uses GET_SHOW_MODE and defaults to false; passing
        // HIDDEN_FILES_SHOW marks the key true.
        SharedPreferences pref = context.getSharedPreferences(INFORMED_PREFERENCE, Context.MODE_PRIVATE);

        if(value == GET_SHOW_MODE){ // 값 가져오기 시도

            boolean value_boolean = pref.getBoolean(key, false);

            return value_boolean;


        }else{ // 값 저장모드

            SharedPreferences.Editor editor = pref.edit();

            if(value == HIDDEN_FILES_SHOW){
                editor.putBoolean(key, true);
            }else{
                editor.putBoolean(key, false);
            }

            editor.commit();


            return false;
        }
    }
    public static void showDragInform(Context context ){

        // Builds a non-cancelable alert whose only button dismisses it, so the user must press
        // that button to close it. It does not record any informed flag itself.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        alertDialog
                .setCancelable(false)
                .setTitle(R.string.http_notification)
                .setMessage(R.string.drag_item_select_guide)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


        alertDialog.show();
    }
    public static String play_music_over_30mb(Context context, int mode, String value) {

        // Mode 0 returns the stored "play_over_30mb" string, or null when unset. Any other mode
        // stores value and returns null.
        SharedPreferences pref = context.getSharedPreferences(MUSIC_PLAY_OVER_30MB_WHEN_MOBILE_NETWORK_ACTIVATED, Context.MODE_PRIVATE);
        if(mode == 0){

            String mValue = pref.getString("play_over_30mb", null);

            if(mValue == null){
                return null;
            }else{
                return mValue;
            }

        }else{

            //value 값으로 갱신한다.,
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("play_over_30mb", value);

            editor.commit();

            return null;
        }
    }

	/**
	 * Returns the first forbidden substring found in str. All checkList entries are tried before
	 * any additional ones, so "a/b?c" yields "?" because "?" comes before "/" in checkList. ""
	 * means nothing matched. A null additional array is tolerated, but a null str throws.
	 */
	public static String stringFilter(String str, String... additional) {
		for (String cs : checkList) {
			if (str.contains(cs))
				return cs;
		}

		if (additional != null) {
			for (String string : additional) {
				if (str.contains(string))
					return string;
			}
		}

		return "";
	}
	public static String getExtension(String strFileName) {

		String ext;
		int nPos;

		// The name is lowercased before the split. "Photo.JPG" gives "jpg", "a.tar.gz" gives "gz",
		// and both "name." and "README" give "".
		strFileName = strFileName.toLowerCase();

		nPos = strFileName.lastIndexOf(".");
		if ( nPos != -1 ) {

			ext = strFileName.substring(nPos+1, strFileName.length());
		} else {

			ext = "";
		}

		return ext;
	}

	/**
	 * Thresholds use strict greater-than. 999 gives "999B", 1010 falls to the last branch as
	 * "0.99KB", 1024 also reaches it as "1.00KB", 1536 gives "1.50KB", and exactly one TB prints
	 * "1024.00GB". A null filesize throws on unboxing. String.format uses the default locale, so
	 * the decimal separator can be a comma.
	 */
	public static String changeFilesize(Long filesize) {

		String strChangeFileSize;

		if ( filesize > TB ) {

			strChangeFileSize = String.format("%.2fTB", ((double)filesize/(double)TB)); 
		} else if ( filesize > GB ) {

			strChangeFileSize = String.format("%.2fGB", ((double)filesize/(double)GB));
		} else if ( filesize > MB ){

			strChangeFileSize = String.format("%.2fMB", ((double)filesize/(double)MB));
		} else if ( filesize > KB ) {

			strChangeFileSize = String.format("%.2fKB", ((double)filesize/(double)KB));
		} else if ( filesize < 1000 ) {

			strChangeFileSize = String.format("%dB", filesize);			
		} else {

			strChangeFileSize = String.format("%.2fKB", ((double)filesize/(double)KB));			
		}


        return strChangeFileSize;
    }
	
	/**
	 * Scales sizes designed for a 480 by 800 screen by the display's size over that baseline and
	 * by density, adding 0.5f to round. For example, width 100 on a 720-pixel-wide display with
	 * density 2 gives 100 × 1.5 × 2 + 0.5 = 300.5, stored as 300.
	 */
	public static ViewGroup.LayoutParams changeSize(Activity parent ,  ViewGroup.LayoutParams parameter, int[] rect, int width, int height) {

        float density = parent.getResources().getDisplayMetrics().density;
        float scaleHeight = (float)parent.getWindowManager().getDefaultDisplay().getHeight() / 800f;
        float scaleWidth = (float)parent.getWindowManager().getDefaultDisplay().getWidth() / 480f;

        // FILL_PARENT and WRAP_CONTENT are negative markers, so they are passed through unscaled
        // to keep their meaning.
        if ( width != ViewGroup.LayoutParams.FILL_PARENT && width != ViewGroup.LayoutParams.WRAP_CONTENT )
            width = (int) (width * scaleWidth * density + 0.5f);

        if ( height != ViewGroup.LayoutParams.FILL_PARENT && height != ViewGroup.LayoutParams.WRAP_CONTENT )
            height = (int) (height * scaleHeight * density + 0.5f);

        parameter.height = height;
        parameter.width = width;

        // rect is read as left, top, right and bottom; horizontal margins use the width scale and
        // vertical margins the height scale. Margins are set only when rect has exactly four
        // entries and the params are one of the three layout types below.
        if ( rect != null && rect.length == 4 ) {

            if ( parameter instanceof LinearLayout.LayoutParams ) {


                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parameter ;

                params.leftMargin = (int)(rect[0] * scaleWidth * density + 0.5f);
                params.topMargin = (int)(rect[1] * scaleHeight * density + 0.5f);
                params.rightMargin = (int)(rect[2] * scaleWidth * density + 0.5f);
                params.bottomMargin = (int)(rect[3] * scaleHeight * density + 0.5f);

            } else if ( parameter instanceof RelativeLayout.LayoutParams ) {

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parameter ;

                params.leftMargin = (int)(rect[0] * scaleWidth * density + 0.5f);
                params.topMargin = (int)(rect[1] * scaleHeight * density +	0.5f);
                params.rightMargin = (int)(rect[2] * scaleWidth * density + 0.5f);
                params.bottomMargin = (int)(rect[3] * scaleHeight * density + 0.5f);
            } else if ( parameter instanceof FrameLayout.LayoutParams ) {

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parameter ;

                params.leftMargin = (int)(rect[0] * scaleWidth * density + 0.5f);
                params.topMargin = (int)(rect[1] * scaleHeight * density + 0.5f);
                params.rightMargin = (int)(rect[2] * scaleWidth * density + 0.5f);
                params.bottomMargin = (int)(rect[3] * scaleHeight * density + 0.5f);
            }
        }


        return parameter;
    }
	
	
	/**
	 * Returns a new list with directories first and files after, each group sorted by FTPSort.
	 * Sort types 1 and 4 sort directories with type 0, while files always use the requested type.
	 * Null input gives an empty list. An IllegalArgumentException from a sort is printed, and the
	 * listing is still returned.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<FTPFile> ftpSort(List<FTPFile> current_ftp_file_list, int sort_type) { //FTP 파일객체 정렬

		List<FTPFile> dir_list = new ArrayList<FTPFile>();
		List<FTPFile> file_list = new ArrayList<FTPFile>();
		
		if ( current_ftp_file_list == null ) return dir_list;
		
		for ( FTPFile file : current_ftp_file_list ) { // 폴더와 파일들을 분리하여 가져온다.

			if ( file.isDirectory() ) {

				dir_list.add(file);
			} else {

				file_list.add(file);
			}
		}

		try {
    		if ( sort_type == 1 || sort_type == 4 ) { // 폴더는 0번 정렬 방식 사용
    		 
   				Collections.sort(dir_list, new FTPSort(0));
    		} else {

    			Collections.sort(dir_list, new FTPSort(sort_type));
    		}
    	} catch ( IllegalArgumentException e ) {

    		e.printStackTrace();
    	}
		

		try {

			Collections.sort(file_list, new FTPSort(sort_type));
		} catch ( IllegalArgumentException e ) {

			e.printStackTrace();
		}
		
		// Files are appended to dir_list, so the returned object is the directory list itself, now
		// holding both groups.
		dir_list.addAll(file_list);
		
		return dir_list;
	}

	/**
	 * Works like ftpSort for local File objects, using FileSort, but has no null check, so a null
	 * list throws. Any exception during either sort is swallowed and the listing is still
	 * returned.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<File> fileSort(List<File> current_file_list, int sort_type) { //로컬 파일객체 정렬

		List<File> dir_list = new ArrayList<File>();
		List<File> file_list = new ArrayList<File>();

		for ( File file : current_file_list ) { //폴더와 파일들을 분리하여 가져온다.

			if ( file.isDirectory() ) {

				dir_list.add(file);
			} else {

				file_list.add(file);
			}
		}

    	try {
    		if ( sort_type == 1 || sort_type == 4 ) { // 폴더는 0번 정렬 방식 사용
    			Collections.sort(dir_list, new FileSort(0));
    		} else {
    			Collections.sort(dir_list, new FileSort(sort_type));
    		}    		
    	} catch ( Exception e ) {}

        try {

            Collections.sort(file_list, new FileSort(sort_type));
        } catch ( Exception e ) {}

        dir_list.addAll(file_list);

        return dir_list;
	}
	/**
	 * Queries the MediaStore DATA column for uri and returns the first row's value; managedQuery
	 * lets the activity manage the cursor's lifecycle.
	 */
	public static String fromUritoLocalPath(Uri uri, Activity activity){
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
		int column_index = cursor .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);

	}

	/**
	 * Returns the initial consonant of a Hangul syllable, the character itself when it already
	 * appears in firstSounds, and char 0 otherwise. Each initial spans 21 medials times 28 finals,
	 * or 588 syllables. For '한' (U+D55C), the offset is 10588, and 10588 / 588 = 18, which indexes
	 * 'ㅎ'; 'A' gives 0.
	 */
	public static char getFirstElement(char someChar) {

		char result = 0;
		try {
			int i = firstSounds.indexOf(someChar);
			if (i != -1) {
				return firstSounds.charAt(i);
			}
	        else if (someChar >= 0xAC00 && someChar <= 0xD7A3) { // 한글 완성형 음절 범위
	            int firstWordUniVal = someChar - 0xAC00;
	            int divide = firstWordUniVal / 588;
	            return firstSounds.charAt(divide);
	        }
		}catch (Exception e){

		}
		return result;
    }

	/**
	 * Counts exact character matches: ("a/b/c", '/') gives 2, and an empty string gives 0.
	 */
	public static int getCharNumber(String str, char myChar) {
		int nCount = 0;
		
		for( int i = 0; i < str.length(); i++ ) {
			if( str.charAt(i) == myChar ) {
				nCount++;
			}
		}
		
		return nCount;
	}
	/**
	 * Shows pro as a non-cancelable spinner with the given title and message; the caller must
	 * dismiss it.
	 */
	public static void Run_Progress(ProgressDialog pro, String proString, String proMessage){

        pro.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pro.setCancelable(false);
        pro.setTitle(proString);
        pro.setMessage(proMessage);
        pro.show();


    }
	/**
	 * Preventing android from scanning a directory (for instance, so that your
	 * music player won't show a miscellaneous bin directory full of audio
	 * notification sounds)
	 * 
	 * @return true if .no files can be written.
	 */
	public static boolean writeNoMediaFile(String directory) {

		// Requires primary external storage to be mounted, even when directory lies elsewhere. It
		// creates missing directories and writes a one-byte ".nomedia" file, returning true if
		// that file already exists. Any exception is logged and returns false.
		File dir;

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Log.e("ContentValues", "storage appears unwritable");
			return false;
		}
		try {
			dir = new File(directory);
			// The mkdirs result is not checked; if creation fails, the FileOutputStream below
			// throws and the catch returns false.
			if (!dir.exists())
				dir.mkdirs();
			File nomediafile = new File(directory, ".nomedia");
			if (nomediafile.exists()) {
				Log.i("ContentValues", ".no media appears to exist already, returning without writing a new file");
				return true;
			}
			FileOutputStream fos = new FileOutputStream(nomediafile);
			fos.write(0);
			fos.close();
			return true;
		} catch (Exception e) {
			Log.e("ContentValues", "error writing file");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 외부 SDCard 쓰기 권한이 당장은 없는 상태이지만 Level 1인 경우에는 쓰기 권한 요청을 하도록 유도하여야 한다.
	 * @param activity
	 * @return
	 */
	public static boolean initFileEdit(MainActivity activity){
		// A null activity returns true before any check, including the ENABLE_EDIT test below.
		if (activity == null) return true; // 일단 리턴 true

		// Writability is checked only on API 19 or later, with an external SD root known and the
		// local browser in mode 1. A null path becomes "" so that new File has a non-null
		// argument.
		if(Build.VERSION.SDK_INT >= 19 && Global.externalSDCardRoot != null && activity.local.getCurrentMode() == 1){
			//해당 파일에 쓰기 권한여부가 있는지 없는지 여부를 낸다.,
			String dir_path = activity.local.getPath();
			if (dir_path == null) {
				dir_path = ""; // 빈값으로 초기화
			}
			//해당 디렉터리의 FileObject 정보를 불러옴
			File file = new File(dir_path);
			if(file.exists()){//경로상에 파일이 존재하면,

				//해당 파일에 write권한이 있는지,
				if(!file.canWrite()&& Global.ext_manager.extSDCard_Level == 1){

					if(Build.VERSION.SDK_INT >= 21){
						//write 권한을 보여줘서 권한 요청시키기
						if(activity.mPopupWindow != null && activity.mPopupWindow.isShowing()){

							activity.mPopupWindow.dismiss();
						}
						activity.action_code_after_perm_completed = 4;
						activity.requestWritePermission(0);
						return false;

					}else{
						Toast.makeText(activity, R.string.file_edit_not_allowed, Toast.LENGTH_SHORT).show();
						return false;
					}

				}
			}
		}
		// Even when the directory is writable, a false MainMenuAdapter.ENABLE_EDIT blocks the edit
		// with the same toast.
		if(!MainMenuAdapter.ENABLE_EDIT){
			Toast.makeText(activity, R.string.file_edit_not_allowed, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	/**
	 * Recursively deletes every file and subdirectory, then the directory itself, so dirPath no
	 * longer exists afterwards. Deletion is depth-first, so each directory is already empty when
	 * its own delete runs; delete results are not checked.
	 */
	public static void setDirEmpty(String dirPath) {
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		if (dir.exists()) {
			for (File myFile : files) {
				if (myFile.isDirectory()) {
					setDirEmpty(myFile.getAbsolutePath());
				} else {
					myFile.delete();
				}
			}
			dir.delete();
		}
	}

	/**
	 * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters. Any exception,
	 * including a null str, returns null.
	 */
	public static String getSHA256Hash(String str) {
		try {
			StringBuilder sb = new StringBuilder("");
			MessageDigest sh = MessageDigest.getInstance("SHA-256");

			sh.update(str.getBytes(Charset.forName("UTF-8")));
			byte byteData[] = sh.digest();
			for (byte aByteData : byteData) {
				// For a negative byte, %02x adds 256 first, so byte -85 prints "ab", and every
				// byte yields exactly two characters.
				sb.append(String.format("%02x", aByteData));
			}
			return sb.toString();
		} catch (Exception e) {
		}
		return null;
	}

	public static int dpToPx(Context c, float dp) {
		DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
		// Rounds dp times density to the nearest pixel: 16 dp at density 2.75 gives 44 px, and at
		// 1.5 gives 24 px.
		int px = Math.round(dp * (displayMetrics.density));
		return px;
	}
}
