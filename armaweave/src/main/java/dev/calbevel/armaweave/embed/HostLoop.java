/*
 * Executor for host-bound work; executeAfter waits on the shared WakeTimer and then posts the task
 * through execute, so the task runs on this loop and not on the timer.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.page.WakeTimer;

import java.util.concurrent.Executor;

/**
 * The executor host-bound work is posted to, with a delayed variant.
 */
@FunctionalInterface
public interface HostLoop extends Executor
{
  /** Runs {@code task} on this loop once {@code delayNanos} has elapsed, timed by the shared {@link WakeTimer}. */
  public default void executeAfter(long delayNanos, Runnable task)
    {
    WakeTimer.shared().after(delayNanos, () -> execute(task));
    }
}
