/*
 * Holds one resize observer's observations: each is a target element, the box to watch, and the
 * last delivered inline and block sizes. observe, unobserve and disconnect edit that list on the
 * document's thread and notify the owning Rendering. Rendering's resize loop measures each target
 * with entry, picks the watched size with observed, compares it against the last sizes, and parks
 * qualifying entries in pending and active until it delivers them. depth counts ancestors and
 * decides which targets may still fire in later passes of one round.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Notifies of size changes of observed element boxes, measured from layout geometry.
 * <p>
 * Gathered per rendering update: an observation fires when its observed size changed since the
 * last delivery and its target sits deeper than the shallowest target delivered in the previous
 * pass. A changed size skipped because of its depth is reported as the loop-limit error.
 */
public final class ResizeObserver {
    private final Rendering owner;

    /** The box whose size is observed. */
    public enum Box {
        CONTENT_BOX, BORDER_BOX, DEVICE_PIXEL_CONTENT_BOX
    }

    /** A box measurement in logical axes. */
    public record Size(double inlineSize, double blockSize) { }

    /**
     * One observation: the content rect of the target and the sizes of its boxes as {@link Size}.
     */
    public record Entry(Element target, Rect contentRect, Size borderBoxSize, Size contentBoxSize,
            Size devicePixelContentBoxSize) { }

    static final class Observation {
        final Element target;
        final Box box;
        /**
         * Starts at 0, so a target whose observed size is 0×0 fires only once its size changes.
         */
        double lastInline;
        double lastBlock;
        /**
         * The entry measured in the current pass, held from gathering until delivery.
         */
        Entry pending;
        Observation(Element target, Box box) { this.target = target; this.box = box; }
    }

    final List<Observation> observations = new ArrayList<>();
    /**
     * Scratch list for one pass, filled and cleared by Rendering.
     */
    final List<Observation> active = new ArrayList<>();
    /**
     * An opaque slot for the caller; nothing here reads it.
     */
    private Object user;

    ResizeObserver(Rendering owner) { this.owner = owner; }

    public Object user() { return user; }
    public void user(Object user) { this.user = user; }

    /** Start observing; re-observing a target with a different box replaces the observation. */
    public void observe(Element target, Box box) {
        owner.check("ResizeObserver.observe");
        // Matching is by identity. Replacing an observation resets its last sizes to 0, so a
        // nonzero target fires again on the next round.
        observations.removeIf(o -> o.target == target);
        observations.add(new Observation(target, box == null ? Box.CONTENT_BOX : box));
        // Flags geometry so the next round measures the new observation.
        owner.geometryChanged();
    }

    /** Stop observing one target. */
    public void unobserve(Element target) {
        owner.check("ResizeObserver.unobserve");
        // Unlike observe, this does not flag geometry; a removed target is simply no longer
        // measured.
        observations.removeIf(o -> o.target == target);
    }

    /** Stop observing everything (and drop any gathered observation). */
    public void disconnect() {
        owner.check("ResizeObserver.disconnect");
        observations.clear();
        active.clear();
        owner.forget(this);
    }

    /** The observed targets, in observation order. */
    public List<Element> targets() {
        List<Element> out = new ArrayList<>();
        for (Observation o : observations) {
            out.add(o.target);
        }
        return out;
    }

    /** The number of ancestors of the node. */
    static int depth(Node n) {
        int d = 0;
        for (Node p = n.parent(); p != null; p = p.parent()) {
            d++;
        }
        return d;
    }

    /** Build the entry of one observed element from the frame geometry; axes swap for vertical writing. */
    static Entry entry(FrameGeometry g, Element target) {
        FrameGeometry.Sizes s = g.sizes(target);
        // An element without sizes reports Rect.EMPTY and zero sizes, so losing its box counts as
        // a change to 0×0.
        if (s == null) {
            Size zero = new Size(0, 0);
            return new Entry(target, Rect.EMPTY, zero, zero, zero);
        }
        // In vertical writing the inline axis is the height: a border box 100 wide and 40 tall
        // yields Size(40, 100).
        boolean v = s.vertical();
        return new Entry(target, new Rect(s.contentX(), s.contentY(), s.contentWidth(), s.contentHeight()),
                new Size(v ? s.borderHeight() : s.borderWidth(), v ? s.borderWidth() : s.borderHeight()),
                new Size(v ? s.contentHeight() : s.contentWidth(), v ? s.contentWidth() : s.contentHeight()),
                new Size(v ? s.deviceHeight() : s.deviceWidth(), v ? s.deviceWidth() : s.deviceHeight()));
    }

    static Size observed(Entry e, Box box) {
        return switch (box) {
            case CONTENT_BOX -> e.contentBoxSize();
            case BORDER_BOX -> e.borderBoxSize();
            case DEVICE_PIXEL_CONTENT_BOX -> e.devicePixelContentBoxSize();
        };
    }
}
