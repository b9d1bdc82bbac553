/*
 * Runs download jobs one after another in a foreground service with a single worker thread.
 * enqueue and resume write a queued job and start the service, and each start submits a loop that
 * claims jobs through claimNext and runs each one through the media engine and then MediaExporter.
 * Pause and cancel go through stop, which writes the new status under LOCK. For the running job,
 * stop also records the request in STOPS and asks the engine to cancel. While an id is in STOPS,
 * transition drops the worker's writes for it, and the finally block of run clears that entry and
 * runningId.
 */
package com.zennonia.android.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zennonia.android.MainActivity;
import com.zennonia.android.R;
import com.zennonia.android.media.NativeMediaEngine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Runs the queued jobs of JobStore one at a time, oldest first, in the foreground with a
 * notification, and stops itself when none is left.
 */
public final class NativeDownloadService extends Service {
    private static final String CHANNEL = "downloads";
    private static final int NOTIFICATION = 1;
    /**
     * Matches a quality such as "video:1080:30", which gives 1080 and 30 as the two numbers of the
     * request. Any other quality gives 0 for both.
     */
    private static final Pattern VIDEO_QUALITY = Pattern.compile("video:([0-9]{1,5}):([0-9]{1,3})");
    /** Guards every status change, so a pause or cancel is never overwritten by the worker. */
    private static final Object LOCK = new Object();
    /** The status that pause or cancel asked of the running job, by job id. */
    private static final Map<String, String> STOPS = new ConcurrentHashMap<>();
    /**
     * Holds the id of the job the worker is executing, or null between jobs. It is written only
     * under LOCK, so stop's check against it cannot interleave with a claim or a job's end.
     */
    private static volatile String runningId;
    /**
     * Return codes of stop. cancel checks for STOPPED to know that it must remove the work folder
     * itself.
     */
    private static final int UNCHANGED = 0;
    private static final int STOPPED = 1;
    private static final int RUNNING = 2;

    /**
     * A single thread runs jobs strictly one at a time. Each start submits another loop, and a
     * later loop finds the queue empty when an earlier one has already drained it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private JobStore store;
    private NativeMediaEngine engine;
    /**
     * -2 differs from -1 (indeterminate) and from every rounded percent, so the first showProgress
     * of a job always posts.
     */
    private int lastPercent = -2;

    /**
     * Missing fields fall back to their defaults. The destination is taken from the store now, so
     * a later change of folder does not move this job.
     */
    public static String enqueue(Context context, JSONObject body) {
        JobStore store = JobStore.get(context);
        String id = store.create(JobStore.json("url", body.optString("url"),
                "title", body.optString("title", "ZennoNia clip"),
                "quality", body.optString("quality", "best"),
                "duration", body.optDouble("duration", 0),
                "startSeconds", body.optDouble("startSeconds", 0),
                "endSeconds", body.optDouble("endSeconds", 0),
                "destinationUri", store.getDestinationUri()));
        // Starts the service only after the job exists, so the worker's claim can find it.
        start(context);
        return id;
    }

    public static void pause(Context context, String id) {
        stop(context, id, "paused", "Paused.");
    }

    public static void resume(Context context, String id) {
        JobStore store = JobStore.get(context);
        synchronized (LOCK) {
            JSONObject job = store.find(id);
            // Only a paused job can resume; anything else returns without starting the service.
            if (job == null || !"paused".equals(job.optString("status"))) return;
            store.update(id, "status", "queued", "message", "Queued on this phone.");
        }
        start(context);
    }

    public static void cancel(Context context, String id) {
        // A job that is not running has no process left to stop, so its work folder goes now;
        // the worker removes the folder of a running one once its processes have ended.
        if (stop(context, id, "cancelled", "Download cancelled.") == STOPPED) new NativeMediaEngine(context).cleanup(id);
    }

    /** Returns UNCHANGED, STOPPED for a job that was not running, or RUNNING. */
    private static int stop(Context context, String id, String status, String message) {
        JobStore store = JobStore.get(context);
        synchronized (LOCK) {
            JSONObject job = store.find(id);
            if (job == null) return UNCHANGED;
            String current = job.optString("status");
            // An active status, as JobStore.active judges it, may be paused or cancelled, and a
            // paused job may also be cancelled. For example, pausing a paused job returns
            // UNCHANGED.
            boolean stoppable = JobStore.active(current) || ("cancelled".equals(status) && "paused".equals(current));
            if (!stoppable) return UNCHANGED;
            store.update(id, "status", status, "message", message);
            // A job that is not running needs only its status written, so STOPS and the engine are
            // left alone.
            if (!id.equals(runningId)) return STOPPED;
            // Recorded under LOCK before the engine is told to cancel, so any later transition of
            // the worker for this id is dropped.
            STOPS.put(id, status);
        }
        // After cancellation the worker lands in the CancelledException or InterruptedException
        // catch, which writes nothing.
        new NativeMediaEngine(context).cancel(id);
        return RUNNING;
    }

    private static void start(Context context) {
        // A service started this way must call startForeground soon, which onStartCommand does
        // before anything else.
        context.startForegroundService(new Intent(context, NativeDownloadService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = JobStore.get(this);
        engine = new NativeMediaEngine(this);
        // Low importance keeps the frequent progress updates silent.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before work is queued. A percent of -1 shows an indeterminate bar.
        startForeground(NOTIFICATION, notification("ZennoNia", "Preparing downloads on this phone.", -1),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // Once no queued job is left, the loop posts stopSelf back to the main thread.
        worker.execute(() -> {
            JSONObject job;
            while ((job = claimNext()) != null) run(job);
            // stopSelf(startId) keeps the service when a later start has queued more work.
            handler.post(() -> stopSelf(startId));
        });
        // Not restarted after the process is killed; queued jobs wait for the next start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        // shutdown does not interrupt a job already running; it only refuses new loops.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Picking the job, setting runningId and marking it initializing happen in one LOCK section,
     * so a stop can never see a claimed job as not running.
     */
    private JSONObject claimNext() {
        synchronized (LOCK) {
            JSONObject job = store.nextQueued();
            if (job == null) return null;
            runningId = job.optString("id");
            store.update(runningId, "status", "initializing", "message", "Preparing on this phone.");
            return job;
        }
    }

    private void run(JSONObject job) {
        String id = job.optString("id");
        String title = job.optString("title", "ZennoNia clip");
        // Resets the throttle so the first progress of this job is shown even if it matches the
        // last job's final percent.
        lastPercent = -2;
        try {
            String quality = job.optString("quality", "best");
            Matcher video = VIDEO_QUALITY.matcher(quality);
            boolean sized = video.matches();
            // "audio" gives mp3 and any other quality gives mp4. For example, "best" gives mp4
            // with 0 and 0.
            NativeMediaEngine.Request request = new NativeMediaEngine.Request(id, job.optString("url"), title,
                    "audio".equals(quality) ? "mp3" : "mp4",
                    sized ? Integer.parseInt(video.group(1)) : 0, sized ? Integer.parseInt(video.group(2)) : 0,
                    job.optDouble("startSeconds", 0), job.optDouble("endSeconds", 0));
            // Each progress report updates both the job and the notification. Once the job is
            // stopped, transition ignores the status write.
            NativeMediaEngine.Result result = engine.download(request, (percent, eta, line) -> {
                transition(id, "status", "downloading", "progress", percent, "message", line);
                showProgress(title, line, percent);
            });
            transition(id, "status", "saving", "message", "Saving on this phone.");
            showProgress(title, "Saving on this phone.", -1);
            // The exporter gets a check that turns true once pause or cancel has been requested
            // for this id.
            Uri output = MediaExporter.save(this, store, job, result, () -> STOPS.containsKey(id));
            // Clears pendingUri to an empty string as the job completes.
            transition(id, "status", "done", "progress", 100, "outputUri", output.toString(),
                    "bytes", result.file.length(), "completedAt", System.currentTimeMillis(),
                    "message", "Saved on this phone.", "pendingUri", "");
            engine.cleanup(id);
        } catch (NativeMediaEngine.CancelledException | InterruptedException stopped) {
            // pause or cancel has already written the job's status.
        } catch (Exception error) {
            // A null or blank exception message falls back to the generic text.
            String message = error.getMessage();
            transition(id, "status", "error", "message",
                    message == null || message.trim().isEmpty() ? "The download failed. Please try again." : message);
        } finally {
            // After runningId is cleared, a later stop treats this id as not running. STOPS.remove
            // both clears the entry and returns what was requested: only a cancel removes the work
            // folder, so a paused job keeps its partial files.
            synchronized (LOCK) {
                runningId = null;
                if ("cancelled".equals(STOPS.remove(id))) engine.cleanup(id);
            }
        }
    }

    /** Changes the running job unless pause or cancel has stopped it. */
    private void transition(String id, Object... values) {
        synchronized (LOCK) {
            // While the id is in STOPS, the update is dropped silently.
            if (!STOPS.containsKey(id)) store.update(id, values);
        }
    }

    private void showProgress(String title, String text, float percent) {
        // For example, 42.6 rounds to 43, and any negative value becomes -1. A repeated rounded
        // value posts nothing, which limits notification updates to one per percent.
        int rounded = percent < 0 ? -1 : Math.round(percent);
        if (rounded == lastPercent) return;
        lastPercent = rounded;
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(title, text, rounded));
    }

    private Notification notification(String title, String text, int percent) {
        // DownloadTest checks that this intent brings the app to its downloads view.
        Intent open = new Intent(this, MainActivity.class).putExtra("showDownloads", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setProgress(100, Math.max(0, percent), percent < 0)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }
}
