/*
 * Checks each function the extension registers, with Robolectric shadows standing in for the
 * device: the exact set of names, the Android ID, the apk_update cache directory and file hashing,
 * the install-permission flow, installApk's VIEW intent, the ApkProvider content provider, and ABI
 * reporting. Permission is switched through the shadow PackageManager, and started activities are
 * read back from the shadow activity, so no settings screen or installer actually runs.
 */
package id.cytevo.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class DeviceExtensionTest extends ExtensionHarness {
	/**
	 * The package name seen in openInstallSettings followed by .apkupdate.
	 */
	static final String AUTHORITY = "content://air.com.cytevo.game.apkupdate/";

	void allowInstalls() {
		shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
	}

	@Test
	public void everyRegisteredNameAnswers() {
		assertEquals(new HashSet<String>(Arrays.asList("getAndroidId", "apkDir", "sha256File", "canInstallApk",
				"openInstallSettings", "installApk", "abiInfo", "apkDownload", "apkDownloadStatus",
				"apkDownloadCancel", "hotDownload")), functions.keySet());
		// Every function is called with no arguments, and none may answer with the unknown-name
		// error.
		for (String name : functions.keySet())
			assertNotEquals(name, "error:unknown", call(name));
	}

	@Test
	public void getAndroidIdGivesTheDevicesId() {
		Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("9774d56d682e549c", call("getAndroidId"));
	}

	@Test
	public void apkDirAndSha256File() throws Exception {
		File dir = new File(call("apkDir"));
		assertEquals(new File(act.getCacheDir(), "apk_update"), dir);
		assertTrue(dir.isDirectory());
		File abc = write(new File(dir, "abc.apk"), "abc".getBytes("UTF-8"));
		// The standard SHA-256 of "abc", in lowercase hex.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				call("sha256File", abc.getPath()));
		// A missing file gives an empty string, not an error code.
		assertEquals("", call("sha256File", new File(dir, "none.apk").getPath()));
	}

	@Test
	public void openInstallSettingsLetsTheUserAllowInstalls() {
		// Booleans come back as "0" or "1"; the harness resets the grant to false before each
		// test.
		assertEquals("0", call("canInstallApk"));
		assertEquals("ok", call("openInstallSettings"));
		Intent settings = shadowOf(act).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals(Uri.parse("package:air.com.cytevo.game"), settings.getData());
		allowInstalls();
		assertEquals("1", call("canInstallApk"));
	}

	@Test
	public void installApkOffersTheFileThroughApkProvider() throws Exception {
		File dir = ApkProvider.dir(act);
		byte[] data = "not really an apk".getBytes("UTF-8");
		File apk = write(new File(dir, "game.apk"), data);
		assertEquals("permission", call("installApk", apk.getPath()));
		// Without the grant, installApk answers permission and starts no activity.
		assertNull(shadowOf(act).getNextStartedActivity());

		allowInstalls();
		assertEquals("ok", call("installApk", apk.getPath()));
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(ApkProvider.MIME, view.getType());
		// The read grant lets the installer open the content URI.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		InputStream in = act.getContentResolver().openInputStream(view.getData());
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		// Reading through the resolver proves that the URI serves the same bytes as the file.
		for (int b; (b = in.read()) >= 0;)
			read.write(b);
		in.close();
		assertArrayEquals(data, read.toByteArray());

		File outside = write(new File(act.getCacheDir(), "other.apk"), data);
		// A file in the cache but outside apk_update is refused, and a missing file inside it gets
		// a separate code.
		assertEquals("error:outside", call("installApk", outside.getPath()));
		assertEquals("error:missing", call("installApk", new File(dir, "none.apk").getPath()));
	}

	@Test
	public void apkProviderServesReadOnlyByName() throws Exception {
		write(new File(ApkProvider.dir(act), "game.apk"), new byte[] { 1, 2, 3, 4, 5 });
		ContentResolver resolver = act.getContentResolver();
		Uri uri = Uri.parse(AUTHORITY + "game.apk");
		assertEquals(ApkProvider.MIME, resolver.getType(uri));
		Cursor cursor = resolver.query(uri, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("game.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		cursor.close();
		try {
			// Only read mode is served; asking for "rw" throws FileNotFoundException.
			resolver.openFileDescriptor(uri, "rw");
			fail("write mode served");
		} catch (FileNotFoundException expected) {
		}

		// a path separator in the name would reach cache/x.apk, outside apk_update
		write(new File(act.getCacheDir(), "x.apk"), new byte[] { 1 });
		// %2F decodes to "/", so the name becomes "../x.apk"; query must answer null, and opening
		// it must throw.
		Uri escape = Uri.parse(AUTHORITY + "..%2Fx.apk");
		assertNull(resolver.query(escape, null, null, null, null));
		try {
			resolver.openInputStream(escape);
			fail("path separator served");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void abiInfoListsTheProcessBitnessFirst() {
		ShadowBuild.setSupportedAbis(new String[] { "arm64-v8a", "armeabi-v7a", "armeabi" });
		// Three ABIs give two entries: armeabi-v7a and armeabi both map to arm32, which is listed
		// once.
		assertEquals("arm64,arm32", call("abiInfo"));
	}
}
