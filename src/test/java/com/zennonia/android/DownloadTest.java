/*
 * Robolectric tests that run real downloads against a local Media server and check their outcomes
 * through the bridge and JobStore. They check trimmed video and audio-only saves with ffprobe,
 * pausing, resuming and cancelling a slow download, an unreachable link, and the limit on active
 * jobs. Each test starts a server and a fresh Host and closes the server afterwards.
 */
package com.zennonia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.zennonia.android.downloads.JobStore;
import com.zennonia.android.host.Host;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * A new local server per test, closed in stop.
     */
    private Media media;
    private Host host;
    /**
     * The Robolectric application, used for files, storage and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        media = new Media();
        Host.install();
        host = Host.launch();
        host.request("interfaceReady");
    }

    @After
    public void stop() {
        media.close();
    }

    /**
     * Sends the trim as a nested object with start and end, and a duration of 4. Returns the new
     * job's id from the reply.
     */
    private String create(String url, String quality, double start, double end) throws Exception {
        JSONObject body = new JSONObject().put("url", url).put("title", "Test clip").put("quality", quality)
            .put("duration", 4).put("trim", new JSONObject().put("start", start).put("end", end));
        JSONObject reply = host.request("api.createJob", body);
        return reply.getJSONObject("value").getString("id");
    }

    /**
     * Finds the job's entry in the history list and fails if it is absent.
     */
    private JSONObject history(String id) throws Exception {
        org.json.JSONArray entries = host.request("getDownloadHistory").getJSONArray("value");
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("id").equals(id)) return entries.getJSONObject(i);
        }
        throw new AssertionError("No history entry for " + id);
    }

    @Test
    public void savesTrimmedMp4InDownloadsAndMp3InChosenFolder() throws Exception {
        String video = create(media.url("/clip.mp4"), "best", 1, 3);
        // Waits until the job reaches either status, so a failure ends the wait instead of
        // hanging.
        assertEquals("done", host.awaitJob(video, "done", "error").getString("status"));
        JSONObject saved = history(video);
        // The default destination is the MediaStore downloads collection.
        assertTrue(saved.getString("filePath").startsWith("content://media/external/downloads/"));
        // The name is the title, a hyphen, the first 8 characters of the id, and the extension.
        assertEquals("Test clip-" + video.substring(0, 8) + ".mp4", saved.getString("filename"));
        String probe = Media.probe(app, saved.getString("filePath"));
        assertTrue(probe, probe.contains("video") && probe.contains("audio"));
        // The trimmed output's last line is the format duration, and the greedy regex removes
        // everything through the last newline. A trim from 1 to 3 should last about 2 seconds,
        // checked with slack on both sides.
        double seconds = Double.parseDouble(probe.trim().replaceAll("(?s).*\n", ""));
        assertTrue(probe, seconds > 1.5 && seconds < 2.6);

        // The test expects the tree's files under shared-storage/Clips in the data dir, so the
        // folder is made first.
        assertTrue(new File(app.getDataDir(), "shared-storage/Clips").mkdirs());
        JobStore.get(app).setDestination(Uri.parse(
            "content://com.android.externalstorage.documents/tree/primary%3AClips"), "Clips");
        // The audio quality makes the service produce mp3.
        String audio = create(media.url("/clip.mp4"), "audio", 0, 0);
        assertEquals("done", host.awaitJob(audio, "done", "error").getString("status"));
        saved = history(audio);
        assertTrue(saved.getString("filePath").startsWith("content://com.android.externalstorage.documents/tree/"));
        assertTrue(new File(app.getDataDir(), "shared-storage/Clips/Test clip-" + audio.substring(0, 8) + ".mp3").length() > 0);
        probe = Media.probe(app, saved.getString("filePath"));
        assertTrue(probe, probe.contains("audio") && !probe.contains("video"));
    }

    @Test
    public void pausedJobResumesAndCancelledJobLeavesNoWork() throws Exception {
        // The slow path leaves time to pause while the download is running.
        String id = create(media.url("/slow/clip.mp4"), "best", 0, 0);
        File partial = new File(app.getNoBackupFilesDir(), "native-downloads/" + id + "/media.mp4.part");
        // Waits for partial bytes so the pause hits a running job rather than a queued one.
        host.until(() -> partial.length() > 0);
        JSONObject paused = host.request("api.action", new JSONObject().put("id", id).put("action", "pause"));
        assertEquals("paused", paused.getJSONObject("value").getString("status"));
        // A paused job reports that it can no longer be paused.
        assertFalse(paused.getJSONObject("value").getBoolean("canPause"));
        host.request("api.action", new JSONObject().put("id", id).put("action", "resume"));
        assertEquals("done", host.awaitJob(id, "done", "error").getString("status"));

        String cancelled = create(media.url("/slow/clip.mp4"), "best", 0, 0);
        // The job's work folder, which the cancel must remove.
        File work = new File(app.getNoBackupFilesDir(), "native-downloads/" + cancelled);
        // Waits until the folder exists so the cancel meets a running job.
        host.until(work::isDirectory);
        host.request("api.action", new JSONObject().put("id", cancelled).put("action", "cancel"));
        assertEquals("cancelled", host.awaitJob(cancelled, "cancelled").getString("status"));
        // The folder goes only after the worker's finally has run, hence the wait.
        host.until(() -> !work.exists());
    }

    @Test
    public void unreachableLinkEndsInError() throws Exception {
        // Nothing listens on port 9 of loopback, so the download fails quickly and the job should
        // carry a non-empty message.
        String id = create("http://127.0.0.1:9/clip.mp4", "best", 0, 0);
        JSONObject job = host.awaitJob(id, "error", "done");
        assertEquals("error", job.getString("status"));
        assertFalse(job.getString("message").isEmpty());
    }

    @Test
    public void eleventhActiveJobIsRefused() throws Exception {
        // Ten slow jobs: the first runs and the rest stay queued, filling the limit.
        String first = create(media.url("/slow/clip.mp4"), "best", 0, 0);
        for (int i = 1; i < 10; i++) create(media.url("/slow/clip.mp4"), "best", 0, 0);
        // The eleventh create is refused with the limit message.
        JSONObject refused = host.request("api.createJob", new JSONObject().put("url", media.url("/clip.mp4")));
        assertEquals("Finish or cancel a queued download before adding another (maximum 10).", refused.getString("error"));

        // The notification of the running job opens the downloads.
        host.awaitJob(first, "downloading");
        // Takes the first notification, which is the service's, and replays its content intent.
        Intent open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0)
            .contentIntent).getSavedIntent();
        host.controller.newIntent(open);
        assertTrue(host.scripts.contains("window.location.hash = '#downloads'"));
        // Cancels every job so no slow download outlives the test.
        for (JSONObject job : JobStore.get(app).downloads()) {
            host.request("api.action", new JSONObject().put("id", job.getString("id")).put("action", "cancel"));
        }
        // Waits until the first job's work folder is gone after its processes end.
        host.until(() -> !new File(app.getNoBackupFilesDir(), "native-downloads/" + first).exists());
    }
}
