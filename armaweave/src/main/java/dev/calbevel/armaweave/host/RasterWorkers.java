/*
 * Runs tile jobs on a shared pool of daemon threads. Queued jobs wait in a priority queue ordered
 * by Tiles.Job.ORDER, so the most urgent waiting job runs next. The threads are daemons and time
 * out when idle, so the pool never holds the JVM open and shrinks to nothing between bursts.
 */
package dev.calbevel.armaweave.host;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/// Daemon threads that rasterize tile jobs, taken in [Tiles.Job#ORDER] order. Idle threads time out.
final class RasterWorkers {
	/**
	 * Half the processors, kept between 1 and 4: 16 processors give 4, 2 give 1, and 1 gives 0,
	 * which is raised to 1.
	 */
	static final int THREADS = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
	private static final AtomicInteger NAMES = new AtomicInteger();
	private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(THREADS, THREADS, 10, TimeUnit.SECONDS,
			new PriorityBlockingQueue<Runnable>(64, (a, b) -> Tiles.Job.ORDER.compare((Tiles.Job) a, (Tiles.Job) b)),
			r -> {
				Thread t = new Thread(r, "ArmaWeave raster " + NAMES.incrementAndGet());

				t.setDaemon(true);

				return t;
			});

	static {
		// Core threads also die after 10 idle seconds, and new ones are started as jobs arrive.
		POOL.allowCoreThreadTimeOut(true);
	}

	private RasterWorkers() {}

	static void submit(Tiles.Job job) {
		POOL.execute(job);
	}
}
