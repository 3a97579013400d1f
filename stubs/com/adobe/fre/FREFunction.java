// Stand-in for the Adobe AIR runtime's Java API (not served anywhere): only the members this project calls.
package com.adobe.fre;

public interface FREFunction
{
	FREObject call(FREContext ctx, FREObject[] args);
}
