/*
 * What SpeakerDispatch needs from the side that owns a receiver's speaker streams: which speakers it
 * holds, whether one must restart or has lost its channel, and starting, stopping and keeping them.
 */
package com.callaza.soundstage.core;

import java.util.Set;

/** The holder of one receiver's speaker streams. */
public interface SpeakerHost {

    /** The speakers that currently hold a stream. */
    Set<SpeakerId> heldSpeakers();

    /** Whether the speaker's stream asked to be started over. */
    boolean needsRestart(SpeakerId speaker);

    /** Whether the speaker's stream started and then lost its sound channel. */
    boolean hasLostItsChannel(SpeakerId speaker);

    /** Stops and forgets the speaker's stream. */
    void release(SpeakerId speaker);

    /** Starts a stream for the speaker. */
    void begin(SpeakerId speaker);

    /** Tells every held stream that a packet arrived. */
    void keepAlive();
}
