/*
 * Turns IME composition events into edits of the focused field's draft text and into DOM
 * composition events. compose routes each event. Any event that is not an end and arrives in a box
 * other than the composing one runs start, which records the box key and, for a text input,
 * deletes the selection and pins the span start at the caret. Updates then replace the span with
 * the preedit, and an end commits the final text. The span lives in the shared InputState as
 * composeFrom and composeLength. composeFrom stays -1 for an editing host, which is edited only on
 * end, through editInsert.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.dom.DomEvents;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.input.InputEvent;

/** IME composition for the focused text field or editing host: tracks the
 *  preedit span in the field's draft text and fires the composition DOM events.
 */
final class Composing {

    private final PageView pv;
    private final InputState in;

    Composing(PageView pv, InputState in) {
        this.pv = pv;
        this.in = in;
    }

    /* A composition is keyed to the box it started in, so an end after focus
       moved is ignored, while an update without a start begins one at the caret. */
    void compose(InputEvent.Composition c) {
        Box box = pv.focused();
        // Focus on anything other than a text field or editing host drops the composition.
        if (box == null || !(box.isTextInput() || box.isEditingHost())) {
            in.composeKey = null;
            return;
        }
        // Only a matching key can end, so an end arriving after focus moved fires nothing.
        if (c.type() != InputEvent.Composition.Type.END && !box.key.equals(in.composeKey)) start(box);
        if (c.type() == InputEvent.Composition.Type.UPDATE) update(c.text(), c.selectionEnd());
        else if (c.type() == InputEvent.Composition.Type.END && box.key.equals(in.composeKey))
            end(c.text());
    }

    private void start(Box box) {
        in.composeKey = box.key;
        in.composeLength = 0;
        // -1 means no span in field text; it stays so for an editing host.
        in.composeFrom = -1;
        if (box.isTextInput()) {
            // A preedit replaces the selection, so delete it now: the first
            // update then starts at the caret.
            pv.ed.snapField(box);
            StringBuilder text = pv.fieldText.draft(box);
            pv.input.deleteSelection(box, text);
            // Clamped so that a caret beyond the draft cannot start the span past its end.
            in.composeFrom = Math.min(pv.fieldText.caretOf(box), text.length());
        }
        fire("compositionstart", box, "");
    }

    private void update(String composed, int caret) {
        Box box = pv.focused();
        if (box == null) return;
        fire("compositionupdate", box, composed);
        // A listener may have moved focus, so check the composing box again.
        box = pv.focused();
        if (box != null && box.key.equals(in.composeKey) && in.composeFrom >= 0 && box.isTextInput())
            replace(box, composed, caret);
    }

    private void end(String committed) {
        Box box = pv.focused();
        // A text field gets the committed text in place of the preedit, with the caret after it.
        // An editing host receives only a non-empty commit.
        if (box != null && in.composeFrom >= 0 && box.isTextInput())
            replace(box, committed, committed.length());
        else if (box != null && box.isEditingHost() && !committed.isEmpty())
            pv.ed.editInsert(committed);
        if (box != null) fire("compositionend", box, committed);
        // Cleared whenever an end is handled, so the next update begins a fresh composition.
        in.composeKey = null;
    }

    /** Replace the last recorded preedit span with {@code composed}, whose caret
     *  sits at {@code caret} within it. */
    private void replace(Box box, String composed, int caret) {
        StringBuilder text = pv.fieldText.draft(box);
        // With composeFrom 4, composeLength 2 and "abc" at caret 3: characters 4 and 5 become
        // "abc", the length becomes 3 and the caret lands at 7.
        int from = Math.min(in.composeFrom, text.length());
        text.replace(from, Math.min(text.length(), from + in.composeLength), composed);
        in.composeLength = composed.length();
        in.carets.put(box.key, from + Math.max(0, Math.min(caret, composed.length())));
        // Dropping the anchor collapses any selection to the new caret.
        in.anchors.remove(box.key);
        Element field = box.source;
        pv.bindings.fireInput(box, box.inst().onInput, text.toString());
        pv.relayout(box);
        pv.input.inputEvent(field, "insertCompositionText", composed);
    }

    private void fire(String type, Box box, String data) {
        DomEvents ev = pv.input.domEvents();
        // Without a DOM event dispatcher or a source element, nothing is fired.
        if (ev == null || box.source == null) return;
        java.util.Map<String, Object> d = new java.util.HashMap<>();
        d.put("data", data);
        pv.input.fireDom(ev, type, box.source, true, false, d);
    }

}
