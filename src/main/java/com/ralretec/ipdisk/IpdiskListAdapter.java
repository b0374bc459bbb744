/*
 * Shows a file list whose rows come from either remote FTP entries or local files, choosing the
 * type once from the first element. getView fills each row with an icon or thumbnail, size, date
 * and a check box, and records checked row positions in checklist while selection mode is on.
 * Remote image thumbnails are fetched with Glide through a loopback HTTP server kept in
 * MainActivity. A failed remote load posts one delayed notifyDataSetChanged on mHandler, so rows
 * are redrawn and the loads retried. The static bisExternalStorageMode flag turns a local list
 * into a two-row storage chooser.
 */
package com.ralretec.ipdisk;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.ralretec.ipdisk.util.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class IpdiskListAdapter extends BaseAdapter {
    /**
     * Multiplied by 48 to get the square thumbnail size in pixels, so a density of 2.0 gives 96;
     * it stays 0 until something assigns it.
     */
    public static float mScreenDensity = 0.0f;
    /**
     * Static, so it is shared by every instance, and each constructor resets it; while it is true
     * for a local list, getCount reports exactly two rows.
     */
    public static boolean bisExternalStorageMode = false;
    public static HashMap<Character, Integer> IndexCacheMap_ipDISK = new HashMap<>();
    public static HashMap<Character, Integer> IndexCacheMap_local = new HashMap<>();
    /**
     * Holds FTPFile or File elements, and getView casts each one according to isFTPFile.
     */
    private List<?> list;
    private Context context;

    private View view;
    /**
     * Holds checked row positions, not items, in click order, so the entries only mean something
     * for the current list.
     */
    private List<Integer> checklist = new ArrayList<Integer>();
    private boolean bisSelectedMode;
    /**
     * Set from the type of the first element; an empty list at construction leaves it false.
     */
    public boolean isFTPFile;
    public boolean bUpperFolder = false;

    /**
     * Position drawn with the search highlight background; -1 means no row is highlighted.
     */
    public int searchAndMatchIndex = -1;

    private IpdiskListAdapter self = this;

    /**
     * Created in the constructor, so it posts to the Looper of the thread that built the adapter.
     */
    protected final Handler mHandler;
    protected final Runnable mRunable;

    /**
     * The list must not be null here, because size() is called on it.
     */
    public IpdiskListAdapter(Context ctx, List<?> list) {
        this.mHandler = new Handler();

        // Goes through self because inside the anonymous class this would mean the Runnable, not
        // the adapter.
        this.mRunable = new Runnable() {
            @Override
            public void run() {
                self.notifyDataSetChanged();
            }
        };

        this.context = ctx;
        this.list = list;

        if (list.size() != 0) {
            if (list.get(0) instanceof FTPFile)
                isFTPFile = true;
            else if (list.get(0) instanceof File)
                isFTPFile = false;
        }

        bisSelectedMode = false;
        // Clears the shared static flag, which also affects any other adapter still in use.
        bisExternalStorageMode = false;
    }

    public void setSelectionMode(boolean bSelected) {
        bisSelectedMode = bSelected;
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so check marks and the check column change only at the
     * next redraw.
     */
    public void clearCheckList() {
        bisSelectedMode = false;
        checklist.clear();
    }

    public List<Integer> getCheckList() {
        return checklist;
    }

    /**
     * Cancels any pending retry refresh meant for the old list. It does not notify and leaves
     * isFTPFile as is, and getView casts the new elements by that flag.
     */
    public void setContent(List<?> listContent) {
        mHandler.removeCallbacks(mRunable);
        checklist.clear();
        list = listContent;
        bisSelectedMode = false;
    }

    @Override
    public int getCount() {
        // In chooser mode the count ignores the list: row 0 is local storage and row 1 is the
        // external card.
        if (bisExternalStorageMode && !isFTPFile)
            return 2;
        if (list == null)
            return 0;
        else
            return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the listeners and visibility set for its last position, so every
        // branch below sets them again.
        view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listitem, null);

            // Returning true consumes every touch on this view, so it never reaches the row behind
            // it.
            TextView fake = (TextView) view.findViewById(R.id.listitem_fake);
            fake.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        int resId = R.drawable.listitem_odd;
        // Rows alternate by parity: position 0 gives (0+1)%2 = 1 and takes the odd drawable, and
        // position 1 takes the even one.
        if ((position + 1) % 2 == 0)
            resId = R.drawable.listitem_even;

        if (searchAndMatchIndex != -1 && searchAndMatchIndex == position)
            view.setBackgroundResource(R.drawable.listitem_searched);
        else
            view.setBackgroundResource(resId);

        ImageView img = (ImageView) view.findViewById(R.id.listitem_img);
        ImageView folder_img = (ImageView) view.findViewById(R.id.listitem_img_for_folder);
        img.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        TextView date = (TextView) view.findViewById(R.id.listitem_date);
        TextView filename = (TextView) view.findViewById(R.id.listitem_filename);
        TextView filesize = (TextView) view.findViewById(R.id.listitem_size);

        ImageView check = (ImageView) view.findViewById(R.id.listitem_check);
        LinearLayout check_layout = (LinearLayout) view.findViewById(R.id.check_layout);

        // The int position is autoboxed, so indexOf compares Integer values with equals.
        if (checklist.indexOf(position) != -1)
            check.setImageResource(R.drawable.btn_bcheck_check);
        else
            check.setImageResource(R.drawable.btn_bcheck_uncheck);

        // The row position and its check image are stored on the layout, so the click handler
        // reads the values set by the latest getView for that recycled view.
        check_layout.setTag(R.id.TAG_LIST_CHECK_POSITION, position);
        check_layout.setTag(R.id.TAG_LIST_CHECK_OBJECT, check);
        check_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clickedRow;
                ImageView child_check;

                clickedRow = (int) v.getTag(R.id.TAG_LIST_CHECK_POSITION);
                child_check = (ImageView) v.getTag(R.id.TAG_LIST_CHECK_OBJECT);

                if (checklist.indexOf(clickedRow) == -1) {
                    checklist.add(clickedRow);
                    child_check.setImageResource(R.drawable.btn_bcheck_check);
                } else {
                    // Removes by the index that indexOf found; calling remove(clickedRow) would
                    // pick the remove(int) overload and treat the row number as a list index.
                    checklist.remove(checklist.indexOf(clickedRow));
                    child_check.setImageResource(R.drawable.btn_bcheck_uncheck);

                    // Unchecking the last row leaves selection mode, and setSelectionMode also
                    // redraws the list.
                    if (checklist.size() <= 0)
                        setSelectionMode(false);
                }
            }
        });

        if (bisSelectedMode)
            check_layout.setVisibility(View.VISIBLE);
        else
            check_layout.setVisibility(View.GONE);

        if (isFTPFile) {
            FTPFile file = (FTPFile) list.get(position);

            // Directories get the folder icon and an empty size text.
            if (file.isDirectory()) {
                img.setVisibility(View.GONE);
                folder_img.setVisibility(View.VISIBLE);
                folder_img.setImageResource(R.drawable.ic_folder);
                filesize.setText("");
            } else {
                // Takes the text after the last dot, used for the icon name: "photo.JPG" gives
                // "JPG", then "ic_jpg"; a name without a dot gives the whole name, because
                // lastIndexOf returns -1.
                String rawExtNameForResource = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length());
                String extNameForMimeType = Utils.getExtension(file.getName());
                extNameForMimeType = extNameForMimeType.toLowerCase();
                // Thumbnails are attempted only when the lowercased extension maps to a MIME type
                // containing "image/".
                String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extNameForMimeType);

                if ((mime != null) && (mime.contains("image/"))) {
                    boolean relayServerExists = false;

                    // Starts the shared relay server the first time it is needed; if startServer
                    // returns -1 the field goes back to null, so the next image row tries again.
                    if (MainActivity.mRelayThumbFtp == null) {
                        MainActivity.mRelayThumbFtp = new NanoHttpd_Thumb();
                        if (MainActivity.mRelayThumbFtp.startServer() == -1)
                            MainActivity.mRelayThumbFtp = null;
                        else
                            relayServerExists = true;
                    } else {
                        relayServerExists = true;
                    }

                    // getIdentifier returns 0 when no drawable has that name, so ic_etc is the
                    // fallback icon.
                    int id = context.getResources().getIdentifier("ic_" + rawExtNameForResource.toLowerCase(), "drawable", "com.ralretec.ipdisk");
                    if (id == 0)
                        id = R.drawable.ic_etc;

                    // A thumbnail is requested only when the relay is running and mRetr2_Available
                    // is at least 0; otherwise the extension icon is shown.
                    if (relayServerExists && MainActivity.mRetr2_Available >= 0) {
                        boolean bParseOK = true;
                        StringBuilder filePath = new StringBuilder("");
                        String encodedFileName = "";
                        String[] splitPathArray;
                        String encodedSplitPath;
                        
                        if (MainActivity.ftpPath != null) {
                            // Each path segment is encoded separately so the slashes stay literal:
                            // "/My Photos" splits into "" and "My Photos" and becomes
                            // "/My%20Photos/".
                            for (String path : splitPathArray = MainActivity.ftpPath.split("/")) {
                                try {
                                    encodedSplitPath = URLEncoder.encode(path, "utf-8");
                                    // URLEncoder does form encoding and turns spaces into '+', so
                                    // they are rewritten as %20 for a URL path.
                                    encodedSplitPath = encodedSplitPath.replace("+", "%20");
                                    filePath.append(encodedSplitPath).append("/");
                                } catch (Exception e) {
                                    bParseOK = false;
                                    break;
                                }
                            }
                        } else {
                            // With no current path, the file is addressed from the root.
                            filePath.append("/");
                        }

                        if (bParseOK) {
                            try {
                                encodedFileName = URLEncoder.encode(file.getName(), "utf-8");
                                encodedFileName = encodedFileName.replace("+", "%20");
                            } catch (Exception e) {
                                bParseOK = false;
                            }
                        }

                        if (bParseOK) {
                            img.setVisibility(View.VISIBLE);
                            folder_img.setVisibility(View.GONE);

                            String url = String.format("http://127.0.0.1:%d%s%s",
                                    MainActivity.mRelayThumbFtp.m_serverPort,
                                    filePath.toString(),
                                    encodedFileName);

                            int sizePixel = (int)(48 * mScreenDensity);

                            // The signature of name plus size gives a new cache key when the
                            // remote file's size changes. SOURCE caches the downloaded original on
                            // disk, and requestListenerUrl schedules the retry refresh on failure.
                            Glide.with(context)
                                    .load(url)
                                    .placeholder(id)
                                    .override(sizePixel, sizePixel)
                                    .centerCrop()
                                    .dontAnimate()
                                    .signature(new StringSignature(file.getName() + "_" + file.getSize()))
                                    .listener(requestListenerUrl)
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(img);
                        } else {
                            img.setVisibility(View.GONE);
                            folder_img.setVisibility(View.VISIBLE);
                            folder_img.setImageResource(id);
                        }
                    } else {
                        img.setVisibility(View.GONE);
                        folder_img.setVisibility(View.VISIBLE);
                        folder_img.setImageResource(id);
                    }
                } else {
                    int id = context.getResources().getIdentifier("ic_" + rawExtNameForResource.toLowerCase(), "drawable", "com.ralretec.ipdisk");
                    img.setVisibility(View.GONE);
                    folder_img.setVisibility(View.VISIBLE);
                    if (id == 0)
                        id = R.drawable.ic_etc;
                    folder_img.setImageResource(id);
                }

                filesize.setText(Utils.changFilesize(file.getSize()));
            }
            // Adds a fixed offset of 32400000 ms to the FTP timestamp, then formats it in 12-hour
            // time with a locale AM/PM marker.
            date.setText(new SimpleDateFormat("yyyy.MM.dd a hh:mm").format(new Date(file.getTimestamp().getTime().getTime() + 32400000)));
            filename.setText(file.getName());
        } else {
            // These layout changes run only when an external card root is known.
            if (MainActivity.externalSDCardRoot != null) {
                if (bisExternalStorageMode) {
                    img.setVisibility(View.GONE);
                    folder_img.setVisibility(View.VISIBLE);
                    folder_img.setImageResource(R.drawable.ic_folder);
                    if (position == 0)
                        filename.setText(context.getString(R.string.menu_local));
                    else
                        filename.setText("External SD");
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) filename.getLayoutParams();
                    if (params != null) {
                        // A value of -1 equals RelativeLayout.TRUE and adds vertical centering to
                        // the name, since the date and size rows are hidden.
                        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                        filename.setLayoutParams(params);
                    }
                    date.setVisibility(View.GONE);
                    filesize.setVisibility(View.GONE);

                    // Returns early because chooser rows have no File element to show.
                    return view;
                } else {
                    // Restores the date and size views and removes the centering (value 0) that a
                    // recycled chooser row may still carry.
                    if (date.getVisibility() != View.VISIBLE)
                        date.setVisibility(View.VISIBLE);
                    if (filesize.getVisibility() != View.VISIBLE)
                        filesize.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) filename.getLayoutParams();
                    if (params != null) {
                        params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                        filename.setLayoutParams(params);
                    }
                }
            }

            File file = (File) list.get(position);
            if (file.isDirectory()) {
                img.setVisibility(View.GONE);
                folder_img.setVisibility(View.VISIBLE);
                folder_img.setImageResource(R.drawable.ic_folder);
                filesize.setText("");
            } else {
                String rawExtNameForResource = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length());
                String extNameForMimeType = Utils.getExtension(file.getName());
                extNameForMimeType = extNameForMimeType.toLowerCase();
                String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extNameForMimeType);

                if ((mime != null) && (mime.contains("image/"))) {
                    img.setVisibility(View.VISIBLE);
                    folder_img.setVisibility(View.GONE);

                    int id = context.getResources().getIdentifier("ic_" + rawExtNameForResource.toLowerCase(), "drawable", "com.ralretec.ipdisk");
                    if (id == 0)
                        id = R.drawable.ic_etc;

                    int sizePixel = (int)(48 * mScreenDensity);

                    // Local images load straight from the File. RESULT caches the resized, cropped
                    // output, and the signature of name plus length changes when the file length
                    // does.
                    Glide.with(context)
                            .load(file)
                            .placeholder(id)
                            .override(sizePixel, sizePixel)
                            .centerCrop()
                            .dontAnimate()
                            .signature(new StringSignature(file.getName() + "_" + file.length()))
                            .listener(requestListenerFile)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(img);

                } else {
                    int id = context.getResources().getIdentifier("ic_" + rawExtNameForResource.toLowerCase(), "drawable", "com.ralretec.ipdisk");
                    img.setVisibility(View.GONE);
                    folder_img.setVisibility(View.VISIBLE);
                    if (id == 0)
                        id = R.drawable.ic_etc;
                    folder_img.setImageResource(id);
                }

                filesize.setText(Utils.changFilesize(file.length()));
            }
            // Uses the file's lastModified with no offset, unlike the FTP branch.
            date.setText(new SimpleDateFormat("yyyy.MM.dd a hh:mm").format(new Date(file.lastModified())));
            filename.setText(file.getName());
        }

        return view;
    }

    /**
     * Every failed remote thumbnail pushes the single pending refresh back to 2 seconds from now,
     * so a burst of failures causes one redraw, and that redraw requests the thumbnails again.
     */
    RequestListener<String, GlideDrawable> requestListenerUrl = new RequestListener<String, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            if (self != null && MainActivity.mRetr2_Available >= 0) {
                mHandler.removeCallbacks(mRunable);
                mHandler.postDelayed(mRunable, 2000);
            }
            // Returning false leaves the failure to Glide's default handling of the target.
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            return false;
        }
    };

    /**
     * Both callbacks return false, so local loads keep Glide's default handling.
     */
    RequestListener<File, GlideDrawable> requestListenerFile = new RequestListener<File, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            return false;
        }
    };
}
