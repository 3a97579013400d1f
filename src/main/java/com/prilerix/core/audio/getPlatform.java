/*
 * Returns "Android " followed by the OS release string. If any exception occurs, it is logged
 * under the getPlatform tag and null goes back to AIR.
 */
package com.prilerix.core.audio;

import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class getPlatform implements FREFunction
{
	@Override
	public FREObject call(FREContext ctx, FREObject[] args)
	{
		try
		{
			return FREObject.newObject("Android " + Build.VERSION.RELEASE);
		}
		catch(Exception e)
		{
			Log.e("getPlatform", "" + e.getMessage());
		}

		return null;
	}
}
