/*
 * Parses animation-timeline items into Spec values and expands animation-range into its start and
 * end longhands, with pos() reading one bound into a range name and an offset. resolve() turns a
 * Shape and two Pos bounds into scroll offsets. A scroll timeline spans 0 to max, while a view
 * timeline derives its cover, contain, entry, exit and crossing ranges from the subject's position
 * and size against the port shrunk by its insets. Resolved.progress() then maps a current offset
 * to the animation's progress through a delay-free Timing, using fill outside the range.
 */
package dev.calbevel.armaweave.css;

import dev.calbevel.armaweave.data.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Scroll and view timelines: parsing animation-timeline items and animation-range, and placing
 * range bounds on a timeline's scroll range. A view shape carries the scroll range, the subject's
 * position and size, the insets and the port, which is enough to place any range name or offset.
 */
public final class ScrollTimeline {

    private ScrollTimeline() {}

    /** The kind of timeline one animation-timeline item names. */
    public enum Kind { NONE, SCROLL, VIEW, NAMED }

    /** A parsed animation-timeline item. */
    public record Spec(Kind kind, String name, String scroller, String axis, String insetStart,
            String insetEnd) {}

    /** A timeline's geometry: scroller key, orientation, scroll range and, for view timelines,
     * port, subject and insets. */
    public record Shape(String key, boolean horizontal, boolean view, float max, float port,
            float subjectStart, float subjectSize, String insetStart, String insetEnd)
            implements Data {}

    /** One shape plus the current offset on it. */
    public record Geo(Shape shape, float offset) {}

    /** A range bound: an optional range name plus an optional offset. */
    public record Pos(String name, String offset) {
        public static final Pos NORMAL = new Pos(null, null);
    }

    /** A shape with its range placed, in scroll coordinates. */
    public record Resolved(String key, boolean horizontal, float from, float to) implements Data {

        /** Where an offset lies between the bounds: 0..1 inside, below 0 or above 1 outside. */
        public float at(float offset) {
            // Example: from 100, to 300 and offset 150 give 50 / 200 = 0.25. An empty or inverted
            // range has no inside: offsets before from give -1, offsets after it give 2, and
            // exactly from gives 0.
            float span = to - from;
            if (span <= 0) return offset < from ? -1 : (offset > from ? 2 : 0);
            return (offset - from) / span;
        }

        /**
         * Progress for an offset: linear inside the range; before or after it, the value at that
         * end when the fill bit for that side is set, NaN otherwise. Iterations and direction are
         * the animation's own.
         */
        public float progress(Timing t, float offset) {
            float q = at(offset);
            // Bit 0x2 of fill holds the value before the range and bit 0x1 holds it after the
            // range. Inside the range, q is scaled to 0..1_000_000_000 as the time passed to the
            // unit Timing.
            if (q < 0) return (t.fill() & 0x2) == 0 ? Float.NaN
                    : ScrollTimeline.unit(t).progress(0L);
            if (q > 1) return (t.fill() & 0x1) == 0 ? Float.NaN
                    : ScrollTimeline.unit(t).progress(1_000_000_000L);
            return ScrollTimeline.unit(t).progress((long) (q * 1_000_000_000L));
        }
    }

    /** The animation's iterations and direction over a unit span with no delay. */
    private static Timing unit(Timing t) {
        // Only iterations and direction come from t; the other arguments are fixed, so the result
        // depends on t only through those two.
        return new Timing(0L, 0.0, 1000.0, t.iterations(), t.direction(), 3);
    }

    public static Spec parse(String item) {
        String v = item.trim();
        String l = v.toLowerCase();
        // Keywords and function names are compared in lower case, but a dashed name keeps its case
        // and must be a single word, such as "--Reveal".
        if (l.equals("none")) return new Spec(Kind.NONE, null, null, null, null, null);
        if (v.startsWith("--") && v.length() > 2 && v.indexOf(' ') < 0)
            return new Spec(Kind.NAMED, v, null, null, null, null);
        boolean scroll = l.startsWith("scroll(") && l.endsWith(")");
        boolean view = l.startsWith("view(") && l.endsWith(")");
        if (!scroll && !view) return null;
        // Inner words are lowercased. scroll() accepts a scroller keyword and an axis, view()
        // accepts an axis and inset words, and any other word inside scroll() rejects the item. A
        // later word of the same kind replaces an earlier one.
        String inner = v.substring(v.indexOf('(') + 1, v.length() - 1).trim();
        String scroller = "nearest", axis = "block";
        List<String> insets = new ArrayList<>();
        if (!inner.isEmpty()) {
            for (String w : CssWords.splitSpaces(inner.toLowerCase())) {
                if (scroll && CssWords.in(w, "nearest", "root", "self")) scroller = w;
                else if (CssWords.in(w, "block", "inline", "x", "y")) axis = w;
                else if (view) insets.add(w);
                else return null;
            }
        }
        if (scroll) return new Spec(Kind.SCROLL, null, scroller, axis, null, null);
        // One inset applies to both sides, so "view(x 10px)" gives axis x with insets 10px and
        // 10px. No inset gives auto for both, and three or more insets reject the item.
        if (insets.size() > 2) return null;
        return new Spec(Kind.VIEW, null, null, axis,
                insets.isEmpty() ? "auto" : insets.get(0),
                insets.size() < 2 ? (insets.isEmpty() ? "auto" : insets.get(0)) : insets.get(1));
    }

    /** True for the "x" and "inline" axes. */
    public static boolean horizontal(String axis) {
        return axis.equals("x") || axis.equals("inline");
    }

    private static boolean isName(String s) {
        return CssWords.in(s, "cover", "contain", "entry", "exit", "entry-crossing", "exit-crossing");
    }

    /** A range bound: "25%", "contain 25%", "exit -10%", or "normal". */
    public static Pos pos(String value) {
        // A range name counts only if it comes first, before any offset; the first other word is
        // the offset and later words are dropped. "contain 25%" gives contain and 25%, while "25%
        // contain" gives only the offset 25%.
        String[] w = CssWords.splitSpaces(value.trim().toLowerCase());
        String name = null, offset = null;
        for (String s : w) {
            if (s.equals("normal") || s.isEmpty()) continue;
            if (isName(s) && name == null && offset == null) name = s;
            else if (offset == null) offset = s;
        }
        return new Pos(name, offset);
    }

    /** animation-range shorthand: a range name followed by an offset stays together as the
     * start; a start without an end gets its own name as end when it is a bare name, else
     * "normal". */
    public static void range(String value, Map<String, String> out) {
        StringBuilder starts = new StringBuilder(), ends = new StringBuilder();
        for (String item : StyleSheet.splitTop(value, ',')) {
            List<String> words = Shorthands.words(item.trim());
            // An empty item or one with more than four words rejects the whole value before
            // anything is written to out.
            if (words.isEmpty() || words.size() > 4) throw new IllegalArgumentException("range");
            // Example: "entry 10% exit 90%" splits after two words into start "entry 10%" and end
            // "exit 90%"; "entry exit" splits after one. "contain" alone gets end "contain", and
            // "25%" alone gets end "normal".
            int split = 1;
            if (isName(words.get(0).toLowerCase()) && words.size() > 1
                    && !isName(words.get(1).toLowerCase()) && !words.get(1).equalsIgnoreCase("normal"))
                split = 2;
            String start = String.join(" ", words.subList(0, split));
            String end = split < words.size() ? String.join(" ", words.subList(split, words.size())) : null;
            if (end == null) {
                Pos p = pos(start);
                end = p.name() != null && p.offset() == null ? p.name() : "normal";
            }
            if (starts.length() > 0) {
                starts.append(", ");
                ends.append(", ");
            }
            starts.append(start);
            ends.append(end);
        }
        if (starts.length() == 0) throw new IllegalArgumentException("range");
        out.put("animation-range-start", starts.toString());
        out.put("animation-range-end", ends.toString());
    }

    /** Places the start and end bounds on the shape's scroll range. */
    public static Resolved resolve(Shape g, Pos start, Pos end) {
        if (!g.view()) {
            // For a scroll timeline, a bound without an offset is 0 or max, and an offset is
            // measured on 0..max: with max 1000, "25%" gives 250 and "40px" gives 40.
            float a = point(start, true, 0, g.max()), b = point(end, false, 0, g.max());
            return new Resolved(g.key(), g.horizontal(), a, b);
        }
        float is = inset(g.insetStart(), g.port()), ie = inset(g.insetEnd(), g.port());
        // Example: port 500, no insets, subject at 1000 with size 200. Cover runs 500..1200, from
        // where the subject's start meets the port end until its end passes the port start;
        // contain runs 700..1000, entry 500..700 and exit 1000..1200.
        float portStart = is, portEnd = g.port() - ie, s = g.subjectStart(), l = g.subjectSize();
        float coverA = s - portEnd, coverB = s + l - portStart;
        float containA = Math.min(s + l - portEnd, s - portStart);
        float containB = Math.max(s + l - portEnd, s - portStart);
        float[] cover = {coverA, coverB};
        return new Resolved(g.key(), g.horizontal(),
                view(start, true, cover, containA, containB, s, l, portStart, portEnd),
                view(end, false, cover, containA, containB, s, l, portStart, portEnd));
    }

    private static float view(Pos p, boolean start, float[] cover, float containA, float containB,
            float s, float l, float portStart, float portEnd) {
        // No range name means cover. Each name yields a start and an end in scroll offsets, and a
        // bound without an offset takes the start of its range if it is a start bound and the end
        // otherwise.
        float[] r = switch (p.name() == null ? "cover" : p.name()) {
            case "contain" -> new float[]{containA, containB};
            case "entry" -> new float[]{cover[0], containA};
            case "exit" -> new float[]{containB, cover[1]};
            case "entry-crossing" -> new float[]{s - portEnd, s + l - portEnd};
            case "exit-crossing" -> new float[]{s - portStart, s + l - portStart};
            default -> cover;
        };
        return point(p, start, r[0], r[1]);
    }

    /**
     * An offset counts from the range start across the range's length: exit 1000..1200 with "50%"
     * gives 1000 + 100 = 1100, whether the bound is a start or an end.
     */
    private static float point(Pos p, boolean start, float a, float b) {
        String o = p.offset();
        if (o == null) return start ? a : b;
        return a + length(o, b - a);
    }

    private static float inset(String v, float port) {
        // An auto or missing inset keeps the port edge; a percentage is taken of the port size.
        if (v == null || v.equals("auto")) return 0;
        return length(v, port);
    }

    static float length(String v, float basis) {
        String s = v.trim().toLowerCase();
        // Handles a percentage of basis, px, or a bare number. Any other text is handed whole to
        // Numbers.floatOr with 0 as its fallback, and no other unit is converted.
        if (s.endsWith("%")) return Numbers.floatOr(s.substring(0, s.length() - 1), 0) * basis / 100f;
        if (s.endsWith("px")) return Numbers.floatOr(s.substring(0, s.length() - 2), 0);
        return Numbers.floatOr(s, 0);
    }
}
