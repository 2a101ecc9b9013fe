/*
 * Makes daemon threads, so background work never keeps the game from exiting. factory numbers the
 * threads it makes after its name; named gives every thread the name itself; create makes one
 * unstarted thread; singleScheduled makes a one-thread scheduler. Uncaught failures are logged.
 */
package dev.calbevel.armalib.core.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daemon thread factories.
 */
public final class DaemonThreads {

    private static final Logger LOGGER = LoggerFactory.getLogger("ArmaLib");

    private DaemonThreads() {
    }

    /** One unstarted daemon thread named {@code name} running {@code body}. */
    public static Thread create(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler((t, e) -> LOGGER.error("Thread {} failed", t.getName(), e));
        return thread;
    }

    /** A factory of daemon threads named {@code name-1}, {@code name-2}, and so on. */
    public static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return body -> create(name + "-" + count.incrementAndGet(), body);
    }

    /** A factory of daemon threads that all carry {@code name}. */
    public static ThreadFactory named(String name) {
        return body -> create(name, body);
    }

    /** A scheduler with one daemon thread named {@code name}. */
    public static ScheduledExecutorService singleScheduled(String name) {
        return Executors.newSingleThreadScheduledExecutor(named(name));
    }
}
