/*
 * Holds checked settings for creating an AudioEncoder: an audio codec, the codec string naming it,
 * a sample rate, a channel count and a target bitrate. Every instance passes through the
 * constructor's checks, whether it is built from the Builder, from toBuilder or from of. So a
 * config always has a non-null audio codec whose codec string parses back to that same codec, a
 * positive rate and channel count, and a bitrate of zero or more.
 */
package dev.calbevel.armaweave.media;

import java.util.Objects;

/**
 * Describes an {@link AudioEncoder} to create.
 */
public final class AudioEncoderConfig {

  private final Codec codec;
  private final String codecString;
  private final int sampleRate;
  private final int channels;
  private final long bitrate;

  private AudioEncoderConfig(
      final Codec codec,
      final String codecString,
      final int sampleRate,
      final int channels,
      final long bitrate) {
    // The codec is checked before the codec string, so a missing or non-audio codec is reported
    // first; null is tested explicitly here and gives IllegalArgumentException.
    if (codec == null || !codec.isAudio()) {
      throw new IllegalArgumentException(codec + " is not an audio codec");
    }
    // A string that fails to parse maps to null, which never equals the non-null codec, so both
    // unparseable strings and strings naming another codec are rejected.
    if (codecString == null
        || CodecString.parse(codecString).map(CodecString::codec).orElse(null) != codec) {
      throw new IllegalArgumentException(codecString + " is not a codec string of " + codec);
    }
    // A bitrate of zero passes; it is the builder default and the value that of() leaves in place.
    if (sampleRate <= 0 || channels <= 0 || bitrate < 0) {
      throw new IllegalArgumentException(
          "the rate and channels must be positive, the bitrate not negative");
    }
    this.codec = codec;
    this.codecString = codecString;
    this.sampleRate = sampleRate;
    this.channels = channels;
    this.bitrate = bitrate;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder toBuilder() {
    final var b = new Builder();
    b.codec = codec;
    b.codecString = codecString;
    b.sampleRate = sampleRate;
    b.channels = channels;
    b.bitrate = bitrate;
    return b;
  }

  /** The codec. */
  public Codec codec() {
    return codec;
  }

  /** The precise codec string, matching {@link #codec()}. */
  public String codecString() {
    return codecString;
  }

  /** The sample rate in Hz. */
  public int sampleRate() {
    return sampleRate;
  }

  /** The channel count. */
  public int channels() {
    return channels;
  }

  /** The target bitrate in bits per second. */
  public long bitrate() {
    return bitrate;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof final AudioEncoderConfig x
        && (Objects.equals(this.codec, x.codec)
            && Objects.equals(this.codecString, x.codecString)
            && this.sampleRate == x.sampleRate
            && this.channels == x.channels
            && this.bitrate == x.bitrate);
  }

  @Override
  public int hashCode() {
    var h = 1;
    h = 31 * h + Objects.hashCode(this.codec);
    h = 31 * h + Objects.hashCode(this.codecString);
    h = 31 * h + Integer.hashCode(this.sampleRate);
    h = 31 * h + Integer.hashCode(this.channels);
    h = 31 * h + Long.hashCode(this.bitrate);
    return h;
  }

  @Override
  public String toString() {
    return "AudioEncoderConfig[" //
        + "codec=" + this.codec + ", " //
        + "codecString=" + this.codecString + ", " //
        + "sampleRate=" + this.sampleRate + ", " //
        + "channels=" + this.channels + ", " //
        + "bitrate=" + this.bitrate + ']';
  }

  public static final class Builder {
    private Codec codec = null;
    private String codecString = null;
    private int sampleRate = 0;
    private int channels = 0;
    private long bitrate = 0L;

    private Builder() {}

    public Builder codec(final Codec v) {
      this.codec = v;
      return this;
    }

    public Builder codecString(final String v) {
      this.codecString = v;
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

    public Builder bitrate(final long v) {
      this.bitrate = v;
      return this;
    }

    public AudioEncoderConfig build() {
      return new AudioEncoderConfig(
          this.codec, this.codecString, this.sampleRate, this.channels, this.bitrate);
    }
  }

  /**
   * Gives a config for an explicit codec string, keeping the string itself in
   * {@link #codecString()}.
   */
  public static AudioEncoderConfig of(
      final String codecString, final int sampleRate, final int channels) {
    // Parses the string once to learn its codec and throws IllegalArgumentException if it does not
    // parse; the constructor parses it again and also rejects a parsed codec that is not audio.
    // The bitrate stays zero, so a call with rate 48000 and 2 channels gives a config with rate
    // 48000, two channels and bitrate 0.
    final var s =
        CodecString.parse(codecString)
            .orElseThrow(() -> new IllegalArgumentException("not a codec string: " + codecString));
    return builder()
        .codec(s.codec())
        .codecString(codecString)
        .sampleRate(sampleRate)
        .channels(channels)
        .build();
  }
}
