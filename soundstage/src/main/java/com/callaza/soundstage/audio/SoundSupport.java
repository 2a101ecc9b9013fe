/*
 * Reports whether the Opus codec can be used and, when the server starts, logs a warning if it
 * can't. An unsupported native system is named in that warning; otherwise the message reports a
 * failed encoder load, with the codec's unavailable cause passed as a logger argument. The
 * available and unsupportedSystem methods query the audio library directly, and serverStarting
 * combines them.
 */
package com.callaza.soundstage.audio;

import dev.calbevel.armalib.audio.ArmaAudio;
import dev.calbevel.armalib.audio.NativeSupport;
import dev.calbevel.armalib.audio.opus.OpusCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Whether this server can make sound, and why not when it can't.
 *
 * <p>Playback needs the Opus encoder, which may fail to load on some systems. When it does, the
 * reason is logged rather than leaving receivers silent without explanation.</p>
 */
public final class SoundSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    private SoundSupport() {}

    /** Whether this server can encode audio for playback at all. */
    public static boolean available() {
        return OpusCodec.available();
    }

    /** The name of the unsupported system we're on, or {@code null} when the system is
        supported. */
    public static String unsupportedSystem() {
        NativeSupport support = ArmaAudio.nativeSupport();
        // Null when the native support reports itself supported, so callers must check for null.
        return support.supported() ? null : support.name();
    }

    /**
     * Logs why this server can't make sound, if it can't.
     */
    public static void serverStarting() {
        // Logs nothing when the codec is available.
        if (available()) return;

        String system = unsupportedSystem();
        // A named unsupported system takes precedence over the general failed-load message.
        if (system != null) {
            LOGGER.warn("Soundstage can't play sound on this server: it doesn't support {}. "
                            + "Receivers stay silent.", system);
        } else {
            LOGGER.warn("Soundstage can't play sound on this server: its sound encoder didn't load. "
                    + "Receivers stay silent.", OpusCodec.unavailableCause());
        }
    }
}
