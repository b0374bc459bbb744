/*
 * Covers transfers between the box and the phone: downloads of checked files and folders, uploads
 * from the phone list and from the picture gallery, sharing or opening a downloaded file, and
 * FTPManager's folder download when the connection drops. Most tests check rows, pick a menu entry
 * by index, answer the dialog that follows, and take the transfer intent the activity starts. They
 * then run ProgressShow with that intent and compare bytes on both sides. The end of a transfer is
 * taken to be the appearance of an appcompat AlertDialog, or ProgressShow finishing. Glide is torn
 * down after each test so that image loads do not carry over.
 */
package com.ralretec.ipdisk.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.widget.GridView;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralretec.ipdisk.BoxSession;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.ProgressShow;
import com.ralretec.ipdisk.publicfunc.multimedia.ImageGallery;
import com.ralretec.ipdisk.publicfunc.network.FTPManager;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.PhoneMediaStore;

public class TransferJobsTest extends BoxSession {
	private static final String HOME = "HDD1/Home.tester/";

	@After
	public void glide() {
		Glide.tearDown();
	}

	@Test
	public void twoFilesAndAFolderDownloadWithTheirBytes() throws Exception {
		write(boxFile(HOME + "Pictures/plan:v2.txt"), "kept");	// ':' can't be in a phone file name
		MainActivity main = loginToBox();
		open(main, fileList(main, true), "HDD1", "Home.tester", "Pictures");
		// Checks two files, a folder, and the file whose name has no phone form.
		for (String name : new String[] { "sunset.jpg", "flower.png", "trip", "plan:v2.txt" }) check(fileList(main, true), name);
		// Menu item 0 downloads the checked rows once its question is answered with the positive
		// button.
		menu(main, 0);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		Intent transfer = waitForStart(main);
		// The target folder is passed in the "downpath" extra; files land directly in it, and the
		// folder's files land under trip/.
		String downpath = transfer.getStringExtra("downpath");
		start(ProgressShow.class, transfer);
		waitUntil("the download to finish", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
		for (String f : new String[] { "sunset.jpg", "flower.png", "trip/mountain.jpg" })
			assertArrayEquals(f, bytes(boxFile(HOME + "Pictures/" + f)), bytes(new File(downpath, f)));
		// The ':' in the box name arrives on the phone as U+25A1, the white square, with the
		// content unchanged.
		assertEquals("kept", new String(bytes(new File(downpath, "plan\u25a1v2.txt"))));
	}

	@Test
	public void aFolderDownloadGoesOnInTheFolderItWasInWhenTheLinkDrops() throws Exception {
		write(boxFile(HOME + "Pictures/trip/day1/beach.txt"), "sand");
		loginToBox();
		FTPManager ftp = new FTPManager();
		// Uses FTPManager directly, outside the screens, after the session has logged in.
		ftp.login(null, null, null, 0);
		ftp.setPath("/" + HOME + "Pictures");
		FTPFile trip = null;
		for (FTPFile f : ftp.client.listFiles()) if (f.getName().equals("trip")) trip = f;
		// The start callback fires as each entry begins; on reaching day1 it disconnects
		// mid-folder, yet downLoad must still return true.
		ftp.setStart((remote, local, at) -> { if (remote != null && remote.getName().equals("day1")) ftp.disconnect(); });
		File into = Files.createTempDirectory("down").toFile();
		assertTrue(ftp.downLoad(trip, into.getPath(), false));
		// Both the file inside day1 and the file fetched before the drop must arrive, so the
		// download goes on in trip/day1 after the connection drops.
		assertEquals("sand", new String(bytes(new File(into, "trip/day1/beach.txt"))));
		assertArrayEquals(bytes(boxFile(HOME + "Pictures/trip/mountain.jpg")), bytes(new File(into, "trip/mountain.jpg")));
	}

	@Test
	public void twoPhoneFilesAndAFolderUploadAndShowInTheBoxList() throws Exception {
		File phone = phoneFolder();
		write(new File(phone, "one.txt"), "first");
		write(new File(phone, "two.txt"), "second");
		write(new File(phone, "album/three.txt"), "third");
		MainActivity main = loginToBox();
		open(main, fileList(main, true), "HDD1", "Home.tester", "photos");
		menu(main, 1); // the phone's list
		// The false argument selects the phone's list, where the checks are made.
		for (String name : new String[] { "one.txt", "two.txt", "album" }) check(fileList(main, false), name);
		menu(main, 0);
		Dialog choices = ShadowDialog.getLatestDialog();
		shadowOf((AlertDialog) choices).clickOnItem(0); // selected files
		answer(choices, DialogInterface.BUTTON_POSITIVE);
		Intent transfer = waitForStart(main);
		start(ProgressShow.class, transfer);
		waitUntil("the upload to finish", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(main).receiveResult(transfer, Activity.RESULT_OK, null);
		ListView boxRows = fileList(main, true);
		waitUntil("the box list", () -> texts(boxRows).containsAll(List.of("one.txt", "two.txt", "album")));
		assertEquals("third", new String(bytes(boxFile(HOME + "photos/album/three.txt"))));
		assertEquals("second", new String(bytes(boxFile(HOME + "photos/two.txt"))));
	}

	@Test
	public void shareHandsTheDownloadedFileOnAndACancelledOneNothing() throws Exception {
		File phone = phoneFolder();
		write(new File(phone, "zeta.txt"), "z");
		write(new File(phone, "alpha.txt"), "a");
		MainActivity main = loginToBox();
		open(main, fileList(main, true), "HDD1", "Home.tester", "Documents");
		check(fileList(main, true), "readme.txt");
		// Menu item 6 downloads the checked file for sharing and starts the transfer without a
		// question to answer.
		menu(main, 6);
		Intent transfer = waitForStart(main);
		ProgressShow progress = start(ProgressShow.class, transfer);
		waitUntil("the download to finish", progress::isFinishing);
		shadowOf(main).receiveResult(transfer, Activity.RESULT_OK, null);
		// The share arrives as a chooser wrapping ACTION_SEND, whose EXTRA_STREAM points at the
		// downloaded copy.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(bytes(boxFile(HOME + "Documents/readme.txt")), bytes(new File(stream.getPath())));
		// the phone's rows show the new file, each row the entry a tap opens
		ListView phoneRows = fileList(main, false);
		// Builds each row view from the adapter, offset by the header count, and checks that it
		// shows the name of the Global.localList entry at the same index.
		for (int i = 0; i < Global.localList.size(); i++)
			assertTrue(texts(phoneRows.getAdapter().getView(i + phoneRows.getHeaderViewsCount(), null, phoneRows)).contains(Global.localList.get(i).getName()));
		assertTrue(texts(phoneRows).contains("readme.txt"));

		check(fileList(main, true), "report.pdf");
		menu(main, 6);
		transfer = waitForStart(main);
		// ProgressShow is built only up to create, and the cancel button is clicked before start
		// and resume, so the cancel comes before the transfer gets going.
		ActivityController<ProgressShow> c = Robolectric.buildActivity(ProgressShow.class, transfer).create();
		// Added to started alongside the activities the helper starts.
		started.add(c);
		c.get().findViewById(R.id.progress_button).performClick(); // cancel at once
		c.start().resume().visible();
		waitUntil("the cancel", c.get()::isFinishing);
		shadowOf(main).receiveResult(transfer, Activity.RESULT_OK, null);
		// A cancelled download must start no chooser and leave no file behind.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(new File(transfer.getStringExtra("downpath"), "report.pdf").exists());
	}

	@Test
	public void aDocumentOpensAfterItsDownload() throws Exception {
		MainActivity main = loginToBox();
		open(main, fileList(main, true), "HDD1", "Home.tester", "Documents");
		tap(fileList(main, true), "report.pdf");
		// Tapping a document downloads it first, then starts ACTION_VIEW on the local copy, whose
		// bytes must match the box's.
		Intent view = waitForStart(main);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertArrayEquals(bytes(boxFile(HOME + "Documents/report.pdf")), bytes(new File(view.getData().getPath())));
	}

	@Test
	public void twoGalleryPicturesUploadToTheFolderChosenInThePopup() throws Exception {
		// Registers PhoneMediaStore under the media authority so the gallery can query the rows
		// inserted below.
		Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		for (String name : new String[] { "cat.jpg", "dog.jpg" }) {
			write(new File(camera, name), name + " bytes");
			// Each picture gets its path and the Camera bucket, so the gallery shows exactly one
			// folder.
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DATA, new File(camera, name).getPath());
			row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}
		MainActivity main = loginToBox();
		open(main, fileList(main, true), "HDD1", "Home.tester");
		menu(main, 1); // the phone's list
		menu(main, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // from the gallery
		ImageGallery gallery = start(ImageGallery.class, waitForStart(main));
		ListView folders = gallery.findViewById(R.id.gallery_list);
		waitUntil("the picture folders", () -> folders.getAdapter() != null && folders.getCount() == 1);
		folders.performItemClick(null, 0, 0);
		idle();
		GridView grid = gallery.findViewById(R.id.gallery_grid);
		// Clicks the views of the first two grid items to select both pictures.
		grid.getAdapter().getView(0, null, grid).performClick();
		grid.getAdapter().getView(1, null, grid).performClick();
		gallery.findViewById(R.id.upload_btn).performClick();
		Dialog upload = ShadowDialog.getLatestDialog();
		upload.findViewById(R.id.button_Popup_neutral).performClick(); // browse the box's folders
		Dialog folder = ShadowDialog.getLatestDialog();
		ListView dirs = folder.findViewById(R.id.navi_listview);
		TextView at = folder.findViewById(R.id.currentpath);
		// Goes down one folder at a time: it waits until the name is listed, taps it, and waits
		// until the current path ends with it before moving on.
		for (String name : new String[] { "HDD1", "Home.tester", "photos" }) {
			waitUntil(name, () -> names(dirs).contains(name));
			tap(dirs, name);
			waitUntil(name, () -> at.getText().toString().endsWith("/" + name));
		}
		// Selects the browsed folder; the upload popup's OK then starts the transfer from the
		// gallery.
		folder.findViewById(R.id.button_Popup_Select).performClick();
		upload.findViewById(R.id.button_Popup_OK).performClick();
		start(ProgressShow.class, waitForStart(gallery));
		waitUntil("the upload to finish", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
		assertEquals("cat.jpg bytes", new String(bytes(boxFile(HOME + "photos/cat.jpg"))));
		assertEquals("dog.jpg bytes", new String(bytes(boxFile(HOME + "photos/dog.jpg"))));
	}

	@Test
	public void aDownloadWithNothingCheckedStartsNoTransfer() {
		MainActivity main = loginToBox();
		// With nothing checked, the download item must only toast the no-selection message and
		// start no activity.
		menu(main, 0);
		String none = main.getString(R.string.filecount_nonselect_massage);
		waitUntil("the toast", () -> none.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** Waits for the dialog that follows 'before' and taps its button. */
	private static void answer(Dialog before, int button) {
		// The question is the newest showing AlertDialog other than the previous one;
		// ProgressDialog extends AlertDialog and is excluded so a progress dialog is not taken for
		// it.
		waitUntil("the question", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** The phone folder the main screen's local list starts in. */
	private static File phoneFolder() {
		// Matches the folder whose files appear in the phone list without navigating.
		return new File(Environment.getExternalStorageDirectory(), "ipdisk");
	}

	private static void write(File f, String text) throws Exception {
		// Creates parent folders so that nested paths such as album/three.txt can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	private static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}
}
