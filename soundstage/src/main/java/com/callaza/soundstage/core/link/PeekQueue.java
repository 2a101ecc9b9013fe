/*
 * Schedules chunk reads for waiters: want queues a waiter behind its chunk, begin moves queued
 * waiters into an in-flight read for up to IN_FLIGHT chunks, and finished hands them back on
 * success or re-queues them behind a growing delay on failure. A request stays in the map until it
 * is neither in flight nor has waiters. The inFlight counter must move in step with the
 * per-request flags, which begin, finished and clear keep together.
 */
package com.callaza.soundstage.core.link;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A read scheduler: which chunks to read for which waiters, how many reads may be in flight, and
 * the per-chunk retry delay of a failed read. Generic and confined to one thread; waiters are
 * opaque values compared by equality.
 */
public final class PeekQueue<K, W> {

	/** Concurrent chunk reads. */
	public static final int IN_FLIGHT = 4;

	/** Loaded chunks a caller may apply per tick. */
	public static final int APPLY_PER_TICK = 16;

	/** The period between timer re-peeks. */
	public static final long REPEEK_MILLIS = TimeUnit.MINUTES.toMillis(10);

	/** Failed-read retries: 1m, 4m, 16m, and 16m after that. */
	private static final long[] BACKOFF_MILLIS = {
			TimeUnit.MINUTES.toMillis(1),
			TimeUnit.MINUTES.toMillis(4),
			TimeUnit.MINUTES.toMillis(16)
	};

	/**
	 * A finished read: the waiters it was issued for, and the stamp taken when it began. Empty
	 * waiters means nothing was learned.
	 */
	public record Done<W>(Set<W> waiters, long stamp) {
	}

	// One read request: the waiters queued behind it, and — once issued — the set it was issued
	// for. want() may keep adding to the queued set while a read is in flight.
	private static final class Read<W> {
		/**
		 * Once a read is issued, waiting and reading are separate sets, so wants made during the
		 * read land in waiting for the next round.
		 */
		Set<W> waiting = new LinkedHashSet<>();
		Set<W> reading = Set.of();
		boolean inFlight;
		long stamp;
		int failures;
		long notBefore;
	}

	// Insertion-ordered, so chunks are read in the order they were first wanted.
	private final Map<K, Read<W>> reads = new LinkedHashMap<>();
	private int inFlight;

	/** A waiter joins its chunk's read, creating the request when it is the first. */
	public void want(K chunk, W waiter) {
		reads.computeIfAbsent(chunk, key -> new Read<>()).waiting.add(waiter);
	}

	/**
	 * Issues reads, in want order, up to {@link #IN_FLIGHT} and past their backoff. Each issued
	 * request takes {@code stamp} and the waiters queued so far; the caller issues exactly the
	 * returned chunks.
	 */
	public List<K> begin(long now, long stamp) {
		List<K> out = new ArrayList<>();
		for (Map.Entry<K, Read<W>> entry : reads.entrySet()) {
			if (inFlight >= IN_FLIGHT) {
				break;
			}
			Read<W> read = entry.getValue();
			// A request already in flight is skipped even if new waiters joined; they wait for a
			// begin after it finishes.
			if (read.inFlight || read.waiting.isEmpty() || now < read.notBefore) {
				continue;
			}
			read.inFlight = true;
			read.reading = read.waiting;
			read.waiting = new LinkedHashSet<>();
			read.stamp = stamp;
			inFlight++;
			out.add(entry.getKey());
		}
		return out;
	}

	/**
	 * A read completed. Success returns its waiters; failure schedules the retry and queues the
	 * same waiters again.
	 *
	 * @param chunk the chunk whose read completed
	 * @param ok whether data arrived
	 * @param now the completion time — the backoff's reference
	 */
	public Done<W> finished(K chunk, boolean ok, long now) {
		Read<W> read = reads.get(chunk);
		if (read == null || !read.inFlight) {
			// An unknown or idle chunk, including one dropped by clear, yields empty waiters and
			// stamp 0 and leaves the slot count alone.
			return new Done<>(Set.of(), 0);
		}
		read.inFlight = false;
		inFlight--;
		Set<W> served = read.reading;
		read.reading = Set.of();
		if (ok) {
			read.failures = 0;
			read.notBefore = 0;
		} else {
			// The retry is scheduled from this completion, and the backoff only grows.
			read.notBefore = now + BACKOFF_MILLIS[Math.min(read.failures, BACKOFF_MILLIS.length - 1)];
			read.failures++;
			read.waiting.addAll(served);
			served = Set.of();
		}
		// On success this removes the request unless new waiters joined during the read; on
		// failure the re-queued waiters keep it.
		if (read.waiting.isEmpty()) {
			reads.remove(chunk);
		}
		// A failure still reports the stamp of the failed read, alongside empty waiters.
		return new Done<>(served, read.stamp);
	}

	/** Drops a waiter everywhere. */
	public void forget(W waiter) {
		reads.values().removeIf(read -> {
			read.waiting.remove(waiter);
			if (read.inFlight && read.reading.contains(waiter)) {
				// The read stays in flight, but will no longer report this waiter.
				read.reading = new LinkedHashSet<>(read.reading);
				read.reading.remove(waiter);
			}
			// An in-flight read is kept even with no waiters left, so finished can still find it
			// and free its slot.
			return !read.inFlight && read.waiting.isEmpty();
		});
	}

	/** Reads currently in flight. */
	public int inFlight() {
		return inFlight;
	}

	/** Forgets every request and frees every slot. */
	public void clear() {
		reads.clear();
		// Slots are zeroed together with the requests, so completions arriving afterward find no
		// request and change nothing.
		inFlight = 0;
	}
}
