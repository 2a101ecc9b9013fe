/*
 * Composites one document's frames onto a RasterBackend and answers hit, scroll and timing queries
 * against the active frame. activate installs a Frame and rebuilds per-frame state: which view
 * each run belongs to, drawable slots grouped by run, tween keys, tickers, transforms, 3D contexts
 * and effect groups sorted by order. The spaces pass then computes, per scroller, its offset (from
 * scroll, sticky or marquee state), its accumulated matrix or 3D product, the inverse, the folded
 * opacity and the clips; compositing, hit testing, element boxes and inView all call it first with
 * the current time. composite walks the views in order, drawing scrims, runs, live slots and
 * scrollbars, and opens and closes effect-group layers around run ranges. When the backend keeps
 * group layers, each group gets a key built by a dry walk of its contents, so a reused layer can
 * stand in for its runs.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.css.MotionTrack;
import dev.calbevel.armaweave.css.Track;
import dev.calbevel.armaweave.css.Transforms;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.HitTree;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.MarqueeMotion;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.data.ScrollState;
import dev.calbevel.armaweave.embed.ElementHit;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.fx.FxKeys;
import dev.calbevel.armaweave.page.MeterBars;
import dev.calbevel.armaweave.page.Recorder;
import dev.calbevel.armaweave.page.Tessellator;
import dev.calbevel.armaweave.text.FaceChain;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;

/**
 * The per-document compositor, shared by every backend. Owns the scroll, tween, marquee and caret state, the
 * per-view caches of scrims and scrollbars, and the compositing walk itself: views in order, effect groups opened
 * and closed around their runs, space clips and transforms, live slots and scrollbars.
 */
final class Compositor {
    /** Half period of the caret blink, in nanoseconds. */
    static final long CARET_BLINK = 500000000L;

    /** The host seam the compositor resolves and draws slots through. */
    interface Slots {

        /** Resolves one live slot part against {@code view}'s state. */
        Object resolve(int view, Object part);

        /** The page's glyph progress — how far live slot text can find its glyphs. */
        long glyphsThrough();

        /** The slot text's glyphs aren't rasterised yet — the host streams them for a later frame. */
        void needGlyphs(FaceChain chain, String text, float x, float size, float scale);

        /** The bound custom painter, or null when unbound. */
        View.SlotPaint paint(String name);

        /**
         * The default knows no size for any texture id; custom painters read sizes through this,
         * since slot() installs it on the canvas.
         */
        default int[] textureSize(String id) {
            return null;
        }

        /**
         * The default gives no video source for any element.
         */
        default VideoSource video(Object element) {
            return null;
        }

        /**
         * The default ignores video size and visibility changes.
         */
        default void videoChanged(Object element, int width, int height, boolean shown) {}
    }

    /**
     * Holds video slot state across frames; slot() draws videos through it, and contextLost,
     * videoTexture and videoTextureSize delegate to it.
     */
    private final VideoLayers videos = new VideoLayers();
    /** The backend of the composite in progress; video slots draw through it. */
    private RasterBackend drawing;
    /** Video slots drawn this frame — a playing video keeps the page animating. */
    private int videoSlots;
    /**
     * Counts the layers pushed during a composite; frame() resets it at the start of each
     * composite, drawOps and openGroup add to it, and reused group layers are counted separately.
     */
    final EffectCounts effectCounts = new EffectCounts();
    /**
     * Clock in nanoseconds for scroll, tweens, tickers, caret blink and wakeups, as CARET_BLINK
     * and the millisecond division for marquees show; toast and tooltip timing read
     * System.nanoTime instead.
     */
    private final LongSupplier clock;

    /** A playing ticker: its marquee box and the moment it started. */
    private record Ticker(Frame.MarqueeBox box, long start) {}

    /**
     * Shared scratch recorder: scrims, scrollbars, tweened run copies and live slots are each
     * recorded on it between begin and build, so only one chunk can be in progress at a time.
     */
    private final OpCanvas canvas = new OpCanvas();
    /**
     * Turns op chunks into quad buffers for backends whose quads() is true; the results are cached
     * in ownQuads, groupQuads and maskQuads where they are kept.
     */
    private final Tessellator tessellator = new Tessellator();
    /**
     * The single mutable placement every draw goes through; placeIn overwrites it, and code that
     * changes fields for one draw (drawTiles, drawCut, drawOps) puts them back before the next
     * draw.
     */
    private final RasterBackend.Place place = new RasterBackend.Place();

    /** The active frame; null before the first one. */
    private Frame frame;

    /**
     * Holds scroll offsets, settling state and the box-to-scroller map; animating treats an offset
     * whose first two entries differ from entries 2 and 3 as still moving.
     */
    private final ScrollMotion scroll = new ScrollMotion();

    /** Active tweens by key, kept across frames so their identity outlives a frame. */
    private final Map<String, Tween> tweens = new HashMap<>();
    /** This frame's keyframed tracks, by key. */
    private final Map<String, Track> tracks = new HashMap<>();
    /** The next moment a {@link Frame.Wake} is due; {@code Long.MAX_VALUE} when none is armed. */
    private long wakeAt = Long.MAX_VALUE;

    /** Live tickers by scroller key. */
    private final Map<String, Ticker> tickers = new HashMap<>();

    /** The caret's position and blink clock — reset whenever it moves. */
    private long caretSince;
    /**
     * NaN marks that there is no caret this frame.
     */
    private float caretX = Float.NaN, caretY;
    /**
     * The number of blink half-periods since caretSince as of the last caretTurned check; the
     * caret is drawn only on even phases.
     */
    private long caretPhase;
    /** The caret blinks when it is shown with a visible color, unless it is held solid while typing. */
    private boolean caretBlinks, steadyCaret;

    /** Last pointer position; negative when the pointer has left the page. */
    float pointerX = -1, pointerY = -1;

    /** Toasts whose time ran out during painting — closed by the host afterwards. */
    private final Set<Integer> expired = new HashSet<>();

    // per-view (and per-scroller) kept chunks: scrims at the view's index, scrollbars after the views

    private OpChunk[] ownOps = new OpChunk[0];
    /**
     * Quads matching ownOps slot by slot; null for backends without quads.
     */
    private QuadBuffer[] ownQuads = new QuadBuffer[0];

    /** The scroll offset {@code {x, y}} each kept scrollbar chunk was built at. */
    private float[] ownKey = new float[0];

    /** Each run's view, and each scroller's view — resolved at {@link #activate}. */
    private int[] runView = new int[0];
    /**
     * The view index of each scroller, taken from its runs during activate; a scroller with no run
     * keeps 0. Scrollbars draw only in this view.
     */
    private int[] scrollerView = new int[0];
    /**
     * For each run, the tween keys its ops reference; null for runs without tweens, so animating,
     * tweening and drawRun can skip those runs cheaply.
     */
    private String[][] runTweens = new String[0][];
    /**
     * For each run, its drawable slots in the order sortSlot met them; null when the run has none.
     */
    private Frame.Slot[][] runSlots = new Frame.Slot[0][];
    /** This page animates on its own — a custom painter or a running marquee. */
    private boolean live;

    /**
     * Remembers resolved live slot content so that liveChanged can report a difference; reset on
     * each activate.
     */
    private final LiveSeen lives = new LiveSeen();
    /**
     * For each scroller, its sticky slot or null.
     */
    private Frame.Sticky[] stuck = new Frame.Sticky[0];
    /**
     * For each scroller, its transform slot or null; spaces uses it in place of the plain scroll
     * translation.
     */
    private Frame.Transform[] spun = new Frame.Transform[0];

    /** A transform's static matrix when its track doesn't animate the matrix; {@code null} = sample it. */
    private float[][] spunStatic = new float[0][];
    /** The frame holds a 3D transform; flat frames skip the 3D path entirely. */
    private boolean three;
    /**
     * For each scroller, its accumulated 4x4 matrix; the parent's matrix is flattened first when
     * the space doesn't join the 3D context.
     */
    private float[][] acc4 = new float[0][];
    /**
     * For each scroller, the product through joined ancestors only; depth and backface tests use
     * it.
     */
    private float[][] deep4 = new float[0][];
    /**
     * Static 4x4 matrix of a transform whose track doesn't animate the matrix, computed on first
     * use.
     */
    private float[][] static4 = new float[0][];
    /**
     * For each scroller, the homography derived from acc4, or null when Transforms.homography
     * gives none.
     */
    private float[][] homs = new float[0][];
    /**
     * For each scroller, the index of the scroller whose depth orders its runs, or -1.
     */
    private int[] planes = new int[0];
    /**
     * Depth of each scroller's box center through deep4; backToFront sorts runs by the depth of
     * their plane.
     */
    private float[] depths = new float[0];
    /**
     * Culled spaces draw no runs and no bars, and the hit walk is given this array on 3D frames.
     */
    private boolean[] culled = new boolean[0];
    /**
     * This frame's 3D contexts; each covers a run range that backToFront may reorder.
     */
    private Frame.Context3d[] contexts = new Frame.Context3d[0];

    // view spaces, per scroller: the accumulated matrix, its inverse, the folded opacity and the own one

    private float[] mats = new float[0];
    /**
     * Inverse of each matrix, with a NaN translation when the matrix is singular; the hit walk
     * maps points through it.
     */
    private float[] inverse = new float[0];
    /**
     * Each space's opacity multiplied down through its parents.
     */
    private float[] alphas = new float[0];
    /**
     * Each space's own opacity before folding; layout moves it into a group layer.
     */
    private float[] owns = new float[0];

    /**
     * Reused sample buffer for transform tracks; space3 reads the sample that spaces has just
     * taken for the same scroller.
     */
    private final MotionTrack.Sample sampled = new MotionTrack.Sample();
    /**
     * Each scroller's own offset in this pass (scroll, sticky shift or marquee); scrollbars
     * compare it with ownKey.
     */
    private float[] ownX = new float[0];
    private float[] ownY = new float[0];
    /**
     * Own offsets summed along the parent chain.
     */
    private float[] totalX = new float[0];
    private float[] totalY = new float[0];
    /** Per-space clips. */
    private final SpaceClips clipsOf = new SpaceClips();

    /**
     * Starts the scroll clock at construction; activate restarts it on the first frame.
     */
    Compositor(LongSupplier clock) {
        this.clock = clock;
        scroll.lastTick = clock.getAsLong();
    }

    /** The active frame — the embed's hit queries walk its views and scrollers. */
    Frame frame() {
        return frame;
    }

    /** This frame's effect groups, sorted by order. */
    private Frame.Effect[] groups = new Frame.Effect[0];

    /** Each group's layout and residency state; kept across frames while the group count is unchanged. */
    private CompositeGroup[] laid = new CompositeGroup[0];
    /**
     * Per-group and per-run inputs for keeping layers (spaces, epochs, liveness, pictures);
     * keepInputs rebuilds it on each activate, and it is scanned lazily by the first composite
     * that keeps layers.
     */
    private KeepInputs inputs = KeepInputs.NONE;
    /** The inputs of the last scan. */
    private KeepInputs lastScan = KeepInputs.NONE;
    /** The backend keeps group layers across frames. */
    private boolean keeping;
    /** Pictures changed since the last scan, with the clock they changed at. */
    private final Map<String, Long> pictureChanged = new HashMap<>();
    /**
     * Counter bumped on every picture change; a group that saw pictures walks again when its
     * walkedAt falls behind this counter.
     */
    private long pictureClock;
    /**
     * Shared key builder; walk resets it before building.
     */
    private final FxKeys.Builder keys = new FxKeys.Builder();
    /**
     * Scratch for the signature of the current group's layout; sign grows it to twice the needed
     * size.
     */
    private float[] signs = new float[64];
    /**
     * Scratch for the spaces of open filter groups; keepInputs sizes it to two entries per nesting
     * level.
     */
    private int[] filterSpaces = new int[8];

    // walk scratch, sized per tree in keepInputs
    private int[] walkFilters = new int[8], walkStack = new int[8];
    /**
     * Fade and divide saved at each nesting depth during walk and restored when a nested group
     * closes.
     */
    private float[] walkFade = new float[8], walkDivide = new float[8];
    /**
     * Whether each nested level added a filter space, so that closing the level drops one.
     */
    private boolean[] walkFiltered = new boolean[8];
    /** Some group reads what lies below it; the whole frame then composites into {@link #whole}. */
    private boolean readsBelow;
    /**
     * Full-device layer wrapped around the whole frame when readsBelow holds and the backend has
     * the FRAME_UNREADABLE capability; framed sets its size on each composite.
     */
    private final RasterBackend.Layer whole = new RasterBackend.Layer();
    /** A backdrop group exists this frame. */
    private boolean backdrops;

    /**
     * Logs what was drawn where during a composite, so backdrop groups can key what lies under
     * them and closed layers record their final keys.
     */
    private final DrawLog drawn = new DrawLog();
    /**
     * Scratch device rect that drawn.region fills with the area under a backdrop layer.
     */
    private final int[] region = new int[4];
    /** Each group's clip quads, tessellated once (two slots per group). */
    private QuadBuffer[] groupQuads = new QuadBuffer[0];
    /**
     * For each group, quads tessellated on first use for each mask index; cleared on every
     * activate.
     */
    private Object[][] maskQuads = new Object[0][];
    /** The next group the walk has not opened yet. */
    private int nextGroup;

    /** The fade and divide of the enclosing groups, multiplied into every draw. */
    private float fade = 1.f, divide = 1.f;

    /** The groups currently open, innermost first. */
    private final ArrayDeque<Opened> opened = new ArrayDeque<>();

    /**
     * Installs a new frame and rebuilds every per-frame array in a fixed order: views are mapped
     * before scroller views, tracks are gathered before scanTweens reads them, and the
     * per-scroller arrays are sized before slots are sorted into them. Kept scrims and bars are
     * dropped, so they are recorded again. Must run before any composite, hit test or scroll call
     * sees the frame.
     */
    void activate(Frame next) {
        long now = clock.getAsLong();
        Frame before = frame;
        frame = next;
        int runs = next.layers().size(), scrollers = next.scrollers().size();
        mapViews(next);
        // The scroller keys present in the new frame; retain below receives them after
        // scrollerView is filled.
        Set<String> present = scroll.keepScrollers(next);
        // a scroller's view is the view of its runs
        for (Frame.LayerFrame run : next.layers()) {
            // Out-of-range scroller indices are skipped; when runs of several views share a
            // scroller, the last run's view wins.
            if (run.scroller() >= 0 && run.scroller() < scrollers) {
                scrollerView[run.scroller()] = runView[run.id()];
            }
        }
        scroll.retain(present);
        // Scroll requests carried by the frame apply after retain, so they act on the retained
        // offsets.
        scroll.applyRequests(next);
        tracks.clear();
        // Wakeups are recomputed from scratch: the earliest Wake slot wins, and a frame without
        // any disarms the pending one.
        wakeAt = Long.MAX_VALUE;
        for (Frame.Slot slot : next.slots()) {
            if (slot instanceof Frame.Animated a) {
                tracks.put(a.key(), a.track());
            } else if (slot instanceof Frame.Wake w) {
                wakeAt = Math.min(wakeAt, w.at());
            }
        }
        scanTweens(next, now);
        // One kept slot per view for its scrim, followed by one per scroller for its bar.
        int own = next.views().size() + scrollers;
        ownOps = new OpChunk[own];
        ownQuads = new QuadBuffer[own];
        ownKey = new float[own * 2];
        runSlots = new Frame.Slot[runs][];

        live = false;
        lives.reset();
        stuck = new Frame.Sticky[scrollers];
        spun = new Frame.Transform[scrollers];
        // Filled by sortSlot only for transforms whose matrix is not animated; null entries mean
        // the matrix is sampled each pass.
        spunStatic = new float[spun.length][];
        three = false;
        SlotScan found = new SlotScan();
        for (Frame.Slot slot : next.slots()) {
            sortSlot(next, slot, now, runs, found);
        }
        // The tickers found this frame replace the old map, so a scroller whose marquee is gone
        // loses its start time; sortSlot read the old map before this point.
        tickers.clear();
        tickers.putAll(found.tickers);
        // The walk depends on this order to open groups in step with the runs.
        found.effects.sort(Comparator.comparingInt(Frame.Effect::order));
        groups = found.effects.toArray(new Frame.Effect[0]);
        readsBelow = readsFrame(groups);
        backdrops = backdrops(groups);
        contexts = found.scenes.toArray(new Frame.Context3d[0]);
        // the 3D arrays exist only on frames with a 3D transform
        int n3 = three ? spun.length : 0;
        acc4 = new float[n3][];
        deep4 = new float[n3][];
        static4 = new float[n3][];
        homs = new float[n3][];
        planes = new int[n3];
        depths = new float[n3];
        culled = new boolean[n3];
        // Two quad slots per group; masksOf stores the clip path's quads in the even slot.
        groupQuads = new QuadBuffer[groups.length * 2];
        maskQuads = new Object[groups.length][];

        // A caret that moved restarts its blink from visible; since NaN never equals NaN, an
        // absent caret also resets the blink clock on every activate.
        if (found.caretX != caretX || found.caretY != caretY) {
            caretSince = now;
            caretPhase = 0; // a moved caret starts visible
        }
        caretX = found.caretX;
        caretY = found.caretY;
        // Only a caret whose color has a nonzero top byte blinks; otherwise caretTurned and
        // caretDueAt stay quiet.
        caretBlinks = !Float.isNaN(found.caretX) && (found.caretColor >>> 24) != 0;

        // On the first frame the scroll clock restarts, so the first tick doesn't span the time
        // since construction.
        if (before == null) {
            scroll.lastTick = now;
        }
        // Runs last because it reads the sorted groups and the new runSlots.
        keepInputs(next);
    }

    /** What the slot walk of {@link #activate} gathers. */
    private static final class SlotScan {
        final List<Frame.Context3d> scenes = new ArrayList<>();
        final List<Frame.Effect> effects = new ArrayList<>();
        final Map<String, Ticker> tickers = new HashMap<>();
        float caretX = Float.NaN, caretY;
        int caretColor;
    }

    /** Sorts one slot into the frame's state; drawable slots are bucketed by their run. */
    private void sortSlot(Frame next, Frame.Slot slot, long now, int runs, SlotScan found) {
        if (slot instanceof Frame.Animated) {
            return;
        } else if (slot instanceof Frame.Wake) {
            return;
        } else if (slot instanceof Frame.Effect e) {
            found.effects.add(e);
            return;
        } else if (slot instanceof Frame.Context3d c) {
            found.scenes.add(c);
            return;
        } else if (slot instanceof Frame.Sticky st) {
            // A later sticky slot for the same scroller replaces an earlier one.
            stuck[st.scroller()] = st;
            return;
        } else if (slot instanceof Frame.Transform tx) {
            spun[tx.scroller()] = tx;
            if (tx.ref().three()) {
                // A single 3D transform switches the whole frame to the 3D path.
                three = true;
            }
            // the static matrix is computed once when no track animates it
            if (tx.track() == null || !tx.track().transforms()) {
                float[] m = tx.ref().matrix(Map.of());
                // A null matrix from the ref counts as identity.
                spunStatic[tx.scroller()] = m == null ? Transforms.IDENTITY : m;
            }
            return;
        } else if (slot instanceof Frame.MarqueeBox mb) {
            String key = next.scrollers().get(mb.scroller()).key();
            // a ticker keeps its start while its spec is unchanged
            Ticker was = tickers.get(key);
            // The old ticker comes from the previous frame's map, because found.tickers replaces
            // it only after the walk; an equal spec keeps the start time, so the marquee doesn't
            // restart every frame.
            Ticker t = (was == null || !was.box().spec().equals(mb.spec()))
                ? new Ticker(mb, now) : new Ticker(mb, was.start());
            found.tickers.put(key, t);
            // Elapsed time is passed in milliseconds; a marquee that is still running marks the
            // page live.
            if (!MarqueeMotion.finished(mb.spec(), mb.view(), mb.content(),
                (now - t.start()) / 1_000_000)) {
                live = true;
            }
            return;
        } else if (slot instanceof Frame.Caret c) {
            // The caret records its position and color, then falls through to be bucketed as a
            // drawable slot.
            found.caretX = c.x();
            found.caretY = c.y();
            found.caretColor = c.color();
        } else if (slot instanceof Frame.Custom) {
            // A custom painter can change any frame, so the page counts as live; the slot is still
            // bucketed for drawing.
            live = true;
        }
        // Slots whose layer is outside the run range are kept out of drawing.
        int r = slot.layer();
        if (r >= 0 && r < runs) {
            Frame.Slot[] list = runSlots[r];
            // Each append copies the list so it stays exact-size; a run with k slots costs k
            // copies.
            runSlots[r] = list == null ? new Frame.Slot[] {slot} : append(list, slot);
        }
    }

    /** Maps each run to the view whose range holds it. */
    private void mapViews(Frame next) {
        // A run outside every view's range keeps view 0; when ranges overlap, the later view takes
        // the run.
        int runs = next.layers().size();
        runView = new int[runs];
        for (int v = 0; v < next.views().size(); v++) {
            Frame.ViewLayer view = next.views().get(v);
            for (int r = view.firstRun(); r < view.firstRun() + view.runs() && r < runs; r++) {
                runView[r] = v;
            }
        }
        // Filled by activate from the runs once this array exists.
        scrollerView = new int[next.scrollers().size()];
    }

    /**
     * Replays each run whose ops have tweens through a TweenScan, which is given the time, the
     * tweens map and this frame's tracks, and records the keys the run references.
     */
    private void scanTweens(Frame next, long now) {
        int runs = next.layers().size();
        runTweens = new String[runs][];
        TweenScan scan = new TweenScan(now, tweens, tracks);
        for (int r = 0; r < runs; r++) {
            OpChunk ops = next.layers().get(r).ops();
            if (ops.hasTweens()) {
                // keys is reused across runs, so it is cleared before each run and copied out
                // after it.
                scan.keys.clear();
                ops.replay(scan);
                runTweens[r] = scan.keys.toArray(new String[0]);
            }
        }
    }

    /** Carries group keys across frames and sizes the walk's scratch arrays for the new tree. */
    private void keepInputs(Frame next) {
        // last keys survive only while the group count is unchanged
        CompositeGroup[] before = laid;
        // New group records start unlaid, so layout, walk and key are redone; only lastKey and
        // lastBackdrop carry over, which lets a layer still report its previous key.
        laid = new CompositeGroup[groups.length];
        // Groups are matched by index, so any change in the group count drops every previous key.
        for (int i = 0; before.length == laid.length && i < laid.length; i++) {
            if (before[i] != null) {
                laid[i] = new CompositeGroup();
                laid[i].lastKey = before[i].lastKey;
                laid[i].lastBackdrop = before[i].lastBackdrop;
            }
        }
        inputs = new KeepInputs(next, groups);

        // Nesting can't exceed the group count, so groups + 1 levels bound the walk stack; the
        // filter arrays get two entries per level.
        int depth = groups.length + 1;
        walkStack = new int[depth];
        walkFade = new float[depth];
        walkDivide = new float[depth];
        walkFiltered = new boolean[depth];
        walkFilters = new int[depth * 2];
        filterSpaces = new int[depth * 2];
    }

    /**
     * Scans the current inputs against the previous scan and the pictures changed since, then
     * remembers these inputs as the last scan.
     */
    private void scan() {
        inputs.scan(frame, groups, runSlots, pictureChanged, lastScan);
        lastScan = inputs;
    }

    /** One picture changed; its runs and groups get a new epoch. */
    void pictureChanged(String key) {
        // Before any scan the change is only stamped into the current inputs; after one it is also
        // remembered for the next scan to compare against.
        pictureClock++;
        if (lastScan != KeepInputs.NONE) {
            pictureChanged.put(key, pictureClock);
        }
        inputs.changed(key, pictureClock);
    }

    /** Appends into a fresh exact-size array. */
    private static Frame.Slot[] append(Frame.Slot[] list, Frame.Slot slot) {
        Frame.Slot[] out = Arrays.copyOf(list, list.length + 1);
        out[list.length] = slot;
        return out;
    }

    /**
     * Dispatches a wheel gesture. An open menu takes no wheel scrolling.
     *
     * @return whether the gesture scrolled something
     */
    boolean wheel(float x, float y, float across, float notches, boolean shift) {
        // With no frame, or with a non-finite delta, nothing scrolls.
        if (frame == null || !Float.isFinite(across) || !Float.isFinite(notches)) {
            return false;
        }
        for (Frame.ViewLayer v : frame.views()) {
            // An open menu in any view blocks wheel scrolling completely.
            if (v.kind() == Open.Kind.MENU) {
                return false;
            }
        }
        // shift turns a vertical wheel sideways
        if (shift && across == 0) {
            across = notches;
            notches = 0;
        }
        // The target comes from hit-testing at the pointer, which recomputes spaces at the current
        // time.
        return scroll.wheel(frame, hitAt(x, y), clock.getAsLong(), across, notches);
    }

    /**
     * Programmatic scrolling of whatever scrolls under the point.
     *
     * @return whether anything moved
     */
    boolean scrollBy(float x, float y, float dx, float dy) {
        // Like wheel but with no menu or finiteness check; false when there is no frame.
        return frame != null && scroll.scrollBy(frame, hitAt(x, y), clock.getAsLong(), dx, dy);
    }

    /** One scroll physics step. */
    void tick() {
        // Advances scroll physics to the clock's time; the frame is passed as it is, which is null
        // before the first activate.
        scroll.tick(frame, clock.getAsLong());
    }

    ScrollState takeMoved() {
        // Passes ScrollMotion the view of each scroller; null before the first frame.
        return frame == null ? null : scroll.takeMoved(frame, scrollerView);
    }

    /** A scroller's current offset, by key. */
    float[] offset(String key) {
        return scroll.offset(key);
    }

    Map<String, float[]> offsets() {
        return scroll.offsetsCopy();
    }

    /** Consumes a due wakeup. */
    boolean wakeDue() {
        // Fires once: when due, the wakeup is disarmed until a later activate arms another.
        if (clock.getAsLong() < wakeAt) {
            return false;
        }
        wakeAt = Long.MAX_VALUE;
        return true;
    }

    /** The pending wakeup, without consuming it. */
    long wakeAt() {
        return wakeAt;
    }

    /** True when a live slot's resolved content changed. */
    boolean liveChanged(Slots slots) {
        // Compares each bucketed live slot, resolved through the host for its run's view, with
        // what lives remembered.
        return lives.changed(runSlots, runView, slots);
    }

    /** Whether the blinking caret changed visibility since the last call. */
    boolean caretTurned() {
        // Only a blinking caret that isn't held steady can turn; the phase counts whole
        // half-periods since caretSince.
        if (caretBlinks && !steadyCaret) {
            long phase = (clock.getAsLong() - caretSince) / CARET_BLINK;
            if (phase != caretPhase) {
                // an even number of steps lands on the same visibility
                boolean turned = (phase - caretPhase) % 2 != 0;
                caretPhase = phase;
                return turned;
            }
        }
        return false;
    }

    /** The caret's next blink boundary, or {@code Long.MAX_VALUE} when it doesn't blink. */
    long caretDueAt() {
        // Example: with caretSince 0 and phase 2, the next boundary is at 1.5 s, three
        // half-periods of 500 ms.
        return caretBlinks && !steadyCaret ? caretSince + (caretPhase + 1) * CARET_BLINK : Long.MAX_VALUE;
    }

    /** Holds the caret solid while the user types. */
    void steadyCaret(boolean steady) {
        // Resetting the phase shows the caret again under the even-phase rule, both when typing
        // starts and when it stops; caretSince is unchanged, so blinking resumes on the old
        // schedule.
        steadyCaret = steady;
        caretPhase = 0;
    }

    /**
     * True while anything still moves: a due wakeup, a scroll not at rest, a running tween or transform track, a
     * tooltip, ghost or unexpired toast, a live page or a playing video.
     */
    boolean animating() {
        // Checks run from cheapest to most costly; wakeups and tweens use the clock, while toast
        // expiry uses System.nanoTime, as hidden() does.
        long now = clock.getAsLong();
        if (wakeAt <= now) {
            return true;
        }
        if (frame == null) {
            return false;
        }
        long wall = System.nanoTime();
        // An offset whose first two entries differ from entries 2 and 3 is still moving.
        for (float[] o : scroll.offsets.values()) {
            if (o[0] != o[2] || o[1] != o[3]) {
                return true;
            }
        }
        if (!scroll.settling.isEmpty()) {
            return true;
        }
        // Every key recorded in runTweens must have an entry in tweens.
        for (String[] keys : runTweens) {
            if (keys != null) {
                for (String k : keys) {
                    if (tweens.get(k).running(now)) {
                        return true;
                    }
                }
            }
        }
        for (Frame.Transform tx : spun) {
            if (tx != null && tx.track() != null && tx.track().running(now)) {
                return true;
            }
        }
        for (Frame.ViewLayer view : frame.views()) {
            // Tooltips and ghosts keep the page animating while they are open; a toast does so
            // until it expires, and a toast with expiry 0 never counts.
            if (view.kind() == Open.Kind.TOOLTIP || view.kind() == Open.Kind.GHOST
                || (view.kind() == Open.Kind.TOAST && view.expiresAtNanos() > wall)) {
                return true;
            }
        }
        // The page is live when a marquee runs or a custom painter exists, and any video drawn in
        // the last composite also keeps it animating.
        return live || videoSlots > 0;
    }

    /** Is any tween mid-flight. */
    boolean tweening() {
        long now = clock.getAsLong();
        for (String[] keys : runTweens) {
            if (keys != null) {
                for (String k : keys) {
                    if (tweens.get(k).running(now)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Closes the toasts that expired during painting. */
    void closeExpired(IntConsumer close) {
        // IDs are gathered by hidden() during composite; the set removes duplicates, so a toast
        // found expired in two composites before this call is closed once.
        if (!expired.isEmpty()) {
            for (int id : expired) {
                close.accept(id);
            }
            expired.clear();
        }
    }

    /**
     * Drops the image keys whose every placement is clipped out of view; keys never placed stay. Flat frames with
     * scrollers only.
     */
    Set<String> inView(Set<String> drawn) {
        // On 3D frames, or when there are no scrollers, the set is returned unchanged.
        if (frame == null || three || frame.scrollers().isEmpty()) {
            return drawn;
        }
        // Spaces are recomputed so that matrices and clips match the current time.
        spaces(clock.getAsLong());
        Set<String> seen = new HashSet<>();
        Set<String> shown = new HashSet<>();
        for (Frame.LayerFrame run : frame.layers()) {
            List<Object> refs = run.ops().refs();
            if (refs.isEmpty()) {
                continue;
            }
            boolean visible = runVisible(run);
            for (Object r : refs) {
                if (r instanceof ImageRef ref) {
                    seen.add(ref.key());
                    if (visible) {
                        shown.add(ref.key());
                    }
                }
            }
        }
        // Example: key a, placed only in clipped runs, is dropped; key b, placed in any visible
        // run, stays; key c, placed nowhere, also stays.
        Set<String> out = new HashSet<>();
        for (String k : drawn) {
            if (shown.contains(k) || !seen.contains(k)) {
                out.add(k);
            }
        }
        return out;
    }

    /** Is this run's transformed box inside its scroller's clips. */
    private boolean runVisible(Frame.LayerFrame run) {
        // Runs without a scroller are always visible; otherwise the run's rect is mapped through
        // the scroller's accumulated matrix and tested against its clips.
        int s = run.scroller();
        if (s < 0 || s >= frame.scrollers().size()) {
            return true;
        }
        float[] b = Transforms.bounds(mat(s), run.x(), run.y(), run.w(), run.h());
        return clipsOf.meets(s, b);
    }

    /**
     * Hit-tests through this frame's space inverses.
     *
     * @return the box under {@code (x, y)}, or null
     */
    HitTree.HitBox hitAt(float x, float y) {
        if (frame == null) {
            return null;
        }
        spaces(clock.getAsLong());
        HitTree.HitBox[] found = {null};
        // The visitor stores the box it is given and returns true, which ends walkViews at that
        // view.
        walkViews(x, y, (b, lx, ly) -> {
            found[0] = b;
            return true;
        });
        return found[0];
    }

    /** Walks the views topmost first; tooltips and ghosts take no hits. */
    private void walkViews(float x, float y, HitTree.Visit visit) {
        List<Frame.ViewLayer> views = frame.views();
        for (int v = views.size() - 1; v >= 0; v--) {
            Frame.ViewLayer view = views.get(v);
            if (view.kind() == Open.Kind.TOOLTIP || view.kind() == Open.Kind.GHOST) {
                continue;
            }
            // Culling is passed only on 3D frames; true means the visitor stopped the walk.
            if (frame.hits().walk(view.firstHit(), view.hits(), x, y, inverse,
                three ? culled : null, visit)) {
                return;
            }
            // modals and menus block everything below them
            if (view.kind() == Open.Kind.MODAL || view.kind() == Open.Kind.MENU) {
                return;
            }
        }
    }

    /** Every element containing the point, page root first; empty off the page. */
    List<ElementHit> elementsAt(float x, float y, float zoom) {
        // A frame without views, or a point outside the page rectangle, gives an empty list;
        // points on the edges count as on the page.
        if (frame == null || frame.views().isEmpty() || x < 0 || y < 0
            || x > frame.width() || y > frame.height()) {
            return List.of();
        }
        spaces(clock.getAsLong());
        // ElementHits collects every box the walk offers, with the own offsets and scrollOfBox, so
        // it can describe each element's scroll state.
        ElementHits found = new ElementHits(frame.hits(), ownX, ownY, this::scrollOfBox, zoom);
        walkViews(x, y, found);
        // The first view's first hit box is added as the page root.
        return found.withRoot(frame.views().get(0).firstHit());
    }

    /** The element whose scroller would take a scroll of this shape at the point, or null. */
    ElementHit scrollerAt(float x, float y, float dx, float dy, float zoom) {
        HitTree.HitBox hit = hitAt(x, y);
        // ScrollMotion picks the scroller under the hit that would take a delta of this shape; -1
        // when there is none.
        int s = hit == null ? -1 : scroll.target(frame, hit, dx, dy);
        int box = s < 0 ? -1 : frame.hits().scrollerBox(s);
        if (box < 0) {
            return null;
        }
        return new ElementHits(frame.hits(), ownX, ownY, this::scrollOfBox, zoom)
            .of(frame.hits().boxes().get(box));
    }

    /**
     * A scroller's offset with its bounds: {@code {x, y, minX, maxX, maxY}}. A null id asks for the root view's
     * scroller.
     */
    float[] scrollOf(String id) {
        if (frame == null) {
            return null;
        }
        if (id == null) {
            // The root scroller is whichever scroller owns the first view's first hit box; none
            // gives zeros.
            Integer root = frame.views().isEmpty() ? null
                : scroll.scrollerOfBox.get(frame.views().get(0).firstHit());
            return scrollOf(root == null ? -1 : root);
        }
        HitTree.HitBox b = byId(id);
        // An unknown id gives null, which differs from the zeros returned for a box that isn't in
        // any scroller.
        return b == null ? null : scrollOf(b.scroller());
    }

    /** Offset and bounds for a scroller index; zeros for none. */
    private float[] scrollOf(int s) {
        // A negative index means unscrolled, so all five entries are zero.
        if (s < 0) {
            return new float[5];
        }
        Frame.Scroller sc = frame.scrollers().get(s);
        // A live offset takes precedence over the recorded scroll; keyless scrollers always report
        // the recorded scroll.
        float[] o = sc.key() == null ? null : scroll.offsets.get(sc.key());
        // maxY is content height minus box height, never below zero: content 300 in a box 200 high
        // gives 100.
        return new float[] {
            o == null ? sc.scrollX() : o[0], o == null ? sc.scrollY() : o[1],
            sc.minX(), sc.maxX(), Math.max(0, sc.contentHeight() - sc.h()),
        };
    }

    /** As {@link #scrollOf(int)}, by box. */
    private float[] scrollOfBox(int box) {
        Integer s = scroll.scrollerOfBox.get(box);
        return s == null ? null : scrollOf(s);
    }

    /** The CSS cursor keyword at this point. */
    String cursor(float x, float y) {
        HitTree.HitBox b = hitAt(x, y);
        return b == null ? "default" : frame.hits().cursorAt(b);
    }

    private HitTree.HitBox byId(String id) {
        if (frame == null) {
            return null;
        }
        for (HitTree.HitBox b : frame.hits().boxes()) {
            // Boxes whose key Recorder.framed accepts are passed over; the first other box with a
            // matching id wins.
            if (id.equals(b.id()) && !Recorder.framed(b.key())) {
                return b;
            }
        }
        return null;
    }

    /** A hit box's layout box moved to page space through its scroll offsets. */
    private float[] placed(HitTree.HitBox b) {
        // Spaces run first so the page position reflects current offsets; the width and height
        // stay the layout size and are not transformed.
        spaces(clock.getAsLong());
        float[] at = frame.hits().onPage(b, ownX, ownY);
        return new float[] {at[0], at[1], b.w(), b.h()};
    }

    float[] elementBox(String id) {
        HitTree.HitBox b = frame == null ? null : byId(id);
        return b == null ? null : placed(b);
    }

    /** An element's box cut to the page and its scroller's clips; null when nothing of it is shown. */
    float[] shownBox(String id) {
        HitTree.HitBox b = frame == null ? null : byId(id);
        if (b == null) {
            return null;
        }
        float[] r = placed(b);
        // Cut to the page and kept as edges {x0, y0, x1, y1} until the end.
        float[] cut = {Math.max(r[0], 0), Math.max(r[1], 0),
            Math.min(r[0] + r[2], frame.width()), Math.min(r[1] + r[3], frame.height())};
        if (b.scroller() >= 0 && b.scroller() < frame.scrollers().size()) {
            // The scroller's clips narrow the edge rect in place.
            clipsOf.cut(b.scroller(), cut);
        }
        // Edges that touch (zero width or height) still count as shown; only inverted edges mean
        // nothing is left.
        if (cut[0] > cut[2] || cut[1] > cut[3]) {
            return null;
        }
        return new float[] {cut[0], cut[1], cut[2] - cut[0], cut[3] - cut[1]};
    }

    /**
     * Computes every space in one ordered pass: the scroll, sticky or marquee offset, the transform, the
     * accumulated matrix and its inverse, the opacities and the clips.
     */
    private void spaces(long now) {
        // Scrollers must be listed parents before children, since each one reads its parent's
        // totals, matrix, opacity and homography from earlier in the same pass.
        List<Frame.Scroller> list = frame.scrollers();
        int n = list.size();
        // These arrays only grow; entries beyond n keep values from larger frames.
        if (ownX.length < n) {
            ownX = new float[n];
            ownY = new float[n];
            totalX = new float[n];
            totalY = new float[n];
        }
        clipsOf.size(n);
        if (mats.length < n * 6) {
            mats = new float[n * 6];
            inverse = new float[n * 6];
            alphas = new float[n];
            owns = new float[n];
        }
        for (int i = 0; i < n; i++) {
            Frame.Scroller s = list.get(i);
            float ox = 0, oy = 0;
            float[] o = scroll.offsets.get(s.key());
            // Indices beyond stuck count as not sticky.
            Frame.Sticky st = i < stuck.length ? stuck[i] : null;
            if (st != null) {
                // the sticky shift follows the scrolling ancestor plus every sticky scroller between
                float sx = st.over() < 0 ? 0 : ownX[st.over()];
                float sy = st.over() < 0 ? 0 : ownY[st.over()];
                // Walks from the parent up to the sticky slot's over scroller, adding the own
                // offsets of the sticky scrollers in between; an over of -1 walks all the way to
                // the root.
                for (int p = s.parent(); p >= 0 && p != st.over(); p = list.get(p).parent()) {
                    if (stuck[p] != null) {
                        sx += ownX[p];
                        sy += ownY[p];
                    }
                }
                // The shift is negated because the own matrix translates by minus the offset, so
                // the content moves by the shift itself.
                ox = -Frame.Sticky.shift(sx, st.loX(), st.spanX(), st.hiX(), st.backX());
                oy = -Frame.Sticky.shift(sy, st.loY(), st.spanY(), st.hiY(), st.backY());
            } else if (o != null) {
                ox = o[0];
                oy = o[1];
            } else {
                // a playing ticker is the scroller's offset
                Ticker tk = tickers.get(s.key());
                if (tk != null) {
                    // The marquee offset comes from the elapsed milliseconds and applies only
                    // along the marquee's direction.
                    float u = MarqueeMotion.offset(tk.box().spec(), tk.box().view(), tk.box().content(),
                        (now - tk.start()) / 1_000_000);
                    if (tk.box().spec().direction().horizontal()) {
                        ox = -u;
                    } else {
                        oy = -u;
                    }
                }
            }
            // Own offsets are what the scrollbars key on; totals add them up along the parent
            // chain.
            ownX[i] = ox;
            ownY[i] = oy;
            int p = s.parent();
            float px = p >= 0 ? totalX[p] : 0, py = p >= 0 ? totalY[p] : 0;
            totalX[i] = px + ox;
            totalY[i] = py + oy;
            // Default own space: a translation by minus the offset, so an offset of 30 moves the
            // content 30 to the left.
            float[] own = {1, 0, 0, 1, -ox, -oy};
            float alpha = 1;
            // a transform replaces the plain scroll translation
            Frame.Transform tx = i < spun.length ? spun[i] : null;
            if (tx != null) {
                // With a transform, own becomes its static matrix, or null when the track animates
                // the matrix and must be sampled.
                own = spunStatic[i];
                alpha = tx.opacity();
                if (tx.track() != null) {
                    sampled.clear();
                    // The track is sampled at now and given the scroll offsets.
                    tx.track().sample(now, scroll.offsets, sampled);
                    if (own == null) {
                        float[] m = tx.track().matrix(sampled);
                        own = m == null ? Transforms.IDENTITY : m;
                    }
                    // The sample may override the transform's static opacity.
                    alpha = sampled.opacity(alpha);
                }
            }
            float[] pm = p >= 0 ? mat(p) : Transforms.IDENTITY;
            if (three) {
                // On 3D frames space3 builds the matrix including the parents; on flat frames the
                // parent matrix is multiplied by the own one.
                own = space3(i, p, s, tx, ox, oy);
            } else {
                own = Transforms.multiply(pm, own);
            }
            System.arraycopy(own, 0, mats, i * 6, 6);
            // a singular space gets a NaN inverse, so nothing hits through it
            float[] inv = Transforms.invert(own);
            System.arraycopy(inv == null ? new float[] {0, 0, 0, 0, Float.NaN, Float.NaN} : inv,
                0, inverse, i * 6, 6);
            owns[i] = alpha;
            // Example: a parent alpha of 0.5 and an own alpha of 0.4 fold to 0.2.
            alphas[i] = (p >= 0 ? alphas[p] : 1.f) * alpha;
            // On 3D frames only, a parent with a homography is passed to the clip step as opaque.
            boolean opaque = three && p >= 0 && p < homs.length && homs[p] != null;
            clipsOf.space(i, p, s, pm, three, opaque);
        }
    }

    /** Scroller {@code s}'s accumulated matrix — the six entries at {@code mats[s*6..]}. */
    private float[] mat(int s) {
        // Returns a fresh copy, so callers may keep or change it without touching mats.
        return Arrays.copyOfRange(mats, s * 6, s * 6 + 6);
    }

    /**
     * Space i's 3D product: accumulates the 4x4 matrix, the plane, depth, backface culling and homography, and
     * returns the 2D matrix stored in {@code mats}.
     */
    private float[] space3(int i, int p, Frame.Scroller s, Frame.Transform tx, float ox, float oy) {
        // Reads sampled as spaces left it for this scroller, so it must run right after that
        // sampling.
        float[] own;
        if (tx == null) {
            // Without a transform the own matrix is a plain 4x4 shift by minus the offset.
            own = Transforms.shift4(-ox, -oy);
        } else if (tx.track() != null && tx.track().transforms()) {
            own = tx.track().matrix4(sampled);
        } else {
            // The static 4x4 matrix is computed once and kept for the rest of the frame.
            if (static4[i] == null) {
                static4[i] = tx.ref().matrix4(Map.of());
            }
            own = static4[i];
        }
        Transforms.Depth d = tx == null ? Transforms.Depth.NONE : tx.ref().depth();
        float[] up = p >= 0 ? acc4[p] : Transforms.IDENTITY4;
        // A space that doesn't join its parent's context flattens the parent's matrix first; a
        // space that joins multiplies through it unchanged.
        acc4[i] = Transforms.multiply4(d.joins() ? up : Transforms.flat4(up), own);
        // deep4 stays relative to the 3D context and starts again at own when the space doesn't
        // join it.
        deep4[i] = d.joins() && p >= 0 ? Transforms.multiply4(deep4[p], own) : own;
        // A transformed space that joins or preserves 3D starts its own plane; every other space
        // inherits its parent's plane, and the root has -1.
        planes[i] = tx != null && (d.joins() || d.preserves()) ? i : (p >= 0 ? planes[p] : -1);
        // Depth is measured at the scroller's center; a box with x 10 and w 100 is measured at x
        // 60.
        depths[i] = Transforms.depth(deep4[i], s.x() + s.w() / 2f, s.y() + s.h() / 2f);
        // A space is culled when backfaces are hidden and it faces away, or when its parent is
        // culled and it doesn't join the parent's context.
        culled[i] = d.hidden() && Transforms.backFacing(deep4[i]) || p >= 0 && culled[p] && !d.joins();
        homs[i] = Transforms.homography(acc4[i]);
        if (homs[i] == null && acc4[i][15] <= 1e-6f) {
            culled[i] = true; // no homography and no positive w: nothing to show
        }
        // The homography is fitted to the scroller's box; when fitting fails, the affine part of
        // acc4 is used.
        float[] fit = homs[i] == null ? null : Transforms.fit(homs[i], s.x(), s.y(), s.w(), s.h());
        return fit != null ? fit : Transforms.affine(acc4[i]);
    }

    /** A homography moved by the view offset and scaled to device pixels. */
    static float[] device(float[] h, float vx, float vy, float s) {
        // Maps device-pixel input to device-pixel output: the input is divided by s, the view
        // offset is added after projection through the bottom row, and the result is multiplied by
        // s.
        return new float[] {h[0] + vx * h[6], h[1] + vx * h[7], (h[2] + vx * h[8]) * s,
            h[3] + vy * h[6], h[4] + vy * h[7], (h[5] + vy * h[8]) * s,
            h[6] / s, h[7] / s, h[8]};
    }

    /**
     * The order a view's runs paint in: tree order, except that each 3D context without effect groups sorts its
     * runs back to front by plane depth.
     */
    private int[] backToFront(int first, int last) {
        // Starts from tree order and sorts in place only those parts of 3D contexts that hold at
        // least two of this view's runs and no group start; runs outside any context keep their
        // place.
        int[] out = new int[last - first];
        for (int i = 0; i < out.length; i++) {
            out[i] = first + i;
        }
        float[] keys = new float[out.length];
        List<Frame.LayerFrame> runs = frame.layers();
        for (Frame.Context3d c : contexts) {
            int a = Math.max(c.layer(), first), b = Math.min(c.end(), last);
            if (b - a < 2 || grouped(a, b)) {
                continue;
            }
            for (int i = a - first; i < b - first; i++) {
                int sp = runs.get(out[i]).scroller();
                // Runs whose scroller has no plane sort with key 0.
                int pl = sp >= 0 && sp < planes.length ? planes[sp] : -1;
                keys[i] = pl >= 0 ? depths[pl] : 0;
            }
            Transforms.backToFront(out, keys, a - first, b - first);
        }
        return out;
    }

    /** Does an effect group start inside runs {@code [a, b)}. */
    private boolean grouped(int a, int b) {
        for (Frame.Effect e : groups) {
            if (e.layer() >= a && e.layer() < b) {
                return true;
            }
        }
        return false;
    }

    /** Places a draw in space {@code s} at the view offset, with the current fade and divide. */
    private void placeIn(int s, float vx, float vy, float originX, float originY, float scale) {
        placeIn(s, vx, vy, originX, originY, scale, fade, divide);
    }

    /**
     * Places a draw in space {@code s}: opacity, device offsets, the matrix for non-translating spaces (and the
     * homography in 3D), then the space's clip.
     */
    private void placeIn(int s, float vx, float vy, float originX, float originY, float scale,
                         float fade, float divide) {
        // Opacity is the space's folded alpha times fade divided by divide; alpha 0.8, fade 0.5
        // and divide 0.5 give 0.8.
        place.opacity = (s >= 0 ? alphas[s] : 1.f) * fade / divide;
        // Fields from the previous placement are cleared; placeRun sets runW and runH afterwards.
        place.matrix = null;
        place.matrix3 = null;
        place.runW = 0;
        place.runH = 0;
        float[] hom = three && s >= 0 && s < homs.length ? homs[s] : null;
        // Unscrolled draws and pure-translation 2D spaces get whole device-pixel offsets; scaled,
        // rotated or projected spaces get the matrix path.
        if (s < 0 || hom == null && Transforms.translation(mat(s))) {
            // a pure translation: whole device pixel offsets
            float px = (float) Math.floor(originX * scale), py = (float) Math.floor(originY * scale);
            // tx and ty are minus the matrix translation, so vx - tx adds the space's translation
            // to the view offset.
            float tx = s >= 0 ? -mats[s * 6 + 4] : 0, ty = s >= 0 ? -mats[s * 6 + 5] : 0;
            // Example: scale 2, originX 10.3, vx 0 and translation -5 give tx 5 and dx =
            // floor(20.6) + round(-10) = 10.
            place.dx = px + Math.round((vx - tx) * scale);
            place.dy = py + Math.round((vy - ty) * scale);
            // opsDx is the same offset without the origin, for coordinates that already include
            // it, such as boxOf's effect cut.
            place.opsDx = Math.round((vx - tx) * scale);
            place.opsDy = Math.round((vy - ty) * scale);
        } else {
            int k = s * 6;
            place.dx = (float) Math.floor(originX * scale);
            place.dy = (float) Math.floor(originY * scale);
            place.opsDx = 0;
            place.opsDy = 0;
            // The view offset is added to the translation and the translation is scaled to device
            // pixels; the linear part is left unscaled.
            place.matrix = new float[] {mats[k], mats[k + 1], mats[k + 2], mats[k + 3],
                (mats[k + 4] + vx) * scale, (mats[k + 5] + vy) * scale};
            if (hom != null) {
                place.matrix3 = device(hom, vx, vy, scale);
            }
        }
        // A clipW of -1 marks no clip.
        if (s < 0) {
            place.clipW = -1;
            place.shapes = null;
        } else {
            clipsOf.place(place, s, vx, vy, scale);
        }
    }

    /** Composites the whole document into the backend; with {@code tiles} the cached path blits ready tiles. */
    void composite(RasterBackend backend, Tiles tiles, Slots slots) {
        composite(backend, tiles, slots, 0, 0, false);
    }

    /**
     * Composites the document offset by {@code (offX, offY)}. A paged composite leaves begin, end, the surface
     * and the scrollbars to the caller.
     */
    void composite(RasterBackend backend, Tiles tiles, Slots slots, float offX, float offY, boolean paged) {
        if (frame == null) {
            return;
        }
        // Glyph misses while recording go to the host so it can stream the glyphs.
        canvas.missing = slots::needGlyphs;
        drawing = backend;
        videoSlots = 0;
        effectCounts.frame();
        // The clock times animation, while wall time decides which toasts and tooltips show.
        long now = clock.getAsLong(), wall = System.nanoTime();
        float scale = frame.scale();
        // Spaces run first, since every placement below reads the matrices, alphas, clips and 3D
        // arrays it fills.
        spaces(now);
        nextGroup = 0;
        fade = 1;
        divide = 1;

        opened.clear();
        // Tiles are used only by a cached-mode backend with a tile store; stamp marks the tiles
        // seen in this composite.
        Tiles.Run[] kept = backend.mode() == RasterBackend.Mode.CACHED && tiles != null
            ? tiles.active() : null;
        int stamp = kept != null ? tiles.composing() : 0;
        if (!paged) {
            backend.begin(frame.deviceWidth(), frame.deviceHeight(), scale);
        }
        if (!paged) {
            backend.surface(this);
        }
        keeping = (backend.effects() & RasterBackend.KEEPS) != 0; // the backend keeps group layers
        // The keep inputs are scanned once per frame, by the first composite whose backend keeps
        // layers.
        if (keeping && !inputs.scanned) {
            scan();
        }
        // The whole-frame layer wraps every view, so a group that reads below it sees everything
        // drawn earlier.
        RasterBackend.Layer all = framed(backend, paged, scale);
        if (all != null) {
            backend.pushLayer(all);
        }
        // Backdrop logging is on only when layers are kept, a backdrop group exists and the
        // backend has the BACKDROP capability; paged composites use the NO_BASE base, and a framed
        // composite uses 0.
        drawn.begin(keeping && backdrops && (backend.effects() & RasterBackend.BACKDROP) != 0,
                paged ? RasterBackend.NO_BASE : all != null ? 0 : backend.frameBase(),
                frame.deviceWidth(), frame.deviceHeight());
        List<Frame.ViewLayer> views = frame.views();
        List<Frame.LayerFrame> runs = frame.layers();
        for (int v = 0; v < views.size(); v++) {
            Frame.ViewLayer view = views.get(v);
            if (hidden(view, wall)) {
                continue;
            }
            float vx = viewX(view, offX), vy = viewY(view, offY);
            // the scrim goes below the view's content, over the whole page
            if (Colors.alpha(view.scrim()) != 0) {
                drawScrim(backend, view, v, scale);
            }
            int last = Math.min(view.firstRun() + view.runs(), runs.size());
            // Groups that start before this view's runs belong to earlier or hidden views and are
            // skipped.
            while (nextGroup < groups.length && groups[nextGroup].layer() < view.firstRun()) {
                nextGroup++;
            }
            // Only 3D frames with contexts reorder runs; drawOrder maps a step's offset within the
            // view to a run index.
            int[] drawOrder = three && contexts.length > 0 ? backToFront(view.firstRun(), last) : null;
            // Bars are planned for the whole view before any run draws, because barsAt reads the
            // plan as the steps go by.
            planBars(view, last, drawOrder);
            for (int step = view.firstRun(); step < last; step++) {
                int to;
                // groupsAt closes and opens the groups at this step; a result past step means a
                // kept layer was reused and its runs are skipped.
                if (groups.length > 0 && (to = groupsAt(backend, step, last, vx, vy, scale, now, drawOrder,
                        view.firstRun())) > step) {
                    // a reused group layer stands in for its runs
                    deferBars(step, to);
                    // step is set one short because the loop increments it.
                    step = to - 1;
                    continue;
                }
                int r = drawOrder == null ? step : drawOrder[step - view.firstRun()];
                Frame.LayerFrame run = runs.get(r);
                // A culled run draws nothing but still gives its scroller's bars their turn.
                if (three && run.scroller() >= 0 && run.scroller() < culled.length
                    && culled[run.scroller()]) {
                    if (!paged) {
                        barsAt(backend, v, vx, vy, scale, step);
                    }
                    continue;
                }
                drawRun(backend, tiles, kept, stamp, slots, run, r, v, vx, vy, scale, now);
                if (!paged) {
                    barsAt(backend, v, vx, vy, scale, step);
                }
            }
            if (groups.length > 0) {
                // Groups still pending at the view's end are handled, then everything left open is
                // closed, so no group stays open across two views.
                groupsAt(backend, last, last, vx, vy, scale, now, drawOrder, view.firstRun());
                while (!opened.isEmpty()) {
                    closeGroup(backend);
                }
            }
            if (!paged) {
                // Bars planned at -1, including those moved out of groups, draw over the view's
                // content.
                scrollbars(backend, v, vx, vy, scale, -1);
            }
        }
        if (all != null) {
            backend.popLayer(all);
        }
        if (!paged) {
            backend.end();
        }
    }

    private boolean hidden(Frame.ViewLayer view, long wall) {
        // A toast past its expiry is hidden and queued for closing; an expiry of 0 means it never
        // expires.
        if (view.kind() == Open.Kind.TOAST && view.expiresAtNanos() != 0 && wall >= view.expiresAtNanos()) {
            expired.add(view.id());
            return true;
        }
        // a tooltip shows only after its delay and while the pointer is on the page
        return view.kind() == Open.Kind.TOOLTIP && (wall < view.showAfterNanos() || pointerX < 0);
    }

    private float viewX(Frame.ViewLayer view, float offX) {
        // a ghost follows the pointer
        if (view.kind() == Open.Kind.GHOST) {
            // A ghost sits at the pointer plus its own x; its layout x is not subtracted.
            return pointerX + view.x();
        }
        if (!view.followsPointer()) {
            return offX;
        }
        // Example: on a page 800 wide with a view 200 wide, a pointer at 700 clamps to 600; the
        // layout x is subtracted so the view's content lands there.
        return Math.max(0, Math.min(pointerX + 8, frame.width() - view.w())) - view.x();
    }

    private float viewY(Frame.ViewLayer view, float offY) {
        if (view.kind() == Open.Kind.GHOST) {
            return pointerY + view.y();
        }
        if (!view.followsPointer()) {
            return offY;
        }
        // Placed 12 below the pointer, or flipped to 4 above it.
        float y = pointerY + 12;
        if (y + view.h() > frame.height()) {
            y = Math.max(0, pointerY - view.h() - 4); // flip above when it would leave the window
        }
        return y - view.y();
    }

    /**
     * The scrim covers the page from its origin, drawn unscrolled (space -1) without the view
     * offset; it is recorded once per frame and reused after that.
     */
    private void drawScrim(RasterBackend backend, Frame.ViewLayer view, int v, float scale) {
        if (ownOps[v] == null) {
            canvas.begin(scale);
            canvas.fillRoundRect(0, 0, frame.width(), frame.height(), view.scrimRadius(), view.scrim());
            keep(backend, v, scale);
        }
        drawKept(backend, v, -1, 0, 0, scale);
        // Logged as covering the whole device frame, for backdrop reads.
        drawn.own(ownOps[v], place, 0, 0, frame.deviceWidth(), frame.deviceHeight());
    }

    /** Draws one run — tweened, from tiles or from its ops — then its live slots. */
    private void drawRun(RasterBackend backend, Tiles tiles, Tiles.Run[] kept, int stamp, Slots slots,
            Frame.LayerFrame run, int r, int v, float vx, float vy, float scale, long now) {
        placeRun(run, vx, vy, scale, fade, divide, filtering(run.scroller()));
        // The run is logged with its version, device size and, when layers are kept, its epoch;
        // the returned handle is marked live below when the content drawn differs from the run's
        // recorded ops.
        int logged = drawn.run(run.version(), place.runW, place.runH, keeping ? inputs.runEpoch[r] : 0L, place);
        if (runTweens[r] != null) {
            // a tweened run is copied with its current values every frame
            drawn.live(logged);
            canvas.begin(scale);
            // Tween keys in the ops are replaced by their values at now; the copy is tessellated
            // again every frame for quad backends.
            canvas.copy(run.ops(), key -> tweens.get(key).value(now));
            OpChunk ops = canvas.build();
            drawOps(backend, ops,
                backend.quads() ? tessellator.tessellate(ops, scale, run.x(), run.y(), frame.atlasSeq()) : null,
                run, scale);
        } else if (kept != null) {
            // Runs beyond the tile table draw from ops.
            if (!drawTiles(backend, tiles, r < kept.length ? kept[r] : null, run, scale, stamp)) {
                // A missing tile leaves the run incomplete on screen, so every open group is
                // marked partial (and won't be kept) and the run is logged live.
                partial();
                drawn.live(logged);
            }
        } else {
            drawOps(backend, run.ops(), run.quads(), run, scale);
        }
        // Live slots draw after the run, in the same space, so they sit over its content.
        Frame.Slot[] own = runSlots[r];
        if (own != null) {
            canvas.begin(scale);
            for (Frame.Slot slot : own) {
                slot(slot, v, now, slots);
            }
            // When nothing was recorded, for example a caret in its off phase or dropped text, the
            // draw and log are skipped.
            if (canvas.size() > 0) {
                drawOwn(backend, run.scroller(), vx, vy, scale);
                drawn.slots(own, place, scale);
            }
        }
    }

    /** Does some blending or backdrop group read the frame below it, outside any enclosing layered group. */
    private static boolean readsFrame(Frame.Effect[] groups) {
        // A blending or backdrop group reads the frame below it unless an earlier, shallower group
        // that covers its whole run range composites through its own layer. Example: a multiply
        // group at depth 1 inside an opacity-0.5 group at depth 0 over the same runs reads nothing
        // below.
        for (int i = 0; i < groups.length; i++) {
            Frame.Effect g = groups[i];
            if (g.blend() != Effects.Blend.NORMAL || !g.backdrop().isEmpty()) {
                boolean inside = false;
                for (int j = 0; j < i && !inside; j++) {
                    Frame.Effect h = groups[j];
                    inside = h.layer() <= g.layer() && g.end() <= h.end() && h.depth() < g.depth() && layered(h);
                }
                if (!inside) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean backdrops(Frame.Effect[] groups) {
        for (Frame.Effect e : groups) {
            if (!e.backdrop().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Does this group composite through its own layer. */
    private static boolean layered(Frame.Effect h) {
        // Any effect that needs compositing of its own (isolation, blending, translucency, filter,
        // backdrop, clip or mask) gives the group a layer.
        return h.isolate() || h.blend() != Effects.Blend.NORMAL || h.opacity() < 1.f || !h.filter().isEmpty()
            || !h.backdrop().isEmpty() || masked(h);
    }

    /** The whole-frame layer, when a group reads below itself and the backend supports it. */
    private RasterBackend.Layer framed(RasterBackend backend, boolean paged, float scale) {
        // Only unpaged composites on backends with the FRAME_UNREADABLE capability get the whole-frame layer.
        if (!paged && readsBelow && (backend.effects() & RasterBackend.FRAME_UNREADABLE) != 0) {
            whole.w = frame.deviceWidth();
            whole.h = frame.deviceHeight();
            return whole;
        }
        return null;
    }

    /**
     * Blits the run's ready tiles and redraws the missing ones from ops.
     *
     * @return false when some shown tile was missing
     */
    private boolean drawTiles(RasterBackend backend, Tiles tiles, Tiles.Run run, Frame.LayerFrame layer, float scale,
            int stamp) {
        // Without tiles for this run, or under a matrix placement (tiles are blitted by pixel
        // offsets only), the run draws from ops and counts as complete.
        if (run == null || place.matrix != null) {
            drawOps(backend, layer.ops(), layer.quads(), layer, scale);
            return true;
        }
        // When no tile is on screen, nothing is drawn and the run still counts as complete.
        if (!shownTiles(run, scale)) {
            return true;
        }
        int c0 = shown[0], r0 = shown[1], c1 = shown[2], r1 = shown[3];
        // under a shaped clip, any missing tile redraws the whole run from ops
        if (place.clipped() && place.shapes != null && !allReady(run)) {
            // Each missing tile is still reported to the tile store.
            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    if (!ready(run.at(c, r))) {
                        tiles.missed(run, c, r);
                    }
                }
            }
            drawOps(backend, layer.ops(), layer.quads(), layer, scale);
            return false;
        }
        // Each tile is blitted at its offset from the run's origin; dx and dy are restored after
        // every blit for the next tile.
        boolean complete = true;
        float dx = place.dx, dy = place.dy;
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                Tiles.Tile t = run.at(c, r);
                if (ready(t)) {
                    t.seen = stamp;
                    // A tile with contents 0 blits nothing; contents 1 is blitted as opaque.
                    if (t.contents != RasterBackend.EMPTY) {
                        place.dx = dx + (t.x - run.x);
                        place.dy = dy + (t.y - run.y);
                        place.opaque = t.contents == RasterBackend.OPAQUE;
                        backend.blit(t.texture.handle(), t.w, t.h, place);
                        place.opaque = false;
                        place.dx = dx;
                        place.dy = dy;
                    }
                } else {
                    tiles.missed(run, c, r);
                    complete = false;
                    // A missing tile redraws from ops clipped to its rect; edge tiles shrink to
                    // what remains of the run: run width 300, tile width 128 and column 2 give 44.
                    drawCut(backend, layer, scale, dx + c * run.tw, dy + r * run.th,
                        Math.min(run.tw, run.w - c * run.tw), Math.min(run.th, run.h - r * run.th));
                }
            }
        }
        return complete;
    }

    /** Marks every open group as partly drawn. */
    private void partial() {
        for (Opened o : opened) {
            o.partial = true;
        }
    }

    /** Drops the bars planned inside steps {@code [from, to)}. */
    private void deferBars(int from, int to) {
        for (int i = 0; i < frame.scrollers().size(); i++) {
            if (barStep[i] >= from && barStep[i] < to) {
                barStep[i] = -1;
            }
        }
    }

    /** Places a run; {@code unclipped} drops its clip (an enclosing filter layer clips instead). */
    private void placeRun(Frame.LayerFrame run, float vx, float vy, float scale, float fade, float divide,
            boolean unclipped) {
        placeIn(run.scroller(), vx, vy, run.x(), run.y(), scale, fade, divide);
        if (unclipped) {
            place.clipW = -1;
            place.shapes = null;
        }
        place.runW = deviceW(run, scale);
        place.runH = deviceH(run, scale);
    }

    private static boolean ready(Tiles.Tile t) {
        return t != null && t.ready();
    }

    private boolean allReady(Tiles.Run run) {
        for (int r = shown[1]; r <= shown[3]; r++) {
            for (int c = shown[0]; c <= shown[2]; c++) {
                if (!ready(run.at(c, r))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Computes the tile range shown on the frame into {@link #shown}; false when none is. */
    private boolean shownTiles(Tiles.Run run, float scale) {
        // Intersects the run's device rect with the frame and the rect clip, then converts the
        // result to tile indices relative to place.dx and place.dy.
        float x0 = Math.max(0, place.dx);
        float y0 = Math.max(0, place.dy);
        float x1 = Math.min(frame.deviceWidth(), place.dx + run.w);
        float y1 = Math.min(frame.deviceHeight(), place.dy + run.h);
        if (place.clipped()) {
            x0 = Math.max(x0, place.clipX);
            y0 = Math.max(y0, place.clipY);
            x1 = Math.min(x1, place.clipX + place.clipW);
            y1 = Math.min(y1, place.clipY + place.clipH);
        }
        if (x1 <= x0 || y1 <= y0) {
            return false;
        }
        shown[0] = Math.max(0, (int) Math.floor((x0 - place.dx) / run.tw));
        shown[1] = Math.max(0, (int) Math.floor((y0 - place.dy) / run.th));
        // The last column uses ceil(x1) - 1 so that an edge on a tile border doesn't take in the
        // next tile: x1 256 with tiles 128 wide gives column 1.
        shown[2] = Math.min(run.cols - 1, (int) Math.floor((Math.ceil(x1) - 1.0 - place.dx) / run.tw));
        shown[3] = Math.min(run.rows - 1, (int) Math.floor((Math.ceil(y1) - 1.0 - place.dy) / run.th));
        return shown[0] <= shown[2] && shown[1] <= shown[3];
    }

    /** The shown tile range: first column, first row, last column, last row. */
    private final int[] shown = new int[4];

    /** Draws the run's ops clipped to one tile's rect. */
    private void drawCut(RasterBackend backend, Frame.LayerFrame layer, float scale, float x, float y, int w, int h) {
        // The clip rect is saved, narrowed to the tile for the draw and restored afterwards, even
        // when nothing of the tile is left.
        float cx = place.clipX, cy = place.clipY, cw = place.clipW, ch = place.clipH;
        float x0 = x, y0 = y, x1 = x + w, y1 = y + h;
        if (place.clipped()) {
            x0 = Math.max(x0, cx);
            y0 = Math.max(y0, cy);
            x1 = Math.min(x1, cx + cw);
            y1 = Math.min(y1, cy + ch);
        }
        if (x1 > x0 && y1 > y0) {
            place.clipX = x0;
            place.clipY = y0;
            place.clipW = x1 - x0;
            place.clipH = y1 - y0;
            drawOps(backend, layer.ops(), layer.quads(), layer, scale);
        }
        place.clipX = cx;
        place.clipY = cy;
        place.clipW = cw;
        place.clipH = ch;
    }

    /** Draws ops; a translucent multi-op run is staged in a layer so its overlaps fade as one. */
    private void drawOps(RasterBackend backend, OpChunk ops, QuadBuffer quads, Frame.LayerFrame run, float scale) {
        if (ops.isEmpty()) {
            return;
        }
        // Written as !(opacity >= 1) so that a NaN opacity also takes the layer path; a run with a
        // single op, or a backend with no effects, draws with the opacity directly.
        if (!(place.opacity >= 1) && backend.effects() != 0 && ops.size() >= 2) {
            // The layer covers the run's device rect after the placement's cut, limited to the
            // frame.
            int[] d = place.cut(new int[] {0, 0, deviceW(run, scale), deviceH(run, scale)});
            int x0 = Math.max(d[0], 0), y0 = Math.max(d[1], 0);
            int x1 = Math.min(d[0] + d[2], frame.deviceWidth()), y1 = Math.min(d[1] + d[3], frame.deviceHeight());
            if (x1 > x0 && y1 > y0) {
                RasterBackend.Layer layer = new RasterBackend.Layer();
                layer.place.set(place);
                layer.x = x0;
                layer.y = y0;
                layer.w = x1 - x0;
                layer.h = y1 - y0;
                layer.box = new int[] {x0, y0, layer.w, layer.h};
                layer.radii = new float[4];
                layer.opacity = place.opacity;
                effectCounts.add(layer);
                backend.pushLayer(layer);
                // Inside the layer the ops draw at full opacity and the layer applies the opacity
                // once; place.opacity is restored afterwards.
                place.opacity = 1;
                backend.draw(ops, quads, place);
                place.opacity = layer.opacity;
                backend.popLayer(layer);
            }
            // A run cut off the frame draws nothing.
            return;
        }
        backend.draw(ops, quads, place);
    }

    /**
     * Closes the groups that end at step {@code r} and opens those that start there.
     *
     * @return {@code r}, or the step after a reused group layer
     */
    private int groupsAt(RasterBackend backend, int r, int last, float vx, float vy, float scale,
            long now, int[] order, int first) {
        while (true) {
            // The next group becomes eligible once its first run is at or before r; at the view's
            // end only a group that ends there too, since one running on starts the next view.
            Frame.Effect next = nextGroup < groups.length && groups[nextGroup].layer() <= r
                && (r < last || groups[nextGroup].end() <= last) ? groups[nextGroup] : null;
            Opened top = opened.peek();
            if (top != null && closes(top.e(), next, r)) {
                closeGroup(backend);
                continue; // inner groups close before an outer one opens
            }
            if (next == null) {
                return r;
            }
            // nextGroup advances before opening, so a reused layer's nextAfter can move it
            // further.
            int to = openGroup(backend, nextGroup++, r, last, vx, vy, scale, now, order, first);
            if (to > r) {
                return to;
            }
        }
    }

    /** A group closes when its range ends, unless the next group nests deeper. */
    private static boolean closes(Frame.Effect top, Frame.Effect next, int r) {
        // Example: a group ending at 5 stays open at step 5 when the next group there nests
        // deeper, and closes first when that group is at the same or a shallower depth.
        return top.end() <= r && (next == null || top.depth() >= next.depth());
    }

    /** Maps a group's effect steps through its placement's matrix (the local slope for a homography). */
    private List<Effects.Step> mapped(List<Effects.Step> in, Frame.Effect e, int bx, int by, float scale) {
        // For a plain matrix, filter references scale by the square root of the determinant's
        // magnitude, so a 2x scale doubles them; then every step is mapped through the linear
        // part.
        List<Effects.Step> steps = in;
        if (place.matrix != null && place.matrix3 == null) {
            float[] m = place.matrix;
            steps = Effects.scaledReferences(steps, (float) Math.sqrt(Math.abs(m[0] * m[3] - m[1] * m[2])));
        }
        if (place.matrix != null) {
            float[] m = place.matrix;
            float a = m[0], b = m[1], c = m[2], d = m[3];
            float[] h = place.matrix3;
            if (h != null) {
                // the homography's derivative at the box center
                float px = bx + place.dx + (float) Math.ceil(e.w() * scale) / 2,
                    py = by + place.dy + (float) Math.ceil(e.h() * scale) / 2;
                float w = h[6] * px + h[7] * py + h[8];
                // When w is not positive, the matrix's own linear part is kept instead of the
                // derivative.
                if (w > 0) {
                    float nx = h[0] * px + h[1] * py + h[2], ny = h[3] * px + h[4] * py + h[5];
                    // Quotient rule on nx / w: the derivatives with respect to px and py give a
                    // and c, and the same on ny / w gives b and d.
                    a = (h[0] * w - nx * h[6]) / (w * w); c = (h[1] * w - nx * h[7]) / (w * w);
                    b = (h[3] * w - ny * h[6]) / (w * w); d = (h[4] * w - ny * h[7]) / (w * w);
                }
            }
            steps = Effects.through(steps, a, b, c, d);
        }
        return steps;
    }

    /**
     * Opens one group: lays it out, keys it, pushes its layer.
     *
     * @return {@code r}, or the group's close step when the backend reuses its kept layer
     */
    private int openGroup(RasterBackend backend, int index, int r, int last, float vx, float vy, float scale,
                          long now, int[] order, int first) {
        // Filter spaces are collected before the push, so the new group's signature sees only the
        // filters around it.
        int nf = filterSpaces(filterSpaces);
        CompositeGroup g = laidOut(backend, index, vx, vy, scale, fade, divide, filterSpaces, nf);
        // The enclosing fade and divide are saved on the stack for closeGroup.
        opened.push(new Opened(groups[index], g.layer, fade, divide));
        // Example: a fade of 0.8 and a layerless group of opacity 0.5 give 0.4 inside; a zero
        // group forces 0.
        fade = g.zero ? 0 : fade * g.fadeBy;
        divide *= g.divideBy;
        RasterBackend.Layer layer = g.layer;
        // A group without a layer only changes fade and divide.
        if (layer == null) {
            return r;
        }
        // Keys are built only when the backend keeps layers; a null key means the layer is not
        // kept.
        layer.key = keeping ? key(g, index, r, last, vx, vy, scale, now, backend, order, first) : null;
        layer.held = g.held;
        // A backdrop layer reads below only when the draw log can give the region under its box.
        boolean reads = !layer.backdrop.isEmpty() && drawn.region(layer.box, region);
        if (!layer.backdrop.isEmpty()) {
            backdropKey(g, layer, reads, backend, scale);
        }
        // was holds the previous key when it differs and null when unchanged; the group stores the
        // new key for the next frame.
        layer.was = Objects.equals(g.lastKey, layer.key) ? null : g.lastKey;
        g.lastKey = layer.key;
        // The backend decides reuse from the key; a reused layer skips drawing its contents.
        layer.reuse = layer.key != null && backend.keeps(layer);
        effectCounts.add(layer);
        if (layer.reuse) {
            effectCounts.reused(layer);
        }
        backend.pushLayer(layer);
        drawn.push(layer);
        if (reads && !layer.reuse) {
            // A backdrop layer drawn fresh records what it read under its backdrop key.
            drawn.under(layer.backdropKey, region);
        }
        if (!layer.reuse) {
            return r;
        }
        // Reuse jumps past the nested groups and runs that the walk covered; the caller resumes at
        // closeStep.
        nextGroup = g.nextAfter;
        return g.closeStep;
    }

    /** Keys a backdrop group by what it reads below; a layer that can't prove its backdrop isn't kept. */
    private void backdropKey(CompositeGroup g, RasterBackend.Layer layer, boolean reads,
                             RasterBackend backend, float scale) {
        FxKeys.Key b = reads ? drawn.key(keys, layer, region, scale,
            backend.effects(), backend.mode().ordinal(), g.lastBackdrop) : null;
        layer.backdropKey = b;
        // Compared by identity, as the memo below is.
        layer.backdropWas = g.lastBackdrop == b ? null : g.lastBackdrop;
        g.lastBackdrop = b;
        if (!reads) {
            layer.key = null;
            return;
        }
        if (layer.key != null && b != null) {
            // the combined key is memoised while both halves are unchanged
            if (g.both == null || g.both.group() != layer.key || g.both.backdrop() != b) {
                g.both = new FxKeys.Both(layer.key, b);
            }
            // The layer's key becomes the pair of its group key and its backdrop key.
            layer.key = g.both;
        } else {
            layer.key = null;
        }
    }

    /** The group's layout, rebuilt only when its signature changed. */
    private CompositeGroup laidOut(RasterBackend backend, int index, float vx, float vy, float scale,
                                   float fade, float divide, int[] filters, int nf) {
        // Layout runs again only when the backend changes or the signature differs; either change
        // also clears walked, so the key is rebuilt.
        CompositeGroup g = laid[index];
        if (g == null) {
            g = laid[index] = new CompositeGroup();
        }
        int n = sign(backend, index, vx, vy, fade, divide, filters, nf);
        if (g.backend != backend || g.sign == null
            || !Arrays.equals(g.sign, 0, g.sign.length, signs, 0, n)) {
            g.sign = Arrays.copyOf(signs, n);
            g.backend = backend;
            g.walked = false;
            layout(g, backend, index, vx, vy, scale, fade, divide);
        }
        return g;
    }

    /** Writes the group's layout inputs into {@link #signs}; returns their count. */
    private int sign(RasterBackend backend, int index, float vx, float vy,
                     float fade, float divide, int[] filters, int nf) {
        int[] spaces = inputs.spaces[index];
        // Seven header values, then the filter spaces, then 13 per space (matrix 6, clip 5, two
        // opacities), plus 12 more per space on 3D frames.
        int n = 7 + nf + spaces.length * (three ? 25 : 13);
        if (signs.length < n) {
            // Grown to twice what is needed, so small increases don't reallocate every time.
            signs = new float[n * 2];
        }
        float[] s = signs;
        s[0] = vx;
        s[1] = vy;
        s[2] = fade;
        s[3] = divide;
        // Capabilities and mode are part of the signature, so switching backends lays the group
        // out again.
        s[4] = backend.effects();
        s[5] = backend.mode().ordinal();
        s[6] = nf;
        int k = 7;
        for (int i = 0; i < nf; i++) {
            s[k++] = filters[i];
        }
        for (int sp : spaces) {
            System.arraycopy(mats, sp * 6, s, k, 6);
            clipsOf.sign(sp, s, k + 6);
            s[k + 11] = alphas[sp];
            s[k + 12] = owns[sp];
            k += 13;
            if (three) {
                k = sign3(s, k, sp);
            }
        }
        return k;
    }

    /** A space's 3D inputs: whether it has a homography, the homography, its culling and its plane's depth. */
    private int sign3(float[] s, int k, int sp) {
        float[] h = sp < homs.length ? homs[sp] : null;
        s[k] = h == null ? 0 : 1; // keeps a missing homography apart from a zero one
        for (int i = 0; i < 9; i++) {
            s[k + 1 + i] = h == null ? 0 : h[i];
        }
        // Culling and plane depth complete the 3D part, so a change in culling or depth changes
        // the signature.
        s[k + 10] = sp < culled.length && culled[sp] ? 1 : 0;
        int pl = sp < planes.length ? planes[sp] : -1;
        s[k + 11] = pl >= 0 ? depths[pl] : 0;
        return k + 12;
    }

    /** The spaces of the open filtering groups. */
    private int filterSpaces(int[] out) {
        // Collected innermost first, the order of the opened deque.
        int n = 0;
        for (Opened o : opened) {
            if (filters(o.layer())) {
                out[n++] = o.e().scroller();
            }
        }
        return n;
    }

    /** Does this layer filter, in an untransformed placement. */
    private static boolean filters(RasterBackend.Layer l) {
        return l != null && !l.filter.isEmpty() && l.place.matrix == null;
    }

    /**
     * Lays out one group: decides whether it needs a layer at all, then sizes the layer to its runs, its box and
     * its filter outsets, and fills in filter, blend, backdrop and masks.
     */
    private void layout(CompositeGroup g, RasterBackend backend, int index, float vx, float vy, float scale,
                        float fade, float divide) {
        Frame.Effect e = groups[index];
        int caps = backend.effects();
        // Each effect needs its capability bit (1 filter, 2 blend or isolate, 4 mask, 8 backdrop);
        // on a backend without that bit the effect is left out.
        boolean filter = (caps & RasterBackend.FILTER) != 0 && !e.filter().isEmpty();
        boolean blend = (caps & RasterBackend.BLEND) != 0
            && (e.blend() != Effects.Blend.NORMAL || e.isolate());
        boolean mask = (caps & RasterBackend.MASK) != 0 && masked(e);
        boolean backdrop = (caps & RasterBackend.BACKDROP) != 0 && !e.backdrop().isEmpty();
        g.layer = null;
        g.fadeBy = 1;
        g.divideBy = 1;
        g.zero = false;
        // The space's own opacity counts only when the effect fades with it and names a valid
        // scroller.
        float own = e.fades() && e.scroller() >= 0 && e.scroller() < owns.length ? owns[e.scroller()] : 1.f;
        // Any translucency needs a layer when the backend has any capability at all.
        boolean grouped = caps != 0 && (e.opacity() < 1.f || own < 1.f);
        if (!(filter || blend || mask || backdrop || grouped)) {
            // no layer: the opacity fades the runs directly
            g.fadeBy = e.opacity();
            return;
        }
        // A layered group whose space is fully transparent draws nothing: zero forces fade 0
        // inside and no layer.
        if (own <= 0) {
            g.zero = true;
            return;
        }
        // Measures the runs without their clips when a filter applies.
        int[] bounds = runBounds(e, filter, vx, vy, scale);
        // Places the group's space at the origin; boxOf copies this placement into the layer.
        placeIn(e.scroller(), vx, vy, 0, 0, scale, fade, divide);
        RasterBackend.Layer layer = new RasterBackend.Layer();
        boxOf(layer, e, backdrop, scale);
        // The bounds grow to include the effect's own box, so a group whose runs are all cut still
        // gets its box.
        bounds[0] = Math.min(bounds[0], layer.box[0]);
        bounds[1] = Math.min(bounds[1], layer.box[1]);
        bounds[2] = Math.max(bounds[2], layer.box[0] + layer.box[2]);
        bounds[3] = Math.max(bounds[3], layer.box[1] + layer.box[3]);
        int bx = (int) Math.floor(e.x() * scale), by = (int) Math.floor(e.y() * scale);
        List<Effects.Step> steps = filter ? mapped(Effects.scaled(e.filter(), scale), e, bx, by, scale) : List.of();
        // When nothing is left after the limits, the group draws nothing.
        if (!grow(layer, bounds, steps, scale)) {
            g.zero = true;
            return;
        }
        // Example: opacity 0.5 in a space whose own opacity is 0.8 gives a layer opacity of 0.4.
        layer.opacity = e.opacity() * own;
        layer.blend = blend ? e.blend() : Effects.Blend.NORMAL;
        stepsOf(layer, e, steps, backdrop ? mapped(Effects.scaled(e.backdrop(), scale), e, bx, by, scale) : List.of(), bx, by, scale);
        if (backdrop) {
            backdropClips(backend, layer, e, index, scale);
        }
        if (mask) {
            masksOf(backend, layer, e, index, scale);
        }
        g.layer = layer;
        // the space's own opacity moves into the layer; divide it back out of the runs inside
        if (own < 1.f) {
            g.divideBy = own;
        }
    }

    /** The group layer's residency key, or null while anything inside is live or tweening. */
    private Object key(CompositeGroup g, int index, int r0, int last, float vx, float vy, float scale,
                       long now, RasterBackend backend, int[] order, int first) {
        // The walk runs again when the layout changed, or when a picture changed since a walk that
        // saw pictures.
        if (!g.walked || g.pictures && g.walkedAt != pictureClock) {
            walk(g, index, r0, last, vx, vy, scale, backend, order, first);
        }
        if (g.key == null) {
            return null;
        }
        // A running tween inside stops keeping for this frame only; the walked key stays for later
        // frames.
        for (int i = 0; i < g.tweens; i++) {
            if (running(g.tweened[i], now)) {
                return null;
            }
        }
        return g.key;
    }

    /**
     * Walks the group's nested groups and runs the way composite would, building its key from their layouts,
     * placements and epochs. Leaves the key null when a nested group or run is live.
     */
    private void walk(CompositeGroup g, int index, int r0, int last, float vx, float vy, float scale,
                      RasterBackend backend, int[] order, int first) {
        // Follows groupsAt and the run loop without drawing: nested groups are laid out with their
        // own fade and divide, runs are placed as composite places them, and each adds to the key
        // builder.
        g.walked = true;
        g.walkedAt = pictureClock;
        g.key = null;
        g.held = null;
        g.tweens = 0;
        // Quads held by a walk that ended early are cleared so they aren't carried into this one.
        Arrays.fill(walkHeld, 0, heldCount, null);
        heldCount = 0;
        g.pictures = inputs.hasPictures(true, index);
        // A live group never gets a key.
        if (inputs.liveGroup[index]) {
            return;
        }
        // Run placements are keyed relative to the layer's origin; the filter list starts from the
        // groups open around this one.
        int ox = g.layer.x, oy = g.layer.y, nf = filterSpaces(walkFilters), depth = 0;
        int next = index + 1;
        FxKeys.Builder b = keys.reset().group(g.layer, frame.deviceWidth(), frame.deviceHeight(), scale,
                backend.effects(), backend.mode().ordinal(), inputs.groupEpoch[index]);
        float f = fade, d = divide;
        int r = r0;
        while (true) {
            Frame.Effect nx = next < groups.length && groups[next].layer() <= r ? groups[next] : null;
            // The innermost level closes by the same rule groupsAt uses; when the group itself
            // closes, the walk ends at step r.
            if (closes(groups[depth == 0 ? index : walkStack[depth - 1]], nx, r)) {
                if (depth == 0) {
                    walked(g, b, r, next);
                    return;
                }
                f = walkFade[--depth];
                d = walkDivide[depth];
                if (walkFiltered[depth]) {
                    nf--;
                }
                b.close();
                continue;
            }
            if (nx != null) {
                CompositeGroup n = laidOut(backend, next, vx, vy, scale, f, d, walkFilters, nf);
                // A live nested group leaves the key null.
                if (inputs.liveGroup[next]) {
                    return;
                }
                walkStack[depth] = next;
                walkFade[depth] = f;
                walkDivide[depth] = d;
                walkFiltered[depth] = filters(n.layer);
                if (walkFiltered[depth]) {
                    // Runs in this space are then placed unclipped, as filtering() does during
                    // drawing.
                    walkFilters[nf++] = nx.scroller();
                }
                depth++;
                f = n.zero ? 0 : f * n.fadeBy;
                d *= n.divideBy;
                if (n.layer == null) {
                    b.plain();
                } else {
                    b.open(n.layer, ox, oy, inputs.groupEpoch[next]);
                }
                g.pictures |= inputs.hasPictures(true, next);
                next++;
                continue;
            }
            // Reaching the view's end closes the key at last.
            if (r >= last) {
                walked(g, b, last, next);
                return;
            }
            int at = order == null ? r : order[r - first];
            Frame.LayerFrame run = frame.layers().get(at);
            // Culled runs are skipped here just as composite skips them.
            if (three && run.scroller() >= 0 && run.scroller() < culled.length
                && culled[run.scroller()]) {
                r++; // a culled run draws nothing
                continue;
            }
            // A live run leaves the key null.
            if (inputs.liveRun[at]) {
                return;
            }
            if (runTweens[at] != null) {
                // Tweened runs are recorded so key can check them at draw time.
                tweened(g, at);
            }
            // Placed with the walk's fade and divide, and unclipped when a filter of its own space
            // is open.
            placeRun(run, vx, vy, scale, f, d, contains(walkFilters, nf, run.scroller()));
            b.run(run.version(), place.runW, place.runH, inputs.runEpoch[at], place, ox, oy);
            // The run's quads are held together with the key.
            if (run.quads() != null) {
                held(run.quads());
            }
            g.pictures |= inputs.hasPictures(false, at);
            r++;
        }
    }

    /** The quad buffers the walked runs use, held with the key. */
    private QuadBuffer[] walkHeld = new QuadBuffer[16];
    private int heldCount;

    /**
     * Doubles the buffer when it is full.
     */
    private void held(QuadBuffer quads) {
        if (heldCount == walkHeld.length) {
            walkHeld = Arrays.copyOf(walkHeld, heldCount * 2);
        }
        walkHeld[heldCount++] = quads;
    }

    private void walked(CompositeGroup g, FxKeys.Builder b, int closeStep, int next) {
        // The held list is copied out and the scratch cleared, so the scratch doesn't keep buffers
        // alive.
        g.held = heldCount == 0 ? null : Arrays.copyOf(walkHeld, heldCount);
        Arrays.fill(walkHeld, 0, heldCount, null);
        g.key = b.build();
        // closeStep is where composite resumes after a reuse; nextAfter is the first group the
        // walk didn't cover.
        g.closeStep = closeStep;
        g.nextAfter = next;
    }

    private static void tweened(CompositeGroup g, int r) {
        if (g.tweens == g.tweened.length) {
            g.tweened = Arrays.copyOf(g.tweened, g.tweens * 2);
        }
        g.tweened[g.tweens++] = r;
    }

    private static boolean contains(int[] a, int n, int v) {
        for (int i = 0; i < n; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    /** Does the group composite under a clip path or a mask other than a BACKDROP_CLIP. */
    private static boolean masked(Frame.Effect e) {
        // A clip path always counts as masking, as does any mask whose op is not 4.
        if (e.clip() != null) {
            return true;
        }
        List<Frame.Mask> masks = e.masks();
        for (int i = 0; i < masks.size(); i++) {
            if (masks.get(i).op() != Frame.Mask.BACKDROP_CLIP) {
                return true;
            }
        }
        return false;
    }

    /** The device bounds of the group's runs as they are cut; a filter measures them unclipped. */
    private int[] runBounds(Frame.Effect e, boolean filter, float vx, float vy, float scale) {
        // With no visible run the bounds stay inverted (MAX_VALUE to MIN_VALUE), and the min and
        // max with the layer box then replace them.
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        List<Frame.LayerFrame> runs = frame.layers();
        for (int r = e.layer(); r < e.end() && r < runs.size(); r++) {
            Frame.LayerFrame run = runs.get(r);
            placeIn(run.scroller(), vx, vy, run.x(), run.y(), scale);
            // Under a filter, only untransformed placements drop their clip, as filtering() does.
            if (filter && place.matrix == null) {
                place.clipW = -1;
                place.shapes = null;
            }
            int[] d = place.cut(new int[] {0, 0, deviceW(run, scale), deviceH(run, scale)});
            if (d[2] > 0 && d[3] > 0) { // a fully cut run contributes nothing
                x0 = Math.min(x0, d[0]);
                y0 = Math.min(y0, d[1]);
                x1 = Math.max(x1, d[0] + d[2]);
                y1 = Math.max(y1, d[1] + d[3]);
            }
        }
        return new int[] {x0, y0, x1, y1};
    }

    /** The layer's placement and box: the effect's own cut narrows the clip, the backdrop gets its shape. */
    private void boxOf(RasterBackend.Layer layer, Frame.Effect e, boolean backdrop, float scale) {
        layer.place.set(place);
        float[] k = e.cut();
        // The effect's own cut applies only to untransformed placements, widened outward to whole
        // device pixels.
        if (k != null && place.matrix == null) {
            float cx0 = (float) Math.floor(k[0] * scale + place.opsDx);
            float cy0 = (float) Math.floor(k[1] * scale + place.opsDy);
            float cx1 = (float) Math.ceil((k[0] + k[2]) * scale + place.opsDx);
            float cy1 = (float) Math.ceil((k[1] + k[3]) * scale + place.opsDy);
            if (layer.place.clipped()) {
                cx0 = Math.max(cx0, layer.place.clipX);
                cy0 = Math.max(cy0, layer.place.clipY);
                cx1 = Math.min(cx1, layer.place.clipX + layer.place.clipW);
                cy1 = Math.min(cy1, layer.place.clipY + layer.place.clipH);
            }
            layer.place.clipX = cx0;
            layer.place.clipY = cy0;
            // A cut that doesn't overlap the clip leaves a zero-size clip, not a negative one.
            layer.place.clipW = Math.max(0, cx1 - cx0);
            layer.place.clipH = Math.max(0, cy1 - cy0);
        }
        // the box is measured unclipped
        float clipW = place.clipW;
        place.clipW = -1;
        int bx = (int) Math.floor(e.x() * scale), by = (int) Math.floor(e.y() * scale);
        // Example: x 10.4 and w 5 at scale 2 floor to 20 and ceil 30.8 to 31, giving a width of
        // 11.
        layer.box = place.cut(new int[] {bx, by, (int) Math.ceil((e.x() + e.w()) * scale) - bx,
            (int) Math.ceil((e.y() + e.h()) * scale) - by});
        place.clipW = clipW;
        if (backdrop) {
            // The backdrop shape uses rounded edges: a device rect for untransformed placements, a
            // local box for matrix placements.
            int sx = Math.round(e.x() * scale), sy = Math.round(e.y() * scale);
            int sw = Math.round((e.x() + e.w()) * scale) - sx, sh = Math.round((e.y() + e.h()) * scale) - sy;
            if (place.matrix == null) {
                layer.shape = new int[] {sx + (int) place.dx, sy + (int) place.dy, sw, sh};
            } else {
                layer.localBox = new float[] {sx + place.dx, sy + place.dy, sw, sh};
            }
        }
        if (place.matrix3 != null) {
            // a projected box is cut to the frame
            int fw = frame.deviceWidth(), fh = frame.deviceHeight();
            int bx0 = Math.max(layer.box[0], 0);
            int by0 = Math.max(layer.box[1], 0);
            int bx1 = Math.min(layer.box[0] + layer.box[2], fw);
            int by1 = Math.min(layer.box[1] + layer.box[3], fh);
            layer.box = new int[] {bx0, by0, Math.max(0, bx1 - bx0), Math.max(0, by1 - by0)};
        }
    }

    /**
     * Sizes the layer to the bounds grown by the steps' outsets, limited to the frame and the clip plus those
     * outsets.
     *
     * @return false when nothing is left
     */
    private boolean grow(RasterBackend.Layer layer, int[] bounds, List<Effects.Step> steps, float scale) {
        int x0 = bounds[0], y0 = bounds[1], x1 = bounds[2], y1 = bounds[3];
        float[] o = Effects.outsets(steps);
        int ol = (int) Math.ceil(o[0]), ot = (int) Math.ceil(o[1]);
        int or = (int) Math.ceil(o[2]), ob = (int) Math.ceil(o[3]);
        // The frame limit allows the largest horizontal or vertical outset beyond each edge.
        int rx = Math.max(ol, or), ry = Math.max(ot, ob);
        x0 = Math.max(x0 - ol, -rx);
        y0 = Math.max(y0 - ot, -ry);
        x1 = Math.min(x1 + or, frame.deviceWidth() + rx);
        y1 = Math.min(y1 + ob, frame.deviceHeight() + ry);
        // The clip limits the layer as well, with the same margin.
        if (layer.place.clipped()) {
            x0 = Math.max(x0, (int) layer.place.clipX - rx);
            y0 = Math.max(y0, (int) layer.place.clipY - ry);
            x1 = Math.min(x1, (int) (layer.place.clipX + layer.place.clipW) + rx);
            y1 = Math.min(y1, (int) (layer.place.clipY + layer.place.clipH) + ry);
        }
        if (x1 <= x0 || y1 <= y0) {
            return false;
        }
        layer.x = x0;
        layer.y = y0;
        layer.w = x1 - x0;
        layer.h = y1 - y0;
        return true;
    }

    /** The layer's filter steps placed relative to its origin, its backdrop steps and its corner radii. */
    private void stepsOf(RasterBackend.Layer layer, Frame.Effect e, List<Effects.Step> steps,
            List<Effects.Step> backdrop, int bx, int by, float scale) {
        // Filter steps are shifted to be relative to the layer's top-left corner: box origin minus
        // layer origin.
        float boxX = place.matrix == null ? bx + (int) place.dx : layer.box[0];
        float boxY = place.matrix == null ? by + (int) place.dy : layer.box[1];
        layer.filter = Effects.placed(steps, boxX - layer.x, boxY - layer.y);
        layer.backdrop = backdrop;
        layer.radii = new float[4];
        float[] er = e.radii();
        // Eight radii carry separate x and y values, and radii keeps the smaller of each pair;
        // otherwise up to four values apply and the rest stay zero.
        if (er.length == 8) {
            layer.radiiXY = new float[8];
            for (int i = 0; i < 8; i++) {
                layer.radiiXY[i] = er[i] * scale;
            }
            for (int i = 0; i < 4; i++) {
                layer.radii[i] = Math.min(layer.radiiXY[i], layer.radiiXY[i + 4]);
            }
        } else {
            for (int i = 0; i < 4 && i < er.length; i++) {
                layer.radii[i] = er[i] * scale;
            }
        }
    }

    /** Collects the backdrop's clips: the BACKDROP_CLIP masks. */
    private void backdropClips(RasterBackend backend, RasterBackend.Layer layer, Frame.Effect e, int index,
            float scale) {
        List<Frame.Mask> masks = e.masks();
        for (int i = 0; i < masks.size(); i++) {
            Frame.Mask m = masks.get(i);
            if (m.op() != Frame.Mask.BACKDROP_CLIP) {
                continue;
            }
            // The layer's starting list is replaced by a new one on the first add.
            if (layer.backdropClip.isEmpty()) {
                layer.backdropClip = new ArrayList<>();
            }
            layer.backdropClip.add(m.ops());
            if (backend.quads()) {
                if (layer.backdropClipQuads.isEmpty()) {
                    layer.backdropClipQuads = new ArrayList<>();
                }
                layer.backdropClipQuads.add(maskQuads(index, i, masks, scale));
            }
        }
    }

    /** A group's mask quads, tessellated once. */
    private QuadBuffer maskQuads(int index, int i, List<Frame.Mask> masks, float scale) {
        // Cached per group and mask index for the frame; the scale is fixed at first use.
        Object[] cache = maskQuads[index];
        if (cache == null) {
            cache = maskQuads[index] = new Object[masks.size()];
        }
        if (cache[i] == null) {
            cache[i] = tessellator.tessellate(masks.get(i).ops(), scale, 0, 0, frame.atlasSeq());
        }
        return (QuadBuffer) cache[i];
    }

    /** The layer's clip path and its mask parts (every mask but the BACKDROP_CLIP ones). */
    private void masksOf(RasterBackend backend, RasterBackend.Layer layer, Frame.Effect e, int index,
            float scale) {
        layer.clip = e.clip();
        layer.masks = new ArrayList<>();
        if (backend.quads()) {
            // The clip path's quads go in the group's even slot.
            if (e.clip() != null && groupQuads[index * 2] == null) {
                groupQuads[index * 2] = tessellator.tessellate(e.clip(), scale, 0, 0, frame.atlasSeq());
            }
            layer.clipQuads = groupQuads[index * 2];
        }
        for (int mi = 0; mi < e.masks().size(); mi++) {
            Frame.Mask m = e.masks().get(mi);
            if (m.op() == Frame.Mask.BACKDROP_CLIP) {
                continue;
            }
            RasterBackend.Layer.Part part = new RasterBackend.Layer.Part();
            part.ops = m.ops();
            part.luminance = m.luminance();
            part.op = m.op();
            if (backend.quads()) {
                part.quads = maskQuads(index, mi, e.masks(), scale);
            }
            layer.masks.add(part);
        }
    }

    /** Is an open, untransformed filter layer in this space — its runs then draw unclipped. */
    private boolean filtering(int space) {
        for (Opened o : opened) {
            if (o.layer() != null && !o.layer().filter.isEmpty()
                && o.e().scroller() == space && o.layer().place.matrix == null) {
                return true;
            }
        }
        return false;
    }

    /** Closes the innermost open group and restores its fade and divide. */
    private void closeGroup(RasterBackend backend) {
        // Pops the innermost group; a layerless group only restores fade and divide.
        Opened o = opened.pop();
        if (o.layer() != null) {
            if (o.partial) {
                o.layer().key = null; // a partly drawn layer is not kept
            }
            backend.popLayer(o.layer());
            drawn.pop();
            // After the pop, the log records the layer's final key, which is null when the layer
            // was partial.
            drawn.laid(o.layer(), o.layer().key);
        }
        fade = o.fade();
        divide = o.divide();
    }

    /** Keeps the canvas contents in {@code slot}. */
    private void keep(RasterBackend backend, int slot, float scale) {
        OpChunk ops = canvas.build();
        ownOps[slot] = ops;
        ownQuads[slot] = backend.quads()
            ? tessellator.tessellate(ops, scale, 0, 0, frame.atlasSeq())
            : null;
    }

    /** Draws a kept chunk in {@code space}. */
    private void drawKept(RasterBackend backend, int slot, int space, float vx, float vy, float scale) {
        placeIn(space, vx, vy, 0, 0, scale);
        backend.draw(ownOps[slot], ownQuads[slot], place);
    }

    /** Draws the canvas contents without keeping them. */
    private void drawOwn(RasterBackend backend, int space, float vx, float vy, float scale) {
        OpChunk ops = canvas.build();
        placeIn(space, vx, vy, 0, 0, scale);
        backend.draw(ops, backend.quads() ? tessellator.tessellate(ops, scale, 0, 0, frame.atlasSeq()) : null,
            place);
    }

    private boolean running(int run, long now) {
        String[] keys = runTweens[run];
        if (keys == null) {
            return false;
        }
        for (String k : keys) {
            if (tweens.get(k).running(now)) {
                return true;
            }
        }
        return false;
    }

    /** The shown window of a run's scroller, offset by its scroll: {@code {x, y, w, h}}; the page otherwise. */
    void viewIn(Frame f, Frame.LayerFrame run, float[] out) {
        // Reads the given frame and the live offsets directly, without the transforms or sticky
        // shifts that spaces applies.
        int s = run.scroller();
        if (s < 0 || s >= f.scrollers().size()) {
            out[0] = 0;
            out[1] = 0;
            out[2] = f.width();
            out[3] = f.height();
        } else {
            shown(f, s, out, 0);
        }
    }

    // A scroller's shown window: the parent's window cut by its own clip, with its offset applied. The depth
    // bound stops cyclic parents.
    private void shown(Frame f, int s, float[] out, int depth) {
        List<Frame.Scroller> list = f.scrollers();
        Frame.Scroller sc = list.get(s);
        int p = sc.parent();
        // The root, a self parent, an out-of-range parent, or a chain deeper than the scroller
        // count starts from the whole page.
        if (p < 0 || p == s || p >= list.size() || depth >= list.size()) {
            out[0] = 0;
            out[1] = 0;
            out[2] = f.width();
            out[3] = f.height();
        } else {
            shown(f, p, out, depth + 1);
        }
        // Intersect with this scroller's clip.
        float x0 = Math.max(out[0], sc.clipX()), y0 = Math.max(out[1], sc.clipY());
        float x1 = Math.min(out[0] + out[2], sc.clipX() + sc.clipW()), y1 = Math.min(out[1] + out[3], sc.clipY() + sc.clipH());
        // an empty intersection collapses to the edge on the clip's side
        if (x1 < x0) x0 = x1 = sc.clipX() >= out[0] + out[2] ? x1 : x0;
        if (y1 < y0) y0 = y1 = sc.clipY() >= out[1] + out[3] ? y1 : y0;
        float[] o = sc.key() == null ? null : scroll.offsets.get(sc.key());
        // The window moves into content coordinates by the offset: a clip at 0 with offset 120
        // gives a window starting at 120.
        out[0] = x0 + (o != null ? o[0] : sc.scrollX());
        out[1] = y0 + (o != null ? o[1] : sc.scrollY());
        out[2] = Math.max(0, x1 - x0);
        out[3] = Math.max(0, y1 - y0);
    }

    /** A hash of the page size and the current scroll offsets. */
    long viewSign(Frame f) {
        // Width goes in the high word and height in the low word; each keyed offset then folds in
        // its x and y with a multiply, and keyless scrollers or scrollers without offsets add
        // nothing.
        long h = ((long) f.width() << 32) | f.height();
        List<Frame.Scroller> list = f.scrollers();
        for (int i = 0; i < list.size(); i++) {
            String key = list.get(i).key();
            float[] value = key == null ? null : scroll.offsets.get(key);
            if (value != null) {
                h = (h * 31 + Float.floatToIntBits(value[0])) * 0x9e3779b97f4a7c15L
                    + Float.floatToIntBits(value[1]);
            }
        }
        return h;
    }

    /**
     * The device rect of a run cut to its scroller's bands, into {@code out} as {@code {x, y, w, h}}.
     *
     * @return false when nothing of the run is left
     */
    static boolean kept(Frame f, Frame.LayerFrame run, int[] out) {
        // Only scrolling axes are cut to the scroller's band, and bands are relative to the
        // scroller's origin.
        float scale = f.scale();
        float x0 = run.x(), y0 = run.y();
        float x1 = x0 + run.w(), y1 = y0 + run.h();
        int s = run.scroller();
        if (s >= 0 && s < f.scrollers().size()) {
            Frame.Scroller sc = f.scrollers().get(s);
            if (sc.sideways()) {
                x0 = Math.max(x0, sc.x() + sc.bandX());
                x1 = Math.min(x1, sc.x() + sc.bandX() + sc.bandW());
            }
            if (sc.vertical()) {
                y0 = Math.max(y0, sc.y() + sc.bandY());
                y1 = Math.min(y1, sc.y() + sc.bandY() + sc.bandH());
            }
        }
        // Touching edges still keep a rect at least one pixel wide.
        if (x1 < x0 || y1 < y0) {
            return false;
        }
        out[0] = (int) Math.floor(x0 * scale);
        out[1] = (int) Math.floor(y0 * scale);
        out[2] = Math.max(1, (int) Math.ceil(x1 * scale) - out[0]);
        out[3] = Math.max(1, (int) Math.ceil(y1 * scale) - out[1]);
        return true;
    }

    /** The device width of one run: ceil of its right edge minus floor of its left, at least 1. */
    static int deviceW(Frame.LayerFrame run, float scale) {
        // Example: x 10.4, w 5, scale 2: ceil(30.8) = 31 minus floor(20.8) = 20 gives 11.
        return Math.max(1, (int) Math.ceil((run.x() + run.w()) * scale) - (int) Math.floor(run.x() * scale));
    }

    /**
     * Same rule as deviceW, on the vertical axis.
     */
    static int deviceH(Frame.LayerFrame run, float scale) {
        return Math.max(1, (int) Math.ceil((run.y() + run.h()) * scale) - (int) Math.floor(run.y() * scale));
    }

    /** Paints one resolved slot onto the canvas. */
    private void slot(Frame.Slot slot, int view, long now, Slots slots) {
        if (slot instanceof Frame.LiveText t) {
            StringBuilder text = new StringBuilder();
            for (Object part : t.parts()) {
                text.append(slots.resolve(view, part));
            }
            String value = text.toString();
            int mark = canvas.size();
            // canvas.text returns the glyph progress the text needs, negative when its glyphs are
            // missing.
            long need = canvas.text(t.chain(), value, t.x(), t.y(), t.lineHeight(),
                    t.font().size(), t.color());
            // Text needing glyphs beyond what the page has is dropped for this frame; only a
            // negative need asks the host for glyphs.
            if (need < 0 || need > slots.glyphsThrough()) {
                // glyphs not ready: drop the text, and ask for them when they are missing altogether
                canvas.dropTo(mark);
                if (need < 0) {
                    slots.needGlyphs(t.chain(), value, t.x(), t.font().size(), canvas.pixelScale());
                }
            }
        } else if (slot instanceof Frame.Gauge g) {
            Map<String, Object> values = resolved(g.values(), view, slots);
            // Missing colors fall back to fixed defaults.
            int accent = g.colors().getOrDefault("accent", 0xFF4F8CFF);
            int warn = g.colors().getOrDefault("warn", 0xFFC27D00);
            int bad = g.colors().getOrDefault("bad", 0xFFC23B3B);
            if (g.tag().equals("range")) {
                // the range is inset by a quarter of its short side
                float k = (values.get("orient") instanceof String o && o.startsWith("v") ? g.w() : g.h()) / 4f;
                MeterBars.range(canvas, g.x() + k, g.y() + k, g.w() - 2 * k, g.h() - 2 * k, values,
                        accent, warn, g.colors().getOrDefault("color", 0xFFFFFFFF));
            } else {
                MeterBars.bar(canvas, g.tag(), g.x(), g.y(), g.w(), g.h(), values,
                        accent, warn, bad, g.radius());
            }
        } else if (slot instanceof Frame.Custom c) {
            // an unbound custom slot paints nothing
            View.SlotPaint paint = slots.paint(c.name());
            if (paint == null) {
                return;
            }
            // The painter is clipped to its box and given the texture sizes; the clip is popped
            // afterwards.
            canvas.pushClip(c.x(), c.y(), c.w(), c.h());
            canvas.sizes = slots::textureSize;
            paint.paint(canvas, c.x(), c.y(), c.w(), c.h(), resolved(c.values(), view, slots));
            canvas.popClip();
        } else if (slot instanceof Frame.Video v) {
            // Each video drawn counts toward animating().
            if (videos.draw(v, now, slots, drawing, canvas, frame.scale())) {
                videoSlots++;
            }
        } else if (slot instanceof Frame.Caret c) {
            // the caret shows on even blink phases
            if (caretPhase % 2 == 0) {
                canvas.fillRect(c.x(), c.y(), c.w(), c.h(), c.color());
            }
        }
    }

    /** Drops the video resources of a lost context. */
    void contextLost() {
        videos.contextLost();
    }

    /** A video's current texture, or null. */
    Object videoTexture(String id) {
        return videos.texture(id);
    }

    /** A video texture's pixel size, or null. */
    int[] videoTextureSize(String id) {
        return videos.textureSize(id);
    }

    /** Resolves every value of a slot's map. */
    private static Map<String, Object> resolved(Map<String, Object> values, int view, Slots slots) {
        // Resolves into a new map and leaves the slot's own map untouched.
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            out.put(e.getKey(), slots.resolve(view, e.getValue()));
        }
        return out;
    }

    /** Per scroller, the step after which its scrollbar draws; {@code -1} for the end of the view. */
    private int[] barStep = new int[0];

    /**
     * Plans each scroller's bar after the last run in it and its descendants; late runs only count for a scroller
     * that has nothing but late runs.
     */
    private void planBars(Frame.ViewLayer view, int last, int[] drawOrder) {
        // Each run's step is given to its scroller and every ancestor, so a bar follows the last
        // run in its subtree; a parent equal to itself ends the climb.
        List<Frame.LayerFrame> runs = frame.layers();
        List<Frame.Scroller> scrollers = frame.scrollers();
        if (barStep.length < scrollers.size()) {
            barStep = new int[scrollers.size()];
        }
        Arrays.fill(barStep, 0, scrollers.size(), -1);
        // Marks scrollers whose plan so far rests only on late runs.
        boolean[] lateOnly = new boolean[scrollers.size()];
        for (int step = view.firstRun(); step < last; step++) {
            int r = drawOrder == null ? step : drawOrder[step - view.firstRun()];
            boolean late = runs.get(r).late();
            for (int s = runs.get(r).scroller(); s >= 0 && s < scrollers.size();
                 s = scrollers.get(s).parent() == s ? -1 : scrollers.get(s).parent()) {
                // Example: a normal run at step 3 and a late run at step 5 in one scroller keep
                // step 3; a scroller with only late runs takes step 5.
                if (!late || barStep[s] < 0 || lateOnly[s]) {
                    barStep[s] = step;
                    lateOnly[s] = late;
                }
            }
        }
    }

    /** Draws the bars planned at this step; inside an open group they move to the end of the view instead. */
    private void barsAt(RasterBackend backend, int view, float vx, float vy, float scale, int step) {
        // Outside any group, bars draw now; inside an open group they are moved to -1 and draw
        // after the view, outside the group's layer.
        if (opened.isEmpty()) {
            scrollbars(backend, view, vx, vy, scale, step);
            return;
        }
        for (int i = 0; i < frame.scrollers().size(); i++) {
            if (barStep[i] == step) {
                barStep[i] = -1;
            }
        }
    }

    /** Draws the view's scrollbars planned at {@code step}, rebuilding a kept bar when its offset moved. */
    private void scrollbars(RasterBackend backend, int view, float vx, float vy, float scale, int step) {
        List<Frame.Scroller> list = frame.scrollers();
        for (int i = 0; i < list.size(); i++) {
            Frame.Scroller s = list.get(i);
            // Only this view's scrollers, planned for this step, with a visible bar color.
            if (scrollerView[i] != view || barStep[i] != step || Colors.alpha(s.scrollbar()) == 0) {
                continue;
            }
            if (three && i < culled.length && culled[i]) {
                continue;
            }
            // Bars show only for real overflow, with half a pixel of slack.
            boolean down = s.vertical() && s.contentHeight() > s.h() + 0.5f;
            boolean across = s.sideways() && s.spanX() > 0.5f;
            if (!down && !across) {
                continue;
            }
            int slot = frame.views().size() + i;
            // A kept bar is reused while the offsets it was built at still match exactly.
            if (ownOps[slot] != null && ownKey[slot * 2] == ownX[i] && ownKey[slot * 2 + 1] == ownY[i]) {
                drawBar(backend, slot, s, vx, vy, scale);
                continue;
            }
            ownKey[slot * 2] = ownX[i];
            ownKey[slot * 2 + 1] = ownY[i];
            canvas.begin(scale);
            if (down && s.h() > 4) {
                // The track leaves 2 at each end, and the thumb is proportional with a minimum of
                // 12. Example: h 200 and content 800 give track 196 and thumb 49; at offset 300
                // the top is y + 2 + 73.5.
                float track = s.h() - 4, thumb = Math.max(12, track * s.h() / s.contentHeight());
                float top = s.y() + 2 + (track - thumb) * (ownY[i] / (s.contentHeight() - s.h()));
                canvas.fillRoundRect(s.x() + s.w() - 2 - s.barWidth(), top,
                    s.barWidth(), thumb, s.barWidth() / 2, s.scrollbar());
            }
            if (across && s.w() > 4) {
                float track = s.w() - 4,
                    thumb = Math.max(12, track * s.w() / (s.w() + s.spanX()));
                // The horizontal thumb is placed by the offset past minX over spanX.
                float left = s.x() + 2 + (track - thumb) * ((ownX[i] - s.minX()) / s.spanX());
                canvas.fillRoundRect(left, s.y() + s.h() - 2 - s.barWidth(), thumb,
                    s.barWidth(), s.barWidth() / 2, s.scrollbar());
            }
            // Kept together with the offsets it was built at, so later frames reuse it until the
            // scroll moves.
            keep(backend, slot, scale);
            drawBar(backend, slot, s, vx, vy, scale);
        }
    }

    /** Draws a kept scrollbar in its parent's space and logs it over the scroller's device box. */
    private void drawBar(RasterBackend backend, int slot, Frame.Scroller s, float vx, float vy, float scale) {
        // The bar draws in its parent's space, so it doesn't scroll with its own content.
        drawKept(backend, slot, s.parent(), vx, vy, scale);
        int x = (int) Math.floor(s.x() * scale), y = (int) Math.floor(s.y() * scale);
        drawn.own(ownOps[slot], place, x, y, (int) Math.ceil((s.x() + s.w()) * scale) - x,
            (int) Math.ceil((s.y() + s.h()) * scale) - y);
    }
}
