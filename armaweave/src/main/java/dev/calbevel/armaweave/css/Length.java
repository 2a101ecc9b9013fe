/*
 * Represents a CSS length as a record that defers resolution: a primary value in one of five
 * units, plus optional extra pixel, percentage and calc amounts, all summed by resolve once the
 * containing-block size is known. Text enters through parse, which sends calc-size and calc
 * strings to Calc and everything else to token. token scans and caches number-plus-unit pairs,
 * then unitPx and contextual turn each unit into pixels using font sizes and a UnitContext. The
 * token cache is one static map shared by all callers. Callers attach box extras with outside,
 * plus and withPct, then resolve at layout time.
 */
package dev.calbevel.armaweave.css;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A CSS length as authored, resolved against a containing-block dimension at
 * layout time. Percentages and {@code auto} cannot be reduced to pixels until
 * the base size is known. Lengths can also carry separately-resolved extra
 * pixel, percentage and calc amounts that are added on resolution.
 */
public record Length(float value, Length.Unit unit, Calc.Node calc, float extra, float extraPct, Calc.Node extraCalc) {
    /**
     * With CALC the amount lives in calc and resolve ignores value; AUTO and NONE resolve to NaN
     * whatever their fields hold.
     */
    public enum Unit { PX, PCT, AUTO, NONE, CALC }

    /**
     * The shorter constructors default the missing extras to zero and the missing calc nodes to
     * null.
     */
    public Length(float value, Unit unit, Calc.Node calc, float extra, float extraPct) {
        this(value, unit, calc, extra, extraPct, null);
    }

    public Length(float value, Unit unit, Calc.Node calc, float extra) {
        this(value, unit, calc, extra, 0, null);
    }

    public Length(float value, Unit unit) {
        this(value, unit, null, 0);
    }

    public Length(float value, Unit unit, Calc.Node calc) {
        this(value, unit, calc, 0);
    }

    /** This length with {@code padding} px as its extra amount; auto and none lengths are returned as they are. */
    public Length outside(float padding) {
        return outside(padding, 0);
    }

    public Length outside(float padding, float padPct) {
        return outside(padding, padPct, null);
    }

    /**
     * outside replaces the extra amounts rather than adding to them, so a second call keeps only
     * the last padding. Because && binds tighter than ||, the all-empty check covers only the
     * three padding arguments; auto and none are always returned unchanged.
     */
    public Length outside(float padding, float padPct, Calc.Node padCalc) {
        if (padding == 0 && padPct == 0 && padCalc == null || isAuto() || unit == Unit.NONE) return this;
        return new Length(value, unit, calc, padding, padPct, padCalc);
    }

    /**
     * Unlike outside, plus accumulates: ZERO.plus(3).plus(2) gives extra 5. Auto and none stay
     * unchanged, so they keep resolving to NaN.
     */
    public Length plus(float px) {
        if (px == 0 || isAuto() || unit == Unit.NONE) return this;
        return new Length(value, unit, calc, extra + px, extraPct, extraCalc);
    }

    /**
     * Drops only the percentage and calc extras and keeps the pixel extra; returns this when there
     * is nothing to drop.
     */
    public Length noPct() {
        return extraPct == 0 && extraCalc == null ? this : new Length(value, unit, calc, extra, 0, null);
    }

    /**
     * The calc node is compared by reference, so an equal but distinct node still builds a new
     * Length.
     */
    public Length withPct(float pct, Calc.Node padCalc) {
        if (isAuto() || unit == Unit.NONE || extraPct == pct && extraCalc == padCalc) return this;
        return new Length(value, unit, calc, extra, pct, padCalc);
    }

    /** An absolute px length multiplied by {@code z}; percent and auto lengths keep their deferred unit. */
    public Length scaled(float z) {
        // Only value is multiplied: 10px scaled by 1.5 becomes 15px, with extra, extraPct and
        // extraCalc carried over unchanged.
        return unit == Unit.PX ? new Length(value * z, unit, calc, extra, extraPct, extraCalc) : this;
    }

    /**
     * AUTO is also what parse returns for null, empty or unparseable input.
     */
    public static final Length AUTO = new Length(0, Unit.AUTO);
    public static final Length NONE = new Length(0, Unit.NONE);
    public static final Length ZERO = new Length(0, Unit.PX);

    public boolean isAuto() {
        return unit == Unit.AUTO;
    }

    /** Whether resolve(base) yields a real number: a percentage or calc with an indefinite base may not. */
    public boolean isDefinite(float base) {
        // For CALC the expression is evaluated, since whether it is NaN depends on its terms. PCT
        // is definite only for a finite base, PX always is, and AUTO and NONE never are.
        return unit == Unit.CALC
            ? !Float.isNaN(resolve(base))
            : unit == Unit.PX || (unit == Unit.PCT && !Float.isNaN(base) && !Float.isInfinite(base));
    }

    /** Resolves to pixels; {@code base} is the containing block's size for percentages. NaN for auto. */
    public float resolve(float base) {
        // An indefinite base makes the percentage extra contribute zero instead of turning the sum
        // into NaN; the main PCT value, by contrast, does make the result NaN.
        float pct = extraPct == 0 || Float.isNaN(base) || Float.isInfinite(base)
            ? 0 : base * extraPct / 100f;
        float px = extra + pct + (extraCalc == null ? 0f : extraCalc.eval(base));
        // Example: 50% with extra 10 and extraPct 5 against base 200 gives 10 + 10 + 100 = 120;
        // against a NaN base the same length gives NaN.
        return switch (unit) {
            case PX -> px + value;
            // An infinite base keeps the percentage indefinite rather than resolving to ±Infinity.
            case PCT -> Float.isNaN(base) || Float.isInfinite(base) ? px + Float.NaN : px + base * value / 100f;
            case CALC -> px + calc.eval(base);
            // AUTO and NONE land here, so both resolve to NaN even when they carry extras.
            default -> Float.NaN;
        };
    }

    /** As {@link #resolve} but an indefinite (NaN or infinite) base resolves against zero. */
    public float resolveMin(float base) {
        // Example: 50% against a NaN base resolves against 0 and gives 0 plus any pixel extra.
        return resolve(Float.isNaN(base) || Float.isInfinite(base) ? 0 : base);
    }

    /** Resolves to pixels, or {@code dflt} when the result is indefinite (NaN). */
    public float resolveOr(float base, float dflt) {
        float v = resolve(base);
        return Float.isNaN(v) ? dflt : v;
    }

    /** The words of {@code value}, as split by {@link Shorthands#words}. */
    public static List<String> words(String value) {
        return Shorthands.words(value);
    }

    /** {@code number} in {@code unit} as pixels, resolved with zero font sizes; NaN when it does not
     * parse or does not resolve to an absolute length. */
    public static float viewportPx(float number, String unit, UnitContext units) {
        // Concatenation builds text such as 50.0vw, so the same scanner and unit table as parse
        // apply; the zero font sizes make em and rem come out as 0.
        Length l = dimensionOrNull(number + unit, 0, 0, 0, units);
        if (l == null) return Float.NaN;
        // A percentage parses as PCT, not PX, and so yields NaN here.
        return l.unit() == Unit.PX ? l.resolve(0) : Float.NaN;
    }

    /**
     * Parses one computed CSS value: {@code auto}, {@code none}, a plain length,
     * a percentage, or a {@code calc()} / {@code calc-size()} expression.
     * {@code fontSize} is the element's own font-size (for em).
     */
    public static Length parse(String s, float fontSize, float rootFontSize, UnitContext units) {
        return parse(s, fontSize, fontSize, rootFontSize, units);
    }

    /**
     * {@code unitSize} is the font size used for the font-metric units (ch/ex/cap/ic).
     * {@code rootFontSize} is the document root's font-size, {@code units} the font's metrics and the
     * viewport and container sizes.
     */
    public static Length parse(String s, float fontSize, float unitSize, float rootFontSize, UnitContext units) {
        // Null, empty and auto all map to AUTO, as do strings that no branch below can parse.
        if (s == null) return AUTO;
        s = s.trim().toLowerCase();
        if (s.isEmpty() || s.equals("auto")) return AUTO;
        if (s.equals("none")) return NONE;
        if (s.startsWith("calc-size(")) {
            Calc.Size z = Calc.parseSize(s, fontSize, unitSize, rootFontSize, units);
            // A calc-size result that carries a keyword becomes AUTO; only keyword-free sizes are
            // turned into a Length.
            return z != null && z.keyword() == null ? Calc.sizeLength(z) : AUTO;
        }
        if (Calc.isCalc(s)) return Calc.parse(s, fontSize, unitSize, rootFontSize, units);
        Length l = dimensionOrNull(s, fontSize, unitSize, rootFontSize, units);
        return l == null ? AUTO : l;
    }

    /** Index after the numeric token starting at {@code s[0]} (sign, digits, fraction, exponent), or
     * -1 when there is no number there. */
    static int numberEnd(String s) {
        // Example: 1.5e3px stops at index 5, while 10em stops at 2 because its e is not followed
        // by a digit, which leaves em as the unit. A lone sign, or a dot not followed by a digit,
        // returns -1; 5. is accepted with the dot consumed.
        int i = 0, n = s.length();
        if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
        int digits = 0;
        while (i < n && isDigit(s.charAt(i))) { i++; digits++; }
        if (digits > 0) {
            if (i < n && s.charAt(i) == '.') { i++; while (i < n && isDigit(s.charAt(i))) i++; }
        } else if (i + 1 < n && s.charAt(i) == '.' && isDigit(s.charAt(i + 1))) {
            i++; while (i < n && isDigit(s.charAt(i))) i++;
        } else return -1;
        // The exponent is consumed only when at least one digit follows the e and its optional
        // sign; otherwise i stays before the e.
        if (i < n && s.charAt(i) == 'e') {
            int j = i + 1;
            if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) j++;
            if (j < n && isDigit(s.charAt(j))) { while (j < n && isDigit(s.charAt(j))) j++; i = j; }
        }
        return i;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Whether {@code text} needs no font, viewport or container context to resolve:
     * it contains no function call and is not a number with a relative unit.
     */
    static boolean contextFree(String text) {
        String s = text.trim().toLowerCase();
        // Any parenthesis counts as a function call, so calc(1px) is reported as needing context
        // even though its content is absolute.
        if (s.indexOf('(') >= 0) return false;
        Token t = token(s);
        // Text that is not a single number-plus-letters token, such as a keyword, has no unit to
        // resolve and so counts as context free.
        if (t == null) return true;
        return switch (t.unit()) {
            case "", "px", "%", "in", "cm", "mm", "q", "pt", "pc" -> true;
            default -> false;
        };
    }

    private record Token(float number, String unit) {}
    /**
     * NOT_A_TOKEN records a failed scan in the cache, since ConcurrentHashMap rejects null values;
     * token converts it back to null.
     */
    private static final Token NOT_A_TOKEN = new Token(0, "");
    /**
     * Shared by all callers; token clears the whole map once it holds more than 4096 entries,
     * which bounds its size at the cost of rescanning.
     */
    private static final ConcurrentHashMap<String, Token> TOKENS = new ConcurrentHashMap<>();

    private static Token token(String s) {
        // The get, scan and put are separate steps, so two threads may scan the same string; both
        // store equal Token records.
        Token t = TOKENS.get(s);
        if (t == null) {
            // Keys are the string as passed while the scan is lowercased, so 10PX and 10px are
            // cached separately but scan alike.
            t = scan(s.toLowerCase());
            if (TOKENS.size() > 4096) TOKENS.clear();
            TOKENS.put(s, t);
        }
        return t == NOT_A_TOKEN ? null : t;
    }

    private static Token scan(String s) {
        int i = numberEnd(s);
        if (i < 0) return NOT_A_TOKEN;
        for (int j = i; j < s.length(); j++) {
            char c = s.charAt(j);
            // Since the text is already lowercased, everything after the number must be letters or
            // %, so 10 px with a space, or 10px), fails the scan.
            if ((c < 'a' || c > 'z') && c != '%') return NOT_A_TOKEN;
        }
        // Float.parseFloat accepts every prefix numberEnd admits, including a trailing dot or an
        // exponent.
        return new Token(Float.parseFloat(s.substring(0, i)), s.substring(i));
    }

    /** Whether {@code s} is a number+unit token of a unit this parser resolves (a bare number only
     * when it is zero); mirrors the unit set of {@link #unitPx} and {@link #contextual}. */
    public static boolean validToken(String s) {
        // Example: 0 is valid and 5 is not, while 5px and 50% are; unknown units such as 5foo are
        // rejected.
        Token t = token(s.trim());
        if (t == null) return false;
        String unit = t.unit();
        if (unit.isEmpty()) return t.number() == 0;
        return switch (unit) {
            case "px", "%", "em", "rem", "pt", "pc", "cm", "mm", "in", "q",
                 "ex", "ch", "cap", "ic", "lh", "rlh",
                 "rex", "rch", "rcap", "ric",
                 "vw", "vh", "vi", "vb", "vmin", "vmax", "svw", "svh", "svi", "svb",
                 "svmin", "svmax", "lvw", "lvh", "lvi", "lvb", "lvmin", "lvmax",
                 "dvw", "dvh", "dvi", "dvb", "dvmin", "dvmax",
                 "cqw", "cqh", "cqi", "cqb", "cqmin", "cqmax" -> true;
            default -> false;
        };
    }

    static Length dimension(String s, float fontSize, float rootFontSize, UnitContext units) {
        return dimension(s, fontSize, fontSize, rootFontSize, units);
    }

    static Length dimension(String s, float fontSize, float unitSize, float rootFontSize, UnitContext units) {
        Length l = dimensionOrNull(s, fontSize, unitSize, rootFontSize, units);
        // Unlike parse, which falls back to AUTO, this variant throws NumberFormatException
        // carrying the text it could not read.
        if (l == null) throw new NumberFormatException(s);
        return l;
    }

    private static Length dimensionOrNull(String s, float fontSize, float unitSize, float rootFontSize,
                                          UnitContext units) {
        Token t = token(s);
        // thin is the one keyword accepted here, as 1px; any other non-token yields null.
        if (t == null) return s.equalsIgnoreCase("thin") ? new Length(1, Unit.PX) : null;
        return unitPx(t.number(), t.unit(), fontSize, unitSize, rootFontSize, units);
    }

    static Length unitPx(float n, String unit, float fontSize, float unitSize, float rootFontSize,
                         UnitContext units) {
        return switch (unit) {
            // A bare number of any value becomes pixels here; validToken is where bare numbers are
            // limited to zero.
            case "", "px" -> new Length(n, Unit.PX);
            case "%" -> new Length(n, Unit.PCT);
            case "rem" -> new Length(n * rootFontSize, Unit.PX);
            case "em" -> new Length(n * fontSize, Unit.PX);
            // Absolute units use the fixed CSS ratio of 96px per inch: 1cm is 96/2.54 ≈ 37.8px,
            // 12pt is 16px, 1pc is 16px, and q is a quarter millimetre, 96/101.6 px.
            case "in" -> new Length(n * 96f, Unit.PX);
            case "cm" -> new Length(n * 96f / 2.54f, Unit.PX);
            case "mm" -> new Length(n * 96f / 25.4f, Unit.PX);
            case "q" -> new Length(n * 96f / 101.6f, Unit.PX);
            case "pt" -> new Length(n * 4f / 3f, Unit.PX);
            case "pc" -> new Length(n * 16f, Unit.PX);
            // Any other unit needs font metrics, line heights, viewport or container sizes from
            // units, or is unknown and yields null.
            default -> contextual(n, unit, unitSize, rootFontSize, units);
        };
    }

    /** Whether {@code unit} is one {@link #unitPx} resolves — an absolute, font-relative, root-font,
     * viewport or container unit — as opposed to a percentage, a bare number or an unknown token. */
    static boolean isUnit(String unit) {
        // unitPx is probed with sizes of 1 and UnitContext.NONE only to learn whether it
        // recognises the unit; empty and % are excluded here because unitPx accepts them too.
        return unitPx(1, unit, 1, 1, 1, UnitContext.NONE) != null && !unit.isEmpty() && !unit.equals("%");
    }

    private static Length contextual(float n, String unit, float unitSize, float rootFontSize,
                                     UnitContext units) {
        return switch (unit) {
            // Font-relative units scale by unitSize and the r-prefixed ones by rootFontSize, each
            // times a metric looked up in units, with the integer argument choosing the metric.
            case "ch" -> new Length(n * units.ch(unitSize), Unit.PX);
            case "ex" -> new Length(n * units.fontUnit(0, unitSize), Unit.PX);
            case "cap" -> new Length(n * units.fontUnit(2, unitSize), Unit.PX);
            case "ic" -> new Length(n * units.fontUnit(3, unitSize), Unit.PX);
            case "rex" -> new Length(n * units.rootFontUnit(0, rootFontSize), Unit.PX);
            case "rch" -> new Length(n * units.rootFontUnit(1, rootFontSize), Unit.PX);
            case "rcap" -> new Length(n * units.rootFontUnit(2, rootFontSize), Unit.PX);
            case "ric" -> new Length(n * units.rootFontUnit(3, rootFontSize), Unit.PX);
            case "lh" -> new Length(n * units.lineHeight(), Unit.PX);
            case "rlh" -> new Length(n * units.rootLineHeight(), Unit.PX);
            // Viewport units hand the raw number to viewportPercent, which does the scaling,
            // whereas the container units below divide containerBase by 100 themselves; the small,
            // large and dynamic variants share one branch with the plain unit.
            case "vw", "svw", "lvw", "dvw" ->
                new Length(units.viewportPercent(n, 0), Unit.PX);
            case "vh", "svh", "lvh", "dvh" ->
                new Length(units.viewportPercent(n, 1), Unit.PX);
            case "vi", "svi", "lvi", "dvi" ->
                new Length(units.viewportPercent(n, 2), Unit.PX);
            case "vb", "svb", "lvb", "dvb" ->
                new Length(units.viewportPercent(n, 3), Unit.PX);
            case "vmin", "svmin", "lvmin", "dvmin" ->
                new Length(units.viewportPercent(n, 4), Unit.PX);
            case "vmax", "svmax", "lvmax", "dvmax" ->
                new Length(units.viewportPercent(n, 5), Unit.PX);
            case "cqi" ->
                new Length(n * units.containerBase(0) / 100f, Unit.PX);
            case "cqb" ->
                new Length(n * units.containerBase(1) / 100f, Unit.PX);
            case "cqw" ->
                new Length(n * units.containerBase(2) / 100f, Unit.PX);
            case "cqh" ->
                new Length(n * units.containerBase(3) / 100f, Unit.PX);
            // cqmin and cqmax compare the same two bases that cqi and cqb use.
            case "cqmin" -> new Length(n * Math.min(units.containerBase(0),
                    units.containerBase(1)) / 100f, Unit.PX);
            case "cqmax" -> new Length(n * Math.max(units.containerBase(0),
                    units.containerBase(1)) / 100f, Unit.PX);
            // An unknown unit gives null, which parse turns into AUTO and dimension into an
            // exception.
            default -> null;
        };
    }

    /** One font-relative length unit in pixels, for callers that do no length resolution of their own. */
    public static float fontUnitPx(String unit, float size, UnitContext units) {
        // ex, ch and cap map to 0, 1 and 2; every other unit, unknown ones included, falls to 3.
        int which = switch (unit.toLowerCase(Locale.ROOT)) {
            case "ex" -> 0;
            case "ch" -> 1;
            case "cap" -> 2;
            default -> 3;
        };
        return units.fontUnit(which, size);
    }
}
