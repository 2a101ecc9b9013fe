/*
 * Carries a window-open request (url, target name, features and whether to activate) to the host
 * thread, together with a future that the answering side completes with an Opened holding the
 * view, whether it was newly created, and its navigation parameters.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.embed.NavigationParams;
import dev.calbevel.armaweave.embed.WindowFeatures;

import java.util.concurrent.CompletableFuture;

/**
 * A request to open a window, handed to the host thread; {@code result} completes with the view
 * that answered it.
 */
record WindowOpen(String url, String target, WindowFeatures features, boolean activated,
                           CompletableFuture<WindowOpen.Opened> result) {

    record Opened(HostedView view, boolean created, NavigationParams params) {
    }
}
