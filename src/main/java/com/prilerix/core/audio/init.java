/*
 * Builds a new controller from the calling context, stores it in the shared static field, runs its
 * init and returns null.
 */
package com.prilerix.core.audio;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class init implements FREFunction
{
	@Override
	public FREObject call(FREContext ctx, FREObject[] args)
	{
		EDTAudioUtil.controller = new EDTAudioPlayerController(ctx);
		EDTAudioUtil.controller.init();
		
		return null;
	}

}
