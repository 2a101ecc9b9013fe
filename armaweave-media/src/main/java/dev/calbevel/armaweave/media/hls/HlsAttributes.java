/*
 * Parses an HLS attribute list into a map and reads its values as text, YES flags, decimal
 * integers or doubles. parse walks the string once: it takes a key up to '=', then either a quoted
 * value up to the next quote or a bare value up to the next comma. The accessors all look up
 * upper-cased keys as parse stored them.
 */
package dev.calbevel.armaweave.media.hls;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An attribute-list: {@code KEY=value,KEY="quoted, value",...}. A quoted value holds commas and any case.
 */
final class HlsAttributes {

  private final Map<String, String> values;

  private HlsAttributes(Map<String, String> values) {
    this.values = values;
  }

  /** Keys are upper-cased; tokens without {@code =} are skipped. */
  static HlsAttributes parse(String list) {
    Map<String, String> out = new HashMap<>();
    int n = list.length();
    int i = 0;
    while (i < n) {
      // Separators and blanks are passed over, so leading spaces and empty items between commas
      // cost nothing.
      while (i < n && (list.charAt(i) == ',' || list.charAt(i) == ' ' || list.charAt(i) == '\t'))
        i++;
      int eq = i;
      while (eq < n && list.charAt(eq) != '=' && list.charAt(eq) != ',')
        eq++;
      if (eq >= n || list.charAt(eq) != '=') {
        // Bare tokens are not how the format spells anything, so skip them rather than invent positional keys.
        i = eq;
        continue;
      }
      String key = list.substring(i, eq).strip().toUpperCase(Locale.ROOT);
      i = eq + 1;
      String value;
      // Quoted values are not stripped, so inner and edge spaces survive. Text after the closing
      // quote that has no '=' is skipped as a bare token.
      if (i < n && list.charAt(i) == '"') {
        int close = list.indexOf('"', i + 1);
        // A missing close quote runs to the end of the tag.
        value = list.substring(i + 1, close < 0 ? n : close);
        i = close < 0 ? n : close + 1;
      } else {
        int end = list.indexOf(',', i);
        if (end < 0) end = n;
        value = list.substring(i, end).strip();
        i = end;
      }
      // The first of a repeated key wins.
      out.putIfAbsent(key, value);
    }
    return new HlsAttributes(out);
  }

  String get(String key) {
    return values.get(key);
  }

  String get(String key, String otherwise) {
    String v = values.get(key);
    return v == null? otherwise : v;
  }

  /** Whether the value is YES, in any case. */
  boolean yes(String key) {
    return "YES".equalsIgnoreCase(values.get(key));
  }

  /** The value as a plain decimal number; anything but digits gives {@code otherwise}. */
  long number(String key, long otherwise) {
    String v = values.get(key);
    if (v == null || v.isEmpty())
      return otherwise;
    // Signs, spaces and hex digits are rejected, so "-1" or "0x10" give otherwise.
    long n = 0;
    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      if (c < '0' || c > '9')
        return otherwise;
      n = n * 10 + (c - '0');
    }
    return n;
  }

  double decimal(String key, double otherwise) {
    String v = values.get(key);
    if (v == null)
      return otherwise;
    try {
      // Unlike number, this accepts signs, exponents, surrounding blanks, NaN and Infinity, as
      // Java's parser does.
      return Double.parseDouble(v);
    } catch (NumberFormatException e) {
      return otherwise;
    }
  }
}
