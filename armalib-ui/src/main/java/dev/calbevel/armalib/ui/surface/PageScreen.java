/*
 * Hosts an embedded page as a game screen. The first init builds a client, stats, view and
 * offscreen target; each frame then fits the view to the window, composites the page into the
 * target and blits it, and the input handlers turn gui coordinates and key codes into page events.
 * Removal only queues the screen in a shared list. settleClosed later uses the current screen and
 * the parent chain to decide whether to keep the screen for a child page drawn over it, or to free
 * it along with the page ancestors that can no longer be reached. Hooks set before init are stored
 * and forwarded once the client exists.
 */
package dev.calbevel.armalib.ui.surface;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armalib.ui.UiScreens;
import dev.calbevel.armaweave.bind.Actions;
import dev.calbevel.armaweave.embed.AppPage;
import dev.calbevel.armaweave.embed.Surface;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.input.InputEvent;
import dev.calbevel.armaweave.input.KeyChords;
import dev.calbevel.armaweave.input.KeyCodes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A mod-owned page shown as an ordinary screen: pointer, wheel, key and text input go to the page, and Escape closes the screen unless the page takes it. Keys the page does not use fall to [#onUnusedKey]. */
public final class PageScreen extends Screen {
    /** The window height, in device pixels, at which the page is drawn at scale 1. */
    static final float REFERENCE_HEIGHT = 600f;
    /** The lowest device scale a page is drawn at. */
    public static final float READABLE = 1.85f;

    /** Screens removed since the last [#settleClosed] pass. */
    private static final List<PageScreen> CLOSED = new ArrayList<>();

    /**
     * Published to the page on every tick, and also the source of the page's actions in start.
     */
    private final Object model;
    private final ModResources resources;
    private final String page;
    private View view;
    /**
     * Created once by start and kept after stop; only view going null marks the screen as stopped.
     */
    private GameClient client;
    private ScreenStats stats;
    private SurfaceTarget target;
    /**
     * Shown by onClose in place of closing, and walked as a chain by settleClosed and leadsTo.
     */
    private Screen parent;
    private boolean drawParent;
    private boolean textInput;
    /**
     * The size and scale last passed to view.resize; start zeroes them so the first fit always
     * resizes.
     */
    private float viewW, viewH, viewScale;
    /**
     * Bit set of pointer buttons currently held, kept by press and release and sent with every
     * pointer event, so moves carry the drag state.
     */
    private int buttons;
    /**
     * The latest modifier flags, refreshed on clicks and keys and reused for pointer moves.
     */
    private int modifiers;
    /** Whether the view has produced a frame yet. */
    private boolean shown;
    /**
     * Time of the next revision check; starting at construction time makes the first live tick
     * check at once. tick compares by subtraction, so nanoTime wraparound does not matter.
     */
    private long nextPoll = System.nanoTime();
    /**
     * The revision the view was last loaded at; init and tick reload when the resources report a
     * different one.
     */
    private String revision;

    /** Client hooks, remembered so the ones set before the client exists still reach it when it is created. */
    private IntConsumer layerClosed;
    /**
     * The key handler, which only typed consults; unlike the other hooks it is never given to the
     * client.
     */
    private PageKeys keys;
    private Consumer<InputEvent.Key> unusedKey;

    /**
     * Only stores the arguments; nothing is created until the first init, so a screen that is
     * never shown holds no view.
     */
    private PageScreen(final Component title, final ModResources resources, final String page, final Object model) {
        super(title);
        this.resources = resources;
        this.page = page;
        this.model = model;
    }

    /** Creates the client, stats, view and target, and shows the page. */
    private void start() {
        /* weak, so the client does not keep a closed screen alive */
        final WeakReference<PageScreen> self = new WeakReference<>(this);
        // The client's close request closes this screen, and so it honours the parent set by
        // returningTo or over.
        client = new GameClient(() -> {
            final PageScreen s = self.get();
            if (s != null) s.onClose();
        });
        // Forwards hooks set before this point; onLayerClosed and onUnusedKey forward later ones
        // themselves.
        client.onLayerClosed(layerClosed);
        client.onUnusedKey(unusedKey);
        // The suppliers are read by stats whenever it reports, so they reflect the shared surfaces
        // at that time.
        stats = ScreenStats.open("screen " + page, false)
                .textures(() -> GameSurfaces.get().textureBytes())
                .engineTextures(() -> GameSurfaces.get().engineTextures());
        shown = false;
        stats.shown(false);
        // Snapshot taken before the page loads, so a change made during loading is caught by the
        // next check.
        revision = resources.revision();
        view = GameSurfaces.get().create("screen " + page, Surface.Priority.SCREEN, resources, client);
        target = new SurfaceTarget("armaweave screen");
        // The model serves both as the page's data and as the source of its actions.
        view.show(AppPage.of(resources.address(page), model).withActions(new Actions().from(model)));
        // Forces the next fit to call view.resize even if the window has not changed.
        viewW = viewH = viewScale = 0f;
    }

    /** Reloads the page at the current resource revision. */
    private void load() {
        // Records the revision first, so a tick during the reload compares against the new one.
        revision = resources.revision();
        view.reload();
    }

    /** Frees the view, stats and target; does nothing once stopped. */
    private void stop() {
        // A null view means already stopped, so a second call, such as for an ancestor reached
        // twice in settleClosed, returns here.
        if (view == null) return;
        stats.close();
        view.close();
        target.close();
        // client and target keep their references; only view is cleared, and every other method
        // tests it.
        view = null;
    }

    public View view() {
        return view;
    }

    public Surface surface() {
        // Null after stop, and before the first init.
        return view == null ? null : view.surface();
    }

    /** Listener for page layers closing; passed on to the client. */
    public PageScreen onLayerClosed(final IntConsumer listener) {
        this.layerClosed = listener;
        // Stored as well, so a client created later by start still receives the listener.
        if (client != null) client.onLayerClosed(listener);
        return this;
    }

    /** Handler offered key and text events before the page, unless the page takes Escape itself. */
    public PageScreen onKeys(final PageKeys keys) {
        this.keys = keys;
        return this;
    }

    /** Listener for keys the page did not use. */
    public PageScreen onUnusedKey(final Consumer<InputEvent.Key> listener) {
        this.unusedKey = listener;
        if (client != null) client.onUnusedKey(listener);
        return this;
    }

    /** The model this screen's page renders. */
    public Object model() {
        return model;
    }

    /** The screen shown again when this one closes. */
    public PageScreen returningTo(final Screen parent) {
        // Only sets the parent; drawParent is left as it was.
        this.parent = parent;
        return this;
    }

    /** As [#returningTo], and additionally drawn beneath this page. */
    public PageScreen over(final Screen parent) {
        this.parent = parent;
        // A null parent turns drawing off, so extractBackground only dereferences parent when one
        // is set.
        this.drawParent = parent != null;
        return this;
    }

    @Override
    public void onClose() {
        // Showing the parent replaces this screen instead of closing to no screen.
        if (parent != null) UiScreens.show(parent);
        else super.onClose();
    }

    /**
     * Only builds the screen; the client and view are created on its first init.
     */
    public static PageScreen open(final String title, final ModResources resources, final String page, final Object model) {
        return new PageScreen(Component.literal(title), resources, page, model);
    }

    public static PageScreen open(final Component title, final ModResources resources, final String page, final Object model) {
        return new PageScreen(title, resources, page, model);
    }

    /** Window height over the reference height, never below [#READABLE]. */
    private static float deviceScale() {
        // Example: a height of 1080 gives 1080 / 600 = 1.8, so the result is raised to 1.85; a
        // height of 1440 gives 2.4. max(1, …) keeps a zero height from giving zero, and READABLE
        // covers it anyway.
        return Math.max(READABLE, Math.max(1, Minecraft.getInstance().getWindow().getHeight()) / REFERENCE_HEIGHT);
    }

    /** Converts gui coordinates to the page's CSS pixels. */
    private static float css(final double gui) {
        // Example: with gui scale 3 and a window 1440 high, the device scale is 2.4, so a gui x of
        // 100 becomes 100 × 3 / 2.4 = 125 CSS pixels.
        return (float) (gui * Minecraft.getInstance().getWindow().getGuiScale() / deviceScale());
    }

    /** Resizes the view when the window size or the device scale changes. */
    private void fit() {
        final Window window = Minecraft.getInstance().getWindow();
        // For a 2560 × 1440 window, k = 2.4 and the view is 1066.7 × 600; from a height of 1110
        // upward, the CSS height is always 600.
        final float k = deviceScale();
        final float w = window.getWidth() / k;
        final float h = window.getHeight() / k;
        // Resizing only on a change keeps paint, which calls fit every frame, from resizing the
        // view each frame.
        if (w == viewW && h == viewH && k == viewScale) return;
        viewW = w;
        viewH = h;
        viewScale = k;
        view.resize(w, h, k);
    }

    @Override
    protected void init() {
        // Runs on each init: the first builds everything, and later ones reload only when the
        // revision changed while the screen was away.
        if (view == null) start();
        else if (!resources.revision().equals(revision)) load();
        // Repeated on every init so the page picks up the current translations after the screen is
        // shown again.
        view.translations(GameSurfaces.get().translations());
        /* being shown: frames are drawn at screen priority */
        view.surface().priority(Surface.Priority.SCREEN);
        view.surface().seen(1f);
        view.visible(true);
        view.focus(true);
        // Called here and again in paint, so the size is right both on init and after any later
        // window change.
        fit();
    }

    /**
     * Publishes the model to the page and, for live resources, checks for a new revision every half second and reloads when it changed.
     */
    @Override
    public void tick() {
        if (view == null) return;
        // Publishing happens every tick whether or not the resources are live.
        view.publish(model);
        final long now = System.nanoTime();
        // Only live resources are polled; at most one revision check runs every 500 ms.
        if (resources.live() && now - nextPoll >= 0) {
            nextPoll = now + 500_000_000L;
            if (!resources.revision().equals(revision)) load();
        }
    }

    @Override
    public void removed() {
        // view is null when the screen was already freed, in which case only the shared
        // bookkeeping below runs.
        if (view != null) {
            /* leaving resets the priority to the world's */
            view.surface().priority(Surface.Priority.WORLD);
            view.focus(false);
        }
        // Freeing is left to settleClosed, because only then is it known whether a child page
        // replaced this screen.
        CLOSED.add(this);
        // Cleared together with the manager call, so a later syncTextInput starts text input again
        // if the page still wants it.
        textInput = false;
        Minecraft.getInstance().textInputManager().stopTextInput(this);
        super.removed();
    }

    /**
     * Settles the screens removed since the last pass: one covered by a child page stays, visible only if the child draws it beneath; one to be freed is stopped together with its page ancestors that the current screen no longer leads to.
     */
    static void settleClosed() {
        // Returns early so the current screen is looked up only when something was removed.
        if (CLOSED.isEmpty()) return;
        final Screen now = UiScreens.current();
        for (final PageScreen s : List.copyOf(CLOSED)) {
            /* the current screen, if it is a page opened over this one */
            final PageScreen child = now instanceof PageScreen p && p.parent == s ? p : null;
            // The arguments are whether this screen is current again and whether a child page
            // opened over it is current; any other decision leaves the screen as it is.
            switch (PageDisposal.of(now == s, child != null)) {
                case FOLLOW_CHILD -> {
                    // The kept screen shows beneath the child only when the child was opened with
                    // over.
                    if (s.view != null) s.view.visible(child.drawParent);
                }
                case FREE -> {
                    // Frees this screen, then climbs its parents, stopping at the first that is
                    // not a page or that the current screen still leads back to.
                    s.stop();
                    /* also free the parents the current screen does not lead back to */
                    for (Screen up = s.parent; up instanceof PageScreen p && !leadsTo(now, p); up = p.parent) p.stop();
                }
                default -> { }
            }
        }
        // Every queued screen has been decided, so the next pass starts empty.
        CLOSED.clear();
    }

    /** Whether target is on the parent chain starting at from. */
    private static boolean leadsTo(Screen from, final PageScreen target) {
        // Starts at from itself, so target equal to from counts as reached; the walk ends at the
        // first screen that is not a page.
        while (from instanceof PageScreen p) {
            if (p == target) return true;
            from = p.parent;
        }
        return false;
    }

    /** Composites the page into the target, draws it at window-pixel scale, and draws the stats overlay line. */
    private void paint(final UiGraphics g) {
        if (view == null) return;
        fit();
        // Latch: stats is told once when the surface first reports a version above zero, and the
        // check stops after that.
        if (!shown) stats.shown(shown = view.surface().version() > 0);
        // Renders the page into target's texture and records figures in stats.
        GameSurfaces.get().composite(view.surface(), target, stats);
        final Identifier id = target.id();
        // With no texture yet, nothing is drawn, including the stats line.
        if (id == null) return;
        final int w = target.width();
        final int h = target.height();
        /* window pixels back to gui coordinates */
        final float unit = 1f / Minecraft.getInstance().getWindow().getGuiScale();
        g.pushPose();
        // The target is sized in window pixels; scaling by 1 / gui scale (1/3 at gui scale 3)
        // makes its pixels match window pixels.
        g.scale(unit, unit);
        g.blitPremultiplied(id, w, h);
        g.popPose();
        final String line = stats.overlay();
        // An empty overlay string means the stats line is off.
        if (!line.isEmpty()) g.text(Minecraft.getInstance().font, line, 2, 2, 0xFFFFFFFF);
    }

    /** Starts or stops text input as the page's text focus changes. */
    private void syncTextInput() {
        // A stopped screen always wants text input off, even though its client still exists.
        final boolean wanted = view != null && client.textFocused();
        // Calls the text input manager only on a change, since this runs every frame.
        if (wanted == textInput) return;
        textInput = wanted;
        if (wanted) Minecraft.getInstance().textInputManager().startTextInput(this);
        else Minecraft.getInstance().textInputManager().stopTextInput(this);
    }

    /** Draws the parent screen beneath when this page was opened [#over] it. */
    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        // The parent is drawn first, with a pointer position of -1, -1 rather than the real
        // pointer, so the page ends up above it.
        if (drawParent) parent.extractRenderState(g, -1, -1, partialTick);
        super.extractBackground(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        /* the screen's own rendering goes first, the page over it */
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Composites and draws the page over whatever super drew.
        paint(UiGraphics.of(g));
        // Run after painting, so text focus gained in the page's latest frame takes effect this
        // frame.
        syncTextInput();
        // The cursor comes from the client's CSS keyword, mapped below.
        if (view != null) g.requestCursor(cursor(client.cursor()));
    }

    /** Maps a CSS cursor keyword to the game's cursor shape. */
    private static CursorType cursor(final String name) {
        // Any keyword not listed, including an empty one, gets the default arrow; several move and
        // diagonal names share RESIZE_ALL.
        return switch (name) {
            case "pointer" -> CursorTypes.POINTING_HAND;
            case "text" -> CursorTypes.IBEAM;
            case "crosshair" -> CursorTypes.CROSSHAIR;
            case "grab", "grabbing", "move", "nwse-resize", "nesw-resize" -> CursorTypes.RESIZE_ALL;
            case "ew-resize" -> CursorTypes.RESIZE_EW;
            case "ns-resize" -> CursorTypes.RESIZE_NS;
            case "not-allowed" -> CursorTypes.NOT_ALLOWED;
            default -> CursorType.DEFAULT;
        };
    }

    private void send(final InputEvent event) {
        // Events arriving after stop are dropped.
        if (view != null) view.input(event);
    }

    /** One-based button numbers to the page's zero-based ones, never below zero. */
    private static int button(final int input) {
        // Inputs 1, 2 and 3 become 0, 1 and 2, larger ones drop by one (5 becomes 4), and 0 or
        // less becomes 0.
        if (input == 1) return 0;
        if (input == 2) return 1;
        if (input == 3) return 2;
        return Math.max(0, input - 1);
    }

    private void press(final double x, final double y, final int input) {
        final int b = button(input);
        // Set before sending, so the press event already lists its own button as held.
        buttons |= InputEvent.Pointer.buttonBit(b);
        send(InputEvent.Pointer.press(css(x), css(y), b, buttons, modifiers));
    }

    private void release(final double x, final double y, final int input) {
        final int b = button(input);
        // Cleared before sending, so the release event no longer lists its own button.
        buttons &= ~InputEvent.Pointer.buttonBit(b);
        send(InputEvent.Pointer.release(css(x), css(y), b, buttons, modifiers));
    }

    private void move(final double x, final double y) {
        send(InputEvent.Pointer.move(css(x), css(y), buttons, modifiers));
    }

    @Override public void mouseMoved(final double x, final double y) {
        move(x, y);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // Always returns true, so clicks are never passed on to the screen's own handling.
        modifiers = modifiers(event.modifiers());
        press(event.x(), event.y(), event.button());
        return true;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        modifiers = modifiers(event.modifiers());
        release(event.x(), event.y(), event.button());
        return true;
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        // A drag is sent as an ordinary move; the held buttons come from the bit set kept by press
        // and release.
        move(event.x(), event.y());
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        /* keys nothing took fall through to the default screen handling */
        return key(event.key(), scancode(event), event.modifiers(), true) || super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(final KeyEvent event) {
        // The release reaches the page and handlers, but its result is ignored and super's is
        // returned.
        key(event.key(), scancode(event), event.modifiers(), false);
        return super.keyReleased(event);
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        // Goes through the same path as keys, so the key handler can take text before the page
        // sees it; it always reports the event as handled.
        typed(new InputEvent.Text(event.codepointAsString()));
        return true;
    }

    /** Builds the page's key event for a key code and modifiers. */
    private static InputEvent.Key keyEvent(final int keyCode, final int scanCode, final int mods, final boolean down) {
        final String code = KeyCodes.sdl(keyCode);
        final String printed = null;
        final int m = modifiers(mods);
        return InputEvent.Key.builder(down ? InputEvent.Key.Type.DOWN : InputEvent.Key.Type.UP, KeyCodes.key(code, printed, m))
                .code(code)
                .location(-1)
                .modifiers(m)
                .build();
    }

    /**
     * Handles one key press or release: Escape closes the screen unless the page takes it; other keys go to the key handler or the page.
     *
     * @return whether the key was handled
     */
    private boolean key(final int keyCode, final int scanCode, final int mods, final boolean down) {
        // A stopped screen handles no keys, so keyPressed falls through to super.
        if (view == null) return false;
        // Refreshed before Escape handling so that later pointer events carry these modifiers.
        modifiers = modifiers(mods);
        /* Escape closes the screen only while the page does not take it */
        if (down && keyCode == 41 && !pageTakesEscape()) {
            onClose();
            return true;
        }
        final InputEvent.Key key = keyEvent(keyCode, scanCode, mods, down);
        // A key the handler took goes no further; otherwise typed has already sent it to the page.
        if (typed(key)) return true;
        // Releases are never reported as handled, even after being sent to the page.
        if (!down) return false;
        // A press counts as handled when it is Escape taken by the page or matches a known chord;
        // otherwise keyPressed falls through to super.
        return keyCode == 41 || KeyChords.action(key) != null;
    }

    /** Whether the page handles Escape itself: a text field has focus or the page uses Escape. */
    private boolean pageTakesEscape() {
        // Checks view first, because after stop the client remains but the page no longer exists.
        return view != null && (client.textFocused() || view.usesEscape());
    }

    /**
     * Offers an event to the key handler unless the page takes Escape, else sends it to the page; true when the handler took it.
     */
    private boolean typed(final InputEvent event) {
        // While the page takes Escape, the handler is skipped, so a focused text field receives
        // every key.
        if (keys != null && !pageTakesEscape() && keys.take(event)) return true;
        send(event);
        // Returns false even after sending, so the callers decide whether an event sent to the
        // page counts as handled.
        return false;
    }

    private static int scancode(final KeyEvent event) {
        return 0;
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double scrollX, final double scrollY) {
        // The vertical amount is negated before it reaches the page; for example, a scrollY of 1
        // is sent as -1 lines.
        send(InputEvent.Wheel.lines(css(x), css(y), scrollX, -scrollY));
        return true;
    }

    /** Folds the left and right modifier key bits into the page's modifier flags. */
    private static int modifiers(final int mods) {
        // Each mask covers two bits, and either bit being set turns the corresponding flag on.
        return InputEvent.modifiers((mods & 0x3) != 0, (mods & 0xC0) != 0, (mods & 0x300) != 0, (mods & 0xC00) != 0);
    }

    /** The game keeps running while the page is up. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
