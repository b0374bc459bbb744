/*
 * Exercises the secure-link menu row end to end: each test reaches the Pictures folder through a
 * domain-name server entry, checks a file and fills the expiry dialog. Where the box makes a link,
 * the test reads it back from the chooser intent the activity starts. box.links and
 * box.requireCaptcha are shared with the session, so resetBox clears them after every test. The
 * helpers run in a fixed order: askLink submits the dialog, captcha waits for a CAPTCHA dialog,
 * and handedOn waits for the chooser before matching its text against the single recorded link.
 */
package com.ralretec.ipdisk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.ralretec.ipdisk.BoxSession;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.MainActivity;
import com.ralretec.ipdisk.publicfunc.Global;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BoxHttp;

public class ShareLinkJobsTest extends BoxSession {
	private static final String FILE = "/HDD1/Home.tester/Pictures/sunset.jpg";

	/**
	 * Runs after every test, so a CAPTCHA requirement or a link recorded by one test cannot carry
	 * into the next.
	 */
	@After
	public void resetBox() {
		box.requireCaptcha = false;
		box.links.clear();
	}

	@Test
	public void rowShowsForACheckedBoxFile() {
		MainActivity main = pictures();
		String row = main.getString(R.string.menu_sec_url);
		// The row is absent until a box file is checked, so this first assertion proves that the
		// check is what adds it.
		assertFalse(menuLabels(main).contains(row));
		check(fileList(main, true), "sunset.jpg");
		assertTrue(menuLabels(main).contains(row));
	}

	@Test
	public void twoHoursGiveALinkOfTwoHours() {
		MainActivity main = pictures();
		check(fileList(main, true), "sunset.jpg");
		// Item 1 of the time-unit list is hours, so an amount of 2 must reach the box as 2 × 60 =
		// 120 minutes.
		askLink(main, "2", 1); // hours
		BoxHttp.Link link = handedOn(main);
		assertEquals(FILE, link.path);
		assertEquals(120, link.expiryMinutes);
	}

	@Test
	public void noExpirationGivesALinkThatNeverExpires() {
		MainActivity main = pictures();
		check(fileList(main, true), "sunset.jpg");
		// With item 3 the amount 1 is not used, and both the minute count and the expiry stay 0.
		askLink(main, "1", 3); // no expiration
		BoxHttp.Link link = handedOn(main);
		assertEquals(FILE, link.path);
		assertEquals(0, link.expiryMinutes);
		assertEquals(0, link.expires);
	}

	@Test
	public void captchaRefusesAWrongCodeAndTakesTheRightOne() {
		box.requireCaptcha = true;
		MainActivity main = pictures();
		check(fileList(main, true), "sunset.jpg");
		// -1 leaves the unit picker closed, so the dialog's default unit applies; the expected
		// 1440 minutes (24 × 60) shows that the default is days.
		askLink(main, "1", -1); // one day, as offered
		Dialog first = captcha(null);
		// Looks up the code the box issued for the image name the app currently holds.
		String right = box.captchas.get(Global.secure_params.m_captcha_image_name);
		// Types a code that always differs from the right one: "11111" when the right code is
		// "00000", otherwise "00000".
		answer(first, right.equals("00000") ? "11111" : "00000");
		// A wrong answer must bring up a new CAPTCHA dialog rather than a link, so the box still
		// holds no link.
		Dialog second = captcha(first);
		assertTrue(box.links.isEmpty());
		// The second dialog has fetched a fresh image, so the right code is looked up again under
		// the current image name.
		answer(second, box.captchas.get(Global.secure_params.m_captcha_image_name));
		BoxHttp.Link link = handedOn(main);
		assertEquals(FILE, link.path);
		assertEquals(1440, link.expiryMinutes);
	}

	@Test
	public void emptyExpiryIsRefused() {
		MainActivity main = pictures();
		check(fileList(main, true), "sunset.jpg");
		// An empty amount is refused in place: the dialog stays showing and nothing is sent to the
		// box.
		Dialog d = askLink(main, "", -1);
		idle();
		assertTrue(d.isShowing());
		assertTrue(box.links.isEmpty());
	}

	@Test
	public void aLinkTheBoxRefusesEndsInAMessage() throws Exception {
		// Writes the file so it appears in the listing and can be checked; deleting it afterwards
		// makes the link request name a file that no longer exists.
		java.nio.file.Files.write(boxFile("HDD1/Home.tester/Pictures/gone.txt").toPath(), "soon gone".getBytes());
		MainActivity main = pictures();
		check(fileList(main, true), "gone.txt");
		assertTrue(boxFile("HDD1/Home.tester/Pictures/gone.txt").delete());
		askLink(main, "2", -1);
		// m_lastError becoming 1 marks the failure, and the toast is read only after that.
		waitUntil("the message", () -> Global.secure_params.m_lastError == 1);
		assertEquals(main.getString(R.string.logo_error_neterror), ShadowToast.getTextOfLatestToast());
		assertTrue(box.links.isEmpty());
	}

	/** A domain-name entry (reaching the box through its saved previous address), connected, in Pictures. */
	private MainActivity pictures() {
		addDomainServer("1002", false);
		MainActivity main = connect(startLogin(), 0);
		enter(main, "HDD1", "Home.tester");
		enter(main, "Home.tester", "Pictures");
		enter(main, "Pictures", "sunset.jpg");
		return main;
	}

	/** Opens row 13 and fills the dialog: the amount, the unit (time-unit item, -1 = leave), OK. */
	private Dialog askLink(MainActivity main, String amount, int unit) {
		menuLabelled(main, R.string.menu_sec_url);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.expiration_edit)).setText(amount);
		// A negative unit skips the picker; otherwise the picker is opened, the item is picked,
		// and the UI settles before OK is clicked.
		if (unit >= 0) {
			d.findViewById(R.id.timeUnit_textview).performClick();
			idle();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(unit);
			idle();
		}
		d.findViewById(R.id.ok_btn).performClick();
		return d;
	}

	/** The CAPTCHA dialog that follows 'before', once its picture has been fetched. */
	private static Dialog captcha(Dialog before) {
		waitUntil("the captcha", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The dialog must be a new one, and must have the code field and an enabled OK button,
			// which only holds once its picture is in.
			return d != before && d.isShowing() && d.findViewById(R.id.refresh_captcha_code) != null && d.findViewById(R.id.ok_btn).isEnabled();
		});
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotSame(before, d);
		return d;
	}

	private static void answer(Dialog captcha, String code) {
		((EditText) captcha.findViewById(R.id.refresh_captcha_code)).setText(code);
		captcha.findViewById(R.id.ok_btn).performClick();
	}

	/** The link the box made, once the app hands it to a chooser. */
	private static BoxHttp.Link handedOn(MainActivity main) {
		waitUntil("the chooser", () -> {
			Intent i = shadowOf(main).peekNextStartedActivity();
			return i != null && Intent.ACTION_CHOOSER.equals(i.getAction());
		});
		// The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
		Intent sent = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Exactly one link must exist, and its URL must be the text that is shared.
		assertEquals(1, box.links.size());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(box.links.get(0).url, sent.getStringExtra(Intent.EXTRA_TEXT));
		return box.links.get(0);
	}
}
