/*
 * Pairs one encoded chunk with the decoder config that goes with it, if the encoder supplied one,
 * and the temporal layer the chunk belongs to. Instances come from the Builder, whose build()
 * passes to the private constructor. Only the chunk is required, and equals, hashCode and
 * toBuilder cover all three fields.
 */
package dev.calbevel.armaweave.media;

import java.util.Objects;

/**
 * What the encoder produced for one frame, with the decoder config when there is one.
 */
public final class VideoEncoderOutput
{
    private final EncodedChunk chunk;
    private final VideoDecoderConfig decoderConfig;
    /** Output layer, for reassembling what {@link VideoEncoderConfig#scalabilityMode was asked for}. */
    private final int temporalLayerId;

    private VideoEncoderOutput(EncodedChunk chunk, VideoDecoderConfig decoderConfig, int temporalLayerId)
    {
        // The chunk is the one required part, so a Builder that never set one fails here.
        if (chunk == null) throw new IllegalArgumentException("an output holds a chunk");
        this.chunk = chunk;
        this.decoderConfig = decoderConfig;
        this.temporalLayerId = temporalLayerId;
    }


    public EncodedChunk chunk() { return chunk; }

    public VideoDecoderConfig decoderConfig() { return decoderConfig; }

    public int temporalLayerId() { return temporalLayerId; }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof VideoEncoderOutput x && (Objects.equals(chunk, x.chunk)
                && Objects.equals(decoderConfig, x.decoderConfig) && temporalLayerId == x.temporalLayerId);
    }

    @Override
    public int hashCode()
    {
        int h = 1;
        h = 31 * h + Objects.hashCode(chunk);
        h = 31 * h + Objects.hashCode(decoderConfig);
        h = 31 * h + Integer.hashCode(temporalLayerId);
        return h;
    }

    @Override
    public String toString()
    {
        return "VideoEncoderOutput[chunk=" + chunk + ", decoderConfig=" + decoderConfig + ", temporalLayerId="
                + temporalLayerId + "]";
    }


    public static Builder builder() { return new Builder(); }

    public Builder toBuilder()
    {
        // Copies all three fields so that one can be replaced before rebuilding, for example to
        // attach a decoder config.
        return new Builder().chunk(chunk).decoderConfig(decoderConfig).temporalLayerId(temporalLayerId);
    }

    public static final class Builder
    {
        private EncodedChunk            chunk           = null;
        private VideoDecoderConfig      decoderConfig   = null;
        /**
         * Left at 0 unless set.
         */
        private int                     temporalLayerId = 0;

        private Builder() {}

        public Builder chunk(EncodedChunk v) { chunk = v; return this; }

        public Builder decoderConfig(VideoDecoderConfig v) { decoderConfig = v; return this; }

        public Builder temporalLayerId(int v) { temporalLayerId = v; return this; }

        public VideoEncoderOutput build()
        {
            return new VideoEncoderOutput(chunk, decoderConfig, temporalLayerId);
        }
    }
}
