/*
 * Tests each function's effects under Robolectric: the notifications posted, the media session's
 * state, audio focus, and the status events sent to AIR. Before each test, the static controller
 * is reset to null and a fresh context and activity are created, so no session from another test
 * carries over. The call and broadcast helpers idle the main looper afterwards, so posted work and
 * broadcasts finish before anything is asserted.
 */
package com.prilerix.core.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import air.com.edt.ss.coursemanager.android.GetVersionCode;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EDTAudioUtilTest
{
	private Activity activity;
	private FREContext context;

	@Before
	public void loadExtension()
	{
		// The controller is static, so without this it would carry over from earlier tests in the
		// same JVM.
		EDTAudioUtil.controller = null;
		EDTAudioUtil extension = new EDTAudioUtil();
		extension.initialize();
		context = extension.createContext("com.prilerix.core.audio");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// getActivity returns this field, so it must be set before any function runs.
		context.activity = activity;
	}

	private FREObject call(String name, FREObject... args)
	{
		// An unregistered name gives null from get and fails here with NullPointerException.
		FREObject result = context.getFunctions().get(name).call(context, args);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private void broadcast(Intent intent)
	{
		activity.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent key(int action, int code)
	{
		return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
	}

	private List<Notification> notifications()
	{
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private List<String> actionTitles()
	{
		List<String> titles = new ArrayList<String>();
		// Assumes at least one notification is posted; otherwise get(0) throws.
		for(Notification.Action action : notifications().get(0).actions)
		{
			titles.add(action.title.toString());
		}
		return titles;
	}

	private int sessionState()
	{
		// Throws NullPointerException unless the controller and its playback state are both
		// present.
		return EDTAudioUtil.controller.myMediaSession.getController().getPlaybackState().getState();
	}

	private List<String> events()
	{
		List<String> events = new ArrayList<String>();
		for(String[] event : context.statusEvents)
		{
			events.add(event[0] + " " + event[1]);
		}
		return events;
	}

	@Test
	public void versionProgramPrintsTheVersion()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try
		{
			GetVersionCode.main(new String[0]);
		}
		finally
		{
			// Restored in finally, so a failing main cannot leave System.out redirected for later
			// tests. trim then drops the printed newline.
			System.setOut(out);
		}
		assertEquals("3.1.42", printed.toString().trim());
	}

	@Test
	public void contextMapsTheSevenFunctions()
	{
		// Checks the exact set of seven names. The next line checks that every name maps to a real
		// function.
		assertEquals(new HashSet<String>(Arrays.asList("init", "getPlatform", "setTrackInfo", "setTrackCover", "setPlaybackState", "unload", "logMessage")),
				context.getFunctions().keySet());
		assertFalse(context.getFunctions().containsValue(null));
	}

	@Test
	public void initStartsTheServiceAndPostsThePlayingNotification()
	{
		call("init");

		assertEquals(NotificationService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
		Notification notification = notifications().get(0);
		assertEquals(R.drawable.app_logo_small_transparent_bg, notification.getSmallIcon().getResId());
		assertNotNull(notification.getLargeIcon());
		// While playing, the middle of the three buttons reads pause.
		assertEquals(Arrays.asList("previous", "pause", "next"), actionTitles());
		assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
	}

	@Test
	public void getPlatformNamesAndroidAndItsVersion()
	{
		assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatform").getAsString());
	}

	@Test
	public void trackInfoKeepsOldFieldsForEmptyOnesAndForwardsButtons()
	{
		call("init");
		call("setTrackInfo", FREObject.newObject("Song"), FREObject.newObject("Band"), FREObject.newObject("Record"));
		// The empty first and third strings keep Song and Record. Only the non-empty second one
		// replaces Band.
		call("setTrackInfo", FREObject.newObject(""), FREObject.newObject("Other band"), FREObject.newObject(""));
		call("setPlaybackState", FREObject.newObject("PAUSED"));

		Notification notification = notifications().get(0);
		assertEquals("Song", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Other band", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Record", notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
		// A broadcast with action PREVIOUS arrives as code MEDIA_EVENT with level PREVIOUS.
		broadcast(new Intent("PREVIOUS"));
		assertEquals(Arrays.asList("MEDIA_EVENT PREVIOUS"), events());
	}

	@Test
	public void trackCoverKeepsPixelsAndColours() throws Exception
	{
		call("init");
		// Rows are three words apart; the last pixel is white at half alpha, premultiplied.
		call("setTrackCover", new FREBitmapData(2, 2, 3, new int[] { 0xffff0000, 0xff00ff00, 0, 0xff0000ff, 0x80808080, 0 }));
		call("setPlaybackState", FREObject.newObject("PAUSED"));

		// The icon is loaded back as a BitmapDrawable so its pixels can be read.
		Bitmap cover = ((BitmapDrawable) notifications().get(0).getLargeIcon().loadDrawable(activity)).getBitmap();
		assertEquals(2, cover.getHeight());
		// The zero words at indices 2 and 5 are padding that the stride of 3 skips. The last pixel
		// traces 0x80808080 to alpha 128, and each channel to 128*255/128 = 255, giving
		// 0x80ffffff.
		assertEquals(Arrays.asList(0xffff0000, 0xff00ff00, 0xff0000ff, 0x80ffffff),
				Arrays.asList(cover.getPixel(0, 0), cover.getPixel(1, 0), cover.getPixel(0, 1), cover.getPixel(1, 1)));
	}

	@Test
	public void pausedSwapsTheMiddleButtonToPlayAndPlayingBack()
	{
		call("init");
		call("setPlaybackState", FREObject.newObject("PAUSED"));
		assertEquals(Arrays.asList("previous", "play", "next"), actionTitles());
		assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());

		// Kept so its session can be checked after the PLAYING call replaces it.
		MediaSessionCompat first = EDTAudioUtil.controller.myMediaSession;
		call("setPlaybackState", FREObject.newObject("PLAYING"));
		assertEquals(Arrays.asList("previous", "pause", "next"), actionTitles());
		assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
		// The replaced session is released, so it no longer reaches the callback.
		assertNull(ReflectionHelpers.getField(first.getMediaSession(), "mCallback"));
	}

	@Test
	public void unloadTearsEverythingDown()
	{
		call("init");
		call("setTrackInfo", FREObject.newObject("Song"), FREObject.newObject("Band"), FREObject.newObject("Record"));
		call("unload");

		assertTrue(notifications().isEmpty());
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// This line reads the controller after unload, so it must still be non-null at that point.
		assertEquals(EDTAudioUtil.controller.afChangeListener, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
		broadcast(new Intent("NEXT"));
		// A NEXT broadcast after unload adds no status event.
		assertTrue(events().isEmpty());
	}

	@Test
	public void unloadBeforeInitOnlyLogs()
	{
		call("unload");
		// Exactly one entry under the unload tag, and no exception reaches the test.
		assertEquals(1, ShadowLog.getLogsForTag("unload").size());
	}

	@Test
	public void logMessageWritesToTheAndroidLog()
	{
		call("logMessage", FREObject.newObject("hello from AIR"));
		// get(0) is the message only because nothing else logs under this tag without init.
		assertEquals("hello from AIR", ShadowLog.getLogsForTag("EDTAudioUtilANE").get(0).msg);
	}

	@Test
	public void buttonsAndKeysBecomeMediaEvents() throws Exception
	{
		call("init");
		call("setTrackInfo", FREObject.newObject("Song"), FREObject.newObject("Band"), FREObject.newObject("Record"));
		// Sends the third button's PendingIntent, which the expected events show is next.
		notifications().get(0).actions[2].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The expected list maps key-down of the headset hook to PLAY_PAUSE. The key-up and the
		// volume key add nothing, and the becoming-noisy intent adds PAUSE.
		broadcast(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		broadcast(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		broadcast(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

		assertEquals(Arrays.asList("MEDIA_EVENT NEXT", "MEDIA_EVENT PLAY_PAUSE", "MEDIA_EVENT PAUSE"), events());
	}

	@Test
	public void sessionTransportControlsBecomeMediaEvents()
	{
		call("init");
		// Reaches the framework session's callback through two private mCallback fields, so it
		// depends on those field names under Robolectric.
		MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(EDTAudioUtil.controller.myMediaSession.getMediaSession(), "mCallback"), "mCallback");
		callback.onPlay();
		callback.onPause();
		callback.onSkipToNext();
		callback.onSkipToPrevious();
		// Only key-down media keys add events: the PLAY key-down adds PLAY, its key-up adds
		// nothing, and the NEXT key-down adds NEXT.
		callback.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		callback.onMediaButtonEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
		callback.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("MEDIA_EVENT PLAY", "MEDIA_EVENT PAUSE", "MEDIA_EVENT NEXT", "MEDIA_EVENT PREVIOUS", "MEDIA_EVENT PLAY", "MEDIA_EVENT NEXT"), events());
	}

	@Test
	public void permanentFocusLossPausesAndTearsDown()
	{
		call("init");
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// This is the listener from the most recent focus request, made by init.
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// A transient loss followed by a gain leaves the notification posted.
		assertFalse(notifications().isEmpty());

		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// There are four events in all since init: three LOG_EVENT entries followed by MEDIA_EVENT
		// PAUSE.
		assertEquals(4, events().size());
		for(int i = 0; i < 3; i++)
		{
			assertTrue(events().get(i).startsWith("LOG_EVENT "));
		}
		assertEquals("MEDIA_EVENT PAUSE", events().get(3));
		assertTrue(notifications().isEmpty());
		// A permanent loss abandons focus with the same listener that requested it.
		assertEquals(listener, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void notificationServiceClearsTheNotificationWhenTheTaskIsRemoved()
	{
		call("init");
		// A separately built service instance, with onTaskRemoved called on it directly, rather
		// than the one init started.
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		service.get().onTaskRemoved(new Intent());

		assertTrue(notifications().isEmpty());
		// Confirms that onTaskRemoved ended with stopSelf.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
