/*
 * Reads one payload field by field, moving the buffer position forward, so calls must follow the
 * order the sender wrote. Primitives are little-endian; arrays and strings carry a leading int
 * count. For bytes, str, longs and floats a negative count yields null, while strs rejects it.
 * Counts are checked against the bytes left before anything is allocated.
 */
package dev.calbevel.armaweave.media.wire;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Decodes one message's payload. */
public final class In {

    private final ByteBuffer b;

    public In(ByteBuffer payload) {
        // order changes the passed buffer itself, so the caller's buffer also becomes
        // little-endian.
        this.b = payload.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Each read throws BufferUnderflowException when too few bytes remain.
     */
    public int i32() { return b.getInt(); }
    public long i64() { return b.getLong(); }
    public float f32() { return b.getFloat(); }
    public boolean bool() { return b.get() != 0; }

    public byte[] bytes() {
        int n = b.getInt();
        if (n < 0) return null;
        // Checking the count before allocating keeps a large prefix from reserving memory the
        // payload cannot fill.
        if (n > b.remaining()) throw new IllegalArgumentException("bad byte count " + n);
        byte[] v = new byte[n];
        b.get(v);
        return v;
    }

    public String str() {
        byte[] v = bytes();
        // A null byte array passes through as a null string rather than an empty one.
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    /** Rejects a negative count or one larger than the rest of the payload could hold. */
    public String[] strs() {
        int n = b.getInt();
        // Each string needs at least its four-byte count, so 12 remaining bytes allow at most 3
        // strings.
        if (n < 0 || n > b.remaining() / 4) throw new IllegalArgumentException("bad string count " + n);
        String[] v = new String[n];
        for (int i = 0; i < n; i++) v[i] = str();
        return v;
    }

    public long[] longs() {
        int n = b.getInt();
        if (n < 0) return null;
        // Each long needs 8 bytes, so 20 remaining bytes allow at most 2.
        if (n > b.remaining() / 8) throw new IllegalArgumentException("bad long count " + n);
        long[] v = new long[n];
        for (int i = 0; i < n; i++) v[i] = b.getLong();
        return v;
    }

    public float[] floats() {
        int n = b.getInt();
        if (n < 0) return null;
        if (n > b.remaining() / 4) throw new IllegalArgumentException("bad float count " + n);
        float[] v = new float[n];
        for (int i = 0; i < n; i++) v[i] = b.getFloat();
        return v;
    }
}
