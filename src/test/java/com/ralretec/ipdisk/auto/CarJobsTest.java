/*
 * Tests the car media browser service by playing the car host's part. host() builds the service,
 * registers its binder for binding, connects a MediaBrowserCompat and takes a controller on the
 * session token. children() subscribes to a media id to list what the service returns. car() hands
 * transport commands straight to the session's callback stub through reflection, and state() reads
 * the resulting playback state back through the controller. host() must run before any of these
 * helpers, and a saved server must exist before host() for the box to be listed.
 */
package com.ralretec.ipdisk.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.os.Environment;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.ralretec.ipdisk.BoxSession;
import com.ralretec.ipdisk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Music in the car: the test plays the car host's part, binding the media browser service as a host does. */
public class CarJobsTest extends BoxSession {
	/**
	 * Robolectric's application serves as the context for the component name, the browser, the
	 * controller and the string lookups.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<CarMediaBrowserService> service;
	private MediaBrowserCompat browser;
	private MediaControllerCompat controller;
	private static final String HOST = "car.host";

	@Before
	public void players() {
		// Every data source reports a 180000 ms (three-minute) duration and no preparation delay,
		// so the shadow player can prepare and play the box's and phone's songs and its position
		// can advance.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
	}

	@After
	public void leaveCar() {
		// Either field may still be null if a test failed before host() ran, hence the null checks
		// before disconnecting and destroying.
		if (browser != null) browser.disconnect();
		if (service != null) service.destroy();
		// Runs the work queued by the disconnect and destroy before the next test.
		idle();
	}

	/** Binds the service, connects a media browser to it and takes a controller on its session, as the car host does. */
	private void host() {
		service = Robolectric.buildService(CarMediaBrowserService.class).create();
		ComponentName cn = new ComponentName(app, CarMediaBrowserService.class);
		// Robolectric doesn't route bindService to a built service, so the binder that the service
		// returns for the media browser interface is registered for its component name; without
		// this, connect() would never reach the service.
		shadowOf(app).setComponentNameAndServiceForBindService(cn, service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
		browser = new MediaBrowserCompat(app, cn, new MediaBrowserCompat.ConnectionCallback(), null);
		browser.connect();
		// connect() completes asynchronously, and the session token used on the next line exists
		// only once the browser is connected.
		waitUntil("the car host's connection", browser::isConnected);
		controller = new MediaControllerCompat(app, browser.getSessionToken());
	}

	/** The saved server: a manual-address entry for the box, made through LoginActivity's register form. */
	private void savedBox() {
		addBoxServer(startLogin(), "box", box.password);
	}

	private List<MediaBrowserCompat.MediaItem> children(String parentId) {
		final List<MediaBrowserCompat.MediaItem> got = new ArrayList<>();
		// A one-element array gives the anonymous callback a flag it can set while the variable
		// stays effectively final for the lambda below.
		final boolean[] loaded = new boolean[1];
		browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
			@Override
			public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
				got.addAll(items);
				loaded[0] = true;
			}
		});
		waitUntil("the children of " + parentId, () -> loaded[0]);
		// Unsubscribing lets a later call for the same id subscribe afresh and wait for its own
		// load; the collected list is returned as it stands.
		browser.unsubscribe(parentId);
		return got;
	}

	private static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
		List<String> out = new ArrayList<>();
		for (MediaBrowserCompat.MediaItem i : items) out.add(String.valueOf(i.getDescription().getTitle()));
		return out;
	}

	private static MediaBrowserCompat.MediaItem item(List<MediaBrowserCompat.MediaItem> items, String title) {
		// Fails with every title listed when the wanted one is missing, then returns the first
		// item carrying that title.
		assertTrue(titles(items) + " lacks " + title, titles(items).contains(title));
		return items.get(titles(items).indexOf(title));
	}

	/** Lists the saved servers (a server's id is its place in that list), opens the box's Music folder and chooses its first song. */
	private void playFirstBoxSong() throws Exception {
		savedBox();
		host();
		// The result is discarded: this listing makes the service read the saved servers, so that
		// NAS_0 in the next id resolves to the first one.
		children("//?/STORAGE");
		MediaBrowserCompat.MediaItem song = item(children("//?/NAS_0/HDD1/Home.tester/Music"), "song1.mp3");
		// HOST and 1, 1 stand as the calling package, pid and uid, the way the session service
		// would pass them with the command.
		car().onPlayFromMediaId(HOST, 1, 1, song.getMediaId(), null);
		// The active queue item 0 is the song chosen, song1.mp3, the first in its folder.
		waitUntilPlaying(0);
	}

	private void waitUntilPlaying(long queueItem) {
		waitUntil("playing queue item " + queueItem, () -> state().getState() == PlaybackStateCompat.STATE_PLAYING && state().getActiveQueueItemId() == queueItem);
	}

	private PlaybackStateCompat state() {
		PlaybackStateCompat s = controller.getPlaybackState();
		// Before the session publishes any state, an empty built state (STATE_NONE, no actions) is
		// returned, so the waits can call getState and getCustomActions without a null check.
		return s != null ? s : new PlaybackStateCompat.Builder().build();
	}

	/**
	 * A host's transport commands reach the session through the system's media session service, which Robolectric
	 * doesn't run (its binder is a proxy that drops them): hand them to the session's callback stub, as that service does.
	 */
	private ISessionCallback car() throws Exception {
		// The field names must match the service's and the framework MediaSession's declared
		// fields, or field() throws NoSuchFieldException.
		MediaSessionCompat session = (MediaSessionCompat) field(service.get(), "mSession");
		return (ISessionCallback) field(session.getMediaSession(), "mCbStub");
	}

	/** The queue the player gave the session (a controller can't read it back under Robolectric: the same proxy). */
	private List<String> queueTitles() throws Exception {
		List<String> out = new ArrayList<>();
		// Reads the player's mPlayingQueue directly, in queue order, and takes each item's title.
		for (MediaSessionCompat.QueueItem q : ((CarMusicPlayer) field(service.get(), "mPlayer")).mPlayingQueue) out.add(String.valueOf(q.getDescription().getTitle()));
		return out;
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass is not found here.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A song in the phone's downloaded-music folder (ipdisk/MusicDownloaded on external storage). */
	private File phoneSong(String name) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "ipdisk/MusicDownloaded");
		dir.mkdirs();
		File f = new File(dir, name);
		// Copies song2.mp3 from the box's files so the phone song has real content; Files.copy
		// throws if the name already exists, so each name can be made once per test.
		Files.copy(boxFile("HDD1/Home.tester/Music/song2.mp3").toPath(), f.toPath());
		return f;
	}

	@Test
	public void rootListsTheFourEntries() {
		host();
		List<MediaBrowserCompat.MediaItem> root = children(browser.getRoot());
		// The order is part of the check: recents, hit 100, favourites, then the file list, and
		// every entry must be browsable.
		assertEquals(Arrays.asList(app.getString(R.string.auto_recents), app.getString(R.string.music_hit100),
				app.getString(R.string.auto_favorite), app.getString(R.string.auto_file_list)), titles(root));
		for (MediaBrowserCompat.MediaItem i : root) assertTrue(i.isBrowsable());
	}

	@Test
	public void savedServerListsItsFoldersAndSongsAndAFolderOpens() {
		savedBox();
		host();
		assertEquals(0, children("//?/NAS_0/HDD1").size());	// a folder the car asks for again before the server list
		List<MediaBrowserCompat.MediaItem> storage = children("//?/STORAGE");
		// The saved server comes first under its description, "box", followed by the phone's local
		// storage.
		assertEquals(Arrays.asList("box", app.getString(R.string.auto_local_storage)), titles(storage));
		List<MediaBrowserCompat.MediaItem> top = children(storage.get(0).getMediaId());
		assertEquals(Arrays.asList("HDD1"), titles(top));
		assertTrue(top.get(0).isBrowsable());
		// Media ids are paths, so a subfolder's id is the parent's id with "/" and the folder's
		// name appended.
		List<MediaBrowserCompat.MediaItem> home = children(top.get(0).getMediaId() + "/Home.tester");
		assertTrue(titles(home).toString(), titles(home).containsAll(Arrays.asList("Documents", "Music", "Pictures")));
		List<MediaBrowserCompat.MediaItem> music = children(item(home, "Music").getMediaId());
		assertEquals(Arrays.asList("song1.mp3", "song2.mp3"), titles(music));
		assertTrue(music.get(0).isPlayable());
	}

	@Test
	public void choosingABoxSongPlaysIt() throws Exception {
		playFirstBoxSong();
		// The queue is the whole Music folder in listing order, not only the chosen song.
		assertEquals(Arrays.asList("song1.mp3", "song2.mp3"), queueTitles());
	}

	@Test
	public void nextPlaysTheNextSong() throws Exception {
		playFirstBoxSong();
		car().onNext(HOST, 1, 1);
		// After next, the active queue item moves from 0 to 1, song2.mp3.
		waitUntilPlaying(1);
	}

	@Test
	public void pauseShowsPaused() throws Exception {
		playFirstBoxSong();
		// Waiting for some played time first makes the later position check tell a kept position
		// apart from a reset to 0.
		waitUntil("some seconds played", () -> state().getPosition() > 0);
		car().onPause(HOST, 1, 1);
		waitUntil("paused", () -> state().getState() == PlaybackStateCompat.STATE_PAUSED);
		assertTrue(state().getPosition() > 0);	// where it stopped, not the start
	}

	@Test
	public void repeatCyclesItsModesAndKeepsPaused() throws Exception {
		playFirstBoxSong();
		car().onPause(HOST, 1, 1);
		// Starting from the mode in force after playFirstBoxSong, each tap of the repeat action
		// moves to the next icon in this order: one, once, all.
		int[] icons = { R.drawable.carplay_repeat_one, R.drawable.carplay_repeat_once, R.drawable.carplay_repeat_all };
		for (int icon : icons) {
			car().onCustomAction(HOST, 1, 1, CarMusicPlayer.ACTION_IPDISK_REPEAT_MODE, null);
			// The state carries two custom actions and the repeat action is the second; its icon
			// shows the current mode.
			waitUntil("repeat icon " + icon, () -> state().getCustomActions().size() == 2 && state().getCustomActions().get(1).getIcon() == icon);
			// Changing the repeat mode must not resume playback.
			assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
		}
	}

	@Test
	public void phoneSongInTheDownloadedFolderPlays() throws Exception {
		File song = phoneSong("drive.mp3");
		host();
		List<MediaBrowserCompat.MediaItem> storage = children("//?/STORAGE");
		// The local-storage entry opens the phone's ipdisk folder, in which MusicDownloaded is
		// expected as a browsable folder.
		List<MediaBrowserCompat.MediaItem> ipdisk = children(item(storage, app.getString(R.string.auto_local_storage)).getMediaId());
		MediaBrowserCompat.MediaItem folder = item(ipdisk, "MusicDownloaded");
		assertTrue(folder.isBrowsable());
		List<MediaBrowserCompat.MediaItem> songs = children(folder.getMediaId());
		assertEquals(Arrays.asList(song.getName()), titles(songs));
		car().onPlayFromMediaId(HOST, 1, 1, songs.get(0).getMediaId(), null);
		waitUntilPlaying(0);
		// A phone song plays alone: the queue holds only that file.
		assertEquals(Arrays.asList(song.getName()), queueTitles());
	}

	@Test
	public void searchThatMatchesNothingReportsNotFound() throws Exception {
		phoneSong("drive.mp3");
		host();
		// The only song present is drive.mp3, so the query "lullaby" matches nothing and the state
		// must turn to STATE_ERROR with the not-found message.
		car().onPlayFromSearch(HOST, 1, 1, "lullaby", null);
		waitUntil("the search's answer", () -> state().getState() == PlaybackStateCompat.STATE_ERROR);
		assertEquals(app.getString(R.string.media_search_not_found), String.valueOf(state().getErrorMessage()));
	}
}
