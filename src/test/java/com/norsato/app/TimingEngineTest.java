/*
 * Checks TimingEngine directly, without Android, by feeding it commands and snapshots at chosen
 * instants. Each helper turns milliseconds into the engine's nanoseconds and passes a wall time
 * one millisecond ahead. run snapshots at the same instant as its command, so assertions read the
 * state right after it. The cue tests instead call advance and read the engine's sounds list.
 */
package com.norsato.app;

import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** TimingEngine's rules at given instants in ms; org.json reads names and strings without quotes. */
public class TimingEngineTest {
    /**
     * Two 10 s stages, so A's deadline is at 10 s and B's at 20 s unless a correction moves them.
     */
    private static final String TWO = "stages:[{id:A,durationCs:1000},{id:B,durationCs:1000}]";
    private TimingEngine engine;

    private void load(String race, String settings) throws Exception { engine = new TimingEngine(new JSONObject("{" + race + "}"), new JSONObject(settings), 1); }
    private JSONObject at(long ms) throws Exception { return engine.snapshot(ms * TimingEngine.NS_MS, ms + 1); }
    private JSONObject run(String type, long ms, int delta) throws Exception {
        engine.command(type, ms * TimingEngine.NS_MS, ms + 1, "button", delta);
        return at(ms);
    }
    private static JSONObject mark(JSONObject state, int i) throws Exception { return state.getJSONObject("lap").getJSONArray("marks").getJSONObject(i); }

    @Test
    public void refusesRacesOutOfRange() throws Exception {
        // An empty stage list and a single stage of 360000 cs, one hour, must both throw.
        for (String race : new String[] {"stages:[]", "stages:[{id:A,durationCs:360000}]"}) {
            try { load(race, "{}"); fail(race); } catch (IllegalArgumentException expected) { }
        }
    }

    @Test
    public void ghostLeadInDelaysTheFirstStageAndIgnoresTriggersAndAdjusts() throws Exception {
        load("ghostEnabled:true,ghostCs:200,stages:[{id:A,durationCs:300}]", "{}");
        // The first trigger opens the 200 cs ghost lead-in. A trigger and an adjust during it
        // change nothing, and stage A starts at 2 s with its full 300 cs.
        assertTrue(run("trigger", 0, 0).getBoolean("ghost"));
        run("trigger", 1000, 0);
        assertEquals(0, run("adjust", 1000, 10).getInt("correctionCs"));
        assertEquals(300, at(2000).getInt("remainingCs"));
        // Passed at 4.5 s: 450 cs from the lap start, 250 cs from the stage start, and 50 cs
        // before the deadline.
        JSONObject mark = mark(run("trigger", 4500, 0), 0);
        assertEquals(450, mark.getInt("elapsedCs"));
        assertEquals(250, mark.getInt("intervalCs"));
        assertEquals(-50, mark.getInt("deltaCs"));
    }

    @Test
    public void manualAndStartOnPassageStagesWaitThenTheFinishAndANewLap() throws Exception {
        // A is timed, B starts on a passage, and C is manual.
        load("stages:[{id:A,durationCs:100},{id:B,durationCs:100,startOnPassage:true},{id:C,durationCs:100,manual:true}]", "{}");
        run("trigger", 0, 0);
        assertEquals("waiting", at(1000).getString("status"));
        // The passage at 1.2 s marks A 20 cs late and starts B with its full 100 cs. B's deadline
        // is therefore 2.2 s, and the mark at 2.5 s is 30 cs late.
        JSONObject state = run("trigger", 1200, 0);
        assertEquals(20, mark(state, 0).getInt("deltaCs"));
        assertEquals(100, state.getInt("remainingCs"));
        state = run("trigger", 2500, 0);
        assertEquals(30, mark(state, 1).getInt("deltaCs"));
        assertEquals("next", state.getString("nextAction"));
        // The trigger at 3 s starts the manual stage C; the one at 4 s, C's deadline, finishes the
        // lap, and the next trigger opens lap 2.
        assertEquals(2, run("trigger", 3000, 0).getInt("index"));
        assertEquals("finished", run("trigger", 4000, 0).getJSONObject("lap").getString("status"));
        state = run("trigger", 5000, 0);
        assertEquals("running", state.getString("status"));
        assertEquals(2, state.getJSONObject("lap").getInt("number"));
        // 50 ms after lap 2 starts, a trigger is still too quick to mark.
        assertEquals(0, run("trigger", 5050, 0).getJSONObject("lap").getJSONArray("marks").length());
    }

    @Test
    public void debounceIgnoresQuickTriggersUntilAnUndo() throws Exception {
        load(TWO, "{}");
        run("trigger", 0, 0);
        // A trigger 50 ms after the start is dropped. After the undo at 1020 ms, a trigger at that
        // same instant is taken, with elapsed 102 cs.
        assertEquals(0, run("trigger", 50, 0).getJSONObject("lap").getJSONArray("marks").length());
        run("trigger", 1000, 0);
        run("undo", 1020, 0);
        assertEquals(102, mark(run("trigger", 1020, 0), 0).getInt("elapsedCs"));
    }

    @Test
    public void adjustIsCappedAndNeverMovesTheDeadlineIntoThePast() throws Exception {
        load(TWO, "{}");
        run("trigger", 0, 0);
        // The correction stops at 99 cs. At 10 s the deadline is 10.99 s, and -100 would put it in
        // the past. At 10.5 s, -60 would put it at 10.39 s. Both therefore leave it unchanged, and
        // B runs from 10.99 s, leaving 999 cs at 11 s.
        assertEquals(99, run("adjust", 0, 99).getInt("correctionCs"));
        assertEquals(99, run("adjust", 0, 1).getInt("correctionCs"));
        assertEquals(99, run("adjust", 10000, -100).getInt("correctionCs"));
        assertEquals(99, run("adjust", 10500, -60).getInt("correctionCs"));
        assertEquals(999, at(11000).getInt("remainingCs"));
    }

    @Test
    public void recoverMarksTheOldestMissedStageSilentlyAtItsDeadline() throws Exception {
        load(TWO, "{voiceLead:0}");
        run("trigger", 0, 0);
        // At 25 s both deadlines, 10 s and 20 s, have passed. The cues this brings are cleared, so
        // only recover's own cues could remain.
        at(25000);
        engine.sounds.clear();
        JSONObject mark = mark(run("recover", 25000, 0), 0);
        // Recover picks A, the older stage, marks it 0 cs off and adds no cue.
        assertEquals("A", mark.getString("stageId"));
        assertEquals(0, mark.getInt("deltaCs"));
        assertEquals(List.of(), engine.sounds);
    }

    /** The cues of a 40 s stage started at 0 and advanced to the given instants. */
    private List<String> cues(String settings, long... times) throws Exception {
        // The engine is advanced without snapshots, and the returned list is the engine's own,
        // holding every cue since the start.
        load("stages:[{id:A,durationCs:4000}]", settings);
        run("trigger", 0, 0);
        for (long ms : times) engine.advance(ms * TimingEngine.NS_MS, ms);
        return engine.sounds;
    }

    @Test
    public void countdownsSpeakOrBeepInTheirStyle() throws Exception {
        // Default settings give beep, then voice_10 over 29 s and 30 s; classic gives both by 30
        // s. Without the start beep and with a 500 ms advance, voice_10 alone comes at 29.5 s.
        // Beep-only audio beeps at 30 s and at 37 s.
        assertEquals(List.of("beep", "voice_10"), cues("{}", 29000, 30000));
        assertEquals(List.of("beep", "voice_classic_10"), cues("{voiceStyle:classic}", 30000));
        assertEquals(List.of("voice_10"), cues("{startBeep:false,audioAdvanceMs:500}", 29500));
        assertEquals(List.of("beep", "beep"), cues("{audio:beep}", 30000, 37000));
    }

    @Test
    public void warningArrivalAndSilence() throws Exception {
        // The thirty-second warning gives two beeps by 10 s, also with beep audio and beepLead 30.
        // With voiceLead 0, advancing to 40 s gives two beeps, but jumping to 41 s gives one.
        // Silent audio gives none.
        assertEquals(List.of("beep", "beep"), cues("{thirtySecondWarning:true}", 10000));
        assertEquals(List.of("beep", "beep"), cues("{audio:beep,beepLead:30,thirtySecondWarning:true}", 10000));
        assertEquals(List.of("beep", "beep"), cues("{voiceLead:0}", 40000));
        assertEquals(List.of("beep"), cues("{voiceLead:0}", 41000));
        assertEquals(List.of(), cues("{audio:silent}", 30000, 40000));
    }
}
