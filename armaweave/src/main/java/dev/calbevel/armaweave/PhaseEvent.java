/*
 * A JFR event carrying one phase's name and its duration in nanoseconds, committed by Phases when
 * tracing is on and the event is enabled.
 */
package dev.calbevel.armaweave;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.Timespan;

/** One timed span of the engine, recorded only while tracing. */
@Name("armaweave.Phase")
@Label("Engine phase")
@Category("ArmaWeave")
@Description("Time spent in one engine phase on one thread")
final class PhaseEvent extends Event {
    @Label("Phase")
    String phase;
    @Label("Duration")
    @Timespan(Timespan.NANOSECONDS)
    long nanos;
}
