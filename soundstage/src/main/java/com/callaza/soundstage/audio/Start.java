/*
 * Holds the cause of the next song start and the players behind it. The by method fills asker and
 * addedBy with the same UUID, while NEXT leaves both null.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.api.receiver.StartCause;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * How the next song begins and who it belongs to: {@code asker} is who asked for it and
 * {@code addedBy} who added it, either possibly {@code null}.
 */
record Start(StartCause cause, @Nullable UUID asker, @Nullable UUID addedBy) {

    /** The default next song, with nobody behind it. */
    static final Start NEXT = new Start(StartCause.NEXT, null, null);

    static Start by(StartCause cause, @Nullable UUID asker) {
        return new Start(cause, asker, asker);
    }

    @Nullable
    public UUID asker() { return asker; }

    @Nullable
    public UUID addedBy() { return addedBy; }

}
