/*
 * Routes host input events (pointer, wheel, key, text, composition and drop) into the page. When a
 * live document exists it fires DOM events there, then runs declarative bindings and the default
 * actions: focus, page and field selection, field editing, scrolling, links, form controls and
 * context menus. onInput is the entry point: handled() flushes buffered state, rebuilds dirty
 * trees and offers the event to hosted frames, then dispatchInput fans it out by type, and
 * anything unhandled goes back to the host through unused(). State that spans events, such as
 * hover, press, carets, anchors, drag keys and the key-suppression flag, lives in the shared
 * InputState and PageView. Every DOM dispatch goes through fireDom, which rebuilds a dirty tree
 * afterwards, so code after a dispatch re-reads boxes and focus instead of trusting references
 * taken before it.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.ViewException;
import dev.calbevel.armaweave.bind.Expr;
import dev.calbevel.armaweave.data.ClipboardWrite;
import dev.calbevel.armaweave.data.HostCommand;
import dev.calbevel.armaweave.dom.Document;
import dev.calbevel.armaweave.dom.DomEvents;
import dev.calbevel.armaweave.dom.Editing;
import dev.calbevel.armaweave.embed.HitTestResult;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.input.InputEvent;
import dev.calbevel.armaweave.input.KeyChords;
import dev.calbevel.armaweave.input.KeyCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds no mutable state of its own beyond the two references; everything that must survive
 * between events is kept in InputState, so the package entry points (onInput, paste, dropText,
 * fieldInsert, recheckHover, checkboxClick) all see the same hover, caret and drag keys.
 */
final class InputDispatch {

    private final PageView pv;
    private final InputState in;

    InputDispatch(PageView pv, InputState in) {
        this.pv = pv;
        this.in = in;
    }

    /** The live document's event fan-out, or null when there is no document. */
    DomEvents domEvents() {
        // A null result is how callers learn to skip DOM events and fall back to their no-document
        // defaults, for example mouseDown activating a control on the press instead of on release.
        return pv.liveDoc == null ? null : pv.liveDoc.events();
    }

    /**
     * The nearest source element of a box: walks the boxes up to the first
     * non-generated box with a source and returns it, or null when there is
     * none.
     */
    static Element elementOf(Box b) {
        // A generated box is skipped even when it has a source, so a hit on it resolves to the
        // first real ancestor's element.
        for (; b != null; b = b.parent) {
            if (b.source != null && !b.generated) return b.source;
        }
        return null;
    }

    /**
     * Dispatches a bubbling DOM event and, when a handler changed the model,
     * rebuilds so the tree reflects the mutation before input continues.
     * Returns whether a cancelable event was cancelled.
     */
    boolean fireDom(DomEvents ev, String type, Element target, boolean cancelable, Map<String, Object> details) {
        // Bubbling is the default; only callers that need a non-bubbling event use the
        // six-argument form.
        return fireDom(ev, type, target, true, cancelable, details);
    }

    /** {@link #fireDom(DomEvents, String, Element, boolean, Map)} with explicit bubbling. */
    boolean fireDom(DomEvents ev, String type, Element target, boolean bubbles, boolean cancelable, Map<String, Object> details) {
        // The details map is handed to the event as is, so listeners can write values back into
        // it; fireClipboard relies on that to receive clipboardText.
        boolean cancelled = ev.dispatch(pv.liveDoc.event(type, target, bubbles, cancelable, details));
        // Rebuilding right after dispatch means the next statement in any caller already sees the
        // boxes a handler's mutation produced; the two-element array is scratch space whose
        // contents are ignored here.
        if (pv.dirty()) pv.pipeline.buildDirty(new long[2]);
        // A non-cancelable event is always reported as not cancelled, even if a listener called
        // preventDefault.
        return cancelled && cancelable;
    }

    /**
     * A clipboard event on {@code target}: when a listener cancels it and
     * set {@code clipboardText}, that string is written to the host
     * clipboard. Returns whether the event was cancelled.
     */
    boolean fireClipboard(String type, Element target) {
        DomEvents ev = domEvents();
        // With no document, no events or no target nothing fires and false comes back, so the
        // caller performs its own default copy or cut.
        if (ev == null || target == null || pv.liveDoc == null) return false;
        Map<String, Object> d = new HashMap<>();
        // An uncancelled event returns false here, telling the caller to do the default clipboard
        // write itself.
        if (!fireDom(ev, type, target, true, d)) return false;
        // A cancelled event with no text, or with empty text, writes nothing but still returns
        // true, so the caller also skips its default write and the clipboard stays as it was.
        if (d.get("clipboardText") instanceof String t && !t.isEmpty()) {
            pv.out(new ClipboardWrite(t));
        }
        return true;
    }

    // ---- Keyboard --------------------------------------------------------

    /**
     * A routed key event: fires the DOM keyboard events, then runs the
     * default actions of a key down unless keydown or keypress was
     * cancelled. Returns whether the key was handled.
     */
    private boolean key(InputEvent.Key k, String clip) {
        // Key ups pass through here too, so keyup reaches the DOM before the early return below.
        keystroke(k);
        // Key ups, and key downs whose keydown or keypress was cancelled, stop here and count as
        // handled, so they are never handed back to the host as unused.
        if (!k.down() || in.keySuppressed) return true;
        // Media controls on the focused box get the key before any other default action.
        if (pv.mediaControls.key(pv.focused(), k.key())) return true;
        // clip is non-null only when the host supplied clipboard text with this key event; a paste
        // chord without it falls through to the actions below.
        if (clip != null && KeyChords.pastes(k)) {
            paste(clip);
            return true;
        }
        // Menu-opening shortcut: context menu for the focus.
        if (KeyChords.opensMenu(k)) return keyMenu();
        KeyChords.Action action = KeyChords.action(k);
        // An action keyPressed reports as unhandled continues down to the overlay, scrolling and
        // typing checks.
        if (action != null && keyPressed(action, k.shift(), k.ctrl())) return true;
        // An unhandled Escape is still consumed while an overlay holds Escape.
        if (action == KeyChords.Action.ESCAPE && pv.layerStack.escapeHolder() != null) {
            return true;
        }
        // Keyboard scrolling.
        if (pv.keyScroll.press(pv.focused(), action, k)) return true;
        // A printable key is handled when the focus takes typing.
        Box f = pv.focused();
        // Returning false for anything else sends the key down back to the host as
        // HostCommand.Unused; a printable key is kept only when the following Text event will
        // actually be inserted.
        return KeyChords.printable(k) && f != null
            && ((f.isTextInput() && EditCommands.takesTyping(f)) || f.isEditingHost());
    }

    /**
     * Fires the keyboard events for one key. A fresh keydown clears
     * {@link InputState#keySuppressed}; cancelling keydown or keypress sets
     * it, the trailing text event's surrogate for {@code preventDefault()}.
     * {@code keypress} is dispatched only for printable keys and Enter.
     */
    private void keystroke(InputEvent.Key ks) {
        if (ks.down()) in.keySuppressed = false;     // a fresh keydown re-arms the text route
        DomEvents ev = domEvents();
        if (ev == null) return;
        Box fb = pv.focused();
        // Without a focused box that has a source element, key events go to the document body;
        // with no body, no keyboard event fires at all.
        Element target = (fb != null && fb.source != null) ? fb.source : pv.liveDoc.body();
        if (target == null) return;
        // The legacy code is stored under both keyCode and which for keydown and keyup; the
        // keypress step overwrites both with the character code in the same map.
        int keyCode = KeyCodes.legacyKeyCode(ks.key());
        Map<String, Object> d = new HashMap<>();
        d.put("key", ks.key());
        d.put("code", ks.code());
        d.put("keyCode", keyCode);
        d.put("which", keyCode);
        d.put("shiftKey", ks.shift());
        d.put("ctrlKey", ks.ctrl());
        d.put("altKey", ks.alt());
        d.put("metaKey", ks.meta());
        d.put("repeat", ks.repeat());
        d.put("location", ks.location());
        // isComposing is true while an IME composition key is recorded, so listeners can ignore
        // keys that belong to a composition.
        d.put("isComposing", in.composeKey != null);
        if (!ks.down()) {
            // A keyup is dispatched as cancelable, but its outcome is ignored and never changes
            // keySuppressed.
            fireDom(ev, "keyup", target, true, d);
            return;
        }
        if (fireDom(ev, "keydown", target, true, d)) {
            in.keySuppressed = true;                 // preventDefault → no text delivery
            return;
        }
        // keypress only for printable keys and Enter.
        boolean character = KeyChords.printable(ks) || ks.key().equals("Enter");
        if (!character) return;
        // Enter maps to 13; any other printable key uses the first code point of its key string,
        // so "a" sets charCode, keyCode and which all to 97.
        int ch = ks.key().equals("Enter") ? 13 : ks.key().codePointAt(0);
        d.put("charCode", ch);
        d.put("keyCode", ch);
        d.put("which", ch);
        // Re-target to wherever focus moved in the keydown — keypress
        // goes to whatever is focused at that moment, which a
        // keydown-handler focus() call may have changed.
        Box now = pv.focused();
        Element at = (now != null && now.source != null) ? now.source : pv.liveDoc.body();
        // A cancelled keypress suppresses the coming text the same way a cancelled keydown does.
        if (at != null && fireDom(ev, "keypress", at, true, d)) in.keySuppressed = true;
    }

    /**
     * Pointer and mouse event details for a point and button, with the
     * current button and modifier state.
     */
    Map<String, Object> pointerDetails(float x, float y, int button) {
        // Coordinates are reported as given, in the page's own space, widened to double.
        Map<String, Object> d = new HashMap<>();
        d.put("clientX", (double) x);
        d.put("clientY", (double) y);
        d.put("button", button);
        // buttons is the bitmask from the most recent pointer event, which dispatchInput stores
        // before any handler runs.
        d.put("buttons", in.buttons);
        d.put("shiftKey", in.shift());
        d.put("ctrlKey", in.ctrl());
        // In this modifier bitmask, bit 4 is read as Alt and bit 8 as Meta, while shift and ctrl
        // come from InputState's own accessors.
        d.put("altKey", (in.modifiers & InputEvent.ALT) != 0);
        d.put("metaKey", (in.modifiers & InputEvent.META) != 0);
        // Only a mouse is routed: a single primary pointer.
        d.put("pointerType", "mouse");
        d.put("pointerId", PointerMoves.POINTER_ID);
        // Pressure is 0.5 while any button is held and 0 otherwise, since a mouse reports no real
        // pressure.
        d.put("pressure", in.buttons != 0 ? 0.5 : 0.0);
        return d;
    }

    /**
     * Fires pointer{@code kind} and, unless the pointer moves hold the
     * mouse events back, mouse{@code kind} at the retargeted element, after
     * settling pointer capture and syncing the hover to {@code el}. Returns
     * whether either was cancelled.
     */
    private boolean fireMouse(DomEvents ev, String kind, Element el, float x, float y, int button) {
        PointerMoves moves = pv.pointerMoves;
        boolean down = kind.equals("down");
        // Capture is settled and the hover synced before retargeting, so retarget sees the capture
        // and hover state for this point.
        moves.settleCapture(ev, el, x, y, true);
        moves.syncTo(el, x, y);
        Element at = moves.retarget(el);
        Map<String, Object> d = pointerDetails(x, y, button);
        // The same details map serves the pointer event and the following mouse event, so both
        // report identical coordinates and modifiers.
        boolean cancelled = fireDom(ev, "pointer" + kind, at, true, d);
        // Only a press reports its pointerdown outcome to PointerMoves, and it does so before the
        // held-back check below is made.
        if (down) moves.pointerDown(cancelled);
        if (moves.mouseHeldBack()) {
            return cancelled;
        }
        // Unless held back, the mouse event fires even when the pointer event was cancelled; the
        // result is true when either one was cancelled.
        return fireDom(ev, "mouse" + kind, at, true, d) || cancelled;
    }

    /**
     * The nearest inclusive ancestor shared by both elements, or null when
     * they share none.
     */
    private static Element commonAncestor(Element a, Element b) {
        // Each ancestor of a is checked against the whole ancestor chain of b. For siblings a and
        // b under p, x = a matches nothing, then x = p matches when y reaches p.
        for (Element x = a; x != null; x = x.parent()) {
            for (Element y = b; y != null; y = y.parent()) {
                if (x == y) return x;
            }
        }
        return null;
    }

    /**
     * Fires the click on {@code target}: a plain, enabled checkbox or radio
     * toggles around the event, anything else gets a cancelable click.
     * A click that survives follows the enclosing link and, when
     * {@code activate}, runs the form activation.
     */
    private void domClick(DomEvents ev, Element target, float x, float y, boolean activate) {
        // The rebuild makes boxOf resolve the target against the current tree before the click is
        // judged.
        if (pv.dirty()) pv.pipeline.buildDirty(new long[2]);
        Box tb = pv.elements.boxOf(target);
        if (tb == null) return;
        // The early toggle applies only to an activating click (a primary press whose click was
        // left pending) on a plain, enabled checkbox or radio; any other control gets the ordinary
        // click below.
        boolean pre = activate && tb.isCheckbox() && Bindings.plain(tb) && !tb.disabled();
        boolean cancelled;
        if (pre) {
            // The toggle lands before the event, so listeners see the new
            // state; a preventDefault rolls it back.
            in.toggledEl = target;
            cancelled = checkboxClick(ev, tb, pointerDetails(x, y, 0));
        } else {
            cancelled = fireDom(ev, "click", target, true, pointerDetails(x, y, 0));
        }
        try {
            // Returning from inside the try still runs the finally, so toggledEl never outlives
            // this call.
            if (cancelled) return;
            tb = pv.elements.boxOf(target);  // the click may have re-rendered
            if (tb == null) return;
            Element link = PageLinks.linkOf(tb);
            // The ctrl state is passed on, letting the link follower vary how the link opens.
            if (link != null) pv.links.follow(link, tb, in.ctrl());
            // Form activation runs after any link follow, and only when the press marked the click
            // as activating.
            if (activate) pv.forms.activate(tb);
        } finally {
            in.toggledEl = null;
        }
    }

    /**
     * A checkbox/radio click: the toggle lands, then the cancelable click
     * fires; a surviving click fires {@code input} and {@code change}, a
     * cancelled one restores the whole group. Returns whether the click was
     * cancelled.
     */
    boolean checkboxClick(DomEvents ev, Box cb, Map<String, Object> details) {
        Element el = cb.source;
        boolean radio = "radio".equals(cb.type());
        // A checkbox is treated as a one-element group, so the same snapshot and restore code
        // serves both kinds.
        List<Element> group = radio ? pv.controls.radioGroup(el) : List.of(el);
        boolean[] before = new boolean[group.size()];
        // The whole group's prior states are captured before the write, so a cancelled click can
        // restore every member, not just this one.
        for (int i = 0; i < before.length; i++) before[i] = pv.controls.checked(group.get(i));
        boolean was = pv.controls.checked(el);
        // Clicking an already checked radio changes nothing (radio and was are both true), while a
        // checkbox always flips.
        boolean changes = !radio || !was;
        // The new state is written before the click fires, so listeners read the toggled value.
        if (changes) pv.forms.writePlain(cb, !was);
        boolean cancelled = fireDom(ev, "click", el, true, details);
        if (cancelled) {
            if (changes) {
                // All previously unchecked members are cleared before the previously checked ones
                // are set, so the last writes are always the original checked states.
                for (int i = 0; i < before.length; i++) {
                    if (!before[i]) pv.controls.setChecked(group.get(i), false);
                }
                for (int i = 0; i < before.length; i++) {
                    if (before[i]) pv.controls.setChecked(group.get(i), true);
                }
                // The restored group is reported in one call, so dependent state updates once for
                // the whole rollback.
                pv.forms.controlsChanged(group, true);
            }
            return true;
        }
        if (changes) {
            // input and change fire bubbling and non-cancelable, with an immutable empty details
            // map, and only when the state actually changed.
            fireDom(ev, "input", el, false, Map.of());
            fireDom(ev, "change", el, false, Map.of());
        }
        return false;
    }

    /**
     * The input entry point: an event the page does not handle goes back
     * to the host.
     */
    void onInput(InputEvent event, String clip, float topX, float topY) {
        // The actor check runs before any input state is touched.
        pv.actor.check("PageView.input");
        if (handled(event, clip, topX, topY)) return;
        // Anything handled() declines, including input that arrives before a page is loaded, goes
        // back to the host.
        unused(event, topX, topY);
    }

    private boolean handled(InputEvent event, String clip, float topX, float topY) {
        // Layer 0 is the page layer; without a parsed page every event goes back to the host.
        if (pv.layers.get(0).parsed == null) return false;          // no page loaded
        // Deliver any updates the previous input left buffered.
        pv.scrollStates.flush();
        pv.viewports.flush();
        pv.snapshots.flush();
        try {
            // A ViewException from closing or rebuilding is stored on the page and the event is
            // declined rather than dispatched against a stale tree.
            pv.pipeline.closeExpired();
            if (pv.dirty()) pv.pipeline.buildDirty(new long[2]);
        } catch (ViewException e) {
            pv.error = e;
            return false;
        }
        if (pv.layers.get(0).box == null) return false;      // page failed to realize
        // Hosted frames get the event first.
        if (!pv.hosted.hostedFrames.isEmpty()) {
            // A frame that consumes the event ends the dispatch here, so the page itself never
            // sees it.
            if (pv.hosted.toFrame(event, clip, topX, topY)) return true;
        }
        // Snapshot the focused field so changes made during dispatch can be
        // detected afterwards.
        Box was = pv.focused();
        // Only a focused text input is snapshotted; otherwise the snapshot is cleared, so
        // fieldMoved never compares against an earlier field.
        pv.fieldText.fieldSnap = (was != null && was.isTextInput()) ? pv.fieldText.fieldSnapOf(was) : null;
        try {
            // The finally below still runs after this return, so the selection and field sync
            // always follow dispatch.
            return dispatchInput(event, clip);
        } finally {
            // Selection and field state sync even when dispatch throws.
            pv.domSelection.syncSelection(true);
            pv.fieldText.fieldMoved();
        }
    }

    /**
     * Hands an event the page did not handle back to the host: context
     * menus for a secondary press or the menu key, unused key downs and
     * wheels.
     */
    private void unused(InputEvent event, float topX, float topY) {
        // unused() also runs when handled() declined before the page realized, so every page
        // lookup here is guarded by this flag.
        boolean page = pv.layers.get(0).box != null;
        // A secondary press the page left unhandled asks the host for a context menu at host
        // coordinates, with the page's hit test when a page exists.
        if (event instanceof InputEvent.Pointer p && p.type() == InputEvent.Pointer.Type.DOWN && p.button() == 2) {
            pv.out(new HostCommand.ContextMenu(topX, topY,
                page ? PointHits.result(pv, p.x(), p.y()) : HitTestResult.NONE));
        } else if (event instanceof InputEvent.Key k && KeyChords.opensMenu(k)) {
            Box f = page ? pv.focused() : null;
            float[] at = menuPoint(f);
            // NaN host offsets count as 0, so the menu point stays page-relative; with NaN offsets
            // and a focused box centred at (50, 20), the menu opens at (50, 20).
            float ox = Float.isNaN(topX) ? 0 : topX;
            float oy = Float.isNaN(topY) ? 0 : topY;
            pv.out(new HostCommand.ContextMenu(ox + at[0], oy + at[1],
                page ? PointHits.result(pv, f) : HitTestResult.NONE));
        } else if (event instanceof InputEvent.Key k && k.down()) {
            // Only unhandled key downs are returned; key ups, text and compositions are dropped
            // here.
            pv.out(new HostCommand.Unused(k));
        } else if (event instanceof InputEvent.Wheel w) {
            // The wheel goes back in host coordinates.
            pv.out(new HostCommand.Unused(w.at(topX, topY)));
        }
    }

    /**
     * Routes one input event to the pointer, wheel, key, text, composition
     * and drop handlers. Returns whether the event was handled.
     */
    private boolean dispatchInput(InputEvent event, String clip) {
        // Activation is recorded before the event is routed, so handlers running for this same
        // press or key already see the user gesture.
        if (activates(event)) {
            // A user gesture: sticky activation, and the media gate opens
            // before the event posts.
            pv.userActivated();
            if (pv.liveDoc != null) pv.liveDoc.media().activate();
        }
        // Modifier state is taken from every event that carries it, before routing, so
        // pointerDetails and the binding variables see current modifiers.
        if (event instanceof InputEvent.Modified m) in.modifiers = m.modifiers();
        if (event instanceof InputEvent.Pointer p) {
            // buttons is stored before the handlers run, so the DOM details for this event report
            // it.
            in.buttons = p.buttons();
            if (InputTrace.ON) InputTrace.pointer(p);
            switch (p.type()) {
                // Moves, releases and leaves always end up reporting the event as handled.
                case MOVE -> mouseMove(p.x(), p.y());
                // While a drag owns the pointer, a further press is swallowed without reaching
                // mouseDown.
                case DOWN -> { return pv.dragging.owns() || mouseDown(p.x(), p.y(), p.button()); }
                case UP -> mouseUp(p.x(), p.y(), p.button());
                case LEAVE -> mouseExit();
                default -> { }
            }
        } else if (event instanceof InputEvent.Wheel w) {
            return mouseWheel(w.x(), w.y(), w.notchesX(), w.notchesY());
        } else if (event instanceof InputEvent.Key k) {
            // A drag that owns the pointer takes keys as well, for example to cancel itself.
            if (pv.dragging.owns()) { pv.dragging.key(k); return true; }
            return key(k, clip);
        } else if (event instanceof InputEvent.Text t) {
            // preventDefault on the key event cancels the text's default
            // action too (keySuppressed): the text inserts nothing
            if (in.keySuppressed) return true;
            String text = t.text();
            // Characters are typed one at a time, so a supplementary character reaches keyTyped as
            // two surrogate chars.
            for (int i = 0; i < text.length(); i++) keyTyped(text.charAt(i));
        } else if (event instanceof InputEvent.Composition c) {
            pv.composing.compose(c);
        } else if (event instanceof InputEvent.Drop d) {
            // A drop without a live document is ignored but still counts as handled.
            if (pv.liveDoc != null) pv.dragging.external(d.x(), d.y(), d.text());
        }
        return true;
    }

    /**
     * The events that count as user activation: a pointer press, or a key
     * down other than a modifier or Escape.
     */
    private static boolean activates(InputEvent event) {
        // Only a press activates; moves, releases and wheels never do.
        if (event instanceof InputEvent.Pointer p) return p.type() == InputEvent.Pointer.Type.DOWN;
        if (event instanceof InputEvent.Key k && k.down()) {
            String key = k.key();
            // Bare modifier keys and Escape are excluded, so they neither grant sticky activation
            // nor open the media gate.
            return !key.equals("Shift") && !key.equals("Control") && !key.equals("Alt")
                && !key.equals("Meta") && !key.equals("Escape");
        }
        return false;
    }

    /**
     * Fires a coordinate-relative pointer binding: {@code $x}/{@code $y}
     * from the box's top-left, the button, modifiers, the wheel delta and
     * the box size.
     */
    private boolean pointer(Box b, Expr.Call call, float x, float y, int button, float delta) {
        // A box without this binding fires nothing, and false is returned.
        if (call == null) return false;
        // $x and $y are relative to the box's absolute top-left; with the box at absX 100 and the
        // pointer at x 130, $x is 30.
        pv.bindings.fire(b, call, null, Map.of(
            "$x", (double)(x - PageView.absX(b)), "$y", (double)(y - PageView.absY(b)),
            "$button", button, "$shift", in.shift(), "$ctrl", in.ctrl(),
            "$delta", (double) delta,
            // The box size, for normalizing the point.
            "$width", (double) b.w, "$height", (double) b.h));
        return true;
    }

    /**
     * The nearest box carrying a mouse-down (or wheel) binding, unless a
     * box that claims the press first comes between — clickable, a field,
     * focusable or draggable — or, for the wheel, a scroll container.
     */
    private static Box pointerTarget(Box from, boolean wheel) {
        // The walk goes from the hit box up through its ancestors and stops at the first box with
        // the binding or the first box that blocks it.
        for (Box b = from; b != null; b = b.parent) {
            // The binding is checked before the blockers, so a box that both has the binding and
            // is, for example, focusable still takes the press.
            if (wheel ? b.inst().onWheel != null : b.inst().onMouseDown != null) return b;
            boolean field = b.tag.equals("input") || b.tag.equals("select") || b.tag.equals("textarea");
            // For the wheel, only a scroll container in either direction blocks the search; for a
            // press, click or double-click bindings, form fields, tabindex or draggable attributes
            // block it.
            if (wheel ? b.style.scrolls() || b.style.scrollsX()
                      : b.inst().onClick != null || b.inst().onDblClick != null || field
                          || b.attrs.containsKey("tabindex") || b.attrs.containsKey("draggable")) return null;
        }
        return null;
    }

    /**
     * The interactions that can own the pointer stream; hold() chooses one, and heldMove routes
     * moves by it, except that RESIZE and DRAG are served outside heldMove.
     */
    private enum Hold {
        NONE, RESIZE,
        CAPTURE,
        RANGE, MEDIA, SCROLLBAR, SCROLLBAR_X, SELECTION, TEXT, DRAG
    }

    /** The interaction currently holding the pointer stream, in priority order. */
    private Hold hold() {
        // The checks run in priority order and only the first active one is returned, so for
        // example an active resize hides any capture or range drag.
        if (pv.resizing.resizeKey != null) return Hold.RESIZE;
        if (in.pointerKey != null) return Hold.CAPTURE;
        if (in.rangeKey != null) return Hold.RANGE;
        if (pv.mediaControls.dragging()) return Hold.MEDIA;
        if (in.scrollDragKey != null) return Hold.SCROLLBAR;
        if (in.scrollDragKeyX != null) return Hold.SCROLLBAR_X;
        // A selection drag holds the pointer only while its selection layer still has a box to map
        // points into.
        if (in.selDragging && pv.selLayer != null && pv.selLayer.box != null) return Hold.SELECTION;
        if (in.textDragKey != null) return Hold.TEXT;
        if (pv.dragging.owns()) return Hold.DRAG;
        return Hold.NONE;
    }

    private void mouseMove(float x, float y) {
        // The stored point lets recheckHover re-resolve hover later without a new event.
        in.mouseX = x;
        in.mouseY = y;
        // A resize consumes moves completely: no pointer events, no hover change.
        if (hold() == Hold.RESIZE) { pv.resizing.dragResize(x, y); return; }
        // Pointer-move events fire first; when they changed the page the hit
        // is tested again below.
        PageView.Hit tested = null;
        // Pointer-move DOM events fire only when no scrollbar drag or page drag is running or
        // about to start, and PointerMoves is tracking.
        if (in.scrollDragKey == null && in.scrollDragKeyX == null && !pv.dragging.owns() && !pv.dragging.startsAt(x, y)
                && pv.pointerMoves.tracking()) {
            tested = pv.hits.hitAt(x, y);
            // moved() returns true when the handlers changed the page; the earlier hit is then
            // dropped and tested again below.
            if (pv.pointerMoves.moved(tested, x, y)) tested = null;
        }
        // A held interaction or an active drag consumes the move, so hover stays frozen during
        // drags.
        if (heldMove(hold(), x, y) || pv.dragging.move(x, y)) return;
        // The hit from the pointer-move step is reused when it is still valid, which saves a
        // second hit test.
        hoverAt(tested != null ? tested : pv.hits.hitAt(x, y), x, y, "move");
    }

    private boolean heldMove(Hold hold, float x, float y) {
        // A capturing binding receives its move binding with button 0 and a zero delta.
        switch (hold) {
            case CAPTURE -> {
                Box b = pv.byKey.get(in.pointerKey);
                if (b != null) pointer(b, b.inst().onMouseMove, x, y, 0, 0);
            }
            case RANGE -> {
                Box range = pv.byKey.get(in.rangeKey);
                if (range != null) dragRange(range, x, false);
            }
            case MEDIA -> pv.mediaControls.drag(x, false);
            case SCROLLBAR -> {
                Box b = pv.byKey.get(in.scrollDragKey);
                // The vertical scrollbar follows y and the horizontal one below follows x.
                if (b != null) pv.scrolling.dragScrollbar(b, y);
            }
            case SCROLLBAR_X -> {
                Box b = pv.byKey.get(in.scrollDragKeyX);
                if (b != null) pv.scrolling.dragScrollbarAcross(b, x);
            }
            case SELECTION -> dragSelection(x, y);
            case TEXT -> dragText(x, y);
            // NONE, RESIZE and DRAG return false, leaving them to the resize check and
            // dragging.move in mouseMove.
            default -> { return false; }
        }
        return true;
    }

    /**
     * Selection drag: extend the head to the point's position in the
     * selection layer's current tree; a moved head repaints.
     */
    private void dragSelection(float x, float y) {
        // The point is mapped through the box recorded at press time (selMapKey), so transformed
        // content is hit-tested in its own layout space.
        float[] lp = layoutPoint(pv.selMapKey, x, y);
        PageSelection.Pos p = pv.pageSel.posAt(pv.selLayer.box, lp[0], lp[1], pv.widthOf(pv.selLayer));
        // An unchanged head skips the reset and repaint.
        if (p != null && !p.equals(pv.pageSel.focus)) {
            // The anchor from the press stays fixed and only the head moves.
            pv.pageSel.set(pv.selLayer.box, pv.pageSel.anchor, p);
            pv.selecting.repaintSelection();
        }
    }

    /** Drag-extends the field selection; double/triple presses extend by unit. */
    private void dragText(float x, float y) {
        Box field = pv.byKey.get(in.textDragKey);
        if (field == null) return;
        // The caret is resolved in the field's own text, whatever box the pointer is currently
        // over.
        int at = pv.fieldText.caretAtPoint(field, x, y);
        // A plain drag moves only the caret, leaving the anchor set at press time.
        if (in.textDragUnit == 1) {
            in.carets.put(field.key, at);
        } else {
            // Word or line drags keep the original unit selected. If the original word is [10,
            // 15), dragging onto [3, 7) gives anchor 15 and caret 3, while dragging onto [20, 25)
            // gives anchor 10 and caret 25.
            int[] r = fieldUnit(field, pv.inputText(field), in.textDragUnit, at);
            boolean before = r[0] < in.textDragFrom;
            in.anchors.put(field.key, before ? in.textDragTo : in.textDragFrom);
            in.carets.put(field.key, before ? r[0] : Math.max(r[1], in.textDragTo));
        }
        pv.repaint(field);
    }

    /**
     * Re-resolves the hover at the stored pointer position, for content
     * that moved under a still pointer. Skipped while the pointer is
     * outside the page or a drag holds it. True when anything changed.
     */
    boolean recheckHover() {
        float x = in.mouseX, y = in.mouseY;
        // mouseExit stores -1, so a negative x means the pointer is outside the page and no hold
        // lookup is needed.
        Hold hold = x < 0 ? Hold.NONE : hold();
        if (x < 0 || hold != Hold.NONE) {
            if (InputTrace.ON) InputTrace.skipped(x < 0
                ? "pointer out of the page" : "held by " + hold);
            return false;
        }
        var hit = pv.hits.hitAt(x, y);
        // A blocked hit syncs to no element, so the page under a blocking layer gets leave events
        // instead of enters.
        boolean ran = pv.pointerMoves.syncTo(hit.blocked() ? null : elementOf(hit.box()), x, y);
        if (ran) hit = pv.hits.hitAt(x, y);   // handlers may have moved the boxes
        // The result is true when either the hovered box changed or pointer handlers ran, since
        // both may need a repaint.
        return hoverAt(hit, x, y, "recheck") || ran;
    }

    /**
     * Moves the hover to the hit box: fires the enter/leave bindings,
     * restyles, updates the hovered link and restarts the tooltip. True
     * when the hovered box changed.
     */
    private boolean hoverAt(PageView.Hit hit, float x, float y, String cause) {
        // A blocking layer hides the page from media controls.
        pv.mediaControls.pointer(hit.blocked() ? null : hit.box(), x, y);
        // A null key means nothing is hovered.
        String key = hit.box() == null ? null : hit.box().key;
        // Drag feedback is updated on every call, before the unchanged check, so an active drag
        // tracks the pointer even over the same box.
        pv.dragging.over(hit);
        // An unchanged hovered box skips bindings, restyle, link and tooltip work entirely.
        if (Objects.equals(key, in.hoverKey)) return false;
        var old = in.hoverKey;
        if (InputTrace.ON) InputTrace.hover(old, key, cause);
        // Enter and leave bindings run while hoverKey still holds the old key; the restyle
        // afterwards sees the new key.
        hoverEvents(old, key);
        in.hoverKey = key;
        in.hoverSince = System.nanoTime();
        // The open tooltip closes before the change is applied and maybeTooltip may open one for
        // the new box, so a tooltip never belongs to a box the pointer has left.
        pv.layerStack.closeTooltip();
        hoverMoved(old, key);
        pv.links.hoverLinkMoved(hit.blocked() ? null : hit.box());
        pv.layerStack.maybeTooltip();
        return true;
    }

    private void mouseExit() {
        // -1 marks the pointer as outside the page.
        in.mouseY = in.mouseX = -1;
        // A drag that owns the pointer is told about the leave instead, and hover is left
        // unchanged until the drag ends.
        if (pv.dragging.owns()) { pv.dragging.leave(); return; }
        pv.pointerMoves.left();
        pv.mediaControls.pointer(null, 0, 0);
        pv.layerStack.closeTooltip();
        // Leave bindings and the restyle run only when something was hovered; a second leave does
        // nothing more.
        if (in.hoverKey != null) {
            String old = in.hoverKey;
            if (InputTrace.ON) InputTrace.hover(old, null, "leave");
            hoverEvents(old, null);
            in.hoverKey = null;
            hoverMoved(old, null);
            pv.links.hoverLinkMoved(null);
        }
    }

    /**
     * Restyles the built layers owning either hover key; schedules a frame
     * when any restyle was marked.
     */
    private void hoverMoved(String old, String now) {
        boolean marked = false;
        for (var l : pv.layers) {
            // Layers still being built, layers without a tree, and layers owning neither key are
            // skipped.
            if (l.build || l.box == null || !(l.owns(old) || l.owns(now))) continue;
            l.builder.marks.stateChanged(pv, l, old, now);
            // Any layer marking a restyle is enough to schedule one frame for all of them.
            marked |= RestyleStep.marked(l);
        }
        if (marked) pv.schedule();
    }

    /**
     * Mouse enter/leave bindings: leave fires on the boxes of the old chain
     * that are not in the new one, then enter on the boxes of the new chain
     * that are not in the old one, each walk deepest first.
     */
    private void hoverEvents(String from, String to) {
        // Both chains run from the box itself up to the root.
        List<Box> left = chain(from);
        List<Box> entered = chain(to);
        for (Box b : left) {
            // Membership is by key, not identity. Moving from a child to its sibling fires leave
            // on the child and enter on the sibling only, because the shared parent is in both
            // chains.
            if (b.inst().onMouseLeave != null && !containsKey(entered, b.key)) {
                pv.bindings.fire(b, b.inst().onMouseLeave, null);
            }
        }
        for (Box b : entered) {
            if (b.inst().onMouseEnter != null && !containsKey(left, b.key)) {
                pv.bindings.fire(b, b.inst().onMouseEnter, null);
            }
        }
    }

    /** The box for {@code key} and its ancestors, deepest first. */
    private List<Box> chain(String key) {
        List<Box> out = new ArrayList<>();
        // A null or unknown key yields an empty chain, so hovering from or to nothing fires only
        // one side.
        for (Box b = key == null ? null : pv.byKey.get(key); b != null; b = b.parent) {
            out.add(b);
        }
        return out;
    }

    private static boolean containsKey(List<Box> boxes, String key) {
        // Box keys are compared with equals, so a null key passed in simply never matches.
        for (Box b : boxes) if (b.key.equals(key)) return true;
        return false;
    }

    /**
     * A pointer press. {@code button} is 0 primary, 1 auxiliary, 2
     * secondary. Returns whether the press was handled.
     */
    private boolean mouseDown(float x, float y, int button) {
        in.mouseX = x;
        in.mouseY = y;
        pv.layerStack.closeTooltip(); // the click dismisses the open hint.
        pv.forms.closeInvalid();  // and any validation bubble still in hand.
        // Press-scoped link and auxclick state is reset first, so a press that returns early
        // leaves nothing for the release to act on.
        in.pressedLink = null;
        in.auxKey = null;
        PageView.Hit hit = pv.hits.hitAt(x, y);
        pv.popovers.lightDismiss(hit);  // a press outside closes light-dismiss popovers
        // A blocked hit falls on the page behind a blocking layer; the press is always consumed,
        // and the layer closes only when it is set to close on an outside press.
        if (hit.blocked()) {
            if (hit.layer().closeOnOutside) {
                pv.popovers.dismiss(hit.layer());
            }
            return true;
        }
        // A primary press on a resize handle starts a resize and nothing else.
        if (button == 0 && pv.resizing.startResize(x, y)) return true;
        // A primary press outside the page selection clears it; a press
        // inside it may start dragging it.
        boolean inNone = hit.box() != null && hit.box().style != null
                && hit.box().style.selectNone;
        // Only a primary press can start dragging an existing selection.
        boolean onSelection = button == 0 && !inNone && pv.dragging.onSelection(hit, x, y);
        if (button == 0 && !pv.pageSel.isEmpty() && !inNone && !onSelection) {
            pv.pageSel.clear();
            pv.selecting.repaintSelection();
        }
        Box target = hit.box();
        // A press ends keyboard focus modality.
        if (in.keyboardFocus) {
            in.keyboardFocus = false;
            pv.stateChanged(in.focusKey);
        }
        if (target == null) {
            // A secondary press still fires contextmenu.
            pv.focusing.setFocus(null);
            // A press on empty space clears focus. Non-secondary presses are handled; a secondary
            // press reports handled only when a contextmenu was cancelled, otherwise the host
            // shows its menu.
            return button != 2 || secondaryPress(domEvents(), null, x, y, false);
        }
        // A primary press that grabs a scrollbar in either direction ends the press before any DOM
        // event or focus change.
        if (button == 0 && (pv.scrolling.grabScrollbar(target, x, y)
                || pv.scrolling.grabScrollbarAcross(target, x, y))) return true;
        if (button == 0 || button == 1) {
            in.pressedLink = PageLinks.linkOf(target);   // middle-click follows links too
            // The pressed button is stored so the release follows the link only with the same
            // button.
            in.pressedButton = button;
        }
        if (button != 0) {
            // Remember the nearest auxclick binding for the release.
            for (Box b = target; b != null; b = b.parent) {
                if (b.inst().onAuxClick != null) {
                    in.auxKey = b.key;
                    in.auxButton = button;
                    break;
                }
            }
        }
        // These are reset before the DOM step, so a press that never reaches the DOM cannot
        // trigger a click on release.
        in.downElement = null;
        in.clickPending = false;
        DomEvents ev = domEvents();
        if (ev != null) {
            // A cancelled pointerdown/mousedown ends the press here.
            Element el = elementOf(target);
            in.downElement = el;
            // A cancelled pointerdown or mousedown skips focus, selection and bindings; a
            // secondary press still offers the context menu, without moving focus.
            if (el != null && fireMouse(ev, "down", el, x, y, button)) {
                return button != 2 || secondaryPress(ev, target, x, y, false);
            }
            // Handlers may have re-rendered, so the box under the point is looked up again and the
            // stale target dropped.
            hit = pv.hits.hitAt(x, y);              // re-tested: handlers may have re-rendered
            target = hit.box();
            if (target == null) {
                pv.focusing.setFocus(null);
                return button != 2 || secondaryPress(ev, null, x, y, false);
            }
        }
        // A pointer binding takes the press without focus and captures the
        // moves and the release.
        Box pointerBox = pointerTarget(target, false);
        if (pointerBox != null) {
            pv.focusing.setFocus(null);
            in.pointerKey = pointerBox.key;
            // With pointerKey set, later moves and the release go to this box's bindings until
            // mouseUp clears it.
            pointer(pointerBox, pointerBox.inst().onMouseDown, x, y, button, 0);
            return true;
        }
        // Only an unbound secondary press reaches the context menu with click focus.
        if (button == 2) return secondaryPress(ev, target, x, y, true);
        if (button != 0) return true;       // middle press: anything else unbound
        // A second press on the same box within 400ms is a double click; a
        // third press starts fresh.
        long now = System.nanoTime();
        // The window is 400 ms measured in nanoseconds. Presses on the same box at 0 and 0.3 s
        // form a double click; the key is then cleared, so a third press at 0.5 s starts over.
        boolean dbl = target.key.equals(in.lastClickKey)
            && now - in.lastClickTime < PageView.DOUBLE_CLICK_NANOS;
        in.lastClickKey = dbl ? null : target.key;
        in.lastClickTime = now;
        if (dbl) {
            for (Box b = target; b != null; b = b.parent) {
                if (b.inst().onDblClick != null) {
                    // Only a box with a double-click binding consumes the double press; without
                    // one the second press continues as an ordinary press.
                    pv.bindings.fire(b, b.inst().onDblClick, b.values.get("value"));
                    return true;
                }
            }
        }
        // A press in an open select menu picks the nearest option with a
        // data-value.
        if (hit.layer().selectKey != null) {
            Box option = target;
            while (option != null && !option.attrs.containsKey("data-value")) option = option.parent;
            if (option != null && !option.disabled()) {
                Box select = pv.byKey.get(hit.layer().selectKey);
                var value = option.attrs.get("data-value");
                pv.layerStack.close(hit.layer());
                pv.out(new HostCommand.Activated(hit.layer().id, option.key, option.tag));
                // onChange fires only when the picked value differs from the select's current
                // value attribute; the menu layer closes first in every case.
                if (select != null && !value.equals(select.attrs.get("value"))) {
                    pv.bindings.fireInput(select, select.inst().onChange, value);
                }
            }
            return true;
        }
        // clickFocus may return null, and setFocus then clears focus, so a press on non-focusable
        // content blurs the current field.
        Box focusable = pv.focusing.clickFocus(target);
        pv.focusing.setFocus(focusable == null ? null : focusable.key, false);
        // :active tracks this press.
        var old = in.activeKey;
        in.activeKey = target.key;
        // Both the old and new active keys are restyled, so :active moves in one step.
        pv.stateChanged(old, in.activeKey);
        if (focusable != null && focusable.isTextInput()) {
            // Double/triple presses select the word/line under the pointer;
            // single presses collapse there and may begin a caret drag.
            int at = pv.fieldText.caretAtPoint(focusable, x, y);
            // The press counter is shared with page selection, so a quick press in a field after
            // one on text can count as a repeat.
            int clicks = pressCount(x, y);
            in.textDragUnit = 1;
            in.carets.put(focusable.key, at);
            // Fields that disallow selection get a collapsed caret and no anchor, even on double
            // or triple presses.
            if (FieldText.noSelect(focusable)) {
                in.anchors.remove(focusable.key);
            } else if (clicks > 1) {
                int[] r = fieldUnit(focusable, pv.inputText(focusable), clicks, at);
                in.anchors.put(focusable.key, r[0]);
                in.carets.put(focusable.key, r[1]);
                in.textDragUnit = clicks;
                in.textDragFrom = r[0];
                in.textDragTo = r[1];
                pv.repaint(focusable);
            } else {
                in.anchors.put(focusable.key, at);
            }
            // textDragKey is set for every field press, so the moves that follow extend the field
            // selection through heldMove.
            in.textDragKey = focusable.key;
            return true;
        }
        pv.dragging.press(target, focusable, onSelection, x, y);
        // Outside fields (and inside editing hosts) the press starts a page
        // selection unless a drag press took it.
        if ((focusable == null || focusable.isEditingHost()) && in.pressKey == null && !inNone) {
            // The hit box is recorded so later selection drags map points through the same box.
            pv.selMapKey = hit.box() == null ? null : hit.box().key;
            float[] lp = layoutPoint(pv.selMapKey, x, y);
            beginSelection(hit.layer(), lp[0], lp[1]);
        }
        // List boxes are activated and picked on the primary press itself and take no page
        // selection or pending click.
        if (focusable != null && focusable.isListBox() && button == 0 && !focusable.disabled()) {
            pv.out(new HostCommand.Activated(hit.layer().id, focusable.key, focusable.tag));
            pv.forms.listClick(focusable, x, y);
            return true;
        }
        // A range press jumps the thumb to the point at once and starts a drag that mouseUp
        // commits.
        if (focusable != null && focusable.isRange() && !focusable.disabled()) {
            in.rangeKey = focusable.key;
            dragRange(focusable, x, false);
            return true;
        }
        if (pv.mediaControls.press(focusable, x, y)) return true;
        if (ev != null) {
            // With a live document the activation runs with the click on release.
            in.clickPending = true;
        } else {
            pv.forms.activate(target);      // no document: press activates
        }
        return true;
    }

    /**
     * The secondary button's press: the context menu at the press point,
     * with click focus when {@code focus}.
     */
    private boolean secondaryPress(DomEvents ev, Box target, float x, float y, boolean focus) {
        // The pointer path passes button 2 to the contextmenu details.
        return contextMenu(ev, target, x, y, focus, 2);
    }

    /**
     * Keyboard context menu: opens at the center of the focused box with
     * button 0.
     */
    private boolean keyMenu() {
        // The keyboard path passes button 0 and never moves focus.
        Box f = pv.focused();
        float[] at = menuPoint(f);
        return contextMenu(domEvents(), f, at[0], at[1], false, 0);
    }

    /** Center of {@code focused}'s border box, or (1, 1) when it has none. */
    private float[] menuPoint(Box focused) {
        Box.Bounds r = focused == null ? null : pv.borderUnion(focused);
        // Without a focused box, or without bounds for it, the menu opens at (1, 1).
        return r == null
            ? new float[]{1, 1}
            : new float[]{r.x() + r.w() / 2, r.y() + r.h() / 2};
    }

    /**
     * Shared context menu gesture: the nearest {@code onContextMenu} binding
     * takes it, else a cancelable {@code contextmenu} fires at the target's
     * element (the body without a target). Returns whether it was handled
     * or cancelled.
     */
    private boolean contextMenu(DomEvents ev, Box target, float x, float y, boolean focus, int button) {
        // A binding takes the gesture before any DOM event or focus change, and counts as handled.
        for (Box b = target; b != null; b = b.parent) {
            if (b.inst().onContextMenu != null) {
                pv.bindings.fire(b, b.inst().onContextMenu, b.values.get("value"));
                return true;
            }
        }
        // Only a pointer press on a target moves focus; keyboard menus and empty-space presses
        // leave focus alone.
        if (focus) focusForMenu(target, x, y);
        Element el = target != null ? elementOf(target)
            : (pv.liveDoc == null ? null : pv.liveDoc.body());
        // False lets onInput send the host a ContextMenu command; only a cancelled contextmenu
        // event suppresses the host menu.
        return ev != null && el != null && fireDom(ev, "contextmenu", el, true, pointerDetails(x, y, button));
    }

    /** Click focus for a context menu press, placing a field's caret at the point. */
    private void focusForMenu(Box target, float x, float y) {
        var focusable = pv.focusing.clickFocus(target);
        // Pressing inside the already focused box keeps its current caret and selection.
        if (focusable == null || focusable.key.equals(in.focusKey)) return;
        pv.focusing.setFocus(focusable.key, false);
        if (!focusable.isTextInput()) {
            return;
        }
        // The caret moves to the press point and the selection collapses, so an edit command
        // chosen from the menu acts at the pointer.
        in.carets.put(focusable.key, pv.fieldText.caretAtPoint(focusable, x, y));
        in.anchors.remove(focusable.key);
        pv.repaint(focusable);
    }

    /**
     * A pointer release: fires pointerup/mouseup and the click at the
     * common ancestor of the press and release elements, follows a pressed
     * link, fires auxclick, and ends whatever drag the press began.
     */
    private void mouseUp(float x, float y, int button) {
        // Press state is read and cleared up front, so no later return can leave it set for the
        // next press.
        Element link = in.pressedLink;
        in.pressedLink = null;
        String aux = in.auxKey;
        in.auxKey = null;
        DomEvents ev = domEvents();
        Element downEl = in.downElement;
        in.downElement = null;
        boolean pending = in.clickPending;
        in.clickPending = false;
        // The DOM path runs only for a press that reached the DOM and only when no page drag is
        // active.
        if (ev != null && downEl != null && !pv.dragging.active()) {
            PageView.Hit up = pv.hits.hitAt(x, y);
            Element hitEl = up.blocked() ? null : elementOf(up.box());
            // retarget maps the hit to the capture target when the pointer is captured, so a
            // release outside the page still counts while capture holds.
            Element upEl = pv.pointerMoves.retarget(hitEl);
            if (upEl != null) {
                // fireMouse is given the raw hit element and retargets it again itself.
                fireMouse(ev, "up", hitEl, x, y, button);
                // The capture target is read before released() clears it.
                Element held = pv.pointerMoves.retarget(null);   // the capture target, if any
                pv.pointerMoves.released();
                if (button == 0) {
                    // The DOM click handles the link.
                    link = null;
                    // The click goes to the capture target, else to the nearest element shared by
                    // press and release; pressing one span and releasing on another inside the
                    // same link clicks the link.
                    Element target = held != null ? held : commonAncestor(downEl, upEl);
                    // The pending flag set by mouseDown decides whether the click also activates
                    // the control.
                    if (target != null) domClick(ev, target, x, y, pending);
                }
                // The hover is resynced because click handlers may have changed the page under the
                // pointer.
                pv.pointerMoves.resync(hitEl, x, y);
            }
        }
        // Without a DOM click, a link follows only when the same button is released over the same
        // link; a middle button or ctrl passes true as the follow flag.
        if (link != null && button == in.pressedButton && !pv.dragging.active()) {
            PageView.Hit hit = pv.hits.hitAt(x, y);
            if (!hit.blocked() && hit.box() != null && PageLinks.linkOf(hit.box()) == link) {
                pv.links.follow(link, hit.box(), button == 1 || in.ctrl());
            }
        }
        // auxclick fires only for the button that armed it and never at the end of a drag.
        if (aux != null && button == in.auxButton && !pv.dragging.active()) {
            auxClick(aux, x, y, button);
        }
        // Ending a resize returns early, so the drag cleanup below is skipped for that release.
        if (pv.resizing.resizeKey != null) { pv.resizing.resizeKey = null; return; }
        if (in.pointerKey != null) {    // the capturing binding gets the release
            Box b = pv.byKey.get(in.pointerKey);
            in.pointerKey = null;
            if (b != null) pointer(b, b.inst().onMouseUp, x, y, button, 0);
            return;
        }
        in.textDragKey = null;       // the extend stops
        in.selDragging = false;
        pv.scrolling.endDrag(in.scrollDragKey);
        pv.scrolling.endDrag(in.scrollDragKeyX);
        in.scrollDragKey = null;
        in.scrollDragKeyX = null;
        // The page drag gets its release after the scrollbar drags have ended.
        pv.dragging.release(x, y);
        // The range value at the release point is sent once more, now through onChange to commit
        // it.
        if (in.rangeKey != null) {
            Box range = pv.byKey.get(in.rangeKey);
            in.rangeKey = null;
            if (range != null) dragRange(range, x, true);
        }
        if (pv.mediaControls.dragging()) pv.mediaControls.drag(x, true);
        // :active is cleared only on this path, after the drags have ended.
        if (in.activeKey != null) {
            var old = in.activeKey;
            in.activeKey = null;
            pv.stateChanged(old);
        }
    }

    /**
     * Fires the auxclick binding when the nearest auxclick box at the
     * release point is the one the press found.
     */
    private void auxClick(String key, float x, float y, int button) {
        PageView.Hit hit = pv.hits.hitAt(x, y);
        if (hit.blocked()) return;
        Box b = hit.box();
        // Boxes without an auxclick binding are skipped; the first one found decides, and it fires
        // only if its key matches the one the press recorded.
        while (b != null) {
            if (b.inst().onAuxClick == null) { b = b.parent; continue; }
            if (b.key.equals(key)) {
                pv.bindings.fire(b, b.inst().onAuxClick, b.values.get("value"), Map.of(
                    "$x", (double) (x - PageView.absX(b)), "$y", (double) (y - PageView.absY(b)),
                    "$button", button, "$shift", in.shift(), "$ctrl", in.ctrl(),
                    "$delta", 0.0,
                    "$width", (double) b.w, "$height", (double) b.h));
            }
            return;
        }
    }

    /** Sets the slider thumb from the pointer x; a drag's final position commits. */
    private void dragRange(Box range, float x, boolean done) {
        float knob = range.h / 2;   // thumb radius
        float t = Math.max(0, Math.min(1, (x - PageView.absX(range) - knob)
            / Math.max(1, range.w - knob * 2)));
        float min = MeterBars.number(range.values.get("min"), 0);
        float max = MeterBars.number(range.values.get("max"), 100);
        float step = MeterBars.number(range.values.get("step"), 1);
        float value = min + t * (max - min);
        // Snapping is relative to min; with min 0, step 0.25 and value 3.3, round(13.2) = 13 gives
        // 3.25. A step of zero or less skips snapping.
        if (step > 0) value = min + Math.round((value - min) / step) * step;
        // Rounding to four decimals strips float noise such as 3.2500002 before the value reaches
        // the binding.
        double rounded = Math.round(value * 10000.0) / 10000.0;
        // Drags fire input; the release fires change.
        pv.bindings.fireInput(range, done ? range.inst().onChange : range.inst().onInput, rounded);
    }

    /**
     * A wheel turn: list boxes and wheel bindings take it first, else the
     * scroll containers under the point scroll. Returns whether anything
     * moved; a non-finite or blocked wheel counts as handled.
     */
    private boolean mouseWheel(float x, float y, float across, float notches) {
        // Non-finite deltas are swallowed as handled, so they neither scroll nor reach the host.
        if (!Float.isFinite(across) || !Float.isFinite(notches)) return true;
        pv.layerStack.closeTooltip();
        // Shift turns a vertical-only wheel sideways.
        boolean turned = in.shift() && across == 0;
        if (turned) { across = notches; notches = 0; }
        PageView.Hit hit = pv.hits.hitAt(x, y);
        if (hit.blocked()) return true;
        // List boxes take only the vertical component.
        if (notches != 0 && pv.forms.listWheel(hit.box(), notches)) return true;
        Box wheelBox = pointerTarget(hit.box(), true);
        if (wheelBox != null) {
            // $delta carries the notch count.
            pointer(wheelBox, wheelBox.inst().onWheel, x, y, 0, across != 0 && notches == 0 ? across : notches);
            return true;
        }
        // Sideways first; a turned wheel falls back to vertical scrolling.
        boolean moved = false;
        if (across != 0) {
            // A shift-turned wheel that cannot scroll sideways falls back to scrolling vertically
            // by the same amount.
            moved = pv.scrolling.scrollAcross(hit, across) || (turned && pv.scrolling.scrollDown(hit, across));
        }
        // Vertical scrolling runs even when sideways already moved, and either one makes the
        // result true.
        if (notches != 0) moved |= pv.scrolling.scrollDown(hit, notches);
        return moved;
    }

    // ---- Field input -----------------------------------------------------

    private void keyTyped(char ch) {
        Box box = pv.focused();
        // Editing hosts take any character from space up, except DEL, through editInsert, which
        // handles its own events.
        if (box != null && box.isEditingHost() && ch >= ' ' && ch != 127) {
            pv.ed.editInsert(String.valueOf(ch));
            return;
        }
        // Control characters below space and DEL are dropped, because Enter, Backspace and the
        // like reach fields as key actions instead.
        if (box == null || !box.isTextInput() || ch < ' ' || ch == 127) return;  // printable only, skipping DEL
        DomEvents ev = domEvents();
        if (ev != null && box.source != null) {
            String key = box.key;
            Map<String, Object> d = new HashMap<>();
            d.put("data", String.valueOf(ch));
            d.put("inputType", "insertText");
            d.put("isComposing", false);
            // A cancelled beforeinput ends the keystroke before the draft is touched.
            if (fireDom(ev, "beforeinput", box.source, true, d)) return;
            box = pv.focused();   // the handler may have retired the field
            // The handler may have moved focus or re-rendered, so the field is looked up again by
            // key and must still be a text input.
            if (box == null || !box.key.equals(key) || !box.isTextInput()) return;
        }
        // snapField runs before the draft changes, so the edit history captures the value as it
        // was.
        pv.ed.snapField(box);
        StringBuilder text = pv.fieldText.draft(box);
        deleteSelection(box, text);   // typing over a selection replaces it
        // The caret is clamped to the draft length in case the stored caret is stale.
        int at = Math.min(pv.fieldText.caretOf(box), text.length());
        var max = box.attrs.get("maxlength");
        // The length check runs after the selection is removed. With maxlength 5, "abcde" and no
        // selection nothing is inserted, while with "cd" selected the draft becomes "abe" and the
        // character goes in.
        if (max != null && text.length() >= Bindings.parseInt(max, Integer.MAX_VALUE)) return;
        text.insert(at, ch);
        in.carets.put(box.key, at + 1);
        Element field = box.source;   // a handler may re-render
        pv.bindings.fireInput(box, box.inst().onInput, text.toString());
        pv.relayout(box);
        // The input event goes to the element captured before the binding ran, even if the binding
        // re-rendered the box.
        inputEvent(field, "insertText", String.valueOf(ch));
    }

    /**
     * Records a committed field edit and fires its {@code input} event when
     * there is a live document.
     */
    void inputEvent(Element field, String inputType, String data) {
        DomEvents ev = domEvents();
        if (field == null) return;
        // With no document the edit is still recorded, but no event fires.
        if (ev == null) {
            pv.ed.recordEdit(field, inputType);
            return;
        }
        Map<String, Object> d = new HashMap<>();
        d.put("data", data);
        d.put("inputType", inputType);
        d.put("isComposing", in.composeKey != null);
        pv.ed.recordEdit(field, inputType);
        // input fires bubbling and non-cancelable, after the edit is recorded.
        fireDom(ev, "input", field, true, false, d);
    }

    /**
     * Pastes into the focused field or editing host, unless the
     * {@code paste} event is cancelled.
     */
    void paste(String clip) {
        Box box = pv.focused();
        DomEvents ev = domEvents();
        if (ev != null && pv.liveDoc != null) {
            Element target = box != null && box.source != null ? box.source : pv.liveDoc.body();
            Map<String, Object> d = new HashMap<>();
            d.put("clipboardData", clip);
            // A cancelled paste event ends the paste without inserting anything.
            if (target != null && fireDom(ev, "paste", target, true, d)) return;
            // Focus is read again because a paste handler may have moved it.
            box = pv.focused();
        }
        if (box == null) return;
        // Only a text input or an editing host takes the paste; any other focus ignores it.
        if (box.isTextInput()) fieldInsert(box, clip, "insertFromPaste");
        else if (box.isEditingHost()) hostInsertLines(clip, "insertFromPaste");
    }

    /**
     * Lands dropped text in the text field under the drop point, or in its
     * editing host at the drop position. Returns whether the text landed.
     */
    boolean dropText(Element el, float x, float y, String text) {
        Box target = el == null || text == null ? null : pv.elements.boxOf(el);
        if (target == null) return false;
        if (target.isTextInput()) {
            // The dropped text lands at the caret nearest the drop point, and focus moves to the
            // target first.
            pv.focusing.setFocus(target.key, false);
            in.carets.put(target.key, pv.fieldText.caretAtPoint(target, x, y));
            in.anchors.remove(target.key);  // a collapsed target drops a collapsed caret
            fieldInsert(target, text, "insertFromDrop");
            return true;
        }
        // An editing host takes the text at the drop point's caret, focused first.
        Element host = target.source == null ? null : Editing.editingHost(target.source);
        Box hb = host == null ? null : pv.boxOf(host);
        if (hb != null && hb.isEditingHost()) {
            pv.focusing.setFocus(hb.key, false);
            PageView.Layer l = pv.layers.get(0);
            // Positions are resolved in the page layer, layer 0, using the raw drop point.
            PageSelection.Pos pos = l.box == null ? null : pv.pageSel.posAt(l.box, x, y, pv.widthOf(l));
            Editing.Point at = pos == null ? null : pv.domSelection.pointOf(pos);
            // A drop point resolving outside the host inserts nothing and returns false.
            if (at != null && Editing.inside(host, at.node())) {
                // The selection collapses at the drop point so the host insert lands there.
                pv.domSel = new Document.Selection(at.node(), at.offset(), at.node(), at.offset());
                hostInsertLines(text, "insertFromDrop");
                return true;
            }
        }
        return false;
    }

    /**
     * The shared committing insert: fires a cancelable beforeinput (unless
     * running a command), then inserts at the caret and fires input when
     * the value changed.
     */
    void fieldInsert(Box box, String ins, String type) {
        Element field = box.source;
        String key = box.key;
        // While an edit command runs (ed.exec), no beforeinput is fired; otherwise a cancelled
        // beforeinput drops the insert.
        if (!pv.ed.exec && field != null && pv.ed.fireBeforeInput(field, type, ins)) return;
        // The box is re-resolved by key through focus, else by its element, because a beforeinput
        // handler may have re-rendered it.
        box = pv.focused() != null && pv.focused().key.equals(key) ? pv.focused() : pv.boxOf(field);
        if (box == null || !box.isTextInput()) return;
        pv.ed.snapField(box);
        StringBuilder text = pv.fieldText.draft(box);
        String before = text.toString();
        deleteSelection(box, text);  // a selection replaces, like typing
        // Line breaks normalize to \n; outside a textarea runs of them become one space.
        ins = ins.replace("\r\n", "\n").replace('\r', '\n');
        // Outside a textarea runs of line breaks collapse to one space: "a\r\n\r\nb" becomes
        // "a\n\nb", then "a b".
        if (!box.tag.equals("textarea")) ins = ins.replaceAll("\n+", " ");
        var max = box.attrs.get("maxlength");
        if (max != null) {
            // Inserted text is cut to the room left. With maxlength 10 and 8 characters left after
            // the selection is deleted, "hello" becomes "he"; a negative room clamps to 0 and
            // inserts nothing.
            ins = ins.substring(0, Math.max(0,
                Math.min(ins.length(), Bindings.parseInt(max, Integer.MAX_VALUE) - text.length())));
        }
        int p = Math.min(pv.fieldText.caretOf(box), text.length());
        text.insert(p, ins);
        in.carets.put(box.key, p + ins.length());
        pv.bindings.fireInput(box, box.inst().onInput, text.toString());
        pv.relayout(box);
        // The comparison includes the deleted selection, so replacing a selection with empty text
        // still counts as a change.
        if (!text.toString().equals(before)) {
            inputEvent(field, type, ins);
        } else {
            // nothing changed, so no edit is pending
            pv.ed.pendingTarget = null;
        }
    }

    /** Lines into an editing host at the selection; insertParagraph + insert. */
    private void hostInsertLines(String text, String type) {
        Element host = pv.ed.editTarget();
        // Line breaks are normalized before the empty check, so text consisting only of "\r" still
        // inserts a paragraph.
        String t = text.replace("\r\n", "\n").replace('\r', '\n');
        if (host == null || t.isEmpty()) return;
        // Command execution skips beforeinput here as it does for fields.
        if (!pv.ed.exec && pv.ed.beforeInput(host, type, null, t)) return;
        host = pv.ed.editTarget();   // a beforeinput handler may have removed the host
        if (host == null) return;
        pv.ed.snapHost(host);
        // A non-collapsed selection is deleted first and insertion starts at the point the delete
        // returns.
        Editing.Point at = pv.domSel.collapsed() ? pv.ed.anchorPoint()
            : Editing.delete(pv.liveDoc, host, pv.ed.anchorPoint(), pv.ed.focusPoint());
        // The limit of -1 keeps trailing empty pieces, so "a\nb\n" splits into "a", "b", "" and
        // inserts a final paragraph break.
        String[] lines = t.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) at = Editing.insertParagraph(pv.liveDoc, host, at, pv::keepsWhiteSpace);
            if (!lines[i].isEmpty()) at = Editing.insert(pv.liveDoc, at, lines[i], pv::keepsWhiteSpace);
        }
        // edited() receives the final insertion point, which becomes the new caret.
        pv.ed.edited(host, at, type, null);
    }

    /** Default action of a recognized key; false when unhandled. */
    boolean keyPressed(KeyChords.Action key, boolean shift, boolean ctrl) {
        pv.layerStack.closeTooltip();
        pv.forms.closeInvalid();  // any keydown dismisses a held validation bubble.
        if (key == KeyChords.Action.TAB) {
            // Tab moves focus before any other check, so no field or menu can take it.
            pv.focusing.moveFocus(shift ? -1 : 1);
            return true;
        }
        // An open select menu on the top layer takes navigation first.
        PageView.Layer top = pv.layers.get(pv.layers.size() - 1);
        if (top.selectKey != null && pv.forms.menuKey(top, key)) return true;
        Box box = pv.focused();
        if (key == KeyChords.Action.ENTER && box != null) {
            // Enter on a focused link follows it.
            Element link = PageLinks.linkOf(box);
            if (link != null) {
                pv.links.follow(link, box, ctrl);
                return true;
            }
        }
        // List boxes take the keys their forms handler accepts; unaccepted keys continue to the
        // checks below.
        if (box != null && box.isListBox() && !box.disabled()
            && pv.forms.listKey(box, key, shift)) return true;
        if (box != null && box.tag.equals("select")
            && (key == KeyChords.Action.UP || key == KeyChords.Action.DOWN)) {
            // Up and Down step a closed select by one option, Down forward and Up back.
            pv.forms.stepSelect(box, key == KeyChords.Action.DOWN ? 1 : -1);
            return true;
        }
        // Escape outside a text field closes the layer holding it.
        if (key == KeyChords.Action.ESCAPE && (box == null || !box.isTextInput())
            && escapeLayer()) return true;
        // Ctrl+Z undoes, Ctrl+Y or Ctrl+Shift+Z redoes in fields and editing hosts.
        if (ctrl && (key == KeyChords.Action.Z || key == KeyChords.Action.Y)
            && box != null && (box.isTextInput() || box.isEditingHost())) {
            // Redo runs for Ctrl+Y or any shifted Ctrl+Z; a plain Ctrl+Z undoes.
            pv.ed.historyStep(key == KeyChords.Action.Y || shift, true);
            return true;
        }
        // Ctrl+C outside a field copies the page selection.
        if (ctrl && key == KeyChords.Action.C && (box == null || !box.isTextInput())) {
            // The copy result is returned directly, so a failed copy leaves the key unhandled.
            return pv.selecting.copyPageSelection(box);
        }
        if (ctrl && key == KeyChords.Action.X && box != null && box.isEditingHost()) {
            return pv.ed.editCut();
        }
        if (box != null && box.isEditingHost() && pv.ed.editKey(key, shift, ctrl)) {
            return true;
        }
        if (box == null) return false;
        // Keys moving through a plain radio group.
        if (box.isCheckbox() && "radio".equals(box.type()) && Bindings.plain(box)
            && pv.forms.radioKey(box, key)) return true;
        if (box.isRange()) return rangeKey(box, key);
        if (!box.isTextInput()) {
            boolean activates = key == KeyChords.Action.ENTER || key == KeyChords.Action.SPACE;
            if (activates) pv.forms.activate(box);
            if (key == KeyChords.Action.ESCAPE) pv.focusing.setFocus(null);
            // Escape blurs a non-text control but still returns false, so the key can reach the
            // later Escape checks in key().
            return activates;
        }
        // Only text inputs get here; fieldKey handles caret movement, deletion and Enter.
        return fieldKey(box, key, shift, ctrl);
    }

    /**
     * Dismisses the layer holding Escape when it closes on Escape. True
     * when a layer was dismissed.
     */
    private boolean escapeLayer() {
        var closable = pv.layerStack.escapeHolder();
        // A holder that does not close on Escape is left open and reported as not dismissed.
        if (closable == null || !closable.closeOnEscape) return false;
        pv.popovers.dismiss(closable);
        return true;
    }

    /**
     * Arrow/Home/End steps of the focused range by its step (default 1),
     * clamped to [min, max]; fires the change binding, else the input one.
     */
    private boolean rangeKey(Box box, KeyChords.Action key) {
        float step = MeterBars.number(box.values.get("step"), 1);
        float value = MeterBars.number(box.values.get("value"), 0);
        float min = MeterBars.number(box.values.get("min"), 0);
        float max = MeterBars.number(box.values.get("max"), 100);
        // Keys other than the arrows, Home and End give NaN and are reported as unhandled.
        float next = key == KeyChords.Action.LEFT || key == KeyChords.Action.DOWN ? value - step
            : key == KeyChords.Action.RIGHT || key == KeyChords.Action.UP ? value + step : Float.NaN;
        if (key == KeyChords.Action.HOME) next = min;
        if (key == KeyChords.Action.END) next = max;
        if (Float.isNaN(next)) return false;
        // With value 98, step 5 and max 100, Right gives 103 and clamps to 100.
        double clamped = Math.max(min, Math.min(max, next));
        // Keyboard steps prefer onChange because each step is a committed change, not an
        // in-progress drag.
        pv.bindings.fireInput(box, box.inst().onChange != null ? box.inst().onChange : box.inst().onInput,
            Math.round(clamped * 10000) / 10000.0);
        return true;
    }

    /** Caret-aware editing keys of a focused text field. */
    private boolean fieldKey(Box box, KeyChords.Action key, boolean shift, boolean ctrl) {
        pv.ed.snapField(box);
        StringBuilder text = pv.fieldText.draft(box);
        Element field = box.source;
        String inputType = null;
        // The caret is clamped because the stored caret may be stale after a rewrite of the draft.
        int at = Math.min(pv.fieldText.caretOf(box), text.length());
        boolean moves = key == KeyChords.Action.LEFT || key == KeyChords.Action.RIGHT
            || key == KeyChords.Action.HOME || key == KeyChords.Action.END
            || key == KeyChords.Action.UP || key == KeyChords.Action.DOWN;
        // Shift-extend anchors at the old caret on the first shifted move;
        // an unshifted move drops the anchor.
        if (moves && shift && !FieldText.noSelect(box)) in.anchors.putIfAbsent(box.key, at);
        else if (moves) in.anchors.remove(box.key);
        // Ctrl chords go to fieldShortcut after the anchor update, so shortcuts also clear an
        // anchor left by unshifted moves.
        if (ctrl) return fieldShortcut(box, key, text);
        // Backspace/Delete with a selection deletes the selection.
        if ((key == KeyChords.Action.BACKSPACE || key == KeyChords.Action.DELETE)
            && pv.selection(box) != null) {
            deleteFieldSelection(box, text, key == KeyChords.Action.BACKSPACE
                ? "deleteContentBackward" : "deleteContentForward");
            return true;
        }
        boolean used = true;
        switch (key) {
            case LEFT -> in.carets.put(box.key, Math.max(0, at - 1));
            case RIGHT -> in.carets.put(box.key, Math.min(text.length(), at + 1));
            // Up and Down act like Home and End, since the caret moves by character offset only.
            case HOME, UP -> in.carets.put(box.key, 0);
            case END, DOWN -> in.carets.put(box.key, text.length());
            case BACKSPACE -> {
                if (at > 0) {
                    // Backspace at offset 0 changes nothing and fires no input.
                    text.deleteCharAt(at - 1);
                    in.carets.put(box.key, at - 1);
                    pv.bindings.fireInput(box, box.inst().onInput, text.toString());
                    inputType = "deleteContentBackward";
                }
            }
            case DELETE -> {
                if (at < text.length()) {
                    // Forward delete keeps the caret at the same offset.
                    text.deleteCharAt(at);
                    pv.bindings.fireInput(box, box.inst().onInput, text.toString());
                    inputType = "deleteContentForward";
                }
            }
            case ENTER -> {
                // Only a plain textarea takes a newline; in other fields Enter commits the binding
                // and submits the form.
                if (Bindings.plain(box) && box.tag.equals("textarea")) {
                    text.insert(at, '\n');
                    in.carets.put(box.key, at + 1);
                    pv.bindings.fireInput(box, box.inst().onInput, text.toString());
                    inputType = "insertLineBreak";
                } else {
                    pv.bindings.commit(box);
                    pv.forms.submit(box, null);
                }
            }
            // Escape drops the draft and blurs the field.
            case ESCAPE -> { pv.fieldText.drafts.remove(box.key); pv.focusing.setFocus(null); }
            default -> used = false;
        }
        // Relayout runs for every key, including movement keys, so the caret repaints.
        pv.relayout(box);
        // The input event fires only for edits that changed the text.
        if (inputType != null) inputEvent(field, inputType, null);
        return used;
    }

    /**
     * Ctrl+A/C/X in a text field. Copy and cut write the selection to the
     * clipboard unless a listener cancelled the clipboard event; password
     * fields never copy or cut.
     */
    private boolean fieldShortcut(Box box, KeyChords.Action key, StringBuilder text) {
        int[] sel = pv.selection(box);
        boolean secret = "password".equals(box.type());
        boolean used = false;
        boolean cut = false;
        switch (key) {
            case A -> {
                // Select-all is refused in fields that disallow selection.
                used = !FieldText.noSelect(box);
                if (used) { in.anchors.put(box.key, 0); in.carets.put(box.key, text.length()); }
            }
            case C -> {
                used = sel != null && !secret;
                // The default copy writes only when the clipboard event was not cancelled; a
                // cancelled one may already have written the listener's text.
                if (used && !fireClipboard("copy", box.source))
                    pv.out(new ClipboardWrite(text.substring(sel[0], sel[1])));
            }
            case X -> {
                used = sel != null && !secret;
                // Cut deletes the selection only when its clipboard event was not cancelled.
                cut = used && !fireClipboard("cut", box.source);
                if (cut) {
                    pv.out(new ClipboardWrite(text.substring(sel[0], sel[1])));
                    deleteSelection(box, text);
                    pv.bindings.fireInput(box, box.inst().onInput, text.toString());
                }
            }
            default -> { }
        }
        pv.relayout(box);
        // The cut's input event fires after relayout, once the field has been updated.
        if (cut) inputEvent(box.source, "deleteByCut", null);
        return used;
    }

    /**
     * Deletes the field's selection as one committed edit and fires its
     * input event.
     */
    void deleteFieldSelection(Box box, StringBuilder text, String inputType) {
        deleteSelection(box, text);
        pv.bindings.fireInput(box, box.inst().onInput, text.toString());
        pv.relayout(box);
        inputEvent(box.source, inputType, null);
    }

    /**
     * Deletes the field's selection from {@code text} and puts the caret at
     * its start; the anchor is dropped either way.
     */
    void deleteSelection(Box box, StringBuilder text) {
        int[] sel = pv.selection(box);
        // The anchor is dropped even without a selection, so a collapsed caret never keeps a stale
        // anchor.
        in.anchors.remove(box.key);
        if (sel == null) return;
        text.delete(sel[0], sel[1]);
        in.carets.put(box.key, sel[0]);
    }

    // ---- Text selection --------------------------

    /**
     * Consecutive-press counter for double/triple click: a press within
     * 400ms and 5px of the last extends the run, up to three.
     */
    private int pressCount(float x, float y) {
        long now = System.nanoTime();
        // A repeat press must come within 400 ms and less than 5 px of the previous one.
        boolean again = now - in.selClickAt < PageView.DOUBLE_CLICK_NANOS
            && Math.hypot(x - in.selClickX, y - in.selClickY) < 5;
        in.selClickAt = now;
        in.selClickX = x;
        in.selClickY = y;
        // The count is capped at three, so a fourth rapid press still counts as a triple.
        in.selClicks = again ? Math.min(in.selClicks + 1, 3) : 1;
        return in.selClicks;
    }

    /**
     * The unit bounds [start, end) around the caret for a press count:
     * double selects a word (not in password fields), triple a line in a
     * textarea, otherwise the whole value.
     */
    private static int[] fieldUnit(Box field, String text, int clicks, int at) {
        // In a password field a double press selects the whole value, not a word.
        if (clicks == 2 && !"password".equals(field.type())) return PageSelection.wordAt(text, at);
        if (clicks == 3 && field.tag.equals("textarea")) {
            int e = text.indexOf('\n', at);
            // For "ab\ncd\nef" with the caret at 4, the line is [3, 6), including its newline; at
            // offset 0, lastIndexOf from -1 gives -1, so the start is 0.
            return new int[]{text.lastIndexOf('\n', at - 1) + 1, e < 0 ? text.length() : e + 1};
        }
        // Every remaining case selects the whole value, including a triple press in a single-line
        // input.
        return new int[]{0, text.length()};
    }

    /**
     * Maps a pointer point into layout coordinates through the last frame's
     * hit records of the box for {@code key} or its nearest mapped
     * ancestor; unmapped points pass through.
     */
    private float[] layoutPoint(String key, float x, float y) {
        if (pv.last == null || key == null) return new float[]{x, y};
        for (Box b = pv.byKey.get(key); b != null; b = b.parent) {
            // The first box up the chain that the last frame recorded maps the point through its
            // inverse transform.
            float[] at = pv.last.hits().localOf(b.key, x, y, pv.hits.hitInverse());
            // The box-local result is shifted by the box's absolute origin, back into layout
            // coordinates.
            if (at != null) return new float[]{PageView.absX(b) + at[0], PageView.absY(b) + at[1]};
        }
        return new float[]{x, y};
    }

    /**
     * Page-selection press: a count of 2 selects the word at the point, 3
     * the block; otherwise the selection collapses there and a drag can
     * extend it. A cancelled {@code selectstart} or a point resolving
     * nowhere selects nothing.
     */
    private void beginSelection(PageView.Layer layer, float x, float y) {
        if (layer.box == null) return;
        var p = pv.pageSel.posAt(layer.box, x, y, pv.widthOf(layer));
        if (p == null) return;
        // selectstart fires at the point's element; the handler may re-render,
        // so the position is resolved again.
        DomEvents ev = domEvents();
        if (ev != null) {
            var pt = pv.domSelection.pointOf(p);
            Element at = pt == null ? null
                : pt.node() instanceof Element e ? e : pt.node().parent();
            // A cancelled selectstart leaves the existing selection as it was.
            if (at != null && fireDom(ev, "selectstart", at, true, new HashMap<>())) return;
            // The handler may have re-rendered, so the layer's tree and the position are checked
            // again.
            if (layer.box == null) return;
            p = pv.pageSel.posAt(layer.box, x, y, pv.widthOf(layer));
            if (p == null) return;
        }
        // Counting runs only after selectstart passed, so a cancelled press does not count as a
        // repeat.
        pressCount(x, y);
        pv.selLayer = layer;
        pv.pageSel.reset();
        pv.selecting.highlights.clear();
        pv.selecting.parts.clear();
        // Word and block selections are final at the press; only a single press starts a drag that
        // dragSelection extends.
        if (in.selClicks == 2) pv.pageSel.selectWord(layer.box, p);
        else if (in.selClicks == 3) pv.pageSel.selectBlock(layer.box, p);
        else { pv.pageSel.focus = pv.pageSel.anchor = p; in.selDragging = true; }
        pv.selecting.repaintSelection();
    }
}
