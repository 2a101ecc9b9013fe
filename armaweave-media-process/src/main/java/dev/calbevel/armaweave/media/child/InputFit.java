/*
 * Converts pictures that do not already match a fixed output size, depth and colour handling into
 * a three-plane picture of that size, tone-mapping when the rule asks for it. The work is split
 * into horizontal bands run by FitBand objects: one on the calling thread and the rest on a pool,
 * all writing into output arrays allocated once. Every returned picture wraps those same arrays,
 * so each fit overwrites the previous result.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.FitRule;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class InputFit implements AutoCloseable {

  private static final int LIMITED = 1;
  private static final int H273_BT709 = 1;
  private static final int AUTO = 0;

  private final FitRule rule;
  private final int width;
  private final int height;
  private final int depth;
  private final int cw;
  private final int ch;
  private final byte[][] data;
  private final ByteBuffer[] out;
  private final int[] strides;
  private final FitBand[] bands;
  private final ExecutorService workers;
  private FitSource.Axis lumaColumns;
  private FitSource.Axis chromaColumns;

  /**
   * Uses one band per 16 rows, capped at the processor count and never fewer than one. For
   * example, 1080 rows on 8 cores gives 8 bands.
   */
  InputFit(int width, int height, int depth, int hdrToSdr) {
    this(width, height, depth, hdrToSdr,
        Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), height / 16)));
  }

  InputFit(int width, int height, int depth, int hdrToSdr, int n) {
    this.width = width;
    this.height = height;
    this.depth = depth > 8 ? depth : 8;
    this.rule = new FitRule(width, height, depth, hdrToSdr);
    int bytes = depth > 8 ? 2 : 1;
    cw = (width + 1) / 2;
    ch = (height + 1) / 2;
    strides = new int[] {width * bytes, cw * bytes, cw * bytes};
    data = new byte[][] {new byte[strides[0] * height], new byte[strides[1] * ch],
        new byte[strides[2] * ch]};
    out = new ByteBuffer[] {ByteBuffer.wrap(data[0]), ByteBuffer.wrap(data[1]),
        ByteBuffer.wrap(data[2])};
    bands = new FitBand[n];
    for (int i = 0; i < n; i++) {
      bands[i] = new FitBand(width, height, this.depth, data, strides);
    }
    // The calling thread runs band 0, so the pool needs only n - 1 threads. Daemon threads do not
    // keep the process alive.
    workers = n == 1 ? null
        : Executors.newFixedThreadPool(n - 1, r -> {
          Thread t = new Thread(r, "armaweave-input-fit");
          t.setDaemon(true);
          return t;
        });
  }

  InputFit(int width, int height, int depth) {
    this(width, height, depth, AUTO);
  }

  boolean fits(Picture p) {
    return rule.fits(p.format(), p.width(), p.height(), p.bitDepth(), p.transfer());
  }

  private boolean toneMaps(Picture p) {
    return rule.toneMaps(p.transfer());
  }

  Picture fit(Picture p) {
    return fit(p, 0f, 0f);
  }

  Picture fit(Picture p, float maxCll, float maxMastering) {
    if (fits(p)) return p;
    var s = new FitSource(p, columns(p.width(), true), columns(p.width(), false), width, height);
    FitTone tone = toneMaps(p)
        ? FitTone.of(p, s.depth, maxCll, maxMastering)
        : null;
    run(s, tone);
    // RGBA sources and tone-mapped output are tagged BT.709 limited range; otherwise the source's
    // colour tags carry over.
    boolean rgb = s.rgba || tone != null;
    return new Picture(0, depth, width, height, out, strides, p.ptsNanos(),
        p.durationNanos(), rgb ? H273_BT709 : p.primaries(),
        rgb ? H273_BT709 : p.transfer(), rgb ? H273_BT709 : p.matrix(),
        rgb ? LIMITED : p.range(), 0);
  }

  /**
   * Column axes are rebuilt only when the source width changes. Chroma uses half the width,
   * rounded up.
   */
  private FitSource.Axis columns(int sw, boolean luma) {
    if (lumaColumns == null || lumaColumns.source() != sw) {
      lumaColumns = FitSource.Axis.of(sw, width);
      chromaColumns = FitSource.Axis.of((sw + 1) / 2, cw);
    }
    return luma ? lumaColumns : chromaColumns;
  }

  /**
   * Maps output index i to a source position in 1/256 steps, aligning pixel centres and clamping
   * to the first and last sample. For i 0, from 1920 down to 960, this gives 256 - 128 = 128, half
   * a sample in.
   */
  static int position(int i, int sourceSize, int outSize) {
    long pos = ((2L * i + 1) * sourceSize * 256L) / (2L * outSize) - 128;
    return (int) Math.max(0, Math.min(pos, (long) (sourceSize - 1) * 256));
  }

  private void run(FitSource s, FitTone tone) {
    int n = bands.length;
    int pairs = ch;
    if (n == 1) {
      bands[0].run(s, tone, 0, height);
      return;
    }
    var done = new CountDownLatch(n - 1);
    Throwable[] failure = new Throwable[1];
    for (int i = 1; i < n; i++) {
      var b = bands[i];
      // Bands start on even rows so each chroma row belongs to one band. For example, 1080 rows
      // make 540 pairs, and 4 bands cover 0-270, 270-540, 540-810 and 810-1080; the last band
      // always ends at height.
      int from = 2 * (pairs * i / n);
      int to = i == n - 1 ? height : 2 * (pairs * (i + 1) / n);
      workers.execute(() -> {
        try {
          b.run(s, tone, from, to);
        } catch (Throwable t) {
          // Only one failure is kept, and it is rethrown after every band has finished.
          failure[0] = t;
        } finally {
          done.countDown();
        }
      });
    }
    try {
      bands[0].run(s, tone, 0, 2 * (pairs / n));
      // Waiting on the latch also makes the workers' writes visible to this thread.
      done.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
    if (failure[0] != null) {
      throw new IllegalStateException(failure[0]);
    }
  }

  @Override
  public void close() {
    if (workers != null) {
      // shutdownNow interrupts any band still running.
      workers.shutdownNow();
    }
  }
}
