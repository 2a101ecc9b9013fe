/*
 * Runs one page view's cross-document view transitions across a navigation. swapOut flushes style,
 * hands the host a Swap to fire the swap event, starts a run when the navigation and the first
 * layer's rule allow it, then hides the page and keeps the captured old state. documentReplaced
 * holds the new document's first frame. reveal, once revealDue allows it, gives the host an
 * Arrival to fire the reveal event and starts the incoming run from the carried capture.
 * swapAborted skips the outbound run when its navigation is cancelled. The expected order is
 * swapOut, then documentReplaced, then reveal.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.dom.NavigationHandoff;
import dev.calbevel.armaweave.dom.RenderingHost;
import dev.calbevel.armaweave.dom.ViewTransitionRun;
import dev.calbevel.armaweave.embed.ScriptEnvironment;

import java.util.List;

/**
 * The cross-document view transition lifecycle: capture the old page when a navigation swaps
 * it out, hold the new document's first frame until it may be {@linkplain #reveal revealed},
 * then run the transition through {@link ViewTransitions}. A capture older than
 * {@link #CARRY_NANOS} is dropped.
 */
final class CrossDocument {

    /** How long a capture may be carried to the new document (four seconds). */
    static final long CARRY_NANOS = 4_000_000_000L;

    private final PageView pv;
    private final ViewTransitions vts;

    /** The old page's capture, carried to the new document. */
    private ViewTransition.Captured carried;
    /**
     * A pv.clock reading taken at capture time, compared against CARRY_NANOS at reveal.
     */
    private long carriedAt;
    /** The navigation that last swapped out this view. */
    private NavigationHandoff.Leaving arrivedBy;
    /**
     * The run swapOut started and captured, kept so swapAborted can skip it.
     */
    private ViewTransitions.Run outbound;
    /** False from a document replacement until its first frame is revealed. */
    private boolean revealed = true;

    CrossDocument(PageView pv, ViewTransitions vts) {
        this.pv = pv;
        this.vts = vts;
    }

    /** The first layer's @view-transition types, when it opts in to auto navigation. */
    private List<String> rule() {
        // A hidden live document or a page view with no layers never opts in.
        if (pv.liveDoc != null && pv.liveDoc.hidden() || pv.layers.isEmpty()) return null;
        var b = pv.layers.get(0).builder;
        if (b == null) return null;
        var r = b.sheet.viewTransition(b.media);
        // Any navigation value other than "auto" yields null, which means no transition.
        return r.navigation().equals("auto") ? r.types() : null;
    }

    /** A same-origin navigation that is no reload, no cross-origin redirect and no browser UI non-traversal. */
    private static boolean eligible(NavigationHandoff.Leaving l) {
        if (l.type().equals("reload") || l.crossOriginRedirect()) return false;
        if (!ScriptEnvironment.sameOrigin(l.from(), l.entry())) return false;
        // A traversal qualifies even when started from browser UI; other types qualify only when
        // browserUi() is false.
        return l.type().equals("traverse") || !l.browserUi();
    }

    /**
     * A navigation leaves this document: fire the swap event, start a transition if eligible
     * and none was started, hide the page, and carry the capture when one was taken.
     */
    void swapOut(NavigationHandoff.Leaving leaving) {
        // State from an earlier departure is cleared first, so a failed capture carries nothing.
        carried = null;
        outbound = null;
        arrivedBy = leaving;
        // Style is flushed only for a document already revealed, so the capture sees current
        // styles.
        if (revealed && pv.dirty()) pv.pipeline.flushStyle(new long[2]);
        // A document whose first frame was never revealed starts no outbound transition.
        var types = revealed && eligible(leaving) ? rule() : null;
        var swap = new Swap(leaving, types);
        var host = pv.liveDoc == null ? null : pv.liveDoc.renderingHost();
        // The host may call swap.transition with its own listener while handling the event.
        if (host != null) host.pageSwap(swap);
        // start the transition with the default listener when the host did not
        if (types != null && swap.run == null) swap.transition(NO_LISTENER);
        if (host != null) host.pageHide();
        var r = swap.run;
        // The capture is carried only while the run is still current and vts.capture reports
        // success.
        if (r != null && vts.current() == r && vts.capture(r)) {
            outbound = r;
            carried = r.old;
            carriedAt = pv.clock.getAsLong();
        }
    }

    void swapAborted(NavigationHandoff.Leaving leaving) {
        // Only the navigation that last swapped out this view, compared by identity, can abort it.
        if (arrivedBy != leaving) return;
        var r = outbound;
        carried = null;
        arrivedBy = null;
        outbound = null;
        // A run that already ended or was replaced is not skipped.
        if (r != null && vts.current() == r) {
            vts.skip(r, new ViewTransitionRun.Reason("AbortError", "Navigation was aborted"));
        }
    }

    /** A listener that settles the update at once. */
    private static final ViewTransitionRun.Listener NO_LISTENER = new ViewTransitionRun.Listener() {
        @Override
        public void callUpdate(ViewTransitionRun.Settle settle) {
            // The update callback is reported as settled at once with no error value.
            settle.settled(true, null);
        }
    };

    private final class Swap implements NavigationHandoff {

        private final NavigationHandoff.Leaving leaving;
        private final List<String> types;
        ViewTransitions.Run run;

        Swap(NavigationHandoff.Leaving leaving, List<String> types) {
            this.leaving = leaving;
            this.types = types;
        }

        @Override
        public ViewTransitionRun transition(ViewTransitionRun.Listener listener) {
            // ineligible, or already started: no run
            if (types == null || run != null) return null;
            run = vts.adopt(types, listener);
            return run;
        }

        @Override public String type() { return leaving.type(); }
        @Override public String from() { return leaving.from(); }
        @Override public String entry() { return leaving.entry(); }
        @Override public int fromIndex() { return leaving.fromIndex(); }
        @Override public int entryIndex() { return leaving.entryIndex(); }
    }

    /** A new document replaced the old one; its first frame waits for the reveal. */
    void documentReplaced() {
        revealed = false;
    }

    /** Whether a carried capture is held until the reveal. */
    boolean holding() {
        // True only between a swap that carried a capture and the reveal.
        return carried != null && !revealed;
    }

    /** The carried capture of the old page. */
    ViewTransition.Captured carried() {
        return carried;
    }

    /** Whether a frame is wanted for a due reveal that has a capture or a rendering host. */
    boolean wantsFrame() {
        return revealDue()
                && (carried != null || pv.liveDoc != null && pv.liveDoc.renderingHost() != null);
    }

    /** Whether the reveal may happen now: the first layer is parsed and no style sheet holds rendering. */
    boolean revealDue() {
        // revealed stays false from documentReplaced until reveal, so this is the only window in
        // which it is due.
        return !revealed && pv.layers.get(0).parsed != null && !pv.sheetWaits.holdsRender();
    }

    /**
     * Reveals the new document: fires the reveal event and, for a fresh capture with the
     * rule opted in, starts the incoming transition from the carried capture.
     */
    void reveal() {
        if (!revealDue()) return;
        // All carried state is cleared before dispatch, so the capture is handed over at most
        // once.
        revealed = true;
        var by = arrivedBy;
        var old = carried;
        arrivedBy = null;
        carried = null;
        outbound = null;
        // no transition while one runs, or when the capture is too old
        var types = old != null && by != null && vts.current() == null
                && pv.clock.getAsLong() - carriedAt <= CARRY_NANOS ? rule() : null;
        var arrival = new Arrival(by, old, types);
        var host = pv.liveDoc == null ? null : pv.liveDoc.renderingHost();
        // a document no navigation brought in gets no handoff
        if (host != null) host.pageReveal(by == null ? null : arrival);
        // If the host did not start the transition, it starts with the default listener.
        if (types != null && arrival.run == null) arrival.transition(NO_LISTENER);
    }

    /**
     * The handoff given to the new document, carrying the old capture.
     */
    private final class Arrival implements NavigationHandoff {

        private final NavigationHandoff.Leaving by;
        private final ViewTransition.Captured old;
        private final List<String> types;
        ViewTransitions.Run run;

        Arrival(NavigationHandoff.Leaving by, ViewTransition.Captured old, List<String> types) {
            this.by = by;
            this.old = old;
            this.types = types;
        }

        @Override
        public ViewTransitionRun transition(ViewTransitionRun.Listener listener) {
            if (types == null || run != null) return null;
            run = vts.adopt(types, listener);
            // The carried capture and the CAPTURED phase are set before callUpdate, so the run
            // does not try to capture the old state again.
            run.old = old;
            // the old state is already captured
            run.phase = ViewTransitions.Phase.CAPTURED;
            vts.callUpdate(run);
            return run;
        }

        @Override public String type() { return by.type(); }
        @Override public String from() { return by.from(); }
        @Override public String entry() { return by.entry(); }
        @Override public int fromIndex() { return by.fromIndex(); }
        @Override public int entryIndex() { return by.entryIndex(); }
    }
}
