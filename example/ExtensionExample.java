/*
 * Drives DeviceExtension from the command line the way the AIR host would. The activity is set up
 * first, then one context is created and each call is looked up by name, given its words as string
 * FREObjects, and its string result is printed. After every call, the next activity the shadow
 * recorded is reported, and the user or installer is imitated: the install grant is given on the
 * settings screen, or a content URI is read to its end. An apkDownload or hotDownload that answers
 * ok blocks on apkDownloadStatus, so later calls see the finished download.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import air.com.cytevo.game.AIRAppEntry;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import id.cytevo.device.DeviceExtension;

import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the AIR runtime's part on the Android host (Robolectric): launches AIRAppEntry, loads the
 * extension and calls the functions given in -Dcalls="name arg arg;name arg", in order. In an
 * argument, {data} stands for the app's data directory, as the game knows its storage directory.
 * Not part of the test run: mvn -q test -Dtest=ExtensionExample -Dcalls="abiInfo;apkDir"
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionExample {
	@Test
	public void run() throws Exception {
		// Launched before the extension exists, because functions that need an activity get it
		// through FREContext.getActivity, which only has a value once an AppEntry has been
		// created.
		Activity act = Robolectric.buildActivity(AIRAppEntry.class).setup().get();
		String data = act.getApplicationInfo().dataDir;
		DeviceExtension extension = new DeviceExtension();
		extension.initialize();
		FREContext context = extension.createContext("");
		Map<String, FREFunction> functions = context.getFunctions();
		for (String call : System.getProperty("calls", "").split(";")) {
			String[] words = call.trim().split("\\s+");
			// An empty -Dcalls or a trailing ';' gives a blank entry; trim().split of it yields a
			// single empty word, which is skipped here.
			if (words[0].length() == 0)
				continue;
			FREFunction function = functions.get(words[0]);
			if (function == null) {
				System.out.println(words[0] + ": not registered");
				continue;
			}
			// A call with no arguments, such as "abiInfo", gets an empty array, not null.
			FREObject[] args = new FREObject[words.length - 1];
			// Every argument has {data} replaced, so "sha256File {data}/x.apk" reaches the
			// function as the full path under dataDir.
			for (int i = 1; i < words.length; i++)
				args[i - 1] = FREObject.newObject(words[i].replace("{data}", data));
			String result = function.call(context, args).getAsString();
			System.out.println(words[0] + ": " + result);
			// getNextStartedActivity consumes what it returns, so each started intent is reported
			// after exactly one call.
			Intent started = shadowOf(act).getNextStartedActivity();
			if (started != null) {
				System.out.println("  started " + started.getAction() + " " + started.getData());
				if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
					// the user allows installs from this app on that screen
					shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
					System.out.println("  installs from this app allowed");
				} else if (started.getData() != null
						&& ContentResolver.SCHEME_CONTENT.equals(started.getData().getScheme())) {
					// as the installer reads it
					InputStream in = act.getContentResolver().openInputStream(started.getData());
					long read = 0;
					byte[] buf = new byte[65536];
					// Counts bytes until read reports the end; only the total is printed, nothing
					// is kept.
					for (int n; (n = in.read(buf)) > 0;)
						read += n;
					in.close();
					System.out.println("  read " + read + " bytes through the content URI");
				}
			}
			// Unlike ApkDownloaderTest.awaitEnd, this loop has no time limit; it ends only when
			// the status leaves running, reconnect, retry and verifying.
			if (result.equals("ok")
					&& (words[0].equals("apkDownload") || words[0].equals("hotDownload")))
				while (true) {
					Thread.sleep(500);
					// The status function is called with null arguments.
					String status = functions.get("apkDownloadStatus").call(context, null).getAsString();
					System.out.println("  apkDownloadStatus: " + status);
					if (!status.matches("(running|reconnect|retry|verifying)\\|.*"))
						break;
				}
		}
		// The context is disposed before the extension that created it.
		context.dispose();
		extension.dispose();
	}
}
