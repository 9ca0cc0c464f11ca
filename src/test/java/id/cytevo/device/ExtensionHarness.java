/*
 * Base for the Robolectric tests: before each test it launches the activity, resets the install
 * grant and creates a fresh DeviceExtension context. call() runs a function from that context's
 * map with string arguments, and write() puts fixture files on disk.
 */
package id.cytevo.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import air.com.cytevo.game.AIRAppEntry;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Joins the extension as the AIR runtime does: AIRAppEntry launched, then the context's functions. */
@RunWith(RobolectricTestRunner.class)
public abstract class ExtensionHarness {
	Activity act;
	FREContext context;
	Map<String, FREFunction> functions;

	@Before
	public void launch() {
		// Launched before the extension is created, so that the context's getActivity already has
		// an activity.
		act = Robolectric.buildActivity(AIRAppEntry.class).setup().get();
		// Robolectric keeps the user's grant from one test to the next
		shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(false);
		DeviceExtension extension = new DeviceExtension();
		extension.initialize();
		context = extension.createContext("id.cytevo.device");
		functions = context.getFunctions();
	}

	String call(String name, String... args) {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++)
			objects[i] = FREObject.newObject(args[i]);
		// For a name that is not registered, get returns null and this line throws
		// NullPointerException.
		return functions.get(name).call(context, objects).getAsString();
	}

	/**
	 * Overwrites any existing file and returns it, so a test can write and use it in one line.
	 */
	static File write(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}
}
