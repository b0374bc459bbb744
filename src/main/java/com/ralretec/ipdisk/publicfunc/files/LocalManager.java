/*
 * Tracks a current directory on internal storage and, when given, one on an external card, with
 * currentMode choosing which one the other methods read and change. Navigation methods move the
 * active path up or down and return its listing through Utils.local_hidden_file_filter. In
 * external mode at extSDCard_Level 2, file operations go through DocumentFile objects from
 * Global.ext_manager, and otherwise they use plain File calls. Recursive helpers gather a tree's
 * entries or totals, and a nested task clears the temp folder.
 */
package com.ralretec.ipdisk.publicfunc.files;

import android.content.Context;
import android.os.AsyncTask;

import androidx.documentfile.provider.DocumentFile;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalManager {
	/**
	 * 0 selects the internal path and any other value selects externalPath.
	 */
	private int currentMode = 0;
	private String path;
	private String externalPath;
	private String pathhead;
	public static final String LOCALTEMP = "/sdcard/tmp/.ipdisk";
	Context mCtx = null;
	
	public LocalManager(){}
	
	
	/**
	 * Creates the internal directory, with parents, if it is missing. A null externalPath leaves
	 * the manager internal-only, because setCurrentMode then forces mode 0.
	 */
	public LocalManager(String path, String externalPath){
		this.path = path;
		
		if(externalPath!=null){
			this.externalPath = new String(externalPath);
		}else{
			this.externalPath=null;
		}
		
		File defaultPath = new File(path);
		if(defaultPath.exists()==false)defaultPath.mkdirs();
		
	}
	
	public void initPath(){
		this.path = "";
	}
	
	public void setCurrentMode(int source){
		if(externalPath != null){
			currentMode = source;
			}else{
				currentMode = 0;
			}
		
	}
	
	public int getCurrentMode(){
		return currentMode;
	}
	
	/**
	 * The root of either storage reports 2. Otherwise the depth is the number of slash-separated
	 * parts, counting the empty one before a leading slash, so "/a/b/c" gives 4.
	 */
	public int getDepth(){
		if(currentMode==0){
			if(path.equals(Global.internalSDCardPath)){
				return 2;
			}else{
				return path.split("/").length;
			}
		}else{
			if(Global.externalSDCardRoot.equals(externalPath)){
				return 2;
			}else{
				return externalPath.split("/").length;
			}
		}	
	}
	
	public void setPath(String path){
		if(currentMode==0){
			this.path = path;
		}else{
			externalPath = path;
		}
	}
	
	public String getPath(){
		if(currentMode==0){
			return path;
		}else{
			return externalPath;
		}
	}

	/**
	 * The external path is reset only when one exists, so an internal-only manager stays
	 * internal-only.
	 */
	public void setPathToRoot(){
		path = Global.internalSDCardPath;
		if(externalPath != null){
		externalPath = Global.externalSDCardRoot;
		}
	}

	public String getShowPathName(Context ctx){
		mCtx = ctx;
		
		if(mCtx.getString(R.string.language).equals("korea")){
			pathhead = mCtx.getString(R.string.menu_local);
		}else if(mCtx.getString(R.string.language).equals("english")){
			pathhead = mCtx.getString(R.string.menu_local);
		}else if(mCtx.getString(R.string.language).equals("china_cn")){
			pathhead = mCtx.getString(R.string.menu_local);
		}else if(mCtx.getString(R.string.language).equals("china_ct")){
			pathhead = mCtx.getString(R.string.menu_local);
		}
		
		// Dropped after use so the manager does not keep the caller's Context.
		mCtx= null;
		if(currentMode==0){
			String temp = path.replace(Global.internalSDCardPath, "/sdcard");
			return pathhead+temp;
		}else{
			// The external form replaces its root with "External SD" and carries no prefix.
			return externalPath.replace(Global.externalSDCardRoot, "External SD");
		}
	}
		
	
	/**
	 * Goes up one level unless already at the storage root, then lists the result. The > 0 check
	 * keeps a top-level path such as "/x" from becoming empty. listFiles gives null if the path is
	 * not a readable directory.
	 */
	public File[] moveDir(){
		if(currentMode==0){
			if(!path.equals(Global.internalSDCardPath)){
				if(path.lastIndexOf("/")>0) path = path.substring(0, path.lastIndexOf("/"));
			}
			return new File(path).listFiles(Utils.local_hidden_file_filter);
		}else{
			// With no external root known, the external path is listed without moving.
			if(Global.externalSDCardRoot != null){
				if(!externalPath.equals(Global.externalSDCardRoot)){
					if(externalPath.lastIndexOf("/")>0)externalPath = externalPath.substring(0, externalPath.lastIndexOf("/"));
				}
			}
			
			return new File(externalPath).listFiles(Utils.local_hidden_file_filter);
		}
	}
	
	public File[] moveDir(String dirName){
		if(currentMode==0){		
			// Enters a child by appending its name, without checking that the child exists.
			path = path + "/" + dirName;
			return new File(path).listFiles(Utils.local_hidden_file_filter);
		}else{
			externalPath = externalPath + "/" + dirName;
			return new File(externalPath).listFiles(Utils.local_hidden_file_filter);
		}
	}
	
	public List<File> getList(){
		if(currentMode==0){
			try{
				// Arrays.asList throws NullPointerException when listFiles returns null, so an
				// unreadable path becomes an empty list. A non-empty result is fixed-size.
				return Arrays.asList(new File(path).listFiles(Utils.local_hidden_file_filter));
			}catch(NullPointerException n){
				return new ArrayList<File>();
			}
		}else{
			try{
				return Arrays.asList(new File(externalPath).listFiles(Utils.local_hidden_file_filter));
			}catch(NullPointerException n){
				return new ArrayList<File>();
			}
		}
	}

	public int makeDir(String dirName){
		if(currentMode==0){		
			new File(path + "/" + dirName).mkdir();
		}else{
			// Level 2 external storage is written through DocumentFile, and other levels use plain
			// File calls.
			if(Global.ext_manager.extSDCard_Level == 2){
				DocumentFile dirFile =  Global.ext_manager.getDocumentFile(externalPath);
				if(dirFile != null)
					dirFile.createDirectory(dirName);
			}else{
				try{
					new File(externalPath + "/" + dirName).mkdir();
				}catch(Exception e){

				}
					
			}
		}
		// Returns 0 whatever happens, so callers must check the directory itself to know whether
		// it was made.
		return 0;
	}
	
	public boolean delFile(File file){
		// Only mode 1 at level 2 goes through DocumentFile. Any other case uses File.delete, which
		// fails on a non-empty directory.
		if(currentMode==1 && Global.ext_manager.extSDCard_Level==2){
			DocumentFile _file = Global.ext_manager.getDocumentFile(file.getPath());
			if(_file != null)
				return _file.delete();
			return false;
		}else{
			try{
				return file.delete();
			}catch(Exception e){
				return false;
			}
		}
	}
	
	/**
	 * Returns the directory first, then its files and, recursively, each subdirectory's listing,
	 * so parents precede their contents. A missing path or a plain file gives an empty list.
	 */
	public List<File> deepDirectory(String dirPath){
		List<File> list = new ArrayList<File>();
		File dir = new File(dirPath);
		if(dir.exists() && dir.isDirectory()){
			list.add(dir);
			File[] files = dir.listFiles();
			if(files != null && files.length > 0){
				for(File item : dir.listFiles()){
					if(item.isFile())
						list.add(item);
					else{
						list.addAll(deepDirectory(dirPath+"/"+item.getName()));
					}
				}
			}
		}
		return list;
	}

	public boolean rename(File file, String name){
		if(currentMode == 0){
			// The new name is placed under the current internal path, not the file's own parent; a
			// file keeps its extension, as on external storage.
			int idx = file.isFile() ? file.getName().lastIndexOf(".") : -1;
			return file.renameTo(new File(path +"/"+name+(idx == -1 ? "" : file.getName().substring(idx))));
		}else{
			// A DocumentFile rename stays in the file's own folder, and a file keeps its
			// extension, so "song.mp3" renamed "tune" becomes "tune.mp3".
			if(Global.ext_manager.extSDCard_Level == 2){
				DocumentFile _file = Global.ext_manager.getDocumentFile(file.getPath());
				if(_file != null){
					if(_file.isDirectory())
						return _file.renameTo(name);
					else{
						String originalName = file.getName();
						int idx = originalName.lastIndexOf(".");
						if(idx == -1)
							return _file.renameTo(name);
						String fileExt = originalName.substring(idx, originalName.length());
						return _file.renameTo(name + fileExt);
					}
				}
				else return false;
			}else{
				if(file.isFile()){
					String originalName = file.getName();
					int idx = originalName.lastIndexOf(".");
					if(idx == -1)
						return file.renameTo(new File(externalPath +"/"+name));
					String fileExt = originalName.substring(idx, originalName.length());
					return file.renameTo(new File(externalPath +"/"+name+fileExt));
				}else
					return file.renameTo(new File(externalPath +"/"+name));
			}
		}
	}
	
	/**
	 * Adds into the given count and returns it. Directories, including dir itself, raise
	 * filecount, but only files add to filesize.
	 */
	public FileCount fileCount(File dir, FileCount count){
		if(dir.isFile()){
			count.filecount++;
			count.filesize += dir.length();
			return count;
		}else if(dir.isDirectory()){
			count.filecount++;
			File[] files = dir.listFiles();
			if(files != null && files.length > 0){
				for(File item : files){
					count = fileCount(item,count);
				}
			}
		}
		return count;
	}
	
	/**
	 * Makes sure the temp folder exists, then deletes each entry directly inside it. Subfolders
	 * with contents remain, and a null listing is caught and logged.
	 */
	public static class TmepDel extends AsyncTask<Void,Void,Void>{
		
		@Override
		protected Void doInBackground(Void... params) {
			File localTemp = new File(LocalManager.LOCALTEMP);
			localTemp.mkdirs();
			try{
				File tmpfiles[] = localTemp.listFiles();
				for(File file : tmpfiles){
					file.delete();
				}
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			return null;
		}

	}
	
	
	
}
