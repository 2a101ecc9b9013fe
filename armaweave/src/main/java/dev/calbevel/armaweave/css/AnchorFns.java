/*
 * Validates and canonicalizes `anchor()` and `anchor-size()` inside property values. Two grammars
 * are compiled once when the class loads, from the side and size keyword lists. `valid` accepts a
 * bare anchored function, or a math function whose anchored terms are valid and whose remaining
 * text is a valid length once each term becomes 0px. `canonical` finds the outermost anchored
 * functions and rewrites each one's text through `written`, which recurses into fallbacks.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// <anchor()> and <anchor-size()>: the grammar of the two functions, plus the
// nesting rules they share, kept out of the property models that consume them.
final class AnchorFns {
  private AnchorFns() {}

  private static final String SIDE =
      "inside | outside | top | left | right | bottom | start | end | self-start | "
          + "self-end | <percentage> | center";
  private static final String SIZE = "width | height | block | inline | self-block | self-inline";

  /**
   * An optional dashed name and a side in either order, followed by an optional comma fallback
   * that is a length-percentage or another anchored inset.
   */
  private static final Grammar ANCHOR =
      Grammar.compile("[<dashed-ident>? && [" + SIDE + "]] [, [<length-percentage> | <anchored inset>]]?");

  /**
   * The whole argument is optional, so `anchor-size()` is valid. It takes a dashed name and/or a
   * size word with an optional fallback, or a bare length-percentage.
   */
  private static final Grammar ANCHOR_SIZE =
      Grammar.compile("[[[<dashed-ident> || [" + SIZE + "]] [, [<length-percentage> | <anchored size>]]?] | <length-percentage>]?");

  // A single anchored function standing alone, or a math function holding at
  // least one anchored function whose other terms make a valid length.
  // anchor() is accepted only for insets; anchor-size() always.
  static boolean valid(Grammar.Run run, CssValue.Node n, boolean inset) {
    // Plain values such as `10px` are never anchored.
    if (n.kind() != CssValue.Kind.FUNCTION) return false;
    String name = n.text().toLowerCase(Locale.ROOT);
    if (name.equals("anchor-size")) return ANCHOR_SIZE.matches(run, n.children());
    // `anchor()` passes only in an inset context, even when its arguments match.
    if (name.equals("anchor")) return inset && ANCHOR.matches(run, n.children());
    if (!Grammar.math(n)) return false;
    var anchored = new ArrayList<CssValue.Node>();
    collect(n, anchored);
    String src = n.src();
    for (var a : anchored) {
      // Each anchored term must be valid itself, then stands in as 0px for
      // the length check.
      if (!valid(run, a, inset)) return false;
      // The substitution is textual. For example, calc(anchor(top) + 10px) becomes calc(0px +
      // 10px) and passes `Calc.validLength`.
      src = src.replace(a.src(), "0px");
    }
    // A math function without anchored terms, such as calc(10px), fails here.
    return !anchored.isEmpty() && Calc.validLength(src);
  }

  /**
   * Collection stops at the first anchored function on each path, so an `anchor()` inside
   * another's fallback is not listed separately.
   */
  private static void collect(CssValue.Node n, List<CssValue.Node> out) {
    for (var k : n.children()) {
      String name = k.kind() == CssValue.Kind.FUNCTION ? k.text().toLowerCase(Locale.ROOT) : "";
      if (name.equals("anchor") || name.equals("anchor-size")) out.add(k);
      else collect(k, out);
    }
  }

  // Rewrites every anchor()/anchor-size() in the value in canonical form; the
  // surrounding text is kept as written.
  static String canonical(String value) {
    // Wrapping the parsed nodes in one holder lets the top level be walked the same way as nested
    // children.
    var holder = new CssValue.Node(CssValue.Kind.OTHER, "", "", CssValue.parse(value), value);
    var found = new ArrayList<CssValue.Node>();
    for (var n : holder.children()) {
      String name = n.kind() == CssValue.Kind.FUNCTION ? n.text().toLowerCase(Locale.ROOT) : "";
      if (name.equals("anchor") || name.equals("anchor-size")) found.add(n);
      else collect(n, found);
    }
    String out = value;
    for (var f : found) out = out.replace(f.src(), written(f));
    return out;
  }

  // Dashed anchor name first, then the side or size word; a fallback of bare
  // 0 becomes 0px, any other fallback is canonicalized in turn.
  private static String written(CssValue.Node f) {
    String src = f.src();
    // `inner` is the text between the first '(' and the final character, so the name and closing
    // parenthesis are removed.
    String inner = src.substring(src.indexOf('(') + 1, src.length() - 1);
    int comma = topComma(inner);
    String head = (comma < 0 ? inner : inner.substring(0, comma)).trim();
    String[] words = CssWords.splitSpaces(head);
    // Only a two-word head is reordered. For example, `anchor(top --a)` becomes `anchor(--a top)`.
    if (words.length == 2 && !words[0].startsWith("--") && words[1].startsWith("--"))
      head = words[1] + " " + words[0];
    String name = f.text().toLowerCase(Locale.ROOT) + "(" + head;
    if (comma < 0) return name + ")";
    String tail = inner.substring(comma + 1).trim();
    // For example, `anchor(--a top, 0)` becomes `anchor(--a top, 0px)`, and `anchor(top --b,
    // anchor(right --a))` also reorders the inner call.
    return name + ", " + (tail.equals("0") ? "0px" : canonical(tail)) + ")";
  }

  /**
   * Returns the index of the first comma outside nested parentheses, or -1 when there is none.
   */
  private static int topComma(String s) {
    int depth = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '(') depth++;
      else if (c == ')') depth--;
      else if (c == ',' && depth == 0) return i;
    }
    return -1;
  }

}
