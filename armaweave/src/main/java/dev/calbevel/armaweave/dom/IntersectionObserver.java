/*
 * Public methods first call owner.check and then change the registrations or the queue. The engine
 * calls update once per frame with a geometry snapshot and drains entries through takeQueue. Each
 * Registration keeps its last threshold index and intersecting flag, so update queues only
 * changes. disconnect also removes the observer from its owner through forget, and idle tells the
 * owner when nothing is observed.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The engine-independent {@code IntersectionObserver} core. The engine supplies
 * geometry through a {@link FrameGeometry} snapshot per update; this class
 * computes intersection ratios against the sorted thresholds and queues an
 * {@link Entry} whenever a target's threshold index or intersecting state
 * changes. {@link #observe} performs no measurement itself.
 */
public final class IntersectionObserver {

    /** Construction options; null members take the defaults. */
    public record Options(Element root, String rootMargin, String scrollMargin, double[] thresholds) {
        public Options() {
            this(null, null, null, null);
        }
    }

    /**
     * One intersection observation. {@code intersectionRatio} is resolved
     * against the target's border-box area, or 1/0 for zero-area targets
     * depending on whether they intersect; {@code rootBounds} is null when no
     * root rectangle is available.
     */
    public record Entry(
            double time,
            Rect rootBounds,
            Rect boundingClientRect,
            Rect intersectionRect,
            boolean isIntersecting,
            double intersectionRatio,
            Element target) {
    }

    private static final class Registration {
        final Element target;
        /**
         * The -1 sentinel never equals a computed index, which is at least 0, so the first update
         * for a target always queues an entry.
         */
        int previousIndex = -1;
        boolean previousIntersecting;

        Registration(Element target) {
            this.target = target;
        }
    }

    private final Rendering owner;
    private final Element root; // null = implicit (the viewport)
    private final Margin rootMargin;
    private final Margin scrollMargin;
    private final double[] thresholds;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Entry> queue = new ArrayList<>();
    private Object user;

    IntersectionObserver(Rendering owner, Options o) {
        this.owner = owner;
        this.root = o.root();
        this.rootMargin = Margin.parse(o.rootMargin(), "rootMargin");
        this.scrollMargin = Margin.parse(o.scrollMargin(), "scrollMargin");
        // RangeError for out-of-range thresholds; empty defaults to [0]; the
        // list is stored sorted ascending.
        double[] t = o.thresholds() == null || o.thresholds().length == 0 ? new double[] {0} : o.thresholds().clone();
        for (double d : t) {
            // NaN needs its own test because every comparison with NaN is false, so the range
            // checks alone would let it through.
            if (Double.isNaN(d) || d < 0 || d > 1) {
                throw new IllegalArgumentException("RangeError: threshold " + d + " is not in [0, 1]");
            }
        }
        Arrays.sort(t);
        this.thresholds = t;
    }

    /** Host attach slot. */
    public Object user() {
        return user;
    }

    public void user(Object user) {
        this.user = user;
    }

    public Element root() {
        return root;
    }

    public String rootMargin() {
        return rootMargin.text();
    }

    public String scrollMargin() {
        return scrollMargin.text();
    }

    /** A copy: mutating the result never affects the observer. */
    public double[] thresholds() {
        return thresholds.clone();
    }

    /** Start observing; idempotent. Also notifies the owner that geometry changed. */
    public void observe(Element target) {
        owner.check("IntersectionObserver.observe");
        for (Registration r : registrations) {
            if (r.target == target) {
                return;
            }
        }
        registrations.add(new Registration(target));
        // Geometry is flagged as changed only for a newly added target; a duplicate returns
        // earlier.
        owner.geometryChanged();
    }

    public void unobserve(Element target) {
        owner.check("IntersectionObserver.unobserve");
        registrations.removeIf(r -> r.target == target);
        // Entries already queued for the target are dropped too, so takeRecords never returns
        // them.
        queue.removeIf(e -> e.target() == target);
    }

    public void disconnect() {
        owner.check("IntersectionObserver.disconnect");
        registrations.clear();
        queue.clear();
        // The owner is told to drop this observer after its state is cleared.
        owner.forget(this);
    }

    /** Drain the queue without callback delivery. */
    public List<Entry> takeRecords() {
        owner.check("IntersectionObserver.takeRecords");
        return takeQueue();
    }

    /** Engine-internal: hand back and clear the queued entries. */
    List<Entry> takeQueue() {
        // The immutable copy is taken before the clear, so the returned list is unaffected by
        // later queueing.
        List<Entry> out = List.copyOf(queue);
        queue.clear();
        return out;
    }

    boolean idle() {
        return registrations.isEmpty();
    }

    /**
     * Evaluate every registered target against the frame's geometry snapshot and
     * queue a record for each target whose (threshold index, isIntersecting)
     * pair changed since its last evaluation. The initial index of -1 makes
     * every first observation queue a record.
     */
    void update(FrameGeometry g, double now) {
        if (registrations.isEmpty()) {
            return;
        }
        // A null root rectangle leaves bounds EMPTY, so no target can intersect and entries carry
        // null rootBounds.
        Rect base = root == null ? g.viewportRect() : g.contentRect(root);
        Rect bounds = base == null ? Rect.EMPTY : rootMargin.grow(base);
        // The loop runs over a copy, so it sees the registrations as they were when update began.
        for (Registration r : List.copyOf(registrations)) {
            Rect target = g.borderRect(r.target);
            Rect shown = Rect.EMPTY;
            boolean hit = false;
            if (target != null && base != null) {
                // The engine clips the target up to the root; the result is
                // then intersected with the margin-grown root bounds.
                if (g.inside(root, r.target)) {
                    Rect clipped = g.clipped(r.target, root, target, scrollMargin);
                    // A null clip or disjoint rectangles leave the target not intersecting with an
                    // empty shown rectangle.
                    Rect cut = clipped == null ? null : intersect(clipped, bounds);
                    if (cut != null) {
                        hit = true;
                        shown = cut;
                    }
                }
            }
            if (target == null) {
                target = Rect.EMPTY;
            }
            double area = target.width() * target.height();
            // Zero-area targets resolve: intersecting -> 1, else 0.
            double ratio = area == 0 ? (hit ? 1 : 0) : Math.min(1, (shown.width() * shown.height()) / area);
            // Number of thresholds at or below the ratio.
            int index = 0;
            // With thresholds [0, 0.5, 1], ratio 0.4 gives index 1, and ratio 0 also gives index 1
            // because 0 <= 0. This is why the intersecting flag is compared as well.
            while (index < thresholds.length && thresholds[index] <= ratio) {
                index++;
            }
            // An unchanged index and flag queue nothing, so a steady target stays silent across
            // frames.
            if (index == r.previousIndex && hit == r.previousIntersecting) {
                continue;
            }
            r.previousIndex = index;
            r.previousIntersecting = hit;
            // The target's border rectangle, or EMPTY when it had none, becomes
            // boundingClientRect.
            queue.add(new Entry(
                    now, base == null ? null : bounds, target, shown,
                    hit, ratio, r.target));
        }
    }

    /** Geometric AABB intersection; touching edges still produce a zero-area result. */
    public static Rect intersect(Rect a, Rect b) {
        double l = Math.max(a.left(), b.left());
        double t = Math.max(a.top(), b.top());
        double r = Math.min(a.right(), b.right());
        double bt = Math.min(a.bottom(), b.bottom());
        // Touching edges give r == l, so a(0,0,10,10) and b(10,0,5,5) yield Rect(10,0,0,5) rather
        // than null; only a real gap returns null.
        return r < l || bt < t ? null : new Rect(l, t, r - l, bt - t);
    }
}
