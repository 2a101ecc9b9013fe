/*
 * Declares a native-backed audio encoder. It is set up with an AudioEncoderConfig, which can fail
 * with MediaException, then takes AudioData through encode and hands back AudioEncoderOutput
 * values through poll until poll returns null. flush releases withheld output and reset discards
 * state, while alive and failure report breakage. The default methods return null or -1, so
 * implementations may leave the provider, implementation and timing undefined.
 */
package dev.calbevel.armaweave.media;

/**
 * Wraps a native audio encoder, or family of native audio encoders.
 */
public interface AudioEncoder extends AutoCloseable {

  /** Configures the encoder. */
  void configure(AudioEncoderConfig config) throws MediaException;

  /** Encodes the audio. Results are delivered by {@link #poll()}. */
  void encode(AudioData audio);

  /**
   * Poll for the next encoded audio.
   *
   * @return the next encoded audio or {@code null}
   */
  AudioEncoderOutput poll();

  /** Flushes what the codec still withholds. */
  void flush();

  /** Discards all state. */
  void reset();

  /**
   * @return false in case the encoder broke
   */
  boolean alive();

  /** The failure that broke the encoder, or {@code null} by default. */
  default Failure failure() {
    return null;
  }

  /**
   * @return the name of the wrapped native implementation; {@code null} if
   *     undefined
   */
  default String provider() {
    return null;
  }

  /**
   * @return the name of the concrete implementation serving the encoder's
   *     codec; {@code null} if undefined
   */
  default String implementation() {
    return null;
  }

  /**
   * @return an approximate average nanoseconds needed to encode one audio; -1
   *     if undefined
   */
  default long encodeNanosAverage() {
    return -1;
  }

  @Override
  void close();
}
