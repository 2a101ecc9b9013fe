/*
 * Shapes text runs against a face chain and draws them. Text without complex scripts is shaped
 * here (simple): split into runs by the face that covers each code point, each code point (with
 * its variation selector) mapped through the face's cmap, then substituted and positioned by the
 * face's own OpenType layout, or kerned pair by pair where the face has no layout. Complex scripts
 * go to ComplexShaper. Results are in ems and memoised per word in the ShapeCache. draw places each
 * glyph on the device pixel grid through the GlyphAtlas and hands it to a Sink, with colour
 * bitmap glyphs as pictures and COLR glyphs as coloured layers. The statics answer the code-point
 * rules layout asks: grapheme cluster ends, cursive joining, letter-spacing and direction.
 */
package dev.calbevel.armaweave.text;

import dev.calbevel.armaweave.font.ColorBitmaps;
import dev.calbevel.armaweave.font.Colr;
import dev.calbevel.armaweave.font.Features;
import dev.calbevel.armaweave.font.OpenType;
import dev.calbevel.armaweave.image.ColorGlyphPicture;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntBiFunction;

/** Text shaping and glyph drawing over {@link FaceChain}s. */
public final class Shaper {

    private static final Shaper SHARED = new Shaper(ShapeCache.shared());
    private static final ThreadLocal<BreakIterator> GRAPHEMES =
            ThreadLocal.withInitial(BreakIterator::getCharacterInstance);
    private static final int SUPS = Features.tag("sups"), SUBS = Features.tag("subs");

    private final ShapeCache cache;

    private Shaper(ShapeCache cache) {
        this.cache = cache;
    }

    public static Shaper shared() {
        return SHARED;
    }

    /** Receives each glyph a run is made of: its face, glyph, pen x and vertical offset, in pixels. */
    @FunctionalInterface
    public interface Glyphs {
        void glyph(Face face, int glyph, float x, float y);
    }

    /** Receives the drawn glyphs of a run, in the caller's units. */
    @FunctionalInterface
    public interface Sink {
        /** A coverage cell to draw in the text colour. */
        void glyph(GlyphAtlas.Glyph glyph, float x, float y, float width, float height);

        /** A coverage cell of a colour glyph layer, in its own colour. */
        default void layer(GlyphAtlas.Glyph glyph, float x, float y, float width, float height, int argb) {
            glyph(glyph, x, y, width, height);
        }

        /** A colour bitmap glyph, to draw as the picture under {@code key}. */
        default void picture(String key, int width, int height, float x, float y, float drawWidth, float drawHeight) {
        }
    }

    /** The widths of parts measured together, and what to paint for each. */
    public record Split(float[] widths, String[] paint) {}

    // --- shaping -----------------------------------------------------------------------------

    /** Shapes {@code text}, from the cache when it is there. */
    Shaped shape(FaceChain chain, String text, boolean rtl) {
        long key = chain.key() * 31 + (rtl ? 1 : 0);
        Shaped known = cache.get(key, text, 0, text.length());
        if (known != null) return known;
        Shaped made = shape(chain, text, rtl, false);
        return cache.put(key, text, made);
    }

    private static Shaped shape(FaceChain chain, String text, boolean rtl, boolean track) {
        Shaped s = complex(text, 0, text.length()) ? ComplexShaper.shape(chain, text, 0, text.length(), rtl, track) : null;
        // Text without complex scripts reads left to right within a run whatever its direction;
        // bidi reordering happens above the shaper.
        return s != null ? s : simple(chain, text, 0, text.length(), true, track);
    }

    /**
     * Shapes {@code text[start, end)} left to right, in ems: with {@code layout}, substituted and
     * positioned through the faces' own OpenType tables, else glyph by glyph with pair kerning;
     * with {@code track}, each glyph records the index (from start) of the character it came from.
     */
    public static Shaped simple(FaceChain chain, String text, int start, int end, boolean layout, boolean track) {
        List<Face> faces = new ArrayList<>();
        List<int[]> runs = new ArrayList<>();
        Face cur = null;
        boolean pending = false;
        int from = start;
        for (int i = start; i < end; ) {
            int cp = text.codePointAt(i);
            int cc = Character.charCount(cp);
            boolean sticks = cur != null && sticks(cp);
            Face f = sticks && (cur.has(cp) || FaceChain.ignorable(cp)) ? cur : chain.faceFor(cp);
            if (f == Face.PENDING) {
                pending = true;
                f = chain.primary();
            }
            if (f == null) f = cur != null ? cur : chain.primary();
            if (f != cur) {
                if (cur != null) {
                    runs.add(new int[]{from, i});
                    faces.add(cur);
                }
                cur = f;
                from = i;
            }
            i += cc;
        }
        if (cur == null) return new Shaped(new Face[0], new int[0], new float[0], 0, 0, pending);
        runs.add(new int[]{from, end});
        faces.add(cur);
        String script = script(text, start, end);
        List<Face> outFaces = new ArrayList<>();
        int[] glyphs = new int[end - start];
        float[] xs = new float[end - start], ys = new float[end - start];
        int[] cluster = new int[end - start];
        int count = 0, tofu = 0;
        float pen = 0;
        boolean offset = false;
        for (int k = 0; k < runs.size(); k++) {
            Face face = faces.get(k);
            int[] run = runs.get(k);
            // Code points to glyphs; a variation selector picks the sequence glyph and adds none itself.
            int[] g = new int[run[1] - run[0]], src = new int[g.length];
            int n = 0;
            for (int i = run[0]; i < run[1]; ) {
                int cp = text.codePointAt(i);
                int next = i + Character.charCount(cp) < run[1] ? text.codePointAt(i + Character.charCount(cp)) : 0;
                int selector = chain.selector(cp, next);
                int glyph = selector != 0 ? face.sequenceGlyph(cp, selector) : -1;
                if (glyph < 0) glyph = face.glyph(cp);
                if (!(FaceChain.ignorable(cp) && glyph == 0)) {
                    if (glyph == 0 && !Character.isWhitespace(cp)) tofu++;
                    g[n] = glyph;
                    src[n++] = i - start;
                }
                i += Character.charCount(cp);
                if (next == selector && selector != 0 && i < run[1]) i += Character.charCount(next);
            }
            OpenType.Layout lay = layout ? face.layout(g, n, chain.features(), script) : null;
            int[] out = lay != null ? lay.glyphs() : Arrays.copyOf(g, n);
            int m = out.length;
            if (count + m > glyphs.length) {
                int size = Math.max(glyphs.length * 2, count + m);
                glyphs = Arrays.copyOf(glyphs, size);
                xs = Arrays.copyOf(xs, size);
                ys = Arrays.copyOf(ys, size);
                cluster = Arrays.copyOf(cluster, size);
            }
            for (int j = 0; j < m; j++) {
                int glyph = out[j];
                float adv = face.advance(glyph, 1f) + (lay != null ? lay.adjust()[j] : 0);
                if (lay == null && !face.kernsInLayout()) {
                    if (j + 1 < m) adv += face.kerning(glyph, out[j + 1], 1f);
                }
                outFaces.add(face);
                glyphs[count] = glyph;
                xs[count] = pen + (lay != null && lay.xOff() != null ? lay.xOff()[j] : 0);
                ys[count] = lay != null && lay.yOff() != null ? -lay.yOff()[j] : 0;
                offset |= ys[count] != 0;
                int source = lay != null && lay.source() != null ? lay.source()[j] : j;
                cluster[count++] = src[Math.min(Math.max(source, 0), n - 1)];
                pen += adv;
            }
        }
        Shaped s = new Shaped(outFaces.toArray(new Face[0]), Arrays.copyOf(glyphs, count), Arrays.copyOf(xs, count),
                offset ? Arrays.copyOf(ys, count) : null, pen, tofu, pending);
        if (track) s.cluster = Arrays.copyOf(cluster, count);
        return s;
    }

    /** Marks, joiners and variation selectors stay with the face of what they follow. */
    private static boolean sticks(int cp) {
        int t = Character.getType(cp);
        return t == Character.NON_SPACING_MARK || t == Character.ENCLOSING_MARK || t == Character.COMBINING_SPACING_MARK
                || cp == 0x200D || cp == 0x200C || cp >= 0xFE00 && cp <= 0xFE0F || cp >= 0xE0100 && cp <= 0xE01EF
                || cp >= 0x1F3FB && cp <= 0x1F3FF;
    }

    /** The OpenType script tag of the first letter's script. */
    private static String script(String text, int start, int end) {
        for (int i = start; i < end; ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            Character.UnicodeScript s = Character.UnicodeScript.of(cp);
            switch (s) {
                case COMMON, INHERITED, UNKNOWN -> { continue; }
                case LATIN -> { return "latn"; }
                case CYRILLIC -> { return "cyrl"; }
                case GREEK -> { return "grek"; }
                case ARABIC -> { return "arab"; }
                case HEBREW -> { return "hebr"; }
                case HAN -> { return "hani"; }
                case HIRAGANA, KATAKANA -> { return "kana"; }
                case HANGUL -> { return "hang"; }
                case THAI -> { return "thai"; }
                case DEVANAGARI -> { return "deva"; }
                case ARMENIAN -> { return "armn"; }
                case GEORGIAN -> { return "geor"; }
                default -> { return "DFLT"; }
            }
        }
        return "latn";
    }

    // --- measuring and walking ---------------------------------------------------------------

    /** The advance of {@code text} at {@code size} pixels. */
    public float width(FaceChain chain, String text, float size) {
        return text.isEmpty() ? 0 : shape(chain, text, false).width() * size;
    }

    /** Walks the shaped glyphs of {@code text} at {@code size}; the advance of the whole run. */
    public float run(FaceChain chain, String text, float size, boolean rtl, Glyphs to) {
        if (text.isEmpty()) return 0;
        Shaped s = shape(chain, text, rtl);
        for (int i = 0; i < s.length(); i++) to.glyph(s.face(i), s.glyph(i), s.x(i) * size, s.y(i) * size);
        return s.width() * size;
    }

    /**
     * Measures parts that are shaped together: the width each part takes in the joined run, and
     * the text to paint for it; a part whose glyphs joined the one before paints nothing.
     */
    public Split split(FaceChain chain, String[] parts, float size, boolean rtl) {
        String joined = String.join("", parts);
        Shaped s = shape(chain, joined, rtl, true);
        if (s.provisional() || s.cluster == null) return null;
        int[] partOf = new int[joined.length() + 1];
        for (int p = 0, at = 0; p < parts.length; at += parts[p].length(), p++) {
            for (int c = at; c < at + parts[p].length(); c++) partOf[c] = p;
        }
        float[] widths = new float[parts.length];
        boolean[] drawn = new boolean[parts.length];
        for (int i = 0; i < s.length(); i++) {
            float next = i + 1 < s.length() ? s.x(i + 1) : s.width();
            int p = partOf[Math.min(s.cluster[i], joined.length() - 1)];
            widths[p] += (next - s.x(i)) * size;
            drawn[p] = true;
        }
        String[] paint = new String[parts.length];
        int owner = -1;
        for (int p = 0; p < parts.length; p++) {
            if (drawn[p] || owner < 0) {
                owner = p;
                paint[p] = parts[p];
            } else {
                paint[owner] += parts[p];
                paint[p] = "";
            }
        }
        return new Split(widths, paint);
    }

    /** The end of the grapheme cluster at {@code i}, widened over a glyph that joins more characters. */
    public int clusterEnd(FaceChain chain, String text, int i) {
        int end = clusterEnd(text, i);
        if (end >= text.length() || complex(text, i, end)) return end;
        // A ligature is local: shaping a few characters on from i shows whether one starts at i.
        String window = text.substring(i, Math.min(text.length(), end + 8));
        Shaped s = shape(chain, window, false, true);
        if (s.provisional() || s.cluster == null) return end;
        for (int g = 0; g < s.length(); g++) {
            int next = g + 1 < s.length() ? s.cluster[g + 1] : window.length();
            if (s.cluster[g] == 0 && next > end - i && next > 0) end = i + next;
        }
        return Math.min(end, text.length());
    }

    /**
     * Whether sub- or superscript glyphs are synthesised for the run: the chain asks for sups or
     * subs and some character's face has no such variant.
     */
    public boolean synthesisesPosition(FaceChain chain, String text) {
        Features f = chain.features();
        if (f == null || f.isEmpty()) return false;
        String tag = f.value(SUPS, 0) != 0 ? "sups" : f.value(SUBS, 0) != 0 ? "subs" : null;
        if (tag == null) return false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isWhitespace(cp)) continue;
            Face face = chain.faceFor(cp);
            if (face != null && face != Face.PENDING && !face.substitutes(tag, face.glyph(cp))) return true;
        }
        return false;
    }

    /** The [start, end) ranges of ligatures that take in a space, or null when there are none. */
    public int[] spaceLigatures(FaceChain chain, String text) {
        boolean any = false;
        for (int i = 0; i < text.length() && !any; ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            any = chain.faceFor(cp) instanceof OutlineFace o && o.ligatesSpace();
        }
        if (!any) return null;
        Shaped s = shape(chain, text, false, true);
        if (s.cluster == null) return null;
        List<Integer> out = new ArrayList<>();
        for (int g = 0; g < s.length(); g++) {
            int c = s.cluster[g];
            int next = g + 1 < s.length() ? s.cluster[g + 1] : text.length();
            if (next - c > 1 && text.substring(c, next).indexOf(' ') >= 0) {
                out.add(c);
                out.add(next);
            }
        }
        if (out.isEmpty()) return null;
        int[] r = new int[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    // --- drawing -----------------------------------------------------------------------------

    /** As {@link #draw(FaceChain, String, boolean, float, float, float, float, float, GlyphAtlas, Sink, String)}, left to right. */
    public long draw(FaceChain chain, String text, float x, float y, float lineHeight, float size, float scale,
                     GlyphAtlas atlas, Sink sink) {
        return draw(chain, text, false, x, y, lineHeight, size, scale, atlas, sink, "");
    }

    /**
     * Draws {@code text} in a line box of {@code lineHeight} whose top is at y, with device
     * pixels {@code scale} to a unit; glyph cells come from {@code atlas}. Returns the newest
     * atlas upload sequence the glyphs need.
     */
    public long draw(FaceChain chain, String text, boolean rtl, float x, float y, float lineHeight, float size,
                     float scale, GlyphAtlas atlas, Sink sink, String palette) {
        if (text.isEmpty()) return 0;
        Shaped s = shape(chain, text, rtl);
        float baseline = Math.round((y + LineMetrics.baseline(lineHeight, Math.round(chain.ascent(size)),
                Math.round(chain.descent(size)))) * scale) / scale;
        long need = 0;
        for (int i = 0; i < s.length(); i++) {
            Face face = s.face(i);
            int glyph = s.glyph(i);
            float px = x + s.x(i) * size, py = baseline + s.y(i) * size;
            OutlineFace outline = face.outlineSource() instanceof OutlineFace o ? o : null;
            if (outline != null && outline.font().colorBitmaps() != null) {
                ColorBitmaps bitmaps = outline.font().colorBitmaps();
                ColorBitmaps.Bitmap b = bitmaps.find(glyph, size * scale);
                if (b != null && b.ppem() > 0) {
                    float k = size / b.ppem();
                    float w = b.width() * k, h = b.height() * k;
                    String key = ColorGlyphPicture.key(face.id(), bitmaps, glyph, b.ppem(),
                            Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)));
                    sink.picture(key, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)),
                            px + b.bearingX() * k, py - b.bearingY() * k, w, h);
                    continue;
                }
            }
            int[] layers = outline != null && outline.font().colr() != null ? outline.font().colr().layers(glyph) : null;
            if (layers != null) {
                Colr colr = outline.font().colr();
                int[] colors = colr.colors(palette == null ? "" : palette, face.family());
                for (int l = 0; l < layers.length; l += 2) {
                    int index = layers[l + 1];
                    boolean own = index != Colr.FOREGROUND && colors != null && index < colors.length;
                    need = Math.max(need, place(atlas, face, layers[l], size, scale, px, py, own ? sink : null,
                            own ? colors[index] : 0, sink));
                }
                continue;
            }
            need = Math.max(need, place(atlas, face, glyph, size, scale, px, py, null, 0, sink));
            // Synthetic bold: the same glyph once more, a little to the right.
            if (chain.fakeBold(face)) {
                need = Math.max(need, place(atlas, face, glyph, size, scale, px + Math.max(1 / scale, size / 32), py,
                        null, 0, sink));
            }
        }
        return need;
    }

    /** Places one glyph cell at the pen, snapped to device pixels and its quarter-pixel phase. */
    private static long place(GlyphAtlas atlas, Face face, int glyph, float size, float scale, float px, float py,
                              Sink layer, int argb, Sink sink) {
        float dx = px * scale, dy = py * scale;
        float fx = dx - (float) Math.floor(dx), fy = dy - (float) Math.floor(dy);
        int sub = Math.min(3, (int) (fx * 4)) | Math.min(3, (int) (fy * 4)) << 2;
        GlyphAtlas.Glyph g = atlas.glyph(face, glyph, size * scale, sub);
        if (g == null || g.page() < 0 || g.width() <= 0 || g.height() <= 0) return 0;
        float gx = ((float) Math.floor(dx) + g.left()) / scale, gy = ((float) Math.floor(dy) + g.top()) / scale;
        float gw = g.width() / scale, gh = g.height() / scale;
        if (layer != null) layer.layer(g, gx, gy, gw, gh, argb);
        else sink.glyph(g, gx, gy, gw, gh);
        return g.seq();
    }

    // --- code-point rules --------------------------------------------------------------------

    /** The end of the extended grapheme cluster starting at {@code i}. */
    public static int clusterEnd(String text, int i) {
        if (i >= text.length()) return text.length();
        BreakIterator it = GRAPHEMES.get();
        it.setText(text);
        int end = it.following(i);
        return end == BreakIterator.DONE ? text.length() : end;
    }

    /** Whether {@code text[from, to)} needs the complex shaper: scripts that reorder, join or stack. */
    public static boolean complex(String text, int from, int to) {
        for (int i = from; i < to; ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp < 0x0590) continue;
            if (cp <= 0x10FF || cp >= 0x1700 && cp <= 0x1CFF || cp >= 0xA800 && cp <= 0xABFF
                    || cp >= 0xFB1D && cp <= 0xFDFF || cp >= 0xFE70 && cp <= 0xFEFF
                    || cp >= 0x10A00 && cp <= 0x10FFF || cp >= 0x11000 && cp <= 0x11FFF || cp >= 0x1E900 && cp <= 0x1E95F) {
                return true;
            }
        }
        return false;
    }

    /** Whether {@code cp} belongs to a script whose letters join: letter-spacing must not part them. */
    public static boolean cursive(int cp) {
        return cp >= 0x0600 && cp <= 0x08FF || cp >= 0x0700 && cp <= 0x074F || cp >= 0x07C0 && cp <= 0x07FF
                || cp >= 0x1800 && cp <= 0x18AF || cp >= 0xA840 && cp <= 0xA87F || cp >= 0xFB50 && cp <= 0xFDFF
                || cp >= 0xFE70 && cp <= 0xFEFF || cp >= 0x10AC0 && cp <= 0x10AFF || cp >= 0x1E900 && cp <= 0x1E95F;
    }

    /** Whether a joining letter connects to the letter after it (dual joining). */
    public static boolean joinsNext(int cp) {
        return cursive(cp) && Character.isLetter(cp) && !rightJoining(cp);
    }

    /** Whether a joining letter connects to the letter before it (dual or right joining). */
    public static boolean joinsPrev(int cp) {
        return cursive(cp) && Character.isLetter(cp) && cp != 0x0621;
    }

    /** Arabic letters that join only to the letter before them. */
    private static boolean rightJoining(int cp) {
        return cp >= 0x0622 && cp <= 0x0625 || cp == 0x0627 || cp == 0x0629 || cp >= 0x062F && cp <= 0x0632
                || cp == 0x0648 || cp >= 0x0671 && cp <= 0x0673 || cp >= 0x0675 && cp <= 0x0677
                || cp >= 0x0688 && cp <= 0x0699 || cp == 0x06C0 || cp >= 0x06C3 && cp <= 0x06CB || cp == 0x06CD
                || cp == 0x06CF || cp >= 0x06D2 && cp <= 0x06D3 || cp == 0x06D5 || cp >= 0x06EE && cp <= 0x06EF
                || cp == 0x0621;
    }

    /** Whether letter-spacing is left out after {@code cp}: joining letters and invisible format characters. */
    public static boolean unspaced(int cp) {
        return cursive(cp) || Character.getType(cp) == Character.FORMAT || cp == 0x200B;
    }

    /** Whether the text has right-to-left letters and no left-to-right ones. */
    public static boolean rtlOnly(String text) {
        boolean rtl = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            byte d = Character.getDirectionality(cp);
            if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT) return false;
            rtl |= d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
        }
        return rtl;
    }

    /** How many clusters of the text take letter-spacing, split with {@code end}. */
    public static int spacedClusters(String text, ToIntBiFunction<String, Integer> end) {
        int n = 0;
        for (int i = 0; i < text.length(); ) {
            if (!unspaced(text.codePointAt(i))) n++;
            i = Math.max(i + 1, end.applyAsInt(text, i));
        }
        return n;
    }

    /** Whether the last cluster of the text takes letter-spacing, split with {@code end}. */
    public static boolean lastSpaced(String text, ToIntBiFunction<String, Integer> end) {
        int last = -1;
        for (int i = 0; i < text.length(); ) {
            last = i;
            i = Math.max(i + 1, end.applyAsInt(text, i));
        }
        return last >= 0 && !unspaced(text.codePointAt(last));
    }

    /** Whether the face draws colour bitmaps rather than outlines. */
    public static boolean colourBitmaps(Face face) {
        return face != null && face.outlineSource() instanceof OutlineFace o && o.font().colorBitmaps() != null;
    }
}
