/*
 * Searches a folder of downloaded audio files for a name that matches a query and plays the match,
 * with a list of every audio file found and its own play, skip, repeat and lyrics controls. On the
 * first onResume, or on each onNewIntent, a SearchThread scans the folder in the background and
 * hands the file list and matching index to playMusic on the UI thread. playMusic resets the
 * single static MediaPlayer and starts a MusicPrepareThread, which reads tags, album art and mp3
 * lyrics into shared fields before calling prepareAsync. The prepared listener then fills the
 * screen, the media session metadata and the notification, and starts playback. Buttons, list
 * taps, media session callbacks, local broadcasts and the audio-focus and noisy-audio listeners
 * all lead into onClick, handleMediaButton, pauseStream or resumeStream. Everything is released in
 * onPause, but only once the activity is finishing.
 */
package com.ralretec.ipdisk.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.music_player.Music_Data;
import com.ralretec.ipdisk.publicfunc.DummyActivity;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.RemoteControlReceiver;
import com.ralretec.ipdisk.publicfunc.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;

public class MediaSearchActivity extends Activity implements View.OnClickListener, Animation.AnimationListener {
    /**
     * The "query" extra read in onCreate and used only by the first search in onResume;
     * onNewIntent searches with its own intent's extra and leaves this field unchanged.
     */
    String mQuery = null;

	/**
	 * Registered with LocalBroadcastManager in init_music_layout and unregistered and cleared in
	 * onPause once the activity is finishing.
	 */
	public static priorToAPI21_MedaButton_Receiver mediaButtonReceiver;
	
	/**
	 * One player, created in init_music_layout and reused for every song through reset(). It is
	 * null after releaseMusicPlayer, and most callbacks below return early in that case.
	 */
	public static MediaPlayer mMusicPlayer;
	/**
	 * Becomes false only when AudioFocusHandler sees a focus loss; each start path requests focus
	 * again while it is false and gives up if the request is not granted.
	 */
	public boolean mbHasAudioFocus = true;
	private long mTimestamp = 0;
	private AudioFocusHandler mp_focusHelper;
	private AudioFocusRequest mp_focusRequest;
	private String mCurFullPath = "";
	private String mCurPath = "";
	private MediaSessionCompat m_mediaSession;
	/**
	 * Action mask set once in onCreate and passed to setActions on every PlaybackStateCompat built
	 * in this class.
	 */
	long playStateCapabilities;
	
	/**
	 * Values of mlastErrorCode: ERR_INIT while a song is being prepared, ERR_SUCCESS once
	 * onPrepared has run, ERR_CANNOT_PLAY after a failure. The play button starts the player
	 * directly only at ERR_SUCCESS and otherwise prepares the current song again.
	 */
	public final int ERR_INIT = 0;
	public final int ERR_SUCCESS = 1;
	public final int ERR_CANNOT_PLAY = 2;
	private final int MODE_STACK_PUSH = 1;
	private final int MODE_STACK_POP = 2;
	private final int MODE_STACK_CLEAR = 3;
	public final static int MODE_NEXT_SONG_REACHED_END = 0;
	public final static int MODE_NEXT_SONG_PREV = 1;
	public final static int MODE_NEXT_SONG_NEXT = 2;	
	private int mlastErrorCode = ERR_INIT;
	/**
	 * Index into currentList of the current song; the adapter highlights this row and the next,
	 * previous and completion logic step it.
	 */
	private int mStartIndex = 0;
	
	private int playback_position = 0;
	NotificationChannel mChannel;
	/**
	 * States for updateNotiPlayInfo: PLAY shows the pause icon, PAUSE shows the play icon, and
	 * INIT posts a "preparing" placeholder and returns early.
	 */
	private final int NOTIFICAITON_PLAY = 0;
	private final int NOTIFICAITON_PAUSE = 1;
	private final int NOTIFICATION_INIT = 2;
	/**
	 * The search in progress; onNewIntent cancels it before starting a new one so that only the
	 * newest search's result reaches playMusic.
	 */
	SearchThread m_searchThread;
	
	AudioManager audioManager;
	AudioChangeReceiver audio_change_receiver;

	// 0: play once, 1: play all once, 2: repeat one, 3: repeat all
	int mRepeatMode = 1;
	/**
	 * Derived from mRepeatMode in onClick and true for modes 1 and 3, so its default matches the
	 * default mRepeatMode of 1. When true, completion and failedDelay move on to the next song in
	 * the list.
	 */
	boolean isFolderPlay = true;
	/**
	 * Toggled by the display-mode button; true hides the album-art and lyrics frame.
	 */
	boolean mbIsListMode = true;
	
	private TextView music_current_folder = null, music_full_path = null, elapsed_time = null,
			play_time = null;
	private SeekBar currentProgress = null;
	private ImageButton prevBtn = null, playStopBtn = null, nextBtn = null, displayMode = null,
			repeatMode = null;
	private TextView music_status = null;

	Animation aniDisplaySpread, aniPrevSpread, aniPlaySpread, aniNextSpread, aniRepeatSpread;
    ImageView aniDisplayView, aniPrevView, aniPlayView, aniNextView, aniRepeatView;

	ImageView img_after_effect, music_icon;
	int ani_x_diff;
	
	LinearLayout music_layout, music_detail_view, layout_folder_play_title;
	FrameLayout music_detail_frame;
	ScrollView music_lyrics_scroll;

	// parents that the seekbar and control buttons are moved between on rotation
	LinearLayout portrait_parent, landscape_parent, control_btn_layout, seekbar_layout;
	FrameLayout landscape_divider;
	/**
	 * Pixel sizes converted from dp in onCreate and applied by setRotationMode.
	 */
	int marginBottom_DP, marginTop_DP, leftMargin_DP, art_port_size_DP, art_land_size_DP;
	
	/**
	 * Makes onResume start the search only once; later searches come from onNewIntent.
	 */
	boolean bFirstResume = true;
	
    private ImageView music_albumart;
    CardView cardview_layout;
    /**
     * Embedded picture of the current song, stored by MusicPrepareThread. playMusic recycles it
     * before the next song and releaseMusicPlayer recycles it at the end; null means the default
     * mBitmap is shown.
     */
    private Bitmap mCurrentAlbumart = null;

    TextView music_detail_title, music_lyrics;
    /**
     * Title, artist and lyrics text built by MusicPrepareThread for mp3 files; empty when the song
     * has no lyrics tag, which keeps the lyrics view from opening.
     */
    private String lyrics_text = "";
    
	private MusicPrepareThread mPrepareThread = null;
	/**
	 * Length of the current song in milliseconds, 0 until onPrepared sets it; also the seekbar
	 * maximum, so seekbar progress is in milliseconds.
	 */
	int song_duration = 0;
	
	private ListView music_listView;
    ProgressDialog progress;
    AlertDialog mDialog;
	/**
	 * Files found by the last search. The adapter shows an empty list while this is null, and
	 * resetMusicPlayer and releaseMusicPlayer clear it.
	 */
	ArrayList<Music_Data> currentList = null, currentFolderList;
	private listViewAdapter musicListAdapter;
	/**
	 * Default album art decoded once from resources, used whenever a song has no embedded picture
	 * and while a song is being prepared.
	 */
	private Bitmap mBitmap;
	
	int color_code_normal, color_code_selected, color_code_disabled;
	
	/**
	 * Title shown for the last prepared song; updateNotiPlayInfo falls back to it when neither a
	 * title tag nor a title argument is given.
	 */
	private StringBuilder mLastPlayingFileName;
	
	/**
	 * Set on the first playMusic call; until then updateNotiPlayInfo builds notifications but
	 * never posts them.
	 */
	NotificationManagerCompat notificationManager;
	final String channelId = "ipDISK_MusicChannel";
	
	private ArrayList <Music_Data> mStartLocationMusicList = null;
	private ArrayList <Music_Data> mFolderPlayStartFolderList = null;
	/**
	 * Maps each button animation to the overlay view it runs on, so onAnimationEnd can hide the
	 * right view.
	 */
	private HashMap <Animation, ImageView> aniMap = new HashMap<Animation, ImageView>();
	
	/**
	 * Absolute path of the song being prepared or played. playMusic sets it before starting
	 * MusicPrepareThread, which reads it, and onPrepared derives the fallback display title from
	 * it.
	 */
	public String CurrentPlayMusicURI = null;
	private String PlayArtist = "", PlayTitle = "", PlayAlbumName = "";
	
	AudioFocusHelper focusHelper = new AudioFocusHelper();
	/**
	 * Set by pauseStream: true only if it actually paused a playing song, so resumeStream resumes
	 * only what pauseStream paused.
	 */
	boolean mNowPlaying = false;
	/**
	 * Makes the first playMusic call clear old notifications and set up the media session exactly
	 * once.
	 */
	boolean needAudioInit = true;
	
	/**
	 * Whether the song was playing when focus was lost; AudioFocusHandler resumes on regaining
	 * focus only if this or pause_just_before_playing is set.
	 */
	private boolean last_status = false;
	/**
	 * Set when onPrepared starts a song without audio focus and schedules an immediate pause, so
	 * that a later focus gain can still start it.
	 */
	private boolean pause_just_before_playing = false;
	
	// refreshes the elapsed time and the session position once a second while playing
	private final Runnable updateInfo = new Runnable() {
        @Override
        public void run() {
			// The loop ends by itself here: the runnable reposts only while playing, so a pause
			// stops it, and resumeStream, the play button and onPrepared post it again.
			if ( mMusicPlayer == null || mMusicPlayer.isPlaying() == false ) return;
			if ( m_mediaSession == null ) return;
			// Clamps the position to the duration, e.g. a position of 215300 ms in a 215000 ms
			// song shows 03:35 and a full seekbar.
			int current = mMusicPlayer.getCurrentPosition();			
			if ( current > song_duration )
				current = song_duration;						
			elapsed_time.setText(getFormattedTime(current));
			currentProgress.setProgress(current);

			PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
			builder.setActions(playStateCapabilities);
			// Reports the live position to the media session so external controllers can show
			// progress.
			builder.setState(PlaybackStateCompat.STATE_PLAYING, current, 0, SystemClock.elapsedRealtime());
			if ( m_mediaSession != null ) {
				m_mediaSession.setPlaybackState(builder.build());
			}
			// Next tick in one second; the removeCallbacks calls in playMusic, resetMusicPlayer
			// and releaseMusicPlayer stop it from outliving the song.
			updateHandler.postDelayed(updateInfo, 1000);
        }
    };
    
	/**
	 * Created while the activity is built on the main thread, so updateInfo and failedDelay run
	 * there and may touch views.
	 */
	final Handler updateHandler = new Handler();
	/**
	 * Posted two seconds after a song that could not play reaches completion, and moves on by the
	 * same rules as the completion listener. For a list of three songs at index 2, repeat-all (3)
	 * wraps to index 0, play-all-once (1) stops, repeat-one (2) tries the same song again and
	 * play-once (0) does nothing.
	 */
	final Runnable failedDelay = new Runnable() {
        @Override
		public void run() {
            if ( currentList == null ) currentList = new ArrayList<>();
            if ( isFolderPlay ) {
            	if ( mStartIndex + 1 <= currentList.size() - 1 ) {
            		mStartIndex++;
            		playMusic(mStartIndex, null);
            	}
            	else if ( mRepeatMode == 3 ) {
            		mStartIndex = 0;
            		playMusic(mStartIndex, null);
            	}
            }
            else if ( mRepeatMode == 2 )
            		playMusic(mStartIndex, null);
        }
    };	
    
	boolean mbLyricsMoved = false;	
	
	/**
	 * Ignores every focus change; it is only passed to abandonAudioFocus in releaseMusicPlayer,
	 * while AudioFocusHandler is the listener that acts on focus.
	 */
	public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	}
	
	/**
	 * Per-song background work: reads title, album, artist and embedded art with
	 * MediaMetadataRetriever, reads mp3 lyrics with jaudiotagger, then sets the data source and
	 * calls prepareAsync on the shared player. playMusic cancels it when a newer song starts.
	 */
	class MusicPrepareThread extends Thread {
		
		private MediaMetadataRetriever metaRetriever;
		private boolean bCancel = false;
		
		/**
		 * Sets the flag under the thread's own monitor, the same lock that guards the store block
		 * in run, so the results are either stored together before cancellation or not stored at
		 * all.
		 */
		private void cancelOperation()
		{				
			synchronized (this) {
				bCancel = true;
			}
		}
		
		public void run()
		{
			metaRetriever = new MediaMetadataRetriever();
			try
			{						
				metaRetriever.setDataSource(CurrentPlayMusicURI);
                
				// Art is decoded only when the file has an embedded picture and the thread has not
				// been cancelled.
				byte[] bytes = metaRetriever.getEmbeddedPicture();		
				Bitmap art = null;
				if (bytes != null && bytes.length > 0 && bCancel == false)
					art = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	            
				String title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				String album = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				String artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				// Nothing is stored once cancelled, since playMusic has already reset these for
				// the newer song.
				synchronized (this) {
					if (bCancel == false) {
						if (art != null) mCurrentAlbumart = art;
						PlayTitle = title;
						PlayAlbumName = album;
						PlayArtist = artist;
					}
					else if (art != null) art.recycle();
				}
			}
			catch (Exception ignored) { 
				
			}
			finally {
				try {
					metaRetriever.release();
				} catch (Exception ignored) {
				}
				metaRetriever = null;
			}
			lyrics_text = "";            
			// Extension after the last dot, e.g. "/music/song.MP3" gives "MP3", which the check
			// below accepts since it ignores case; a path without a dot yields the whole path and
			// is skipped.
			String musicFileExt = CurrentPlayMusicURI.substring(CurrentPlayMusicURI.lastIndexOf(".") + 1, CurrentPlayMusicURI.length());				 
            
			// lyrics are read from the ID3v2 tag of mp3 files
			if (musicFileExt != null && musicFileExt.equalsIgnoreCase("mp3") ) {
	            try
				{
					MP3File mp3file = (MP3File) AudioFileIO.read(new File(CurrentPlayMusicURI));
					if (mp3file != null) {															
						AbstractID3v2Tag mid3v2Tag = mp3file.getID3v2Tag();
						if ( mid3v2Tag != null ) {
							StringBuilder build = new StringBuilder("");							        	 
							String strTemp;
							// Title and artist come from the retriever first and from the ID3 tag
							// otherwise. With title "A", artist "B" and lyrics "la" the text
							// becomes "A\nB\n\nla"; nothing is built when the lyrics field is
							// empty.
							if (PlayTitle != null && PlayTitle.length() > 0)
								strTemp = PlayTitle;
							else strTemp = mid3v2Tag.getFirst(FieldKey.TITLE);
							      
							String strTemp2;
							if (PlayArtist != null && PlayArtist.length() > 0)
								strTemp2 = PlayArtist;
							else strTemp2 = mid3v2Tag.getFirst(FieldKey.ARTIST);
								
							String mid3v2 = mid3v2Tag.getFirst(FieldKey.LYRICS);

							if (mid3v2 != null && mid3v2.length() > 0) {
								if (strTemp != null && strTemp.length() > 0)
									build.append(strTemp + "\n");
								if (strTemp2 != null && strTemp2.length() > 0)
									build.append(strTemp2 + "\n\n");
								build.append(mid3v2);
								lyrics_text = build.toString();
							}					                        					                         
						}
					}
				}					
				catch (Exception ignored) { 
					
				}
            }
            
            // Skipped once cancelled, so a superseded thread does not set a data source on a
            // player that playMusic has already reset for a newer song. prepareAsync ends in the
            // OnPreparedListener set in init_music_layout.
            if ( bCancel == false ) {
            	try {
    				mMusicPlayer.setDataSource(CurrentPlayMusicURI);
    				mMusicPlayer.prepareAsync();
				}
    			catch (Exception ignored) { 
    				// The failure handling touches views, so it runs on the UI thread, and it does
    				// nothing if the thread was cancelled or the player was released in the
    				// meantime.
    				runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						if ( bCancel || mMusicPlayer == null ) return;
    						music_status.setVisibility(View.INVISIBLE);
    						mlastErrorCode = ERR_CANNOT_PLAY;
    						enableChildControl(true);
    					}
    				});
				}
            }
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mQuery = getIntent().getStringExtra("query");

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		// applyDimension multiplies by the screen density, e.g. 5 dp at density 2.0 gives 10 px;
		// the int cast drops any fraction.
		marginBottom_DP = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				5,
				displayMetrics
		);
		
		leftMargin_DP = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				10,
				displayMetrics
		);
		
		marginTop_DP = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				25,
				displayMetrics
		);
		
		art_port_size_DP = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				200,
				displayMetrics
		);
		
		art_land_size_DP = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				160,
				displayMetrics
		);
		
		setContentView(R.layout.music_ui_for_search);

		playStateCapabilities = 68150L;
		
		if (Build.VERSION.SDK_INT >= 21)
			m_mediaSession = new MediaSessionCompat(this, getPackageName());
		else {
			ComponentName rec = new ComponentName(this, RemoteControlReceiver.class);
			m_mediaSession = new MediaSessionCompat(this,
					getPackageName(), rec, null);
		}

		mbHasAudioFocus = true;
		init_music_layout();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		mbHasAudioFocus = true;
		String newQuery = intent.getStringExtra("query");
		// cancel_search only sets a flag; the old thread still finishes its scan, but its posted
		// result is then ignored.
		if ( m_searchThread != null && m_searchThread.isAlive() ) {
			m_searchThread.cancel_search();
			m_searchThread = null;
		}
		resetMusicPlayer();

		if ( mDialog != null && mDialog.isShowing() ) {
			mDialog.dismiss();
			mDialog = null;
		}

		loadingMessage(true);

		m_searchThread = new SearchThread(newQuery);
		m_searchThread.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setRotationMode(newConfig.orientation);
	} 
    
    /**
     * Used by focus loss, the noisy-audio receiver and the delayed pause in onPrepared.
     * mNowPlaying records whether a song was actually paused, which is what resumeStream checks;
     * if nothing was playing, a later resume does nothing.
     */
    public void pauseStream() {
    	if (mMusicPlayer == null) return;
        if (mMusicPlayer.isPlaying()) {
        	mNowPlaying = true;
        	aniPlayView.setVisibility(View.VISIBLE);
    		aniPlayView.startAnimation(aniPlaySpread);
            playStopBtn.setImageResource(R.drawable.ic_music_play);
            mMusicPlayer.pause();
            updateNotiPlayInfo(NOTIFICAITON_PAUSE, null);
                      
            PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
            builder.setActions(playStateCapabilities);
            builder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0, SystemClock.elapsedRealtime());
            m_mediaSession.setPlaybackState(builder.build());            
		} else {
			mNowPlaying = false;
		}        
    }
    
    /**
     * Resumes only a song that pauseStream paused. If focus was lost it is requested first, and
     * playback stays paused when the request is not granted, including when the grant is delayed.
     */
    public void resumeStream() {
    	if (mMusicPlayer == null) return;
    	if (mNowPlaying) {
	        if( !mbHasAudioFocus ) {
				if ( RequestAudioFocus() != AudioManager.AUDIOFOCUS_REQUEST_GRANTED )
					return;	
				mbHasAudioFocus = true;
	        }
        	
    		playStopBtn.setImageResource(R.drawable.ic_music_pause);
            mMusicPlayer.start();
			// Removing any queued tick before posting keeps two update loops from running at once.
			updateHandler.removeCallbacks(updateInfo);
            updateHandler.post(updateInfo);
            
            updateNotiPlayInfo(NOTIFICAITON_PLAY, null);
			PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
			builder.setActions(playStateCapabilities);
			builder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0, SystemClock.elapsedRealtime());
			m_mediaSession.setPlaybackState(builder.build());
        }
    }
    
    /**
     * Controls are disabled while a song is being prepared and enabled again by onPrepared or by
     * any failure path; handleMediaButton reads the list's enabled state as the busy test.
     */
    public void enableChildControl(boolean bEnable) {

		currentProgress.setEnabled(bEnable);
		prevBtn.setEnabled(bEnable);
		playStopBtn.setEnabled(bEnable);
		nextBtn.setEnabled(bEnable);
		music_listView.setEnabled(bEnable);
	}
      
    public void handleMediaButton(int keyCode)
    {
    	// controls are disabled while a song is being prepared
    	if ( !music_listView.isEnabled() ) return;
    	
    	// Media keys reuse the on-screen button handlers. PLAY and PAUSE both reach the play/stop
    	// toggle, so PLAY while playing pauses.
    	if ( keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE )
    		onClick(playStopBtn);
    	else if ( keyCode == KeyEvent.KEYCODE_MEDIA_NEXT )
    		onClick(nextBtn);
    	else if ( keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS )
    		onClick(prevBtn);
    	else if ( keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE )
    		onClick(playStopBtn);
    }
    
	/**
	 * Lists the audio files in the download folder and picks the start index: the first file whose
	 * name matches the keyword, or index 0 without a keyword. A targetIndex of -1 makes playMusic
	 * show the not-found dialog.
	 */
	private class SearchThread extends Thread {
		private ArrayList <Music_Data> music_list;
		private String mkeyword;
		private int targetIndex;
		private boolean mbCancelled = false;

		public SearchThread(String keyword) {
			mkeyword = keyword;
			targetIndex = -1;
			music_list = new ArrayList<>();
		}

		@Override
		public void run() {
			// Folder under the path returned by Global.get_external_storage_path; a missing or
			// empty folder leaves the list empty and targetIndex at -1.
			final String path = Global.get_external_storage_path(MediaSearchActivity.this)
								+ "/ipdisk/MusicDownloaded";

			File f_target_path = new File(path);
			if (f_target_path.exists() && f_target_path.isDirectory()) {
				File [] files = f_target_path.listFiles();
				if (files != null && files.length > 0) {
					int i = 0;
					// Both the keyword and the file names are lowercased, so matching ignores
					// case.
					boolean bHasKeyword = (mkeyword != null ) ? true : false;
					String keyword = null;
					if (bHasKeyword) {
						try {
							keyword = mkeyword.toLowerCase();
						} catch (Exception ignored) {
							keyword = mkeyword;
						}
					}

					String mimeType;
					for (File f : files) {
						// Files are kept only when the MIME type guessed from their extension is
						// audio; skipped files do not advance i, so i stays a valid index into
						// music_list.
						mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.getExtension(f.getName()));
						if (mimeType != null && mimeType.contains("audio/")) {
							// the first file whose name matches the keyword becomes the start file
							if (targetIndex == -1 && bHasKeyword) {
								String file_name = f.getName();
								try {
									file_name = file_name.toLowerCase();
								} catch (Exception ignored) {

								}
								// Matching works both ways and includes the extension. Keyword "my
								// song" matches file "01 my song.mp3" through the else branch, and
								// keyword "my song.mp3 live" matches file "my song.mp3" because
								// the name is shorter and is contained in the keyword.
								if (file_name.length() < keyword.length()) {
									if (keyword.contains(file_name))
										targetIndex = i;
								}
								else {
									if (file_name.contains(keyword))
										targetIndex = i;
								}
							}
							music_list.add(new Music_Data(f.getAbsolutePath(), f.lastModified(), f.length()));
							i++;
						}
					}

					// With no keyword any audio file will do, so the first one starts.
					if (!bHasKeyword && music_list.size() > 0) {
						targetIndex = 0;
					}
				}
			}
			// A cancelled search leaves the progress dialog and playback to the newer search.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ( !mbCancelled ) {
						loadingMessage(false);
						playMusic(targetIndex, music_list);
					}
				}
			});
		}

		/**
		 * Only marks the search as superseded; the check happens in the runnable that run posts to
		 * the UI thread.
		 */
		public void cancel_search() {
			mbCancelled = true;
		}
	}

    /**
     * Handles local broadcasts whose "command" extra selects play/pause, previous or next. They
     * are ignored once the player is released, and any exception is swallowed.
     */
    public class priorToAPI21_MedaButton_Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if ( mMusicPlayer == null) return;

				// command: 1 play/pause, 2 previous, 3 next
				switch (intent.getIntExtra("command", -1)) {
					case 1: {						
						handleMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
					}
					break;
					case 2: {						
						handleMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
					}
					break;
					case 3: {
						handleMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
					}
					break;
					default:
						break;
				}
			} catch (Exception ignored) {
				
			}
        }
    }
    
	// scrolls the list to the current song when it is not fully visible
    public void focusPlayList() {
		int firstVisiblePosition = music_listView.getFirstVisiblePosition();
    	int lastVisiblePosition = music_listView.getLastVisiblePosition();
    	// The test includes the edge rows, so a partly visible first or last row also scrolls.
    	// With rows 3 to 9 visible, index 9 calls setSelection(9) and moves that row to the top.
    	if (mStartIndex <= firstVisiblePosition || mStartIndex >= lastVisiblePosition) {
			music_listView.setSelection(mStartIndex);
		}
    }
    
    /**
     * Routes media buttons and transport controls from the session to SessionCallback, publishes
     * an initial playing state and activates the session; called once from the first playMusic.
     */
    private void setIpDISK_bluetooth() {    	
    	if ( m_mediaSession != null ) {
    		m_mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS|MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			m_mediaSession.setCallback(new SessionCallback());
	    	
			PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
			builder.setActions(playStateCapabilities);
	    	builder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0, SystemClock.elapsedRealtime());
	        m_mediaSession.setPlaybackState(builder.build());
	        m_mediaSession.setActive(true); 
    	}
    }
    
    /**
     * Builds the broadcast behind a notification button: ACTION_MEDIA_BUTTON limited to this
     * package, carrying a key-up event. The key code doubles as the request code so the three
     * actions stay distinct PendingIntents instead of replacing one another, and from API 31 a
     * mutability flag is given explicitly.
     */
    public static PendingIntent getActionIntent(Context context, int keyCode) { 
    	Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);

        intent.setPackage(context.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, keyCode, intent, 
        		((Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_MUTABLE : 0 ));
        return pendingIntent;
    }
	
	public void playMusic(int index, ArrayList <Music_Data> music_list) {

    	if ( mMusicPlayer == null ) return;
		if ( music_list != null ) currentList = music_list;
    	// Refreshed before the index check so the found files are listed even when nothing
    	// matched.
    	musicListAdapter.notifyDataSetChanged();
		if ( index == -1 ) { // nothing matched the search
			if (mDialog != null && mDialog.isShowing() )
				mDialog.dismiss();

			mDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
					.setMessage(R.string.media_search_not_found)
					.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			return;
		}

    	if (currentList == null || currentList.size() == 0) return;
    	
        if ( needAudioInit ) {
        	notificationManager = NotificationManagerCompat.from(getApplicationContext());
        	notificationManager.cancelAll();
			setIpDISK_bluetooth();
            needAudioInit = false;
        }
    	    	
        mlastErrorCode = ERR_INIT;
        music_status.setText(R.string.music_status_preparing);
        playStopBtn.setImageResource(R.drawable.ic_music_play);
        enableChildControl(false);
		// Cancels timers left by the previous song, so a pending failure skip or update tick
		// cannot act on the new one.
		updateHandler.removeCallbacks(failedDelay);
		updateHandler.removeCallbacks(updateInfo);

    	if (mMusicPlayer.isPlaying())
    		mMusicPlayer.stop();
        // Puts the player back into the idle state so MusicPrepareThread can set a new data
        // source.
        mMusicPlayer.reset();
		mStartIndex = index;
		focusPlayList();
        song_duration = 0;
        currentProgress.setProgress(0);
        elapsed_time.setText("00:00");
        play_time.setText("00:00");
        
		// The index must be inside currentList; callers check bounds, and a search result index is
		// within its list whenever it is not -1.
		String filePath = currentList.get(mStartIndex).fileAbsoluePath;
		int pos = filePath.lastIndexOf(File.separator);
		
        music_detail_title.setText("");
        // Default art stays until onPrepared shows this song's picture.
        music_albumart.setImageBitmap(mBitmap);
        
		updateNotiPlayInfo(NOTIFICATION_INIT, null);
		
        // The older thread is cancelled before the art is recycled; once cancelled, it recycles
        // any picture it decodes afterwards instead of storing it.
        if ( mPrepareThread != null && mPrepareThread.isAlive() )
        	mPrepareThread.cancelOperation();
        if (mCurrentAlbumart != null && mCurrentAlbumart.isRecycled() == false) {
        	mCurrentAlbumart.recycle();
        	mCurrentAlbumart = null;
        } 
        
    	mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	
    	try {
    		// shows the name of the folder that contains the file
    		if ( filePath.lastIndexOf("/") > 0 ) {
    			int lastSeperatorIdx = -1;
    			int seperatorIdx = -1;
    			for ( int i = filePath.length() - 1 ; i >= 0; i-- ) {
    				if ( seperatorIdx == -1 && filePath.charAt(i) == '/' ) {
    					seperatorIdx = i;
    				}
    				else if ( seperatorIdx != -1 && filePath.charAt(i) == '/' ) {
    					lastSeperatorIdx = i;
          				break;
    				}
    			}
    			
    			String str;
    			if ( lastSeperatorIdx == -1 )
    				str = filePath.substring(0, seperatorIdx);
    			else 
    				str = filePath.substring(lastSeperatorIdx + 1, seperatorIdx);
    			music_current_folder.setText(str);
    		}
    		else music_current_folder.setText("/");

			CurrentPlayMusicURI = filePath;

    		if ( mPrepareThread != null && mPrepareThread.isAlive() )
    			mPrepareThread.cancelOperation();
    		
    		// The old song's tags are cleared before the new thread starts, so the notification
    		// and onPrepared never show them for the new song.
    		PlayTitle = PlayAlbumName = PlayArtist = "";
			mPrepareThread = new MusicPrepareThread();
			mPrepareThread.start();
    	} catch (Exception ignored) {
			music_status.setVisibility(View.INVISIBLE);
			mlastErrorCode = ERR_CANNOT_PLAY;
			enableChildControl(true);
    	}
	}
	
	/**
	 * Used by onNewIntent before a new search: empties the list and progress display, cancels
	 * timers and returns the player to idle with reset, keeping it for reuse.
	 */
	public void resetMusicPlayer() {
    	
    	mlastErrorCode = ERR_INIT;
    	currentProgress.setProgress(0);
        playStopBtn.setImageResource(R.drawable.ic_music_play);        
        song_duration = 0;
        elapsed_time.setText("00:00");
        play_time.setText("00:00");
        updateHandler.removeCallbacks(failedDelay);
		updateHandler.removeCallbacks(updateInfo);
		
		if (currentList != null) {
			if (currentList.size() > 0)
				currentList.clear();
			currentList = null;
		}
		musicListAdapter.notifyDataSetChanged();
		if (mMusicPlayer != null) {
			if (mMusicPlayer.isPlaying())
				mMusicPlayer.stop();
			mMusicPlayer.reset();
		}	        
	}
	
	/**
	 * Formats milliseconds as MM:SS, adding an HH: prefix from one hour up. For 3725000 ms: 1
	 * hour, 125000 ms left, 2 minutes, 5000 ms left, 5 seconds, giving "01:02:05".
	 */
	private StringBuffer getFormattedTime(int timeInMilliSeconds) {
		StringBuffer sb = new StringBuffer();
		int diff = timeInMilliSeconds;
		int hours = diff / (60 * 60 * 1000);
		diff = diff % (60 * 60 * 1000);
		int minutes = diff / (60 * 1000);
		diff = diff % (60 * 1000);
		int seconds = diff / 1000;
		if ( hours > 0 ) {
			sb.append(String.format("%02d", hours));
			sb.append(":");
		}
		sb.append(String.format("%02d", minutes));
		sb.append(":");
		sb.append(String.format("%02d", seconds));
		return sb;
	}
    
	/**
	 * Posts the media-style notification with id 0, whose tap opens DummyActivity and whose three
	 * actions send media-button broadcasts. The title is the title tag, else the title argument,
	 * else mLastPlayingFileName; the subtext is the album, else a playing or paused label. A
	 * released media session is recreated first, and below API 26 the builder is created without a
	 * channel.
	 */
	private void updateNotiPlayInfo(int state, String title) {
		
		final int playPendingIntentType;
		Context context = getApplicationContext();
        Intent intent = new Intent(context, DummyActivity.class);
        intent.setAction("android.intent.action.MAIN");

        // From API 31 a PendingIntent must state its mutability; FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing intent.
        playPendingIntentType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, playPendingIntentType);
        
		int playPauseId;
		playPauseId = R.drawable.ic_noti_play;
        
		// While playing the middle action shows a pause icon; PAUSE and INIT show the play icon.
		if ( state == NOTIFICAITON_PLAY )
			playPauseId = R.drawable.ic_noti_pause; 

		if ( m_mediaSession == null ) {
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
				m_mediaSession = new MediaSessionCompat(this, getPackageName());
			} else {
				ComponentName rec = new ComponentName(this,	RemoteControlReceiver.class);
				m_mediaSession = new MediaSessionCompat(this, getPackageName(),	rec, null);
			}
		}
		
		if ( Build.VERSION.SDK_INT >= 26) {
			NotificationCompat.Builder builder2 = new NotificationCompat.Builder(this, "ipDISK_MusicChannel");
			
            builder2.addAction(R.drawable.ic_noti_prev, "prev", getActionIntent(this, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
            // The middle action sends KEYCODE_MEDIA_PLAY, which handleMediaButton treats as a
            // play/pause toggle.
            builder2.addAction(playPauseId, "play_pause", getActionIntent(this, KeyEvent.KEYCODE_MEDIA_PLAY));
            builder2.addAction(R.drawable.ic_noti_next, "next", getActionIntent(this, KeyEvent.KEYCODE_MEDIA_NEXT));            
		    
		    // These first texts are replaced by each path below before anything is posted.
		    builder2.setSmallIcon(R.drawable.ic_via_ipdisk)
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			.setColor(0xFF414A2E)
			.setContentTitle("\ub178\ub798\uc81c\ubaa9")
			.setContentText("\uac00\uc218")
			.setSubText("\uc568\ubc94\uba85 1\uc9d1")
            .setShowWhen(false)
		    .setWhen(0);
		    if ( m_mediaSession != null ) {
		    	// Index 1 is the play/pause action, the only one kept in the compact view.
		    	builder2.setStyle(new MediaStyle().setShowActionsInCompactView(1)
		    			.setMediaSession(m_mediaSession.getSessionToken()));
		    }
			
            builder2.setContentIntent(pendingIntent);
            
            // While preparing, the notification shows only the preparing label, without tags or
            // art.
            if ( state == NOTIFICATION_INIT ) {
            	builder2.setContentTitle("");
				builder2.setContentText("");
				builder2.setSubText(getString(R.string.music_status_preparing));            
				if ( notificationManager != null )
			    	notificationManager.notify(0, builder2.build());
				return;
			}
            
        	// The song's own picture if decoded, else the default art.
        	if ( mCurrentAlbumart != null )
        		builder2.setLargeIcon(mCurrentAlbumart);
        	else builder2.setLargeIcon(mBitmap);
        	
			if ( PlayTitle != null && PlayTitle.length() > 0 ) {
				builder2.setContentTitle(PlayTitle);
			}
			else {
				if (title == null) {
					builder2.setContentTitle((mLastPlayingFileName != null) ? mLastPlayingFileName.toString() : "");
				} else
					builder2.setContentTitle(title);
			}
			if ( PlayArtist != null && PlayArtist.length() > 0 ) {
				builder2.setContentText(PlayArtist);
			}
			else {
				builder2.setContentText("");
			}

			if ( PlayAlbumName != null && PlayAlbumName.length() > 0 ) {
				builder2.setSubText(PlayAlbumName);
			}
			else {
				builder2.setSubText( (state == NOTIFICAITON_PLAY ) ? getString(R.string.notification_playing) : getString(R.string.notification_paused) );
			}

            if (notificationManager != null)
			    notificationManager.notify(0, builder2.build());
		}
		else {
			NotificationCompat.Builder builder2 = null;

			if (Build.VERSION.SDK_INT >= 26) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				if (notificationManager != null) {
					mChannel = new NotificationChannel("ipDISK_MusicChannel", "ipDISK_Music",
							NotificationManager.IMPORTANCE_LOW);
					mChannel.setDescription("musicPlayNoti");
					mChannel.setShowBadge(false);
					mChannel.enableVibration(false);
					notificationManager.createNotificationChannel(mChannel);
					builder2 = new NotificationCompat.Builder(this, mChannel.getId());
				}
			}
			else builder2 = new NotificationCompat.Builder(this);

			builder2.addAction(R.drawable.ic_noti_prev, "prev", getActionIntent(this, KeyEvent.KEYCODE_MEDIA_PREVIOUS))
					.addAction(playPauseId, "play_pause", getActionIntent(this, KeyEvent.KEYCODE_MEDIA_PLAY))
					.addAction(R.drawable.ic_noti_next, "next", getActionIntent(this, KeyEvent.KEYCODE_MEDIA_NEXT));
			builder2.setProgress(100, 20, false);

			if ( m_mediaSession == null ) {
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
					m_mediaSession = new MediaSessionCompat(this, getPackageName());
				else {
					ComponentName rec = new ComponentName(this,	RemoteControlReceiver.class);
					m_mediaSession = new MediaSessionCompat(this, getPackageName(),	rec, null);
				}
			}

			MediaStyle style = new MediaStyle();
			style.setShowActionsInCompactView(1);
			style.setMediaSession(m_mediaSession.getSessionToken());            
			builder2.setStyle(style).setSmallIcon(R.drawable.ic_via_ipdisk)
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
					.setColor(0xFF414A2E)
					.setContentTitle("\ub178\ub798\uc81c\ubaa9")
					.setContentText("\uac00\uc218")
					.setSubText("\uc568\ubc94\uba85 1\uc9d1")
					.setShowWhen(false);
			builder2.setWhen(0);

			builder2.setContentIntent(pendingIntent);			
			if ( state == NOTIFICATION_INIT ) {
				builder2.setContentTitle("");
				builder2.setContentText("");
				builder2.setSubText(getString(R.string.music_status_preparing));            
				
				builder2.setStyle(style).setLargeIcon(mBitmap);
								
				if ( notificationManager != null )
			    	notificationManager.notify(0, builder2.build());
				return;
			}
			
            if ( mCurrentAlbumart != null )
            	builder2.setStyle(style).setLargeIcon(mCurrentAlbumart);
            else
            	builder2.setStyle(style).setLargeIcon(mBitmap);
            
			if ( PlayTitle != null && PlayTitle.length() > 0  ) {
				builder2.setContentTitle(PlayTitle);
			}
			else {
				if (title == null) {
					builder2.setContentTitle((mLastPlayingFileName != null) ? mLastPlayingFileName.toString() : "");
				} else
					builder2.setContentTitle(title);
			}
			if ( PlayArtist != null && PlayArtist.length() > 0 ) {
				builder2.setContentText(PlayArtist);
			}
			else {
				builder2.setContentText("");
			}
			
			if ( PlayAlbumName != null && PlayAlbumName.length() > 0 ) {
				builder2.setSubText(PlayAlbumName);
			}
			else {
				builder2.setSubText( (state == NOTIFICAITON_PLAY ) ? getString(R.string.notification_playing) : getString(R.string.notification_paused) );
			}
			
			if ( notificationManager != null )
		    	notificationManager.notify(0, builder2.build());
		}         
	}
    
    // true when target is a direct child of parent
    private boolean checkChild(LinearLayout parent, View target)
    {    	 
    	int childCount = parent.getChildCount();
    	if ( childCount > 0 )    	{
    		for( int i = 0 ; i < childCount ; i++ ) {
    			if (parent.getChildAt(i) == target ) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
	// moves the seekbar and control buttons between the portrait and landscape parents
	public void setRotationMode(int orientation)
	{
		LinearLayout.LayoutParams param;		
		// Portrait: seekbar and buttons leave the landscape row, get full width with side and top
		// margins and stack under a vertically laid-out detail view with 200 dp art.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					
			if ( checkChild(landscape_parent, seekbar_layout) )
				landscape_parent.removeView(seekbar_layout);
			
			if ( checkChild(landscape_parent, control_btn_layout) )
				landscape_parent.removeView(control_btn_layout);
			
			landscape_parent.setVisibility(View.GONE);
			
			// Layout params are edited in place and set again so the new sizes take effect.
			param = (LinearLayout.LayoutParams) seekbar_layout.getLayoutParams();
			param.width = LinearLayout.LayoutParams.MATCH_PARENT;
			param.weight = 0;
			param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			param.bottomMargin = 0;
			param.leftMargin = leftMargin_DP;
			param.rightMargin = leftMargin_DP;
			param.topMargin = marginTop_DP;					
			seekbar_layout.setGravity(Gravity.NO_GRAVITY);
			seekbar_layout.setLayoutParams(param);
			
			param = (LinearLayout.LayoutParams) control_btn_layout.getLayoutParams();
			param.width = LinearLayout.LayoutParams.MATCH_PARENT;
			param.weight = 0;
			param.height = LinearLayout.LayoutParams.MATCH_PARENT;
			param.gravity = Gravity.CENTER_VERTICAL;
			control_btn_layout.setLayoutParams(param);
			
			music_detail_view.setOrientation(LinearLayout.VERTICAL);					
						
			param = (LinearLayout.LayoutParams) cardview_layout.getLayoutParams();
			param.width = art_port_size_DP;
			param.height = art_port_size_DP;
			param.bottomMargin = marginBottom_DP;
			cardview_layout.setLayoutParams(param);
			
			if ( checkChild(portrait_parent, seekbar_layout) == false )
				portrait_parent.addView(seekbar_layout);
			if ( checkChild(portrait_parent, control_btn_layout) == false )
				portrait_parent.addView(control_btn_layout);
			landscape_divider.setVisibility(View.GONE);
		}
		else {
			// Landscape: the bars are removed from the portrait parent before being added to the
			// landscape row, where width 0 lets weights 4.5 and 5.5 split the row between seekbar
			// and buttons; the art shrinks to 160 dp beside the details.
			if ( checkChild(portrait_parent, seekbar_layout) )
				portrait_parent.removeView(seekbar_layout);
			
			if ( checkChild(portrait_parent, control_btn_layout) )
				portrait_parent.removeView(control_btn_layout);
			
			param = (LinearLayout.LayoutParams) seekbar_layout.getLayoutParams();
			param.width = 0;
			param.weight = 4.5f;
			param.height = LinearLayout.LayoutParams.MATCH_PARENT;
			param.bottomMargin = marginBottom_DP;
			param.leftMargin = 0;
			param.rightMargin = 0;
			param.topMargin = 0;	
			seekbar_layout.setGravity(Gravity.BOTTOM);
			seekbar_layout.setLayoutParams(param);
			
			param = (LinearLayout.LayoutParams) control_btn_layout.getLayoutParams();
			param.width = 0;
			param.weight = 5.5f;
			param.height = LinearLayout.LayoutParams.MATCH_PARENT;
			param.gravity = Gravity.CENTER_VERTICAL;
			control_btn_layout.setLayoutParams(param);
			
			music_detail_view.setOrientation(LinearLayout.HORIZONTAL);
			
			param = (LinearLayout.LayoutParams) cardview_layout.getLayoutParams();						
			param.width = art_land_size_DP;
			param.height = art_land_size_DP;
			param.bottomMargin = 0;
			cardview_layout.setLayoutParams(param);
			
			if ( checkChild(landscape_parent, seekbar_layout) == false )
				landscape_parent.addView(seekbar_layout);
			
			if ( checkChild(landscape_parent, control_btn_layout) == false )
				landscape_parent.addView(control_btn_layout);
			
			landscape_divider.setVisibility(View.VISIBLE);
			landscape_parent.setVisibility(View.VISIBLE);
		}			
	}	
	
	/**
	 * Returns the AudioManager result, or -1 when no audio service is available. From API 26 one
	 * AudioFocusRequest is built and reused, so releaseAudioManager can abandon the same request.
	 * A delayed grant counts as not granted for callers, and AUDIOFOCUS_GAIN later reaches
	 * AudioFocusHandler.
	 */
	private int RequestAudioFocus()
	{
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		if ( am != null )
		{		
			if (mp_focusHelper == null) {
				mp_focusHelper = new AudioFocusHandler();
			}
			if ( Build.VERSION.SDK_INT >= 26 )
			{
				AudioAttributes playbackAttributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build();
				if (mp_focusRequest == null)
				{
					mp_focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
							.setAudioAttributes(playbackAttributes)
							.setOnAudioFocusChangeListener(mp_focusHelper)
							.setWillPauseWhenDucked(false)
							.setAcceptsDelayedFocusGain(true)
							.build();
				}
				return am.requestAudioFocus(mp_focusRequest);
			}
			return am.requestAudioFocus(mp_focusHelper, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}	

		return -1;
	}
	
	/**
	 * Abandons focus through the same objects RequestAudioFocus used; it does nothing if focus was
	 * never requested, since mp_focusHelper is then null.
	 */
	public void releaseAudioManager()
	{
		AudioManager am  = (AudioManager) getSystemService(AUDIO_SERVICE);
		if ( am != null && mp_focusHelper != null)
		{		
			if ( Build.VERSION.SDK_INT >= 26 ) {
				if ( mp_focusRequest != null )
					am.abandonAudioFocusRequest(mp_focusRequest);
			} else {
				am.abandonAudioFocus(mp_focusHelper);
			}
		}
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		// the search runs once, on the first resume
		if ( bFirstResume ) {
			bFirstResume = false;

			loadingMessage(true);

			m_searchThread = new SearchThread(mQuery);
			m_searchThread.start();
		}
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		if ( isFinishing() ) {
			releaseMusicPlayer(); 
			if ( m_mediaSession != null ) {
				m_mediaSession.setActive(false);
				m_mediaSession.release();
				m_mediaSession = null;
			}
			
			if (mediaButtonReceiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaButtonReceiver);
		        mediaButtonReceiver = null;
		    }
		}		
    }

	/**
	 * Frees everything playMusic and init_music_layout set up: notifications, focus, timers,
	 * player, list, bitmaps and the noisy-audio receiver. The image view is cleared before its
	 * bitmaps are recycled so it never draws a recycled one. Afterwards mMusicPlayer is null and
	 * the player callbacks return early.
	 */
	public void releaseMusicPlayer()
	{
		music_albumart.setImageBitmap(null);
		if ( notificationManager != null )
    		notificationManager.cancelAll();
		if (audioManager != null && focusHelper != null) {
			audioManager.abandonAudioFocus(focusHelper);
		}
    	
		updateHandler.removeCallbacks(updateInfo);
	    updateHandler.removeCallbacks(failedDelay);	    
	    
	    if (mMusicPlayer != null)
	    {
	    	if ( mMusicPlayer.isPlaying() )
			{
	    		mMusicPlayer.stop();
	    	}
			
			mMusicPlayer.reset();
    	    mMusicPlayer.release();
    	    mMusicPlayer = null;
	    }
	    
    	if (currentList != null) {
        	music_listView.setAdapter(null);
    		if (currentList.size() > 0)
    			currentList.clear();
    		currentList = null;
    	}
    	if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
    	
    	if (mCurrentAlbumart != null && !mCurrentAlbumart.isRecycled()) {
			mCurrentAlbumart.recycle();
			mCurrentAlbumart = null;
		}     	
	    
    	if ( audio_change_receiver != null )
			unregisterReceiver(audio_change_receiver);
    	releaseAudioManager();
	}
    
	/**
	 * One row per file in currentList, showing the name after the last separator and highlighting
	 * the row at mStartIndex. getItem and getItemId carry no data; the click listener works from
	 * the position alone.
	 */
	public class listViewAdapter extends BaseAdapter {
    	
    	public int getCount() {
    	
    		if (currentList != null) {
    			return currentList.size();
    		}
    		return 0;
    	}
    	
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	viewHolder holder;
        	int currentPosition = position;
        	
        	// Rows are inflated once and recycled with their holder, so findViewById runs only for
        	// new rows.
        	if (convertView == null) {
        		convertView = ((LayoutInflater) getSystemService(
        				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.music_list_item, null);

        		holder = new viewHolder();
        		holder.icon = (ImageView) convertView
        				.findViewById(R.id.listitem_img);
        		holder.filename = (TextView) convertView
        				.findViewById(R.id.listitem_filename);
        		holder.favorite_img = (ImageView) convertView
        				.findViewById(R.id.favorite_img);
                convertView.setTag(holder);
        	} else {
        		holder = (viewHolder) convertView.getTag();
        	}
        	
        	holder.favorite_img.setVisibility(View.GONE);
        	// Each row's background is always set, because a recycled view may still carry the
        	// highlight of another position.
        	if (mStartIndex == currentPosition)
        		convertView.setBackgroundColor(color_code_selected);
        	else
        		convertView.setBackgroundResource(R.drawable.music_listitem_odd);

        	int idx;
			String full_name = currentList.get(currentPosition).fileAbsoluePath;
			idx = full_name.lastIndexOf(File.separator);

        	holder.filename.setTextColor(color_code_normal);
			holder.icon.setImageResource(R.drawable.ic_music_downloaded);

			String file_name = full_name.substring(idx + 1);
        	
        	holder.filename.setText(file_name);
      
            return convertView;
        }
    }

	public class viewHolder {
		public ImageView icon;
		public TextView filename;
		public ImageView favorite_img;
	}
	
	/**
	 * Pauses when the system broadcasts that audio is becoming noisy, e.g. headphones unplugged.
	 * It is registered in init_music_layout and unregistered in releaseMusicPlayer.
	 */
	class AudioChangeReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				pauseStream();
			}
		}
	}
	
	/**
	 * Session transport controls go through handleMediaButton, so they are ignored while a song is
	 * being prepared, and play and pause both toggle.
	 */
	public class SessionCallback extends MediaSessionCompat.Callback
	{
		@Override
		public void onPlay() 
		{
			handleMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
		}

		@Override
		public void onPause() 
		{
			handleMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
		}

		@Override
		public void onSkipToNext()
		{
			handleMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
		}

		@Override
		public void onSkipToPrevious() 
		{
			handleMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		}

		@Override
		public void onPlayFromSearch(String query, Bundle extras) {
			
		}
	}

	/**
	 * On loss it remembers whether a song was playing and pauses it. On gain it resumes when a
	 * song was playing or when onPrepared started one without focus. Other changes, such as
	 * ducking, leave playback alone.
	 */
	private class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			if ( mMusicPlayer == null ) return;
			if ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS ) {
				last_status = mMusicPlayer.isPlaying();
				mbHasAudioFocus = false;
				pauseStream();
			}
			else if ( focusChange == AudioManager.AUDIOFOCUS_GAIN ) {
				mbHasAudioFocus = true;
				// resumes only if it was playing, or was paused right after starting
				if ( last_status || pause_just_before_playing ) {
					// The flag is used once, so only the next gain after such a start resumes it.
					if ( pause_just_before_playing )
						pause_just_before_playing = false;
					resumeStream();
				}
			}
		}
	}
	
	/**
	 * Always closes any dialog that is showing; true then opens a new search-progress dialog
	 * through Utils.Run_Progress, unless the activity is finishing.
	 */
	private void loadingMessage(boolean bToggle)
	{		
    	if (progress != null && progress.isShowing()) {
			progress.dismiss();
			progress = null;
		}

    	if (bToggle == false) return;

		if (isFinishing() == false) {
			progress = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
			Utils.Run_Progress(progress, "", getString(R.string.media_search_progress));
		}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, so onPause sees isFinishing and releases the player and
		// session.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {			
		// The frame toggles the lyrics only while the detail view is shown and the song has
		// lyrics.
		case R.id.music_detail_frame:
			if (music_detail_view.getVisibility() == View.VISIBLE) {
				if (lyrics_text != null && lyrics_text.length() > 0) {
					if (music_lyrics_scroll.getVisibility() != View.VISIBLE)
						music_lyrics_scroll.setVisibility(View.VISIBLE);
					else
						music_lyrics_scroll.setVisibility(View.INVISIBLE);
				}
			}
			break;

		case R.id.music_lyrics:
			{
				if (music_lyrics_scroll.getVisibility() != View.VISIBLE)
    			{
					 music_lyrics_scroll.setVisibility(View.VISIBLE);
    			}
    			else {
    				music_lyrics_scroll.setVisibility(View.INVISIBLE);										
    			}				
			}
			break;			
		
		case R.id.music_display_mode:
			
			aniDisplayView.setVisibility(View.VISIBLE);
    		aniDisplayView.startAnimation(aniDisplaySpread);
    		mbIsListMode = !mbIsListMode;
    		displayMode.setImageResource((mbIsListMode ? R.drawable.ic_music_mode_icon
					: R.drawable.ic_music_mode)); 
    		
			if(mbIsListMode)
			{
				music_detail_frame.setVisibility(View.INVISIBLE);											
			}
			else
			{
				music_detail_frame.setVisibility(View.VISIBLE);				
			}			
			break;					

		// Pauses a playing song. Otherwise a prepared song starts again after focus is regained,
		// and an unprepared or failed one is prepared again at mStartIndex if the index is still
		// in range.
		case R.id.music_goStop_btn :			
			
			aniPlayView.setVisibility(View.VISIBLE);
    		aniPlayView.startAnimation(aniPlaySpread);
        	if (mMusicPlayer.isPlaying())
        	{
        		playStopBtn.setImageResource(R.drawable.ic_music_play);
                
        		mMusicPlayer.pause();
        		updateNotiPlayInfo(NOTIFICAITON_PAUSE, null);
                PlaybackStateCompat.Builder builder;
				builder = new PlaybackStateCompat.Builder();
				builder.setActions(playStateCapabilities);
                builder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0, SystemClock.elapsedRealtime());
                m_mediaSession.setPlaybackState(builder.build());            	
        	}
        	else {
        		
        		// After completion the code is still ERR_SUCCESS, so start() plays the finished
        		// song again from the beginning.
        		if (mlastErrorCode == ERR_SUCCESS) {
        			 if( !mbHasAudioFocus ) {
        		        int res;
        				res = RequestAudioFocus();
        				if ( res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) {
        					return;
        				}
        				mbHasAudioFocus = true;
        			 }
        			
        			playStopBtn.setImageResource(R.drawable.ic_music_pause);
             		mMusicPlayer.start();   
             		
             		updateHandler.post(updateInfo);

                    updateNotiPlayInfo(NOTIFICAITON_PLAY, null);
                   	PlaybackStateCompat.Builder builder;
					builder = new PlaybackStateCompat.Builder();
					builder.setActions(playStateCapabilities);
					builder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0, SystemClock.elapsedRealtime());
                	m_mediaSession.setPlaybackState(builder.build());
                	
        		} else
        		{
        			if ( currentList == null || currentList.size() <= 0 ) return;
        			
        			if ( mStartIndex < 0 || mStartIndex > currentList.size() - 1)
                		return;        			
	        		            		
					playMusic(mStartIndex, null);
        		}
        	}
        	break;
        	
		case R.id.music_next_btn :
						
			aniNextView.setVisibility(View.VISIBLE);
    		aniNextView.startAnimation(aniNextSpread);
        	
        	// Next does not wrap; at the last index nothing happens, and with no list it returns
        	// at once.
        	if ( currentList == null ) return;

			if ( mStartIndex + 1 <= currentList.size() - 1 ) {
        		mStartIndex++;
        		playMusic(mStartIndex, null);
			}
			break;
			
		case R.id.music_prev_btn :
						
			aniPrevView.setVisibility(View.VISIBLE);
    		aniPrevView.startAnimation(aniPrevSpread);
        	
			if ( currentList == null ) return;

			// Previous stops at index 0 without wrapping.
			if ( mStartIndex - 1 >= 0 ) {
        		mStartIndex--;
				playMusic(mStartIndex, null);
    		}				
			break;

		case R.id.music_repeat_mode :
						
			aniRepeatView.setVisibility(View.VISIBLE);
    		aniRepeatView.startAnimation(aniRepeatSpread);
        	
        	// Cycles 0, 1, 2, 3 and back to 0, e.g. pressing in repeat-all (3) switches to
        	// play-once (0) and turns folder play off.
        	mRepeatMode++;
        	if (mRepeatMode > 3)
        		mRepeatMode = 0;
        	
        	isFolderPlay = (mRepeatMode == 1 || mRepeatMode == 3);
			int drawID = -1;
        	switch(mRepeatMode)
        	{
            	case 0 : 
            		drawID = R.drawable.ic_music_once;
            		break;
        		
        		case 1 :
					drawID = R.drawable.ic_music_play_all_once;
        			break;
        		
        		case 2 :
                	drawID = R.drawable.ic_music_repeat;
        			break;
        		
        		case 3 :
					drawID = R.drawable.ic_music_repeat_all;
        			break;
        	}
			if ( drawID != -1 )
        		repeatMode.setImageResource(drawID);
        	break;

		default:
			break;
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Each button has its own Animation instance, loaded separately from the same resource, so
		// each animation maps to exactly one overlay view.
		ImageView view = aniMap.get(animation);
		if ( view != null )
			view.setVisibility(View.INVISIBLE);	
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * Registers the receivers, creates the player and adapter, finds the views and wires the
	 * listeners. The player and adapter exist before any listener or search can use them, and the
	 * notification channel is created here for API 26 and later.
	 */
	public void init_music_layout() {

		mediaButtonReceiver = new priorToAPI21_MedaButton_Receiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mediaButtonReceiver, 
				new IntentFilter("com.ipdisk.ralretec.mediabutton"));

		mMusicPlayer = new MediaPlayer();
		musicListAdapter = new listViewAdapter();
		color_code_normal =  Color.parseColor("#000000");
		color_code_selected = Color.parseColor("#d5e199");
		color_code_disabled = Color.parseColor("#acacac");

		// Decoded once; releaseMusicPlayer recycles it.
		mBitmap = BitmapFactory.decodeResource(this.getResources(), 
				R.drawable.album_img, null);

		music_layout = (LinearLayout) findViewById(R.id.music_layout);
		layout_folder_play_title = (LinearLayout) findViewById(R.id.layout_folder_play_title);

		music_icon = (ImageView) findViewById(R.id.music_icon);
		img_after_effect = (ImageView) findViewById(R.id.img_after_effect);
		// 50 dp converted to pixels with the screen density.
		ani_x_diff = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				50,
				getResources().getDisplayMetrics()
		);

		music_current_folder = (TextView) findViewById(R.id.music_currentFolder);
		music_full_path = (TextView) findViewById(R.id.current_music_parent_folder);
		elapsed_time = (TextView) findViewById(R.id.elapsed_time);
		play_time = (TextView) findViewById(R.id.play_time);
		currentProgress = (SeekBar) findViewById(R.id.music_progress);
		prevBtn = (ImageButton) findViewById(R.id.music_prev_btn);
		playStopBtn = (ImageButton) findViewById(R.id.music_goStop_btn);
		nextBtn = (ImageButton) findViewById(R.id.music_next_btn);
		displayMode = (ImageButton) findViewById(R.id.music_display_mode);
		repeatMode = (ImageButton) findViewById(R.id.music_repeat_mode);
		music_status = (TextView) findViewById(R.id.music_status);
		
		aniDisplayView = (ImageView) findViewById(R.id.music_display_ani);
		aniPrevView = (ImageView) findViewById(R.id.music_prev_ani);
		aniPlayView = (ImageView) findViewById(R.id.music_goStop_ani);
		aniNextView = (ImageView) findViewById(R.id.music_next_ani);		
		aniRepeatView = (ImageView) findViewById(R.id.music_repeat_ani);

		music_detail_frame = (FrameLayout) findViewById(R.id.music_detail_frame);
		music_lyrics_scroll = (ScrollView) findViewById(R.id.music_lyrics_scroll);
		music_lyrics = (TextView) findViewById(R.id.music_lyrics);
		music_detail_view = (LinearLayout) findViewById(R.id.music_detail);

		cardview_layout = (CardView) findViewById(R.id.cardview_layout);
		music_albumart = (ImageView) findViewById(R.id.music_albumart);
		music_detail_title = (TextView) findViewById(R.id.music_title);
		
		music_listView = (ListView) findViewById(R.id.music_list);
		// The adapter reads currentList directly, so every list change is followed by
		// notifyDataSetChanged.
		music_listView.setAdapter(musicListAdapter);
		
		music_detail_frame.setOnClickListener(this);
		music_lyrics.setOnClickListener(this);
		
		prevBtn.setOnClickListener(this);
		playStopBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);	
		repeatMode.setOnClickListener(this);			
		
		displayMode.setOnClickListener(this);

		aniDisplaySpread = AnimationUtils.loadAnimation(this, R.anim.music_btn_ani);
		aniPrevSpread = AnimationUtils.loadAnimation(this, R.anim.music_btn_ani);
		aniPlaySpread = AnimationUtils.loadAnimation(this, R.anim.music_btn_ani);
		aniNextSpread = AnimationUtils.loadAnimation(this, R.anim.music_btn_ani);
		aniRepeatSpread = AnimationUtils.loadAnimation(this, R.anim.music_btn_ani);
		
		aniDisplaySpread.setAnimationListener(this);
		aniPrevSpread.setAnimationListener(this);
		aniPlaySpread.setAnimationListener(this);
		aniNextSpread.setAnimationListener(this);
		aniRepeatSpread.setAnimationListener(this);		
		
		// each animation hides its own overlay view when it ends
		aniMap.clear();
		aniMap.put(aniDisplaySpread, aniDisplayView); 
		aniMap.put(aniPrevSpread, aniPrevView);
		aniMap.put(aniPlaySpread, aniPlayView);
		aniMap.put(aniNextSpread, aniNextView);
		aniMap.put(aniRepeatSpread, aniRepeatView);
		
		portrait_parent = (LinearLayout) findViewById(R.id.portrait_parent);
		landscape_parent = (LinearLayout) findViewById(R.id.landscape_parent);
		control_btn_layout = (LinearLayout) findViewById(R.id.control_btn_layout);
		seekbar_layout = (LinearLayout) findViewById(R.id.seekbar_layout);
		landscape_divider = (FrameLayout) findViewById(R.id.landscape_divider);
		
		// Only user drags seek, and only while a song is prepared; progress is in milliseconds
		// because onPrepared sets the maximum to the duration. updateInfo's setProgress arrives
		// with fromUser false and never seeks.
		currentProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				if ( mMusicPlayer == null )  return;				
				
				if (mlastErrorCode == ERR_SUCCESS && fromUser) {
					try {
						mMusicPlayer.seekTo(progress);
						playback_position = progress;		
					}
					catch (Exception ignored) {
					}
				}				
			}
		});
		
		// Runs on the main thread because the player was created here. It marks the song ready,
		// enables the controls, shows duration and lyrics, publishes metadata to the session,
		// posts the playing notification and starts the player. If focus is missing, playback
		// starts anyway and is paused ten milliseconds later.
		mMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
		{
            public void onPrepared(MediaPlayer mp) 
            {
				if ( mMusicPlayer == null ) return;

            	mlastErrorCode = ERR_SUCCESS;
            	music_status.setVisibility(View.INVISIBLE);
            	enableChildControl(true);
        		song_duration = mMusicPlayer.getDuration();            		
				play_time.setText(getFormattedTime(song_duration));
				
				playStopBtn.setImageResource(R.drawable.ic_music_pause);
				currentProgress.setMax(song_duration);

				// Without lyrics the lyrics view is hidden, so the previous song's text is never
				// shown for this one.
				if ( lyrics_text != null && lyrics_text.length() > 0 ) {
					music_lyrics.setText(lyrics_text);
					music_lyrics_scroll.scrollTo(0, 0);
				}
				else {
					music_lyrics_scroll.setVisibility(View.INVISIBLE);
				}
				
				if ( m_mediaSession != null ) {
					MediaMetadataCompat.Builder meta;
					meta = new MediaMetadataCompat.Builder();

					// A cleared list means a reset happened during preparation, so the method
					// returns before starting playback.
					if ( currentList == null ) return;
					String display_title = CurrentPlayMusicURI;
					
					if ( mCurrentAlbumart == null ) {
						meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mBitmap);
						music_albumart.setImageBitmap(mBitmap);
					}
					else {
						meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mCurrentAlbumart);
						music_albumart.setImageBitmap(mCurrentAlbumart);
					}

					if ( PlayArtist == null ) PlayArtist = "";
					if ( PlayAlbumName == null ) PlayAlbumName = "";
					
					// With a title tag the detail text is "Title\nArtist - Album"; empty artist or
					// album still leave the " - " separator.
					if ( PlayTitle != null && PlayTitle.length() > 0 ) {
						String detail_title = "";
						detail_title += PlayTitle;
						detail_title += "\n";
						detail_title += PlayArtist + " - " + PlayAlbumName;							
						music_detail_title.setText(detail_title);
					}

					// without a title tag the file name is shown instead
					if (PlayTitle != null && PlayTitle.length() > 0 )  {
						meta.putString(MediaMetadataCompat.METADATA_KEY_TITLE, PlayTitle);	
					}
					else {
						// Without a title tag the file name is used, e.g. "/music/a.mp3" gives
						// "a.mp3"; with a tag, display_title keeps the full path and that is what
						// mLastPlayingFileName stores.
						int pos = display_title.lastIndexOf(File.separator);
						if (pos != -1) {
							display_title = display_title.substring(pos + 1);
						}
	                	meta.putString(MediaMetadataCompat.METADATA_KEY_TITLE, display_title);
	                	music_detail_title.setText(display_title);
					}
					
					if (PlayArtist != null && PlayArtist.length() > 0 ) {
						meta.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, PlayArtist);
					}
											
					if (PlayAlbumName != null && PlayAlbumName.length() > 0 )
						meta.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, PlayAlbumName);

					meta.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,	song_duration);
					m_mediaSession.setMetadata(meta.build());
					
					if ( mLastPlayingFileName == null )
						mLastPlayingFileName = new StringBuilder(display_title);
					else {
						mLastPlayingFileName.setLength(0);
						mLastPlayingFileName.append(display_title);
					}

					updateNotiPlayInfo( NOTIFICAITON_PLAY, display_title ); 
				
					PlaybackStateCompat.Builder builder;						
					builder = new PlaybackStateCompat.Builder();
					builder.setActions(playStateCapabilities);
					builder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0, SystemClock.elapsedRealtime());
					m_mediaSession.setPlaybackState(builder.build());
				}
				
				pause_just_before_playing = false;
				
				// without audio focus playback starts and is paused right away
				if ( !mbHasAudioFocus || RequestAudioFocus() != AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) {
					pause_just_before_playing = true;
					
					Handler handle = new Handler(Looper.getMainLooper());
					handle.postDelayed(new Runnable() {
						@Override
						public void run() {
							pauseStream();
						}
					}, 10);
				}
				mMusicPlayer.start();
				updateHandler.removeCallbacks(updateInfo);
				// The first progress tick comes one second after starting.
				updateHandler.postDelayed(updateInfo, 1000);
            }
        });
		
		mMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
        	// Publishes a paused state, then either schedules failedDelay for a song that failed
        	// or moves on by repeat mode: the next index in folder play, index 0 at the end in
        	// repeat-all, the same song in repeat-one, and nothing in play-once.
        	public void onCompletion(MediaPlayer mp)            	 
        	{
				if ( mMusicPlayer == null) return;
				playStopBtn.setImageResource(R.drawable.ic_music_play);
            	PlaybackStateCompat.Builder builder;
				builder = new PlaybackStateCompat.Builder();
				builder.setActions(playStateCapabilities);
				builder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0, SystemClock.elapsedRealtime());
				// A NullPointerException here means the session is gone, and it is handled like a
				// failed song: failedDelay is queued and the rest is skipped.
				try {
					m_mediaSession.setPlaybackState(builder.build());
				}
				catch(NullPointerException ex)
				{
					mlastErrorCode = ERR_CANNOT_PLAY;
					updateHandler.removeCallbacks(failedDelay);
					updateHandler.postDelayed(failedDelay, 2000);
					return;
				}
                updateNotiPlayInfo(NOTIFICAITON_PAUSE, null);				        			            	

				// A failed song reaches completion too, because onError returns false, and it
				// waits two seconds before failedDelay skips on.
				if ( mlastErrorCode == ERR_CANNOT_PLAY )
				{
					updateHandler.removeCallbacks(failedDelay);
					updateHandler.postDelayed(failedDelay, 2000);
					return;
				}
				
				// Shows the full duration, since the last update tick may have run up to a second
				// before the end.
				elapsed_time.setText(getFormattedTime(song_duration));
				currentProgress.setProgress(song_duration);
				if ( currentList == null ) return;
				
				int startIdx = mStartIndex;
				int nextPos = currentList.size();
				if ( isFolderPlay ) {
					if ( mStartIndex + 1 <= currentList.size() - 1 ) {
		        		mStartIndex++;
		        		playMusic(mStartIndex, null);
					}
					else if ( mRepeatMode == 3 ) {
	            		mStartIndex = 0;
	            		playMusic(mStartIndex, null);
					}
				}
				else if ( mRepeatMode == 2 ) {
					playMusic(mStartIndex, null);
				}
			}
		});
		
		mMusicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
            // Marks the song as failed and enables the controls so the user can pick another.
            // Returning false makes the player call the completion listener, which schedules
            // failedDelay.
            public boolean onError(MediaPlayer aMp, int aWhat, int anExtra)
            {
            	if ( mMusicPlayer == null )
    				return true;
            
			    mlastErrorCode = ERR_CANNOT_PLAY;
			    enableChildControl(true);
            	music_status.setVisibility(View.INVISIBLE);	            	
			    return false;
            }
        });
		
		music_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{			
			public void onItemClick(AdapterView<?> av, View v, int position, long id)
			{
				// Rows exist only while currentList is non-null, because getCount returns 0
				// otherwise.
				if (position >= 0 && position <= currentList.size() - 1) {
					
					// Tapping the song that is already prepared does nothing; a failed or
					// unprepared song at the same index is prepared again.
					if ( mStartIndex == position && (mlastErrorCode == ERR_SUCCESS) )
						return;
					
					playMusic(position, null);
				}
			}
		});

		// Keeps the CPU awake while the player is playing.
		mMusicPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager notificationManager	= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				// Same channel id the API 26 branch of updateNotiPlayInfo builds with, so the
				// channel exists before the first notification.
				mChannel = new NotificationChannel("ipDISK_MusicChannel", "ipDISK_Music", NotificationManager.IMPORTANCE_LOW);
				mChannel.setDescription("musicPlayNoti");
				mChannel.setShowBadge(false);
				mChannel.enableVibration(false);
				notificationManager.createNotificationChannel(mChannel);
			}
		}
		
		IntentFilter intentFilter = new IntentFilter();
		// Noisy-audio broadcasts go to AudioChangeReceiver, which pauses playback.
		intentFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
		audio_change_receiver = new AudioChangeReceiver();
		registerReceiver(audio_change_receiver, intentFilter);
	}
}
