/*
 * Two stateless helpers that turn decoder state into whether to set up a new decoder and which
 * name to show.
 */
package com.callaza.soundstage.core.video;

import java.util.function.BooleanSupplier;

/**
 * Small decisions about the decoder in use.
 */
public final class DecoderChoices {
    private DecoderChoices() {}

    /** Whether a new decoder setup is needed: while playing, when the current one cannot keep up or does not decode. */
    public static boolean setupNeeded(boolean playing, boolean tooSlow, BooleanSupplier decodes) {
        // Short-circuits: decodes is asked only while playing and not already too slow.
        return playing && (tooSlow || !decodes.getAsBoolean());
    }

    /** The decoder name to report, or empty while a new setup is needed or there is none. */
    public static String named(boolean setupNeeded, String decoder) {
        return setupNeeded || decoder == null ? "" : decoder;
    }
}
