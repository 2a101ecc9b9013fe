/*
 * Animates a scroll value from one position to another over a short, distance-dependent time using
 * a cubic Bézier easing, with times measured in nanoseconds. aim starts or re-targets the curve,
 * value samples it, running tells whether it is still moving, and cancel stops it. When aim
 * interrupts a running motion, it measures that motion's current speed and bends the new curve's
 * first control point so the new curve starts at the same speed.
 */
package dev.calbevel.armaweave.host;

/**
 * Wheel-scroll easing along the cubic-bezier {@code cubic-bezier(0.42, y1, 0.58, 1.00)}, with x(u)
 * solved by bisection. A re-aim sets {@code y1} so the new curve starts at the velocity the
 * previous one had reached.
 */
final class WheelEase {

    /** The curve's fixed control point x values. */
    private static final double X1 = 0.42;

    private static final double X2 = 0.58;

    /** The trailing control point's y value. */
    private static final double Y2 = 1.0;

    /** Distances over which the duration ramps from {@link #MAX_FRAMES} down to {@link #MIN_FRAMES}. */
    private static final double RAMP_START_PX = 120.0;

    private static final double RAMP_END_PX = 480.0;

    /** One frame at 60 Hz, the duration range in frames, and the factor bounding the duration by inherited speed. */
    private static final double FRAME = 1.0 / 60.0;

    private static final double MIN_FRAMES = 6.0;

    private static final double MAX_FRAMES = 12.0;

    private static final double SPEED_BOUND = 2.5;

    /** The live curve: from → to over [start, start + duration]; y1 carries the inherited velocity. */
    private double from;

    private double to;

    private double y1;

    private long start;

    private double duration;

    private boolean live;

    boolean running(long now) {
        // duration is in seconds and now is in nanoseconds, so duration is scaled by 1e9 before
        // comparing.
        return live && now - start < duration * 1e9;
    }

    float target() {
        return (float) to;
    }

    float value(long now) {
        if (!live) {
            return (float) to;

        }

        // t is the elapsed fraction of the duration; values outside [0, 1] are clamped by the two
        // checks below.
        double t = (now - start) / 1e9 / duration;

        if (t >= 1.0) {
            return (float) to;

        }

        if (t <= 0.0) {
            return (float) from;

        }

        return (float) (from + (to - from) * progress(t));
    }

    /**
     * Re-aims from {@code current} to {@code target}: the new curve inherits the velocity the running
     * motion has at {@code now}, so an override continues the motion rather than restarting it.
     */
    void aim(long now, float current, float target) {
        // The speed has to be measured before from and to are overwritten, because speed() reads
        // the old curve.
        double speed = running(now) ? speed(now) : 0.0;

        from = current;

        to = target;

        double delta = to - from;

        // A move under 0.01 units is not animated, and value() returns the target at once.
        if (Math.abs(delta) < 0.01) {
            live = false;

            return;
        }

        // 12 frames up to 120 px, ramping down to 6 frames at 480 px
        double d = Math.abs(delta);
        // Example: for a 300 px move, frames = 12 - (300 - 120) * 6 / 360 = 9, so duration = 0.15
        // s. Moves of 120 px or less get 12 frames, and moves of 480 px or more get 6.
        double frames = Math.max(MIN_FRAMES, Math.min(MAX_FRAMES, MAX_FRAMES - (d - RAMP_START_PX) * (MAX_FRAMES - MIN_FRAMES) / (RAMP_END_PX - RAMP_START_PX)));

        duration = frames * FRAME;

        if (Math.abs(speed) > 0.001) {
            // already moving toward the target: cap the duration by the inherited speed
            double bound = SPEED_BOUND * d / Math.abs(speed);

            // The cap applies only when the inherited speed points the same way as delta. Example:
            // at 4000 px/s toward a 300 px move, bound = 2.5 * 300 / 4000 = 0.1875 s, so the 0.15
            // s duration stands.
            if (speed * delta > 0) {
                duration = Math.min(duration, bound);

            }
        }

        // Example of reaching this: a very high inherited speed can cap the duration below 0.01 s,
        // and the value then jumps straight to the target.
        if (duration < 0.01) {
            // arrive without animating
            live = false;

            return;
        }

        // the curve's initial slope matches the inherited speed
        double slope = speed * duration / delta;

        // The slope is clamped to ±1000 so that a near-zero delta cannot produce an unbounded
        // control point.
        y1 = X1 * Math.max(-1_000.0, Math.min(1_000.0, slope));

        start = now;

        live = true;
    }

    void cancel() {
        live = false;
    }

    /** The motion's velocity at {@code now}, in value units per second. */
    private double speed(long now) {
        double t = Math.min(1.0, Math.max(0.0, (now - start) / 1e9 / duration));

        double u = solve(t);

        // dx and dy are the Bézier derivatives in u with end points (0,0) and (1,1); dy/dx is the
        // curve's slope at the current time.
        double dx = 3 * (1 - u) * (1 - u) * X1 + 6 * (1 - u) * u * (X2 - X1) + 3 * u * u * (1 - X2);

        double dy = 3 * (1 - u) * (1 - u) * y1 + 6 * (1 - u) * u * (Y2 - y1) + 3 * u * u * (1 - Y2);

        // a zero dx reads as no velocity
        return dx == 0.0 ? 0.0 : (to - from) * dy / dx / duration;
    }

    private double progress(double t) {
        double u = solve(t);

        // This is y(u) for control points 0, y1, Y2 and 1. With y1 negative the value can briefly
        // move backward, and with a large y1 it can overshoot.
        return 3 * (1 - u) * (1 - u) * u * y1 + 3 * (1 - u) * u * u * Y2 + u * u * u;
    }

    /** Solves x(u) = t by bisection — 40 halvings of [0,1]. */
    private static double solve(double t) {
        double lo = 0, hi = 1;

        // x(u) rises monotonically because X1 and X2 lie in [0, 1], so bisection applies. Forty
        // halvings shrink the interval to 2^-40, well below float precision.
        for (int i = 0; i < 40; i++) {
            double u = (lo + hi) / 2;

            double x = 3 * (1 - u) * (1 - u) * u * X1 + 3 * (1 - u) * u * u * X2 + u * u * u;

            if (x < t) {
                lo = u;
            } else {
                hi = u;
            }
        }

        return (lo + hi) / 2;
    }

}
