/*
 * Reads a processor share from a supplier and turns it into a Reading; anything missing or out of
 * range becomes NONE, which is never busy. The supplier is either this JVM's own process load from
 * the platform MXBean, or a caller's count of processors in use divided by the available
 * processors.
 */
package com.callaza.soundstage.core.video;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Locale;
import java.util.function.DoubleSupplier;

/**
 * How busy the processors are, read right now.
 *
 * <p>Nothing that cannot be read counts as busy.
 */
public final class ProcessorLoad {

    /**
     * The share of the processors at and past which a reading is busy.
     *
     * <p>A fraction of all processors, not a count of cores.
     */
    public static final double BUSY = 0.8;

    /**
     * The highest share a reading may answer and still be believed; anything up to it is
     * taken as at most full, anything above it is refused.
     */
    static final double FULL_WITH_ROUNDING = 1.05;

    /** The answer, as a share of the processors in use, or a negative number when nothing
     *  can be read. */
    private final DoubleSupplier load;

    ProcessorLoad(DoubleSupplier load) {
        this.load = load;
    }

    /**
     * How much of the processors this JVM process uses.
     */
    public static ProcessorLoad ofThisProcess() {
        return new ProcessorLoad(ProcessorLoad::processLoad);
    }

    /**
     * What the server is doing, read as inside a game.
     *
     * @param programProcessors how many processors the server uses, or a negative number
     *                          when that cannot be read
     */
    public static ProcessorLoad ofTheServerInsideAGame(DoubleSupplier programProcessors) {
        return ofTheServerInsideAGame(programProcessors, Runtime.getRuntime().availableProcessors());
    }

    /** The server inside a game's work, with the processor count stated rather than asked. */
    static ProcessorLoad ofTheServerInsideAGame(DoubleSupplier programProcessors, int availableProcessors) {
        // At least one processor, so the division below never divides by zero.
        int processors = Math.max(1, availableProcessors);
        return new ProcessorLoad(() -> {
            double cpus = programProcessors.getAsDouble();
            // A count of 3 processors on a 4-processor machine reads 0.75; any negative count
            // stays negative and so reads as NONE.
            return cpus >= 0 ? cpus / processors : -1;
        });
    }

    /** The reading now - or nothing. */
    public Reading read() {
        double used = load.getAsDouble();

        // Written as a negation so NaN, which fails every comparison, is also refused; 1.03 is
        // kept and clamped to 1.0, while 1.2 or -1 give NONE.
        if (!(used >= 0 && used <= FULL_WITH_ROUNDING)) {
            return Reading.NONE;
        }
        return new Reading(Math.min(1, used));
    }

    /** @return this JVM's recent share of the processors, or -1 when the system does not
     * give it. */
    private static double processLoad() {
        try {
            // A platform bean that is not the com.sun.management kind gives no process load.
            if (!(ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean system)) {
                return -1;
            }
            return system.getProcessCpuLoad();
        } catch (RuntimeException | LinkageError ignored) {
            return -1;
        }
    }

    /** A reading of {@link #read()}. */
    public record Reading(double used) {

        /** Nothing could be read. */
        public static final Reading NONE = new Reading(Double.NaN);

        /** Whether anything could be read. */
        public boolean measured() {
            // NaN marks NONE, since every reading read builds lies within 0 to 1.
            return !Double.isNaN(used);
        }

        /**
         * Whether the processors are busy.
         *
         * <p>A reading that measured nothing is never busy.
         */
        public boolean busy() {
            // The bound is inclusive: 0.8 is busy, 0.79 is not.
            return measured() && used >= BUSY;
        }

        /** The reading, for the trace. */
        public String describe() {
            // Locale.ROOT keeps the digits the same everywhere; 0.756 prints as 76%.
            return measured()
                    ? String.format(Locale.ROOT, "the server's work used %.0f%% of the processors", 100 * used)
                    : "nothing measures the processors here";
        }
    }
}
