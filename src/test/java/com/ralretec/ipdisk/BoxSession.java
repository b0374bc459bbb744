package com.ralretec.ipdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.RuntimeEnvironment;

import com.ralretec.ipdisk.login.LoginActivity;
import com.ralretec.ipdisk.login.LoginActivity_DBHelper;
import com.ralretec.ipdisk.main.IpdiskListAdapter;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.main.MainMenuAdapter;
import com.ralretec.ipdisk.main.setting.InfoActivity;
import com.ralretec.ipdisk.main.setting.SettingActivity;
import com.ralretec.ipdisk.publicfunc.Utils;
import com.ralretec.ipdisk.publicfunc.multimedia.ImageActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StorageBox;
import uk.co.senab.photoview.PhotoView;

/** What the job tests share: the stand-in box from stubs/, and the program's own way in (LoginActivity, a server entry, connect). */
@RunWith(RobolectricTestRunner.class)
public abstract class BoxSession {
	protected static StorageBox box;
	protected final List<ActivityController<?>> started = new ArrayList<>();
	/** The request that started the last settings screen (see settings), for receiveResult. */
	protected Intent settingsRequest;

	@BeforeClass
	public static void startBox() throws Exception {
		box = new StorageBox(Files.createTempDirectory("box").toFile());
		box.start();
	}

	@AfterClass
	public static void stopBox() {
		if (box != null) box.stop();
		box = null;
	}

	@Before
	public void phone() {
		Application app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
		shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
		app.getSystemService(android.app.AppOpsManager.class).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				app.getApplicationInfo().uid, app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.POST_NOTIFICATIONS);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	@After
	public void closeScreens() {
		for (int i = started.size() - 1; i >= 0; i--) {
			try { started.get(i).pause().stop().destroy(); } catch (Throwable ignored) { }
		}
		idle();
	}

	/** Runs what the main looper has now, and what it is given within the next moments. */
	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Lets background work (AsyncTask, threads) finish while the main looper keeps running. */
	protected static void waitUntil(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		idle();
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		idle();
		return c.get();
	}

	/** The launcher, past its start-up wait (the permission check posts the next step 1.5 s later). */
	protected LoginActivity startLogin(Intent intent) {
		LoginActivity login = start(LoginActivity.class, intent);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
		return login;
	}

	protected LoginActivity startLogin() {
		return startLogin(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
	}

	/** Adds a manual-address entry for the stand-in box through the register form, as a person would. */
	protected void addBoxServer(LoginActivity login, String desc, String password) {
		ListView list = login.findViewById(R.id.server_db_list);
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick(); // the "add new" footer
		login.findViewById(R.id.text_input_type).performClick();
		idle();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(1); // manual address
		idle();
		((TextView) login.findViewById(R.id.serverList_edit_nas_desc)).setText(desc);
		((TextView) login.findViewById(R.id.serverList_edit_nas_addr)).setText("127.0.0.1");
		((TextView) login.findViewById(R.id.serverList_edit_nas_port)).setText("" + box.ftpPort);
		((TextView) login.findViewById(R.id.serverList_edit_nas_usrid)).setText(box.user);
		((TextView) login.findViewById(R.id.serverList_edit_nas_usrpw)).setText(password);
		login.findViewById(R.id.serverList_btn3).performClick();
		idle();
	}

	/** Taps the saved server in row 'row' and waits for the main screen the login starts. */
	protected MainActivity connect(LoginActivity login, int row) {
		ListView list = login.findViewById(R.id.server_db_list);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		Intent next = waitForStart(login);
		return start(MainActivity.class, next);
	}

	protected static Intent waitForStart(Activity from) {
		final Intent[] next = new Intent[1];
		waitUntil("the next screen", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertNotNull(next[0]);
		return next[0];
	}

	/** Long-presses the saved server in row 'row' and returns the menu it offers. */
	protected static AlertDialog serverMenu(LoginActivity login, int row) {
		ListView list = login.findViewById(R.id.server_db_list);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, 0);
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** From a fresh LoginActivity, taps the local-folder row (the one before "add new") and starts the main screen it asks for. */
	protected MainActivity loginToPhone() {
		LoginActivity login = startLogin();
		ListView list = login.findViewById(R.id.server_db_list);
		list.getAdapter().getView(list.getCount() - 2, null, list).performClick();
		return start(MainActivity.class, waitForStart(login));
	}

	/** The phone on a mobile network (connected, active) instead of Wi-Fi. */
	protected static void mobileNetwork() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(mobile);
	}

	/** Logs in to the stand-in box from a fresh LoginActivity: the usual way into every box job. */
	protected MainActivity loginToBox() {
		LoginActivity login = startLogin();
		addBoxServer(login, "box", box.password);
		return connect(login, 0);
	}

	/** The visible texts under a view, in order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ListView) {
			ListView l = (ListView) v;
			for (int i = 0; i < l.getCount(); i++) collect(l.getAdapter().getView(i, null, l), out);
			return;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	protected static File boxFile(String path) {
		return new File(box.home, path);
	}

	/**
	 * A domain-name entry "mybox" (nas_inputtype 0), saved with the columns the register form writes, that reaches the
	 * stand-in box through its saved previous address (prev_*); with autoLogin it is also the entry the start logs in to.
	 */
	protected static void addDomainServer(String serial, boolean autoLogin) {
		SQLiteDatabase db = new LoginActivity_DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("serial", serial);
		v.put("nas_inputtype", 0);
		v.put("nas_desc", "mybox");
		v.put("nas_addr", "mybox");
		v.put("nas_usrid", box.user);
		v.put("nas_usrpw", box.password);
		v.put("nas_ftpport", 0);
		v.put("nas_encoding", 0);
		v.put("nas_upload_path", "");
		v.put("nas_download_path", "");
		v.put("nas_autologin", autoLogin ? 1 : 0);
		v.put("prev_ddns", "mybox");
		v.put("prev_ip", "127.0.0.1");
		v.put("prev_ftp_port", box.ftpPort);
		v.put("prev_http_port", box.httpPort);
		db.insert(LoginActivity_DBHelper.TABLE_NAS_LIST, null, v);
		db.close();
		if (autoLogin) Utils.setAutoLoginNAS(RuntimeEnvironment.getApplication(), serial);
	}

	// ---- the main screen's file lists (and the folder lists that use the same row layout)

	/** The main screen's file list of the box (true) or of the phone (false), found in its pager. */
	protected static ListView fileList(MainActivity main, boolean box) {
		ViewGroup pager = main.findViewById(R.id.list_container);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView lv = pager.getChildAt(i).findViewById(R.id.file_list);
			if (lv != null && adapter(lv).isFTPFile == box) return lv;
		}
		throw new AssertionError("no " + (box ? "box" : "phone") + " list");
	}

	/** The file list's own adapter, under the header row's wrapper. */
	protected static IpdiskListAdapter adapter(ListView lv) {
		return (IpdiskListAdapter) unwrapped(lv);
	}

	private static ListAdapter unwrapped(ListView lv) {
		ListAdapter a = lv.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The names the rows show (R.id.listitem_filename), header rows left out; none while the list has no adapter. */
	protected static List<String> names(ListView lv) {
		ListAdapter a = unwrapped(lv);
		List<String> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.getCount(); i++)
			out.add(((TextView) a.getView(i, null, lv).findViewById(R.id.listitem_filename)).getText().toString());
		return out;
	}

	/** The list position (header rows counted) of the row showing name. */
	private static int position(ListView lv, String name) {
		int i = names(lv).indexOf(name);
		assertTrue(name + " listed", i >= 0);
		return i + lv.getHeaderViewsCount();
	}

	/** Taps the row showing name. */
	protected static void tap(ListView lv, String name) {
		int pos = position(lv, name);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		idle();
	}

	/** Checks the row showing name the way a long press does. */
	protected static void check(ListView lv, String name) {
		int pos = position(lv, name);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, pos);
		idle();
	}

	/** Taps "select this folder" on the folder row showing name. */
	protected static void selectFolder(ListView folders, String name) {
		folders.getAdapter().getView(position(folders, name), null, folders).findViewById(R.id.select_this_folder).performClick();
		idle();
	}

	/** Taps each folder in turn and waits for the path line to show it. */
	protected static void open(MainActivity main, ListView lv, String... path) {
		for (String name : path) {
			tap(lv, name);
			waitForPath(main, "/" + name);
		}
	}

	protected static void waitForPath(MainActivity main, String end) {
		waitUntil("path " + end, () -> ((TextView) main.findViewById(R.id.list_path)).getText().toString().endsWith(end));
	}

	/** Opens a folder of the box list and waits until one of its entries shows. */
	protected static void enter(MainActivity main, String folder, String inside) {
		tap(fileList(main, true), folder);
		waitUntil(folder + " opened", () -> names(fileList(main, true)).contains(inside));
	}

	// ---- the main menu (R.id.btn_do_menu; rows follow main.MainMenuAdapter)

	/** Opens the main menu (the next call closes it again) and returns its rows. */
	protected static ListView openMenu(MainActivity main) {
		main.findViewById(R.id.btn_do_menu).performClick();
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_list);
	}

	/** The labels of the menu's rows, the menu opened and closed again. */
	protected static List<String> menuLabels(MainActivity main) {
		List<String> rows = labels(openMenu(main));
		main.findViewById(R.id.btn_do_menu).performClick();
		return rows;
	}

	private static List<String> labels(ListView m) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < m.getCount(); i++) rows.add(((TextView) m.getAdapter().getView(i, null, m).findViewById(R.id.menu_string)).getText().toString());
		return rows;
	}

	/** Opens the menu and taps the row that runs menu 'id' (MainMenuAdapter.menu_config). */
	protected static void menu(MainActivity main, int id) {
		ListView m = openMenu(main);
		MainMenuAdapter a = (MainMenuAdapter) m.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.menu_config.get(i) == id) {
				tapMenuRow(m, i);
				return;
			}
		throw new AssertionError("no menu row " + id);
	}

	/** Opens the menu and taps the row with this label. */
	protected static void menuLabelled(MainActivity main, int label) {
		String want = main.getString(label);
		ListView m = openMenu(main);
		int i = labels(m).indexOf(want);
		if (i < 0) throw new AssertionError("no menu row " + want);
		tapMenuRow(m, i);
	}

	private static void tapMenuRow(ListView m, int i) {
		m.performItemClick(m.getAdapter().getView(i, null, m), i, i);
		idle();
	}

	// ---- settings and the picture viewer

	/** Opens the settings screen from the main menu. */
	protected SettingActivity settings(MainActivity main) {
		menuLabelled(main, R.string.menu_setting);
		settingsRequest = shadowOf(main).getNextStartedActivityForResult().intent;
		return start(SettingActivity.class, settingsRequest);
	}

	/** Taps a row of the settings screen and returns the page it starts. */
	protected InfoActivity page(SettingActivity s, int row) {
		s.findViewById(row).performClick();
		return start(InfoActivity.class, waitForStart(s));
	}

	/** Taps a box picture and views it in the app (the first choice offered); returns the viewer. */
	protected ImageActivity viewPicture(MainActivity main, String name) {
		tap(fileList(main, true), name);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);	// view in the app
		idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), next.getComponent().getClassName());
		return start(ImageActivity.class, next);
	}

	/** Waits until the viewer's page 'page' shows its picture, and checks it is the page in front. */
	protected static void waitForPhoto(ImageActivity viewer, int page) {
		ViewPager pager = viewer.findViewById(R.id.view_pager);
		Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, page);
		waitUntil("picture " + page, () -> {
			PhotoView p = f.getView().findViewById(R.id.imageToShow);
			return p.getVisibility() == View.VISIBLE && p.getDrawable() instanceof BitmapDrawable;
		});
		assertEquals(page, pager.getCurrentItem());
	}
}
