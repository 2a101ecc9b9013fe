/*
 * Reads the variation tables of an OpenType font out of one shared ByteBuffer and answers delta
 * queries at a chosen design-space position. read() validates table offsets once and keeps
 * absolute offsets in final fields, so later queries do few bounds checks. normalize() turns user
 * axis values into per-axis 2.14 integers, and that array is the coordinate argument of
 * glyphDeltas, advanceDelta and metricDelta. Outline deltas flow from glyphDeltas through decode,
 * readPoints, readDeltas and iup, while HVAR and MVAR deltas go through Store.delta and its region
 * scalars. All reads use absolute ByteBuffer offsets, so no call depends on or moves the buffer's
 * position.
 */
package dev.calbevel.armaweave.font;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reader for the OpenType font-variations tables: fvar (axes and named instances), avar (the
 * normalized-coordinate remap), gvar (per-glyph outline deltas) and HVAR/MVAR (advance and
 * metric deltas). Queries take normalized 2.14 coordinates as produced by {@link #normalize}.
 */
public final class Variations {

    /**
     * The min, def and max values are 16.16 fixed-point values from fvar converted to float, and
     * bit 0 of flags marks a hidden axis.
     */
    public record Axis(String tag, float min, float def, float max, int flags, int nameId) {
        public boolean hidden() {
            return (flags & 1) != 0;
        }
    }

    /**
     * The coords are user-space values, one per axis in axes() order, so they must go through
     * normalize (keyed by tag) before any delta query.
     */
    public record Named(int nameId, float[] coords) {}

    private static final int NO_VALUE = 0x80000000;

    private final ByteBuffer d;
    private final List<Axis> axes;
    private final List<Named> named;
    /**
     * Holds one flat [from0, to0, from1, to1, ...] array per axis in normalized units, and is null
     * when avar is absent or was rejected.
     */
    private final float[][] avar;
    /**
     * The gvar offsets are absolute in d, with gvarLen 0 meaning no gvar; per-glyph offsets are
     * relative to arrayAt, and the shared tuples at sharedAt hold sharedCount rows of axis-count
     * 2.14 values.
     */
    private final int glyphCount, gvarAt, gvarLen, sharedAt, sharedCount, arrayAt;
    /**
     * When this is false, glyph offsets are u16 values stored halved and doubled on read; when
     * true, they are u32 byte offsets.
     */
    private final boolean longOffsets;
    private final Store hvarStore;
    /**
     * This is the absolute offset of HVAR's advance delta-set index map, and 0 means glyph ids map
     * directly to inner indices in outer set 0.
     */
    private final int hvarAdvMap;
    private final Store mvarStore;
    /**
     * Maps an MVAR value tag to its {outer, inner} delta-set index pair.
     */
    private final Map<String, int[]> mvarRecords;

    private Variations(ByteBuffer d, List<Axis> axes, List<Named> named, float[][] avar, int glyphCount, int gvarAt,
            int gvarLen, int sharedAt, int sharedCount, int arrayAt, boolean longOffsets, Store hvarStore,
            int hvarAdvMap, Store mvarStore, Map<String, int[]> mvarRecords) {
        this.d = d;
        this.axes = axes;
        this.named = named;
        this.avar = avar;
        this.glyphCount = glyphCount;
        this.gvarAt = gvarAt;
        this.gvarLen = gvarLen;
        this.sharedAt = sharedAt;
        this.sharedCount = sharedCount;
        this.arrayAt = arrayAt;
        this.longOffsets = longOffsets;
        this.hvarStore = hvarStore;
        this.hvarAdvMap = hvarAdvMap;
        this.mvarStore = mvarStore;
        this.mvarRecords = mvarRecords;
    }

    /**
     * Parses the variation tables. Returns null when the font isn't variable. Every offset and
     * count is checked against its table bounds; a malformed variation table is rejected, not
     * trusted.
     */
    public static Variations read(ByteBuffer d, Map<String, int[]> tables, int glyphCount) {
        // The tables map holds a tag -> {offset, length} pair, both in bytes from the start of d.
        int[] fvar = tables.get("fvar");
        if (fvar == null) return null;
        try {
            var axes = new ArrayList<Axis>();
            var named = new ArrayList<Named>();
            if (!readFvar(d, fvar, axes, named)) return null;

            int gvarAt = 0, gvarLen = 0, sharedAt = 0, sharedN = 0, arrayAt = 0;
            boolean longOffsets = false;
            int[] gvar = tables.get("gvar");
            if (gvar != null) {
                gvarAt = gvar[0];
                gvarLen = gvar[1];
                // A gvar whose version, axis count or glyph count disagrees with fvar makes the
                // whole font non-variable, not just its outlines.
                if (gvarLen < 20
                        || u16(d, gvarAt) != 1
                        || u16(d, gvarAt + 4) != axes.size()
                        || u16(d, gvarAt + 12) != glyphCount) return null;
                sharedN = u16(d, gvarAt + 6);
                // The shared-tuples offset is a u32 relative to gvar, masked and kept as a long so
                // a high bit doesn't turn it negative.
                long shared = d.getInt(gvarAt + 8) & 0xFFFFFFFFL;
                longOffsets = (u16(d, gvarAt + 14) & 1) != 0;
                long arr = d.getInt(gvarAt + 16) & 0xFFFFFFFFL;
                // The offsets table holds glyphCount + 1 entries after the 20-byte header; for
                // example, 100 glyphs with short offsets need 20 + 101 * 2 = 222 bytes.
                long offsetsEnd = 20L + (glyphCount + 1L) * (longOffsets ? 4 : 2);
                if (offsetsEnd > gvarLen
                        || arr > gvarLen
                        || sharedN * (long) axes.size() * 2 + shared > gvarLen)
                    return null;
                sharedAt = gvarAt + (int) shared;
                arrayAt = gvarAt + (int) arr;
                long prev = 0;
                // Checking every offset here lets glyphDeltas trust that o0 <= o1 and that both
                // stay inside gvar without scanning again.
                for (int g = 0; g <= glyphCount; g++) { // offsets must be ascending and in bounds
                    long o = longOffsets ? d.getInt(gvarAt + 20 + g * 4) & 0xFFFFFFFFL : u16(d, gvarAt + 20 + g * 2) * 2L;
                    if (o < prev || arr + o > gvarLen) return null;
                    prev = o;
                }
            }

            // The metric tables are independently optional: a malformed table merely disables its own
            // contribution rather than discarding the outline variation data read above.
            float[][] avar = null;
            Store hvar = null, mvar = null;
            int hvarAdvMap = 0;
            // The empty default lets metricDelta look up tags without a null check.
            Map<String, int[]> mvarRecords = Map.of();
            try {
                var t = tables.get("avar");
                // If readAvar throws on an axis-count mismatch or an overrun, only avar is
                // dropped, and normalize then skips the remap.
                if (t != null) avar = readAvar(d, t, axes.size());
            } catch (RuntimeException ignored) {
                avar = null;
            }
            try {
                int[] t = tables.get("HVAR");
                if (t != null && u16(d, t[0]) == 1) {
                    // The item variation store offset sits at +4, relative to HVAR's start;
                    // Store.read checks the store against HVAR's own bounds.
                    hvar = Store.read(d, t[0], t[1], t[0] + d.getInt(t[0] + 4), axes.size());
                    // The advance-width mapping offset sits at +8, and 0 means the implicit
                    // glyph-id mapping.
                    int m = d.getInt(t[0] + 8);
                    if (m != 0) {
                        hvarAdvMap = t[0] + m;
                        // checkMap verifies only the map's format and size, which is what mapped()
                        // relies on to read entries unchecked.
                        checkMap(d, hvarAdvMap, t[0] + t[1]);
                    }
                }
            } catch (RuntimeException ignored) {
                hvar = null;
                hvarAdvMap = 0;
            }
            try {
                int[] t = tables.get("MVAR");
                if (t != null && u16(d, t[0]) == 1) {
                    // The MVAR header gives the value record size at +6, the record count at +8
                    // and the store offset at +10, and the records begin at +12.
                    int size = u16(d, t[0] + 6), count = u16(d, t[0] + 8), store = u16(d, t[0] + 10);
                    // Each record needs at least 8 bytes (a 4-byte tag plus two u16 indices); for
                    // example, 3 records of 8 bytes need 12 + 24 = 36 bytes.
                    if (size >= 8 && 12L + (long) count * size <= t[1] && store != 0) {
                        mvar = Store.read(d, t[0], t[1], t[0] + store, axes.size());
                        mvarRecords = new HashMap<>();
                        for (int i = 0; i < count; i++) {
                            int r = t[0] + 12 + i * size;
                            // A repeated tag overwrites the earlier record with the later one.
                            mvarRecords.put(tag(d, r), new int[] {u16(d, r + 4), u16(d, r + 6)});
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                mvar = null;
                mvarRecords = Map.of();
            }

            // The copied lists are unmodifiable, so the lists returned by axes() and named() can't
            // be changed by callers.
            return new Variations(d, List.copyOf(axes), List.copyOf(named), avar, glyphCount,
                    gvarAt, gvarLen, sharedAt, sharedN, arrayAt, longOffsets,
                    hvar, hvarAdvMap, mvar, mvarRecords);
        } catch (RuntimeException ignored) {
            return null; // any out-of-bounds read rejects the tables as a unit
        }
    }

    private static boolean readFvar(ByteBuffer d, int[] t, List<Axis> axes, List<Named> named) {
        int at = t[0], len = t[1];
        if (len < 16 || u16(d, at) != 1) return false;
        // The axes array offset (relative to fvar) is at +4, then the axis count at +8, the axis
        // record size at +10, the instance count at +12 and the instance record size at +14.
        int off = u16(d, at + 4), count = u16(d, at + 8), size = u16(d, at + 10);
        int inst = u16(d, at + 12), isize = u16(d, at + 14);
        // An axis record needs 20 bytes: a 4-byte tag, three 16.16 values, flags and a name id.
        if (count == 0 || size < 20 || off + (long) count * size > len) return false;
        for (int i = 0; i < count; i++) {
            int a = at + off + i * size;
            // The 16.16 conversion divides by 65536, so 0x01900000 becomes 400.0.
            float min = d.getInt(a + 4) / 65536f, def = d.getInt(a + 8) / 65536f, max = d.getInt(a + 12) / 65536f;
            if (!(min <= def && def <= max)) return false; // the axis range must contain the default
            axes.add(new Axis(tag(d, a), min, def, max, u16(d, a + 16), u16(d, a + 18)));
        }
        long base = off + (long) count * size;
        // Instances are read directly after the axis records, each holding two u16 fields and then
        // one 16.16 coordinate per axis; if they don't fit, they are dropped while the axes are
        // still accepted.
        if (isize >= 4 + count * 4 && base + (long) inst * isize <= len) {
            for (int i = 0; i < inst; i++) {
                int a = at + (int) base + i * isize;
                float[] c = new float[count];
                for (int k = 0; k < count; k++) c[k] = d.getInt(a + 4 + k * 4) / 65536f;
                named.add(new Named(u16(d, a), c));
            }
        }
        return true;
    }

    private static float[][] readAvar(ByteBuffer d, int[] t, int axisCount) {
        int at = t[0];
        // Maps are parsed for every major version >= 1.
        if (u16(d, at) < 1 || u16(d, at + 6) != axisCount) throw new IllegalArgumentException("avar");
        var out = new float[axisCount][];
        // Segment maps start at +8, each a u16 pair count followed by pairs of 2.14 from/to
        // values.
        int p = at + 8;
        for (int a = 0; a < axisCount; a++) {
            int n = u16(d, p);
            if (p + 2 + n * 4L > at + t[1]) throw new IllegalArgumentException("avar");
            float[] m = new float[n * 2];
            for (int i = 0; i < n; i++) {
                // In 2.14 form 16384 is 1.0, so -8192 reads as -0.5.
                m[i * 2] = d.getShort(p + 2 + i * 4) / 16384f;
                m[i * 2 + 1] = d.getShort(p + 4 + i * 4) / 16384f;
            }
            out[a] = m;
            p += 2 + n * 4;
        }
        return out;
    }

    private static void checkMap(ByteBuffer d, int at, int end) {
        // Bits 4-5 of the entry format give the entry byte size minus one, and the low nibble
        // gives the inner-index bit count minus one.
        int format = d.get(at) & 0xFF, entry = d.get(at + 1) & 0xFF;
        long count = format == 0 ? u16(d, at + 2) : d.getInt(at + 2) & 0xFFFFFFFFL;
        int hdr = format == 0 ? 4 : 6;
        // For example, format 0 with entry 0x1F has 2-byte entries, so a count of 10 needs 4 + 20
        // = 24 bytes before the end.
        if (format > 1 || at + hdr + count * (((entry >> 4) & 3) + 1) > end)
            throw new IllegalArgumentException("map");
    }

    public List<Axis> axes() {
        return axes;
    }

    public List<Named> named() {
        return named;
    }

    public boolean hasOutlines() {
        // Returns true only when a gvar table was accepted, since gvarLen stays 0 otherwise.
        return gvarLen > 0;
    }

    /**
     * Converts user-space axis values (tag -> value) to normalized 2.14 coordinates: clamp to
     * the axis range, map onto [-1,1] around the default, then remap through avar's segment map.
     * Unknown tags are ignored and unset axes stay at default (normalized 0).
     */
    public int[] normalize(Map<String, Float> values) {
        var out = new int[axes.size()];
        for (int i = 0; i < out.length; i++) {
            var a = axes.get(i);
            Float want = values.get(a.tag());
            // Missing tags take the default and given values are clamped into [min, max].
            float v = want == null ? a.def() : Math.max(a.min(), Math.min(a.max(), want));
            float n;
            // Testing for the default first gives exactly 0 and avoids dividing 0 by 0 when min,
            // def and max coincide. For example, a wght axis of 100/400/900 at 650 gives (650 -
            // 400) / 500 = 0.5, which rounds to 8192.
            if (v == a.def()) n = 0;
            else if (v < a.def()) n = (v - a.def()) / (a.def() - a.min());
            else n = (v - a.def()) / (a.max() - a.def());
            if (avar != null) n = segment(avar[i], n);
            // A second clamp is needed because an avar map may push the value outside [-1, 1].
            out[i] = Math.round(Math.max(-1, Math.min(1, n)) * 16384);
        }
        return out;
    }

    /**
     * Piecewise-linear avar remap over [in,out] pairs: finds the bounding input pair and
     * interpolates between its outputs; values outside the map keep the nearest end's offset.
     */
    private static float segment(float[] m, float v) {
        int n = m.length / 2;
        // A map with fewer than two pairs leaves the value unchanged.
        if (n < 2) return v;
        // Below the first input the value shifts by the first pair's output minus its input.
        if (v <= m[0]) return v - m[0] + m[1];
        for (int i = 1; i < n; i++)
            if (v <= m[i * 2]) {
                // With the map {-1,-1, 0,0, 0.5,0.8, 1,1} and v = 0.25, the loop stops at the pair
                // whose input is 0.5 and gives 0 + 0.8 * 0.25 / 0.5 = 0.4.
                float f0 = m[i * 2 - 2], f1 = m[i * 2];
                // Equal neighbouring inputs would divide by zero, so the earlier output is
                // returned instead.
                if (f1 == f0) return m[i * 2 - 1];
                return m[i * 2 - 1] + (m[i * 2 + 1] - m[i * 2 - 1]) * (v - f0) / (f1 - f0);
            }
        return v - m[n * 2 - 2] + m[n * 2 - 1]; // beyond the last pair the offset carries through
    }

    /**
     * Per-glyph advance delta (design units) for normalized coords, from HVAR or else from the
     * gvar phantom points; 0 when neither applies.
     */
    public float advanceDelta(int glyph, int[] c, int points) {
        if (hvarStore != null) {
            int outer = 0, inner = glyph;
            if (hvarAdvMap != 0) {
                int idx = mapped(hvarAdvMap, glyph);
                // The low nibble of the entry format plus one is the inner bit count; with 4 bits,
                // index 0x25 splits into outer 2 and inner 5.
                int bits = (d.get(hvarAdvMap + 1) & 0xF) + 1;
                outer = idx >>> bits;
                inner = idx & ((1 << bits) - 1);
            }
            // Whenever HVAR parsed, it alone decides the answer, even a 0, and gvar is never
            // consulted.
            return hvarStore.delta(outer, inner, c);
        }
        if (gvarLen == 0) return 0;
        // Fallback: phantom-point deltas from the glyph's gvar data.
        var dl = glyphDeltas(glyph, c, points, null, null, null);
        return dl == null ? 0 : dl[0][points + 1] - dl[0][points];
    }

    /** MVAR delta for a metric tag ("hasc", "hdsc", ...) in design units; 0 if the tag or store is absent. */
    public float metricDelta(String tag, int[] c) {
        var r = mvarRecords.get(tag);
        // The stored pair is {outer, inner} and goes straight to the MVAR store, whose index
        // checks turn bad pairs into 0.
        return r == null || mvarStore == null ? 0 : mvarStore.delta(r[0], r[1], c);
    }

    private int mapped(int at, int glyph) {
        int format = d.get(at) & 0xFF, entry = d.get(at + 1) & 0xFF;
        int size = ((entry >> 4) & 3) + 1;
        long count = format == 0 ? u16(d, at + 2) : d.getInt(at + 2) & 0xFFFFFFFFL;
        if (count == 0) return 0;
        // For example, with a count of 5, glyph 9 reads entry 4.
        long i = Math.min(glyph, count - 1); // glyphs beyond the map reuse the last entry
        int p = at + (format == 0 ? 4 : 6) + (int) i * size;
        int v = 0;
        // Each entry is 1 to 4 bytes assembled big-endian into one index.
        for (int k = 0; k < size; k++) v = v << 8 | (d.get(p + k) & 0xFF);
        return v;
    }

    /**
     * Interpolated gvar deltas for a glyph at normalized coords, as {dx, dy} over its points plus
     * four phantom points; untouched points are inferred when contour ends are given. Null when
     * the glyph has no applicable variation data.
     */
    public float[][] glyphDeltas(int glyph, int[] c, int points, int[] endPts, float[] xs, float[] ys) {
        // c must hold one value per axis in axes() order, and points counts outline points without
        // phantoms. xs and ys are read only when endPts is given.
        if (gvarLen == 0 || glyph < 0 || glyph >= glyphCount) return null;
        try {
            long o0 = longOffsets ? d.getInt(gvarAt + 20 + glyph * 4) & 0xFFFFFFFFL : u16(d, gvarAt + 20 + glyph * 2) * 2L;
            long o1 = longOffsets ? d.getInt(gvarAt + 24 + glyph * 4) & 0xFFFFFFFFL : u16(d, gvarAt + 22 + glyph * 2) * 2L;
            // Equal offsets mean the glyph has no variation data.
            if (o1 <= o0) return null; // no tuples
            int at = arrayAt + (int) o0, end = arrayAt + (int) o1;
            if (end > gvarAt + gvarLen) return null;
            return decode(at, end, c, points, endPts, xs, ys);
        } catch (RuntimeException bounds) {
            return null; // a malformed gvar must not disturb the static outline
        }
    }

    private float[][] decode(int at, int end, int[] c, int points, int[] endPts, float[] xs, float[] ys) {
        int axisCount = axes.size();
        // The high bit of the tuple count flags shared point numbers and the low 12 bits hold the
        // count; the data offset is relative to this glyph's data.
        int tupleCount = u16(d, at);
        int dataAt = at + u16(d, at + 2);
        boolean sharedPoints = (tupleCount & 0x8000) != 0;
        tupleCount &= 0x0FFF;
        if (dataAt > end) throw new IllegalArgumentException("gvar data offset");
        // For example, a 10-point glyph gets 14 delta slots.
        int total = points + 4; // tuple deltas cover the phantom points too

        float[] dx = null, dy = null;
        int h = at + 4;
        // A one-element array is used so readPoints can advance the caller's data cursor.
        int[] pos = {dataAt};
        int[] sharedIdx = null;
        // Shared point numbers come first in the data, before any tuple's own data.
        if (sharedPoints) sharedIdx = readPoints(pos, end);

        for (int t = 0; t < tupleCount; t++) {
            int size = u16(d, h);
            int index = u16(d, h + 2);
            h += 4;
            float[] peak = new float[axisCount], lo = new float[axisCount], hi = new float[axisCount];
            // Flag 0x8000 means the peak is embedded after the header; otherwise the low 12 bits
            // select a row of the shared tuples.
            if ((index & 0x8000) != 0) {
                for (int a = 0; a < axisCount; a++) peak[a] = d.getShort(h + a * 2) / 16384f;
                h += axisCount * 2;
            } else {
                int s = index & 0x0FFF;
                if (s >= sharedCount) throw new IllegalArgumentException("shared tuple");
                for (int a = 0; a < axisCount; a++) peak[a] = d.getShort(sharedAt + (s * axisCount + a) * 2) / 16384f;
            }
            // Flag 0x4000 adds explicit start and end tuples after the peak.
            if ((index & 0x4000) != 0) {
                for (int a = 0; a < axisCount; a++) lo[a] = d.getShort(h + a * 2) / 16384f;
                for (int a = 0; a < axisCount; a++) hi[a] = d.getShort(h + axisCount * 2 + a * 2) / 16384f;
                h += axisCount * 4;
            } else for (int a = 0; a < axisCount; a++) {
                lo[a] = Math.min(0, peak[a]);
                hi[a] = Math.max(0, peak[a]);
            }

            // size is the byte length of this tuple's data, which is how the cursor finds the next
            // tuple even when data is skipped.
            int tupleEnd = pos[0] + size;
            if (tupleEnd > end) throw new IllegalArgumentException("tuple data");
            float scalar = 1;
            // The scalar is the product of per-axis factors; with peak 1, region [0, 1] and
            // coordinate 0.5 the factor is 0.5, and two such axes give 0.25. The loop stops once
            // it reaches 0.
            for (int a = 0; a < axisCount && scalar != 0; a++) {
                float cv = c[a] / 16384f, p = peak[a];
                if (p == 0 || cv == p) continue; // scalar factor 1
                // A coordinate of 0 on an axis whose peak is nonzero switches the whole tuple off.
                if (cv == 0 || cv < lo[a] || cv > hi[a]) scalar = 0;
                else scalar *= cv < p ? (cv - lo[a]) / (p - lo[a]) : (hi[a] - cv) / (hi[a] - p);
            }

            int[] idx = sharedIdx;
            // A separate cursor reads private points and deltas, so pos moves only to tupleEnd.
            int[] p2 = {pos[0]};
            if ((index & 0x2000) != 0) idx = readPoints(p2, tupleEnd);
            if (scalar == 0) { pos[0] = tupleEnd; continue; } // tuple doesn't apply; skip its data
            int n = idx == null ? total : idx.length;
            // All n x deltas come first, then all n y deltas.
            float[] tx = readDeltas(p2, tupleEnd, n), ty = readDeltas(p2, tupleEnd, n);
            // The arrays are allocated lazily so a glyph whose tuples all have scalar 0 returns
            // null rather than zeros.
            if (dx == null) {
                dx = new float[total];
                dy = new float[total];
            }
            // A null point list means the deltas cover every point, phantom points included.
            if (idx == null) for (int i = 0; i < total; i++) {
                dx[i] += tx[i] * scalar;
                dy[i] += ty[i] * scalar;
            }
            else {
                // Scratch arrays are rebuilt per tuple so IUP infers only from this tuple's
                // explicit deltas, before scaling.
                var ux = new float[total];
                var uy = new float[total];
                var touched = new boolean[total];
                for (int i = 0; i < n; i++) {
                    if (idx[i] >= total) throw new IllegalArgumentException("point number");
                    ux[idx[i]] = tx[i];
                    uy[idx[i]] = ty[i];
                    touched[idx[i]] = true;
                }
                // Without contour ends, untouched points keep a delta of 0.
                if (endPts != null) iup(endPts, xs, ux, touched);
                if (endPts != null) iup(endPts, ys, uy, touched);
                for (int i = 0; i < total; i++) {
                    dx[i] += ux[i] * scalar;
                    dy[i] += uy[i] * scalar;
                }
            }
            // Jumping to the declared size, rather than to the bytes actually read, keeps later
            // tuples aligned.
            pos[0] = tupleEnd;
        }
        return dx == null ? null : new float[][] {dx, dy};
    }

    /**
     * Infers the deltas the tuple omitted (IUP) along one axis over each contour, so untouched
     * points follow their touched neighbours.
     */
    static void iup(int[] endPts, float[] coord, float[] delta, boolean[] touched) {
        int first = 0;
        for (int end : endPts) {
            // Each contour spans first to end inclusive, which requires endPts to be ascending.
            int last = end, count = 0, firstTouched = -1;
            for (int i = first; i <= last; i++) if (touched[i]) {
                count++;
                if (firstTouched < 0) firstTouched = i;
            }
            // When a single point is touched, the whole contour moves by its delta.
            if (count == 1) {
                for (int i = first; i <= last; i++) if (!touched[i]) delta[i] = delta[firstTouched];
            } else if (count > 1) {
                int prev = firstTouched;
                // Running to last + 1 adds a final segment from the last touched point back to
                // firstTouched. For example, with contour 0..5 and touched points 1 and 4, the
                // pair (1, 4) fills 2 and 3, then the wrapped pair (4, 1) fills 5 and 0.
                for (int i = firstTouched + 1; i <= last + 1; i++) {
                    int cur = i <= last ? i : firstTouched; // wrap to close the contour
                    if (i > last || touched[i]) {
                        interpolate(coord, delta, first, last, prev, cur);
                        prev = cur;
                    }
                }
            }
            first = last + 1;
        }
    }

    private static void interpolate(float[] coord, float[] delta, int first, int last, int a, int b) {
        // a and b are touched neighbours, and every point strictly between them in contour order,
        // wrapping from last to first, gets a new delta.
        float c1 = coord[a], c2 = coord[b], d1 = delta[a], d2 = delta[b];
        // The swap orders the endpoints so c1 <= c2 for the range test.
        if (c1 > c2) {
            float t = c1;
            c1 = c2;
            c2 = t;
            t = d1;
            d1 = d2;
            d2 = t;
        }
        if (c1 == c2) {
            // When both points share a coordinate, equal deltas are copied and unequal ones give
            // 0.
            float v = d1 == d2 ? d1 : 0f;
            for (int p = a == last ? first : a + 1; p != b; p = p == last ? first : p + 1) delta[p] = v;
            return;
        }
        for (int p = a == last ? first : a + 1; p != b; p = p == last ? first : p + 1) {
            float x = coord[p];
            // Points outside the range take the nearer endpoint's delta and points inside are
            // linear; with c1 = 100, d1 = 10, c2 = 200, d2 = 30, an x of 150 gets 20.
            delta[p] = x <= c1 ? d1 : x >= c2 ? d2 : d1 + (d2 - d1) * (x - c1) / (c2 - c1);
        }
    }

    /** Point-number list; null = all points (cumulative u8/u16 numbers, runs). */
    private int[] readPoints(int[] pos, int end) {
        int p = pos[0];
        int n = d.get(p++) & 0xFF;
        // A set high bit makes the count 15 bits over two bytes, so 0x81 0x02 reads as 258.
        if ((n & 0x80) != 0) n = (n & 0x7F) << 8 | (d.get(p++) & 0xFF);
        // A count of 0 means all points, returned as null.
        if (n == 0) {
            pos[0] = p;
            return null;
        }
        var out = new int[n];
        int i = 0, last = 0;
        while (i < n) {
            int control = d.get(p++) & 0xFF;
            // The low 7 bits plus one give the run length, and the high bit selects u16 values
            // instead of bytes.
            int run = (control & 0x7F) + 1;
            boolean words = (control & 0x80) != 0;
            for (int k = 0; k < run && i < n; k++) {
                int v = words ? u16(d, p) : d.get(p++) & 0xFF;
                if (words) p += 2;
                // Numbers are stored as differences, so the values 3, 2, 5 decode to points 3, 5,
                // 10.
                last += v;
                out[i++] = last;
            }
            // The end is checked once per run, after its values are read.
            if (p > end) throw new IllegalArgumentException("points");
        }
        pos[0] = p;
        return out;
    }

    private float[] readDeltas(int[] pos, int end, int n) {
        var out = new float[n];
        int p = pos[0];
        for (int i = 0; i < n; ) {
            int control = d.get(p++) & 0xFF;
            // In the control byte, 0x80 marks a run of zeros, 0x40 a run of signed 16-bit values,
            // and otherwise signed bytes; the low 6 bits plus one give the run length.
            int run = (control & 0x3F) + 1;
            for (int k = 0; k < run; k++) {
                if (i >= n) throw new IllegalArgumentException("deltas"); // a run may not exceed the delta count
                if ((control & 0x80) != 0) {
                    out[i++] = 0;
                } else if ((control & 0x40) != 0) {
                    out[i++] = d.getShort(p);
                    p += 2;
                } else {
                    out[i++] = d.get(p++);
                }
            }
            if (p > end) throw new IllegalArgumentException("deltas");
        }
        pos[0] = p;
        return out;
    }

    /** Item variation store (HVAR/MVAR): delta sets weighted by 2.14 region scalars. */
    static final class Store {
        private final ByteBuffer d;
        private final int regionsAt, regionCount, axisCount;
        /**
         * These are absolute offsets of the item variation data subtables, indexed by the outer
         * index.
         */
        private final int[] dataAt;

        private Store(ByteBuffer d, int regionsAt, int regionCount, int axisCount, int[] dataAt) {
            this.d = d;
            this.regionsAt = regionsAt;
            this.regionCount = regionCount;
            this.axisCount = axisCount;
            this.dataAt = dataAt;
        }

        /**
         * Offsets inside the store are relative to at. Everything delta() and scalar() read is
         * checked here, so they need only index range tests.
         */
        static Store read(ByteBuffer d, int tableAt, int tableLen, int at, int axes) {
            int end = tableAt + tableLen;
            if (at < tableAt || at + 8 > end || u16(d, at) != 1) throw new IllegalArgumentException("store");
            // The region list offset (u32) is at +2 and the data subtable count at +6.
            int regions = at + d.getInt(at + 2), n = u16(d, at + 6);
            if (regions < tableAt || regions + 4 > end || u16(d, regions) != axes)
                throw new IllegalArgumentException("store");
            int regionCount = u16(d, regions + 2);
            // Each region holds start, peak and end 2.14 values per axis, which is 6 bytes per
            // axis.
            if (regions + 4L + (long) regionCount * axes * 6L > end) throw new IllegalArgumentException("regions");
            var dataAt = new int[n];
            for (int i = 0; i < n; i++) {
                dataAt[i] = at + d.getInt(at + 8 + i * 4);
                int a = dataAt[i];
                if (a < tableAt || a + 6 > end) throw new IllegalArgumentException("data");
                // Each data subtable gives its item count, its word delta count (bit 15 marks long
                // words) and its region index count.
                int items = u16(d, a), words = u16(d, a + 2), rc = u16(d, a + 4);
                int wordCount = words & 0x7FFF;
                boolean lng = (words & 0x8000) != 0;
                if (wordCount > rc || a + 6L + rc * 2L > end) throw new IllegalArgumentException("data");
                // For example, wordCount 2 and rc 5 give rows of 2 * 2 + 3 = 7 bytes, or 2 * 4 + 3
                // * 2 = 14 bytes with long words.
                long row = lng ? wordCount * 4L + (rc - wordCount) * 2L : wordCount * 2L + (rc - wordCount);
                if (a + 6L + rc * 2L + items * row > end) throw new IllegalArgumentException("data");
                // Checking region indices here keeps scalar() inside the region list.
                for (int k = 0; k < rc; k++)
                    if (u16(d, a + 6 + k * 2) >= regionCount) throw new IllegalArgumentException("region");
            }
            return new Store(d, regions + 4, regionCount, axes, dataAt);
        }

        float delta(int outer, int inner, int[] c) {
            // Out-of-range outer or inner indices give a delta of 0 rather than an exception.
            if (outer < 0 || outer >= dataAt.length) return 0;
            int a = dataAt[outer];
            int items = u16(d, a), words = u16(d, a + 2), rc = u16(d, a + 4);
            if (inner < 0 || inner >= items) return 0;
            int wordCount = words & 0x7FFF;
            boolean lng = (words & 0x8000) != 0;
            long row = lng ? wordCount * 4L + (rc - wordCount) * 2L : wordCount * 2L + (rc - wordCount);
            // Rows start after the rc u16 region indices, at one fixed row size each.
            int p = a + 6 + rc * 2 + (int) (inner * row);
            float sum = 0;
            for (int k = 0; k < rc; k++) {
                int v;
                // The first wordCount columns are wide (i32 when long, else i16) and the rest
                // narrow (i16 when long, else i8).
                if (k < wordCount) {
                    v = lng ? d.getInt(p) : d.getShort(p);
                    p += lng ? 4 : 2;
                } else if (lng) {
                    v = d.getShort(p);
                    p += 2;
                } else v = d.get(p++);
                // Zero entries are skipped because they would add nothing.
                if (v != 0) sum += v * scalar(u16(d, a + 6 + k * 2), c);
            }
            return sum;
        }

        private float scalar(int region, int[] c) {
            float s = 1;
            int r = regionsAt + region * axisCount * 6;
            for (int a = 0; a < axisCount; a++) {
                float start = d.getShort(r + a * 6) / 16384f;
                float peak = d.getShort(r + a * 6 + 2) / 16384f;
                float end = d.getShort(r + a * 6 + 4) / 16384f;
                float cv = c[a] / 16384f;
                // An axis with a zero peak or with malformed or zero-crossing bounds counts as
                // factor 1.
                if (peak == 0 || start > peak || peak > end || (start < 0 && end > 0)) continue;
                if (cv == peak) continue;
                // A coordinate at or beyond start or end turns the whole region off.
                if (cv <= start || cv >= end) return 0;
                // For example, start 0, peak 1, end 1 and a coordinate of 0.25 give a factor of
                // 0.25.
                s *= cv < peak ? (cv - start) / (peak - start) : (end - cv) / (end - peak);
            }
            return s;
        }
    }

    private static int u16(ByteBuffer d, int at) {
        // Masking turns the signed short into an unsigned 0-65535 value.
        return d.getShort(at) & 0xFFFF;
    }

    private static String tag(ByteBuffer d, int at) {
        char[] t = new char[4];
        // Each byte becomes one char of the four-character tag.
        for (int i = 0; i < 4; i++) t[i] = (char) (d.get(at + i) & 0xFF);
        return new String(t);
    }
}
