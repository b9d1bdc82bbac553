/*
 * Robolectric tests that launch MainActivity through Host and check what the embedded interface
 * relies on. They cover the launch setup (theme, icon, first page and JavaScript bridge) and which
 * requests the WebView client serves from assets. They also cover how shared, opened and copied
 * links reach the page, the reply to an unknown bridge action, the about, licenses and source
 * dialogs, and how back is delegated to the page.
 */
package com.zennonia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zennonia.android.host.Host;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric supplies the Android framework, so the activity and WebView run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Host host;

    /**
     * Installs and launches a fresh Host before each test, so no state leaks between tests.
     */
    @Before
    public void start() throws Exception {
        Host.install();
        host = Host.launch();
    }

    @Test
    public void startsFromLauncherWithThemeAndBridge() throws Exception {
        MainActivity activity = (MainActivity) host.activity;
        // The theme comes from the manifest entry of the launched component.
        assertEquals(R.style.Theme_ZennoNia,
            activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource());
        assertEquals(R.drawable.ic_launcher, activity.getApplicationInfo().icon);
        assertEquals("ZennoNia", activity.getString(R.string.app_name));
        // The first page is the interface's index on the asset host.
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(host.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(host.webView).getJavascriptInterface("ZennoNiaNative"));
        // The bridge answers interfaceReady with a value of true.
        assertEquals(true, host.request("interfaceReady").get("value"));
    }

    /**
     * Builds a minimal request from just the URL and method, with no headers, main-frame, no
     * redirect and no gesture. It returns whatever the client intercepts, where null means the
     * WebView loads the request itself.
     */
    private WebResourceResponse load(String url, String method) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(host.webView).getWebViewClient().shouldInterceptRequest(host.webView, request);
    }

    @Test
    public void servesTheInterfaceFromAssetsOnly() throws Exception {
        // The root path and index.html must give the same page.
        for (String path : new String[] { "/index.html", "/" }) {
            WebResourceResponse page = load("https://appassets.androidplatform.net" + path, "GET");
            assertEquals(200, page.getStatusCode());
            assertEquals("text/html", page.getMimeType());
            // The page carries a Content-Security-Policy that denies everything by default.
            assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'"));
            assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("ZennoNiaNative.request"));
        }
        // A path containing ".." is refused even though it would resolve to index.html.
        assertEquals(404, load("https://appassets.androidplatform.net/x/../index.html", "GET").getStatusCode());
        // Only GET is served; POST to a real asset gets 404.
        assertEquals(404, load("https://appassets.androidplatform.net/index.html", "POST").getStatusCode());
        assertEquals(404, load("https://appassets.androidplatform.net/missing.js", "GET").getStatusCode());
        // Another host is not intercepted at all.
        assertNull(load("https://zennonia.com/index.html", "GET"));
    }

    @Test
    public void sharedOpenedAndCopiedLinksReachTheInterface() throws Exception {
        // Marks the interface ready before the intents arrive.
        host.request("interfaceReady");
        // The shared text wraps the link in prose; the trailing ")," must be dropped from the
        // delivered link.
        host.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Watch this: https://example.com/v?id=1), it is good"));
        // Lets the posted work run before the collected scripts are checked.
        host.settle();
        assertTrue(host.scripts.contains("window.zennoniaAndroid?.shareLink(" + JSONObject.quote("https://example.com/v?id=1") + ")"));
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/watch/2")));
        host.settle();
        assertTrue(host.scripts.contains("window.zennoniaAndroid?.shareLink(" + JSONObject.quote("https://example.com/watch/2") + ")"));
        // The trailing period after the copied link must be dropped, as with the shared text.
        host.activity.getSystemService(ClipboardManager.class)
            .setPrimaryClip(ClipData.newPlainText("link", "See https://example.com/clip3."));
        assertEquals("https://example.com/clip3", host.request("clipboard.read").getString("value"));
    }

    @Test
    public void unknownActionIsAnsweredWithItsError() throws Exception {
        // An action name with no handler gets an error text with status 500.
        JSONObject reply = host.request("launchRockets");
        assertEquals("This app action is unavailable.", reply.getString("error"));
        assertEquals(500, reply.getInt("status"));
    }

    @Test
    public void aboutLicensesAndSourceCode() throws Exception {
        host.request("showAbout");
        assertEquals("ZennoNia 2.0.5", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        host.request("showLicenses");
        AlertDialog licenses = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open source licenses", shadowOf(licenses).getTitle());
        // The licenses dialog shows a ScrollView whose first child holds the notices text.
        TextView notices = (TextView) ((ScrollView) shadowOf(licenses).getView()).getChildAt(0);
        assertTrue(notices.getText().toString().contains("yt-dlp\nLicense: The Unlicense"));
        host.request("openSourceArchive");
        // The source archive opens through an ACTION_VIEW intent, not inside the WebView.
        Intent source = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, source.getAction());
        assertEquals("https://zennonia.com/android-downloads/ZennoNia-2.0.5-android-source.zip", source.getDataString());
    }

    @Test
    public void backAsksTheInterfaceFirst() throws Exception {
        // Back first asks the page. A reply of "true" means the page handled it and the task stays
        // in front.
        host.activity.onBackPressed();
        assertEquals("window.zennoniaAndroid?.handleBack() === true", shadowOf(host.webView).getLastEvaluatedJavascript());
        shadowOf(host.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(host.activity).isTaskMovedToBack());
        host.activity.onBackPressed();
        // A reply of "false" moves the task to the back.
        shadowOf(host.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }
}
