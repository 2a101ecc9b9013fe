/*
 * Extends the lavaplayer AudioReference to also carry a Requester, so the add-on source can
 * resolve items for whoever asked.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.api.Requester;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;

/**
 * An audio reference that also carries the {@link Requester} who asked for it, for use by the
 * {@link AddonSourceManager} when resolving the identifier.
 */
public final class AddonReference extends AudioReference {

    private final Requester requester;

    public AddonReference(String identifier, Requester requester) {
        // Only the identifier is set; the title is null.
        super(identifier, null);
        // May be null, which makes resolution fall back to the server requester.
        this.requester = requester;
    }

    public Requester requester() {
        return requester;
    }
}
