/*
 * Holds the current set of tree roots as an identity set that is swapped out whole on each update.
 */
package dev.calbevel.armaweave.css;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The roots of the live trees, compared by identity.
 */
public final class Trees {
  private volatile Set<Object> roots = Set.of();

  public boolean has(Object root) { return root != null && roots.contains(root); }

  /** Replaces the roots with the given ones; returns whether the set changed. */
  public boolean update(Collection<?> now) {
    // Identity semantics mean that two equal but distinct objects both count as roots.
    Set<Object> next = Collections.newSetFromMap(new IdentityHashMap<>());
    next.addAll(now);
    // Equal size plus containment means the same members, so nothing is republished.
    if (next.size() == roots.size() && roots.containsAll(next)) return false;
    // The volatile set is replaced rather than edited, so has() reads either the old set or the
    // new one.
    roots = next;
    return true;
  }

  public Set<Object> roots() { return roots; }
}
