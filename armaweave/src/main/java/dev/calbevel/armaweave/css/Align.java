/*
 * Turns alignment keyword text into immutable values and caches them by the exact input string.
 * `of` looks up the cache and falls back to `parse`, which splits on `CssWords.space`, sets a flag
 * for each modifier word and maps position words through `WORDS`. Equality and hashing look only
 * at the position and the three flags, not at the stored text. So `of("center")` and `CENTER` are
 * equal but may be distinct objects whose `css()` differ.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A parsed {@code align-items}, {@code justify-content}, or similar alignment
 * declaration: a position keyword plus the {@code safe} / {@code unsafe}
 * overflow guards and the {@code last} / {@code legacy} modifiers.
 *
 * <p>Parsing is lenient (the last position word wins, unknown words are
 * skipped); conformance rejection is the caller's. Shared instances; immutable.
 */
public final class Align {

  /** Alignment keywords; fields named for readability at use sites. */
  public enum Pos {
    AUTO, NORMAL, STRETCH,
    BASELINE, LAST_BASELINE,
    CENTER, START, END, SELF_START, SELF_END,
    FLEX_START, FLEX_END, FLOW_START, FLOW_END,
    LEFT, RIGHT,
    SPACE_BETWEEN, SPACE_AROUND, SPACE_EVENLY,
    /** {@code anchor-center}: centers on the anchor. */
    ANCHOR_CENTER;

    /** True for the two baseline keywords. */
    public boolean baseline() { return this == BASELINE || this == LAST_BASELINE; }

    /** True for the distribution subset (multi-track offsets/gaps only). */
    public boolean distribution() {
      return this == SPACE_BETWEEN || this == SPACE_AROUND || this == SPACE_EVENLY;
    }
  }

  /** Hyphenated keyword spelling to position enum. */
  private static final Map<String, Pos> WORDS = new HashMap<>();
  static {
    // The map key is the enum name lower-cased with underscores turned into hyphens, so
    // `FLEX_START` becomes "flex-start" and `ANCHOR_CENTER` becomes "anchor-center".
    for (Pos p : Pos.values()) WORDS.put(p.name().toLowerCase(Locale.ROOT).replace('_', '-'), p);
    // With this key gone, the single word "last-baseline" is skipped as unknown. `LAST_BASELINE`
    // is reached only through "last" plus "baseline" in `parse`.
    WORDS.remove("last-baseline"); // spelled as two words, "last baseline"
  }

  /** Spoken text to parsed value; declarations repeat constantly, so cache. */
  private static final Map<String, Align> CACHE = new ConcurrentHashMap<>();

  /**
   * These constants never enter the cache. Outside `of(null)` and `anchorless`, a parse of the
   * same text builds a separate instance that is equal to the constant.
   */
  public static final Align AUTO = new Align(Pos.AUTO, false, false, false, "auto");
  public static final Align NORMAL = new Align(Pos.NORMAL, false, false, false, "normal");
  public static final Align STRETCH = new Align(Pos.STRETCH, false, false, false, "stretch");
  public static final Align CENTER = new Align(Pos.CENTER, false, false, false, "center");
  public static final Align BASELINE = new Align(Pos.BASELINE, false, false, false, "baseline");
  public static final Align FLEX_START = new Align(Pos.FLEX_START, false, false, false, "flex-start");
  public static final Align FLEX_END = new Align(Pos.FLEX_END, false, false, false, "flex-end");
  public static final Align SPACE_BETWEEN = new Align(Pos.SPACE_BETWEEN, false, false, false, "space-between");

  /** The position keyword, guards aside. */
  public final Pos pos;
  /** {@code safe} modifier present. */
  public final boolean safe;
  /** {@code unsafe} modifier present. */
  public final boolean unsafe;
  /** {@code legacy} modifier present. */
  public final boolean legacy;
  private final String css;

  private Align(Pos pos, boolean safe, boolean unsafe, boolean legacy, String css) {
    this.pos = pos;
    this.safe = safe;
    this.unsafe = unsafe;
    this.legacy = legacy;
    this.css = css;
  }

  /** Parse an alignment declaration. Null or blank text parses to {@code normal}. */
  public static Align of(String text) {
    // The null check must come before the cache lookup because `ConcurrentHashMap` rejects null
    // keys.
    if (text == null) return NORMAL;
    // The key is the raw text, so " center" and "center" get separate cache entries that hold
    // equal values.
    Align a = CACHE.get(text);
    if (a == null) {
      a = parse(text);
      CACHE.put(text, a);
    }
    return a;
  }

  private static Align parse(String text) {
    String t = text.trim().toLowerCase(Locale.ROOT);
    Pos pos = null;
    boolean safe = false, unsafe = false, legacy = false, last = false;
    int i = 0, n = t.length();
    // Each pass skips leading spaces and then scans one word, so runs of spaces between words are
    // harmless.
    while (i < n) {
      while (i < n && CssWords.space(t.charAt(i))) i++;
      int j = i;
      while (j < n && !CssWords.space(t.charAt(j))) j++;
      // The loop ends once no word is left to scan, for example when only trailing spaces remain.
      if (j == i) break;
      String w = t.substring(i, j);
      i = j;
      switch (w) {
        case "safe" -> safe = true;
        case "unsafe" -> unsafe = true;
        case "legacy" -> legacy = true;
        case "first" -> {} // modifier valid but not modeled
        case "last" -> last = true;
        default -> {
          Pos p = WORDS.get(w);
          if (p != null) pos = p; // last recognized keyword wins; unknown words are skipped
        }
      }
    }
    // This covers empty or blank text and text with no recognized position. For example, "safe"
    // alone parses to `NORMAL` with `safe` set to true.
    if (pos == null) pos = Pos.NORMAL;
    // "last" upgrades baseline only.
    if (last && pos == Pos.BASELINE) pos = Pos.LAST_BASELINE;
    // "last baseline" becomes `LAST_BASELINE`, while "last center" stays `CENTER` because `last`
    // is not kept. The stored text is the trimmed, lower-cased input, so " Safe Center" is stored
    // as "safe center".
    return new Align(pos, safe, unsafe, legacy, t);
  }

  /** True when the position keyword is {@code pos}; guards aside. */
  public boolean is(Pos p) {
    return pos == p;
  }

  /** Maps {@code anchor-center} to {@code center}, keeping its overflow guard;
   *  any other value is returned as is. */
  public Align anchorless() {
    if (pos != Pos.ANCHOR_CENTER) return this;
    // An unguarded `anchor-center` returns the shared `CENTER`. "unsafe anchor-center" goes
    // through `of("unsafe center")`, and `unsafe` takes precedence if both guards are set.
    return !safe && !unsafe ? CENTER : of(unsafe ? "unsafe center" : "safe center");
  }

  /** True when the declaration names an actual position, not the auto/normal/
   *  stretch fallthrough. */
  public boolean given() {
    // `AUTO`, `NORMAL` and `STRETCH` count as not given. Every other position, baselines and
    // distributions included, counts as given.
    return pos != Pos.AUTO && pos != Pos.NORMAL && pos != Pos.STRETCH;
  }

  /** Spoken (normalized) text of this declaration. */
  public String css() {
    return css;
  }

  @Override
  public boolean equals(Object o) {
    // The normalized text is left out of the comparison, so differently spelled declarations with
    // the same fields are equal.
    return o instanceof Align a
        && a.pos == pos && a.safe == safe && a.unsafe == unsafe && a.legacy == legacy;
  }

  @Override
  public int hashCode() {
    // The three flags fill the low three bits and the position hash is shifted past them. Equal
    // objects hash alike because this uses the same four fields as `equals`.
    return ((pos.hashCode() * 8) + (safe ? 4 : 0) + (unsafe ? 2 : 0) + (legacy ? 1 : 0));
  }

  @Override
  public String toString() {
    return css;
  }
}
