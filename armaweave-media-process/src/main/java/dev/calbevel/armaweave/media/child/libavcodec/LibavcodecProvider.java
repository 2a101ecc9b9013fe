/*
 * Names the FFmpeg-backed media provider "libavcodec" to its base class.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

/** The media provider backed by FFmpeg's libavcodec. */
public final class LibavcodecProvider extends AvProvider {

    public LibavcodecProvider() {
        super("libavcodec", false);
    }
}
