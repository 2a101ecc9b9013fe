/*
 * Maps a slice of tokenizer input to a lowercase tag or attribute name, returning one shared
 * String instance for names in the built-in list and a fresh String otherwise. The static block
 * hashes each known name into a 1024-slot open-addressing table. of recomputes the same
 * case-folded hash over the slice, probes from that slot and compares each entry with same. Only
 * ASCII uppercase is folded, so lookup ignores ASCII case while other characters must match
 * exactly.
 */
package dev.calbevel.armaweave.html;

/** Interned lowercase names for the tokenizer: one shared String per known name. */
final class Names {
  private Names() {}

  // A fixed-size open-addressing table with linear probing.
  private static final String[] KNOWN = ("a abbr address area article aside b base big blockquote body br button caption center " +
      "circle code col colgroup dd details div dl dt em embed fieldset figcaption figure font " +
      "footer form frame frameset g h1 h2 h3 h4 h5 h6 head header hr html i iframe img input label legend li link " +
      "main menu meta nav noscript object ol optgroup option p path param pre rect s script section " +
      "select small source span strong style sub summary sup svg table tbody td template textarea tfoot th thead title " +
      "tr track tt u ul class id href src alt type name value rel width height content charset lang " +
      "if each state dir for action method placeholder disabled checked selected colspan rowspan align valign bgcolor " +
      "border cellpadding cellspacing color size face media target onclick data xmlns viewbox fill " +
      "stroke d x y r cx cy points transform").split(" ");
  /**
   * Masking keeps slots in 0..1023 even for a negative hash; it must stay one less than
   * TABLE.length.
   */
  private static final int MASK = 1023;
  /**
   * Far fewer names than slots, so a null slot always exists and every probe loop ends.
   */
  private static final String[] TABLE = new String[1024];
  static {
    for (var k : KNOWN) {
      // Starts where of will start for the same name in any ASCII case, so "DIV" and "div" probe
      // from one slot.
      int i = hash(k, 0, k.length()) & MASK;
      while (TABLE[i] != null) i = (i + 1) & MASK;
      TABLE[i] = k;
    }
  }

  // ASCII-case-insensitive 31-multiplier hash: table entries are already lowercase ASCII.
  private static int hash(CharSequence s, int from, int to) {
    int h = 0;
    for (int i = from; i < to; i++) {
      char c = s.charAt(i);
      // Adding 32 to A–Z makes "Div" hash like "div".
      h = 31 * h + (c >= 'A' && c <= 'Z' ? c + 32 : c);
    }
    return h;
  }

  /** The interned lowercase form of src[from,to) (a new String for an unknown name). */
  static String of(String src, int from, int to) {
    int len = to - from;
    // Probes from the hash slot until an empty slot, which shows the name is not known.
    for (int i = hash(src, from, to) & MASK;; i = (i + 1) & MASK) {
      String k = TABLE[i];
      if (k == null) break;
      // Length is checked first because same reads k.length() characters of src from from onward.
      if (k.length() == len && same(k, src, from)) return k;
    }
    // Unknown name: ASCII letters lowercased, the raw substring kept when already lowercase.
    String raw = src.substring(from, to);
    for (int i = 0; i < raw.length(); i++) {
      char c = raw.charAt(i);
      if (c >= 'A' && c <= 'Z') {
        // Copies only when an uppercase letter exists, lowercasing from that position on: "myTag"
        // becomes "mytag", while "mytag" is returned as the substring itself.
        char[] cs = raw.toCharArray();
        for (int j = i; j < cs.length; j++) if (cs[j] >= 'A' && cs[j] <= 'Z') cs[j] += 32;
        return new String(cs);
      }
    }
    return raw;
  }

  // ASCII-case-insensitive equality with the slot (whose chars are already lowercase).
  private static boolean same(String k, String src, int from) {
    for (int i = 0; i < k.length(); i++) {
      char c = src.charAt(from + i);
      if ((c >= 'A' && c <= 'Z' ? c + 32 : c) != k.charAt(i)) return false;
    }
    return true;
  }
}
