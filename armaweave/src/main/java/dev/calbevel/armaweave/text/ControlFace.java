package dev.calbevel.armaweave.text;

/**
 * Placeholder face for control characters (C0/C1 controls and DEL, but not
 * TAB, LF or CR): each is drawn as a framed box holding its four-digit hex
 * code in two rows of two, with the digits rasterised from the base face.
 */
final class ControlFace extends Face {

    private static final float DIGIT = 0.30f;   // digit size, em

    private static final float PAD = 0.07f;     // frame-to-digits inset, em

    private static final float HEIGHT = 0.80f;  // frame height, em

    private final Face base;

    ControlFace(Face base) {
        super("control:" + base.id(), 400, false);
        this.base = base;
    }

    /** Reports the base face's family. */
    @Override
    public String family() {
        return base.family();
    }

    /** C0 and C1 controls and DEL, except TAB, LF and CR. */
    static boolean isControl(int cp) {
        // Covers 0x00 to 0x1F and 0x7F to 0x9F; TAB, LF and CR are excluded by name.
        return cp != '\t' && cp != '\n' && cp != '\r' && (cp < 0x20 || (cp >= 0x7F && cp < 0xA0));
    }

    @Override
    public int glyph(int cp) {
        return cp; // pass-through id; rasterise interprets the code point
    }

    @Override
    public boolean has(int cp) {
        // has decides coverage, while glyph accepts any code point without checking.
        return isControl(cp);
    }

    /**
     * Advance of one digit at the digit size, taken from the base face's '0';
     * when the base has no usable '0', 0.6 of the digit size.
     */
    private float digit(float size) {
        int zero = base.glyph('0');
        float a = zero > 0 ? base.advance(zero, size * DIGIT) : 0;
        // Falls back when the base lacks '0' or reports a non-positive advance.
        return a > 0 ? a : size * DIGIT * 0.6f;
    }

    /** Two digit columns, the padding on both sides and the two frame strokes. */
    @Override
    public float advance(int glyph, float size) {
        // At size 16 with the fallback digit width 16*0.3*0.6 = 2.88, padding of 0.07*16 = 1.12
        // and a stroke of 1, the advance is 2*2.88 + 2*1.12 + 2 = 10.
        float t = Math.max(1f, size / 16f);
        return 2 * digit(size) + 2 * PAD * size + 2 * t;
    }

    @Override
    public float ascent(float size) {
        return base.ascent(size);
    }

    @Override
    public float descent(float size) {
        return base.descent(size);
    }

    @Override
    public float lineGap(float size) {
        return base.lineGap(size);
    }

    @Override
    public float capHeight(float size) {
        return base.capHeight(size);
    }

    @Override
    public Coverage rasterise(int glyph, float px) {
        // Both sides are at least 3 px, which leaves room for a one-pixel stroke on each edge.
        int w = Math.max(3, Math.round(advance(glyph, px)));
        // The frame: a box HEIGHT em tall with strokes about px/16 thick.
        int h = Math.max(3, Math.round(px * HEIGHT));
        int t = Math.max(1, Math.round(px / 16f));
        byte[] a = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Only the outer t pixels on each side are set, so the inside stays clear for the
                // digits.
                if (x < t || y < t || x >= w - t || y >= h - t) a[y * w + x] = (byte) 0xFF;
            }
        }
        // Only the low 16 bits are shown; for example, 0x1B becomes 001B, drawn as 00 over 1B.
        String hex = String.format("%04X", glyph & 0xFFFF);
        // Digits are rasterised at the digit size and merged into the frame.
        float dpx = px * DIGIT;
        float cell = digit(px);
        float rowH = (h - 2 * t) / 2f; // two hex-digit rows
        for (int k = 0; k < 4; k++) {
            int g = base.glyph(hex.charAt(k));
            Coverage c = g > 0 ? base.rasterise(g, dpx) : null;
            if (c == null) continue;
            // Two rows of two: k%2 picks the column, k/2 the row.
            float cx = t + PAD * px + (k % 2) * cell;
            float rowTop = t + (k / 2) * rowH;
            // Baseline near the bottom of the row, at least one pixel above it.
            float baseY = rowTop + rowH - Math.max(1f, rowH * 0.12f);
            // The digit's own left and top offsets place its image relative to its pen position
            // and baseline.
            int ox = Math.round(cx + c.left());
            int oy = Math.round(baseY + c.top());
            for (int y = 0; y < c.height(); y++) {
                for (int x = 0; x < c.width(); x++) {
                    int dstX = ox + x;
                    int dstY = oy + y;
                    // Digit pixels that fall outside the box are clipped.
                    if (dstX < 0 || dstY < 0 || dstX >= w || dstY >= h) continue;
                    int v = c.alpha()[y * c.width() + x] & 0xFF;
                    // Max merging keeps frame pixels fully opaque where a digit overlaps them.
                    a[dstY * w + dstX] = (byte) Math.max(a[dstY * w + dstX] & 0xFF, v);
                }
            }
        }
        // The box sits on the baseline, extending h pixels above it.
        return new Coverage(w, h, 0, -h, a);
    }
}
