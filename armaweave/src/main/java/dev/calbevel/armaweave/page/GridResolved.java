/*
 * Serialises a grid container's kept track coordinates and declared line names as its resolved
 * grid-template-rows or grid-template-columns string, one axis per call.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.ComputedValues;

import java.util.List;

/**
 * The resolved {@code grid-template-rows/columns} value of a grid container: the
 * track sizes and line names of its kept {@link Grid.Lines}, serialised as
 * {@code [a] Wpx [b]}.
 */
final class GridResolved {

    private GridResolved() {}

    /**
     * The resolved track axis joined as the computed value reports it,
     * {@code [a] W [b] W [c]}; {@code null} when the box has no kept grid.
     */
    static String value(Box b, boolean columns) {
        Grid.Lines g = b.gridLines;
        // Subgrids, lanes containers and non-grid boxes report no resolved value here.
        if (g == null || g.subgrid() || b.style.lanes || !b.style.isGrid()) return null;
        float[] s = columns ? g.colStart() : g.rowStart();
        float[] e = columns ? g.colEnd() : g.rowEnd();
        List<List<String>> names = columns ? g.colDeclared() : g.rowDeclared();
        int n = Math.min(s.length, e.length);
        if (n == 0) return "none";
        StringBuilder out = new StringBuilder();
        // n tracks have n + 1 lines, so the loop makes one extra pass for the closing names, and
        // missing name lists count as empty. Each width is |end - start|: names [[a], [], [b]]
        // over two tracks give '[a] W1 W2 [b]'.
        for (int i = 0; i <= n; i++) {
            appendNames(out, i < names.size() ? names.get(i) : List.of());
            if (i < n) {
                if (out.length() > 0) out.append(' ');
                out.append(ComputedValues.px(Math.abs(e[i] - s[i])));
            }
        }
        return out.toString();
    }

    private static void appendNames(StringBuilder out, List<String> names) {
        if (names.isEmpty()) return;
        // Separates from anything already written, so the output never starts with a space.
        if (out.length() > 0) out.append(' ');
        out.append('[').append(String.join(" ", names)).append(']');
    }
}
