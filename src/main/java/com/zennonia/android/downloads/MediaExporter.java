/*
 * Writes a finished media result either into a document tree named by the job's destinationUri or
 * into a pending MediaStore Downloads row. save builds a file name, creates the target, stores it
 * as pendingUri before copying, streams the file while checking for cancellation, and clears
 * IS_PENDING to publish MediaStore rows. On any failure it deletes the target, clears pendingUri
 * and rethrows; on success it returns the target Uri and leaves pendingUri set.
 */
package com.zennonia.android.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.zennonia.android.media.NativeMediaEngine;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Copies a finished result into the chosen folder or into Downloads/ZennoNia. Partial output is
 * removed on failure.
 */
final class MediaExporter {
    static Uri save(Context context,
                    JobStore store,
                    JSONObject requestedJob,
                    NativeMediaEngine.Result result,
                    BooleanSupplier cancelled) throws Exception {
        final String jobId = requestedJob.getString("id");
        // Control characters, DEL and / \ : * ? " < > | become underscores, so a title of a/b:c
        // becomes a_b_c; trimming comes afterwards, so an all-space title falls back to the
        // default.
        String base = requestedJob.optString("title", "ZennoNia clip")
                .replaceAll("[\\x00-\\x1f\\x7f/\\\\:*?\"<>|]", "_").trim();
        if (base.isEmpty()) base = "ZennoNia clip";
        if (base.length() > 100) base = base.substring(0, 100);
        // The first eight id characters keep clips with equal titles apart: a_b_c with id
        // 3f2a9c1e-… and extension mp4 gives a_b_c-3f2a9c1e.mp4; an id shorter than eight
        // characters makes substring throw.
        final String filename = base + "-" + jobId.substring(0, 8) + "." + result.extension;
        final String destination = requestedJob.optString("destinationUri");
        final boolean custom = !destination.isEmpty();
        Uri pending = null;
        // A MediaStore entry stays pending until every byte is written; the recorded pendingUri
        // lets an interrupted save be resolved on the next start.
        try {
            if (custom) {
                final Uri tree = Uri.parse(destination);
                final Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                        tree, DocumentsContract.getTreeDocumentId(tree));
                pending = DocumentsContract.createDocument(context.getContentResolver(),
                        parent, result.mimeType, filename);
            } else {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                values.put(MediaStore.Downloads.MIME_TYPE, result.mimeType);
                values.put(MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/ZennoNia/");
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                pending = context.getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            }
            if (pending == null) {
                throw new IOException("The selected download folder is unavailable. "
                        + "Choose a folder and try again.");
            }
            // Persisted at once; if this write fails, the catch below deletes the target just
            // created.
            store.update(jobId, "pendingUri", pending.toString(),
                    "filename", filename, "mimeType", result.mimeType);
            try (FileInputStream input = new FileInputStream(result.file);
                 OutputStream output = context.getContentResolver()
                         .openOutputStream(pending, "w")) {
                if (output == null) throw new IOException("The selected download folder cannot be written.");
                byte[] buffer = new byte[256 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each 256 KiB chunk is written, so a cancel stops the copy
                    // within one buffer and goes through the cleanup below.
                    if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                        throw new NativeMediaEngine.CancelledException();
                    }
                    output.write(buffer, 0, read);
                }
                output.flush();
            }
            // A cancel that arrives after the last chunk still discards the finished output.
            if (cancelled.getAsBoolean()) throw new NativeMediaEngine.CancelledException();
            if (!custom) {
                final ContentValues published = new ContentValues();
                published.put(MediaStore.Downloads.IS_PENDING, 0);
                // No updated row means the entry was never published, so it is treated as a
                // failure and deleted.
                if (context.getContentResolver().update(pending, published, null, null) < 1) {
                    throw new IOException("Could not publish the saved clip.");
                }
            }
            return pending;
        } catch (Exception failure) {
            if (pending != null) {
                try {
                    if (custom) DocumentsContract.deleteDocument(context.getContentResolver(), pending);
                    else context.getContentResolver().delete(pending, null, null);
                } catch (Exception ignored) {
                    // Best-effort cleanup; the original failure is rethrown below.
                }
            }
            // With pendingUri empty, the next start does not try to settle output that was already
            // removed.
            store.update(jobId, "pendingUri", "");
            throw failure;
        }
    }
}
