/*
 * Holds one view transition's state: the port that created it, a types set that reports every
 * effective change through an optional hook, the listener that receives its lifecycle, and a
 * handle the platform attaches. skip() only forwards to the port, so the run keeps no skipped flag
 * of its own. The listener's methods are called from elsewhere, with callUpdate reporting its
 * outcome back through a Settle.
 */
package dev.calbevel.armaweave.dom;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A live view transition: its {@code types} set, its lifecycle listener, the
 * {@code skip()} signal and an opaque host handle.
 */
public class ViewTransitionRun {
    /** A rejection reason: an error {@code name} and a {@code message}. */
    public record Reason(String name, String message) {}

    /** Lifecycle notifications for a run. */
    public interface Listener {
        /** Apply the DOM update and report the outcome through {@code settle}. */
        void callUpdate(Settle settle);

        /** The transition's animations started. Default no-op. */
        default void animationsStarted() {}

        /** The transition was skipped for {@code reason}. Default no-op. */
        default void skipped(Object reason) {}

        /** The transition finished. Default no-op. */
        default void done() {}
    }

    /** Completion callback for {@link Listener#callUpdate}. */
    public interface Settle {
        void settled(boolean ok, Object failure);
    }

    /**
     * May be null, in which case skip() does nothing.
     */
    private final ViewTransitionPort port;
    private final Types types;
    private final Listener listener;
    /**
     * Not set by the constructor; stays null until host(Object) binds it.
     */
    private Object host;

    public ViewTransitionRun(ViewTransitionPort port, Collection<String> types, Listener listener) {
        this.port = port;
        // The caller's collection is copied into a fresh set, so later changes to it do not reach
        // the run; duplicates collapse and insertion order is kept.
        this.types = new Types(types);
        this.listener = listener;
    }

    /** Ask the port to skip this run. */
    public void skip() { if (port != null) port.skip(this); }

    /** The run's lifecycle listener. */
    public Listener listener() { return listener; }

    /** The types set; changes invoke the {@link #onTypesChanged} hook. */
    public Set<String> types() { return types; }

    /** Hook fired on every effective {@code types} change. */
    public void onTypesChanged(Runnable changed) { types.changed = changed; }

    /** The host's opaque handle. */
    public Object host() { return host; }

    /** Bind the host's opaque handle. */
    public void host(Object host) { this.host = host; }

    /**
     * Wraps a LinkedHashSet so that every change made through the set runs the changed hook once.
     * This includes bulk operations inherited from AbstractSet such as addAll and removeAll,
     * because they route through add, remove and the iterator.
     */
    private static final class Types extends AbstractSet<String> {
        private final Set<String> set = new LinkedHashSet<>();
        /**
         * Null until onTypesChanged sets it; a later call replaces the previous hook.
         */
        Runnable changed;

        /**
         * Filled directly, so the initial types never fire the hook.
         */
        Types(Collection<String> initial) { set.addAll(initial); }

        @Override public boolean add(String s) {
            // Adding a type that is already present returns false and fires nothing.
            boolean did = set.add(s);
            if (did && changed != null) changed.run();
            return did;
        }

        @Override public boolean remove(Object o) {
            boolean did = set.remove(o);
            if (did && changed != null) changed.run();
            return did;
        }

        @Override public void clear() {
            // Clearing an empty set fires nothing; clearing a non-empty one fires once, not once
            // per element.
            boolean had = !set.isEmpty();
            set.clear();
            if (had && changed != null) changed.run();
        }

        @Override public boolean contains(Object o) { return set.contains(o); }

        @Override public Iterator<String> iterator() {
            Iterator<String> it = set.iterator();
            return new Iterator<>() {
                @Override public boolean hasNext() { return it.hasNext(); }

                @Override public String next() { return it.next(); }

                @Override public void remove() {
                    // it.remove throws when called out of order, so the hook runs only after a
                    // real removal.
                    it.remove();
                    if (changed != null) changed.run();
                }
            };
        }

        @Override public int size() { return set.size(); }
    }
}
