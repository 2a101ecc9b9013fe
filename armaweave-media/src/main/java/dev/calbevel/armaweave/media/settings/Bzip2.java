/*
 * Decodes bzip2 data into raw bytes through a one-shot instance that owns the input and output
 * buffers and the bit-reader state. decode builds it and calls streams(), which runs stream() once
 * per concatenated stream. stream() reads the header and calls block() for each block. block()
 * reads the symbol map, selectors and Huffman tables, fills tt through symbols(), then hands it to
 * unbwt(). unbwt() inverts the transform, undoes the last run-length step and emits bytes while
 * computing the block CRC. All reads pass through bits(), which refills from more(); all writes
 * pass through emit(), and flush() must follow the last stream.
 */
package dev.calbevel.armaweave.media.settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * bzip2 decompression in plain Java.
 *
 * <p>Reads every block size, chained blocks and several concatenated
 * streams, and checks each block's CRC and each stream's combined CRC.
 * Randomised blocks are refused with an {@link IOException}.</p>
 */
public final class Bzip2 {

  // Block and end-of-stream markers: the BCD digits of pi and sqrt(pi).
  private static final long BLOCK_MAGIC = 0x314159265359L;  // pi
  private static final long END_MAGIC = 0x177245385090L;    // sqrt (pi)

  /**
   * Each block may have up to six Huffman tables; every group of 50 symbols is decoded with the
   * one table its selector picks, and no code may be longer than 20 bits.
   */
  private static final int MAX_GROUPS = 6;
  private static final int GROUP_SIZE = 50;
  private static final int MAX_CODE_LEN = 20;

  /**
   * Runs are written in bijective base two: RUN_A adds runBit, RUN_B adds twice runBit, and runBit
   * doubles after each run symbol.
   */
  private static final int RUN_A = 0;
  private static final int RUN_B = 1;

  // CRC-32 table for the non-reflected, most-significant-bit-first
  // polynomial that bzip2 uses.
  private static final int[] CRC_TABLE = new int[256];

  static {
    for (int i = 0; i < 256; i++) {
      int c = i << 24;
      for (int k = 0; k < 8; k++) {
        // The polynomial is applied whenever the top bit shifts out, so entry i is the remainder
        // for byte i placed in the top eight bits.
        c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04C11DB7 : c << 1;
      }
      CRC_TABLE[i] = c;
    }
  }

  private final InputStream in;
  private final OutputStream out;

  private final byte[] inBuf = new byte[65536];
  private final byte[] outBuf = new byte[65536];

  /**
   * inPos to inLen is the unread slice of inBuf; outLen counts bytes waiting in outBuf.
   */
  private int inPos, inLen;
  private int outLen;

  /**
   * bits holds the current input byte and nbits how many of its low bits are still unread; they
   * are consumed from the top down.
   */
  private int bits, nbits;

  private Bzip2(InputStream in, OutputStream out) {
    this.in = in;
    this.out = out;
  }

  /** Decompresses the bzip2 data held in a byte array. */
  public static byte[] decode(byte[] compressed) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    decode(new ByteArrayInputStream(compressed), out);
    return out.toByteArray();
  }

  /** Decompresses a bzip2 stream into a binary one. */
  public static void decode(InputStream in, OutputStream out) throws IOException {
    Bzip2 d = new Bzip2(in, out);
    d.streams();
    // Without this flush, the last bytes, up to a full buffer, would stay in outBuf.
    d.flush();
  }

  // ---------------------------------------------------------------------
  // Streams.

  private void streams() throws IOException {
    do {
      stream();
      nbits = 0; // a stream ends on a byte boundary; its padding bits are
                 // discarded before the next one starts.
    } while (more());
  }

  /**
   * Answers whether any input remains, refilling inBuf only when it is used up; a read of -1 is
   * clamped to 0 so inLen never goes negative.
   */
  private boolean more() throws IOException {
    if (inPos < inLen) {
      return true;
    }
    inLen = Math.max(0, in.read(inBuf));
    inPos = 0;
    return inLen > 0;
  }

  private void flush() throws IOException {
    out.write(outBuf, 0, outLen);
    outLen = 0;
  }

  private void stream() throws IOException {
    if (bits(8) != 'B' || bits(8) != 'Z' || bits(8) != 'h') {
      throw new IOException("not bzip2: no BZh header");
    }

    // The digit after the header gives the block size in units of 100000, so level 9 sizes tt to
    // 900000 entries.
    int level = bits(8) - '0';
    if (level < 1 || level > 9) {
      throw new IOException("not bzip2: bad block size");
    }

    // One block's symbols, later also holding the links of the inverse
    // Burrows-Wheeler transform.
    int[] tt = new int[level * 100000];

    int combined = 0;
    for (;;) {
      // Two 24-bit reads are needed because bits returns an int; the 48-bit marker is assembled in
      // a long.
      long magic = ((long) bits(24)) << 24 | bits(24);

      // After the end marker these 32 bits are the stream CRC; after a block marker they are that
      // block's CRC.
      int crc = bits(32);

      if (magic == END_MAGIC) {
        if (crc != combined) {
          throw new IOException("bzip2 stream CRC mismatch");
        }
        return;
      }

      if (magic != BLOCK_MAGIC) {
        throw new IOException("bzip2 block header expected");
      }

      int got = block(tt);
      if (got != crc) {
        throw new IOException("bzip2 block CRC mismatch");
      }

      // The stream CRC rotates left by one bit before each block CRC is XORed in, so the order of
      // the blocks changes the result.
      combined = (combined << 1 | combined >>> 31) ^ got;
    }
  }

  private int block(int[] tt) throws IOException {
    if (bits(1) != 0) {
      throw new IOException("randomised bzip2 blocks are not supported");
    }

    // origPtr names the row of the sorted rotations that holds the original data; unbwt starts its
    // walk there.
    int origPtr = bits(24);

    byte[] seqToUnseq = new byte[256];
    int inUse = symbolMap(seqToUnseq);
    // For example, with 3 bytes in use alpha is 5: RUN_A, RUN_B, symbols 2 and 3 for move-to-front
    // positions 1 and 2, and 4 for end of block.
    int alpha = inUse + 2; // the two run symbols and end of block replace position 0

    int groups = bits(3);
    int selectors = bits(15);
    if (groups < 2 || groups > MAX_GROUPS || selectors < 1) {
      throw new IOException("bad bzip2 table counts");
    }

    byte[] selector = selectors(groups, selectors);
    Huffman[] tables = new Huffman[groups];
    for (int t = 0; t < groups; t++) {
      tables[t] = codingTable(alpha);
    }

    int n = symbols(tt, tables, selector, seqToUnseq, inUse);

    // The origin pointer must lie inside the block; an empty block needs zero.
    if (origPtr >= n && n > 0 || n == 0 && origPtr != 0) {
      throw new IOException("bad bzip2 origin pointer");
    }

    // An empty block emits nothing, and its CRC is taken as 0 without calling unbwt.
    return n == 0 ? 0 : unbwt(tt, n, origPtr);
  }

  // ---------------------------------------------------------------------
  // Block fields.

  private int symbolMap(byte[] seqToUnseq) throws IOException {
    // The 16-bit field flags which ranges of 16 byte values occur, top bit first, and each flagged
    // range brings its own 16-bit mask. For example, 0x8000 then 0x0003 maps bytes 14 and 15 to
    // sequence numbers 0 and 1.
    int used16 = bits(16);

    int n = 0;
    for (int i = 0; i < 16; i++) {
      if ((used16 & (0x8000 >> i)) != 0) {
        int used = bits(16);
        for (int j = 0; j < 16; j++) {
          if ((used & (0x8000 >> j)) != 0) {
            seqToUnseq[n++] = (byte) (i * 16 + j);
          }
        }
      }
    }
    if (n == 0) {
      throw new IOException("bzip2 block uses no symbols");
    }
    return n;
  }

  /**
   * Each selector is a unary count of 1 bits ended by a 0, naming a position in a move-to-front
   * list of table numbers. For example, list [0,1,2] and bits 1,1,0 give table 2 and leave the
   * list as [2,0,1].
   */
  private byte[] selectors(int groups, int count) throws IOException {
    byte[] mtf = new byte[groups];
    for (int i = 0; i < groups; i++) {
      mtf[i] = (byte) i;
    }

    byte[] out = new byte[count];
    for (int i = 0; i < count; i++) {
      int j = 0;
      while (bits(1) == 1) {
        if (++j >= groups) {
          throw new IOException("bad bzip2 selector");
        }
      }

      byte v = mtf[j];
      System.arraycopy(mtf, 0, mtf, 1, j);
      mtf[0] = v;

      out[i] = v;
    }
    return out;
  }

  private Huffman codingTable(int alpha) throws IOException {
    int[] len = new int[alpha];

    // Lengths are delta-coded: a 5-bit start, then bit pairs 1,0 add one and 1,1 subtract one
    // until a 0 ends that symbol, and each length carries over to the next symbol. The range check
    // runs before every bit, so no stored length leaves 1 to 20.
    int cur = bits(5);
    for (int i = 0; i < alpha; ) {
      for (;;) {
        if (cur < 1 || cur > MAX_CODE_LEN) {
          throw new IOException("bad bzip2 code length");
        }
        if (bits(1) == 0) {
          break;
        }
        cur += bits(1) == 0 ? 1 : -1;
      }
      len[i++] = cur;
    }
    return new Huffman(len);
  }

  private int symbols(int[] tt, Huffman[] tables, byte[] selector, byte[] seqToUnseq, int inUse)
      throws IOException {
    int eob = inUse + 1;

    int n = 0;
    int run = 0, runBit = 1;

    int group = 0, left = 0;
    Huffman h = null;

    // Move-to-front list of symbol positions.
    byte[] mtf = new byte[256];
    for (int i = 0; i < 256; i++) {
      mtf[i] = (byte) i;
    }

    for (;;) {
      // Every 50 symbols the next selector chooses the table, and running out of selectors is an
      // error.
      if (left == 0) {
        if (group >= selector.length) {
          throw new IOException("bzip2 ran out of selectors");
        }
        h = tables[selector[group++]];
        left = GROUP_SIZE;
      }
      left--;

      int sym = h.next(this);

      // A run is only stored once a non-run symbol arrives. For example, RUN_B then RUN_A gives 2
      // and then 2 + 2 = 4.
      if (sym == RUN_A || sym == RUN_B) {
        run = run + (runBit << sym);
        runBit <<= 1;
        // A lying run length must fail fast, not grow memory.
        if (run > tt.length) {
          throw new IOException("bzip2 run is longer than its block");
        }
        continue;
      }

      // A finished run repeats the byte at the front of the move-to-front list, which run symbols
      // never move.
      if (run > 0) {
        int b = seqToUnseq[mtf[0] & 0xFF] & 0xFF;
        if (n + run > tt.length) {
          throw new IOException("bzip2 block is longer than declared");
        }
        while (run-- > 0) {
          tt[n++] = b;
        }
        run = 0;
        runBit = 1;
      }

      if (sym == eob) {
        return n;
      }

      if (n >= tt.length) {
        throw new IOException("bzip2 block is longer than declared");
      }
      // Symbol s stands for move-to-front position s - 1, because position 0 is only ever written
      // as runs; that entry moves to the front and its mapped byte is stored.
      int at = sym - 1;
      byte v = mtf[at];
      System.arraycopy(mtf, 0, mtf, 1, at);
      mtf[0] = v;
      int b = seqToUnseq[v & 0xFF] & 0xFF;
      tt[n++] = b;
    }
  }

  // ---------------------------------------------------------------------
  // The Burrows-Wheeler inversion and the final run-length step.

  private int unbwt(int[] tt, int n, int origPtr) throws IOException {
    // Count each symbol, then turn the counts into the start of each
    // symbol's region in the first column of the sorted table.
    int[] start = new int[256];
    for (int k = 0; k < n; k++) {
      start[tt[k] & 0xFF]++;
    }

    // Exclusive prefix sum: for example, counts of 2 for byte a and 1 for byte b give start 0 for
    // a and 2 for b.
    int sum = 0;
    for (int i = 0; i < 256; i++) {
      int c = start[i];
      start[i] = sum;
      sum += c;
    }

    // Link each position to its successor: the pointer goes in the high
    // bits, the symbol stays in the low 8.
    for (int k = 0; k < n; k++) {
      int i = tt[k] & 0xFF;
      // The OR leaves each entry's low 8 symbol bits intact, so later reads of tt[k] & 0xFF still
      // see the symbol. With n at most 900000, k << 8 stays below 2^31.
      tt[start[i]++] |= k << 8;
    }

    // The CRC starts at all ones and is inverted on return.
    int crc = 0xFFFFFFFF;

    int at = tt[origPtr] >>> 8;
    int same = 0;
    int prev = -1;

    // After four equal bytes the next symbol is a count of further repeats.
    for (int k = 0; k < n; k++) {
      int e = tt[at];
      int b = e & 0xFF;
      at = e >>> 8;

      // After four equal bytes, the decoded value is a repeat count from 0 to 255. For example, x
      // x x x then 2 emits six x. prev is reset so that the next byte starts a fresh count.
      if (same == 4) {
        for (int r = 0; r < b; r++) {
          crc = emit(crc, prev);
        }
        same = 0;
        prev = -1;
        continue;
      }

      same = b == prev ? same + 1 : 1;
      prev = b;
      crc = emit(crc, b);
    }

    return ~crc;
  }

  /**
   * Flushes only when outBuf is full, then appends the byte and advances the CRC by one byte, most
   * significant bit first.
   */
  private int emit(int crc, int b) throws IOException {
    if (outLen == outBuf.length) {
      flush();
    }
    outBuf[outLen++] = (byte) b;

    return (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ b) & 0xFF];
  }

  // ---------------------------------------------------------------------
  // Bits, most significant first, out of the input buffer.

  private int bits(int n) throws IOException {
    // Reads n bits, up to 32, across byte boundaries. For example, with 3 bits left and n = 5,
    // those 3 bits come first, followed by the top 2 bits of the next byte. Input that ends
    // partway through a read is an error.
    long v = 0;
    for (int need = n; need > 0; ) {
      if (nbits == 0) {
        if (!more()) {
          throw new IOException("bzip2 data ends too soon");
        }
        bits = inBuf[inPos++] & 0xFF;
        nbits = 8;
      }
      int take = Math.min(need, nbits);
      v = v << take | ((bits >> (nbits - take)) & ((1 << take) - 1));
      nbits -= take;
      need -= take;
    }
    return (int) v;
  }

  // ---------------------------------------------------------------------
  // Canonical Huffman, decoded symbol by symbol.

  private static final class Huffman {

    /**
     * Both tables are indexed by code length: limit[l] is the largest code of length l, and
     * base[l] turns a code of that length into an index in perm.
     */
    private final int[] limit = new int[MAX_CODE_LEN + 2];
    private final int[] base = new int[MAX_CODE_LEN + 2];
    /**
     * perm lists symbols ordered by code length and, within a length, by symbol number, which is
     * the canonical order.
     */
    private final int[] perm;

    private final int min, max;

    Huffman(int[] len) {
      int lo = MAX_CODE_LEN, hi = 0;
      for (int l : len) {
        lo = Math.min(lo, l);
        hi = Math.max(hi, l);
      }
      min = lo;
      max = hi;

      perm = new int[len.length];
      int p = 0;
      for (int l = lo; l <= hi; l++) {
        for (int s = 0; s < len.length; s++) {
          if (len[s] == l) {
            perm[p++] = s;
          }
        }
      }

      int[] count = new int[MAX_CODE_LEN + 2];
      for (int l : len) {
        count[l]++;
      }

      int code = 0, index = 0;
      for (int l = lo; l <= hi; l++) {
        // Codes of one length are consecutive, and the next length starts at twice the following
        // code. For example, lengths {1,2,2} give limit[1] = 0, then base[2] = 1 - 2 = -1 and
        // limit[2] = 3, so code 3 maps to perm[2].
        base[l] = index - code;
        code += count[l];
        index += count[l];
        limit[l] = code - 1;
        code <<= 1;
      }
    }

    /**
     * Starts with min bits and adds one bit at a time while the code is above that length's limit;
     * with the table above, bits 1,1 stop at length 2 with code 3.
     */
    int next(Bzip2 d) throws IOException {
      int l = min;
      int code = d.bits(l);

      // Lengthen the code a bit at a time until it falls under a limit.
      while (code > limit[l]) {
        l++;
        if (l > max) {
          throw new IOException("bad bzip2 Huffman code");
        }
        code = code << 1 | d.bits(1);
      }
      return perm[base[l] + code];
    }
  }
}
