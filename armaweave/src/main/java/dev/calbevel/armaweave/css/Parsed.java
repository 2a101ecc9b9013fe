/*
 * Memoizes property-string parsing in concurrent string-keyed maps and keeps only results that do
 * not depend on the caller's context. Two markers shape the answers: NOT_KEPT makes the caller
 * recompute or get null, and NOTHING makes it get its fallback or null. The OFF instance allocates
 * no maps and forwards every call to the live parser. A race between get and put can only repeat a
 * parse.
 */
package dev.calbevel.armaweave.css;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** A memo of parsed property strings: lengths, numbers, colors, shorthand splits, and a
 *  per-kind cache for other parsers. When off, the memo reads through and nothing is recorded. */
final class Parsed {
  /** The off instance: memoizes nothing and answers from the live parsers. */
  static final Parsed OFF = new Parsed(false);

  /**
   * Marks a string whose result must not be cached for reuse.
   */
  private static final Object NOT_KEPT = new Object();
  /**
   * Marks a string that yields no fixed result: number() then returns the caller's fallback, and
   * of() returns null.
   */
  private static final Object NOTHING = new Object();

  /** String-keyed caches, one per resolved type and per indexed kind. */
  private final boolean on;
  private final ConcurrentHashMap<String, Object> lengths, numbers, colors, words;
  private final ConcurrentHashMap<String, Object>[] kinds;

  /** The cache {@code kind}s, indexed for {@link #of}. */
  static final int STROKE_FIRST = 0, SIZE_ADJUST = 1, TEXT_OVERFLOW = 2;
  private static final int KINDS = 3;

  Parsed() { this(true); }

  @SuppressWarnings("unchecked")
  private Parsed(boolean on) {
    this.on = on;
    this.lengths = on ? new ConcurrentHashMap<>() : null;
    this.numbers = on ? new ConcurrentHashMap<>() : null;
    this.colors = on ? new ConcurrentHashMap<>() : null;
    this.words = on ? new ConcurrentHashMap<>() : null;
    this.kinds = new ConcurrentHashMap[KINDS];
    if (on) for (int i = 0; i < KINDS; i++) kinds[i] = new ConcurrentHashMap<>();
  }

  /** {@link Length#parse} for a context-free string, memoized; null otherwise. */
  Length length(String s) {
    if (!on || s == null) return null;
    Object v = lengths.get(s);
    if (v == null) {
      // Only context-free strings are parsed and stored; any other string is stored as NOT_KEPT
      // and answered with null on every later call, without being re-tested.
      v = Length.contextFree(s) ? Length.parse(s, 16, 16, 16, UnitContext.NONE) : NOT_KEPT;
      lengths.put(s, v);
    }
    return v == NOT_KEPT ? null : (Length) v;
  }

  /** {@link Style#number}, memoized for the strings whose reading does not depend on the
   *  fallback: those that parse to the same value with two different ones. */
  float number(String s, float fallback) {
    if (!on || s == null) return Style.number(s, fallback);
    Object v = numbers.get(s);
    if (v == null) {
      // The string is parsed with fallbacks 0 and 1: "2" reads 2 both times and is cached, while a
      // string that only yields its fallback reads 0 and 1 and is stored as NOTHING.
      float a = Style.number(s, 0), b = Style.number(s, 1);
      v = Float.compare(a, b) == 0 ? (Object) a : NOTHING;
      numbers.put(s, v);
    }
    return v == NOTHING ? fallback : (Float) v;
  }

  /** Integer reading over {@link #number}. */
  int integer(String s, int fallback) {
    float v = number(s, fallback);
    // A NaN reading gives the fallback; any other reading is rounded to the nearest int.
    return Float.isNaN(v) ? fallback : Math.round(v);
  }

  /** {@link Colors#parse}, memoized for the strings that cannot see {@code currentColor}:
   *  the memo would otherwise freeze the current color of whichever element asked first. */
  int color(String s, int current) {
    if (!on || s == null) return Colors.parse(s, current);
    Object v = colors.get(s);
    if (v == null) {
      // Strings mentioning currentcolor are never cached and are reparsed with each caller's
      // current color; all others are parsed once with 0 as the current color.
      v = s.toLowerCase(Locale.ROOT).contains("currentcolor") ? NOT_KEPT
          : Integer.valueOf(Colors.parse(s, 0));
      colors.put(s, v);
    }
    return v == NOT_KEPT ? Colors.parse(s, current) : (Integer) v;
  }

  /** Split a shorthand into its components, memoized. The cached list is read-only. */
  List<String> words(String value) {
    if (!on) return Shorthands.words(value);
    Object v = words.get(value);
    if (v == null) {
      // The copy makes the cached list unmodifiable, so one caller's edits cannot corrupt it for
      // others.
      v = List.copyOf(Shorthands.words(value));
      words.put(value, v);
    }
    return (List<String>) v;
  }

  /** {@code parser}'s output for {@code value}, memoized in {@code kind}'s cache. A null result
   *  is cached as {@link #NOTHING} and answered as null without running the parser again. */
  @SuppressWarnings("unchecked")
  <T> T of(int kind, Function<String, T> parser, String value) {
    // A null value goes straight to the parser, since ConcurrentHashMap rejects null keys; kind
    // must be one of the three index constants.
    if (!on || value == null) return parser.apply(value);
    Object v = kinds[kind].get(value);
    if (v == null) {
      T parsed = parser.apply(value);
      v = parsed == null ? NOTHING : parsed;
      kinds[kind].put(value, v);
    }
    return v == NOTHING ? null : (T) v;
  }
}
