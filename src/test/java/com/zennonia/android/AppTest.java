package com.zennonia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.zennonia.android.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Before
    public void install() throws Exception {
        Host.install();
    }

    @Test
    public void startsFromLauncher() throws Exception {
        Host host = Host.launch();
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(host.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(host.webView).getJavascriptInterface("ZennoNiaNative"));
        assertEquals(true, host.request("interfaceReady").get("value"));
        JSONObject info = host.request("api.info", new JSONObject().put("url", "ftp://example.com/x"));
        System.out.println(info);
    }
}
