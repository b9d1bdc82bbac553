package com.zennonia.android.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's entry: Robolectric runs only under JUnit, so this runs the app as Android
 * would, then sends the interface's requests from the file named by -Dzennonia.requests, one
 * {"action": ..., "payload": {...}} a line, and prints each reply as the page would receive it.
 * After api.createJob it waits for the job to end. Its name keeps the plain test run from
 * picking it up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        Host.install();
        Host host = Host.launch();
        String file = System.getProperty("zennonia.requests");
        if (file == null || file.isEmpty()) throw new IllegalArgumentException("Set -Dzennonia.requests to a file of requests.");
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            JSONObject request = new JSONObject(line);
            String action = request.getString("action");
            JSONObject reply = host.request(action, request.optJSONObject("payload") == null
                ? new JSONObject() : request.getJSONObject("payload"));
            System.out.println(action + " -> " + reply);
            if ("api.createJob".equals(action) && reply.has("value")) {
                String id = reply.getJSONObject("value").getString("id");
                System.out.println("api.getJob -> " + new JSONObject().put("value",
                    host.awaitJob(id, "done", "error", "cancelled")));
            }
        }
    }
}
