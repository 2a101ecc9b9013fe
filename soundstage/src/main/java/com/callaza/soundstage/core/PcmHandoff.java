/*
 * The layout of the mono 48 kHz PCM a speaker hands to the sound engine: signed 16-bit, or 32-bit
 * float where the device takes it so a speaker louder than full scale does not clip. Both are
 * little-endian. A rendered frame is written as floats of full scale 1, with a short linear ramp at
 * its start when it fades in and at its end when it fades out, so a gap never clicks.
 */
package com.callaza.soundstage.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** How PCM is handed to the engine. */
public enum PcmHandoff {
    PCM16(2),
    FLOAT32(4);

    /** Samples the engine's read buffer holds: one second. */
    private static final int READ_SAMPLES = 48_000;
    /** Samples a fade ramps over: 2.5 ms. */
    static final int FADE_SAMPLES = 120;

    private final int bytesPerSample;

    PcmHandoff(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }

    public int bytesPerSample() {
        return bytesPerSample;
    }

    public ByteOrder order() {
        return ByteOrder.LITTLE_ENDIAN;
    }

    public boolean isFloat32() {
        return this == FLOAT32;
    }

    /** The whole samples left in {@code pcm}. */
    public int samples(ByteBuffer pcm) {
        return pcm.remaining() / bytesPerSample;
    }

    /** A buffer for the engine's reads, in this layout. */
    public ByteBuffer newReadBuffer() {
        return ByteBuffer.allocateDirect(READ_SAMPLES * bytesPerSample).order(order());
    }

    /** {@code buffer} emptied and opened for at most {@code size} bytes of whole samples. */
    public ByteBuffer window(ByteBuffer buffer, int size) {
        buffer.clear();
        int bytes = Math.min(buffer.capacity(), Math.max(0, size)) / bytesPerSample * bytesPerSample;
        return buffer.limit(bytes);
    }

    /** Puts {@code samples} samples of silence at {@code sink}'s position. */
    public void silence(int samples, ByteBuffer sink) {
        for (int i = 0; i < samples; i++) {
            if (isFloat32()) sink.putFloat(0f);
            else sink.putShort((short) 0);
        }
    }

    /** Puts a rendered frame at {@code sink}'s position, ramped in or out as asked. */
    public void write(float[] frame, boolean fadeIn, boolean fadeOut, ByteBuffer sink) {
        int ramp = Math.min(FADE_SAMPLES, frame.length);
        for (int i = 0; i < frame.length; i++) {
            float gain = 1f;
            if (fadeIn && i < ramp) gain *= i / (float) ramp;
            if (fadeOut && i >= frame.length - ramp) gain *= (frame.length - 1 - i) / (float) ramp;
            float v = frame[i] * gain;
            if (isFloat32()) sink.putFloat(v);
            else sink.putShort((short) Math.round(Math.max(-1f, Math.min(1f, v)) * Short.MAX_VALUE));
        }
    }
}
