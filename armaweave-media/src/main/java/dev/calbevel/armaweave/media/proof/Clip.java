/*
 * Holds the description of one bundled clip: either a video clip with bit depth, coded size, speed
 * flag and expected checksum, or an audio clip with sample rate, channel count, frame count and
 * per-channel RMS, with the unused group left at zero or null. Instances come only from the nested
 * Builder, since the constructor is private, and Clips fills one per manifest line with that
 * clip's parsed description and packets. isVideo defers to the codec, and codecString derives the
 * probe's codec string from codec, width, bit depth and name. Every field is final, but the arrays
 * and the packet list are held by reference, so their contents can still change.
 */
package dev.calbevel.armaweave.media.proof;

import dev.calbevel.armaweave.media.Codec;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * One member of the bundled clip library: a short clip of one codec, bundled as an {@code .amv}
 * (a description block plus the audio/video packets).
 */
public final class Clip {
    /** Stable clip id, e.g. {@code h264b-...}. */
    private final String name;
    /** The codec its packets carry. */
    private final Codec codec;
    /** Bit depth (zero for audio). */
    private final int bitDepth;
    /** Coded frame width (zero for audio). */
    private final int width;
    /** Coded frame height (zero for audio). */
    private final int height;
    /** Whether this is a "-speed" variant of a clip. */
    private final boolean speed;
    /** The expected checksum, read from the manifest as hex (zero for audio). */
    private final long crc;
    /** PCM sample rate (zero for video). */
    private final int sampleRate;
    /** PCM channel count (zero for video). */
    private final int channels;
    /** PCM frames per channel (zero for video). */
    private final int frames;
    /** Expected per-channel RMS amplitude (null for video). */
    private final int[] rms;
    /** The description payload, or null if none. */
    private final byte[] description;
    /** The audio/video packets in stream order. */
    private final List<byte[]> packets;

    /**
     * Stores every argument as given, with no checks or copies; only Builder.build calls it, so
     * the builder's defaults decide what an unset field holds.
     */
    private Clip(String name, Codec codec, int bitDepth, int width, int height, boolean speed, long crc,
                 int sampleRate, int channels, int frames, int[] rms, byte[] description, List<byte[]> packets) {
        this.name = name;
        this.codec = codec;
        this.bitDepth = bitDepth;
        this.width = width;
        this.height = height;
        this.speed = speed;
        this.crc = crc;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.frames = frames;
        this.rms = rms;
        this.description = description;
        this.packets = packets;
    }

    /** A builder holding the documented defaults. */
    public static Builder builder() { return new Builder(); }

    /** A builder pre-filled from this clip. */
    public Builder toBuilder() {
        // Hands this clip's own rms, description and packets references to the new builder, so a
        // clip built from it shares those arrays and that list with this one unless a setter
        // replaces them.
        return builder()
            .name(name).codec(codec).bitDepth(bitDepth).width(width).height(height).speed(speed)
            .crc(crc).sampleRate(sampleRate).channels(channels).frames(frames).rms(rms)
            .description(description).packets(packets);
    }

    public String name() { return name; }

    public Codec codec() { return codec; }

    public int bitDepth() { return bitDepth; }

    public int width() { return width; }

    public int height() { return height; }

    public boolean speed() { return speed; }

    public long crc() { return crc; }

    public int sampleRate() { return sampleRate; }

    public int channels() { return channels; }

    public int frames() { return frames; }

    /**
     * Returns the stored array itself, not a copy, so writes through it show up in this clip.
     */
    public int[] rms() { return rms; }

    public byte[] description() { return description; }

    public List<byte[]> packets() { return packets; }

    /** Whether this clip is video rather than audio. */
    public boolean isVideo() { return codec.isVideo(); }

    /**
     * Two clips are equal when their fields are equal; arrays (rms, description and the packet
     * payloads) are compared by reference.
     *
     * @param other the object to compare
     * @return true when {@code other} is a Clip with equal field values
     */
    @Override
    public boolean equals(Object other) {
        // The pattern-matching instanceof makes a null or non-Clip argument return false before
        // any field is read.
        return other instanceof Clip c
            && Objects.equals(name, c.name) && Objects.equals(codec, c.codec)
            && bitDepth == c.bitDepth && width == c.width && height == c.height
            && speed == c.speed && crc == c.crc && sampleRate == c.sampleRate
            && channels == c.channels && frames == c.frames
            && Objects.equals(rms, c.rms) && Objects.equals(description, c.description)
            && Objects.equals(packets, c.packets);
    }

    /** A 31-multiplier hash over every field so equal clips hash equally. */
    @Override
    public int hashCode() {
        // Starts at 1 and folds the fields in the same order as equals, multiplying by 31 each
        // step and letting int overflow wrap; arrays and the packet elements contribute their
        // identity hashes, which matches the reference comparison in equals, so equal clips always
        // hash equally.
        int h = 1;
        h = 31 * h + Objects.hashCode(name);
        h = 31 * h + Objects.hashCode(codec);
        h = 31 * h + Integer.hashCode(bitDepth);
        h = 31 * h + Integer.hashCode(width);
        h = 31 * h + Integer.hashCode(height);
        h = 31 * h + Boolean.hashCode(speed);
        h = 31 * h + Long.hashCode(crc);
        h = 31 * h + Integer.hashCode(sampleRate);
        h = 31 * h + Integer.hashCode(channels);
        h = 31 * h + Integer.hashCode(frames);
        h = 31 * h + Objects.hashCode(rms);
        h = 31 * h + Objects.hashCode(description);
        h = 31 * h + Objects.hashCode(packets);
        return h;
    }

    /** {@inheritDoc} — a field-labelled dump of every component. */
    @Override
    public String toString() {
        // Array fields are concatenated in their default Object.toString form, a type tag and
        // identity hash rather than their contents, and the packets list prints each element in
        // that same form.
        return "Clip[name=" + name + ", codec=" + codec + ", bitDepth=" + bitDepth
            + ", width=" + width + ", height=" + height + ", speed=" + speed + ", crc=" + crc
            + ", sampleRate=" + sampleRate + ", channels=" + channels + ", frames=" + frames
            + ", rms=" + rms + ", description=" + description + ", packets=" + packets + "]";
    }

    /**
     * Editable builder for {@link Clip}.
     *
     * @see #build()
     */
    public static final class Builder {
        /**
         * Every field starts at null, zero or false, so a clip built without setting a group, such
         * as the audio fields of a video clip, holds exactly the zero and null values the Clip
         * field comments describe.
         */
        private String name = null;
        private Codec codec = null;
        private int bitDepth = 0;
        private int width = 0;
        private int height = 0;
        private boolean speed = false;
        private long crc = 0L;
        private int sampleRate = 0;
        private int channels = 0;
        private int frames = 0;
        private int[] rms = null;
        private byte[] description = null;
        /**
         * Defaults to an immutable empty list rather than null, so a clip built without packets
         * still has a zero-length packet list, and adding to it throws
         * UnsupportedOperationException.
         */
        private List<byte[]> packets = List.of();

        /**
         * Private so builders come only from Clip.builder or toBuilder.
         */
        private Builder() {}

        /**
         * Sets the clip's stable id.
         *
         * @param v the id
         * @return this builder
         */
        public Builder name(String v) { name = v; return this; }

        /**
         * Sets the codec its packets carry.
         *
         * @param v the codec
         * @return this builder
         */
        public Builder codec(Codec v) { codec = v; return this; }

        /**
         * Sets the bit depth.
         *
         * @param v the bit depth (zero for audio)
         * @return this builder
         */
        public Builder bitDepth(int v) { bitDepth = v; return this; }

        /**
         * Sets the coded frame width in pixels.
         *
         * @param v the width (zero for audio)
         * @return this builder
         */
        public Builder width(int v) { width = v; return this; }

        /**
         * Sets the coded frame height in pixels.
         *
         * @param v the height (zero for audio)
         * @return this builder
         */
        public Builder height(int v) { height = v; return this; }

        /**
         * Marks the clip as a speed variant.
         *
         * @param v whether speed-flagged
         * @return this builder
         */
        public Builder speed(boolean v) { speed = v; return this; }

        /**
         * Sets the expected checksum.
         *
         * @param v the checksum
         * @return this builder
         */
        public Builder crc(long v) { crc = v; return this; }

        /**
         * Sets the audio sample rate in hertz.
         *
         * @param v the rate (zero for video)
         * @return this builder
         */
        public Builder sampleRate(int v) { sampleRate = v; return this; }

        /**
         * Sets the audio channel count.
         *
         * @param v the channels (zero for video)
         * @return this builder
         */
        public Builder channels(int v) { channels = v; return this; }

        /**
         * Sets the audio frame count (samples per channel).
         *
         * @param v the frames (zero for video)
         * @return this builder
         */
        public Builder frames(int v) { frames = v; return this; }

        /**
         * Sets the expected per-channel RMS.
         *
         * @param v the rms array (null for video)
         * @return this builder
         */
        public Builder rms(int[] v) { rms = v; return this; }

        /**
         * Sets the codec description block (null when the codec has none).
         *
         * @param v the description bytes
         * @return this builder
         */
        public Builder description(byte[] v) { description = v; return this; }

        /**
         * Sets the packets, in stream order.
         *
         * @param v the packet payloads
         * @return this builder
         */
        public Builder packets(List<byte[]> v) { packets = v; return this; }

        /**
         * Builds the Clip from the current values.
         *
         * @return the built instance
         */
        public Clip build() {
            // Passes the current values straight through without checks, so the builder can be
            // reused and each call yields a separate Clip holding the same references.
            return new Clip(name, codec, bitDepth, width, height, speed, crc, sampleRate,
                channels, frames, rms, description, packets);
        }
    }

    /** Builds the MIME codec string a capability probe reports. */
    public String codecString() {
        // Requires codec to be set, since switching on a null enum throws NullPointerException;
        // audio clips carry zero width and depth, but only the video cases read those fields.
        return switch (codec) {
            // Uses 12 when wider than 1920 pixels, else 08, and pads a one-digit depth with a
            // zero: width 3840 and depth 10 give av01.0.12M.10, while width 1920 and depth 8 give
            // av01.0.08M.08.
            case AV1 -> "av01.0." + (width > 1920 ? "12" : "08") + "M."
                + (bitDepth < 10 ? "0" : "") + bitDepth;
            case VP9 -> bitDepth == 8 ? "vp09.00.10.08" : "vp09.02.10." + bitDepth;
            case VP8 -> "vp8";
            // Chooses by name prefix rather than by a field, so name must be non-null here: a clip
            // named h264b-anything reports avc1.42c033 and every other AVC clip avc1.640033.
            case AVC -> name.startsWith("h264b-") ? "avc1.42c033" : "avc1.640033";
            // Only depth 8 takes the first string; 10 or any other depth reports hvc1.2.4.L120.B0.
            case HEVC -> bitDepth == 8 ? "hvc1.1.6.L120.B0" : "hvc1.2.4.L120.B0";
            case AAC -> "mp4a.40.2";
            // Any other codec reports its constant name lowercased under the root locale, which
            // keeps the result independent of the default locale, so a constant named FOO would
            // give foo.
            default -> codec.name().toLowerCase(Locale.ROOT);
        };
    }
}
