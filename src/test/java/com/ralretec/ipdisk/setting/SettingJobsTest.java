/*
 * Robolectric tests cover the settings screens and check each setting by its effect elsewhere in
 * the app. The tests reach SettingActivity and its InfoActivity pages through BoxSession's
 * settings and page helpers and act on their views. They then check where the result shows up:
 * MainActivity's list after the settings result, the login screen after logout, a later download
 * or upload landing in the chosen folder, and the music limit Music_Utils reads back. confirm
 * waits for a real question dialog before pressing OK, because several steps open progress dialogs
 * first.
 */
package com.ralretec.ipdisk.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretec.ipdisk.BoxSession;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.login.LoginActivity;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.main.music_player.Music_DBHelper;
import com.ralretec.ipdisk.main.music_player.Music_Utils;
import com.ralretec.ipdisk.main.setting.InfoActivity;
import com.ralretec.ipdisk.main.setting.SettingActivity;
import com.ralretec.ipdisk.publicfunc.ProgressShow;
import com.ralretec.ipdisk.publicfunc.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class SettingJobsTest extends BoxSession {
	@Test
	public void togglesAreKeptAndHiddenFilesShowInTheBoxList() {
		MainActivity main = loginToBox();
		enter(main, "HDD1", "Home.tester");
		enter(main, "Home.tester", "Documents");
		// Before the hidden-files toggle is flipped, the dot file is not listed.
		assertFalse(names(fileList(main, true)).contains(".hidden.txt"));

		SettingActivity s = settings(main);
		// Each pair is the clickable row and the check image whose drawable checked() reads.
		int[][] toggles = { { R.id.setting_default_apps_layout, R.id.setting_default_app_check },
				{ R.id.setting_show_hidden_files_layout, R.id.setting_show_hidden_files_check },
				{ R.id.setting_preserve_modified, R.id.setting_preserve_modified_check },
				{ R.id.setting_ask_on_mobile_connect_layout, R.id.setting_ask_on_mobile_connect_check },
				{ R.id.setting_use_offline_mode_layout, R.id.setting_use_offline_mode_check } };
		// The starting states are recorded so each toggle is checked for a flip, whatever its
		// default.
		boolean[] before = new boolean[toggles.length];
		for (int i = 0; i < toggles.length; i++) {
			before[i] = checked(s, toggles[i][1]);
			s.findViewById(toggles[i][0]).performClick();
			assertEquals("toggle " + i, !before[i], checked(s, toggles[i][1]));
		}
		// A fresh SettingActivity reads the states back, so each flip has to be stored, not only
		// shown.
		SettingActivity again = start(SettingActivity.class, new Intent(main, SettingActivity.class));
		for (int i = 0; i < toggles.length; i++)
			assertEquals("kept " + i, !before[i], checked(again, toggles[i][1]));

		// Back is handled and sets result code 1. Feeding that result to main makes it list the
		// dot file now that hidden files are shown.
		assertTrue(s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(s).getResultCode());
		shadowOf(main).receiveResult(settingsRequest, 1, null);
		waitUntil("the dot file listed", () -> names(fileList(main, true)).contains(".hidden.txt"));
	}

	@Test
	public void logoutReturnsToLoginWithoutAutoLogin() {
		addDomainServer("1001", true);
		LoginActivity login = startLogin();
		MainActivity main = start(MainActivity.class, waitForStart(login)); // the auto-login
		SettingActivity s = settings(main);
		s.findViewById(R.id.setting_logoutinfo_layout).performClick();
		// The logout question is accepted, whatever its title.
		confirm(s, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		shadowOf(main).receiveResult(settingsRequest, Activity.RESULT_OK, null);
		Intent back = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		// The login intent carries logout=true.
		assertTrue(back.getBooleanExtra("logout", false));

		shadowOf(main).clearNextStartedActivities();
		LoginActivity again = startLogin(back);
		idle();
		// The new login screen starts no MainActivity by itself, and the stored auto_login
		// preference is "false".
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals("false", Utils.getPreferences(again, "IpDisk", new String[] { "auto_login" })[0]);
	}

	@Test
	public void loginPageShowsTheBoxAddressAndUser() {
		MainActivity main = loginToBox();
		InfoActivity info = page(settings(main), R.id.setting_logininfo_layout);
		List<String> shown = texts(info.findViewById(R.id.info_logininfo_layout));
		// The box is reached on the local address; the first text ends with the user name, and one
		// text gives the FTP port.
		assertTrue(shown.toString(), shown.contains("127.0.0.1"));
		assertTrue(shown.toString(), shown.get(0).endsWith(box.user));
		assertTrue(shown.toString(), shown.toString().contains("FTP port : " + box.ftpPort));
	}

	@Test
	public void helpPageOpensUnderItsTitle() {
		// Help is opened directly by the "type" extra, with no login.
		InfoActivity help = start(InfoActivity.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), InfoActivity.class).putExtra("type", "help"));
		assertEquals(help.getString(R.string.info_help_title), text(help, R.id.info_title_text));
		assertEquals(View.VISIBLE, help.findViewById(R.id.info_help_layout).getVisibility());
	}

	@Test
	public void phoneFolderChosenOnThePageTakesTheNextDownload() {
		File saved = new File(Environment.getExternalStorageDirectory(), "Saved");
		saved.mkdirs();
		MainActivity main = loginToBox();
		InfoActivity info = page(settings(main), R.id.setting_downpath_layout);
		info.findViewById(R.id.download_select).performClick();
		info.findViewById(R.id.path_local_button).performClick();
		ListView folders = info.findViewById(R.id.path_local_select_listview);
		waitUntil("phone folders", () -> names(folders).contains("Saved"));
		chooseFolder(folders, "Saved");
		// A new settings screen shows the chosen folder as "sdcard/Saved".
		assertEquals("sdcard/Saved", text(start(SettingActivity.class, new Intent(main, SettingActivity.class)), R.id.text_current_download_path));

		enter(main, "HDD1", "Home.tester");
		enter(main, "Home.tester", "Documents");
		enter(main, "Documents", "readme.txt");
		check(fileList(main, true), "readme.txt");
		menuLabelled(main, R.string.menu_down);
		confirm(main, R.string.menu_down);
		// The download is handed to ProgressShow, started for a result; its "downpath" extra must
		// be the chosen folder's full path. The test then starts ProgressShow itself with that
		// intent.
		Intent transfer = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(saved.getPath(), transfer.getStringExtra("downpath"));
		start(ProgressShow.class, transfer);
		// Done once the phone copy has the box file's length.
		waitUntil("the download", () -> new File(saved, "readme.txt").length() == boxFile("HDD1/Home.tester/Documents/readme.txt").length());

		main.finish();
		closeScreens(); // the screens end before the new login, as on a phone
		shadowOf(main).clearNextStartedActivities();
		MainActivity again = connect(startLogin(), 0); // logged in again: the phone list is the chosen folder
		menuLabelled(again, R.string.menu_local);
		waitForPath(again, "sdcard/Saved");
		// The phone list opens in the chosen folder, where only the downloaded file is.
		assertEquals(List.of("readme.txt"), names(fileList(again, false)));
	}

	@Test
	public void boxFolderChosenOnThePageTakesTheNextUpload() throws Exception {
		File phone = new File(Environment.getExternalStorageDirectory(), "ipdisk");
		phone.mkdirs();
		Files.write(new File(phone, "up.txt").toPath(), "to the box\n".getBytes());
		addDomainServer("1001", false);
		MainActivity main = connect(startLogin(), 0);
		InfoActivity info = page(settings(main), R.id.setting_uploadpath_layout);
		info.findViewById(R.id.bt2).performClick();
		info.findViewById(R.id.path_button).performClick();
		ListView folders = info.findViewById(R.id.path_select_listview);
		waitUntil("box folders", () -> names(folders).contains("HDD1"));
		tap(folders, "HDD1");
		waitUntil("HDD1 folders", () -> names(folders).contains("Home.tester"));
		tap(folders, "Home.tester");
		waitUntil("home folders", () -> names(folders).contains("photos"));
		chooseFolder(folders, "photos");
		// The settings screen shows the chosen box folder as a full path.
		assertEquals("/HDD1/Home.tester/photos", text(start(SettingActivity.class, new Intent(main, SettingActivity.class)), R.id.text_current_upload_path));

		enter(main, "HDD1", "Home.tester");
		enter(main, "Home.tester", "Documents");
		menuLabelled(main, R.string.menu_local);
		waitUntil("the phone list", () -> names(fileList(main, false)).contains("up.txt"));
		check(fileList(main, false), "up.txt");
		menuLabelled(main, R.string.menu_upload);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // selected files
		confirm(main, R.string.menu_upload);
		start(ProgressShow.class, shadowOf(main).getNextStartedActivityForResult().intent);
		// The upload goes to the chosen folder, not to Documents, the box folder open at the time.
		waitUntil("the upload", () -> boxFile("HDD1/Home.tester/photos/up.txt").isFile());
		assertFalse(boxFile("HDD1/Home.tester/Documents/up.txt").exists());
	}

	@Test
	public void musicLimitChosenIsTheOneMusicUtilsReads() {
		MainActivity main = loginToBox();
		SettingActivity s = settings(main);
		s.findViewById(R.id.setting_ipdisk_music_player_layout).performClick();
		Intent request = shadowOf(s).getNextStartedActivityForResult().intent;
		InfoActivity info = start(InfoActivity.class, request);
		ListView sizes = info.findViewById(R.id.list_capacity);
		sizes.performItemClick(sizes.getAdapter().getView(2, null, sizes), 2, 2); // 8GB
		info.findViewById(R.id.info_back_img).performClick();
		assertTrue(info.isFinishing());
		// Called with 0, 0, it gives back the stored choice: -3 for the list's 8 GB row, while a
		// typed limit comes back as its own number (12 below). The static limit is 8.
		assertEquals(-3, Music_Utils.music_setting_to_preference(info, 0, 0));
		assertEquals(8, Music_DBHelper.mLimitDownloadedSize);
		shadowOf(s).receiveResult(request, shadowOf(info).getResultCode(), null);
		// Passing the page's result to the settings screen updates the capacity text.
		assertTrue(text(s, R.id.setting_music_capacity).endsWith("/ 8 GB"));
	}

	@Test
	public void typedPathsAndSizesAreCheckedAsTheCodeSays() {
		MainActivity main = loginToBox();
		SettingActivity s = settings(main);
		InfoActivity info = page(s, R.id.setting_downpath_layout);
		info.findViewById(R.id.download_select).performClick();
		EditText path = info.findViewById(R.id.info_downpath_edit);
		path.setText("ab");
		// The "?" insert is refused, the text stays "ab", and the toast starts with the refused
		// character.
		path.getText().insert(1, "?");
		assertEquals("ab", path.getText().toString());
		assertEquals("?" + info.getString(R.string.info_patherror_massage), ShadowToast.getTextOfLatestToast());
		path.setText(" ");
		// A lone space is cleared, and a toast says the path is empty.
		assertEquals("", path.getText().toString());
		assertEquals(info.getString(R.string.info_pathnolength_massage), ShadowToast.getTextOfLatestToast());
		path.setText("sdcard/Saved");
		assertEquals("sdcard/Saved", path.getText().toString());

		InfoActivity music = page(s, R.id.setting_ipdisk_music_player_layout);
		music.findViewById(R.id.layout_manual_input).performClick();
		((EditText) music.findViewById(R.id.mplayer_detail_edit)).setText("0");
		// A limit of 0 keeps the page open and shows an alert instead.
		music.findViewById(R.id.info_back_img).performClick();
		assertFalse(music.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		((EditText) music.findViewById(R.id.mplayer_detail_edit)).setText("12");
		music.findViewById(R.id.info_back_img).performClick();
		assertTrue(music.isFinishing());
		// The typed limit of 12 is stored and read back as 12.
		assertEquals(12, Music_Utils.music_setting_to_preference(music, 0, 0));
	}

	/** Waits for the question (with that title, 0 = any) and answers OK. */
	private static void confirm(Activity a, int title) {
		// ProgressDialog extends AlertDialog, so it is excluded. The positive button must be
		// visible, and a title of 0 accepts any question.
		waitUntil("the question", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog) && d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE
					&& (title == 0 || a.getString(title).equals(String.valueOf(shadowOf(d).getTitle())));
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps the row's "select this folder" and confirms. */
	private static void chooseFolder(ListView folders, String name) {
		selectFolder(folders, name);
		// The list's context is its InfoActivity, where the question opens.
		confirm((Activity) folders.getContext(), 0);
	}

	private static boolean checked(Activity a, int id) {
		// A toggle counts as on when its image was made from btn_bcheck_check.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.btn_bcheck_check;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
