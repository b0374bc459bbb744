/*
 * Helpers for automatic work on saved NAS entries: they load the entries from SQLite, open a
 * logged-in FTP session for one entry, and list remote or local directories. getFTPFileList uses
 * the FTPClient that login_to_nas stores in the entry, so a login returning 0 must come first. For
 * entries with input type 0, login first asks a lookup server for the FTP and HTTP endpoints. If
 * that server cannot be reached, it falls back to the last known IP, and then it probes the NAS
 * charset.
 */
package com.ralretec.ipdisk.auto;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralretec.ipdisk.login.EFMNas;
import com.ralretec.ipdisk.login.LoginActivity_DBHelper;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class AutoApiChannel {
	/**
	 * Base URL of the lookup; the entry's nas_addr is appended as the user id.
	 */
	private static final String ipdiskurl = "http://www.ipdisk.co.kr/myipdisk/myipdisk.php?userid=";
	
	public static void getNASList(Context context, ArrayList<EFMNas> mNasList)
	{
		// The caller's list is cleared, so its contents are replaced rather than added to.
		if(!mNasList.isEmpty()) {
			mNasList.clear();
		}
			
		LoginActivity_DBHelper helper = new LoginActivity_DBHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
        
        Cursor cursor = db.rawQuery("select * from NAS_SERVER_LIST order by _id", null);
        
        if(cursor!=null &&  cursor.getCount() > 0)
        {
        	// Rows are read in _id order, and setData turns each row into an EFMNas. The cursor
        	// and the database are closed afterwards.
        	cursor.moveToFirst();
        	
        	do
        	{

        		EFMNas nas = new EFMNas();
    			nas.setData(cursor);
    			
        		mNasList.add(nas);
        		
        	}while(cursor.moveToNext());
        }
        
        if(cursor != null) {
        	cursor.close();
        }
        
        db.close();
	}
	
	public static int login_to_nas(EFMNas connInfo) {
    	String hostname;
    	String encoding;
    	int port;
    	boolean prev_data = false;
    	if(connInfo.nas_inputtype == 0) {
    		//서버에서 NAS 주소 정보 받기
        	//리턴값은 ftp://RouterExternalIP:WAN_FTPPort\nhttp://RouterExternalIP:HTTPPort
        	String resultString = null;
        	// These fields are reset so that any early failure leaves the port and the encoding at
        	// -1.
        	connInfo.ipdisk_ftp_port = -1;
        	connInfo.nas_encoding = -1;
        	try {
        		resultString = Utils.getNetStringResult(ipdiskurl + connInfo.nas_addr);
        		// The server replies "nouser" or "reserveduser" for unknown ids; the caller then
        		// gets -2.
        		if(resultString.equals("nouser") || resultString.equals("reserveduser")){
        			return -2;
        		}
        	}catch (IOException e) {
        		//서버 접속 실패. 서버가 다운되었거나 네트워크에 접속이 실패된 경우 마지막 정보로 추정을 시도한다.
        		if(connInfo.prev_ddns == null || connInfo.prev_ddns.equalsIgnoreCase(connInfo.nas_addr) == false || connInfo.prev_ip == null) {
        			// There is no fallback when no previous IP is cached or the cached DDNS name
        			// belongs to a different nas_addr.
        			return -1;	// 실패
        		}
        		//최후의 prev 정보로 접속을 시도한다.
        		resultString = String.format(Locale.getDefault(), "ftp://%s:%d", connInfo.prev_ip, connInfo.prev_ftp_port) + "\n" + 
								String.format(Locale.getDefault(), "http://%s:%d", connInfo.prev_ip, connInfo.prev_http_port);
				// Marks the reply as built from cache, so the charset probe and the FTP connect
				// use prev_ip directly instead of resolving a name.
				prev_data = true;
        	}
        	String[] split = resultString.split("\n");
        	if(split.length < 2)
        		return -1;
        	String ftpinfo = split[0];
        	String httpinfo = split[1];
        	int httpport = -1;
        	int fport = ftpinfo.lastIndexOf(':');
        	if(fport == -1)
        		return -1;

        	try {
        		port = Integer.parseInt(ftpinfo.substring(fport+1));
        	}catch (Exception e) {
        		return -1;
        	}

        	fport = httpinfo.lastIndexOf(':');
        	if(fport != -1) {
        		try {
        			// The HTTP port is optional. If parsing fails it stays -1, and the charset
        			// probe is skipped.
        			httpport = Integer.parseInt(httpinfo.substring(fport+1));
        		}catch (Exception e) {
				}
        	}
        	String encname=null;
    		if(httpport > 0)
    		{
    			try {
    				if(prev_data == true)
    					encname = Utils.getStringResult("http://" + connInfo.prev_ip + ":" + httpport + "/ftp_charset");
    				else
    					encname = Utils.getStringResult("http://" + connInfo.nas_addr + ".ipdisk.co.kr:" + httpport + "/ftp_charset");
    			}catch (Exception e) {
    				encname = null;
    			}

    		}
    		else
    		{
    			encname = null;
    		}

    		// Any reported charset other than UTF-8 sets nas_encoding to 1. When there is no
    		// answer, UTF-8 and 0 are used.
    		if(encname!=null)
    		{
    			encoding = encname;
    			if(!encoding.equalsIgnoreCase("UTF-8"))
    				connInfo.nas_encoding = 1;
    			else
    				connInfo.nas_encoding = 0;

    		}else
        	{
        		encoding = "UTF-8";
        		connInfo.nas_encoding = 0;
        	}
        	hostname = ftpinfo;
    	}else {
    		// For manual entries the stored host and port are used as given, and encoding flag 0
    		// means UTF-8 while any other value means EUC-KR.
    		port = connInfo.nas_ftpport;
    		hostname = connInfo.nas_addr;
    		connInfo.hostname = connInfo.nas_addr;

    		if(connInfo.nas_encoding == 0)
    			encoding = "UTF-8";
    		else
    			encoding = "EUC-KR";
    	}
    	int retval = -1;
    	// A port of zero or below skips the connection, and the method returns -1.
    	if(port > 0) {
    		connInfo.ipdisk_ftp_port = port;
        	if(connInfo.mClient != null) {
        		//이놈이 살아있다면 먼저 해제한다
        		if(connInfo.mClient.isConnected()) {
        			// A still-connected older client is disconnected before it is replaced, so its
        			// socket is not left open.
        			try {connInfo.mClient.disconnect(); } catch(Exception e) {}
        		}
        	}
    		connInfo.mClient = new FTPClient();
    		try {
    			connInfo.mClient.setDefaultPort(port);
    			// ipdisk 주소 입력용 보정: "ftp://host:port" 에서 host 만 남긴다
    			if(connInfo.nas_inputtype == 0) {
    				hostname = hostname.substring(6).split(":")[0];
    				connInfo.hostname = hostname;
    			}
    			String server = hostname;
    			if(prev_data == true)
    				server = connInfo.prev_ip;
    			else {
					// An IPv4 address resolved from the name is preferred; if none is found, the
					// hostname is passed to connect unchanged.
					String ip_ipv4 = Global.get_server_address_ipv4(hostname);
					if(ip_ipv4 != null)
						server = ip_ipv4;
				}
    			// The connect timeout must be set before connect. The socket timeout and passive
    			// mode are set only after it.
    			connInfo.mClient.setConnectTimeout(15000);
    			connInfo.mClient.setControlEncoding(encoding);
        		connInfo.mClient.connect(server);
        		connInfo.mClient.setSoTimeout(15000);
        		connInfo.mClient.enterLocalPassiveMode();
        		// The method returns 401 for a rejected login and 0 on success. Any exception
        		// leaves retval at -1.
        		if (!connInfo.mClient.login(connInfo.nas_usrid, connInfo.nas_usrpw)) {
        			// 로그인 실패
        			retval = 401;
        		}else
        			retval = 0;
    		}catch(Exception ex) {
    		}
    	}
    	//실패하면 FTP 연결 먼저 해제해주기.
    	if(port > 0 && retval != 0) {
			// After any failed attempt, a client that is still connected is disconnected and
			// removed from the entry.
			if(connInfo.mClient.isConnected()) {
				try { connInfo.mClient.disconnect(); }catch(Exception e) {}
				connInfo.mClient = null;
			}
    	}
    	return retval;	// -1 접속 실패, -2 사용자 없음, 401 ID/PW 오류
    }
	
	public static FTPFile[] getFTPFileList(EFMNas nas, String path) {
		FTPFile[] f = null;
    	try{
    		// Any exception, including one raised when mClient is null, makes the method return
    		// null.
    		f = nas.mClient.listFiles(path);
    	}catch (Exception e) {
    		f = null;
		}
    	return f;
    }
    
    public static File[] getLocalFileList(String path){
    	File[] f = null;
    	try{
    		// listFiles gives null for a path that is not a directory or cannot be read, and a
    		// thrown exception also yields null.
    		f = new File(path).listFiles();
    	}catch(Exception e) {
    		f = null;
		}
    	return f;
    }
}
