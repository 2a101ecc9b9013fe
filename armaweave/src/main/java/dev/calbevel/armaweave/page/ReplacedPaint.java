/*
 * Paints replaced content (inline svg art, pictures and icons) into the recorder's op stream, and
 * clips already recorded ops to a rounded or shaped content edge. Every method first works out the
 * content rectangle by adding the content offsets to the given origin and taking the insets off
 * the box size. Picture requests are sized in device pixels, which is the CSS size times
 * rec.scale, rounded up. When rec.images.need returns nothing for a ref, that ref is skipped, and
 * a drawn ref is added to rec.drawn. Each pushed clip is popped right after the single draw it
 * wraps.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.ObjectFit;
import dev.calbevel.armaweave.css.Overflow;
import dev.calbevel.armaweave.css.Positions;
import dev.calbevel.armaweave.css.Radii;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.data.ImageReady;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.VectorArt;

import java.util.Arrays;

final class ReplacedPaint {
    private final Recorder rec;

    ReplacedPaint(Recorder rec) {
        this.rec = rec;
    }

    /**
     * Draws vector art when InlineSvg can give it; otherwise draws a raster picture of the svg,
     * keyed by InlineSvg.key. An empty content area or an empty item list draws nothing.
     */
    void svg(Box b, float x, float y) {
        float ix = x + b.contentLeft(), iy = y + b.contentTop(),
                iw = b.w - b.insetX(), ih = b.h - b.insetY();
        if (iw <= 0 || ih <= 0) {
            return;
        }
        VectorArt art = InlineSvg.vector(b, iw, ih, rec.scale);
        if (art != null) {
            if (art.items().isEmpty()) {
                return;
            }
            // Inline svg art that spills out is clipped unless overflow is visible on that axis.
            boolean open = b.style.overflowSet && !b.style.containPaint;
            boolean vx = open && b.style.overflowX == Overflow.VISIBLE;
            boolean vy = open && b.style.overflowY == Overflow.VISIBLE;
            // The clip is needed only when the art spills out and at least one axis is not
            // visible.
            boolean cut = art.overflows() && (!vx || !vy);
            Style st = b.style;
            float marginX = st.clipMargin, marginY = st.clipMargin;
            int box = st.clipBox;
            // A clipBox of 2 widens the clip through padding and border, 1 keeps it at the content
            // edge, and any other value widens it through padding only. clipMargin is added on top
            // in every case.
            float clipLeft = marginX
                    + (box == 2 ? b.pad(3) + b.border(3) : box == 1 ? 0 : b.pad(3));
            float clipTop = marginY
                    + (box == 2 ? b.pad(0) + b.border(0) : box == 1 ? 0 : b.pad(0));
            float clipRight = marginX
                    + (box == 2 ? b.pad(1) + b.border(1) : box == 1 ? 0 : b.pad(1));
            float clipBottom = marginY
                    + (box == 2 ? b.pad(2) + b.border(2) : box == 1 ? 0 : b.pad(2));
            if (cut) {
                // On a visible axis the clip reaches 1e6 past the content edge both ways, so that
                // axis is in effect unclipped.
                rec.c.pushClip(vx ? ix - 1e6f : ix - clipLeft,
                        vy ? iy - 1e6f : iy - clipTop,
                        vx ? 2e6f : iw + clipLeft + clipRight,
                        vy ? 2e6f : ih + clipTop + clipBottom);
            }
            rec.c.vector(art, ix, iy, iw, ih);
            if (cut) {
                rec.c.popClip();
            }
            return;
        }
        // The raster fallback is also skipped when pictures are turned off.
        if (rec.shadows.noPictures()) {
            return;
        }
        String key = InlineSvg.key(rec.images, rec.fonts, b, iw, ih, rec.scale);
        if (key == null) {
            return;
        }
        ImageRef ref = ImageRef.of(key,
                        (int) Math.ceil(iw * rec.scale),
                        (int) Math.ceil(ih * rec.scale));
        if (rec.images.need(ref) == null) {
            return;
        }
        rec.drawn.add(ref);
        rec.c.image(ref, ix, iy, iw, ih, 0, 0, 1, 1, 0);
    }

    /**
     * Draws a light outline and a small picture glyph where a plain img failed to load.
     */
    private void brokenImage(Box b, float x, float y, float w, float h) {
        if (!b.tag.equals("img") || b.generated || !b.attrs.getOrDefault("alt", "").isEmpty()
                || !b.attrs.containsKey("src")) {
            return; // only non-generated <img> with a src and no alt text
        }
        // An img whose alt is present but empty draws nothing at 16x16 or smaller.
        if (b.attrs.containsKey("alt") && w <= 16 && h <= 16) {
            return;
        }
        final int line = 0xFFB4B8BD;
        float stroke = 1f;
        if (w > 16 || h > 16) {
            rec.c.fillRect(x, y, w, stroke, line);
            rec.c.fillRect(x, y + h - stroke, w, stroke, line);
            rec.c.fillRect(x, y + stroke, stroke, h - 2 * stroke, line);
            rec.c.fillRect(x + w - stroke, y + stroke, stroke, h - 2 * stroke, line);
        }
        // The glyph is 12 units. In boxes of at least 18x18 it sits 3 units in from the top-left
        // corner; otherwise it is centred, and boxes narrower or shorter than 12 get no glyph.
        float glyph = 12f, glyphX = w >= 18 && h >= 18 ? x + 3 : x + (w - glyph) / 2,
                glyphY = w >= 18 && h >= 18 ? y + 3 : y + (h - glyph) / 2;
        if (w < glyph || h < glyph) {
            return;
        }
        rec.c.fillRect(glyphX, glyphY, glyph, 1, line);
        rec.c.fillRect(glyphX, glyphY + glyph - 1, glyph, 1, line);
        rec.c.fillRect(glyphX, glyphY + 1, 1, glyph - 2, line);
        rec.c.fillRect(glyphX + glyph - 1, glyphY + 1, 1, glyph - 2, line);
        rec.c.fillRect(glyphX + glyph - 4, glyphY + 2, 2, 2, line);
        rec.c.line(glyphX + 1.5f, glyphY + glyph - 2, glyphX + 5, glyphY + 6, 1.2f, line);
        rec.c.line(glyphX + 5, glyphY + 6, glyphX + 8, glyphY + glyph - 2, 1.2f, line);
    }

    /**
     * Paints an img-like box. It asks for the picture, works out its natural size, applies
     * object-fit, object-position and an optional viewBox, and then draws only the part that
     * shows.
     */
    void image(Walk walk, Box b, float x, float y) {
        String src = b.imageSrc();
        float ix = x + b.contentLeft(), iy = y + b.contentTop(),
                iw = b.w - b.insetX(), ih = b.h - b.insetY();
        // icon: sources are drawn as controls, square at the shorter content side, in the text
        // colour.
        if (src.startsWith("icon:")) {
            rec.controls.icon(src.substring(5), ix, iy, Math.min(iw, ih), b.style.color);
            return;
        }
        if (rec.shadows.noPictures() || src.isEmpty() || iw <= 0 || ih <= 0) {
            return;
        }
        // Nearest-neighbour sampling is marked into the key, but never for mc: sources or iframes.
        boolean nearest = CssWords.in(b.style.get("image-rendering"), "pixelated",
                "crisp-edges") && !src.startsWith("mc:") && !b.tag.equals("iframe");
        ImageRef ref = ImageRef.of(
                ImageRef.marked(src, nearest, BackgroundPainter.unturned(b.style, src)),
                (int) Math.ceil(iw * rec.scale), (int) Math.ceil(ih * rec.scale));
        ImageReady seen = rec.images.peek(ref);
        // A picture already seen as fluid, under object-fit none, is requested at the size
        // resolved from its intrinsic data instead of the content box.
        boolean sized = seen != null && seen.fluid() && b.style.objectFit == ObjectFit.NONE;
        float[] used = sized ? Positions.size("auto auto", seen.intrinsicWidth(),
                seen.intrinsicHeight(), seen.ratio(),
                iw, ih, b.style.fontSize, b.style.units()) : null;
        // A used size that is null, NaN or not positive turns off that path, and the content-box
        // ref is kept.
        if (used == null || !(used[0] > 0) || !(used[1] > 0)) {
            sized = false;
        } else {
            ref = ImageRef.of(ref.key(), (int) Math.ceil(used[0] * rec.scale),
                    (int) Math.ceil(used[1] * rec.scale));
        }
        ImageReady ready = rec.images.need(ref);
        if (ready == null) {
            // Only a load that failed shows the broken marker; a load that is still pending draws
            // nothing.
            if (rec.images.failed(ref)) {
                brokenImage(b, ix, iy, iw, ih);
            }
            return;
        }
        // known means the decoded pixel size is real and the picture is not fluid. partial means
        // such a picture is missing one intrinsic axis, so the default size is resolved from the
        // parts that exist.
        boolean known = ready.srcWidth() > 0 && ready.srcHeight() > 0 && !ready.fluid();
        boolean partial = known && (Float.isNaN(ready.intrinsicWidth())
                || Float.isNaN(ready.intrinsicHeight()));
        float[] dflt = partial ? Positions.size("auto auto", ready.intrinsicWidth(),
                ready.intrinsicHeight(), ready.ratio(),
                iw, ih, b.style.fontSize, b.style.units()) : null;
        // A picture with no known size and no resolved size always fills the box, whatever
        // object-fit says.
        ObjectFit fit = !known && !sized ? ObjectFit.FILL : b.style.objectFit;
        float nw = sized ? used[0] : dflt != null ? dflt[0] : known ? ready.srcWidth() : iw,
                nh = sized ? used[1] : dflt != null ? dflt[1] : known ? ready.srcHeight() : ih;
        // with a viewBox, object-fit works on the viewBox aspect
        float[] vb = known && b.style.viewBox != null ? b.style.viewBox.over(nw, nh) : null;
        float[] fitted = vb == null
                ? fit.size(iw, ih, nw, nh)
                : fit.size(iw, ih, vb[2], vb[3]); // content frame
        float cw = fitted[0], ch = fitted[1];

        // pw and ph are the painted size of the whole picture. With a viewBox, the fitted box
        // covers only the viewBox part, so the full picture is scaled up by cw/vb[2]. For example
        // nw=200, cw=100 and vb[2]=50 gives pw=400.
        float pw = vb == null ? cw : nw * cw / vb[2], ph = vb == null ? ch : nh * ch / vb[3];
        // Re-requests at the placed size when it differs from the box and stays under 3e7 device
        // pixels. It keeps the earlier ref if that request gives nothing.
        if (!sized && (pw != iw || ph != ih)
                && (double) pw * ph * rec.scale * rec.scale < 3e7
                && pw > 0 && ph > 0) {
            // fit-scaled art samples at its placed size, not the content box
            ImageRef fin = ImageRef.of(ref.key(), (int) Math.ceil(pw * rec.scale),
                    (int) Math.ceil(ph * rec.scale));
            if (rec.images.need(fin) != null) {
                ref = fin;
            }
        }
        if (!sized && fit == ObjectFit.FILL && ready.vector() && ImageRef.stretched(iw, ih, ready.ratio())) {
            // stretched vector art uses its laid-out variant when available
            ImageRef laid = ImageRef.of(ref.key() + "#laidout", ref.width(), ref.height());
            if (rec.images.need(laid) != null) {
                ref = laid;
            }
        }
        float[] pos = PaintShapes.objectPosition(b.style.get("object-position"), iw - cw, ih - ch, b.style);
        boolean openX = b.style.overflowSet && b.style.overflowX == Overflow.VISIBLE;
        boolean openY = b.style.overflowSet && b.style.overflowY == Overflow.VISIBLE;
        float[] cut = shown(iw, ih, pos[0], pos[1], cw, ch, vb, pw, ph, openX, openY);
        if (cut == null) {
            return;
        }
        // whole means the visible rect is exactly the content box with no visible overflow. Only
        // then are corner radii or shapes applied.
        boolean whole = cut[0] == 0 && cut[1] == 0 && cut[2] == iw && cut[3] == ih
                && !openX && !openY;
        rec.drawn.add(ref);
        draw(walk, b, ref, ix + cut[0], iy + cut[1], cut[2] - cut[0], cut[3] - cut[1], cut, whole);
    }

    /**
     * Intersects the fitted box, and the painted picture placed at its viewBox origin, with the
     * content box on each axis that is not visible. It returns {left, top, right, bottom} relative
     * to the content box, followed by the matching u0, v0, u1, v1 as fractions of the painted
     * picture, or null when nothing shows. For example iw=100, dx=-50 and cw=pw=200 gives left 0,
     * right 100, u0=0.25 and u1=0.75.
     */
    static float[] shown(float iw, float ih, float dx, float dy, float cw, float ch, float[] vb,
                         float pw, float ph,
                         boolean openX, boolean openY) {
        float ox = vb == null ? dx : dx - vb[0] * cw / vb[2];
        float oy = vb == null ? dy : dy - vb[1] * ch / vb[3], leftMax = Math.max(dx, ox),
                topMax = Math.max(dy, oy),
                rightMin = Math.min(dx + cw, ox + pw),
                bottomMin = Math.min(dy + ch, oy + ph), left = openX ? leftMax : Math.max(0, leftMax),
                top = openY ? topMax : Math.max(0, topMax),
                right = openX ? rightMin : Math.min(iw, rightMin),
                bottom = openY ? bottomMin : Math.min(ih, bottomMin);
        if (right <= left || bottom <= top) {
            return null;
        }
        return new float[]{left, top, right, bottom, (left - ox) / pw, (top - oy) / ph,
                (right - ox) / pw, (bottom - oy) / ph};
    }

    /**
     * Picks one clip for the draw. A shaped clip is used when corner shapes exist, an elliptical
     * rounded clip when there is an ellipse and a radius, and otherwise the image op's own radius,
     * which is 0 unless whole.
     */
    private void draw(Walk walk, Box b, ImageRef ref, float ix, float iy, float iw, float ih,
                      float[] uv, boolean whole) {
        float u0 = uv[4], v0 = uv[5], u1 = uv[6], v1 = uv[7];
        float radius = whole ? b.radius() : 0;
        float[] cornerShapes = whole && walk.shp != null && walk.shpXY != null
                ? b.cornerShapes() : null;
        if (cornerShapes != null) {
            rec.c.pushShapedClip(BoxPaint.shape(walk, ix - b.contentLeft(), iy - b.contentTop(), b.w, b.h),
                    b.contentTop(), b.pad(1) + b.border(1),
                    b.pad(2) + b.border(2), b.contentLeft());
            rec.c.image(ref, ix, iy, iw, ih, u0, v0, u1, v1, 0);
            rec.c.popClip();
        } else if (whole && walk.ell != null && radius > 0) { // elliptical content edge
            float[] corner = PaintShapes.insetXY(walk.ell, b.contentLeft(), b.contentTop(),
                    b.pad(1) + b.border(1), b.pad(2) + b.border(2));
            rec.c.pushClip(ix, iy, iw, ih, Arrays.copyOfRange(corner, 0, 4),
                    Arrays.copyOfRange(corner, 4, 8));
            rec.c.image(ref, ix, iy, iw, ih, u0, v0, u1, v1, 0);
            rec.c.popClip();
        } else {
            rec.c.image(ref, ix, iy, iw, ih, u0, v0, u1, v1, radius);
        }
    }

    /**
     * Wraps ops in a clip of the content edge, with inset radii, at content-relative coordinates.
     * ops comes back unchanged when there is no shpXY or no inset radius is positive.
     */
    OpChunk frameCut(Walk walk, Box b, OpChunk ops) {
        if (walk.shpXY == null) {
            return ops;
        }
        float cl = b.contentLeft(), ct = b.contentTop(), pr = b.pad(1) + b.border(1),
                pb = b.pad(2) + b.border(2);
        float[] inset = PaintShapes.insetXY(walk.shpXY, cl, ct, pr, pb);
        if (Radii.max(inset) <= 0) {
            return ops;
        }
        OpWriter cutWriter = new OpWriter(rec.scale);
        if (walk.shp != null) {
            cutWriter.pushShapedClip(BoxPaint.shape(walk, -cl, -ct, b.w, b.h),
                    ct, pr, pb, cl);
        } else {
            cutWriter.pushClip(0, 0, b.w - b.insetX(), b.h - b.insetY(),
                    Arrays.copyOfRange(inset, 0, 4), Arrays.copyOfRange(inset, 4, 8));
        }
        cutWriter.builder().append(ops, new int[4], ops.end());
        return cutWriter.finish();
    }
}
