/*
 * Indexes a hex bitmap font file in the constructor, recording only each valid code point and
 * where its digits start, sorted for binary search. glyph decodes an entry on its first request
 * and caches the result, including misses, in a concurrent map.
 */
package dev.calbevel.armaweave.text;

import dev.calbevel.armaweave.font.BitmapFont;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/// A bitmap font of `codepoint:hex` lines, 16 rows of width/4 hex digits each.
/// Glyphs are decoded only when first requested.
public final class HexFont implements BitmapFont {
  public static final int ROWS = 16;
  public static final int ASCENT = 14;

  private static final Glyph NONE = new Glyph(0, 0, 0, new byte[0]);

  private final byte[] file;
  private final int[] codePoints;   // sorted
  private final int[] starts;       // hex start offset, parallel to codePoints
  private final java.util.Map<Integer, Glyph> parsed = new java.util.concurrent.ConcurrentHashMap<>();

  /// Indexes without parsing: the file is scanned for `hex:` prefixes and nothing else.
  public HexFont(byte[] hex) {
    this.file = hex;
    int lines = 0;
    for (byte b : hex)
      if (b == '\n') lines++;
    // One slot more than the newline count, to cover a final line that has no newline.
    int[] cps = new int[lines + 1];
    int[] offsets = new int[lines + 1];
    int count = 0;
    int line = 0;
    while (line < hex.length) {
      int colon = line, code = 0;
      boolean valid = true;
      while (colon < hex.length && hex[colon] != ':' && hex[colon] != '\n') {
        int digit = Character.digit(hex[colon], 16);
        // Any non-hex character, or a code that has already passed the Unicode maximum, marks the
        // line invalid. The character is still consumed so the scan reaches the colon.
        if (digit < 0 || code > 0x10FFFF) valid = false;
        code = code * 16 + Math.max(0, digit);
        colon++;
      }
      // A line needs at least one digit and a colon before it ends.
      if (valid && colon > line && colon < hex.length && hex[colon] == ':' && code <= 0x10FFFF) {
        cps[count] = code;
        offsets[count] = colon + 1;
        count++;
      }
      while (line < hex.length && hex[line] != '\n') line++;
      line++;
    }
    // Pack code point and entry index into one long, so sorting keeps the index.
    long[] order = new long[count];
    // Code points are at most 0x10FFFF and indices are non-negative, so the longs sort by code
    // point first and then by file position.
    for (int i = 0; i < count; i++) order[i] = ((long) cps[i] << 32) | i;
    java.util.Arrays.sort(order);
    int[] outCps = new int[count], outStarts = new int[count];
    int kept = 0;
    for (long o : order) {
      int cp = (int) (o >>> 32);
      // Because duplicates sort next to each other in file order, the kept entry is the one from
      // the earliest line.
      if (kept > 0 && outCps[kept - 1] == cp) continue; // first occurrence wins
      outCps[kept] = cp;
      outStarts[kept++] = offsets[(int) o];
    }
    codePoints = java.util.Arrays.copyOf(outCps, kept);
    starts = java.util.Arrays.copyOf(outStarts, kept);
  }

  public int size() {
    return codePoints.length;
  }

  @Override
  public Glyph glyph(int codePoint) {
    // Control characters (below 32, and 127–159) never get a glyph or a cache entry.
    if (codePoint < 32 || (codePoint >= 127 && codePoint < 160)) return null;
    Glyph found = parsed.get(codePoint);
    if (found == null) {
      int at = java.util.Arrays.binarySearch(codePoints, codePoint);
      // A missing code point is cached as NONE, so the search runs only once.
      found = at < 0 ? NONE : parse(starts[at]);
      parsed.put(codePoint, found);
    }
    return found == NONE ? null : found;
  }

  private Glyph parse(int start) {
    int end = start;
    while (end < file.length && file[end] != '\n' && file[end] != '\r') end++;
    int digits = end - start;
    // The digits run to the end of the line, or to a carriage return, and their count must split
    // evenly into 16 rows.
    if (digits == 0 || digits % ROWS != 0) return NONE;
    // Example: 32 digits give 2 per row and a width of 8 texels; 64 digits give a width of 16.
    int perRow = digits / ROWS, width = perRow * 4;
    byte[] dots = new byte[width * ROWS];
    for (int row = 0; row < ROWS; row++)
      for (int digit = 0; digit < perRow; digit++) {
        int value = Character.digit(file[start + row * perRow + digit], 16);
        if (value < 0) return NONE;
        for (int bit = 0; bit < 4; bit++)
          dots[row * width + digit * 4 + bit] = (byte) ((value >> (3 - bit)) & 1);
      }
    return new Glyph(width, ROWS, ASCENT, dots);
  }
}
