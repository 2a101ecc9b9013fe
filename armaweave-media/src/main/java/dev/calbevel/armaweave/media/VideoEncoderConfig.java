/*
 * Holds the encoder settings fixed before the first frame: the codec and its exact codec string,
 * the coded size, an optional display size, and advisory rate, hardware, latency, bitrate-mode,
 * scalability, bitstream-format and HDR-to-SDR choices. Instances are built only through the
 * Builder, whose build() hands every field to the private constructor; the constructor checks them
 * and replaces null choices with defaults. bitDepth() derives the depth from the codec string on
 * demand instead of storing it. The nested enums list the values each choice may take.
 */
package dev.calbevel.armaweave.media;

import java.util.Objects;

/**
 * What a {@link VideoEncoder} needs to know {@linkplain VideoEncoder#configure before} it
 * accepts a frame. Everything but the codec and the size is advice.
 */
public final class VideoEncoderConfig
{
    private final Codec codec;
    /** The codec string the encoder is asked for verbatim; it must name {@link #codec}. */
    private final String codecString;
    private final int width;
    private final int height;
    /** Both 0 or both positive. */
    private final int displayWidth;
    /** Both 0 or both positive. */
    private final int displayHeight;
    /**
     * Never negative once built; the Builder and of() leave it at 0.
     */
    private final long bitrate;
    /**
     * Never negative, NaN or infinite once built; the Builder and of() leave it at 0.
     */
    private final double framerate;
    private final Hardware hardware;
    private final LatencyMode latencyMode;
    private final BitrateMode bitrateMode;
    /**
     * Passed through unchecked and may be null.
     */
    private final String scalabilityMode;
    private final BitstreamFormat bitstreamFormat;
    private final HdrToSdr hdrToSdr;

    /**
     * Rejects anything an encoder could not start from: a missing or non-video codec, a codec
     * string that does not parse or parses to a different codec, a non-positive size, a negative
     * or one-sided display size, a negative bitrate, and a framerate that is negative, NaN or
     * infinite. The negated >= test is what also catches NaN, since every comparison with NaN is
     * false.
     */
    private VideoEncoderConfig(Codec codec, String codecString, int width, int height, int displayWidth,
            int displayHeight, long bitrate, double framerate, Hardware hardware, LatencyMode latencyMode,
            BitrateMode bitrateMode, String scalabilityMode, BitstreamFormat bitstreamFormat, HdrToSdr hdrToSdr)
    {
        if (codec == null || !codec.isVideo())
            throw new IllegalArgumentException(codec + " is not a video codec");
        if (codecString == null || CodecString.parse(codecString).map(CodecString::codec).orElse(null) != codec)
            throw new IllegalArgumentException(codecString + " is not a codec string of " + codec);
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("the size must be positive: " + width + "x" + height);
        if (displayWidth < 0 || displayHeight < 0 || (displayWidth == 0) != (displayHeight == 0))
            throw new IllegalArgumentException("a display size gives both sides, or neither");
        if (bitrate < 0 || !(framerate >= 0.0) || Double.isInfinite(framerate))
            throw new IllegalArgumentException("bitrate and framerate are not negative");
        // A null here is not an error: each choice falls back to the same default the Builder
        // starts with, so clearing a field in a builder gives a config equal to one that never set
        // it. scalabilityMode alone may stay null.
        if (hardware == null) hardware = Hardware.NO_PREFERENCE;
        if (latencyMode == null) latencyMode = LatencyMode.QUALITY;
        if (bitrateMode == null) bitrateMode = BitrateMode.VARIABLE;
        if (bitstreamFormat == null) bitstreamFormat = BitstreamFormat.LENGTH_PREFIXED;
        if (hdrToSdr == null) hdrToSdr = HdrToSdr.AUTO;
        this.codec = codec;
        this.codecString = codecString;
        this.width = width;
        this.height = height;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.bitrate = bitrate;
        this.framerate = framerate;
        this.hardware = hardware;
        this.latencyMode = latencyMode;
        this.bitrateMode = bitrateMode;
        this.scalabilityMode = scalabilityMode;
        this.bitstreamFormat = bitstreamFormat;
        this.hdrToSdr = hdrToSdr;
    }

    public enum LatencyMode {
        /** The default. */
        QUALITY,
        REALTIME
    }

    public enum BitrateMode {
        CONSTANT,
        /** The default. */
        VARIABLE,
        QUANTIZER
    }

    public enum BitstreamFormat {
        /** The default. */
        LENGTH_PREFIXED,
        /** Inline parameter sets. */
        ANNEX_B,
    }

    public enum HdrToSdr {
        /** The default. */
        AUTO,
        ALWAYS,
        NEVER,
    }


    /** A config from a codec string and a size, everything else left at its default. */
    public static VideoEncoderConfig of(String codecString, int width, int height)
    {
        // Parsing here only finds the codec to pair with the string; the constructor parses again
        // to check the two match.
        var parsed = CodecString.parse(codecString).orElseThrow(
                () -> new IllegalArgumentException("not a codec string: " + codecString));
        return VideoEncoderConfig.builder()
            .codec(parsed.codec())
            .codecString(codecString)
            .width(width)
            .height(height)
            .build();
    }


    /**
     * The depth the {@linkplain #codecString codec string} names. Unparseable strings are
     * taken as 8-bit.
     */
    public int bitDepth()
    {
        // The depth is worked out in three steps: an explicit depth in the string wins, then a
        // profile rule for HEVC and AVC, and 8 for everything else.
        var parsed = CodecString.parse(codecString).orElse(null);
        if (parsed == null) return 8;
        if (parsed.bitDepth() > 0) return parsed.bitDepth();
        // The strings without a depth: HEVC's profile 2 is Main10, and AVC's profiles
        // from 110 up are 10-bit.
        if (codec == Codec.HEVC) return parsed.profile() == 2 ? 10 : 8;
        // For example, an AVC string parsed to profile 110 with no depth gives 10 and profile 100
        // gives 8; any codec other than HEVC or AVC without a depth gives 8.
        return codec == Codec.AVC && parsed.profile() >= 110 ? 10 : 8;
    }


    public Codec codec() { return codec; }

    public String codecString() { return codecString; }

    public int width() { return width; }

    public int height() { return height; }

    public int displayWidth() { return displayWidth; }

    public int displayHeight() { return displayHeight; }

    public long bitrate() { return bitrate; }

    public double framerate() { return framerate; }

    public Hardware hardware() { return hardware; }

    public LatencyMode latencyMode() { return latencyMode; }

    public BitrateMode bitrateMode() { return bitrateMode; }

    public String scalabilityMode() { return scalabilityMode; }

    public BitstreamFormat bitstreamFormat() { return bitstreamFormat; }

    public HdrToSdr hdrToSdr() { return hdrToSdr; }

    @Override
    public boolean equals(Object o)
    {
        // Framerate is compared with Double.compare, which treats 0.0 and -0.0 as different;
        // Double.hashCode in hashCode draws the same line, so equal configs still hash alike.
        return o instanceof VideoEncoderConfig x && (Objects.equals(codec, x.codec)
                && Objects.equals(codecString, x.codecString) && width == x.width && height == x.height
                && displayWidth == x.displayWidth && displayHeight == x.displayHeight && bitrate == x.bitrate
                && Double.compare(framerate, x.framerate) == 0 && Objects.equals(hardware, x.hardware)
                && Objects.equals(latencyMode, x.latencyMode) && Objects.equals(bitrateMode, x.bitrateMode)
                && Objects.equals(scalabilityMode, x.scalabilityMode)
                && Objects.equals(bitstreamFormat, x.bitstreamFormat) && Objects.equals(hdrToSdr, x.hdrToSdr));
    }

    @Override
    public int hashCode()
    {
        int h = 1;
        h = 31 * h + Objects.hashCode(codec);
        h = 31 * h + Objects.hashCode(codecString);
        h = 31 * h + Integer.hashCode(width);
        h = 31 * h + Integer.hashCode(height);
        h = 31 * h + Integer.hashCode(displayWidth);
        h = 31 * h + Integer.hashCode(displayHeight);
        h = 31 * h + Long.hashCode(bitrate);
        h = 31 * h + Double.hashCode(framerate);
        h = 31 * h + Objects.hashCode(hardware);
        h = 31 * h + Objects.hashCode(latencyMode);
        h = 31 * h + Objects.hashCode(bitrateMode);
        h = 31 * h + Objects.hashCode(scalabilityMode);
        h = 31 * h + Objects.hashCode(bitstreamFormat);
        h = 31 * h + Objects.hashCode(hdrToSdr);
        return h;
    }

    @Override
    public String toString()
    {
        return "VideoEncoderConfig[codec=" + codec + ", codecString=" + codecString + ", width=" + width + ", height="
                + height + ", displayWidth=" + displayWidth + ", displayHeight=" + displayHeight + ", bitrate="
                + bitrate + ", framerate=" + framerate + ", hardware=" + hardware + ", latencyMode=" + latencyMode
                + ", bitrateMode=" + bitrateMode + ", scalabilityMode=" + scalabilityMode + ", bitstreamFormat="
                + bitstreamFormat + ", hdrToSdr=" + hdrToSdr + "]";
    }


    public static Builder builder() { return new Builder(); }

    public Builder toBuilder()
    {
        // Copies every field, including the defaults the constructor filled in, so
        // toBuilder().build() gives an equal config.
        return new Builder()
            .codec(codec)
            .codecString(codecString)
            .width(width)
            .height(height)
            .displayWidth(displayWidth)
            .displayHeight(displayHeight)
            .bitrate(bitrate)
            .framerate(framerate)
            .hardware(hardware)
            .latencyMode(latencyMode)
            .bitrateMode(bitrateMode)
            .scalabilityMode(scalabilityMode)
            .bitstreamFormat(bitstreamFormat)
            .hdrToSdr(hdrToSdr);
    }

    /**
     * Starts from the same defaults the constructor substitutes for nulls. Width and height start
     * at 0, so build() throws unless both are set, and the codec and codec string must be set as
     * well.
     */
    public static final class Builder
    {
        private Codec           codec           = null;
        private String          codecString     = null;
        private int             width           = 0;
        private int             height          = 0;
        private int             displayWidth    = 0;
        private int             displayHeight   = 0;
        private long            bitrate         = 0L;
        private double          framerate       = 0.0;
        private Hardware        hardware        = Hardware.NO_PREFERENCE;
        private LatencyMode     latencyMode     = LatencyMode.QUALITY;
        private BitrateMode     bitrateMode     = BitrateMode.VARIABLE;
        private String          scalabilityMode = null;
        private BitstreamFormat bitstreamFormat = BitstreamFormat.LENGTH_PREFIXED;
        private HdrToSdr        hdrToSdr        = HdrToSdr.AUTO;

        private Builder() {}

        public Builder codec(Codec v) { codec = v; return this; }

        public Builder codecString(String v) { codecString = v; return this; }

        public Builder width(int v) { width = v; return this; }

        public Builder height(int v) { height = v; return this; }

        public Builder displayWidth(int v) { displayWidth = v; return this; }

        public Builder displayHeight(int v) { displayHeight = v; return this; }

        public Builder bitrate(long v) { bitrate = v; return this; }

        public Builder framerate(double v) { framerate = v; return this; }

        public Builder hardware(Hardware v) { hardware = v; return this; }

        public Builder latencyMode(LatencyMode v) { latencyMode = v; return this; }

        public Builder bitrateMode(BitrateMode v) { bitrateMode = v; return this; }

        public Builder scalabilityMode(String v) { scalabilityMode = v; return this; }

        public Builder bitstreamFormat(BitstreamFormat v) { bitstreamFormat = v; return this; }

        public Builder hdrToSdr(HdrToSdr v) { hdrToSdr = v; return this; }

        public VideoEncoderConfig build()
        {
            // Every check runs in the constructor, so a builder can be filled in any order and
            // only an invalid final combination throws.
            return new VideoEncoderConfig(codec, codecString, width, height, displayWidth, displayHeight, bitrate,
                    framerate, hardware, latencyMode, bitrateMode, scalabilityMode, bitstreamFormat, hdrToSdr);
        }
    }
}
