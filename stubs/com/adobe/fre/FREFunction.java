// Stand-in for the Adobe AIR runtime, which no registry serves: only what this project calls.
package com.adobe.fre;

/** A function that the game calls by the name its context registers. */
public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
