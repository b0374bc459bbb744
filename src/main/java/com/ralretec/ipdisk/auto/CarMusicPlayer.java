/*
 * Plays a list of tracks through one MediaPlayer and keeps a media session's queue, metadata and
 * playback state in step with it. setMusicList publishes the queue and calls playMusic, which
 * resolves a local path or, for the "//?/NAS_" root, either uses a cached copy or starts a
 * DownloadThread that fetches the track over FTP. The download result comes back as a Runnable
 * posted to a main-looper Handler, which records the file in the database and starts a
 * MusicPrepareThread. That thread reads tags and album art and then calls prepareAsync; the
 * prepared listener publishes metadata, handles audio focus and starts playback. A once-per-second
 * Runnable publishes the position, completion picks the next index from the repeat mode, and
 * releasePlayer sets a flag that the posted download and refresh Runnables check first.
 */
package com.ralretec.ipdisk.auto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.login.EFMNas;
import com.ralretec.ipdisk.main.music_player.Music_Controller;
import com.ralretec.ipdisk.main.music_player.Music_DBHelper;
import com.ralretec.ipdisk.main.music_player.Music_Info;
import com.ralretec.ipdisk.publicfunc.Global;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Callers must call setMusicList before the playback actions, because playMusic and the skip
 * actions read mMusicList and mCurrentPlayRoot.
 */
public class CarMusicPlayer {

    /**
     * Tag values written by MusicPrepareThread and read in onPrepared. They are reset to "" before
     * each new preparer starts, so a track without tags falls back to its file name instead of
     * showing the previous track's tags.
     */
    private String PlayArtist = "", PlayTitle="", PlayAlbumName= "";
    private ArrayList<Music_Info> mMusicList;
    /**
     * Index into mMusicList. setMusicList numbers the queue items 0..n-1 in list order, so this
     * index is also the queue id passed to setActiveQueueItemId.
     */
    public int currentPlayIdx;	//현재 재생중인 음악의 인덱스
    /**
     * Path handed to both MediaMetadataRetriever and MediaPlayer. For the NAS root it is the local
     * cached file, and for favorite, hit and recent entries without a separator it is the name
     * joined to app_local_music_path; otherwise it is the list entry as given.
     */
    private String CurrentPlayMusicURI;
    /**
     * Starts at REPEAT_MODE_ALL, is cycled by action_repeat_mode and is read in onCompletion to
     * choose the next index.
     */
    private int mRepeatMode = PlaybackStateCompat.REPEAT_MODE_ALL;
    /**
     * Action mask built once in the constructor and reused by every rebuilt state, including the
     * error state.
     */
    private long playbackActions;
    public String mCurrentPlayRoot;
    private EFMNas mNasInfo;
    /**
     * Main-looper handler. DownloadThread and MusicPrepareThread post their results here, so
     * database, session and player updates that follow a download run on the main thread.
     */
    final android.os.Handler updateHandler = new android.os.Handler(Looper.getMainLooper());
    private PlaybackStateCompat.Builder mPlayBackStateBuilder;
    /**
     * Last state built; onPrepared sends it to the session again after updatePlaybackStatus has
     * rebuilt it.
     */
    private PlaybackStateCompat curPlayback;
    /**
     * Duration in milliseconds from getDuration at prepare time, used to clamp the published
     * position.
     */
    private int song_duration;		//노래의 총 재생시간
    List<MediaSessionCompat.QueueItem> mPlayingQueue;
    /**
     * Two download slots: the current slot fetches the track that must play now, and the next slot
     * prefetches the following eligible track. Each thread's mMusicIndex is compared with
     * currentPlayIdx to decide whether its result still applies.
     */
    private DownloadThread DownloadCurrentThread = null, DownloadNextThread = null;
    private MediaSessionCompat mSession;
    private MediaPlayer mMusicPlayer;
    private Context mContext;
    /**
     * mCurrentAlbumart holds the embedded art decoded for the current track and is recycled before
     * the next track. mBitmap is the default art from resources and is kept for the player's
     * lifetime.
     */
    private Bitmap mCurrentAlbumart, mBitmap;
    /**
     * Newest metadata and prepare worker. Before a replacement is started, a running one is told
     * to cancel so it will not set a data source on the player.
     */
    MusicPrepareThread mPrepareThread;
    /**
     * Cleared on focus loss and set again on focus gain or when action_play obtains focus.
     * onPrepared reads it to decide whether to pause right after starting.
     */
    public boolean mbHasAudioFocus = true;
    private AudioFocusHandler car_focusHelper;
    /**
     * Built on the first request on API 26 and above, then reused so releaseAudioManager abandons
     * the same request.
     */
    private AudioFocusRequest audiofocusRequest;

    /**
     * Speed step 1, 2 or 3, mapped by action_play_speed to 1.0x, 1.5x and 3.0x. It is set back to
     * 1 on each prepare.
     */
    private int mPlaySpeed = 1;
    /**
     * Custom action identifiers added to every playback state. action_play_speed and
     * action_repeat_mode change the icons shown with them.
     */
    public static final String ACTION_IPDISK_PLAY_SPEED		= "CarPlayBackSpeed";
    public static final String ACTION_IPDISK_REPEAT_MODE	= "CarPlayRepeat";

    /**
     * Position refresh. While the player is playing, it publishes the position and posts itself
     * again one second later. Once playback stops, the chain ends, so action_play and onPrepared
     * must post it again.
     */
    private final Runnable updateInfo = new Runnable() {
        @Override
        public void run()
        {
            if(mbMediaService_disconnected) return;

            if(mMusicPlayer != null && mMusicPlayer.isPlaying() && mSession != null)
            {
                int curPos = mMusicPlayer.getCurrentPosition();
                // Keeps the published position at or below the duration read at prepare time.
                if(curPos > song_duration) curPos = song_duration;
                // A playback speed of 0.0f tells controllers not to extrapolate, so the shown
                // position advances only through these one-second updates.
                mPlayBackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, curPos, 0.0f, SystemClock.elapsedRealtime());
                curPlayback = mPlayBackStateBuilder.build();
                mSession.setPlaybackState(curPlayback);

                updateHandler.postDelayed(updateInfo, 1000);
            }
        }
    };

    /**
     * Runs on the main thread after a current-track download fails. An error is shown only if the
     * user is still on that index: mbSuccess -1 is a failed download and -2 is lack of space.
     */
    final Runnable DBUpdate_Failed = new Runnable() {
        @Override
        public void run()
        {
            if(mbMediaService_disconnected) return;

            if(currentPlayIdx == DownloadCurrentThread.mMusicIndex)
            {
                if(DownloadCurrentThread.mbSuccess == -1)
                    showErrorMessage(mContext.getString(R.string.music_file_download_fail));
                else if(DownloadCurrentThread.mbSuccess == -2)
                    showErrorMessage(mContext.getString(R.string.music_no_space));

            }
        }
    };

    /**
     * Same report for a failed prefetch. It matters only if the user has already moved to the
     * index that was being prefetched.
     */
    final Runnable DBUpdate_Next_Failed = new Runnable() {
        @Override
        public void run()
        {
            if(mbMediaService_disconnected) return;

            if(currentPlayIdx == DownloadNextThread.mMusicIndex)
            {
                if(DownloadNextThread.mbSuccess == -1)
                    showErrorMessage(mContext.getString(R.string.music_file_download_fail));
                else if(DownloadNextThread.mbSuccess == -2)
                    showErrorMessage(mContext.getString(R.string.music_no_space));

            }
        }
    };

    /**
     * Runs on the main thread after a current-track download has been renamed into the music
     * folder. It records the file in the database, and if the track is still current it prepares
     * the downloaded file and arranges a prefetch of the next eligible track.
     */
    final Runnable DBupdate = new Runnable() {
        @Override
        public void run()
        {
            if(mbMediaService_disconnected) return;

            if(DownloadCurrentThread != null)
            {
                Music_Info tmpInfo = new Music_Info();
                // The database is keyed by bare file name; for example "/Music/Rock/a.mp3" is
                // stored as "a.mp3".
                tmpInfo.filePath = DownloadCurrentThread.mFtpFullPath.substring(DownloadCurrentThread.mFtpFullPath.lastIndexOf(File.separator) + 1);
                tmpInfo.fileSize = DownloadCurrentThread.mFtpFileSize;
                Music_DBHelper.AccessDB(Music_DBHelper.DB_INSERT, null, tmpInfo);

                if(currentPlayIdx == DownloadCurrentThread.mMusicIndex)
                {
                    CurrentPlayMusicURI = DownloadCurrentThread.mDownloadedLocalPath;

                    if(mPrepareThread != null && mPrepareThread.isAlive()) mPrepareThread.cancelOperation();

                    // Cleared so that tags from the previous track are not shown when the new file
                    // has none.
                    PlayTitle = "";
                    PlayAlbumName = "";
                    PlayArtist = "";

                    mPrepareThread = new MusicPrepareThread();
                    mPrepareThread.start();

                    int dwNextIdx = DownloadCurrentThread.mMusicIndex;
                    dwNextIdx ++;
                    // No prefetch after the last index.
                    if(dwNextIdx > (mMusicList.size() - 1)) return;
                    // When mbPlay30MB_Over is false, tracks over 30 MiB (31,457,280 bytes) are
                    // skipped. The search starts two places on because the immediate next track
                    // was just rejected. Example: finished index 3, index 4 is 40 MB and index 5
                    // is 20 MB, so index 5 is prefetched; if no track qualifies, the index stays
                    // -1 and nothing is fetched.
                    if(Music_DBHelper.mbPlay30MB_Over == false && mMusicList.get(dwNextIdx).fileSize > (30 * 1024 * 1024))
                    {
                        dwNextIdx = -1;
                        for(int i=DownloadCurrentThread.mMusicIndex + 2;i<mMusicList.size();i++)
                        {
                            if(mMusicList.get(i).fileSize <= (30 * 1024 * 1024))
                            {
                                dwNextIdx = i;
                                break;
                            }
                        }
                    }
                    if(dwNextIdx < 0) return;

                    //다음곡 저장이 되어있는지 확인
                    if(checkValidCache(dwNextIdx, mMusicList.get(dwNextIdx).filePath) == null)
                    {
                        // A prefetch starts only when checkValidCache finds no valid local copy of
                        // that track.
                        DownloadNextThread = new DownloadThread(false, dwNextIdx, mMusicList.get(dwNextIdx).filePath, mMusicList.get(dwNextIdx).fileSize);
                        DownloadNextThread.start();
                    }
                }
            }
        }
    };

    /**
     * Records a finished prefetch. If the user moved to that index while it was downloading,
     * playMusic returned early without starting another download, so calling playMusic again now
     * finds the file in the cache and plays it.
     */
    final Runnable DBUpdate_Next = new Runnable() {
        @Override
        public void run()
        {
            if(mbMediaService_disconnected) return;

            if(DownloadNextThread != null)
            {
                Music_Info tmpInfo = new Music_Info();
                tmpInfo.filePath = DownloadNextThread.mFtpFullPath.substring(DownloadNextThread.mFtpFullPath.lastIndexOf(File.separator) + 1);
                tmpInfo.fileSize = DownloadNextThread.mFtpFileSize;
                Music_DBHelper.AccessDB(Music_DBHelper.DB_INSERT, null, tmpInfo);

                if(currentPlayIdx == DownloadNextThread.mMusicIndex)
                    playMusic(currentPlayIdx);
            }
        }
    };

    /**
     * The listeners are registered once on the player created here. playMusic reuses this player
     * through reset, which keeps them attached.
     */
    public CarMusicPlayer(Context context, MediaSessionCompat session)
    {
        mContext = context;
        mSession = session;

        mMusicPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running while playback continues with the screen off.
        mMusicPlayer.setWakeMode(mContext.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        currentPlayIdx = 0;
        mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.album_img, null);

        mPrepareThread = null;

        mPlayBackStateBuilder = new PlaybackStateCompat.Builder();
        playbackActions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        mPlayBackStateBuilder.setActions(playbackActions);
        // Initial custom actions use the normal-speed and repeat-all icons, which match the
        // starting values of mPlaySpeed and mRepeatMode.
        mPlayBackStateBuilder.addCustomAction(ACTION_IPDISK_PLAY_SPEED, "ACTION_IPDISK_PLAY_SPEED", R.drawable.carplay_speed_normal);
        mPlayBackStateBuilder.addCustomAction(ACTION_IPDISK_REPEAT_MODE, "ACTION_IPDISK_REPEAT_MODE", R.drawable.carplay_repeat_all);
        setPlayerCallback();
    }

    /**
     * Replaces the track list, rebuilds the session queue and title, and starts playback at idx.
     * For the local and NAS roots the list must not be empty, because the queue title is derived
     * from its first entry.
     */
    public void setMusicList(ArrayList<Music_Info> musicList, int idx, String curRoot, EFMNas nasInfo)
    {
        mCurrentPlayRoot = curRoot;
        mMusicList = musicList;
        mNasInfo = nasInfo;

        if(mPlayingQueue == null)
            mPlayingQueue = new ArrayList<>();
        else
            mPlayingQueue.clear();

        // Queue ids run from 0 in list order, so they equal the list indices used by
        // currentPlayIdx.
        int i=0;
        MediaMetadataCompat.Builder d = null;
        // One builder is reused; each pass overwrites DISPLAY_TITLE before build, so each queue
        // item gets its own description.
        d = new MediaMetadataCompat.Builder();
        for(Music_Info musicInfo:mMusicList)
        {
            String itemDispName = musicInfo.filePath;
            // The display name is the text after the last separator; bare names, as stored for
            // favorites, are shown unchanged.
            if(musicInfo.filePath.contains(File.separator)){
                itemDispName = musicInfo.filePath.substring(musicInfo.filePath.lastIndexOf(File.separator) + 1);
            }
            d.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, itemDispName);
            MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(d.build().getDescription(), i++);
            mPlayingQueue.add(item);
        }

        String queueTitle = "List";
        switch(mCurrentPlayRoot)
        {
            case "//?/LOCAL_":
            case "//?/NAS_":
                String path = mMusicList.get(0).filePath;
                // The queue is titled with the parent folder of the first track. Example:
                // "/Music/Rock/a.mp3" splits into ["", "Music", "Rock", "a.mp3"], so the title is
                // "Rock"; "/a.mp3" has its only separator at 0, so the title is "/"; "Rock/a.mp3"
                // gives two parts and keeps "List".
                if(path.lastIndexOf(File.separator) == 0) queueTitle = File.separator;
                else
                {
                    String[] dirs = path.split(File.separator);
                    if(dirs != null && dirs.length > 2)
                        queueTitle = dirs[dirs.length - 2];
                }
                break;
            case "//?/FAVORITE_":
                queueTitle = mContext.getResources().getString(R.string.music_favorite);
                break;
            case "//?/HIT100_":
                queueTitle = mContext.getResources().getString(R.string.music_hit100);
                break;
            case "//?/RECENT_":
                queueTitle = mContext.getResources().getString(R.string.music_recent);
                break;

            // Any other root keeps the title "List".
            default:
                break;
        }

        mSession.setQueueTitle(queueTitle);
        mSession.setQueue(mPlayingQueue);

        playMusic(idx);
    }

    /**
     * Shown while the current track downloads: default art, a preparing title, the file name in
     * the artist field, and a paused state at position 0. The state comes from a fresh builder, so
     * it carries no actions or custom actions.
     */
    private void show_downloading_state()
    {
        MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder();
        meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mBitmap);
        meta.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mContext.getString(R.string.music_status_preparing));
        String fileName = mMusicList.get(currentPlayIdx).filePath;
        meta.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, fileName.substring(fileName.lastIndexOf(File.separator) + 1));
        meta.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0);
        mSession.setMetadata(meta.build());

        int state = PlaybackStateCompat.STATE_PAUSED;
        PlaybackStateCompat.Builder psb = new PlaybackStateCompat.Builder();
        psb.setState(state, 0, 0.0f, SystemClock.elapsedRealtime());
        mSession.setPlaybackState(psb.build());
    }

    /**
     * mlastErrorCode is reset to ERR_INIT by playMusic, set to ERR_SUCCESS by onPrepared and set
     * to ERR_CANNOT_PLAY by the error listener. onCompletion reads it to choose between an error
     * message and the next track.
     */
    public final int ERR_INIT = 0, ERR_SUCCESS = 1, ERR_CANNOT_PLAY = 2;
    int mlastErrorCode = ERR_INIT;
    /**
     * True only after onPrepared has started playback. action_play and action_pause do nothing
     * until then, and updatePlaybackStatus uses it to pick the paused or playing state.
     */
    private boolean mbPlayStarted;

    /**
     * Starts playback of list index idx. For the NAS root, the track plays from cache or a
     * download is started; otherwise the local path is resolved and a MusicPrepareThread reads
     * tags and prepares the player.
     */
    public void playMusic(int idx)
    {
        mbPlayStarted = false;
        mlastErrorCode = ERR_INIT;
        currentPlayIdx = idx;

        // Stops the refresh so it does not publish positions while the player is reset.
        updateHandler.removeCallbacks(updateInfo);

        if(mMusicPlayer == null)
            mMusicPlayer = new MediaPlayer();
        else
        {
            if(mMusicPlayer.isPlaying())
                mMusicPlayer.stop();
            // reset returns the player to the idle state, which setDataSource in
            // MusicPrepareThread requires.
            mMusicPlayer.reset();
        }
        // The previous track's art is recycled before a new preparer can decode a new one.
        if(mCurrentAlbumart != null && !mCurrentAlbumart.isRecycled())
        {
            mCurrentAlbumart.recycle();
            mCurrentAlbumart = null;
        }
        mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        //EFM Server인 경우 로컬에 저장이 되어 있는지 확인한다
        if(mCurrentPlayRoot.equals("//?/NAS_"))
        {
            // NAS root: a valid cached copy is prepared at once and only a prefetch is arranged;
            // on a cache miss, the current track must be downloaded before anything can play.
            Music_Info tmpInfo = checkValidCache(idx, mMusicList.get(idx).filePath);
            if(tmpInfo != null)
            {
                CurrentPlayMusicURI = tmpInfo.local_mapping_path;
                if(mPrepareThread != null && mPrepareThread.isAlive()) mPrepareThread.cancelOperation();

                PlayTitle = "";
                PlayAlbumName = "";
                PlayArtist = "";

                mPrepareThread = new MusicPrepareThread();
                mPrepareThread.start();

                // The prefetch candidate follows the same 30 MiB rule as in DBupdate. Example:
                // playing index 2 with index 3 too large starts the search at index 4.
                int dwNextIdx = idx + 1;
                if(dwNextIdx > (mMusicList.size() - 1)) return;

                if(Music_DBHelper.mbPlay30MB_Over == false && mMusicList.get(dwNextIdx).fileSize > (30 * 1024 * 1024))
                {
                    dwNextIdx = -1;
                    for(int i=idx + 2;i < mMusicList.size();i++)
                    {
                        if(mMusicList.get(i).fileSize <= (30 * 1024 * 1024))
                        {
                            dwNextIdx = i;
                            break;
                        }
                    }
                }
                if(dwNextIdx < 0) return;

                //다음곡 저장이 되어있는지 확인
                if(checkValidCache(dwNextIdx, mMusicList.get(dwNextIdx).filePath) == null)
                {
                    // A running prefetch for a different index is disconnected. If it is already
                    // fetching the chosen index, it is left to finish and no second download
                    // starts.
                    if (DownloadNextThread != null && DownloadNextThread.isAlive()) {
                        if (DownloadNextThread.mMusicIndex != dwNextIdx) DownloadNextThread.disconnect(true);
                        else return;
                    }
                    DownloadNextThread = new DownloadThread(false, dwNextIdx, mMusicList.get(dwNextIdx).filePath, mMusicList.get(dwNextIdx).fileSize);
                    DownloadNextThread.start();
                }
            }
            else
            {
                // Cache miss: the session shows the preparing state until the download finishes.
                show_downloading_state();
                // If the prefetch thread is already fetching this exact index, it is left running
                // and DBUpdate_Next calls playMusic again when it completes. Otherwise it is
                // disconnected so only the needed download runs.
                if(DownloadNextThread != null && DownloadNextThread.isAlive()) {
                    if(DownloadNextThread.mMusicIndex != currentPlayIdx) DownloadNextThread.disconnect(true);
                    else return;
                }

                // An earlier current-track download is disconnected: disconnect sets its cancel
                // flag and closes its streams and FTP connection.
                if(DownloadCurrentThread != null && DownloadCurrentThread.isAlive())
                    DownloadCurrentThread.disconnect(true);
                DownloadCurrentThread = new DownloadThread(true, currentPlayIdx, mMusicList.get(currentPlayIdx).filePath, mMusicList.get(currentPlayIdx).fileSize);
                DownloadCurrentThread.start();
            }

            // The NAS branch never reaches the local path code below; playback starts from
            // DBupdate, DBUpdate_Next or the preparer started above.
            return;
        }

        // Outside the NAS root, an entry containing a separator is treated as a full local path.
        // In favorite, hit and recent lists a bare name is resolved in the app music folder; for
        // example "a.mp3" becomes app_local_music_path + "/a.mp3".
        boolean bLocal = false;
        CurrentPlayMusicURI = mMusicList.get(currentPlayIdx).filePath;
        if(CurrentPlayMusicURI.contains(File.separator)) bLocal = true;
        switch(mCurrentPlayRoot)
        {
            //즐겨찾기, Hit100, 최근재생 안에서 로컬파일 재생이라면
            case "//?/FAVORITE_":
            case "//?/HIT100_":
            case "//?/RECENT_":
                //저장소의 풀 파일패스를 얻어야 함
                if(bLocal == false)
                    CurrentPlayMusicURI = Music_DBHelper.app_local_music_path + "/" + CurrentPlayMusicURI;
                break;
            default:
                break;
        }

        if(mCurrentAlbumart != null && !mCurrentAlbumart.isRecycled())
        {
            mCurrentAlbumart.recycle();
            mCurrentAlbumart = null;
        }

        mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if(mPrepareThread != null && mPrepareThread.isAlive()) mPrepareThread.cancelOperation();

        PlayTitle = "";
        PlayAlbumName = "";
        PlayArtist = "";

        // The preparer reads tags from CurrentPlayMusicURI and then calls prepareAsync; playback
        // itself starts in onPrepared.
        mPrepareThread = new MusicPrepareThread();
        mPrepareThread.start();
    }

    /**
     * Stops the player and the refresh, then publishes STATE_ERROR with the message, error code 0,
     * position 0 and update time 0. The state keeps the normal actions but has no custom actions.
     */
    private void showErrorMessage(String msg)
    {
        updateHandler.removeCallbacks(updateInfo);
        if(mMusicPlayer.isPlaying()) mMusicPlayer.stop();
        mMusicPlayer.reset();

        int state = PlaybackStateCompat.STATE_ERROR;
        PlaybackStateCompat.Builder psb = new PlaybackStateCompat.Builder();
        psb.setActions(playbackActions);
        psb.setErrorMessage(0, msg);
        psb.setState(state, 0, 0.0f, 0);
        mSession.setPlaybackState(psb.build());
    }

    /**
     * Registers the prepared, completion and error listeners that drive the rest of the playback
     * cycle.
     */
    private void setPlayerCallback()
    {
        mMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Runs once the asynchronous prepare finishes. It publishes metadata, resolves
                // audio focus, starts playback and updates the play statistics.
                mlastErrorCode = ERR_SUCCESS;
                song_duration = mMusicPlayer.getDuration();	//노래의 총재생시간을 가져온다
                if(mSession != null)
                {
                    MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder();
                    String fileName = CurrentPlayMusicURI;
                    // Falls back to the default art when the track has no embedded picture or the
                    // preparer was cancelled before decoding it.
                    if(mCurrentAlbumart == null)
                        meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mBitmap);
                    else
                        meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mCurrentAlbumart);

                    if(PlayArtist == null) PlayArtist = "";
                    if(PlayAlbumName == null) PlayAlbumName = "";
                    // Uses the tag title, or else the file name after the last separator; artist
                    // and album are added only when non-empty.
                    if(PlayTitle == null || PlayTitle.length() <= 0)
                    {
                        int slash_idx = fileName.lastIndexOf(File.separator);
                        if(slash_idx != -1) fileName = fileName.substring(slash_idx + 1);
                        meta.putString(MediaMetadataCompat.METADATA_KEY_TITLE, fileName);
                    }
                    else
                        meta.putString(MediaMetadataCompat.METADATA_KEY_TITLE, PlayTitle);

                    if(PlayArtist != null && PlayArtist.length() > 0)
                        meta.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, PlayArtist);

                    if(PlayAlbumName != null && PlayAlbumName.length() > 0)
                        meta.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, PlayAlbumName);

                    meta.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song_duration);
                    mSession.setMetadata(meta.build());

                    // The speed step returns to 1, so the state icon shows normal speed for the
                    // new track.
                    mPlaySpeed = 1;
                    // updatePlaybackStatus rebuilds the state with the custom-action icons and the
                    // active queue item and sends it to the session; the same state object is then
                    // sent once more.
                    updatePlaybackStatus();
                    mSession.setPlaybackState(curPlayback);
                }

                // With focus, focus is requested again; if the request is not granted (for
                // example, delayed), or if focus was already lost, playback starts and is paused
                // 10 ms later, and pause_just_before_playing lets a later AUDIOFOCUS_GAIN resume
                // it. The pause is posted rather than called directly because action_pause returns
                // early until mbPlayStarted is set further down.
                pause_just_before_playing = false;
                if(mbHasAudioFocus) {
                    if(RequestAudioFocus() != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    {
                        pause_just_before_playing = true;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action_pause();
                            }
                        }, 10);
                    }
                }
                else {
                    pause_just_before_playing = true;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            action_pause();
                        }
                    }, 10);
                }

                // Starts playback even without focus; the posted pause above stops it shortly
                // after.
                mMusicPlayer.start();

                // The callback is removed before being posted, so only one refresh chain runs.
                updateHandler.removeCallbacks(updateInfo);
                updateHandler.postDelayed(updateInfo, 1000);

                mbPlayStarted = true;

                // Files in the app music folder are keyed by bare name, matching the database;
                // other paths are used as is. Example: app_local_music_path + "/a.mp3" becomes
                // "a.mp3".
                String path = CurrentPlayMusicURI;
                if(path.substring(0, CurrentPlayMusicURI.lastIndexOf(File.separator)).equals(Music_DBHelper.app_local_music_path))
                    path = CurrentPlayMusicURI.substring(CurrentPlayMusicURI.lastIndexOf(File.separator) + 1);

                //현재 재생곡정보를 read DB 에서 얻어서 write DB 에 삽입
                Music_Info tmpInfo = Music_DBHelper.AccessDB(Music_DBHelper.DB_QUERY, path, null);
                // The play count is raised only for tracks the database already knows; the recent
                // list is updated every time.
                if(tmpInfo != null) Music_DBHelper.write_play_list(Music_DBHelper.DB_INCREASE_PLAY_COUNT, path, tmpInfo);
                Music_DBHelper.write_play_list(Music_DBHelper.DB_UPDATE_RECENT, path, null);

            }
        });

        // Runs when a track ends, and also after an error, because the error listener returns
        // false.
        mMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {

                mbPlayStarted = false;
                // Publishes a paused state at position 0 between tracks.
                mPlayBackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0, SystemClock.elapsedRealtime());
                curPlayback = mPlayBackStateBuilder.build();
                mSession.setPlaybackState(curPlayback);

                // An error ends the cycle with a message instead of advancing to another track.
                if(mlastErrorCode == ERR_CANNOT_PLAY)
                    showErrorMessage(mContext.getString(R.string.auto_music_play_error));
                else
                {
                    // The next index wraps to 0 after the last track. ALL plays next_idx, ONE
                    // replays the current track, and NONE plays next_idx unless this was the last
                    // track, in which case playback stops. Example with 5 tracks at index 4: ALL
                    // plays index 0 and NONE stops.
                    boolean bLastSong = false;
                    if(currentPlayIdx + 1 >= mMusicList.size()) bLastSong = true;
                    int next_idx = 0;
                    if(!bLastSong) next_idx = currentPlayIdx + 1;

                    if(mRepeatMode == PlaybackStateCompat.REPEAT_MODE_ALL)
                        playMusic(next_idx);
                    else if(mRepeatMode == PlaybackStateCompat.REPEAT_MODE_ONE)
                        playMusic(currentPlayIdx);
                    else if(!bLastSong)
                        playMusic(next_idx);
                    else
                    {
                        //마지막일 경우에 종료
                    }
                }
            }
        });

        // Returning false makes MediaPlayer call onCompletion as well, where ERR_CANNOT_PLAY
        // becomes an error message.
        mMusicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                mlastErrorCode = ERR_CANNOT_PLAY;
                return false;
            }
        });
    }

    /**
     * Looks up the bare file name in the database. It returns the entry only if the mapped file
     * exists and its length equals the list's fileSize for dwIdx. Otherwise the database row is
     * deleted (and the file too when only the size differs) and null is returned. Example: the row
     * maps a.mp3, the file has 4,000,000 bytes and the list says 4,200,000, so the file and row
     * are removed and a download follows.
     */
    Music_Info checkValidCache(int dwIdx, String fileName)
    {
        String path = fileName;
        int slash_idx = path.lastIndexOf(File.separator);
        if(slash_idx != -1) path = path.substring(slash_idx + 1);

        Music_Info tmpInfo = Music_DBHelper.AccessDB(Music_DBHelper.DB_QUERY, path, null);
        if(tmpInfo != null)
        {
            File f = new File(tmpInfo.local_mapping_path);
            if(!f.exists())
            {
                tmpInfo = null;

                //데이터베이스 삭제
                Music_DBHelper.AccessDB(Music_DBHelper.DB_DELETE, path, null);
            }
            else
            {
                if(f.length() != mMusicList.get(dwIdx).fileSize)
                {
                    f.delete();

                    tmpInfo = null;

                    //데이터베이스 삭제
                    Music_DBHelper.AccessDB(Music_DBHelper.DB_DELETE, path, null);
                }
            }
        }

        return tmpInfo;
    }

    /**
     * Ignored before the first prepare. If focus was lost, it is requested again, and a refusal
     * leaves the player paused.
     */
    public void action_play()
    {
        if(mbPlayStarted == false) return;

        if (!mbHasAudioFocus) {
            if (RequestAudioFocus() != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                return;
            else mbHasAudioFocus = true;
        }

        mMusicPlayer.start();

        // The position is published as 0; the posted refresh replaces it with the player's real
        // position once it runs while playing.
        updateHandler.post(updateInfo);
        mPlayBackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0.0f, SystemClock.elapsedRealtime());
        mSession.setPlaybackState(mPlayBackStateBuilder.build());
    }

    /**
     * Records the actual position so controllers show where playback paused. The refresh chain
     * stops on its own because the player is no longer playing.
     */
    public void action_pause()
    {
        if(mbPlayStarted == false) return;

        mMusicPlayer.pause();
        mPlayBackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, mMusicPlayer.getCurrentPosition(), 0.0f, SystemClock.elapsedRealtime());
        mSession.setPlaybackState(mPlayBackStateBuilder.build());
    }

    /**
     * At index 0, the first track is played again.
     */
    public void action_prev_song()
    {
        int prev_idx = currentPlayIdx - 1;
        if(prev_idx >= 0) playMusic(prev_idx);
        else playMusic(0);
    }

    /**
     * After the last track, playback wraps to index 0 whatever the repeat mode.
     */
    public void action_next_song()
    {
        int next_idx = currentPlayIdx + 1;
        if(next_idx < mMusicList.size()) playMusic(next_idx);
        else playMusic(0);
    }

    /**
     * Cycles ALL to ONE, ONE to NONE and NONE to ALL, then republishes so the repeat icon follows.
     */
    public void action_repeat_mode()
    {
        switch(mRepeatMode)
        {
            case PlaybackStateCompat.REPEAT_MODE_NONE:
                mRepeatMode = PlaybackStateCompat.REPEAT_MODE_ALL;
                break;
            case PlaybackStateCompat.REPEAT_MODE_ONE:
                mRepeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
                break;
            case PlaybackStateCompat.REPEAT_MODE_ALL:
                mRepeatMode = PlaybackStateCompat.REPEAT_MODE_ONE;
                break;
        }

        updatePlaybackStatus();
    }

    /**
     * Cycles the speed step 1, 2, 3, 1. The player speed is changed only on API 23 and above;
     * below that, only the icon changes.
     */
    public void action_play_speed() {
        mPlaySpeed++;
        if(mPlaySpeed > 3) mPlaySpeed = 1;

        float param = 1.0f;
        switch(mPlaySpeed)
        {
            case 1:
                param = 1.0f;
                break;
            case 2:
                param = 1.5f;
                break;
            case 3:
                param = 3.0f;
                break;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PlaybackParams playbackParams = mMusicPlayer.getPlaybackParams();
            playbackParams.setSpeed(param);
            mMusicPlayer.setPlaybackParams(playbackParams);
        }

        updatePlaybackStatus();
    }

    /**
     * Builds a new builder each time because addCustomAction appends, and reusing the old builder
     * would duplicate the custom actions. The icons follow mPlaySpeed and mRepeatMode.
     */
    void updatePlaybackStatus()
    {
        mPlayBackStateBuilder = new PlaybackStateCompat.Builder();
        mPlayBackStateBuilder.setActions(playbackActions);

        int resid = R.drawable.carplay_speed_normal;
        switch(mPlaySpeed)
        {
            case 2:
                resid = R.drawable.carplay_speed_one_half;
                break;
            case 3:
                resid = R.drawable.carplay_speed_three;
                break;
        }

        int repeatmode_resid = R.drawable.carplay_repeat_all;
        switch(mRepeatMode)
        {
            case PlaybackStateCompat.REPEAT_MODE_NONE:
                repeatmode_resid = R.drawable.carplay_repeat_once;
                break;
            case PlaybackStateCompat.REPEAT_MODE_ONE:
                repeatmode_resid = R.drawable.carplay_repeat_one;
                break;
            case PlaybackStateCompat.REPEAT_MODE_ALL:
                repeatmode_resid = R.drawable.carplay_repeat_all;
                break;
        }
        mPlayBackStateBuilder.addCustomAction(ACTION_IPDISK_PLAY_SPEED, "ACTION_IPDISK_PLAY_SPEED", resid);
        mPlayBackStateBuilder.addCustomAction(ACTION_IPDISK_REPEAT_MODE, "ACTION_IPDISK_REPEAT_MODE", repeatmode_resid);

        // Reported as PAUSED only when playback has started and the player is not playing; before
        // the first prepare the state reads PLAYING. Unlike the refresh, it reports speed 1.0f.
        mPlayBackStateBuilder.setState(mbPlayStarted && !mMusicPlayer.isPlaying() ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING, mMusicPlayer.getCurrentPosition(), 1.0f, SystemClock.elapsedRealtime());
        mPlayBackStateBuilder.setActiveQueueItemId(currentPlayIdx);
        curPlayback = mPlayBackStateBuilder.build();
        mSession.setPlaybackState(curPlayback);
    }

    /**
     * last_status records whether playback was running when focus was lost.
     * pause_just_before_playing marks a track paused right after starting without focus.
     * mbMediaService_disconnected is set by releasePlayer and is never cleared.
     */
    private boolean last_status = false, pause_just_before_playing = false, mbMediaService_disconnected = false;
    /**
     * Sets the disconnected flag first so posted download and refresh Runnables return early. It
     * then stops and releases the player and disconnects both download threads. The player field
     * keeps the released object.
     */
    public void releasePlayer()
    {
        mbMediaService_disconnected = true;

        if(mMusicPlayer != null)
        {
            if(mMusicPlayer.isPlaying())
                mMusicPlayer.stop();
            mMusicPlayer.reset();
            mMusicPlayer.release();
        }

        if(DownloadCurrentThread != null && DownloadCurrentThread.isAlive())
            DownloadCurrentThread.disconnect(true);

        if(DownloadNextThread != null && DownloadNextThread.isAlive())
            DownloadNextThread.disconnect(true);

    }

    /**
     * Returns -1 when no AudioManager is available. The focus handler is created once and shared
     * with releaseAudioManager. On API 26 and above the request accepts delayed gain, so the
     * result can be AUDIOFOCUS_REQUEST_DELAYED, which callers treat like a refusal until an
     * AUDIOFOCUS_GAIN callback arrives.
     */
    private int RequestAudioFocus() {
        int request_ret = -1;
        AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioMgr != null) {
            if (car_focusHelper == null) car_focusHelper = new AudioFocusHandler();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                if (audiofocusRequest == null){
                    audiofocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(mPlaybackAttributes)
                            .setOnAudioFocusChangeListener(car_focusHelper)
                            .setWillPauseWhenDucked(false)
                            .setAcceptsDelayedFocusGain(true)
                            .build();
                }

                request_ret = audioMgr.requestAudioFocus(audiofocusRequest);
            } else {
                request_ret = audioMgr.requestAudioFocus(car_focusHelper,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        }
        return request_ret;
    }

    /**
     * Abandons focus with the same request or listener used to obtain it; nothing happens if focus
     * was never requested, because car_focusHelper is still null.
     */
    public void releaseAudioManager()
    {
        AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioMgr != null && car_focusHelper != null)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if(audiofocusRequest != null){
                    audioMgr.abandonAudioFocusRequest(audiofocusRequest);
                }
            }else {
                audioMgr.abandonAudioFocus(car_focusHelper);
            }
        }
    }

    /**
     * Fetches one file from the NAS over FTP into an external cache file, checks its size, renames
     * it into the app music folder and posts the matching success or failure Runnable to
     * updateHandler.
     */
    class DownloadThread extends Thread
    {
        public int mMusicIndex;
        public String mFtpFullPath;
        public long mFtpFileSize;
        public String mDownloadedLocalPath, mLocalCachePath;
        /**
         * -1 means failure and is the default, 0 means success and -2 means not enough space. The
         * failure Runnables read it to choose a message.
         */
        int mbSuccess = -1;
        private boolean mbIsCurrent, bCancel;

        FTPClient client;
        FileOutputStream outFile = null;
        InputStream inFile = null;
        BufferedInputStream in = null;
        BufferedOutputStream bout = null;

        /**
         * bCurrent selects between the current-track and prefetch result Runnables and enables the
         * stale-file check and the retry in run.
         */
        DownloadThread(boolean bCurrent, int index, String ftpFullFilePath, long ftpFileSize)
        {
            mbIsCurrent = bCurrent;
            mMusicIndex = index;
            mFtpFullPath = ftpFullFilePath;
            mFtpFileSize = ftpFileSize;
            mDownloadedLocalPath = "";
            bCancel = false;
        }

        /**
         * Called from other threads to abort a transfer. Closing the streams and client makes a
         * blocked read fail, so download leaves its loop. bForce also sets the cancel flag, which
         * run checks before keeping the result.
         */
        synchronized void disconnect(boolean bForce)
        {
            if(bForce) bCancel = true;

            try {if(in != null) {in.close();in = null;}} catch (Exception e) {}
            try {if(inFile != null) {inFile.close();inFile = null;}} catch (Exception e) {}
            try {if(bout != null) {bout.close();bout = null;}} catch (Exception e) {}
            try {if(outFile != null) {outFile.close();outFile = null;}} catch (Exception e) {}
            try {if(client != null) {client.disconnect();client = null;}} catch (Exception e) {}
        }

        /**
         * Connects with a 10 s connect timeout and a 15 s socket timeout, logs in, switches to
         * passive binary mode and copies the remote file to mLocalCachePath in 10 KiB chunks.
         * Exceptions are swallowed; run judges the result from the file size.
         */
        void download()
        {
            try {
                client = new FTPClient();
                // nas_encoding 0 selects UTF-8 and any other value selects EUC-KR for the control
                // connection.
                String charEncode = mNasInfo.nas_encoding == 0 ? "UTF-8" : "EUC-KR";
                client.setControlEncoding(charEncode);
                client.setDefaultPort(mNasInfo.ipdisk_ftp_port);
                client.setConnectTimeout(10000);
                // Uses the IPv4 address from the Global helper when it resolves one, otherwise the
                // hostname itself.
                String tmp = Global.get_server_address_ipv4(mNasInfo.hostname);
                if(tmp == null) tmp = mNasInfo.hostname;
                client.connect(tmp);
                client.setSoTimeout(15000);

                tmp = mNasInfo.nas_usrpw;
                if(client.login(mNasInfo.nas_usrid, tmp))
                {
                    // Cancellation is checked once after login and again for each chunk.
                    if(bCancel) return;

                    client.enterLocalPassiveMode();
                    client.setFileType(FTPClient.BINARY_FILE_TYPE);
                    inFile = client.retrieveFileStream(mFtpFullPath);
                    outFile = new FileOutputStream(mLocalCachePath);
                    in = new BufferedInputStream(inFile);
                    bout = new BufferedOutputStream(outFile);

                    byte[] sBuffer = new byte[1024 * 10];
                    int nReadBytes = -1;
                    while((nReadBytes = in.read(sBuffer, 0, sBuffer.length)) != -1)
                    {
                        if(bCancel) break;
                        bout.write(sBuffer, 0, nReadBytes);
                    }
                }
            }
            catch (Exception e) {}

            //연결 해제
            disconnect(false);
        }

        /**
         * Checks storage, chooses the final and temporary paths, downloads (with one retry for the
         * current track), cleans up on cancel, and moves a complete file into place before posting
         * the result.
         */
        public void run() {

            //먼저 스토리지 여유공간이 있는지 확인한다
            long storageSize = Music_Controller.getExternalStorageSpace(1);
            boolean bChkStorage = false;
            // The limit is in GiB: 2 gives 2 × 1024³ = 2,147,483,648 bytes. The 1024L keeps the
            // multiplication in long so it does not overflow int.
            long lLimitCacheSize = Music_DBHelper.mLimitDownloadedSize * 1024L * 1024 * 1024;
            // A free-space result of -1 skips both space checks.
            if(storageSize != -1)
            {
                bChkStorage = true;
            }

            if(bChkStorage)
            {
                // When the cache option index is -5, only free storage is compared with the file
                // size; otherwise the cache total plus this file must stay within the limit.
                if(Music_DBHelper.mMusicFileCacheOptionIndex == -5)
                {
                    if(storageSize < mFtpFileSize)
                    {
                        mbSuccess = -2;
                        updateHandler.removeCallbacks(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
                        updateHandler.post(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
                        return;
                    }
                }
                else
                {
                    if(Music_DBHelper.mTotalDownloadedSize + mFtpFileSize > lLimitCacheSize)
                    {
                        // The database is verified first, and the overflow is computed from the
                        // updated total. Example: a 2048 MiB limit, 1950 MiB cached and a 200 MiB
                        // file give 102 MiB that DB_MAKE_SPACE must free.
                        Music_DBHelper.AccessDB(Music_DBHelper.DB_VERIFYING, null, null);

                        //다시 리밋 사이즈 구해와야 함
                        long external_storage = Music_DBHelper.mTotalDownloadedSize + mFtpFileSize - lLimitCacheSize;
                        if(external_storage > 0)
                        {
                            Music_Info tmpInfo = new Music_Info();
                            tmpInfo.fileSize = external_storage;
                            // For a prefetch, the playing track's file name is passed in
                            // local_mapping_path along with the size to free.
                            if(mbIsCurrent == false && CurrentPlayMusicURI != null)
                                tmpInfo.local_mapping_path = CurrentPlayMusicURI.substring(CurrentPlayMusicURI.lastIndexOf(File.separator) + 1);

                            // DB_MAKE_SPACE is expected to replace filePath; if it still reads
                            // "fail", the download stops with mbSuccess -2.
                            tmpInfo.filePath = "fail";
                            Music_DBHelper.AccessDB(Music_DBHelper.DB_MAKE_SPACE, null, tmpInfo);
                            if(tmpInfo.filePath.equalsIgnoreCase("fail"))
                            {
                                mbSuccess = -2;
                                updateHandler.removeCallbacks(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
                                updateHandler.post(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
                                return;
                            }
                        }
                    }
                }
            }

            // The file is downloaded under the cache path and renamed to this final path only when
            // complete, so checkValidCache never sees a partial file under the final name.
            String cache_path = Music_DBHelper.app_local_music_path;
            File f = new File(cache_path);
            if(!(f.exists() && f.isDirectory())) f.mkdirs();
            String file_name = mFtpFullPath.substring(mFtpFullPath.lastIndexOf(File.separator) + 1);
            mDownloadedLocalPath = cache_path + "/" + file_name;

            // For the current track, an existing final file of the wrong size is deleted before
            // the download.
            if(mbIsCurrent)
            {
                f = new File(mDownloadedLocalPath);
                if(f.exists())
                {
                    //파일 사이즈가 이상하면 파일을 삭제한다
                    if(f.length() != mFtpFileSize)
                        f.delete();
                }
            }

            //외부 캐시 디렉토리 얻어오기
            File externalCacheDir = mContext.getExternalCacheDir();
            // Without an external cache directory, the path is built by hand under external
            // storage in Android/data/<package>/cache, and the folder is created if needed.
            if(externalCacheDir != null)
                mLocalCachePath = externalCacheDir.getPath() + "/" + file_name;
            else
            {
                mLocalCachePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                mLocalCachePath += "/Android/data/" + mContext.getPackageName() + "/cache";
                f = new File(mLocalCachePath);
                if(!f.exists()) f.mkdirs();

                mLocalCachePath += "/" + file_name;
            }
            download();

            // The current track gets one more attempt if the cache file is missing or has the
            // wrong size and the transfer was not cancelled; a prefetch is not retried.
            f = new File(mLocalCachePath);
            if(mbIsCurrent)
            {
                if(!f.exists()) {
                    if(bCancel == false) download();
                }
                else
                {
                    //재생을 위해 받은 파일인 경우에 사이즈 비교를 해야 함
                    if(f.length() != mFtpFileSize && bCancel == false) download();
                }
            }

            // A cancelled transfer deletes its partial file and posts nothing, so no database row
            // or error message results.
            if(bCancel)
            {
                if(f.exists()) f.delete();
                return;
            }

            // Success means the cache file's length equals the size from the list. renameTo can
            // return false, for example across file systems, and that case is reported as a failed
            // download.
            if(f.exists() && f.length() == mFtpFileSize)
            {
                mbSuccess = 0;
                if(f.renameTo(new File(mDownloadedLocalPath)))
                {
                    //데이터베이스 갱신
                    updateHandler.removeCallbacks(mbIsCurrent ? DBupdate : DBUpdate_Next);
                    updateHandler.post(mbIsCurrent ? DBupdate : DBUpdate_Next);
                }
                else
                {
                    mbSuccess = -1;
                    f.delete();
                    updateHandler.removeCallbacks(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
                    updateHandler.post(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
                }
            }
            else
            {
                // A missing or wrong-sized file is deleted and reported with mbSuccess still at
                // its default -1.
                if(f.exists()) f.delete();
                updateHandler.removeCallbacks(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
                updateHandler.post(mbIsCurrent ? DBUpdate_Failed : DBUpdate_Next_Failed);
            }
        }
    }

    /**
     * Reads tags and art from CurrentPlayMusicURI off the main thread into fields that onPrepared
     * reads, then sets the data source and starts prepareAsync. The volatile cancel flag is
     * checked before art is decoded, before the player is touched and before an error is shown.
     */
    class MusicPrepareThread extends Thread
    {
        private volatile boolean bCancel = false;
        private MediaMetadataRetriever metaRetriever;

        private void cancelOperation(){bCancel = true;}
        public void run()
        {
            metaRetriever = new MediaMetadataRetriever();
            try
            {
                byte [] art;
                metaRetriever.setDataSource(CurrentPlayMusicURI);
                art = metaRetriever.getEmbeddedPicture();
                // A cancelled preparer does not decode art, so it cannot replace the newer track's
                // picture.
                if(art != null && art.length > 0 && !bCancel) {
                    mCurrentAlbumart = BitmapFactory.decodeByteArray(art, 0, art.length);
                }
                // extractMetadata can return null; onPrepared turns null artist and album into ""
                // and treats a null title as missing.
                PlayTitle = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                PlayAlbumName = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                PlayArtist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                metaRetriever.release();
                metaRetriever = null;
            }
            catch(Exception e) {}
            finally
            {
                // Releases the retriever if an exception skipped the release in the try block.
                if(metaRetriever != null)
                {
                    try { metaRetriever.release(); } catch(Exception e) {}
                    metaRetriever = null;
                }
            }

            // A cancelled preparer never calls setDataSource, leaving the player to the newer
            // preparer.
            if(bCancel) return;

            try
            {
                mMusicPlayer.setDataSource(CurrentPlayMusicURI);
                mMusicPlayer.prepareAsync();
            }
            catch(Exception e) {
                // A failed setDataSource or prepareAsync shows an error on the main thread unless
                // the preparer was cancelled or the player released by then; both are checked
                // again when the Runnable runs.
                if(!bCancel) {
                    updateHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(bCancel || mbMediaService_disconnected) return;
                            showErrorMessage(mContext.getString(R.string.auto_music_play_error));
                        }
                    });
                }
            }
        }
    }

    /**
     * Pauses on focus loss and resumes on gain only when playback had been running or was paused
     * right after starting.
     */
    private class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void  onAudioFocusChange(int focusChange) {
            // Called by the Android system when audio focus has changed

            //라디오나 차량음성상태 정보 수신 부분이 감지되면 요기로 진입한다
            if (mMusicPlayer == null) {
                return;
            }

            switch (focusChange) {
                // A transient loss falls through and is handled exactly like a permanent loss.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // We have lost focus transiently

                case AudioManager.AUDIOFOCUS_LOSS:
                    // Record whether we were playing at this point, then pause
                    last_status = mMusicPlayer.isPlaying();
                    // Clearing the flag makes action_play request focus again and makes the next
                    // onPrepared pause right after starting.
                    mbHasAudioFocus = false;
                    // action_pause does nothing if no track has started yet.
                    action_pause();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // We have gained focus.
                    // Resume if we were playing or were paused right before playback started
                    mbHasAudioFocus = true;
                    // Resumes only if the player was playing at the loss or was paused right after
                    // starting without focus; the second flag is cleared so it resumes only once.
                    if(last_status || pause_just_before_playing)
                    {
                        if(pause_just_before_playing) pause_just_before_playing = false;
                        action_play();
                    }
                    break;
                // Other changes, such as a loss that allows ducking, leave playback unchanged.
                default:
                    break;
            }
        }
    }
}
