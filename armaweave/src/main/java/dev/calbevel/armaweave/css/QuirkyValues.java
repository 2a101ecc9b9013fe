/*
 * Rewrites declaration values the way quirks mode reads them. The property name chooses the path:
 * color properties turn digit-led unitless values into hash colors, length properties get "px" on
 * bare non-zero numbers, and every other property keeps its value. When a value can't be
 * rewritten, the original string is returned unchanged.
 */
package dev.calbevel.armaweave.css;

import java.util.Set;

/**
 * Quirks mode rewrites for color and length values: a unitless color parses as a
 * hash color (fff, 1f2937), a bare number as a pixel length.
 */
final class QuirkyValues {

  private QuirkyValues() {}

  private static final Set<String> COLORS = Set.of("background-color", "border-color", "border-top-color",
      "border-right-color", "border-bottom-color", "border-left-color", "color");

  private static final Set<String> LENGTHS = Set.of("background-position", "border-spacing",
      "border-top-width", "border-right-width", "border-bottom-width", "border-left-width", "border-width",
      "bottom", "clip", "font-size", "height", "left", "letter-spacing", "margin-right", "margin-left",
      "margin-top", "margin-bottom", "margin", "max-height", "max-width", "min-height", "min-width",
      "padding-top", "padding-right", "padding-bottom", "padding-left", "padding", "right", "text-indent",
      "top", "vertical-align", "width", "word-spacing");

  /**
   * The lookup is exact and case-sensitive; a property in neither set keeps its value.
   */
  static String rewrite(String prop, String value) {
    if (COLORS.contains(prop)) {
      return color(value);
    }
    if (LENGTHS.contains(prop)) {
      return lengths(prop, value);
    }
    return value;
  }

  private static String color(String value) {
    String v = value.trim();
    // Digit-only values of length 3 or 6 are also hex, so "123" becomes "#123" here.
    if (CssWords.isHex(v) && (v.length() == 3 || v.length() == 6)) {
      // fff -> #fff
      return "#" + v;
    }
    // One leading plus is dropped; a leading minus leaves d at zero, so the value stays unchanged.
    String s = v.startsWith("+") ? v.substring(1) : v;
    int d = 0;
    while (d < s.length() && s.charAt(d) >= '0' && s.charAt(d) <= '9') {
      d++;
    }
    String unit = s.substring(d);
    // Rejects values without leading digits, and tails that are not a simple name or that read as
    // an exponent, such as "1e3".
    if (d == 0 || !(unit.isEmpty() || unit(unit) && !exponent(unit))) {
      return value;
    }
    // a number with a unit-like tail: strip leading zeros, then pad to six digits
    String text = CssWords.stripZeros(s.substring(0, d)) + unit;
    // Example: "12ab" pads to "0012ab" and becomes "#0012ab"; "12px" pads to "0012px", fails the
    // hex test and is returned unchanged.
    if (text.length() > 6) {
      return value;
    }
    text = "0".repeat(6 - text.length()) + text;
    return CssWords.isHex(text) ? "#" + text : value;
  }

  private static boolean unit(String s) {
    // The caller only reaches this with a non-empty tail, so charAt(0) is in range.
    return s.charAt(0) != '-' && CssWords.isSimpleName(s);
  }

  private static boolean exponent(String unit) {
    // An "e" or "E" followed by an optional sign and digits, such as "e5" or "E-2", reads as an
    // exponent, not a unit.
    if (unit.charAt(0) != 'e' && unit.charAt(0) != 'E') {
      return false;
    }
    String rest = unit.substring(1);
    return CssWords.digits(rest.startsWith("-") || rest.startsWith("+") ? rest.substring(1) : rest);
  }

  /**
   * Append "px" to bare numbers in a length list. Only top-level tokens and the
   * arguments of clip's rect() are rewritten; the parens track which is which.
   */
  private static String lengths(String prop, String value) {
    StringBuilder out = new StringBuilder(value.length() + 4);
    int depth = 0;
    int from = 0;
    boolean rect = false;  // inside clip's rect(), whose args are quirky lengths
    // The loop runs one step past the end with a sentinel space so the last token is flushed.
    for (int i = 0; i <= value.length(); i++) {
      char c = i < value.length() ? value.charAt(i) : ' ';
      if (c == '(') {
        // Set only for clip, at depth zero, when "rect" in any case comes right before the paren;
        // once set, it stays set for the rest of the value.
        rect |= prop.equals("clip") && depth == 0 && value.regionMatches(true, Math.max(0, i - 4),
            "rect", 0, 4);
        depth++;
      } else if (c == ')') {
        // Floored at zero so a stray ")" can't make depth negative.
        depth = Math.max(0, depth - 1);
      }
      boolean cut = (c == ' ' || c == '\t' || c == '\n' || c == ',' || c == '/')
          && (depth == 0 || rect && depth == 1);
      if (cut || i >= value.length()) {
        String token = value.substring(from, i);
        // lengths inside rect() arrive with the function name attached, or with
        // its closing paren
        String lead = "";
        String body = token;
        // Example: clip "rect(1 2 3 4)" splits into "rect(1", "2", "3" and "4)", and is rebuilt as
        // "rect(1px 2px 3px 4px)".
        if (rect && token.regionMatches(true, 0, "rect(", 0, 5)) {
          lead = token.substring(0, 5);
          body = token.substring(5);
        }
        String tail = body.endsWith(")") && rect ? ")" : "";
        if (!tail.isEmpty()) {
          body = body.substring(0, body.length() - 1);
        }
        out.append(lead)
            .append(CssWords.isNumber(body, false) && !isZero(body) ? body + "px" : body)
            .append(tail);
        // The separator itself is copied, so commas and spacing survive; repeated separators give
        // empty tokens, which are appended as they are.
        if (i < value.length()) {
          out.append(c);
        }
        from = i + 1;
      }
    }
    return out.toString();
  }

  private static boolean isZero(String n) {
    return Numbers.isNumber(n) && Double.parseDouble(n) == 0;
  }

}
