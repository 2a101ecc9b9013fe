/*
 * Parses an easing function and maps input progress to output progress: the keywords,
 * cubic-bezier() (solved for x by Newton steps with a bisection fallback), steps() with its four
 * jump positions, and linear() with its optional stop positions.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A CSS {@code <easing-function>}. */
public abstract class Easing {

    /** The linear easing. */
    public static final Easing LINEAR = new Easing() {
        // Returns its input unchanged, so progress outside 0 to 1 also passes through.
        @Override public float at(float t) { return t; }
    };

    /** The output progress at input progress t. */
    public abstract float at(float t);

    /** The easing for a value; an unknown value reads as ease, the initial value. */
    public static Easing parse(String value) {
        String v = value == null ? "ease" : value.trim().toLowerCase(Locale.ROOT);
        // Only the part before the first comma outside parentheses is read, so "ease-in, linear"
        // parses as ease-in, while commas inside "cubic-bezier(...)" are skipped because depth is
        // above zero there.
        int comma = topComma(v);
        if (comma >= 0) v = v.substring(0, comma).trim();
        try {
            return switch (v) {
                case "linear" -> LINEAR;
                case "ease-in" -> bezier(0.42, 0, 1, 1);
                case "ease-out" -> bezier(0, 0, 0.58, 1);
                case "ease-in-out" -> bezier(0.42, 0, 0.58, 1);
                case "step-start" -> steps(1, "jump-start");
                case "step-end" -> steps(1, "jump-end");
                default -> function(v);
            };
        } catch (RuntimeException e) {
            // These control points are ease. Any RuntimeException from parsing numbers, reading a
            // missing argument or a rejected value lands here and yields ease.
            return bezier(0.25, 0.1, 0.25, 1);
        }
    }

    /**
     * Returns the index of the first comma at parenthesis depth zero, or -1 when there is none.
     */
    private static int topComma(String v) {
        int depth = 0;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) return i;
        }
        return -1;
    }

    private static Easing function(String v) {
        int open = v.indexOf('(');
        // A value that matched no keyword and has no function syntax, including "ease" itself,
        // reads as ease.
        if (open < 0 || !v.endsWith(")")) return bezier(0.25, 0.1, 0.25, 1);
        String name = v.substring(0, open).trim();
        String[] args = CssWords.splitOn(v.substring(open + 1, v.length() - 1), ',');
        return switch (name) {
            case "cubic-bezier" -> {
                double x1 = Double.parseDouble(args[0]), x2 = Double.parseDouble(args[2]);
                // Both x control points must lie in 0 to 1, which keeps x increasing with s so
                // solve can find one parameter for each input.
                if (args.length != 4 || x1 < 0 || x1 > 1 || x2 < 0 || x2 > 1) throw new IllegalArgumentException(v);
                yield bezier(x1, Double.parseDouble(args[1]), x2, Double.parseDouble(args[3]));
            }
            // Without a second argument the position is "end", so "steps(3)" jumps at the end of
            // each interval.
            case "steps" -> steps(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "end");
            case "linear" -> linear(args);
            default -> throw new IllegalArgumentException(v);
        };
    }

    /** A cubic Bézier easing through (0,0), (x1,y1), (x2,y2), (1,1). */
    static Easing bezier(double x1, double y1, double x2, double y2) {
        return new Easing() {
            @Override public float at(float t) {
                // Before the start, output extends along the tangent at (0,0): for ease-in
                // (0.42,0,1,1) the slope is 0/0.42, so t=-0.5 gives 0. When the first control
                // point sits at the origin, the second one sets the slope.
                if (t <= 0) return x1 > 0 ? (float) (y1 / x1 * t) : x2 > 0 && y1 == 0 && x1 == 0 ? (float) (y2 / x2 * t) : 0;
                if (t >= 1) {
                    // After the end, output extends along the tangent at (1,1); for ease-out
                    // (0,0,0.58,1) the slope is (1-1)/(0.58-1)=0, so output stays 1.
                    if (x2 < 1) return (float) (1 + (y2 - 1) / (x2 - 1) * (t - 1));
                    return x1 < 1 && y2 == 1 && x2 == 1 ? (float) (1 + (y1 - 1) / (x1 - 1) * (t - 1)) : 1;
                }
                // Finds the curve parameter s whose x equals t, then returns the y of the curve at
                // that s.
                double s = solve(t);
                return (float) curve(s, y1, y2);
            }

            private double solve(double x) {
                double s = x;
                // Runs up to eight Newton steps from s=t and stops early once the x error is below
                // 1e-7. A near-flat slope ends the Newton steps and hands over to bisection.
                for (int i = 0; i < 8; i++) {
                    double err = curve(s, x1, x2) - x;
                    if (Math.abs(err) < 1e-7) return s;
                    double d = slope(s, x1, x2);
                    if (Math.abs(d) < 1e-6) break;
                    s -= err / d;
                }
                // Bisection on 0 to 1 first probes s=x, then halves the interval until it is under
                // 1e-7 wide.
                double lo = 0, hi = 1;
                s = x;
                while (hi - lo > 1e-7) {
                    double v = curve(s, x1, x2);
                    if (v < x) lo = s; else hi = s;
                    s = (lo + hi) / 2;
                }
                return s;
            }
        };
    }

    /**
     * One coordinate of the Bézier with end values 0 and 1; for s=0.5, p1=0.42 and p2=1 it gives
     * 0.1575+0.375+0.125=0.6575.
     */
    private static double curve(double s, double p1, double p2) {
        double r = 1 - s;
        return 3 * r * r * s * p1 + 3 * r * s * s * p2 + s * s * s;
    }

    /**
     * The derivative of curve with respect to s, used as the Newton slope.
     */
    private static double slope(double s, double p1, double p2) {
        double r = 1 - s;
        return 3 * r * r * p1 + 6 * r * s * (p2 - p1) + 3 * s * s * (1 - p2);
    }

    /** A step easing with n intervals and a jump position. */
    static Easing steps(int n, String position) {
        String pos = position.trim();
        // For steps(4, jump-both) this gives 5 jumps; steps(1, jump-none) gives 0 jumps and is
        // rejected below.
        int jumps = switch (pos) {
            case "jump-none" -> n - 1;
            case "jump-both" -> n + 1;
            default -> n;
        };
        if (n < 1 || jumps < 1) throw new IllegalArgumentException("steps");
        boolean startJump = pos.equals("start") || pos.equals("jump-start") || pos.equals("jump-both");
        return new Easing() {
            @Override public float at(float t) {
                // Worked example: steps(4, end) at t=0.6 gives floor(2.4)=2, so the output is
                // 2/4=0.5. With jump-both the step becomes 3 out of 5 jumps, so the output is 0.6.
                int step = (int) Math.floor(t * n);
                if (startJump) step++;
                // The clamps apply only to input within 0 to 1, so input outside that range can
                // step below 0 or above 1.
                if (t >= 0 && step < 0) step = 0;
                if (t <= 1 && step > jumps) step = jumps;
                return (float) step / jumps;
            }
        };
    }

    /** A piecewise-linear easing from linear() stops, missing positions spread evenly. */
    static Easing linear(String[] args) {
        List<float[]> pts = new ArrayList<>();
        for (String a : args) {
            String[] w = CssWords.splitSpaces(a);
            float out = Float.parseFloat(w[0]);
            // Each point is stored as {output, input position}. NaN marks a position that was not
            // given, and a stop with two percentages adds two points.
            if (w.length == 1) pts.add(new float[] {out, Float.NaN});
            for (int k = 1; k < w.length; k++) {
                if (!w[k].endsWith("%")) throw new IllegalArgumentException(a);
                pts.add(new float[] {out, Float.parseFloat(w[k].substring(0, w[k].length() - 1)) / 100});
            }
        }
        if (pts.size() < 2) throw new IllegalArgumentException("linear");
        int n = pts.size();
        // The first stop defaults to position 0 and the last to the larger of 1 and the first
        // position.
        if (Float.isNaN(pts.get(0)[1])) pts.get(0)[1] = 0;
        if (Float.isNaN(pts.get(n - 1)[1])) pts.get(n - 1)[1] = Math.max(1, pts.get(0)[1]);
        // Positions are made non-decreasing: a position below an earlier one is raised to match
        // it.
        float max = pts.get(0)[1];
        for (int i = 1; i < n; i++) {
            float[] p = pts.get(i);
            if (!Float.isNaN(p[1])) { p[1] = Math.max(p[1], max); max = p[1]; }
        }
        // A run of unset positions is spread evenly between its neighbours. For positions 0, NaN,
        // NaN, 1 the unset ones become 1/3 and 2/3.
        for (int i = 1; i < n; i++) {
            if (!Float.isNaN(pts.get(i)[1])) continue;
            int j = i;
            while (Float.isNaN(pts.get(j)[1])) j++;
            float a = pts.get(i - 1)[1], b = pts.get(j)[1];
            for (int k = i; k < j; k++) pts.get(k)[1] = a + (b - a) * (k - i + 1) / (j - i + 1);
        }
        float[][] p = pts.toArray(new float[0][]);
        return new Easing() {
            @Override public float at(float t) {
                int i = 0;
                while (i < p.length - 2 && t >= p[i + 1][1]) i++;
                float span = p[i + 1][1] - p[i][1];
                // Two stops at the same position make a jump that returns the later output.
                if (span <= 0) return p[i + 1][0];
                return p[i][0] + (p[i + 1][0] - p[i][0]) * (t - p[i][1]) / span;
            }
        };
    }
}
