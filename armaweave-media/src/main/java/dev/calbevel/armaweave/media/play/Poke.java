/*
 * Lets other threads wake one bound thread without a lock: `wake` sets a flag and unparks, and the
 * waiter checks the flag before each park. The flag stays set until the owner calls `clear`, so a
 * wake that lands between checks is not lost.
 */
package dev.calbevel.armaweave.media.play;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/// A sticky thread wakeup: one thread parks here while others wake it, and a wake that lands
/// while the target is not parked sticks for its next park until cleared.
final class Poke
    {
    private volatile boolean poked;
    private volatile Thread thread;

    /// Declare the calling thread is the one that will [#await] here.
    void bind()
        {
        this.thread = Thread.currentThread();
        }

    /// Wake the bound thread now, or as soon as it next parks.
    void wake()
        {
        poked = true;
        // The flag is set first, so a target that has just seen it false still gets the unpark
        // permit and its next park returns at once.
        LockSupport.unpark(thread);
        }

    /// Drop a pending poke - the wake has been consumed.
    void clear()
        {
        poked = false;
        }

    /// Park until poked or `stop`.
    void await(BooleanSupplier stop)
        {
        while (!poked && !stop.getAsBoolean())
            {
            // The flag is checked again after every return, since a park can end without a wake.
            LockSupport.park(this);
            }
        }

    /// Park up to `nanos`, unless already poked.
    void await(long nanos)
        {
        if (!poked)
            {
            // A single park; it may end early, and any flag set meanwhile stays for the caller to
            // clear.
            LockSupport.parkNanos(this, nanos);
            }
        }
    }
