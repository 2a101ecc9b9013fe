/*
 * Carries the settings for creating an AudioDecoder: an audio codec, an optional codec string,
 * out-of-band description bytes, a sample rate and a channel count. Instances come only from the
 * Builder, and the constructor's only check is that the codec is of the audio kind.
 * AudioEncoderOutput carries one of these beside an encoded chunk.
 */
package dev.calbevel.armaweave.media;

import java.util.Arrays;
import java.util.Objects;

/**
 * Describes an {@link AudioDecoder} to create.
 */
public final class AudioDecoderConfig {

  private final Codec codec;
  private final String codecString;
  private final byte[] description;
  private final int sampleRate;
  private final int channels;

  private AudioDecoderConfig(
      final Codec codec,
      final String codecString,
      final byte[] description,
      final int sampleRate,
      final int channels) {
    // Rejects video, text and UNKNOWN codecs with IllegalArgumentException. A null codec, which is
    // the builder default, throws NullPointerException from this call instead, so a codec must be
    // set before build(). Nothing else is checked: a null codec string or description and a zero
    // rate or channel count all pass.
    if (!codec.isAudio()) {
      throw new IllegalArgumentException(codec + " is not an audio codec");
    }
    this.codec = codec;
    this.codecString = codecString;
    // The description array is stored as given, so the builder, any toBuilder copies and this
    // config share it.
    this.description = description;
    this.sampleRate = sampleRate;
    this.channels = channels;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Copies every field into a fresh Builder so that one value can be changed and the config
   * rebuilt; the rebuilt config runs the audio-codec check again.
   */
  public Builder toBuilder() {
    final var b = new Builder();
    b.codec = codec;
    b.codecString = codecString;
    b.description = description;
    b.sampleRate = sampleRate;
    b.channels = channels;
    return b;
  }

  /** The codec. */
  public Codec codec() {
    return codec;
  }

  /** The precise codec string, if known. */
  public String codecString() {
    return codecString;
  }

  /** The codec-specific out-of-band data, if any. */
  public byte[] description() {
    return description;
  }

  /** The sample rate in Hz. */
  public int sampleRate() {
    return sampleRate;
  }

  /** The channel count. */
  public int channels() {
    return channels;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof final AudioDecoderConfig x
        && (Objects.equals(this.codec, x.codec)
            && Objects.equals(this.codecString, x.codecString)
            && Arrays.equals(this.description, x.description)
            && this.sampleRate == x.sampleRate
            && this.channels == x.channels);
  }

  @Override
  public int hashCode() {
    var h = 1;
    h = 31 * h + Objects.hashCode(this.codec);
    h = 31 * h + Objects.hashCode(this.codecString);
    h = 31 * h + Arrays.hashCode(this.description);
    h = 31 * h + Integer.hashCode(this.sampleRate);
    h = 31 * h + Integer.hashCode(this.channels);
    return h;
  }

  @Override
  public String toString() {
    return "AudioDecoderConfig[" //
        + "codec=" + this.codec + ", " //
        + "codecString=" + this.codecString + ", " //
        + "description=" + this.description + ", " //
        + "sampleRate=" + this.sampleRate + ", " //
        + "channels=" + this.channels + ']';
  }

  public static final class Builder {
    /**
     * The defaults are a null codec, null string and null description, and zero rate and channels;
     * only the codec must be changed for build() to succeed.
     */
    private Codec codec = null;
    private String codecString = null;
    private byte[] description = null;
    private int sampleRate = 0;
    private int channels = 0;

    private Builder() {}

    public Builder codec(final Codec v) {
      this.codec = v;
      return this;
    }

    public Builder codecString(final String v) {
      this.codecString = v;
      return this;
    }

    public Builder description(final byte[] v) {
      this.description = v;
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

    public AudioDecoderConfig build() {
      return new AudioDecoderConfig(
          this.codec, this.codecString, this.description, this.sampleRate, this.channels);
    }
  }
}
