/*
 * Rasterises font outlines, vector icons and bitmap-font glyphs into 8-bit coverage and packs them
 * onto 512-pixel square pages. Each public lookup builds a string key and returns any cached
 * Glyph. Otherwise it renders into a buffer, asks place() for a page, copies the rows in at the
 * page cursor, advances the cursor and bumps the page version. Pages and cached glyphs are never
 * freed, and only the newest page receives new glyphs.
 */
package dev.calbevel.armaweave.font;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Glyph coverage for rendering.
 *
 * <p>Coverage for a requested font glyph, icon or bitmap-font glyph is
 * rasterised on demand at the rendered size into grow-only, shelf-packed
 * atlas pages and cached by source, glyph and size.</p>
 */
public final class GlyphAtlas {

    /** Side length of one atlas page in pixels. */
    public static final int PAGE = 512;

    // ---- texture pages of coverage ------------------------------------

    public static final class Page {

        /**
         * Index of this page in the atlas list, taken from the list size when the page is created.
         */
        public final int id;
        /**
         * One coverage byte per pixel, row-major with a stride of PAGE.
         */
        public final byte[] alpha = new byte[PAGE * PAGE];
        /**
         * Incremented for every glyph copied in, so a holder can compare versions to see whether
         * alpha changed.
         */
        private int version;
        /**
         * Shelf packing state: shelfY is the top of the current row, shelfH the tallest glyph on
         * it, and cursorX the next free column.
         */
        private int shelfY, shelfH, cursorX;

        Page(int id) {
            this.id = id;
        }

        public int version() {
            return version;
        }
    }

    // ---- cache --------------------------------------------------------

    /** Placed glyph coordinates (u/v in atlas space, left/top offsets). */
    public record Glyph(Page page, int u, int v, int width, int height,
                        float left, float top) {
    }

    /**
     * Shared result for glyphs with nothing to draw or that cannot fit: no page and zero size.
     */
    private static final Glyph EMPTY = new Glyph(null, 0, 0, 0, 0, 0, 0);

    private final List<Page> pages = new ArrayList<>();
    private final Map<String, Glyph> glyphs = new HashMap<>();

    public List<Page> pages() {
        return pages;
    }

    /** Rasterised, cached coverage for one face's glyph index at a size. */
    public Glyph glyph(FontFace face, int glyph, float pixelSize) {
        // sub-pixel size keys: size to the quarter-pixel
        int quarter = Math.round(pixelSize * 4);
        // For example, 12.3 px becomes quarter 49 and renders at 12.25 px, so sizes that round to
        // the same quarter share one entry.
        String key = face.id() + "/" + glyph + "/" + quarter;
        Glyph found = glyphs.get(key);
        if (found != null) {
            return found;
        }
        try {
            // A failing outline is cached as EMPTY as well, so it is not retried on later calls.
            found = rasterise(face, glyph, quarter / 4f);
        } catch (RuntimeException e) {
            found = EMPTY;  // unreadable outline
        }
        glyphs.put(key, found);
        return found;
    }

    /** Rasterised coverage for a vector icon. */
    public Glyph icon(IconSet set, String name, int pixels) {
        // identityHashCode tells icon sets apart by instance, not by content.
        String key = "icon:" + System.identityHashCode(set) + "/"
                + name + "/" + pixels;
        Glyph found = glyphs.get(key);
        if (found != null) {
            return found;
        }
        IconSet.Icon icon = set.icon(name);
        // Misses and bad sizes return EMPTY without caching it. pixels+2 must fit on a page
        // because of the one-pixel border.
        if (icon == null || pixels <= 0 || pixels + 2 > PAGE) {
            return EMPTY;
        }
        // Each shape is drawn as a closed polygon: j wraps the last point back to the first, and
        // every point shifts by 1 into the border.
        float scale = pixels / icon.size();
        int w = pixels + 2;
        int h = pixels + 2;
        Raster r = new Raster(w, h);
        for (IconSet.Shape shape : icon.shapes()) {
            float[] p = shape.points();
            int n = p.length / 2;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                r.line(p[i * 2] * scale + 1, p[i * 2 + 1] * scale + 1,
                        p[j * 2] * scale + 1, p[j * 2 + 1] * scale + 1);
            }
        }
        byte[] cov = r.coverage();
        Page page = place(w, h);
        int u = page.cursorX, v = page.shelfY;
        for (int row = 0; row < h; row++) {
            System.arraycopy(cov, row * w, page.alpha,
                    (v + row) * PAGE + u, w);
        }
        page.cursorX += w + 1;
        page.version++;
        // Left and top of -1 undo the one-pixel border, so the icon's own origin lands on the draw
        // position.
        found = new Glyph(page, u, v, w, h, -1f, -1f);
        glyphs.put(key, found);
        return found;
    }

    /** Rasterised coverage for one bitmap-font glyph at a size. */
    public Glyph bitmap(BitmapFont font, int codePoint, float pixelSize) {
        // Cell-accurate coverage: each dot box covers its fraction of
        // the destination cell.
        int height = Math.max(1, Math.round(pixelSize));
        String key = "bitmap:" + System.identityHashCode(font)
                + "/" + codePoint + "/" + height;
        Glyph found = glyphs.get(key);
        if (found != null) {
            return found;
        }
        found = EMPTY;
        BitmapFont.Glyph dots = font.glyph(codePoint);
        // Glyphs with no size, or with a dots array shorter than width times height, stay EMPTY,
        // and that result is cached.
        if (dots != null && dots.width() > 0 && dots.height() > 0
                && dots.dots().length >= dots.width() * dots.height()) {
            // This is a box filter. Each destination pixel spans 1/scale dots each way and sums
            // the area of the lit dots it overlaps; multiplying by scale squared turns dot area
            // into a fraction of the pixel. With 8-dot-high glyphs drawn at 16 px, scale is 2 and
            // a pixel covers a quarter dot, so a lit dot gives 0.25 * 4 = 1, which is 255.
            float scale = (float) height / dots.height();
            int width = Math.max(1, Math.round(dots.width() * scale));
            if (width <= PAGE && height <= PAGE) {
                byte[] cover = new byte[width * height];
                for (int y = 0; y < height; y++) {
                    float top = y / scale;
                    float bottom = (y + 1) / scale;
                    for (int x = 0; x < width; x++) {
                        float left = x / scale;
                        float right = (x + 1) / scale;
                        float sum = 0;
                        for (int row = (int) top;
                                row < Math.min(dots.height(),
                                        Math.ceil(bottom)); row++) {
                            float rowShare = Math.min(row + 1, bottom)
                                    - Math.max(row, top);
                            for (int col = (int) left;
                                    col < Math.min(dots.width(),
                                            Math.ceil(right)); col++) {
                                if (dots.dots()[row * dots.width()
                                        + col] != 0) {
                                    sum += rowShare
                                            * (Math.min(col + 1, right)
                                            - Math.max(col, left));
                                }
                            }
                        }
                        cover[y * width + x] = (byte) Math.min(255,
                                Math.round(sum * scale * scale * 255));
                    }
                }
                Page page = place(width, height);
                int u = page.cursorX, v = page.shelfY;
                for (int row = 0; row < height; row++) {
                    System.arraycopy(cover, row * width, page.alpha,
                            (v + row) * PAGE + u, width);
                }
                page.cursorX += width + 1;
                page.version++;
                // Top is minus the scaled ascent, which puts the glyph's top row above the
                // baseline origin.
                found = new Glyph(page, u, v, width, height,
                        0f, -dots.ascent() * scale);
            }
        }
        glyphs.put(key, found);
        return found;
    }

    private Glyph rasterise(FontFace face, int glyph, float pixelSize) {
        TrueType.Path path = face.font().outline(glyph);
        if (path.segments().isEmpty()) {
            return EMPTY;  // whitespace: no pixels
        }
        float scale = pixelSize / face.font().unitsPerEm;
        // bounds in pixels, y-down (flip the font's y-up)
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE,
                maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] seg : path.segments()) {
            for (int i = 0; i < seg.length; i += 2) {
                minX = Math.min(minX, seg[i]);
                maxX = Math.max(maxX, seg[i]);
                minY = Math.min(minY, seg[i + 1]);
                maxY = Math.max(maxY, seg[i + 1]);
            }
        }
        // The bounds include control points, and each side gets one extra pixel; y is negated so
        // the font's y-up becomes bitmap y-down. At 16 px and 2048 units per em, x from 100 to
        // 1100 gives x0 = -1, x1 = 10 and a width of 11.
        int x0 = (int) Math.floor(minX * scale) - 1;
        int x1 = (int) Math.ceil(maxX * scale) + 1;
        int y0 = (int) Math.floor(-maxY * scale) - 1;
        int y1 = (int) Math.ceil(-minY * scale) + 1;
        int w = x1 - x0, h = y1 - y0;
        if (w <= 0 || h <= 0 || w > PAGE || h > PAGE) {
            return EMPTY;
        }
        Raster r = new Raster(w, h);
        for (float[] seg : path.segments()) {
            // Segments are told apart by length: 4 floats is a line, 8 a cubic, and anything else
            // is read as a quadratic with one control point.
            if (seg.length == 4) {
                r.line(seg[0] * scale - x0, -seg[1] * scale - y0,
                        seg[2] * scale - x0, -seg[3] * scale - y0);
            } else if (seg.length == 8) {  // cubic
                r.cubic(seg[0] * scale - x0, -seg[1] * scale - y0,
                        seg[2] * scale - x0, -seg[3] * scale - y0,
                        seg[4] * scale - x0, -seg[5] * scale - y0,
                        seg[6] * scale - x0, -seg[7] * scale - y0);
            } else {
                r.quad(seg[0] * scale - x0, -seg[1] * scale - y0,
                        seg[2] * scale - x0, -seg[3] * scale - y0,
                        seg[4] * scale - x0, -seg[5] * scale - y0);
            }
        }
        byte[] cov = r.coverage();
        Page page = place(w, h);
        int u = page.cursorX, v = page.shelfY;
        for (int row = 0; row < h; row++) {
            System.arraycopy(cov, row * w, page.alpha,
                    (v + row) * PAGE + u, w);
        }
        // Leaves a one-pixel gap before the next glyph on the shelf.
        page.cursorX += w + 1;
        page.version++;
        // x0 and y0 are the bitmap's top-left offset from the pen origin, in y-down pixels.
        return new Glyph(page, u, v, w, h, x0, y0);
    }

    /**
     * Chooses where a w by h block goes but leaves the copy and the cursor advance to the caller,
     * who must do both before the next place(); w and h must not exceed PAGE. A block that
     * overflows the shelf's width opens a new shelf below the tallest glyph plus a one-pixel gap.
     * If that runs past the bottom, a fresh page starts at 0,0, and earlier pages are never
     * revisited.
     */
    private Page place(int w, int h) {
        Page page = pages.isEmpty() ? null : pages.get(pages.size() - 1);
        if (page != null && page.cursorX + w > PAGE) {
            page.shelfY += page.shelfH + 1;
            page.shelfH = 0;
            page.cursorX = 0;
        }
        if (page == null || page.shelfY + h > PAGE) {
            page = new Page(pages.size());
            pages.add(page);
        }
        // The shelf height grows to the tallest block placed on it, which sets where the next
        // shelf starts.
        page.shelfH = Math.max(page.shelfH, h);
        return page;
    }

}
