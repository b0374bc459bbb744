/*
 * Shows a swipeable full-screen gallery of either remote or local images, taking the list, start
 * index and labels from shared Global state when created. Each page comes from AlternativeAdapter,
 * which builds a FragmentElement for its position, while a page-change listener rewrites the
 * location/count and path labels to match. Listeners that toggle the info panel are kept in static
 * fields with the context and screen size, and onDestroy clears them. The static helpers decode an
 * image file at a sample size chosen from its pixel count and turn it upright by its EXIF
 * orientation.
 */
package com.ralretec.ipdisk.publicfunc.multimedia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.publicfunc.FragmentElement;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.HackyViewPager;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends FragmentActivity implements View.OnClickListener
{
    ViewPager mViewPager = null;
	
	AlternativeAdapter mPagerAdapter = null;
    /**
     * Copied from Global.bIsNetwork in onCreate; it selects RemoteImageList or LocalImageList for
     * the labels, the page count and the page content.
     */
    public boolean mbImageOnNetwork = false;
    private int selectedIndex = 0;
    /**
     * Snapshot of the chosen list's size at creation, used only for the "n/total" label; getCount
     * reads the live size instead.
     */
    private int imageListSize = 0;

    public TextView locationAndCount;
    public LinearLayout info_layout;
    public TextView imagefilePath;
    /**
     * Cache directory plus current path, handed to every remote page fragment.
     */
    public static String tempDirectory;
    public static Context context;
    public static PhotoViewAttacher.OnViewTapListener tapListener;
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    public static View.OnClickListener OnLoadingLayoutClickListener;

    @Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared statics only if they still belong to this instance, so a newer
		// activity's values are not wiped when an older one is destroyed.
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
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving the viewer asks the main activity to refresh its server list, but only when not
        // offline and that activity is registered.
        if(!Global.bOfflineMode && Global.CtxMainAct!=null)
            Global.CtxMainAct.refreshserverlist();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
        // A recreated instance, one with non-null saved state, closes itself at once rather than
        // rebuilding the gallery.
        if(savedInstanceState!=null)
        {
			finish();
			return;
		}

        context = this;

        mbImageOnNetwork = Global.bIsNetwork;
        selectedIndex = Global.ImageSelectedIndex;
        // selectedIndex must lie within this list, because the get(selectedIndex) calls below have
        // no bounds check.
        imageListSize = mbImageOnNetwork?Global.RemoteImageList.size():Global.LocalImageList.size();

        // Plain concatenation: no separator is inserted between the cache directory and the
        // current path.
        tempDirectory = Global.strDirFileCache + Global.strCurrentPath;

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight =  outMetrics.heightPixels;

        setContentView(R.layout.image_activity);
 		mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
        info_layout = (LinearLayout) findViewById(R.id.images_infomation);
        locationAndCount = (TextView) findViewById(R.id.location_and_count);
        imagefilePath = (TextView) findViewById(R.id.imagefilePath);

		mPagerAdapter = new AlternativeAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);

        if(mbImageOnNetwork)
        {
            // Labels are 1-based, so index 0 in a list of 12 shows "(1/12)". Offline mode takes
            // the parent path from ftpviewerPath, online mode from FTPImagePath.
            locationAndCount.setText("ipDISK ("+ (selectedIndex+1) + "/" + imageListSize + ")");

            if(Global.bOfflineMode)
            {
                imagefilePath.setText(Global.ftpviewerPath+"/"+Global.RemoteImageList.get(selectedIndex).getName());
            }
            else
            {
                imagefilePath.setText(Global.FTPImagePath+"/"+Global.RemoteImageList.get(selectedIndex).getName());
            }
        }
        else
        {
            locationAndCount.setText(getString(R.string.Local_Folder_Text)+" ("+ (selectedIndex+1) + "/" + imageListSize + ")");
            imagefilePath.setText(Global.LocalImageList.get(selectedIndex).getPath());
        }

        // Set after the adapter is attached so the pager can jump straight to the chosen image.
        mViewPager.setCurrentItem(selectedIndex);

		tapListener = new PhotoViewAttacher.OnViewTapListener()
		{
			@Override
			public void onViewTap(View v , float x , float y)
			{
				// Anything other than GONE, VISIBLE or INVISIBLE, becomes GONE, so repeated taps
				// alternate between shown and gone.
				if(info_layout.getVisibility() == View.GONE)
                    info_layout.setVisibility(View.VISIBLE);
                else
                    info_layout.setVisibility(View.GONE);
			}
		};

        OnLoadingLayoutClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(info_layout.getVisibility() == View.GONE)
                    info_layout.setVisibility(View.VISIBLE);
                else
                    info_layout.setVisibility(View.GONE);
            }
        };

        // Keeps both labels in step with the page the user swipes to, using the same format as
        // onCreate.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {

                if(mbImageOnNetwork)
                {
                    locationAndCount.setText("ipDISK ("+ (position+1) + "/" + imageListSize + ")");

                    if(Global.bOfflineMode)
                    {
                        imagefilePath.setText(Global.ftpviewerPath+"/"+Global.RemoteImageList.get(position).getName());
                    }
                    else
                    {
                        imagefilePath.setText(Global.FTPImagePath+"/"+Global.RemoteImageList.get(position).getName());
                    }
                }
                else
                {
                    locationAndCount.setText(getString(R.string.Local_Folder_Text)+" ("+ (position+1) + "/" + imageListSize + ")");
                    imagefilePath.setText(Global.LocalImageList.get(position).getPath());

                }
            }

            @Override
            public void onPageScrolled(int position , float positionOffset , int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

	}
	
	/**
	 * FragmentStatePagerAdapter keeps only nearby page fragments alive, so getItem may be called
	 * again for a position when its fragment is recreated.
	 */
	private class AlternativeAdapter extends FragmentStatePagerAdapter
    {
		public AlternativeAdapter(FragmentManager fm)
        {
			super(fm);
		}

        @Override
		public Fragment getItem(int position) {
			// Remote pages get the shared temp directory plus the FTP entry; local pages get the
			// file's absolute path in the same argument slot.
			if(mbImageOnNetwork)
            {
                FragmentElement fe = FragmentElement.create(position,tempDirectory,mbImageOnNetwork);
				fe.setFtpFile(Global.RemoteImageList.get(position));
				return fe;
			}
			else
            {
				String path = Global.LocalImageList.get(position).getAbsolutePath();
				return FragmentElement.create(position, path, mbImageOnNetwork);
			}
		}
		@Override
		public int getCount() { 
			if(mbImageOnNetwork)
            {
				return Global.RemoteImageList.size();
			}else{
				return Global.LocalImageList.size();
			}
		}
	}
	
	/**
	 * Byte limits for the estimated decoded size at 2 bytes per pixel: up to 4 MiB decodes at full
	 * size, up to 20 MiB at half, anything larger at a quarter.
	 */
	protected static final int thresHold = 4 * 1024 * 1024;
	protected static final int thresHold_2 = 20 * 1024 * 1024;
	/**
	 * Example: a 2000x1500 image gives 2*3,000,000 = 6,000,000 bytes, which is above 4,194,304 and
	 * not above 20,971,520, so inSampleSize is 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) 
	{
	    // Only the product of the two dimensions is used below, so which one is called width makes
	    // no difference.
	    int imgWidth = options.outHeight ;
	    int imgHeight = options.outWidth;
	    int inSampleSizeVal = 1;
	    int len = 2*imgWidth * imgHeight;
	    if(len <= thresHold)
	    	inSampleSizeVal = 1;
	    else if(len <= thresHold_2)
	    	inSampleSizeVal = 2;
	    else
	    	inSampleSizeVal = 4;
	    
	    return inSampleSizeVal;
	}
	
	/**
	 * Mutates the caller's options object, which on return holds the bounds, the chosen
	 * inSampleSize and the decode settings. Returns null when the bounds cannot be read, decoding
	 * fails or memory runs out.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String imagePath,	int reqWidth, int reqHeight, BitmapFactory.Options options_)
    {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = options_;

            options.inJustDecodeBounds = true;
            Bitmap ret = null;
            BitmapFactory.decodeFile(imagePath, options);
            // Non-positive bounds mean the file could not be read as an image, so nothing is
            // decoded.
            if(options.outHeight>0 && options.outWidth>0)
            {
        	    int rotationAngle = 0;
        	    try {
        	        ExifInterface exif = new ExifInterface(imagePath);
        	        int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,	-1);

        	        // Only the three plain rotations map to an angle; any other orientation value,
        	        // a missing tag or an EXIF read error leaves the image unrotated.
        	        if (rotation != -1) {

        	            switch (rotation)
                        {
        	                case ExifInterface.ORIENTATION_ROTATE_90:
        	                    rotationAngle = 90;
        	                    break;
        	                case ExifInterface.ORIENTATION_ROTATE_180:
        	                    rotationAngle = 180;
        	                    break;
        	                case ExifInterface.ORIENTATION_ROTATE_270:
        	                    rotationAngle = 270;
        	                    break;
        	            }
        	        } else {
        	            rotationAngle = 0;
        	        }

        	    } catch(Exception e) {
        	        rotationAngle = 0;
        	    }

                options.inSampleSize = calculateInSampleSize(options, reqWidth , reqHeight);
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                // RGB_565 matches the 2-bytes-per-pixel estimate used to pick the sample size.
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                Bitmap bmp = null;
                try
                {
                	ret = BitmapFactory.decodeFile(imagePath, options);
                }
                catch (OutOfMemoryError err)
                {
                	System.gc();
                	return null;
                }
                
                if(ret==null)
                	return null;
                	
                if(rotationAngle!=0)
                {
            	    Matrix matrix = new Matrix();
            	    matrix.postRotate(rotationAngle);
            	    try {
						// createBitmap may return the same instance, which must then not be
						// recycled; a new instance replaces and frees the original.
						bmp = Bitmap.createBitmap(ret, 0, 0, ret.getWidth(), ret.getHeight(), matrix, false);
						if(bmp != ret)
						{
							ret.recycle();
							ret = bmp;
						}
					} catch(OutOfMemoryError err) {
						System.gc();
					} catch (Exception e) {						
					}
                }
                return ret;
            }
            return null;

    } 

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Clearing after super drops all saved view and fragment state, so the pager is not
		// restored from it.
		outState.clear();
	}

    @Override
    public void onClick(View view) {

    }
}
