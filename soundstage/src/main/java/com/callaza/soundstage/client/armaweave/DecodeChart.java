/*
 * Paints a strip of per-second bars: each bar's coloured height is the share of that second's
 * frames that showed, in the colour of the decoder that produced them, with red above it when
 * frames were missed. computer() turns a DecodeMetrics snapshot into the plain Bars arrays, using
 * ComputerDecoders.rgb so each colour matches its decoder's row. paint() pulls Bars from the
 * supplied source at most once per READ_NANOS and reuses the cached copy in between. The cache
 * fields are plain, unsynchronised fields.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.core.video.DecodeMetrics;

import dev.calbevel.armaweave.Canvas;
import dev.calbevel.armaweave.media.widgets.MediaPanel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Per second the bars beside the video: how much of each second showed, and what decoded it.
 *
 * <p>Rebuilt no more than twice a second: the story changes a second at a time.
 */
final class DecodeChart implements Shown.Paint {

    /**
     * How long one reading of the source is reused.
     */
    private static final long READ_NANOS = 500_000_000L;

    /**
     * Dropping ranges over the bar in red.
     */
    private static final int MISSED = 0xE0D9534F;

    /**
     * Called from paint() only, at most once per half second.
     */
    private final Supplier<Bars> source;

    /**
     * A null value forces a read on the first paint.
     */
    private Bars bars;
    private long readAt;

    /**
     * The strip as the bars must draw it. A second whose {@code filled} is {@code NaN} had nothing
     * to show, and stays empty.
     *
     * @param colour    what decoded the second, per second
     * @param missedAbove whether anything was dropped in it: the red sits above the bar, sized by what
     *                  was missed rather than by what did show
     */
    record Bars(float[] filled, int[] colour, boolean[] missedAbove) {

        static final Bars NONE = new Bars(new float[0], new int[0], new boolean[0]);
    }

    DecodeChart(Supplier<Bars> source) {
        this.source = source;
    }

    /**
     * The strip on the computer, read once so the renderer never touches the runtime's types.
     */
    static Bars computer(DecodeMetrics.Snapshot m, List<MediaPanel.Line> providers) {
        // missed and who are indexed by the length of on, so those arrays must be at least as
        // long.
        int[] on = m.shownPerSecond();
        int[] missed = m.missedPerSecond();
        int[] who = m.providerPerSecond();
        String[] names = m.providers();
        Bars bars = empty(on.length);
        for (int i = 0; i < on.length; i++) {
            // Example: 20 shown and 4 missed gives filled 20/24, about 0.83, with the red covering
            // the top sixth.
            int all = on[i] + missed[i];
            if (all == 0) {
                continue;
            }
            // An index outside the names gives no name, which draws in the no-decoder grey.
            String name = who[i] >= 0 && who[i] < names.length ? names[who[i]] : null;
            bars.filled()[i] = (float) on[i] / all;
            // Puts 0xE0 in the top byte, which the packed RGB values from rgb() leave as zero.
            bars.colour()[i] = ComputerDecoders.rgb(providers, name) | 0xE0000000;
            bars.missedAbove()[i] = missed[i] > 0;
        }
        return bars;
    }

    private static Bars empty(int seconds) {
        float[] filled = new float[seconds];
        // NaN marks a second with no frames at all, which paint() skips, leaving a gap.
        Arrays.fill(filled, Float.NaN);
        return new Bars(filled, new int[seconds], new boolean[seconds]);
    }

    @Override
    public void paint(Canvas c, Map<String, Object> values,
                      float x, float y, float w, float h) {
        long now = System.nanoTime();
        // Comparing the difference of two nanoTime readings stays correct even if the counter
        // wraps.
        if (bars == null || now - readAt > READ_NANOS) {
            bars = source.get();
            readAt = now;
        }
        int seconds = bars.filled().length;
        if (seconds == 0) {
            return;
        }
        // Example: w 120 over 60 seconds gives bar 2 and bw 1. bw keeps a one-unit gap between
        // bars but never drops below 1.
        float bar = w / seconds;
        for (int i = 0; i < seconds; i++) {
            float filled = bars.filled()[i];
            if (Float.isNaN(filled)) {
                continue;
            }
            float onHeight = h * filled;
            float bx = x + i * bar;
            float bw = Math.max(1, bar - 1);
            if (onHeight > 0) {
                c.fillRect(bx, y + h - onHeight, bw, onHeight, bars.colour()[i]);
            }
            if (bars.missedAbove()[i]) {
                // The red fills from the top down to the filled part. A second with nothing shown
                // and some frames missed is all red.
                c.fillRect(bx, y, bw, h - onHeight, MISSED);
            }
        }
    }
}
