/*
 * Holds one decoded picture: RGBA bytes, the buffer's size, the source's intrinsic size, and
 * optional animation, intrinsic and vector metadata that package code sets after construction. The
 * src string is both the cache key and a carrier of flags read by nearest and unturned. A failure
 * has no buffer and zero size, while release drops the buffer but keeps the size, so failed tells
 * the two apart. texel and bilinear feed the alpha mask, filtered copies and the BufferedImage
 * conversion.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.data.AlphaMask;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

/**
 * RGBA pixels plus the dimensions behind them, keyed by the {@code src}
 * string that produced them.
 */
public final class DecodedImage {
    private final String src;
    /** The intrinsic size reported for the source; may differ from the
        pixel size of the buffer. */
    private final int srcWidth, srcHeight;
    private final int width, height;
    /**
     * Not final so release can drop it.
     */
    private ByteBuffer pixels;
    private Animation animation;
    private float[] intrinsic;
    private boolean vector;

    DecodedImage(String src, int srcWidth, int srcHeight, int width, int height, ByteBuffer pixels) {
        this.src = src;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /** An image whose pixel size is also its intrinsic size. */
    public static DecodedImage of(String src, int width, int height, ByteBuffer pixels) {
        return new DecodedImage(src, width, height, width, height, pixels);
    }

    /* A copy sharing the pixels and metadata under another source name. */
    DecodedImage withSrc(String newSrc) {
        // Both instances point at the same buffer; release on one clears only that instance's
        // field.
        DecodedImage d = new DecodedImage(newSrc, srcWidth, srcHeight, width, height, pixels);
        d.animation = animation;
        d.intrinsic = intrinsic;
        d.vector = vector;
        return d;
    }

    static DecodedImage failure(String src) {
        return new DecodedImage(src, 0, 0, 0, 0, null);
    }

    /** The {@code #nearest} source flag: sample point-wise instead of
        bilinearly. */
    public boolean nearest() {
        // Checked with endsWith, so "#nearest" must be the last thing in the source, unlike
        // "#unturned".
        return src.endsWith("#nearest");
    }

    /** The {@code #unturned} source flag. */
    public boolean unturned() {
        return src.contains("#unturned");
    }

    void intrinsic(float[] value) {
        this.intrinsic = value;
    }

    void vector(boolean value) {
        this.vector = value;
    }

    public boolean vector() {
        return vector;
    }

    public float[] intrinsic() {
        return intrinsic;
    }

    void animation(Animation value) {
        this.animation = value;
    }

    /** The animation model for animated images; {@code null} for static
        ones. */
    public Animation animation() {
        return animation;
    }

    public String src() {
        return src;
    }

    public boolean failed() {
        // A released image keeps its width, so it is not counted as failed.
        return pixels == null && width == 0;
    }

    public int srcWidth() {
        return srcWidth;
    }

    public int srcHeight() {
        return srcHeight;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** The alpha channel, point-sampled down to at most 512x512; null
        without pixels. */
    public AlphaMask alphaMask() {
        if (pixels == null || width <= 0 || height <= 0) return null;
        final int side = AlphaMask.MAX_SIDE;
        // Samples texel centers: width 1024 shrinks to 512, and mask column 0 reads source column
        // (int)(0.5 * 1024 / 512) = 1.
        int mw = Math.min(width, side), mh = Math.min(height, side);
        byte[] a = new byte[mw * mh];
        ByteBuffer px = pixels.asReadOnlyBuffer();
        for (int y = 0; y < mh; y++) {
            int sy = Math.min(height - 1, (int) ((y + 0.5) * height / mh));
            for (int x = 0; x < mw; x++) {
                int sx = Math.min(width - 1, (int) ((x + 0.5) * width / mw));
                a[y * mw + x] = px.get((sy * width + sx) * 4 + 3);
            }
        }
        return new AlphaMask(mw, mh, a);
    }

    public long bytes() {
        // Computed in long: 40000 x 40000 x 4 is 6.4 billion, past the int range.
        return (long) width * height * 4L;
    }

    DecodedImage filtered(String list, int toW, int toH) {
        // Animated images and images without pixels come back unchanged.
        if (pixels == null || width <= 0 || height <= 0 || animation != null)
            return this;
        /* Never filter down: the filtered copy is at least the decoded
           size. */
        int w = Math.max(width, toW), h = Math.max(height, toH);
        int[] argb = new int[w * h];
        boolean near = nearest();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                /* The target texel's center in source coordinates. */
                float fx = (x + 0.5f) * width / w - 0.5f, fy = (y + 0.5f) * height / h - 0.5f;
                argb[y * w + x] = near ? texel(Math.round(fx), Math.round(fy)) : bilinear(fx, fy);
            }
        // The filter runs over ARGB ints; the loop below writes them back in RGBA byte order.
        Gradient.filter(argb, w, h, list, 1);
        ByteBuffer out = ByteBuffer.allocateDirect(w * h * 4);
        for (int c : argb)
            out.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
        out.flip();
        // Animation is not copied; animated images never reach this point.
        DecodedImage d = new DecodedImage(src, srcWidth, srcHeight, w, h, out);
        d.intrinsic = intrinsic;
        d.vector = vector;
        return d;
    }

    /** The texels as a {@link BufferedImage}, or null once the pixels are
        gone. */
    BufferedImage image() {
        if (pixels == null || width <= 0 || height <= 0) return null;
        // A non-premultiplied type, matching the unpremultiplied values texel returns.
        BufferedImage b = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                b.setRGB(x, y, texel(x, y));
        return b;
    }

    /* argb from the RGBA buffer (clamped lookup). */
    private int texel(int x, int y) {
        x = Math.max(0, Math.min(width - 1, x));
        y = Math.max(0, Math.min(height - 1, y));
        int i = (y * width + x) * 4;
        // Reorders the stored R, G, B, A bytes into an ARGB int.
        return (pixels.get(i + 3) & 0xff) << 24 | (pixels.get(i) & 0xff) << 16
            | (pixels.get(i + 1) & 0xff) << 8 | (pixels.get(i + 2) & 0xff);
    }

    private int bilinear(float fx, float fy) {
        int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
        float tx = fx - x0, ty = fy - y0;
        /* Alpha-weighted mix, so transparent texels contribute no color; the
           result is divided back by the mixed alpha. */
        float a = 0, r = 0, g = 0, b = 0;
        for (int k = 0; k < 4; k++) {
            // Bit 0 of k picks the right-hand column and bit 1 the lower row, so k runs over all
            // four neighbors.
            int c = texel(x0 + (k & 1), y0 + (k >> 1));
            float wgt = ((k & 1) == 0 ? 1 - tx : tx) * ((k >> 1) == 0 ? 1 - ty : ty);
            float ca = (c >>> 24) * wgt;
            a += ca;
            r += ca * ((c >> 16) & 0xff);
            g += ca * ((c >> 8) & 0xff);
            b += ca * (c & 0xff);
        }
        if (a <= 0) return 0;
        // Example: an opaque red and a fully transparent blue texel at half weight each give alpha
        // round(127.5) = 128 and pure red, with no blue mixed in.
        return Math.round(a) << 24 | Math.round(r / a) << 16 | Math.round(g / a) << 8 | Math.round(b / a);
    }

    /** Tightly packed RGBA ({@code width * height * 4} bytes) as a read-only
        view; null once released. */
    public ByteBuffer pixels() {
        // A read-only view shares the bytes but has its own position, so readers cannot disturb
        // each other or the stored buffer.
        return pixels == null ? null : pixels.asReadOnlyBuffer();
    }

    /** Drops the pixel buffer; the dimensions and metadata stay. */
    public void release() {
        // bytes and the sizes still report the released dimensions.
        this.pixels = null;
    }
}
