/*
 * Defines the hook through which the DOM hands native events to a dispatcher, plus optional
 * notifications whose defaults do nothing or answer true. An Event carries a flat path and
 * matching Steps that mark closed shadow-tree boundaries. composedPath uses those marks to hide
 * nodes inside closed trees deeper than the current target. The short constructor creates steps
 * without marks and with composed true, so composedPath then returns the whole path.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Boundary the DOM uses to dispatch native events.
 */
public interface DomEvents {

    /** A shadow-including step of the event path. */
    record Step(Element node, Element target, boolean rootOfClosedTree,
            boolean slotInClosedTree) {
    }

    /** A constructed, not-yet-dispatched event. */
    record Event(String type, Element target, List<Element> path, boolean bubbles,
            boolean cancelable, Map<String, Object> details, boolean composed,
            List<Step> steps) {

        /**
         * composed defaults to true, and each path element gets an unmarked step.
         */
        public Event(String type, Element target, List<Element> path, boolean bubbles,
                boolean cancelable, Map<String, Object> details) {
            this(type, target, path, bubbles, cancelable, details, true,
                    plain(target, path));
        }

        private static List<Step> plain(Element target, List<Element> path) {
            List<Step> out = new ArrayList<>();
            for (Element e : path) {
                // Every step names the same target and carries no closed-tree flags.
                out.add(new Step(e, target, false, false));
            }
            return out;
        }

        /** The path visible from a node, honoring closed shadow trees. */
        public List<Element> composedPath(Element currentTarget) {
            List<Element> out = new ArrayList<>();
            // Empty when there are no steps or no current target.
            if (steps.isEmpty() || currentTarget == null) return out;
            out.add(currentTarget);
            // Find the current target's closed-tree level, then walk outward
            // keeping only nodes no deeper than it.
            int at = 0, level = 0;
            // Scans from the end down to the current target, counting closed roots minus closed
            // slots to find its depth.
            for (int i = steps.size() - 1; i >= 0; i--) {
                Step s = steps.get(i);
                if (s.rootOfClosedTree()) level++;
                if (s.node() == currentTarget) {
                    at = i;
                    break;
                }
                if (s.slotInClosedTree()) level--;
            }
            int max = level;
            int current = level;
            // Walks each side of the target and keeps a node only when its depth is no greater
            // than the shallowest depth seen so far. With steps [t, closedRoot, host], the current
            // target host yields [host], while t yields [t, closedRoot, host].
            for (int i = at - 1; i >= 0; i--) {
                Step s = steps.get(i);
                if (s.rootOfClosedTree()) current++;
                if (current <= max) out.add(0, s.node());
                if (s.slotInClosedTree() && --current < max) max = current;
            }
            current = level;
            max = level;
            for (int i = at + 1; i < steps.size(); i++) {
                Step s = steps.get(i);
                if (s.slotInClosedTree()) current++;
                if (current <= max) out.add(s.node());
                if (s.rootOfClosedTree() && --current < max) max = current;
            }
            return out;
        }
    }

    /** Dispatches the event. */
    boolean dispatch(Event event);

    /**
     * Whether the host consumes pointer motion at all: motion with no observer
     * anywhere needs no hit testing, no path, no compatibility events.
     */
    default boolean listensToMotion() {
        // Defaults to true, so a dispatcher that does not override it is assumed to observe
        // motion.
        return true;
    }

    /** Whether any user listener exists for the type (lets the caller skip allocating the path). */
    default boolean listens(String type) {
        // Defaulting to true means callers always build the path unless the dispatcher says
        // otherwise.
        return true;
    }

    /** Whether pointer events have any consumer. */
    default boolean listensToPointer() {
        return true;
    }

    /** A selection changed. */
    default void selectionChanged() {
    }

    /** A text control's selection changed. */
    default void textSelectionChanged(Element control) {
    }

    /** Page visibility changed. */
    default void visibilityChanged() {
    }

    /** A fullscreen event of the given type for the target. */
    default void fullscreenEvent(String type, Element target) {
    }
}
