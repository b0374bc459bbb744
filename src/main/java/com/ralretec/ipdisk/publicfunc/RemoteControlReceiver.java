/*
 * Turns hardware media-button broadcasts into in-app broadcasts carrying a numeric command. On key
 * release, play, pause and play/pause send 1, previous sends 2 and next sends 3; other keys and
 * key-down events are ignored.
 */
package com.ralretec.ipdisk.publicfunc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RemoteControlReceiver extends BroadcastReceiver {

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get the "command"
	 * extra; exceptions are swallowed.
	 */
	private void sendMediaButtonEvent(Context context, int command) {
		try {
			Intent i = new Intent("com.ipdisk.ralretec.mediabutton");
			i.putExtra("command", command);
			
			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		}catch (Exception e) { }
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Acting only on ACTION_UP sends one command per press rather than one each for down
			// and up.
			if (event.getAction() != KeyEvent.ACTION_UP)
				return;

			switch (event.getKeyCode()) {
				
				// PLAY and PAUSE fall through, so all three keys send the same toggle command 1.
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					
		        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		        
		        	// procedure to do play/pause
		        	sendMediaButtonEvent(context, 1);
		        	
		            break;
				
		        case KeyEvent.KEYCODE_MEDIA_NEXT:

		        	sendMediaButtonEvent(context, 3);
		        	
		            break;
				
		        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:

		        	sendMediaButtonEvent(context, 2);
		        	
		            break;
			}
		}
	}

}
