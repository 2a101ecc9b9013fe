/*
 * An encoded image (PNG, JPEG, GIF, WebP, ICO, SVG, ...) decoded to RGBA bytes for an embedder,
 * e.g. a window icon. Decoding goes through the engine's own image decoder, fitted inside
 * maxWidth by maxHeight when those are above zero; decode returns null for bytes that are not a
 * usable image.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.image.DecodedImage;
import dev.calbevel.armaweave.image.ImageDecoder;

import java.nio.ByteBuffer;

/** A decoded picture: its size and RGBA pixels, four bytes a pixel, row by row. */
public final class DecodedPicture {
    private final int width;
    private final int height;
    private final ByteBuffer rgba;

    private DecodedPicture(final int width, final int height, final ByteBuffer rgba) {
        this.width = width;
        this.height = height;
        this.rgba = rgba;
    }

    /** The picture in {@code bytes}, or null when they cannot be decoded. */
    public static DecodedPicture decode(final byte[] bytes, final int maxWidth, final int maxHeight) {
        if (bytes == null) return null;
        final DecodedImage image = ImageDecoder.decodeNow("picture", bytes, maxWidth, maxHeight);
        if (image == null || image.failed() || image.pixels() == null) return null;
        return new DecodedPicture(image.width(), image.height(), image.pixels());
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** The pixels; each call gives a buffer of its own, positioned at the start. */
    public ByteBuffer rgba() {
        return rgba.duplicate();
    }
}
