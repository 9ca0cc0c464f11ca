/*
 * Serves APK files read-only from a cache subdirectory, under an authority derived from the
 * package name; ApkFunction.install builds its content URIs from that authority and a file name.
 * Insert, delete and update change nothing.
 */
package id.cytevo.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class ApkProvider extends ContentProvider {
	public static final String DIR = "apk_update";
	public static final String MIME = "application/vnd.android.package-archive";

	public static String authority(Context con) {
		return con.getPackageName() + ".apkupdate";
	}

	/**
	 * Creates the directory when needed, but a failed mkdirs is ignored, so the returned directory
	 * may not exist.
	 */
	public static File dir(Context con) {
		File dir = new File(con.getCacheDir(), DIR);
		if (!dir.isDirectory())
			dir.mkdirs();
		return dir;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return MIME;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * The name must be 1 to 96 letters, digits, dots, underscores or hyphens followed by .apk, so
	 * it can hold no separator that leaves the directory; a bad name or a non-file gives null.
	 */
	private File file(Uri uri) {
		String name = uri.getLastPathSegment();
		if (name == null || !name.matches("[A-Za-z0-9._-]{1,96}\\.apk"))
			return null;
		File file = new File(dir(getContext()), name);
		return file.isFile() ? file : null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// only read access is served
		if (mode == null || !mode.startsWith("r") || mode.indexOf('w') >= 0)
			throw new FileNotFoundException("read-only");
		File file = file(uri);
		// Invalid or unknown names surface as FileNotFoundException carrying the URI text.
		if (file == null)
			throw new FileNotFoundException(String.valueOf(uri));
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = file(uri);
		if (file == null)
			return null;
		// A null projection yields display name and size; any other requested column stays null in
		// the single row.
		if (projection == null)
			projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
				row[i] = file.getName();
			} else if (OpenableColumns.SIZE.equals(projection[i])) {
				row[i] = Long.valueOf(file.length());
			}
		}
		cursor.addRow(row);
		return cursor;
	}
}
