package com.zennonia.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.zennonia.android.downloads.JobStore;
import com.zennonia.android.downloads.NativeDownloadService;
import com.zennonia.android.media.NativeMediaEngine;
import com.zennonia.android.media.YouTubeCookieStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int PICK_FOLDER = 401;
    private static final int PICK_YOUTUBE_COOKIES = 403;
    private static final String INTERFACE_HOST = "appassets.androidplatform.net";
    private static final String INTERFACE_URL = "https://" + INTERFACE_HOST + "/index.html";
    static final String ORIGIN = "https://zennonia.com";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService inspector = Executors.newSingleThreadExecutor();
    private final Map<String, String> inspections = new ConcurrentHashMap<>();
    private WebView webView;
    private SharedPreferences preferences;
    private JobStore store;
    private NativeMediaEngine engine;
    private YouTubeCookieStore youtubeSession;
    private NativeUpdater updater;
    private boolean pendingDownloads;
    private boolean interfaceReady;
    private boolean destroyed;
    private boolean pickingYouTubeCookies;
    private boolean importingYouTubeCookies;
    private String sharedLink = "";
    private String folderRequestId;

    public void onCreate(Bundle state) {
        super.onCreate(state);
        pickingYouTubeCookies = state != null && state.getBoolean("pickingYouTubeCookies", false);
        preferences = getSharedPreferences("native_app", MODE_PRIVATE);
        store = JobStore.get(this);
        engine = new NativeMediaEngine(this);
        youtubeSession = new YouTubeCookieStore(this);
        updater = new NativeUpdater(this);
        getWindow().setNavigationBarColor(Color.rgb(10, 10, 10));
        getWindow().setStatusBarColor(Color.rgb(10, 10, 10));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(10, 10, 10));
        setContentView(root);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(10, 10, 10));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        WebView.setWebContentsDebuggingEnabled(false);
        webView.addJavascriptInterface(new NativeBridge(), "ZennoNiaNative");
        webView.setWebViewClient(new WebViewClient() {
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (!INTERFACE_HOST.equals(url.getHost())) return null;
                if (!"https".equals(url.getScheme()) || !"GET".equals(request.getMethod())) return missingAsset();
                String path = url.getPath();
                if (path == null || path.equals("/")) path = "/index.html";
                if (path.contains("..") || path.contains("\\") || path.contains("\u0000")) return missingAsset();
                try {
                    InputStream asset = getAssets().open("interface" + path);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cache-Control", "no-cache");
                    headers.put("X-Content-Type-Options", "nosniff");
                    if (path.endsWith(".html")) {
                        headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src 'self' data: https:; font-src 'self'; connect-src 'self'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'");
                    }
                    return new WebResourceResponse(mimeType(path), "UTF-8", 200, "OK", headers, asset);
                } catch (IOException ignored) {
                    return missingAsset();
                }
            }

            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (request.isForMainFrame() && isInterface(url)) return false;
                if (request.isForMainFrame() && request.hasGesture()) openExternal(url);
                return true;
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(INTERFACE_URL);
        handleIntent(getIntent());
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        updater.check(false);
    }

    private static boolean isInterface(Uri uri) {
        return "https".equals(uri.getScheme()) && INTERFACE_HOST.equals(uri.getHost())
            && uri.getPort() == -1 && ("/index.html".equals(uri.getPath()) || "/".equals(uri.getPath()));
    }

    static boolean trusted(Uri uri) {
        return "https".equals(uri.getScheme()) && "zennonia.com".equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }

    private static String mimeType(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".js") || path.endsWith(".cjs")) return "application/javascript";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".ico")) return "image/x-icon";
        if (path.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    private static WebResourceResponse missingAsset() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
            new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    private void dispatch(String requestId, String action, JSONObject body) throws Exception {
        switch (action) {
            case "interfaceReady" -> {
                interfaceReady = true;
                if (sharedLink.isEmpty()) sharedLink = preferences.getString("draftUrl", "");
                deliverSharedLink();
                deliverDownloadsIntent();
                resolve(requestId, true);
            }
            case "clipboard.read" -> {
                ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
                CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(this);
                resolve(requestId, text == null ? "" : findUrl(text.toString()));
            }
            case "getSavedSession" -> resolve(requestId, JSONObject.NULL);
            case "setSavedSessions" -> {
                if (body.optJSONArray("sessions") == null
                    || body.optJSONArray("sessions").length() > 50) {
                    throw new IllegalArgumentException("Invalid download list.");
                }
                JSONArray jobs = body.optJSONArray("sessions");
                Set<String> activeIds = new HashSet<>();
                for (int i = 0; i < jobs.length(); i += 1) activeIds.add(jobs.getJSONObject(i).optString("jobId"));
                for (JSONObject item : store.downloads()) {
                    String status = item.optString("status");
                    if (!activeIds.contains(item.optString("id")) && ("done".equals(status)
                        || "error".equals(status) || "cancelled".equals(status))) {
                        store.removeDownload(item.optString("id"));
                    }
                }
                resolve(requestId, true);
            }
            case "getSavedSessions" -> resolve(requestId, savedSessions());
            case "getDownloadHistory" -> resolve(requestId, downloadHistory());
            case "getSettings" -> resolve(requestId, json("downloadFolder", store.getDestinationLabel(),
                "maxConcurrentDownloads", 1));
            case "setSavedSession", "reportActivity" -> resolve(requestId, true);
            case "chooseDownloadFolder" -> chooseFolder(requestId);
            case "resetDownloadFolder" -> {
                store.setDestination(null, "Downloads / ZennoNia");
                resolve(requestId, json("downloadFolder", store.getDestinationLabel()));
            }
            case "checkForUpdates" -> {
                updater.check(true);
                resolve(requestId, true);
            }
            case "openDownloadFolder" -> {
                openDownloadsFolder();
                resolve(requestId, true);
            }
            case "clearDownloadHistory" -> {
                store.clearHistory();
                resolve(requestId, true);
            }
            case "showAbout" -> {
                showAbout();
                resolve(requestId, true);
            }
            case "showYouTubeSession" -> {
                showYouTubeSession();
                resolve(requestId, true);
            }
            case "showLicenses" -> {
                showLicenses();
                resolve(requestId, true);
            }
            case "openSourceArchive" -> {
                openSourceArchive();
                resolve(requestId, true);
            }
            case "refreshApp" -> {
                webView.reload();
                resolve(requestId, true);
            }
            case "shareFile" -> {
                openJob(jobForFile(body.optString("filePath")), true);
                resolve(requestId, true);
            }
            case "revealFile" -> {
                openJob(jobForFile(body.optString("filePath")), false);
                resolve(requestId, true);
            }
            case "saveClip" -> {
                JSONObject job = requireJob(body.optString("jobId"));
                if (!"done".equals(job.optString("status")) || !available(job)) {
                    throw new IllegalStateException("The saved file is unavailable. Retry the download.");
                }
                resolve(requestId, json("filePath", job.getString("outputUri")));
            }
            case "shareDownload" -> {
                openJob(requireJob(body.optString("id")), true);
                resolve(requestId, true);
            }
            case "revealDownload" -> {
                openJob(requireJob(body.optString("id")), false);
                resolve(requestId, true);
            }
            case "api.createJob" -> {
                JSONObject trim = body.optJSONObject("trim");
                body.put("startSeconds", trim == null ? 0 : trim.optDouble("start", 0));
                body.put("endSeconds", trim == null ? 0 : trim.optDouble("end", 0));
                if (body.isNull("duration")) body.put("duration", 0);
                String id = NativeDownloadService.enqueue(this, body);
                requestDownloadNotifications();
                resolve(requestId, json("id", id));
            }
            case "api.getJob" -> resolve(requestId, jobPayload(requireJob(body.optString("id"))));
            case "api.action" -> {
                String id = requireJob(body.optString("id")).getString("id");
                switch (body.optString("action")) {
                    case "pause" -> NativeDownloadService.pause(this, id);
                    case "resume" -> NativeDownloadService.resume(this, id);
                    case "cancel" -> NativeDownloadService.cancel(this, id);
                    default -> throw new IllegalArgumentException("Unknown download action.");
                }
                resolve(requestId, jobPayload(requireJob(id)));
            }
            case "api.info" -> {
                hideKeyboard();
                String url = NativeMediaEngine.normalizeUrl(body.optString("url"));
                String inspectionId = "inspect-" + UUID.randomUUID();
                inspections.put(requestId, inspectionId);
                inspector.execute(() -> {
                    if (!inspectionId.equals(inspections.get(requestId))) return;
                    try {
                        JSONObject info = engine.inspect(url, inspectionId);
                        info.put("source", sourceName(url));
                        info.put("hasVideo", hasVideo(info));
                        info.remove("raw_formats");
                        if (inspectionId.equals(inspections.remove(requestId))) resolve(requestId, info);
                    } catch (Exception error) {
                        if (inspectionId.equals(inspections.remove(requestId))) reject(requestId, error);
                    }
                });
            }
            case "inspect.cancel" -> {
                String id = inspections.remove(body.optString("requestId"));
                if (id != null) engine.cancel(id);
                resolve(requestId, true);
            }
            default -> throw new IllegalArgumentException("This app action is unavailable.");
        }
    }

    private JSONObject jobPayload(JSONObject job) throws Exception {
        String status = job.optString("status");
        if ("queued".equals(status) || "initializing".equals(status)) status = "starting";
        else if ("saving".equals(status)) status = "processing";
        return json("id", job.getString("id"), "status", status,
            "progress", job.optDouble("progress", -1),
            "progressKnown", job.optDouble("progress", -1) >= 0,
            "message", job.optString("message"),
            "canPause", "starting".equals(status) || "downloading".equals(status));
    }

    private JSONObject requireJob(String id) {
        JSONObject job = store.find(id);
        if (job == null) throw new MissingJobException();
        return job;
    }

    private static boolean hasVideo(JSONObject info) {
        JSONArray formats = info.optJSONArray("formats");
        if (formats != null && formats.length() > 0) return true;
        JSONArray raw = info.optJSONArray("raw_formats");
        if (raw == null) return false;
        for (int i = 0; i < raw.length(); i += 1) {
            JSONObject format = raw.optJSONObject(i);
            if (format == null || format.optBoolean("has_drm")) continue;
            String video = format.optString("vcodec", "");
            if ("none".equals(video) || "images".equals(video) || "mhtml".equals(format.optString("protocol"))) continue;
            if (!video.isEmpty() || format.optInt("height") > 0
                || format.optString("ext").matches("(?i)mp4|webm|mkv|mov|avi|flv|m4v|ts")) return true;
        }
        return false;
    }

    private JSONArray savedSessions() throws Exception {
        JSONArray result = new JSONArray();
        for (JSONObject job : store.downloads()) {
            if (job.optBoolean("legacy")) continue;
            JSONObject session = json("jobId", job.getString("id"), "url", job.optString("url"),
                "title", job.optString("title", "Video clip"), "quality", job.optString("quality", "best"),
                "duration", job.optDouble("duration", 0));
            double start = job.optDouble("startSeconds", 0);
            double end = job.optDouble("endSeconds", 0);
            if (end > start) session.put("trim", json("start", start, "end", end));
            result.put(session);
        }
        return result;
    }

    private JSONArray downloadHistory() throws Exception {
        JSONArray result = new JSONArray();
        for (JSONObject job : store.history()) {
            result.put(json("id", job.getString("id"), "jobId", job.getString("id"),
                "filename", job.optString("filename", job.optString("title", "ZennoNia clip")),
                "sizeBytes", job.optLong("bytes"),
                "savedAt", job.optLong("completedAt", job.optLong("createdAt")),
                "filePath", job.optString("outputUri"), "available", available(job)));
        }
        return result;
    }

    private boolean available(JSONObject job) {
        String uri = job.optString("outputUri");
        if (uri.isEmpty()) return false;
        try {
            ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
            if (descriptor != null) descriptor.close();
            return descriptor != null;
        } catch (Exception error) {
            return false;
        }
    }

    private JSONObject jobForFile(String uri) {
        for (JSONObject job : store.history()) {
            if (uri.equals(job.optString("outputUri"))) return job;
        }
        for (JSONObject job : store.downloads()) {
            if (uri.equals(job.optString("outputUri"))) return job;
        }
        throw new IllegalArgumentException("This saved file is unavailable.");
    }

    private void openJob(JSONObject job, boolean share) throws Exception {
        if (!available(job)) throw new IllegalStateException("This file is no longer available.");
        Uri uri = Uri.parse(job.getString("outputUri"));
        String mime = job.optString("mimeType",
            "audio".equals(job.optString("quality")) ? "audio/mpeg" : "video/mp4");
        Intent intent = new Intent(share ? Intent.ACTION_SEND : Intent.ACTION_VIEW);
        if (share) intent.setType(mime).putExtra(Intent.EXTRA_STREAM, uri);
        else intent.setDataAndType(uri, mime);
        intent.setClipData(ClipData.newUri(getContentResolver(), "ZennoNia clip", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, share ? "Share clip" : "Open clip"));
    }

    private void chooseFolder(String requestId) {
        if (folderRequestId != null) throw new IllegalStateException("A folder picker is already open.");
        folderRequestId = requestId;
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), PICK_FOLDER);
        } catch (RuntimeException error) {
            folderRequestId = null;
            throw error;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_YOUTUBE_COOKIES) {
            if (pickingYouTubeCookies) {
                pickingYouTubeCookies = false;
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    importYouTubeCookies(data.getData());
                }
            }
            return;
        }
        if (requestCode != PICK_FOLDER || folderRequestId == null) return;
        String requestId = folderRequestId;
        folderRequestId = null;
        try {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri tree = data.getData();
                int granted = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (granted != (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
                    throw new IllegalArgumentException("Choose a folder that allows ZennoNia to read and save clips.");
                }
                getContentResolver().takePersistableUriPermission(
                    tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                String label = tree.getLastPathSegment();
                if (label != null && label.contains(":")) label = label.substring(label.indexOf(':') + 1);
                store.setDestination(tree, label == null || label.isEmpty() ? "Chosen folder" : label);
                resolve(requestId, json("downloadFolder", store.getDestinationLabel()));
            } else resolve(requestId, json("canceled", true, "downloadFolder", store.getDestinationLabel()));
        } catch (Exception error) {
            reject(requestId, error);
        }
    }

    private void openDownloadsFolder() {
        String tree = store.getDestinationUri();
        Intent intent = tree.isEmpty()
            ? new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
            : new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(tree), DocumentsContract.Document.MIME_TYPE_DIR)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private void requestDownloadNotifications() {
        if (Build.VERSION.SDK_INT >= 33
            && !preferences.getBoolean("notificationPromptShown", false)) {
            preferences.edit().putBoolean("notificationPromptShown", true).apply();
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 402);
            }
        }
    }

    private void showYouTubeSession() {
        if (importingYouTubeCookies || pickingYouTubeCookies) {
            throw new IllegalStateException("Finish the current YouTube session import first.");
        }
        YouTubeCookieStore.Status status = youtubeSession.status();
        String state = status.connected
            ? "A YouTube session is imported on this phone."
            : status.expired
                ? "The imported YouTube session is expired or unavailable. Import a fresh cookies file."
                : "No YouTube session is imported on this phone.";
        if (status.connected && status.importedAt > 0) {
            state += "\nImported " + DateFormat.getDateTimeInstance()
                .format(new Date(status.importedAt)) + ".";
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle("YouTube session")
            .setMessage(state + "\n\nFor links that require your account, export youtube.com cookies "
                + "in Netscape cookies.txt format from a private browser session, close that session, "
                + "then import the file.\n\nCookies stay in this app's private storage. Your phone "
                + "still downloads directly from YouTube. Importing a file does not verify that YouTube "
                + "still accepts its session.")
            .setPositiveButton("Import cookies", (sessionDialog, which) -> chooseYouTubeCookies())
            .setNegativeButton("Done", null);
        if (status.importedAt > 0) {
            dialog.setNeutralButton("Remove session", (sessionDialog, which) -> {
                try {
                    youtubeSession.clear();
                    Toast.makeText(this,
                        "YouTube session removed. Active downloads keep their existing session.",
                        Toast.LENGTH_LONG).show();
                } catch (Exception error) {
                    showYouTubeSessionError("Could not remove the YouTube session. Please try again.");
                }
            });
        }
        dialog.show();
    }

    private void chooseYouTubeCookies() {
        if (pickingYouTubeCookies || importingYouTubeCookies) return;
        pickingYouTubeCookies = true;
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), PICK_YOUTUBE_COOKIES);
        } catch (RuntimeException error) {
            pickingYouTubeCookies = false;
            showYouTubeSessionError("Could not open the file picker. Please try again.");
        }
    }

    private void importYouTubeCookies(Uri uri) {
        if (importingYouTubeCookies) return;
        importingYouTubeCookies = true;
        Toast.makeText(this, "Importing YouTube session…", Toast.LENGTH_SHORT).show();
        inspector.execute(() -> {
            String error = null;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                youtubeSession.importCookies(input);
            } catch (IOException readError) {
                error = readError.getMessage();
                if (error == null || error.isEmpty()) {
                    error = "Could not read the selected cookies file. Please try again.";
                }
            } catch (Exception serviceError) {
                error = "Could not read the selected file. Choose a cookies.txt export and try again.";
            }
            String finalError = error;
            handler.post(() -> {
                importingYouTubeCookies = false;
                if (destroyed || isFinishing()) return;
                if (finalError != null) {
                    showYouTubeSessionError(finalError);
                } else {
                    Toast.makeText(this, "YouTube session imported. Retry your video link.",
                        Toast.LENGTH_LONG).show();
                    showYouTubeSession();
                }
            });
        });
    }

    private void showYouTubeSessionError(String message) {
        if (destroyed || isFinishing()) return;
        new AlertDialog.Builder(this).setTitle("YouTube session").setMessage(message)
            .setPositiveButton("OK", null).show();
    }

    private void showAbout() {
        new AlertDialog.Builder(this).setTitle("ZennoNia 2.0.5")
            .setMessage("The same ZennoNia interface, with downloads and trimming on your Android device.\n\nChoose Source code for this release or Open source licenses for bundled dependencies.")
            .setNeutralButton("Source code", (dialog, which) -> openSourceArchive())
            .setNegativeButton("Open source licenses", (dialog, which) -> showLicenses())
            .setPositiveButton("Done", null).show();
    }

    private void openSourceArchive() {
        openExternal(Uri.parse(
            "https://zennonia.com/android-downloads/ZennoNia-2.0.5-android-source.zip"));
    }

    private void showLicenses() {
        StringBuilder builder = new StringBuilder();
        for (String path : new String[] { "THIRD_PARTY_NOTICES.txt",
            "interface/THIRD_PARTY_UI_NOTICES.txt" }) {
            try (InputStream input = getAssets().open(path);
                 ByteArrayOutputStream values = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) values.write(buffer, 0, read);
                builder.append(new String(values.toByteArray(), StandardCharsets.UTF_8)).append("\n\n");
            } catch (IOException ignored) {
                // A missing notice file is skipped.
            }
        }
        TextView content = new TextView(this);
        content.setText(builder.toString());
        content.setTextIsSelectable(true);
        int pad = (int) (getResources().getDisplayMetrics().density * 20);
        content.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        new AlertDialog.Builder(this).setTitle("Open source licenses").setView(scroll)
            .setNeutralButton("Source code", (dialog, which) -> openSourceArchive())
            .setPositiveButton("Done", null).show();
    }

    private void openExternal(Uri uri) {
        String scheme = uri.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme) && !"mailto".equals(scheme)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (RuntimeException error) {
            Toast.makeText(this, "No app is available to open this link.", Toast.LENGTH_SHORT).show();
        }
    }

    private void resolve(String requestId, Object value) {
        try {
            reply(requestId, json("value", value));
        } catch (Exception error) {
            reject(requestId, error);
        }
    }

    private void reject(String requestId, Exception error) {
        try {
            reply(requestId, json("error", friendlyError(error),
                "status", error instanceof MissingJobException ? 404 : 500));
        } catch (Exception ignored) {
        }
    }

    private void reply(String requestId, JSONObject payload) {
        handler.post(() -> {
            if (!destroyed) {
                webView.evaluateJavascript("window.zennoniaAndroid?.resolve("
                    + JSONObject.quote(requestId) + "," + payload + ")", null);
            }
        });
    }

    private static JSONObject json(Object... values) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]);
        return object;
    }

    private static String friendlyError(Exception error) {
        String message = error.getMessage();
        if (message == null || message.trim().isEmpty()) return "The request could not be completed. Please try again.";
        return message.length() > 500 ? message.substring(0, 500) : message;
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private static String sourceName(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) return "Video";
        if (host.contains("youtu")) return "YouTube";
        if (host.contains("instagram")) return "Instagram";
        if (host.contains("facebook") || host.equals("fb.watch")) return "Facebook";
        if (host.contains("pinterest") || host.equals("pin.it")) return "Pinterest";
        if (host.equals("x.com") || host.endsWith("twitter.com")) return "X";
        return host.replaceFirst("^www\\.", "");
    }

    private static String findUrl(String text) {
        Matcher matcher = Pattern.compile("https?://[^\\s<>\\\"]+", Pattern.CASE_INSENSITIVE).matcher(text);
        if (!matcher.find()) return "";
        return matcher.group().replaceAll("[).,;]+$", "");
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        if (intent.getBooleanExtra("showDownloads", false)) {
            pendingDownloads = true;
            deliverDownloadsIntent();
        }
        String text = Intent.ACTION_SEND.equals(intent.getAction())
            ? intent.getStringExtra(Intent.EXTRA_TEXT) : null;
        if (text == null && Intent.ACTION_VIEW.equals(intent.getAction())) text = intent.getDataString();
        if (text != null) {
            sharedLink = findUrl(text);
            deliverSharedLink();
        }
    }

    private void deliverDownloadsIntent() {
        if (!interfaceReady || !pendingDownloads) return;
        webView.evaluateJavascript("window.location.hash = '#downloads'", null);
        pendingDownloads = false;
    }

    private void hideKeyboard() {
        InputMethodManager input = getSystemService(InputMethodManager.class);
        if (input != null) input.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }

    private void deliverSharedLink() {
        if (!interfaceReady || sharedLink.isEmpty()) return;
        webView.evaluateJavascript("window.zennoniaAndroid?.shareLink("
            + JSONObject.quote(sharedLink) + ")", null);
        sharedLink = "";
        preferences.edit().remove("draftUrl").apply();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleBack() {
        webView.evaluateJavascript("window.zennoniaAndroid?.handleBack() === true", value -> {
            if (!"true".equals(value)) moveTaskToBack(true);
        });
    }

    public void onBackPressed() {
        handleBack();
    }

    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
        if (updater != null) updater.onResume();
    }

    protected void onPause() {
        if (webView != null) webView.onPause();
        super.onPause();
    }

    protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("pickingYouTubeCookies", pickingYouTubeCookies);
        super.onSaveInstanceState(state);
    }

    protected void onDestroy() {
        destroyed = true;
        updater.close();
        for (String id : inspections.values()) engine.cancel(id);
        inspections.clear();
        inspector.shutdownNow();
        webView.removeJavascriptInterface("ZennoNiaNative");
        webView.destroy();
        super.onDestroy();
    }

    private final class NativeBridge {
        @JavascriptInterface
        public void request(String requestId, String action, String payload) {
            if (requestId == null || requestId.length() > 120 || action == null
                || payload == null || payload.length() > 256 * 1024) return;
            handler.post(() -> {
                if (destroyed || !isInterface(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) return;
                try {
                    dispatch(requestId, action, new JSONObject(payload));
                } catch (Exception error) {
                    reject(requestId, error);
                }
            });
        }
    }

    private static final class MissingJobException extends IllegalArgumentException {
        MissingJobException() {
            super("This download is unavailable.");
        }
    }
}
