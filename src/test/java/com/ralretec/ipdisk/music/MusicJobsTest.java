/*
 * Robolectric tests drive the app's music player through its real screens, with a box served by
 * BoxSession. Most tests log in, open a folder, tap a song, pick the app's own player from the
 * chooser, and then wait until Music_Controller holds that song's URI and its player is playing.
 * ShadowMediaPlayer gives every source the same 60-second length, so idling the main looper by
 * SONG_MS ends the current song and lets the next one start. Static player state lives in
 * Music_Controller, Music_DBHelper and Global, so the @Before step resets it for each test.
 */
package com.ralretec.ipdisk.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.ralretec.ipdisk.BoxSession;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.main.MediaSearchActivity;
import com.ralretec.ipdisk.main.music_player.Music_Controller;
import com.ralretec.ipdisk.main.music_player.Music_DBHelper;
import com.ralretec.ipdisk.main.music_player.Music_Utils;
import com.ralretec.ipdisk.publicfunc.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

/** The app's own music player, its playlists, notification, media buttons and media search. */
public class MusicJobsTest extends BoxSession {
	/**
	 * Length in milliseconds that every media source reports; finishSong advances the looper clock
	 * by exactly this to reach the end of the playing song.
	 */
	static final int SONG_MS = 60000;
	final Application app = RuntimeEnvironment.getApplication();
	MainActivity main;

	@Before
	public void player() {
		// The provider ignores its data source, so box downloads and phone files alike report 60
		// s, and the 0 preparation delay lets prepare finish at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(SONG_MS, 0));
		Music_DBHelper.mMusicDB = null; // each test has its own app folder, as after a new start
		// Cleared so the mobile-data size question can be asked again; the 30 MB test checks that
		// mbPlay30MB_Over turns false after a "no".
		Global.mAsked_30MB = false;
		Music_DBHelper.mbPlay30MB_Over = true; // as at a new start
		Music_Controller.CurrentPlayMusicURI = null;
	}

	@After
	public void finishMain() {
		// Only the last MainActivity held in main is finished here, so the 30 MB test finishes
		// each of its own before reassigning main.
		if (main != null) main.finish(); // its onPause releases the player
	}

	// ---- jobs

	@Test
	public void twoBoxSongsPlayInTurnAndShowInRecent() {
		playBoxSong1();
		// song2 must appear in the local music folder while song1 is still the one playing, which
		// shows the next song is fetched ahead.
		waitUntil("song2 fetched ahead", () -> new File(Music_DBHelper.app_local_music_path, "song2.mp3").exists());
		assertTrue(playing().endsWith("/song1.mp3"));
		finishSong();
		waitPlaying("song2.mp3");
		menuLabelled(main, R.string.menu_play_list);
		// Row 0 is the recent list, which is expected newest first: song2, then song1.
		playlistRow(0);
		assertEquals(Arrays.asList("song2.mp3", "song1.mp3"), texts(main.findViewById(R.id.list_recent)));
	}

	@Test
	public void aFolderPlaysItsSongs() {
		playMusicFolder();
		// The folder's songs are listed in name order, and the second one follows when the first
		// ends.
		assertEquals(Arrays.asList("song1.mp3", "song2.mp3"), texts(main.findViewById(R.id.music_list)));
		finishSong();
		waitPlaying("song2.mp3");
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() {
		playBoxSong1();
		main.findViewById(R.id.music_next_btn).performClick();
		waitPlaying("song2.mp3");
		main.findViewById(R.id.music_prev_btn).performClick();
		waitPlaying("song1.mp3");
	}

	@Test
	public void repeatOnePlaysTheSameSongAgain() {
		playBoxSong1();
		main.findViewById(R.id.music_repeat_mode).performClick(); // in order -> repeat one
		// With repeat one on, the ended song restarts instead of moving on to song2.
		finishSong();
		waitPlaying("song1.mp3");
	}

	@Test
	public void aFavouriteShowsInFavouritesAndIsDeletedFromIt() {
		playBoxSong1();
		ListView songs = main.findViewById(R.id.music_list);
		// getView with a null convertView builds a fresh row from the adapter, so clicking its
		// favourite icon marks song1 from the adapter's row.
		songs.getAdapter().getView(0, null, songs).findViewById(R.id.favorite_img).performClick();
		menuLabelled(main, R.string.menu_play_list);
		playlistRow(2);
		ListView favourites = main.findViewById(R.id.list_favorite);
		assertEquals(Arrays.asList("song1.mp3"), texts(favourites));
		// The listener is called directly for position 0, and the positive button of the dialog it
		// opens confirms the delete.
		favourites.getOnItemLongClickListener().onItemLongClick(favourites, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, favourites.getCount());
		// The favourites read from the database must be empty too, not just the list on screen.
		assertEquals(0, Music_DBHelper.read_play_list(Music_DBHelper.DB_READ_FAVORITE, null, null).size());
	}

	@Test
	public void aPhoneSongPlays() throws Exception {
		// A copy of a box test song is put in the phone's ipdisk folder so the phone list shows a
		// real file.
		File tune = new File(Environment.getExternalStorageDirectory(), "ipdisk/tune.mp3");
		tune.getParentFile().mkdirs();
		Files.copy(boxFile("HDD1/Home.tester/Music/song1.mp3").toPath(), tune.toPath(), StandardCopyOption.REPLACE_EXISTING);
		main = loginToPhone(); // the phone's own folder
		ListView rows = fileList(main, false);
		waitUntil("tune.mp3 listed", () -> names(rows).contains("tune.mp3"));
		tap(rows, "tune.mp3");
		chooseOwnPlayer();
		waitPlaying("tune.mp3");
		assertEquals(tune.getPath(), playing());
	}

	@Test
	public void aSongThatCannotBeReadGivesTheControlsBack() throws Exception {
		File tune = new File(Environment.getExternalStorageDirectory(), "ipdisk/broken.mp3");
		tune.getParentFile().mkdirs();
		Files.copy(boxFile("HDD1/Home.tester/Music/song1.mp3").toPath(), tune.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// setDataSource for this path throws the IOException, so the player never starts.
		ShadowMediaPlayer.addException(DataSource.toDataSource(tune.getPath()), new java.io.IOException("unreadable"));
		main = loginToPhone();
		ListView rows = fileList(main, false);
		waitUntil("broken.mp3 listed", () -> names(rows).contains("broken.mp3"));
		tap(rows, "broken.mp3");
		chooseOwnPlayer();
		// The test passes only once the song list is enabled again and the status view is hidden
		// after the failed load.
		waitUntil("the controls back", () -> main.findViewById(R.id.music_list).isEnabled());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.music_status).getVisibility());
	}

	@Test
	public void theNotificationShowsTheTitleAndItsNextButtonPlaysTheNextSong() throws Exception {
		playBoxSong1();
		// The notification with id 0; its action at index 2 is the "next" button, and sending its
		// PendingIntent must start song2.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
		assertEquals("song1.mp3", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("next", n.actions[2].title);
		n.actions[2].actionIntent.send();
		waitPlaying("song2.mp3");
	}

	@Test
	public void aMediaButtonPlayPauseToggles() {
		playBoxSong1();
		// Each press sends one ACTION_UP key event, so two presses pause and then resume the same
		// song.
		mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(Music_Controller.mMusicPlayer.isPlaying());
		mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(Music_Controller.mMusicPlayer.isPlaying());
		assertTrue(playing().endsWith("/song1.mp3"));
	}

	@Test
	public void aSearchPlaysADownloadedSongAndSaysWhenNothingMatches() throws Exception {
		playBoxSong1(); // downloads it into the music cache
		// The main screen is closed before the search runs MediaSearchActivity's own player.
		main.finish();
		File cache = new File(Global.get_external_storage_path(app), "ipdisk/MusicDownloaded");
		for (int i = 0; i < 20; i++) Files.write(new File(cache, "note" + i + ".txt").toPath(), new byte[1]);	// not songs
		// The query "Song1" differs in case from song1.mp3, so the match has to ignore case.
		Intent search = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).setClass(app, MediaSearchActivity.class).putExtra("query", "Song1");
		ActivityController<MediaSearchActivity> c = Robolectric.buildActivity(MediaSearchActivity.class, search).setup();
		started.add(c);
		MediaSearchActivity s = c.get();
		waitUntil("song1 playing", () -> s.CurrentPlayMusicURI != null && MediaSearchActivity.mMusicPlayer.isPlaying());
		assertTrue(s.CurrentPlayMusicURI.endsWith("/MusicDownloaded/song1.mp3"));
		// A second search on the same activity, matching nothing.
		c.newIntent(new Intent(search).putExtra("query", "no such tune"));
		// ProgressDialog extends AlertDialog, so the search's progress dialog is excluded, and
		// only the final answer ends the wait.
		waitUntil("the answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals(app.getString(R.string.media_search_not_found), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// The song from the first search has stopped playing.
		assertFalse(MediaSearchActivity.mMusicPlayer.isPlaying());
	}

	// ---- rules

	/** Past the cache limit (1 GB), the song played next evicts the one played before in the same session; the song playing is kept while the next is fetched ahead. */
	@Test
	public void theNextSongPastTheCacheLimitEvictsTheOneBefore() throws Exception {
		File[] songs = { boxFile("HDD1/Home.tester/Big/a.mp3"), boxFile("HDD1/Home.tester/Big/b.mp3") };
		songs[0].getParentFile().mkdirs();
		try {
			for (int i = 0; i < 2; i++)
				try (RandomAccessFile f = new RandomAccessFile(songs[i], "rw")) { f.setLength((i == 0 ? 700L : 500L) << 20); }
			Music_Utils.music_setting_to_preference(app, 1, 1); // the settings' manual limit: 1 GB
			main = loginToBox();
			open(main, fileList(main, true), "HDD1", "Home.tester", "Big");
			tap(fileList(main, true), "a.mp3");
			chooseOwnPlayer();
			waitPlaying("a.mp3");
			finishSong();
			waitPlaying("b.mp3");
			// After b starts, only b.mp3 is left in the local folder, and the recorded total
			// equals its size.
			assertEquals(Arrays.asList("b.mp3"), Arrays.asList(new File(Music_DBHelper.app_local_music_path).list()));
			assertEquals(500L << 20, Music_DBHelper.mTotalDownloadedSize);
		} finally {
			// The large files are removed even if an assertion fails.
			for (File f : songs) f.delete();
		}
	}

	/** On a mobile network a "no, don't ask again" to the 30 MB question holds after a new start. */
	@Test
	public void theSavedAnswerToThe30MbQuestionIsUsedAfterANewStart() throws Exception {
		File big = boxFile("HDD1/Home.tester/Documents/big.mp3");
		// 31457281 = 30 × 1,048,576 + 1, one byte past 30 MB.
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(31457281L); }
		try {
			for (int run = 0; run < 2; run++) {
				Music_DBHelper.mMusicDB = null; // a new start of the app
				Global.mAsked_30MB = false;
				phone();
				// Run 0 logs in fully; run 1 reconnects through the first server row saved on the
				// login screen.
				main = run == 0 ? loginToBox() : connect(startLogin(), 0);
				mobileNetwork();
				open(main, fileList(main, true), "HDD1", "Home.tester", "Documents");
				check(fileList(main, true), "big.mp3");
				menuLabelled(main, R.string.menu_play_folder);
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // use mobile data
				idle();
				Dialog question = ShadowDialog.getLatestDialog();
				if (run == 0) {
					question.findViewById(R.id.setting_ask_on_music_play_layout).performClick(); // don't ask again
					question.findViewById(R.id.btn_play_no).performClick();
					idle();
				} else assertTrue(question instanceof AlertDialog); // the size question is not asked again
				// In both runs nothing is played.
				assertNull(playing()); // the song over 30 MB is not played
				assertFalse(Music_DBHelper.mbPlay30MB_Over);
				main.finish();
				closeScreens();
			}
		} finally { big.delete(); }
	}

	/** In sub-folder mode the other folders are searched after the last song, but not the folder played first. */
	@Test
	public void subFolderModeDoesNotSearchTheFolderItStartedFromAgain() {
		// After playMusicFolder, song1 of Home.tester/Music is playing.
		playMusicFolder();
		main.findViewById(R.id.music_subdir_btn).performClick();
		finishSong();
		waitPlaying("song2.mp3");
		finishSong();
		// After song2 ends, the search over the other folders finds nothing to play, hands the
		// list back, and leaves the player stopped rather than starting Music again.
		waitUntil("the other folders searched", () -> main.findViewById(R.id.music_list).isEnabled());
		assertFalse(Music_Controller.mMusicPlayer.isPlaying());
	}

	// ---- helpers

	private void playBoxSong1() {
		// Leaves main set and song1 of Home.tester/Music playing; the tests above rely on both.
		main = loginToBox();
		open(main, fileList(main, true), "HDD1", "Home.tester", "Music");
		tap(fileList(main, true), "song1.mp3");
		chooseOwnPlayer();
		waitPlaying("song1.mp3");
	}

	/** Checks the Music folder in the box's home and plays it (the menu's "play folder"). */
	private void playMusicFolder() {
		main = loginToBox();
		open(main, fileList(main, true), "HDD1", "Home.tester");
		check(fileList(main, true), "Music");
		menuLabelled(main, R.string.menu_play_folder);
		waitPlaying("song1.mp3");
	}

	private void chooseOwnPlayer() {
		// Item 0 of the chooser opened by tapping a song is the app's own player.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
	}

	private static String playing() {
		// This stays null until a song is set, so null means nothing was played.
		return Music_Controller.CurrentPlayMusicURI;
	}

	private void waitPlaying(String name) {
		// Both the "/name" suffix and isPlaying are required. A song that is set but still loading
		// or has failed does not count, and "xsong1.mp3" cannot match "song1.mp3".
		waitUntil(name + " playing", () -> playing() != null && playing().endsWith("/" + name)
				&& Music_Controller.mMusicPlayer.isPlaying());
	}

	private void finishSong() {
		// Moves the main looper clock forward by the full song length, so the playing song reaches
		// its end and the player's completion handling runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS));
	}

	private void mediaButton(int key) {
		// The broadcast is limited to the app's package and carries only the key-up event.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
		idle();
	}

	/** Taps a row of the player's playlist menu (0 recent, 1 top 100, 2 favourites) and lets its animation end. */
	private void playlistRow(int i) {
		ListView menu = main.findViewById(R.id.list_playlist);
		menu.performItemClick(menu.getChildAt(i), i, 0); // the row on screen: it animates
		// One second of looper time lets the row's animation finish before the list it opens is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
