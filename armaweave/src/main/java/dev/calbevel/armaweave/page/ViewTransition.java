/*
 * Captures a laid-out box tree as one page state for a view transition and pairs named elements
 * between the old and new states. capture deep-copies the tree through copy, then walk records a
 * Snap for each named element with its offset from the captured root, its size and its nesting
 * group, throwing Invalid on a duplicate name. The constructor and renew pair the old and new
 * snapshot lists by name into groups; renew keeps the old capture and swaps only the new one.
 * Generated names for a box key agree between two captures only when both use the same Names
 * instance.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.CssWords;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A view transition between two captured page states, whose named elements
 * are paired into groups by view-transition-name.
 */
final class ViewTransition {
    /** Thrown when a capture meets a duplicate view-transition-name. */
    static final class Invalid extends RuntimeException {
        /**
         * Suppression and stack-trace capture are turned off, so throwing this is cheap and it
         * carries only its message.
         */
        Invalid(String message) { super(message, null, false, false); }
    }

    /** One named element: its name, its view-transition classes, its copied box,
     *  its position relative to the captured root and its size, the name of the
     *  group it nests in ({@code null} = none), and whether it uses {@code contain}. */
    record Snap(String name, List<String> classes, Box box, float x, float y,
                float w, float h, String parent, boolean contain) {}

    /** A paired group: present on either side. */
    record Group(String name, Snap old, Snap now) {}

    /** One captured page state: the copied box tree and its named snapshots. */
    record Captured(Box tree, List<Snap> snaps) {}

    /** Generated names for {@code match-element}/{@code auto}: one per box key,
     *  numbered in order of first use. */
    static final class Names {
        private final Map<String, String> byKey = new HashMap<>();
        String match(String key) {
            // The size is read before the new entry is stored, so the first key gets "-ua-1", the
            // second "-ua-2", and a repeated key gets its earlier name back.
            return byKey.computeIfAbsent(key, k -> "-ua-" + (byKey.size() + 1));
        }
    }

    /** The running transition over both captured sides. */
    List<Group> groups;
    final long start;
    private final Captured oldState;
    private Captured newState;

    ViewTransition(Captured old, Captured now, long start) {
        // Groups are paired immediately, so they are ready as soon as the transition is built.
        this.groups = pair(old.snaps(), now.snaps());
        this.start = start;
        this.oldState = old;
        this.newState = now;
    }

    /** Replaces the new captured state and re-pairs the groups. */
    void renew(Captured now) {
        this.newState = now;
        // Re-pairing always starts again from the unchanged old snapshots.
        this.groups = pair(oldState.snaps(), now.snaps());
    }

    /** The old captured snapshots. */
    List<Snap> oldSnaps() { return oldState.snaps(); }

    /** The new captured snapshots. */
    List<Snap> newSnaps() { return newState.snaps(); }

    static Captured capture(Box root, Names names) {
        // Keyed by identity, so each original box object maps to its own copy whatever equals
        // would say.
        IdentityHashMap<Box, Box> copies = new IdentityHashMap<>();
        Box tree = copy(root, null, copies);
        List<Snap> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // A named root gets a snapshot at offset 0,0 that holds the whole copied tree and has no
        // parent group.
        String own = nameOf(root, names);
        if (own != null) {
            seen.add(own);
            out.add(new Snap(own, classesOf(root), tree, 0, 0, root.w, root.h, null, false));
        }
        // seen already holds the root's name, so a descendant using it throws Invalid.
        walk(root, root, out, seen, copies, new ArrayList<>(), names);
        return new Captured(tree, out);
    }

    /** A named ancestor on the walk's stack, for nearest-{@code contain} resolution. */
    private record Named(String name, boolean contain) {}

    /** The element's transition name, or null for none. The
     *  {@code match-element}/{@code auto} keywords resolve to generated
     *  {@code -ua-} names from the shared namer ({@code auto} uses the id when present). */
    private static String nameOf(Box box, Names names) {
        String n = box.style.get("view-transition-name", "none").trim();
        if (n.equals("none") || n.isEmpty()) return null;
        if (n.equals("match-element")) return names.match(box.key);
        if (n.equals("auto")) {
            String id = box.attrs.get("id");
            // With an id, auto gives "-ua-auto-" plus the id, so id "hero" becomes
            // "-ua-auto-hero"; without one it falls back to a generated name.
            return id != null && !id.isEmpty()
                    ? "-ua-auto-" + id : names.match(box.key);
        }
        return n;
    }

    /** The view-transition classes ({@code view-transition-class: none} yields none). */
    private static List<String> classesOf(Box box) {
        String c = box.style.get("view-transition-class", "none").trim();
        return c.equals("none") || c.isEmpty() ? List.of() : List.of(CssWords.splitSpaces(c));
    }

    private static void walk(Box b, Box root, List<Snap> out, Set<String> seen,
                             IdentityHashMap<Box, Box> copies, List<Named> anc, Names names) {
        for (Box c : b.kids) {
            // Text or style-less boxes are skipped along with their whole subtrees.
            if (c.kind != Box.Kind.ELEMENT || c.style == null) continue;
            String name = nameOf(c, names);
            boolean pushed = false;
            if (name != null) {
                // A name seen earlier in this capture aborts the whole capture.
                if (!seen.add(name)) throw new Invalid(
                        "Unexpected duplicate view-transition-name: " + name);
                String g = c.style.get("view-transition-group", "normal").trim();
                String parent = null;
                // nearest takes the closest named ancestor; normal and contain take the closest
                // named ancestor that uses contain, searching the stack from the innermost entry.
                if (g.equals("nearest")) {
                    if (!anc.isEmpty()) parent = anc.get(anc.size() - 1).name;
                } else if (g.equals("normal") || g.equals("contain")) {
                    for (int i = anc.size() - 1; i >= 0 && parent == null; i--)
                        if (anc.get(i).contain) parent = anc.get(i).name;
                } else {
                    for (int i = anc.size() - 1; i >= 0 && parent == null; i--)
                        if (anc.get(i).name.equals(g)) parent = g;  // no such named ancestor leaves parent null
                }
                // copies already holds every box, because copy ran over the whole tree before the
                // walk; offsets are measured from the root's absolute position.
                out.add(new Snap(name, classesOf(c), copies.get(c),
                        PageView.absX(c) - PageView.absX(root),
                        PageView.absY(c) - PageView.absY(root),
                        c.w, c.h, parent, g.equals("contain")));
                // The ancestor is pushed only for its own subtree and popped after the recursion,
                // so siblings never see it.
                anc.add(new Named(name, g.equals("contain")));
                pushed = true;
            }
            walk(c, root, out, seen, copies, anc, names); // name-less wrappers stay walked
            if (pushed) anc.remove(anc.size() - 1);
        }
    }

    /** Box's instance fields, copied reflectively: non-final ones are set shallowly,
     *  final collections and maps are filled into the copy's own instance. */
    private static final List<java.lang.reflect.Field> FIELDS = new ArrayList<>();

    static {
        // getDeclaredFields lists only Box's own fields; inherited fields are not copied.
        for (java.lang.reflect.Field f : Box.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            FIELDS.add(f);
        }
    }

    private static Box copy(Box b, Box parent, IdentityHashMap<Box, Box> map) {
        Box d = new Box(b.kind, b.tag, b.key, b.source);
        map.put(b, d);  // recorded so snapshots can find the copy of each original box
        try {
            for (java.lang.reflect.Field f : FIELDS) {
                Object v = f.get(b);
                if (java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                    // set() cannot replace a final field, so a final collection or
                    // map is filled into the copy's own instance instead.
                    if (v instanceof java.util.Collection<?> src
                            && f.get(d) instanceof java.util.Collection dst && src != dst)
                        dst.addAll(src);
                    else if (v instanceof java.util.Map<?, ?> src
                            && f.get(d) instanceof java.util.Map dst && src != dst)
                        dst.putAll(src);
                    continue;
                }
                // Non-final fields are copied by reference, so the copy shares the objects they
                // point to.
                f.set(d, v);
            }
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        // These fields are set after the loop so they override what the loop copied.
        d.parent = parent;
        d.inst.root = b.inst.root;
        d.rec = null;
        d.vtSkip = null;
        // Whatever the loop left in kids is cleared and refilled with recursive copies, so the
        // copy holds only copied children.
        d.kids.clear();
        for (Box c : b.kids) d.kids.add(copy(c, d, map));
        return d;
    }

    /** Pairs the old and new snapshots by name, in first-seen order. */
    static List<Group> pair(List<Snap> old, List<Snap> now) {
        Map<String, Snap[]> by = new LinkedHashMap<>();
        // Slot 0 holds the old snapshot and slot 1 the new one; a name missing on one side leaves
        // that slot null.
        for (Snap s : old) by.computeIfAbsent(s.name(), k -> new Snap[2])[0] = s;
        for (Snap s : now) by.computeIfAbsent(s.name(), k -> new Snap[2])[1] = s;
        List<Group> out = new ArrayList<>();
        // LinkedHashMap keeps old names in old order first, then new-only names: old [a, b] and
        // new [b, c] give a (old only), b (both), c (new only).
        for (var e : by.entrySet()) out.add(new Group(e.getKey(), e.getValue()[0], e.getValue()[1]));
        return out;
    }

}
