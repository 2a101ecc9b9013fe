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
    static final String SHA256 = "aae3acd329da5e8bedbba74ece2d9ec7a43cb7b2b27cdba2c67e67ac2578f1a5";

    private ProcessJarPin() {}
}
