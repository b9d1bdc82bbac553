/*
 * Signs one small APK twice with two new keys, then for each test serves an update feed and an APK
 * from a local HTTPS server that the test's default socket factory trusts. The installed package
 * is marked as signed by the release key. Each test drives the update check through the bridge and
 * its dialogs. The tests check that a verified APK reaches the installer through a read-only
 * content URI, that installing waits for permission, that a hash or signer mismatch is refused and
 * the staged file removed, and that a recent automatic check skips the feed. The feed contents are
 * changed between tests through release.
 */
package com.zennonia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zennonia.android.host.Host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Serves the release feed and a signed 2.0.6 APK over HTTPS as zennonia.com from this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Temporary directory shared by run and makeRelease, holding the manifest, key stores and
     * APKs.
     */
    private static File work;
    /**
     * The same unsigned APK signed with the release key; otherSigner is that APK signed with the
     * second key.
     */
    private static byte[] release;
    private static byte[] otherSigner;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every request the server handles, feed and APK alike.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpsServer server;
    /**
     * The default factory in place before serve, put back by stop.
     */
    private SSLSocketFactory previous;
    /**
     * Volatile because the test thread writes these fields in release and the server's handler
     * thread reads them.
     */
    private volatile String feed;
    private volatile byte[] apk;
    private Host host;

    /**
     * Runs a tool in the work directory with its output shown and throws with the command text on
     * a nonzero exit, so a missing or failing tool stops the class setup.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(work).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command));
    }

    @BeforeClass
    public static void makeRelease() throws Exception {
        work = Files.createTempDirectory("update").toFile();
        // A manifest with no code, versionCode 2000006, versionName 2.0.6 and minSdk 29, enough
        // for aapt to produce a valid package.
        Files.writeString(new File(work, "AndroidManifest.xml").toPath(), "<manifest xmlns:android="
            + "\"http://schemas.android.com/apk/res/android\" package=\"com.zennonia.android\" android:versionCode="
            + "\"2000006\" android:versionName=\"2.0.6\"><uses-sdk android:minSdkVersion=\"29\"/><application/></manifest>");
        // Links against framework-res.apk at that path, which must exist on the machine running
        // the tests.
        run("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-F", "unsigned.apk");
        // Each pass creates a key pair whose certificate names the update host, then signs the
        // same unsigned APK with it. Only release.p12 is used later for TLS and for the installed
        // signature.
        for (String key : new String[] { "release", "other" }) {
            run("keytool", "-genkeypair", "-keystore", key + ".p12", "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", key, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=zennonia.com",
                "-ext", "SAN=dns:zennonia.com");
            // Turning off v4 signing keeps apksigner from writing an extra signature file next to
            // the APK.
            run("apksigner", "sign", "--ks", key + ".p12", "--ks-pass", "pass:secret", "--v4-signing-enabled", "false",
                "--out", key + ".apk", "unsigned.apk");
        }
        release = Files.readAllBytes(new File(work, "release.apk").toPath());
        otherSigner = Files.readAllBytes(new File(work, "other.apk").toPath());
    }

    @Before
    public void serve() throws Exception {
        // The release key serves TLS, signs release.apk and becomes the installed package's
        // signature.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(new File(work, "release.p12"))) {
            keys.load(input, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        // Trust comes from the same store, so the client accepts the server's self-signed
        // certificate.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Changes the process-wide default for HttpsURLConnection; stop restores it.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        // Binds loopback port 443, the default HTTPS port, with the default backlog.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        // A path ending in /latest.json gets the current feed, and any other path under this
        // prefix gets the current APK bytes.
        server.createContext("/android-downloads/", exchange -> {
            // try-with-resources closes the exchange once the body is written.
            try (exchange) {
                fetches.incrementAndGet();
                boolean isFeed = exchange.getRequestURI().getPath().endsWith("/latest.json");
                byte[] body = isFeed ? feed.getBytes() : apk;
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();

        // Gives the installed package signing info with the release certificate, which a
        // downloaded APK's signer is checked against.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signingInfo = ReflectionHelpers.callConstructor(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(installed.signingInfo)).setSignatures(
            new Signature[] { new Signature(keys.getCertificate("release").getEncoded()) });
        // Installed only after the server, trust and signature are in place.
        Host.install();
    }

    @After
    public void stop() {
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        server.stop(0);
    }

    /**
     * The feed advertises versionCode and the served file's length, but takes its SHA-256 from
     * announced. Passing release and otherSigner gives a hash mismatch, while otherSigner twice
     * gives a matching hash with the wrong signer.
     */
    private void release(long versionCode, byte[] served, byte[] announced) throws Exception {
        apk = served;
        feed = new JSONObject().put("versionCode", versionCode).put("versionName", "2.0.6").put("minSdk", 29)
            .put("url", "/android-downloads/ZennoNia-2.0.6.apk").put("bytes", served.length)
            .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(announced))).toString();
    }

    /** Launches with the automatic check done an hour ago, checks by hand and downloads the update. */
    private void checkAndDownload() throws Exception {
        // Clears earlier dialogs so that dialogTitle only sees dialogs from this run.
        ShadowAlertDialog.reset();
        // commit writes synchronously, so the value is stored before the launch reads it.
        app.getSharedPreferences("MainActivity", 0).edit()
            .putLong("updateCheckedAt", System.currentTimeMillis() - 3_600_000).commit();
        host = Host.launch();
        // The check answers true at once; the update dialog appears later.
        assertEquals(true, host.request("checkForUpdates").get("value"));
        host.until(() -> "ZennoNia 2.0.6 is available".equals(dialogTitle()));
        // Pressing the positive button starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /**
     * Returns an empty string when no dialog has been shown, so until can poll safely.
     */
    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * Peeks rather than consumes, so the same intent can be read several times; intents other than
     * VIEW count as none.
     */
    private Intent installer() {
        Intent intent = shadowOf(host.activity).peekNextStartedActivity();
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) ? intent : null;
    }

    @Test
    public void verifiedUpdateIsHandedToTheInstaller() throws Exception {
        release(2000006, release, release);
        // Lets the app start the installer directly.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        checkAndDownload();
        host.until(() -> installer() != null);
        Uri uri = Uri.parse("content://com.zennonia.android.updates/release.apk");
        assertEquals(uri, installer().getData());
        assertEquals("application/vnd.android.package-archive", installer().getType());
        assertTrue((installer().getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The provider reports a fixed display name rather than the stored file name.
            assertEquals("ZennoNia-update.apk", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(release.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // Opening for write fails with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openFileDescriptor(uri, "w"));
        // A name other than the verified APK yields no cursor.
        assertNull(app.getContentResolver().query(Uri.parse("content://com.zennonia.android.updates/other.apk"),
            null, null, null, null));
    }

    @Test
    public void installWaitsForPermission() throws Exception {
        release(2000006, release, release);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        checkAndDownload();
        host.until(() -> "Allow this Android update".equals(dialogTitle()));
        assertNull(installer());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The resumed activity notices the new permission and starts the installer.
        host.controller.pause().resume();
        assertEquals(Uri.parse("content://com.zennonia.android.updates/release.apk"), installer().getData());
    }

    @Test
    public void unverifiedUpdatesAreRefused() throws Exception {
        // The first case is a hash mismatch, and the second is a matching hash from a different
        // signer.
        byte[][][] releases = { { release, otherSigner }, { otherSigner, otherSigner } };
        for (byte[][] served : releases) {
            release(2000006, served[0], served[1]);
            checkAndDownload();
            host.until(() -> "Update could not be verified".equals(dialogTitle()));
            assertNull(installer());
            // The updates cache directory is left empty after a refusal.
            assertEquals(0, new File(app.getCacheDir(), "updates").list().length);
            // Tears the activity down before the next case launches a new one.
            host.controller.pause().stop().destroy();
        }
    }

    @Test
    public void latestReleaseAndRecentAutomaticCheck() throws Exception {
        release(2000005, release, release);
        app.getSharedPreferences("MainActivity", 0).edit().putLong("updateCheckedAt", System.currentTimeMillis()).commit();
        host = Host.launch();
        // Gives any automatic check half a second to start before counting requests.
        Thread.sleep(500);
        host.settle();
        assertEquals(0, fetches.get());
        host.request("checkForUpdates");
        host.until(() -> "You're using the latest Android app: 2.0.5".equals(ShadowToast.getTextOfLatestToast()));
        host.controller.pause().stop().destroy();

        app.getSharedPreferences("MainActivity", 0).edit().putLong("updateCheckedAt", 0).commit();
        host = Host.launch();
        // Two requests in total: the earlier manual check and the automatic check on this launch.
        host.until(() -> fetches.get() == 2);
    }
}
