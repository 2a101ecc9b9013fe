/*
 * What SpeakerDispatch reconciles: the speakers a player's decoder holds a voice for. The host
 * hands out its live set of held speakers, says which must restart or lost their channel, starts
 * and releases one speaker's voice, and keeps the rest alive after each reconcile.
 */
package com.callaza.soundstage.core;

import java.util.Set;

/** The holder of speaker voices that {@link SpeakerDispatch} brings into line. */
public interface SpeakerHost {

    /** The speakers holding a voice now; the dispatcher adds to and removes from this set. */
    Set<SpeakerId> heldSpeakers();

    /** Whether the speaker's voice must be started afresh. */
    boolean needsRestart(SpeakerId speaker);

    /** Whether the engine took the speaker's channel away. */
    boolean hasLostItsChannel(SpeakerId speaker);

    /** Ends the speaker's voice. */
    void release(SpeakerId speaker);

    /** Starts the speaker's voice. */
    void begin(SpeakerId speaker);

    /** Keeps the held voices going after a reconcile. */
    void keepAlive();
}
