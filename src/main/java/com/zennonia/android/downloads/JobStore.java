/*
 * Keeps a process-wide record of download jobs, keyed by id and stored as JSON in an AtomicFile in
 * the no-backup directory. The record is loaded once, when get first builds the singleton.
 * Construction also settles jobs that were still running when the process died: output found
 * complete becomes done, anything else is deleted and the job paused. It then imports successful
 * system downloads from Download/ZennoNia as legacy records. Changes go to the in-memory map and
 * are written back whole by persist, readers receive deep copies, and destination settings live
 * separately in shared preferences.
 */
package com.zennonia.android.downloads;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JobStore {
    /**
     * Built lazily by get under the class lock from the application context, so no activity is
     * retained by the singleton.
     */
    private static JobStore instance;
    private final Context context;
    private final AtomicFile file;
    /**
     * Insertion-ordered, so persist writes jobs in load or creation order; the list views sort
     * their copies by timestamp instead.
     */
    private final Map<String, JSONObject> jobs = new LinkedHashMap<>();

    private JobStore(Context context) {
        this.context = context;
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "native-jobs.json"));
        try {
            // Expects an object whose jobs key holds an array; bad JSON, a missing key or a
            // non-object element throws and lands in the damaged branch below.
            JSONArray values = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8)).getJSONArray("jobs");
            for (int i = 0; i < values.length(); i++) {
                JSONObject job = values.getJSONObject(i);
                // Skip entries whose id is corrupted or malformed.
                if (job.optString("id").matches("[a-zA-Z0-9_-]{1,100}")) jobs.put(job.getString("id"), job);
            }
        } catch (FileNotFoundException ignored) {
            // A fresh install starts with no history.
        } catch (Exception damaged) {
            // Move a damaged queue aside and start clean rather than crashing forever.
            File backup = new File(context.getNoBackupFilesDir(), "native-jobs-damaged-" + System.currentTimeMillis() + ".json");
            //noinspection ResultOfMethodCallIgnored
            file.getBaseFile().renameTo(backup);
        }
        // Only jobs in an active status are settled here; paused, done, error and cancelled jobs
        // stay as loaded.
        boolean changed = false;
        for (JSONObject job : jobs.values()) {
            if (!active(job.optString("status"))) continue;
            String pending = job.optString("pendingUri");
            boolean durable = false;
            if (!pending.isEmpty()) {
                try {
                    Uri uri = Uri.parse(pending);
                    if ("media".equals(uri.getAuthority())) {
                        // A published MediaStore row with a nonzero size means the write finished
                        // before the app restarted.
                        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.IS_PENDING,
                                MediaStore.MediaColumns.SIZE}, null, null, null)) {
                            // Complete means a row exists, IS_PENDING is 0 and SIZE is above 0; a
                            // null cursor, no row or a size of 0 all leave durable false.
                            durable = cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 0 && cursor.getLong(1) > 0;
                            if (durable) put(job, "bytes", cursor.getLong(1));
                        }
                    }
                    // Incomplete output is removed through the provider that made it: MediaStore
                    // rows with delete, anything else as a document.
                    if (!durable) {
                        if ("media".equals(uri.getAuthority())) context.getContentResolver().delete(uri, null, null);
                        else DocumentsContract.deleteDocument(context.getContentResolver(), uri);
                    }
                } catch (Exception ignored) {
                    // Leave the partial output untouched if the system no longer recognizes it.
                }
            }
            // Output that cannot be verified as complete is reset to paused.
            if (durable) put(job, "status", "done", "progress", 100, "outputUri", pending,
                    "completedAt", System.currentTimeMillis(), "message", "Saved on this phone.");
            else put(job, "status", "paused", "message", "Interrupted. Resume to continue on this phone.");
            // pendingUri is dropped in both branches so the same output is not settled again on
            // the next start.
            job.remove("pendingUri");
            changed = true;
        }
        // The file is rewritten only when a job was settled or imported; a persist failure here
        // escapes the constructor.
        changed |= importPreviousDownloads();
        if (changed) persist();
    }

    public static synchronized JobStore get(Context context) {
        // If construction throws, instance stays null and the next call tries to load again.
        if (instance == null) instance = new JobStore(context.getApplicationContext());
        return instance;
    }

    private boolean importPreviousDownloads() {
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        if (manager == null) return false;
        boolean changed = false;
        try (Cursor cursor = manager.query(new DownloadManager.Query()
                .setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL))) {
            if (cursor == null) return false;
            while (cursor.moveToNext()) {
                long systemId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                // The legacy- prefix cannot collide with UUID job ids and makes the import
                // repeatable: a system download already recorded is skipped on later starts.
                String id = "legacy-" + systemId;
                if (jobs.containsKey(id)) continue;
                String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                // Only import files from the ZennoNia download folder.
                if (localUri == null || !localUri.contains("/Download/ZennoNia/")) continue;
                // The job keeps the content Uri DownloadManager gives for the download rather than
                // its file path; rows without one are skipped.
                Uri output = manager.getUriForDownloadedFile(systemId);
                if (output == null) continue;
                String title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                long completed = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
                // The title fills both title and filename, a missing media type falls back to
                // video/mp4, and the last-modified time serves as created, updated and completed
                // time.
                jobs.put(id, json("id", id, "title", title, "filename", title, "status", "done",
                        "progress", 100, "message", "Saved by the previous ZennoNia version.",
                        "outputUri", output.toString(), "mimeType", mimeType == null ? "video/mp4" : mimeType,
                        "quality", "Previous download", "legacy", true, "bytes",
                        cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                        "createdAt", completed, "updatedAt", completed, "completedAt", completed));
                changed = true;
            }
        } catch (Exception ignored) {
            // A disabled or unavailable previous provider must not prevent this version from starting.
        }
        return changed;
    }

    /**
     * Paused is not active, so settling at start and nextQueued pass it by; a missing status read
     * with optString is an empty string and gives false.
     */
    public static boolean active(String status) {
        return status.equals("queued") || status.equals("initializing") || status.equals("downloading")
                || status.equals("processing") || status.equals("saving");
    }

    /**
     * Statuses after which removeDownload may hide a job; paused and every active status are
     * neither terminal nor hideable.
     */
    static boolean terminal(String status) {
        return status.equals("done") || status.equals("error") || status.equals("cancelled");
    }

    /**
     * With 10 jobs queued, running or paused, the next call throws before anything is stored;
     * done, error and cancelled jobs do not count.
     */
    synchronized String create(JSONObject request) {
        // Paused jobs count toward the limit along with active ones.
        if (jobs.values().stream().filter(job -> active(job.optString("status")) || "paused".equals(job.optString("status")))
                .count() >= 10) {
            throw new IllegalStateException("Finish or cancel a queued download before adding another (maximum 10).");
        }
        String id = UUID.randomUUID().toString();
        // Copying keeps later edits to the caller's object out of the store; any id, status,
        // progress or timestamps in the request are overwritten next.
        JSONObject job = copy(request);
        put(job, "id", id, "status", "queued", "progress", -1, "createdAt", System.currentTimeMillis(),
                "updatedAt", System.currentTimeMillis(), "message", "Queued on this phone.");
        jobs.put(id, job);
        try {
            persist();
        } catch (RuntimeException failure) {
            // Drop the job again if it could not be saved.
            jobs.remove(id);
            // The map is back to its earlier state before the persist error reaches the caller.
            throw failure;
        }
        return id;
    }

    public synchronized JSONObject find(String id) {
        JSONObject job = jobs.get(id);
        // Null for an unknown id; edits to the returned copy are not stored.
        return job == null ? null : copy(job);
    }

    /**
     * values alternate key and value as in put; an unknown id is ignored, and updatedAt is set
     * after the caller's pairs so it always wins.
     */
    synchronized void update(String id, Object... values) {
        JSONObject job = jobs.get(id);
        if (job == null) return;
        put(job, values);
        put(job, "updatedAt", System.currentTimeMillis());
        persist();
    }

    /**
     * Oldest queued job by createdAt, as a copy, or null; the status is not changed here, so the
     * same job comes back until the caller updates it.
     */
    synchronized JSONObject nextQueued() {
        return jobs.values().stream().filter(job -> "queued".equals(job.optString("status")))
                .min(Comparator.comparingLong(job -> job.optLong("createdAt"))).map(JobStore::copy).orElse(null);
    }

    public synchronized List<JSONObject> downloads() {
        List<JSONObject> result = new ArrayList<>();
        // Jobs hidden by removeDownload are left out; the rest are ordered newest createdAt first.
        for (JSONObject job : jobs.values()) if (!job.optBoolean("downloadHidden")) result.add(copy(job));
        result.sort((a, b) -> Long.compare(b.optLong("createdAt"), a.optLong("createdAt")));
        return result;
    }

    public synchronized List<JSONObject> history() {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject job : jobs.values()) {
            // Only done jobs not hidden from history qualify, ordered by completedAt, so a legacy
            // import with an old timestamp sorts below newer saves.
            if ("done".equals(job.optString("status")) && !job.optBoolean("historyHidden")) result.add(copy(job));
        }
        result.sort((a, b) -> Long.compare(
                b.optLong("completedAt"), a.optLong("completedAt")));
        return result;
    }

    public synchronized void removeHistory(String id) {
        // Hide the completed record only; never follow the Android Uri to remove user data.
        update(id, "historyHidden", true);
    }

    public synchronized void clearHistory() {
        for (JSONObject job : jobs.values()) {
            // Every done job is hidden in one pass with a single write; updatedAt is not touched
            // here, unlike removeHistory, which goes through update.
            if ("done".equals(job.optString("status"))) put(job, "historyHidden", true);
        }
        persist();
    }

    public synchronized void removeDownload(String id) {
        JSONObject job = jobs.get(id);
        // Active and paused jobs, and unknown ids, are left alone without error.
        if (job != null && terminal(job.optString("status"))) update(id, "downloadHidden", true);
    }

    /**
     * An empty string means no folder has been chosen, matching what setDestination stores for
     * null.
     */
    public String getDestinationUri() {
        return context.getSharedPreferences("native-settings", Context.MODE_PRIVATE).getString("destination", "");
    }

    public String getDestinationLabel() {
        return context.getSharedPreferences("native-settings", Context.MODE_PRIVATE)
                .getString("destinationLabel", "Downloads / ZennoNia");
    }

    public void setDestination(Uri destination, String label) {
        context.getSharedPreferences("native-settings", Context.MODE_PRIVATE).edit()
                .putString("destination", destination == null ? "" : destination.toString())
                .putString("destinationLabel", destination == null ? "Downloads / ZennoNia" : label).apply();
    }

    /**
     * Writes every job, hidden ones included, inside a schemaVersion 1 envelope; the AtomicFile
     * replaces the old file only at finishWrite, so a failed write leaves the previous contents
     * readable.
     */
    private void persist() {
        FileOutputStream output = null;
        try {
            JSONArray values = new JSONArray();
            for (JSONObject job : jobs.values()) values.put(job);
            JSONObject envelope = json("schemaVersion", 1, "jobs", values);
            output = file.startWrite();
            output.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception failure) {
            if (output != null) file.failWrite(output);
            // Any failure becomes IllegalStateException, which create, update and the constructor
            // let propagate.
            throw new IllegalStateException("Could not save download history. Check this phone's free storage.", failure);
        }
    }

    static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        put(object, values);
        return object;
    }

    static void put(JSONObject object, Object... values) {
        // Arguments alternate String key and value; an odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key ClassCastException, while
        // JSONException is rewrapped as IllegalArgumentException.
        try { for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]); }
        catch (JSONException failure) { throw new IllegalArgumentException(failure); }
    }

    static JSONObject copy(JSONObject object) {
        // A text round trip gives a deep copy, so nested objects and arrays are not shared with
        // the stored job.
        try { return new JSONObject(object.toString()); } catch (JSONException failure) { throw new IllegalArgumentException(failure); }
    }
}
