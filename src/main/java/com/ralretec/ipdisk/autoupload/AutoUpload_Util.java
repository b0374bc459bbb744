package com.ralretec.ipdisk.autoupload;

import android.app.ActivityManager;
import android.content.Context;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralretec.ipdisk.login.EFMNas;
import com.ralretec.ipdisk.publicfunc.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide static state shared by the service, its worker thread and the screens. None of it
 * is synchronized.
 */
public class AutoUpload_Util {
	// 접속중인 NAS 정보
	public static String ConnInfo_Serial        = "";
	public static String ConnInfo_Userid        = "";
	public static String ConnInfo_Passwd        = "";
	public static String ConnInfo_Homeroot      = "";
	public static int ConnInfo_InputType        = 0;
	public static int ConnInfo_HttpPort         = 80;
	public static boolean ConnInfo_Support_AutoUpload = false;
	
	// 사용자가 저장한 NAS정보를 관리
	public static String Saved_Homeroot = "";
	public static int Saved_HttpPort = 80;
	public static int Saved_FtpPort = 21;
	public static EFMNas Saved_NasDeviceInfo;
	
	// 현재 접속된 타겟 NAS의 정보
	public static boolean CurrentlyConnectedNAS = false;
	public static String CurrentTargetName = "";
	
	// --------------------------------------------------
	// 자동업로드 시 표시할 내용
	// --------------------------------------------------
	public static final int AUTOUPLOAD_RUN_ADD_UPLOAD_FILE = 0;
	public static final int AUTOUPLOAD_RUN_INIT_UPLOAD = 1;
	public static final int AUTOUPLOAD_RUN_UPLOAD = 2;
	/**
	 * 10 keeps IDLE apart from GET, SET and SET_INIT (0 to 2), which ServiceStatus can also hold.
	 */
	public static final int AUTOUPLOAD_RUN_IDLE = 10;
	
	// --------------------------------------------------
	// 자동업로드 쓰레드를 실행시킬때 셋팅값 구별 
	// --------------------------------------------------
	public static final int AUTOUPLOAD_GET = 0;			// 자동업로드 설정값 변동(갤러리변화)
	public static final int AUTOUPLOAD_SET = 1;			// 자동업로드 설정값 변동(설정변화)
	public static final int AUTOUPLOAD_SET_INIT = 2;	// 자동업로드 설정값 변동(설정변화 + 리스트목록 초기화)
	
	// --------------------------------------------------
	// 자동업로드 실패 시 할수 있는 횟수 정의
	// --------------------------------------------------
	public static final int AUTOUPLOAD_FAIL_COUNT = 10;
	
	//  --------------------------------------------------
	// 쓰레드 구별
	// --------------------------------------------------
	public static Thread ServiceThread = null;
	
	//  --------------------------------------------------
	// 자동업로드 설정 변경여부
	// --------------------------------------------------
	public static boolean bAutoUploadChanged = false;
	
	// --------------------------------------------------
	// 현재 와이파이접속인지 데이터접속인지 구별
	// --------------------------------------------------
	public final static int CONN_NONE = 0;		// 접속안됨
	public final static int CONN_WIFI = 1;		// 와이파이
	public final static int CONN_LTE = 2;		// LTE 3G
	public static int PrevNetwork = CONN_NONE;
	public static int CurrentNetwork = CONN_NONE;
	
	// 자동업로드 서비스 구별
	public static int ServiceStatus = AUTOUPLOAD_GET;
	
	// 자동업로드 대상 파일 목록
	public static ArrayList<AutoUpload_FileInfo> mUploadList = null;
	
	// 자동업로드 설정정보
	public static AutoUpload_Setting AutoUpload_Setting = null;	
	
	// 컨텍스트
	public static Context mContext = null;
	
	public static ContentObserver m_contentObserver = null;
	
	public static final int QUERY_GETHOMEROOT = 1;
	
	public static boolean isServiceRunningCheck(Context context) {    
		
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);   
		
		// Integer.MAX_VALUE asks for every running service the system will report.
		List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
		 
		boolean bOnBackground = false;
		    
		// 실행중인 서비스 중 우리가 찾는 특정 서비스에 해당하는 대상이 있는지 검사
		for (int i = 0; i < serviceList.size(); i++)
		{
		    // 백그라운드 검색된 service의 class name 얻음
		    String strClass = serviceList.get(i).service.getClassName();
		     
		    // 특정 서비스에 해당하는 class name
		    String strCompareClass = "com.ralretec.ipdisk.autoupload.AutoUpload_Service";
		     
		    // 실행중인 서비스 목록 중 우리가 찾고자 하는 특정 서비스에 해당되는 대상을 찾았으면 검사 종료
		    if (strCompareClass.equals(strClass))
		    {
		        bOnBackground = true;
		        break;
		    }
		}
		 
		// 특정 서비스가 Background에서 실행되었는지 안되었는지?
		if (bOnBackground == true)
		{
		    return true;
		}
		else
		{
			return false;
		}
		 
	}     
	
	/**
	 * Creates the shared setting object on first use, then hands execute to the preference helper.
	 * After SET or SET_INIT the values are read back again, so the object mirrors what was stored.
	 */
	public static void AutoUploadSetting(Context context, int execute) {
		if (AutoUpload_Setting == null) {
			AutoUpload_Setting = new AutoUpload_Setting();
		}
		
		// execute 값에 따라 자동업로드 설정을 처리한다.
		Utils.auto_file_upload_setting_to_preference(context, execute, AutoUpload_Setting);
		
		// 설정을 변경한 경우에는 설정값을 다시 읽어온다.
		if (execute == AUTOUPLOAD_SET || execute == AUTOUPLOAD_SET_INIT) {
			Utils.auto_file_upload_setting_to_preference(context, AUTOUPLOAD_GET, AutoUpload_Setting);
		}
	}
	
	// 현재 접속된 네트워크가 Wlan or 3G인지 검색한다.																
	public static int getWhatKindOfNetwork(Context context){
		
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
	 	// A null active network means no connection and yields CONN_NONE.
	 	NetworkInfo netInfo 		   = connMgr.getActiveNetworkInfo();
		
	 	if (netInfo != null) {
	 		// Only WiFi and mobile are told apart. Any other active type also yields CONN_NONE,
	 		// which the service treats as disconnected.
	 		if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	 			// 현재 접속된 네트워크는 Wlan 네트워크이다.		
				return CONN_WIFI;
			} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				return CONN_LTE;		
			}		 	
		}	
	 
		return CONN_NONE;
	}
}
