/*
 * A kept signal for one waiting thread. signal sets a flag and unparks the registered thread;
 * await clears that flag, parking until it is set, the deadline passes or the thread is
 * interrupted. A signal sent before the wait is found at once, and several signals before one wait
 * count as one.
 */
package com.callaza.soundstage.core.video;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/**
 * Wakes one waiting thread.
 *
 * <hr>
 * A signal kept until the next wait, so nothing is lost between them.
 */
public final class Wakeup
{
    private final AtomicBoolean signalled = new AtomicBoolean();
    private volatile Thread waiter;

    /** wakes the waiting thread, or the next wait */
    public void signal()
    {
        // The flag is set before waiter is read, so a thread that registered but has not yet
        // checked still finds it.
        signalled.set(true);
        final Thread thread = waiter;
        if (thread != null) LockSupport.unpark(thread);
    }

    /**
     * waits for a signal, however long ago it came
     *
     * @param millis the longest wait, in milliseconds
     * @return whether a signal came rather than the wait running out
     */
    public boolean await(final long millis) throws InterruptedException
    {
        final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        // Registered before the first check, so a signal arriving after the check unparks this
        // thread.
        waiter = Thread.currentThread();
        try {
            while (true) {
                // getAndSet clears the flag, so each signal ends only one wait.
                if (signalled.getAndSet(false)) return true;
                final long left = deadline - System.nanoTime();
                if (left <= 0) return false;
                // Parking may return early; the loop rechecks the flag and the time left.
                LockSupport.parkNanos(this, left);
                // an interrupt ends the wait
                if (Thread.interrupted()) throw new InterruptedException();
            }
        } finally {
            // Cleared so later signals unpark no thread that has stopped waiting.
            waiter = null;
        }
    }
}
