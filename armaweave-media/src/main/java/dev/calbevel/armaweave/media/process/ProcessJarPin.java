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
    static final String SHA256 = "f1bda7d420295420199b49e098fe36285655d7bdf9ba765ec665fae44444eaea";

    private ProcessJarPin() {}
}
