/*
 * Orders one element's declarations the way the cascade does and flattens them into the winning
 * value per property. Each declaration becomes an Entry carrying its origin, importance and layer;
 * the entries are sorted by band (user-agent normal, presentational hints, author normal, inline
 * normal, animations, author important, inline important, user-agent important), then by layer
 * (reversed for important declarations, unlayered after every layer for normal ones), then by
 * specificity and source order. Widget appearance then settles which user-agent looks stay.
 * Inherited is the part of a parent style that children inherit, for sharing cascade results.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The cascade's ordering of declarations. */
public final class Cascade {

    private Cascade() {}

    /** One declaration in cascade order: its property, value, origin, layer rank and importance. */
    public record Entry(String key, String value, boolean ua, int layer, boolean imp) {}

    /** What a parent hands its children: inherited computed values and custom properties. */
    public record Inherited(Map<String, String> map, PropMap.Customs customs) {}

    private record Ranked(Entry entry, int band, int layer, int specificity, int order) {}

    private static final Comparator<Ranked> ORDER = Comparator.comparingInt(Ranked::band)
            .thenComparingInt(Ranked::layer).thenComparingInt(Ranked::specificity).thenComparingInt(Ranked::order);

    /**
     * The winning declared value of each property.
     *
     * @param matched the matched rules
     * @param sheet the sheet they come from, for layer ranks
     * @param hints presentational hints as alternating property and value
     * @param inline the parsed style attribute, or null
     * @param animated animated values, or null
     * @param el the element, for widget appearance
     */
    static Map<String, String> cascade(List<StyleSheet.Rule> matched, StyleSheet sheet, List<String> hints,
            InlineStyle inline, Map<String, String> animated, Selectable el) {
        List<Ranked> all = new ArrayList<>();
        int layers = sheet == null ? 0 : sheet.layerCount();
        int order = 0;
        for (StyleSheet.Rule r : matched) {
            int rank = sheet == null ? -1 : sheet.layerRank(r.layer());
            int spec = r.selector().specificity();
            for (Map.Entry<String, String> d : r.declarations().entrySet()) {
                int normalLayer = rank < 0 ? layers : rank;
                all.add(new Ranked(new Entry(d.getKey(), d.getValue(), r.userAgent(), rank, false),
                        r.userAgent() ? 0 : 2, r.userAgent() ? normalLayer : normalLayer, spec, order++));
            }
            for (Map.Entry<String, String> d : r.important().entrySet()) {
                int importantLayer = rank < 0 ? -1 : layers - rank;
                all.add(new Ranked(new Entry(d.getKey(), d.getValue(), r.userAgent(), rank, true),
                        r.userAgent() ? 7 : 5, importantLayer, spec, order++));
            }
        }
        for (int i = 0; i + 1 < hints.size(); i += 2) {
            all.add(new Ranked(new Entry(hints.get(i), hints.get(i + 1), false, -1, false), 1, 0, 0, order++));
        }
        if (inline != null) {
            for (Map.Entry<String, String> d : inline.declarations().entrySet())
                all.add(new Ranked(new Entry(d.getKey(), d.getValue(), false, -1, false), 3, 0, 0, order++));
            for (Map.Entry<String, String> d : inline.important().entrySet())
                all.add(new Ranked(new Entry(d.getKey(), d.getValue(), false, -1, true), 6, 0, 0, order++));
        }
        if (animated != null) {
            for (Map.Entry<String, String> d : animated.entrySet())
                all.add(new Ranked(new Entry(d.getKey(), d.getValue(), false, -1, false), 4, 0, 0, order++));
        }
        all.sort(ORDER);
        List<Entry> entries = new ArrayList<>(all.size());
        for (Ranked r : all) entries.add(r.entry());
        WidgetAppearance.Used used = el == null ? WidgetAppearance.Used.NONE : WidgetAppearance.settle(el, entries);
        Map<String, String> out = new LinkedHashMap<>();
        Map<String, String> uaOnly = new LinkedHashMap<>();
        for (Entry e : entries) {
            String v = e.value().startsWith("\u0001") ? e.value().substring(1) : e.value();
            String low = v.trim().toLowerCase(java.util.Locale.ROOT);
            if (low.equals("revert")) {
                // Back to the user-agent value, or unset when the user agent declares none.
                if (e.ua()) out.remove(e.key());
                else if (uaOnly.containsKey(e.key())) out.put(e.key(), uaOnly.get(e.key()));
                else out.remove(e.key());
                continue;
            }
            if (low.equals("revert-layer")) continue;
            out.remove(e.key());
            out.put(e.key(), v);
            if (e.ua()) uaOnly.put(e.key(), v);
        }
        if (used.devolved()) out.put(WidgetAppearance.DEVOLVED, "1");
        if (used.nativeRadii() != null) out.put(WidgetAppearance.NATIVE_RADII, used.nativeRadii());
        return out;
    }

    /** The value a style hands its children for a property it inherits. */
    public static String inheritedValue(Style s, String key) {
        return s.get(key);
    }

    /** The presentational hints of an element's attributes, as alternating property and value. */
    public static List<String> hintPairs(Selectable el) {
        List<String> out = new ArrayList<>();
        Presentational.html(el, (k, v) -> {
            Map<String, String> one = new LinkedHashMap<>();
            StyleSheet.Decl d = StyleSheet.Decl.parse(k + ":" + v, el.quirksMode());
            if (d == null || !d.store(one, null, 0)) return;
            for (Map.Entry<String, String> e : one.entrySet()) {
                out.add(e.getKey());
                out.add(e.getValue());
            }
        });
        return out;
    }
}
