/*
 * Turns system media-button broadcasts into broadcasts inside the app. On key release, next,
 * previous and the play/pause keys become command codes 3, 2 and 1 in the "command" extra of an
 * ACTION_MEDIA_BUTTON_PUSH intent sent through LocalBroadcastManager; stop and other keys send
 * nothing.
 */
package com.ralretec.ipdisk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {
    /**
     * Receivers in the app must filter on this action and read the int extra under
     * MEDIA_BUTTON_EVENT.
     */
    private static final String ACTION_MEDIA_BUTTON_PUSH = "com.ipdisk.ralretec.mediabutton";
    private static final String MEDIA_BUTTON_EVENT = "command";
    private static final int MEDIA_BUTTON_EVENT_PLAY_PAUSE = 1;
    private static final int MEDIA_BUTTON_EVENT_PREV = 2;
    private static final int MEDIA_BUTTON_EVENT_NEXT = 3;

    private void sendMediaButtonEvent(Context context, int nCommand) {
    	// Any failure while sending is swallowed, so a key press never crashes the receiver.
    	try {
	        Intent i = new Intent(ACTION_MEDIA_BUTTON_PUSH);
	        i.putExtra(MEDIA_BUTTON_EVENT, nCommand);
	        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    	} catch(Exception ex) {
    		
    	}
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Filter only AudioIntent
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = (KeyEvent) intent
                    .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Acting on release only gives one command per press instead of one for the down and
            // one for the up event.
            if (keyEvent.getAction() != KeyEvent.ACTION_UP) {

                // do nothing if the key action is not 'ACTION_UP'
                return;
            }
            switch (keyEvent.getKeyCode()) {
	            // Key code of Prev, Next keys of earphone is also 87, 88
	            case KeyEvent.KEYCODE_MEDIA_NEXT:
	            	sendMediaButtonEvent(context, MEDIA_BUTTON_EVENT_NEXT);
	                break;
	            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
	            	sendMediaButtonEvent(context, MEDIA_BUTTON_EVENT_PREV);
	                break;
	            case KeyEvent.KEYCODE_MEDIA_STOP:
	            	break;
	            // Toggle play/pause, also for play and pause dedicated keys
	            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	            case KeyEvent.KEYCODE_MEDIA_PAUSE:
	            case KeyEvent.KEYCODE_MEDIA_PLAY:
	            	sendMediaButtonEvent(context, MEDIA_BUTTON_EVENT_PLAY_PAUSE);
	                break;
	        }
        }
    }
}
