/*
 * Holds the SHA-256 hex digest that ProcessJar compares with both the packed resource and any
 * cached copy before use.
 */
package dev.calbevel.armaweave.media.process;

/**
 * The pinned SHA-256 of the packed {@code armaweave-media-process.jar}.
 *
 * <p>The launcher extracts the embedded jar to disk and refuses a file that does not
 * hash to this value.
 */
final class ProcessJarPin {
    /** The SHA-256 hex of the packed process jar. */
    static final String SHA256 = "876095a3571a5d3ba0fb65b0f98fb6c8e4ea2bbe8d4e06e35624f529992b05a7";

    private ProcessJarPin() {}
}
