/*
 * Draws rounded rectangles, circles, icons and artwork with rounded corners by combining plain
 * fills with blits of small square alpha masks. Each mask is white with coverage in its alpha
 * byte, so the tint set through UiGraphics gives the colour. Masks live in one static
 * access-ordered map keyed by kind, icon name and pixel size; every miss uploads a texture and
 * then trims the least recently used entries past the bound, releasing their textures. All drawing
 * runs inside inScreenPixels, so integer pixel positions computed with px land one texture pixel
 * on one screen pixel.
 */
package dev.calbevel.armalib.ui;

import com.mojang.blaze3d.platform.NativeImage;

import dev.calbevel.armalib.core.ui.Artwork;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Drawing primitives for hand-written controls: rounded rectangles, circles, antialiased icon
 * silhouettes, and artwork with rounded corners.
 *
 * <p>Every shape is built from fills and blits: each curved shape is a small white alpha mask, cached and
 * drawn as a tinted quad. Coordinates are given in GUI units and converted to screen pixels with
 * {@link #px(double)}.</p>
 */
public final class UiDraw {

    /** How many cached masks are kept before the least recently used ones are released. */
    private static final int MAX_MASKS = 96;

    /** Cached masks in access order, so the first entry is the least recently used. */
    private static final Map<Key, Mask> MASKS = new LinkedHashMap<>(32, 0.75F, true);

    private UiDraw() { }

    private static final String ICON = "icon";

    private static final String DISC = "disc";

    private static final String OUTSIDE = "outside";

    /**
     * A registered mask texture and its square side in pixels.
     */
    private record Mask(Identifier id, int size) { }

    /**
     * A disc and an outside mask of the same diameter are distinct entries; icon is null for both.
     */
    private record Key(String kind, String icon, int size) { }

    /** A GUI-unit measure in screen pixels at the current scale. */
    public static int px(double gui) {
        // For example, 10.3 units at scale 2 give 20.6, which rounds to 21.
        return (int) Math.round(gui * UiGraphics.guiScale());
    }

    /**
     * A filled rounded rectangle: body bars filled plainly, the four corners drawn from a disc mask.
     */
    public static void roundRect(UiGraphics g, double x, double y, double width, double height,
            double radius, int argb) {
        // Everything in screen pixels, so the corner masks and the body bars agree at any GUI scale.
        final int x0 = px(x), y0 = px(y);
        final int x1 = px(x + width), y1 = px(y + height);
        // The radius is clamped to half the smaller side, so corners never overlap. For a 30 by 10
        // pixel box with radius 8 this gives min(8, 15, 5) = 5; a negative radius becomes 0.
        final int r = Math.max(0, Math.min(px(radius), Math.min((x1 - x0) / 2, (y1 - y0) / 2)));

        inScreenPixels(g, () -> {
            if (r <= 0) {
                g.fill(x0, y0, x1, y1, argb);
                return;
            }
            // Body and side arms first, then the four corner patches.
            g.fill(x0 + r, y0, x1 - r, y1, argb);
            g.fill(x0, y0 + r, x0 + r, y1 - r, argb);
            g.fill(x1 - r, y0 + r, x1, y1 - r, argb);

            // A disc of diameter 2r is cut into quadrants; the u and v offsets of 0 or r choose
            // which quadrant each corner shows.
            Mask disc = disc(r * 2);
            tinted(g, argb, () -> {
                blitMask(g, disc, x0, y0, r, r, 0, 0);
                blitMask(g, disc, x1 - r, y0, r, r, r, 0);
                blitMask(g, disc, x0, y1 - r, r, r, 0, r);
                blitMask(g, disc, x1 - r, y1 - r, r, r, r, r);
            });
        });
    }

    /**
     * A rectangle with its top two corners rounded and the rest flat. It is {@link #roundRect} over the
     * top part with a plain fill below the radius.
     */
    public static void roundTop(UiGraphics g, double x, double y, double width, double height,
            double radius, int argb) {
        // The rounded part is at most twice the radius tall, and the plain fill starts half that
        // height down, under the lower rounded corners.
        double r = Math.min(height, radius * 2.0);
        roundRect(g, x, y, width, r, radius, argb);
        inScreenPixels(g, () -> g.fill(px(x), px(y + r / 2.0), px(x + width), px(y + height), argb));
    }

    /** A filled circle, tinted, drawn from a disc mask. */
    public static void circle(UiGraphics g, double centreX, double centreY, double radius, int argb) {
        // The diameter is floored at one pixel; an odd diameter puts the extra pixel right of and
        // below the centre.
        int d = Math.max(1, px(radius * 2.0));
        int x0 = px(centreX) - d / 2;
        int y0 = px(centreY) - d / 2;
        Mask disc = disc(d);
        inScreenPixels(g, () -> tinted(g, argb, () -> blitMask(g, disc, x0, y0, d, d, 0, 0)));
    }

    /** A glyph, tinted. The icon is rasterised once per pixel size and cached as a mask. */
    public static void icon(UiGraphics g, UiIcon icon, double x, double y, double size, int argb) {
        int s = Math.max(1, px(size));
        int x0 = px(x), y0 = px(y);
        Key key = new Key(ICON, icon.name(), s);
        Mask mask = MASKS.get(key);
        if (mask == null) {
            // The put happens before trim, so the new mask is the most recent entry and is never
            // the one evicted.
            mask = upload(s, icon.rasterise(s));
            MASKS.put(key, mask);
            trim();
        }
        // A final copy of mask, for the lambda.
        Mask drawn = mask;
        inScreenPixels(g, () -> tinted(g, argb, () -> blitMask(g, drawn, x0, y0, s, s, 0, 0)));
    }

    /** {@link #icon} centred on a point. */
    public static void iconCentred(UiGraphics g, UiIcon icon, double centreX, double centreY,
            double size, int argb) {
        icon(g, icon, centreX - size / 2.0, centreY - size / 2.0, size, argb);
    }

    /**
     * Paints {@code behind} into the four corner caps of a rounded rect, leaving the middle alone. Like
     * {@link #roundRect} this works in screen pixels.
     */
    public static void roundCorners(UiGraphics g, double x, double y, double width, double height,
            double radius, int behind) {
        int x0 = px(x), y0 = px(y);
        int x1 = px(x + width), y1 = px(y + height);
        // A negative radius leaves r non-positive and draws nothing.
        int r = Math.min(px(radius), Math.min((x1 - x0) / 2, (y1 - y0) / 2));
        if (r <= 0) {
            return;
        }
        // The outside mask is opaque in the corners and clear inside the disc, so it paints the
        // behind colour over whatever already fills the corners.
        Mask outside = outside(r * 2);
        inScreenPixels(g, () -> tinted(g, behind, () -> {
            blitMask(g, outside, x0, y0, r, r, 0, 0);
            blitMask(g, outside, x1 - r, y0, r, r, r, 0);
            blitMask(g, outside, x0, y1 - r, r, r, 0, r);
            blitMask(g, outside, x1 - r, y1 - r, r, r, r, r);
        }));
    }

    /**
     * Draws cached artwork fitted into the given box, with its corners rounded against {@code behind}.
     * Returns where it was drawn, or null when the artwork is not available.
     */
    public static Artwork.Box artwork(UiGraphics g, String url, double x, double y, double maxWidth,
            double maxHeight, double radius, int behind) {
        ArtworkCache.Art art = ArtworkCache.get(url);
        // Null when ArtworkCache has no entry for the url.
        if (art == null) {
            return null;
        }
        Artwork.Bounds content = art.content();
        Artwork.Box box = Artwork.fit(content.width(), content.height(), x, y, maxWidth, maxHeight);
        int dx = px(box.x()), dy = px(box.y());
        // Size comes from the difference of rounded edges rather than a rounded width, so the
        // image meets neighbours drawn with px.
        int dw = px(box.x() + box.width()) - dx;
        int dh = px(box.y() + box.height()) - dy;
        inScreenPixels(g, () -> {
            // A tint left over from earlier drawing would otherwise colour the artwork.
            g.resetTint();
            g.blit(art.id(), dx, dy, dw, dh, content.x(), content.y(), content.width(), content.height(),
                    art.width(), art.height());
        });
        // The corners are drawn after the blit so they cover the artwork.
        roundCorners(g, box.x(), box.y(), box.width(), box.height(), radius, behind);
        return box;
    }

    /** Releases every cached mask texture. */
    public static void clear() {
        MASKS.values().forEach(mask -> UiGraphics.releaseTexture(mask.id()));
        MASKS.clear();
    }

    /** The alpha mask of a disc of the given diameter, cached. */
    private static Mask disc(int diameter) {
        Key key = new Key(DISC, null, diameter);
        Mask mask = MASKS.get(key);
        if (mask == null) {
            mask = upload(diameter, discCoverage(diameter));
            MASKS.put(key, mask);
            trim();
        }
        return mask;
    }

    /** The alpha mask of everything outside a disc of the given diameter, cached. */
    private static Mask outside(int d) {
        Key key = new Key(OUTSIDE, null, d);
        Mask mask = MASKS.get(key);
        if (mask == null) {
            // This is the disc's coverage, inverted in place below.
            int[] alpha = discCoverage(d);
            for (int i = 0; i < alpha.length; i++) {
                alpha[i] = 255 - alpha[i];
            }
            mask = upload(d, alpha);
            MASKS.put(key, mask);
            trim();
        }
        return mask;
    }

    /** Anti-aliased alpha coverage of a disc, from a 4x4 grid of samples per pixel. */
    private static int[] discCoverage(int d) {
        int[] alpha = new int[d * d];
        // The disc fills the mask; sample offsets of (s + 0.5) / 4 place four evenly spaced
        // samples per pixel on each axis.
        double r = d / 2.0;
        for (int py = 0; py < d; py++) {
            for (int px = 0; px < d; px++) {
                int inside = 0;
                for (int sy = 0; sy < 4; sy++) {
                    double y = py + (sy + 0.5) / 4.0 - r;
                    for (int sx = 0; sx < 4; sx++) {
                        double x = px + (sx + 0.5) / 4.0 - r;
                        if (x * x + y * y <= r * r) {
                            inside++;
                        }
                    }
                }
                // Sixteen samples inside give (4080 + 8) / 16 = 255, and eight give (2040 + 8) /
                // 16 = 128.
                alpha[py * d + px] = (inside * 255 + 8) / 16;
            }
        }
        return alpha;
    }

    /** Puts a coverage mask on a texture, the colour pure white so the tint is the only colour there is. */
    private static Mask upload(int size, int[] alpha) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, size, size, true);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Alpha goes in the top byte; the three colour bytes are all 0xFF.
                image.setPixelABGR(x, y, (alpha[y * size + x] << 24) | 0xFFFFFF);
            }
        }
        // Registered without smooth filtering, to match the one-to-one pixel placement.
        return new Mask(UiGraphics.registerTexture("armalib_ui_mask", image, false), size);
    }

    /** Evicts least-recently-used masks over the bound and releases their textures. */
    private static void trim() {
        while (MASKS.size() > MAX_MASKS) {
            // In an access-ordered map the iterator yields the least recently used entry first.
            Iterator<Map.Entry<Key, Mask>> oldest = MASKS.entrySet().iterator();
            Mask victim = oldest.next().getValue();
            oldest.remove();
            UiGraphics.releaseTexture(victim.id());
        }
    }

    /**
     * Runs a drawing closure in screen pixels, undoing the GUI scale so a texture pixel lands on one screen
     * pixel. The prior pose is restored whatever the closure does.
     */
    private static void inScreenPixels(UiGraphics g, Runnable draw) {
        g.pushPose();
        // Scaling by the inverse of the GUI scale turns one pose unit into one screen pixel.
        float inverse = (float) (1.0 / UiGraphics.guiScale());
        g.scale(inverse, inverse);
        try {
            draw.run();
        } finally {
            g.popPose();
        }
    }

    private static void tinted(UiGraphics g, int argb, Runnable draw) {
        // The tint only affects blits, and the finally block resets it even if drawing throws.
        g.tint(argb);
        try {
            draw.run();
        } finally {
            g.resetTint();
        }
    }

    /** One tinted quad showing the mask region starting at {@code (u, v)}. */
    private static void blitMask(UiGraphics g, Mask mask, int x, int y, int width, int height,
            int u, int v) {
        // The region and the quad share the same size, so texture pixels map one-to-one.
        g.blit(mask.id(), x, y, width, height, u, v, width, height, mask.size(), mask.size());
    }

    /** How many cached masks are held. */
    public static int cachedMasks() {
        return MASKS.size();
    }
}
