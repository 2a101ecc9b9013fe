/*
 * Builds box-shadow pictures from string keys. outer and inset turn the shadow parameters into a
 * quantized key, or null when nothing would paint. render parses that same key back into numbers
 * and draws it, so every value it uses must survive the round trip through fixed and the color
 * hex. size predicts render's output dimensions from the same fields. Rendering draws white
 * coverage into a padded buffer, blurs it, clips it for inset, and writes the shadow color with
 * that coverage as alpha into a direct RGBA buffer.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.fx.BoxShapes;
import dev.calbevel.armaweave.fx.EffectPixels;
import dev.calbevel.armaweave.page.CornerGeometry;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A {@code box-shadow} rendered as a picture from its key: draw the rounded
 * shape onto a padded buffer, blur it, and - for inset - draw the full plane
 * with the (shrunk, offset) hole cleared, blur, then clip to the rounded box.
 * The result is the shadow color with the blurred coverage as alpha.
 */
public final class BoxShadowPicture {
    /**
     * Every key starts with this; fields rejects any string that does not.
     */
    public static final String PREFIX = "shadow:";

    private BoxShadowPicture() {}

    /* Padding around the shape that leaves room for the blur's falloff. */
    public static int pad(float blur) {
        // Example: blur 10 gives ceil(15.0) = 15 pixels per side, so a 100x50 outer shadow renders
        // into 130x80.
        return (int) Math.ceil(blur * 1.5f);
    }

    /** Quantized cache key for an outer shadow; null when it paints nothing
        (empty size, negative or zero blur, transparent color, or a texture
        larger than the texture limit). */
    public static String outer(int w, int h, float[] rx, float[] ry, float blur, int color) {
        // Outer keys always store zero offset and spread, so two outer shadows differing only in
        // those share one picture.
        return key(false, w, h, rx, ry, blur, 0, 0, 0, color);
    }

    /** Quantized cache key for an inset shadow; null when it paints nothing. */
    public static String inset(int w, int h, float[] rx, float[] ry, float blur, float dx, float dy, float spread, int color) {
        return key(true, w, h, rx, ry, blur, dx, dy, spread, color);
    }

    private static String key(boolean inset, int w, int h, float[] rx, float[] ry, float blur, float dx, float dy, float spread, int color) {
        // Inset shadows may have zero blur (a hard edge), but a zero-blur outer shadow returns
        // null. Alpha zero also returns null, so any key reaching render has a nonzero top color
        // byte.
        if (w <= 0 || h <= 0 || blur < 0f || (!inset && blur == 0f) || (color >>> 24) == 0) return null;
        int p = pad(blur);
        // Inset pictures are only w x h, but render still draws them into the padded buffer, so
        // both kinds are checked at padded size.
        if (w + 2 * p > TextureLimit.side() || h + 2 * p > TextureLimit.side()) return null;
        // Field layout after the prefix: kind, w, h, four rx, four ry, blur, dx, dy, spread,
        // color; sixteen fields in all.
        StringBuilder k = new StringBuilder(112).append(PREFIX).append(inset ? 'i' : 'o')
            .append(',').append(w).append(',').append(h);
        for (int i = 0; i < 4; i++) fixed(k, rx[i]);
        for (int i = 0; i < 4; i++) fixed(k, ry[i]);
        fixed(k, blur);
        fixed(k, dx);
        fixed(k, dy);
        fixed(k, spread);
        String hex = Integer.toHexString(color);
        // toHexString drops leading zeros, so they are restored to eight digits: 0x05123456 gives
        // "5123456" and is written "05123456".
        return k.append(',').append("00000000", 0, 8 - hex.length()).append(hex).toString();
    }

    /* Appends ",v" with two fixed decimals. */
    private static void fixed(StringBuilder to, float v) {
        // Rounds to hundredths before formatting: 2.5 becomes "2.50", -0.07 becomes "-0.07", and
        // -0.001 rounds to 0 and becomes "0.00" with no minus sign.
        long hundredths = Math.round(v * 100d);
        to.append(',');
        if (hundredths < 0) {
            to.append('-');
            hundredths = -hundredths;
        }
        to.append(hundredths / 100).append('.');
        long frac = hundredths % 100;
        if (frac < 10) to.append('0');
        to.append(frac);
    }

    /** The texture dimensions a key renders to (inset: the box itself; outer:
        the padded shape); null for a malformed key. */
    public static int[] size(String key) {
        String[] n = fields(key);
        if (n == null) return null;
        int w = Integer.parseInt(n[1]), h = Integer.parseInt(n[2]);
        if (n[0].equals("i")) return new int[] {w, h};
        // The blur is read back from its two-decimal form, the same value render parses, so this
        // padding matches the buffer render allocates.
        int p = pad(Float.parseFloat(n[11]));
        return new int[] {w + 2 * p, h + 2 * p};
    }

    private static String[] fields(String key) {
        if (key == null || !key.startsWith(PREFIX)) return null;
        String[] n = CssWords.splitOn(key.substring(PREFIX.length()), ',');
        // Any other field count, for example a missing color, makes the key malformed.
        return n.length == 16 ? n : null;
    }

    public static DecodedImage render(String key) {
        try {
            String[] n = fields(key);
            if (n == null) return DecodedImage.failure(key);
            boolean inset = n[0].equals("i");
            int w = Integer.parseInt(n[1]), h = Integer.parseInt(n[2]);
            float[] r = new float[4], ry = new float[4];
            for (int i = 0; i < 4; i++) {
                r[i] = Float.parseFloat(n[3 + i]);
                ry[i] = Float.parseFloat(n[7 + i]);
            }
            float blur = Float.parseFloat(n[11]);
            float dx = Float.parseFloat(n[12]), dy = Float.parseFloat(n[13]);
            float spread = Float.parseFloat(n[14]);
            // Parsed as a long and narrowed, because colors with alpha 0x80 or more exceed
            // Integer.parseInt's range.
            int color = (int) Long.parseLong(n[15], 16);
            int p = pad(blur);
            int cw = w + 2 * p, ch = h + 2 * p;
            // Only the alpha channel of this buffer is read later; white just gives full coverage.
            BufferedImage img = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            if (inset) {
                // Inset starts fully covered, so the shadow is everything outside the hole.
                g.fillRect(0, 0, cw, ch);
                g.setComposite(AlphaComposite.Clear);
                float hw = w - 2f * spread, hh = h - 2f * spread;
                // When spread reaches half the width or height there is no hole, and the whole box
                // stays in shadow.
                if (hw > 0 && hh > 0) {
                    /* The hole is the box shrunk by spread, with each rounded
                       corner's radii shrunk accordingly. */
                    float[] hr = new float[4], hy = new float[4];
                    for (int i = 0; i < 4; i++) {
                        // A corner with either radius zero stays square in the hole too.
                        boolean square = r[i] <= 0f || ry[i] <= 0f;
                        hr[i] = square ? 0f : CornerGeometry.shrunkRadius(r[i], ry[i], spread, w, h);
                        // Same call with the axes swapped, so the vertical radius shrinks against
                        // the height.
                        hy[i] = square ? 0f : CornerGeometry.shrunkRadius(ry[i], r[i], spread, h, w);
                    }
                    // The hole sits at the padding plus the shadow offset, moved in by spread on
                    // each side.
                    g.fill(Flatten.of(round(p + dx + spread, p + dy + spread, hw, hh, hr, hy), g.getTransform()));
                }
            } else {
                g.fill(Flatten.of(round(p, p, w, h, r, ry), g.getTransform()));
            }
            g.dispose();
            int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            // Passes half the blur value as the blur amount and runs over the whole padded plane.
            EffectPixels.blur(px, cw, ch, blur / 2, false);
            if (inset) {
                /* Clip to the rounded box: scale the blurred alpha by the
                   shape's own coverage. */
                BufferedImage cut = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
                Graphics2D cg = cut.createGraphics();
                cg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                cg.setColor(Color.WHITE);
                cg.fill(Flatten.of(round(0, 0, w, h, r, ry), cg.getTransform()));
                cg.dispose();
                int[] c = ((DataBufferInt) cut.getRaster().getDataBuffer()).getData();
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) {
                        // Reads the box's window inside the padded buffer: box pixel (0, 0) is
                        // buffer pixel (p, p).
                        int i = (y + p) * cw + x + p;
                        int k = c[y * w + x] >>> 24;
                        int a = (px[i] >>> 24) * k / 255;
                        // Color channels are dropped; from here on only alpha is used.
                        px[i] = a << 24;
                    }
            }
            // Inset keeps just the box window; outer keeps the whole padded plane with its
            // falloff.
            int ow = inset ? w : cw, oh = inset ? h : ch;
            int ox = inset ? p : 0, oy = inset ? p : 0;
            ByteBuffer out = ByteBuffer.allocateDirect(ow * oh * 4).order(ByteOrder.nativeOrder());
            int a0 = color >>> 24;
            for (int y = 0; y < oh; y++)
                for (int x = 0; x < ow; x++) {
                    int cover = px[(y + oy) * cw + x + ox] >>> 24;
                    // Color stays unpremultiplied; alpha is coverage times the color's alpha:
                    // coverage 128 with alpha 0x80 gives round(64.25) = 64.
                    out.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color)
                        .put((byte) Math.round(cover * a0 / 255f));
                }
            // Rewinds the buffer so readers start at the first pixel.
            out.flip();
            return new DecodedImage(key, ow, oh, ow, oh, out);
        } catch (RuntimeException bad) {
            return DecodedImage.failure(key);
        }
    }

    /** The alpha byte of pixel (x, y) in a decoded RGBA buffer. */
    public static int alphaAt(DecodedImage d, int x, int y) {
        // Four bytes per pixel, alpha last; there is no bounds check beyond the buffer's own.
        return d.pixels().get((y * d.width() + x) * 4 + 3) & 0xFF;
    }

    /* CSS border-radius normalization (scale all radii down when adjacent
       corners overlap) over the shared elliptical-corner builder. */
    private static Path2D round(float x, float y, float w, float h, float[] rx, float[] ry) {
        float[] ax = new float[4], ay = new float[4];
        for (int i = 0; i < 4; i++) {
            // A corner with either radius zero or negative becomes square on both axes.
            ax[i] = ry[i] <= 0 ? 0 : Math.max(0, rx[i]);
            ay[i] = rx[i] <= 0 ? 0 : Math.max(0, ry[i]);
        }
        // Scales all radii by one factor so that no edge's two radii exceed its length: width 100
        // with radii 80 and 40 on one horizontal edge gives f = 100/120, about 0.83. The 1e-6
        // floor keeps zero-radius edges from dividing by zero.
        float f = Math.min(1f, Math.min(
            Math.min(w / Math.max(1e-6f, ax[0] + ax[1]), w / Math.max(1e-6f, ax[3] + ax[2])),
            Math.min(h / Math.max(1e-6f, ay[0] + ay[3]), h / Math.max(1e-6f, ay[1] + ay[2]))));
        for (int i = 0; i < 4; i++) {
            ax[i] *= f;
            ay[i] *= f;
        }
        return BoxShapes.ellipses(x, y, w, h, ax, ay, 1f);
    }
}
