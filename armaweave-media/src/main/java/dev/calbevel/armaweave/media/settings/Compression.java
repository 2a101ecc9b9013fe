package dev.calbevel.armaweave.media.settings;

/**
 * How a data section's bytes are stored.
 */
public enum Compression {

  /** The bytes as they stand. */
  NONE,

  /** bzip2. */
  BZIP2,

  /** ZIP. */
  ZIP
}
