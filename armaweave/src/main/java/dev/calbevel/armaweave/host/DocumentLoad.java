/*
 * Tracks a view's document load by combining a host-side settle check with a page-side inquiry.
 * poll() runs the whenSettled completions once the host side is settled. Then, when a watch is set
 * and no inquiry is out, it asks the page through whenLoaded and routes the reply back to the host
 * thread into answered(). The asked flag keeps one inquiry out at a time, and the generation lets
 * answered drop replies meant for a replaced or cancelled watch.
 */
package dev.calbevel.armaweave.host;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches a view's document load.
 *
 * <p>Two watches run side by side. {@link #watch(Runnable)} waits for the
 * host's side to settle, then asks the page whether its document has loaded
 * and runs the completion once the page answers. {@link #whenSettled(Runnable)}
 * is the weaker watch: the host's side settling is enough.
 *
 * <p>Both run from one poll. A later watch or a cancel bumps a generation the
 * in-flight inquiry is checked against, so a superseded inquiry never runs the
 * new completion.
 */
final class DocumentLoad {

    /** The view whose document load this carries. */
    private final HostedView view;
    /** The completion to run when the view's document loads, or {@code null}. */
    private Runnable done;
    /** Whether the page has been asked whether its document is loaded. */
    private boolean asked;
    /** Counts watches and cancels, so a superseded inquiry drops. */
    private long generation;
    /** Completions waiting for the host's side to settle, run from one poll. */
    private final List<Runnable> settledWaiters = new ArrayList<>();

    /**
     * Creates the load watch for a view.
     *
     * @param view the view
     */
    DocumentLoad(HostedView view) {
        this.view = view;
    }

    /**
     * Watches for the view's document to load, running {@code done} once it has
     * and the page agrees, replacing any earlier watch.
     *
     * @param done the completion, or {@code null} to watch for nothing
     */
    void watch(Runnable done) {
        this.done = done;
        // Bumping the generation orphans any inquiry already out, and clearing asked lets poll()
        // send a fresh one straight away.
        generation += 1;
        asked = false;
        poll();
    }

    /**
     * Stops the watching, dropping its completion and any inquiry in flight.
     */
    void cancel() {
        // Unlike watch, no poll follows, and the settle waiters are left in place.
        done = null;
        generation += 1;
        asked = false;
    }

    /**
     * Runs a completion once the host's side has settled.
     *
     * @param run the completion
     */
    void whenSettled(Runnable run) {
        settledWaiters.add(run);
        poll();
    }

    /**
     * Drives both watches: runs the settle completions once the host's side has
     * settled, and then asks the page about the document's load when a watch
     * is set and no inquiry is in flight.
     */
    void poll() {
        if (!settledWaiters.isEmpty() && hostSettled()) {
            // Copied and cleared before running, so a waiter that calls whenSettled re-enters poll
            // with a fresh list instead of changing the one being run.
            List<Runnable> run = List.copyOf(settledWaiters);
            settledWaiters.clear();
            run.forEach(Runnable::run);
        }
        // Asking waits until the host side is settled, and while an inquiry is out further polls
        // do nothing.
        if (done == null || asked || !hostSettled()) {
            return;
        }
        asked = true;
        // The generation and surface are captured now. The page's reply hops back to the host
        // thread, where answered compares the generation.
        long gen = generation;
        HostedSurface surface = view.surface();
        view.page().whenLoaded(() -> surface.toHost(() -> answered(gen)));
    }

    /**
     * Folds in the page's answer: runs the completion when no newer watch began
     * since the inquiry and the host's side is still settled, otherwise goes back
     * to waiting.
     *
     * @param gen the generation the inquiry was made in
     */
    private void answered(long gen) {
        // A reply from before a later watch or cancel is ignored, and asked stays as the newer
        // state left it.
        if (gen != generation) {
            return;
        }
        asked = false;
        // done is cleared before running, so a watch started inside finish is kept. If the host
        // side is no longer settled, done stays and asked is false, so a later poll asks the page
        // again.
        if (done != null && hostSettled()) {
            Runnable finish = done;
            done = null;
            finish.run();
            return;
        }
    }

    /**
     * What the watch is blocked on, in words, for a diagnosis of a hang.
     *
     * @return the blocker
     */
    String state() {
        return done == null
            ? "no load watch"
            : asked
                ? "waiting for the page's answer"
                : hostSettled() ? "ready to ask the page" : "waiting for the host (pictures, frames or navigation)";
    }

    /**
     * Whether the host's side of the document's load has settled: the view is
     * sized, no navigation is queued, no pictures are loading and its frames
     * have loaded.
     */
    private boolean hostSettled() {
        HostedSurface s = view.surface();
        return view.sized() && !view.navigationQueued() && !s.picturesLoading() && view.framesLoaded();
    }
}
