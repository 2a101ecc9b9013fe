/*
 * Keeps client-side panel views for remote receivers in step with what is being drawn. Renderers
 * call drawn each frame, which stamps the position and returns any controls that have arrived.
 * tick, registered on the client tick in SoundstageClientInit, requests a sync for each stamped
 * position, sends it again after three seconds without an answer, and closes it once the position
 * has gone undrawn for two seconds. view keeps only answers for positions that were asked for, and
 * clear drops everything when the player leaves or changes level.
 */
package com.callaza.soundstage.client;

import com.callaza.soundstage.core.view.ReceiverView;
import com.callaza.soundstage.network.ReceiverViewS2CPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * Receiver panels drawn on this client for remote receivers.
 * <p>
 * The view is asked from the server only while the panel is being drawn; once it
 * stops being drawn, the sync is closed and the view forgotten.
 */
public final class RemotePanels {

    /** How long a panel counts as drawn after it was last drawn. */
    private static final long KEEP_NANOS = 2_000_000_000L;
    /** How long an unanswered request is waited for before it is sent again. */
    private static final long ASK_AGAIN_NANOS = 3_000_000_000L;

    /** Receivers drawn recently, with when they were last drawn. */
    private static final Map<BlockPos, Long> DRAWN = new ConcurrentHashMap<>();
    /** The panel controls as they came from the server. */
    private static final Map<BlockPos, ReceiverView.Controls> SHOWN = new ConcurrentHashMap<>();
    /** Receivers a sync was requested for, and so must be closed again. */
    private static final Map<BlockPos, Asked> ASKED = new HashMap<>();

    private RemotePanels() {}

    /** Marks the receiver as drawn and returns its panel, if one has arrived. */
    public static ReceiverView.Controls drawn(BlockPos receiver) {
        // Each draw restamps the entry, so a panel drawn once stays counted as drawn for
        // KEEP_NANOS, which is two seconds, after its last draw.
        DRAWN.put(receiver, System.nanoTime());
        return SHOWN.get(receiver);
    }

    /** The panel as last received, without marking it drawn. */
    public static ReceiverView.Controls shown(BlockPos receiver) {
        return SHOWN.get(receiver);
    }

    /**
     * Closes syncs for panels no longer drawn, and requests a sync for drawn panels
     * that have not been asked yet or whose request went unanswered too long.
     * {@code dimension} is the dimension the player is in.
     */
    public static void tick(String dimension) {
        long now = System.nanoTime();
        for (var it = DRAWN.entrySet().iterator(); it.hasNext();) {
            var entry = it.next();
            BlockPos pos = entry.getKey();
            Asked asked = ASKED.get(pos);
            // Example: a panel last drawn at t=0 is still kept at t=1.9 s, but at t=2.1 s the gap
            // passes two seconds and it is dropped, closing its sync if one was requested.
            if (now - entry.getValue() > KEEP_NANOS) {
                it.remove();
                if (asked != null) close(pos, asked);
                continue;
            }
            // An answered position is not asked again while it keeps being drawn; an unanswered
            // request sent at t=0 is sent again on the first tick after t=3 s.
            if (asked != null && (asked.answered || now - asked.at <= ASK_AGAIN_NANOS)) continue;
            // The dimension stored on first request is the one close later sends with CLOSE_SYNC.
            if (asked == null) ASKED.put(pos, asked = new Asked(dimension, now));
            // For a new entry this repeats the constructor's timestamp; for a repeated request it
            // restarts the three-second wait.
            asked.at = now;
            send(pos, SpeakerControlC2SPacket.Action.REQUEST_SYNC, dimension);
        }
    }

    /** The server answered a request for a receiver's view. */
    public static void view(ReceiverViewS2CPacket packet) {
        Asked asked = ASKED.get(packet.pos());
        // An answer for a position never asked for, or already closed, is ignored.
        if (asked == null) return;
        asked.answered = true;
        if (!packet.reachable()) {
            // The receiver can't be reached; drop its panel.
            SHOWN.remove(packet.pos());
            return;
        }
        // If has(1) is false the request still counts as answered, but the previously shown
        // controls are kept.
        if (packet.has(1)) SHOWN.put(packet.pos(), packet.view().controls());
    }

    /** Forget every panel, closing each requested sync first if {@code tell} is set. */
    public static void clear(boolean tell) {
        if (tell) {
            // Iterates over a copy because close removes entries from ASKED while the loop runs.
            for (var entry : Map.copyOf(ASKED).entrySet()) close(entry.getKey(), entry.getValue());
        }
        ASKED.clear();
        DRAWN.clear();
        SHOWN.clear();
    }

    /** Close the sync and forget the panel shown for it. */
    private static void close(BlockPos pos, Asked asked) {
        // The two-argument remove takes out the entry only while it still maps to this same Asked.
        ASKED.remove(pos, asked);
        SHOWN.remove(pos);
        send(pos, SpeakerControlC2SPacket.Action.CLOSE_SYNC, asked.dimension);
    }

    private static void send(BlockPos pos, SpeakerControlC2SPacket.Action action, String dimension) {
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(pos, action, dimension, 2));
    }

    /** A sync request for one receiver: the dimension it was asked in, when, and whether it was answered. */
    private static final class Asked {
        final String dimension;
        long at;
        boolean answered;

        Asked(String dimension, long at) {
            this.dimension = dimension;
            this.at = at;
        }
    }
}
