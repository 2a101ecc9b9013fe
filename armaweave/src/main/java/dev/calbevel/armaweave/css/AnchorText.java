/*
 * Produces canonical spellings for position-area values and position-try fallback lists. `axis`
 * puts each word into one of six classes. `area` orders two-word areas by class and drops implied
 * or repeated words. The computed form then strips redundant block/inline prefixes or names the
 * implied axis. `fallbacks` handles each comma piece, keeping dashed names ahead of flip tactics.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Canonical spelling of anchor position areas and of fallback lists.
final class AnchorText {
  private AnchorText() {}

  /**
   * The numeric order X < Y < BLOCK < INLINE is the order in which `area` sorts two axis-bound
   * words.
   */
  private static final int NEUTRAL = 0, X = 1, Y = 2, BLOCK = 3, INLINE = 4,
      GENERIC = 5;

  private static int axis(String word) {
    // `span-` is stripped before `self-`, so "span-self-block-start" becomes "block-start", which
    // is `BLOCK`.
    String w = word.startsWith("span-") ? word.substring(5) : word;
    if (w.startsWith("self-")) w = w.substring(5);
    if (w.equals("center") || w.equals("all")) return NEUTRAL;
    if (w.equals("left") || w.equals("right") || w.startsWith("x-")) return X;
    if (w.equals("top") || w.equals("bottom") || w.startsWith("y-")) return Y;
    if (w.startsWith("block-")) return BLOCK;
    if (w.startsWith("inline-")) return INLINE;
    return GENERIC;
  }

  // Canonical order of a two-word area: axis words in x, y, block, inline
  // order, with center placed according to its partner's axis.
  static String area(List<String> words) {
    // Areas with more or fewer than two words are only rejoined.
    if (words.size() != 2) return String.join(" ", words);
    var a = words.get(0);
    var b = words.get(1);
    int xa = axis(a);
    int xb = axis(b);
    // span-all beside an axis-bound word is implied and drops.
    if (b.equals("span-all") && xa != GENERIC && xa != NEUTRAL) return a;
    if (a.equals("span-all") && xb != GENERIC && xb != NEUTRAL) return b;
    // "start start" and "center center" both collapse to one word.
    if (xa == xb && (xa == GENERIC || xa == NEUTRAL) && a.equals(b)) return a; // repeated word
    boolean swap;
    // `center` goes after an x or block word and before a y or inline word. For example, "center
    // left" becomes "left center" and "top center" becomes "center top".
    if (xa == NEUTRAL && (xb != GENERIC) && xb != NEUTRAL)
      swap = xb == X || xb == BLOCK;
    else if (xb == NEUTRAL && xa != GENERIC && xa != NEUTRAL) swap = xa == Y || xa == INLINE;
    else if (xa != GENERIC && xb != GENERIC) swap = xa > xb;
    else swap = false;
    // Two axis-bound words are sorted, so "bottom left" becomes "left bottom". Any pair with a
    // generic word keeps its order.
    return swap ? b + " " + a : a + " " + b;
  }

  // Declared form of the area, or its computed form when asked.
  static String area(String text, boolean computed) {
    // The computed form is derived from the already reordered declared form.
    String declared = area(words(text));
    return computed ? computed(words(declared)) : declared;
  }

  private static String computed(List<String> words) {
    if (words.size() != 2) return String.join(" ", words);
    var a = words.get(0);
    var b = words.get(1);
    int xa = axis(a);
    int xb = axis(b);
    // "block-start inline-end" becomes "start end", "block-start inline-start" becomes "start",
    // and "block-end center" becomes "end center".
    boolean pair = (xa == BLOCK || xa == INLINE) && (xb == BLOCK || xb == INLINE);
    if (pair || (xa == BLOCK && xb == NEUTRAL) || (xa == NEUTRAL && xb == INLINE)) {
        String first = bare(a);
        String second = bare(b);
        return first.equals(second) ? first : first + " " + second;
      }
    // For example, `computed` turns "center block-start" into "start center".
    if (xa == NEUTRAL && xb == BLOCK || xb == NEUTRAL && xa == INLINE)
      return bare(b) + " " + a;
    // `named` inserts the axis before the last start or end, so "start span-all" becomes
    // "block-start" and "self-end span-all" becomes "self-block-end".
    if (xa == GENERIC && b.equals("span-all")) return named(a, "block");
    if (xb == GENERIC && a.equals("span-all")) return named(b, "inline");
    return a + " " + b;
  }

  private static String bare(String word) {
    return word.replace("block-", "").replace("inline-", "");
  }

  private static String named(String word, String axis) {
    int at = word.lastIndexOf("start") >= 0 ? word.lastIndexOf("start") : word.lastIndexOf("end");
    return word.substring(0, at) + axis + "-" + word.substring(at);
  }

  // Each comma-separated fallback: dashed names go in front of flip tactics;
  // any other words are read as an area.
  static String fallbacks(String text) {
    var out = new ArrayList<String>();
    // The text is split on every comma.
    for (var item : text.split(",")) {
      var words = words(item);
      var names = new ArrayList<String>();
      var rest = new ArrayList<String>();
      // Dashed names and other words keep their order within each group. For example, "flip-block
      // --a" becomes "--a flip-block".
      for (var w : words)
        (w.startsWith("--") ? names : rest).add(w);
      boolean tactics = !rest.isEmpty() && rest.stream().allMatch(w -> w.startsWith("flip-"));
      // Names only, or names with flip tactics, are joined names first. Otherwise the remaining
      // words are written as an area.
      out.add(tactics || rest.isEmpty() ? String.join(" ", join(names, rest)) : area(rest));
    }
    return String.join(", ", out);
  }

  private static List<String> join(List<String> a, List<String> b) {
    var all = new ArrayList<>(a);
    all.addAll(b);
    return all;
  }

  private static List<String> words(String text) {
    var out = new ArrayList<String>();
    for (var w : CssWords.splitSpaces(text.trim())) {
      // Dashed identifiers keep their case, and every other word is lower-cased.
      if (!w.isEmpty()) out.add(w.startsWith("--") ? w : w.toLowerCase(Locale.ROOT));
    }
    return out;
  }

}
