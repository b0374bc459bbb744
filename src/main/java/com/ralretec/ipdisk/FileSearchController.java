/*
 * Searches for file and folder names that contain a keyword, ignoring case, inside a right-side
 * panel of MainActivity, either on the FTP server set in FTPManager or on local storage.
 * setSearchRootPath records the current folder and its listing, and a search-button click runs
 * preparetoSearch, which starts a FindPatternMatchedFiles thread. That thread first checks the
 * names already listed and then walks each listed directory's subtree. The worker hands matches to
 * getSetGlobalData, which buffers them until a main-thread Runnable posted through updateHandler
 * moves them into the list that listViewAdapter shows. Tapping a result closes the panel and asks
 * MainActivity to open the folder that holds the match.
 */
package com.ralretec.ipdisk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

import com.ralretec.ipdisk.manager.FTPManager;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FileSearchController implements View.OnClickListener{

	MainActivity this_context = null;
	/**
	 * Data source mode passed to setSearchRootPath; 0 takes the FTP branch, 2 relabels external SD
	 * card paths for display, and any other value takes the local-file branch.
	 */
	int mSearchLocation;
	
	private EditText searchEdit;
	private ImageButton closeBtn;
	private Button searchButton;
	private TextView filesearch_current_folder;
	private TextView result_textView;
	private TextView searching_msg;
	private ListView result_listView = null;
	
	private listViewAdapter	result_ListAdapter	= new listViewAdapter();		
	/**
	 * Results shown by the adapter; replaced by a fresh list at the start of each search.
	 */
	private ArrayList<MatchedItem> matchingList = new ArrayList<MatchedItem>();
	/**
	 * Matches buffered by the worker thread until the next searchResultUpdate moves them to
	 * matchingList, so the list the adapter reads only changes on the main thread.
	 */
	private ArrayList<MatchedItem> elem = new ArrayList<MatchedItem>();
	/**
	 * Full paths of the current folder's subdirectories and files, built by setSearchRootPath and
	 * copied by each new search thread.
	 */
	private ArrayList<String> initialDirectoryList = new ArrayList<String>();
	private ArrayList<String> initialFileList = new ArrayList<String>();
	
	private String rootPath;
	private String keyword;
	/**
	 * Lowercased keyword of the latest search, which getView uses to find the range to highlight.
	 */
	private String mLastKeyWord;
	FindPatternMatchedFiles searchThread = null;
	/**
	 * Id of the one search thread whose results getSetGlobalData accepts; -1 while none is
	 * current, which also lets a finished thread restore the UI in clearance.
	 */
	long currentThreadId = -1;
	
	int dotCount = 0;
	/**
	 * Switches the button between search and cancel, and keeps the dot animation running while
	 * true.
	 */
	boolean mbOnSearching = false;
	/**
	 * True while searchResultUpdate is flushing; the worker skips posting another flush during
	 * that time.
	 */
	boolean mbOnListUpdate = false;
	
	public FileSearchController(MainActivity main) {
	
		this_context = main;
	}
	

	/**
	 * Must run before setSearchRootPath or any search, because both write to the views bound here.
	 * The item click uses mode 3 to get a copy of the tapped result, which it hands to
	 * moveSearchedFolder.
	 */
	public void init_search_layout (RelativeLayout searchView){
		
		searchEdit = (EditText) searchView.findViewById (R.id.searchEdit);
		closeBtn = (ImageButton) searchView.findViewById (R.id.search_close_btn);
		searchButton = (Button) searchView.findViewById (R.id.searchButton);
		filesearch_current_folder = (TextView) searchView.findViewById (R.id.filesearch_current_folder);
		result_textView = (TextView) searchView.findViewById (R.id.result_textView);
		result_textView.setText(R.string.filesearch_result_label);
		searching_msg = (TextView) searchView.findViewById (R.id.searching_msg);
		searching_msg.setText(R.string.filesearch_searching);
		result_listView = (ListView)searchView.findViewById(R.id.search_result_list);
		
		result_listView.setAdapter(result_ListAdapter);
		result_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MatchedItem target = getSetGlobalData(3, null,position);
				if ( target != null ) {
					InputMethodManager imm=(InputMethodManager)this_context.
							getSystemService(Context.INPUT_METHOD_SERVICE);
					if(this_context.getCurrentFocus() != null)
						imm.hideSoftInputFromWindow(this_context.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					// 2: search panel mode
					this_context.showRightSlidingPannel(false, 2);
					this_context.moveSearchedFolder (target.locationType, target.parentPath, target.fileName);
				}		
			}
		});
		closeBtn.setOnClickListener (this);
		searchButton.setOnClickListener (this);
	}//init_search_layout

	/**
	 * Turns the current listing into full paths; the cast expects FTPFile entries when dataSrcMode
	 * is 0 and java.io.File entries otherwise. At the FTP root a name gets a single leading slash,
	 * so "docs" becomes "/docs" and not "//docs".
	 */
	public void setSearchRootPath(int dataSrcMode,String currentPath, ArrayList<?>   currentList){

		mSearchLocation = dataSrcMode;	
		rootPath = currentPath;
		String display = rootPath;
		initialDirectoryList.clear();
		initialFileList.clear();
		if ( mSearchLocation == 0 ) { // FTP server
			@SuppressWarnings("unchecked")
			ArrayList<FTPFile> tempList = (ArrayList<FTPFile> )currentList;
			for ( FTPFile e : tempList ) {
				if(e.isDirectory()){
					if ( currentPath.equals("/")){ 
						initialDirectoryList.add("/" + e.getName());
					}
					else {
						initialDirectoryList.add(currentPath +"/"+ e.getName());
					}
				}
				else{
					if ( currentPath.equals("/") ){
						initialFileList.add("/" + e.getName());
					}
					else{
						initialFileList.add(currentPath +"/"+ e.getName());
					}
				}
			}
		}
		else {
			@SuppressWarnings("unchecked")
			ArrayList<java.io.File> tempList = (ArrayList<java.io.File> )currentList;
			for(java.io.File e : tempList ){

				if(e.isDirectory()) {
					initialDirectoryList.add(currentPath + "/" + e.getName());
				}
				else {
					initialFileList.add(currentPath + "/" + e.getName());
				}
			}
		}
		
		if ( mSearchLocation == 2 ){ // external SD card
			// Only the label changes; rootPath keeps the real SD card path for the search.
			display = display.replace(MainActivity.externalSDCardRoot, "External SD");
		}
		filesearch_current_folder.setText(this_context.getString (R.string.filesearch_result_current) + ": "+display);
	}
	/**
	 * Cancels from the UI. Clearing currentThreadId makes getSetGlobalData drop anything the old
	 * thread still adds, and it lets that thread's clearance run endSearchRunnable, which appends
	 * the result count.
	 */
	public void stopSearch() {
		currentThreadId = -1;
		if(( searchThread != null ) && searchThread.isAlive()){
			searchThread.disconnect();
			searchThread = null;
		}
		mbOnSearching = false;
		searching_msg.setVisibility(View.GONE);
		searchEdit.setVisibility(View.VISIBLE);
		searchButton.setText(R.string.filesearch_btn);
		updateHandler.removeCallbacks(textDecorRunnable);
	}
	
	/**
	 * Needs keyword to be set by onClick first. Resets currentThreadId before stopping any
	 * previous thread so its late results are ignored, and empties both result lists with mode 2.
	 * currentThreadId is assigned before start() so the new thread's first matches already pass
	 * the id check.
	 */
	private void preparetoSearch () {
		
		currentThreadId = -1;
		
		if(( searchThread != null ) && searchThread.isAlive()){
			searchThread.disconnect();
			searchThread = null;
		}
		InputMethodManager imm=(InputMethodManager)this_context.
				getSystemService(Context.INPUT_METHOD_SERVICE);
		if(this_context.getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(this_context.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		updateHandler.removeCallbacks(searchResultUpdate);
		getSetGlobalData(2, null,0);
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
		
		// getView compares this lowercased copy with lowercased file names. The thread copies the
		// initial lists, so a later setSearchRootPath does not change a running search.
		mLastKeyWord = keyword.toLowerCase();
		searchThread = new FindPatternMatchedFiles 
				(rootPath, keyword, mSearchLocation, initialDirectoryList, initialFileList);
		
		currentThreadId = searchThread.getId ();
		
		searchThread.start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_close_btn:
		{	
			InputMethodManager imm=(InputMethodManager)this_context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(this_context.getCurrentFocus() != null)
				imm.hideSoftInputFromWindow(this_context.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// 2: search panel mode
			this_context.showRightSlidingPannel(false, 2);
		}
		break;
		case R.id.searchButton:
		{
			// While a search runs the same button cancels it; an empty keyword starts nothing.
			if ( mbOnSearching ) {
				stopSearch ();
				break;
			}
			keyword = searchEdit.getText().toString();
			if ( keyword.length() > 0 ) {
				preparetoSearch ();
			}
		}
		break;
		}
		
	}

	/**
	 * Bound to the looper of the thread that builds the controller; the worker threads post
	 * through it to reach the views.
	 */
	final Handler updateHandler = new Handler();

	final Runnable textDecorRunnable = new Runnable() {
		
		@Override
		public void run() {

			// Cycles the suffix through 0 to 6 dots: after 6 dots dotCount becomes 7 and resets to
			// 0. The Runnable reposts itself every 300 ms until mbOnSearching is false.
			if ( dotCount > 6 )
				dotCount = 0;
			StringBuffer dot = new StringBuffer("");
			for ( int i = 0; i < dotCount; i++ ){
				dot.append('.');
			}
			searching_msg.setText(R.string.filesearch_searching);
			searching_msg.append(dot.toString());
			dotCount++;
			if ( mbOnSearching ) 
				updateHandler.postDelayed(textDecorRunnable, 300);
		}
	};
	
	/**
	 * Main-thread flush: moves buffered matches into matchingList and refreshes the list while
	 * mbOnListUpdate tells the worker that a flush is in progress.
	 */
	final Runnable searchResultUpdate = new Runnable(){
		@Override
		public void run() {
			mbOnListUpdate = true;
			getSetGlobalData(1, null,0);
			result_ListAdapter.notifyDataSetChanged();

			mbOnListUpdate = false;
		}
	};
	
	public void enableChildControl (boolean enable) {

	}
	/**
	 * Synchronized so the worker's appends to elem cannot interleave with the main thread's flush,
	 * reset or lookup. Calls from any thread other than the main one are ignored, returning null,
	 * unless they come from the current search thread, so a cancelled search cannot add to a newer
	 * search's results.
	 */
	private synchronized MatchedItem getSetGlobalData(int mode, MatchedItem matched,int index){
		
		MatchedItem retVal = null;
		if ( ! Looper.getMainLooper ().equals (Looper.myLooper()) ) {
			
			if ( currentThreadId != Thread.currentThread().getId () ) 
				return retVal;		
		}
		
		//mode	0--> 만족하는 아이템들을 임시로 넣음.
		//mode 	1--> 만족하는 아이템들을 본 리스트로 이동시킴. (리스트를 만들지 말고 업데이트 하자
		//mode	2--> 새로운 리스트를 생성함.. (이전에 있는 리스트 삭제하고)
		//mode	3--> 선택한 아이템을 리턴함.
		switch (mode) {
		case 0: 
			if  ( elem != null ) 
				elem.add (matched);
			break;
		case 1:
			// Appends in arrival order, then empties the buffer so no match is moved twice.
			if  (( elem != null ) && (matchingList != null) && ( elem.size () > 0 )) { 
				for(MatchedItem e : elem )
					matchingList.add(e);
				elem.clear();
			}
			
			break;
		case 2: 
			if ( matchingList != null ){
				matchingList.clear();
				matchingList = null;
			}
			matchingList = new ArrayList<MatchedItem>(); 
			if ( elem != null ) {
				elem.clear ();
				elem = null;
			}
			elem = new ArrayList<MatchedItem>();
			break;
		case 3: //선택하는 경우
			// Returns a copy, or null when the index is out of range; with 3 results, index 3
			// fails the size check.
			if ( (matchingList != null ) && ( matchingList.size () > index ) ) {
				try {
					MatchedItem selectedItem = matchingList.get (index);
					if (selectedItem != null) {
						retVal = new MatchedItem ();
						retVal.isDirectory 	= selectedItem.isDirectory;
						retVal.locationType = selectedItem.locationType;
						retVal.parentPath 	= new String (selectedItem.parentPath);
						retVal.fileName 	= new String (selectedItem.fileName);
					}
				}
				catch (Exception e){
					
				}
			}
			break;
		}
		
		return retVal;
	}
	
	/**
	 * Runs one search on a background thread; its copy of the directory list also serves as the
	 * work queue for the deep search.
	 */
	private class FindPatternMatchedFiles extends Thread {

		String KEY_PATTERN;
		String path;
		ArrayList<String> thread_dirList;
		ArrayList<String> thread_fileList;
		boolean bCanceled = false;
		int	searchLocation;

		FTPClient client = null;
		
		/**
		 * Copies the lists so the thread owns its queue and the next setSearchRootPath can clear
		 * the caller's lists.
		 */
		FindPatternMatchedFiles(String seed, String keyword, int location, 
				ArrayList<String> dirList, ArrayList<String> fileList){
			
			bCanceled = false;
			path = new String(seed);
			KEY_PATTERN = keyword.toLowerCase ();
			searchLocation = location;
			
			thread_dirList = new ArrayList<String>();
			thread_fileList = new ArrayList<String>();
			if ( (dirList != null ) && ( dirList.size() > 0  )) {
				for ( String e : dirList )
					thread_dirList.add (e);
			}
			if ( (fileList != null ) && ( fileList.size() > 0  )) {
				for ( String e : fileList )
					thread_fileList.add (e);
			}
		}
		/**
		 * Opens a new connection with the host, port, encoding and credentials held statically in
		 * FTPManager, closing any earlier one, using passive mode and 10-second connect and read
		 * timeouts. Returns false on a failed login or on any exception.
		 */
		private boolean ConnectionToFtpServer (){
			boolean isSuccess = false;
			
			try{
				if ( ( client != null ) && client.isConnected() )
					client.disconnect();
				client = new FTPClient();
				client.setControlEncoding (FTPManager.encoding);
				client.setDefaultPort (FTPManager.port);
				client.setConnectTimeout (10000);
				client.connect(FTPManager.hostname);
				client.enterLocalPassiveMode();	
				if ( !client.login(FTPManager.id,FTPManager.pw) )
					return isSuccess;
				client.setSoTimeout(10000);
				isSuccess = true;
				
			}
			catch (Exception e){		
					
			}
			return isSuccess; 
		}
		
		/**
		 * Called from the main thread to cancel: bCanceled stops the loops between entries, and
		 * closing the FTP client makes a blocking listFiles fail, so the catch ends the walk.
		 */
		synchronized void disconnect() {
			bCanceled = true;
	
			if ( searchLocation == 0 ) { // FTP server
				try{
					if ( client != null )
						client.disconnect();
				}
				catch(Exception e){}
			}
		}
		
		/**
		 * Final step on every path out of run: releases the queues and posts the UI restore to the
		 * main thread, carrying this thread's id for the check there.
		 */
		void clearance () {
			if ( ( thread_dirList != null ) ) {
				thread_dirList.clear();
				thread_dirList = null;
			}
			if ( ( thread_fileList != null ) ) {
				thread_fileList.clear();
				thread_fileList = null;
			}
			final long myId = getId ();
			updateHandler.post (new Runnable() {
				@Override
				public void run() {
					// A newer search keeps its UI; a cancelled or finished one restores it.
					if ( currentThreadId == myId || currentThreadId == -1 )
						endSearchRunnable.run();
				}
			});
		}
		@Override
		public void run(){
			
			// First stage: checks only the names already listed for the current folder, using the
			// text after the last separator. For "/music" the index is 0, so the name is "music"
			// and the empty parent is stored as "/".
			if ( (thread_dirList != null )  && (thread_dirList.size() > 0) ){
				for ( String e : thread_dirList ){
					
					if ( bCanceled ) 
						break;
					int index = e.lastIndexOf(File.separator);
					if ( index != -1 ){
						String patternCheck = e.substring(index + 1, e.length ());	
				
						if ( ( patternCheck != null ) && ( patternCheck.toLowerCase ().contains (KEY_PATTERN) )){
							MatchedItem items = new MatchedItem();
							items.locationType = searchLocation;
							items.isDirectory = 1;
							items.parentPath = e.substring(0, index);
							if ( items.parentPath.length() == 0 )
								items.parentPath = "/";
							
							items.fileName = patternCheck;
							getSetGlobalData (0, items,0);
						}//end NULL check
					}//end index != -1
				}
			}
			if ( (thread_fileList != null )  && (thread_fileList.size() > 0) ){
				for (String e : thread_fileList ){
					if ( bCanceled ) 
						break;
					int index = e.lastIndexOf(File.separator);
					if ( index != -1 ){
						String patternCheck = e.substring(index + 1, e.length ());

						if ( ( patternCheck != null ) && ( patternCheck.toLowerCase().contains (KEY_PATTERN) )){
							MatchedItem items = new MatchedItem();
							items.locationType = searchLocation;
							items.isDirectory = 0;
							items.parentPath = e.substring(0, index);
							if ( items.parentPath.length() == 0 )
								items.parentPath = "/";
							items.fileName = patternCheck;
							getSetGlobalData(0, items,0);
						}//end NULL check
					}//end index != -1
				}
			}
			
			// A cancel during the first stage ends the run here, before any deep search.
			if ( bCanceled ) {
				clearance ();
				return;
			}
			
			// Shows first-stage matches before the slower deep search starts.
			updateHandler.post(searchResultUpdate);
			if ( bCanceled ) 
				return;
			if ( searchLocation == 0 ) { // FTP server
				
				try{
					long backtime = System.currentTimeMillis();
					long finishtime ;
					
					MatchedItem items = null;
					boolean bSearchFiletoLocalList = false;
					boolean isSuccessConnection = false;

					// Tries once more if the first connection fails; with no connection the loop
					// never runs.
					isSuccessConnection = ConnectionToFtpServer ();
					if ( isSuccessConnection == false )
						isSuccessConnection = ConnectionToFtpServer ();
					// Takes the head of the queue each time and puts subdirectories at the front,
					// so each folder is searched before the entries queued earlier. Because j
					// restarts at 0 for every entry, each subdirectory goes to index 0 and the
					// last one listed is visited first.
					while( (thread_dirList.size () > 0) && isSuccessConnection && (!bCanceled) ) {
						String target = thread_dirList.get(0);
						thread_dirList.remove(0);
				        FTPFile[] files = client.listFiles(target);
				        
				        if((files!=null) && (files.length > 0)){
				        	int i = 0;
				        	while ( i < files.length ){
				        		int j = 0;
				        		if ( bCanceled )
				        			break;
				        		String patternCheck = files[i].getName().toLowerCase();
								if (files[i].isDirectory()) {
							         thread_dirList.add (j, target + "/" + files[i].getName ());
							         j++;
								 }
								 if ( bCanceled ) 
				         			break;
								 if ((patternCheck != null) && (patternCheck.contains (KEY_PATTERN)) ) {
									 
									items = new MatchedItem();
									
									items.locationType = searchLocation;
							
									items.isDirectory = files[i].isDirectory() ? 1:0;  
									 items.fileName = files[i].getName();
									 items.parentPath = target;
									 getSetGlobalData(0, items,0);
									 bSearchFiletoLocalList = true;
								 }
								 if ( bSearchFiletoLocalList ) {
									 finishtime = System.currentTimeMillis();
									 
									 // Limits flushes to about one per 500 ms: after matches at
									 // 100 ms and 300 ms the flag stays set, so the first entry
									 // processed at or after 500 ms posts one flush for all of
									 // them. removeCallbacks keeps at most one flush pending, and
									 // none is posted while a flush runs.
									 if ( ((finishtime - backtime) >= 500) && !mbOnListUpdate) {
										 updateHandler.removeCallbacks(searchResultUpdate);
										 updateHandler.post(searchResultUpdate);

										 backtime = finishtime;
										 bSearchFiletoLocalList = false;
									 }
								 }
								 i++;
				        	}
				        }
					}//end while();
				}
				catch(Exception e){
					
				}
				try{
					disconnect ();
				}
				catch(Exception e){
				}
				
			}//end search from ftpServer
			else {
				
				try{
					long backtime = System.currentTimeMillis();
					long finishtime ;
					
					MatchedItem items = null;
					boolean bSearchFiletoLocalList = false;
					java.io.File fs = null;
					// Same walk over local storage, but j persists through one listing, so
					// subdirectories a, b and c under /x enter the front of the queue as /x/a,
					// /x/b, /x/c in that order.
					while( (thread_dirList.size () > 0) && (!bCanceled) ) {
						String target = thread_dirList.get(0);
						thread_dirList.remove(0);
						java.io.File names[] = null;
						fs = new java.io.File(target);
						if ( fs != null ) {
							names = fs.listFiles();
						}
						// listFiles gives null for a path it cannot list, so such entries are
						// skipped.
						if((names!=null) && (names.length > 0)){
							int i = 0;
							int j = 0;
							while ( i < names.length ) {
								if ( bCanceled ) break;
							
								String patternCheck = names[i].getName().toLowerCase();
								if (names[i].isDirectory()){
									thread_dirList.add(j, target + "/" + names[i].getName());
									j++;
								}
								if ( bCanceled ) break;
								if ((patternCheck != null) && (patternCheck.contains (KEY_PATTERN)) ) {
									items = new MatchedItem();
									items.locationType = searchLocation;
									items.isDirectory = names[i].isDirectory() ? 1:0;
									items.parentPath = target;
									items.fileName = names[i].getName();
									getSetGlobalData(0, items,0);
									
									bSearchFiletoLocalList = true;
								}
								if ( bSearchFiletoLocalList ){
									finishtime = System.currentTimeMillis();
									if ( ((finishtime - backtime) >= 500) && !mbOnListUpdate ) {
										 updateHandler.removeCallbacks(searchResultUpdate);
										 updateHandler.post(searchResultUpdate);
										 backtime = finishtime;
										 bSearchFiletoLocalList = false;
									 }
								}
								i++;
							}
						}
					}
				}
				catch(Exception e){
					
				}
			}
			// Last flush, so matches found after the final throttled update still appear.
			updateHandler.removeCallbacks(searchResultUpdate);
			updateHandler.post(searchResultUpdate);
			// Always ends through clearance, which restores the search UI unless a newer search runs.
			clearance ();
		}//end run()
	}
	
	/**
	 * Restores the search input and appends the final count, such as " (12)", to the label;
	 * preparetoSearch resets the label so counts from earlier searches do not pile up.
	 */
	final Runnable endSearchRunnable = new Runnable() {
		
		@Override
		public void run() {
			mbOnSearching = false;
			searching_msg.setVisibility(View.GONE);
			searchEdit.setVisibility(View.VISIBLE);
			searchButton.setText(R.string.filesearch_btn);
			result_textView.append(" (" + matchingList.size() + ")");
			updateHandler.removeCallbacks(textDecorRunnable);
		}
	}; 
	
	
	/**
	 * Reads matchingList directly; getItem and getItemId return placeholders, so clicks are
	 * resolved by position through getSetGlobalData.
	 */
	public class listViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return matchingList != null ? matchingList.size():0;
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
			View v = convertView;
			viewHolder view;	
			// Inflates a row only when none is recycled and caches its child views in a viewHolder
			// tag.
			if ( v == null ) {
				LayoutInflater vi = (LayoutInflater)this_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.search_list_item, null);
				view = new viewHolder();
				view.filename = (TextView) v.findViewById(R.id.listitem_filename);
				view.icon = (ImageView)v.findViewById(R.id.listitem_img);			
				view.parent_path = (TextView) v.findViewById(R.id.parent_path);
				v.setTag(view);	
			}
			else {
				view = (viewHolder) convertView.getTag();
			}
			if ((position+1)%2 == 0) { 
			}
			MatchedItem item = matchingList.get(position);
			int resid = 0;	
			if (item.isDirectory == 1) {
				resid = R.drawable.ic_folder;
			}
			else {
				// The icon is the drawable named after the lowercased extension, so "Song.MP3"
				// looks up ic_mp3; a name with no dot or no such drawable (id 0) falls back to
				// ic_etc.
				int index = item.fileName.lastIndexOf('.');
				
				if ( index != -1 ){
					String KEYpattern = item.fileName.substring(index + 1, item.fileName.length());
					resid = this_context.getResources().getIdentifier("ic_" + KEYpattern.toLowerCase(), "drawable", "com.ralretec.ipdisk");
				}
			}
			view.icon.setImageResource( (resid == 0) ? R.drawable.ic_etc : resid);
			if ( item.locationType == 2 ) { // external SD card
				view.parent_path.setText(item.parentPath.replace(MainActivity.externalSDCardRoot, "External SD"));
			}
			else {
				view.parent_path.setText(item.parentPath);
			}
			// Highlights the first case-insensitive occurrence of the keyword: "Report.pdf" with
			// "port" colors characters 2 to 6. The range check keeps the span inside the name if
			// lowercasing changes its length.
			int index = -1;
			int last = -1;
			if ( mLastKeyWord != null ) {
				index = item.fileName.toLowerCase().indexOf(mLastKeyWord);
				if ( index != -1 ){
					last = index + mLastKeyWord.length();
				}
			}
			if ( ( index != -1 ) && (( last > index ) && ( last <= item.fileName.length()) )) {
				SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder(item.fileName);
				mSpannableStringBuilder.setSpan (new ForegroundColorSpan (0xA5FF0000), index, last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				view.filename.setText ("");
				view.filename.append (mSpannableStringBuilder);
			}
			else {
				view.filename.setText(item.fileName);	
			}
			return v;
		}
	}//end class
	
	public class viewHolder{
		public TextView filename;
		public ImageView icon;
		public TextView parent_path;
		
	}
	public class MatchedItem{
		public int isDirectory;//directory : 1 , file:0
		/**
		 * Source mode copied from mSearchLocation; passed back to moveSearchedFolder and used to
		 * relabel SD card paths.
		 */
		public int locationType;
		public String parentPath;
		public String fileName;

	}//end class
}//end this class
