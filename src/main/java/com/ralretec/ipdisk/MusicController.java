/*
 * Plays audio tracks from local storage or from an FTP host, and drives the music panel's buttons,
 * seek bar, playlist, media session and notification. playMusic chooses the track source for each
 * mode. It then resets the MediaPlayer and sets its data source, either a local path, an HTTP
 * stream URL or a loopback relay URL, and hands off to MusicPrepareThread, which reads the tags
 * and calls prepareAsync. The onPrepared listener starts playback and publishes the metadata. The
 * completion listener either advances within currentList or pops the next folder from subDirStack.
 * FindSubFolder threads list folders in the background, push subfolders onto that stack and post
 * their results back through updateHandler. init_music_layout must run before any other method,
 * and releaseMusicPlayer tears everything down.
 */
package com.ralretec.ipdisk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralretec.ipdisk.manager.FTPManager;
import com.ralretec.ipdisk.util.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class MusicController implements View.OnClickListener, Animation.AnimationListener {
	/**
	 * Values held in mlastErrorCode. INIT is set while a track is being reset or prepared, SUCCESS
	 * is set by onPrepared, and CANNOT_PLAY is set by any failure. The play button, seek bar and
	 * completion listener each branch on these values.
	 */
	public final int ERR_INIT 				= 0;
	public final int ERR_SUCCESS 			= 1;
	public final int ERR_CANNOT_PLAY 		= 2;
	
	/**
	 * Operation codes accepted by opSubDirStack.
	 */
	private final int MODE_STACK_PUSH 		= 1;
	private final int MODE_STACK_POP 		= 2;
	private final int MODE_STACK_CLEAR 		= 3;
	
	private int mlastErrorCode 				= ERR_INIT;
	/**
	 * Index into currentList of the track that is playing or being prepared. The adapter
	 * highlights this row, and prev and next step it by one.
	 */
	private int mStartIndex 				= 0;
	/**
	 * Last position in milliseconds that the user dragged the seek bar to.
	 */
	private int playback_position 			= 0;
	
	/**
	 * Modes for updateNotiPlayInfo. PLAY shows the pause icon, PAUSE shows the play icon, and INIT
	 * shows the preparing text with the default art.
	 */
	private final int NOTIFICAITON_PLAY 	= 0;
	private final int NOTIFICAITON_PAUSE 	= 1;
	private final int NOTIFICATION_INIT 	= 2;
	
	public MainActivity this_context 		= null;
	
	/**
	 * Static so that the static pauseStream and resumeStream can reach it. It is created in
	 * init_music_layout, and releaseMusicPlayer releases it and sets it back to null.
	 */
	public static MediaPlayer mMusicPlayer 	= null;
	private RelativeLayout playerView 		= null;
	
	private TextView music_current_folder 	= null;	
	private TextView music_full_path 		= null;
	private TextView elapsed_time 			= null;
	private TextView play_time 				= null;
	private SeekBar currentProgress 		= null;
	private ImageButton prevBtn 			= null;
	/**
	 * Static for the same reason as mMusicPlayer, since pauseStream and resumeStream swap its
	 * icon.
	 */
	private static ImageButton playStopBtn 	= null;
	private ImageButton nextBtn 			= null;
	private ImageButton displayMode 		= null;
	private ImageButton repeatMode 			= null;
	private ImageButton closeBtn 			= null;
	private TextView music_status			= null;
	private Button subFolderPlay_Btn 		= null;
	
	LinearLayout music_detail_view 			= null;
	private ImageView music_albumart 		= null;
	TextView music_detail_title 			= null;
	
	private ListView music_listView 		= null;
	private listViewAdapter musicListAdapter= new listViewAdapter();
	/**
	 * Current playlist of full paths. It may be the same object as a list handed to playMusic or a
	 * search thread's findList, so clearing it in place also empties that list.
	 */
	ArrayList<String> currentList 			= null;
	private String ftpPath 					= null;
	/**
	 * Root folder that folder play (nInit 1 or 5 with a null list) searches first; it is set
	 * through setSeedFolder.
	 */
	private String SeedFolderPath 			= null;
	SessionThread session 					= null;
	int song_duration;

	/**
	 * Folders still waiting to be searched for the next-folder feature; the top entry is searched
	 * next. It is null after a clear until playMusic assigns a new Stack.
	 */
	private Stack<FolderData> subDirStack 	= null;
	/**
	 * Handler bound to the thread that constructs the controller. The search threads post their
	 * results here, and the progress timer and error retry run through it.
	 */
	final Handler updateHandler 			= new Handler();	
	
	private NanoHttpd mMusicRelayFtp 		= null;
	/**
	 * Folder list passed with the start request. It seeds subDirStack, and startFolderPlay removes
	 * folders from it once they are found empty.
	 */
	ArrayList<String> currentFolderList 	= null;
	FindSubFolder findSubFolderThread 		= null;
	FindSubFolder findForFolderPlayThread 	= null;
	/**
	 * Set once a track from a searched subfolder plays. While it is set, playMusic turns mode 2
	 * into mode 3.
	 */
	boolean playMusic_In_SubDir 			= false;
	/**
	 * True when playback began as a folder search from SeedFolderPath rather than from a given
	 * file list.
	 */
	boolean mbPlayFromFolder 				= false;
	/**
	 * When set, the next mode-5 call only reloads the start list and sets the data source, without
	 * preparing or playing. The completion path and startSubDirPlay set it in repeat mode 1.
	 */
	boolean bJustRefresh 					= false;
	/**
	 * Copy of the list playback started from. The player returns to it with mode 5 once
	 * subDirStack runs dry.
	 */
	private ArrayList<String> mStartLocationMusicList = null;
	/**
	 * Subfolders found inside the seed folder during a folder-play search. Mode 5 pushes them back
	 * so a return to the start revisits them first.
	 */
	private ArrayList<String> mFolderPlayStartFolderList = null;
	/**
	 * Maps each button animation to the overlay image it runs on, so onAnimationEnd can hide the
	 * right view.
	 */
	private HashMap<Animation, ImageView> aniMap = new HashMap<Animation, ImageView>();
	
	/**
	 * Tag values filled by MusicPrepareThread. Each new prepare resets them to empty; onPrepared
	 * and the notification fall back to the file name when the title is empty.
	 */
	private String PlayArtist 				= "";
	private String PlayTitle 				= "";
	private String PlayAlbumName 			= "";

	
	AudioManager audioManager;
	/**
	 * Listener passed with the audio focus request.
	 */
	AudioFocusHelper focusHelper = new AudioFocusHelper();
	
	public MusicController(MainActivity main) {
		this_context = main;
	}
	
	/**
	 * Every case only breaks, so gaining or losing audio focus leaves playback unchanged.
	 */
	public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				break;
				
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				break;
				
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS:
				break;
			}
		}
	}

	/**
	 * Acts only while the player is playing, so a second call is harmless. The phone listener uses
	 * this to pause on an incoming call.
	 */
	public static void pauseStream() {
		if (mMusicPlayer.isPlaying()) {
			playStopBtn.setImageResource(R.drawable.ic_music_play);
			mMusicPlayer.pause();
		}
	}

	/**
	 * Acts only while the player is stopped or paused, and swaps the button to the pause icon
	 * before starting.
	 */
	public static void resumeStream() {
		if (mMusicPlayer.isPlaying() == false) {
			playStopBtn.setImageResource(R.drawable.ic_music_pause);
			mMusicPlayer.start();
		}
	}
	
	public void setFtpPath(String path) {
		ftpPath = path;
	}
	
	public void setSeedFolder(String path) {
		SeedFolderPath = path;
	}
	
	/**
	 * Disabling the playlist also marks the controller as busy, because handleMediaButton ignores
	 * keys while the list is disabled.
	 */
	public void enableChildControl(boolean enabled) {
		currentProgress.setEnabled(enabled);
		prevBtn.setEnabled(enabled);
		playStopBtn.setEnabled(enabled);
		nextBtn.setEnabled(enabled);
		music_listView.setEnabled(enabled);
	}
	
	/**
	 * Maps hardware and notification media keys onto the same button handlers a tap would use.
	 * Keys are dropped while a track is being prepared or a folder is being searched, because the
	 * list is disabled then.
	 */
	public void handleMediaButton(int ctrlCode) {
		if (music_listView.isEnabled() == true) {
			switch (ctrlCode) {
			// All three play keys run the same toggle, since the notification sends
			// KEYCODE_MEDIA_PLAY in both the playing and the paused state.
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: 
			case KeyEvent.KEYCODE_MEDIA_PLAY: 
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				onClick(playStopBtn);
				break;
				
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				onClick(nextBtn);
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				onClick(prevBtn);
				break;
			}
		}
	}
	
	/**
	 * Creates a fresh MediaPlayer, binds every view of the panel and installs all listeners. Every
	 * other method assumes this has run, because they dereference these fields without checks.
	 */
	public void init_music_layout(RelativeLayout musicPlayerView) {
		bJustRefresh = false;
		mMusicPlayer = new MediaPlayer();
		// Default album art, shown whenever a track carries no embedded picture.
		mBitmap = BitmapFactory.decodeResource(this_context.getResources(), R.drawable.album_img, null);
		
		playerView = musicPlayerView;
		music_current_folder = (TextView) playerView.findViewById(R.id.music_currentFolder);
		music_full_path = (TextView) playerView.findViewById(R.id.current_music_parent_folder);
		elapsed_time = (TextView) playerView.findViewById(R.id.elapsed_time);
		play_time = (TextView) playerView.findViewById(R.id.play_time);
		currentProgress = (SeekBar) playerView.findViewById(R.id.music_progress);
		prevBtn = (ImageButton)playerView.findViewById(R.id.music_prev_btn);
		playStopBtn = (ImageButton)playerView.findViewById(R.id.music_goStop_btn);
		nextBtn = (ImageButton)playerView.findViewById(R.id.music_next_btn);
		closeBtn = (ImageButton)playerView.findViewById(R.id.music_close_btn);
		displayMode = (ImageButton)playerView.findViewById(R.id.music_display_mode);
		repeatMode = (ImageButton)playerView.findViewById(R.id.music_repeat_mode);
		subFolderPlay_Btn = (Button)playerView.findViewById(R.id.music_subdir_btn);
		music_status = (TextView) playerView.findViewById(R.id.music_status);
		
		// The sub-folder button is driven by both a tap (onClick toggles the mode) and a
		// horizontal fling (which sets the mode by direction).
		subFolderDetector = new GestureDetector(this_context, flingGestureListener);
		subFolderPlay_Btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return subFolderDetector.onTouchEvent(event);
			}
		});
		
		aniDisplayView = (ImageView)playerView.findViewById(R.id.music_display_ani);
		aniPrevView = (ImageView)playerView.findViewById(R.id.music_prev_ani);
		aniPlayView = (ImageView)playerView.findViewById(R.id.music_goStop_ani);
		aniNextView = (ImageView)playerView.findViewById(R.id.music_next_ani);
		aniRepeatView = (ImageView)playerView.findViewById(R.id.music_repeat_ani);

		music_detail_view = (LinearLayout) playerView.findViewById(R.id.music_detail);
		music_albumart = (ImageView) playerView.findViewById(R.id.music_albumart);
		music_detail_title = (TextView) playerView.findViewById(R.id.music_title);
		
		music_listView = (ListView)playerView.findViewById(R.id.music_list);
		music_listView.setAdapter(musicListAdapter);
			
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
		// Cleared first so a repeated init drops the entries for animations from the previous
		// call.
		aniMap.clear();
		aniMap.put(aniDisplaySpread, aniDisplayView);
		aniMap.put(aniPrevSpread, aniPrevView);
		aniMap.put(aniPlaySpread, aniPlayView);
		aniMap.put(aniNextSpread, aniNextView);
		aniMap.put(aniRepeatSpread, aniRepeatView);
		
		currentProgress.setOnSeekBarChangeListener( 
			    new SeekBar.OnSeekBarChangeListener() {
			        @Override
			        public void onStopTrackingTouch(SeekBar seekBar) {
			        }

			        @Override
			        public void onStartTrackingTouch(SeekBar seekBar) {
			        }

			        @Override
			        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
			            // Seeking is ignored until onPrepared has set ERR_SUCCESS, because the
			            // player has no duration before that.
			            if (mlastErrorCode == ERR_SUCCESS == false) return;
			            if ( fromuser )
						{
			                try {
			                	// Progress is in milliseconds, because onPrepared sets the bar's
			                	// max to the track duration.
			                	mMusicPlayer.seekTo(progress); 
			                	playback_position = progress;
			                } catch (Exception ex) {
			                }
						}
			        }
		        }
		);
		
		// Runs once prepareAsync finishes. It marks success, re-enables the controls, publishes
		// duration and tags, and then starts playback and the once-a-second progress timer.
		mMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {				
				mlastErrorCode = ERR_SUCCESS;
				music_status.setVisibility(View.INVISIBLE);
				enableChildControl(true);
				
				this_context.showTitleMusicPlayButton(true);
				
				// The call-state listener is registered here, so calls only pause playback once a
				// track has been prepared.
				TelephonyManager manager = (TelephonyManager) this_context.getSystemService(Context.TELEPHONY_SERVICE);
				manager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
				
				song_duration = mMusicPlayer.getDuration();
				play_time.setText(getFormattedTime(song_duration));
				playStopBtn.setImageResource(R.drawable.ic_music_pause);
				currentProgress.setMax(song_duration);
				
				if (this_context.m_mediaSession != null) {
					MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
					
					// Full path of the current track. It is trimmed to the name after the last
					// separator only when no tag title exists.
					String filename = currentList.get(mStartIndex);
					// Embedded art and tags come from MediaMetadataRetriever, which
					// MusicPrepareThread only uses on SDK 10 and above. Older devices always get
					// the default art.
					if (Build.VERSION.SDK_INT >= 10) {
						if (mCurrentAlbumart == null) {
							metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mBitmap);
							music_albumart.setImageBitmap(mBitmap);
						} else {
							metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mCurrentAlbumart);	
							music_albumart.setImageBitmap(mCurrentAlbumart);
						}
						if (PlayArtist == null) PlayArtist = "";
						if (PlayAlbumName == null) PlayAlbumName = "";
						// The detail view shows the title and then a second line with artist and
						// album. For example, the tags "Song", "Band" and "LP" give "Song\nBand -
						// LP"; a missing artist or album shows as an empty side of the " - ".
						if (PlayTitle != null && PlayTitle.length() > 0) {
							String DetailText = "";
							DetailText += PlayTitle;
							DetailText += "\n";
							DetailText += PlayArtist + " - " + PlayAlbumName;
							music_detail_title.setText(DetailText);
						}
					} else {
						metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mBitmap);
						music_albumart.setImageBitmap(mBitmap);
					}
					
					if (PlayTitle != null && PlayTitle.length() > 0) {
						metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, PlayTitle);
					} else {
						// With no tag title, "/music/rock/a.mp3" is shown as "a.mp3", and that
						// name also becomes the session title.
						int lastIndexPos = filename.lastIndexOf(File.separator);
						if (lastIndexPos != -1) {
							filename = filename.substring(lastIndexPos + 1);
						}
						metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, filename);
						music_detail_title.setText(filename);
					}

					if (PlayArtist != null && PlayArtist.length() > 0) {
						metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, PlayArtist);
					}
					
					if (PlayAlbumName != null && PlayAlbumName.length() > 0) {
						metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, PlayAlbumName);
					}
					
					this_context.m_mediaSession.setMetadata(metadata.build());
					
			        // The file name is kept in mLastPlayingFileName, because later play and pause
			        // notifications pass null and fall back to it.
			        if (Build.VERSION.SDK_INT >= 14) {
						if (mLastPlayingFileName == null) {
							mLastPlayingFileName = new StringBuilder(filename);
						} else {
							mLastPlayingFileName.setLength(0);
							mLastPlayingFileName.append(filename);
						}
						updateNotiPlayInfo(NOTIFICAITON_PLAY, filename);
					}
					
					// The session advertises the play, pause and skip actions and reports
					// STATE_PLAYING from position 0.
					PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder();
			        state.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
			        		| PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
			        		| PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
			        state.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0, SystemClock.elapsedRealtime());
			        this_context.m_mediaSession.setPlaybackState(state.build());
				}
				
				mMusicPlayer.start(); 
				
				// Removing any pending updateInfo before posting keeps a single one-second timer
				// loop running.
				updateHandler.removeCallbacks(updateInfo);
				updateHandler.postDelayed(updateInfo, 1000);
			}});

		// Reached on normal end of track and also after an error, because onError returns false
		// and the player then calls this listener.
		mMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playStopBtn.setImageResource(R.drawable.ic_music_play);
				PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder();
				state.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
						| PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
						| PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
				state.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0, SystemClock.elapsedRealtime());
				this_context.m_mediaSession.setPlaybackState(state.build());
				
				if (Build.VERSION.SDK_INT >= 14) {
					updateNotiPlayInfo(NOTIFICAITON_PAUSE, null);
				}
					
				// After a failed track, failedDelay moves on after 2 seconds, so a run of
				// unplayable files does not loop instantly.
				if (mlastErrorCode == ERR_CANNOT_PLAY) {
					updateHandler.removeCallbacks(failedDelay);
					updateHandler.postDelayed(failedDelay, 2000); // 재생 에러이면 
											
				} else { 
					elapsed_time.setText(getFormattedTime(song_duration));
					currentProgress.setProgress(song_duration);
					
					// At the last track with next-folder play on in repeat mode 1 or 3, the next
					// pending folder is searched. Its result arrives later through
					// startSubDirPlay.
					if (isSubfolderPlay) {
						if ( mStartIndex + 1 > currentList.size() - 1 && ( mRepeatMode == 1 || mRepeatMode == 3 ) ) {
							if (findSubFolderThread != null) {
								findSubFolderThread.bCanceled = true;
								findSubFolderThread.disconnect();
								findSubFolderThread = null;
							}
							// An empty stack (or a null one) returns null here and falls through
							// to the start-location branch.
							FolderData data = opSubDirStack(MODE_STACK_POP, null);					
							if (data != null) {
								music_status.setVisibility(View.VISIBLE);
								enableChildControl(false);
								findSubFolderThread = new FindSubFolder(data.currentPath, false);
								findSubFolderThread.start();
								return;
							} else {
								// Once every folder is done, the player returns to the start list
								// with mode 5. In repeat mode 1 it only reloads that list without
								// playing; in mode 3 it plays the list's first track again.
								if (mStartLocationMusicList != null) {
									if (mRepeatMode == 1) {
										bJustRefresh = true;
									}
									
									playMusic(5, 0, mStartLocationMusicList, currentFolderList, mbIsNetwork);
									
									return;
								}
							}
						}
					}
					
					// Folder play (repeat modes 1 and 3) steps to the next index. Only mode 3
					// wraps from the last track back to index 0.
					if (isFolderPlay) {
						if (mStartIndex + 1 <= currentList.size() - 1) {
							mStartIndex++;
							playMusic(2, mStartIndex, null, null, mbIsNetwork);
						} else if (mRepeatMode == 3) {
							mStartIndex = 0;
							playMusic(2, mStartIndex, null, null, mbIsNetwork);
						} else {
							this_context.showTitleMusicPlayButton(false);
						}
					} else {
						// Without folder play, only repeat-one (mode 2) restarts the same index;
						// any other mode stops and hides the title play button.
						if (mRepeatMode == 2) {
							playMusic(2, mStartIndex, null, null, mbIsNetwork);
						} else {
							this_context.showTitleMusicPlayButton(false);
						}
					}
				}
			}});

		// Marks the failure and re-enables the controls. Returning false makes the player call the
		// completion listener, which schedules failedDelay.
		mMusicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {					
				mlastErrorCode = ERR_CANNOT_PLAY;
				enableChildControl(true);
				
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					break;

				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					break;

				case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
					break;

				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					break;

				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
					break;
				default:
					break;
				}
				music_status.setVisibility(View.INVISIBLE);
				return false;
			}});
		
		// The position is checked against currentList before playing the tapped row with mode 2.
		music_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> par, View v, int pos, long id) {
				if (pos >= 0 && pos <= currentList.size() - 1)
				{
					playMusic(2, pos, null, null, mbIsNetwork);
				}
			}});
		
        // 재생 중 CPU 유지
        mMusicPlayer.setWakeMode(this_context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        
        // The FTP keep-alive session runs only under the same Login settings that select direct
        // HTTP streaming in playMusic.
        if (Login.nUrl_input_type == 0 && Login.bNeedFTP_Relay_Streaming == false) {
			session = new SessionThread();	
			session.start();
        }
	}
	
	/**
	 * All subDirStack access goes through this synchronized method, because FindSubFolder threads
	 * push from the background while the UI thread pops and clears. It returns the popped folder
	 * only for POP on a non-empty stack; every other case returns null.
	 */
	private synchronized FolderData opSubDirStack(int mode, FolderData data)
	{
		FolderData popData = null;

		if (subDirStack == null) return null;
		
		switch (mode)
		{
		case MODE_STACK_PUSH:
			
			subDirStack.push(data);
			
			break;
		case MODE_STACK_POP:
			
			if (subDirStack.empty() == false)
			{	
				popData = subDirStack.pop();	
			}
			
			break;
		// CLEAR also drops the stack itself, so later pushes and pops do nothing until playMusic
		// assigns a new Stack.
		case MODE_STACK_CLEAR:
			subDirStack.clear();
			subDirStack = null;
			break;
			
			default:
				break;
		}
		return popData;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	/**
	 * Each button tap shows an overlay image and animates it; the animation's end hides that
	 * overlay again.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		ImageView v;
		v = aniMap.get(animation);
		if (v != null) {
			v.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	
	/**
	 * Runs for taps and also for media keys forwarded by handleMediaButton; each button is
	 * identified by its view id.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId())
		{
		case R.id.music_close_btn:
		{
			this_context.showRightSlidingPannel(false, 1);
			break;
			
		}
		case R.id.music_subdir_btn:
		{
			// Toggles next-folder play and shows its on or off background.
			isSubfolderPlay = !isSubfolderPlay ? true : false;
			subFolderPlay_Btn.setBackgroundResource(isSubfolderPlay ? R.drawable.ic_sub_play_on : R.drawable.ic_sub_play_off);
			
			break;
		}
		case R.id.music_display_mode:
		{
			aniDisplayView.setVisibility(View.VISIBLE);
			aniDisplayView.startAnimation(aniDisplaySpread);
			
			// Switches between the playlist and the album-art detail view; exactly one of the two
			// is visible.
			mbIsListMode = !mbIsListMode;
			displayMode.setImageResource(mbIsListMode ? R.drawable.ic_music_mode_icon : R.drawable.ic_music_mode);
			if (mbIsListMode) {
				music_detail_view.setVisibility(View.INVISIBLE);
				music_listView.setVisibility(View.VISIBLE);
			} else {
				music_listView.setVisibility(View.INVISIBLE);
				music_detail_view.setVisibility(View.VISIBLE);
			}
			
			break;
		}
		case R.id.music_prev_btn:
			aniPrevView.setVisibility(View.VISIBLE);
			aniPrevView.startAnimation(aniPrevSpread);
			// Previous steps back only while the index is above 0. There is no wrap and no return
			// to an earlier folder.
			if (currentList != null)
			{	
				if ( mStartIndex - 1 >= 0 )
				{
					mStartIndex--;
					playMusic(2, mStartIndex, null, null, mbIsNetwork);
				}
			}
			
			break;
		case R.id.music_goStop_btn:
			aniPlayView.setVisibility(View.VISIBLE);
			aniPlayView.startAnimation(aniPlaySpread);
			// Pauses while playing. Otherwise it resumes a prepared track, or retries the current
			// index when the last attempt failed or never finished preparing.
			if (mMusicPlayer.isPlaying())
			{
				playStopBtn.setImageResource(R.drawable.ic_music_play);
				mMusicPlayer.pause();
				this_context.showTitleMusicPlayButton(false);
				
				if (Build.VERSION.SDK_INT >= 14) {
					updateNotiPlayInfo(NOTIFICAITON_PAUSE, null);
				}
				PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder();
				state.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
						| PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
						| PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
				state.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0, SystemClock.elapsedRealtime());
				this_context.m_mediaSession.setPlaybackState(state.build());
			}
			else
			{
				// Only a successfully prepared player can simply be started. In the INIT or
				// CANNOT_PLAY state, the track is loaded again through playMusic.
				if (mlastErrorCode == ERR_SUCCESS) 
				{
					playStopBtn.setImageResource(R.drawable.ic_music_pause);
					mMusicPlayer.start();
					updateHandler.post(updateInfo);
					this_context.showTitleMusicPlayButton(true);
					if (Build.VERSION.SDK_INT >= 14) {
						updateNotiPlayInfo(NOTIFICAITON_PLAY, null);
					}
					PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder();
					state.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
							| PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
							| PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
					state.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0, SystemClock.elapsedRealtime());
					this_context.m_mediaSession.setPlaybackState(state.build());
				}
				else 
				{
					// The retry requires a non-empty list and an index within it, so a tap with
					// nothing loaded does nothing.
					if (currentList != null 
							&& currentList.size() > 0
							&& mStartIndex >= 0 
							&& mStartIndex <= currentList.size() - 1)
					{
						playMusic(2, mStartIndex, null, null, mbIsNetwork);
					}
				}
			}
			break;
		// Next advances within the list. At the last track it moves on to the next pending folder
		// only when next-folder play is on; otherwise it does nothing.
		case R.id.music_next_btn:
			aniNextView.setVisibility(View.VISIBLE);
			aniNextView.startAnimation(aniNextSpread);
			if (currentList != null)
			{
				if ( mStartIndex + 1 <= currentList.size() - 1 )
				{
					mStartIndex++;		
					playMusic(2, mStartIndex, null, null, mbIsNetwork);
				}
				else
				{
					// 다음폴더 재생이 켜져있고, 마지막곡이면
					if (isSubfolderPlay && mStartIndex + 1 > currentList.size() - 1)
					{
						if (findSubFolderThread != null) {
							findSubFolderThread.bCanceled = true;
							findSubFolderThread.disconnect();
							findSubFolderThread = null;
						}
						FolderData data = opSubDirStack(MODE_STACK_POP, null);
						if (data != null) 
						{
							// The player is stopped and reset so the old track does not keep
							// playing while the background search runs.
							if (mMusicPlayer.isPlaying()) mMusicPlayer.stop();
							mMusicPlayer.reset();
							music_status.setVisibility(View.VISIBLE);
							enableChildControl(false);
							findSubFolderThread = new FindSubFolder(data.currentPath, false);
							findSubFolderThread.start();
						} else {
							// Unlike the completion path, a manual next never sets bJustRefresh,
							// so returning to the start list always plays.
							if (mStartLocationMusicList != null) {
								playMusic(5, 0, mStartLocationMusicList, currentFolderList, mbIsNetwork);
							}
						}
					}
				}
			}
			break;
		// Cycles the repeat mode 0, 1, 2, 3, then back to 0. Modes 1 and 3 switch on folder play;
		// modes 0 and 2 switch it off.
		case R.id.music_repeat_mode:
			aniRepeatView.setVisibility(View.VISIBLE);
			aniRepeatView.startAnimation(aniRepeatSpread);
			mRepeatMode++;
			if (mRepeatMode > 3) mRepeatMode = 0;
			isFolderPlay = ( (mRepeatMode == 1) || (mRepeatMode == 3) ) ? true : false;
			int resId;
			switch (mRepeatMode) {
			case 0: // no repeat
				resId = R.drawable.ic_music_once;
				break;
			case 1: // play in folder
				resId = R.drawable.ic_music_folder;
				break;
			case 2: // repeat one
				resId = R.drawable.ic_music_repeat;
				break;
			case 3: // repeat all
				resId = R.drawable.ic_music_repeat_all;
				break;
			default:
				resId = R.drawable.ic_music_once;
				break;
			}
			
			repeatMode.setImageResource(resId);
			
			break;
		}
	}
	
	/**
	 * A fling to the right turns next-folder play on and a fling to the left turns it off. A fling
	 * with no horizontal travel is not consumed.
	 */
	GestureDetector.SimpleOnGestureListener flingGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;
			
			float diff =  e2.getX() - e1.getX();
			
			if (diff < 0) {
				isSubfolderPlay = false;
			} else if (diff == 0) {
				return result;
			} else {
				isSubfolderPlay = true;
			}
			
			subFolderPlay_Btn.setBackgroundResource(isSubfolderPlay ? R.drawable.ic_sub_play_on : R.drawable.ic_sub_play_off);
			result = true;
			
			return result;
		}
	};
	GestureDetector subFolderDetector;
	boolean isSubfolderPlay = false;
	ImageView aniPlayView;
	ImageView aniDisplayView;
	ImageView aniPrevView;
	ImageView aniNextView;
	ImageView aniRepeatView;
	Animation aniDisplaySpread;
	Animation aniPrevSpread;
	Animation aniPlaySpread;
	Animation aniNextSpread;
	Animation aniRepeatSpread;
	/**
	 * Starts true to match the initial repeat mode of 1.
	 */
	boolean isFolderPlay = true;
	boolean mbIsNetwork = false;
	boolean mbIsListMode = true;
	/**
	 * Repeat mode: 0 plays once, 1 plays through the folder, 2 repeats one track, 3 repeats all.
	 */
	int mRepeatMode = 1;	
	/**
	 * Cached child views of one playlist row, stored as the row's tag.
	 */
	public class viewHolder {
        public TextView  filename;
        public ImageView icon;
    }
	/**
	 * Shows currentList as rows named by the file's last path part, with the row at mStartIndex
	 * marked as playing.
	 */
	public class listViewAdapter extends BaseAdapter {
		public int getCount() {
			// A null list counts as empty, so the list view can be refreshed after a reset clears
			// it.
			return (currentList != null) ? currentList.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			viewHolder holder;

			View v = convertView;
			// A row is inflated only when no recycled view is offered; recycled rows reuse the
			// holder from their tag.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) this_context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.music_list_item, null);
				holder = new viewHolder();				
				holder.filename = (TextView) v.findViewById(R.id.listitem_filename);
				holder.icon = (ImageView)v.findViewById(R.id.listitem_img);
				v.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			
			// Rows alternate backgrounds by position. Position 0 gets the odd drawable and
			// position 1 the even one, unless the row is the current track, which gets the
			// highlight colour instead.
			int resId = R.drawable.music_listitem_odd;
			if ( (position + 1) % 2 == 0 ) {
				resId = R.drawable.music_listitem_even;
			}
			
			if (mStartIndex == position) {
				v.setBackgroundColor(Color.parseColor("#d5e199"));
			}
			else {
				v.setBackgroundResource(resId);
			}
			
			if (mStartIndex == position) {
				holder.icon.setImageResource(R.drawable.ic_music_list_playing);
			} else {
				holder.icon.setImageResource(R.drawable.ic_music_list);
			}
					
			String title = currentList.get(position);
			// A path with no separator gives index -1, so the + 1 keeps the whole string.
			title = title.substring(title.lastIndexOf(File.separator) + 1);
			holder.filename.setText(title);

			return v;
		}
	}
	
    /**
     * Scrolls the playlist only when the current row sits at or past the first or last visible
     * row. This avoids jumping when the row is already well inside the view.
     */
    public void focusPlayList()
    {
		int firstVisible = music_listView.getFirstVisiblePosition();
		int lastVisible = music_listView.getLastVisiblePosition();
		if (mStartIndex <= firstVisible 
				|| mStartIndex >= lastVisible)
		{
			music_listView.setSelection(mStartIndex);
		}
    }
	
	/**
	 * One pending folder path for subDirStack.
	 */
	private class FolderData {
		
		FolderData(String seedPath) {
			currentPath = seedPath;
		}
		
		boolean bSearched = false;
		String currentPath;
	}
	
	/**
	 * Claims media buttons and transport controls for the session, installs SessionCallback and
	 * marks the session active in the playing state. It runs once, on the first playMusic that
	 * needs audio focus.
	 */
	private void setIpDISK_bluetooth() {	
		if (this_context.m_mediaSession != null) {
			this_context.m_mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
					| MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
			this_context.m_mediaSession.setCallback(new SessionCallback());
			PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder();
			state.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
					| PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
					| PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
			state.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0, SystemClock.elapsedRealtime());
			this_context.m_mediaSession.setPlaybackState(state.build());
			this_context.m_mediaSession.setActive(true);
		}
	}
	
	/**
	 * Routes media-button intents from the session into handleMediaButton.
	 */
	public class SessionCallback extends MediaSessionCompat.Callback {
		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
				KeyEvent event = (KeyEvent)mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// Only the key-up half of each press is handled, so one press toggles once rather
				// than twice.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					handleMediaButton(event.getKeyCode());	
				}
			}
			return super.onMediaButtonEvent(mediaButtonIntent);
		}

		@Override
		public void onPlay() {
		}

		@Override
		public void onSkipToNext() {
		};

		@Override
		public void onSeekTo(long pos) {
			
		};

		@Override
		public void onSkipToPrevious() {
		};
	}
	
	/**
	 * Builds the broadcast that a notification action sends, which is a media-button intent
	 * limited to this package and carrying a key-up event.
	 */
	public static PendingIntent getActionIntent(Context context, int mediaKeyEvent) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setPackage(context.getPackageName());
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, mediaKeyEvent));
		// The key code doubles as the request code, so the prev, play and next intents stay
		// distinct PendingIntents.
		return PendingIntent.getBroadcast(context, mediaKeyEvent, intent, 0);
	}
	
	/**
	 * Loads and prepares one track; nInit selects how the playlist is chosen. With 1, a fresh
	 * start clears all start-location state. With 5, playback returns to the start list. With
	 * either, a null list starts a folder search from SeedFolderPath instead. With 2, the function
	 * plays an index in the current list. With 3, it plays from a searched subfolder's list, or
	 * within it when list is null. Playback itself begins later in onPrepared.
	 */
	public void playMusic(int nInit, int startMusicIndex, ArrayList<String>list, ArrayList<String>folderList, boolean bNetwork)			
	{
		// Runs only while the activity asks for audio focus. It clears old notifications, requests
		// focus and sets up the media session, then clears the flag so later calls skip this.
		if (this_context.needAudiofocus) {
			notificationManager = NotificationManagerCompat.from(this_context.getApplicationContext());
			notificationManager.cancelAll();
			audioManager = (AudioManager) this_context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.requestAudioFocus(focusHelper, AudioManager.STREAM_MUSIC,
	                AudioManager.AUDIOFOCUS_GAIN);
			setIpDISK_bluetooth();
			this_context.needAudiofocus = false;
		}
		
		mlastErrorCode = ERR_INIT;
		music_status.setText(R.string.music_status_preparing);
		
		// While playing inside a searched subfolder, a plain index request takes the mode-3 path,
		// which keeps playMusic_In_SubDir set.
		if (playMusic_In_SubDir == true && nInit == 2) {
			nInit = 3;
		}

		if ( nInit == 1 || nInit == 5)
		{
			if (nInit == 1) {
				playMusic_In_SubDir = false;
				mbPlayFromFolder = false;
				if (mStartLocationMusicList != null && mStartLocationMusicList.isEmpty() == false) {
					mStartLocationMusicList.clear();
				}
				mStartLocationMusicList = null;
				if (mFolderPlayStartFolderList != null && mFolderPlayStartFolderList.isEmpty() == false) {
					mFolderPlayStartFolderList.clear();
				}
				mFolderPlayStartFolderList = null;
			}
			// A null list means folder play. After a full reset, pending folders are stacked and a
			// search of SeedFolderPath starts; nothing plays until startFolderPlay handles the
			// result.
			if (list == null) {
				mFolderPlayStartFolderList = new ArrayList<String>();
				mFolderPlayStartFolderList.clear();
				music_status.setVisibility(View.VISIBLE);
				mbPlayFromFolder = true;
				mbIsNetwork = bNetwork;
				resetMusicPlayer();
				music_detail_title.setText("");
				// The seed path is split at its last slash into parent and folder label. For
				// example, "/music/rock" shows "/music" and "rock".
				int pos = SeedFolderPath.lastIndexOf("/");
				if (pos != -1) {
					music_full_path.setText(SeedFolderPath.substring(0, pos));
					music_current_folder.setText(SeedFolderPath.substring(pos + 1));
				}
				currentFolderList = folderList;
				opSubDirStack(MODE_STACK_CLEAR, null);
				
				if (currentFolderList.size() > 0) {		
					subDirStack = new Stack<FolderData>();
					// Folders are pushed in reverse so the first listed is popped first, and the
					// seed folder is skipped because it is searched directly.
					for (int i = currentFolderList.size() - 1; i >= 0; i--) {
						if (currentFolderList.get(i).equals(SeedFolderPath) == true) {
						} else {
							FolderData data = new FolderData(currentFolderList.get(i));
							subDirStack.push(data);
						}
					}
				} 
				music_status.setVisibility(View.VISIBLE);
				enableChildControl(false);
				findForFolderPlayThread = new FindSubFolder(SeedFolderPath, true);
				findForFolderPlayThread.start();
				// Returns before the common player setup, since the search thread's callback calls
				// playMusic again with mode 3.
				return;

			} else {
				// Any running search is cancelled so its late result cannot replace this playlist.
				if (findSubFolderThread != null) {
					findSubFolderThread.bCanceled = true;
					findSubFolderThread.disconnect();
					findSubFolderThread = null;
				}
				if (findForFolderPlayThread != null) {
					findForFolderPlayThread.bCanceled = true;
					findForFolderPlayThread.disconnect();
					findForFolderPlayThread = null;
				}
				
				mbIsNetwork = bNetwork;
				currentList = list;
				// The start list is copied string by string, because resetMusicPlayer and
				// releaseMusicPlayer clear currentList in place.
				if (nInit == 1) {
					mStartLocationMusicList = new ArrayList<String>();
					for (int count = 0; count < currentList.size(); count++) {
						mStartLocationMusicList.add(new String(currentList.get(count)));
					}
				}
				currentFolderList = folderList;
				opSubDirStack(MODE_STACK_CLEAR, null);
				subDirStack = new Stack<FolderData>();		
				// The displayed path is the folder two levels above the file. For
				// "/music/rock/a.mp3", the parts are "", "music", "rock" and "a.mp3"; realLength
				// is 3, validRange is 2, and the result is "/music". Paths with two or fewer named
				// parts show "/".
				String upperFolder = currentList.get(startMusicIndex);
				String[] pathComponent = upperFolder.split("/");
				int realLength = 0;
				int firstValidIndex = -1;
				int i;
				StringBuilder path = new StringBuilder("");
				for (i = 0; pathComponent != null && i < pathComponent.length; i++) {
					if (pathComponent[i].length() > 0) {
						if (firstValidIndex == -1) {
							firstValidIndex = i;
						}
						realLength++;
					}
				}
				if (realLength > 2) {
					int validRange = pathComponent.length - 2;
					for (i = firstValidIndex; i < validRange; i++) {
						if (i == firstValidIndex) path.append("/");
						path.append(pathComponent[i]);	
						if (i < validRange - 1) {
							path.append("/");	
						}
					}
					music_full_path.setText(path.toString());
				} else {
					music_full_path.setText("/");
				}
				
				// On a return to the start of a folder play, the seed folder is left out. The
				// subfolders found inside it are then pushed on top, so they are searched before
				// the other listed folders.
				if (currentFolderList.size() > 0) {		
					for (i = currentFolderList.size() - 1; i >= 0; i--) {
						if ( mbPlayFromFolder == false 
								|| nInit != 5 
								|| currentFolderList.get(i).equals(SeedFolderPath) == false) {
							FolderData data = new FolderData(currentFolderList.get(i));				
							subDirStack.push(data);
						} else {
						}
					}
					
					if ( mbPlayFromFolder == true 
							&& nInit == 5 
							&& mFolderPlayStartFolderList != null 
							&& mFolderPlayStartFolderList.size() > 0 ) {
						for (i = mFolderPlayStartFolderList.size() - 1; i >= 0; i--) {
							FolderData data = new FolderData(mFolderPlayStartFolderList.get(i));				
							subDirStack.push(data);
						}
					}
				} 

			}
		}
		else
		{ 
			// Mode 2 stops early on an empty or missing playlist.
			if (nInit == 2) {
				if (currentList == null || currentList.size() <= 0) return;
				
			} else if (nInit == 3) {
				playMusic_In_SubDir = true;
				if (list != null) {
					currentList = list;
					String changePath = currentList.get(startMusicIndex);
			        String [] pathComponent = changePath.split("/");
					int realLength = 0;
					int firstValidIndex = -1;
					StringBuilder path = new StringBuilder("");
					int i;
					for (i = 0; pathComponent != null && i < pathComponent.length; i++) {
						if (pathComponent[i].length() > 0) {
							if (firstValidIndex == -1) {
								firstValidIndex = i;
							}
							realLength++;
						}
					}
					if (realLength > 2) {
						int validRange = pathComponent.length - 2;
						for (i = firstValidIndex; i < validRange; i++) {
							if (i == firstValidIndex) path.append("/");
							path.append(pathComponent[i]);	
							if (i < validRange - 1) {
								path.append("/");	
							}
						}
						music_full_path.setText(path.toString());
					} else {
						music_full_path.setText("/");
					}
				}
			}
		}
			
		// Steps shared by all modes: disable the controls, set the index, stop both timers and
		// redraw the list with the new highlight.
		playStopBtn.setImageResource(R.drawable.ic_music_play);
		enableChildControl(false);
		mStartIndex = startMusicIndex; // 시작할 뮤직 인덱스 설정
		updateHandler.removeCallbacks(failedDelay);
		updateHandler.removeCallbacks(updateInfo);
		musicListAdapter.notifyDataSetChanged();
		
        // reset returns the player to its idle state, which setDataSource requires.
        if (mMusicPlayer.isPlaying()) mMusicPlayer.stop();
        mMusicPlayer.reset();
        
        // Index moves only scroll when the row is off-screen. A new list jumps straight to the
        // starting row.
        if (nInit == 2) {
        	focusPlayList();
        } else if (nInit == 3) {
        	if (list == null) {
        		focusPlayList();
        	}
        } else {
        	music_listView.setSelection(mStartIndex);
        }
        
		song_duration = 0;
		currentProgress.setProgress(0);
		elapsed_time.setText("00:00");
		play_time.setText("00:00");

		String musicFilePath = currentList.get(mStartIndex);
		int lastIndexPos = musicFilePath.lastIndexOf(File.separator);
		music_detail_title.setText("");
		music_albumart.setImageBitmap(mBitmap);
		updateNotiPlayInfo(NOTIFICATION_INIT, null);
		// The previous track's art is recycled here; MusicPrepareThread decodes the new one.
		if (mCurrentAlbumart != null && mCurrentAlbumart.isRecycled() == false) {
			mCurrentAlbumart.recycle();
			mCurrentAlbumart = null;
		}
		mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);	
		try {
			if (mbIsNetwork) {
				music_status.setVisibility(View.VISIBLE);
				StringBuilder filePath = new StringBuilder("/");
				
				try {
					// The folder label is the name between the last two slashes. For example,
					// "/music/rock/a.mp3" shows "rock", "rock/a.mp3" shows "rock", and a path
					// whose only slash is at index 0 shows "/".
					if (musicFilePath.lastIndexOf("/") > 0) {
						int start = -1;
						int end = -1;
						for (int i = musicFilePath.length() - 1; i >= 0; i--) {
							if (end == -1 && musicFilePath.charAt(i) == '/') {
								end = i;
							} else if (end != -1 && musicFilePath.charAt(i) == '/') {
								start = i;
								break;
							}
						}
						String curPath;
						if (start == -1) {
							curPath = musicFilePath.substring(0, end);
						} else {
							curPath = musicFilePath.substring(start + 1, end);
						}
						music_current_folder.setText(curPath);
					} else {
						music_current_folder.setText("/");
					}
					
					// Each named path part is UTF-8 URL-encoded, with "+" turned into "%20"
					// because URLEncoder writes spaces as "+". For example, "/My Music/a b.mp3"
					// becomes "/My%20Music/a%20b.mp3".
					String [] split = musicFilePath.split("/");
					if(split != null)
					{
						for(int i=0; i < split.length; i++)
						{
							if (split[i].length() > 0) {
								filePath.append(URLEncoder.encode(split[i], "utf-8").replace("+", "%20"));
								if (i < split.length - 1) filePath.append("/");
							}
						}
					}
				} catch (Exception ex) {
					mlastErrorCode = ERR_CANNOT_PLAY;
					music_status.setVisibility(View.INVISIBLE);
					enableChildControl(true);
					return;
				}
				
                boolean bHTTPServerEnabled = false;
                // Under the Login settings that start SessionThread, the track is streamed over
                // HTTP. Any other setting goes through the loopback relay.
                if (Login.nUrl_input_type == 0 && Login.bNeedFTP_Relay_Streaming == false) bHTTPServerEnabled = true;
				if (bHTTPServerEnabled)
				{
					// The two stored preference values form the URL prefix and the segment after
					// "/httpstream/", followed by the encoded file path.
					String [] aalist = new String[] {"streampath", "userId"};
					aalist = Utils.getPreferences(this_context, "IpDisk", aalist);
					StringBuilder ab = new StringBuilder(aalist[0]);
					ab.append("/httpstream/").append(aalist[1]); 
					ab.append(filePath);
					mMusicPlayer.setDataSource(ab.toString()); 
					CurrentPlayMusicURI = ab.toString();
					
					
					
				} // Relay FTP
				else
				{
					// The relay is started once and reused for later tracks until
					// releaseMusicPlayer stops it.
					if (mMusicRelayFtp == null) { 
	    				mMusicRelayFtp = new NanoHttpd();
	        			mMusicRelayFtp.startServer(false);
	    			} 
	    			
	    			// A port of -1 means the relay did not start. It is dropped so the next track
	    			// tries a new one, and this track fails.
	    			if (mMusicRelayFtp != null && mMusicRelayFtp.m_serverPort != -1) { // FTP 서버에서 받아옴
	    				StringBuilder relayURL = new StringBuilder("http://127.0.0.1:" + mMusicRelayFtp.m_serverPort);   			
		    			relayURL.append(filePath);
		    			mMusicPlayer.setDataSource(relayURL.toString()); 
		    			CurrentPlayMusicURI = relayURL.toString();
	    			}
	    			else 
	    			{
	    				if (mMusicRelayFtp != null) { 
	    					mMusicRelayFtp.stop();
	    					mMusicRelayFtp = null; 
	    				}
		    							
	    				mlastErrorCode = ERR_CANNOT_PLAY;
	    				music_status.setVisibility(View.INVISIBLE);
	    				enableChildControl(true);
	    				return;
	    			}
				}
	            
			} else { // 로컬 재생
				
				// Local tracks use the same folder-label rule as network tracks, and the raw path
				// serves as the data source.
				if (musicFilePath.lastIndexOf("/") > 0) {
					int start = -1;
					int end = -1;
					for (int i = musicFilePath.length() - 1; i >= 0; i--) {
						if (end == -1 && musicFilePath.charAt(i) == '/') {
							end = i;
						} else if (end != -1 && musicFilePath.charAt(i) == '/') {
							start = i;
							break;
						}
					}
					String localFolder;
					if (start == -1) {
						localFolder = musicFilePath.substring(0, end);
					} else {
						localFolder = musicFilePath.substring(start + 1, end);
					}
					music_current_folder.setText(localFolder);
				} else {
					music_current_folder.setText("/");
				}
				mMusicPlayer.setDataSource(musicFilePath); 
				CurrentPlayMusicURI = musicFilePath;
			}
			// A refresh-only return to the start list ends here, with the list shown and the data
			// source set but not prepared, so nothing plays.
			if (nInit == 5 && bJustRefresh == true) {
				bJustRefresh = false;
				music_status.setVisibility(View.INVISIBLE);
				enableChildControl(true);
			} else {
				// A still-running prepare thread is told to stop, so its tags or prepareAsync
				// cannot apply to this newer track.
				if (mPrepareThread != null && mPrepareThread.isAlive()) {
					mPrepareThread.cancelOperation();
				}
				PlayTitle = "";
				PlayAlbumName = "";
				PlayArtist = "";
				mPrepareThread = new MusicPrepareThread();
				mPrepareThread.start();
			}
		} catch (Exception ex) {
			music_status.setVisibility(View.INVISIBLE);
			mlastErrorCode = ERR_CANNOT_PLAY;
			enableChildControl(true);
			return;
		}
	}
	
	/**
	 * Cancels any folder search, clears the playlist and folder stack, and returns the player and
	 * progress display to an idle, empty state.
	 */
	public void resetMusicPlayer()
	{
		
		if (findSubFolderThread != null) {
			findSubFolderThread.bCanceled = true;
			findSubFolderThread.disconnect();
			findSubFolderThread = null;
		}
		if (findForFolderPlayThread != null) {
			findForFolderPlayThread.bCanceled = true;
			findForFolderPlayThread.disconnect();
			findForFolderPlayThread = null;
		}
		
		mlastErrorCode = ERR_INIT;
		
		currentProgress.setProgress(0);
		playStopBtn.setImageResource(R.drawable.ic_music_play);
		song_duration = 0;
		elapsed_time.setText("00:00");
		play_time.setText("00:00");
		updateHandler.removeCallbacks(failedDelay);
		updateHandler.removeCallbacks(updateInfo);
		
		// Clearing in place also empties whichever list currentList shares, such as a caller's
		// list or a search result.
		if (currentList != null) {
			if (currentList.size() > 0) {
				currentList.clear();
			}
			currentList = null;
		}
		opSubDirStack(MODE_STACK_CLEAR, null);
		musicListAdapter.notifyDataSetChanged();
        if (mMusicPlayer.isPlaying()) mMusicPlayer.stop();
        mMusicPlayer.reset();
	}
	
	/**
	 * Tears down the audio focus, phone listener, search threads, keep-alive session, timers,
	 * relay, player and bitmaps. Afterwards mMusicPlayer is null, so init_music_layout must run
	 * again before any playback.
	 */
	public void releaseMusicPlayer() {
        
		music_albumart.setImageBitmap(null);
		if(notificationManager != null) {
			notificationManager.cancelAll();
		}
		if (audioManager != null && focusHelper != null) {
			audioManager.abandonAudioFocus(focusHelper);
		}
		TelephonyManager telephony = (TelephonyManager) this_context.getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE stops the call-state callbacks registered in onPrepared.
		telephony.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		if (findSubFolderThread != null) {
			findSubFolderThread.bCanceled = true;
			findSubFolderThread.disconnect();
			findSubFolderThread = null;
		}
		
		if (findForFolderPlayThread != null) {
			findForFolderPlayThread.bCanceled = true;
			findForFolderPlayThread.disconnect();
			findForFolderPlayThread = null;
		}
    	
    	// The keep-alive is disconnected, flagged to stop and interrupted, which wakes it from its
    	// 60-second sleep so it exits.
    	if (session != null && session.isAlive())  {
			session.disconnect();
			session.bStop = true;
			session.interrupt();
		}
		
		updateHandler.removeCallbacks(updateInfo);
		updateHandler.removeCallbacks(failedDelay);
		
		if (mMusicRelayFtp != null) { 
			mMusicRelayFtp.stop();
			mMusicRelayFtp = null;
		}
		
		if (mMusicPlayer.isPlaying()) {
			mMusicPlayer.stop();
		}
		
		if (currentList != null) {
			if (currentList.size() > 0) {
				currentList.clear();
			}
			currentList = null;
		}
		opSubDirStack(MODE_STACK_CLEAR, null);
		mMusicPlayer.reset();
		mMusicPlayer.release();
		mMusicPlayer = null;
		if (mBitmap != null && mBitmap.isRecycled() == false) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (mCurrentAlbumart != null && mCurrentAlbumart.isRecycled() == false) {
			mCurrentAlbumart.recycle();
			mCurrentAlbumart = null;
		}
		
	}
	
	/**
	 * Formats milliseconds as mm:ss, adding hh: only when there is at least one hour. For example,
	 * 185000 gives "03:05" and 3725000 gives "01:02:05".
	 */
	private StringBuffer getFormattedTime(int millis) {
        StringBuffer buf = new StringBuffer();
        int hours = millis / (1000 * 60 * 60);
        int minutes = ((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
       
        if(hours > 0 ) buf.append(String.format("%02d", hours)).append(":");
        buf.append(String.format("%02d", minutes)).append(":").append(String.format("%02d", seconds));
       
        return buf;
    }
	
    //Thread
    
    final Runnable startSubDirPlay = new Runnable() {
    	// Handles a next-folder search result on the handler thread. It plays the folder's audio
    	// files with mode 3, or searches the next pending folder when none were found. Once the
    	// stack is empty it returns to the start list.
    	public void run() {
    		// A cancelled or replaced search only re-enables the controls.
    		if (findSubFolderThread == null || findSubFolderThread.bCanceled == true) {
    			music_status.setVisibility(View.INVISIBLE);
    			enableChildControl(true);
    			return;
    		}
    		if (findSubFolderThread.findList != null && findSubFolderThread.findList.size() > 0) {
    			playMusic(3, 0, findSubFolderThread.findList, null, mbIsNetwork);
    			return;
    		} else {
    			FolderData data = opSubDirStack(MODE_STACK_POP, null);
    			if (data != null)
    			{
    				music_status.setVisibility(View.VISIBLE);
    				enableChildControl(false);
    				findSubFolderThread = new FindSubFolder(data.currentPath, false);
    				findSubFolderThread.start();
    			} else {
    				music_status.setVisibility(View.INVISIBLE);
    				enableChildControl(true);
    				// In repeat mode 1 the return only reloads the start list. Any other mode
    				// plays it from its first track.
    				if (mStartLocationMusicList != null) {
    					if (mRepeatMode == 1) {
    						bJustRefresh = true;
    					}
    					playMusic(5, 0, mStartLocationMusicList, currentFolderList, mbIsNetwork);
					}
    			}
    		}
    	}
    };
    
    /**
     * Handles a folder-play search result. The first folder with audio files becomes the start
     * list and starts playing. Empty folders are dropped and the next pending one is searched.
     */
    final Runnable startFolderPlay = new Runnable() {
    	public void run() {
    		if (findForFolderPlayThread == null || findForFolderPlayThread.bCanceled == true) {
    			music_status.setVisibility(View.INVISIBLE);
    			enableChildControl(true);
    			return;
    		}
    		if (findForFolderPlayThread.findList != null && findForFolderPlayThread.findList.size() > 0) {
    			// Found files are appended as copies, because the start list must outlive
    			// findList, which becomes currentList.
    			if (mStartLocationMusicList == null) {
    				mStartLocationMusicList = new ArrayList<String>();
    			}
    			for (int count = 0; count < findForFolderPlayThread.findList.size(); count++) {
					mStartLocationMusicList.add(new String(findForFolderPlayThread.findList.get(count)));
				}
    			playMusic(3, 0, findForFolderPlayThread.findList, null, mbIsNetwork);
    			return;
    		} else {
    			// An empty folder's recorded subfolders are discarded and its path is removed from
    			// currentFolderList, so a later return does not search it again.
    			mFolderPlayStartFolderList.clear();
    			int pos = currentFolderList.lastIndexOf(findForFolderPlayThread.path);
    			if (pos != -1) {
    				currentFolderList.remove(pos);
    			}
    			FolderData data = opSubDirStack(MODE_STACK_POP, null);
    			if (data != null)
    			{
    				music_status.setVisibility(View.VISIBLE);
    				enableChildControl(false);
    				findForFolderPlayThread = new FindSubFolder(data.currentPath, true);
    				findForFolderPlayThread.start();
    			} else {
    				// 초기 진입 트리에서 폴더에서 음악 파일을 전혀 찾을 수 없는 경우이다
    				if (mStartLocationMusicList == null) {
    					// Reached only when no folder in the whole start tree held audio; the
    					// status text then reports that no files were found.
    					music_status.setVisibility(View.VISIBLE);
    					music_status.setText(R.string.music_status_folder_no_files);
    				} 
    				enableChildControl(true);
    			}
    		}
    	}
    };
    
	/**
	 * Runs 2 seconds after a failed track and applies the same advance rules as normal completion.
	 * ERR_CANNOT_PLAY equals 2, so these calls take playMusic's mode-2 path.
	 */
	final Runnable failedDelay = new Runnable() {
		public void run() {
			if (isFolderPlay) {
				if ( mStartIndex + 1 <= currentList.size() - 1 ) {
					mStartIndex++;
					playMusic(ERR_CANNOT_PLAY, mStartIndex, null, null, mbIsNetwork);
				} else if (mRepeatMode == 3 ) {
					mStartIndex = 0;
					playMusic(ERR_CANNOT_PLAY, mStartIndex, null, null, mbIsNetwork);
				} 
			} else {
				if (mRepeatMode == 2 ) {
					playMusic(ERR_CANNOT_PLAY, mStartIndex, null, null, mbIsNetwork);
				}
			}
		}
	};
    /**
     * Refreshes the elapsed time and seek bar once a second while playing, and stops posting
     * itself as soon as playback stops.
     */
    final Runnable updateInfo = new Runnable() 
	{
		public void run() 
		{
			if (mMusicPlayer.isPlaying())
			{
				int curPos = mMusicPlayer.getCurrentPosition();
				// The position is capped at the duration so the bar never passes its max.
				if (curPos > song_duration) curPos = song_duration;
				elapsed_time.setText(getFormattedTime(curPos));
				currentProgress.setProgress(curPos);
				updateHandler.postDelayed(this, 1000);
			}
		}
	};
	
    /**
     * Lists one folder on a background thread, either over FTP or on local storage. Audio files go
     * into findList and subfolders are pushed onto subDirStack. The thread then posts either
     * startFolderPlay or startSubDirPlay, depending on bIsFolder_search.
     */
    private class FindSubFolder extends Thread {
    	ArrayList<String> findList = new ArrayList<String>();
    	boolean bCanceled = false;
    	FTPClient client = null;
    	String path;
    	/**
    	 * A file counts as audio when the MIME type for its extension contains this prefix.
    	 */
    	static final String TYPE_KEY = "audio/";
    	boolean bIsFolder_search = false;
    	
    	FindSubFolder(String seed, boolean bIsFolderStart) {
    		bCanceled = false;
    		path = seed;
    		bIsFolder_search = bIsFolderStart;
    	}
    	
    	/**
    	 * Synchronized with itself so the UI thread's cancel and the worker's own cleanup do not
    	 * disconnect the client at the same moment.
    	 */
    	synchronized void disconnect() {
    		try {
    			if (client != null) client.disconnect();
    		} catch (Exception ex) {}
    	}
    	
    	public void run() {
    		FTPFile [] files = null;
    		File [] localFiles = null;
    		findList.clear();
    		try {
    			if (mbIsNetwork) {
    				client = new FTPClient();
        			// Connection settings come from FTPManager. The 10-second connect and socket
        			// timeouts keep a dead host from stalling the search indefinitely.
        			client.setControlEncoding(FTPManager.encoding);
        			client.setDefaultPort(FTPManager.port);
        			client.setConnectTimeout(10000);
        			client.connect(FTPManager.hostname);
        			client.enterLocalPassiveMode();
        			client.login(FTPManager.id, FTPManager.pw);
        			client.setSoTimeout(10000);
        			files = client.listFiles(path);
    			} else {
    				File list = new File(path);
    				if (list != null) {
						localFiles = list.listFiles();
					}
    			}
    			
    		} catch (Exception ex) {
    		} finally {
    			// The listing is processed in finally, so a failed connect or list still posts a
    			// result. files stays null then, which reads as an empty folder. A cancelled
    			// search posts nothing.
    			if (bCanceled == true) {
    				disconnect();
    				return;
    			}
    			if (mbIsNetwork) {
    				try {
    					if (files != null && files.length > 0) {
    						FolderData data;
    						// Entries are walked from last to first. Since each subfolder is
    						// pushed onto the stack, the first listed subfolder ends on top and is
    						// searched next, giving a depth-first order.
    						for( int i = files.length - 1; i >= 0; i-- ) {
    							if (bCanceled) return;
    							if(files[i].isDirectory()) {
    								data = new FolderData(path + "/" + files[i].getName());
    								opSubDirStack(MODE_STACK_PUSH, data);
    								// During a folder-play search, each subfolder is also recorded
    								// so that a later return to the start can revisit it.
    								if (bIsFolder_search) {
    									mFolderPlayStartFolderList.add(new String(data.currentPath));
    								}
    							} else {
    								String typeCheck = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.getExtension(files[i].getName()));
    								if (typeCheck != null && typeCheck.contains(TYPE_KEY) == true) {
    									findList.add(path + "/" + files[i].getName());
    								}
    							}
    						}
    					}
    					
    				} catch (Exception ex2){}
    				
    				try {
    					disconnect();
    				} catch (Exception ex2){}
    			} else {
    				try {
    					if (localFiles != null && localFiles.length > 0) {
    						FolderData data;
    						for( int i = localFiles.length - 1; i >= 0; i-- ) {
    							if (bCanceled) return;
    							if(localFiles[i].isDirectory()) {
    								if (bIsFolder_search) {
    									mFolderPlayStartFolderList.add(new String(localFiles[i].getPath()));
    								}
    								data = new FolderData(localFiles[i].getPath());
    								opSubDirStack(MODE_STACK_PUSH, data);
    							} else {
    								String typeCheck = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.getExtension(localFiles[i].getName()));
    								if (typeCheck != null && typeCheck.contains(TYPE_KEY) == true) {
    									findList.add(localFiles[i].getPath());
    								}
    							}
    						}
    					}
    					
    				} catch (Exception ex2){}
    			}
    		
    			// Only the callback for this search's kind is posted, and any earlier pending post
    			// of it is removed first.
    			if( !bCanceled ) {
    				if (bIsFolder_search) {
						updateHandler.removeCallbacks(startFolderPlay);
						updateHandler.post(startFolderPlay);	
					} else {
						updateHandler.removeCallbacks(startSubDirPlay);
						updateHandler.post(startSubDirPlay);
					}
				}
    		}
    	}
    }
    
	/**
	 * Reads the current track's tags and embedded art off the UI thread, then starts prepareAsync.
	 * Once cancelled, it skips storing tags and skips the prepare.
	 */
	class MusicPrepareThread extends Thread {
		private boolean bCancel = false;
		private MediaMetadataRetriever metaRetriever;
		private void cancelOperation() {
			bCancel = true;
		}
		@Override
		public void run() {
			if ((Build.VERSION.SDK_INT >= 10)) {
				metaRetriever = new MediaMetadataRetriever();
				try {					
					if (mbIsNetwork) {
						// Network sources need the header-map overload of setDataSource, which
						// needs SDK 14. On older devices the retriever has no source, and the
						// resulting exception skips tag reading.
						if ((Build.VERSION.SDK_INT >= 14)) {
							metaRetriever.setDataSource(CurrentPlayMusicURI, new HashMap<String, String>());
						}
					} else {
						metaRetriever.setDataSource(CurrentPlayMusicURI);
					}
					byte[] art = metaRetriever.getEmbeddedPicture();
					if ( art != null && art.length > 0 && bCancel == false ) {
						mCurrentAlbumart = BitmapFactory.decodeByteArray(art, 0, art.length);
					}
					String title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
					String album = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					String artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					if (bCancel == false) {
						PlayTitle = title;
						PlayAlbumName = album;
						PlayArtist = artist;
					}
					metaRetriever.release();
					metaRetriever = null;
				} catch (Exception e) {
					if (metaRetriever != null) {
						metaRetriever.release();
						metaRetriever = null;
					}
					
				}
			}
			// prepareAsync returns at once; the onPrepared or onError listener continues from
			// there.
			if (bCancel == false) {
				try {
					mMusicPlayer.prepareAsync(); // might take long! (for buffering, etc)
				} catch (Exception e) {
					
				}
			}
		}
	};
	private MusicPrepareThread mPrepareThread;
	
    /**
     * Keeps an FTP login alive by reconnecting when needed and sending NOOP every 60 seconds. It
     * exits when interrupted during the sleep or when bStop is set.
     */
    private class SessionThread extends Thread {
		boolean bStop = false;
		boolean bLogin = false;
		FTPClient client = new FTPClient();
		
		synchronized void disconnect() {
			
			try {
				client.disconnect();
			} catch (Exception e) {
			}
		}
		
		public void run() {
			// A failed connect is ignored here and retried on the next pass, 60 seconds later.
			while( !isInterrupted() && !bStop ) {
				if (!client.isConnected()) {
					try {
						client.setDefaultPort(FTPManager.port);
						client.setConnectTimeout(10000);
						client.connect(FTPManager.hostname);
						bLogin = client.login(FTPManager.id, FTPManager.pw);
						client.setSoTimeout(10000);
					} catch (Exception e) {
						
					}
				}
				
				try {
					Thread.sleep(60000);
				} catch (Exception e) {
					return;
				}
				
				try {
					client.sendCommand("NOOP");
				} catch (Exception ex) {
					
				}
			}
			
			disconnect();
		}
	}
	
    // NOTIFICATION
    NotificationCompat.Builder notificationBuilder;
	NotificationManagerCompat notificationManager;

	private Bitmap mBitmap;
	private Bitmap mCurrentAlbumart;
	private String CurrentPlayMusicURI;
	private StringBuilder mLastPlayingFileName;
	
	/**
	 * Rebuilds and reposts the media notification under id 0, replacing the previous one. Its
	 * buttons are prev, play/pause and next, wired to media-key broadcasts, and its text reflects
	 * the current tags.
	 */
	private void updateNotiPlayInfo(int mode, String filename)
	{
		
		notificationBuilder = new NotificationCompat.Builder(this_context);
		Intent toLaunch = new Intent(this_context.getApplicationContext(),
                DummyActivity.class);
		toLaunch.setAction("android.intent.action.MAIN");
		PendingIntent pi = PendingIntent.getActivity(this_context, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
		int resId = R.drawable.ic_noti_play;
		if (mode == NOTIFICAITON_PLAY) {
			resId = R.drawable.ic_noti_pause;
		}
		// The actions take indices 0, 1 and 2, and the compact view shows index 1, the play/pause
		// button.
		notificationBuilder.addAction(R.drawable.ic_noti_prev, "prev", getActionIntent(this_context, KeyEvent.KEYCODE_MEDIA_PREVIOUS)); 
		notificationBuilder.addAction(resId, "play_pause", getActionIntent(this_context, KeyEvent.KEYCODE_MEDIA_PLAY));
		notificationBuilder.addAction(R.drawable.ic_noti_next, "next", getActionIntent(this_context, KeyEvent.KEYCODE_MEDIA_NEXT)); 
		NotificationCompat.MediaStyle mediaStyle = new NotificationCompat.MediaStyle();
		mediaStyle.setShowActionsInCompactView(1); 
		mediaStyle.setMediaSession(this_context.m_mediaSession.getSessionToken());
		int colorId = 0xFF414a2e;
		
		// The title, text and subtext set here are always replaced by whichever branch below runs.
		notificationBuilder.setStyle(mediaStyle)
 	    .setSmallIcon(R.drawable.ic_via_ipdisk)
        .setVisibility(Notification.VISIBILITY_PUBLIC) 
        .setColor(colorId)
        .setContentTitle("노래제목")
        .setContentText("가수")
        .setSubText("앨범명 1집") 
        .setShowWhen(false)
        .setWhen(0)
        .setContentIntent(pi);
		
		if (mode == NOTIFICATION_INIT) {
			notificationBuilder.setContentTitle("") ;
			notificationBuilder.setContentText("");
			notificationBuilder.setSubText(this_context.getString(R.string.music_status_preparing));
			notificationBuilder.setStyle(mediaStyle).setLargeIcon(mBitmap);
			notificationManager.notify(0, notificationBuilder.build());
		} else {
			if (mCurrentAlbumart != null) {
				notificationBuilder.setStyle(mediaStyle).setLargeIcon(mCurrentAlbumart);
			} else {
				notificationBuilder.setStyle(mediaStyle).setLargeIcon(mBitmap);
			}
			
			// The title is the tag title when present. Otherwise it is the remembered file name
			// when no name is passed, or else the given name.
			if (PlayTitle != null && PlayTitle.length() > 0) {
				notificationBuilder.setContentTitle(PlayTitle);
			} else if (filename == null) {
				notificationBuilder.setContentTitle(mLastPlayingFileName != null ? mLastPlayingFileName.toString() : "");
			} else {
				notificationBuilder.setContentTitle(filename);
			}
			
			if (PlayArtist != null && PlayArtist.length() > 0) {
				notificationBuilder.setContentText(PlayArtist);
			} else {
				notificationBuilder.setContentText("");
			}
			
			// With no album tag, the subtext shows the playing or paused status string instead.
			if (PlayAlbumName != null && PlayAlbumName.length() > 0) {
				notificationBuilder.setSubText(PlayAlbumName);
			} else if (mode == NOTIFICAITON_PLAY) {
				notificationBuilder.setSubText(this_context.getString(R.string.notification_playing));
			} else {
				notificationBuilder.setSubText(this_context.getString(R.string.notification_paused));
			}
			notificationManager.notify(0, notificationBuilder.build());
		}
	}
	
	/**
	 * Records that a ringing call, rather than the user, paused playback, so that only such a
	 * pause is resumed when the call ends.
	 */
	private boolean mPausedByCall = false;
	
	private PhoneStateListener mPhoneListener = new PhoneStateListener() {
	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	        switch (state) {
	        case TelephonyManager.CALL_STATE_IDLE: // 통화 종료 상태
	        	try {
	        		// Playback resumes only if the ringing call paused it, so a track the user had
	        		// paused stays paused.
	        		if (mPausedByCall) {
	        			mPausedByCall = false;
	        			resumeStream();
	        		}
	        	} catch (Exception ex) {}
	        	break;
	        case TelephonyManager.CALL_STATE_RINGING: // 전화 오는 상태
	        	try {
	        		// The flag is set before pausing, because pauseStream would make isPlaying
	        		// false.
	        		if (mMusicPlayer.isPlaying()) {
	        			mPausedByCall = true;
	        		}
	        		pauseStream();
	        	} catch (Exception ex) {}
	        	break;
	        case TelephonyManager.CALL_STATE_OFFHOOK: // 통화 상태
	          break;
	        }
	    }
	};
}
