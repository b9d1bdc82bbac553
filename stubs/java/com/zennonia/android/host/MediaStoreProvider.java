/*
 * Rows live only in this provider instance's map and are gone with the instance, unlike Android's
 * MediaStore, which keeps them in a database. Their ids come from a counter shared by all
 * instances.
 */
package com.zennonia.android.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks. It keeps
 * the rows of MediaStore.Downloads that the app inserts, each with a file of this machine under
 * the app's storage in shared-storage/RELATIVE_PATH/DISPLAY_NAME, and answers what MediaExporter
 * and JobStore's restart recovery ask: insert, openFile, update of IS_PENDING, query and delete.
 */
public final class MediaStoreProvider extends ContentProvider {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private final Map<Long, Row> rows = new ConcurrentHashMap<>();

    private static final class Row {
        final File file;
        final String mimeType;
        final String relativePath;
        volatile int pending;

        Row(File file, String mimeType, String relativePath, int pending) {
            this.file = file;
            this.mimeType = mimeType;
            this.relativePath = relativePath;
            this.pending = pending;
        }
    }

    /** The folder that stands for the phone's shared storage. */
    public static File sharedStorage(android.content.Context context) {
        return new File(context.getDataDir(), "shared-storage");
    }

    /** Like Android, a name that is taken gets a number: "clip.mp4", then "clip (1).mp4". */
    static File unusedFile(File folder, String name) {
        File file = new File(folder, name);
        int dot = name.lastIndexOf('.');
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, dot < 0 ? name + " (" + i + ")" : name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!uri.getPath().startsWith("/external/downloads")) throw new IllegalArgumentException("Unknown collection " + uri);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        String path = values.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)
                ? values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) : "Download/";
        if (name == null || name.contains("/") || path.contains("..")) throw new IllegalArgumentException("Invalid name.");
        File folder = new File(sharedStorage(getContext()), path);
        File file = unusedFile(folder, name);
        try {
            if (!folder.isDirectory() && !folder.mkdirs() || !file.createNewFile()) return null;
        } catch (IOException error) {
            return null;
        }
        Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        long id = NEXT_ID.getAndIncrement();
        rows.put(id, new Row(file, values.getAsString(MediaStore.MediaColumns.MIME_TYPE), path, pending == null ? 0 : pending));
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Row row = row(uri);
        if (row == null) throw new FileNotFoundException("No media row " + uri);
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Only IS_PENDING is applied and other columns are ignored, unlike Android, which also applies
     * changes such as a new DISPLAY_NAME.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Row row = row(uri);
        if (row == null) return 0;
        Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        if (pending != null) row.pending = pending;
        return 1;
    }

    /**
     * Only a URI that names one row yields a row. A collection URI gives an empty cursor and the
     * selection is ignored, unlike Android, which returns every matching row.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Row row = row(uri);
        if (projection == null) {
            projection = new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.SIZE };
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        if (row == null) return cursor;
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case MediaStore.MediaColumns._ID -> values[i] = ContentUris.parseId(uri);
                case MediaStore.MediaColumns.DISPLAY_NAME -> values[i] = row.file.getName();
                case MediaStore.MediaColumns.MIME_TYPE -> values[i] = row.mimeType;
                case MediaStore.MediaColumns.RELATIVE_PATH -> values[i] = row.relativePath;
                case MediaStore.MediaColumns.IS_PENDING -> values[i] = row.pending;
                case MediaStore.MediaColumns.SIZE -> values[i] = row.file.length();
                default -> values[i] = null;
            }
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Row row = rows.remove(parseId(uri));
        if (row == null) return 0;
        row.file.delete();
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        Row row = row(uri);
        return row == null ? null : row.mimeType;
    }

    private Row row(Uri uri) {
        return rows.get(parseId(uri));
    }

    private static long parseId(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException notARow) {
            return -1;
        }
    }
}
