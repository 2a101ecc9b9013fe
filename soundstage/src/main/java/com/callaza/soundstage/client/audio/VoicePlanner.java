/*
 * Runs the per-tick voicing pipeline for all client receivers. gather flattens every receiver's
 * declared speakers into arrays reused across ticks, the planner plans reach, the budget picks
 * which rows are voiced within the slot count, the planner then plans output, and each speaker
 * takes its plan. publish then rebuilds a receiver's voice list only when its voiced set changed.
 * The arrays grow by doubling, and rows past this tick's count are nulled. The planner is rebuilt
 * whenever the engine's HRTF state flips, and forget() resets everything.
 */
package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.SpeakerId;
import com.callaza.soundstage.core.acoustics.AcousticsPlanner;
import com.callaza.soundstage.core.acoustics.VoiceBudget;
import com.callaza.soundstage.core.acoustics.data.AcousticsData;
import com.callaza.soundstage.core.acoustics.model.Ambient;
import com.callaza.soundstage.engine.EngineCaps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Plans every receiver's speakers each tick, chooses which of them are
 * voiced within the slot budget, and publishes the result to the receivers.
 */
final class VoicePlanner {

    /**
     * Starts non-directional; pannedAsTheDevice replaces it on the first tick that sees HRTF on.
     */
    private AcousticsPlanner planner = new AcousticsPlanner(AcousticsData.defaults(), false);
    /** Whether the planner was last built for directional (HRTF) output. */
    private boolean directionalAudio;

    private final VoiceBudget budget = new VoiceBudget(AcousticsData.defaults().voices());
    private final ClientAmbient ambient = new ClientAmbient();

    /**
     * Parallel arrays: speakers[i] is the plan row of owners[i]. plans, frozen and whole are
     * indexed by a receiver's position in the receivers array.
     */
    private AcousticsPlanner.Speaker[] speakers = new AcousticsPlanner.Speaker[16];
    private ClientSpeaker[] owners = new ClientSpeaker[16];
    private AcousticsPlanner.Receiver[] plans = new AcousticsPlanner.Receiver[4];
    private boolean[] frozen = new boolean[4];
    private boolean[] whole = new boolean[4];
    private int planned;

    /**
     * Plans and voices every receiver for this listener. {@code receivers}
     * fix the receiver indices the speaker rows carry; {@code x/earY/z} the
     * listener's ears, where the ambient is sampled; {@code feetY} and
     * {@code yaw} the rest of the listener; {@code slots} how many voices
     * the budget may choose.
     */
    void tick(ClientAudioReceiver[] receivers, double x, double earY, double z,
              double feetY, float yaw, int slots) {
        // gather runs even when no speakers are declared, so receiver records and edit counts are
        // refreshed every tick.
        int speakerCount = gather(receivers, x, earY, z, SoundPhysicsMods.occlusionRange());
        if (speakerCount > 0) {
            pannedAsTheDevice();
            Ambient ambientHere = ambient.at(
                    Minecraft.getInstance().level, x, earY, z);
            // The budget chooses between the two planning passes, so reach planning covers every
            // row and output planning runs after the choice.
            planner.planReach(ambientHere, x, feetY, earY, z, yaw, plans, receivers.length, speakers, speakerCount);
            budget.choose(speakers, speakerCount, frozen, whole, receivers.length, slots);
            planner.planOutput(ambientHere, plans, receivers.length, speakers, speakerCount);
            for (int i = 0; i < speakerCount; i++) {
                owners[i].takePlan();
            }
        }
        // Published even when no speakers are declared, so a receiver whose last speaker went
        // drops the voices it held.
        for (ClientAudioReceiver receiver : receivers) {
            publish(receiver);
        }
        // For example, with 5 rows last tick and 3 now, owners[3] and owners[4] are nulled so
        // dropped speakers are not kept reachable. The speakers array keeps its rows for reuse.
        if (speakerCount < planned) {
            Arrays.fill(owners, speakerCount, planned, null);
        }
        if (receivers.length < plans.length) {
            Arrays.fill(plans, receivers.length, plans.length, null);
        }
        planned = speakerCount;
    }

    /** Drops every held row and rebuilds the planner. */
    void forget() {
        Arrays.fill(owners, null);
        Arrays.fill(plans, null);
        Arrays.fill(speakers, null);
        planned = 0;
        // Built with the last seen HRTF state, so the next tick does not rebuild it again.
        planner = new AcousticsPlanner(AcousticsData.defaults(), directionalAudio);
    }

    /**
     * The planner pans as the device does: rebuilt whenever the engine's
     * HRTF state changes.
     */
    private void pannedAsTheDevice() {
        EngineCaps caps = SpeakerFormat.caps();
        // No caps yet counts as no HRTF.
        boolean hrtf = caps != null && caps.hrtf();
        if (hrtf == directionalAudio) return;
        directionalAudio = hrtf;
        planner = new AcousticsPlanner(AcousticsData.defaults(), hrtf);
    }

    /**
     * Walks the receivers, filling their plan records and the flat speaker
     * row, and returns the row count.
     */
    private int gather(ClientAudioReceiver[] receivers, double x, double y, double z, double occlusionRange) {
        if (plans.length < receivers.length) {
            // Sized at twice the receiver count. The old frozen and whole contents are discarded,
            // and every index below receivers.length is rewritten in the loop below.
            plans = new AcousticsPlanner.Receiver[receivers.length * 2];
            frozen = new boolean[receivers.length * 2];
            whole = new boolean[receivers.length * 2];
        }
        int n = 0;
        for (int r = 0; r < receivers.length; r++) {
            ClientAudioReceiver receiver = receivers[r];
            plans[r] = prepare(receiver);
            frozen[r] = frozen(receiver);
            // The same value for every receiver this tick.
            whole[r] = !JitterAudioStream.joinsByDeviceClock();
            for (ClientSpeaker speaker : receiver.declaredSpeakers()) {
                if (n == speakers.length) grow();
                owners[n] = speaker;
                AcousticsPlanner.Speaker s = speaker.preparePlan(r);
                // Measured from the listener's ear position passed into tick.
                s.externalOcclusion = externallyOccluded(s, x, y, z, occlusionRange);
                speakers[n++] = s;
            }
        }
        return n;
    }

    /**
     * Whether a speaker lies within the external occlusion range: a negative
     * range covers nothing, an infinite one everything.
     */
    private static boolean externallyOccluded(AcousticsPlanner.Speaker sp,
            double lx, double ly, double lz, double range) {
        // For example, with range 16 and a speaker offset by (10, 10, 0), the squared distance is
        // 200, which is at most 256, so the speaker counts as occluded. Comparing squares avoids a
        // square root.
        if (range < 0) return false;
        if (Double.isInfinite(range)) return true;
        double dx = sp.x - lx, dy = sp.y - ly, dz = sp.z - lz;
        return dx * dx + dy * dy + dz * dz <= range * range;
    }

    /** This receiver's plan record for this tick, refilled from live state. */
    private static AcousticsPlanner.Receiver prepare(ClientAudioReceiver receiver) {
        // The receiver's own record is refilled in place, so no record is allocated per tick.
        AcousticsPlanner.Receiver plan = receiver.plan;
        plan.master = receiver.masterGain();
        plan.limit = AudioDecoder.reachLimit(receiver.receiverPos);
        plan.subwooferLinked = receiver.subwooferLinked;
        plan.crossoverHz = receiver.crossoverHz;
        plan.effectsShare = receiver.effects.share();
        plan.film = receiver.film;
        plan.playing = !receiver.streams.isEmpty();
        return plan;
    }

    private void grow() {
        // Both arrays double together so they stay parallel.
        speakers = Arrays.copyOf(speakers, speakers.length * 2);
        owners = Arrays.copyOf(owners, owners.length * 2);
    }

    /**
     * Whether this receiver's budget must hold its verdict: never for
     * device-clock joins; otherwise while it is playing and its declared
     * edits are unchanged.
     *
     * <p>Records the current edit count in {@link ClientAudioReceiver#plannedEdits}.
     */
    private static boolean frozen(ClientAudioReceiver receiver) {
        // The stored count is updated on every call, so a single edit lifts the freeze for exactly
        // one tick.
        int edits = receiver.declaredEdits();
        boolean edited = edits != receiver.plannedEdits;
        receiver.plannedEdits = edits;
        return !JitterAudioStream.joinsByDeviceClock() && !receiver.streams.isEmpty() && !edited;
    }

    /**
     * Publishes the receiver's voiced speakers, loudest first; skipped when
     * the held set already matches.
     */
    private static void publish(ClientAudioReceiver receiver) {
        Set<BlockPos> held = receiver.voices.targets();
        int voiced = 0;
        boolean changed = false;
        for (ClientSpeaker speaker : receiver.declaredSpeakers()) {
            if (speaker.plan.voiced) {
                voiced++;
                changed |= !held.contains(speaker.pos());
            }
        }
        // Returns early only when every voiced speaker is already held and the counts match. For
        // example, held {A, B} with voiced {A} sets no change flag, but 1 differs from 2, so the
        // list is republished.
        if (!changed && voiced == held.size()) return;

        List<ClientSpeaker> chosen = new ArrayList<>(voiced);
        for (ClientSpeaker speaker : receiver.declaredSpeakers()) {
            if (speaker.plan.voiced) chosen.add(speaker);
        }
        // Descending by heard, so the loudest speaker comes first.
        chosen.sort((a, b) -> Float.compare(b.plan.heard, a.plan.heard));
        List<SpeakerId> ordered = new ArrayList<>(chosen.size());
        Set<BlockPos> targets = new HashSet<>();
        for (ClientSpeaker speaker : chosen) {
            BlockPos pos = speaker.pos();
            ordered.add(new SpeakerId(pos.getX(), pos.getY(), pos.getZ()));
            targets.add(pos);
        }
        // The plan is replaced as a new record rather than mutated, so a reader holding the old
        // plan keeps a matching list and set.
        receiver.voices = new ClientAudioReceiver.VoicePlan(List.copyOf(ordered), Set.copyOf(targets));
    }

}
