/*
 * Answers whether node a comes before node b using only parent and children lookups. before uses
 * depth to bring both nodes to equal height and ka and kb to remember the child just below the
 * meeting point on each side. It calls top only when the climb runs past a root.
 */
package dev.calbevel.armaweave.page;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;

/** Compares two nodes for document order in a tree described by functions, without caring what kind of
 * node it is. The deeper node is raised to the shallower's depth, then both are raised together until they
 * meet; an ancestor comes before its descendants, otherwise the order of the two branch nodes among the
 * meeting node's children decides. When the nodes have no common ancestor, rootBefore decides by their roots. */
final class TreeOrder {
    private TreeOrder()
    {
    }

    static <T> boolean before(T a, T b, Function<T, T> parent, Function<T, List<T>> siblings,
        BiPredicate<T, T> rootBefore)
    {
        int da = depth(a, parent);
        int db = depth(b, parent);
        // ka and kb stay null on a side that never climbs, which is how an ancestor is detected
        // below; a node compared with itself returns true.
        T x = a, y = b, ka = null, kb = null;
        for (; da > db; da--) { ka = x; x = parent.apply(x); }
        for (; db > da; db--) { kb = y; y = parent.apply(y); }
        while (x != y) {
            ka = x; kb = y;
            x = parent.apply(x);
            y = parent.apply(y);
            if (x == null || y == null) // not same root, document-order by root
                return rootBefore.test(top(a, parent), top(b, parent));
        }
        if (ka == null) return true; // a is an ancestor
        if (kb == null) return false; // b is an ancestor
        List<T> kids = siblings.apply(x);
        // The two remembered children are ordered by their positions in the meeting node's child
        // list.
        return kids.indexOf(ka) < kids.indexOf(kb);
    }

    private static <T> int depth(T n, Function<T, T> parent)
    {
        int d = 0;
        for (T p = parent.apply(n); p != null; p = parent.apply(p)) d++;
        return d;
    }

    private static <T> T top(T n, Function<T, T> parent)
    {
        T t = n;
        for (T p = parent.apply(t); p != null; p = parent.apply(t)) t = p;
        return t;
    }
}
