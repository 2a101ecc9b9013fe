/*
 * Implements Motion.Scrolls. lookup finds the element through the boxes function and dispatches on
 * the spec's kind to scroll, view or named. Every path ends in shaped, which measures the chosen
 * scroller, and any subject, into a Shape together with the current scroll offset on the axis.
 * Named lookup walks outwards, checking the declarations on each box and, at the first
 * timeline-scope that covers the name, searching descendants for one unique declaration. A null
 * result means there is no timeline.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.ScrollTimeline;
import dev.calbevel.armaweave.css.ScrollTimeline.Geo;
import dev.calbevel.armaweave.css.ScrollTimeline.Shape;
import dev.calbevel.armaweave.css.ScrollTimeline.Spec;

import java.util.function.Function;

/**
 * The box tree answering a scroll timeline's questions: finding the scroll
 * container a scroll timeline follows and a view timeline's subject, from
 * the element that names it. The nearest ancestor box that scrolls stands
 * for an element's scroll container.
 */
final class ScrollGeometry implements Motion.Scrolls {

    private final Function<String, Box> boxes;

    ScrollGeometry(Function<String, Box> boxes) {
        this.boxes = boxes;
    }

    @Override
    public ScrollTimeline.Geo lookup(String key, Spec spec) {
        Box self = boxes.apply(key);
        if (self == null || self.style == null) {
            return null;
        }
        return switch (spec.kind()) {
            case SCROLL -> scroll(self, spec.scroller(), spec.axis());
            case VIEW -> view(self, spec.axis(), spec.insetStart(), spec.insetEnd());
            case NAMED -> named(self, spec.name());
            // Any other spec kind gives no timeline.
            default -> null;
        };
    }

    private static boolean scrolls(Box b) {
        // Scrolling on either axis makes the box count as a scroll container.
        return b.style != null && (b.style.scrolls() || b.style.scrollsX());
    }

    /** The nearest ancestor box (or the box itself) that scrolls. */
    private static Box nearest(Box from) {
        for (Box b = from; b != null; b = b.parent) {
            if (scrolls(b)) {
                return b;
            }
        }
        return null;
    }

    private static Geo scroll(Box self, String which, String axis) {
        Box s = switch (which) {
            // The element itself, only if it scrolls.
            case "self" -> scrolls(self) ? self : null;
            case "root" -> {
                // The outermost scrolling ancestor stands for the root.
                Box top = null;
                // Every scrolling ancestor overwrites top, so the outermost one is kept.
                for (Box b = self; b != null; b = b.parent) {
                    if (scrolls(b)) {
                        top = b;
                    }
                }
                yield top;
            }
            // The search starts from the parent, so the element itself is never its own nearest
            // scroller.
            default -> nearest(self.parent);
        };
        return s == null ? null : shaped(s, null, axis, null, null);
    }

    private static Geo view(Box subject, String axis, String is, String ie) {
        Box s = nearest(subject.parent);
        return s == null ? null : shaped(s, subject, axis, is, ie);
    }

    private static Geo shaped(Box scroller, Box subject, String axis, String is, String ie) {
        boolean x = ScrollTimeline.horizontal(axis);
        // The scrollport: the box minus its border, on the timeline's
        // physical axis. The range is never negative.
        float port = x
                ? scroller.w - scroller.border(1) - scroller.border(3)
                : scroller.h - scroller.border(0) - scroller.border(2);
        // For example, contentHeight 900, height 300 and insetY 20 give 900 - 280 = 620.
        float max = Math.max(0f, x
                ? scroller.contentWidth - (scroller.w - scroller.insetX())
                : scroller.contentHeight - (scroller.h - scroller.insetY()));
        // The subject's offset is measured from the scroller's padding-box
        // start.
        float at = 0f;
        float size = 0f;
        if (subject != null) {
            // The scroller is always an ancestor here, since it came from nearest. For example, a
            // subject at y 40 in a child at y 100 of a scroller with a top border of 2 gives 138.
            for (Box b = subject; b != null && b != scroller; b = b.parent) {
                at += x ? b.x : b.y;
            }
            at -= x ? scroller.border(3) : scroller.border(0);
            size = x ? subject.w : subject.h;
        }
        Shape shape = new Shape(scroller.key, x, subject != null,
                max, port, at, size, is, ie);
        // The current scroll offset on the chosen axis goes with the static shape.
        return new Geo(shape, x ? scroller.scrollX : scroller.scrollY);
    }

    /** Resolves a named timeline walking out through its scope. */
    private static Geo named(Box self, String name) {
        for (Box a = self; a != null; a = a.parent) {
            // A declaration on the box itself wins over any scope it sets.
            Geo own = declared(a, name);
            if (own != null) {
                return own;
            }
            // The first scope that names the timeline ends the walk, whatever the search finds.
            if (a.style != null && scoped(a.style.get("timeline-scope", "none"), name)) {
                Geo[] found = {null};
                int n = search(a, name, found);
                // No descendant declares it, or several do: no timeline.
                return n == 1 ? found[0] : null;
            }
        }
        return null;
    }

    /** A depth-first search of the element descendants, keeping the first
     *  definition found. Returns the number of definitions found below. */
    private static int search(Box b, String name, Geo[] found) {
        int n = 0;
        for (Box k : b.kids) {
            // Non-element kids are skipped along with everything below them.
            if (k.kind != Box.Kind.ELEMENT) {
                continue;
            }
            Geo g = declared(k, name);
            // n++ == 0 stores only the first hit; with two declarations n becomes 2, and named
            // rejects the result.
            if (g != null && n++ == 0) {
                found[0] = g;
            }
            // Descendants are counted even when k itself declares the name.
            n += search(k, name, found);
        }
        return n;
    }

    private static boolean scoped(String value, String name) {
        for (String w : CssWords.splitSpacesCommas(value.trim())) {
            // all matches every name.
            if (w.equals("all") || w.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The 0-based position of a name in a comma list, trimmed; -1 if absent. */
    private static int indexOf(String list, String name) {
        String[] parts = list.split(",");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The i-th entry of a comma list, repeating the list as needed. */
    private static String nth(String list, int i) {
        String[] parts = list.split(",");
        // For example, an axis list of "block, inline" at index 2 gives block.
        return parts[i % parts.length].trim();
    }

    private static Geo declared(Box a, String name) {
        if (a.style == null) {
            return null;
        }
        String sn = a.style.get("scroll-timeline-name", "none");
        int i = indexOf(sn, name);
        if (i >= 0) {
            // A scroll timeline declared here follows this box; one on a
            // non-scrolling box gives none.
            return scrolls(a)
                    ? shaped(a, null, nth(a.style.get("scroll-timeline-axis", "block"), i), null, null)
                    : null;
        }
        String vn = a.style.get("view-timeline-name", "none");
        i = indexOf(vn, name);
        if (i < 0) {
            return null;
        }
        Box s = nearest(a.parent);
        if (s == null) {
            return null;
        }
        // A single inset value is used for both the start and the end.
        String[] inset = CssWords.splitSpaces(nth(a.style.get("view-timeline-inset", "auto"), i));
        return shaped(s, a,
                nth(a.style.get("view-timeline-axis", "block"), i),
                inset[0], inset.length > 1 ? inset[1] : inset[0]);
    }
}
