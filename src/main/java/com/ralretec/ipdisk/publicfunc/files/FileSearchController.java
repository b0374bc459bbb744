/*
 * Searches file and folder names under a chosen folder, either on the FTP server through Apache
 * Commons Net or on local or external storage, and lists the hits with the keyword highlighted.
 * setSearchRootPath supplies the folder's current listing, and the search button starts a
 * FindPatternMatchedFiles thread that checks those entries and then walks every subfolder. The
 * thread adds hits to a pending list through the synchronized getSetGlobalData. Runnables posted
 * to updateHandler merge them into the displayed list about every 500 ms and once more at the end.
 * currentThreadId marks the one live search, so a cancelled thread's late hits are dropped.
 * init_search_layout must run before any other call, since the views stay null until then.
 */
package com.ralretec.ipdisk.publicfunc.files;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.Utils;
import com.ralretec.ipdisk.publicfunc.network.FTPManager;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Handles clicks on the search button, which starts or cancels a search, and on the close button.
 */
public class FileSearchController implements View.OnClickListener {

	private ImageButton closeBtn;
	private EditText searchEdit;
	private Button searchButton;
	
	private TextView filesearch_current_folder;
	private TextView result_textView;
	private TextView searching_msg;
	
	
	MainActivity context=null;
	/**
	 * Worker threads whose id differs from this value are ignored by getSetGlobalData; -1 is set
	 * while no search is current.
	 */
	long currentThreadId=-1;		// for checking if the on-going threads are valid.
	
	/**
	 * Number of dots shown after the searching text; it cycles 0 to 6.
	 */
	int dotCount = 0;
	/**
	 * True from preparetoSearch until stopSearch or endSearchRunnable; the search button cancels
	 * while it is set, and the dot animation keeps rescheduling itself.
	 */
	boolean mbOnSearching = false;
	/**
	 * Set only while searchResultUpdate runs; the worker skips its throttled flush while it is
	 * true.
	 */
	boolean mbOnListUpdate = false;
	
	private ListView result_listView =null;
	/**
	 * Reads matchingList directly rather than holding its own copy.
	 */
	private listViewAdapter result_ListAdapter= new listViewAdapter();
	/**
	 * The list the adapter shows; only getSetGlobalData changes it, and mode 2 swaps in a new
	 * instance for each search.
	 */
	private ArrayList<MatchedItem> matchingList = new ArrayList<>();
	/**
	 * Mode 0 appends here from the worker; mode 1 drains it into matchingList.
	 */
	private ArrayList<MatchedItem> elem = new ArrayList<>();	// found by the search thread, not yet merged into matchingList
	private String keyword;
	private String rootPath;
	/**
	 * Lowercased keyword of the last started search, used for highlighting, so edits to the text
	 * box do not change the highlights of shown results.
	 */
	private String mLastKeyWord;
	
	/**
	 * Full paths of the folders and files in the current listing; the thread constructor copies
	 * them, so a later setSearchRootPath does not change a running search.
	 */
	private ArrayList<String> initialDirectoryList = new ArrayList();
	private ArrayList<String> initialFileList = new ArrayList();
	
	int mSearchLocation; // 0 : ftp server, 1 : local, 2 : external
	/**
	 * Latest search thread; set to null only when it was still alive at cancel time.
	 */
	FindPatternMatchedFiles searchThread=null;
	
	/**
	 * One hit; parentPath is the folder that contains it, and "/" is used when the hit sits at the
	 * root.
	 */
	public class MatchedItem {
		public int locationType;// 0 : ftp server, 1 : local, 2 : external
		public String fileName;
		public String parentPath;
		public int isDirectory;//0:file, 1:directory
	}
	
	/**
	 * Cached on each row view as its tag, so findViewById runs once per inflated row.
	 */
	public class viewHolder{
		public ImageView icon;
		public TextView filename;
		public TextView parent_path;
	}
	
	/**
	 * Rows are built from matchingList by position; clicks fetch items through getSetGlobalData
	 * mode 3, not getItem.
	 */
	public class listViewAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			if (matchingList != null)
				return matchingList.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = null;
			viewHolder holder = null;
			
			// Inflates only when the list has no recycled row to reuse.
			if (convertView == null)
			{
				inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.search_list_item, null);
				holder = new viewHolder();
				holder.filename = (TextView)convertView.findViewById(R.id.listitem_filename);
				holder.icon = (ImageView)convertView.findViewById(R.id.listitem_img);
				holder.parent_path = (TextView)convertView.findViewById(R.id.parent_path);
				
				convertView.setTag(holder);
			}
			else{
				holder = (viewHolder)convertView.getTag();
			}
		
			int idx = (position+1) % 2;
			
			MatchedItem info = null;
			if (matchingList != null)
				info = matchingList.get(position);
			
			int resId = 0;
			// Folders use the folder icon; files look up a drawable named "ic_" plus the
			// lowercased extension, so "Song.MP3" asks for "ic_mp3", and getIdentifier returns 0
			// when none exists, which falls back to ic_etc.
			if (info.isDirectory == 1)
				resId = R.drawable.ic_folder;
			else {
				// find extension
				int i_dot = info.fileName.lastIndexOf('.');
				if (i_dot != -1) {
					String extension = info.fileName.substring(i_dot+1, info.fileName.length());
					resId = context.getResources().getIdentifier("ic_"+extension.toLowerCase(), "drawable", "com.ralretec.ipdisk");
				}
			}
			
			if (resId != 0)
				holder.icon.setImageResource(resId);
			else
				holder.icon.setImageResource(R.drawable.ic_etc);
			
			// FTP paths are shown as-is; storage paths have their root prefix replaced by a short
			// label, for example internal root + "/Music" becomes "sdcard/Music".
			switch(info.locationType){
			//0 : ftp server, 1 : local, 2 : external
			default:
				holder.parent_path.setText(info.parentPath);
				break;
			case 1:
				if (info.parentPath.startsWith(Global.internalSDCardPath)){
					holder.parent_path.setText(info.parentPath.replace(Global.internalSDCardPath, "sdcard"));
				}
				break;
			case 2:
				if (info.parentPath.startsWith(Global.externalSDCardRoot)){
					holder.parent_path.setText(info.parentPath.replace(Global.externalSDCardRoot, "External SD"));
				}
				break;
			}
			
			// Finds the first case-insensitive occurrence: keyword "rep" in "MyReport.txt" gives
			// index 2 and end 5, so "Rep" is coloured.
			int keywordIndex = -1;
			int keywordLastIndex = -1;
			if(mLastKeyWord!=null)
			{
				keywordIndex = info.fileName.toLowerCase().indexOf(mLastKeyWord);
				if(keywordIndex != -1)
					keywordLastIndex = keywordIndex +mLastKeyWord.length();
			}
			
			// Keeps the span inside the real name in case lowercasing changed the string's length.
			if(keywordIndex != -1 && keywordLastIndex > keywordIndex && keywordLastIndex <= info.fileName.length())
			{
				SpannableStringBuilder text = new SpannableStringBuilder(info.fileName);
		        // ARGB colour: red at partial opacity.
		        CharacterStyle cs = new ForegroundColorSpan(0xA5FF0000);
		        text.setSpan(cs, keywordIndex, keywordLastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        
		        holder.filename.setText("");
		        holder.filename.append(text);
				
			}else 
			{
				holder.filename.setText(info.fileName);
			}
			
			return convertView;
		}
	}
	
	
	/**
	 * Bound to the looper of the thread that builds the controller; every UI runnable below runs
	 * there.
	 */
	final Handler updateHandler = new Handler();
	
	
	/**
	 * Shows the searching text plus 0 to 6 dots and reposts itself every 300 ms while
	 * mbOnSearching is set, so one full cycle of 7 frames takes about 2.1 s.
	 */
	final Runnable textDecorRunnable = new Runnable(){
		@Override
		public void run() {
			if (dotCount > 6)
				dotCount = 0;
			
			StringBuffer sb = new StringBuffer("");
			 
		    for (int i = 0; i < dotCount; i++) { 
		        sb.append('.'); 
		    }
		    searching_msg.setText(R.string.filesearch_searching);
		    searching_msg.append(sb.toString());
		    dotCount++;
		    
			if (mbOnSearching)
				updateHandler.postDelayed(textDecorRunnable, 300);
		}
	};
	
	/**
	 * Moves pending hits into the displayed list on the handler thread, then redraws the list.
	 */
	final Runnable searchResultUpdate = new Runnable(){
		
		@Override
		public void run() {
			mbOnListUpdate = true;
	
			getSetGlobalData(1, null, 0);
			
			result_ListAdapter.notifyDataSetChanged();
			
			mbOnListUpdate = false;
		}
	};
	
	/**
	 * Restores the search box and button, appends the hit count such as " (12)" to the result
	 * label, and stops the dot animation.
	 */
	final Runnable endSearchRunnable = new Runnable(){
		@Override
		public void run() {
			mbOnSearching = false;
			searching_msg.setVisibility(View.GONE);
			searchEdit.setVisibility(View.VISIBLE);
			searchButton.setText(R.string.filesearch_btn);
			result_textView.append(" ("+matchingList.size()+")");
			
			updateHandler.removeCallbacks(textDecorRunnable);
		}
	};
	
	
	/**
	 * Worker that first matches the names in the supplied listing, then walks each listed folder
	 * depth-first, reporting hits through getSetGlobalData mode 0.
	 */
	private class FindPatternMatchedFiles extends Thread {
		FTPClient client = null;	//only for FTPMODE
		
		String KEY_PATTERN;
		/**
		 * Set by disconnect; checked before each entry so a cancel stops the walk within one entry
		 * or listing.
		 */
		boolean bCanceled = false;
		String path;
		
		int searchLocation;
		ArrayList<String> thread_dirList;
		ArrayList<String> thread_fileList;
		
		
		/**
		 * Copies both lists so the thread owns its own work queue; the pattern is lowercased to
		 * match against lowercased names.
		 */
		FindPatternMatchedFiles(String path, String pattern, int location, ArrayList<String> dirList, ArrayList<String> fileList){
			this.path = new String(path);
			this.KEY_PATTERN = pattern.toLowerCase();
			this.searchLocation = location;
			
			thread_dirList = new ArrayList<String>();
			thread_fileList = new ArrayList<String>();
			
			if (dirList != null && dirList.size() > 0){
				for (String dir: dirList)
					thread_dirList.add(dir);
			}
			
			if (fileList != null && fileList.size() > 0){
				for (String file: fileList)
					thread_fileList.add(file);
			}
		}
		
		
		/**
		 * Drops any earlier client and opens a fresh one, connecting by IPv4 address when one
		 * resolves and by host name otherwise; returns true only when login succeeds, and any
		 * exception yields false.
		 */
		private boolean ConnectionToFtpServer(){
			boolean bConnection = false;
			try {
				if (client != null)
					client.disconnect();
			} catch (Exception e) {}
			try {
				client = new FTPClient();
				client.setListHiddenFiles(true);
				client.setControlEncoding(FTPManager.encoding);
				client.setDefaultPort(FTPManager.port);
				client.setConnectTimeout(10000);
				
				String address_v4 = Global.get_server_address_ipv4(FTPManager.hostname);
				if (address_v4 != null)
					client.connect(address_v4);
				else
					client.connect(FTPManager.hostname);
				
				client.enterLocalPassiveMode();
				boolean bLoggedIn = client.login(FTPManager.id, FTPManager.pw);
				client.setSoTimeout(10000);
				bConnection = bLoggedIn;
			} catch (Exception e) {
				bConnection = false;
			}
			return bConnection;
		}
		
		/**
		 * Cancels the walk; for FTP it also closes the connection, so a listing call in progress
		 * fails and the walk ends through its catch block.
		 */
		synchronized void disconnect(){
			
			bCanceled = true;
		
			if (searchLocation == 0){
				try {
					if (client != null)
						client.disconnect();
				} catch (Exception e) {}
			}
		
		}
		
		/**
		 * Always runs once at the end of run(), cancelled or not; it resets the UI through
		 * endSearchRunnable on the main thread unless a newer search has started.
		 */
		void clearance(){
			
			if (thread_dirList != null){
				thread_dirList.clear();
				thread_dirList = null;
			}
			
			if (thread_fileList != null){
				thread_fileList.clear();
				thread_fileList = null;
			}
			
			// A reset from a stopped search (-1) still runs, which only repeats what stopSearch
			// already set.
			final long myId = getId();
			updateHandler.post(new Runnable(){
				@Override
				public void run() {
					if (currentThreadId == myId || currentThreadId == -1)
						endSearchRunnable.run();
				}
			});
		}
		
		
		@Override
		public void run() {
		
			boolean bUpdated = false;
			
			// Phase 1 checks the names already listed: "/music/a.mp3" gives parent "/music" and
			// name "a.mp3", and "/a.mp3" gives an empty parent, which becomes "/".
			if (thread_dirList != null && thread_dirList.size() > 0){
				for(String dir_path: thread_dirList){
					if (bCanceled) break;
					int start = dir_path.lastIndexOf(File.separator);
					if (start != -1){
						String dName = dir_path.substring(start+1, dir_path.length());
						if (dName != null && dName.toLowerCase().contains(KEY_PATTERN)){
							MatchedItem item = new MatchedItem();
							item.locationType = searchLocation;
							item.isDirectory = 1;
							item.parentPath = dir_path.substring(0, start);
							if (item.parentPath.length() == 0)
								item.parentPath = "/";
							item.fileName = dName;
							getSetGlobalData(0, item, 0);
						}
					}
				}
			}
			
			if (thread_fileList != null && thread_fileList.size() > 0){
				for(String file_path: thread_fileList){
					if (bCanceled) break;
					int start = file_path.lastIndexOf(File.separator);
					if (start != -1){
						String fName = file_path.substring(start+1, file_path.length());
						if (fName != null && fName.toLowerCase().contains(KEY_PATTERN)){
							MatchedItem item = new MatchedItem();
							item.locationType = searchLocation;
							item.isDirectory = 0;
							item.parentPath = file_path.substring(0, start);
							if (item.parentPath.length() == 0)
								item.parentPath = "/";
							item.fileName = fName;
							getSetGlobalData(0, item, 0);
						}
					}
				}
			}
		
			// A cancel during phase 1 skips the tree walk but still resets the UI through
			// clearance.
			if (bCanceled){
				clearance();
				return;
			}

			// Shows phase-1 hits at once, before the slower walk starts.
			updateHandler.post(searchResultUpdate);
			
			if (bCanceled)
				return ;

			if (searchLocation == 0){	// Search Strategy 1 : FTP
				
				try {
					boolean bConnected = false;
					long lastupdated = System.currentTimeMillis();
					
					// One retry when the first connect or login attempt fails.
					bConnected = ConnectionToFtpServer();
					if (bConnected == false)
						bConnected = ConnectionToFtpServer();
					
					// thread_dirList works as a stack: the front entry is popped and subfolders
					// are pushed at index 0, so children A then B end up as [B, A, ...] and B is
					// searched first.
					while (thread_dirList.size() > 0 && bConnected && !bCanceled){
					
						String dir_path = thread_dirList.get(0);
						thread_dirList.remove(0);
						
						FTPFile[] subFiles = client.listFiles(dir_path, Utils.hidden_file_filter);
	
						if (subFiles != null && subFiles.length > 0) {
							
							for (int i = 0; i < subFiles.length && !bCanceled; ++i) {
				
								String curname = subFiles[i].getName().toLowerCase();
								
								if (subFiles[i].isDirectory()){
									thread_dirList.add(0, dir_path+"/"+subFiles[i].getName());
								}

								if (bCanceled) break;

								if (curname != null && curname.contains(KEY_PATTERN)){
										MatchedItem item = new MatchedItem();
										item.locationType = searchLocation;
										item.isDirectory = subFiles[i].isDirectory()?1:0;
										item.fileName = subFiles[i].getName();
										item.parentPath = dir_path;
										getSetGlobalData(0, item, 0);
										bUpdated = true;
								}
								
								// bUpdated stays set until a flush, so pending hits show on a
								// later entry once 500 ms have passed since the last flush;
								// removing before posting keeps at most one merge queued.
								if (bUpdated){
									
									long current_milli = System.currentTimeMillis();
									long duration_milli = current_milli - lastupdated;
									
									if (duration_milli >= 500 && !mbOnListUpdate){
										updateHandler.removeCallbacks(searchResultUpdate);
										updateHandler.post(searchResultUpdate);
										
										lastupdated = current_milli;
										bUpdated = false;
									}
								}
							}
						}
					}
				} catch (Exception e) {
			
				}
				
				// Also closes the connection after a normal finish; setting bCanceled at that
				// point has no further effect.
				try {disconnect();} catch (Exception e) {}
				
			}else{	// Search Strategy 2 : Local, External

				try {
					long lastupdated = System.currentTimeMillis();

					// Same stack walk as FTP, but count keeps subfolders in listing order at the
					// front, so A is searched before B.
					while (thread_dirList.size() > 0 && !bCanceled){
						
						String dir_path = thread_dirList.get(0);
						thread_dirList.remove(0);
						File file = new File(dir_path);

						File[] subFiles = file.listFiles(Utils.local_hidden_file_filter);

						if (subFiles != null && subFiles.length > 0) {

							int count=0;
							for (int i = 0; i < subFiles.length && !bCanceled; ++i) {
								
								String curname = subFiles[i].getName().toLowerCase();
		
								if (subFiles[i].isDirectory()){
									thread_dirList.add(count, dir_path+"/"+subFiles[i].getName());
									++count;
								}
								
								if (bCanceled) break;
								
								if (curname != null && curname.contains(KEY_PATTERN)){
										MatchedItem item = new MatchedItem();
										item.locationType = searchLocation;
										item.isDirectory = subFiles[i].isDirectory()?1:0;
										item.parentPath = dir_path;
										item.fileName = subFiles[i].getName();
										getSetGlobalData(0, item, 0);
										bUpdated = true;
								}
								
								if (bUpdated){

									long current_milli = System.currentTimeMillis();
									long duration_milli = current_milli - lastupdated;
									
									if (duration_milli >= 500 && !mbOnListUpdate){
										updateHandler.removeCallbacks(searchResultUpdate);
										updateHandler.post(searchResultUpdate);
										
										lastupdated = current_milli;
										bUpdated = false;
									}
								}
							}		
						}
					}
					
				} catch (Exception e) {}
				
			}
			
			// Final flush of hits found since the last throttled post.
			updateHandler.removeCallbacks(searchResultUpdate);
			updateHandler.post(searchResultUpdate);
		
			clearance();
			
		}
	}
	
	
	/**
	 * Single locked gate for both lists. Mode 0 adds a pending hit, 1 merges pending into
	 * displayed, 2 replaces both with empty lists, and 3 returns a copy of the displayed item at
	 * index, or null. Calls from a thread without the main looper do nothing and return null
	 * unless that thread is the current search.
	 */
	private synchronized MatchedItem getSetGlobalData(int mode, MatchedItem item, int index){
		
		if (!Looper.getMainLooper().equals(Looper.myLooper())) {
			if (currentThreadId != Thread.currentThread().getId()){
				return null;
			}
		}
		
		switch(mode){
		case 0: if (elem != null) elem.add(item);
			break;
		case 1: if(elem != null && matchingList != null && elem.size()>0){
						for(MatchedItem temp: elem)
							matchingList.add(temp);
					elem.clear();
					}
			break;
		case 2: if (matchingList != null){
					matchingList.clear();
					matchingList = null;
				}
				matchingList = new ArrayList<>();
				
				if (elem != null){
					elem.clear();
					elem = null;
				}
				elem = new ArrayList<>();
			break;
		// Hands back a copy, so the click handler keeps a snapshot; an index past the end gives
		// null.
		case 3:
			try {
				if (matchingList != null && matchingList.size() > index){
					MatchedItem tmp = matchingList.get(index);
					if (tmp != null){
						MatchedItem clone = new MatchedItem();
						clone.isDirectory = tmp.isDirectory;
						clone.locationType = tmp.locationType;
						clone.parentPath = new String(tmp.parentPath);
						clone.fileName = new String(tmp.fileName);
						return clone;
					}
				}
			} catch (Exception e) {}
			
			break;
		}
		
		return null;
	}
	
	public void enableChildControl(boolean enable){

	}
	
	/**
	 * Keeps the activity for system services, resources, strings and the navigation callbacks.
	 */
	public FileSearchController(MainActivity context){
		this.context = context;

	}
	
	/**
	 * Binds the panel's views; tapping a hit hides the keyboard, closes the sliding panel and asks
	 * the activity to open the hit's folder.
	 */
	public void init_search_layout(RelativeLayout search_container){
		
		searchEdit = (EditText)search_container.findViewById(R.id.searchEdit);
		closeBtn = (ImageButton)search_container.findViewById(R.id.search_close_btn);
		searchButton = (Button)search_container.findViewById(R.id.searchButton);
		
		filesearch_current_folder = (TextView)search_container.findViewById(R.id.filesearch_current_folder);
		
		result_textView = (TextView)search_container.findViewById(R.id.result_textView);
		result_textView.setText(R.string.filesearch_result_label);
		
		searching_msg = (TextView)search_container.findViewById(R.id.searching_msg);
		searching_msg.setText(R.string.filesearch_searching);
		
		result_listView = (ListView)search_container.findViewById(R.id.search_result_list);
		result_listView.setAdapter(result_ListAdapter);
		result_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, final int position, final long id) {
				MatchedItem item =	getSetGlobalData(3, null, position);
				if (item != null){
					//hide the keyboard
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					View focusedview = context.getCurrentFocus();
					if ( null != imm && null != focusedview ) {
						imm.hideSoftInputFromWindow(focusedview.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					
					context.showRightSlidingPannel(false, 2);
					
					context.moveSearchedFolder(item.locationType, item.parentPath, item.fileName);
				}
			}
		});
		
		closeBtn.setOnClickListener(this);
		searchButton.setOnClickListener(this);
	}

	
	/**
	 * fileList must hold FTPFile items when location is 0 and File items otherwise. Paths are
	 * built as path + "/" + name, except FTP root "/", where "docs" becomes "/docs" and not
	 * "//docs".
	 */
	public void setSearchRootPath(int location, String path, ArrayList<?> fileList){
		
		mSearchLocation = location;
		rootPath = path;
		
		initialDirectoryList.clear();
		initialFileList.clear();
		
		if (location == 0){	// ftp
			for(FTPFile file:(ArrayList<FTPFile>)fileList){
				if (file.isDirectory()){
					if (path.equals("/"))
						initialDirectoryList.add("/"+file.getName());
					else
						initialDirectoryList.add(path+"/"+file.getName());
				}else {
					if (path.equals("/"))
						initialFileList.add("/"+file.getName());
					else
						initialFileList.add(path+"/"+file.getName());
				}
			}
			
		}else {	// local, external
			for(File file: (ArrayList<File>)fileList){
				if (file.isDirectory())
					initialDirectoryList.add(path+"/"+file.getName());
				else 
					initialFileList.add(path+"/"+file.getName());
			}
		}
		
		// only the displayed path is shortened; rootPath keeps the real path
		switch(mSearchLocation){
		//0 : ftp server, 1 : local, 2 : external 
		case 0:
			break;
		case 1:
			if (path.startsWith(Global.internalSDCardPath)){
				path = path.replace(Global.internalSDCardPath, "sdcard");
			} 
			break;
		case 2:
			if (path.startsWith(Global.externalSDCardRoot)){
				path = path.replace(Global.externalSDCardRoot, "External SD");
			}
			break;
		}
		// Shows the label string, a colon and the shortened path, such as "sdcard/Download".
		String formatter = String.format("%s: %s", context.getString(R.string.filesearch_result_current), path);
		filesearch_current_folder.setText(formatter);
	}
	
	
	/**
	 * Clearing the id first makes getSetGlobalData ignore the old thread's later hits; results
	 * already shown stay in the list.
	 */
	public void stopSearch(){
		currentThreadId=-1;
		
		if (searchThread != null){
			if (searchThread.isAlive()){
				searchThread.disconnect();
				searchThread=null;
			}
		}
		
		mbOnSearching = false;
		searching_msg.setVisibility(View.GONE);
		searchEdit.setVisibility(View.VISIBLE);
		searchButton.setText(R.string.filesearch_btn);
		
		updateHandler.removeCallbacks(textDecorRunnable);
	}
	
	/**
	 * Cancels any running search, clears both lists, starts the dot animation and launches a new
	 * worker.
	 */
	private void preparetoSearch(){
		currentThreadId=-1;
		
		if (searchThread != null){
			if (searchThread.isAlive()){
				searchThread.disconnect();
				searchThread=null;
			}
		}
		
		// hide the keyboard
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedview = context.getCurrentFocus();
		if ( null != imm && null != focusedview )
		{
		    imm.hideSoftInputFromWindow(focusedview.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		updateHandler.removeCallbacks(searchResultUpdate);
		
		getSetGlobalData(2, null, 0);
		result_ListAdapter.notifyDataSetChanged();
		
		mbOnListUpdate = false;
		mbOnSearching = true;
		
		dotCount = 0;
		searchButton.setText(R.string.cancel);
		updateHandler.post(textDecorRunnable);
		
		searchEdit.setVisibility(View.GONE);
		searching_msg.setText(R.string.filesearch_searching);
		searching_msg.setVisibility(View.VISIBLE);
		
		result_textView.setText(R.string.filesearch_result_label);
		// keyword is non-empty here, because onClick calls this only when text was entered.
		mLastKeyWord = keyword.toLowerCase();
		searchThread = new FindPatternMatchedFiles(rootPath, keyword, mSearchLocation, initialDirectoryList, initialFileList);
		// The id is recorded before start(), so the thread's first getSetGlobalData calls already
		// pass the check.
		currentThreadId = searchThread.getId();
		searchThread.start();
		
	}

	
	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		

		// The search button cancels while a search runs and otherwise starts one; an empty keyword
		// does nothing.
		switch(id){
		case R.id.searchButton:
			if (mbOnSearching){
				stopSearch();
			}else {
				keyword = searchEdit.getText().toString();
				if (keyword.length()>0){
					preparetoSearch();
				}
			}
			break;
		case R.id.search_close_btn:
			//hide keyboard..
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			View focusedview = context.getCurrentFocus();
			if ( null != imm && null != focusedview )
			{
			    imm.hideSoftInputFromWindow(focusedview.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			
			context.showRightSlidingPannel(false, 2);
			break;
		}
		
	}
	
	
	
}
