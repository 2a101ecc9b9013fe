/*
 * Copies decoded picture planes into caller buffers at the caller's row strides. It also converts
 * between three-plane layouts (format 0) and luma plus one interleaved chroma plane (format 1),
 * for 8-bit samples or for 16-bit little-endian words holding 10-bit values. Chroma is half width
 * and half height, rounded up. Every access uses absolute indexes, so no buffer position changes.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.SlotLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FramePlanes {

  private FramePlanes() {}


  /**
   * bytes is the sample size. Equal strides allow one bulk copy per plane; otherwise rows are
   * copied one by one so padding past each visible row is not copied.
   */
  public static void copy(Picture p, ByteBuffer[] to, int[] toStrides, int bytes) {
    int n = SlotLayout.planeCount(p.format());
    for (int i = 0; i < n; i++) {
      int rows = SlotLayout.planeRows(p.format(), i, p.height());
      int row = rowBytes(p.format(), i, p.width()) * bytes;
      int stride = toStrides[i];
      int from = p.strides()[i];
      ByteBuffer dst = to[i];
      ByteBuffer src = p.planes()[i];
      if (stride == from) {
        // The last source row may be shorter than a full stride, so the length is capped at the
        // source capacity.
        dst.put(0, src, 0, Math.min(src.capacity(), stride * rows));
      } else {
        for (int y = 0; y < rows; y++) {
          dst.put(y * stride, src, y * from, row);
        }
      }
    }
  }

  private static int rowBytes(int format, int plane, int width) {
    if (plane == 0) {
      return width;
    }
    // Interleaved chroma holds a U and a V for each column: width 1921 gives 961 columns, so 1922
    // samples instead of 961.
    return format == 1
        ? ((width + 1) / 2) * 2
        : (width + 1) / 2;
  }


  /**
   * Three-plane 10-bit input keeps values in the low bits; the output moves them to the top bits,
   * so 1023 becomes 65472. U and V alternate every 2 bytes in the chroma plane.
   */
  public static void i010ToP010(
      Picture p, ByteBuffer yPlane, int yStride, ByteBuffer uvPlane, int uvStride) {
    int w = p.width();
    int h = p.height();
    int cw = (w + 1) / 2;
    int ch = (h + 1) / 2;
    ByteBuffer y = le(yPlane);
    ByteBuffer uv = le(uvPlane);
    ByteBuffer sy = le(p.planes()[0]);
    ByteBuffer su = le(p.planes()[1]);
    ByteBuffer sv = le(p.planes()[2]);
    for (int r = 0; r < h; r++) {
      int to = r * yStride;
      int from = r * p.strides()[0];
      for (int x = 0; x < w; x++) {
        y.putShort(to + 2 * x, (short) (sy.getShort(from + 2 * x) << 6));
      }
    }
    for (int r = 0; r < ch; r++) {
      int to = r * uvStride;
      int fu = r * p.strides()[1];
      int fv = r * p.strides()[2];
      for (int x = 0; x < cw; x++) {
        uv.putShort(to + 4 * x, (short) (su.getShort(fu + 2 * x) << 6));
        uv.putShort(to + 4 * x + 2, (short) (sv.getShort(fv + 2 * x) << 6));
      }
    }
  }

  public static void i420ToNv12(
      Picture p, ByteBuffer yPlane, int yStride, ByteBuffer uvPlane, int uvStride) {
    int w = p.width();
    int h = p.height();
    int cw = (w + 1) / 2;
    int ch = (h + 1) / 2;
    ByteBuffer sy = p.planes()[0];
    ByteBuffer su = p.planes()[1];
    ByteBuffer sv = p.planes()[2];
    for (int r = 0; r < h; r++) yPlane.put(r * yStride, sy, r * p.strides()[0], w);
    for (int r = 0; r < ch; r++) {
      int to = r * uvStride;
      int fu = r * p.strides()[1];
      int fv = r * p.strides()[2];
      for (int x = 0; x < cw; x++) {
        uvPlane.put(to + 2 * x, su.get(fu + x));
        uvPlane.put(to + 2 * x + 1, sv.get(fv + x));
      }
    }
  }


  /**
   * Reverse direction: luma is copied raw and chroma is split into two planes. For 2-byte samples
   * every value is shifted back down by 6.
   */
  public static void toPlanar(Picture p, ByteBuffer[] to, int[] toStrides, int bytes) {
    if (p.format() == SlotLayout.I420) {
      copy(p, to, toStrides, bytes);
      return;
    }
    int w = p.width();
    int h = p.height();
    int cw = (w + 1) / 2;
    int ch = (h + 1) / 2;
    ByteBuffer y = to[0];
    ByteBuffer src = p.planes()[0];
    for (int r = 0; r < h; r++) y.put(r * toStrides[0], src, r * p.strides()[0], w * bytes);
    ByteBuffer u = le(to[1]);
    ByteBuffer v = le(to[2]);
    ByteBuffer uv = le(p.planes()[1]);
    for (int r = 0; r < ch; r++) {
      int from = r * p.strides()[1];
      int tu = r * toStrides[1];
      int tv = r * toStrides[2];
      for (int x = 0; x < cw; x++) {
        if (bytes == 1) {
          u.put(tu + x, uv.get(from + 2 * x));
          v.put(tv + x, uv.get(from + 2 * x + 1));
        } else {
          // Masking to 16 bits before the unsigned shift avoids sign extension, so 65472 gives
          // back 1023.
          u.putShort(tu + 2 * x, (short) ((uv.getShort(from + 4 * x) & 0xFFFF) >>> 6));
          v.putShort(tv + 2 * x, (short) ((uv.getShort(from + 4 * x + 2) & 0xFFFF) >>> 6));
        }
      }
    }
    // The luma shift works on the copy already in the destination, so it must follow the row copy
    // above.
    if (bytes == 2) shiftLuma(le(y), toStrides[0], w, h);
  }

  /** MSB-aligned → LSB-aligned 10-bit luma, in place. */
  private static void shiftLuma(ByteBuffer y, int stride, int w, int h) {
    for (int r = 0; r < h; r++)
      for (int x = 0; x < w; x++) {
        y.putShort(r * stride + 2 * x, (short) ((y.getShort(r * stride + 2 * x) & 0xFFFF) >>> 6));
      }
  }

  /**
   * The duplicate shares content but has its own byte order, so the caller's buffer keeps its
   * order.
   */
  private static ByteBuffer le(ByteBuffer b) {
    return b.duplicate().order(ByteOrder.LITTLE_ENDIAN);
  }
}
