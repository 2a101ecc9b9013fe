/*
 * Keeps the result of a find in page. run walks the searchable text of each block, with hidden
 * segments interleaved, collects non-overlapping hits in document order and picks the active one;
 * step then moves through them cyclically. Each match keeps the key of its text, and byBlock maps
 * a key to match indices so ranges can clip matches to a single fragment for drawing. The active
 * text index and start offset survive a new run, so searching again resumes at or after the
 * previous position.
 */
package dev.calbevel.armaweave.page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Find in page: walks the text of each block, and of hidden segments
 * placed among them, for the query, and tracks the active match.
 */
final class PageFind {
  /**
   * Key prefix reserved for hidden-text segments.
   */
  static final String HIDDEN = "\0h";

  /**
   * One match: the key of its block or hidden segment, and its range in
   * that text.
   */
  record Match(String key, int start, int end) {
  }

  /**
   * One hidden-text segment, placed among the blocks in document order.
   *
   * @param before Index of the block it comes before.
   * @param key Key of the segment.
   * @param text The hidden content.
   */
  record Hidden(int before, String key, String text) {
  }

  static boolean isHidden(String key) {
    return key.startsWith(HIDDEN);
  }

  private List<String> order = List.of();
  private String query = "";
  private List<Match> matches = List.of();
  /**
   * Maps each key to the indices, into matches, of that text's hits, in ascending order.
   */
  private final Map<String, List<Integer>> byBlock = new HashMap<>();
  private int active = -1;
  /**
   * Index into order of the active match's text, or -1 when there is none; together with
   * activeStart it is the resume point for the next run.
   */
  private int activeBlock = -1;
  private int activeStart;

  boolean active() {
    return !matches.isEmpty();
  }

  int count() {
    return matches.size();
  }

  int index() {
    return active;
  }

  List<Match> matches() {
    return matches;
  }

  Match current() {
    return active < 0 ? null : matches.get(active);
  }

  void clear() {
    query = "";
    matches = List.of();
    byBlock.clear();
    active = -1;
    // activeStart is left as is; with activeBlock at -1 it is never consulted.
    activeBlock = -1;
  }

  /**
   * Replaces the matches with a fresh walk of the page for the query.
   *
   * @param sel The selection holding the blocks.
   * @param root The container of the blocks.
   * @param text The plaintext query.
   * @param matchCase True to match respecting casing.
   * @param wholeWord True to match whole words only.
   * @param backwards True to make the last match active.
   * @param hidden Hidden-text segments to search as well.
   */
  void run(PageSelection sel, Box root, String text, boolean matchCase,
          boolean wholeWord, boolean backwards, List<Hidden> hidden) {
    var blocks = sel.orderedBlocks(root);
    var found = new ArrayList<Match>();

    byBlock.clear();

    // NBSP in the query matches an ordinary space.

    var q = fold(text);
    int resume = -1; // first hit at or after the previous active match
    int[] where = {-1, 0}; // block of the last hit

    // An empty query would hit at every offset and never advance, since from would stay equal to
    // at.
    if (!q.isEmpty()) {
      // Hidden segments are interleaved with the blocks by their position.
      var keys = new ArrayList<String>();
      var hays = new ArrayList<String>();
      var h = 0;

      for (var bi = 0; bi <= blocks.size(); bi++) {
        // Hidden segments must be sorted by before, and one whose before equals the block count
        // goes after the last block; blocks A and B with segments before 0 and 2 give the order
        // h0, A, B, h2.
        while (h < hidden.size() && hidden.get(h).before() <= bi) {
          keys.add(hidden.get(h).key());
          hays.add(hidden.get(h).text());
          h++;
        }

        if (bi == blocks.size()) {
          break;
        }

        keys.add(blocks.get(bi).key);
        hays.add(searchable(sel.texts(blocks.get(bi))));
      }

      order = keys;

      for (var bi = 0; bi < keys.size(); bi++) {
        var key = keys.get(bi);
        var hay = hays.get(bi);
        var from = 0;

        while (true) {
          int at = indexOf(hay, q, from, matchCase);

          if (at < 0) {
            break;
          }

          var end = at + q.length();

          // A whole-word hit needs a non-letter-or-digit character, or the text edge, on both
          // sides; masked '\0' characters count as boundaries.
          var hit = !wholeWord || (boundary(hay, at - 1) && boundary(hay, end));

          if (hit) {
            byBlock.computeIfAbsent(key, k -> new ArrayList<>()).add(found.size());

            // If the previous active match was in text 2 at offset 5, new hits at text 1 offset 0,
            // text 2 offset 3 and text 2 offset 7 make resume the third hit, index 2.
            if (resume < 0 && !backwards
                    && (bi > activeBlock || (bi == activeBlock && at >= activeStart))) {
              resume = found.size();
            }

            found.add(new Match(key, at, end));
            where[0] = bi;
          }

          // Searching resumes after the hit, so hits never overlap: "aa" in "aaaa" hits at 0 and
          // 2. After a rejected candidate it resumes one character later.
          from = hit ? end : at + 1;
        }
      }
    }

    query = text;
    matches = found;

    if (found.isEmpty()) {
      active = -1;
      activeBlock = -1;

      return;
    }

    // With no hit at or after the old position, resume stays -1 and the first match becomes
    // active, wrapping forward.
    active = backwards ? found.size() - 1 : (activeBlock >= 0 && resume >= 0 ? resume : 0);

    remember(sel, root);
  }

  /**
   * Moves to the next or previous match, wrapping around.
   *
   * @param sel The selection holding the blocks.
   * @param root The container of the blocks.
   * @param backwards Move backwards instead of forwards.
   */
  void step(PageSelection sel, Box root, boolean backwards) {
    if (matches.isEmpty()) {
      return;
    }

    var n = matches.size();

    // Adding n before subtracting keeps the index non-negative: with n 3 and active 0, stepping
    // backwards gives 2.
    active = backwards ? (active + n - 1) % n : (active + 1) % n;

    remember(sel, root);
  }

  private void remember(PageSelection sel, Box root) {
    var m = matches.get(active);

    // A linear lookup of the match's key in the current order.
    activeBlock = order.indexOf(m.key());
    activeStart = m.start();
  }

  /**
   * Match ranges within one text fragment, as {@code [from, to, active]}
   * in fragment offsets, for drawing.
   *
   * @param sel The selection holding the text fragments.
   * @param block Box containing the fragment.
   * @param f The text fragment.
   */
  List<int[]> ranges(PageSelection sel, Box block, Box.Frag f) {
    var ids = byBlock.get(block.key);

    if (ids == null) {
      return List.of();
    }

    var t = sel.texts(block);
    var fi = -1;

    // Fragments are found by identity, not equality.
    for (var i = 0; i < t.frags().size() && fi < 0; i++) {
      if (t.frags().get(i) == f) {
        fi = i;
      }
    }

    if (fi < 0) {
      return List.of();
    }

    var s = t.starts()[fi];
    // The fragment covers [s, e) in block text offsets, which searchable preserves since it only
    // replaces characters.
    var e = s + f.text().length();
    var out = new ArrayList<int[]>();

    for (var id : ids) {
      var m = matches.get(id);
      var a = Math.max(m.start(), s);
      var z = Math.min(m.end(), e);

      if (a < z) {
        // A fragment starting at 10 with length 5 clips a match [8, 12) to [10, 12), giving [0, 2,
        // flag].
        out.add(new int[]{a - s, z - s, id == active ? 1 : 0});
      }
    }

    return out;
  }

  /**
   * The text the walk searches: {@code '\0'} wherever the character is
   * hidden, unselectable or inert, so no hit may span it. NBSP becomes an
   * ordinary space.
   *
   * @param t Texts and fragments of a block.
   */
  static String searchable(PageSelection.Texts t) {
    // The copy keeps the text's length, so hit offsets are block text offsets.
    var c = t.text().toCharArray();

    for (var i = 0; i < c.length; i++) {
      if (c[i] == '\u00a0') {
        c[i] = ' ';
      }
    }

    for (var i = 0; i < t.frags().size(); i++) {
      var f = t.frags().get(i);

      if (f.style() != null
              && (f.style().hidden || f.style().selectNone
              || (f.owner() != null && f.owner().inert()))) {
        for (var k = t.starts()[i]; k < t.starts()[i] + f.text().length(); k++) {
          c[k] = '\0';
        }
      }
    }

    return new String(c);
  }

  private static String fold(String q) {
    return q.replace('\u00A0', ' ');
  }

  /**
   * First hit at or after {@code from}, or -1.
   *
   * @param hay haystack.
   * @param q query.
   * @param from start offset of the search.
   */
  private static int indexOf(String hay, String q, int from, boolean matchCase) {
    for (var i = from; i + q.length() <= hay.length(); i++) {
      // With ignoreCase, characters are compared one by one after case conversion, so text and
      // query must line up character for character.
      if (hay.regionMatches(!matchCase, i, q, 0, q.length())) {
        return i;
      }
    }

    return -1;
  }

  /**
   * True when offset {@code i} is outside the string or not a letter or
   * digit.
   *
   * @param s string.
   * @param i offset to test.
   */
  private static boolean boundary(String s, int i) {
    return i < 0 || i >= s.length() || !Character.isLetterOrDigit(s.charAt(i));
  }
}
