/*
 * Resolves the @page rules that apply to one page into its size, margins, insets and margin-box
 * declarations. The constructor keeps only rules whose media query matches the print state.
 * resolve() matches each rule's selectors against the page's name and its first, left/right and
 * blank state, orders the hits by cascade layer, specificity and source order, and merges their
 * declarations. The root writing mode, direction and custom properties are mutable state set
 * through rootMode() and rootVars(), and they shape every later resolve() call. box() then turns
 * the merged declarations into a Box using the PrintOptions page and margin defaults.
 */
package dev.calbevel.armaweave.print;

import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Media;
import dev.calbevel.armaweave.css.Shorthands;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.css.UnitContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * Resolved @page rules + the effective cascade for one page.
 */
final class PageStyles {

    private final List<StyleSheet.PageRule> rules;
    private final PrintOptions options;
    private final UnitContext units;
    private final ToIntFunction<String> layerRank;

    PageStyles(List<StyleSheet.PageRule> all, Media.State print, PrintOptions options) {
        // Without a layer ranking every layered rule ranks -1, so all layers tie with each other
        // and sort before unlayered rules.
        this(all, print, options, l -> -1);
    }

    PageStyles(List<StyleSheet.PageRule> all, Media.State print, PrintOptions options,
            ToIntFunction<String> layerRank) {
        this.options = options;
        // Viewport units resolve against the configured page.
        this.units = UnitContext.view(options.pageWidth(), options.pageHeight());
        this.layerRank = layerRank;
        this.rules = new ArrayList<>();
        for (StyleSheet.PageRule r : all) {
            // Rules with no media query are always kept.
            if (r.media() != null && !r.media().matches(print)) {
                continue;
            }
            rules.add(r);
        }
    }

    /**
     * Page geometry in CSS px: full size, the four margins, and the insets (padding plus border
     * width) inside them, together with the merged declarations and margin-box maps.
     */
    record Box(
            float w, float h,
            float mt, float mr, float mb, float ml,
            float it, float ir, float ib, float il,
            Map<String, String> decls,
            Map<String, Map<String, String>> boxes) {
        /**
         * Content size is what remains after margins and insets; e.g. 800 − 2 × 50 − 2 × 10 = 680.
         */
        float contentW() {
            return w - ml - mr - il - ir;
        }

        float contentH() {
            return h - mt - mb - it - ib;
        }
    }

    /**
     * a, b and c count the page-name, page-type and page-position parts of a selector; order is
     * the rule's source order, used as the last tiebreak.
     */
    private record Hit(int a, int b, int c, int order, StyleSheet.PageRule rule) {
    }

    private boolean rtlPages() {
        // Vertical right-to-left writing modes count as rtl page progression, just like an rtl
        // direction.
        return rootRtl || rootWm.equals("vertical-rl") || rootWm.equals("sideways-rl");
    }

    Box resolve(String name, boolean first, boolean odd, boolean blank) {
        // right-to-left page progression swaps left and right pages
        boolean left = odd != rtlPages();
        List<Hit> hits = new ArrayList<>();
        for (StyleSheet.PageRule r : rules) {
            Hit best = null;
            // An empty selector matches every page with zero specificity; within a selector list,
            // the most specific matching selector stands for the rule.
            for (String sel : r.selector().isEmpty() ? new String[] {""} : r.selector().split(",")) {
                Hit h = match(sel.trim(), r, name, first, left, blank);
                if (h != null && (best == null || compare(h, best) > 0)) {
                    best = h;
                }
            }
            if (best != null) {
                hits.add(best);
            }
        }
        // cascade-layer rank is the most significant axis; unlayered rules sort last (highest wins)
        hits.sort(Comparator.<Hit>comparingInt(h ->
                        h.rule().layer() == null ? Integer.MAX_VALUE : layerRank.applyAsInt(h.rule().layer()))
                .thenComparingInt(Hit::a).thenComparingInt(Hit::b)
                .thenComparingInt(Hit::c).thenComparingInt(Hit::order));

        Map<String, String> decls = new LinkedHashMap<>();
        Map<String, Map<String, String>> boxes = new LinkedHashMap<>();
        // Hits run from lowest to highest precedence, so each later putAll overrides what earlier
        // rules set.
        for (Hit h : hits) {
            // re-insert overridden declarations so the later block's order wins
            for (String k : h.rule().declarations().keySet()) {
                // A LinkedHashMap keeps an existing key's position on put, so the key is removed
                // first to move it to the end.
                decls.remove(k);
            }
            decls.putAll(h.rule().declarations());
            for (var e : h.rule().boxes().entrySet()) {
                // Margin-box declarations merge per box name; later rules override single
                // properties without reordering them.
                boxes.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).putAll(e.getValue());
            }
        }
        if (!rootVars.isEmpty()) { // custom properties used in @page
            // When no root variables are set, var() references are left as written.
            substitute(decls);
            for (Map<String, String> m : boxes.values()) substitute(m);
        }
        // the page's own writing-mode/direction, falling back to the document root's
        String wm = decls.getOrDefault("writing-mode", rootWm);
        boolean rtl = decls.containsKey("direction")
                ? decls.get("direction").trim().equalsIgnoreCase("rtl") : rootRtl;
        // Logical properties are mapped to physical sides with the page's own mode and direction
        // before any geometry is computed.
        return box(Style.physicalDecls(decls, wm, rtl), boxes);
    }

    private Map<String, String> rootVars = Map.of();

    /**
     * Sets the root custom properties used to resolve {@code var()} in @page rules.
     *
     * @return true when they differ from the previous ones
     */
    boolean rootVars(Map<String, String> vars) {
        // Compares by map contents, not identity, with the stored variables.
        boolean changed = !vars.equals(rootVars);
        rootVars = vars;
        return changed;
    }

    private void substitute(Map<String, String> m) {
        Map<String, String> sub = new LinkedHashMap<>();
        for (var e : m.entrySet()) {
            String v = e.getValue();
            if (!v.contains("var(")) {
                sub.put(e.getKey(), v);
                continue;
            }
            String s = vars(v);
            // a shorthand whose value only resolves after `var()` substitution is expanded here
            Map<String, String> parts = new LinkedHashMap<>();
            try {
                // A shorthand such as margin may only become parseable after var() substitution,
                // so it is expanded here into its longhands.
                Shorthands.expand(e.getKey(), s, parts);
            } catch (RuntimeException ex) {
                // Any expansion failure drops partial longhands, and the substituted value stays
                // under the original key.
                parts.clear();
            }
            if (parts.isEmpty()) {
                sub.put(e.getKey(), s);
            } else {
                sub.putAll(parts);
            }
        }
        m.clear();
        m.putAll(sub);
    }

    private String vars(String v) {
        // At most 16 substitutions run, which bounds values whose variables expand into further
        // var() references.
        for (int guard = 0; guard < 16 && v.contains("var("); guard++) {
            int i = v.indexOf("var(");
            // The scan starts at the opening parenthesis (i + 3), so depth reaches 1 there; only
            // the first top-level comma splits the name from the fallback.
            int depth = 0, j = i + 3, comma = -1;
            for (; j < v.length(); j++) {
                char c = v.charAt(j);
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth == 0) {
                    break;
                } else if (c == ',' && depth == 1 && comma < 0) {
                    comma = j;
                }
            }
            // An unterminated var( returns the value unchanged.
            if (j >= v.length()) return v;
            String name = v.substring(i + 4, comma < 0 ? j : comma).trim();
            String fallback = comma < 0 ? "" : v.substring(comma + 1, j).trim();
            String val = rootVars.get(name);
            // An unknown name takes the fallback, or empty text when there is none; e.g. var(--m,
            // 10px) 5px with no --m becomes 10px 5px.
            v = v.substring(0, i) + (val != null ? val : fallback) + v.substring(j + 1);
        }
        return v;
    }

    private String rootWm = "horizontal-tb";
    private boolean rootRtl;

    /** Sets the document-root writing mode + direction; returns whether they changed. */
    boolean rootMode(String writingMode, boolean rtl) {
        boolean changed = !writingMode.equals(rootWm) || rtl != rootRtl;
        rootWm = writingMode;
        rootRtl = rtl;
        return changed;
    }

    private static int compare(Hit x, Hit y) {
        // Specificity compares the page-name count, then page-type, then page-position; source
        // order plays no part here.
        int c = Integer.compare(x.a, y.a);
        if (c == 0) c = Integer.compare(x.b, y.b);
        return c != 0 ? c : Integer.compare(x.c, y.c);
    }

    private static Hit match(
            String sel, StyleSheet.PageRule r, String name, boolean first, boolean left, boolean blank) {
        int a = 0, b = 0, c = 0; // page-name · page-type · page-position
        // Pseudo-classes match case-insensitively, but the page name keeps its authored case and
        // must equal name exactly.
        String s = sel.toLowerCase(Locale.ROOT);
        int colon = s.indexOf(':');
        String ident = colon < 0 ? sel : sel.substring(0, colon);
        if (!ident.isEmpty()) {
            if (!ident.equals(name)) return null;
            a = 1;
        }
        if (colon >= 0) {
            // Every pseudo-class must hold for the page; e.g. :first:left on a first left page
            // gives b = 1 and c = 1, and on any other page no hit.
            for (String pseudo : s.substring(colon + 1).split(":")) {
                switch (pseudo.trim()) {
                    case "first" -> {
                        if (!first) return null;
                        b++;
                    }
                    case "blank" -> {
                        if (!blank) return null;
                        b++;
                    }
                    case "left", "verso" -> {
                        if (!left) return null;
                        c++;
                    }
                    case "right", "recto" -> {
                        if (left) return null;
                        c++;
                    }
                    default -> {
                        return null; // unknown pseudo-class: the selector does not match
                    }
                }
            }
        }
        return new Hit(a, b, c, r.order(), r);
    }

    private Box box(Map<String, String> d, Map<String, Map<String, String>> boxes) {
        // size() already falls back to the configured page when the authored size is unusable.
        float[] size = size(d.get("size"));
        float w = size[0], h = size[1];
        float sw = w, sh = h; // the resolved @page `size` box
        float m = options.margin();
        // Vertical margins resolve percentages against the page height and horizontal ones against
        // the width; missing or auto margins take options.margin().
        float mt = len(d.get("margin-top"), m, h, units);
        float mr = len(d.get("margin-right"), m, w, units);
        float mb = len(d.get("margin-bottom"), m, h, units);
        float ml = len(d.get("margin-left"), m, w, units);
        float[] pad = {
            len(d.get("padding-top"), 0, h, units), len(d.get("padding-right"), 0, w, units),
            len(d.get("padding-bottom"), 0, h, units), len(d.get("padding-left"), 0, w, units)};
        float[] bw = {
            border(d, "top"), border(d, "right"), border(d, "bottom"), border(d, "left")};
        // Each inset adds that side's padding and border width.
        float it = pad[0] + bw[0], ir = pad[1] + bw[1], ib = pad[2] + bw[2], il = pad[3] + bw[3];
        // @page width/height and auto margins are honoured only with {@link PrintOptions#cssPageSize};
        // otherwise the configured sheet size and margins are kept.
        if (options.cssPageSize()) {
            float cw = len(d.get("width"), Float.NaN, sw, units);
            float ch = len(d.get("height"), Float.NaN, sh, units);
            boolean al = auto(d, "margin-left"), ar = auto(d, "margin-right");
            boolean at = auto(d, "margin-top"), ab = auto(d, "margin-bottom");
            // auto margins start at 0
            if (al) ml = 0;
            if (ar) mr = 0;
            if (at) mt = 0;
            if (ab) mb = 0;
            if (!Float.isNaN(cw) && (al || ar)) { // auto margins take the remaining width
                // Example: sw 800, width 600, no insets, both margins auto gives rest 200, so each
                // margin becomes 100 and the page width stays sw.
                float rest = sw - cw - il - ir - (al ? 0 : ml) - (ar ? 0 : mr);
                if (al && ar) ml = mr = rest / 2;
                else if (al) ml = rest;
                else mr = rest;
            } else if (!Float.isNaN(cw)) w = cw + ml + mr + il + ir;
            // Heights follow the same rules: an explicit height without auto margins makes the
            // page height the content plus margins and insets.
            if (!Float.isNaN(ch) && (at || ab)) {
                float rest = sh - ch - it - ib - (at ? 0 : mt) - (ab ? 0 : mb);
                if (at && ab) mt = mb = rest / 2;
                else if (at) mt = rest;
                else mb = rest;
            } else if (!Float.isNaN(ch)) h = ch + mt + mb + it + ib;
        }
        // `page-margin-safety`: clamp or add each margin to the configured safe inset
        String safety = d.get("page-margin-safety");
        float inset = options.safeInset();
        // Safety applies only when declared and the configured inset is positive; e.g. margin 10
        // with inset 20 becomes 20 under clamp and 30 under add.
        if (safety != null && inset > 0) {
            float st = safe(safety, mt, inset) - mt;
            float sr = safe(safety, mr, inset) - mr;
            float sb = safe(safety, mb, inset) - mb;
            float sl = safe(safety, ml, inset) - ml;
            mt += st; mr += sr; mb += sb; ml += sl;
            // a page sized from an explicit content width/height grows by the added margins
            if (options.cssPageSize() && !Float.isNaN(len(d.get("width"), Float.NaN, sw, units)) && !auto(d, "margin-left") && !auto(d, "margin-right")) w += sl + sr;
            if (options.cssPageSize() && !Float.isNaN(len(d.get("height"), Float.NaN, sh, units)) && !auto(d, "margin-top") && !auto(d, "margin-bottom")) h += st + sb;
        }
        return new Box(w, h, mt, mr, mb, ml, it, ir, ib, il, d, boxes);
    }

    /** `page-margin-safety`: {@code none} | {@code clamp} (margin ≥ safe zone) | {@code add}. */
    static float safe(String safety, float margin, float inset) {
        String v = safety.trim();
        if (v.equalsIgnoreCase("clamp")) return Math.max(margin, inset);
        if (v.equalsIgnoreCase("add")) return margin + inset;
        return margin; // "none" / unknown
    }

    private static boolean auto(Map<String, String> d, String k) {
        String v = d.get(k);
        return v != null && v.trim().equalsIgnoreCase("auto");
    }

    private float border(Map<String, String> d, String side) {
        // A side with no style, or with none or hidden, has no border whatever width is declared.
        String style = d.getOrDefault("border-" + side + "-style", "none");
        if (style.equals("none") || style.equals("hidden")) return 0;
        String v = d.get("border-" + side + "-width");
        // A visible style with no declared width uses the medium width of 3.
        if (v == null) return 3; // medium
        return switch (v) {
            case "thin" -> 1f;
            case "medium" -> 3f;
            case "thick" -> 5f;
            // Other widths parse as lengths, falling back to 3; percentages resolve against 0
            // here.
            default -> len(v, 3, 0, units);
        };
    }

    /** Font size used for font-relative units in @page lengths. */
    static final ThreadLocal<Float> EM = ThreadLocal.withInitial(() -> 16f);

    static float len(String v, float fallback, float percentOf, UnitContext units) {
        // Null, empty and auto all yield the fallback; a percentage resolves against percentOf.
        if (v == null) return fallback;
        v = v.trim();
        if (v.equals("auto") || v.isEmpty()) return fallback;
        // Font-relative units use this thread's EM value, 16 unless set on that thread, for both
        // font-size arguments.
        var l = Length.parse(v, EM.get(), EM.get(), units);
        return l.isAuto() ? fallback : l.resolveOr(percentOf, fallback);
    }

    /** Named @page paper sizes in mm. */
    private static final Map<String, float[]> NAMED = Map.of(
            "a5", new float[] {148, 210},
            "a4", new float[] {210, 297},
            "a3", new float[] {297, 420},
            "b5", new float[] {176, 250},
            "b4", new float[] {250, 353},
            "jis-b5", new float[] {182, 257},
            "jis-b4", new float[] {257, 364},
            "letter", new float[] {215.9f, 279.4f},
            "legal", new float[] {215.9f, 355.6f},
            "ledger", new float[] {279.4f, 431.8f});

    float[] size(String s) {
        float[] used = authoredSize(s);
        // A size is usable only when both sides are positive and finite; NaN also fails the > 0
        // test.
        if (used[0] > 0 && used[1] > 0
                && !Float.isInfinite(used[0]) && !Float.isInfinite(used[1])) {
            return used;
        }
        // a degenerate size falls back to the configured page, or else to the default options' page
        PrintOptions initial = PrintOptions.builder().build();
        // The configured page is used if it is itself usable, otherwise the page of a default
        // PrintOptions.
        float w = options.pageWidth();
        float h = options.pageHeight();
        boolean host = w > 0 && h > 0 && !Float.isInfinite(w) && !Float.isInfinite(h);
        return host ? new float[] {w, h} : new float[] {initial.pageWidth(), initial.pageHeight()};
    }

    /** The authored `size` resolved to CSS px: two lengths = width × height, one length = square,
     * a named size optionally oriented by `portrait`/`landscape`. Without a `size` or without
     * {@link PrintOptions#cssPageSize}, the configured page size. */
    private float[] authoredSize(String s) {
        float w = options.pageWidth(), h = options.pageHeight();
        // With no size declaration, or when cssPageSize is off, the configured page size is
        // returned unchanged.
        if (s == null) return new float[] {w, h};
        if (!options.cssPageSize()) return new float[] {w, h};
        String orient = null;
        List<Float> lens = new ArrayList<>(); // CSS px
        // Tokens are lowercased, and auto is skipped, so a size of auto alone yields the
        // configured page.
        for (String t : s.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (t.equals("auto")) continue;
            if (t.equals("portrait") || t.equals("landscape")) {
                orient = t;
            } else if (NAMED.containsKey(t)) {
                w = NAMED.get(t)[0] * PrintOptions.MM; // mm → CSS px (96dpi/25.4)
                h = NAMED.get(t)[1] * PrintOptions.MM;
            } else {
                var l = Length.parse(t, EM.get(), EM.get(), units);
                // Any length token that parses as auto returns the configured page at once.
                if (l.isAuto()) return new float[] {options.pageWidth(), options.pageHeight()};
                lens.add(l.resolveOr(0, 0));
            }
        }
        // Explicit lengths override a named size: one length gives a square, two give width and
        // height, and any other count keeps the earlier w and h.
        if (lens.size() == 1) w = h = lens.get(0);
        else if (lens.size() == 2) { w = lens.get(0); h = lens.get(1); }
        // Orientation swaps only when it disagrees with the current shape; e.g. a4 landscape
        // starts taller than wide and is swapped.
        if (("landscape".equals(orient) && w < h) || ("portrait".equals(orient) && w > h)) {
            float t = w; w = h; h = t;
        }
        return new float[] {w, h};
    }

}
