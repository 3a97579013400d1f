// Stand-in for the Adobe AIR runtime's Java API (not served anywhere): only the members this project calls.
package com.adobe.fre;

public interface FREExtension
{
	FREContext createContext(String extId);

	void dispose();

	void initialize();
}
