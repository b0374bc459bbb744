package com.ralretec.ipdisk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ralretec.ipdisk.login.LoginActivity;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.publicfunc.Global;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StorageBox;

/** What the job tests share: the stand-in box from stubs/, and the program's own way in (LoginActivity, a server entry, connect). */
@RunWith(RobolectricTestRunner.class)
public abstract class BoxSession {
	protected static StorageBox box;
	protected final List<ActivityController<?>> started = new ArrayList<>();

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
}
