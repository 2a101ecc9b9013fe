/*
 * Fixes the offsets and sizes of a shared-memory segment and provides the accessors that writer
 * and reader use on it. planeAlign, slotBytes and slotBase decide where each slot and plane
 * starts. A writer fills the segment header, with the magic stored last. For each frame it then
 * calls beginWrite, then writeHeader, writePlaces, writeHdr and the plane data, and finally
 * endWrite. A reader checks segmentReady, reads state, and takes views through slices. The state
 * word is odd during a write and even afterwards, so it can be compared before and after a read.
 */
package dev.calbevel.armaweave.media.wire;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Byte layout of a shared-memory slot segment: a segment header, then fixed-size slots, each
 * a slot header followed by its planes. Per-frame fields are written into a slot before it is
 * published through the slot's seqlock word.
 */
public final class SlotLayout {
    public static final int MAGIC = 0x314D5741;
    public static final int SEGMENT_HEADER = 4096;
    public static final int SLOT_HEADER = 256;
    public static final int PAGE = 4096;
    public static final int PLANE_ALIGN = 256;
    public static final int I420 = 0;
    public static final int NV12 = 1;
    public static final int RGBA = 2;
    /**
     * Segment-header fields are ints at fixed offsets from the segment start, well inside the
     * SEGMENT_HEADER page.
     */
    public static final int SEG_MAGIC = 0;
    public static final int SEG_VERSION = 4;
    public static final int SEG_DECODER = 8;
    public static final int SEG_NUMBER = 12;
    public static final int SEG_COUNT = 16;
    public static final int SEG_SLOT_BYTES = 20;
    /**
     * Slot fields below are offsets from a slot base. STATE is an 8-byte long, which is why FORMAT
     * starts at 8.
     */
    public static final int STATE = 0;
    public static final int FORMAT = 8;
    public static final int DEPTH = 12;
    public static final int WIDTH = 16;
    public static final int HEIGHT = 20;
    public static final int PLANES = 24;
    /**
     * OFFSETS and STRIDES each hold three ints, enough for the three planes of I420.
     */
    public static final int OFFSETS = 28;
    public static final int STRIDES = 40;
    public static final int PTS = 56;
    public static final int DURATION = 64;
    public static final int PRIMARIES = 72;
    public static final int TRANSFER = 76;
    public static final int MATRIX = 80;
    public static final int RANGE = 84;
    public static final int SITING = 88;
    public static final int ROTATION = 92;
    public static final int FLAGS = 96;
    /**
     * The HDR block is HDR_FLOATS floats, or 48 bytes, ending at 148 where CARD_KIND starts.
     */
    public static final int HDR = 100;
    public static final int CARD_KIND = 148;
    public static final int CARD_ID = 152;
    public static final int CARD_PLANE_OBJECT = 160;
    public static final int CARD_MODIFIER = 168;
    public static final int CARD_FOURCC = 176;
    public static final int CARD_CODED = 184;
    public static final int FLAG_CARD = 1;
    public static final int HDR_FLOATS = 12;

    /**
     * Ordered access through byte-buffer views requires naturally aligned offsets. Slot bases are
     * 4096 plus multiples of a page-rounded slotBytes, so STATE and SEG_MAGIC stay aligned within
     * the buffer.
     */
    private static final VarHandle LONG =
    MethodHandles.byteBufferViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle INT =
    MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);

    private SlotLayout() {
    }

    /** Planes a layout yields. */
    public static int planeCount(int format) {
        return format == I420 ? 3 : format == NV12 ? 2 : 1;
    }

    /** Rows a plane holds: the luma plane is full height, 4:2:0 chroma halves it. */
    public static int planeRows(int format, int plane, int height) {
        // Adding one rounds odd heights up, so 1081 rows give 541 chroma rows; NV12 plane 1 takes
        // the same path.
        return plane == 0 || format == RGBA ? height : (height + 1) / 2;
    }

    /** A slot's span: slot header, then every plane on a plane boundary, page-rounded. */
    public static int slotBytes(int[] planeBytes) {
        long n = SLOT_HEADER;
        for (int b : planeBytes) {
            // The sum is kept in a long so the range check runs before any narrowing. Example:
            // planes of 2073600 and 1036800 give 256 + 2073600 + 1036800 = 3110656, which rounds
            // up to 760 pages, or 3112960.
            n += (b + PLANE_ALIGN - 1L) / PLANE_ALIGN * (long) PLANE_ALIGN;
        }
        n = (n + PAGE - 1) / PAGE * PAGE;
        if (n > Integer.MAX_VALUE - PAGE) {
            throw new IllegalArgumentException("a picture of " + n + " bytes does not fit one mapping");
        }
        return (int) n;
    }

    /** Round a plane's byte count up to the plane boundary. */
    public static int planeAlign(int bytes) {
        // For example, 1000 bytes round up to 1024, and 1024 stays 1024.
        return (bytes + PLANE_ALIGN - 1) / PLANE_ALIGN * PLANE_ALIGN;
    }

    /** A whole segment's span for {@code count} slots. */
    public static long segmentBytes(int slotBytes, int count) {
        return (long) SEGMENT_HEADER + (long) slotBytes * count;
    }

    /** Byte offset of slot {@code index} from the segment start. */
    public static int slotBase(int index, int slotBytes) {
        return SEGMENT_HEADER + index * slotBytes;
    }

    /** Write the segment header: geometry first, then the release-store of the magic. */
    public static void writeSegmentHeader(ByteBuffer m, int decoder, int segment, int count, int slotBytes) {
        // These plain stores come before the release store of the magic, so a reader that acquires
        // the magic also sees this geometry.
        m.putInt(SEG_VERSION, 16)
         .putInt(SEG_DECODER, decoder)
         .putInt(SEG_NUMBER, segment)
         .putInt(SEG_COUNT, count)
         .putInt(SEG_SLOT_BYTES, slotBytes);
        INT.setRelease(m, SEG_MAGIC, MAGIC);
    }

    /** The segment is usable once its magic has been release-stored and acquired. */
    public static boolean segmentReady(ByteBuffer m) {
        return (int) INT.getAcquire(m, SEG_MAGIC) == MAGIC;
    }

    /** Open a slot's seqlock for a write of generation {@code gen} (>= 1). */
    public static void beginWrite(ByteBuffer m, int base, long gen) {
        // Generation g is marked 2g-1 during the write and 2g when sealed, so gen 3 goes to 5 and
        // then 6. Requiring gen of at least 1 keeps the odd mark positive and distinct from 0.
        LONG.setOpaque(m, base + STATE, 2 * gen - 1);
        /* The first payload store may not move above the odd mark. */
        VarHandle.storeStoreFence();
    }

    /** Seal generation {@code gen}, release-storing the even mark the reader acquires. */
    public static void endWrite(ByteBuffer m, int base, long gen) {
        // The release store orders every payload store of this generation before the even mark.
        LONG.setRelease(m, base + STATE, 2 * gen);
    }

    /** The slot's current word; odd while a write is in flight. */
    public static long state(ByteBuffer m, int base) {
        return (long) LONG.getAcquire(m, base + STATE);
    }

    /** Write the {@code HDR_FLOATS}-float HDR block at the slot's {@code HDR} field, zeros for null. */
    public static void writeHdr(ByteBuffer m, int base, float[] values) {
        for (int i = 0; i < HDR_FLOATS; i++) {
            // All twelve floats are written every time, so a null clears values left in the slot
            // by an earlier frame.
            m.putFloat(base + HDR + 4 * i, values == null ? 0f : values[i]);
        }
    }

    /** Max content light level, or 0 when the HDR block is absent. */
    public static float maxCll(ByteBuffer m, int base) {
        // Float 10 of the HDR block.
        return m.getFloat(base + HDR + 10 * 4);
    }

    /** Max mastering display luminance, or 0 when the HDR block is absent. */
    public static float maxMasteringLuminance(ByteBuffer m, int base) {
        // Float 8 of the HDR block.
        return m.getFloat(base + HDR + 8 * 4);
    }

    /** Write the fields of one frame's header. */
    public static void writeHeader(ByteBuffer m, int base, int format, int depth, int width, int height, long pts, long duration, int primaries, int transfer, int matrix, int range, int rotation, int flags) {
        // STATE, the plane offsets and strides, and the HDR block are not touched here; PLANES is
        // derived from the format.
        m.putInt(base + FORMAT, format)
         .putInt(base + DEPTH, depth)
         .putInt(base + WIDTH, width)
         .putInt(base + HEIGHT, height)
         .putInt(base + PLANES, planeCount(format))
         .putLong(base + PTS, pts)
         .putLong(base + DURATION, duration)
         .putInt(base + PRIMARIES, primaries)
         .putInt(base + TRANSFER, transfer)
         .putInt(base + MATRIX, matrix)
         .putInt(base + RANGE, range)
         .putInt(base + ROTATION, rotation)
         .putInt(base + FLAGS, flags);
    }

    /** Place every plane contiguously on plane boundaries, returning the offsets written. */
    public static int[] writePlaces(ByteBuffer m, int base, int[] strides, int[] lengths) {
        // Offsets are measured from the end of the slot header, and slices adds SLOT_HEADER back.
        // Example: lengths 2073600, 518400 and 518400 give offsets 0, 2073600 and 2592000.
        int[] offsets = new int[lengths.length];
        int off = 0;
        for (int i = 0; i < lengths.length; i++) {
            offsets[i] = off;
            m.putInt(base + OFFSETS + 4 * i, off).putInt(base + STRIDES + 4 * i, strides[i]);
            off += planeAlign(lengths[i]);
        }
        return offsets;
    }

    /** Zero-copy views of a slot's planes, or null when a plane falls outside {@code room}. */
    public static java.nio.ByteBuffer[] slices(java.nio.ByteBuffer m, int base, int room, int format, int planes, int height) {
        java.nio.ByteBuffer[] out = new java.nio.ByteBuffer[planes];
        for (int i = 0; i < planes; i++) {
            int off = m.getInt(base + SlotLayout.OFFSETS + 4 * i);
            int stride = m.getInt(base + SlotLayout.STRIDES + 4 * i);
            long len = (long) stride * SlotLayout.planeRows(format, i, height);
            // Offsets and strides come from shared memory, so they are range-checked before
            // slicing. stride times rows is done in a long, and room is compared with the plane
            // end measured from the end of the slot header.
            if (off < 0 || stride <= 0 || off + len > room) {
                return null;
            }
            // The duplicate shares content but has its own position and limit, so m's cursor is
            // untouched, and slice limits each view to one plane.
            java.nio.ByteBuffer d = m.duplicate();
            d.position(base + SlotLayout.SLOT_HEADER + off);
            d.limit(d.position() + (int) len);
            out[i] = d.slice();
        }
        return out;
    }
}
