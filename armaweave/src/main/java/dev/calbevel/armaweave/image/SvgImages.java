/*
 * Turns data: URLs into drawable pictures and paints them into a box. load splits off any
 * fragment, decodes the payload, and either parses it as SVG or passes it to the image decoder,
 * producing a Pic. draw resolves preserveAspectRatio into a placed rectangle and sizes the
 * rasterization from the graphics transform's scale. It then either rasterizes the whole SVG, or
 * for very large outputs only the part that visible reports. window converts the painter's RGBA
 * bytes into an ARGB image.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.ImageStore;
import dev.calbevel.armaweave.css.CssWords;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/// Loads and draws data-URL images for the `image` tag: inline SVG via the SVG
/// renderer, other content via the image decoder; SVG is recognized by content.
/// A `#fragment` on the data URL selects an SVG view as the image content.
/// Anything other than a data URL is refused.
final class SvgImages {

    private SvgImages() {}

    /// A decoded image: raster pixels (`raster != null`) or a parsed SVG
    /// (`svg != null`) plus its natural size.
    record Pic(BufferedImage raster, Svg.Node svg, double w, double h) {

        /// Natural size triple: `{w, h, w/h}`.
        float[] intrinsic() {
            if (raster != null) return new float[]{raster.getWidth(), raster.getHeight(),
                    (float) raster.getWidth() / raster.getHeight()};
            return Svg.intrinsic(svg);
        }
    }

    static Pic load(String href) {
        return load(href, false);
    }

    /// `rootNone` forces preserveAspectRatio `none` on the SVG root (stretch to the box).
    static Pic load(String href, boolean rootNone) {
        return load(href, rootNone, false);
    }

    /// `unturned` decodes raster content under the `image#unturned` source name.
    static Pic load(String href, boolean rootNone, boolean unturned) {
        // A null or non-data href yields null rather than an exception.
        if (href == null) return null;
        String h = href.trim();
        if (!h.regionMatches(true, 0, "data:", 0, 5)) return null;
        // Everything after the first '#' is the fragment; only the part before it is decoded.
        int hash = h.indexOf('#');
        String frag = hash < 0 ? null : h.substring(hash + 1);
        byte[] bytes = ImageStore.dataUrl(hash < 0 ? h : h.substring(0, hash));
        if (bytes == null || bytes.length == 0) return null;
        try {
            if (Svg.isSvg(bytes)) {
                Svg.Node root = Svg.parseFile(new String(bytes, StandardCharsets.UTF_8),
                        frag == null ? null : "x.svg#" + frag);
                if (root == null) return null;
                if (frag != null) Svg.view(root, "x.svg#" + frag); // apply the fragment's view
                // Mutates the freshly parsed root, so only this Pic is affected.
                if (rootNone) root.attrs.put("preserveaspectratio", "none");
                double[] nat = Svg.naturalSize(root);
                return new Pic(null, root, nat[0], nat[1]);
            }
            String src = unturned ? "image#unturned" : "image";
            DecodedImage d = ImageDecoder.decode(new ImageDecoder.Job(src, bytes, 0, 0));
            BufferedImage b = d == null ? null : d.image();
            return b == null ? null : new Pic(b, null, b.getWidth(), b.getHeight());
        } catch (Exception bad) { // malformed content yields no image
            return null;
        }
    }

    /// The whole picture rasterized at `tw x th` (raster images: the decoded bitmap).
    static BufferedImage raster(Pic pic, int tw, int th) {
        // Raster pictures ignore tw and th; callers scale the bitmap themselves.
        return pic.raster != null ? pic.raster : window(pic, tw, th, 0, 0, tw, th);
    }

    /// A `ww x wh` window at origin `(wx, wy)` of the `tw x th` rendering of the
    /// SVG picture; only that window is painted.
    static BufferedImage window(Pic pic, int tw, int th, int wx, int wy, int ww, int wh) {
        ByteBuffer b = Svg.isolated(
                () -> SvgPainter.paintWindow(pic.svg, (float) pic.w, (float) pic.h, tw, th, wx, wy, ww, wh));
        BufferedImage v = new BufferedImage(ww, wh, BufferedImage.TYPE_INT_ARGB);
        // painter output is RGBA bytes
        for (int i = 0; i < ww * wh; i++)
            v.setRGB(i % ww, i / ww, (b.get(i * 4 + 3) & 0xFF) << 24 | (b.get(i * 4) & 0xFF) << 16
                    | (b.get(i * 4 + 1) & 0xFF) << 8 | (b.get(i * 4 + 2) & 0xFF));
        return v;
    }

    /// Paints the picture into a `w x h` box at `(x, y)` in graphics space, applying
    /// `par` (preserveAspectRatio) and clipping to the box. SVG is rasterized at the
    /// output device resolution so detail isn't lost.
    static void draw(Graphics2D g, Pic pic, double x, double y, double w, double h, String par) {
        // The negated test also rejects NaN sizes.
        if (!(w > 0 && h > 0)) return;
        String[] pt = par == null ? new String[0] : CssWords.splitSpaces(par.trim());
        // A leading "defer" token is skipped. With no tokens the alignment is xMidYMid, and
        // anything other than a second token of "slice" means meet.
        int pi = pt.length > 0 && pt[0].equals("defer") ? 1 : 0;
        String align = pt.length > pi ? pt[pi] : "xMidYMid";
        boolean slice = pt.length > pi + 1 && pt[pi + 1].equals("slice");
        double dw = w, dh = h, dx = 0, dy = 0;
        if (!align.equals("none")) {
            // Meet fits the whole picture, slice covers the box. Example: a 200x100 picture in a
            // 100x100 box gives 100x50 with dy=25 under meet, and 200x100 with dx=−50 (clipped)
            // under slice.
            double sc = slice ? Math.max(w / pic.w, h / pic.h) : Math.min(w / pic.w, h / pic.h);
            dw = pic.w * sc;
            dh = pic.h * sc;
            dx = align.contains("xMin") ? 0 : align.contains("xMax") ? w - dw : (w - dw) / 2;
            dy = align.contains("YMin") ? 0 : align.contains("YMax") ? h - dh : (h - dh) / 2;
        }
        AffineTransform t = g.getTransform();
        // Column lengths of the transform give the true scale even under rotation. The −1e-6 keeps
        // a product like 200.0000001 from rounding up to 201.
        double sx = Math.hypot(t.getScaleX(), t.getShearY());
        double sy = Math.hypot(t.getShearX(), t.getScaleY());
        int tw = (int) Math.max(1, Math.ceil(dw * sx - 1e-6));
        int th = (int) Math.max(1, Math.ceil(dh * sy - 1e-6));
        // The clip and interpolation hint are saved so that both can be put back at the end.
        Shape clip = g.getClip();
        g.clip(new Rectangle2D.Double(x, y, w, h));
        Object hint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Past the pixel cap only the visible window of an SVG is rasterized.
        // Raster images already hold decoded pixels and are always just scaled.
        if (pic.raster == null && (long) tw * th > 40_000_000L) {
            int[] win = visible(g, x + dx, y + dy, dw, dh, tw, th);
            if (win != null) {
                BufferedImage part = window(pic, tw, th, win[0], win[1], win[2], win[3]);
                // Each raster pixel covers dw/tw units, so the window is placed win[0] and win[1]
                // pixels into the picture.
                g.drawImage(part, new AffineTransform(dw / tw, 0, 0, dh / th,
                        x + dx + win[0] * dw / tw, y + dy + win[1] * dh / th), null);
            }
            // window fully offscreen/clipped: nothing to draw
        } else {
            BufferedImage img = raster(pic, tw, th);
            g.drawImage(img, new AffineTransform(dw / img.getWidth(), 0, 0, dh / img.getHeight(), x + dx, y + dy),
                    null);
        }
        // Only a previously set hint is put back.
        if (hint != null) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
        g.setClip(clip);
    }

    /// The slice of a logical `dw x dh` picture at offset `(ox, oy)` (graphics space)
    /// that is actually visible — device bounds intersected with the current clip,
    /// mapped into picture pixels and padded one px for resampling. Null when
    /// nothing is visible (fully clipped-off).
    static int[] visible(Graphics2D g, double ox, double oy, double dw, double dh, int tw, int th) {
        try {
            // The device rectangle is mapped into graphics space and then reduced to the clip's
            // bounds.
            Rectangle device = g.getDeviceConfiguration().getBounds();
            Rectangle2D u = g.getTransform().createInverse().createTransformedShape(
                    new Rectangle2D.Double(0, 0, device.width, device.height)).getBounds2D();
            Shape c = g.getClip();
            if (c != null) u = u.createIntersection(c.getBounds2D());
            // Converts graphics coordinates to picture pixels. Example: ox=0, dw=1000, tw=10000
            // with a visible span of 250..500 gives pixels 2500..5000, padded to 2499..5001.
            double x0 = (u.getMinX() - ox) / dw * tw, x1 = (u.getMaxX() - ox) / dw * tw;
            double y0 = (u.getMinY() - oy) / dh * th, y1 = (u.getMaxY() - oy) / dh * th;
            int ix0 = (int) Math.max(0, Math.floor(x0) - 1), iy0 = (int) Math.max(0, Math.floor(y0) - 1);
            int ix1 = (int) Math.min(tw, Math.ceil(x1) + 1), iy1 = (int) Math.min(th, Math.ceil(y1) + 1);
            // The result is {x, y, width, height} in picture pixels.
            return ix1 > ix0 && iy1 > iy0 ? new int[]{ix0, iy0, ix1 - ix0, iy1 - iy0} : null;
        } catch (NoninvertibleTransformException e) {
            // A singular transform counts as nothing visible, so draw paints nothing.
            return null;
        }
    }
}
