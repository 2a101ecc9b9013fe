/*
 * Decodes downloaded artwork with the image readers the JDK has (PNG, JPEG, GIF, BMP).
 */
package dev.calbevel.armalib.core.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Turns artwork bytes into pixels.
 */
public final class ArtworkDecoder {

    private ArtworkDecoder() {
    }

    /** The picture in {@code bytes}; a format no reader knows is refused. */
    public static BufferedImage decode(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            throw new IOException("not a picture format that can be read");
        }
        return image;
    }
}
