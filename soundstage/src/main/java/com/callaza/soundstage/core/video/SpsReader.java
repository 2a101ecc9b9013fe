/*
 * Decides whether an H.264 SPS fits its own bytes, reading from a ByteBuffer without moving it.
 * read copies at most MAX_READ bytes and cuts them at the next start code. It then strips
 * emulation prevention bytes and hands the body to parse. parse walks the fields through the bit
 * Reader, turning the Reader's CutShort and Beyond exceptions into a Verdict, or checking the
 * final bit position against an end bound. That bound is the RBSP stop bit on the first pass, the
 * stored length on the fallback pass, or unbounded when the unit ran past what was read.
 */
package com.callaza.soundstage.core.video;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Walks an H.264 sequence parameter set far enough to tell whether it fits its own bytes and stays
 * within the grammar's limits, keeping the picture size and reference frame count it reads.
 */
final class SpsReader {

    /**
     * Caps handed to Reader.ue; a decoded value above its cap throws Beyond, which parse reports
     * as BEYOND_LIMITS.
     */
    private static final int MAX_SPS_ID = 31;
    private static final int MAX_CHROMA_FORMAT = 3;
    private static final int MAX_BIT_DEPTH_MINUS8 = 6;
    private static final int MAX_LOG2_MINUS4 = 12;
    private static final int MAX_ORDER_TYPE = 2;
    private static final int MAX_ORDER_CYCLE = 255;
    private static final int MAX_CPB_COUNT_MINUS1 = 31;
    private static final int EXTENDED_SAR = 255;
    private static final int SCALING_LISTS = 8;
    private static final int SCALING_LISTS_444 = 12;

    /** At most this many bytes of the unit are read. */
    private static final int MAX_READ = 16 * 1024;

    private SpsReader() {
    }

    /**
     * {@code WITHIN}: parsed and ends inside its bytes; {@code TRUNCATED}: the size was read, but the
     * fields run past the end; {@code CUT_SHORT}: the data ran out before the picture size;
     * {@code BEYOND_LIMITS}: a field exceeded its limit.
     */
    enum Verdict { WITHIN, TRUNCATED, CUT_SHORT, BEYOND_LIMITS }

    /**
     * The verdict with the fields read: picture width in macroblocks, height in map units,
     * {@code frame_mbs_only_flag} and {@code max_num_ref_frames}.
     */
    record Sps(Verdict verdict, long widthInMbs, long heightInMapUnits,
               boolean frameMbsOnly, long numRefFrames) {
        /**
         * Used for CUT_SHORT and BEYOND_LIMITS, where no size was kept: zero size, frame-only, no
         * reference frames.
         */
        static Sps of(Verdict verdict) {
            return new Sps(verdict, 0, 0, true, 0);
        }
    }

    /** Thrown when the bits run out; carries no stack trace. */
    private static final class CutShort extends Exception {
        @SuppressWarnings("serial")
        CutShort() {
            super(null, null, false, false);
        }
    }

    /** Thrown when a field exceeds its limit; carries no stack trace. */
    private static final class Beyond extends Exception {
        @SuppressWarnings("serial")
        Beyond() {
            super(null, null, false, false);
        }
    }

    /**
     * Reads the SPS body at the buffer's position, up to the next start code. The unescaped body is
     * judged against its stop bit; when that verdict is neither {@code WITHIN} nor
     * {@code BEYOND_LIMITS}, the bytes as stored are parsed too and win if they are {@code WITHIN}.
     */
    static Sps read(ByteBuffer escaped) {
        // A unit of any length costs at most 16384 bytes here.
        byte[] unit = new byte[Math.min(escaped.remaining(), MAX_READ)];
        // duplicate has its own position, so the caller's buffer is left where it was.
        escaped.duplicate().get(unit);
        int end = unitEnd(unit);
        // The unit goes on past what was read, so its length can't be checked.
        boolean cut = end == unit.length && escaped.remaining() > MAX_READ;
        byte[] stored = Arrays.copyOf(unit, end);
        // unescape also trims trailing zero bytes, which stopBit needs so that the last byte has a
        // set bit.
        byte[] body = unescape(stored);
        // For a cut unit the bound is Long.MAX_VALUE, so the final position check in parse can
        // never give TRUNCATED.
        Sps measured = parse(body, cut ? Long.MAX_VALUE : stopBit(body));
        if (measured.verdict() != Verdict.WITHIN && measured.verdict() != Verdict.BEYOND_LIMITS) {
            // Fallback pass over the bytes with their escapes in place, bounded by their full
            // length rather than a stop bit. Only a WITHIN result replaces the first verdict;
            // anything else from this pass is dropped.
            Sps claimed = parse(stored, cut ? Long.MAX_VALUE : 8L * stored.length);
            return claimed.verdict() == Verdict.WITHIN ? claimed : measured;
        }
        return measured;
    }

    /** Bit position of the RBSP stop bit: the lowest set bit of the last byte. */
    private static long stopBit(byte[] body) {
        int length = body.length;
        // Example: a 10-byte body ending in 0x80 has 7 trailing zeros, giving 80 - 7 - 1 = 72, the
        // index of the stop bit and so where the last field must end. An empty body gives 0.
        return length == 0 ? 0 : 8L * length - Integer.numberOfTrailingZeros(body[length - 1] & 0xFF) - 1;
    }

    /** Length up to the next start code, or the whole array when there is none. */
    private static int unitEnd(byte[] unit) {
        // The bound keeps the three-byte look-ahead in range. For the bytes x 00 00 01 the loop
        // stops at i = 1, so the unit is one byte long.
        for (int i = 0; i + 2 < unit.length; i++) {
            if (unit[i] == 0 && unit[i + 1] == 0 && (unit[i + 2] == 1 || unit[i + 2] == 2)) {
                return i;
            }
        }
        return unit.length;
    }

    /** {@code sizeInBits} is where the SPS has to end; {@code Long.MAX_VALUE} when that is unknown. */
    private static Sps parse(byte[] body, long sizeInBits) {
        Reader reader = new Reader(body);
        long mbsWidthMinus1 = 0;
        long mapUnitsHeightMinus1 = 0;
        boolean frameMbsOnly = false;
        long numRefFrames = 0;
        // Set once width and height are read; it decides whether a CutShort gives TRUNCATED with
        // those values or a bare CUT_SHORT.
        boolean sized = false;
        try {
            int profileIdc = (int) reader.bits(8);
            // The constraint flags and level byte, skipped as one 16-bit read.
            reader.bits(16);
            // Only the range is checked; the id is not kept.
            reader.ue(MAX_SPS_ID);
            if (chromaFields(profileIdc)) {
                long chromaFormat = reader.ue(MAX_CHROMA_FORMAT);
                if (chromaFormat == 3) {
                    reader.bits(1);
                }
                reader.ue(MAX_BIT_DEPTH_MINUS8);
                reader.ue(MAX_BIT_DEPTH_MINUS8);
                reader.bits(1);
                if (reader.flag()) {
                    // Twelve lists for chroma format 3, else eight; the first six have 16 entries
                    // and the rest 64.
                    int lists = chromaFormat == 3 ? SCALING_LISTS_444 : SCALING_LISTS;
                    for (int i = 0; i < lists; i++) {
                        if (reader.flag()) {
                            scalingList(reader, i < 6 ? 16 : 64);
                        }
                    }
                }
            }
            reader.ue(MAX_LOG2_MINUS4);
            long orderType = reader.ue(MAX_ORDER_TYPE);
            if (orderType == 0) {
                reader.ue(MAX_LOG2_MINUS4);
            } else if (orderType == 1) {
                reader.bits(1);
                reader.se();
                reader.se();
                // The cap of 255 bounds the loop below.
                long cycle = reader.ue(MAX_ORDER_CYCLE);
                for (long i = 0; i < cycle; i++) {
                    reader.se();
                }
            }
            // With no cap, only the 32-zero limit inside ue stops these codes.
            numRefFrames = reader.ue(Long.MAX_VALUE);
            reader.bits(1);
            mbsWidthMinus1 = reader.ue(Long.MAX_VALUE);
            mapUnitsHeightMinus1 = reader.ue(Long.MAX_VALUE);
            sized = true;
            frameMbsOnly = reader.flag();
            if (!frameMbsOnly) {
                reader.bits(1);
            }
            reader.bits(1);
            if (reader.flag()) {
                // Frame cropping offsets.
                for (int i = 0; i < 4; i++) {
                    reader.ue(Long.MAX_VALUE);
                }
            }
            if (reader.flag()) {
                vui(reader);
            }
        } catch (CutShort incomplete) {
            return sized ? new Sps(Verdict.TRUNCATED, widthInMbs(mbsWidthMinus1),
                    heightInMapUnits(mapUnitsHeightMinus1), frameMbsOnly, numRefFrames)
                    : Sps.of(Verdict.CUT_SHORT);
        } catch (Beyond overclaim) {
            return Sps.of(Verdict.BEYOND_LIMITS);
        }
        // Bits past the end read as zero instead of throwing, so a unit cut inside a fixed-width
        // field is caught only here. The check compares where reading stopped with sizeInBits.
        Verdict verdict = reader.position() > sizeInBits ? Verdict.TRUNCATED : Verdict.WITHIN;
        return new Sps(verdict, widthInMbs(mbsWidthMinus1), heightInMapUnits(mapUnitsHeightMinus1),
                frameMbsOnly, numRefFrames);
    }

    private static long widthInMbs(long mbsWidthMinus1) {
        return mbsWidthMinus1 + 1;
    }

    private static long heightInMapUnits(long mapUnitsHeightMinus1) {
        return mapUnitsHeightMinus1 + 1;
    }

    /** Removes emulation prevention bytes (a 3 after two zeros) and trailing zero bytes. */
    private static byte[] unescape(byte[] unit) {
        // Bytes are only ever dropped, so the input length is enough.
        byte[] body = new byte[unit.length];
        int count = 0;
        int zeros = 0;
        for (byte b : unit) {
            // Example: 00 00 03 01 becomes 00 00 01. Resetting zeros after a dropped 3 means 00 00
            // 03 00 00 03 loses both threes.
            if (zeros >= 2 && b == 3) {
                zeros = 0;
            } else {
                zeros = b == 0 ? zeros + 1 : 0;
                body[count++] = b;
            }
        }
        // Trimming guarantees that a non-empty result ends in a non-zero byte, which stopBit
        // relies on.
        while (count > 0 && body[count - 1] == 0) {
            count--;
        }
        return Arrays.copyOf(body, count);
    }

    /** The profiles whose SPS carries chroma, bit depth and scaling list fields. */
    private static boolean chromaFields(int profileIdc) {
        return switch (profileIdc) {
            case 100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 144 -> true;
            default -> false;
        };
    }

    private static void scalingList(Reader reader, int size) throws CutShort, Beyond {
        // Example: with last 8 and a delta of -8, next becomes 0. After that no more deltas are
        // read, and last keeps its value for the remaining entries.
        int last = 8;
        int next = 8;
        for (int j = 0; j < size; j++) {
            if (next != 0) {
                long delta = reader.se();
                // An 8-bit signed range, mirroring the scaling list's own syntax.
                if (delta < -128 || delta > 127) {
                    throw new Beyond();
                }
                // Adding 256 keeps the sum non-negative before the modulo, since last is at most
                // 255 and delta at least -128.
                next = (int) ((last + delta + 256) % 256);
            }
            last = next == 0 ? last : next;
        }
    }

    /** Skips the VUI parameters. */
    private static void vui(Reader reader) throws CutShort, Beyond {
        if (reader.flag()) {
            // An aspect code of 255 is followed by two 16-bit fields, skipped as 32 bits.
            if (reader.bits(8) == EXTENDED_SAR) {
                reader.bits(32);
            }
        }
        if (reader.flag()) {
            reader.bits(1);
        }
        if (reader.flag()) {
            reader.bits(4);
            if (reader.flag()) {
                reader.bits(24);
            }
        }
        if (reader.flag()) {
            reader.ue(Long.MAX_VALUE);
            reader.ue(Long.MAX_VALUE);
        }
        if (reader.flag()) {
            // Two 32-bit timing fields and a one-bit flag, skipped as 65 bits.
            reader.bits(65);
        }
        boolean nalHrd = reader.flag();
        if (nalHrd) {
            hrd(reader);
        }
        boolean vclHrd = reader.flag();
        if (vclHrd) {
            hrd(reader);
        }
        if (nalHrd || vclHrd) {
            reader.bits(1);
        }
        reader.bits(1);
        if (reader.flag()) {
            // A one-bit flag, then six Exp-Golomb fields of the bitstream restriction.
            reader.bits(1);
            for (int i = 0; i < 6; i++) {
                reader.ue(Long.MAX_VALUE);
            }
        }
    }

    private static void hrd(Reader reader) throws CutShort, Beyond {
        // The value is the count minus one, hence the <= below; the cap of 31 limits the loop to
        // 32 rounds.
        long count = reader.ue(MAX_CPB_COUNT_MINUS1);
        reader.bits(8);
        for (long i = 0; i <= count; i++) {
            reader.ue(Long.MAX_VALUE);
            reader.ue(Long.MAX_VALUE);
            reader.bits(1);
        }
        // Four five-bit fields skipped together.
        reader.bits(20);
    }

    /** MSB-first bits and Exp-Golomb codes; bits past the end read as zero. */
    private static final class Reader {
        private final byte[] data;
        private long position;

        Reader(byte[] data) {
            this.data = data;
        }

        long position() {
            return position;
        }

        boolean flag() {
            return bit() == 1;
        }

        int bit() {
            long at = position++;
            // The cap stops the int cast from wrapping negative on a huge position; such an index
            // lies past any array, so it reads zero.
            int index = (int) Math.min(at >>> 3, Integer.MAX_VALUE);
            if (index >= data.length) {
                return 0;
            }
            // MSB first: bit position 0 of a byte is its 0x80 bit.
            return (data[index] >>> (7 - (int) (at & 7))) & 1;
        }

        long bits(int count) {
            long value = 0;
            for (int i = 0; i < count; i++) {
                value = (value << 1) | bit();
            }
            return value;
        }

        long ue(long limit) throws CutShort, Beyond {
            int leadingZeros = 0;
            // Past the data every bit is zero, so there this loop can end only through the 32-zero
            // limit.
            while (bit() == 0) {
                if (++leadingZeros > 32) {
                    // Past the end of the data the bits ran out; inside it the code is too long.
                    if (position > 8L * data.length) {
                        throw new CutShort();
                    }
                    throw new Beyond();
                }
            }
            // Example: 00101 has two leading zeros, so value = 3 + 0b01 = 4. With at most 32
            // zeros, the shift fits in a long.
            long value = (1L << leadingZeros) - 1 + bits(leadingZeros);
            if (value > limit) {
                throw new Beyond();
            }
            return value;
        }

        long se() throws CutShort, Beyond {
            long k = ue(Long.MAX_VALUE);
            // Codes 1, 2, 3, 4 map to 1, -1, 2, -2, and 0 stays 0.
            return ((k & 1) == 1) ? (k + 1) / 2 : -(k / 2);
        }
    }
}
