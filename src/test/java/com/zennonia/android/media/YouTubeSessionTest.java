/*
 * Tests YouTubeCookieStore under Robolectric. The first test imports a Netscape cookie file and
 * reads its status. The second leases a temporary cookie file for a URL. The third opens the
 * session dialog that the host shows and imports a file through the system document picker. A new
 * store is built for each test on the shared application context, and the dialog test drives the
 * app through Host's bridge requests.
 */
package com.zennonia.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.zennonia.android.host.Host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class YouTubeSessionTest {
    /**
     * Each line is a tab-separated Netscape cookie: domain, subdomain flag, path, secure flag,
     * expiry in seconds, name and value. The %d fills in the youtube.com cookie's expiry. The
     * google.com line keeps its #HttpOnly_ prefix, and the example.com line is the one the tests
     * expect the store to drop.
     */
    private static final String COOKIES = "# Netscape HTTP Cookie File\n"
        + ".youtube.com\tTRUE\t/\tTRUE\t%d\tSID\tsecret\n"
        + "#HttpOnly_.google.com\tTRUE\t/\tTRUE\t0\tHSID\tgoogle\n"
        + ".example.com\tTRUE\t/\tFALSE\t0\tother\tleft-out\n";
    private final YouTubeCookieStore store = new YouTubeCookieStore(RuntimeEnvironment.getApplication());

    private static ByteArrayInputStream cookies(long expiry) {
        return new ByteArrayInputStream(String.format(COOKIES, expiry).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void importsKeepsAndRefusesSessions() throws Exception {
        long before = System.currentTimeMillis();
        // An expiry of 4,000,000,000 seconds lies well past the current time, so the session must
        // read as connected and not expired.
        store.importCookies(cookies(4_000_000_000L));
        YouTubeCookieStore.Status status = store.status();
        assertTrue(status.connected);
        assertFalse(status.expired);
        assertTrue(status.importedAt >= before && status.importedAt <= System.currentTimeMillis());

        // A file with only a non-YouTube cookie is refused with a message, and so is text that is
        // not a cookie file at all.
        IOException refused = assertThrows(IOException.class, () -> store.importCookies(new ByteArrayInputStream(
            ".example.com\tTRUE\t/\tFALSE\t0\tother\tvalue\n".getBytes(StandardCharsets.UTF_8))));
        assertTrue(refused.getMessage().startsWith("This file holds no youtube.com cookies."));
        assertThrows(IOException.class, () -> store.importCookies(new ByteArrayInputStream(
            "<html>not cookies</html>".getBytes(StandardCharsets.UTF_8))));
        // Neither refused import touched the stored session, so its import time and connected
        // state are unchanged.
        assertEquals(status.importedAt, store.status().importedAt);
        assertTrue(store.status().connected);

        // A second good import replaces the session; an expiry of 1,000,000,000 seconds is already
        // past, so it reads as expired and not connected.
        store.importCookies(cookies(1_000_000_000L));
        assertFalse(store.status().connected);
        assertTrue(store.status().expired);

        store.clear();
        // After clear, an import time of 0 and both flags false mean no session is kept.
        assertEquals(0, store.status().importedAt);
        assertFalse(store.status().connected || store.status().expired);
    }

    @Test
    public void leasesAPrivateCopyOnlyForYouTubeLinks() throws Exception {
        store.importCookies(cookies(0));
        File copy;
        // The lease copies the youtube.com cookie and the HttpOnly google.com line but not
        // example.com, and closing the lease deletes the copy.
        try (YouTubeCookieStore.CookieLease lease = store.leaseForUrl("https://music.youtube.com/watch?v=1")) {
            copy = lease.file;
            String text = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8);
            assertTrue(text.contains("\tSID\tsecret") && text.contains("#HttpOnly_.google.com"));
            assertFalse(text.contains("left-out"));
        }
        assertFalse(copy.exists());
        // A non-YouTube URL or a null URL still gives a lease that can be closed, but its file is
        // null.
        try (YouTubeCookieStore.CookieLease lease = store.leaseForUrl("https://vimeo.com/1")) {
            assertNull(lease.file);
        }
        try (YouTubeCookieStore.CookieLease lease = store.leaseForUrl(null)) {
            assertNull(lease.file);
        }
        // The accepted hosts are youtu.be, a youtube.com subdomain over plain http, and
        // youtube-nocookie.com.
        assertTrue(YouTubeCookieStore.isYouTubeUrl("https://youtu.be/x") && YouTubeCookieStore.isYouTubeUrl("http://m.youtube.com/x")
            && YouTubeCookieStore.isYouTubeUrl("https://www.youtube-nocookie.com/embed/x"));
        // Rejected are a host that only ends in youtube.com, a bare domain without a scheme, and a
        // non-web scheme.
        assertFalse(YouTubeCookieStore.isYouTubeUrl("https://notyoutube.com/x") || YouTubeCookieStore.isYouTubeUrl("youtube.com")
            || YouTubeCookieStore.isYouTubeUrl("ftp://youtube.com/x"));
    }

    @Test
    public void importsThroughTheSessionDialog() throws Exception {
        // install clears the process-wide state that earlier tests left behind before the activity
        // is launched.
        Host.install();
        Host host = Host.launch();
        host.request("showYouTubeSession");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("No YouTube session is imported on this phone."));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // settle runs the queued main-thread tasks, so the picker intent from the button click is
        // started before it is read back.
        host.settle();
        ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());

        File file = File.createTempFile("cookies", ".txt");
        Files.write(file.toPath(), String.format(COOKIES, 0).getBytes(StandardCharsets.UTF_8));
        // Hands the picker's result back as a file URI, then runs the app until the refreshed
        // dialog reports the imported session.
        shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        host.until(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
            .startsWith("A YouTube session is imported on this phone.\nImported "));
    }
}
