/*
 * Runs one native operation per instance, picked by the kind string fixed at construction, and
 * returns its result as a string. The operations are: the ApkProvider cache directory, file
 * hashing, checking or opening the unknown-sources permission, installing from a content URI that
 * ApkProvider serves, reporting ABIs, and starting, polling or cancelling transfers through
 * ApkDownloader. Failures come back as text starting with "error:" rather than as exceptions.
 */
package id.cytevo.device;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class ApkFunction implements FREFunction {
	private final String kind;

	public ApkFunction(String kind) {
		this.kind = kind;
	}

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		String out;
		try {
			Activity act = context.getActivity();
			// The first argument, or null when it is absent; the branches that wrap it in a File
			// then throw NullPointerException, and the outer catch turns that into an error
			// string.
			String arg1 = (args != null && args.length > 0 && args[0] != null) ? args[0].getAsString() : null;
			if ("apkDir".equals(kind)) {
				out = ApkProvider.dir(act).getAbsolutePath();
			} else if ("sha256File".equals(kind)) {
				out = sha256(new File(arg1));
			} else if ("canInstallApk".equals(kind)) {
				out = canInstall(act) ? "1" : "0";
			} else if ("openInstallSettings".equals(kind)) {
				out = openSettings(act);
			} else if ("installApk".equals(kind)) {
				out = install(act, new File(arg1));
			} else if ("abiInfo".equals(kind)) {
				out = abis();
			} else if ("apkDownload".equals(kind)) {
				String name = (args.length > 1 && args[1] != null) ? args[1].getAsString() : null;
				// A missing or non-numeric expected size stays 0 instead of aborting the call.
				long expected = 0;
				try {
					if (args.length > 2 && args[2] != null)
						expected = Long.parseLong(args[2].getAsString().trim());
				} catch (NumberFormatException e) {
				}
				String sha = (args.length > 3 && args[3] != null) ? args[3].getAsString() : "";
				out = ApkDownloader.start(ApkProvider.dir(act), arg1, name, expected, sha);
			} else if ("hotDownload".equals(kind)) {
				String target = (args.length > 1 && args[1] != null) ? args[1].getAsString() : null;
				String name = (args.length > 2 && args[2] != null) ? args[2].getAsString() : null;
				long expected = 0;
				try {
					if (args.length > 3 && args[3] != null)
						expected = Long.parseLong(args[3].getAsString().trim());
				} catch (NumberFormatException e) {
				}
				String sha = (args.length > 4 && args[4] != null) ? args[4].getAsString() : "";
				File targetDir = (target == null) ? null : new File(target);
				File allowed = new File(act.getApplicationInfo().dataDir);
				// the target directory must lie inside the app's data directory
				if (targetDir == null
						|| !targetDir.getCanonicalPath().startsWith(allowed.getCanonicalPath() + File.separator)) {
					// Canonical paths resolve ".." and symlinks, and the appended separator stops
					// a sibling whose name merely starts with the data directory's name from
					// passing; the data directory itself is rejected as well.
					out = "error:outside";
				} else if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
					out = "error:mkdir";
				} else {
					out = ApkDownloader.startHot(targetDir, arg1, name, expected, sha);
				}
			} else if ("apkDownloadStatus".equals(kind)) {
				out = ApkDownloader.status();
			} else if ("apkDownloadCancel".equals(kind)) {
				out = ApkDownloader.cancelCurrent();
			} else {
				out = "error:unknown";
			}
		} catch (Throwable t) {
			// Any throwable becomes error:ClassName:message, and the message part can read "null".
			out = "error:" + t.getClass().getSimpleName() + ":" + t.getMessage();
		}
		try {
			return FREObject.newObject(out);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Hashes the file in 64 KiB chunks and returns 64 lowercase hex characters, or an empty string
	 * on any failure, such as a missing file.
	 */
	static String sha256(File file) {
		FileInputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			in = new FileInputStream(file);
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0)
				digest.update(buf, 0, n);
			byte[] bytes = digest.digest();
			StringBuilder out = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Masking with 0xff maps the signed byte to 0..255, so byte -1 prints as ff rather
				// than a sign-extended value.
				out.append(String.format("%02x", b & 0xff));
			}
			return out.toString();
		} catch (Throwable t) {
			return "";
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Throwable ignore) {
				}
		}
	}

	/**
	 * From API level O the permission is per app and comes from PackageManager; earlier releases
	 * report true.
	 */
	static boolean canInstall(Activity act) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			return act.getPackageManager().canRequestPackageInstalls();
		return true;
	}

	/**
	 * Returns "ok" as soon as the settings screen is launched, without waiting for the user's
	 * choice; NEW_TASK is added to the launch flags.
	 */
	static String openSettings(Activity act) {
		Intent settings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + act.getPackageName()));
		} else {
			settings = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		}
		settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		act.startActivity(settings);
		return "ok";
	}

	/**
	 * Checks in order that the file exists, that it lies inside the ApkProvider directory, and
	 * that install is permitted, giving error:missing, error:outside or permission. Only then does
	 * it build a URI from the bare file name, which ApkProvider resolves within that same
	 * directory.
	 */
	static String install(Activity act, File file) throws Exception {
		File dir = ApkProvider.dir(act);
		if (!file.isFile())
			return "error:missing";
		if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
			return "error:outside";
		if (!canInstall(act))
			return "permission";
		Uri uri = new Uri.Builder()
				.scheme(ContentResolver.SCHEME_CONTENT)
				.authority(ApkProvider.authority(act))
				.appendPath(file.getName())
				.build();
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(uri, ApkProvider.MIME);
		view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			act.startActivity(view);
		} catch (ActivityNotFoundException noViewer) {
			Intent pkg = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			pkg.setData(uri);
			pkg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			act.startActivity(pkg);
		}
		return "ok";
	}

	/**
	 * Maps supported ABIs to arm64, x86_64 or arm32, drops the others and joins them with commas,
	 * without duplicates. For example, a device listing arm64-v8a, armeabi-v7a, armeabi gives
	 * arm64,arm32 in a 64-bit process and arm32,arm64 in a 32-bit one.
	 */
	static String abis() {
		boolean prefer64 = android.os.Process.is64Bit();
		String[] abis = Build.SUPPORTED_ABIS;
		List<String> out = new ArrayList<String>();
		// ABIs of the running process' bitness come first, then the others
		for (int pass = 0; pass < 2; pass++) {
			boolean want64 = (pass == 0) ? prefer64 : !prefer64;
			for (String abi : abis) {
				String fmt = null;
				boolean is64 = false;
				if ("arm64-v8a".equals(abi)) {
					fmt = "arm64";
					is64 = true;
				} else if ("x86_64".equals(abi)) {
					fmt = "x86_64";
					is64 = true;
				} else if ("armeabi-v7a".equals(abi)) {
					fmt = "arm32";
					is64 = false;
				}
				if (fmt != null && is64 == want64 && !out.contains(fmt))
					out.add(fmt);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String fmt : out) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(fmt);
		}
		return sb.toString();
	}
}
