/*
 * Counts video work across the whole server and turns byte totals into send rates. Event methods
 * add to lock-free adders and may be called from any thread. reset and rates are synchronized
 * because they share the sample stamp, the byte totals at that stamp and the last Rates. rates
 * works on a clock passed in by the caller. Its first call only records a baseline, and later
 * calls recompute rates once at least half a second has passed. Between those points, the last
 * result is returned unchanged.
 */
package com.callaza.soundstage.core.video.backend;

import com.callaza.soundstage.core.video.UploadCap;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

/**
 * Counters of the server's video work, and the rates its pictures and sound are sent at.
 *
 * <p>The counters are lock free; rates are sampled between calls.
 */
public final class ServerActivity {
  /** The server's one instance. */
  public static final ServerActivity SERVER = new ServerActivity();

  /** The least time between two samples over which a rate is measured. */
  static final long MIN_SAMPLE_NANOS = 500_000_000L;

  /** Conversions started since the last reset. */
  private final LongAdder conversions = new LongAdder();

  /** Requests passed through without conversion. */
  private final LongAdder passes = new LongAdder();

  /** Times a conversion stepped down. */
  private final LongAdder stepsDown = new LongAdder();

  /** Requests held out. */
  private final LongAdder heldOut = new LongAdder();

  /** Conversions given up. */
  private final LongAdder givenUp = new LongAdder();

  /** Runs that failed. */
  private final LongAdder failed = new LongAdder();

  /** The most conversions running at once. */
  private final AtomicInteger mostAtOnce = new AtomicInteger();

  /** Picture bytes sent. */
  private final LongAdder pictureBytes = new LongAdder();

  /** Sound bytes likewise. */
  private final LongAdder soundBytes = new LongAdder();

  /** Nanosecond stamp at the end of the last measured interval, negative before the first sample. */
  private long sampledNanos = -1;

  /** Total picture byte count at that stamp. */
  private long sampledPictureBytes;

  /** Total sound byte count at that stamp. */
  private long sampledSoundBytes;

  /** The rates from the last measured interval, as they will be reported before the next one closes. */
  private Rates rates = Rates.NONE;

  /** Counts since the start or the last reset. */
  public record Totals(long conversions, long passes, long stepsDown, long heldOut, long givenUp, long failed, int mostAtOnce) {
    public static final Totals NONE = new Totals(0, 0, 0, 0, 0, 0, 0);
  }

  /** Bytes per second of picture and sound over the last measured interval, their peaks, and the upload cap. */
  public record Rates(long pictureBytesPerSecond, long pictureBytesPeak, long soundBytesPerSecond, long soundBytesPeak, long capBytesPerSecond) {
    /**
     * Also sets the upload cap to 0 through the four-argument constructor.
     */
    public static final Rates NONE = new Rates(0, 0, 0, 0);

    public Rates(long pictureBytesPerSecond, long pictureBytesPeak, long soundBytesPerSecond, long soundBytesPeak) {
      this(pictureBytesPerSecond, pictureBytesPeak, soundBytesPerSecond, soundBytesPeak, 0);
    }
  }

  /**
   * Back to nothing: counters, samples and rates.
   */
  public synchronized void reset() {
    // Clears counters, samples and rates in one synchronized call, so a concurrent rates call
    // can't mix old samples with new totals. An increment racing with the reset may still land on
    // either side.
    conversions.reset();
    passes.reset();
    stepsDown.reset();
    heldOut.reset();
    givenUp.reset();
    failed.reset();
    mostAtOnce.set(0);
    pictureBytes.reset();
    soundBytes.reset();
    sampledNanos = -1;
    sampledPictureBytes = 0;
    sampledSoundBytes = 0;
    rates = Rates.NONE;
  }

  /** One conversion started. */
  public void conversionStarted() {
    conversions.increment();
  }

  /** One request passed through without conversion. */
  public void passStarted() {
    passes.increment();
  }

  /** One conversion stepped down. */
  public void steppedDown() {
    stepsDown.increment();
  }

  /** One request held out. */
  public void heldOut() {
    heldOut.increment();
  }

  /** One conversion given up. */
  public void gaveUp() {
    givenUp.increment();
  }

  /** One run failed. */
  public void runFailed() {
    failed.increment();
  }

  /** The conversions running now; the highest count is kept. */
  public void converting(int atOnce) {
    // Keeps the highest count seen since the last reset. Lower reports leave it as it is.
    mostAtOnce.accumulateAndGet(atOnce, Math::max);
  }

  /**
   * Picture bytes sent. Counts that aren't positive are ignored.
   */
  public void pictureSent(long bytes) {
    // Zero or negative counts are ignored, so the byte totals only grow between resets.
    if (bytes > 0) {
      pictureBytes.add(bytes);
    }
  }

  /** Sound bytes sent. */
  public void soundSent(long bytes) {
    if (bytes > 0) {
      soundBytes.add(bytes);
    }
  }

  /** The running totals. */
  public Totals totals() {
    return new Totals(conversions.sum(), passes.sum(), stepsDown.sum(), heldOut.sum(),
        givenUp.sum(), failed.sum(), mostAtOnce.get());
  }

  /**
   * The rates of the picture and sound sent, measured since the last sample. Called sooner than
   * {@link #MIN_SAMPLE_NANOS} after it, this returns the last rates. The clock is a parameter.
   */
  public synchronized Rates rates(long nowNanos) {
    long pictures = pictureBytes.sum();
    long sound = soundBytes.sum();
    // The first call after construction or reset only records a baseline and returns the current
    // rates, which are NONE.
    if (sampledNanos < 0) {
      sampledNanos = nowNanos;
      sampledPictureBytes = pictures;
      sampledSoundBytes = sound;
      return rates;
    }
    long elapsed = nowNanos - sampledNanos;
    // Too short an interval keeps the old rates and the old baseline, so the next call measures
    // over the longer span.
    if (elapsed < MIN_SAMPLE_NANOS) {
      return rates;
    }
    // Rates come from byte growth since the baseline divided by elapsed time.
    long picturesNow = perSecond(pictures - sampledPictureBytes, elapsed);
    long soundNow = perSecond(sound - sampledSoundBytes, elapsed);
    // Peaks are the highest rate measured since the last reset. The upload cap is read fresh at
    // each measurement.
    rates = new Rates(
        picturesNow, Math.max(rates.pictureBytesPeak(), picturesNow),
        soundNow, Math.max(rates.soundBytesPeak(), soundNow),
        UploadCap.SERVER.bytesPerSecond());
    // The baseline only moves when new rates were computed.
    sampledNanos = nowNanos;
    sampledPictureBytes = pictures;
    sampledSoundBytes = sound;
    return rates;
  }

  private static long perSecond(long bytes, long nanos) {
    // 1,000,000 bytes over 500,000,000 ns gives 2,000,000 bytes a second. A negative byte delta
    // counts as 0, and an interval of 0 or less gives 0.
    return nanos <= 0 ? 0 : Math.round(Math.max(0, bytes) * 1_000_000_000d / nanos);
  }
}
