/*
 * Displays one image of the pager. create() stores page number, path and network flag as
 * arguments, onCreate reads them back, and onActivityCreated attaches ImageActivity's static tap
 * listeners and starts an ImageGet thread. For a network page, the path is a cache directory: the
 * thread reuses a cached copy of matching size or downloads the FTPFile given by setFtpFile over
 * FTP, posting progress through the handler. It then decodes with
 * ImageActivity.decodeSampledBitmapFromResource and posts run to show the photo or the failure
 * layout. onDestroyView raises mbOnClearance, cancels the decode, closes the transfer streams and
 * recycles the bitmap.
 */
package com.ralretec.ipdisk.publicfunc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.publicfunc.multimedia.ImageActivity;
import com.ralretec.ipdisk.publicfunc.network.FTPManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import uk.co.senab.photoview.PhotoView;

public class FragmentElement extends Fragment {
	private PhotoView mPhoto;
	private int mPageNumber;
	private LinearLayout loadingBackView;
	private LinearLayout brokenImageView;
	
	private final int ERROR_SUCCESS = 0;
	private final int ERROR_FILE_DOWNLOAD = -1;
	private final int ERROR_IMAGE_BITMAP_LOAD = -2;
	private Bitmap bm = null;
	/**
	 * True while ImageGet runs; onDestroyView cancels the decode and closes streams only when it
	 * is set.
	 */
	private boolean bIsThreadRun = false;
	/**
	 * Kept in a field so onDestroyView can cancel a decode the thread is running.
	 */
	private BitmapFactory.Options options = null;
	
	/**
	 * A file path for local pages. For network pages it starts as the cache directory and becomes
	 * directory/name once the cache is hit or the login succeeds.
	 */
	private String mStrImgPath = null;
	/**
	 * Set in onDestroyView and reset in onCreateView. It stops the download loop and keeps run
	 * from touching destroyed views.
	 */
	private boolean mbOnClearance = false;
	
	/**
	 * A Handler built with no arguments binds to the constructing thread's looper. The worker
	 * thread posts all view updates through it.
	 */
	final Handler handler = new Handler();	
	
	boolean bImageOnNetwork = false;
	private FTPClient client = null;
	private FTPFile currentFile = null;
	private int	nOperationLastError = -1;
	
	private TextView percent = null;
	private long checkSize = 0;
	private FileOutputStream outFile = null;
	private InputStream inFile = null;
	private BufferedInputStream in = null;
	private BufferedOutputStream bout = null;
	private ProgressBar transfer_progress;
	
	/**
	 * Posted on both the success and failure paths. With bm null, which is the case after a failed
	 * download or decode, the failure layout is shown instead of the photo.
	 */
	final Runnable run = new Runnable(){
		public void run(){
			if(!mbOnClearance){
				loadingBackView.setVisibility(View.GONE);
				if(bm != null){
					mPhoto.setVisibility(View.VISIBLE);			
					mPhoto.setImageBitmap(bm);
				}else{
					brokenImageView.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	final Runnable updateDownloaded = new Runnable(){
		public void run(){
			// Computed in float and truncated. For example, 524,288 bytes of a 2,097,152-byte file
			// gives 25.
			int progress = (int)(((float)checkSize / (float)(currentFile.getSize()))*100);
			transfer_progress.setProgress(progress);
			percent.setText(progress +"%");
		}
	};
	
	final Runnable ProgressBarShow = new Runnable(){
		public void run(){
			if(bImageOnNetwork){
				transfer_progress.setVisibility(View.VISIBLE);
				transfer_progress.setMax(100);
				transfer_progress.setProgress(0);
				percent.setVisibility(View.VISIBLE);
				percent.setText("0%");
			}
		}
	};
	
	/**
	 * setFtpFile is a separate call, and the FTPFile is not part of these arguments.
	 */
	public static FragmentElement create(int pageNumber, String path, boolean isNetwork){
		FragmentElement fragmentElement = new FragmentElement();
		Bundle args  = new Bundle();
		args.putInt("page", pageNumber);
		args.putString("path", path);
		args.putBoolean("isNetwork", isNetwork);
		fragmentElement.setArguments(args);
		return fragmentElement;
	}
	
	@Override
	public void onCreate(Bundle savedState){
		super.onCreate(savedState);
		mPageNumber = getArguments().getInt("page");
		mStrImgPath = getArguments().getString("path");
		bImageOnNetwork = getArguments().getBoolean("isNetwork");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		mbOnClearance = false;
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_element, container, false);
		mPhoto = (PhotoView)rootView.findViewById(R.id.imageToShow);
		loadingBackView = (LinearLayout)rootView.findViewById(R.id.loadingLayout);
		brokenImageView = (LinearLayout)rootView.findViewById(R.id.fail_layout);
		transfer_progress = (ProgressBar)rootView.findViewById(R.id. transfer_progress);
		percent = (TextView)rootView.findViewById(R.id.percent);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// The listeners are read from ImageActivity's statics at this point. The loader thread
		// starts only now, so the views it updates already exist.
		loadingBackView.setOnClickListener(ImageActivity.OnLoadingLayoutClickListener);
		mPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mPhoto.setOnViewTapListener(ImageActivity.tapListener);
		ImageGet imageGetter = new ImageGet();
		imageGetter.start();
	}
	
	public void setFtpFile(FTPFile target){
		currentFile = target;
	}
	
	/**
	 * Canonical paths resolve ".." and links. The trailing separator stops "/cache/img" from
	 * matching "/cache/img2/a.jpg".
	 */
	private static boolean isInsideDirectory(File dir, File file){
		try{
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}catch(IOException e){
			return false;
		}
	}
	
	private int downloadImageFile(){
		int returnValue = ERROR_SUCCESS;
		int nResult = ERROR_FILE_DOWNLOAD;
		boolean bCached = false;
		
		// A cached copy is only reused when its size matches the remote file
		String checkDiskCache = new String(mStrImgPath+"/"+currentFile.getName());
		File checkDiskCacheFile = new File(checkDiskCache);
		// A remote name that resolves outside the cache directory, such as one with "../"
		// segments, fails at once without any download.
		if(!isInsideDirectory(new File(mStrImgPath), checkDiskCacheFile)){
			return ERROR_FILE_DOWNLOAD;
		}
		if(checkDiskCacheFile != null && checkDiskCacheFile.exists()){
			if(checkDiskCacheFile.length() == currentFile.getSize()){
				bCached = true;
			}
		}
		
		if(bCached){
			mStrImgPath = checkDiskCache;
		}else{
			// The progress bar is shown only when a transfer is needed.
			handler.post(ProgressBarShow);
			client = new FTPClient();
			
			in = null;
			bout = null;
			inFile = null;
			outFile = null;
			checkSize = 0;
	
			try{
				client.setControlEncoding(FTPManager.encoding);
				client.setDefaultPort(FTPManager.port);
				// Both the connect and read timeouts are 10000 ms.
				client.setConnectTimeout(10000);
				client.connect(FTPManager.hostname);
				client.setSoTimeout(10000);
				File dstDirectory = new File(mStrImgPath);
				// A failed login leaves nResult at ERROR_FILE_DOWNLOAD, so the error path below
				// runs.
				if(client.login(FTPManager.id, FTPManager.pw)){
					client.enterLocalPassiveMode();
					client.setFileType(FTPClient.BINARY_FILE_TYPE);
					// The path is switched before the transfer. The thread decodes it only when
					// this method returns ERROR_SUCCESS.
					mStrImgPath = new String(mStrImgPath+"/"+currentFile.getName());
					String FtpFullPathFile = Global.FTPImagePath + "/"+ currentFile.getName();
			
					inFile = client.retrieveFileStream(FtpFullPathFile);
					dstDirectory.mkdirs();
					outFile = new FileOutputStream(checkDiskCacheFile);
					
					in = new BufferedInputStream(inFile);
					bout = new BufferedOutputStream(outFile);
					byte[] buffer = new byte[1024];
			
					int c;
					// The file is copied in 1 KB chunks. Removing before posting keeps at most one
					// progress update queued on the main thread.
					while ((c = in.read(buffer,0,buffer.length)) != -1) {
		                bout.write(buffer,0,c);
		                checkSize += c;
		                if(!mbOnClearance){
		            		handler.removeCallbacks(updateDownloaded);
		            		handler.post(updateDownloaded);
		                }else{
		                	break;
		                }
			    	}
					
	                // Success requires the byte count to equal the remote size, so a cancelled or
	                // short transfer returns ERROR_FILE_DOWNLOAD. Its partial file fails the size
	                // check next time and is overwritten.
	                if(currentFile.getSize() == checkSize){
		            	handler.removeCallbacks(updateDownloaded);
		        		handler.post(updateDownloaded);
		        		nResult = ERROR_SUCCESS;
					}
				}
			}catch(Exception e){
				
			}
			
			// Each close sits in its own try, so one failure does not skip the rest. Inputs and
			// the connection are closed before the output file.
			try{
				if(in != null) {
					in.close();
					in = null;
				}
			}catch(Exception e){}
	
			try{
				if(inFile != null) {
					inFile.close();
					inFile = null;
				}
			}catch(Exception e){	}
			
			try{
				if(client != null) {
					client.disconnect();
					client = null;
				}
			}catch(Exception e){	}
			
			try{
				if(bout != null) {
					bout.close();
					bout = null;
				}
			}catch(Exception e){}
			
			try{
				if(outFile != null) {
					outFile.close();
					outFile = null;
				}
			}catch(Exception e){}
			
			returnValue = nResult;
		}
		return returnValue;
	}
	
	@Override
	public void onDestroyView(){
		// The flag is set first so the download loop and any queued run stop touching this
		// fragment.
		mbOnClearance = true;
		if(bIsThreadRun){
			if(options != null){
				options.requestCancelDecode();
			}
			// Closing the input and disconnecting from here makes a blocked read in the download
			// loop fail. Its catch then runs the normal cleanup.
			if(bImageOnNetwork){
				try{
					if(in != null) {
						in.close();
						in = null;
					}
				}catch(Exception e){}
		
				try{
					if(inFile != null) {
						inFile.close();
						inFile = null;
					}
				}catch(Exception e){	}
			
				if(client != null) {
					try{
						client.disconnect();
					}catch(Exception e){	}
				}
			}
		}
		
		if(bm != null && (bm.isRecycled() == false)){
			bm.recycle();
			bm = null;
		}
		super.onDestroyView();
	}
	
	/**
	 * The bitmap is decoded only when the download succeeded or the page is local. options is
	 * assigned before decoding so a cancel can reach it.
	 */
	class ImageGet extends Thread {
		@Override
		public void run() {
			bIsThreadRun = true;
			if(bImageOnNetwork){
				nOperationLastError = downloadImageFile();
				if(nOperationLastError != ERROR_SUCCESS){
					handler.post(run);
					bIsThreadRun = false;
					return;
				}
			}
			options = new BitmapFactory.Options();
			bm = ImageActivity.decodeSampledBitmapFromResource(mStrImgPath, ImageActivity.screenWidth, ImageActivity.screenHeight, options);
			handler.post(run);
			bIsThreadRun = false;
		}
	}
}
