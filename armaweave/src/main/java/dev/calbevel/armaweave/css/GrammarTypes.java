/*
 * Turns a component type name and an optional argument into a matcher that tries to consume value
 * nodes starting at an index and reports where the match ends. get looks in the registered
 * extension map first, so a registered type hides a built-in of the same name. It then handles the
 * two types that need more than one node or the current run (grid-areas and anchored). Every other
 * name becomes a single-node predicate, which is wrapped to consume exactly one node. Range
 * arguments such as "[0,inf]" are parsed once per lookup and captured by the predicate.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Value syntax components: the primitive matchers behind {@code <length>}, {@code <color>}, and so on. */
final class GrammarTypes {
    private GrammarTypes() {
    }

    /** Types compared case-sensitively: names, strings, content lists, grid areas. */
    private static final Set<String> CASED = Set.of("ident", "custom-ident", "dashed-ident", "string", "url", "image",
            "shape", "position", "line-names", "grid-areas", "anchored", "counter-style", "cursor-image",
            "char-string", "nonempty-string", "palette");
    /** Angle, time, and resolution units. */
    private static final Set<String> ANGLES = Set.of("deg", "grad", "rad", "turn");
    private static final Set<String> TIMES = Set.of("s", "ms");
    private static final Set<String> RESOLUTIONS = Set.of("dpi", "dpcm", "dppx", "x");
    /** Keywords excluded from the identifier types. */
    private static final Set<String> RESERVED = Set.of("inherit", "initial", "unset", "revert", "revert-layer",
            "revert-rule", "default");

    /** One name inside a {@code [...]} line-names block. */
    private static final One LINE_NAME = customIdent("span,auto");

    /** Extension types added through {@link #register}. */
    private static final Map<String, Type> EXTRA = new ConcurrentHashMap<>();

    /**
     * A later registration under the same name replaces the earlier one. The map is concurrent, so
     * registering while other threads call get is allowed.
     */
    static void register(String name, Type type) {
        EXTRA.put(name, type);
    }

    /** Whether the type named {@code name} is compared case-sensitively. */
    static boolean cased(String name) {
        return CASED.contains(name);
    }

    /** The component type named {@code name}, carrying its range or exclusion argument. */
    static Type get(String name, String arg) {
        // The argument is ignored for extension types; they receive only the run, nodes and index
        // at match time.
        Type extra = EXTRA.get(name);
        if (extra != null) return extra;
        // grid-areas can consume several string nodes, so it cannot use the one-node wrapper at
        // the end of this method.
        if (name.equals("grid-areas")) return (r, t, p) -> gridAreas(t, p);
        if (name.equals("anchored")) {
            // Only the exact argument "inset" turns on inset mode; an empty or any other argument
            // means not inset.
            boolean inset = arg.equals("inset");
            return (r, t, p) -> p < t.size() && AnchorFns.valid(r, t.get(p), inset) ? p + 1 : -1;
        }
        // Built for every one-node type, even those that never read it. An argument that does not
        // start with '[' (for example custom-ident's exclusion list) gives a range that accepts
        // everything.
        Range range = Range.of(arg);
        One one = switch (name) {
            case "length" -> n -> length(n) && range.has(n);
            case "length-percentage" -> n -> (length(n) || n.kind() == CssValue.Kind.PERCENT) && range.has(n);
            // The math fallback does not apply the range, so a calc() percentage passes whatever
            // bounds the argument gives.
            case "percentage" -> n -> (n.kind() == CssValue.Kind.PERCENT && range.has(n)) || mathPercent(n);
            case "number" -> n -> (n.kind() == CssValue.Kind.NUMBER && range.has(n)) || mathNumber(n);
            // whole() only rejects '.', 'e' and 'E' in the token text: "3" and "-3" pass, while
            // "3.0" and "1e2" fail even though they are numerically whole.
            case "integer" -> n -> (n.kind() == CssValue.Kind.NUMBER && whole(n.text()) && range.has(n)) || mathNumber(n);
            // Any numeric spelling of zero matches: "0", "0.0" and "-0" all parse to a value equal
            // to 0.0.
            case "zero" -> n -> n.kind() == CssValue.Kind.NUMBER && Double.parseDouble(n.text()) == 0.0;
            // Unlike time and resolution, angle applies no range check.
            case "angle" -> n -> dimension(n, ANGLES) || mathOf(n);
            case "time" -> n -> (dimension(n, TIMES) && range.has(n)) || mathOf(n);
            case "resolution" -> n -> (dimension(n, RESOLUTIONS) && range.has(n)) || mathOf(n);
            case "flex" -> n -> n.kind() == CssValue.Kind.DIMENSION && n.unit().equalsIgnoreCase("fr") && range.has(n);
            case "ident" -> n -> n.kind() == CssValue.Kind.IDENT && !reserved(n);
            case "custom-ident" -> customIdent(arg);
            case "dashed-ident" -> n -> n.kind() == CssValue.Kind.IDENT && n.text().startsWith("--");
            case "string" -> n -> n.kind() == CssValue.Kind.STRING;
            case "url" -> n -> n.kind() == CssValue.Kind.URL
                    || (n.kind() == CssValue.Kind.FUNCTION && n.text().equalsIgnoreCase("url"));
            case "color" -> GrammarTypes::color;
            // A symbols() function counts only when its source ends in ')' and
            // CounterStyle.symbolsFunction returns a non-null result.
            case "counter-style" -> n -> (n.kind() == CssValue.Kind.IDENT && !reserved(n))
                    || (n.kind() == CssValue.Kind.FUNCTION && n.text().equalsIgnoreCase("symbols")
                    && n.src().endsWith(")") && CounterStyle.symbolsFunction(n.src()) != null);
            case "cursor-image" -> n -> n.kind() == CssValue.Kind.URL || (n.kind() == CssValue.Kind.FUNCTION
                    && (n.text().equalsIgnoreCase("url") || n.text().toLowerCase(Locale.ROOT).endsWith("image-set")));
            case "calc-size" -> GrammarTypes::calcSize;
            case "nonempty-string" -> n -> n.kind() == CssValue.Kind.STRING && !n.text().isEmpty();
            // Counts code points rather than chars, so a character stored as a surrogate pair
            // still counts as a single character.
            case "char-string" ->
                    n -> n.kind() == CssValue.Kind.STRING && n.text().codePointCount(0, n.text().length()) == 1;
            case "line-names" -> GrammarTypes::lineNames;
            // An unknown name fails here, when the type is looked up, not later during matching.
            default -> throw new IllegalArgumentException("no grammar type <" + name + ">");
        };
        // Consumes exactly one node: it returns p + 1 on a match and -1 when p is past the end or
        // the predicate fails.
        return (r, t, p) -> p < t.size() && one.test(t.get(p)) ? p + 1 : -1;
    }

    /**
     * Matchers compose by index: a caller feeds the returned end index to the next matcher, and -1
     * stops the sequence.
     */
    @FunctionalInterface
    interface Type {
        /** Returns the end index when this type matches at {@code p}, else {@code -1}. */
        int end(Grammar.Run r, List<CssValue.Node> t, int p);
    }

    /**
     * Single-node predicate, lifted into a Type by the wrapper at the end of get.
     */
    private interface One {
        boolean test(CssValue.Node n);
    }

    /** A numeric range from a grammar argument like {@code [0,inf]}; absent accepts any numeric value. */
    private record Range(double lo, double hi, boolean any) {
        static Range of(String arg) {
            if (arg.isEmpty() || arg.charAt(0) != '[') return new Range(0, 0, true);
            // The argument must have the form "[lo,hi]" with a comma. For "[1,inf]", lo is 1 and
            // hi is positive infinity; "-inf" is the only spelling of an open lower bound.
            int comma = arg.indexOf(',');
            String lo = arg.substring(1, comma);
            String hi = arg.substring(comma + 1, arg.length() - 1);
            return new Range(lo.equals("-inf") ? Double.NEGATIVE_INFINITY : Double.parseDouble(lo),
                    hi.equals("inf") ? Double.POSITIVE_INFINITY : Double.parseDouble(hi), false);
        }

        boolean has(CssValue.Node n) {
            // Function nodes always pass, because their value is not read here. Other nodes have
            // their text parsed as a double and are checked against inclusive bounds.
            if (any || n.kind() == CssValue.Kind.FUNCTION) return true;
            double v = Double.parseDouble(n.text());
            return v >= lo && v <= hi;
        }
    }

    /**
     * Case-insensitive, using the root locale, so "INHERIT" and "Default" are both reserved.
     */
    private static boolean reserved(CssValue.Node n) {
        return RESERVED.contains(n.text().toLowerCase(Locale.ROOT));
    }

    /**
     * Exclusions are comma-separated and matched case-insensitively. With "span,auto", "SPAN" is
     * rejected, and empty entries exclude nothing.
     */
    private static One customIdent(String excluded) {
        List<String> names = CssWords.splitChar(excluded, ',');
        return n -> {
            if (n.kind() != CssValue.Kind.IDENT || reserved(n)) return false;
            for (String x : names) if (!x.isEmpty() && x.equalsIgnoreCase(n.text())) return false;
            return true;
        };
    }

    /**
     * Consumes a {@code grid-areas} content list: quoted rows of equal width in which each named
     * area forms a single rectangle. Returns the end index, -1 on mismatch.
     */
    private static int gridAreas(List<CssValue.Node> t, int p) {
        // Takes the longest run of consecutive string nodes starting at p; each string is one row.
        int end = p;
        while (end < t.size() && t.get(end).kind() == CssValue.Kind.STRING) end++;
        if (end == p) return -1;
        Map<String, int[]> boxes = new HashMap<>();
        int columns = -1;
        for (int row = 0; row < end - p; row++) {
            String[] cells = CssWords.splitSpaces(t.get(p + row).text().trim());
            // The first row fixes the column count, and every later row must have the same number
            // of cells.
            if (cells.length == 0 || cells[0].isEmpty() || (columns >= 0 && cells.length != columns)) return -1;
            columns = cells.length;
            for (int c = 0; c < cells.length; c++) {
                if (!cell(cells[c])) return -1;
                // Dot runs are empty cells and are not tracked as areas.
                if (cells[c].charAt(0) == '.') continue;
                int[] b = boxes.get(cells[c]);
                // Per area: min row, min column, max row, max column, and the number of cells
                // seen.
                if (b == null) boxes.put(cells[c], b = new int[]{row, c, row, c, 0});
                b[0] = Math.min(b[0], row);
                b[1] = Math.min(b[1], c);
                b[2] = Math.max(b[2], row);
                b[3] = Math.max(b[3], c);
                b[4]++;
            }
        }
        for (int[] b : boxes.values()) {
            // An area is a rectangle only if its bounding box holds exactly its cells. With rows
            // "a a" and "a b", a's box is 2×2 = 4 but its count is 3, so the whole list is
            // rejected.
            if ((b[2] - b[0] + 1) * (b[3] - b[1] + 1) != b[4]) return -1;
        }
        return end;
    }

    /** A run of dots, or a name-token: alphanumerics, {@code -}, {@code _}, and non-ASCII. */
    private static boolean cell(String token) {
        // A token starting with '.' must be all dots. Otherwise each char must be a letter, a
        // digit, '-', '_' or any char at or above 0x80.
        boolean dots = token.charAt(0) == '.';
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (dots ? c != '.' : (!Character.isLetterOrDigit(c) && c != '-' && c != '_' && c < 0x80)) return false;
        }
        return true;
    }

    private static boolean lineNames(CssValue.Node n) {
        // Every child must be a custom-ident other than span or auto; an empty bracket block
        // therefore matches.
        if (n.kind() != CssValue.Kind.BLOCK || !n.text().equals("[")) return false;
        for (CssValue.Node k : n.children()) if (!LINE_NAME.test(k)) return false;
        return true;
    }

    private static boolean calcSize(CssValue.Node n) {
        // The value is parsed with fixed 16f sizes and no unit context only to test that it
        // parses; the result is discarded.
        return n.kind() == CssValue.Kind.FUNCTION
                && n.text().equalsIgnoreCase("calc-size")
                && Calc.parseSize(n.src(), 16f, 16f, UnitContext.NONE) != null;
    }

    private static boolean mathNumber(CssValue.Node n) {
        // Sibling counts are document-derived; treat as numeric.
        return Grammar.math(n) && (Calc.number(n.src()) != null || n.src().contains("sibling-"));
    }

    private static boolean mathPercent(CssValue.Node n) {
        return Grammar.math(n) && (Calc.validPercentage(n.src()) || n.src().contains("sibling-"));
    }

    /**
     * Any math function is accepted without checking what type its result would have.
     */
    private static boolean mathOf(CssValue.Node n) {
        return Grammar.math(n);
    }

    private static boolean length(CssValue.Node n) {
        // Unitless NUMBER nodes also go to Length.validToken, which decides whether a bare number
        // counts as a length.
        if (n.kind() == CssValue.Kind.DIMENSION || n.kind() == CssValue.Kind.NUMBER) {
            return Length.validToken(n.src());
        }
        if (Grammar.math(n)) {
            // Length-valued math, or math depending on sibling counts.
            return Calc.validLength(n.src()) || n.src().contains("sibling-");
        }
        return false;
    }

    private static boolean color(CssValue.Node n) {
        if (n.kind() != CssValue.Kind.IDENT && n.kind() != CssValue.Kind.HASH && n.kind() != CssValue.Kind.FUNCTION) {
            return false;
        }
        // Reserved keywords are refused before Colors.valid is consulted. A function that calls
        // sibling-index() or sibling-count() is accepted even when Colors.valid rejects it.
        return !reserved(n) && (Colors.valid(n.src()) || (n.kind() == CssValue.Kind.FUNCTION && siblingCounted(n.src())));
    }

    private static boolean siblingCounted(String src) {
        return src.contains("sibling-index(") || src.contains("sibling-count(");
    }

    private static boolean dimension(CssValue.Node n, Set<String> units) {
        // The unit is lowercased before lookup, so "DEG" and "Ms" match.
        return n.kind() == CssValue.Kind.DIMENSION && units.contains(n.unit().toLowerCase(Locale.ROOT));
    }

    private static boolean whole(String num) {
        // This is a text-only check, so a leading sign is allowed and "+5" counts as whole.
        for (int i = 0; i < num.length(); i++) {
            char c = num.charAt(i);
            if (c == '.' || c == 'e' || c == 'E') return false;
        }
        return true;
    }
}
