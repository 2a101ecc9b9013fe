/*
 * Keeps the running broadcasts in start order so that receivers can be matched to them. start
 * registers a broadcast before calling begin, because begin may end it at once, and ended must
 * then find it to remove it. loaded walks from newest to oldest and joins only the first broadcast
 * that wants the receiver, while tunedTo returns the oldest one the receiver is playing.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.api.receiver.Broadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

/** The broadcasts that are running, so that a receiver loading can find them. */
final class ReceiverBroadcasts {

    private ReceiverBroadcasts() {
    }

    /**
     * Copy-on-write, so a loop over it is not disturbed when finish removes an entry during that
     * loop.
     */
    private static final List<ReceiverBroadcast> ACTIVE = new CopyOnWriteArrayList<>();

    static Broadcast start(ReceiverSelection selection, String link) {
        // A null link becomes empty and any other link is stripped of surrounding whitespace;
        // begin then refuses an empty link.
        ReceiverBroadcast broadcast = new ReceiverBroadcast(selection, link == null ? "" : link.strip());
        ACTIVE.add(broadcast);
        broadcast.begin();
        return broadcast;
    }

    static List<Broadcast> active() {
        return new ArrayList<>(ACTIVE);
    }

    static void ended(ReceiverBroadcast broadcast) {
        ACTIVE.remove(broadcast);
    }

    /** A receiver loaded, so it joins the newest broadcast that wants it. */
    static void loaded(ReceiverHandle receiver) {
        // Newest first, since start appends new broadcasts at the end.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            ReceiverBroadcast broadcast = ACTIVE.get(i);
            if (broadcast.wants(receiver)) {
                broadcast.join(receiver);
                return;
            }
        }
    }

    /** The broadcast the receiver is currently playing, or null. */
    @Nullable
    static Broadcast tunedTo(ReceiverHandle receiver) {
        for (ReceiverBroadcast broadcast : ACTIVE) {
            if (broadcast.tunes(receiver)) {
                return broadcast;
            }
        }
        return null;
    }

    static void endAll() {
        // Loops over a snapshot because each finish removes its own broadcast; the clear then
        // drops any broadcast whose finish did nothing.
        for (ReceiverBroadcast broadcast : List.copyOf(ACTIVE)) {
            broadcast.finish(null);
        }
        ACTIVE.clear();
    }
}
