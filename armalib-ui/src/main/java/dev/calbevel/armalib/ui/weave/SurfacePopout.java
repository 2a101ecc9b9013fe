/*
 * Hosts a page in its own OS window and runs that window's life from open to close. The static
 * side keeps the list of open windows, opens new ones sized from the game window, and gives each
 * one a frame from renderAll; the instance side is driven by frame. Window events flow in through
 * Events, where they are turned into hit tests, cursor changes and page input. Requests the page
 * makes of its window come back through Client and are queued to run after the frame. Zoom per
 * page is shared across all pop-outs and decides the scale at which the page is laid out and
 * composited.
 */
package dev.calbevel.armalib.ui.weave;

import com.mojang.blaze3d.platform.Window;

import dev.calbevel.armalib.ui.ArmaUi;
import dev.calbevel.armalib.ui.UiSounds;
import dev.calbevel.armalib.ui.surface.GameClient;
import dev.calbevel.armalib.ui.surface.GameSurfaces;
import dev.calbevel.armalib.ui.surface.ModResources;
import dev.calbevel.armalib.ui.surface.PageKeys;
import dev.calbevel.armalib.ui.surface.ScreenStats;
import dev.calbevel.armalib.ui.surface.SurfaceTarget;
import dev.calbevel.armaweave.bind.Actions;
import dev.calbevel.armaweave.embed.AppHandler;
import dev.calbevel.armaweave.embed.AppPage;
import dev.calbevel.armaweave.embed.DecodedPicture;
import dev.calbevel.armaweave.embed.DisplayHandler;
import dev.calbevel.armaweave.embed.KeyboardHandler;
import dev.calbevel.armaweave.embed.LifeSpanHandler;
import dev.calbevel.armaweave.embed.Surface;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.embed.ViewClient;
import dev.calbevel.armaweave.embed.ViewSettings;
import dev.calbevel.armaweave.embed.WindowHandler;
import dev.calbevel.armaweave.input.Clipboard;
import dev.calbevel.armaweave.input.InputEvent;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;

/**
 * A page with its own OS window.
 *
 * <p>It owns a window ({@link PopoutSurface}), a view, and a capture target, and drives the view off
 * that window's focus and visibility.
 */
public final class SurfacePopout {
    /**
     * Holds only pop-outs whose constructor finished, in the order they opened; focused() returns
     * the first focused one in this order.
     */
    private static final List<SurfacePopout> OPEN = new ArrayList<>();

    /** The vertical size pop-out work is laid out at. */
    private static final float REFERENCE_HEIGHT = 600;

    /** The lowest scale a page is drawn at. */
    private static final float READABLE = 1.85f;

    /** The page's own zoom, by page, shared across every pop-out. */
    private static final Map<String, Float> ZOOMS = new HashMap<>();

    /** The zoom factors a zoom steps through. */
    private static final float[] STEPS = {0.5F, 0.67F, 0.75F, 0.8F, 0.9F, 1f, 1.1F, 1.25F, 1.5F, 1.75F, 2f, 2.5F, 3f};

    /** Inside which an edge is a resize grip rather than part of the page. */
    private static final int EDGE = 6;

    /** The shortest time between two frames: 60 a second. */
    private static final long FRAME = 1000L * 1000 * 1000 / 60;

    /** How often the model is published to the view again. */
    private static final long WATCH_NANOS = 50L * 1000 * 1000;

    /** How long frames still go out after anything changes. */
    private static final long AWAKE_NANOS = 300L * 1000 * 1000;

    /** The longest a window waits for the surface's own wake-up. */
    private static final long MAX_SLEEP_NANOS = 1000L * 1000 * 1000;

    /** Stamped onto each window opened after it is set. */
    private static String appId;

    /**
     * The window is owned here: close and the failure path in open are the only places that close
     * it.
     */
    private final PopoutSurface window;
    private final SurfaceTarget target = new SurfaceTarget("armaweave pop-out");
    private final View view;
    private final ScreenStats stats;
    private final ModResources resources;
    /** The source's watch, or null when there is none. */
    private final BooleanSupplier changed;
    /** The pages shown before the current one, each with the model it was shown with. */
    private final Deque<Shown> under = new ArrayDeque<>();

    private String page;
    private String title = "";
    private Object model;

    /** Tasks to run once the current frame has ended. */
    private final List<Runnable> afterFrame = new ArrayList<>();
    /**
     * Starts as a no-op so close can always run it without a null check; onClose replaces it and
     * keeps no earlier listener.
     */
    private Runnable onClose = () -> {};
    /** Told when the page closes a layer. */
    private volatile IntConsumer layerClosed;
    /** What this window does with the keys no page answered. */
    private volatile Consumer<InputEvent.Key> unusedKey = key -> {};
    /** Whether anything has changed that a frame has not yet shown. */
    private boolean dirty = true;
    /**
     * Set first thing in close and never cleared, so every public method that checks it turns into
     * a no-op once the window has closed.
     */
    private boolean closed;
    /**
     * Set by a second press on a drag region inside hitAnswer and acted on at the start of the
     * next step, so the window is not resized in the middle of a hit test.
     */
    private boolean pendingMaximize;
    /** Whether the pointer is over this window. */
    private boolean hovered;
    /** The contrast the view was last given, for noticing the setting changing. */
    private boolean contrast;
    /** The window's maximized state as the page last heard it. */
    private boolean shownMaximized;
    /** Shortcuts offered a key before the page, while no text field has the keyboard. */
    private PageKeys keys;
    /** Whether a text field in the page has the keyboard. */
    private boolean textFocused;
    /** The next instant a frame may go out. */
    private long nextFrame;
    /** When {@link #changed} is next asked. */
    private long nextPoll;
    /** When the model is next published to the view. */
    private long nextWatch;
    /** How long the last drawn frame took. */
    private long lastDrawNanos;
    /** When the last press on a drag region began, for spotting a double. */
    private long lastDragPress;
    /** The page's drag regions, in the page's own units. */
    private List<WindowHandler.DragRegion> dragRegions = List.of();
    /** The page's cursor, by the name the engine reports it with. */
    private String pageCursor = "default";
    /** The pointer feed. See {@link PopoutPointer}. */
    private final PopoutPointer pointer = new PopoutPointer(this::send);
    /** Until when frames keep going out after a change. */
    private long awakeUntil;
    /** The surface version last shown. */
    private long drawnVersion = -1;
    /** When the surface next wants a frame. */
    private long wakeAt;
    /** Focus as the view last heard it. */
    private boolean viewFocused = true;
    /** Visibility as the view last heard it. */
    private boolean viewVisible = true;
    /** The resize cursor under the pointer, if it is in a grip. Wins over {@link #pageCursor}. */
    private PopoutSurface.Cursor edgeCursor;
    /** The cursor last set on the window. */
    private PopoutSurface.Cursor shownCursor;
    /** Logs what the window is asked and what happened to it. */
    private final PopoutTrace trace = new PopoutTrace();
    /** How many times this code asked the window to do something. */
    private int ownChanges;
    /** The size the last frame was drawn at. */
    private int drawnW;
    private int drawnH;

    /**
     * Builds the view and its settings before anything is shown; the caller in open closes the
     * window if this throws.
     */
    private SurfacePopout(PopoutSurface window, String title, String page, ModResources resources,
            BooleanSupplier changed, Object model) {
        this.window = window;
        this.resources = resources;
        this.changed = changed;
        this.page = page;
        this.model = model;
        GameSurfaces game = GameSurfaces.get();
        this.stats = ScreenStats.open("pop-out " + page, false)
            .textures(game::textureBytes)
            .engineTextures(game::engineTextures);
        this.view = game.create("popout " + page, Surface.Priority.SCREEN, resources, new Client());
        // Read before the settings are built, so the first settings already match the game option
        // and step only sees a change when the option flips.
        this.contrast = highContrast();
        this.shownMaximized = window.maximized();
        this.view.settings(GameSurfaces.get().settings().toBuilder()
            .displayMode(ViewSettings.DisplayMode.STANDALONE)
            .background(0)
            .contrast(contrast ? ViewSettings.Contrast.MORE : ViewSettings.Contrast.NO_PREFERENCE)
            .window(new ViewSettings.WindowState(true, shownMaximized))
            .build());
        // A frame wanted by the surface only marks the window dirty; step decides when the frame
        // actually goes out.
        this.view.surface().onFrameWanted(() -> dirty = true);
        // Events are wired before the first page is shown, so input that arrives while it loads
        // already has a handler.
        window.listen(new Events());
        show(title, page, model);
    }

    /** Sets the application id stamped onto every window opened after this. */
    public static void appId(String id) {
        appId = id;
    }

    /** Opens a window hosting {@code page}, with no source watch. */
    public static SurfacePopout open(String title, ModResources resources, String page, Object model, String icon) {
        return open(title, resources, null, page, model, icon);
    }

    /**
     * Opens a window hosting {@code page}.
     *
     * @param resources where the page and everything it references live
     * @param changed asked while open; true reloads the page, or null to leave the page alone
     * @param page picks the page
     * @param icon relative to {@code resources}; null keeps the toolkit's own
     * @return the window, or null when it could not be opened
     */
    public static SurfacePopout open(String title, ModResources resources, BooleanSupplier changed, String page,
                                     Object model, String icon) {
        // Sized from the game window, never below the readable scale.
        Window game = Minecraft.getInstance().getWindow();
        // Example: a 1080 pixel tall game window gives 1080 / 600 = 1.8, which is raised to 1.85.
        // The max with 1 keeps a zero-height window from producing a zero factor.
        float k = Math.max(READABLE, Math.max(1, game.getHeight()) / REFERENCE_HEIGHT);
        // Each size is at least a fixed share of the game window. Past that it grows toward 600 or
        // 380 times k, but never beyond the game window itself. Example at 1920x1080 with k =
        // 1.85: width is max(1056, min(1920, 1110)) = 1110 and height is max(648, min(1080, 703))
        // = 703.
        float panelW = Math.max(game.getWidth() * 0.55F, Math.min(game.getWidth(), 600 * k));
        float panelH = Math.max(game.getHeight() * 0.60F, Math.min(game.getHeight(), 380 * k));
        PopoutSurface window = surface(title, panelW, panelH, appId);
        if (window == null) {
            return null;
        }
        SurfacePopout popout;
        try {
            // An icon that fails to load with an IOException is only logged; any runtime failure
            // from the constructor or icon lands in the catch below.
            popout = new SurfacePopout(window, title, page, resources, changed, model);
            if (icon != null) {
                popout.icon(icon);
            }
        } catch (RuntimeException | LinkageError e) {
            // Nothing else holds the half-built window, so it is closed here.
            window.close();
            throw e;
        }
        // Only added once construction succeeded, so renderAll and closeAll never see a half-built
        // pop-out.
        OPEN.add(popout);
        // Counted as one of this window's own requests only when the window reports that it moved.
        if (window.keepOnScreen()) {
            popout.asks("a place inside the display");
        }
        popout.asks("raise");
        window.raise();
        if (PopoutTrace.ON) {
            int[] points = window.points();
            popout.trace.opened(window.driver(), points[0], points[1], window.state());
        }
        return popout;
    }

    public View view() {
        return view;
    }

    public Surface surface() {
        return view.surface();
    }

    /** Whether {@link #close} still has something to do. */
    public boolean isOpen() {
        return !closed;
    }

    /** Whether this window has the keyboard. */
    public boolean isFocused() {
        // The closed check keeps a closed window from being asked about focus.
        return !closed && window.focused();
    }

    /** Whether any of these windows has the keyboard. */
    public static boolean anyFocused() {
        return focused() != null;
    }

    /** The window with the keyboard, if any. */
    public static SurfacePopout focused() {
        for (SurfacePopout p : OPEN) {
            if (p.isFocused()) {
                return p;
            }
        }
        return null;
    }

    /** Every open window, as a copy. */
    public static List<SurfacePopout> windows() {
        // A copy, so callers can close windows while they loop over the result.
        return List.copyOf(OPEN);
    }

    /** How many windows are open. */
    public static int openCount() {
        return OPEN.size();
    }

    /** How long the last drawn frame took, in milliseconds. */
    public double lastDrawMillis() {
        return lastDrawNanos / 1e6;
    }

    /**
     * A page the window was showing, remembered under a later one.
     *
     * @param model the model it was shown with
     */
    private record Shown(String title, String page, Object model) {}

    /** Shows a page, remembering the one on screen so {@link #back} returns to it. */
    public void push(String title, String page, Object model) {
        if (closed) return;
        // The screen being left is saved with its title and model, so back can restore all three.
        under.push(new Shown(this.title, this.page, this.model));
        show(title, page, model);
    }

    /** Returns to what was shown before ({@link #push}), or closes when nothing was. */
    public void back() {
        if (closed) return;
        // Takes the most recently pushed page. When the stack is empty the window closes instead;
        // this is also what a close request from the page leads to, through the lifeSpan handler.
        Shown previous = under.poll();
        if (previous == null) {
            close();
            return;
        }
        page = previous.page();
        model = previous.model();
        title = previous.title();
        window.title(title);
        // The view goes back on its own rather than being handed the page again, and only the
        // fields here are restored from the stack.
        view.back();
        dirty = true;
    }

    /** Whether {@link #back} has anywhere to go. */
    public boolean canGoBack() {
        return !under.isEmpty();
    }

    /** Shows another page in this window and forgets the pages shown before it. */
    public void replace(String title, String page, Object model) {
        if (closed) return;
        // Dropping the stack means back from the new page closes the window.
        under.clear();
        show(title, page, model);
        asks("raise");
        window.raise();
    }

    /** Brings the window to the front. */
    public void raise() {
        if (closed) return;
        if (window.minimized()) {
            // Only recorded as a request; the raise below is what the window is actually told to
            // do.
            asks("restore from minimized");
        }
        asks("raise");
        window.raise();
    }

    /** Resizes the window. */
    public void setSize(int width, int height) {
        if (closed) return;
        asks("size " + width + "x" + height);
        window.size(width, height);
    }

    /** Moves the window. */
    public void setPosition(int x, int y) {
        if (closed) return;
        asks("position " + x + "," + y);
        window.position(x, y);
    }

    /** Pulls the window onto the display. */
    public void keepOnScreen() {
        if (closed) return;
        if (window.keepOnScreen()) {
            asks("a place inside the display");
        }
    }

    /** How many requests this window has made of its window. Only ever grows. */
    public int ownChanges() {
        return ownChanges;
    }

    /** Called, after the frame, when the page closes a layer. */
    public SurfacePopout onLayerClosed(IntConsumer listener) {
        layerClosed = listener;
        return this;
    }

    /** Shortcuts offered keys while no text field has the keyboard. */
    public SurfacePopout onKeys(PageKeys keys) {
        this.keys = keys;
        return this;
    }

    /** What to do about a key no control answered; {@code null} to do nothing. */
    public SurfacePopout onUnusedKey(Consumer<InputEvent.Key> listener) {
        // A null listener becomes a no-op, so onUnhandledKey can call it without a check.
        unusedKey = listener == null ? key -> {} : listener;
        return this;
    }

    /** Run once, when the window closes. */
    public SurfacePopout onClose(Runnable listener) {
        onClose = listener;
        return this;
    }

    /** Records a request this window makes of its window. */
    private void asks(String what) {
        ownChanges++;
        if (PopoutTrace.ON) {
            // The trace is given the caller two frames up, which is the public method that made
            // the request rather than asks itself.
            trace.own(what, PopoutTrace.caller(2));
        }
    }

    /** Shows a page with its model on this window's view. */
    private void show(String title, String page, Object model) {
        this.page = page;
        this.model = model;
        // A null title is stored as an empty string, so push never saves a null title onto the
        // stack.
        this.title = title == null ? "" : title;
        window.title(this.title);
        view.show(AppPage.of(resources.address(page), model)
            // A model's methods ({@link Actions}) are handed to the page with it.
            .withActions(new Actions().from(model)));
        dirty = true;
    }

    /** Re-reads whatever the window is showing. */
    private void load() {
        view.reload();
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        trace.closed();
        // The zoom is kept by page and shared, so closing also drops the zoom for any other
        // pop-out showing the same page.
        ZOOMS.remove(page);
        under.clear();
        // The cursor this window set goes back to the default.
        if (hovered) {
            window.cursor(PopoutSurface.Cursor.DEFAULT);
        }
        // The drawing objects are freed in this order. A failure among them is logged so that the
        // window is still closed, the pop-out leaves OPEN, and onClose runs.
        try {
            stats.close();
            view.close();
            target.close();
        } catch (RuntimeException | LinkageError e) {
            ArmaUi.LOGGER.debug("A page's own window could not free its drawing objects", e);
        }
        window.close();
        OPEN.remove(this);
        // Runs last, after the pop-out has left OPEN, so the listener sees an accurate openCount.
        onClose.run();
    }

    public static void closeAll() {
        // Works on a copy because close removes each pop-out from OPEN.
        for (SurfacePopout p : List.copyOf(OPEN)) {
            p.close();
        }
    }

    /** Called once per game frame, before the windows are drawn. */
    public static void frameStart() {
        DeviceSurface.submitted();
    }

    /** Draws every open window; one that fails is closed. */
    public static void renderAll() {
        if (OPEN.isEmpty()) {
            return;
        }
        // Works on a copy because a failing or closing pop-out is removed from OPEN during the
        // loop.
        for (SurfacePopout p : List.copyOf(OPEN)) {
            try {
                p.frame();
            } catch (RuntimeException | LinkageError e) {
                ArmaUi.LOGGER.warn("A page's own window failed to draw; closing it", e);
                p.close();
            }
        }
    }

    /** Whether high contrast is on, asked of the game's own option. */
    private static boolean highContrast() {
        return Minecraft.getInstance().options.highContrast().get();
    }

    /** One frame, then the work queued during it. */
    private void frame() {
        try {
            step();
        } finally {
            // A window that closed during the step drops its queued tasks, since later would skip
            // them anyway.
            if (closed) {
                afterFrame.clear();
            }
            // Copied before it runs, so work queued by these waits for the next frame.
            List<Runnable> work = List.copyOf(afterFrame);
            afterFrame.clear();
            for (Runnable r : work) {
                r.run();
            }
        }
    }

    /** One frame, when there is one to draw and the frame rate permits. */
    private void step() {
        // Pumping first delivers the window's events, which can close it, hence the check just
        // after.
        window.pump();
        if (closed) {
            return;
        }
        // The pointer compares the main button as the window reports it with what it was told;
        // true is only traced here, as a release the events missed.
        if (pointer.mainButton(window.leftPressed()) && PopoutTrace.ON) {
            trace.lostRelease(pointer.x(), pointer.y());
        }
        if (pendingMaximize) {
            pendingMaximize = false;
            toggleMaximize("after a double press on the title bar");
        }
        updateCursor();
        long now = System.nanoTime();
        if (PopoutTrace.ON) {
            trace.tick(now);
        }
        // Times are compared by difference so the checks keep working if nanoTime wraps. The
        // source is asked at most every half second, and true reloads the current page.
        if (changed != null && now - nextPoll >= 0) {
            nextPoll = now + 500_000_000L;
            if (changed.getAsBoolean()) {
                load();
            }
        }

        boolean high = highContrast();
        if (high != contrast) {
            contrast = high;
            view.settings(view.settings().toBuilder()
                .contrast(high ? ViewSettings.Contrast.MORE : ViewSettings.Contrast.NO_PREFERENCE)
                .build());
        }

        // The model is sent to the view every 50 ms whatever else happens, so the page keeps up
        // with changes made to it in place.
        boolean watch = now - nextWatch >= 0;
        if (watch) {
            nextWatch = now + WATCH_NANOS;
            view.publish(model);
        }

        // The view hears about focus and visibility whether or not a frame goes out.
        boolean focused = window.focused();
        boolean visible = !window.minimized();
        if (focused != viewFocused) {
            viewFocused = focused;
            view.focus(focused);
            dirty = true;
        }
        if (visible != viewVisible) {
            viewVisible = visible;
            view.visible(visible);
            dirty = true;
        }
        // Only marks the window dirty here; the settings are updated once a frame is actually laid
        // out.
        if (window.maximized() != shownMaximized) {
            dirty = true;
        }
        int[] fb = window.pixels();
        if (fb[0] != drawnW || fb[1] != drawnH) {
            dirty = true;
        }

        // Any change keeps frames going out for the next 300 ms, even after dirty is cleared.
        if (dirty) {
            awakeUntil = now + AWAKE_NANOS;
        }
        // Everything above runs every game frame; the rest waits until at least a 60th of a second
        // has passed since the last drawn frame.
        if (now - nextFrame < 0) {
            return;
        }
        boolean resized = fb[0] != drawnW || fb[1] != drawnH;
        Surface surface = view.surface();
        // A frame is needed when something changed or the surface animates, during the awake
        // period, when the surface's own wake-up time has come, when it is behind, or while images
        // are loading. A minimized window never draws.
        boolean redraw = dirty || surface.animating();
        boolean wanted = redraw
            || now - awakeUntil < 0
            || now - wakeAt >= 0
            || surface.behind()
            || surface.imagesBusy();
        if (!wanted || !viewVisible) {
            return;
        }

        // A zero or negative size cannot be composited, so nothing is drawn until the window has a
        // real size.
        if (fb[0] <= 0 || fb[1] <= 0) {
            return;
        }

        long t0 = System.nanoTime();
        // The page is laid out in its own units and composited at the window's pixels.
        float scale = scale();
        // Width is rounded up so the page covers every pixel column. Height divides exactly,
        // because scale chooses a whole number of units for the window's height.
        view.resize((float) Math.ceil(fb[0] / scale), fb[1] / scale, scale);
        if (window.maximized() != shownMaximized) {
            shownMaximized = window.maximized();
            view.settings(view.settings().toBuilder()
                .window(new ViewSettings.WindowState(true, shownMaximized))
                .build());
        }
        long t1 = System.nanoTime();

        boolean drawn = false;
        long t2 = t1;
        // The wake-up is capped at one second, so a quiet window still checks for a frame at least
        // that often.
        wakeAt = now + Math.min(surface.wakeIn(), MAX_SLEEP_NANOS);
        long v = surface.version();
        // Version zero means nothing has been drawn yet. Otherwise a frame is composited when
        // something asked for a redraw or the surface has a version not yet shown.
        if (v > 0 && (redraw || v != drawnVersion)) {
            GameSurfaces.get().composite(surface, target, stats);
            t2 = System.nanoTime();
            // A frame counts only when the target has pixels and the window accepted it. If not,
            // dirty and the frame timer stay as they are, so the next game frame tries again.
            drawn = target.width() > 0 && window.show(target);
            if (drawn) {
                drawnVersion = v;
                drawnW = fb[0];
                drawnH = fb[1];
            }
        }
        long end = System.nanoTime();
        if (!drawn) {
            return;
        }
        // The frame rate limit starts from the frame's start time, not its end.
        nextFrame = now + FRAME;
        dirty = false;
        lastDrawNanos = end - t0;
        FrameCost cost = new FrameCost(resized, (t1 - t0) / 1e6, (t2 - t1) / 1e6, (end - t2) / 1e6,
            (end - t0) / 1e6);
        frameDrawn(cost);
        return;
    }

    /** Reports a drawn frame's cost to the trace. */
    private void frameDrawn(FrameCost cost) {
        if (PopoutTrace.ON) {
            trace.frame(cost);
        }
    }

    /** What one frame took, per step, in milliseconds. */
    public record FrameCost(boolean resized, double layout, double composite, double show, double total) {}

    /** The view's side of the page, for a window of this class. */
    private final class Client implements ViewClient {
        /**
         * Calls that change the window go through later, so the window is only minimized,
         * maximized or closed once the frame has ended. Drag regions are only stored, for hit
         * tests to read.
         */
        private final WindowHandler window = new WindowHandler() {
            @Override
            public void onMinimize(WindowHandler.Minimize minimize) {
                later(() -> {
                    asks("minimize");
                    SurfacePopout.this.window.minimize();
                });
            }

            @Override
            public void onToggleMaximize(WindowHandler.ToggleMaximize toggle) {
                later(() -> toggleMaximize("from the page's control"));
            }

            @Override
            public void onClose(WindowHandler.Close close) {
                later(SurfacePopout.this::close);
            }

            @Override
            public void onDragRegions(WindowHandler.DragRegions regions) {
                // Copied, so hit tests read a fixed list even if the engine reuses its own.
                dragRegions = List.copyOf(regions.regions());
            }
        };

        private final LifeSpanHandler lifeSpan = new LifeSpanHandler() {
            @Override
            public void onCloseRequested(LifeSpanHandler.CloseRequest request) {
                later(SurfacePopout.this::back);
            }
        };

        private final DisplayHandler display = new DisplayHandler() {
            @Override
            public void onAnnounce(DisplayHandler.Announce announce) {
                later(() -> GameClient.narrate(announce.text()));
            }

            @Override
            public void onCursorChange(DisplayHandler.CursorChange change) {
                // Only the name is stored; updateCursor turns it into a window cursor on the next
                // step.
                pageCursor = change.cursor();
            }
        };

        private final AppHandler app = new AppHandler() {
            @Override
            public void onActivated(AppHandler.Activated activated) {
                later(UiSounds::click);
            }

            @Override
            public void onLayerClosed(AppHandler.LayerClosed event) {
                // Read once into a local, because the field is volatile and may be changed by
                // onLayerClosed between the check and the call.
                IntConsumer to = layerClosed;
                if (to != null) {
                    later(() -> to.accept(event.layer()));
                }
            }
        };

        private final KeyboardHandler keys = new KeyboardHandler() {
            @Override
            public void onTextInputState(KeyboardHandler.TextInput input) {
                // Any text input state other than null means a text field has the keyboard, which
                // keeps shortcuts in typed from taking keys.
                textFocused = input.state() != null;
            }

            @Override
            public void onUnhandledKey(KeyboardHandler.UnhandledKey event) {
                // Runs at once rather than after the frame, with whatever listener onUnusedKey
                // last set.
                unusedKey.accept(event.key());
            }
        };

        /**
         * Reads and writes go directly to the OS window's clipboard, with no deferring.
         */
        private final Clipboard clipboard = new Clipboard() {
            @Override
            public String readText() {
                return SurfacePopout.this.window.clipboard();
            }

            @Override
            public void writeText(String text) {
                SurfacePopout.this.window.clipboard(text);
            }
        };

        /** A task to run once the current frame has ended, unless the window closed by then. */
        private void later(Runnable work) {
            // The closed check is made when the task runs, so a window closed earlier in the same
            // frame ignores the page's requests.
            afterFrame.add(() -> {
                if (!closed) {
                    work.run();
                }
            });
        }

        @Override
        public WindowHandler window() {
            return window;
        }

        @Override
        public LifeSpanHandler lifeSpan() {
            return lifeSpan;
        }

        @Override
        public DisplayHandler display() {
            return display;
        }

        @Override
        public AppHandler app() {
            return app;
        }

        @Override
        public KeyboardHandler keys() {
            return keys;
        }

        @Override
        public Clipboard clipboard() {
            return clipboard;
        }
    }

    /** Maximizes or restores, asked of what the window is now. */
    private void toggleMaximize(String why) {
        // Decided from the window's state at the time of the call, so two toggles queued in one
        // frame maximize and then restore.
        if (window.maximized()) {
            asks("restore " + why);
            window.restore();
        } else {
            asks("maximize " + why);
            window.maximize();
        }
        dirty = true;
    }

    /**
     * The scale the page is drawn at: the display's scale times the page's zoom, never below
     * {@link #READABLE}, corrected so the window's height is a whole number of page units.
     */
    private float scale() {
        // Example: display scale 2 with a zoom of 1.2 gives 2.4; anything under 1.85 is raised to
        // 1.85.
        float wanted = Math.max(READABLE, window.displayScale() * ZOOMS.getOrDefault(page, baseZoom()));
        int height = window.pixels()[1];
        if (height <= 0) {
            return wanted;
        }
        // Rounds the number of units in the window's height to a whole number, at least 1, and
        // divides back. Example: 1001 pixels at 2.0 gives 501 units, so the scale is 1001 / 501 ≈
        // 1.998. A window with no height keeps the wanted scale.
        return height / Math.max(1.0F, Math.round(height / wanted));
    }

    /** The zoom a page opens at: {@link #READABLE} on the reference height, more on a larger display. */
    private float baseZoom() {
        // NaN marks a zoom not yet computed. It is computed from the game window's height on first
        // use, then kept for this pop-out's lifetime.
        if (Float.isNaN(base)) {
            int height = Math.max(1, Minecraft.getInstance().getWindow().getHeight());
            // Divided by the display scale so scale multiplies it back. Example: a 1440 pixel game
            // window with display scale 2 gives max(1.85, 2.4) / 2 = 1.2, and scale becomes 2.4.
            base = Math.max(READABLE, (float) height / REFERENCE_HEIGHT) / window.displayScale();
        }
        return base;
    }

    /** The zoom a page opens at, computed once. */
    private float base = Float.NaN;

    /** Steps the page's zoom along the table from the nearest step. Never past the ends. */
    private void zoom(int steps) {
        playerInput();
        // A page with no zoom of its own starts from the base zoom, which is often not one of the
        // steps.
        float now = ZOOMS.getOrDefault(page, baseZoom());
        int at = 0;
        for (int i = 0; i < STEPS.length; i++) {
            // The strict comparison means a tie keeps the lower step. Example: a zoom of 1.2 is
            // nearest to 1.25, at index 7, so one step up gives 1.5.
            if (Math.abs(STEPS[i] - now) < Math.abs(STEPS[at] - now)) {
                at = i;
            }
        }
        // Clamped to the first and last steps, so repeated zooming stops at 0.5 or 3 and returns
        // early when nothing changes.
        float next = STEPS[Math.max(0, Math.min(STEPS.length - 1, at + steps))];
        if (next == now) {
            return;
        }
        ZOOMS.put(page, next);
        dirty = true;
    }

    /** Converts a length in the window's points to the page's units. */
    private float ui(float points) {
        // Points are turned into pixels by density and then divided by the scale. Example: density
        // 2 and scale 2.4 turn 100 points into about 83.3 units.
        return points * window.density() / scale();
    }

    /** Whether the point is on a drag region. The last region that contains it wins. */
    private boolean dragAt(float x, float y) {
        List<WindowHandler.DragRegion> regions = dragRegions;
        // Walks from the end so later regions take precedence. A region's own drag flag can be
        // false, so a region lying over a drag area can mark it as not draggable.
        for (int i = regions.size() - 1; i >= 0; i--) {
            WindowHandler.DragRegion r = regions.get(i);
            if (x >= r.x() && y >= r.y() && x < r.x() + r.width() && y < r.y() + r.height()) {
                return r.drag();
            }
        }
        return false;
    }

    private PopoutSurface.Hit hit(int x, int y, boolean press) {
        if (press) {
            // A press counts as player input for the game's frame rate limiter, even when it lands
            // on a resize grip.
            playerInput();
        }
        PopoutSurface.Hit answer = hitAnswer(x, y, press);
        if (PopoutTrace.ON) {
            trace.hit(x, y, answer.name().toLowerCase(Locale.ROOT), press);
        }
        return answer;
    }

    private PopoutSurface.Hit hitAnswer(int x, int y, boolean press) {
        int[] s = window.points();
        // The edge cursor is refreshed on every hit test, so updateCursor matches what the window
        // answered.
        edgeCursor = edgeAt(x, y);
        // Edges and corners before drag regions; corners win so a grab there is diagonal.
        if (!window.maximized()) {
            // Coordinates are in window points, with a 6 point grip on each side. Example: in an
            // 800 point wide window, x = 797 is on the right edge because 797 >= 794.
            boolean left = x < EDGE;
            boolean right = x >= s[0] - EDGE;
            boolean top = y < EDGE;
            boolean bottom = y >= s[1] - EDGE;
            if (top && left) {
                return PopoutSurface.Hit.RESIZE_TOP_LEFT;
            }
            if (top && right) {
                return PopoutSurface.Hit.RESIZE_TOP_RIGHT;
            }
            if (bottom && left) {
                return PopoutSurface.Hit.RESIZE_BOTTOM_LEFT;
            }
            if (bottom && right) {
                return PopoutSurface.Hit.RESIZE_BOTTOM_RIGHT;
            }
            if (top) {
                return PopoutSurface.Hit.RESIZE_TOP;
            }
            if (bottom) {
                return PopoutSurface.Hit.RESIZE_BOTTOM;
            }
            if (left) {
                return PopoutSurface.Hit.RESIZE_LEFT;
            }
            if (right) {
                return PopoutSurface.Hit.RESIZE_RIGHT;
            }
        }
        // Drag regions are in page units, so the point is converted before it is tested.
        if (!dragAt(ui(x), ui(y))) {
            return PopoutSurface.Hit.PAGE;
        }
        if (press) {
            long now = System.nanoTime();
            // A second press within 400 ms of the last one on a drag region is a double press.
            // Resetting the stored time stops a third press from counting as another double.
            if (now - lastDragPress < 400_000_000L) {
                // The second press of a double: the maximize toggle waits for the next frame.
                lastDragPress = 0;
                pendingMaximize = true;
                // The double press goes to the page rather than starting a drag, so the window
                // does not move while it toggles.
                return PopoutSurface.Hit.PAGE;
            }
            lastDragPress = now;
        }
        return PopoutSurface.Hit.DRAG;
    }

    /** The resize cursor for the edge under the pointer, or {@code null} off the edges or when maximized. */
    private PopoutSurface.Cursor edgeAt(float x, float y) {
        // A maximized window has no resize grips, matching the check in hitAnswer.
        if (window.maximized()) {
            return null;
        }
        int[] s = window.points();
        boolean left = x < EDGE;
        boolean right = x >= s[0] - EDGE;
        boolean top = y < EDGE;
        boolean bottom = y >= s[1] - EDGE;
        // Corners are checked before edges, so a corner gets a diagonal cursor that agrees with
        // the diagonal resize in hitAnswer.
        if ((top && left) || (bottom && right)) {
            return PopoutSurface.Cursor.NWSE_RESIZE;
        }
        if ((top && right) || (bottom && left)) {
            return PopoutSurface.Cursor.NESW_RESIZE;
        }
        if (left || right) {
            return PopoutSurface.Cursor.EW_RESIZE;
        }
        if (top || bottom) {
            return PopoutSurface.Cursor.NS_RESIZE;
        }
        return null;
    }

    /** Sets the window's cursor from the edge or the page, only when it changes. */
    private void updateCursor() {
        // Only the window under the pointer sets the cursor; leaving resets it in Events.hovered.
        if (!hovered) {
            return;
        }
        // Engine cursor names without a match here, including grab variants beyond those listed,
        // fall back to the default cursor.
        PopoutSurface.Cursor shape = edgeCursor != null ? edgeCursor : switch (pageCursor) {
            case "pointer" -> PopoutSurface.Cursor.POINTER;
            case "text" -> PopoutSurface.Cursor.TEXT;
            case "crosshair" -> PopoutSurface.Cursor.CROSSHAIR;
            case "grab", "grabbing", "move" -> PopoutSurface.Cursor.MOVE;
            case "ew-resize" -> PopoutSurface.Cursor.EW_RESIZE;
            case "ns-resize" -> PopoutSurface.Cursor.NS_RESIZE;
            case "nwse-resize" -> PopoutSurface.Cursor.NWSE_RESIZE;
            case "nesw-resize" -> PopoutSurface.Cursor.NESW_RESIZE;
            case "not-allowed" -> PopoutSurface.Cursor.NOT_ALLOWED;
            default -> PopoutSurface.Cursor.DEFAULT;
        };
        // The window is only told when the shape changes, so updateCursor can run on every step
        // without extra calls.
        if (shape == shownCursor) {
            return;
        }
        shownCursor = shape;
        window.cursor(shape);
    }

    /** Sets the window's icon from a resource image. A bad icon is logged, not thrown. */
    private void icon(String name) {
        try {
            // A null picture means the bytes were not a usable image, and the toolkit's own icon
            // is kept.
            DecodedPicture p = DecodedPicture.decode(resources.bytes(name), 0, 0);
            if (p != null) {
                window.icon(p);
            }
        } catch (IOException ex) {
            ArmaUi.LOGGER.warn("Pop-out icon {}: {}", name, ex.getMessage());
        }
    }

    /** Tells the game's frame rate limiter the player gave input. */
    private static void playerInput() {
        Minecraft.getInstance().getFramerateLimitTracker().onInputReceived();
    }

    private void send(InputEvent event) {
        playerInput();
        view.input(event);
        // Every input event counts as a change, so the frame after input is always drawn.
        dirty = true;
    }

    /**
     * Hands a key or a character to the page, first offering it to {@link #keys} while no text
     * field has the keyboard and the page does not use escape itself.
     */
    private void typed(InputEvent event) {
        // Shortcuts get the event first only when no text field has it and the page does not use
        // escape. A shortcut that takes the event still counts as player input, but the view never
        // sees it or marks the window dirty.
        if (keys != null && !textFocused && !view.usesEscape() && keys.take(event)) {
            playerInput();
        } else {
            send(event);
        }
    }

    /** One window's events. */
    private final class Events implements PopoutSurface.Events {
        @Override
        public PopoutSurface.Hit hit(int x, int y, boolean press) {
            return SurfacePopout.this.hit(x, y, press);
        }

        @Override
        public void closeRequested() {
            close();
        }

        @Override
        public void hovered(boolean inside) {
            // Entering only records that the pointer is over the window; the cursor is set on the
            // next step.
            hovered = inside;
            if (inside) {
                return;
            }
            // Forgetting the shown cursor makes updateCursor set the cursor again the next time
            // the pointer enters.
            edgeCursor = null;
            shownCursor = null;
            window.cursor(PopoutSurface.Cursor.DEFAULT);

            // Tells the pointer feed the pointer left, so the page can end any hover it shows.
            pointer.leave();
        }

        @Override
        public void stateChanged() {
            dirty = true;
        }

        @Override
        public void redraw() {
            dirty = true;
        }

        @Override
        public void modifiers(boolean shift, boolean ctrl) {
            pointer.modifiers(InputEvent.modifiers(shift, ctrl, false, false));
        }

        @Override
        public void mouseMove(float x, float y) {
            // A move also counts as hovering, in case it arrives before the enter event.
            hovered = true;
            // The edge test uses window points, while the page gets the point in its own units.
            edgeCursor = edgeAt(x, y);

            pointer.move(ui(x), ui(y));
        }

        @Override
        public void mouseButton(boolean down, int button, float x, float y) {
            pointer.button(down, button, ui(x), ui(y));
        }

        @Override
        public void wheel(float across, float notches, boolean ctrl) {
            if (ctrl) {
                // Ctrl and the wheel zoom one table step per notch.
                zoom((int) Math.signum(notches));
                return;
            }
            // Scrolls at the pointer's last position in page units. Notches are negated because
            // the page treats them in the opposite direction.
            send(InputEvent.Wheel.lines(pointer.x(), pointer.y(), across, -notches));
        }

        @Override
        public void text(String text) {
            typed(new InputEvent.Text(text));
        }

        @Override
        public void key(InputEvent.Key key) {
            typed(key);
        }

        @Override
        public void zoom(int steps) {
            SurfacePopout.this.zoom(steps);
        }

        @Override
        public void zoomReset() {
            // With its zoom removed, the page falls back to the base zoom on the next frame.
            ZOOMS.remove(page);
            dirty = true;
        }

        @Override
        public void traced(String event, int a, int b, boolean sizeEvent) {
            // Reading the window's sizes and state is skipped unless tracing is on.
            if (!PopoutTrace.ON) {
                return;
            }
            int[] s = window.points();
            int[] px = window.pixels();
            trace.event(event, a, b, s[0], s[1], px[0], px[1], window.state(), sizeEvent);
        }
    }

    /** Opens the OS window behind a pop-out. */
    static PopoutSurface surface(String title, float panelW, float panelH, String appId) {
        // Returns whatever SdlSurface.open gives; open treats null as a window that could not be
        // opened.
        return SdlSurface.open(title, panelW, panelH, appId);
    }
}
