/*
 * Wraps lavaplayer's native SampleRateConverter, one mono converter per channel, and pushes
 * converted audio to a Sink in chunks of at most 4096 frames. process feeds every channel the same
 * input window and advances by what the converters report. reset clears converter state, and close
 * releases the native converters.
 */
package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.natives.samplerate.SampleRateConverter;
import com.sedmelluq.discord.lavaplayer.player.AudioConfiguration;

/// A player's resampler, turning the decoders' rate into the output's, one converter per channel.
public final class Resampling implements AutoCloseable {

    public static final AudioConfiguration.ResamplingQuality DEFAULT = AudioConfiguration.ResamplingQuality.HIGH;

    private static final int CHUNK = 4096;

    private final SampleRateConverter[] converters;
    private final SampleRateConverter.Progress progress = new SampleRateConverter.Progress();
    private final float[][] out;

    public Resampling(AudioConfiguration.ResamplingQuality quality, int channels, int sourceRate, int targetRate) {
        var type = typeOf(quality);
        this.converters = new SampleRateConverter[channels];
        // These arrays are reused on every call, so a Sink must copy what it keeps before process
        // continues.
        this.out = new float[channels][CHUNK];
        for (int c = 0; c < channels; c++) {
            // Each converter handles one channel, so input is given as separate per-channel arrays
            // rather than interleaved.
            converters[c] = new SampleRateConverter(type, 1, sourceRate, targetRate);
        }
    }

    public static SampleRateConverter.ResamplingType typeOf(AudioConfiguration.ResamplingQuality quality) {
        return switch (quality) {
            // Quality names map one step down: HIGH uses the medium sinc converter, MEDIUM the
            // fastest sinc, and anything else linear interpolation.
            case HIGH -> SampleRateConverter.ResamplingType.SINC_MEDIUM_QUALITY;
            case MEDIUM -> SampleRateConverter.ResamplingType.SINC_FASTEST;
            default -> SampleRateConverter.ResamplingType.LINEAR;
        };
    }

    /// Takes `[channels][samples]` at the source rate and hands back whatever that produces.
    ///
    /// The output buffer may fill before the input is spent, so this resamples until the input is
    /// used up and the last chunk was not full.
    public void process(float[][] in, int frames, Sink sink) {
        int pos = 0, left = frames;
        int produced;
        do {
            for (int c = 0; c < converters.length; c++) {
                // false is the end-of-input flag, so each converter keeps its history for the next
                // call.
                converters[c].process(in[c], pos, left, out[c], 0, CHUNK, false, progress);
            }
            // All channels share one Progress, so this reads what the last channel reported.
            pos += progress.getInputUsed();
            left -= progress.getInputUsed();
            produced = progress.getOutputGenerated();
            if (produced > 0) {
                sink.accept(out, produced);
            }
        } while (left > 0 || produced == CHUNK);
    }

    public void reset() {
        for (var converter : converters) {
            converter.reset();
        }
    }

    @Override
    public void close() {
        for (var converter : converters) {
            converter.close();
        }
    }

    @FunctionalInterface
    public interface Sink {
        void accept(float[][] samples, int frames);
    }
}
