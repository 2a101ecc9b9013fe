/*
 * Rewrites AVC or HEVC samples, whose units carry a length prefix, into a start-code stream. The
 * parameter sets come from the avcC or hvcC record and are inserted wherever a chunk lacks its
 * own. of parses the record once, convert is then called for each chunk, and reset makes the next
 * chunk start with the parameter sets again.
 */
package dev.calbevel.armaweave.media.child;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class LengthPrefixed {

  private static final byte[] START = {0, 0, 0, 1};

  private final boolean hevc;
  private final int lengthSize;
  private final byte[] params;
  private boolean first = true;

  private LengthPrefixed(boolean hevc, int lengthSize, byte[] params) {
    this.hevc = hevc;
    this.lengthSize = lengthSize;
    this.params = params;
  }

  /**
   * Returns null for other codecs or for an empty record, and throws when the record cannot be
   * parsed.
   */
  public static LengthPrefixed of(String codec, byte[] record) throws IOException {
    boolean hevc = codec.equals("HEVC");
    if (!hevc && !codec.equals("AVC")) {
      return null;
    }
    if (record == null || record.length == 0) {
      return null;
    }
    var sets = new ByteArrayOutputStream();
    int size = hevc ? readHvcc(record, sets) : readAvcc(record, sets);
    if (size < 0) {
      throw new IOException("the " + (hevc ? "hvcC" : "avcC") + " record is not usable");
    }
    return new LengthPrefixed(hevc, size, sets.toByteArray());
  }

  /**
   * AVC and HEVC records are consumed by this class, so only other codecs pass theirs on.
   */
  public static byte[] nativeRecord(String codec, byte[] record) {
    return (codec.equals("AVC") || codec.equals("HEVC")) ? null : record;
  }

  public int capacity(int length) {
    return length * 2 + params.length + 16;
  }

  public void reset() {
    first = true;
  }

  /**
   * A first pass looks for an SPS. If there is none, the parameter sets go at the very start of
   * the first chunk after reset, and otherwise before the first random-access unit, at most once
   * per call. Each length prefix becomes a 4-byte start code, and the return value is the byte
   * count written from index 0.
   */
  public int convert(byte[] src, int length, ByteBuffer dst) throws IOException {
    boolean sets = false;
    for (int i = 0; i < length; ) {
      int n = unitLength(src, i, length);
      // The index first steps past the prefix so the unit's header byte is tested.
      sets |= isSps(src[i += lengthSize]);
      i += n;
    }
    boolean pending = params.length > 0 && !sets;
    int out = 0;
    if (pending && first) {
      out = writeParams(dst, out);
      pending = false;
    }
    first = false;
    for (int i = 0; i < length; ) {
      int n = unitLength(src, i, length);
      i += lengthSize;
      if (pending && isRandomAccess(src[i])) {
        out = writeParams(dst, out);
        pending = false;
      }
      dst.put(out, START);
      dst.put(out + START.length, src, i, n);
      out += START.length + n;
      i += n;
    }
    return out;
  }

  private int writeParams(ByteBuffer dst, int out) {
    dst.put(out, params);
    return out + params.length;
  }

  private int unitLength(byte[] src, int at, int length) throws IOException {
    if (at + lengthSize > length) {
      throw new IOException("a chunk is cut short");
    }
    int n = 0;
    // The length is big-endian: lengthSize 4 with bytes 00 00 01 2C gives 300. A set top bit makes
    // it negative, and it is then rejected.
    for (int k = 0; k < lengthSize; k++) n = (n << 8) | (src[at + k] & 0xFF);
    if (n <= 0 || n > length - at - lengthSize) {
      throw new IOException("a chunk is not a well-formed sequence of NAL units");
    }
    return n;
  }

  private boolean isSps(byte header) {
    return hevc ? ((header >> 1) & 0x3F) == 33 : (header & 0x1F) == 7;
  }

  private boolean isRandomAccess(byte header) {
    if (!hevc) return (header & 0x1F) == 5;
    int type = (header >> 1) & 0x3F;
    return type >= 16 && type <= 23;
  }

  /**
   * Takes the prefix size from the low two bits of byte 4, then the SPS count from byte 5 and a
   * full PPS count byte, copying every set.
   */
  private static int readAvcc(byte[] x, ByteArrayOutputStream out) {
    if (x.length < 7) return -1;
    int at = 5;
    for (int pass = 0; pass < 2; pass++) {
      if (at >= x.length) return -1;
      int count = pass == 0 ? x[at++] & 0x1F : x[at++] & 0xFF;
      for (int k = 0; k < count; k++) {
        at = set(x, at, out, true);
        if (at < 0) return -1;
      }
    }
    return (x[4] & 3) + 1;
  }

  /**
   * Keeps VPS, SPS and PPS arrays (types 32 to 34). Other arrays are still stepped past so later
   * arrays stay aligned.
   */
  private static int readHvcc(byte[] x, ByteArrayOutputStream out) {
    if (x.length < 23) return -1;
    int at = 23;
    for (int arrays = x[22] & 0xFF; arrays > 0; arrays--) {
      if (at + 3 > x.length) return -1;
      int type = x[at] & 0x3F;
      int count = ((x[at + 1] & 0xFF) << 8) | (x[at + 2] & 0xFF);
      at += 3;
      boolean keep = type >= 32 && type <= 34;
      for (int k = 0; k < count; k++) {
        at = set(x, at, out, keep);
        if (at < 0) return -1;
      }
    }
    return (x[21] & 3) + 1;
  }

  /**
   * Each set starts with a 16-bit length; a zero length or one running past the end gives -1.
   */
  private static int set(byte[] x, int at, ByteArrayOutputStream out, boolean keep) {
    if (at + 2 > x.length) return -1;
    int len = ((x[at] & 0xFF) << 8) | (x[at + 1] & 0xFF);
    at += 2;
    if (len == 0 || at + len > x.length) return -1;
    if (keep) {
      out.write(START, 0, START.length);
      out.write(x, at, len);
    }
    return at + len;
  }
}
