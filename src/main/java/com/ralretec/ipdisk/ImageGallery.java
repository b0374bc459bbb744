/*
 * Lets the user browse device images grouped by folder and pick some to pass on for upload. A
 * background thread reads image ids and bucket names from MediaStore and posts each row to the UI
 * thread, which builds the folder map that both adapters read. A ViewFlipper switches between a
 * folder list and a grid of one folder's images, where taps toggle check marks. Three worker
 * threads take image ids from a shared queue, load mini thumbnails into a memory cache, and
 * schedule a coalesced redraw. Adapters enqueue an id whenever its thumbnail is not cached and it
 * is not marked broken.
 */
package com.ralretec.ipdisk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageGallery extends Activity {
	private Context context;
    private ViewFlipper flipper;
    private GridView imagegv;
    private ListView listview;
    /**
     * mapkey gives folder names in order of first appearance, which is the adapter position order;
     * foldermap maps each name to its image ids in query order.
     */
    private ArrayList<String>	mapkey = new ArrayList<String>();    
    private HashMap<String, ArrayList<Long> > foldermap
    = new HashMap<String, ArrayList<Long> >();
    private Cursor  imagecursor;
    private FolderAdapter folderAdapter;
    private ImageAdapter imageadapter;
    /**
     * Holds grid positions, not image ids, of the checked cells in the folder currently shown;
     * cleared when going back to the folder list.
     */
    private ArrayList<Integer> checklist = new ArrayList<Integer>();
    /**
     * Used as a set of image ids whose thumbnail came back null (key and value are the same id),
     * so they are drawn as placeholders and never requested again.
     */
    private HashMap<Long, Long> brokenImageList = new HashMap<Long, Long>();
    /**
     * True while the folder list is shown, false while a folder's grid is shown.
     */
    private boolean listmode = true;
    private LruCache<Long, Bitmap> mLruCache;    
    /**
     * Three identical workers all draining the same jobQueue through the synchronized queueConfig.
     */
    lazyLoading tt = new lazyLoading();
    lazyLoading tt1 = new lazyLoading();
    lazyLoading tt2 = new lazyLoading();
    initThread initProc = new initThread();
	/**
	 * Makes sure the MediaStore scan starts only once, on the first onResume.
	 */
	boolean mbFirstResume = true; 
	Button upload_btn;
    /**
     * Posted by the scan with a delay when the bucket changes and once more at the end, to redraw
     * the folder list.
     */
    private final Runnable updateGalleryAlbumList = new Runnable() {
        @Override
        public void run() {
        	if( folderAdapter != null )
        		folderAdapter.notifyDataSetChanged();
        }
    };
    
    final Handler mHandler = new Handler();
    /**
     * Workers remove any pending copy before posting, so a burst of loaded thumbnails causes one
     * redraw. In grid mode the queue is cleared first; notifyDataSetChanged then redraws the
     * visible cells, and those that are still missing enqueue themselves again, so requests from
     * cells scrolled out of view are dropped.
     */
    final Runnable refreshJob = new Runnable() {
        public void run() {
            if( listmode )
            {
            	if( folderAdapter != null )
            		folderAdapter.notifyDataSetChanged();
            }
            else
            {
                queueConfig( 2, (long) -1 );
            	if( imageadapter != null )
            		imageadapter.notifyDataSetChanged();
            }                
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An activity restored from saved state is closed at once instead of being rebuilt.
        if (savedInstanceState != null) {
            finish();
        } else {
            setContentView(R.layout.imagegallery);
            context = this;
            init();      
            mbFirstResume = true;
            tt.start();
            tt1.start();
            tt2.start();
            final int memClass = ((ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE)).getMemoryClass();
            // memClass is in megabytes, so the cache gets one eighth of the app limit in bytes;
            // for example, 64 gives 1024*1024*64/8 = 8388608 bytes.
            final int cacheSize = 1024 * 1024 * memClass / 8;
            mLruCache = new LruCache<Long, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(Long key, Bitmap bitmap) {
                    // The cache size will be measured in bytes rather than number
                    // of items.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };        
        }
    }
    
    /**
     * Synchronized on the activity because workers add entries from their own threads while the UI
     * thread reads them, and onDestroy clears the cache under the same lock; a null cache makes
     * adds no-ops.
     */
    public synchronized void addBitmapToMemoryCache(Long key, Bitmap bitmap) {
        if (key != null && bitmap != null && mLruCache != null) {
            mLruCache.put(key, bitmap);
        }
    }

    public synchronized Bitmap getBitmapFromMemCache(Long key) {
    	return (mLruCache == null) ? null : mLruCache.get(key);
    }
    
    /**
     * The scan is started here rather than in onCreate, so the layout and adapters already exist
     * when rows start arriving.
     */
    public void onResume()
    {
    	super.onResume();
		if( mbFirstResume )
		{
			mbFirstResume = false;
			initProc.start();
		}    	
    }
    
    protected void onDestroy()
    {
    	super.onDestroy();
        if( mLruCache != null )
        {
        	// The cache is emptied and then set to null under the activity lock, so a worker
        	// finishing afterwards hits the null check and drops its bitmap.
        	mLruCache.evictAll();
        	synchronized (this) {
        		mLruCache = null;
        	}
        	System.gc();
        }
    	// Workers check isInterrupted after each step, and an interrupt during their sleep throws
    	// and also ends the loop.
    	if( tt != null )
    		tt.interrupt();
    	if( tt1 != null )
    		tt1.interrupt();
    	if( tt2 != null )
    		tt2.interrupt();
    	if( initProc != null )
    		initProc.interrupt();
    }
    
    /**
     * In grid mode, Back returns to the folder list instead of leaving: the selection is cleared,
     * pending thumbnail jobs are dropped, and the flipper slides right.
     */
    public void onBackPressed()
    {
    	if( listmode == true )
    	{
    		super.onBackPressed();
    	}
    	else
    	{
            listmode = true;
            checklist.clear();
            queueConfig( 2, (long) (-1) );
            flipper.setInAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.slide_in_left));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.slide_out_right));
        	flipper.showPrevious();
    	}       
    }
    
    /**
     * Binds one folder chosen by its position in mapkey. list is the same ArrayList object held in
     * foldermap, so ids the scan appends later show up after a notify.
     */
    class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<Long> list;
       
        private String foldername;
        public ImageAdapter(Context c, int position) {
            mContext = c;
            foldername = (String) mapkey.get( position );
            list = (ArrayList<Long>)foldermap.get( foldername );
        }
        
        public String getFoldername(){
        	return foldername;
        }

        public int getCount() {
        	return list.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
            {
                LayoutInflater vi =
                	(LayoutInflater)mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
    
                convertView = vi.inflate(R.layout.gelleryitem, null);

                viewHolder holder = new viewHolder();
                holder.img = (ImageView)convertView.findViewById(
                		R.id.gelleryitem_img);
                holder.check = (ImageView)convertView.findViewById(
                		R.id.gelleryitem_check);
                convertView.setTag(holder);
            }
            
            viewHolder holder = (viewHolder)convertView.getTag();
            Long id = (Long)list.get(position);
            // Broken ids get the gray placeholder and are not queued again.
            if (brokenImageList.get(id) == null) {
            	Bitmap bmp = getBitmapFromMemCache( list.get(position) );
                // On a cache miss, show a placeholder and push the id to the front of the queue,
                // so the cell drawn last is loaded first.
                if( bmp == null ) {
                    holder.img.setBackgroundColor(Color.DKGRAY);
                    holder.img.setImageBitmap(null);
                    queueConfig(0, id);
                }
                else {
                	holder.img.setImageBitmap( bmp );
                }
            } else {
                holder.img.setBackgroundColor(Color.DKGRAY);
                holder.img.setImageBitmap(null);
            }
            // checklist holds boxed positions, so indexOf compares the autoboxed position by
            // value.
            if( checklist.indexOf( position ) != -1 )
            {
            	holder.check.setVisibility(View.VISIBLE);
            }
            else
            {
            	holder.check.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
    
    static class viewHolder {
        public ImageView img;
        public ImageView check;
	}
    
    /**
     * One row per folder, showing the thumbnail of its first id (its newest image, given the query
     * order), the folder name and the image count.
     */
    class FolderAdapter extends BaseAdapter {
        private Context mContext;
       
        public FolderAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
        	return foldermap.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
            {
                LayoutInflater vi =
                	(LayoutInflater)mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
    
                convertView = vi.inflate(R.layout.folderlistitem, null);
            }
            
            
            ImageView img = (ImageView)convertView.findViewById(
            		R.id.folderlistitem_img);
            ArrayList<Long> list = (ArrayList<Long>)foldermap.get(
            		(String)mapkey.get(position));
            int background = R.drawable.listitem_odd;
            // Alternates backgrounds: position 0 gets the odd drawable, position 1 the even one.
            if( (position + 1) % 2 == 0 )
            	background = R.drawable.listitem_even;
            convertView.setBackgroundResource( background );
            // Every list in foldermap is created with one id already in it, so index 0 always
            // exists.
            Long id = (Long)list.get(0);
            if (brokenImageList.get(id) == null) {
            	Bitmap bmp = getBitmapFromMemCache( id );
                if( bmp == null ) {
                	img.setBackgroundColor(Color.DKGRAY);
                	img.setImageBitmap(null);
                    queueConfig(0, id);
                }
                else {
                	img.setImageBitmap( bmp );
                }
            } else {
            	img.setBackgroundColor(Color.DKGRAY);
            	img.setImageBitmap(null);
            }
            TextView text = (TextView)convertView.findViewById(
            		R.id.folderlistitem_foldername);
            text.setText((String)mapkey.get(position));
            // For example, a folder with twelve images reads "Camera (12)".
            text.append(" (" + list.size() + ")");
            return convertView;
        }
    }
    
    private class initThread extends Thread {
        @Override
        public void run() {
        	boolean normallylooped = true;
            String[] imginfo = {MediaStore.Images.ImageColumns._ID,
            		MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
            // Sorted by DATE_ADDED descending, so ids arrive newest first and keep that order
            // inside each folder's list.
            Cursor imagecursor = getContentResolver().query(
            		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imginfo,
                    null, null, MediaStore.Images.ImageColumns.DATE_ADDED
                    + " DESC");
            if (imagecursor != null && imagecursor.moveToFirst())
            {
                int imageIDCol = imagecursor.getColumnIndex(
                		MediaStore.Images.ImageColumns._ID);
                int imageBucket = imagecursor.getColumnIndex(
                		MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                // cur is the bucket of the previous row. Whenever the bucket changes, a
                // folder-list refresh is scheduled 100 ms later. Rows with a null bucket are
                // grouped under the empty name.
                String cur = "";
                do
                {           
                    // The interrupt from onDestroy stops the scan between rows.
                    if( isInterrupted() )
                    {
                    	normallylooped = false;
                    	break;
                    }
                    final long imageID = imagecursor.getLong(imageIDCol);
                    final String Bucket = imagecursor.isNull(imageBucket) ? ""
                    		: imagecursor.getString(imageBucket);
                    if( cur.equals("") )
                    	cur = Bucket;
                    if( !cur.equals(Bucket) )
                    {
                    	mHandler.postDelayed(updateGalleryAlbumList, 100);
                    	cur = Bucket;
                    }
                    // The folder data is shared with the adapters, so it is changed on the UI
                    // thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                    // Runs on the UI thread. The first id of a new bucket creates its list,
                    // appends the name to mapkey so that the name's position matches its row, and
                    // notifies at once; later ids are only appended.
                    ArrayList<Long> idlist = 
                    		(ArrayList<Long>)foldermap.get(Bucket);
                    if( idlist == null )
                    {
                    	idlist = new ArrayList<Long>();
                    	mapkey.add(Bucket);
                    	idlist.add(imageID);
                    	foldermap.put(Bucket, idlist);
                    	folderAdapter.notifyDataSetChanged();
        	    	}
                    else
                    {
                    	idlist.add(imageID);
                    }
                        }
                    });
                }   while (imagecursor.moveToNext());
                // Skips the final refresh when the scan was cut short.
                if( normallylooped )
                	mHandler.postDelayed(updateGalleryAlbumList, 50);
            }
            if (imagecursor != null)
            	imagecursor.close();
        }
  }
   
    private class lazyLoading extends Thread {
        public lazyLoading() {
        }

        @Override
        public void run() {
            boolean isloopgo = true;
            while(isloopgo) {
                // Mode 1 pops the front of the queue; -1 means the queue was empty or the id is
                // already known to be broken.
                Long thumbId = queueConfig(1, (long) 0);
                if (thumbId != (long) -1) {
                   Bitmap bit = getThumbNail(thumbId);
                   addBitmapToMemoryCache(thumbId, bit);
                   // Replaces any pending refresh with one 10 ms from now, so thumbnails finishing
                   // close together trigger a single redraw.
                   mHandler.removeCallbacks( refreshJob );
                   mHandler.postDelayed(refreshJob, 10);
                }
                if (this.isInterrupted()) {
                    isloopgo = false;
                    break;
                }
                try {
                    // Polls every 10 ms when idle. An interrupt here throws and ends the worker.
                    sleep(10);
                } catch (Exception e) {
                	isloopgo = false;
                    break;
                }
            }
        }
    }
    
    private Bitmap getThumbNail(long id) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4, which halves the cost each entry adds to
        // the byte-sized cache.
        option.inPreferredConfig = Bitmap.Config.RGB_565;
        option.inPurgeable = true;
        Bitmap bit = MediaStore.Images.Thumbnails.getThumbnail(
                getContentResolver(), id,
                MediaStore.Images.Thumbnails.MINI_KIND, option);
        
        if (bit == null) {
            // this is the activity, so this lock is shared with queueConfig and the cache methods;
            // a null result marks the id as broken for both adapters and the queue.
            synchronized (this) {
                brokenImageList.put(id, id);
            }
        }
        
        return bit;
		}
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode,
    		Intent data )
    {
    	super.onActivityResult( requestCode, resultCode, data );
    	// A successful result from ProgressShow is passed on to this activity's caller, and the
    	// gallery closes.
    	if( resultCode == Activity.RESULT_OK )
    	{
    		setResult( Activity.RESULT_OK );
    		finish();   		
    	}
    }
  
	private void init()
	{
		flipper = (ViewFlipper)findViewById(
        		R.id.gallery_flipper);
        imagegv = (GridView) findViewById(R.id.gallery_grid);
        listview = (ListView) findViewById(R.id.gallery_list); 
        folderAdapter = new FolderAdapter(this);
        listview.setAdapter(folderAdapter); 
        // Tapping a folder builds that folder's grid adapter and slides left to the grid.
        listview.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position,
                    long id) {
            	listmode = false;
            	setGallery( position );
            	flipper.setInAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.slide_in_right));
            	flipper.setOutAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.slide_out_left));
            	flipper.showNext();
            	imagegv.invalidate();
            }
        });
        upload_btn = (Button)findViewById(R.id.upload_btn);
        upload_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Maps checked positions to image ids through the shown folder's list, in tap
				// order; for example, checklist [3, 0] gives ids [list.get(3), list.get(0)].
				if( checklist.size() > 0 )
				{
					ArrayList<Long> list = foldermap.get(
							imageadapter.getFoldername());
					long [] ids = new long[checklist.size()];
			    	for( int i = 0; i < checklist.size(); i++ )
			    	{
			    		ids[i] = list.get(checklist.get(i));
			    	}		
				    Intent intent = new Intent(context,
				    		ProgressShow.class);
				    intent.putExtra( "type", "gallery");				    
				    intent.putExtra("imgsid", ids );
					// Request code 0; the outcome is handled in onActivityResult.
					startActivityForResult( intent, 0 );	
				}
				else
				{
					Toast.makeText(context, R.string.no_image_selected,
							Toast.LENGTH_SHORT).show();
				}
			}	
        });
	}
	
	 /**
	  * A new adapter is made each time a folder opens. The click listener reads the check mark's
	  * visibility to decide whether to add or remove the position, which keeps checklist and the
	  * cells in step.
	  */
	 private void setGallery( int position )
	 {
		 imageadapter = new ImageAdapter(this, position);
		 imagegv.setAdapter(imageadapter);

		 imagegv.setOnItemClickListener(new OnItemClickListener() {
			 public void onItemClick(AdapterView<?> a, View v, int position,
					 long id) {	            	   
					 ImageView check = (ImageView)v.findViewById(
							 R.id.gelleryitem_check);
					 if( check.getVisibility() == View.GONE )
					 {	            		 
						 checklist.add( position );		        		 
						 check.setVisibility(View.VISIBLE);	            		 
					 }      	            	
					 else if( check.getVisibility() == View.VISIBLE )
					 {
						 // The index found by indexOf is passed as a plain int, so this removes by
						 // index rather than by value.
						 checklist.remove( checklist.indexOf(position) );
						 check.setVisibility(View.GONE);            		 
					 }
				 }
			 });
	 }

    /**
     * Single lock point for the shared queue. Mode 0 inserts an id at the front unless it is
     * already queued, giving newest-first order. Mode 1 removes the front id and returns -1 when
     * the queue was empty or the id is broken. Any other mode clears the queue and returns -1.
     */
    private synchronized Long queueConfig(int mode, Long index) {
        Long returnVal = (long) 0;
        if (mode == 0) {
        	boolean check = false;
        	if( jobQueue.contains( index ) )
        		check = true;
        	if( !check )
        		jobQueue.add(0, index);
        } else if (mode == 1) {
            if (jobQueue.size() > 0) {
                returnVal = jobQueue.get(0);
                jobQueue.remove(0);
                if (brokenImageList.containsKey(returnVal)) {
                    returnVal = (long) -1;
                }
            } else {
                returnVal = (long) -1;
            }
        } else {
        	jobQueue.clear();
            returnVal = (long) -1;
        }
        return returnVal;
    }
    private ArrayList<Long> jobQueue = new ArrayList<Long>();
 }
