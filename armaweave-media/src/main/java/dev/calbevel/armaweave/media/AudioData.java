/*
 * Holds one immutable block of decoded interleaved PCM audio with its format, rate, channel count
 * and start time. Instances are created only through the nested Builder, which applies no value
 * checks. The frame count and duration are worked out from the byte length on each call, so they
 * always agree with the bytes held. The PCM array is kept as passed, so a builder made by
 * toBuilder, and any AudioData built from it, share the same array with this one.
 */
package dev.calbevel.armaweave.media;

import java.util.Arrays;
import java.util.Objects;

/**
 * A block of decoded interleaved PCM audio: {@link #frames()} sample frames of
 * {@link #channels()} channels at {@link #sampleRate()} Hz, the {@link #pcm()}
 * bytes laid out per {@link #format()}.
 */
public final class AudioData {

  /** The bytes per sample of a {@link #format()}. */
  public enum Format {
    /**
     * Each constant fixes the number of bytes one sample of one channel takes, and frames()
     * divides by that number.
     */
    S16(2), F32(4);

    private final int bytes;

    Format(final int bytes) {
      this.bytes = bytes;
    }

    public int bytesPerSample() {
      return bytes;
    }
  }

  private final Format format;
  private final byte[] pcm;
  private final int sampleRate;
  private final int channels;
  private final long ptsNanos;

  private AudioData(
      final Format format,
      final byte[] pcm,
      final int sampleRate,
      final int channels,
      final long ptsNanos) {
    this.format = format;
    this.pcm = pcm;
    this.sampleRate = sampleRate;
    this.channels = channels;
    this.ptsNanos = ptsNanos;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder toBuilder() {
    final var b = new Builder();
    b.format = format;
    b.pcm = pcm;
    b.sampleRate = sampleRate;
    b.channels = channels;
    b.ptsNanos = ptsNanos;
    return b;
  }

  /** The bytes per sample. */
  public Format format() {
    return format;
  }

  /** The interleaved PCM bytes. */
  public byte[] pcm() {
    return pcm;
  }

  /** The sample rate, in Hz. */
  public int sampleRate() {
    return sampleRate;
  }

  /** The channel count. */
  public int channels() {
    return channels;
  }

  /** The presentation time in nanoseconds of the first frame. */
  public long ptsNanos() {
    return ptsNanos;
  }

  /** The number of sample frames: one per channel. */
  public int frames() {
    // Divides the byte length by the bytes in one frame, and a channel count of zero or less
    // counts as one. For example, 4000 bytes of S16 stereo give 4000 / (2 * 2) = 1000 frames, and
    // any trailing partial frame is dropped. A null format or pcm, which are the builder defaults,
    // throws NullPointerException here.
    return pcm.length / (format.bytes * Math.max(1, channels));
  }

  /** The playback duration the frames carry, in nanoseconds. */
  public long durationNanos() {
    // Multiplies in long before dividing, so even the largest int frame count stays in range, and
    // the result is truncated: 1000 frames at 48000 Hz give 1,000,000,000,000 / 48000 = 20,833,333
    // ns. A sample rate of zero or less divides by one.
    return frames() * 1_000_000_000L / Math.max(1, sampleRate);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof final AudioData x

        && (Objects.equals(this.format, x.format)
            && Arrays.equals(this.pcm, x.pcm)
            && this.sampleRate == x.sampleRate
            && this.channels == x.channels
            && this.ptsNanos == x.ptsNanos);
  }

  @Override
  public int hashCode() {
    var h = 1;
    h = 31 * h + Objects.hashCode(this.format);
    h = 31 * h + Arrays.hashCode(this.pcm);
    h = 31 * h + Integer.hashCode(this.sampleRate);
    h = 31 * h + Integer.hashCode(this.channels);
    h = 31 * h + Long.hashCode(this.ptsNanos);
    return h;
  }

  @Override
  public String toString() {
    return "AudioData[" //
        + "format=" + this.format + ", " //
        + "pcm=" + this.pcm + ", " //
        + "sampleRate=" + this.sampleRate + ", " //
        + "channels=" + this.channels + ", " //
        + "ptsNanos=" + this.ptsNanos + ']';
  }

  public static final class Builder {
    /**
     * The defaults are null and zero, and build() passes them on unchecked, so any field left
     * unset reaches the AudioData as is.
     */
    private Format format = null;
    private byte[] pcm = null;
    private int sampleRate = 0;
    private int channels = 0;
    private long ptsNanos = 0L;

    private Builder() {}

    public Builder format(final Format v) {
      this.format = v;
      return this;
    }

    public Builder pcm(final byte[] v) {
      this.pcm = v;
      return this;
    }

    public Builder sampleRate(final int v) {
      this.sampleRate = v;
      return this;
    }

    public Builder channels(final int v) {
      this.channels = v;
      return this;
    }

    public Builder ptsNanos(final long v) {
      this.ptsNanos = v;
      return this;
    }

    public AudioData build() {
      return new AudioData(this.format, this.pcm, this.sampleRate, this.channels, this.ptsNanos);
    }
  }
}
