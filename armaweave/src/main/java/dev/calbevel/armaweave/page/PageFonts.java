/*
 * Holds the font state of a page view: metrics shaped per parsed page, a full refresh when fonts
 * change or faces are added or removed, and futures that complete once fonts stop loading. Changes
 * run as tasks on the view's actor. refreshFonts reports newly failed faces, refreshes the fonts
 * of every cached page and drops the metrics, recorder and layouts, then posts settleFonts.
 * settleFonts tells the listeners and completes the waiters when no cached page is loading. The
 * fixed-metrics path clears the same caches and rebuilds directly.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.HostCommand;
import dev.calbevel.armaweave.font.DeclaredFace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The page's fonts: shaped metrics cached per parsed page, refreshed as a
 * whole when fonts change, declared faces added and removed through the
 * actor, waiters completed once no page's fonts are loading, and the
 * fixed-metrics seam.
 */
final class PageFonts {
    private final PageView pv;

    /** Shaped on demand, per parsed page. */
    final Map<ParseCache.Parsed, TextMetrics> metricsByPage = new IdentityHashMap<>();
    TextMetrics fixedMetrics;

    PageFonts(PageView pv) { this.pv = pv; }

    TextMetrics shaped(ParseCache.Parsed p) {
        // The view is held weakly so the callbacks left on the page's fonts do not keep it
        // reachable.
        var self = new WeakReference<>(pv);
        // The view's clock while it is alive, wall time after.
        p.fonts().clock(() -> {
            PageView view = self.get();
            return view != null ? view.clock.getAsLong() : System.nanoTime();
        });
        // A font change posts a refresh to the actor instead of running it on the notifying
        // thread, and does nothing once the view is gone.
        p.fonts().watch(pv, () -> {
            PageView view = self.get();
            if (view != null)
                view.actor.post(() -> view.pageFonts.refreshFonts("fonts"));
        });
        return new ShapedMetrics(p.fonts(), pv.images);
    }

    /** Reports failed faces, drops every cached metric and layout, and settles on the actor. */
    void refreshFonts(String why) {
        reportFailed();
        // Pages are refreshed before the map is cleared, because the map is the only record of
        // them here.
        for (ParseCache.Parsed p : metricsByPage.keySet())
            p.fonts().refresh();
        metricsByPage.clear();
        // Dropping the recorder and every layer's layout makes the next build lay out against the
        // new fonts.
        pv.recorder = null;
        for (PageView.Layer l : pv.layers)
            l.layout = null;
        pv.mediaChanges.fontsChanged(why);
        pv.actor.post(this::settleFonts);
    }

    /** Faces whose failure was already reported. */
    final Set<DeclaredFace> reported = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Reports each failed declared face once, as diagnostics for the first layer's page. */
    private void reportFailed() {
        List<String> lines = null;
        for (DeclaredFace f : declaredFaces()) {
            // add returns false for a face that was already reported, so each failure is reported
            // only once.
            if (f.status() != DeclaredFace.Status.ERROR || !reported.add(f))
                continue;
            // getNow yields the failure only if start has already completed exceptionally. A face
            // that is still starting or has loaded gives null, and the message is then left off.
            Throwable why = f.start().handle((face, e) -> e).getNow(null);
            if (why instanceof CompletionException && why.getCause() != null)
                why = why.getCause();
            // Allocated only when a new failure is found, so no diagnostics are sent when nothing
            // new failed.
            if (lines == null)
                lines = new ArrayList<>();
            lines.add("font '" + f.match().family() + "' could not be loaded"
                    + (why == null ? "" : ": " + why.getMessage()));
        }
        ParseCache.Parsed p = pv.layers.get(0).parsed;
        // Without a parsed page the path is empty.
        if (lines != null)
            pv.out(new HostCommand.Diagnostics(p != null && p.path() != null ? p.path() : "", List.copyOf(lines)));
    }

    /** Adds or removes a declared face on the actor and refreshes the fonts. */
    void addFace(DeclaredFace face) {
        pv.actor.post(() -> {
            // Without a parsed first page the face is not added, but the refresh still runs.
            if (pv.layers.get(0).parsed != null)
                pv.layers.get(0).parsed.fonts().add(face);
            refreshFonts("FontFace added");
        });
    }

    void removeFace(DeclaredFace face) {
        pv.actor.post(() -> {
            // Refreshes only when the face was actually removed.
            if (pv.layers.get(0).parsed != null && pv.layers.get(0).parsed.fonts().remove(face))
                refreshFonts("FontFace removed");
        });
    }

    /**
     * Copy-on-write, so a listener may unregister itself while settleFonts is iterating.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** Registers a listener told on every settle; the returned runnable unregisters it. */
    Runnable onChange(Runnable listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    /**
     * Added to and drained only inside tasks that run on the actor.
     */
    private final List<CompletableFuture<Void>> fontWaiters = new ArrayList<>();
    long fontWakeAt = Long.MAX_VALUE;

    /** Whether any page's fonts are fetching. */
    private boolean fontsLoading() {
        // Only pages with cached metrics count, so with an empty cache the waiters complete at the
        // next settle.
        for (ParseCache.Parsed p : metricsByPage.keySet())
            if (p.fonts().loading())
                return true;
        return false;
    }

    /** Tells every change listener, then completes the waiters once no page's fonts are loading. */
    private void settleFonts() {
        for (Runnable r : listeners)
            r.run();
        if (fontWaiters.isEmpty() || fontsLoading())
            return;
        // Copied and cleared before completing, so a dependent that runs inside complete and adds
        // a waiter does not disturb this loop.
        List<CompletableFuture<Void>> done = new ArrayList<>(fontWaiters);
        fontWaiters.clear();
        for (CompletableFuture<Void> f : done)
            f.complete(null);
    }

    /** The faces declared by the first layer's page, none before it is parsed. */
    List<DeclaredFace> declaredFaces() {
        ParseCache.Parsed p = pv.layers.get(0).parsed;
        return p == null ? List.of() : p.page().declaredFaces();
    }

    CompletableFuture<Void> fontsReady() {
        // The waiter is added and checked on the actor, so it completes at once if nothing is
        // loading, or otherwise at a later settle.
        CompletableFuture<Void> f = new CompletableFuture<>();
        pv.actor.post(() -> {
            fontWaiters.add(f);
            settleFonts();
        });
        return f;
    }

    /** The nearest next period of any page's fonts. */
    long fontWake() {
        // Long.MAX_VALUE when no page has cached metrics.
        long at = Long.MAX_VALUE;
        for (ParseCache.Parsed p : metricsByPage.keySet())
            at = Math.min(at, p.fonts().nextPeriod());
        return at;
    }

    /** The fixed-metrics seam, swapped on the actor: measure with the
     * given font model instead of the real shaper, and relayout every
     * page against it. */
    void metrics(TextMetrics fixed) {
        pv.actor.post(() -> {
            fixedMetrics = fixed;
            // Cached metrics are dropped without refreshing the fonts, so every page is measured
            // again with the new model.
            metricsByPage.clear();
            pv.recorder = null;
            for (PageView.Layer l : pv.layers)
                l.layout = null;
            pv.buildAll("metrics");
        });
    }
}
