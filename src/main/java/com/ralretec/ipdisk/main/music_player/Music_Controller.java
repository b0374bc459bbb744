/*
 * Drives a music player panel that plays local files or songs from an FTP server through one
 * shared MediaPlayer, and mirrors its state to a MediaSession and a media notification. Folder
 * play uses currentList and mStartIndex; playlist play (recent, hit100, favorite) uses
 * current_playlist_array and the Music_DBHelper database. A network song is first downloaded into
 * a cache by a DownloadThread, while a FindSubFolder thread scans folders and pushes subfolders
 * onto a stack for subfolder play. init_music_layout must run before any other method, because it
 * creates the player and binds every view. A play request resets the player and starts a
 * MusicPrepareThread, which reads the tags and calls prepareAsync; onPrepared then starts
 * playback, and onCompletion picks the next song from the repeat mode. Background threads hand
 * their results back by posting Runnables to updateHandler.
 */
package com.ralretec.ipdisk.main.music_player;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.main.thumb.NanoHttpd;
import com.ralretec.ipdisk.offline_mode.Offline_Utils;
import com.ralretec.ipdisk.publicfunc.DummyActivity;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.RemoteControlReceiver;
import com.ralretec.ipdisk.publicfunc.Utils;
import com.ralretec.ipdisk.publicfunc.network.FTPManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;

/**
 * Acts as the click listener for every player button and as the listener for the button ripple
 * animations, so that onAnimationEnd can hide the image that belongs to each animation.
 */
public class Music_Controller implements View.OnClickListener, Animation.AnimationListener {
    /**
     * These values name both the list on screen (currentViewMode) and the list that feeds playback
     * (currentPlayMode); each listViewAdapter also takes one of them as its list_mode.
     */
    public static final int MODE_FOLDER_PLAY = 0;
    public static final int MODE_PLAYLIST_MENU = 1;
    public static final int MODE_RECENT = 2;
    public static final int MODE_HIT100 = 3;
    public static final int MODE_FAVORITE = 4;

    /**
     * Directions passed to playlist_handle_next_song: REACHED_END applies the repeat mode, while
     * PREV and NEXT only step one row and do nothing at the list edges.
     */
    public static final int MODE_NEXT_SONG_REACHED_END = 0;
    public static final int MODE_NEXT_SONG_PREV = 1;
    public static final int MODE_NEXT_SONG_NEXT = 2;

    /**
     * mlastErrorCode is ERR_INIT while a song is loading, ERR_SUCCESS once onPrepared has run, and
     * ERR_CANNOT_PLAY after an error; the seek bar and the resume path of the play button act only
     * on ERR_SUCCESS.
     */
    public final int ERR_INIT = 0;
    public final int ERR_SUCCESS = 1;
    public final int ERR_CANNOT_PLAY = 2;

    /**
     * Local path handed to MediaMetadataRetriever and MediaPlayer.setDataSource; for a network
     * song it is the cached copy, and it is null while that copy is still downloading.
     */
    public static String CurrentPlayMusicURI;
    /**
     * Static and shared; only releaseMusicPlayer sets it back to null, which is why every listener
     * and entry point checks it for null first.
     */
    public static MediaPlayer mMusicPlayer;

    /**
     * Operation codes for opSubDirStack.
     */
    private final int MODE_STACK_PUSH = 1;
    private final int MODE_STACK_POP = 2;
    private final int MODE_STACK_CLEAR = 3;

    /**
     * Server timestamp of the file being downloaded, written by DownloadThread.download and
     * applied as the last-modified time of the finished file; both download threads write this one
     * field.
     */
    private long mTimestamp = 0L;
    
    /**
     * Set to the download folder by DownloadThread.run before it builds the final local path.
     */
    private String mCurFullPath = "";
    /**
     * Folder that a FindSubFolder is scanning; each new scanner overwrites it in its constructor,
     * and startFolderPlay uses it to drop an empty folder from currentFolderList.
     */
    private String mCurPath = ""; 
    
    private int mlastErrorCode = ERR_INIT;

    /**
     * Index of the current song in currentList (folder play) or in current_playlist_array
     * (playlist play). It is -1 after Stop_playlist_play, so no row is highlighted; adapters
     * highlight the row at this index.
     */
    private int mStartIndex = 0;
    /**
     * Last position in milliseconds that the user dragged the seek bar to.
     */
    private int playback_position = 0;
    /**
     * Static, so it is shared by every controller instance; handleMediaButton passes it to onClick
     * to toggle play and pause.
     */
    private static ImageButton playStopBtn;
    /**
     * States for updateNotiPlayInfo: PLAY shows the pause icon, PAUSE shows the play icon, and
     * INIT shows only a "preparing" line with no song details.
     */
    private final int NOTIFICAITON_PLAY = 0;
    private final int NOTIFICAITON_PAUSE = 1;
    private final int NOTIFICATION_INIT = 2;
    /**
     * File name of the last prepared song; updateNotiPlayInfo uses it as the notification title
     * when it gets no file name and the song has no title tag.
     */
    private StringBuilder mLastPlayingFileName;

    int mRepeatMode = 1; // 0 : 1 곡 재생,  1: 리스트 반복, 2: 1 곡 반복, 3: 모두 반복
    /**
     * True for repeat modes 1 and 3 (the repeat button keeps it in step); on completion it decides
     * whether play moves on through the list or stays on one song.
     */
    boolean isFolderPlay = true;
    /**
     * When set, reaching the end of the folder list continues into the next folder popped from
     * subDirStack; the subfolder button and a fling on it toggle it.
     */
    boolean isSubfolderPlay = false;
    /**
     * True when currentList holds FTP paths that must be downloaded before playing; set by
     * playMusic in modes 1 and 5.
     */
    boolean mbIsNetwork = false;
    /**
     * True when the song list is shown; false when the album art and lyrics frame covers it.
     */
    boolean mbIsListMode = true;

    /**
     * Owning activity; it supplies the media session, the needAudioInit flag and the title bar
     * play button.
     */
    public MainActivity this_context = null;
    private RelativeLayout playerView = null;

    private TextView music_current_folder = null;
    private TextView music_full_path = null;
    private TextView elapsed_time = null;
    private TextView play_time = null;
    private SeekBar currentProgress = null;

    private ImageButton prevBtn = null;
    private ImageButton nextBtn = null;
    private ImageButton displayMode = null;
    private ImageButton repeatMode = null;
    private ImageButton closeBtn = null;
    private TextView music_status = null;
    private Button subFolderPlay_Btn = null;
    
    LinearLayout music_detail_view = null;
    private ImageView music_albumart = null;
    CardView cardview_layout = null;
    TextView music_detail_title = null;
    
    private ListView music_listView = null;
    private listViewAdapter musicListAdapter;
    /**
     * Songs of the folder being played; playMusic modes 1, 3 and 5 replace it, and
     * resetMusicPlayer clears it and sets it to null.
     */
    ArrayList<Music_Data> currentList = null;
 
    private String ftpPath = null;
        
    /**
     * Root folder for folder play; playMusic mode 1 with a null song list starts by scanning this
     * path.
     */
    private String SeedFolderPath = null;

    SessionThread session = null;
    /**
     * Keeps an FTP connection alive: it connects when not connected, sleeps 60 s, then sends NOOP,
     * and repeats until interrupted or bStop is set. An interrupt during the sleep ends run at
     * once, so releaseMusicPlayer disconnects before it interrupts.
     */
    private class SessionThread extends Thread { 
        FTPClient client = new FTPClient();
        boolean bStop = false;
        boolean bLogin = false;
        
        /**
         * Synchronized on the thread object; errors from disconnecting a client that never
         * connected are ignored.
         */
        synchronized void disconnect(){
            try{
                client.disconnect();
            }
            catch(Exception e1){}
        }
        
        public void run() {
            while(!this.isInterrupted() && !bStop){
                // Reconnects on each pass after the connection drops; a failure is swallowed and
                // tried again after the next 60 s sleep.
                if(!client.isConnected()){
                    try{
                        client.setDefaultPort(FTPManager.port); 
                        client.setConnectTimeout(10000);
                        // Uses the IPv4 address from the Global helper when it returns one, and
                        // otherwise the host name as given; FindSubFolder and DownloadThread
                        // connect the same way.
                        String test = Global.get_server_address_ipv4(FTPManager.hostname);
                        client.connect((test == null)? FTPManager.hostname : test);
                        bLogin = client.login(FTPManager.id, FTPManager.pw);
                        client.setSoTimeout(10000);
                    }
                    catch(Exception e){
                    }
                }

                try {
                    Thread.sleep(60000);
                } catch (Exception e) {
                    return;
                }
                
                try {
                    client.sendCommand("NOOP");
                } catch (Exception e) {
                }
            }
            disconnect();
        }
    }

    /**
     * The seek bar max is the song duration, so progress is in milliseconds. Only user drags seek:
     * updateInfo calls setProgress with fromUser false, so its updates never feed back into
     * seekTo. Seeking is also ignored until the song is prepared.
     */
    private SeekBar.OnSeekBarChangeListener currentProgressListener = new SeekBar.OnSeekBarChangeListener(){

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(mMusicPlayer==null) return;

            if(mlastErrorCode==ERR_SUCCESS && fromUser)
            {
                try {
                    mMusicPlayer.seekTo(progress);
                    playback_position=progress;
                } 
                catch(Exception e) 
                {
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Created on the thread that builds the controller; scanner and download threads post their
     * results through it so that all view work runs on that thread.
     */
    final Handler updateHandler = new Handler();
    /**
     * Stopped and cleared in releaseMusicPlayer when set.
     */
    private NanoHttpd mMusicRelayFtp = null;
    /**
     * Folders at the starting location; playMusic pushes them onto subDirStack in reverse order so
     * the first folder is popped first.
     */
    ArrayList<Music_Data> currentFolderList = null;
    /**
     * findSubFolderThread scans the next folder during subfolder play, and findForFolderPlayThread
     * scans during folder play from SeedFolderPath. Before either is replaced, bCanceled is set
     * and its client is disconnected so its late result is dropped.
     */
    FindSubFolder findSubFolderThread = null, findForFolderPlayThread = null;
    /**
     * DownloadCurrentThread fetches the song to play now; DownloadNextThread prefetches the next
     * song that may be played.
     */
    DownloadThread DownloadCurrentThread = null, DownloadNextThread = null;

    /**
     * Filled by MusicPrepareThread from the ID3v2 lyrics of an mp3; when it stays empty,
     * onPrepared hides the lyrics view.
     */
    private String lyrics_text = "";

    /**
     * playMusic_In_SubDir turns later mode-2 calls into mode 3; mbPlayFromFolder marks folder play
     * that started from SeedFolderPath; bJustRefresh makes the next mode-5 call reload the start
     * list without playing it.
     */
    boolean playMusic_In_SubDir = false, mbPlayFromFolder = false, bJustRefresh = false;

    /**
     * mStartLocationMusicList is a copy of the list play began from, used to return there when
     * every subfolder is done; mFolderPlayStartFolderList collects the subfolders found while
     * scanning the seed folder.
     */
    private ArrayList<Music_Data> mStartLocationMusicList = null, mFolderPlayStartFolderList = null;

    /**
     * Converts the dp sizes to pixels once, using the screen density, and truncates them: 10 dp at
     * density 2.0 gives 20 px. setRotationMode uses these sizes later.
     */
    public Music_Controller(MainActivity context){
        this_context = context;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        marginBottom_DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        leftMargin_DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        marginTop_DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, metrics);
        
        art_port_size_DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, metrics);
        art_land_size_DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, metrics);  

        // Download folder for finished network songs; DownloadThread recreates it if it has been
        // removed.
        musicDownLoadedFolder = Global.get_external_storage_path(context) + "/ipdisk/MusicDownloaded";
        File file = new File(musicDownLoadedFolder);
        if (!file.exists()) file.mkdirs();
    }

    /**
     * Called when audio becomes noisy and when audio focus is lost. mNowPlaying records whether a
     * song was actually paused, so resumeStream restarts only a stream that this method paused.
     */
    public void pauseStream(){
        if(mMusicPlayer==null) return;

        if(mMusicPlayer.isPlaying()){
            mNowPlaying = true;
            aniPlayView.setVisibility(View.VISIBLE);
            aniPlayView.startAnimation(aniPlaySpread);
            playStopBtn.setImageResource(R.drawable.ic_music_play);
            mMusicPlayer.pause();
            this_context.showTitleMusicPlayButton(false);
            updateNotiPlayInfo(NOTIFICAITON_PAUSE, null);
            PlaybackStateCompat.Builder state_builder = new PlaybackStateCompat.Builder();
            state_builder.setActions(
                    PlaybackStateCompat.ACTION_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT 
            );
            // Position and speed are sent as 0 here; updateInfo publishes the real position only
            // while the song plays.
            state_builder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0F, SystemClock.elapsedRealtime());

            this_context.m_mediaSession.setPlaybackState(state_builder.build());
        }
        else{
            mNowPlaying = false;
        }
    }
    
    /**
     * True only when the last pauseStream actually paused a playing song.
     */
    boolean mNowPlaying = false;
    /**
     * Asks for audio focus again if it was lost, and stays paused if focus is refused. Removing
     * updateInfo before posting it keeps a single once-per-second update loop running.
     */
    public void resumeStream(){
        if(mMusicPlayer==null) return;

        if(mNowPlaying){
            if(!mbHasAudioFocus){
                if (RequestAudioFocus() != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return;
                mbHasAudioFocus = true;
            }

            playStopBtn.setImageResource(R.drawable.ic_music_pause);
            mMusicPlayer.start();
            updateHandler.removeCallbacks(updateInfo);
            updateHandler.post(updateInfo);
            this_context.showTitleMusicPlayButton(true);
            updateNotiPlayInfo(NOTIFICAITON_PLAY, null);
            PlaybackStateCompat.Builder state_builder = new PlaybackStateCompat.Builder();
            state_builder.setActions(
                    PlaybackStateCompat.ACTION_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT 
            );
            state_builder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0F, SystemClock.elapsedRealtime());

            this_context.m_mediaSession.setPlaybackState(state_builder.build());
        }
    }

    public void setFtpPath(String path){ ftpPath = path; }
    public void setSeedFolder(String selectedFolder){ SeedFolderPath = selectedFolder; }
  
    /**
     * Controls are disabled while a song is loading; handleMediaButton checks music_listView, so
     * media keys are ignored during loading as well.
     */
    public void enableChildControl(boolean setValue)
    {
        currentProgress.setEnabled(setValue);
        prevBtn.setEnabled(setValue);
        playStopBtn.setEnabled(setValue);
        nextBtn.setEnabled(setValue);
        music_listView.setEnabled(setValue);
    }

    /**
     * Starts true. Even so, onPrepared still calls RequestAudioFocus on each song, because its
     * test only skips the request when this flag is false.
     */
    public boolean mbHasAudioFocus = true;
    /**
     * last_status remembers whether the player was playing when focus was lost.
     * pause_just_before_playing is set when onPrepared could not get focus and scheduled a pause,
     * so that a later focus gain resumes playback.
     */
    private boolean last_status = false, pause_just_before_playing = false;
    /**
     * Sends media keys down the same onClick paths as the on-screen buttons. PLAY, PAUSE and
     * PLAY_PAUSE all toggle, so a PLAY key while playing pauses. Keys are ignored while the list
     * is disabled.
     */
    public void handleMediaButton(int key){
        if(!music_listView.isEnabled()) return;

        switch(key){
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                onClick(playStopBtn);
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                onClick(prevBtn);
                break;
    
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                onClick(nextBtn);
                break; 
        }
    }

    /**
     * Default album art, decoded once and used whenever a song has no embedded picture;
     * releaseMusicPlayer recycles it.
     */
    private Bitmap mBitmap;
    int color_code_normal, color_code_selected, color_code_disabled;
    /**
     * Must run before any other method. It creates a new MediaPlayer, binds the views, attaches
     * the adapters and listeners, creates the notification channel and registers the noisy-audio
     * receiver.
     */
    public void init_music_layout(RelativeLayout play_layout){
        bJustRefresh = false;
        
        // Replaces the static player reference, so the listeners set below belong to this new
        // instance.
        mMusicPlayer = new MediaPlayer();
        musicListAdapter = new listViewAdapter(MODE_FOLDER_PLAY);
        
        // Row colours: the playing row gets the selected colour, and network songs over the size
        // limit get the disabled text colour.
        color_code_normal = Color.parseColor("#000000");
        color_code_selected = Color.parseColor("#d5e199");
        color_code_disabled = Color.parseColor("#acacac");
        mBitmap = BitmapFactory.decodeResource(this_context.getResources(), R.drawable.album_img, null);

        playerView = play_layout;
        
        // lists and adapters for each play mode (playlist menu, recent, hit100, favorite)
        currentViewMode = MODE_FOLDER_PLAY;
        // set_music_ui_mode returns early when the mode is unchanged, so with both modes set to
        // folder play, a later folder-play call leaves the layout as it is.
        currentPlayMode = MODE_FOLDER_PLAY;

        music_layout = (LinearLayout) playerView.findViewById(R.id.music_layout);
        
        list_playlist = (ListView)playerView.findViewById(R.id.list_playlist);        
        list_recent = (ListView)playerView.findViewById(R.id.list_recent);
        list_hit100 = (ListView)playerView.findViewById(R.id.list_hit100); 
        list_favorite = (ListView)playerView.findViewById(R.id.list_favorite);
        
        tv_play_list_title = (TextView) playerView.findViewById(R.id.tv_play_list_title);
        
        layout_folder_play_title = (LinearLayout) playerView.findViewById(R.id.layout_folder_play_title);
        
        array_recent = new ArrayList<Music_Info>();
        array_hit100 = new ArrayList<Music_Info>();
        array_favorite = new ArrayList<Music_Info>();
        
        playlist_adpater = new listViewAdapter(MODE_PLAYLIST_MENU);
        recent_adpater = new listViewAdapter(MODE_RECENT);
        hit100_adpater = new listViewAdapter(MODE_HIT100);
        favorite_adpater = new listViewAdapter(MODE_FAVORITE);        
        
        list_playlist.setAdapter(playlist_adpater);
        list_recent.setAdapter(recent_adpater);
        list_hit100.setAdapter(hit100_adpater);
        list_favorite.setAdapter(favorite_adpater);
        
        music_icon = (ImageView)playerView.findViewById(R.id.music_icon);
        img_after_effect = (ImageView)playerView.findViewById(R.id.img_after_effect);
        
        set_playlist_item_click_handler();
        set_playlist_item_long_click_handler();
        
        // 50 dp horizontal nudge, in pixels, for the playlist menu row animation.
        ani_x_diff = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this_context.getResources().getDisplayMetrics());

        layout_subfolder_play = (LinearLayout) playerView.findViewById(R.id.layout_subfolder_play);

        music_current_folder = (TextView)playerView.findViewById(R.id.music_currentFolder);
        music_full_path = (TextView)playerView.findViewById(R.id.current_music_parent_folder);
        elapsed_time = (TextView)playerView.findViewById(R.id.elapsed_time);
        play_time = (TextView)playerView.findViewById(R.id.play_time);
        currentProgress = (SeekBar)playerView.findViewById(R.id.music_progress);
        prevBtn = (ImageButton)playerView.findViewById(R.id.music_prev_btn);
        playStopBtn = (ImageButton)playerView.findViewById(R.id.music_goStop_btn);
        nextBtn = (ImageButton)playerView.findViewById(R.id.music_next_btn);
        closeBtn = (ImageButton)playerView.findViewById(R.id.music_close_btn);
        displayMode = (ImageButton)playerView.findViewById(R.id.music_display_mode);
        repeatMode = (ImageButton)playerView.findViewById(R.id.music_repeat_mode);
        subFolderPlay_Btn = (Button)playerView.findViewById(R.id.music_subdir_btn);
        music_status = (TextView)playerView.findViewById(R.id.music_status);
        
        // A fling on the subfolder button sets subfolder play from its direction. The touch
        // listener returns true only when the fling was consumed, so a plain tap still reaches
        // onClick.
        subFolderDetector = new GestureDetector(this_context, flingGestureListener);        
        subFolderPlay_Btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent){
               if(subFolderDetector.onTouchEvent(motionEvent)){
                   return true;
               }
               return false;
            }
        });
        
        aniDisplayView = (ImageView)playerView.findViewById(R.id.music_display_ani);
        aniPrevView = (ImageView)playerView.findViewById(R.id.music_prev_ani);
        aniPlayView = (ImageView)playerView.findViewById(R.id.music_goStop_ani);
        aniNextView = (ImageView)playerView.findViewById(R.id.music_next_ani);
        aniRepeatView = (ImageView)playerView.findViewById(R.id.music_repeat_ani);

        music_detail_frame = (FrameLayout)playerView.findViewById(R.id.music_detail_frame);
        music_lyrics_scroll = (ScrollView)playerView.findViewById(R.id.music_lyrics_scroll);
        music_lyrics = (TextView)playerView.findViewById(R.id.music_lyrics);
        
        music_detail_view = (LinearLayout)playerView.findViewById(R.id.music_detail);
        cardview_layout = (CardView)playerView.findViewById(R.id.cardview_layout);
        music_albumart = (ImageView)playerView.findViewById(R.id.music_albumart);
        music_detail_title = (TextView)playerView.findViewById(R.id.music_title);
        music_listView = (ListView)playerView.findViewById(R.id.music_list);
        music_listView.setAdapter(musicListAdapter);

        music_detail_frame.setOnClickListener(this);
        music_lyrics.setOnClickListener(this);
        
        closeBtn.setOnClickListener(this);
        prevBtn.setOnClickListener(this);
        playStopBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);        
        repeatMode.setOnClickListener(this);
        subFolderPlay_Btn.setOnClickListener(this);
        displayMode.setOnClickListener(this);
        
        aniDisplaySpread = AnimationUtils.loadAnimation(this_context, R.anim.music_btn_ani);
        aniPrevSpread = AnimationUtils.loadAnimation(this_context, R.anim.music_btn_ani);
        aniPlaySpread = AnimationUtils.loadAnimation(this_context, R.anim.music_btn_ani);
        aniNextSpread = AnimationUtils.loadAnimation(this_context, R.anim.music_btn_ani);
        aniRepeatSpread = AnimationUtils.loadAnimation(this_context, R.anim.music_btn_ani);

        aniDisplaySpread.setAnimationListener(this);
        aniPrevSpread.setAnimationListener(this);
        aniPlaySpread.setAnimationListener(this);
        aniNextSpread.setAnimationListener(this);
        aniRepeatSpread.setAnimationListener(this);
        
        // Maps each animation to its ripple image so onAnimationEnd hides the right image; cleared
        // first because this method may run again.
        aniMap.clear();
        aniMap.put(aniDisplaySpread, aniDisplayView); 
        aniMap.put(aniPrevSpread, aniPrevView);
        aniMap.put(aniPlaySpread, aniPlayView);
        aniMap.put(aniNextSpread, aniNextView);
        aniMap.put(aniRepeatSpread, aniRepeatView); 
      
        portrait_parent = (LinearLayout) playerView.findViewById(R.id.portrait_parent);
        landscape_parent = (LinearLayout) playerView.findViewById(R.id.landscape_parent);
        control_btn_layout = (LinearLayout) playerView.findViewById(R.id.control_btn_layout);
        seekbar_layout = (LinearLayout) playerView.findViewById(R.id.seekbar_layout);
        landscape_divider = (FrameLayout) playerView.findViewById(R.id.landscape_divider);

        currentProgress.setOnSeekBarChangeListener(currentProgressListener);
        // Runs on the UI thread once prepareAsync finishes. It enables the controls, shows the
        // duration and tags, publishes session metadata and the notification, starts playback, and
        // records the play in the database.
        mMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer _mediaPlayer){
                if(mMusicPlayer==null) return;

                mlastErrorCode = ERR_SUCCESS;
                music_status.setVisibility(View.INVISIBLE);
                enableChildControl(true);
                this_context.showTitleMusicPlayButton(true);
                // The duration in milliseconds becomes the seek bar max; for example, 215000 ms
                // shows as "03:35".
                song_duration = mMusicPlayer.getDuration();
                play_time.setText(getFormattedTime(song_duration).toString());
                
                playStopBtn.setImageResource(R.drawable.ic_music_pause);
                currentProgress.setMax(song_duration);

                // lyrics display control
                if(lyrics_text != null && (lyrics_text==null || lyrics_text.length()>0)){
                    music_lyrics.setText(lyrics_text);
                    music_lyrics_scroll.scrollTo(0, 0);
                }
                else{
                    // Songs without lyrics hide the lyrics overlay.
                    music_lyrics_scroll.setVisibility(View.INVISIBLE);
                }

                if(this_context.m_mediaSession != null){
                    MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                    
                    // In folder play with no list (for example, after a reset during preparation)
                    // the handler stops here, so the player stays prepared but is never started.
                    if(currentPlayMode == MODE_FOLDER_PLAY && currentList == null) return;
                
                    String file_name = CurrentPlayMusicURI;
                    if(mCurrentAlbumart == null){
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mBitmap);
                        music_albumart.setImageBitmap(mBitmap);
                    }
                    else {
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mCurrentAlbumart);  
                        music_albumart.setImageBitmap(mCurrentAlbumart);
                    }

                    // Missing tags become empty strings, so the detail text is "Title\nArtist -
                    // Album" with empty parts where a tag is missing.
                    if(PlayArtist == null) PlayArtist = "";
                    if(PlayAlbumName == null) PlayAlbumName = "";
                    // The title and artist line appears only when a title tag exists; otherwise
                    // the branch below shows the file name.
                    if(PlayTitle != null && PlayTitle.length()>0){
                        String musicInfo = "" + PlayTitle;
                        musicInfo += "\n";
                        musicInfo += PlayArtist + " - " + PlayAlbumName;
                        music_detail_title.setText(musicInfo);
                    }
              
                    if(PlayTitle != null && PlayTitle.length()>0)
                        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, PlayTitle);
                    else{
                        // Falls back to the last path segment: "/sdcard/Music/a.mp3" gives
                        // "a.mp3".
                        int next_pos = file_name.lastIndexOf(File.separator);
                        if(next_pos != -1) file_name = file_name.substring(next_pos+1);
                        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, file_name);
                        music_detail_title.setText(file_name);
                    }

                    if(PlayArtist != null && PlayArtist.length()>0)
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, PlayArtist);
                    
                    if(PlayAlbumName != null && PlayAlbumName.length()>0)
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, PlayAlbumName);
                
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song_duration);
                    
                    this_context.m_mediaSession.setMetadata(builder.build());

                    // Keeps the file name so that later pause and resume notifications can still
                    // show a title.
                    if(mLastPlayingFileName == null) mLastPlayingFileName = new StringBuilder(file_name);
                    else{
                        mLastPlayingFileName.setLength(0);
                        mLastPlayingFileName.append(file_name);
                    }

                    // register notification here..
                    updateNotiPlayInfo(NOTIFICAITON_PLAY, file_name);
                        
                    PlaybackStateCompat.Builder state_builder = new PlaybackStateCompat.Builder();
                    state_builder.setActions(
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT 
                            );
                    state_builder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0F, SystemClock.elapsedRealtime());

                    this_context.m_mediaSession.setPlaybackState(state_builder.build());
                }
                
                // If focus is not held or is refused, playback still starts, and a pause is posted
                // 10 ms later on the main looper. AudioFocusHandler resumes the song when focus
                // arrives, because pause_just_before_playing is set.
                pause_just_before_playing = false;
                if(!mbHasAudioFocus || RequestAudioFocus() != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
                    pause_just_before_playing = true;

                    final Handler afhandler = new Handler(Looper.getMainLooper());
                    afhandler.postDelayed(new Runnable() {
                        public void run() {
                            pauseStream();
                        }
                    }, 10);
                }

                mMusicPlayer.start();
                updateHandler.removeCallbacks(updateInfo);
                // The first progress update comes one second after the start.
                updateHandler.postDelayed(updateInfo, 1000);
                
                // The database keys songs in the app's own music folder by bare file name and
                // other songs by full path; for example, app_local_music_path + "/x.mp3" becomes
                // "x.mp3".
                String key_file_name = CurrentPlayMusicURI;
                if(key_file_name.substring(0, key_file_name.lastIndexOf(File.separator)).equals(Music_DBHelper.app_local_music_path)){
                    key_file_name = CurrentPlayMusicURI.substring(CurrentPlayMusicURI.lastIndexOf(File.separator) + 1);
                }
                
                // The play count grows only for songs that already have a database row; the recent
                // list is updated for every song.
                Music_Info new_info = Music_DBHelper.AccessDB(Music_DBHelper.DB_QUERY, key_file_name, null);
                if(new_info != null)
                    Music_DBHelper.write_play_list(Music_DBHelper.DB_INCREASE_PLAY_COUNT, key_file_name, new_info);
                Music_DBHelper.write_play_list(Music_DBHelper.DB_UPDATE_RECENT, key_file_name, null);
            }
        });
        // Runs when a song ends, and also after an error, because onError returns false. It
        // publishes a paused state, then picks the next song from the play mode, the repeat mode
        // and the subfolder setting.
        mMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            @Override
            public void onCompletion(MediaPlayer mp){
                if(mMusicPlayer==null) return;

                playStopBtn.setImageResource(R.drawable.ic_music_play);
                PlaybackStateCompat.Builder pbstate_builder = new PlaybackStateCompat.Builder();
                pbstate_builder.setActions(
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT 
                        );

                pbstate_builder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0F, SystemClock.elapsedRealtime());
                // With no media session, building the state throws; the song is treated as failed,
                // and failedDelay moves on after 2 s.
                try {
                    this_context.m_mediaSession.setPlaybackState(pbstate_builder.build());
                } catch (NullPointerException e) {
                    mlastErrorCode = ERR_CANNOT_PLAY;
                    updateHandler.removeCallbacks(failedDelay);
                    updateHandler.postDelayed(failedDelay, 2000);
                    return;
                }
                    
                // just update notification
                updateNotiPlayInfo(NOTIFICAITON_PAUSE, null);

                // A song that errored reaches this point too; after 2 s, failedDelay skips to the
                // next song instead of counting it as played to the end.
                if(mlastErrorCode==ERR_CANNOT_PLAY)
                {
                    updateHandler.removeCallbacks(failedDelay);
                    updateHandler.postDelayed(failedDelay, 2000);
                    return;
                }
                
                // Moves the progress display to the end, since updateInfo stops once playback
                // stops.
                elapsed_time.setText(getFormattedTime(song_duration).toString());
                currentProgress.setProgress(song_duration);

                //mRepeatMode : 0 (Single track), 1 (Inorder), 2 (Repeat), 3 (Repeat All)
                if(currentPlayMode!=MODE_FOLDER_PLAY)
                {
                    playlist_handle_next_song(MODE_NEXT_SONG_REACHED_END);
                    return;
                }
                
                if(currentList==null) return;
                
                // mbNextNull means nothing playable follows. For a network list without over-limit
                // permission, that is also true when every later song is over mQuestionSize: at
                // index 3 of 6 with rows 4 and 5 too large, i stays -1.
                boolean mbNextNull = false;
                if(mStartIndex+1>currentList.size()-1) mbNextNull = true;
                if(mbIsNetwork && !Music_DBHelper.mbPlay30MB_Over && !mbNextNull){
                    int i = -1;
                    for(int j=mStartIndex+1; j<currentList.size(); ++j){
                        // Music_DBHelper.mQuestionSize (30 MiB) is the limit applied to network songs
                        // unless mbPlay30MB_Over is set.
                        if( currentList.get(j).fileSize <= Music_DBHelper.mQuestionSize){
                            i = j;
                            break;
                        }
                    }
                    if(i == -1) mbNextNull = true;
                }

                // Subfolder continuation runs only in repeat modes 1 and 3: it cancels any running
                // scan, pops the next folder and scans it, and startSubDirPlay continues from
                // there. With an empty stack it returns to the start list; in mode 1, bJustRefresh
                // makes that reload stop without playing.
                if(isSubfolderPlay && mbNextNull && (mRepeatMode == 1 || mRepeatMode == 3)){
                    if(findSubFolderThread != null){
                        findSubFolderThread.bCanceled = true;
                        findSubFolderThread.disconnect();
                        findSubFolderThread = null;
                    }
                    FolderData FolderDataTmp = opSubDirStack(MODE_STACK_POP,null);
                    if(FolderDataTmp != null){
                        music_status.setVisibility(View.VISIBLE);
                        enableChildControl(false);
                        findSubFolderThread = new FindSubFolder(FolderDataTmp.currentPath, false);
                        findSubFolderThread.start();
                        return;
                    }
                    if(mStartLocationMusicList != null){
                        if(mRepeatMode == 1) bJustRefresh = true;
                        playMusic(5, 0, mStartLocationMusicList, currentFolderList, mbIsNetwork);
                        return;
                    }
                }

                // In folder play it advances one row; at the end it wraps to row 0 only in repeat
                // mode 3 and otherwise stops. Outside folder play, only repeat mode 2 replays the
                // same row.
                if(isFolderPlay)
                {
                    if(mStartIndex+1>currentList.size()-1)
                    {
                        if(mRepeatMode==3){
                            mStartIndex = 0;
                            playMusic(2, mStartIndex, null, null, mbIsNetwork);
                        }
                        else    this_context.showTitleMusicPlayButton(false);
                    }
                    else{
                        mStartIndex++;
                        playMusic(2, mStartIndex, null, null, mbIsNetwork);
                    }
                }
                else
                {
                    if(mRepeatMode==2) playMusic(2, mStartIndex, null, null, mbIsNetwork);
                    else    this_context.showTitleMusicPlayButton(false);
                }
            }
        });
        // Returning false makes MediaPlayer call onCompletion next, which sees ERR_CANNOT_PLAY and
        // schedules failedDelay.
        mMusicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                if(mMusicPlayer==null) return true;

                mlastErrorCode = ERR_CANNOT_PLAY;
                enableChildControl(true);
                music_status.setVisibility(View.INVISIBLE);
            
                return false;
            }
        });
        // A tap on a row plays it, except when the row is out of range, when it is a network song
        // over the size limit without permission, or when it is the song already playing in folder
        // mode.
        music_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if(position <0 || position>currentList.size()-1) return;

                if(mbIsNetwork && !Music_DBHelper.mbPlay30MB_Over && currentList.get(position).fileSize > Music_DBHelper.mQuestionSize){
                    return;
                }

                if(currentPlayMode == MODE_FOLDER_PLAY && mStartIndex==position && mlastErrorCode==ERR_SUCCESS)
                    return;

                playMusic(2, position, null, null, mbIsNetwork);
            }
        });
        
        // Holds a partial wake lock during playback so that the CPU keeps running with the screen
        // off.
        mMusicPlayer.setWakeMode(this_context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // Android 8.0(API 26) 이상에서는 채널이 필요하다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null){
                // Uses channelId, the same id that updateNotiPlayInfo passes to its builder;
                // IMPORTANCE_LOW keeps the notification silent.
                mChannel = new NotificationChannel(channelId, "ipDISK_Music", NotificationManager.IMPORTANCE_LOW);
                mChannel.setDescription("musicPlayNoti");
                
                // Configure the notification channel.
                mChannel.setShowBadge(false);
                mChannel.enableVibration(false);
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        
        // The noisy broadcast (for example, headphones unplugged) pauses through
        // AudioChangeReceiver; releaseMusicPlayer unregisters it.
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        audio_change_receiver = new AudioChangeReceiver();
        this_context.registerReceiver(audio_change_receiver, receiverFilter);
    }
 
    @Override
    public void onClick(View v)
    {
         switch(v.getId())
         {
         // A tap on the detail frame toggles the lyrics only while the detail view is visible and
         // lyrics exist.
         case R.id.music_detail_frame:
            if(music_detail_view.getVisibility() == View.VISIBLE){
                if(lyrics_text != null && lyrics_text.length()>0){
                    boolean bIsVisible = (music_lyrics_scroll.getVisibility()==View.VISIBLE)? true : false;
                    music_lyrics_scroll.setVisibility(bIsVisible ? View.INVISIBLE : View.VISIBLE);
                }
            }
            break;
             
         case R.id.music_lyrics:
         {
            boolean bIsVisible = (music_lyrics_scroll.getVisibility()==View.VISIBLE)? true : false;
            music_lyrics_scroll.setVisibility(bIsVisible ? View.INVISIBLE : View.VISIBLE);
         }
            break;
            
         case R.id.music_close_btn:
             this_context.showRightSlidingPannel(false, 1);
             break;

         // If the song is playing, this pauses it. If it is prepared and paused, it takes focus
         // and resumes. Otherwise, after a failure, a stop or before any song has loaded, it
         // reloads the song at mStartIndex.
         case R.id.music_goStop_btn:
             aniPlayView.setVisibility(View.VISIBLE);
             aniPlayView.startAnimation(aniPlaySpread);
             if(mMusicPlayer.isPlaying()){
                 playStopBtn.setImageResource(R.drawable.ic_music_play);
                 mMusicPlayer.pause();
                 this_context.showTitleMusicPlayButton(false);
                 updateNotiPlayInfo(NOTIFICAITON_PAUSE, null);
                 PlaybackStateCompat.Builder state_builder = new PlaybackStateCompat.Builder();
                 state_builder.setActions(
                         PlaybackStateCompat.ACTION_PAUSE |
                         PlaybackStateCompat.ACTION_PLAY |
                         PlaybackStateCompat.ACTION_PLAY_PAUSE |
                         PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                         PlaybackStateCompat.ACTION_SKIP_TO_NEXT 
                         );
                 state_builder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0F, SystemClock.elapsedRealtime());

                 this_context.m_mediaSession.setPlaybackState(state_builder.build());
            }
            else{
                if(mlastErrorCode==ERR_SUCCESS)
                {
                    if(!mbHasAudioFocus){
                        if (RequestAudioFocus() != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return;
                        mbHasAudioFocus = true;
                    }
                    playStopBtn.setImageResource(R.drawable.ic_music_pause);
                    mMusicPlayer.start();
                    updateHandler.post(updateInfo);
                    this_context.showTitleMusicPlayButton(true);
                    updateNotiPlayInfo(NOTIFICAITON_PLAY, null);
                    PlaybackStateCompat.Builder state_builder = new PlaybackStateCompat.Builder();
                    state_builder.setActions(
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT 
                            );
                    state_builder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0F, SystemClock.elapsedRealtime());

                    this_context.m_mediaSession.setPlaybackState(state_builder.build());
                }
                else{
                    // Playlist play reloads from current_playlist_array; folder play checks that
                    // the list and the index are valid first.
                    if(currentPlayMode!=MODE_FOLDER_PLAY)
                    {
                        playMusic_from_list(mStartIndex);
                        return;
                    }

                    if(currentList==null || currentList.size()<1) return;
                    if(mStartIndex<0 || mStartIndex>currentList.size()-1) return;
                    
                    playMusic(2, mStartIndex, null, null, mbIsNetwork);
                }
            }

            break;

         // Steps back one row; the first row does nothing.
         case R.id.music_prev_btn:
            aniPrevView.setVisibility(View.VISIBLE);
            aniPrevView.startAnimation(aniPrevSpread);
            
            if(currentPlayMode!=MODE_FOLDER_PLAY)
            {
                playlist_handle_next_song(MODE_NEXT_SONG_PREV);
                return;
            }

            if(currentList == null) return;
            
            // A network list without over-limit permission skips back to the nearest allowed song:
            // from index 5, with row 4 too large and row 3 allowed, it plays row 3. If none is
            // allowed, nothing happens.
            if(mbIsNetwork){
                if(mStartIndex-1>=0){
                    if(!Music_DBHelper.mbPlay30MB_Over){
                        int j = -1;
                        for(int i=mStartIndex-1; i>=0; --i){
                            if( currentList.get(i).fileSize <= Music_DBHelper.mQuestionSize){
                                j = i;
                                break;
                            }
                        }
                        if(j != -1){
                            mStartIndex = j;
                            playMusic(2, mStartIndex, null, null, mbIsNetwork);
                        }
                    }
                    else
                        playMusic(2, --mStartIndex, null, null, mbIsNetwork);
                }
            }
            else{
                if(mStartIndex-1>=0){
                    mStartIndex--;
                    playMusic(2, mStartIndex, null, null, mbIsNetwork);
                }
            }
            break;

         // Steps forward one row; at the end of the list it moves on only when subfolder play is
         // on.
         case R.id.music_next_btn:
            aniNextView.setVisibility(View.VISIBLE);
            aniNextView.startAnimation(aniNextSpread);

            if(currentPlayMode!=MODE_FOLDER_PLAY)
            {
                playlist_handle_next_song(MODE_NEXT_SONG_NEXT);
                return;
            }

            if(currentList == null) return;
            
            if(mStartIndex+1>currentList.size()-1){
               if(isSubfolderPlay){
                   if(mStartIndex+1>currentList.size()-1){
                        if(findSubFolderThread != null){
                            findSubFolderThread.bCanceled = true;
                            findSubFolderThread.disconnect();
                            findSubFolderThread = null;
                        }
                        // Stops the current song before scanning the next folder; with an empty
                        // stack it returns to the start list with mode 5. bJustRefresh is not set,
                        // so the start list plays from its first song.
                        FolderData FolderDataTmp = opSubDirStack(MODE_STACK_POP,null);
                        if(FolderDataTmp != null){
                            if(mMusicPlayer.isPlaying())
                               mMusicPlayer.stop();
                           
                            mMusicPlayer.reset();
                            music_status.setVisibility(View.VISIBLE);
                            enableChildControl(false);
                            findSubFolderThread = new FindSubFolder(FolderDataTmp.currentPath, false);
                            findSubFolderThread.start();
                        }
                        else{
                            if(mStartLocationMusicList != null){
                                playMusic(5, 0, mStartLocationMusicList, currentFolderList, mbIsNetwork);
                            }
                        }
                    }
                }
            }
            else{
                // A network list without permission jumps to the next allowed song; if none is
                // left and subfolder play is on, it moves to the next folder. Either way the
                // handler returns here.
                if(mbIsNetwork && !Music_DBHelper.mbPlay30MB_Over){
                    int j = -1;
                    for(int i=mStartIndex+1; i<currentList.size(); ++i){
                        if( currentList.get(i).fileSize <= Music_DBHelper.mQuestionSize){
                            j = i;
                            break;
                        }
                    }
                    if(j != -1){
                        mStartIndex = j;
                        playMusic(2, mStartIndex, null, null, mbIsNetwork);
                    }
                    else if(isSubfolderPlay){
                        if(findSubFolderThread != null){
                            findSubFolderThread.bCanceled = true;
                            findSubFolderThread.disconnect();
                            findSubFolderThread = null;
                        }
                        FolderData FolderDataTmp = opSubDirStack(MODE_STACK_POP,null);
                        if(FolderDataTmp != null){
                            if(mMusicPlayer.isPlaying())
                               mMusicPlayer.stop();
                           
                            mMusicPlayer.reset();
                            music_status.setVisibility(View.VISIBLE);
                            enableChildControl(false);
                            findSubFolderThread = new FindSubFolder(FolderDataTmp.currentPath, false);
                            findSubFolderThread.start();
                        }
                        else{
                            if(mStartLocationMusicList != null){
                                playMusic(5, 0, mStartLocationMusicList, currentFolderList, mbIsNetwork);
                            }
                        }
                    }
                    return;
                }
                else
                    playMusic(2, ++mStartIndex, null, null, mbIsNetwork);
            }
            break;
            
         // Cycles the repeat mode 0→1→2→3→0 and keeps isFolderPlay true for modes 1 and 3, which
         // advance through the list.
         case R.id.music_repeat_mode:
            aniRepeatView.setVisibility(View.VISIBLE);
            aniRepeatView.startAnimation(aniRepeatSpread);
            mRepeatMode++;
            if(mRepeatMode>3)
                mRepeatMode=0;
                      
            isFolderPlay = (mRepeatMode==1 || mRepeatMode==3) ? true : false;
            
            int newImg = R.drawable.ic_music_once;
            switch(mRepeatMode)
            {
            case 0: //Single track
                newImg = R.drawable.ic_music_once;
                break;
            case 1: //Inorder
                newImg = R.drawable.ic_music_play_all_once;
                break;
            case 2: //Repeat
                newImg = R.drawable.ic_music_repeat;
                break;
            case 3: //Repeat All
                newImg = R.drawable.ic_music_repeat_all;
                break;
            }
            
            repeatMode.setImageResource(newImg);

            break;
            
         case R.id.music_subdir_btn:
            // XOR with true flips the flag.
            isSubfolderPlay ^= true;
            subFolderPlay_Btn.setBackgroundResource(isSubfolderPlay ?  R.drawable.ic_sub_play_on : R.drawable.ic_sub_play_off);
            break;     
           
         // Switches between the song list and the album art and lyrics frame.
         case R.id.music_display_mode:
            aniDisplayView.setVisibility(View.VISIBLE);
            aniDisplayView.startAnimation(aniDisplaySpread);
            
            mbIsListMode ^= true;
            
            displayMode.setImageResource(mbIsListMode ? R.drawable.ic_music_mode_icon : R.drawable.ic_music_mode);
            
            if(mbIsListMode)
                music_detail_frame.setVisibility(View.INVISIBLE);
            else
                music_detail_frame.setVisibility(View.VISIBLE);
            break;
         }
    }
    
    ListView list_playlist, list_recent, list_hit100, list_favorite;
    LinearLayout layout_folder_play_title, layout_subfolder_play;
    TextView tv_play_list_title;
   
    ArrayList<Music_Info> array_recent, array_hit100, array_favorite;
    listViewAdapter playlist_adpater, recent_adpater, hit100_adpater, favorite_adpater;
    /**
     * currentViewMode is the list on screen and currentPlayMode is the list that feeds playback;
     * they differ while the user browses one list as another plays, and the control panel is
     * collapsed in that case.
     */
    public int currentViewMode, currentPlayMode;
    int ani_x_diff;
    
    /**
     * Starts the list fully transparent and fades it in over 200 ms.
     */
    private void fade_in_listview(ListView listview){
        listview.setAlpha(0.0F);
        listview.setVisibility(View.VISIBLE);
        listview.animate().alpha(1.0F).setDuration(200).setInterpolator(new AccelerateInterpolator()).start();
    }
    
    /**
     * Does nothing if the mode is unchanged. Otherwise it hides every list, shows the chosen one
     * and sets the header icon and title. The bottom control panel collapses (weights 10 and 0)
     * for the playlist menu or any list that is not playing, and returns to 7.5 and 2.5 otherwise.
     */
    public void set_music_ui_mode(int temp_mode){
        if(currentViewMode == temp_mode) return;
        currentViewMode = temp_mode;

        boolean isFolder = (currentViewMode == MODE_FOLDER_PLAY) ? true : false;
        layout_folder_play_title.setVisibility(isFolder ?  View.VISIBLE : View.GONE); 
        tv_play_list_title.setVisibility(isFolder ? View.GONE : View.VISIBLE);
       
        music_listView.setVisibility(View.GONE);
        list_playlist.setVisibility(View.GONE);
        list_recent.setVisibility(View.GONE);
        list_hit100.setVisibility(View.GONE);
        list_favorite.setVisibility(View.GONE);
        
        int icon_id = -1;
        int title_id = -1;
        boolean visibility = false;
        switch(currentViewMode){
        case MODE_FOLDER_PLAY:  
               music_listView.setVisibility(View.VISIBLE);
               icon_id = R.drawable.ic_music_folder;
               break;
               
        case MODE_PLAYLIST_MENU:
               list_playlist.setVisibility(View.VISIBLE);
               icon_id = R.drawable.ic_music_playlist_title;
               title_id = R.string.menu_play_list;
               visibility = true;
               break;
        
        case MODE_RECENT:
               fade_in_listview(list_recent);
               icon_id = R.drawable.ic_music_recent;
               title_id = R.string.music_recent;
               break;
        
        case MODE_HIT100:
               fade_in_listview(list_hit100);
               icon_id = R.drawable.ic_music_hit100;
               title_id = R.string.music_hit100;
               break;

        case MODE_FAVORITE:
            fade_in_listview(list_favorite);
            // Favourites changed while they are the playing list are reloaded when the favourites
            // view opens.
            if(bFavoriteChanged && currentPlayMode == MODE_FAVORITE){
                update_favorite_song_list();
                bFavoriteChanged = false;
            }
            
            icon_id = R.drawable.ic_music_favorite;
            title_id = R.string.music_favorite;
            break;
        }
        
        if(icon_id != -1) music_icon.setImageResource(icon_id);
        
        if(title_id != -1) tv_play_list_title.setText(title_id);
        
        // visibility is true only for the playlist menu, which always collapses the control panel.
        if(visibility || currentViewMode != currentPlayMode){
            if(portrait_parent.getVisibility() == View.VISIBLE){
                LinearLayout.LayoutParams temp_param_top = (LinearLayout.LayoutParams) music_layout.getLayoutParams();
                LinearLayout.LayoutParams temp_param_bottom = (LinearLayout.LayoutParams)portrait_parent.getLayoutParams();
                
                temp_param_top.weight = 10.0F;
                temp_param_bottom.weight = 0.0F;
                
                portrait_parent.setVisibility(View.GONE);
                
                music_layout.setLayoutParams(temp_param_top);
                portrait_parent.setLayoutParams(temp_param_bottom); 
            }
        }
        else{
            if(portrait_parent.getVisibility() != View.VISIBLE){
                LinearLayout.LayoutParams temp_param_top = (LinearLayout.LayoutParams) music_layout.getLayoutParams();
                LinearLayout.LayoutParams temp_param_bottom = (LinearLayout.LayoutParams)portrait_parent.getLayoutParams();
                
                temp_param_top.weight = 7.5F;
                temp_param_bottom.weight = 2.5F;
                
                portrait_parent.setVisibility(View.VISIBLE);
                
                music_layout.setLayoutParams(temp_param_top);
                portrait_parent.setLayoutParams(temp_param_bottom);
            }
        }
    }
    
    /**
     * Restores the control panel when the list on screen is the one playing; both play methods
     * call this before starting a song.
     */
    private void play_panel_update(){
        if(currentViewMode == currentPlayMode){
            if(portrait_parent.getVisibility() != View.VISIBLE){
                LinearLayout.LayoutParams temp_param_top = (LinearLayout.LayoutParams) music_layout.getLayoutParams();
                LinearLayout.LayoutParams temp_param_bottom = (LinearLayout.LayoutParams)portrait_parent.getLayoutParams();
                
                temp_param_top.weight = 7.5F;
                temp_param_bottom.weight = 2.5F;
                
                portrait_parent.setVisibility(View.VISIBLE);
                
                music_layout.setLayoutParams(temp_param_top);
                portrait_parent.setLayoutParams(temp_param_bottom);
            }
        }
    }

    /**
     * Menu rows 0, 1 and 2 open recent, hit100 and favourites. A list is reloaded from the
     * database only when it is not the playing list, so the rows of the playing list stay aligned
     * with mStartIndex.
     */
    private void set_playlist_item_click_handler(){
        list_playlist.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapter, final View f_view, int i, long key) {
                int mode = MODE_RECENT;
                switch(i){
                case 0:
                    if(currentPlayMode != MODE_RECENT){
                        // read_play_list fills array_recent in place here; its return value is
                        // ignored.
                        Music_DBHelper.read_play_list(Music_DBHelper.DB_READ_RECENT, null, array_recent);
                        recent_adpater.set_play_array(array_recent);
                        recent_adpater.notifyDataSetChanged();
                    }
                    break;
                    
                case 1:
                    mode = MODE_HIT100;
                    if(currentPlayMode != MODE_HIT100){
                        array_hit100 = Music_DBHelper.read_play_list(Music_DBHelper.DB_READ_HIT100, null, array_hit100);
                        hit100_adpater.set_play_array(array_hit100);
                        hit100_adpater.notifyDataSetChanged();
                    }
                    break;
                    
                case 2:
                    mode = MODE_FAVORITE;
                    // Favourites are also reloaded when they are playing but have changed, so
                    // update_favorite_song_list can move mStartIndex to the song's new row.
                    if(currentPlayMode != MODE_FAVORITE || bFavoriteChanged){
                        update_favorite_song_list();
                        if(bFavoriteChanged) bFavoriteChanged = false;
                    }
                    break;
                }
                
                // On API 16+ (for withEndAction) the row slides right for 100 ms and back for 100
                // ms, then an overlay fades, the icon flips and the mode changes. Older versions
                // switch at once.
                if(Build.VERSION.SDK_INT >= 16)
                {
                    final int f_sel = mode;
                    f_view.animate().translationX(ani_x_diff).setDuration(100).setInterpolator(new AccelerateDecelerateInterpolator())
                            .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                f_view.animate().translationX(0.0F).setDuration(100).withEndAction(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                img_after_effect.setAlpha(1.0F);
                                                img_after_effect.setVisibility(View.VISIBLE);
                                                img_after_effect.animate().setInterpolator(new AccelerateDecelerateInterpolator())
                                                    .alpha(0.0F).setDuration(300).withEndAction(new Runnable(){
                                                        @Override
                                                        public void run() {
                                                            img_after_effect.setVisibility(View.GONE);
                                                        }
                                                    });
                                                
                                                music_icon.setRotationY(-180.0F);
                                                music_icon.animate().rotationY(0.0F).setInterpolator(new AccelerateDecelerateInterpolator())
                                                    .setDuration(300);
                                                set_music_ui_mode(f_sel);
                                            }
                                        });
                            }
                        });
                }
                else
                    set_music_ui_mode(mode);
            }
        });
        
        // A tap in any of the three lists goes to set_current_playlist with that list's view,
        // adapter and array.
        list_recent.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int i, long key) {
                set_current_playlist(i, list_recent, recent_adpater, array_recent);
            }
        });
        list_hit100.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int i, long key) {
                set_current_playlist(i, list_hit100, hit100_adpater, array_hit100);
            }
        });
        list_favorite.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int i, long key) {
                set_current_playlist(i, list_favorite, favorite_adpater, array_favorite);
            }
        });
    }
    
    private ListView current_playlist_listview = null;
    private listViewAdapter current_playlist_adpater = null;
    private ArrayList<Music_Info> current_playlist_array = null;
    
    /**
     * If the tapped list is already the playing one, a tap on a different row starts that song,
     * and a tap on the current row does nothing. Otherwise the tapped list becomes the playing
     * list before its song starts.
     */
    private void set_current_playlist(int i, ListView temp_listview, listViewAdapter temp_adpater, ArrayList<Music_Info> temp_array){
        // current playing list 인 경우, 현재 노래가 아닐 경우 노래 시작.
        if(currentPlayMode == currentViewMode){
            if(i != mStartIndex){
                playMusic_from_list(i);
            }
            return;
        }
        currentPlayMode = currentViewMode;
        current_playlist_listview = temp_listview;
        current_playlist_adpater = temp_adpater;
        current_playlist_array = temp_array;
        playMusic_from_list(i);
    }

    /**
     * A long press asks before deleting the row. Op codes 10, 11 and 12 are passed for recent,
     * hit100 and favourites; 12 is also the code the heart button uses to remove a favourite.
     */
    private void set_playlist_item_long_click_handler(){
        list_recent.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                deleteFromPlayList(pos, 10, array_recent, recent_adpater);
                return true;
            }
        });
        list_hit100.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                deleteFromPlayList(pos, 11, array_hit100, hit100_adpater);
                return true;
            }
        });
        list_favorite.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                deleteFromPlayList(pos, 12, array_favorite, favorite_adpater);
                return true;
            }
        });
    }
    
    /**
     * Stops playlist play and clears the display; mStartIndex of -1 leaves no row highlighted, and
     * mlastErrorCode of ERR_INIT makes the next play press reload.
     */
    void Stop_playlist_play(){
        mlastErrorCode = ERR_INIT;
        this_context.showTitleMusicPlayButton(false);
        playStopBtn.setImageResource(R.drawable.ic_music_play);
        
        if(mMusicPlayer.isPlaying()) mMusicPlayer.stop();
        mMusicPlayer.reset();
        mStartIndex = -1;
        song_duration=0;
        currentProgress.setProgress(0);
        elapsed_time.setText("00:00");
        play_time.setText("00:00");
        
        music_detail_title.setText("");
        music_albumart.setImageBitmap(mBitmap);
        if(notificationManager != null) notificationManager.cancelAll();
      
        if(mCurrentAlbumart != null && !mCurrentAlbumart.isRecycled()){
            mCurrentAlbumart.recycle();
            mCurrentAlbumart = null;
        }
    }

    /**
     * Shows the file name, with a stronger message when the row is the song playing. On confirm it
     * deletes the row in the database and the list.
     */
    void deleteFromPlayList(final int final_index, final int final_opCode, final ArrayList<Music_Info> ary_list, final listViewAdapter adapter){
        Music_Info info_object = ary_list.get(final_index);
        
        String file_name = info_object.filePath;
        
        int next_pos = file_name.lastIndexOf(File.separator);
        if(next_pos != -1) file_name = file_name.substring(next_pos+1);
        
        final String final_key = info_object.filePath;
        String message = String.format("\"%s\"\n\n%s", file_name, (currentViewMode == currentPlayMode && mStartIndex==final_index) ? this_context.getString(R.string.play_list_item_ask_deletion_on_playing) : this_context.getString(R.string.play_list_item_ask_deletion));
        
        AlertDialog.Builder db = new AlertDialog.Builder(this_context,R.style.Theme_AppCompat_Light_Dialog_Alert);
        db.setTitle(this_context.getString(R.string.serverList_NAS_db_delete)); 
        db.setMessage(message).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface aler, int which) {
                aler.dismiss();
            }
        }).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface aler, int which) {
                
                // Deleting the playing song stops playback. Deleting an earlier row moves
                // mStartIndex down by one, so the highlight stays on the same song: playing row 4,
                // deleting row 1 gives row 3.
                if(currentViewMode == currentPlayMode){
                    if(mStartIndex==final_index){   // current playing list에서 현재곡을 삭제할 경우..
                        Stop_playlist_play();
                    }
                    else if(mStartIndex > final_index) --mStartIndex; 
                }
                
                Music_DBHelper.write_play_list(final_opCode, final_key, null);

                ary_list.remove(final_index);
                adapter.notifyDataSetChanged();

                // Removing a favourite changes the heart icons shown in the other lists, so they
                // are refreshed too.
                if(final_opCode == 12){
                    musicListAdapter.notifyDataSetChanged();
                    recent_adpater.notifyDataSetChanged();
                    hit100_adpater.notifyDataSetChanged();
                }

                aler.dismiss();
            }
        }).show();
    }
    
    /**
     * last_favorite_music is the path of the song playing from favourites.
     * update_favorite_song_list uses it to find the song's new row, and the heart button uses it
     * to ask before removing that song.
     */
    boolean bFavoriteChanged = false;
    String last_favorite_music = null;
       
    /**
     * Playlist counterpart of playMusic. current_playlist_array must already be set through
     * set_current_playlist. It dims and disables the subfolder button, resets the player, resolves
     * the path and starts MusicPrepareThread; a negative index becomes 0.
     */
    void playMusic_from_list(int addIndex)
    {
        if(mMusicPlayer==null) return;
        if(current_playlist_array.size() <= 0) return;
        
        play_panel_update();
        layout_subfolder_play.setAlpha(0.3F);
        subFolderPlay_Btn.setEnabled(false);
        
        // On the first play after the activity sets needAudioInit, this gets the notification
        // manager, clears old notifications and sets up the media session callbacks.
        if(this_context.needAudioInit){
            notificationManager = NotificationManagerCompat.from(this_context.getApplicationContext());
            notificationManager.cancelAll();
            setIpDISK_bluetooth();
            this_context.needAudioInit = false;
        }
        
        mlastErrorCode = ERR_INIT;
        playStopBtn.setImageResource(R.drawable.ic_music_play);
        
        enableChildControl(false);
        
        mStartIndex = addIndex;
        if(addIndex < 0) mStartIndex = 0;
        updateHandler.removeCallbacks(failedDelay);
        updateHandler.removeCallbacks(updateInfo);
       
        current_playlist_adpater.notifyDataSetChanged();

        if(mMusicPlayer.isPlaying()) mMusicPlayer.stop();
        mMusicPlayer.reset();
        focusPlayList();
        
        song_duration=0;
        currentProgress.setProgress(0);
        elapsed_time.setText("00:00");
        play_time.setText("00:00");
        
        String file_path = current_playlist_array.get(mStartIndex).filePath;
        
        // Outside favourites the favourite-tracking state is cleared, so later favourites changes
        // no longer move mStartIndex.
        if(currentPlayMode == MODE_FAVORITE){
            last_favorite_music = file_path;
        }
        else{
            bFavoriteChanged = false;
            last_favorite_music = null;
        }

        // entries stored without a path live in the download folder
        if(!file_path.contains(File.separator))
            file_path = String.format("%s/%s", musicDownLoadedFolder, file_path);

        // The Bitmap of the previous song is recycled below before the new prepare thread can
        // write a new one.
        CurrentPlayMusicURI = file_path;
        music_detail_title.setText("");
        music_albumart.setImageBitmap(mBitmap);
        updateNotiPlayInfo(NOTIFICATION_INIT, null);
      
        if(mCurrentAlbumart != null && !mCurrentAlbumart.isRecycled()){
            mCurrentAlbumart.recycle();
            mCurrentAlbumart = null;
        }

        mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A cancelled prepare thread never touches the player, so only the newest thread calls
        // setDataSource; the tag fields are cleared first so old tags don't reach the new song.
        if(mPrepareThread != null && mPrepareThread.isAlive()) mPrepareThread.cancelOperation();
        PlayTitle = "";
        PlayAlbumName = "";
        PlayArtist = "";
        mPrepareThread = new MusicPrepareThread();
        mPrepareThread.start();
    }
    
    /**
     * PREV and NEXT stay inside the list bounds. At the end of a song, folder-style repeat modes
     * advance or wrap in mode 3 and stop otherwise, and mode 2 replays the same row.
     */
    void playlist_handle_next_song(int next_direction){
        int list_size = current_playlist_array.size();
        switch(next_direction){
        case MODE_NEXT_SONG_PREV:
             if(mStartIndex-1>=0) playMusic_from_list(mStartIndex-1);
             break;
        case MODE_NEXT_SONG_NEXT:
            if(mStartIndex+1 < list_size)
                playMusic_from_list(mStartIndex+1);
            break;
        default:
            if(isFolderPlay)
            {
                if(mStartIndex+1 < list_size)
                    playMusic_from_list(mStartIndex+1);
                else{
                    if(mRepeatMode==3) playMusic_from_list(0);
                    else    this_context.showTitleMusicPlayButton(false);
                }
            }
            else
            {
                if(mRepeatMode==2) playMusic_from_list(mStartIndex);
                else    this_context.showTitleMusicPlayButton(false);
            }
            break;
        }
    }
    
    /**
     * Returns to list mode and hides the detail frame and the lyrics together.
     */
    public void hide_music_detail_view(){
        mbIsListMode = true;
        music_detail_frame.setVisibility(View.INVISIBLE);
        music_lyrics_scroll.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Asks before removing the favourite that is playing from the favourites list. On confirm it
     * deletes it, stops playback, marks favourites as changed and reloads them.
     */
    public void noti_playing_favorite_song(final String fav_key){
        final AlertDialog.Builder db = new AlertDialog.Builder(this_context,R.style.Theme_AppCompat_Light_Dialog_Alert);
        
        db.setTitle(this_context.getString(R.string.permission_notification));
        db.setMessage(R.string.play_list_selected_song_is_being_played).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dailog, int which) {
                                dailog.dismiss();
                            }
                       }
        ).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dailog, int which) {
                            Music_DBHelper.write_play_list(Music_DBHelper.DB_DELETE_FAVORITE, fav_key, null);
                            musicListAdapter.notifyDataSetChanged();
                            recent_adpater.notifyDataSetChanged();
                            hit100_adpater.notifyDataSetChanged();

                            Stop_playlist_play();
                            bFavoriteChanged = true;
                            update_favorite_song_list();
                            
                            dailog.dismiss();
                        }
        }).show();
    }

    /**
     * Reloads favourites from the database. If the song being played from favourites is still
     * listed, mStartIndex moves to its new row: with "b" at row 2 and row 0 removed, the index
     * becomes 1.
     */
    public void update_favorite_song_list(){
        array_favorite.clear();
        array_favorite = Music_DBHelper.read_play_list(Music_DBHelper.DB_READ_FAVORITE, null, array_favorite);
        favorite_adpater.set_play_array(array_favorite);
        
        if(bFavoriteChanged && array_favorite.size() > 0 && last_favorite_music != null){
            int i=0; for(Music_Info info: array_favorite){
                if(info.filePath.equals(last_favorite_music)){
                    mStartIndex = i; break; }
                i++;
            }
         }
        
        if(bFavoriteChanged) bFavoriteChanged = false;
        favorite_adpater.notifyDataSetChanged();
    }
    
    /**
     * Picks the list for the play mode (the folder list for any other mode) and scrolls to the
     * current row only when it is at or past the first or last visible position.
     */
    public void focusPlayList(){
        ListView temp_listview = music_listView;
        switch(currentPlayMode){
        case MODE_FOLDER_PLAY:
            temp_listview = music_listView;
            break;
            
        case MODE_RECENT:
            temp_listview = list_recent;
            break;
            
        case MODE_HIT100:
            temp_listview = list_hit100;
            break;
            
        case MODE_FAVORITE:
            temp_listview = list_favorite;
            break;
        }
        
        int first_index = temp_listview.getFirstVisiblePosition();
        int last_index = temp_listview.getLastVisiblePosition();
        
        if(mStartIndex <= first_index || mStartIndex >= last_index){
            temp_listview.setSelection(mStartIndex);
        }
    }
    
    /**
     * Lets the session receive media buttons and transport controls, routes them through
     * SessionCallback to handleMediaButton, publishes a playing state and activates the session.
     */
    private void setIpDISK_bluetooth(){
        if (this_context.m_mediaSession != null) {
            this_context.m_mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    
            this_context.m_mediaSession.setCallback(new SessionCallback());
        
            PlaybackStateCompat.Builder state_builder = new PlaybackStateCompat.Builder();
            
            state_builder.setActions(
                    PlaybackStateCompat.ACTION_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT 
                );
            
            state_builder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0F, SystemClock.elapsedRealtime());
            this_context.m_mediaSession.setPlaybackState(state_builder.build());
                
            this_context.m_mediaSession.setActive(true);
        }
    }

    /**
     * Builds a broadcast of ACTION_MEDIA_BUTTON with an ACTION_UP key event, limited to this
     * package. The key code serves as the request code, so each button gets its own PendingIntent
     * rather than sharing one whose extras would be overwritten. API 31+ requires a mutability
     * flag.
     */
    public static PendingIntent getActionIntent(Context context, int mediaKey) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    
        intent.setPackage(context.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, mediaKey));
    
        int flag = 0;
        if (Build.VERSION.SDK_INT >= 31) flag = PendingIntent.FLAG_MUTABLE;
    
        return PendingIntent.getBroadcast(context, mediaKey, intent, flag);
    }

    /**
     * Posts or replaces notification 0 with prev, play/pause and next actions; the compact view
     * shows action 1, play/pause. It creates the media session if none exists yet.
     */
    private void updateNotiPlayInfo(int play_state, String file_name){
        Intent intent = new Intent(this_context.getApplicationContext(), DummyActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        // A tap on the notification opens DummyActivity; API 31+ requires FLAG_IMMUTABLE or
        // FLAG_MUTABLE.
        int flag = (Build.VERSION.SDK_INT >= 31) ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent content_intent = PendingIntent.getActivity(this_context, 0, intent, flag);
        // The middle action always sends KEYCODE_MEDIA_PLAY, which handleMediaButton treats as a
        // toggle; only its icon follows play_state.
        int play_pause_icon = (play_state == NOTIFICAITON_PLAY) ? R.drawable.ic_noti_pause : R.drawable.ic_noti_play;

        // Before API 21 the session needs a media-button receiver component.
        if(this_context.m_mediaSession == null){
            if(Build.VERSION.SDK_INT >= 21)
                this_context.m_mediaSession = new MediaSessionCompat(this_context, this_context.getPackageName());
            else{
                ComponentName receiver_name = new ComponentName(this_context, RemoteControlReceiver.class);
                this_context.m_mediaSession = new MediaSessionCompat(this_context, this_context.getPackageName(), receiver_name, null);
            }
        }

        // On API 26+ the builder uses the channel that init_music_layout created under the same
        // id.
        if(Build.VERSION.SDK_INT >= 26){
            NotificationCompat.Builder noti_builder = new NotificationCompat.Builder(this_context, "ipDISK_MusicChannel");
            noti_builder.addAction(R.drawable.ic_noti_prev, "prev", getActionIntent(this_context, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
            noti_builder.addAction(play_pause_icon, "play_pause", getActionIntent(this_context, KeyEvent.KEYCODE_MEDIA_PLAY));
            noti_builder.addAction(R.drawable.ic_noti_next, "next", getActionIntent(this_context, KeyEvent.KEYCODE_MEDIA_NEXT));
            noti_builder.setSmallIcon(R.drawable.ic_via_ipdisk).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setColor(0xFF414A2E)
                    .setContentTitle("\ub178\ub798\uc81c\ubaa9").setContentText("\uac00\uc218")
                    .setSubText("\uc568\ubc94\uba85 1\uc9d1").setShowWhen(false).setWhen(0L);
            if(this_context.m_mediaSession != null){
                noti_builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(1)
                        .setMediaSession(this_context.m_mediaSession.getSessionToken()));
            }
            noti_builder.setContentIntent(content_intent);

            // The preparing state blanks the title and text and returns before any details of the
            // previous song are used.
            if(play_state == NOTIFICATION_INIT){
                noti_builder.setContentTitle("");
                noti_builder.setContentText("");
                noti_builder.setSubText(this_context.getString(R.string.music_status_preparing));
                if(notificationManager != null) notificationManager.notify(0, noti_builder.build());
                return;
            }

            if(mCurrentAlbumart != null) noti_builder.setLargeIcon(mCurrentAlbumart);
            else noti_builder.setLargeIcon(mBitmap);

            // Title order: the tag title, then the file name passed in, then the last prepared
            // file name, then an empty string.
            if(PlayTitle != null && PlayTitle.length()>0) noti_builder.setContentTitle(PlayTitle);
            else if(file_name == null) noti_builder.setContentTitle(mLastPlayingFileName != null ? mLastPlayingFileName.toString() : "");
            else noti_builder.setContentTitle(file_name);

            if(PlayArtist != null && PlayArtist.length()>0) noti_builder.setContentText(PlayArtist);
            else noti_builder.setContentText("");

            // The subtext is the album when known, or else a playing or paused status string.
            if(PlayAlbumName != null && PlayAlbumName.length()>0) noti_builder.setSubText(PlayAlbumName);
            else if(play_state == NOTIFICAITON_PLAY) noti_builder.setSubText(this_context.getString(R.string.notification_playing));
            else noti_builder.setSubText(this_context.getString(R.string.notification_paused));

            if(notificationManager != null) notificationManager.notify(0, noti_builder.build());
        }
        else{
            NotificationCompat.Builder noti_builder;
            if(Build.VERSION.SDK_INT >= 26){
                NotificationManager systemService = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                if(systemService != null){
                    mChannel = new NotificationChannel("ipDISK_MusicChannel", "ipDISK_Music", NotificationManager.IMPORTANCE_LOW);
                    mChannel.setDescription("musicPlayNoti");
                    mChannel.setShowBadge(false);
                    mChannel.enableVibration(false);
                    systemService.createNotificationChannel(mChannel);
                    noti_builder = new NotificationCompat.Builder(this_context, mChannel.getId());
                }
                else noti_builder = null;
            }
            else noti_builder = new NotificationCompat.Builder(this_context);

            noti_builder.addAction(R.drawable.ic_noti_prev, "prev", getActionIntent(this_context, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
            noti_builder.addAction(play_pause_icon, "play_pause", getActionIntent(this_context, KeyEvent.KEYCODE_MEDIA_PLAY));
            noti_builder.addAction(R.drawable.ic_noti_next, "next", getActionIntent(this_context, KeyEvent.KEYCODE_MEDIA_NEXT));
            noti_builder.setProgress(100, 20, false);

            if(this_context.m_mediaSession == null){
                if(Build.VERSION.SDK_INT >= 21)
                    this_context.m_mediaSession = new MediaSessionCompat(this_context, this_context.getPackageName());
                else{
                    ComponentName receiver_name = new ComponentName(this_context, RemoteControlReceiver.class);
                    this_context.m_mediaSession = new MediaSessionCompat(this_context, this_context.getPackageName(), receiver_name, null);
                }
            }

            androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
            style.setShowActionsInCompactView(1);
            style.setMediaSession(this_context.m_mediaSession.getSessionToken());
            noti_builder.setStyle(style).setSmallIcon(R.drawable.ic_via_ipdisk).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setColor(0xFF414A2E)
                    .setContentTitle("\ub178\ub798\uc81c\ubaa9").setContentText("\uac00\uc218")
                    .setSubText("\uc568\ubc94\uba85 1\uc9d1").setShowWhen(false).setWhen(0L).setContentIntent(content_intent);

            if(play_state == NOTIFICATION_INIT){
                noti_builder.setContentTitle("");
                noti_builder.setContentText("");
                noti_builder.setSubText(this_context.getString(R.string.music_status_preparing));
                noti_builder.setStyle(style).setLargeIcon(mBitmap);
                if(notificationManager != null) notificationManager.notify(0, noti_builder.build());
                return;
            }

            if(mCurrentAlbumart != null) noti_builder.setStyle(style).setLargeIcon(mCurrentAlbumart);
            else noti_builder.setStyle(style).setLargeIcon(mBitmap);

            if(PlayTitle != null && PlayTitle.length()>0) noti_builder.setContentTitle(PlayTitle);
            else if(file_name == null) noti_builder.setContentTitle(mLastPlayingFileName != null ? mLastPlayingFileName.toString() : "");
            else noti_builder.setContentTitle(file_name);

            if(PlayArtist != null && PlayArtist.length()>0) noti_builder.setContentText(PlayArtist);
            else noti_builder.setContentText("");

            if(PlayAlbumName != null && PlayAlbumName.length()>0) noti_builder.setSubText(PlayAlbumName);
            else if(play_state == NOTIFICAITON_PLAY) noti_builder.setSubText(this_context.getString(R.string.notification_playing));
            else noti_builder.setSubText(this_context.getString(R.string.notification_paused));

            if(notificationManager != null) notificationManager.notify(0, noti_builder.build());
        }
    }
    
    /**
     * Maps session transport callbacks to media keys; onPlay and onPause both toggle through the
     * play button path.
     */
    public class SessionCallback extends MediaSessionCompat.Callback {
        
        @Override
        public void onPlay() {
            handleMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        }

        @Override
        public void onPause() {
            handleMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        }

        @Override
        public void onSkipToNext() {
            handleMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        }

        @Override
        public void onSkipToPrevious() {
            handleMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        }
    }
    
    /**
     * Pauses on ACTION_AUDIO_BECOMING_NOISY.
     */
    class AudioChangeReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
                pauseStream();
            }
        }
    } 

    /**
     * On a permanent or transient loss it records whether the song was playing, clears the focus
     * flag and pauses. On a gain it resumes if the song had been playing or if onPrepared paused
     * for lack of focus. Other focus changes are ignored.
     */
    private class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener
    {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if(mMusicPlayer==null) return;

            switch(focusChange){
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    last_status = mMusicPlayer.isPlaying();
                    mbHasAudioFocus = false;
                    pauseStream();
                    break;
    
                case AudioManager.AUDIOFOCUS_GAIN:
                    mbHasAudioFocus = true;
                    // resumeStream restarts only if pauseStream recorded that it paused a playing
                    // song.
                    if (last_status || pause_just_before_playing) {
                        // a pause issued from onPrepared() without focus is undone here
                        if(pause_just_before_playing) pause_just_before_playing = false;
                        resumeStream();
                    }
                    break;

                default:
                    break;
            }
        }
    }
    /**
     * Created on first request and then reused, so that releaseAudioManager abandons the same
     * request that was granted.
     */
    private AudioFocusHandler mp_focusHelper;
    private AudioFocusRequest mp_focusRequest;
    AudioManager audioManager;
    AudioChangeReceiver audio_change_receiver;

    /**
     * Returns the AudioManager result code, or -1 without an audio service. On API 26+ delayed
     * gain is accepted; a delayed result is not GRANTED, so callers treat it as refused, and the
     * later gain arrives through AudioFocusHandler.
     */
    private int RequestAudioFocus(){
        AudioManager manager = (AudioManager) this_context.getSystemService(Context.AUDIO_SERVICE);
        if(manager != null){
            if(mp_focusHelper == null) mp_focusHelper = new AudioFocusHandler();
            if(Build.VERSION.SDK_INT >= 26){
                AudioAttributes audio_att = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                if(mp_focusRequest == null)
                    mp_focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(audio_att).setOnAudioFocusChangeListener(mp_focusHelper).setWillPauseWhenDucked(false).setAcceptsDelayedFocusGain(true).build(); 
                return manager.requestAudioFocus(mp_focusRequest);
            }
            return manager.requestAudioFocus(mp_focusHelper, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        return -1;
    }
    
    /**
     * Gives up the focus taken by RequestAudioFocus, using the API matching the way it was
     * requested.
     */
    public void releaseAudioManager(){
        AudioManager manager = (AudioManager) this_context.getSystemService(Context.AUDIO_SERVICE);
        if(manager != null && mp_focusHelper != null){
            if(Build.VERSION.SDK_INT >= 26) { if(mp_focusRequest != null) manager.abandonAudioFocusRequest(mp_focusRequest); }
            else manager.abandonAudioFocus(mp_focusHelper);
        }
    }
    
    /**
     * Folder-play entry. Mode 1 starts a new location and clears earlier start state, or scans
     * SeedFolderPath when musicDataList is null. Mode 2 plays startIndex in currentList, mode 3
     * plays a list found in a subfolder, and mode 5 returns to the start list. The method then
     * resets the player and loads the song directly or through the cache.
     */
    public void playMusic(int modeIndex, int startIndex, ArrayList<Music_Data> musicDataList, ArrayList<Music_Data> folderList, boolean isNetwork)
    {
        if(mMusicPlayer==null) return;
        
        bFavoriteChanged = false;
        last_favorite_music = null;
        currentPlayMode = MODE_FOLDER_PLAY;
        set_music_ui_mode(MODE_FOLDER_PLAY);
        play_panel_update();
        layout_subfolder_play.setAlpha(1.0F);
        subFolderPlay_Btn.setEnabled(true);
        
        if(this_context.needAudioInit){
            notificationManager = NotificationManagerCompat.from(this_context.getApplicationContext());
            notificationManager.cancelAll();
            setIpDISK_bluetooth();
            this_context.needAudioInit = false;
        }

        mlastErrorCode = ERR_INIT;

        music_status.setText(R.string.music_status_preparing);

        // After subfolder play has begun, mode 2 becomes mode 3; with no list given, mode 3 only
        // sets the flag and keeps currentList.
        if(playMusic_In_SubDir && modeIndex==2)
            modeIndex = 3;

        if(modeIndex == 2){
            if( currentList==null || currentList.size()<=0) return;
        }
        else if(modeIndex == 3){
            playMusic_In_SubDir = true;
            if(musicDataList!=null){
                this.currentList = musicDataList;
                // Builds the parent path by dropping the last two segments: "/mnt/music/pop/a.mp3"
                // splits to ["", "mnt", "music", "pop", "a.mp3"], which has 4 non-empty segments,
                // offset 1 and maxIndex 3, giving "/mnt/music". Paths with 2 or fewer segments
                // show "/".
                String[] element_path = currentList.get(startIndex).fileAbsoluePath.split("/");
                StringBuilder splited_folder = new StringBuilder("");
                int str_offset = -1, str_count = 0;
                for(int i=0; i<element_path.length; i++){ 
                    if(element_path[i].length()>0){ 
                        if(str_offset == -1) str_offset = i;
                        ++str_count;
                    }
                }
                
                if(str_count > 2){
                    int maxIndex = element_path.length-2;
                    for(int k=str_offset; k<maxIndex; k++){
                        if(k == str_offset ) splited_folder.append("/");
                        splited_folder.append(element_path[k]);
                        if(k < maxIndex-1) splited_folder.append("/");
                    }
                    music_full_path.setText(splited_folder.toString());
                }
                else
                    music_full_path.setText("/");
            }
        }
        else if(modeIndex == 1 || modeIndex == 5){
            if(modeIndex == 1){
                playMusic_In_SubDir = false;
                mbPlayFromFolder = false;
                if(mStartLocationMusicList != null && !mStartLocationMusicList.isEmpty()) mStartLocationMusicList.clear();
                mStartLocationMusicList = null;
                if(mFolderPlayStartFolderList != null && !mFolderPlayStartFolderList.isEmpty()) mFolderPlayStartFolderList.clear();
                mFolderPlayStartFolderList = null;
                if(DownloadCurrentThread != null && DownloadCurrentThread.isAlive())
                    DownloadCurrentThread.disconnect(true);
                if(DownloadNextThread != null && DownloadNextThread.isAlive())
                    DownloadNextThread.disconnect(true);
            }

            // A null list starts folder play from SeedFolderPath. It resets the player, shows the
            // seed path as parent and folder name, pushes the other starting folders, then scans
            // the seed folder; startFolderPlay continues on the UI thread.
            if(musicDataList==null)
            {
                mFolderPlayStartFolderList = new ArrayList<Music_Data>();
                mFolderPlayStartFolderList.clear();
                
                music_status.setVisibility(View.VISIBLE);
                mbPlayFromFolder = true;
                this.mbIsNetwork = isNetwork;
                
                resetMusicPlayer();
                
                music_detail_title.setText("");
                // "/mnt/music/pop" shows "/mnt/music" as the path and "pop" as the folder.
                int pos = SeedFolderPath.lastIndexOf("/");
                if(pos != -1){
                    music_full_path.setText(SeedFolderPath.substring(0, pos));
                    music_current_folder.setText(SeedFolderPath.substring(pos+1));
                }
                
                this.currentFolderList = folderList;
                opSubDirStack(MODE_STACK_CLEAR,null);
                if(this.currentFolderList.size()>0){
                    subDirStack = new Stack<FolderData>();
                    // Pushed from last to first so the first listed folder is popped first; the
                    // seed folder is skipped because it is being scanned now.
                    for(int j=this.currentFolderList.size()-1; j>=0; j--) {
                        if(this.currentFolderList.get(j).fileAbsoluePath.equals(SeedFolderPath)) continue;
                        FolderData FolderDataTmp = new FolderData(this.currentFolderList.get(j).fileAbsoluePath);
                        subDirStack.push(FolderDataTmp);
                    }
                }
                
                music_status.setVisibility(View.VISIBLE);
                enableChildControl(false);
                findForFolderPlayThread = new FindSubFolder(SeedFolderPath, true);
                findForFolderPlayThread.start();
                return;
            }

            // Stops any scan in progress so its result cannot replace the list set below.
            if(findSubFolderThread != null){
                findSubFolderThread.bCanceled = true;
                findSubFolderThread.disconnect();
                findSubFolderThread = null;
            }
            if(findForFolderPlayThread != null){
                findForFolderPlayThread.bCanceled = true;
                findForFolderPlayThread.disconnect();
                findForFolderPlayThread = null;
            }
            
            this.mbIsNetwork = isNetwork;
            this.currentList = musicDataList;
            
            // Mode 1 keeps a copy of the list, so that mode 5 can return to it after
            // resetMusicPlayer has cleared currentList.
            if(modeIndex == 1){
                mStartLocationMusicList = new ArrayList<Music_Data>();
                for(int k=0; k<currentList.size(); ++k)
                    mStartLocationMusicList.add(new Music_Data(currentList.get(k)));
            }
            
            this.currentFolderList = folderList;
            opSubDirStack(MODE_STACK_CLEAR,null);
            subDirStack = new Stack<FolderData>();
            
            String[] element_path = currentList.get(startIndex).fileAbsoluePath.split("/");
            StringBuilder splited_folder = new StringBuilder("");
            int str_offset = -1, str_count = 0;
            for(int i=0; i<element_path.length; i++){ 
                if(element_path[i].length()>0){ 
                    if(str_offset == -1) str_offset = i;
                    ++str_count;
                }
            }
            
            if(str_count > 2){
                int maxIndex = element_path.length-2;
                for(int k=str_offset; k<maxIndex; k++){
                    if(k == str_offset ) splited_folder.append("/");

                    splited_folder.append(element_path[k]);
                    if(k < maxIndex-1) splited_folder.append("/");
                }
                music_full_path.setText(splited_folder.toString());
            }
            else
                music_full_path.setText("/");
            
            // Pushed in reverse so that the first folder is visited first. Back at the start after
            // folder play (mode 5), the seed folder is skipped, and its subfolders are pushed last
            // so they are visited before its siblings.
            if(currentFolderList.size()>0)
            {
                for(int j=currentFolderList.size()-1; j>=0; j--)
                {
                    if(!mbPlayFromFolder || modeIndex != 5 || currentFolderList.get(j).fileAbsoluePath.equals(SeedFolderPath)==false)
                    {
                        FolderData FolderDataTmp = new FolderData(currentFolderList.get(j).fileAbsoluePath);
                        subDirStack.push(FolderDataTmp);
                    }
                }
                if(mbPlayFromFolder && modeIndex == 5 && mFolderPlayStartFolderList != null 
                        && mFolderPlayStartFolderList.size()>0)
                {
                    for(int j=mFolderPlayStartFolderList.size()-1; j>=0; j--)
                    {
                        FolderData FolderDataTmp = new FolderData(mFolderPlayStartFolderList.get(j).fileAbsoluePath);
                        subDirStack.push(FolderDataTmp);
                    }
                }
            }
        }
        
        // A network start song over the limit without permission moves to the next allowed song.
        // If none follows, folder play outside mode 1 selects the nearest earlier allowed song and
        // stops (repeat mode 3 wraps to the first allowed song instead). Sizes [ok, big, big] from
        // row 1 in repeat mode 1 select row 0 and stop.
        mStartIndex = startIndex;
        if(mbIsNetwork && !Music_DBHelper.mbPlay30MB_Over && currentList.get(mStartIndex).fileSize > Music_DBHelper.mQuestionSize){
            int i=-1;
            for(int j=mStartIndex+1; j<currentList.size(); ++j){
                if( currentList.get(j).fileSize <= Music_DBHelper.mQuestionSize){
                    i = j;
                    break;
                }
            }

            // nothing playable after the current song in folder play: select the previous playable one and stop
            if(modeIndex != 1 && i == -1 && isFolderPlay){
                if(mRepeatMode != 3){
                    for(int j=mStartIndex-1; j>=0; --j){
                        if( currentList.get(j).fileSize <= Music_DBHelper.mQuestionSize){
                            i = j;
                            break;
                        }
                    }
                
                    if(i != -1) mStartIndex=i;
                    this_context.showTitleMusicPlayButton(false);
                    musicListAdapter.notifyDataSetChanged();
                    return;
                }
                for(int j=0; j<currentList.size(); ++j){
                    if( currentList.get(j).fileSize <= Music_DBHelper.mQuestionSize){
                        i = j;
                        break;
                    }
                }
            }
            
            // When nothing allowed follows, an earlier allowed song is played; with no allowed
            // song at all, only the list is refreshed.
            if(i<0){
                for(int j=mStartIndex-1; j>=0; --j){
                    if( currentList.get(j).fileSize <= Music_DBHelper.mQuestionSize){
                        i = j;
                        break;
                    }
                }
            }
            
            if(i<0){
                musicListAdapter.notifyDataSetChanged();
                return;
            }
            
            mStartIndex=i;
        }
        
        playStopBtn.setImageResource(R.drawable.ic_music_play);
        
        enableChildControl(false);
        updateHandler.removeCallbacks(failedDelay);
        updateHandler.removeCallbacks(updateInfo);
       
        // Refreshes the list so the highlight moves to the new row.
        musicListAdapter.notifyDataSetChanged();
        
        if(mMusicPlayer.isPlaying()) mMusicPlayer.stop();
        mMusicPlayer.reset();
        
        // Modes 2 and 3 without a new list scroll only when the row is off screen; a new list
        // jumps straight to the row.
        if( modeIndex == 2 )
            focusPlayList();
        else if(modeIndex == 3 && musicDataList == null)
            focusPlayList();
        else
            music_listView.setSelection(mStartIndex);
        
        song_duration=0;
        currentProgress.setProgress(0);
        
        elapsed_time.setText("00:00");
        play_time.setText("00:00");
        
        String next_temp = currentList.get(mStartIndex).fileAbsoluePath;
        
        music_detail_title.setText("");
        music_albumart.setImageBitmap(mBitmap);
        updateNotiPlayInfo(NOTIFICATION_INIT, null);
      
        if(mCurrentAlbumart != null && !mCurrentAlbumart.isRecycled()){
            mCurrentAlbumart.recycle();
            mCurrentAlbumart = null;
        }
        
        // A mode-5 refresh shows the start list with the row selected and the controls enabled,
        // but prepares nothing; mlastErrorCode stays ERR_INIT, so the play button later loads
        // mStartIndex.
        if(modeIndex == 5 && bJustRefresh){
            bJustRefresh = false;
            music_status.setVisibility(View.INVISIBLE);
            enableChildControl(true);
            return;
        }
        
        mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try{
                if(mbIsNetwork)
                {
                    music_status.setVisibility(View.VISIBLE);
                    try
                    {
                        // Shows the name between the last two slashes: "/mnt/music/pop/a.mp3"
                        // gives "pop", and "/pop/a.mp3" (first 4, last 0) also gives "pop". A path
                        // whose only slash is at index 0 shows "/".
                        if(next_temp.lastIndexOf("/") > 0){
                            int last= -1, first= -1;
                            for(int j=next_temp.length()-1; j>=0 ; --j){
                                if(first == -1 && next_temp.charAt(j) == '/')
                                    first  = j;
                                else if(first != -1 && next_temp.charAt(j) == '/'){
                                    last = j;
                                    break;
                                }
                            }
                            String temp_path;
                            if(last == -1) temp_path = next_temp.substring(0, first);
                            else temp_path = next_temp.substring(last+1, first);
                            music_current_folder.setText(temp_path);
                        }
                        else
                            music_current_folder.setText("/");
                    }
                    catch(Exception e)
                    {
                        mlastErrorCode = ERR_CANNOT_PLAY;
                        music_status.setVisibility(View.INVISIBLE);
                        enableChildControl(true);
                        return;
                    }
                    
                    // A valid cached copy plays at once, and the next allowed song is prefetched
                    // if it is not cached. Without a cache the current song is downloaded first,
                    // and DBupdate starts playback when it finishes.
                    CurrentPlayMusicURI = null;
                    Music_Info info_object = checkValidCache(mStartIndex, next_temp);
                    if(info_object != null){
                        CurrentPlayMusicURI = info_object.local_mapping_path;
                        if(mPrepareThread != null && mPrepareThread.isAlive()) mPrepareThread.cancelOperation();
                        PlayTitle = "";
                        PlayAlbumName = "";
                        PlayArtist = "";
                        mPrepareThread = new MusicPrepareThread();
                        mPrepareThread.start();
                         
                        // download next audio - cancelable
                        int i=mStartIndex+1;
                        if(i<=currentList.size()-1){
                            if(!Music_DBHelper.mbPlay30MB_Over && currentList.get(i).fileSize > Music_DBHelper.mQuestionSize){
                                for(i=mStartIndex+2; i<currentList.size(); ++i){
                                    if(currentList.get(i).fileSize <= Music_DBHelper.mQuestionSize) break;
                                }
                                if(i >= currentList.size()) i = -1;
                            }
                            if(i>=0 && checkValidCache(i, currentList.get(i).fileAbsoluePath) == null){
                                if(DownloadNextThread != null && DownloadNextThread.isAlive()){
                                    // A prefetch already running for that row is left alone; one
                                    // for another row is cancelled and replaced.
                                    if(DownloadNextThread.mMusicIndex == i) return;
                                    DownloadNextThread.disconnect(true);
                                }
                                DownloadNextThread = new DownloadThread(false, i, currentList.get(i).fileAbsoluePath, currentList.get(i).fileSize);
                                DownloadNextThread.start();
                            }
                        }
                    }
                    else{
                        // If the prefetch is already fetching this song, this waits for it:
                        // DBUpdate_Next calls playMusic again when the file arrives, and the
                        // controls stay disabled meanwhile.
                        if(DownloadNextThread != null && DownloadNextThread.isAlive()){
                            if(DownloadNextThread.mMusicIndex == mStartIndex) return;
                            DownloadNextThread.disconnect(true);
                        }
                        
                        DownloadCurrentThread = new DownloadThread(true, mStartIndex, next_temp, currentList.get(mStartIndex).fileSize); 
                        DownloadCurrentThread.start();
                    }
                }
                else
                {
                    // Local files need no download, so the path is played directly.
                    if(next_temp.lastIndexOf("/") > 0){
                        int last= -1, first= -1;
                        for(int j=next_temp.length()-1; j>=0 ; --j){
                            if(first == -1 && next_temp.charAt(j) == '/')
                                first  = j;
                            else if(first != -1 && next_temp.charAt(j) == '/'){
                                last = j;
                                break;
                            }
                        }
                        String temp_path;
                        if(last == -1) temp_path = next_temp.substring(0, first);
                        else temp_path = next_temp.substring(last+1, first);
                        music_current_folder.setText(temp_path);
                    }
                    else
                        music_current_folder.setText("/");
                    
                    CurrentPlayMusicURI = next_temp;

                    if(mPrepareThread != null && mPrepareThread.isAlive()) mPrepareThread.cancelOperation();
                    PlayTitle = "";
                    PlayAlbumName = "";
                    PlayArtist = "";
                    mPrepareThread = new MusicPrepareThread();
                    mPrepareThread.start();
                }
            
        } catch (Exception e){
            music_status.setVisibility(View.INVISIBLE);
            mlastErrorCode = ERR_CANNOT_PLAY;
            enableChildControl(true);
        }
    }
    
    /**
     * Works off the UI thread: it reads the embedded art and the title, album and artist, then the
     * mp3 lyrics, and finally calls setDataSource and prepareAsync, after which onPrepared
     * continues. The volatile bCancel keeps a replaced thread from writing tags or touching the
     * player.
     */
    class MusicPrepareThread extends Thread{
        private MediaMetadataRetriever metaRetriever;
        private volatile boolean bCancel = false;
        
        private void cancelOperation(){
            bCancel = true;
        }
              
        @Override
        public void run() {
            metaRetriever = new MediaMetadataRetriever();
            try {
                metaRetriever.setDataSource(CurrentPlayMusicURI);
              
                byte[] artwork = metaRetriever.getEmbeddedPicture();
                if(artwork != null && artwork.length > 0 && !bCancel){
                    // The art is decoded only if the thread has not been cancelled; the play
                    // methods recycled the previous Bitmap before starting this thread.
                    mCurrentAlbumart = BitmapFactory.decodeByteArray(artwork, 0, artwork.length);
                }
              
                String title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String album = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                if(!bCancel){
                    PlayTitle = title;
                    PlayAlbumName = album;
                    PlayArtist = artist;
                }
            } catch (Exception e) {
            } finally {
                try {
                    metaRetriever.release();
                } catch (Exception e) {
                }
                metaRetriever = null;
            }

            lyrics_text = "";
            // The extension is the text after the last '.', so "a.b.MP3" gives "MP3", compared
            // without case; a name with no '.' gives the whole path.
            String fileExtension = CurrentPlayMusicURI.substring(CurrentPlayMusicURI.lastIndexOf(".")+1, CurrentPlayMusicURI.length());
            if(fileExtension != null && fileExtension.equalsIgnoreCase("mp3")){
                try {
                    MP3File f = (MP3File) AudioFileIO.read(new File(CurrentPlayMusicURI));
                    if(f != null){
                        AbstractID3v2Tag tag = f.getID3v2Tag();
                        if(tag != null){
                            StringBuilder sb = new StringBuilder("");
                            String title;
                            // The lyrics header prefers the retriever's tags and falls back to the
                            // ID3 fields; text is built only when the lyrics field is non-empty,
                            // as "Title\nArtist\n\nlyrics".
                            if(PlayTitle != null && PlayTitle.length()>0)
                                title = PlayTitle;
                            else
                                title = tag.getFirst(FieldKey.TITLE);
                            String artist;
                            if(PlayArtist != null && PlayArtist.length()>0)
                                artist = PlayArtist;
                            else
                                artist = tag.getFirst(FieldKey.ARTIST);
                            
                            String lyrics = tag.getFirst(FieldKey.LYRICS);
                            if(lyrics != null && lyrics.length()>0){
                                if(title != null && title.length()>0) sb.append(title + "\n");
                                if(artist != null && artist.length()>0) sb.append(artist + "\n\n");
                                sb.append(lyrics);
                                lyrics_text = sb.toString();
                            }
                        }
                    }
                }catch (Exception e) {}
            }
            
            // A cancelled thread stops before setDataSource, because a newer thread owns the
            // player.
            if(bCancel) return;
            
            try{
                mMusicPlayer.setDataSource(CurrentPlayMusicURI);
                mMusicPlayer.prepareAsync();
            } catch (Exception e) {
                // A failure is reported on the UI thread, and only if this thread is still current
                // and the player still exists.
                updateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(bCancel || mMusicPlayer == null) return;
                        mlastErrorCode = ERR_CANNOT_PLAY;
                        enableChildControl(true);
                        music_status.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }
    
    /**
     * Cancels scans and downloads, removes every pending timer and download callback, clears
     * currentList and the folder stack, and stops and resets the player. The player is kept for
     * reuse.
     */
    public void resetMusicPlayer()
    {
        if(findSubFolderThread != null){
            findSubFolderThread.bCanceled = true;
            findSubFolderThread.disconnect();
            findSubFolderThread = null;
        }
        if(findForFolderPlayThread != null){
            findForFolderPlayThread.bCanceled = true;
            findForFolderPlayThread.disconnect();
            findForFolderPlayThread = null;
        }
        if(DownloadCurrentThread != null && DownloadCurrentThread.isAlive())
            DownloadCurrentThread.disconnect(true);
        if(DownloadNextThread != null && DownloadNextThread.isAlive())
            DownloadNextThread.disconnect(true);

        mlastErrorCode = ERR_INIT;
        currentProgress.setProgress(0);
        playStopBtn.setImageResource(R.drawable.ic_music_play);
        song_duration=0;
        
        elapsed_time.setText("00:00");
        play_time.setText("00:00");
        updateHandler.removeCallbacks(failedDelay);
        updateHandler.removeCallbacks(updateInfo);
        updateHandler.removeCallbacks(DBupdate);
        updateHandler.removeCallbacks(DBUpdate_Next);
        updateHandler.removeCallbacks(DBUpdate_Failed);
        updateHandler.removeCallbacks(DBUpdate_Next_Failed);
        
        if(currentList!=null){
            if(currentList.size()>0) currentList.clear();
            currentList = null;
        }
        opSubDirStack(MODE_STACK_CLEAR, null);

        musicListAdapter.notifyDataSetChanged();

        if(mMusicPlayer.isPlaying())
        {
             mMusicPlayer.stop();
        }
        mMusicPlayer.reset();
    } 
        
    /**
     * Full teardown: after it, mMusicPlayer is null, so every listener and play method returns
     * early until init_music_layout runs again. It also recycles both album art Bitmaps and
     * unregisters the noisy-audio receiver.
     */
    public void releaseMusicPlayer()
    {
        music_albumart.setImageBitmap(null);
        if(notificationManager != null) notificationManager.cancelAll();
        // Abandons focus for the no-op focusHelper when audioManager is set; the focus taken by
        // RequestAudioFocus is released by releaseAudioManager at the end.
        if(audioManager != null && focusHelper != null) audioManager.abandonAudioFocus(focusHelper);
        if(DownloadCurrentThread != null && DownloadCurrentThread.isAlive())
            DownloadCurrentThread.disconnect(true);
        if(DownloadNextThread != null && DownloadNextThread.isAlive())
            DownloadNextThread.disconnect(true);
        if(findSubFolderThread != null){
            findSubFolderThread.bCanceled = true;
            findSubFolderThread.disconnect();
            findSubFolderThread = null;
        }
        if(findForFolderPlayThread != null){
            findForFolderPlayThread.bCanceled = true;
            findForFolderPlayThread.disconnect();
            findForFolderPlayThread = null;
        }
        // Disconnects before interrupting, because an interrupt during the sleep ends the
        // keep-alive thread without its own disconnect.
        if(session != null && session.isAlive()){
            session.disconnect();
            session.bStop = true;
            session.interrupt();
        }
        
        updateHandler.removeCallbacks(updateInfo);
        updateHandler.removeCallbacks(failedDelay);
        updateHandler.removeCallbacks(DBupdate);
        updateHandler.removeCallbacks(DBUpdate_Next);
        updateHandler.removeCallbacks(DBUpdate_Failed);
        updateHandler.removeCallbacks(DBUpdate_Next_Failed);
        
        if(mMusicRelayFtp != null){
            mMusicRelayFtp.stop();
            mMusicRelayFtp = null; 
        }
        
        if(mMusicPlayer != null){
            if(mMusicPlayer.isPlaying()) mMusicPlayer.stop();
            mMusicPlayer.reset();
            mMusicPlayer.release();
            mMusicPlayer = null;
        }

        if(currentList!=null){
            music_listView.setAdapter(null);
            if(currentList.size()>0) currentList.clear();
            currentList = null;
        }
        opSubDirStack(MODE_STACK_CLEAR, null);
        
        if(mBitmap != null && !mBitmap.isRecycled()){
            mBitmap.recycle();
            mBitmap = null;
        }
        
        if(mCurrentAlbumart != null && !mCurrentAlbumart.isRecycled()){
            mCurrentAlbumart.recycle();
            mCurrentAlbumart = null;
        }
        
        if(audio_change_receiver != null) this_context.unregisterReceiver(audio_change_receiver);
        releaseAudioManager();
    }

  /////////////////////////////////////////////////////////////////////////////////////////////////////
  ///////////////subdirStackList - the stack functioning as reusable accessible object...//////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////////

    private synchronized FolderData opSubDirStack(int type, FolderData obj){
        // Synchronized because scanner threads push while the UI thread pops and clears. After
        // CLEAR the stack is null and every operation returns null; POP on an empty stack also
        // returns null.
        if(subDirStack == null) return null;
        
        switch(type){
        case MODE_STACK_PUSH:
            subDirStack.push(obj);
            break;
            
        case MODE_STACK_POP:
            if(subDirStack.empty()) return null;
            return subDirStack.pop();
                
        case MODE_STACK_CLEAR:
            subDirStack.clear();
            subDirStack = null;
            break;
        }
        
        return null;
    }
        
    /**
     * Folders still to visit in subfolder play. Scanners push the subfolders they find, so a
     * folder's subfolders are visited before its later siblings.
     */
    private Stack<FolderData> subDirStack = null;
    /**
     * Wraps one folder path for the stack.
     */
    private class FolderData{
        String currentPath;
        boolean bSearched = false;
        
        FolderData(String new_path){
            currentPath = new_path;
        }
    }
   
    /**
     * Lists one folder, either locally, over FTP or from the offline cache. It pushes each
     * subfolder onto subDirStack and collects audio files (MIME type starting "audio/") into
     * findList, then posts startFolderPlay or startSubDirPlay. Setting bCanceled stops it before
     * any result is posted.
     */
    private class FindSubFolder extends Thread {
        static final String TYPE_KEY = "audio/";
        ArrayList<Music_Data> findList = new ArrayList<Music_Data>();
        boolean bIsFolder_search = false;
        
        FTPClient client = null;
        boolean bCanceled = false;

        synchronized void disconnect(){
            try{
                if(client != null)
                    client.disconnect();
            }
            catch(Exception e1){}
        }
        
        FindSubFolder(String path, boolean bIsFolder){
            // Writes the shared mCurPath on the creating thread.
            mCurPath = path;
            bIsFolder_search = bIsFolder;
        }
        
        @Override
        public void run() {
            findList.clear();
            File[] files = null;
            ArrayList<FTPFile> file_array = new ArrayList<FTPFile>(); 
            FTPFile[] files2 = null;
            
            try {
                if(mbIsNetwork){
                    // In offline mode the entries come from the cached file tree, and only those
                    // whose cache file checks out are kept.
                    if(Global.bOfflineMode){
                        ArrayList<FTPFile> temp_list = Offline_Utils.convert_FileTreeInfo_to_FTPFile(Global.arrAllNasFiles, mCurPath);
                        if(temp_list != null){
                            for(FTPFile ftpfilearray: temp_list){
                                if(Offline_Utils.CheckCacheFile(Global.strDirFileCache + mCurPath + "/" + ftpfilearray.getName(), ftpfilearray)){
                                    file_array.add(ftpfilearray);
                                }
                            }
                            files2 = file_array.toArray(new FTPFile[file_array.size()]);
                        }
                        else files2 = null;
                    }
                    else{
                        client = new FTPClient();
                        client.setControlEncoding(FTPManager.encoding); 
                        client.setDefaultPort(FTPManager.port); 
                        client.setConnectTimeout(10000);
                        String test = Global.get_server_address_ipv4(FTPManager.hostname);
                        client.connect((test == null)? FTPManager.hostname : test);
                        client.enterLocalPassiveMode(); 
                        client.login(FTPManager.id, FTPManager.pw);
                        client.setSoTimeout(10000);
                        client.setListHiddenFiles(true);
                        files2 = client.listFiles(mCurPath, Utils.hidden_file_filter);
                        for (FTPFile tmp : files2){ file_array.add(tmp);}
                    }
                }
                else{
                    files = new File(mCurPath).listFiles(Utils.local_hidden_file_filter);
                }
            }
            catch (Exception e){
            }
            finally{
                // Results are handled in finally, so a failed listing still posts the continuation
                // with an empty findList, and the runnable then moves to the next folder.
                if(this.bCanceled) return;
                
                if(mbIsNetwork){
                    try{
                        if(files2!=null && files2.length > 0){
                            // Walking backwards while inserting at the front keeps findList in
                            // listing order, and pushes subfolders so that the first listed is
                            // popped first: [A, B] pushes B then A, so A comes out first.
                            for (int index=files2.length -1; index>=0; index--){
                                if(this.bCanceled) return;
                                
                                FTPFile temp_file = files2[index];
                                if (temp_file.isDirectory()) {
                                    FolderData FolderTmp = new FolderData(mCurPath + "/" + temp_file.getName());
                                    opSubDirStack(MODE_STACK_PUSH, FolderTmp);
                                    
                                    if(bIsFolder_search){
                                        mFolderPlayStartFolderList.add(new Music_Data(FolderTmp.currentPath, 0L, 0L));
                                    }
                                }
                                else{
                                    String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.getExtension(temp_file.getName()));
                                    if(fileType != null && fileType.contains(TYPE_KEY)){ //audio file
                                        // The FTP timestamp is converted to epoch milliseconds for
                                        // the song's date.
                                        findList.add(0, new Music_Data(mCurPath + "/" + temp_file.getName(), temp_file.getTimestamp().getTime().getTime(), temp_file.getSize()));
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception e1){}
                    
                    try{
                        disconnect();
                    }
                    catch(Exception e1){}
                }
                else
                {
                    try{
                        if(files != null && files.length>0){
                            for (int index=files.length -1; index>=0; index--){
                                if(this.bCanceled) return;
                                
                                if (files[index].isDirectory()) {
                                    if(bIsFolder_search){
                                        mFolderPlayStartFolderList.add(new Music_Data(files[index].getPath(), 0L, 0L));
                                    }
                                    
                                    FolderData FolderTmp = new FolderData(files[index].getPath());
                                    opSubDirStack(MODE_STACK_PUSH, FolderTmp);
                                }
                                else{
                                    String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.getExtension(files[index].getName()));
                                    if(fileType != null && fileType.contains(TYPE_KEY)){ //audio file
                                        findList.add(0, new Music_Data(files[index].getPath(), files[index].lastModified(), files[index].length()));
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception e1){}
                }
                
                if(this.bCanceled) return;
                
                // Posted to the UI thread; removing the pending copy first leaves only one
                // continuation queued.
                if(bIsFolder_search){
                    updateHandler.removeCallbacks(startFolderPlay);
                    updateHandler.post(startFolderPlay);
                }
                else{
                    updateHandler.removeCallbacks(startSubDirPlay);
                    updateHandler.post(startSubDirPlay);
                }
            }
        }
    }

    /**
     * Focus listener that does nothing; only releaseMusicPlayer uses it, in its abandonAudioFocus
     * call.
     */
    public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
    {
        @Override
        public void onAudioFocusChange(int focusChange) {}
    }
    AudioFocusHelper focusHelper = new AudioFocusHelper();

    /**
     * UI-thread continuation of a subfolder scan. It plays the found list from row 0 if it holds a
     * song that may be played; otherwise it pops and scans the next folder, and with an empty
     * stack it returns to the start list.
     */
    final Runnable startSubDirPlay = new Runnable() {
        public void run() {
            if(findSubFolderThread == null || findSubFolderThread.bCanceled){
                music_status.setVisibility(View.INVISIBLE);
                enableChildControl(true);
                return;
            }
            
            // In a network list without permission, a folder counts as playable only if at least
            // one song is within mQuestionSize.
            boolean playable = findSubFolderThread.findList!=null && findSubFolderThread.findList.size()>0 ? true : false;
            if(mbIsNetwork && !Music_DBHelper.mbPlay30MB_Over && playable){
                int i = -1;
                for(int j=0; j<findSubFolderThread.findList.size(); ++j){
                    if( findSubFolderThread.findList.get(j).fileSize <= Music_DBHelper.mQuestionSize){
                        i = j;
                        break;
                    }
                }
                if(i == -1) playable = false;
            }
            
            if( playable ){
                playMusic(3, 0, findSubFolderThread.findList, null, mbIsNetwork);
            }
            else{
                FolderData FolderDataTmp = opSubDirStack(MODE_STACK_POP,null);
                if(FolderDataTmp != null){
                    music_status.setVisibility(View.VISIBLE);
                    enableChildControl(false);
                    findSubFolderThread = new FindSubFolder(FolderDataTmp.currentPath, false);
                    findSubFolderThread.start();
                }
                else{
                    music_status.setVisibility(View.INVISIBLE);
                    enableChildControl(true);
                    
                    if(mStartLocationMusicList != null){
                        // In repeat mode 1 the return to the start list only reloads it; in mode 3
                        // it plays it again.
                        if(mRepeatMode == 1) bJustRefresh = true;
                        playMusic(5, 0, mStartLocationMusicList, currentFolderList, mbIsNetwork);
                    }
                }
            }
        }
    };

    /**
     * UI-thread continuation of a folder-play scan. Found songs are also copied into the start
     * list so a later return lands there. A folder with nothing playable is removed from
     * currentFolderList by mCurPath, and the next folder is scanned; if none is left and no start
     * list exists, a "no files" message appears.
     */
    final Runnable startFolderPlay = new Runnable() {
        public void run() {
            if(findForFolderPlayThread == null || findForFolderPlayThread.bCanceled){
                music_status.setVisibility(View.INVISIBLE);
                enableChildControl(true);
                return;
            }
            
            boolean playable = findForFolderPlayThread.findList==null || findForFolderPlayThread.findList.size()<=0 ? false : true;
            if(mbIsNetwork && !Music_DBHelper.mbPlay30MB_Over && playable){
                int i = -1;
                for(int j=0; j<findForFolderPlayThread.findList.size(); ++j){
                    if( findForFolderPlayThread.findList.get(j).fileSize <= Music_DBHelper.mQuestionSize){
                        i = j;
                        break;
                    }
                }
                if(i == -1) playable = false;
            }
            
            if( playable ){
                if(mStartLocationMusicList == null) mStartLocationMusicList = new ArrayList<Music_Data>();
                for(int k=0; k<findForFolderPlayThread.findList.size(); ++k)
                    mStartLocationMusicList.add( new Music_Data( findForFolderPlayThread.findList.get(k)));  
                playMusic(3, 0, findForFolderPlayThread.findList, null, mbIsNetwork);
            }
            else{
                mFolderPlayStartFolderList.clear();
                int pos = -1; for(int k=0; k<currentFolderList.size(); k++) if(currentFolderList.get(k).fileAbsoluePath.equals(mCurPath)) pos = k;
                if(pos != -1) currentFolderList.remove(pos);
                
                FolderData FolderDataTmp = opSubDirStack(MODE_STACK_POP,null);
                if(FolderDataTmp != null){
                    music_status.setVisibility(View.VISIBLE);
                    enableChildControl(false);
                    findForFolderPlayThread = new FindSubFolder(FolderDataTmp.currentPath, true);
                    findForFolderPlayThread.start();
                }
                else{
                    if(mStartLocationMusicList == null){
                        music_status.setVisibility(View.VISIBLE);
                        music_status.setText(R.string.music_status_folder_no_files);
                    }
                    
                    enableChildControl(true);
                }
            }
        }
    };

    /**
     * Downloads one FTP file into the app cache, checks its size, renames it into the download
     * folder, then posts DBupdate or DBUpdate_Next on success and the Failed runnables otherwise.
     * mbSuccess is -1 for a failure, -2 for no space and 0 once the size matches.
     */
    class DownloadThread extends Thread 
    {
        InputStream inFile = null;
        BufferedInputStream in = null;
        BufferedOutputStream bout = null;
        FileOutputStream outFile = null;
        FTPClient client;
        
        int mbSuccess = -1;
        private boolean mbIsCurrent;
        public int mMusicIndex;
        public String mFtpFullPath, mLocalCachePath;
        public long mFtpFileSize;
        public String mDownloadedLocalPath;
        private boolean bCancel;

        DownloadThread(boolean bCurrent, int index, String fullPath, long CtxfileSize)
        {
            mbIsCurrent = bCurrent;
            mMusicIndex = index;
            mFtpFullPath = fullPath;
            mFtpFileSize = CtxfileSize;
            mDownloadedLocalPath = "";
            bCancel = false;
        }

        /**
         * Closes the streams and the client. With true it also marks the thread cancelled, so the
         * copy loop stops and run deletes the partial file; download() calls it with false only to
         * clean up.
         */
        synchronized void disconnect(boolean bCancelSet){
            if(bCancelSet) bCancel = true;
            
            try{
                if ( in != null){
                    in.close();
                    in = null;
                }
            } catch (Exception e) {}
            try{
                if ( inFile != null){
                    inFile.close();
                    inFile= null;
                }
            } catch(Exception e4){}
            try{
                if (bout != null){
                    bout.close();
                    bout = null;
                }
            } catch(Exception e6){}
            try{
                if ( outFile != null){
                    outFile.close();
                    outFile= null;
                }
            } catch(Exception e7){}
            try{
                if(client != null){
                    client.disconnect();
                    client = null;
                }
            } catch (Exception e8) {}
        }
        
        /**
         * Connects and logs in, lists the file to read its timestamp, then streams it in binary
         * passive mode to mLocalCachePath in 10240-byte chunks. Errors are swallowed, and run
         * judges the result from the file size.
         */
        void download(){
            try {
                client = new FTPClient();
                client.setControlEncoding(FTPManager.encoding);
                client.setDefaultPort(FTPManager.port); 
                client.setConnectTimeout(10000);
                
                String test = Global.get_server_address_ipv4(FTPManager.hostname);
                client.connect((test == null)? FTPManager.hostname : test);
                
                client.setSoTimeout(15000);
                
                if(client.login(FTPManager.id, FTPManager.pw)){
                    if(bCancel) return;
                    
                    client.enterLocalPassiveMode(); 
                    client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);   
                    client.setListHiddenFiles(true);
                    FTPFile[] files = client.listFiles(mFtpFullPath, Utils.hidden_file_filter);
                    // Listing a file path returns that file's entry; an empty listing throws here,
                    // and the catch ends the attempt.
                    mTimestamp = files[0].getTimestamp().getTimeInMillis();
                    
                    inFile = client.retrieveFileStream(mFtpFullPath);   
                    outFile = new FileOutputStream(mLocalCachePath);
                    
                    in = new BufferedInputStream(inFile);
                    bout = new BufferedOutputStream(outFile);
                    
                    byte[] buffer = new byte[10240];
                    int bytesRead = 0;
                    
                    while((bytesRead = in.read(buffer, 0, 10240)) != -1) {
                        if(bCancel) break;
                        bout.write(buffer, 0, bytesRead);
                    }
                }
            }
            catch (Exception e) {}
            
            disconnect(false);
        }
        
        @Override
        public void run(){
            File file;
            
            // Free bytes on external storage; -1 means StatFs failed, and then every space check
            // is skipped.
            long system_size = Music_Controller.getExternalStorageSpace(1);
            boolean b_size_valid = system_size != -1;
            
            // The limit is in GiB: a limit of 2 gives 2147483648 bytes. With cache option -5 only
            // free device space is compared with the file size.
            long max_size = Music_DBHelper.mLimitDownloadedSize * 1073741824L;
            if(b_size_valid){
                if(Music_DBHelper.mMusicFileCacheOptionIndex == -5){
                    if(system_size < mFtpFileSize){
                        mbSuccess = -2;
                        updateHandler.removeCallbacks(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
                        updateHandler.post(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
                        return;
                    }
                }
                else if(Music_DBHelper.mTotalDownloadedSize + mFtpFileSize > max_size){
                    // Over the limit, the database is verified and then asked to free diff bytes.
                    // For example, a limit of 1000 bytes, 950 used and an 80-byte file give diff
                    // 30. A prefetch also passes the playing song's file name.
                    Music_DBHelper.AccessDB(Music_DBHelper.DB_VERIFYING, null, null);
                    
                    long diff = (Music_DBHelper.mTotalDownloadedSize + mFtpFileSize) - max_size;
                    if(diff > 0){
                        Music_Info new_info = new Music_Info();
                        new_info.fileSize = diff;
                        if(!mbIsCurrent && CurrentPlayMusicURI != null){
                            new_info.local_mapping_path = CurrentPlayMusicURI.substring(CurrentPlayMusicURI.lastIndexOf(File.separator) + 1);
                        }
                        
                        // AccessDB(DB_MAKE_SPACE) is expected to replace filePath. If it is still "fail"
                        // afterwards, the download is refused as out of space.
                        new_info.filePath = "fail";
                        
                        Music_DBHelper.AccessDB(Music_DBHelper.DB_MAKE_SPACE, null, new_info);
                        if(new_info.filePath.equalsIgnoreCase("fail")){
                            mbSuccess = -2;
                            updateHandler.removeCallbacks(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
                            updateHandler.post(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
                            return;
                        }
                    }
                }
            }
            
            // Recreates the download folder if it is gone.
            mCurFullPath = musicDownLoadedFolder;
            file = new File(mCurFullPath);
            if (!file.exists() || !file.isDirectory())
                file.mkdirs();

            String fileName = mFtpFullPath.substring(mFtpFullPath.lastIndexOf(File.separator)+1);
            
            mDownloadedLocalPath = mCurFullPath + "/" + fileName;
            
            // For the current song, an earlier final copy with the wrong size is deleted before
            // downloading again.
            if(mbIsCurrent){
                File tmp = new File(mDownloadedLocalPath);
                if(tmp.exists() && tmp.length()!= mFtpFileSize) tmp.delete();
            }

            // The temporary file goes in the app's external cache directory, or in
            // Android/data/<package>/cache when that directory is unavailable.
            File cache_dir = this_context.getExternalCacheDir();
            if(cache_dir != null) mLocalCachePath = cache_dir.getPath() + "/" + fileName;
            else{
                mLocalCachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" +
                        this_context.getPackageName() + "/" + "cache";
                
                File cache_dir_file = new File(mLocalCachePath);
                if(!cache_dir_file.exists())
                    cache_dir_file.mkdirs();
                
                mLocalCachePath = mLocalCachePath + "/" + fileName;
            }
            
            download();
            
            // retry
            file = new File(mLocalCachePath);
            // Only the current song gets one retry when the temporary file is missing or has the
            // wrong size; a prefetch is not retried.
            if(mbIsCurrent){
                if(!file.exists()) { if(!bCancel) download(); }
                else if(file.length()!= mFtpFileSize)  { if(!bCancel) download(); }
            }
            
            // A cancelled download deletes its partial file and posts nothing.
            if(bCancel){ if(file.exists()) file.delete(); return; }
             
            // Success requires the size in the FTP listing. The file is renamed into the download
            // folder and its timestamp set from the server; renameTo returns false when it cannot
            // move the file, which counts as a failure.
            if(file.exists() && (file.length()==mFtpFileSize))
            {
                mbSuccess = 0;
                File dFile = new File(mDownloadedLocalPath);
                if( file.renameTo(dFile) ){
                    updateHandler.removeCallbacks(mbIsCurrent ? DBupdate : DBUpdate_Next);
                    updateHandler.post(mbIsCurrent ? DBupdate : DBUpdate_Next);
                    dFile.setLastModified(mTimestamp);
                }
                else{
                    mbSuccess = -1;
                    file.delete();
                    updateHandler.removeCallbacks(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
                    updateHandler.post(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
                }
            }
            else
            {
                if(file.exists()) file.delete();
                updateHandler.removeCallbacks(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
                updateHandler.post(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
            }
        }
    }
    
    // retries playback after a failed or erroneous song
    final Runnable failedDelay = new Runnable() {
        // Moves on 2 s after a failed song: playlist play uses the end-of-song rule; folder play
        // advances, wraps in repeat mode 3, or replays in mode 2, but never continues into
        // subfolders.
        public void run() {
            if(currentPlayMode != MODE_FOLDER_PLAY){
                playlist_handle_next_song(MODE_NEXT_SONG_REACHED_END);
                return;
            }
            
            // An empty list stands in for null so the size checks below work.
            if(currentList == null) currentList = new ArrayList<Music_Data>();
            if(isFolderPlay){
                if(mStartIndex+1<=currentList.size()-1)
                {
                    mStartIndex++;
                    playMusic(2, mStartIndex, null, null, mbIsNetwork);
                }
                else
                {
                    if(mRepeatMode==3){
                        mStartIndex = 0;
                        playMusic(2, mStartIndex, null, null, mbIsNetwork);
                    }
                }
            }
            else
            {
                if(mRepeatMode==2) playMusic(2, mStartIndex, null, null, mbIsNetwork);
            }
        }
    };
        
    private GestureDetector subFolderDetector;
    /**
     * A fling from right to left turns subfolder play off, left to right turns it on; a fling with
     * no horizontal movement is not consumed.
     */
    GestureDetector.SimpleOnGestureListener flingGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            
            float change_x = e2.getX() - e1.getX();
            if(change_x < 0 ) //from right to left
                isSubfolderPlay = false;
            else if(change_x != 0 ) //from left to right
                isSubfolderPlay = true;
            else return false;
             
            subFolderPlay_Btn.setBackgroundResource( isSubfolderPlay ?  R.drawable.ic_sub_play_on : R.drawable.ic_sub_play_off);
          
            return true;
        }
    };

    boolean mbLyricsMoved = false;
    
    /**
     * Updates the elapsed time, the seek bar and the session position every second while the song
     * plays; it stops rescheduling itself once playback stops or the session is null, and the play
     * and resume paths post it again.
     */
    private final Runnable updateInfo = new Runnable() {
        public void run() {
            if(mMusicPlayer!=null)
            {
                if(mMusicPlayer.isPlaying() && this_context.m_mediaSession != null)
                {
                    int curpos = mMusicPlayer.getCurrentPosition();
                    // Clamps the position to the duration so the display never runs past the end.
                    if(curpos > song_duration) curpos = song_duration;

                    //Display elapsed time
                    elapsed_time.setText(getFormattedTime(curpos));
                    currentProgress.setProgress(curpos);

                    PlaybackStateCompat.Builder state_builder = new PlaybackStateCompat.Builder();
                    state_builder.setActions(
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT 
                            );
                    
                    state_builder.setState(PlaybackStateCompat.STATE_PLAYING, curpos, 0F, SystemClock.elapsedRealtime());
                    
                    this_context.m_mediaSession.setPlaybackState(state_builder.build());
                    
                    updateHandler.postDelayed(this, 1000);
                }
            }
        }
    };
    
    /**
     * Runs after the current song downloads: it records the bare file name and size in the
     * database and refreshes the icons. If folder play is still on that row, it plays the local
     * copy and prefetches the next allowed song.
     */
    final Runnable DBupdate = new Runnable() {
        public void run() {
            if(DownloadCurrentThread!=null)
            {
                Music_Info newData = new Music_Info();
                
                int pos = DownloadCurrentThread.mFtpFullPath.lastIndexOf(File.separator);
                
                newData.filePath = DownloadCurrentThread.mFtpFullPath.substring(pos+1);
                newData.fileSize = DownloadCurrentThread.mFtpFileSize;
                
                Music_DBHelper.AccessDB(Music_DBHelper.DB_INSERT, null, newData);
                musicListAdapter.notifyDataSetChanged();
                
                if(currentPlayMode==MODE_FOLDER_PLAY && mStartIndex==DownloadCurrentThread.mMusicIndex)
                {
                    CurrentPlayMusicURI = DownloadCurrentThread.mDownloadedLocalPath;
                    if(mPrepareThread != null && mPrepareThread.isAlive()) mPrepareThread.cancelOperation();
                    PlayTitle = "";
                    PlayAlbumName = "";
                    PlayArtist = "";
                    mPrepareThread = new MusicPrepareThread();
                    mPrepareThread.start();
                    
                    // download next audio - cancelable
                    int i=DownloadCurrentThread.mMusicIndex+1;
                    if(i<=currentList.size()-1){
                        if(!Music_DBHelper.mbPlay30MB_Over && currentList.get(i).fileSize > Music_DBHelper.mQuestionSize){
                            for(i=DownloadCurrentThread.mMusicIndex+2; i<currentList.size(); ++i){
                                if(currentList.get(i).fileSize <= Music_DBHelper.mQuestionSize) break;
                            }
                            if(i >= currentList.size()) i = -1;
                        }
                        if(i>=0 && checkValidCache(i, currentList.get(i).fileAbsoluePath) == null){
                            DownloadNextThread = new DownloadThread(false, i, currentList.get(i).fileAbsoluePath, currentList.get(i).fileSize);
                            DownloadNextThread.start();
                        }
                    }
                }
            }
        }
    };
  
    /**
     * Records the prefetched file. If the user has already moved to that row and is waiting (see
     * playMusic), it plays the row again, which now finds the cache.
     */
    final Runnable DBUpdate_Next = new Runnable() {
        public void run() {
            if(DownloadNextThread!=null)
            {
                Music_Info newData = new Music_Info();
                int pos = DownloadNextThread.mFtpFullPath.lastIndexOf(File.separator);
                newData.filePath = DownloadNextThread.mFtpFullPath.substring(pos+1);
                newData.fileSize = DownloadNextThread.mFtpFileSize;
                
                Music_DBHelper.AccessDB(Music_DBHelper.DB_INSERT, null, newData);
                musicListAdapter.notifyDataSetChanged();
                
                if(currentPlayMode==MODE_FOLDER_PLAY && mStartIndex==DownloadNextThread.mMusicIndex)
                    playMusic(2, mStartIndex, null, null, mbIsNetwork);
            }
        }
    };
    
    /**
     * Reports a failed current download only if the user is still on that row: -1 shows a download
     * error and -2 shows a no-space error.
     */
    final Runnable DBUpdate_Failed = new Runnable() {
        public void run() {
            if(mStartIndex!=DownloadCurrentThread.mMusicIndex) return;
            
            if(DownloadCurrentThread.mbSuccess==-1){
                failed_Message(R.string.music_file_download_fail);
            }
            else if(DownloadCurrentThread.mbSuccess==-2){
                failed_Message(R.string.music_no_space);
            }
        }
    };
    
    /**
     * If the user is waiting on the prefetched row, -1 calls playMusic again, which starts its own
     * download since no cache exists and the prefetch has ended; -2 shows the no-space error.
     */
    final Runnable DBUpdate_Next_Failed = new Runnable() {
        public void run() {
            if(mStartIndex!=DownloadNextThread.mMusicIndex)
                return; 
            
            if(DownloadNextThread.mbSuccess==-1)
                playMusic(2, mStartIndex, null, null, mbIsNetwork);
            else if(DownloadNextThread.mbSuccess==-2){
                failed_Message(R.string.music_no_space);
            }
        }
    };

    /**
     * Row views cached on each list item so getView avoids repeated findViewById calls.
     */
    public class viewHolder{
        public ImageView icon;
        public TextView  filename;
        
        public ImageView favorite_img;
    }
        
    /**
     * One adapter class serves every list: list_mode picks the layout and the data source
     * (currentList for folder play, playList otherwise) and handles the heart button. In
     * favourites the heart is hidden and gets no listener.
     */
    public class listViewAdapter extends BaseAdapter implements View.OnClickListener
    {
        int list_mode;
        ArrayList<Music_Info> playList = null;
        
        public listViewAdapter(int temp_mode){
            list_mode = temp_mode;
        }
        
        public void set_play_array(ArrayList<Music_Info> temp){
            playList = temp;
        }
                
        @Override
        public View getView(final int position, View Music_listItem, ViewGroup parent) {
            viewHolder holder = null;
            
            if(Music_listItem == null)
            {
                LayoutInflater li = (LayoutInflater) this_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Music_listItem = li.inflate((list_mode == MODE_PLAYLIST_MENU) ? R.layout.music_playlist_menu : R.layout.music_list_item, null);
                
                holder = new viewHolder();
                holder.icon = (ImageView)Music_listItem.findViewById(R.id.listitem_img);
                holder.filename = (TextView)Music_listItem.findViewById(R.id.listitem_filename);
                
                if(list_mode != MODE_PLAYLIST_MENU){
                    holder.favorite_img = (ImageView)Music_listItem.findViewById(R.id.favorite_img);
                    // Every list except favourites listens to the heart, which toggles a
                    // favourite.
                    if(list_mode != MODE_FAVORITE) holder.favorite_img.setOnClickListener(this);
                }
                
                Music_listItem.setTag(holder);
            }
            holder = (viewHolder)Music_listItem.getTag();
            
            if(list_mode == MODE_PLAYLIST_MENU){
                int temp_icon = R.drawable.ic_music_recent;
                int temp_title = R.string.music_recent;
                
                switch (position) {
                case 1:
                    temp_icon = R.drawable.ic_music_hit100;
                    temp_title = R.string.music_hit100;
                    break;
                case 2:
                    temp_icon = R.drawable.ic_music_favorite;
                    temp_title = R.string.music_favorite;
                    break;
                }
                holder.icon.setImageResource(temp_icon);
                holder.filename.setText(temp_title);

                Music_listItem.setBackgroundResource(R.drawable.music_listitem_odd);
                
                return Music_listItem;
            }
          
            // The row position is stored on the heart so onClick can find its song.
            if(list_mode != MODE_FAVORITE) holder.favorite_img.setTag(position);
            
            // Highlights the current row only in the list that is playing.
            if(mStartIndex == position && list_mode == currentPlayMode)
                Music_listItem.setBackgroundColor(color_code_selected);
            else
                Music_listItem.setBackgroundResource(R.drawable.music_listitem_odd);
            
            String filePath;
            if(list_mode == MODE_FOLDER_PLAY){
                Music_Data temp = currentList.get(position);
                filePath = temp.fileAbsoluePath;
                
                holder.filename.setTextColor(color_code_normal);
                if(mbIsNetwork){
                    // A network song within the limit shows the downloaded icon and the heart only
                    // when its cached copy matches both the database size and the listing size;
                    // songs over the limit are greyed.
                    if(Music_DBHelper.mbPlay30MB_Over || temp.fileSize <= Music_DBHelper.mQuestionSize){
                        String file_name = filePath.substring(filePath.lastIndexOf(File.separator)+1);
                        Music_Info temp_info = Music_DBHelper.AccessDB(Music_DBHelper.DB_QUERY, file_name, null);
                        File cached_file;
                        boolean bCached = temp_info != null && (cached_file = new File(temp_info.local_mapping_path)).exists()
                                && temp.fileSize == temp_info.fileSize && cached_file.length() == temp_info.fileSize;
                        
                        holder.icon.setImageResource(bCached ? R.drawable.ic_music_downloaded : R.drawable.ic_music_list); 
                        holder.favorite_img.setVisibility(bCached ? View.VISIBLE : View.INVISIBLE);
                        if(bCached){
                            ArrayList<Music_Info> result = Music_DBHelper.read_play_list(Music_DBHelper.DB_QUERY_FAVORITE, file_name, null);
                            holder.favorite_img.setImageResource( (result != null && result.size() > 0) ? R.drawable.favorite_on : R.drawable.favorite_off);
                        }
                    }
                    else{
                        holder.filename.setTextColor(color_code_disabled);
                        holder.icon.setImageResource(R.drawable.ic_music_disabled); 
                    }
                }
                else{
                    holder.icon.setImageResource(R.drawable.ic_music_downloaded); 
                    
                    holder.favorite_img.setVisibility(View.VISIBLE);
                    
                    // The favourite key is the bare name for the app's own music folder and the
                    // full path elsewhere, the same rule onPrepared uses.
                    String temp_filePathSt = filePath.substring(0, filePath.lastIndexOf(File.separator));
                    if(temp_filePathSt.equals(Music_DBHelper.app_local_music_path))
                        temp_filePathSt = temp.fileAbsoluePath.substring(temp.fileAbsoluePath.lastIndexOf(File.separator)+1);
                    else
                        temp_filePathSt = filePath;
                    ArrayList<Music_Info> result = Music_DBHelper.read_play_list(Music_DBHelper.DB_QUERY_FAVORITE, temp_filePathSt, null);
                    holder.favorite_img.setImageResource( (result != null && result.size() > 0) ? R.drawable.favorite_on : R.drawable.favorite_off);
                }
                
                filePath = filePath.substring(filePath.lastIndexOf(File.separator)+1);
            }
            else{
                Music_Info info = playList.get(position);
                holder.icon.setImageResource(R.drawable.ic_music_downloaded);

                if(list_mode != MODE_FAVORITE){
                    holder.favorite_img.setVisibility(View.VISIBLE);
                    ArrayList<Music_Info> result = Music_DBHelper.read_play_list(Music_DBHelper.DB_QUERY_FAVORITE, info.filePath, null);
                    holder.favorite_img.setImageResource( (result != null && result.size() > 0) ? R.drawable.favorite_on : R.drawable.favorite_off);
                }
                else{
                    holder.favorite_img.setVisibility(View.GONE);
                }
                
                filePath = info.filePath.substring(info.filePath.lastIndexOf(File.separator)+1);
            }
            
            holder.filename.setText(filePath);
            
            return Music_listItem;
        }

        @Override
        public long getItemId(int position) { return 0;  }

        @Override
        public Object getItem(int position) { return null; }

        @Override
        public int getCount() {
            switch(list_mode){
            // The playlist menu always has three rows: recent, hit100 and favourites.
            case MODE_PLAYLIST_MENU:
                return 3;
                
            case MODE_FOLDER_PLAY:
                return (currentList != null ? currentList.size() : 0);

            default:
                return (playList != null ? playList.size() : 0);
            }
        }

        /**
         * Builds the database key for the row: a bare name for network songs and for the app
         * folder, the full path for other local songs, and the stored path for playlist rows. It
         * then adds (9) or removes (12) the favourite, asking first when the song is playing from
         * favourites, refreshes the lists, and on API 16+ pulses the heart.
         */
        @Override
        public void onClick(View v) {
            final int pos = (Integer) v.getTag();
            
            String file_path;
            
            switch(list_mode){
            case MODE_FOLDER_PLAY:{
                Music_Data temp = currentList.get(pos); 
                file_path = temp.fileAbsoluePath;
                
                if(mbIsNetwork) file_path = temp.fileAbsoluePath.substring(temp.fileAbsoluePath.lastIndexOf(File.separator)+1);
                else{
                    if(file_path.substring(0, file_path.lastIndexOf(File.separator)).equals(Music_DBHelper.app_local_music_path)){
                        file_path = file_path.substring(file_path.lastIndexOf(File.separator)+1);
                    }
                }
                }
                break;
                
            default:
                file_path = playList.get(pos).filePath;
                break;
            }
            
            boolean bRegistered = Music_DBHelper.read_play_list(Music_DBHelper.DB_QUERY_FAVORITE, file_path, null).size() > 0;
            boolean bIsFavoriteList = (currentPlayMode == MODE_FAVORITE);
            
            if(bRegistered && bIsFavoriteList && last_favorite_music != null && file_path.equals(last_favorite_music)){
                noti_playing_favorite_song(file_path);
                return;
            }
            
            Music_DBHelper.write_play_list(bRegistered ? 12 : 9, file_path, null);
            musicListAdapter.notifyDataSetChanged();
            recent_adpater.notifyDataSetChanged();
            hit100_adpater.notifyDataSetChanged();
        
            // Editing while favourites play reloads them so mStartIndex follows the playing song.
            if(bIsFavoriteList){
                bFavoriteChanged = true; 
                update_favorite_song_list();
            }

            if(Build.VERSION.SDK_INT>=16){
                final ImageView fview = (ImageView) v;
                fview.post(new Runnable(){
                    @Override
                    public void run(){
                        fview.setAlpha(0.3F);
                        fview.animate().scaleX(0.5F).scaleY(0.5F).alpha(1.0F).setDuration(50).withEndAction(new Runnable(){
                            public void run(){
                                fview.animate().scaleX(1.0F).scaleY(1.0F).setDuration(50).start();
                            }
                        }).start();
                    }
                });
            }
        }
    }
    
    /**
     * Formats milliseconds as "mm:ss", or "hh:mm:ss" from one hour up, dropping fractions: 3725000
     * gives 1 hour, remainder 125000 gives 2 minutes and 5 seconds, so "01:02:05".
     */
    private StringBuffer getFormattedTime(int duration)
    {
       StringBuffer time=new StringBuffer();
       int MSEC = 3600000;
       int rest = duration % MSEC;
       int hours = duration / MSEC;
       int minutes = rest / 60000;
       rest=rest % 60000;
       int seconds=rest/1000;
       if(hours > 0){  time.append(String.format("%02d", hours)).append(":");   }
       time.append(String.format("%02d", minutes)).append(":").append(String.format("%02d", seconds)); 

        return time;
    }

    /**
     * Marks the song as failed, shows the message in the status line, and re-enables the controls
     * so the user can pick another song.
     */
    void failed_Message(int errcode){
        mlastErrorCode = ERR_CANNOT_PLAY;
        music_status.setVisibility(View.VISIBLE);
        music_status.setText(errcode);
         
        this_context.showTitleMusicPlayButton(false);

        enableChildControl(true);
    }

    /**
     * Looks up the cache by bare file name. A missing file drops the database row; a file whose
     * size differs from currentList[k] is deleted along with its row. Only a usable copy is
     * returned, so k must be a valid index into currentList.
     */
    Music_Info checkValidCache(int k, String uri){
        String target = uri.substring(uri.lastIndexOf(File.separator)+1);

        Music_Info info = Music_DBHelper.AccessDB(Music_DBHelper.DB_QUERY, target, null);
        
        if(info != null){
            File tmp = new File(info.local_mapping_path);
            
            if(!tmp.exists()){
                Music_DBHelper.AccessDB(Music_DBHelper.DB_DELETE, target, null);
                info = null;
            }
            else if(tmp.length() != currentList.get(k).fileSize){
                tmp.delete();
                Music_DBHelper.AccessDB(Music_DBHelper.DB_DELETE, target, null);
                info = null;
            }
        }
        
        return info;
    }
    
    // mode 0: total size, mode 1: available size (in bytes)
    public static long getExternalStorageSpace(int mode){
        // Result is block size times block count: 4096 × 1000000 gives 4096000000 bytes; it is -1
        // on failure, and any other mode returns 0. API 18+ uses the long getters.
        long result = -1;
        try {
            StatFs stat_fs = new StatFs(Global.get_external_storage_path(Global.CtxLoginAct));
            long block_size, block_count;
            
            switch(mode){
                case 0:
                    if(Build.VERSION.SDK_INT >= 18){
                        block_size = stat_fs.getBlockSizeLong();
                        block_count = stat_fs.getBlockCountLong();
                    }
                    else{
                        block_size = stat_fs.getBlockSize();
                        block_count = stat_fs.getBlockCount();
                    }
                    break;
                    
                case 1:
                    if(Build.VERSION.SDK_INT >= 18){
                        block_size = stat_fs.getBlockSizeLong();
                        block_count = stat_fs.getAvailableBlocksLong();
                    }
                    else{
                        block_size = stat_fs.getBlockSize();
                        block_count = stat_fs.getAvailableBlocks();
                    }
                    break;
                    
                default:
                    return 0L;
            }
            result = block_size * block_count;
        } 
        catch (Exception e) {}
        return result;
    }

    @Override
    public void onAnimationEnd(Animation a) {
        // Hides the ripple image of the animation that ended.
        ImageView temp = aniMap.get(a);
        if(temp != null) temp.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation a) {
    }

    @Override
    public void onAnimationStart(Animation a) {
    }
    
    LinearLayout music_layout;
    LinearLayout portrait_parent, landscape_parent, control_btn_layout, seekbar_layout;
    FrameLayout landscape_divider;
    
    private MusicPrepareThread mPrepareThread;
    NotificationManagerCompat notificationManager;

    private Bitmap mCurrentAlbumart;
    int song_duration;
        
    int marginBottom_DP, leftMargin_DP, marginTop_DP, art_port_size_DP, art_land_size_DP;
   
    /**
     * Compares identity with the direct children only; bRet stays false, so the method returns
     * true only from inside the loop.
     */
    private boolean checkChild(LinearLayout parent, View element){
        boolean bRet = false;
        int count = parent.getChildCount();
        if(count > 0){
            for(int i=0; i < count; i++){
                 if(parent.getChildAt(i) == element) {
                     return true;
                 }
            }
        }
        return bRet;
    }
    
    /**
     * Moves the seek bar and the control buttons between the portrait and landscape parents,
     * removing them from one before adding them to the other, since a view cannot have two
     * parents. Portrait stacks them at full width with 200 dp art; landscape puts them side by
     * side with weights 4.5 and 5.5, 160 dp art and a horizontal detail view.
     */
    public void setRotationMode(int rotation){
        if(rotation == Configuration.ORIENTATION_PORTRAIT){

            if(checkChild(landscape_parent, seekbar_layout)) landscape_parent.removeView(seekbar_layout);
            if(checkChild(landscape_parent, control_btn_layout)) landscape_parent.removeView(control_btn_layout);
            
            landscape_parent.setVisibility(View.GONE);
            LinearLayout.LayoutParams temp_param_a = (LinearLayout.LayoutParams) seekbar_layout.getLayoutParams();
            temp_param_a.width = LinearLayout.LayoutParams.MATCH_PARENT;
            temp_param_a.weight = 0.0F;
            temp_param_a.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            
            temp_param_a.bottomMargin = 0;
            temp_param_a.leftMargin = leftMargin_DP;
            temp_param_a.rightMargin = leftMargin_DP;
            temp_param_a.topMargin = marginTop_DP;
            
            seekbar_layout.setGravity(Gravity.NO_GRAVITY);
            seekbar_layout.setLayoutParams(temp_param_a);
            
            LinearLayout.LayoutParams temp_param_b = (LinearLayout.LayoutParams) control_btn_layout.getLayoutParams();
            temp_param_b.width = LinearLayout.LayoutParams.MATCH_PARENT;
            temp_param_b.weight = 0.0F;
            temp_param_b.height = LinearLayout.LayoutParams.MATCH_PARENT;
            
            temp_param_b.gravity = Gravity.CENTER_VERTICAL;
            control_btn_layout.setLayoutParams(temp_param_b);
            
            music_detail_view.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams temp_cardview_param =  (LinearLayout.LayoutParams) cardview_layout.getLayoutParams();
            temp_cardview_param.width = art_port_size_DP;
            temp_cardview_param.height = art_port_size_DP;
            temp_cardview_param.bottomMargin = marginBottom_DP;
            
            cardview_layout.setLayoutParams(temp_cardview_param);
            
            if(!checkChild(portrait_parent, seekbar_layout)){
                portrait_parent.addView(seekbar_layout);
            }
            
            if(!checkChild(portrait_parent, control_btn_layout)){
                portrait_parent.addView(control_btn_layout);
            }
              
            landscape_divider.setVisibility(View.GONE);
        }
        else{
            if(checkChild(portrait_parent, seekbar_layout)) portrait_parent.removeView(seekbar_layout);
            if(checkChild(portrait_parent, control_btn_layout))  portrait_parent.removeView(control_btn_layout);
            
            LinearLayout.LayoutParams temp_param_a = (LinearLayout.LayoutParams) seekbar_layout.getLayoutParams();
            temp_param_a.width = 0;
            temp_param_a.weight = 4.5F;
            temp_param_a.height = LinearLayout.LayoutParams.MATCH_PARENT;
            
            temp_param_a.bottomMargin = marginBottom_DP;
            temp_param_a.leftMargin = 0;
            temp_param_a.rightMargin = 0;
            temp_param_a.topMargin = 0;
            
            seekbar_layout.setGravity(Gravity.BOTTOM);
            seekbar_layout.setLayoutParams(temp_param_a);
            
            LinearLayout.LayoutParams temp_param_b = (LinearLayout.LayoutParams) control_btn_layout.getLayoutParams();
            temp_param_b.width = 0;
            temp_param_b.weight = 5.5F;
            temp_param_b.height = LinearLayout.LayoutParams.MATCH_PARENT;
            
            temp_param_b.gravity = Gravity.CENTER_VERTICAL;
            control_btn_layout.setLayoutParams(temp_param_b);

            music_detail_view.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams temp_cardview_param =  (LinearLayout.LayoutParams) cardview_layout.getLayoutParams();
            temp_cardview_param.width = art_land_size_DP;
            temp_cardview_param.height = art_land_size_DP;
            temp_cardview_param.bottomMargin = 0;
            
            cardview_layout.setLayoutParams(temp_cardview_param);
            
            if(!checkChild(landscape_parent, seekbar_layout)) landscape_parent.addView(seekbar_layout);
            if(!checkChild(landscape_parent, control_btn_layout)) landscape_parent.addView(control_btn_layout);
            
            landscape_divider.setVisibility(View.VISIBLE);
            landscape_parent.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Set in the constructor; DownloadThread moves finished files here, and playMusic_from_list
     * prefixes it to playlist entries stored without a path.
     */
    String musicDownLoadedFolder;
    
    Animation aniDisplaySpread, aniPrevSpread, aniPlaySpread, aniNextSpread, aniRepeatSpread;
    ImageView aniDisplayView, aniPrevView, aniPlayView, aniNextView, aniRepeatView;
    private HashMap<Animation, ImageView> aniMap = new HashMap<Animation, ImageView>();

    FrameLayout music_detail_frame;
    ScrollView music_lyrics_scroll;
    TextView music_lyrics;
    
    /**
     * Written by MusicPrepareThread off the UI thread and read by onPrepared and
     * updateNotiPlayInfo; cleared before each new song.
     */
    private String PlayArtist = "", PlayTitle = "", PlayAlbumName = "";
    
    /**
     * Must match the channel id written as a literal in updateNotiPlayInfo's builder.
     */
    final String channelId = "ipDISK_MusicChannel";
    ImageView music_icon;
    ImageView img_after_effect;
    
    NotificationChannel mChannel;
}
