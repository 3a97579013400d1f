/*
 * Calls unload on the shared controller. Any exception, including the one thrown when init has
 * never run, is logged under the tag unload, and null is returned.
 */
package com.prilerix.core.audio;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class unload implements FREFunction
{
	@Override
	public FREObject call(FREContext ctx, FREObject[] args)
	{
		try
		{
			EDTAudioUtil.controller.unload();
		}
		catch(Exception e)
		{
			Log.e("unload", e.getMessage());
		}
		
		return null;
	}
}
