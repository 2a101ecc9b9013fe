/*
 * Holds a width×height bitmap as premultiplied ARGB ints. ofRgba premultiplies straight RGBA bytes
 * on the way in, and straight reverses that for one pixel. view wraps the same int array in a
 * BufferedImage, so AWT drawing through it changes argb directly, and pixel and pixelsRow then see
 * those changes.
 */
package dev.calbevel.armaweave.canvas;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A bitmap stored as premultiplied ARGB, one int per pixel.
 */
public final class CanvasImage {

    public final int width;
    public final int height;
    /** Premultiplied ARGB, {@code width * height}. */
    final int[] argb;

    /**
     * The array is stored as given, not copied, and is expected to hold at least width * height
     * entries.
     */
    public CanvasImage(int width, int height, int[] premultipliedArgb) {
        this.width = width;
        this.height = height;
        this.argb = premultipliedArgb;
    }

    /**
     * Build from straight-alpha RGBA bytes, four per pixel.
     */
    public static CanvasImage ofRgba(int width, int height, ByteBuffer rgba) {
        // Bytes are read at absolute indices, so the buffer's position is left alone; it must hold
        // at least 4 * width * height bytes.
        int[] p = new int[width * height];
        for (int i = 0; i < p.length; i++) {
            int r = rgba.get(i * 4) & 0xff, g = rgba.get(i * 4 + 1) & 0xff;
            int b = rgba.get(i * 4 + 2) & 0xff, a = rgba.get(i * 4 + 3) & 0xff;
            p[i] = premultiply(a, r, g, b);
        }
        return new CanvasImage(width, height, p);
    }

    public static int premultiply(int a, int r, int g, int b) {
        if (a == 255) return 0xFF000000 | (r << 16) | (g << 8) | b;
        if (a == 0) return 0;
        // Each channel becomes c * a / 255 rounded to nearest; for example a = 128, r = 255 gives
        // (32640 + 127) / 255 = 128.
        return (a << 24) | ((r * a + 127) / 255) << 16 | ((g * a + 127) / 255) << 8
                | ((b * a + 127) / 255);
    }

    /**
     * Unpremultiply one pixel: writes straight R,G,B,A at {@code out[at..at+3]}
     * and returns the alpha so callers can detect fully-transparent pixels.
     */
    public static int straight(int premultiplied, int[] out, int at) {
        int a = premultiplied >>> 24;
        if (a == 0) {
            out[at] = out[at + 1] = out[at + 2] = out[at + 3] = 0;
        } else if (a == 255) {
            out[at] = (premultiplied >> 16) & 0xff;
            out[at + 1] = (premultiplied >> 8) & 0xff;
            out[at + 2] = premultiplied & 0xff;
            out[at + 3] = 255;
        } else {
            // Adding a/2 before dividing rounds to nearest, and min caps values that overshoot;
            // for example a = 128 with stored red 128 gives (32640 + 64) / 128 = 255.
            out[at] = Math.min(255, (((premultiplied >> 16) & 0xff) * 255 + a / 2) / a);
            out[at + 1] = Math.min(255, (((premultiplied >> 8) & 0xff) * 255 + a / 2) / a);
            out[at + 2] = Math.min(255, ((premultiplied & 0xff) * 255 + a / 2) / a);
            out[at + 3] = a;
        }
        return a;
    }

    /** A copy of the premultiplied ARGB row {@code y}. */
    public int[] pixelsRow(int y) {
        // Row y covers indices y*width up to but not including (y+1)*width.
        return java.util.Arrays.copyOfRange(argb, y * width, (y + 1) * width);
    }

    public int pixel(int x, int y) {
        // There is no bounds check beyond the array's own, so an x past the row width reads into
        // the next row.
        return argb[y * width + x];
    }

    /**
     * Built lazily by view() and then reused for the life of the image.
     */
    private BufferedImage view;

    /**
     * A premultiplied ARGB {@link BufferedImage} wrapping {@link #argb} live —
     * writes through it land in the pixels. Built once and cached.
     */
    BufferedImage view() {
        BufferedImage v = view;
        if (v == null) {
            ColorModel cm = ColorModel.getRGBdefault();
            // The masks match the int layout of argb, and the true flag marks the samples as
            // premultiplied.
            DirectColorModel pre = new DirectColorModel(cm.getColorSpace(), 32,
                    0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000, true,
                    DataBuffer.TYPE_INT);
            var raster = Raster.createWritableRaster(
                    pre.createCompatibleSampleModel(width, height),
                    new DataBufferInt(argb, argb.length), null);
            // The raster's buffer is argb itself, which is what lets drawing through the image
            // write straight into the pixels.
            view = v = new BufferedImage(pre, raster, true, null);
        }
        return v;
    }
}
