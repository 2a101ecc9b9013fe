/*
 * Coordinates page-mode selection with the paint pipeline. The entry points select, selectAll,
 * clearSelection and copyPageSelection change the PageSelection held by PageView. repaintSelection
 * then marks the affected boxes, sets needRecord and schedules a pass. During recording, painters
 * call pageSelected, findRanges, customRuns and the highlight, part and findStyle lookups, which
 * memoize resolved styles per box in identity maps. pageSelectionBegin must run at the start of
 * each pass, before those queries: it resets the custom highlight index, re-marks boxes when
 * highlights changed, locates the caret and empties every memo, so styles are resolved against the
 * current tree.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.data.ClipboardWrite;
import dev.calbevel.armaweave.dom.DomEvents;
import dev.calbevel.armaweave.html.Element;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Page-mode selection state and painting: drag/select-all selection, find-match
 * ranges, {@code ::selection} / {@code ::highlight(...)} style lookups, the custom
 * {@link HighlightIndex}, and the caret repaint around them. Owned by
 * {@link PageView}; it reaches the shared tree/paint state through its fields.
 */
final class PageSelecting {
    private final PageView pv;
    /** Resolved {@code ::selection} style per box, memoized. */
    final Map<Box, Style> highlights = new IdentityHashMap<>();
    /** Resolved style per (box, highlight pseudo), memoized. */
    final Map<Box, Map<String, Style>> parts = new IdentityHashMap<>();
    /** CSS Custom Highlight API registry. */
    final HighlightIndex customs;
    // Memoized ::search-text styles per box, cleared at the start of each pass.
    private final Map<Box, Style> findStyles = new IdentityHashMap<>();
    /**
     * Kept separate from findStyles so one box can hold both its plain and its :current
     * search-text style in the same pass.
     */
    private final Map<Box, Style> findCurrentStyles = new IdentityHashMap<>();
    /** Set by {@link #highlightsChanged}; the next pass re-marks highlighted boxes. */
    private boolean highlightsDirty;

    PageSelecting(PageView pv) {
        this.pv = pv;
        // Created after pv is assigned, because the index is handed the same view.
        customs = new HighlightIndex(pv);
    }

    /** Drop the memoized highlight styles. */
    void clearHighlights() {
        highlights.clear();
        parts.clear();
    }

    /** Layer the page selection is anchored on; falls back to the first layer when
     *  unset or no longer present. */
    PageView.Layer selectionLayer() {
        // The layer list is checked for the stored layer, so a layer removed since the selection
        // was made falls back to layer 0; get(0) needs at least one layer to exist.
        return pv.selLayer != null && pv.layers.contains(pv.selLayer) ? pv.selLayer : pv.layers.get(0);
    }

    /** Mark for repaint the boxes drawn with the previous band, the currently selected
     *  blocks, the find matches and the caret block, then flag needRecord and schedule. */
    void repaintSelection() {
        Recorder recorder = pv.recorder;
        // Boxes the recorder painted with the old band are re-marked before the list is cleared,
        // so a shrinking selection also repaints boxes that are no longer selected.
        for (Box b : recorder == null ? List.<Box>of() : recorder.selectionDrawn()) b.markPaint();
        if (recorder != null) recorder.selectionDrawn().clear();
        PageView.Layer l = selectionLayer();
        // Selected blocks are only requested when a selection exists and the layer has a root box.
        if (l.box != null && !pv.pageSel.isEmpty()) for (Box b : pv.pageSel.selectedBlocks(l.box)) b.markPaint();
        for (PageFind.Match m : pv.finding.finder.matches()) {
            // Find matches are looked up by key; a match whose key has no box in byKey is skipped.
            Box b = pv.byKey.get(m.key());
            if (b != null) b.markPaint();
        }
        // The caret is painted into the same display list, so its block is re-marked too.
        String caret = pv.ed.caretKey();
        if (caret != null && pv.byKey.get(caret) != null) pv.byKey.get(caret).markPaint();
        // Both the flag and the schedule are set, so the marked boxes are recorded again on the
        // next pass.
        pv.needRecord = true;
        pv.schedule();
    }

    /** Serve a copy: fire a DOM {@code copy} event on the focused element (or the body)
     *  first; if no listener handles it, write the selected text as a
     *  {@link ClipboardWrite}. Returns {@code true} when a DOM listener handled it or
     *  text was written. */
    boolean copyPageSelection(Box focused) {
        DomEvents ev = pv.input.domEvents();
        if (ev != null) {
            // Target order: the focused box's source element, then the document body; with
            // neither, no event fires and the text path runs.
            Element target = focused != null && focused.source != null ? focused.source : pv.liveDoc.body();
            // A true result from fireClipboard returns early, so the default text write is skipped
            // when a listener handled the event.
            if (target != null && pv.input.fireClipboard("copy", target)) return true;
        }
        PageView.Layer l = selectionLayer();
        // A layer without a root box yields empty text, which writes nothing and returns false.
        String text = l.box == null ? "" : pv.pageSel.text(l.box);
        if (!text.isEmpty()) pv.out(new ClipboardWrite(text));
        return !text.isEmpty();
    }
    /** Current page selection as text — `PageView.selectedText()`. */
    String selectedText() { pv.actor.check("PageView.selectedText"); PageView.Layer l = selectionLayer(); return l.box == null ? "" : pv.pageSel.text(l.box); }
    /** `PageView.select(x0, y0, x1, y1)` — select between two points on the first layer → repaint + `getSelection` sync. */
    void select(float x0, float y0, float x1, float y1) {
        pv.actor.check("PageView.select");
        // Always works on the first layer, unlike selectionLayer, and re-anchors selLayer to it.
        PageView.Layer l = pv.layers.get(0);
        if (l.box == null) return;
        // reset drops PageSelection's cached block order and band, and the highlight memos are
        // cleared so ::selection styles are resolved afresh.
        pv.selLayer = l; pv.pageSel.reset(); highlights.clear(); parts.clear();
        // Both points are mapped with the same width function; if either finds no selectable
        // fragment, the selection stays reset and nothing is repainted.
        PageSelection.Pos from = pv.pageSel.posAt(l.box, x0, y0, pv.widthOf(l)), to = pv.pageSel.posAt(l.box, x1, y1, pv.widthOf(l));
        if (from == null || to == null) return;
        pv.pageSel.set(l.box, from, to);
        // After the band is repainted, the DOM selection is synced from the new state.
        repaintSelection(); pv.domSelection.syncSelection(true);
    }
    /** `PageView.selectAll()` — whole page → repaint + `getSelection` sync. */
    void selectAll() {
        pv.actor.check("PageView.selectAll");
        PageView.Layer l = pv.layers.get(0);
        if (l.box == null) return;
        pv.selLayer = l; pv.pageSel.reset(); highlights.clear(); parts.clear();
        // selectAll on a root with no selectable blocks leaves the endpoints as they were, but the
        // repaint and sync still run.
        pv.pageSel.selectAll(l.box); repaintSelection(); pv.domSelection.syncSelection(true);
    }
    /** `PageView.clearSelection()` — drop the selection → repaint + `getSelection` sync. */
    void clearSelection() { pv.actor.check("PageView.clearSelection"); pv.pageSel.clear(); repaintSelection(); pv.domSelection.syncSelection(true); }
    /** The selected character range of {@code b}'s {@code f}, or null; only boxes on
     *  the selection layer can be selected. */
    int[] pageSelected(Box b, Box.Frag f) {
        if (pv.pageSel.isEmpty()) return null;
        // A box on another layer gets no range even when its key falls inside the band, because
        // ranges are resolved against the selection layer's root.
        PageView.Layer l = pv.layerStack.layerOf(b.key);
        return l.box != null && l == selectionLayer() ? pv.pageSel.range(l.box, b, f) : null;
    }

    /** Resolve {@code owner}'s {@code ::selection} style, inheriting from the parent's
     *  resolved one; null without a builder. Memoized per box. */
    Style highlight(Box owner) {
        if (owner == null) return null;
        Style s = highlights.get(owner);
        if (s != null) return s;
        PageView.Layer l = pv.layerStack.layerOf(owner.key);
        if (l.builder == null) return null;
        // The recursion resolves ancestors first and passes the parent's memoized ::selection
        // style as the inheritance base; for body > p > span, a call on span resolves body, then
        // p, then span.
        s = l.builder.highlightStyle(owner, owner.parent == null ? null : highlight(owner.parent),
            "selection");
        highlights.put(owner, s); return s;
    }
    /** Resolve one highlight pseudo against {@code owner}'s style, memoized per
     *  (box, pseudo); null without a builder. */
    Style part(Box owner, String pseudo) {
        if (owner == null) return null;
        // computeIfAbsent creates the inner per-pseudo map even when no builder exists, so the
        // later put into parts.get(owner) always finds a map.
        Style s = parts.computeIfAbsent(owner, k -> new HashMap<>()).get(pseudo);
        if (s != null) return s;
        PageView.Layer l = pv.layerStack.layerOf(owner.key);
        if (l.builder == null) return null;
        // Unlike highlight, the base is the box's own computed style, not an inherited highlight
        // style.
        s = l.builder.highlightStyle(owner, owner.style, pseudo);
        parts.get(owner).put(pseudo, s); return s;
    }
    /** The { start, end } ranges of the current find session within `b`'s `f`;
     *  first layer only. */
    List<int[]> findRanges(Box b, Box.Frag f) {
        // With no active find session the method returns no ranges, before any layer lookup.
        if (!pv.finding.finder.active()) return List.of();
        PageView.Layer l = pv.layerStack.layerOf(b.key);
        return l == pv.layers.get(0) && l.box != null ? pv.finding.finder.ranges(pv.pageSel, b, f) : List.of();
    }
    /** `::search-text` (or `::search-text:current` when {@code current}) style for
     *  {@code owner}, memoized per box, null results included. */
    Style findStyle(Box owner, boolean current) {
        if (owner == null) return null;
        Map<Box, Style> cache = current ? findCurrentStyles : findStyles;
        // containsKey is used so a null style is cached too, and the builder is asked at most once
        // per box and variant per pass.
        if (cache.containsKey(owner)) return cache.get(owner);
        PageView.Layer l = pv.layerStack.layerOf(owner.key);
        // The base style passed is null, so the builder gets no parent or owner style for
        // search-text.
        Style s = l.builder == null ? null : l.builder.highlightStyle(owner, null,
                current ? "search-text:current" : "search-text");
        cache.put(owner, s);
        return s;
    }
    /** Flag the highlights for re-marking and schedule a record. */
    void highlightsChanged() { highlightsDirty = true; pv.needRecord = true; pv.schedule(); }
    /**
     * Clears the dirty flag, then marks boxes painted with the previous highlight state plus every
     * block a custom highlight now covers, so both removed and added highlights repaint.
     */
    private void markHighlights() {
        highlightsDirty = false;
        Recorder recorder = pv.recorder;
        for (Box b : recorder == null ? List.<Box>of() : recorder.selectionDrawn()) b.markPaint();
        if (recorder != null) recorder.selectionDrawn().clear();
        if (customs.any()) for (Box b : customs.coveredBlocks()) b.markPaint();
    }
    /** The custom-highlight runs for `b`'s `all` frags at {@code at}, or null when no
     *  custom highlight is registered. */
    HighlightIndex.Runs customRuns(Box b, List<Box.Frag> all, int at) {
        // A null return lets painters skip custom-highlight work entirely while the registry is
        // empty.
        return customs.any() ? customs.runs(b, all, at) : null;
    }
    /** Per-pass setup before recording: reset the custom highlights, re-mark dirty
     *  highlights, locate the caret, and clear the style memos and selection caches. */
    void pageSelectionBegin() {
        // Custom highlights are reset before markHighlights asks for their covered blocks, and the
        // memos are cleared last so lookups later in this pass resolve against the current tree.
        customs.reset();
        if (highlightsDirty) markHighlights();
        pv.ed.findCaret();
        findStyles.clear();
        findCurrentStyles.clear();
        // reset also trims PageSelection's texts cache once it passes its cap.
        pv.pageSel.reset();
        highlights.clear();
        parts.clear();
    }

}
