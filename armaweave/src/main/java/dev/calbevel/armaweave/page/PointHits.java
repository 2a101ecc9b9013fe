/*
 * Turns a point in a view into the embedder's hit-test result. at first asks the hosted iframe
 * views for an answer and otherwise builds one here. result runs a single hit test and then
 * derives the link, image and editability from the hit box and its ancestors. Every result carries
 * the edit-command state and the current selection text, even over empty space.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.embed.HitTestResult;
import dev.calbevel.armaweave.html.Element;

/**
 * Pointer intent at a point, split from the hit test: delegated iframe answers, link and image targets, and editable-host classification.
 */
public final class PointHits {
    private PointHits() {}

    /** An answer plus the delegate that owns it — the point in THAT view's space, for the caret. */
    public record Answer(HitTestResult result, PageView frame, float x, float y) {}

    /** Answer the point, descending into delegated iframe views before falling back to this view. */
    static Answer at(PageView pv, float x, float y) {
        // A delegated answer carries the frame's own view and its coordinates; a local one has no
        // frame and keeps the caller's point.
        Answer framed = pv.hosted.frameAt(x, y);
        return framed != null ? framed : new Answer(result(pv, x, y), null, x, y);
    }

    /** The embedder intent at a point: link, image, editability, and the selection's current text. */
    static HitTestResult result(PageView pv, float x, float y) {
        PageView.Hit hit = pv.hits.hitAt(x, y);
        // A blocked hit is treated like empty space, so it reports state only.
        return result(pv, hit.blocked() ? null : hit.box());
    }

    /** The same intent from an already-resolved box (the path's leaf), so the chain stays one hit test. */
    static HitTestResult result(PageView pv, Box box) {
        // State and selection are set before the null check, so even a margin point returns them.
        var b = EditCommands.state(pv, HitTestResult.builder()).selectionText(selection(pv));
        if (box == null) return b.build(); // a point over the margin intends nothing but the state
        Element link = PageLinks.linkOf(box);
        // The href is resolved against the link element's context, and its text content is
        // collapsed for the label.
        if (link != null) b.link(pv.links.resolveIn(box, link, link.attr("href")), Links.collapse(link.textContent()));
        Box picture = elementBox(box);
        // An image URL is reported only when the nearest element box is an image with a non-empty
        // source.
        if (picture != null && picture.isImage() && !picture.imageSrc().isEmpty())
            b.imageUrl(pv.links.resolveIn(picture, picture.source, picture.imageSrc()));
        return b.editable(editable(box)).build();
    }

    /** The nearest box holding element identity — anonymous and generated boxes have none to offer the embedder. */
    private static Box elementBox(Box b) {
        while (b != null && (b.kind != Box.Kind.ELEMENT || b.source == null || b.generated)) b = b.parent;
        return b;
    }

    /** Editing host up the ancestor chain; a text field answers through whether it takes typing. */
    static boolean editable(Box box) {
        for (Box b = box; b != null; b = b.parent) {
            // The nearest text field decides, even when an editing host lies above it.
            if (b.isTextInput()) return EditCommands.takesTyping(b);
            if (b.isEditingHost()) return true;
        }
        return false;
    }

    /** The selected text — a focused field's own selection wins, and a password field yields nothing. */
    static String selection(PageView pv) {
        Box f = pv.focused();
        if (f != null && f.isTextInput()) {
            int[] sel = pv.selection(f);
            // The field's draft is cut at the selection bounds; a password field returns an empty
            // string instead.
            if (sel != null) return "password".equals(f.type()) ? "" : pv.fieldText.draft(f).substring(sel[0], sel[1]);
        }
        // Without a focused field selection, the view's document selection is used.
        return pv.selectedText();
    }
}
