/*
 * Fills a file browser list with either FTPFile entries from the remote server or java.io.File
 * entries from local storage, depending on isFTPFile. In local mode with external storage mode on,
 * it instead shows two fixed root rows: local storage and External SD. Each row gets an icon
 * chosen by extension, a date and a size. Images and videos get thumbnails through Glide: remote
 * images are fetched through a loopback HTTP relay, and videos are loaded through
 * VideoThumbnailModel. Checked rows are kept by position in checklist while selection mode is on,
 * and setContent resets them. When a relay thumbnail fails, a full redraw is scheduled five
 * seconds later on mHandler, and setContent cancels it.
 */
package com.ralretec.ipdisk.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.thumb.NanoHttpd_Thumb;
import com.ralretec.ipdisk.main.thumb.VideoThumbnailLoader;
import com.ralretec.ipdisk.main.thumb.VideoThumbnailModel;
import com.ralretec.ipdisk.offline_mode.Offline_Utils;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.Utils;
import com.ralretec.ipdisk.publicfunc.network.FTPManager;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPFile;

public class IpdiskListAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Its elements must be FTPFile when isFTPFile is true and File otherwise, because getView
     * casts each item without checking.
     */
    private List<?> list;
    /**
     * Holds row positions, not file objects, so the positions go stale if the list changes, which
     * is why setContent clears it.
     */
    private List<Integer> checklist = new ArrayList<Integer>();

    public boolean bUpperFolder = false;
    public static HashMap<Character, Integer> IndexCacheMap_ipDISK  = new HashMap <Character, Integer> ();
    public static HashMap<Character, Integer> IndexCacheMap_local   = new HashMap <Character, Integer> ();

    public boolean isFTPFile = false;
    /**
     * Static, so the value is shared by every adapter instance, and each constructor resets it to
     * false. When it is true and the list is local, getCount reports exactly two root rows.
     */
    public static boolean bisExternalStorageMode = false;       // SD card 사용 모드.
    private View view;
    private final IpdiskListAdapter self = this;
    private boolean bisSelectedMode = false;
    /**
     * Static, so once one adapter has run the hint check, no adapter checks again while the class
     * stays loaded.
     */
    private static boolean dragInformed = false;                // Add to not show informWindows repeatedly

    /**
     * Rewritten by every constructor. Thumbnails are 50 times this value in pixels, for example
     * 100 px at density 2.0.
     */
    public static float mScreenDensity = 0;
    /**
     * -1 means no row is highlighted; otherwise the row at this position gets the searched
     * background.
     */
    public int searchAndMatchIndex = -1;

    public IpdiskListAdapter(Context context, List<?> list, boolean isFTP)
    {
        this.context = context;
        this.list = list;
        this.isFTPFile = isFTP;

        bisSelectedMode = false;        // 선택모드 상태 초기화.
        bisExternalStorageMode = false;
        mScreenDensity = context.getResources().getDisplayMetrics().density;
        // Registers the video thumbnail loader with Glide so that the VideoThumbnailModel loads in
        // getView can be resolved.
        VideoThumbnailLoader.register(context);     // 동영상 썸네일용 Glide 로더
    }

    public void setSelectionMode(boolean bSelection)
    {
        // Defaults to true, so the hint is skipped whenever this block does not run.
        boolean bifInformed = true;
        if (bSelection && !dragInformed)
        {
            // The stored "dragFileInformedKey" flag is queried with -1. If it comes back false,
            // the hint is posted to run after this call returns, and the flag is then written with
            // 1.
            bifInformed = Utils.informed(context, "dragFileInformedKey", -1);

            if (false == bifInformed) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showDragInform(context);
                    }
                });

                // 상태 유지
                Utils.informed(context, "dragFileInformedKey", 1);
            }
            // Set even when the stored flag was already true, so later calls skip the stored
            // lookup entirely.
            dragInformed = true;
        }

        bisSelectedMode = bSelection;
        // Redraw so every visible row shows or hides its check area to match the new mode.
        notifyDataSetChanged();
    }

    public boolean getSelectionMode()
    {
        return bisSelectedMode;
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the list to hide the check
     * areas.
     */
    public void clearCheckList()
    {
        bisSelectedMode = false;
        checklist.clear();
    }

    public List<Integer> getCheckList()
    {
        // Returns the live list, so callers see later check changes and can modify it directly.
        return checklist;
    }

    public void setContent(List<?> list)
    {
        // 예약된 목록 갱신을 취소한다
        mHandler.removeCallbacks(mRunable);

        // 이전 체크 리스트를 Clear 한다
        checklist.clear();

        this.list = list;
        // Leaves the redraw to the caller, since notifyDataSetChanged is not called here.
        bisSelectedMode = false;
    }

    public int getCount()
    {
        // Local external-storage mode always reports two rows (local and External SD). Otherwise
        // the count is the list size, and a null list gives 0.
        return (bisExternalStorageMode && !isFTPFile)? 2: (list==null?0:list.size());
    }

    public Object getItem(int position)
    {
        return list.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        // The inflated row is kept in a field as well as returned; convertView is reused when the
        // list recycles a row.
        view = convertView;

        // 리스트 아이템을 처음 표시하는 경우에만 inflate 함.
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listitem, null);
        }

        if(searchAndMatchIndex != -1 && searchAndMatchIndex==position) { // 일치하는 곳에 선택표시
            view.setBackgroundResource(R.drawable.listitem_searched);
        }
        else {
            view.setBackgroundResource(R.drawable.listitem_odd);
        }

        ImageView imgView = view.findViewById(R.id.listitem_img);
        ImageView imgViewForFolder = view.findViewById(R.id.listitem_img_for_folder);
        TextView dateView = view.findViewById(R.id.listitem_date);
        TextView filenameView = view.findViewById(R.id.listitem_filename);
        TextView filesizeView = view.findViewById(R.id.listitem_size);
        ImageView imgViewForCheckBox = view.findViewById(R.id.listitem_check);
        LinearLayout checkLayout = view.findViewById(R.id.check_layout);

        // contains autoboxes the position and compares by value, so it matches the Integer objects
        // that checkClick stores.
        if (checklist.contains(position))
        {
            imgViewForCheckBox.setImageResource(R.drawable.file_checked);
        }
        else
        {
            imgViewForCheckBox.setImageResource(R.drawable.file_unchecked);
        }

        // The position and the check image travel as view tags, so one shared checkClick listener
        // can serve every row.
        checkLayout.setTag(R.id.TAG_LIST_CHECK_POSITION, position);
        checkLayout.setTag(R.id.TAG_LIST_CHECK_OBJECT, imgViewForCheckBox);
        checkLayout.setOnClickListener(checkClick);

        // 선택 모드일 때만 체크 영역을 보여준다
        if (bisSelectedMode)
        {
            checkLayout.setVisibility(View.VISIBLE);
        }
        else checkLayout.setVisibility(View.GONE);

        if (isFTPFile)
        {
            FTPFile file = (FTPFile)list.get(position);
            if (file.isDirectory())
            {
                imgView.setVisibility(View.GONE);
                imgViewForFolder.setVisibility(View.VISIBLE);
                imgViewForFolder.setImageResource(R.drawable.ic_folder);
                filenameView.setTextColor(Color.parseColor("#000000"));
                dateView.setTextColor(Color.parseColor("#C4C4C4"));
                filesizeView.setTextColor(Color.parseColor("#C4C4C4"));
                filesizeView.setText("");
            }
            else
            {
                // Cache 파일에 있나?
                boolean bExistCache = false;
                // A remote file counts as cached when a matching copy exists under the cache root
                // plus the current path. Cached files show black date and size text, and others
                // show gray.
                String damiPath = Global.strDirFileCache + Global.strCurrentPath;
                if (true == Offline_Utils.CheckCacheFile(damiPath + "/" + file.getName(), file))
                    bExistCache = true;

                if (bExistCache) {
                    dateView.setTextColor(Color.parseColor("#000000"));
                    filesizeView.setTextColor(Color.parseColor("#000000"));   // 볼륨도 컬러 변경 추가.
                }
                else {
                    dateView.setTextColor(Color.parseColor("#C4C4C4"));
                    filesizeView.setTextColor(Color.parseColor("#C4C4C4"));
                }

                // Takes the text after the last dot; a name without a dot yields the whole name.
                // For example "song.MP3" gives "MP3", so the lookup below is "ic_mp3".
                String fileext = file.getName().substring(file.getName().lastIndexOf(".")+1, file.getName().length());
                // Despite its name, this holds the lower-cased extension, which MimeTypeMap turns
                // into a MIME type such as image/jpeg.
                String MimeType = Utils.getExtension(file.getName()).toLowerCase();
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeType);

                // Resolves a drawable by name at run time; 0 means no such drawable, and ic_etc is
                // used instead.
                int resId =  context.getResources().getIdentifier("ic_" + fileext.toLowerCase(), "drawable", "com.ralretec.ipdisk");
                if(resId == 0) resId = R.drawable.ic_etc;

                imgViewForFolder.setImageResource(resId);

                if(mime != null && mime.contains("image/")) {
                    // The relay server is started lazily and kept in Global. If startup fails, the
                    // field is set back to null, so the next image row tries again.
                    if (Global.RelayThumbFtp == null) {
                        Global.RelayThumbFtp = new NanoHttpd_Thumb();
                        if (Global.RelayThumbFtp.startServer() == -1) {
                            // 썸네일 서버를 띄우지 못하면 확장자 아이콘만 보여준다
                            Global.RelayThumbFtp = null;
                        }
                    }

                    // Relay thumbnails are requested only when the relay is running and
                    // Global.Retr2_Available is not negative; otherwise the extension icon is
                    // shown.
                    if (Global.RelayThumbFtp != null && Global.Retr2_Available >= 0) {
                        StringBuilder uriPath = new StringBuilder();
                        boolean isOK = true;
                        if (Global.ftpPath != null) {
                            // Each path segment is URL-encoded with + turned into %20, then
                            // followed by a slash. For example "/My Pics" splits into "" and "My
                            // Pics" and becomes "/My%20Pics/".
                            String[] chunks = Global.ftpPath.split("/");
                            try {
                                for (String chunk : chunks) {
                                    // String을 URL URI Encode
                                    uriPath.append(URLEncoder.encode(chunk, "utf-8").replace("+", "%20"));   // 특문도 ok
                                    uriPath.append("/");
                                }
                            } catch (Exception e) {
                                isOK = false;
                            }
                        } else uriPath.append("/");

                        String encodedFile = "";
                        try {
                            encodedFile = isOK ? URLEncoder.encode(file.getName(), "utf-8").replace("+", "%20") : "";
                        } catch (Exception e) {
                            isOK = false;
                        }

                        if (isOK) {
                            imgView.setVisibility(View.VISIBLE);
                            imgViewForFolder.setVisibility(View.GONE);
                            String fullUrl = String.format("http://127.0.0.1:%d%s%s", Global.RelayThumbFtp.m_serverPort, uriPath.toString(), encodedFile);

                            final int sizePx_ = (int) (50 * mScreenDensity);
                            Glide.with(context)
                                    .load(fullUrl)
                                    .placeholder(resId)
                                    .override(sizePx_, sizePx_)
                                    .centerCrop()
                                    .dontAnimate()
                                    .signature(new ObjectKey(file.getName() + "_" + file.getSize()))
                                    .listener(requestListenerUrl)
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .into(imgView);
                        } else {
                            imgView.setVisibility(View.GONE);
                            imgViewForFolder.setVisibility(View.VISIBLE);
                            imgViewForFolder.setImageResource(resId);
                        }
                    }
                    else  {
                        imgView.setVisibility(View.GONE);
                        imgViewForFolder.setVisibility(View.VISIBLE);
                        imgViewForFolder.setImageResource(resId);
                    }
                }
                else if (Global.isVideoFile(file.getName()) && file.getSize() >= 10240) {  // 10KB 이상
                    imgView.setVisibility(View.VISIBLE);
                    imgViewForFolder.setVisibility(View.GONE);

                    int sizePx = (int) (50 * mScreenDensity);

                    StringBuilder strbuilder = new StringBuilder();

                    // Prefers the resolved IPv4 address and falls back to the FTP manager's
                    // hostname.
                    String strhostname = Global.ipv4Address != null? Global.ipv4Address : FTPManager.hostname;

                    strbuilder.append(String.format(Locale.getDefault(), "ftp://%s:%s@%s:%d", Global.encoded_id, Global.encoded_pw, strhostname, FTPManager.port));
                    if (Global.ftpPath == null)       //ftp://계정:비번@호스트:포트/파일명
                        strbuilder.append("/" + file.getName());
                    else        //ftp://계정:비번@호스트:포트/폴더/파일명
                        strbuilder.append(String.format("%s/%s", Global.ftpPath, file.getName()));

                    byte[] ftpFullPath = null;
                    // If the UTF-8 conversion throws, the bytes stay null and the row falls back
                    // to the icon already set above.
                    try { ftpFullPath = strbuilder.toString().getBytes("utf-8"); } catch (Exception e) { }

                    if(ftpFullPath != null) {
                        // Name plus size forms the cache key, so a changed file of a different
                        // size is decoded again.
                        String key_str = file.getName() + "_" + file.getSize();
                        Glide.with(context)
                                .asBitmap()
                                .override(sizePx, sizePx)
                                .load(new VideoThumbnailModel(ftpFullPath, sizePx, sizePx, key_str ))
                                .dontAnimate()
                                .centerCrop()
                                .placeholder(resId)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .into(imgView);
                    }
                    else {
                        imgView.setVisibility(View.GONE);
                        imgViewForFolder.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    imgView.setVisibility(View.GONE);
                    imgViewForFolder.setVisibility(View.VISIBLE);
                }
                // The bar prefix separates the size from the date shown in the same row.
                filesizeView.setText("|  " + Utils.changeFilesize(file.getSize()));
            }

            String temp = "";
            try {
                // Seconds are shown only when the server supports MLSD; otherwise the time is
                // formatted to the minute.
                SimpleDateFormat sdf = new  SimpleDateFormat(Global.bSupportMLSD ? "yyyy.MM.dd. a hh:mm:ss" : "yyyy.MM.dd a hh:mm");

                // timestamp 가 null 일 수 있다
                temp = sdf.format(new Date(file.getTimestamp().getTimeInMillis()));
            }catch (NullPointerException e){
            }

            dateView.setText(temp);
            try {
                filenameView.setText(file.getName());
            }catch (NullPointerException e){
            }
        }
        else
        {
            // Only when an external SD root exists can the two-row root view or its layout reset
            // apply.
            if(Global.externalSDCardRoot != null){
                // Row 0 is local storage and row 1 is External SD. The method returns early so the
                // list, which may hold anything, is never read.
                if(bisExternalStorageMode) {
                    imgView.setVisibility(View.GONE);
                    imgViewForFolder.setVisibility(View.VISIBLE);
                    imgViewForFolder.setImageResource(R.drawable.ic_folder);
                    String rootFolder = (position == 0)? context.getString(R.string.menu_local) : "External SD";
                    filenameView.setText(rootFolder);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) filenameView.getLayoutParams();
                    if(layoutParams != null) {
                        // Date and size are hidden in this mode, so the name is centred vertically
                        // in the row.
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                        filenameView.setLayoutParams(layoutParams);
                    }

                    dateView.setVisibility(View.INVISIBLE);
                    filesizeView.setVisibility(View.INVISIBLE);
                    return view;
                }
                else {
                    // A recycled row may come from the root view with date and size hidden, so
                    // they are made visible again.
                    if(dateView.getVisibility()  != View.VISIBLE)
                        dateView.setVisibility(View.VISIBLE);
                    if(filesizeView.getVisibility()  != View.VISIBLE)
                        filesizeView.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) filenameView.getLayoutParams();
                    if(layoutParams != null) {
                        // Clears the centring rule a recycled root row may carry, so the name goes
                        // back to its normal place.
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                        filenameView.setLayoutParams(layoutParams);
                    }
                }
            }

            // 로컬파일 목록을 보여줍니다.
            File file = (File)list.get(position);
            if (file.isDirectory())
            {
                imgView.setVisibility(View.GONE);
                imgViewForFolder.setVisibility(View.VISIBLE);
                imgViewForFolder.setImageResource(R.drawable.ic_folder);
                // Only the name color is reset for folders; date and size keep whatever color the
                // recycled view last had.
                filenameView.setTextColor(Color.parseColor("#000000"));
                filesizeView.setText("");
            }
            else
            {
                String fileext = file.getName().substring(file.getName().lastIndexOf(".")+1, file.getName().length());
                String MimeType = Utils.getExtension(file.getName()).toLowerCase();
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeType);
                if(mime != null && mime.contains("image/")) {           //extension is "image"
                    imgView.setVisibility(View.VISIBLE);
                    imgViewForFolder.setVisibility(View.GONE);
                    int resId =  context.getResources().getIdentifier("ic_" + fileext.toLowerCase(), "drawable", "com.ralretec.ipdisk");
                    if(resId == 0) resId = R.drawable.ic_etc;

                    int sizePx = (int) (50 * mScreenDensity);
                    // Local images are decoded straight from the file, keyed on name and length,
                    // and the resized result is cached.
                    Glide.with(context)
                            .load(file)
                            .placeholder(resId)
                            .override(sizePx, sizePx)
                            .centerCrop()
                            .dontAnimate()
                            .signature(new ObjectKey(file.getName() + "_" + file.length()))
                            .listener(requestListenerFile)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .into(imgView);                                             // 타켓 ImageView
                }
                else {
                    int resId =  context.getResources().getIdentifier("ic_" + fileext.toLowerCase(), "drawable", "com.ralretec.ipdisk");
                    if (Global.isVideoFile(file.getName()) && file.length() >= 10240) {  // 10KB 이상
                        imgView.setVisibility(View.VISIBLE);
                        imgViewForFolder.setVisibility(View.GONE);

                        int sizePx = (int) (50 * mScreenDensity);
                        byte[] localPath = null;
                        // Uses the platform default charset, unlike the UTF-8 conversion used for
                        // the FTP URL.
                        try { localPath = file.getAbsolutePath().getBytes(); } catch (Exception e) { }
                        if(localPath != null){
                            String key_str = file.getName() + "_" + file.length();
                            Glide.with(context)
                                    .asBitmap()
                                    .override(sizePx, sizePx)
                                    .load(new VideoThumbnailModel(localPath, sizePx, sizePx, key_str ))
                                    .dontAnimate()
                                    .centerCrop()
                                    .placeholder((resId == 0) ? R.drawable.ic_etc : resId)
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .into(imgView);
                        }
                        else {
                            imgView.setVisibility(View.GONE);
                            imgViewForFolder.setVisibility(View.VISIBLE);
                            imgViewForFolder.setImageResource((resId == 0) ? R.drawable.ic_etc : resId);
                        }
                    }
                    else {
                        imgView.setVisibility(View.GONE);
                        imgViewForFolder.setVisibility(View.VISIBLE);
                        imgViewForFolder.setImageResource((resId == 0) ? R.drawable.ic_etc : resId);
                    }
                }
                filesizeView.setText("|  " +  Utils.changeFilesize(file.length()));
            }

            // Local timestamps always include seconds, whatever the FTP MLSD setting is.
            String timeStamp = new SimpleDateFormat("yyyy.MM.dd a hh:mm:ss").format(new Date(file.lastModified()));
            dateView.setText(timeStamp);
            filenameView.setText(file.getName());
        }

        return view;
    }

    // 체크 영역 클릭: 태그의 행을 체크/해제하고, 마지막 행이 해제되면 선택 모드를 끝낸다
    private final View.OnClickListener checkClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer row = (Integer) v.getTag(R.id.TAG_LIST_CHECK_POSITION);
            boolean checked = !checklist.remove(row) && checklist.add(row);
            ((ImageView) v.getTag(R.id.TAG_LIST_CHECK_OBJECT)).setImageResource(checked ? R.drawable.file_checked : R.drawable.file_unchecked);
            // Unchecking the last row leaves selection mode, and setSelectionMode redraws the list
            // so the check areas disappear.
            if (checklist.isEmpty()) setSelectionMode(false);
        }
    };

    /**
     * Created on the thread that builds the adapter, so the delayed redraw runs on that thread's
     * looper.
     */
    protected final Handler mHandler = new Handler();
    protected final Runnable mRunable = new Runnable() {
        @Override
        public void run() {
            if(self != null)
                self.notifyDataSetChanged();
        }
    };

    RequestListener<Drawable> requestListenerUrl = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            // Each failure replaces any pending redraw, so a burst of failed thumbnails causes a
            // single redraw five seconds after the last one.
            if( self != null &&  Global.Retr2_Available >= 0) {
                mHandler.removeCallbacks(mRunable);
                mHandler.postDelayed(mRunable, 5 * 1000);   // 5초 후 목록을 다시 그린다
            }
            // Returning false lets Glide finish the request itself, so the placeholder set on the
            // request stays shown.
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    };

    RequestListener<Drawable> requestListenerFile = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    };
}
