package com.prilerix.core.audio;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started by init. Takes the media notification down when the app's task is removed, so that it
 * doesn't outlive the app.
 */
public class NotificationService extends Service
{
	private static String TAG = "EDTAudioUtilANE";

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		Log.i(TAG, "NotificationService : onTaskRemoved : clearing notifications");
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		stopSelf();
	}
}
