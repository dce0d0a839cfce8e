/*
 * A read-only ContentProvider whose only working call is openFile. openFile maps a URI path under
 * /downloads onto a file below Globals.DL_LOCATION and returns a read-only descriptor for it.
 * query, getType, insert, delete and update do nothing and return null or 0.
 */
package net.zenlavio.mypod;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the files under Globals.DL_LOCATION as content://org.zalneno.mypod/downloads/..., so the
 * feed page can show the feed image.
 */
public class DownloadsProvider extends ContentProvider {

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The "/downloads" prefix is cut off, so a path like /downloads/feed1/img.png becomes
		// feed1/img.png under DL_LOCATION.
		File f = new File(Globals.DL_LOCATION, uri.getPath().substring("/downloads".length()));
		String base;
		try {
			// Both the base and the file are resolved to canonical form, which removes .. segments
			// and follows links, so the check below compares real locations; a failed resolution
			// is reported as a missing file.
			base = new File(Globals.DL_LOCATION, "").getCanonicalPath();
			f = f.getCanonicalFile();
		} catch (IOException e) {
			throw new FileNotFoundException(uri.toString());
		}
		// Appending the separator lets only files strictly inside the directory pass; the
		// directory itself fails, and so does a sibling whose name merely starts with the same
		// text.
		if (!f.getPath().startsWith(base + File.separator)) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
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
}
