/*
 * Shows a swipeable full-screen gallery over the image list chosen in MainActivity, either the
 * remote list or the local file list, depending on MainActivity's network flag. onCreate copies
 * the selection from MainActivity's statics and publishes screen size, cache directory and two tap
 * listeners as public statics. It then sets up a pager whose adapter builds one fragment per image
 * and keeps a header with position, count and path in step with the current page. The static
 * helpers decode an image file with a sample size picked from its estimated memory use and rotate
 * it by its EXIF orientation.
 */
package com.ralretec.ipdisk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends FragmentActivity implements  View.OnClickListener{
	ViewPager mViewPager = null;
	AlternativeAdapter mPagerAdapter = null;
	public boolean mbImageOnNetwork = false;
	private int	selectedIndex = 0;
	private int imageListSize = 0;
	/**
	 * Byte limits for the decode-size estimate in calculateInSampleSize: 4194304 is 4 MiB and
	 * 20971520 is 20 MiB.
	 */
	protected static final int thresHold = 4194304;
	protected static final int thresHold_2 = 20971520;
	/**
	 * These statics are filled in onCreate and read through the class rather than an instance.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static Context context;
	public static String tempDirectory = null;
	public static View.OnClickListener OnLoadingLayoutClickListener;
	public static PhotoViewAttacher.OnViewTapListener tapListener;
	public LinearLayout info_layout;
	public TextView locationAndCount;
	
	public TextView imagefilePath;
	
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
	}
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Statics are cleared only when this instance is the one that set them, so a newer
		// instance's listeners are not wiped by an older one being destroyed.
		if (context == this) {
			context = null;
			tapListener = null;
			OnLoadingLayoutClickListener = null;
		}
	}
	 
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
	     // A restored instance finishes instead of rebuilding. onSaveInstanceState also clears the
	     // bundle, so there is no page state to restore.
	     if (savedInstanceState != null) {
	         finish();
	         return;
	     } else {
	    	context = this;
	    	mbImageOnNetwork = MainActivity.mbIsNetwork;
	    	selectedIndex = MainActivity.mImageSelectedIndex;
	    	// The count shown in the header is fixed here, while the adapter's getCount reads the
	    	// list size each time it is called.
	    	imageListSize = (mbImageOnNetwork ? MainActivity.mRemoteImageList.size():MainActivity.mLocalImageList.size());
	    	// For network images this directory is passed to each page fragment as its path, where
	    	// downloads are cached.
	    	tempDirectory = context.getExternalCacheDir().getPath();
	    	Display dis = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    	DisplayMetrics metrics = new DisplayMetrics();
	    	dis.getMetrics(metrics);
	    	screenWidth = metrics.widthPixels;
	    	screenHeight = metrics.heightPixels;
	        
	        setContentView(R.layout.image_activity);
	        mViewPager = (HackyViewPager)findViewById(R.id. view_pager);
	        info_layout = (LinearLayout)findViewById(R.id.images_infomation);
	        locationAndCount = (TextView)findViewById(R.id.location_and_count);
	        imagefilePath = (TextView)findViewById(R.id.imagefilePath);
	        mPagerAdapter = new AlternativeAdapter(getSupportFragmentManager());
	        mViewPager.setAdapter(mPagerAdapter);

	        //location_and_count
	        if(mbImageOnNetwork){
	        	// For example, selectedIndex 2 of 10 images shows "ipDISK (3/10)". The header is
	        	// set by hand here because the page-change listener is only added further down.
	        	locationAndCount.setText("ipDISK ("+(selectedIndex + 1)+"/"+imageListSize+")");
	        	imagefilePath.setText(MainActivity.mFTPImagePath + "/"+ MainActivity.mRemoteImageList.get(selectedIndex).getName());
	        }else{
	        	locationAndCount.setText(getString(R.string.Local_Folder_Text)+" ("+(selectedIndex + 1)+"/"+imageListSize+")");
	        	imagefilePath.setText(MainActivity.mLocalImageList.get(selectedIndex).getPath());
	        }
	        
	        // Called after setAdapter so the pager opens on the image picked in MainActivity
	        // rather than on page 0.
	        mViewPager.setCurrentItem(selectedIndex);
	        
	        // Tapping the photo and clicking the loading layout below both toggle the info bar
	        // between VISIBLE and GONE.
	        tapListener = new PhotoViewAttacher.OnViewTapListener(){
	        	@Override
	        	public void onViewTap(View view, float x, float y) {
	        		if(info_layout.getVisibility() == View.GONE){
	        			info_layout.setVisibility(View.VISIBLE);
	        		}else{
	        			info_layout.setVisibility(View.GONE);
	        		}
				}
	        };
	        
	        OnLoadingLayoutClickListener = new View.OnClickListener(){
	        	@Override
	        	public void onClick(View v) {
	        		if(info_layout.getVisibility() == View.GONE){
	        			info_layout.setVisibility(View.VISIBLE);
	        		}else{
	        			info_layout.setVisibility(View.GONE);
	        		}
				}
	        };
	        
	        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
	        	/**
	        	 * This method will be invoked when a new page becomes selected. 
	        	 * Animation is not necessarily complete.
	        	 */
	        	public void onPageSelected(int position){
	        		if(mbImageOnNetwork){
	        			locationAndCount.setText("ipDISK ("+(position + 1)+"/"+imageListSize+")");
	        			imagefilePath.setText(MainActivity.mFTPImagePath + "/"+ MainActivity.mRemoteImageList.get(position).getName());
	        		}else{
	        			locationAndCount.setText(getString(R.string.Local_Folder_Text)+" ("+(position + 1)+"/"+imageListSize+")");
	        			imagefilePath.setText(MainActivity.mLocalImageList.get(position).getPath());
	        		}
	        	}

	        	public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels){}
	        	public void onPageScrollStateChanged(int state){}
	        });
	     }
	}
	
	/**
	 * reqWidth and reqHeight are not used; only the estimate of height × width × 2 bytes decides.
	 * For example, 1920×1080 gives 4,147,200, so 1; 3000×2000 gives 12,000,000, so 2; 4000×3000
	 * gives 24,000,000, so 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Estimated RGB_565 size in bytes (2 bytes per pixel)
		int nInSampleSize = 1;
		int nResolution = 0;
		nResolution = (options.outHeight * options.outWidth * 2);
		if ( nResolution <= thresHold) {
	        nInSampleSize = 1;
	    } else {
	        if (nResolution <= thresHold_2) {
	            nInSampleSize = 2;
	        } else {
	            nInSampleSize = 4;
	        }
	    }
		
	    return nInSampleSize;
	}
	
	public static Bitmap decodeSampledBitmapFromResource(String res, int reqWidth, int reqHeight, BitmapFactory.Options options){
		int nExifDegree = 0;
		Bitmap bm = null;
		// The first pass reads only bounds into outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(res, options);
		
		boolean bCanLoad = true;
		
		// Non-positive dimensions mean the file could not be read as an image, so null is returned
		// before any full decode.
		if (options.outHeight <= 0 || options.outWidth <= 0) {
			bm = null;
			return bm;
		}
		
		ExifInterface exif = null;
		// Any EXIF read failure is swallowed and leaves the rotation at 0. Only the three rotate
		// values are handled, so flips and unknown orientations are shown unrotated.
		try {
			exif = new ExifInterface(res);
			if(exif != null) {
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				if (orientation != -1) {
					switch(orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							nExifDegree = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							nExifDegree = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							nExifDegree = 270;
							break;
						default:
							break;
					}
				}
			}
		} catch (Exception e) { }
	
		// The sample size comes from the unrotated bounds. RGB_565 uses 2 bytes per pixel,
		// matching the estimate in calculateInSampleSize.
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		// An OutOfMemoryError here requests garbage collection and sends the method down the
		// branch that returns null.
		try {
 		    bm = BitmapFactory.decodeFile(res, options);
		} catch (OutOfMemoryError e) {
			System.gc();
			bCanLoad = false;
		}
		
		if(bCanLoad){
			if((bm == null)){
				bm = null;
				return bm;
			}
		
			if(nExifDegree != 0){
				Matrix rotateMatrix = new Matrix();
				Bitmap rotatedBitmap = null;
				rotateMatrix.postRotate(nExifDegree);
		
				try {
					// createBitmap can return its source unchanged. The original is recycled only
					// when a new bitmap was produced. If rotation throws or runs out of memory,
					// the unrotated bitmap is returned.
					rotatedBitmap = Bitmap.createBitmap(bm,0,0, bm.getWidth(), bm.getHeight(), rotateMatrix, false);
					if(rotatedBitmap != bm){
						bm.recycle();
						bm = rotatedBitmap;
					}
				} catch (Exception e) {} catch (OutOfMemoryError e) { System.gc();}
				rotateMatrix = null;
			}
		}else{
			if(bm != null && (!bm.isRecycled())){
				bm.recycle();
				bm = null;
			}
			return null;
		}
		
		return bm;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Clearing the bundle leaves no saved state, which matches onCreate's finish-on-restore.
		outState.clear();
	}
	
	@Override
	public void onClick(View view) {
	}
	
	/**
	 * Network pages get the cache directory plus their FTPFile, and local pages get the file's
	 * absolute path. Being a state pager adapter, it destroys off-screen fragments and calls
	 * getItem again when they return.
	 */
	private class AlternativeAdapter extends FragmentStatePagerAdapter{
		
		public AlternativeAdapter(FragmentManager fm){
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			FragmentElement newFragment = null;
			if(mbImageOnNetwork){
				newFragment = FragmentElement.create(position, tempDirectory, mbImageOnNetwork);
				newFragment.setFtpFile(MainActivity.mRemoteImageList.get(position));
			}else{
				newFragment = FragmentElement.create(position, MainActivity.mLocalImageList.get(position).getAbsolutePath(), mbImageOnNetwork);
			}
			return newFragment;
		}
		@Override
		public int getCount() {
			return (mbImageOnNetwork ? MainActivity.mRemoteImageList.size():MainActivity.mLocalImageList.size());
		}
	}
}
