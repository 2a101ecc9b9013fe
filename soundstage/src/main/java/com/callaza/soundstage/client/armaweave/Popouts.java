/*
 * Keeps receiver controls in separate movable windows, with at most one live window per receiver.
 * The static list OPEN pairs each window with its own ReceiverModel and page layers. popOut raises
 * a window that already shows the receiver, reloads another receiver's open window with this one,
 * or opens a new window. attach then wires in keys, the page host and closing, and registers the
 * pair. Packets and changed pictures are passed to every registered window; tick drives them and
 * drops windows that closed unseen, and closeAll finishes every one.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.network.ReceiverNoticeS2CPacket;
import com.callaza.soundstage.network.ReceiverViewS2CPacket;

import dev.calbevel.armalib.ui.weave.SurfacePopout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * Receiver controls opened in their own movable windows, at most one window per
 * receiver. Each window has its own page stack and toasts; this keeps the
 * registry the rest of the mod reaches for.
 */
public final class Popouts {
    /**
     * Holds the pairs made by attach. Entries leave through the close callback, through tick,
     * through reuse in popOut, or through closeAll. A window that closed unseen can stay listed
     * until tick runs, so every lookup also checks isOpen.
     */
    private static final List<Popped> OPEN = new ArrayList<>();

    /** How long a failed attempt to open a window waits before trying again. */
    private static final long RETRY_NANOS = 30_000_000_000L;

    /** When opening a window last failed; starts one retry period in the past. */
    private static long brokenAt = -RETRY_NANOS;

    private Popouts() {}

    /**
     * Page host for one window. Pages and toasts draw on that window's own view, and layer closes
     * reported by the window are passed to layers.
     */
    private static final class Popped implements PageHost {
        final SurfacePopout window;
        final ReceiverModel model;
        final ArmaWeaveScreens.Layers layers;

        Popped(SurfacePopout window, ReceiverModel model) {
            this.window = window;
            this.model = model;
            // The view suppliers are checked on every call, not once, so after the window closes
            // they return null instead of a dead view.
            this.layers = new ArmaWeaveScreens.Layers(
                    () -> window.isOpen() ? window.view() : null,
                    new PageToasts(() -> window.isOpen() ? window.view() : null));
            window.onLayerClosed(layers::layerClosed);
        }

        @Override public boolean popped() {
            return true;
        }

        @Override public Shown push(String title, String page, Object pageModel, Runnable closed) {
            // No page can open once the window is gone.
            if (!window.isOpen()) return null;
            return layers.push(title, page, pageModel, closed);
        }

        @Override public void leave(Runnable inGame) {
            // Backs out of the window's layer by passing null to layers.leave.
            layers.leave(null);
        }

        @Override public PageToasts toasts() {
            return layers.toasts();
        }
    }

    /** Whether a live receiver window shows {@code pos}. */
    public static boolean isOpenFor(PagePos pos) {
        return find(pos) != null;
    }

    /** The open window for {@code pos}, or null. */
    private static Popped find(PagePos receiver) {
        // Linear scan. A closed window that is still listed is skipped, so its receiver reads as
        // having no window.
        for (Popped p : OPEN)
            if (p.model.pos().equals(receiver) && p.window.isOpen()) return p;
        return null;
    }

    /** The host of the live window for {@code receiver}, or null. */
    static PageHost hostFor(PagePos receiver) {
        return find(receiver);
    }

    /** The live window's model for {@code receiver}, or null. */
    static ReceiverModel modelFor(PagePos receiver) {
        Popped p = find(receiver);
        return p == null ? null : p.model;
    }

    /** Raise the receiver's open window; false when it has none. */
    static boolean raise(PagePos receiver) {
        Popped p = find(receiver);
        if (p == null) return false;
        p.window.raise();
        return true;
    }

    /**
     * Open this receiver's controls in their own movable window.
     *
     * @return true when the window opened, was already open and was raised, or
     *         an open window was reused; false when opening failed or a recent
     *         failure puts it off, so the caller may still open the page itself.
     */
    public static boolean popOut(ReceiverModel source) {
        // A failed attempt is remembered, so it is not retried on every call.
        if (System.nanoTime() - brokenAt < RETRY_NANOS) return false;
        // One window per receiver: the same receiver's window is raised, and
        // another receiver's open window is reused for this one.
        for (Popped already : List.copyOf(OPEN)) {
            // A closed window is neither raised nor reused; tick removes it later.
            if (!already.window.isOpen()) continue;
            if (already.model.pos().equals(source.pos())) {
                already.window.raise();
                return true;
            }
            // Reuse: the old pair is removed and its layers and model finished before the new
            // model is loaded into the same window with replace. attach then registers a fresh
            // pair, so the window stays listed once.
            OPEN.remove(already);
            already.layers.finishLayer();
            already.model.closed();
            ReceiverModel replacement = inWindow(source);
            already.window.replace(title(replacement), "receiver.html", replacement);
            attach(already.window, replacement);
            return true;
        }
        // Reaching here means no listed window is open.
        ReceiverModel model = inWindow(source);
        SurfacePopout window;
        try {
            // Anything that goes wrong while opening is caught and remembered.
            SurfacePopout.appId("soundstage");
            window = SurfacePopout.open(title(model), ArmaWeaveScreens.resources(), "receiver.html", model, "icon.png");
        } catch (Throwable t) {
            // The next 30 seconds of calls return false at once. A failure at time t followed by a
            // call at t+10s gives 10e9 < 30e9, so that call returns false.
            brokenAt = System.nanoTime();
            LoggerFactory.getLogger("Soundstage").warn("The receiver could not open in its own window", t);
            return false;
        }
        // A null window is not remembered as a failure, so the next call tries again.
        if (window == null) return false;
        attach(window, model);
        return true;
    }

    /** A fresh model for the window, on the source's receiver and party box. */
    private static ReceiverModel inWindow(ReceiverModel source) {
        // Only the source's pos and partyBox are read. The window always works on a new model of
        // its own.
        return new ReceiverModel(PageGame.GAME, source.pos(), source.partyBox(), true,
                PageGame.GAME::send, RecentSearches.GAME);
    }

    /** The window's own title, naming the receiver. */
    private static String title(ReceiverModel model) {
        return PageGame.GAME.text("gui.soundstage.page.popout.title", model.getReceiver().getName());
    }

    /** Wire a model into an open window — controls, keys, closing. */
    private static void attach(SurfacePopout window, ReceiverModel model) {
        // Host and closer are set before attached. The close callback is set before the pair joins
        // OPEN, and opened runs last, once the pair is registered.
        Popped popped = new Popped(window, model);
        PageShortcuts shortcuts = new PageShortcuts(model);
        // Keys that the shortcuts do not take go to shortcuts.unused.
        window.onKeys(shortcuts).onUnusedKey(shortcuts::unused);
        model.host(popped);
        model.closer(window::close);
        // Refreshes land on the window's own view.
        model.attached(new SurfaceShown(window.view(), 0, model));
        // The usual way out: this removes exactly this pair and stops its layers and model.
        window.onClose(() -> {
            OPEN.remove(popped);
            popped.layers.finishLayer();
            model.closed();
        });
        OPEN.add(popped);
        model.opened();
    }

    /** Tell every open window that these pictures have changed. */
    static void picturesArrived(Set<String> art) {
        // Iterates OPEN directly because nothing is removed here; each changed URI is reported to
        // each open window's surface.
        for (Popped p : OPEN) {
            if (!p.window.isOpen()) continue;
            for (String uri : art) p.window.surface().textureChanged(uri);
        }
    }

    /** Pass a receiver view to every open window's model. */
    public static void view(ReceiverViewS2CPacket packet) {
        // Iterates a copy, so OPEN may change during an update without breaking the loop.
        for (Popped p : List.copyOf(OPEN)) {
            p.model.update(packet);
        }
    }

    /** Pass a receiver notice to every open window's model. */
    public static void notice(ReceiverNoticeS2CPacket packet) {
        for (Popped p : List.copyOf(OPEN)) {
            p.model.notice(packet);
        }
    }

    /**
     * Drives the open windows, dropping any that closed unseen. Leaving the
     * level closes them all.
     */
    public static void tick() {
        if (OPEN.isEmpty()) return;
        // A null dimension means no level is loaded, so every window is closed.
        if (PageGame.GAME.dimension() == null) {
            closeAll();
            return;
        }
        for (Popped p : List.copyOf(OPEN)) {
            if (!p.window.isOpen()) {
                // Closed some way the close callback did not see — the window is
                // gone, so its model has stopped too.
                OPEN.remove(p);
                p.layers.finishLayer();
                p.model.closed();
                continue;
            }
            p.model.tick(System.nanoTime());
            p.layers.tick();
            p.layers.toasts().tick();
        }
    }

    /**
     * Close every open window. A window that closes normally finishes through
     * its close callback; one that is already closed, or fails to close, is
     * finished here.
     */
    public static void closeAll() {
        if (OPEN.isEmpty()) return;
        for (Popped p : List.copyOf(OPEN)) {
            // After a successful close, finishing is left to the window's close callback. If close
            // throws, control falls through and the window is finished here.
            if (p.window.isOpen()) {
                try {
                    p.window.close();
                    continue;
                } catch (RuntimeException | LinkageError ignored) {}
            }
            p.layers.finishLayer();
            p.model.closed();
        }
        // Clears entries whose close callback did not remove them.
        OPEN.clear();
    }
}
