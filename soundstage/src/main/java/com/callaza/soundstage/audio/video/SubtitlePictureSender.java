/*
 * One sender instance tracks a single turn's byte count and the wires it has taken, while the wire
 * cache and the per-player allowance are static and shared by all instances. take checks, in
 * order, that the player is watching, that the cue's wire is packed and not refused, that the turn
 * ceiling and the player's allowance can both cover its size, and that the caller's gate accepts
 * it. Only after all of these pass does it spend the allowance, add to the turn count and record
 * the wire. newTurn must be called between turns.
 */
package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.core.video.PictureWire;
import com.callaza.soundstage.core.video.PictureWires;
import com.callaza.soundstage.core.video.SubtitleAllowance;
import com.callaza.soundstage.core.video.SubtitleCue;
import com.callaza.soundstage.core.video.SubtitleViewers;

import dev.calbevel.armalib.core.thread.DaemonThreads;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;

/**
 * Decides which subtitle pictures go to a player each turn. The packed wires are shared process-wide, so a cue
 * is packed once however many viewers read it.
 */
final class SubtitlePictureSender {
    /**
     * Keyed by player UUID and shared by every sender, so one player's allowance spans all
     * senders.
     */
    static final SubtitleAllowance<UUID> ALLOWANCE = new SubtitleAllowance<>();

    /**
     * The most bytes one turn may take.
     */
    static final long TURN_BYTES = 512L * 1024L;

    /**
     * Packing runs on the single-thread pool built by packer().
     */
    private static final PictureWires WIRES = new PictureWires(packer(), 16 << 20);

    private static ThreadPoolExecutor packer() {
        // One thread and up to 128 queued jobs; the core thread times out after 30 seconds idle.
        var pool = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(128), DaemonThreads.factory("Soundstage-Subtitle-Pictures"));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * Cues whose picture the wires refused.
     */
    static long refused() {
        return WIRES.refused();
    }

    private final List<PictureWire> taken = new ArrayList<>();
    private long turnBytes;

    /**
     * Starts a new turn: resets the turn's byte count.
     */
    void newTurn() {
        // Only the byte count is reset; wires already in taken stay there.
        turnBytes = 0;
    }

    /**
     * The wires taken so far, in the order they were taken.
     */
    List<PictureWire> taken() {
        // Returns the live list, not a copy.
        return taken;
    }

    /**
     * Whether this player may have {@code cue}'s picture now: waits while it packs or the budgets are short,
     * skips when it was refused, and records it as taken when sent.
     */
    SubtitleViewers.Take take(ServerPlayer player, boolean watching, SubtitleCue cue, Gate gate, long nowNanos) {
        // Nothing is sent to a player who is not watching.
        if (!watching) return SubtitleViewers.Take.WAIT;
        switch (WIRES.state(cue)) {
            case PACKING -> {
                return SubtitleViewers.Take.WAIT;
            }
            case REFUSED -> {
                return SubtitleViewers.Take.SKIP;
            }
            // Any other state falls through to fetching the wire.
            default -> {
            }
        }
        var wire = WIRES.wire(cue);
        // A wire that is not yet available counts as a wait, not a skip.
        if (wire == null) return SubtitleViewers.Take.WAIT;
        // Example: with 500,000 bytes already taken this turn, a 30,000-byte wire brings the total
        // to 530,000, which is over TURN_BYTES of 524,288, so the cue waits.
        var bytes = wire.bytes();
        var id = player.getUUID();
        // Both the turn's ceiling and the player's allowance must afford the wire; the allowance is only spent once the gate lets it through.
        if (turnBytes + bytes > TURN_BYTES || !ALLOWANCE.affords(id, bytes, nowNanos)) return SubtitleViewers.Take.WAIT;
        // A refused gate changes nothing, so the same cue can be tried again on a later call.
        if (!gate.send(player, bytes, nowNanos)) return SubtitleViewers.Take.WAIT;
        ALLOWANCE.spend(id, bytes, nowNanos);
        turnBytes += bytes;
        taken.add(wire);
        return SubtitleViewers.Take.SEND;
    }

    /**
     * Whether {@code bytes} may be sent to the player now.
     */
    interface Gate {
        /**
         * bytes is an int here, while the sender's running totals are kept as longs.
         */
        boolean send(ServerPlayer player, int bytes, long now);
    }
}
