/*
 * Holds what a video decoder is configured with: a codec, the codec string, an optional initial
 * configuration blob, the coded size, bit depth, color, a hardware preference, a latency flag and
 * an optional display aspect. Instances are immutable and come only from the Builder, whose
 * build() hands every field to the private constructor, so all checks live there. The two of()
 * factories are shortcuts that parse a codec string or copy a demuxed track into a builder.
 * displayWidth and displayHeight then turn the stored aspect into a display size for each frame a
 * decoder hands back.
 */
package dev.calbevel.armaweave.media;

import dev.calbevel.armaweave.media.container.MediaTrack;

import java.util.Arrays;
import java.util.Objects;

/**
 * What a video decoder needs to know before it decodes anything.
 *
 * <p>The {@code codecString} is what the codec is about to receive verbatim.
 *
 * <p>{@link #description()} is the codec's initial configuration, or {@code null} when there
 * is none.
 */
public final class VideoDecoderConfig
{
    private final Codec codec;
    private final String codecString;
    private final byte[] description;
    private final int codedWidth;
    private final int codedHeight;
    /** 0 when unknown. */
    private final int bitDepth;
    private final ColorInfo color;
    private final Hardware hardware;
    /** A hint to prefer throughput over delay. */
    private final boolean lowLatency;
    private final int displayAspectWidth;
    private final int displayAspectHeight;

    /**
     * The only place fields are checked: the codec must be video, a null hardware falls back to
     * NO_PREFERENCE, and the display aspect must be 0 by 0 or positive on both sides. Because of
     * that rule, later code may test displayAspectWidth alone to know whether an aspect exists.
     */
    private VideoDecoderConfig(Codec codec, String codecString, byte[] description, int codedWidth, int codedHeight,
            int bitDepth, ColorInfo color, Hardware hardware, boolean lowLatency, int displayAspectWidth,
            int displayAspectHeight)
    {
        if (!codec.isVideo())
            throw new IllegalArgumentException(codec + " is not a video codec");
        if (hardware == null) hardware = Hardware.NO_PREFERENCE;
        if (displayAspectWidth < 0 || displayAspectHeight < 0
                || (displayAspectWidth == 0) != (displayAspectHeight == 0))
            throw new IllegalArgumentException("A display aspect gives both sides, or neither");
        this.codec = codec;
        this.codecString = codecString;
        this.description = description;
        this.codedWidth = codedWidth;
        this.codedHeight = codedHeight;
        this.bitDepth = bitDepth;
        this.color = color;
        this.hardware = hardware;
        this.lowLatency = lowLatency;
        this.displayAspectWidth = displayAspectWidth;
        this.displayAspectHeight = displayAspectHeight;
    }


    /** A bare config: just the codec string, everything else unknown. */
    public static VideoDecoderConfig of(String codecString, int codedWidth, int codedHeight)
    {
        // Parsing first checks the string and supplies the codec and any depth it spells out; a
        // string that does not parse throws instead of producing a config with no codec.
        var parsed = CodecString.parse(codecString).orElseThrow(
                () -> new IllegalArgumentException("not a codec string: " + codecString));
        return VideoDecoderConfig.builder()
            .codec(parsed.codec())
            .codecString(codecString)
            .codedWidth(codedWidth)
            .codedHeight(codedHeight)
            .bitDepth(parsed.bitDepth())
            .build();
    }

    /**
     * Everything a decoder needs from a demuxed track: the codec string verbatim, the
     * initial configuration, the sizes, the color and the display aspect.
     */
    public static VideoDecoderConfig of(MediaTrack track)
    {
        // Going through the string factory first rejects a track whose codec string does not
        // parse, and yields the parsed codec and the fallback depth used below.
        var base = of(track.codec, track.width, track.height);
        // An aspect is kept only when both display sides are positive; otherwise both are passed
        // as 0, so a track that set only one side does not trip the constructor's both-or-neither
        // rule.
        boolean aspect = track.displayWidth > 0 && track.displayHeight > 0;
        // An empty track config becomes null, so a null description() is the single way to say
        // there is none; the track's own depth wins over the parsed one when it is positive.
        // Hardware and lowLatency keep their defaults.
        return VideoDecoderConfig.builder()
            .codec(base.codec())
            .codecString(track.codec)
            .description(track.config.length == 0 ? null : track.config)
            .codedWidth(track.width)
            .codedHeight(track.height)
            .bitDepth(track.bitDepth > 0 ? track.bitDepth : base.bitDepth())
            .color(track.color)
            .displayAspectWidth(aspect ? track.displayWidth : 0)
            .displayAspectHeight(aspect ? track.displayHeight : 0)
            .build();
    }


    /** The width frames should be shown at, given their actual size: the declared aspect applied, or 0 without one. */
    public int displayWidth(int frameWidth, int frameHeight)
    {
        // Compares the aspect with the frame's ratio by cross-multiplying in long, so large sizes
        // cannot overflow. When the aspect is at least as wide as the frame, the height is kept
        // and the width grown: a 16:9 aspect on a 1440x1080 frame gives 16*1080 = 17280 >= 9*1440
        // = 12960, so the width is round(1080*16/9) = 1920. Otherwise the frame width is returned
        // unchanged, because displayHeight does the stretching.
        if (displayAspectWidth != 0 && (long) displayAspectWidth * frameHeight >= (long) displayAspectHeight * frameWidth)
            return (int) Math.min(Integer.MAX_VALUE,
                Math.round((double) frameHeight * displayAspectWidth / displayAspectHeight));
        return displayAspectWidth == 0 ? 0 : frameWidth;
    }

    /** The height frames should be shown at, given their actual size: the declared aspect applied, or 0 without one. */
    public int displayHeight(int frameWidth, int frameHeight)
    {
        // The mirror of displayWidth, using the strict opposite test so exactly one side is
        // stretched and the other kept. A 4:3 aspect on a 1920x1080 frame gives 4*1080 = 4320 <
        // 3*1920 = 5760, so the height becomes round(1920*3/4) = 1440 while displayWidth returns
        // 1920. The result is capped at Integer.MAX_VALUE before the cast.
        if (displayAspectWidth != 0 && (long) displayAspectWidth * frameHeight < (long) displayAspectHeight * frameWidth)
            return (int) Math.min(Integer.MAX_VALUE,
                Math.round((double) frameWidth * displayAspectHeight / displayAspectWidth));
        return displayAspectWidth == 0 ? 0 : frameHeight;
    }


    public Codec codec() { return codec; }

    public String codecString() { return codecString; }

    public byte[] description() { return description; }

    public int codedWidth() { return codedWidth; }

    public int codedHeight() { return codedHeight; }

    public int bitDepth() { return bitDepth; }

    public ColorInfo color() { return color; }

    public Hardware hardware() { return hardware; }

    public boolean lowLatency() { return lowLatency; }

    public int displayAspectWidth() { return displayAspectWidth; }

    public int displayAspectHeight() { return displayAspectHeight; }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof VideoDecoderConfig x && (Objects.equals(codec, x.codec)
                && Objects.equals(codecString, x.codecString) && Arrays.equals(description, x.description)
                && codedWidth == x.codedWidth && codedHeight == x.codedHeight && bitDepth == x.bitDepth
                && Objects.equals(color, x.color) && Objects.equals(hardware, x.hardware) && lowLatency == x.lowLatency
                && displayAspectWidth == x.displayAspectWidth && displayAspectHeight == x.displayAspectHeight);
    }

    @Override
    public int hashCode()
    {
        // Folds each field in with the 31 multiplier, over the same fields equals compares, so
        // equal configs hash alike.
        int h = 1;
        h = 31 * h + Objects.hashCode(codec);
        h = 31 * h + Objects.hashCode(codecString);
        h = 31 * h + Arrays.hashCode(description);
        h = 31 * h + Integer.hashCode(codedWidth);
        h = 31 * h + Integer.hashCode(codedHeight);
        h = 31 * h + Integer.hashCode(bitDepth);
        h = 31 * h + Objects.hashCode(color);
        h = 31 * h + Objects.hashCode(hardware);
        h = 31 * h + Boolean.hashCode(lowLatency);
        h = 31 * h + Integer.hashCode(displayAspectWidth);
        h = 31 * h + Integer.hashCode(displayAspectHeight);
        return h;
    }

    @Override
    public String toString()
    {
        return "VideoDecoderConfig[codec=" + codec + ", codecString=" + codecString + ", description=" + description
                + ", codedWidth=" + codedWidth + ", codedHeight=" + codedHeight + ", bitDepth=" + bitDepth + ", color="
                + color + ", hardware=" + hardware + ", lowLatency=" + lowLatency + ", displayAspectWidth="
                + displayAspectWidth + ", displayAspectHeight=" + displayAspectHeight + "]";
    }


    public static Builder builder() { return new Builder(); }

    /**
     * Copies every field into a fresh builder so a caller can change one setting and build again;
     * the copy goes through the constructor's checks once more.
     */
    public Builder toBuilder()
    {
        return new Builder()
            .codec(codec)
            .codecString(codecString)
            .description(description)
            .codedWidth(codedWidth)
            .codedHeight(codedHeight)
            .bitDepth(bitDepth)
            .color(color)
            .hardware(hardware)
            .lowLatency(lowLatency)
            .displayAspectWidth(displayAspectWidth)
            .displayAspectHeight(displayAspectHeight);
    }

    /**
     * Collects settings mutably and checks nothing; hardware starts at the same default the
     * constructor substitutes for null.
     */
    public static final class Builder
    {
        private Codec           codec           = null;
        private String          codecString     = null;
        private byte[]          description     = null;
        private int             codedWidth      = 0;
        private int             codedHeight     = 0;
        private int             bitDepth        = 0;
        private ColorInfo       color           = null;
        private Hardware        hardware        = Hardware.NO_PREFERENCE;
        private boolean         lowLatency      = false;
        private int             displayAspectWidth  = 0;
        private int             displayAspectHeight = 0;

        private Builder() {}

        public Builder codec(Codec v) { codec = v; return this; }

        public Builder codecString(String v) { codecString = v; return this; }

        public Builder description(byte[] v) { description = v; return this; }

        public Builder codedWidth(int v) { codedWidth = v; return this; }

        public Builder codedHeight(int v) { codedHeight = v; return this; }

        public Builder bitDepth(int v) { bitDepth = v; return this; }

        public Builder color(ColorInfo v) { color = v; return this; }

        public Builder hardware(Hardware v) { hardware = v; return this; }

        public Builder lowLatency(boolean v) { lowLatency = v; return this; }

        public Builder displayAspectWidth(int v) { displayAspectWidth = v; return this; }

        public Builder displayAspectHeight(int v) { displayAspectHeight = v; return this; }

        public VideoDecoderConfig build()
        {
            // All checks run in the constructor, so an invalid combination surfaces only here.
            return new VideoDecoderConfig(codec, codecString, description, codedWidth, codedHeight, bitDepth, color,
                    hardware, lowLatency, displayAspectWidth, displayAspectHeight);
        }
    }
}
