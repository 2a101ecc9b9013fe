/*
 * Turns a WOFF2 file into a plain SFNT font. decode0 first checks the header and reads the table
 * directory. It then checks the block layout, decompresses the Brotli stream and slices it into
 * tables in directory order. Transformed glyf/loca are rebuilt first, because the hmtx rebuild
 * reads their glyph offsets and glyf bytes. sfnt then writes the sorted table directory and the
 * padded tables. Buf reads input within bounds, and Out appends output under the MAX ceiling; bad
 * is the single error path.
 */
package dev.calbevel.armaweave.font;

import dev.calbevel.armaweave.brotli.Brotli;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Repacks a WOFF2 wrapper into plain SFNT, straight from the container spec:
 *
 * <pre>
 *   file      = header · directory · brotli stream · metadata · private data
 *   directory = per table: tag byte (+ a raw tag when 63) · UIntBase128 origLength
 *                 · UIntBase128 transformLength (glyf/loca only when not NULL,
 *                 and hmtx when explicitly chosen)
 * </pre>
 *
 * Tables may arrive run-length "transformed". Only {@code glyf/loca} (version 0)
 * and {@code hmtx} (version 1) carry one; we reimplement both reconstructions.
 */
final class Woff2 {

    /** Size of the WOFF2 header preceding the table directory. */
    private static final int HEADER = 48;

    /** Largest size any unpacked table stream or font may reach. */
    private static final int MAX = 2147483639;

    /**
     * The split breaks on a space only after four characters since the last split, so tags with a
     * trailing space survive: "cvt  fpgm" gives "cvt " and "fpgm". Directory flag values 0 to 62
     * index this array.
     */
    private static final String[] KNOWN =
            "cmap head hhea hmtx maxp name OS/2 post cvt  fpgm glyf loca prep CFF  VORG EBDT EBLC gasp hdmx kern LTSH PCLT VDMX vhea vmtx BASE GDEF GPOS GSUB EBSC JSTF MATH CBDT CBLC COLR CPAL SVG  sbix acnt avar bdat bloc bsln cvar fdsc feat fmtx fvar gvar hsty just lcar mort morx opbd prop trak Zapf Silf Glat Gloc Feat Sill"
                    .split("(?<=\\G.{4}) ");

    private static final int GLYF = tag("glyf");
    private static final int LOCA = tag("loca");
    private static final int HMTX = tag("hmtx");

    private Woff2() {}

    /**
     * Packs four Latin-1 characters big-endian into an int, so tags compare the same way they sit
     * in the file's directory.
     */
    private static int tag(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.ISO_8859_1)).getInt();
    }

    // A WOFF2 stream is attacker-controlled; any range problem that slips past
    // the explicit checks surfaces as IndexOutOfBounds or a negative array size,
    // which decode catches and rethrows as "data is malformed".
    private static IllegalArgumentException bad(String why) {
        return new IllegalArgumentException("WOFF2 " + why);
    }

    /** Bounds-checked reader over the directory and the transformed glyf streams. */
    private static final class Buf {
        /**
         * p is the read cursor and end the exclusive limit; every read advances p and fails rather
         * than crossing end.
         */
        final byte[] d;
        int p;
        final int end;

        Buf(byte[] d, int p, int end) {
            // Rejects a window that starts before the array, runs backwards or ends past the
            // array, so later reads need only compare against end.
            if (p < 0 || end < p || end > d.length) throw bad("data is cut short");
            this.d = d; this.p = p; this.end = end;
        }
        int left() { return end - p; }

        int u8() {
            if (p >= end) throw bad("data is cut short");
            return d[p++] & 0xff;
        }
        int u16() { return (u8() << 8) | u8(); }
        /**
         * Big-endian reads built from single bytes; u32 widens to long so a top bit of 1 stays
         * positive.
         */
        long u32() { return ((long) u16() << 16) | u16(); }
        /** UIntBase128, capped at the 32-bit value it is allowed to carry. */
        int base128() {
            // Seven bits per byte, most significant first; a set high bit means another byte
            // follows. For example 0x81 0x00 gives 1, then 128.
            long v = 0;
            for (int i = 0; i < 5; i++) {
                int b = u8();
                if (i == 0 && b == 0x80) throw bad("number has a leading zero byte");
                // Checked before the shift: if any of the top seven bits of the 32-bit value are
                // set, one more 7-bit shift would exceed 32 bits.
                if ((v & 0xfe00_0000L) != 0) throw bad("number overflows");
                v = (v << 7) | (b & 0x7f);
                if ((b & 0x80) == 0) {
                    if (v > 4294967278L) throw bad("size is out of range");
                    return (int) v;
                }
            }
            throw bad("number is too long");
        }
        /** 255UInt16. */
        int u255() {
            // A value below 253 is itself. 253 takes the next two bytes, 255 adds 253 to one byte,
            // and 254 adds 506, so 255 then 10 gives 263.
            int c = u8();
            if (c == 253) return u16();
            if (c == 255) return 253 + u8();
            if (c == 254) return 506 + u8();
            return c;
        }
        byte[] bytes(int n) {
            if (n < 0 || n > left()) throw bad("data is cut short");
            byte[] r = Arrays.copyOfRange(d, p, p + n);
            p += n;
            return r;
        }
    }

    /** Builds an output font, without letting it grow past the SFNT ceiling. */
    private static final class Out {
        /**
         * d grows on demand and n is the count of bytes written so far; done trims the array to n.
         */
        byte[] d = new byte[1024];
        int n;

        void room(int k) {
            // Subtracts from MAX instead of adding to n, so the test itself cannot overflow int.
            if (k > MAX - n) throw bad("font unpacks to more than " + MAX + " bytes");
            // Doubles the buffer, or grows it to exactly what is needed if that is larger,
            // computed in long and capped at MAX.
            if (n + k > d.length) d = Arrays.copyOf(d, (int) Math.min(MAX, Math.max(n + k, (long) d.length * 2)));
        }
        void u8(int v) { room(1); d[n++] = (byte) v; }
        void u16(int v) { room(2); d[n++] = (byte) (v >> 8); d[n++] = (byte) v; }
        void raw(byte[] s) { room(s.length); System.arraycopy(s, 0, d, n, s.length); n += s.length; }
        void pad4() { while ((n & 3) != 0) u8(0); }
        byte[] done() { return Arrays.copyOf(d, n); }
    }

    static byte[] decode(byte[] in) {
        try {
            return decode0(in);
        } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
            throw bad("data is malformed");
        }
    }

    private static byte[] decode0(byte[] in) {
        if (in.length < HEADER) throw bad("header is cut short");
        ByteBuffer b = ByteBuffer.wrap(in);
        // Fixed header offsets: flavor at 4, file length at 8, table count at 12, total SFNT size
        // at 16 and compressed size at 20, all unsigned.
        int flavor = b.getInt(4);
        long length = b.getInt(8) & 0xffff_ffffL;
        long totalSfnt = b.getInt(16) & 0xffff_ffffL;
        long totalComp = b.getInt(20) & 0xffff_ffffL;
        int n = b.getShort(12) & 0xffff;

        // This flavor is rejected as a font collection.
        if (flavor == 0x74746366) throw bad("font collections are not supported");
        if (length != in.length) throw bad("length " + length + " is not the file size " + in.length);
        if (n == 0 || n > 0xffff) throw bad("has " + n + " tables");
        if (totalSfnt > MAX) throw bad("font is larger than " + MAX + " bytes unpacked");

        Buf dir = new Buf(in, HEADER, in.length);
        int[] tag = new int[n];
        int[] orig = new int[n];
        int[] xlen = new int[n];
        boolean[] xf = new boolean[n];
        // sum predicts the SFNT size: a 12-byte header, one 16-byte record per table, and each
        // table padded to 4 bytes. stream is the expected size of the decompressed data.
        long stream = 0, sum = 12L + 16L * n;
        for (int i = 0; i < n; i++) {
            int fl = dir.u8();
            // The low six bits select a KNOWN tag, with 63 meaning a raw four-byte tag follows;
            // the top two bits give the transform version, 0 to 3.
            int idx = fl & 0x3f;
            int ver = fl >> 6;
            tag[i] = idx == 63 ? (int) dir.u32() : tag(KNOWN[idx]);
            orig[i] = dir.base128();
            boolean gl = tag[i] == GLYF || tag[i] == LOCA;
            // Version 0 is "transformed" for glyf/loca, every other table's null.
            // hmtx's convention is opposite, so it has to be told apart by tag.
            if (gl && ver != 0 && ver != 3 || !gl && ver > 1 || ver == 1 && tag[i] != HMTX)
                throw bad("table " + i + " has a transform it cannot have");
            // Allowed versions: glyf/loca take 0 (transformed) or 3 (kept as is), hmtx takes 0 or
            // 1, and every other table takes only 0.
            xf[i] = gl ? ver == 0 : ver == 1;
            // A transform length is read only for transformed tables; otherwise the table occupies
            // its original length in the stream.
            xlen[i] = xf[i] ? dir.base128() : orig[i];
            // A transformed loca holds no bytes of its own, because it is rebuilt entirely from
            // the glyf transform.
            if (xf[i] && tag[i] == LOCA && xlen[i] != 0) throw bad("transformed loca is not empty");
            stream += xlen[i];
            sum += (orig[i] + 3L) & ~3L;
            if (stream > MAX || sum > MAX) throw bad("tables unpack to more than " + MAX + " bytes");
        }

        int at = dir.p;
        // The compressed stream starts right after the directory and must fit inside the file; a
        // size of zero is refused.
        if (totalComp == 0 || at + totalComp > in.length) throw bad("compressed data lies outside the file");
        blocks(b, at + totalComp, in.length);
        byte[] data = Brotli.decode(in, at, (int) totalComp, (int) stream);
        // The decompressed length must match the directory's total, because table positions below
        // are computed from the directory alone.
        if (data.length != stream) throw bad("tables unpack to " + data.length + " bytes, not the stated " + stream);

        byte[][] tab = new byte[n][];
        int[] start = new int[n];
        int pos = 0;
        int iGlyf = -1, iLoca = -1, iHmtx = -1, iHead = -1, iHhea = -1, iMaxp = -1;
        for (int i = 0; i < n; i++) {
            // Tables lie back to back in directory order, so each one starts at the running sum of
            // the earlier transformed lengths.
            start[i] = pos;
            pos += xlen[i];
            if (tag[i] == GLYF) iGlyf = i;
            else if (tag[i] == LOCA) iLoca = i;
            else if (tag[i] == HMTX) iHmtx = i;
            else if (tag[i] == 0x68656164) iHead = i; // head
            else if (tag[i] == 0x68686561) iHhea = i; // hhea
            else if (tag[i] == 0x6d617870) iMaxp = i; // maxp
            // Untransformed tables are copied out now. Transformed ones stay null until they are
            // rebuilt below.
            if (!xf[i]) tab[i] = Arrays.copyOfRange(data, start[i], start[i] + xlen[i]);
        }
        // glyf and loca must be transformed together, and a transformed loca requires a glyf to
        // rebuild it from.
        if (iGlyf >= 0 && xf[iGlyf] != (iLoca >= 0 && xf[iLoca]))
            throw bad("glyf and loca are not transformed together");
        if (iGlyf < 0 && iLoca >= 0 && xf[iLoca]) throw bad("transformed loca without glyf");

        int[] locaOff = null;
        // Rebuilds glyf and loca together, then checks that the new loca has exactly the stated
        // original length.
        if (iGlyf >= 0 && xf[iGlyf]) {
            var r = glyf(data, start[iGlyf], xlen[iGlyf]);
            tab[iGlyf] = r.glyf();
            tab[iLoca] = r.loca();
            if (orig[iLoca] != tab[iLoca].length)
                throw bad("loca is " + tab[iLoca].length + " bytes, not the stated " + orig[iLoca]);
            locaOff = r.off();
            // head is patched only if it is long enough to hold indexToLocFormat at bytes 50–51,
            // so it matches the rebuilt loca.
            if (iHead >= 0 && tab[iHead].length >= 52) {
                // head.indexToLocFormat — set to the format the loca was rebuilt in.
                tab[iHead][50] = 0;
                tab[iHead][51] = (byte) r.indexFormat();
            }
        }
        if (iHmtx >= 0 && xf[iHmtx]) {
            // hmtx can be rebuilt only after glyf: omitted side bearings come from glyf bytes
            // found through locaOff.
            if (iHhea < 0 || iMaxp < 0 || locaOff == null
                    || tab[iHhea].length < 36 || tab[iMaxp].length < 6)
                throw bad("hmtx transform needs hhea, maxp and a transformed glyf");
            // numberOfHMetrics sits at offset 34 in hhea and numGlyphs at offset 4 in maxp, both
            // unsigned 16-bit.
            int nH = ByteBuffer.wrap(tab[iHhea]).getShort(34) & 0xffff;
            int ng = ByteBuffer.wrap(tab[iMaxp]).getShort(4) & 0xffff;
            tab[iHmtx] = hmtx(data, start[iHmtx], xlen[iHmtx], nH, ng, tab[iGlyf], locaOff);
        }
        return sfnt(flavor, tag, tab);
    }

    /** The metadata and private-data blocks must sit back to back, ending at the file end. */
    private static void blocks(ByteBuffer b, long end, int length) {
        // Metadata offset and length sit at header offsets 28 and 32, private data at 40 and 44;
        // an offset of zero means the block is absent.
        long[] off = {b.getInt(28) & 0xffff_ffffL, b.getInt(40) & 0xffff_ffffL};
        long[] len = {b.getInt(32) & 0xffff_ffffL, b.getInt(44) & 0xffff_ffffL};
        for (int i = 0; i < 2; i++) {
            if (off[i] == 0) continue;
            String name = i == 0 ? "metadata" : "private data";
            if (off[i] >= length || length - off[i] < len[i])
                throw bad(name + " lies outside the file");
            // Each present block must start at the 4-byte-rounded end of the data before it. If
            // the compressed data ends at 1001, metadata must start at 1004.
            if (off[i] != round4(end)) throw bad(name + " does not follow the block before it");
            end = off[i] + len[i];
        }
        // After the last block only padding up to a 4-byte boundary may remain.
        if (round4(end) != round4(length)) throw bad("has data after its last block");
    }

    private static long round4(long v) { return (v + 3) & ~3L; }

    // ---- SFNT assembly -----------------------------------------------------

    private static byte[] sfnt(int flavor, int[] tag, byte[][] tab) {
        int n = tag.length;
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // The directory is sorted by tag as unsigned ints, which sorts them by byte value; tab
        // keeps directory order, and order maps between the two.
        Arrays.sort(order, (a, c) -> Integer.compareUnsigned(tag[a], tag[c]));
        long total = 12 + 16L * n;
        for (byte[] t : tab) total += (t.length + 3L) & ~3;
        if (total > MAX) throw bad("font unpacks to more than " + MAX + " bytes");
        byte[] out = new byte[(int) total];
        ByteBuffer o = ByteBuffer.wrap(out);
        // Binary-search fields. For 10 tables pow is 8, so searchRange is 128, entrySelector is 3
        // and rangeShift is 32.
        int pow = Integer.highestOneBit(n);
        o.putInt(0, flavor);
        o.putShort(4, (short) n);
        o.putShort(6, (short) (pow * 16));
        o.putShort(8, (short) Integer.numberOfTrailingZeros(pow));
        o.putShort(10, (short) (n * 16 - pow * 16));
        int at = 12 + 16 * n;
        for (int k = 0; k < n; k++) {
            int i = order[k];
            int rec = 12 + k * 16;
            byte[] t = tab[i];
            o.putInt(rec, tag[i]);
            o.putInt(rec + 4, checksum(t));
            // Each table starts on a 4-byte boundary. The array starts zeroed, so the padding
            // after each table is zero.
            o.putInt(rec + 8, at);
            o.putInt(rec + 12, t.length);
            System.arraycopy(t, 0, out, at, t.length);
            at += (t.length + 3) & ~3;
        }
        return out;
    }

    private static int checksum(byte[] t) {
        int s = 0;
        for (int i = 0; i < t.length; i += 4) {
            int v = 0;
            // Sums big-endian 32-bit words, treating a short last word as zero-padded; int
            // addition wraps modulo 2^32.
            for (int j = 0; j < 4; j++) v = (v << 8) | (i + j < t.length ? t[i + j] & 0xff : 0);
            s += v;
        }
        return s;
    }

    // ---- glyf/loca reconstruction -----------------------------------------

    private record Rebuilt(byte[] glyf, byte[] loca, int[] off, int indexFormat) {}

    private static Rebuilt glyf(byte[] d, int off, int len) {
        Buf h = new Buf(d, off, off + len);
        // Header: version, option flags, glyph count and loca format, then the sizes of seven
        // streams, which follow back to back.
        if (h.u16() != 0) throw bad("glyf transform version is not 0");
        int opt = h.u16();
        int ng = h.u16();
        int fmt = h.u16();
        if (fmt > 1) throw bad("glyf index format " + fmt);
        long[] sz = new long[7];
        long sum = 0;
        for (int i = 0; i < 7; i++) sum += sz[i] = h.u32();
        // The seven sizes are added in long and checked against the bytes left before any int
        // cast, so a huge size cannot wrap.
        if (sum > h.left()) throw bad("glyf streams are cut short");
        Buf[] s = new Buf[7];
        int at = h.p;
        for (int i = 0; i < 7; i++) {
            s[i] = new Buf(d, at, at + (int) sz[i]);
            at += (int) sz[i];
        }
        Buf contours = s[0], points = s[1], flags = s[2], glyph = s[3];
        Buf comp = s[4], bbox = s[5], instr = s[6];
        int bmLen = (ng + 31) >> 5 << 2;          // bitmap rounded up to whole 32-bit words
        // The box stream begins with one bit per glyph, most significant bit first; 33 glyphs give
        // (33+31)>>5<<2 = 8 bytes.
        byte[] bm = bbox.bytes(bmLen);
        // optionFlags bit 0 gives the overlapSimpleBitmap — drawn from the end of
        // the total stream, after everything the main streams hold.
        byte[] ov = (opt & 1) != 0 ? new Buf(d, at, off + len).bytes((ng + 7) >> 3) : null;

        Out gl = new Out();
        // locaOff records where each glyph starts in the rebuilt glyf, plus one end entry; hmtx
        // reuses it later.
        int[] locaOff = new int[ng + 1];
        for (int g = 0; g < ng; g++) {
            locaOff[g] = gl.n;
            // Contour counts are signed 16-bit: 0 means an empty glyph, a positive count a simple
            // glyph, and -1 a composite.
            int nc = (short) contours.u16();
            boolean hasBox = (bm[g >> 3] & (0x80 >> (g & 7))) != 0;
            if (nc == 0) {
                if (hasBox) throw bad("an empty glyph has a bounding box");
                continue; // no glyph data at all
            }
            if (nc > 0) {
                // Each contour reads at least one byte from the point stream, so more contours
                // than bytes left cannot be valid.
                if (nc > points.left()) throw bad("data is cut short");
                int[] end = new int[nc];
                int total = 0;
                for (int c = 0; c < nc; c++) {
                    total += points.u255();
                    // Point counts add up into end indexes, so counts 3 and 4 give end points 2
                    // and 6. Each point needs one flag byte.
                    if (total > flags.left() + 0L) throw bad("a glyph has more points than flags");
                    end[c] = total - 1;
                }
                byte[] fl = flags.bytes(total);
                int[] xs = new int[total], ys = new int[total];
                int x = 0, y = 0;
                for (int i = 0; i < total; i++) {
                    // The low seven flag bits pick how many glyph-stream bytes hold the delta and
                    // how large it is. Bit 0, and for dy bit 1, gives the sign through sign().
                    int f = fl[i] & 0x7f, dx, dy;
                    if (f < 10) { dx = 0; dy = sign(f, ((f & 14) << 8 >> 1) + glyph.u8()); }
                    else if (f < 20) { dx = sign(f, (((f - 10) & 14) << 8 >> 1) + glyph.u8()); dy = 0; }
                    else if (f < 84) {
                        int b0 = f - 20, b1 = glyph.u8();
                        dx = sign(f, 1 + (b0 & 0x30) + (b1 >> 4));
                        dy = sign(f >> 1, 1 + ((b0 & 0x0c) << 2) + (b1 & 0x0f));
                    } else if (f < 120) {
                        int b0 = f - 84;
                        dx = sign(f, 1 + (b0 / 12 << 8) + glyph.u8());
                        dy = sign(f >> 1, 1 + (b0 % 12 >> 2 << 8) + glyph.u8());
                    } else if (f < 124) {
                        int b0 = glyph.u8(), b1 = glyph.u8(), b2 = glyph.u8();
                        dx = sign(f, (b0 << 4) + (b1 >> 4));
                        dy = sign(f >> 1, ((b1 & 0x0f) << 8) + b2);
                    } else {
                        dx = sign(f, glyph.u16());
                        dy = sign(f >> 1, glyph.u16());
                    }
                    // Deltas add up into absolute coordinates starting from 0,0; these serve the
                    // box computation and the re-encoding below.
                    xs[i] = x += dx;
                    ys[i] = y += dy;
                }
                // The instruction length comes from the glyph stream, but the instruction bytes
                // come from the instruction stream.
                int il = glyph.u255();
                byte[] ins = instr.bytes(il);

                // Simple glyph layout: contour count, box, end points, instruction length and
                // bytes, flags, x deltas, y deltas.
                gl.u16(nc);
                if (hasBox) {
                    for (int i = 0; i < 4; i++) gl.u16(bbox.u16());
                } else {
                    // The bitmap is authoritative: a glyph without one gets its
                    // bounding box computed from its points, not read from the box stream.
                    int x0 = 0, x1 = 0, y0 = 0, y1 = 0;
                    if (total > 0) { x0 = x1 = xs[0]; y0 = y1 = ys[0]; }
                    for (int i = 1; i < total; i++) {
                        x0 = Math.min(x0, xs[i]); x1 = Math.max(x1, xs[i]);
                        y0 = Math.min(y0, ys[i]); y1 = Math.max(y1, ys[i]);
                    }
                    gl.u16(x0); gl.u16(y0); gl.u16(x1); gl.u16(y1);
                }
                for (int e : end) gl.u16(e);
                gl.u16(il);
                gl.raw(ins);
                boolean overlap = ov != null && (ov[g >> 3] & (0x80 >> (g & 7))) != 0;
                // Re-serialise without the repeat flag: one flag byte per point.
                int px = 0, py = 0;
                for (int i = 0; i < total; i++) {
                    int dx = xs[i] - px, dy = ys[i] - py;
                    // A clear top bit in the WOFF2 flag means the point is on the curve, which is
                    // bit 0 in glyf.
                    int f = (fl[i] & 0x80) == 0 ? 1 : 0;
                    // A zero delta sets only the same bit and writes nothing. A short delta is
                    // written as its magnitude, with the sign in bit 4 (bit 5 for y). Otherwise no
                    // bits are set and two signed bytes follow. For example dx = -5 gives 0x02 and
                    // the byte 5.
                    f |= dx == 0 ? 0x10 : (Math.abs(dx) < 256 ? 0x02 | (dx > 0 ? 0x10 : 0) : 0);
                    f |= dy == 0 ? 0x20 : (Math.abs(dy) < 256 ? 0x04 | (dy > 0 ? 0x20 : 0) : 0);
                    if (i == 0 && overlap) f |= 0x40; // OVERLAP_SIMPLE
                    gl.u8(f);
                    px = xs[i]; py = ys[i];
                }
                px = 0;
                for (int i = 0; i < total; i++) {
                    int dx = xs[i] - px;
                    // Writes what the flags promised: nothing for zero, one unsigned magnitude
                    // byte below 256, and otherwise a signed 16-bit value.
                    if (dx != 0) { if (Math.abs(dx) < 256) gl.u8(Math.abs(dx)); else gl.u16(dx); }
                    px = xs[i];
                }
                py = 0;
                for (int i = 0; i < total; i++) {
                    int dy = ys[i] - py;
                    if (dy != 0) { if (Math.abs(dy) < 256) gl.u8(Math.abs(dy)); else gl.u16(dy); }
                    py = ys[i];
                }
            } else {
                if (nc != -1) throw bad("glyph " + g + " has " + nc + " contours");
                if (!hasBox) throw bad("a composite glyph has no bounding box");
                // Composites always take their box from the box stream, because points are not
                // available to compute one.
                gl.u16(0xffff);
                for (int i = 0; i < 4; i++) gl.u16(bbox.u16());
                boolean more = true, hasIns = false;
                while (more) {
                    int f = comp.u16(), gi = comp.u16();
                    gl.u16(f);
                    gl.u16(gi);
                    // Component size: bit 0 picks 16-bit arguments over bytes. Bits 3, 6 and 7 add
                    // a 2-, 4- or 8-byte transform. Bit 5 means more components follow.
                    int arg = (f & 1) != 0 ? 4 : 2;
                    int scale = (f & 8) != 0 ? 2 : (f & 64) != 0 ? 4 : (f & 128) != 0 ? 8 : 0;
                    gl.raw(comp.bytes(arg + scale));
                    more = (f & 32) != 0;
                    hasIns |= (f & 0x100) != 0; // WE_HAVE_INSTRUCTIONS
                }
                // If any component sets the instructions flag, one instruction block follows the
                // last component.
                if (hasIns) {
                    int il = glyph.u255();
                    gl.u16(il);
                    gl.raw(instr.bytes(il));
                }
            }
            gl.pad4();
            // Every glyph, simple or composite, is padded to the next 4-byte
            // boundary — short-format loca stores offset / 2.
        }
        // The end entry makes the length of glyph g equal to locaOff[g+1] - locaOff[g]; empty
        // glyphs have length zero.
        locaOff[ng] = gl.n;

        Out lo = new Out();
        for (int o : locaOff) {
            if (fmt == 0) {
                // Short loca stores half the offset. Each glyph is padded to 4 bytes, so every
                // offset is even.
                if (o / 2 > 0xffff) throw bad("glyf is too large for short loca offsets");
                lo.u16(o / 2);
            } else {
                lo.u16(o >>> 16);
                lo.u16(o);
            }
        }
        return new Rebuilt(gl.done(), lo.done(), locaOff, fmt);
    }

    /**
     * A set bit 0 keeps v positive; callers shift the flag right by one to use bit 1 for y.
     */
    private static int sign(int flag, int v) { return (flag & 1) != 0 ? v : -v; }

    private static byte[] hmtx(byte[] d, int off, int len, int nH, int ng, byte[] glyf, int[] locaOff) {
        Buf b = new Buf(d, off, off + len);
        int fl = b.u8();
        // Only bits 0 and 1 are defined. Bit 0 drops side bearings for glyphs that have their own
        // advance, and bit 1 drops them for the rest.
        if ((fl & 0xfc) != 0) throw bad("hmtx transform uses reserved flags");
        // Advances exist for only the first nH glyphs, so nH must be between 1 and the glyph
        // count, and locaOff must cover exactly ng glyphs.
        if (nH == 0 || nH > ng || locaOff.length != ng + 1) throw bad("hmtx glyph counts do not agree");
        int[] adv = new int[nH], lsb = new int[ng];
        for (int i = 0; i < nH; i++) adv[i] = b.u16();
        for (int i = 0; i < ng; i++) {
            boolean omitted = i < nH ? (fl & 1) != 0 : (fl & 2) != 0;
            if (!omitted) lsb[i] = b.u16();
            else {
                int a = locaOff[i];
                // A dropped side bearing is taken as the glyph's xMin, the signed 16-bit value at
                // bytes 2–3 of its glyf entry. Glyphs shorter than the 10-byte header, such as
                // empty ones, get 0.
                lsb[i] = locaOff[i + 1] - a >= 10 ? (short) (((glyf[a + 2] & 0xff) << 8) | (glyf[a + 3] & 0xff)) : 0;
            }
        }
        Out o = new Out();
        // Output: advance and side bearing pairs for the first nH glyphs, then side bearings alone
        // for the rest.
        for (int i = 0; i < ng; i++) {
            if (i < nH) o.u16(adv[i]);
            o.u16(lsb[i]);
        }
        return o.done();
    }
}
