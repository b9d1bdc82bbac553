package com.zennonia.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: what Android does to run the app, on Robolectric. It points nativeLibraryDir at the
 * stand-in executables, registers the stand-in system providers, launches the launcher activity
 * from its launcher intent, runs each service that the app starts, and, since no JavaScript runs
 * here, sends the interface's requests through the ZennoNiaNative bridge as the page would.
 */
public final class Host {
    public final ActivityController<? extends Activity> controller;
    public final Activity activity;
    public final WebView webView;
    /** Every script that the app evaluated in its WebView, in order. */
    public final List<String> scripts;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int nextRequest;

    private Host(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        activity = controller.get();
        FrameLayout root = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        scripts = ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    /**
     * Sets up the phone's side: a fresh process, native executables and the system providers.
     * Robolectric keeps one class loader for many runs, so the process-wide state that a new
     * process would not have is cleared first.
     */
    public static void install() throws Exception {
        String[][] processState = { { "com.zennonia.android.downloads.JobStore", "instance" },
            { "com.zennonia.android.media.NativeMediaEngine", "initialized" },
            { "com.yausername.youtubedl_android.YoutubeDL", "initialized" },
            { "com.yausername.ffmpeg.FFmpeg", "initialized" } };
        for (String[] state : processState) {
            java.lang.reflect.Field field = Class.forName(state[0]).getDeclaredField(state[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
        }
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir =
            new File(System.getProperty("zennonia.native", "stubs/native")).getAbsolutePath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    }

    /** Launches the app from its launcher intent. */
    public static Host launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public static Host launch(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Host host = new Host(Robolectric.buildActivity(type, intent).setup());
        host.settle();
        return host;
    }

    /** Sends one request as the page would and waits for its reply. */
    public JSONObject request(String action, JSONObject payload) throws Exception {
        String id = send(action, payload);
        return reply(id, 120_000);
    }

    public JSONObject request(String action) throws Exception {
        return request(action, new JSONObject());
    }

    public String send(String action, JSONObject payload) throws Exception {
        String id = "request-" + (++nextRequest);
        Object bridge = shadowOf(webView).getJavascriptInterface("ZennoNiaNative");
        Method method = bridge.getClass().getMethod("request", String.class, String.class, String.class);
        method.setAccessible(true);
        method.invoke(bridge, id, action, payload.toString());
        return id;
    }

    /** Waits for the reply to a request, running the app's main thread and services meanwhile. */
    public JSONObject reply(String id, long timeoutMillis) throws Exception {
        String prefix = "window.zennoniaAndroid?.resolve(" + JSONObject.quote(id) + ",";
        until(timeoutMillis, () -> scripts.stream().anyMatch(script -> script.startsWith(prefix)));
        String script = scripts.stream().filter(each -> each.startsWith(prefix)).findFirst().get();
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }

    /** Waits until the job reaches one of the given statuses and answers its state then. */
    public JSONObject awaitJob(String id, String... ends) throws Exception {
        long deadline = System.currentTimeMillis() + 300_000;
        while (true) {
            JSONObject job = request("api.getJob", new JSONObject().put("id", id)).getJSONObject("value");
            for (String end : ends) if (end.equals(job.optString("status"))) return job;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Job " + id + " is still " + job);
            Thread.sleep(100);
        }
    }

    /** Runs the app until the condition holds, for a minute at most. */
    public void until(java.util.function.BooleanSupplier condition) throws Exception {
        until(60_000, condition);
    }

    private void until(long timeoutMillis, java.util.function.BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("The app did not get there in time.");
            if (!step()) Thread.sleep(20);
        }
    }

    /** Runs what is due on the main thread and the started services; false when nothing ran. */
    public boolean step() throws Exception {
        boolean ran = runServices();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        if (!looper.isIdle()) {
            looper.runOneTask();
            ran = true;
        }
        return ran;
    }

    /** Runs every task that is queued now. */
    public void settle() throws Exception {
        while (step()) { }
    }

    /** Starts, as Android would, each service that the app asked for, and stops those that ended. */
    @SuppressWarnings("unchecked")
    private boolean runServices() throws Exception {
        boolean ran = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                services.put(type, service);
            }
            int startId = lastStartIds.getOrDefault(type, 0) + 1;
            lastStartIds.put(type, startId);
            service.withIntent(intent).startCommand(0, startId);
            ran = true;
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            Service service = entry.getValue().get();
            if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == lastStartIds.get(entry.getKey())) {
                entry.getValue().destroy();
                services.remove(entry.getKey());
                ran = true;
            }
        }
        return ran;
    }
}
