/*
 * Coordinates a page view whose public methods mostly post their work to the PageActor, so that
 * state changes happen on its one thread; methods that call actor.check must already be running
 * there. The constructor creates layer 0, the screen layer, which the rest of the class reads as
 * layers.get(0). Further layers take ids from layerIds and are opened, loaded and closed through
 * loadFlow and layerStack. A change marks a layer for build, layout or paint and calls schedule,
 * which posts at most one pipeline run at a time. The helper objects share this instance's maps,
 * such as byKey, scrolls and pageStates, and back the BoxBuilder.State and Recorder.Hooks answers
 * given here.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.ViewException;
import dev.calbevel.armaweave.bind.Scope;
import dev.calbevel.armaweave.bind.Translations;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Media;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.data.Data;
import dev.calbevel.armaweave.data.FindResult;
import dev.calbevel.armaweave.data.FormEntry;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.FrameReleased;
import dev.calbevel.armaweave.data.IconLink;
import dev.calbevel.armaweave.data.ImageReady;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.data.ScrollState;
import dev.calbevel.armaweave.data.Snapshot;
import dev.calbevel.armaweave.data.Viewport;
import dev.calbevel.armaweave.dom.Document;
import dev.calbevel.armaweave.dom.Editing;
import dev.calbevel.armaweave.dom.ElementEffects;
import dev.calbevel.armaweave.dom.NavigationHandoff;
import dev.calbevel.armaweave.embed.MediaState;
import dev.calbevel.armaweave.embed.TranslationTable;
import dev.calbevel.armaweave.embed.ViewSettings;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.ScriptHook;
import dev.calbevel.armaweave.input.InputEvent;
import dev.calbevel.armaweave.text.Fonts;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

/**
 * A page and its stacked layers, built, laid out and recorded into frames.
 *
 * <p>All mutation runs on the one actor thread.
 */
public final class PageView implements BoxBuilder.State, Recorder.Hooks {
    /**
     * The helpers built from here on all receive this instance while it is still being
     * constructed, so each one must only keep the reference and not yet read fields declared
     * further down, which are still null when it runs.
     */
    final Bindings bindings = new Bindings(this);
    final Focusing focusing = new Focusing(this);
    final Resizing resizing = new Resizing(this);
    final LoadFlow loadFlow = new LoadFlow(this);
    final Recording recording = new Recording(this);
    final Pipeline pipeline = new Pipeline(this);
    static final System.Logger LOG = System.getLogger("ArmaWeave");
    /**
     * Four hundred million nanoseconds, that is 0.4 seconds, measured on the same nanosecond scale
     * as the clock field.
     */
    static final long DOUBLE_CLICK_NANOS = 400_000_000L;
    final PageActor actor;
    final Consumer<Frame> frames;
    final ImageTable images;
    final boolean quads;
    /**
     * Layer 0 snapshots, viewports and scroll states arrive through these Coalesced wrappers,
     * which the constructor connects to the actor and to their handlers; publish(int, Snapshot)
     * sends every other layer straight through actor.post.
     */
    final Coalesced<Snapshot> snapshots;
    final Coalesced<Viewport> viewports;
    final Coalesced<ScrollState> scrollStates;
    /**
     * Starts at 1 because id 0 belongs to the screen layer made in the constructor.
     * getAndIncrement is atomic, so open and reserveLayer can hand out unique ids from any thread
     * before the actor runs the matching work.
     */
    final AtomicInteger layerIds = new AtomicInteger(1);
    /**
     * Counts await calls whose futures have not yet been applied on the actor; busy() reports true
     * while it is above zero.
     */
    final AtomicInteger waiting = new AtomicInteger();
    final List<Layer> layers = new ArrayList<>();
    final PageFonts pageFonts = new PageFonts(this);
    final MediaChanges mediaChanges = new MediaChanges(this);
    /**
     * Until translations(table) replaces it, lookups go to TranslationTable.NONE, and the false
     * argument takes the place that table.markMissing() fills later.
     */
    Translations translations = new Translations(TranslationTable.NONE::lookup, false);
    /**
     * Set only by onViewport. media() falls back to these when no mediaSize override has been
     * given.
     */
    float width, height;
    /**
     * A change of scale drops the recorder in onViewport, so the next record starts with a fresh
     * one.
     */
    float scale = 1f;
    ViewSettings settings = ViewSettings.DEFAULT;
    Recorder recorder;
    /**
     * Boxes indexed by key. indexed() compares identities against this map, and boxOf scans its
     * values for an element's box.
     */
    final Map<String, Box> byKey = new HashMap<>();
    /**
     * Per-key vertical and horizontal scroll offsets, scroll origins and stored viewport pairs.
     * Lookups fall back to 0 for offsets and to NaN for origins when a key is absent.
     */
    final Map<String, Float> scrolls = new HashMap<>();
    final Map<String, Float> scrollsX = new HashMap<>();
    final Map<String, Float> scrollOrigins = new HashMap<>();
    final Map<String, float[]> scrollViewports = new HashMap<>();
    final Set<String> scrollsMoving = new HashSet<>();
    /**
     * Per-key state maps that pageState creates on first use. picked() stores its "picked" label
     * here, and listTop reads an Integer "listTop" from the same maps.
     */
    final Map<String, Map<String, Object>> pageStates = new HashMap<>();
    final List<ScrollState.Offset> scrollTo = new ArrayList<>();
    /**
     * Declared before the helpers below because field initializers run in textual order, and each
     * of those helpers receives this object when it is constructed.
     */
    final InputState in = new InputState();
    final Forms forms = new Forms(this, in);
    final Scrolling scrolling = new Scrolling(this, in);
    final InputDispatch input = new InputDispatch(this, in);
    final DragDrop dragging = new DragDrop(this, in);
    final PointerMoves pointerMoves = new PointerMoves(this, in);
    final KeyScroll keyScroll = new KeyScroll(this);
    final Composing composing = new Composing(this, in);
    /**
     * One PageSelection is shared by hosted frames, DOM selection, host editing and find-in-page,
     * so a change made through any one of them is seen by the others.
     */
    final PageSelection pageSel = new PageSelection();
    Layer selLayer;
    final HostedFrames hosted = new HostedFrames(this, pageSel);
    Document.Selection domSel;
    final ControlStates controls = new ControlStates();

    record Written(Object value, long at, List<String> paths) {}

    final Map<String, Written> written = new HashMap<>();
    Document liveDoc;
    Fonts liveFonts;
    ViewException error;
    String problem;

    /** Per-layer page, build, layout and overlay state. */
    final class Layer {
        /**
         * Id 0 is the screen layer; other ids come from layerIds.
         */
        final int id;
        final Open.Kind kind;
        /**
         * The empty string for layer 0 and "@" plus the id otherwise; owns() matches keys against
         * it.
         */
        final String prefix;
        final boolean fromHost;
        ParseCache.Parsed parsed;
        Element root;
        StyleSheet sheet;
        BoxBuilder builder;
        Snapshot snapshot;
        Layer opener;
        Box box;
        final BoxRegistry registry = new BoxRegistry();
        Layout layout;
        Box indexedRoot;
        boolean virtualKeys;
        /**
         * True for every new layer; the constructor turns it off for the screen layer so that no
         * build happens before a page is set.
         */
        boolean build = true;
        boolean layoutNeeded;
        boolean closeOnEscape = true;
        boolean closeOnOutside = true;
        String buildWhy = "first build";

        /**
         * Keeps the first reason while a build is already pending. For example, markBuild("a") on
         * an idle layer stores "a", and a later markBuild("b") before the build runs still leaves
         * "a".
         */
        void markBuild(String why) {
            if (!build || buildWhy == null) buildWhy = why;
            build = true;
        }
        /**
         * Subtree roots that need their own layout pass; needLayout adds each one at most once.
         */
        final List<Box> solo = new ArrayList<>(2);
        String fragment;
        Element embedRoot;
        String anchorKey;
        String returnFocus;
        String selectKey;
        Scope openerScope;
        Element topEl;
        String topKind;
        boolean autoPopover;

        /**
         * With a null box the whole layer box is marked, stop stays null and layoutNeeded is set.
         * Otherwise LayoutMarks.markTo decides how far the marks spread: a null result also asks
         * for a full layer layout, and any other box is queued in solo.
         */
        void needLayout(Box b) {
            Box stop = b == null ? null : LayoutMarks.markTo(b);
            if (b == null) LayoutMarks.mark(box);
            if (stop == null) layoutNeeded = true;
            else if (!solo.contains(stop)) solo.add(stop);
        }

        /**
         * NaN until a position is assigned; highlight starts at -1 before anything is chosen.
         */
        float anchorX = Float.NaN, anchorY = Float.NaN;
        int highlight = -1;
        long showAfter;
        long expiresAt;
        Style parentStyle;
        String parentKey;
        BoxBuilder.Inherited inherited;
        final Sites sites = new Sites();
        List<String> changed;
        Map<String, Boolean> stateKeys;

        Layer(int id, Open.Kind kind, boolean fromHost) {
            this.id = id; this.kind = kind;
            this.prefix = id == 0 ? "" : "@" + id;
            this.fromHost = fromHost;
        }

        /**
         * Unlike markBuild, this always overwrites buildWhy. The layout is cleared so that
         * layout() makes a new one with metrics for the new page, and the builder comes from the
         * per-sheet cache before it is given the page's fonts and source.
         */
        void page(ParseCache.Parsed page, Element root, StyleSheet sheet) {
            this.parsed = page; this.root = root; this.sheet = sheet;
            this.builder = builderFor(sheet);
            builder.fonts(page.fonts());
            builder.source(page.page().source());
            this.layout = null;
            this.build = true;
            this.buildWhy = "page or sheet set";
        }

        /**
         * Follows the opener chain to the first layer that has no opener and returns that layer's
         * own snapshot, so layers opened from another layer share its content.
         */
        Snapshot snapshot() { return opener != null ? opener.snapshot() : snapshot; }

        /**
         * A null parent clears both the inherited key and the inherited style.
         */
        void inheritFrom(Box parent) {
            this.parentKey = parent == null ? null : parent.key;
            this.parentStyle = parent == null ? null : parent.style;
        }

        /**
         * Screen and modal layers fill the view, and so does any layer whose top-layer kind is
         * "fullscreen".
         */
        boolean fills() { return kind == Open.Kind.SCREEN || kind == Open.Kind.MODAL
                || "fullscreen".equals(topKind); }

        boolean owns(String key) {
            if (key == null) return false;
            if (id == 0) return !key.startsWith("@");
            return key.equals(prefix) || key.startsWith(prefix + "/");
        }

        /**
         * Fixed metrics, when set, override every page. Otherwise shaped metrics are cached per
         * parsed page in metricsByPage, so layers showing the same page share them.
         */
        TextMetrics metrics() {
            if (pageFonts.fixedMetrics != null) return pageFonts.fixedMetrics;
            return pageFonts.metricsByPage.computeIfAbsent(parsed, p -> pageFonts.shaped(p));
        }

        /**
         * Built lazily from metrics(), and cleared again by page(). When the layer has a sheet,
         * position-try lookups are routed to it.
         */
        Layout layout() {
            if (layout == null) {
                layout = new Layout(metrics());
                if (sheet != null) layout.tries = sheet::positionTry;
            }
            return layout;
        }
    }

    /* One builder per sheet; the cache starts over once it passes 32 sheets. */
    BoxBuilder builderFor(StyleSheet sheet) {
        // The cache is an identity map, so two distinct but equal sheets get separate builders.
        // The clear happens only for a sheet not yet cached: with 33 entries, asking for a cached
        // sheet keeps all 33, while asking for a new one empties the map and leaves 1.
        if (builders.size() > 32 && !builders.containsKey(sheet)) builders.clear();
        return builders.computeIfAbsent(sheet, k -> new BoxBuilder(k, this));
    }

    /**
     * Wires each coalescer to its handler: layer 0 snapshots go to loadFlow.onSnapshot(0, …),
     * viewports to onViewport and scroll states to scrolling.onScroll. Then it adds the screen
     * layer with build switched off.
     */
    public PageView(PageActor actor, Consumer<Frame> frames, boolean quads) {
        this.actor = actor;
        this.frames = frames;
        this.quads = quads;
        images = new ImageTable(actor);
        snapshots = new Coalesced<>(actor, s -> loadFlow.onSnapshot(0, s));
        viewports = new Coalesced<>(actor, this::onViewport);
        scrollStates = new Coalesced<>(actor, scrolling::onScroll, ScrollState::after);
        Layer screen = new Layer(0, Open.Kind.SCREEN, true);
        screen.build = false;
        layers.add(screen);
    }

    public PageActor actor() { return actor; }

    public void commands(Consumer<Data> sink) {
        // Rejects null at once on the calling thread. The field is volatile and starts as a no-op
        // sink, so out() always has a sink, even before this is called.
        commands = Objects.requireNonNull(sink, "sink");
    }

    public void load(ParseCache.Parsed page) {
        // Clears the parsing flag in loadCheck before the load runs, on the actor, in that order.
        actor.post(() -> {
            loadCheck.parsing(false);
            loadFlow.onLoad(page);
        });
    }

    public void loadLive(Page.Source source, String html, Fonts fonts) {
        // liveFonts is stored before the load so the new page's work sees it; the page comes from
        // the shared parse cache's live entry.
        actor.post(() -> {
            liveFonts = fonts;
            loadCheck.parsing(false);
            loadFlow.onLoad(ParseCache.shared().live(source, html, fonts));
        });
    }

    public void loadLive(Page.Source source, String html, Fonts fonts, ScriptHook hook, boolean scripting,
            Consumer<ParseCache.Parsed> first) {
        // Passes a null content type to the full overload.
        loadLive(source, null, html, fonts, hook, scripting, first);
    }

    public void loadLive(Page.Source source, String contentType, String html, Fonts fonts, ScriptHook hook,
            boolean scripting, Consumer<ParseCache.Parsed> first) {
        actor.post(() -> loadFlow.onLoadLive(source, contentType, html, fonts, hook, scripting, first));
    }

    /** Same as {@link #loadLive}, but run directly on the actor thread. */
    public void loadLiveNow(Page.Source source, String contentType, String html, Fonts fonts, ScriptHook hook,
            boolean scripting, Consumer<ParseCache.Parsed> first) {
        // Runs the same load as the posted variant, but synchronously; the check fails if the
        // caller is not on the actor.
        actor.check("PageView.loadLiveNow");
        loadFlow.onLoadLive(source, contentType, html, fonts, hook, scripting, first);
    }

    @Override public boolean imageFailed(String src) { return imageLoads.failed(src); }

    @Override public boolean lazyHeld(Element el) {
        // For an img in a live document that is not held yet but should be lazily held,
        // updateImage runs first and may put it in lazyHeld, so the answer below already reflects
        // that update.
        if (liveDoc != null && el.tag().equals("img") && !imageLoads.lazyHeld.contains(el)
                && imageLoads.lazyWanted(el)) imageLoads.updateImage(el);
        return imageLoads.lazyHeld.contains(el);
    }

    /** Records a user activation and passes its time on to the spread listener, if any. */
    void userActivated() {
        // One clock reading is used both for the activation record and for the spread listener.
        // The volatile listener is read into a local once, so a concurrent onActivation cannot
        // swap it between the null check and the call.
        long now = clock.getAsLong();
        activation.notifyAt(now);
        LongConsumer spread = activationSpread;
        if (spread != null) spread.accept(now);
    }

    public void onActivation(LongConsumer spread) { activationSpread = spread; }

    public UserActivation activation() { return activation; }

    public boolean hasTransientActivation() {
        actor.check("PageView.hasTransientActivation");
        // Transient activation depends on the current clock time; sticky activation below does
        // not.
        return activation.hasTransient(clock.getAsLong());
    }

    public boolean hasStickyActivation() {
        actor.check("PageView.hasStickyActivation");
        return activation.hasSticky();
    }

    public void consumeActivation() { activation.consume(); }

    /** One host-side frame's lifecycle events. */
    public interface FrameEvents {
        /**
         * The boolean result of opened is the host's answer to a new frame; the other callbacks
         * identify frames by ordinal.
         */
        boolean opened(FrameOpened frame);
        void changed(FrameOpened frame);
        void shown(int ordinal, boolean onScreen);
        void closed(int ordinal);
    }
    public record FrameOpened(int id, int layer, Element element, String tag,
            String src, String srcdoc, String name, int ordinal, float width, float height,
            boolean dark, boolean preferDark, boolean scrolling, boolean placed, String parentUrl) {}

    /** Posts a motion frame as a rendering task. */
    public void renderingOpportunity() {
        // Posted under the RENDERING task source instead of the default one used by most other
        // posts.
        actor.post(TaskSource.RENDERING, this::motionFrame);
    }

    /** Runs one frame of hover, font, media and text-track work, then the
     *  document's rendering update or the animation frame. */
    public void motionFrame() {
        actor.check("PageView.motionFrame");
        // A hover refresh requested for this frame is turned into a stale hover mark plus a
        // pipeline run, and the request flag is cleared so it fires only once.
        if (in.hoverNextFrame) {
            in.hoverNextFrame = false; in.hoverStale = true; schedule();
        }
        // fontWakeAt is reset to MAX_VALUE before the refresh so the wake fires once; motionSlots
        // computes the next deadline again.
        if (pageFonts.fontWakeAt != Long.MAX_VALUE && clock.getAsLong() >= pageFonts.fontWakeAt) {
            pageFonts.fontWakeAt = Long.MAX_VALUE;
            pageFonts.refreshFonts("font-display");
        }
        mediaControls.tick();
        textTracks.tick();
        // With a live document that wants a frame, its rendering update runs with the time in
        // milliseconds (nanoseconds divided by one million) and calls animationFrame itself. If
        // the document still wants a frame afterwards, another record is requested. Otherwise
        // animationFrame runs directly.
        if (liveDoc != null && liveDoc.wantsFrame()) {
            liveDoc.updateTheRendering(clock.getAsLong() / 1_000_000d, this::animationFrame);
            if (liveDoc.wantsFrame()) wantFrame();
        } else animationFrame();
    }

    /** Records each layer's last successful position options. */
    void recordPositionOptions() {
        // Layers without a layout are skipped.
        for (Layer l : layers) if (l.layout != null) l.layout.lastSuccessful.record();
    }

    /** Asks for another recorded frame. */
    void wantFrame() { needRecord = true; schedule(); }

    private void animationFrame() {
        // fromMotion is set for the marking steps and cleared in finally, even on an exception, so
        // that schedule calls made while marking motion do not set realPending. CSS events are
        // sent only after the flag is cleared, and only when something was marked or motion events
        // are waiting.
        transitions.step();
        boolean marked = false;
        fromMotion = true;
        try {
            if (vt != null) { needRecord = true; markLayers(); schedule(); }
            List<String> keys = MotionMarks.withEffects(this, motion.active());
            MotionMarks.frame(this, keys);
            marked = !keys.isEmpty();
        } finally { fromMotion = false; }
        if (marked || motion.events.pending()) CssEventDispatch.send(this);
    }

    /**
     * scheduled is true while a pipeline run is posted, realPending records scheduling that did
     * not come from motion frames, and needRecord asks for a new recorded frame.
     */
    boolean needRecord, scheduled, parsedNow, virtual, realPending, fromMotion;
    final LayerStack layerStack = new LayerStack(this);
    final Paginating paging = new Paginating(this);
    final ImageLoads imageLoads = new ImageLoads(this);
    final DomHost domHost = new DomHost(this);
    final PendingSheets pendingSheets = new PendingSheets();
    final SheetChanges sheetChanges = new SheetChanges(this);
    final SheetWaits sheetWaits = new SheetWaits(this);
    final MediaEvents mediaEvents = new MediaEvents(this);
    final MediaControls mediaControls = new MediaControls(this);
    final TextTracks textTracks = new TextTracks(this);
    final ScrollParts scrollParts = new ScrollParts(this);
    final HostRequests hostRequests = new HostRequests(this);
    final ExecCommands execCommands = new ExecCommands(this);
    final PageSelecting selecting = new PageSelecting(this);
    final PageLinks links = new PageLinks(this);
    final FieldText fieldText = new FieldText(this);
    final ElementIndex elements = new ElementIndex(this);
    /**
     * Replaceable through clock(). Motion below reads this field through a lambda on every call,
     * so a replacement clock reaches Motion too.
     */
    LongSupplier clock = System::nanoTime;
    private final UserActivation activation = new UserActivation();
    /** Passes a user activation on to other views; may be null. */
    private volatile java.util.function.LongConsumer activationSpread;
    final Motion motion = new Motion(() -> clock.getAsLong());

    {
        motion.scrolls(new ScrollGeometry(byKey::get));
        motion.scripted((el, pseudo) -> scriptEffects(el, pseudo));
        motion.runs(r -> { if (liveDoc != null) liveDoc.cssRuns().add(r); },
            r -> { if (liveDoc != null) liveDoc.cssRuns().remove(r); });
        motion.events.hearing(() -> liveDoc != null && liveDoc.events() != null
                && liveDoc.events().listensToMotion(),
            () -> { if (liveDoc != null) liveDoc.cssEventsQueued(); });
    }
    final Map<Element, java.util.Set<String>> effectTargets =
        new java.util.IdentityHashMap<>();
    /**
     * The most recently recorded frame, returned by frame().
     */
    Frame last;
    /**
     * Counters read by builds(), firstBuilds() and the count arrays below.
     */
    long builds, firstBuilds, restyles;
    List<Frame.Scroller> recordedScrollers = List.of();

    /**
     * Keyed by sheet identity and capped by builderFor; the count methods below sum over its
     * values.
     */
    final Map<StyleSheet, BoxBuilder> builders = new java.util.IdentityHashMap<>();
    /**
     * TreeMaps keep causes sorted by name; buildReasons returns a copy so callers cannot change
     * the live counts.
     */
    final java.util.Map<String, Long> wholeReasons = new java.util.TreeMap<>();
    /** Build counts by cause. */
    final java.util.Map<String, Long> buildsBy = new java.util.TreeMap<>();
    final LiveUpdates live = new LiveUpdates(this, layers);
    /**
     * Volatile because commands() may be called from any thread while out() runs on the actor.
     */
    private volatile java.util.function.Consumer<Data> commands = c -> {};
    final ViewTransitions transitions = new ViewTransitions(this);
    final LoadCheck loadCheck = new LoadCheck(this);
    private final SvgPictures svgPictures = new SvgPictures(this);
    /**
     * Starts as the identity mapping, so until viewed() is called the shown source equals the page
     * source.
     */
    private volatile java.util.function.UnaryOperator<Page.Source> viewed = s -> s;
    final Popovers popovers = new Popovers(this);
    final HitTesting hits = new HitTesting(this);
    /**
     * Identity-based, so two equal elements are still tracked separately.
     */
    final Set<Element> firingSubmit = Collections.newSetFromMap(new IdentityHashMap<>());
    Layer invalid;
    int imageX, imageY;
    /**
     * Six billion nanoseconds, that is 6 seconds, on the clock's nanosecond scale.
     */
    static final long INVALID_SHOWN_NANOS = 6_000_000_000L;
    String selMapKey;
    final DomSelection domSelection = new DomSelection(this, pageSel);
    final HostEditing ed = new HostEditing(this, pageSel, domSelection);
    final FindInPage finding = new FindInPage(this, pageSel);

    public Document document() {
        actor.check("PageView.document");
        return liveDoc;
    }

    /** The box behind {@code element}, or null. */
    Box observedBox(Element e) { return elements.boxOf(e); }
    float viewWidth() { return width; }
    float viewHeight() { return height; }
    double pixelRatio() { return pixelRatio(settings); }

    /** Resolution (1 when unset) times zoom. */
    static float pixelRatio(ViewSettings s) {
        return (s.resolution() > 0 ? s.resolution() : 1f) * s.zoom();
    }

    /* The scroll origin counts on x only for flow 1 and on y only for flow 3. */
    static float scrollOriginX(Box b) { return b.style != null && b.style.phys().flow == 1 ? b.scrollOrigin : 0; }
    static float scrollOriginY(Box b) { return b.style != null && b.style.phys().flow == 3 ? b.scrollOrigin : 0; }
    /**
     * The CSS offset is the raw scroll minus the origin for that axis. With scrollX 120, scroll
     * origin 100 and flow 1 the result is 20; under any other flow the origin is ignored and the
     * result stays 120.
     */
    static float cssScrollX(Box b) { return b.scrollX - scrollOriginX(b); }
    static float cssScrollY(Box b) { return b.scrollY - scrollOriginY(b); }

    /** The styled-node caches' size, summed over every builder. Counts nodes, not bytes. */
    int cachedNodes() { int n = 0; for (BoxBuilder b : builders.values()) n += b.expansion.cached(); return n; }

    public void load(Page.Source source, String html, Fonts fonts) {
        // Unlike the live loaders, this posts a page from the shared parse cache without resetting
        // the loadCheck parsing flag.
        actor.post(() -> loadFlow.onLoad(ParseCache.shared().get(source, html, fonts)));
    }

    public void startViewTransition(Runnable update) { startViewTransition(update, java.util.List.of()); }

    /** The update callback runs on the actor. */
    public void startViewTransition(Runnable update, Collection<String> types) {
        // settle is told true only after update returns normally; if update throws, settled is not
        // reached.
        actor.post(() -> transitions.start(types, settle -> {
            update.run();
            settle.settled(true, null);
        }));
    }

    /** Hands the leaving document over, then runs {@code then} whatever happens. */
    public void swapOut(NavigationHandoff.Leaving leaving, Runnable then) {
        actor.post(() -> {
            // The finally block means then runs even when the handoff throws.
            try { transitions.cross.swapOut(leaving); }
            finally { then.run(); }
        });
    }

    public void swapAborted(NavigationHandoff.Leaving leaving) {
        actor.post(() -> transitions.cross.swapAborted(leaving));
    }

    public boolean viewTransitionRunning() { return vt != null; }

    @Override public boolean viewTransitionActive() { return transitions.running(); }
    @Override public java.util.Set<String> viewTransitionTypes() { return transitions.types(); }

    /**
     * Goes through the layer 0 coalescer.
     */
    public void publish(Snapshot snapshot) { snapshots.offer(snapshot); }

    /**
     * Content for a layer. Layer 0 goes through the coalescing path above;
     * other layers are posted to the actor in order.
     */
    public void publish(int layer, Snapshot snapshot) {
        if (layer == 0) publish(snapshot);
        else actor.post(() -> loadFlow.onSnapshot(layer, snapshot));
    }

    /** Opens a layer under a fresh id and returns that id. */
    public int open(Open how, ParseCache.Parsed page, Snapshot snapshot) {
        // The id is taken on the calling thread so it can be returned before the actor has opened
        // the layer.
        int id = layerIds.getAndIncrement();
        actor.post(() -> loadFlow.onOpen(id, how, page, snapshot));
        return id;
    }

    /** Reserves one layer id. */
    public int reserveLayer() { return layerIds.getAndIncrement(); }

    /** Opens a layer under an id reserved earlier. */
    public void open(int id, Open how, ParseCache.Parsed page, Snapshot snapshot) {
        actor.post(() -> loadFlow.onOpen(id, how, page, snapshot));
    }

    /** Prebuilds on the actor once the executor is idle. */
    public void prebuild(Snapshot snapshot) {
        // Waits for the executor to be idle, then posts to the actor; the null page leaves the
        // choice of page to loadFlow.
        actor.executor().idle(() -> actor.post(() -> loadFlow.onPrebuild(null, snapshot)));
    }

    /** Prebuilds one page on the actor once the executor is idle. */
    public void prebuild(ParseCache.Parsed page, Snapshot snapshot) {
        actor.executor().idle(() -> actor.post(() -> loadFlow.onPrebuild(page, snapshot)));
    }

    /**
     * Draws {@code text} into the shared glyph atlas, retrying once. The
     * callback gets the atlas epoch of a pass that caused no eviction, or
     * {@link Integer#MAX_VALUE} when none did.
     */
    public void glyphs(dev.calbevel.armaweave.text.FaceChain chain, String text, float x,
            float size, float pixelScale, java.util.function.IntConsumer done) {
        // Each pass draws through the shared atlas with a no-op glyph callback and compares the
        // atlas epoch before and after. For example, if the first pass moves the epoch from 7 to 8
        // and the second leaves it at 8, done receives 8; if both passes change it, done receives
        // MAX_VALUE. The finally block calls done even when drawing throws.
        actor.post(() -> {
            actor.check("PageView.glyphs");
            var atlas = dev.calbevel.armaweave.text.GlyphAtlas.shared();
            int answered = Integer.MAX_VALUE;
            try {
                for (int tries = 0; tries < 2 && answered == Integer.MAX_VALUE; tries++) {
                    int before = atlas.epoch();
                    dev.calbevel.armaweave.text.Shaper.shared().draw(
                        chain, text, x, 0, size, size, pixelScale, atlas,
                        (g, gx, gy, w, h) -> { });
                    if (atlas.epoch() == before) answered = before;
                }
            } finally { done.accept(answered); }
        });
    }

    /** Parses and opens a layer under a fresh id and returns that id. */
    public int open(Open how, Page.Source source, String html, Fonts fonts, Snapshot snapshot) {
        int id = layerIds.getAndIncrement();
        // The choice between forView and get depends on hosted.frameEvents as it stands when the
        // actor runs this, not when open was called.
        actor.post(() -> loadFlow.onOpen(id, how,
            /* With host frame events, the page is parsed for the view. */
            hosted.frameEvents != null ? ParseCache.shared().forView(source, html, fonts, false)
                : ParseCache.shared().get(source, html, fonts), snapshot));
        return id;
    }

    public void close(int layer) {
        // An id with no matching layer is ignored.
        actor.post(() -> {
            actor.check("PageView.close");
            Layer l = layerStack.layer(layer);
            if (l != null) layerStack.close(l);
        });
    }

    public void hostFrames(FrameEvents events) {
        // Assigned directly on the calling thread, not posted to the actor.
        hosted.frameEvents = events;
    }

    public void watchMedia(MediaEvents.Sink sink) { actor.post(() -> mediaEvents.sink(sink)); }

    public void frameChild(int ordinal, PageView child) {
        actor.post(() -> hosted.frameChild(ordinal, child));
    }

    public void frameEvent(int ordinal, String type) {
        actor.post(() -> hosted.event(ordinal, type));
    }

    public void frameSizing(int ordinal, boolean responsive) {
        actor.post(() -> hosted.sizing(ordinal, responsive));
    }

    /* The embedder's dark-mode preference; a change repaints the screen layer. */
    Boolean embedderDark;
    public void embedder(Boolean dark) {
        actor.post(() -> {
            // Objects.equals covers the null preference, so null to null is a no-op. Only a real
            // change repaints the screen root, and only when that root box exists.
            if (java.util.Objects.equals(embedderDark, dark)) return;
            embedderDark = dark;
            if (!layers.isEmpty() && layers.get(0).box != null) {
                layers.get(0).box.markPaintOwn();
                needRecord = true;
                schedule();
            }
        });
    }

    public void whenLoaded(Runnable done) {
        actor.post(() -> loadCheck.when(done));
    }

    /** What the document is still waiting for. */
    public String loadWhy() { return loadCheck.why(); }

    public void subframe(int layer, Frame frame) {
        actor.post(() -> hosted.subframe(layer, frame));
    }

    /** Maps a page source to the source shown for it. */
    public void viewed(java.util.function.UnaryOperator<Page.Source> asView) {
        this.viewed = asView;
    }

    public ShownDocument shown() {
        actor.check("PageView.shown");
        return ShownDocument.of(this);
    }

    /* Puts back saved controls and scroll offsets; without {@code viewport}
       the viewport's own offset is skipped. */
    public void restore(ShownDocument doc, boolean viewport) {
        // Controls are put back on the actor. Offsets are filtered on the calling thread and sent
        // through the scroll-state coalescer. If every offset is filtered out, or none were saved,
        // no scroll state is offered.
        actor.post(() -> controls.putAll(doc.controls()));
        List<ScrollState.Offset> offsets = new ArrayList<>(doc.scrolls().size());
        for (ScrollState.Offset o : doc.scrolls()) {
            if (!viewport && o.key().equals(doc.viewportKey())) continue;
            offsets.add(o);
        }
        if (!offsets.isEmpty()) scrolled(new ScrollState(offsets));
    }

    /**
     * Reads the screen layer's parsed page, so the screen layer must have one.
     */
    Page.Source viewedSource() { return viewed.apply(layers.get(0).parsed.page().source()); }

    @Override
    public Box svgImage(Box b, float w, float h) {
        return svgPictures.picture(b, w, h);
    }

    @Override
    public Recorder.Subframe subframe(Box box) { return hosted.subframe(box); }

    /**
     * Handle one input event.
     *
     * @param clipboard the paste payload, otherwise null
     */
    public void input(InputEvent event, String clipboard) {
        // Events without a location get NaN coordinates.
        float x = event instanceof InputEvent.Located l ? l.x() : Float.NaN;
        float y = event instanceof InputEvent.Located l ? l.y() : Float.NaN;
        input(event, clipboard, x, y);
    }

    void input(InputEvent event, String clipboard, float topX, float topY) {
        // Input goes through postInput, as do focus changes, tab moves and edit commands.
        actor.postInput(() -> input.onInput(event, clipboard, topX, topY));
    }

    /** The window's focus changed. */
    public void focus(boolean on) { actor.postInput(() -> focusing.viewFocus(on)); }

    /** The view moved on- or off-screen. */
    public void visible(boolean on) {
        actor.post(() -> {
            // The actor learns the visibility first; a live document is then told as well.
            actor.shown(on);
            if (liveDoc != null) liveDoc.visible(on, true);
        });
    }

    public void focusLeft() {
        actor.postInput(focusing::focusLeft);
    }

    public void tabAsksHost() {
        actor.post(() -> focusing.asksHost = true);
    }

    /** Moves focus forward or backward, wrapping at the ends if asked. */
    public void tab(boolean next, boolean wrap) {
        // Maps next to a step of +1 and previous to a step of -1.
        actor.postInput(() -> focusing.moveFocus(next ? 1 : -1, wrap));
    }

    /** Applies one edit command. */
    public void edit(dev.calbevel.armaweave.embed.EditCommand command, String clipboard) {
        actor.postInput(() -> EditCommands.run(this, command, clipboard));
    }

    public PointHits.Answer pointAt(float x, float y) {
        actor.check("PageView.pointAt");
        return PointHits.at(this, x, y);
    }

    public void viewport(Viewport viewport) { viewports.offer(viewport); }

    public void scrolled(ScrollState state) { scrollStates.offer(state); }

    public void pictures(boolean hosted) { images.hosted(hosted); }

    public void imageReady(ImageReady ready) {
        actor.post(() -> imageLoads.onImageReady(ready));
    }

    public void translations(TranslationTable table) {
        actor.post(() -> {
            // The new table's markMissing flag replaces the default false. The pipeline is then
            // notified under the name "$t".
            translations = new Translations(table::lookup, table.markMissing());
            pipeline.pageNameChanged("$t");
        });
    }

    public void settings(ViewSettings next) {
        // Null is rejected on the calling thread. On the actor, the previous settings are kept so
        // mediaChanges can compare old and new.
        Objects.requireNonNull(next, "settings");
        actor.post(() -> {
            var was = settings;
            settings = next;
            mediaChanges.settings(was, next);
        });
    }

    public void released(FrameReleased released) {
        actor.post(() -> actor.check("PageView.released"));
    }

    /** Applies the result of {@code work} on the actor, then rebuilds. */
    public <T> void await(CompletableFuture<T> work, BiConsumer<T, Throwable> apply) {
        // The counter rises before the future is watched, so busy() is true at once. It falls on
        // the actor before apply runs, and the finally block rebuilds every layer and rechecks
        // loading even if apply throws.
        waiting.incrementAndGet();
        work.whenComplete((T value, Throwable failure) -> actor.post(() -> {
            waiting.decrementAndGet();
            try { apply.accept(value, failure); }
            finally { buildAll("await"); loadCheck.recheck(); }
        }));
    }

    public void addFace(dev.calbevel.armaweave.font.DeclaredFace face) { pageFonts.addFace(face); }
    public void removeFace(dev.calbevel.armaweave.font.DeclaredFace face) { pageFonts.removeFace(face); }

    public java.util.List<dev.calbevel.armaweave.font.DeclaredFace> declaredFaces() {
        return pageFonts.declaredFaces();
    }

    public Runnable onFontChange(Runnable l) { return pageFonts.onChange(l); }

    public CompletableFuture<Void> fontsReady() { return pageFonts.fontsReady(); }

    public void metrics(TextMetrics fixed) { pageFonts.metrics(fixed); }

    /** Answers a query on the actor. */
    public <T> CompletableFuture<T> query(java.util.function.Function<PageView, T> question) {
        // A question that throws completes the future exceptionally instead of failing the actor
        // task.
        CompletableFuture<T> out = new CompletableFuture<>();
        actor.post(() -> {
            try { out.complete(question.apply(this)); }
            catch (Throwable t) { out.completeExceptionally(t); }
        });
        return out;
    }

    /** {@code {builds, sites refreshed, subtrees remade, boxes made, boxes reused}}. */
    long[] updateCounts() {
        // Boxes made and reused are summed over every cached builder.
        long made = 0, reused = 0;
        for (BoxBuilder b : builders.values()) { made += b.boxesMade; reused += b.boxesReused; }
        return new long[] {builds, pipeline.sitesRefreshed, pipeline.subtreesRemade, made, reused};
    }

    public long prebuilds() { actor.check("PageView.prebuilds"); return loadFlow.prebuilds; }

    public long buildsAndUpdates() {
        actor.check("PageView.buildsAndUpdates");
        return builds + firstBuilds + pipeline.sitesRefreshed + pipeline.subtreesRemade;
    }

    private void onViewport(Viewport v) {
        actor.check("PageView.viewport");
        // An identical width, height and scale is ignored. For example, if only the scale goes
        // from 1 to 2, the recorder is dropped and a record is requested, the size-only handlers
        // (mediaChanges.resized and transitions.viewportResized) are skipped, and the live
        // document and element index are still told.
        if (v.width() == width && v.height() == height && v.scale() == scale) return;
        boolean sized = v.width() != width || v.height() != height;
        boolean scaled = v.scale() != scale;
        width = v.width(); height = v.height(); scale = v.scale();
        /* A scale change drops the recorder. */
        if (scaled) { recorder = null; recordAgain(); }
        if (sized) mediaChanges.resized();
        if (liveDoc != null) liveDoc.viewportResized();
        if (sized) transitions.viewportResized();
        elements.environmentChanged();
    }

    static float clamp(float v, float max) { return clamp(v, max, 0); }
    /**
     * A negative max is treated as 0, and min wins over max. For example, clamp(50, 30) gives 30,
     * clamp(-5, 30) gives 0, and clamp(10, 3, 5) gives 5.
     */
    static float clamp(float v, float max, float min) {
        return Math.max(min, Math.min(v, Math.max(0, max)));
    }

    /** Replaces the animation clock. */
    public void clock(LongSupplier nanos) { clock = nanos; }

    @Override public Motion motion() { return motion; }

    /** A live document's effects for an element, or none without one. */
    private List<ElementEffects.Effect> scriptEffects(Element el, String pseudo) {
        // Without a live document the list is always empty.
        return liveDoc == null ? List.of() : liveDoc.effects().of(el, pseudo);
    }

    public void mediaState(Element media, MediaState state) {
        // Forwards the state to media controls, text tracks and, if there is one, the live
        // document.
        actor.check("PageView.mediaState");
        mediaControls.state(media, state);
        textTracks.state(media, state);
        if (liveDoc != null) liveDoc.media().received(media, state);
    }

    @Override public MediaBar mediaBar(Box box) { return mediaControls.look(box); }

    @Override public Box cues(Box video, float w, float h) {
        return textTracks.overlay(video, w, h);
    }

    @Override public void mediaBox(Box box, boolean gone) {
        mediaEvents.box(box, gone);
    }

    public void videoChanged(Element video, int pixelW, int pixelH, boolean shown) {
        actor.check("PageView.videoChanged");
        // The new size and visibility are stored on the element before it is marked for update.
        video.video(pixelW, pixelH, shown);
        elementsChanged("videoChanged", false, List.of(video));
    }

    /** Marks changed elements for a live update, or rebuilds everything.
     *  With {@code model}, forms and fieldsets around them get their
     *  validity states marked too. */
    void elementsChanged(String why, boolean model, List<Element> els) {
        // Falls back to buildAll when incremental live updates are off or there is no live state.
        // Validity pseudo-classes are marked only for model changes, and only when the screen
        // builder's invalidation reads them. When the screen layer already needs a build, the
        // element marks are skipped but liveDirt is still called.
        if (LiveUpdates.LIVE_INCREMENTAL && live.liveState()) {
            boolean reads = model && LiveUpdates.readsValidity(layers.get(0).builder.invalidation());
            /* A screen layer already due a rebuild needs no marks. */
            if (!layers.get(0).build) for (Element e : els) {
                live.liveName(e, null);
                if (reads) {
                    Element f = FormEntries.owner(e);
                    // The owning form and every fieldset ancestor get each of the four validity
                    // names marked, not only the changed element.
                    if (f != null) for (String s : VALIDITY) live.liveName(f, s);
                    for (Element up = e.parent(); up != null; up = up.parent())
                        if (up.tag().equals("fieldset")) for (String s : VALIDITY)
                            live.liveName(up, s);
                }
            }
            live.liveDirt();
        } else buildAll(why);
    }

    private static final List<String> VALIDITY =
        List.of(":valid", ":invalid", ":user-valid", ":user-invalid");

    ViewTransition vt;

    void out(Data command) {
        // Goes to whichever sink was last set by commands().
        commands.accept(command);
    }

    /** Whether any layer or pending update still needs work. */
    boolean dirty() {
        // Any layer with a pending build, a change list, a layout request, queued subtrees or
        // restyle marks counts as dirty; after that, pending live updates or sheets count too.
        for (Layer l : layers)
            if (l.build || l.changed != null || l.layoutNeeded || !l.solo.isEmpty()
                    || RestyleStep.marked(l)) return true;
        return live.pending() || pendingSheets.pending();
    }

    /** Interaction state changed for these keys; repaints the affected boxes. */
    void stateChanged(String... paths) {
        // Layers waiting for a build or without a box are skipped. Each returned box is repainted,
        // and a textarea whose mark value has bit 2 set is also remade. A record is requested even
        // when nothing was marked.
        for (Layer l : layers) {
            if (l.build || l.box == null) continue;
            for (Map.Entry<Box, Integer> e
                    : l.builder.marks.stateChanged(this, l, paths).entrySet()) {
                e.getKey().markPaint();
                if ((e.getValue() & 2) != 0 && e.getKey().tag.equals("textarea"))
                    live.remakeField(l, e.getKey());
            }
        }
        recordAgain();
    }

    /** {@code {builds, live updates, rebuilt, kept boxes, cascades, cache hits, restyles}}. */
    public long[] liveCounts() {
        // Sums live rebuilds, kept boxes, cascades and both cache-hit kinds over every cached
        // builder.
        long rebuilt = 0, kept = 0, cascades = 0;
        for (BoxBuilder b : builders.values()) { rebuilt += b.liveRebuilds; kept += b.liveKeptBoxes; cascades += b.cascades; }
        long hits = 0;
        for (BoxBuilder b : builders.values()) hits += b.cacheHits + b.sharedHits;
        return new long[] {builds, live.updates(), rebuilt, kept, cascades, hits, restyles};
    }

    /** Marks the screen layer for a full build. */
    public void rebuildAll() {
        actor.check("PageView.rebuildAll");
        // The build is recorded under the reason "desk tool".
        layers.get(0).markBuild("desk tool"); schedule();
    }

    public long[] styleCounts() { return BoxBuilder.styleCounts(builders.values()); }

    public Pagination.Result paginate(Pagination.Geometry geo) { return paginate(geo, 0, null); }
    public Pagination.Result paginate(Pagination.Geometry geo, int first, Pagination.Anchor from) {
        // Starts at absolute offset 0 with no carried counters.
        return paging.paginate(geo, first, from, 0, Map.of());
    }

    /**
     * Paginate from an absolute offset, carrying counter values in.
     */
    public Pagination.Result paginate(Pagination.Geometry geo, int first,
            Pagination.Anchor from, float absFrom, Map<String, Float> carry) {
        return paging.paginate(geo, first, from, absFrom, carry);
    }

    /** The canvas background's declarations, or empty. */
    public String canvasBackground() {
        actor.check("PageView.canvasBackground");
        Layer screen = layers.get(0);
        if (screen.box == null) return "";
        // Empty when there is no screen box or no canvas source. Each background property present
        // on the source style is appended as name:value; and absent ones are left out.
        Box src = BackgroundPainter.canvasSource(screen.box);
        if (src == null) return "";
        StringBuilder b = new StringBuilder();
        for (String k : new String[]
                {"background-color", "background-image", "background-position", "background-size",
                "background-repeat", "background-origin", "background-clip"}) {
            String v = src.style.get(k, null);
            if (v != null) b.append(k).append(':').append(v).append(';');
        }
        return b.toString();
    }

    /** The root element's font size and custom properties as an {@code html} rule. */
    public String rootRule() {
        actor.check("PageView.rootRule");
        Layer screen = layers.get(0);
        if (screen.box == null) return "";
        Box r = screen.box;
        // Descends through single element children until it reaches an html box. It stops early at
        // any box with zero or several children, or whose only child is not an element. The same
        // walk appears in the root methods below.
        while (r.kids.size() == 1 && r.kids.get(0).kind == Box.Kind.ELEMENT && !"html".equals(r.tag))
            r = r.kids.get(0);
        // Builds "html{font-size:" plus the size and "px;", then each custom property as
        // name:value;, then a closing brace.
        StringBuilder b = new StringBuilder("html{font-size:").append(r.style.fontSize).append("px;");
        for (Map.Entry<String, String> e : r.style.customProperties().entrySet())
            b.append(e.getKey()).append(':').append(e.getValue()).append(';');
        return b.append('}').toString();
    }

    /** The root's {@code counter-reset}, or null when absent or none. */
    public String rootCounters() {
        actor.check("PageView.rootCounters");
        Layer screen = layers.get(0);
        if (screen.box == null) return null;
        Box r = screen.box;
        while (r.kids.size() == 1 && r.kids.get(0).kind == Box.Kind.ELEMENT && !"html".equals(r.tag))
            r = r.kids.get(0);
        String v = r.style.props.get("counter-reset");
        // A value of "none", even with surrounding spaces, gives null; other values are returned
        // untrimmed.
        return v == null || v.trim().equals("none") ? null : v;
    }

    /** The root's {@code lang}, or empty. */
    public String rootLang() {
        actor.check("PageView.rootLang");
        Layer screen = layers.get(0);
        if (screen.box == null) return "";
        Box r = screen.box;
        while (r.kids.size() == 1 && r.kids.get(0).kind == Box.Kind.ELEMENT && !"html".equals(r.tag))
            r = r.kids.get(0);
        String l = r.attrs.get("lang");
        return l == null ? "" : l.trim();
    }

    /** Whether the document is empty or its root is {@code display: none}. */
    public boolean rootHidden() {
        actor.check("PageView.rootHidden");
        Layer screen = layers.get(0);
        if (screen.box == null) return false;
        Box r = screen.box;
        while (r.kids.size() == 1 && r.kids.get(0).kind == Box.Kind.ELEMENT && !"html".equals(r.tag))
            r = r.kids.get(0);
        // && binds tighter than ||, so this is true when both the found root and the screen box
        // have no children, or when an html root has display none. With no screen box the answer
        // is false.
        return r.kids.isEmpty() && screen.box.kids.isEmpty()
            || "html".equals(r.tag) && r.style != null && r.style.display == Display.NONE;
    }

    /** The root's custom properties. */
    public Map<String, String> rootVars() {
        actor.check("PageView.rootVars");
        Layer screen = layers.get(0);
        if (screen.box == null) return Map.of();
        Box r = screen.box;
        while (r.kids.size() == 1 && r.kids.get(0).kind == Box.Kind.ELEMENT && !"html".equals(r.tag))
            r = r.kids.get(0);
        return r.style == null ? Map.of() : r.style.customProperties();
    }

    /**
     * Return the root writing-mode and direction as {@code {wmode, dir}}.
     */
    public String[] rootFlow() {
        actor.check("PageView.rootFlow");
        Layer screen = layers.get(0);
        if (screen.box == null) return new String[] {"horizontal-tb", "ltr"};
        Box r = screen.box;
        while (r.kids.size() == 1 && r.kids.get(0).kind == Box.Kind.ELEMENT && !"html".equals(r.tag))
            r = r.kids.get(0);
        // The style's wmode is used as an index into these five names; rtl chooses the direction.
        // With no screen box the answer is horizontal-tb and ltr.
        String[] names = {"horizontal-tb", "vertical-rl", "vertical-lr",
            "sideways-rl", "sideways-lr"};
        return new String[] {names[r.style.wmode], r.style.rtl ? "rtl" : "ltr"};
    }

    /** The size of the first box with this tag, as {@code [w, h]} or null. */
    public float[] sizeOf(String tag) {
        actor.check("PageView.sizeOf");
        Layer screen = layers.get(0);
        Box b = screen.box == null ? null : firstTagged(screen.box, tag);
        return b == null ? null : new float[] {b.w, b.h};
    }

    /**
     * A depth-first, pre-order search that descends only into element children, so the first match
     * in document order wins.
     */
    private static Box firstTagged(Box b, String tag) {
        if (b.kind == Box.Kind.ELEMENT && tag.equals(b.tag)) return b;
        for (Box k : b.kids) { Box f = k.kind == Box.Kind.ELEMENT ? firstTagged(k, tag) : null; if (f != null) return f; }
        return null;
    }

    /** Full layout passes the view has performed. */
    public long layoutPasses() { actor.check("PageView.layoutPasses"); return pipeline.layouts; }

    /** Layout instrumentation summed over every layer's last pass. */
    public long[] layoutCounts() {
        actor.check("PageView.layoutCounts");
        // Sixteen slots summed over every layer that has a layout.
        long[] out = new long[16];
        for (Layer l : layers)
            if (l.layout != null) l.layout.addCounts(out);
        return out;
    }

    long recordedBoxes() { return recorder == null ? 0 : recorder.painted(); }
    long boxesRestyled() { long n = 0; for (Layer l : layers) if (l.builder != null) n += l.builder.restyled; return n; }
    long boxesLaid() { long n = 0; for (Layer l : layers) if (l.layout != null) n += l.layout.laidOut(); return n; }

    record Hit(Layer layer, Box box, boolean blocked) {}

    /** A box's position in its root's coordinates, net of its scroll chain. */
    public static float absX(Box b) {
        // Subtracts the box's own scroll chain offset and adds each ancestor's x. For example, x
        // 10, chain offset 4 and a parent at x 100 under a root at 0 give 106.
        float x = b.x - ScrollChain.x(b);
        for (Box p = b.parent; p != null; p = p.parent) x += p.x;
        return x;
    }
    public static float absY(Box b) {
        float y = b.y - ScrollChain.y(b);
        for (Box p = b.parent; p != null; p = p.parent) y += p.y;
        return y;
    }

    /**
     * Reports regions of boxes carrying this attribute; null or empty
     * turns the reports off.
     */
    public void watchRegions(String attribute) {
        actor.check("PageView.watchRegions");
        // Empty and null both turn the reports off. Clearing regionsSent makes the next record
        // report every region again.
        recording.regionAttr = attribute == null || attribute.isEmpty() ? null : attribute;
        recording.regionsSent.clear();
        recordAgain();
    }

    public void watchContentSize(boolean on) {
        actor.check("PageView.watchContentSize");
        // Clearing sizeSent makes the next record report the size again.
        recording.sizeWatched = on; recording.sizeSent = null;
        if (on) recordAgain();
    }

    public void scrollIntoView(String id, String block, String inline, boolean smooth, boolean auto) {
        hostRequests.scrollIntoView(id, block, inline, smooth, auto);
    }

    public void focusById(String id, boolean selectAll) { hostRequests.focusById(id, selectAll); }

    @Override public int mediaFlags(Element el) { return mediaControls.flags(el); }

    /** Re-marks media-rule styles for an element whose media flags changed. */
    void mediaFlagsChanged(Element e) {
        // Ignored when the element has no box, or when its layer is waiting for a build, has no
        // box or builder, or its builder has no media rules. A run is scheduled only when the
        // marks change.
        Instance i = elements.instanceOf(e);
        if (i == null || i.box == null) return;
        Layer l = layerOf(i.box);
        if (l == null || l.build || l.box == null || l.builder == null || !l.builder.mediaRules) return;
        if (l.builder.marks.mediaChanged(i, mediaControls.flags(e))) schedule();
    }

    @Override public boolean targetCurrentId(String id) { return scrollParts.targetCurrentId(id); }

    public boolean queryCommandSupported(String name) { return execCommands.queryCommandSupported(name); }
    public boolean queryCommandEnabled(String name) { return execCommands.queryCommandEnabled(name); }
    public boolean execCommand(String name, String value) { return execCommands.execCommand(name, value); }

    void relayout(Box box) {
        // The layer is found by key, and the box is then marked for both layout and paint.
        layerStack.layerOf(box.key).needLayout(box);
        repaint(box);
    }

    @Override public int[] selection(Box box) { return fieldText.selection(box); }

    List<?> listOptions(Box b) {
        // Any value under "options" that is not a List gives an empty list.
        return b.values.get("options") instanceof List<?> l ? l : List.of();
    }

    /** A picker's answer for the box under {@code key}. */
    public void picked(String key, List<?> answer) {
        // Unknown, non-picker or disabled boxes ignore the answer. A plain file input gets the raw
        // answer objects, cut to the first one unless multiple is set; for example, ["a", "b"]
        // without multiple becomes ["a"]. Other plain controls get the sanitized first value, or
        // "" when the answer is empty. Otherwise the value goes into page state.
        Box b = byKey.get(key);
        if (b == null || !b.isPicker() || b.disabled()) return;
        List<String> values = new ArrayList<>(answer.size());
        for (Object o : answer) values.add(String.valueOf(o));
        if (b.type().equals("file") && Bindings.plain(b)) {
            List<?> files = answer.isEmpty() ? List.of()
                : b.attrs.containsKey("multiple") ? answer : answer.subList(0, 1);
            forms.writePlain(b, files);
            return;
        }
        if (Bindings.plain(b)) {
            if (b.type().equals("file")) forms.writePlain(b, values.isEmpty() ? List.of()
                : b.attrs.containsKey("multiple") ? values : values.subList(0, 1));
            else forms.writePlain(b, Pickers.sanitize(b.type(), values.isEmpty() ? "" : values.get(0)));
            return;
        }
        Map<String, Object> st = pageState(key);
        Object value;
        if (b.type().equals("file")) {
            List<String> names = values.isEmpty() ? List.of()
                : b.attrs.containsKey("multiple") ? values : values.subList(0, 1);
            st.put("picked", Pickers.fileLabel(names));
            value = names;
        } else {
            String v = Pickers.sanitize(b.type(), values.isEmpty() ? "" : values.get(0));
            /* Shown from page state only when nothing bound handles the value. */
            if (b.inst().bind == null && b.inst().onChange == null && b.inst().onInput == null) st.put("picked", v);
            else st.remove("picked");
            value = v;
        }
        // The view state change comes before the input event, which goes to onChange when present
        // and to onInput otherwise.
        viewStateChanged(key);
        bindings.fireInput(b, b.inst().onChange != null ? b.inst().onChange : b.inst().onInput, value);
    }

    /** Collects the input, select and textarea boxes under {@code from}. */
    static void controls(Box from, List<Box> out) {
        // Skips non-element boxes and stops at each control found, so controls nested inside
        // another control are not collected.
        for (Box k : from.kids) {
            if (k.kind != Box.Kind.ELEMENT) continue;
            if (k.tag.equals("input") || k.tag.equals("select") || k.tag.equals("textarea")) out.add(k);
            else controls(k, out);
        }
    }

    enum SubmitVia { USER, REQUEST_SUBMIT, SUBMIT_METHOD }

    Box boxOf(Element el) {
        // A linear scan comparing sources by identity; the first match wins.
        for (Box b : byKey.values()) if (b.source == el) return b;
        return null;
    }

    /** The entries a plain form would submit, or none. */
    public List<FormEntry> formEntries(String formId, String submitterId) {
        actor.check("PageView.formEntries");
        Box form = find(formId);
        Box submitter = submitterId == null ? null : find(submitterId);
        // An empty list is returned for a missing form, a form without a source, a non-plain form
        // or a box that is not a form. An unknown submitter id just means no submitter.
        if (form == null || form.source == null || !form.source.plain() || !form.tag.equals("form")) return List.of();
        return FormEntries.entries(form.source, submitter == null ? null : submitter.source, controls);
    }

    public void showFragment(String fragment) {
        actor.post(() -> {
            // A null fragment is passed on as the empty string.
            scrolling.showFragment(layers.get(0), fragment == null ? "" : fragment);
            schedule();
        });
    }

    public String documentTitle() {
        actor.check("PageView.documentTitle");
        Layer screen = layers.get(0);
        // Empty until the screen layer has a root element.
        return screen.root == null ? "" : Links.title(screen.root);
    }

    public List<IconLink> iconLinks() {
        actor.check("PageView.iconLinks");
        Layer screen = layers.get(0);
        return screen.root == null ? List.of() : Links.icons(screen.root, links.baseOf(screen, screen.root));
    }

    Box focused() { return in.focusKey == null ? null : byKey.get(in.focusKey); }

    /** A spoken description of a box: its label, role and state. */
    public static String describe(Box box) {
        // The label comes from aria-label, then alt, then title, then trimmed text. Without an
        // explicit role, one is inferred from the control kind. For example, a disabled button
        // titled "Send" reads "Send, button, disabled". An empty label drops the leading comma
        // before the role.
        String label = box.attrs.get("aria-label");
        if (label == null) label = box.attrs.get("alt");
        if (label == null) label = box.attrs.get("title");
        if (label == null) label = Bindings.text(box).trim();
        String role = box.attrs.get("role");
        if (role == null) {
            if (box.tag.equals("button") || box.isButtonInput()) role = "button";
            else if (box.attrs.containsKey("switch")) role = "switch";
            else if (box.isCheckbox()) role = box.type();
            else if (box.isRange()) role = "slider";
            else if (box.tag.equals("select")) role = "list";
            else if (box.isTextInput()) role = "text field";
        }
        StringBuilder out = new StringBuilder(label);
        if (role != null) out.append(out.length() > 0 ? ", " : "").append(role);
        if (box.isCheckbox()) out.append(box.checked() ? ", on" : ", off");
        if (box.isRange() || box.tag.equals("select") || box.isTextInput()) {
            String value = box.attrs.getOrDefault("value", "");
            if (!value.isEmpty()) out.append(", ").append(value);
        }
        if (box.disabled()) out.append(", disabled");
        return out.toString();
    }

    public String text(String id) {
        // Null when no box matches the id.
        Box b = find(id);
        return b == null ? null : inputText(b);
    }

    public Element elementById(String id) { return hostRequests.elementById(id); }

    public Box find(String id) { return hostRequests.find(id); }

    @Override public boolean inTopLayer(Element el) {
        return layerStack.topEls.containsKey(el);
    }
    @Override public boolean fullscreen(Element el) {
        // True only when the live document's top layer has any fullscreen element and this element
        // is one of them.
        return liveDoc != null && liveDoc.topLayer().anyFullscreen() && liveDoc.topLayer().fullscreen(el);
    }
    @Override public String topLayerKind(Element el, String scene) {
        Layer l = layerStack.topEls.get(el);
        // A kind is reported only when the element's layer owns the scene key.
        return l != null && l.owns(scene) ? l.topKind : null;
    }
    @Override public boolean targetCurrent(String scene) {
        return scrollParts.targetCurrent(scene);
    }
    @Override public boolean scrollEnd(String scene, String edge) {
        return scrollParts.scrollEnd(scene, edge);
    }
    @Override public String hoverKey() { return in.hoverKey; }

    /**
     * The focus key is hidden while the view itself is unfocused.
     */
    @Override public String focusKey() { return in.viewFocused ? in.focusKey : null; }

    @Override public String activeKey() { return in.activeKey; }

    @Override public float scroll(String key) { return scrolls.getOrDefault(key, 0f); }

    @Override public float scrollX(String key) { return scrollsX.getOrDefault(key, 0f); }

    /** The scroller's scroll origin; {@code NaN} when unknown. */
    @Override public float scrollOrigin(String key) {
        return scrollOrigins.getOrDefault(key, Float.NaN);
    }

    /* The scroller's current offset and its stored viewport value, or null. */
    @Override public float[] viewport(String key) {
        // Returns a new array on every call. With a stored {30, 400} and a current scroll of 50
        // the result is {50, 400}; without a current scroll it is {30, 400}.
        final float[] v = scrollViewports.get(key);
        return v == null ? null : new float[]
            {scrolls.getOrDefault(key, v[0]), v[1]};
    }

    /** Whether {@code box} is the box indexed under its key. */
    @Override public boolean indexed(Box box) {
        return byKey.get(box.key) == box;
    }

    /** The box's offset from the content top of its nearest scrolling ancestor, or 0. */
    @Override public float offsetInScroll(String key) {
        // Adds y offsets up the parent chain and stops at the first scrolling parent, minus that
        // parent's content top. For example, y 20, parent y 30 and a scrolling grandparent with
        // content top 5 give 45. An unknown key or no scrolling ancestor gives 0.
        Box box = byKey.get(key);
        float top = 0;
        for (Box b = box; b != null && b.parent != null; b = b.parent) {
            top += b.y;
            if (b.parent.style.scrolls()) return top - b.parent.contentTop();
        }
        return 0;
    }

    @Override public String dragKey() { return in.dragSourceKey; }

    @Override public boolean focusVisible() { return in.keyboardFocus; }

    /** Sizes that override the view size for media queries and viewport units. */
    private float[] unitViewport, mediaSize;
    /**
     * Both overrides stay null until set; media() then uses the view size, and unitViewport()
     * returns null.
     */
    public void mediaViewport(float w, float h) { mediaSize = new float[] {w, h}; }
    public void unitViewport(float w, float h) { unitViewport = new float[] {w, h}; }
    @Override public float[] unitViewport() { return unitViewport; }

    @Override public Media.State media() {
        // The settings field is read once, so every value comes from the same settings even if
        // another assignment happens on the actor.
        ViewSettings s = settings;
        return new Media.State(mediaSize != null ? mediaSize[0] : width,
            mediaSize != null ? mediaSize[1] : height,
            s.contrast() == ViewSettings.Contrast.MORE,
            s.colorScheme() == ViewSettings.ColorScheme.LIGHT,
            s.displayMode().css(), pixelRatio(s), s.reducedMotion(),
            s.hover(), s.pointer().css(), s.environment());
    }

    @Override public Set<String> rootClasses() {
        return rootClasses(settings);
    }

    /** Window state becomes a root class. */
    Set<String> rootClasses(ViewSettings s) {
        // A maximized window adds one class; otherwise the set is empty.
        return s.window().maximized() ? MAXIMIZED : Set.of();
    }

    private static final Set<String> MAXIMIZED = Set.of("window-maximized");

    @Override public ControlStates controls() { return controls; }
    @Override public String dropKey() { return in.dropKey; }

    /** The page state for a key, created on first use. */
    @Override public java.util.Map<String, Object> pageState(String key) {
        return pageStates.computeIfAbsent(key, k -> new java.util.HashMap<>());
    }
    @Override public boolean dropAfter() { return in.dropAfter; }

    @Override public String inputText(Box box) { return fieldText.inputText(box); }

    @Override public int caret(Box box) { return fieldText.caretOf(box); }

    @Override public BitSet listChosen(Box box) {
        return forms.listWorked(box);
    }

    /** The list's stored scroll top, or -1. */
    @Override public int listTop(Box box) {
        // Only an Integer stored under "listTop" counts; any other value, or no state for the key,
        // gives -1.
        return pageStates.get(box.key) != null && pageStates.get(box.key).get("listTop") instanceof Integer t ? t : -1;
    }

    /** The user-resized size stored for this page and key, or null. */
    @Override public float[] userSize(String key) {
        // The key joins the page key and box key with "|". USER_SIZES is a static field of
        // Resizing, so views with the same page key share stored sizes.
        return Resizing.USER_SIZES.get(resizing.pageKey() + "|" + key);
    }

    public Frame frame() { actor.check("PageView.frame"); return last; }

    /** True while a pipeline run is scheduled. */
    public boolean pending() { actor.check("PageView.pending"); return scheduled; }
    /** True when nothing is pending but endless animations. */
    public boolean idleExceptEndless() { actor.check("PageView.idleExceptEndless"); return !realPending && motion.onlyEndless(); }
    public long builds() { actor.check("PageView.builds"); return builds; }
    public long firstBuilds() { actor.check("PageView.firstBuilds"); return firstBuilds; }
    /** Build counts by cause, as a copy. */
    public java.util.Map<String, Long> buildReasons() { actor.check("PageView.buildReasons"); return new java.util.TreeMap<>(buildsBy); }
    /** True while awaited work is outstanding. */
    public boolean busy() { return waiting.get() > 0; }
    /** The screen layer's root box. */
    public Box root() { actor.check("PageView.root"); return layers.get(0).box; }

    /** Every layer's root box, screen layer first. */
    public List<Box> layerRoots() {
        actor.check("PageView.layerRoots");
        List<Box> out = new ArrayList<>();
        // Layers that have not built a box yet are left out.
        for (Layer l : layers) if (l.box != null) out.add(l.box);
        return out;
    }

    /** The layer whose root holds the box; the screen layer when none does. */
    Layer layerOf(Box b) {
        // Climbs to the top box and matches it against each layer's root by identity.
        Box top = b;
        while (top != null && top.parent != null) top = top.parent;
        for (Layer l : layers) if (l.box == top) return l;
        return layers.get(0);
    }

    /** Characters of {@code frag} per font family; empty for atoms and empty text. */
    public Map<String, Integer> faceFamilies(Box.Frag frag) {
        actor.check("PageView.faceFamilies");
        // Atoms and empty or missing text give an empty map; otherwise the font chain for the
        // fragment's style reports characters per family.
        if (frag.atom() != null || frag.text() == null || frag.text().isEmpty()) return Map.of();
        Layer l = layerOf(frag.owner() != null ? frag.owner() : frag.atom());
        var chain = l.parsed.fonts().chain(PageSelection.fontOf(frag.style()));
        return chain.families(frag.text());
    }

    /** The family that drew the most characters of {@code frag}, or empty. */
    public String faceFamily(Box.Frag frag) {
        // Only a strictly larger count replaces the best, so with {Serif:5, Sans:3} the answer is
        // Serif, and ties keep whichever family the map yields first.
        String best = ""; int most = 0;
        for (var e : faceFamilies(frag).entrySet()) if (e.getValue() > most) { most = e.getValue(); best = e.getKey(); }
        return best;
    }

    public Box.Bounds borderUnion(Box box) {
        actor.check("PageView.borderUnion");
        return BoxGeometry.borderUnion(box, layerOf(box).layout());
    }

    /** The screen layer's content extent, or 0 before it has a box. */
    public float contentHeight() {
        actor.check("PageView.contentHeight");
        Box root = layers.get(0).box;
        if (root == null) return 0;
        // Under flow 0 the extent is the content height plus the vertical inset; under any other
        // flow it is the box height.
        return root.style.phys().flow == 0
            ? root.contentHeight + root.insetY() : root.h;
    }

    public ViewException error() { actor.check("PageView.error"); return error; }
    public String problem() { actor.check("PageView.problem"); return problem; }

    BiFunction<String, Box.Frag, Float> widthOf(Layer l) {
        final TextMetrics m = l.metrics();
        // The metrics are read once and captured, so the function keeps them even if the layer
        // later gets new metrics.
        return (text, f) -> m.textWidth(text, PageSelection.fontOf(f.style()));
    }

    /** Whether the element's box preserves white space. */
    boolean keepsWhiteSpace(Element e) {
        Box b = elements.boxOf(e);
        return b != null && b.style != null && b.style.preserves();
    }

    Element editingHostFocused() { Box fb = focused(); return fb != null && fb.isEditingHost() ? fb.source : null; }

    /** Places the initial caret in a newly focused editing host unless the selection is already inside it. */
    void hostFocused(Box now) {
        // Only a focused editing host in a live document qualifies. After the DOM selection is
        // synced, a selection whose anchor and focus are both inside the host is kept. Otherwise a
        // collapsed caret is placed at the initial position, shown and announced.
        if (now == null || !now.isEditingHost() || liveDoc == null) return;
        domSelection.syncSelection(true);
        if (domSel != null && Editing.inside(now.source, domSel.anchorNode())
                && Editing.inside(now.source, domSel.focusNode())) return;
        var p = Editing.initialCaret(now.source, this::keepsWhiteSpace);
        domSel = new Document.Selection(p.node(), p.offset(), p.node(), p.offset());
        domSelection.showSelection();
        domSelection.selectionNotify();
    }
    @Override public float[] editCaret(Box b) { return ed.editCaret(b); }

    public String selectedText() { return selecting.selectedText(); }
    public void select(float ax, float ay, float bx, float by) { selecting.select(ax, ay, bx, by); }
    public void selectAll() { selecting.selectAll(); }
    public FindResult findText(String query, dev.calbevel.armaweave.embed.FindOptions options) {
        actor.check("PageView.findText");
        return finding.text(query, options);
    }
    public FindResult findStep(boolean previous) {
        actor.check("PageView.findStep");
        return finding.step(previous);
    }
    public void stopFindingText(boolean preserve) {
        actor.check("PageView.stopFindingText");
        finding.stop(preserve);
    }
    public void clearSelection() { selecting.clearSelection(); }

    @Override public int[] pageSelected(Box block, Box.Frag f) { return selecting.pageSelected(block, f); }
    @Override public Style highlight(Box owner) { return selecting.highlight(owner); }
    @Override public Style part(Box owner, String name) { return selecting.part(owner, name); }

    @Override public List<int[]> findRanges(Box block, Box.Frag f) { return selecting.findRanges(block, f); }
    @Override public Style findStyle(Box owner, boolean current) { return selecting.findStyle(owner, current); }

    @Override public HighlightIndex.Runs customRuns(Box block, List<Box.Frag> all, int selAt) {
        return selecting.customRuns(block, all, selAt);
    }

    @Override public void pageSelectionBegin() {
        selecting.pageSelectionBegin();
    }

    /** Adds a wake slot for the earliest pending motion, font, media or track deadline. */
    List<Frame.Slot> motionSlots(List<Frame.Slot> slots) {
        // Starts from now when a view transition exists or the live document wants a frame,
        // otherwise from the next motion wake. Each later deadline can only lower it, and the font
        // wake is stored into fontWakeAt, where motionFrame reads it. When nothing is due the list
        // is returned unchanged; otherwise a copy gets a Wake slot with id -1.
        long at = vt == null
            && (liveDoc == null || !liveDoc.wantsFrame())
            ? motion.nextWake() : clock.getAsLong();
        at = Math.min(at, transitions.nextWake());
        if (in.hoverNextFrame) at = Math.min(at, clock.getAsLong());
        if (liveDoc != null) at = Math.min(at, liveDoc.animationsDue());
        at = Math.min(at, pageFonts.fontWakeAt = pageFonts.fontWake());
        at = Math.min(at, mediaControls.nextWake());
        at = Math.min(at, textTracks.nextWake());
        if (at == Long.MAX_VALUE) return slots;
        List<Frame.Slot> out = new ArrayList<>(slots);
        out.add(new Frame.Wake(-1, at));
        return out;
    }

    int layerCount() { return layers.size(); }

    void buildWhole() { buildAll("buildWhole"); }

    void buildAll(String why) {
        // Every layer gets the same reason, subject to markBuild's first-reason rule.
        for (Layer l : layers) l.markBuild(why);
        schedule();
    }

    void viewStateChanged(String... keys) { live.viewStateChanged(false, keys); }

    /**
     * Asks only for a new record; nothing is marked for build or layout.
     */
    void recordAgain() { needRecord = true; schedule(); }

    void repaint(Box b) {
        // A null box still triggers a record.
        if (b != null) b.markPaint();
        needRecord = true;
        schedule();
    }

    void markLayers() {
        for (Layer l : layers) if (l.box != null) l.box.markPaint();
    }

    void repaint(Collection<Box> restyled) {
        for (Box b : restyled) b.markPaint();
        needRecord = true;
        schedule();
    }

    /** Posts one pipeline run unless one is already scheduled. */
    void schedule() {
        /* Work scheduled from motion frames does not count as real pending work. */
        if (!fromMotion) realPending = true;
        // realPending is updated before the early return, so a non-motion call counts even when a
        // run is already posted. While scheduled stays true, further calls post nothing, which
        // keeps it to one pipeline run at a time.
        if (scheduled) return;
        scheduled = true;
        actor.post(pipeline::run);
    }
}
