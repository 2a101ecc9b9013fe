/*
 * Pairs one EncodedChunk from an AudioEncoder with an optional AudioDecoderConfig. The Builder is
 * the only way to create it, and build() rejects a missing chunk, so chunk() never returns null
 * while decoderConfig() may.
 */
package dev.calbevel.armaweave.media;

import java.util.Objects;

/**
 * The output of an {@link AudioEncoder}.
 */
public final class AudioEncoderOutput {

  private final EncodedChunk chunk;
  private final AudioDecoderConfig decoderConfig;

  private AudioEncoderOutput(final EncodedChunk chunk, final AudioDecoderConfig decoderConfig) {
    // The chunk is the only required part; the builder leaves it null until it is set, so calling
    // build() without chunk(...) throws IllegalArgumentException here.
    if (chunk == null) {
      throw new IllegalArgumentException("an output holds a chunk");
    }
    this.chunk = chunk;
    this.decoderConfig = decoderConfig;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Copies both references, so rebuilding keeps the same chunk and config objects, and a rebuilt
   * output passes the chunk check again.
   */
  public Builder toBuilder() {
    final var b = new Builder();
    b.chunk = chunk;
    b.decoderConfig = decoderConfig;
    return b;
  }

  /** The encoded chunk. */
  public EncodedChunk chunk() {
    return chunk;
  }

  /** The decoder config, if any; otherwise {@code null}. */
  public AudioDecoderConfig decoderConfig() {
    return decoderConfig;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof final AudioEncoderOutput x
        && (Objects.equals(this.chunk, x.chunk)
            && Objects.equals(this.decoderConfig, x.decoderConfig));
  }

  @Override
  public int hashCode() {
    var h = 1;
    h = 31 * h + Objects.hashCode(this.chunk);
    h = 31 * h + Objects.hashCode(this.decoderConfig);
    return h;
  }

  @Override
  public String toString() {
    return "AudioEncoderOutput[" //
        + "chunk=" + this.chunk + ", " //
        + "decoderConfig=" + this.decoderConfig + ']';
  }

  public static final class Builder {
    private EncodedChunk chunk = null;
    private AudioDecoderConfig decoderConfig = null;

    private Builder() {}

    public Builder chunk(final EncodedChunk v) {
      this.chunk = v;
      return this;
    }

    public Builder decoderConfig(final AudioDecoderConfig v) {
      this.decoderConfig = v;
      return this;
    }

    public AudioEncoderOutput build() {
      return new AudioEncoderOutput(this.chunk, this.decoderConfig);
    }
  }
}
