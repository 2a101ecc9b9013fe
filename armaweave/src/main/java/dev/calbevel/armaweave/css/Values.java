/*
 * Checks declared property values and rewrites them into the canonical form that gets stored, or
 * returns null when a value is invalid. normalize is the entry point. It handles global keywords
 * and var() references first, then font-relative math, calc() numbers and image-set(). After that,
 * a property with a grammar is matched and canonicalized by stored(), and any other property goes
 * to own(). degrees, fontStyle, display and twoValueDisplay are helpers for those steps. stored()
 * also sets the shared static flag Style.marginTrimUsed.
 */
package dev.calbevel.armaweave.css;

import dev.calbevel.armaweave.font.AxisRequest;
import dev.calbevel.armaweave.font.Features;
import dev.calbevel.armaweave.text.FamilyName;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Validation and canonical stored forms of declared property values. */
final class Values {
  /** CSS-wide keywords accepted on every property. */
  static final Set<String> GLOBAL = Set.of("inherit", "initial", "unset", "revert", "revert-layer");

  static final Set<String> DECOR_STYLES = Set.of("solid", "double", "dotted", "dashed", "wavy");

  /**
   * Only these properties enter the image-set() branch of normalize; for any other property, an
   * image-set() goes straight to the grammar check.
   */
  private static final Set<String> IMAGE_SETS = Set.of(
      "background-image", "mask-image", "border-image-source", "mask-border-source",
      "list-style-image", "content");

  /**
   * For these properties a calc() number rounds half up to an integer, so calc(2.5) gives
   * floor(3.0) = 3.
   */
  private static final Set<String> INTEGER_NUMBERS = Set.of(
      "z-index", "order", "orphans", "widows", "column-count");

  private static final Set<String> ANGLE_UNITS = Set.of("deg", "grad", "rad", "turn");

  private Values() {}

  /**
   * Degrees for {@code angle}: a {@code calc()} or a single angle dimension.
   * {@code NaN} when it's not an angle.
   */
  static double degrees(final String angle) {
    // Both branches produce radians, which are converted to degrees only at the return.
    final double rad;
    if (Calc.isCalc(angle)) {
      rad = Transforms.scalar(angle, true);
    } else {
      final var t = CssValue.parse(angle);
      // Only a lone dimension token counts: a unitless 45 or a pair such as 45deg 10deg gives NaN.
      if (t.size() != 1 || t.get(0).kind() != CssValue.Kind.DIMENSION) return Double.NaN;
      final var unit = t.get(0).unit().toLowerCase(Locale.ROOT);
      // The unit is lowercased first, so 45DEG is accepted, while a length such as 45px gives NaN.
      if (!ANGLE_UNITS.contains(unit)) return Double.NaN;
      rad = Transforms.angle(Float.parseFloat(t.get(0).text()), unit);
    }
    return java.lang.Math.toDegrees(rad);
  }

  /** Normalizes an {@code oblique <angle>} font-style; null if out of range. */
  static String fontStyle(final String lower) {
    final var w = Shorthands.words(lower);
    // A bare oblique, or any other keyword, is returned unchanged; only oblique followed by an
    // angle is normalized.
    if (!w.get(0).equals("oblique") || w.size() == 1) return lower;
    var deg = degrees(w.get(1));
    if (Double.isNaN(deg)) return null;
    // A calc() angle is clamped into [-90, 90], while a literal angle beyond 90 is rejected (the
    // tiny tolerance absorbs unit-conversion rounding). So oblique calc(100deg) stores as 90deg,
    // and oblique 100deg gives null.
    if (Calc.isCalc(w.get(1))) deg = java.lang.Math.max(-90d, java.lang.Math.min(90d, deg));
    else if (java.lang.Math.abs(deg) > 90.000001d) return null;
    // A zero angle folds to normal; any other angle is stored in degrees, so oblique 0.1turn
    // stores as 36 degrees.
    return deg == 0d ? "normal" : "oblique " + Interpolate.fmt((float) deg) + "deg";
  }

  /**
   * The canonical stored form of {@code value} for {@code prop}; null if
   * invalid.
   */
  static String normalize(final Property prop, final String value) {
    // Surrounding whitespace never reaches the stored form, and a blank value is invalid.
    var v = value.trim();
    if (v.isEmpty()) return null;
    var lower = v.toLowerCase(Locale.ROOT);
    if (GLOBAL.contains(lower)) return lower;
    // A value with a var() or env() reference can only be checked after substitution, so it is
    // stored as authored, case included.
    if (Vars.hasRef(lower)) return v;
    // font-relative math validates through its resolved form.
    if (FontMath.applies(prop.name()) && FontMath.holdsMath(v))
      return fontMath(prop, v, lower);
    // This branch applies only to NUMBER-animated properties. A calc() that doesn't resolve to a
    // finite number falls through to the grammar check below.
    if (Calc.isCalc(v) && prop.animation() == Property.Animation.NUMBER) {
      final var f = Calc.number(v);
      if (f != null && !f.isNaN() && !f.isInfinite()) {
        // A calc() number stores as its resolved value; integer properties round.
        float n = f;
        if (INTEGER_NUMBERS.contains(prop.name()))
          n = (float) java.lang.Math.floor(n + 0.5);
        // flex-grow and flex-shrink clamp a negative calc() result to 0.
        if (prop.name().equals("flex-grow") || prop.name().equals("flex-shrink"))
          n = java.lang.Math.max(0f, n);
        // Integral results print without a fraction (3.0 becomes "3"); others keep it, as in
        // "2.5".
        return n == (long) n ? String.valueOf((long) n) : String.valueOf(n);
      }
    }
    // image-set() is kept for some properties and resolved to one image for the rest.
    if (lower.contains("image-set(") && IMAGE_SETS.contains(prop.name())) {
      // background-image, content and list-style-image keep the image-set() through
      // ImageSets.keep. mask-image, border-image-source and mask-border-source reduce it to one
      // image through ImageSets.resolve. A null from either makes the value invalid.
      v = (prop.name().equals("background-image")
              || prop.name().equals("content")
              || prop.name().equals("list-style-image"))
          ? ImageSets.keep(v)
          : ImageSets.resolve(v);
      if (v == null) return null;
      // lower is recomputed so the grammar check and stored() see the rewritten text.
      lower = v.toLowerCase(Locale.ROOT);
    }
    final var g = Grammars.of(prop.name());
    // The grammar's lowerCase flag decides whether the stored text is lowercased or keeps the
    // authored case.
    if (g != null) return g.matches(v) ? stored(prop.name(), g.lowerCase ? lower : v, lower) : null;
    return own(prop, v, lower);
  }

  private static String fontMath(final Property prop, final String v, final String lower) {
    // Every font-relative unit is valued at 16 per unit only so the resolved text can be validated
    // by a recursive normalize. The stored value keeps the original math, lowercased only for
    // font-style.
    final String plain = FontMath.resolve(prop.name(), v, UnitContext.NONE, (n, u) -> 16f * n);
    if (plain == null || normalize(prop, plain) == null) return null;
    return prop.name().equals("font-style") ? lower : v;
  }

  /** The stored form of a grammar value: font-style's oblique angle, the sign-free
   * column-count / {@code -webkit-box-ordinal-group} integer, counters' none carve-out. */
  private static String stored(final String name,
      final String text, final String lower) {
    return switch (name) {
      // A leading plus sign is dropped, so +3 stores as 3.
      case "column-count", "-webkit-box-ordinal-group" -> text.replace("+", "");
      case "font-style" -> fontStyle(lower);
      case "counter-reset", "counter-set", "counter-increment", "container-name" ->
          lower.equals("none") ? lower : text;
      // a calc() digits count clamps into [2,4].
      case "text-combine-upright" -> digitsCount(lower, text);
      case "display" -> display(lower);
      case "quotes" -> Set.of("auto", "none", "match-parent").contains(lower) ? lower : text;
      // Any anchors- prefix folds to anchor-.
      case "position-visibility" -> lower.replace("anchors-", "anchor-");
      case "margin-trim" -> {
        // Any value other than none sets the shared static flag; nothing here clears it again.
        if (!lower.equals("none")) Style.marginTrimUsed = true;
        yield text;
      }
        // values mentioning an anchor take their canonical anchor form.
      default -> lower.contains("anchor") ? AnchorFns.canonical(text) : text;
    };
  }

  private static String digitsCount(final String lower, final String text) {
    // "digits " is seven characters long. A count that is not a calc() keeps its text, and so does
    // a calc() that doesn't resolve. calc(5) stores as digits 4 and calc(1) as digits 2.
    if (!lower.startsWith("digits ") || !Calc.isCalc(lower.substring(7))) return text;
    final Float v = Calc.number(lower.substring(7));
    return v == null ? text
        : "digits " + java.lang.Math.max(2, java.lang.Math.min(4, java.lang.Math.round(v)));
  }

  /** Display stored value: legacy aliases fold, two-value syntax collapses. */
  private static String display(final String lower) {
    // A space after the first character means a multi-keyword value, such as inline flex.
    if (lower.indexOf(' ') > 0) return twoValueDisplay(lower);
    return switch (lower) {
      // A single math keyword stores as inline, flow as block, and the -webkit- flex aliases as
      // their unprefixed forms.
      case "math" -> "inline";
      case "flow" -> "block";
      case "-webkit-flex" -> "flex";
      case "-webkit-inline-flex" -> "inline-flex";
      default -> lower;
    };
  }

  /** Validations the core grammar cannot express, by property name. */
  private static String own(final Property prop, final String v, final String lower) {
    return switch (prop.name()) {
      // font-family keeps the authored case.
      case "font-family" -> FamilyName.list(v);
      // The value is valid only if building feature settings from it does not throw.
      case "font-feature-settings" -> featureSettings(v) ? v : null;
      case "font-variation-settings" -> AxisRequest.parseSettings(v) == null ? null : v;
      case "object-view-box" -> lower.equals("none")
          || ViewBox.parse(lower, 16f, 16f, UnitContext.NONE) != null ? lower : null;
      // content validates against its own grammar.
      case "content" -> Content.parse(v) == null ? null : v;
      // corner shapes normalize through CornerShapes.
      case "corner-top-left-shape", "corner-top-right-shape", "corner-bottom-right-shape",
          "corner-bottom-left-shape" -> CornerShapes.normalize(v);
      // offset-path rejects a margin-box reference.
      case "offset-path" -> MotionPath.marginBox(lower) ? null : v;
      // Any other property without a grammar is stored as authored.
      default -> v;
    };
  }

  /**
   * Parsed {@code clip: rect(top,right,bottom,left)}: the four physical edges,
   * NaN for {@code auto}; null if not a valid rect function.
   */
  static float[] clipRect(final String v, final float fontSize,
      final float unitSize, final float root, final UnitContext units) {
    // A null value parses as no tokens, and anything other than one rect() function (name matched
    // case-insensitively) gives null.
    final var t = v == null ? List.<CssValue.Node>of() : CssValue.parse(v.trim());
    if (t.size() != 1 || t.get(0).kind() != CssValue.Kind.FUNCTION
        || !t.get(0).text().equalsIgnoreCase("rect")) return null;
    final var out = new float[4];
    int n = 0;
    for (final var side : t.get(0).children()) {
      // Commas are skipped, so rect(1px,2px,3px,4px) and rect(1px 2px 3px 4px) both yield four
      // sides.
      if (side.kind() == CssValue.Kind.COMMA) continue;
      if (n == 4) return null;
      // Any identifier becomes NaN; lengths resolve with the given font size, unit size, root size
      // and unit context.
      out[n++] = side.kind() == CssValue.Kind.IDENT ? Float.NaN
          : Length.parse(side.src(), fontSize, unitSize, root, units).resolveOr(0f, 0f);
    }
    // Fewer than four sides, like more than four, makes the rect invalid.
    return n == 4 ? out : null;
  }

  /** Whether {@link Features} accepts the feature settings. */
  private static boolean featureSettings(final String v) {
    try {
      // Features.settings signals bad input with IllegalArgumentException; the builder is thrown
      // away, so only the validation matters.
      Features.settings(v, new Features.Builder());
      return true;
    } catch (final IllegalArgumentException e) {
      return false;
    }
  }

  /**
   * Multi-keyword display collapsed to its single-keyword stored form; null if a
   * role repeats, a keyword is unknown or the combination has no stored form.
   */
  private static String twoValueDisplay(final String lower) {
    final var words = Shorthands.words(lower);
    // At most three keywords fit: one outside role, one inside role and list-item.
    if (words.size() > 3) return null;
    String outside = null;
    String inside = null;
    var item = false;
    // Each keyword fills exactly one role; a role filled twice or an unknown keyword ends with
    // null.
    for (final var w : words)
      switch (w) {
        case "block", "inline", "run-in" -> {
          if (outside != null) return null;
          outside = w;
        }
        case "flow", "flow-root", "table", "flex", "grid", "ruby", "math", "grid-lanes" -> {
          if (inside != null) return null;
          inside = w;
        }
        case "list-item" -> {
          if (item) return null;
          item = true;
        }
        default -> {
          return null;
        }
      }
    // Inner flow-root + list-item = [inline-]flow-root-list-item.
    if (item && inside != null && inside.equals("flow-root")) {
      // With no outside or with block, this gives flow-root-list-item; inline flow-root list-item
      // gives inline-flow-root-list-item; run-in gives null.
      return outside == null || outside.equals("block")
          ? "flow-root-list-item"
          : outside.equals("inline") ? "inline-flow-root-list-item" : null;
    }
    // Otherwise list-item only combines with a flow inside.
    if (item && inside != null && !inside.equals("flow")) return null;
    if (item) {
      // block list-item flow stores as list-item and inline list-item as inline-list-item; run-in
      // list-item gives null.
      return outside == null || outside.equals("block")
          ? "list-item"
          : outside.equals("inline") ? "inline-list-item" : null;
    }
    // A missing inner display counts as flow.
    if (inside == null) inside = "flow";
    final boolean inline = "inline".equals(outside);
    if ("run-in".equals(outside)) {
      // run-in keeps only a flow inside: run-in flow gives run-in, and run-in flex gives null.
      return inside.equals("flow") ? "run-in" : null;
    }
    return switch (inside) {
      case "flow" -> inline ? "inline" : "block";
      // inline flow-root stores under the legacy inline-block keyword.
      case "flow-root" -> inline ? "inline-block" : "flow-root";
      case "table" -> inline ? "inline-table" : "table";
      case "flex" -> inline ? "inline-flex" : "flex";
      case "grid" -> inline ? "inline-grid" : "grid";
      case "grid-lanes" -> inline ? "inline-grid-lanes" : "grid-lanes";
      // ruby has no block form.
      case "ruby" -> inline ? "ruby" : null;
      // math is inline unless a non-inline outside is given.
      case "math" -> (inline || outside == null) ? "inline" : "block";
      default -> inline ? null : inside;
    };
  }
}
