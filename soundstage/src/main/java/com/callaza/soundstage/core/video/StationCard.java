/*
 * Lays out the station now-playing card and fills the shader parameters for it. The static methods
 * turn a canvas size and a track into a Layout on a fixed surface. set stores the track, the
 * labels and a palette derived from the cover art. shown, time and params read that state back,
 * and params recomputes the layout for the card's own width and height. Until set has run, the
 * track is null and params puts the bar strip at the surface's top.
 */
package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.TrackTime;
import com.callaza.soundstage.core.hive365.StationNowPlaying;
import com.callaza.soundstage.core.hive365.StationPalette;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Geometry and shader parameters for the station now-playing card. Landscape canvases are laid out
 * on a 960x540 surface, portrait ones on a surface 540 wide and as tall as the canvas' aspect makes
 * it; {@link Layout#u()} scales that surface to the canvas.
 */
public final class StationCard {

    /** Spectrum bars across the column. */
    public static final int BARS = 32;

    /**
     * Fixed positions on the 960x540 landscape surface; COLUMN_X and COLUMN_W also place the bar
     * box in params.
     */
    public static final float ROW_TOP = 143.0f;
    public static final float ROW_BOTTOM = 513.0f;
    public static final float COLUMN_X = 436.8f;
    public static final float COLUMN_W = 475.2f;
    public static final float TEXT_X = 460.8f;
    public static final float TEXT_W = 427.2f;

    private final int width;
    private final int height;
    /**
     * Null until set is first called; time and params handle that case.
     */
    private StationNowPlaying np;

    /** The words painted on the card. */
    public record Labels(String station, String upNext, String autoDj,
                         String live, String justPlayed,
                         String choon, String poon, String djftw) {
    }

    /** What the card shows: the track, its colours, the words and the time text. */
    public record Shown(StationNowPlaying np, StationPalette.Tokens tokens, Labels labels, String time) {
    }

    /** Where the card sits on its layout surface, and the scale from that surface to the canvas. */
    public record Layout(boolean portrait, float w, float h, float u,
                         float artSide, float artX, float artY,
                         float colX, float colW, float colTop) {

        /** Top of the bar strip, 97 units below the column's top. */
        public float barsTop() {
            return colTop + 97.0f;
        }
    }

    /** Side of the landscape cover art. */
    public static float artSide() {
        // Always 338, the smaller of the two.
        return Math.min(338.0f, 356.8f);
    }

    /** Whether the footer is drawn: there is history, or an up-next title on a non-live station. */
    public static boolean footer(StationNowPlaying np) {
        // Up-next only counts for a non-live station, so a live station with an empty history has
        // no footer.
        return !np.history().isEmpty() || (!np.live() && !np.nextTitle().isEmpty());
    }

    /** Top of the landscape text block on the layout surface. */
    public static float blockTop(StationNowPlaying np) {
        // Worked: with a footer h = 335 and the top is 328 - 167.5 = 160.5; without one it is 328
        // - 130.5 = 197.5.
        float h = 261 + (footer(np) ? 74 : 0);
        return 328.0f - h / 2;
    }

    /** Top of the landscape bar strip on the layout surface. */
    public static float barsTop(StationNowPlaying np) {
        // Matches Layout.barsTop, 97 units below the block top: for example 160.5 + 97 = 257.5
        // with a footer.
        return blockTop(np) + 85.0f + 12.0f;
    }

    /**
     * The composition for a canvas: landscape when it is at least as wide as tall, with the art on
     * the left and the text block centred beside it; portrait otherwise, with the art below the top
     * bar and the column under it. {@code np} decides whether the text block has a footer.
     */
    public static Layout layout(int width, int height, StationNowPlaying np) {
        // A null track is treated as having no footer.
        float blockH = 261 + (np != null && footer(np) ? 74 : 0);
        if (width >= height) {
            // u fits the 960x540 surface inside the canvas. For example, 1920x1200 gives min(2.0,
            // 2.22) = 2.0, and params centres the leftover margin.
            float u = Math.min(width / 960.0f, height / 540.0f);
            float side = artSide();
            float paneW = 356.8f;
            // The art is centred in a 356.8-wide pane starting at x 64; with side 338 this gives
            // 64 + 9.4 = 73.4.
            float artX = 64.0f + (paneW - side) / 2;
            float artY = 328.0f - side / 2;
            float colTop = 328.0f - blockH / 2;
            return new Layout(false, 960.0f, 540.0f, u, side, artX, artY,
                    COLUMN_X, COLUMN_W, colTop);
        }
        // Portrait scales by width alone, and h is the surface height that fills the canvas. For
        // example, 1080x1920 gives u = 2 and h = 960.
        float u = width / 540.0f;
        float h = height / u;
        float artY = 136.0f;
        // The art side is the smallest of 492, 45% of h, and the space left after the text block
        // and gaps, but never under 120. For h = 960 without a footer: min(492, 432, 539) = 432.
        float artSide = Math.max(120.0f, Math.min(Math.min(492.0f, 0.45f * h),
                h - artY - 4.0f - blockH - 20.0f));
        float artX = (540.0f - artSide) / 2;
        float colTop = artY + artSide + 4.0f;
        return new Layout(true, 540.0f, h, u, artSide, artX, artY,
                0, 540.0f, colTop);
    }

    private Labels labels = new Labels("", "", "", "", "", "", "", "");
    private StationPalette.Tokens tokens = StationPalette.HIVE_NIGHT;

    StationCard(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void set(StationNowPlaying np, BufferedImage cover, Labels labels, boolean matchArt) {
        this.np = np;
        this.labels = labels;
        // The palette is derived from a 48x48 sample of the cover art, when asked for and the art is real.
        StationPalette.Tokens derived = null;
        // When matching is off, the art is a placeholder, or derive returns null, the card falls
        // back to HIVE_NIGHT.
        if (matchArt && cover != null && !np.placeholderArt()) {
            BufferedImage small = NowPlayingCardPainter.smooth(cover, 48, 48);
            // With a scansize of 48, getRGB returns the 2304 pixels row by row.
            derived = StationPalette.derive(small.getRGB(0, 0, 48, 48, null, 0, 48));
        }
        this.tokens = derived != null ? derived : StationPalette.HIVE_NIGHT;
    }

    /** The colours for the track on air. */
    StationPalette.Tokens tokens() {
        return tokens;
    }

    /** What the card shows at {@code position}. */
    Shown shown(long position) {
        return new Shown(np, tokens, labels, time(position));
    }

    /**
     * Fills the shader's parameter block: canvas size, the bar strip's box (taken from
     * {@code boxes} when given), colours, and the height of each bar from {@code bars}.
     */
    void params(CardParams p, double[] bars, long position, Map<String, int[]> boxes) {
        // A boxes map without a bars entry zeroes the box further down instead of using the
        // computed one.
        int[] box = boxes == null ? null : boxes.get("bars");
        p.set(CardParams.MODE, CardParams.MODE_CARD);
        long duration = np == null ? 0 : np.durationMillis();
        // Bars up to the played share of the track; all of them when there is no duration.
        int played = duration > 0
                ? (int) Math.round(BARS * Math.max(0.0, Math.min(1.0, (double) position / duration)))
                : BARS;
        // Example: 30 s into a 120 s track gives round(32 * 0.25) = 8 played bars. Slot 1 is 4
        // while some bars are unplayed and 0 once all 32 are.
        p.set(CardParams.FLAGS, played < BARS ? CardParams.FLAG_SPLIT : 0);
        p.set(CardParams.WIDTH, width);
        p.set(CardParams.HEIGHT, height);
        Layout lay = layout(width, height, np);
        float u = lay.u();
        // ox and oy centre the scaled surface in the canvas; a 1920x1200 landscape canvas with u =
        // 2 gives ox = 0 and oy = 60.
        float ox = (width - lay.w() * u) / 2.0f;
        float oy = (height - lay.h() * u) / 2.0f;
        float barsTop = np == null ? 0.0f : lay.barsTop();
        // The bar box is inset 24 units inside the column on each side and is 40 units tall.
        int left = Math.round(ox + (lay.colX() + 24.0f) * u);
        int right = Math.round(ox + (lay.colX() + lay.colW() - 24.0f) * u);
        int top = Math.round(oy + barsTop * u);
        int bottom = Math.round(oy + (barsTop + 40.0f) * u);
        if (box != null) {
            left = box[0];
            top = box[1];
            right = box[2];
            bottom = box[3];
        } else if (boxes != null) {
            left = 0;
            right = 0;
            top = 0;
            bottom = 0;
        }
        p.set(CardParams.BAR_LEFT, left);
        p.set(CardParams.BAR_RIGHT, right);
        p.set(CardParams.BARS_TOP, top);
        p.set(CardParams.BARS_BOTTOM, bottom);
        p.colour(CardParams.BAR_RG, tokens.accent());
        p.colour(CardParams.BAR2_RG, tokens.idle());
        p.set(CardParams.BAR_COUNT, BARS);
        p.set(CardParams.BAR_SPLIT, played);
        p.colour(CardParams.PLAIN_TOP_RG, tokens.background());
        p.colour(CardParams.PLAIN_BOTTOM_RG, tokens.background());
        float max = bottom - top;
        for (int i = 0; i < BARS; i++) {
            double h = bars == null ? 0.0 : barPeak(bars, i, BARS);
            h = Math.max(0.0, Math.min(1.0, h));
            // Each bar is at least 3 surface units tall and is stored times 16. For example, h =
            // 0.5 in an 80-pixel box with u = 2 writes 640.
            p.set(CardParams.BAR_HEIGHTS + i, Math.round((float) Math.max(3.0f * u, h * max) * 16.0f));
        }
        p.set(CardParams.PROGRESS_H, 0);
    }

    /** Elapsed and total time separated by {@code |}, or the live label when the track has no duration. */
    String time(long position) {
        // Example: one minute into a three-minute track gives format(60000, 180000), a bar, then
        // format(180000, 180000).
        return np != null && np.durationMillis() > 0
                ? TrackTime.format(position, np.durationMillis()) + "|"
                        + TrackTime.format(np.durationMillis(), np.durationMillis())
                : labels.live();
    }

    /** Peak of the {@code bands} that fall into {@code bar} of {@code count}. */
    static double barPeak(double[] bands, int bar, int count) {
        // Bands are split evenly, so 64 bands over 32 bars give bar 5 bands 10 and 11. With fewer
        // bands than bars, to is raised to from + 1 so each bar still reads one band. An empty
        // array gives 0.
        int from = bar * bands.length / count;
        int to = Math.max(from + 1, (bar + 1) * bands.length / count);
        double peak = 0;
        for (int j = from; j < Math.min(bands.length, to); j++) {
            peak = Math.max(peak, bands[j]);
        }
        return peak;
    }
}
