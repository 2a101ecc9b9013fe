/*
 * Decodes a VP8 key frame into padded Y, U and V byte planes and later turns them into ARGB
 * pixels. decode checks the frame tag, start code and dimensions; run then reads the frame header
 * from the first partition, builds per-segment dequantizer and loop-filter tables, splits the
 * token partitions, and walks macroblocks in raster order. Modes come from the first partition and
 * coefficients from the row's token partition; each block is predicted from neighbouring samples,
 * has its inverse transforms added, and is stored into the planes. Once every macroblock is built,
 * the loop filter runs over the whole frame. toArgb must be called afterwards to upsample chroma
 * and produce pixels from the planes kept in the instance.
 */
package dev.calbevel.armaweave.image;

import java.io.IOException;
import java.util.Arrays;

/**
 * Baseline VP8 (lossy) decoder — header, segmentation, filter adjustments, quantizers,
 * coefficient probability updates, prediction modes, residual decoding, the inverse
 * transforms, and the loop filter. Enough to turn a VP8 bitstream into an image.
 */
final class WebpLossy {
  /**
   * Boolean arithmetic decoder over d[off, off+len). After each bit, range is back in 128..255;
   * value holds the bits not yet consumed, with its upper byte compared against the split; count
   * counts shifts since a byte was last merged in.
   */
  private static final class Bits {
    final byte[] d;
    int pos, over, value, range = 255, count;
    final int end;

    /**
     * Primes value with the first two bytes, so the window starts 16 bits wide.
     */
    Bits(byte[] d, int off, int len) throws IOException {
      this.d = d;
      this.pos = off;
      this.end = off + len;
      value = next() << 8;
      value |= next();
    }

    /**
     * Past the end of the partition it supplies up to eight zero bytes before throwing, so a
     * partition that ends slightly early can still finish its last bits.
     */
    int next() throws IOException {
      if (pos < end) {
        return d[pos++] & 0xff;
      }
      if (++over > 8) {
        throw WebpDecoder.err("lossy data is truncated");
      }
      return 0;
    }

    int bit(int prob) throws IOException {
      // split is the probability-scaled share of range, always in 1..range-1; e.g. range 255 and
      // prob 128 give 1 + (254*128 >> 8) = 128.
      int split = 1 + (((range - 1) * prob) >> 8);
      int big = split << 8;
      int r;
      // A 1 takes the upper part of the interval, a 0 the lower part.
      if (value >= big) {
        r = 1;
        range -= split;
        value -= big;
      } else {
        r = 0;
        range = split;
      }
      // Renormalizes by doubling until range is at least 128 again; every eighth shift frees the
      // low byte of value, which then takes the next input byte.
      while (range < 128) {
        value <<= 1;
        range <<= 1;
        if (++count == 8) {
          count = 0;
          value |= next();
        }
      }
      return r;
    }

    /**
     * Reads n equiprobable bits, most significant first.
     */
    int lit(int n) throws IOException {
      int v = 0;
      while (n-- > 0) {
        v = (v << 1) | bit(128);
      }
      return v;
    }

    /**
     * Magnitude first, then a sign bit; a set sign negates.
     */
    int signed(int n) throws IOException {
      int v = lit(n);
      return bit(128) == 1 ? -v : v;
    }

    /**
     * A leading flag bit decides whether a signed value follows; an absent value reads as 0.
     */
    int optSigned(int n) throws IOException {
      return bit(128) == 1 ? signed(n) : 0;
    }
  }

  /**
   * Maps coded coefficient order to positions in the row-major 4x4 block.
   */
  private static final int[] ZIGZAG = {0, 1, 4, 8, 5, 2, 3, 6, 9, 12, 13, 10, 7, 11, 14, 15};

  /**
   * Row stride of the work buffers. YO is where a block's top-left sample sits: the row above
   * holds the top border, with the corner at YO-BPS-1, and column YO-1 of each row holds the left
   * border. Sixteen rows after YO give 40 + 512 = 552 ints for luma and 40 + 256 = 296 for chroma.
   */
  private static final int BPS = 32;
  private static final int YO = 40;
  /**
   * Coefficient position to probability band; the 17th entry lets getCoeffs look up BANDS[n + 1]
   * when n is 15.
   */
  private static final int[] BANDS = {0, 1, 2, 3, 6, 4, 5, 6, 6, 6, 6, 6, 6, 6, 6, 7, 0};
  /**
   * Per-category probabilities for the extra bits of large magnitudes, read most significant
   * first.
   */
  private static final int[][] CATS = {
      {173, 148, 140},
      {176, 155, 140, 135},
      {180, 157, 141, 134, 130},
      {254, 254, 243, 230, 196, 177, 153, 140, 133, 130, 129}};
  /**
   * Subblock-mode tree: positive entries index the next node pair; other entries are negated leaf
   * modes, so leaf 0 ends the walk as mode 0.
   */
  private static final int[] BMODE_TREE =
      {0, 2, -1, 4, -2, 6, 8, 12, -3, 10, -5, -6, -4, 14, -7, 16, -8, -9};

  /** Mode indices shared by the 16x16 and chroma predictors. */
  private static final int DC = 0, TM = 1, VE = 2, HE = 3;

  /**
   * Macroblock counts round up, so planes are padded to whole macroblocks; a 33-pixel width gives
   * mbw 3 and a luma stride ys of 48.
   */
  final int width, height;
  private final int mbw, mbh, ys, uvs;
  /**
   * Planes at strides ys and uvs, written by run and filter and read by toArgb.
   */
  private byte[] yp, up, vp;
  /**
   * Coefficient probabilities indexed type*264 + band*33 + context*11 + node.
   */
  private int[] probs;

  private WebpLossy(int w, int h) {
    width = w;
    height = h;
    mbw = (w + 15) >> 4;
    mbh = (h + 15) >> 4;
    ys = mbw * 16;
    uvs = mbw * 8;
  }

  /**
   * Chroma planes use 8x8 samples per macroblock.
   */
  private void alloc() {
    yp = new byte[ys * mbh * 16];
    up = new byte[uvs * mbh * 8];
    vp = new byte[uvs * mbh * 8];
  }

  /**
   * Clamps a quantizer index into the 0..127 table range.
   */
  private static int q127(int v) {
    return v < 0 ? 0 : Math.min(v, 127);
  }

  /**
   * The 10-byte header is a 3-byte little-endian tag, a 3-byte start code, then 16-bit width and
   * height fields.
   */
  static WebpLossy decode(byte[] d, int off, int len) throws IOException {
    if (len < 10) {
      throw WebpDecoder.err("VP8 frame header is truncated");
    }
    // Bit 0 must be clear for a key frame, bits 1..3 hold the version and bits 5..23 the first
    // partition size; bit 4 is not examined.
    int tag = WebpDecoder.le24(d, off);
    if ((tag & 1) != 0) {
      throw WebpDecoder.err("VP8 frame is not a key frame");
    }
    if (((tag >> 1) & 7) > 3) {
      throw WebpDecoder.err("VP8 version is above 3");
    }
    int firstSize = (tag >> 5) & 0x7FFFF;
    if (((d[off + 3] & 0xff) != 0x9d) || d[off + 4] != 1 || ((d[off + 5] & 0xff) != 0x2a)) {
      throw WebpDecoder.err("VP8 start code is wrong");
    }
    // The top two bits of each dimension field are masked off and unused.
    int w = ((d[off + 6] & 0xff) | ((d[off + 7] & 0xff) << 8)) & 0x3fff;
    int h = ((d[off + 8] & 0xff) | ((d[off + 9] & 0xff) << 8)) & 0x3fff;
    WebpDecoder.checkSize(w, h);
    WebpDecoder.plausible(w, h, len);
    int p = off + 10;
    int end = off + len;
    // The first partition must fit before the end of the data; the token partitions follow it.
    if (firstSize > end - p) {
      throw WebpDecoder.err("VP8 first partition is truncated");
    }
    WebpLossy f = new WebpLossy(w, h);
    f.run(d, p, firstSize, end);
    return f;
  }

  /**
   * Header fields are read in a fixed order, since each field's bit position depends on everything
   * read before it; reordering any read desynchronizes the rest. br later keeps supplying
   * per-macroblock segment ids and modes while tk supplies coefficients.
   */
  private void run(byte[] d, int p, int firstSize, int end) throws IOException {
    Bits br = new Bits(d, p, firstSize);
    // Two header bits are read and not used.
    br.lit(2);

    boolean segOn = br.bit(128) == 1;
    boolean updateMap = false;
    boolean absolute = false;
    int[] segQ = new int[4];
    int[] segLf = new int[4];
    // Segment tree probabilities stay 255 unless updated.
    int[] segProb = {255, 255, 255};
    if (segOn) {
      updateMap = br.bit(128) == 1;
      if (br.bit(128) == 1) {
        // absolute decides whether segment values replace the base quantizer and filter level or
        // are added to them.
        absolute = br.bit(128) == 1;
        for (int i = 0; i < 4; ++i) {
          segQ[i] = br.optSigned(7);
        }
        for (int i = 0; i < 4; ++i) {
          segLf[i] = br.optSigned(6);
        }
      }
      if (updateMap) {
        for (int i = 0; i < 3; ++i) {
          segProb[i] = (br.bit(128) == 1) ? br.lit(8) : 255;
        }
      }
    }

    boolean simple = br.bit(128) == 1;
    int lfLevel = br.lit(6);
    int sharp = br.lit(3);

    boolean lfDelta = br.bit(128) == 1;
    int refDelta0 = 0;
    int modeDelta0 = 0;
    // All four reference and four mode deltas are read to stay in step with the stream, but only
    // the first of each is used below.
    if (lfDelta && br.bit(128) == 1) {
      for (int i = 0; i < 4; ++i) {
        int v = br.optSigned(6);
        if (i == 0) {
          refDelta0 = v;
        }
      }
      for (int i = 0; i < 4; ++i) {
        int v = br.optSigned(6);
        if (i == 0) {
          modeDelta0 = v;
        }
      }
    }

    // 1, 2, 4 or 8 token partitions.
    int nparts = 1 << br.lit(2);
    int qBase = br.lit(7);
    // Deltas for y1 DC, y2 DC, y2 AC, uv DC and uv AC, added to each segment's quantizer index.
    int y1dc = br.optSigned(4);
    int y2dc = br.optSigned(4);
    int y2ac = br.optSigned(4);
    int uvdc = br.optSigned(4);
    int uvac = br.optSigned(4);

    // One header bit is read and not used.
    br.bit(128);
    probs = WebpTables.DEFAULT_COEFF_PROBS.clone();
    // 4 block types x 8 bands x 3 contexts x 11 nodes; each entry may be replaced by an 8-bit
    // value, gated by its own update probability.
    for (int i = 0; i < 4 * 8 * 3 * 11; ++i) {
      if (br.bit(WebpTables.COEFF_UPDATE_PROBS[i]) == 1) {
        probs[i] = br.lit(8);
      }
    }
    boolean useSkip = br.bit(128) == 1;
    int skipProb = useSkip ? br.lit(8) : 0;

    alloc();
    // dq[s] holds segment s's factors for y1 DC, y1 AC, y2 DC, y2 AC, uv DC and uv AC. The fLimit,
    // fIlevel and fHev tables are indexed segment*2 + 1 for subblock-mode macroblocks and
    // segment*2 otherwise.
    int[][] dq = new int[4][6];
    int[] fLimit = new int[8];
    int[] fIlevel = new int[8];
    int[] fHev = new int[8];
    for (int s = 0; s < 4; ++s) {
      // With segmentation off every segment gets qBase, so indexing dq by segment 0 still works.
      int q = segOn ? (absolute ? segQ[s] : qBase + segQ[s]) : qBase;
      q = q127(q);
      dq[s][0] = WebpTables.DC_Q[q127(q + y1dc)];
      dq[s][1] = WebpTables.AC_Q[q];
      dq[s][2] = WebpTables.DC_Q[q127(q + y2dc)] * 2;
      // e.g. an AC factor of 4 gives 4*155/100 = 6, raised to the floor of 8.
      dq[s][3] = Math.max(8, WebpTables.AC_Q[q127(q + y2ac)] * 155 / 100);
      dq[s][4] = Math.min(132, WebpTables.DC_Q[q127(q + uvdc)]);
      dq[s][5] = WebpTables.AC_Q[q127(q + uvac)];

      int base = segOn ? segLf[s] + (absolute ? 0 : lfLevel) : lfLevel;
      for (int i4 = 0; i4 < 2; ++i4) {
        int level = base;
        if (lfDelta) {
          // Index 1, the subblock-mode case, also gets the mode delta.
          level += refDelta0 + (i4 == 1 ? modeDelta0 : 0);
        }
        level = Math.max(0, Math.min(63, level));
        int il = level;
        // Worked case: level 20, sharpness 5: il = 20 >> 2 = 5, capped at 9 - 5 = 4; limit = 2*20
        // + 4 = 44; hev threshold 1 since 15 <= 20 < 40. Level 0 leaves the limit at 0, which
        // filter treats as off.
        if (level > 0) {
          if (sharp > 0) {
            il >>= (sharp > 4 ? 2 : 1);
            il = Math.min(il, 9 - sharp);
          }
          il = Math.max(il, 1);
          fLimit[s * 2 + i4] = 2 * level + il;
          fIlevel[s * 2 + i4] = il;
          fHev[s * 2 + i4] = (level >= 40) ? 2 : ((level >= 15) ? 1 : 0);
        }
      }
    }

    // Size table: 3 little-endian bytes per partition except the last, which takes whatever data
    // remains.
    int tab = p + firstSize;
    int start = tab + 3 * (nparts - 1);
    if (start > end) {
      throw WebpDecoder.err("VP8 partition sizes are truncated");
    }
    Bits[] parts = new Bits[nparts];
    for (int i = 0; i < nparts; ++i) {
      int sz = i < nparts - 1 ? WebpDecoder.le24(d, tab + 3 * i) : end - start;
      if (sz > end - start) {
        throw WebpDecoder.err("VP8 token partition " + i + " is truncated");
      }
      parts[i] = new Bits(d, start, sz);
      start += sz;
    }

    // Non-zero contexts: 9 slots per macroblock column, 0..3 luma columns, 4..5 U, 6..7 V, 8 the
    // y2 block; leftNz uses the same layout for rows. topModes and leftModes hold subblock modes
    // on the current edges for mode-probability contexts.
    int[] topNz = new int[mbw * 9];
    int[] leftNz = new int[9];
    int[] topModes = new int[mbw * 4];
    int[] leftModes = new int[4];

    int[] sub = new int[16];
    // 25 blocks of 16 coefficients: 0..15 luma, 16..19 U, 20..23 V, and the y2 block at 384.
    int[] coef = new int[400];
    boolean[] blockNz = new boolean[24];
    // Filter inputs are recorded per macroblock because filtering waits until every macroblock is
    // reconstructed.
    byte[] fInner = new byte[mbw * mbh];
    byte[] fIdx = new byte[mbw * mbh];

    int[] yb = new int[552];
    int[] ub = new int[296];
    int[] vb = new int[296];

    final boolean filterOn = lfLevel != 0;

    for (int my = 0; my < mbh; ++my) {
      // Left contexts restart at zero with each row.
      Arrays.fill(leftNz, 0);
      Arrays.fill(leftModes, 0);
      // Rows cycle through the partitions: with 4 partitions, row 5 reads partition 1.
      Bits tk = parts[my & (nparts - 1)];

      for (int mx = 0; mx < mbw; ++mx) {
        int seg = 0;
        if (updateMap) {
          // Two-level tree: the first bit picks segments 0-1 or 2-3.
          seg = br.bit(segProb[0]) == 0 ? br.bit(segProb[1]) : 2 + br.bit(segProb[2]);
        }
        boolean skip = useSkip && br.bit(skipProb) == 1;

        // Key-frame modes use fixed probabilities rather than adaptive ones.
        boolean i4 = br.bit(145) == 0;
        int ymode = 0;
        if (!i4) {
          ymode
              = br.bit(156) == 1
              ? (br.bit(128) == 1 ? TM : HE)
              : (br.bit(163) == 1 ? VE : DC);
          // A 16x16 mode also serves as the neighbouring subblock mode for later contexts; its
          // index equals the matching subblock mode's.
          Arrays.fill(topModes, mx * 4, mx * 4 + 4, ymode);
          Arrays.fill(leftModes, ymode);
        } else {
          for (int by = 0; by < 4; ++by) {
            for (int bx = 0; bx < 4; ++bx) {
              // The probability set is chosen by the above and left subblock modes: 10 x 10 sets
              // of 9 node probabilities.
              int pb = (topModes[mx * 4 + bx] * 10 + leftModes[by]) * 9;
              int i = 0;
              // Walks the tree; node i uses the probability at i >> 1 in the chosen set.
              while ((i = BMODE_TREE[i + br.bit(WebpTables.KF_BMODE_PROBS[pb + (i >> 1)])]) > 0) {
              }
              i = -i;
              sub[by * 4 + bx] = i;
              topModes[mx * 4 + bx] = i;
              leftModes[by] = i;
            }
          }
        }
        int uvmode
            = br.bit(142) == 0
            ? DC
            : (br.bit(114) == 0 ? VE : (br.bit(183) == 0 ? HE : TM));

        int[] q = dq[seg];
        boolean any = false;
        int tb = mx * 9;
        Arrays.fill(coef, 0);
        Arrays.fill(blockNz, false);

        if (!skip) {
          int firstY = 0;
          int typeY = 3;
          if (!i4) {
            // In 16x16 mode each luma block's DC is coded in the y2 block (type 1, context slot
            // 8); wht spreads its output into the DC slot of all 16 luma blocks, so those blocks
            // start at position 1 with type 0.
            int nz = getCoeffs(tk, 1, topNz[tb + 8] + leftNz[8], q[2], q[3], 0, coef, 384);
            topNz[tb + 8] = leftNz[8] = nz > 0 ? 1 : 0;
            wht(coef);
            firstY = 1;
            typeY = 0;
          }
          for (int by = 0; by < 4; ++by) {
            int l = leftNz[by];
            for (int bx = 0; bx < 4; ++bx) {
              int nz = getCoeffs(tk, typeY, topNz[tb + bx] + l, q[0], q[1], firstY, coef, (by * 4 + bx) * 16);
              // For luma blocks the context flag means a token beyond the first coded position was
              // read.
              l = nz > firstY ? 1 : 0;
              topNz[tb + bx] = l;
              // A block needs the inverse transform when it coded more than a lone DC or when its
              // DC, possibly from wht, is non-zero.
              boolean f = nz > 1 || (coef[(by * 4 + bx) * 16] != 0);
              blockNz[by * 4 + bx] = f;
              any |= f;
            }
            leftNz[by] = l;
          }
          for (int ch = 0; ch < 2; ++ch) {
            for (int by = 0; by < 2; ++by) {
              int l = leftNz[4 + ch * 2 + by];
              for (int bx = 0; bx < 2; ++bx) {
                int blk = 16 + ch * 4 + by * 2 + bx;
                int nz = getCoeffs(tk, 2, topNz[tb + 4 + ch * 2 + bx] + l, q[4], q[5], 0, coef, blk * 16);
                l = nz > 0 ? 1 : 0;
                topNz[tb + 4 + ch * 2 + bx] = l;
                boolean f = nz > 1 || (coef[blk * 16] != 0);
                blockNz[blk] = f;
                any |= f;
              }
              leftNz[4 + ch * 2 + by] = l;
            }
          }
          if (!i4) {
            for (int i = 0; i < 16; ++i) {
              any |= blockNz[i];
            }
          }
        } else {
          // A skipped macroblock has no coefficients, so its contexts are cleared; the y2 context
          // is cleared only for a 16x16 macroblock, the only kind with a y2 block.
          Arrays.fill(topNz, tb, tb + 8, 0);
          Arrays.fill(leftNz, 0, 8, 0);
          if (!i4) {
            leftNz[8] = 0;
            topNz[tb + 8] = 0;
          }
        }

        // fInner marks macroblocks whose inner edges get filtered: every subblock-mode one and any
        // other with a non-zero block.
        fIdx[my * mbw + mx] = (byte) (seg * 2 + (i4 ? 1 : 0));
        fInner[my * mbw + mx] = (byte) ((i4 || any) ? 1 : 0);

        // Borders come from samples already stored in the planes, so each macroblock must be
        // stored before its right and lower neighbours are built.
        border(yb, yp, ys, 16, mx, my);
        if (i4) {
          // Copies the four above-right samples into columns 16..19 of rows 3, 7, 11 and 15, so
          // right-hand subblocks in lower rows read them as their above-right neighbours.
          for (int r = 3; r < 16; r += 4) {
            for (int i = 16; i < 20; ++i) {
              yb[YO + (r - 3) * BPS + 96 + i] = yb[YO - BPS + i];
            }
          }
          // Subblocks are predicted and reconstructed one at a time in raster order because each
          // reads samples of earlier finished ones.
          for (int by = 0; by < 4; ++by) {
            for (int bx = 0; bx < 4; ++bx) {
              int o = YO + by * 4 * BPS + bx * 4;
              pred4(yb, o, sub[by * 4 + bx]);
              if (blockNz[by * 4 + bx]) {
                idct(coef, (by * 4 + bx) * 16, yb, o);
              }
            }
          }
        } else {
          predBlock(yb, YO, 16, ymode, mx, my);
          for (int b = 0; b < 16; ++b) {
            if (blockNz[b]) {
              idct(coef, b * 16, yb, YO + (b >> 2) * 4 * BPS + (b & 3) * 4);
            }
          }
        }
        store(yb, YO, yp, ys, 16, mx, my);

        // Both chroma planes share uvmode and the same steps.
        for (int ch = 0; ch < 2; ++ch) {
          int[] wb = ch == 0 ? ub : vb;
          byte[] pl = ch == 0 ? up : vp;
          border(wb, pl, uvs, 8, mx, my);
          predBlock(wb, YO, 8, uvmode, mx, my);
          for (int b = 0; b < 4; ++b) {
            if (blockNz[16 + ch * 4 + b]) {
              idct(coef, (16 + ch * 4 + b) * 16, wb, YO + (b >> 1) * 4 * BPS + (b & 1) * 4);
            }
          }
          store(wb, YO, pl, uvs, 8, mx, my);
        }
      }
    }

    // Filtering runs only after all macroblocks are built, so prediction above read unfiltered
    // samples.
    if (filterOn) {
      filter(simple, fIdx, fInner, fLimit, fIlevel, fHev);
    }
  }

  /**
   * Decodes one block's tokens from position n, writing dequantized values into out at off in
   * row-major order, and returns the position after the last token read (n on an immediate end of
   * block). Offset p moves with the band and with the context left by the previous token: 0 after
   * a zero, 1 after magnitude 1, 2 after larger ones.
   */
  private int getCoeffs(
      Bits br, int type, int ctx, int dcq, int acq, int n, int[] out, int off)
      throws IOException {
    int[] pr = probs;
    int base = type * (8 * 3 * 11);
    int p = base + (BANDS[n] * 3 + ctx) * 11;
    for (; n < 16; ++n) {
      if (br.bit(pr[p]) == 0) {
        return n;
      }
      // After a zero token no end-of-block check is made; zeros continue until a non-zero token,
      // and a run reaching position 16 ends the block.
      while (br.bit(pr[p + 1]) == 0) {
        if (++n == 16) {
          return 16;
        }
        p = base + BANDS[n] * 33;
      }
      int v;
      int pn = base + BANDS[n + 1] * 33;
      if (br.bit(pr[p + 2]) == 0) {
        v = 1;
        p = pn + 11;
      } else {
        if (br.bit(pr[p + 3]) == 0) {
          // Small magnitudes 2, 3 or 4; the next branch gives 5..6 or 7..10.
          v = br.bit(pr[p + 4]) == 0 ? 2 : 3 + br.bit(pr[p + 5]);
        } else if (br.bit(pr[p + 6]) == 0) {
          v = (br.bit(pr[p + 7]) == 0) ? 5 + br.bit(159) : 7 + 2 * br.bit(165) + br.bit(145);
        } else {
          // Two bits pick one of four categories, whose extra bits form v; the added base 3 + (8
          // << cat) gives 11, 19, 35 or 67.
          int b1 = br.bit(pr[p + 8]);
          int b0 = br.bit(pr[p + 9 + b1]);
          int cat = 2 * b1 + b0;
          v = 0;
          for (int t : CATS[cat]) {
            v += v + br.bit(t);
          }
          v += 3 + (8 << cat);
        }
        p = pn + 22;
      }
      boolean neg = br.bit(128) == 1;
      int s = neg ? -v : v;
      // Position 0 takes the DC factor, every other position the AC factor.
      out[off + ZIGZAG[n]] = s * (n > 0 ? acq : dcq);
    }
    return 16;
  }

  /**
   * Inverse Walsh-Hadamard transform of c[384..399]: columns into t, then rows, rounding by +3
   * before >> 3, writing each of the 16 results to the DC slot c[b * 16] of luma block b.
   */
  private static void wht(int[] c) {
    int[] t = new int[16];
    for (int i = 0; i < 4; ++i) {
      int a0 = c[384 + i] + c[396 + i];
      int a1 = c[388 + i] + c[392 + i];
      int a2 = c[388 + i] - c[392 + i];
      int a3 = c[384 + i] - c[396 + i];
      t[i] = a0 + a1;
      t[8 + i] = a0 - a1;
      t[4 + i] = a3 + a2;
      t[12 + i] = a3 - a2;
    }
    for (int i = 0; i < 4; ++i) {
      int dc = t[i * 4] + 3;
      int a0 = dc + t[3 + i * 4];
      int a1 = t[1 + i * 4] + t[2 + i * 4];
      int a2 = t[1 + i * 4] - t[2 + i * 4];
      int a3 = dc - t[3 + i * 4];
      c[i * 4 * 16] = (a0 + a1) >> 3;
      c[(i * 4 + 1) * 16] = (a3 + a2) >> 3;
      c[(i * 4 + 2) * 16] = (a0 - a1) >> 3;
      c[(i * 4 + 3) * 16] = (a3 - a2) >> 3;
    }
  }

  /**
   * Fixed-point multipliers for idct: mul1(100) = (2009100 >> 16) + 100 = 130 and mul2(100) =
   * 3546800 >> 16 = 54.
   */
  private static int mul1(int a) {
    return ((a * 20091) >> 16) + a;
  }

  private static int mul2(int a) {
    return (a * 35468) >> 16;
  }

  private static int clip(int v) {
    return v < 0 ? 0 : Math.min(v, 255);
  }

  /**
   * Inverse 4x4 transform of the block at c[co]: a vertical pass into t, then a horizontal pass
   * whose results, rounded by +4 and >> 3, are added to the predicted samples at w[o] (stride BPS)
   * and clipped to 0..255. The coefficients are left unchanged.
   */
  private static void idct(int[] c, int co, int[] w, int o) {
    int[] t = new int[16];
    for (int i = 0; i < 4; ++i) {
      int i0 = c[co + i];
      int i4 = c[co + 4 + i];
      int i8 = c[co + 8 + i];
      int i12 = c[co + 12 + i];
      int a = i0 + i8;
      int b = i0 - i8;
      int cc = mul2(i4) - mul1(i12);
      int d = mul1(i4) + mul2(i12);
      t[i * 4] = a + d;
      t[i * 4 + 1] = b + cc;
      t[i * 4 + 2] = b - cc;
      t[i * 4 + 3] = a - d;
    }
    for (int i = 0; i < 4; ++i) {
      int dc = t[i] + 4;
      int a = dc + t[8 + i];
      int b = dc - t[8 + i];
      int cc = mul2(t[4 + i]) - mul1(t[12 + i]);
      int d = mul1(t[4 + i]) + mul2(t[12 + i]);
      int r = o + i * BPS;
      w[r] = clip(w[r] + ((a + d) >> 3));
      w[r + 1] = clip(w[r + 1] + ((b + cc) >> 3));
      w[r + 2] = clip(w[r + 2] + ((b - cc) >> 3));
      w[r + 3] = clip(w[r + 3] + ((a - d) >> 3));
    }
  }

  /**
   * Fills the top and left borders of the work buffer from stored plane samples. Outside the frame
   * the top row reads 127 and the left column 129; the corner is 127 on the first row and
   * otherwise 129 on the first column. For luma, four above-right samples are also filled,
   * repeating the last sample above on the final column.
   */
  private void border(int[] w, byte[] pl, int stride, int size, int mx, int my) {
    int o = YO;
    if (my == 0) {
      for (int x = -1; x < size + 4; ++x) {
        w[o - BPS + x] = 127;
      }
    } else {
      int row = (my * size - 1) * stride + mx * size;
      for (int x = 0; x < size; ++x) {
        w[o - BPS + x] = pl[row + x] & 0xff;
      }
      w[o - BPS - 1] = mx == 0 ? 129 : (pl[row - 1] & 0xff);
      if (size == 16) {
        for (int i = 0; i < 4; ++i) {
          w[o - BPS + 16 + i]
              = mx < mbw - 1 ? (pl[row + 16 + i] & 0xff) : (pl[row + 15] & 0xff);
        }
      }
    }
    for (int y = 0; y < size; ++y) {
      w[o + y * BPS - 1] = mx == 0 ? 129 : (pl[(my * size + y) * stride + mx * size - 1] & 0xff);
    }
  }

  /**
   * Copies the finished block back; values are already within 0..255.
   */
  private static void store(int[] w, int o, byte[] pl, int stride, int size, int mx, int my) {
    for (int y = 0; y < size; ++y) {
      for (int x = 0; x < size; ++x) {
        pl[(my * size + y) * stride + mx * size + x] = (byte) w[o + y * BPS + x];
      }
    }
  }

  /**
   * Fills a size x size block from its borders; shift is log2(size).
   */
  private static void predBlock(int[] w, int o, int size, int mode, int mx, int my) {
    int shift = size == 16 ? 4 : 3;
    switch (mode) {
      case VE -> {
        for (int y = 0; y < size; ++y) {
          for (int x = 0; x < size; ++x) {
            w[o + y * BPS + x] = w[o - BPS + x];
          }
        }
      }
      case HE -> {
        for (int y = 0; y < size; ++y) {
          for (int x = 0; x < size; ++x) {
            w[o + y * BPS + x] = w[o + y * BPS - 1];
          }
        }
      }
      case TM -> {
        int tl = w[o - BPS - 1];
        for (int y = 0; y < size; ++y) {
          for (int x = 0; x < size; ++x) {
            w[o + y * BPS + x] = clip(w[o + y * BPS - 1] + w[o - BPS + x] - tl);
          }
        }
      }
      default -> {
        int sumT = 0;
        int sumL = 0;
        for (int i = 0; i < size; ++i) {
          sumT += w[o - BPS + i];
          sumL += w[o + i * BPS - 1];
        }
        int dc;
        // e.g. 16x16 with both edges at 100: (1600 + 1600 + 16) >> 5 = 100. With one edge missing
        // only the other is averaged; with neither the block is 128.
        if (mx > 0 && my > 0) {
          dc = (sumT + sumL + size) >> (shift + 1);
        } else if (mx > 0) {
          dc = (sumL + size / 2) >> shift;
        } else if (my > 0) {
          dc = (sumT + size / 2) >> shift;
        } else {
          dc = 128;
        }
        for (int y = 0; y < size; ++y) {
          for (int x = 0; x < size; ++x) {
            w[o + y * BPS + x] = dc;
          }
        }
      }
    }
  }

  /**
   * 1-2-1 weighted average with rounding; a2 is the rounded mean of two.
   */
  private static int a3(int a, int b, int c) {
    return (a + 2 * b + c + 2) >> 2;
  }

  private static int a2(int a, int b) {
    return (a + b + 1) >> 1;
  }

  /**
   * Predicts the 4x4 subblock at o: X is the corner, A..H the eight samples above (E..H
   * above-right), I1..L the four to the left. Modes are numbered as the tree decodes them.
   */
  private static void pred4(int[] w, int o, int mode) {
    int X = w[o - BPS - 1];
    int A = w[o - BPS];
    int B = w[o - BPS + 1];
    int C = w[o - BPS + 2];
    int D = w[o - BPS + 3];
    int E = w[o - BPS + 4];
    int F = w[o - BPS + 5];
    int G = w[o - BPS + 6];
    int H = w[o - BPS + 7];
    int I1 = w[o - 1];
    int J = w[o + BPS - 1];
    int K = w[o + 2 * BPS - 1];
    int L = w[o + 3 * BPS - 1];
    int[] v = new int[16];
    switch (mode) {
      case 0 /* DC */ -> Arrays.fill(v, (A + B + C + D + I1 + J + K + L + 4) >> 3);
      case 1 /* TM */ -> {
        int[] top = {A, B, C, D};
        int[] left = {I1, J, K, L};
        for (int y = 0; y < 4; ++y) {
          for (int x = 0; x < 4; ++x) {
            v[y * 4 + x] = clip(top[x] + left[y] - X);
          }
        }
      }
      case 2 /* VE */ -> {
        int[] r = {a3(X, A, B), a3(A, B, C), a3(B, C, D), a3(C, D, E)};
        for (int y = 0; y < 4; ++y) {
          System.arraycopy(r, 0, v, y * 4, 4);
        }
      }
      case 3 /* HE */ -> {
        int[] r = {a3(X, I1, J), a3(I1, J, K), a3(J, K, L), a3(K, L, L)};
        for (int y = 0; y < 4; ++y) {
          Arrays.fill(v, y * 4, y * 4 + 4, r[y]);
        }
      }
      case 4 /* LD */ -> {
        v[0] = a3(A, B, C);
        v[1] = v[4] = a3(B, C, D);
        int a3 = a3(C, D, E);
        v[8] = a3;
        v[5] = a3;
        v[2] = a3;
        int a31 = a3(D, E, F);
        v[12] = a31;
        v[9] = a31;
        v[6] = a31;
        v[3] = a31;
        int a32 = a3(E, F, G);
        v[13] = a32;
        v[10] = a32;
        v[7] = a32;
        v[11] = v[14] = a3(F, G, H);
        v[15] = a3(G, H, H);
      }
      case 5 /* RD */ -> {
        v[12] = a3(J, K, L);
        v[13] = v[8] = a3(I1, J, K);
        int a3 = a3(X, I1, J);
        v[4] = a3;
        v[9] = a3;
        v[14] = a3;
        int a31 = a3(A, X, I1);
        v[0] = a31;
        v[5] = a31;
        v[10] = a31;
        v[15] = a31;
        int a32 = a3(B, A, X);
        v[1] = a32;
        v[6] = a32;
        v[11] = a32;
        v[7] = v[2] = a3(C, B, A);
        v[3] = a3(D, C, B);
      }
      case 6 /* VR */ -> {
        v[0] = v[9] = a2(X, A);
        v[1] = v[10] = a2(A, B);
        v[2] = v[11] = a2(B, C);
        v[3] = a2(C, D);
        v[12] = a3(K, J, I1);
        v[8] = a3(J, I1, X);
        v[4] = v[13] = a3(I1, X, A);
        v[5] = v[14] = a3(X, A, B);
        v[6] = v[15] = a3(A, B, C);
        v[7] = a3(B, C, D);
      }
      case 7 /* VL */ -> {
        v[0] = a2(A, B);
        v[1] = v[8] = a2(B, C);
        v[2] = v[9] = a2(C, D);
        v[3] = v[10] = a2(D, E);
        v[4] = a3(A, B, C);
        v[5] = v[12] = a3(B, C, D);
        v[6] = v[13] = a3(C, D, E);
        v[7] = v[14] = a3(D, E, F);
        v[11] = a3(E, F, G);
        v[15] = a3(F, G, H);
      }
      case 8 /* HD */ -> {
        v[0] = v[6] = a2(I1, X);
        v[4] = v[10] = a2(J, I1);
        v[8] = v[14] = a2(K, J);
        v[12] = a2(L, K);
        v[3] = a3(A, B, C);
        v[2] = a3(X, A, B);
        v[1] = v[7] = a3(I1, X, A);
        v[5] = v[11] = a3(J, I1, X);
        v[9] = v[15] = a3(K, J, I1);
        v[13] = a3(L, K, J);
      }
      default /* HU */ -> {
        v[0] = a2(I1, J);
        v[2] = v[4] = a2(J, K);
        v[6] = v[8] = a2(K, L);
        v[1] = a3(I1, J, K);
        v[3] = v[5] = a3(J, K, L);
        v[7] = v[9] = a3(K, L, L);
        v[15] = v[14] = v[13] = v[12] = v[10] = v[11] = L;
      }
    }
    for (int y = 0; y < 4; ++y) {
      for (int x = 0; x < 4; ++x) {
        w[o + y * BPS + x] = v[y * 4 + x];
      }
    }
  }

  /**
   * Unsigned value of a plane byte; sc clamps to the signed-byte range.
   */
  private static int g(byte b) {
    return b & 0xff;
  }

  private static int sc(int v) {
    return v < -128 ? -128 : Math.min(v, 127);
  }

  /**
   * Adjusts only p0 and q0 across the edge at i, where s steps across it; outer adds the clamped
   * p1 - q1 term. a1 and a2 round by +4 and +3, so the two sides split the correction.
   */
  private static void filter2(byte[] p, int i, int s, boolean outer) {
    int p1 = g(p[i - 2 * s]);
    int p0 = g(p[i - s]);
    int q0 = g(p[i]);
    int q1 = g(p[i + s]);
    int a = sc(3 * (q0 - p0) + (outer ? sc(p1 - q1) : 0));
    int a1 = sc(a + 4) >> 3;
    int a2 = sc(a + 3) >> 3;
    p[i - s] = (byte) clip(p0 + a2);
    p[i] = (byte) clip(q0 - a1);
  }

  /**
   * Inner-edge filter: like filter2 without the p1 - q1 term, and also moves p1 and q1 by half of
   * a1, rounded.
   */
  private static void filter4(byte[] p, int i, int s) {
    int p1 = g(p[i - 2 * s]);
    int p0 = g(p[i - s]);
    int q0 = g(p[i]);
    int q1 = g(p[i + s]);
    int a = sc(3 * (q0 - p0));
    int a1 = sc(a + 4) >> 3;
    int a2 = sc(a + 3) >> 3;
    int a3 = (a1 + 1) >> 1;
    p[i - 2 * s] = (byte) clip(p1 + a3);
    p[i - s] = (byte) clip(p0 + a2);
    p[i] = (byte) clip(q0 - a1);
    p[i + s] = (byte) clip(q1 - a3);
  }

  /**
   * Macroblock-edge filter: changes three samples on each side with weights 27, 18 and 9 over 128
   * of the same clamped difference.
   */
  private static void filter6(byte[] p, int i, int s) {
    int p2 = g(p[i - 3 * s]);
    int p1 = g(p[i - 2 * s]);
    int p0 = g(p[i - s]);
    int q0 = g(p[i]);
    int q1 = g(p[i + s]);
    int q2 = g(p[i + 2 * s]);
    int a = sc(sc(p1 - q1) + 3 * (q0 - p0));
    int a1 = (27 * a + 63) >> 7;
    int a2 = (18 * a + 63) >> 7;
    int a3 = (9 * a + 63) >> 7;
    p[i - 3 * s] = (byte) clip(p2 + a3);
    p[i - 2 * s] = (byte) clip(p1 + a2);
    p[i - s] = (byte) clip(p0 + a1);
    p[i] = (byte) clip(q0 - a1);
    p[i + s] = (byte) clip(q1 - a2);
    p[i + 2 * s] = (byte) clip(q2 - a3);
  }

  /**
   * Filters size positions along one edge from pos: hs steps across the edge and vs along it, so a
   * vertical edge uses hs 1 and vs the stride. A position is skipped when 4*|p0-q0| + |p1-q1|
   * exceeds 2*thresh + 1, e.g. above 89 for thresh 44. The normal filter also needs every
   * neighbouring step within it and falls back to filter2 where a step near the edge exceeds hevT.
   */
  private static void loop(
      byte[] p, int pos, int hs, int vs, int size, int thresh, int it, int hevT, boolean mb, boolean simple) {
    int t2 = 2 * thresh + 1;
    for (int n = 0; n < size; ++n, pos += vs) {
      int p1 = g(p[pos - 2 * hs]);
      int p0 = g(p[pos - hs]);
      int q0 = g(p[pos]);
      int q1 = g(p[pos + hs]);
      if (4 * Math.abs(p0 - q0) + Math.abs(p1 - q1) > t2) {
        continue;
      }
      if (simple) {
        filter2(p, pos, hs, true);
        continue;
      }
      int p3 = g(p[pos - 4 * hs]);
      int p2 = g(p[pos - 3 * hs]);
      int q2 = g(p[pos + 2 * hs]);
      int q3 = g(p[pos + 3 * hs]);
      if (Math.abs(p3 - p2) <= it
          && Math.abs(p2 - p1) <= it
          && Math.abs(p1 - p0) <= it
          && Math.abs(q3 - q2) <= it
          && Math.abs(q2 - q1) <= it
          && Math.abs(q1 - q0) <= it) {
        if (Math.abs(p1 - p0) <= hevT && Math.abs(q1 - q0) <= hevT) {
          if (mb) {
            filter6(p, pos, hs);
          } else {
            filter4(p, pos, hs);
          }
        } else {
          filter2(p, pos, hs, true);
        }
      }
    }
  }

  /**
   * Runs in raster order, per macroblock: left edge, inner vertical edges, top edge, inner
   * horizontal edges; later steps read samples earlier ones changed, so the order matters.
   * Macroblock edges use limit + 4 and the stronger filter; the first column and row have no left
   * or top edge. The simple filter touches luma only; chroma has one inner edge, at 4.
   */
  private void filter(boolean simple, byte[] fIdx, byte[] fInner, int[] fLimit, int[] fIl, int[] fHev) {
    for (int my = 0; my < mbh; ++my) {
      for (int mx = 0; mx < mbw; ++mx) {
        int k = fIdx[my * mbw + mx];
        int limit = fLimit[k];
        if (limit == 0) {
          continue;
        }
        int il = fIl[k];
        int hev = fHev[k];
        boolean inner = fInner[my * mbw + mx] != 0;
        int yo = my * 16 * ys + mx * 16;
        int co = my * 8 * uvs + mx * 8;
        if (mx > 0) {
          loop(yp, yo, 1, ys, 16, limit + 4, il, hev, true, simple);
          if (!simple) {
            loop(up, co, 1, uvs, 8, limit + 4, il, hev, true, false);
            loop(vp, co, 1, uvs, 8, limit + 4, il, hev, true, false);
          }
        }
        if (inner) {
          for (int e = 4; e < 16; e += 4) {
            loop(yp, yo + e, 1, ys, 16, limit, il, hev, false, simple);
          }
          if (!simple) {
            loop(up, co + 4, 1, uvs, 8, limit, il, hev, false, false);
            loop(vp, co + 4, 1, uvs, 8, limit, il, hev, false, false);
          }
        }
        if (my > 0) {
          loop(yp, yo, ys, 1, 16, limit + 4, il, hev, true, simple);
          if (!simple) {
            loop(up, co, uvs, 1, 8, limit + 4, il, hev, true, false);
            loop(vp, co, uvs, 1, 8, limit + 4, il, hev, true, false);
          }
        }
        if (inner) {
          for (int e = 4; e < 16; e += 4) {
            loop(yp, yo + e * ys, ys, 1, 16, limit, il, hev, false, simple);
          }
          if (!simple) {
            loop(up, co + 4 * uvs, uvs, 1, 8, limit, il, hev, false, false);
            loop(vp, co + 4 * uvs, uvs, 1, 8, limit, il, hev, false, false);
          }
        }
      }
    }
  }

  /** Upsamples the chroma rows at {@code tRow} and {@code cRow} into {@code len}-sample lines for {@code top} and, when non-null, {@code bot}. */
  private static void upsampleLine(byte[] pl, int tRow, int cRow, int len, int[] top, int[] bot) {
    // top lies nearer tRow and bot nearer cRow; each chroma column x yields output columns 2x - 1
    // and 2x, weighting the nearest sample 9/16, the two adjacent ones 3/16 each and the far one
    // 1/16. With all four at 100: avg 408, d12 = 808 >> 3 = 101, output (101 + 100) >> 1 = 100.
    int last = (len - 1) >> 1;
    int tl = g(pl[tRow]);
    int l = g(pl[cRow]);
    // The first column has no left neighbour, so it mixes only vertically, 3:1 toward the nearer
    // row.
    top[0] = (3 * tl + l + 2) >> 2;
    if (bot != null) {
      bot[0] = (3 * l + tl + 2) >> 2;
    }
    for (int x = 1; x <= last; ++x) {
      int t = g(pl[tRow + x]);
      int u = g(pl[cRow + x]);
      int avg = tl + t + l + u + 8;
      int d12 = (avg + 2 * (t + l)) >> 3;
      int d03 = (avg + 2 * (tl + u)) >> 3;
      top[2 * x - 1] = (d12 + tl) >> 1;
      top[2 * x] = (d03 + t) >> 1;
      if (bot != null) {
        bot[2 * x - 1] = (d03 + l) >> 1;
        bot[2 * x] = (d12 + u) >> 1;
      }
      tl = t;
      l = u;
    }
    // For an even length the last column has no chroma sample to its right, so it repeats the
    // vertical-only mix.
    if ((len & 1) == 0) {
      top[len - 1] = (3 * tl + l + 2) >> 2;
      if (bot != null) {
        bot[len - 1] = (3 * l + tl + 2) >> 2;
      }
    }
  }

  /**
   * Inputs carry 6 fractional bits; anything outside 0..16383 clamps, e.g. 6400 gives 100, -5
   * gives 0 and 16384 gives 255.
   */
  private static int c8(int v) {
    return (v & ~0x3fff) == 0 ? v >> 6 : (v < 0 ? 0 : 255);
  }

  /**
   * Converts one luma row using its already upsampled chroma lines; alpha is read at the same
   * row*width + x index as the output.
   */
  private void emit(int[] out, int row, int yRow, int[] uu, int[] vv, byte[] alpha) {
    for (int x = 0; x < width; ++x) {
      int y = (g(yp[yRow + x]) * 19077) >> 8;
      int u = uu[x];
      int v = vv[x];
      int r = c8(y + ((v * 26149) >> 8) - 14234);
      int gr = c8(y - ((u * 6419) >> 8) - ((v * 13320) >> 8) + 8708);
      int b = c8(y + ((u * 33050) >> 8) - 17685);
      int a = alpha == null ? 255 : (alpha[row * width + x] & 0xff);
      out[row * width + x] = (a << 24) | (r << 16) | (gr << 8) | b;
    }
  }

  /** Converts the reconstructed planes to the final ARGB image, applying the alpha plane when present. */
  int[] toArgb(byte[] alpha) {
    int[] out = new int[width * height];
    int[] ut = new int[width];
    int[] ub = new int[width];
    int[] vt = new int[width];
    int[] vb = new int[width];
    // Row 0 is emitted alone, using chroma row 0 for both inputs; later rows come in pairs y, y +
    // 1 for odd y between chroma rows (y-1)/2 and (y+1)/2, e.g. rows 1 and 2 use chroma rows 0 and
    // 1. A final unpaired row uses its chroma row twice.
    for (int y = 0; y < height; y += (y == 0 ? 1 : 2)) {
      int bot = (y == 0) ? -1 : (y + 1 < height ? y + 1 : -1);
      int tc = y == 0 ? 0 : (y - 1) / 2;
      int cc = y == 0 ? 0 : (bot >= 0 ? (y + 1) / 2 : tc);
      boolean two = bot >= 0;
      upsampleLine(up, tc * uvs, cc * uvs, width, ut, two ? ub : null);
      upsampleLine(vp, tc * uvs, cc * uvs, width, vt, two ? vb : null);
      emit(out, y, y * ys, ut, vt, alpha);
      if (two) {
        emit(out, bot, bot * ys, ub, vb, alpha);
      }
    }
    return out;
  }
}
