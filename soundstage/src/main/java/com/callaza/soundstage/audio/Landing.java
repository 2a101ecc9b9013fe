/*
 * Decides where one track lands in a receiver's queue and whether it gets in. A take-over track
 * always gets placement 2 and is always admitted; any other track keeps the asked placement and
 * needs QueueAdmission to report the queue is not full.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.core.QueueAdmission;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

/**
 * Where one track lands: whether it takes over playback, and its placement.
 */
record Landing(boolean takesOver, int placement) {

    /**
     * A track that takes over lands at placement 2; any other lands at
     * {@code asked}.
     */
    static Landing of(AudioTrack track, int asked) {
        boolean over = TrackScheduler.takesOver(track);
        // For example, asked 5 for a track that takes over gives Landing(true, 2); for one that
        // does not, it gives Landing(false, 5).
        return new Landing(over, over ? 2 : asked);
    }

    /**
     * Will the landing be admitted? A take-over always is; any other landing
     * needs room in the queue.
     */
    boolean admitted(int queued, int maxQueue) {
        return takesOver || !QueueAdmission.of(queued, maxQueue, 1, 1).full();
    }
}
