/*
 * Keeps one counting Bloom filter per thread over the tag, id and class hashes of the current
 * subject's ancestors. Each stacked frame records the hashes it added, and the byte counters of
 * their two slots are raised on push and lowered on pop. `rejects` first brings the stack in line
 * with the subject's parent chain, then reports true as soon as some needed hash is certainly
 * absent. The `begin`/`end` and `hold`/`drop` pairs count owners, and the stack is emptied when
 * the last owner releases. Selector needs are precomputed with the static hash helpers and packed
 * into flat rows by `pack`.
 */
package dev.calbevel.armaweave.css;

// Counting Bloom filter over the tag, id and class hashes of a subject's
// ancestor chain, used to reject selectors whose ancestor needs cannot match.
final class AncestorFilter {

  /**
   * A packed row holds at most four needs after one meta word.
   */
  static final int KEYS = 4;
  static final int ROW = KEYS + 1;

  private static final int TAG = 16777619;
  private static final int ID = 739982445;
  private static final int CLASS = 695872825;

  /**
   * The arrays hold precomputed hashes. `names` holds tag and id needs, and `classes` holds class
   * needs.
   */
  record Keys(int[] names, int[] classes) {}

  /**
   * Class hashes fill the slots first, each marked by a bit, and name hashes follow. For example,
   * one class and two names give n = 3 and classBits = 1, so meta = 3 | 1 << 4 = 19. Needs beyond
   * four are dropped, which can only make rejection less frequent.
   */
  static void pack(Keys keys, int[] out, int at) {
    int n = 0, classBits = 0;
    for (int i = 0; i < keys.classes.length && n < KEYS; i++) {
      classBits |= 1 << n;
      out[at + 1 + n++] = keys.classes[i];
    }
    for (int i = 0; i < keys.names.length && n < KEYS; i++) out[at + 1 + n++] = keys.names[i];
    out[at] = n | (classBits << KEYS);
  }

  // One filter per thread; begin/end calls nest, and the stack is cleared once
  // the last owner releases it.
  private static final ThreadLocal<AncestorFilter> HOME = ThreadLocal.withInitial(AncestorFilter::new);

  /**
   * `frames`, `unknown` and `starts` are indexed by stack depth. `starts[d]` is where frame d's
   * hashes begin in `hashes`, and `starts[d + 1]` is where they end.
   */
  private Selectable[] frames = new Selectable[32];
  private boolean[] unknown = new boolean[32];
  private int[] starts = new int[33];
  private int[] hashes = new int[128];
  private int depth, classesUnknown;

  /**
   * There are 2048 counters, which equals 2^11 and matches the 11-bit slot indexes from `first`
   * and `second`.
   */
  private final byte[] counts = new byte[2048];

  /**
   * `subjects` is a stack of `begin` subjects with `open` entries in use. `owners` counts `begin`
   * and `hold` calls that have not yet been released.
   */
  private Selectable[] subjects = new Selectable[4];
  private int open, owners;

  /**
   * `synced` is the last subject whose parent chain the stack was checked against. Any push or pop
   * resets it.
   */
  private Selectable synced;

  private Selectable treeFor;
  private Object tree;

  private AncestorFilter() {}

  static AncestorFilter begin(Selectable el) {
    var f = HOME.get();
    f.owners++;
    if (f.open == f.subjects.length) f.subjects = java.util.Arrays.copyOf(f.subjects, f.open * 2);
    f.subjects[f.open++] = el;
    f.treeFor = null;
    return f;
  }

  /**
   * This pops the innermost subject, so `end` calls must mirror `begin` calls in reverse order.
   */
  static void end(AncestorFilter f) {
    f.subjects[--f.open] = null;
    f.treeFor = null;
    f.release();
  }

  static void hold() {
    HOME.get().owners++;
  }

  static void drop() {
    HOME.get().release();
  }

  private void release() {
    if (--owners == 0) clear();
  }

  static AncestorFilter of(Selectable s) {
    var f = HOME.get();
    // Only the innermost subject from `begin` gets the filter; any other subject gets null.
    return f.open > 0 && f.subjects[f.open - 1] == s ? f : null;
  }

  static void enter(Selectable el) {
    var f = HOME.get();
    // Syncing first leaves `el`'s parent on top, so after the push `el`'s children find their
    // parent as the top frame.
    f.syncTo(el);
    f.push(el);
  }

  static void leave(Selectable el) {
    var f = HOME.get();
    // A `leave` for an element that is not the top frame is ignored.
    if (f.depth > 0 && f.frames[f.depth - 1] == el) f.pop();
  }

  // Subject tree scope, cached for the last subject asked about.
  Object treeOf(Selectable s) {
    // The check is by identity, and `begin` and `end` clear `treeFor` so a new subject gets a
    // fresh scope.
    if (treeFor != s) {
      tree = s.treeScope();
      treeFor = s;
    }
    return tree;
  }

  // True when the subject chain cannot contain every ancestor need. Unknown class
  // sets disable only class needs, preserving false-negative safety.
  boolean rejects(Selectable s, Keys keys) {
    syncTo(s);
    for (var n : keys.names) if (!has(n)) return true;
    if (classesUnknown == 0) for (var c : keys.classes) if (!has(c)) return true;
    return false;
  }

  /**
   * Same test as the `Keys` overload, reading the row at `at` that `pack` wrote.
   */
  boolean rejects(Selectable s, int[] flat, int at) {
    int meta = flat[at];
    // A meta word of 0 means no needs were packed, so the method skips syncing and never rejects.
    if (meta == 0) return false;
    syncTo(s);
    int n = meta & 0xf, classBits = meta >>> KEYS;
    // Class slots are skipped while any stacked frame has unknown classes, but name slots are
    // always checked.
    for (int j = 0; j < n; j++) if ((classBits >>> j & 1) != 0 && classesUnknown != 0) continue;
      else if (!has(flat[at + 1 + j])) return true;
    return false;
  }

  // Usually one comparison; when the top frame is not the subject's parent,
  // the stack is cleared and rebuilt from the parent chain.
  private void syncTo(Selectable s) {
    if (synced == s) return;
    var parent = s.parentSelectable();
    // A root subject with an empty stack is already in sync. Otherwise the top frame must be the
    // subject's parent by identity, or the whole chain is rebuilt.
    if (depth == 0 ? parent != null : frames[depth - 1] != parent) {
      clear();
      buildFor(parent);
    }
    synced = s;
  }

  private void buildFor(Selectable parent) {
    int n = 0;
    // The chain is walked once to count it and again to fill the array backwards, so the root is
    // pushed first.
    for (var a = parent; a != null; a = a.parentSelectable()) n++;
    var chain = new Selectable[n];
    for (var a = parent; a != null; a = a.parentSelectable()) chain[--n] = a;
    for (var a : chain) push(a);
  }

  private void push(Selectable a) {
    // Growth happens one frame early, which keeps `starts` one entry longer than `frames`. For
    // example, at depth 31 the arrays grow to 62 frames and 63 starts.
    if (depth + 1 == frames.length) {
      frames = java.util.Arrays.copyOf(frames, depth * 2);
      unknown = java.util.Arrays.copyOf(unknown, depth * 2);
      starts = java.util.Arrays.copyOf(starts, depth * 2 + 1);
    }
    frames[depth] = a;
    int at = starts[depth];
    var tag = a.tag();
    if (tag != null) at = add(at, hash(TAG, tag));
    var id = a.id();
    // An empty id adds nothing, just like a null id.
    if (id != null && !id.isEmpty()) at = add(at, hash(ID, id));
    var classes = a.classNames();
    // A null class list marks the frame unknown. While the frame stays stacked, `classesUnknown`
    // stays above zero and class needs are not tested.
    if (classes == null) {
      unknown[depth] = true;
      classesUnknown++;
    } else {
      unknown[depth] = false;
      for (var c : classes) at = add(at, hash(CLASS, c));
    }
    depth++;
    starts[depth] = at;
    synced = null;
  }

  private int add(int at, int h) {
    if (at == hashes.length) hashes = java.util.Arrays.copyOf(hashes, at * 2);
    hashes[at] = h;
    // Each hash marks two counters, and the hash itself is kept in `hashes` so `pop` can undo
    // exactly this frame's increments.
    int a = first(h), b = second(h);
    // A counter that reaches -1 (255 unsigned) saturates and stays there.
    if (counts[a] != -1) counts[a]++;
    if (counts[b] != -1) counts[b]++;
    return at + 1;
  }

  private void pop() {
    depth--;
    // A saturated counter is never lowered, so its slot stays non-zero. That can make `has`
    // wrongly true, but it never hides a hash that is present.
    for (int i = starts[depth]; i < starts[depth + 1]; i++) {
      int h = hashes[i], a = first(h), b = second(h);
      if (counts[a] != -1) counts[a]--;
      if (counts[b] != -1) counts[b]--;
    }
    if (unknown[depth]) classesUnknown--;
    frames[depth] = null;
    synced = null;
  }

  /**
   * Popping frame by frame brings every counter back down to its saturated value or zero.
   */
  private void clear() {
    while (depth > 0) pop();
    synced = null;
  }

  // Hashes as push stores them, for precomputing selector keys.
  static int tagHash(String name) { return hash(TAG, name); }
  static int idHash(String name) { return hash(ID, name); }
  static int classHash(String name) { return hash(CLASS, name); }
  static int bitA(int h) { return first(h); }
  static int bitB(int h) { return second(h); }

  // Two independent 11-bit slot indexes per hash.
  private static int first(int h) {
    // Shifting right by 21 keeps the top 11 bits of the product, giving an index from 0 to 2047.
    return (h * 0x9E3779B1) >>> 21;
  }

  private static int second(int h) {
    return (h * 0x85EBCA6B + 0x68E31DA4) >>> 21;
  }

  private boolean has(int h) {
    // A false result means the hash was never added by any stacked frame.
    return counts[first(h)] != 0 && counts[second(h)] != 0;
  }

  /**
   * Each kind has its own seed, so the tag "a" and the class "a" hash differently.
   */
  private static int hash(int seed, String s) {
    int h = seed;
    for (int i = 0; i < s.length();) {
      int c = s.codePointAt(i);
      i += Character.charCount(c);
      // Case-insensitive: ASCII letters lower-cased directly, others folded
      // through upper then lower case.
      if (c < 128) {
        // Adding 32 maps 'A'..'Z' onto 'a'..'z'.
        if (c >= 'A' && c <= 'Z') c += 32;
      } else c = Character.toLowerCase(Character.toUpperCase(c));
      h = h * 31 + c;
    }
    // The shifts and multiply mix the high bits into the low ones after the polynomial hash.
    h ^= h >>> 15;
    h *= 0x2C1B3C6D;
    h ^= h >>> 12;
    return h;
  }
}
