package dev.calbevel.armaweave.dom;

import java.util.Collection;

/**
 * The platform side of view transitions.
 */
public interface ViewTransitionPort {
    /**
     * Start a transition with the given types; the {@code listener} is
     * notified of its outcomes.
     */
    ViewTransitionRun start(Collection<String> types, ViewTransitionRun.Listener listener);

    /** Skip a run (the run's {@code skip()} forwards here). */
    void skip(ViewTransitionRun run);

    /** The currently active run, or null. */
    ViewTransitionRun active();
}
