package com.norsato.app;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/** Runs TimingEngine on the main looper's clock, plays its cues and answers the page. */
@CapacitorPlugin(name = "RaceTimer")
public class RaceTimerPlugin extends Plugin {
    private static final long TICK_MS = 40;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final Map<String, Integer> sounds = new HashMap<>();
    SoundPool pool;
    private TimingEngine engine;
    private long sentRevision = -1;

    private interface Step { void run(long timeNs, long wallMs) throws JSONException; }

    @Override
    public void load() {
        // Every raw sound is loaded under its name, which is the name the engine gives a cue.
        pool = new SoundPool.Builder().setMaxStreams(4).build();
        try {
            for (Field field : R.raw.class.getFields()) sounds.put(field.getName(), pool.load(getContext(), field.getInt(null), 1));
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    @PluginMethod
    public void load(PluginCall call) {
        synchronized (this) {
            try {
                engine = new TimingEngine(call.getObject("race"), call.getObject("settings", new JSObject()), call.getInt("firstLap", 1));
                sentRevision = -1;
            } catch (JSONException | RuntimeException e) { call.reject(e.getMessage()); return; }
        }
        run(call, (timeNs, wallMs) -> {});
    }

    @PluginMethod
    public void arm(PluginCall call) { run(call, (timeNs, wallMs) -> engine.arm(timeNs, call.getData().optLong("delayMs"))); }

    @PluginMethod
    public void command(PluginCall call) {
        run(call, (timeNs, wallMs) -> engine.command(call.getString("type", ""), timeNs, wallMs, call.getString("source", "button"), call.getInt("delta", 0)));
    }

    @PluginMethod
    public void getState(PluginCall call) { run(call, (timeNs, wallMs) -> {}); }

    private synchronized void run(PluginCall call, Step step) {
        if (engine == null) { call.reject("Nessuna gara caricata"); return; }
        try { call.resolve(publish(step)); } catch (JSONException | RuntimeException e) { call.reject(e.getMessage()); }
    }

    /** Runs the step at the time now, brings the engine to it, plays its cues, sends a changed state and keeps the tick going while the lap is active. */
    private JSObject publish(Step step) throws JSONException {
        long timeNs = SystemClock.elapsedRealtimeNanos(), wallMs = System.currentTimeMillis();
        step.run(timeNs, wallMs);
        // The snapshot advances the engine to the time now, so the cues that this brings are ready to play.
        JSObject state = JSObject.fromJSONObject(engine.snapshot(timeNs, wallMs));
        for (String name : engine.sounds) {
            Integer id = sounds.get(name);
            if (id != null) pool.play(id, 1f, 1f, 1, 0, 1f);
        }
        engine.sounds.clear();
        if (engine.revision != sentRevision) { sentRevision = engine.revision; notifyListeners("state", state); }
        main.removeCallbacks(tick);
        if (engine.active()) main.postDelayed(tick, TICK_MS);
        return state;
    }

    private synchronized void tick() {
        try { publish((timeNs, wallMs) -> {}); }
        catch (JSONException e) { Logger.error("RaceTimer", "tick failed", e); }
    }

    /** Consumes the trigger keys while a race is loaded; a first press down is a trigger. */
    public synchronized boolean handleKey(KeyEvent event) {
        if (engine == null) return false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP: case KeyEvent.KEYCODE_VOLUME_DOWN: case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE: case KeyEvent.KEYCODE_HEADSETHOOK: case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    try { publish((timeNs, wallMs) -> engine.command("trigger", timeNs, wallMs, "key", 0)); }
                    catch (JSONException e) { Logger.error("RaceTimer", "trigger failed", e); }
                }
                return true;
            default:
                return false;
        }
    }
}
