package com.ralretec.ipdisk.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ralretec.ipdisk.BoxSession;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.login.LoginActivity;
import com.ralretec.ipdisk.main.IpdiskListAdapter;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.publicfunc.Utils;
import com.ralretec.ipdisk.publicfunc.multimedia.ImageActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class OfflineJobsTest extends BoxSession {
	private static final List<String> FOLDERS = Arrays.asList("HDD1", "Home.tester", "Pictures");

	@Test
	public void offlineAccessShowsTheListingsAndThePictureSeenWhileConnected() throws Exception {
		Utils.setUseOfflineMode(RuntimeEnvironment.getApplication(), true);
		MainActivity main = loginToBox();
		List<List<String>> online = walk(main);
		assertTrue(online.toString(), online.get(3).containsAll(Arrays.asList("sunset.jpg", "flower.png", "trip")));
		openPicture(main, "sunset.jpg");	// the viewer keeps its download in the cache folder

		box.stop();
		try {
			LoginActivity login = startLogin();
			List<String> menu = longPress(login, 0);
			assertEquals(4, menu.size());	// modify, delete, offline, cancel
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
			MainActivity offline = start(MainActivity.class, waitForStart(login));
			assertEquals(online, walk(offline));
			openPicture(offline, "sunset.jpg");
			ListView rows = list(offline);
			rows.getAdapter().getView(0, null, rows).performClick();	// the upper folder row
			waitUntil("Home.tester again", () -> names(list(offline)).equals(online.get(2)));
		} finally {
			box.start();
		}
	}

	@Test
	public void aServerNeverListedOffersNoOfflineAccess() {
		LoginActivity login = startLogin();
		addBoxServer(login, "never", box.password);
		List<String> menu = longPress(login, 0);
		assertFalse(menu.toString(), menu.contains(login.getString(R.string.offline_conn)));
		assertEquals(3, menu.size());
	}

	/** The root's rows, then the rows of each folder in FOLDERS, opened one after another. */
	private List<List<String>> walk(MainActivity main) {
		List<List<String>> seen = new ArrayList<>();
		seen.add(names(list(main)));
		for (String folder : FOLDERS) {
			List<String> before = names(list(main));
			tap(list(main), folder);
			waitUntil(folder + " opened", () -> !names(list(main)).equals(before));
			seen.add(names(list(main)));
		}
		return seen;
	}

	private void openPicture(MainActivity main, String name) {
		tap(list(main), name);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);	// view in the app
		idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), next.getComponent().getClassName());
		ImageActivity viewer = start(ImageActivity.class, next);
		ViewPager pager = viewer.findViewById(R.id.view_pager);
		Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		waitUntil(name + " shown", () -> {
			PhotoView p = f.getView().findViewById(R.id.imageToShow);
			return p.getVisibility() == View.VISIBLE && p.getDrawable() instanceof BitmapDrawable;
		});
	}

	private List<String> longPress(LoginActivity login, int row) {
		ListView list = login.findViewById(R.id.server_db_list);
		login.onItemLongClick(list, list.getAdapter().getView(row, null, list), row, 0);
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			items.add(menu.getListView().getItemAtPosition(i).toString());
		return items;
	}

	private static ListView list(MainActivity main) {
		ViewGroup pager = main.findViewById(R.id.list_container);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView lv = pager.getChildAt(i).findViewById(R.id.file_list);
			if (lv != null && adapter(lv).isFTPFile) return lv;
		}
		throw new AssertionError("no box list");
	}

	private static IpdiskListAdapter adapter(ListView lv) {
		ListAdapter a = lv.getAdapter();
		if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		return (IpdiskListAdapter) a;
	}

	private static List<String> names(ListView lv) {
		IpdiskListAdapter a = adapter(lv);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
			out.add(((TextView) a.getView(i, null, lv).findViewById(R.id.listitem_filename)).getText().toString());
		return out;
	}

	private static void tap(ListView lv, String name) {
		int pos = names(lv).indexOf(name) + lv.getHeaderViewsCount();
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		idle();
	}
}
