/*
 * Draws one or more series of samples as a line graph into whatever box its paint slot is given,
 * reading the series fresh from the supplier on every paint. The scale runs from zero up to the
 * largest sample, never below floor, rounded up to a multiple of 5, with labels at zero, half and
 * top down the left side. Shorter series are pushed right so the last sample of every series sits
 * at the right edge. NaN samples leave gaps, and runs of equal values are drawn as one line.
 */
package dev.calbevel.armaweave.widgets;

import dev.calbevel.armaweave.Canvas;
import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.embed.View;

import java.util.List;
import java.util.function.Supplier;

/**
 * A time series graph drawn into the box it is given.
 */
public final class TimeGraph {

    /**
     * Samples are plotted left to right in array order; NaN marks a gap.
     */
    public record Series(String name, int argb, double[] samples) {}

    private final Supplier<List<Series>> series;
    /**
     * Lowest top for the scale, used even when every sample is smaller or there are none.
     */
    private final double floor;
    private final String unit;

    private static final float AXIS_SIZE = 6f;
    private static final float AXIS_LINE = 8f;

    public TimeGraph(Supplier<List<Series>> series, double floor, String unit) {
        this.series = series;
        this.floor = floor;
        this.unit = unit;
    }

    /**
     * Hooks this graph's drawing onto the given path of the view, with labels in the given font
     * family.
     */
    public void register(View view, String path, String family) {
        view.paint(path, slot(family));
    }

    public View.SlotPaint slot() {
        return slot("sans-serif");
    }

    public View.SlotPaint slot(String family) {
        // The values argument is ignored; all data comes from the supplier.
        return (c, x, y, w, h, values) -> draw(c, family, x, y, w, h);
    }

    private void draw(Canvas c, String family, float x, float y, float w, float h) {
        // A null or blank family falls back to sans-serif.
        var axis = Font.of(family == null || family.isBlank() ? "sans-serif" : family,
                AXIS_SIZE, false, false);

        var all = series.get();
        double top = floor;
        // Starting at 2 keeps the step divisor at one or more even with no series or one-sample
        // series.
        int longest = 2;
        for (var s : all) {
            longest = Math.max(longest, s.samples().length);
            for (double v : s.samples()) {
                if (!Double.isNaN(v)) { top = Math.max(top, v); }
            }
        }
        // Rounds the top up to a multiple of 5: a largest value of 12.3 gives 15, while 20 stays
        // 20.
        top = Math.ceil(top / 5) * 5;

        // The 22 pixels on the left leave room for the axis labels.
        float left = x + 22, right = x + w - 2;
        float bottom = y + h - 2, up = y + 4;

        c.fillRoundRect(left, up, right - left, bottom - up, 2, 0xFF1B232C);
        for (int i = 0; i <= 2; i++) {
            float gy = bottom - (bottom - up) * i / 2f;

            // Only the middle grid line is drawn; the box edges stand for zero and the top.
            if (i > 0 && i < 2) { c.fillRect(left, gy, right - left, 1, 0x22FFFFFF); }
            // Labels are cut to whole numbers and only the top carries the unit; a top of 15 with
            // unit "ms" gives 0, 7 and "15 ms".
            var label = (int)(top * i / 2.0) + (i == 2 ? " " + unit : "");
            // Keep the label beside the line it names, but inside the box.
            float ty = Math.max(y, Math.min(y + h - AXIS_LINE, gy - AXIS_LINE / 2f));
            c.text(label, x, ty, axis, 0x99FFFFFF);
        }

        // The spacing between samples, set by the longest series so every series shares it.
        float step = (right - left) / (longest - 1);
        for (var s : all) {
            var v = s.samples();
            // With a longest series of 10 and this one of 4, it starts 6 steps in, so both end at
            // the right edge.
            float offset = (longest - v.length) * step;
            int start = -1;

            for (int i = 1; i < v.length; i++) {
                // A NaN on either side breaks the line and ends any run of equal values.
                if (Double.isNaN(v[i - 1]) || Double.isNaN(v[i])) { start = -1; continue; }

                // One segment along a run of repeated values rather than one per sample.
                boolean flat = v[i] == v[i - 1];
                if (flat && start < 0) { start = i - 1; }
                // The run ends when the value changes, at the last sample, or when the next sample
                // is NaN or different; the last-sample test comes first so v[i + 1] is only read
                // when it exists.
                boolean runEnds = !flat
                        || i == v.length - 1 || Double.isNaN(v[i + 1]) || v[i + 1] != v[i];
                if (!runEnds) { continue; }
                // A flat run is drawn from where it started, and a change from the sample just
                // before.
                int from = flat ? start : i - 1;
                start = -1;

                float x0 = left + offset + from * step;
                float x1 = left + offset + i * step;
                // Heights are scaled against the top, so a sample equal to the top reaches the
                // upper edge of the plot.
                float y0 = bottom - (float)(v[from] / top) * (bottom - up);
                float y1 = bottom - (float)(v[i] / top) * (bottom - up);

                c.line(x0, y0, x1, y1, 1.2f, s.argb());
            }
        }
    }
}
