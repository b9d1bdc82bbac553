/*
 * Serves the single verified update APK from the app's cache as a read-only content URI, so the
 * system installer can open it. apk() maps only the exact path /release.apk to
 * cache/updates/release.apk and throws FileNotFoundException otherwise. Both openFile and query go
 * through it, and insert, update and delete throw.
 */
package com.zennonia.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
    /**
     * Rejects any other path and any query or fragment. It also throws when the file is not yet
     * there, for example while a download is still running.
     */
    private File apk(Uri uri) throws FileNotFoundException {
        if (!"/release.apk".equals(uri.getPath()) || uri.getQuery() != null || uri.getFragment() != null)
            throw new FileNotFoundException("Unknown update.");
        File file = new File(getContext().getCacheDir(), "updates/release.apk");
        if (!file.isFile()) throw new FileNotFoundException("Update is unavailable.");
        return file;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted, so "w" and "rw" fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Updates are read-only.");
        return ParcelFileDescriptor.open(apk(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A wrong path or a missing file returns a null cursor rather than throwing.
        try {
            File file = apk(uri);
            // A null projection defaults to the display name and size columns.
            if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Requested columns other than these two stay null in the row.
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = "ZennoNia-update.apk";
                if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            cursor.addRow(row); return cursor;
        } catch (FileNotFoundException e) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read-only provider."); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Read-only provider."); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Read-only provider."); }
}
