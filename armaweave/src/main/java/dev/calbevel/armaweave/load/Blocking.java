/*
 * Holds one process-wide executor that creates threads on demand and keeps idle ones briefly for
 * reuse, with every thread a named daemon, so pending loads never keep the JVM from exiting;
 * callers reach it only through pool().
 */
package dev.calbevel.armaweave.load;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared pool for loaders that must block to produce their answer.
 */
public final class Blocking {

	/**
	 * Numbers the pool's threads from 1 upward in creation order; it never resets, so names stay
	 * distinct after threads retire.
	 */
	private static final AtomicInteger COUNT = new AtomicInteger();

	private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
		// Daemon threads with a 512 MiB stack.
		Thread t = new Thread(null, task, "ArmaWeave load " + COUNT.incrementAndGet(), 512L << 20);
		t.setDaemon(true);
		return t;
	});

	private Blocking() {
	}

	/** Threads are created as work arrives and retired once it stops. */
	public static ExecutorService pool() {
		return POOL;
	}
}
