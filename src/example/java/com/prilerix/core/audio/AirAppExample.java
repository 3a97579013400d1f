/*
 * Drives the extension the way the AIR runtime and an AIR app would, and prints what each side
 * would see after every step. It creates a context, gives it a Robolectric activity, and calls the
 * functions by name in a fixed order that starts with init. It also presses the notification's
 * next button and sends a headset key. After each step, show idles the main looper and prints the
 * return value, the first posted notification, the session's playback state and every status event
 * collected so far.
 */
package com.prilerix.core.audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the AIR runtime and the AIR app: loads the extension, calls its functions by name and
 * prints what the AIR side and the user would see after each step. Run with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class AirAppExample
{
	/**
	 * Shared by run, call and show. Its statusEvents list only grows here, so each print repeats
	 * the earlier events and adds the new ones at the end.
	 */
	private FREContext context;
	private Activity activity;

	@Test
	public void run() throws Exception
	{
		// Sends android.util.Log output to stdout, so the extension's log lines appear in between
		// the printed steps.
		ShadowLog.stream = System.out;
		EDTAudioUtil extension = new EDTAudioUtil();
		extension.initialize();
		context = extension.createContext("com.prilerix.core.audio");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Must be set before the first call: getActivity on the context returns this field, and it
		// stays null until it is assigned.
		context.activity = activity;

		call("init");
		call("getPlatform");
		call("setTrackInfo", FREObject.newObject("Song"), FREObject.newObject("Band"), FREObject.newObject("Record"));
		// Two by two with a stride of two words, so the rows are packed with no padding. All four
		// pixels are opaque, so no un-premultiplying changes them.
		call("setTrackCover", new FREBitmapData(2, 2, 2, new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff }));
		call("setPlaybackState", FREObject.newObject("PAUSED"));

		System.out.println("== press the notification's next button");
		// actions[2] is the third button, which the test lists as next. show(null) then idles the
		// looper, so the sent intent is handled before anything is printed.
		notification().actions[2].actionIntent.send();
		show(null);
		System.out.println("== press the headset's play/pause key");
		// A key-down of the headset hook key; the test expects this to become MEDIA_EVENT
		// PLAY_PAUSE.
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
		show(null);

		call("setPlaybackState", FREObject.newObject("PLAYING"));
		call("logMessage", FREObject.newObject("hello from the AIR app"));
		call("unload");
	}

	/**
	 * The separator check compares references, so the comma is left out only after the object that
	 * is the last element. A name that getFunctions() does not map gives null, and the chained
	 * call then throws NullPointerException.
	 */
	private void call(String name, FREObject... args)
	{
		StringBuilder step = new StringBuilder(name).append("(");
		for(FREObject arg : args)
		{
			// A bitmap argument prints as BitmapData because it holds no string value.
			step.append(arg instanceof FREBitmapData ? "BitmapData" : "'" + arg.getAsString() + "'").append(arg != args[args.length - 1] ? ", " : "");
		}
		System.out.println("== " + step.append(")"));
		show(context.getFunctions().get(name).call(context, args));
	}

	private Notification notification()
	{
		List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Null when nothing is posted, such as after unload.
		return posted.isEmpty() ? null : posted.get(0);
	}

	private void show(FREObject result)
	{
		// Runs posted work and delivers pending broadcasts before any state is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("   returned: " + (result != null ? "'" + result.getAsString() + "'" : "nothing"));
		Notification notification = notification();
		if(notification == null)
		{
			System.out.println("   notification: none");
		}
		else
		{
			StringBuilder buttons = new StringBuilder();
			for(Notification.Action action : notification.actions)
			{
				buttons.append(" [").append(action.title).append("]");
			}
			// When a notification is present, its large icon is assumed to be set. After
			// setTrackCover, this prints 2x2.
			Drawable cover = notification.getLargeIcon().loadDrawable(activity);
			System.out.println("   notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " / " + notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT)
					+ ", buttons" + buttons + ", large icon " + cover.getIntrinsicWidth() + "x" + cover.getIntrinsicHeight());
		}
		// Stays null until the controller exists. The printed number is the PlaybackStateCompat
		// constant, as the label notes.
		PlaybackStateCompat state = EDTAudioUtil.controller != null ? EDTAudioUtil.controller.myMediaSession.getController().getPlaybackState() : null;
		if(state != null)
		{
			System.out.println("   session state: " + state.getState() + " (3 playing, 2 paused)");
		}
		StringBuilder events = new StringBuilder();
		// Each event prints as code:level, for example " MEDIA_EVENT:NEXT".
		for(String[] event : context.statusEvents)
		{
			events.append(" ").append(event[0]).append(":").append(event[1]);
		}
		System.out.println("   status events:" + events);
	}
}
