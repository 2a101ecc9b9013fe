package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Media query parse + match against a viewport state. */
public record Media(List<Query> queries, Media outer, Memo memo) {

    public Media(List<Query> queries, Media outer) {
        this(queries, outer, new Memo());
    }

    /** Caches the last answer; ignored by equality, hashing and printing. */
    public static final class Memo {
        private volatile Answer last;

        @Override public boolean equals(Object o) { return o instanceof Memo; }
        @Override public int hashCode() { return 0; }
        @Override public String toString() { return ""; }
    }

    private record Answer(State state, boolean matches) {}

    public static final String PRINT = "print";

    /** One media query: modifier, media type, and features. */
    public record Query(boolean negate, boolean typeMatches, Node condition) {}

    /** A boolean expression over media features, in three-valued logic
     *  (0 false, 1 true, 2 unknown). */
    public interface Node { int eval(State s, UnitContext u); }

    static final int FALSE = 0, TRUE = 1, UNKNOWN = 2;

    /** Viewport + device state the queries evaluate against. */
    public record State(float width, float height, boolean moreContrast,
                        boolean light, String displayMode,
                        float scale, boolean reducedMotion, boolean hover,
                        String pointer, Map<String, String> env, Style queried) {
        public static final State DEFAULT = new State(0, 0, false, true, "browser");

        public State(float width, float height, boolean moreContrast, boolean light,
                     String displayMode, float scale, boolean reducedMotion,
                     boolean hover, String pointer, Map<String, String> env) {
            this(width, height, moreContrast, light, displayMode, scale, reducedMotion,
                    hover, pointer, env, null);
        }

        public State(float width, float height, boolean moreContrast, boolean light,
                     String displayMode) {
            this(width, height, moreContrast, light, displayMode, 1f, false, true, "fine");
        }

        public State(float width, float height, boolean moreContrast, boolean light,
                     String displayMode, float scale, boolean reducedMotion,
                     boolean hover, String pointer) {
            this(width, height, moreContrast, light, displayMode, scale, reducedMotion,
                    hover, pointer, Map.of());
        }

        public State {
            if (env == null) env = Map.of();
        }

        /** Context of a container query. */
        static final String CONTAINER = "@container";
        
        static State container(float width, float height, Style queried) {
            return new State(width, height, false, true, CONTAINER, 1f, false, true, "fine", Map.of(), queried);
        }

        public State withLight(boolean v) {
            return v == light ? this : new State(width, height, moreContrast, v, displayMode, scale,
                    reducedMotion, hover, pointer, env, queried);
        }

        public State withInputs(float scale, boolean reducedMotion, boolean hover, String pointer) {
            return new State(width, height, moreContrast, light, displayMode, scale,
                    reducedMotion, hover, pointer, env, queried);
        }

        public State withEnvironment(Map<String, String> v) {
            return new State(width, height, moreContrast, light, displayMode, scale,
                    reducedMotion, hover, pointer, Env.accept(v), queried);
        }
    }

    private static final Query INVALID = new Query(false, false, (s, u) -> FALSE);

    // condition grammars
    private static final int MEDIA = 0, CONTAINER = 1, STYLE = 2;

    /** Parse comma-separated query lists. */
    public static Media parse(String prelude) {
        List<Query> queries = new ArrayList<>();
        List<String> parts = StyleSheet.splitTop(prelude, ',');
        for (String part : parts) queries.add(parsePart(part, parts.size() > 1));
        if (queries.isEmpty()) queries.add(new Query(false, true, (s, u) -> TRUE));
        return new Media(queries, null);
    }

    /** One query-list entry, missing closing parens added. */
    private static Query parsePart(String part, boolean several) {
        String q = part.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return several ? INVALID : query(q);
        int depth = 0;
        for (int i = 0; i < q.length(); i++)
            if (q.charAt(i) == '(') depth++;
            else if (q.charAt(i) == ')' && --depth < 0) return INVALID; // stray ')'
        return query(depth == 0 ? q : q + ")".repeat(depth));
    }

    /** A prelude that could never match. */
    public boolean invalid() {
        for (Query q : queries) if (q != INVALID) return false;
        return true;
    }

    /** CSS colon spacing: {@code " :"} removed, {@code ":"} gains its space. */
    private static String colonSpaced(String s) {
        StringBuilder out = new StringBuilder(s.length() + 2);
        boolean written = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ':') { out.append(c); written = false; continue; }
            if (!written && out.length() > 0 && out.charAt(out.length() - 1) == ' ')
                out.setLength(out.length() - 1);
            out.append(": ");
            written = true;
            while (i + 1 < s.length() && s.charAt(i + 1) == ' ') i++;
        }
        return out.toString();
    }

    /** Rewrite a query prelude in canonical form. */
    public static String serialize(String text) {
        List<String> parts = StyleSheet.splitTop(text, ',');
        List<String> out = new ArrayList<>();
        for (String part : parts) {
            String q = colonSpaced(CssWords.squeeze(part.trim().toLowerCase(Locale.ROOT), " \t\n\u000b\f\r", " "));
            out.add(parsePart(part, parts.size() > 1) == INVALID ? "not all" : q);
        }
        String s = String.join(", ", out);
        return s.isEmpty() ? "all" : s;
    }

    /** The same media, now within an enclosing query (no-op without one). */
    public Media within(Media outer) {
        return outer == null ? this : new Media(queries, outer);
    }

    /** One query, optional negation, media type, then and-chained features. */
    private static Query query(String text) {
        boolean negate = false, only = false, typeOk = true;
        if (text.startsWith("not ") || text.startsWith("not(")) {
            negate = true;
            text = text.substring(3).trim();
        } else if (text.startsWith("only ")) {
            only = true;
            text = text.substring(4).trim();
        }
        if (text.isEmpty()) // bare "not"/"only" is invalid
            return (!negate && !only) ? new Query(false, true, (s, u) -> TRUE) : INVALID;
        if (text.startsWith("(")) { // no media type
            if (only) return INVALID;
            if (negate && words(spaced(text)).size() != 1) return INVALID;
            Node cond = condition(text, true);
            return cond == null ? INVALID : new Query(negate, typeOk, cond);
        }
        int end = 0;
        while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end))
                || text.charAt(end) == '-')) end++;
        String type = text.substring(0, end);
        // keywords cannot be media types
        if (type.isEmpty() || type.equals("and") || type.equals("or") || type.equals("not")
                || type.equals("only") || type.equals("layer")) return INVALID;
        typeOk = type.equals("screen") || type.equals("all") || type.equals(PRINT);
        text = text.substring(end).trim();
        // type may be followed by an "and" chain of features
        if (text.startsWith("and ")) text = text.substring(4).trim();
        else if (!text.isEmpty()) return INVALID;
        Node cond = text.isEmpty() ? (s, u) -> TRUE : condition(text, false);
        if (cond == null) return INVALID;
        // filter by screen/print unless all
        if (type.equals(PRINT)) {
            return new Query(negate, typeOk, (s, u) -> PRINT.equals(s.displayMode()) ? cond.eval(s, u) : FALSE);
        } else if (type.equals("screen")) {
            return new Query(negate, typeOk, (s, u) -> PRINT.equals(s.displayMode()) ? FALSE : cond.eval(s, u));
        }
        return new Query(negate, typeOk, cond);
    }

    /** Space-split, keeping parenthesized groups intact. */
    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        for (char c : s.toCharArray()) {
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (depth == 0 && Character.isWhitespace(c)) {
                if (cur.length() > 0) out.add(cur.toString());
                cur.setLength(0);
            } else cur.append(c);
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    /** A container {@code @container (condition)} parsed under the container grammar. */
    static Node containerCondition(String text) {
        Node n = condition(text, true, CONTAINER);
        // an unparsable condition evaluates as unknown
        return n == null ? (s, u) -> UNKNOWN : n;
    }

    /** A media-condition: an and or or chain of features, or one {@code not}. */
    private static Node condition(String text, boolean allowOr) {
        return condition(text, allowOr, MEDIA);
    }

    /** A media-condition parsed under the given grammar. */
    private static Node condition(String text, boolean allowOr, int grammar) {
        List<String> w = words(spaced(text));
        if (w.isEmpty()) return null;
        if (w.get(0).equalsIgnoreCase("not")) {
            if (w.size() != 2) return null;
            Node inner = inParens(w.get(1), grammar);
            return inner == null ? null : (s, u) -> {
                int v = inner.eval(s, u);
                return v == UNKNOWN ? v : 1 - v;
            };
        }
        List<Node> nodes = new ArrayList<>();
        String op = null;
        for (int i = 0; i < w.size(); i++) {
            if (i % 2 == 0) {
                Node n = inParens(w.get(i), grammar);
                if (n == null) return null;
                nodes.add(n);
            } else {
                String o = w.get(i).toLowerCase(Locale.ROOT);
                if (!o.equals("and") && !o.equals("or")) return null;
                if (o.equals("or") && !allowOr) return null; // or is not allowed after a media type
                if (op != null && !op.equals(o)) return null; // and/or cannot be mixed
                op = o;
            }
        }
        if (w.size() % 2 == 0) return null; // dangling operator
        if (nodes.size() == 1) return nodes.get(0); // one-parenthesized / feature
        boolean and = op.equals("and");
        return (s, u) -> {
            boolean unknown = false;
            for (Node n : nodes) {
                int v = n.eval(s, u);
                if (and && v == FALSE) return FALSE;
                if (!and && v == TRUE) return TRUE;
                if (v == UNKNOWN) unknown = true;
            }
            // no short-circuit: an "and" holds, an "or" fails
            return unknown ? UNKNOWN : and ? TRUE : FALSE;
        };
    }

    /** Pad a chain's outer parenthesized groups with spaces. */
    private static String spaced(String text) {
        StringBuilder out = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(' && depth++ == 0 && out.length() > 0 && !functionName(out))
                out.append(' ');
            out.append(c);
            if (c == ')' && --depth == 0) out.append(' ');
        }
        return out.toString();
    }

    /** Whether the text ends in a function name (not and/or/not), which keeps its paren attached. */
    private static boolean functionName(StringBuilder out) {
        int i = out.length();
        while (i > 0 && (Character.isLetterOrDigit(out.charAt(i - 1)) || out.charAt(i - 1) == '-'
                || out.charAt(i - 1) == '_')) i--;
        if (i == out.length()) return false;
        String word = out.substring(i);
        return !word.equalsIgnoreCase("and") && !word.equalsIgnoreCase("or")
                && !word.equalsIgnoreCase("not");
    }

    /** A parenthesized group: a feature or a nested boolean condition. */
    private static Node inParens(String t, int grammar) {
        if (!t.endsWith(")")) return null;
        int open = t.indexOf('(');
        if (open < 0 || (open > 0 && !CssWords.isIdent(t.substring(0, open).toLowerCase(Locale.ROOT), true, false, false))) return null;
        String body = t.substring(open + 1, t.length() - 1).trim();
        // a style(…) test resolves once the container's styles are known
        if (open > 0 && grammar == CONTAINER && t.substring(0, open).equalsIgnoreCase("style")) {
            Node inner = body.startsWith("(") || body.regionMatches(true, 0, "not ", 0, 4)
                    ? condition(body, true, STYLE) : ContainerQuery.styleFeature(body);
            return inner == null ? (s, u) -> UNKNOWN : inner; // unparsable style query is unknown
        }
        if (open > 0) return (s, u) -> UNKNOWN; // unsupported functional media feature
        if (body.startsWith("(") || body.regionMatches(true, 0, "not ", 0, 4)) {
            Node inner = condition(body, true, grammar);
            return inner == null ? (s, u) -> UNKNOWN : inner;
        }
        return grammar == STYLE ? ContainerQuery.styleFeature(body) : feature(body);
    }

    /** Features whose values are numeric or ranges. */
    private static final Set<String> NUMERIC = Set.of("width", "height", "aspect-ratio", "resolution", "color", "color-index", "monochrome",
            "device-width", "device-height", "device-aspect-ratio", "grid");

    /** Features whose values are discrete keywords. */
    private static final Map<String, Set<String>> KEYWORDS = Map.ofEntries(
            Map.entry("color-gamut", Set.of("srgb", "p3", "rec2020")),
            Map.entry("prefers-color-scheme", Set.of("light", "dark")),
            Map.entry("prefers-reduced-motion", Set.of("no-preference", "reduce")),
            Map.entry("orientation", Set.of("portrait", "landscape")),
            Map.entry("hover", Set.of("none", "hover")),
            Map.entry("any-hover", Set.of("none", "hover")),
            Map.entry("pointer", Set.of("none", "coarse", "fine")),
            Map.entry("any-pointer", Set.of("none", "coarse", "fine")),
            Map.entry("scripting", Set.of("none", "initial-only", "enabled")),
            Map.entry("update", Set.of("none", "slow", "fast")),
            Map.entry("forced-colors", Set.of("none", "active")),
            Map.entry("inverted-colors", Set.of("none", "inverted")),
            Map.entry("dynamic-range", Set.of("standard", "high")),
            Map.entry("overflow-block", Set.of("none", "scroll", "paged")),
            Map.entry("overflow-inline", Set.of("none", "scroll")));

    private static Node feature(String body) {
        int colon = body.indexOf(':');
        if (colon >= 0) {
            String name = body.substring(0, colon).trim();
            String value = body.substring(colon + 1).trim();
            String prefix = name.startsWith("min-") ? "min" : name.startsWith("max-") ? "max" : "";
            String base = prefix.isEmpty() ? name : name.substring(4);
            if (name.equals("-webkit-device-pixel-ratio") || name.equals("-webkit-min-device-pixel-ratio") || name.equals("-webkit-max-device-pixel-ratio")) {
                prefix = name.contains("-min-") ? "min" : name.contains("-max-") ? "max" : "";
                base = "resolution";
                value = value + "dppx";
            }
            if (!prefix.isEmpty() && !NUMERIC.contains(base)) return (s, u) -> UNKNOWN;
            final String feature = base;
            final String val = value, pre = prefix;
            if (NUMERIC.contains(feature)) return (s, u) -> {
                double have = number(feature, s), want = parse(feature, val, u);
                if (Double.isNaN(have) || Double.isNaN(want)) return UNKNOWN;
                return flag(pre.equals("min") ? have >= want : pre.equals("max") ? have <= want : near(have, want));
            };
            Set<String> valid = KEYWORDS.get(feature);
            if (valid != null && !valid.contains(val)) return (s, u) -> UNKNOWN;
            return (s, u) -> {
                String have = discrete(feature, s);
                return have == null ? UNKNOWN : flag(have.equals(alias(feature, val)));
            };
        }
        List<String> parts = splitRange(body);
        if (parts == null) {
            String name = body; // boolean context
            if (NUMERIC.contains(name)) return (s, u) -> {
                double have = number(name, s);
                return Double.isNaN(have) ? UNKNOWN : flag(have != 0);
            };
            return (s, u) -> {
                String have = discrete(name, s);
                return have == null ? UNKNOWN : flag(!Set.of("none", "no-preference", "standard").contains(have));
            };
        }
        if (parts.size() == 3) { // "name op value" or "value op name"
            boolean nameFirst = NUMERIC.contains(parts.get(0));
            String name = nameFirst ? parts.get(0) : parts.get(2);
            String val = nameFirst ? parts.get(2) : parts.get(0);
            String op = nameFirst ? parts.get(1) : flip(parts.get(1));
            if (!NUMERIC.contains(name)) return (s, u) -> UNKNOWN; // unknown operand, valid query
            return (s, u) -> compare(number(name, s), op, parse(name, val, u));
        }
        if (parts.size() == 5 && NUMERIC.contains(parts.get(2)) && !parts.get(1).equals("=")
                && !parts.get(3).equals("=") && parts.get(1).charAt(0) == parts.get(3).charAt(0)) {
            String name = parts.get(2);
            String lowOp = flip(parts.get(1)), highOp = parts.get(3);
            return (s, u) -> {
                int a = compare(number(name, s), lowOp, parse(name, parts.get(0), u));
                int b = compare(number(name, s), highOp, parse(name, parts.get(4), u));
                return (a == FALSE || b == FALSE) ? FALSE : (a == UNKNOWN || b == UNKNOWN) ? UNKNOWN : TRUE;
            };
        }
        return (s, u) -> UNKNOWN; // validly-parsed query with an invalid operand
    }

    private static int flag(boolean b) {
        return b ? TRUE : FALSE;
    }

    /** An exact match within floating-point precision. */
    private static boolean near(double a, double b) {
        return Math.abs(a - b) < 1e-4 * Math.max(1, Math.abs(b));
    }

    /** The operator with its operands swapped. */
    private static String flip(String op) {
        return switch (op) {
            case "<" -> ">";
            case ">" -> "<";
            case "<=" -> ">=";
            case ">=" -> "<=";
            default -> op;
        };
    }

    private static int compare(double have, String op, double want) {
        if (Double.isNaN(have) || Double.isNaN(want)) return UNKNOWN;
        return flag(switch (op) {
            case "<" -> have < want && !near(have, want);
            case ">" -> have > want && !near(have, want);
            case "<=" -> have <= want || near(have, want);
            case ">=" -> have >= want || near(have, want);
            default -> near(have, want);
        });
    }

    /** Split a media condition around its range operators, or {@code null} for
     *  a boolean test. Operators inside parentheses do not count. */
    static List<String> splitRange(String body) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean any = false;
        int depth = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (depth == 0 && (c == '<' || c == '>' || c == '=')) {
                String op = String.valueOf(c);
                if (c != '=' && i + 1 < body.length() && body.charAt(i + 1) == '=') { op += '='; i++; }
                out.add(cur.toString().trim());
                out.add(op);
                cur = new StringBuilder();
                any = true;
            } else cur.append(c);
        }
        out.add(cur.toString().trim());
        return any ? out : null;
    }

    private static double parse(String feature, String v, UnitContext u) {
        v = v.trim();
        try {
            return switch (feature) {
                case "width", "height", "device-width", "device-height" ->
                        (Length.validToken(v) || Calc.isCalc(v))
                                ? Length.parse(v, Style.DEFAULT_FONT_SIZE, Style.DEFAULT_FONT_SIZE, u)
                                .resolveOr(Float.NaN, Float.NaN)
                                : Double.NaN;
                case "aspect-ratio", "device-aspect-ratio" -> {
                    List<String> p = splitRatio(v);
                    double a = ratioNumber(p.get(0), u), b = p.size() > 1 ? ratioNumber(p.get(1), u) : 1;
                    if (p.size() > 2 || Double.isNaN(a) || Double.isNaN(b) || a < 0 || b < 0) yield Double.NaN;
                    yield b == 0 ? Double.POSITIVE_INFINITY : a / b;
                }
                case "resolution" -> {
                    if (Calc.isCalc(v)) {
                        Float r = Calc.resolution(v, Style.DEFAULT_FONT_SIZE, u);
                        yield r == null ? Double.NaN : r;
                    }
                    if (v.endsWith("dppx")) yield Double.parseDouble(v.substring(0, v.length() - 4));
                    if (v.endsWith("dpcm")) yield Double.parseDouble(v.substring(0, v.length() - 4)) * 2.54 / 96;
                    if (v.endsWith("dpi")) yield Double.parseDouble(v.substring(0, v.length() - 3)) / 96;
                    if (v.endsWith("x")) yield Double.parseDouble(v.substring(0, v.length() - 1));
                    yield Double.NaN;
                }
                default -> {
                    if (Calc.isCalc(v)) {
                        Float n = Calc.number(v, u);
                        yield n == null ? Double.NaN : Math.floor((double) n + 0.5);
                    }
                    yield Double.parseDouble(v);
                }
            };
        } catch (RuntimeException e) {
            return Double.NaN; // malformed value
        }
    }

    /** Split an aspect-ratio value at its top-level {@code /}. */
    private static List<String> splitRatio(String v) {
        List<String> out = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == '/' && depth == 0) {
                out.add(v.substring(from, i).trim());
                from = i + 1;
            }
        }
        out.add(v.substring(from).trim());
        return out;
    }

    private static double ratioNumber(String t, UnitContext u) {
        if (!Calc.isCalc(t)) return Double.parseDouble(t);
        Float n = Calc.number(t, u);
        return n == null ? Double.NaN : Math.max(0, n); // negative calc() results clamp to 0
    }

    /** Features a container query may test; the rest are unknown. */
    private static final Set<String> CONTAINER_NUMERIC =
            Set.of("width", "height", "aspect-ratio");

    /** The current numeric value of a feature for this viewport. */
    private static double number(String feature, State s) {
        if (s.displayMode() == State.CONTAINER && !CONTAINER_NUMERIC.contains(feature))
            return Double.NaN;
        return switch (feature) {
            case "width", "device-width" -> s.width();
            case "height", "device-height" -> s.height();
            case "aspect-ratio", "device-aspect-ratio" -> s.height() == 0 ? Double.POSITIVE_INFINITY : s.width() / s.height();
            case "color" -> 8; // bits per color channel assumed
            case "color-index", "monochrome", "grid" -> 0;
            case "resolution" -> s.scale();
            default -> Double.NaN;
        };
    }

    /** The current keyword value of a discrete feature, or {@code null}. */
    private static String discrete(String feature, State s) {
        if (s.displayMode() == State.CONTAINER)
            return feature.equals("orientation")
                    ? (s.height() >= s.width() ? "portrait" : "landscape") : null;
        return switch (feature) {
            case "prefers-color-scheme" -> s.light() ? "light" : "dark";
            case "prefers-reduced-motion" -> s.reducedMotion() ? "reduce" : "no-preference";
            case "prefers-contrast" -> s.moreContrast() ? "more" : "no-preference";
            case "prefers-reduced-transparency", "prefers-reduced-data" -> "no-preference";
            case "orientation" -> s.height() >= s.width() ? "portrait" : "landscape";
            case "display-mode" -> s.displayMode();
            case "forced-colors", "inverted-colors" -> "none";
            case "dynamic-range", "video-dynamic-range" -> "standard";
            case "color-gamut" -> "srgb";
            case "hover", "any-hover" -> s.hover() ? "hover" : "none";
            case "pointer", "any-pointer" -> s.pointer();
            case "scripting" -> "none";
            case "update" -> "fast";
            case "overflow-block", "overflow-inline" -> "scroll";
            default -> null;
        };
    }

    /** A feature keyword normalized to the value {@link #discrete} reports. */
    private static String alias(String feature, String v) {
        if (feature.equals("prefers-contrast"))
            return v.equals("high") ? "more" : v;
        return v;
    }

    /** Parses a query and tests it in one step. */
    public static boolean test(String query, State state) {
        return parse(query).matches(state);
    }

    /** Whether any query in the list matches. */
    public boolean matches(State s) {
        Answer a = memo.last; // the hot path reuses the last answer
        if (a != null && (a.state == s || a.state.equals(s))) return a.matches;
        return matches(s, UnitContext.view(s.width(), s.height()));
    }

    public boolean matches(State s, UnitContext u) {
        Answer a = memo.last;
        if (a != null && (a.state == s || a.state.equals(s))) return a.matches;
        int uses = u.viewportUses();
        boolean answer = evaluate(s, u);
        // Answers that read viewport units are not cached.
        if (u.viewportUses() == uses) memo.last = new Answer(s, answer);
        return answer;
    }

    private boolean evaluate(State s, UnitContext u) {
        if (outer != null && !outer.matches(s, u)) return false;
        for (Query q : queries) {
            int v = q.typeMatches() ? q.condition().eval(s, u) : FALSE;
            if (v != UNKNOWN && (v == TRUE) != q.negate()) return true;
        }
        return false;
    }
}
