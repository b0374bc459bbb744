package com.ralretec.ipdisk.login;

import static org.junit.Assert.assertTrue;

import com.ralretec.ipdisk.BoxSession;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.MainActivity;

import org.junit.Test;

import java.util.List;

public class LoginJobsTest extends BoxSession {
	@Test
	public void manualEntryConnectsAndListsTheBoxRoot() {
		MainActivity main = loginToBox();
		List<String> shown = texts(main.findViewById(R.id.list_container));
		assertTrue(shown.toString(), shown.contains("HDD1"));
	}
}
