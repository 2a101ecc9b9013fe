/*
 * Parses SVG text into a tree of Node objects, layers presentation attributes, embedded stylesheet
 * rules and inline styles onto each node, and rasterizes trees through SvgPainter. There are two
 * paths to pixels: decodeFile parses, applies the source's view fragment and paints at once, while
 * register or lend store a root under an owner and id, key builds a cache key from a box size, and
 * render parses that key back and paints the stored root. Shared state is the DOCS registry,
 * guarded by synchronizing on it, plus two thread-locals. RESOLVER serves external fetches, and
 * parseFile sets TARGET only while a document is parsed, so :target selectors match during the
 * cascade.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.ImageStore;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Shorthands;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.css.Transforms;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.HtmlParser;
import dev.calbevel.armaweave.text.FontSet;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Vector image support: parses an SVG document into a styled node tree and
 * rasterizes it through {@link SvgPainter} at the requested texture size.
 *
 * <ul>
 *   <li>Sources: SVG files and {@code data:} payloads; other references are
 *       loaded through the per-thread {@link #RESOLVER}.</li>
 *   <li>The tag set is listed in {@link #ELEMENTS}; {@link #unknown} reports
 *       any other tags.</li>
 *   <li>Parsed documents are kept in a registry by owner and id
 *       ({@link #register} strongly, {@link #lend} weakly) and rendered by
 *       cache key through {@link #render}.</li>
 * </ul>
 */
public final class Svg {

    /** Cache-key prefix for rasterized documents; see {@link #key} and {@link #render}. */
    public static final String PREFIX = "svg:";

    /** Engine-specific font feature property. */
    public static final String FONT_FEATURES = "x-font-features";
    /** Engine-specific font variation property. */
    public static final String FONT_VARIATIONS = "x-font-variations";

    // ── property classes ────────────────────────────────────────────────
    //
    // The style properties kept on SVG nodes. Only names in INHERITED or OWN
    // survive from stylesheet rules and inline styles; PRESENTATION lists the
    // ones also read from presentation attributes.

    /** Inherited presentation properties. */
    public static final List<String> INHERITED = List.of(
            "fill", "fill-opacity", "fill-rule", "stroke", "stroke-width",
            "stroke-linecap", "stroke-linejoin", "stroke-miterlimit",
            "stroke-dasharray", "stroke-dashoffset", "stroke-opacity",
            "clip-rule", "visibility", "color", "font-family", "font-size",
            "font-weight", "font-style", "text-anchor", "text-shadow",
            "color-interpolation-filters", "color-interpolation",
            "paint-order", "shape-rendering", "marker-start", "marker-mid",
            "marker-end", "image-orientation", "letter-spacing", "word-spacing",
            "line-height", "dominant-baseline",
            // engine-specific font properties
            "x-font-features", "x-font-variations");

    /** Non-inherited properties (one element only). */
    public static final List<String> OWN = List.of(
            "vector-effect", "opacity", "mix-blend-mode", "isolation", "display",
            "clip-path", "mask-image", "mask-position", "mask-size", "mask-repeat", "mask-origin",
            "mask-clip", "mask-mode", "mask-composite",
            "stop-color", "stop-opacity", "filter", "flood-color",
            "flood-opacity", "lighting-color",
            // the CSS transform and motion-path properties
            "transform", "translate", "rotate", "scale",
            "transform-origin", "transform-box",
            "offset-path", "offset-distance", "offset-rotate",
            "offset-anchor", "offset-position",
            "baseline-shift", "alignment-baseline");

    /** The transform and motion-path properties. */
    public static final java.util.Set<String> RAW = java.util.Set.of(
            "transform", "translate", "rotate", "scale",
            "transform-origin", "transform-box",
            "offset-path", "offset-distance", "offset-rotate",
            "offset-anchor", "offset-position");

    /** Properties that may be given as presentation attributes on SVG elements. */
    public static final java.util.Set<String> PRESENTATION = java.util.Set.of(
            "fill", "fill-opacity", "fill-rule", "stroke", "stroke-width",
            "stroke-linecap", "stroke-linejoin", "stroke-miterlimit",
            "stroke-dasharray", "stroke-dashoffset", "stroke-opacity",
            "clip-rule", "visibility", "color", "font-family", "font-size",
            "font-weight", "font-style", "text-anchor",
            "opacity", "display", "clip-path",
            "stop-color", "stop-opacity", "filter", "flood-color",
            "flood-opacity", "lighting-color",
            "color-interpolation-filters", "color-interpolation",
            "paint-order", "shape-rendering", "vector-effect",
            "marker-start", "marker-mid", "marker-end",
            "letter-spacing", "word-spacing", "dominant-baseline",
            "alignment-baseline", "baseline-shift");

    /**
     * Extract the SVG path data from a CSS {@code path(...)} value, or the
     * empty string when that isn't what it is. A leading fill-rule keyword
     * ({@code evenodd} / {@code nonzero}) and its comma are dropped; the data
     * is a CSS string, so its first and last characters (the quotes) are
     * removed.
     */
    public static String cssPathData(String v) {
        // Trimming first lets surrounding spaces through, and the prefix test ignores case. For
        // example, path(evenodd, "M0 0 L10 10") gives the argument evenodd, "M0 0 L10 10". The
        // keyword and its comma are dropped, and the first and last characters are stripped,
        // leaving M0 0 L10 10.
        String t = v.trim();
        if (!t.regionMatches(true, 0, "path(", 0, 5) || !t.endsWith(")"))
            return "";
        String arg = t.substring(5, t.length() - 1).trim();
        if (arg.regionMatches(true, 0, "evenodd", 0, 7)
                || arg.regionMatches(true, 0, "nonzero", 0, 7))
            arg = CssWords.afterComma(arg.substring(7)).trim();
        // The first and last characters are removed whatever they are. An argument shorter than
        // two characters has no room for a pair of quotes, so it yields the empty string.
        return arg.length() >= 2 ? arg.substring(1, arg.length() - 1) : "";
    }

    /**
     * SVG2 {@code paint-order}: true exactly when {@code stroke} is listed
     * before {@code fill}; false for null, the default order and anything
     * that names neither.
     */
    public static boolean strokeFirst(String order) {
        if (order == null) return false;
        // The first word that is either fill or stroke decides the result. "markers stroke fill"
        // gives true and "fill stroke" gives false, while "markers" alone falls through to false.
        for (String w : CssWords.splitSpaces(order.trim()))
            if (w.equalsIgnoreCase("fill")) return false;
            else if (w.equalsIgnoreCase("stroke")) return true;
        return false;           // normal / markers / unparseable
    }

    /**
     * The root's framing as {viewBox, preserveAspectRatio}. Without a valid
     * viewBox, a positive {@code x-zoom} attribute gives a viewBox of
     * {@code w / z} × {@code h / z} from the origin, stretched ({@code none}).
     */
    public static String[] rootFit(Node root, double w, double h) {
        // For example, with w 200, h 100, x-zoom 2 and no usable viewBox, the result is {"0 0
        // 100.0 50.0", "none"}, because doubles concatenate with a decimal part. A zero, negative
        // or unparseable zoom returns the declared pair unchanged, even when that pair is null.
        String vb = root.attrs.get("viewbox"), par = root.attrs.get("preserveaspectratio"),
                zoom = root.attrs.get("x-zoom");
        if (zoom != null && SvgPath.viewBox(vb) == null)
            try {
                double z = Double.parseDouble(zoom);
                if (z > 0) return new String[]{ "0 0 " + w / z + " " + h / z, "none" };
            } catch (NumberFormatException ignored) { /* keep the declared framing */ }
        return new String[]{ vb, par };
    }

    /** Whether {@code shape-rendering} asks for {@code crispEdges}. */
    public static boolean crisp(String shapeRendering) {
        return shapeRendering != null && shapeRendering.trim().equalsIgnoreCase("crispEdges");
    }

    /** Tags the engine knows; anything else is reported by {@link #unknown}. */
    public static final java.util.Set<String> ELEMENTS = java.util.Set.of(
            "svg", "g", "path", "rect", "circle", "ellipse", "line", "polyline", "polygon",
            "text", "tspan", "use", "symbol", "defs",
            "lineargradient", "radialgradient", "stop", "clippath", "pattern",
            "style",
            "title", "desc", "metadata", "mask",
            /* filters and their primitives */
            "filter",
            "feblend", "fecolormatrix", "fecomponenttransfer", "fecomposite",
            "feconvolvematrix", "fediffuselighting", "fedisplacementmap",
            "fedistantlight", "fedropshadow", "feflood", "fefunca",
            "fefuncb", "fefuncg", "fefuncr", "fegaussianblur", "feimage",
            "femerge", "femergenode", "femorphology", "feoffset",
            "fepointlight", "fespecularlighting", "fespotlight", "fetile",
            "feturbulence");

    // Per-thread loader for external references (see fetch); absent when the
    // caller installed none.
    static final ThreadLocal<java.util.function.Function<String, byte[]>> RESOLVER = new ThreadLocal<>();
    /** Attribute set by {@link Node#withTaintedSource()} to mark content from a tainted source. */
    public static final String TAINTED_SOURCE = "x-armaweave-tainted-source";

    private Svg() {}

    /**
     * Load an external reference: {@code data:} URLs decode directly, other
     * references go through the thread's {@link #RESOLVER} with any fragment
     * removed. Null for null, empty and fragment-only references, when no
     * resolver is installed, or when it fails.
     */
    static byte[] fetch(String href) {
        // Data URLs decode without the resolver, so they still load inside isolated().
        if (href == null) return null;
        String h = href.trim();
        if (h.isEmpty() || h.startsWith("#")) return null;     // fragment-only references are not fetched
        if (h.regionMatches(true, 0, "data:", 0, 5)) return ImageStore.dataUrl(h);
        java.util.function.Function<String, byte[]> r = RESOLVER.get();
        if (r == null) return null;
        // Only the document part reaches the resolver, so "icons.svg#star" is requested as
        // "icons.svg".
        int hash = h.indexOf('#');                              // document part only
        // A runtime exception thrown by the resolver is turned into null, so callers only ever see
        // the null "not available" result.
        try { return r.apply(hash < 0 ? h : h.substring(0, hash)); }
        catch (RuntimeException ex) { return null; }
    }

    /**
     * Run {@code body} with no resolver installed, restoring the previous one
     * afterwards.
     */
    static <T> T isolated(java.util.function.Supplier<T> body) {
        // While body runs, fetch returns null for every non-data reference on this thread. The
        // finally block restores the previous resolver even when body throws. When none was
        // installed before, none is set afterwards.
        java.util.function.Function<String, byte[]> was = RESOLVER.get();
        RESOLVER.remove();
        try { return body.get(); }
        finally { if (was != null) RESOLVER.set(was); }
    }

    /**
     * One element or text node of a parsed document. {@code attrs} holds the
     * attributes with lower-cased names, {@code props} the cascaded style
     * properties.
     */
    public static final class Node implements dev.calbevel.armaweave.css.Selectable {
        public final String tag;
        public final Map<String, String> attrs;
        public final Map<String, String> props = new HashMap<>();
        public final List<Node> kids = new ArrayList<>();
        public String text;                     // #text nodes only
        /**
         * Set only through add(); withTaintedSource copies it, and the root has none.
         */
        Node parent;                            // set by add()
        /**
         * Set by SvgFonts.set on the document root.
         */
        FontSet fonts;                          // scoped font set (document root)

        /** A copy of this node carrying the {@link #TAINTED_SOURCE} attribute;
         *  props are copied, children and parent are shared. */
        public Node withTaintedSource() {
            // The attribute map is copied, so the original node's attrs stay untouched. The kids
            // list holds the same child objects, though, and their parent still points at the
            // original node, not at this copy.
            Map<String, String> a = new HashMap<>(attrs);
            a.put(TAINTED_SOURCE, "true");
            Node n = new Node(tag, a);
            n.props.putAll(props);
            n.kids.addAll(kids);
            n.text = text;
            n.parent = parent;
            return n;
        }

        /**
         * attrs is stored as passed, not copied. view() writes viewbox and preserveaspectratio
         * into the root's map, so that map must be mutable; convert always passes a HashMap.
         */
        public Node(String tag, Map<String, String> attrs) { this.tag = tag; this.attrs = attrs; }

        public static Node text(String text) {
            // Text nodes get the immutable Map.of(), so any put on a text node's attrs throws
            // UnsupportedOperationException.
            Node n = new Node("#text", Map.of());
            n.text = text;
            return n;
        }

        /**
         * Children must be attached here rather than through kids.add, because parentSelectable
         * and siblingElements depend on parent being set.
         */
        public void add(Node kid) { kid.parent = this; kids.add(kid); }

        @Override public String tag() { return tag; }
        @Override public String id() { return attrs.get("id"); }

        /**
         * The match is exact and case-sensitive against each space-separated word of the class
         * attribute.
         */
        @Override public boolean hasClass(String name) {
            String c = attrs.get("class");
            if (c == null) return false;
            for (String part : dev.calbevel.armaweave.css.CssWords.splitSpaces(c.trim()))
                if (part.equals(name)) return true;
            return false;
        }

        @Override public String attr(String name) { return attrs.get(name); }

        // The only state supported: :target matches when this element's id is
        // the fragment of the document being parsed.
        @Override public boolean state(String name) {
            // TARGET is only set inside parseFile(text, url). A node queried outside that window,
            // or parsed without a fragment, never matches :target.
            String t = TARGET.get();
            return name.equals("target") && t != null && t.equals(attrs.get("id"));
        }

        @Override public dev.calbevel.armaweave.css.Selectable parentSelectable() { return parent; }
        /**
         * The index is zero-based among element siblings, with text nodes skipped. Node does not
         * override equals, so indexOf compares identity. The sibling list is rebuilt on every
         * call.
         */
        @Override public int siblingPosition() { return siblingElements().indexOf(this); }

        @Override public List<? extends dev.calbevel.armaweave.css.Selectable> siblingElements() {
            // A parentless root counts as its own only sibling, so its position is 0.
            if (parent == null) return List.of(this);
            List<Node> out = new ArrayList<>();
            for (Node k : parent.kids) if (!k.tag.equals("#text")) out.add(k);
            return out;
        }
    }

    // The fragment of the document currently being parsed (see Node.state).
    private static final ThreadLocal<String> TARGET = new ThreadLocal<>();

    /**
     * Document registry: owner → (id → root tree). Owners are weakly keyed;
     * each tree is held either directly ({@link #register}) or through a
     * {@link WeakReference} ({@link #lend}).
     */
    private static final Map<Object, Map<String, Object>> DOCS = new WeakHashMap<>();

    /** Hold {@code root} strongly under {@code owner} and {@code id} (see {@link #put}). */
    public static void register(Object owner, String id, Node root) { put(owner, id, root); }

    /** Hold {@code root} weakly under {@code owner} and {@code id} (see {@link #put}). */
    public static void lend(Object owner, String id, Node root) {
        // The WeakReference lets the tree be collected once the caller drops its own references.
        // After that, find and held treat the entry as absent, and a later put may replace it.
        put(owner, id, new WeakReference<>(root));
    }

    private static void put(Object owner, String id, Object held) {
        // WeakHashMap is not thread-safe, so every read and write of DOCS takes this lock.
        synchronized (DOCS) {
            Map<String, Object> m = DOCS.computeIfAbsent(owner, k -> new HashMap<>());
            // Worked cases: a strong entry followed by a weak one keeps the strong entry, and a
            // strong followed by a strong keeps the first. A live weak entry followed by a weak
            // one keeps the first, but a live weak entry followed by a strong one is replaced. A
            // cleared weak entry is replaced by either kind.
            Object old = m.get(id);
            // first wins, except that a cleared weak entry is replaced and a
            // strong entry replaces a weak one
            if (old == null
                    || old instanceof WeakReference<?> r && (r.get() == null || !(held instanceof WeakReference)))
                m.put(id, held);
        }
    }

    /** Look an id up across all owners; cleared weak entries count as absent. */
    private static Node find(String id) {
        // When several owners hold the same id, which tree is returned depends on WeakHashMap
        // iteration order, which is unspecified.
        synchronized (DOCS) {
            for (Map<String, Object> m : DOCS.values()) {
                Object o = m.get(id);
                if (o instanceof WeakReference<?> r) o = r.get();
                // The cast holds because put's callers only store a Node or a WeakReference to a
                // Node.
                if (o != null) return (Node) o;
            }
        }
        return null;
    }

    /** Number of live entries across all owners. */
    public static int held() {
        // Strong entries always count, and weak entries count only while their referent is alive.
        // Owners that have been collected drop out of the WeakHashMap on their own.
        int n = 0;
        synchronized (DOCS) {
            for (Map<String, Object> m : DOCS.values())
                for (Object o : m.values())
                    if (!(o instanceof WeakReference<?> r) || r.get() != null) n++;
        }
        return n;
    }

    /** Whether an id currently resolves to a tree (kept or lent). */
    public static boolean registered(String id) { return find(id) != null; }

    /**
     * The cache key for one rasterization: the CSS box size, the texture size
     * for that box at {@code scale}, and the document id. Null for an empty box.
     */
    public static String key(String id, float cssW, float cssH, float scale) {
        // Example: id "logo", cssW 100, cssH 50.5 and scale 1.5 give texture(150, 75.75) = [150,
        // 76]. The key is then "svg:100.0,50.5,150,76:logo". A zero or negative edge gives null
        // instead.
        if (cssW <= 0 || cssH <= 0) return null;    // collapsed box — nothing to paint
        int[] t = texture(cssW * scale, cssH * scale);
        return PREFIX + cssW + "," + cssH + "," + t[0] + "," + t[1] + ":" + id;
    }

    /**
     * Texture edges for a fractional box: rounded up with a small tolerance
     * against floating-point noise, at least 1.
     */
    static int[] texture(double w, double h) {
        // The tolerance keeps noise from adding a pixel: 150.0000001 becomes 150 rather than 151.
        // Tiny or zero sizes are clamped, so 0.2 becomes 1 and 0 also becomes 1.
        return new int[]{ Math.max(1, (int) Math.ceil(w - 1e-6)), Math.max(1, (int) Math.ceil(h - 1e-6)) };
    }

    /**
     * Render a key made by {@link #key}: paints the registered document into a
     * texture of the key's size. An unregistered document or a malformed key
     * gives a failure image.
     */
    public static DecodedImage render(String key) {
        try {
            // The colon search starts after the prefix, and the sizes never contain a colon. The
            // id is therefore everything after that first colon and may contain colons itself. A
            // key with no colon makes substring throw, which ends in the failure image.
            int colon = key.indexOf(':', PREFIX.length());
            String[] n = key.substring(PREFIX.length(), colon).split(",");
            // The document is looked up before the numbers are parsed. A missing or collected tree
            // fails quickly with the failure image.
            Node root = find(key.substring(colon + 1));
            if (root == null) return DecodedImage.failure(key);
            float cw = Float.parseFloat(n[0]), ch = Float.parseFloat(n[1]);
            int tw = Integer.parseInt(n[2]), th = Integer.parseInt(n[3]);

            // The texture size comes from the key rather than being recomputed, so the painter
            // maps the CSS box cw × ch onto tw × th pixels.
            ByteBuffer px = SvgPainter.paint(root, cw, ch, tw, th);
            // Both size pairs are the texture size here. decodeFile, by contrast, passes the
            // rounded natural size first.
            DecodedImage made = new DecodedImage(key, tw, th, tw, th, px);
            made.vector(true);
            return made;
        } catch (RuntimeException ex) {
            return DecodedImage.failure(key);
        }
    }

    // ── parsing ─────────────────────────────────────────────────────────

    /**
     * Sniff: after an optional UTF-8 BOM (read as Latin-1) and leading
     * whitespace the text starts with {@code <}, and {@code <svg} occurs in
     * the first 2048 bytes.
     */
    public static boolean isSvg(byte[] bytes) {
        // Latin-1 maps every byte to exactly one character, so any input decodes and string
        // offsets equal byte offsets. A UTF-8 BOM shows up as three characters. Inputs under five
        // bytes are rejected, and the <svg test is case-sensitive.
        if (bytes == null || bytes.length < 5) return false;
        String head = new String(bytes, 0, Math.min(bytes.length, 2048), StandardCharsets.ISO_8859_1);
        String h = head.startsWith("\u00ef\u00bb\u00bf") ? head.substring(3) : head;
        h = h.stripLeading();
        return h.startsWith("<") && head.contains("<svg");
    }

    /**
     * Decode an SVG file: parse it, apply the source's view fragment, then
     * paint. A document with an intrinsic aspect ratio (and not a
     * {@code #laidout} document fitting its own viewBox), or any document
     * without a full destination box, paints at its natural size scaled to
     * fit {@code maxW} × {@code maxH}; otherwise it paints straight into the
     * destination box.
     */
    static DecodedImage decodeFile(String src, byte[] bytes, int maxW, int maxH) {
        // The bytes are read as UTF-8, and src is passed as the URL, so its fragment becomes the
        // :target id during styling.
        Node root = parseFile(new String(bytes, StandardCharsets.UTF_8), src);
        if (root == null) return DecodedImage.failure(src);
        // The fragment's viewBox is applied before the size is measured, so it affects the natural
        // size and the ratio.
        view(root, src);
        double[] size = naturalSize(root);
        double w = size[0], h = size[1];
        float[] own = intrinsic(root);
        // fluid means no ratio could be derived, from either width and height or the viewBox.
        boolean fluid = Float.isNaN(own[2]);
        boolean laid = src.contains("#laidout") && fitsItself(root);
        // && binds tighter than ||. The scaled path is taken when the document has a ratio and is
        // not a self-fitting #laidout source, or whenever either max is non-positive. Example:
        // width 100, height 50, maxW 300 and maxH 300 give s = min(3, 6) = 3. That produces a
        // 300×150 texture painted from a 100×50 CSS box.
        if (!fluid && !laid || maxW <= 0 || maxH <= 0) {
            double s = 1;
            // When only one limit is positive, scaling follows that edge alone. With neither, s
            // stays 1 and the document paints at its natural size.
            if (maxW > 0 && maxH > 0) s = Math.min(maxW / w, maxH / h);
            else if (maxW > 0) s = maxW / w;
            else if (maxH > 0) s = maxH / h;
            int[] t = texture(w * s, h * s);
            ByteBuffer px = SvgPainter.paint(root, (float) w, (float) h, t[0], t[1]);
            // The first pair is the natural size rounded to whole units and at least 1. The second
            // pair is the actual texture.
            DecodedImage d = new DecodedImage(src, Math.max(1, (int) Math.round(w)), Math.max(1, (int) Math.round(h)),
                    t[0], t[1], px);
            d.intrinsic(own);
            d.vector(true);
            return d;
        }
        // This branch covers a fluid document, or a self-fitting #laidout one, with a full
        // destination box. For example, with no width, height or viewBox, and maxW 400 and maxH
        // 200, it paints straight into a 400×200 texture. The natural size of 300×150 is still
        // reported.
        DecodedImage d = new DecodedImage(src, (int) Math.max(1L, Math.round(w)), (int) Math.max(1L, Math.round(h)),
                maxW, maxH, SvgPainter.paint(root, maxW, maxH, maxW, maxH));
        d.intrinsic(own);
        d.vector(true);
        return d;
    }

    /** Whether the root has a viewBox and a preserveAspectRatio other than {@code none}. */
    private static boolean fitsItself(Node root) {
        // A preserveAspectRatio that starts with none means the image stretches rather than
        // fitting itself. A missing one counts as fitting.
        String par = root.attrs.get("preserveaspectratio");
        return root.attrs.get("viewbox") != null && (par == null || !par.trim().startsWith("none"));
    }

    /**
     * Apply the view fragment of an SVG source to {@code root}, in place. A
     * trailing {@code #nearest} is ignored. {@code svgView(viewBox(...)
     * preserveAspectRatio(...))} sets those attributes on the root; any other
     * fragment naming a {@code <view>} element with a viewBox takes that
     * viewBox. Sources without {@code .svg} are left alone.
     */
    static void view(Node root, String src) {
        // #nearest is eight characters. "a.svg#icon#nearest" becomes "a.svg#icon", and the last #
        // then gives the fragment "icon". The .svg test is case-sensitive and may match anywhere
        // in the source.
        String plain = src.endsWith("#nearest") ? src.substring(0, src.length() - 8) : src;
        int hash = plain.lastIndexOf('#');
        if (hash < 0 || !plain.contains(".svg")) return;
        String frag = plain.substring(hash + 1);
        if (frag.startsWith("svgView(") && frag.endsWith(")")) {
            // Commas in the extracted values become spaces, so viewBox(0,0,10,10) is stored as "0
            // 0 10 10". Either value may be absent, and then that attribute is left alone.
            String vb = CssWords.inside(frag, "viewBox(", ')'),
                    pa = CssWords.inside(frag, "preserveAspectRatio(", ')');
            if (vb != null) root.attrs.put("viewbox", vb.replace(',', ' '));
            if (pa != null) root.attrs.put("preserveaspectratio", pa.replace(',', ' '));
            return;
        }
        // Only <view> elements are searched, depth-first, and the first match in document order
        // wins. Its preserveAspectRatio is not copied, and a view without a viewBox leaves the
        // root unchanged.
        Node v = find(root, frag);
        if (v != null && v.attrs.get("viewbox") != null) root.attrs.put("viewbox", v.attrs.get("viewbox"));
    }

    private static Node find(Node n, String id) {
        if (n.tag.equals("view") && id.equals(n.attrs.get("id"))) return n;
        for (Node k : n.kids) {
            Node f = find(k, id);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Declared {width, height, aspect ratio}, NaN where absent. The ratio comes
     * from width and height when both are declared, else from a viewBox with
     * positive width and height.
     */
    public static float[] intrinsic(Node root) {
        // Declared width and height take precedence for the ratio. width 200, height 100 and
        // viewBox "0 0 50 50" give a ratio of 2, not 1. A percentage or auto dimension counts as
        // absent.
        double w = absolute(root.attrs.get("width"));
        double h = absolute(root.attrs.get("height"));
        double[] vb = SvgPath.viewBox(root.attrs.get("viewbox"));
        double ratio = !Double.isNaN(w) && !Double.isNaN(h) ? w / h
                : vb != null && vb[2] > 0 && vb[3] > 0 ? vb[2] / vb[3]
                : Double.NaN;
        return new float[]{ (float) w, (float) h, (float) ratio };
    }

    /** Natural size in user units over the 300×150 default object size. */
    public static double[] naturalSize(Node root) {
        return naturalSize(root, 300, 150);
    }

    /**
     * Natural size over the given default size: with neither width nor height
     * declared, the default box fitted to the viewBox ratio (or the default box
     * itself); otherwise a missing dimension follows from the other and the
     * viewBox ratio, or falls back to the default.
     */
    public static double[] naturalSize(Node root, double dw, double dh) {
        // Examples over 300×150: viewBox "0 0 100 100" alone gives ratio 1, which is not above 2,
        // so the result is 150×150. viewBox "0 0 400 100" gives ratio 4, which is above 2, so the
        // result is 300×75. width 50 with viewBox "0 0 100 200" gives ratio 0.5, so h becomes 100.
        double w = absolute(root.attrs.get("width"));
        double h = absolute(root.attrs.get("height"));
        double[] vb = SvgPath.viewBox(root.attrs.get("viewbox"));
        // a viewBox with non-positive width or height gives no ratio
        double ratio = vb != null && vb[2] > 0 && vb[3] > 0 ? vb[2] / vb[3] : Double.NaN;
        if (Double.isNaN(w) && Double.isNaN(h)) {
            if (Double.isNaN(ratio)) return new double[]{ dw, dh };
            return ratio > dw / dh ? new double[]{ dw, dw / ratio } : new double[]{ dh * ratio, dh };
        }
        if (Double.isNaN(w)) w = Double.isNaN(ratio) ? dw : h * ratio;
        if (Double.isNaN(h)) h = Double.isNaN(ratio) ? dh : w / ratio;
        // The 0.001 floor keeps callers from dividing by zero, as decodeFile does when it computes
        // maxW / w.
        return new double[]{ Math.max(0.001, w), Math.max(0.001, h) };
    }

    // A positive absolute length, else NaN (percentages and auto are not absolute).
    private static double absolute(String v) {
        // The auto test is case-sensitive. A zero or negative result is also reported as NaN, so
        // callers treat it as undeclared.
        if (v == null || v.trim().endsWith("%") || v.trim().equals("auto")) return Double.NaN;
        double d = SvgPath.length(v, 0, 16);
        return d > 0 ? d : Double.NaN;
    }

    /**
     * Parse a document fetched from {@code url}: its fragment (after removing
     * a trailing {@code #nearest}) becomes the {@code :target} id while the
     * document is parsed and styled.
     */
    public static Node parseFile(String text, String url) {
        // A null URL is treated as empty and parsed with no :target.
        String plain = url == null ? "" : url.endsWith("#nearest") ? url.substring(0, url.length() - 8) : url;
        int hash = plain.lastIndexOf('#');
        if (hash < 0) return parseFile(text);
        // Removing TARGET in finally keeps a throwing parse from leaking this fragment into later
        // parses on the same thread.
        TARGET.set(plain.substring(hash + 1));
        try { return parseFile(text); }
        finally { TARGET.remove(); }
    }

    /** Parse SVG text and cascade its {@code <style>} sheets over the tree;
     *  null when there is no {@code <svg>} element. */
    public static Node parseFile(String text) {
        // handle the XML prolog before the HTML parser sees the text
        String t = CssWords.xmlProlog(text);
        // The parsed top element may itself be the svg element; otherwise find is used to locate
        // one inside it.
        Element top = HtmlParser.parse(t);
        Element svg = top.tag().equals("svg") ? top : top.find("svg");
        if (svg == null) return null;

        // Collect the text of every <style> element into one sheet.
        StringBuilder css = new StringBuilder();
        // Style text is gathered before convert drops the <style> elements, so their rules still
        // apply. All blocks in the svg subtree merge into one sheet.
        svg.walk(e -> {
            if (e.tag().equals("style")) css.append(e.textContent()).append('\n');
        });

        Node root = convert(svg);
        // Without any style text the sheet is null, and cascade skips rule matching entirely.
        StyleSheet sheet = css.length() == 0 ? null : StyleSheet.parse(css.toString(), false);
        cascade(root, sheet);
        return root;
    }

    // Copy an element subtree into Nodes, lower-casing tag and attribute names
    // and dropping <style> elements.
    private static Node convert(Element e) {
        // Names are lower-cased so that lookups such as "viewbox" and "preserveaspectratio" work
        // whatever case the source used. Two attribute names that differ only in case collapse
        // into one entry.
        Map<String, String> lower = new HashMap<>();
        e.attrs().forEach((k, v) -> lower.put(k.toLowerCase(Locale.ROOT), v));
        Node n = new Node(e.tag().toLowerCase(Locale.ROOT), lower);
        // Only element and text children are copied; any other child kind is dropped. Whitespace
        // text is kept as #text nodes.
        for (dev.calbevel.armaweave.html.Node child : e.children()) {
            if (child instanceof Element el) {
                if (!el.tag().equals("style")) n.add(convert(el));
            } else if (child instanceof dev.calbevel.armaweave.html.Text tx) {
                n.add(Node.text(tx.text()));
            }
        }
        return n;
    }

    /**
     * Resolve each node's {@code props}. Order (later wins): presentation
     * attributes → matching stylesheet rules by specificity, then source
     * order → inline style; {@code !important} declarations from rules and
     * the inline style are applied last. Only names in {@link #INHERITED} or
     * {@link #OWN} are kept from rules and inline styles; inheritance itself
     * is not applied here.
     */
    private static void cascade(Node n, StyleSheet sheet) {
        // Text nodes carry no props.
        if (n.tag.equals("#text")) return;
        // Presentation attributes form the lowest layer. Blank values are skipped and the rest are
        // trimmed.
        for (String p : PRESENTATION) {
            String v = n.attrs.get(p);
            if (v != null && !v.isBlank()) n.props.put(p, v.trim());
        }
        // a url() mask attribute acts as mask-image, except on <mask> itself
        String maskAttr = n.attrs.get("mask");
        // For example, mask="url(#m)" on a rect becomes mask-image "url(#m)". A mask value without
        // url( is ignored.
        if (maskAttr != null && !maskAttr.isBlank()
                && maskAttr.contains("url(")
                && !n.tag.equals("mask"))
            n.props.put("mask-image", maskAttr.trim());
        // Important declarations are collected apart from the rest and written over the normal
        // ones at the end.
        Map<String, String> important = new HashMap<>();
        if (sheet != null) {
            List<StyleSheet.Rule> hits = new ArrayList<>();
            for (StyleSheet.Rule r : sheet.rules()) {
                // A selector that throws is treated as not matching, so the remaining rules still
                // apply.
                try { if (r.selector().matches(n)) hits.add(r); }
                // a selector that fails to match skips only its own rule
                catch (RuntimeException ignore) { }
            }
            // List.sort is stable, and ties on specificity are ordered by rule order. Lower
            // specificity is applied first so higher overwrites it. If a rect rule and an #a rule
            // both set fill, #a wins whatever their source order.
            hits.sort((a, b) -> a.selector().specificity() != b.selector().specificity()
                    ? Integer.compare(a.selector().specificity(), b.selector().specificity())
                    : Integer.compare(a.order(), b.order()));
            // Important declarations from rules are layered by the same specificity order within
            // their own map.
            for (StyleSheet.Rule r : hits) { keep(n.props, r.declarations()); keep(important, r.important()); }
        }
        String inline = n.attrs.get("style");
        if (inline != null)
            for (String decl : inline.split(";")) {
                int colon = decl.indexOf(':');
                if (colon < 0) continue;
                String name = decl.substring(0, colon).trim().toLowerCase(), value = decl.substring(colon + 1).trim();
                // The check ignores case, and !important is ten characters long. "red !important"
                // and "red!IMPORTANT" both leave "red".
                boolean imp = value.toLowerCase().endsWith("!important");
                if (imp) value = value.substring(0, value.length() - 10).trim();
                // A transform value that is neither none nor active is dropped before expansion,
                // the same way keep filters rule declarations.
                if (invalidTransform(name, value)) continue;
                Map<String, String> longhands = new HashMap<>();
                // The declaration is expanded into longhand entries, and only names listed in
                // INHERITED or OWN are kept. Normal entries go straight into props; important ones
                // wait in the important map.
                try { Shorthands.expand(name, value, longhands); }
                // an invalid declaration is skipped
                catch (RuntimeException ignore) { continue; }
                for (Map.Entry<String, String> lh : longhands.entrySet()) {
                    String k = lh.getKey();
                    if (!INHERITED.contains(k) && !OWN.contains(k)) continue;
                    (imp ? important : n.props).put(k, lh.getValue());
                }
            }
        // Inline important entries were put after rule important entries, so for the same name the
        // inline value wins.
        n.props.putAll(important);
        // Every element gets the same sheet. No values are copied from parent to child here.
        for (Node k : n.kids) cascade(k, sheet);
    }

    /**
     * Only the name transform is ever rejected; every other property passes.
     */
    private static boolean invalidTransform(String name, String value) {
        // a transform value that is neither none nor an active transform
        return name.equals("transform") && !Transforms.none(value) && !Transforms.active(value);
    }

    /**
     * Later calls overwrite earlier ones for the same name, which is how the specificity order in
     * cascade takes effect.
     */
    private static void keep(Map<String, String> into, Map<String, String> from) {
        for (Map.Entry<String, String> e : from.entrySet())
            if (!invalidTransform(e.getKey(), e.getValue())
                    && (INHERITED.contains(e.getKey()) || OWN.contains(e.getKey())))
                into.put(e.getKey(), e.getValue());
    }

    /** Normalize a bare non-negative number to {@code px}; keep non-negative
     *  lengths with a known unit or {@code %}; null otherwise. */
    public static String cssLength(String v) {
        if (v == null) return null;
        String t = v.trim().toLowerCase();
        // A leading minus is rejected before either check, so negative values always give null.
        // For example, "12" becomes "12px", and "2EM" is lower-cased to "2em" and kept.
        if (!t.startsWith("-") && CssWords.isNumber(t, true)) return t + "px";
        int end = t.startsWith("-") ? -1 : CssWords.number(t, 0);
        if (end <= 0 || !CssWords.in(t.substring(end), "%", "px", "em", "rem", "ex", "pt", "pc", "in", "cm", "mm", "vw", "vh")) return null;
        return t;
    }

    /**
     * Collect the lower-cased tags not in {@link #ELEMENTS} from an element
     * subtree, skipping {@code <style>} children. Recurses.
     */
    public static void unknown(Element e, Set<String> into) {
        // Tags are lower-cased to compare with ELEMENTS, and repeated tags collapse in the set.
        // Subtrees under a <style> child are not visited.
        String tag = e.tag().toLowerCase(Locale.ROOT);
        if (!ELEMENTS.contains(tag)) into.add(tag);
        for (dev.calbevel.armaweave.html.Node c : e.children())
            if (c instanceof Element k && !k.tag().equals("style")) unknown(k, into);
    }
}
