/*
 * Holds the variables a binding expression sees, as a chain of scopes ending at one root over a
 * model. A name is resolved level by level from the innermost scope: a state map containing it
 * answers first, then a local variable, then, at the root only, a property of the model read
 * through the Reader shared by the whole chain. home reports where that walk would stop without
 * reading anything, and rebase copies a chain onto a new model while keeping shared parents
 * shared.
 */
package dev.calbevel.armaweave.bind;

import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * The chain a binding is evaluated against: a child scope reads its local values first and falls back
 * to its parent, and the outermost scope reads a model's properties.
 *
 * <p>A child scope may also carry a <em>state</em> map, which answers reads for the names it contains.</p>
 *
 * <p>Reading a property is delegated to a {@link Reader} the scope carries and its children inherit;
 * it defaults to {@link Props#get}.</p>
 */
public final class Scope {

    /** A variable bound to {@code null} — distinguishes "assigned, value null" from "not a local here". */
    private static final Object MISSING = new Object();

    private final Scope parent;
    private final Object model;
    /**
     * Locals of this level only. A raw null is never stored, because with and rebase store MISSING
     * instead, so a map miss always means the name is not bound here.
     */
    private final Map<String, Object> vars = new HashMap<>();
    private final Map<String, Object> state;
    private final Reader reader;

    /** Reads properties for a scope chain and is told about local and state reads. */
    @FunctionalInterface
    public interface Reader {

        /** The value of a name on a target. */
        Object get(Object target, String name);

        /** A local variable was found during a lookup. */
        default void looked(Object value) {
        }

        /** A state map answered a read for this name. */
        default void stateRead(Map<String, Object> state, String name) {
        }
    }

    private Scope(Scope parent, Object model, Map<String, Object> state) {
        this.parent = parent;
        this.model = model;
        this.state = state;
        // A child always takes its parent's reader, so a Reader given to root(model, reader)
        // governs every property read in the chain.
        this.reader = parent == null ? Props::get : parent.reader;
    }

    private Scope(Object model, Reader reader) {
        this.parent = null;
        this.model = model;
        this.state = null;
        this.reader = reader;
    }

    /** The outermost scope over a model, its properties read through {@link Props#get}. */
    public static Scope root(Object model) {
        return new Scope(null, model, null);
    }

    /** The outermost scope over a model whose property reads run through {@code reader}. */
    public static Scope root(Object model, Reader reader) {
        return new Scope(model, reader);
    }

    /** A property read through this scope's reader. */
    public Object read(Object target, String name) {
        return reader.get(target, name);
    }

    /** A child scope that only adds local variables. */
    public Scope child() {
        return new Scope(this, null, null);
    }

    /** A child scope owning {@code state}. */
    public Scope child(Map<String, Object> state) {
        return new Scope(this, null, state);
    }

    /** True when this scope owns exactly {@code state} (identity, not contents). */
    public boolean holds(Map<String, Object> state) {
        return this.state == state;
    }

    /** The nearest state map in the chain holding {@code name}, or {@code null} when none does. */
    public Map<String, Object> stateOwning(String name) {
        for (Scope s = this; s != null; s = s.parent) {
            if (s.state != null && s.state.containsKey(name)) {
                return s.state;
            }
        }
        return null;
    }

    /**
     * Where a name resolves: the nearest state map owning it, a local variable, or the root model, in
     * {@link #lookup} order; {@code null} when no level answers.
     */
    Home home(String name) {
        // Mirrors lookup without calling the reader, and a local bound to null still reports LOCAL
        // because it is stored as MISSING. The root model is returned as the home of any name not
        // found earlier, whether or not the model has that property.
        for (Scope s = this; s != null; s = s.parent) {
            if (s.state != null && s.state.containsKey(name)) {
                return new Home(s.state, true, false);
            }
            if (s.vars.get(name) != null) {
                return Home.LOCAL;
            }
            if (s.parent == null && s.model != null) {
                return new Home(s.model, false, false);
            }
        }
        return null;
    }

    /** Where a name resolves: its owner, and whether that is a state map or a local variable. */
    record Home(Object owner, boolean state, boolean local) {

        static final Home LOCAL = new Home(null, false, true);
    }

    /**
     * Returns this so bindings chain. A name bound on the root scope is seen before the root
     * model's property of the same name.
     */
    public Scope with(String name, Object value) {
        // Store a null value as a sentinel so a present-but-null local does not fall through to root.
        vars.put(name, value == null ? MISSING : value);
        return this;
    }

    /** True when the outermost scope binds {@code name} to exactly {@code value} (identity). */
    public boolean rootHolds(String name, Object value) {
        Scope s = this;
        while (s.parent != null) {
            s = s.parent;
        }
        // The expected value is encoded the same way with encodes it, so rootHolds(name, null) is
        // true exactly when the root bound name to null.
        return s.vars.get(name) == (value == null ? MISSING : value);
    }

    /** True when {@code root} is this scope chain's own model. */
    public boolean over(Object root) {
        Scope s = this;
        while (s.parent != null) {
            s = s.parent;
        }
        return s.model == root;
    }

    /**
     * This scope chain copied over {@code root}, with every bound value passed through {@code newer}.
     * Scopes already copied are taken from {@code done}, so a shared parent is copied only once.
     */
    public Scope rebase(Object root, UnaryOperator<Object> newer, Map<Scope, Scope> done) {
        // done is keyed by Scope, which keeps identity equality, so two children of one parent map
        // that parent to a single copy.
        Scope copy = done.get(this);
        if (copy != null) {
            return copy;
        }
        // Recursion reaches the root first. The root copy gets the new model and keeps the reader,
        // while each child copy reuses the original state map itself, so state is shared between
        // the old and new chains.
        copy = parent == null ? new Scope(root, reader) : new Scope(parent.rebase(root, newer, done), null, state);
        for (Map.Entry<String, Object> e : vars.entrySet()) {
            Object v = e.getValue();
            // The sentinel is kept as is, and a value that newer maps to null is re-encoded, so
            // the copy's locals never hold a raw null.
            copy.vars.put(e.getKey(), v == MISSING ? MISSING : nonNull(newer.apply(v)));
        }
        done.put(this, copy);
        return copy;
    }

    /** Encodes a null as the sentinel, so a re-bound null stays a local instead of falling through to root. */
    private static Object nonNull(Object v) {
        return v == null ? MISSING : v;
    }

    /**
     * Resolves a name from the nearest scope that binds it (state, then local, then the root model
     * through the reader), returning null when no scope binds it.
     */
    public Object lookup(String name) {
        for (Scope s = this; s != null; s = s.parent) {
            if (s.state != null && s.state.containsKey(name)) {
                // A state map answers even when its value for the name is null, because
                // containsKey, not the value, decides.
                reader.stateRead(s.state, name);
                return s.state.get(name);
            }
            Object v = s.vars.get(name);
            if (v != null) {
                // A local bound to null returns null at once, without notifying looked and without
                // falling through to outer scopes or the model.
                if (v == MISSING) {
                    return null;
                }
                reader.looked(v);
                return v;
            }
            if (s.parent == null && s.model != null) {
                // Only the root reads the model. When the root's model is null, the loop ends and
                // the result is null.
                return reader.get(s.model, name);
            }
        }
        return null;
    }
}
