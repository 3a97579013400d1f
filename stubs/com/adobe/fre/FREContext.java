// Stand-in for the Adobe AIR runtime's Java API (not served anywhere): only the members this project calls.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext
{
	/**
	 * Host side, set by whoever plays the runtime: the activity the AIR app runs in.
	 */
	public Activity activity;

	/**
	 * Host side: the (code, level) pairs delivered to the AIR side as StatusEvents, in order.
	 */
	public final List<String[]> statusEvents = new ArrayList<String[]>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return activity;
	}

	public void dispatchStatusEventAsync(String code, String level)
	{
		statusEvents.add(new String[] { code, level });
	}
}
