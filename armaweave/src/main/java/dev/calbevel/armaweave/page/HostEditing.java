/*
 * Edits contentEditable hosts and text fields, keeps their undo history and tracks where their
 * caret is drawn. Each host edit follows the same order: editTarget resolves the host, a
 * cancelable beforeinput fires, the host is resolved again because a listener may have moved focus
 * or the selection, snapHost stores the before-state in pendingBefore/pendingTarget, an Editing
 * call mutates the tree, and edited rebuilds layout, collapses the selection and fires input.
 * recordEdit later pairs the pending snapshot with a fresh one to push an undo entry, and
 * historyStep replays entries through restore. findCaret fills caretPos or caretBox from the DOM
 * selection, editCaret reads them to paint the caret, and lineStep borrows them to measure the
 * caret. While exec is set, no beforeinput fires and no edit counts as typing.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.ClipboardWrite;
import dev.calbevel.armaweave.dom.Document;
import dev.calbevel.armaweave.dom.DomEvents;
import dev.calbevel.armaweave.dom.Editing;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.input.KeyChords;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Editing of contentEditable hosts for {@link PageView}: {@code anchorPoint}/{@code focusPoint}, the {@code editCaret} caret, the {@code beforeinput}/{@code input}
 * events, DOM edit application, the keyboard edit mapping and the undo/redo history. */
final class HostEditing {

    /** Snapshot a text input's value, selection anchor and caret as an undo state. */
    EditHistory.Field fieldState(Box box) {
        // The caret is clamped to the draft length, so a stale caret of 9 on a 5-character draft
        // snapshots as 5.
        int caret = Math.min(pv.fieldText.caretOf(box), pv.fieldText.draft(box).length());
        // A missing anchor means a collapsed selection, so the anchor falls back to the caret; a
        // present anchor is clamped like the caret.
        Integer a = pv.in.anchors.get(box.key);
        return new EditHistory.Field(pv.fieldText.draft(box).toString(), a == null ? caret : Math.min(a, pv.fieldText.draft(box).length()), caret);
    }

    /** The child-index path from {@code host} down to {@code n} (empty = {@code n == host}); {@code null} if the walk reaches a detached node before {@code host}.
     * Lets a selection survive the subtree replacement an Undo does, instead of holding detached node references. */
    private static List<Integer> pathOf(Node host, Node n) {
        // Indices are prepended while walking up, so a node that is child 0 of host child 1 gives
        // [1, 0]; n == host leaves the loop unentered and returns an empty list.
        ArrayList<Integer> out = new ArrayList<>();
        // Reaching a parentless node before host means n is not under host, so the result is null.
        for (Node c = n; c != null && c != host; c = c.parent()) { if (c.parent() == null) return null; out.add(0, c.parent().children().indexOf(c)); }
        return out;
    }

    /** Follow a {@link #pathOf} path from {@code host}; {@code null} if any step falls outside the (rebuilt) tree. */
    private static Node walk(Element host, List<Integer> path) {
        Node n = host;
        // A step through a non-Element or past the child count returns null, so a path taken
        // before an edit cannot index into a reshaped tree.
        for (int i : path) { if (!(n instanceof Element e) || i < 0 || i >= e.children().size()) return null; n = e.children().get(i); }
        return n;
    }

    /** Snapshot an editing host: its serialized markup and, when the selection lies inside it, the selection by child path. */
    EditHistory.Host hostState(Element host) {
        // Paths stay null and offsets 0 unless both selection ends lie inside host; restore then
        // clears the selection.
        List<Integer> ap = null, fp = null; int ao = 0, fo = 0;
        if (pv.domSel != null && Editing.inside(host, pv.domSel.anchorNode()) && Editing.inside(host, pv.domSel.focusNode()))
            { ap = pathOf(host, pv.domSel.anchorNode()); fp = pathOf(host, pv.domSel.focusNode()); ao = pv.domSel.anchorOffset(); fo = pv.domSel.focusOffset(); }
        return new EditHistory.Host(pv.liveDoc.serialize(host, false), ap, ao, fp, fo);
    }

    /** Snapshot the state a field edit is about to change (call BEFORE mutating the text) under {@code box}'s source element; paired with {@link #recordEdit(Element, String)}. */
    void snapField(Box box) { pendingBefore = fieldState(box); pendingTarget = box.source; }

    /** Snapshot a DOM editing host's state (call BEFORE an {@link Editing} mutation); paired with {@link #recordEdit(Element, String)}. */
    void snapHost(Element host) { pendingBefore = hostState(host); pendingTarget = host; }

    /** Record one undo entry from the pending before-state and the current state of {@code target}. Plain text insertion/deletion outside a programmatic edit is
     * flagged as typing. A no-change op (after == before) records nothing. */
    void recordEdit(Element target, String inputType) {
        // A mismatched target returns before the pending fields are cleared, so the snapshot stays
        // pending for its own element.
        if (pendingBefore == null || pendingTarget != target) return;
        // The pending fields are cleared first, so one snapshot produces at most one entry.
        Object before = pendingBefore; pendingBefore = null; pendingTarget = null;
        // The kind of the before-snapshot decides how the after-state is taken; a field whose box
        // has gone records nothing, and its snapshot is already dropped.
        Object after; if (before instanceof EditHistory.Host) { after = hostState(target); }
        else { Box b = pv.boxOf(target); if (b == null) return; after = fieldState(b); }
        if (before.equals(after)) return;
        // Only the three plain insert/delete input types count as typing, and never while exec is
        // set.
        boolean typing = !exec && (inputType.equals("insertText") || inputType.equals("deleteContentBackward") || inputType.equals("deleteContentForward"));
        history.push(new EditHistory.Entry(target, inputType, typing, before, after));
    }

    /** Restore a snapshot onto {@code target}: a field rewrites its draft and caret/selection and fires its input binding; a host re-parses its saved markup and
     * re-points the DOM selection by path. Returns whether it applied. */
    boolean restore(Element target, Object state) {
        if (state instanceof EditHistory.Field f) {
            Box b = pv.boxOf(target); if (b == null || !b.isTextInput()) return false;
            // The draft StringBuilder is rewritten in place rather than replaced.
            StringBuilder text = pv.fieldText.draft(b); text.setLength(0); text.append(f.value());
            pv.in.carets.put(b.key, f.caret());
            // An anchor equal to the caret is stored as no anchor, matching how fieldState reads a
            // missing anchor as the caret.
            if (f.anchor() == f.caret()) pv.in.anchors.remove(b.key); else pv.in.anchors.put(b.key, f.anchor());
            pv.bindings.fireInput(b, b.inst().onInput, f.value());
            pv.relayout(b); return true;
        } else {
            EditHistory.Host h = (EditHistory.Host) state;
            if (pv.liveDoc == null || !Editing.isEditingHost(target)) return false;
            // setInnerHTML replaces the whole subtree, so every old node reference is dead; only
            // the saved child paths can locate the selection again.
            pv.liveDoc.setInnerHTML(target, h.html());
            // Dirty layout is rebuilt before the selection is re-pointed and shown against the new
            // tree.
            if (pv.dirty()) pv.pipeline.buildDirty(new long[2]);
            Node a = h.anchorPath() == null ? null : walk(target, h.anchorPath()), f = h.focusPath() == null ? null : walk(target, h.focusPath());
            // If either path no longer resolves in the rebuilt tree, the selection is cleared
            // rather than half-restored.
            pv.domSel = (a != null && f != null) ? new Document.Selection(a, h.anchorOffset(), f, h.focusOffset()) : null;
            domSelection.showSelection(); domSelection.selectionNotify(); return true;
        }
    }

    /** Undo ({@code redo=false}) or redo ({@code redo=true}) one history entry. A key-triggered step first fires a cancelable {@code beforeinput}; if a listener
     * cancels it nothing changes. Otherwise the entry is restored and an {@code input} is fired. Returns {@code true} when canceled or applied, {@code false}
     * only when there is nothing to undo/redo. */
    boolean historyStep(boolean redo, boolean fromKey) {
        EditHistory.Entry e = redo ? history.peekRedo() : history.peekUndo();
        if (e == null) return false;
        String type = redo ? "historyRedo" : "historyUndo";
        // Only a key-triggered step outside exec fires beforeinput; a canceled event returns true
        // with the history untouched.
        if (fromKey && !exec && fireBeforeInput((Element) e.target, type, null)) return true;
        // The entry is looked up again because a beforeinput listener may have changed the
        // history.
        e = redo ? history.peekRedo() : history.peekUndo();
        if (e == null) return false;
        Element target = (Element) e.target;
        // A pending snapshot is dropped so a later recordEdit cannot pair it with the restored
        // state.
        pendingBefore = null; pendingTarget = null;
        // The history cursor moves even when restore reports it could not apply.
        restore(target, redo ? e.after : e.before);
        if (redo) history.redone(); else history.undone();
        DomEvents ev = pv.input.domEvents();
        if (ev != null) {
            // The follow-up input carries null data and, unlike beforeinput, cannot be canceled.
            Map<String, Object> d = new HashMap<>(); d.put("data", null); d.put("inputType", type); d.put("isComposing", false);
            pv.input.fireDom(ev, "input", target, /* bubbles */ true, /* cancelable */ false, d);
        }
        return true;
    }

    /** The DOM selection's anchor as an editing point. */
    Editing.Point anchorPoint() { return new Editing.Point(pv.domSel.anchorNode(), pv.domSel.anchorOffset()); }
    /** The DOM selection's focus as an editing point. */
    Editing.Point focusPoint() { return new Editing.Point(pv.domSel.focusNode(), pv.domSel.focusOffset()); }
    /** The focused editing host, if the DOM selection lies entirely inside it; otherwise {@code null}. */
    Element editTarget() { domSelection.syncSelection(true);
        // syncSelection(true) runs first so pv.domSel reflects the current selection before the
        // host test.
        Element host = pv.editingHostFocused();
        return (host != null && pv.domSel != null && Editing.inside(host, pv.domSel.anchorNode()) && Editing.inside(host, pv.domSel.focusNode())) ? host : null; }

    /** Commit an {@link Editing} edit: rebuild dirty layout, collapse the selection to the edit caret, and fire the host's {@code input}. The {@code beforeinput}
     * that gates it is fired by the caller before the tree is mutated. */
    void edited(Element host, Editing.Point at, String inputType, String data) {
        if (pv.dirty()) pv.pipeline.buildDirty(new long[2]);
        // Every edit collapses the selection to the point the Editing call returned.
        pv.domSel = new Document.Selection(at.node(), at.offset(), at.node(), at.offset());
        domSelection.showSelection(); domSelection.selectionNotify();
        pv.input.inputEvent(host, inputType, data);
    }

    /**
     * Inserts text at the caret, first deleting a non-collapsed selection so the text replaces it;
     * the beforeinput carries the text as data.
     */
    void editInsert(String s) {
        Element host = editTarget(); if (host == null) return;
        if (beforeInput(host, "insertText", s)) return;
        // The host is resolved again because a beforeinput listener may have moved focus or the
        // selection.
        host = editTarget(); if (host == null) return;
        snapHost(host);
        Editing.Point at = pv.domSel.collapsed() ? anchorPoint() : Editing.delete(pv.liveDoc, host, anchorPoint(), focusPoint());
        // keepsWhiteSpace is handed to Editing as a callback for whitespace handling.
        edited(host, Editing.insert(pv.liveDoc, at, s, pv::keepsWhiteSpace), "insertText", s);
    }

    /**
     * Enter handling: lineBreak picks insertLineBreak, otherwise insertParagraph; a non-collapsed
     * selection is deleted first, as in editInsert.
     */
    void editEnter(boolean lineBreak) {
        Element host = editTarget(); if (host == null) return;
        String type = lineBreak ? "insertLineBreak" : "insertParagraph";
        if (beforeInput(host, type, null)) return;
        host = editTarget(); if (host == null) return;
        snapHost(host);
        Editing.Point at = pv.domSel.collapsed() ? anchorPoint() : Editing.delete(pv.liveDoc, host, anchorPoint(), focusPoint());
        edited(host, lineBreak ? Editing.insertLineBreak(pv.liveDoc, host, at) : Editing.insertParagraph(pv.liveDoc, host, at, pv::keepsWhiteSpace),
                lineBreak ? "insertLineBreak" : "insertParagraph", null);
    }

    /** Cut: fire {@code cut}; unless canceled, write the selection's text to the clipboard and delete it through {@link #editDelete} with inputType
     * {@code deleteByCut}. False when there is no editing host or no non-collapsed selection. */
    boolean editCut() {
        // The host is resolved again for the cut event target, which runs syncSelection once more.
        if (editTarget() == null || pv.domSel == null || pv.domSel.collapsed()) return false;
        // A canceled "cut" leaves the selection and clipboard untouched.
        if (pv.input.fireClipboard("cut", editTarget())) return true;
        // The clipboard is written before the delete, whose own deleteByCut beforeinput can still
        // cancel the deletion.
        pv.out(new ClipboardWrite(pv.selectedText()));
        editDelete(false, "deleteByCut");
        return true;
    }

    /** Backspace/Delete: delete the selection, or the step behind/ahead of a collapsed caret, with inputType {@code deleteContentBackward}/{@code deleteContentForward}.
     * A collapsed caret with nothing to remove is a no-op that fires no {@code beforeinput}. */
    void editDelete(boolean forward) { editDelete(forward, forward ? "deleteContentForward" : "deleteContentBackward"); }
    /** The delete backend with an explicit {@code inputType}. The {@code beforeinput} fires only when something would be deleted, and can cancel it before the tree changes. */
    void editDelete(boolean forward, String type) {
        Element host = editTarget(); if (host == null) return;
        // A collapsed caret whose step goes nowhere, such as Backspace at the host's start,
        // returns before any beforeinput.
        if (pv.domSel.collapsed()) { Editing.Point to = Editing.step(host, anchorPoint(), forward);
            if (to.equals(anchorPoint())) return; }
        if (beforeInput(host, type, null)) return;
        host = editTarget(); if (host == null) return;
        snapHost(host);
        // The step is computed again from the selection as it stands after the listener ran.
        Editing.Point a = anchorPoint(), b = pv.domSel.collapsed() ? Editing.step(host, a, forward) : focusPoint();
        edited(host, Editing.delete(pv.liveDoc, host, a, b), type, null);
    }

    /** Keyboard edit dispatch for the focused editing host: Backspace/Delete, Enter (Shift for a line break), Ctrl+A, and
     * Left/Right/Home/End/Up/Down caret moves (Shift extends). Returns true iff it handled the key. */
    boolean editKey(KeyChords.Action key, boolean shift, boolean ctrl) {
        // With no editing host the key is reported unhandled, so other key handling can take it.
        Element host = editTarget(); if (host == null) return false;
        switch (key) {
            case BACKSPACE, DELETE -> editDelete(key == KeyChords.Action.DELETE);
            case ENTER -> editEnter(shift);
            // Ctrl+A selects the whole host content; selection changes fire no beforeinput.
            case A -> {
                if (!ctrl) return false;
                // Ctrl+A spans the whole host, from a step off offset 0 to a step off the last
                // child offset.
                Editing.Point s = Editing.step(host, new Editing.Point(host, 0), false),
                              e = Editing.step(host, new Editing.Point(host, host.children().size()), true);
                pv.domSel = new Document.Selection(s.node(), s.offset(), e.node(), e.offset());
                domSelection.showSelection(); domSelection.selectionNotify();
            }
            // Caret movement is not an edit: it only collapses/extends the selection, with no beforeinput/input and no DOM mutation.
            case LEFT, RIGHT, HOME, END, UP, DOWN -> {
                Editing.Point f = focusPoint();
                // Left/Right without Shift on a non-collapsed selection collapses to the edge it moves toward.
                if (!shift && !pv.domSel.collapsed() && (key == KeyChords.Action.LEFT || key == KeyChords.Action.RIGHT)) {
                    boolean toEnd = key == KeyChords.Action.RIGHT;
                    Editing.Point a = anchorPoint();
                    // With anchor before focus (compare <= 0), Right keeps the focus and Left
                    // takes the anchor; with anchor after focus the choices swap, so the caret
                    // always lands on the edge in the key's direction.
                    f = (Editing.compare(a, f) <= 0) == toEnd ? f : a;
                } else if (key == KeyChords.Action.LEFT || key == KeyChords.Action.RIGHT) f = Editing.step(host, f, key == KeyChords.Action.RIGHT);
                else if (key == KeyChords.Action.HOME || key == KeyChords.Action.END) { boolean end = key == KeyChords.Action.END;
                    // Home and End move to the start or end of the whole host, not of the current
                    // line.
                    f = Editing.step(host, new Editing.Point(host, end ? host.children().size() : 0), end); }
                else { // UP/DOWN: move one laid-out line
                    Editing.Point moved = lineStep(f, key == KeyChords.Action.DOWN);
                    if (moved == null) return true; // no line to move to: consume the key, keep the caret
                    if (!Editing.inside(host, moved.node())) return true; // outside the host: keep the caret
                    f = moved;
                }
                Editing.Point a = shift ? anchorPoint() : f;     // shift keeps the anchor; a plain move collapses on the focus
                pv.domSel = new Document.Selection(a.node(), a.offset(), f.node(), f.offset());
                domSelection.showSelection(); domSelection.selectionNotify();
            }
            // Other keys fall through unhandled.
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The up/down-arrow line step: hit-tests the page half a line above or one and a half lines below the caret at its column and maps the result back to a DOM point.
     * {@code null} when the caret has no block or position, or the hit maps to no new position. */
    Editing.Point lineStep(Editing.Point p, boolean down) {
        // The caret point is mapped to a text position; a point with no position, or no built root
        // box, gives null.
        PageSelection.Pos pos = domSelection.posOf(p.node(), p.offset());
        PageView.Layer l = pv.layers.get(0);
        if (pos == null || l.box == null) return null;
        Box blk = pageSel.block(l.box, pos.key());
        if (blk == null) return null;
        // editCaret reads caretPos and caretBox, so they are pointed at this position for the
        // measurement and findCaret restores them from the selection afterwards.
        caretPos = pos; caretBox = null; // measure the caret at this position
        // editCaret returns null while the view is unfocused, so an up/down line step also needs
        // view focus.
        float[] c = editCaret(blk);
        findCaret(); // restore the caret state from the selection
        if (c == null) return null;
        // The caret's box-relative x and y are turned into page coordinates by adding the box
        // position and subtracting its scroll. With caret y 20 and height 16, down probes y 44 and
        // up probes y 12, aiming at the middle of the next or previous line.
        float x = PageView.absX(blk) - blk.scrollX + c[0], y = PageView.absY(blk) - blk.scrollY + c[1] + (down ? c[2] * 1.5f : -c[2] * 0.5f);
        PageSelection.Pos to = pageSel.posAt(l.box, x, y, pv.widthOf(l));
        // A hit on the same position counts as no move.
        return (to == null || to.equals(pos)) ? null : domSelection.pointOf(to);
    }

    /**
     * Shared page state: selection, live document, layout layers and input maps are all read and
     * written through it.
     */
    private final PageView pv;
    private final PageSelection pageSel;
    private final DomSelection domSelection;
    HostEditing(PageView pv, PageSelection pageSel, DomSelection domSelection) { this.pv = pv; this.pageSel = pageSel; this.domSelection = domSelection; }
    /**
     * Entries are pushed by recordEdit and walked by historyStep.
     */
    final EditHistory history = new EditHistory();
    /** State snapshotted before a native edit mutates, paired with the element it belongs to; set by {@link #snapField}/{@link #snapHost}, consumed by {@link #recordEdit}. */
    private Object pendingBefore; Element pendingTarget;
    /** True during a programmatic edit: no {@code beforeinput} is fired and edits are not treated as typing. */
    boolean exec;
    /** The caret as a text position, when the collapsed selection maps to one. Mutually exclusive with {@link #caretBox}. */
    PageSelection.Pos caretPos;
    /** Otherwise the key of the nearest non-inline box holding the caret, so {@link #editCaret} draws it at the box's content start. */
    String caretBox;
    /** Locate the caret for a collapsed selection inside the focused editing host. */
    void findCaret() { caretPos = null; caretBox = null;
        // Only a collapsed selection inside the focused editing host gets a caret; anything else
        // leaves both caret fields null.
        Element host = pv.domSel != null && pv.domSel.collapsed() ? pv.editingHostFocused() : null;
        if (host == null || !Editing.inside(host, pv.domSel.anchorNode())) return;
        caretPos = domSelection.posOf(pv.domSel.anchorNode(), pv.domSel.anchorOffset());
        if (caretPos != null && !Editing.inside(host, posNode(caretPos))) caretPos = null; // a position outside the host is not its caret
        // Without a text position, the caret falls back to the box of the anchor element, or of
        // the anchor node's parent when the anchor is not an element.
        if (caretPos == null) { Node n = pv.domSel.anchorNode(); Box b = pv.elements.boxOf(n instanceof Element e ? e : n.parent());
            while (b != null && BoxGeometry.plainInline(b)) b = b.parent; // the nearest non-inline ancestor
            // With no non-inline ancestor found, both caret fields stay null.
            if (b != null) caretBox = b.key; }
    }
    /** The DOM node a text position maps to, or {@code null}. */
    Node posNode(PageSelection.Pos p) { Editing.Point pt = domSelection.pointOf(p); return pt == null ? null : pt.node(); }
    /** The key of the box the caret is in, or {@code null}. */
    String caretKey() { findCaret(); return caretBox != null ? caretBox : caretPos == null ? null : caretPos.key(); }
    /** The editing caret on {@code b} as {@code {x, y, h}}, or {@code null} when the view is unfocused or {@code b} does not hold the caret. */
    float[] editCaret(Box b) {
        if (!pv.in.viewFocused) return null;  // the caret paints only under view focus
        // A box caret sits at the content-left edge, offset down by top padding plus border, one
        // line-height tall.
        if (caretBox != null) return b.key.equals(caretBox) && b.style != null ? new float[]{b.contentLeft(), b.pad(0) + b.border(0), b.style.lineHeight} : null;
        if (caretPos == null || !b.key.equals(caretPos.key())) return null;
        PageSelection.Texts tx = pageSel.texts(b);
        // A caret box with no text fragments draws no caret.
        if (tx.frags().isEmpty()) return null;
        int i = 0;
        for (int j = 0; j < tx.starts().length; j++) if (tx.starts()[j] <= caretPos.off()) i = j;  // the last fragment starting at or before the caret offset
        Box.Frag f = tx.frags().get(i);
        // caretPos.off() is measured across the box's concatenated fragments, so the fragment's
        // start is subtracted to get an in-fragment offset.
        String t = f.text(); int in = Math.max(0, Math.min(caretPos.off() - tx.starts()[i], t.length()));  // clamp the offset into the fragment
        // The caret x offset is the measured width of the fragment text before the caret.
        float w = pv.widthOf(pv.layerOf(b)).apply(t.substring(0, in), f);
        // Right-to-left fragments measure from their right edge: with x 100, width 50 and prefix
        // width 20 the caret is at 120 left-to-right and at 130 right-to-left.
        return new float[]{f.rtl() ? f.x() + f.w() - w : f.x() + w, f.y(), f.h()};
    }

    /** Fire a cancelable, bubbling {@code beforeinput} at {@code target}. Returns true iff a listener canceled it; callers must then leave the DOM and selection untouched. */
    boolean fireBeforeInput(Element target, String inputType, String data) { return beforeInput(target, inputType, data, null); }
    /**
     * Same as fireBeforeInput with no dataTransfer.
     */
    boolean beforeInput(Element host, String inputType, String data) { return beforeInput(host, inputType, data, null); }
    /** Fire the cancelable {@code beforeinput} with an explicit {@code dataTransfer}. Returns false without firing when there is no event dispatcher or during a programmatic edit. */
    boolean beforeInput(Element host, String inputType, String data, String transfer) {
        DomEvents ev = pv.input.domEvents();
        // Returning false here reads as not canceled, so the edit goes ahead without any event.
        if (ev == null || exec) return false;
        Map<String, Object> d = new HashMap<>();
        d.put("dataTransfer", transfer); d.put("data", data);
        d.put("inputType", inputType); d.put("isComposing", false);
        // The result is true iff a listener canceled the event.
        return pv.input.fireDom(ev, "beforeinput", host, true, d);
    }
}
