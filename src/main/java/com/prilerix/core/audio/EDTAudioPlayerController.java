/*
 * Connects an Android media session, a media-style notification and audio focus to a native
 * extension context, and reports user transport commands back to it as status events. init decodes
 * the default cover and calls setupMediaSession, which creates the session, requests focus and,
 * when focus is granted, posts a notification with a pause button. setPlaybackState then either
 * rebuilds the session for playing or posts a paused state with a play button. Commands arrive
 * through the session callback, through notification buttons relayed by RemoteControlReceiver to
 * the receiver that setTrackInfo registers, and through audio focus loss, and each is reported
 * through dispatchBridgeEvent. init must run before setTrackInfo or setPlaybackState, because both
 * use the session it creates, and unload releases focus, the receiver, the session and the
 * notifications.
 */
package com.prilerix.core.audio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.adobe.fre.FREContext;

@SuppressWarnings("deprecation")
public class EDTAudioPlayerController
{
	private static String TAG = "EDTAudioUtilANE";
	/**
	 * setPlaybackState compares its argument with these two values; any other string changes
	 * nothing.
	 */
	public static String PLAYBACK_STATE_PLAYING = "PLAYING";
	public static String PLAYBACK_STATE_PAUSED = "PAUSED";
	/**
	 * These intent actions go on the notification buttons' PendingIntents, and
	 * RemoteControlReceiver maps each one to a plain broadcast such as PLAY or NEXT.
	 */
	public static final String ACTION_PLAY = "action_play";
	public static final String ACTION_PAUSE = "action_pause";
	public static final String ACTION_NEXT = "action_next";
	public static final String ACTION_PREVIOUS = "action_previous";

	private FREContext _context = null;

	private Activity _activity = null;
	/**
	 * setTrackInfo replaces these only with non-empty values, so they start as empty strings and
	 * are never null.
	 */
	private String _trackTitle = "";
	private String _artistName = "";
	private String _albumTitle = "";
	/**
	 * setTrackCover sets this, and it stays null until then; buildNotification falls back to
	 * _defaultCover, which init decodes from resources.
	 */
	private Bitmap _trackCover = null;
	private Bitmap _defaultCover;
	/**
	 * Set once setTrackInfo has registered processReceivedBroadcasts, and cleared when unload
	 * unregisters it.
	 */
	private boolean _receiverRegistered = false;

	/**
	 * setupMediaSession creates both of these, and unload sets mAudioManager back to null after
	 * abandoning focus.
	 */
	protected AudioManager mAudioManager;
	protected MediaSessionCompat myMediaSession;

	public FREContext getContext()
	{
		return _context;
	}

	public void setContext(FREContext value)
	{
		_context = value;
	}

	public Activity getActivity()
	{
		return _activity;
	}

	public void setActivity(Activity value)
	{
		_activity = value;
	}

	/**
	 * The activity is read from the extension context once, and every system service, receiver and
	 * notification here goes through it or its application context.
	 */
	public EDTAudioPlayerController(FREContext ctx)
	{
		setContext(ctx);
		setActivity(ctx.getActivity());
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private Notification.Action generateAction(int icon, String title, String intentAction)
	{
		// All buttons use request code 1 but remain distinct PendingIntents because their actions
		// differ, for example action_next and action_previous.
		Intent intent = new Intent(getActivity().getApplicationContext(), RemoteControlReceiver.class);
		intent.setAction(intentAction);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 1, intent, 0);

		Notification.Action nAction;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			nAction = new Notification.Action.Builder(icon, title, pendingIntent).build();
		}
		else
		{
			nAction = new Notification.Action(icon, title, pendingIntent);
		}

		return nAction;
	}

	private void buildNotification(Notification.Action mainAction)
	{
		// Below Lollipop only a log line is written and no notification appears.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Notification noti;
			Notification.Builder builder = new Notification.Builder(getActivity().getApplicationContext());

			// Actions are added in the order previous, main, next, so compact-view indexes 0, 1
			// and 2 show all three. The compat session token is unwrapped to the platform token
			// that MediaStyle takes.
			builder.setShowWhen(false)
					.setStyle(
							new Notification.MediaStyle().setMediaSession((MediaSession.Token) myMediaSession.getSessionToken().getToken())
									.setShowActionsInCompactView(0, 1, 2)).setColor(0xff4470ca).setContentText(_artistName)
					.setContentInfo(_albumTitle).setContentTitle(_trackTitle).setSmallIcon(R.drawable.app_logo_small_transparent_bg)
					.addAction(generateAction(android.R.drawable.ic_media_rew, "previous", ACTION_PREVIOUS))
					.addAction(mainAction)
					.addAction(generateAction(android.R.drawable.ic_media_ff, "next", ACTION_NEXT));

			if(_trackCover != null)
			{
				builder.setLargeIcon(_trackCover);
			}
			else
			{
				builder.setLargeIcon(_defaultCover);
			}

			noti = builder.build();

			NotificationManager notificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// Because the id is fixed at 1, each call replaces the earlier notification, for
			// example when the main button switches from pause to play.
			notificationManager.notify(1, noti);
			Log.i(TAG, "buildNotification : notification has been successfully sent");
		}
		else
		{
			Log.i(TAG, "buildNotification : MediaStyle notifications aren't supported on this version of Android");
		}
	}

	// dispatch an event via the ANE bridge
	public void dispatchBridgeEvent(String eventType, String eventData)
	{
		// Events are queued asynchronously on the context given to the constructor; command paths
		// use the type MEDIA_EVENT, and focus changes also send LOG_EVENT.
		getContext().dispatchStatusEventAsync(eventType, eventData);
	}

	// intend to prepare for audio playback (create Notification service and create a DefaultCover Bitmap)
	public void init()
	{
		Log.i(TAG, "init: Initializing... (ANE version: 2.024)");
		try
		{
			// The service starts only on the same API levels where buildNotification posts
			// anything.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				Log.i(TAG, "init : Starting NotificationService");
				Intent serviceIntent = new Intent(getActivity().getApplicationContext(), NotificationService.class);
				getActivity().startService(serviceIntent);
			}

			_defaultCover = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.app_logo_big);
			setupMediaSession();

			Log.i(TAG, "init: Preparing for initialization... DONE");
		}
		catch(Exception e)
		{
			// A failure is only logged, and the steps after it are skipped; for example, a
			// resource error means setupMediaSession is never called.
			Log.e(TAG, "init: Error " + e.getMessage());
		}
	}

	public void setTrackCover(Bitmap bitmap)
	{
		// A null bitmap keeps the previous cover. A new cover is not pushed to the session now and
		// appears only at the next buildNotification or setupMediaSession.
		if(bitmap != null)
		{
			_trackCover = bitmap;
		}
		else
		{
			Log.e(TAG, "setTrackCover : Bitmap is empty");
		}
	}

	public void setTrackInfo(String trackTitle, String artistName, String albumTitle)
	{
		try
		{
			// Null or empty arguments keep the stored value, so setTrackInfo("Song", "", null)
			// changes only the title. setPlaybackState relies on this when it passes three empty
			// strings to republish the current metadata.
			if(trackTitle != null && !trackTitle.isEmpty() )
			{
				_trackTitle = trackTitle;
			}

			if(artistName != null && !artistName.isEmpty() )
			{
				_artistName = artistName;
			}

			if(albumTitle != null && !albumTitle.isEmpty() )
			{
				_albumTitle = albumTitle;
			}

			Log.i(TAG, "setTrackInfo: trackTitle '" + _trackTitle + "', artistName: '" + _artistName + "', albumTitle: '" + _albumTitle + "'");

			// Duration is passed as -1, as in setupMediaSession, and this metadata carries no
			// album art.
			myMediaSession.setMetadata(new MediaMetadataCompat.Builder()
					.putString(MediaMetadata.METADATA_KEY_ARTIST, _artistName)
					.putString(MediaMetadata.METADATA_KEY_ALBUM, _albumTitle)
					.putString(MediaMetadata.METADATA_KEY_TITLE, _trackTitle)
					.putLong(MediaMetadata.METADATA_KEY_DURATION, -1)
					.build());

			// The first call registers processReceivedBroadcasts for the five plain actions that
			// RemoteControlReceiver rebroadcasts; later calls keep that registration, so each
			// broadcast is forwarded once. unload removes them with a single unregisterReceiver call.
			if(!_receiverRegistered)
			{
				getActivity().registerReceiver(processReceivedBroadcasts, new IntentFilter("PLAY_PAUSE"));
				getActivity().registerReceiver(processReceivedBroadcasts, new IntentFilter("PLAY"));
				getActivity().registerReceiver(processReceivedBroadcasts, new IntentFilter("PAUSE"));
				getActivity().registerReceiver(processReceivedBroadcasts, new IntentFilter("PREVIOUS"));
				getActivity().registerReceiver(processReceivedBroadcasts, new IntentFilter("NEXT"));
				_receiverRegistered = true;
			}

			// The session is reactivated on every call because setupMediaSession may have just
			// replaced it.
			myMediaSession.setActive(true);
		}
		catch(Exception e)
		{
			Log.e(TAG, "setTrackInfo: Error " + e.getMessage());
		}
	}

	/**
	 * Each transport command the session delivers is reported as a MEDIA_EVENT with PLAY, PAUSE,
	 * NEXT or PREVIOUS.
	 */
	private final class MediaSessionCallback extends MediaSessionCompat.Callback
	{
		@Override
		public void onPlay()
		{
			dispatchBridgeEvent("MEDIA_EVENT", "PLAY");
		}

		@Override
		public void onPause()
		{
			dispatchBridgeEvent("MEDIA_EVENT", "PAUSE");
		}

		@Override
		public void onSkipToNext()
		{
			dispatchBridgeEvent("MEDIA_EVENT", "NEXT");
		}

		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent)
		{
			String intentAction = mediaButtonEvent.getAction();
			KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			int action = keyEvent.getAction();
			// Only key-down events are acted on, so one press produces one event rather than one
			// for down and one for up.
			if(action == KeyEvent.ACTION_DOWN)
			{
				switch(keyEvent.getKeyCode())
				{
					// Play and pause break out of the switch and still reach the base class call
					// below, while next and previous return true immediately.
					case KeyEvent.KEYCODE_MEDIA_PLAY:
						dispatchBridgeEvent("MEDIA_EVENT", "PLAY");
						break;
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						dispatchBridgeEvent("MEDIA_EVENT", "PAUSE");
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						dispatchBridgeEvent("MEDIA_EVENT", "NEXT");
						return true;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						dispatchBridgeEvent("MEDIA_EVENT", "PREVIOUS");
						return true;
					default:
						Log.i(TAG, "MediaSessionCallback: onMediaButtonEvent : action: Unknown action");
				}
			}
			// This check runs on the intent action itself, separately from the key switch.
			if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction))
			{
				dispatchBridgeEvent("MEDIA_EVENT", "PAUSE");
			}

			// Next and previous are handled above, since the base class would also call onSkipToNext or
			// onSkipToPrevious for them. Other intents are passed on to its default handling.
			return super.onMediaButtonEvent(mediaButtonEvent);
		}

		@Override
		public void onSkipToPrevious()
		{
			dispatchBridgeEvent("MEDIA_EVENT", "PREVIOUS");
		}
	}

	/**
	 * play/pause state set by the app
	 * 
	 */
	public void setPlaybackState(String state)
	{
		Log.i(TAG, "setPlaybackState: Setting playback state to '" + state + "' ...");

		try
		{
			// PLAYING rebuilds everything: a new session, a new focus request and a pause-button
			// notification, then the current metadata is republished through setTrackInfo.
			if(state.equals(PLAYBACK_STATE_PLAYING))
			{
				setupMediaSession();
				setTrackInfo("", "", "");
			}
			else if(state.equals(PLAYBACK_STATE_PAUSED))
			{
				// PAUSED keeps the session and focus, sets the paused state with the same three
				// allowed actions, and swaps the notification's main button to play.
				myMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
						.setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0).setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).build());

				buildNotification(generateAction(android.R.drawable.ic_media_play, "play", ACTION_PLAY));
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "setPlaybackState: " + e.getMessage());
		}

	}

	/*
	 * initialize MediaSession and request audio focus with the afChangeListener
	 */
	private void setupMediaSession()
	{
		Log.i(TAG, "setupMediaSession: setting up...");
		mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		ComponentName mediaButtonReceiverComponent = new ComponentName(getActivity().getApplicationContext(), RemoteControlReceiver.class.getName());
		Context ctx = getActivity().getApplicationContext();
		// The session from an earlier call is released before it is replaced.
		if(myMediaSession != null)
		{
			myMediaSession.release();
		}
		// RemoteControlReceiver is given as the media button receiver component of the new
		// session.
		myMediaSession = new MediaSessionCompat(ctx, TAG, mediaButtonReceiverComponent, null);

		myMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
		myMediaSession.setCallback(new MediaSessionCallback());
		myMediaSession.setActive(true);

		// Request audio focus for playback, this registers the afChangeListener
		int result = mAudioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		// Playing state, metadata with the cover and the pause notification are set only when
		// focus is granted. If focus is refused, the session stays active with no playback state
		// and no notification is posted.
		if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			myMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
					.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0).setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).build());
			myMediaSession.setMetadata(new MediaMetadataCompat.Builder()
					.putString(MediaMetadata.METADATA_KEY_ARTIST, _artistName)
					.putString(MediaMetadata.METADATA_KEY_ALBUM, _albumTitle)
					.putString(MediaMetadata.METADATA_KEY_TITLE, _trackTitle)
					.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, _trackCover)
					.putLong(MediaMetadata.METADATA_KEY_DURATION, -1)
					.build());

			buildNotification(generateAction(android.R.drawable.ic_media_pause, "pause", ACTION_PAUSE));
		}
		else
		{
			Log.e(TAG, "setupMediaSession: audio focus hasn't been granted");
		}

	}

	/**
	 * requestAudioFocus in setupMediaSession registers this listener and unload abandons it;
	 * exceptions in the handler are only logged.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener()
	{
		@Override
		public void onAudioFocusChange(int focusChange)
		{
			try
			{
				// Transient loss and gain are reported only as LOG_EVENT. Permanent loss also
				// sends PAUSE and tears everything down through unload, after which
				// setPlaybackState with PLAYING sets up a new session and focus request.
				if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
				{
					dispatchBridgeEvent("LOG_EVENT", "********** AUDIOFOCUS_LOSS_TRANSIENT **********");

				}
				else if(focusChange == AudioManager.AUDIOFOCUS_GAIN)
				{
					dispatchBridgeEvent("LOG_EVENT", "********** AUDIOFOCUS_GAIN **********");
				}
				else if(focusChange == AudioManager.AUDIOFOCUS_LOSS)
				{
					dispatchBridgeEvent("LOG_EVENT", "********** AUDIOFOCUS_LOSS **********");
					dispatchBridgeEvent("MEDIA_EVENT", "PAUSE");
					unload();
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "onAudioFocusChange: Error " + e.getMessage());
			}
		}
	};

	public void unload()
	{

		// Unwire the AudioFocus listener
		if(afChangeListener != null)
		{
			if(mAudioManager != null)
			{
				// mAudioManager is null here if setupMediaSession never ran or unload has already
				// run.
				mAudioManager.abandonAudioFocus(afChangeListener);
			}
			else
			{
				Log.e(TAG, "unload : Media manager is null");
			}
		}
		else
		{
			Log.e(TAG, "unload : afChangeListener is null");
		}

		// Unregister broadcast intent
		try
		{
			// One call removes all five filter registrations because they share this receiver
			// object. If none is registered, for example when setTrackInfo never ran, the
			// exception is caught and the flag stays as it is.
			getActivity().unregisterReceiver(processReceivedBroadcasts);
			_receiverRegistered = false;
		}
		catch(IllegalArgumentException e)
		{
			Log.e(TAG, "unload : Can't unregister '" + processReceivedBroadcasts + "'. Reason: '" + e.getMessage() + "'");
		}

		// Release MediaSession
		if(myMediaSession != null)
		{
			myMediaSession.release();
		}
		else
		{
			Log.e(TAG, "unload : Media session object is null'");
		}

		// Stop Android 5+ notification
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			NotificationManager notificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// cancelAll removes every notification this app has posted, not only id 1.
			notificationManager.cancelAll();
		}

		mAudioManager = null;
	}

	/*
	 * forward received media broadcasts to the ANE bridge
	 */
	private BroadcastReceiver processReceivedBroadcasts = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The action is forwarded unchanged, so a headset hook press arrives as PLAY_PAUSE, a
			// value the session callback never sends.
			dispatchBridgeEvent("MEDIA_EVENT", intent.getAction());
		}
	};

}
