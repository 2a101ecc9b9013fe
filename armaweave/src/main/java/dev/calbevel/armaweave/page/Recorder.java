/*
 * Walks a laid-out Box tree and records its painting as operation chunks, splitting the output
 * into layers whenever the walk enters or leaves a scroller space. The walk also produces scroller
 * descriptions, slots (links, animations, carets, transforms), a hit tree and the list of images
 * drawn. Calls must run in the order begin(), one or more add() or addGhost(), then end();
 * record() does all three. Positioned and z-indexed boxes are not painted where they are met: they
 * are queued on a stack of Levels, ordered by z and then by tree order, and drained once the
 * in-flow content of their stacking scope is done. A box that is not dirty can be copied from the
 * segment kept by the previous recording instead of being painted again, as long as the glyph
 * atlas has not changed.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Overflow;
import dev.calbevel.armaweave.css.Radii;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.Transforms;
import dev.calbevel.armaweave.data.ClipShape;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.HitTree;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.font.IconSet;
import dev.calbevel.armaweave.image.Svg;
import dev.calbevel.armaweave.text.FaceChain;
import dev.calbevel.armaweave.text.FontSet;
import dev.calbevel.armaweave.text.GlyphAtlas;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;
import java.util.function.ObjIntConsumer;

/**
 * Holds all per-recording state: the current writer, the scroller space it records into, the Level
 * stack and the counters. The helper painters below reach this state through the back-reference
 * they are given, so an instance serves one recording at a time.
 */
public final class Recorder {

    /**
     * Pairs a nested Frame with an id; splice prefixes every key from the frame with
     * framePrefix(id) so those keys cannot clash with this page's keys.
     */
    public record Subframe(int id, Frame frame) {}

    /**
     * Callbacks into the embedder. Only inputText, caret and selection must be implemented. Every
     * default returns null, an empty list or -1, which the recorder treats as "nothing extra to
     * paint".
     */
    public interface Hooks {
        /**
         * A null result means the framed host paints as an empty box and no splice happens.
         */
        default Subframe subframe(Box owner) {
            return null;
        }

        /**
         * A non-null tree is painted as a subtree, clipped to the image's content box, in place of
         * the bitmap (see ownContent).
         */
        default Box svgImage(Box img, float contentW, float contentH) {
            return null;
        }

        String inputText(Box input);

        int caret(Box input);

        int[] selection(Box input);

        default int[] pageSelected(Box block, Box.Frag frag) {
            return null;
        }

        default Style highlight(Box owner) {
            return null;
        }

        /**
         * Called only when the content box has a positive width and height; the returned box is
         * painted clipped to that content box.
         */
        default Box cues(Box video, float w, float h) {
            return null;
        }

        default MediaBar mediaBar(Box owner) {
            return null;
        }

        default Style part(Box owner, String name) {
            return null;
        }

        default List<int[]> findRanges(Box block, Box.Frag frag) {
            return List.of();
        }

        /**
         * The array is read as x and y offsets from the content origin, then a height; paintText
         * turns it into a Caret slot 1 unit wide.
         */
        default float[] editCaret(Box block) {
            return null;
        }

        default Style findStyle(Box owner, boolean active) {
            return null;
        }

        default HighlightIndex.Runs customRuns(Box block, List<Box.Frag> pieces, int base) {
            return null;
        }

        /**
         * Called first in begin(), before any other per-recording state is reset.
         */
        default void pageSelectionBegin() {}

        default BitSet listChosen(Box box) {
            return null;
        }

        default int listTop(Box box) {
            return -1;
        }
    }

    /**
     * Holds the lists filled between begin() and end(). hits is built at end(); the other lists
     * are the same objects the recorder filled, and begin() replaces them with fresh lists rather
     * than clearing them.
     */
    public record Result(List<Frame.LayerFrame> layers, List<Frame.Scroller> scrollers,
            List<Frame.Slot> slots, HitTree hits, long atlasSeq, List<ImageRef> images) {}

    /**
     * Icon set used when the constructor gets no IconSet.
     */
    private static final IconSet ICONS = new IconSet("armaweave/icons");
    /**
     * Slack around the visible band: a box less than 32 units past any edge of the band is still
     * painted (see outside).
     */
    private static final float CULL_MARGIN = 32f;

    /**
     * Helper painters constructed with this recorder, so they can read and change its
     * package-private fields.
     */
    final Controls controls = new Controls(this);
    final Shadows shadows = new Shadows(this);
    final EffectGroups effectGroups = new EffectGroups(this);
    final TextPaint textPaint = new TextPaint(this);
    final BoxPaint boxPaint = new BoxPaint(this);
    final ReplacedPaint replacedPaint = new ReplacedPaint(this);
    final ClipShapes clipShapes = new ClipShapes();
    final HitBoxes hitBoxes = new HitBoxes(this);
    final ClipSetup clipSetup = new ClipSetup(this);
    final RecordKeep keep = new RecordKeep(this);
    final Hooks hooks;
    /**
     * metrics and fonts are not final because use() can swap them between recordings.
     */
    TextMetrics metrics;
    FontSet fonts;

    final ImageTable images;
    final float scale;

    /**
     * Registers an SVG tree under key in the image table; this overload is separate from
     * hold(List) below, which sets hold windows.
     */
    void hold(String key, Svg.Node tree) {
        Svg.register(images, key, tree);
    }
    final GlyphAtlas atlas = GlyphAtlas.shared();

    /**
     * The output lists are rebuilt by begin(); each cut() appends to layers and moves pending slot
     * factories into slots.
     */
    List<Frame.LayerFrame> layers;
    List<Frame.Scroller> scrollers;
    List<Frame.Slot> slots;
    List<ImageRef> drawn;
    HitTree.Builder hits;
    long atlasSeq;
    /**
     * Writer that receives the current drawing ops. kind and space name the layer type and
     * scroller id it records into, with -1 meaning the view itself.
     */
    OpWriter c;
    Frame.Kind kind;
    int space;
    /**
     * Visible region [x0, y0, x1, y1] used for culling; null turns culling off.
     */
    float[] band;
    /**
     * Slot factories that wait for the id of the layer the next cut() creates; each factory
     * receives that id.
     */
    final List<IntFunction<Frame.Slot>> pending = new ArrayList<>();
    int linkAdds;

    /**
     * A deferred paint request. z and order place it in a Level queue. run, when set, replaces the
     * normal paint. cut, when not NaN, limits painting to above that y. kid is the log entry
     * marked painted once this request runs.
     */
    record Later(Box box, float ox, float oy, Corners corners, int hit, int z, int[] order,
            java.util.function.Consumer<Walk> run, float cut, Kid kid) {

        Later(Box box, float ox, float oy, Corners corners, int hit, int z, int[] order) {
            this(box, ox, oy, corners, hit, z, order, null, Float.NaN, null);
        }

        Later(Box box, float ox, float oy, Corners corners, int hit, int z, int[] order, java.util.function.Consumer<Walk> run) {
            this(box, ox, oy, corners, hit, z, order, run, Float.NaN, null);
        }
    }

    /**
     * Before painting a deferred entry, any entries passing through the innermost level that must
     * sort before it are painted first. When the walk is not already painting something in that
     * level, a child walk records the level and entry so that kids met inside can anchor to this
     * entry.
     */
    private void paintLater(Walk w, Later l) {
        if (l.kid() != null) l.kid().painted = true;
        Level top = levels.peek();
        if (top != null && top.passing() != null && !top.passing().isEmpty()) paintPassed(w, top, l);
        Walk k = w;
        if (top != null && w.painting(top) == null) {
            k = w.child();
            k.paintingIn = top;
            k.painting = l;
        }
        paintQueued(k, l);
    }

    /**
     * Three modes: a custom runnable, a float clipped at a line-clamp cut, or a plain paint.
     */
    private void paintQueued(Walk w, Later l) {
        if (l.run() != null) {
            l.run().accept(w);
        } else if (!Float.isNaN(l.cut())) {
            // Clip rectangle that starts far above and to the left and ends at l.cut(): with cut
            // 500 it spans y from -1e6 to 500, so only the part of the float above the clamp
            // shows.
            c.pushClip(-1e6f, -1e6f, 2e6f, l.cut() + 1e6f);
            paint(w, l.box(), l.ox(), l.oy(), l.corners(), l.hit());
            c.popClip();
        } else paint(w, l.box(), l.ox(), l.oy(), l.corners(), l.hit());
    }

    /**
     * One stacking or clipping scope on the levels stack. later holds the entries waiting to paint
     * when the scope drains. hit is the hit parent for those entries. clipOnly marks a box that
     * clips but does not form a stacking context. again reopens its clip when the level is lifted.
     * writer and depth record the writer and clip depth at open time so paintPassed can check
     * whether lifting is possible. outer is the saved state to leave when the level is a scroller
     * space.
     */
    static final class Level {
        private final Box box;
        private final PriorityQueue<Later> later;
        private final int hit;
        private final boolean clipOnly;
        private final Runnable again;
        private OpWriter writer;
        private final int depth;
        private final List<Passing> passing;
        private final Saved outer;
        Level(Box box, PriorityQueue<Later> later, int hit, boolean clipOnly) {
            this(box, later, hit, clipOnly, null, null, 0, null, null);
        }
        Level(Box box, PriorityQueue<Later> later, int hit, boolean clipOnly,
                Runnable again, OpWriter writer, int depth, List<Passing> passing,
                Saved outer) {
            this.box = box;
            this.later = later;
            this.hit = hit;
            this.clipOnly = clipOnly;
            this.again = again;
            this.writer = writer;
            this.depth = depth;
            this.passing = passing;
            this.outer = outer;
        }
        Box box() { return box; }
        PriorityQueue<Later> later() { return later; }
        int hit() { return hit; }
        boolean clipOnly() { return clipOnly; }
        Runnable again() { return again; }
        OpWriter writer() { return writer; }
        int depth() { return depth; }
        List<Passing> passing() { return passing; }
        Saved outer() { return outer; }
        /**
         * A level can be lifted only when it has a runnable to reopen its clip afterwards.
         */
        boolean lifts() { return again != null; }
    }

    /**
     * An entry queued in an outer level `to` while this level was open; anchor is the entry this
     * level was painting at the time, used by sortsBefore.
     */
    private record Passing(Level to, Later entry, Later anchor) {}

    /**
     * Ascending z, then lexicographic tree order. An entry with z -1 comes before any entry with z
     * 0; at equal z, order [1,2] comes before [1,3], and the empty NO_ORDER comes before any other
     * order.
     */
    private static final Comparator<Later> Z_ORDER =
            Comparator.comparingInt(Later::z).thenComparing(Later::order, Arrays::compare);
    /**
     * push adds at the head, so peek() is the innermost level and iteration runs from innermost to
     * outermost.
     */
    final ArrayDeque<Level> levels = new ArrayDeque<>();
    /**
     * Negative-z boxes already queued by negatives(); kid() skips them so none is queued twice.
     * Cleared when paintLayer or addGhost finishes.
     */
    private final java.util.Set<Box> early = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /**
     * Order for floats queued by place(); under Z_ORDER it sorts before every non-empty order at
     * the same z.
     */
    static final int[] NO_ORDER = new int[0];
    private final Walk walk = new Walk();
    final IconSet icons;
    /**
     * Recorded positions of transformed boxes that have a perspective; cleared in begin().
     */
    final java.util.IdentityHashMap<Box, float[]> pagePos = new java.util.IdentityHashMap<>();

    /**
     * One open effect group. The fx stack and the fxSeq counter give each group its nesting depth
     * and creation order; splice moves fxSeq past the effect orders it copies in from a child
     * frame.
     */
    record Fx(int first, int space, int depth, int order, boolean[] blends, java.util.List<float[]>[] held) {}

    final java.util.ArrayDeque<Fx> fx = new java.util.ArrayDeque<>();
    int fxSeq;

    /**
     * Set only while addGhost paints. It suppresses effect groups, transform spaces, opacity
     * pushes, segment reuse and dirty-flag resets.
     */
    boolean ghost;
    /**
     * Root box of the layer paintLayer is painting; null outside it. Viewport clipping and
     * drainRoot key off it.
     */
    private Box docRoot;
    /**
     * Box whose background canvasBackground propagated to the canvas, or null when there is none.
     */
    Box canvasFrom;

    /**
     * Passes null icons, so the shared ICONS set is used.
     */
    public Recorder(Hooks hooks, TextMetrics metrics, FontSet fonts, ImageTable images, float scale) {
        this(hooks, metrics, fonts, images, scale, null);
    }

    public Recorder(Hooks hooks, TextMetrics metrics, FontSet fonts, ImageTable images,
            float scale, IconSet icons) {
        this.icons = icons != null ? icons : ICONS;
        this.hooks = hooks;
        this.metrics = metrics;
        this.fonts = fonts;
        this.images = images;
        this.scale = scale;
    }

    // clip box and corner radii a descendant inherits
    record Corners(float x, float y, float w, float h, float[] radii, float[] xy) {}

    /**
     * State that enter() replaces and leave() restores: writer, layer kind, scroller id and
     * culling band.
     */
    record Saved(OpWriter writer, Frame.Kind kind, int space, float[] band) {}

    /**
     * Shortcut for recording a single root from start to finish.
     */
    public Result record(Box root) {
        begin();
        add(root);
        return end();
    }

    /**
     * Resets all per-recording state. Segments kept from the previous recording may be copied only
     * when this is not a scratch recorder and the shared glyph atlas epoch is unchanged; otherwise
     * epoch takes a fresh value from the process-wide counter.
     */
    public void begin() {
        hooks.pageSelectionBegin();
        clipShapes.sweep();
        layers = new ArrayList<>();
        scrollers = new ArrayList<>();
        slots = new ArrayList<>();
        drawn = new ArrayList<>();
        hits = new HitTree.Builder();
        atlasSeq = 0L;
        pending.clear();
        fx.clear();
        fxSeq = 0;
        pagePos.clear();
        // An atlas epoch change means the glyph atlas changed, so ops recorded earlier cannot be
        // copied into this recording.
        int atlasNow = atlas.epoch();
        reuse = !scratch && atlasNow == atlasEpoch;
        atlasEpoch = atlasNow;
        if (!reuse) epoch = EPOCHS.incrementAndGet();
        cuts = 0;
        later = 0;
        edges.clear();
        kidLog.clear();
        walk.begin();
        atomOrders.clear();
        skipped = 0;
        painted = copied = 0;
        keep.begin();
        if (images != null) images.beginLog();
    }

    public void use(TextMetrics metrics, FontSet fonts) {
        this.metrics = metrics;
        this.fonts = fonts;
    }

    /**
     * Returns {first layer index, layer count, first hit index, hit count} for what this root
     * added.
     */
    public int[] add(Box root) {
        return add(root, true);
    }

    /**
     * Each add starts a fresh writer at full opacity in view space. In stretch mode the whole root
     * is handed to boxPaint.stretched. Otherwise a kept layer is copied when keep finds one, or
     * the layer is recorded through paintLayer. The final cut() closes whatever is still open into
     * a layer.
     */
    public int[] add(Box root, boolean copyLayer) {
        int run0 = layers.size();
        int hit0 = hits.size();
        c = writer(1f);
        kind = Frame.Kind.VIEW;
        space = -1;
        band = null;
        // The holdsInside memo is keyed by box identity, so it is cleared here because geometry
        // may differ from one added root to the next.
        insideOwn.clear();
        if (stretch != null) {
            boxPaint.stretched(walk, root);
            canvasFrom = null;
            cut();
            return new int[] {run0, layers.size() - run0, hit0, hits.size() - hit0};
        }
        Seg kept = keep.keptLayer(walk, root, copyLayer);
        if (kept != null) {
            skipped++;
            keep.copyLayer(walk, root, kept);
        } else keep.recordLayer(walk, root, () -> paintLayer(root, hit0));
        cut();
        return new int[] {run0, layers.size() - run0, hit0, hits.size() - hit0};
    }

    /**
     * Pushes a root Level with no box; holder and risesOutOf treat a null box as the outermost
     * scope. Its entries hang off hit0 only when the root is an element. The canvas base fill is
     * drawn before any blend group opens, so it stays outside the group. Outlines are flushed
     * after the root level drains, which puts them above all deferred content.
     */
    private void paintLayer(Box root, int hit0) {
        levels.push(new Level(null, new PriorityQueue<>(Z_ORDER),
                root.kind == Box.Kind.ELEMENT ? hit0 : -1, false));
        docRoot = root;
        canvasBase(root);
        Fx group = root.kind == Box.Kind.ELEMENT && !ghost && !root.style.effects
                && Style.blendUsed && Stacking.blendBelow(root) ? effectGroups.openFx() : null;
        canvasBackground(root);
        walk.outlines = new ArrayList<>();
        paint(walk, root, 0, 0, null, -1);
        docRoot = null;
        drainRoot(walk, levels.peek());
        flushOutlines(walk, null);
        if (group != null) {
            // Example: with canvasW NaN the group is root.w wide; with canvasW 800 and root.w 1200
            // it is 1200 wide.
            float gw = Float.isNaN(canvasW) ? root.w : Math.max(canvasW, root.w);
            float gh = Float.isNaN(canvasH) ? root.h : Math.max(canvasH, root.h);
            effectGroups.closeFx(group, root, 0, 0, gw, gh, null, false);
        }
        levels.pop();
        canvasFrom = null;
        early.clear();
    }

    /**
     * Records a floating copy of b at the origin. Four rounded shadow rings are drawn first, then
     * the surface fill, then b itself with ghost set so effects and transforms are skipped.
     */
    public int[] addGhost(Box b) {
        int run0 = layers.size();
        int hit0 = hits.size();
        c = writer(1f);
        kind = Frame.Kind.VIEW;
        space = -1;
        band = null;
        insideOwn.clear();
        float[] r = snap(0, 0, b.w, b.h);
        int surface = Colors.parse(b.style.get("--surface-raised", "#313B48"), b.style.color);
        int shadow = Colors.parse(b.style.get("--shadow", "rgba(0, 0, 0, 0.45)"), b.style.color);
        // i = 0..3 gives grow 4, 3, 2, 1, each ring shifted 2 units down. Each ring uses a quarter
        // of the shadow alpha: the default 0.45 alpha gives about 0.11 opacity per ring. OR-ing
        // 0xFF000000 makes the colour opaque before withOpacity applies that reduced alpha.
        for (int i = 0; i < 4; i++) {
            float grow = 4 - i;
            c.fillRoundRect(r[0] - grow, r[1] - grow + 2, r[2] + grow * 2, r[3] + grow * 2,
                    b.radius() + grow,
                    Colors.withOpacity(shadow | 0xFF000000, Colors.alpha(shadow) / 255f / 4));
        }
        c.fillRoundRect(r[0], r[1], r[2], r[3], b.radius(), surface);
        ghost = true;
        // The offsets -b.x and -b.y cancel the box's own position, so the box paints at (0, 0) to
        // match the snapped surface.
        paint(walk, b, -b.x, -b.y, null, -1);
        ghost = false;
        early.clear();
        cut();
        return new int[] {run0, layers.size() - run0, hit0, hits.size() - hit0};
    }

    /**
     * A NaN canvas size means no canvas: canvasBase and canvasBackground then do nothing, and no
     * viewport clip is set up.
     */
    float canvasW = Float.NaN;
    float canvasH = Float.NaN;
    private boolean canvasPaint = true;
    /**
     * Overrides the canvas fill; null falls back to the scheme's canvas colour.
     */
    private Integer background;
    private boolean viewportBars = true;
    /**
     * When set and different from the root's colour scheme, the override is ignored and the
     * scheme's own canvas colour is used.
     */
    private Boolean embedderDark;

    public void viewportScrollbars(boolean on) {
        viewportBars = on;
    }

    public void canvasPaint(boolean on) {
        canvasPaint = on;
    }

    public void background(Integer argb) {
        background = argb;
    }

    public void embedder(Boolean dark) {
        embedderDark = dark;
    }

    public void canvas(float w, float h) {
        canvasW = w;
        canvasH = h;
    }

    /**
     * Returns the box whose background is painted across the whole canvas, or null. It is null
     * when the root is display none or has an animated background, when the source has a local
     * background or blend modes, when the source has both an animation and a background image, or
     * when the root has effects, opacity below 1, a clip-path or a mask.
     */
    Box propagated(Box root) {
        if (root.style.isNone() || root.style.backgroundTrack != null) return null;
        Box src = BackgroundPainter.canvasSource(root);
        if (src == null || BackgroundPainter.hasLocal(src.style)) return null;
        if (src.style.backgroundTrack != null
                && !src.style.get("background-image").equals("none")) return null;
        Style rs = root.style;
        if (rs.effects || rs.opacity < 1 || !rs.get("clip-path", "none").equals("none")
                || !rs.get("mask-image", "none").equals("none")) return null;
        if (BackgroundPainter.blends(src.style) != null) return null;
        return src;
    }

    /**
     * Paints the base canvas colour below everything else. It is skipped when that colour is fully
     * transparent, or when an opaque, unanimated propagated background will cover it anyway.
     */
    void canvasBase(Box root) {
        if (!canvasPaint || Float.isNaN(canvasW) || !root.inst().root || root.kind != Box.Kind.ELEMENT
                || root.style == null) return;
        int fill = background != null
                ? background : Colors.canvas(root.style.schemeDark());
        if (embedderDark != null && embedderDark != root.style.schemeDark())
            fill = Colors.canvas(root.style.schemeDark());
        if (Colors.alpha(fill) == 0) return;
        Box src = propagated(root);
        if (src != null && src.style.backgroundTrack == null
                && Colors.alpha(src.style.background) == 255) return;
        // Covers the larger of the canvas and the root so content wider or taller than the
        // viewport still has a base.
        c.fillRect(0, 0, Math.max(canvasW, root.w), Math.max(canvasH, root.h), fill);
    }

    /**
     * Paints the propagated background over the canvas. An animated colour becomes a keyed tween
     * fill plus an Animated slot, which gets its layer id at the next cut. canvasFrom is set even
     * when canvas painting is off.
     */
    void canvasBackground(Box root) {
        canvasFrom = null;
        if (Float.isNaN(canvasW) || !root.inst().root || root.kind != Box.Kind.ELEMENT
                || root.style == null) return;
        Box src = propagated(root);
        if (src == null) return;
        canvasFrom = src;
        if (!canvasPaint) return;
        float w = Math.max(canvasW, root.w);
        float h = Math.max(canvasH, root.h);
        Style s = src.style;
        if (s.backgroundTrack != null) {
            String key = src.key + "#bg";
            c.tweenFill(key, 0, 0, w, h, new float[4], s.background, 1f);
            addSlot(layer -> new Frame.Animated(layer, key, s.backgroundTrack));
        } else if (Colors.alpha(s.background) > 0)
            c.fillRect(0, 0, w, h, s.background);
        if (!s.get("background-image").equals("none")) {
            float rh = root.h;
            // For an auto-height root in flow 0, the background image area height is max(content +
            // insets, min-height) capped by max-height, or by root.h when overflow is visible both
            // ways. Example: content 300 and insets 20 give 320; min-height 600 gives want 600;
            // with visible overflow and root.h 320, rh is 320.
            if (root.heightLen().isAuto() && root.style.phys().flow == 0) {
                float least = root.minHeightLen().resolve(canvasH);
                float want = Math.max(root.contentHeight + root.insetY(),
                        Float.isNaN(least) ? 0f : least);
                float cap = root.style.overflowX == Overflow.VISIBLE
                        && root.style.overflowY == Overflow.VISIBLE
                        ? root.h : root.maxHeightLen().resolve(canvasH);
                rh = Float.isNaN(cap) ? want : Math.min(cap, want);
            }
            // The image is positioned against the root box with height rh but painted over the
            // whole canvas rectangle.
            BackgroundPainter.paint(c, images, scale, drawn, root, s, root.x, root.y, root.w, rh,
                    -1, false, new float[] {0, 0, w, Math.max(h, rh)});
        }
    }

    /**
     * Shared across recorders so every fresh epoch is distinct process-wide.
     */
    private static final AtomicInteger EPOCHS = new AtomicInteger();
    int epoch = EPOCHS.incrementAndGet();
    private int atlasEpoch;
    boolean reuse;
    /**
     * Number of deferred entries (floats, outlines, z-ordered kids) queued but not yet painted;
     * each queue increments it and each paint decrements it.
     */
    int later;
    /**
     * Counts cut() calls; each call's number is stored on its Edge.
     */
    int cuts;
    /**
     * Log of writer boundaries: kind 0 for cut, 1 for takeClips, 2 for putClips. Each holds the
     * writer marks before and after and the clips open at that moment.
     */
    final java.util.List<Cuts.Edge> edges = new java.util.ArrayList<>();
    int otherAdds;
    int holdReads;
    private long painted;
    private long copied;
    private int skipped;
    /**
     * Boxes whose selection highlight was drawn; painting() removes a box when it is repainted,
     * and scratch recorders never add any.
     */
    private final java.util.Set<Box> selDrawn =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /**
     * Set by scratch(). Disables segment reuse, dirty-flag resets, leftOut marks, selection
     * tracking and storing segments on boxes.
     */
    boolean scratch;
    /**
     * Chooses which fixed or initial-containing-block absolute boxes paint; see paintOnce, hid and
     * drainRoot for how each value is used.
     */
    private int fixedMode;
    List<Stretch> stretch;
    float stretchFrom;
    float stretchGap;
    /**
     * Per-box arrays of (y, room) pairs read by roomsAbove, rooms and slicedBackground.
     */
    Map<Box, float[]> pageCuts;
    List<float[]> hold;

    void drewSelection(Box b) {
        if (!scratch) selDrawn.add(b);
    }

    java.util.Set<Box> selectionDrawn() {
        return selDrawn;
    }

    Recorder scratch() {
        scratch = true;
        return this;
    }

    public long painted() {
        return painted;
    }

    public long copied() {
        return copied;
    }

    public int skipped() {
        return skipped;
    }

    int atlasEpoch() {
        return atlasEpoch;
    }

    public void fixedMode(int mode) {
        fixedMode = mode;
    }

    public record Stretch(Box box, float x, float y) {}

    public void stretch(List<Stretch> boxes, float from, float gap) {
        stretch = boxes;
        stretchFrom = from;
        stretchGap = gap;
    }

    public void cuts(Map<Box, float[]> cuts) {
        pageCuts = cuts;
    }

    /**
     * Sums the room of every pair whose y is at or above the given y, within 0.01. Example: for
     * {100, 20, 300, 40}, y 150 gives 20 and y 300 gives 60.
     */
    static float roomsAbove(float[] cs, float y) {
        float sum = 0;
        for (int i = 0; i + 1 < cs.length; i += 2) {
            if (cs[i] <= y + 0.01f) sum += cs[i + 1];
        }
        return sum;
    }

    /**
     * Sums the room of every pair: 60 for the example above.
     */
    static float rooms(float[] cs) {
        float sum = 0;
        for (int i = 1; i < cs.length; i += 2) sum += cs[i];
        return sum;
    }

    /**
     * Sets vertical windows given as [top, bottom]. While they are set, plainPass is false and
     * element boxes that do not fit inside a window paint only their descendants.
     */
    public void hold(List<float[]> windows) {
        hold = windows;
    }

    /**
     * A box counts as inside a window with 0.5 slack: for window [0, 100], a box at y 50 with h
     * 50.4 ends at 100.4 and is inside.
     */
    private boolean outsideHold(float y, float h) {
        for (float[] w : hold) if (y >= w[0] - 0.5f && y + h <= w[1] + 0.5f) return false;
        return true;
    }

    /**
     * Own decorations are hidden for a hidden style, for the style the walk marked shy (box
     * visited only for its descendants), and in fixed modes 2, 3, 4, 6 and 7 outside a walk
     * painting an isolated fixed box.
     */
    boolean hid(Walk w, Style s) {
        return s.hidden || s == w.shy
                || (fixedMode >= 2 && fixedMode != 5 && !w.fixedIn);
    }

    /**
     * Absolute elements are first moved by ScrollChain.unmoved. A box with repeats is then painted
     * again at each (dx, dy) pair with a walk marked repeating; a walk that is already repeating
     * returns after the first paint, so repeats never nest.
     */
    void paint(Walk w, Box b, float ox, float oy, Corners clipCorners, int hitParent) {
        if (b.kind == Box.Kind.ELEMENT && b.style != null && b.style.absolute) {
            float[] d = ScrollChain.unmoved(b);
            ox += d[0];
            oy += d[1];
        }
        paintOnce(w, b, ox, oy, clipCorners, hitParent);
        if (b.repeats == null || w.repeating != null) return;
        Walk again = w.child();
        again.repeating = b;
        for (int i = 0; i + 1 < b.repeats.length; i += 2)
            paintOnce(again, b, ox + b.repeats[i], oy + b.repeats[i + 1], clipCorners,
                    hitParent);
    }

    /**
     * True for an absolute element whose containing block lies outside the repeated box. A
     * transformed ancestor, or a positioned ancestor for a non-fixed box, found before reaching
     * the repeated box makes it contained; such boxes are skipped in repeat passes so they paint
     * once.
     */
    private static boolean uncontained(Box b, Box repeating) {
        if (b.kind != Box.Kind.ELEMENT || b.style == null || !b.style.absolute) return false;
        for (Box p = b.parent; p != null; p = p.parent) {
            if (p.style != null
                    && (p.style.transformed || (!b.style.fixed && p.style.positioned)))
                return false;
            if (p == repeating) return true;
        }
        return true;
    }

    /**
     * Fixed-mode filter. Modes 1, 4 and 5 drop fixed and initial-block absolute boxes; mode 3
     * drops fixed ones; modes 2 and 3 drop negative-z ones; mode 6 keeps only negative-z fixed
     * boxes and mode 7 only negative-z absolute ones. Fixed boxes surviving in modes 2 and 6, and
     * absolute ones in modes 3 and 7, paint alone in a fixedIn walk, shifted down by absShift.
     */
    private void paintOnce(Walk w, Box b, float ox, float oy, Corners clipCorners, int hitParent) {
        if (fixedMode != 0 && b.kind == Box.Kind.ELEMENT && b.style != null) {
            boolean fx = b.style.fixed;
            boolean ab = !fx && b.icbAbs();
            boolean neg = b.style.zIndex < 0;
            if ((fx || ab) && (fixedMode == 1 || fixedMode == 5 || fixedMode == 4
                    || (fx && fixedMode == 3))) return;
            if ((fx || ab) && ((fixedMode == 6 && (!fx || !neg))
                    || (fixedMode == 7 && (!ab || !neg))
                    || (neg && (fixedMode == 2 || fixedMode == 3)))) return;
            if ((fx && (fixedMode == 2 || fixedMode == 6))
                    || (ab && (fixedMode == 3 || fixedMode == 7))) {
                Walk alone = w.child();
                alone.fixedIn = true;
                paintFlow(alone, b, ox, oy + b.absShift, clipCorners, hitParent);
                return;
            }
        }
        paintFlow(w, b, ox, oy, clipCorners, hitParent);
    }

    /**
     * Paints a line-clamped box only for the absolute descendants that remain shown: the walk's
     * shy style hides the box's own decoration, and shownOnly makes paintKids recurse only through
     * clamped paths.
     */
    private void paintClamped(Walk w, Box b, float ox, float oy, Corners clipCorners, int hitParent) {
        if (b.kind != Box.Kind.ELEMENT || b.style == null || !holdsShown(b)) return;
        Walk k = w.child();
        k.shy = b.style;
        k.shownOnly = b;
        paintBox(k, b, ox, oy, clipCorners, hitParent);
    }

    /**
     * Recursive: an absolute kid counts when it is not clamped out, and any other element kid
     * counts when it holds such a kid.
     */
    private static boolean holdsShown(Box b) {
        for (Box k : b.kids)
            if (k.kind == Box.Kind.ELEMENT)
                if (k.style.absolute ? !k.clampedOut : holdsShown(k)) return true;
        return false;
    }

    /**
     * Gates run in this order: text, uncontained repeats, clamped boxes, skip sets, hidden roots,
     * inline boxes. Then a clean box whose kept segment still fits its position and clip is
     * copied; otherwise the paint is measured into a new segment. Only plain passes store that
     * segment on the box, so partial output is never copied later.
     */
    private void paintFlow(Walk w, Box b, float ox, float oy, Corners clipCorners, int hitParent) {
        if (b.kind == Box.Kind.TEXT) return;
        if (w.repeating != null && uncontained(b, w.repeating)) return;
        if (b.clampedOut) {
            paintClamped(w, b, ox, oy, clipCorners, hitParent);
            return;
        }
        if (w.skipped != null && w.skipped.contains(b)) return;
        // The box carries its own skip set; it is repainted with a child walk holding that set.
        // The inequality stops this branch from running again on the repaint.
        if (b.vtSkip != null && b.vtSkip != w.skipped) {
            Walk k = w.child();
            k.skipped = b.vtSkip;
            paintFlow(k, b, ox, oy, clipCorners, hitParent);
            return;
        }
        // A display-none root, or a display-none body directly under the root, paints nothing, not
        // even hits.
        if (b.kind == Box.Kind.ELEMENT && b.style != null && b.style.isNone()
                && (b.inst().root ||
                (b.parent != null && b.parent.inst().root && b.tag.equals("body"))))
            return;
        // Ghost paints and non-atomic inline boxes bypass segment reuse and measurement and paint
        // directly.
        if (ghost || (b.kind == Box.Kind.ELEMENT && b.inlineLevel() && !b.atomicInline())) {
            painted++;
            if (!ghost) painting(b);
            paintBox(w, b, ox, oy, clipCorners, hitParent);
            return;
        }
        boolean plain = plainPass(w);
        if (reuse && plain && !b.needsPaint && !b.childNeedsPaint
                && b.rec instanceof Seg s && keep.fits(w, s, ox, oy, clipCorners)
                && keep.still(s, b)) {
            copied++;
            keep.copy(w, s, hitParent);
            return;
        }
        painted++;
        painting(b);
        Seg s = keep.measure(w, () -> paintBox(w, b, ox, oy, clipCorners, hitParent),
                ox, oy, clipCorners, hitParent, false);
        // Scratch recorders measure but never keep segments.
        if (scratch) return;
        if (s != null && plain) keep.placed(s, b);
        b.rec = plain ? s : null;
    }

    /**
     * Clears the dirty flags because the box is being repainted now; scratch recorders leave them
     * for the real recording.
     */
    private void painting(Box b) {
        if (scratch) return;
        b.leftOut = false;
        b.childNeedsPaint = false;
        b.needsPaint = false;
        if (!selDrawn.isEmpty()) selDrawn.remove(b);
    }

    /**
     * Segments are stored and copied only under these ordinary conditions; strips, repeats, shy
     * walks, hold windows and fixed modes all produce partial output.
     */
    boolean plainPass(Walk w) {
        return w.strip == null && w.repeating == null && w.shy == null && hold == null
                && fixedMode == 0;
    }

    /**
     * Log entry for a layered kid met during the walk: its position, clip, hit parent, the level
     * and depth it was met at, and its tree order. painted turns true when the deferred paint
     * runs.
     */
    static final class Kid {
        final Box box;
        final float cx;
        final float cy;
        final float cut;
        final Corners inner;
        final int hit;
        final int depth;
        final Level level;
        final int[] order;
        boolean painted;
        Kid(Box box, float cx, float cy, Corners inner, int hit, Level level, int depth, float cut,
                int[] order) {
            this.box = box;
            this.cx = cx;
            this.cy = cy;
            this.inner = inner;
            this.hit = hit;
            this.level = level;
            this.depth = depth;
            this.cut = cut;
            this.order = order;
        }
        Box box() { return box; }
        float cx() { return cx; }
        float cy() { return cy; }
        Corners inner() { return inner; }
        int hit() { return hit; }
        Level level() { return level; }
        int depth() { return depth; }
        float cut() { return cut; }
        int[] order() { return order; }
    }

    /**
     * Rebuilt each recording through begin().
     */
    final List<Kid> kidLog = new ArrayList<>();
    /**
     * True while a scroller space is re-entered by a spaceResume; copied onto every layer and edge
     * recorded meanwhile.
     */
    boolean lateRuns;

    /**
     * A deferred body kept so inline content paints in line order. memo holds the segment recorded
     * last time for reuse by runPiece, chain lists the clip or space re-entries to open around the
     * body, and order is boxed so atomMet can renumber it in place.
     */
    record Piece(float ox, float oy, Corners clip, int hit,
            ObjIntConsumer<Walk> body, Seg[] memo, Resume[] chain, int[][] order) {

        /**
         * Copy with a new hit parent and order; when shift is non-zero, chain entries on scroller
         * ids at or above from are renumbered.
         */
        Piece at(int h, int[] o, int from, int shift) {
            return new Piece(ox, oy, clip, h, body, memo,
                    shift == 0 ? chain : numbered(chain, from, shift),
                    new int[][] {o});
        }

        /**
         * Example: with from 3 and shift 2, an entry on scroller 5 is rebuilt by its moved
         * function for scroller 7, while one on scroller 2 is kept.
         */
        private static Resume[] numbered(Resume[] chain, int from, int shift) {
            Resume[] out = chain.clone();
            for (int i = 0; i < out.length; i++)
                if (out[i].scroller() >= from)
                    out[i] = out[i].moved().apply(out[i].scroller() + shift);
            return out;
        }
    }

    /**
     * Equality and hash use only the key (box, position and size, plus scroller id for space
     * resumes), so runPieces can leave a shared prefix of re-entries open between consecutive
     * pieces.
     */
    record Resume(Object key, Runnable open, Runnable close, int scroller,
            IntFunction<Resume> moved) {
        @Override public boolean equals(Object o) {
            return o instanceof Resume r && key.equals(r.key);
        }
        @Override public int hashCode() {
            return key.hashCode();
        }
    }

    /**
     * An atom is deferred into the text list only when the walk is collecting text and the atom is
     * not layered.
     */
    boolean inlineStep(Walk w, Box atom) {
        return w.defer && w.text != null && !Stacking.layered(atom);
    }

    /**
     * The order is taken now, at queue time, so the piece keeps its place in tree order.
     */
    void queue(Walk w, float ox, float oy, Corners clip, int hit, ObjIntConsumer<Walk> body) {
        queue(w, ox, oy, clip, hit, body, new int[][] {w.nextOrder()});
    }

    private static void queue(Walk w, float ox, float oy, Corners clip, int hit,
            ObjIntConsumer<Walk> body, int[][] order) {
        w.text.add(new Piece(ox, oy, clip, hit, body, new Seg[1], w.resumes, order));
    }

    private final IdentityHashMap<Box, int[][]> atomOrders = new IdentityHashMap<>();
    /**
     * Prefix marking keys copied from a spliced child frame; framePrefix appends the frame id and
     * a separator.
     */
    private static final String FRAME_MARK = "\u001Fframe";

    /**
     * Remembers the order array of the queued atom so atomMet can move it to the point where the
     * atom is met in line order.
     */
    void queueAtom(Walk w, Box atom, float x, float y, Corners clip, int hit) {
        int[][] order = new int[][] {w.nextOrder()};
        atomOrders.put(atom, order);
        queue(w, x, y, clip, hit, (pw, h) -> paint(pw, atom, x, y, clip, h), order);
    }

    /**
     * Overwrites the queued order with the next order at this point, so the atom's piece sorts
     * where it appears in the line. The isEmpty check avoids a map lookup in the common case.
     */
    void atomMet(Walk w, Box atom) {
        int[][] order = atomOrders.isEmpty() ? null : atomOrders.remove(atom);
        if (order != null) order[0] = w.nextOrder();
    }

    boolean atomsWaiting() {
        return !atomOrders.isEmpty();
    }

    /**
     * Keeps a stack of open re-entries: for each piece, entries past the common prefix are closed
     * newest first and the missing ones opened. Example: with [A, B] open and a chain [A, C], B
     * closes and C opens. The finally block closes everything still open even if a piece throws.
     */
    private void runPieces(Walk w, List<Piece> text) {
        List<Resume> open = new ArrayList<>();
        try {
            for (int i = 0; i < text.size(); i++) {
                Piece p = text.get(i);
                int common = 0;
                while (common < open.size() && common < p.chain.length
                        && open.get(common).equals(p.chain[common])) common++;
                while (open.size() > common)
                    open.remove(open.size() - 1).close().run();
                for (int j = common; j < p.chain.length; j++) {
                    p.chain[j].open().run();
                    open.add(p.chain[j]);
                }
                runPiece(w, p);
            }
        } finally {
            while (!open.isEmpty()) open.remove(open.size() - 1).close().run();
        }
    }

    /**
     * Each piece runs in a walk numbered with its own order. Its memo segment is copied when reuse
     * is on and the segment fits; otherwise the body is measured and the memo replaced.
     */
    private void runPiece(Walk w, Piece p) {
        Walk pw = w.piece(p.order[0]);
        Seg s = p.memo[0];
        if (reuse && s != null && keep.fits(pw, s, p.ox, p.oy, p.clip)) {
            copied++;
            keep.copy(pw, s, p.hit);
        } else p.memo[0] = keep.measure(pw, () -> p.body.accept(pw, p.hit),
                p.ox, p.oy, p.clip, p.hit, false);
    }

    /**
     * Ends image-use logging and hands out the accumulated lists; hits is built here.
     */
    public Result end() {
        if (images != null) images.endLog();
        return new Result(layers, scrollers, slots, hits.build(), atlasSeq, drawn);
    }

    /**
     * Every writer reports overlaps by calling cut(), so a layer break can be forced mid-paint. A
     * faded parent's opacity is pushed onto the fresh writer so the fading carries into the new
     * layer.
     */
    private OpWriter writer(float opacity) {
        OpWriter w = new OpWriter(scale);
        w.onOverlap(this::cut);
        if (opacity < 1f) w.pushOpacity(opacity);
        return w;
    }

    /**
     * Closes the current writer. A layer is added only if the writer drew something or slots are
     * pending; pending slots receive that layer's id. An Edge is logged on every call, with the
     * marks before and after finish and the clips open at that moment. The local keep flag hides
     * the keep field inside this method.
     */
    void cut() {
        int no = cuts++;
        OpWriter w = c;
        boolean keep = w.hasDraws() || !pending.isEmpty();
        float[] r = w.bounds();
        int[] pre = w.mark();
        List<float[]> open = w.openNow();
        int layersAt = layers.size();
        int slotsAt = slots.size();
        List<IntFunction<Frame.Slot>> queued = keep ? List.copyOf(pending) : List.of();
        OpChunk ops = w.finish();
        if (keep) {
            int id = layers.size();
            layers.add(new Frame.LayerFrame(id, kind, space, r[0], r[1], r[2], r[3], ops,
                    null, ops.hash(), lateRuns));
            for (IntFunction<Frame.Slot> slot : pending) slots.add(slot.apply(id));
            pending.clear();
        }
        edges.add(new Cuts.Edge(w, 0, no, ops, pre, w.mark(), open, null, queued, layersAt,
                slotsAt, slots.size(), keep, lateRuns));
    }

    /**
     * Detaches the writer's open clips and logs a kind-1 edge; putClips re-applies such a list and
     * logs a kind-2 edge.
     */
    List<float[]> takeClips() {
        OpWriter w = c;
        int[] pre = w.mark();
        List<float[]> open = w.openNow();
        List<float[]> taken = w.takeClips();
        edges.add(new Cuts.Edge(w, 1, 0, null, pre, w.mark(), open, taken, List.of(),
                layers.size(), slots.size(), slots.size(), false, lateRuns));
        return taken;
    }

    void putClips(List<float[]> taken) {
        OpWriter w = c;
        int[] pre = w.mark();
        List<float[]> open = w.openNow();
        w.putClips(taken);
        edges.add(new Cuts.Edge(w, 2, 0, null, pre, w.mark(), open, taken, List.of(),
                layers.size(), slots.size(), slots.size(), false, lateRuns));
    }

    /**
     * Nearest anchor element at or above owner with a non-blank href, whitespace stripped; null if
     * none.
     */
    private static String hrefOf(Box owner) {
        for (Box o = owner; o != null; o = o.parent)
            if (o.kind == Box.Kind.ELEMENT && "a".equals(o.tag)) {
                String h = o.attr("href");
                if (h != null && !h.isBlank()) return h.strip();
            }
        return null;
    }

    /**
     * A Link slot waits in pending until the next cut assigns its layer; a box with no href, or
     * with zero or negative size, adds nothing.
     */
    void link(Box owner, float x, float y, float w, float h) {
        String href = hrefOf(owner);
        if (href == null || w <= 0 || h <= 0) return;
        pending.add(layer -> new Frame.Link(layer, x, y, w, h, href));
        linkAdds++;
    }

    public static String framePrefix(int id) {
        return FRAME_MARK + id + "\u001F";
    }

    /**
     * Null-safe test for keys carrying the frame prefix.
     */
    public static boolean framed(String key) {
        return key != null && key.startsWith(FRAME_MARK);
    }

    /**
     * Embeds a child Frame in b's content box. A new scroller and a translate Transform slot place
     * it, a hit box parents its hits, and the child's scrollers, hits, layers and slots are then
     * copied in with renumbered ids and prefixed keys, all inside the new scroller space. A
     * zero-sized content box or a null frame adds nothing.
     */
    private void splice(Walk w, Box b, float x, float y, int hitParent, Subframe sf) {
        Frame child = sf.frame();
        float ix = x + b.contentLeft();
        float iy = y + b.contentTop();
        float iw = b.w - b.insetX();
        float ih = b.h - b.insetY();
        if (iw <= 0 || ih <= 0 || child == null) return;
        String prefix = framePrefix(sf.id());
        float[] cut = clipped(ix, iy, iw, ih);
        int fid = scrollers.size();
        scrollers.add(new Frame.Scroller(fid, space, null, ix, iy, iw, ih, cut[0], cut[1],
                cut[2], cut[3], c.shapes(), iw, ih, 0, 0, iw, ih, 0, 0, 0, false, false, false,
                0, 0, null, 0));
        slots.add(new Frame.Transform(fid,
                new Transforms.Ref("translate(" + ix + "px, " + iy + "px)", "none", "none",
                        "none", "0px 0px", 0f, 0f, iw, ih, 16f), null, 1f));
        // 384 is passed as the hit flags of the frame's hit box.
        int spaceHit = hits.add(hitParent, space, ix, iy, iw, ih, null, null, b.tag,
                Set.of(), null, 384, null);
        hits.scroller(fid, spaceHit);
        Saved saved = enter(Frame.Kind.SCROLLER, fid);
        float alpha = c.opacity();
        int base = scrollers.size();
        // Maps child scroller ids: -1, the child's own view, becomes the frame scroller, and
        // others are offset by base. Example: with fid 4 and base 5, -1 maps to 4 and child 0 to
        // 5. base is read after the frame scroller is added, so ids never collide.
        java.util.function.IntUnaryOperator sc = id -> id < 0 ? fid : base + id;
        for (Frame.Scroller s : child.scrollers())
            scrollers.add(new Frame.Scroller(base + s.id(), sc.applyAsInt(s.parent()),
                    s.key() == null ? null : prefix + s.key(),
                    s.x(), s.y(), s.w(), s.h(), s.clipX(), s.clipY(), s.clipW(), s.clipH(),
                    s.shapes(), s.contentWidth(), s.contentHeight(), s.bandX(), s.bandY(),
                    s.bandW(), s.bandH(), s.minX(), s.scrollX(), s.scrollY(), s.vertical(),
                    s.sideways(), s.wheelHandler(), s.scrollbar(), s.barWidth(), s.snap(),
                    s.contain()));
        // Child hit parents are offset by hitBase; the child's root-level hits hang off the frame
        // hit box.
        int hitBase = hits.size();
        for (HitTree.HitBox h : child.hits().boxes())
            hits.add(h.parent() < 0 ? spaceHit : hitBase + h.parent(),
                    sc.applyAsInt(h.scroller()), h.x(), h.y(), h.w(), h.h(),
                    h.key() == null ? null : prefix + h.key(), h.id(), h.tag(),
                    h.classes(), h.text(), h.flags(), h.cursor(), h.shape());
        // Re-binds each copied scroller to the copied hit box the child bound it to.
        for (int i = 0; i < child.scrollers().size(); i++) {
            int box = child.hits().scrollerBox(i);
            if (box >= 0) hits.scroller(base + i, hitBase + box);
        }
        int runs = layers.size();
        for (Frame.LayerFrame run : child.layers()) {
            OpChunk ops = run.ops();
            // When the current writer is faded, the child's ops are rebuilt with op 9 carrying the
            // alpha before them and op 10 after, so the child shows the same fading.
            if (alpha < 1f && !ops.isEmpty()) {
                OpChunk.Builder faded = new OpChunk.Builder();
                faded.op(9).f(alpha);
                faded.append(ops, new int[4], ops.end());
                faded.op(10);
                ops = faded.build();
            }
            // Only the child's view-level layers pass through frameCut with the host box.
            if (run.scroller() < 0) ops = replacedPaint.frameCut(w, b, ops);
            layers.add(new Frame.LayerFrame(layers.size(), Frame.Kind.SCROLLER,
                    sc.applyAsInt(run.scroller()), run.x(), run.y(), run.w(), run.h(),
                    ops, null, ops.hash(), run.late()));
        }
        // Child slots are retargeted to the copied layers and scrollers; effect slots are shifted
        // by the current fx depth and order, and fxSeq moves past the highest order copied.
        int depth0 = fx.size();
        int order0 = fxSeq;
        for (Frame.Slot slot : child.slots()) {
            Frame.Slot s = Cuts.moved(slot, l -> l < 0 ? l : runs + l, sc, depth0, order0);
            if (s instanceof Frame.Effect e) fxSeq = Math.max(fxSeq, e.order() + 1);
            if (s != null) slots.add(s);
        }
        atlasSeq = Math.max(atlasSeq, child.atlasSeq());
        leave(saved);
    }

    /**
     * The slot gets its layer id at the next cut().
     */
    void addSlot(IntFunction<Frame.Slot> slot) {
        pending.add(slot);
        otherAdds++;
    }

    /**
     * Also marks the region live on the current writer.
     */
    void slot(float x, float y, float w, float h, IntFunction<Frame.Slot> slot) {
        addSlot(slot);
        c.live(x, y, w, h);
    }

    /**
     * Cuts first so ops drawn before the space stay in the outer layer, then starts a writer at
     * the same opacity for the new space. The returned Saved must be handed to leave().
     */
    Saved enter(Frame.Kind next, int id) {
        cut();
        Saved saved = new Saved(c, kind, space, band);
        c = writer(saved.writer.opacity());
        kind = next;
        space = id;
        return saved;
    }

    /**
     * Cuts again so the inner space's ops form their own layer, then restores writer, kind, space
     * and band.
     */
    void leave(Saved saved) {
        cut();
        c = saved.writer;
        kind = saved.kind;
        space = saved.space;
        band = saved.band;
    }

    /**
     * Registers a scroller and returns its id. The clip is the viewport intersected with the
     * current clip, and the shapes are the writer's plus own. The band covers one viewport before
     * and two after the scroll position, within the content: contentH 5000, vh 600 and scrollY
     * 1000 give 400 to 2200. The scrollbar is 0 when the box is hidden, or for the root box when
     * viewport scrollbars are off.
     */
    int scroller(Box b, float vx, float vy, float vw, float vh, ClipShape own,
            boolean vertical, boolean sideways, float contentW, float contentH, String key,
            int hit) {
        float[] cx = clipped(vx, vy, vw, vh);
        List<ClipShape> shapes = c.shapes();
        if (own != null) {
            shapes = new ArrayList<>(shapes);
            shapes.add(own);
        }
        float bx0 = 0;
        float by0 = 0;
        float bx1 = contentW;
        float by1 = contentH;
        if (vertical) {
            by0 = Math.max(0, b.scrollY - vh);
            by1 = Math.min(contentH, b.scrollY + vh * 2);
        }
        if (sideways) {
            bx0 = Math.max(b.scrollMin, b.scrollX - vw);
            bx1 = Math.min(contentW, b.scrollX + vw * 2);
        }
        int id = scrollers.size();
        scrollers.add(new Frame.Scroller(id, space, key, vx, vy, vw, vh,
                cx[0], cx[1], cx[2], cx[3], shapes, contentW, contentH,
                bx0, by0, bx1 - bx0, by1 - by0,
                sideways ? b.scrollMin : 0, sideways ? b.scrollX : 0,
                vertical ? b.scrollY : 0, vertical, sideways,
                b.inst().onWheel != null,
                b.style.hidden || (!viewportBars && b.parent == null)
                        ? 0 : b.style.scrollbar, b.style.scrollbarWidth, b.snap,
                SnapPoints.contain(b)));
        if (hit >= 0) hits.scroller(id, hit);
        return id;
    }

    /**
     * Intersects a rectangle with the current clip, flooring the size at 0. Example: clip
     * [0,0,100,100] and rect [80,80,50,50] give [80,80,20,20]. With no clip the rectangle is
     * returned as is.
     */
    float[] clipped(float x, float y, float w, float h) {
        float[] outer = c.clip();
        if (outer == null) return new float[] {x, y, w, h};
        float x0 = Math.max(x, outer[0]);
        float y0 = Math.max(y, outer[1]);
        float x1 = Math.min(x + w, outer[0] + outer[2]);
        float y1 = Math.min(y + h, outer[1] + outer[3]);
        return new float[] {x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0)};
    }

    private boolean culled(float x, float y, float w, float h) {
        return outside(band, x, y, w, h);
    }

    /**
     * band holds [x0, y0, x1, y1]; a null band never culls. Example: with band [0, 0, 800, 600], a
     * box at y 640 gives 608 > 600 and is outside, while one at y 620 gives 588 and is kept.
     */
    private static boolean outside(float[] band, float x, float y, float w, float h) {
        return band != null
            && (x + w + CULL_MARGIN < band[0] || x - CULL_MARGIN > band[2]
                || y + h + CULL_MARGIN < band[1] || y - CULL_MARGIN > band[3]);
    }

    /**
     * Inverted infinite band: every rectangle counts as outside, so all descendants cull.
     */
    private static final float[] NO_BAND = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
            Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};

    /**
     * A region wholly outside the outer band gets NO_BAND, so nothing inside it paints.
     */
    float[] bandIn(float[] outer, float x, float y, float w, float h, float[] own) {
        return outside(outer, x, y, w, h) ? NO_BAND : own;
    }

    /**
     * Styles that cannot move paint outside the box's own rectangle.
     */
    static boolean keepsInside(Style s) {
        return !s.transformed && !s.sticky && s.motion == null
            && !s.relative && !s.fixed && s.clipRect == null;
    }

    /**
     * Marks a culled box as left out so a later recording knows it was not painted. Scratch and
     * ghost recordings, spin and effect-fragment passes, and non-plain walks never mark.
     */
    private void leftOut(Walk w, Box b, int spinAt, int fxi) {
        if (scratch || ghost || spinAt >= 0 || fxi >= 0 || !plainPass(w)) return;
        b.leftOut = true;
    }

    private final java.util.IdentityHashMap<Box, Boolean> insideOwn =
            new java.util.IdentityHashMap<>();

    /**
     * Memoized, true when every line fragment and every kid lies inside the box with 0.5 slack and
     * recursively holds inside too. Only then can culling on the box's own rectangle skip the
     * whole subtree. Text boxes and boxes without style count as inside.
     */
    private boolean holdsInside(Box b) {
        Boolean known = insideOwn.get(b);
        if (known != null) return known;
        boolean ok = true;
        Style s = b.style;
        if (b.kind == Box.Kind.TEXT || s == null) {
            ok = true;
        } else {
            ok = keepsInside(s) && b.colFrags == null;
            for (Box.Frag f : ok ? b.frags : List.<Box.Frag>of()) {
                if (f.x() < 0 || f.y() < 0 || f.x() + f.w() > b.w + 0.5f
                        || f.y() + f.h() > b.h + 0.5f
                        || (f.atom() != null && !holdsInside(f.atom()))) {
                    ok = false;
                    break;
                }
            }
            for (Box k : ok ? b.kids : List.<Box>of()) {
                if (k.kind == Box.Kind.TEXT || Stacking.inFrags(b.frags, k)) continue;
                if (k.x < 0 || k.y < 0 || k.x + k.w > b.w + 0.5f
                        || k.y + k.h > b.h + 0.5f || !holdsInside(k)) {
                    ok = false;
                    break;
                }
            }
        }
        insideOwn.put(b, ok);
        return ok;
    }

    private void paintBox(Walk w, Box b, float ox, float oy, Corners clipCorners, int hitParent) {
        paintBox(w, b, ox, oy, clipCorners, hitParent, -1, -1);
    }

    /**
     * Opens scopes in a fixed order: sticky space, transform space, strip or shy walk, spin clip,
     * opacity or effect group, hit boxes, viewport scroller, rect clip, own decorations, overflow
     * clip, content passes. It closes them in the reverse order, which is what keeps the writer's
     * clip and space stacks balanced.
     */
    private void paintBox(Walk w, Box b, float ox, float oy, Corners clipCorners, int hitParent,
            int spinAt, int fxi) {
        if (b.kind == Box.Kind.TEXT) return;
        if (w.repeating != null && uncontained(b, w.repeating)) return;
        Style s = b.style;
        // Non-atomic inline boxes inside a line owner with an inline layer are painted fragment by
        // fragment along the lines.
        if (b.kind == Box.Kind.ELEMENT && b.inlineLevel() && !b.atomicInline()) {
            Box blk = Stacking.lineOwner(b);
            if (blk != null && blk.inlineLayer && !blk.frags.isEmpty()) {
                textPaint.paintInline(w, b, blk, ox, oy, hitParent);
                return;
            }
        }

        if (fragmentPasses(w, b, s, spinAt, fxi, ox, oy, clipCorners, hitParent)) return;

        float x = ox + b.x + RelativeShift.shiftX(b);
        float y = oy + b.y + RelativeShift.shiftY(b);
        // Own painting is suppressed when the box sits outside every hold window or outside the
        // current strip; the kids are still visited. A box with no box kids then has nothing left
        // to do.
        boolean heldHere = hold != null && b.kind == Box.Kind.ELEMENT && outsideHold(y, b.h);
        boolean shyHere = heldHere
                || (w.strip != null && spinAt < 0
                    && b.colFrags == null && !PaintShapes.inStrip(w.strip, x, y));
        if (shyHere && !Stacking.hasBoxKids(b)) return;

        if (s.transformed && !Transforms.none(s.get("perspective")))
            pagePos.put(b, new float[] {x, y});

        // Sticky, transformed and animated boxes skip culling because they can paint away from
        // their layout rectangle, and so do boxes whose content may overflow them. A culled box
        // only marks itself left out and adds hit boxes.
        if (!b.anchorHidden && (s.sticky || s.transformed || s.motion != null
                || !culled(x, y, b.w, b.h) || !holdsInside(b))) {
            Saved stuck = s.sticky ? clipSetup.sticky(b, ox, oy, x, y, hitParent) : null;
            Saved spun = ghost || !(s.transformed || s.motion != null || EffectGroups.backSpace(b))
                    ? null : effectGroups.transformSpace(b, x, y, ox, oy, hitParent, spinAt);
            // In a transform space the inherited corner clip belongs to the outer space, so it is
            // dropped.
            if (spun != null) clipCorners = null;

            boolean spinClip = spun != null && spinAt >= 0 && spinSquare;
            if (shyHere || (spun != null && spinAt >= 0)) {
                w = w.child();
                if (shyHere) w.shy = s;
                // Spin entries take 8 floats; entries 4 to 7 give this piece's strip as x, y, w, h
                // relative to the box.
                if (spun != null && spinAt >= 0)
                    w.strip = new float[] {x + b.spin[spinAt + 4], y + b.spin[spinAt + 5],
                            b.spin[spinAt + 6], b.spin[spinAt + 7]};
            }
            if (spinClip) c.pushClip(w.strip[0], w.strip[1], w.strip[2], w.strip[3]);

            // An animated opacity under a transform space is applied when the group closes, not
            // through pushOpacity.
            boolean fadeRuns = spun != null && s.motion != null && s.motion.has("opacity");
            boolean fades = s.opacity < 1 && !ghost && !s.effects && EffectGroups.stacks(b);
            Fx group = ghost || !(s.effects || fades
                            || EffectGroups.backdropRoot(b) || Stacking.blendHolder(b))
                    ? null : effectGroups.openFx(!s.get("filter").trim().equals("none")
                            && b.kind == Box.Kind.ELEMENT);
            // First layer of a 3D-preserving root whose parent does not preserve 3D; a Context3d
            // slot is added at the end only if more than one layer was recorded since.
            int scene = spun != null && EffectGroups.keeps3d(s)
                    && (b.parent == null || !EffectGroups.keeps3d(b.parent.style))
                    ? layers.size() : -1;
            int hit = b.kind == Box.Kind.ELEMENT ? hitBoxes.hit(b, x, y, hitParent) : hitParent;
            hitBoxes.hitFragments(b, x, y, hitParent);

            // Plain opacity is pushed on the writer only when no effect group handles it.
            boolean faded = s.opacity < 1 && !ghost && group == null && !fadeRuns;
            if (faded) c.pushOpacity(s.opacity);

            Saved saved = null;
            boolean viewportClip = b == docRoot && b.parent == null
                    && !Float.isNaN(canvasW) && b.kind == Box.Kind.ELEMENT
                    && s.clipsPaint();
            boolean viewport = viewportClip && (s.scrolls() || s.scrollsX());
            if (viewport) saved = clipSetup.viewportScroller(b, s, hit);

            boolean rectClipped = s.clipRect != null;
            // A rect clip on a box with a filter group is not pushed here.
            boolean clipLater = rectClipped && group != null
                    && !s.get("filter").equals("none");
            if (rectClipped && !clipLater) clipSetup.pushRectClip(b, s, x, y);

            paintOwn(w, b, s, ox, oy, x, y, clipCorners, hit, hitParent);

            boolean clip = s.clipsPaint();
            boolean marquee = clip && b.tag.equals("marquee");
            boolean replaced = b.isImage() && b.kids.isEmpty();
            boolean scrolls = clip && !replaced
                    && (s.scrolls() || s.scrollsX() || marquee);
            boolean cut = clip && !scrolls && b.colFrags != null
                    && b.colFrags.length > 4 && !ColumnBreaks.scrollBox(s)
                    && !s.containPaint;
            Corners outside = clipCorners;
            List<Box> capsOut = null;
            ClipPlan plan = new ClipPlan();
            plan.saved = saved;
            plan.inner = clipCorners;

            // The shape clip is opened before clip setup when the box scrolls, so it wraps the
            // scroller space, and after it otherwise; the matching closes are at 1183 and 1188.
            boolean shaped = clip && !hid(w, s) && b.colFrags == null && b.spots == null;
            if (shaped && scrolls) openShapeClip(plan, b, s, x, y);
            if (clip) clipSetup.clipSetup(plan, b, s, x, y, viewportClip, viewport, scrolls,
                    marquee, cut, hit);
            saved = plan.saved;
            if (shaped && !scrolls) openShapeClip(plan, b, s, x, y);

            // Local-attachment backgrounds are painted inside the scroller space so they scroll
            // with the content.
            if (scrolls && saved != null && BackgroundPainter.hasLocal(s))
                BackgroundPainter.paint(c, images, scale, drawn, b, s, x, y, b.w, b.h,
                        -1, true);

            if (clip && !hid(w, s) && b.colFrags == null
                    && GapRules.wanted(b))
                boxPaint.gapRules(b, new float[] {x, y, b.w, b.h});

            // A cut multicolumn box runs one pass per 4-float fragment: 12 floats give 3 passes.
            int passes = cut ? b.colFrags.length / 4 : 1;
            for (int pass = 0; pass < passes; pass++)
                capsOut = paintPass(w, b, s, x, y, hit, hitParent, heldHere, faded, group, spun,
                        stuck,
                        plan, rectClipped, clip, marquee, scrolls, cut, capsOut, pass, passes);

            if (plan.shapeClip != null && !scrolls) clipSetup.closeShapeClip(plan.shapeClip,
                    plan.shapeGeo, plan.shapeBox);

            // A scroller space is left; otherwise the overflow clip is popped, except for cut
            // passes, which pop their own fragment clip.
            if (saved != null) leave(saved);
            else if (clip && !cut) c.popClip();
            if (plan.shapeClip != null && scrolls) clipSetup.closeShapeClip(plan.shapeClip,
                    plan.shapeGeo, plan.shapeBox);

            // Table captions are painted after the table's clip has closed, using the outer
            // corners, so they are not clipped by the table.
            if (capsOut != null)
                for (Box cap : capsOut)
                    place(w, cap, scrolls ? x : x - b.scrollX, scrolls ? y : y - b.scrollY, outside,
                            hit);

            // plan.held means the clip setup added an entry to holds, which is dropped here.
            if (plan.held) holds.remove(holds.size() - 1);
            if (rectClipped && !clipLater) c.popClip();
            if (faded) c.popOpacity();
            closeGroup(group, b, x, y, fxi, fadeRuns);
            if (scene >= 0 && layers.size() - scene > 1)
                slots.add(new Frame.Context3d(scene, layers.size()));
            if (spinClip) c.popClip();
            if (spun != null) leave(spun);
            if (stuck != null) leave(stuck);
            return;
        }

        // Culled path: only hit boxes are recorded.
        leftOut(w, b, spinAt, fxi);
        hitBoxes.hitOnly(b, ox, oy, hitParent);
    }

    /**
     * Returns true when the box was fully handled by per-piece passes: one paintBox per spin entry
     * for a transformed box, or one per column fragment for a box with effects that spans two or
     * more fragments and has no out-of-flow descendants.
     */
    private boolean fragmentPasses(Walk w, Box b, Style s, int spinAt, int fxi,
            float ox, float oy, Corners clipCorners, int hitParent) {
        if (spinAt < 0 && b.spin != null && s.transformed && !ghost) {
            spinPasses(w, b, ox, oy, clipCorners, hitParent);
            return true;
        }
        if (fxi < 0 && s.effects && !ghost && b.kind == Box.Kind.ELEMENT
                && b.colFrags != null && b.colFrags.length >= 8 && w.strip == null
                && spinAt < 0 && b.spin == null && !s.transformed && !s.sticky
                && s.motion == null && !holdsOutOfFlow(b)) {
            fxPasses(w, b, ox, oy, clipCorners, hitParent);
            return true;
        }
        return false;
    }

    /**
     * Paints the box's own decoration: outer shadow, control or background, inset shadow, rules,
     * replaced content and outline. A hidden box paints nothing here except an svg that
     * Controls.showsInHidden allows.
     */
    private void paintOwn(Walk w, Box b, Style s, float ox, float oy, float x, float y,
            Corners clipCorners, int hit, int hitParent) {
        if (!hid(w, s)) {
            float[] tb = BoxPaint.tableBox(b, x, y);
            // r is snapped to device pixels; ro keeps the unsnapped origin with the snapped size
            // for rules.
            float[] r = snap(tb[0], tb[1], tb[2], tb[3]);
            float[] ro = new float[] {tb[0], tb[1], r[2], r[3]};
            float[] xy = BoxPaint.cornersXY(b, r, clipCorners);
            float[] radii = new float[4];
            // xy holds four horizontal radii then four vertical radii; each corner's round radius
            // is the smaller of the pair.
            for (int i = 0; i < 4; i++) radii[i] = Math.min(xy[i], xy[i + 4]);
            ShapeGeo sgo = b.colFrags == null && b.spots == null
                    ? boxPaint.shapeGeo(b, r[2], r[3], s.borderWidth) : null;
            // When a shape geometry is present it draws the corners, so the radius arrays are
            // zeroed.
            if (sgo != null) {
                xy = new float[8];
                radii = new float[4];
            }
            if (b.backdropBox != null)
                boxPaint.backdrop(w, b.backdropBox, ox, oy);
            Walk own = w.child();
            // Elliptical corners are kept only when the corners differ; corner shapes only when
            // some radius is non-zero.
            own.ell = b.colFrags == null && !BoxPaint.sameCorners(xy) ? xy : null;
            own.shp = b.colFrags == null && b.cornerShapes() != null
                    && Radii.max(radii) + Radii.max(java.util.Arrays.copyOfRange(xy, 4, 8)) > 0
                    ? b.cornerShapes() : null;
            own.shpXY = xy;
            // cornerS stays on the writer while own decorations paint and is cleared at the end of
            // this block.
            c.cornerS = own.shp;
            if (b.colFrags == null) {
                if (sgo != null && sgo.outer() != null) {
                    var o = Shadows.Round.of(r, sgo.outer());
                    shadows.shadow(own, c, b, o.box(), o.radii(), o.ell());
                } else if (sgo != null) shadows.shapedShadow(b, r, sgo);
                else shadows.shadow(own, c, b, r, radii, own.ell);
            }
            boolean plain = s.plainControl;
            if (b.isCheckbox() && !plain) controls.checkbox(b, r[0], r[1], r[2], r[3]);
            else if (b.isRange()) controls.range(b, x, y);
            else {
            // Spots are 4 floats, x, y, w, h, relative to the table box. A spot reaching outside
            // the box uses spotBackground; otherwise the full background is painted clipped to the
            // spot, inside a masked group when the spot's cell has a shape.
            if (b.spots != null && b.colFrags != null && b.fragTall != null
                    && b.fragTall.length == b.colFrags.length / 2)
                boxPaint.spotFragments(own, b, r, radii);
            else if (b.spots != null) {
                for (int i = 0; i + 3 < b.spots.length; i += 4) {
                    float[] a = snap(tb[0] + b.spots[i], tb[1] + b.spots[i + 1],
                                      b.spots[i + 2], b.spots[i + 3]);
                    if (b.spots[i] < -0.01f || b.spots[i + 1] < -0.01f
                            || b.spots[i] + a[2] > b.w + 0.01f
                            || b.spots[i + 1] + a[3] > b.h + 0.01f)
                        boxPaint.spotBackground(b, r, a);
                    else {
                        Box cell = b.spotCells == null ? null : b.spotCells[i / 4];
                        ShapeGeo cg = cell == null ? null
                                : boxPaint.shapeGeo(cell, a[2], a[3], cell.style.borderWidth);
                        Fx cut = cg != null ? effectGroups.openFx() : null;
                        c.pushClip(a[0], a[1], a[2], a[3]);
                        boxPaint.background(own, b, r[0], r[1], r[2], r[3], radii);
                        c.popClip();
                        if (cut != null)
                            boxPaint.closeMasks(cut, a[0] - cg.m(), a[1] - cg.m(),
                                    a[2] + 2 * cg.m(), a[3] + 2 * cg.m(),
                                    boxPaint.shapeMasks(cg, "all", a[0], a[1], a[2], a[3]));
                    }
                }
            } else if (b.colFrags != null) boxPaint.fragments(own, b, r, radii, tb[0], tb[1]);
            else if (!b.unpainted) {
                // Boxes with page cuts get a sliced background. Otherwise the unsnapped table box
                // is placed in a thread-local for the background painter and removed in finally,
                // so it never leaks into the next paint.
                float[] cs = pageCuts == null ? null : pageCuts.get(b);
                if (cs == null) {
                    BackgroundPainter.UNSNAPPED.set(tb);
                    try {
                        boxPaint.background(own, b, r[0], r[1], r[2], r[3], radii);
                    } finally {
                        BackgroundPainter.UNSNAPPED.remove();
                    }
                } else boxPaint.slicedBackground(own, b, r, radii, cs);
            }
            // Inset shadows follow the shape's inner outline when it has one, are masked by the
            // shape when only inset shadows exist, and otherwise use the rounded rectangle.
            if (b.colFrags == null) {
                if (sgo != null && sgo.inner() != null) {
                    var in = Shadows.Round.of(r, sgo.inner());
                    shadows.insetShadows(own, c, b, in.box(), in.radii(), false, NO_EDGES, in.ell());
                } else if (sgo != null && BackgroundPainter.hasInset(s)) {
                    Fx f = effectGroups.openFx();
                    shadows.shapedInset(b, r, sgo);
                    shadows.insetShadows(own, c, b, r, radii, true);
                    boxPaint.closeMasks(f, r[0] - sgo.m(), r[1] - sgo.m(),
                            r[2] + 2 * sgo.m(), r[3] + 2 * sgo.m(),
                            boxPaint.shapeMasks(sgo, "inner", r[0], r[1], r[2], r[3]));
                } else shadows.insetShadows(own, c, b, r, radii);
            }
            if (b.colRules != null) boxPaint.columnRules(b, ro);
            if (b.rowRules != null) boxPaint.paintGaps(b.rowRules, ro);
            if (b.colFrags != null && b.gapTall != null)
                boxPaint.fragmentRules(b, ro, -1);
            else if (GapRules.wanted(b) && !s.clipsPaint()) boxPaint.gapRules(b, ro);

            ownContent(own, b, s, x, y, hit, r, sgo);
            }
            ownOutline(own, b, s, r, sgo);
            c.cornerS = null;
        } else if (b.kind == Box.Kind.ELEMENT && b.tag.equals("svg")
                && Controls.showsInHidden(b))
            replacedPaint.svg(b, x, y);
    }

    /**
     * Paints replaced and control content by tag. group opens a masked group so image, svg or
     * canvas content is cut to the box's shape when the box clips.
     */
    private void ownContent(Walk w, Box b, Style s, float x, float y, int hit, float[] r,
            ShapeGeo sgo) {
        if (b.tag.equals("aw-document")) controls.backplate(b, r);

        Fx group = sgo == null || !s.clipsPaint() || !(b.isImage()
                        || b.tag.equals("svg") || b.tag.equals("canvas"))
                ? null : effectGroups.openFx();
        if (b.tag.equals("video")) {
            controls.video(b, x, y);
            cues(w, b, x, y, hit);
        }
        // An empty framed host splices its subframe now, or queues the splice when the walk defers
        // text so the frame keeps its inline order.
        if (Stacking.framedHost(b) && b.kids.isEmpty()) {
            Subframe sf = hooks.subframe(b);
            if (sf != null && w.defer && w.text != null)
                queue(w, x, y, null, hit, (pw, h) -> splice(w, b, x, y, h, sf));
            else if (sf != null) splice(w, b, x, y, hit, sf);
        }
        if (b.isTextInput() && !Controls.editorLines(b)) controls.input(b, x, y, hit);
        else if (b.isButtonInput()) controls.buttonLabel(b, x, y, hit);
        else if (b.isPicker()) controls.picker(b, x, y, hit);
        else if (b.tag.equals("select")) controls.select(b, x, y, hit);
        else if (b.isImage()) {
            // Logs use of the picture key before asking the hooks for an SVG document.
            if (images != null) images.read(SvgPictures.key(b.imageSrc()));
            Box doc = shadows.noPictures() ? null
                    : hooks.svgImage(b, b.w - b.insetX(), b.h - b.insetY());
            if (doc == null) replacedPaint.image(w, b, x, y);
            else {
                float ix = x + b.contentLeft();
                float iy = y + b.contentTop();
                c.pushClip(ix, iy, b.w - b.insetX(), b.h - b.insetY());
                paint(w, doc, ix, iy, null, hit);
                c.popClip();
            }
        }
        else if (b.tag.equals("svg")) replacedPaint.svg(b, x, y);
        else if (b.tag.equals("progress") || b.tag.equals("meter")) controls.bar(b, x, y);
        else if (b.tag.equals("canvas")
                && b.source != null && b.source.canvas() != null)
            replacedPaint.image(w, b, x, y);
        else if (b.tag.equals("canvas")) controls.custom(b, x, y);

        if (b.tag.equals("video") || b.tag.equals("audio"))
            controls.media(b, x, y);
        if (group != null)
            boxPaint.closeMasks(group, r[0] - sgo.m(), r[1] - sgo.m(),
                    r[2] + 2 * sgo.m(), r[3] + 2 * sgo.m(),
                    boxPaint.shapeMasks(sgo, "inner", r[0], r[1], r[2], r[3]));
    }

    /**
     * Cues are painted as a subtree clipped to the media content box.
     */
    private void cues(Walk w, Box b, float x, float y, int hit) {
        float iw = b.w - b.insetX();
        float ih = b.h - b.insetY();
        Box cues = iw > 0 && ih > 0 ? hooks.cues(b, iw, ih) : null;
        if (cues == null) return;
        float ix = x + b.contentLeft();
        float iy = y + b.contentTop();
        c.pushClip(ix, iy, iw, ih);
        paint(w, cues, ix, iy, null, hit);
        c.popClip();
    }

    /**
     * True for a zero-sized inline whose line owner has no fragments; such a box draws no outline.
     */
    private static boolean unlined(Box b) {
        if (b.kind != Box.Kind.ELEMENT || !b.inlineLevel() || b.atomicInline()
                || b.w != 0 || b.h != 0) return false;
        Box blk = Stacking.lineOwner(b);
        return blk != null && blk.frags.isEmpty();
    }

    /**
     * A shaped outline, or per-fragment outlines for cloned decoration breaks. Plain outlines in
     * an outline scope are deferred to w.outlines and flushed when the scope ends, so they draw
     * above the content; the closure keeps the writer current at this moment and draws into it.
     */
    private void ownOutline(Walk w, Box b, Style s, float[] r, ShapeGeo sgo) {
        if (unlined(b)) return;
        if (sgo != null && sgo.outer() != null) {
            var o = Shadows.Round.of(r, sgo.outer());
            shadows.outline(w, c, b, o.box(), o.radii(), o.ell());
        } else if (sgo == null || !shadows.shapedOutline(b, r, sgo))
        if (b.colFrags != null && b.colFrags.length > 4 && !b.style.isTable()
                && b.style.get("box-decoration-break", "slice").equals("clone")) {
            float[] q = b.colFrags;
            for (int i = 0; i + 3 < q.length; i += 4)
                shadows.outline(w, c, b, snap(r[0] + q[i], r[1] + q[i + 1], q[i + 2],
                        q[i + 3]));
        } else if (w.outlines == null || ghost || w.ell != null || w.shp != null
                || !(s.outlineWidth > 0) || Stacking.layered(b))
            shadows.outline(w, c, b, r);
        else {
            OpWriter ow = c;
            float[] rr = r;
            later++;
            w.outlines.add(pw -> shadows.outline(pw, ow, b, rr));
        }
    }

    /**
     * A non-root box gets a zeros list only when layered, so z-0 layered kids paint sorted at its
     * end. A root pushes a Level. The level is liftable when it only clips by overflow and can
     * reopen its clip; a scroller document root instead gets a reenter runnable that re-enters the
     * same space and band. Negative-z kids are queued and drained before any own content.
     */
    private Level openLevel(Walk content, Box b, int hit, float cx, float cy, Saved saved,
            Runnable again, boolean rectClipped, Fx shapeClip, boolean scrolls, boolean cut,
            boolean root) {
        Level level = null;
        if (!root) {
            if (Stacking.layered(b)) content.zeros = new ArrayList<>();
            return level;
        }
        boolean liftable = again != null && !Stacking.context(b) && !rectClipped
                && shapeClip == null && !scrolls && !cut && saved == null;
        Level[] self = new Level[1];
        Runnable reenter = null;
        if (saved != null && b == docRoot && !Stacking.context(b)) {
            float[] scrollBand = band;
            int scrollSpace = space;
            reenter = () -> {
                enter(Frame.Kind.SCROLLER, scrollSpace);
                band = scrollBand;
                self[0].writer = c;
            };
        }
        level = new Level(b, new PriorityQueue<>(Z_ORDER), hit, !Stacking.context(b),
                liftable ? again : reenter, c, c.depth(),
                liftable || reenter != null ? new ArrayList<>() : null,
                reenter != null ? saved : null);
        self[0] = level;
        levels.push(level);
        // With zeros null, z-0 kids go into the level queue instead of a list.
        content.zeros = null;
        if (b.negZ) negatives(content, b, cx, cy, level);
        drain(content, level, true);
        return level;
    }

    private static boolean anyShown(List<Box.Frag> frags) {
        for (Box.Frag f : frags)
            if (!f.style().hidden) return true;
        return false;
    }

    /**
     * Hidden blocks still paint fragments whose own style is visible. A textarea without editor
     * lines skips text here. Simple text is painted or queued as a piece; text with atoms or
     * decorations over text goes through inlineInOrder. A caret from the hooks becomes a Caret
     * slot.
     */
    private void paintText(Walk w, Box b, Style s, float x, float y, float cx, float cy,
            Corners inner, int hit, int hitParent) {
        boolean visibleInHidden = s.hidden && s != w.shy
                && (fixedMode < 2 || fixedMode == 5 || w.fixedIn)
                && anyShown(b.frags);
        boolean textShown = !hid(w, s) || visibleInHidden;
        if (b.tag == null || !b.tag.equals("textarea") || Controls.editorLines(b)) {
        if (!TextPaint.hasAtoms(b.frags) && !TextPaint.decorsOverText(b)) {
            if (textShown) {
                if (w.defer && w.text != null && !b.frags.isEmpty()) queue(w, cx, cy, inner, hit, (pw, h) -> {
                    hitBoxes.hitLines(b, cx, cy, h);
                    textPaint.frags(pw, b, x, cx, cy, h);
                });
                else {
                    hitBoxes.hitLines(b, cx, cy, hit);
                    textPaint.frags(w, b, x, cx, cy, hit);
                }
            }
        } else {
            hitBoxes.hitLines(b, cx, cy, hit);
            textPaint.inlineInOrder(w, b, x, cx, cy, inner, hit, hitParent, textShown);
        }
        }
        float[] ec = textShown ? hooks.editCaret(b) : null;
        if (ec != null) {
            float kx = cx + ec[0];
            float ky = cy + ec[1];
            float kh = ec[2];
            int kc = b.style.caret;
            slot(kx, ky, 1f, kh,
                    id -> new Frame.Caret(id, kx, ky, 1f, kh, kc));
        }
    }

    /**
     * A float root paints the floats collected during its content after that content, then
     * restores the outer float list. The clip ends at the line-clamp cut: with y 100 and cut 400
     * the top is at 100 - 1e6 and the height 400 - (100 - 1e6), so the bottom lands at 400.
     * Deferred text pieces run last.
     */
    private void flushFloats(Walk content, boolean floatRoot, Box b, float x, float y,
            List<Later> outerFloats, List<Piece> outerText) {
        if (floatRoot) {
            List<Later> mine = content.floats;
            content.floats = outerFloats;
            later -= mine.size();
            boolean cutFloats = !mine.isEmpty() && !Float.isNaN(content.cut);
            if (cutFloats) c.pushClip(x - 1e6f, y - 1e6f, 2e6f + b.w,
                                      content.cut - (y - 1e6f));
            for (Later l : mine) paintLater(content, l);
            if (cutFloats) c.popClip();
            List<Piece> text = content.text;
            content.text = outerText;
            if (text != null && text != outerText) runPieces(content, text);
        }
    }

    /**
     * A root level drains its queue (drainRoot for the document root). A resumed level with
     * pending entries queues the drain as a piece, re-pushing the level, so it runs in text order.
     * Then the level's outlines flush and the level pops. A non-root box paints its own zeros list
     * sorted by Z_ORDER.
     */
    private void finishLevel(Walk content, Box b, Level level, boolean root, boolean resumed,
            float cx, float cy, Corners inner, int hit, List<java.util.function.Consumer<Walk>> outerOutlines,
            List<Later> outerZeros) {
        if (root) {
            if (b == docRoot) drainRoot(content, level);
            else if (resumed && !level.later().isEmpty()) {
                Level lv = level;
                queue(content, cx, cy, inner, hit, (pw, h) -> {
                    levels.push(lv);
                    drain(pw, lv, false);
                    levels.pop();
                });
            } else drain(content, level, false);
            flushOutlines(content, outerOutlines);
            levels.pop();
        } else if (content.zeros != outerZeros) {
            List<Later> mine = content.zeros;
            content.zeros = outerZeros;
            later -= mine.size();
            if (mine.size() > 1) mine.sort(Z_ORDER);
            for (Later l : mine) paintLater(content, l);
        }
    }

    /**
     * Each column fragment is painted in its own strip walk; fxi is the fragment's offset in
     * colFrags, which closeGroup uses.
     */
    private void fxPasses(Walk w, Box b, float ox, float oy, Corners clipCorners, int hitParent) {
        float bx = ox + b.x + RelativeShift.shiftX(b);
        float by = oy + b.y + RelativeShift.shiftY(b);
        for (int i = 0; i + 3 < b.colFrags.length; i += 4) {
            float[] q = b.colFrags;
            Walk k = w.child();
            k.strip = new float[] {bx + q[i], by + q[i + 1], q[i + 2], q[i + 3]};
            paintBox(k, b, ox, oy, clipCorners, hitParent, -1, i);
        }
    }

    /**
     * Mutable bundle filled by clip setup and read by the content passes and the closing steps.
     */
    static final class ClipPlan {
        Saved saved;
        Corners inner;
        Corners ownClip;
        Runnable again;
        boolean held;
        boolean cutY;
        float cutL;
        float cutT;
        float cutR;
        float cutB;
        Fx shapeClip;
        ShapeGeo shapeGeo;
        float[] shapeBox;
    }

    /**
     * A shape clip group opens only when the box has a shape geometry.
     */
    private void openShapeClip(ClipPlan plan, Box b, Style s, float x, float y) {
        float[] tb = BoxPaint.tableBox(b, x, y);
        plan.shapeBox = snap(tb[0], tb[1], tb[2], tb[3]);
        plan.shapeGeo = boxPaint.shapeGeo(b, plan.shapeBox[2], plan.shapeBox[3], s.borderWidth);
        if (plan.shapeGeo != null) plan.shapeClip = effectGroups.openFx();
    }

    /**
     * Visits paint kids. Clamped kids go through paintClamped. Absolute markers in a clipping box
     * are skipped, and table captions are collected to paint outside the table's clip. Kids
     * outside line fragments are placed, queued or painted with their carried relative shift
     * removed. Kids inside fragments go through textPaint.
     */
    private List<Box> paintKids(Walk w, Box b, Style s, boolean clip, boolean scrolls, boolean cut,
            float cx, float cy, Corners inner, int hit, boolean resumed, List<Box> capsOut) {
        for (Box kid : b.paintKids()) {
            if (kid.kind == Box.Kind.TEXT) continue;
            if (w.shownOnly == b && kid.style != null) {
                if (!kid.style.absolute) paintClamped(w, kid, cx, cy, inner, hit);
                if (!kid.style.absolute || kid.clampedOut) continue;
            }
            if (clip && kid.generated && "::marker".equals(kid.tag)
                    && kid.style != null && kid.style.absolute) continue;
            if (clip && !scrolls && !cut && s.isTable() && !s.containPaint
                    && kid.style != null && kid.style.display == Display.TABLE_CAPTION) {
                if (capsOut == null) capsOut = new ArrayList<>();
                capsOut.add(kid);
                continue;
            }

            if (!Stacking.inFrags(b.frags, kid)) {
                float px = cx - RelativeShift.carried(kid, true);
                float py = cy - RelativeShift.carried(kid, false);
                Corners in = inner;
                // Inside a resumed framed host, and for inline-step items, the kid is queued as a
                // piece so it paints in line order.
                if (resumed && Stacking.framedHost(b))
                    queue(w, px, py, in, hit, (pw, h) -> place(pw, kid, px, py, in, h));
                else if (Stacking.item(kid) && (!resumed || !scrolls) && inlineStep(w, kid))
                    queue(w, px, py, in, hit, (pw, h) -> paint(pw, kid, px, py, in, h));
                else place(w, kid, px, py, inner, hit);
                continue;
            }

            if (b.inlineLayer || atomsWaiting())
                textPaint.layeredInlines(w, kid, cx, cy, inner, hit);
            textPaint.floatsInInline(w, kid, cx, cy, inner, hit);
        }
        return capsOut;
    }

    /**
     * For a fragment pass, the reference rectangle stacks all fragments in one column. Example:
     * heights 100, 150, 80 with fxi 4 give done 100 and total 330, so the ref starts 100 above
     * this fragment and is 330 tall.
     */
    private void closeGroup(Fx group, Box b, float x, float y, int fxi, boolean fadeRuns) {
        if (group != null && fxi >= 0) {
            float[] q = b.colFrags;
            float total = 0;
            float done = 0;
            for (int i = 0; i + 3 < q.length; i += 4) {
                total += q[i + 3];
                if (i < fxi) done += q[i + 3];
            }
            float[] ref = new float[] {x + q[fxi], y + q[fxi + 1] - done,
                    q[fxi + 2], total};
            effectGroups.closeFx(group, b, x + q[fxi], y + q[fxi + 1],
                    q[fxi + 2], q[fxi + 3], ref, fadeRuns);
        } else if (group != null) effectGroups.closeFx(group, b, x, y, fadeRuns);
    }

    /**
     * A float root starts its own float list and line-clamp cut. An atomic float root either
     * resumes inside the parent's deferred text through a Resume or starts its own deferred text
     * list. Other scoping boxes stop deferral. Returns whether the box was resumed.
     */
    private boolean deferInline(Walk content, Box b, Style s, float x, float y,
            boolean floatRoot, boolean root, Saved saved, Runnable again, boolean rectClipped,
            Fx shapeClip, boolean cut, boolean marquee, boolean faded, Fx group, Saved spun,
            Saved stuck) {
        boolean resumed = false;
        if (floatRoot) {
            content.cut = LineClamp.clampRoot(b) && s.wmode == 0
                    ? y + b.h - b.border(2) - b.pad(2) : Float.NaN;
            content.floats = new ArrayList<>();
            if (Stacking.atomic(b)) {
                Resume rs = content.defer && content.text != null
                        ? clipResume(content, b, x, y, saved, again, rectClipped, shapeClip, cut,
                            marquee)
                        : null;
                if (rs != null) {
                    content.resume(rs);
                    resumed = true;
                } else {
                    content.text = new ArrayList<>();
                    content.defer = true;
                }
            }
        } else if (root || Stacking.layered(b) || saved != null || faded || group != null
                || spun != null || stuck != null || rectClipped) {
            content.defer = false;
        }
        return resumed;
    }

    /**
     * One content pass: fragment clip, Level, text, kids, collapsed borders, floats, outlines,
     * then draining the level. The content origin subtracts the scroll offset only when the box is
     * not its own scroller space.
     */
    private List<Box> paintPass(Walk w, Box b, Style s, float x, float y, int hit, int hitParent,
            boolean heldHere, boolean faded, Fx group, Saved spun, Saved stuck, ClipPlan plan,
            boolean rectClipped, boolean clip, boolean marquee, boolean scrolls, boolean cut,
            List<Box> capsOut, int pass, int passes) {
        clipSetup.pushFragmentClip(cut, b, s, x, y, pass, passes, plan.ownClip, plan.cutY,
                plan.cutL, plan.cutT, plan.cutR, plan.cutB);
        Saved saved = plan.saved;
        Corners inner = plan.inner;
        Runnable again = plan.again;
        Fx shapeClip = plan.shapeClip;
        float cy = scrolls ? y : y - b.scrollY;
        float cx = scrolls ? x : x - b.scrollX;
        boolean root = clip || Stacking.context(b);

        Walk content = w.child();

        Level level = openLevel(content, b, hit, cx, cy, saved, again, rectClipped, shapeClip,
                scrolls, cut, root);
        // A document root that opens no level still queues its negative-z kids into the current
        // top level and paints them first.
        if (!root && b == docRoot && b.negZ) {
            negatives(content, b, cx, cy, levels.peek());
            drain(content, levels.peek(), true);
        }

        boolean outlineScope = root
                || (b.kind == Box.Kind.ELEMENT && (Stacking.layered(b)
                    || Floats.is(b) || Stacking.item(b)
                    || (s.display.inlineLevel() && s.display != Display.INLINE
                            && !s.absolute)));
        if (outlineScope) content.outlines = new ArrayList<>();
        // Float roots are boxes that form a formatting context, clip, or are layered or stacking
        // contexts; they collect floats and possibly deferred text.
        boolean floatRoot = (b.kind == Box.Kind.ELEMENT || b.anonTable
            || Stacking.item(b))
            && (Margins.formsContextBesidesInline(b)
                    || (Margins.formsContext(b)
                        && s.display != Display.INLINE)
                    || b.style.clips()
                    || Stacking.layered(b)
                    || Stacking.context(b));
        boolean resumed = deferInline(content, b, s, x, y, floatRoot, root, saved, again,
                rectClipped,
                shapeClip, cut, marquee, faded, group, spun, stuck);

        paintText(content, b, s, x, y, cx, cy, inner, hit, hitParent);
        capsOut = paintKids(content, b, s, clip, scrolls, cut, cx, cy, inner, hit, resumed,
                capsOut);
        if (b.collapsed != null && (!hid(w, s) || (heldHere && !s.hidden)))
            boxPaint.collapsedBorders(b, x, y);
        flushFloats(content, floatRoot, b, x, y, w.floats, w.text);

        if (outlineScope && !root)
            flushOutlines(content, w.outlines);
        // The outer walk's defer flag and cut are restored before finishLevel so a queued drain
        // runs with the outer state.
        content.defer = w.defer;
        content.cut = w.cut;
        finishLevel(content, b, level, root, resumed, cx, cy, inner, hit, w.outlines, w.zeros);

        if (cut) c.popClip();
        return capsOut;
    }

    /**
     * The spin array has a stride of 8; each entry is painted as a separate spin pass.
     */
    private void spinPasses(Walk w, Box b, float ox, float oy, Corners clipCorners, int hitParent) {
        for (int i = 0; i + 7 < b.spin.length; i += 8)
            paintBox(w, b, ox, oy, clipCorners, hitParent, i, -1);
    }

    /**
     * Returns a re-entry only for a plain clipping block with no other scoping feature. It
     * re-enters the scroller space for scrolling boxes, or re-runs the clip for plain overflow
     * clips; otherwise null.
     */
    private Resume clipResume(Walk w, Box b, float x, float y, Saved saved,
            Runnable again, boolean rectClipped, Fx shapeClip, boolean cut, boolean marquee) {
        Style s = b.style;
        if (!s.clips() || Stacking.context(b) || Stacking.layered(b)
                || Floats.is(b) || s.absolute
                || b.inlineLevel() || b.isControl()
                || b.inst().root || s.lineClamp > 0
                || s.clampAuto || s.multicol() || Stacking.item(b) || s.isTable() || rectClipped
                || shapeClip != null || cut || marquee
                || hid(w, s) || b.colFrags != null || b == docRoot) return null;
        if (!Stacking.framedHost(b) && Stacking.layeredBelow(b)) return null;
        if (saved != null) return spaceResume(b, x, y, space,
                band == null ? null : band.clone());
        if (again == null) return null;
        return new Resume(java.util.Arrays.asList(b, x, y, b.w, b.h),
            again, () -> c.popClip(), -1, null);
    }

    /**
     * Opening re-enters scroller id with a copy of the band and sets lateRuns; closing leaves and
     * clears it. moved rebuilds the same re-entry for a renumbered id.
     */
    private Resume spaceResume(Box b, float x, float y, int id, float[] bd) {
        Saved[] held = new Saved[1];
        return new Resume(java.util.Arrays.asList(b, x, y, b.w, b.h, id),
            () -> {
                held[0] = enter(Frame.Kind.SCROLLER, id);
                band = bd;
                lateRuns = true;
            }, () -> {
                leave(held[0]);
                lateRuns = false;
            }, id, n -> spaceResume(b, x, y, n, bd));
    }

    /**
     * The outer list is restored before the outlines run, so anything they queue goes to the outer
     * scope.
     */
    private void flushOutlines(Walk w, List<java.util.function.Consumer<Walk>> outer) {
        List<java.util.function.Consumer<Walk>> mine = w.outlines;
        w.outlines = outer;
        later -= mine.size();
        for (java.util.function.Consumer<Walk> o : mine) o.accept(w);
    }

    /**
     * A non-layered float is deferred to the current float list at z 0; anything else goes to
     * kid().
     */
    void place(Walk w, Box k, float cx, float cy, Corners inner, int hit) {
        if (w.floats != null && Floats.is(k) && !Stacking.layered(k)) {
            later++;
            w.floats.add(new Later(k, cx, cy, inner, hit, 0, NO_ORDER));
        } else kid(w, k, cx, cy, inner, hit);
    }

    /**
     * The line-clamp cut is kept only for floats.
     */
    private static Later waiting(Box k, float cx, float cy, Corners inner, int hit, int z,
            int[] order, float cut, Kid kid) {
        return new Later(k, cx, cy, inner, hit, z, order, null,
                Floats.is(k) ? cut : Float.NaN, kid);
    }

    void kid(Walk w, Box k, float cx, float cy, Corners inner, int hit) {
        kid(w, k, cx, cy, inner, hit, null, w.cut);
    }

    /**
     * Non-layered kids, or any kid when no level is open, paint at once. Otherwise the kid is
     * logged and queued. When its holder is an outer level, each level passed on the way records a
     * Passing anchored to what it paints now. At the top level, a z-0 kid goes to the zeros list
     * when there is one, and a positive-z kid may rise out of clip-only levels.
     */
    void kid(Walk w, Box k, float cx, float cy, Corners inner, int hit, int[] given, float cut) {
        if (w.repeating != null && uncontained(k, w.repeating)) return;
        if (levels.isEmpty() || !Stacking.layered(k)) {
            paint(w, k, cx, cy, inner, hit);
            return;
        }
        if (!early.isEmpty() && early.contains(k)) return;
        int[] order = given != null ? given : w.nextOrder();
        Kid met = new Kid(k, cx, cy, inner, hit, levels.peek(), levels.size(), cut, order);
        kidLog.add(met);
        int z = Stacking.z(k);
        Level to = holder(k);
        later++;
        if (to != levels.peek()) {
            Later e = waiting(k, cx, cy, null, to.hit(), z, order, cut, met);
            to.later().add(e);
            for (Level l : levels) {
                if (l == to) break;
                if (l.passing() != null)
                    l.passing().add(new Passing(to, e, w.painting(l)));
            }
        } else if (z == 0 && w.zeros != null)
            w.zeros.add(waiting(k, cx, cy, inner, hit, 0, order, cut, met));
        else {
            Level out = z > 0 ? risesOutOf(to) : null;
            if (out == null) to.later().add(waiting(k, cx, cy, inner, hit, z, order, cut, met));
            else out.later().add(rising(k, cx, cy, inner, hit, z, to, out, order, cut, met));
        }
    }

    /**
     * Walks from the innermost level past clip-only, liftable, non-scroller levels that have a
     * box; the first other level is the target. It succeeds only if at least one level was passed
     * and all passed levels share the target's writer.
     */
    private Level risesOutOf(Level from) {
        if (from != levels.peek()) return null;
        Level out = null;
        boolean any = false;
        for (Level l : levels) {
            if (!l.clipOnly() || !l.lifts() || l.outer() != null
                    || l.box() == null) {
                out = l;
                break;
            }
            any = true;
        }
        if (!any || out == null) return null;
        for (Level l : levels) {
            if (l == out) break;
            if (out.writer() != null && l.writer() != out.writer())
                return null;
        }
        return out;
    }

    /**
     * Clips are ordered outermost first so their again runnables reopen them from the outside in;
     * one clip is popped per level afterwards, even if the paint throws.
     */
    private Later rising(Box k, float cx, float cy, Corners inner, int hit, int z,
            Level from, Level out, int[] order, float cut, Kid kid) {
        java.util.List<Level> clips = new java.util.ArrayList<>();
        for (Level l : levels) {
            if (l == out) break;
            clips.add(0, l);
        }
        Later base = waiting(k, cx, cy, inner, hit, z, order, cut, null);
        return new Later(k, cx, cy, inner, hit, z, order, pw -> {
            for (Level l : clips) l.again().run();
            try {
                paintQueued(pw, base);
            } finally {
                for (int i = 0; i < clips.size(); i++) c.popClip();
            }
        }, Float.NaN, kid);
    }

    /**
     * Picks the level whose queue receives a layered kid. A fixed box under a clip-rect ancestor
     * stays in the innermost level. An absolute box skips clip-only levels whose box is not its
     * containing block, found by walking its ancestors for a positioned box. Any other box uses
     * the innermost level.
     */
    private Level holder(Box k) {
        if (k.style.fixed)
            for (Box q = k.parent; q != null; q = q.parent)
                if (q.kind == Box.Kind.ELEMENT && q.style != null && q.style.clipRect != null)
                    return levels.peek();
        Box p = k.parent;
        Level last = null;
        for (Level l : levels) {
            last = l;
            if (l.clipOnly() && k.style.absolute) {
                if (l.box() != null && k.pastClip && l.box().colFrags == null
                        && l.box() != docRoot) {
                    while (p != null && p != l.box()) p = p.parent;
                    continue;
                }
                for (; p != null && p != l.box(); p = p.parent)
                    if (p.style.positioned && !k.style.fixed) return l;
                if (p != null && (!p.style.positioned || k.style.fixed)) {
                    if (!k.style.fixed && p.parent != null && p.parent.style.positioned
                            && ClipSetup.contentClip(p.parent, p)) return l;
                    if (p == docRoot && !k.style.fixed) return l;
                    continue;
                }
            }
            return l;
        }
        return last;
    }

    /**
     * In fixed modes 4 and 5, positive-z entries of the root level paint in a fixedIn walk (mode
     * 4) or are dropped (mode 5); other modes drain normally.
     */
    private void drainRoot(Walk w, Level l) {
        if (fixedMode != 4 && fixedMode != 5) {
            drain(w, l, false);
            return;
        }
        Later e;
        while ((e = l.later().peek()) != null) {
            l.later().poll();
            later--;
            boolean over = e.z() > 0;
            if (over && fixedMode == 5) continue;
            Walk k = w;
            if (over) {
                k = w.child();
                k.fixedIn = true;
            }
            paintLater(k, e);
        }
    }

    /**
     * With under set, stops at the first entry with z 0 or more; the queue is z-ordered, so only
     * negatives paint.
     */
    private void drain(Walk w, Level l, boolean under) {
        Later e;
        while ((e = l.later().peek()) != null && (!under || e.z() < 0)) {
            l.later().poll();
            later--;
            paintLater(w, e);
        }
    }

    /**
     * When the passing was recorded while another entry was being painted, it is compared using
     * that anchor's order, the point where it was met, rather than its own.
     */
    private static boolean sortsBefore(Passing p, Later painting, Later e) {
        Later a = p.anchor();
        if (a != null && a != painting)
            return Z_ORDER.compare(
                    new Later(p.entry().box(), 0, 0, null, 0, p.entry().z(), a.order()), e) < 0;
        return Z_ORDER.compare(p.entry(), e) < 0;
    }

    /**
     * Entries passing through the innermost level that sort before e are painted now. The
     * intermediate levels are popped, closing their clips or spaces, and reopened in finally.
     * Lifting requires every level to be liftable and on the expected writer at consecutive clip
     * depths; an entry already gone from its target queue is skipped.
     */
    private void paintPassed(Walk w, Level in, Later e) {
        List<Passing> ready = null;
        Later painting = w.painting(in);
        for (Passing p : in.passing()) {
            if (!sortsBefore(p, painting, e)) continue;
            if (ready == null) ready = new ArrayList<>();
            ready.add(p);
        }
        if (ready == null) return;
        ready.sort((a, b) -> Z_ORDER.compare(a.entry(), b.entry()));
        in.passing().removeAll(ready);
        for (Passing p : ready) {
            List<Level> lifted = new ArrayList<>();
            boolean can = true;
            OpWriter ow = c;
            int open = c.depth();
            for (Level l : levels) {
                if (l == p.to()) break;
                if (!l.lifts() || ow != l.writer() || l.depth() != open) can = false;
                if (l.outer() != null) {
                    ow = l.outer().writer();
                    open = ow.depth();
                } else open--;
                lifted.add(l);
            }
            if (!can || !p.to().later().remove(p.entry())) continue;
            later--;
            for (int i = 0; i < lifted.size(); i++) {
                Level l = levels.pop();
                if (l.outer() != null) leave(l.outer());
                else c.popClip();
            }
            try {
                paintLater(w, p.entry());
            } finally {
                for (int i = lifted.size() - 1; i >= 0; i--) {
                    levels.push(lifted.get(i));
                    lifted.get(i).again().run();
                }
            }
        }
    }

    private void negatives(Walk w, Box b, float cx, float cy, Level l) {
        negatives(w, b, cx, cy, l, List.of());
    }

    record Cut(Box box, float x, float y, float w, float h, Corners own) {}

    /**
     * Queues negative-z layered descendants early into level l, recursing through boxes that are
     * not stacking roots. Within clipping ancestors listed in cuts, a kid clipped by none of them
     * is left for the normal walk; a kid clipped by some gets a clipped entry.
     */
    private void negatives(Walk w, Box b, float cx, float cy, Level l, List<Cut> cuts) {
        for (Box k : b.paintKids()) {
            if (k.kind == Box.Kind.ANONYMOUS && k.negZ)
                negatives(w, k, cx + k.x + RelativeShift.shiftX(k), cy + k.y + RelativeShift.shiftY(k), l, cuts);
            if (k.kind != Box.Kind.ELEMENT) continue;
            if (Stacking.z(k) < 0 && Stacking.layered(k)) {
                if (early.contains(k)) continue;
                List<Cut> cut = new ArrayList<>();
                for (Cut q : cuts)
                    if (ClipSetup.clippedBy(k, q.box())) cut.add(q);
                if (cut.isEmpty() && !cuts.isEmpty()) continue;
                early.add(k);
                later++;
                l.later().add(cut.isEmpty()
                        ? new Later(k, cx, cy, null, l.hit(), Stacking.z(k), w.nextOrder())
                        : clipSetup.clippedLater(w, k, cx, cy, l, cut));
            }
            else if (k.negZ && k.inlineLevel() && !k.atomicInline())
                negatives(w, k, cx, cy, l, cuts);
            else if (k.negZ && !Stacking.root(k))
                negatives(w, k, cx + k.x + RelativeShift.shiftX(k), cy + k.y + RelativeShift.shiftY(k), l, cuts);
            else if (k.negZ && Stacking.liftsNegatives(k)
                        && k.colFrags == null && k.spots == null && k.cornerShapes() == null
                        && boxPaint.shapeGeo(k, k.w, k.h, k.style.borderWidth) == null) {
                float x = cx + k.x + RelativeShift.shiftX(k);
                float y = cy + k.y + RelativeShift.shiftY(k);
                List<Cut> inside = new ArrayList<>(cuts);
                inside.add(clipSetup.cutOf(k, x, y));
                negatives(w, k, x - k.scrollX, y - k.scrollY, l, inside);
            }
        }
    }

    final List<float[]> holds = new ArrayList<>();
    /**
     * When set, spin passes also clip to their strip.
     */
    boolean spinSquare;

    Font font(Style s) { return s.font(); }

    static final float SLICE_REACH = 100_000f;
    static final String SOLID = " fill=\"#000\" stroke=\"none\"";

    /**
     * Decoration thickness from the font chain's metrics at this size, with the device scale
     * floored at 1.
     */
    float autoInset(Style d) {
        FaceChain chain = fonts.chain(font(d));
        return TextDecor.thickness(d, new TextDecor.Metrics(chain.ascent(d.fontSize),
                chain.descent(d.fontSize), chain.xHeight(d.fontSize),
                chain.underline(d.fontSize)), Math.max(1f, scale));
    }

/**
 * Rounds edges, not sizes, to device pixels, so adjacent boxes keep sharing edges. Example at
 * scale 2: x 10.3 and w 5.1 give x0 10.5, x1 15.5, width 5. Scales below 1 act as 1.
 */
float[] snap(float x, float y, float w, float h) {
        float k = Math.max(1f, scale);
        float x0 = Math.round(x * k) / k;
        float y0 = Math.round(y * k) / k;
        float x1 = Math.round((x + w) * k) / k;
        float y1 = Math.round((y + h) * k) / k;
        return new float[] {x0, y0, x1 - x0, y1 - y0};
    }

    /**
     * True when any element descendant is absolute; fxPasses is not used for such boxes.
     */
    private static boolean holdsOutOfFlow(Box b) {
        for (Box k : b.kids)
            if (k.kind == Box.Kind.ELEMENT && (k.style.absolute || holdsOutOfFlow(k)))
                return true;
        return false;
    }

    /**
     * Shape geometry for a box; wider returns a copy with the margin m grown by the given amount.
     */
    record ShapeGeo(String[] el, float sw, int col, float m, float[] outer, float[] inner) {
        ShapeGeo wider(float by) { return new ShapeGeo(el, sw, col, m + by, outer, inner); }
    }

    private static final float[] NO_EDGES = new float[4];

    public static final float FILE_BUTTON_X = 16f;
    public static final float FILE_BUTTON_Y = 6f;
    public static final float FILE_GAP = 4f;

    public static final float COLOR_W = 50f;
    public static final float COLOR_H = 27f;
    public static final float PICKER_STRIP = 36f;
    public static final float LIST_PAD_Y = 1f;
    public static final float LIST_PAD_X = 2f;
    public static final float SELECT_ARROW = 13f;
}
