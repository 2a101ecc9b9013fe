/*
 * Decides, each time the sound engine starts, whether speakers hand audio over as 48 kHz mono
 * float or as 16-bit, and supplies the matching AudioFormat. engineStarted() runs choose(), which
 * reads the engine caps and then checks the game's own conversion to OpenAL formats. Any failure
 * or refusal falls back to 16-bit with a warning. handoff() returns the choice, or 16-bit with a
 * single warning if a speaker starts before any choice was made. isSpeakerFloat() recognises the
 * float format field by field.
 */
package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.PcmHandoff;
import com.callaza.soundstage.engine.EngineCaps;
import com.callaza.soundstage.mixin.client.OpenAlUtilInvoker;

import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The speakers' hand-off format, chosen once the sound engine is up: float when both
 * the sound device and the game's format check take it, 16-bit otherwise.
 */
public final class SpeakerFormat {
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * Both formats run at 48,000 Hz mono.
     */
    private static final float RATE = 48_000f;

    /** OpenAL's mono float32 format. */
    private static final int AL_FORMAT_MONO_FLOAT32 = 65552;

    /** The mono float32 hand-off format. */
    private static final AudioFormat FLOAT32 = new AudioFormat(
            AudioFormat.Encoding.PCM_FLOAT, RATE, 32, 1,
            PcmHandoff.FLOAT32.bytesPerSample(), RATE,
            PcmHandoff.FLOAT32.order() == ByteOrder.BIG_ENDIAN);

    /**
     * Signed little-endian 16-bit mono.
     */
    private static final AudioFormat PCM16 = new AudioFormat(RATE, 16, 1, true, false);

    /**
     * Null until engineStarted(), so handoff() falls back to 16-bit until then.
     */
    private static volatile PcmHandoff chosen;
    private static volatile EngineCaps caps;
    private static volatile boolean unknownLogged;

    private SpeakerFormat() {
    }

    /** The engine is up: choose the hand-off. */
    public static void engineStarted() {
        chosen = choose();
        // Reset so that an early speaker after this engine start can warn again.
        unknownLogged = false;
    }

    /** What the engine reported, once chosen; {@code null} if it could not be read. */
    static EngineCaps caps() {
        return caps;
    }

    /** Float when the device supports it and the game's format check takes it; 16-bit otherwise, including when the device cannot be asked. */
    private static PcmHandoff choose() {
        EngineCaps caps;
        try {
            caps = EngineCaps.read();
            // The caps are kept even when the choice still falls back to 16-bit.
            SpeakerFormat.caps = caps;
        } catch (RuntimeException | LinkageError e) {
            // Cleared so that caps() does not report an earlier engine's values.
            SpeakerFormat.caps = null;
            LOGGER.warn("Soundstage: the sound device could not be asked what it supports ({}),"
                    + " so a speaker louder than full scale clips", e.toString());
            return PcmHandoff.PCM16;
        }
        if (!caps.float32()) {
            LOGGER.warn("Soundstage: this sound device takes no float sound,"
                    + " so a speaker louder than full scale clips");
            return PcmHandoff.PCM16;
        }
        if (!gameTakesFloat()) {
            LOGGER.warn("Soundstage: the game's sound format check does not take float sound,"
                    + " perhaps changed by another mod, so a speaker louder than full scale clips");
            return PcmHandoff.PCM16;
        }
        return PcmHandoff.FLOAT32;
    }

    /** Whether the game's own format conversion maps the float format to OpenAL's mono float32; any failure counts as no. */
    private static boolean gameTakesFloat() {
        try {
            // True only if the game's conversion gives exactly the mono float32 constant for
            // FLOAT32.
            return OpenAlUtilInvoker.soundstage$audioFormatToOpenAl(FLOAT32) == AL_FORMAT_MONO_FLOAT32;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** The hand-off in force; 16-bit until the engine is known and chosen. */
    static PcmHandoff handoff() {
        PcmHandoff known = chosen;
        if (known != null) {
            return known;
        }
        if (!unknownLogged) {
            unknownLogged = true;
            LOGGER.warn("Soundstage: a speaker started before the sound engine was known,"
                    + " so it uses 16-bit sound");
        }
        return PcmHandoff.PCM16;
    }

    /** The speaker format a stream is built for. */
    static AudioFormat audioFormat(PcmHandoff handoff) {
        return handoff.isFloat32() ? FLOAT32 : PCM16;
    }

    /**
     * Whether {@code format} matches the speakers' float format in encoding, channels,
     * sample size, frame size, sample and frame rate, and byte order.
     */
    public static boolean isSpeakerFloat(AudioFormat format) {
        // Sample and frame rates are compared as exact floats, so a 44,100 Hz float format does
        // not count.
        return AudioFormat.Encoding.PCM_FLOAT.equals(format.getEncoding())
                && format.getChannels() == FLOAT32.getChannels()
                && format.getSampleSizeInBits() == FLOAT32.getSampleSizeInBits()
                && format.getFrameSize() == FLOAT32.getFrameSize()
                && format.getSampleRate() == FLOAT32.getSampleRate()
                && format.getFrameRate() == FLOAT32.getFrameRate()
                && format.isBigEndian() == FLOAT32.isBigEndian();
    }
}
