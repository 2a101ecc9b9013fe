/*
 * Parses the colour bitmap location table of a font once and later pulls embedded PNG glyph images
 * out of its data table. `read` walks every size record into a `Strike` holding per-glyph-range
 * `Range` headers, and drops anything that falls outside the table. `find` and `strike` choose a
 * strike, `locate` turns a glyph into an offset and length (plus shared metrics for fixed-size
 * formats), and `image` decodes the per-glyph metrics and copies the PNG bytes. Every read goes
 * through the shared big-endian buffer `d`, and all bounds failures become null results.
 */
package dev.calbevel.armaweave.font;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ColorBitmaps {
    public record Bitmap(int ppem, int width, int height, int bearingX, int bearingY, int advance, byte[] png) {}

    private final ByteBuffer d;
    private final int cblc;
    private final int cbdt;
    private final int cbdtLength;
    private final List<Strike> strikes;

    /**
     * `at` is the absolute buffer position of the index subtable header; `imageData` is relative
     * to the start of the data table and is only resolved in `image`.
     */
    private record Range(int first, int last, int at, int indexFormat, int imageFormat, long imageData) {}

    private static final class Strike {
        final int ppemX;
        final int ppemY;
        final List<Range> ranges = new ArrayList<>();

        Strike(int ppemX, int ppemY) { this.ppemX = ppemX; this.ppemY = ppemY; }
    }

    private ColorBitmaps(ByteBuffer d, int cblc, int cbdt, int cbdtLength, List<Strike> strikes) {
        this.d = d;
        this.cblc = cblc;
        this.cbdt = cbdt;
        this.cbdtLength = cbdtLength;
        this.strikes = strikes;
    }

    /**
     * Each table array holds the absolute offset at index 0 and the length at index 1. Any
     * out-of-bounds read throws and is caught below, so a malformed font yields null rather than
     * an exception.
     */
    static ColorBitmaps read(byte[] bytes, int[] cblcTable, int[] cbdtTable) {
        if (cblcTable == null || cbdtTable == null || cblcTable[1] < 8 || cbdtTable[1] < 4) return null;
        try {
            var d = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            var at = cblcTable[0];
            var major = d.getShort(at) & 0xFFFF;
            var sizes = d.getInt(at + 4) & 0xFFFFFFFFL;
            // Size records are 48 bytes each and follow an 8-byte header, so with 3 sizes the
            // table must be at least 8 + 144 = 152 bytes long.
            if (major < 2 || 8L + sizes * 48L > cblcTable[1]) return null;
            var strikes = new ArrayList<Strike>();
            for (var s = 0; s < sizes; s++) {
                var rec = at + 8 + s * 48;
                var arrayAt = d.getInt(rec) & 0xFFFFFFFFL;
                var count = d.getInt(rec + 8) & 0xFFFFFFFFL;
                var ppemX = d.get(rec + 44) & 0xFF;
                var ppemY = d.get(rec + 45) & 0xFF;
                // A strike whose subtable array overruns the table, or whose vertical ppem is
                // zero, is skipped whole, because ppemY is the key every lookup matches and ranks
                // on.
                if (arrayAt + count * 8L > cblcTable[1] || ppemY == 0) continue;
                var strike = new Strike(ppemX, ppemY);
                for (var k = 0; k < count; k++) {
                    var entry = (int) (at + arrayAt + k * 8L);
                    var first = d.getShort(entry) & 0xFFFF;
                    var last = d.getShort(entry + 2) & 0xFFFF;
                    // The subtable offset in each 8-byte array entry is relative to the array
                    // start, so it is rebased before the 8-byte subtable header is bounds-checked.
                    var sub = arrayAt + (d.getInt(entry + 4) & 0xFFFFFFFFL);
                    if (last < first || sub + 8L > cblcTable[1]) continue;
                    var h = (int) (at + sub);
                    strike.ranges.add(new Range(first, last, h, d.getShort(h) & 0xFFFF, d.getShort(h + 2) & 0xFFFF, d.getInt(h + 4) & 0xFFFFFFFFL));
                }
                // Strikes with no usable range are dropped, and if none remain `read` returns
                // null, so a constructed instance always has at least one range.
                if (!strike.ranges.isEmpty()) strikes.add(strike);
            }
            return strikes.isEmpty() ? null : new ColorBitmaps(d, at, cbdtTable[0], cbdtTable[1], strikes);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public int[] ppems() {
        // Ascending, with duplicates kept when two strikes share a ppemY.
        return strikes.stream().mapToInt(s -> s.ppemY).sorted().toArray();
    }

    /**
     * A range counts only if `locate` actually resolves the glyph, so a zero-length entry inside a
     * range reports false.
     */
    public boolean has(int glyph) {
        try {
            for (var s : strikes)
                for (var r : s.ranges)
                    if (glyph >= r.first && glyph <= r.last && locate(r, glyph) != null) return true;
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Prefers the smallest strike at or above pixelSize and otherwise the largest one. With
     * strikes 20, 64 and 109 and pixelSize 32, it moves from 20 to 64 (still below 32, so bigger
     * wins) and keeps 64 (109 is not smaller); with pixelSize 200 it ends at 109.
     */
    public Bitmap find(int glyph, float pixelSize) {
        Strike best = null;
        for (var s : strikes) {
            if (!covers(s, glyph)) continue;
            if (best == null) {
                best = s;
                continue;
            }
            if (best.ppemY < pixelSize ? s.ppemY > best.ppemY : s.ppemY >= pixelSize && s.ppemY < best.ppemY) best = s;
        }
        return best == null ? null : bitmap(best, glyph);
    }

    /**
     * Exact ppem match only; the first covering strike in table order wins.
     */
    public Bitmap strike(int glyph, int ppem) {
        for (var s : strikes)
            if (s.ppemY == ppem && covers(s, glyph)) return bitmap(s, glyph);
        return null;
    }

    private static boolean covers(Strike s, int glyph) {
        for (var r : s.ranges) if (glyph >= r.first && glyph <= r.last) return true;
        return false;
    }

    private Bitmap bitmap(Strike s, int glyph) {
        try {
            for (var r : s.ranges) {
                if (glyph < r.first || glyph > r.last) continue;
                var where = locate(r, glyph);
                // A range that covers the glyph but cannot locate it ends the search, while a
                // located image that fails to decode lets later ranges try.
                if (where == null) return null;
                var b = image(s, r.imageFormat, (int) where[0], (int) where[1], where.length > 2 ? where : null);
                if (b != null) return b;
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // Offset (and length) of a glyph's image for one range's index format; formats 2 and 5 also hand
    // their shared metrics along, which format 19 images need since they carry none inline.
    private long[] locate(Range r, int glyph) {
        // n is the glyph's index within the range, and h skips the 8-byte subtable header.
        var n = glyph - r.first;
        var h = r.at + 8;
        switch (r.indexFormat) {
            case 1, 3 -> {
                var wide = r.indexFormat == 1 ? 4 : 2;
                if (glyph > r.last) return null;
                var a = off(h + n * wide, wide);
                var b = off(h + (n + 1) * wide, wide);
                // Consecutive offsets bound each image, so offsets 0, 120, 120 give the first
                // glyph 120 bytes and make the second one absent.
                return b > a ? new long[] { r.imageData + a, b - a } : null;
            }
            case 2 -> {
                var size = d.getInt(h) & 0xFFFFFFFFL;
                return new long[] { r.imageData + size * n, size, u8(h + 4), u8(h + 5), s8(h + 6), s8(h + 7), u8(h + 8) };
            }
            case 4 -> {
                var pairs = d.getInt(h) & 0xFFFFFFFFL;
                for (var i = 0; i < pairs; i++) {
                    // Pairs are 4 bytes (glyph, offset), and the next pair's offset marks where
                    // this image ends.
                    var p = (int) (h + 4 + i * 4L);
                    if ((d.getShort(p) & 0xFFFF) == glyph) {
                        var a = d.getShort(p + 2) & 0xFFFFL;
                        var b = d.getShort(p + 6) & 0xFFFFL;
                        return b > a ? new long[] { r.imageData + a, b - a } : null;
                    }
                }
                return null;
            }
            case 5 -> {
                var size = d.getInt(h) & 0xFFFFFFFFL;
                // The glyph-ID array starts after the 4-byte size, the 8 metric bytes and this
                // 4-byte count; images sit back to back at a fixed stride of `size`.
                var count = d.getInt(h + 12) & 0xFFFFFFFFL;
                for (var i = 0; i < count; i++)
                    if ((d.getShort((int) (h + 16 + i * 2L)) & 0xFFFF) == glyph)
                        return new long[] { r.imageData + size * i, size, u8(h + 4), u8(h + 5), s8(h + 6), s8(h + 7), u8(h + 8) };
                return null;
            }
            default -> {
                return null;
            }
        }
    }

    private long off(int at, int wide) {
        return wide == 4 ? d.getInt(at) & 0xFFFFFFFFL : d.getShort(at) & 0xFFFFL;
    }

    private int u8(int at) { return d.get(at) & 0xFF; }
    private int s8(int at) { return d.get(at); }

    private Bitmap image(Strike s, int format, int at, int length, long[] shared) {
        // `at` can be negative after the long-to-int cast in `bitmap`, and the long sum keeps the
        // end check from overflowing.
        if (format != 17 && format != 18 && format != 19 || at < 0 || length < 4 || (long) at + length > cbdtLength)
            return null;
        var p = cbdt + at;
        int height;
        int width;
        int bx;
        int by;
        int advance;
        int skip;
        if (format == 17) {
            height = d.get(p) & 0xFF;
            width = d.get(p + 1) & 0xFF;
            bx = d.get(p + 2);
            by = d.get(p + 3);
            advance = d.get(p + 4) & 0xFF;
            skip = 5;
        } else if (format == 18) {
            height = d.get(p) & 0xFF;
            width = d.get(p + 1) & 0xFF;
            bx = d.get(p + 2);
            by = d.get(p + 3);
            advance = d.get(p + 4) & 0xFF;
            skip = 8;
        } else {
            if (shared == null) return null;
            height = (int) shared[2];
            width = (int) shared[3];
            bx = (int) shared[4];
            by = (int) shared[5];
            advance = (int) shared[6];
            skip = 0;
        }
        var len = d.getInt(p + skip);
        // The length word is read signed, so a huge value shows up as negative and is rejected;
        // the data must also fit inside the image's located length.
        if (len <= 0 || skip + 4L + len > length) return null;
        var png = new byte[len];
        d.get(p + skip + 4, png);
        return new Bitmap(s.ppemY, width, height, bx, by, advance, png);
    }

    @Override
    public String toString() {
        return "ColorBitmaps" + Arrays.toString(ppems());
    }
}
