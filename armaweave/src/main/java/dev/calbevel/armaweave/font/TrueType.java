/*
 * Reads one TrueType or OpenType (CFF) font from its bytes: the table directory, the metrics of
 * head, hhea, OS/2 and post, character to glyph mapping from cmap (formats 4, 6, 12 and the
 * variation sequences of format 14), advances from hmtx, pair kerning from kern, and outlines from
 * glyf/loca (quadratic, composites resolved) or from the CFF table. The layout, colour and
 * variation tables are handed to OpenType, Colr, ColorBitmaps and Variations. An instance of a
 * variable font shares the bytes and applies gvar, HVAR and MVAR deltas at its coordinates.
 */
package dev.calbevel.armaweave.font;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A parsed sfnt font: metrics in font units, glyph lookup, advances, kerning and outlines. */
public final class TrueType {

    /** A glyph outline in font units: segments of 4 (line), 6 (quadratic) or 8 (cubic) numbers. */
    public record Path(List<float[]> segments) {}

    /**
     * Public metrics in font units, filled by metrics(). A default font and each instance set them
     * separately, so an instance's values include its MVAR deltas while the base font's do not.
     */
    public int unitsPerEm;
    public float ascender, descender, lineGap, capHeight, xHeight;
    public float underlinePosition, underlineThickness, strikeoutSize;
    public int strikeoutPosition, italicAngle;
    /** The family name from the name table, or "" when there is none. */
    public String family = "";

    /**
     * The sfnt bytes after Woff.unwrap. Every instance made by instance() keeps this same array,
     * and bytes() returns it as it is.
     */
    private final byte[] data;
    /**
     * Maps each table tag to {offset, length} within data. Built once from the table directory and
     * handed to every instance.
     */
    private final Map<String, int[]> tables;
    /**
     * hMetrics is clamped to at least 1 at construction, so the Math.min(glyph, hMetrics - 1) in
     * advance never gives a negative index.
     */
    private final int glyphCount, hMetrics, weightClass, fsType, fsSelection, macStyle;
    private final boolean longLoca;
    /**
     * Absolute offsets of the chosen cmap subtable and of the format 14 subtable, or 0 for none.
     * glyph and sequenceGlyph test for 0 before reading anything.
     */
    private final int cmap, cmap14;
    /**
     * Pair kerning values keyed by left glyph << 32 | right glyph.
     */
    private final Map<Long, Integer> kern;
    private final Cff cff;
    private final OpenType opentype;
    private final Colr colr;
    private final ColorBitmaps bitmaps;
    private final Variations variations;
    /** Normalized coordinates of this instance, or null for the default one. */
    private final int[] coords;

    /**
     * Throws IllegalArgumentException when the version tag is unknown, when a table lies outside
     * the bytes, or when head, maxp or hhea is missing.
     */
    public TrueType(byte[] data) {
        this(Woff.unwrap(data), null, null);
    }

    /**
     * With a base font, every parsed structure is taken from it and only coords differ. metrics()
     * then runs again so the public metrics pick up deltas at the new coordinates.
     */
    private TrueType(byte[] data, TrueType base, int[] coords) {
        this.data = data;
        this.coords = coords;
        if (base != null) {
            tables = base.tables;
            glyphCount = base.glyphCount;
            hMetrics = base.hMetrics;
            weightClass = base.weightClass;
            fsType = base.fsType;
            fsSelection = base.fsSelection;
            macStyle = base.macStyle;
            longLoca = base.longLoca;
            cmap = base.cmap;
            cmap14 = base.cmap14;
            kern = base.kern;
            cff = base.cff;
            opentype = base.opentype;
            colr = base.colr;
            bitmaps = base.bitmaps;
            variations = base.variations;
            family = base.family;
            metrics();
            return;
        }
        // The first four bytes must be one of the three accepted sfnt version tags. Anything else
        // is rejected before the directory is read.
        int tag = s32(0);
        if (tag != 0x00010000 && tag != 0x4F54544F && tag != 0x74727565) {
            throw new IllegalArgumentException("Not a TrueType or OpenType font");
        }
        // The table count is read at offset 4. Directory records start at 12 and are 16 bytes
        // each: the tag, then the offset at +8 and the length at +12.
        int n = u16(4);
        tables = new HashMap<>();
        for (int i = 0; i < n; i++) {
            int r = 12 + 16 * i;
            int off = s32(r + 8), len = s32(r + 12);
            // The test compares off with data.length - len instead of off + len, so a huge offset
            // cannot overflow and slip past. For example, off 100, len 50 and 120 bytes fail
            // because 100 > 70.
            if (off < 0 || len < 0 || off > data.length - len) throw new IllegalArgumentException("Font table outside the file");
            tables.put(new String(data, r, 4, StandardCharsets.ISO_8859_1), new int[]{off, len});
        }
        int[] head = need("head"), maxp = need("maxp"), hhea = need("hhea");
        // A non-zero value makes glyfRange read 32-bit loca entries. Zero makes it read 16-bit
        // entries and double them.
        longLoca = u16(head[0] + 50) != 0;
        macStyle = u16(head[0] + 44);
        glyphCount = u16(maxp[0] + 4);
        hMetrics = Math.max(1, u16(hhea[0] + 34));
        int[] os2 = tables.get("OS/2");
        weightClass = os2 != null ? u16(os2[0] + 4) : 400;
        fsType = os2 != null ? u16(os2[0] + 8) : 0;
        // fsSelection is read only from an OS/2 table of at least 64 bytes. A shorter table leaves
        // it 0, which also disables the bit test in metrics().
        fsSelection = os2 != null && os2[1] >= 64 ? u16(os2[0] + 62) : 0;
        int[] cm = cmaps();
        cmap = cm[0];
        cmap14 = cm[1];
        kern = kerning();
        int[] c = tables.get("CFF ");
        // The CFF table gets its own copy of its bytes, so Cff works with offsets counted from
        // that table's start.
        cff = c == null ? null : new Cff(Arrays.copyOfRange(data, c[0], c[0] + c[1]));
        // Variations must be read before OpenType, because OpenType.read is given its axis count,
        // which is 0 for a font without variations.
        variations = Variations.read(ByteBuffer.wrap(data), tables, glyphCount);
        int[] h = head;
        opentype = OpenType.read(data, tables.get("GSUB"), tables.get("GPOS"), tables.get("GDEF"), u16(h[0] + 18),
            variations == null ? 0 : variations.axes().size());
        colr = Colr.read(data, tables.get("COLR"), tables.get("CPAL"));
        bitmaps = ColorBitmaps.read(data, tables.get("CBLC"), tables.get("CBDT"));
        // The name comes before metrics(), and metrics() runs last. It can call
        // bounds(glyph('H')), which needs tables, cmap and cff to be set already.
        family = name();
        metrics();
    }

    private int[] need(String tag) {
        int[] t = tables.get(tag);
        if (t == null) throw new IllegalArgumentException("Font has no " + tag + " table");
        return t;
    }

    /** Reads the metric fields, with MVAR deltas at this instance's coordinates. */
    private void metrics() {
        int[] head = tables.get("head"), hhea = tables.get("hhea"), os2 = tables.get("OS/2"), post = tables.get("post");
        unitsPerEm = u16(head[0] + 18);
        // The hhea values come first. The OS/2 values replace them when fsSelection has bit 0x80
        // set, or when hhea gives both ascender and descender as 0. The same MVAR tags are added
        // in either case.
        ascender = s16(hhea[0] + 4) + delta("hasc");
        descender = s16(hhea[0] + 6) + delta("hdsc");
        lineGap = s16(hhea[0] + 8) + delta("hlgp");
        if (os2 != null && ((fsSelection & 0x80) != 0 || ascender == 0 && descender == 0)) {
            ascender = s16(os2[0] + 68) + delta("hasc");
            descender = s16(os2[0] + 70) + delta("hdsc");
            lineGap = s16(os2[0] + 72) + delta("hlgp");
        }
        if (os2 != null) {
            strikeoutSize = s16(os2[0] + 26) + delta("strs");
            // The strikeout position is a whole number of units, so the delta is rounded after it
            // is added. For example, 300 + 2.6 becomes 303.
            strikeoutPosition = Math.round(s16(os2[0] + 28) + delta("stro"));
            // The x-height and cap-height fields are read only from OS/2 version 2 or later with
            // at least 90 bytes. Otherwise they stay 0 here.
            if (u16(os2[0]) >= 2 && os2[1] >= 90) {
                xHeight = s16(os2[0] + 86) + delta("xhgt");
                capHeight = s16(os2[0] + 88) + delta("cpht");
            }
        }
        // When the font gives no cap height and has no 'H', or 'H' has an empty outline, capHeight
        // falls back to the ascender.
        if (capHeight <= 0) {
            // Without an OS/2 cap height, the top of 'H' stands in.
            float[] box = bounds(glyph('H'));
            capHeight = box == null ? ascender : box[3];
        }
        if (post != null) {
            // italicAngle keeps only the signed 16-bit word at post+4.
            italicAngle = s16(post[0] + 4);
            underlinePosition = s16(post[0] + 8) + delta("undo");
            underlineThickness = s16(post[0] + 10) + delta("unds");
        }
    }

    /**
     * The default instance and a font without variations get 0, so their metrics are the raw table
     * values.
     */
    private float delta(String tag) {
        return coords == null || variations == null ? 0 : variations.metricDelta(tag, coords);
    }

    // --- names -------------------------------------------------------------------------------

    /** The family name: the typographic family (16) if present, else the family (1). */
    private String name() {
        // Name records are 12 bytes from offset 6. Each gives platform, name id at +6, length at
        // +8, and an offset at +10 that is relative to the string storage.
        int[] t = tables.get("name");
        if (t == null) return "";
        int count = u16(t[0] + 2), strings = t[0] + u16(t[0] + 4);
        String family = "";
        for (int i = 0; i < count; i++) {
            int r = t[0] + 6 + 12 * i;
            int platform = u16(r), id = u16(r + 6), len = u16(r + 8), off = strings + u16(r + 10);
            // Only ids 1 and 16 are read, and a record whose bytes run past the end of the data is
            // skipped.
            if (id != 1 && id != 16 || off + len > data.length) continue;
            // Platform 1 strings are decoded as ISO-8859-1 and every other platform as UTF-16BE.
            String s = platform == 1 ? new String(data, off, len, StandardCharsets.ISO_8859_1)
                : new String(data, off, len, StandardCharsets.UTF_16BE);
            // The first id 16 record ends the search at once. Among id 1 records, a platform 3 one
            // replaces any earlier pick; otherwise the first one found stays. For example, (1,
            // "A") then (3, "B") gives "B".
            if (id == 16) return s;
            if (family.isEmpty() || platform == 3) family = s;
        }
        return family;
    }

    // --- cmap --------------------------------------------------------------------------------

    /** The offsets of the best Unicode subtable and of the format 14 one (0 when absent). */
    private int[] cmaps() {
        int[] t = tables.get("cmap");
        if (t == null) return new int[]{0, 0};
        // Encoding records are 8 bytes from offset 4. Each holds platform, encoding and a 32-bit
        // offset relative to the cmap table.
        int n = u16(t[0] + 2), best = 0, rank = 0, seq = 0;
        for (int i = 0; i < n; i++) {
            int r = t[0] + 4 + 8 * i;
            int platform = u16(r), encoding = u16(r + 2), at = t[0] + s32(r + 4);
            int format = u16(at);
            // A format 14 subtable is only remembered for sequenceGlyph and never competes as the
            // main map. If there are several, the last one wins.
            if (format == 14) {
                seq = at;
                continue;
            }
            // Rank 3 goes to (3,10) or platform 0 with encoding 4 or more. Rank 2 goes to (3,1) or
            // any other platform 0. Rank 1 goes to (3,0), and everything else gets 0.
            int score = platform == 3 && encoding == 10 || platform == 0 && encoding >= 4 ? 3
                : platform == 3 && encoding == 1 || platform == 0 ? 2 : platform == 3 && encoding == 0 ? 1 : 0;
            // A format glyph() cannot read scores 0, so it is never chosen whatever its platform.
            if (format != 4 && format != 6 && format != 12) score = 0;
            // Only a strictly higher rank replaces the pick, so among equal ranks the first record
            // wins. If nothing scores, best stays 0 and glyph() returns 0 for every code point.
            if (score > rank) {
                rank = score;
                best = at;
            }
        }
        return new int[]{best, seq};
    }

    /** The glyph of code point {@code cp}, 0 when the font has none. */
    public int glyph(int cp) {
        // A bad subtable that reads past the data ends up at the catch below, so lookups answer 0
        // instead of throwing.
        if (cmap == 0) return 0;
        try {
            return switch (u16(cmap)) {
                case 4 -> format4(cp);
                case 6 -> {
                    // Format 6 holds one dense run of glyph ids. For example, with first 32 and
                    // count 95, code point 65 reads entry 33 and code point 127 is outside the
                    // run.
                    int first = u16(cmap + 6), count = u16(cmap + 8);
                    yield cp >= first && cp < first + count ? u16(cmap + 10 + 2 * (cp - first)) : 0;
                }
                case 12 -> {
                    // Format 12 groups are 12 bytes from offset 16: start, end and starting glyph,
                    // sorted by start. Binary search finds the group holding cp. For example,
                    // group {0x4E00, 0x4EFF, 100} maps 0x4E05 to 105.
                    int lo = 0, hi = s32(cmap + 12) - 1;
                    while (lo <= hi) {
                        int mid = (lo + hi) >>> 1, g = cmap + 16 + 12 * mid;
                        if (cp < s32(g)) hi = mid - 1;
                        else if (cp > s32(g + 4)) lo = mid + 1;
                        else yield s32(g + 8) + cp - s32(g);
                    }
                    yield 0;
                }
                default -> 0;
            };
        } catch (ArrayIndexOutOfBoundsException bad) {
            return 0;
        }
    }

    private int format4(int cp) {
        // Format 4 covers only the Basic Multilingual Plane, so any higher code point has no glyph
        // here.
        if (cp > 0xFFFF) return 0;
        // The segment count is stored doubled. The end codes start at +14, a 2-byte pad follows
        // them, and then come the start codes, deltas and range offsets, each segs entries long.
        int segs = u16(cmap + 6) / 2;
        int ends = cmap + 14, starts = ends + 2 * segs + 2, deltas = starts + 2 * segs, ranges = deltas + 2 * segs;
        int lo = 0, hi = segs - 1;
        // This finds the first segment whose end code is at least cp. The segment's start is
        // checked afterwards, because cp may fall in a gap before it.
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (u16(ends + 2 * mid) < cp) lo = mid + 1;
            else hi = mid;
        }
        if (cp < u16(starts + 2 * lo) || cp > u16(ends + 2 * lo)) return 0;
        int range = u16(ranges + 2 * lo), delta = u16(deltas + 2 * lo);
        // With a zero range offset, the glyph is cp plus the delta modulo 65536. For example, a
        // delta of 0xFFE3 maps 'A' (65) to (65 + 65507) & 0xFFFF = 36.
        if (range == 0) return (cp + delta) & 0xFFFF;
        // A non-zero range offset counts from that segment's own range-offset slot, which is why
        // the slot's address is added in. A glyph id of 0 read there means the code point is
        // missing, and the delta is not applied to it.
        int g = u16(ranges + 2 * lo + range + 2 * (cp - u16(starts + 2 * lo)));
        return g == 0 ? 0 : (g + delta) & 0xFFFF;
    }

    public boolean has(int cp) {
        return glyph(cp) != 0;
    }

    /**
     * The glyph of {@code base} followed by variation selector {@code selector}: the default
     * glyph when the sequence is a default one, its own glyph when it has one, -1 otherwise.
     */
    public int sequenceGlyph(int base, int selector) {
        if (cmap14 == 0) return -1;
        // Selector records are 11 bytes from offset 10: a 24-bit selector, then the offsets of the
        // default and non-default tables. The first record matching the selector settles the
        // answer.
        int n = s32(cmap14 + 6);
        for (int i = 0; i < n; i++) {
            int r = cmap14 + 10 + 11 * i;
            if (u24(r) != selector) continue;
            int defaults = s32(r + 3), own = s32(r + 7);
            if (defaults != 0) {
                int at = cmap14 + defaults, count = s32(at);
                for (int k = 0; k < count; k++) {
                    // Default ranges are 4 bytes each: a 24-bit start and an 8-bit count of
                    // further code points. For example, start 0x8FBA with 2 more covers 0x8FBA to
                    // 0x8FBC, and a match returns the main cmap's glyph.
                    int start = u24(at + 4 + 4 * k), more = data[at + 7 + 4 * k] & 0xFF;
                    if (base >= start && base <= start + more) return glyph(base);
                }
            }
            if (own != 0) {
                int at = cmap14 + own, count = s32(at);
                for (int k = 0; k < count; k++) {
                    // Non-default mappings are 5 bytes each: a 24-bit code point and the 16-bit
                    // glyph id to use for the pair.
                    if (u24(at + 4 + 5 * k) == base) return u16(at + 7 + 5 * k);
                }
            }
            return -1;
        }
        return -1;
    }

    // --- metrics -----------------------------------------------------------------------------

    /** The advance of {@code glyph} in font units. */
    public int advance(int glyph) {
        int[] h = tables.get("hmtx");
        // Without hmtx, or for a negative glyph, the advance is 0.
        if (h == null || glyph < 0) return 0;
        // Glyphs past the last long metric share its advance. For example, with hMetrics 3, glyph
        // 10 reads entry 2.
        int i = Math.min(glyph, hMetrics - 1);
        int adv = 4 * i + 2 > h[1] ? 0 : u16(h[0] + 4 * i);
        // For an instance, the variation delta is rounded and added. The glyph's point count is
        // passed along, and composites report 0 points.
        if (coords != null && variations != null) adv += Math.round(variations.advanceDelta(glyph, coords, points(glyph)));
        return adv;
    }

    /** The kern table's adjustment between two glyphs, in font units. */
    public float kerning(int left, int right) {
        // The key packs both ids into one long, as kerning() builds it. A pair that is absent
        // adjusts by 0.
        Integer k = kern.get((long) left << 32 | right);
        return k == null ? 0 : k;
    }

    private Map<Long, Integer> kerning() {
        Map<Long, Integer> out = new HashMap<>();
        int[] t = tables.get("kern");
        // Only a kern table whose first word is 0 is read. Any other header leaves the map empty,
        // so kerning(left, right) is always 0.
        if (t == null || u16(t[0]) != 0) return out;
        int n = u16(t[0] + 2), at = t[0] + 4;
        // Subtables are walked by their length field. The header length is checked against the
        // table end so the walk stops instead of running into the next table.
        for (int s = 0; s < n && at + 6 <= t[0] + t[1]; s++) {
            int len = u16(at + 2), coverage = u16(at + 4);
            // Horizontal pair kerning (format 0) only.
            if ((coverage >> 8) == 0 && (coverage & 1) != 0 && (coverage & 4) == 0) {
                int pairs = u16(at + 6);
                for (int p = 0; p < pairs && at + 14 + 6 * p + 6 <= data.length; p++) {
                    int r = at + 14 + 6 * p;
                    // The pair list starts 14 bytes into the subtable, each pair 6 bytes: left,
                    // right and a signed value. A repeated pair, within a subtable or across
                    // subtables, keeps the value read last.
                    out.put((long) u16(r) << 32 | u16(r + 2), s16(r + 4));
                }
            }
            at += len;
        }
        return out;
    }

    public boolean isBold() {
        // Any one of the macStyle bit, the fsSelection bit or a weight class of 600 or more counts
        // as bold.
        return (macStyle & 1) != 0 || (fsSelection & 0x20) != 0 || weightClass >= 600;
    }

    public int fsType() {
        return fsType;
    }

    public byte[] bytes() {
        return data;
    }

    /** Measures in ems: x-height, the advance of '0', cap height, the advance of U+6C34, and an unset slot. */
    public float[] unitRatios() {
        // A missing glyph or metric gives NaN in its slot, not 0, so callers can tell an absent
        // value from a zero one. For example, xHeight 1062 with 2048 units per em gives about
        // 0.519.
        int zero = glyph('0'), water = glyph(0x6C34);
        return new float[]{xHeight > 0 ? xHeight / unitsPerEm : Float.NaN,
            zero > 0 ? advance(zero) / (float) unitsPerEm : Float.NaN, capHeight > 0 ? capHeight / unitsPerEm : Float.NaN,
            water > 0 ? advance(water) / (float) unitsPerEm : Float.NaN, Float.NaN};
    }

    /**
     * The BASE table's coordinate of baseline {@code tag} ("romn", "ideo", "hang", ...) for the
     * Latin script or the first listed, in font units; Integer.MIN_VALUE when the font has none.
     */
    public int baseCoord(String tag) {
        int[] t = tables.get("BASE");
        if (t == null) return Integer.MIN_VALUE;
        try {
            // Only the axis whose offset sits at +4 of the BASE header is read. An offset of 0
            // means the font has no such axis.
            int axis = u16(t[0] + 4);
            if (axis == 0) return Integer.MIN_VALUE;
            axis += t[0];
            int tags = u16(axis), scripts = axis + u16(axis + 2);
            if (tags == 0) return Integer.MIN_VALUE;
            tags += axis;
            int index = -1;
            // The index of the baseline tag in the axis tag list picks the coordinate within each
            // script's values. If a tag is listed twice, the later index is used.
            for (int i = 0; i < u16(tags); i++) {
                if (new String(data, tags + 2 + 4 * i, 4, StandardCharsets.ISO_8859_1).equals(tag)) index = i;
            }
            if (index < 0) return Integer.MIN_VALUE;
            int count = u16(scripts), chosen = -1;
            for (int i = 0; i < count; i++) {
                String script = new String(data, scripts + 2 + 6 * i, 4, StandardCharsets.ISO_8859_1);
                // The first script record is taken, and any later "latn" record replaces it. Each
                // record is 6 bytes, with the script table offset after its 4-byte tag.
                if (chosen < 0 || script.equals("latn")) chosen = scripts + u16(scripts + 6 + 6 * i);
            }
            // A script whose base-values offset is 0 gives no coordinate. An index beyond its
            // coordinate count gives none as well.
            if (chosen < 0 || u16(chosen) == 0) return Integer.MIN_VALUE;
            int values = chosen + u16(chosen);
            if (index >= u16(values + 2)) return Integer.MIN_VALUE;
            // The coordinate value sits 2 bytes past the start of the coordinate table, after its
            // format word.
            return s16(values + u16(values + 4 + 2 * index) + 2);
        } catch (ArrayIndexOutOfBoundsException bad) {
            return Integer.MIN_VALUE;
        }
    }

    // --- tables handed on --------------------------------------------------------------------

    /** The GSUB/GPOS/GDEF layout, or null when the font has neither GSUB nor GPOS. */
    public OpenType opentype() {
        return opentype;
    }

    public Colr colr() {
        return colr;
    }

    public ColorBitmaps colorBitmaps() {
        return bitmaps;
    }

    public List<Variations.Axis> axes() {
        return variations == null ? List.of() : variations.axes();
    }

    public boolean isVariable() {
        return variations != null && !variations.axes().isEmpty();
    }

    /** This font at the given axis values (tag to user value). */
    public TrueType instance(Map<String, Float> values) {
        // A font without axes is its own instance, so callers can always call instance().
        if (!isVariable()) return this;
        // The instance shares data and every parsed table with this font. Only the normalized
        // coordinates and the metrics that metrics() recomputes differ.
        return new TrueType(data, this, variations.normalize(values));
    }

    /** The normalized (2.14) coordinates of this instance; null for the default one. */
    public int[] coords() {
        return coords;
    }

    /** The normalized coordinates as numbers from -1 to 1; empty for the default instance. */
    public double[] coordinates() {
        if (coords == null) return new double[0];
        double[] out = new double[coords.length];
        // The coordinates are in 2.14 fixed point. For example, 8192 becomes 0.5 and -16384
        // becomes -1.0.
        for (int i = 0; i < out.length; i++) out[i] = coords[i] / 16384.0;
        return out;
    }

    // --- outlines ----------------------------------------------------------------------------

    public Path outline(int glyph) {
        // A glyph out of range gives an empty path. CFF fonts take their outlines from Cff; others
        // start glyf with the identity matrix.
        if (glyph < 0 || glyph >= glyphCount) return new Path(List.of());
        if (cff != null) return new Path(cff.outline(glyph));
        List<float[]> out = new ArrayList<>();
        try {
            glyf(glyph, new float[]{1, 0, 0, 1, 0, 0}, out, 0);
        } catch (ArrayIndexOutOfBoundsException bad) {
            // A glyph whose data reads past the array yields an empty path, not a part-built one.
            return new Path(List.of());
        }
        return new Path(out);
    }

    /** The byte range of a glyph's glyf data, or null for an empty glyph. */
    private int[] glyfRange(int glyph) {
        int[] loca = tables.get("loca"), glyf = tables.get("glyf");
        if (loca == null || glyf == null) return null;
        // Short loca entries hold half the byte offset. For example, an entry of 120 means byte
        // 240 of glyf.
        int a = longLoca ? s32(loca[0] + 4 * glyph) : u16(loca[0] + 2 * glyph) * 2;
        int b = longLoca ? s32(loca[0] + 4 * glyph + 4) : u16(loca[0] + 2 * glyph + 2) * 2;
        // An end not after the start means a glyph with no outline. An end past the glyf table is
        // refused the same way.
        if (b <= a || glyf[0] + b > glyf[0] + glyf[1]) return null;
        return new int[]{glyf[0] + a, glyf[0] + b};
    }

    /** The number of outline points of a simple glyph (0 for others). */
    private int points(int glyph) {
        int[] r = glyfRange(glyph);
        // A negative contour count marks a composite, which reports 0 points here.
        if (r == null || s16(r[0]) < 0) return 0;
        int contours = s16(r[0]);
        // The last contour's end index plus one is the point count. For example, end points {3, 9}
        // mean 10 points.
        return contours == 0 ? 0 : u16(r[0] + 10 + 2 * (contours - 1)) + 1;
    }

    /** The glyph's ink box {xMin, yMin, xMax, yMax}, or null for an empty glyph. */
    private float[] bounds(int glyph) {
        // For glyf fonts, the box stored in the glyph header is used directly. CFF glyphs, and
        // glyf glyphs with no data, fall back to scanning the outline.
        int[] r = glyph > 0 && cff == null ? glyfRange(glyph) : null;
        if (r != null) return new float[]{s16(r[0] + 2), s16(r[0] + 4), s16(r[0] + 6), s16(r[0] + 8)};
        if (glyph <= 0) return null;
        List<float[]> segs = outline(glyph).segments();
        if (segs.isEmpty()) return null;
        // The box starts inverted so the first point sets every side. The scan covers control
        // points too, so around curves it can be larger than the ink.
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float[] s : segs) {
            for (int i = 0; i < s.length; i += 2) {
                box[0] = Math.min(box[0], s[i]);
                box[1] = Math.min(box[1], s[i + 1]);
                box[2] = Math.max(box[2], s[i]);
                box[3] = Math.max(box[3], s[i + 1]);
            }
        }
        return box;
    }

    /** Appends a glyph's segments, transformed by {a, b, c, d, e, f}. */
    private void glyf(int glyph, float[] m, List<float[]> out, int depth) {
        int[] r = glyfRange(glyph);
        // Composite nesting deeper than 8 levels is cut off, so a composite that refers to itself
        // cannot recurse forever.
        if (r == null || depth > 8) return;
        int contours = s16(r[0]);
        if (contours < 0) {
            composite(r[0] + 10, m, out, depth);
            return;
        }
        int[] ends = new int[contours];
        for (int i = 0; i < contours; i++) ends[i] = u16(r[0] + 10 + 2 * i);
        int n = contours == 0 ? 0 : ends[contours - 1] + 1;
        int at = r[0] + 10 + 2 * contours;
        // This skips the instruction length word and the instruction bytes, landing on the flags.
        at += 2 + u16(at);
        byte[] flags = new byte[n];
        // A flag with bit 8 set is followed by a repeat count. For example, such a flag with count
        // 3 fills 4 entries. The fill stops at n even if the count runs further.
        for (int i = 0; i < n; ) {
            byte f = data[at++];
            flags[i++] = f;
            if ((f & 8) != 0) {
                for (int k = data[at++] & 0xFF; k > 0 && i < n; k--) flags[i++] = f;
            }
        }
        float[] xs = new float[n], ys = new float[n];
        int v = 0;
        for (int i = 0; i < n; i++) {
            int f = flags[i];
            // Coordinates are stored as deltas from the previous point and summed into v. The
            // one-byte form takes its sign from the second bit, and with the short bit clear that
            // bit instead means the value repeats, so no bytes are read.
            if ((f & 2) != 0) v += (f & 16) != 0 ? data[at++] & 0xFF : -(data[at++] & 0xFF);
            else if ((f & 16) == 0) { v += s16(at); at += 2; }
            xs[i] = v;
        }
        v = 0;
        for (int i = 0; i < n; i++) {
            int f = flags[i];
            if ((f & 4) != 0) v += (f & 32) != 0 ? data[at++] & 0xFF : -(data[at++] & 0xFF);
            else if ((f & 32) == 0) { v += s16(at); at += 2; }
            ys[i] = v;
        }
        // Variation deltas move the points before contours are built, so the curves and their
        // implied on-curve points all follow the instance.
        if (coords != null && variations != null) {
            float[][] d = variations.glyphDeltas(glyph, coords, n, ends, xs, ys);
            if (d != null) {
                for (int i = 0; i < n; i++) {
                    xs[i] += d[0][i];
                    ys[i] += d[1][i];
                }
            }
        }
        int start = 0;
        for (int c = 0; c < contours; c++) {
            contour(xs, ys, flags, start, ends[c], m, out);
            start = ends[c] + 1;
        }
    }

    /** One closed contour of on- and off-curve points as lines and quadratic curves. */
    private static void contour(float[] xs, float[] ys, byte[] flags, int from, int to, float[] m, List<float[]> out) {
        int n = to - from + 1;
        // A contour of one point draws nothing.
        if (n < 2) return;
        // Start at an on-curve point, or at the midpoint of the first two off-curve points.
        int first = -1;
        for (int i = from; i <= to; i++) if ((flags[i] & 1) != 0) { first = i; break; }
        float sx, sy;
        // With no on-curve point, the walk starts at the midpoint of the contour's first and last
        // points. Setting first to the last index makes the loop begin at the first point and
        // visit every point once.
        if (first < 0) {
            sx = (xs[from] + xs[to]) / 2;
            sy = (ys[from] + ys[to]) / 2;
            first = from - 1 + n;
        } else {
            sx = xs[first];
            sy = ys[first];
        }
        float px = sx, py = sy;
        float cx = 0, cy = 0;
        boolean control = false;
        for (int k = 1; k <= n; k++) {
            // The walk goes round the contour from the start point and ends back on it, so the
            // last step closes the shape.
            int i = from + (first - from + k) % n;
            float x = xs[i], y = ys[i];
            boolean on = (flags[i] & 1) != 0;
            if (on) {
                if (control) out.add(tf(m, px, py, cx, cy, x, y));
                else out.add(tf(m, px, py, x, y));
                px = x;
                py = y;
                control = false;
            } else {
                // Two off-curve points in a row imply an on-curve point halfway between them. For
                // example, controls (0,0) and (10,0) give an implied point at (5,0), where one
                // quadratic ends and the next begins.
                if (control) {
                    float mx = (cx + x) / 2, my = (cy + y) / 2;
                    out.add(tf(m, px, py, cx, cy, mx, my));
                    px = mx;
                    py = my;
                }
                cx = x;
                cy = y;
                control = true;
            }
        }
        // This closes the contour back to the start: with a curve when a control point is pending,
        // or with a line when the pen is not already there.
        if (control) out.add(tf(m, px, py, cx, cy, sx, sy));
        else if (px != sx || py != sy) out.add(tf(m, px, py, sx, sy));
    }

    /**
     * Applies the affine {a, b, c, d, e, f}: x' = a·x + c·y + e and y' = b·x + d·y + f. For
     * example, {2, 0, 0, 2, 10, 0} maps (1, 1) to (12, 2).
     */
    private static float[] tf(float[] m, float... p) {
        float[] o = new float[p.length];
        for (int i = 0; i < p.length; i += 2) {
            o[i] = m[0] * p[i] + m[2] * p[i + 1] + m[4];
            o[i + 1] = m[1] * p[i] + m[3] * p[i + 1] + m[5];
        }
        return o;
    }

    private void composite(int at, float[] m, List<float[]> out, int depth) {
        int flags;
        do {
            // Each component record holds flags and a glyph id, then two arguments that are 16-bit
            // when flag 1 is set and signed bytes otherwise. A one, two or four value 2.14 scale
            // may follow.
            flags = u16(at);
            int glyph = u16(at + 2);
            at += 4;
            float dx, dy;
            if ((flags & 1) != 0) {
                dx = s16(at);
                dy = s16(at + 2);
                at += 4;
            } else {
                dx = data[at];
                dy = data[at + 1];
                at += 2;
            }
            if ((flags & 2) == 0) dx = dy = 0; // point matching is not used
            float a = 1, b = 0, c = 0, d = 1;
            if ((flags & 8) != 0) {
                a = d = f2dot14(at);
                at += 2;
            } else if ((flags & 0x40) != 0) {
                a = f2dot14(at);
                d = f2dot14(at + 2);
                at += 4;
            } else if ((flags & 0x80) != 0) {
                a = f2dot14(at);
                b = f2dot14(at + 2);
                c = f2dot14(at + 4);
                d = f2dot14(at + 6);
                at += 8;
            }
            // The component's own transform is applied first and the parent's matrix m after it.
            // For example, a parent moved by (100, 0) with a component at (20, 5) gives e = 120
            // and f = 5.
            float[] k = {a * m[0] + b * m[2], a * m[1] + b * m[3], c * m[0] + d * m[2], c * m[1] + d * m[3],
                dx * m[0] + dy * m[2] + m[4], dx * m[1] + dy * m[3] + m[5]};
            glyf(glyph, k, out, depth + 1);
        } while ((flags & 0x20) != 0);
    }

    // --- bytes -------------------------------------------------------------------------------

    private int u16(int at) {
        // All reads are big-endian. An index past the array throws ArrayIndexOutOfBoundsException,
        // which glyph, baseCoord and outline turn into "none".
        return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
    }

    private int s16(int at) {
        return (short) u16(at);
    }

    private int u24(int at) {
        return (data[at] & 0xFF) << 16 | u16(at + 1);
    }

    private int s32(int at) {
        // The result spans all 32 bits, so offsets of 2^31 or more come out negative. That is why
        // the table directory rejects negative offsets and lengths.
        return u16(at) << 16 | u16(at + 2);
    }

    private float f2dot14(int at) {
        // 2.14 fixed point: 0x4000 is 1.0 and 0xC000 is -1.0.
        return s16(at) / 16384f;
    }
}
