/*
 * Gives the canonical text of circle(), ellipse() and polygon() function nodes. write() picks the
 * form by the lowercased function name and returns null for any other function, which leaves that
 * function to the caller's general writing. Radii and points are written through ValueWriter.join,
 * and positions through PositionText.write, all under the same writer context.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/// Canonical serialization of the `circle()`, `ellipse()` and `polygon()` basic shapes:
/// a radius list made only of `closest-side` is dropped, the position after `at` is
/// written canonically, and `polygon()` sheds a leading `nonzero` fill rule.
final class ShapeText {
    private ShapeText() {}

    /// The canonical text of a circle()/ellipse()/polygon() node, or null for any
    /// other function.
    static String write(CssValue.Node fn, ValueWriter.Ctx ctx) {
        return switch (fn.text().toLowerCase(Locale.ROOT)) {
            // The function name is written in lowercase whatever its source spelling.
            case "circle", "ellipse" -> round(fn.text().toLowerCase(Locale.ROOT),
                    fn.children(), ctx);
            case "polygon" -> polygon(fn.children(), ctx);
            default -> null;
        };
    }

    private static boolean word(CssValue.Node n, String w) {
        return n.kind() == CssValue.Kind.IDENT && n.text().equalsIgnoreCase(w);
    }

    private static String round(String name, List<CssValue.Node> args, ValueWriter.Ctx ctx) {
        int at = args.size();
        // Keeps the index of the last "at" keyword; without one, every argument counts as a
        // radius.
        for (int i = 0; i < args.size(); i++) if (word(args.get(i), "at")) at = i;
        List<CssValue.Node> radii = new ArrayList<>(args.subList(0, at));
        // For example, circle(closest-side at center) keeps only its position and becomes
        // "circle(at " plus the canonical position and ")". A circle with no arguments becomes
        // "circle()".
        boolean defaults = !radii.isEmpty()
                && radii.stream().allMatch(n -> word(n, "closest-side"));
        List<String> parts = new ArrayList<>();
        if (!defaults && !radii.isEmpty()) parts.add(ValueWriter.join(radii, ctx));
        // If "at" is the last argument, PositionText receives an empty list.
        if (at < args.size())
            parts.add("at " + PositionText.write(args.subList(at + 1, args.size()), ctx));
        return name + "(" + String.join(" ", parts) + ")";
    }

    private static String polygon(List<CssValue.Node> args, ValueWriter.Ctx ctx) {
        // Works on a copy so that clearing the fill rule below leaves the node's own children
        // untouched.
        List<CssValue.Node> rest = new ArrayList<>(args);
        // Only a leading nonzero followed by a comma is dropped: polygon(nonzero, 0 0, 1px 1px)
        // becomes polygon(0 0, 1px 1px). An evenodd rule is kept.
        if (rest.size() > 1 && word(rest.get(0), "nonzero")
                && rest.get(1).kind() == CssValue.Kind.COMMA) rest.subList(0, 2).clear();
        return "polygon(" + ValueWriter.join(rest, ctx) + ")";
    }
}
