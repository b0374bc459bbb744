/*
 * Gathers static helpers used across the app: plain-text HTTP fetches with ten-second timeouts, a
 * network-type check, SharedPreferences readers and writers, file-name and size formatting,
 * screen-scaled layout sizes, directory-first list sorting, and Korean initial-consonant lookup.
 * The preference helpers use separate files: a general one named by PreferencesName, plus files
 * for upload paths, auto-login, manual settings and the chooser flag. Each setter commits
 * synchronously. ftpSort and fileSort split a list into directories and files, order each group
 * with FTPSort or FileSort, and return the directories first.
 */
package com.ralretec.ipdisk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class Utils {
	public static final String strAvailableChar = "abcdefghijklmnopqrstuvwxyz";
	public static final String PreferencesName = "IpDisk";
	public static final String PreferenceName_auto_login = "auto_login_nas";
	public static final String PreferenceName_upload_path = "upload_path";
	public static final String PreferenceName_manual = "manual_info";
	public static final String PreferenceName_default_app_list = "default_app_always_ask";


	/**
	 * These are the values returned by checkNetWork.
	 */
	public static final int NETSTATE_NOCONNECT = 0;
	public static final int NETSTATE_WIFI = 1;
	public static final int NETSTATE_3G = 2;
	public static final int NETSTATE_OTHER = 3;

	public static final int TYPE_NONE = 3;
	public static final int TYPE_MOVIE = 4;
	public static final int TYPE_IMAGE = 5;
	public static final int TYPE_SOUND = 6;
	public static final int TYPE_TXT = 7;

	/**
	 * stringFilter reports the first of these strings found in a name.
	 */
	public static String[] checkList = { "?", ":", "*", "/", "\"", "\\", "|" };

	/**
	 * Reads the whole response one byte at a time and appends each byte as one char. Connecting
	 * and reading each time out after 10000 ms, and the stream is closed even if reading throws.
	 */
	public static String getStringResult(String urlstr) throws Exception {
		URL url = new URL(urlstr);
		URLConnection urlConnection = url.openConnection();
		urlConnection.setConnectTimeout(10000);
		urlConnection.setReadTimeout(10000);
		InputStream input = urlConnection.getInputStream();
		StringBuffer sb = new StringBuffer();
		int b;
		try {
			while ((b = input.read()) != -1)
				sb.append(String.valueOf((char) b));
		} finally {
			input.close();
		}
		return sb.toString();
	}
	public static String getNetStringResult(String _url)
			throws IOException {
		URL url = new URL(_url);
		URLConnection urlConnection = url.openConnection();
		urlConnection.setConnectTimeout(10000);
		urlConnection.setReadTimeout(10000);
		InputStream input = urlConnection.getInputStream();
		StringBuffer sb = new StringBuffer();
		int b;
		try {
			while ((b = input.read()) != -1)
				sb.append(String.valueOf((char) b));
		} finally {
			input.close();
		}
		// Works like getStringResult, except that surrounding whitespace such as a trailing
		// newline is trimmed and only IOException is declared.
		String result = sb.toString().trim();
		return result;
	}

	public static int checkNetWork(Context _con) {
		int result = NETSTATE_NOCONNECT;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) _con
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			boolean is3g = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
			boolean iswifi = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();

			// No active network gives NETSTATE_NOCONNECT, and this is the only path that returns
			// it.
			if (info == null)
				return result;
			// An active network that is neither mobile nor Wi-Fi gives NETSTATE_OTHER. When both
			// are connected or connecting, mobile is checked first and wins.
			if ((is3g | iswifi) == false) {
				return NETSTATE_OTHER;
			} else {
				if (is3g)
					return NETSTATE_3G;
				else if (iswifi)
					return NETSTATE_WIFI;
				else {
					return NETSTATE_OTHER;
				}
			}
		} catch (NullPointerException ne) {
			// getNetworkInfo returns null for a network type the device lacks. The dereference
			// then throws, and the result is NETSTATE_OTHER.
			return NETSTATE_OTHER;
		}
	}
	
	/**
	 * 프리퍼런스 설정
	 * 
	 * @param values
	 *            	: 프리퍼런스 설정 값 목록
	 */
	public static void setPreferences(Context _context, String _name, HashMap<String, ?> values) {
		SharedPreferences preferences = _context.getSharedPreferences(_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		Object[] keys = values.keySet().toArray();

		for (int i = 0; i < keys.length; i++) {
			String key = (String) keys[i];
			// Each value is written with the putter that matches its exact boxed class, and a
			// value of any other class, for example Double, is not written. All keys are saved in
			// one commit.
			if (values.get(key).getClass().getName().equals(String.class.getName())) {
				editor.putString(key, (String) values.get(key));
			} else if (values.get(key).getClass().getName().equals(Integer.class.getName())) {
				editor.putInt(key, (Integer) values.get(key));
			} else if (values.get(key).getClass().getName().equals(Float.class.getName())) {
				editor.putFloat(key, (Float) values.get(key));
			} else if (values.get(key).getClass().getName().equals(Long.class.getName())) {
				editor.putLong(key, (Long) values.get(key));
			} else if (values.get(key).getClass().getName().equals(Boolean.class.getName())) {
				editor.putBoolean(key, (Boolean) values.get(key));
			}
		}
		editor.commit();
	}
	/**
	 * 프리퍼런스 얻어오기
	 * 
	 * @param inputPreferences
	 *            	: 프리퍼런스 이름 목록
	 * @return String[] : 얻어낸 프리퍼런스 값들
	 */
	public static String[] getPreferences(Context _context, String _name, String[] inputPreferences) {
		SharedPreferences preferences = _context.getSharedPreferences(_name, Context.MODE_PRIVATE);
		for (int i = 0; i < inputPreferences.length; i++) {
			// Fills the caller's array in place, replacing each key with its stored string, or an
			// empty string when the key is absent. It returns that same array, so the keys are
			// gone after the call.
			inputPreferences[i] = preferences.getString(inputPreferences[i], "");
		}
		return inputPreferences;
	}
	
	/**
	 * 수동설정 정보값 읽기
	 * @param _context
	 * @param inputPreferences
	 * 		: 수동설정 이름 목록
	 */
	public static String[] getPrefereces_manual(Context _context, String[] inputPreferences) {
		SharedPreferences preferences = _context.getSharedPreferences(PreferenceName_manual, Context.MODE_PRIVATE);
		for (int i = 0; i < inputPreferences.length; i++) {
			inputPreferences[i] = preferences.getString(inputPreferences[i], "");
		}
		return inputPreferences;
	}

	/**
	 * 수동설정 정보값 저장
	 * 
	 * @param _context
	 * @param _key
	 * @param _value
	 */
	public static void setPreference_manual(Context _context, String _key, String _value) {
		SharedPreferences preferences = _context.getSharedPreferences(
				PreferenceName_manual, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(_key, _value);
		editor.commit();
	}

	/**
	 * 업로드 경로 설정값 저장
	 * 
	 * @param _context
	 * @param _serial
	 * @param _uploadPath
	 */
	public static void setPreference_uploadPath(Context _context, String _serial,
			String _uploadPath) {
		SharedPreferences preferences = _context.getSharedPreferences(
				PreferenceName_upload_path, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The path is stored under the serial itself, while the enabled flag is stored under the
		// serial plus "_enabled"; both are in the upload-path file.
		editor.putString(_serial, _uploadPath);
		editor.commit();
	}

	/**
	 * 업로드 경로 설정값 읽기
	 * 
	 * @param _context
	 * @param _serial
	 * @return
	 */
	public static String getPreference_uploadPath(Context _context, String _serial) {
		SharedPreferences preferences = _context.getSharedPreferences(
				PreferenceName_upload_path, Context.MODE_PRIVATE);
		return preferences.getString(_serial, "");
	}

	/**
	 * 업로드 경로를 사용할것인지 현재 경로를 사용할것인지 설정값 저장
	 * @param _context
	 * @param _serial
	 * @param _bEnable
	 */
	public static void enablePreference_uploadPath(Context _context, String _serial,
			boolean _bEnable) {
		SharedPreferences preferences = _context.getSharedPreferences(
				PreferenceName_upload_path, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(_serial+"_enabled", _bEnable);
		editor.commit();
	}
	
	/**
	 * 업로드 경로에 저장된 설정값 읽기 현재/지정경로 중 지정이 되어있는지 현재 경로가 선택되어있는지.
	 * @param _context
	 * @param _serial
	 * @return
	 */
	public static boolean getPrefrence_uploadPath_Enabled(Context _context,
			String _serial) {
		SharedPreferences preferences = _context.getSharedPreferences(
				PreferenceName_upload_path, Context.MODE_PRIVATE);
		// Defaults to false, so a serial that was never enabled counts as using the current path.
		return preferences.getBoolean(_serial+"_enabled", false);
	}

	/**
	 * 자동로그인 NAS정보 설정값 저장
	 * 
	 * @param _context
	 * @param _serial
	 */
	public static void setAutoLoginNAS(Context _context, String _serial) {
		SharedPreferences preferences = _context.getSharedPreferences(
						PreferenceName_auto_login, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("autologin_nas", _serial);
		editor.commit();
	}

	/**
	 * 자동로그인 NAS정보 설정값 읽기
	 * 
	 * @param _context
	 * @return
	 */
	public static String getAutoLoginNAS(Context _context) {
		SharedPreferences preferences = _context.getSharedPreferences(
				PreferenceName_auto_login, Context.MODE_PRIVATE);
		return preferences.getString("autologin_nas", "");
	}

	/**
	 * 외부의 파일을 열 때 어플리케이션 선택창에 항시 선택할것인지의 여부를 저장
	 * @param _context
	 * @param _bAlways
	 */
	public static void setAskMeEveryTime(Context _context, boolean _bAlways) {
		SharedPreferences preferences = _context.getSharedPreferences(PreferenceName_default_app_list,
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("showAlwaysAppList", _bAlways);
		editor.commit();
	}
	/**
	 * 외부의 파일을 열 때 어플리케이션 선택창에 항시 선택할것인지의 여부를 읽음.
	 * @param _context
	 * @return
	 */
	public static boolean getAskMeEveryTime(Context _context) {
		SharedPreferences preferences = _context.getSharedPreferences(PreferenceName_default_app_list,
						Context.MODE_PRIVATE);
		// Defaults to false when nothing has been saved.
		return preferences.getBoolean("showAlwaysAppList", false);
	}
	
	public static String stringFilter(String str, String... add) {
        String pattern = "";
        // checkList is searched first, and its first match is returned. Only when nothing there
        // matches are the extra strings checked, in order. For "a:b" the result is ":", and an
        // empty result means nothing matched.
        for (String check : checkList) {
            if (str.contains(check)) {
                pattern = check;
                return pattern;
            }
        }

        if (add != null) {
            for (String check : add) {
                if (str.contains(check)) {
                    pattern = check;
                    break;
                }
            }
        }
        return pattern;
    }
	
	public static String getExtension(String file_name) {
		file_name = file_name.toLowerCase();
		int endIndex = file_name.lastIndexOf(".");
		// Returns everything after the last dot, lowercased. "Photo.JPEG" gives "jpeg" and
		// "archive.tar.gz" gives "gz", while a name ending in a dot gives an empty string.
		if (endIndex != -1) {
			String extension = file_name.substring(endIndex + 1, file_name.length());
			return extension;
		} else {
			return "";
		}
	}
	
	/**
	 * 파일의 크기를 byte에서 GB/MB/KB 단위 문자열로 변환한다.
	 * 
	 * @param filesize
	 *            : 파일의 크기
	 * @return 변환된 파일의 크기
	 */
	public static String changFilesize(Long filesize) {
		// Results are whole units from integer division, with strict greater-than bounds. For
		// example, 1610612736 bytes gives 1GB, exactly 1048576 bytes gives 1024KB, and 1024 bytes
		// or fewer give 0.1KB.
		if (filesize > 1073741824)
			return String .valueOf(filesize / 1024 / 1024 / 1024) + "GB";
		else if (filesize > 1048576)
			return String .valueOf(filesize / 1024 / 1024) + "MB";
		else if (filesize > 1024)
			return String .valueOf(filesize / 1024) + "KB";
		else
			return "0.1KB";
	}

	/**
	 * 뷰의크기를 기기의 해상도에 맞게 변경
	 * 
	 * @param activity
	 *            변경할 뷰가 위치한 액티비티
	 * @param lp
	 *            변경할 뷰의 레이아웃 파라미터
	 * @param margin
	 *            기본 해상도(480X800)환경에서 변경할 뷰의 마진값
	 * @param width
	 *            기본 해상도(480X800)환경에서 변경할 뷰의 넓이
	 * @param height
	 *            기본 해상도(480X800)환경에서 변경할 뷰의 높이
	 * @return 해상도에 맞게 x,y,width,height값들이 모두 변경된 레이아웃파라미터
	 */
	public static ViewGroup.LayoutParams changeSize(Activity activity, ViewGroup.LayoutParams lp, int[] margin, int width, int height) {
		// Sizes are given for a 480x800 screen. Each is multiplied by the screen-to-design ratio
		// on its axis and by the display density, then rounded by adding 0.5 before truncation. On
		// a 720x1280 screen with density 2, a width of 100 becomes 100 * 1.5 * 2 + 0.5, which
		// truncates to 300.
		float scale = activity.getResources().getDisplayMetrics().density;
		float hfixer = (float) activity.getWindowManager().getDefaultDisplay().getHeight() / 800;
		float wfixer = (float) activity.getWindowManager().getDefaultDisplay().getWidth() / 480;

		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so they pass through unscaled.
		if (width != -1 && width != -2)
			width = (int) (width * wfixer * scale + 0.5f);
		if (height != -1 && height != -2)
			height = (int) (height * hfixer * scale + 0.5f);

		lp.height = height;
		lp.width = width;

		// Margins are applied only when exactly four are given, in left, top, right, bottom order.
		// Horizontal margins scale by the width ratio and vertical ones by the height ratio, and
		// any other LayoutParams type keeps its margins.
		if (margin != null && margin.length == 4) {
			if (lp instanceof LinearLayout.LayoutParams) {
				((LinearLayout.LayoutParams) lp).leftMargin = (int) (margin[0] * wfixer * scale + 0.5f);
				((LinearLayout.LayoutParams) lp).topMargin = (int) (margin[1] * hfixer * scale + 0.5f);
				((LinearLayout.LayoutParams) lp).rightMargin = (int) (margin[2] * wfixer * scale + 0.5f);
				((LinearLayout.LayoutParams) lp).bottomMargin = (int) (margin[3] * hfixer * scale + 0.5f);
			} else if (lp instanceof RelativeLayout.LayoutParams) {
				((RelativeLayout.LayoutParams) lp).leftMargin = (int) (margin[0] * wfixer * scale + 0.5f);
				((RelativeLayout.LayoutParams) lp).topMargin = (int) (margin[1] * hfixer * scale + 0.5f);
				((RelativeLayout.LayoutParams) lp).rightMargin = (int) (margin[2] * wfixer * scale + 0.5f);
				((RelativeLayout.LayoutParams) lp).bottomMargin = (int) (margin[3] * hfixer * scale + 0.5f);
			} else if (lp instanceof FrameLayout.LayoutParams) {
				((FrameLayout.LayoutParams) lp).leftMargin = (int) (margin[0] * wfixer * scale + 0.5f);
				((FrameLayout.LayoutParams) lp).topMargin = (int) (margin[1] * hfixer * scale + 0.5f);
				((FrameLayout.LayoutParams) lp).rightMargin = (int) (margin[2] * wfixer * scale + 0.5f);
				((FrameLayout.LayoutParams) lp).bottomMargin = (int) (margin[3] * hfixer * scale + 0.5f);
			}
		}
		return lp;
	}
	
	public static List<FTPFile> ftpSort(List<FTPFile> list, int sortType) {
		List<FTPFile> flist = new ArrayList<FTPFile>();
		List<FTPFile> dlist = new ArrayList<FTPFile>();
		for (FTPFile f : list) {
			if (f.isDirectory())
				dlist.add(f);
			else
				flist.add(f);
		}
		try {
			// A size sort orders directories by name, while every other sort type is applied to
			// both groups alike.
			if (sortType == FTPSort.TYPE_SIZE) 	Collections.sort(dlist, new FTPSort(FTPSort.TYPE_NAME));
			else 								Collections.sort(dlist, new FTPSort(sortType));
		} catch (IllegalArgumentException e) {
			// If a sort throws IllegalArgumentException, it is logged and that group is still
			// included in the result.
			e.printStackTrace();
		}
		try {
			Collections.sort(flist, new FTPSort(sortType));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// Directories come first, followed by files, in a new list; the input list is left as it
		// was.
		dlist.addAll(flist);
		return dlist;
	}

	public  static List<File> fileSort(List<File> list, int sortType) {
		List<File> flist = new ArrayList<File>();
		List<File> dlist = new ArrayList<File>();
		for (File f : list) {
			if (f.isDirectory())
				dlist.add(f);
			else
				flist.add(f);
		}

		// Uses the same grouping as ftpSort, but a sort exception is not caught here and reaches
		// the caller.
		if (sortType == FileSort.TYPE_SIZE) 	Collections.sort(dlist, new FileSort(FileSort.TYPE_NAME));
		else									Collections.sort(dlist, new FileSort(sortType));
		Collections.sort(flist, new FileSort(sortType));
		dlist.addAll(flist);
		return dlist;
	}
	
	public static String fromUritoLocalPath(Uri contentUri, Activity act) {
        String[] proj = { MediaStore.Images.Media.DATA };
        // Takes the DATA column of the first row the media store returns for the URI.
        Cursor cursor = act.managedQuery(contentUri, proj, null, null, null );         
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
	
	/**
	 * Holds the 19 initial consonants in Unicode order, so an index computed from a syllable maps
	 * straight to its consonant.
	 */
	public static final String firstSounds = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
	public static char getFirstElement(char korean){
		 char result = 0;

		 try {
		  // A consonant already in the list is returned as is. A precomposed syllable maps by
		  // (code - 44032) / 588, since each initial covers 588 syllables: '나' is 45208, giving
		  // 1176 / 588 = 2, the index of ㄴ. Any other character returns 0.
		  int pos = firstSounds.indexOf(korean);
		  if(pos != -1) result = firstSounds.charAt(pos);
		  // 완성형 한글 음절에서 초성 위치를 계산
		  else if(korean >= '가' && korean <= '힣') result = firstSounds.charAt((korean - 44032) / 588);

		  return result;
		 } catch(Exception ex) { return 0; } 
	}
}
