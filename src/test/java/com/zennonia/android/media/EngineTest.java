/*
 * Tests NativeMediaEngine. One test goes through the bridge against a local Media server, covering
 * inspection, input checks and cancelling a hanging inspect. The others call its static helpers
 * directly: classifying YouTube access failures and their user messages, the order of guest-client
 * retries, clearing staged download files, and the command built for a download request.
 */
package com.zennonia.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.yausername.youtubedl_android.YoutubeDLException;
import com.zennonia.android.Media;
import com.zennonia.android.host.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * A watch URL on the YouTube host, used wherever the helpers must treat a link as YouTube.
     */
    private static final String YOUTUBE = "https://www.youtube.com/watch?v=abc";

    @Test
    public void inspectsThroughTheBridge() throws Exception {
        // The server stays open until the test's last request has returned.
        try (Media media = new Media()) {
            Host.install();
            Host host = Host.launch();
            JSONObject info = host.request("api.info", new JSONObject().put("url", media.url("/page.html")))
                .getJSONObject("value");
            assertEquals("Test clip", info.getString("title"));
            assertEquals(4, info.getDouble("duration"), 0.01);
            assertTrue(info.getBoolean("hasVideo"));
            // The reply drops raw_formats.
            assertFalse(info.has("raw_formats"));
            assertEquals("Paste a video link first.",
                host.request("api.info", new JSONObject().put("url", " ")).getString("error"));
            assertEquals("Use a complete https:// or http:// video link.",
                host.request("api.info", new JSONObject().put("url", "ftp://127.0.0.1/clip.mp4")).getString("error"));

            // A cancelled inspect stops its extractor, so the next one runs at once.
            String hanging = host.send("api.info", new JSONObject().put("url", media.url("/hang")));
            // Three seconds lets the extractor start and block on /hang before the cancel.
            Thread.sleep(3000);
            host.settle();
            // Cancelling by requestId returns true.
            assertEquals(true, host.request("inspect.cancel", new JSONObject().put("requestId", hanging)).get("value"));
            String next = host.send("api.info", new JSONObject().put("url", media.url("/page.html")));
            // Waits up to 20 000 ms; the new inspect is not blocked by the cancelled one.
            assertEquals("Test clip", host.reply(next, 20_000).getJSONObject("value").getString("title"));
            // No script sent to the page mentions the cancelled request's id, so its caller gets
            // no reply.
            assertFalse(host.scripts.stream().anyMatch(script -> script.contains(JSONObject.quote(hanging))));
        }
    }

    @Test
    public void youTubeAccessFailuresAndTheirMessages() {
        // A 403 on a YouTube link counts as an access failure, and so does a bot check found in an
        // exception's cause on a youtu.be link. The same 403 on another host does not, and neither
        // do private-video, age or connection messages on YouTube.
        IOException forbidden = new IOException("ERROR: unable to download video data: HTTP Error 403: Forbidden");
        assertTrue(NativeMediaEngine.isYouTubeAccessFailure(YOUTUBE, forbidden));
        assertTrue(NativeMediaEngine.isYouTubeAccessFailure("https://youtu.be/abc",
            new IOException("wrapped", new IOException("Sign in to confirm you're not a bot"))));
        assertFalse(NativeMediaEngine.isYouTubeAccessFailure("https://vimeo.com/1", forbidden));
        assertFalse(NativeMediaEngine.isYouTubeAccessFailure(YOUTUBE, new IOException("Private video. HTTP Error 403")));
        assertFalse(NativeMediaEngine.isYouTubeAccessFailure(YOUTUBE, new IOException("Confirm your age")));
        assertFalse(NativeMediaEngine.isYouTubeAccessFailure(YOUTUBE, new IOException("Connection refused")));

        // Private and members-only messages share one text, an age restriction gets an account
        // text, and bot checks and 403s get YouTube-specific texts. Other hosts keep the raw
        // message, and a null message gets a generic one.
        assertEquals("This YouTube video is private or members-only.", NativeMediaEngine.sessionError(YOUTUBE, "Video is private"));
        assertEquals("This YouTube video is private or members-only.", NativeMediaEngine.sessionError(YOUTUBE, "Join this channel: members-only"));
        assertEquals("This video requires a YouTube account and cannot be downloaded anonymously.",
            NativeMediaEngine.sessionError(YOUTUBE, "This video is age-restricted"));
        assertTrue(NativeMediaEngine.sessionError(YOUTUBE, "Sign in to confirm you're not a bot").startsWith("YouTube temporarily blocked"));
        assertTrue(NativeMediaEngine.sessionError(YOUTUBE, "HTTP Error 403: Forbidden").startsWith("YouTube rejected this media request (403)."));
        assertEquals("HTTP Error 403: Forbidden", NativeMediaEngine.sessionError("https://vimeo.com/1", "HTTP Error 403: Forbidden"));
        assertEquals("The source could not be read. Check the link and connection.", NativeMediaEngine.sessionError(YOUTUBE, null));
    }

    @Test
    public void youTubeFallbackTriesGuestClientsInOrder() throws Exception {
        List<String> clients = new ArrayList<>();
        List<String> prepared = new ArrayList<>();
        IOException blocked = new IOException("HTTP Error 403: Forbidden");
        assertThrows(IOException.class, () -> NativeMediaEngine.withYouTubeFallback(YOUTUBE, new AtomicBoolean(),
            client -> { clients.add(String.valueOf(client)); throw blocked; }, prepared::add));
        assertEquals(List.of("null", "visionos", "web_safari"), clients);
        assertEquals(List.of("visionos", "web_safari"), prepared);

        clients.clear();
        // Stops at the first success: the null attempt fails the bot check, and visionos returns
        // "ok".
        assertEquals("ok", NativeMediaEngine.withYouTubeFallback(YOUTUBE, new AtomicBoolean(), client -> {
            clients.add(String.valueOf(client));
            if (client == null) throw new YoutubeDLException("Sign in to confirm you're not a bot");
            return "ok";
        }, client -> { }));
        assertEquals(List.of("null", "visionos"), clients);

        // A non-YouTube link, or a failure that is not about access, gets no retry, so only the
        // null attempt runs.
        for (String url : new String[] { "https://vimeo.com/1", YOUTUBE }) {
            clients.clear();
            IOException other = new IOException(url.equals(YOUTUBE) ? "Connection refused" : "HTTP Error 403");
            assertThrows(IOException.class, () -> NativeMediaEngine.withYouTubeFallback(url, new AtomicBoolean(),
                client -> { clients.add(String.valueOf(client)); throw other; }, client -> { }));
            assertEquals(List.of("null"), clients);
        }
        // A set cancel flag makes it throw CancelledException even though the attempt would return
        // a value.
        assertThrows(NativeMediaEngine.CancelledException.class, () -> NativeMediaEngine.withYouTubeFallback(
            YOUTUBE, new AtomicBoolean(true), client -> "never", client -> { }));
    }

    @Test
    public void clearDownloadAttemptRemovesOnlyStagedMedia() throws Exception {
        File directory = Files.createTempDirectory("attempt").toFile();
        assertTrue(new File(directory, "media.mp4.part").createNewFile());
        assertTrue(new File(directory, "source").mkdir());
        assertTrue(new File(directory, "source/media.mp4").createNewFile());
        NativeMediaEngine.clearDownloadAttempt(directory);
        assertFalse(new File(directory, "media.mp4.part").exists());
        assertTrue(new File(directory, "source/media.mp4").exists());
        assertTrue(new File(directory, "media.stuck").mkdir());
        assertThrows(IOException.class, () -> NativeMediaEngine.clearDownloadAttempt(directory));
        assertThrows(IOException.class, () -> NativeMediaEngine.clearDownloadAttempt(new File(directory, "missing")));
    }

    @Test
    public void downloadRequestSelectsFormatAndSection() {
        File directory = new File("/tmp/job");
        // The arguments give a 720 height cap, a 60 fps cap and a trim from 5 to 12.5 seconds.
        List<String> video = NativeMediaEngine.buildDownloadRequest(new NativeMediaEngine.Request(
            "job-1", "https://example.com/v", "Clip", "mp4", 720, 60, 5, 12.5), directory).buildCommand();
        // Prefers MP4 video with M4A audio and falls back to any container, with every choice
        // capped at height 720 and 60 fps.
        assertEquals("bestvideo[ext=mp4][height<=?720][fps<=?60]+bestaudio[ext=m4a]/best[ext=mp4][height<=?720][fps<=?60]"
            + "/bestvideo[height<=?720][fps<=?60]+bestaudio/best[height<=?720][fps<=?60]", after(video, "-f"));
        // Section bounds are written with three decimals: 5 and 12.5 become *5.000-12.500.
        assertEquals("*5.000-12.500", after(video, "--download-sections"));
        assertTrue(video.contains("--force-keyframes-at-cuts"));
        // Trimmed video is re-encoded with libx264 so the cuts fall on forced keyframes.
        assertTrue(after(video, "--downloader-args").startsWith("ffmpeg:-c:v libx264"));
        assertEquals(new File(directory, "media.%(ext)s").getAbsolutePath(), after(video, "-o"));

        // MP3 with an end of 0 gives an open section, 5.000 to inf, and audio adds no re-encode
        // arguments.
        List<String> audio = NativeMediaEngine.buildDownloadRequest(new NativeMediaEngine.Request(
            "job-2", "https://example.com/v", null, "mp3", 0, 0, 5, 0), directory).buildCommand();
        assertEquals("bestaudio/best", after(audio, "-f"));
        assertEquals("mp3", after(audio, "--audio-format"));
        assertEquals("*5.000-inf", after(audio, "--download-sections"));
        assertFalse(audio.contains("--downloader-args"));

        // With no height, fps or trim, the selector has no caps and no section options are added.
        List<String> whole = NativeMediaEngine.buildDownloadRequest(new NativeMediaEngine.Request(
            "job-3", "https://example.com/v", null, "mp4", 0, 0, 0, 0), directory).buildCommand();
        assertEquals("bestvideo[ext=mp4]+bestaudio[ext=m4a]/best[ext=mp4]/bestvideo+bestaudio/best", after(whole, "-f"));
        assertFalse(whole.contains("--download-sections") || whole.contains("--force-keyframes-at-cuts"));
    }

    /**
     * Returns the argument that follows the given option in the command list.
     */
    private static String after(List<String> command, String option) {
        return command.get(command.indexOf(option) + 1);
    }
}
