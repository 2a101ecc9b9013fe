/*
 * Serializes a position value by first grouping its nodes into at most two axis groups, each a
 * keyword with an optional offset or a lone value. A missing second axis becomes center, and the
 * groups are swapped when needed so the horizontal one comes first. In resolved mode each group is
 * rewritten as a distance from the near edge; any input the grouping rejects is written unchanged.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Serializes a position value: a missing axis defaults to center, the horizontal axis comes
 *  first, and in resolved form keyword edges become percentages or {@code calc()}. */
final class PositionText {
  private PositionText() {}

  static String write(List<CssValue.Node> nodes, ValueWriter.Ctx ctx) {
    List<List<CssValue.Node>> groups = groups(nodes);
    if (groups == null) return ValueWriter.join(nodes, ctx); // unrecognized: written as given
    // groups returns a mutable list, so the center axis can be appended in place.
    if (groups.size() == 1) groups.add(List.of(word("center")));
    // For example, "top left" becomes "left top"; center groups never trigger the swap.
    if (vertical(groups.get(0)) || horizontal(groups.get(1))) // put the horizontal axis first
      groups = List.of(groups.get(1), groups.get(0));
    List<String> out = new ArrayList<>();
    for (int i = 0; i < groups.size(); i++)
      out.add(ctx.resolved() ? edge(groups.get(i), ctx) : ValueWriter.join(groups.get(i), ctx));
    return String.join(" ", out);
  }

  /** A single axis's computed form. */
  static String axis(List<CssValue.Node> nodes, ValueWriter.Ctx ctx) {
    return edge(nodes, ctx);
  }

  /** One axis as a computed edge; {@code right}/{@code bottom} mean distance from that edge.
   *  A bare keyword becomes its percentage; a far-edge offset becomes its complement or
   *  {@code calc(100% - ...)}. */
  private static String edge(List<CssValue.Node> g, ValueWriter.Ctx ctx) {
    CssValue.Node first = g.get(0);
    // A leading non-keyword, such as a lone length, is already a near-edge distance and is written
    // unchanged.
    if (first.kind() != CssValue.Kind.IDENT) return ValueWriter.join(g, ctx);
    String key = first.text().toLowerCase(Locale.ROOT);
    boolean far = key.equals("right") || key.equals("bottom");
    // A lone keyword gives center as 50%, right or bottom as 100%, and left or top as 0%.
    if (g.size() == 1) return key.equals("center") ? "50%" : far ? "100%" : "0%";
    // Only the node right after the keyword is written as the offset.
    String offset = ValueWriter.join(g.subList(1, 2), ctx);
    if (!far) return offset;
    /** A percentage offset from the far edge is its complement. */
    if (g.get(1).kind() == CssValue.Kind.PERCENT)
      return ComputedValues.number(100 - Double.parseDouble(g.get(1).text())) + "%";
    // "right 10px" becomes calc(100% - 10px), "right -10px" becomes calc(100% + 10px), and "bottom
    // 25%" becomes 75% by the percent branch above.
    return offset.startsWith("-") ? "calc(100% + " + offset.substring(1) + ")"
        : "calc(100% - " + offset + ")";
  }

  private static CssValue.Node word(String w) {
    return new CssValue.Node(CssValue.Kind.IDENT, w, null, List.of(), w);
  }

  private static boolean keyword(CssValue.Node n, String... names) {
    if (n.kind() != CssValue.Kind.IDENT) return false;
    String t = n.text().toLowerCase(Locale.ROOT);
    for (String x : names) if (t.equals(x)) return true;
    return false;
  }

  private static boolean vertical(List<CssValue.Node> g) {
    return keyword(g.get(0), "top", "bottom");
  }

  private static boolean horizontal(List<CssValue.Node> g) {
    return keyword(g.get(0), "left", "right");
  }

  /** The two-axis grouping grammar over parsed nodes: up to two groups, each a keyword with an
   *  optional offset, or a bare offset. */
  private static List<List<CssValue.Node>> groups(List<CssValue.Node> nodes) {
    List<List<CssValue.Node>> out = new ArrayList<>();
    for (int i = 0; i < nodes.size(); i++) {
      CssValue.Node n = nodes.get(i);
      List<CssValue.Node> g = new ArrayList<>(List.of(n));
      // A keyword-offset pair forms only with more than two nodes, so "left 10px" reads as two
      // single groups, a horizontal keyword then a vertical offset, while "right 10px bottom 20px"
      // reads as two pairs.
      boolean pairs = nodes.size() > 2 && keyword(n, "left", "right", "top", "bottom");
      if (pairs && i + 1 < nodes.size() && offset(nodes.get(i + 1)))
        g.add(nodes.get(++i));
      else if (!keyword(n, "center", "left", "right", "top", "bottom") && !offset(n))
        return null;
      out.add(g);
    }
    // An empty value, or one that splits into three or more groups, is rejected.
    return out.isEmpty() || out.size() > 2 ? null : out;
  }

  private static boolean offset(CssValue.Node n) {
    // Math functions such as calc() count as offsets; other functions do not.
    return n.kind() == CssValue.Kind.PERCENT || n.kind() == CssValue.Kind.DIMENSION
        || n.kind() == CssValue.Kind.NUMBER
        || n.kind() == CssValue.Kind.FUNCTION && CalcText.isMath(n.text());
  }
}
