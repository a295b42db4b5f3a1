/*
 * Builds a component runtime from the heartbeat controller, the user-agent publisher and two
 * library versions. It records one heartbeat, then adds a global library version, moves the clock
 * a day and records another. The decoded header must group the two heartbeats by agent, each with
 * its own date. A second header request must come back empty.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatController;
import com.google.firebase.l.DefaultHeartBeatController;
import com.google.firebase.o.DefaultUserAgentPublisher;
import com.google.firebase.o.GlobalLibraryVersionRegistrar;
import com.google.firebase.o.LibraryVersion;
import com.google.firebase.o.LibraryVersionComponent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

/**
 * The heartbeat controller, user-agent publisher and library versions joined in a component
 * runtime: heartbeats recorded on two days under two user agents come back as one header. The
 * controller's package is instrumented so that its clock is Robolectric's, which the test moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.firebase.l.")
public class HeartBeatTest {
    /**
     * Milliseconds in one day; added to the clock to reach the next calendar day.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long MARCH_4_2024_NOON_UTC = 1709553600000L;

    /**
     * Polls every 5 ms for up to ten seconds. getResult is called even if the task is still
     * incomplete, so a hung task fails the test there rather than blocking it.
     */
    private static <T> T await(Task<T> task) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!task.isComplete() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return task.getResult();
    }

    private static JSONObject decode(String header) throws Exception {
        // The header is URL-safe base64 with no padding or line breaks, wrapping gzip-compressed
        // JSON; the flags must match or decoding fails.
        byte[] zipped = Base64.decode(header, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream; it can only return 0 for an empty buffer, so > 0
            // ends the loop at end of data.
            for (int n; (n = in.read(buffer)) > 0; ) {
                json.write(buffer, 0, n);
            }
        }
        // The decompressed bytes are read as UTF-8 JSON.
        return new JSONObject(new String(json.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    public void heartbeatsOfTwoAgentsOnTwoDaysMakeOneHeader() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseApp app = FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("taboom").build(), "heartbeat");
        // Runnable::run runs component work on the calling thread, so registration and header
        // building do not depend on a background executor.
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(context, Context.class))
                .addComponent(Component.of(app, FirebaseApp.class))
                .addComponent(DefaultHeartBeatController.component())
                .addComponent(DefaultUserAgentPublisher.component())
                .addComponent(LibraryVersionComponent.create("fire-core", "20.1.0"))
                .addComponent(LibraryVersionComponent.create("taboom", "2.6"))
                .addComponent(Component.intoSet(new HeartBeatConsumer() { }, HeartBeatConsumer.class))
                .build();
        DefaultHeartBeatController controller = runtime.get(DefaultHeartBeatController.class);

        // SystemClock is Robolectric's here, and the instrumented controller package reads it, so
        // this sets the day of the first heartbeat.
        SystemClock.setCurrentTimeMillis(MARCH_4_2024_NOON_UTC);
        await(controller.registerHeartBeat());
        LibraryVersion registered = LibraryVersion.create("kotlin", "1.7.10");
        // Registered only after the first heartbeat, so only the second day's agent carries it.
        // That is what splits the heartbeats into two agents.
        GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().add(registered);
        JSONObject sent;
        try {
            // One full day later, so the second heartbeat falls on the next date rather than
            // merging into the first.
            SystemClock.setCurrentTimeMillis(MARCH_4_2024_NOON_UTC + DAY);
            await(controller.registerHeartBeat());
            sent = decode(await(runtime.get(HeartBeatController.class).getHeartBeatsHeader()));
        } finally {
            // The registrar is a process-wide singleton; removing the entry in finally keeps it
            // from leaking into other tests even when a step above throws.
            GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().remove(registered);
        }

        assertEquals("2", sent.getString("version"));
        JSONArray heartbeats = sent.getJSONArray("heartbeats");
        assertEquals(2, heartbeats.length());
        JSONObject first = heartbeats.getJSONObject(0);
        JSONObject second = heartbeats.getJSONObject(1);
        // The order of the two entries is not fixed, so they are sorted by agent length: the agent
        // with the registrar's entry appended is always longer.
        if (first.getString("agent").length() > second.getString("agent").length()) {
            JSONObject swap = first;
            first = second;
            second = swap;
        }
        // Components' versions joined by single spaces; the registrar's entry follows them.
        String components = first.getString("agent");
        assertEquals(new HashSet<>(Arrays.asList("fire-core/20.1.0", "taboom/2.6")),
                new HashSet<>(Arrays.asList(components.split(" ", -1))));
        assertEquals(components + " kotlin/1.7.10", second.getString("agent"));
        assertEquals("[\"2024-03-04\"]", first.getJSONArray("dates").toString());
        assertEquals("[\"2024-03-05\"]", second.getJSONArray("dates").toString());

        // Sending the header empties the store.
        assertTrue(decode(await(runtime.get(HeartBeatController.class).getHeartBeatsHeader())).getJSONArray("heartbeats").length() == 0);
    }
}
