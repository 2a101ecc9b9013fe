/*
 * Pending wraps a Supplier and, after set, answers the written value until the source agrees, the
 * timeout passes or release is called. The hold state is guarded by the object's monitor, and get
 * both answers reads and ends the hold, so isHeld calls get to bring it up to date. Subclasses can
 * override editing to hold indefinitely, and can use heldValue and restart to inspect or extend a
 * hold.
 */
package dev.calbevel.armaweave.bind;

import java.time.Duration;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * A value being carried while its source catches up to it. After {@link #set(Object)} the written
 * value is answered by {@link #get()} until the source agrees with it or the timeout elapses, so a
 * source that publishes late does not bounce an edit back.
 */
public class Pending<T> implements Value<T> {

    private final Supplier<T> source;
    private final long timeoutNanos;
    private final LongSupplier clock;
    /**
     * Defaults to numeric tolerance, otherwise equality.
     */
    private BiPredicate<T, T> agree = Pending::same;

    private T held;
    private boolean holding;
    private long heldAt;

    protected Pending(Supplier<T> source, Duration timeout, LongSupplier clock) {
        this.source = Objects.requireNonNull(source);
        this.timeoutNanos = timeout.toNanos();
        this.clock = clock;
    }

    /** A pending over {@code source}, giving up on agreement after {@code timeout}. */
    public static <T> Pending<T> of(Supplier<T> source, Duration timeout) {
        return new Pending<>(source, timeout, System::nanoTime);
    }

    /** As {@link #of(Supplier, Duration)}, timed from {@code clock}'s answer in nanoseconds. */
    public static <T> Pending<T> of(Supplier<T> source, Duration timeout, LongSupplier clock) {
        return new Pending<>(source, timeout, clock);
    }

    /** Sets how the held value and the source's are judged to agree. */
    public Pending<T> agreeing(BiPredicate<T, T> same) {
        this.agree = Objects.requireNonNull(same);
        return this;
    }

    @Override
    public synchronized T get() {
        // The source is read on every call, even while holding, so agreement is checked against
        // its latest answer.
        var actual = source.get();
        if (!this.holding) return actual;

        // && binds tighter than ||, so editing keeps the hold regardless of agreement. With a 500
        // ms timeout, a held value the source has not matched is still answered at 300 ms and
        // released at 600 ms.
        if (this.editing() || !this.agree.test(this.held, actual) && this.clock.getAsLong() - this.heldAt < this.timeoutNanos) {
            return this.held;
        }
        // The source agreed or the hold timed out: let go.
        this.holding = false;
        return actual;
    }

    /** Holds until the source agrees with {@code value} or the timeout elapses, while not editing. */
    @Override
    public synchronized void set(T value) {
        // Only records the value and time; nothing here passes the value on to the source.
        this.held = value;
        this.holding = true;
        this.heldAt = this.clock.getAsLong();
    }

    /** Whether a value is still being held against the source. */
    public synchronized boolean isHeld() {
        // Calls get so an agreement or timeout that has already happened ends the hold before
        // answering.
        if (this.holding) this.get();
        return this.holding;
    }

    /** Lets go: the next read answers the source. */
    public synchronized void release() {
        this.holding = false;
    }

    /** What the source says, read directly rather than through the held value. */
    public T source() {
        return this.source.get();
    }

    /** Whether the holder is still being operated; while it is, the held value is never released. */
    protected boolean editing() {
        return false;
    }

    /** The held value as stored. */
    protected final synchronized T heldValue() {
        return this.held;
    }

    /** Restarts the timeout from now. */
    protected final synchronized void restart() {
        this.heldAt = this.clock.getAsLong();
    }

    private static boolean same(Object held, Object actual) {
        // Numbers agree within a small tolerance, so a float that comes back as a double still settles.
        if (held instanceof Number a && actual instanceof Number b) return Math.abs(a.doubleValue() - b.doubleValue()) < 0.001;
        return Objects.equals(held, actual);
    }
}
