// Stand-in for the Adobe AIR runtime's Java API (not served anywhere): only the members this project calls.
package com.adobe.fre;

public class FREObject
{
	private final Object value;

	/**
	 * Host side: an ActionScript value as the runtime hands it to a function.
	 */
	public FREObject(Object value)
	{
		this.value = value;
	}

	public static FREObject newObject(String value)
	{
		return new FREObject(value);
	}

	public String getAsString()
	{
		return (String) value;
	}
}
