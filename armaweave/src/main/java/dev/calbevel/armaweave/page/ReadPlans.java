/*
 * Walks a page's element tree once, depth-first, carrying a chain of Locals that maps bound names
 * to the plan node each stands for. read turns each Expr.Ref either into children under the single
 * root builder or into children under a local's plan. Inside an each element, a path such as
 * item.x is therefore recorded under the list's items plan. Names bound by state, and index names,
 * map to null, so reads through them record nothing. An IllegalArgumentException from parsing is
 * rethrown as a ViewException carrying the element's line.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.ViewException;
import dev.calbevel.armaweave.bind.Binds;
import dev.calbevel.armaweave.bind.Expr;
import dev.calbevel.armaweave.bind.Template;
import dev.calbevel.armaweave.data.ReadPlan;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Derives a page's {@link ReadPlan} statically from its markup. {@code each} and
 * {@code state} attributes bind local names inside their element; references to
 * other names are recorded as reads of root state.
 */
public final class ReadPlans {

    /** The loop and state variables in scope, each mapped to its plan or to null. */
    private static final class Locals {
        /**
         * Scopes form a chain, and the nearest scope that binds a name shadows outer ones.
         */
        private final Locals parent;
        private final Map<String, ReadPlan.Builder> names = new HashMap<>();

        Locals(Locals parent) {
            this.parent = parent;
        }

        /**
         * This uses containsKey rather than find's result, because a name bound to null is still a
         * local and must not fall through to root state.
         */
        boolean has(String name) {
            for (Locals l = this; l != null; l = l.parent) {
                if (l.names.containsKey(name)) {
                    return true;
                }
            }
            return false;
        }

        /** The plan the nearest local of this name stands for, or null. */
        ReadPlan.Builder find(String name) {
            for (Locals l = this; l != null; l = l.parent) {
                if (l.names.containsKey(name)) {
                    return l.names.get(name);
                }
            }
            return null;
        }
    }

    /**
     * Every read that does not pass through a local lands under this builder.
     */
    private final ReadPlan.Builder root = ReadPlan.builder();

    private ReadPlans() {
    }

    /** Builds the read plan of a page. */
    public static ReadPlan of(Element page) {
        ReadPlans plans = new ReadPlans();
        plans.walk(page, new Locals(null));
        return plans.root.build();
    }

    private void walk(Element el, Locals locals) {
        // Skipped tags contribute nothing, not even from their children.
        if (BoxBuilder.SKIPPED.contains(el.tag())) {
            return;
        }
        int line = el.line();
        // A plain element records no reads of its own; only its child elements are walked, in the
        // same scope.
        if (el.plain()) {
            for (Node child : el.children()) {
                if (child instanceof Element e) {
                    walk(e, locals);
                }
            }
            return;
        }
        try {
        // The each scope also covers if and key on the same element, so an if can read through the
        // loop item.
        Locals inner = locals;
        if (el.has("each")) {
            inner = each(el.attr("each"), locals, line);
        }
        if (el.has("if")) {
            expr(el.attr("if"), inner, line);
        }
        if (el.has("key")) {
            template(el.attr("key"), inner, line);
        }
        // State names are in scope for attributes and children but not for each, if or key.
        Locals scoped = inner;
        if (el.has("state")) {
            scoped = new Locals(inner);
            for (Expr.Binding b : Expr.parseBindings(el.attr("state"), new ArrayList<>())) {
                for (Expr.Ref ref : b.reads()) {
                    // Reads of each binding happen before its name is added, so a binding sees
                    // earlier bindings but not itself.
                    read(ref, scoped, line, false);
                }
                scoped.names.put(b.name(), null);
            }
        }
        // A form template reads its form source deep, outside the element's state scope.
        boolean formTemplate = el.tag().equals("template") && el.has("form");
        // The form source is read in the scope without the state names and marked deep.
        if (formTemplate) {
            List<Expr.Ref> refs = new ArrayList<>();
            Expr.parse(el.attr("form"), refs);
            for (Expr.Ref ref : refs) {
                ReadPlan.Builder node = read(ref, inner, line, false);
                if (node != null) {
                    node.deep();
                }
            }
        }
        // Attributes read in the element's state scope.
        for (Map.Entry<String, String> attr : el.attrs().entrySet()) {
            String name = attr.getKey();
            String value = attr.getValue();
            if (formTemplate && name.equals("form")) {
                continue;
            }
            // For example, bind="user.name" reads user with identity and adds the child "name"
            // under it, while bind="count" reads count and marks the root.
            if (name.equals("bind")) {
                Binds.Path path = Binds.Path.parse(value);
                List<String> rest = path.rest();
                if (rest.isEmpty()) {
                    // A bare name bind reads the name and marks the root's identity.
                    read(new Expr.Ref(path.head(), List.of()), scoped, line, false);
                    root.identity();
                    continue;
                }
                // A path bind reads its owner with identity and adds the last key under it.
                ReadPlan.Builder owner = read(new Expr.Ref(path.head(), rest.subList(0, rest.size() - 1)),
                        scoped, line, true);
                if (owner != null) {
                    owner.child(rest.get(rest.size() - 1), line);
                }
                continue;
            }
            // Syntax attributes are skipped here; the ones this walk needs are handled above.
            if (BoxBuilder.SYNTAX.contains(name)) {
                continue;
            }
            if (name.startsWith("class:")) {
                expr(value, scoped, line);
                continue;
            }
            if (BoxBuilder.EVENTS.contains(name)) {
                // Event attributes parse as calls, not as templates.
                call(value, scoped, line);
                continue;
            }
            if (!el.plain()) {
                template(value, scoped, line);
            }
        }
        for (Node child : el.children()) {
            // Text is read as a template and keeps its own line for errors.
            if (child instanceof Text t) {
                if (!el.plain()) {
                    template(t.text(), scoped, t.line());
                }
            } else {
                walk((Element) child, scoped);
            }
        }
        } catch (IllegalArgumentException e) {
            throw new ViewException(e.getMessage(), line, e);
        }
    }

    /** An {@code each} header: the items plan and the item / index binding names. */
    private Locals each(String src, Locals locals, int line) {
        // Splits at the first " in ". For example, "item, i in rows" reads rows, binds item to the
        // rows items plan and binds i to null.
        int in = src.indexOf(" in ");
        if (in < 0) {
            throw new IllegalArgumentException("each needs 'item in list' or 'item, index in list'");
        }
        List<Expr.Ref> refs = new ArrayList<>();
        Expr.parse(src.substring(in + 4), refs);
        List<ReadPlan.Builder> lists = new ArrayList<>();
        for (Expr.Ref ref : refs) {
            lists.add(read(ref, locals, line, false));
        }
        // A single literal path binds the item to its items plan; any other source reads deep.
        boolean path = refs.size() == 1 && lists.get(0) != null && !refs.get(0).open();
        if (!path) {
            for (ReadPlan.Builder list : lists) {
                if (list != null) {
                    list.deep();
                }
            }
        }
        Locals row = new Locals(locals);
        String[] vars = src.substring(0, in).split(",");
        // Only the first two comma-separated names are bound.
        row.names.put(vars[0].trim(), path ? lists.get(0).items(line) : null);
        if (vars.length > 1) {
            row.names.put(vars[1].trim(), null);
        }
        return row;
    }

    private void expr(String src, Locals locals, int line) {
        List<Expr.Ref> refs = new ArrayList<>();
        Expr.parse(src, refs);
        for (Expr.Ref ref : refs) {
            read(ref, locals, line, false);
        }
    }

    private void template(String src, Locals locals, int line) {
        for (String source : Template.sources(src)) {
            expr(source, locals, line);
        }
    }

    /**
     * An event attribute reads its arguments with identity, and also the object the
     * action is called on when the action is a dotted name.
     */
    private void call(String src, Locals locals, int line) {
        List<Expr.Ref> refs = new ArrayList<>();
        Expr.Call call = Expr.parseCall(src, refs);
        for (Expr.Ref ref : refs) {
            read(ref, locals, line, true);
        }
        // For example, the action "cart.items.add" reads cart.items with identity. An action
        // starting with $, with no dot, or with only a leading dot reads nothing extra.
        int dot = call.action().lastIndexOf('.');
        if (dot > 0 && !call.action().startsWith("$")) {
            String[] parts = call.action().substring(0, dot).split("\\.");
            List<String> rest = List.of(parts).subList(1, parts.length);
            read(new Expr.Ref(parts[0], rest), locals, line, true);
        }
    }

    /**
     * Records one reference, following its path through the scope. {@code $} names and
     * locals without a plan record nothing.
     */
    private ReadPlan.Builder read(Expr.Ref ref, Locals locals, int line, boolean identity) {
        // A $ name is never recorded, and its null result tells callers there is no node to
        // extend.
        if (ref.head().startsWith("$")) {
            return null;
        }
        ReadPlan.Builder node;
        if (locals.has(ref.head())) {
            node = locals.find(ref.head());
            if (node == null) {
                return null; // a local without a plan
            }
        } else {
            // A name that is not local becomes a child of the root, and its path extends from
            // there.
            node = root.child(ref.head(), line);
        }
        for (String part : ref.path()) {
            node = node.child(part, line);
        }
        // An open reference marks its last node deep; the node is returned so callers can add
        // children or mark it deep themselves.
        if (ref.open()) {
            node.deep();
        }
        if (identity) {
            node.identity();
        }
        return node;
    }
}
