/*
 * Wraps a ViewClient so that window, display, keyboard, life-span and app events also reach a
 * platform Target, while each event is still forwarded to the client's own handler. It also holds
 * the quit flag and the wake callback the host event loop uses. A quit, whether from a close or
 * from onCloseRequested when no close screen is set, sets the flag and then runs the wake so the
 * loop notices.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.embed.AppHandler;
import dev.calbevel.armaweave.embed.DisplayHandler;
import dev.calbevel.armaweave.embed.KeyboardHandler;
import dev.calbevel.armaweave.embed.LifeSpanHandler;
import dev.calbevel.armaweave.embed.TextInputState;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.embed.ViewClient;
import dev.calbevel.armaweave.embed.WindowHandler;
import dev.calbevel.armaweave.input.Clipboard;

import java.util.List;
import java.util.Objects;

/**
 * Window control for hosted views: a {@link ViewClient} decorator whose window, display, keyboard,
 * life-span and app callbacks also drive a {@link Target}, plus the quit state the host event loop
 * polls.
 */
public final class WindowCommands {

    /** The window operations a decorated client reroutes; the platform window implements this. */
    public interface Target {
        /** Speaks an announcement through the screen reader. */
        void narrate(String text);

        void minimize();

        void maximize();

        void restore();

        boolean maximized();

        boolean region(String key, float x, float y, float width, float height);

        /** The view's window drag regions changed, as stride-5 rects. */
        void dragRegions(View view, float[] rects);

        /** The view's cursor changed. */
        default void cursor(View view, String cursor) {
        }

        /** The view's text-input state changed; the embedder shows or hides its editor off it. */
        default void textInput(View view, TextInputState state) {
        }

        /** The platform clipboard the embedder exposed, or null when it serves none. */
        default Clipboard clipboard() {
            return null;
        }

        /** Focus leaves the view, forward or backward; true when the platform took it. */
        default boolean takeFocus(View view, boolean next) {
            return false;
        }

        /** A view was closed. */
        default void closed(View view) {
        }
    }

    private final Target target;

    /**
     * Volatile because quit can be called from handler threads while the event loop reads
     * running().
     */
    private volatile boolean quit;

    public WindowCommands(Target target) {
        this.target = Objects.requireNonNull(target, "target");
    }

    /**
     * The given client with its window, display, keyboard, life-span and app callbacks also routed
     * to the target; every handler still forwards to the client's own. The client's clipboard wins
     * over the target's.
     */
    public ViewClient client(ViewClient host) {
        Objects.requireNonNull(host, "host");

        // Each accessor builds a new wrapper around whatever handler host returns at that moment;
        // no wrapper is cached.
        return new ViewClient.Forwarding(host) {
            @Override
            public WindowHandler window() {
                return new Window(host.window());
            }

            @Override
            public DisplayHandler display() {
                return new Display(host.display());
            }

            @Override
            public KeyboardHandler keys() {
                return new Keys(host.keys());
            }

            @Override
            public LifeSpanHandler lifeSpan() {
                return new LifeSpan(host.lifeSpan());
            }

            @Override
            public AppHandler app() {
                return new App(host.app());
            }

            @Override
            public Clipboard clipboard() {
                Clipboard own = host.clipboard();

                return own != null ? own : target.clipboard();
            }
        };
    }

    /** Each callback reacts and forwards to the wrapped handler; the others forward unchanged. */
    private final class Window extends WindowHandler.Forwarding {
        private final WindowHandler host;

        Window(WindowHandler host) {
            super(host);
            this.host = host;
        }

        @Override
        public void onMinimize(WindowHandler.Minimize e) {
            // In every wrapper the target reacts first and the wrapped handler sees the event
            // afterward.
            target.minimize();
            host.onMinimize(e);
        }

        @Override
        public void onToggleMaximize(WindowHandler.ToggleMaximize e) {
            // Which way the toggle goes is decided by the target's own maximized state, not by the
            // event.
            if (target.maximized()) {
                target.restore();
            } else {
                target.maximize();
            }
            host.onToggleMaximize(e);
        }

        @Override
        public void onClose(WindowHandler.Close e) {
            // A window close always quits; the close screen is consulted only by the life-span
            // close request.
            closeRequested();
            host.onClose(e);
        }

        @Override
        public void onDragRegions(WindowHandler.DragRegions e) {
            target.dragRegions(e.view(), rects(e.regions()));
            host.onDragRegions(e);
        }
    }

    /** Screen-reader announcements and cursor changes. */
    private final class Display extends DisplayHandler.Forwarding {
        private final DisplayHandler host;

        Display(DisplayHandler host) {
            super(host);
            this.host = host;
        }

        @Override
        public void onAnnounce(DisplayHandler.Announce e) {
            target.narrate(e.text());
            host.onAnnounce(e);
        }

        @Override
        public void onCursorChange(DisplayHandler.CursorChange e) {
            target.cursor(e.view(), e.cursor());
            host.onCursorChange(e);
        }
    }

    /** Text input state and focus leaving the view. */
    private final class Keys extends KeyboardHandler.Forwarding {
        private final KeyboardHandler host;

        Keys(KeyboardHandler host) {
            super(host);
            this.host = host;
        }

        @Override
        public void onTextInputState(KeyboardHandler.TextInput e) {
            target.textInput(e.view(), e.state());
            host.onTextInputState(e);
        }

        @Override
        public boolean onTakeFocus(KeyboardHandler.TakeFocus e) {
            // Short-circuit: the target is asked only when the client's handler did not take the
            // focus.
            return host.onTakeFocus(e) || target.takeFocus(e.view(), e.next());
        }
    }

    /** Closing: a close request runs the close screen, else quits; a closed view is reported to the target. */
    private final class LifeSpan extends LifeSpanHandler.Forwarding {
        private final LifeSpanHandler host;

        LifeSpan(LifeSpanHandler host) {
            super(host);
            this.host = host;
        }

        @Override
        public void onCloseRequested(LifeSpanHandler.CloseRequest e) {
            // The volatile field is read once, so a concurrent onCloseScreen cannot change it
            // between the null check and the run.
            Runnable screen = closeScreen;

            if (screen != null) {
                screen.run();
            } else {
                quit();
            }
            host.onCloseRequested(e);
        }

        @Override
        public void onClosed(LifeSpanHandler.Closed e) {
            target.closed(e.view());
            host.onClosed(e);
        }
    }

    /** Region reports go to the target. */
    private final class App extends AppHandler.Forwarding {
        private final AppHandler host;

        App(AppHandler host) {
            super(host);
            this.host = host;
        }

        @Override
        public void onRegion(AppHandler.Region e) {
            target.region(e.key(), e.x(), e.y(), e.width(), e.height());
            host.onRegion(e);
        }
    }

    /** Flattens drag regions to {@code [x, y, w, h, drag]} stride-5 rects. */
    private static float[] rects(List<WindowHandler.DragRegion> regions) {
        // Example: two regions produce a 10-float array, with the second rect starting at index 5;
        // an empty list gives an empty array.
        float[] out = new float[regions.size() * 5];

        for (int i = 0; i < regions.size(); i++) {
            WindowHandler.DragRegion r = regions.get(i);

            out[i * 5] = r.x();
            out[i * 5 + 1] = r.y();
            out[i * 5 + 2] = r.width();
            out[i * 5 + 3] = r.height();
            out[i * 5 + 4] = r.drag() ? 1f : 0f;
        }

        return out;
    }

    /** When set, a close request runs this instead of quitting. */
    private volatile Runnable closeScreen;

    /** Sets the close screen; null makes a close request quit again. */
    public void onCloseScreen(Runnable closeScreen) {
        this.closeScreen = closeScreen;
    }

    /** Called from the window-close handler: honors it by quitting. */
    public void closeRequested() {
        quit();
    }

    public void quit() {
        quit = true;

        // The wake runs after the flag is set, so a loop woken by it already sees running() as
        // false.
        wake.run();
    }

    /** The host event loop polls this to stop. */
    public boolean running() {
        return !quit;
    }

    /** The driver's wake: {@link #quit} runs it. */
    private volatile Runnable wake = () -> {};

    /** Sets the wake; null sets a no-op. */
    public void onWake(Runnable wake) {
        this.wake = wake != null ? wake : (() -> {
        });
    }

}
