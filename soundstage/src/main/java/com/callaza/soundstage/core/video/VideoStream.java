/*
 * Holds a video stream format (codec, bit depth, transfer) whose constructor rejects invalid
 * combinations, and carries it as three bytes. encode writes the codec ordinal, bit depth and
 * transfer ordinal, and decode reverses that, with an empty array meaning the 8-bit SDR H264
 * stream. legacy, deep, hdr and bytesPerSample are derived from the fields for callers that pick a
 * handling path.
 */
package com.callaza.soundstage.core.video;

import java.util.Objects;

/**
 * The format of a video stream: its codec, how many bits each sample has, and the transfer function a display
 * should read the samples with.
 */
public record VideoStream(VideoCodec codec, int bitDepth, Transfer transfer) {
    /** The wire bytes a stream begins under: a codec ordinal, a bit depth and a transfer ordinal. */
    public static final int BYTES = 3;

    /**
     * The transfer function of the picture.
     *
     * <p>The ordinals are a wire format. Append, never reorder.
     */
    public enum Transfer {
        /** A standard dynamic range display */
        SDR,
        /** High dynamic range display, PQ transfer function (ST 2084) */
        PQ,
        /** High dynamic range display, HLG transfer function (ARIB STD-B67) */
        HLG;

        /** Null for an ordinal out of range. */
        public static Transfer ofOrdinal(int ordinal) {
            // An out-of-range ordinal returns null rather than throwing, so decode can report the
            // bad transfer value in its own message.
            Transfer[] all = values();
            return ordinal < 0 || ordinal >= all.length ? null : all[ordinal];
        }
    }

    /** The stream an empty encoding names. */
    public static final VideoStream H264 = of(VideoCodec.H264);

    public VideoStream {
        Objects.requireNonNull(codec, "codec");
        Objects.requireNonNull(transfer, "transfer");
        // Only 8, 10 and 12 bits are accepted, whether the stream was built directly or decoded.
        if (bitDepth != 8 && bitDepth != 10 && bitDepth != 12) {
            throw new IllegalArgumentException("a sample of " + bitDepth + " bits");
        }
        // SDR can be carried in a deep format, HDR cannot be carried in a shallow one.
        if (transfer != Transfer.SDR && bitDepth < 10) {
            // Example: PQ or HLG at 8 bits is rejected, while SDR at 10 or 12 bits is allowed.
            throw new IllegalArgumentException(transfer + " in " + bitDepth + " bits");
        }
    }

    /** An SDR stream at eight bits, which is the client's existing path. */
    public static VideoStream of(VideoCodec codec) {
        return new VideoStream(codec, 8, Transfer.SDR);
    }

    /** Whether this is the client's existing path rather than an extension of it. */
    public boolean legacy() {
        // Needs all three: 8 bits, SDR, and a codec whose outsideTs() is false.
        return this.bitDepth == 8
                && this.transfer == Transfer.SDR
                && !this.codec.outsideTs();
    }

    public boolean deep() {
        return this.bitDepth > 8;
    }

    public boolean hdr() {
        return this.transfer != Transfer.SDR;
    }

    /** The bytes one sample occupies: a byte at eight bits, two at anything deeper. */
    public int bytesPerSample() {
        // 10-bit and 12-bit samples both take two bytes.
        return deep() ? 2 : 1;
    }

    public byte[] encode() {
        return new byte[] {(byte) this.codec.ordinal(), (byte) this.bitDepth, (byte) this.transfer.ordinal()};
    }

    /** Three bytes name a stream, none names {@link #H264}, and anything else is an error. */
    public static VideoStream decode(byte[] bytes) {
        // The empty array is handled before any other check and returns the shared H264 constant.
        if (bytes.length == 0) return H264;
        VideoCodec[] codecs = VideoCodec.values();
        // Java bytes are signed, so a first byte above 127 reads as negative and fails the range
        // check.
        int codec = bytes[0];
        if (codec < 0 || codec >= codecs.length) {
            throw new IllegalArgumentException("codec " + codec);
        }
        // The length is checked after the codec, so a bad first byte is reported as a codec error
        // even when the length is also wrong.
        if (bytes.length != BYTES) {
            throw new IllegalArgumentException(bytes.length + " bytes name a stream");
        }
        Transfer transfer = Transfer.ofOrdinal(bytes[2]);
        if (transfer == null) {
            throw new IllegalArgumentException("transfer " + bytes[2]);
        }
        // Bit depth and the HDR rule are left to the constructor, so for example bytes 0, 8, 1
        // fail there as PQ in 8 bits.
        return new VideoStream(codecs[codec], bytes[1], transfer);
    }

    /** The codec label, bit depth and transfer, for display. */
    public String describe() {
        // The transfer prints as its constant name, giving text such as "<label> 10-bit PQ".
        return this.codec.label() + " " + this.bitDepth + "-bit " + this.transfer;
    }
}
