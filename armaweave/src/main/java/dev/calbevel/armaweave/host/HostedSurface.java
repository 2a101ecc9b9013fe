/*
 * Couples one page, whose state lives on its own executor thread, to the engine's single host
 * thread, and carries the page's frames to the screen. Page-side callbacks never touch host state
 * directly. Frames go into an atomic slot, and commands and tasks go into concurrent queues. Each
 * arrival calls announce, which queues at most one wakeup that asks the top surface of the nesting
 * tree for a frame. On the host thread, prepareSteps drains those queues, ticks the compositor,
 * merges the newest frame into the pending one, pumps glyphs, services pictures and tiles, and
 * activates the pending frame once it is complete; composite then draws the active frame. Nested
 * pages form a tree through embedder and children: they are prepared before their embedder and
 * hand their frames to the embedder's view instead of activating them.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.Phases;
import dev.calbevel.armaweave.data.Data;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.FrameReleased;
import dev.calbevel.armaweave.data.FrozenCell;
import dev.calbevel.armaweave.data.HitTree;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.LiveRef;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.data.ScrollState;
import dev.calbevel.armaweave.embed.ElementHit;
import dev.calbevel.armaweave.embed.HostLoop;
import dev.calbevel.armaweave.embed.MediaCommand;
import dev.calbevel.armaweave.embed.MediaElement;
import dev.calbevel.armaweave.embed.MediaState;
import dev.calbevel.armaweave.embed.MediaWatch;
import dev.calbevel.armaweave.embed.Surface;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.image.ImageDecoder;
import dev.calbevel.armaweave.input.InputEvent;
import dev.calbevel.armaweave.page.MediaEvents;
import dev.calbevel.armaweave.page.PageActor;
import dev.calbevel.armaweave.page.PageExecutor;
import dev.calbevel.armaweave.page.PageView;
import dev.calbevel.armaweave.text.FaceChain;
import dev.calbevel.armaweave.text.GlyphAtlas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;

/**
 * One surface as the interface sees it: its backend, the {@link PageView} and its
 * {@link Compositor}, and the frames that wait.
 */
public final class HostedSurface implements Surface {

    /** Logs failed host tasks, page commands and frame creation. */
    private static final System.Logger LOG = System.getLogger("ArmaWeave");

    /** How long a view of rank {@link Priority#WORLD} goes unseen before it is treated as hidden. */
    public static final long HIDDEN_AFTER_NANOS = 1_000_000_000L;

    /** The engine behind it. */
    private final Surfaces engine;

    /** The one thread the engine runs on. */
    private final HostThread host;

    /** The view that holds this surface. */
    final HostedView owner;

    /** The surface's name, used in log and error messages. */
    private final String name;

    /** What the surface draws with; replaced when the backend is lost. */
    private RasterBackend backend;

    /** Whether the backend draws quads. */
    private final boolean quads;

    /** The page's state, on its own thread; everything that touches it goes through here. */
    private final PageView view;

    /** Holds the current frame and draws it. */
    private final Compositor compositor;

    /** The newest frame from the page, not yet taken. */
    private final AtomicReference<Frame> latest = new AtomicReference<>();

    /** What the page sent up. Filled on the page's thread, emptied on the host's. */
    private final ConcurrentLinkedQueue<Data> commands = new ConcurrentLinkedQueue<>();

    /** Tasks from the page, each to be run on the host's thread. */
    private final ConcurrentLinkedQueue<Runnable> fromPage = new ConcurrentLinkedQueue<>();

    /** Whether a wakeup is already queued on the host loop. */
    private final AtomicBoolean announced = new AtomicBoolean();

    /** The instant the wakeup behind it is armed for, or {@link Long#MAX_VALUE}. */
    private long armedFor = Long.MAX_VALUE;

    /** Set by {@link #close()} and read from other threads, so it is volatile. */
    private volatile boolean closed;

    /** One glyph request: the face chain, the text, its position, size and scale. */
    private record GlyphAsk(long chain, String text, float x, float size, float scale) {}

    /** Each glyph request and the atlas epoch it was answered at, or {@link #ASKED} while in flight. */
    private final Map<GlyphAsk, Integer> glyphsAsked = new ConcurrentHashMap<>();

    /** The ask is in flight and the epoch is not known yet. */
    private static final int ASKED = -1;

    /** The pictures it draws; null when pictures are off. */
    final ImageHost images;

    /** What the pictures are decoded with; null with {@link #images}. */
    private final ImageDecoder decoder;

    /** Wakes whatever is asleep on this surface. */
    private Runnable onFrameWanted = () -> {};

    /** Closes a layer whose deadline passed. */
    private final IntConsumer closeLayer = this::closeExpired;

    /** The frame being worked toward; a newer frame is merged into it. */
    private Frame pending;

    /** The frame on screen. */
    private Frame active;

    /** Its tile cache; rebuilt when the backend is lost. */
    private Tiles tiles;

    /** Set after a context loss, until the pictures are restored. */
    private boolean restoring;

    /** The last pointer move, sent at most once per frame. */
    private InputEvent.Pointer move;

    /** The picture keys the pending frame draws, and the active frame's. */
    private Set<String> live;
    /**
     * The set the active frame was drawn with. It is the same object as live from activate until a
     * newer frame is taken, which is why the code compares the two by reference.
     */
    private Set<String> activeLive;

    /** How much the view is watched, which is how the engine ranks it. */
    private Surface.Priority priority = Surface.Priority.SCREEN;

    /** Its projected area in pixels, once it has been projected. */
    private float area;

    /** When its owner last reported it seen. */
    private long seenAt;

    /** The frame number it was last prepared in, or -1. */
    private long preparedIn = -1L;

    /** True once a {@link Surface.Priority#WORLD} view has gone unseen too long. */
    private boolean hidden;

    /** True while the view holding it is itself visible. */
    private boolean shown = true;

    /** Frames activated, counted on the engine's thread. */
    private long activations;

    /** Counts every change to the frame on show. */
    private long version;

    /** Where its code runs. */
    private final PageExecutor executor;

    /** Whether it owns {@link #executor} and so whether it is its to close. */
    private final boolean ownsExecutor;

    /** Hosts the page's nested frames. */
    private final FrameHost frameHost;

    /** Nested pages by frame id. */
    private final Map<Integer, HostedSurface> children = new HashMap<>();

    /** The frames the page opened, by id. */
    private final Map<Integer, FrameHost.Subframe> subframes = new HashMap<>();

    /** The page this one is nested in, or null at the top. */
    private volatile HostedSurface embedder;

    /** Its frame in the embedder's DOM. */
    private volatile int embedId;

    /** The cursor it is drawn with, noted so the host is told when it changes. */
    private String cursor;

    /** Set when the pointer or a scroll moved, so the cursor is checked again. */
    private boolean cursorStale;

    /** Who is told about the page's media, or null. */
    private MediaWatch mediaWatch;

    /**
     * @param backend what it draws with
     * @param ownsExecutor whether this surface shuts its executor when it is closed
     */
    HostedSurface(Surfaces engine, HostedView owner, String name, RasterBackend backend, boolean pictures,
            PageExecutor executor, boolean ownsExecutor) {
        this.executor = executor;
        this.ownsExecutor = ownsExecutor;
        this.engine = engine;
        this.owner = owner;
        this.host = engine.host();
        this.name = name;
        // The null check has to come before backend.quads() is read two lines below.
        this.backend = Objects.requireNonNull(backend, "backend");
        PageActor actor = executor.actor(name);
        this.quads = backend.quads();
        // framed only writes the atomic latest slot and then either forwards the frame to the
        // embedder's view or announces, so it needs no other host-thread state.
        view = new PageView(actor, this::framed, quads);
        view.clock(engine::now);
        // Commands from the page are only queued here; drain hands them to the owner on the next
        // prepare.
        view.commands(command -> {
            commands.add(command);
            announce();
        });
        /* Made before the pictures, which hand their video textures to it. */
        compositor = new Compositor(engine::now);
        view.pictures(pictures);
        if (pictures) {
            decoder = new ImageDecoder();
            images = new ImageHost(host, decoder, view::imageReady, this::announce);
            images.videoTextures(compositor::videoTexture, compositor::videoTextureSize);
            // When a decoded picture reaches its texture, whatever draws that picture is
            // invalidated.
            images.onUploaded(this::pictureArrived);
        } else {
            decoder = null;
            images = null;
        }
        // Built after the pictures, so it gets null when pictures are off; backendLost rebuilds it
        // with the same arguments on the new backend.
        tiles = new Tiles(backend, images, this::announce);
        // seenAt starts at creation, so a WORLD-rank surface that is never reported seen goes
        // hidden once HIDDEN_AFTER_NANOS (one second) has passed since it was made.
        this.seenAt = engine.now();
        // The owning view doubles as the frame host for nested frames.
        this.frameHost = owner;
        // Registered last, once frameHost is set, because the frame callbacks call into it.
        view.hostFrames(frameEvents());
    }

    /** Where this surface's code runs. */
    PageExecutor executor() {
        return executor;
    }

    /** The surface's name. */
    public String name() {
        return name;
    }

    /** The backend under it. */
    public RasterBackend backend() {
        return backend;
    }

    /** Whether its backend draws quads. */
    boolean drawsQuads() {
        return quads;
    }

    /**
     * The backend was lost: frees the old tiles, rebuilds them on the replacement and restores the
     * pictures, then asks for a frame.
     */
    void backendLost(RasterBackend next, TexturePool lostPool) {
        // The old tiles are freed into the lost pool before the field is replaced; after that line
        // the old Tiles object is no longer reachable from here.
        tiles.free(lostPool);
        backend = next;
        tiles = new Tiles(next, images, this::announce);
        /* A cached backend rasterizes the active and pending frames again. */
        if (next.mode() == RasterBackend.Mode.CACHED) {
            // The new tiles start empty. The active frame is pended and activated at once so it
            // has tiles again, and only then is the pending frame pended behind it; the reverse
            // order would make the pending frame active.
            if (active != null) {
                tiles.pend(active);
                tiles.activate();
            }
            if (pending != null) {
                tiles.pend(pending);
            }
        }
        if (images != null) {
            /* The picture textures went with the context; they are restored on the next prepare. */
            images.contextLost();
            // Makes the next pictures() call restore textures before it asks for, marks or uploads
            // anything.
            restoring = true;
        }
        compositor.contextLost();
        // changed bumps version only when a frame is active; the wakeup then gets the restored
        // state drawn.
        changed();
        onFrameWanted.run();
    }

    /** The page view. */
    PageView page() {
        return view;
    }

    /** {@inheritDoc} */
    @Override
    public void textureChanged(String id) {
        // Each public entry point starts with host.check, given its own name; these methods are
        // meant for the host thread.
        host.check("Surface.textureChanged");
        /* Nothing to change on a closed surface or one without pictures. */
        if (images != null && !closed) {
            images.changed(id);
            invalidate(id);
        }
    }

    /**
     * Marks what draws a picture as stale, so it is drawn again.
     *
     * @param id the picture's key
     */
    private void invalidate(String id) {
        // Only a cached backend keeps rasterized tiles that can hold a stale picture; the
        // compositor is told in either mode.
        if (backend.mode() == RasterBackend.Mode.CACHED) {
            tiles.invalidate(id);
        }
        compositor.pictureChanged(id);
        changed();
    }

    /** The frame on screen changed. */
    private void changed() {
        // Before the first activation nothing is on show, so version stays 0; activate counts
        // activations itself.
        if (active != null) version++;
    }

    /** {@inheritDoc} */
    @Override
    public long version() {
        // Callers compare two readings to learn whether the frame on show changed in between.
        host.check("Surface.version");
        return version;
    }

    /** Where the element's box is, in viewport pixels, or {@code null} with no active frame. */
    float[] elementBox(String id) {
        // This and the geometry queries below return null or an empty list before the first
        // activation, because the compositor holds no frame until then.
        return active == null ? null : compositor.elementBox(id);
    }

    /** The cropped rectangle it is drawn in. */
    float[] shownBox(String id) {
        return active == null ? null : compositor.shownBox(id);
    }

    /** Every element over a point, topmost first. */
    List<ElementHit> elementsAt(float x, float y, float zoom) {
        return active == null ? List.of() : compositor.elementsAt(x, y, zoom);
    }

    /** The scroller a wheel at a point would move, read-only. */
    ElementHit scrollerAt(float x, float y, float dx, float dy, float zoom) {
        return active == null ? null : compositor.scrollerAt(x, y, dx, dy, zoom);
    }

    /** The live pictures in view when any play; otherwise all of them. */
    private Set<String> inView() {
        // Callers must make sure images and live are non-null; picturesAnimating and the pictures
        // work check both before calling.
        return images.hasPlays() ? compositor.inView(live) : live;
    }

    /** Whether pictures still move. */
    private boolean picturesAnimating() {
        return images != null && live != null && images.animating(inView());
    }

    /** Whether it still has pictures decoding. */
    @Override
    public boolean imagesBusy() {
        return images != null && images.busy();
    }

    /** Whether pictures are loading or the next frame's have not been asked for. */
    boolean picturesLoading() {
        // A frame still waiting untaken in latest counts as loading until its needed pictures have
        // been asked for.
        return images != null && (images.loading() || framePicturesUnasked());
    }

    /** Whether a frame it is due would draw a picture not yet asked for. */
    boolean framePicturesUnasked() {
        // latest can be replaced by the page at any time, so it is read once and the null check
        // and the use see the same frame.
        Frame next = latest.get();
        return next != null && images.unasked(next.needed());
    }

    /** {@inheritDoc} */
    @Override
    public void onFrameWanted(Runnable wanted) {
        host.check("Surface.onFrameWanted");
        // Rejected when null because the callback is run unconditionally from many places.
        this.onFrameWanted = Objects.requireNonNull(wanted, "wanted");
    }

    /** Asks for a frame on this thread. */
    void wanted() {
        onFrameWanted.run();
    }

    /** Handles an event in the compositor where it can, and passes the rest to the page. */
    void input(InputEvent event, String clip) {
        /* Only the newest move is kept; it goes to the page with the next flush. */
        if (event instanceof InputEvent.Pointer p && p.type() == InputEvent.Pointer.Type.MOVE) {
            // Moves are coalesced, so a burst between prepares leaves only the last one. The
            // compositor's pointer position is updated at once so the cursor check uses it before
            // the page sees the move.
            move = p;
            compositor.pointerX = p.x();
            compositor.pointerY = p.y();
            cursorStale = true;
            return;
        }
        /* The pointer left: no position to check the cursor at. */
        if (event instanceof InputEvent.Pointer p
                && p.type() == InputEvent.Pointer.Type.LEAVE) {
            // -1 means no pointer, and cursorCheck returns early on a negative x. The LEAVE event
            // itself still goes on to the page below.
            compositor.pointerX = compositor.pointerY = -1;
        }
        /* A wheel the compositor scrolls itself does not reach the page as an event. */
        if (event instanceof InputEvent.Wheel w
                && compositor.wheel(w.x(), w.y(), w.notchesX(), w.notchesY(), w.shift())) {
            // The page sees only the resulting offsets later, through flushScrolls; the event
            // itself is consumed here.
            changed();
            cursorStale = true;
            onFrameWanted.run();
            return;
        }
        /* Pending scrolls and the last move reach the page before this event. */
        flushInput();
        // flushInput runs first so that a click, key or other event reaches the page after the
        // scrolls and the final move that came before it.
        view.input(event, clip);
    }

    /** Scrolls the compositor's scroller under a point. */
    boolean scrollBy(float x, float y, float dx, float dy) {
        // When this returns false, nothing is marked changed and no frame is asked for.
        boolean done = compositor.scrollBy(x, y, dx, dy);
        if (done) {
            changed();
            cursorStale = true;
            onFrameWanted.run();
        }
        return done;
    }

    /** Sends the pending scrolls, then the last move, to the page. */
    private void flushInput() {
        // Scrolls go first, then the move. The move is cleared once sent, so it is sent only once.
        flushScrolls();
        if (move != null) {
            view.input(move, null);
            move = null;
        }
    }

    /** Sends the scrolls the compositor made to the page. */
    void flushScrolls() {
        ScrollState moved = compositor.takeMoved();
        // A null from takeMoved means nothing scrolled since the last take, so repeated flushes
        // send nothing.
        if (moved != null) {
            scrolled(moved);
        }
    }

    /** The scroll offset of an element, or {@code null} with no active frame. */
    float[] scrollOf(String id) {
        return active == null ? null : compositor.scrollOf(id);
    }

    /** The frame on screen. */
    public Frame activeFrame() {
        host.check("Surface.activeFrame");
        // Returns the active frame itself, not a copy.
        return active;
    }

    /** The hit box of an element in the active frame, or {@code null}. */
    public HitTree.HitBox find(String id) {
        host.check("Surface.find");
        return active == null ? null : active.hits().find(id);
    }

    /** Whether a text input has focus in the active frame. */
    public boolean textInputFocused() {
        host.check("Surface.textInputFocused");
        return active != null && active.textInputFocused();
    }

    /** The compositor's scroll offset for a key. */
    public float[] scrollOffset(String key) {
        host.check("Surface.scrollOffset");
        // No active check here: the compositor answers from the offsets it holds itself.
        return compositor.offset(key);
    }

    /** The compositor's scroll offsets by key. */
    public Map<String, float[]> scrollOffsets() {
        host.check("Surface.scrollOffsets");
        return compositor.offsets();
    }

    /** Whether time must keep passing here. */
    @Override
    public boolean animating() {
        host.check("Surface.animating");
        /* A closed or unshown surface wants no frames. */
        return !closed && shown && (compositor.animating() || picturesAnimating());
    }

    /** Whether anything glides between the last two frames. */
    public boolean tweening() {
        host.check("Surface.tweening");
        return compositor.tweening();
    }

    /** Frames activated so far. */
    public long activations() {
        return activations;
    }

    /** Tiles rasterized so far. */
    public long rasters() {
        return tiles.rastered();
    }

    /** The effect counts the compositor keeps. */
    public EffectCounts effectCounts() {
        host.check("Surface.effectCounts");
        return compositor.effectCounts;
    }

    /** The tile cache's counters. */
    public long[] tileCounts() {
        host.check("Surface.tileCounts");
        return tiles.counts();
    }

    /** {@inheritDoc} */
    @Override
    public void priority(Surface.Priority priority) {
        host.check("Surface.priority");
        // Only stored here; due reads it to decide whether the surface can go hidden.
        this.priority = priority;
    }

    /** {@inheritDoc} */
    @Override
    public void seen(float projectedArea) {
        host.check("Surface.seen");
        // A closed surface ignores reports, so it is never resumed.
        if (closed) return;
        this.area = projectedArea;
        this.seenAt = engine.now();
        // hidden is set only in due, for WORLD views, and this is the only place it is cleared.
        if (hidden) {
            hidden = false;
            /* Seen again after being hidden: the owner resumes it. */
            if (shown) owner.seenAgain();
        }
    }

    /** Whether the view holding it is on screen. */
    void shown(boolean on) {
        // Acts only on a real change on an open surface; a repeated call with the same value does
        // nothing.
        if (shown != on && !closed) {
            shown = on;
            if (!on) {
                // Going off screen only records it: due checks the top's shown flag and composite
                // checks shown, so both skip their work from now on.
                return;
            }
            // A surface that is still hidden is resumed by seen instead, once it is reported seen
            // again.
            if (!hidden) {
                owner.seenAgain();
            }
            // Now visible again, so the frame counts as changed and a frame is asked for.
            changed();
            onFrameWanted.run();
        }
    }

    /** Whether it is hidden or not shown. */
    public boolean hidden() {
        // Either reason counts: it went unseen too long, or its holder is not showing it.
        return hidden || !shown;
    }

    /** How much the view is watched. */
    Surface.Priority priorityValue() {
        return priority;
    }

    /** Its projected area in pixels. */
    float area() {
        return area;
    }

    /** Tells the owner when the cursor under the pointer changes. */
    private void cursorCheck() {
        // The flag is cleared first, so even an early return counts as checked until the pointer
        // or a scroll moves again.
        cursorStale = false;
        if (active == null || compositor.pointerX < 0) {
            return;
        }
        // cursor starts null, so the first check with the pointer inside always reports to the
        // owner; after that, only a different cursor string does.
        String now = compositor.cursor(compositor.pointerX, compositor.pointerY);
        if (!now.equals(cursor)) {
            cursor = now;
            owner.cursorChanged(now);
        }
    }

    /** Resizes every nested page to its frame at the given scale. */
    void resizeFrames(float scale) {
        // Children without a recorded subframe are skipped. Each of the others is resized to its
        // subframe's width and height at the given scale.
        for (Map.Entry<Integer, HostedSurface> e : children.entrySet()) {
            FrameHost.Subframe sf = subframes.get(e.getKey());
            if (sf != null) e.getValue().owner.resize(sf.width(), sf.height(), scale);
        }
    }

    /** The page's frame events, carried to the host's thread. */
    private PageView.FrameEvents frameEvents() {
        // These callbacks run on the page's thread. Each carries its work to the host with toHost,
        // except the frame host's create and destroying calls, which are made at once.
        return new PageView.FrameEvents() {
            @Override public boolean opened(PageView.FrameOpened f) {
                FrameHost.Subframe sf = HostedSurface.subframe(f);
                /* Made on the page's thread, so the answer says whether the frame stays blank. */
                boolean blank = false;
                try {
                    blank = frameHost.create(sf);
                } catch (RuntimeException e) {
                    LOG.log(System.Logger.Level.ERROR, "Page '" + name + "': frame "
                            + sf.id() + " could not be made", e);
                }
                // Host tasks run in queue order, so frameOpened records the subframe before any
                // later change, shown or closed task for the same id runs.
                toHost(() -> frameOpened(sf));
                return blank;
            }
            @Override public void changed(PageView.FrameOpened f) {
                toHost(() -> frameChanged(HostedSurface.subframe(f)));
            }
            @Override public void shown(int id, boolean shown) {
                /* Only a frame the host knows is told. */
                toHost(() -> {
                    FrameHost.Subframe sf = subframes.get(id);
                    if (sf != null) frameHost.shown(sf, shown);
                });
            }
            @Override public void closed(int id) {
                /* Told at once, ahead of the removal on the host. */
                frameHost.destroying(id);
                toHost(() -> frameClosed(id));
            }
        };
    }

    /** The page's description of a frame, as the host takes it. */
    private static FrameHost.Subframe subframe(PageView.FrameOpened f) {
        // A field-by-field copy; no value is changed on the way.
        return new FrameHost.Subframe(f.id(), f.layer(), f.element(), f.tag(), f.src(),
                f.srcdoc(), f.name(), f.ordinal(), f.width(), f.height(), f.dark(),
                f.preferDark(), f.scrolling(), f.placed(), f.parentUrl());
    }

    /** Watches this page's media, and every nested page's. */
    @Override
    public void mediaWatch(MediaWatch watch) {
        host.check("Surface.mediaWatch");
        // A closed surface takes no new watch.
        if (closed) return;
        mediaWatch = watch;
        // A null watch removes the sink from the page, and the null is passed down to the children
        // the same way.
        view.watchMedia(watch == null ? null : new MediaEvents.Sink() {
            @Override public void changed(MediaElement media) {
                toHost(() -> mediaChanged(media, false));
            }
            @Override public void removed(MediaElement media) {
                toHost(() -> mediaChanged(media, true));
            }
            @Override public void command(MediaCommand command) {
                toHost(() -> mediaCommand(command));
            }
            @Override public String canPlay(String type) {
                // Answered directly on the calling thread rather than queued, because the page
                // needs the string back.
                return watch.canPlayType(type);
            }
        });
        /* Nested pages report to the same watch. */
        for (HostedSurface child : children.values()) child.mediaWatch(watch);
    }

    /** Whether the top page has a media watch. */
    boolean playsMedia() {
        // Only the top page's watch counts; nested pages report to the watch their embedder passed
        // down.
        return top().mediaWatch != null;
    }

    /** The page's media by element. */
    private final Map<Object, MediaElement> media = new IdentityHashMap<>();
    /** At the top page: the nested page that owns each media element. */
    private final Map<Object, HostedSurface> mediaOwners = new IdentityHashMap<>();

    /** Page media arrived, changed or went, on the host's thread. */
    private void mediaChanged(MediaElement m, boolean gone) {
        // Read once, so the check and the calls below use the same watch.
        MediaWatch watch = mediaWatch;
        if (watch == null || closed) {
            return;
        }
        HostedSurface top = top();
        // Media is keyed by element identity. The top page's owner map is updated alongside: a
        // removal clears the entry for any page, while an addition records an owner only for a
        // nested page, so top-page elements are found through the getOrDefault fallback.
        if (gone) {
            media.remove(m.element());
            top.mediaOwners.remove(m.element());
            watch.removed(m);
        } else {
            media.put(m.element(), m);
            if (top != this) top.mediaOwners.put(m.element(), this);
            watch.changed(m);
        }
    }

    /** Passes a media command to the watch, on the host's thread. */
    private void mediaCommand(MediaCommand command) {
        MediaWatch watch = mediaWatch;
        if (watch == null || closed) {
            return;
        }
        // A throwing watch is logged under its own message, and the remaining host tasks still
        // run.
        try {
            watch.command(command);
        } catch (RuntimeException e) {
            System.getLogger("ArmaWeave").log(
                    System.Logger.Level.ERROR, "the media watch's command threw", e);
        }
    }

    /** A player's state, passed to the page that owns the element on that page's thread. */
    @Override
    public void mediaState(Object element, MediaState state) {
        // Only Element instances with a non-null state are passed on; anything else is dropped
        // without a word.
        if (closed || !(element instanceof Element e) || state == null) return;
        // Moved to the host thread because mediaOwners is a plain map used there. closed is
        // checked again in case the surface closed while the task waited.
        toHost(() -> {
            if (closed) return;
            // An element with no recorded nested owner goes to this surface's own page.
            PageView page = top().mediaOwners.getOrDefault(e, this).view;
            // The page's handler runs on that page's own actor, not on the host thread.
            page.actor().post(() -> page.mediaState(e, state));
        });
    }

    /** The page went away: its media and its nested pages' are reported removed. */
    private void mediaGone() {
        // Children go first, so every nested page's media is reported gone before this page's own.
        for (HostedSurface child : children.values()) child.mediaGone();
        MediaWatch watch = mediaWatch;
        HostedSurface top = top();
        // Each element's entry in the top owner map is dropped even when no watch is set; the
        // watch, when there is one, is told of every removal.
        for (MediaElement m : List.copyOf(media.values())) {
            top.mediaOwners.remove(m.element());
            if (watch != null) {
                watch.removed(m);
            }
        }
        media.clear();
    }

    /** What it is nested into, or {@code null} at the top. */
    HostedSurface embedder() {
        return embedder;
    }

    /** Attaches a frame the page opened and, if it holds a page, nests that page here. */
    private void frameOpened(FrameHost.Subframe sf) {
        // Frames opened after the close are not recorded.
        if (closed) return;
        subframes.put(sf.id(), sf);
        // attach decides what the frame holds; only a Child.Page that comes with a surface becomes
        // a nested page.
        FrameHost.Child made = frameHost.attach(sf);
        if (made instanceof FrameHost.Child.Page page && page.surface() != null) {
            HostedSurface child = page.surface();
            // These fields are volatile because the child's framed callback reads them.
            child.embedId = sf.id();
            child.embedder = this;
            children.put(sf.id(), child);
            child.owner.resize(sf.width(), sf.height(), owner.scale());
            // The child's view is linked to this frame in this page's view before any early frame
            // is handed over.
            view.frameChild(sf.id(), child.view);
            /* A frame the child made before it was attached. */
            Frame early = child.latest.get();
            if (early != null) {
                view.subframe(sf.id(), early);
            }
            if (mediaWatch != null) {
                child.mediaWatch(mediaWatch);
            }
            // started is told last, once the child is fully nested.
            frameHost.started(sf, made);
        }
    }

    /** Passes a nested page's event to its frame element. */
    void frameEvent(HostedSurface child, String type) {
        // A child that has been detached has a null embedder, so its late events are dropped.
        if (child.embedder == this) {
            view.frameEvent(child.embedId, type);
        }
    }

    /** A frame the page opened changed. */
    private void frameChanged(FrameHost.Subframe sf) {
        /* A change that raced the close is dropped. */
        if (!subframes.containsKey(sf.id())) return;
        // The new description replaces the old one; only a frame that holds a nested page is
        // resized and reported to the frame host.
        subframes.put(sf.id(), sf);
        HostedSurface child = children.get(sf.id());
        if (child == null) {
            return;
        }
        child.owner.resize(sf.width(), sf.height(), owner.scale());
        frameHost.changed(sf);
    }

    /** Passes a nested page's sizing to its frame. */
    void frameSizing(HostedSurface child, boolean responsive) {
        if (child.embedder == this) {
            view.frameSizing(child.embedId, responsive);
        }
    }

    /** A frame the page opened was closed. */
    private void frameClosed(int id) {
        // Both maps are cleared even if only one of them had the id. Once its embedder is null,
        // the child's later frames go back to announce instead of this view.
        FrameHost.Subframe sf = subframes.remove(id);
        HostedSurface child = children.remove(id);
        if (child != null) {
            child.mediaGone();
            child.embedder = null;
        }
        // The frame host is told of the detach only for a frame that was recorded.
        if (sf != null) frameHost.detached(sf);
    }

    /** Takes a frame from the page: kept as the latest, then handed to the embedder or announced. */
    private void framed(Frame frame) {
        // A lock-free merge into whatever is still untaken: frame.after(was) builds the
        // replacement (was may be null), and the loop retries whenever the host's getAndSet or
        // another arrival changed the slot in between, so no frame is dropped.
        for (Frame was = latest.get(); !latest.compareAndSet(was, frame.after(was)); was = latest.get());
        // Read once, because embedder is volatile and may change between the check and the use.
        HostedSurface to = embedder;
        if (to != null) {
            // A nested page's frame goes straight to the embedder's view instead of waking the
            // host loop itself.
            to.view.subframe(embedId, frame);
        } else {
            announce();
        }
    }

    /** Runs the page's tasks on the host's thread. */
    private void runFromPage() {
        // poll runs until the queue is empty, so tasks queued while this loop runs, even by a
        // task, run in the same call.
        Runnable r;
        while ((r = fromPage.poll()) != null) {
            try {
                r.run();
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.ERROR, "Page '" + name + "': a task for the host failed", e);
            }
        }
    }

    /** Queues a task for the host's thread and asks for a wakeup. */
    void toHost(Runnable task) {
        // Added before announce, so the wakeup that announce queues finds the task.
        fromPage.add(task);
        announce();
    }

    /** Asks the host loop for a frame, once until that wakeup has run. */
    private void announce() {
        // With no loop nothing is queued and the flag stays false; the task waits for the next
        // prepare.
        HostLoop loop = engine.loop();
        // The flag turns a burst of announces into one queued wakeup: the first caller sets it and
        // posts, and the others see true and return until the wakeup runs.
        if (loop != null && announced.compareAndSet(false, true)) {
            loop.execute(() -> {
                // Cleared before the frame is asked for, so an announce made during onFrameWanted,
                // or the prepare it triggers, queues a fresh wakeup.
                announced.set(false);
                /* The top of the tree asks for the frame. */
                if (!closed) top().onFrameWanted.run();
            });
        }
    }

    /** The page at the top of the tree it is nested in. */
    private HostedSurface top() {
        // Follows embedder links to the root; a surface with no embedder is its own top.
        HostedSurface s = this;
        HostedSurface up;
        while ((up = s.embedder) != null) {
            s = up;
        }
        return s;
    }

    /** The earliest moment the compositor or the caret needs a frame. */
    private long dueAt() {
        // Long.MAX_VALUE from both parts means nothing is due.
        return Math.min(compositor.wakeAt(), compositor.caretDueAt());
    }

    /** Turns reduced motion on or off for pictures and the caret. */
    void reducedMotion(boolean on) {
        if (images != null) {
            images.reducedMotion(on);
        }
        compositor.steadyCaret(on);
        changed();
        // The caret's or the pictures' due moment may have moved, so the wakeup is armed again.
        armWake();
    }

    /** {@inheritDoc} */
    @Override
    public long wakeIn() {
        host.check("Surface.wakeIn");
        // A closed surface, or one whose top is not shown, reports no wake.
        if (closed || !top().shown) return Long.MAX_VALUE;
        long at = dueAt();
        // With a due moment of 5_000 and now at 3_000 it returns 2_000; a moment already past
        // gives 0 rather than a negative delay.
        return at == Long.MAX_VALUE ? at : Math.max(0, at - engine.now());
    }

    /** Arms a wakeup on the host loop for the next due moment, unless one is armed no later. */
    private void armWake() {
        HostLoop loop = engine.loop();
        long at = dueAt();
        long now = engine.now();
        // Nothing is armed without a loop, with nothing due, or when the moment has already come.
        if (loop == null || at == Long.MAX_VALUE || at <= now) {
            return;
        }
        // A wakeup armed for a future moment no later than this one will fire first and re-arm, so
        // no second one is posted. With now 50 and one armed for 100: a due moment of 150 keeps
        // it, and 80 arms a new one 30 later.
        if (armedFor > now && armedFor <= at) return;
        armedFor = at;
        loop.executeAfter(at - now, this::wakeFired);
    }

    /** Asks for a frame if the due moment has come; re-arms otherwise. */
    private void wakeFired() {
        // Reset first so that armWake below can post a fresh wakeup.
        armedFor = Long.MAX_VALUE;
        if (closed || !top().shown) return;
        // The due moment may have moved later since it was armed, so an early firing just arms
        // again.
        if (dueAt() <= engine.now()) {
            top().onFrameWanted.run();
        } else {
            armWake();
        }
    }

    /** Sends scroll offsets to the page, and a nested page's offsets to that page. */
    private void scrolled(ScrollState state) {
        // Without nested pages every offset belongs to this page, so no key is parsed.
        if (children.isEmpty()) {
            view.scrolled(state);
            return;
        }
        java.util.List<ScrollState.Offset> own = new java.util.ArrayList<>();
        Map<Integer, java.util.List<ScrollState.Offset>> theirs = new HashMap<>();
        for (ScrollState.Offset o : state.offsets()) {
            String key = o.key();
            /* A nested page's key is "\u001fframe", its frame id, '\u001f' and its own key. */
            int end = key == null || !key.startsWith("\u001fframe") ? -1 : key.indexOf('\u001f', 6);
            HostedSurface child = null;
            int id = -1;
            if (end > 0) {
                try {
                    id = Integer.parseInt(key.substring(6, end));
                    child = children.get(id);
                } catch (NumberFormatException e) {
                    /* Not a frame id: the offset stays with this page. */
                }
            }
            // A key whose id is not a number, or names no current child, stays with this page.
            if (child == null) {
                own.add(o);
            } else {
                // The offset is rebuilt with the prefix cut from its key, keeping x, y and smooth.
                // The child's own scrolled may split the remaining key again, so deeper pages are
                // reached one level at a time.
                theirs.computeIfAbsent(id,
                        k -> new java.util.ArrayList<>())
                        .add(new ScrollState.Offset(0, key.substring(end + 1), o.x(), o.y(), o.smooth()));
            }
        }
        // This page is sent nothing when all offsets were its children's.
        if (!own.isEmpty()) {
            view.scrolled(new ScrollState(own));
        }
        for (Map.Entry<Integer, java.util.List<ScrollState.Offset>> e : theirs.entrySet()) {
            children.get(e.getKey()).scrolled(new ScrollState(e.getValue()));
        }
    }

    /** Prepares and composites the surface. */
    @Override
    public void frame() {
        host.check("Surface.frame");
        if (closed) return;
        // prepare may activate a new frame, and composite then draws whatever is active.
        prepare();
        composite();
    }

    /** Prepares the surface through the engine, up to activating its next frame. */
    @Override
    public void prepare() {
        host.check("Surface.prepare");
        if (closed) return;
        engine.prepareOne(this);
    }

    /** The bytes its pictures hold. */
    long pictureBytes() {
        return images == null ? 0 : images.heldBytes();
    }

    /** Whether it holds a picture. */
    boolean holdsPicture(String key) {
        return images != null && images.holds(key);
    }

    /** Adds its pictures that have gone idle to {@code out}. */
    void idlePictures(long cutoff, long beforeFrame, List<ImageHost.Idle> out) {
        if (images != null) {
            images.idle(cutoff, beforeFrame, out);
        }
    }

    /** Lets the engine free the pictures neither the pending nor the active frame draws. */
    private void retirePictures() {
        // When activeLive is the same set as live, null is passed in its place so the one set is
        // not given twice. The engine frees each key against this surface and its current backend.
        images.retire(live, activeLive != live ? activeLive : null, engine.now(),
                key -> engine.freePicture(this, key, backend));
    }

    /** Whether it is due for preparing: shown, and not hidden. */
    boolean due() {
        // A nested page is never due while its top page's holder is not shown.
        if (!top().shown) return false;
        /* A WORLD view unseen for too long goes hidden. */
        if (priority == Surface.Priority.WORLD && !hidden
                && engine.now() - seenAt > HIDDEN_AFTER_NANOS) {
            hidden = true;
        }
        return !hidden;
    }

    /** The frame number it was last prepared in, or -1. */
    long preparedIn() {
        return preparedIn;
    }

    /** The picture keys a frame draws, including those its effect clips and masks use. */
    static Set<String> drawnKeys(Frame frame) {
        // A HashSet, so a key used both by an image and by an effect's clip or mask is counted
        // once.
        Set<String> live = new HashSet<>();
        for (ImageRef ref : frame.images()) {
            live.add(ref.key());
        }
        for (ImageRef ref : coverage(frame)) {
            live.add(ref.key());
        }
        return live;
    }

    /** The pictures the clips and masks of a frame's effects draw with; usually none. */
    private static List<ImageRef> coverage(Frame frame) {
        // Starts as the shared empty list and becomes an ArrayList only on the first match, so a
        // frame without effect pictures allocates nothing for the result.
        List<ImageRef> out = List.of();
        for (Frame.Slot slot : frame.slots()) {
            if (!(slot instanceof Frame.Effect e)) {
                continue;
            }
            List<OpChunk> chunks = new ArrayList<>();
            chunks.add(e.clip());
            for (Frame.Mask m : e.masks()) {
                chunks.add(m.ops());
            }
            for (OpChunk c : chunks) {
                // A null chunk, such as a missing clip, is skipped.
                if (c == null) {
                    continue;
                }
                for (Object r : c.refs()) {
                    // refs can hold other kinds of object; only ImageRefs count.
                    if (r instanceof ImageRef ref) {
                        if (out.isEmpty()) {
                            out = new ArrayList<>();
                        }
                        out.add(ref);
                    }
                }
            }
        }
        return out;
    }

    /** Prepares it for one engine frame and tells the owner. */
    void prepare(long frameNo, FrameBudget budget, Surfaces.Backend state) {
        prepareSteps(frameNo, budget, state);
        // The owner is told after every prepare, even when prepareSteps returned early for a
        // hidden or nested page.
        owner.prepared();
    }

    /** The picture work of a prepare: restoring, asking, marking drawn, retiring, uploading, animating. */
    private void pictures(Frame next, long frameNo, FrameBudget budget, Surfaces.Backend state) {
        /* After a context loss the pictures are restored first. */
        if (restoring) {
            // Restoration runs once: the flag is cleared first, then the pictures of both the
            // pending and the active key sets are remade on the new backend.
            restoring = false;
            images.restore(live, activeLive, backend::image, engine.now());
        }
        // Pictures are asked for only while a frame is pending.
        if (pending != null) {
            wantPictures(next);
        }
        /* Every live picture counts as drawn, or only those in view. */
        Set<String> shown = live == null ? null
                : !state.picturesNear && !images.hasEvicted() ? live : compositor.inView(live);
        images.drawn(shown, engine.now(), frameNo);
        // While the active frame's set differs, its pictures are stamped with this frame too.
        if (activeLive != null && activeLive != live) {
            images.drawn(activeLive, engine.now(), frameNo);
        }
        // Nothing is retired before the first frame's keys are known.
        if (live != null) {
            retirePictures();
        }
        // Upload work stops once the budget is spent; the marking and retiring above are done on
        // every prepare regardless.
        if (budget.uploadSpent()) {
            return;
        }
        // service gets what the budget has left; animation uploads run only if service left some
        // too.
        images.service(backend::image, budget.uploadLeft());
        if (live != null && !budget.uploadSpent()) {
            /* Every picture that moved to a new animation frame is drawn again. */
            for (String key
                    : images.animate(live, inView(), engine.now(), backend::image,
                            budget.uploadLeft())) {
                // Each key that moved to a new animation frame is invalidated, which bumps version
                // and, on a cached backend, marks its tiles stale.
                invalidate(key);
            }
        }
    }

    /** Asks for the pending frame's pictures and, for a new frame, updates the live set. */
    private void wantPictures(Frame next) {
        // Every needed ref is asked for on each prepare while a frame is pending; the rest runs
        // only when next is non-null, that is, when a frame was taken this prepare.
        for (ImageRef ref : pending.needed()) {
            images.want(ref);
        }
        if (next == null) {
            return;
        }
        // live is a fresh set, so from here on it differs from activeLive until activate.
        live = drawnKeys(pending);
        images.redraw(live);
        images.remake(backend::image, engine.now());
        /* The pictures effect clips and masks draw with are asked for too. */
        for (ImageRef ref : coverage(pending)) {
            // Coverage pictures are asked for only if they are not already held.
            if (!images.has(ref)) images.want(ref);
        }
    }

    private void prepareSteps(long frameNo, FrameBudget budget, Surfaces.Backend state) {
        // Recorded first, so a surface reached twice in one engine frame, once through its
        // embedder, is prepared only once.
        preparedIn = frameNo;
        /* Nested pages are prepared before their embedder. */
        for (HostedSurface child : children.values()) {
            // Children are prepared before this page, so their frames and tasks are handed up
            // first.
            if (child.preparedIn() != frameNo) child.prepare(frameNo, budget, state);
        }
        long t = engine.now();
        // Tasks and commands run even for a hidden page, so its queues keep draining while it is
        // off screen.
        runFromPage();
        // Each timed call closes one numbered phase of the prepare, and its result starts the
        // next.
        t = engine.timed(Surfaces.PART_PAGE, t);
        drain();
        t = engine.timed(Surfaces.PART_COMMANDS, t);
        /* A hidden page builds nothing; the frame it holds is kept. */
        if (!due()) {
            return;
        }

        compositor.tick();
        // When the compositor's wake is due, the page is given a rendering opportunity.
        if (compositor.wakeDue()) {
            view.renderingOpportunity();
        }
        boolean turned = compositor.caretTurned();
        /* A live value changing or the caret turning is a change to the frame on show. */
        if ((active != null && compositor.liveChanged(slots)) || turned) changed();
        armWake();
        // Pending scrolls and the coalesced move reach the page once per prepare.
        flushInput();
        if (cursorStale) cursorCheck();
        t = engine.timed(Surfaces.PART_INPUT, t);

        /* A cached top-level surface takes no new frame while one is still pending. */
        Frame next = pending != null && backend.mode() == RasterBackend.Mode.CACHED
                && embedder == null ? null : latest.getAndSet(null);
        if (next != null) {
            pending = next.after(pending);
        }

        // With no pending frame there is nothing to upload, so this counts as uploaded; otherwise
        // the glyph pump decides against the pending frame's atlas sequence.
        boolean uploaded = pending == null || state.glyphs.pump(backend, budget, pending.atlasSeq());
        t = engine.timed(Surfaces.PART_GLYPHS, t);
        if (images != null) {
            // next is passed along so the picture work knows whether a new frame arrived this
            // prepare.
            engine.executor().batch(() -> pictures(next, frameNo, budget, state));
        }
        t = engine.timed(Surfaces.PART_IMAGES, t);

        /* A nested page is drawn by its embedder, so it activates nothing of its own. */
        if (embedder != null) {
            // A nested page drops its pending frame here; framed already handed its frames to the
            // embedder's view.
            pending = null;
            return;
        }
        boolean cached = backend.mode() == RasterBackend.Mode.CACHED;
        // Only a newly taken frame is pended into the tiles; an older pending frame is already
        // there.
        if (cached && next != null) {
            tiles.pend(pending);
        }
        /* A frame whose glyphs are not uploaded waits. */
        if (pending != null && !uploaded) {
            return;
        }
        // A non-cached backend is always complete; a cached one is complete when tiles.update says
        // so.
        boolean complete = !cached || tiles.update(active, pending, compositor, state);
        // When the engine waits for rasters, or nothing is on screen yet, this blocks on the tiles
        // in flight instead of activating on a later prepare.
        if (cached && (engine.waitsForRasters() || active == null)) {
            complete = awaitTiles(state, complete);
        }
        t = engine.timed(Surfaces.PART_RASTER, t);
        if (pending != null && complete) {
            activate(state);
            // activate sets cursorStale, so the cursor is checked against the new frame at once.
            if (cursorStale) cursorCheck();
            engine.timed(Surfaces.PART_ACTIVATE, t);
        }
    }

    /** Waits for the tiles in flight, updating them as rasters finish. */
    private boolean awaitTiles(Surfaces.Backend state, boolean complete) {
        // Keeps going while tiles are in flight and awaitRaster returns true; when it returns
        // false, the last answer from update stands.
        while (tiles.nowInFlight() > 0 && engine.awaitRaster(state)) {
            complete = tiles.update(active, pending, compositor, state);
        }
        return complete;
    }

    /** A decoded picture reached its texture: what draws it is drawn again. */
    private void pictureArrived(String picture) {
        invalidate(picture);
    }

    /** Puts the pending frame on screen and releases the old one to the page. */
    private void activate(Surfaces.Backend state) {
        // pending becomes active and its key set becomes activeLive; clearing pending lets the
        // next prepare take a new frame.
        Frame old = active;
        active = pending;
        activeLive = live;
        pending = null;
        if (backend.mode() == RasterBackend.Mode.CACHED) {
            tiles.activate();
        }
        // The compositor takes the new frame before the wakeup is armed, so dueAt reflects that
        // frame.
        compositor.activate(active);
        cursorStale = true;
        armWake();
        activations++;
        version++;
        if (old != null) {
            // The old frame is released back to the page by its sequence, only once its successor
            // is on screen.
            view.released(new FrameReleased(old.seq()));
        }
        owner.activated(old, active);
        // Asks for another frame, so anything waiting in latest gets taken.
        onFrameWanted.run();
    }

    /** A layer's deadline passed; the page closes it. */
    private void closeExpired(int layer) {
        view.close(layer);
    }

    /** Draws the active frame, or hands the backend the compositor when there is nothing to draw. */
    @Override
    public void composite() {
        host.check("Surface.composite");
        if (closed) return;
        // With nothing to draw, the backend is handed the compositor without any compositing.
        if (hidden || !shown || active == null) {
            backend.surface(compositor);
            return;
        }
        long phase = Phases.start();
        long cpuPhase = Phases.cpuStart();
        compositor.composite(backend, tiles, slots);
        Phases.add(Phases.PAINT, phase);
        Phases.addCpu(Phases.PAINT, cpuPhase);
        Phases.count(Phases.FRAMES);
        // Layers whose deadline passed are closed through closeLayer, which asks the page to close
        // them.
        compositor.closeExpired(closeLayer);
        /* Something still moves: ask for the next frame. */
        if (compositor.animating() || picturesAnimating()) {
            // The cursor is checked again next prepare, since moving content may have changed what
            // lies under the pointer.
            cursorStale = true;
            onFrameWanted.run();
        }
    }

    /** Runs the page's tasks until nothing is pending, at most 64 rounds, then draws a frame. */
    public void renderNow() {
        host.check("Surface.renderNow");
        if (closed) return;
        // Each round asks the page whether it has work pending, waiting up to 10 seconds. If it
        // has, or host tasks are queued, those tasks run and the page is asked again; after 64
        // rounds the frame is drawn anyway.
        for (int i = 0; i < 64; i++) {
            Boolean pending;
            try {
                pending = view.query(PageView::pending).get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                // A timeout, interruption or failed query surfaces as an IllegalStateException
                // naming the page.
                throw new IllegalStateException("page '" + name + "' did not answer", e);
            }
            // Host tasks still queued count as unfinished work, just as the page's own pending
            // state does.
            if (!pending && fromPage.isEmpty()) {
                break;
            }
            runFromPage();
        }
        frame();
    }

    /** Whether a frame is parked, one not yet taken, or a navigation is queued. */
    @Override
    public boolean behind() {
        // A navigation queued on the owner counts as well.
        return !closed && (pending != null || latest.get() != null || owner.navigationQueued());
    }

    /** Whether any of its frames draws from the given page. */
    boolean drawsFrom(int page) {
        // All three frames are checked: the one on screen, the pending one and the untaken latest.
        return drawsFrom(active, page) || drawsFrom(pending, page) || drawsFrom(latest.get(), page);
    }

    /** Whether a frame's quads or ops draw from the given page. */
    private static boolean drawsFrom(Frame f, int page) {
        if (f == null) {
            return false;
        }
        for (Frame.LayerFrame run : f.layers()) {
            QuadBuffer q = run.quads();
            if (q != null) {
                for (QuadBuffer.Draw d : q.draws()) {
                    if (d.texture() == QuadBuffer.TEXTURE_GLYPHS && d.id() == page) {
                        return true;
                    }
                }
            }
            if (run.ops().usesPage(page)) {
                return true;
            }
        }
        return false;
    }

    /** Hands the page's commands to the owner until it closes. */
    private void drain() {
        Data d;
        // owner.closed is checked before each poll, so commands left after the owner closes stay
        // in the queue.
        while (!owner.closed() && (d = commands.poll()) != null) {
            try {
                owner.received(d);
            } catch (RuntimeException e) {
                // A failing command is logged along with the command itself, and the remaining
                // commands still go.
                LOG.log(System.Logger.Level.ERROR, "Page '" + name + "': " + d + " failed", e);
            }
        }
    }

    /** What the compositor asks of the surface while it draws. */
    private final Compositor.Slots slots = new Compositor.Slots() {
        @Override
        public Object resolve(int viewIndex, Object value) {
            // LiveRef values are looked up in the owner's layers under the id of the view at
            // viewIndex in the active frame, so an active frame is required; composite and the
            // liveChanged call run only when one is. FrozenCells are unwrapped, and other values
            // pass through unchanged.
            if (value instanceof LiveRef ref) {
                return owner.layers.live(active.views().get(viewIndex).id(), ref);
            }
            return value instanceof FrozenCell c ? c.value() : value;
        }

        @Override
        public long glyphsThrough() {
            // Reads the glyph progress kept for the current backend.
            return engine.backend(backend).glyphs.through();
        }

        @Override
        public void needGlyphs(FaceChain chain, String text, float x, float size, float scale) {
            // Asks are deduplicated by value, since the record's equality covers all five fields.
            GlyphAsk ask = new GlyphAsk(chain.key(), text, x, size, scale);
            Integer answered = glyphsAsked.get(ask);
            int epoch = GlyphAtlas.shared().epoch();
            /* Asked already, and still in flight or answered at this epoch. */
            if (answered != null && (answered == ASKED || answered >= epoch)) {
                return;
            }
            // The map is bounded by clearing it wholesale once it holds more than 256 asks; asks
            // cleared this way may be sent again.
            if (glyphsAsked.size() > 256) {
                glyphsAsked.clear();
            }
            glyphsAsked.put(ask, ASKED);
            // The page's reply overwrites ASKED with the epoch it answered at.
            view.glyphs(chain, text, x, size, scale, at -> glyphsAsked.put(ask, at));
        }

        @Override
        public View.SlotPaint paint(String canvasName) {
            return owner.layers.paint(canvasName);
        }

        @Override
        public int[] textureSize(String id) {
            return images == null ? null : images.size(id);
        }

        @Override
        public VideoSource video(Object element) {
            // Looked up by element identity in the videos map.
            return element instanceof Element e ? videos.get(e) : null;
        }

        @Override
        public void videoChanged(Object element, int width, int height, boolean shown) {
            if (element instanceof Element e) {
                // Goes to the nested page recorded as the element's owner, or to this surface's
                // page when none is recorded, and runs on that page's actor.
                PageView page = mediaOwners.getOrDefault(e, HostedSurface.this).view;
                page.actor().post(() -> page.videoChanged(e, width, height, shown));
            }
        }
    };

    /** Frees its tiles' textures into the pool. */
    void freeTextures(TexturePool pool) {
        tiles.free(pool);
    }

    /** The bytes its tiles' textures hold. */
    long tileBytes() {
        return tiles.textureBytes();
    }

    /** Closes it: leaves the engine, closes the decoder and, if it owns it, the executor. */
    void close() {
        // closed is set first, so queued tasks and later entry points see it; an executor this
        // surface does not own is left running.
        closed = true;
        engine.remove(this);
        if (decoder != null) {
            decoder.close();
        }
        if (ownsExecutor) {
            executor.close();
        }
    }

    /** The video sources by element. */
    private final Map<Object, VideoSource> videos = new IdentityHashMap<>();

    /** {@inheritDoc} */
    @Override
    public void video(Object video, VideoSource source) {
        host.check("Surface.video");
        if (closed) {
            return;
        }
        // A null source removes the element's entry; any change asks for a frame so the video is
        // redrawn.
        if (source == null) {
            videos.remove(video);
        } else {
            videos.put(video, source);
        }
        onFrameWanted.run();
    }

    /** The source for one, or {@code null}. */
    VideoSource videoOf(Object video) {
        return videos.get(video);
    }
}
