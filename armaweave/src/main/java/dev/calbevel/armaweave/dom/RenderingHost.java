package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Node;

import java.util.List;

/**
 * What a host supplies to drive the rendering loop; every hook is optional and defaults to a no-op.
 */
public interface RenderingHost {
    /** Viewport size changed. */
    default void resize() { }

    /** Elements were scrolled: scroll listeners are called. */
    default void scroll(List<Node> targets) { }

    /**
     * Targets that were scrolled on an earlier update round and have not scrolled since: the
     * {@code scrollend} settle. Runs after {@link #scroll} in the same round.
     */
    default void scrollEnd(List<Node> targets) { }

    /** One requestAnimationFrame batch: pending callbacks get the timestamp. */
    default void animationFrame(double timestamp) { }

    /** Updates animations to the timestamp, before the {@linkplain #animationFrame rAF} batch. */
    default void updateAnimations(double timestamp) { }

    /** Deliver gathered resize observations for one observer. */
    default void deliver(ResizeObserver observer, List<ResizeObserver.Entry> entries) { }

    /** The loop-limit error: a resize change was skipped because of its depth. */
    default void resizeLoopError() { }

    /** Deliver gathered intersection observations for one observer. */
    default void deliver(IntersectionObserver observer, List<IntersectionObserver.Entry> entries) { }

    // ── Lifecycle ──

    /** The page is being swapped out for a navigation. */
    default void pageSwap(NavigationHandoff handoff) { }

    /** The page is being hidden. */
    default void pageHide() { }

    /** The page is being revealed after a navigation. */
    default void pageReveal(NavigationHandoff handoff) { }
}
