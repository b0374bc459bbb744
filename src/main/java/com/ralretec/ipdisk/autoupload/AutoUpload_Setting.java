package com.ralretec.ipdisk.autoupload;

/*
 * 자동업로드 설정정보
 */

public class AutoUpload_Setting {

	
	/**
	 * Static, so it is shared by all instances. The service's onDestroy reads it to decide whether
	 * to restart.
	 */
	public static boolean bUseAutoUpload 	= false;	// 자동업로드 사용여부
	public boolean bOnlyWireless  					= false;	// 자동업로드시 와이파이에서만 업로드하는지의여부 
	public boolean bMoviefiles       				= false;	// 동영상도 업로드 할것인지
	public long iLastUpdateTimestamp 				= 0L;		// 갤러리에 관련된 마지막 업데이트 시간(현재시스템시간)
	public String strSerial         					= "";	// 자동업로드시의 NAS정보 시리얼

	public AutoUpload_Setting() {
		// 새 설정 객체를 만들면 공용 사용여부도 초기화된다.
		bUseAutoUpload = false;
	}
	
}
