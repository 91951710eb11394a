/*
 * Runs one lap of timed stages on a nanosecond clock the caller passes in. arm or a first trigger
 * starts a block of consecutive stages, and advance moves deadlines forward and queues arrival and
 * countdown cues into sounds. command handles triggers, undo, corrections, stop and reset, and
 * snapshot reports the current state. The caller must feed monotonic timeNs values; both command
 * and snapshot call advance first, so state is brought up to date before it is read or changed.
 * Each state change bumps revision.
 */
package com.norsato.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Measurement state machine for a lap of timed stages. */
public final class TimingEngine {
    /**
     * Nanoseconds per centisecond; stage durations, marks and corrections are stored in
     * centiseconds.
     */
    public static final long NS_CS = 10_000_000L;
    public static final long NS_MS = 1_000_000L;
    /**
     * Keys such as "2:arrival", "ghost:5" or "0:warning30"; Set.add returning false stops the same
     * cue from sounding twice for one stage.
     */
    private final Set<String> announced = new HashSet<>();
    public final ArrayList<String> sounds = new ArrayList<>();
    public final JSONObject race;
    public final JSONObject settings;
    private final JSONArray stages;
    /**
     * Absolute nanosecond end of each stage, or -1 while that stage is not yet laid out;
     * pendingIndex and adjust use -1 to tell unscheduled stages apart.
     */
    private final long[] deadlines;
    private final long[] starts;
    private final int[] corrections;
    private final ArrayList<JSONObject> marks = new ArrayList<>();
    public int index;
    public boolean ghost;
    /**
     * lapStart and blockStart are on the caller's nanosecond clock, while startedAt is wall-clock
     * milliseconds.
     */
    private long lapStart;
    private long startedAt;
    private long blockStart;
    private long deadline;
    private long scheduled;
    /**
     * One of ready, scheduled, running, waiting, finished or interrupted; lapStatus only tracks
     * running, finished or interrupted for the exported lap.
     */
    public String status = "ready";
    public String warning = "";
    private int lapNumber;
    // Far-past sentinel so the first trigger is never debounced.
    private long lastPress = Long.MIN_VALUE / 2;
    private String lapId = UUID.randomUUID().toString();
    private String lapStatus = "running";
    private int blockIndex;
    public long revision;

    /**
     * Copies race and settings by re-parsing their JSON, so later edits to the caller's objects do
     * not reach the engine. Accepts 1 to 100 stages, each lasting 1 to 359999 centiseconds.
     */
    public TimingEngine(JSONObject race, JSONObject settings, int firstLap) throws JSONException {
        this.race = new JSONObject(race.toString());
        this.settings = new JSONObject(settings.toString());
        stages = this.race.getJSONArray("stages");
        if (stages.length() < 1 || stages.length() > 100) throw new IllegalArgumentException("Da 1 a 100 PC richieste");
        for (int i = 0; i < stages.length(); i++) {
            int duration = stages.getJSONObject(i).getInt("durationCs");
            if (duration < 1 || duration > 359999) throw new IllegalArgumentException("Durata PC non valida");
        }
        lapNumber = firstLap;
        deadlines = new long[stages.length()];
        starts = new long[stages.length()];
        corrections = new int[stages.length()];
        Arrays.fill(deadlines, -1);
        Arrays.fill(starts, -1);
    }

    /**
     * Ignored unless ready. For example, delayMs 3000 at timeNs 0 starts the block at 3e9 ns on
     * the first advance at or after that time.
     */
    public void arm(long timeNs, long delayMs) {
        if (!status.equals("ready")) return;
        scheduled = timeNs + delayMs * NS_MS;
        status = "scheduled";
        revision++;
    }

    public boolean active() { return status.equals("running") || status.equals("waiting") || status.equals("scheduled"); }
    public boolean hasStarted() { return startedAt > 0L; }
    private JSONObject stage(int position) throws JSONException { return stages.getJSONObject(position); }
    private boolean waitsForTrigger(int position) throws JSONException { return stage(position).optBoolean("manual") || stage(position).optBoolean("startOnPassage"); }
    private int ghostCs() { return race.optBoolean("ghostEnabled") ? race.optInt("ghostCs", 500) : 0; }
    private void sound(String name) { if (!settings.optString("audio", "voice").equals("silent")) sounds.add(name); }

    /**
     * Lays out stages from index onward back to back, stopping before the next stage that waits
     * for a manual or passage trigger. With a 500 cs ghost and durations 3000 and 2000 cs at
     * timeNs 0, the layout is start0 5e9, end0 35e9, start1 35e9, end1 55e9, and the first
     * deadline is the ghost end at 5e9.
     */
    private void startBlock(long timeNs, long wallMs) throws JSONException {
        // Only the first block of a lap sets the lap origin; later blocks keep it, so elapsed
        // times stay measured from the lap start.
        if (index == 0 && startedAt == 0) { lapStart = timeNs; startedAt = wallMs; }
        blockStart = timeNs;
        blockIndex = index;
        ghost = index == 0 && ghostCs() > 0;
        long cursor = timeNs + (ghost ? ghostCs() * NS_CS : 0L);
        for (int i = index; i < stages.length(); i++) {
            if (i > index && waitsForTrigger(i)) break;
            starts[i] = cursor;
            cursor += stage(i).getInt("durationCs") * NS_CS;
            deadlines[i] = cursor;
        }
        deadline = ghost ? timeNs + ghostCs() * NS_CS : deadlines[index];
        status = "running";
        if (settings.optBoolean("startBeep", true)) sound("beep");
        revision++;
    }

    /**
     * Returns the first laid-out stage that has no mark yet, or -1. While waiting, index names a
     * stage that has not started, so the scan stops one stage earlier.
     */
    public int pendingIndex() throws JSONException {
        int limit = status.equals("waiting") ? index - 1 : index;
        for (int i = 0; i <= limit; i++) {
            if (deadlines[i] < 0) continue;
            String id = stage(i).getString("id");
            boolean done = false;
            for (JSONObject mark : marks) if (id.equals(mark.optString("stageId"))) { done = true; break; }
            if (!done) return i;
        }
        return -1;
    }

    /**
     * The interval is measured from the latest mark that belongs to this block, or from the
     * block's first start if there is none. deltaCs is negative when the mark comes before the
     * ideal deadline.
     */
    private void mark(int targetIndex, long timeNs, String source) throws JSONException {
        long interval = starts[blockIndex];
        for (int i = marks.size() - 1; i >= 0; i--) {
            JSONObject previous = marks.get(i); boolean previousVisible = false;
            for (int j = blockIndex; j < stages.length(); j++) if (stage(j).getString("id").equals(previous.getString("stageId"))) previousVisible = true;
            if (previousVisible) { interval = lapStart + previous.getLong("elapsedCs") * NS_CS; break; }
        }
        marks.add(new JSONObject().put("stageId", stage(targetIndex).getString("id"))
            .put("elapsedCs", Math.round((timeNs - lapStart) / 10_000_000.0))
            .put("intervalCs", Math.round((timeNs - interval) / 10_000_000.0))
            .put("deltaCs", Math.round((timeNs - deadlines[targetIndex]) / 10_000_000.0))
            .put("at", startedAt + (timeNs - lapStart) / NS_MS).put("source", source).put("correctionCs", corrections[targetIndex]));
        if (!source.equals("ideal")) sound("beep");
        revision++;
    }

    public void advance(long timeNs, long wallMs) throws JSONException {
        // The block starts at the scheduled time, not at now, and the wall time is moved back by
        // the same lateness so both clocks agree.
        if (status.equals("scheduled") && timeNs >= scheduled) startBlock(scheduled, wallMs - (timeNs - scheduled) / NS_MS);
        while (status.equals("running") && timeNs >= deadline) {
            String key = (ghost ? "ghost" : Integer.toString(index)) + ":arrival";
            // An arrival more than 160 ms in the past gets no beep, which keeps a late advance
            // call from playing stale cues.
            if (timeNs - deadline < 160 * NS_MS && announced.add(key)) sound("beep");
            if (ghost) { ghost = false; deadline = deadlines[index]; }
            else if (index == stages.length() - 1) { status = "finished"; lapStatus = "finished"; }
            else if (waitsForTrigger(index + 1)) { index++; status = "waiting"; }
            else { index++; deadline = deadlines[index]; }
            revision++;
        }
        if (status.equals("running")) {
            // Shifts every cue earlier by audioAdvanceMs. For example, 2.3 s left with no advance
            // gives remaining 3.
            long advance = settings.optInt("audioAdvanceMs") * NS_MS;
            String arrivalKey = (ghost ? "ghost" : Integer.toString(index)) + ":arrival";
            if (timeNs + advance >= deadline && timeNs + advance - deadline < 220 * NS_MS && announced.add(arrivalKey)) sound("beep");
            int remaining = (int) Math.ceil((deadline - timeNs - advance) / 1_000_000_000.0);
            String audio = settings.optString("audio", "voice");
            boolean continuous = audio.equals("beep") && settings.optBoolean("beepAlways", false);
            // Voice counts the last voiceLead seconds. Continuous beeping uses a 3599 s lead, so
            // every second is effectively counted. Plain beep counts the last beepLead seconds.
            int lead = audio.equals("voice") ? settings.optInt("voiceLead", 10) : continuous ? 3599 : settings.optInt("beepLead", 3);
            String key = (ghost ? "ghost" : Integer.toString(index)) + ":" + remaining;
            long stageStart = ghost ? blockStart : starts[index];
            // The moment the countdown reached this whole second, but never sooner than 130 ms
            // after the stage began, so a cue does not fire right at the start.
            long triggerAt = Math.max(stageStart + 130 * NS_MS, deadline - remaining * 1_000_000_000L - advance);
            String warningKey = (ghost ? "ghost" : Integer.toString(index)) + ":warning30";
            // Skipped when the beep countdown already covers the 30th second.
            boolean redundantWarning = audio.equals("beep") && (continuous || settings.optInt("beepLead", 3) >= 30);
            if (settings.optBoolean("thirtySecondWarning", false) && !redundantWarning && remaining == 30 && deadline - stageStart > 30_000_000_000L && timeNs >= triggerAt && timeNs - triggerAt < 220 * NS_MS && announced.add(warningKey)) sound("beep");
            if (remaining > 0 && remaining <= lead && timeNs >= triggerAt && timeNs - triggerAt < 220 * NS_MS && announced.add(key)) sound(audio.equals("voice") ? "voice_" + (settings.optString("voiceStyle").equals("classic") ? "classic_" : "") + remaining : "beep");
        }
    }

    /**
     * Only triggers are debounced; undo clears the debounce, so the next press after it always
     * counts.
     */
    public void command(String type, long timeNs, long wallMs, String source, int delta) throws JSONException {
        advance(timeNs, wallMs);
        if (type.equals("reset")) { reset(); return; }
        if (type.equals("stop")) { if (active()) { status = "interrupted"; lapStatus = "interrupted"; revision++; } return; }
        if (type.equals("undo")) { if (!marks.isEmpty()) { marks.remove(marks.size() - 1); revision++; } lastPress = Long.MIN_VALUE / 2; return; }
        if (type.equals("adjust")) {
            // Corrections are limited to plus or minus 99 cs for each call and in total for each
            // stage, and cannot be applied during the ghost lead.
            if (!status.equals("running") || ghost || Math.abs(delta) > 99 || Math.abs(corrections[index] + delta) > 99) return;
            // Rejected if the moved deadline would already be past, since advance would then end
            // the stage at once.
            if (deadline + delta * NS_CS <= timeNs) return; corrections[index] += delta; deadline += delta * NS_CS;
            // Moves the current and later laid-out deadlines, and the starts of later stages only;
            // the current stage keeps its start.
            for (int i = index; i < deadlines.length && deadlines[i] >= 0; i++) { deadlines[i] += delta * NS_CS; if (i > index) starts[i] += delta * NS_CS; }
            revision++; return;
        }
        if (status.equals("scheduled") || status.equals("interrupted") || ghost) return;
        int pending = pendingIndex();
        // Marks the pending stage at its exact deadline with deltaCs 0 and no beep.
        if (type.equals("recover")) { if (pending >= 0) mark(pending, deadlines[pending], "ideal"); return; }
        if (!type.equals("trigger") || timeNs - lastPress < settings.optInt("debounceMs", 100) * NS_MS) return;
        lastPress = timeNs;
        if (status.equals("ready")) { startBlock(timeNs, wallMs); return; }
        if (pending >= 0) {
            mark(pending, timeNs, source);
            int next = pending + 1;
            // A passage-started next stage begins on the same press that marks the previous one,
            // whether the engine is still running it or already waiting for it.
            if (next < stages.length() && stage(next).optBoolean("startOnPassage") && (index == pending || (status.equals("waiting") && index == next))) {
                index = next; startBlock(timeNs, wallMs);
            }
        } else if (status.equals("waiting")) {
            startBlock(timeNs, wallMs);
        } else if (status.equals("finished")) {
            // reset clears lastPress, so it is set again here to keep the debounce working across
            // the new lap.
            reset(); lastPress = timeNs; startBlock(timeNs, wallMs);
        }
    }

    private void reset() {
        // The lap number only increases if the lap actually started, so resetting an unstarted
        // engine keeps the same number.
        if (startedAt > 0) lapNumber++;
        lapId = UUID.randomUUID().toString(); startedAt = 0; status = "ready"; lapStatus = "running"; index = 0; ghost = false;
        Arrays.fill(deadlines, -1); Arrays.fill(starts, -1); Arrays.fill(corrections, 0); marks.clear(); announced.clear(); sounds.clear(); lastPress = Long.MIN_VALUE / 2; revision++;
    }

    public JSONObject lap() throws JSONException {
        JSONArray copy = new JSONArray(); for (JSONObject mark : marks) copy.put(new JSONObject(mark.toString()));
        return new JSONObject().put("id", lapId).put("number", lapNumber).put("startedAt", startedAt).put("status", lapStatus)
            .put("stages", new JSONArray(stages.toString())).put("marks", copy).put("ghostCs", ghostCs());
    }

    public JSONObject snapshot(long timeNs, long wallMs) throws JSONException {
        // Remaining time is rounded up to whole centiseconds. Ready and waiting report the full
        // duration of the next stage, or the ghost lead at the lap start.
        advance(timeNs, wallMs); int pending = pendingIndex(); long remaining = status.equals("running") ? Math.max(0, (deadline - timeNs + NS_CS - 1) / NS_CS) : status.equals("scheduled") ? Math.max(0, (scheduled - timeNs + NS_CS - 1) / NS_CS) : status.equals("finished") || status.equals("interrupted") ? 0 : (index == 0 && ghostCs() > 0 ? ghostCs() : stage(index).getInt("durationCs"));
        // An unmarked stage takes priority, so a press marks it before moving on to the next stage
        // or a new lap.
        String nextAction = status.equals("ready") || status.equals("scheduled") ? "start" : pending >= 0 ? "mark" : status.equals("waiting") ? "next" : status.equals("finished") ? "new" : "mark";
        return new JSONObject().put("status", status).put("index", index).put("ghost", ghost).put("remainingCs", remaining).put("lap", lap()).put("pendingIndex", pending).put("nextAction", nextAction).put("correctionCs", corrections[index]).put("warning", warning);
    }
}
