/*
 * Declares a native-backed audio decoder that takes EncodedChunk values through decode and hands
 * back AudioData through poll, which returns null when nothing is ready. flush pushes out withheld
 * audio and reset drops state, while alive and failure report whether and why the decoder broke.
 * close overrides AutoCloseable without a checked exception.
 */
package dev.calbevel.armaweave.media;

/**
 * Wraps a native audio decoder, or family of native audio decoders.
 */
public interface AudioDecoder extends AutoCloseable {

  /** Decodes the chunk. Results are delivered by {@link #poll()}. */
  void decode(EncodedChunk chunk);

  /**
   * Poll for the next decoded audio.
   *
   * @return the next decoded audio or {@code null}
   */
  AudioData poll();

  /** Flushes what the codec still withholds. */
  void flush();

  /** Discards all state. */
  void reset();

  /**
   * @return false in case the decoder broke
   */
  boolean alive();

  /** The failure that broke the decoder, or {@code null} by default. */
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

  @Override
  void close();
}
