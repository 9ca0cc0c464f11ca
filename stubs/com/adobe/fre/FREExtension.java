// Stand-in for the Adobe AIR runtime, which no registry serves: only what this project calls.
package com.adobe.fre;

/** What the runtime loads from a native extension. */
public interface FREExtension {
	void initialize();

	void dispose();

	FREContext createContext(String contextType);
}
