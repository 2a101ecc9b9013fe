/*
 * Turns a PrintSource into a laid-out frame by running it in a view that executes inline. open
 * builds the view, applies settings and viewport, attaches a PrintFrames whose layout function
 * opens each child document recursively in its own view, loads the document, and then alternates
 * image settling with frame splicing until no new child layout appears. Every child laid out along
 * the way is added to the shared frames list together with its source. capture is the non-print
 * entry point.
 */
package dev.calbevel.armaweave.print;

import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.Viewport;
import dev.calbevel.armaweave.embed.ViewSettings;
import dev.calbevel.armaweave.page.PageExecutor;
import dev.calbevel.armaweave.page.PageView;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

/**
 * Lays out a document, and recursively its child documents, in an inline view for
 * printing or capture.
 */
final class Relayout {

    private Relayout() {}

    /**
     * A view of the document at the given size and scale, with its images fed and its
     * inline frames laid out until nothing changes. Every child document laid out on the
     * way is added to {@code frames}.
     */
    static PageView open(PrintSource s, float w, float h, float scale,
                          boolean print, Boolean embedderDark, Consumer<PageView> sizes,
                          List<Subdocument> frames) {
        // Every call, including each nested child, gets its own view on an inline executor, named
        // print or capture by the flag.
        var v = new PageView(PageExecutor.inline().actor(print ? "print" : "capture"), f -> {}, false);
        // The hook sees the view before any settings or content; nested children are given a no-op
        // hook.
        sizes.accept(v);
        // The zoom is pinned to 1: the given size is already the final one.
        var settings = s.settings().toBuilder().zoom(1.0f);
        if (print) settings.displayMode(ViewSettings.DisplayMode.PRINT);
        v.settings(settings.build());
        if (embedderDark != null) v.embedder(embedderDark);
        // Each side is clamped to at least 1, so a zero or negative size still yields a 1x1
        // viewport.
        float vw = Math.max(1, w), vh = Math.max(1, h);
        v.viewport(new Viewport(vw, vh, scale));
        var framed = new PrintFrames(s.frames(), (child, f) -> {
            // A child is opened at the size its frame event reports, with that event's dark flag
            // and the same scale and print mode; its own children are added to frames before it
            // is.
            Frame made = get(open(child, f.width(), f.height(), scale, print, f.dark(), x -> {}, frames)
                .query(PageView::frame));
            frames.add(new Subdocument(made, child.source()));
            return made;
        });
        v.hostFrames(framed);
        // Load, restore and publish run in this order against the same shown document; the boolean
        // passed to restore is true only for capture.
        v.load(s.doc().parsed());
        v.restore(s.doc(), !print);
        v.publish(s.doc().model());
        // Images are settled once before splicing; the loop then ends on the first splice that
        // produces no new layout.
        PrintImages.settle(v, s.source());
        // Newly laid-out frames can ask for more images; repeat until no frame is new.
        while (framed.splice(v)) PrintImages.settle(v, s.source());
        return v;
    }

    static <T> T get(CompletableFuture<T> f) {
        try {
            return f.get();
        } catch (InterruptedException | ExecutionException e) {
            // Interruption and execution failures both become an unchecked exception that keeps
            // the cause.
            throw new IllegalStateException("print layout failed", e);
        }
    }

    /** The document's frame, laid out for capture rather than print. */
    static Frame capture(PrintSource s, float w, float h, float scale, List<Subdocument> frames) {
        // Capture runs without print mode, without an embedder dark setting, and with no sizes
        // hook.
        return get(open(s, w, h, scale, false, null, v -> {}, frames).query(PageView::frame));
    }
}
