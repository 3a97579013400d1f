/*
 * Turns notification button taps, noisy-audio alerts and hardware media button presses into plain
 * broadcasts named PLAY, PAUSE, PLAY_PAUSE, NEXT or PREVIOUS. EDTAudioPlayerController registers
 * its receiver for exactly these names and forwards each one to the extension as a MEDIA_EVENT.
 */
package com.prilerix.core.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver
{
	private static String TAG = "EDTAudioUtilANE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "RemoteControlReceiver : onReceive : intent : " + intent);

        String intentAction = intent.getAction();
        // Actions that match none of the cases are ignored and send no broadcast.
        switch(intentAction)
        {
            case EDTAudioPlayerController.ACTION_NEXT:
                context.sendBroadcast(new Intent("NEXT"));
                break;

            case EDTAudioPlayerController.ACTION_PREVIOUS:
                context.sendBroadcast(new Intent("PREVIOUS"));
                break;

            case EDTAudioPlayerController.ACTION_PLAY:
                context.sendBroadcast(new Intent("PLAY"));
                break;

            case EDTAudioPlayerController.ACTION_PAUSE:
                context.sendBroadcast(new Intent("PAUSE"));
                break;

            // Audio becoming noisy, such as headphones being unplugged, is sent as a plain PAUSE,
            // the same as the pause button.
            case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                context.sendBroadcast(new Intent("PAUSE"));
                break;

            case Intent.ACTION_MEDIA_BUTTON:
                KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(
                        Intent.EXTRA_KEY_EVENT);
                // Key-up events return early, so one press produces one broadcast.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return;
                }

                switch (keyEvent.getKeyCode()) {
                    // The headset hook and the play/pause key both become PLAY_PAUSE, which leaves
                    // the toggle to the app; other key codes send nothing.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        context.sendBroadcast(new Intent("PLAY_PAUSE"));
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        context.sendBroadcast(new Intent("PLAY"));
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        context.sendBroadcast(new Intent("PAUSE"));
                        break;

                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        context.sendBroadcast(new Intent("NEXT"));
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        context.sendBroadcast(new Intent("PREVIOUS"));
                        break;
                }
        }
    }
}
