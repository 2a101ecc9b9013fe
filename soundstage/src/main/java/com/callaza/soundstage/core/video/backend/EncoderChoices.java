/*
 * Holds the set of encoder names switched off, and tells whether the configured list has changed.
 */
package com.callaza.soundstage.core.video.backend;

import java.util.List;
import java.util.Set;

/**
 * The encoders that are switched off.
 */
public record EncoderChoices(Set<String> disabled) {

    public static EncoderChoices of(final List<String> off) {
        // Set.copyOf drops duplicates and rejects null elements.
        return new EncoderChoices(Set.copyOf(off));
    }

    /** Whether the current list differs from the applied one. */
    public static boolean changed(final List<String> applied, final List<String> now) {
        // List equality is order-sensitive, so a reordered list counts as changed.
        return !applied.equals(now);
    }
}
