/*
 * Wraps one Apache Commons Net FTPClient behind a shared instance created lazily, and keeps the
 * connection credentials in static fields so reConnect can log in again after an I/O failure.
 * Navigation methods keep a logical path string in step with the server's working directory. The
 * client subclass records every accepted directory change in workDir, so a reconnect can return to
 * the same folder. Most operations try once, then reconnect and retry once on an exception.
 * Uploads, downloads and counts walk folders by changing into each one and back to its parent,
 * checking the stop flag and reporting progress through optional listeners.
 */
package com.ralretec.ipdisk.manager;

import com.ralretec.ipdisk.Login;
import com.ralretec.ipdisk.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.Util;

public class FTPManager {

	/**
	 * Read by login and reConnect: while false, login detects the server type and reConnect may
	 * switch UTF-8 on.
	 */
	public static boolean getCharsetOK = false;
	
	/**
	 * Shared by all instances; login overwrites them only from non-null, non-zero arguments, which
	 * lets reConnect pass the stored values back in.
	 */
	public static String hostname;
	public static String id;
	public static String pw;
	public static int port;
	
	// -1: not yet detected, 1/2: NAS-type server from welcome message, 3: other server
	public static int bIsNAS = -1;
	/**
	 * Passed to setControlEncoding on every login; a failure there is only printed.
	 */
	public static String encoding;

	private static FTPManager manager;

	/**
	 * Checked at the start of upLoad, downLoad and fileCount and before each transfer chunk; it
	 * stays set until setStop(false).
	 */
	private boolean stop=false;
	/**
	 * Logical remote path used by getPath, getList, moveDir and rePath; plain client directory
	 * changes do not update it, unlike workDir.
	 */
	private String path;
	/**
	 * The folder the session was last moved to, so reConnect can return there. A login starts at
	 * the box's root "/", the folder the absolute paths here start from.
	 */
	private String workDir = "/";
	public FTPClient client;
	private onSendStartListener start;
	private onSendingListener sending;
	private onSendEndListener end;
	private setOnStopedListener stoped;
	/**
	 * Set back to 0 by startcount and fileCount, and raised once per second by the count thread.
	 */
	public int count;
	
	public final String rootnaem = "ipDISK";
	public final String rootnaem1 = "ipDISK ";

	public FTPManager() {
		// Only a change the server accepts updates workDir, so a refused change leaves the
		// recorded folder unchanged.
		client = new FTPClient() {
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
	}


	public interface onSendingListener {
		/**
		 * Receives the running byte total of the current file, not the size of the last chunk.
		 */
		public void sending(long bytes);
	}

	public interface onSendStartListener {
		/**
		 * Downloads pass the remote entry with local null; uploads pass the local file with
		 * remote2 null.
		 */
		public void sendStart(org.apache.commons.net.ftp.FTPFile remote2,
				File local, String remotePath);
	}

	public interface onSendEndListener {
		public void sendEnd();
	}

	public interface setOnStopedListener {
		/**
		 * Called with the file name when the stop flag interrupts a transfer.
		 */
		public void stoped(String filename);
	}

	/**
	 * An empty path is shown by getPath as the root.
	 */
	public void initPath(){
		this.path = "";
	}
	
	public String getHost() {
		return hostname;
	}
	
	
	public String getID() {
		return id;
	}
	
	
	public String getPW() {
		return pw;
	}
	
	
	public int getPort() {
		return port;
	}
	
	
	public void setFtpPath(String path){
		this.path = path;
	}
	
	
	/**
	 * Every "//" is collapsed and the result stored back, so "/a//b" becomes "/a/b".
	 */
	public String getFtpPath() {
		if(this.path==null){
		return "";
		}
		else{
		this.path=this.path.replace("//","/");
		}
		return this.path;
	}
	
	public void setSending(onSendingListener l) {
		this.sending = l;
	}

	public void setStart(onSendStartListener l) {
		this.start = l;
	}

	public void setEnd(onSendEndListener l) {
		this.end = l;
	}


	/**
	 * These helpers forward to a listener only when one is set, so transfers run without listeners
	 * too.
	 */
	private void sending(long current) {
		if (this.sending != null) {
			this.sending.sending(current);
		}
	}


	private void sendStart(org.apache.commons.net.ftp.FTPFile remote2,
			File local, String remotePath) {
		if (this.start != null) {
			this.start.sendStart(remote2, local, remotePath);
		}
	}

	private void sendEnd() {
		if (this.end != null) {
			this.end.sendEnd();
		}
	}
	
	private void stoped(String filename) {
		if(this.stoped != null){
			this.stoped.stoped(filename);
		}
	}
	
	public void setStoped(setOnStopedListener l) {
		this.stoped = l;
	}
	
	public void setStop(boolean bStop) {
		this.stop = bStop;
	}
	
	public boolean getStop() {
		return this.stop;
	}


	/**
	 * Connects with a 20-second connect timeout and a 15-second read timeout, keeps the welcome
	 * text, detects the server type on the first login only, and returns the server's login
	 * result.
	 */
	public boolean login(String host, String _id, String _pw, int _port)
			throws IOException {
		
		if(host!=null) hostname=host;
		if(_id !=null ) id= _id;
		if(_pw!=null ) pw =_pw;
		if(_port!=0) port = _port;
		workDir = "/";



		try {
			client.setControlEncoding(encoding);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// connect(hostname) is given no port, so this default decides which port is used.
		client.setDefaultPort(port);

		client.setConnectTimeout(20 * 1000);
        client.connect(hostname);

        client.setSoTimeout(15000);
		// The welcome reply lines are joined with no separator and published for Login to read.
		String[] lists = client.getReplyStrings();
		if(lists != null)
		{
			StringBuffer allnotice = new StringBuffer();
			for (int i=0 ; i<lists.length ; i++)
				allnotice.append(lists[i]);
			Login.mCharset_from_welcomeMessage = allnotice.toString();
		}

		// detect the server type once from the welcome message
		if( getCharsetOK == false && bIsNAS == -1 && lists != null) 
		{
			// Each line is checked for "nas" before "ns", and the first line matching either wins;
			// a line reading "NAS server" gives 1.
			for (int i=0 ; i<lists.length ; i++)
			{
				if(lists[i].toLowerCase().contains("nas"))
				{
					bIsNAS = 1;
					break;					
				}
				if(lists[i].toLowerCase().contains("ns"))
				{
					bIsNAS = 2;
					break;					
				}
			}
		
			// No match gives 3, so bIsNAS is no longer -1 and detection is not repeated on later
			// logins.
			if(bIsNAS==-1)
			{
				bIsNAS = 3;
			}
		}
		

		// Passive mode is set before login and applies to every later data transfer.
		client.enterLocalPassiveMode();

		boolean login = client.login(id, pw);

		return login;
	}

	
	
	public static FTPManager getInstance() {
		if (manager == null) {
			manager = new FTPManager();
		}
		return manager;
	}

	 
	/**
	 * An IOException while disconnecting is only printed.
	 */
	public void disconnect() {
		try {
			client.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds how many leading segments the current directory shares with the target, climbs up,
	 * then descends. From "/a/b/c" to "/a/x": index ends at 1, so it climbs 3 times to "/" and
	 * enters "a" and then "x".
	 */
	public void setPath(String path) throws IOException {


		String nowpath = null;
		try {
			nowpath = client.printWorkingDirectory();

		} catch (Exception e) {
			e.printStackTrace();
			reConnect();
			nowpath = client.printWorkingDirectory();
		}


		String[] paths = path.split("/");

		if (nowpath != null) {
			String[] nows = nowpath.split("/");

			// index of the last path segment shared with the current directory
			int index =0;

			if (nows.length > paths.length) {
				for (int i = 0; i < paths.length; i++) {
					if (!paths[i].equals(nows[i]))
						break;
					index = i;
				}
			} else {
				for (int i = 0; i < nows.length; i++) {
					if (!paths[i].equals(nows[i]))
						break;
					index = i;
				}
			}

			for (int i = 0; i < nows.length - index; i++) {
				client.changeToParentDirectory();
			}

			for (int i = index; i < paths.length; i++) {
				client.changeWorkingDirectory(paths[i]);
			}

		} else {
			for (String docvv: paths) {
				client.changeWorkingDirectory(docvv);
			}
		}
		// The requested path is stored as given; the results of the directory changes above are
		// not checked.
		this.path = path;
	}

	/**
	 * Display form: null or "" gives "ipDISK " with a trailing space; "/" resets path to "" and
	 * gives "ipDISK"; "/a" gives "ipDISK/a".
	 */
	public String getPath() {
		if (this.path == null) {
			this.path = "";
			return "ipDISK ";
		}
		if(this.path.length() == 0)
			return "ipDISK ";
		else if(this.path.equalsIgnoreCase("/"))
			this.path="";
		return "ipDISK"+path;

	}


	/**
	 * Returns the server's working directory, or "" when the server returns none.
	 */
	public String getPurePaht() throws IOException {
		String nowpath = null;
		try {
			nowpath = client.printWorkingDirectory();
		} catch (IOException e) {
			e.printStackTrace();

			reConnect();
			nowpath = client.printWorkingDirectory();
		}

		if(nowpath==null) nowpath="";
		return nowpath;
	}


	/**
	 * Looks up originalName in the current directory listing. A file keeps its extension, so
	 * "report.txt" renamed to "final" becomes "final.txt". Folders and files without a dot take
	 * newName as given. Returns false when no entry matches.
	 */
	public boolean rename(String originalName, String newName)
			throws IOException {

		boolean re = false;
		FTPFile[] files = null;
		
		try {
			files = client.listFiles();

			for (FTPFile ftpFile : files) {
				if (ftpFile.getName().equals(originalName)) {
					if (ftpFile.isFile()) {
						String fname = ftpFile.getName();
						int pos = fname.lastIndexOf(".");
						if (pos ==-1) {
							re = client.rename(originalName, newName);
		
						} else {
							// keep the original file extension
							String end = fname.substring(pos, fname.length());
							re = client.rename(originalName, newName + end);
						}
					} else {
						re = client.rename(originalName, newName);
					}
					return re;
				}
			}
		} catch (Exception e) {
			
			e.printStackTrace();

			reConnect();
			
			files = client.listFiles();

			for (FTPFile ftpFile : files) {
				if (ftpFile.getName().equals(originalName)) {
					if (ftpFile.isFile()) {
						String fname = ftpFile.getName();
						int pos = fname.lastIndexOf(".");
						if (pos ==-1) {
							re = client.rename(originalName, newName);
		
						} else {
							String end = fname.substring(pos, fname.length());
							re = client.rename(originalName, newName + end);
						}
					} else {
						re = client.rename(originalName, newName);
					}
					return re;
				}
			}
		}

		
		return re;

	}

	/**
	 * Counts the segments of path: "/a/b" gives 3 and "" gives 1.
	 */
	public int getDepth() {
		if (this.path == null)
			return 1;
		return this.path.split("/").length;
	}

	/**
	 * Moves up one level and lists it: "/a/b" becomes "/a", and "/a" has its slash at 0, so path
	 * becomes "" and the server goes to "/".
	 */
	public FTPFile[] moveDir() throws IOException {
		FTPFile[] files=null;

		int pos = path.lastIndexOf("/");
		if (pos != -1)
			path = path.substring(0, pos);

		// a parent at position 0 means the server root
		try {
			client.changeWorkingDirectory(pos == 0 ? "/" : path);
			
			files = client.listFiles();
		} catch (IOException e) {
			e.printStackTrace();
			reConnect();
			client.changeWorkingDirectory(pos == 0 ? "/" : path);
			
			files = client.listFiles();
		}
		return files;
	}
	
	/**
	 * Enters a child of the logical path: "/a" plus "b" gives "/a/b", and "" plus "b" gives "/b"
	 * once "//" is collapsed. Returns null and leaves path unchanged when the server refuses the
	 * change.
	 */
	public FTPFile[] moveDir(String name) throws IOException {
		FTPFile[] files=null;

		String temppath = path+"/"+name;
		temppath = temppath.replace("//","/");

		
		// Reconnects first when the control connection has dropped, ignoring any failure; the
		// retry below still applies.
		if(!client.isConnected()){
			try{
			reConnect();
			} catch(Exception e){}
		}
		
		try {
			boolean zzn_test = client.changeWorkingDirectory(temppath);
			
			if(zzn_test==false)
				return files;
			
			path = temppath;
		} catch (Exception e) {
			e.printStackTrace();

			
			reConnect();
			boolean zzn_test = client.changeWorkingDirectory(temppath);
			
			if(zzn_test==false)
				return files;
			
			path = temppath;
		}
		files = client.listFiles();
		return files;
	}

	/**
	 * Resets the logical path and lists the server root. Returns null when the change to "/" fails
	 * or when listing fails again after a reconnect. The list has a fixed size.
	 */
	public List<FTPFile> getRootList() {
		
		List<FTPFile> list = null;
		
		initPath();
		try {
			client.changeWorkingDirectory("/");
		} catch (IOException e1) {
			return list;
		}
		
		try{
			list = Arrays.asList(client.listFiles());
		} catch (IOException e) {
			e.printStackTrace();
			try{
				reConnect();
				
				list = Arrays.asList(client.listFiles());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		return list;
	}
	
	/**
	 * Lists the logical path; if listing still fails after a reconnect, an empty list is returned
	 * instead of null.
	 */
	public List<FTPFile> getList() {

		List<FTPFile> list = null;
		try {
			list = Arrays.asList(client.listFiles(this.path));
			
		} catch (IOException e) {
			e.printStackTrace();
			try {
				reConnect();
				
				list = Arrays.asList(client.listFiles(this.path));
			} catch (IOException e1) {
				e1.printStackTrace();
				list = new ArrayList<FTPFile>();
			}
		}	
		return list;

	}

	
	/**
	 * The name is resolved against the server's current working directory.
	 */
	public boolean makeDir(String name) throws IOException {
		boolean re = false;
		try {
			re = client.makeDirectory(name);
		} catch (Exception e) {
			e.printStackTrace();
			reConnect();
			re = client.makeDirectory(name);
		}
		
		return re;
	}

	/**
	 * All entries but the last are folder names entered in turn from the current directory; the
	 * last entry is the name to delete. For ["a","b","f"] a failure entering "b" reconnects and
	 * resumes at "b", because i is kept outside the loop.
	 */
	public boolean delFile(String[] filePaths) throws IOException {
		boolean re = false;
		// after a reconnect the descent goes on from the folder the session was in
		int i = 0;
		try {
			for (; i < filePaths.length - 1; i++) {
				client.changeWorkingDirectory(filePaths[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reConnect();
			for (; i < filePaths.length - 1; i++) {
				client.changeWorkingDirectory(filePaths[i]);
			}
		}
		
		try {
			for (FTPFile ftpFile : client.listFiles()) {
				// Every entry is compared, with no break; a folder counts as deleted only when RMD
				// returns reply 250.
				if (ftpFile.getName().equals(filePaths[filePaths.length - 1])) {
					if (ftpFile.isFile()) {
						re = client.deleteFile(filePaths[filePaths.length - 1]);
					} else {
						int resultin = client
								.rmd(filePaths[filePaths.length - 1]);
						if (resultin == 250) {
							re = true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reConnect();
						
			for (FTPFile ftpFile : client.listFiles()) {
				if (ftpFile.getName().equals(filePaths[filePaths.length - 1])) {
					if (ftpFile.isFile()) {
						re = client.deleteFile(filePaths[filePaths.length - 1]);
					} else {
						int resultin = client
								.rmd(filePaths[filePaths.length - 1]);
						if (resultin == 250) {
							re = true;
						}
					}
				}
			}
		}
		

		// Climbs one level per folder entered, so it returns to the starting folder when every
		// change succeeded.
		for (int j = 0; j < filePaths.length - 1; j++) {
			client.changeToParentDirectory();
		}

		return re;
	}

	/**
	 * The session must be in rootfile's parent, and pParents should end with rootfile's name. For
	 * ["docs"] holding a.txt and sub/b.txt the result is ["docs"], ["docs","a.txt"],
	 * ["docs","sub"], ["docs","sub","b.txt"], with each folder listed before its contents. Returns
	 * only pParents when the folder cannot be entered.
	 */
	public List<String[]> deepDirectory(FTPFile rootfile, String[] pParents)
			throws IOException {
		List<String[]> list = new ArrayList<String[]>();
		list.add(pParents);
		
		boolean entered;
		try {
			entered = client.changeWorkingDirectory(rootfile.getName());
		} catch (Exception e) {
			e.printStackTrace();
			reConnect();
			entered = client.changeWorkingDirectory(rootfile.getName());
		}
		if (!entered)
			return list;

		for (FTPFile ftpFile : client.listFiles()) {
			String[] strs = new String[pParents.length + 1];
			for (int i = 0; i < pParents.length; i++) {
				strs[i] = pParents[i];
			}
			if (ftpFile.isFile()) {
				strs[strs.length - 1] = ftpFile.getName();
				list.add(strs);
			} else {
				strs[strs.length - 1] = ftpFile.getName();
				list.addAll(deepDirectory(ftpFile, strs));
			}
		}

		client.changeToParentDirectory();

		return list;
	}


	
	/**
	 * Stores into the server's current directory under the local name; anotherpath only goes to
	 * the start listener and into the paths built for children. Returns true only for a file sent
	 * in full without a stop.
	 */
	public boolean upLoad(File file,String anotherpath) {
		
		if(stop)
			return false;
		
		String filename = file.getName();
		
		try {
			if (!file.isDirectory()) {

				FileInputStream fin = null;
				BufferedInputStream bis = null;
				BufferedOutputStream bout = null;
				
				
				try {
					client.setFileType(FTP.BINARY_FILE_TYPE);
				} catch (Exception e) {
					e.printStackTrace();
					reConnect();
					client.setFileType(FTP.BINARY_FILE_TYPE);
				}
				// A refused store yields a null stream, which ends in a NullPointerException
				// caught below.
				OutputStream output = client.storeFileStream(filename);
				try {

				
				bout = new BufferedOutputStream(output);
		        
				fin = new FileInputStream(file);
				
				bis = new BufferedInputStream(fin);
				byte[] bytes = new byte[1024];
				long total = 0;
				int c = 0;


				sendStart(null, file,anotherpath);
				
				long lastupdate = System.currentTimeMillis();

				while ((c = bis.read(bytes, 0, bytes.length)) != -1) {
					
					if(stop){
						stoped(filename);
						break;
					}
					
					bout.write(bytes,0,c);
					total += c;
					// report progress at most every 200 ms
					long spendtime = System.currentTimeMillis()-lastupdate;
					if ( spendtime>= 200) {
						lastupdate = System.currentTimeMillis();
						sending(total);
					}
				}
				sendEnd();
				
				// The data stream must be closed before completePendingCommand, which waits for
				// the server's final reply to the transfer.
				bout.close();
				bis.close();

				client.completePendingCommand();
				return !stop;
				} finally {
					// Closes everything again on every exit path; closeQuietly ignores errors, so
					// the repeated closes after a normal finish do not throw.
					Util.closeQuietly(bis);
					Util.closeQuietly(fin);
					Util.closeQuietly(bout);
					Util.closeQuietly(output);
				}
			} else {

				String	remotepath = anotherpath + "/" + filename;
					
				sendStart(null, file, anotherpath);
				try {				
					// The result is not checked: a folder that already exists is still entered
					// below.
					client.makeDirectory(filename);
				} catch (Exception e) {
					e.printStackTrace();
					reConnect();
					client.makeDirectory(filename);
				}
					
					
				sendEnd();
				
				// Children are uploaded only if the folder was entered, and the session climbs
				// back afterwards. Folder uploads reach the final return of false.
				if (!client.changeWorkingDirectory(filename))
					return false;
				
				for (File ff : file.listFiles()) {
					upLoad(ff,remotepath);
				}
				
				client.changeToParentDirectory();
				
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch(NullPointerException e){
			e.printStackTrace();
			
		}
		return false;
	}



	/**
	 * Writes into the local folder path under a sanitized name, but fetches the remote file by its
	 * original name. Folders are created locally, entered on the server, filled recursively and
	 * left again, and reach the final return of false.
	 */
	public boolean downLoad(FTPFile file, String path) {
		if(stop)
			return false;

		String filename = file.getName();	
		// replace characters not allowed in local file names
		for(String c : Utils.checkList)
			filename = filename.replace(c, "□");

		// Rejects names that would not be a single entry inside the target folder.
		if (!isLocalName(filename))
			return false;

		try {

			if (!file.isDirectory()) {

				File downfile = new File(path + "/" + filename);
				
				
				try {
					client.setFileType(FTP.BINARY_FILE_TYPE);
				} catch (Exception e) {
					e.printStackTrace();
					reConnect();
					client.setFileType(FTP.BINARY_FILE_TYPE);
				}
				// A refused retrieve yields a null stream, which ends in a NullPointerException
				// caught below.
				InputStream input = client.retrieveFileStream(file.getName());
				BufferedOutputStream bout = null;
				try {
				BufferedInputStream in = new BufferedInputStream(input);

				bout = new BufferedOutputStream(
						new FileOutputStream(downfile));

				
				
				
				byte[] bytes = new byte[1024];
				int count = 0;
				long total = 0;

				sendStart(file, null, path);
				

				
				
				long lastupdate = System.currentTimeMillis();

				while ((count = in.read(bytes, 0, bytes.length)) != -1) {
					if(stop){
						stoped(filename);
						break;
					}
					bout.write(bytes,0,count);
					total += count;
					
					long spendtime = System.currentTimeMillis()-lastupdate;
					if ( spendtime>= 200) {
						lastupdate = System.currentTimeMillis();
						sending(total);
					}
					
				}
				sendEnd();
				
				bout.close();
				in.close();

				
				// Called only after both streams are closed, so the server's final transfer reply
				// can be read.
				client.completePendingCommand();
				// A stopped download returns false and its partial file is removed.
				if (stop)
					downfile.delete();
				return !stop;
				} finally {
					Util.closeQuietly(bout);
					Util.closeQuietly(input);
				}
			} else {

				sendStart(file, null, path);
				new File(path + "/" + filename).mkdir();

				sendEnd();
				String pathhh = path + "/" + filename;
				
				try {
					client.changeWorkingDirectory(file.getName());
				} catch (Exception e) {
					e.printStackTrace();
					
					reConnect();
					client.changeWorkingDirectory(file.getName());
				}

				for (FTPFile ftpFile : client.listFiles()) {
					downLoad(ftpFile, pathhh);
				}
				client.changeToParentDirectory();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch(NullPointerException e){
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Accepts only a non-empty single name: "", ".", "..", or any name holding '/' or the platform
	 * separator gives false.
	 */
	private static boolean isLocalName(String name) {
		return name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') == -1 && name.indexOf(File.separatorChar) == -1;
	}

	/**
	 * Adds to filecount in place and returns it; folders count as entries too. A folder holding
	 * files of 10 and 20 bytes adds 3 entries and 30 bytes. Sizes come from the listing, not from
	 * downloads.
	 */
	public FileCount fileCount(FTPFile file, FileCount filecount)
			throws IOException {
		
		if(stop)
			return filecount;
		
		// Resetting count here also extends a running count thread, which loops until count
		// reaches 120.
		count = 0;
		
		if (file.isFile()) {
			filecount.filecount++;
			filecount.filesize += file.getSize();
		} else if (file.isDirectory()) {
			filecount.filecount++;
			
			try {
				client.changeWorkingDirectory(file.getName());
			} catch (Exception e) {
				e.printStackTrace();
				reConnect();
				
				client.changeWorkingDirectory(file.getName());
			}

			for (FTPFile ftpFile : client.listFiles()) {
				filecount = fileCount(ftpFile, filecount);
			}
			client.changeToParentDirectory();
		}
		return filecount;
	}

	/**
	 * Reconnects with the stored credentials and returns to the folder the session was in; the
	 * login result is not checked. UTF-8 is switched on only for servers detected as type 3 while
	 * getCharsetOK is false.
	 */
	public void reConnect() throws IOException 
	{
		// Saved before login, because login resets workDir to "/".
		String dir = workDir;
		if(client!=null){			
			
			client.disconnect();
		}

		login(hostname,id,pw,port);


		if(!getCharsetOK && (bIsNAS==3))
		{
			client.sendCommand("OPTS UTF8 ON");
		}
		
		// Going through the overridden change records the folder in workDir again.
		client.changeWorkingDirectory(dir);
	}
	
	/**
	 * reConnect already returns to workDir; the logical path is then entered, so it wins when the
	 * two differ.
	 */
	public void rePath() throws IOException 
	{
		reConnect();
		client.changeWorkingDirectory(this.path);
	}
	
	/**
	 * Each call starts a new thread that shares the count field with any thread already running.
	 */
	public void startcount()
	{
		count = 0;
		new count().start();
	}
	
	// increments count once per second until it reaches 120
	private class count extends Thread
	{
	public void run() 
	{
		while(count<120)
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count++;	
		}
	}
	}


}
