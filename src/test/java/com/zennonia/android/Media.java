/*
 * Local HTTP server for the download tests, bound to loopback on a free port. It serves a clip
 * made once by ffmpeg and shared across instances, a JSON-LD page that points at it, and honours
 * open-ended byte ranges. Under /slow/ the clip is sent slowly enough to pause or cancel
 * mid-download. probe copies a saved content URI to a temp file and reports ffprobe's stream and
 * duration lines.
 */
package com.zennonia.android;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Serves, from this machine, a 4-second clip that FFmpeg makes: /clip.mp4, the same file slowly
 * under /slow/clip.mp4, /page.html, a page that describes it in JSON-LD, and /hang, which
 * answers nothing for a minute.
 */
public final class Media implements AutoCloseable {
    /**
     * Static, so ffmpeg runs at most once per test JVM.
     */
    private static byte[] clip;
    private final HttpServer server;

    public Media() throws Exception {
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                // After the sleep, /hang matches neither served path and gets 404 if the client is
                // still there.
                if (path.equals("/hang")) Thread.sleep(60_000);
                if (!path.equals("/page.html") && !path.endsWith("/clip.mp4")) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = path.equals("/page.html") ? page().getBytes(StandardCharsets.UTF_8) : clip();
                int start = 0;
                String range = exchange.getRequestHeaders().getFirst("Range");
                // Only the "bytes=N-" form moves the start.
                if (range != null && range.matches("bytes=[0-9]+-")) {
                    // For example, "bytes=1000-" on a 5000-byte body gives start 1000 and
                    // Content-Range "bytes 1000-4999/5000". The start is capped at the body
                    // length.
                    start = Math.min(body.length, Integer.parseInt(range.substring(6, range.length() - 1)));
                    exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
                }
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "video/mp4");
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - start);
                OutputStream output = exchange.getResponseBody();
                boolean slow = path.startsWith("/slow/");
                // Sends 4096-byte chunks; under /slow/ each chunk is followed by a 400 ms sleep.
                for (int i = start; i < body.length; i += 4096) {
                    output.write(body, i, Math.min(4096, body.length - i));
                    output.flush();
                    if (slow) Thread.sleep(400);
                }
            } catch (Exception ignored) {
                // The client went away.
            }
        });
        // A cached pool keeps a hanging or slow exchange from blocking other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String page() {
        return "<html><head><title>Test clip</title><script type=\"application/ld+json\">"
            + "{\"@context\":\"https://schema.org\",\"@type\":\"VideoObject\",\"name\":\"Test clip\","
            + "\"duration\":\"PT4S\",\"contentUrl\":\"" + url("/clip.mp4") + "\"}</script></head><body></body></html>";
    }

    /**
     * Synchronized so concurrent first requests do not start ffmpeg twice.
     */
    static synchronized byte[] clip() throws Exception {
        if (clip == null) {
            File file = File.createTempFile("clip", ".mp4");
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=frequency=440", "-t", "4",
                "-c:v", "libx264", "-c:a", "aac", "-shortest", file.getAbsolutePath()).inheritIO().start();
            // A non-zero exit means no clip, so the request fails.
            if (ffmpeg.waitFor() != 0) throw new IllegalStateException("FFmpeg could not make the clip.");
            clip = Files.readAllBytes(file.toPath());
            file.delete();
        }
        return clip;
    }

    /** FFprobe's view of a saved clip: "codec_type,duration" of each stream, one a line. */
    public static String probe(android.content.Context context, String uri) throws Exception {
        // ffprobe needs a file path, so the content is copied to a temp file first.
        File file = File.createTempFile("saved", ".media");
        try (java.io.InputStream input = context.getContentResolver().openInputStream(android.net.Uri.parse(uri))) {
            Files.copy(input, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration",
            "-of", "csv=p=0", file.getAbsolutePath()).redirectErrorStream(true).start();
        String output = new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        ffprobe.waitFor();
        file.delete();
        return output;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
