/*
 * Parses grid track-list text into a Template that holds the tracks before and after one optional
 * auto repeat, with one more line-name list than tracks on each side. Integer repeats are unrolled
 * while parsing. Template.expand later turns the auto repeat into a concrete count from the
 * available size and gap. It splices the name lists with join, so the names on either side of a
 * track boundary land on the same line. subgridNames works separately on the raw text with the
 * NAMES regex and spreads names over a fixed number of lines. Every path stays near the MAX_TRACKS
 * cap.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Numbers;
import dev.calbevel.armaweave.css.UnitContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A grid's column/row tracks: parsing a track list into tracks, line names and an
 * optional auto {@code repeat()}, expanding that repeat against the container, and
 * collecting {@code subgrid} line names.
 */
final class GridTracks {
    /** No track list, expanded or written, may hold more than this many tracks. */
    static final int MAX_TRACKS = 9999;

    /** One side of a track range: fixed size, an intrinsic keyword, or an {@code fr}. */
    enum Kind { LENGTH, FR, AUTO, MIN_CONTENT, MAX_CONTENT, FIT_CONTENT }

    /**
     * length is set only for LENGTH and FIT_CONTENT bounds and fr only for FR; the shared keyword
     * constants carry neither.
     */
    record Bound(Kind kind, Length length, float fr) {
        static final Bound AUTO = new Bound(Kind.AUTO, null, 0);
        static final Bound MIN_CONTENT = new Bound(Kind.MIN_CONTENT, null, 0);
        static final Bound MAX_CONTENT = new Bound(Kind.MAX_CONTENT, null, 0);
    }

    /** A {@code minmax(min, max)} track range; a plain {@code fr} is {@code (auto, Nfr)}. */
    record Track(Bound min, Bound max) {
        static final Track AUTO = new Track(Bound.AUTO, Bound.AUTO);

        boolean plainAuto() { return min.kind == Kind.AUTO && max.kind == Kind.AUTO; }
        boolean flexible() { return max.kind == Kind.FR; }
        /**
         * fit-content counts as an intrinsic max but not as an intrinsic min, because track() only
         * ever builds it as the max side with an auto min.
         */
        boolean intrinsicMax() {
            return max.kind == Kind.AUTO || max.kind == Kind.MIN_CONTENT || max.kind == Kind.MAX_CONTENT || max.kind == Kind.FIT_CONTENT;
        }
        boolean intrinsicMin() { return min.kind == Kind.AUTO || min.kind == Kind.MIN_CONTENT || min.kind == Kind.MAX_CONTENT; }
    }

    /** A parsed {@code repeat()}: whether it is {@code auto-fit} and its body tracks/names. */
    record Repeat(boolean fit, List<Track> body, List<List<String>> lines) {}

    /**
     * The expanded tracks and line names, with the repeat's track range
     * {@code [repeatStart, repeatEnd)} and whether that repeat is {@code auto-fit}.
     */
    record Expanded(List<Track> tracks, int repeatStart, int repeatEnd, boolean fit, List<List<String>> lines) {}

    /**
     * A parsed track list: the tracks before and after an optional auto repeat, and
     * the line names on each side (one more name list than tracks on each side).
     */
    record Template(List<Track> before, Repeat repeat, List<Track> after,
                    List<List<String>> beforeNames, List<List<String>> afterNames) {
        /**
         * The first list of more merges into the last list of to, since both describe the same
         * grid line; the rest are copied. For example, to=[[a]] and more=[[b],[c]] give
         * [[a,b],[c]]. Both lists must be non-empty, and to's last list must be mutable, which
         * fresh() provides.
         */
        static void join(List<List<String>> to, List<List<String>> more) {
            to.get(to.size() - 1).addAll(more.get(0));
            for (int i = 1; i < more.size(); i++) to.add(new ArrayList<>(more.get(i)));
        }

        /**
         * A single empty, mutable name list: the line before the first track, ready for join to
         * merge into.
         */
        static List<List<String>> fresh() {
            List<List<String>> l = new ArrayList<>();
            l.add(new ArrayList<>());
            return l;
        }

        /** Resolve the repeat against {@code avail} (NaN → one repetition). */
        Expanded expand(float avail, float gap) { return expand(avail, gap, null, false); }

        /**
         * Whether the repeat body has a track without a fixed length on either side,
         * or with a {@code fit-content()} max.
         */
        boolean intrinsicRepeat() {
            // With no auto repeat, nothing is intrinsic. Otherwise the first body track with a
            // fit-content max, or with neither side a LENGTH (for example auto or
            // minmax(min-content, 1fr)), makes it true.
            if (repeat == null) return false;
            for (Track t : repeat.body)
                if (t.max.kind == Kind.FIT_CONTENT || (t.max.kind != Kind.LENGTH && t.min.kind != Kind.LENGTH)) return true;
            return false;
        }

        /**
         * Resolve the repeat against {@code avail}: the largest count that fits (or,
         * with {@code atLeast}, the smallest that fills), at least one and within the
         * track cap. {@code unit}, when given, supplies each repeated track's size.
         */
        Expanded expand(float avail, float gap, float[] unit, boolean atLeast) {
            // Without an auto repeat, the tracks are concatenated and the range [0, 0) is empty.
            // Joining afterNames merges its first list into the line between the last before-track
            // and the first after-track.
            if (repeat == null) {
                List<Track> all = new ArrayList<>(before); all.addAll(after);
                List<List<String>> lines = fresh(); join(lines, beforeNames); join(lines, afterNames);
                return new Expanded(all, 0, 0, false, lines);
            }
            int k = repeat.body.size();
            int fixedCount = before.size() + after.size();
            int count = 1;
            // A NaN or infinite avail leaves the count at one repetition.
            if (!Float.isNaN(avail) && !Float.isInfinite(avail)) {
                float fixedSize = 0, repeated = 0;
                for (Track t : before) fixedSize += unit(t, avail);
                for (Track t : after) fixedSize += unit(t, avail);
                // each repeated track counts as at least one pixel
                for (int i = 0; i < k; i++)
                    repeated += Math.max(1, unit != null ? unit[i] : unit(repeat.body.get(i), avail));
                // room is what is left after the fixed tracks and the gaps between them. per is
                // one repetition's track sizes plus one gap per body track. For example, avail
                // 500, gap 10, no fixed tracks and one 100px body track give room 510 and per 110.
                // floor gives 4 (4×100 + 3×10 = 430 fits). With atLeast, ceil gives 5. The 0.0001
                // keeps an exact quotient from rounding up.
                float room = avail - fixedSize - gap * (fixedCount - 1);
                float per = repeated + gap * k;
                if (per > 0) count = (int) Math.max(1, atLeast
                        ? Math.ceil(room / per - 0.0001) : Math.floor(room / per));
            }
            // keep the whole list within the track cap
            count = Math.max(1, Math.min(count, (MAX_TRACKS - fixedCount) / k));
            List<Track> all = new ArrayList<>(before);
            // start and end bracket the repeated tracks, so callers can tell them apart, for
            // example for auto-fit.
            int start = all.size();
            for (int i = 0; i < count; i++) all.addAll(repeat.body);
            int end = all.size();
            all.addAll(after);
            List<List<String>> lines = fresh(); join(lines, beforeNames);
            // Each repetition's first name list merges with the previous one's last.
            // repeat(auto-fill, [a] 10px [b]) twice gives [[a],[b,a],[b]].
            for (int i = 0; i < count; i++) join(lines, repeat.lines);
            join(lines, afterNames);
            return new Expanded(all, start, end, repeat.fit, lines);
        }

        /** One track's set size for {@link #expand}: the larger of its fixed bounds, or 0 when neither is fixed. */
        private static float unit(Track t, float avail) {
            // Examples: minmax(100px, 1fr) → 100 (only the min is fixed); fit-content(200px) →
            // 200; auto → 0.
            float max = size(t.max, avail), min = size(t.min, avail);
            return Float.isNaN(max) ? (Float.isNaN(min) ? 0 : min) : (Float.isNaN(min) ? max : Math.max(max, min));
        }

        /** A bound's fixed size for {@link #expand}, or NaN when it is not a length. */
        private static float size(Bound b, float avail) {
            // A fit-content bound counts its cap as a fixed size. Percentages resolve against
            // avail.
            return b.kind == Kind.LENGTH || b.kind == Kind.FIT_CONTENT ? b.length.resolve(avail) : Float.NaN;
        }
    }

    // one empty shared track list for every grid that declares none
    static final Template NONE = new Template(List.of(), null, List.of(), List.of(List.of()), List.of(List.of()));

    private GridTracks() {}

    /**
     * Parse a {@code grid-template-columns}/{@code rows} value. Accepts lengths,
     * {@code fr}, {@code auto}, the intrinsic sizes, {@code minmax()},
     * {@code fit-content()}, bracketed line names, integer {@code repeat()}s (expanded
     * here) and one {@code auto-fill}/{@code auto-fit} repeat. Returns null for an
     * invalid list.
     */
    static Template parse(String spec, float fontSize, UnitContext units) {
        // NumberFormatException from the count or fr parsing, and the IllegalArgumentException
        // thrown by track/bound/inner, all end in the null return below.
        try {
            List<Track> before = new ArrayList<>(), after = new ArrayList<>();
            List<List<String>> bl = Template.fresh(), al = Template.fresh();
            Repeat repeat = null;
            boolean inName = false;  // inside a multi-word [a b] list
            // The original-case word is kept for line names; the lower-cased w is used only for
            // matching keywords and sizes.
            for (String word : Length.words(CssWords.spaceBrackets(spec.trim()))) {
                String w = word.trim().toLowerCase();
                // Until the auto repeat is seen, names and tracks go to the before side; after it,
                // they go to the after side.
                List<List<String>> lines = repeat == null ? bl : al;
                // bracketed names go to the current line; each track opens the next one
                if (inName || w.startsWith("[")) {
                    // Names keep their written case. A list spread over several words keeps inName
                    // set until a word ending in ']' closes it.
                    for (String name : CssWords.splitSpaces(
                            word.trim().replace("[", " ").replace("]", " ").trim()))
                        if (!name.isEmpty()) lines.get(lines.size() - 1).add(name);
                    inName = !w.endsWith("]");
                    continue;
                }
                // Empty words and none add no track.
                if (w.isEmpty() || w.equals("none")) continue;
                if (w.startsWith("repeat(")) {
                    // The body is parsed recursively as its own track list. For example, repeat(3,
                    // [a] 100px) gives count "3", body tracks [100px] and names [[a],[]].
                    List<String> args = split(inner(word.trim()));
                    if (args.size() != 2) return null;
                    String count = args.get(0).trim().toLowerCase();
                    Template body = parse(args.get(1), fontSize, units);
                    // A valid body has at least one track and no auto repeat of its own.
                    // After-tracks would only exist behind such a repeat, so their presence is
                    // also rejected.
                    if (body == null || body.repeat != null || !body.after.isEmpty() || body.before.isEmpty()) return null;
                    if (count.equals("auto-fill") || count.equals("auto-fit")) {
                        // only one auto repeat per list; its count resolves in expand
                        if (repeat != null) return null;
                        // Only the body's before side is kept. From here on, tracks and names land
                        // in after/al, so bl's last list names the line before the repeat and al's
                        // first the line after it.
                        repeat = new Repeat(count.equals("auto-fit"), body.before, body.beforeNames);
                    } else {
                        // an integer repeat is expanded here, capped at the track limit
                        int times = Integer.parseInt(count);
                        // Zero or negative counts make the list invalid.
                        if (times < 1) return null;
                        // Each unrolled repeat is capped on its own; with a 3-track body that is
                        // at most 3333 copies.
                        times = Math.min(times, MAX_TRACKS / body.before.size());
                        for (int i = 0; i < times; i++) {
                            (repeat == null ? before : after).addAll(body.before);
                            // Each copy's names merge at the boundary, just as in expand.
                            Template.join(lines, body.beforeNames);
                        }
                    }
                    continue;
                }
                (repeat == null ? before : after).add(track(w, fontSize, units));
                // Each track opens a new, empty line after itself, which keeps one more name list
                // than tracks.
                lines.add(new ArrayList<>());
            }
            // Several capped integer repeats can still add up past the cap, so the total is
            // checked once more.
            if (before.size() + after.size() > MAX_TRACKS) return null;
            Template t = new Template(before, repeat, after, bl, al);
            // beside an intrinsic auto repeat, every other track needs a fixed length on one side
            if (t.intrinsicRepeat()) for (List<Track> side : List.of(before, after))
                for (Track k : side) if (k.min.kind != Kind.LENGTH && k.max.kind != Kind.LENGTH)
                    return null;
            return t;
        } catch (IllegalArgumentException e) {
            // Any malformed word invalidates the whole list rather than being skipped.
            return null;
        }
    }

    // a repeat() call (count, body) or a bracketed name list
    private static final Pattern NAMES = Pattern.compile(
            "repeat\\(\\s*([^,]+),((?:[^()]|\\([^()]*\\))*)\\)|\\[([^\\]]*)\\]");

    /**
     * The line names a {@code subgrid} spec gives to {@code lines} lines (exactly
     * {@code lines} entries), in spec order: bracketed name lists and repeat()
     * expansions (integer or {@code auto-fill} counts); names past the last line
     * are dropped.
     */
    static List<List<String>> subgridNames(String spec, int lines) {
        // The result always has exactly lines entries, all empty when the spec is not a subgrid.
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < lines; i++) out.add(new ArrayList<>());
        String text = spec.trim();
        // The subgrid keyword is matched case-insensitively at the start.
        if (!text.regionMatches(true, 0, "subgrid", 0, 7)) return out;
        text = text.substring("subgrid".length());
        // tokenize in document order: a repeat (count and its name lists) or a bare
        // bracketed name list
        List<Object[]> tokens = new ArrayList<>();  // {count|null, List<List<String>>}
        // fixed counts the lines claimed by bare name lists and integer repeats; an auto-fill
        // repeat later gets the lines left over.
        int fixed = 0;
        Matcher m = NAMES.matcher(text);
        while (m.find()) {
            // Group 3 is a bare bracketed list; otherwise group 1 is the repeat count and group 2
            // its body.
            if (m.group(3) != null) {
                tokens.add(new Object[] { null, List.of(names(m.group(3))) });
                fixed++;
                continue;
            }
            List<List<String>> body = new ArrayList<>();
            // The body is scanned with the same pattern, and only its bracketed lists are kept.
            Matcher bm = NAMES.matcher(m.group(2));
            while (bm.find()) if (bm.group(3) != null) body.add(names(bm.group(3)));
            tokens.add(new Object[] { m.group(1).trim(), body });
            // An integer repeat claims count × body-size lines; other counts claim none.
            if (Numbers.isInt(m.group(1).trim()))
                fixed += Integer.parseInt(m.group(1).trim()) * body.size();
        }
        int line = 0;
        for (Object[] t : tokens) {
            List<List<String>> body = (List<List<String>>) t[1];
            int times = 1;
            if (t[0] != null) {
                if (body.isEmpty()) continue;  // an empty repeat contributes nothing
                String count = (String) t[0];
                // For example, 6 lines, 2 fixed and a 2-list body give (6 − 2) / 2 = 2
                // repetitions; Math.max keeps the result at zero or above when fixed exceeds
                // lines.
                if (count.equalsIgnoreCase("auto-fill"))
                    times = Math.max(0, (lines - fixed) / body.size());
                else if (Numbers.isInt(count)) times = Integer.parseInt(count);
                else continue;  // any other count is skipped
            }
            // Output stops once line reaches lines, so names past the last line are dropped.
            for (int r = 0; r < times && line < lines; r++) for (List<String> names : body) {
                if (line < lines) out.get(line).addAll(names);
                line++;
            }
        }
        return out;
    }

    /**
     * Splits a bracket's contents on spaces and drops empty pieces.
     */
    private static List<String> names(String inside) {
        List<String> out = new ArrayList<>();
        for (String n : CssWords.splitSpaces(inside.trim())) if (!n.isEmpty()) out.add(n);
        return out;
    }

    /**
     * w arrives already lower-cased from parse.
     */
    private static Track track(String w, float fontSize, UnitContext units) {
        if (w.startsWith("minmax(")) {
            List<String> args = split(inner(w));
            if (args.size() != 2) throw new IllegalArgumentException(w);
            // The min side is parsed with max=false, so an fr there throws.
            return new Track(bound(args.get(0), false, fontSize, units), bound(args.get(1), true, fontSize, units));
        }
        if (w.startsWith("fit-content(")) {
            // fit-content() needs a real length or percentage as its cap
            Length cap = Length.parse(inner(w).trim(), fontSize, fontSize, units);
            // A cap that parses as auto or none is rejected like a non-length.
            if (cap.unit() == Length.Unit.AUTO || cap.unit() == Length.Unit.NONE)
                throw new IllegalArgumentException(w);
            return new Track(Bound.AUTO, new Bound(Kind.FIT_CONTENT, cap, 0));
        }
        if (w.endsWith("fr")) return new Track(Bound.AUTO, bound(w, true, fontSize, units));  // a fr track is (auto, Nfr)
        // For example, 100px gives (100px, 100px) and min-content gives (min-content,
        // min-content).
        Bound b = bound(w, true, fontSize, units);
        // a bare auto track is the shared AUTO track
        return b.kind == Kind.AUTO ? Track.AUTO : new Track(b, b);
    }

    /** One side of a track: a fixed length, an {@code fr}, or a (case-insensitive) keyword. */
    private static Bound bound(String text, boolean max, float fontSize, UnitContext units) {
        String w = text.trim().toLowerCase();
        switch (w) {
            case "auto": return Bound.AUTO;
            case "min-content": return Bound.MIN_CONTENT;
            case "max-content": return Bound.MAX_CONTENT;
        }
        // an fr is only valid as a max, and never negative
        if (w.endsWith("fr")) {
            // "1.5fr" gives 1.5; a non-numeric prefix throws NumberFormatException, which parse
            // treats as invalid.
            float fr = Float.parseFloat(w.substring(0, w.length() - 2));
            if (max && fr >= 0) return new Bound(Kind.FR, null, fr);
            throw new IllegalArgumentException(w);
        }
        // Reaching this point means the word is neither a keyword nor an fr, so it must parse as a
        // length.
        Length length = Length.parse(w, fontSize, fontSize, units);
        // auto and none are not lengths here
        if (length.unit() == Length.Unit.AUTO || length.unit() == Length.Unit.NONE)
            throw new IllegalArgumentException(w);
        return new Bound(Kind.LENGTH, length, 0);
    }

    /** Inside of a call like {@code repeat(...)}/{@code minmax(...)}: between its first '(' and last ')'. */
    private static String inner(String call) {
        // For "minmax(1px, calc(50% - 2px))" this returns "1px, calc(50% - 2px)". A missing ')'
        // leaves close at −1, below open, and throws.
        int open = call.indexOf('('), close = call.lastIndexOf(')');
        if (close < open) throw new IllegalArgumentException(call);
        return call.substring(open + 1, close);
    }

    /** Split on commas at depth 0, so a nested call like {@code calc(100%/3)} stays whole. */
    static List<String> split(String s) {
        // "auto-fill, minmax(10px, 1fr)" splits into "auto-fill" and " minmax(10px, 1fr)". Pieces
        // are not trimmed, so callers trim them.
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) { out.add(s.substring(start, i)); start = i + 1; }
        }
        out.add(s.substring(start));
        return out;
    }
}
