/*
 * Combines one premultiplied ARGB source pixel with one destination pixel. Porter-Duff operators
 * go to porterDuff, which weights the premultiplied channels directly. Blend modes unpremultiply
 * both pixels, run blend (channel for the separable modes, the lum, sat, setLum and setSat helpers
 * for the rest), then recombine the result into a premultiplied pixel.
 */
package dev.calbevel.armaweave.canvas;

/**
 * Canvas2D compositing: the Porter-Duff operators over premultiplied pixels and the
 * separable and non-separable blend modes of {@code globalCompositeOperation}.
 */
final class CanvasBlend {

    private CanvasBlend() {}

    /** Composites premultiplied source {@code s} onto premultiplied destination {@code d}. */
    static int apply(Composite op, int s, int d) {
        float as = (s >>> 24) / 255f, ab = (d >>> 24) / 255f;
        // Relies on Composite declaring every Porter-Duff operator at or before XOR and every
        // blend mode after it.
        if (op.ordinal() <= Composite.XOR.ordinal()) return porterDuff(op, s, d, as, ab);

        // Blend modes work on unpremultiplied colours; the composite formula below yields
        // premultiplied output.
        if (as == 0) return d;
        // Both early returns also keep straight() from dividing by a zero alpha: a transparent
        // source leaves the destination as is, and a transparent destination takes the source.
        if (ab == 0) return s;
        float[] cs = straight(s, as), cb = straight(d, ab), mixed = blend(op, cb, cs);
        // The result alpha is the source-over union: as 0.5 over ab 0.5 gives 0.75, stored as
        // round(191.25) = 191 in the top byte.
        float ao = as + ab - as * ab;
        int out = Math.round(ao * 255f) << 24;
        for (int i = 0; i < 3; i++) {
            float co = (1 - ab) * as * cs[i] + (1 - as) * ab * cb[i] + as * ab * mixed[i];
            // Each colour channel is capped at the output alpha so the pixel stays premultiplied;
            // i picks the shift 16, 8 or 0 for red, green and blue.
            out |= clamp(Math.round(co * 255f), Math.round(ao * 255f)) << (16 - 8 * i);
        }
        return out;
    }

    /** The Porter-Duff operators (factors over premultiplied channels). */
    private static int porterDuff(Composite op, int s, int d, float as, float ab) {
        float fa, fb;
        switch (op) {
            case SOURCE_OVER -> { fa = 1; fb = 1 - as; }
            case SOURCE_IN -> { fa = ab; fb = 0; }
            case SOURCE_OUT -> { fa = 1 - ab; fb = 0; }
            case SOURCE_ATOP -> { fa = ab; fb = 1 - as; }
            case DESTINATION_OVER -> { fa = 1 - ab; fb = 1; }
            case DESTINATION_IN -> { fa = 0; fb = as; }
            case DESTINATION_OUT -> { fa = 0; fb = 1 - as; }
            case DESTINATION_ATOP -> { fa = 1 - ab; fb = as; }
            case LIGHTER -> { fa = 1; fb = 1; }
            case COPY -> { fa = 1; fb = 0; }
            default -> { fa = 1 - ab; fb = 1 - as; } // xor
        }
        int out = 0;
        // All four bytes, alpha included, use the same factors. Source-over of 0x80800000 onto
        // opaque blue 0xFF0000FF gives fb = 127/255, so alpha 128 + 127 = 255, red 128 and blue
        // 127, giving 0xFF80007F.
        for (int sh = 0; sh < 32; sh += 8) {
            float v = fa * ((s >>> sh) & 0xFF) + fb * ((d >>> sh) & 0xFF);
            // Math.min caps sums above 255, as LIGHTER produces when two bright pixels add.
            out |= Math.min(255, Math.round(v)) << sh;
        }
        // Clamp colour channels to alpha so the result stays premultiplied.
        int a = out >>> 24, r = Math.min(a, (out >> 16) & 0xFF), g = Math.min(a, (out >> 8) & 0xFF),
                b = Math.min(a, out & 0xFF);
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int clamp(int v, int max) {
        return Math.max(0, Math.min(max, v));
    }

    /** Unpremultiplies one pixel into straight [0,1] channels. */
    private static float[] straight(int p, float a) {
        // Divides each channel by the alpha fraction: premultiplied red 64 with alpha byte 128
        // becomes 0.5.
        return new float[]{((p >> 16) & 0xFF) / 255f / a, ((p >> 8) & 0xFF) / 255f / a, (p & 0xFF) / 255f / a};
    }

    /** The blend function B(Cb, Cs). */
    private static float[] blend(Composite op, float[] cb, float[] cs) {
        return switch (op) {
            case HUE -> setLum(setSat(cs, sat(cb)), lum(cb));
            case SATURATION -> setLum(setSat(cb, sat(cs)), lum(cb));
            case COLOR -> setLum(cs, lum(cb));
            case LUMINOSITY -> setLum(cb, lum(cs));
            default -> {
                float[] r = new float[3];
                for (int i = 0; i < 3; i++) r[i] = channel(op, cb[i], cs[i]);
                yield r;
            }
        };
    }

    /** B(Cb,Cs) for one channel (separable blend modes). */
    private static float channel(Composite op, float b, float s) {
        return switch (op) {
            case MULTIPLY -> b * s;
            case SCREEN -> b + s - b * s;
            case OVERLAY -> hardLight(s, b); // reversed operands of hard-light
            case DARKEN -> Math.min(b, s);
            case LIGHTEN -> Math.max(b, s);
            // A zero backdrop stays 0 and a full source gives 1, which also avoids dividing by 1 -
            // s = 0.
            case COLOR_DODGE -> b == 0 ? 0 : s >= 1 ? 1 : Math.min(1, b / (1 - s));
            // Burn mirrors dodge: a full backdrop stays 1 and a zero source gives 0, which avoids
            // dividing by s.
            case COLOR_BURN -> b >= 1 ? 1 : s <= 0 ? 0 : 1 - Math.min(1, (1 - b) / s);
            case HARD_LIGHT -> hardLight(b, s);
            case SOFT_LIGHT -> softLight(b, s);
            case DIFFERENCE -> Math.abs(b - s);
            default -> b + s - 2 * b * s; // exclusion
        };
    }

    private static float hardLight(float b, float s) {
        return s <= .5f ? b * 2 * s : b + (2 * s - 1) - b * (2 * s - 1);
    }

    private static float softLight(float b, float s) {
        if (s <= .5f) return b - (1 - 2 * s) * b * (1 - b);
        float d = b <= .25f ? ((16 * b - 12) * b + 4) * b : (float) Math.sqrt(b);
        return b + (2 * s - 1) * (d - b);
    }

    private static float lum(float[] c) {
        return .3f * c[0] + .59f * c[1] + .11f * c[2];
    }

    private static float sat(float[] c) {
        return Math.max(c[0], Math.max(c[1], c[2])) - Math.min(c[0], Math.min(c[1], c[2]));
    }

    private static float[] setLum(float[] c, float l) {
        float d = l - lum(c);
        float[] r = {c[0] + d, c[1] + d, c[2] + d};
        float lu = lum(r), n = Math.min(r[0], Math.min(r[1], r[2])), x = Math.max(r[0], Math.max(r[1], r[2]));
        // When a channel falls below 0 or rises above 1, all channels are pulled toward the
        // luminosity lu, which fits the colour into range while keeping lu unchanged.
        if (n < 0)
            for (int i = 0; i < 3; i++)
                r[i] = lu + (r[i] - lu) * lu / (lu - n);
        if (x > 1)
            for (int i = 0; i < 3; i++)
                r[i] = lu + (r[i] - lu) * (1 - lu) / (x - lu);
        return r;
    }

    private static float[] setSat(float[] c, float s) {
        int max = 0, min = 0;
        for (int i = 1; i < 3; i++) {
            if (c[i] > c[max]) max = i;
            if (c[i] < c[min]) min = i;
        }
        float[] r = new float[3];
        if (max == min) return r; // all channels equal -> grey, zero saturation
        // Indices 0, 1 and 2 sum to 3, so this is the remaining index. Ties keep the first index
        // found, so max and min differ whenever any channel differs.
        int mid = 3 - max - min;
        // The middle channel keeps its relative position, and r[min] stays 0 from allocation. c =
        // (0.2, 0.5, 0.8) with s 0.3 gives (0, 0.15, 0.3).
        r[mid] = (c[mid] - c[min]) * s / (c[max] - c[min]);
        r[max] = s;
        return r;
    }
}
