/*
 * When it is the root of its task, cancels all of the app's posted notifications and starts the
 * app's launcher activity; in every case it finishes at once without showing any UI.
 */
package com.ralretec.ipdisk.publicfunc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NotificationManagerCompat;

public class DummyActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isTaskRoot()) {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
	        notificationManager.cancelAll();

			Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			startActivity(intent);
		}
		finish();
	}

	
}
