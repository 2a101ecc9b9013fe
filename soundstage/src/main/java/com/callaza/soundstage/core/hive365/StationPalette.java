/*
 * The colours of the station's pages and cards: a dark night palette with a honey accent, or one
 * derived from the cover art on air: the art's strongest hue becomes the accent and tints the dark
 * surfaces, so the card matches the song. Colours are opaque ARGB.
 */
package com.callaza.soundstage.core.hive365;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

/** Station palettes. */
public final class StationPalette {

    /** One palette's colour tokens. */
    public record Tokens(int background, int text, int textSecondary, int textTertiary, int card, int tonal,
                         int accent, int onAccent, int onAirCard, int chip, int nav, int navBorder, int outline,
                         int outlineStrong, int accentContainer, int live, int idle) {
    }

    /** The station's own night palette. */
    public static final Tokens HIVE_NIGHT = of(43f / 360f, 0.96f);

    /** Pixels a hue needs, as a share of the sample, to count as the art's colour. */
    private static final double MIN_SHARE = 0.04;

    private StationPalette() {
    }

    /** The palette of cover art sampled as ARGB pixels, or null when the art has no clear colour. */
    public static @Nullable Tokens derive(int[] argb) {
        if (argb == null || argb.length == 0) return null;
        double[] weight = new double[36];
        float[] hsb = new float[3];
        for (int pixel : argb) {
            if ((pixel >>> 24) < 128) continue;
            Color.RGBtoHSB(pixel >> 16 & 0xFF, pixel >> 8 & 0xFF, pixel & 0xFF, hsb);
            // Only coloured, visible pixels say anything of the art's hue.
            if (hsb[1] < 0.25f || hsb[2] < 0.2f) continue;
            weight[Math.min(35, (int) (hsb[0] * 36))] += hsb[1] * hsb[2];
        }
        int best = 0;
        for (int i = 1; i < weight.length; i++) if (weight[i] > weight[best]) best = i;
        if (weight[best] < MIN_SHARE * argb.length * 0.25) return null;
        return of((best + 0.5f) / 36f, 0.8f);
    }

    /** A dark palette around {@code hue} with an accent of {@code saturation}. */
    private static Tokens of(float hue, float saturation) {
        int accent = hsb(hue, saturation, 0.98f);
        return new Tokens(hsb(hue, 0.35f, 0.09f), 0xFFF4F1EA, 0xFFC9C4BA, 0xFF8F8A80,
                hsb(hue, 0.30f, 0.14f), hsb(hue, 0.30f, 0.20f), accent, 0xFF1A1408,
                hsb(hue, 0.45f, 0.24f), hsb(hue, 0.25f, 0.26f), hsb(hue, 0.35f, 0.07f),
                hsb(hue, 0.25f, 0.22f), hsb(hue, 0.15f, 0.32f), hsb(hue, 0.15f, 0.50f),
                hsb(hue, 0.55f, 0.30f), 0xFFE5484D, hsb(hue, 0.15f, 0.40f));
    }

    private static int hsb(float hue, float saturation, float brightness) {
        return 0xFF000000 | Color.HSBtoRGB(hue, saturation, brightness);
    }
}
