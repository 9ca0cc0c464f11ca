/*
 * Each context request, whatever its ID, gets a new DeviceContext.
 */
package id.cytevo.device;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class DeviceExtension implements FREExtension {
	@Override
	public void initialize() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public FREContext createContext(String extensionId) {
		return new DeviceContext();
	}
}
