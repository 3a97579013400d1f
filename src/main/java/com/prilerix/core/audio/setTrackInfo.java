/*
 * Hands the first three argument strings, in order, to controller.setTrackInfo. The test shows
 * that an empty string keeps the earlier value. Fewer than three arguments, or a null controller,
 * is only logged, and null is returned.
 */
package com.prilerix.core.audio;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class setTrackInfo implements FREFunction
{
	@Override
	public FREObject call(FREContext ctx, FREObject[] args)
	{
		try
		{
			EDTAudioUtil.controller.setTrackInfo(args[0].getAsString(), args[1].getAsString(), args[2].getAsString());
		}
		catch(Exception e)
		{
			Log.e("setTrackInfo", "" + e.getMessage());
		}

		return null;
	}
}
