/*
 * Queues rendering-related changes as flags and sets, and drains them in one update round. The
 * notifiers (requestFrame, resized, scrolled, geometryChanged and others) record a change and
 * usually run the wake callback installed by page. wants reports whether anything queued justifies
 * a round. update snapshots and clears the flags, then calls the host hooks in a fixed order:
 * resize, scroll, scrollend, media, animations, animation frame, resize observers, intersection
 * observers. Lazy-load targets go through a private intersection observer that is sampled on every
 * round, hosted or not. Resize and intersection observers register here on creation and leave
 * through forget.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * Internal plumbing behind the rendering loop and the observers ({@link ResizeObserver},
 * {@link IntersectionObserver}).
 * <p>
 * Without a {@linkplain #hosted host} only lazy loading and animations are driven; with a host
 * attached (the {@link RenderingHost}) plus the frame geometry, {@link #update update} drives the
 * whole rendering update. A {@link Document} owns one instance.
 */
final class Rendering {
    /**
     * Used for the thread guard, layout flushes and media reevaluation.
     */
    private final Document doc;

    private RenderingHost host;
    /**
     * Null until page is called; while null, lazy sampling and all observer work are skipped.
     */
    private FrameGeometry geometry;
    /**
     * Defaults to a no-op, so notifications before page only set flags.
     */
    private Runnable wake = () -> {};

    // Queued changes for the next update round:
    private boolean raf; // requestAnimationFrame was called
    private boolean resize; // the viewport size changed
    private boolean media; // a media query's result may have changed
    private boolean geom; // scroll/CSS changed: resize observers re-measure
    private boolean cssEvents; // an animation/transition event was queued
    /**
     * Insertion-ordered and duplicate-free: a target scrolled several times between rounds is
     * reported once, in first-scroll order.
     */
    private final Set<Node> scrolled = new LinkedHashSet<>(); // targets that scrolled
    /**
     * Holds the targets scrolled in the previous round; each gets its scrollend in the first round
     * where it does not scroll again.
     */
    private final Set<Node> settling = new LinkedHashSet<>(); // targets with the scrollend pending
    private final List<ResizeObserver> resizeObservers = new ArrayList<>();
    private final List<IntersectionObserver> intersectionObservers = new ArrayList<>();

    Rendering(Document doc) {
        this.doc = doc;
    }

    void page(FrameGeometry geometry, Runnable wake) {
        this.geometry = geometry;
        this.wake = wake;
    }

    /** The attached rendering host, if any. */
    RenderingHost host() {
        return host;
    }

    void host(RenderingHost host) {
        this.host = host;
    }

    /** Whether a host is attached. */
    boolean hosted() {
        return host != null;
    }

    /** Thread guard for the observer API. */
    void check(String site) {
        doc.checkThread(site);
    }

    /**
     * Whether a rendering update is wanted: a pending lazy-load target needing a geometry sample,
     * or, with a host attached, due animations, queued CSS events, frames, resize, media or scroll
     * changes, or changed geometry for observers or focus.
     */
    boolean wants() {
        // Lazy loading runs without a host, so it is checked first. It needs both a geometry
        // change and frame geometry to be worth a sample.
        if (!lazyResume.isEmpty() && geom && geometry != null) {
            return true;
        }
        if (host == null) {
            return false;
        }
        // A geometry change alone wakes nothing unless something reads geometry: an observer, or
        // focus handling in the frame geometry.
        return animationsWait() || cssEvents || raf || resize || media || !scrolled.isEmpty()
                || !settling.isEmpty() || (geom && (!resizeObservers.isEmpty()
                        || !intersectionObservers.isEmpty() || geometry != null && geometry.hasFocus()));
    }

    // ── Document animations ──

    /** Clock for animation deadlines, in nanoseconds. */
    private LongSupplier clock = System::nanoTime;

    // Next animation deadline on the clock's timeline; Long.MAX_VALUE when none is scheduled.
    private long animationsDue = Long.MAX_VALUE;

    /** Replaces the clock. */
    void clock(LongSupplier clock) { this.clock = clock; }

    long clockNanos() { return clock.getAsLong(); }

    /** Sets the next animation deadline; a scheduled one wakes the loop. */
    void animationsDue(long at) {
        // Setting Long.MAX_VALUE clears the deadline without waking the loop.
        animationsDue = at;
        if (at != Long.MAX_VALUE) {
            wake.run();
        }
    }

    /** The next deadline, or {@code Long.MAX_VALUE} when no animation is scheduled. */
    long animationsDue() {
        return animationsDue;
    }

    private boolean animationsWait() {
        // True only once the clock reaches the deadline; with the deadline at 1000 and the clock
        // at 999, this returns false.
        return animationsDue != Long.MAX_VALUE && clock.getAsLong() >= animationsDue;
    }

    /** Any animation mutation wakes a hosted page. */
    void animationsChanged() {
        // Without a host, animation changes do not wake the loop; animations advance only when
        // update is called anyway.
        if (host != null) {
            wake.run();
        }
    }

    /** Queued CSS transitions/animations also justify waking the host. */
    void cssEventsQueued() {
        cssEvents = true;
        // Set even without a host, but wants and update read it only on the hosted path.
        wake.run();
    }

    /** Latch a pending {@code requestAnimationFrame}, then wake. */
    void requestFrame() {
        raf = true;
        wake.run();
    }

    /** Viewport size changed: queues a resize and a geometry re-measure when hosted. */
    void resized() {
        // Without a host a resize queues nothing at all.
        if (host == null) {
            return;
        }
        resize = true;
        geom = true;
    }

    /** A media query's result may have changed; hosted rendering reevaluates on the next update round. */
    void mediaChanged() {
        // Set regardless of the host; only the hosted path of update consumes it.
        media = true;
    }

    /** An element was scrolled: scroll listeners and observer callbacks then scrollend are pending. */
    void scrolled(Node target) {
        // Scrolls are dropped without a host, so no scroll or scrollend is ever owed for them.
        if (host == null) {
            return;
        }
        scrolled.add(target);
        geom = true;
        wake.run();
    }

    /** Scroll, size, style, or observer membership changed geometry. */
    void geometryChanged() {
        geom = true;
    }

    // ── Lazy loading ──

    /** Pre-warm margin beyond each edge of the viewport for lazy loading. */
    private static final String LAZY_MARGIN = "1250px";

    /** The observer behind lazy loading. */
    private IntersectionObserver lazy;

    /** Lazy targets awaiting first intersection, mapped to their deferred load resume. */
    private final Map<Element, Runnable> lazyResume = new IdentityHashMap<>();

    void lazyLoad(Element target, Runnable resume) {
        if (lazy == null) {
            // Created once, on the first lazy target, with the pre-warm margin. It is never added
            // to intersectionObservers, so its entries reach only lazyStep, never the host.
            lazy = new IntersectionObserver(this, new IntersectionObserver.Options(null, LAZY_MARGIN, LAZY_MARGIN, null));
        }
        // Keyed by identity; registering the same element again replaces its earlier resume.
        lazyResume.put(target, resume);
        lazy.observe(target);
        wake.run();
    }

    /** Stops waiting for a lazy target and drops its deferred resume. */
    void lazyCancel(Element target) {
        lazyResume.remove(target);
        if (lazy != null) {
            lazy.unobserve(target);
        }
    }

    /** Whether any lazy target still awaits intersection. */
    boolean lazyPending() {
        return !lazyResume.isEmpty();
    }

    /** Samples the lazy observer and resumes the targets that now intersect. */
    private void lazyStep(double now) {
        // Without frame geometry nothing is sampled and every target stays pending.
        if (geometry == null) {
            return;
        }
        // Layout is flushed so the sample sees current positions.
        doc.flushLayout();
        lazy.update(geometry, now);
        for (IntersectionObserver.Entry e : lazy.takeQueue()) {
            // A target that does not intersect yet keeps its resume and stays observed for later
            // rounds.
            if (!e.isIntersecting()) {
                continue;
            }
            // The resume is removed and the target unobserved before the resume runs. A resume
            // that calls lazyLoad on the same element therefore registers it afresh.
            Runnable resume = lazyResume.remove(e.target());
            lazy.unobserve(e.target());
            // Null when no resume is recorded for the target.
            if (resume != null) {
                resume.run();
            }
        }
    }

    // ── Observer creation and delivery ──

    /** An explicitly {@linkplain ResizeObserver#disconnect() disconnected} resize observer. */
    void forget(ResizeObserver o) { resizeObservers.remove(o); }

    /** An explicitly disconnected intersection observer. */
    void forget(IntersectionObserver o) { intersectionObservers.remove(o); }

    /**
     * Registered so that every hosted round measures it, until disconnect calls forget.
     */
    ResizeObserver resizeObserver() {
        ResizeObserver o = new ResizeObserver(this);
        resizeObservers.add(o);
        return o;
    }

    IntersectionObserver intersectionObserver(IntersectionObserver.Options options) {
        IntersectionObserver o = new IntersectionObserver(this, options);
        intersectionObservers.add(o);
        return o;
    }

    // ── The rendering update ──

    /**
     * Runs one rendering update: samples pending lazy-load targets, then, with a host attached,
     * delivers resize, scroll and scrollend, reevaluates media queries, updates animations, runs the
     * {@code requestAnimationFrame} batch, and delivers {@link ResizeObserver} and
     * {@link IntersectionObserver} observations. Without a host only the lazy step and the
     * animations run.
     */
    void update(double now, Runnable animations) {
        // The lazy step runs before everything else, hosted or not.
        if (!lazyResume.isEmpty()) {
            lazyStep(now);
            // Unhosted, the geometry flag serves only as the lazy trigger, so it is cleared once
            // it has been sampled.
            if (host == null) {
                geom = false;
            }
        }
        if (host == null) {
            animations.run();
            return;
        }
        // Flags are copied and cleared before any host callback runs. A callback that requests a
        // frame, scrolls or resizes then queues work for the next round instead of being dropped
        // or run twice.
        boolean doResize = resize;
        boolean doMedia = media;
        boolean doRaf = raf;
        List<Node> targets = List.copyOf(scrolled);
        cssEvents = false;
        geom = false;
        raf = false;
        media = false;
        resize = false;
        scrolled.clear();
        if (doResize) {
            host.resize();
        }
        // Targets that scrolled in an earlier round but not in this one get their scrollend.
        List<Node> ended = new ArrayList<>(settling);
        ended.removeAll(targets);
        settling.removeAll(ended);
        if (!targets.isEmpty()) {
            host.scroll(targets);
        }
        // Settling now holds exactly this round's scrolled targets, ready for the next round's
        // comparison.
        settling.addAll(targets);
        if (!ended.isEmpty()) {
            host.scrollEnd(ended);
        }
        if (doMedia) {
            doc.reevaluateMedia();
        }
        // Animations update before the animation frame callbacks run.
        host.updateAnimations(now);
        // The caller's animation step runs after the host has updated animations and before the
        // rAF batch.
        animations.run();
        if (doRaf) {
            host.animationFrame(now);
        }
        // Without frame geometry nothing can be measured, so observers are skipped this round.
        if (geometry == null) {
            return;
        }
        // ResizeObserver runs to quiescence inside the update; IntersectionObserver then samples
        // the final layout once, with one delivery per observer that has entries.
        if (!resizeObservers.isEmpty()) {
            // Resize observers run first because their callbacks may change layout, which the
            // intersection sample must then see.
            resizeLoop();
        }
        // Layout is flushed so these steps see the layout left after the resize observer
        // callbacks.
        doc.flushLayout();
        geometry.recordPositionOptions();
        geometry.focusFixup();
        if (!intersectionObservers.isEmpty()) {
            doc.flushLayout();
            // Every observer is sampled before any is delivered, so all entries reflect the same
            // layout. Copies let a callback disconnect observers without disturbing iteration.
            for (IntersectionObserver o : List.copyOf(intersectionObservers)) {
                o.update(geometry, now);
            }
            for (IntersectionObserver o : List.copyOf(intersectionObservers)) {
                List<IntersectionObserver.Entry> entries = o.takeQueue();
                if (!entries.isEmpty()) {
                    host.deliver(o, entries);
                }
            }
        }
    }

    /** Gather observations until quiescence: depth-limited restarts, an error after a skipped change. */
    private void resizeLoop() {
        // The first pass accepts any target with at least one ancestor. A target with no parent
        // has depth 0, so its change always counts as skipped.
        int depth = 0;
        while (true) {
            doc.flushLayout();
            boolean skipped = false;
            List<ResizeObserver> withActive = new ArrayList<>();
            for (ResizeObserver o : List.copyOf(resizeObservers)) {
                o.active.clear();
                for (ResizeObserver.Observation ob : o.observations) {
                    ResizeObserver.Entry e = ResizeObserver.entry(geometry, ob.target);
                    ResizeObserver.Size s = ResizeObserver.observed(e, ob.box);
                    // Exact comparison with the last delivered size. The initial values are 0, so
                    // a target measuring 0×0 does not fire on its first round.
                    if (s.inlineSize() == ob.lastInline && s.blockSize() == ob.lastBlock) {
                        continue;
                    }
                    // Only targets deeper than the shallowest target delivered in the previous
                    // pass may fire.
                    if (ResizeObserver.depth(ob.target) > depth) {
                        ob.pending = e;
                        o.active.add(ob);
                    } else {
                        skipped = true;
                    }
                }
                if (!o.active.isEmpty()) {
                    withActive.add(o);
                }
            }
            // Quiescent when nothing is eligible. If any change was held back by depth, the host
            // gets one loop error, and that change is not delivered this round.
            if (withActive.isEmpty()) {
                if (skipped) {
                    host.resizeLoopError();
                }
                return;
            }
            // Example: delivering targets at depths 3 and 5 sets depth to 3, so the next pass
            // accepts only depth 4 or more. depth strictly grows each pass and is bounded by the
            // tree's depth, so the loop ends.
            int shallowest = Integer.MAX_VALUE;
            for (ResizeObserver o : withActive) {
                List<ResizeObserver.Entry> entries = new ArrayList<>();
                for (ResizeObserver.Observation ob : o.active) {
                    ResizeObserver.Size s = ResizeObserver.observed(ob.pending, ob.box);
                    // Recording the delivered size stops the same size from firing again in the
                    // next pass.
                    ob.lastInline = s.inlineSize();
                    ob.lastBlock = s.blockSize();
                    shallowest = Math.min(shallowest, ResizeObserver.depth(ob.target));
                    entries.add(ob.pending);
                }
                o.active.clear();
                host.deliver(o, entries);
            }
            depth = shallowest;
        }
    }
}
