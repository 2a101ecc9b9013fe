package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Damage;
import dev.calbevel.armaweave.css.ObjectFit;
import dev.calbevel.armaweave.css.ShareKey;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.StyleSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the pseudo-element subtree a view transition paints with: {@code ::view-transition},
 * and under it a group per name holding its image-pair with the old and new images.
 *
 * <p>Every node descends from {@code ::view-transition}, so selectors keyed to that tree
 * match. The user-agent look and the groups' own rules are merged with the page sheet into
 * one sheet the nodes' styles are computed from. The built tree is kept between frames and
 * only restyled while the page, the canvas and the transition stay the same.
 */
final class ViewTransitionBoxes {

    /** The user-agent look, as CSS a page overrides rule by rule through the cascade. */
    private static final String LOOK_CSS = """
            :root::view-transition { display: block; position: fixed; inset: 0; pointer-events: none; }
            :root::view-transition-group(*) { display: block; position: absolute; top: 0; left: 0; animation-duration: 0.25s;
              animation-fill-mode: both; pointer-events: none; }
            :root::view-transition-image-pair(*) { display: block; position: absolute; inset: 0; isolation: isolate; pointer-events: none;
              animation-duration: inherit; animation-fill-mode: inherit; animation-delay: inherit;
              animation-timing-function: inherit; animation-iteration-count: inherit; animation-direction: inherit; }
            :root::view-transition-old(*), :root::view-transition-new(*) { display: block; position: absolute; inset-block-start: 0;
              inline-size: 100%; block-size: auto; mix-blend-mode: plus-lighter; pointer-events: none;
              animation-duration: inherit; animation-fill-mode: inherit; animation-delay: inherit;
              animation-timing-function: inherit; animation-iteration-count: inherit; animation-direction: inherit; }
            :root::view-transition-old(*) { animation-name: -ua-view-transition-fade-out; }
            :root::view-transition-new(*) { animation-name: -ua-view-transition-fade-in; }
            @keyframes -ua-view-transition-fade-out { to { opacity: 0; } }
            @keyframes -ua-view-transition-fade-in { from { opacity: 0; } }
            """;

    private final BoxBuilder bb;
    // The page sheet the merged sheet was built from, and the merged sheet itself.
    private StyleSheet page, merged;

    /** Parses the look once, on first use; every tree shares it. */
    private static final class Look {
        static final StyleSheet SHEET = StyleSheet.parse(LOOK_CSS, true);
    }

    private Kept kept;

    ViewTransitionBoxes(BoxBuilder bb) {
        this.bb = bb;
    }

    /**
     * One snapshot's painted leaf: a clip box holding a scale wrapper, which holds the
     * snapshot's box.
     */
    static final class Image {
        final ViewTransition.Snap snap;
        /** {@code ::view-transition-clip} and {@code ::view-transition-scale}. */
        final Box holder, scaler;
        // The wrapper's style without its transform, which place writes, and the root style
        // passed along with it.
        private final Style scaled, rootStyle;

        Image(String key, ViewTransition.Snap snap, Set<Box> skip, Style clip, Style scaled, Style rootStyle) {
            this.snap = snap;
            this.holder = new Box(Box.Kind.ELEMENT, "::view-transition-clip", key + "/clip", null);
            this.scaler = new Box(Box.Kind.ELEMENT, "::view-transition-scale", key + "/scale", null);
            this.scaled = scaled;
            this.rootStyle = rootStyle;
            holder.generated = scaler.generated = true;
            holder.setStyle(clip);
            scaler.vtSkip = skip;
            scaler.kids.add(snap.box());
            holder.add(scaler);
        }

        /**
         * The snapshot's natural size: the view-box's size, else the capture's
         * {@code w}/{@code h}.
         */
        float[] natural(Box b) {
            float[] vb = b.style.viewBox == null ? null : b.style.viewBox.over(snap.w(), snap.h());
            return vb == null ? new float[] { snap.w(), snap.h() } : new float[] { vb[2], vb[3] };
        }

        /**
         * Sizes and places the clip box inside {@code b}'s content box by object-fit and
         * object-position, and writes the snapshot's scale and offset into the wrapper's
         * transform. Returns the clip box.
         */
        Box place(Box b) {
            float iw = b.w - b.insetX(), ih = b.h - b.insetY();
            float sw = snap.w(), sh = snap.h();
            float[] vb = b.style.viewBox == null ? null : b.style.viewBox.over(sw, sh);
            float vx = vb == null ? 0 : vb[0], vy = vb == null ? 0 : vb[1];
            float vw = vb == null ? sw : vb[2], vh = vb == null ? sh : vb[3];

            // The view-box, or the whole snapshot, is fitted into the content box by
            // object-fit; the snapshot is then scaled onto the fitted size. The content box
            // itself is the fallback when the view-box spans nothing.
            float[] fit = vw > 0 && vh > 0 ? b.style.objectFit.size(iw, ih, vw, vh) : new float[] { iw, ih };
            float sx = vw > 0 ? fit[0] / vw : 1, sy = vh > 0 ? fit[1] / vh : 1;
            float[] pos = PaintShapes.objectPosition(b.style.get("object-position"), iw - fit[0], ih - fit[1], b.style);

            // No view-box: the clip is the whole content box. With one, the clip is the
            // fitted rect, cropped to the content box where it lands past an edge.
            float hx = 0, hy = 0, hw = iw, hh = ih;
            if (vb != null) {
                hx = Math.max(0, pos[0]);
                hy = Math.max(0, pos[1]);
                hw = Math.max(0, Math.min(iw, pos[0] + fit[0]) - hx);
                hh = Math.max(0, Math.min(ih, pos[1] + fit[1]) - hy);
            }
            holder.x = b.contentLeft() + hx;
            holder.y = b.contentTop() + hy;
            holder.w = hw;
            holder.h = hh;
            // The wrapper carries the snapshot's own size; its transform moves the view-box
            // origin to the fitted position relative to the clip, scales, and shifts the
            // snapshot's box to the origin.
            scaler.w = sw;
            scaler.h = sh;
            scaler.setStyle(scaled.with(Map.of("transform",
                    "translate(" + (pos[0] - vx * sx - hx) + "px, " + (pos[1] - vy * sy - hy) + "px) scale(" + sx
                            + ", " + sy + ") translate(" + (-snap.box().x) + "px, " + (-snap.box().y) + "px)"),
                    rootStyle));
            return holder;
        }
    }

    /** Drops the kept tree so the next build starts clean. */
    void drop() {
        kept = null;
    }

    /**
     * Returns the subtree for this frame. The tree is built once and then kept: a frame
     * only restyles it, and lays it out again when that frame's damage calls for layout;
     * the tree is rebuilt when the page, the canvas or the transition changed, or when a
     * restyle cannot be applied in place.
     *
     * @param root the laid-out root box the tree covers
     * @param layout the layout the tree is laid out with
     * @param vt the transition holding this frame
     * @param canvas declarations added to the root snapshot's clip
     * @return the {@code ::view-transition} box to attach, or null when it computes to
     * {@code display: none}
     */
    Box build(Box root, Layout layout, ViewTransition vt, String canvas) {
        Kept k = kept;
        if (k != null && k.fits(root, vt, canvas, bb.sheet, bb.media)) {
            Box out = restyle(k, layout);
            if (out != null) {
                if (RestyleCheck.ON) checkKept(out, root, layout, vt, canvas);
                return out;
            }
        }
        kept = made(root, layout, vt, canvas);
        return kept == null ? null : kept.top;
    }

    /** Checks a kept restyle against a rebuild of the same page state. */
    void checkKept(Box out, Box root, Layout layout, ViewTransition vt, String canvas) {
        Kept was = made(root, layout, vt, canvas);
        RestyleCheck.keptTree(out, was == null ? null : was.top);
    }

    /** Builds the subtree from nothing, every node's style computed once here. */
    private Kept made(Box root, Layout layout, ViewTransition vt, String canvas) {
        Kept c = new Kept();
        c.root = root;
        c.rootStyle = root.style;
        c.vt = vt;
        c.groups = vt.groups;
        c.canvas = canvas;
        c.page = bb.sheet;
        c.media = bb.media;
        c.w = root.w;
        c.h = root.h;
        for (ViewTransition.Group g : vt.groups) c.byName.put(g.name(), g);
        // Groups whose parent is another group of this transition nest under it.
        List<ViewTransition.Group> top = new ArrayList<>();
        for (ViewTransition.Group g : vt.groups) {
            String p = parentOf(g);
            if (p == null || !c.byName.containsKey(p)) top.add(g);
            else c.children.computeIfAbsent(p, k -> new ArrayList<>()).add(g);
        }

        // The page sheet merged with the look and the groups' rules.
        c.sheet = sheet(c);

        Node out = make(c, null, "view-transition", "::view-transition");
        if (out == null) return null; // the root computes to display: none
        for (ViewTransition.Group g : top) group(c, out, g);
        c.top = out.box;
        // The tree covers the root's box.
        out.box.w = root.w;
        out.box.h = root.h;
        layout.layoutDetached(out.box, root.w, root.h);
        for (Node n : c.nodes) if (n.snap != null) attach(n);
        return c;
    }

    /** One node's style for the frame: its base with any running motion applied. */
    private Style animated(Kept c, Node n, Style up) {
        Motion motion = bb.state.motion();
        return motion == null ? n.base
                : motion.apply(n.key, n.base, up, c.sheet, null, bb.media, c.root.source, n.text, null, null);
    }

    /** Creates a node and its style and box, or none when it computes to display none. */
    private Node make(Kept c, Node parent, String match, String text) {
        Style up = parent == null ? c.rootStyle : parent.box.style;
        Node n = new Node(parent, match, text);
        n.base = bb.compute(c.root.inst, up, c.sheet, null, bb.media, match);
        n.under = up;
        Style s = animated(c, n, up);
        if (s.isNone()) return null;
        Box b = bb.generatedBoxes.generated(parent == null ? c.root : parent.box, text, s);
        n.box = b;
        if (parent == null) b.parent = null; // the tree's top joins no parent
        else parent.box.add(b);
        c.nodes.add(n);
        return n;
    }

    /**
     * Brings a kept tree to the frame's instant: a node whose parent style changed has its
     * base recomputed when needed, each node takes its animated style, and the tree is laid
     * out again when any change calls for layout. Returns null when a style computes to
     * {@code display: none} or its damage needs a rebuild, so the tree is built again.
     */
    private Box restyle(Kept c, Layout layout) {
        boolean laid = false;
        // The images to rebuild this frame.
        List<Node> pictured = new ArrayList<>();
        for (Node n : c.nodes) {
            Style up = n.up == null ? c.rootStyle : n.up.box.style;
            if (up != n.under) {
                // The base is reused only when the parent's change reaches no inherited
                // value and the base can be shared.
                int kids = StyleDifference.kids(bb, n.under, up);
                if (kids != StyleDifference.READERS || !ShareKey.shareable(n.base)) {
                    n.base = bb.compute(c.root.inst, up, c.sheet, null, bb.media, n.match);
                }
                n.under = up;
            }
            Style now = animated(c, n, up);
            Style old = n.box.style;
            if (now.isNone()) return null;
            if (now != old) {
                Damage d = StyleDifference.damage(old, now);
                if (d == Damage.REBUILD) return null;
                n.box.setStyle(now);
                if (d == Damage.LAYOUT) {
                    LayoutMarks.mark(n.box);
                    laid = true;
                }
                else if (d == Damage.PAINT) n.box.markPaint();
                if (d != Damage.NONE && n.snap != null) pictured.add(n);
            }
        }
        // Detach the images that are rebuilt or re-placed before layout runs.
        for (Node n : c.nodes) if (n.snap != null && (laid || pictured.contains(n))) n.box.kids.clear();
        for (Node n : pictured) image(c, n);
        if (laid) layout.layoutDetached(c.top, c.w, c.h);
        for (Node n : c.nodes) if (n.snap != null && (laid || pictured.contains(n))) attach(n);
        return c.top;
    }

    /**
     * Appends a group, its image-pair with the old and new images, and the groups nested
     * under it.
     */
    private void group(Kept c, Node parent, ViewTransition.Group g) {
        String name = ViewTransitionBoxes.escape(g.name());
        Node group = make(c, parent, "view-transition-group(" + matchName(g, null) + ")",
                "::view-transition-group(" + name + ")");
        if (group == null) return;
        Node pair = make(c, group, "view-transition-image-pair(" + matchName(g, null) + ")",
                "::view-transition-image-pair(" + name + ")");
        if (pair != null) {
            if (g.old() != null) picture(c, pair, g, g.old(), "old", c.vt.oldSnaps());
            if (g.now() != null) picture(c, pair, g, g.now(), "new", c.vt.newSnaps());
        }
        for (ViewTransition.Group k : c.children.getOrDefault(g.name(), List.of())) group(c, group, k);
    }

    private void picture(Kept c, Node pair, ViewTransition.Group g, ViewTransition.Snap s,
            String which, List<ViewTransition.Snap> all) {
        String name = ViewTransitionBoxes.escape(g.name());
        Node n = make(c, pair, "view-transition-" + which + "(" + matchName(g, s) + ")",
                "::view-transition-" + which + "(" + name + ")");
        if (n == null) return;
        n.snap = s;
        // Every snapshot's box but this one's, for the wrapper to skip.
        n.skip = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ViewTransition.Snap o : all) if (o.box() != s.box()) n.skip.add(o.box());
        image(c, n);
    }

    /**
     * Computes an image's clip and wrapper styles and hangs a new {@link Image} on the box.
     * The clip lets overflow show only without a view-box, and then only when the fit is
     * {@code fill} or the style clips paint itself. The root snapshot's clip also takes the
     * canvas declarations.
     */
    private void image(Kept c, Node n) {
        Box b = n.box;
        boolean visible = b.style.viewBox == null
                && (b.style.objectFit == ObjectFit.FILL || b.style.clipsPaint());
        String canvas = n.snap.name().equals("root") && !c.canvas.isEmpty() ? "; " + c.canvas : "";
        Style clip = bb.compute(c.root.inst, b.style, c.sheet, "display: block; pointer-events: none; overflow: "
                        + (visible ? "visible" : "hidden") + canvas,
                bb.media, "view-transition-clip");
        Style scaled = bb.compute(c.root.inst, clip, c.sheet,
                "display: block; pointer-events: none; transform-origin: 0 0", bb.media, "view-transition-scale");
        b.vtImage = new Image(b.key, n.snap, n.skip, clip, scaled, c.rootStyle);
    }

    /** Places an image's clip box in its box and marks the box for paint. */
    private static void attach(Node n) {
        n.box.add(n.box.vtImage.place(n.box));
        n.box.markPaint();
    }

    /**
     * The name a pseudo's selector is matched against: the group's name followed by the
     * snapshot's classes, each as {@code .class}. Without a snapshot the new one is used,
     * else the old one.
     */
    private static String matchName(ViewTransition.Group g, ViewTransition.Snap s) {
        ViewTransition.Snap use = s != null ? s : g.now() != null ? g.now() : g.old();
        StringBuilder b = new StringBuilder(g.name());
        for (String cls : use.classes()) b.append('.').append(cls);
        return b.toString();
    }

    private static String parentOf(ViewTransition.Group g) {
        return g.now() != null ? g.now().parent() : g.old().parent();
    }

    /**
     * The sheet the tree's styles come of: the page sheet, then the look, then the group
     * rules the captures call for. Rebuilt only when the page sheet or the group rules
     * changed.
     */
    private StyleSheet sheet(Kept c) {
        StringBuilder css = new StringBuilder();
        for (ViewTransition.Group g : c.vt.groups) rules(css, c, g);
        String now = css.toString();
        if (merged == null || page != bb.sheet || !now.equals(groupRules)) {
            page = bb.sheet;
            groupRules = now;
            merged = bb.sheet.with(Look.SHEET).with(StyleSheet.parse(now, true));
        }
        return merged;
    }

    private String groupRules = "";

    /** A group's translation and a snapshot's size, as declarations. */
    private static String frame(float[] at, ViewTransition.Snap s) {
        return "transform: matrix(1, 0, 0, 1, " + at[0] + ", " + at[1] + "); width: " + s.w() + "px; height: "
                + s.h() + "px;";
    }

    /**
     * One group's rules beyond the look: keyframes moving and resizing the group from its
     * old state, and the group's end state.
     */
    private void rules(StringBuilder css, Kept c, ViewTransition.Group g) {
        String name = ViewTransitionBoxes.escape(g.name());
        ViewTransition.Snap a = g.old() != null ? g.old() : g.now();
        ViewTransition.Snap z = g.now() != null ? g.now() : g.old();
        float[] ra = place(c, a, a == g.old());
        float[] rz = place(c, z, z == g.old() && g.now() == null);
        String anim = "-ua-view-transition-group-anim-" + name;
        css.append("@keyframes ").append(anim).append(" { from { ").append(frame(ra, a)).append(" } }\n")
                .append(":root::view-transition-group(").append(name).append(") { ").append(frame(rz, z))
                .append(" animation-name: ").append(anim).append("; }\n");
        // A group with only one side has nothing to blend with.
        if (g.old() == null || g.now() == null) {
            css.append(":root::view-transition-old(").append(name).append("), :root::view-transition-new(")
                    .append(name).append(") { mix-blend-mode: normal; }\n");
        }
    }

    /**
     * Where a snapshot sits: its own {@code x y}, relative to the parent group's snapshot
     * on the same side when it has a parent group.
     */
    private static float[] place(Kept c, ViewTransition.Snap s, boolean oldSide) {
        String p = s.parent();
        if (p != null && c.byName.containsKey(p)) {
            ViewTransition.Group pg = c.byName.get(p);
            ViewTransition.Snap ps = oldSide ? pg.old() : pg.now();
            if (ps == null) ps = pg.now() != null ? pg.now() : pg.old();
            return new float[] { s.x() - ps.x(), s.y() - ps.y() };
        }
        return new float[] { s.x(), s.y() };
    }

    /**
     * Escapes an identifier as CSSOM {@code CSS.escape} does: code points for control
     * characters and leading digits, a backslash before other special characters.
     */
    static String escape(String ident) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ident.length(); i++) {
            char ch = ident.charAt(i);
            boolean plain = ch >= 0x80 || ch == '_' || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (i > 0 && (ch == '-' || (ch >= '0' && ch <= '9' && !(i == 1 && ident.charAt(0) == '-'))));
            if (plain || (ch == '-' && ident.length() > 1 && i == 0)) {
                out.append(ch);
            } else if (ch == '\u0000') {
                out.append('\uFFFD');
            } else if (ch < ' ' || ch == 0x7F || (i == 0 && ch >= '0' && ch <= '9')
                    || (i == 1 && ident.charAt(0) == '-' && ch >= '0' && ch <= '9')) {
                out.append('\\').append(Integer.toHexString(ch)).append(' ');
            } else {
                out.append('\\').append(ch);
            }
        }
        return out.toString();
    }

    /** One pseudo of the tree, created in preorder so a parent's style is computed first. */
    private static final class Node {
        final Node up;
        final String key, text;
        /** What this node's selector is matched as, reused on every recompute. */
        final String match;
        Box box;
        /** The style the cascade computed for the node, before motion is applied. */
        Style base;
        /** The parent's style the base was computed under. */
        Style under;
        ViewTransition.Snap snap;
        /** The other snapshots' boxes, which this image's wrapper skips. */
        Set<Box> skip;
        Node(Node up, String match, String text) {
            this.up = up;
            this.match = match;
            this.text = text;
            this.key = "vt/" + text;
        }
    }

    /**
     * A built tree with every node kept, and the state it was built against, so a frame
     * re-derives only what changed.
     */
    private static final class Kept {
        Box root;
        Style rootStyle;
        StyleSheet sheet, page;
        Object media;
        String canvas;
        ViewTransition vt;
        List<ViewTransition.Group> groups;
        float w, h;
        Box top;
        final List<Node> nodes = new ArrayList<>();
        final Map<String, ViewTransition.Group> byName = new LinkedHashMap<>();
        final Map<String, List<ViewTransition.Group>> children = new LinkedHashMap<>();
        boolean fits(Box root, ViewTransition vt, String canvas, StyleSheet page, Object media) {
            return this.root == root && rootStyle == root.style && this.vt == vt
                    && groups == vt.groups && this.page == page && this.media == media
                    && this.canvas.equals(canvas) && w == root.w && h == root.h;
        }
    }

}
