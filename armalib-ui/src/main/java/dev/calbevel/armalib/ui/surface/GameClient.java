/*
 * Bridges a page's events to the game. Each handler getter returns one fixed instance, and those
 * instances turn page callbacks into game effects or into state this class exposes. Activations
 * play the click sound, and closed layers and unhandled keys go to whichever listener was
 * installed last. Load failures and diagnostics are logged once each, and text focus and the
 * cursor name are kept for polling.
 */
package dev.calbevel.armalib.ui.surface;

import dev.calbevel.armalib.ui.ArmaUi;
import dev.calbevel.armalib.ui.UiSounds;
import dev.calbevel.armaweave.embed.AppHandler;
import dev.calbevel.armaweave.embed.DisplayHandler;
import dev.calbevel.armaweave.embed.KeyboardHandler;
import dev.calbevel.armaweave.embed.LifeSpanHandler;
import dev.calbevel.armaweave.embed.LoadHandler;
import dev.calbevel.armaweave.embed.ViewClient;
import dev.calbevel.armaweave.input.Clipboard;
import dev.calbevel.armaweave.input.InputEvent;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;

/**
 * A view client wired to the game: failures go to the mod's log, page announcements to the
 * player's narrator, the game's clipboard to the fields, page cursors to {@link #cursor()}, and
 * the page's close requests to {@code close}.
 */
public class GameClient implements ViewClient {
    /**
     * Every read and write goes straight to the game's keyboard handler, so no text is cached
     * here; every instance and gameClipboard() share this one object.
     */
    private static final Clipboard CLIPBOARD = new Clipboard() {
        @Override
        public String readText() {
            return Minecraft.getInstance().keyboardHandler.getClipboard();
        }

        @Override
        public void writeText(String text) {
            Minecraft.getInstance().keyboardHandler.setClipboard(text);
        }
    };

    private final Runnable close;
    private boolean textFocused;
    /**
     * Written by the display handler and read by cursor(); it keeps the last name the page sent.
     */
    private String cursor = "default";

    /** Notified of the layers the page closes. */
    private volatile IntConsumer layerClosed = id -> {};

    /** Notified of the keys the page left unhandled. */
    private volatile Consumer<InputEvent.Key> unusedKey = k -> {};

    // A close request from the page runs close.
    private final LifeSpanHandler lifeSpan = new LifeSpanHandler() {
        @Override
        public void onCloseRequested(LifeSpanHandler.CloseRequest request) {
            close.run();
        }
    };

    // Page-announced text goes to the narrator; the page cursor is kept for cursor().
    private final DisplayHandler display = new DisplayHandler() {
        @Override
        public void onAnnounce(DisplayHandler.Announce announce) {
            narrate(announce.text());
        }

        @Override
        public void onCursorChange(DisplayHandler.CursorChange change) {
            cursor = change.cursor();
        }
    };

    private final AppHandler app = new AppHandler() {
        @Override
        public void onActivated(Activated activated) {
            UiSounds.click();
        }

        @Override
        public void onLayerClosed(LayerClosed event) {
            layerClosed.accept(event.layer());
        }
    };

    private final KeyboardHandler keys = new KeyboardHandler() {
        @Override
        public void onTextInputState(TextInput input) {
            // Any non-null text input state counts as focus, and a null state clears it.
            textFocused = input.state() != null;
        }

        @Override
        public void onUnhandledKey(UnhandledKey event) {
            unusedKey.accept(event.key());
        }
    };

    /**
     * One set serves both diagnostic messages and failed-file lines and lasts as long as this
     * client, so each line is warned about only the first time.
     */
    private final Set<String> logged = new HashSet<>();

    private final LoadHandler load = new LoadHandler() {
        @Override
        public void onDiagnostics(Diagnostics event) {
            for (String message : event.messages()) {
                // add() returns false for a message already seen, which skips the warning.
                if (logged.add(message)) {
                    ArmaUi.LOGGER.warn("Page {}: {}", event.url(), message);
                }
            }
        }

        @Override
        public void onResourceLoaded(ResourceLoaded event) {
            // Each failed file is logged once.
            if (event.error() != null || event.status() >= 400) {
                // The line is the URL plus either the error or the status, for example the URL
                // followed by 404, so the same file failing in a different way is logged again.
                String line = event.url() + " "
                        + (event.error() != null ? event.error() : event.status());
                if (logged.add(line)) {
                    ArmaUi.LOGGER.warn("Page file {} could not be loaded", line);
                }
            }
        }
    };

    public GameClient(Runnable close) {
        this.close = close;
    }

    /**  Announces {@code text} through the player's narrator. */
    public static void narrate(String text) {
        Minecraft.getInstance().getNarrator().saySystemNow(text);
    }

    /** The game's clipboard, for views in any package that must not reach Minecraft directly. */
    public static Clipboard gameClipboard() {
        return CLIPBOARD;
    }

    /** Forwards the layers the page closes to {@code listener}. Pass null to disconnect. */
    public void onLayerClosed(IntConsumer listener) {
        // Null becomes a no-op, so the handlers never need a null check; the field is volatile, so
        // a replacement set on one thread is seen by a thread that delivers events later.
        layerClosed = listener == null ? id -> {} : listener;
    }

    /** Forwards the keys the page left unhandled to {@code listener}. Pass null to disconnect. */
    public void onUnusedKey(Consumer<InputEvent.Key> listener) {
        unusedKey = listener == null ? k -> {} : listener;
    }

    /** Whether a page text field has focus. */
    public boolean textFocused() {
        return textFocused;
    }

    /** The page cursor's name, {@code "default"} when the page last set none. */
    public String cursor() {
        return cursor;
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
    public LoadHandler load() {
        return load;
    }

    @Override
    public KeyboardHandler keys() {
        return keys;
    }

    @Override
    public Clipboard clipboard() {
        return CLIPBOARD;
    }
}
