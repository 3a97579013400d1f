/*
 * Serves as both the native extension and its context: createContext returns a fresh instance,
 * initialize and dispose do nothing, and getFunctions maps each function name the caller can
 * invoke to an FREFunction class of the same name.
 */
package com.prilerix.core.audio;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class EDTAudioUtil extends FREContext implements FREExtension
{
	private static String	TAG	= "EDTAudioUtilANE";

	/**
	 * init sets this and unload uses it; it is static, so all contexts share one controller, and
	 * it is null until init runs.
	 */
	public static EDTAudioPlayerController	controller;

	@Override
	public FREContext createContext(String extId)
	{
		return new EDTAudioUtil();
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public void initialize()
	{
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		functionMap.put("init", new init());
		functionMap.put("getPlatform", new getPlatform());
		functionMap.put("setTrackInfo", new setTrackInfo());
		functionMap.put("setTrackCover", new setTrackCover());
		functionMap.put("setPlaybackState", new setPlaybackState());
		functionMap.put("unload", new unload());
		functionMap.put("logMessage", new logMessage());

		return functionMap;
	}
}
