/*
 * Hands the first argument's string, such as "PLAYING" or "PAUSED", to the static
 * EDTAudioUtil.controller. Any exception, including one from a null controller, is logged and null
 * is returned.
 */
package com.prilerix.core.audio;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class setPlaybackState implements FREFunction
{
	@Override
	public FREObject call(FREContext ctx, FREObject[] args)
	{
		try
		{
			EDTAudioUtil.controller.setPlaybackState(args[0].getAsString());
		}
		catch(Exception e)
		{
			Log.e("setPlaybackState", "" + e.getMessage());
		}

		return null;
	}
}
