/*
 * Decodes the WebP lossless format (VP8L): a bit stream read least significant bit first, holding
 * the image size, then transforms (predictor, colour, subtract-green, colour indexing), then the
 * entropy-coded ARGB image: canonical prefix codes, grouped by an entropy image of meta codes,
 * with LZ77 back references and an optional colour cache. The transforms are undone in reverse
 * order of reading. decodeHeaderless reads the same stream without its size header, as the ALPH
 * chunk of a lossy image stores its alpha plane.
 */
package dev.calbevel.armaweave.image;

import java.io.IOException;

/** A VP8L bit stream decoded to ARGB pixels. */
final class WebpLossless {

  /** The order in which the code-length code lengths are stored. */
  private static final int[] CODE_LENGTH_ORDER =
      {17, 18, 0, 1, 2, 3, 4, 5, 16, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
  /** The first 120 distance codes as (x, y) offsets, x then y. */
  private static final int[] DISTANCE_MAP = {
      0, 1, 1, 0, 1, 1, -1, 1, 0, 2, 2, 0, 1, 2, -1, 2,
      2, 1, -2, 1, 2, 2, -2, 2, 0, 3, 3, 0, 1, 3, -1, 3,
      3, 1, -3, 1, 2, 3, -2, 3, 3, 2, -3, 2, 0, 4, 4, 0,
      1, 4, -1, 4, 4, 1, -4, 1, 3, 3, -3, 3, 2, 4, -2, 4,
      4, 2, -4, 2, 0, 5, 3, 4, -3, 4, 4, 3, -4, 3, 5, 0,
      1, 5, -1, 5, 5, 1, -5, 1, 2, 5, -2, 5, 5, 2, -5, 2,
      4, 4, -4, 4, 3, 5, -3, 5, 5, 3, -5, 3, 0, 6, 6, 0,
      1, 6, -1, 6, 6, 1, -6, 1, 2, 6, -2, 6, 6, 2, -6, 2,
      4, 5, -4, 5, 5, 4, -5, 4, 3, 6, -3, 6, 6, 3, -6, 3,
      0, 7, 7, 0, 1, 7, -1, 7, 5, 5, -5, 5, 7, 1, -7, 1,
      4, 6, -4, 6, 6, 4, -6, 4, 2, 7, -2, 7, 7, 2, -7, 2,
      3, 7, -3, 7, 7, 3, -7, 3, 5, 6, -5, 6, 6, 5, -6, 5,
      8, 0, 4, 7, -4, 7, 7, 4, -7, 4, 8, 1, 8, 2, 6, 6,
      -6, 6, 8, 3, 5, 7, -5, 7, 7, 5, -7, 5, 8, 4, 6, 7,
      -6, 7, 7, 6, -7, 6, 8, 5, 7, 7, -7, 7, 8, 6, 8, 7
  };

  private final byte[] b;
  private final int end;
  private long pos; // bit position
  int width, height;

  WebpLossless(byte[] data, int off, int len) {
    this.b = data;
    this.pos = (long) off * 8;
    this.end = off + len;
  }

  private int bits(int n) throws IOException {
    int v = 0;
    for (int i = 0; i < n; i++, pos++) {
      int at = (int) (pos >>> 3);
      if (at >= end) throw new IOException("VP8L data is truncated");
      v |= ((b[at] >> (pos & 7)) & 1) << i;
    }
    return v;
  }

  /** The whole VP8L chunk: signature and size header, then the image. */
  int[] decodeImage() throws IOException {
    if (bits(8) != 0x2f) throw new IOException("VP8L signature is missing");
    width = bits(14) + 1;
    height = bits(14) + 1;
    bits(1); // alpha hint
    if (bits(3) != 0) throw new IOException("VP8L version is unknown");
    return decodeHeaderless(width, height);
  }

  /** The image of a stream without the size header, at the given size. */
  int[] decodeHeaderless(int w, int h) throws IOException {
    width = w;
    height = h;
    if ((long) w * h > 1 << 28) throw new IOException("VP8L image is too large");
    int[][] transforms = new int[4][];
    int[] kinds = new int[4];
    int[] sizeBits = new int[4];
    int n = 0, xsize = w;
    boolean[] seen = new boolean[4];
    while (bits(1) == 1) {
      int kind = bits(2);
      if (seen[kind]) throw new IOException("VP8L transform repeats");
      seen[kind] = true;
      kinds[n] = kind;
      switch (kind) {
        case 0, 1 -> {
          sizeBits[n] = bits(3) + 2;
          int bw = divUp(xsize, sizeBits[n]), bh = divUp(h, sizeBits[n]);
          transforms[n] = entropyImage(bw, bh, false);
        }
        case 3 -> {
          int size = bits(8) + 1;
          int[] table = entropyImage(size, 1, false);
          for (int i = 1; i < size; i++) table[i] = add(table[i], table[i - 1]);
          transforms[n] = table;
          sizeBits[n] = size <= 2 ? 3 : size <= 4 ? 2 : size <= 16 ? 1 : 0;
          sizeBits[n] |= xsize << 8; // the width before packing
          xsize = divUp(xsize, sizeBits[n] & 0xff);
        }
        default -> { }
      }
      n++;
    }
    int[] px = entropyImage(xsize, h, true);
    for (int t = n - 1; t >= 0; t--) {
      switch (kinds[t]) {
        case 0 -> predict(px, xsize, h, sizeBits[t], transforms[t]);
        case 1 -> colour(px, xsize, h, sizeBits[t], transforms[t]);
        case 2 -> {
          for (int i = 0; i < px.length; i++) {
            int g = (px[i] >> 8) & 0xff;
            px[i] = (px[i] & 0xff00ff00) | ((((px[i] >> 16) & 0xff) + g) & 0xff) << 16 | ((px[i] & 0xff) + g) & 0xff;
          }
        }
        default -> {
          int full = sizeBits[t] >>> 8;
          px = unindex(px, xsize, full, h, sizeBits[t] & 0xff, transforms[t]);
          xsize = full;
        }
      }
    }
    return px;
  }

  private static int divUp(int v, int bits) {
    return (v + (1 << bits) - 1) >> bits;
  }

  /** Per-channel sum, each channel modulo 256. */
  private static int add(int a, int c) {
    return (((a & 0xff00ff00) + (c & 0xff00ff00)) & 0xff00ff00) | (((a & 0x00ff00ff) + (c & 0x00ff00ff)) & 0x00ff00ff);
  }

  // --- entropy-coded images ----------------------------------------------------------------

  /** A canonical prefix code; a code with one symbol reads no bits. */
  private static final class Code {
    int single = -1;
    int[] counts, first, symbols;
    int maxLen;
  }

  private Code code(int alphabet) throws IOException {
    int[] lengths = new int[alphabet];
    if (bits(1) == 1) {
      int count = bits(1) + 1;
      int s0 = bits(bits(1) == 1 ? 8 : 1);
      if (s0 >= alphabet) throw new IOException("VP8L symbol out of range");
      if (count == 1) {
        Code c = new Code();
        c.single = s0;
        return c;
      }
      int s1 = bits(8);
      if (s1 >= alphabet) throw new IOException("VP8L symbol out of range");
      lengths[s0] = 1;
      lengths[s1] = 1;
    } else {
      int[] codeLengths = new int[19];
      int num = bits(4) + 4;
      for (int i = 0; i < num; i++) codeLengths[CODE_LENGTH_ORDER[i]] = bits(3);
      Code lc = build(codeLengths);
      int max = alphabet;
      if (bits(1) == 1) {
        int nbits = 2 + 2 * bits(3);
        max = 2 + bits(nbits);
        if (max > alphabet) throw new IOException("VP8L code length count is too large");
      }
      int prev = 8;
      for (int s = 0; s < alphabet && max-- > 0; ) {
        int v = read(lc);
        if (v < 16) {
          lengths[s++] = v;
          if (v != 0) prev = v;
        } else {
          int repeat = v == 16 ? 3 + bits(2) : v == 17 ? 3 + bits(3) : 11 + bits(7);
          int fill = v == 16 ? prev : 0;
          if (s + repeat > alphabet) throw new IOException("VP8L code lengths overflow");
          for (int k = 0; k < repeat; k++) lengths[s++] = fill;
        }
      }
    }
    return build(lengths);
  }

  private static Code build(int[] lengths) throws IOException {
    Code c = new Code();
    int used = 0, last = 0;
    for (int s = 0; s < lengths.length; s++) {
      if (lengths[s] > 0) {
        used++;
        last = s;
        c.maxLen = Math.max(c.maxLen, lengths[s]);
      }
    }
    if (used == 0) throw new IOException("VP8L prefix code is empty");
    if (used == 1) {
      c.single = last;
      return c;
    }
    c.counts = new int[c.maxLen + 1];
    for (int l : lengths) if (l > 0) c.counts[l]++;
    c.first = new int[c.maxLen + 2];
    int[] offsets = new int[c.maxLen + 2];
    for (int l = 1; l <= c.maxLen; l++) offsets[l + 1] = offsets[l] + c.counts[l];
    c.symbols = new int[used];
    for (int s = 0; s < lengths.length; s++) if (lengths[s] > 0) c.symbols[offsets[lengths[s]]++] = s;
    return c;
  }

  /** Reads one symbol: the code's bits come first-bit-most-significant. */
  private int read(Code c) throws IOException {
    if (c.single >= 0) return c.single;
    int code = 0, firstCode = 0, index = 0;
    for (int l = 1; l <= c.maxLen; l++) {
      code |= bits(1);
      int count = c.counts[l];
      if (code - firstCode < count) return c.symbols[index + code - firstCode];
      index += count;
      firstCode = (firstCode + count) << 1;
      code <<= 1;
    }
    throw new IOException("VP8L prefix code is invalid");
  }

  /** LZ77 length and distance prefix values. */
  private int prefixValue(int symbol) throws IOException {
    if (symbol < 4) return symbol + 1;
    int extra = (symbol - 2) >> 1;
    int offset = (2 + (symbol & 1)) << extra;
    return offset + bits(extra) + 1;
  }

  /**
   * An entropy-coded image of w by h: an optional colour cache, then (for the main image) an
   * entropy image of prefix-code groups, the groups, and the pixels.
   */
  private int[] entropyImage(int w, int h, boolean main) throws IOException {
    int cacheBits = 0;
    if (bits(1) == 1) {
      cacheBits = bits(4);
      if (cacheBits < 1 || cacheBits > 11) throw new IOException("VP8L colour cache size is invalid");
    }
    int groupBits = 0, groupWidth = 0;
    int[] meta = null;
    int groups = 1;
    if (main && bits(1) == 1) {
      groupBits = bits(3) + 2;
      groupWidth = divUp(w, groupBits);
      meta = entropyImage(groupWidth, divUp(h, groupBits), false);
      for (int i = 0; i < meta.length; i++) {
        meta[i] = (meta[i] >> 8) & 0xffff;
        groups = Math.max(groups, meta[i] + 1);
      }
    }
    int cacheSize = cacheBits == 0 ? 0 : 1 << cacheBits;
    Code[][] codes = new Code[groups][5];
    for (int g = 0; g < groups; g++) {
      codes[g][0] = code(256 + 24 + cacheSize);
      codes[g][1] = code(256);
      codes[g][2] = code(256);
      codes[g][3] = code(256);
      codes[g][4] = code(40);
    }
    int[] cache = cacheSize == 0 ? null : new int[cacheSize];
    int[] px = new int[w * h];
    int total = px.length, at = 0, cached = 0;
    while (at < total) {
      Code[] c = meta == null ? codes[0] : codes[meta[(at / w >> groupBits) * groupWidth + (at % w >> groupBits)]];
      int s = read(c[0]);
      if (s < 256) {
        int red = read(c[1]), blue = read(c[2]), alpha = read(c[3]);
        px[at++] = alpha << 24 | red << 16 | s << 8 | blue;
      } else if (s < 256 + 24) {
        int length = prefixValue(s - 256);
        int dcode = prefixValue(read(c[4]));
        int dist;
        if (dcode > 120) dist = dcode - 120;
        else {
          dist = DISTANCE_MAP[2 * (dcode - 1)] + DISTANCE_MAP[2 * (dcode - 1) + 1] * w;
          if (dist < 1) dist = 1;
        }
        if (dist > at || at + length > total) throw new IOException("VP8L back reference is out of range");
        for (int k = 0; k < length; k++, at++) px[at] = px[at - dist];
      } else {
        int index = s - 280;
        if (cache == null || index >= cacheSize) throw new IOException("VP8L colour cache index is invalid");
        // The cache is brought up to date before the lookup.
        for (; cached < at; cached++) cache[(0x1e35a7bd * px[cached]) >>> (32 - cacheBits)] = px[cached];
        px[at++] = cache[index];
      }
      if (cache != null && s < 280) {
        for (; cached < at; cached++) cache[(0x1e35a7bd * px[cached]) >>> (32 - cacheBits)] = px[cached];
      }
    }
    return px;
  }

  // --- transforms --------------------------------------------------------------------------

  private static int average(int a, int c) {
    return (((a ^ c) & 0xfefefefe) >>> 1) + (a & c);
  }

  private static int select(int l, int t, int tl) {
    int pl = 0, pt = 0;
    for (int sh = 0; sh < 32; sh += 8) {
      int lc = (l >>> sh) & 0xff, tc = (t >>> sh) & 0xff, tlc = (tl >>> sh) & 0xff;
      pl += Math.abs(tc - tlc);
      pt += Math.abs(lc - tlc);
    }
    return pl < pt ? l : t;
  }

  private static int clamp(int v) {
    return v < 0 ? 0 : Math.min(v, 255);
  }

  private static int addSubtractFull(int a, int c, int d) {
    int out = 0;
    for (int sh = 0; sh < 32; sh += 8) {
      out |= clamp(((a >>> sh) & 0xff) + ((c >>> sh) & 0xff) - ((d >>> sh) & 0xff)) << sh;
    }
    return out;
  }

  private static int addSubtractHalf(int a, int d) {
    int out = 0;
    for (int sh = 0; sh < 32; sh += 8) {
      int ac = (a >>> sh) & 0xff;
      out |= clamp(ac + (ac - ((d >>> sh) & 0xff)) / 2) << sh;
    }
    return out;
  }

  private static void predict(int[] px, int w, int h, int sizeBits, int[] modes) {
    int bw = divUp(w, sizeBits);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int i = y * w + x, p;
        if (y == 0) p = x == 0 ? 0xff000000 : px[i - 1];
        else if (x == 0) p = px[i - w];
        else {
          int l = px[i - 1], t = px[i - w], tl = px[i - w - 1], tr = px[i - w + 1];
          p = switch ((modes[(y >> sizeBits) * bw + (x >> sizeBits)] >> 8) & 0xf) {
            case 0 -> 0xff000000;
            case 1 -> l;
            case 2 -> t;
            case 3 -> tr;
            case 4 -> tl;
            case 5 -> average(average(l, tr), t);
            case 6 -> average(l, tl);
            case 7 -> average(l, t);
            case 8 -> average(tl, t);
            case 9 -> average(t, tr);
            case 10 -> average(average(l, tl), average(t, tr));
            case 11 -> select(l, t, tl);
            case 12 -> addSubtractFull(l, t, tl);
            case 13 -> addSubtractHalf(average(l, t), tl);
            default -> 0xff000000;
          };
        }
        px[i] = add(px[i], p);
      }
    }
  }

  private static int delta(int t, int c) {
    return ((byte) t * (byte) c) >> 5;
  }

  private static void colour(int[] px, int w, int h, int sizeBits, int[] elements) {
    int bw = divUp(w, sizeBits);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int i = y * w + x, e = elements[(y >> sizeBits) * bw + (x >> sizeBits)];
        int argb = px[i];
        int g = (argb >> 8) & 0xff;
        int r = (((argb >> 16) & 0xff) + delta(e, g)) & 0xff;
        int bl = ((argb & 0xff) + delta(e >> 8, g) + delta(e >> 16, r)) & 0xff;
        px[i] = (argb & 0xff00ff00) | r << 16 | bl;
      }
    }
  }

  /** Colour indexing: packed indices in the green channel to table colours. */
  private static int[] unindex(int[] px, int packedWidth, int w, int h, int packBits, int[] table) {
    int[] out = new int[w * h];
    int per = 1 << packBits, bitsPer = 8 >> packBits, mask = (1 << bitsPer) - 1;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int g = (px[y * packedWidth + (x >> packBits)] >> 8) & 0xff;
        int index = (g >> ((x & (per - 1)) * bitsPer)) & mask;
        out[y * w + x] = index < table.length ? table[index] : 0;
      }
    }
    return out;
  }
}
