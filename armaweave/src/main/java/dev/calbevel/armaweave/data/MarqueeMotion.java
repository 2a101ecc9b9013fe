/*
 * Turns marquee attributes into a Spec and works out, from elapsed time alone, where the content
 * sits and whether the run is over. of() parses the strings through behavior, direction and
 * nonNegative. offset and finished both split time into delayMs-long steps and into passes of
 * frames(route) steps each, where route gives a pass's start and end offset for a given view and
 * content length. Nothing is stored between calls, so an offset can be computed for any time, in
 * any order.
 */
package dev.calbevel.armaweave.data;

/** The legacy marquee's scrolling motion, compiled from its attributes.
 */
public final class MarqueeMotion {
    /** The default delay between scroll steps. */
    public static final int DEFAULT_DELAY_MS = 85;
    /** The smallest delay allowed without the true-speed marker. */
    public static final int MIN_DELAY_MS = 60;
    /** The default scroll step in px. */
    public static final float DEFAULT_AMOUNT = 6f;

    /** How the content travels: scroll exits and re-enters, slide halts at the entry edge,
     *  alternate bounces between the edges. */
    public enum Behavior { SCROLL, SLIDE, ALTERNATE }
    public enum Direction { LEFT, RIGHT, UP, DOWN;
        public boolean horizontal() { return this == LEFT || this == RIGHT; }
    }
    /** {@code amount} is px per step and {@code delayMs} the time between steps. {@code loop}
     *  counts full passes; a negative means forever. */
    public record Spec(Behavior behavior, Direction direction, float amount, long delayMs, int loop) { }

    private MarqueeMotion() { }

    /**
     * Trimmed and case-insensitive; null, empty and unknown values all mean SCROLL.
     */
    public static Behavior behavior(String v) {
        String s = v == null ? "" : v.trim().toLowerCase();
        return s.equals("slide") ? Behavior.SLIDE : s.equals("alternate") ? Behavior.ALTERNATE : Behavior.SCROLL;
    }

    /**
     * Parsed the same way as behavior, with LEFT as the fallback.
     */
    public static Direction direction(String v) {
        String s = v == null ? "" : v.trim().toLowerCase();
        return switch (s) {
            case "right" -> Direction.RIGHT;
            case "up" -> Direction.UP;
            case "down" -> Direction.DOWN;
            default -> Direction.LEFT;
        };
    }

    /** The leading ASCII digits of {@code v}, after an optional {@code +}; the fallback when there
     *  are none, {@link Long#MAX_VALUE} when they overflow. */
    private static long nonNegative(String v, long fallback) {
        // The < 128 test keeps out other scripts' digits that isDigit accepts. A minus sign yields
        // the fallback, so "-5" gives the fallback, "+12px" gives 12, and a run of digits beyond
        // long range gives Long.MAX_VALUE.
        if (v == null) return fallback;
        String s = v.trim();
        int i = 0;
        if (i < s.length() && s.charAt(i) == '+') i++;
        int from = i;
        for (; i < s.length() && Character.isDigit(s.charAt(i)) && s.charAt(i) < 128; i++) { }
        if (i == from) return fallback;
        try {
            return Long.parseLong(s.substring(from, i));
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    /** Compiles the attributes: a delay below the minimum clamps unless {@code trueSpeed}, a
     *  missing amount takes the default, and a loop count below 1 or unparsable runs forever. */
    public static Spec of(String behavior, String direction, String scrollAmount, String scrollDelay,
                          boolean trueSpeed, String loop) {
        // A scrollDelay of "10" becomes 60 unless trueSpeed is set; a missing or unparsable delay
        // gives 85.
        long delay = nonNegative(scrollDelay, DEFAULT_DELAY_MS);
        if (!trueSpeed && delay < MIN_DELAY_MS) delay = MIN_DELAY_MS;
        // -1 marks a missing amount. An explicit 0 stays 0, and offset then leaves the content at
        // the start of the pass.
        long amount = nonNegative(scrollAmount, -1);
        int count = -1;
        if (loop != null) {
            String s = loop.trim();
            try {
                // A leading + is stripped here. "0", "-2", "3.5" and plain text all leave count at
                // -1, which means forever.
                int n = Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
                if (n >= 1) count = n;
            } catch (NumberFormatException e) { /* forever */ }
        }
        return new Spec(behavior(behavior), direction(direction),
                amount < 0 ? DEFAULT_AMOUNT : amount, delay, count);
    }

    /** A pass's start and end offsets. Alternate reverses every odd pass; right and down mirror
     *  the route. */
    private static float[] route(Spec s, int loopIndex, float view, float content) {
        // An offset is where the content starts within the view. Scroll runs from view to
        // -content, for example 300 to -100 for a view of 300 and content of 100. Flipping mirrors
        // each offset to view-content-x, giving -100 to 300.
        boolean flip = s.direction() == Direction.RIGHT || s.direction() == Direction.DOWN;
        float from, to;
        switch (s.behavior()) {
            case SLIDE -> { from = view; to = 0; }
            case ALTERNATE -> {
                from = view - content; to = 0;
                // Odd passes swap their ends, so alternate with a view of 300 and content of 100
                // runs 200 to 0, then 0 to 200.
                if ((loopIndex & 1) == 1) { float t = from; from = to; to = t; }
            }
            default -> { from = view; to = -content; }
        }
        if (flip) { from = view - content - from; to = view - content - to; }
        return new float[] { from, to };
    }

    private static long frames(float from, float to, float amount) {
        // Counts the steps in one pass, rounded up so a last partial step still counts: 400 px at
        // 6 px a step gives 67. A pass of zero length takes one step, and a non-positive amount
        // never arrives.
        float dist = Math.abs(to - from);
        if (dist == 0) return 1; // nothing to travel: a single frame
        return amount <= 0 ? Long.MAX_VALUE : (long) Math.ceil(dist / amount);
    }

    /** True once every configured pass has run; a marquee looping forever never finishes. */
    public static boolean finished(Spec s, float view, float content, long elapsedMs) {
        // Judged on pass 0's length, because every pass of a behavior covers the same distance.
        // With 67 steps, a delay of 85 and a loop of 2, the run finishes once elapsedMs/85 reaches
        // 134, at 11390 ms.
        if (s.loop() < 0 || elapsedMs < 0) return false;
        float[] r = route(s, 0, view, content);
        long n = frames(r[0], r[1], s.amount());
        return n != Long.MAX_VALUE && elapsedMs / Math.max(1, s.delayMs()) >= n * s.loop();
    }

    /** The content offset at {@code elapsedMs}, parked at the end of the last pass once
     *  finished. */
    public static float offset(Spec s, float view, float content, long elapsedMs) {
        // Negative time counts as step 0, and Math.max keeps a zero delay from causing a division
        // by zero.
        long frame = elapsedMs <= 0 ? 0 : elapsedMs / Math.max(1, s.delayMs());
        float[] first = route(s, 0, view, content);
        long n = frames(first[0], first[1], s.amount());
        if (n == Long.MAX_VALUE) return first[0]; // no positive amount: stays at the pass start
        // Splits the step number into completed passes and the step within the current pass: with
        // 67 steps per pass, step 70 is pass 1, step 3.
        long loopIndex = frame / n, k = frame % n;
        // Past the last pass, this parks the content at the end of pass loop-1 by setting k to a
        // full pass.
        if (s.loop() >= 0 && loopIndex >= s.loop()) { loopIndex = s.loop() - 1; k = n; }
        float[] r = route(s, (int) Math.min(loopIndex, Integer.MAX_VALUE), view, content);
        float dist = r[1] - r[0];
        // The distance is capped at the pass length, so the final rounded-up step stops exactly at
        // the end. Step 10 of a 300 to -100 scroll at 6 px is 300 - 60 = 240.
        float step = Math.min(Math.abs(dist), k * s.amount());
        return r[0] + Math.signum(dist) * step;
    }
}
