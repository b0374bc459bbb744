/*
 * Drives LoginActivity through the helpers inherited from BoxSession and a few local ones: saving,
 * editing and deleting servers through the long-press menu and the register form, and logins that
 * fail, that run by themselves, or that ask first on a mobile network. It also covers moving the
 * old app folder once all-files access is granted, and the app-lock PIN. restart() closes the last
 * screen and starts the login again, so what the new screen shows comes only from what was saved:
 * the server database, the auto-login mark and the PIN. tap(), menu() and pin() act on the list
 * rows, the menu items and the keypad keys.
 */
package com.ralretec.ipdisk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.ralretec.ipdisk.BoxSession;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.publicfunc.Global;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

public class LoginJobsTest extends BoxSession {
	@Test
	public void manualEntryConnectsAndListsTheBoxRoot() {
		MainActivity main = loginToBox();
		List<String> shown = texts(main.findViewById(R.id.list_container));
		assertTrue(shown.toString(), shown.contains("HDD1"));
	}

	@Test
	public void serverIsAddedShownEditedAndDeleted() {
		addBoxServer(startLogin(), "box", box.password);
		LoginActivity login = restart(); // the list is read back from nas_db_list.db
		ListView list = login.findViewById(R.id.server_db_list);
		assertTrue(texts(list).toString(), texts(list).contains("box") && texts(list).contains("127.0.0.1"));

		menu(login, 0, 0); // 수정
		assertEquals("box", ((TextView) login.findViewById(R.id.serverList_edit_nas_desc)).getText().toString());
		// The edit form is filled from the saved entry, including the box's FTP port.
		assertEquals("" + box.ftpPort, ((TextView) login.findViewById(R.id.serverList_edit_nas_port)).getText().toString());
		((TextView) login.findViewById(R.id.serverList_edit_nas_desc)).setText("office");
		login.findViewById(R.id.serverList_btn3).performClick();
		idle();
		assertEquals(3, list.getCount()); // one server, the local row, the "add new" row
		assertTrue(texts(list).toString(), texts(list).contains("office") && !texts(list).contains("box"));

		menu(login, 0, 1); // 삭제
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, list.getCount());
		assertFalse(texts(list).contains("office"));
	}

	@Test
	public void wrongPasswordOrUnreachableBoxShowsTheErrorAndStays() throws Exception {
		LoginActivity login = startLogin();
		addBoxServer(login, "box", "wrong");
		// Row 0 is the server just saved with the wrong password; a failed login shows a toast and
		// opens no screen.
		tap(login, 0);
		waitUntil("the login error", () -> login.getString(R.string.logo_error_login_idpw).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());

		int closed;
		// Port 0 asks the system for a free port; once the socket is closed, nothing listens on
		// it, so the connection is refused and the network error comes up.
		try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
		menu(login, 0, 0);
		((TextView) login.findViewById(R.id.serverList_edit_nas_port)).setText("" + closed);
		((TextView) login.findViewById(R.id.serverList_edit_nas_usrpw)).setText(box.password);
		login.findViewById(R.id.serverList_btn3).performClick();
		idle();
		tap(login, 0);
		waitUntil("the network error", () -> login.getString(R.string.logo_error_neterror).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void markedServerLogsInByItselfOnStart() {
		LoginActivity login = startLogin();
		addBoxServer(login, "box", box.password);
		markAutoLogin(login);
		// The restarted login screen logs in without a tap, and the main screen it opens must list
		// the box root.
		MainActivity main = start(MainActivity.class, waitForStart(restart()));
		assertTrue(texts(main.findViewById(R.id.list_container)).contains("HDD1"));

		// 로그아웃으로 돌아온 경우에는 자동로그인 하지 않음
		LoginActivity out = startLogin(new Intent(login, LoginActivity.class).putExtra("logout", true));
		// When the login screen is opened with the logout extra, no login progress dialog may be
		// showing.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void filesAccessGrantedOnStartMovesTheOldAppFolderOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppOpsManager ops = app.getSystemService(AppOpsManager.class);
		// The all-files access is denied for the app's uid and package, so the login screen asks
		// for it when it starts.
		ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
		File old = new File(app.getExternalFilesDir(null), "ipdisk/MusicDownloaded/old.mp3");
		old.getParentFile().mkdirs();
		// A file in the app's own external files folder, the place the move is expected to carry
		// files from.
		try (FileWriter w = new FileWriter(old)) { w.write("mp3"); }
		LoginActivity login = startLogin();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Accepting the question opens the system settings for a result; the intent is kept so the
		// result can be delivered for it.
		Intent settings = shadowOf(login).getNextStartedActivityForResult().intent;
		ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Access is allowed before the result arrives, as if the user had granted it in settings.
		shadowOf(login).receiveResult(settings, Activity.RESULT_OK, null);
		File moved = new File(Environment.getExternalStorageDirectory(), "ipdisk/MusicDownloaded/old.mp3");
		waitUntil("the moved files", moved::exists);
		assertFalse(old.exists());
		assertNull(Global.check_need_file_move(login)); // only once
	}

	@Test
	public void domainEntryConnectsThroughItsSavedAddress() {
		addDomainServer("100", false);
		// Row 0 is the domain entry just added.
		MainActivity main = connect(startLogin(), 0);
		assertTrue(texts(main.findViewById(R.id.list_container)).contains("HDD1"));
	}

	@Test
	public void localRowOpensThePhoneFolder() throws Exception {
		File mine = new File(Environment.getExternalStorageDirectory(), "ipdisk/phone-note.txt");
		mine.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(mine)) { w.write("note"); }
		MainActivity main = loginToPhone(); // the local row
		List<String> shown = texts(main.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("phone-note.txt") && shown.contains(main.getString(R.string.Local_Folder_Text)));
	}

	@Test
	public void pinSetOnceIsAskedOnNextStartAndTheRightOneLetsOn() {
		LoginActivity login = startLogin();
		addBoxServer(login, "box", box.password);
		markAutoLogin(login);
		// The PIN is saved together with the auto-login mark, so the next start must ask for the
		// PIN before logging in.
		setPin(login, "2580");

		LoginActivity again = restart();
		assertTrue(again.findViewById(R.id.frame_app_lock_settings).getVisibility() == View.VISIBLE);
		pin(again, "2580");
		MainActivity main = start(MainActivity.class, waitForStart(again));
		assertTrue(texts(main.findViewById(R.id.list_container)).contains("HDD1"));
	}

	@Test
	public void wrongPinIsRefusedAndTheRightOneRemovesTheLock() {
		LoginActivity login = startLogin();
		login.findViewById(R.id.layout_btn_app_pass).performClick();
		pin(login, "1111");
		pin(login, "2222"); // the confirmation differs: nothing is saved
		// The mismatch is reported with the wrong-input message and no PIN is set; the negative
		// button closes it.
		assertEquals(login.getString(R.string.app_lock_input_wrong), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		setPin(login, "1234");

		LoginActivity again = restart();
		pin(again, "4321");
		// A wrong PIN on start is refused and the lock panel stays up.
		assertEquals(again.getString(R.string.app_lock_input_wrong), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertTrue(again.findViewById(R.id.frame_app_lock_settings).getVisibility() == View.VISIBLE);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		pin(again, "1234");
		// The screen is checked after 500 ms of main-looper time, so anything it posts with a
		// delay has run before the visibility check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(again.findViewById(R.id.frame_app_lock_settings).getVisibility() == View.VISIBLE);

		again.findViewById(R.id.layout_btn_app_pass).performClick(); // 해제
		pin(again, "0000");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // try again
		idle();
		// Unsetting needs the current PIN; after a wrong try and a retry, the right one ends with
		// the unset-finished message.
		pin(again, "1234");
		assertEquals(again.getString(R.string.app_lock_unset_finish), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		LoginActivity third = restart();
		// With the lock removed, a fresh start shows no lock panel.
		assertFalse(third.findViewById(R.id.frame_app_lock_settings).getVisibility() == View.VISIBLE);
	}

	@Test
	public void registerFormRefusesMissingOrBadFields() {
		LoginActivity login = startLogin();
		ListView list = login.findViewById(R.id.server_db_list);
		// The last row of the list is the "add new" row; clicking its view opens the register
		// form.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		login.findViewById(R.id.text_input_type).performClick();
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // manual address
		idle();
		// With every field empty, the address is checked first.
		assertEquals(R.string.serverList_NAS_validation_addr, save(login));
		((TextView) login.findViewById(R.id.serverList_edit_nas_addr)).setText("127.0.0.1");
		// An empty port, 0 and 70000 (above 65535) are each refused; 65535 then passes, and the
		// next message is about the user id.
		for (String port : new String[]{"", "0", "70000"}) {
			((TextView) login.findViewById(R.id.serverList_edit_nas_port)).setText(port);
			assertEquals(port, R.string.serverList_NAS_validation_port, save(login));
		}
		((TextView) login.findViewById(R.id.serverList_edit_nas_port)).setText("65535");
		assertEquals(R.string.serverList_NAS_validation_usrid, save(login));
		((TextView) login.findViewById(R.id.serverList_edit_nas_usrid)).setText(box.user);
		assertEquals(R.string.serverList_NAS_validation_usrpw, save(login));
		login.findViewById(R.id.serverList_btn2).performClick(); // back to the list
		// Leaving the form saves nothing: only the local row and the "add new" row remain.
		assertEquals(2, list.getCount());
	}

	@Test
	public void onMobileNetworkTheLoginAsksFirst() {
		mobileNetwork();
		LoginActivity login = startLogin();
		addBoxServer(login, "box", box.password);
		tap(login, 0);
		idle();
		Dialog ask = ShadowDialog.getLatestDialog();
		// On a mobile network the tap shows AskMobileNetwork instead of logging in; agreeing lets
		// the login go on.
		assertTrue(ask instanceof AskMobileNetwork);
		ask.findViewById(R.id.btn_agree).performClick();
		MainActivity main = start(MainActivity.class, waitForStart(login));
		assertTrue(texts(main.findViewById(R.id.list_container)).contains("HDD1"));
	}

	/** Taps save on the register form and returns the message it shows (0 if none). */
	private int save(LoginActivity login) {
		TextView msg = login.findViewById(R.id.messageDisplay);
		// The message view is hidden first, so a message left over from an earlier save cannot be
		// read as this one's.
		msg.setVisibility(View.GONE);
		login.findViewById(R.id.serverList_btn3).performClick();
		idle();
		if (msg.getVisibility() != View.VISIBLE) return 0;
		// The shown text is matched against the four validation messages; an unknown text gives
		// -1.
		for (int id : new int[]{R.string.serverList_NAS_validation_addr, R.string.serverList_NAS_validation_port,
				R.string.serverList_NAS_validation_usrid, R.string.serverList_NAS_validation_usrpw})
			if (login.getString(id).equals(msg.getText().toString())) return id;
		return -1;
	}

	private void tap(LoginActivity login, int row) {
		ListView list = login.findViewById(R.id.server_db_list);
		// The row's view comes from the adapter, and the id passed is 0.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
	}

	/** Long-presses the saved server in 'row' and picks 'item' of its menu (0 modify, 1 delete). */
	private void menu(LoginActivity login, int row, int item) {
		// serverMenu gives the long-press dialog for the row, and clickOnItem picks the item by
		// position.
		shadowOf(serverMenu(login, row)).clickOnItem(item);
		idle();
	}

	private void markAutoLogin(LoginActivity login) {
		menu(login, 0, 0);
		// Opens the edit form of row 0, toggles auto login and saves; the list then shows the
		// "Auto login" mark.
		login.findViewById(R.id.serverList_autoLogin_layout).performClick();
		login.findViewById(R.id.serverList_btn3).performClick();
		idle();
		assertTrue(texts(login.findViewById(R.id.server_db_list)).contains("Auto login"));
	}

	/** Sets the app-lock PIN through the lock panel: the PIN, then the PIN again. */
	private void setPin(LoginActivity login, String digits) {
		login.findViewById(R.id.layout_btn_app_pass).performClick();
		pin(login, digits);
		pin(login, digits);
		// After the PIN is entered twice, the lock button reads app_unlock, which shows that the
		// lock is set.
		assertEquals(login.getString(R.string.app_unlock), ((TextView) login.findViewById(R.id.tv_app_pass)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void pin(LoginActivity login, String digits) {
		GridLayout keypad = login.findViewById(R.id.grid_keypad);
		// Keypad children 0 to 8 are the keys 1 to 9 and child 10 is 0; for example, '2' taps
		// child 1 and '0' taps child 10.
		for (char d : digits.toCharArray()) keypad.getChildAt(d == '0' ? 10 : d - '1').performClick();
		idle();
	}

	/** Closes the last screen and starts the program again. */
	private LoginActivity restart() {
		// Any failure while tearing down the last started screen is ignored, so the program can
		// still start again.
		try { started.remove(started.size() - 1).pause().stop().destroy(); } catch (Throwable ignored) { }
		idle();
		return startLogin();
	}
}
