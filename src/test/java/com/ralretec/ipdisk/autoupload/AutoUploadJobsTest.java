/*
 * Drives auto upload from the settings page to files arriving in the box's photos folder. Setup
 * adds a domain server, registers PhoneMediaStore under the MediaStore authority so that inserted
 * rows reach it, and empties the photos folder. turnOn() confirms the switch and records the time,
 * and take() writes a camera file plus its MediaStore row dated relative to that time.
 * startedService() takes the start intent the app issued and drains any others, run() builds the
 * service from it, and sent() checks that the box copy has the phone file's size.
 */
package com.ralretec.ipdisk.autoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ralretec.ipdisk.BoxSession;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.main.setting.InfoActivity;
import com.ralretec.ipdisk.main.setting.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.PhoneMediaStore;

public class AutoUploadJobsTest extends BoxSession {
	private final List<ServiceController<AutoUpload_Service>> services = new ArrayList<>();
	/**
	 * Wall-clock milliseconds just before the switch is confirmed; take() adds its offset to this,
	 * so every row is dated after auto upload was turned on.
	 */
	private long turnedOn;

	@Before
	public void domainAccountAndGallery() {
		addDomainServer("100", false);
		Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
		// Empties the box's photos folder so that sent() and the final folder listing see only
		// this test's uploads.
		for (File f : photos().listFiles()) f.delete();
	}

	@After
	public void stopServices() {
		for (ServiceController<AutoUpload_Service> s : services) s.destroy();
	}

	@Test
	public void turnedOnItSendsNewPicturesAndVideoOnceAndLaterOnesWhenTheObserverFires() throws Exception {
		// Row 0 is the domain server added in setup.
		InfoActivity page = autoUploadPage(connect(startLogin(), 0));
		turnOn(page);
		page.findViewById(R.id.autoupload_movie_img).performClick();	// videos too
		take(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_1.jpg", 1000);
		take(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_2.jpg", 3000);
		take(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VID_1.mp4", 2000);
		// The service runs with the very intent the app asked to start, as Android would deliver
		// it.
		run(startedService());
		waitUntil("three uploads", () -> sent("IMG_1.jpg") && sent("IMG_2.jpg") && sent("VID_1.mp4"));

		waitForIdle();
		// After the first round, the sent files are removed from the box so a second upload of
		// them would show up in the listing below.
		for (File f : photos().listFiles()) f.delete();
		// No new startCommand is issued: the running service must pick up this row, dated 4000 ms
		// after the switch, by itself.
		take(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_3.jpg", 4000);
		waitUntil("the new picture", () -> sent("IMG_3.jpg"));
		waitForIdle();
		assertEquals("[IMG_3.jpg]", java.util.Arrays.toString(photos().list()));	// the first three are not sent again
	}

	@Test
	public void withVideosOffTheVideoIsNotSent() throws Exception {
		turnOn(autoUploadPage(connect(startLogin(), 0)));
		take(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VID_1.mp4", 1000);
		take(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_1.jpg", 2000);
		run(startedService());
		waitUntil("the picture", () -> sent("IMG_1.jpg"));
		waitForIdle();
		// Videos were never switched on, so only the picture reaches the box even though the video
		// row is older.
		assertFalse(new File(photos(), "VID_1.mp4").exists());
	}

	@Test
	public void aLoginWithAutoUploadOnStartsTheServiceAndTurningItOffStopsIt() {
		turnOn(autoUploadPage(connect(startLogin(), 0)));
		// Drains the start issued when auto upload was turned on, so the next read finds the one
		// issued by the second login.
		startedService();
		InfoActivity page = autoUploadPage(connect(startLogin(), 0));
		Intent atLogin = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AutoUpload_Service.class.getName(), atLogin.getComponent().getClassName());
		// The same switch that turned auto upload on now turns it off, and the app is expected to
		// stop the service.
		page.findViewById(R.id.autoupload_use_img).performClick();	// off
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(AutoUpload_Service.class.getName(), stopped.getComponent().getClassName());
	}

	/** Main menu, settings, then the auto-upload row (which looks up the home folder on the box). */
	private InfoActivity autoUploadPage(MainActivity main) {
		SettingActivity settings = settings(main);
		shadowOf(main).getNextStartedActivity();	// the same request, in the plain list
		return page(settings, R.id.setting_autoupload_layout);
	}

	/** The upload round has ended: the service waits for the next change. */
	private static void waitForIdle() {
		// ServiceStatus is a static field polled until it reads AUTOUPLOAD_RUN_IDLE.
		waitUntil("the end of the round", () -> AutoUpload_Util.ServiceStatus == AutoUpload_Util.AUTOUPLOAD_RUN_IDLE);
	}

	private void turnOn(InfoActivity page) {
		page.findViewById(R.id.autoupload_use_img).performClick();
		idle();
		// Turning the switch on asks for confirmation first; the positive button is what actually
		// sets bUseAutoUpload.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		turnedOn = System.currentTimeMillis();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(AutoUpload_Setting.bUseAutoUpload);
	}

	private Intent startedService() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AutoUpload_Service.class.getName(), i.getComponent().getClassName());
		// Discards every further start so that later reads see only starts issued after this
		// point; the first intent is the one returned.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
		return i;
	}

	private void run(Intent i) {
		// Flags 0 and start id 1, as for a first start.
		services.add(Robolectric.buildService(AutoUpload_Service.class, i).create().startCommand(0, 1));
	}

	/** A camera shot: a file on the phone and its MediaStore row, taken 'after' ms after auto upload was turned on. */
	private void take(Uri collection, String name, long after) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// 300 writes of the name followed by the counter; for "IMG_1.jpg" that is 10 × 10 + 90
			// × 11 + 200 × 12 = 3490 bytes, so the file is never empty.
			for (int i = 0; i < 300; i++) out.write((name + i).getBytes());
		}
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// The date taken is what places the shot after the switch; the service goes by it to
		// decide what is new.
		v.put(MediaStore.MediaColumns.DATE_TAKEN, turnedOn + after);
		v.put(MediaStore.MediaColumns.SIZE, f.length());
		v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
		RuntimeEnvironment.getApplication().getContentResolver().insert(collection, v);
	}

	private static File photos() {
		return boxFile("HDD1/Home.tester/photos");
	}

	private static boolean sent(String name) {
		File local = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
		File f = new File(photos(), name);
		// Matching the phone file's length means the upload is complete, not just started.
		return f.exists() && f.length() == local.length();
	}
}
