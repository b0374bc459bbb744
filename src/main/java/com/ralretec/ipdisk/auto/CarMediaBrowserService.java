/*
 * Serves a browsable music tree to car media clients through MediaBrowserServiceCompat and passes
 * transport commands from its media session to a CarMusicPlayer. onLoadChildren picks a source
 * from the parent id's prefix: the fixed root shortcuts, a storage list of NAS entries plus local
 * storage, playlists read from the music database, or folder listings built on a worker thread
 * from local disk or FTP. Folder listings keep their playable files in lastFileList and their
 * shown items in last_listed_media_item. The session callback later matches a played id's numeric
 * suffix against those lists. onCreate must run first, because it builds the session, player,
 * icons and root items that every later call uses.
 */
package com.ralretec.ipdisk.auto;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.login.EFMNas;
import com.ralretec.ipdisk.main.music_player.Music_Controller;
import com.ralretec.ipdisk.main.music_player.Music_DBHelper;
import com.ralretec.ipdisk.main.music_player.Music_Info;
import com.ralretec.ipdisk.main.music_player.Music_Utils;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Media ids carry their meaning as a "//?/" prefix plus a suffix. Browsable NAS and local folder
 * ids append a path, and playable ids append an index into the list that was current when they
 * were listed.
 */
public class CarMediaBrowserService extends MediaBrowserServiceCompat {

    public static final String ANDROID_AUTO_BROWSER_SERVICE_NAME = "com.ralretec.ipdisk.auto.CarMediaBrowserService";
    /**
     * The receiver built in onCreate filters on this action. Senders put a string extra under
     * "ipdisk_android_auto".
     */
    public static final String ANDROID_AUTO_LOCAL_BROAD_CAST = "com.ipdisk.ralretec.car_local_broadcast";

    // Media ids
    static final String MEDIA_ROOT_ID = "ipdisk_auto";
    static final String STORAGE_ID = "//?/STORAGE";
    static final String ERROR_PREFIX = "//?/ERROR";
    static final String RECENT_ID = "//?/RECENT_";
    static final String HIT100_ID = "//?/HIT100_";
    static final String FAVORITE_ID = "//?/FAVORITE_";

    static final String NAS_PREFIX = "//?/NAS_";
    static final String LOCAL_PREFIX = "//?/LOCAL_";

    private boolean bFinishing;

    private MediaSessionCompat mSession;
    private CarMusicPlayer mPlayer;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Holds the prefix of the last id passed to onPlayFromMediaId. It starts empty, so the first
     * browse of each playlist reads it from the database. While a playlist is playing, browsing it
     * again reuses the cached array, so the indexes shown match the array the player was given.
     */
    private String mCurrentPlayRoot = "";
    /**
     * Holds the last parent id asked for in onLoadChildren, including the root. The broadcast
     * receiver uses it to decide whether the storage list is on screen.
     */
    private String mLastParentId;

    /**
     * onSkipToQueueItem sets this flag. The next non-root onLoadChildren returns
     * last_listed_media_item unchanged instead of listing again, then clears the flag.
     */
    private boolean bQueueSkipped;

    /**
     * Holds the application context, taken in onCreate. It is used for resources, system services
     * and the local broadcast manager.
     */
    private Context mContext;

    /**
     * Refilled each time STORAGE_ID is loaded. An entry's position in this list is the serial
     * written into its NAS id, so those ids only hold until the next refill.
     */
    private ArrayList<EFMNas> mNASList;
    /**
     * The NAS whose folder was opened last. It is handed to the player when a NAS file is played.
     */
    private EFMNas mCurrentNASObj;
    /**
     * The serial field of mCurrentNASObj. When a different NAS is opened, its change makes
     * onLoadChildren drop every open FTP connection.
     */
    private String last_selected_NAS_serial;

    /**
     * These actions are attached to the error playback states that the callback publishes.
     */
    private final long playbackActions = PlaybackStateCompat.ACTION_PLAY |
            PlaybackStateCompat.ACTION_PAUSE |
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
            PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
            PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;

    /**
     * Icons decoded once in onCreate and recycled in onDestroy. Every item builder shares them.
     */
    private Bitmap mBitMusicFile;
    private Bitmap mBitMusicFolder;
    private Bitmap mBitNasList;
    private Bitmap mBitLocal;
    private Bitmap mBitRecent;
    private Bitmap mBitHit100;
    private Bitmap mBitFavorite;
    private Bitmap mBitFileList;
    /**
     * Holds the four root shortcuts, built in onCreate and sent unchanged whenever the root is
     * loaded with permission granted.
     */
    private ArrayList<MediaBrowserCompat.MediaItem> mRootItemArray;

    // Media Item
    private MediaBrowserCompat.MediaItem local_item;

    /**
     * Holds the last list sent for a storage, playlist or folder id. It is written from
     * onLoadChildren on the calling thread and from listing worker threads through storeListing.
     */
    private volatile ArrayList<MediaBrowserCompat.MediaItem> last_listed_media_item;

    // array list
    ArrayList<Music_Info> array_recent;
    /**
     * Cached database playlists. getPlayList fills them, configurePlayList numbers them for
     * display, and onPlayFromMediaId hands them to the player.
     */
    ArrayList<Music_Info> array_hit100;
    ArrayList<Music_Info> array_favorite;
    /**
     * Holds the playable files of the newest folder listing, in display order. Index n here is the
     * file shown with id NAS_PREFIX+n or LOCAL_PREFIX+n.
     */
    private volatile ArrayList<Music_Info> lastFileList;
    /**
     * delayed_running increments this once per folder request. A worker whose captured value is no
     * longer current still answers its own request but stores nothing.
     */
    private volatile int mListingGeneration;


    /**
     * When the extra is PERMISSION_ALLOWED, the root is reloaded so it can show the shortcuts
     * instead of the permission message. Any other broadcast refreshes the storage list, but only
     * when that list was the last one loaded. Exceptions are swallowed so a bad intent cannot end
     * the receiver.
     */
    private class CarLocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String data = intent.getStringExtra("ipdisk_android_auto");
                if (data != null && data.equals("PERMISSION_ALLOWED"))
                {
                    notifyChildrenChanged(MEDIA_ROOT_ID);
                }
                else if (mLastParentId != null && mLastParentId.equals(STORAGE_ID))
                {
                    notifyChildrenChanged(STORAGE_ID);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Registered in onCreate and unregistered and cleared in onDestroy.
     */
    private CarLocalBroadcastReceiver carLocalBroadcastReceiver;

    /**
     * Setup order matters: the database and cache limit are set first, then the session and its
     * token, then icons and root items, and the player last, since it is built on the active
     * session.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        bFinishing = false;
        bQueueSkipped = false;

        mCurrentNASObj = null;

        mContext = getApplicationContext();

        carLocalBroadcastReceiver = new CarLocalBroadcastReceiver();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(carLocalBroadcastReceiver, new IntentFilter(ANDROID_AUTO_LOCAL_BROAD_CAST));

        WifiManager wm = ((WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // A high-performance lock is used from Android Q on, and a full lock before that. The lock
        // is held for the whole service lifetime and released in onDestroy.
        mWifiLock = wm.createWifiLock(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, "ipdisk_auto_wifi");
        mWifiLock.acquire();

        // Verification only runs when file access is available. That is always the case below R,
        // and from R on only when the app has all-files access.
        final boolean need_permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        if (Music_DBHelper.mMusicDB == null)
            Music_DBHelper.initialize(mContext);  // 최초 실행시 DB 초기화
        if (Music_DBHelper.mMusicDB != null) {
            if (!need_permission || (need_permission && !need_file_access_permission()))
                Music_DBHelper.AccessDB(Music_DBHelper.DB_VERIFYING, null, null);
            // The stored option is copied as the limit. A value of zero or more is used as is, and
            // a negative value is replaced with a preset below.
            Music_DBHelper.mMusicFileCacheOptionIndex = Music_Utils.music_setting_to_preference(this,0, 0);
            Music_DBHelper.mLimitDownloadedSize = Music_DBHelper.mMusicFileCacheOptionIndex;
            // For example, -3 gives 8, and -1 or any other unlisted negative falls to 1.
            if (Music_DBHelper.mMusicFileCacheOptionIndex < 0)
            {
                // negative option values select a preset download limit in GB
                switch (Music_DBHelper.mMusicFileCacheOptionIndex) {
                    case -4:
                        Music_DBHelper.mLimitDownloadedSize = 16;
                        break;
                    case -3:
                        Music_DBHelper.mLimitDownloadedSize = 8;
                        break;
                    case -2:
                        Music_DBHelper.mLimitDownloadedSize = 4;
                        break;
                    case -5:
                        // Free space in bytes is divided by 2^30 and the remainder dropped. For
                        // example, 21474836480 bytes free gives a limit of 20.
                        Music_DBHelper.mLimitDownloadedSize = (int) (Music_Controller.getExternalStorageSpace(0) / 1073741824L);
                        break;
                    default:
                        Music_DBHelper.mLimitDownloadedSize = 1;
                        break;
                }
            }
        }

        mNASList = new ArrayList<>();

        last_listed_media_item = new ArrayList<MediaBrowserCompat.MediaItem>();

        mSession = new MediaSessionCompat(this, "CarMediaBrowserService");
        // Publishing the token ties browser clients to this session, so their transport controls
        // reach CarMediaSessionCallback.
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(new CarMediaSessionCallback(this));
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);

        Resources res = mContext.getResources();
        mBitMusicFile = BitmapFactory.decodeResource(res, R.drawable.car_music_file);
        mBitMusicFolder = BitmapFactory.decodeResource(res, R.drawable.ic_folder);
        mBitNasList = BitmapFactory.decodeResource(res, R.drawable.ic_serverlist_item);
        mBitLocal = BitmapFactory.decodeResource(res, R.drawable.ic_locallist_item);
        mBitRecent = BitmapFactory.decodeResource(res, R.drawable.ic_music_recent);
        mBitHit100 = BitmapFactory.decodeResource(res, R.drawable.ic_music_hit100);
        mBitFavorite = BitmapFactory.decodeResource(res, R.drawable.ic_music_favorite);
        mBitFileList = BitmapFactory.decodeResource(res, R.drawable.ic_music_folder);

        mRootItemArray = new ArrayList<>();
        // The root lists its shortcuts in this order: recent, hit 100, favorite, then the storage
        // list.
        MediaBrowserCompat.MediaItem item = createRootMediaItem(RECENT_ID, getString(R.string.auto_recents), mBitRecent);
        mRootItemArray.add(item);
        item = createRootMediaItem(HIT100_ID, getString(R.string.music_hit100), mBitHit100);
        mRootItemArray.add(item);
        item = createRootMediaItem(FAVORITE_ID, getString(R.string.auto_favorite), mBitFavorite);
        mRootItemArray.add(item);
        item = createRootMediaItem(STORAGE_ID, getString(R.string.auto_file_list), mBitFileList);
        mRootItemArray.add(item);

        // Its id is the bare prefix, which onLoadChildren turns into the external storage path
        // plus "/ipdisk". It is appended at the end of every storage list.
        local_item = createListMediaItem(LOCAL_PREFIX, getString(R.string.auto_local_storage), getString(R.string.auto_local_storage_sub_title), mBitLocal, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

        mSession.setActive(true);

        // Created after the session is active and given that session.
        mPlayer = new CarMusicPlayer(mContext, mSession);
    }

    /**
     * Every client gets the same root id. The extras apply the same content style hint to
     * browsable and playable items, and each item repeats them.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Bundle extras = new Bundle();
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 3);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 3);
        return new BrowserRoot(MEDIA_ROOT_ID, extras);
    }

    /**
     * Disconnects each NAS client that is still connected and nulls it, even when disconnect
     * throws. The next folder request then logs in again. Clients that are null or already
     * disconnected are left as they are.
     */
    private void clearConnection() {
        if (mNASList != null && mNASList.size() > 0) {
            for (EFMNas obj : mNASList) {
                if (obj.mClient != null && obj.mClient.isConnected()) {
                    try {
                        obj.mClient.disconnect();
                        obj.mClient = null;
                    } catch (Exception e) {
                        obj.mClient = null;
                    }
                }
            }
        }
    }

    /**
     * The root is handled before the queue-skip shortcut, so the root list is never taken from the
     * cache. Local ids are checked before NAS ids, and fixed ids come last.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        mLastParentId = parentId;
        ArrayList<MediaBrowserCompat.MediaItem> media_items = new ArrayList<>();
        if (parentId.equals(MEDIA_ROOT_ID)) {
            boolean need_file_access_permission = need_file_access_permission();
            // Without access, the result is detached and answered with a single message item.
            // Below R, a reload of the root is posted after 3000 ms so the check runs again. From
            // R on, the PERMISSION_ALLOWED broadcast triggers it.
            if (need_file_access_permission)
            {
                result.detach();
                display_message(result, media_items, getString(R.string.carplay_file_access_permission_msg));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            notifyChildrenChanged(MEDIA_ROOT_ID);
                        }
                    };
                    handler.postDelayed(r, 3000);
                }
            } else {
                result.sendResult(mRootItemArray);
            }
            return;
        }

        if (bQueueSkipped) {
            bQueueSkipped = false;
            result.sendResult(last_listed_media_item);
            return;
        }

        // Local listings close any NAS connections first. Folder ids are the prefix plus an
        // absolute path: "//?/LOCAL_/sdcard/ipdisk/Music" gives rootPath "/sdcard/ipdisk/Music".
        if (parentId.startsWith(LOCAL_PREFIX)) {
            clearConnection();
            String rootPath = parentId.replace(LOCAL_PREFIX, "");
            if (rootPath.length() <= 0)
                rootPath = Global.get_external_storage_path(mContext) + "/ipdisk";
            delayed_running(result, null, rootPath, parentId, 1);
            return;
        }

        if (parentId.startsWith(NAS_PREFIX)) {
            String datum = parentId.replace(NAS_PREFIX, "");
            // The first segment is the NAS serial, and the rest is rejoined as an absolute path.
            // "0/Music/Rock" gives id "0" and path "/Music/Rock". "0" alone gives path "/".
            String[] args = datum.split(File.separator);
            String id = null;
            String path = null;
            if (args.length > 0) {
                id = args[0];
                StringBuilder sb = new StringBuilder();
                sb.append("/");
                for (int i=1; i < args.length; i++) {
                    sb.append(args[i]);
                    if (i < args.length - 1) {
                        sb.append("/");
                    }
                }
                path = sb.toString();
            }

            // An id that is not a number stays -1 and fails the range check, so the client gets an
            // empty list.
            int found_serial = -1;
            try {
                found_serial = Integer.parseInt(id);
            } catch (Exception e) {
            }

            if (found_serial >= 0 && found_serial < mNASList.size()) {
                // Reopening the same NAS keeps its connection for reuse. A first selection, with
                // no previous serial, clears nothing.
                if (last_selected_NAS_serial != null && !last_selected_NAS_serial.equals(mNASList.get(found_serial).serial))
                {
                    clearConnection();
                }
                mCurrentNASObj = mNASList.get(found_serial);
                last_selected_NAS_serial = mCurrentNASObj.serial;
                delayed_running(result, mCurrentNASObj, path, parentId,0);
            } else {
                result.sendResult(media_items);
            }
        } else {
            switch (parentId) {
                case STORAGE_ID:
                    clearConnection();

                    // The list is rebuilt from AutoApiChannel on every visit, so serials are
                    // renumbered from 0 each time.
                    mNASList.clear();
                    AutoApiChannel.getNASList(mContext, mNASList);
                    int serial = 0;
                    if (mNASList.size() > 0) {
                        for (EFMNas obj : mNASList) {
                            // When nas_inputtype is 0, the subtitle is the address with a fixed
                            // domain suffix appended. Otherwise it is the address alone.
                            media_items.add(createListMediaItem(NAS_PREFIX + serial, obj.nas_desc, obj.nas_inputtype == 0 ? obj.nas_addr + ".nas-ddns.example" : obj.nas_addr, mBitNasList, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                            serial++;
                        }
                    }
                    media_items.add(local_item);

                    // Kept so that a browse after a queue skip can send this list back unchanged.
                    last_listed_media_item = media_items;
                    result.sendResult(media_items);
                    break;
                case RECENT_ID:
                    // The database is read again only when this list is not the one playing. This
                    // keeps indexes that were handed to the player from shifting.
                    if (!mCurrentPlayRoot.equals(RECENT_ID))
                        getPlayList(RECENT_ID);
                    configurePlayList(RECENT_ID, media_items);
                    last_listed_media_item = media_items;
                    result.sendResult(media_items);
                    break;
                case HIT100_ID:
                    if (!mCurrentPlayRoot.equals(HIT100_ID))
                        getPlayList(HIT100_ID);
                    configurePlayList(HIT100_ID, media_items);
                    last_listed_media_item = media_items;
                    result.sendResult(media_items);
                    break;
                case FAVORITE_ID:
                    if (!mCurrentPlayRoot.equals(FAVORITE_ID))
                        getPlayList(FAVORITE_ID);
                    configurePlayList(FAVORITE_ID, media_items);
                    last_listed_media_item = media_items;
                    result.sendResult(media_items);
                    break;
                // The id of every message item from display_message. Browsing it gives an empty
                // list.
                case ERROR_PREFIX:
                    result.sendResult(media_items);
                    break;
                default:
                    result.sendResult(media_items);
                    break;
            }
        }
    }

    /**
     * Detaches the result so it can be answered later from a new thread. location 1 lists the
     * local path. Any other value lists path on obj over FTP, with parentId used to build child
     * folder ids.
     */
    private void delayed_running(Result<List<MediaBrowserCompat.MediaItem>> result, EFMNas obj, String path, String parentId, int location) {
        result.detach();
        final int generation = ++mListingGeneration;
        new Thread(new Runnable() {
            public void run() {
                ArrayList<MediaBrowserCompat.MediaItem> media_items = new ArrayList<>();
                int rc;
                String errostr;
                ArrayList<Music_Info> file_list = null;
                // Keeps directories and files whose extension maps to an audio MIME type. Sorting
                // is skipped for zero or one entry.
                if (location == 1) {
                    File[] file_that_exists = AutoApiChannel.getLocalFileList(path);
                    if (file_that_exists != null)
                    {
                        List<File> list;
                        List<File> files = new ArrayList<>();
                        for (int index = 0; index < file_that_exists.length; index++) {
                            boolean allow = file_that_exists[index].isFile();
                            if (allow) {
                                String ext = Utils.getExtension(file_that_exists[index].getName());
                                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                                if (mime == null || !mime.contains("audio/")) allow = false;
                            }
                            if (!allow && !file_that_exists[index].isDirectory()) continue;
                            // A null local listing leaves file_list null. storeListing then keeps
                            // the old lastFileList but still records and sends the empty item
                            // list.
                            files.add(file_that_exists[index]);
                        }
                        list = files;
                        if (files.size() > 1)
                            list = Utils.fileSort(files, 0);

                        // lastFileList is replaced only by the newest listing, so playable ids
                        // always refer to the most recently listed folder.
                        file_list = new ArrayList<>();
                        // Only files are numbered, so the ids match positions in file_list. With
                        // sorted entries [dirA, a.mp3, dirB, b.ogg], the ids are path-based for
                        // dirA, then LOCAL_0, path-based for dirB, then LOCAL_1.
                        int media_id = 0;
                        Music_Info music_info;
                        for (File aList : list) {
                            boolean dir = aList.isDirectory();
                            String id = dir ? LOCAL_PREFIX + path + "/" + aList.getName()  : LOCAL_PREFIX + media_id;
                            MediaBrowserCompat.MediaItem item = createListMediaItem(id, aList.getName(), "", dir ? mBitMusicFolder : mBitMusicFile, !aList.isDirectory() ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                            media_items.add(item);

                            if (!dir) {
                                media_id++;
                                music_info = new Music_Info();
                                music_info.filePath = aList.getAbsolutePath();
                                music_info.fileSize = aList.length();
                                file_list.add(music_info);
                            }
                        }
                    }
                    storeListing(generation, file_list, media_items);
                    result.sendResult(media_items);
                    return ;
                }
                try {
                    rc = 0;
                    // A login runs only when there is no client or it has disconnected. An rc of 0
                    // means success.
                    if (obj.mClient == null || !obj.mClient.isConnected()) {
                        rc = AutoApiChannel.login_to_nas(obj);
                    }
                    if (rc == 0) {
                        FTPFile[] file_that_exists = AutoApiChannel.getFTPFileList(obj, path);
                        // A null listing is taken as a lost session. The code logs in once more
                        // and retries the listing a single time.
                        if (file_that_exists == null) {
                            rc = AutoApiChannel.login_to_nas(obj);
                            if (rc == 0) {
                                file_that_exists = AutoApiChannel.getFTPFileList(obj, path);
                            }
                        }
                        if (rc == 0 && file_that_exists != null) {
                            List<FTPFile> list;
                            List<FTPFile> files = new ArrayList<>();
                            for (int index = 0; index < file_that_exists.length; index++) {
                                boolean allow = file_that_exists[index].isFile();
                                if (allow) {
                                    String ext = Utils.getExtension(file_that_exists[index].getName());
                                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                                    if (mime == null || !mime.contains("audio/")) allow = false;
                                }
                                if (!allow && !file_that_exists[index].isDirectory()) continue;
                                files.add(file_that_exists[index]);
                            }
                            list = files;
                            if (files.size() > 1)
                                list = Utils.ftpSort(files, 0);

                            file_list = new ArrayList<>();
                            int media_id = 0;
                            Music_Info music_info;
                            for (FTPFile aList : list) {
                                boolean dir = aList.isDirectory();
                                // Child folder ids extend the current id. From "//?/NAS_0/Music",
                                // folder "Rock" becomes "//?/NAS_0/Music/Rock", which
                                // onLoadChildren parses back into serial 0 and path "/Music/Rock".
                                String uri = dir ? parentId + "/" + aList.getName() : NAS_PREFIX + media_id;
                                MediaBrowserCompat.MediaItem item = createListMediaItem(uri, aList.getName(), "", dir ? mBitMusicFolder : mBitMusicFile, !aList.isDirectory() ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                media_items.add(item);

                                if (!dir) {
                                    media_id++;
                                    music_info = new Music_Info();
                                    // The stored path is the remote path, not a local file. The
                                    // player receives the NAS object alongside it.
                                    music_info.filePath = path + "/" + aList.getName();
                                    music_info.fileSize = aList.getSize();
                                    file_list.add(music_info);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception in login or listing is reported as a generic network error.
                    rc = -1;
                }

                // An rc of -2 shows the no-user message, 401 shows the wrong id or password
                // message, and any other non-zero value shows the network error. Errors skip
                // storeListing, so the previous lists stay in place.
                if (rc != 0) {
                    errostr = mContext.getString(R.string.logo_error_neterror);
                    if (rc == -2) {
                        errostr = mContext.getString(R.string.logo_error_serviceid_nouser);
                    } else if (rc == 401) {
                        errostr = mContext.getString(R.string.logo_error_login_idpw);
                    }
                    display_message(result, media_items, errostr);
                    return;
                }

                storeListing(generation, file_list, media_items);
                result.sendResult(media_items);
            }
        }).start();
    }

    /**
     * Synchronized so that workers finishing together cannot interleave their two writes. For
     * example, if request A took generation 5 and request B took 6, A finishing after B stores
     * nothing.
     */
    private synchronized void storeListing(int generation, ArrayList<Music_Info> file_list, ArrayList<MediaBrowserCompat.MediaItem> media_items) {
        if (generation != mListingGeneration)
            return;
        // A null file_list keeps the previous playable list.
        if (file_list != null)
            lastFileList = file_list;
        last_listed_media_item = media_items;
    }

    /**
     * Root items are always browsable and have no subtitle.
     */
    private MediaBrowserCompat.MediaItem createRootMediaItem(String mediaId, String title, Bitmap bitmap) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setIconBitmap(bitmap);
        Bundle extras = new Bundle();
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 3);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 3);
        builder.setExtras(extras);
        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * type is passed straight through as the item flag, either playable or browsable.
     */
    private MediaBrowserCompat.MediaItem createListMediaItem(String mediaId, String title, String subTitle, Bitmap bitmap, int type) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
            .setMediaId(mediaId)
            .setTitle(title)
            .setSubtitle(subTitle)
            .setIconBitmap(bitmap);
        Bundle extras = new Bundle();
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 3);
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 3);
        builder.setExtras(extras);

        return new MediaBrowserCompat.MediaItem(builder.build(), type);
    }

    /**
     * The current array is passed along to the database reader, and its return value replaces the
     * cached field. Ids other than the three playlists do nothing.
     */
    private void getPlayList(String parentId) {
        switch (parentId) {
            case RECENT_ID:
                array_recent = Music_DBHelper.read_play_list(Music_DBHelper.DB_READ_RECENT, null, array_recent);
                break;
            case HIT100_ID:
                array_hit100 = Music_DBHelper.read_play_list(Music_DBHelper.DB_READ_HIT100, null, array_hit100);
                break;
            case FAVORITE_ID:
                array_favorite = Music_DBHelper.read_play_list(Music_DBHelper.DB_READ_FAVORITE, null, array_favorite);
                break;
        }
    }

    /**
     * Numbers the cached playlist from 0, so ids look like "//?/RECENT_2". onPlayFromMediaId
     * strips the root id again to recover that index. A null playlist adds nothing.
     */
    private void configurePlayList(String parentId, ArrayList<MediaBrowserCompat.MediaItem> media_items) {
        ArrayList<Music_Info> array_play_list = null;
        switch (parentId) {
            case RECENT_ID:
                array_play_list = array_recent;
                break;
            case HIT100_ID:
                array_play_list = array_hit100;
                break;
            case FAVORITE_ID:
                array_play_list = array_favorite;
                break;
        }

        int media_id = 0;
        if (array_play_list != null)
        {
            for (Music_Info music_info : array_play_list) {
                String title = music_info.filePath;
                // Absolute paths are shown by file name only. Paths that do not start with a
                // separator are shown whole.
                if (title.startsWith(File.separator)) {
                    title = title.substring(title.lastIndexOf(File.separator) + 1);
                }
                MediaBrowserCompat.MediaItem item = createListMediaItem(parentId + media_id, title, "", mBitMusicFile, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                media_items.add(item);
                media_id++;
            }
        }
    }

    /**
     * Appends one browsable item with ERROR_PREFIX as its id and no icon, then sends whatever
     * media_items holds. It must be given a result that has not been sent yet.
     */
    private void display_message(Result<List<MediaBrowserCompat.MediaItem>> result, ArrayList<MediaBrowserCompat.MediaItem> media_items, String title) {
        String str_playError = title;
        MediaBrowserCompat.MediaItem item = createListMediaItem(ERROR_PREFIX, str_playError,"",  null, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
        media_items.add(item);
        result.sendResult(media_items);
    }

    /**
     * Skips null bitmaps and ones already recycled, so each bitmap is recycled at most once.
     */
    private void recycleBitmap(Bitmap bit) {
        if (bit != null && !bit.isRecycled())
            bit.recycle();
    }

    /**
     * Tears down in order: NAS connections, player, Wi-Fi lock, session, icons, then the broadcast
     * receiver. The icons are recycled only after the session and player are released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        bFinishing = true;

        clearConnection();

        if (mPlayer != null) {
            mPlayer.releaseAudioManager();
            mPlayer.releasePlayer();
        }

        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        if (mSession != null) {
            if (mSession.isActive()) {
                mSession.setActive(false);
            }
            mSession.release();
        }

        recycleBitmap(mBitMusicFile);
        recycleBitmap(mBitMusicFolder);
        recycleBitmap(mBitNasList);
        recycleBitmap(mBitLocal);
        recycleBitmap(mBitRecent);
        recycleBitmap(mBitHit100);
        recycleBitmap(mBitFavorite);
        recycleBitmap(mBitFileList);

        if (carLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(carLocalBroadcastReceiver);
            carLocalBroadcastReceiver = null;
        }

        stopSelf();
    }

    /**
     * Returns false below M. From R on, it returns true without all-files access. From M up to Q,
     * it returns true without the write-storage permission.
     */
    private boolean need_file_access_permission() {
        boolean need_permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (need_permission)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                need_permission = !Environment.isExternalStorageManager();
            else
                need_permission = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
        }
        return need_permission;
    }

    /**
     * Appends every audio file in the downloaded-music folder to outlist and returns the outlist
     * index of the first name matching query. It returns -1 when the folder is missing or empty,
     * holds no audio, or nothing matches.
     */
    private int getSearchedList(String query, ArrayList<Music_Info> outlist) {
        String local_path = Global.get_external_storage_path(this) + "/ipdisk/MusicDownloaded";
        File dir = new File(local_path);
        int found_media_id = -1;
        if (dir.exists() && dir.isDirectory()) {
            File[] dir_files = dir.listFiles();
            if (dir_files != null && dir_files.length > 0)
            {
                int entry_id = 0;
                // Both the query and each file name are lowercased, so matching ignores case.
                boolean valid_query = query != null;
                if (valid_query) {
                    try {
                        query = query.toLowerCase();
                    } catch (Exception e) {
                    }
                }

                // entry_id counts only the audio files added, so a match index points into
                // outlist, provided outlist starts empty.
                for (File f: dir_files) {
                    String execute = Utils.getExtension(f.getName());
                    String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(execute);
                    if (mime_type != null && mime_type.contains("audio/")) {
                        if (found_media_id == -1 && valid_query) {
                            String lower = f.getName();
                            try {
                                lower = lower.toLowerCase();
                            } catch (Exception e) {
                            }
                            // Names shorter than the query match when the query contains them.
                            // Otherwise the name must contain the query. For example, query
                            // "yesterday" matches "yesterday live.mp3".
                            if (lower.length() < query.length()) {
                                if (query.contains(lower)) {
                                    found_media_id = entry_id;
                                }
                            } else {
                                if (lower.contains(query)) {
                                    found_media_id = entry_id;
                                }
                            }
                        }
                        Music_Info info = new Music_Info();
                        info.filePath = f.getAbsolutePath();
                        info.fileSize = f.length();
                        outlist.add(info);
                        entry_id++;
                    }
                }
                // With a null query, any audio found makes playback start at the first file.
                if (!valid_query && outlist.size() > 0) found_media_id = 0;
            }
        }
        return found_media_id;
    }

    /**
     * Runs on the outer service's state. pair is used only to publish error states on its session.
     */
    public class CarMediaSessionCallback extends MediaSessionCompat.Callback {

        private final CarMediaBrowserService pair;

        public CarMediaSessionCallback(CarMediaBrowserService pair) {
            this.pair = pair;
        }

        @Override
        public void onPlay() {
            mPlayer.action_play();
        }

        @Override
        public void onPause() {
            mPlayer.action_pause();
        }

        @Override
        public void onSkipToNext() {
            mPlayer.action_next_song();
        }

        @Override
        public void onSkipToPrevious() {
            mPlayer.action_prev_song();
        }

        @Override
        public void onSkipToQueueItem(long id) {
            // The id is cast to int and passed to the player as a position.
            bQueueSkipped = true;
            mPlayer.playMusic((int) id);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Actions are matched by exact name, and unknown names are ignored.
            if (action.equals("CarPlayBackSpeed")) {
                mPlayer.action_play_speed();
            } else if (action.equals("CarPlayRepeat")) {
                mPlayer.action_repeat_mode();
            }
        }

        /**
         * The id's prefix selects the list and becomes mCurrentPlayRoot before parsing.
         * "//?/FAVORITE_4" selects array_favorite with index 4. "//?/NAS_2" selects lastFileList
         * with index 2 and the current NAS object.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            ArrayList<Music_Info> array_play_list = null;
            int found_media_id = -1;
            EFMNas found_obj = null;

            if (mediaId.startsWith(NAS_PREFIX)) {
                mCurrentPlayRoot = NAS_PREFIX;
                array_play_list = lastFileList;
                found_obj = mCurrentNASObj;
            } else if (mediaId.startsWith(LOCAL_PREFIX)) {
                mCurrentPlayRoot = LOCAL_PREFIX;
                array_play_list = lastFileList;
            } else if (mediaId.startsWith(RECENT_ID)) {
                mCurrentPlayRoot = RECENT_ID;
                array_play_list = array_recent;
            } else if (mediaId.startsWith(HIT100_ID)) {
                mCurrentPlayRoot = HIT100_ID;
                array_play_list =  array_hit100;
            } else if (mediaId.startsWith(FAVORITE_ID)) {
                mCurrentPlayRoot = FAVORITE_ID;
                array_play_list =  array_favorite;
            }

            // An id with no recognised prefix keeps the old root, leaves the list null and ends in
            // the error state.
            String found_data = mediaId.replace(mCurrentPlayRoot, "");
            try {
                found_media_id = Integer.parseInt(found_data);
            } catch (Exception e) {
            }

            // A missing list or an unparsable suffix leaves the player untouched. Instead, an
            // error state with the usual actions is published on the session.
            if (array_play_list != null && found_media_id >= 0)
                mPlayer.setMusicList(array_play_list, found_media_id, mCurrentPlayRoot, found_obj);
            else {
                PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
                stateBuilder.setActions(playbackActions);
                stateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, getString(R.string.auto_music_play_error));
                stateBuilder.setState(PlaybackStateCompat.STATE_ERROR, 0,0,0);
                pair.mSession.setPlaybackState(stateBuilder.build());
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // Playback is paused before searching, so it stays paused when nothing is found.
            mPlayer.action_pause();
            int found_media_id = -1;
            ArrayList<Music_Info> array_play_list = new ArrayList<Music_Info>();
            found_media_id = getSearchedList(query, array_play_list);
            boolean error_occurs = array_play_list.size() == 0;
            // Search results always play as local files with no NAS object. An empty folder or no
            // match publishes the not-found error instead.
            if (!error_occurs && found_media_id != -1) {
                mPlayer.setMusicList(array_play_list, found_media_id, LOCAL_PREFIX, null);
            } else {
                PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
                stateBuilder.setActions(playbackActions);
                stateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, getString(R.string.media_search_not_found));
                stateBuilder.setState(PlaybackStateCompat.STATE_ERROR, 0,0,0);
                pair.mSession.setPlaybackState(stateBuilder.build());
            }
        }
    }
}
