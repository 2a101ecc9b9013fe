/*
 * Shapes a slice of text into positioned glyphs with a face per glyph. The slice is first stripped
 * of invisible controls, optionally keeping a map back to source offsets, then split into runs by
 * the face chain. Each run is handed to Shaper.simple, emitted per code point, or laid out by a
 * Java 2D font derived at SIZE. An Out buffer then stitches the runs onto a single pen in draw
 * order, reversing run order for right-to-left text, and returns a Shaped whose positions are in
 * units of the requested size. Derived fonts, and failed lookups too, sit in a shared
 * access-ordered cache.
 */
package dev.calbevel.armaweave.text;

import java.awt.AWTError;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Complex-script shaping through the Java 2D layout engine
 * ({@link Font#layoutGlyphVector}). Text is split into one run per covering
 * face; colour-bitmap runs go through {@link Shaper#simple}, plain system-face
 * runs without complex text are emitted one glyph per code point, and the rest
 * are laid out by the engine. Cluster indices are optionally tracked back to
 * the source text.
 * <p>
 * The Java fonts derived per face are cached, at most {@link #MAX_FONTS}, with
 * the least recently used evicted.
 */
final class ComplexShaper {

    /**
     * Layout runs at 256 and every position is divided by it, so results come out per unit of
     * size.
     */
    private static final float SIZE = 256f; // high precision -> small error once downscaled
    /**
     * Uses the identity transform, no antialiasing and fractional metrics, so positions are not
     * rounded to whole pixels.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, false, true);
    /**
     * Cached in place of a font when none can be made, so a failure is remembered rather than
     * loaded again on every call.
     */
    private static final Object NONE = new Object();
    /** Cache bound; the least recently used font is evicted. */
    private static final int MAX_FONTS = 32;

    /**
     * Access order, set by the true flag, moves each looked-up entry to the tail, so the eldest
     * entry is the least recently used. Because a lookup changes the map, the access in font holds
     * the map's lock.
     */
    private static final Map<Integer, Object> FONTS = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, Object> e) {
            return size() > MAX_FONTS;
        }
    };

    private ComplexShaper() {}

    /**
     * @return shaped glyphs, or null when a needed face is still pending or has
     *         no usable Java font.
     */
    static Shaped shape(FaceChain chain, CharSequence text, int start, int end, boolean rtl) {
        // Same as the six-argument form without cluster tracking.
        return shape(chain, text, start, end, rtl, false);
    }

    static Shaped shape(FaceChain chain, CharSequence text, int start, int end, boolean rtl, boolean track) {
        // Logical->source map for the optional cluster pass. Invisible controls are
        // dropped before shaping, so the two indices diverge after them; recording
        // each visible char's origin keeps cluster truthful.
        int[] src = track ? new int[end - start] : null;
        // With track off, src stays null and Out leaves cluster null.
        char[] chars = visible(text, start, end, src);
        List<int[]> runs = new ArrayList<>();
        List<Face> faces = new ArrayList<>();
        Face cur = null;
        int from = 0;
        // Split into runs by covering face; marks and joiners stick to the
        // preceding run's face.
        for (int i = 0; i < chars.length; ) {
            int cp = Character.codePointAt(chars, i);
            int cc = Character.charCount(cp);
            boolean sticks = cur != null && sticks(cp);
            // A sticking code point stays with the current face when that face covers
            // it, or when it is ZWJ, ZWNJ or a variation selector.
            Face f = (sticks && (cur.has(cp) || cp == 0x200D || cp == 0x200C || (cp >= 0xFE00 && cp <= 0xFE0F))) ? cur : chain.faceFor(cp);
            // A leading ZWJ/ZWNJ adopts the face of the next character.
            if (cur == null && (cp == 0x200D || cp == 0x200C) && i + cc < chars.length)
                f = chain.faceFor(Character.codePointAt(chars, i + cc));
            // A face that is still loading: no shaping yet.
            if (f == Face.PENDING) return null;
            if (f == null) {
                // Nothing covers it: a sticking code point stays with the current
                // run, anything else takes the primary face.
                f = sticks ? cur : chain.primary();
            }
            if (f != cur) {
                // When the face changes, the finished run [from, i) is recorded together with its
                // face, which keeps runs and faces index-aligned.
                if (cur != null) { runs.add(new int[]{from, i}); faces.add(cur); }
                cur = f;
                from = i;
            }
            i += cc;
        }
        // Empty or all-invisible input yields an empty result rather than null.
        if (cur == null) return new Shaped(new Face[0], new int[0], new float[0], 0, 0, false);
        runs.add(new int[]{from, chars.length}); faces.add(cur);

        // Trim ZWJs off the very start and end of the text, keeping at least one
        // char in the edge runs.
        int[] first = runs.get(0);
        if (first[0] == 0) {
            while (first[0] < first[1] - 1 && chars[first[0]] == '\u200D') first[0]++;
        }
        int[] last = runs.get(runs.size() - 1);
        if (last[1] == chars.length) {
            while (last[1] > last[0] + 1 && chars[last[1] - 1] == '\u200D') last[1]--;
        }
        // Engine-laid-out runs, one glyph vector each.
        GlyphVector[] gvs = new GlyphVector[runs.size()];
        // Runs on colour-bitmap faces are shaped by Shaper.simple instead.
        Shaped[] shapes = new Shaped[gvs.length];
        // The context slice [from, to) each engine run was laid out over.
        int[][] ctx = new int[gvs.length][];
        int total = 0;
        for (int r = 0; r < gvs.length; r++) {
            int[] run = runs.get(r);
            // Skips empty runs, which leave both shapes and gvs null and so emit nothing through
            // perChar below.
            if (run[1] <= run[0]) continue;
            if (Shaper.colourBitmaps(faces.get(r))) {
                // Cluster values in this result are relative to the substring; Out.shaped offsets
                // them by the run start.
                shapes[r] = Shaper.simple(chain, new String(chars, run[0], run[1] - run[0]),
                        0, run[1] - run[0], true, track);
                total += shapes[r].length();
            } else if (system(faces.get(r)) != null && !Shaper.complex(
                    new String(chars, run[0], run[1] - run[0]), 0, run[1] - run[0])) {
                // A system face with no complex text is emitted per code point;
                // the char count is an upper bound on its glyph count.
                total += run[1] - run[0];
            } else {
                // No usable Java font for the face: the whole shape fails.
                Font font = font(faces.get(r));
                if (font == null) return null;
                // Context chars are laid out with the run but filtered out again in Out.vector, so
                // only the run's own glyphs are emitted.
                ctx[r] = context(chars, run);
                gvs[r] = font.layoutGlyphVector(FRC, chars, ctx[r][0], ctx[r][1], rtl
                        ? Font.LAYOUT_RIGHT_TO_LEFT : Font.LAYOUT_LEFT_TO_RIGHT);
                total += gvs[r].getNumGlyphs();
            }
        }
        // Right-to-left text emits its runs in reverse order.
        Out out = new Out(total, track ? src : null);
        for (int k = 0; k < gvs.length; k++) {
            // With three runs and rtl, k = 0, 1, 2 visits runs 2, 1, 0.
            int r = rtl ? gvs.length - 1 - k : k;
            // Dispatch mirrors how the first pass filled the arrays: a Shaped result, no glyph
            // vector meaning per code point, or an engine vector.
            if (shapes[r] != null) out.shaped(shapes[r], runs.get(r));
            else if (gvs[r] == null) out.perChar(faces.get(r), chars, runs.get(r));
            else out.vector(faces.get(r), gvs[r], ctx[r], runs.get(r));
        }
        return out.finish();
    }

    /**
     * Accumulates the shaped line in draw order: per-glyph face, glyph id and
     * position on one shared pen (in units of the size), plus the optional
     * source cluster index and the count of missing glyphs.
     */
    private static final class Out {
        final int[] src;
        /**
         * Arrays are sized to the upper bound total and trimmed in finish; count is the next free
         * slot.
         */
        Face[] faces; int[] glyphs; int[] cluster; float[] xs, ys;
        int count; int tofu;
        /**
         * The running x in units of size, advanced by each run's width so later runs follow
         * earlier ones.
         */
        float pen;

        Out(int total, int[] src) {
            this.src = src;
            faces = new Face[total]; glyphs = new int[total];
            xs = new float[total]; ys = new float[total];
            if (src != null) cluster = new int[total];
        }
        /** A run shaped elsewhere: copy its glyphs in, mapping clusters through the run's source map. */
        void shaped(Shaped s, int[] run) {
            for (int i = 0; i < s.length(); i++) {
                faces[count] = s.face(i); glyphs[count] = s.glyph(i);
                xs[count] = pen + s.x(i);
                // When tracking, s.cluster is set here because the run was shaped with the same
                // track flag.
                if (src != null) cluster[count] = src[run[0] + s.cluster[i]];
                ys[count++] = s.y(i);
            }
            pen += s.width();
        }
        /**
         * A run without engine layout: one glyph per code point through the face's
         * cmap, advancing by the face's own advances.
         */
        void perChar(Face face, char[] chars, int[] run) {
            for (int i = run[0]; i < run[1]; ) {
                int cp = Character.codePointAt(chars, i);
                int g = face.glyph(cp);
                if (g == 0) tofu++;
                faces[count] = face; glyphs[count] = g;
                xs[count] = pen;
                // src[i] maps the visible-char index back to its offset in the source slice.
                if (src != null) cluster[count] = src[i];
                ys[count++] = 0;
                // Advances at size 1 keep per-code-point runs in the same per-size units as the
                // engine runs.
                pen += face.advance(g, 1f);
                i += Character.charCount(cp);
            }
        }
        /**
         * An engine-laid-out run: emits the glyphs whose source index lies inside
         * the run, skipping the engine's 0xFFFE/0xFFFF placeholder codes, positioned
         * relative to the run's first glyph.
         */
        void vector(Face face, GlyphVector gv, int[] range, int[] run) {
            int base = range[0]; int n = gv.getNumGlyphs();
            // Asking for n + 1 positions also returns the position after the last glyph, which
            // closes the run's width below.
            float[] pos = gv.getGlyphPositions(0, n + 1, null);
            int[] codes = gv.getGlyphCodes(0, n, null);
            // A system face maps the engine's glyph code to its own shaped id.
            var sys = system(face);
            // First and last glyph owned by this run.
            int first = n; int last = -1;
            for (int g = 0; g < n; g++) {
                // Char indices are relative to the context slice, so adding its start gives an
                // index into chars that can be compared with the run bounds.
                int at = base + gv.getGlyphCharIndex(g);
                if (at >= run[0] && at < run[1]) { if (g < first) first = g; last = g; }
            }
            if (last < 0) return; // no glyph belongs to the run
            // Positions are measured from the first owned glyph, so leading context glyphs add no
            // offset.
            float x0 = pos[2 * first];
            for (int g = first; g <= last; g++) {
                int at = base + gv.getGlyphCharIndex(g);
                if (at < run[0] || at >= run[1]) continue; // a neighbour's glyph
                if ((codes[g] & 0xFFFF) >= 0xFFFE) continue; // engine placeholder, no glyph
                // Glyph code 0 is the missing glyph; it is still emitted and counted in tofu.
                if (codes[g] == 0) tofu++;
                faces[count] = face;
                glyphs[count] = sys != null ? sys.shapedGlyph(codes[g]) : codes[g];
                xs[count] = pen + (pos[2 * g] - x0) / SIZE;
                if (src != null) cluster[count] = src[at];
                // Vertical offsets are scaled the same way but are not relative to the pen.
                ys[count++] = pos[2 * g + 1] / SIZE;
            }
            // The width runs to the position after the last owned glyph. For example, x0 = 0 and a
            // following position of 512 at SIZE 256 moves the pen by 2.
            pen += (pos[2 * last + 2] - x0) / SIZE;
        }
        Shaped finish() {
            // Fewer glyphs than the bound come from skipped placeholders, surrogate pairs counted
            // as two chars, or glyphs that belong to neighbouring runs.
            if (count < faces.length) {
                faces = Arrays.copyOf(faces, count); glyphs = Arrays.copyOf(glyphs, count);
                xs = Arrays.copyOf(xs, count); ys = Arrays.copyOf(ys, count);
                if (cluster != null) cluster = Arrays.copyOf(cluster, count);
            }
            Shaped made = new Shaped(faces, glyphs, xs, ys, pen, tofu, false);
            // cluster is assigned after construction and is null when tracking was off.
            made.cluster = cluster; return made;
        }
    }

    /**
     * The slice to lay a run out over: the run itself plus, at each edge where
     * joining characters meet across the boundary, ONE context character, so the
     * engine picks the same joining forms the full string yields.
     */
    private static int[] context(char[] chars, int[] run) {
        int from = run[0], to = run[1];
        // For example, when two joining letters are split between faces at index 5, the run
        // starting at 5 is laid out from 4. Its first letter then takes the form it would have
        // after the joined letter.
        if (from > 0 && joiner(Character.codePointBefore(chars, from))
                && joiner(Character.codePointAt(chars, from))) {
            from -= Character.charCount(Character.codePointBefore(chars, from));
        }
        if (to < chars.length && joiner(Character.codePointAt(chars, to))
                && joiner(Character.codePointBefore(chars, to))) {
            to += Character.charCount(Character.codePointAt(chars, to));
        }
        return new int[]{from, to};
    }

    /** ZWJ or a code point that takes part in cursive joining. */
    private static boolean joiner(int cp) {
        // Shaper.cursive serves as the test for code points that take part in cursive joining.
        return cp == 0x200D || Shaper.cursive(cp);
    }

    /**
     * Keeps only the visible characters (dropping invisible formatting
     * controls), preserving order. With {@code src} non-null it also records, for
     * each kept output char, its source index relative to {@code start}.
     */
    private static char[] visible(CharSequence text, int start, int end, int[] src) {
        char[] out = new char[end - start];
        int n = 0;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (!invisible(c)) {
                if (src != null) src[n] = i - start;
                out[n++] = c;
            }
        }
        // Copies only when something was dropped.
        return n == out.length ? out : Arrays.copyOf(out, n);
    }

    /** Formatting controls that never advance the pen. */
    static boolean invisible(char c) {
        // ClusterMap uses this same set to force a boundary around each of these chars.
        return c == 0x200B /*ZWSP*/ || c == 0x200E /*LRM*/ || c == 0x200F /*RLM*/
                || (c >= 0x202A && c <= 0x202E) /*bidi formatting*/
                || (c >= 0x2060 && c <= 0x2064) /*WJ + invisible operators*/
                || (c >= 0x2066 && c <= 0x2069) /*bidi isolates*/
                || c == 0xFEFF;
    }

    /** Code points that attach to the preceding char, so they ride the preceding run. */
    private static boolean sticks(int cp) {
        int t = Character.getType(cp);
        // Non-spacing, spacing-combining and enclosing marks, ZWNJ and ZWJ.
        return t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK
                || t == Character.ENCLOSING_MARK || cp == 0x200C || cp == 0x200D;
    }

    /** The system font face behind a face, or null. */
    private static SystemFonts.SystemFace system(Face face) {
        // Unwraps with plain first, so an unscaled AdjustedFace or an ObliqueFace over a system
        // face still counts as one.
        return plain(face) instanceof SystemFonts.SystemFace s ? s : null;
    }

    /** The face behind an unscaled AdjustedFace or an ObliqueFace, or the face itself. */
    private static Face plain(Face face) {
        // A scaled AdjustedFace is returned as it stands, since unscaled gives null for it.
        if (face instanceof AdjustedFace a && a.unscaled() != null) return plain(a.unscaled());
        if (face instanceof ObliqueFace o) return o.upright();
        return face;
    }

    private static Font font(Face face) {
        Object f;
        synchronized (FONTS) {
            // computeIfAbsent stores whatever load returns, NONE included, and the lock is held
            // while load runs.
            f = FONTS.computeIfAbsent(face.id(), k -> load(face));
        }
        return f == NONE ? null : (Font) f;
    }

    private static Object load(Face face) {
        try {
            // Unwrapped first, so an unscaled AdjustedFace or an ObliqueFace is laid out with its
            // underlying font.
            Face base = plain(face);
            Font font;
            if (base instanceof OutlineFace o) {
                // An outline face: a Java font created from the same font bytes.
                font = Font.createFont(Font.TRUETYPE_FONT,
                        new ByteArrayInputStream(o.font().bytes()));
            } else if (base instanceof SystemFonts.SystemFace s) {
                // The system face's own font, resized below like the others.
                font = s.font;
            } else {
                // Any other face has no Java font to shape with.
                return NONE;
            }
            // Layout runs at SIZE; positions are scaled back down per glyph.
            return font.deriveFont(SIZE);
        } catch (Exception | LinkageError | AWTError e) {
            // Failures from font creation, linkage errors and AWT errors all become NONE, which is
            // cached.
            return NONE;
        }
    }
}
