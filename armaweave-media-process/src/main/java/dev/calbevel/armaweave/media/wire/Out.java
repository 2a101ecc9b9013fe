/*
 * Builds one frame in a heap buffer. The constructor writes the type and a zero placeholder, and
 * the append methods grow the buffer as needed and write fields in call order. finish then
 * overwrites the placeholder with the payload size and flips the buffer for reading. All appends
 * must come before finish, because the flip leaves position at zero.
 */
package dev.calbevel.armaweave.media.wire;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Growable little-endian writer for one wire frame: the type and length ints, then fields.
 * The length word is patched in at {@link #finish}.
 */
public final class Out {
    private ByteBuffer b;

    /** Create a writer for a frame of {@code type}, room for {@code sizeHint} payload bytes. */
    public Out(int type, int sizeHint) {
        // The extra eight bytes hold the type and length ints; a hint below 16 still reserves 16
        // payload bytes.
        b = ByteBuffer.allocate(8 + Math.max(sizeHint, 16)).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(type).putInt(0);
    }

    private void room(int n) {
        if (b.remaining() >= n) {
            return;
        }
        // Doubling keeps repeated appends cheap, and position plus n covers one block larger than
        // the doubled size. The flip-and-put copies only the bytes written so far. The new buffer
        // must be set to little-endian again because allocate starts big-endian.
        ByteBuffer g = ByteBuffer.allocate(Math.max(b.capacity() * 2, b.position() + n)).order(ByteOrder.LITTLE_ENDIAN);
        b.flip();
        g.put(b);
        b = g;
    }

    /** Append an int32. */
    public Out i32(int v) { room(4); b.putInt(v); return this; }
    /** Append an int64. */
    public Out i64(long v) { room(8); b.putLong(v); return this; }
    /** Append a float32. */
    public Out f32(float v) { room(4); b.putFloat(v); return this; }
    /** Append a bool byte. */
    public Out bool(boolean v) { room(1); b.put((byte) (v ? 1 : 0)); return this; }
    /** Append a length-prefixed byte block; {@code -1} length for null. */
    public Out bytes(byte[] v) {
        if (v == null) {
            // A null block is just the -1 count with no data, and readers must tell it apart from
            // a zero-length block.
            return i32(-1);
        }
        i32(v.length);
        room(v.length);
        b.put(v);
        return this;
    }
    /** Append a UTF-8 string. */
    public Out str(String v) {
        return bytes(v == null ? null : v.getBytes(StandardCharsets.UTF_8));
    }
    /** Append a counted string list. */
    public Out strs(String[] v) {
        i32(v.length);
        for (String s : v) {
            str(s);
        }
        return this;
    }
    /** Append a counted int64 array. */
    public Out longs(long[] v) {
        if (v == null) {
            return i32(-1);
        }
        i32(v.length);
        for (long l : v) {
            i64(l);
        }
        return this;
    }
    /** Append a counted float32 array. */
    public Out floats(float[] v) {
        if (v == null) {
            return i32(-1);
        }
        i32(v.length);
        for (float f : v) {
            f32(f);
        }
        return this;
    }

    /** Patch the length word and return a flipped buffer ready to hand to the transport. */
    public ByteBuffer finish() {
        // The stored length leaves out the 8-byte prefix. A frame holding one i32 and one i64 ends
        // at position 20, so 12 goes into offset 4.
        b.putInt(4, b.position() - 8);
        b.flip();
        return b;
    }
}
