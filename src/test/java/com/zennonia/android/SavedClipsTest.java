/*
 * Exercises the saved-clip features by starting the app with Host.launch, sending JSON actions
 * through host.request or host.send, and checking both the JSON replies and the intents the
 * activity starts. The download helper creates a job for a file served by a local Media server
 * and, when end states are given, waits for the job to reach one of them. The tests cover listing
 * and clearing saved sessions and history, sharing and opening a saved clip, and choosing,
 * resetting and opening the download folder. The last test writes a job store, MediaStore rows and
 * a DownloadManager entry before launching, then relaunches to check recovery and import.
 */
package com.zennonia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.zennonia.android.host.Host;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SavedClipsTest {
    /**
     * Application instance used to reach the content resolver, system services and the no-backup
     * directory directly, so tests can change files behind the app's back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test from Host.launch; the helpers below read it, so they may only be called
     * after a launch.
     */
    private Host host;

    @Before
    public void install() throws Exception {
        // Called before every test, ahead of any Host.launch.
        Host.install();
    }

    /**
     * Builds a createJob body from the served URL, a title of "Clip " plus the quality, the
     * quality and a trim window, then returns value.id from the reply. A trim of 0 to 0 is what
     * the tests pass for a whole clip. With no end states it returns as soon as the job exists.
     */
    private String download(Media media, String path, String quality, double start, double end, String... ends) throws Exception {
        JSONObject body = new JSONObject().put("url", media.url(path)).put("title", "Clip " + quality)
            .put("quality", quality).put("trim", new JSONObject().put("start", start).put("end", end));
        String id = host.request("api.createJob", body).getJSONObject("value").getString("id");
        // Blocks until the job's status matches one of the given states, so later assertions see a
        // finished or running job rather than a queued one.
        if (ends.length > 0) host.awaitJob(id, ends);
        return id;
    }

    /**
     * Sends an action whose body is a single string field, e.g. {"jobId": id} or {"filePath":
     * uri}.
     */
    private JSONObject request(String action, String key, String value) throws Exception {
        return host.request(action, new JSONObject().put(key, value));
    }

    @Test
    public void listsKeepsAndClearsSavedClips() throws Exception {
        host = Host.launch();
        try (Media media = new Media()) {
            String video = download(media, "/clip.mp4", "best", 1, 3, "done");
            String audio = download(media, "/clip.mp4", "audio", 0, 0, "done");
            // Served from /slow, so this job is still downloading while the first two are done.
            String running = download(media, "/slow/clip.mp4", "best", 0, 0, "downloading");
            // Sessions come back newest first: the running job, then audio, then video.
            JSONArray sessions = host.request("getSavedSessions").getJSONArray("value");
            assertEquals(running, sessions.getJSONObject(0).getString("jobId"));
            assertEquals(audio, sessions.getJSONObject(1).getString("jobId"));
            // The audio job was created with a 0 to 0 trim, and its session carries no trim field.
            assertFalse(sessions.getJSONObject(1).has("trim"));
            // The video session keeps the 1 to 3 window sent by download.
            assertEquals("{\"start\":1,\"end\":3}", sessions.getJSONObject(2).getJSONObject("trim").toString());

            // Only finished jobs are in history, and the newest one, the audio clip, is first.
            JSONObject saved = host.request("getDownloadHistory").getJSONArray("value").getJSONObject(0);
            assertEquals(audio, saved.getString("jobId"));
            // The file name joins the title, a dash and the first eight characters of the job id,
            // with .mp3 for audio: an id beginning abcd1234 gives "Clip audio-abcd1234.mp3".
            assertEquals("Clip audio-" + audio.substring(0, 8) + ".mp3", saved.getString("filename"));
            assertTrue(saved.getLong("sizeBytes") > 0 && saved.getLong("savedAt") > 0 && saved.getBoolean("available"));
            // Saving a clip that is already saved returns the path recorded in history.
            assertEquals(saved.getString("filePath"), request("saveClip", "jobId", audio).getJSONObject("value").getString("filePath"));

            // Only the audio session is kept here, yet two sessions remain, with the running job
            // first: the active download stays listed even though it was left out.
            host.request("setSavedSessions", new JSONObject().put("sessions",
                new JSONArray().put(new JSONObject().put("jobId", audio))));
            sessions = host.request("getSavedSessions").getJSONArray("value");
            assertEquals(2, sessions.length());
            assertEquals(running, sessions.getJSONObject(0).getString("jobId"));
            host.request("api.action", new JSONObject().put("id", running).put("action", "cancel"));

            // Removes the saved file through the resolver, as a user deleting it outside the app
            // would.
            app.getContentResolver().delete(Uri.parse(saved.getString("filePath")), null, null);
            assertEquals("The saved file is unavailable. Retry the download.", request("saveClip", "jobId", audio).getString("error"));
            assertEquals("This file is no longer available.", request("shareDownload", "id", audio).getString("error"));
            assertEquals("This file is no longer available.", request("revealFile", "filePath", saved.getString("filePath")).getString("error"));
            // History still lists both clips after the file is gone; only clearDownloadHistory
            // empties it.
            assertEquals(2, host.request("getDownloadHistory").getJSONArray("value").length());
            host.request("clearDownloadHistory");
            assertEquals(0, host.request("getDownloadHistory").getJSONArray("value").length());
            // Unknown job ids give status 404 both for reads and for actions.
            assertEquals(404, request("api.getJob", "id", "missing").getInt("status"));
            assertEquals(404, host.request("api.action", new JSONObject().put("id", "missing").put("action", "pause")).getInt("status"));
            // Clearing history leaves the jobs themselves reachable by id.
            assertEquals(video, request("api.getJob", "id", video).getJSONObject("value").getString("id"));
            host.awaitJob(running, "cancelled");
        }
    }

    @Test
    public void opensAndSharesSavedClip() throws Exception {
        host = Host.launch();
        try (Media media = new Media()) {
            String id = download(media, "/clip.mp4", "audio", 0, 0, "done");
            String file = host.request("getDownloadHistory").getJSONArray("value").getJSONObject(0).getString("filePath");
            String[][] calls = { { "shareDownload", "id", id }, { "revealDownload", "id", id },
                { "shareFile", "filePath", file }, { "revealFile", "filePath", file } };
            for (String[] call : calls) {
                assertEquals(true, request(call[0], call[1], call[2]).get("value"));
                // getNextStartedActivity consumes the intent, so each loop pass sees only the
                // chooser from its own call.
                Intent chooser = shadowOf(host.activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                boolean share = call[0].startsWith("share");
                assertEquals(share ? Intent.ACTION_SEND : Intent.ACTION_VIEW, open.getAction());
                // A share intent carries the URI in EXTRA_STREAM, and a view intent carries it as
                // data.
                assertEquals(file, share ? open.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString() : open.getDataString());
                assertEquals("audio/mpeg", open.getType());
                // Without the read grant, the app chosen from the chooser could not open the
                // content URI.
                assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            }
        }
    }

    @Test
    public void choosesResetsAndOpensTheDownloadFolder() throws Exception {
        host = Host.launch();
        assertEquals("Downloads / ZennoNia", host.request("getSettings").getJSONObject("value").getString("downloadFolder"));
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Clips");
        int both = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        Object[][] results = { { Activity.RESULT_OK, both, "{\"value\":{\"downloadFolder\":\"Clips\"}}" },
            { Activity.RESULT_OK, Intent.FLAG_GRANT_READ_URI_PERMISSION,
                "{\"error\":\"Choose a folder that allows ZennoNia to read and save clips.\",\"status\":500}" },
            { Activity.RESULT_CANCELED, 0, "{\"value\":{\"canceled\":true,\"downloadFolder\":\"Clips\"}}" } };
        for (Object[] result : results) {
            // send returns a pending id at once, because the reply only arrives after the picker
            // returns.
            String pending = host.send("chooseDownloadFolder", new JSONObject());
            // Lets the activity run the request far enough to start the picker.
            host.settle();
            ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
            // A second request while the picker is open is rejected at once, without replacing the
            // pending one.
            assertEquals("A folder picker is already open.", host.request("chooseDownloadFolder").getString("error"));
            // Delivers the picked tree with this pass's grant flags as the picker's result.
            shadowOf(host.activity).receiveResult(picker.intent, (int) result[0],
                new Intent().setData(tree).addFlags((int) result[1]));
            // Waits up to 10 000 ms for the pending reply and compares its whole JSON text.
            assertEquals(result[2], host.reply(pending, 10_000).toString());
        }
        // With a chosen folder, opening shows the tree URI as a directory.
        host.request("openDownloadFolder");
        Intent open = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(tree, open.getData());
        assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, open.getType());
        assertEquals("Downloads / ZennoNia", host.request("resetDownloadFolder").getJSONObject("value").getString("downloadFolder"));
        host.request("openDownloadFolder");
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    /**
     * Inserts a Downloads row in the app's relative folder with IS_PENDING set to pending, 0 for
     * published or 1 for unfinished. It writes 1234 zero bytes so that the size check below has a
     * known value.
     */
    private Uri mediaRow(String name, int pending) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        values.put(MediaStore.Downloads.RELATIVE_PATH, "Download/ZennoNia/");
        values.put(MediaStore.Downloads.IS_PENDING, pending);
        Uri row = app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (OutputStream output = app.getContentResolver().openOutputStream(row, "w")) {
            output.write(new byte[1234]);
        }
        return row;
    }

    /**
     * Builds a stored job record whose title equals its id, with createdAt 1 and pendingUri
     * pointing at its MediaStore row.
     */
    private static JSONObject job(String id, String status, Uri pending) throws Exception {
        return new JSONObject().put("id", id).put("status", status).put("title", id).put("createdAt", 1)
            .put("pendingUri", pending.toString());
    }

    @Test
    public void restartResolvesInterruptedJobsAndImportsEarlierDownloads() throws Exception {
        Uri published = mediaRow("published.mp4", 0);
        Uri unfinished = mediaRow("unfinished.mp4", 1);
        File store = new File(app.getNoBackupFilesDir(), "native-jobs.json");
        // The store uses schemaVersion 1 with a jobs array, matching the file the app reads from
        // getNoBackupFilesDir.
        Files.write(store.toPath(), new JSONObject().put("schemaVersion", 1).put("jobs", new JSONArray()
            .put(job("published", "saving", published)).put(job("unfinished", "downloading", unfinished)))
            .toString().getBytes(StandardCharsets.UTF_8));
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        long legacy = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://zennonia.com/old.mp4"))
            .setTitle("old.mp4").setMimeType("video/mp4")
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ZennoNia/old.mp4"));
        // The shadow DownloadManager never completes a download by itself, so the entry is marked
        // successful for the app to import.
        shadowOf(shadowOf(downloads).getRequest(legacy)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        host = Host.launch();
        JSONObject done = request("api.getJob", "id", "published").getJSONObject("value");
        assertEquals("done", done.getString("status"));
        JSONArray history = host.request("getDownloadHistory").getJSONArray("value");
        assertEquals(2, history.length());
        // History order between the two entries is not fixed, so the index is chosen by id; 1234
        // is the byte count written in mediaRow.
        assertEquals(1234, history.getJSONObject(history.getJSONObject(0).getString("id").equals("published") ? 0 : 1).getLong("sizeBytes"));
        // The imported download's id is "legacy-" plus its DownloadManager id.
        assertTrue(history.toString().contains("\"id\":\"legacy-" + legacy + "\""));
        assertEquals("paused", request("api.getJob", "id", "unfinished").getJSONObject("value").getString("status"));
        try (android.database.Cursor row = app.getContentResolver().query(unfinished, null, null, null, null)) {
            // No row is returned because the pending MediaStore row of the paused job has been
            // deleted.
            assertFalse(row.moveToFirst());
        }

        // Started again, the app imports the earlier download once; a damaged store is moved aside.
        host.controller.pause().stop().destroy();
        // Each relaunch installs the host again first, over the same files and DownloadManager
        // entries.
        Host.install();
        host = Host.launch();
        // Still two entries, so the earlier download is not added a second time.
        assertEquals(2, host.request("getDownloadHistory").getJSONArray("value").length());
        host.controller.pause().stop().destroy();
        // Truncated JSON that cannot be parsed as the job store.
        Files.write(store.toPath(), "{damaged".getBytes(StandardCharsets.UTF_8));
        Host.install();
        host = Host.launch();
        // The app still starts and answers the bridge.
        assertEquals(true, host.request("interfaceReady").get("value"));
        // Exactly one file in the no-backup directory has a name starting with
        // native-jobs-damaged-.
        assertTrue(app.getNoBackupFilesDir().list((folder, name) -> name.startsWith("native-jobs-damaged-")).length == 1);
    }
}
