/*
 * Plays a whole lap from MainActivity the way the page drives it. It loads the race from the
 * -Drace file, or else a sample with a 200 cs ghost lead-in and a manual second stage. It then
 * loops, idling the main looper and then either polling or triggering. Each reply's state is
 * printed on one line and decides the next step.
 */
package com.norsato.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: in MainActivity, as the page would, loads the race in -Drace=FILE (else a sample), triggers
 * the start and each passage 0.2 s early while the clock moves, and prints each state. Not in the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private final PageBridge page = new PageBridge();

    @Test
    public void run() throws Exception {
        String file = System.getProperty("race");
        String race = file != null ? Files.readString(Path.of(file))
            : "{\"ghostEnabled\":true,\"ghostCs\":200,\"stages\":[{\"id\":\"PC1\",\"durationCs\":500},{\"id\":\"PC2\",\"durationCs\":300,\"manual\":true}]}";
        JSONObject state = print("load", "{\"race\":" + race + "}");
        // At most 400 steps, ending once the lap is finished or interrupted.
        for (int step = 0; step < 400 && !state.getString("status").matches("finished|interrupted"); step++) {
            long leftMs = state.getLong("remainingCs") * 10;
            // && binds tighter than ||. During the ghost, or when a mark is due but no stage is
            // pending, the loop idles 50 ms past the deadline and only polls. Otherwise it idles
            // to 200 ms before the deadline and triggers, so a 500 cs stage is marked at 4.8 s.
            // Start and next are triggered at once, with no idling.
            boolean wait = state.getBoolean("ghost") || state.getString("nextAction").equals("mark") && state.getInt("pendingIndex") < 0;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(state.getString("nextAction").matches("start|next") ? 0 : wait ? leftMs + 50 : leftMs - 200));
            state = wait ? print("getState", "{}") : print("command", "{\"type\":\"trigger\"}");
        }
    }

    private JSONObject print(String method, String options) throws Exception {
        JSONObject reply = page.call(method, options);
        // A rejected call ends the run with the plugin's message.
        if (!reply.getBoolean("success")) throw new IllegalStateException(reply.getJSONObject("error").getString("message"));
        JSONObject state = reply.getJSONObject("data");
        System.out.printf("%-8s %s, stage %d%s, %d cs left, marks %s%n", method, state.getString("status"), state.getInt("index"),
            state.getBoolean("ghost") ? " (ghost)" : "", state.getLong("remainingCs"), state.getJSONObject("lap").getJSONArray("marks"));
        return state;
    }
}
