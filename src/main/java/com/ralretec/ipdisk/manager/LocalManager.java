/*
 * Browses device storage through java.io.File, keeping one current path for internal storage and
 * another for an external SD card. currentMode picks which path navigation, listing, folder
 * creation and renaming use, and it stays 0 while no external path exists. deepDirectory and
 * fileCount walk a tree recursively, and TmepDel empties a temporary folder in the background.
 */
package com.ralretec.ipdisk.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.ralretec.ipdisk.MainActivity;
import com.ralretec.ipdisk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalManager {
    
    /**
     * The folder whose direct children TmepDel deletes.
     */
    public static final String LOCALTEMP = "/sdcard/tmp/.ipdisk";
    
    private String path;
    private String externalPath;
    private String pahthead;
    /**
     * 0 selects the internal path; any other value selects externalPath.
     */
    private int currentMode = 0;
    
    Context mCtx = null;

    public LocalManager(){
    	
    }
    
    /**
     * Copies both paths and creates the internal folder when it is missing; externalPath stays
     * null when none is given.
     */
    public LocalManager(String path, String externalPath) {
    	currentMode = 0;
        this.path = new String(path);
        if(externalPath != null)
        	this.externalPath = new String(externalPath);
        else
        	this.externalPath = null;
    	
        File filpath = new File(path);
        if(!filpath.exists()) 
        	filpath.mkdirs();
    }
    
    /**
     * Without an external path the mode is forced to 0, so externalPath is never used while null.
     */
    public void setCurrentMode(int mode) {
    	if(externalPath != null)
    		currentMode = mode;
    	else
    		currentMode = 0;
    }
    
    public int getCurrentMode() {
    	return currentMode;
    }

    
    /**
     * Internal "/sdcard/a" gives 3 segments. The external root counts as 2, the same depth as
     * "/sdcard"; other external paths count their segments.
     */
    public int getDepth() {
        int nDepth = 1;
        if (currentMode==0)
        {
        	nDepth =  this.path.split("/").length;
        }
        else
        {
        	if(MainActivity.externalSDCardRoot.equals(externalPath))
        		nDepth = 2;
        	else
        		nDepth = externalPath.split("/").length;
        }
        
        return nDepth;
    }

    
   public void setPath(String path) {
	   if (currentMode==0)
		   this.path = path;
	   else
		   this.externalPath = path;
   }
    
   
    
    public String getPath() {
        
    	if (currentMode==0)
    		return this.path;
    	else
    		return this.externalPath;
    }
    
    /**
     * Resets both paths to their roots; externalPath is touched only when one exists.
     */
    public void setPathToRoot() {
    	this.path = new String("/sdcard");
    	if(externalPath != null)
    		this.externalPath = new String(MainActivity.externalSDCardRoot);
    }
    
    /**
     * Every listed language reads the same string resource; for any other value pahthead keeps
     * what an earlier call stored. External paths show the SD root as "External SD", so root plus
     * "/Music" shows "External SD/Music".
     */
    public String getShowPathName(Context c) {
    	mCtx = c;
    	if (mCtx.getString(R.string.language).equals("korea")) {
    		pahthead = mCtx.getString(R.string.menu_local);
    	}else if (mCtx.getString(R.string.language).equals("english")) {
    		pahthead = mCtx.getString(R.string.menu_local);
    	}else if (mCtx.getString(R.string.language).equals("china_cn")) {
    		pahthead = mCtx.getString(R.string.menu_local);
    	}else if (mCtx.getString(R.string.language).equals("china_ct")) {
    		pahthead = mCtx.getString(R.string.menu_local);
    	}
    	mCtx = null;
    	
    	if (currentMode==0)
    		return pahthead + this.path;
    	else 
    		return this.externalPath.replace(MainActivity.externalSDCardRoot, "External SD");
    }
    

    /**
     * Drops the last segment only when its slash is past position 0: "/sdcard/a" becomes
     * "/sdcard", while "/sdcard" is kept. The listing is null when the folder cannot be read.
     */
    public File[] moveDir() {
        File[] files;
        if (currentMode==0)
        {
	        int pos = this.path.lastIndexOf("/");
	        if (pos > 0)
	            this.path = this.path.substring(0, this.path.lastIndexOf("/"));
	        files = new File(this.path).listFiles();
        }
        else
        {
	        int pos = this.externalPath.lastIndexOf("/");
	        if (pos > 0)
	            this.externalPath = this.externalPath.substring(0, this.externalPath.lastIndexOf("/"));
	        files = new File(this.externalPath).listFiles();
        }

        return files;
    }
    
    /**
     * The path is extended before listing, so it moves even when the child is missing and the
     * listing comes back null.
     */
    public File[] moveDir(String name) {
        File[] files;
        
        if (currentMode==0)
        {
			path = this.path+ "/" + name;

	        files = new File(path).listFiles();
        }
        else
        {
			externalPath = this.externalPath+ "/" + name;

	        files = new File(externalPath).listFiles();
        }
        return files;
    }
    
    /**
     * A folder that cannot be read gives a null listing, and Arrays.asList then throws; that
     * becomes an empty list.
     */
    public List<File> getList() {
		List<File> list = null;
		
        if (currentMode==0)
        {			
        try {
			list = Arrays.asList(new File(this.path).listFiles());
		} catch (NullPointerException e) {
			list = new ArrayList<File>();
		}
        }
        else
        {			
	        try {
				list = Arrays.asList(new File(this.externalPath).listFiles());
			} catch (NullPointerException e) {
				list = new ArrayList<File>();
			}
        }
		return list;

	}
    
    /**
     * Always returns 0; whether mkdir succeeded is not reported.
     */
    public int makeDir(String name) {
        
        if (currentMode==0)
        	new File(this.path + "/" + name).mkdir();
        else
        	new File(this.externalPath + "/" + name).mkdir();
        return 0;
    }
    
    public boolean delFile(File file){
    	return file.delete();
    }
    
	/**
	 * Returns the root first, then files, with each subfolder expanded recursively and listed
	 * before its contents; a folder that cannot be read contributes only itself.
	 */
	public List<File> deepDirectory(String fullpath) {
		
		List<File> list = new ArrayList<File>();
		
		File root = new File(fullpath);
		list.add(root);
		
		File[] children = root.listFiles();
		if (children == null)
			return list;
		for (File file : children) {
			if (file.isFile()) {
				list.add(file);
			} else {
				list.addAll(deepDirectory(fullpath+"/"+file.getName()));
			}
		}
		
		return list;
	}
    
    /**
     * The new name lands in the current path, not in the target's own folder. Files keep their
     * extension: "photo.jpg" renamed to "trip" becomes "trip.jpg".
     */
    public boolean rename(File targets,String rename){
    	boolean rst;
    	if (currentMode==0)
    	{
			if(targets.isFile()){
				String filename = targets.getName();
				int pos = filename.lastIndexOf(".");
				if(pos ==-1) {
					rst = targets.renameTo(new File(this.path + "/" + rename));
				}
				else {
					// keep the original file extension
					String type = filename.substring(pos, filename.length());
					rst = targets.renameTo(new File(this.path + "/" + rename + type));
				}
			}else{
				rst = targets.renameTo(new File(this.path + "/" + rename));
			}
    	}
    	else
    	{
			if(targets.isFile()){
				String filename = targets.getName();
				int pos = filename.lastIndexOf(".");
				if(pos ==-1) {
					rst = targets.renameTo(new File(this.externalPath + "/" + rename));
				}
				else {
					String type = filename.substring(pos, filename.length());
					rst = targets.renameTo(new File(this.externalPath + "/" + rename + type));
				}
			}else{
				rst = targets.renameTo(new File(this.externalPath + "/" + rename));
			}
    	}

		return rst;
    }

    /**
     * Folders count as entries; an unreadable folder counts only itself.
     */
    public FileCount fileCount(File file,FileCount filecount){
		if (file.isFile()) {
			filecount.filecount++;
			filecount.filesize+=file.length();
		}else if(file.isDirectory()){
			filecount.filecount++;
			File[] children = file.listFiles();
			if (children == null)
				return filecount;
			for (File file2 : children) {
				filecount = fileCount(file2,filecount);
			}
		}
		return filecount;
	}
    
    /**
     * Creates LOCALTEMP if it is missing and deletes its direct children off the main thread; a
     * null listing is caught and printed.
     */
    public static class TmepDel extends AsyncTask<Void, Void, Void> {
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		
    		File deltemp = new File(LOCALTEMP);
    		deltemp.mkdirs();
	        try {
				for (File file : deltemp.listFiles()) {
					file.delete();
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
	        
	        return null;
    	}
    }
}
