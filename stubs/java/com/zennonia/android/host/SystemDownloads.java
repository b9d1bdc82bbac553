package com.zennonia.android.host;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the parts of Android's DownloadManager that Robolectric's leaves out: a query
 * that honours the status filter and answers the completion time and media type of each
 * download, and getUriForDownloadedFile. Registered in robolectric.properties.
 */
@Implements(DownloadManager.class)
public class SystemDownloads extends ShadowDownloadManager {
    private static final Uri ALL_DOWNLOADS = Uri.parse("content://downloads/all_downloads");

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
        // The cursor has only these seven columns, unlike Android's, which also gives columns such
        // as COLUMN_REASON, COLUMN_URI and COLUMN_BYTES_DOWNLOADED_SO_FAR, so asking for those
        // here throws.
        MatrixCursor result = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_MEDIA_TYPE,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP });
        try (Cursor all = super.query(query)) {
            while (all.moveToNext()) {
                long id = all.getLong(all.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                int status = all.getInt(all.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (statuses != null && (status & statuses) == 0) continue;
                String local = all.getString(all.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                CharSequence type = ((ShadowRequest) Shadow.extract(getRequest(id))).getMimeType();
                // The last-modified value is the local file's modification time, or 0 without a
                // local URI, unlike Android, which reports the download record's own timestamp.
                result.addRow(new Object[] { id, status, local, all.getString(all.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)),
                    type == null ? null : type.toString(), all.getLong(all.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                    local == null ? 0 : new File(Uri.parse(local).getPath()).lastModified() });
            }
        }
        return result;
    }

    @Implementation
    protected Uri getUriForDownloadedFile(long id) {
        DownloadManager.Request request = getRequest(id);
        if (request == null || ((ShadowRequest) Shadow.extract(request)).getStatus() != DownloadManager.STATUS_SUCCESSFUL) return null;
        return ContentUris.withAppendedId(ALL_DOWNLOADS, id);
    }
}
