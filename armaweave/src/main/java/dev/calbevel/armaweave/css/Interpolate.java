/*
 * Computes the value of a CSS property part way between two values, for animations and
 * transitions. The public entry points mix, smooth and same all call between. It handles a few
 * properties directly (font-style, font-stretch, fill, stroke) and otherwise sends the pair to a
 * mixer chosen by the property's animation type; a null result means the pair can only switch
 * discretely. Numbers and lengths are parsed by dim, mixed in a straight line and written back by
 * fmt, and unlike units fall back to a calc() sum. Colours mix in premultiplied alpha. The only
 * mutable state is the per-thread KEYWORDS flag, which lets sizing properties produce calc-size().
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Core property interpolation: given a property, two resolved CSS values, and a fraction,
 * produce the value in between. Colours interpolate in premultiplied alpha.
 */
public final class Interpolate {
  /** A parsed dimension: {@code number} is the exact source text, {@code value} its float form for
   *  arithmetic, {@code unit} the lowercased unit (empty when there is none). */
  record Dim(String number, float value, String unit) {}

  /** Parses a single dimension; {@code null} when {@code s} is not exactly {@code number unit}. */
  static Dim dim(String s) {
    // Whitespace (any char at or below space) is trimmed by moving i and n inward, so no trimmed
    // copy is made.
    int i = 0;
    int n = s.length();
    while (i < n && s.charAt(i) <= ' ') i++;
    while (n > i && s.charAt(n - 1) <= ' ') n--;
    int start = i;
    // Only a minus sign is accepted; a leading '+' leaves no digits before the check below, so the
    // method returns null.
    if (i < n && s.charAt(i) == '-') i++;
    int digits = i;
    while (i < n && isDigit(s.charAt(i))) i++;
    // whole records whether there is an integer part, so ".5" and "5." both parse while "-" alone
    // does not.
    boolean whole = i > digits;
    if (i < n && s.charAt(i) == '.') {
      int dot = i++;
      while (i < n && isDigit(s.charAt(i))) i++;
      if (!whole && i == dot + 1) return null; // a bare '.' is not a number
    } else if (!whole) {
      return null;
    }
    int exp = i; // exponent, only accepted when digits actually follow it (so "1em" is unaffected)
    // Example: "1e3px" moves i past "e3", giving value 1000 and unit px; in "1em" no digit follows
    // the 'e', so i stays put and the unit is "em".
    if (i < n && (s.charAt(i) | 0x20) == 'e') {
      int j = i + 1;
      if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) j++;
      int d = j;
      while (j < n && isDigit(s.charAt(j))) j++;
      if (j > d) i = j;
    }
    float v;
    int unit;
    try {
      v = Float.parseFloat(s.substring(start, i));
      // unit marks where the number text ends, which is also where the unit starts.
      unit = i;
    } catch (NumberFormatException e) {
      return null;
    }
    while (i < n) { // a unit is letters, '%', or nothing
      char c = s.charAt(i);
      // Inner spaces and trailing digits fail here, so "10 px" and "10px2" are both null.
      if (!(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z') && c != '%') return null;
      i++;
    }
    // Example: "-1.50PX" gives number "-1.50", value -1.5 and unit "px"; the number keeps its
    // source text while the unit is lowercased.
    return new Dim(s.substring(start, unit), v, unit == n ? "" : s.substring(unit, n).toLowerCase(Locale.ROOT));
  }

  /** Parses only when {@code s} has no surrounding whitespace and no uppercase letter;
   *  {@code null} for anything else. */
  static Dim exact(String s) {
    // The isEmpty test comes first so that charAt(0) cannot throw; " 10px" and "10PX" are null
    // here although dim accepts them.
    if (s.isEmpty() || s.charAt(0) <= ' ' || s.charAt(s.length() - 1) <= ' ') return null;
    for (int i = 0; i < s.length(); i++) if (s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') return null;
    return dim(s);
  }

  private static boolean isDigit(char c) { return c >= '0' && c <= '9'; }

  private Interpolate() {}

  // <integer> properties: interpolated values are rounded to whole numbers.
  private static final Set<String> INTEGERS = Set.of("z-index", "order", "column-count", "orphans", "widows");

  /** Per-thread flag: while on, size properties may interpolate to and from intrinsic size
   *  keywords through {@code calc-size()}. Off by default. */
  private static final ThreadLocal<Boolean> KEYWORDS = ThreadLocal.withInitial(() -> false);
  // The sizing properties that accept an intrinsic size keyword.
  private static final Set<String> SIZE_PROPS = Set.of(
      "width", "height", "min-width", "min-height", "max-width", "max-height", "flex-basis");
  // The intrinsic sizing keywords.
  private static final Set<String> SIZE_KEYWORDS = Set.of(
      "auto", "min-content", "max-content", "fit-content", "stretch");

  /** Sets the keyword-animation flag (see {@link #KEYWORDS}), returning its old value. */
  public static boolean keywords(boolean allow) { boolean old = KEYWORDS.get(); KEYWORDS.set(allow); return old; }

  /** Decomposes a value into its size keyword basis and inner calc part: a bare size keyword is
   *  {@code {keyword, "size"}}, a {@code calc-size(<basis>, <calc>)} its two arguments, and a plain
   *  length or calc() {@code {null, value}}. {@code null} for anything else. */
  private static String[] sizeParts(String v) {
    // Results: "auto" gives {auto, size}, "10px" gives {null, 10px}, and "calc-size(fit-content,
    // size + 10px)" gives {fit-content, size + 10px}.
    String t = v.trim().toLowerCase();
    if (SIZE_KEYWORDS.contains(t)) return new String[]{t, "size"};
    if (t.startsWith("calc-size(") && t.endsWith(")")) {
      // The offset 10 is the length of "calc-size(", and the last char dropped is the closing
      // parenthesis.
      String body = t.substring(10, t.length() - 1);
      int depth = 0, comma = -1; // the top-level comma, past any nested parentheses
      for (int i = 0; i < body.length() && comma < 0; i++) {
        char c = body.charAt(i);
        if (c == '(') depth++;
        else if (c == ')') depth--;
        else if (c == ',' && depth == 0) comma = i;
      }
      // A calc-size() with no top-level comma has no basis, so it is rejected.
      if (comma < 0) return null;
      String basis = body.substring(0, comma).trim();
      // The basis must itself be a size keyword; "calc-size(10px, size)" is null.
      return SIZE_KEYWORDS.contains(basis) ? new String[]{basis, body.substring(comma + 1).trim()} : null;
    }
    // Anything that is neither a keyword nor calc-size() must be a dimension or a math function,
    // which gets no basis.
    return dim(t) != null || calc(t) ? new String[]{null, t} : null;
  }
  /** Interpolates two values of which at least one is a size keyword, as
   *  {@code calc-size(<basis>, ...)}; {@code null} when they cannot meet (two different keywords). */
  private static String sizeKeywords(String a, String b, float p) {
    String[] x = sizeParts(a), y = sizeParts(b);
    // Two plain lengths give null, so between falls back to ordinary length mixing.
    if (x == null || y == null || (x[0] == null && y[0] == null)) return null;
    if (x[0] != null && y[0] != null && !x[0].equals(y[0])) return null; // different keywords don't mix
    String keyword = x[0] != null ? x[0] : y[0]; // the keyword side supplies the basis
    // Example: "auto" to "100px" at p 0.25 gives "calc-size(auto, (size) * 0.75 + (100px) *
    // 0.25)".
    return "calc-size(" + keyword + ", "
        + "(" + x[1] + ") * " + Interpolate.fmt(1 - p) + " + (" + y[1] + ") * " + Interpolate.fmt(p) + ")";
  }

  public static Property.Animation type(String prop) {
    Property p = Properties.get(prop);
    // A property that Properties does not know is treated as discrete.
    return p == null ? Property.Animation.DISCRETE : p.animation();
  }

  /** Whether two values of the property can interpolate rather than switch discretely. */
  public static boolean smooth(String prop, String from, String to) {
    return smooth(prop, null, from, to);
  }

  /** Whether two values can interpolate, by the registered {@code syntax} when it is non-null,
   *  otherwise by the property. */
  public static boolean smooth(String prop, Syntax syntax, String from, String to) {
    // Tests at the midpoint with colour argument 0; only whether a value comes back matters, not
    // the value.
    return between(prop, syntax, from, to, 0.5f, 0) != null;
  }

  /** Resolves {@code p} toward {@code to}. A non-interpolable value can not honestly
   *  "animate", so before the midpoint it holds the start value and after it the end one. */
  public static String mix(String prop, String from, String to, float p, int color) {
    return mix(prop, null, from, to, p, color);
  }

  /**
   * As {@link #mix(String, String, String, float, int)}, interpolating by the registered
   * {@code syntax} when it is non-null.
   */
  public static String mix(String prop, Syntax syntax, String from, String to, float p, int color) {
    String v = between(prop, syntax, from, to, p, color);
    // At exactly p 0.5 the end value is used.
    if (v == null) return p < 0.5f ? from : to; // discrete: an endpoint verbatim, never a clamp
    // Outside [0,1] the extrapolated value is clamped to the property's range.
    return p < 0 || p > 1 ? Ranges.clamp(prop, v) : v;
  }

  public static boolean same(String prop, String a, String b, int color) {
    return same(prop, null, a, b, color);
  }

  /**
   * Whether two values are equal for the property: textually (ignoring case and surrounding
   * whitespace), as the same colour, or as lengths/numbers that format the same. A registered
   * {@code syntax} only compares textually.
   */
  public static boolean same(String prop, Syntax syntax, String a, String b, int color) {
    // Two nulls are equal; a null and a string never are.
    if (a == null || b == null) return a == b;
    if (a.trim().equalsIgnoreCase(b.trim())) return true;
    if (syntax != null) return false;
    Property.Animation t = type(prop);
    // Compares the resolved ARGB ints, so two different spellings of one colour are equal; the
    // colour argument is passed to both parses.
    if (t == Property.Animation.COLOR && Colors.valid(a) && Colors.valid(b))
      return Colors.parse(a, color) == Colors.parse(b, color);
    if (t == Property.Animation.LENGTH || t == Property.Animation.NUMBER) {
      // At p 0 between re-emits the first value in a shared form, so "0" against "0px" gives "0px"
      // both ways and "1.50px" against "1.5px" gives "1.5px"; unlike units give calc() and are
      // rejected.
      String mid = between(prop, a, b, 0.0f, color);
      return mid != null && !mid.startsWith("calc(") && mid.equals(between(prop, b, a, 0.0f, color));
    }
    return false;
  }

  // 'font-stretch' keyword to percentage mapping.
  private static final Map<String, Float> STRETCH = Map.ofEntries(
      Map.entry("ultra-condensed", 50f),
      Map.entry("extra-condensed", 62.5f),
      Map.entry("condensed", 75f),
      Map.entry("semi-condensed", 87.5f),
      Map.entry("normal", 100f),
      Map.entry("semi-expanded", 112.5f),
      Map.entry("expanded", 125f),
      Map.entry("extra-expanded", 150f),
      Map.entry("ultra-expanded", 200f));

  /** Mixes 'font-stretch' keywords or <percentage> values in percentage space (a keyword
   *  counts as its percentage); {@code null} when not matchable. */
  private static String fontStretch(String a, String b, float p) {
    Float x = stretch(a), y = stretch(b);
    // Example: "condensed" (75) to "150%" at p 0.5 gives "112.5%"; Math.max keeps extrapolated
    // values from going below 0%.
    return x == null || y == null ? null : Interpolate.fmt(Math.max(0, x + (y - x) * p)) + "%";
  }

  /** A keyword or <percentage> as a percentage, or {@code null}. */
  private static Float stretch(String v) {
    String s = v.trim().toLowerCase(Locale.ROOT);
    // A value with a '%' suffix is read as a number, which is null if not numeric; any other value
    // must be one of the STRETCH keywords.
    return s.endsWith("%") ? Interpolate.num(s.substring(0, s.length() - 1)) : STRETCH.get(s);
  }

  /** Mixes 'font-style' in angle space: {@code normal} is {@code oblique 0deg}, and a bare
   *  {@code oblique} is 14deg. */
  private static String fontStyle(String a, String b, float p) {
    Float x = obliqueAngle(a), y = obliqueAngle(b);
    if (x == null || y == null) return null;
    // Example: "normal" (0) to bare "oblique" (14) at p 0.5 gives 7, written as "oblique 7deg".
    float v = x + (y - x) * p;
    // Only an angle of exactly zero is written back as the keyword normal.
    return v == 0 ? "normal" : "oblique " + Interpolate.fmt(v) + "deg";
  }

  /** An oblique angle (deg) for a {@code normal}/bare-{@code oblique}/{@code oblique <angle>}
   *  {@code font-style} value, or {@code null} for anything else. */
  private static Float obliqueAngle(String style) {
    String[] w = CssWords.splitSpaces(style.trim().toLowerCase());
    if (w[0].equals("normal")) return 0f;
    if (!w[0].equals("oblique")) return null;
    if (w.length == 1) return 14f;
    // A NaN result from Values.degrees counts as an invalid angle.
    double deg = Values.degrees(w[1]);
    return Double.isNaN(deg) ? null : (float) deg;
  }

  /** {@code path('<data>')} optionally led by the fill rule ({@code nonzero} unless written);
   *  the closing quote is matched by back-reference, so either quote style works. */
  private static final Pattern PATH_FN = Pattern.compile(
      "path\\(\\s*(?:(nonzero|evenodd)\\s*,\\s*)?(['\"])(.*)\\2\\s*\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  /** SVG path tokens: a command letter, or a decimal number (exponent forms included). */
  private static final Pattern PATH_TOKEN =
      Pattern.compile("[a-zA-Z]|[+-]?(?:\\d+\\.?\\d*|\\.\\d+)(?:e[+-]?\\d+)?");

  /** Mixes two {@code path()} values: fill rules and commands must match token for token;
   *  coordinates interpolate, while the arc flags (large-arc, sweep) must be equal on both sides. */
  private static String paths(String a, String b, float p) {
    Matcher x = PATH_FN.matcher(a.trim()), y = PATH_FN.matcher(b.trim());
    if (!x.matches() || !y.matches()) return null;
    // A value with no fill rule is read as nonzero, so "path('M0 0')" and "path(nonzero, 'M0 0')"
    // can mix.
    String ra = x.group(1) == null ? "" : x.group(1).toLowerCase(Locale.ROOT);
    String rb = y.group(1) == null ? "" : y.group(1).toLowerCase(Locale.ROOT);
    if (ra.isEmpty()) ra = "nonzero";
    if (rb.isEmpty()) rb = "nonzero";
    if (!ra.equals(rb)) return null; // fill rule isn't animatable
    List<String> u = new ArrayList<>(), v = new ArrayList<>();
    // find() skips spaces and commas between tokens, so only letters and numbers are collected.
    Matcher t = PATH_TOKEN.matcher(x.group(3));
    while (t.find()) u.add(t.group());
    t = PATH_TOKEN.matcher(y.group(3));
    while (t.find()) v.add(t.group());
    if (u.size() != v.size() || u.isEmpty()) return null; // token count differs, or the path is empty
    StringBuilder out = new StringBuilder();
    char cmd = ' ';
    // n counts the numbers since the last command letter, so that arc flags can be located.
    int n = 0;
    for (int i = 0; i < u.size(); i++) {
      String s = u.get(i), e = v.get(i);
      if (Character.isLetter(s.charAt(0))) { // a command letter must match and restarts the argument count
        if (!s.equals(e)) return null;
        cmd = s.charAt(0);
        n = 0;
        out.append(i == 0 ? "" : " ").append(s);
      } else {
        if (Character.isLetter(e.charAt(0))) return null; // a number against a command
        // An arc segment has seven numbers (rx, ry, rotation, large-arc, sweep, x, y); indices 3
        // and 4 modulo 7 are the flags, so repeated implicit arcs stay aligned, e.g. n = 10 is the
        // large-arc flag of the second arc.
        boolean flag = (cmd == 'a' || cmd == 'A') && (n % 7 == 3 || n % 7 == 4);
        n++;
        float f = Float.parseFloat(s), g = Float.parseFloat(e);
        if (flag && f != g) return null; // a boolean flag is discrete between the endpoints
        // Flags are copied from the start side; every other number moves in a straight line.
        out.append(' ').append(fmt(flag ? f : f + (g - f) * p));
      }
    }
    // The result always states the fill rule, uses single quotes and joins tokens with single
    // spaces.
    return "path(" + ra + ", '" + out + "')";
  }

  /**
   * Interpolates two declared values at fraction {@code p}; {@code null} when not
   * interpolable (the caller snaps to an endpoint).
   */
  static String between(String prop, String a, String b, float p, int color) {
    return between(prop, null, a, b, p, color);
  }

  /** {@link #between} with the property's registered {@code syntax}: when it is non-null the
   *  values interpolate by that syntax instead of by the property. */
  static String between(String prop, Syntax syntax, String a, String b, float p, int color) {
    if (syntax != null) {
      // A registered syntax skips all of the property-based logic below.
      return RegisteredMix.between(syntax, a, b, p, color);
    }
    // font-style and font-stretch are checked before the type switch, so their own rules take
    // precedence.
    if (prop.equals("font-style")) return fontStyle(a, b, p);
    if (prop.equals("font-stretch")) return fontStretch(a, b, p);
    // fill and stroke mix as colours whenever both sides are colours.
    if ((prop.equals("fill") || prop.equals("stroke")) && Colors.valid(a) && Colors.valid(b))
      return css(premultiplied(Colors.parse(a, color), Colors.parse(b, color), p));
    return switch (type(prop)) {
      case NUMBER -> { // pure numbers mix
        Float x = num(a), y = num(b);
        if (x == null || y == null) yield null;
        float v = x + (y - x) * p;
        // Example: z-index from 1 to 4 at p 0.5 is 2.5, which Math.round turns into 3.
        yield INTEGERS.contains(prop) ? String.valueOf(Math.round(v)) : fmt(v); // <integer> properties round
      }
      case LENGTH -> {
        // calc-size() is tried only when the per-thread flag is on for a sizing property; a null
        // result falls through to plain length mixing.
        String k = KEYWORDS.get() && SIZE_PROPS.contains(prop) ? sizeKeywords(a, b, p) : null;
        // Sizing properties go through floored, so a negative extrapolated single length becomes
        // 0px.
        yield k != null ? k : SIZE_PROPS.contains(prop) ? floored(length(a, b, p)) : length(a, b, p);
      }
      case COLOR -> Colors.valid(a) && Colors.valid(b)
          ? css(premultiplied(Colors.parse(a, color), Colors.parse(b, color), p)) : null;
      case SHADOW -> shadows(prop, a, b, p, color);
      case VISIBILITY -> visibility(a, b, p);
      case TRANSFORM -> Transforms.mix(prop, a, b, p);
      case FILTER -> Effects.mix(a, b, p);
      // A path() start value, matched without regard to case, selects the path mixer; any other
      // shape goes to ShapeMix.
      case BASIC_SHAPE -> a.trim().regionMatches(true, 0, "path(", 0, 5) ? paths(a, b, p) : ShapeMix.mix(a.trim(), b.trim(), p);
      case CORNER_SHAPE -> CornerShapes.mix(a, b, p);
      case ORIGIN -> origin(a, b, p);
      case DISTANCE -> distance(a, b, p); // <length-percentage>s, floored at zero
      case LENGTHS, TRACKS -> Components.mix(prop, a, b, p);
      case POSITION -> positions(prop, a, b, p);
      default -> null;
    };
  }

  /** One length interval, floored at zero. */
  private static String distance(String a, String b, float p) {
    return floored(length(a, b, p));
  }

  /** A negative single dimension becomes {@code 0px}; anything else, calc() included, is kept. */
  private static String floored(String mixed) {
    // Only a single negative dimension such as "-5px" is replaced; a calc() result is never
    // floored, even if it would be negative.
    return mixed != null && mixed.charAt(0) == '-' && dim(mixed) != null ? "0px" : mixed;
  }

  /** Mixes two transform-origin values axis by axis; the z component is written only when
   *  either side has one. */
  private static String origin(String a, String b, float p) {
    String[] x = originParts(a), y = originParts(b);
    if (x == null || y == null) return null;
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < 3; i++) {
      if (i == 2 && x[2] == null && y[2] == null) break; // both omit z: the two-component form
      // Where only one side has a z component, the other side's z counts as 0px.
      String m = length(x[i] == null ? "0px" : x[i], y[i] == null ? "0px" : y[i], p);
      if (m == null) return null;
      if (i == 2 && m.contains("%")) return null; // z cannot be a percentage
      out.append(i > 0 ? " " : "").append(m);
    }
    return out.toString();
  }

  /** Splits a transform-origin into x, y and an optional z, keywords resolved to percentages;
   *  {@code null} when invalid. */
  private static String[] originParts(String v) {
    // Keywords are found in either order: "top left" swaps so that x comes from left (0%) and y
    // from top (0%).
    List<String> t = Length.words(v.trim().toLowerCase(Locale.ROOT));
    if (t.isEmpty() || t.size() > 3) return null;
    String first = t.get(0), second = t.size() > 1 ? t.get(1) : "center";
    boolean vertical = first.equals("top") || first.equals("bottom");
    // The order is swapped when the first word is vertical or the second is horizontal, e.g.
    // "bottom 10px" puts 10px on x and 100% on y.
    boolean swap = vertical || second.equals("left") || second.equals("right");
    if (t.size() == 1 && vertical) second = "center"; // a lone vertical keyword: horizontal center
    String[] out = { null, null, t.size() > 2 ? t.get(2) : null };
    out[0] = originSide(swap ? second : first);
    out[1] = originSide(swap ? first : second);
    if (out[0] == null || out[1] == null) return null;
    if (out[2] != null && dim(out[2]) == null && !Calc.isCalc(out[2])) return null; // z is a <length>
    return out;
  }

  private static String originSide(String t) {
    return switch (t) {
      // Keywords map to percentages on their axis: left and top give 0%, center 50%, right and
      // bottom 100%.
      case "left", "top" -> "0%";
      case "center" -> "50%";
      case "right", "bottom" -> "100%";
      default -> dim(t) == null && !Calc.isCalc(t) ? null : t; // a <length-percentage>
    };
  }

  /**
   * Mixes two background-position-x/-y lists layer by layer; the lists repeat to their least
   * common multiple, and each layer mixes as a one-axis length.
   */
  private static String positions(String prop, String a, String b, float p) {
    // The axis is taken from the property name's suffix: "-x" selects the horizontal keywords,
    // anything else the vertical ones.
    boolean x = prop.endsWith("-x");
    List<String> xs = StyleSheet.splitTop(a, ','), ys = StyleSheet.splitTop(b, ',');
    if (xs.isEmpty() || ys.isEmpty()) return null;
    // Layer counts repeat to their least common multiple: 2 and 3 layers give 2 / 1 * 3 = 6,
    // dividing first to keep the product small.
    int n = xs.size() / gcd(xs.size(), ys.size()) * ys.size();
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < n; i++) {
      // Layer i takes entry i modulo each list's size, so shorter lists cycle.
      String u = axisLayer(xs.get(i % xs.size()), x), v = axisLayer(ys.get(i % ys.size()), x);
      String m = u != null && v != null ? length(u, v, p) : null;
      if (m == null) return null;
      out.append(i > 0 ? ", " : "").append(m);
    }
    return out.toString();
  }

  /**
   * Euclid's algorithm; gcd(2, 3) reaches b = 0 with a = 1.
   */
  private static int gcd(int a, int b) { return b == 0 ? a : gcd(b, a % b); }

  /** One layer of a one-axis position as a length: a keyword of this axis or a length, or a side
   *  keyword followed by an offset ({@code right 10px} is {@code calc(100% - 10px)}). */
  private static String axisLayer(String layer, boolean x) {
    List<String> t = Length.words(layer.trim().toLowerCase(Locale.ROOT));
    String low = x ? "left" : "top", high = x ? "right" : "bottom";
    if (t.size() == 1) {
      String k = t.get(0);
      // a keyword of the other axis does not apply here
      return !k.equals("center") && !k.equals(low) && !k.equals(high) && originKeyword(k) ? null : originSide(k);
    }
    if (t.size() == 2 && (t.get(0).equals(low) || t.get(0).equals(high))
        && originSide(t.get(1)) != null && !originKeyword(t.get(1)))
      return t.get(0).equals(low) ? t.get(1) : "calc(100% - " + term(t.get(1)) + ")";
    return null;
  }

  /** Whether {@code t} is a position keyword. */
  private static boolean originKeyword(String t) {
    // center counts as a keyword here, so it is rejected as the offset after a side keyword.
    return t.equals("left") || t.equals("right") || t.equals("top") || t.equals("bottom") || t.equals("center");
  }

  /** Length interpolation, exposed to the package. */
  static String mixLength(String a, String b, float p) {
    return length(a, b, p);
  }

  /** Interpolates two lengths: same units mix directly, anything else mixes as a calc() sum;
   *  {@code null} when a side is neither a dimension nor a calc(), or a unitless number meets a unit. */
  private static String length(String a, String b, float p) {
    Dim x = dim(a), y = dim(b);
    if (x != null && y != null) {
      String ux = x.unit(), uy = y.unit();
      float fx = x.value(), fy = y.value();
      if (ux.isEmpty() && fx == 0) ux = uy; // a bare 0 takes its counterpart's unit
      if (uy.isEmpty() && fy == 0) uy = ux;
      // Example: "0" and "10px" share px, so p 0.5 gives "5px".
      if (ux.equals(uy)) return fmt(fx + (fy - fx) * p) + ux;
      if (ux.isEmpty() || uy.isEmpty()) return null; // real unitless numbers don't mix with units at all
    }
    if (x == null && !calc(a) || y == null && !calc(b)) return null; // neither a dimension nor a calc()
    // Example: "10px" to "50%" at p 0.25 gives "calc(10px * 0.75 + 50% * 0.25)"; a calc() side
    // keeps its parentheses through term.
    return "calc(" + term(a) + " * " + fmt(1 - p) + " + " + term(b) + " * " + fmt(p) + ")";
  }

  /** Adds two lengths: same units add directly, anything else becomes a calc() sum;
   *  {@code null} under the same conditions as {@link #length}. */
  static String sum(String a, String b) {
    Dim x = dim(a), y = dim(b);
    if (x != null && y != null) {
      String ux = x.unit(), uy = y.unit();
      float fx = x.value(), fy = y.value();
      if (ux.isEmpty() && fx == 0) ux = uy; // a bare 0 takes its counterpart's unit
      if (uy.isEmpty() && fy == 0) uy = ux;
      if (ux.equals(uy)) return fmt(fx + fy) + ux;
      if (ux.isEmpty() || uy.isEmpty()) return null; // real unitless numbers don't sum with units at all
    }
    if (x == null && !calc(a) || y == null && !calc(b)) return null; // neither a dimension nor a calc()
    // Example: "10px" plus "2em" gives "calc(10px + 2em)"; the same unit, as in "1px" plus "2px",
    // gives "3px".
    return "calc(" + term(a) + " + " + term(b) + ")";
  }

  /** Whether {@code s} is a calc() or another math function, excluding calc-size(). */
  static boolean calc(String s) {
    // calc-size() is an intrinsic-size value, not a calc() sum.
    String t = s.trim().toLowerCase();
    // && binds tighter than ||, so any "calc(" prefix counts, and other math functions count
    // unless they are calc-size().
    return t.startsWith("calc(") || Calc.isCalc(t) && !t.startsWith("calc-size(");
  }

  /** Strips a leading {@code calc} name, leaving its parenthesised body as a term. */
  static String term(String s) {
    String t = s.trim();
    // "calc(1px + 2em)" becomes "(1px + 2em)", keeping the parentheses so it can be multiplied
    // safely; other functions such as min() stay whole.
    return t.toLowerCase().startsWith("calc(") ? t.substring(4) : t;
  }

  private static Float num(String s) {
    return Numbers.floatOrNull(s.trim());
  }

  /** Interpolates two ARGB colours in premultiplied alpha. */
  public static int premultiplied(int x, int y, float p) {
    // >>> keeps the alpha byte from being sign-extended, so ax and ay fall in [0, 1].
    float ax = (x >>> 24) / 255f, ay = (y >>> 24) / 255f;
    float a = ax + (ay - ax) * p;
    // A fully transparent result is returned as 0, which also avoids dividing by a zero alpha
    // below.
    if (a <= 0) return 0;
    // Extrapolation past p = 1 can push alpha above 1, so it is capped before it is scaled to a
    // byte.
    int out = Math.round(Math.min(1f, a) * 255) << 24;
    for (int shift = 0; shift <= 16; shift += 8) {
      // Shifts 0, 8 and 16 give blue, green and red; each channel is weighted by its own alpha and
      // the mix is divided by the mixed alpha.
      float cx = (x >> shift & 0xFF) * ax, cy = (y >> shift & 0xFF) * ay;
      // Example: opaque red to fully transparent at p 0.5 gives a = 0.5 and a red of 127.5 / 0.5 =
      // 255, so the hue does not darken toward the transparent side.
      out |= Math.max(0, Math.min(255, Math.round((cx + (cy - cx) * p) / a))) << shift;
    }
    return out;
  }

  /** ARGB as an {@code rgba(...)} string. */
  static String css(int argb) {
    return "rgba(" + ((argb >> 16) & 0xFF) + ", " + ((argb >> 8) & 0xFF) + ", "
        + (argb & 0xFF) + ", " + fmt((argb >>> 24) / 255f) + ")";
  }

  /** A parsed shadow: up to four px lengths, its colour, and the inset flag. */
  record Shadow(float[] len, int color, boolean inset) {}

  /**
   * Interpolates two box-shadow/text-shadow lists by index; a missing entry on one side is a
   * transparent zero-length shadow of the same kind. An inset mismatch is not interpolable.
   */
  private static String shadows(String prop, String a, String b, float p, int color) {
    int lengths = prop.equals("text-shadow") ? 3 : 4; // text-shadow has no spread
    List<Shadow> xs = shadowList(a, color), ys = shadowList(b, color);
    // Two empty lists (none to none) are treated as discrete.
    if (xs == null || ys == null || xs.isEmpty() && ys.isEmpty()) return null;
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < Math.max(xs.size(), ys.size()); i++) {
      Shadow x = i < xs.size() ? xs.get(i) : null, y = i < ys.size() ? ys.get(i) : null;
      // Example: "2px 2px red" to "none" mixes against zero lengths and colour 0, so the shadow
      // shrinks and fades instead of jumping.
      if (x == null) x = new Shadow(new float[4], 0, y.inset()); // surplus: a transparent same-kind twin
      if (y == null) y = new Shadow(new float[4], 0, x.inset());
      if (x.inset() != y.inset()) return null;
      if (i > 0) out.append(", ");
      if (x.inset()) out.append("inset ");
      // Lengths beyond the count for this kind are never written, so text-shadow drops the spread.
      for (int k = 0; k < lengths; k++) out.append(fmt(x.len()[k] + (y.len()[k] - x.len()[k]) * p)).append("px ");
      out.append(css(premultiplied(x.color(), y.color(), p)));
    }
    return out.toString();
  }

  /** Writes a shadow list: three lengths for text shadows, four for box shadows, then the
   *  colour; an empty list is {@code none}. */
  static String writeShadows(List<Shadow> list, boolean text) {
    if (list.isEmpty()) return "none";
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < list.size(); i++) {
      Shadow s = list.get(i);
      if (i > 0) out.append(", ");
      if (s.inset()) out.append("inset ");
      // Each length gets a px suffix and a trailing space, so the colour follows after one space.
      for (int k = 0; k < (text ? 3 : 4); k++) out.append(fmt(s.len()[k])).append("px ");
      out.append(css(s.color()));
    }
    return out.toString();
  }

  /** Parses a shadow list ({@code none} is the empty list); {@code null} when a component is not
   *  a px length, a colour or {@code inset}, or a shadow has fewer than two lengths. */
  static List<Shadow> shadowList(String s, int color) {
    List<Shadow> out = new ArrayList<>();
    // none gives an empty list, which callers can tell apart from null, the marker for an invalid
    // value.
    if (s.trim().equalsIgnoreCase("none")) return out;
    for (String one : StyleSheet.splitTop(s, ',')) { // commas nested in rgba() are not separators
      float[] len = new float[4];
      // c starts at the colour argument, so a shadow with no colour word takes that value.
      int n = 0, c = color;
      boolean inset = false;
      for (String w : Shorthands.words(one.trim())) {
        Dim m = dim(w);
        // Only px or a bare zero count as lengths; a word such as "1em" moves on to the colour
        // test and returns null unless Colors.valid accepts it.
        if (m != null && (m.unit().equals("px") || m.value() == 0 && m.unit().isEmpty())) {
          // A fifth length makes the shadow invalid.
          if (n == 4) return null;
          len[n++] = m.value();
        }
        else if (w.equalsIgnoreCase("inset")) inset = true;
        else if (Colors.valid(w)) c = Colors.parse(w, color);
        else return null;
      }
      // A shadow needs at least its two offsets.
      if (n < 2) return null;
      out.add(new Shadow(len, c, inset));
    }
    return out;
  }

  /**
   * {@code visibility}: when either side is {@code visible}, the value is {@code visible}
   * strictly inside the interval and the endpoints themselves at 0 and 1; otherwise discrete.
   */
  private static String visibility(String a, String b, float p) {
    boolean va = a.trim().equalsIgnoreCase("visible"), vb = b.trim().equalsIgnoreCase("visible");
    if (!va && !vb) return null; // neither side visible: discrete
    // Example: "hidden" to "visible" at p 0.3 gives "visible", while p 0 or below returns "hidden"
    // verbatim.
    return p <= 0 ? a : p >= 1 ? b : "visible";
  }

  /** Formats a number with up to four decimals and no trailing zeros. */
  static String fmt(float v) {
    // Whole values below 1e7 print without a fraction, e.g. 3.0 gives "3".
    if (v == Math.rint(v) && Math.abs(v) < 1e7f) return String.valueOf((long) v);
    double a = Math.abs((double) v);
    if (Double.isNaN(a) || a >= 1e11) {
      String s = String.format(Locale.ROOT, "%.4f", v); // huge values and NaN go through String.format
      s = s.replaceAll("0+$", "");
      return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }
    long scaled = (long) Math.floor(a * 10000d + 0.5d); // round half up to four decimals
    // Example: 1.23456 scales to 12345.6, rounds to 12346, and splits into 1 and frac 2346, giving
    // "1.2346".
    long frac = scaled % 10000L;
    StringBuilder out = new StringBuilder(16);
    // Rounding works on the magnitude, so the sign is added on its own.
    if (v < 0) out.append('-');
    out.append(scaled / 10000L);
    if (frac == 0) return out.toString();
    out.append('.');
    int digits = 4;
    while (frac % 10L == 0) { // drop trailing zeros
      frac /= 10;
      digits--;
    }
    String f = Long.toString(frac);
    // Leading zeros of the fraction are restored: 0.05 leaves frac 5 with 2 digits, so one '0' is
    // written before it, giving "0.05".
    for (int i = f.length(); i < digits; i++) out.append('0');
    return out.append(f).toString();
  }
}
