package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Collapse;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.text.Shaper;

import java.util.List;

/** Pure text predicates and measurement helpers for the inline flow. */
final class LineText {
  private LineText() {}

  static boolean hangs(InlineItems.Item x) {
    return x.atom() == null && x.live() == null && hangable(x);
  }

  static boolean hangable(InlineItems.Item x) {
    return x.text() != null && !x.text().isEmpty()
        && x.style().collapse != Collapse.BREAK_SPACES
        && LineFinisher.allChars(x.text(), c -> hangSep(c) || x.style().preserves()
            && !x.style().nowrap() && Character.isWhitespace(c));
  }

  static boolean docSpace(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
  }
  static boolean onlyDocSpace(String t) {
    for (int i = 0; i < t.length(); i++) if (!docSpace(t.charAt(i))) return false;
    return true;
  }
  static String stripDocLeading(String t) {
    int a = 0; while (a < t.length() && docSpace(t.charAt(a))) a++; return t.substring(a);
  }
  static String stripDocTrailing(String t) {
    int z = t.length(); while (z > 0 && docSpace(t.charAt(z - 1))) z--; return t.substring(0, z);
  }

  static String stripSpaces(String t) {
    int a = 0, z = t.length();
    while (a < z && t.charAt(a) == ' ') a++;
    while (z > a && t.charAt(z - 1) == ' ') z--;
    return t.substring(a, z);
  }

  /** Turn a leading and/or trailing U+3000 into a plain space. */
  static String spacesAtEnds(String t, boolean lead, boolean trail) {
    if (t.isEmpty()) return t;
    boolean a = lead && t.charAt(0) == '\u3000';
    boolean z = trail && t.charAt(t.length() - 1) == '\u3000';
    if (!a && !z) return t;
    char[] c = t.toCharArray();
    if (a) c[0] = ' ';
    if (z) c[c.length - 1] = ' ';
    return new String(c);
  }

  static boolean afterZwsp(List<InlineItems.Item> line) {
    if (line.isEmpty()) return false;
    InlineItems.Item p = line.get(line.size() - 1);
    return p.atom() == null && p.live() == null && p.text() != null
        && p.text() != "\n" && p.text() != "\u0001"
        && p.text().endsWith("\u200b");
  }

  /** Text items made only of U+200B. */
  static boolean zeroSpace(InlineItems.Item x) {
    return x.atom() == null && x.live() == null && x.text() != null
        && x.text() != "\n" && x.text() != "\u0001"
        && !x.text().isEmpty() && LineFinisher.allChars(x.text(), c -> c == 0x200B);
  }

  /** 1 when both items are text and the previous one ends in a word
   *  separator, else 0. */
  static int nbspGap(InlineItems.Item prev, InlineItems.Item it) {
    if (prev.text() == null || prev.atom() != null || prev.live() != null
        || prev.text() == "\n" || prev.text() == "\u0001"
        || it.text() == null || it.atom() != null || it.text() == "\n"
        || it.text() == "\u0001" || prev.text().isEmpty()) return 0;
    if (InlineItems.wordSeparator(prev.text().codePointBefore(prev.text().length())))
      return 1;
    return 0;
  }

  /** Length of a preserved text item made only of spaces (no tabs) that
   *  starts with a space, else 0. */
  static int preservedSpaces(InlineItems.Item x) {
    if (x.text() == null || x.atom() != null || x.live() != null
        || x.text().isEmpty() || !x.style().preserves()
        || x.text() == "\n" || x.text() == "\u0001"
        || x.text().charAt(0) != ' ') return 0;
    return x.text().isBlank() && x.text().indexOf('\t') < 0 ? x.text().length() : 0;
  }

  static boolean hangSep(int c) {
    return c != ' ' && c != 0xA0 && Character.getType(c) == Character.SPACE_SEPARATOR;
  }

  /** Width of the line with its hanging end: where a trailing run of
   *  preserved wrapping items starts inside the room, else the kept width
   *  minus the trailing part. */
  static float hungWidth(List<InlineItems.Item> line, List<Float> xs, int k, boolean end,
                          float width, float room, float trail) {
    float kept = k < 0 ? 0 : xs.get(k) + line.get(k).w();
    int c = line.size();
    while (end && c - 1 > k && line.get(c - 1).style().preserves()
        && !line.get(c - 1).style().nowrap()) c--;
    if (c != line.size() && !(xs.get(c) >= room - 0.01f))
      return Math.max(xs.get(c), Math.min(width, room));
    return kept - trail;
  }

  static boolean hangs(Style s) {
    return s.collapse != Collapse.BREAK_SPACES && !(s.preserves() && s.nowrap());
  }

  static boolean cursive(int cp) { return Shaper.cursive(cp); }

  /** Whether the text's last character joins the next one. Trailing marks
   *  and soft hyphens are skipped; a trailing ZWJ always joins. */
  static boolean endsCursive(String t) {
    int i = t.length();
    while (i > 0) {
      int cp = t.codePointBefore(i);
      i -= Character.charCount(cp);
      int ty = Character.getType(cp);
      if (cp == 0x200D) return true;
      if (ty == Character.NON_SPACING_MARK || ty == Character.ENCLOSING_MARK
          || cp == 0x00AD) continue;
      return Shaper.joinsNext(cp);
    }
    return false;
  }

  /** Whether the text's first character joins the previous one; a leading
   *  ZWJ always does. */
  static boolean startsCursive(String t) {
    int i = 0;
    if (i < t.length()) {
      int cp = t.codePointAt(i);
      i += Character.charCount(cp);
      if (cp == 0x200D) return true;
      return Shaper.joinsPrev(cp);
    }
    return false;
  }

  /** Closing punctuation hugs the word before it. */
  static boolean closing(int cp) {
    int t = Character.getType(cp);
    return t == Character.END_PUNCTUATION || t == Character.FINAL_QUOTE_PUNCTUATION
        || cp == '"' || cp == '\'' || cp == ',' || cp == '.' || cp == 0x3001 || cp == 0x3002
        || cp == 0xFF0C || cp == 0xFF0E || cp == 0xFE50 || cp == 0xFE51 || cp == 0xFE52
        || cp == 0xFF61 || cp == 0xFF64 || cp == 0x060C || cp == 0x06D4;
  }
  static boolean opening(int cp) {
    int t = Character.getType(cp);
    return t == Character.START_PUNCTUATION || t == Character.INITIAL_QUOTE_PUNCTUATION
        || cp == '"' || cp == '\'';
  }
  /** Fullwidth CJK punctuation and form ranges. */
  static boolean fullwidthPunct(int cp) {
    return (cp >= 0x3000 && cp <= 0x303F) || (cp >= 0xFF00 && cp <= 0xFF60)
        || (cp >= 0xFFE0 && cp <= 0xFFE6);
  }
  /** Fullwidth opening brackets or curly opening quotes. */
  static boolean fwOpening(int cp) {
    return (Character.getType(cp) == Character.START_PUNCTUATION && fullwidthPunct(cp))
        || cp == 0x2018 || cp == 0x201C;
  }
  /** Fullwidth closing brackets or curly closing quotes. */
  static boolean fwClosing(int cp) {
    return (Character.getType(cp) == Character.END_PUNCTUATION && fullwidthPunct(cp))
        || cp == 0x2019 || cp == 0x201D;
  }
  /** CJK colon/dot placement: 2 centered, 1 closing-like, 0 not one. */
  static int fwColonDot(int cp, String lang) {
    boolean colon = cp == 0xFF1A || cp == 0xFF1B, dot = cp == 0x3001 || cp == 0x3002
        || cp == 0xFF0C || cp == 0xFF0E;
    if (!colon && !dot) return 0;
    String l = lang == null ? "" : lang.toLowerCase();
    boolean trad = l.startsWith("zh") && (l.contains("hant") || l.contains("tw")
        || l.contains("hk") || l.contains("mo"));
    if (trad) return 2;
    if (l.startsWith("zh")) return 1;
    return colon ? 2 : 1;
  }
  static boolean fwMiddle(int cp, String lang) {
    return cp == 0x00B7 || cp == 0x2027 || cp == 0x30FB || fwColonDot(cp, lang) == 2;
  }
  static boolean fwCloseLike(int cp, String lang) {
    return fwClosing(cp) || fwColonDot(cp, lang) == 1;
  }
  /** Whether the preceding character is fullwidth punctuation, an
   *  ideographic space or an opening mark. */
  static boolean afterOpening(int p, String lang) {
    return p >= 0 && (fwOpening(p) || fwMiddle(p, lang) || p == 0x3000
        || fwCloseLike(p, lang) || Character.getType(p) == Character.START_PUNCTUATION);
  }
  static boolean beforeClosing(int n, String lang) {
    return n >= 0 && (fwCloseLike(n, lang) || fwMiddle(n, lang) || n == 0x3000
        || Character.getType(n) == Character.END_PUNCTUATION);
  }

}
