/*
 * Carries edits and events from a page's controls into its state and out to the host. commit takes
 * a closing field's draft and either hands plain controls to the forms machinery or, through
 * fireInput, writes a bound state and then runs the change handler. fire evaluates a handler's
 * action call in the element's scope with $value, $shift and $ctrl in it. It handles $close and
 * the window buttons against the page, writes $set and $toggle into the owning state map and tells
 * the pipeline, and sends every other action to the host as an ActionCall. A failed bind or action
 * becomes the page's problem message plus a log warning instead of propagating.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.bind.Expr;
import dev.calbevel.armaweave.bind.Scope;
import dev.calbevel.armaweave.data.ActionCall;
import dev.calbevel.armaweave.data.FrozenCell;
import dev.calbevel.armaweave.data.HostCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Committing a field's text as it closes, writing controls, and running actions. Belongs to a {@link PageView}.
 */
final class Bindings {

    Bindings(PageView pv) { this.pv = pv; }

    /** The owning page; its presentation state, bridge queues, and layout machine are reached through here. */
    final PageView pv;

    // the value a field started from, per box key, so the change event fires only when the text differs from it
    final Map<String, String> changeBase = new HashMap<>();

    /** Commits a field's typed text when it closes: as instance state on a plain control, as a change event on a bound control. */
    void commit(Box box) {
        // Removing both the draft and the base here ends the edit session, so a second commit
        // without a fresh draft finds nothing to do.
        StringBuilder draft = pv.fieldText.drafts.remove(box.key);
        String base = changeBase.remove(box.key);
        if (plain(box)) {
            boolean typed = draft != null;
            // Touched holds only the first time a dirty value meets a control not yet marked as
            // interacted; marking it below keeps later commits from counting again.
            boolean touched = pv.controls.dirtyValueFlag(box.source) && !pv.controls.interacted(box.source);
            if (touched) pv.controls.markInteracted(box.source);
            // sources that read control state as data must re-render after an interaction
            if (typed || touched && pv.layerStack.layerOf(box.key).builder.readsDynamicFormStates()) {
                pv.forms.controlsChanged(java.util.List.of(box.source), typed);
            }
            return;
        }
        if (draft == null) return;                                    // nothing open for editing
        String value = draft.toString();
        // With no recorded start value the element's value attribute, or empty text, is the
        // reference; typing "abc" over value="abc" fires nothing.
        if (base == null) base = box.attrs.getOrDefault("value", "");
        if (!value.equals(base)) fireInput(box, box.inst().onChange, value);
    }

    /** Fires a change, writing the value to a bound state first. */
    void fireInput(Box box, Expr.Call call, Object value) {
        if (plain(box)) {
            pv.forms.writePlain(box, value);                             // a plain control changes instance state, no event
            return;
        }
        // A bound control writes its state even when it has no handler.
        if (box.inst().bind != null) {
            try {
                pv.forms.writeBind(box, value);                          // the handler sees the new state
            } catch (RuntimeException e) {
                // a write the state rejects reports through the page like any other error
                problem("Bind " + box.inst().bind.text() + ": " + e.getMessage());
                return;
            }
            if (call == null) return;                                    // no handler to run after the bind
        }
        // An unbound control with a null call reaches fire, which returns at once.
        fire(box, call, value);
    }

    /** Whether a control takes a plain path (local state, no change event). */
    static boolean plain(Box box) {
        return box.source != null && box.source.plain();
    }

    /** Peels a frozen iteration cell to its value.
     * @param v the value to unwrap
     * @return the cell's value for a cell, v untouched otherwise
     */
    static Object unwrap(Object v) {
        return v instanceof FrozenCell c ? c.value() : v;
    }

    /** Evaluates an event handler's action (plus $value).
     * @param box the element firing the event
     * @param call the handler's action call, or null for an unhandled event
     * @param value the event's value, bound to $value
     */
    void fire(Box box, Expr.Call call, Object value) {
        fire(box, call, value, Map.of());
    }

    /** Fires an action with extra scope bindings on top of $value.
     * @param box the element firing the event
     * @param call the handler's action call, or null for an unhandled event
     * @param value the event's value, bound to $value
     * @param vars extra bindings in scope for the arguments
     */
    void fire(Box box, Expr.Call call, Object value, Map<String, Object> vars) {
        if (call == null) return;
        // Layer id 0 is the base page, which $close treats differently from layers stacked over
        // it.
        PageView.Layer layer = pv.layerStack.layerOf(box.key);
        switch (call.action()) {                                          // actions handled here, against this page's presentation state
            case "$close" -> {
                // On the base layer the whole screen closes through the host; on any other layer
                // only that layer is removed.
                if (layer.id == 0) pv.out(new HostCommand.CloseScreen());
                else pv.layerStack.close(layer);
                return;
            }
            // the page's own window buttons; the window settings gate them, and without them the name goes out
            // as an ordinary action
            case "$minimize", "$maximize", "$closeWindow" -> {
                // With window controls off, the arrow case ends without returning, so the action
                // name is built into an ActionCall below like any other.
                if (pv.settings.window().controls()) {
                    pv.out(new HostCommand.Window(switch (call.action()) {
                        case "$minimize" -> HostCommand.WindowAction.MINIMIZE;
                        case "$maximize" -> HostCommand.WindowAction.TOGGLE_MAXIMIZE;
                        default -> HostCommand.WindowAction.CLOSE;
                    }));
                    return;
                }
            }
            default -> { }
        }
        // The handler scope is a fresh child of the pipeline's current scope for this layer and
        // the element's scope, with the modifier keys as they are now.
        Scope scope = pv.pipeline.current(layer, box.inst.scope).child().with("$value", value)
            .with("$shift", pv.in.shift()).with("$ctrl", pv.in.ctrl());
        // Extra bindings are applied last, so one named $value or $shift replaces the standard
        // one.
        for (var v : vars.entrySet()) scope = scope.with(v.getKey(), v.getValue());
        try {
            List<Object> args = new ArrayList<>();
            // All arguments are evaluated before anything is written or sent; an evaluation that
            // throws lands in the catch and no action goes out.
            for (Expr arg : call.args()) args.add(arg.eval(scope));
            switch (call.action()) {
                case "$set", "$toggle" -> {
                    // state change: write it into the owning state and report the change to the pipeline
                    String name = changeState(scope, call.action(), args);
                    pv.pipeline.stateChanged(scope.stateOwning(name), name);
                }
                default -> pv.out(new ActionCall(layer.id, call.action(), args));
            }
        } catch (RuntimeException e) {
            // a broken handler (an unknown state, a wrong argument) reports as a page problem
            problem("Action " + call.action() + ": " + e.getMessage());
        }
    }

    /** Writes an event's result into the scope that owns the state name. A toggle negates the state, a set takes the value.
     * @param scope the handler's scope
     * @param action {@code $set} or {@code $toggle}
     * @param args for a set, the state name and the new value; for a toggle, the name alone
     * @return the name written
     */
    private static String changeState(Scope scope, String action, List<Object> args) {
        boolean toggle = action.equals("$toggle");
        // The arity is checked first: $set("open") throws "$set takes a name and a value",
        // $toggle("a", 1) throws "$toggle takes a name".
        if (args.size() != (toggle ? 1 : 2)) throw new IllegalArgumentException(
                action + " takes " + (toggle ? "a name" : "a name and a value"));
        String name = Expr.text(args.get(0));
        Map<String, Object> owner = scope.stateOwning(name);
        if (owner == null) throw new IllegalArgumentException(
                "No state named '" + name + "': an element around this one needs state=\"" + name + ": ...\"");
        if (toggle) {
            // The stored result is a Boolean, the negation of the old value's truthiness, whatever
            // type the old value had.
            owner.put(name, !Expr.truthy(owner.get(name)));
            return name;
        }
        Object value = unwrap(args.get(1));                // store a cell's value, not the cell
        // The length check runs after unwrapping, so a cell holding long text is caught too; 65536
        // characters pass, 65537 throw.
        if (value instanceof CharSequence s && s.length() > 65536) {
            // the stored string itself is capped
            throw new IllegalArgumentException("Text longer than 65536 characters");
        }
        owner.put(name, value);
        return name;
    }

    /** Records a problem with the page on the page and in the log. */
    private void problem(String message) {
        // Only the latest problem is kept on the page; each call overwrites the previous one.
        pv.problem = message;
        PageView.LOG.log(System.Logger.Level.WARNING, "Page '" + pv.layers.get(0).parsed.path()
            + "': " + message);
    }

    static int parseInt(String s, int def) {
        // The text is trimmed first, so " 42 " gives 42, while "4x" or "" gives def.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    /** Concatenates an element's visible text, taking an element's alt text in place of its contents. */
    static String text(Box box) {
        StringBuilder out = new StringBuilder();
        // Each non-text child recurses, unless it has an alt attribute, whose value stands in for
        // its whole subtree.
        for (Box b : box.kids) {
            if (b.kind == Box.Kind.TEXT) out.append(b.text);
            else if (!"true".equals(b.attrs.get("aria-hidden")))                   // decorative subtrees stay out
                out.append(b.attrs.containsKey("alt") ? b.attrs.get("alt") : text(b));
        }
        // Every whitespace run becomes one space, so "a\n  b" gives "a b"; a single leading or
        // trailing space survives.
        return out.toString().replaceAll("\\s+", " ");
    }
}
