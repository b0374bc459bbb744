/*
 * Holds one shared Apache Commons Net FTP session and uses it to browse, list, rename, delete,
 * count, upload and download entries on the server, both single items and whole folder trees.
 * Connection settings live in static fields, so reConnect can log in again with them. Alongside
 * the server's working directory the code keeps a logical folder path (path) and a workDir string.
 * The overridden client updates workDir on each successful directory change, and reConnect uses it
 * to return to that folder after a new login. Many operations catch a failure, call reConnect and
 * retry once. The recursive walks enter a folder, handle its entries and go back to the parent,
 * and the stop flag is checked before each file and between buffer chunks.
 */
package com.ralretec.ipdisk.publicfunc.network;

import android.media.MediaScannerConnection;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.Utils;
import com.ralretec.ipdisk.publicfunc.files.FileCount;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.io.Util;

public class FTPManager {
	/**
	 * Shared instance returned by getInstance, created on its first call.
	 */
	private static FTPManager manager;
	
	/**
	 * Cancellation flag read by upLoad, downLoad and fileCount. It stays set until setStop(false),
	 * so any later transfer returns false at once.
	 */
	private boolean stop = false;
	/**
	 * The four connection fields are static and shared. login overwrites one only when its
	 * argument is non-null (or the port is non-zero), so reConnect can replay the stored values.
	 */
	public static String hostname;
	public static String id;
	public static String pw;
	public static int port;
	/**
	 * Server kind guessed by login from the greeting: -1 not yet known, 1 a line contains "nas", 2
	 * a line contains "ns", 3 neither. reConnect sends OPTS UTF8 ON only for kind 3.
	 */
	public static int bIsNAS = -1;
	
	/**
	 * Passed to setControlEncoding on every login; any exception from that call is printed and the
	 * login goes on.
	 */
	public static String encoding;
	/**
	 * When true, login skips server-kind detection and reConnect skips the OPTS UTF8 ON command.
	 */
	public static boolean getCharsetOK = false;
	
	
	/**
	 * The folder the session was last moved to, so reConnect can return there. A login starts at
	 * the box's root "/", the folder the absolute paths here start from.
	 */
	private String workDir = "/";
	/**
	 * Client subclass that copies each successful directory change into workDir, so reConnect
	 * knows where the session was.
	 */
	public FTPClient client = new FTPClient() {
		@Override
		public boolean changeWorkingDirectory(String pathname) throws IOException {
			boolean changed = super.changeWorkingDirectory(pathname);
			if (changed && pathname != null)
				workDir = pathname.startsWith("/") ? pathname : (workDir.endsWith("/") ? workDir : workDir + "/") + pathname;
			return changed;
		}

		@Override
		public boolean changeToParentDirectory() throws IOException {
			boolean changed = super.changeToParentDirectory();
			if (changed)
				workDir = workDir.substring(0, Math.max(workDir.lastIndexOf('/'), 1));
			return changed;
		}
	};
	/**
	 * IPv4 address found at the last login, or null when the lookup returned none and the host
	 * name was used.
	 */
	public String mIPAddress;
	/**
	 * Logical folder path with "/" separators, set by setPath, setFtpPath, moveDir and initPath
	 * and read by getList, getViewerPath, getDepth and rePath. It is tracked apart from the
	 * server's working directory.
	 */
	private String path;
	/**
	 * Reused by upLoad to format modification times. It is created with the UTC zone on first use.
	 */
	Calendar calendar;
	
	/**
	 *  initial Path
	 */
	public void initPath(){
		path = "";
	}
	
	/**
	 *  getHost
	 */
	public String getHost(){
		return hostname;
	}
	
	/**
	 *  getID
	 */
	public String getID(){
		return id;
	}
	
	/**
	 *  getPW
	 */
	public String getPW(){
		return pw;
	}
	
	/**
	 *  getPort
	 */
	public int getPort(){
		return port;
	}
	
	
	/**
	 * setFtpPath
	 * set Pure path
	 * @param path
	 */
	public void setFtpPath(String path){		
		this.path = path;
	}
	
	/**
	 * Get Pure path
	 * @return path
	 */
	public String getFtpPath2(){
		if(path == null){
			return "";
		}
		// One pass of non-overlapping replacement, stored back into path: "a//b" becomes "a/b",
		// but "a///b" becomes "a//b".
		return path = path.replace("//", "/");
	}
	
	private onSendingListener sending;
	private onSendStartListener start;
	private onSendEndListener end;
	private setOnStoppedListener stopped;
	
	/**
	 * Receives the byte count sent so far for the current file. It is called only after at least
	 * 200 ms have passed since the previous call.
	 */
	public interface onSendingListener{
		void sending(long send);
	}
	
	/**
	 * Called before a folder is created or a file's bytes start. Uploads pass the local File with
	 * a null FTPFile, and downloads pass the reverse.
	 */
	public interface onSendStartListener{
		void sendStart(FTPFile ftpFile, File file, String subPath);
	}
	
	/**
	 * Called after a folder is created or after a file's copy loop ends, including when the loop
	 * stops because of cancellation.
	 */
	public interface onSendEndListener{
		void sendEnd();
	}
	
	public interface setOnStoppedListener{
		void stopped(String file);
	}
	
	
	public void setSending(onSendingListener sending){
		this.sending = sending;
	}
	
	public void setStart(onSendStartListener start){
		this.start = start;
	}
	
	public void setEnd(onSendEndListener end){
		this.end = end;
	}
	
	public void setStopped(setOnStoppedListener stopped){
		this.stopped = stopped;
	}
	
	
	/**
	 * sending
	 * @param send
	 */
	private void sending(long send){
		if(sending != null){
			this.sending.sending(send);
		}
	}
	
	/**
	 * sendStart
	 * @param ftpFile
	 * @param file
	 * @param subPath
	 */
	private void sendStart(FTPFile ftpFile, File file, String subPath){
		if(start != null){
			this.start.sendStart(ftpFile, file, subPath);
		}
	}
	
	/**
	 * sendEnd
	 */
	private void sendEnd(){
		if(end != null){
			this.end.sendEnd();
		}
	}
	
	/**
	 * stopped
	 * @param file
	 */
	private void stopped(String file){
		if(stopped != null){
			this.stopped.stopped(file);
		}
	}
	
	/**
	 * Set Stop
	 * @param stop
	 */
	public void setStop(boolean stop){
		this.stop = stop;
	}
	
	/**
	 * Get Stop
	 * @return
	 */
	public boolean getStop(){
		return this.stop;
	}
	
	/**
	 * Null arguments, or port 0, keep the stored values, and reConnect relies on this. Connect
	 * failures throw IOException; otherwise the result is the outcome of the FTP login.
	 */
	public boolean login(String hostname, String id, String pw, int port) throws IOException {
		if (hostname != null)
			FTPManager.hostname = hostname;
		if (id != null)
			FTPManager.id = id;
		if (pw != null)
			FTPManager.pw = pw;
		if (port != 0)
			FTPManager.port = port;
		// A fresh session starts at the server root, so workDir is reset before connecting.
		workDir = "/";

		try {			
			client.setControlEncoding(encoding);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		client.setDefaultPort(FTPManager.port);
		client.setConnectTimeout(15000);
		
		// If an IPv4 address is found for the host, the connection goes to that address; otherwise
		// it goes to the host name.
		String address = Global.get_server_address_ipv4(FTPManager.hostname);
		if(address != null)
			client.connect(address);
		else
			client.connect(FTPManager.hostname);
		mIPAddress = address;
		Global.ipv4Address = address;
		
		// setSoTimeout acts on the open socket, so it has to follow connect.
		client.setSoTimeout(15000);
		
		// 접속 직후(로그인 전)의 응답 메시지로 서버 종류(nas, ns, 기타)를 추정한다.
		final String[] replys = client.getReplyStrings();
		if(replys != null)
		{
			// The greeting lines are joined without separators before they are stored.
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < replys.length; i++)
			{
				sb.append(replys[i]);
			}
			Global.Charset_from_welcomeMessage = sb.toString();
		}
		if(!getCharsetOK)
		{
			if(bIsNAS == -1)
			{
				if(replys != null)
				{
					// The first line that matches decides the kind, and "nas" is tested before
					// "ns" on each line, e.g. "220 NAS ready" gives 1.
					for(int i = 0; i < replys.length; i++)
					{
						String item = replys[i].toLowerCase();
						if(item.contains("nas"))
						{
							bIsNAS = 1;	
							break;
						}
						// nas 문자열이 없는 서버는 ns 로 구분한다.
						else if(item.contains("ns"))
						{
							bIsNAS = 2;
							break;
						}
					}
					
					// not nas. Others.
					if(bIsNAS == -1)
						bIsNAS = 3;
				}
			}
		}
		
		// Commons Net resets the data connection mode to active on connect, so passive mode is set
		// after connecting.
		client.enterLocalPassiveMode();
		return client.login(FTPManager.id, FTPManager.pw);
	}
	
	
	/**
	 * 1 Instance
	 * @return manager
	 */
	public static FTPManager getInstance(){
		if(manager == null){
			manager = new FTPManager();
		}
		return manager;
	}
	
	/**
	 * disconnect
	 */
	public void disconnect(){
		// An IOException on disconnect is printed and swallowed.
		try {
			client.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Set Absolute Path
	 * @param filePath
	 * @throws IOException
	 */
	public void setPath(String filePath) throws IOException{
		String nowFtpPath;
		try {
			// If the pwd request fails, the code reconnects, which returns to workDir, and asks
			// again.
			nowFtpPath = client.printWorkingDirectory();	
		} catch (Exception e) {
			e.printStackTrace();
			reConnect();
			nowFtpPath = client.printWorkingDirectory();
		}
		// Both paths split into segments, e.g. "/a/b/c" gives "", "a", "b", "c". last ends as the
		// index of the last matching leading segment, scanning no further than the shorter array.
		String[] arrayFilePath = filePath.split("/");
		int last = 0;
		
		// compare nowPath and sent overPath
		if(nowFtpPath != null){
			String[] arrayNowFtpPath = nowFtpPath.split("/");
			if(arrayNowFtpPath.length > arrayFilePath.length){
				last = 0;
				for(int i = 0; i < arrayFilePath.length; i++){
					// if equal 
					if(arrayFilePath[i].equals(arrayNowFtpPath[i])){
						last = i;
						continue;
					}
					break;
				}
			}else{
				last = 0;
				for(int j = 0; j < arrayNowFtpPath.length; j++){
					// if equal 
					if(arrayFilePath[j].equals(arrayNowFtpPath[j])){
						last = j;
						continue;
					}
					break;
				}
			}
			// backward
			for(int k = 0; k < arrayNowFtpPath.length - last; k++){
				client.changeToParentDirectory();
			}
			// forward
			for(int m = last; m < arrayFilePath.length; m++){
				client.changeWorkingDirectory(arrayFilePath[m]);
			}
		// if first time...
		}else{
			// With no usable pwd reply, each segment is entered relative to the current directory.
			for(String item : arrayFilePath) {
				client.changeWorkingDirectory(item);
			}
		}
		// filePath is stored whether or not each directory change succeeded.
		this.path = filePath;
	}
	
	
	/**
	 * Get Absolute Path
	 * @return path
	 */
	public String getPath(){
		return this.path;
	}
	
	
	public final String rootName = "ipDISK";
	
	/**
	 * getViewerPath
	 * 
	 * @return
	 */
	public String getViewerPath(){
		// Builds the display path rootName plus the folder, e.g. path "/Music" gives
		// "ipDISK/Music". Offline mode uses Global.strCurrentPath; online mode uses path and
		// copies it into Global.strCurrentPath. A path of "/" is cleared to "", so the root shows
		// as "ipDISK", and the result is also kept in Global.ftpviewerPath.
		String ret = rootName;
		if(Global.bOfflineMode)
		{
			// Off line 모드에서는 Global.strCurrentPath 를 참조한다.
			if(Global.strCurrentPath == null || Global.strCurrentPath.length() == 0)
				Global.strCurrentPath = "";
			else
			{
				// 루트경로일때...
				if(Global.strCurrentPath.equalsIgnoreCase("/"))
					Global.strCurrentPath = "";
				
				ret = rootName + Global.strCurrentPath;
			}
		}
		else
		{
			if(path == null || path.length() == 0)
			{
				path = "";
				Global.strCurrentPath = "";
			}
			else
			{
				// 루트경로일때...
				if(path.equalsIgnoreCase("/"))
					path = "";
				
				Global.strCurrentPath = this.path;
				ret = rootName + this.path;
			}
		}

		Global.ftpviewerPath  = ret;
		return ret;
	}
	
	
	/**
	 * Get relative path
	 * @return pwd
	 * @throws IOException
	 */
	public String getPurePath() throws IOException{
		// Returns the server's working directory, or "" when the reply could not be parsed. Only
		// an IOException triggers the reconnect and retry.
		String pwd;
		try {
			pwd = client.printWorkingDirectory();
		} catch (IOException e) {
			e.printStackTrace();
			reConnect();
			pwd = client.printWorkingDirectory();
		}
		if(pwd != null){
			return pwd;
		}
		return "";
	}
	
	
	/**
	 * Set Filter
	 */
	public final FTPFileFilter filter = new FTPFileFilter() {
		@Override
		public boolean accept(FTPFile ftpFile) {
			if(ftpFile == null)
				return false;
			
			// 서버의 UTC 시간을 Local 시간으로 맞춘다.
			Calendar calendar = ftpFile.getTimestamp();
			if(!Global.bConnected_ipdisk_pc_server && calendar != null)
			{
				// Skipped when Global.bConnected_ipdisk_pc_server is set. Otherwise the parsed
				// calendar is switched to UTC, and its millisecond value is copied into a Calendar
				// in the device's default zone, which replaces the entry's timestamp.
				calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
				Calendar myCal = Calendar.getInstance();
				myCal.setTimeZone(TimeZone.getDefault());
				myCal.setTimeInMillis(calendar.getTimeInMillis());
				ftpFile.setTimestamp(myCal);
			}
			
			// ret is true for entries to reject, so the method returns its negation.
			boolean ret = (ftpFile.getName().equals(".") || ftpFile.getName().equals(".."));
			if(!Global.bShowHiddenFiles)
			{
				ret = ret || (ftpFile.getName().startsWith("."));
			}
			return !ret;
		}
	};
	
	
	/**
	 * Move to Upper Directory
	 * @return
	 * @throws IOException
	 */
	public FTPFile[] moveDir() throws IOException{
		// Moves up one level. "/a/b" gives last slash index 2, so path becomes "/a" and the code
		// enters "/a". "/a" gives index 0, so path becomes "" and the code enters "/". The new
		// folder is then listed through filter, with MLSD when supported.
		String checkPath = this.path;
		String findChar = "/";

		// 현재경로에서 제일 마지막 "/" 의 위치를 찾는다.
		int pathLength = checkPath.lastIndexOf(findChar);
		// 디스크의 루트경로("/")일경우 root 로 이동한다.
		if(pathLength != -1)
			this.path = this.path.substring(0, pathLength);
		try {
			if(pathLength == 0)
				client.changeWorkingDirectory("/");
			else
				client.changeWorkingDirectory(this.path);
			if(Global.bSupportMLSD)
				return client.mlistDir(null, filter);
			else
				return client.listFiles(null, filter);
				
		} catch (IOException e) {
			// reConnect first returns to workDir, and then the same directory change and listing
			// are repeated once.
			e.printStackTrace();
			reConnect();
			if(pathLength != 0)
				client.changeWorkingDirectory(this.path);
			else
				client.changeWorkingDirectory("/");
			if(Global.bSupportMLSD)
				return client.mlistDir(null, filter);
			else
				return client.listFiles(null, filter);
		}
	}

	
	
	/**
	 * moveDir
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public FTPFile[] moveDir(String name) throws IOException{
		// Joins path and name, then collapses doubled slashes: path "" with "a" gives "/a", and
		// "/a" with "b" gives "/a/b".
		String 
		filePath = this.path+"/"+name;	
		filePath = filePath.replace("//", "/");
		// A failed reconnect here is ignored, and the directory change below tries anyway.
		if(!client.isConnected()){
			try{
				reConnect();
			}catch(Exception e){}
		}
		try {
			// null means the server refused the folder. path changes only after a successful
			// change, and the listing itself is not retried.
			if(!client.changeWorkingDirectory(filePath)){
				return null;
			}
			this.path = filePath;
		} catch (Exception e) {
			e.printStackTrace();
			reConnect();
			if(!client.changeWorkingDirectory(filePath)){
				return null;
			}
			this.path = filePath;
		}
		if(Global.bSupportMLSD)
			return client.mlistDir(null, filter);
		else
			return client.listFiles(null, filter);
	}	
	
	/**
	 * getDepth
	 * @return
	 */
	public int getDepth() {
		// Counts the segments of path split on "/": "/a/b" gives "", "a", "b", so 3, and "" gives
		// 1. Offline mode uses the size of Global.arrOffDepsPath.
		int ret = 1;
		if(Global.bOfflineMode)
			ret = Global.arrOffDepsPath.size();
		else
		{
			if(path == null)
				ret = 1;
			else
			{
				String[] arrayPath = path.split("/");
				ret = arrayPath.length;
			}
		}
		return ret;
	}
	
	/**
	 * get root list
	 * @return list
	 */
	public List<FTPFile> getRootList(){ 
		// Clears path, probes server features, goes to "/" and lists it. Returns null if the
		// probes fail, or if listing fails both before and after a reconnect.
		initPath();		
		// ftp 서버가 MLSD 를 지원하는지를 체크한다.
		try {
			// Any reply other than 500 or 502 to this probe counts as MLSD support. A 500 or 502
			// falls back to the FEAT list. These flags are only ever set to true here.
			int mlsdReply = client.sendCommand("MLSD *");
			if(mlsdReply != 500 && mlsdReply != 502)
			{
				Global.bSupportMLSD = true;
			}
			else
			{
				if(client.hasFeature("MLST") || client.hasFeature("MLSD"))
					Global.bSupportMLSD = true;
			}

			// Any reply other than 500 sets Global.supportMFMT, which lets upLoad copy local
			// modification times.
			if(client.sendCommand("MFMT *") != 500){
				Global.supportMFMT = true;
			}

			
			client.changeWorkingDirectory("/");
			
		} catch (IOException e1) {
			
			
			return null;
		}
		// Arrays.asList returns a fixed-size list that wraps the listing array.
		try {
			if(Global.bSupportMLSD)	
				return Arrays.asList(client.mlistDir(null, filter));
			else
				return Arrays.asList(client.listFiles(null, filter));
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// workDir is "/" at this point, so the reconnect lands back at the root before the
			// retry.
			reConnect();
			if(Global.bSupportMLSD)	
				return Arrays.asList(client.mlistDir(null, filter));
			else
				return Arrays.asList(client.listFiles(null, filter));
		} catch (IOException e2) {
			e2.printStackTrace();
			return null;
		}	
	}
	
	
	/**
	 * getList
	 * @return arrayList
	 */
	public List<FTPFile> getList(){
		// Lists path itself instead of the current directory, retrying once after a reconnect. Any
		// other failure gives an empty ArrayList, so the result is not null but may be fixed-size
		// or growable.
		try {
			if(Global.bSupportMLSD)	
				return Arrays.asList(client.mlistDir(path,filter));
			else
				return Arrays.asList(client.listFiles(path,filter));
		} catch (IOException e) {
			try {
			reConnect();
				if(Global.bSupportMLSD)	
					return Arrays.asList(client.mlistDir(path,filter));
				else
					return Arrays.asList(client.listFiles(path,filter));
			} catch (IOException e1) {
			}catch(Exception ex){
				
			}
		}
		catch(Exception e){
		}
		return new ArrayList<FTPFile>();
	}


	
	/**
	 * make directory
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public boolean makeDir(String name) throws IOException{
		try {
			// The name is taken relative to the server's current working directory.
			return client.makeDirectory(name);
		} catch (Exception e) {
			e.printStackTrace();
			reConnect();
			return client.makeDirectory(name);
		}
	}
	
	
	/**
	 * delete file
	 * @param arrayPath
	 * @return
	 * @throws IOException
	 */
	public boolean delFile(String[] arrayPath) throws IOException{
		// The last element is the target, and the earlier elements are folders entered one by one
		// from the current directory. Example: "a", "b", "x.txt" enters a and b, deletes x.txt,
		// then goes up twice. Because i is kept outside the loop, the retry resumes at the segment
		// that failed. A folder counts as removed only when RMD replies 250.
		boolean result = false;
		int i = 0;
		try {
			for(; i < arrayPath.length -1; i++){
				client.changeWorkingDirectory(arrayPath[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reConnect();
			for(; i < arrayPath.length -1; i++){
				client.changeWorkingDirectory(arrayPath[i]);
			}
		}
		try {
			FTPFile[] ls;
			if(Global.bSupportMLSD)
				ls = client.mlistDir(null, filterCurPrePath);
			else
				ls = client.listFiles(null, filterCurPrePath);
			
			for(FTPFile file : ls){
				if(file.getName().equals(arrayPath[arrayPath.length-1])){
					if(file.isFile()){
						result = client.deleteFile(arrayPath[arrayPath.length-1]);
					}else{
						if(client.rmd(arrayPath[arrayPath.length-1]) == 250){
							result = true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reConnect();
			FTPFile[] ls;
			if(Global.bSupportMLSD)
				ls = client.mlistDir(null, filterCurPrePath);
			else
				ls = client.listFiles(null, filterCurPrePath);
			for(FTPFile file : ls){
				if(file.getName().equals(arrayPath[arrayPath.length-1])){
					if(file.isFile()){
						result = client.deleteFile(arrayPath[arrayPath.length-1]);
					}else{
						if(client.rmd(arrayPath[arrayPath.length-1]) == 250){
							result = true;
						}
					}
				}
			}
		}		
		for(int j = 0; j < arrayPath.length -1; j++){
			client.changeToParentDirectory();		
		}	
		return result;
	}
	
	/**
	 * rename
	 * @param filename
	 * @param rename
	 * @return
	 * @throws IOException
	 */
	public boolean rename(String filename, String rename) throws IOException{
		// Searches the current folder listing for filename and returns false when nothing matches.
		FTPFile[] ls;
		try {
			if(Global.bSupportMLSD)
				ls = client.mlistDir(null, filter);
			else
				ls = client.listFiles(null, filter);
			
			for(FTPFile file : ls){
				// 현재폴더 목록과 비교해나간다.
				if(file.getName().equals(filename)){
					// 파일의경우 확장자도 포함하여 name 을 지정해 준다.
					int dotIndex = file.isFile() ? filename.lastIndexOf(".") : -1;
					// The extension comes from the last dot of the old name: renaming "a.tar.gz"
					// to "b" gives "b.gz", and folders take the new name unchanged.
					return client.rename(filename, dotIndex == -1 ? rename : rename + filename.substring(dotIndex));
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			reConnect();
			if(Global.bSupportMLSD)
				ls = client.mlistDir(null, filter);
			else
				ls = client.listFiles(null, filter);
			
			for(FTPFile file : ls){
				// 현재폴더 목록과 비교해나간다.
				if(file.getName().equals(filename)){
					// As on the first try, a file keeps its extension: renaming "a.txt" to "b"
					// yields "b.txt".
					if(file.isFile())
					{
						// 파일의경우 확장자도 포함하여 name 을 지정해 준다.
						String orgName = file.getName();
						String ext = "";
						int dotIndex = orgName.lastIndexOf(".");
						if(dotIndex != -1)
						{
							ext = orgName.substring(dotIndex, orgName.length());
							return client.rename(filename, rename + ext);
						}
						else
						return client.rename(filename, rename);
					}
					else
						return client.rename(filename, rename);
				}
			}
		}
		return false;
	}	
	
	
	/**
	 * deepDirectory
	 * @param ftpFile
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public List<String[]> deepDirectory(FTPFile ftpFile, String[] path) throws IOException {
		// Returns path arrays in pre-order, starting with the given folder. Example: ["d"] holding
		// file f1 and subfolder s with file f2 gives [d], [d,f1], [d,s], [d,s,f2]. If the folder
		// cannot be entered, only [path] comes back.
		FTPFile[] ls;	
		List<String[]> arr = new ArrayList<String[]>();
		arr.add(path);
		boolean entered;
		try {
			entered = client.changeWorkingDirectory(ftpFile.getName());
		} catch (Exception e) {
			e.printStackTrace();
			reConnect();
			entered = client.changeWorkingDirectory(ftpFile.getName());
		}	
		if(!entered)
			return arr;
		if(Global.bSupportMLSD)
			ls = client.mlistDir(null, filterCurPrePath);
		else
			ls = client.listFiles(null, filterCurPrePath);
		// filterCurPrePath keeps hidden entries, so the walk sees every child except "." and "..".
		for(FTPFile file : ls){
			String[] arrayFile = new String[path.length+1];
			for(int i = 0; i < path.length; i++){
				arrayFile[i] = path[i];
			}
			if(file.isFile()){
				arrayFile[path.length] = file.getName(); // ---> delFile
				arr.add(arrayFile);
			}else{
				arrayFile[path.length] = file.getName(); // ---> Directory
				arr.addAll(deepDirectory(file, arrayFile));
			}
		}
		// Goes back up so the caller's working directory is unchanged after each recursion level.
		client.changeToParentDirectory();
		return arr;
	}
	
	/**
	 * Drops only "." and "..". It keeps hidden names and leaves timestamps alone, which is why the
	 * recursive walks use it.
	 */
	public final FTPFileFilter filterCurPrePath  = new FTPFileFilter(){
		@Override
		public boolean accept(FTPFile ftpFile) {
			return !(ftpFile.getName().equals(".") || ftpFile.getName().equals(".."));
		}	
	};
	
	
	/**
	 * upLoad
	 * @param localFile
	 * @param ftppath
	 * @return
	 */
	public boolean upLoad(File localFile, String ftppath){
		// The upload goes into the server's current working directory. ftppath is only passed to
		// listeners, used to build child paths and used as the MFMT target folder.
		if(stop)
			return false;
		
		String fileName = localFile.getName();
		BufferedOutputStream outStream = null;
		BufferedInputStream inStream = null;
		try {
			if(localFile.isDirectory()){
				String subPath = ftppath+"/"+fileName; 
				sendStart(null, localFile, ftppath);
				try {
					// The result of makeDirectory is ignored, so a folder that already exists is
					// simply entered.
					client.makeDirectory(fileName);
				} catch (Exception e) {
					e.printStackTrace();
					reConnect();
					client.makeDirectory(fileName);
				}
				sendEnd();
				if(!client.changeWorkingDirectory(fileName))
					return false;
				File[] list = localFile.listFiles();
				for(File item : list){
					// Each child's result is ignored, and the folder returns true once its
					// children have been tried.
					upLoad(item, subPath);
				}
				client.changeToParentDirectory();
				// The working directory is back at the parent on return.
				return true;
			}
			boolean fileCanceled = false;
			try {
				// Binary type, so bytes are stored unchanged.
				client.setFileType(FTPClient.BINARY_FILE_TYPE);
			} catch (Exception e) {
				reConnect();
				client.setFileType(FTPClient.BINARY_FILE_TYPE);
			}
			// Null means the server refused the store command, so no data is sent.
			OutputStream remoteStream = client.storeFileStream(fileName);
			if(remoteStream == null)
				return false;
			outStream = new BufferedOutputStream(remoteStream);
			inStream = new BufferedInputStream(new FileInputStream(localFile));
			byte[] buffer = new byte[1024];
			int read = 0;
			sendStart(null, localFile, ftppath);
			long lastTime = System.currentTimeMillis();
			long lastUploadPosition = 0;
			
			while((read = inStream.read(buffer, 0, buffer.length)) != -1){
				if (stop) {
					fileCanceled = true;
					break;
				}
				outStream.write(buffer, 0, read);
				lastUploadPosition += read;
				
				long curTime = System.currentTimeMillis();
				// Progress is reported only when 200 ms or more have passed since the last report.
				// This throttles the callbacks but does not slow the copy.
				if(curTime - lastTime >= 200)
				{
					lastTime = curTime;
					sending(lastUploadPosition);
				}
			}
			sendEnd();
			// Commons Net requires the data stream to be closed before completePendingCommand
			// reads the final transfer reply. The fields are nulled so the finally block does not
			// close them again.
			outStream.close();
			outStream = null;
			inStream.close();
			inStream = null;
			boolean completed = client.completePendingCommand();
			
			if (stop) {
				// 작업이 취소된 상태임
				if(fileCanceled)
				{
					// 파일 작업중 취소가 된 것이므로, 유효하지 않은 파일이다. 업로드로 생성된 리모트 파일을 삭제해 준다.
					try{
						client.deleteFile(fileName);
					}catch(Exception e){}
				}
				
				return false;
			}
			
			if(!completed)
				return false;
			
			// 업로드 시 수정된 시간을 로컬 파일과 같게 변경
			if(Global.supportMFMT && Global.preserveModified)
			{
			    try{
					if(calendar == null)
					{
						calendar = Calendar.getInstance();
						calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
					}
					// Formatted as UTC in the form yyyyMMddHHmmss, e.g. lastModified 0 gives
					// "19700101000000". Failures here are ignored, and the upload still counts as
					// done.
					calendar.setTimeInMillis(localFile.lastModified());
					String dateAndTime = ftppath+"/"+fileName;							
					String utcModifiedTimeStamp = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d",
				        (calendar.get(Calendar.YEAR)),
				        (calendar.get(Calendar.MONTH) + 1),
				        (calendar.get(Calendar.DAY_OF_MONTH)),
				        (calendar.get(Calendar.HOUR_OF_DAY)),
				        (calendar.get(Calendar.MINUTE)),
				        (calendar.get(Calendar.SECOND)));
					client.setModificationTime(dateAndTime, utcModifiedTimeStamp);
				}
				catch(Exception ex)
				{
					
				}
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closes any stream still open after an early return or an exception.
			Util.closeQuietly(outStream);
			Util.closeQuietly(inStream);
		}
		return true;
	}
	
	
	
	/**
	 * Download a file
	 * @param fileData
	 * @param path
	 * @return
	 */
	public boolean downLoad(FTPFile fileData, String path, boolean bSDcard){
		if(stop)
			return false;
		
		if(fileData == null)
			return false;
		
		// -1 marks a missing timestamp, so the local file's modification time is then left
		// unchanged.
		long fileDate = fileData.getTimestamp() != null ? fileData.getTimestamp().getTimeInMillis() : -1;
		String fileName = fileData.getName();
		
		// The cleaned name is used only on the device side. Server calls still use
		// fileData.getName().
		for( int i = 0; i < Utils.checkList.length; ++i ) {
			fileName = fileName.replace(Utils.checkList[i], "□");
		}
		
		// Rejects names that do not resolve strictly below path, e.g. ".." or ".", so nothing is
		// written outside the target folder.
		if(!isInsideFolder(path, fileName))
			return false;
		
		BufferedOutputStream writer = null;
		BufferedInputStream reader = null;
		File f = null;
		DocumentFile document_dest = null;
		boolean fileCanceled = false;
		
		try {
			if(fileData.isDirectory()){
				sendStart(fileData, null, path);
				// bSDcard selects the DocumentFile route through Global.ext_manager; otherwise a
				// plain File is used.
				if(bSDcard)
				{
					DocumentFile document = Global.ext_manager.getDocumentFile(path);
					if(document != null)
					{
						document.createDirectory(fileName);
					}
				}
				else
					new File(path+"/"+fileName).mkdir();
				sendEnd();
				
				boolean entered;
				try {
					entered = client.changeWorkingDirectory(fileData.getName());
				} catch (Exception e) {
					e.printStackTrace();
					reConnect();
					entered = client.changeWorkingDirectory(fileData.getName());
				}
				if(!entered)
					return false;
				
				FTPFile[] ls;
				if(Global.bSupportMLSD)
					ls = client.mlistDir(null, filterCurPrePath);
				else
					ls = client.listFiles(null, filterCurPrePath);
				
				for(FTPFile fileList : ls){
					downLoad(fileList, path+"/"+fileName, bSDcard);
				}
				client.changeToParentDirectory();
				
				// Its entries are fetched recursively into path/fileName, and the working directory
				// goes back to the parent.
				return true;
			}
			f =  new File(path+"/"+fileName);
			try {
				client.setFileType(FTPClient.BINARY_FILE_TYPE);
			} catch (Exception e) {
				e.printStackTrace();
				reConnect();
				client.setFileType(FTPClient.BINARY_FILE_TYPE);
			}
			// A null stream from the server is only detected at the first read, which then fails
			// and returns false.
			reader = new BufferedInputStream(client.retrieveFileStream(fileData.getName()));
			
			if(bSDcard)
			{
				OutputStream output = null;
				DocumentFile document2 = Global.ext_manager.getDocumentFile(path);
				if(document2 != null)
				{
					// Reuses an existing document with the same name, so its content is
					// overwritten instead of a second file being added.
					document_dest = document2.findFile(fileName);
					if(document_dest == null)
					{
						document_dest = document2.createFile(null, fileName);
					}
				}
				
				if(document_dest != null)
				{
					output = Global.ext_manager.mContext.getContentResolver().openOutputStream(document_dest.getUri());
					if(output != null)
						writer = new BufferedOutputStream(output);
				}
			}
			else
				writer = new BufferedOutputStream(new FileOutputStream(f));
		}
		catch (Exception e)
		{
			try{
				if(reader != null)
					reader.close();
			}catch(Exception e1){}
			return false;
		}
		// No writable destination could be opened, so the server stream is closed and nothing is
		// copied.
		if(writer == null){
			try {
				reader.close();
			}
			catch (Exception e)
			{
			}
			return false;
		}
		try {
			byte[] buffer = new byte[1024];
			int read = 0;
			sendStart(fileData, null, path);
			long lastTime = System.currentTimeMillis();
			long lastDownPosition = 0;
			while((read = reader.read(buffer, 0, buffer.length)) != -1){
				if (stop) {
					// 작업이 취소된 상태임
					fileCanceled = true;
					break;
				}
				writer.write(buffer, 0, read);
				lastDownPosition += read;
				
				long curTime = System.currentTimeMillis();
				if(curTime - lastTime >= 200)
				{
					lastTime = curTime;
					sending(lastDownPosition);
				}
				
			}
			sendEnd();
			try{
				writer.close();
				writer = null;
			}catch(Exception e){}
			try{
				reader.close();
				reader = null;
			}catch(Exception e){}
			// Called after both streams are closed, to read the transfer's final reply. Its result
			// is not checked.
			client.completePendingCommand();
			
			if(fileCanceled)
			{
				// 파일 작업중 취소가 된 것이므로, 유효하지 않은 파일이다. 다운로드로 생성된 로컬 파일을 삭제해 준다.
				try
				{
					if(bSDcard)
					{
						if(document_dest != null)
						{
							document_dest.delete();
						}
					}
					else
					{
						f.delete();
					}
				}catch(Exception e){}
			}
			else
			{
				// Only a completed download gets the server timestamp. This is applied through the
				// File path even in the SD card case.
				if(fileDate >= 0)
					f.setLastModified(fileDate);
			}
			
			// 다운로드가 끝난 이미지, 비디오, 오디오 파일은 media scan 을 한다.
			String ext = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.getExtension(fileName));
			if(!stop && ext != null && (ext.startsWith("image/") || ext.startsWith("video/") || ext.startsWith("audio/")))
			{
				String subPath = path;
				
				// Example: "/sdcard/Download" becomes Global.internalSDCardPath plus "/Download"
				// before it is passed to the media scanner.
				if(subPath.startsWith("/sdcard"))
					subPath = subPath.replace("/sdcard", Global.internalSDCardPath);
				
				String mediaPath = subPath + "/" + fileName;
		        MediaScannerConnection.scanFile(Global.CtxMainAct, new String[] { mediaPath }, null, null);
			}
				
		}
		catch (Exception e)
		{
			// Any failure during the copy returns false. The finally block still closes whatever
			// stream remains.
			return false;
		}
		finally
		{
			// Stream 의 리소스를 닫기 위해 finally 에서 처리한다.
			try{
				if(writer != null)
					writer.close();
			}catch(Exception e){}
			try{
				if(reader != null)
					reader.close();
			}catch(Exception e){}
		}	
		return true;
	}
	
	/**
	 * Checks that name resolves to an entry inside the base folder
	 * @param base
	 * @param name
	 * @return
	 */
	private static boolean isInsideFolder(String base, String name){
		// Both paths are resolved with getCanonicalPath. Example: base "/x/d" with "a.txt" gives
		// "/x/d/a.txt", which starts with "/x/d/" and is inside; ".." resolves to "/x" and is
		// rejected.
		if(base == null || name == null || name.length() == 0)
			return false;
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(base, name).getCanonicalPath();
			// The trailing separator stops "/x/dd" from counting as inside "/x/d". The length
			// check rejects a name that resolves to the base itself.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix) && targetPath.length() > prefix.length();
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * fileCount
	 * @param fileData
	 * @param fileCount
	 * @return
	 */
	public FileCount fileCount(FTPFile fileData, FileCount fileCount) throws IOException{
		// Adds to the given totals and returns the same object. Each file adds 1 and its size, and
		// each folder adds 1 before its children are added. Example: a folder with files of 10 and
		// 20 bytes gives count 3 and size 30. Entries that are neither file nor folder, such as
		// links, add nothing, and stop returns the totals so far.
		if(stop || client == null){
			return fileCount;
		}
		FTPFile[] ls;
		if(fileData.isFile()){
			fileCount.filecount++;
			fileCount.filesize += fileData.getSize();
			return fileCount;
		}else if(fileData.isDirectory()){
			fileCount.filecount++;
			try {
				client.changeWorkingDirectory(fileData.getName());
			} catch (Exception e1) {
				reConnect();
				if(client != null)
					client.changeWorkingDirectory(fileData.getName());
			}
			if(Global.bSupportMLSD)
				ls = client.mlistDir(null, filterCurPrePath);
			else
				ls = client.listFiles(null, filterCurPrePath);
			
			for(FTPFile directory : ls){
				fileCount = fileCount(directory, fileCount);
			}
			client.changeToParentDirectory();
		}
		return fileCount;
	}
	
	
	/**
	 * reConnect
	 * @throws IOException
	 */
	public void reConnect() throws IOException{
		// workDir is saved before login resets it to "/", so the session can go back to the same
		// folder afterwards. The login result is not checked.
		String dir = workDir;
		if(client != null)
		{
			client.disconnect();
		}
		login(hostname, id, pw, port);
		if (!getCharsetOK && bIsNAS == 3)
			client.sendCommand("OPTS UTF8 ON");
		
		client.changeWorkingDirectory(dir);
	}
	
	/**
	 * rePath
	 * @throws IOException
	 */
	public void rePath() throws IOException{
		// Unlike reConnect alone, this goes on to the logical path, which may differ from the last
		// server folder.
		reConnect();
		client.changeWorkingDirectory(path);
	}
	
}
