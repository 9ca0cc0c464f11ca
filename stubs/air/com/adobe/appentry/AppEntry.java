// Stand-in for the Adobe AIR runtime, which no registry serves: only what this project calls.
package air.com.adobe.appentry;

import android.app.Activity;
import android.os.Bundle;

/** The runtime's launcher activity: once created, it is what FREContext.getActivity() hands out. */
public class AppEntry extends Activity {
	private static Activity current;

	public static Activity current() {
		return current;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
	}
}
