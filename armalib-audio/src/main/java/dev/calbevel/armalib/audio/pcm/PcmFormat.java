/*
 * The shape of 16-bit PCM a feed hands out: its sample rate and interleaved channel count.
 */
package dev.calbevel.armalib.audio.pcm;

/**
 * Sample rate and channels of interleaved 16-bit PCM.
 */
public record PcmFormat(int sampleRate, int channels) {

    public PcmFormat {
        if (sampleRate <= 0 || channels <= 0) {
            throw new IllegalArgumentException("a PCM format of " + sampleRate + " Hz and " + channels + " channels");
        }
    }

    /** The interleaved samples, all channels counted, that {@code millis} milliseconds hold. */
    public int samples(int millis) {
        return (int) ((long) sampleRate * millis / 1000) * channels;
    }
}
