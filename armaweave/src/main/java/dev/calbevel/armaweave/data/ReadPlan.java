/*
 * Holds the state names a body reads, as an immutable tree built once through Builder. Builder
 * nodes are created on first use by child() and items(), and each keeps the line given when it was
 * created. build() turns the builder tree into ReadPlan nodes recursively, keeping insertion
 * order. paths() flattens a plan back to joined path strings, walking each node's named children
 * before its `*` step.
 */
package dev.calbevel.armaweave.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state names a body read, as a tree: each child extends the current path by a name, {@link #items()} by
 * `*`, and a {@link #deep()} node stands for its whole subtree (`.**`). Children keep insertion order.
 */
public final class ReadPlan implements Data
{
    public static final ReadPlan EMPTY = new Builder(0).build();

    private final Map<String, ReadPlan> children;
    private final ReadPlan items;  // the plan below a `*` step, or null
    private final boolean deep;
    private final boolean identity;
    private final int line;

    private ReadPlan(Map<String, ReadPlan> children, ReadPlan items, boolean deep, boolean identity, int line)
    {
        this.children = children;
        this.items = items;
        this.deep = deep;
        this.identity = identity;
        this.line = line;
    }

    public static Builder builder() { return new Builder(0); }

    /**
     * Returns null when no child with that name was recorded.
     */
    public ReadPlan child(String name) { return children.get(name); }

    public Set<String> names() { return children.keySet(); }

    /** The plan below a `*` step. */
    public ReadPlan items() { return items; }

    /** The node means "this whole subtree", not "this node" (a trailing {@code **}). */
    public boolean deep() { return deep; }

    public boolean identity() { return identity; }

    /** Line recorded when the node was created. */
    public int line() { return line; }

    /** An exact terminal: no children, no `*` step, not deep.*/
    public boolean leaf() { return children.isEmpty() && items == null && !deep; }

    /** Flatten back to dot-joined state paths, one per node below the root; a deep node ends in {@code .**}. */
    public List<String> paths()
    {
        List<String> out = new ArrayList<>();
        collect("", out);
        return out;
    }

    private void collect(String path, List<String> out)
    {
        // The root has an empty path, so it adds nothing. Every other node adds itself before its
        // descendants.
        if (!path.isEmpty())
            out.add(deep ? path + ".**" : path);
        for (var e : children.entrySet())
            e.getValue().collect(Crossing.join(path, e.getKey()), out);
        // The `*` subtree comes after all the named children, so its paths are always listed last.
        if (items != null)
            items.collect(Crossing.join(path, "*"), out);
    }

    public static final class Builder
    {
        private final Map<String, Builder> children = new LinkedHashMap<>();
        private Builder items;
        private boolean deep;
        private boolean identity;
        private final int line;

        private Builder(int line) { this.line = line; }

        /** Keeps the FIRST line offered — a child is created once.*/
        public Builder child(String name, int line) { return children.computeIfAbsent(name, n -> new Builder(line)); }

        public Builder items(int line)
        {
            // Like child(), this creates the `*` builder once and ignores the line on later calls.
            if (items == null)
                items = new Builder(line);
            return items;
        }

        public Builder deep() { deep = true; return this; }

        public Builder identity() { identity = true; return this; }

        public ReadPlan build()
        {
            Map<String, ReadPlan> built = new LinkedHashMap<>();
            for (var e : children.entrySet())
                built.put(e.getKey(), e.getValue().build());
            // A null `items` builder stays null, so leaf() and collect() can test for its absence.
            ReadPlan each = items == null ? null : items.build();
            return new ReadPlan(Collections.unmodifiableMap(built), each, deep, identity, line);
        }
    }
}
