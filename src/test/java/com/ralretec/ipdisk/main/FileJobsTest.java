/*
 * Tests the main screen's file jobs on the box list and on the phone list rooted at
 * <storage>/ipdisk, through the menu codes passed to menu(main, code) and the dialogs they open.
 * Each test makes its files with file() or boxFile() and logs in with loginToBox(). It then opens
 * folders, checks rows, renames, makes folders, deletes, moves or searches, and waits for the list
 * or the disk to change. TwoStorages adds a card beside the phone's own storage for the
 * storage-switch test, and the last test calls the two name comparators directly.
 */
package com.ralretec.ipdisk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretec.ipdisk.BoxSession;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.publicfunc.files.FileSort;
import com.ralretec.ipdisk.publicfunc.network.FTPSort;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Main screen file jobs on the stand-in box and on a phone folder made for the test (the local root, <storage>/ipdisk). */
public class FileJobsTest extends BoxSession {
	/**
	 * Codes for the main screen's menu entries, passed to menu(main, code).
	 */
	private static final int SWITCH = 1, CHECK_ALL = 2, UNCHECK_ALL = 3, SORT = 4, EDIT = 5, MOVE = 8, STORAGE = 11, SEARCH = 12;
	/**
	 * Root of the phone list in these tests.
	 */
	private final File phone = new File(Environment.getExternalStorageDirectory(), "ipdisk");

	@Test
	public void eachListOpensAFolderAndGoesBack() throws Exception {
		new File(phone, "pics/cat.jpg").getParentFile().mkdirs();
		new File(phone, "pics/cat.jpg").createNewFile();
		MainActivity main = loginToBox();
		ListView box = fileList(main, true);
		open(main, box, "HDD1", "Home.tester");
		assertTrue(names(box).toString(), names(box).containsAll(Arrays.asList("Documents", "Music", "Pictures")));
		// Back from Home.tester goes up one level, to HDD1.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForPath(main, "ipDISK/HDD1");
		assertEquals(Arrays.asList("Home.tester"), names(box));

		menu(main, SWITCH);
		ListView local = fileList(main, false);
		assertFalse(main.FTPMODE);
		open(main, local, "pics");
		assertEquals(Arrays.asList("cat.jpg"), names(local));
		// Row 0 of a phone folder is the "upper folder" row, not a file.
		local.getAdapter().getView(0, null, local).performClick(); // the "upper folder" row
		waitForPath(main, "/ipdisk");
		assertTrue(names(local).toString(), names(local).contains("pics"));
		// The location title switches back to the box, at the folder it was left in.
		main.findViewById(R.id.location_title).performClick(); // back to the box's list
		assertTrue(main.FTPMODE);
		assertTrue(((TextView) main.findViewById(R.id.list_path)).getText().toString().endsWith("ipDISK/HDD1"));
	}

	@Test
	public void eachSortOrdersBothListsAsNamed() throws Exception {
		// The same folder and three files are made on the box and on the phone, so one table of
		// expectations serves both lists.
		for (File dir : new File[] { boxFile("HDD1/Home.tester/sorting"), phone }) {
			new File(dir, "dir").mkdirs();
			// b10.txt is 3 bytes and 3 days old, b9.pdf 1 byte and 1 day, a.zip 2 bytes and 2
			// days; for example, largest first gives b10.txt, a.zip, b9.pdf, and newest first
			// gives b9.pdf, a.zip, b10.txt.
			file(dir, "b10.txt", 3, 3);
			file(dir, "b9.pdf", 1, 1);
			file(dir, "a.zip", 2, 2);
		}
		MainActivity main = loginToBox();
		open(main, fileList(main, true), "HDD1", "Home.tester", "sorting");
		// Rows are indexed by the position of the sort in its dialog; the folder stays first in
		// every order.
		String[][] expected = {
				{ "dir", "a.zip", "b9.pdf", "b10.txt" }, // name, numbers by value
				{ "dir", "b10.txt", "a.zip", "b9.pdf" }, // size, largest first
				{ "dir", "b9.pdf", "a.zip", "b10.txt" }, // date, newest first
				{ "dir", "b10.txt", "a.zip", "b9.pdf" }, // oldest first
				{ "dir", "b9.pdf", "b10.txt", "a.zip" } }; // type (extension)
		// Going from 4 down to 0 ends on name order, and every sort is checked against both lists.
		for (int sort = 4; sort >= 0; sort--) {
			menu(main, SORT);
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(sort);
			idle();
			assertEquals("box, sort " + sort, Arrays.asList(expected[sort]), names(fileList(main, true)));
			assertEquals("phone, sort " + sort, Arrays.asList(expected[sort]), names(fileList(main, false)));
		}
	}

	@Test
	public void rowsAreCheckedOneByOneAndAll() {
		MainActivity main = loginToBox();
		ListView box = fileList(main, true);
		open(main, box, "HDD1", "Home.tester");
		IpdiskListAdapter rows = adapter(box);
		check(box, "Documents");
		// check() selects the first row; tapping a row's check area adds to or removes from the
		// selection, and getCheckList keeps the row indexes in the order they were checked.
		checkArea(box, "Music");
		assertEquals(Arrays.asList(index(box, "Documents"), index(box, "Music")), rows.getCheckList());
		checkArea(box, "Documents");
		assertEquals(Arrays.asList(index(box, "Music")), rows.getCheckList());
		checkArea(box, "Music");
		assertTrue(rows.getCheckList().isEmpty());
		// Once the last checked row is cleared, selection mode ends.
		assertFalse(rows.getSelectionMode());

		menu(main, CHECK_ALL);
		assertEquals(names(box).size(), rows.getCheckList().size());
		assertTrue(rows.getSelectionMode());
		menu(main, UNCHECK_ALL);
		assertTrue(rows.getCheckList().isEmpty());
	}

	@Test
	public void renameKeepsTheExtensionOnTheBoxAndThePhone() throws Exception {
		file(boxFile("HDD1/Home.tester/renaming"), "draft.txt", 5, 1);
		file(phone, "memo.txt", 5, 1);
		MainActivity main = loginToBox();
		ListView box = fileList(main, true);
		open(main, box, "HDD1", "Home.tester", "renaming");
		// Only the base name is typed; "final" becomes final.txt on the box.
		rename(main, box, "draft.txt", "final");
		waitUntil("the renamed row", () -> names(box).equals(Arrays.asList("final.txt")));
		assertTrue(boxFile("HDD1/Home.tester/renaming/final.txt").isFile());

		menu(main, SWITCH);
		ListView local = fileList(main, false);
		rename(main, local, "memo.txt", "note");
		waitUntil("the renamed phone row", () -> names(local).contains("note.txt") && !names(local).contains("memo.txt"));
		assertTrue(new File(phone, "note.txt").isFile());
	}

	@Test
	public void newFolderAppearsOnTheBox() {
		boxFile("HDD1/Home.tester/making").mkdirs();
		MainActivity main = loginToBox();
		ListView box = fileList(main, true);
		open(main, box, "HDD1", "Home.tester", "making");
		makeDir(main, "albums");
		waitUntil("the new folder row", () -> names(box).contains("albums"));
		assertTrue(boxFile("HDD1/Home.tester/making/albums").isDirectory());
	}

	@Test
	public void deleteCountsThenRemovesAFileAndAFolderWithItsContents() throws Exception {
		File dir = boxFile("HDD1/Home.tester/deleting");
		file(dir, "old.txt", 1, 1);
		file(dir, "keep.txt", 1, 1);
		// The checked "trash" holds y.txt and inner/x.txt, so the delete covers 3 files (old.txt,
		// y.txt, x.txt) and 2 folders (trash, inner), which gives the count of 5 checked below.
		file(new File(dir, "trash"), "y.txt", 1, 1);
		file(new File(dir, "trash/inner"), "x.txt", 1, 1);
		MainActivity main = loginToBox();
		ListView box = fileList(main, true);
		open(main, box, "HDD1", "Home.tester", "deleting");
		check(box, "old.txt");
		check(box, "trash");
		menu(main, EDIT);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // make folder, delete
		AlertDialog confirm = waitForAlert();
		assertTrue(shadowOf(confirm).getMessage().toString(), shadowOf(confirm).getMessage().toString().startsWith("5 ")); // 3 files, 2 folders
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the delete", () -> names(box).equals(Arrays.asList("keep.txt")));
		assertFalse(new File(dir, "trash").exists());
		assertFalse(new File(dir, "old.txt").exists());
	}

	@Test
	public void moveCarriesTwoFilesIntoAnotherBoxFolder() throws Exception {
		File src = boxFile("HDD1/Home.tester/moving");
		file(src, "one.txt", 1, 1);
		file(src, "two.txt", 2, 1);
		boxFile("HDD1/Home.tester/moved").mkdirs();
		MainActivity main = loginToBox();
		ListView box = fileList(main, true);
		open(main, box, "HDD1", "Home.tester", "moving");
		check(box, "one.txt");
		// The second row is added through its check area, so both files are selected.
		checkArea(box, "two.txt");
		menu(main, MOVE);
		ListView navi = main.findViewById(R.id.navi_listview);
		// The move panel is walked down one folder at a time, waiting for each listing to load
		// before tapping.
		for (String name : new String[] { "HDD1", "Home.tester" }) {
			waitUntil("folder " + name + " in the move panel", () -> names(navi).contains(name));
			tap(navi, name);
		}
		waitUntil("the move targets", () -> names(navi).contains("moved"));
		selectFolder(navi, "moved");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the move", () -> new File(boxFile("HDD1/Home.tester/moved"), "two.txt").isFile());
		assertTrue(new File(boxFile("HDD1/Home.tester/moved"), "one.txt").isFile());
		// Both files left the source folder, which is now empty.
		assertEquals(0, src.list().length);
	}

	@Test
	public void searchFindsAFileInASubfolderAndJumpsThere() {
		MainActivity main = loginToBox();
		ListView box = fileList(main, true);
		open(main, box, "HDD1", "Home.tester");
		// "UNTAI" is found inside "mountain.jpg", in Pictures/trip below the folder searched.
		ListView found = searchForOne(main, "UNTAI");
		assertEquals("mountain.jpg", ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.listitem_filename)).getText().toString());
		found.performItemClick(null, 0, 0);
		waitForPath(main, "ipDISK/HDD1/Home.tester/Pictures/trip");
		// After the jump, the list marks the found file's row through searchAndMatchIndex.
		assertEquals(names(box).indexOf("mountain.jpg"), adapter(box).searchAndMatchIndex);
	}

	@Test
	public void searchAtTheRootFindsARootFileAndJumpsToIt() throws Exception {
		File notes = boxFile("notes.txt");
		// A one-byte file at the box's root; it is deleted in finally so other tests see the root
		// as usual.
		Files.write(notes.toPath(), new byte[1]);
		try {
			MainActivity main = loginToBox();
			ListView box = fileList(main, true);
			ListView found = searchForOne(main, "notes");
			// A match at the root shows "/" as its parent path.
			assertEquals("/", ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.parent_path)).getText().toString());
			found.performItemClick(null, 0, 0);
			waitUntil("the jump", () -> adapter(box).searchAndMatchIndex == names(box).indexOf("notes.txt"));
		} finally {
			notes.delete();
		}
	}

	/** Searches the box from the folder shown and waits for the one match; returns the result rows. */
	private static ListView searchForOne(MainActivity main, String word) {
		menu(main, SEARCH);
		((EditText) main.findViewById(R.id.searchEdit)).setText(word);
		main.findViewById(R.id.searchButton).performClick();
		// The result title ends in "(1)" once exactly one match has been counted.
		waitUntil("the search", () -> ((TextView) main.findViewById(R.id.result_textView)).getText().toString().endsWith("(1)"));
		return main.findViewById(R.id.search_result_list);
	}

	@Test
	public void emptyNamesAreRefusedForRenameAndNewFolder() {
		MainActivity main = loginToBox();
		ListView box = fileList(main, true);
		open(main, box, "HDD1", "Home.tester", "Documents");
		List<String> before = names(box);
		makeDir(main, " ");
		// A blank name gives the "Enter a name." toast.
		assertEquals("Enter a name.", ShadowToast.getTextOfLatestToast());
		makeDir(main, "a:b");
		// A name with ":" is refused with a toast that names the character, followed by the
		// wrong-string message.
		assertEquals(":" + main.getString(R.string.wrongstring_message), ShadowToast.getTextOfLatestToast());
		rename(main, box, "readme.txt", "");
		assertEquals("Enter a name.", ShadowToast.getTextOfLatestToast());
		idle();
		// None of the refused names changed the folder, and readme.txt is still there.
		assertEquals(before, names(box));
		assertTrue(boxFile("HDD1/Home.tester/Documents/readme.txt").isFile());
	}

	/** A phone with a card (TwoStorages): row 11 opens the card from the box list and toggles back; Back at the card's top offers both storages, each opened at its top. */
	@Test
	@Config(shadows = TwoStorages.class)
	public void storageSwitchOpensTheCardAndTheInternalFolder() throws Exception {
		// "sdcard1" beside the external storage folder is the card TwoStorages reports, so
		// oncard.txt lies on the card.
		file(new File(Environment.getExternalStorageDirectory().getParentFile(), "sdcard1"), "oncard.txt", 1, 1);
		file(phone, "inside.txt", 1, 1);
		MainActivity main = loginToBox();
		ListView local = fileList(main, false);
		// The storage entry opens the card from the box list and then toggles between the card and
		// the internal storage.
		menu(main, STORAGE);
		waitUntil("the card's list", () -> names(local).contains("oncard.txt"));
		assertFalse(main.FTPMODE);
		menu(main, STORAGE);
		waitUntil("the internal list", () -> names(local).contains("inside.txt"));
		menu(main, STORAGE);
		waitUntil("the card's list again", () -> names(local).contains("oncard.txt"));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back at the card's top offers the storage choice, in which row 0 is the phone's own
		// storage.
		waitUntil("the storage choice", () -> names(local).contains("External SD"));
		local.performItemClick(null, 0, 0); // the phone's own storage, from its top
		waitUntil("the internal storage's top", () -> names(local).contains("ipdisk"));
	}

	/** Name order: numbers by value, and a name that begins another comes first (both comparators). */
	@Test
	public void nameSortsPutPrefixesFirstAndNumbersByValue() {
		// Each pair is ordered first < second: a prefix before a longer name, and "file9" before
		// "file10" by numeric value.
		String[][] pairs = { { "ab", "abc" }, { "a1", "a1b" }, { "file9", "file10" }, { "b", "ba" } };
		for (String[] p : pairs) {
			FileSort files = new FileSort(FileSort.TYPE_NAME);
			FTPSort box = new FTPSort(FTPSort.TYPE_NAME);
			assertTrue(p[0] + " < " + p[1], files.compare(new File(p[0]), new File(p[1])) < 0);
			assertTrue(p[1] + " > " + p[0], files.compare(new File(p[1]), new File(p[0])) > 0);
			assertTrue(p[0] + " < " + p[1] + " (box)", box.compare(ftpFile(p[0]), ftpFile(p[1])) < 0);
			assertTrue(p[1] + " > " + p[0] + " (box)", box.compare(ftpFile(p[1]), ftpFile(p[0])) > 0);
		}
		// Equal names compare as 0.
		assertEquals(0, new FileSort(FileSort.TYPE_NAME).compare(new File("a7"), new File("a7")));
	}

	/** A second storage (the card) beside the phone's own, as Android lists them for an app. */
	@Implements(className = "android.app.ContextImpl")
	public static class TwoStorages extends ShadowContextImpl {
		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			// Same location as the card folder made by the test, so the storage the app is given
			// exists and holds the test's file.
			File card = new File(Environment.getExternalStorageDirectory().getParentFile(), "sdcard1/Android/data/com.ralretec.ipdisk/files");
			card.mkdirs();
			// The phone's own storage comes first and the card second.
			return new File[] { super.getExternalFilesDirs(type)[0], card };
		}
	}

	// ---- the screen's own controls ----

	private static int index(ListView lv, String name) {
		return names(lv).indexOf(name);
	}

	private static void checkArea(ListView lv, String name) {
		// Clicks the row's check area rather than the whole row.
		adapter(lv).getView(index(lv, name), null, lv).findViewById(R.id.check_layout).performClick();
	}

	private static void rename(MainActivity main, ListView lv, String name, String to) {
		check(lv, name);
		menu(main, EDIT);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // rename, make folder, delete
		idle();
		enter(to);
	}

	private static void makeDir(MainActivity main, String name) {
		menu(main, EDIT);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // make folder, delete
		idle();
		enter(name);
	}

	private static void enter(String text) {
		// The name is typed into the filename field of the latest dialog and confirmed with its
		// positive button.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialogitem_filename)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static AlertDialog waitForAlert() {
		waitUntil("a question", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// A ProgressDialog is itself an AlertDialog, so it is excluded to avoid taking a
			// progress window for the question.
			return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A file of 'size' bytes, 'daysOld' days old. */
	private static void file(File dir, String name, int size, int daysOld) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), new byte[size]);
		// 86400000 ms is one day, and the L suffix keeps the product in long; for example, 3 days
		// sets the time 259200000 ms in the past.
		f.setLastModified(System.currentTimeMillis() - daysOld * 86400000L);
	}

	private static FTPFile ftpFile(String name) {
		// Only the name is set, since only name order is tested here.
		FTPFile f = new FTPFile();
		f.setName(name);
		return f;
	}
}
