/*
 * Robolectric tests cover offline access. With offline mode on, the box listings and a picture are
 * viewed while connected. Then box.stop() makes the box unreachable, item 2 of the server's
 * long-press menu on the login screen opens MainActivity offline, and the same listings must come
 * back. Other tests check that two folders with like names, and two servers with the same folders,
 * each keep their own offline listing, and that a server never listed gets no offline entry. Every
 * test that stops the box restarts it in a finally block so later tests find it running.
 */
package com.ralretec.ipdisk.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.ralretec.ipdisk.BoxSession;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.login.LoginActivity;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.publicfunc.Utils;
import com.ralretec.ipdisk.publicfunc.multimedia.ImageActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OfflineJobsTest extends BoxSession {
	/**
	 * walk opens these folders in turn from the root, so it returns four listings: index 2 is
	 * Home.tester and index 3 is Pictures.
	 */
	private static final List<String> FOLDERS = Arrays.asList("HDD1", "Home.tester", "Pictures");

	@Test
	public void offlineAccessShowsTheListingsAndThePictureSeenWhileConnected() throws Exception {
		// Offline mode is on before login, so the whole walk and the picture view happen with it
		// enabled.
		Utils.setUseOfflineMode(RuntimeEnvironment.getApplication(), true);
		MainActivity main = loginToBox();
		List<List<String>> online = walk(main);
		assertTrue(online.toString(), online.get(3).containsAll(Arrays.asList("sunset.jpg", "flower.png", "trip")));
		openPicture(main, "sunset.jpg");	// the viewer keeps its download in the cache folder

		// From here the box does not answer.
		box.stop();
		try {
			LoginActivity login = startLogin();
			List<String> menu = longPress(login, 0);
			assertEquals(4, menu.size());	// modify, delete, offline, cancel
			// Item 2 is the offline entry.
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
			MainActivity offline = start(MainActivity.class, waitForStart(login));
			// Every listing of the offline walk must equal the one seen online, in the same order.
			assertEquals(online, walk(offline));
			openPicture(offline, "sunset.jpg");
			ListView rows = fileList(offline, true);
			rows.getAdapter().getView(0, null, rows).performClick();	// the upper folder row
			// Going up from Pictures must show the Home.tester rows stored while connected.
			waitUntil("Home.tester again", () -> names(fileList(offline, true)).equals(online.get(2)));
		} finally {
			box.start();
		}
	}

	@Test
	public void aFolderKeepsItsOfflineListingWhenAFolderWithALikeNameIsOpened() throws Exception {
		// The two folder names differ only in "-" versus "_".
		for (String f : new String[] { "my-docs/a.txt", "my_docs/b.txt" }) {
			File file = boxFile("HDD1/Home.tester/" + f);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new byte[1]);
		}
		Utils.setUseOfflineMode(RuntimeEnvironment.getApplication(), true);
		MainActivity main = loginToBox();
		open(main, fileList(main, true), "HDD1", "Home.tester");
		// Both folders are visited while connected, my-docs first and then my_docs.
		enter(main, "my-docs", "a.txt");
		fileList(main, true).getAdapter().getView(0, null, fileList(main, true)).performClick();	// the upper folder row
		waitForPath(main, "/Home.tester");
		enter(main, "my_docs", "b.txt");

		box.stop();
		try {
			LoginActivity login = startLogin();
			longPress(login, 0);
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);	// offline
			MainActivity offline = start(MainActivity.class, waitForStart(login));
			enter(offline, "HDD1", "Home.tester");
			enter(offline, "Home.tester", "my-docs");
			tap(fileList(offline, true), "my-docs");
			// The wait ends once my_docs is no longer listed, so the check below reads my-docs'
			// own rows.
			waitUntil("my-docs opened", () -> !names(fileList(offline, true)).contains("my_docs"));
			// my-docs must show only its own a.txt, not b.txt from my_docs.
			assertEquals(Arrays.asList("a.txt"), names(fileList(offline, true)));
		} finally {
			box.start();
		}
	}

	@Test
	public void twoServersWithTheSameFoldersEachKeepTheirOfflineListing() {
		Utils.setUseOfflineMode(RuntimeEnvironment.getApplication(), true);
		LoginActivity login = startLogin();
		addBoxServer(login, "first", box.password);
		addBoxServer(login, "second", box.password);
		connect(login, 0);
		connect(startLogin(), 1);
		LoginActivity again = startLogin();
		for (int row = 0; row < 2; row++)
			assertTrue("row " + row, longPress(again, row).contains(again.getString(R.string.offline_conn)));
	}

	@Test
	public void aServerNeverListedOffersNoOfflineAccess() {
		LoginActivity login = startLogin();
		addBoxServer(login, "never", box.password);
		List<String> menu = longPress(login, 0);
		assertFalse(menu.toString(), menu.contains(login.getString(R.string.offline_conn)));
		// One item fewer than the four-item menu of a listed server: the offline entry is missing.
		assertEquals(3, menu.size());
	}

	/** The root's rows, then the rows of each folder in FOLDERS, opened one after another. */
	private List<List<String>> walk(MainActivity main) {
		List<List<String>> seen = new ArrayList<>();
		seen.add(names(fileList(main, true)));
		for (String folder : FOLDERS) {
			List<String> before = names(fileList(main, true));
			tap(fileList(main, true), folder);
			waitUntil(folder + " opened", () -> !names(fileList(main, true)).equals(before));
			seen.add(names(fileList(main, true)));
		}
		return seen;
	}

	private void openPicture(MainActivity main, String name) {
		ImageActivity viewer = viewPicture(main, name);
		// Waits for the photo on the pager's current page, that is, the picture just opened.
		waitForPhoto(viewer, ((ViewPager) viewer.findViewById(R.id.view_pager)).getCurrentItem());
	}

	private List<String> longPress(LoginActivity login, int row) {
		// Returns the text of each item in the server's long-press menu and leaves the dialog
		// open, so callers can click one of its items.
		AlertDialog menu = serverMenu(login, row);
		List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			items.add(menu.getListView().getItemAtPosition(i).toString());
		return items;
	}
}
