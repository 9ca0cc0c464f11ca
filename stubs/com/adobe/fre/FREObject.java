// Stand-in for the Adobe AIR runtime, which no registry serves: only what this project calls.
package com.adobe.fre;

/** A value passed between the game and the extension; here it carries the string it was made from. */
public class FREObject {
	private final String value;

	private FREObject(String value) {
		this.value = value;
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	/**
	 * No type check here, unlike AIR's FRETypeMismatchException.
	 */
	public String getAsString() {
		return value;
	}
}
