/*
 * Opens a separate borderless, resizable SDL window for a page beside the game's window, and
 * presents the page's rendered texture into it. It presents through an OpenGL context shared with
 * the game's or, on other backends, through a device surface. A process-wide SDL event filter,
 * installed on the first open, moves each of these windows' events out of SDL's queue into the
 * owning surface's queue. pump later drains that queue on the game side and turns the raw events
 * into listener calls. Shape, size, cursor, icon and clipboard requests go straight to SDL, and
 * close tears everything down in an order that keeps the filter from passing stale events on.
 */
package dev.calbevel.armalib.ui.weave;

import com.mojang.blaze3d.platform.Window;

import dev.calbevel.armalib.platform.client.render.RenderBackend;
import dev.calbevel.armalib.ui.ArmaUi;
import dev.calbevel.armalib.ui.surface.SurfaceTarget;
import dev.calbevel.armaweave.embed.DecodedPicture;
import dev.calbevel.armaweave.input.InputEvent;
import dev.calbevel.armaweave.input.KeyCodes;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;

import org.lwjgl.PointerBuffer;
import org.lwjgl.sdl.SDLClipboard;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLEvents;
import org.lwjgl.sdl.SDLHints;
import org.lwjgl.sdl.SDLKeyboard;
import org.lwjgl.sdl.SDLMouse;
import org.lwjgl.sdl.SDLSurface;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.sdl.SDL_Event;
import org.lwjgl.sdl.SDL_EventFilter;
import org.lwjgl.sdl.SDL_HitTest;
import org.lwjgl.sdl.SDL_Point;
import org.lwjgl.sdl.SDL_Rect;
import org.lwjgl.sdl.SDL_Surface;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.sdl.SDLEvents.*;
import static org.lwjgl.sdl.SDLKeycode.*;
import static org.lwjgl.sdl.SDLMouse.*;
import static org.lwjgl.sdl.SDLPixels.*;
import static org.lwjgl.sdl.SDLVideo.*;
import static org.lwjgl.system.MemoryStack.stackPush;

/// A page's own SDL window, with its hit-test shape, its graphics context or
/// device presenter, and an event queue the game pumps.
final class SdlSurface implements PopoutSurface {

    /// Top space kept clear of the display's usable area.
    private static final int TITLE_ROOM = 40;
    /// Live windows by id, for event routing.
    private static final Map<Long, SdlSurface> OPEN = new ConcurrentHashMap<>();
    /// Windows being built or closed, whose events are dropped.
    private static final Set<Long> PENDING = ConcurrentHashMap.newKeySet();
    /// System cursors, created once per shape and kept.
    private static final Map<PopoutSurface.Cursor, Long> CURSORS = new HashMap<>();

    /// The event filter that moves these windows' events into their queues.
    private static SDL_EventFilter filter;
    /// The filter installed before ours, which still gets every other event.
    private static SDL_EventFilter previous;
    /**
     * Userdata pointer of the earlier filter, handed back to it on every chained call.
     */
    private static long previousData;
    /**
     * The game's window handle, whose events always go to the earlier filter; every open sets it.
     */
    private static long gameHandle;
    /**
     * True only while SDL_CreateWindow runs, when the new window's handle is not yet known, so the
     * filter drops every event for a non-game window in that span. It is volatile because the
     * filter reads it from its own callback.
     */
    private static volatile boolean creating;

    /**
     * SDL window handle, also the key this surface has in OPEN and PENDING.
     */
    private final long window;
    /// OpenGL context, or 0 when there is none.
    private final long context;
    /// Presents through a context shared with the game's, when there is one.
    private final SharedContextPresenter presenter;
    /// Presents when there is no OpenGL context.
    private final DeviceSurface device;
    /// The game's current window and context, saved by enter and put back by leave.
    private long gameWindow;
    private long gameContext;
    /// Raw events the game has not read yet.
    private final Queue<SDL_Event> events = new ConcurrentLinkedQueue<>();
    /// Kept so close can unregister and free it.
    private final SDL_HitTest hitTest;
    /**
     * Receives decoded events and answers hit tests. While it is null, pump drains and frees
     * events unread and every point counts as the normal client area.
     */
    private PopoutSurface.Events listener;
    /**
     * Left-button state seen by the last hit test or pump, so that hit can tell a fresh press from
     * a held one.
     */
    private boolean wasPressed;
    /**
     * Makes close run only once.
     */
    private boolean closed;

    /**
     * Exactly one of presenter and device is set, chosen by whether an OpenGL context exists, and
     * the device surface gets a check on the window's minimized flag.
     */
    private SdlSurface(long window, long context) {
        this.window = window;
        this.context = context;

        this.presenter = context != 0L ? new SharedContextPresenter(this::enter, this::swap, this::leave) : null;
        this.device = context != 0L ? null
                : new DeviceSurface(window, () -> (SDLVideo.SDL_GetWindowFlags(window) & SDL_WINDOW_MINIMIZED) != 0);

        // The callback reads the point from the native SDL_Point struct and asks hit for the area;
        // it is registered with no user data.
        this.hitTest = SDL_HitTest.create((win, area, data) -> {
            SDL_Point point = SDL_Point.create(area);
            return hit(point.x(), point.y());
        });
        SDLVideo.SDL_SetWindowHitTest(window, hitTest, 0);
    }

    /// Builds and opens the window, or returns null if it could not be made.
    /// `appId` is set as SDL's app id only while the window is created; the
    /// game's value is put back afterwards.
    static SdlSurface open(String title, float panelW, float panelH, String appId) {
        // The panel size is in the game's pixels, and dividing by the game window's pixel density
        // turns it into window points, floored at 320 by 240. A density under 1 counts as 1, so
        // the size never grows: a 1600 by 900 panel at density 2 becomes 800 by 450.
        Window game = Minecraft.getInstance().getWindow();
        float gameDensity = Math.max(1f, SDLVideo.SDL_GetWindowPixelDensity(game.handle()));
        int width = Math.max(320, Math.round(panelW / gameDensity));
        int height = Math.max(240, Math.round(panelH / gameDensity));

        // The size is capped to the usable bounds of the game's display.
        try (MemoryStack stack = stackPush()) {
            int display = SDLVideo.SDL_GetDisplayForWindow(game.handle());
            SDL_Rect area = SDL_Rect.malloc(stack);
            // Display 0 means no display was found; in that case, or when the bounds cannot be
            // read, the size stays uncapped. The caps keep the same floors, so on a 1920 by 1040
            // usable area an 800 by 1100 request becomes 800 by 1000.
            if (display != 0 && SDLVideo.SDL_GetDisplayUsableBounds(display, area)) {
                width = Math.min(width, Math.max(320, area.w()));
                height = Math.min(height, Math.max(240, area.h() - TITLE_ROOM));
            }
        }

        // Recorded before the filter is installed, so the filter's first call already passes the
        // game's events through.
        gameHandle = game.handle();
        installFilter();

        // The OpenGL backend gets an OpenGL window and a shared context; any other backend gets a
        // Vulkan window and no context.
        boolean openGl = RenderBackend.isOpenGl();
        long api = openGl ? SDL_WINDOW_OPENGL : SDL_WINDOW_VULKAN;
        // The game's GL attributes are saved and replaced before the window exists, and
        // sharingContext writes them back whether or not the window was made.
        int[] saved = openGl ? glAttributes() : null;
        creating = true;
        // The app id hint is swapped only around creation. If the game had a value it is set back,
        // if it had none the hint is reset, and a null appId leaves the hint untouched.
        String gameAppId = SDLHints.SDL_GetHint("SDL_APP_ID");
        if (appId != null) SDLHints.SDL_SetHint("SDL_APP_ID", appId);
        long window;
        try {
            window = SDLVideo.SDL_CreateWindow(title, width, height, api | SDL_WINDOW_RESIZABLE
                    | SDL_WINDOW_HIGH_PIXEL_DENSITY | SDL_WINDOW_BORDERLESS | SDL_WINDOW_TRANSPARENT);
        } finally {
            creating = false;
            if (appId != null && gameAppId != null) SDLHints.SDL_SetHint("SDL_APP_ID", gameAppId);
            else if (appId != null) SDLHints.SDL_ResetHint("SDL_APP_ID");
        }
        // Called even when window is 0, so the saved attributes are still restored; it then
        // returns 0.
        long context = openGl ? sharingContext(window, saved) : 0;
        if (window != 0 && openGl && context == 0) {
            ArmaUi.LOGGER.warn("A page's own window has no OpenGL context: {}", SDLError.SDL_GetError());
            SDLVideo.SDL_DestroyWindow(window);
            return null;
        }
        if (window == 0) {
            ArmaUi.LOGGER.warn("A page's own window could not be made: {}", SDLError.SDL_GetError());
            return null;
        }
        // Pending while the constructor runs, since the hit test is registered then and events may
        // arrive before the surface is in OPEN.
        PENDING.add(window);
        SdlSurface surface;
        try {
            surface = new SdlSurface(window, context);
        } catch (RuntimeException e) {
            PENDING.remove(window);
            ArmaUi.LOGGER.warn("A page's own window could not be drawn to", e);
            if (context != 0) SDLVideo.SDL_GL_DestroyContext(context);
            SDLVideo.SDL_DestroyWindow(window);
            return null;
        }
        // Put in OPEN before leaving PENDING, so at no moment does the filter treat this window as
        // another library's and pass its events on.
        OPEN.put(window, surface);
        PENDING.remove(window);
        // Text input is started so that typed characters arrive as text events for handle.
        SDLKeyboard.SDL_StartTextInput(window);

        return surface;
    }

    /// Context attributes set for the shared context and put back after.
    private static final int[] GL_KEYS = {
            SDL_GL_CONTEXT_MAJOR_VERSION, SDL_GL_CONTEXT_MINOR_VERSION, SDL_GL_CONTEXT_PROFILE_MASK,
            SDL_GL_CONTEXT_FLAGS, SDL_GL_SHARE_WITH_CURRENT_CONTEXT, SDL_GL_ALPHA_SIZE
    };

    /**
     * Reads the current values of GL_KEYS in their order, then asks for a 3.3 core,
     * forward-compatible context that shares objects with the current one and has 8 alpha bits.
     * sharingContext writes the returned array back index by index.
     */
    private static int[] glAttributes() {
        int[] saved = new int[GL_KEYS.length];
        try (MemoryStack stack = stackPush()) {
            IntBuffer v = stack.mallocInt(1);
            for (int i = 0; i < GL_KEYS.length; i++) {
                SDLVideo.SDL_GL_GetAttribute(GL_KEYS[i], v);
                saved[i] = v.get(0);
            }
        }
        SDLVideo.SDL_GL_SetAttribute(SDL_GL_CONTEXT_MAJOR_VERSION, 3);
        SDLVideo.SDL_GL_SetAttribute(SDL_GL_CONTEXT_MINOR_VERSION, 3);
        SDLVideo.SDL_GL_SetAttribute(SDL_GL_CONTEXT_PROFILE_MASK, SDL_GL_CONTEXT_PROFILE_CORE);
        SDLVideo.SDL_GL_SetAttribute(SDL_GL_CONTEXT_FLAGS, SDL_GL_CONTEXT_FORWARD_COMPATIBLE_FLAG);
        SDLVideo.SDL_GL_SetAttribute(SDL_GL_SHARE_WITH_CURRENT_CONTEXT, 1);
        SDLVideo.SDL_GL_SetAttribute(SDL_GL_ALPHA_SIZE, 8);
        return saved;
    }

    /// Creates a context shared with the current one, then makes the game's
    /// window and context current again with its swap interval.
    private static long sharingContext(long window, int[] saved) {
        // The game's current window, context and swap interval are read first, because creating a
        // context makes the new one current.
        long gameWindow = SDLVideo.SDL_GL_GetCurrentWindow();
        long gameContext = SDLVideo.SDL_GL_GetCurrentContext();
        int interval = interval();
        long context = window == 0 ? 0 : SDLVideo.SDL_GL_CreateContext(window);
        // Attributes are restored right after creation, so any later context creation sees the
        // game's settings again.
        for (int i = 0; i < GL_KEYS.length; i++) SDLVideo.SDL_GL_SetAttribute(GL_KEYS[i], saved[i]);
        if (context != 0) {
            // The new context gets interval 0, so swapping this window does not wait on the game's
            // sync setting.
            SDLVideo.SDL_GL_MakeCurrent(window, context);
            SDLVideo.SDL_GL_SetSwapInterval(0);
        }
        // Always runs, also when creation failed, so the game ends with its own context current
        // and its own interval.
        SDLVideo.SDL_GL_MakeCurrent(gameWindow, gameContext);
        SDLVideo.SDL_GL_SetSwapInterval(interval);
        return context;
    }

    /// The current swap interval, or 0 when it cannot be read.
    private static int interval() {
        try (MemoryStack stack = stackPush()) {
            IntBuffer value = stack.mallocInt(1);
            return SDLVideo.SDL_GL_GetSwapInterval(value) ? value.get(0) : 0;
        }
    }

    /// Makes this window's context current, remembering the game's.
    private void enter() {
        // Must be paired with leave, which restores exactly the pair saved here; a second enter
        // before leave would overwrite them with this window's own.
        gameWindow = SDLVideo.SDL_GL_GetCurrentWindow();
        gameContext = SDLVideo.SDL_GL_GetCurrentContext();
        SDLVideo.SDL_GL_MakeCurrent(window, context);
    }

    /// Swaps this window with the interval at 0, then puts the interval back.
    private void swap() {
        // Reads the interval of the current context, which is this window's between enter and
        // leave; a nonzero value is cleared only around the swap.
        int interval = interval();
        if (interval != 0) SDLVideo.SDL_GL_SetSwapInterval(0);
        SDLVideo.SDL_GL_SwapWindow(window);
        if (interval != 0) SDLVideo.SDL_GL_SetSwapInterval(interval);
    }

    private void leave() {
        // Restores the window and context saved by the most recent enter.
        SDLVideo.SDL_GL_MakeCurrent(gameWindow, gameContext);
    }

    /**
     * Installs the routing filter once for the process, and later opens return at once. Any filter
     * already set is kept in previous, with its data, so it can be chained.
     */
    private static void installFilter() {
        if (filter != null) return;
        try (MemoryStack stack = stackPush()) {
            PointerBuffer function = stack.mallocPointer(1);
            PointerBuffer data = stack.mallocPointer(1);
            // A filter is chained only when SDL reports one and its function pointer is nonzero.
            if (SDLEvents.SDL_GetEventFilter(function, data) && function.get(0) != 0) {
                previous = SDL_EventFilter.create(function.get(0));
                previousData = data.get(0);
            }
        }
        // Returning false removes the event from SDL's queue; for every other event the answer
        // from others decides.
        filter = SDL_EventFilter.create((userdata, address) -> {
            SDL_Event event = SDL_Event.create(address);
            long from = SDLEvents.SDL_GetWindowFromEvent(event);
            // Events without a window, or for the game's window, go on as before.
            if (from == 0 || from == gameHandle) return others(address);
            // Events for windows being built or closed are dropped.
            if (creating || PENDING.contains(from)) return false;
            SdlSurface surface = OPEN.get(from);
            // Other libraries' windows run their own queues.
            if (surface == null) return others(address);
            // The event pointer is only valid during this call, so it is copied.
            SDL_Event copy = SDL_Event.malloc();
            MemoryUtil.memCopy(event.address(), copy.address(), SDL_Event.SIZEOF);
            surface.events.add(copy);
            return false;
        });
        // Set with no user data, since the lambda reads only static state and the event.
        SDLEvents.SDL_SetEventFilter(filter, 0);
    }

    /**
     * With no earlier filter every passed-on event is kept; otherwise the earlier filter's answer
     * is returned.
     */
    private static boolean others(long address) {
        return previous == null || previous.invoke(previousData, address);
    }

    /// Maps the listener's hit result to SDL's, and tracks fresh left presses.
    private int hit(int x, int y) {
        // The press counts as fresh only when the button is down now and was up at the last check,
        // so dragging across many hit tests reports it once. Without a listener every point is the
        // normal client area.
        boolean pressed = leftPressed();
        boolean press = pressed && !wasPressed;
        wasPressed = pressed;
        if (listener == null) return SDL_HITTEST_NORMAL;
        // Each listener region maps one to one onto an SDL hit-test result, so the switch needs no
        // default.
        return switch (listener.hit(x, y, press)) {
            case PAGE -> SDL_HITTEST_NORMAL;
            case DRAG -> SDL_HITTEST_DRAGGABLE;
            case RESIZE_TOP_LEFT -> SDL_HITTEST_RESIZE_TOPLEFT;
            case RESIZE_TOP -> SDL_HITTEST_RESIZE_TOP;
            case RESIZE_TOP_RIGHT -> SDL_HITTEST_RESIZE_TOPRIGHT;
            case RESIZE_RIGHT -> SDL_HITTEST_RESIZE_RIGHT;
            case RESIZE_BOTTOM_RIGHT -> SDL_HITTEST_RESIZE_BOTTOMRIGHT;
            case RESIZE_BOTTOM -> SDL_HITTEST_RESIZE_BOTTOM;
            case RESIZE_BOTTOM_LEFT -> SDL_HITTEST_RESIZE_BOTTOMLEFT;
            case RESIZE_LEFT -> SDL_HITTEST_RESIZE_LEFT;
        };
    }

    @Override
    public void listen(PopoutSurface.Events events) {
        this.listener = events;
    }

    @Override
    public void pump() {
        SDL_Event e;
        // Each event is freed in finally, even if a listener call throws.
        while ((e = events.poll()) != null) {
            try {
                if (listener != null) handle(e, listener);
            } finally {
                e.free();
            }
        }
        // Rereads the button after draining, so a press already down at pump time is not taken as
        // fresh by a later hit test.
        wasPressed = leftPressed();
    }

    private void handle(SDL_Event e, PopoutSurface.Events out) {
        // Shift and ctrl come from the keyboard state at pump time, not from when the event
        // happened, and are sent before every event.
        short mods = SDLKeyboard.SDL_GetModState();
        boolean shift = (mods & (SDL_KMOD_LSHIFT | SDL_KMOD_RSHIFT)) != 0;
        boolean ctrl = (mods & (SDL_KMOD_LCTRL | SDL_KMOD_RCTRL)) != 0;
        out.modifiers(shift, ctrl);
        switch (e.type()) {
            case SDL_EVENT_WINDOW_EXPOSED -> out.redraw();
            // Moves and size changes pass true as the last argument, while the plain state changes
            // below pass false.
            case SDL_EVENT_WINDOW_MOVED -> out.traced("moved", e.window().data1(), e.window().data2(), true);
            case SDL_EVENT_WINDOW_RESIZED, SDL_EVENT_WINDOW_PIXEL_SIZE_CHANGED, SDL_EVENT_WINDOW_DISPLAY_SCALE_CHANGED -> {
                out.traced(name(e.type()), e.window().data1(), e.window().data2(), true);
                out.redraw();
            }
            case SDL_EVENT_WINDOW_MINIMIZED, SDL_EVENT_WINDOW_FOCUS_GAINED, SDL_EVENT_WINDOW_FOCUS_LOST,
                    SDL_EVENT_WINDOW_DISPLAY_CHANGED, SDL_EVENT_WINDOW_OCCLUDED,
                    SDL_EVENT_WINDOW_ENTER_FULLSCREEN,
                    SDL_EVENT_WINDOW_LEAVE_FULLSCREEN -> out.traced(name(e.type()), e.window().data1(), e.window().data2(), false);
            // Maximize and restore also call stateChanged after tracing.
            case SDL_EVENT_WINDOW_MAXIMIZED, SDL_EVENT_WINDOW_RESTORED -> {
                out.traced(e.type() == SDL_EVENT_WINDOW_MAXIMIZED ? "maximized" : "restored", e.window().data1(), e.window().data2(), false);
                out.stateChanged();
            }
            case SDL_EVENT_WINDOW_MOUSE_ENTER -> out.hovered(true);
            case SDL_EVENT_WINDOW_MOUSE_LEAVE -> out.hovered(false);
            case SDL_EVENT_WINDOW_CLOSE_REQUESTED -> out.closeRequested();
            case SDL_EVENT_KEY_DOWN, SDL_EVENT_KEY_UP -> key(e, shift, ctrl, out);
            case SDL_EVENT_TEXT_INPUT -> {
                String text = e.text().textString();
                if (text != null) out.text(text);
            }
            case SDL_EVENT_MOUSE_MOTION -> out.mouseMove(e.motion().x(), e.motion().y());
            // SDL numbers buttons from 1 with left as 1, so subtracting one makes left 0; a button
            // of 0 is floored to 0 instead of going to -1.
            case SDL_EVENT_MOUSE_BUTTON_DOWN, SDL_EVENT_MOUSE_BUTTON_UP -> out.mouseButton(
                    e.type() == SDL_EVENT_MOUSE_BUTTON_DOWN, Math.max(0, e.button().button() - 1),
                    e.button().x(), e.button().y());
            case SDL_EVENT_MOUSE_WHEEL -> out.wheel(e.wheel().x(), e.wheel().y(), ctrl);
            // Other event types are ignored, but pump still frees them.
            default -> {
            }
        }
    }

    /**
     * Gives readable names for the traced window events; an unlisted type t falls back to "window
     * event t".
     */
    private static String name(int type) {
        return switch (type) {
            case SDL_EVENT_WINDOW_RESIZED -> "resized";
            case SDL_EVENT_WINDOW_PIXEL_SIZE_CHANGED -> "pixel size changed";
            case SDL_EVENT_WINDOW_MINIMIZED -> "minimized";
            case SDL_EVENT_WINDOW_FOCUS_GAINED -> "focus gained";
            case SDL_EVENT_WINDOW_FOCUS_LOST -> "focus lost";
            case SDL_EVENT_WINDOW_DISPLAY_CHANGED -> "display changed";
            case SDL_EVENT_WINDOW_DISPLAY_SCALE_CHANGED -> "display scale changed";
            case SDL_EVENT_WINDOW_OCCLUDED -> "occluded";
            case SDL_EVENT_WINDOW_ENTER_FULLSCREEN -> "entered fullscreen";
            case SDL_EVENT_WINDOW_LEAVE_FULLSCREEN -> "left fullscreen";
            default -> "window event " + type;
        };
    }

    /**
     * Zoom keys are checked only on key down, so their key up still reaches the listener.
     */
    private static void key(SDL_Event e, boolean shift, boolean ctrl, PopoutSurface.Events out) {
        boolean down = e.type() == SDL_EVENT_KEY_DOWN;
        int key = e.key().key();
        // Ctrl zoom keys are handled here and not passed on.
        if (down && zoomKey(key, ctrl, out)) return;
        // The code string comes from the physical scancode, and the modifier mask takes alt and
        // the GUI key from the event's own bits but shift and ctrl from the arguments.
        String code = KeyCodes.sdl(e.key().scancode());
        int mods = e.key().mod();
        int m = InputEvent.modifiers(shift, ctrl, (mods
                & (SDL_KMOD_LALT | SDL_KMOD_RALT)) != 0, (mods
                & (SDL_KMOD_LGUI | SDL_KMOD_RGUI)) != 0);
        // Keys below SDL's extended key range carry the character they name.
        String printed = key >= 32 && key < 1 << 29 ? Character.toString(key) : null;
        InputEvent.Key.Type type = down ? InputEvent.Key.Type.DOWN : InputEvent.Key.Type.UP;
        // Location is always -1 here, and repeat comes from SDL's own repeat flag.
        out.key(InputEvent.Key.builder(type, KeyCodes.key(code, printed, m))
                .code(code).location(-1).modifiers(m).repeat(e.key().repeat()).build());
    }

    /// Ctrl with plus, minus or 0 zooms; returns whether the key was used.
    private static boolean zoomKey(int key, boolean ctrl, PopoutSurface.Events out) {
        // Equals is treated like plus, and the keypad plus, minus and 0 match as well.
        if (ctrl && (key == SDLK_EQUALS || key == SDLK_PLUS || key == SDLK_KP_PLUS)) {
            out.zoom(1);
            return true;
        }
        if (ctrl && (key == SDLK_MINUS || key == SDLK_KP_MINUS)) {
            out.zoom(-1);
            return true;
        }
        if (ctrl && (key == SDLK_0 || key == SDLK_KP_0)) {
            out.zoomReset();
            return true;
        }
        return false;
    }

    @Override
    public boolean show(SurfaceTarget target) {
        // A pixel width or height of 0 or less skips presenting and returns false.
        int[] px = pixels();
        if (px[0] <= 0 || px[1] <= 0) return false;
        if (presenter != null) {
            // The OpenGL path gets the game texture's name and size plus the window's pixel height
            // for the flipped blit; the device path gets the texture view and the window's pixel
            // size.
            return presenter.show(target.texture().glName(), target.width(), target.height(), px[1]);
        }
        return device.show(target.texture().view(), px[0], px[1]);
    }

    @Override
    public int[] pixels() {
        try (MemoryStack stack = stackPush()) {
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            SDLVideo.SDL_GetWindowSizeInPixels(window, w, h);
            return new int[]{w.get(0), h.get(0)};
        }
    }

    @Override
    public int[] points() {
        try (MemoryStack stack = stackPush()) {
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            SDLVideo.SDL_GetWindowSize(window, w, h);
            return new int[]{w.get(0), h.get(0)};
        }
    }

    @Override
    public float density() {
        // A density of 0 or less is reported as 1, and displayScale falls back to this density
        // when its own value is 0 or less.
        float d = SDLVideo.SDL_GetWindowPixelDensity(window);
        return d <= 0 ? 1f : d;
    }

    @Override
    public float displayScale() {
        float scale = SDLVideo.SDL_GetWindowDisplayScale(window);
        return scale <= 0 ? density() : scale;
    }

    @Override
    public boolean maximized() {
        return (SDLVideo.SDL_GetWindowFlags(window) & SDL_WINDOW_MAXIMIZED) != 0;
    }

    @Override
    public boolean minimized() {
        return (SDLVideo.SDL_GetWindowFlags(window) & SDL_WINDOW_MINIMIZED) != 0;
    }

    @Override
    public boolean focused() {
        return (SDLVideo.SDL_GetWindowFlags(window) & SDL_WINDOW_INPUT_FOCUS) != 0;
    }

    @Override
    public boolean leftPressed() {
        // Reads the global button state, so it also sees presses outside this window.
        return (SDLMouse.SDL_GetGlobalMouseState(null, null) & SDL_BUTTON_LMASK) != 0;
    }

    @Override
    public void minimize() {
        SDLVideo.SDL_MinimizeWindow(window);
    }

    @Override
    public void maximize() {
        SDLVideo.SDL_MaximizeWindow(window);
    }

    @Override
    public void restore() {
        SDLVideo.SDL_RestoreWindow(window);
    }

    @Override
    public void raise() {
        // A minimized window is restored before it is raised.
        if (minimized()) SDLVideo.SDL_RestoreWindow(window);
        SDLVideo.SDL_RaiseWindow(window);
    }

    @Override
    public void size(int width, int height) {
        SDLVideo.SDL_SetWindowSize(window, width, height);
    }

    @Override
    public void position(int x, int y) {
        SDLVideo.SDL_SetWindowPosition(window, x, y);
    }

    @Override
    public boolean keepOnScreen() {
        // Returns false when the display or its usable area is unknown, and also when no move was
        // needed.
        int display = SDLVideo.SDL_GetDisplayForWindow(window);
        try (MemoryStack stack = stackPush()) {
            SDL_Rect area = SDL_Rect.malloc(stack);
            if (display == 0 || !SDLVideo.SDL_GetDisplayUsableBounds(display, area)) return false;
            IntBuffer x = stack.mallocInt(1);
            IntBuffer y = stack.mallocInt(1);
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            SDLVideo.SDL_GetWindowPosition(window, x, y);
            SDLVideo.SDL_GetWindowSize(window, w, h);

            // The title stays grabbable.
            int top = area.y() + TITLE_ROOM;
            // Each axis first keeps the far edge inside the area, then the near edge wins if the
            // window is too big. With area 0,0,1920,1080 and a 400 wide window at x 1800, left
            // becomes min(1800, 1520) = 1520; a y of -10 becomes 40.
            int left = Math.max(area.x(), Math.min(x.get(0), area.x() + area.w() - w.get(0)));
            int upper = Math.max(top, Math.min(y.get(0), area.y() + area.h() - h.get(0)));
            if (left == x.get(0) && upper == y.get(0)) return false;
            SDLVideo.SDL_SetWindowPosition(window, left, upper);
            return true;
        }
    }

    @Override
    public void title(String title) {
        SDLVideo.SDL_SetWindowTitle(window, title);
    }

    @Override
    public void icon(DecodedPicture picture) {
        // The picture is copied into native memory for the surface.
        ByteBuffer pixels = MemoryUtil.memAlloc(picture.rgba().remaining()).put(picture.rgba()).flip();
        try {
            // Each row is width times 4 bytes, one RGBA pixel each.
            SDL_Surface surface = SDLSurface.SDL_CreateSurfaceFrom(picture.width(), picture.height(),
                    SDL_PIXELFORMAT_ABGR8888, pixels, picture.width() * 4);
            if (surface != null) {
                SDLVideo.SDL_SetWindowIcon(window, surface);
                SDLSurface.SDL_DestroySurface(surface);
            }
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }

    @Override
    public void cursor(PopoutSurface.Cursor cursor) {
        // The cursor enum maps one to one onto SDL system cursors.
        int shape = switch (cursor) {
            case DEFAULT -> SDL_SYSTEM_CURSOR_DEFAULT;
            case POINTER -> SDL_SYSTEM_CURSOR_POINTER;
            case TEXT -> SDL_SYSTEM_CURSOR_TEXT;
            case CROSSHAIR -> SDL_SYSTEM_CURSOR_CROSSHAIR;
            case MOVE -> SDL_SYSTEM_CURSOR_MOVE;
            case EW_RESIZE -> SDL_SYSTEM_CURSOR_EW_RESIZE;
            case NS_RESIZE -> SDL_SYSTEM_CURSOR_NS_RESIZE;
            case NWSE_RESIZE -> SDL_SYSTEM_CURSOR_NWSE_RESIZE;
            case NESW_RESIZE -> SDL_SYSTEM_CURSOR_NESW_RESIZE;
            case NOT_ALLOWED -> SDL_SYSTEM_CURSOR_NOT_ALLOWED;
        };
        // Each shape's cursor is created on first use and reused on every later call.
        SDLMouse.SDL_SetCursor(CURSORS.computeIfAbsent(cursor, k -> SDLMouse.SDL_CreateSystemCursor(shape)));
    }

    @Override
    public String clipboard() {
        return SDLClipboard.SDL_GetClipboardText();
    }

    @Override
    public void clipboard(String text) {
        SDLClipboard.SDL_SetClipboardText(text);
    }

    @Override
    public String state() {
        // Names the window flags in the low bits.
        long flags = SDLVideo.SDL_GetWindowFlags(window);
        // names[i] names bit i, and index 8 is null, so it is never printed. For example flags
        // with only bits 4 and 5 set give "flags borderless resizable".
        StringBuilder out = new StringBuilder("flags");
        String[] names = {"fullscreen", "opengl", "occluded", "hidden", "borderless", "resizable",
                "minimized", "maximized", null, "focus", "mouse focus"};
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null && (flags & (1L << i)) != 0) out.append(' ').append(names[i]);
        }
        return out.toString();
    }

    @Override
    public String driver() {
        // String.valueOf turns a null driver name into the text null.
        return String.valueOf(SDLVideo.SDL_GetCurrentVideoDriver());
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // Marked pending so the filter drops its remaining events.
        PENDING.add(window);
        // Removed from OPEN only after it is marked pending, so in between no event slips through
        // to other filters.
        OPEN.remove(window);
        // Unregister the hit test before freeing it.
        SDLVideo.SDL_SetWindowHitTest(window, null, 0);
        hitTest.free();
        // Hidden first, so the window disappears at once while the presenter or device shuts down.
        SDLVideo.SDL_HideWindow(window);
        // Queued events are native copies made by the filter, so they must be freed here.
        for (SDL_Event e : events) e.free();
        events.clear();

        // The OpenGL path frees the presenter's framebuffer inside this window's context before
        // destroying that context and then the window.
        if (presenter != null) {
            presenter.close();
            SDLVideo.SDL_GL_DestroyContext(context);
            SDLVideo.SDL_DestroyWindow(window);
            PENDING.remove(window);
            return;
        }

        // The device path destroys the window only when the device calls back, and the window
        // stays pending until then.
        device.close(() -> {
            SDLVideo.SDL_DestroyWindow(window);
            PENDING.remove(window);
        });
    }

}
