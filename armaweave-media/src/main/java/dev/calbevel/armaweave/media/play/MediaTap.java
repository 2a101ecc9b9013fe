/*
 * Sits between an element's audio sink and a listener: write converts little-endian F32 or 16-bit
 * PCM into a ring of float frames, and read takes frames back out, interpolating linearly between
 * neighbouring frames at the ratio of the two rates. The ring has one writer and one reader,
 * coordinated only by the volatile counters wrote and read. open and flush replace the ring whole,
 * which also releases a writer waiting on the old ring. start and pause gate only reads, so a
 * writer keeps filling a paused tap until it is full and then waits. close marks the tap and runs
 * the removal action it was built with.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.media.AudioData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.LockSupport;

/**
 * A tap on one media element's decoded audio: the element's sink writes its PCM here, and a listener reads it back
 * resampled to its own rate. The tap holds up to half a second of audio; the writer waits while it is full.
 */
public final class MediaTap {

  // How much audio the ring holds: half a second.
  private static final long CAPACITY_NANOS = 500_000_000L;

  // A single-writer, single-reader ring of interleaved float frames; wrote and read count frames since the ring was made.
  private static final class Ring {

    final int rate;
    final int channels;
    final int capacity;
    final float[] data;
    /**
     * Both counters only grow; a frame's slot is its count modulo capacity.
     */
    volatile long wrote;
    volatile long read;

    Ring(int rate, int channels) {
      this.rate = rate;
      this.channels = channels;
      // For example 48000 Hz gives 24000 + 2 = 24002 slots, of which write fills at most capacity
      // - 1 before waiting.
      this.capacity = (int) (rate * CAPACITY_NANOS / 1_000_000_000L) + 2;
      this.data = new float[capacity * channels];
    }
  }

  private final Runnable onClose;
  // replaced whole on open and flush
  private volatile Ring ring;
  private volatile boolean running;
  private volatile boolean closed;
  private volatile float gain = 1;
  // the resampling position between the frame at read and the next one, carried across reads
  private double frac;

  MediaTap(Runnable onClose) {
    this.onClose = onClose;
  }

  // Starts an empty ring for the given format.
  void open(int sampleRate, int channels) {
    // Rate and channels are held at 1 or more, so capacity and the divisions by rate stay
    // positive.
    ring = new Ring(Math.max(1, sampleRate), Math.max(1, channels));
    frac = 0;
  }

  // Reads yield audio only while running.
  void start() {
    running = true;
  }

  void pause() {
    running = false;
  }

  // The gain applied on read.
  void gain(float g) {
    gain = g;
  }

  // Drops the buffered audio, keeping the format.
  void flush() {
    var r = ring;
    if (r != null) {
      open(r.rate, r.channels);
    }
  }

  // Closes the tap and removes it from its element.
  public void close() {
    closed = true;
    onClose.run();
  }

  boolean closed() {
    return closed;
  }

  // The ring's channel count; 0 before it is opened.
  public int channels() {
    var r = ring;
    return r == null ? 0 : r.channels;
  }

  // How much audio has been read from the current ring.
  long playedNanos() {
    var r = ring;
    // For example 24000 frames read at 48000 Hz gives 500,000,000 ns; it starts from 0 again after
    // flush.
    return r == null ? 0 : r.read * 1_000_000_000L / r.rate;
  }

  // How much audio is written but not yet read.
  long bufferedNanos() {
    var r = ring;
    return r == null ? 0 : Math.max(0, r.wrote - r.read) * 1_000_000_000L / r.rate;
  }

  // Converts the PCM to floats frame by frame, dropping channels the ring does not keep. Waits while the ring is full and
  // gives up when the tap closes or the ring is replaced.
  void write(AudioData d) {
    var r = ring;
    if (r == null || closed) return;
    int frames = d.frames();
    // Channels beyond the ring's count are still read from the buffer, to keep its position, but
    // are not stored.
    int ch = Math.min(r.channels, Math.max(1, d.channels()));
    var b = ByteBuffer.wrap(d.pcm()).order(ByteOrder.LITTLE_ENDIAN);
    boolean f32 = d.format() == AudioData.Format.F32;
    int src = Math.max(1, d.channels());
    for (int f = 0; f < frames; f++) {
      // Waits in steps of 1 ms; if the tap closes or the ring is replaced while waiting, the rest
      // of the data is dropped.
      while (r.wrote - r.read >= r.capacity - 1) {
        if (closed || ring != r) return;
        LockSupport.parkNanos(1_000_000);
      }
      int at = (int) (r.wrote % r.capacity) * r.channels;
      for (int c = 0; c < src; c++) {
        // 16-bit samples are scaled by 1/32768 into [-1, 1).
        float v = f32 ? b.getFloat() : b.getShort() / 32768f;
        if (c < ch) r.data[at + c] = v;
      }
      // Counted only after the frame's samples are stored, so the reader never takes a
      // half-written frame.
      r.wrote++;
    }
  }

  /**
   * Reads up to {@code frames} frames per channel into {@code out}, linearly resampled to {@code outRate} and scaled by
   * the gain. Returns the number of frames read: 0 while not running, closed or not yet opened.
   */
  public int read(float[][] out, int frames, int outRate) {
    var r = ring;
    if (r == null || !running || closed) return 0;
    // Source frames advanced per output frame; for example 44100 to 48000 gives 0.91875.
    double step = (double) r.rate / outRate;
    double g = gain;
    long pos = r.read;
    double f = frac;
    int n = 0;
    int cap = r.capacity;
    int chs = Math.min(r.channels, out.length);
    // Needs at least one unread frame; it may return fewer than asked for, and out's extra
    // channels are left untouched.
    while (n < frames && r.wrote - pos >= 1) {
      int a = (int) (pos % cap) * r.channels;
      // With only one unread frame left it pairs that frame with itself, holding its value rather
      // than reading past wrote.
      int b = (int) (((r.wrote - pos >= 2 ? pos + 1 : pos) % cap)) * r.channels;
      for (int c = 0; c < chs; c++) {
        out[c][n] = (float) ((r.data[a + c] + (r.data[b + c] - r.data[a + c]) * f) * g);
      }
      n++;
      f += step;
      // The whole part of the position moves pos forward and the fraction carries into the next
      // output frame and the next call.
      long whole = (long) f;
      pos += whole;
      f -= whole;
    }
    frac = f;
    // Published last, so the writer sees the freed space only after all the frames of this call
    // are out.
    r.read = pos;
    return n;
  }
}
