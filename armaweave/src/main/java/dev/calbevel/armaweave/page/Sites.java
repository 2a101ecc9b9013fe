/*
 * Records which model paths a computation reads, so later changes can be tested against them.
 * Values are registered by identity at dotted paths through root, register and name. begin opens a
 * read set; read, stateRead and looked add paths to the innermost open set; end closes it and
 * returns what was read. A read off a value extends that value's path by the member name and
 * registers the result, so chains of reads build paths such as items.0.name. Changes holds a batch
 * of changed paths and answers whether a recorded read is touched.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.bind.Translations;
import dev.calbevel.armaweave.data.Frozen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Model access path tracking: values are registered at the dotted paths they
 * were read at, and open read sets collect the paths read while they are open.
 */
final class Sites {

    // The read that depends on the whole model.
    static final String ANY = "*";

    // A value's access paths, keyed by identity: a String for one path, a
    // List<String> for a value reached at several.
    private final WeakIdentityMap<Object> paths = new WeakIdentityMap<>();

    // Open read sets, innermost first.
    private final ArrayDeque<Reads> open = new ArrayDeque<>();

    /** Resets all paths and open read sets, registering {@code root} at the empty path. */
    void root(Object root) {
        paths.clear();
        open.clear();
        // The root's path is the empty string, so names read directly off it have no leading dot.
        if (root != null) paths.put(root, "");
    }

    /** Number of tracked values. */
    int known() { return paths.size(); }

    /** One open read set. */
    private static final class Reads {
        final List<String> read = new ArrayList<>(4);
        // Paths of objects that were read through; removed from the result at end.
        Set<String> navigated;
        // A read off an untracked frozen or record value: depends on everything.
        boolean any;
    }

    /** Opens a read set; reads until [end] report into it. */
    void begin() {
        open.push(new Reads());
    }

    /**
     * Closes the innermost read set, yielding the paths read: null for none,
     * {@link #ANY} for a read that depends on everything, otherwise the read
     * paths without the ones only read through.
     */
    String[] end() {
        Reads r = open.poll();
        if (r == null) return null;
        if (r.any) return new String[] {ANY};
        // Reading user off the root and then name off that records user and user.name, with the
        // empty path and user as navigated; removing the navigated paths leaves only user.name.
        // removeAll drops every copy, so a path that was read and also read through is dropped.
        if (r.navigated != null) r.read.removeAll(r.navigated);
        return r.read.isEmpty() ? null : r.read.toArray(new String[0]);
    }

    /** A read named [name] off [target] and got [value]: extend its path, and
     * let the value carry paths of its own. */
    void read(Object target, String name, Object value) {
        Reads r = open.peek();
        // With no open set, or a null target, nothing is recorded.
        if (r == null || target == null) return;
        Object at = paths.get(target);
        if (at == null) {
            // an untracked frozen or record value has no path: depend on everything
            if (target instanceof Frozen || target.getClass().isRecord()) {
                r.any = true;
            }
            return;
        }
        if (at instanceof String p) {
            readAt(r, p, name, value);
        } else for (String p : List.copyOf(pathsOf(at))) {
            readAt(r, p, name, value);
        }
    }

    private void readAt(Reads r, String p, String name, Object value) {
        // An empty parent yields the bare name: reading items off the root gives items, and
        // reading 0 off that gives items.0.
        String path = p.isEmpty() ? name : p + "." + name;
        r.read.add(path);
        if (r.navigated == null) r.navigated = new HashSet<>();
        // The parent path is noted as navigated so that end can drop it in favour of the deeper
        // read.
        r.navigated.add(p);
        register(value, path);
    }

    /** A read of [name] off a state object, recorded under a generated
     * {@code $state} prefix for that object. */
    void stateRead(Object state, String name) {
        Reads r = open.peek();
        if (r == null) return;
        Object at = paths.get(state);
        // An untracked state object is named on its first read with the next number, such as
        // $state0 and then $state1; root does not reset this counter.
        if (at == null) paths.put(state, at = STATE + states++);
        r.read.add(at + "." + name);
    }

    static final String STATE = "$state";
    private long states;

    /** Every path of [name] under the value's paths; empty for an untracked value. */
    List<String> pathsOf(Object target, String name) {
        Object at = paths.get(target);
        if (at == null) return List.of();
        List<String> out = new ArrayList<>();
        for (String p : at instanceof String one ? List.of(one) : pathsOf(at))
            out.add(p.isEmpty() ? name : p + "." + name);
        return out;
    }

    /** Records the paths of {@code value} as read. */
    void looked(Object value) {
        Reads r = open.peek();
        if (r == null || value == null) return;
        Object at = paths.get(value);
        // The value's own paths are added with no navigated entry, so end keeps them.
        if (at instanceof String p) r.read.add(p);
        else if (at != null) r.read.addAll(pathsOf(at));
    }

    /** The value's first path, or null for an untracked value. */
    String pathOf(Object value) {
        Object at = paths.get(value);
        // For a value with several paths, the one registered first is returned.
        return at == null ? null : at instanceof String p ? p : pathsOf(at).get(0);
    }

    /** Sets the value's path directly, replacing any it had. */
    void name(Object value, String path) { paths.put(value, path); }

    /** Registers the value at [path] so later reads off it attribute to that
     *  path; list elements are registered under their indexes. */
    void register(Object value, String path) {
        // Strings, numbers, booleans, enums, characters and Translations are never registered, so
        // reads off them record nothing.
        if (value == null || value instanceof String || value instanceof Number
            || value instanceof Boolean || value instanceof Enum || value instanceof Character
            // translations are shared, not part of the model
            || value instanceof Translations) return;
        Object at = paths.get(value);
        if (at == null) {
            paths.put(value, path);
            // Elements are registered only when the list is first seen; a list met again at
            // another path gains that path, but its elements do not.
            if (value instanceof List<?> list)
                for (int j = 0; j < list.size(); j++)
                    register(list.get(j), path + "." + j);
        }
        else if (at instanceof String p) {
            if (p.equals(path)) return;                   // already known there
            List<String> both = new ArrayList<>(2);       // a second path:
            both.add(p); both.add(path);                  // keep both
            paths.put(value, both);
        } else {
            List<String> all = pathsOf(at);
            // A path already held is not added twice.
            if (!all.contains(path)) all.add(path);
        }
    }

    // Values with several paths are stored as List<String> by register.
    @SuppressWarnings("unchecked")
    private static List<String> pathsOf(Object at) {
        return (List<String>) at;
    }

    /**
     * A set of changed paths to test reads against: small sets are scanned
     * directly, larger ones are indexed.
     */
    static final class Changes {
        // The changed paths.
        private final Set<String> exact = new HashSet<>();
        // Every proper dotted prefix of a changed path.
        private final Set<String> above = new HashSet<>();
        // Parents of changed paths whose last segment is numeric.
        private final Set<String> itemParents = new HashSet<>();
        // An empty path changed: everything is touched.
        private boolean everything;
        // The changed paths when not indexed.
        private final List<String> scanned;

        /**
         * Eight or fewer changes are scanned; a ninth makes the set indexed.
         */
        Changes(List<String> changed) { this(changed, changed.size() > SCAN_GATE); }

        Changes(List<String> changed, boolean indexed) {
            scanned = indexed ? null : changed;
            if (!indexed) return;
            for (String p : changed) {
                // An empty changed path means the whole model changed.
                if (p.isEmpty()) { everything = true; continue; }
                if (!exact.add(p)) continue;
                // For a.b.c, above gains a and a.b.
                for (int dot = p.indexOf('.'); dot >= 0; dot = p.indexOf('.', dot + 1))
                    above.add(p.substring(0, dot));
                int last = p.lastIndexOf('.');
                // items.3 adds items to itemParents; a trailing dot or a non-numeric last segment
                // adds nothing.
                if (last >= 0 && last < p.length() - 1
                    && p.chars().skip(last + 1).allMatch(Character::isDigit))
                    itemParents.add(p.substring(0, last));
            }
        }

        /** Up to this many changes are scanned instead of indexed. */
        static final int SCAN_GATE = 8;

        /** Whether read [r] is touched by a change: an empty change, the same
         * path, a change above it, or a change below it - with [structure],
         * only a direct numeric child. */
        private static boolean scan(String r, List<String> changed, boolean structure) {
            for (String p : changed) {
                // The equality test comes first, so when startsWith holds, the read is longer than
                // the change and charAt stays in range; the same holds for the check below.
                if (p.isEmpty() || r.equals(p)
                    || (r.startsWith(p) && r.charAt(p.length()) == '.')) return true;
                if (p.startsWith(r) && p.charAt(r.length()) == '.') {
                    if (!structure) return true;
                    String rest = p.substring(r.length() + 1);
                    // With structure, a read of items is touched by a change to items.2 but not by
                    // a change to items.2.name; without structure, both touch it.
                    if (!rest.isEmpty() && rest.chars().allMatch(Character::isDigit)) return true;
                }
            }
            return false;
        }

        /** Whether read [r] is touched by these changes, with the rules of
         * {@link #scan}. */
        boolean touches(String r, boolean structure) {
            // The test uses ==, so only the ANY constant itself, as end returns it, means a
            // whole-model read; an equal string built elsewhere falls through as an ordinary path.
            if (r == ANY) return true;                 // whole-model read
            if (scanned != null) return scan(r, scanned, structure);
            if (everything || exact.contains(r)) return true;
            // a change above the read
            for (int dot = r.indexOf('.'); dot >= 0; dot = r.indexOf('.', dot + 1))
                if (exact.contains(r.substring(0, dot))) return true;
            // This covers a change below the read: any descendant without structure, and only a
            // direct numeric child with it.
            return structure ? itemParents.contains(r) : above.contains(r);
        }
    }

    /** Whether any read is touched (null reads touch nothing). */
    static boolean touches(String[] reads, Changes changed, boolean structure) {
        if (reads == null) return false;
        // Returns true at the first touched read.
        for (String r : reads) if (changed.touches(r, structure)) return true;
        return false;
    }

    /** As above for a list of reads. */
    static boolean touches(List<String> reads, Changes changed, boolean structure) {
        if (reads == null) return false;
        for (String r : reads) if (changed.touches(r, structure)) return true;
        return false;
    }
}
