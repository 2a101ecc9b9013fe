/*
 * An @container rule's condition: an optional container name and a size or style condition,
 * nested inside the queries of enclosing @container rules. matches finds the element's query
 * container through the per-thread Lookup the box builder installs and evaluates the condition
 * against its measured size and, for style() features, its computed style. unitBases gives the
 * cq* unit bases from the nearest containers on each axis.
 */
package dev.calbevel.armaweave.css;

import java.util.Locale;

/** A parsed {@code @container} prelude. */
public final class ContainerQuery {

    /** The answer of a lookup whose container has not been measured yet. */
    public static final float[] NOT_MEASURED = {Float.NaN, Float.NaN, 0};

    /** Finds query containers; supplied by the box builder while it styles. */
    public abstract static class Lookup {
        /** The nearest named container (any when name is null): {width, height, flow flag}, or null. */
        public abstract float[] find(Selectable start, String name, boolean both);

        /** The nearest container on one axis (height when tall): {width, height, flow flag}, or null. */
        public abstract float[] findAxis(Selectable start, boolean tall);

        /** The style of the nearest container for style() queries, or null. */
        public abstract Style styleOf(Selectable start, String name, boolean fromParent, boolean stylesOnly);
    }

    private static final ThreadLocal<Lookup> LOOKUP = new ThreadLocal<>();

    private final String name;
    private final Media.Node condition;
    private final boolean both;
    private final boolean styleOnly;
    private final boolean readsStyle;
    private final ContainerQuery outer;

    private ContainerQuery(String name, Media.Node condition, boolean both, boolean styleOnly, boolean readsStyle,
            ContainerQuery outer) {
        this.name = name;
        this.condition = condition;
        this.both = both;
        this.styleOnly = styleOnly;
        this.readsStyle = readsStyle;
        this.outer = outer;
    }

    /** Installs the lookup for this thread, returning the one it replaces. */
    public static Lookup lookup(Lookup l) {
        Lookup old = LOOKUP.get();
        if (l == null) LOOKUP.remove(); else LOOKUP.set(l);
        return old;
    }

    /** Parses a prelude: an optional name, then a condition. */
    public static ContainerQuery parse(String prelude) {
        String p = prelude.trim();
        String name = null;
        int i = 0;
        while (i < p.length() && !CssWords.space(p.charAt(i)) && p.charAt(i) != '(') i++;
        String first = p.substring(0, i);
        String low = first.toLowerCase(Locale.ROOT);
        if (!first.isEmpty() && !low.equals("not") && !low.startsWith("style") && !low.startsWith("scroll-state")) {
            name = first;
            p = p.substring(i).trim();
        }
        String text = p.toLowerCase(Locale.ROOT);
        boolean style = text.contains("style(");
        boolean sized = text.matches("(?s).*\\b(width|height|inline-size|block-size|aspect-ratio|orientation)\\b.*");
        boolean both = text.matches("(?s).*\\b(height|block-size|aspect-ratio|orientation)\\b.*");
        Media.Node cond = p.isEmpty() ? (s, u) -> Media.TRUE : Media.containerCondition(p);
        return new ContainerQuery(name, cond, both, style && !sized, style, null);
    }

    /** This query nested inside an enclosing one (itself when there is none). */
    public ContainerQuery within(ContainerQuery enclosing) {
        return enclosing == null ? this : new ContainerQuery(name, condition, both, styleOnly, readsStyle, enclosing);
    }

    /** Whether any condition reads a container's style. */
    public boolean readsStyle() {
        return readsStyle || outer != null && outer.readsStyle();
    }

    /** Whether the query holds for the element; false while no container is known or measured. */
    public boolean matches(Selectable el, UnitContext units) {
        if (outer != null && !outer.matches(el, units)) return false;
        Lookup l = LOOKUP.get();
        // The root's parent, asked for by the root's style key, has no container.
        if (l == null || el == null) return false;
        el.readContainer();
        float w = Float.NaN, h = Float.NaN;
        if (!styleOnly) {
            float[] box = l.find(el, name, both);
            if (box == null || box == NOT_MEASURED) return false;
            w = box[0];
            h = box[1];
        }
        Style queried = readsStyle ? l.styleOf(el, name, true, styleOnly) : null;
        if (readsStyle && queried == null) return false;
        return condition.eval(Media.State.container(w, h, queried), units == null ? UnitContext.NONE : units) == Media.TRUE;
    }

    /** The cq* bases {inline, block, width, height} from the nearest containers, NaN where none. */
    public static float[] unitBases(Selectable start) {
        Lookup l = LOOKUP.get();
        float[] out = {Float.NaN, Float.NaN, Float.NaN, Float.NaN};
        if (l == null) return out;
        float[] x = l.findAxis(start, false), y = l.findAxis(start, true);
        if (x != null && x != NOT_MEASURED) out[2] = x[0];
        if (y != null && y != NOT_MEASURED) out[3] = y[1];
        boolean vertical = x != null && x.length > 2 && x[2] != 0;
        out[0] = vertical ? out[3] : out[2];
        out[1] = vertical ? out[2] : out[3];
        return out;
    }

    /**
     * A style() feature: "--name: value" holds when the container's computed value matches,
     * "--name" alone when it has one.
     */
    public static Media.Node styleFeature(String body) {
        String b = body.trim();
        int colon = b.indexOf(':');
        String prop = (colon < 0 ? b : b.substring(0, colon)).trim();
        String want = colon < 0 ? null : b.substring(colon + 1).trim();
        if (prop.isEmpty()) return null;
        String key = prop.startsWith("--") ? prop : prop.toLowerCase(Locale.ROOT);
        return (s, u) -> {
            Style q = s.queried();
            if (q == null) return Media.UNKNOWN;
            String have = q.get(key, null);
            if (want == null) {
                String initial = key.startsWith("--") ? null : Properties.initial(key);
                return have != null && !have.isBlank() && !have.equals(initial) ? Media.TRUE : Media.FALSE;
            }
            return have != null && have.trim().equals(want) ? Media.TRUE : Media.FALSE;
        };
    }
}
