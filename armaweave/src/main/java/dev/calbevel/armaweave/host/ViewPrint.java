/*
 * Lays out the document a HostedView currently shows and renders it either as a paged
 * PrintedDocument or as a viewport-sized Capture. Both paths go through laidOut, which waits for
 * the shown document and then runs the layout either on a private daemon thread or through the
 * page's query, depending on the surface's executor.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.embed.Capture;
import dev.calbevel.armaweave.embed.PrintedDocument;
import dev.calbevel.armaweave.print.Captured;
import dev.calbevel.armaweave.print.Paged;
import dev.calbevel.armaweave.print.PrintOptions;
import dev.calbevel.armaweave.print.PrintSource;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * {@link HostedView}'s print and capture bodies: both lay out the shown document, and differ only
 * in what they render from it.
 */
final class ViewPrint {

    private ViewPrint() {

    }

    static CompletableFuture<PrintedDocument> document(HostedView view, PrintOptions options) {
        Objects.requireNonNull(options, "options");

        return laidOut(view, src -> Paged.document(src, options));
    }

    static CompletableFuture<Capture> capture(HostedView view, float scale) {
        // The negated comparison also rejects NaN, since every comparison with NaN is false;
        // infinity is rejected separately.
        if (!(scale > 0.0f) || Float.isInfinite(scale)) {
            throw new IllegalArgumentException("scale must be a positive number: " + scale);
        }
        // The viewport size is read now, on the calling thread, not when the layout later runs.
        float w = view.viewportWidth();
        float h = view.viewportHeight();
        return laidOut(view, src -> Captured.of(src, w, h, scale));
    }

    /**
     * The body both of {@link #document} and {@link #capture}: once the view shows a document, runs
     * {@code layout} on it — on a fresh daemon thread when the surface's executor is inline, else
     * through the page's query.
     */
    static <T> CompletableFuture<T> laidOut(HostedView view, Function<PrintSource, T> layout) {
        // The executor's inline flag is sampled once, when the call is made, not when the document
        // arrives.
        boolean inline = view.surface().executor().isInline();

        return view.shown().thenCompose(src -> {
            if (src == null) {
                // Thrown inside thenCompose, this completes the returned future exceptionally
                // instead of reaching the caller directly.
                throw new IllegalStateException("the view shows no document yet");
            }

            if (inline) {
                // Every call with an inline executor starts its own daemon thread named
                // armaweave-print, and that thread does not keep the JVM alive.
                return CompletableFuture.supplyAsync(() -> layout.apply(src), ViewPrint::thread);
            }

            return view.page().query(v -> layout.apply(src));

        });
    }

    private static void thread(Runnable task) {
        Thread t = new Thread(task, "armaweave-print");

        t.setDaemon(true);

        t.start();
    }

}
