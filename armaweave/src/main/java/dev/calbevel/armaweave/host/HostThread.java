/*
 * Records one thread and compares the caller against it by identity; check turns a mismatch into
 * an OwnershipException.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.OwnershipException;

/**
 * The one thread host-side calls are bound to; calls that must run on it check here.
 */
public final class HostThread {
    private final Thread thread;

    private HostThread(Thread thread) {
        this.thread = thread;
    }

    /** Binds to the calling thread. */
    public static HostThread current() {
        // The binding is fixed when created, so it must be created on the thread that will make
        // host calls.
        return new HostThread(Thread.currentThread());
    }

    /** Binds to the given thread. */
    public static HostThread of(Thread thread) {
        return new HostThread(thread);
    }

    public boolean isCurrent() {
        return Thread.currentThread() == thread;
    }

    /** Throws an {@link OwnershipException} when called off the bound thread. */
    public void check(String site) {
        // The message names the call site and both threads.
        if (Thread.currentThread() != thread)
            throw new OwnershipException(site + ": called on "
                    + Thread.currentThread().getName()
                    + ", not the host thread " + thread.getName());
    }
}
