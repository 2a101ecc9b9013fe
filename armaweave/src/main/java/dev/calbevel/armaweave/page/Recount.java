/*
 * Recomputes counter-driven text in an already built box tree by replaying the builder's counter,
 * quote and marker state in the build's order. `run` starts the counter scopes and walks from the
 * root: `element` opens a scope per element, `kids` and `within` open and close `display:
 * contents` chains, and `generated`, `pseudo` and `markerText` regenerate text from fresh boxes.
 * `take` matches each fresh box against the standing one and queues only the texts that differ.
 * Any shape or order mismatch throws `Refused`, which unwinds the walk before anything is written.
 * Only after a full walk are the queued texts written and their boxes marked for layout.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Content;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * In-place counter recount. Walks a built box tree in BoxBuilder's
 * counting order, regenerating the text of counted markers and
 * ::before/::after boxes, and writes back only the texts that changed.
 *
 * <p>The recount is refused, returning the reason, where a fresh build
 * could differ in shape or order: run-ins, {@code ::details-content},
 * scroll markers, element boxes with no element, reversed counters with
 * no start, {@code display: contents} chains through non-contents boxes,
 * {@code content-visibility: hidden} without style containment,
 * generated boxes out of order, and counted text no longer in its own
 * boxes. Nothing is written when a refusal happens.
 */
final class Recount {
    /**
     * Shared with the builder: the recount drives its counter scopes, counters, quote depth and
     * generated-box helpers exactly as a build would.
     */
    private final BoxBuilder bb;

    /** A refusal; its message is the reason returned by {@link #run}. */
    private static final class Refused extends RuntimeException {
        /**
         * No cause, and neither suppression nor a stack trace, since it only carries the refusal
         * reason out of the walk.
         */
        Refused(String why) { super(why, null, false, false); }
    }

    /** Counted text boxes and their recomputed text, parallel lists:
     * collected in full before anything is written. */
    private final List<Box> boxes = new ArrayList<>();
    /**
     * texts.get(i) is the new text for boxes.get(i).
     */
    private final List<String> texts = new ArrayList<>();

    Recount(BoxBuilder bb) { this.bb = bb; }

    /** Recount {@code root}'s subtree in place: null when the tree was
     * updated (changed boxes marked), else the reason it was refused. */
    String run(Box root) {
        // countShown is restored in finally, on success and on refusal alike.
        long shown = bb.countShown;
        bb.counterScopes.startCounters();
        try {
            element(root);
        } catch (Refused r) {
            // A refusal returns before the write loop, so no box text is touched.
            return r.getMessage();
        } finally {
            // The walk's counting leaves the show count as it was.
            bb.countShown = shown;
        }
        // Only differing texts are written; Objects.equals also covers a standing null text.
        for (int i = 0; i < boxes.size(); i++) {
            Box t = boxes.get(i);
            if (!Objects.equals(t.text, texts.get(i))) {
                t.text = texts.get(i);
                // Changed text needs laying out again.
                LayoutMarks.mark(t);
            }
        }
        return null;
    }

    private void element(Box b) {
        if (b.ranIn) throw new Refused("a run-in");
        if (b.detailsSlot) throw new Refused("::details-content");
        if (b.scrollGroup != null || b.scrollButtons != null)
            throw new Refused("scroll markers");
        if (b.source == null) throw new Refused("an element box with no element");
        if (bb.counterScopes.looksAhead(b))
            throw new Refused("a reversed counter with no start");
        var self = open(b);
        if (b.markerScope != null) bb.generatedBoxes.enterMarker(b.markerScope);
        var within = new ArrayList<Open>();
        within.add(self);
        if (b.style.contentHidden && !b.style.containStyle)
            throw new Refused("content-visibility: hidden");
        kids(b.kids, within);
        // Close whatever display: contents chain the last kid left open.
        while (within.size() > 1) close(within.remove(within.size() - 1));
        // Leaves the marker scope entered above, before the element's own scope closes.
        if (b.markerScope != null) bb.counters.leave();
        close(self);
    }

    /** One open counting scope: the box, its phase — 0 none, 1 marker,
     * 2 ::before, 3 content, 4 ::after — and the quote depth at opening. */
    private record Open(Box box, int[] phase, int quotes) {}

    /** Open one element's counter scope, remembering the quote depth. */
    private Open open(Box b) {
        // The phase sits in a one-element array so callers can advance it in place.
        var o = new Open(b, new int[] { 0 }, bb.quoteDepth);
        bb.counterScopes.enterCounters(b);
        return o;
    }

    /** Close one open scope: the containment barrier first when style is
     * contained, then the scope, then the quote depth restored under
     * style containment. */
    private void close(Open o) {
        // The barrier is lifted before leaving the scope; under style containment, quoteDepth is
        // reset to its value at opening.
        if (o.box.style.containStyle) bb.counters.unbarrier();
        bb.counters.leave();
        if (o.box.style.containStyle) bb.quoteDepth = o.quotes;
    }

    private void kids(List<Box> in, List<Open> within) {
        for (var k : in) {
            // Text counts nothing; anonymous boxes pass their kids through.
            if (k.kind == Box.Kind.TEXT) continue;
            if (k.kind == Box.Kind.ANONYMOUS) {
                kids(k.kids, within);
                continue;
            }
            // May close the previous kid's contents chain and open this kid's; the innermost open
            // scope owns the kid's phase.
            var owner = within(k, within);
            if (k.generated) {
                generated(k, owner.box, owner.phase, within);
                continue;
            }
            // Boxes with no style, or with isNone(), count nothing and are skipped.
            if (k.style == null || k.style.isNone()) continue;
            step(owner.phase, 3);
            element(k);
        }
    }

    /** Walk from the scope element to {@code k} through the contents
     * elements between them, closing whatever the previous kid left
     * open and opening this one's chain down. */
    private Open within(Box k, List<Open> within) {
        // Built outermost first, from the kid's contents parent up to the scope element; any
        // ancestor on the way that is not display: contents refuses.
        var chain = new ArrayList<Box>();
        Box el = within.get(0).box;
        for (Box c = k.contentsParent; c != null && c != el; c = c.parent) {
            if (c.style == null || c.style.display != Display.CONTENTS)
                throw new Refused("display: contents");
            chain.add(0, c);
        }
        // Counts how much of the chain is already open. For within=[el, A, B] and chain=[A, C],
        // same=1, so B is closed and C is opened after stepping A's phase to 3.
        int same = 0;
        while (same < chain.size() && same + 1 < within.size()
                && within.get(same + 1).box == chain.get(same)) same++;
        while (within.size() > same + 1) close(within.remove(within.size() - 1));
        for (int i = same; i < chain.size(); i++) {
            step(within.get(within.size() - 1).phase, 3);
            within.add(open(chain.get(i)));
        }
        return within.get(within.size() - 1);
    }

    /**
     * A generated box: its own ::marker, ::before or ::after is recounted
     * in phase order; scroll machinery, ::details-content and a
     * ::fieldset-content whose legend is not first are refused; any other
     * generated element box has its kids walked.
     */
    private void generated(Box k, Box el, int[] phase, List<Open> within) {
        // Only a box whose key is exactly el.key + "/" + tag is the element's own pseudo; for key
        // "p1", own ::before must be keyed "p1/::before".
        var own = k.key.length() == el.key.length() + 1 + k.tag.length()
                && k.key.equals(el.key + "/" + k.tag) ? k.tag : "";
        switch (own) {
            // The marker is phase 1, ::before phase 2 and ::after phase 4; step refuses them
            // repeated or out of order.
            case "::marker" -> { step(phase, 1); marker(k, el); }
            case "::before" -> { step(phase, 2); pseudo(k, el); }
            case "::after"  -> { step(phase, 4); pseudo(k, el); }
            default -> {
                if (k.tag.startsWith("::scroll") || k.tag.equals("::details-content")
                        || (k.tag.equals("::fieldset-content") && !legendFirst(el)))
                    throw new Refused(k.tag);
                // Other generated element boxes pass their kids through to the same scope;
                // non-element ones are skipped.
                if (k.kind == Box.Kind.ELEMENT)
                    kids(k.kids, within);
            }
        }
    }

    /** Whether a fieldset's leading legend box is its first element child;
     * true when its first box is no real legend. */
    private static boolean legendFirst(Box fieldset) {
        Box first = fieldset.kids.isEmpty() ? null : fieldset.kids.get(0);
        // True when the first box is absent, generated or not a legend, so nothing refuses.
        if (first == null || first.generated || !first.tag.equals("legend")) return true;
        // The legend must be the source's first element child; a source with no element children
        // gives false.
        for (Node n : fieldset.source.children())
            if (n instanceof Element e) return e == first.source;
        return false;
    }

    private static void step(int[] phase, int to) {
        // The phase never moves back, and only phase 3 may repeat. Phase 3 after 3 is fine, but 3
        // after 4, or 2 after 2, is refused.
        if (phase[0] > to || (phase[0] == to && to != 3))
            throw new Refused("generated boxes out of the build's order");
        phase[0] = to;
    }

    /** A ::before/::after box: its leading ::marker first when it is a
     * list item, then its content regenerated and compared with its kids
     * when it shows a count. */
    private void pseudo(Box p, Box el) {
        // enterPseudo opens a scope and reports whether the pseudo is a list item; the leave at
        // the end balances it.
        boolean item = bb.generatedBoxes.enterPseudo(p.style);
        // A leading ::marker kid is taken only for list items.
        Box marker = item && !p.kids.isEmpty() && p.kids.get(0).tag.equals("::marker")
                ? p.kids.get(0) : null;
        if (marker != null) marker(marker, p);
        if (p.showsCount) {
            // The pseudo is rebuilt as a build would: generated, filled from its content property,
            // then normalized.
            Box fresh = bb.generatedBoxes.generated(el, p.tag, p.style);
            bb.generatedBoxes.fill(fresh, Content.parse(BoxBuilder.prop(p.style, "content")), el);
            bb.boxFixup.normalize(fresh);
            // The marker was handled above; compare the rest.
            var own = new ArrayList<Box>(p.kids);
            // The marker is removed from a copy, so p.kids is left unchanged.
            if (marker != null) own.remove(0);
            take(fresh.kids, own);
        }
        bb.counters.leave();
    }

    /** A ::marker box: its text regenerated when it shows a count. */
    private void marker(Box m, Box origin) {
        // Markers that show no count keep their text untouched.
        if (m.showsCount) markerText(m, m, origin);
    }

    /** Regenerate a marker's text — its content, or the marker number when
     * it has none — and compare it with {@code into}'s kids. */
    private void markerText(Box m, Box into, Box origin) {
        Style ps = m.style;
        List<Content.Item> items = Content.parse(BoxBuilder.prop(ps, "content"));
        // With no content, the marker's text is its number, as a single text item.
        if (items == null || items.isEmpty())
            items = List.of(new Content.Item(Content.Kind.TEXT,
                    bb.generatedBoxes.markerNumber(ps), null, null));
        Box fresh = bb.generatedBoxes.generated(origin, "::marker", ps);
        bb.generatedBoxes.fill(fresh, items, origin);
        bb.boxFixup.normalize(fresh);
        // Emphasis is applied as on a freshly built marker, so the shapes compare equal.
        bb.emphasis.emphasize(fresh);
        take(fresh.kids, into.kids);
    }

    /** Walk a freshly generated run against the standing one box for box,
     * recording each text that differs; any difference in shape is
     * refused. */
    private void take(List<Box> fresh, List<Box> standing) {
        // Fresh and standing runs must match in count and kinds at every depth; otherwise the
        // recount is refused.
        if (fresh.size() != standing.size()) throw new Refused("counted text no longer in its own boxes");
        for (int i = 0; i < fresh.size(); i++) {
            Box a = fresh.get(i), b = standing.get(i);
            if (a.kind != b.kind) throw new Refused("counted text no longer in its own boxes");
            if (a.kind == Box.Kind.TEXT) {
                // Only differing texts are queued; the standing box is kept so run can write into
                // it later.
                if (!a.text.equals(b.text)) {
                    boxes.add(b);
                    texts.add(a.text);
                }
            } else take(a.kids, b.kids);
        }
    }
}
