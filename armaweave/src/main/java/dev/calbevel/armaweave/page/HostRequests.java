/*
 * Answers host requests for focus, scrolling and id lookup against the current layout. Each public
 * method first calls pv.actor.check with its own name, and the focus and scroll requests then call
 * builtForHost, which builds any dirty layout and reports whether a root box exists. find searches
 * the layers from the top down, each tree depth-first, and focusById writes the focus and a text
 * input's anchor and caret into the shared input state. elementById reads the live document when
 * there is one, else the parsed tree.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.ViewException;
import dev.calbevel.armaweave.html.Element;

/** Page host requests for {@link PageView}: {@code focusById}, {@code scrollIntoView} and the {@code elementById}/{@code find} lookups. */
final class HostRequests {

    /** Host-side reads need a built layout: build what is dirty, or false when nothing is parsed or the build fails. */
    private boolean builtForHost() {
        // With no parsed content in the bottom layer there is nothing to build.
        if (pv.layers.get(0).parsed == null) return false;
        // Expired items are closed before the dirty build; a ViewException is kept in pv.error and
        // reported only as false.
        try { pv.pipeline.closeExpired(); if (pv.dirty()) pv.pipeline.buildDirty(new long[2]); }
        catch (ViewException e) { pv.error = e; return false; }
        // A built layout means the bottom layer has a root box.
        return pv.layers.get(0).box != null;
    }

    /** Scroll the element with {@code id} into view with the given block/inline alignment. A silent no-op when no layout is built or no such element exists. */
    void scrollIntoView(String id, String block, String inline, boolean smooth, boolean auto) {
        pv.actor.check("PageView.scrollIntoView");
        // The lookup runs only once a layout is built.
        Box b = builtForHost() ? find(id) : null;
        if (b != null) pv.scrolling.scrollIntoView(b, block, inline, smooth, auto);
    }

    /** Move focus to the box whose id is {@code id}, or clear focus for {@code null}. A silent no-op when no layout is built, the id names no box, or the box is
     * not focusable or disabled. {@code selectAll} selects a text input's whole text; otherwise a text input's caret goes to its end. */
    void focusById(String id, boolean selectAll) {
        pv.actor.check("PageView.focusById");
        if (!builtForHost()) return;
        if (id == null) {
            // Clearing focus drops keyboard focus and repaints the previously focused box so its
            // focus drawing goes away.
            Box was = pv.focused(); pv.in.keyboardFocus = false; pv.focusing.setFocus(null); pv.repaint(was);
            return;
        }
        Box b = find(id);
        // Unknown, unfocusable and disabled targets are ignored without error.
        if (b == null || !b.focusable() || b.disabled()) return;
        pv.in.keyboardFocus = true; pv.focusing.setFocus(b.key);
        if (selectAll && b.isTextInput() && !FieldText.noSelect(b)) {
            StringBuilder text = pv.fieldText.draft(b);
            pv.in.anchors.put(b.key, 0); pv.in.carets.put(b.key, text.length());   // anchor 0 .. caret end = the whole text selected
            pv.relayout(b);
        } else {
            // Without selectAll the anchor is removed, collapsing the selection, and the caret
            // goes to the end of inputText rather than of the draft.
            if (b.isTextInput()) { pv.in.anchors.remove(b.key); pv.in.carets.put(b.key, pv.inputText(b).length()); }
            pv.repaint(b);
        }
    }

    /** {@code getElementById}: the live document's element with this {@code id}, or, without a live document, the first match in the parsed tree; {@code null} on a miss. */
    Element elementById(String id) {
        pv.actor.check("PageView.elementById");
        // A live document answers by its own lookup and the parsed tree is not consulted.
        if (pv.liveDoc != null) return pv.liveDoc.getElementById(id);
        PageView.Layer screen = pv.layers.isEmpty() ? null : pv.layers.get(0);
        if (screen == null || screen.parsed == null) return null;    // no model yet
        Element[] found = new Element[1];
        // The walk visits every element, but the null check keeps only the first match.
        screen.parsed.page().root().walk(e -> { if (found[0] == null && id.equals(e.attr("id"))) found[0] = e; });
        return found[0];
    }

    /** Find the box whose style instance has {@code id}, first match in document order. Null when the id is absent. */
    Box find(String id) {
        pv.actor.check("PageView.find");
        // The top layer is searched first, so its boxes shadow same-id boxes in the layers beneath.
        for (int i = pv.layers.size() - 1; i >= 0; i--) {
            Box b = pv.layers.get(i).box;
            Box found = b == null ? null : find(b, id);
            if (found != null) return found;
        }
        return null;
    }
    private static Box find(Box b, String id) {
        // The box is tested before its kids, so a parent shadows a descendant with the same id.
        if (id.equals(b.inst().id)) return b;
        for (Box kid : b.kids) { Box found = find(kid, id); if (found != null) return found; }
        return null;
    }
    /**
     * All layer and layout state is reached through this view.
     */
    private final PageView pv;
    HostRequests(PageView pv) { this.pv = pv; }
}
