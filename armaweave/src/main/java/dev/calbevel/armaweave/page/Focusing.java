/*
 * Tracks focus for a PageView through the key in pv.in.focusKey, with focusSource holding the
 * focused box's DOM element. setFocus commits a text field being left, stores the new key,
 * scrolls, narrates and informs the host, then fires the DOM focus chain. focusFixup and viewFocus
 * update state themselves and fire the same chain. moveFocus builds the Tab order from the open
 * layers, and the delegation helpers map presses and hosts to the box that should take focus.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.HostCommand;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.dom.DomEvents;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Focus handling: moving and restoring focus, inert pruning, shadow
 *  delegation, keyboard traversal, and the focus events
 *  (`blur`/`focusout`/`focus`/`focusin`) under a re-entry guard. */
final class Focusing {
    final PageView pv;
    private boolean inFocusEvents;
    /**
     * This element is kept apart from the key so that focusFixup can still fire blur on it after
     * its box is gone.
     */
    private Element focusSource;
    /** When set, traversal past either end hands focus to the host
     *  instead of wrapping. */
    boolean asksHost;

    Focusing(PageView pv) { this.pv = pv; }

    /** The focusable box at or above a hit. */
    static Box focusTarget(Box hit) {
        for (Box b = hit; b != null; b = b.parent) {
            if (b.focusable()) return b;
        }
        return null;
    }

    void setFocus(String key) { setFocus(key, true); }

    void setFocus(String key, boolean scroll) {
        // Passing the same key, including null to null, changes nothing and fires no events.
        if (Objects.equals(key, pv.in.focusKey)) return;
        // leaving a text field commits its value
        var old = pv.focused();
        var oldKey = pv.in.focusKey;
        // The commit must happen before the key changes, because focused() resolves the box from
        // focusKey.
        if (old != null && old.isTextInput()) pv.bindings.commit(old);
        pv.in.focusKey = key;
        var now = pv.focused();
        focusSource = now == null ? null : now.source;
        pv.stateChanged(oldKey, key);
        if (now != null) {
            if (scroll) pv.scrolling.scrollIntoView(now);
            // announce the newly focused box
            pv.out(new HostCommand.Narrate(PageView.describe(now)));
        }
        pv.hostFocused(now);
        focusEvents(old == null ? null : old.source,
            now == null ? null : now.source);
    }

    /** Focus left the document: clear it. */
    void focusLeft() { setFocus(null); }

    /** Drop focus when the focused box is gone, no longer focusable,
     *  or inside an `inert` subtree; fires blur events when the lost
     *  element is still connected. */
    void focusFixup() {
        pv.actor.check("PageView.focusFixup");
        if (pv.in.focusKey == null) return;
        var now = pv.focused();
        boolean ok = now != null && now.focusable();
        for (var b = now; ok && b != null; b = b.parent)
            if (b.attrs.containsKey("inert")) ok = false;
        if (ok) return;
        var old = pv.in.focusKey;
        var lost = focusSource;
        pv.in.focusKey = null;
        focusSource = null;
        pv.stateChanged(old);
        // Blur and focusout fire only when the lost element is still in the live document.
        if (lost != null && pv.liveDoc != null && pv.liveDoc.isConnected(lost))
            focusEvents(lost, null);
    }

    /** Fire the focus event chain for a move from `lost` to
     *  `gained`: blur/focusout then focus/focusin, each with the
     *  other end as relatedTarget. Fires only when DOM events are
     *  wired; the guard keeps handler-triggered moves from nesting. */
    private void focusEvents(Element lost, Element gained) {
        var ev = pv.input.domEvents();
        // lost == gained also covers both being null.
        if (ev == null || inFocusEvents || lost == gained) return;
        // While handlers run, a focus move they trigger changes state, but its events are dropped
        // rather than queued.
        inFocusEvents = true;
        try {
            if (lost != null) {
                pv.input.fireDom(ev, "blur", lost, false, false, related(gained));
                pv.input.fireDom(ev, "focusout", lost, true, false, related(gained));
            }
            if (gained != null) {
                pv.input.fireDom(ev, "focus", gained, false, false, related(lost));
                pv.input.fireDom(ev, "focusin", gained, true, false, related(lost));
            }
        } finally { inFocusEvents = false; }
    }

    private static Map<String, Object> related(Element other) {
        var d = new HashMap<String, Object>();
        // When the other end is null, the map stays empty and no relatedTarget is passed.
        if (other != null) d.put("relatedTarget", other);
        return d;
    }

    /** The view gained or lost focus: the focus key is kept, its state
     *  is refreshed, and focus events fire for the focused element. */
    void viewFocus(boolean on) {
        if (pv.in.viewFocused == on) return;
        pv.in.viewFocused = on;
        if (pv.in.focusKey == null) return;
        pv.stateChanged(pv.in.focusKey);
        var el = focusSource;
        // Gaining view focus fires focus and focusin on the element; losing it fires blur and
        // focusout.
        focusEvents(on ? null : el, on ? el : null);
    }

    /** Advance focus by `step` (+1 Tab, -1 shift-Tab) through the
     *  focusables of the open layers. Past either end focus goes to
     *  the host when asked for, otherwise it wraps. */
    void moveFocus(int step) { moveFocus(step, false); }

    void moveFocus(int step, boolean wrap) {
        pv.in.keyboardFocus = true;
        var order = new ArrayList<Box>();
        // A modal confines traversal to itself and the layers above it;
        // tooltips never join the order.
        var modal = pv.layerStack.topModal();
        // Traversal starts at the modal's index in pv.layers, or at 0 when no modal is open.
        int from = modal == null ? 0 : pv.layers.indexOf(modal);
        for (int i = from; i < pv.layers.size(); i++) {
            var l = pv.layers.get(i);
            if (l.kind == Open.Kind.TOOLTIP) continue;
            collectFocusable(l.box, order);
        }
        int at = -1;
        // If several boxes share the key, the last one wins.
        for (int i = 0; i < order.size(); i++)
            if (order.get(i).key.equals(pv.in.focusKey)) at = i;
        // With no focus, step +1 picks index 0 and step -1 picks the last box. At index 4 of 5,
        // step +1 gives 5, which is out of range.
        int next = at < 0 ? (step > 0 ? 0 : order.size() - 1) : at + step;
        if (order.isEmpty() || next < 0 || next >= order.size()) {
            // Handing off happens only without forced wrap, without a modal, and with asksHost
            // set. Otherwise an empty order stops here.
            if (!wrap && modal == null && asksHost) {
                pv.out(new HostCommand.TakeFocus(step > 0));
                return;
            }
            if (order.isEmpty()) return;
            // floorMod wraps the index: 5 in a list of 5 becomes 0, and -1 becomes 4.
            next = Math.floorMod(next, order.size());
        }
        var target = order.get(next);
        setFocus(target.key);
        // text inputs reached by keyboard get their whole text selected
        if (target.tag.equals("input") && target.isTextInput()
                && !FieldText.noSelect(target)) {
            // Setting the anchor at 0 and the caret at the text length selects the whole value.
            pv.in.anchors.put(target.key, 0);
            pv.in.carets.put(target.key, pv.inputText(target).length());
        }
        pv.stateChanged(pv.in.focusKey);
    }

    private static void collectFocusable(Box box, List<Box> out) {
        // A depth-first walk gives document order. Text boxes and everything under them are left
        // out.
        if (box == null || box.kind == Box.Kind.TEXT) return;
        if (box.focusable()) out.add(box);
        for (var kid : box.kids) collectFocusable(kid, out);
    }

    /** The box that receives focus for a host whose shadow root
     *  delegates focus: the shadow tree's first focusable, or null. */
    Box focusDelegate(Element host) {
        var root = host.shadowRoot();
        return root != null && root.delegatesFocus()
            ? firstFocusable(root) : null;
    }

    private Box firstFocusable(Element parent) {
        for (Node n : parent.children()) {
            if (!(n instanceof Element c)) continue;
            var b = pv.elements.boxOf(c);
            if (b != null && b.focusable()) return b;
            // a nested delegating host answers first, then the subtree
            var d = focusDelegate(c);
            var f = d != null ? d : firstFocusable(c);
            if (f != null) return f;
        }
        return null;
    }

    /** The box a press focuses: the nearest focusable at or above the
     *  hit, or the delegate of the nearest element whose shadow root
     *  delegates focus. */
    Box clickFocus(Box hit) {
        for (var b = hit; b != null; b = b.parent) {
            if (b.focusable()) return b;
            // Only a box for a real element, not a generated one, is checked for shadow
            // delegation.
            if (b.source != null && b.kind == Box.Kind.ELEMENT
                    && !b.generated) {
                var d = focusDelegate(b.source);
                if (d != null) return d;
            }
        }
        return null;
    }
}
