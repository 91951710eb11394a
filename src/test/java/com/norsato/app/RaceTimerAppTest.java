/*
 * Drives the app end to end under Robolectric. Each test gets a fresh PageBridge, so MainActivity
 * starts anew; the test posts RaceTimer calls as JSON messages and reads the resolved state under
 * "data". Time moves only when a test idles the main looper. That advances SystemClock and runs
 * the plugin's posted 40 ms ticks, so remaining times and cues follow exact millisecond steps. The
 * race has two stages of 3 s and 2 s. Most tests load it first, because every other call is
 * rejected until a race is loaded.
 */
package com.norsato.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;

import java.time.Duration;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

/** The jobs as the app does them: MainActivity started, calls posted as the page posts them. */
@RunWith(RobolectricTestRunner.class)
public class RaceTimerAppTest {
    /**
     * The outer object is left open so that load and the firstLap test can append more options and
     * the closing brace.
     */
    private static final String RACE = "{\"race\":{\"stages\":[{\"id\":\"A\",\"durationCs\":300},{\"id\":\"B\",\"durationCs\":200}]}";
    private final PageBridge app = new PageBridge();

    /**
     * Only for resolved calls: a rejected reply carries "error" and no "data", so tests that
     * expect a rejection read app.call directly.
     */
    private JSONObject state(String method, String options) throws Exception { return app.call(method, options).getJSONObject("data"); }
    private JSONObject load(String settings) throws Exception { return state("load", RACE + ",\"settings\":" + settings + "}"); }
    private JSONObject command(String type) throws Exception { return state("command", "{\"type\":\"" + type + "\"}"); }
    private static JSONArray marks(JSONObject state) throws Exception { return state.getJSONObject("lap").getJSONArray("marks"); }
    /**
     * Runs every plugin tick that falls inside the span, so a lap can advance, finish or play cues
     * while the test waits.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    /**
     * Returns whether the activity consumed the key; the event's time fields are zero because
     * handleKey reads only the action, the code and the repeat count.
     */
    private boolean key(int action, int code, int repeat) { return app.activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat)); }

    @Test
    public void startsTheBridgeWithTheTimerAndServesThePage() throws Exception {
        assertTrue(app.bridge.getPlugin("RaceTimer").getInstance() instanceof RaceTimerPlugin);
        assertEquals(0xFF0B0D10, app.activity.getWindow().getStatusBarColor());
        assertEquals(0xFF0B0D10, app.activity.getWindow().getNavigationBarColor());
        // A main-frame GET of the root, which the bridge's local server answers with the bundled
        // page.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // The \A delimiter makes the whole stream a single token, so next() returns the full page.
        String page = new Scanner(app.bridge.getLocalServer().shouldInterceptRequest(request).getData()).useDelimiter("\\A").next();
        assertTrue(page.contains("Capacitor.Plugins.RaceTimer"));
    }

    @Test
    public void loadsARaceAndRejectsWhatTheEngineRefuses() throws Exception {
        // Before any load, run() rejects with its own message; an empty stage list is refused by
        // the engine's constructor, and its message is passed through as the rejection.
        assertEquals("Nessuna gara caricata", app.call("getState", "{}").getJSONObject("error").getString("message"));
        assertEquals("Da 1 a 100 PC richieste", app.call("load", "{\"race\":{\"stages\":[]}}").getJSONObject("error").getString("message"));
        JSONObject state = state("load", RACE + ",\"firstLap\":4}");
        assertEquals("ready", state.getString("status"));
        assertEquals(4, state.getJSONObject("lap").getInt("number"));
    }

    @Test
    public void anArmedLapStartsAtTheScheduledInstant() throws Exception {
        load("{}");
        // The lap starts 2000 ms later; after 2500 ms it has run 500 ms of stage A's 300 cs,
        // leaving 250.
        assertEquals("scheduled", state("arm", "{\"delayMs\":2000}").getString("status"));
        idle(2500);
        JSONObject state = state("getState", "{}");
        assertEquals("running", state.getString("status"));
        assertEquals(250, state.getInt("remainingCs"));
    }

    @Test
    public void aTriggerStartsTheLapThenMarksThePendingStage() throws Exception {
        load("{}");
        assertEquals("running", command("trigger").getString("status"));
        idle(2900);
        // At 2.9 s into the 3 s stage A: elapsed 290, so 10 cs before the deadline; "button" is
        // the plugin's default source.
        JSONObject mark = marks(command("trigger")).getJSONObject(0);
        assertEquals(290, mark.getInt("elapsedCs"));
        assertEquals(-10, mark.getInt("deltaCs"));
        assertEquals("button", mark.getString("source"));
    }

    @Test
    public void correctionsAdjustRecoverAndUndo() throws Exception {
        load("{}");
        command("trigger");
        // The correction moves A's deadline from 300 to 320 cs. Idling 3.5 s passes it, recover
        // marks exactly 320 with source "ideal", and undo then removes that mark.
        JSONObject adjusted = state("command", "{\"type\":\"adjust\",\"delta\":20}");
        assertEquals(20, adjusted.getInt("correctionCs"));
        assertEquals(320, adjusted.getInt("remainingCs"));
        idle(3500);
        JSONObject mark = marks(command("recover")).getJSONObject(0);
        assertEquals(320, mark.getInt("elapsedCs"));
        assertEquals("ideal", mark.getString("source"));
        assertEquals(0, marks(command("undo")).length());
    }

    @Test
    public void stopInterruptsTheLapAndResetStartsTheNext() throws Exception {
        load("{}");
        // A reset before any start keeps lap 1; only the reset after the stopped lap opens lap 2.
        assertEquals(1, command("reset").getJSONObject("lap").getInt("number"));
        command("trigger");
        assertEquals("interrupted", command("stop").getJSONObject("lap").getString("status"));
        JSONObject reset = command("reset");
        assertEquals("ready", reset.getString("status"));
        assertEquals(2, reset.getJSONObject("lap").getInt("number"));
    }

    @Test
    public void stateEventsFollowTheLapAsItChanges() throws Exception {
        // This is the first call the bridge posts, so the listener's callback id is 1, and the
        // state event carries it.
        app.post("addListener", "{\"eventName\":\"state\"}");
        load("{}");
        command("trigger");
        // 5.1 s passes both stages, 500 cs in all. A tick publishes the finished state, and since
        // no call follows, the last script the page got is that event.
        idle(5100);
        JSONObject event = app.reply();
        assertEquals("1", event.getString("callbackId"));
        assertEquals("finished", event.getJSONObject("data").getString("status"));
    }

    @Test
    public void cuesPlayTheirRawSounds() throws Exception {
        load("{\"voiceStyle\":\"classic\"}");
        command("trigger");
        // Halfway through stage A, the beep and voice_classic_2 have played, voice_classic_1 not
        // yet, and the plain voice_2 not at all.
        idle(1500);
        // The pool field is package-visible, so its shadow can be read here.
        ShadowSoundPool sounds = shadowOf(((RaceTimerPlugin) app.bridge.getPlugin("RaceTimer").getInstance()).pool);
        assertTrue(sounds.wasResourcePlayed(R.raw.beep));
        assertTrue(sounds.wasResourcePlayed(R.raw.voice_classic_2));
        assertFalse(sounds.wasResourcePlayed(R.raw.voice_classic_1));
        assertFalse(sounds.wasResourcePlayed(R.raw.voice_2));
        // Opening the raw resource checks that it exists as a file and not just as an id.
        app.activity.getResources().openRawResource(R.raw.voice_classic_2).close();
    }

    @Test
    public void triggerKeysReachTheTimerAndOtherKeysGoOn() throws Exception {
        // With no engine loaded, the plugin lets every key through.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 0));
        load("{}");
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        // The release of a trigger key is consumed too, but only a press down triggers.
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        idle(1000);
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
        // A repeat of a held key is swallowed without marking, so after 1 s the lap still has no
        // marks.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1));
        assertEquals(0, marks(state("getState", "{}")).length());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0);
        assertEquals("key", marks(state("getState", "{}")).getJSONObject(0).getString("source"));
    }
}
