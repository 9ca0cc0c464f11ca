// Stand-in for the Adobe AIR runtime, which no registry serves: only what this project calls.
package com.adobe.fre;

import android.app.Activity;

import air.com.adobe.appentry.AppEntry;

import java.util.Map;

/** An extension's context: its functions by name, and the runtime's activity. */
public abstract class FREContext {
	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	/** The runtime's launcher activity, once it has been created. */
	public Activity getActivity() {
		return AppEntry.current();
	}
}
