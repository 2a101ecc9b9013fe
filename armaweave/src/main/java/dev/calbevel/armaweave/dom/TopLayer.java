/*
 * Tracks which elements sit in the top layer and drives their open and close transitions: showing
 * popovers in the ordered autos and hints stacks plus the invokers map, modal dialogs in modals,
 * and fullscreen elements in an ordered stack whose last entry is the current one. Public entry
 * points first pass doc.actor.check and validate, then fire beforetoggle through the document's
 * DomEvents. Handlers may cancel it or change state, hence the repeated re-checks. Only then do
 * they update the stacks, tell doc.host, save and move focus, and post a toggle event through
 * doc.actor. The hiding set marks elements mid-transition so re-entrant calls skip events and
 * openRemoved ignores them, while removing and layerGone drop entries without events.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The document's top layer: {@code popover} elements, {@code <dialog>}s and
 * fullscreen elements, plus popover invokers, light dismiss, focus
 * save/restore and the queued {@code toggle} events.
 */
public final class TopLayer {
    /**
     * Supplies the actor, host, event dispatcher and focus operations that every method here goes
     * through.
     */
    private final Document doc;

    TopLayer(Document doc) {
        this.doc = doc;
    }

    /** State of an element's {@code popover} attribute. */
    public enum State { NONE, AUTO, MANUAL, HINT }

    /** The kind of top-layer entry reported to the host. */
    public enum Kind { POPOVER, MODAL, FULLSCREEN }

    /**
     * State of an element's {@code popover} attribute.
     * Missing = none; empty or any ASCII case of {@code auto} = auto; any ASCII
     * case of {@code hint} = hint; everything else = manual.
     */
    public static State state(Element e) {
        // Example: popover="Auto" lowercases to auto, popover="" is auto, popover="menu" is manual
        // and no attribute at all is none.
        String v = e.attr("popover");
        if (v == null) return State.NONE;
        return switch (v.toLowerCase(Locale.ROOT)) {
            case "", "auto" -> State.AUTO;
            case "hint" -> State.HINT;
            default -> State.MANUAL;
        };
    }

    /**
     * Showing auto popovers in show order; the last entry is the topmost, and hideUntil pops from
     * the end.
     */
    private final List<Element> autos = new ArrayList<>();
    /**
     * Showing hint popovers, a separate stack that hideUntil always empties or trims before
     * touching any auto.
     */
    private final List<Element> hints = new ArrayList<>();
    /** Each showing popover's invoker (null when shown by script). */
    private final Map<Element, Element> invokers = new IdentityHashMap<>();
    /**
     * Identity-based; holds the dialogs opened by showModal that have not yet been closed or
     * dropped from the layer.
     */
    private final Set<Element> modals = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Ordered stack with the current element last; only enterFullscreen adds, and it first removes
     * any earlier entry, so each element appears at most once.
     */
    private final List<Element> fullscreens = new ArrayList<>();
    /** Run when the fullscreen stack empties and the window should follow. Default no-op. */
    private Runnable fullscreenEnded = () -> { };

    /** Re-entry guard: popovers mid-show/hide and open dialogs mid-close (so
     *  openRemoved doesn't double-fire for them). */
    private final Set<Element> hiding = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The active element saved when a popover or dialog opened, restored on close. */
    private final Map<Element, Element> previousFocus = new IdentityHashMap<>();

    /** Queued {@code toggle} event per element: [oldState, newState]. */
    private final Map<Element, String[]> toggles = new IdentityHashMap<>();

    /** Explicitly set popover targets, per invoker. */
    private final Map<Element, Element> explicit = new IdentityHashMap<>();

    /** The {@code popovertarget} attribute value written alongside each explicit target. */
    private final Map<Element, String> explicitAttr = new IdentityHashMap<>();

    /** Whether {@code e} is a showing popover. */
    public boolean showing(Element e) {
        // Manual popovers sit only in invokers, possibly with a null value, so containsKey rather
        // than a non-null lookup is what marks them as showing.
        return autos.contains(e) || hints.contains(e) || invokers.containsKey(e);
    }

    /** Whether {@code e} is a dialog opened via {@code showModal()}. */
    public boolean modal(Element e) {
        return modals.contains(e);
    }

    /** Whether {@code e} is on the fullscreen stack. */
    public boolean fullscreen(Element e) {
        for (int i = fullscreens.size() - 1; i >= 0; i--) if (fullscreens.get(i) == e) return true;
        return false;
    }

    /** Whether any fullscreen element is in the top layer. */
    public boolean anyFullscreen() { return !fullscreens.isEmpty(); }

    /** The fullscreen element — the topmost fullscreen entry — or null. */
    public Element fullscreenElement() {
        return fullscreens.isEmpty() ? null : fullscreens.get(fullscreens.size() - 1);
    }

    /** Number of entries on the fullscreen stack. */
    public int fullscreenDepth() { return fullscreens.size(); }

    /** Called for every element leaving the fullscreen stack. Default no-op. */
    private Consumer<Element> fullscreenLeft = e -> { };

    /**
     * Replaces the previous callback rather than chaining it.
     */
    public void fullscreenLeft(Consumer<Element> left) { this.fullscreenLeft = left; }

    public void fullscreenEnded(Runnable ended) { this.fullscreenEnded = ended; }

    /**
     * Enter fullscreen: re-entering the current element is a no-op; otherwise
     * any existing entry for {@code e} is dropped, a new one is pushed on top
     * and {@code fullscreenchange} is fired.
     */
    public void enterFullscreen(Element e) {
        doc.actor.check("TopLayer.enterFullscreen");
        // Re-entering the top element returns before any host notification or event. Example: with
        // stack [A, B], entering B does nothing, while entering A drops A's old entry and pushes
        // it again, giving [B, A].
        if (fullscreenElement() == e) return;
        // The host sees a close for the old entry before the open for the new one.
        unfullscreen(e);
        fullscreens.add(e);
        if (doc.host != null) doc.host.topLayerOpened(e, Kind.FULLSCREEN, null);
        fullscreenEvent("fullscreenchange", e);
    }

    /**
     * Exit the current fullscreen element: pop its entry, notify
     * {@code fullscreenLeft} and fire {@code fullscreenchange}. Returns false
     * when there is no fullscreen element.
     */
    public boolean exitFullscreen() {
        doc.actor.check("TopLayer.exitFullscreen");
        Element top = fullscreenElement();
        if (top == null) return false;
        // Popping through unfullscreen tells the host before fullscreenLeft and the event run, so
        // both already see the new top.
        unfullscreen(top);
        fullscreenLeft.accept(top);
        fullscreenEvent("fullscreenchange", top);
        return true;
    }

    /** Drop the topmost fullscreen entry for {@code e} if it has one, telling
     *  the host. True iff it did. */
    private boolean unfullscreen(Element e) {
        for (int i = fullscreens.size() - 1; i >= 0; i--) {
            if (fullscreens.get(i) == e) {
                fullscreens.remove(i);
                if (doc.host != null) doc.host.topLayerClosed(e);
                return true;
            }
        }
        return false;
    }

    /**
     * Exit every fullscreen element, top first, then run
     * {@code fullscreenEnded} when {@code windowFollows}.
     */
    public void fullyExitFullscreen(boolean windowFollows) {
        // The early return skips the actor check and never runs fullscreenEnded when nothing was
        // fullscreen.
        if (fullscreens.isEmpty()) return;
        doc.actor.check("TopLayer.fullyExitFullscreen");
        while (!fullscreens.isEmpty()) exitFullscreen();
        if (windowFollows) fullscreenEnded.run();
    }

    /** Drop fullscreen entries inside the subtree being removed; the old top
     *  element gets a posted {@code fullscreenchange}. */
    private void removingFullscreen(Element root) {
        if (fullscreens.isEmpty()) return;
        boolean any = false;
        // Captured before the loop because unfullscreen changes which entry is topmost.
        Element top = fullscreenElement();
        // Iterates a copy because unfullscreen mutates fullscreens during the loop.
        for (Element e : new ArrayList<>(fullscreens)) {
            if (!contains(root, e)) continue;
            any = true;
            unfullscreen(e);
            fullscreenLeft.accept(e);
            // Only the old top gets an event, and it is handed to doc.actor.post instead of being
            // dispatched during the removal.
            if (e == top) doc.actor.post(() -> fullscreenEvent("fullscreenchange", e));
        }
        // fullscreenEnded runs only when this removal is what emptied the stack.
        if (any && fullscreens.isEmpty()) fullscreenEnded.run();
    }

    /** Fire a fullscreen event through the document's event dispatcher. */
    void fullscreenEvent(String type, Element target) {
        DomEvents events = doc.events();
        // Without a dispatcher the event is dropped.
        if (events != null) events.fullscreenEvent(type, target);
    }

    // --- <dialog> ------------------------------------------------------

    /** Only {@code <dialog>} in the HTML namespace participates. */
    private static boolean dialog(Element e) {
        // Tag and namespace must both match exactly; a dialog tag in another namespace is ignored
        // by openRemoved and by valid's modal check.
        return e.tag().equals("dialog") && e.namespace().equals("html");
    }

    private static boolean open(Element dialog) {
        // The open attribute, not the modals set, decides whether a dialog is open; modals only
        // records that it was opened by showModal.
        return dialog.has("open");
    }

    /**
     * Whether a popover operation may proceed: the element must have a
     * popover state, its showing state must equal {@code wantShowing}, it must
     * be connected and must not be a modal dialog. Throws or returns false per
     * {@code throwing} (a showing mismatch never throws).
     */
    private boolean valid(Element e, boolean wantShowing, boolean throwing) {
        // A missing popover attribute is the only case that raises NotSupportedError.
        if (state(e) == State.NONE) {
            if (throwing) throw new DomException("NotSupportedError",
                    "Not supported on elements that do not have a valid popover attribute.");
            return false;
        }
        // Already showing for a show, or already hidden for a hide, returns false quietly even
        // when throwing is set, so repeated calls do nothing.
        if (wantShowing != showing(e)) return false;
        // Example: a connected dialog with a popover attribute that is open through showModal is
        // rejected, while the same dialog opened through show() passes.
        boolean bad = !doc.isConnected(e) || (dialog(e) && modals.contains(e));
        if (!bad) return true;
        if (throwing) throw new DomException("InvalidStateError",
                "Invalid on elements that are not connected or are modal dialogs.");
        return false;
    }

    // --- popover -------------------------------------------------------

    /** {@code showPopover()}: cancelable {@code beforetoggle}
     *  {@code closed→open}, hide unrelated popovers, add to the top layer,
     *  save and move focus, then queue {@code toggle}. */
    public void showPopover(Element e, boolean throwing, Element invoker) {
        doc.actor.check("TopLayer.showPopover");
        // throwing decides whether failures surface as DomException, as for script calls, or as a
        // silent return, as from invoke.
        if (!valid(e, false, throwing)) return;
        // A nested call (from inside an event handler) skips beforetoggle.
        boolean nested = hiding.contains(e);
        // Marked before beforetoggle, so a handler that calls showPopover or hidePopover on e sees
        // nested and skips its own events.
        hiding.add(e);
        try {
            // A canceled beforetoggle aborts the show with no state change; the finally still
            // clears the hiding mark.
            if (!nested && fire(e, "beforetoggle", true, details("closed", "open", invoker))) return;
            // Handlers may have changed the element; check again.
            if (!valid(e, false, throwing)) return;
            State type = state(e);
            // Hiding other popovers runs their handlers too, so state and validity are checked
            // again right after.
            if (type != State.NONE) hideForNewPopover(e, type, invoker, !nested);
            // This throws even when throwing is false, because the stacks were already trimmed for
            // the original type.
            if (state(e) != type) throw new DomException("InvalidStateError",
                    "The popover attribute was changed while showing.");
            if (!valid(e, false, throwing)) return;
            // Manual popovers join neither stack and are tracked through invokers alone.
            if (type == State.AUTO) autos.add(e);
            else if (type == State.HINT) hints.add(e);
            // Stored even when invoker is null, which is how a script-shown popover still counts
            // as showing.
            invokers.put(e, invoker);
            if (doc.host != null) doc.host.topLayerOpened(e, Kind.POPOVER, invoker);
            // This is the focus from before focusSteps runs, which hidePopover restores when
            // focusPrevious is set.
            previousFocus.put(e, doc.activeElement());
            focusSteps(e);
            // Queued last so the toggle describes the final open state.
            queueToggle(e, "closed", "open", invoker);
        } finally {
            hiding.remove(e);
        }
    }

    /**
     * Hide the popovers that {@code e} showing displaces: a manual popover
     * hides nothing; otherwise hide down to the topmost relevant ancestor
     * (for a hint, a showing hint ancestor first, else an auto one).
     */
    private void hideForNewPopover(Element e, State type, Element invoker, boolean events) {
        // Example: with autos [A0, A1, A2], showing an auto whose flat-tree parent lies inside A1
        // hides every hint and A2, keeping A0 and A1.
        if (type == State.MANUAL) return;
        Element ancestor = null;
        // A showing hint ancestor keeps the hints below it and every auto; only without one does
        // the search fall back to the auto stack.
        if (type == State.HINT) ancestor = topmostAncestor(e, hints, invoker);
        if (ancestor == null) ancestor = topmostAncestor(e, autos, invoker);
        hideUntil(ancestor, events);
    }

    /**
     * Hide everything above {@code endpoint}: for a hint endpoint only the
     * hints above it; otherwise all hints and the autos above it.
     * {@code endpoint == null} hides all hints and autos.
     */
    private void hideUntil(Element endpoint, boolean events) {
        // A hint endpoint leaves every auto showing and trims only the hint stack.
        if (endpoint != null && state(endpoint) == State.HINT) {
            // Stops at the endpoint; if the endpoint is not in hints, this empties the hint stack.
            while (!hints.isEmpty() && hints.get(hints.size() - 1) != endpoint)
                hidePopover(hints.get(hints.size() - 1), false, events, false, null);
            return;
        }
        // With an auto or null endpoint every hint goes first, since hints always sit above autos.
        while (!hints.isEmpty())
            hidePopover(hints.get(hints.size() - 1), false, events, false, null);
        // A null endpoint never matches, so this empties the auto stack.
        while (!autos.isEmpty() && autos.get(autos.size() - 1) != endpoint) {
            int before = autos.size();
            hidePopover(autos.get(autos.size() - 1), false, events, false, null);
            // Without this break, a hide that valid blocks, for example for a disconnected
            // popover, would leave the same top and loop forever.
            if (autos.size() == before) break; // could not hide
        }
    }

    /**
     * {@code hidePopover()} and the hide used by light dismiss: a non-manual
     * popover first hides everything above it; then a non-cancelable
     * {@code beforetoggle} {@code open→closed}, removal from the top layer,
     * optional focus restore and the queued {@code toggle}.
     */
    public void hidePopover(Element e, boolean focusPrevious, boolean events, boolean throwing, Element source) {
        doc.actor.check("TopLayer.hidePopover");
        // Only showing popovers proceed; hiding an already hidden one returns quietly.
        if (!valid(e, true, throwing)) return;
        boolean nested = hiding.contains(e);
        hiding.add(e);
        try {
            // Nested calls never fire beforetoggle and pass events=false down the cascade.
            boolean fire = events && !nested;
            if (state(e) != State.MANUAL) {
                // Everything stacked above e is hidden first, so popovers above it close before it
                // does; a manual popover skips this because it is in neither stack.
                hideUntil(e, fire);
            }
            // Re-check after the cascade: a handler may already have hidden us.
            if (!valid(e, true, throwing)) return;
            // Read before the maps are cleared: the queued toggle reports the original invoker,
            // while beforetoggle reports source.
            Element invoker = invokers.get(e);
            if (fire) {
                // Non-cancelable, so the return value is ignored and the hide proceeds unless a
                // handler changed the state.
                fire(e, "beforetoggle", false, details("open", "closed", source));
            }
            // A handler may have hidden or disconnected e; in that case nothing further is removed
            // or queued.
            if (!valid(e, true, throwing)) return;
            autos.remove(e);
            hints.remove(e);
            invokers.remove(e);
            if (doc.host != null) doc.host.topLayerClosed(e);
            // The saved focus is always discarded, but it is restored only when asked and only if
            // that element is still connected.
            Element back = previousFocus.remove(e);
            if (focusPrevious && back != null && doc.isConnected(back)) doc.focus(back);
            // Nothing is queued for a silent hide, such as a cascade run with events=false outside
            // a nested call.
            if (fire || nested) queueToggle(e, "open", "closed", invoker);
        } finally {
            hiding.remove(e);
        }
    }

    /** {@code togglePopover(force)}; returns whether it is now shown. */
    public boolean togglePopover(Element e, Boolean force, Element source) {
        doc.actor.check("TopLayer.togglePopover");
        boolean showing = showing(e);
        // Example: while showing, force null hides; force true falls through to showPopover, where
        // valid sees e already showing and returns, so it stays shown.
        if (showing && (force == null || !force)) hidePopover(e, true, true, true, null);
        else if (force != null && !force) valid(e, showing, true);
        else showPopover(e, true, source);
        // Reports the state after the call, which handlers may have changed.
        return showing(e);
    }

    /**
     * The topmost relevant ancestor: walks the flat-tree ancestors of
     * {@code e} and of {@code invoker} for a showing element in {@code list},
     * and returns the one highest in {@code list}; null if none.
     */
    private Element topmostAncestor(Element e, List<Element> list, Element invoker) {
        Element best = null;
        int bestAt = -1;
        // The element itself is skipped: one search starts at its flat-tree parent and the other
        // at the invoker, if there is one.
        for (Element start : new Element[] {flatParent(e), invoker}) {
            Element p = nearestOpen(start, list);
            int at = p == null ? -1 : list.indexOf(p);
            // A higher index is higher in the stack. Example: the parent chain finds index 1 and
            // the invoker chain index 3, so index 3 wins; with no hits, bestAt stays -1 and the
            // result is null.
            if (at > bestAt) {
                bestAt = at;
                best = p;
            }
        }
        return best;
    }

    /** Walk {@code p}'s flat-tree ancestors (inclusive) for one in {@code list};
     *  an ancestor with a {@code popovertarget} attribute also matches through
     *  its target. */
    private Element nearestOpen(Element p, List<Element> list) {
        for (Element q = p; q != null; q = flatParent(q)) {
            if (list.contains(q)) return q;
            // Following popovertarget means an element inside an invoker counts as inside that
            // invoker's showing target.
            Element t = q.has("popovertarget") ? popoverTarget(q) : null;
            if (t != null && list.contains(t)) return t;
        }
        return null;
    }

    /** Flat-tree parent: the assigned slot for a slotted element, else the
     *  tree parent, else the shadow host. */
    private static Element flatParent(Element e) {
        if (e == null) return null;
        // Slot assignment wins over the light-tree parent, so slotted content climbs through its
        // slot.
        Element slot = e.assignedSlot();
        if (slot != null) return slot;
        Element p = e.parent();
        // Without a parent, the walk continues at the shadow host, so a shadow tree's top climbs
        // out to its host.
        return p != null ? p : e.shadowHost();
    }

    // --- invokers ------------------------------------------------------

    /**
     * The popover target of an invoker. An explicitly set target is used
     * while the attribute still holds the value written with it, and only if
     * it shares the invoker's root; otherwise the {@code popovertarget}
     * attribute is looked up by id in the invoker's root. Null when none.
     */
    public Element popoverTarget(Element invoker) {
        Element set = explicit.get(invoker);
        // The explicit target counts only while the attribute still holds exactly the value
        // written with it; any other value falls through to the id lookup.
        if (set != null && invoker.has("popovertarget")
                && String.valueOf(invoker.attr("popovertarget")).equals(explicitAttr.get(invoker)))
            return top(set) == top(invoker) ? set : null;
        String id = invoker.attr("popovertarget");
        // A missing attribute gives null, and an empty value gives null through byId.
        return id == null ? null : byId(top(invoker), id);
    }

    /** Root of an element's tree. */
    private static Element top(Element e) {
        Element up = e;
        while (up.parent() != null) up = up.parent();
        return up;
    }

    /** Set an explicit popover target: null removes the attribute and the
     *  target; otherwise the attribute is set to empty and the target stored. */
    public void popoverTarget(Element invoker, Element target) {
        doc.actor.check("TopLayer.popoverTarget");
        if (target == null) {
            // Removing the attribute also drops the stored target.
            doc.removeAttribute(invoker, "popovertarget");
            explicit.remove(invoker);
            return;
        }
        // Written with an empty value, which matches explicitAttr and never resolves through byId.
        doc.setAttribute(invoker, "popovertarget", "");
        explicit.put(invoker, target);
        explicitAttr.put(invoker, "");
    }

    /** First element in tree order under {@code root} with id {@code id};
     *  null for an empty id. */
    private static Element byId(Element root, String id) {
        if (id.isEmpty()) return null;
        // Children are pushed in reverse so they pop in document order, making this a pre-order
        // walk.
        List<Element> stack = new ArrayList<>(List.of(root));
        while (!stack.isEmpty()) {
            Element e = stack.remove(stack.size() - 1);
            if (id.equals(e.attr("id"))) {
                // On a hit the result is taken from firstWithId, which returns the first match in
                // tree order, with e as the fallback.
                Element first = firstWithId(root, id);
                return first != null ? first : e;
            }
            List<Node> kids = e.children();
            for (int i = kids.size() - 1; i >= 0; i--)
                if (kids.get(i) instanceof Element k) stack.add(k);
        }
        return null;
    }

    /** First element in tree order whose id equals {@code id}. */
    private static Element firstWithId(Element root, String id) {
        // Recursive pre-order search; the recursion is as deep as the tree.
        if (id.equals(root.attr("id"))) return root;
        for (Node k : root.children()) {
            if (k instanceof Element c) {
                Element found = firstWithId(c, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Activate an invoker per its {@code popovertargetaction}. Returns true
     *  when it has a popover target, even if the action is a no-op. */
    public boolean invoke(Element invoker) {
        doc.actor.check("TopLayer.invoke");
        Element target = popoverTarget(invoker);
        // Targets without a popover attribute are reported as not handled.
        if (target == null || state(target) == State.NONE) return false;
        // String.valueOf turns a missing attribute into "null", which matches neither show nor
        // hide and so acts as a toggle.
        String action = String.valueOf(invoker.attr("popovertargetaction")).toLowerCase(Locale.ROOT);
        boolean showing = showing(target);
        // Example: show on a showing target, or hide on a hidden one, does nothing but still
        // returns true.
        if ((action.equals("show") && showing) || (action.equals("hide") && !showing)) return true;
        // Any other action hides a showing target with focus restore and the invoker as source,
        // and shows a hidden one without throwing.
        if (showing && !action.equals("show"))
            hidePopover(target, true, true, false, invoker);
        else if (!showing)
            showPopover(target, false, invoker);
        return true;
    }

    // --- show (non-modal) / showModal / close --------------------------

    /** {@code show()}: no-op when open non-modally, throws when open as modal
     *  or showing as a popover. Fires cancelable {@code beforetoggle}; if not
     *  canceled and still closed, opens, moves focus and queues {@code toggle}. */
    public void show(Element d) {
        doc.actor.check("TopLayer.show");
        if (open(d)) {
            if (modals.contains(d)) throw new DomException("InvalidStateError",
                    "The dialog is already open as a modal dialog.");
            return;
        }
        // A dialog that is also a showing popover cannot be opened as a dialog.
        if (state(d) != State.NONE && showing(d)) throw new DomException("InvalidStateError",
                "The dialog is a showing popover.");
        // Canceling beforetoggle leaves the dialog closed, with nothing saved or queued.
        if (fire(d, "beforetoggle", true, details("closed", "open", null))) return;
        // Re-check after the handler: it may have opened the dialog itself.
        if (open(d)) return;
        // A non-modal open only sets the attribute; nothing enters the top layer or reaches the
        // host.
        doc.setAttribute(d, "open", "");
        previousFocus.put(d, doc.activeElement());
        focusSteps(d);
        queueToggle(d, "closed", "open", null);
    }

    /** {@code showModal()}: throws when disconnected, open non-modally or
     *  showing as a popover; adds the dialog to the top layer as modal. */
    public void showModal(Element d) {
        doc.actor.check("TopLayer.showModal");
        // showModal on an already modal dialog does nothing, but on a dialog open through show()
        // it throws.
        if (open(d)) {
            if (modals.contains(d)) return;
            throw new DomException("InvalidStateError", "The dialog is already open as a non-modal dialog.");
        }
        if (!doc.isConnected(d)) throw new DomException("InvalidStateError", "The dialog is not connected.");
        if (state(d) != State.NONE && showing(d)) throw new DomException("InvalidStateError",
                "The dialog is a showing popover.");
        if (fire(d, "beforetoggle", true, details("closed", "open", null))) return;
        // Unlike show, a change made by a beforetoggle handler throws here instead of returning.
        if (open(d) || !doc.isConnected(d)) throw new DomException("InvalidStateError",
                "The dialog changed while opening.");
        doc.setAttribute(d, "open", "");
        // Added after the attribute is set, so membership in modals always goes with an open
        // dialog.
        modals.add(d);
        if (doc.host != null) doc.host.topLayerOpened(d, Kind.MODAL, null);
        previousFocus.put(d, doc.activeElement());
        focusSteps(d);
        queueToggle(d, "closed", "open", null);
    }

    /** {@code close(returnValue)}: no-op if already closed. Fires a
     *  non-cancelable {@code beforetoggle}, removes {@code open}, stores the
     *  result, restores focus, queues {@code toggle} and posts {@code close}. */
    public void close(Element d, String result) {
        doc.actor.check("TopLayer.close");
        if (!open(d)) return;
        // Non-cancelable, so its result is ignored.
        fire(d, "beforetoggle", false, details("open", "closed", null));
        // Re-check: a handler may have already closed this dialog.
        if (!open(d)) return;
        // Marked as hiding so openRemoved ignores this removal of the attribute.
        hiding.add(d);
        try { doc.removeAttribute(d, "open"); }
        finally { hiding.remove(d); }
        // Only modal dialogs were in the top layer, so only they notify the host.
        if (modals.remove(d) && doc.host != null) doc.host.topLayerClosed(d);
        // Set returnValue before the close event fires.
        if (result != null) returnValues.put(d, result);
        Element back = previousFocus.remove(d);
        if (back != null && doc.isConnected(back)) doc.focus(back);
        queueToggle(d, "open", "closed", null);
        // close is always posted, never dispatched synchronously, and is not cancelable.
        doc.actor.post(() -> fire(d, "close", false, null));
    }

    /**
     * Per-dialog return values; a dialog that never got one reads as the empty string.
     */
    private final Map<Element, String> returnValues = new IdentityHashMap<>();

    public String returnValue(Element d) {
        return returnValues.getOrDefault(d, "");
    }

    public void returnValue(Element d, String value) {
        returnValues.put(d, value);
    }

    /** Request to close a dialog: fire cancelable {@code cancel}; only if not
     *  prevented does {@code close()} run. */
    public void requestClose(Element d, String result) {
        doc.actor.check("TopLayer.requestClose");
        if (!open(d)) return;
        // A canceled cancel event leaves the dialog open and skips close entirely.
        if (fire(d, "cancel", true, null)) return;
        close(d, result);
    }

    /**
     * The {@code closedby} value. Only {@code any}, {@code closerequest} and
     * {@code none} are valid (case-insensitive); anything else falls back to
     * {@code closerequest} for a modal dialog and {@code none} otherwise.
     */
    public String closedBy(Element d) {
        String v = d.attr("closedby");
        if (v != null) {
            String k = v.toLowerCase(Locale.ROOT);
            // Example: closedby="ANY" gives any, while closedby="x" gives closerequest on a modal
            // dialog and none otherwise.
            if (k.equals("any") || k.equals("closerequest") || k.equals("none")) return k;
        }
        return modals.contains(d) ? "closerequest" : "none";
    }

    /**
     * A dialog lost its {@code open} state outside {@code close()}: drop it
     * from the modal set, forget the saved focus, queue {@code toggle} and
     * post {@code close}. Ignored for non-dialogs and dialogs mid-close.
     */
    void openRemoved(Element d) {
        // Returns early for a dialog that close has marked in hiding around its own attribute
        // removal.
        if (!dialog(d) || hiding.contains(d)) return;
        if (modals.remove(d) && doc.host != null) doc.host.topLayerClosed(d);
        // Unlike close, focus is not restored; the saved element is simply forgotten.
        previousFocus.remove(d);
        queueToggle(d, "open", "closed", null);
        doc.actor.post(() -> fire(d, "close", false, null));
    }

    /** Drop an element's top-layer entries without events or focus restore. */
    public void layerGone(Element e) {
        // Neither the host nor any listener is told, unlike removing and unfullscreen.
        autos.remove(e);
        hints.remove(e);
        invokers.remove(e);
        modals.remove(e);
        fullscreens.removeIf(f -> f == e);
    }

    /**
     * {@code n} is about to be removed: fullscreen elements inside it leave
     * the stack, and showing popovers and modal dialogs inside it leave the
     * top layer silently (no events, no focus restore).
     */
    void removing(Node n) {
        // Only elements can contain top-layer entries; other nodes are ignored.
        if (!(n instanceof Element e)) return;
        // Fullscreen is handled separately because it has its own callbacks and posted event.
        removingFullscreen(e);
        if (autos.isEmpty() && hints.isEmpty() && modals.isEmpty() && invokers.isEmpty()) return;
        // Collected first, because removing from modals while iterating over it would break the
        // iteration.
        List<Element> gone = new ArrayList<>();
        for (Element p : autos) if (contains(e, p)) gone.add(p);
        for (Element p : hints) if (contains(e, p)) gone.add(p);
        for (Element p : modals) if (contains(e, p)) gone.add(p);
        for (Element p : invokers.keySet()) if (contains(e, p) && !gone.contains(p)) gone.add(p);
        for (Element p : gone) {
            // Each element is cleared from all four structures at once, then the host is told once
            // per element.
            autos.remove(p); hints.remove(p); invokers.remove(p); modals.remove(p);
            if (doc.host != null) doc.host.topLayerClosed(p);
        }
    }

    /** Whether {@code root} is a shadow-including inclusive ancestor of {@code e}. */
    private static boolean contains(Element root, Element e) {
        // Crosses shadow boundaries through shadowHost but, unlike flatParent, ignores slot
        // assignment.
        for (Element p = e; p != null; p = p.parent() != null ? p.parent() : p.shadowHost()) {
            if (p == root) return true;
        }
        return false;
    }

    /** Light dismiss after an outside press: hide all popovers above the
     *  target's topmost showing auto ancestor. */
    public void lightDismiss(Element target) {
        // Nothing is dismissed when no auto or hint popover is showing; manual popovers are never
        // light-dismissed.
        if (autos.isEmpty() && hints.isEmpty()) return;
        // If the press landed outside every showing auto, ancestor is null and hideUntil closes
        // every hint and auto.
        Element ancestor = nearestOpen(target, autos);
        hideUntil(ancestor, true);
    }

    // --- events & queued toggles ---------------------------------------

    private static Map<String, Object> details(String old, String now, Element source) {
        Map<String, Object> d = new HashMap<>();
        d.put("oldState", old);
        d.put("newState", now);
        // source is left out entirely rather than stored as null.
        if (source != null) d.put("source", source);
        return d;
    }

    /** Fire an event at {@code target}; true only for a cancelable event the
     *  dispatcher reports as canceled. False when there is no dispatcher. */
    private boolean fire(Element target, String type, boolean cancelable, Map<String, Object> details) {
        DomEvents events = doc.events();
        if (events == null) return false;
        // A non-cancelable event always yields false whatever the dispatcher returns, so callers
        // branch only on a real cancellation.
        return events.dispatch(doc.event(type, target, false, cancelable, details)) && cancelable;
    }

    /** Post a {@code toggle} event. A pending toggle for the same element is
     *  superseded: the new one keeps the pending old state. */
    private void queueToggle(Element e, String old, String now, Element source) {
        String[] pending = toggles.get(e);
        // Example: show, then hide before the first task runs. The first call stores [closed,
        // open], the second [closed, closed]; the first task sees it was replaced and returns, and
        // the second fires closed→closed.
        String[] mine = {pending != null ? pending[0] : old, now};
        toggles.put(e, mine);
        doc.actor.post(() -> {
            // Compared by identity, so only the latest array stored for e may fire.
            if (toggles.get(e) != mine) return; // superseded by a later toggle
            toggles.remove(e);
            // source is captured per call, so the surviving task reports the last caller's source.
            fire(e, "toggle", false, details(mine[0], mine[1], source));
        });
    }

    /** Focus the first descendant with {@code autofocus} in tree order, else
     *  the first descendant that accepts focus, else {@code root} itself. */
    private void focusSteps(Element root) {
        Element first = null;
        // First match in tree order: pre-order walk, stop at the first hit.
        List<Element> stack = new ArrayList<>(List.of(root));
        // The root's own autofocus is ignored, and the loop stops at the first descendant that has
        // the attribute.
        while (!stack.isEmpty() && first == null) {
            Element e = stack.remove(stack.size() - 1);
            if (e != root && e.has("autofocus")) first = e;
            List<Node> kids = e.children();
            for (int i = kids.size() - 1; i >= 0; i--)
                if (kids.get(i) instanceof Element k) stack.add(k);
        }
        if (first != null) {
            doc.focus(first);
        } else if (!focusDescendant(root)) {
            doc.focus(root);
        }
    }

    /** Try to focus each descendant in tree order; true once one becomes the
     *  active element. */
    private boolean focusDescendant(Element root) {
        for (Node k : root.children()) {
            if (k instanceof Element c) {
                // Focusability is tested by trying: doc.focus is called and the active element
                // checked, so a descendant that does not take focus is skipped.
                doc.focus(c);
                if (doc.activeElement() == c) return true;
                // Depth-first, so a child's own descendants are tried before its next sibling.
                if (focusDescendant(c)) return true;
            }
        }
        return false;
    }
}
