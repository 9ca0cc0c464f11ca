/*
 * Returns the Settings.Secure ANDROID_ID, or an empty string when it is null or reading it throws;
 * null reaches the runtime only if wrapping fails.
 */
package id.cytevo.device;

import android.app.Activity;
import android.provider.Settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetAndroidId implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		String id = "";
		try {
			Activity act = context.getActivity();
			String androidId = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId != null)
				id = androidId;
		} catch (Throwable t) {
		}
		try {
			return FREObject.newObject(id);
		} catch (Throwable t) {
			return null;
		}
	}
}
