/*
 * Brings the speakers a SpeakerHost holds into line with a target list, then calls keepAlive. Held
 * speakers that are no longer targeted or need a restart are released, targets whose channel was
 * lost are released and begun again, and targets not yet held are begun.
 */
package com.callaza.soundstage.core;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class SpeakerDispatch {

    private SpeakerDispatch() {
    }

    /**
     * Removes from and adds to the set that heldSpeakers returns. A target listed twice is begun
     * once, because the first pass adds it to held.
     */
    public static void reconcile(SpeakerHost host, List<SpeakerId> targets) {
        Set<SpeakerId> held = host.heldSpeakers();

        // drop speakers no longer targeted or needing a restart
        Iterator<SpeakerId> it = held.iterator();
        while (it.hasNext()) {
            SpeakerId speaker = it.next();
            // A restart is a release here followed by begin in the loop below, since a speaker
            // still in targets is no longer in held.
            if (!targets.contains(speaker) || host.needsRestart(speaker)) {
                host.release(speaker);
                it.remove();
            }
        }

        for (SpeakerId target : targets) {
            boolean holds = held.contains(target);
            if (holds && host.hasLostItsChannel(target)) {
                host.release(target);
                holds = false;
            }
            if (!holds) {
                host.begin(target);
                held.add(target);
            }
        }

        host.keepAlive();
    }
}
