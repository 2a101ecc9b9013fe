/*
 * Writes gradient and cross-fade() functions in computed form: each argument's components go
 * through ValueWriter (colours to rgb(), lengths absolutised against the style), separated by
 * single spaces, with ", " between arguments.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Serialisation of image functions. */
final class GradientText {

    private GradientText() {}

    /** A gradient function in canonical form. */
    static String write(CssValue.Node n, ValueWriter.Ctx ctx) {
        return function(n.text().toLowerCase(Locale.ROOT), n, ctx);
    }

    /** A cross-fade() in canonical form. */
    static String crossFade(CssValue.Node n, ValueWriter.Ctx ctx) {
        return function("cross-fade", n, ctx);
    }

    private static String function(String name, CssValue.Node n, ValueWriter.Ctx ctx) {
        List<String> args = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (CssValue.Node k : n.children()) {
            if (k.kind() == CssValue.Kind.COMMA) {
                args.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            String part = ValueWriter.component(k, ctx);
            if (part == null) return null;
            if (cur.length() > 0) cur.append(' ');
            cur.append(part);
        }
        if (cur.length() > 0 || !args.isEmpty()) args.add(cur.toString());
        return name + "(" + String.join(", ", args) + ")";
    }
}
