/*
 * Holds the mutable state of one CSS animation or transition run. Kind, name, occurrence, owner,
 * pseudo and serial are fixed at construction. Every other field is public and written by the code
 * that drives the run, which also records the run in CssRuns. running() builds the timing in
 * effect from the base timing and the optional override.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.css.Keyframes;
import dev.calbevel.armaweave.css.Timing;
import dev.calbevel.armaweave.html.Element;

/**
 * One CSS-started run: a CSS animation or a CSS transition. Kept in
 * {@link CssRuns} under its owner.
 */
public final class CssRun {

    /** {@code true} for a transition run, {@code false} for an animation run. */
    public final boolean transition;
    /** Animation name, or property name for transition runs. */
    public final String name;
    /** Occurrence among same-named runs on the same element. */
    public final int occurrence;
    /** The element the run animates. */
    public final Element owner;
    /** Normalized pseudo this run animates, "" for the element box. */
    public final String pseudo;
    /** Creation serial. */
    public final long serial;
    /** The run's position index. */
    public int index;
    /** The base timing. */
    public Timing timing;
    /** The run's keyframes. */
    public Keyframes keyframes;
    /** A transition run's easing token. */
    public String easingText = "linear";
    /** The running timing override: start, rate and hold, or a whole custom timing. */
    public Timing override;
    /** The run's play state was set by a script. */
    public boolean playStateByScript;
    /** The override is a whole timing set by a script, used as it is. */
    public boolean customTiming;
    /** Cancelled. */
    public boolean cancelled;
    /** Stamp value. */
    public int stamp;
    /** Set idle by a script. */
    public boolean idleByScript;
    /** Local time at cancel. */
    public double cancelLocal;
    /** The Animation reflecting this run, while one exists. */
    public Object host;
    /** The run's start time. */
    public long start;
    /** Paused by style. */
    public boolean stylePaused;
    /** Paused-at time, or Long.MIN_VALUE when running. */
    public long pausedAt = Long.MIN_VALUE;
    /** The phase the run last reported; 3 at creation. */
    public int phase = 3;
    /** Current iteration, NaN until known. */
    public double iteration = Double.NaN;

    /**
     * Creates a run for one animation name (or transition property) on one
     * owner and pseudo; {@code serial} is its creation order.
     */
    public CssRun(boolean transition, String name, int occurrence, Element owner, String pseudo, long serial) {
        // Only the identity fields are set here; timing and keyframes stay null until assigned,
        // and index, stamp and start stay zero.
        this.transition = transition;
        this.name = name;
        this.occurrence = occurrence;
        this.owner = owner;
        this.pseudo = pseudo;
        this.serial = serial;
    }

    /** The timing the run uses now: the base with the override's start, rate and hold applied. */
    public Timing running() {
        // Reads override once into a local so the checks and the build use one value. With no
        // override the base timing is returned as it is, which is null until timing is assigned.
        Timing o = override;
        if (o == null) return timing;
        // A whole timing set by a script replaces the base entirely.
        if (customTiming) return o;
        Timing t = timing;
        // Only start, rate and hold come from the override. Delay, duration, iterations,
        // direction, fill, end delay, iteration start and easing stay from the base. For example,
        // base duration 1000 with an override of rate 2 gives duration 1000 and rate 2.
        return new Timing(o.start(), t.delay(), t.duration(), t.iterations(), t.direction(), t.fill(),
                t.endDelay(), t.iterationStart(), t.easing(), o.rate(), o.hold());
    }
}
