/*
 * Parses CSS math expressions into a tree of Node records, then either folds the tree to a fixed
 * number or pixel value or keeps it for later evaluation against a percentage basis. Each entry
 * point builds a fresh Parser, sets its mode flags (loose, time, resolution, percentOnly,
 * sizeNode, unitSize) and calls expression(0). It then requires the cursor to reach the end of the
 * string and checks the root's isLength and usesPercent. The parser enforces type rules while it
 * builds nodes and throws IllegalArgumentException, which each entry point turns into null, false,
 * AUTO or Long.MIN_VALUE. calc-size() binds its size value through a per-thread cell during
 * Size.eval, and linear() reduces a tree to constant-plus-percent coefficients when it can.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Recursive-descent parser and evaluator for CSS math functions:
 * {@code calc()}, {@code min()}, {@code max()}, {@code clamp()}, the
 * stepped-value, trigonometric and exponential functions, and
 * {@code calc-size()}.
 *
 * <p>Expressions without percentages reduce to a fixed pixel
 * {@link Length}; expressions with percentages are kept as a node tree
 * and evaluated later against a percentage basis. The operators
 * {@code +} and {@code -} require whitespace on both sides.
 */
public final class Calc {

    /**
     * isLength separates lengths (pixels, percentages, size) from plain numbers, and the parser's
     * type checks rely on it. usesPercent reports whether the basis passed to eval can change the
     * result.
     */
    public interface Node {
        float eval(float percentBase);
        boolean isLength();
        boolean usesPercent();
    }

    /**
     * A plain number; after parsing, angles (in radians), times (in ms) and resolutions (in dppx)
     * are also stored as Num, so they type-check as numbers.
     */
    record Num(float v) implements Node {
        @Override
        public float eval(float base) {
            return v;
        }

        @Override
        public boolean isLength() {
            return false;
        }

        @Override
        public boolean usesPercent() {
            return false;
        }
    }

    /**
     * An absolute length already converted to pixels by the parser, so eval ignores the basis.
     */
    record Px(float v) implements Node {
        @Override
        public float eval(float base) {
            return v;
        }

        @Override
        public boolean isLength() {
            return true;
        }

        @Override
        public boolean usesPercent() {
            return false;
        }
    }

    record Pct(float v) implements Node {
        @Override
        public float eval(float base) {
            // Example: Pct(50) with basis 200 gives 100. Entry points that want a fixed value pass
            // NaN, which makes any percentage NaN.
            return Float.isNaN(base) || Float.isInfinite(base) ? Float.NaN : base * v / 100f;
        }

        @Override
        public boolean isLength() {
            return true;
        }

        @Override
        public boolean usesPercent() {
            return true;
        }
    }

    /** Evaluates its node with a non-finite basis treated as 0 and
     *  floors the result at 0 (NaN becomes 0). */
    record Floor(Node n) implements Node {
        @Override
        public float eval(float base) {
            float v = n.eval(Float.isNaN(base) || Float.isInfinite(base) ? 0f : base);
            return Float.isNaN(v) ? 0f : Math.max(0f, v);
        }

        @Override
        public boolean isLength() {
            return true;
        }

        @Override
        public boolean usesPercent() {
            return n.usesPercent();
        }
    }

    /**
     * Returns the other node when one is null, and null when both are.
     */
    static Node padSum(Node a, Node b) {
        return a == null ? b : b == null ? a : new Bin('+', a, b);
    }

    /**
     * op is one of '+', '-', '*' or '/'; division falls to the default branch.
     */
    record Bin(char op, Node a, Node b) implements Node {
        @Override
        public float eval(float base) {
            float x = a.eval(base);
            float y = b.eval(base);
            return switch (op) {
                case '+' -> x + y;
                case '-' -> x - y;
                case '*' -> x * y;
                // Division by zero: 0/0 and NaN/0 give NaN, and other dividends give an infinity
                // with the dividend's sign. For example 5/0 gives +infinity and -3/0 gives
                // -infinity. Because -0f == 0 is true, the divisor's sign is ignored.
                default -> y == 0 ? x == 0 || Float.isNaN(x) ? Float.NaN
                        : x > 0 ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY
                        : x / y;
            };
        }

        /** A quotient is a length only when a length is divided by a
         *  number; other operators yield a length if either side is one. */
        @Override
        public boolean isLength() {
            if (op == '/') return a.isLength() && !b.isLength();
            return a.isLength() || b.isLength();
        }

        @Override
        public boolean usesPercent() {
            return a.usesPercent() || b.usesPercent();
        }
    }

    /**
     * name is lowercased by the parser, and round is stored as "round:<strategy>". Argument counts
     * have already been checked, so v[1] and v[2] exist where they are read.
     */
    record Fn(String name, List<Node> args) implements Node {
        @Override
        public float eval(float base) {
            float[] v = new float[args.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = args.get(i).eval(base);
                // Any NaN argument makes the whole function NaN.
                if (Float.isNaN(v[i])) return Float.NaN;
            }
            // b is NaN when only one argument exists; only two-argument branches read it.
            float a = v[0];
            float b = v.length > 1 ? v[1] : Float.NaN;
            return switch (name) {
                case "min" -> { float m = v[0]; for (float x : v) m = Math.min(m, x); yield m; }
                case "max" -> { float m = v[0]; for (float x : v) m = Math.max(m, x); yield m; }
                // When the bounds cross, the minimum wins: clamp(10, 5, 3) is max(10, min(5, 3)),
                // which is 10.
                case "clamp" -> Math.max(v[0], Math.min(v[1], v[2]));
                case "abs" -> Math.abs(a);
                // A zero argument is returned as is, so -0 keeps its sign.
                case "sign" -> a == 0 ? a : Math.signum(a);
                // mod takes the divisor's sign through floor: mod(-7, 3) is -7 - 3 * floor(-2.33),
                // which is -7 + 9 = 2. With an infinite divisor, the result is b when the signs
                // differ and a otherwise.
                case "mod" -> b == 0 || Float.isInfinite(a) ? Float.NaN
                        : Float.isInfinite(b) ? (a * b < 0 ? b : a)
                        : (float) (a - b * Math.floor(a / (double) b));
                // rem uses Java's %, which takes the dividend's sign: rem(-7, 3) gives -1.
                case "rem" -> b == 0 || Float.isInfinite(a) ? Float.NaN
                        : Float.isInfinite(b) ? a : a % b;
                case "sin" -> (float) Math.sin(a);
                case "cos" -> (float) Math.cos(a);
                case "tan" -> (float) Math.tan(a);
                case "asin" -> (float) Math.asin(a);
                case "acos" -> (float) Math.acos(a);
                case "atan" -> (float) Math.atan(a);
                case "atan2" -> (float) Math.atan2(a, b);
                case "pow" -> (float) Math.pow(a, b);
                case "sqrt" -> (float) Math.sqrt(a);
                case "hypot" -> {
                    double s = 0;
                    for (float x : v) s += (double) x * x;
                    yield (float) Math.sqrt(s);
                }
                // With a base, natural logs are divided: log(8, 2) gives 3.
                case "log" -> v.length > 1
                        ? (float) (Math.log(a) / Math.log(b)) : (float) Math.log(a);
                case "exp" -> (float) Math.exp(a);
                default -> {
                    // name is "round:<strategy>"
                    float step = v.length > 1 ? b : 1f;
                    // substring(6) drops the "round:" prefix; the step defaults to 1.
                    yield round(name.substring(6), a, step);
                }
            };
        }

        /** round() with the given strategy: NaN for a zero step or an
         *  infinite value; an infinite step yields the step (signed) for
         *  up/down away from zero, otherwise a signed zero. */
        private static float round(String strategy, float a, float step) {
            if (step == 0 || Float.isInfinite(a)) return Float.NaN;
            if (Float.isInfinite(step)) {
                boolean keep = strategy.equals("up") && a > 0
                        || strategy.equals("down") && a < 0;
                // 0f * a yields a zero that carries a's sign, so a negative a gives -0.
                return keep ? step * Math.signum(a) : 0f * a;
            }
            // q counts a in steps of |step|, so the step's sign is ignored. For round(7, 5):
            // nearest takes floor(1.9) = 1, giving 5; up takes ceil(1.4) = 2, giving 10; down
            // gives 5. to-zero on -7 takes ceil(-1.4) = -1, giving -5.
            double q = (double) a / Math.abs(step);
            double r = switch (strategy) {
                case "up" -> Math.ceil(q);
                case "down" -> Math.floor(q);
                case "to-zero" -> q < 0 ? Math.ceil(q) : Math.floor(q);
                // Halves round toward positive infinity: q = -1.5 becomes floor(-1.0) = -1.
                default -> Math.floor(q + 0.5);
            };
            return (float) (r * Math.abs(step));
        }

        // The trigonometric, exponential and sign functions never yield
        // a length; the rest follow their first argument.
        @Override
        public boolean isLength() {
            return switch (name) {
                case "sin", "cos", "tan", "asin", "acos", "atan",
                        "atan2", "pow", "sqrt", "log", "exp", "sign" -> false;
                // min, max, clamp, abs, mod, rem, round and hypot take the first argument's type.
                // Outside loose mode the parser guarantees that all arguments share it.
                default -> args.get(0).isLength();
            };
        }

        @Override
        public boolean usesPercent() {
            for (Node n : args) if (n.usesPercent()) return true;
            return false;
        }
    }

    /** {@code {px, pct}} coefficients when the expression is linear in
     *  its percentage, else {@code null}. */
    public static float[] linear(Node n) {
        // The number flag is dropped. Example: calc(50% - 10px) gives Pct {0, 50, 0} and Px {10,
        // 0, 0}; subtracting yields {-10, 50, 0}, so linear returns {-10, 50}.
        float[] v = lin(n);
        return v == null ? null : new float[]{v[0], v[1]};
    }

    /** {@code {constant, percent, isNumber}}: the third entry is 1 for a
     *  plain number and 0 for a length. Returns null for products of two
     *  lengths, division by a length or zero, mixed sums and functions. */
    private static float[] lin(Node n) {
        if (n instanceof Num num) return new float[]{num.v(), 0f, 1};
        if (n instanceof Px px) return new float[]{px.v(), 0f, 0};
        if (n instanceof Pct pct) return new float[]{0f, pct.v(), 0};
        if (n instanceof Bin b) {
            float[] x = lin(b.a());
            float[] yv = lin(b.b());
            if (x == null || yv == null) return null;
            return switch (b.op()) {
                case '*' -> {
                    // A number times a number stays a number; a number times a length scales both
                    // of the length's coefficients.
                    if (x[2] == 1 && yv[2] == 1) {
                        yield new float[]{x[0] * yv[0], 0f, 1};
                    }
                    if (x[2] == 1) yield new float[]{x[0] * yv[0], x[0] * yv[1], 0};
                    if (yv[2] == 1) yield new float[]{x[0] * yv[0], x[1] * yv[0], 0};
                    yield null;
                }
                case '+', '-' -> {
                    // A number plus a length, which loose mode can build, has no linear form.
                    if (x[2] != yv[2]) yield null;
                    float k = b.op() == '+' ? 1f : -1f;
                    yield new float[]{x[0] + k * yv[0], x[1] + k * yv[1], x[2]};
                }
                // Only division by a nonzero plain number stays linear: (50% + 20px) / 2 gives
                // {10, 25, 0}.
                default -> yv[2] == 1 && yv[0] != 0
                        ? new float[]{x[0] / yv[0], x[1] / yv[0], x[2]} : null;
            };
        }
        // Fn, SizeVar, Floor and any other node kind are reported as not linear.
        return null;
    }

    /** Math function names recognized by the parser. */
    private static final Set<String> FUNCTIONS = Set.of(
            "calc", "min", "max", "clamp", "abs", "sign", "mod", "rem",
            "round", "sin", "cos", "tan", "asin", "acos", "atan", "atan2",
            "pow", "sqrt", "hypot", "log", "exp");

    public static boolean isCalc(String s) {
        // Checks only the outer shape and never parses the body. The name before the first '('
        // must be a math function and the string must end in ')'. open > 0 rejects a bare "(1px)".
        int open = s.indexOf('(');
        if (s.startsWith("calc-size(")) return s.endsWith(")");
        return open > 0 && s.endsWith(")")
                && FUNCTIONS.contains(s.substring(0, open).toLowerCase(Locale.ROOT));
    }

    /** Evaluates a calculation against {@code base}, allowing numbers
     *  and lengths to be mixed; null if it does not parse. */
    public static Float loose(String s, float fontSize, float rootFontSize,
                              float base, UnitContext units) {
        // Loose mode lets numbers and lengths mix in sums and function arguments.
        // StackOverflowError is caught because nesting depth has no limit and very deep
        // parentheses exhaust the recursion.
        try {
            Parser p = new Parser(s, fontSize, rootFontSize, units);
            p.loose = true;
            Node n = p.expression(0);
            p.skip();
            if (p.at != s.length()) return null;
            // NaN and infinities are returned unchanged, unlike number() and parse().
            return n.eval(base);
        } catch (IllegalArgumentException | StackOverflowError e) {
            return null;
        }
    }

    /** A unitless calculation's value (NaN becomes 0); null for lengths,
     *  percentages or invalid input. */
    static Float number(String s) {
        return number(s, UnitContext.NONE);
    }

    static Float number(String s, UnitContext units) {
        try {
            Parser p = new Parser(s, 16, 16, units);
            Node n = p.expression(0);
            p.skip();
            // Trailing text, lengths and percentages all reject the input.
            if (p.at != s.length() || n.isLength() || n.usesPercent()) return null;
            // Percentages are excluded, so the NaN basis is never used.
            float v = n.eval(Float.NaN);
            return Float.isNaN(v) ? 0f : v;
        } catch (IllegalArgumentException | StackOverflowError e) {
            return null;
        }
    }

    /** An integer, either plain digits or a calculation rounded to the
     *  nearest integer; {@code Long.MIN_VALUE} if invalid. Plain digits
     *  below {@code min} are invalid, calculations are clamped to it. */
    static long integer(String s, long min) {
        int n = s.length();
        // i skips a single leading sign.
        int i = n > 0 && (s.charAt(0) == '+' || s.charAt(0) == '-') ? 1 : 0;
        // At most 15 digits guarantees that parseLong cannot overflow; longer strings fall through
        // to the calculation path.
        boolean digits = n > i && n - i <= 15;
        for (int k = i; k < n && digits; k++) {
            digits = s.charAt(k) >= '0' && s.charAt(k) <= '9';
        }
        if (digits) {
            long v = Long.parseLong(s.charAt(0) == '+' ? s.substring(1) : s);
            // integer("-3", 0) gives Long.MIN_VALUE, while integer("calc(-3)", 0) is clamped to 0
            // below.
            return v < min ? Long.MIN_VALUE : v;
        }
        if (!isCalc(s)) return Long.MIN_VALUE;
        Float v = number(s);
        return v == null ? Long.MIN_VALUE
                : Math.max(min, Math.round((double) v.floatValue()));
    }

    /** A time calculation reduced to milliseconds; null unless it
     *  contains an s or ms value and has no lengths or percentages. */
    static Float time(String s) {
        try {
            Parser p = new Parser(s, 16, 16, UnitContext.NONE);
            // Time mode turns s and ms values into millisecond Nums, so they pass the number type
            // checks.
            p.time = true;
            Node n = p.expression(0);
            p.skip();
            // sawTime requires at least one time unit: calc(2 * 3) gives null, while calc(1s +
            // 500ms) gives 1500.
            if (p.at != s.length() || !p.sawTime || n.isLength() || n.usesPercent()) {
                return null;
            }
            float v = n.eval(Float.NaN);
            return Float.isNaN(v) ? 0f : v;
        } catch (IllegalArgumentException | StackOverflowError e) {
            return null;
        }
    }

    /** True for a valid calculation that uses a percentage and no other
     *  dimension (outside sign/pow/log/exp arguments). */
    static boolean validPercentage(String s) {
        try {
            Parser p = new Parser(s, 16, 16, UnitContext.NONE);
            // With this flag set, any dimension other than a percentage throws, but plain numbers
            // are still allowed.
            p.percentOnly = true;
            Node n = p.expression(0);
            p.skip();
            // At least one percentage must appear: calc(50% * 2) passes and calc(2) fails.
            return p.at == s.length() && n.usesPercent();
        } catch (IllegalArgumentException | StackOverflowError e) {
            return false;
        }
    }

    /** A resolution calculation reduced to dppx, floored at 0; null
     *  unless it contains a resolution value and has no lengths or
     *  percentages. */
    static Float resolution(String s, float rootFontSize, UnitContext units) {
        try {
            // Both font sizes take the root font size.
            Parser p = new Parser(s, rootFontSize, rootFontSize, units);
            p.resolution = true;
            Node n = p.expression(0);
            p.skip();
            if (p.at != s.length() || !p.sawResolution || n.isLength()
                    || n.usesPercent()) return null;
            float v = n.eval(Float.NaN);
            // Negative results are floored at 0; for example 192dpi gives 2.
            return Float.isNaN(v) ? 0f : Math.max(0f, v);
        } catch (IllegalArgumentException | StackOverflowError e) {
            return null;
        }
    }

    /** True for a valid calculation that yields a length. */
    static boolean validLength(String s) {
        try {
            Parser p = new Parser(s, 16, 16, UnitContext.NONE);
            Node n = p.expression(0);
            p.skip();
            // Percentages count as lengths here, so calc(50%) passes.
            return p.at == s.length() && n.isLength();
        } catch (IllegalArgumentException | StackOverflowError e) {
            return false;
        }
    }

    /** A calculated length: fixed pixels when free of percentages, a
     *  deferred CALC length otherwise, AUTO when invalid or non-finite. */
    static Length parse(String s, float fontSize, float rootFontSize, UnitContext units) {
        // unitSize is the same as fontSize in this overload.
        return parse(s, fontSize, fontSize, rootFontSize, units);
    }

    /** {@link #parse} with a separate basis ({@code unitSize}) for units
     *  that are not em-relative. */
    static Length parse(String s, float fontSize, float unitSize,
                        float rootFontSize, UnitContext units) {
        try {
            Parser p = new Parser(s, fontSize, rootFontSize, units);
            // Set after construction, because the constructor defaults unitSize to fontSize.
            p.unitSize = unitSize;
            Node n = p.expression(0);
            p.skip();
            // A unitless result such as calc(2) gives AUTO.
            if (p.at != s.length() || !n.isLength()) return Length.AUTO;
            // A percentage result is stored as a CALC length with value 0 and carries the node
            // tree, to be evaluated once the basis is known.
            if (n.usesPercent()) return new Length(0, Length.Unit.CALC, n);
            float v = n.eval(Float.NaN);
            // A non-finite result such as calc(1px / 0), which is +infinity, gives AUTO.
            return Float.isNaN(v) || Float.isInfinite(v)
                    ? Length.AUTO : new Length(v, Length.Unit.PX);
        } catch (IllegalArgumentException | StackOverflowError e) {
            return Length.AUTO;
        }
    }

    /** The value of {@code size} during {@link Size#eval}; NaN outside
     *  of one. */
    private static final ThreadLocal<float[]> SIZE =
            ThreadLocal.withInitial(() -> new float[]{Float.NaN});

    /** The {@code size} variable of calc-size() as a length node. */
    record SizeVar() implements Node {
        @Override
        public float eval(float base) {
            // Outside Size.eval this is NaN, and the NaN spreads through arithmetic and through
            // Fn's NaN check.
            return SIZE.get()[0];
        }

        @Override
        public boolean isLength() {
            return true;
        }

        @Override
        public boolean usesPercent() {
            return false;
        }
    }

    /** A parsed {@code calc-size()}: the basis keyword (null for
     *  {@code any} or a length basis) and the calculation over
     *  {@code size}. */
    public record Size(String keyword, Node expr) {
        /** The calculation with {@code size} bound to the given value and
         *  percentages resolved against {@code percentBase}. */
        public float eval(float size, float percentBase) {
            float[] cell = SIZE.get();
            // Restoring in finally brings back the outer value even if eval throws.
            float old = cell[0]; // re-entrant, so restored afterwards
            cell[0] = size;
            try {
                return expr.eval(percentBase);
            } finally {
                cell[0] = old;
            }
        }
    }

    /**
     * A basis matching one of these is kept as the Size keyword, and size becomes a SizeVar.
     */
    private static final Set<String> SIZE_KEYWORDS =
            Set.of("auto", "min-content", "max-content", "fit-content", "stretch");

    /** The first top-level comma's offset (-1 for one argument). */
    private static int topComma(String s) {
        // Parentheses are counted with no quote handling. For example "auto, size * 2" gives 4.
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) return i;
        }
        return -1;
    }

    public static Size parseSize(String s, float fontSize, float rootFontSize,
                                 UnitContext units) {
        return parseSize(s, fontSize, fontSize, rootFontSize, units);
    }

    public static Size parseSize(String s, float fontSize, float unitSize,
                                 float rootFontSize, UnitContext units) {
        // Lowercased up front, so keywords and function names match in any case.
        s = s.trim().toLowerCase(Locale.ROOT);
        if (!s.startsWith("calc-size(") || !s.endsWith(")")) return null;
        // 10 is the length of "calc-size(".
        String body = s.substring(10, s.length() - 1);
        int comma = topComma(body);
        // A basis and an expression are required. Extra top-level commas land in the expression,
        // where parsing stops at the comma and the length check below rejects the input.
        if (comma < 0) return null;
        String basis = body.substring(0, comma).trim();
        String expr = body.substring(comma + 1).trim();
        try {
            String keyword = null;
            Node sizeNode; // null for the any basis (size is an error)
            // With the any basis, sizeNode stays null and any use of size throws.
            if (basis.equals("any")) {
                sizeNode = null;
            } else if (SIZE_KEYWORDS.contains(basis)) {
                keyword = basis;
                sizeNode = new SizeVar();
            } else if (basis.startsWith("calc-size(")) {
                // A nested calc-size basis: its expression stands for size.
                Size inner = parseSize(basis, fontSize, unitSize, rootFontSize, units);
                if (inner == null) return null;
                keyword = inner.keyword;
                // The inner expression tree stands in for every size in the outer expression. Any
                // SizeVar inside it still reads the same per-thread cell.
                sizeNode = inner.expr;
            } else {
                Parser b = new Parser(basis, fontSize, rootFontSize, units);
                b.unitSize = unitSize;
                sizeNode = b.expression(0);
                b.skip();
                // A plain length basis, fixed or percentage, becomes size directly.
                if (b.at != basis.length() || !sizeNode.isLength()) return null;
            }
            Parser p = new Parser(expr, fontSize, rootFontSize, units);
            p.unitSize = unitSize;
            // Every occurrence of size in the expression returns this same node instance.
            p.sizeNode = sizeNode;
            Node n = p.expression(0);
            p.skip();
            // The expression must yield a length; calc-size(auto, 2) gives null.
            if (p.at != expr.length() || !n.isLength()) return null;
            return new Size(keyword, n);
        } catch (IllegalArgumentException | StackOverflowError e) {
            return null;
        }
    }

    /** The calc-size() expression as a length without a size value:
     *  deferred when it uses percentages, else fixed pixels, AUTO when
     *  non-finite. */
    static Length sizeLength(Size z) {
        // No size is bound here, so an expression that reads SizeVar evaluates to NaN and becomes
        // AUTO.
        if (z.expr.usesPercent()) return new Length(0, Length.Unit.CALC, z.expr);
        float v = z.expr.eval(Float.NaN);
        return Float.isNaN(v) || Float.isInfinite(v)
                ? Length.AUTO : new Length(v, Length.Unit.PX);
    }

    /**
     * A single-use cursor over s: methods advance at, and callers set the mode flags before
     * calling expression(0).
     */
    private static final class Parser {
        private final String s;
        private final float fontSize;
        private final float rootFontSize;
        private final UnitContext units;
        /** The basis for units other than em; defaults to the font size. */
        private float unitSize;
        /**
         * Index of the next unread character; entry points compare it with the length to detect
         * trailing text.
         */
        private int at;
        private int nodes;
        boolean loose;
        boolean resolution;
        boolean sawResolution;
        boolean time;
        boolean sawTime;
        /** Rejects dimensions other than percentages. */
        boolean percentOnly;
        /** The node for {@code size} inside a calc-size() expression;
         *  null outside one, which makes {@code size} invalid. */
        Node sizeNode;

        Parser(String s, float fontSize, float rootFontSize, UnitContext units) {
            this.s = s;
            this.units = units;
            this.fontSize = fontSize;
            unitSize = fontSize;
            this.rootFontSize = rootFontSize;
        }

        /**
         * Called before every token and once more after parsing, so surrounding whitespace is
         * accepted.
         */
        void skip() {
            while (at < s.length() && Character.isWhitespace(s.charAt(at))) at++;
        }

        /**
         * Every parse error throws this, and the entry points' catch blocks unwind it.
         */
        private IllegalArgumentException bad() {
            return new IllegalArgumentException(s);
        }

        private Node node(Node n) {
            return n;
        }

        /**
         * Lowest precedence, left-associative: a - b - c becomes (a - b) - c.
         */
        Node expression(int depth) {
            Node left = term(depth);
            while (true) {
                skip();
                if (at >= s.length()) return left;
                char op = s.charAt(at);
                if (op != '+' && op != '-') return left;
                // + and - must have whitespace on both sides.
                if (at == 0 || !Character.isWhitespace(s.charAt(at - 1))
                        || at + 1 >= s.length() || !Character.isWhitespace(s.charAt(at + 1))) {
                    throw bad();
                }
                at++;
                Node right = term(depth);
                // Numbers and lengths cannot be added unless in loose mode.
                if (!loose && left.isLength() != right.isLength()) throw bad();
                left = node(new Bin(op, left, right));
            }
        }

        /**
         * Binds tighter than expression and is also left-associative.
         */
        private Node term(int depth) {
            Node left = factor(depth);
            while (true) {
                skip();
                if (at >= s.length()) return left;
                char op = s.charAt(at);
                if (op != '*' && op != '/') return left;
                at++;
                Node right = factor(depth);
                if (op == '/') {
                    // A number cannot be divided by a length.
                    if (right.isLength() && !left.isLength()) throw bad();
                } else if (left.isLength() && right.isLength()) {
                    // No length times length.
                    throw bad();
                }
                left = node(new Bin(op, left, right));
            }
        }

        private Node factor(int depth) {
            skip();
            // Reaching the end here means an operand is missing, as in "1px *".
            if (at >= s.length()) throw bad();
            char c = s.charAt(at);
            if (c == '(') {
                at++;
                Node n = expression(depth + 1);
                close();
                return n;
            }
            // Checked here because value() accepts only digits after a sign.
            if (c == '-' && s.startsWith("-infinity", at)) {
                at += 9;
                return node(new Num(Float.NEGATIVE_INFINITY));
            }
            // A function call or a named constant.
            if (Character.isLetter(c)) {
                int end = at;
                // Words can contain digits and hyphens, so "-infinity" is consumed whole only by
                // the branch above.
                while (end < s.length() && (Character.isLetterOrDigit(s.charAt(end))
                        || s.charAt(end) == '-')) end++;
                String word = s.substring(at, end).toLowerCase(Locale.ROOT);
                // The word is a call only when '(' follows with no whitespace in between.
                if (end < s.length() && s.charAt(end) == '(') return function(depth);
                float k = switch (word) {
                    case "e" -> (float) Math.E;
                    case "pi" -> (float) Math.PI;
                    case "infinity" -> Float.POSITIVE_INFINITY;
                    case "nan" -> Float.NaN;
                    // calc-size()'s size variable, only valid inside one.
                    case "size" -> {
                        if (sizeNode == null) throw bad();
                        at = end;
                        // The NaN is a placeholder; sizeNode is returned below instead of a Num.
                        yield Float.NaN;
                    }
                    default -> throw bad();
                };
                if (word.equals("size")) return sizeNode;
                at = end;
                return node(new Num(k));
            }
            return value();
        }

        private void close() {
            skip();
            if (at >= s.length() || s.charAt(at) != ')') throw bad();
            at++;
        }

        private Node function(int depth) {
            int start = at;
            while (at < s.length() && Character.isLetterOrDigit(s.charAt(at))) at++;
            String name = s.substring(start, at);
            skip();
            if (at >= s.length() || s.charAt(at) != '(') throw bad();
            at++;
            // A nested calc() is just a parenthesized expression.
            if (name.equalsIgnoreCase("calc")) {
                Node n = expression(depth + 1);
                close();
                return n;
            }
            if (!FUNCTIONS.contains(name.toLowerCase(Locale.ROOT))) throw bad();
            name = name.toLowerCase(Locale.ROOT);
            // round() takes an optional leading rounding strategy.
            if (name.equals("round")) {
                skip();
                String strategy = "nearest";
                for (String k : new String[]{"nearest", "up", "down", "to-zero"}) {
                    // A strategy is taken only when a comma follows it directly. In "round(up , 7,
                    // 5)" it is not taken, and "up" then fails as an unknown constant. The cursor
                    // moves past the comma.
                    if (s.startsWith(k, at) && s.indexOf(',', at) == at + k.length()) {
                        strategy = k;
                        at += k.length() + 1;
                    }
                }
                name = "round:" + strategy;
            }
            List<Node> args = new ArrayList<>();
            // The percentage-only restriction does not apply inside
            // sign(), pow(), log() and exp().
            boolean percentContext = percentOnly;
            if (name.equals("sign") || name.equals("pow")
                    || name.equals("log") || name.equals("exp")) percentOnly = false;
            args.add(expression(depth + 1));
            while (true) {
                skip();
                if (at < s.length() && s.charAt(at) == ',') {
                    at++;
                    args.add(expression(depth + 1));
                } else break;
            }
            close();
            percentOnly = percentContext;
            int n = args.size();
            // Argument count per function.
            boolean arityOk = switch (name) {
                // round falls to the default case and accepts a value plus an optional step. At
                // least one argument is always parsed, so no count is zero.
                case "clamp" -> n == 3;
                case "sin", "cos", "tan", "asin", "acos", "atan",
                        "sqrt", "exp", "abs", "sign" -> n == 1;
                case "pow", "atan2", "mod", "rem" -> n == 2;
                case "log" -> n <= 2;
                case "min", "max", "hypot" -> true;
                default -> n <= 2;
            };
            if (!arityOk) throw bad();
            // These functions take no length arguments.
            boolean typed = switch (name) {
                case "sin", "cos", "tan", "asin", "acos", "atan",
                        "pow", "sqrt", "log", "exp" -> true;
                default -> false;
            };
            // Lengths are rejected here even in loose mode.
            if (typed) for (Node a : args) if (a.isLength()) throw bad();
            // All arguments share one type unless in loose mode.
            if (!loose) for (Node a : args) if (a.isLength() != args.get(0).isLength()) throw bad();
            return node(new Fn(name, args));
        }

        private Node value() {
            // Parses a number with an optional sign and an optional unit or '%'.
            int start = at;
            // Optional sign, kept with the number.
            if (at < s.length() && (s.charAt(at) == '+' || s.charAt(at) == '-')) at++;
            int digits = at;
            while (at < s.length() && (Character.isDigit(s.charAt(at)) || s.charAt(at) == '.')) at++;
            if (at == digits) throw bad();
            int unit = at;
            while (at < s.length() && (Character.isLetter(s.charAt(at)) || s.charAt(at) == '%')) at++;
            String number = s.substring(start, unit);
            try {
                // No unit, so the value is a plain number.
                if (unit == at) return node(new Num(Float.parseFloat(number)));
                String u = s.substring(unit, at).toLowerCase(Locale.ROOT);
                float num = Float.parseFloat(number);
                // Angles are converted to radians.
                return switch (u) {
                    case "rad" -> node(new Num(num));
                    case "deg" -> node(new Num((float) Math.toRadians(num)));
                    case "grad" -> node(new Num((float) (num * Math.PI / 200)));
                    case "turn" -> node(new Num((float) (num * 2 * Math.PI)));
                    default -> {
                        // Times are converted to milliseconds.
                        if (time) {
                            // Only s and ms count: 2s gives 2000 and 5ms gives 5.
                            float k = u.equals("s") ? 1000f
                                    : u.equals("ms") ? 1f : 0f;
                            if (k != 0f) {
                                sawTime = true;
                                yield node(new Num(num * k));
                            }
                        }
                        // Resolutions are converted to dppx.
                        if (resolution) {
                            // In resolution mode, 96dpi and 1x both give 1 dppx.
                            float k = switch (u) {
                                case "dpi" -> 1f / 96;
                                case "dpcm" -> 0.026458332f; // 2.54 / 96
                                case "x", "dppx" -> 1f;
                                default -> 0f;
                            };
                            if (k != 0f) {
                                sawResolution = true;
                                yield node(new Num(num * k));
                            }
                        }
                        // All remaining dimensions are converted by Length.dimension; a PCT unit
                        // becomes Pct and any other unit becomes Px.
                        Length l = Length.dimension(s.substring(start, at),
                                fontSize, unitSize, rootFontSize, units);
                        // Under percentOnly, any non-percentage dimension rejects the whole input.
                        if (percentOnly && l.unit() != Length.Unit.PCT) throw bad();
                        yield node(l.unit() == Length.Unit.PCT
                                ? new Pct(l.value()) : new Px(l.value()));
                    }
                };
            } catch (NumberFormatException e) {
                throw bad();
            }
        }
    }
}
