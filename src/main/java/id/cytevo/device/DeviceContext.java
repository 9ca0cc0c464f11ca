/*
 * Registers getAndroidId plus one ApkFunction per operation name, each bound to the name it is
 * registered under. A listed name with no matching branch in ApkFunction.call returns
 * error:unknown.
 */
package id.cytevo.device;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class DeviceContext extends FREContext {
	@Override
	public void dispose() {
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("getAndroidId", new GetAndroidId());
		String[] apkFunctions = {
				"apkDir", "sha256File", "canInstallApk", "openInstallSettings", "installApk", "abiInfo",
				"apkDownload", "apkDownloadStatus", "apkDownloadCancel", "hotDownload" };
		for (String name : apkFunctions) {
			functions.put(name, new ApkFunction(name));
		}
		return functions;
	}
}
