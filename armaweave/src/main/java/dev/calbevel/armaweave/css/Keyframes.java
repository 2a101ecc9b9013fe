/*
 * Models a parsed keyframes block and answers per-property interpolated values from it. parse
 * builds Key stops sorted by offset. The transform methods (under, over, substituted,
 * keywordsResolved, registered, composing) each return a new instance over rewritten keys and
 * never modify this one. media plus earlier form a chain that select walks to find the active
 * block. stops flattens one property into a track padded with base stops at 0 and 1; value samples
 * that track through segment, easing and Interpolate.mix, and track turns it into packed colours.
 * Instances with syntaxes set also compute the mixed result against the remembered element.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * Parsed {@code @keyframes}: keyframe stops whose values are RAW, sparse (only the
 * properties each stop declares — needed for additive composition), in source order.
 * Interpolation happens per sample at the animated prop's own syntax: typed mix + compute for
 * registered props, or the plain unit/colour mix otherwise.
 */
public final class Keyframes {

    /** @param offset in [0,1]; @param values raw declared longhands; @param easing the stop's
     *  animation-timing-function, or null to use the animation's */
    public record Key(float offset, Map<String, String> values, Easing easing, Compose.Op composite) {
        /**
         * The three-argument form leaves composite null, so the key follows whatever composing
         * later supplies, and until then stops does not compose it.
         */
        public Key(float offset, Map<String, String> values, Easing easing) {
            this(offset, values, easing, null);
        }
    }

    /** A per-property stop track (offsets/values/easings), the product of {@link #stops}. */
    public record Stops(float[] offsets, String[] values, Easing[] easings) {}

    /**
     * Shared by reference with the copies made by under; this class never modifies it after
     * construction.
     */
    private final List<Key> keys;
    /** Properties this block animates, collected from the keys at construction. */
    private final Set<String> props = new LinkedHashSet<>();
    /** The {@code @media} prelude this block sits under, or {@code null} at top level. */
    private Media media;
    /** The shadowed same-name block in an EARLIER {@code @media} scope (null = none), so editing the
     *  viewport swaps back to it without a stylesheet rescan. */
    private Keyframes earlier;
    /** Any stop declares a wide keyword ({@code initial}/{@code inherit}/{@code unset}), so the
     *  common no-keyword block skips the resolution entirely. */
    private final boolean wide;
    /** Any stop carries a non-replace composite — composition needed in {@link #stops}. */
    private final boolean composes;
    /** The registered syntax per animated property, attached by {@link #registered}; null on the raw
     *  {@code @keyframes} block (values stay raw). */
    private Map<String, Syntax> syntaxes;
    /** The element {@link #value} computes a registered value {@code at} — only meaningful alongside
     *  {@link #syntaxes}. */
    private Style element;

    /**
     * Precomputes props, wide and composes in one pass so later calls can skip work. The flags
     * describe only these keys, which is why every transformed copy is built through this
     * constructor again.
     */
    private Keyframes(List<Key> keys) {
        this.keys = keys;
        // fold the raw stops once
        boolean any = false, compose = false;
        for (Key k : keys) {
            props.addAll(k.values().keySet());
            // Example: a stop declaring opacity as " Inherit " sets wide, since wideKeyword trims
            // and ignores case.
            for (String v : k.values().values()) any |= wideKeyword(v);
            // A null or REPLACE composite leaves composes false, so stops never calls
            // Compose.apply for this block.
            compose |= k.composite() != null && k.composite() != Compose.Op.REPLACE;
        }
        wide = any;
        composes = compose;
    }

    /** A keyframes model from already-built stops. */
    public static Keyframes of(List<Key> keys) {
        return new Keyframes(List.copyOf(keys));
    }

    /** The stops. */
    public List<Key> keys() {
        return keys;
    }

    /**
     * A CONDITION-GUARDED view of this block under prelude {@code m}, shadowing {@code before}
     * (or null) — so the stylesheet can swap the active block per {@code @media}.
     */
    public Keyframes under(Media m, Keyframes before) {
        // The copy rebuilds props and flags from the same keys list, but syntaxes and element are
        // not carried over.
        Keyframes c = new Keyframes(keys);
        c.media = m;
        c.earlier = before;
        return c;
    }

    /**
     * This block with {@code base} appended at the bottom of its shadow chain; an unscoped block or a
     * null {@code base} leaves the instance as-is.
     */
    public Keyframes over(Keyframes base) {
        // Example: A scoped under m1 whose earlier is B scoped under m2 becomes A' -> B' -> base
        // after over(base), with each link rebuilt through under. An unscoped link returns itself,
        // so base is not appended below it.
        if (base == null || media == null) return this;
        return under(media, earlier == null ? base : earlier.over(base));
    }

    /**
     * A copy whose keys' values are substituted through {@code resolve} ({@code var()} resolution,
     * given {@code (rawDecl, ownVars)} from the key's OWN custom props). Shares the scoping fields; a
     * block with no {@code var(} reference is returned as-is.
     */
    public Keyframes substituted(BiFunction<String, Map<String, String>, String> resolve) {
        boolean any = false;
        // A scan comes first so a block with no var( reference returns this and keeps its
        // identity.
        for (Key k : keys) for (String v : k.values().values()) any |= v != null && v.indexOf("var(") >= 0;
        if (!any) return this;
        List<Key> out = new ArrayList<>();
        for (Key k : keys) {
            Map<String, String> m = new LinkedHashMap<>();
            // Custom properties come from this key alone, not from other stops, and are handed to
            // resolve as the key's own variables.
            Map<String, String> own = customsOf(k.values());
            for (Map.Entry<String, String> e : k.values().entrySet()) {
                // Null values and values without var( pass through unchanged; only referencing
                // values go to resolve.
                String v = e.getValue() == null || e.getValue().indexOf("var(") < 0 ? e.getValue()
                        : resolve.apply(e.getValue(), own);
                if (v != null) m.put(e.getKey(), v);   // an INVALID resolution omits this declaration (not swallows the block)
            }
            // Offset, easing and composite carry over, so only the values map differs from the
            // source key.
            out.add(new Key(k.offset(), m, k.easing(), k.composite()));
        }
        // As in the other copies, media and earlier are reattached but syntaxes and element are
        // not.
        Keyframes c = new Keyframes(out);
        c.media = media;
        c.earlier = earlier;
        return c;
    }

    /**
     * Returns an immutable empty map when the key declares no custom property, avoiding a map
     * allocation per key.
     */
    private static Map<String, String> customsOf(Map<String, String> values) {
        Map<String, String> out = null;
        for (Map.Entry<String, String> e : values.entrySet())
            if (e.getKey().startsWith("--") && e.getValue() != null) {
                if (out == null) out = new HashMap<>();
                out.put(e.getKey(), e.getValue());
            }
        return out == null ? Map.of() : out;
    }

    /**
     * A copy whose keys' wide keywords route through {@code resolve} ({@code (prop, lowerTrimmedKeyword)}
     * -> the resolved value, or null to keep the raw keyword). Identity with no keyword, so ordinary
     * blocks stay untouched.
     */
    public Keyframes keywordsResolved(BiFunction<String, String, String> resolve) {
        // The wide flag from the constructor makes this an identity return for blocks without a
        // wide keyword.
        if (!wide) return this;
        List<Key> out = new ArrayList<>(keys.size());
        for (Key k : keys) {
            Map<String, String> m = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : k.values().entrySet()) {
                // resolve sees the property and the normalized keyword, e.g. "initial" for a raw "
                // INITIAL ". Non-keyword values leave r null and are kept as written.
                String v = e.getValue(), r = wideKeyword(v) ? resolve.apply(e.getKey(), v.trim().toLowerCase(Locale.ROOT)) : null;
                m.put(e.getKey(), r != null ? r : v);   // null = keep the raw value
            }
            out.add(new Key(k.offset(), m, k.easing(), k.composite()));
        }
        Keyframes c = new Keyframes(out);
        c.media = media;
        c.earlier = earlier;
        return c;
    }

    /**
     * The element-bound transform: each animated property's stop values run through its registered
     * syntax against {@code s}. The returned instance shares the scoping and remembers the
     * syntaxes+element, so {@link #value} computes the mixed result through the same syntax.
     */
    public Keyframes registered(Style s, Map<String, Syntax> typed) {
        // An empty map returns this unchanged, so syntaxes stays null and value skips the final
        // compute.
        if (typed.isEmpty()) return this;
        List<Key> out = new ArrayList<>(keys.size());
        for (Key k : keys) {
            // A mutable copy of the key's map is edited in place through setValue, leaving the
            // source key's map intact.
            Map<String, String> m = new LinkedHashMap<>(k.values());
            for (Map.Entry<String, String> e : m.entrySet()) {
                Syntax syntax = typed.get(e.getKey());
                // Only properties with a registered syntax and a non-null value are computed; all
                // others stay raw.
                if (syntax != null && e.getValue() != null) e.setValue(syntax.compute(e.getValue(), s));
            }
            out.add(new Key(k.offset(), m, k.easing(), k.composite()));
        }
        Keyframes c = new Keyframes(out);
        c.media = media;
        c.earlier = earlier;
        // Remembered so value can mix through the same syntax and then compute the mixed result
        // against s.
        c.syntaxes = typed;
        c.element = s;
        return c;
    }

    /** The registered syntax for animated property {@code p}, or null on the raw block / unregistered
     *  property. */
    private Syntax syntaxOf(String p) {
        // Null on any block that never went through registered, in which case value returns the
        // mixed string without computing it.
        return syntaxes == null ? null : syntaxes.get(p);
    }

    /**
     * {@code animation-composition} for THIS animation's {@code op}, applied to every key that lacks one
     * of its own; a per-keyframe {@code animation-composition} wins, even for REPLACE. A no-op
     * (returns {@code this}) for REPLACE/null.
     */
    public Keyframes composing(Compose.Op op) {
        // Keys that already declare a composite keep it, including an explicit REPLACE, so a
        // per-keyframe value always wins.
        if (op == null || op == Compose.Op.REPLACE) return this;
        List<Key> out = new ArrayList<>(keys.size());
        for (Key k : keys)
            out.add(k.composite() != null ? k
                    : new Key(k.offset(), k.values(), k.easing(), op));
        // Rebuilding through the constructor recomputes composes, which becomes true once op lands
        // on any key.
        Keyframes c = new Keyframes(out);
        c.media = media;
        c.earlier = earlier;
        return c;
    }

    /** Whether {@code v} is {@code initial}/{@code inherit}/{@code unset}, ignoring case and
     *  surrounding whitespace. */
    private static boolean wideKeyword(String v) {
        if (v == null) return false;
        String t = v.trim();
        // This is an exact match after trimming, so a keyword that is only part of a longer value
        // does not count.
        return t.equalsIgnoreCase("initial") || t.equalsIgnoreCase("inherit") || t.equalsIgnoreCase("unset");
    }

    /**
     * The {@code @keyframes} to use under the current {@code state}: this block if it has no prelude
     * ({@code media == null}) or its prelude matches; otherwise the nearest {@link #earlier} in
     * the shadow chain that does. Returns {@code null} if none matches. A null {@code state} matches
     * any prelude.
     */
    public Keyframes select(Media.State state) {
        // Walks from this block down the earlier chain and returns the first unscoped or matching
        // link, so a later block shadows earlier ones while its prelude holds.
        for (Keyframes k = this; k != null; k = k.earlier)
            if (k.media == null || state == null || k.media.matches(state)) return k;
        return null;
    }

    /**
     * Parses the body of a {@code @keyframes} rule ({@code from{} to{} 50%{} …). Selectors may be
     * comma-separated. {@code animation-timing-function} in a stop is that stop's ease; every other
     * declared value is KEPT RAW; {@code !important} declarations are dropped.
     */
    public static Keyframes parse(String body) {
        List<Key> keys = new ArrayList<>();
        int pos = 0;
        while (true) {
            // Each pass consumes one selector up to '{' and its stop body up to the first '}'
            // after it.
            int open = body.indexOf('{', pos);
            if (open < 0) break;
            int close = body.indexOf('}', open);
            // For an unclosed final stop, the body runs to the end of the string; pos then passes
            // the end, indexOf finds no further '{', and the loop ends.
            if (close < 0) close = body.length();
            String selector = body.substring(pos, open).trim().toLowerCase();
            Map<String, String> values = new LinkedHashMap<>();
            Easing easing = null;
            Compose.Op composite = null;
            for (String decl : StyleSheet.splitTop(body.substring(open + 1, close), ';')) {
                int colon = decl.indexOf(':');
                if (colon < 0) continue;
                String name = decl.substring(0, colon).trim();
                String v = decl.substring(colon + 1).trim();
                // Regular property names are lowercased while custom property names keep their
                // case.
                String prop = name.startsWith("--") ? name : name.toLowerCase();   // custom prop is case-sensitive
                // Spaces are removed before the check, so "! important" is matched as well.
                if (v.toLowerCase().replace(" ", "").endsWith("!important")) continue;   // keyframe !important is ignored
                if (prop.equals("animation-timing-function")) { easing = Easing.parse(v); continue; }
                if (prop.equals("animation-composition")) { composite = Compose.Op.parse(v); continue; }
                if (prop.startsWith("--")) { values.put(prop, v); continue; }
                Property p = Properties.get(prop);
                // Unknown properties and animation or transition properties fall through here and
                // are dropped.
                if (p != null && !prop.startsWith("animation") && !prop.startsWith("transition")) {   // no motion-of-motion
                    if (p.shorthand()) {
                        // Expansion receives values, so its longhands land in the same map as the
                        // directly declared ones.
                        try { Shorthands.expand(prop, v, values); }
                        catch (RuntimeException ignored) {}                // a wrong-syntax shorthand is ignored, not the block
                    } else if (p.animation() != Property.Animation.NOT_ANIMATABLE) values.put(prop, v);
                }   // a NOT_ANIMATABLE declaration is dropped
            }
            // Each selector in a list gets its own Key sharing the same values map, easing and
            // composite; e.g. "from, 50%" yields keys at 0 and 0.5.
            for (String sel : CssWords.splitChar(selector, ',')) {
                String s = sel.trim();
                float at = s.equals("from") ? 0f : s.equals("to") ? 1f : Float.NaN;
                // Example: "25%" gives 0.25. A non-numeric percentage or an unknown word stays
                // NaN, which fails the range test below.
                if (s.endsWith("%")) at = Numbers.floatOr(s.substring(0, s.length() - 1), Float.NaN) / 100f;
                // The range test also rejects "150%", which gives 1.5.
                if (at >= 0f && at <= 1f) keys.add(new Key(at, values, easing, composite));   // out-of-range offsets omitted
            }
            pos = close + 1;
        }
        // Sorting places repeated offsets next to each other, which the overwrite in stops relies
        // on.
        keys.sort(Comparator.comparingDouble(Key::offset));   // stable: equal offsets keep source order
        return new Keyframes(keys);
    }

    /** All longhand names declared across the stops (for the animation's property filter). */
    public Set<String> properties() {
        // A live set owned by this instance and filled only in the constructor.
        return props;
    }

    /** {@code prop} interpolated at the animation timeline position {@code p} in [0,1]; {@code base}
     *  is the element's own value, filling any offset a stop leaves undeclared; {@code color} is the
     *  computed colour (for {@code currentColor}). */
    public String value(String prop, float p, String base, Easing ease, int color) {
        // Delegates with REPLACE and iteration 0, so no accumulation is applied.
        return value(prop, p, base, ease, color, Compose.Op.REPLACE, 0.0);
    }

    /**
     * As {@link #value}, accumulated over {@code iteration} repeats of the final stop value when
     * {@code op} is {@code accumulate}.
     */
    public String value(String prop, float p, String base, Easing ease, int color,
                        Compose.Op op, double iteration) {
        Stops s = stops(prop, base, ease, color);
        // Example: with offsets [0, 0.5, 1], p 0.75 selects segment 1 with span 0.5 and local
        // progress 0.5 before easing.
        int i = segment(s.offsets, p);
        float span = s.offsets[i + 1] - s.offsets[i];
        // The easing comes from the segment's starting stop. A zero-length segment from coincident
        // offsets is eased at progress 1 instead of dividing by zero.
        float e = s.easings[i].at(span <= 0f ? 1f : (p - s.offsets[i]) / span);
        Syntax syntax = syntaxOf(prop);
        String mixed = Interpolate.mix(prop, syntax, s.values[i], s.values[i + 1], e, color);
        if (op == Compose.Op.ACCUMULATE)   // accumulate over the pre-compute value; registered computes once, after
            mixed = Compose.repeated(prop, syntax, s.values[s.values.length - 1], mixed, iteration, color);
        // Raw blocks return the mix as is; registered blocks compute it against the remembered
        // element.
        return syntax == null ? mixed : syntax.compute(mixed, element);
    }

    /**
     * A numeric colour {@link Track} for {@code prop} — every stop parsed ONCE via {@link Colors#parse}
     * against {@code color}. The base seeds the lane at an offset the stops leave undeclared.
     */
    public Track track(String prop, Timing timing, String base, Easing ease, int color) {
        Stops s = stops(prop, base, ease, color);
        int[] colors = new int[s.values.length];
        // Each stop string is parsed to a packed colour once here, so the Track receives ints
        // rather than strings.
        for (int i = 0; i < colors.length; i++) colors[i] = Colors.parse(s.values[i], color);
        // The base is parsed too and handed to Track alongside the stop arrays.
        return new Track(timing, s.offsets, colors, s.easings, Colors.parse(base, color));
    }

    /** The segment {@code i} with {@code offsets[i] <= p < offsets[i+1]} (stops guaranteed to span
     *  [0,1] by {@link #stops}, so a valid segment always exists). */
    private static int segment(float[] offsets, float p) {
        // The scan stops at length-2 so i+1 is always valid, and p at or past the final offset
        // lands in the last segment; e.g. p 1 with offsets [0, 0.5, 1] gives 1.
        int i = 0;
        while (i < offsets.length - 2 && p >= offsets[i + 1]) i++;
        return i;
    }

    /**
     * The expanded per-property stop track for {@code prop}: declared values in source order (the
     * last declaration of a repeated offset wins), then a 0% stop at {@code base} and a 100% stop at
     * {@code base} when the offsets do not already span [0,1] — each default stop carries the
     * animation's {@code ease}. Uses opaque black as the computed colour.
     */
    public Stops stops(String prop, String base, Easing ease) {
        return stops(prop, base, ease, -16777216);
    }

    /** As {@link #stops} at the computed colour {@code color}. */
    public Stops stops(String prop, String base, Easing ease, int color) {
        List<Float> offs = new ArrayList<>();
        List<String> vals = new ArrayList<>();
        List<Easing> eases = new ArrayList<>();
        for (Key k : keys) {   // declared stops, source order; a repeated offset OVERWRITES (last wins)
            String v = k.values().get(prop);
            if (v == null) continue;
            // compose before the overwrite so each key's value carries its own composite
            if (composes && k.composite() != null) v = Compose.apply(prop, syntaxOf(prop), base, v, k.composite(), color);
            // A key without its own easing takes the animation's ease.
            Easing e = k.easing() == null ? ease : k.easing();
            int last = offs.size() - 1;
            // Only the previous entry is compared, so the overwrite needs equal offsets to be
            // adjacent, as the sort in parse leaves them.
            if (last >= 0 && offs.get(last) == k.offset()) { vals.set(last, v); eases.set(last, e); }
            else { offs.add(k.offset()); vals.add(v); eases.add(e); }
        }
        // Example: one key at 0.5 with 10px and base 0px becomes offsets [0, 0.5, 1] with values
        // [0px, 10px, 0px]. A property that no key declares gives a two-stop base-to-base track.
        if (offs.isEmpty() || offs.get(0) > 0f) { offs.add(0, 0f); vals.add(0, base); eases.add(0, ease); }
        if (offs.get(offs.size() - 1) < 1f) { offs.add(1f); vals.add(base); eases.add(ease); }
        // Keeps the track at two or more entries so segment and value can always read offsets[i +
        // 1].
        if (offs.size() == 1) { offs.add(1f); vals.add(vals.get(0)); eases.add(ease); }
        float[] o = new float[offs.size()];
        for (int i = 0; i < o.length; i++) o[i] = offs.get(i);
        return new Stops(o, vals.toArray(new String[0]), eases.toArray(new Easing[0]));
    }
}
