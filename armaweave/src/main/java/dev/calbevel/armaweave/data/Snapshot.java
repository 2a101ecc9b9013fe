/*
 * Wraps an object graph so values can be read by dotted path and compared with an earlier wrap,
 * listing the paths that differ. Building one runs the Crossing ownership check unless the root is
 * Frozen or strict mode is off. Reads and comparisons see through FrozenCell wrappers and descend
 * maps, lists and records.
 */
package dev.calbevel.armaweave.data;

import dev.calbevel.armaweave.bind.Props;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An immutable snapshot of a value graph, read by dotted path and compared with an earlier snapshot by {@link #diff}.
 */
public final class Snapshot implements Data {
    private final Object root;

    private Snapshot(final Object root) { this.root = root; }

    public static Snapshot of(final Object root) {
        Objects.requireNonNull(root, "root");
        if (root instanceof Frozen || !Strict.enabled()) return new Snapshot(root);

        // Reached only with strict mode on, so any problem found here makes violation() throw.
        if (Crossing.problem(root) instanceof final String v) Strict.violation("Snapshot.of", v);

        return new Snapshot(root);
    }

    public Object root() { return this.root; }

    public Object get(final String path) {
        Object v = this.root;
        if (path.isEmpty()) return v;

        for (final var part : path.split("\\.")) {
            // A null partway down the path yields null rather than failing.
            if (v == null) return null;

            v = Props.get(v instanceof final FrozenCell cell ? cell.value() : v, part);
        }

        return v instanceof final FrozenCell cell ? cell.value() : v;
    }

    public List<String> diff(final Snapshot earlier) {
        final var out = new ArrayList<String>();

        // Against no earlier snapshot, the null root falls through to the final equals test, so
        // only the root path "" is reported.
        diff(earlier == null ? null : earlier.root, this.root, "", out);

        return out;
    }

    private static void diff(Object a, Object b, final String path, final List<String> out) {
        if (a == b) return;

        // Frozen values of one class with equal hash() are taken as unchanged without descending
        // into them.
        if (a instanceof final Frozen fa && b instanceof final Frozen fb
                && a.getClass() == b.getClass() && fa.hash() == fb.hash()) return;

        if (a instanceof final FrozenCell ca && b instanceof final FrozenCell cb) {
            // A cell pointing at a different ref counts as one change at its own path.
            if (!ca.ref().equals(cb.ref())) out.add(path);
            else diff(ca.value(), cb.value(), path, out);
            return;
        }

        // Added and changed keys come in the newer map's order, then removed keys. A FrozenMap
        // compared with a plain map falls through to equals.
        if (a instanceof final Map<?, ?> ma && b instanceof final Map<?, ?> mb
                && (a instanceof FrozenMap == b instanceof FrozenMap)) {
            for (final var e : mb.entrySet()) {
                final var child = Crossing.join(path, String.valueOf(e.getKey()));

                if (!ma.containsKey(e.getKey())) out.add(child);
                else diff(ma.get(e.getKey()), e.getValue(), child, out);
            }

            for (final var key : ma.keySet())
                if (!mb.containsKey(key)) out.add(Crossing.join(path, String.valueOf(key)));

            return;
        }

        if (a instanceof final List<?> la && b instanceof final List<?> lb
                && (a instanceof FrozenList == b instanceof FrozenList)) {
            // A length change reports only the list's own path.
            if (la.size() != lb.size()) { out.add(path); return; }

            for (var i = 0; i < lb.size(); i++) diff(la.get(i), lb.get(i), Crossing.join(path, String.valueOf(i)), out);

            return;
        }

        if (a instanceof Record && b != null && a.getClass() == b.getClass()) {
            for (final RecordComponent c : a.getClass().getRecordComponents())
                diff(Props.get(a, c.getName()), Props.get(b, c.getName()), Crossing.join(path, c.getName()), out);

            return;
        }

        if (!Objects.equals(a, b)) out.add(path);
    }
}
