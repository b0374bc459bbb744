/*
 * Uploads local files and folders to an FTP server through one shared FTPClient, obtained via
 * getInstance. login stores host, user, password and port in static fields and classifies the
 * server from its greeting. reConnect reuses those fields to log in again and return to the last
 * working directory, and the path and upload methods fall back to it when a command throws.
 * setPath moves the client to a target folder, and upLoad sends a file or recurses through a
 * folder. The stop flag lets another thread halt a transfer mid-stream.
 */
package com.ralretec.ipdisk.autoupload;

import com.ralretec.ipdisk.publicfunc.Global;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.Util;

public class AutoUpload_FTPManager {
	public static String hostname;
	public static String id;
	public static String pw;
	public static int port;
	
	public static boolean getCharsetOK;
	public static String encoding;
	/**
	 * Server kind taken from the greeting: -1 unknown, 1 when a line contains "nas", 2 for "ns", 3
	 * otherwise. A value of 3 makes reConnect send OPTS UTF8 ON.
	 */
	public static int bIsNAS=-1;
	
	boolean supportMFMT = true;
	
	private static AutoUpload_FTPManager manager = null;
	private setOnStoppedListener stopped;
	
	private String path;
	
	/**
	 * Read by upLoad before each file and between 1 KB chunks; being private, it changes only
	 * through setStop.
	 */
	private boolean stop=false;
	
	public final String rootName = "ipDISK";
	public final String rootName1 = rootName + " ";
	
	
	public FTPClient client=new FTPClient();
	
	public AutoUpload_FTPManager(){}

	public int getPort(){
		return port;
	}
	
	public void setFtpPath(String path){
		this.path = path;
	}
	
	public String getFtpPath(){
		if(path == null)
			return "";
		path = path.replace("//", "/");
		return path;
	}
	
	public void setStopped(setOnStoppedListener stopped){
		this.stopped = stopped;
	}
	
	public void setStop(boolean stop){
		this.stop = stop;
	}
	
	public boolean getStop(){
		return this.stop;
	}
	
	public boolean login(String ftpHost,String ftpUserName,String ftpPass,int ftpPort) throws IOException{
		// Null arguments and port 0 keep the values from an earlier login, which lets reConnect
		// pass the stored fields straight back in.
		if(ftpHost != null)
			hostname = ftpHost;
		if(ftpUserName != null)
			id = ftpUserName;
		if(ftpPass != null)
			pw = ftpPass;
		if(ftpPort != 0)
			port = ftpPort;
		client.setDefaultPort(port);
		if(encoding != null && encoding.length() > 0)
			client.setControlEncoding(encoding);
		client.setConnectTimeout(1000 * 20);

		String strIP = Global.get_server_address_ipv4(hostname);
		client.connect(strIP!=null?strIP:hostname);
				
		client.setSoTimeout(15000);
		
		String[] sa = client.getReplyStrings();
		if(sa != null){
			StringBuffer buff = new StringBuffer();
			for(int i = 0;i<sa.length; i++){
				buff.append(sa[i]);
			}
		}
		
		// The greeting is classified only while bIsNAS is still -1 and getCharsetOK is false.
		if(!getCharsetOK && bIsNAS == -1 && sa!=null){
			for(int i=0; i<sa.length; i++){
				if(sa[i].toLowerCase().contains("nas")){
					bIsNAS=1;
					break;
				} else if(sa[i].toLowerCase().contains("ns")){
					bIsNAS=2;
					break;
				}
			}			
			if(bIsNAS==-1) bIsNAS=3;
		}
		
		// Set after connect, because connecting resets the client to active mode.
		client.enterLocalPassiveMode();
		
		return client.login(id, pw);
	}
	

	
	public static AutoUpload_FTPManager getInstance(){
		if(manager == null)
			manager = new AutoUpload_FTPManager();
		return manager;
	}
	
	public interface setOnStoppedListener{
		public void stopped(String str);
	}
		
	public void disconnect() {
			try {
				client.disconnect();
			} catch (IOException e) {
			}	
	}
	
	public void setPath(String pathname) throws IOException {
		
		String pwd = null;

		try{
			pwd = client.printWorkingDirectory();
		}catch(Exception e){				
			reConnect();
			pwd = client.printWorkingDirectory();
		}
		
		// Example: moving from working directory "/a/b" to "/a/c", both split into ["", "a", ...].
		// The matching prefix ends at index 1, so the client goes up 3 - 1 = 2 levels to the root
		// and then enters "a" and "c".
		String[] changes = pathname.split("/");
		int length = changes.length;
		
		
		String[] fromPwd;		
		if(pwd != null){			
			fromPwd = pwd.split("/");		
			int maxEquals = 0;
			if (fromPwd.length > length) {
				for (int i = 0; i < length; i++) {
					if (changes[i].equals(fromPwd[i])) {
						maxEquals = i;
						continue;
					}
					break;
				}
			} else {
				for (int i = 0; i < fromPwd.length; i++) {
					if (changes[i].equals(fromPwd[i])) {
						maxEquals = i;
						continue;
					}
					break;
				}
			}
			
			for (int i = 0; i < fromPwd.length - maxEquals; i++)
				client.changeToParentDirectory();
						
			for (int i = maxEquals; i < length; i++)
				client.changeWorkingDirectory(changes[i]);	
		}else{
			for(String s : changes)
				client.changeWorkingDirectory(s);
		}				
		path=pathname;
	}
	
	public String getPath() {
		if(path == null){
			path = "";
			// A missing or empty path shows as the root name with a trailing space, while "/"
			// yields the root name alone.
			return rootName1;
		} else if (path.isEmpty()) {
			return rootName1;
		} else if (path.equalsIgnoreCase("/")) {
			path = "";
		}
		
		return rootName + path;
	}
	
	@SuppressWarnings("resource")
	public boolean upLoad(File file, String ftpPath){
		if(stop)
			return false;
		
		String KEY = file.getName();

		try {
			// A folder is recreated remotely and walked recursively, with path tracking the
			// current remote folder. The folder call itself returns false whatever its children
			// do.
			if (file.isDirectory()) {	
				String dirPath = ftpPath + "/" + KEY;
				
				try {
					client.makeDirectory(KEY);
				} catch (Exception e) {
					reConnect();
					client.makeDirectory(KEY);
				}
				
				client.changeWorkingDirectory(KEY);
				String parentPath = path;
				path = dirPath;
				File[] files = file.listFiles();
				for (File f : files) {
					upLoad(f, dirPath);
				}
				client.changeToParentDirectory();
				path = parentPath;
				return false;
			} else {

				try {
					client.setFileType(FTPClient.BINARY_FILE_TYPE);
				} catch (Exception e) {
					reConnect();
					client.setFileType(FTPClient.BINARY_FILE_TYPE);
				}
				
				// A refused STOR gives a null stream, and the upload returns false.
				OutputStream dataOut = client.storeFileStream(KEY);
				if (dataOut == null)
					return false;
				BufferedOutputStream out = new BufferedOutputStream(dataOut);
				BufferedInputStream in = null;
				boolean completed = false;

				int isr = 0;
				byte[] buffer = new byte[1024];
				boolean aborted = false;
				try {
					in = new BufferedInputStream(
							new FileInputStream(file));
					while ((isr = in.read(buffer, 0, 1024)) != -1) {
						if(stop){
							aborted = true;
							break;
						}
						out.write(buffer, 0, isr);
					};

				} finally {
					Util.closeQuietly(out);
					Util.closeQuietly(in);

					// The transfer's final reply must be read after the stream closes, before the
					// client can take another command.
					completed = client.completePendingCommand();
				}
				if(!completed && !stop)
					return false;
				if(stop){					
					// Only a file cut short mid-stream is deleted from the server. A file that
					// finished before stop was seen is kept, but the call still returns false.
					if(aborted){
						try{
							client.deleteFile(KEY);							
						}catch(Exception e){
							
						}
					}
					return false;
				}
			}
			
		} catch (IOException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		}

		// 날짜 속성 유지
		if (supportMFMT && Global.preserveModified) {
			try
			{
				if (calendar == null)
				{
					calendar = Calendar.getInstance();
					calendar.setTimeZone(TimeZone.getTimeZone("UTC")); // FTP 서버에서는 UTC 기준
				}
				calendar.setTimeInMillis(file.lastModified());
				// Formats the local modified time in UTC as yyyyMMddHHmmss, so a lastModified of 0
				// becomes "19700101000000".
				String time = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", 
							calendar.get(Calendar.YEAR), 
							calendar.get(Calendar.MONTH)+1, 
							calendar.get(Calendar.DAY_OF_MONTH), 
							calendar.get(Calendar.HOUR_OF_DAY), 
							calendar.get(Calendar.MINUTE), 
							calendar.get(Calendar.SECOND));
				client.setModificationTime(ftpPath + "/" + KEY, time);
			}
			catch (Exception ignore)
			{
			}
		}

		return true;
	}

	Calendar calendar;

	public void reConnect() throws IOException{
		if(client != null)
			client.disconnect();
		login(hostname, id, pw, port);
		
		// OPTS UTF8 ON is re-sent after every reconnect, since a new session starts without it.
		if(!getCharsetOK && bIsNAS==3) client.sendCommand("OPTS UTF8 ON");
		
		client.changeWorkingDirectory(path);
	}

}
