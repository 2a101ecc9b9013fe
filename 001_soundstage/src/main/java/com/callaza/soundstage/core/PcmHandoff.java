/*
 * The two PCM layouts a speaker hands to the sound engine: 16-bit signed or 32-bit float, mono,
 * little-endian. Samples move as floats at full scale 1.0; a frame written with a fade ramps
 * linearly across its length.
 */
package com.callaza.soundstage.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The sample format of a speaker's hand-off. */
public enum PcmHandoff {
    PCM16(2),
    FLOAT32(4);

    /** Samples in one ring frame. */
    private static final int FRAME_SAMPLES = 960;
    /** The read buffer holds one second at 48 kHz. */
    private static final int READ_SAMPLES = 48_000;

    private final int bytesPerSample;

    PcmHandoff(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }

    public ByteOrder order() {
        return ByteOrder.LITTLE_ENDIAN;
    }

    public int bytesPerSample() {
        return bytesPerSample;
    }

    public boolean isFloat32() {
        return this == FLOAT32;
    }

    /** Whole samples between the buffer's position and its limit. */
    public int samples(ByteBuffer buffer) {
        return buffer.remaining() / bytesPerSample;
    }

    /** A direct buffer in this order, large enough for any read window. */
    public ByteBuffer newReadBuffer() {
        return ByteBuffer.allocateDirect(READ_SAMPLES * bytesPerSample).order(order());
    }

    /**
     * Clears {@code buffer} for a read of {@code size} bytes: the limit is the largest whole number
     * of frames within the size, at least one frame, and never past the capacity.
     */
    public ByteBuffer window(ByteBuffer buffer, int size) {
        int frameBytes = FRAME_SAMPLES * bytesPerSample;
        int frames = Math.max(1, size / frameBytes);
        buffer.clear();
        buffer.limit(Math.min(buffer.capacity(), frames * frameBytes));
        return buffer;
    }

    /** Writes {@code samples} zero samples at the buffer's position. */
    public void silence(int samples, ByteBuffer buffer) {
        for (int i = 0; i < samples; i++) put(buffer, 0);
    }

    /** Writes a frame at the buffer's position, fading in from silence and/or out to silence. */
    public void write(float[] frame, boolean fadeIn, boolean fadeOut, ByteBuffer sink) {
        int n = Math.min(frame.length, samples(sink));
        for (int i = 0; i < n; i++) {
            double v = frame[i];
            if (fadeIn) v *= (i + 1) / (double) n;
            if (fadeOut) v *= (n - 1 - i) / (double) n;
            put(sink, v);
        }
    }

    private void put(ByteBuffer buffer, double value) {
        if (isFloat32()) {
            buffer.order(order()).putFloat((float) value);
        } else {
            buffer.order(order()).putShort(toShort(value));
        }
    }

    /** A full-scale 1.0 sample as 16-bit, clamped. */
    static short toShort(double value) {
        return (short) Math.max(-32768, Math.min(32767, Math.round(value * 32767.0)));
    }
}
