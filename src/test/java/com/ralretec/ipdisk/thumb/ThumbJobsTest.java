package com.ralretec.ipdisk.thumb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.ralretec.ipdisk.BoxSession;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.multimedia.ImageActivity;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Thumbnails in the box list, the image viewer, and the loopback relay that hands box media to other apps. */
public class ThumbJobsTest extends BoxSession {
	private static final String HOME = "HDD1/Home.tester/";

	@After
	public void dropGlide() {
		boxFile(HOME + "Pictures/broken.jpg").delete();
		Glide.tearDown();
		// The relay lives in a static field, so it is stopped and nulled here; otherwise the next
		// test would find the old server still set.
		if (Global.RelayThumbFtp != null) Global.RelayThumbFtp.stop();
		Global.RelayThumbFtp = null;
	}

	@Test
	public void boxPicturesListShowsThumbnailsFromRetr2() {
		MainActivity main = loginToBox();
		open(main, fileList(main, true), "HDD1", "Home.tester", "Pictures");
		ImageView img = row(main, "sunset.jpg").findViewById(R.id.listitem_img);
		Bitmap bmp = waitForBitmap(img);
		// Thumbnails are 50 dp square; at density 1.5, for example, that is 75 pixels per side.
		int side = (int) (50 * main.getResources().getDisplayMetrics().density);
		assertEquals(side, bmp.getWidth());
		assertEquals(side, bmp.getHeight());
	}

	@Test
	public void boxVideoRowShowsAFrame() throws Exception {
		Files.write(boxFile(HOME + "Videos/long.mp4").toPath(), new byte[20000]);	// the list asks frames of videos from 10 KB on
		Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// The box video's frame is registered under the "MediaDataSource" source key, while the
		// local video below is keyed by its file path; time 1 is the frame's timestamp.
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("MediaDataSource"), 1, frame);
		MainActivity main = loginToBox();
		open(main, fileList(main, true), "HDD1", "Home.tester", "Videos");
		ImageView img = row(main, "long.mp4").findViewById(R.id.listitem_img);
		assertTrue(waitForBitmap(img).getWidth() > 0);
	}

	@Test
	public void localVideoRowShowsAFrame() throws Exception {
		File video = new File(Environment.getExternalStorageDirectory(), "ipdisk/home.mp4");
		video.getParentFile().mkdirs();
		Files.write(video.toPath(), new byte[20000]);
		// Keyed by the absolute path of the local file, so only a retriever given that path
		// returns this frame.
		ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		MainActivity main = loginToPhone();	// the local-folder row
		ImageView img = row(main, "home.mp4").findViewById(R.id.listitem_img);
		assertTrue(waitForBitmap(img).getWidth() > 0);
	}

	@Test
	public void tappingAPictureOpensTheViewerAndSwipingShowsTheNext() {
		MainActivity main = loginToBox();
		open(main, fileList(main, true), "HDD1", "Home.tester", "Pictures");
		List<String> pictures = new ArrayList<>();	// the pictures in the list's order
		ListView list = main.findViewById(R.id.file_list);
		// Counts only FTPFile entries that are files, skipping folders and any other adapter
		// items, so the indexes in pictures follow the order of files alone.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof FTPFile && ((FTPFile) list.getAdapter().getItem(i)).isFile())
				pictures.add(((FTPFile) list.getAdapter().getItem(i)).getName());
		// At least two are needed so there is a next picture to swipe to; the message lists the
		// names that were found.
		assertTrue(pictures.toString(), pictures.size() >= 2);
		ImageActivity viewer = viewPicture(main, pictures.get(0));
		TextView path = viewer.findViewById(R.id.imagefilePath);
		assertEquals("/HDD1/Home.tester/Pictures/" + pictures.get(0), path.getText().toString());
		waitForPhoto(viewer, 0);
		ViewPager pager = viewer.findViewById(R.id.view_pager);
		// Page 1 is the second picture, so the path label must then show pictures.get(1).
		pager.setCurrentItem(1);	// a swipe to the left
		idle();
		assertEquals("/HDD1/Home.tester/Pictures/" + pictures.get(1), path.getText().toString());
		waitForPhoto(viewer, 1);
	}

	@Test
	public void boxAudioHandedToAnotherAppStreamsThroughTheLoopbackRelay() throws Exception {
		String url = handOff("song1.mp3");
		// The address points at the loopback relay, with the box path at its end.
		assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/Music/song1.mp3"));
		byte[] song = Files.readAllBytes(boxFile(HOME + "Music/song1.mp3").toPath());

		HttpURLConnection whole = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, whole.getResponseCode());
		assertArrayEquals(song, read(whole));

		HttpURLConnection part = (HttpURLConnection) new URL(url).openConnection();
		// An inclusive range of 100-199 is 100 bytes, so the reply must be 206, with the body
		// equal to copyOfRange(song, 100, 200) and the file's total length after the slash.
		part.setRequestProperty("Range", "bytes=100-199");
		assertEquals(206, part.getResponseCode());
		assertEquals("bytes 100-199/" + song.length, part.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(song, 100, 200), read(part));
	}

	@Test
	public void relayAnswersNotFoundForAFileGoneAndRefusesARangePastTheEnd() throws Exception {
		// Copies song2 under a new name, so this test can delete the copy without touching the
		// files other tests use.
		Files.copy(boxFile(HOME + "Music/song2.mp3").toPath(), boxFile(HOME + "Music/gone.mp3").toPath());
		String url = handOff("gone.mp3");
		long size = boxFile(HOME + "Music/gone.mp3").length();
		HttpURLConnection past = (HttpURLConnection) new URL(url).openConnection();
		// A range that starts at size, one byte past the last byte, must be refused with 416.
		past.setRequestProperty("Range", "bytes=" + size + "-");
		assertEquals(416, past.getResponseCode());
		assertTrue(boxFile(HOME + "Music/gone.mp3").delete());
		// After the delete, the same address must answer 404.
		assertEquals(404, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
	}

	@Test
	public void aPictureTheBoxCannotThumbnailKeepsItsIcon() throws Exception {
		Files.write(boxFile(HOME + "Pictures/broken.jpg").toPath(), "not a picture".getBytes());
		MainActivity main = loginToBox();
		open(main, fileList(main, true), "HDD1", "Home.tester", "Pictures");
		// Asks the relay for the broken file directly; it must not answer 200, since the bytes are
		// not a picture.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Global.RelayThumbFtp.m_serverPort
				+ "/HDD1/Home.tester/Pictures/broken.jpg").openConnection();
		assertNotEquals(200, c.getResponseCode());
		ImageView img = row(main, "broken.jpg").findViewById(R.id.listitem_img);
		// Takes the Glide request bound to the view, so the test can wait until it has stopped
		// running.
		Request load = new DrawableImageViewTarget(img).getRequest();
		waitUntil("the failed load", () -> !load.isRunning());
		// After the failed load, the view still shows the icon made from the jpg resource.
		assertEquals(R.drawable.ic_jpg, shadowOf(img.getDrawable()).getCreatedFromResId());
	}

	// ---- helpers

	/** Logs in, opens Music and hands the song to another app ("play in another app"); returns the address it is given. */
	private String handOff(String song) {
		MainActivity main = loginToBox();
		open(main, fileList(main, true), "HDD1", "Home.tester", "Music");
		tap(fileList(main, true), song);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);	// another app
		idle();
		Intent view = shadowOf(main).getNextStartedActivity();
		// Accepts either a chooser wrapping the view intent or the view intent itself.
		if (Intent.ACTION_CHOOSER.equals(view.getAction())) view = view.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("audio/*", view.getType());
		return view.getDataString();
	}

	/** The row the list shows for name (laid out by the ListView itself). */
	private static View row(MainActivity main, String name) {
		ListView list = main.findViewById(R.id.file_list);
		// Rows exist only after layout, so the test waits until one shows the name.
		waitUntil("row " + name, () -> rowOf(list, name) != null);
		return rowOf(list, name);
	}

	private static View rowOf(ListView list, String name) {
		// Only laid-out children are scanned, not every adapter item, so a row outside the visible
		// area is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.listitem_filename);
			if (t != null && name.contentEquals(t.getText())) return list.getChildAt(i);
		}
		return null;
	}

	private static Bitmap waitForBitmap(ImageView img) {
		// A drawable created from a resource id is the placeholder icon, so only a BitmapDrawable
		// without a positive resource id counts as a thumbnail.
		waitUntil("a thumbnail", () -> img.getDrawable() instanceof BitmapDrawable && shadowOf(img.getDrawable()).getCreatedFromResId() <= 0);
		return ((BitmapDrawable) img.getDrawable()).getBitmap();
	}

	private static byte[] read(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
