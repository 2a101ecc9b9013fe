/*
 * Defines the encoder lifecycle: configure once with a VideoEncoderConfig, feed frames to encode,
 * optionally forcing a key frame, and drain results with poll until it returns null. The default
 * methods report unknown diagnostics as null or -1, so an implementation overrides only what it
 * tracks.
 */
package dev.calbevel.armaweave.media;

import dev.calbevel.armaweave.host.VideoFrame;

/**
 * A video encoder: frames in, encoded chunks out, the output {@link #poll}ed.
 */
public interface VideoEncoder extends AutoCloseable {

    void configure(VideoEncoderConfig config) throws MediaException;

    void encode(VideoFrame frame, boolean forceKeyFrame);

    /** The next output, or {@code null} when nothing is ready. */
    VideoEncoderOutput poll();


    void flush();
    void reset();
    boolean alive();

    /** What killed the encoder; {@code null} unless an implementation reports it. */
    default Failure failure()
    {
        return null;
    }

    /** Which provider is driving the codec; {@code null} when unknown. */
    default String provider()
    {
        return null;
    }

    /** Which implementation inside {@linkplain #provider the provider} is driving the codec; {@code null} when unknown. */
    default String implementation()
    {
        return null;
    }

    /** The mean wall time one {@link #encode encode} costs, or -1 when it is not measured. */
    default long encodeNanosAverage()
    {
        return -1;
    }

    /**
     * Redeclared without a throws clause, so try-with-resources on a VideoEncoder needs no catch
     * for Exception.
     */
    @Override
    void close();
}
