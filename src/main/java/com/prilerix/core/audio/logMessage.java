/*
 * Writes the first argument's string to the info log under tag EDTAudioUtilANE. A missing argument
 * or a failure is logged as an error instead, and null is returned.
 */
package com.prilerix.core.audio;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class logMessage implements FREFunction
{
	private static String TAG = "EDTAudioUtilANE";

	@Override
	public FREObject call(FREContext ctx, FREObject[] args)
	{
		try
		{
			Log.i(TAG, args[0].getAsString());
		}
		catch(Exception e)
		{
			Log.e("logMessage", "" + e.getMessage());
		}

		return null;
	}
}
