/*
 * Defines the encoder counterpart of DecoderProvider, answering readiness and per-config support
 * with that interface's State and Support and opening audio and video encoders. Unlike it, there
 * are no fallback-aware open overloads and no output-shaping flags.
 */
package dev.calbevel.armaweave.media;

import java.util.Set;

/**
 * One registered encoder seat: the encode-side mirror of {@link DecoderProvider}, reusing its enums.
 */
public interface EncoderProvider {
    String id();

    DecoderProvider.ProviderKind kind();

    default Set<Codec> codecs() {
        return Set.of();
    }

    /**
     * Dedicated media silicon (see {@link DecoderProvider#hardware()}).
     */
    default boolean hardware() {
        return false;
    }

    DecoderProvider.State state();

    DecoderProvider.Support supports(VideoEncoderConfig config);

    DecoderProvider.Support supports(AudioEncoderConfig config);

    /**
     * Opens a video encoder.
     */
    VideoEncoder openVideo(VideoEncoderConfig config) throws MediaException;

    AudioEncoder openAudio(AudioEncoderConfig config) throws MediaException;

    /**
     * Defaults to running encoders inside the current process.
     */
    default DecoderProvider.Placement placement() {
        return DecoderProvider.Placement.IN_PROCESS;
    }
}
