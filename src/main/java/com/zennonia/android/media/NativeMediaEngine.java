/*
 * Validates video links, runs yt-dlp through the bundled Android library to read a source's
 * metadata or to download it as MP4 or MP3, and uses a bundled FFmpeg binary to trim a clip when a
 * section download fails. Each public inspect or download call registers a cancellation flag under
 * its id in a shared static map. It then calls initialize, which installs the packaged extractor
 * once per loaded class, and runs its attempts through withYouTubeFallback, which retries YouTube
 * access failures with guest player clients. cancel sets that flag and kills matching processes,
 * and cleanup later deletes the job's work directory. Per-job files live under
 * native-downloads/<id> in the no-backup directory, and their paths let stopJobProcesses find
 * helper processes by command line.
 */
package com.zennonia.android.media;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.zennonia.android.R;
import com.yausername.ffmpeg.FFmpeg;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLException;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.YoutubeDLResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/** Embedded extractor, downloader, and trimmer. */
public final class NativeMediaEngine {
    /**
     * Guest player clients tried in order when a YouTube attempt fails with an
     * access error.
     */
    private static final String[] YOUTUBE_GUEST_FALLBACKS = {"visionos", "web_safari"};

    /**
     * yt-dlp print template that emits one JSON object. Its "metadata" holds the listed top-level
     * fields, and its "formats" holds the listed per-format fields or an empty array when the
     * source has none. inspect parses exactly these two keys from stdout.
     */
    static final String INFO_TEMPLATE =
            "{\"metadata\":%(." +
                    "{id,title,thumbnail,duration,uploader,channel,extractor_key,extractor," +
                    "is_live,live_status,width,height,fps,ext,vcodec,protocol,has_drm})j"
                    + ",\"formats\":%(formats.:.{format_id,width,height,fps,ext,vcodec,acodec," +
                    "protocol,has_drm}|[])j}";

    /**
     * Thrown both in place of the library's cancel exception and by checkCancelled, so callers see
     * one type for a user cancel.
     */
    public static final class CancelledException extends Exception {
        public CancelledException() { super("Download cancelled."); }
    }

    /**
     * Validated parameters for one download: construction throws IllegalArgumentException rather
     * than producing an invalid request, and the url is normalized once here. Example: start 10
     * with end 0 is accepted and means from 10 s to the end, while start 10 with end 10 is
     * rejected.
     */
    public static final class Request {
        public final String jobId;
        public final String url;
        public final String title;
        public final String format;
        public final int height;
        public final int fps;
        public final double startSeconds;
        /** Zero means through the end of the source. */
        public final double endSeconds;

        public Request(@NonNull String jobId, @NonNull String url,
                       @Nullable String title, @NonNull String format, int height, int fps,
                       double startSeconds, double endSeconds) {
            // The pattern allows only letters, digits, underscore and hyphen, so the id forms a
            // single path segment under native-downloads. cleanup and stopJobProcesses check the
            // same pattern again.
            if (jobId == null || !jobId.matches("[a-zA-Z0-9_-]{1,100}"))
                throw new IllegalArgumentException("Invalid download identifier.");
            if (!"mp4".equals(format) && !"mp3".equals(format))
                throw new IllegalArgumentException("Choose MP4 video or MP3 audio.");
            // Zero height or fps means no limit, because buildDownloadRequest adds a filter only
            // for positive values.
            if (height < 0 || height > 16384 || fps < 0 || fps > 240)
                throw new IllegalArgumentException("Invalid video quality.");
            // isFinite runs before the range checks because NaN compares false against every bound
            // and would otherwise pass them.
            if (!Double.isFinite(startSeconds) || !Double.isFinite(endSeconds)
                    || startSeconds < 0 || endSeconds < 0
                    || (endSeconds > 0 && endSeconds <= startSeconds)) {
                throw new IllegalArgumentException("The clip end must be after its start.");
            }
            this.jobId = jobId;
            this.url = normalizeUrl(url);
            // A null title falls back to the app name, and Result copies this title.
            this.title = title == null ? "ZennoNia" : title;
            this.format = format;
            this.height = height;
            this.fps = fps;
            this.startSeconds = startSeconds;
            this.endSeconds = endSeconds;
        }
    }

    /**
     * Describes the finished file. The MIME type comes only from the requested format: mp3 maps to
     * audio/mpeg and anything else to video/mp4.
     */
    public static final class Result {
        public final File file;
        public final String title;
        public final String extension;
        public final String mimeType;

        Result(@NonNull File file, @NonNull Request request) {
            this.file = file;
            this.title = request.title;
            this.extension = request.format;
            this.mimeType = "mp3".equals(extension) ? "audio/mpeg" : "video/mp4";
        }
    }

    /**
     * percent and eta are -1 for status-only messages such as stage changes; line carries either
     * that status text or a raw extractor output line.
     */
    public interface ProgressListener {
        void onProgress(float percent, long etaSeconds, @NonNull String line);
    }

    /**
     * Guards initialized so that concurrent first calls to initialize run the install and the
     * library setup once.
     */
    private static final Object INIT_LOCK = new Object();
    private static boolean initialized;
    /**
     * Maps a running job or inspect id to its cancellation flag. begin inserts with putIfAbsent,
     * so a second concurrent call with the same id fails, and each finally block removes the entry
     * only while it still maps to that call's own flag.
     */
    private static final Map<String, AtomicBoolean> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Holds local FFmpeg trim processes keyed by job id so that cancel can kill them;
     * trimLocalFile removes its entry when the process ends.
     */
    private static final Map<String, Process> LOCAL_FFMPEG = new ConcurrentHashMap<>();

    private final Context context;
    private final YouTubeCookieStore cookieStore;

    public NativeMediaEngine(@NonNull Context context) {
        // Keeping the application context means the engine holds no reference to the caller's
        // component.
        this.context = context.getApplicationContext();
        this.cookieStore = new YouTubeCookieStore(this.context);
    }

    /**
     * Installs the packaged extractor before initializing FFmpeg and YoutubeDL. The flag is set
     * only after all three succeed, so a failure makes the next call retry the whole sequence.
     */
    public void initialize() throws Exception {
        synchronized (INIT_LOCK) {
            if (initialized) return;
            installPackagedExtractor();
            FFmpeg.getInstance().init(context);
            YoutubeDL.getInstance().init(context);
            initialized = true;
        }
    }

    @NonNull
    public JSONObject inspect(@NonNull String url) throws Exception {
        // Generates a unique id per call so the inspect is still tracked in ACTIVE.
        return inspect(url, "inspect-" + UUID.randomUUID());
    }

    @NonNull
    public JSONObject inspect(@NonNull String url, @NonNull String processId) throws Exception {
        String normalizedUrl = normalizeUrl(url);
        AtomicBoolean cancelled = begin(processId);
        try {
            initialize();
            checkCancelled(cancelled);
            // The retry preparation does nothing here because inspect writes no files that a retry
            // would need to clear.
            YoutubeDLResponse response = withYouTubeFallback(normalizedUrl, cancelled,
                    client -> inspectAttempt(normalizedUrl, processId, cancelled, client),
                    client -> { });
            checkCancelled(cancelled);
            // The output is the single JSON line printed by INFO_TEMPLATE. Formats are merged into
            // the metadata object so that addFormats can read both from one object.
            JSONObject data = new JSONObject(response.getOut().trim());
            JSONObject source = data.getJSONObject("metadata");
            JSONArray formats = data.optJSONArray("formats");
            if (formats != null && formats.length() > 0) source.put("formats", formats);
            // Live sources are rejected before any result is built.
            if (source.optBoolean("is_live") || "is_live".equals(source.optString("live_status"))) {
                throw new IOException(
                        "Live broadcasts cannot be clipped until the broadcast finishes.");
            }
            JSONObject result = new JSONObject();
            result.put("id", source.optString("id"));
            result.put("title", source.optString("title", "Untitled video"));
            result.put("url", normalizedUrl);
            result.put("thumbnail", source.optString("thumbnail"));
            // A missing, negative or non-finite duration is reported as 0.
            double duration = source.optDouble("duration", 0);
            result.put("duration", Double.isFinite(duration) ? Math.max(0, duration) : 0);
            result.put("uploader", source.optString("uploader"));
            result.put("extractor", source.optString("extractor"));
            addFormats(result, source);
            return result;
        } catch (YoutubeDL.CanceledException e) {
            throw new CancelledException();
        } catch (YoutubeDLException e) {
            throw new IOException(sessionError(normalizedUrl, e.getMessage()), e);
        } finally {
            ACTIVE.remove(processId, cancelled);
        }
    }

    @NonNull
    public Result download(@NonNull Request request, ProgressListener listener) throws Exception {
        AtomicBoolean cancelled = begin(request.jobId);
        try {
            report(listener, -1, -1, "Preparing on-device engine");
            initialize();
            checkCancelled(cancelled);
            File dir = workDirectory(request.jobId);
            // The directory is per job id and remains after return until cleanup deletes it.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Could not create the phone's download folder.");
            report(listener, -1, -1, "Connecting directly to the video source");
            try {
                downloadWithFallback(request, dir, cancelled, listener);
            } catch (IOException e) {
                // A section download that failed in FFmpeg is retried as a full
                // download followed by a local trim.
                if ((request.startSeconds <= 0 && request.endSeconds <= 0)
                        || !e.getMessage().toLowerCase(Locale.US).contains("ffmpeg")) {
                    throw e;
                }
                checkCancelled(cancelled);
                report(listener, -1, -1,
                        "Source requires a full download before on-device trimming");
                // The full source goes into a source subfolder so that its media file does not
                // collide with the clip written to the job directory.
                File source = new File(dir, "source");
                if (!source.isDirectory() && !source.mkdirs())
                    throw new IOException("Could not prepare the local clip.");
                // This is the same request with start and end set to 0, so buildDownloadRequest
                // adds no section options.
                downloadWithFallback(new Request(request.jobId, request.url,
                        request.title, request.format, request.height, request.fps, 0, 0),
                        source, cancelled, listener);
                // The clip is written to the same media.<format> path a successful section
                // download produces, so the check below covers both routes.
                trimLocalFile(request, new File(source, "media." + request.format),
                        new File(dir, "media." + request.format), cancelled, listener);
            }
            checkCancelled(cancelled);
            File file = new File(dir, "media." + request.format);
            // yt-dlp names its output media.%(ext)s. The MP4 merge and recode options, or the MP3
            // audio extraction, are what give the file this extension.
            if (!file.isFile() || file.length() == 0)
                throw new IOException("The source did not produce a playable "
                        + request.format.toUpperCase(Locale.US) + " file.");
            report(listener, 100, 0, "Saving to Downloads/ZennoNia");
            return new Result(file, request);
        } catch (YoutubeDL.CanceledException e) {
            throw new CancelledException();
        } catch (IOException e) {
            // Every IOException, including those thrown above, is re-wrapped with a message mapped
            // by sessionError.
            throw new IOException(sessionError(request.url, e.getMessage()), e);
        } finally {
            ACTIVE.remove(request.jobId, cancelled);
        }
    }

    /**
     * The flag is set first so running loops see it, then job processes, the library's process and
     * the local FFmpeg process are killed. A null id names no process and is ignored.
     */
    public void cancel(@Nullable String processId) {
        if (processId == null) return;
        // Even when no flag is registered for the id, the process kills below still run.
        AtomicBoolean cancelled = ACTIVE.get(processId);
        if (cancelled != null) cancelled.set(true);
        // Kills the python or ffmpeg processes whose command lines contain this job's directory,
        // in addition to the process tracked by the library.
        stopJobProcesses(processId);
        YoutubeDL.getInstance().destroyProcessById(processId);
        Process local = LOCAL_FFMPEG.get(processId);
        if (local != null) local.destroyForcibly();
    }

    public void cleanup(@Nullable String processId) {
        // Ids outside the Request id pattern are ignored, so only a single segment under
        // native-downloads is ever deleted.
        if (processId == null || !processId.matches("[a-zA-Z0-9_-]{1,100}")) return;
        deleteTree(workDirectory(processId));
    }

    @NonNull
    public static String normalizeUrl(@Nullable String raw) {
        if (raw == null || raw.trim().isEmpty())
            throw new IllegalArgumentException("Paste a video link first.");
        String text = raw.trim();
        if (text.length() > 8192 || text.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("This video link is invalid.");
        try {
            URI uri = new URI(text);
            String scheme = uri.getScheme();
            if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    || uri.getHost() == null || uri.getUserInfo() != null)
                throw new IllegalArgumentException("Use a complete https:// or http:// video link.");
            return uri.toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("This video link is invalid.", e);
        }
    }

    @NonNull
    private static YoutubeDLRequest baseRequest(@NonNull String url) {
        YoutubeDLRequest request = new YoutubeDLRequest(url);
        request.addOption("--ignore-config");
        request.addOption("--no-playlist");
        request.addOption("--no-colors");
        request.addOption("--socket-timeout", 30);
        request.addOption("--retries", 5);
        request.addOption("--fragment-retries", 5);
        request.addOption("--extractor-retries", 3);
        return request;
    }

    @VisibleForTesting
    @NonNull
    static YoutubeDLRequest buildInspectRequest(@NonNull String url) {
        return buildInspectRequest(url, null);
    }

    @VisibleForTesting
    @NonNull
    static YoutubeDLRequest buildInspectRequest(@NonNull String url, @Nullable String youtubeClient) {
        // A null youtubeClient leaves the default client. Otherwise the value is one of
        // YOUTUBE_GUEST_FALLBACKS, passed in by the fallback loop.
        YoutubeDLRequest request = baseRequest(url);
        addYouTubeClient(request, youtubeClient);
        // Together with --print, this makes yt-dlp emit only the template JSON on stdout.
        request.addOption("--skip-download");
        request.addOption("--print", INFO_TEMPLATE);
        return request;
    }

    @VisibleForTesting
    @NonNull
    static YoutubeDLRequest buildDownloadRequest(@NonNull Request request, @NonNull File directory) {
        return buildDownloadRequest(request, directory, null);
    }

    @VisibleForTesting
    @NonNull
    static YoutubeDLRequest buildDownloadRequest(@NonNull Request request, @NonNull File directory,
                                                 @Nullable String youtubeClient) {
        // Builds the command for one download attempt into directory. The output template
        // media.%(ext)s is why download and clearDownloadAttempt look for files named media.*.
        YoutubeDLRequest command = baseRequest(request.url);
        addYouTubeClient(command, youtubeClient);
        // Puts each progress update on its own line, and the execute callback receives the output
        // line by line.
        command.addOption("--newline");
        command.addOption("--progress");
        command.addOption("--no-simulate");
        // --continue resumes partial files, which is why downloadWithFallback deletes media.*
        // files before retrying with another client.
        command.addOption("--continue");
        command.addOption("--no-mtime");
        command.addOption("--concurrent-fragments", 4);
        command.addOption("-o", new File(directory, "media.%(ext)s").getAbsolutePath());

        if ("mp3".equals(request.format)) {
            command.addOption("-f", "bestaudio/best");
            command.addOption("--extract-audio");
            command.addOption("--audio-format", "mp3");
            command.addOption("--audio-quality", "0");
        } else {
            // The ? in height<=? lets formats with an unknown height pass the filter. Example:
            // height 720 and fps 30 give
            // bestvideo[ext=mp4][height<=?720][fps<=?30]+bestaudio[ext=m4a] first, then looser
            // selectors down to best[height<=?720][fps<=?30].
            String height = request.height > 0 ? "[height<=?" + request.height + "]" : "";
            String fps = request.fps > 0 ? "[fps<=?" + request.fps + "]" : "";
            command.addOption("-f", "bestvideo[ext=mp4]" + height + fps
                    + "+bestaudio[ext=m4a]/best[ext=mp4]" + height + fps
                    + "/bestvideo" + height + fps + "+bestaudio/best" + height + fps);
            command.addOption("--merge-output-format", "mp4");
            // Re-encode the result to H.264/AAC MP4.
            command.addOption("--recode-video", "mp4");
            // These postprocessor args make the recode use libx264 at CRF 20 with AAC audio, and
            // faststart puts the index at the head of the file.
            command.addOption("--postprocessor-args", "VideoConvertor+ffmpeg_o:"
                    + "-c:v libx264 -preset fast -crf 20 -c:a aac -movflags +faststart");
        }
        // Any positive start or end turns on section download. Example: start 12.5 with end 0
        // gives *12.500-inf, and start 0 with end 30 gives *0.000-30.000.
        if (request.startSeconds > 0 || request.endSeconds > 0) {
            String end = request.endSeconds > 0 ? seconds(request.endSeconds) : "inf";
            command.addOption("--download-sections",
                    "*" + seconds(request.startSeconds) + "-" + end);
            // Keyframes are forced at the cut points so the clip starts exactly there rather than
            // at the nearest earlier keyframe.
            command.addOption("--force-keyframes-at-cuts");
            if ("mp4".equals(request.format)) {
                // Section downloads run through the ffmpeg downloader, so these args encode an MP4
                // section with the same codecs as the full recode.
                command.addOption("--downloader-args", "ffmpeg:-c:v libx264 -preset fast "
                        + "-crf 20 -c:a aac -movflags +faststart");
            }
        }
        return command;
    }

    @NonNull
    private static String seconds(double value) {
        // Locale.US keeps the decimal separator a dot on any device, and three decimals give
        // millisecond precision.
        return String.format(Locale.US, "%.3f", value);
    }

    static void addSession(@NonNull YoutubeDLRequest request, @NonNull YouTubeCookieStore.CookieLease lease) {
        // The cookie file is added only when the lease holds one; otherwise the request carries no
        // cookies option.
        if (lease.file != null) request.addOption("--cookies", lease.file.getAbsolutePath());
    }

    private static void addYouTubeClient(@NonNull YoutubeDLRequest request,
                                         @Nullable String youtubeClient) {
        if (youtubeClient != null) {
            request.addOption("--extractor-args", "youtube:player_client=" + youtubeClient);
        }
    }

    @NonNull
    private YoutubeDLResponse inspectAttempt(@NonNull String url, @NonNull String processId,
                                             @NonNull AtomicBoolean cancelled,
                                             @Nullable String youtubeClient) throws Exception {
        YoutubeDLRequest request = buildInspectRequest(url, youtubeClient);
        try (YouTubeCookieStore.CookieLease lease =
                     cookieStore.leaseForUrl(youtubeClient == null ? url : null)) {
            addSession(request, lease);
            // This callback runs on each output line and kills the process once the cancel flag is
            // set.
            return YoutubeDL.getInstance().execute(request, processId, (progress, eta, line) -> {
                if (cancelled.get()) YoutubeDL.getInstance().destroyProcessById(processId);
                return kotlin.Unit.INSTANCE;
            });
        }
    }

    /**
     * Runs download attempts through withYouTubeFallback. Before each guest-client retry, the
     * staged media.* files are deleted and a status line is reported.
     */
    private void downloadWithFallback(@NonNull Request request, @NonNull File directory,
                                      @NonNull AtomicBoolean cancelled,
                                      ProgressListener listener) throws Exception {
        withYouTubeFallback(request.url, cancelled,
                youtubeClient -> {
                    YoutubeDLRequest download = buildDownloadRequest(request, directory,
                            youtubeClient);
                    try (YouTubeCookieStore.CookieLease lease = cookieStore.leaseForUrl(
                            youtubeClient == null ? request.url : null)) {
                        addSession(download, lease);
                        runDownloader(download, request.jobId, cancelled, listener);
                    }
                    return null;
                },
                youtubeClient -> {
                    clearDownloadAttempt(directory);
                    report(listener, -1, -1,
                            "Retrying public YouTube playback without a login session");
                });
    }

    @VisibleForTesting
    interface SourceAttempt<T> {
        T run(@Nullable String youtubeClient) throws Exception;
    }

    @VisibleForTesting
    interface RetryPreparation {
        void prepare(@Nullable String youtubeClient) throws Exception;
    }

    @VisibleForTesting
    static <T> T withYouTubeFallback(@NonNull String url, @NonNull AtomicBoolean cancelled,
                                     @NonNull SourceAttempt<T> attempt,
                                     @NonNull RetryPreparation prepareRetry) throws Exception {
        String client = null;
        int fallbackIndex = 0;
        while (true) {
            checkCancelled(cancelled);
            try {
                return attempt.run(client);
            } catch (IOException | YoutubeDLException e) {
                // Checked again after a failure so that a cancel during the attempt surfaces as
                // cancellation instead of as a retry or the underlying error.
                checkCancelled(cancelled);
                if (fallbackIndex >= YOUTUBE_GUEST_FALLBACKS.length
                        || !isYouTubeAccessFailure(url, e)) {
                    throw e;
                }
                client = YOUTUBE_GUEST_FALLBACKS[fallbackIndex++];
                // An exception from prepareRetry propagates out of the catch block and ends the
                // loop.
                prepareRetry.prepare(client);
            }
        }
    }

    @VisibleForTesting
    static boolean isYouTubeAccessFailure(@NonNull String url, @NonNull Throwable error) {
        if (!YouTubeCookieStore.isYouTubeUrl(url)) return false;
        StringBuilder text = new StringBuilder();
        Throwable cursor = error;
        while (cursor != null) {
            // A null message appends the text "null", which matches none of the phrases below.
            text.append(cursor.getMessage()).append('\n');
            cursor = cursor.getCause();
        }
        String value = text.toString().toLowerCase(Locale.US);
        // Private, members-only and age-restricted videos return false, so they are not retried
        // and sessionError can map them instead.
        if (value.contains("private video")
                || value.contains("video is private")
                || value.contains("members-only")
                || value.contains("age-restricted")
                || value.contains("confirm your age")) return false;
        return value.contains("http error 403")
                || value.contains("403 forbidden")
                || value.contains("not a bot")
                || value.contains("po token")
                || value.contains("requested format is not available")
                || value.contains("no video formats found")
                || value.contains("cookies are no longer valid");
    }

    @VisibleForTesting
    static void clearDownloadAttempt(@NonNull File directory) throws IOException {
        File[] staged = directory.listFiles((folder, name) -> name.startsWith("media."));
        if (staged == null) {
            throw new IOException("Could not inspect the local download staging folder.");
        }
        for (File file : staged) {
            if (!file.isFile() || !file.delete()) {
                throw new IOException("Could not reset the partial download before retrying.");
            }
        }
    }

    @VisibleForTesting
    @NonNull
    static String sessionError(@NonNull String url, @Nullable String raw) {
        String message = raw == null ? "The source could not be read. Check the link and connection."
                : raw;
        String lower = message.toLowerCase(Locale.US);
        if (YouTubeCookieStore.isYouTubeUrl(url)) {
            if (lower.contains("private video") || lower.contains("video is private")
                    || lower.contains("members-only")) {
                return "This YouTube video is private or members-only.";
            }
            if (lower.contains("age-restricted") || lower.contains("confirm your age")) {
                return "This video requires a YouTube account and cannot be downloaded "
                        + "anonymously.";
            }
            if (lower.contains("not a bot")) {
                return "YouTube temporarily blocked requests from this device. "
                        + "Try again later or update ZennoNia.";
            }
            if (lower.contains("http error 403") || lower.contains("403 forbidden")) {
                return "YouTube rejected this media request (403). Try again later or "
                        + "update ZennoNia.";
            }
            if (lower.contains("cookies are no longer valid")) {
                return "The optional YouTube session has expired. Remove or replace it in "
                        + "Settings > YouTube session.";
            }
            if (lower.contains("sign in") || lower.contains("login required")
                    || lower.contains("confirm your age")) {
                return "This video requires a YouTube account and cannot be downloaded "
                        + "anonymously.";
            }
        }
        return message;
    }

    /**
     * Executes one download with progress, keeping the last 8192 characters of output so that an
     * error without its own message can be explained from the log. A listener failure stops the
     * extractor and is reported in preference to the library error or cancel that results.
     */
    private void runDownloader(@NonNull YoutubeDLRequest request, @NonNull String processId,
                               @NonNull AtomicBoolean cancelled, ProgressListener listener)
            throws Exception {
        StringBuilder tail = new StringBuilder();
        AtomicReference<RuntimeException> progressError = new AtomicReference<>();
        try {
            YoutubeDL.getInstance().execute(request, processId, true, (progress, eta, line) -> {
                if (cancelled.get()) YoutubeDL.getInstance().destroyProcessById(processId);
                tail.append(line).append('\n');
                // Deleting from the front keeps only the most recent output.
                if (tail.length() > 8192) tail.delete(0, tail.length() - 8192);
                // After the first listener failure the listener is not called again while the
                // process is being killed.
                if (progressError.get() == null) {
                    try {
                        report(listener, progress, eta, line);
                    } catch (RuntimeException e) {
                        // Progress could not be reported: stop the extractor and
                        // fail the download once execute returns.
                        progressError.set(e);
                        stopJobProcesses(processId);
                        YoutubeDL.getInstance().destroyProcessById(processId);
                    }
                }
                return kotlin.Unit.INSTANCE;
            });
            // execute can also return normally after a listener failure, so that case is turned
            // into a failure here too.
            if (progressError.get() != null) throw progressFailure(progressError.get());
        } catch (YoutubeDL.CanceledException e) {
            if (progressError.get() != null) throw progressFailure(progressError.get());
            throw e;
        } catch (YoutubeDLException e) {
            if (progressError.get() != null) throw progressFailure(progressError.get());
            // A user cancel takes priority over the error text.
            checkCancelled(cancelled);
            String detail = e.getMessage();
            if (detail == null || detail.trim().isEmpty()) detail = tail.toString().trim();
            // Keeps the text from the last ERROR: marker onward, then at most its final 1200
            // characters. Example: a 3000-character log whose last marker starts "ERROR: Unable to
            // download" yields that line and anything after it.
            int error = detail.lastIndexOf("ERROR:");
            if (error >= 0) detail = detail.substring(error);
            if (detail.length() > 1200) detail = detail.substring(detail.length() - 1200);
            if (detail.isEmpty()) {
                detail = "The source could not be downloaded. Check the link and connection.";
            }
            throw new IOException(detail, e);
        }
    }

    @NonNull
    private static IOException progressFailure(@NonNull RuntimeException cause) {
        // Listener exceptions without a message become a storage hint.
        String detail = cause.getMessage();
        return new IOException(detail == null || detail.isEmpty()
                ? "Could not save download progress. Check this phone's free storage."
                : detail, cause);
    }

    /**
     * Re-encodes the requested span of a full download with the bundled ffmpeg into
     * trim-pending.<format>. It moves that file onto target only after a zero exit and a non-empty
     * output, so a failed trim leaves target untouched.
     */
    private void trimLocalFile(@NonNull Request request, @NonNull File source, @NonNull File target,
                               @NonNull AtomicBoolean cancelled,
                               ProgressListener listener) throws Exception {
        if (!source.isFile() || source.length() == 0) throw new IOException("The source download is empty.");
        checkCancelled(cancelled);
        // The pending file sits next to target in the job directory. Its path in the command line,
        // along with the source path, lets stopJobProcesses match this ffmpeg.
        File pending = new File(target.getParentFile(), "trim-pending." + request.format);
        ArrayList<String> command = new ArrayList<>();
        // With -ss placed after -i, ffmpeg seeks by decoding, which is slower but frame-accurate
        // at the start point.
        java.util.Collections.addAll(command,
                new File(context.getApplicationInfo().nativeLibraryDir, "libffmpeg.so").getAbsolutePath(),
                "-nostdin", "-hide_banner", "-y", "-i", source.getAbsolutePath(),
                "-ss", seconds(request.startSeconds));
        if (request.endSeconds > 0) {
            // -t takes the clip length, not the end time. Example: start 10 and end 25 give -t
            // 15.000.
            java.util.Collections.addAll(command, "-t",
                    seconds(request.endSeconds - request.startSeconds));
        }
        if ("mp3".equals(request.format)) {
            java.util.Collections.addAll(command, "-vn", "-c:a", "libmp3lame", "-q:a", "0");
        } else {
            // Maps only the first video stream and, if present, the first audio stream; the ?
            // keeps a missing audio stream from being an error.
            java.util.Collections.addAll(command,
                    "-map", "0:v:0", "-map", "0:a:0?", "-c:v", "libx264", "-preset", "fast",
                    "-crf", "20", "-c:a", "aac", "-movflags", "+faststart");
        }
        // -progress pipe:1 writes key=value progress lines to stdout, which is merged with stderr
        // and read below.
        java.util.Collections.addAll(command, "-progress", "pipe:1", "-nostats",
                pending.getAbsolutePath());

        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        File installRoot = new File(context.getNoBackupFilesDir(), "youtubedl-android/packages");
        // ffmpeg is started here outside the library, so the library search path is set by hand:
        // the library's installed ffmpeg and python lib folders plus the app's native library dir.
        builder.environment().put("LD_LIBRARY_PATH",
                new File(installRoot, "ffmpeg/usr/lib").getAbsolutePath() + ":"
                        + new File(installRoot, "python/usr/lib").getAbsolutePath() + ":"
                        + context.getApplicationInfo().nativeLibraryDir);
        builder.environment().put("TMPDIR", context.getCacheDir().getAbsolutePath());
        Process process = builder.start();
        // Registered right after start so that cancel can destroy the process before its first
        // output line.
        LOCAL_FFMPEG.put(request.jobId, process);
        StringBuilder output = new StringBuilder();
        try {
            checkCancelled(cancelled);
            report(listener, -1, -1, "Trimming with FFmpeg on this phone");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    checkCancelled(cancelled);
                    output.append(line).append('\n');
                    // Keeps the last 2000 characters for the failure message.
                    if (output.length() > 2000) output.delete(0, output.length() - 2000);
                    // Percent is computed only when the clip length is known. Example:
                    // out_time_us=7500000 for a 15 s clip gives 50; values are capped at 99.
                    if (line.startsWith("out_time_us=") && request.endSeconds > 0) {
                        try {
                            double micros = Double.parseDouble(line.substring("out_time_us=".length()));
                            float percent = (float) Math.min(99, micros / 1_000_000.0 * 100
                                    / (request.endSeconds - request.startSeconds));
                            report(listener, Math.max(0, percent), -1,
                                    "Trimming with FFmpeg on this phone");
                        } catch (NumberFormatException ignored) { }
                    }
                }
            }
            // The output is read to end of stream before waitFor, so the merged pipe is drained
            // while ffmpeg runs.
            int exit = process.waitFor();
            checkCancelled(cancelled);
            if (exit != 0) throw new IOException("On-device FFmpeg trimming failed: " + output);
            if (!pending.isFile() || pending.length() == 0)
                throw new IOException("The local clip is empty.");
            java.nio.file.Files.move(pending.toPath(), target.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // This finally block runs on success, error and cancel. It unregisters the process
            // only while it is still this one, kills it if it is alive, and removes any leftover
            // pending file; after a successful move that file no longer exists.
            LOCAL_FFMPEG.remove(request.jobId, process);
            if (process.isAlive()) process.destroyForcibly();
            pending.delete();
        }
    }

    /**
     * Writes the raw format list and a deduplicated list of video choices keyed by height and
     * rounded frame rate, sorted highest first, plus the distinct heights and positive frame rates
     * in descending order. It skips entries without video, image or mhtml entries, DRM formats,
     * and entries with no positive height. Example: 1080p at 59.94 and at 60 fps both become token
     * video:1080:60, labelled 1080p · 60 fps.
     */
    private static void addFormats(@NonNull JSONObject target, @NonNull JSONObject info) throws Exception {
        JSONArray formats = info.optJSONArray("formats");
        // A source without a formats array is treated as one format built from the metadata
        // itself.
        if (formats == null) formats = new JSONArray().put(info);
        target.put("raw_formats", formats);
        Map<String, JSONObject> unique = new HashMap<>();
        Set<Integer> heights = new HashSet<>();
        Set<Integer> rates = new HashSet<>();
        for (int i = 0; i < formats.length(); i++) {
            JSONObject format = formats.optJSONObject(i);
            if (format == null || "none".equals(format.optString("vcodec"))
                    || "images".equals(format.optString("vcodec"))
                    || "mhtml".equals(format.optString("protocol"))
                    || format.optBoolean("has_drm")) continue;
            int height = format.optInt("height", 0);
            if (height <= 0) continue;
            double rawRate = format.optDouble("fps", 0);
            int rate = Double.isFinite(rawRate) ? (int) Math.round(rawRate) : 0;
            String token = "video:" + height + ":" + rate;
            JSONObject item = new JSONObject();
            item.put("token", token);
            item.put("height", height);
            item.put("width", format.optInt("width", 0));
            item.put("fps", rate);
            item.put("ext", "mp4");
            // The frame rate appears in the label only above 30 fps, so 720p at 30 fps is labelled
            // just 720p.
            item.put("label", height + "p" + (rate > 30 ? " · " + rate + " fps" : ""));
            // A later format with the same token replaces an earlier one, so the kept width is
            // that of the last match.
            unique.put(token, item);
            heights.add(height);
            if (rate > 0) rates.add(rate);
        }
        List<JSONObject> sorted = new ArrayList<>(unique.values());
        // reversed applies to the combined comparator, so both height and fps sort in descending
        // order.
        sorted.sort(Comparator.comparingInt((JSONObject item) -> item.optInt("height"))
                .thenComparingInt(item -> item.optInt("fps")).reversed());
        JSONArray compatibleFormats = new JSONArray();
        for (JSONObject item : sorted) compatibleFormats.put(item);
        target.put("formats", compatibleFormats);
        List<Integer> qualities = new ArrayList<>(heights);
        List<Integer> frameRates = new ArrayList<>(rates);
        qualities.sort(Collections.reverseOrder());
        frameRates.sort(Collections.reverseOrder());
        target.put("available_qualities", new JSONArray(qualities));
        target.put("available_fps", new JSONArray(frameRates));
    }

    /**
     * Copies the extractor stored as a raw resource to a staging file and syncs it to disk. The
     * installed copy is replaced only when it is missing or its SHA-256 differs, so an unchanged
     * extractor is not rewritten. Deleting the staging file is attempted on every path.
     */
    private void installPackagedExtractor() throws Exception {
        File directory = new File(context.getNoBackupFilesDir(), "youtubedl-android/yt-dlp");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Could not initialize the on-device extractor.");
        File destination = new File(directory, "yt-dlp");
        File staged = new File(directory, "yt-dlp.apk-new");
        try (InputStream input = context.getResources().openRawResource(R.raw.ytdlp);
             FileOutputStream output = new FileOutputStream(staged)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            // sync forces the bytes to storage before the file is hashed and moved.
            output.getFD().sync();
        } catch (Throwable e) {
            staged.delete();
            throw e;
        }

        try {
            // When the installed file is missing, hashing is skipped and the move happens
            // directly.
            if (!destination.isFile()
                    || !MessageDigest.isEqual(sha256(destination), sha256(staged))) {
                java.nio.file.Files.move(staged.toPath(), destination.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable e) {
            staged.delete();
            throw e;
        }
        staged.delete();
    }

    @NonNull
    private static byte[] sha256(@NonNull File file) throws Exception {
        // Reads the file in 64 KiB chunks, so it is never held in memory whole.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return digest.digest();
    }

    @NonNull
    private File workDirectory(@NonNull String processId) {
        // The same path is matched by stopJobProcesses and deleted by cleanup.
        return new File(context.getNoBackupFilesDir(), "native-downloads/" + processId);
    }

    /**
     * Scans /proc for processes whose first argument is the app's bundled libpython.so or
     * libffmpeg.so and whose command line mentions this job's directory, and kills them.
     * Unreadable entries and kill failures are ignored.
     */
    private void stopJobProcesses(@Nullable String processId) {
        if (processId == null || !processId.matches("[a-zA-Z0-9_-]{1,100}")) return;
        File[] processes = new File("/proc").listFiles();
        if (processes == null) return;
        String jobDirectory = workDirectory(processId).getAbsolutePath() + "/";
        String nativeDirectory = context.getApplicationInfo().nativeLibraryDir + "/";
        for (File processDirectory : processes) {
            if (!processDirectory.getName().matches("[0-9]+")) continue;
            try {
                byte[] bytes = java.nio.file.Files.readAllBytes(
                        new File(processDirectory, "cmdline").toPath());
                String command = new String(bytes, StandardCharsets.UTF_8);
                // cmdline separates arguments with NUL bytes, so the trailing \0 requires the
                // exact executable path as the first argument. The trailing slash on jobDirectory
                // keeps job abc from matching job abc2.
                if ((command.startsWith(nativeDirectory + "libpython.so\0")
                        || command.startsWith(nativeDirectory + "libffmpeg.so\0"))
                        && command.contains(jobDirectory)) {
                    android.os.Process.killProcess(Integer.parseInt(processDirectory.getName()));
                }
            } catch (Exception ignored) { }
        }
    }

    @NonNull
    private static AtomicBoolean begin(@Nullable String processId) {
        if (processId == null || processId.isEmpty())
            throw new IllegalArgumentException("Missing process identifier.");
        AtomicBoolean flag = new AtomicBoolean(false);
        if (ACTIVE.putIfAbsent(processId, flag) != null)
            throw new IllegalStateException("This download is already running.");
        return flag;
    }

    /**
     * Checks the cancel flag first, then the thread's interrupt status without clearing it.
     */
    private static void checkCancelled(@NonNull AtomicBoolean cancelled)
            throws CancelledException, InterruptedException {
        if (cancelled.get()) throw new CancelledException();
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }

    private static void report(ProgressListener listener, float progress, long eta,
                               @NonNull String line) {
        if (listener != null) listener.onProgress(progress, eta, line);
    }

    /**
     * Deletes children before the directory itself, since a non-empty directory cannot be deleted;
     * failures go unreported.
     */
    private static void deleteTree(@NonNull File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
