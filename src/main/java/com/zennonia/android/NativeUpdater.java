/*
 * Checks a JSON release feed on one background thread, offers a newer build in a dialog, then
 * downloads the APK while hashing it and hands the verified copy to the system installer. check()
 * fetches and validates the feed. download() streams to a partial file, compares its size and
 * SHA-256, calls verifyPackage() and renames it to the cache file that UpdateFileProvider reads.
 * The busy flag allows one check or download at a time and is cleared on the UI thread through
 * ui(). pendingInstall carries a finished APK across a visit to Android settings, so the activity
 * must call onResume() and close() at the matching lifecycle points.
 */
package com.zennonia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class NativeUpdater {
    private static final String FEED = MainActivity.ORIGIN + "/android-downloads/latest.json";
    /**
     * Caps the feed body at 32768 bytes, so an oversized response fails before any JSON parsing.
     */
    private static final int MAX_FEED_BYTES = 32 * 1024;
    /**
     * Limit of 134,217,728 bytes (128 MiB), applied to the feed's declared size, to the
     * Content-Length and to the bytes actually read.
     */
    private static final long MAX_APK_BYTES = 128L * 1024L * 1024L;
    private final MainActivity activity;
    /**
     * A single thread runs checks and downloads in the order they are queued; close() stops it
     * with interrupts.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Raised by the Cancel button and by close(), and polled once per read chunk in the download
     * loop.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private volatile boolean busy;
    /**
     * closed is also read on the worker thread inside the download loop, which is why it is
     * volatile.
     */
    private volatile boolean closed;
    private AlertDialog progressDialog;
    /**
     * Holds a verified APK that is waiting for install permission; cleared when the installer is
     * launched or the user picks Later.
     */
    private File pendingInstall;

    NativeUpdater(MainActivity activity) { this.activity = activity; }

    /**
     * Manual checks show a toast for every outcome and skip the six-hour throttle, while automatic
     * checks stay silent. The timestamp is stored only after a successful fetch, so a failed
     * automatic check is tried again on the next call.
     */
    void check(boolean manual) {
        if (busy) { if (manual) activity.toast("An update check or download is already running."); return; }
        // A missing preference reads as 0, so the first automatic check goes ahead.
        long now = System.currentTimeMillis(), last = activity.getPreferences(Context.MODE_PRIVATE).getLong("updateCheckedAt", 0);
        // Automatic checks run at most every six hours, or again if the clock went backwards.
        if (!manual && now >= last && now - last < 6 * 60 * 60 * 1000L) return;
        // Set before the work is queued, so a second call made before the worker finishes returns
        // early.
        busy = true;
        if (manual) activity.toast("Checking for Android app updates…");
        worker.execute(() -> {
            try {
                Release release = fetchRelease();
                ui(() -> {
                    busy = false;
                    // Written whether or not an update exists, so an up-to-date result also
                    // restarts the six-hour window.
                    activity.getPreferences(Context.MODE_PRIVATE).edit().putLong("updateCheckedAt", System.currentTimeMillis()).apply();
                    // Only a versionCode strictly higher than this build counts as an update; an
                    // equal code is treated as current.
                    if (release.code <= BuildConfig.VERSION_CODE) {
                        if (manual) activity.toast("You're using the latest Android app: " + BuildConfig.VERSION_NAME);
                        return;
                    }
                    if (release.minSdk > Build.VERSION.SDK_INT) {
                        if (manual) activity.toast("The latest update needs a newer Android version.");
                        return;
                    }
                    // The Download click runs on the UI thread after busy was cleared above, so
                    // download() can claim busy again.
                    new AlertDialog.Builder(activity)
                            .setTitle("ZennoNia " + release.name + " is available")
                            .setMessage("Download the Android update? Your saved clips will stay on your phone. Android will ask you before installation.")
                            .setNegativeButton("Later", null)
                            .setPositiveButton("Download update", (dialog, which) -> download(release)).show();
                });
            } catch (Exception error) {
                // Network errors, non-200 replies, an oversized feed, JSON errors and failed
                // validation all end here, and no timestamp is written.
                ui(() -> {
                    busy = false;
                    if (manual)
                        activity.toast("Could not check for updates. Check your connection and try again.");
                });
            }
        });
    }

    /**
     * Reads the feed into memory under the byte cap and parses it, then rejects any field outside
     * the expected shape before a Release is built.
     */
    private Release fetchRelease() throws Exception {
        HttpsURLConnection connection = connect(FEED);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Checked before writing, so a body of exactly 32768 bytes passes but one byte
                // more fails.
                if (output.size() + count > MAX_FEED_BYTES)
                    throw new IOException("Release feed is too large.");
                output.write(buffer, 0, count);
            }
            JSONObject feed = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            long code = feed.getLong("versionCode");
            String name = feed.getString("versionName");
            String sha256 = feed.getString("sha256");
            // Resolves url against MainActivity.ORIGIN, so "/android-downloads/app.apk" becomes
            // absolute. An absolute URL replaces the origin and must then pass
            // MainActivity.trusted and the path pattern below.
            String url = new URL(new URL(MainActivity.ORIGIN), feed.getString("url")).toExternalForm();
            Uri uri = Uri.parse(url);
            int minSdk = feed.getInt("minSdk");
            // The size is optional, and -1 marks it as unknown: the progress bar then starts
            // indeterminate and the exact-size checks are skipped.
            long bytes = feed.optLong("bytes", -1);
            // Requires a code in 1..2,100,000,000, a name such as "2.1.0" or "2.1.0-beta.1", 64
            // hex digits, minSdk of at least 29, a nonzero size within the cap, and a single .apk
            // directly under /android-downloads/ with no query or fragment.
            if (code < 1 || code > 2_100_000_000L
                    || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9.-]+)?")
                    || !sha256.matches("[0-9a-fA-F]{64}") || minSdk < 29 || bytes == 0
                    || bytes > MAX_APK_BYTES || !MainActivity.trusted(uri)
                    || !uri.getPath().matches("^/android-downloads/[A-Za-z0-9._-]+\\.apk$")
                    || uri.getQuery() != null || uri.getFragment() != null)
                throw new IOException("Invalid release feed.");
            // Lowercased so it compares byte for byte with hex() output, which is always
            // lowercase.
            return new Release(code, name, url, sha256.toLowerCase(Locale.ROOT), minSdk, bytes);
        } finally { connection.disconnect(); }
    }

    private HttpsURLConnection connect(String url) throws IOException {
        if (!MainActivity.trusted(Uri.parse(url))) throw new IOException("Untrusted update origin.");
        // Redirects are off, so a 3xx reply fails the HTTP_OK check below rather than moving to
        // another URL.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Identity encoding keeps Content-Length equal to the APK's byte count, so it can be
        // compared with the feed's size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "ZennoNiaAndroid/" + BuildConfig.VERSION_NAME);
        try {
            // getResponseCode() sends the request. On a non-200 status or an I/O error the
            // connection is closed here and the caller never receives it.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Update server returned an error.");
            return connection;
        } catch (IOException error) { connection.disconnect(); throw error; }
    }

    /**
     * Shows a progress dialog that cannot be dismissed, then has the worker stream the APK into
     * release.part.apk, hashing each chunk as it is written.
     */
    private void download(Release release) {
        // Ignores a second tap on the offer dialog and any call made after close().
        if (busy || closed) return;
        busy = true; cancelled.set(false);
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(activity.dp(24), activity.dp(12), activity.dp(24), 0);
        TextView text = new TextView(activity); text.setText("Downloading and checking the update…");
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Indeterminate when the feed gave no size; the bar switches to a percentage later if the
        // server sends Content-Length.
        bar.setIndeterminate(release.bytes < 1); bar.setMax(100); box.addView(text); box.addView(bar);
        progressDialog = new AlertDialog.Builder(activity).setTitle("Updating ZennoNia").setView(box)
                .setCancelable(false).setNegativeButton("Cancel", (dialog, which) -> cancelled.set(true)).show();
        worker.execute(() -> {
            File dir = new File(activity.getCacheDir(), "updates"), part = new File(dir, "release.part.apk"), apk = new File(dir, "release.apk");
            HttpsURLConnection connection = null;
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Update storage is unavailable.");
                // The previous verified file is removed first, so a failed download does not leave
                // an older release.apk in place.
                if (apk.exists() && !apk.delete()) throw new IOException("Previous update could not be removed.");
                connection = connect(release.url);
                long length = connection.getContentLengthLong();
                // A missing Content-Length (-1) skips this check. A known length must stay within
                // the cap and must equal the feed's size when both are given.
                if (length > MAX_APK_BYTES || (release.bytes > 0 && length > 0 && length != release.bytes)) throw new IOException("Unexpected APK size.");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[32 * 1024]; int count, lastPercent = -1;
                    while ((count = input.read(buffer)) != -1) {
                        // Checked per chunk, so a cancel takes effect once the current read
                        // returns.
                        if (cancelled.get() || closed || Thread.currentThread().isInterrupted()) throw new IOException("Cancelled.");
                        total += count; if (total > MAX_APK_BYTES || (release.bytes > 0 && total > release.bytes)) throw new IOException("APK is too large.");
                        output.write(buffer, 0, count); digest.update(buffer, 0, count);
                        // Prefer the size from the feed; fall back to the server's Content-Length.
                        long expected = release.bytes > 0 ? release.bytes : length;
                        if (expected > 0) {
                            // Example: 3,000,000 bytes of an expected 12,000,000 gives 25. The
                            // min() stops the figure passing 100 when more bytes arrive than
                            // Content-Length announced.
                            int percent = (int) Math.min(100, total * 100 / expected);
                            // Posts to the UI only when the whole-number percent changes, which is
                            // at most about 101 posts per download.
                            if (percent != lastPercent) { lastPercent = percent; ui(() -> { bar.setIndeterminate(false); bar.setProgress(percent); }); }
                        }
                    }
                    // Forces the file data to storage before the size and hash checks and the
                    // rename.
                    output.getFD().sync();
                }
                // Also catches a cancel that arrives after the last read. The hash is compared as
                // ASCII hex bytes through MessageDigest.isEqual.
                if (cancelled.get() || closed || total < 1 || (release.bytes > 0 && total != release.bytes)
                        || !MessageDigest.isEqual(hex(digest.digest()).getBytes(StandardCharsets.US_ASCII),
                        release.sha256.getBytes(StandardCharsets.US_ASCII))) throw new IOException("APK checksum did not match.");
                // Runs on the partial file, so release.apk exists only after every check has
                // passed.
                verifyPackage(part, release);
                if (!part.renameTo(apk)) throw new IOException("Update file could not be saved.");
                // pendingInstall is set before requestInstall() reads it.
                ui(() -> { busy = false; dismissProgress(); pendingInstall = apk; requestInstall(); });
            } catch (Exception error) {
                // Deletes the partial file on any failure, including a cancel. ui() drops the
                // whole action once closed is set or the activity is finishing.
                part.delete(); ui(() -> { busy = false; dismissProgress(); if (!cancelled.get()) new AlertDialog.Builder(activity).setTitle("Update could not be verified")
                        .setMessage("Please check your connection and free storage, then try Check for updates again.").setPositiveButton("OK", null).show(); });
            } finally { if (connection != null) connection.disconnect(); }
        });
    }

    // The downloaded APK must be this package, the announced newer version, and signed by the same certificates.
    private void verifyPackage(File apk, Release release) throws Exception {
        PackageManager manager = activity.getPackageManager();
        int flags = PackageManager.GET_SIGNING_CERTIFICATES;
        // Parses the downloaded archive without installing it; the result is null when the file
        // cannot be parsed.
        PackageInfo update = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo current = manager.getPackageInfo(activity.getPackageName(), flags);
        // The version code must equal the feed's exactly and exceed the installed one. Signers are
        // compared as sets of fingerprints, so their order does not matter.
        if (update == null || !activity.getPackageName().equals(update.packageName) || update.getLongVersionCode() != release.code
                || update.getLongVersionCode() <= current.getLongVersionCode() || !release.name.equals(update.versionName)
                || update.signingInfo == null || current.signingInfo == null
                || !signerSet(update.signingInfo.getApkContentsSigners()).equals(signerSet(current.signingInfo.getApkContentsSigners())))
            throw new IOException("APK identity did not match this app.");
    }

    /**
     * Turns each certificate into a lowercase hex SHA-256 fingerprint. A null or empty array
     * throws rather than returning an empty set, which two unsigned packages would share.
     */
    private static Set<String> signerSet(android.content.pm.Signature[] signers) throws Exception {
        if (signers == null || signers.length == 0) throw new IOException("APK has no signing identity.");
        Set<String> result = new HashSet<>();
        for (android.content.pm.Signature signer : signers)
            result.add(hex(MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())));
        return result;
    }

    /**
     * Launches the system installer for the verified file, or first sends the user to this app's
     * install-unknown-apps setting when that permission is missing.
     */
    private void requestInstall() {
        File apk = pendingInstall;
        // Does nothing if no download is waiting or the cache file has since disappeared.
        if (apk == null || !apk.isFile()) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Allow this Android update")
                    .setMessage("Android needs your permission to install updates from ZennoNia. Enable “Allow from this source” on the next screen, then return here to review the installation.")
                    .setNegativeButton("Later", (dialog, which) -> pendingInstall = null)
                    .setPositiveButton("Open Android settings", (dialog, which) -> {
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (RuntimeException unavailable) {
                            activity.toast("Open Settings → Apps → Special app access → Install unknown apps to allow ZennoNia updates.");
                        }
                    }).show();
            // pendingInstall is kept here, so onResume() tries again once the user returns with
            // permission granted.
            return;
        }
        // Cleared before launching, so a later onResume() does not open the installer a second
        // time.
        pendingInstall = null;
        // Uses the authority "<package>.updates". The path must be exactly /release.apk, the only
        // one UpdateFileProvider.apk() accepts.
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/release.apk");
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { activity.startActivity(install); }
        catch (RuntimeException unavailable) {
            activity.toast("Android could not open the installer. Download the latest APK from zennonia.com instead.");
        }
    }

    void onResume() {
        // Calls requestInstall() again only when a file is waiting and the permission is now
        // granted.
        if (pendingInstall != null && activity.getPackageManager().canRequestPackageInstalls()) requestInstall();
    }

    private void dismissProgress() {
        if (progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
    }

    /**
     * Posts the action to the UI thread and drops it if close() has run or the activity is
     * finishing or destroyed.
     */
    private void ui(Runnable action) { activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing() && !activity.isDestroyed()) action.run(); }); }

    /**
     * shutdownNow() interrupts the worker, and the cancelled and closed flags make the download
     * loop throw at its next chunk.
     */
    void close() { closed = true; cancelled.set(true); worker.shutdownNow(); dismissProgress(); }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // b & 0xff maps a byte of -1 to 255, so it prints as "ff" instead of a negative number.
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Immutable values from one validated feed; sha256 is lowercase and bytes is -1 when the feed
     * omitted it.
     */
    private static final class Release {
        final long code; final String name, url, sha256; final int minSdk; final long bytes;
        Release(long code, String name, String url, String sha256, int minSdk, long bytes) {
            this.code = code; this.name = name; this.url = url; this.sha256 = sha256; this.minSdk = minSdk; this.bytes = bytes;
        }
    }
}
