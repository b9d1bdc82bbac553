package com.zennonia.android.media;

import android.content.Context;
import android.util.AtomicFile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * The optional YouTube session: cookies imported from a Netscape cookies.txt export, kept in the
 * app's no-backup storage so that they never leave the phone in a backup.
 */
public final class YouTubeCookieStore {
    private static final String HEADER = "# Netscape HTTP Cookie File";
    private static final String IMPORTED = "# importedAt=";

    private final Context context;
    private final AtomicFile file;

    public static final class Status {
        public final boolean connected;
        public final boolean expired;
        /** The time of the import in epoch milliseconds, 0 when no session is saved. */
        public final long importedAt;

        Status(boolean connected, boolean expired, long importedAt) {
            this.connected = connected;
            this.expired = expired;
            this.importedAt = importedAt;
        }
    }

    /** A private copy of the session for one download; closing it deletes the copy. */
    public static final class CookieLease implements AutoCloseable {
        @Nullable
        public final File file;

        CookieLease(@Nullable File file) {
            this.file = file;
        }

        @Override
        public void close() {
            if (file != null) file.delete();
        }
    }

    public YouTubeCookieStore(@NonNull Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        file = new AtomicFile(new File(this.context.getNoBackupFilesDir(), "youtube-cookies.txt"));
    }

    /** True for http and https links on youtube.com and its subdomains, youtube-nocookie.com and youtu.be. */
    public static boolean isYouTubeUrl(@Nullable String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) return false;
            host = host.toLowerCase(Locale.US);
            return within(host, "youtube.com") || within(host, "youtube-nocookie.com") || host.equals("youtu.be");
        } catch (Exception invalid) {
            return false;
        }
    }

    /**
     * Keeps the YouTube and Google cookies of a cookies.txt export as the new session. A file
     * that is not a cookies.txt, or that holds no youtube.com cookie, leaves the saved session as
     * it was.
     */
    public synchronized void importCookies(@NonNull InputStream input) throws IOException {
        StringBuilder kept = new StringBuilder();
        boolean youtube = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = fields(line);
                if (fields == null) {
                    if (line.trim().isEmpty() || line.startsWith("#")) continue;
                    throw notCookies();
                }
                String domain = domain(fields[0]);
                if (!within(domain, "youtube.com") && !within(domain, "google.com")) continue;
                youtube |= within(domain, "youtube.com");
                kept.append(line).append('\n');
            }
        }
        if (!youtube) {
            throw new IOException("This file holds no youtube.com cookies. Export the youtube.com "
                    + "cookies of a signed-in browser session in Netscape cookies.txt format.");
        }
        write(HEADER + "\n" + IMPORTED + System.currentTimeMillis() + "\n" + kept);
    }

    @NonNull
    public synchronized Status status() {
        String text;
        try {
            text = new String(file.readFully(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException missing) {
            return new Status(false, false, 0);
        } catch (IOException unreadable) {
            return new Status(false, true, file.getBaseFile().lastModified());
        }
        long importedAt = 0;
        boolean valid = false;
        long now = System.currentTimeMillis() / 1000;
        for (String line : text.split("\n")) {
            if (line.startsWith(IMPORTED)) {
                try {
                    importedAt = Long.parseLong(line.substring(IMPORTED.length()).trim());
                } catch (NumberFormatException ignored) { }
                continue;
            }
            String[] fields = fields(line);
            if (fields == null) continue;
            if (!within(domain(fields[0]), "youtube.com")) continue;
            long expiry = Long.parseLong(fields[4]);
            // An expiry of 0 marks a session cookie, which stays valid.
            if (expiry == 0 || expiry > now) valid = true;
        }
        if (importedAt <= 0) importedAt = file.getBaseFile().lastModified();
        return new Status(valid, !valid, importedAt);
    }

    public synchronized void clear() {
        file.delete();
    }

    /**
     * For a YouTube link while a session is connected, a private copy of the cookies: yt-dlp
     * rewrites the file that it is given, and a removed session must not reach a running download.
     */
    @NonNull
    public synchronized CookieLease leaseForUrl(@Nullable String url) throws IOException {
        if (!isYouTubeUrl(url) || !status().connected) return new CookieLease(null);
        File directory = new File(context.getNoBackupFilesDir(), "youtube-leases");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Could not prepare the YouTube session.");
        File copy = new File(directory, UUID.randomUUID() + ".txt");
        try (FileOutputStream output = new FileOutputStream(copy)) {
            output.write(file.readFully());
        } catch (IOException error) {
            copy.delete();
            throw error;
        }
        return new CookieLease(copy);
    }

    private void write(@NonNull String text) throws IOException {
        FileOutputStream output = file.startWrite();
        try {
            output.write(text.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (IOException error) {
            file.failWrite(output);
            throw error;
        }
    }

    /**
     * The seven fields of a cookie line, or null for a comment or a line of another form. A
     * "#HttpOnly_" prefix marks an HTTP-only cookie, not a comment.
     */
    @Nullable
    private static String[] fields(@NonNull String line) {
        String value = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
        if (value.startsWith("#HttpOnly_")) value = value.substring("#HttpOnly_".length());
        else if (value.startsWith("#")) return null;
        String[] fields = value.split("\t", -1);
        if (fields.length != 7 || fields[0].isEmpty() || fields[5].isEmpty()
                || !fields[4].matches("-?[0-9]{1,18}")) return null;
        return fields;
    }

    @NonNull
    private static String domain(@NonNull String field) {
        String domain = field.toLowerCase(Locale.US);
        return domain.startsWith(".") ? domain.substring(1) : domain;
    }

    /** True for the domain itself and its subdomains. */
    private static boolean within(@NonNull String domain, @NonNull String root) {
        return domain.equals(root) || domain.endsWith("." + root);
    }

    @NonNull
    private static IOException notCookies() {
        return new IOException("This file is not a cookies.txt export. Export youtube.com cookies "
                + "in Netscape cookies.txt format and import that file.");
    }
}
