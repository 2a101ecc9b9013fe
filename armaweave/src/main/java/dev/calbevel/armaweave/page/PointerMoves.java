/*
 * Tracks the single embedder pointer's hover target, capture and last position, and dispatches the
 * pointer and mouse events that follow from them. A motion runs moved, which settles any pending
 * capture and syncs boundary events to the hit element. It then fires the move events with deltas
 * taken from the previous position. Capture is requested with capture and takes effect only in
 * settleCapture, which fires lost and got events. A release ends capture and flags a resync for
 * the next hit. All state resets when the live document changes, detected in tracking.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.dom.DomEvents;
import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pointer identity around hit targets: pointermove/mousemove, implicit capture, lostcapture, and enter/leave.
 */
final class PointerMoves {
    /** The id of the embedder's single pointer. */
    static final int POINTER_ID = 1;

    private final PageView pv;
    private final InputState in;

    private Element over;                 // who the pointer's last pointer/mouse move/out reported as over
    private Object doc;                   // the document that state was tracked against
    private float lastX = Float.NaN;      // where the last move landed, in frame coordinates — NaN until the first
    private float lastY = Float.NaN;
    /**
     * capture only sets pending; override changes only inside settleCapture.
     */
    private Element override, pending;    // override is the capture in effect; pending is the capture requested
    private boolean settling;             // capture settlement is dispatching; not re-entered
    private boolean mouseHeldBack;        // the press's pointerdown was canceled: pointer* still dispatches, mousemove stays suppressed until release
    private boolean resync;               // capture ended at release; the next resync call re-syncs the hover target

    PointerMoves(PageView pv, InputState in) { this.pv = pv; this.in = in; }

    /**
     * Whether pointer listeners are present. When the live document changed, the hover and capture
     * state of the old one is forgotten first.
     */
    boolean tracking() {
        DomEvents ev = pv.input.domEvents();
        if (ev == null || !ev.listensToPointer()) return false;
        // A different live document resets hover, capture and position, so events never target
        // elements from the old tree.
        if (pv.liveDoc != doc) { doc = pv.liveDoc; pending = null; override = null; over = null; lastY = Float.NaN; lastX = Float.NaN; }
        return true;
    }

    /**
     * Dispatch pointermove (then mousemove when not held back) with enter/leave diff plus movement
     * deltas for one pointer motion. Returns whether any event was dispatched.
     */
    boolean moved(PageView.Hit hit, float x, float y) {
        // Clearing over here means tracking that resumes later starts with no hover target and
        // fires fresh over/enter events.
        if (!tracking()) { over = null; return false; }
        DomEvents ev = pv.input.domEvents();
        Element hitEl = hit.blocked() ? null : InputDispatch.elementOf(hit.box());
        // Apply any capture change first, with its boundary events.
        boolean ran = settleCapture(ev, hitEl, x, y, true);
        ran |= syncTo(hitEl, x, y);
        Element target = over; // syncTo settled enter/leave to the hit box's element (null over whitespace); null → moves reach nobody
        // Movement is the difference from the last position: from (10,20) to (13,18) gives (3,-2);
        // the first move after a reset gives (0,0).
        float mx = Float.isNaN(lastX) ? 0f : x - lastX, my = Float.isNaN(lastY) ? 0f : y - lastY;
        lastX = x; lastY = y;
        if (target != null) {
            Spot at = new Spot(x, y, mx, my);
            // Pointer events use button -1 and mouse events button 0.
            ran |= fire(ev, "pointermove", target, true, true, -1, null, at);
            if (!mouseHeldBack) ran |= fire(ev, "mousemove", target, true, true, 0, null, at);
        }
        return ran;
    }

    /** The pointer is over a frame element: sync the boundary events to it. */
    void overFrame(Element frame, float x, float y) {
        if (!tracking()) return;
        syncTo(frame, x, y);
    }

    /**
     * The pointer left the embedder; a captured pointer survives that and keeps its target.
     */
    void left() {
        // While a capture is in effect, leaving the embedder changes nothing.
        if (override != null || !tracking()) return;
        DomEvents ev = pv.input.domEvents();
        // A hover target that has been disconnected becomes null here, so no out/leave events fire
        // for it.
        if (over != null) boundary(ev, connected(over), null, lastX, lastY);
        over = null;
        lastX = lastY = Float.NaN; // a re-entry's first move carries zero delta
    }

    /**
     * An in-flight pointer stream was stolen: fire pointercancel at the current element, settle capture,
     * then fire pointer out/leave for the same point. The mouse boundary events are not fired.
     */
    void cancelStream(float x, float y) {
        DomEvents ev = pv.input.domEvents();
        Box hovered = in.hoverKey == null ? null : pv.byKey.get(in.hoverKey);
        // The element comes from the tracked hover, else the hovered box's element, else the
        // element that was pressed.
        Element at = tracking() && over != null ? over
            : hovered != null ? InputDispatch.elementOf(hovered) : in.downElement;
        // Clearing pending first makes settleCapture move the capture to none and fire
        // lostpointercapture at the holder.
        pending = null;
        mouseHeldBack = false;
        if (ev == null || at == null) return;
        InputDispatch d = pv.input;
        d.fireDom(ev, "pointercancel", at, true, false, details(new Spot(x, y, 0, 0), -1, null));
        settleCapture(ev, null, x, y, false);
        // Only the pointer out/leave pair fires; the mouse pair is suppressed.
        boundary(ev, at, null, x, y, false);
        over = null;
    }

    /**
     * The tree shifted under the stationary pointer: announce the transition at the point. Capture masks
     * the new hit, so the captured element stays the target.
     */
    boolean syncTo(Element target, float x, float y) {
        if (!tracking()) return false;
        // An active capture replaces the hit, so the hover target cannot move away from the
        // capturing element.
        Element now = override != null ? override : target;
        if (now == over) return false;
        // The old target passes through connected, so a removed element gets no out/leave.
        boolean ran = boundary(pv.input.domEvents(), connected(over), now, x, y);
        over = now;
        return ran;
    }

    /** The operator captured a pressed pointer: it owns that pointer until release. */
    boolean capture(Element el) { if (in.buttons == 0) return false; pending = el; return true; }

    /** The operator released: a still-pending capture ends unacquired. */
    void release(Element el) { if (pending == el) pending = null; }

    boolean captures(Element el) { return pending == el; }

    /** The element events may fire against; a captured pointer retargets every event to the capturing element. */
    Element retarget(Element hit) { return override != null ? override : hit; }

    /**
     * Make the pending capture the one in effect, firing lostpointercapture at the old holder (or the
     * body once it is gone) and gotpointercapture at the new one.
     */
    boolean settleCapture(DomEvents ev, Element hitEl, float x, float y, boolean boundaries) {
        // A pending capture on a disconnected element is dropped.
        if (pending != null && connected(pending) == null) pending = null;
        // The settling flag stops re-entry when a listener dispatched from inside triggers another
        // settle; nothing happens when the effective capture already equals the requested one.
        if (settling || override == pending) return false;
        settling = true;
        try {
            Element old = override;
            override = pending;
            Spot at = new Spot(x, y, 0, 0);
            boolean ran = false;
            // If the old holder has left the document, lostpointercapture goes to the body
            // instead.
            if (old != null) ran |= fire(ev, "lostpointercapture", connected(old) != null ? old : pv.liveDoc.body(), true, false, -1, null, at);
            if (boundaries) ran |= syncTo(hitEl, x, y);
            if (pending != null) ran |= fire(ev, "gotpointercapture", pending, true, false, -1, null, at);
            return ran;
        } finally { settling = false; }
    }

    /**
     * The last button came up: any capture, active or pending, ends, and the hover target is re-synced
     * on the next resync call.
     */
    void released() {
        mouseHeldBack = false;
        // Acts only when every button is up and some capture, active or pending, exists.
        if (in.buttons != 0 || (override == null && pending == null)) return;
        DomEvents ev = pv.input.domEvents();
        pending = null;
        // Without an event dispatcher the capture is dropped silently.
        if (ev == null) { override = null; return; }
        // Settles at the last known position without boundary events; the hover fix-up is deferred
        // to resync.
        settleCapture(ev, null, lastX, lastY, false);
        resync = true;
    }

    /** After a capture ended at release, sync the boundary events to the element now hit. */
    void resync(Element hitEl, float x, float y) {
        if (!resync) return;
        resync = false;
        if (tracking()) syncTo(hitEl, x, y);
    }

    /** The press's pointerdown verdict: when canceled, mousemove stays suppressed until release. */
    void pointerDown(boolean cancelled) { mouseHeldBack = cancelled; }

    boolean mouseHeldBack() { return mouseHeldBack; }

    private boolean boundary(DomEvents ev, Element from, Element to, float x, float y) {
        return boundary(ev, from, to, x, y, true);
    }

    private boolean boundary(DomEvents ev, Element from, Element to, float x, float y, boolean withMouse) {
        Spot at = new Spot(x, y, 0, 0);
        List<Element> gone = chain(from), came = chain(to); // shadow-skipping ancestor paths
        int shared = 0;
        // Chains run from the element up to the root, so they are compared from their ends: from
        // [span, div, body, html] to [p, div, body, html] shares 3, so leave fires on span only
        // and enter on p only.
        while (shared < gone.size() && shared < came.size()
            && gone.get(gone.size() - 1 - shared) == came.get(came.size() - 1 - shared)) shared++; // shared tail below which no enter/leave fires
        boolean ran = false;
        // Pointer boundary events always fire; the mouse pair only when asked for.
        ran |= leave(ev, "pointer", -1, from, to, gone, shared, at);
        ran |= enter(ev, "pointer", -1, from, to, came, shared, at);
        if (withMouse) {
            ran |= leave(ev, "mouse", 0, from, to, gone, shared, at);
            ran |= enter(ev, "mouse", 0, from, to, came, shared, at);
        }
        return ran;
    }

    private boolean leave(DomEvents ev, String kind, int button, Element from, Element to,
                          List<Element> gone, int shared, Spot at) {
        if (from == null) return false;
        boolean ran = fire(ev, kind + "out", from, true, true, button, to, at);
        // Leave events run innermost first, up to just below the shared ancestors.
        for (int i = 0; i < gone.size() - shared; i++)
            ran |= fire(ev, kind + "leave", gone.get(i), false, false, button, to, at);
        return ran;
    }

    private boolean enter(DomEvents ev, String kind, int button, Element from, Element to,
                          List<Element> came, int shared, Spot at) {
        if (to == null) return false;
        boolean ran = fire(ev, kind + "over", to, true, true, button, from, at);
        // Enter events run outermost first, down to the target itself.
        for (int i = came.size() - shared - 1; i >= 0; i--)
            ran |= fire(ev, kind + "enter", came.get(i), false, false, button, from, at);
        return ran;
    }

    /** Shadow-skipping ancestor path from an element (its own tree position, not the composed path). */
    private List<Element> chain(Element el) {
        List<Element> out = new ArrayList<>();
        if (el == null) return out;
        // Steps whose node reports a shadow host are skipped, leaving the element's own ancestor
        // path.
        for (DomEvents.Step s : pv.liveDoc.eventSteps(el, true))
            if (s.node().shadowHost() == null) out.add(s.node());
        return out;
    }

    private Element connected(Element el) {
        return el != null && pv.liveDoc != null && pv.liveDoc.isConnected(el) ? el : null;
    }

    /** One pointer position in frame coordinates plus its movement since the previous move. */
    private record Spot(float x, float y, float mx, float my) {}

    /** The details of every pointer-family dispatch: position and button, the related target if any, and movement deltas. */
    private Map<String, Object> details(Spot at, int button, Element related) {
        var d = pv.input.pointerDetails(at.x(), at.y(), button);
        // relatedTarget is set only when there is one; movement is always included.
        if (related != null) d.put("relatedTarget", related);
        d.put("movementX", (double) at.mx());
        d.put("movementY", (double) at.my());
        return d;
    }

    /** One pointer-family dispatch: bail on no listener, then emit. */
    private boolean fire(DomEvents ev, String type, Element at, boolean bubbles, boolean cancelable,
                         int button, Element related, Spot spot) {
        // Returns false without dispatching when there is no target, no listener for the type or
        // no live document, so the callers' ran flags count only real dispatches.
        if (at == null || !ev.listens(type) || pv.liveDoc == null) return false; // pays only on a listener
        pv.input.fireDom(ev, type, at, bubbles, cancelable, details(spot, button, related));
        return true;
    }
}
