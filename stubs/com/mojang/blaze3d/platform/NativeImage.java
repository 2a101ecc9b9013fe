// Stand-in for the game's native image: pixels kept in a Java array (ARGB), PNG read through ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] argb;

    public NativeImage(Format format, int width, int height, boolean zeroed) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        // The format and zeroed flag are ignored: pixels live in a Java array, which always starts
        // zeroed, where the game allocates native memory left uninitialised unless zeroed is set.
        this.argb = new int[width * height];
    }

    public NativeImage(int width, int height, boolean zeroed) {
        this(Format.RGBA, width, height, zeroed);
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) throw new IOException("Not a readable image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.argb, 0, image.width);
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int at(int x, int y) {
        if (argb == null) throw new IllegalStateException("Image is closed");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside a " + width + "x" + height + " image");
        }
        return y * width + x;
    }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) {
        return argb[at(x, y)];
    }

    /** Sets a pixel given as ARGB. */
    public void setPixel(int x, int y, int colour) {
        argb[at(x, y)] = colour;
    }

    /** Sets a pixel given as ABGR. */
    public void setPixelABGR(int x, int y, int abgr) {
        setPixel(x, y, abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF);
    }

    @Override
    public void close() {
        argb = null;
    }

    public enum Format {
        RGBA
    }
}
