/*
 * Parses a CFF font table into glyph outlines. The constructor walks the header and the four
 * leading INDEX structures in order, decodes the first Top DICT, and locates the CharStrings, the
 * global subroutines and one Private DICT per Font DICT. Each INDEX is wrapped in Idx, which turns
 * 1-based offsets into absolute [from,to) byte ranges of the shared table array. A call to outline
 * picks the glyph's Private DICT, through the per-glyph FDSelect bytes when the font is CID-keyed,
 * and runs a fresh Run interpreter over its charstring. Run follows subroutine calls into the
 * global or private index and records line and cubic segments. Parsing state is final after
 * construction, and each Run holds only one glyph's mutable state.
 */
package dev.calbevel.armaweave.font;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleBinaryOperator;

/**
 * A reader for the CFF table of an <em>OpenType</em> font &mdash; the glyph
 * outlines set as Type 2 charstrings (CFF 1.0). It reads the CharStrings
 * index, the optional CID-keyed FDArray/FDSelect pair, and each Private
 * DICT's subroutines. Every length and offset within these structures is
 * validated before it is followed, and any inconsistency throws
 * {@link IllegalArgumentException} with a reason.
 */
final class Cff {

    /** CFF: 48-slot operand stack.
     */
    private static final int MAX_STACK = 48;

    /** CFF: 10-deep subroutine calls. */
    private static final int MAX_DEPTH = 10;

    /** The CFF table's bytes, held for reading. */
    private final byte[] d;

    /** The CFF table's length in bytes. */
    private final int limit;

    /** The CharStrings index: one glyph program per glyph. */
    private final Idx charStrings;

    /** The global subroutines index, shared by every glyph. */
    private final Idx globals;

    /** The global subroutine bias for its count. */
    private final int globalBias;

    // Non-CID-keyed fonts carry a single Private DICT and no FDSelect
    private final Private[] privates;

    // Per-glyph Font DICT index, or null for non-CID-keyed fonts
    private final byte[] fdOf;

    /**
     * An INDEX is a 2-byte count, a 1-byte offset size, count+1 big-endian offsets and the data
     * they point into. Offsets are 1-based from the byte before data, so with count 2 and offSize
     * 1 at position 10, the offsets sit at 13..15 and data starts at 16. Offsets 1, 4 and 9 then
     * give entries [16,19) and [19,24).
     */
    private static final class Idx {
        final int count;
        final int offSize;
        final int offsets;
        final int data;
        final byte[] d;
        final int limit;

        Idx(final byte[] d, final int at, final int limit) {
            this.d = d;
            this.limit = limit;
            if (at < 0 || at + 2 > limit) {
                throw new IllegalArgumentException("CFF index is cut short");
            }
            // An empty INDEX is only its two count bytes, with no offSize byte or offset array, so
            // offsets and data both point past the count and end() returns that position.
            count = u16(d, at);
            if (count == 0) {
                offSize = 0;
                offsets = at + 2;
                data = at + 2;
                return;
            }
            if (at + 3 > limit) {
                throw new IllegalArgumentException("CFF index is cut short");
            }
            offSize = d[at + 2] & 0xff;
            if (offSize < 1 || offSize > 4) {
                throw new IllegalArgumentException("CFF index offset size " + offSize);
            }
            offsets = at + 3;
            // count+1 offsets are stored because each entry ends where the next begins. Checking
            // data against limit here also keeps every offset that off reads for 0..count inside
            // the array.
            data = offsets + (count + 1) * offSize;
            if (data > limit) {
                throw new IllegalArgumentException("CFF index is cut short");
            }
        }

        /**
         * Reads offset i as an offSize-byte big-endian number; a long keeps a 4-byte offset with
         * its top bit set from turning negative.
         */
        long off(final int i) {
            long v = 0;
            for (int k = 0; k < offSize; k++) {
                v = (v << 8) | (d[offsets + i * offSize + k] & 0xffL);
            }
            return v;
        }

        /** Where the whole index (header and data) ends. */
        int end() {
            if (count == 0) {
                return data;
            }
            final long last = off(count);
            // The last offset minus one is the data length, so the index ends at data+last-1. The
            // sum is computed in long, so a huge offset is rejected instead of wrapping.
            if (last < 1 || data + last - 1 > limit) {
                throw new IllegalArgumentException("CFF index data is cut short");
            }
            return (int) (data + last - 1);
        }

        /** Entry {@code i}'s bytes as {@code [from,to)}, or {@code null} if out of range. */
        int[] range(final int i) {
            if (i < 0 || i >= count) {
                return null;
            }
            final long a = off(i);
            final long b = off(i + 1);
            // Offsets below 1, entries whose end precedes their start and entries running past the
            // table mark the index as damaged and throw. An out-of-range i is different: it
            // returns null for the caller to handle.
            if (a < 1 || b < a || data + b - 1 > limit) {
                throw new IllegalArgumentException("CFF index entry " + i + " is damaged");
            }
            return new int[] {(int) (data + a - 1), (int) (data + b - 1)};
        }
    }

    /**
     * One Font DICT's local subroutines and their bias; subrs is null when the Private DICT is
     * absent or has no Subrs entry.
     */
    private record Private(Idx subrs, int bias) {
    }

    Cff(final byte[] table) {
        d = table;
        limit = table.length;
        // Byte 0 is the major version, which must be 1; byte 2 is the header size, where the Name
        // INDEX begins.
        if (limit < 4 || (d[0] & 0xff) != 1) {
            throw new IllegalArgumentException("Not a CFF table (version " + (limit > 0 ? d[0] : -1) + ")");
        }
        final int hdr = d[2] & 0xff;
        // The Name, Top DICT, String and Global Subr INDEXes follow each other directly, so each
        // is located from the previous one's end and they must be built in this order.
        final Idx names = new Idx(d, hdr, limit);
        final Idx tops = new Idx(d, names.end(), limit);
        final Idx strings = new Idx(d, tops.end(), limit);
        globals = new Idx(d, strings.end(), limit);
        globalBias = bias(globals.count);
        // Only the first Top DICT is read, so when the table holds several fonts the first one is
        // decoded.
        final int[] top = tops.range(0);
        if (top == null) {
            throw new IllegalArgumentException("CFF has no Top DICT");
        }
        final Map<Integer, double[]> t = dict(top[0], top[1]);
        // Key 1206 (escape 6) is the charstring type. When it is absent the type defaults to 2,
        // the only type Run interprets.
        if (t.containsKey(1206) && t.get(1206)[0] != 2) {
            throw new IllegalArgumentException("CFF charstring type " + (int) t.get(1206)[0]
                    + " is not supported");
        }
        // Key 17 holds the CharStrings offset from the start of the table; that INDEX has one
        // charstring per glyph, so its count is the glyph count.
        final double[] cs = t.get(17);
        if (cs == null) {
            throw new IllegalArgumentException("CFF has no CharStrings");
        }
        charStrings = new Idx(d, offset(cs[0], limit), limit);
        if (t.containsKey(1236)) { // CID-keyed: FDArray of Private DICTs, FDSelect maps glyph to one
            final Idx fdArray = new Idx(d, offset(t.get(1236)[0], limit), limit);
            // privates must be filled before fdSelect runs, because fdSelect checks every selector
            // byte against privates.length.
            privates = new Private[fdArray.count];
            for (int i = 0; i < privates.length; i++) {
                final int[] r = fdArray.range(i);
                privates[i] = readPrivate(dict(r[0], r[1]));
            }
            final double[] sel = t.get(1237);
            // An empty FDArray is rejected because every glyph would then name a missing Font
            // DICT.
            if (sel == null || privates.length == 0) {
                throw new IllegalArgumentException("CID-keyed CFF without FDSelect or FDArray");
            }
            fdOf = fdSelect(offset(sel[0], limit), charStrings.count);
        } else {
            // A non-CID font reads its Private entry straight from the Top DICT, and every glyph
            // shares that one Private DICT.
            privates = new Private[] {readPrivate(t)};
            fdOf = null;
        }
    }

    /** The number of glyphs the table describes. */
    int glyphCount() {
        return charStrings.count;
    }

    /**
     * Rejects offsets before the table start or past its end and truncates any fractional DICT
     * operand. An offset equal to limit passes here and is caught by the Idx it feeds.
     */
    private static int offset(final double v, final int limit) {
        if (v < 0 || v > limit) {
            throw new IllegalArgumentException("CFF offset " + v + " is outside the table");
        }
        return (int) v;
    }

    /**
     * Key 18 carries two operands: the Private DICT size, then its offset. With fewer, the font
     * gets no local subroutines and any callsubr in its glyphs fails.
     */
    private Private readPrivate(final Map<Integer, double[]> dict) {
        final double[] p = dict.get(18);
        if (p == null || p.length < 2) {
            return new Private(null, 0);
        }
        final int size = (int) p[0];
        final int at = (int) p[1];
        if (size < 0 || at < 0 || at + size > limit) {
            throw new IllegalArgumentException("CFF Private DICT lies outside the table");
        }
        // Key 19 (Subrs) is relative to the Private DICT's own start, not to the table, hence at
        // plus the operand.
        final double[] sub = dict(at, at + size).get(19);
        if (sub == null) {
            return new Private(null, 0);
        }
        final Idx subrs = new Idx(d, offset(at + sub[0], limit), limit);
        return new Private(subrs, bias(subrs.count));
    }

    /**
     * Builds one byte per glyph naming its Font DICT. Format 0 stores these bytes directly after
     * the format byte. Format 3 stores 3-byte ranges (first glyph as 2 bytes, Font DICT index as
     * 1), followed by a 2-byte sentinel glyph number.
     */
    private byte[] fdSelect(final int at, final int glyphs) {
        final byte[] out = new byte[glyphs];
        if (at < 0 || at >= limit) {
            throw new IllegalArgumentException("CFF FDSelect lies outside the table");
        }
        final int format = d[at] & 0xff;
        if (format == 0) {
            if (at + 1 + glyphs > limit) {
                throw new IllegalArgumentException("CFF FDSelect is cut short");
            }
            System.arraycopy(d, at + 1, out, 0, glyphs);
        } else if (format == 3) {
            final int ranges = u16(d, at + 1);
            // The extra 2 bytes cover the sentinel, which the last range reads as its end through
            // u16 at p+3.
            if (at + 3 + ranges * 3 + 2 > limit) {
                throw new IllegalArgumentException("CFF FDSelect is cut short");
            }
            for (int r = 0, p = at + 3; r < ranges; r++, p += 3) {
                final int first = u16(d, p);
                final int fd = d[p + 2] & 0xff;
                final int next = u16(d, p + 3);
                // Each range covers glyphs first through next-1, clipped to the glyph count, and
                // empty or backward ranges are skipped. Glyphs no range covers keep the array's
                // zero default and use Font DICT 0. Ranges (0, fd 1) and (5, fd 0) with sentinel 8
                // give glyphs 0..4 Font DICT 1 and glyphs 5..7 Font DICT 0.
                if (next > first && first < glyphs) {
                    Arrays.fill(out, first, Math.min(next, glyphs), (byte) fd);
                }
            }
        } else {
            throw new IllegalArgumentException("CFF FDSelect format " + format + " is not supported");
        }
        // Checking after the fill guarantees that every byte outline later uses as a privates
        // index is in range.
        for (final byte fd : out) {
            if ((fd & 0xff) >= privates.length) {
                throw new IllegalArgumentException("CFF FDSelect names a missing Font DICT");
            }
        }
        return out;
    }

    /**
     * The bias makes subroutine numbers signed so that small indexes fit one-byte operands. With
     * fewer than 1240 entries an operand of -107 calls entry 0; below 33900 entries the bias is
     * 1131, and above that it is 32768.
     */
    private static int bias(final int count) {
        return count < 1240 ? 107 : count < 33900 ? 1131 : 32768;
    }

    /**
     * Big-endian unsigned 16-bit read, bounds-checked against the whole array rather than against
     * an index's own limit.
     */
    private static int u16(final byte[] d, final int at) {
        if (at < 0 || at + 2 > d.length) {
            throw new IllegalArgumentException("CFF data is cut short");
        }
        return ((d[at] & 0xff) << 8) | (d[at + 1] & 0xff);
    }

    /** Every operand list {@code [from,to)} of a DICT, keyed by operator
     *  (two-byte operators as {@code 1200+code}). */
    private Map<Integer, double[]> dict(final int from, final int to) {
        // Operands accumulate on the stack until an operator byte 0..21 arrives. That operator
        // takes a copy of them as its value and the stack empties. A repeated operator keeps only
        // its last operand list.
        final Map<Integer, double[]> out = new HashMap<>();
        final double[] stack = new double[MAX_STACK];
        int sp = 0;
        int p = from;
        while (p < to) {
            int b = d[p++] & 0xff;
            if (b <= 21) {
                if (b == 12) {
                    // An escape byte at the very end has no operator byte after it, so parsing
                    // stops.
                    if (p >= to) {
                        break;
                    }
                    b = 1200 + (d[p++] & 0xff);
                }
                out.put(b, Arrays.copyOf(stack, sp));
                sp = 0;
                continue;
            }
            // Checked before any operand is decoded, so every branch below may push one value.
            if (sp >= MAX_STACK) {
                throw new IllegalArgumentException("CFF DICT operand stack overflows");
            }
            if (b == 28) {
                if (p + 2 > to) {
                    break;
                }
                // Byte 28 is followed by a signed 16-bit integer: bytes FF FE give -2 through the
                // short cast.
                stack[sp++] = (short) u16(d, p);
                p += 2;
            } else if (b == 29) {
                if (p + 4 > to) {
                    break;
                }
                // Byte 29 is followed by a signed 32-bit integer; shifting the high half by 16
                // brings its sign bit into the int's sign.
                stack[sp++] = (u16(d, p) << 16) | u16(d, p + 2);
                p += 4;
            } else if (b == 30) { // a real number, as BCD nibbles
                // Nibbles 0..9 are digits, 'a' is the decimal point, 'b' is E, 'c' is E-, 'e' is a
                // minus sign, 'd' adds nothing and 'f' ends the number, so bytes 2A 5F read as
                // 2.5. The break leaves only the inner loop, and the end flag stops the outer one.
                final StringBuilder s = new StringBuilder();
                boolean end = false;
                while (!end && p < to) {
                    final int by = d[p++] & 0xff;
                    for (final int nib : new int[] {by >> 4, by & 0xf}) {
                        if (nib == 0xf) {
                            end = true;
                            break;
                        }
                        s.append(nib < 10 ? String.valueOf(nib)
                                : nib == 10 ? "." : nib == 11 ? "E" : nib == 12 ? "E-" : nib == 14 ? "-" : "");
                    }
                }
                double v;
                try {
                    v = Double.parseDouble(s.toString());
                } catch (final NumberFormatException e) {
                    // A malformed number becomes 0 instead of failing the whole DICT.
                    v = 0;
                }
                stack[sp++] = v;
            } else if (b >= 32 && b <= 246) {
                // One-byte integers cover -107..107: byte 139 is 0 and byte 32 is -107.
                stack[sp++] = b - 139;
            } else if (b >= 247 && b <= 250) {
                if (p >= to) {
                    // A truncated operand ends parsing, keeping the operators already decoded.
                    break;
                }
                // Two-byte positive integers cover 108..1131: 247 00 is 108, and 250 FF is
                // 3*256+255+108 = 1131.
                stack[sp++] = ((b - 247) * 256) + (d[p++] & 0xff) + 108;
            } else if (b >= 251 && b <= 254) {
                if (p >= to) {
                    break;
                }
                // Two-byte negative integers mirror these: 251 00 is -108 and 254 FF is -1131.
                stack[sp++] = -((b - 251) * 256) - (d[p++] & 0xff) - 108;
            }
            // Any other byte (22..27, 31, 255) is reserved and skipped
        }
        return out;
    }

    /**
     * Runs glyph {@code glyph}'s Type 2 charstring and returns its contours as
     * segments in absolute coordinates: {@code float[4]} {@code [x0,y0, x1,y1]}
     * for lines and {@code float[8]} {@code [x0,y0, cx1,cy1, cx2,cy2, x1,y1]}
     * for cubic curves; each contour is closed by a line back to its start.
     * A malformed charstring or a seac-style endchar yields an empty list
     * rather than an exception.
     */
    List<float[]> outline(final int glyph) {
        // An out-of-range glyph gives an empty outline. This call sits outside the try, so a
        // damaged CharStrings entry still throws from range.
        final int[] r = charStrings.range(glyph);
        if (r == null) {
            return List.of();
        }
        // CID-keyed fonts take the glyph's Font DICT from its FDSelect byte, masked to read it as
        // 0..255.
        final Run run = new Run(fdOf == null ? privates[0] : privates[fdOf[glyph] & 0xff]);
        try {
            run.exec(r[0], r[1], 0);
            // endchar only stops execution, so the final contour is closed here. Any exception
            // from damaged data, stack misuse or subroutine limits turns into an empty outline.
            run.close();
        } catch (final RuntimeException e) {
            return List.of();
        }
        // A seac-style endchar would compose two other glyphs, which this interpreter does not do,
        // so the partial outline is discarded.
        return run.seacLike ? List.of() : run.out;
    }

    /** The Type 2 interpreter for one glyph: the operand stack, the current
     *  point and the collected outline segments. */
    private final class Run {
        final Private priv;
        final List<float[]> out = new ArrayList<>();
        final double[] st = new double[MAX_STACK];
        /**
         * Transient storage for put and get, 32 slots.
         */
        final double[] scratch = new double[32];
        int sp;
        /**
         * Total stem hints declared so far; it sets how many bytes a hintmask or cntrmask
         * occupies.
         */
        int stems;
        double x;
        double y;
        /**
         * Start point of the open contour, which its closing line returns to.
         */
        double sx;
        double sy;
        /**
         * True between a moveto, explicit or implicit, and the next close.
         */
        boolean open;
        /**
         * Only the first stack-clearing operator may carry the advance width; after it, no operand
         * is treated as a width.
         */
        boolean widthDone;
        /**
         * Set by endchar and checked by every exec loop, so it also stops callers further up the
         * subroutine chain.
         */
        boolean ended;
        boolean seacLike;

        Run(final Private priv) {
            this.priv = priv;
        }

        void push(final double v) {
            if (sp >= MAX_STACK) {
                throw new IllegalStateException("stack");
            }
            st[sp++] = v;
        }

        double pop() {
            if (sp == 0) {
                throw new IllegalStateException("underflow");
            }
            return st[--sp];
        }

        /** Drops a leading width operand when {@code extra} is set and no
         *  width has been seen yet. */
        void width(final boolean extra) {
            if (!widthDone && extra) {
                // Shifts the operands left by one, dropping st[0], so the following operator finds
                // its usual arguments from st[0]: rmoveto with 3 operands keeps the last two.
                System.arraycopy(st, 1, st, 0, --sp);
            }
            widthDone = true;
        }

        void need(final int n) {
            if (sp < n) {
                throw new IllegalStateException("underflow");
            }
        }

        void close() {
            // A contour whose pen is already back at its start needs no closing line, and a moveto
            // with nothing drawn adds none.
            if (open && (x != sx || y != sy)) {
                out.add(new float[] {(float) x, (float) y, (float) sx, (float) sy});
            }
            open = false;
        }

        /**
         * Closes the previous contour first, then starts a new one at the moved point.
         */
        void move(final double dx, final double dy) {
            close();
            x += dx;
            y += dy;
            sx = x;
            sy = y;
            open = true;
        }

        void line(final double dx, final double dy) {
            if (!open) {
                move(0, 0); // implicit: a line without a moveto starts at the current point
            }
            // Segments are stored in absolute coordinates, so each relative delta is added to the
            // current point before it is recorded.
            out.add(new float[] {(float) x, (float) y, (float) (x + dx), (float) (y + dy)});
            x += dx;
            y += dy;
        }

        void curve(final double dx1, final double dy1, final double dx2, final double dy2, final double dx3,
                final double dy3) {
            if (!open) {
                move(0, 0);
            }
            // Each control point is relative to the previous one, not to the segment start: deltas
            // (10,0), (10,10) and (0,10) from (0,0) give control points (10,0) and (20,10) and the
            // end (20,20).
            final double x1 = x + dx1;
            final double y1 = y + dy1;
            final double x2 = x1 + dx2;
            final double y2 = y1 + dy2;
            final double x3 = x2 + dx3;
            final double y3 = y2 + dy3;
            out.add(new float[] {(float) x, (float) y, (float) x1, (float) y1, (float) x2, (float) y2,
                    (float) x3, (float) y3});
            x = x3;
            y = y3;
        }

        /**
         * Executes bytes [from,to) of the table. Subroutine calls recurse with depth+1 and share
         * this Run's stack and point. Reaching the end of the range returns just as a return
         * operator does.
         */
        void exec(final int from, final int to, final int depth) {
            int p = from;
            while (p < to && !ended) {
                final int b = d[p++] & 0xff;
                // Bytes 32..255 and 28 are operands. Unlike DICT data, byte 255 carries a 16.16
                // fixed-point number and byte 29 is callgsubr rather than an integer.
                if (b >= 32 || b == 28) {
                    if (b == 28) {
                        push((short) u16(d, p));
                        p += 2;
                    } else if (b <= 246) {
                        push(b - 139);
                    } else if (b <= 250) {
                        push(((b - 247) * 256) + (d[p++] & 0xff) + 108);
                    } else if (b <= 254) {
                        push(-((b - 251) * 256) - (d[p++] & 0xff) - 108);
                    } else {
                        // 16.16 fixed point: bytes 00 01 80 00 give (65536+32768)/65536 = 1.5.
                        push(((u16(d, p) << 16) | u16(d, p + 2)) / 65536.0);
                        p += 4;
                    }
                    continue;
                }
                switch (b) {
                case 1, 3, 18, 23: // hstem vstem hstemhm vstemhm: count the stem hints
                    // An odd operand count means the first operand is the width; each remaining
                    // pair declares one stem.
                    width((sp & 1) != 0);
                    stems += sp / 2;
                    sp = 0;
                    break;
                case 19, 20: // hintmask cntrmask: count stems, then skip the mask bytes
                    width((sp & 1) != 0);
                    stems += sp / 2;
                    sp = 0;
                    // Operands left before a hintmask are an implicit vstem and are counted too.
                    // The mask then takes one bit per stem, rounded up to whole bytes, so 9 stems
                    // skip 2 bytes.
                    p += (stems + 7) / 8;
                    break;
                case 21: // rmoveto
                    // Moveto takes 2 (or 1) coordinates, and one operand more is the width. width
                    // must run before need and the st reads because it shifts the stack.
                    width(sp > 2);
                    need(2);
                    move(st[0], st[1]);
                    sp = 0;
                    break;
                case 22: // hmoveto
                    width(sp > 1);
                    need(1);
                    move(st[0], 0);
                    sp = 0;
                    break;
                case 4: // vmoveto
                    width(sp > 1);
                    need(1);
                    move(0, st[0]);
                    sp = 0;
                    break;
                case 5: { // rlineto
                    final int s = sp;
                    // Consumes coordinate pairs; a trailing odd operand is ignored.
                    for (int i = 0; i + 1 < s; i += 2) {
                        line(st[i], st[i + 1]);
                    }
                    sp = 0;
                    break;
                }
                case 6, 7: { // hlineto vlineto
                    boolean h = b == 6;
                    // Lines alternate axes, starting horizontal for hlineto and vertical for
                    // vlineto, so hlineto 10 20 30 draws dx 10, then dy 20, then dx 30.
                    for (int i = 0, s = sp; i < s; i++, h = !h) {
                        if (h) {
                            line(st[i], 0);
                        } else {
                            line(0, st[i]);
                        }
                    }
                    sp = 0;
                    break;
                }
                case 8: // rrcurveto
                    for (int i = 0, s = sp; i + 5 < s; i += 6) {
                        curve(st[i], st[i + 1], st[i + 2], st[i + 3], st[i + 4], st[i + 5]);
                    }
                    sp = 0;
                    break;
                case 24: { // rcurveline: curves then one line
                    int i = 0;
                    // Stops while at least two operands remain for the final line: with 8 operands
                    // it draws one curve from st[0..5] and a line from st[6..7].
                    for (; i + 6 <= sp - 2; i += 6) {
                        curve(st[i], st[i + 1], st[i + 2], st[i + 3], st[i + 4], st[i + 5]);
                    }
                    if (i + 1 < sp) {
                        line(st[i], st[i + 1]);
                    }
                    sp = 0;
                    break;
                }
                case 25: { // rlinecurve: lines then one curve
                    int i = 0;
                    // Leaves the last six operands for the curve: with 10 operands it draws lines
                    // from st[0..1] and st[2..3], then a curve from st[4..9].
                    for (; i + 2 <= sp - 6; i += 2) {
                        line(st[i], st[i + 1]);
                    }
                    if (i + 5 < sp) {
                        curve(st[i], st[i + 1], st[i + 2], st[i + 3], st[i + 4], st[i + 5]);
                    }
                    sp = 0;
                    break;
                }
                case 26: { // vvcurveto: vertical curves, optional leading dx
                    int i = 0;
                    double dx1 = 0;
                    // An odd count means the leading dx1 applies to the first curve only, and the
                    // rest start vertically. Five operands give one curve (st0, st1, st2, st3, 0,
                    // st4).
                    if ((sp & 1) != 0) {
                        dx1 = st[i++];
                    }
                    for (; i + 3 < sp; i += 4) {
                        curve(dx1, st[i], st[i + 1], st[i + 2], 0, st[i + 3]);
                        dx1 = 0;
                    }
                    sp = 0;
                    break;
                }
                case 27: { // hhcurveto: horizontal curves, optional leading dy
                    int i = 0;
                    double dy1 = 0;
                    // Mirrors vvcurveto, with a leading dy1 and horizontal curves.
                    if ((sp & 1) != 0) {
                        dy1 = st[i++];
                    }
                    for (; i + 3 < sp; i += 4) {
                        curve(st[i], dy1, st[i + 1], st[i + 2], st[i + 3], 0);
                        dy1 = 0;
                    }
                    sp = 0;
                    break;
                }
                case 30, 31: { // vhcurveto hvcurveto: alternating, optional final extra coordinate
                    // Curves alternate their start tangent, horizontal first for hvcurveto. The
                    // extra final coordinate applies only when exactly five operands remain, so
                    // with 9 operands the second curve ends with st[8].
                    boolean h = b == 31;
                    for (int i = 0, s = sp; i + 3 < s; i += 4, h = !h) {
                        final double tail = s - i == 5 ? st[i + 4] : 0;
                        if (h) {
                            curve(st[i], 0, st[i + 1], st[i + 2], tail, st[i + 3]);
                        } else {
                            curve(0, st[i], st[i + 1], st[i + 2], st[i + 3], tail);
                        }
                    }
                    sp = 0;
                    break;
                }
                case 10, 29: { // callsubr callgsubr
                    final boolean global = b == 29;
                    // Local calls need the glyph's Private Subrs; without them the glyph fails and
                    // outline returns an empty list.
                    final Idx idx = global ? globals : priv.subrs();
                    if (idx == null) {
                        throw new IllegalStateException("no subrs");
                    }
                    // The charstring itself runs at depth 0, so at most 10 nested subroutine
                    // levels run. Deeper or recursive programs fail instead of exhausting the Java
                    // stack.
                    if (depth >= MAX_DEPTH) {
                        throw new IllegalStateException("depth");
                    }
                    // The popped number plus the bias is the entry index; an out-of-range result
                    // gives null and fails the glyph.
                    final int[] r = idx.range((int) pop() + (global ? globalBias : priv.bias()));
                    if (r == null) {
                        throw new IllegalStateException("subr");
                    }
                    exec(r[0], r[1], depth + 1);
                    break;
                }
                case 11: // return
                    // Returns to the calling exec, which resumes after its call byte with the
                    // shared stack as left here.
                    return;
                case 14: // endchar: a seac accent composition carries four extra operands
                    // Four or more operands left at endchar are taken as an accent composition,
                    // which outline reports as an empty outline.
                    if (sp >= 4) {
                        seacLike = true;
                    }
                    ended = true;
                    break;
                case 12:
                    // A trailing escape byte with no operator byte after it ends this range.
                    if (p >= to) {
                        return;
                    }
                    escape(d[p++] & 0xff);
                    break;
                default:
                    // Unknown one-byte operators discard the pending operands without drawing.
                    sp = 0; // reserved operators: clear the stack
                }
            }
        }

        void escape(final int op) {
            switch (op) {
            case 35: { // flex: two curves
                need(12);
                // Draws two curves from twelve deltas; any further operand is dropped with the
                // stack reset.
                curve(st[0], st[1], st[2], st[3], st[4], st[5]);
                curve(st[6], st[7], st[8], st[9], st[10], st[11]);
                sp = 0;
                break;
            }
            case 34: { // hflex
                need(7);
                curve(st[0], 0, st[1], st[2], st[3], 0);
                // The second curve's -st[2] undoes the first curve's dy2, so hflex ends at its
                // starting height.
                curve(st[4], 0, st[5], -st[2], st[6], 0);
                sp = 0;
                break;
            }
            case 36: { // hflex1
                need(9);
                curve(st[0], st[1], st[2], st[3], st[4], 0);
                // The final dy is minus the sum of the earlier dys, returning the pen to its
                // starting height.
                curve(st[5], 0, st[6], st[7], st[8], -(st[1] + st[3] + st[7]));
                sp = 0;
                break;
            }
            case 37: { // flex1: the last operand is dx6 or dy6, whichever axis moved more
                need(11);
                // dx and dy sum the first five delta pairs. If dx is 100 and dy is 10, the last
                // operand is dx6 and dy6 becomes -10, so the end lies at the start's height.
                // Otherwise the last operand is dy6 and x returns to the start.
                final double dx = st[0] + st[2] + st[4] + st[6] + st[8];
                final double dy = st[1] + st[3] + st[5] + st[7] + st[9];
                curve(st[0], st[1], st[2], st[3], st[4], st[5]);
                if (Math.abs(dx) > Math.abs(dy)) {
                    curve(st[6], st[7], st[8], st[9], st[10], -dy);
                } else {
                    curve(st[6], st[7], st[8], st[9], -dx, st[10]);
                }
                sp = 0;
                break;
            }
            case 9:  push(Math.abs(pop())); break;
            // Binary operators go through binary, so subtraction and division take the deeper
            // element as the left operand.
            case 10: binary((l, rr) -> l + rr); break;
            case 11: binary((l, rr) -> l - rr); break;
            // Division by zero yields 0 rather than infinity.
            case 12: binary((l, rr) -> rr == 0 ? 0 : l / rr); break;
            case 14: push(-pop()); break;
            // and, or and not treat any nonzero value as true and push 1 or 0.
            case 3:  binary((l, rr) -> (l != 0 && rr != 0) ? 1 : 0); break;
            case 4:  binary((l, rr) -> (l == 0 && rr == 0) ? 0 : 1); break;
            case 5:  push(pop() == 0 ? 1 : 0); break;
            case 15: binary((l, rr) -> l == rr ? 1 : 0); break;
            case 18: pop(); break; // drop
            case 23: push(0.5); break; // random: a fixed value
            case 24: binary((l, rr) -> l * rr); break;
            // Negative operands are clamped to 0 so that sqrt never yields NaN.
            case 26: push(Math.sqrt(Math.max(0, pop()))); break;
            case 27: { double v = pop(); push(v); push(v); break; }
            // exch: a is the top element, so pushing it first swaps the pair.
            case 28: { double a = pop(), c = pop(); push(a); push(c); break; }
            case 29: {
                final int i = (int) pop();
                need(1);
                // index copies the element i places below the top. i is clamped to the stack, so a
                // negative i copies the top itself and an i past the bottom copies the bottom.
                push(st[sp - 1 - Math.max(0, Math.min(i, sp - 1))]);
                break;
            }
            case 30: {
                final int j = (int) pop();
                final int n = (int) pop();
                // roll rotates the top n elements toward the top by j, moving element i to slot
                // (i+j) mod n, so a b c with n 3 and j 1 becomes c a b. An invalid n leaves the
                // stack as it was, minus the two popped operands.
                if (n > 0 && n <= sp) {
                    final double[] part = Arrays.copyOfRange(st, sp - n, sp);
                    for (int i = 0; i < n; i++) {
                        st[sp - n + Math.floorMod(i + j, n)] = part[i];
                    }
                }
                break;
            }
            case 20: {
                // put pops the index first, then the value.
                final int i = (int) pop();
                final double v = pop();
                if (i < 0 || i >= scratch.length) {
                    break; // an invalid index stores nothing
                }
                scratch[i] = v;
                break;
            }
            case 21: {
                final int i = (int) pop();
                push(i >= 0 && i < scratch.length ? scratch[i] : 0);
                break;
            }
            case 22: {
                final double rr = pop();
                final double l = pop();
                final double a = pop();
                final double c = pop();
                // ifelse pops v2, v1, s2 and s1 in that order and pushes s1 when v1 <= v2, else
                // s2.
                push(l <= rr ? c : a);
                break;
            }
            // Unknown escapes discard the pending operands, as unknown one-byte operators do.
            default: sp = 0; // unknown escapes are reserved: clear the stack
            }
        }

        /**
         * Pops the right operand first, so op receives both in stack order: 5 3 sub gives 2.
         */
        void binary(final DoubleBinaryOperator op) {
            final double rr = pop();
            final double l = pop();
            push(op.applyAsDouble(l, rr));
        }
    }
}
