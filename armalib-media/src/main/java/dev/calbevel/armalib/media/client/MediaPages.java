/*
 * Registers and opens the media decoders settings page. The screen method hands out an Opening
 * placeholder whose first init calls the private open. That call waits for ArmaMedia.ready, then
 * builds the page from the runtime's settings on the client thread and shows it only if the
 * placeholder is still current. On failure it logs a warning and returns to the parent.
 */
package dev.calbevel.armalib.media.client;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.config.client.ConfigScreens;
import dev.calbevel.armalib.config.client.SettingsPages;
import dev.calbevel.armalib.media.ArmaMedia;
import dev.calbevel.armalib.media.MediaRuntime;
import dev.calbevel.armalib.platform.client.event.ClientLifecycleEvents;
import dev.calbevel.armalib.ui.UiScreens;
import dev.calbevel.armalib.ui.surface.ModResources;
import dev.calbevel.armalib.ui.surface.PageScreen;
import dev.calbevel.armaweave.media.settings.MediaSettings;
import dev.calbevel.armaweave.media.widgets.MediaPanel;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Opens the media decoders settings page. */
public final class MediaPages {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArmaLib Media");
    /**
     * Page assets come from the jar containing MediaPanel, under armaweave/media.
     */
    private static final ModResources RESOURCES = ModResources.ownJar(MediaPanel.class, "armaweave/media");

    private MediaPages() {
    }

    /** Registers the config screen and shuts the media runtime down when the client stops. */
    public static void init() {
        ConfigScreens.register("armalib_media", MediaPages::screen);
        Configs.offerScreen("armalib_media");
        ClientLifecycleEvents.STOPPING.register(client -> ArmaMedia.shutDown());
    }

    /** Opens the settings page on the client thread once the media runtime is ready. */
    public static CompletableFuture<Screen> open(Screen parent) {
        return open(parent, null);
    }

    private static CompletableFuture<Screen> open(Screen parent, Screen waiting) {
        // Passing Minecraft as the executor runs the continuation on the client thread, where
        // screens may be changed.
        return ArmaMedia.ready().thenApplyAsync(host -> {
            Screen page = page(settings(host), parent);
            // If the user has left the placeholder meanwhile, the page is still built and returned
            // but not shown.
            if (waiting == null || UiScreens.current() == waiting) UiScreens.show(page);
            return page;
        }, Minecraft.getInstance());
    }

    /** Returns a placeholder screen that starts opening the page when it is first initialised. */
    public static Screen screen(Screen parent) {
        return new Opening(parent);
    }

    /** Opens the server-side configuration sheet. */
    public static Screen openServer(Screen parent) {
        return SettingsPages.openServer("armalib_media", parent);
    }

    private static MediaSettings settings(MediaRuntime host) {
        try {
            return host.settings();
        } catch (Exception loadFailure) {
            // Throwing here fails the returned future, so Opening's exceptionally handler logs
            // this readable message.
            throw new IllegalStateException("The video decoders could not start: " + loadFailure.getMessage(),
                loadFailure);
        }
    }

    private static Screen page(MediaSettings settings, Screen parent) {
        MediaPanel panel = new MediaPanel(settings, () -> UiScreens.show(parent));
        return PageScreen.open(Component.translatable("armaweave.media.title"),
            RESOURCES, "settings.html", panel).returningTo(parent);
    }

    private static final class Opening extends Screen {
        private final Screen parent;
        /**
         * init runs again whenever the screen is resized or re-shown, so this flag stops the page
         * from being requested more than once.
         */
        private boolean asked;

        Opening(Screen parent) {
            super(Component.translatable("armaweave.media.title"));
            this.parent = parent;
        }

        @Override
        protected void init() {
            if (asked) return;
            asked = true;
            MediaPages.open(parent, this).exceptionally(failure -> {
                LOGGER.warn("The decoders page could not open: {}", failure.toString());
                // Go back to the parent if this placeholder is still showing.
                Minecraft.getInstance().execute(() -> {
                    if (UiScreens.current() == this) UiScreens.show(parent);
                });
                return null;
            });
        }

        @Override
        public void onClose() {
            // After this, a later-completing future will not show the page, because this
            // placeholder is no longer current.
            UiScreens.show(parent);
        }
    }
}
