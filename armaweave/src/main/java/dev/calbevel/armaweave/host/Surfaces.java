/*
 * Runs the host-thread side of a rendering engine: it keeps a registry of hosted surfaces, groups
 * them by raster backend, and drives each frame. A host calls beginFrame, which resets the frame
 * budget, counts the frame and ticks every pool's clock. It then calls prepare, which runs posted
 * tasks, completes finished raster jobs, re-uploads glyphs to replacement backends and prepares
 * surfaces in priority order, then settles: it trims pictures over budget, pumps glyph uploads and
 * frees glyphs. Page threads reach the host only through the posted queue, each backend's done
 * queue and the downloads set; the other state is used on the host thread, which most entry points
 * check. Picture memory is counted per backend, and a picture's backing is freed only when no
 * surface on that backend still holds its key.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.data.Snapshot;
import dev.calbevel.armaweave.embed.AppPage;
import dev.calbevel.armaweave.embed.Engine;
import dev.calbevel.armaweave.embed.HostLoop;
import dev.calbevel.armaweave.embed.Profile;
import dev.calbevel.armaweave.embed.Surface;
import dev.calbevel.armaweave.embed.TextureStats;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.embed.ViewClient;
import dev.calbevel.armaweave.image.DecodedImage;
import dev.calbevel.armaweave.page.PageExecutor;
import dev.calbevel.armaweave.text.GlyphAtlas;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;
import java.util.function.LongSupplier;
import java.util.function.UnaryOperator;

/**
 * The host side of the engine. It owns the {@link View}s made on its host thread, the frame
 * budget, and one texture pool and glyph cache reader per raster backend.
 *
 * <p>All calls that touch the engine must come from its {@link HostThread}. Work posted from
 * page threads is run on the {@link HostLoop}, if one is set, and at the start of every
 * {@link #prepare()}.</p>
 */
public final class Surfaces implements Engine {

    /** How long a picture must have been idle before {@link #trimPictures} may evict it. */
    static final long IMAGE_GRACE_NANOS = 1_000_000_000L;

    /** The backend-owned half of a host: the backend, the texture pool it draws from, and its
     * read of the glyph cache. One per backend. */
    static final class Backend {

        /**
         * The backend every surface in this group draws through; it is also the identity key of
         * this group in the engine's backends map.
         */
        final RasterBackend backend;
        final TexturePool pool;
        /** Finished raster jobs waiting to be completed on the host thread. */
        final LinkedBlockingQueue<Tiles.Job> done = new LinkedBlockingQueue<>();
        /** This backend's read of the process-wide glyph cache. */
        final GlyphUploads.Reader glyphs;
        /** The surfaces drawing through this backend. */
        final List<HostedSurface> surfaces = new ArrayList<>();
        /** An explicit per-backend image budget, or -1 for none. */
        long imageBudget = -1;
        /** The last settle saw this backend's pictures above half of their budget. */
        boolean picturesNear;
        /** The bytes this backend's pictures held at the last settle or trim. */
        long pictureBytes;
        /** The device memory, read once. */
        long deviceMemory = -1;
        /** Set when this backend replaced a lost one; cleared by the next restore. */
        boolean restoring;

        /**
         * Creates the pool with the engine's texture budget and hands it to the backend before the
         * glyph reader is made; replacing is true only when contextLost builds a group for a
         * replacement, and restoring is set separately there.
         */
        Backend(RasterBackend backend, long capacity, boolean replacing) {
            this.backend = backend;
            this.pool = new TexturePool(backend, capacity);
            backend.pool(pool);
            this.glyphs = GlyphUploads.shared().reader(replacing);
        }
    }

    /** Registered while it runs so {@link #close()} can end it. */
    interface Download {
        /**
         * Called once per registered download by close, over a copy of the set, so an end that
         * unregisters itself does not disturb the loop.
         */
        void end();
    }

    /** On-screen surfaces first, then larger surfaces before smaller ones. */
    private static final Comparator<HostedSurface> PRIORITY = (a, b) -> {
        // When priorities differ the SCREEN surface sorts first; when they are equal, larger area
        // wins, so areas 200 and 50 compare as 50 against 200 and the 200 surface leads.
        if (a.priorityValue() != b.priorityValue()) {
            return a.priorityValue() == Surface.Priority.SCREEN ? -1 : 1;
        }
        return Float.compare(b.area(), a.area());
    };

    /**
     * Every host-thread entry point asserts against this thread through check before touching
     * engine state.
     */
    private final HostThread host;
    private final PageExecutor executor;
    /**
     * Feeds frame budgets, pool clocks, part timings and the picture grace period; warmFrame and
     * settle use System.nanoTime directly instead.
     */
    private final LongSupplier clock;
    /**
     * One budget shared by every surface within a frame; beginFrame resets it and prepare hands it
     * to each surface in turn.
     */
    private final FrameBudget budget;
    /**
     * Every hosted surface, subframes included, in creation order; order below is a scratch copy
     * rebuilt and sorted in each prepare, so this list keeps its creation order.
     */
    private final List<HostedSurface> surfaces = new ArrayList<>();
    private final List<HostedSurface> order = new ArrayList<>();
    /** One backend-owned half per backend drawing here. */
    private final Map<RasterBackend, Backend> backends = new IdentityHashMap<>();
    /** What each backend's texture pool may hold. */
    private final long textureBudget;
    /** The budget any backend without its own falls back to. */
    private long imageBudget = -1;
    /**
     * Counts beginFrame calls from zero; surfaces are prepared with this number, and trimMemory
     * evicts only pictures last drawn before it.
     */
    private long frame;
    /**
     * Volatile because post reads it from page threads while hostLoop writes it on the host
     * thread.
     */
    private volatile HostLoop loop;
    private boolean waitForRasters;
    /** The engine's running downloads, so {@link #close()} can end them. */
    final Set<Download> downloads = ConcurrentHashMap.newKeySet();
    /**
     * Set once by close; view then refuses to make new views.
     */
    private boolean closed;
    /** Work posted to run on the host thread. */
    private final ConcurrentLinkedQueue<Runnable> posted = new ConcurrentLinkedQueue<>();

    /**
     * Indices into partNanos, one per stage of frame work; timed adds elapsed clock time to one of
     * them, and in this class only PART_SETTLE is timed.
     */
    public static final int PART_PAGE = 0;
    public static final int PART_COMMANDS = 1;
    public static final int PART_INPUT = 2;
    public static final int PART_GLYPHS = 3;
    public static final int PART_IMAGES = 4;
    public static final int PART_RASTER = 5;
    public static final int PART_ACTIVATE = 6;
    public static final int PART_SETTLE = 7;
    public static final int PARTS = 8;
    /**
     * Running totals that nothing here resets, so a caller compares two samples to get the time
     * for a span of frames.
     */
    private final long[] partNanos = new long[PARTS];

    /** The page {@link #warmUp()} renders. */
    private static final String WARM_PAGE =
            "<style>:root { --c: #345; font-family: sans-serif }"
            + " body { margin: 0 }"
            + " .row { display: flex; gap: 4px; padding: 2px 4px; border: 1px solid var(--c)"
            + "; border-radius: 4px; background: linear-gradient(#123, #456); color: #fff }"
            + " .row > span:first-child { flex: 1 }"
            + " .g { display: grid; grid-template-columns: 1fr 2fr }"
            + " button:hover { opacity: .8 } .s { overflow: auto; height: 40px }"
            + " @media (min-width: 200px) { p { margin: 2px } }"
            + "</style>"
            + "<div class=\"g\"><div class=\"row\" each=\"r in m.rows\" key=\"{r.id}\">"
            + "<span>{r.name}</span><span>{r.value}</span></div></div>"
            + "<p>Warm <b>up</b> text, wrapped over a line or two.</p>"
            + "<ul class=\"s\"><li>one</li><li>two</li><li>three</li></ul>"
            + "<button>Ok</button><input value=\"x\">";

    /** Lower bound of an image budget derived from the device memory. */
    public static final long IMAGE_BUDGET_MIN = 256L << 20;
    /** Upper bound of an image budget derived from the device memory. */
    public static final long IMAGE_BUDGET_MAX = 1024L << 20;
    /** The image budget when the device memory is unknown. */
    public static final long IMAGE_BUDGET_UNKNOWN = 512L << 20;

    /**
     * Uses System.nanoTime as the clock, no host loop and the default texture budget.
     */
    public Surfaces(HostThread host, PageExecutor executor) {
        this(host, executor, System::nanoTime);
    }

    public Surfaces(HostThread host, PageExecutor executor, LongSupplier clock) {
        this(host, executor, clock, null);
    }

    public Surfaces(HostThread host, PageExecutor executor, LongSupplier clock, HostLoop loop) {
        this(host, executor, clock, loop, 512L << 20);
    }

    public Surfaces(HostThread host, PageExecutor executor, LongSupplier clock, HostLoop loop,
                    long textureBudget) {
        // A zero or negative budget falls back to 512 MiB (512L << 20 = 536,870,912 bytes).
        this.textureBudget = textureBudget > 0 ? textureBudget : 512L << 20;
        this.host = host;
        this.executor = executor;
        this.clock = clock;
        this.budget = new FrameBudget(clock);
        this.loop = loop;
        // An inline executor runs its page work through this engine's posted queue.
        if (executor.isInline()) {
            // With an inline executor and no host loop set, that work runs only when prepare,
            // prepareOne or close drains the posted queue.
            executor.hostedBy(this::post);
        }
    }

    /**
     * Render {@link #WARM_PAGE} a few times through a backend that draws nothing, so the
     * engine's first-use costs are paid here. Failures are ignored.
     */
    public static void warmUp() {
        try {
            warmFrame();
        } catch (RuntimeException | Error e) {
            // Warming is optional; a failure only leaves the engine cold.
        }
    }

    static Frame warmFrame() {
        // A fresh engine on the calling thread with an inline executor, so page work is posted
        // back and runs inside each prepare of the loop below.
        Surfaces engine = new Surfaces(HostThread.current(), PageExecutor.inline());
        // A backend whose drawing calls all do nothing, in DIRECT mode and drawing quads, so the
        // full pipeline runs without a device.
        RasterBackend none = new RasterBackend() {
            @Override
            public RasterBackend.Mode mode() {
                return RasterBackend.Mode.DIRECT;
            }

            @Override
            public boolean quads() {
                return true;
            }

            @Override
            public void begin(int width, int height, float scale) {
            }

            @Override
            public void glyphs(GlyphAtlas.Page page, int x, int y, int width, int height) {
            }

            @Override
            public void freeGlyphs(int page) {
            }

            @Override
            public void image(DecodedImage image) {
            }

            @Override
            public void draw(OpChunk ops, QuadBuffer quads, RasterBackend.Place place) {
            }

            @Override
            public void end() {
            }
        };
        Frame frame = null;
        // Three passes, each opening and closing its own view; the second row's value is the pass
        // number, "0", "1" then "2", so the model differs on each pass.
        for (int pass = 0; pass < 3; pass++) {
            try (View v = engine.view("warm-up", none, Profile.offline(), ViewClient.NONE)) {
                // The cast holds for views made by this engine, which are HostedView instances.
                HostedSurface s = ((HostedView) v).surface();
                v.resize(320f, 200f, 1f);
                v.show(AppPage.markup("warm-up.html", WARM_PAGE,
                        Snapshot.of(Map.of("m", Map.of("rows", List.of(
                                Map.of("id", "a", "name", "one", "value", "1"),
                                Map.of("id", "b", "name", "two", "value", "" + pass)))))));
                // Each pass gives up after ten seconds of wall time, driving a frame every 0.2 ms
                // (200,000 ns), whether or not a frame has become active.
                long end = System.nanoTime() + 10_000_000_000L;
                while (s.activeFrame() == null && System.nanoTime() < end) {
                    engine.beginFrame();
                    engine.prepare();
                    LockSupport.parkNanos(200_000);
                }
                // Compositing is bracketed by begin and end on the backend at the same 320 by 200
                // size and scale 1 that resize gave the view.
                none.begin(320, 200, 1f);
                s.composite();
                none.end();
                // May still be null if the deadline passed first; only the last pass's frame is
                // returned.
                frame = s.activeFrame();
            }
        }
        return frame;
    }

    HostThread host() {
        return host;
    }

    PageExecutor executor() {
        return executor;
    }

    public void hostLoop(HostLoop loop) {
        host.check("Surfaces.hostLoop");
        this.loop = loop;
    }

    HostLoop loop() {
        return loop;
    }

    /** Queue a task for the host thread and wake the loop, if there is one. */
    void post(Runnable task) {
        // May be called from any thread: the queue is concurrent and the loop is read once into a
        // local, so a concurrent hostLoop call cannot change it between the null check and the
        // use. Each post schedules a full drain, so later drains may find the queue already empty.
        posted.add(task);
        HostLoop l = loop;
        if (l != null) {
            l.execute(this::runPosted);
        }
    }

    private void runPosted() {
        Runnable r;
        // Keeps polling until the queue is empty, including tasks posted by running tasks; a task
        // throwing a RuntimeException is logged and the rest still run, while an Error escapes and
        // leaves later tasks queued.
        while ((r = posted.poll()) != null) {
            try {
                r.run();
            } catch (RuntimeException e) {
                System.getLogger("ArmaWeave").log(System.Logger.Level.ERROR, "A host task failed", e);
            }
        }
    }

    long now() {
        return clock.getAsLong();
    }

    /** Add the time since {@code since} to {@code part}, and return the current time. */
    long timed(int part, long since) {
        // Returning the reading lets a caller chain stages as t = timed(A, t); t = timed(B, t).
        // With since = 1000 and a clock of 1500, 500 is added to the part and 1500 returned.
        long now = clock.getAsLong();
        partNanos[part] += now - since;
        return now;
    }

    public long partNanos(int part) {
        return partNanos[part];
    }

    public FrameBudget budget() {
        return budget;
    }

    @Override
    public void imageBudget(long bytes) {
        host.check("Surfaces.imageBudget");
        // Zero or negative stores -1, so imageBudgetOf falls through to a backend's device-derived
        // value.
        imageBudget = bytes > 0 ? bytes : -1;
    }

    @Override
    public void imageBudget(RasterBackend backend, long bytes) {
        host.check("Surfaces.imageBudget");
        // Creates the backend's group if none exists yet, so a budget may be set before any view
        // draws through it.
        backend(backend).imageBudget = bytes > 0 ? bytes : -1;
    }

    @Override
    public TextureStats textureStats(RasterBackend backend) {
        host.check("Surfaces.textureStats");
        // Uses get rather than backend so asking about an unknown backend creates no group; it
        // answers NONE instead.
        Backend b = backends.get(backend);
        if (b == null) {
            return TextureStats.NONE;
        }
        // Tile bytes are summed over the backend's surfaces, while pool bytes and in-use figures
        // come from the pool itself.
        long tiles = 0;
        for (HostedSurface s : b.surfaces) {
            tiles += s.tileBytes();
        }
        return TextureStats.of(b.pool.bytes(), b.pool.inUse(), tiles);
    }

    /** The image budget of a backend: its own, else the engine's, else an eighth of the
     * device memory held between {@link #IMAGE_BUDGET_MIN} and {@link #IMAGE_BUDGET_MAX},
     * else {@link #IMAGE_BUDGET_UNKNOWN}. */
    long imageBudgetOf(Backend b) {
        // Worked figures for the device case: 4 GiB gives 4096 / 8 = 512 MiB, within bounds; 1 GiB
        // gives 128 MiB, raised to 256 MiB; 16 GiB gives 2 GiB, capped at 1024 MiB.
        if (b.imageBudget > 0) {
            return b.imageBudget;
        }
        if (imageBudget > 0) {
            return imageBudget;
        }
        // The device memory is asked once and cached; a reported zero is cached as well and yields
        // IMAGE_BUDGET_UNKNOWN, and only a negative answer is asked for again on the next call.
        if (b.deviceMemory < 0) {
            b.deviceMemory = b.backend.deviceMemory();
        }
        long device = b.deviceMemory;
        return device > 0
                ? Math.max(IMAGE_BUDGET_MIN, Math.min(IMAGE_BUDGET_MAX, device / 8))
                : IMAGE_BUDGET_UNKNOWN;
    }

    /**
     * Evict every idle picture last drawn before the current frame, on every backend, and
     * free its backing once no surface on that backend still holds it.
     */
    @Override
    public void trimMemory() {
        host.check("Surfaces.trimMemory");
        // Target 0 with a cutoff of Long.MAX_VALUE takes every idle picture the surfaces report,
        // with beforeFrame = frame limiting it to pictures not drawn in the current frame.
        for (Backend b : backends.values()) {
            b.pictureBytes =
                    evictIdle(b, pictureBytes(b), 0, Long.MAX_VALUE, frame);
            // True when more than half the budget is held, e.g. 300 MiB held under a 512 MiB
            // budget gives 600 > 512.
            b.picturesNear = b.pictureBytes * 2 > imageBudgetOf(b);
        }
    }

    /** The bytes the pictures of the backend's surfaces hold. */
    private static long pictureBytes(Backend b) {
        long total = 0;
        for (HostedSurface s : b.surfaces) {
            total += s.pictureBytes();
        }
        return total;
    }

    /**
     * Free idle pictures until a backend's are within its budget once more: least recently
     * drawn first, biggest first at a tie. A freed key goes from the backend only when no
     * surface on it still holds that key.
     */
    private void trimPictures(Backend b) {
        long total = pictureBytes(b);
        long budget = imageBudgetOf(b);
        if (total > budget) {
            // Only pictures idle for longer than the grace are taken.
            total = evictIdle(b, total, budget, clock.getAsLong() - IMAGE_GRACE_NANOS, Long.MAX_VALUE);
        }
        // Stored even when nothing was evicted, so pictureBytes and picturesNear always reflect
        // the latest settle.
        b.pictureBytes = total;
        b.picturesNear = total * 2 > budget;
    }

    /** Free a backend's idle pictures, least recently drawn first (biggest first at a tie),
     * until {@code total} reaches {@code target} or the ones old enough to take run out;
     * returns what is left. */
    private long evictIdle(Backend b, long total, long target, long cutoff, long beforeFrame) {
        // Returns without collecting candidates when the total is already at or under target.
        if (total <= target) {
            return total;
        }
        List<ImageHost.Idle> idle = new ArrayList<>();
        for (HostedSurface s : b.surfaces) {
            s.idlePictures(cutoff, beforeFrame, idle);
        }
        // Sorted by lastDrawn ascending, then bytes descending through the negated key: pictures
        // (5, 1 MB), (5, 4 MB), (9, 2 MB) are taken in the order 4 MB, 1 MB, 2 MB.
        idle.sort(Comparator.comparingLong(ImageHost.Idle::lastDrawn)
                .thenComparing(i -> -i.bytes()));
        for (ImageHost.Idle p : idle) {
            if (total <= target) {
                break;
            }
            // Each eviction lowers the running total by its bytes even when the backing stays
            // because another surface still holds the key; the loop stops as soon as the total
            // reaches target.
            p.host().evict(p.key());
            total -= p.bytes();
            // Called after evict, so the check sees the surfaces' holdings as they are once this
            // picture is evicted.
            freeUnshared(b, p.key());
        }
        return total;
    }

    /**
     * Free an evicted picture's backing on {@code backend} once no surface drawing through it
     * still holds the key.
     */
    void freePicture(HostedSurface s, String key, RasterBackend backend) {
        // Looks up or creates the backend's group, then checks every surface on it before freeing
        // the backing.
        freeUnshared(backend(backend), key);
    }

    private static void freeUnshared(Backend b, String key) {
        // A single surface on the backend still holding the key is enough to keep the backing.
        for (HostedSurface s : b.surfaces) {
            if (s.holdsPicture(key)) {
                return;
            }
        }
        b.backend.freeImage(key);
    }

    @Override
    public Engine.ViewBuilder newView(String name, RasterBackend backend) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(backend, "backend");
        return new Views(name, backend);
    }

    /** The builder a {@link #newView(String, RasterBackend)} starts: setters over the small
     * options, {@link #open()} does the one creation. */
    private final class Views implements Engine.ViewBuilder {

        private final String name;
        private final RasterBackend backend;
        /**
         * Defaults: an offline profile, no client, pictures on, the engine's shared executor, and
         * an identity wrapper around the client.
         */
        private Profile profile = Profile.offline();
        private ViewClient client = ViewClient.NONE;
        private boolean pictures = true;
        private boolean ownPageThread;
        private View pageThreadOf;
        /** Wraps the view's client. */
        private UnaryOperator<ViewClient> front = UnaryOperator.identity();

        Views(String name, RasterBackend backend) {
            this.name = name;
            this.backend = backend;
        }

        @Override
        public Engine.ViewBuilder profile(Profile profile) {
            this.profile = Objects.requireNonNull(profile, "profile");
            return this;
        }

        @Override
        public Engine.ViewBuilder client(ViewClient client) {
            this.client = Objects.requireNonNull(client, "client");
            return this;
        }

        @Override
        public Engine.ViewBuilder pictures(boolean on) {
            this.pictures = on;
            return this;
        }

        @Override
        public Engine.ViewBuilder ownPageThread(boolean on) {
            this.ownPageThread = on;
            return this;
        }

        @Override
        public Engine.ViewBuilder pageThreadOf(View other) {
            this.pageThreadOf = Objects.requireNonNull(other, "other");
            return this;
        }

        @Override
        public Engine.ViewBuilder front(UnaryOperator<ViewClient> front) {
            this.front = Objects.requireNonNull(front, "front");
            return this;
        }

        @Override
        public View open() {
            // Borrow another view's page thread, else pin one of its own, else share the
            // engine's executor.
            PageExecutor own = this.pageThreadOf instanceof HostedView h
                    ? h.surface().executor().retain()
                    : ownPageThread ? PageExecutor.pinned(name) : null;
            return Surfaces.this.view(name, backend, profile, client, pictures, own, front);
        }
    }

    /**
     * Create a view on this thread, drawing through {@code backend}. A given
     * {@code pageThread} is closed if the engine already is.
     */
    private View view(String name, RasterBackend backend, Profile profile, ViewClient client,
              boolean pictures, PageExecutor pageThread, UnaryOperator<ViewClient> front) {
        host.check("Surfaces.view");
        // On a closed engine the page thread passed in is closed before throwing, because no view
        // exists to own it.
        if (closed) {
            if (pageThread != null) {
                pageThread.close();
            }
            throw new IllegalStateException("the engine is closed");
        }
        HostedView v = new HostedView(this, name, backend, profile, client, front, pictures,
                pageThread);
        HostedSurface s = v.surface();
        // Registered in two lists: the engine-wide one that prepare walks, and its backend's,
        // which budgets, glyph frees, release and contextLost consult.
        surfaces.add(s);
        backend(backend).surfaces.add(s);
        return v;
    }

    @Override
    public List<View> views() {
        // Subframes are skipped, so the list holds only top-level views, built fresh on each call.
        List<View> out = new ArrayList<>(surfaces.size());
        for (HostedSurface s : surfaces) {
            // Subframes are drawn here but are not views of their own.
            if (!s.owner.isFrame()) {
                out.add(s.owner);
            }
        }
        return out;
    }

    /** A subframe drawn from this engine, created on its parent's page thread. */
    HostedView frame(HostedView parent, String name, FrameHost.Subframe sf, String key) {
        // Checked against the parent page's actor rather than the host thread; the subframe is not
        // added to any surface list here, which register does on the host thread.
        parent.page().actor().check("Surfaces.frame");
        return new HostedView(this, parent, name, sf, key);
    }

    void register(HostedView v) {
        host.check("Surfaces.register");
        HostedSurface s = v.surface();
        surfaces.add(s);
        backend(s.backend()).surfaces.add(s);
    }

    /** The backend-owned half for {@code backend}, created on first use. */
    Backend backend(RasterBackend backend) {
        // Backends are matched by identity, so two equal but distinct backend objects get separate
        // pools; groups made here always pass replacing = false.
        return backends.computeIfAbsent(backend,
                b -> new Backend(b, textureBudget, false));
    }

    /**
     * Free a backend's pool and forget the backend. Throws while views still draw through it.
     */
    @Override
    public void release(RasterBackend backend) {
        host.check("Surfaces.release");
        Backend b = backends.get(backend);
        // An unknown backend is ignored; one with surfaces still attached throws before anything
        // is freed.
        if (b == null) {
            return;
        }
        if (!b.surfaces.isEmpty()) {
            throw new IllegalStateException(
                    b.surfaces.size() + " view(s) still draw through this backend: close them first");
        }
        b.pool.clear();
        backends.remove(backend);
    }

    /**
     * Move every surface drawing through {@code lost} onto {@code replacement}.
     *
     * <p>The lost backend and its pool are abandoned; each surface is told of the loss so it
     * can upload again through the replacement. The replacement adopts the lost backend's
     * image budget when none was set for it, and the glyph cache is uploaded in full at the
     * next {@link #restore()}. Must run on the engine's host thread.</p>
     */
    @Override
    public void contextLost(RasterBackend lost, RasterBackend replacement) {
        host.check("Surfaces.contextLost");
        Objects.requireNonNull(lost, "lost");
        Objects.requireNonNull(replacement, "replacement");
        // Every check runs before any state changes: if any surface on the lost backend differs
        // from the replacement about drawing quads, nothing is abandoned.
        if (lost == replacement) {
            throw new IllegalArgumentException("a lost backend is replaced by another one");
        }
        Backend old = backends.get(lost);
        if (old != null) {
            for (HostedSurface s : old.surfaces) {
                if (s.drawsQuads() != replacement.quads()) {
                    throw new IllegalArgumentException(
                            "the replacement must draw quads as the lost backend did");
                }
            }
        }
        // The lost backend is abandoned even when this engine never drew through it; only the
        // group handling below needs a known backend.
        lost.abandon();
        if (old == null) {
            return;
        }
        backends.remove(lost);
        old.pool.abandon();
        // A replacement that already has a group keeps it, glyph reader and all; otherwise a new
        // group is made with replacing = true.
        Backend now = backends.computeIfAbsent(replacement,
                b -> new Backend(b, textureBudget, true));
        // An explicit budget on the replacement wins; otherwise it takes the lost group's, which
        // may itself be -1.
        if (now.imageBudget < 0) {
            now.imageBudget = old.imageBudget;
        }
        now.restoring = true;
        // Each surface is handed the replacement and the abandoned pool, then moved into the
        // replacement's list, and the lost group's list is emptied.
        for (HostedSurface s : old.surfaces) {
            s.backendLost(replacement, old.pool);
            now.surfaces.add(s);
        }
        old.surfaces.clear();
    }

    /**
     * Upload the glyph cache in full to every backend that replaced a lost one, once.
     */
    private void restore() {
        for (Backend b : backends.values()) {
            // Runs at most once per replacement, since restoring is cleared before the upload.
            if (!b.restoring) {
                continue;
            }
            b.restoring = false;
            // No budget: everything goes up now.
            FrameBudget all = new FrameBudget(clock);
            all.uploadBytes(Long.MAX_VALUE);
            // A fresh budget with unlimited upload bytes is used instead of the frame's, so the
            // frame budget neither limits this upload nor is spent by it.
            b.glyphs.pump(b.backend, all, Long.MAX_VALUE);
        }
    }

    /**
     * Close the engine: every view closes, running downloads end, posted work runs, and every
     * backend pool is cleared. Idempotent.
     */
    @Override
    public void close() {
        host.check("Surfaces.close");
        if (closed) {
            return;
        }
        // Set first, so views made while closing are refused; views close before downloads end and
        // posted work runs, so tasks posted along the way still run before pools are cleared.
        closed = true;
        // Iterates a fresh list from surfaces(), so views removing themselves while closing do not
        // disturb the loop; subframes are not closed directly here.
        for (HostedSurface s : surfaces()) {
            s.owner.close();
        }
        // A copy, because ending a download may change the concurrent set.
        for (Download d : List.copyOf(downloads)) {
            d.end();
        }
        runPosted();
        for (Backend b : backends.values()) {
            b.pool.clear();
        }
        backends.clear();
    }

    @Override
    public boolean closed() {
        return closed;
    }

    /** Access the texture pool of {@code backend}. */
    public TexturePool pool(RasterBackend backend) {
        host.check("Surfaces.pool");
        return backend(backend).pool;
    }

    /** Remove a surface from the registry and free its textures and every picture it still
     * holds. */
    void remove(HostedSurface s) {
        // Removed from the engine list first; if its backend has no group, nothing else is freed.
        surfaces.remove(s);
        Backend b = backends.get(s.backend());
        if (b == null) {
            return;
        }
        // Taken out of the backend list before pictures are freed, so freeUnshared does not count
        // this surface as still holding a key.
        b.surfaces.remove(s);
        s.freeTextures(b.pool);
        List<ImageHost.Idle> held = new ArrayList<>();
        // Long.MAX_VALUE for both the cutoff and the frame gathers every picture the surface
        // holds, not only old ones.
        s.idlePictures(Long.MAX_VALUE, Long.MAX_VALUE, held);
        for (ImageHost.Idle p : held) {
            p.host().evict(p.key());
            freeUnshared(b, p.key());
        }
    }

    /**
     * Start a frame: reset the frame budget, count the frame, and advance every backend
     * pool's clock. Must run on the engine's host thread.
     */
    @Override
    public void beginFrame() {
        host.check("Surfaces.beginFrame");
        budget.begin();
        // The first beginFrame makes the count 1; every pool's clock then gets the same timestamp,
        // read once.
        frame += 1;
        long now = clock.getAsLong();
        for (Backend b : backends.values()) {
            b.pool.frame(now);
        }
    }

    /**
     * Prepare every surface for the next frame: run posted work, complete finished rasters,
     * prepare the surfaces in {@link #PRIORITY} order, then trim pictures and upload glyphs.
     * Must run on the engine's host thread.
     */
    @Override
    public void prepare() {
        host.check("Surfaces.prepare");
        // Posted work, raster completions and glyph restores all land before any surface prepares.
        runPosted();
        drain();
        restore();
        // Rebuilt each call because surfaces may have been added or removed and their areas may
        // have changed since the last sort.
        order.clear();
        for (int i = 0; i < surfaces.size(); i++) {
            order.add(surfaces.get(i));
        }
        order.sort(PRIORITY);
        for (int i = 0; i < order.size(); i++) {
            // Each surface gets the current frame number, the shared frame budget and its
            // backend's group; surfaces earlier in order spend that budget first.
            order.get(i).prepare(frame, budget, backend(order.get(i).backend()));
        }
        settle();
    }

    /**
     * Prepare one surface immediately, starting a new frame first if it was already
     * prepared in this one.
     */
    void prepareOne(HostedSurface s) {
        // A second prepare of the same surface in one frame would reuse its frame number, so a new
        // frame begins first; this also resets the shared budget and advances every pool.
        if (s.preparedIn() == frame) {
            beginFrame();
        }
        runPosted();
        drain();
        restore();
        s.prepare(frame, budget, backend(s.backend()));
        settle();
    }

    private void drain() {
        for (Backend b : backends.values()) {
            drain(b);
        }
    }

    private static void drain(Backend b) {
        Tiles.Job j;
        // Does not block: only jobs already finished are completed, each against its own backend's
        // pool.
        while ((j = b.done.poll()) != null) {
            j.owner.complete(j, b.pool);
        }
    }

    /** Whether preparing blocks for finished rasters instead of waiting for a later frame. */
    public void waitForRasters(boolean on) {
        host.check("Surfaces.waitForRasters");
        waitForRasters = on;
    }

    boolean waitsForRasters() {
        return waitForRasters;
    }

    /** Block for one of {@code b}'s completions and run it, true when one came. */
    boolean awaitRaster(Backend b) {
        try {
            // Waits up to ten seconds for one job, then drains whatever else finished meanwhile;
            // an interruption restores the flag and reports false.
            Tiles.Job j = b.done.poll(10, TimeUnit.SECONDS);
            if (j == null) {
                return false;
            }
            j.owner.complete(j, b.pool);
            drain(b);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void settle() {
        long t = clock.getAsLong();
        // Only this stage is timed in this class, under PART_SETTLE.
        settleNow();
        timed(PART_SETTLE, t);
    }

    private void settleNow() {
        for (Backend b : backends.values()) {
            // Pictures are trimmed before glyphs upload on each backend.
            trimPictures(b);
            // Glyphs upload only while the frame's upload budget lasts.
            if (!budget.uploadSpent()) {
                // Once one backend spends the upload budget, backends later in the map's iteration
                // get no glyph uploads this frame.
                b.glyphs.pump(b.backend, budget, Long.MAX_VALUE);
            }
            // Glyph frees run on every settle, whether or not the upload budget is spent, given
            // the backend's surfaces.
            b.glyphs.free(b.backend, b.surfaces);
        }
    }

    /** The engine's surfaces, without subframes. */
    public List<HostedSurface> surfaces() {
        // A new list on each call, so callers may iterate it while surfaces are added or removed.
        List<HostedSurface> out = new ArrayList<>(surfaces.size());
        for (HostedSurface s : surfaces) {
            if (!s.owner.isFrame()) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Run frames until the views settle, without a deadline. {@code pump} drives one frame;
     * {@code quietFrames} more frames run at the end.
     */
    public void settle(Runnable pump, int quietFrames) {
        // Adding only half the long range keeps the deadline, compared by subtraction below, from
        // wrapping for any practical run time.
        settle(pump, quietFrames, System.nanoTime() + Long.MAX_VALUE / 2);
    }

    /**
     * As {@link #settle(Runnable, int)}, but ending the building phase no later than
     * {@code deadlineNanos}. Frames run while any view is loading (for up to 30 seconds),
     * then until no surface has pending work (at least two and at most 400 frames), then
     * until images have been idle for three frames in a row (for up to 3 seconds), then
     * {@code quietFrames} more.
     */
    public void settle(Runnable pump, int quietFrames, long deadlineNanos) {
        long give = System.nanoTime() + 30_000_000_000L;
        // Phase one pumps while any view loads, bounded by 30 seconds and by the deadline; the
        // deadline is compared by subtraction so it holds across nanoTime wraparound.
        while (navigating() && System.nanoTime() < give && System.nanoTime() - deadlineNanos < 0) {
            pump.run();
            LockSupport.parkNanos(200_000);
        }
        // Pumped at least two iterations.
        for (int i = 0; i < 400; i++) {
            // Breaking needs i >= 1, so at least two frames are pumped; passing the deadline
            // returns at once and skips the image and quiet phases.
            pump.run();
            if (System.nanoTime() - deadlineNanos >= 0) {
                return;
            }
            // A page that is only running endless animations is not waited on.
            boolean busy = false;
            // A copy, since pumping may change the list; every surface is queried on each
            // iteration because |= does not short-circuit, while endless is asked only of surfaces
            // that are behind.
            for (HostedSurface s : List.copyOf(surfaces)) {
                busy |= pending(s) || s.behind() && !endless(s);
            }
            if (!busy && i >= 1) {
                break;
            }
        }
        // Phase three waits for three frames in a row with no surface's images busy, bounded by
        // three seconds but not by deadlineNanos.
        long end = System.nanoTime() + 3_000_000_000L;
        int quiet = 0;
        while (quiet < 3 && System.nanoTime() < end) {
            pump.run();
            boolean busy = false;
            for (HostedSurface s : List.copyOf(surfaces)) {
                busy |= s.imagesBusy();
            }
            if (busy) {
                quiet = 0;
            } else {
                // A quiet frame skips the sleep and pumps again at once; only a busy frame sleeps
                // 1 ms.
                quiet++;
                continue;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and phase three ends, but the quietFrames still
                // run.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // A quietFrames of zero or less runs no extra frames.
        for (int i = 0; i < quietFrames; i++) {
            pump.run();
        }
    }

    /** Whether any of the engine's views is still loading. */
    private boolean navigating() {
        // Subframes are not consulted, because surfaces() leaves them out.
        for (HostedSurface s : surfaces()) {
            if (s.owner != null && s.owner.loading()) {
                return true;
            }
        }
        return false;
    }

    /** Whether {@code s}'s page is idle except for endless animations, asked on its
     * executor. A page that does not answer within ten seconds is taken as not endless. */
    private static boolean endless(HostedSurface s) {
        try {
            // Blocks the host thread for up to ten seconds per call; other failures, interruption
            // included, are wrapped in IllegalStateException.
            return s.page().query(v -> v.idleExceptEndless())
                    .get(10, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether {@code s}'s page has pending work beyond endless animations, asked on its
     * executor. A page that does not answer within ten seconds counts as busy. */
    private static boolean pending(HostedSurface s) {
        try {
            // Endless animations alone do not count as pending; a timeout counts as busy, while
            // other failures are wrapped in IllegalStateException.
            return s.page().query(v -> v.pending() && !v.idleExceptEndless())
                    .get(10, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
