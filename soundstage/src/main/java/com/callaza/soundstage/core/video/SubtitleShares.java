/*
 * Keeps one Share per subtitle key, fed by want or wantBy, and turns those wishes into background
 * extraction jobs whenever settle is called with the current time. settle trims unwanted shares,
 * caps each viewer's unfinished jobs, frees budget held by finished unwanted shares, then promotes
 * waiting shares while the running count, the held count, the SubtitleBudget and the global and
 * per-viewer per-minute start logs allow. Each job runs the Extractor on the Executor, and its
 * CueSink callbacks deliver cues, reserve memory and flag an early end, all synchronized on this
 * object. Every byte change goes through account, which keeps filmBytes and the budget in step
 * with each share's charge.
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts selected film subtitle tracks for shared playback, while keeping the number of
 * simultaneous jobs, film memory, and starts per minute bounded.
 */
public final class SubtitleShares
{
	private static final Logger LOGGER = LoggerFactory.getLogger( "Soundstage" );

	/**
	 * Most shares that may be running or done at once; reaching it lets a new start happen only if
	 * an unwanted finished share can be dropped.
	 */
	public static final int KEPT = 8;
	public static final int RUNNING = 8;
	/**
	 * How long a running share may stay unwanted before settle cancels it, counted from the last
	 * settle that found it wanted.
	 */
	public static final long GRACE_NANOS = 30_000_000_000L;
	public static final int STARTS_PER_MINUTE = 12;
	public static final int VIEWER_STARTS_PER_MINUTE = 4;
	public static final long RESTART_NANOS = 20_000_000_000L;
	static final long MINUTE_NANOS = 60_000_000_000L;
	/**
	 * A room call whose cue bytes exceed TRACK_BYTES, or that leaves filmBytes above FILM_BYTES,
	 * is answered with no room.
	 */
	public static final long TRACK_BYTES = 8_388_608L;
	public static final long FILM_BYTES = 33_554_432L;
	public static final int PER_VIEWER = 2;

	/**
	 * WAITING shares have no job, RUNNING ones have a worker on the pool, and DONE ones keep their
	 * cues until dropped.
	 */
	private enum State { WAITING, RUNNING, DONE }

	public interface Extractor
	{
		/**
		 * live turns false once the share is cancelled or this registry is closed.
		 */
		void extract( String key, CueSink sink, BooleanSupplier live );
	}

	public static final class Share
	{
		private final String key;
		/**
		 * Unique across all instances, so a share recreated for the same key gets a new id.
		 */
		private final int id = IDS.incrementAndGet();
		/**
		 * Volatile because worker callbacks replace it under the lock while cues() reads it
		 * without the lock.
		 */
		private volatile CueTrack cues = CueTrack.EMPTY;
		private long cueBytes;
		/**
		 * The share's charge is max(cueBytes, delivered) plus readerBytes; see account.
		 */
		private long delivered;
		private long readerBytes;
		/**
		 * Set by start and cleared by the worker's first room or delivery call; while set, the
		 * reader charge is the budget's startBytes placeholder.
		 */
		private boolean reserved;
		/**
		 * The viewer the budget claim was made for, null when shared or untagged, so the release
		 * in run matches the claim.
		 */
		private Object claimedBy;
		private State state = State.WAITING;
		private long lastWanted;
		private Object owner;
		/**
		 * Set by drop and never cleared; it stops deliveries, reservations and the final
		 * accounting for this Share object.
		 */
		private boolean cancelled;
		private boolean endedEarly;
		/**
		 * Zero means no restart is scheduled; otherwise the time at which restartIfDue requeues
		 * the share.
		 */
		private long restartAt;

		private Share( final String key )
		{
			this.key = key;
		}

		public String key()
		{
			return key;
		}

		public int id()
		{
			return id;
		}

		/** The track's currently known cues; grows while the worker runs. */
		public CueTrack cues()
		{
			return cues;
		}
	}

	private static final AtomicInteger IDS = new AtomicInteger();
	private final Extractor extractor;
	private final Executor pool;
	private final SubtitleBudget budget;
	private final Consumer<CueTrack> delivered;
	/**
	 * Insertion order is the promotion order in settle, so keys wanted earlier are tried first.
	 */
	private final Map<String, Share> shares = new LinkedHashMap<>();
	private final ArrayDeque<Long> startedAt = new ArrayDeque<>();
	/** Recent starts of jobs owned by a single viewer, keyed by the viewer. */
	private final Map<Object, ArrayDeque<Long>> viewerStartedAt = new HashMap<>();
	/**
	 * Replaced wholesale by each want or wantBy call; only the latest call's keys count as wanted.
	 */
	private Set<String> wanted = Set.of();
	private Map<String, Object> owners = Map.of();
	private long filmBytes;
	private int running;
	/**
	 * Counts successful starts over the registry's life; a start the pool rejects is taken back.
	 */
	private int started;
	private boolean closed;

	public SubtitleShares( final Extractor extractor, final Executor pool, final SubtitleBudget budget )
	{
		this( extractor, pool, budget, cues -> {} );
	}

	public SubtitleShares( final Extractor extractor, final Executor pool, final SubtitleBudget budget, final Consumer<CueTrack> delivered )
	{
		this.delivered = delivered;
		this.extractor = extractor;
		this.pool = pool;
		this.budget = budget;
	}

	/** Consumers untagged. */
	public synchronized void want( final Collection<String> keys )
	{
		// With owners empty, the next settle sets every share's owner to null, so no per-viewer
		// limit or billing applies.
		owners = Map.of();
		add( keys );
	}

	/**
	 * What each viewer wants; viewer identity lets starts be bounded by viewer, while a key wanted
	 * by several viewers is owned by none of them.
	 */
	public synchronized void wantBy( final Map<?, String> keyByViewer )
	{
		final Map<String, Object> byKey = new HashMap<>();
		for ( final Map.Entry<?, String> entry : keyByViewer.entrySet() )
			if ( entry.getValue() != null )
				byKey.merge( entry.getValue(), entry.getKey(), ( a, b ) -> SHARED );
		owners = byKey;
		add( keyByViewer.values() );
	}

	private static final Object SHARED = new Object();

	private void add( final Collection<String> keys )
	{
		final Set<String> now = new HashSet<>();
		for ( final String key : keys )
		{
			if ( key == null )
				continue;
			now.add( key );
			// After close no share is created, though wanted still updates.
			if ( !closed )
				shares.computeIfAbsent( key, Share::new );
		}
		wanted = now;
	}

	/**
	 * @param lasts says which keys still exist in the film's current source; every other share is
	 * cancelled and removed.
	 */
	public synchronized void sourceChanged( final Predicate<String> lasts )
	{
		for ( final Iterator<Share> it = shares.values().iterator(); it.hasNext(); )
		{
			final Share share = it.next();
			if ( lasts.test( share.key ) )
				continue;
			// drop zeroes the charge and sets cancelled so the worker's live check fails; the
			// worker's finally block still releases its claim and the running count.
			drop( share );
			it.remove();
		}
	}

	/**
	 * Start and cancel jobs from the current wishes.
	 *
	 * <p>Keeps every wanted share; removes unwanted waiting jobs immediately and cancels unwanted
	 * running ones after {@link #GRACE_NANOS}. Unwanted finished jobs are dropped oldest first when
	 * the budget is full or {@link #KEPT} jobs are held. A running job is never cancelled merely for
	 * exceeding the concurrency cap.</p>
	 */
	public synchronized void settle( final long nowNanos )
	{
		if ( closed )
			return;
		for ( final Iterator<Share> it = shares.values().iterator(); it.hasNext(); )
		{
			final Share share = it.next();
			if ( wanted.contains( share.key ) )
			{
				// Refreshing lastWanted on every settle restarts the grace clock.
				share.lastWanted = nowNanos;
				share.owner = owners.get( share.key );
				restartIfDue( share, nowNanos );
			}
			else if ( share.state == State.WAITING )
			{
				drop( share );
				it.remove();
			}
			else if ( share.state == State.RUNNING && nowNanos - share.lastWanted > GRACE_NANOS )
			{
				// Removing the cancelled share lets a later want create a fresh Share with a new
				// id while the old worker winds down; unwanted DONE shares stay until budget or
				// KEPT pressure.
				drop( share );
				it.remove();
			}
		}
		limitViewers();
		// Free the budget of unwanted finished shares, one at a time, before promoting.
		for ( boolean freed = true; freed && budget.full(); freed = dropOldestUnwanted() )
		{
		}
		// Iterates a copy because dropOldestUnwanted removes map entries during the loop.
		for ( final Share share : new ArrayList<>( shares.values() ) )
		{
			if ( share.state != State.WAITING )
				continue;
			// Stops at the RUNNING cap, at KEPT held shares when no unwanted finished share can be
			// dropped, or when the budget is full; break, since every later waiting share would
			// meet the same limit.
			if ( running >= RUNNING || holding() >= KEPT && !dropOldestUnwanted() || budget.full() )
				break;
			while ( !startedAt.isEmpty() && nowNanos - startedAt.peekFirst() >= MINUTE_NANOS )
				startedAt.pollFirst();

			// Promotion is subject to both the server-wide rate and the asking viewer's own.
			if ( startedAt.size() >= STARTS_PER_MINUTE )
				break;
			// viewerStarts also prunes every viewer's log; null for shared or untagged shares,
			// which only the global rate bounds.
			final ArrayDeque<Long> viewer = viewerStarts( share, nowNanos );
			// continue rather than break: another viewer's waiting share may still be under its
			// own rate.
			if ( viewer != null && viewer.size() >= VIEWER_STARTS_PER_MINUTE )
				continue;
			// Only a start that the budget admits and the pool accepts is logged against the
			// rates.
			if ( start( share ) )
			{
				startedAt.addLast( nowNanos );
				if ( viewer != null )
					viewer.addLast( nowNanos );
			}
		}
	}

	/** Requeues a wanted share whose job ended early, once {@link #RESTART_NANOS} have passed. */
	private void restartIfDue( final Share share, final long nowNanos )
	{
		if ( share.state != State.DONE || !share.endedEarly )
			return;
		// The first settle that sees the early end schedules the restart; e.g. seen at 5 s gives
		// restartAt 25 s, and the share waits for a settle at or after 25 s.
		if ( share.restartAt == 0 )
			share.restartAt = nowNanos + RESTART_NANOS;
		// Compared by difference so the order holds even if clock values overflow long.
		if ( nowNanos - share.restartAt < 0 )
			return;
		share.endedEarly = false;
		share.restartAt = 0;
		// Back in WAITING, the same settle's promotion loop may start it again under all the usual
		// limits.
		share.state = State.WAITING;
	}

	/**
	 * The per-viewer start log, created on first use; every log is pruned of starts older than a
	 * minute. Returns {@code null} for a share not owned by a single viewer.
	 */
	private ArrayDeque<Long> viewerStarts( final Share share, final long nowNanos )
	{
		// Empty logs are removed so the map does not keep viewers with no recent starts.
		viewerStartedAt.values().removeIf( times ->
		{
			while ( !times.isEmpty() && nowNanos - times.peekFirst() >= MINUTE_NANOS )
				times.pollFirst();
			return times.isEmpty();
		} );
		if ( share.owner == null || share.owner == SHARED )
			return null;
		return viewerStartedAt.computeIfAbsent( share.owner, viewer -> new ArrayDeque<>() );
	}

	/**
	 * Keep at most {@link #PER_VIEWER} unfinished jobs per viewer, cancelling the rest
	 * least-recently-wanted first.
	 */
	private void limitViewers()
	{
		// Only unfinished shares owned by exactly one viewer count toward PER_VIEWER.
		final Map<Object, List<Share>> byOwner = new HashMap<>();
		for ( final Share share : shares.values() )
			if ( share.state != State.DONE && share.owner != null && share.owner != SHARED )
				byOwner.computeIfAbsent( share.owner, viewer -> new ArrayList<>() ).add( share );
		for ( final List<Share> own : byOwner.values() )
		{
			// Wanted shares sort last, so unwanted ones are cancelled first, oldest lastWanted
			// first; e.g. unwanted A (10 s), unwanted B (20 s) and wanted C for one viewer cancel
			// and remove only A.
			own.sort( Comparator.comparingLong( share -> wanted.contains( share.key ) ? Long.MAX_VALUE : share.lastWanted ) );
			for ( int i = 0; i < own.size() - PER_VIEWER; i++ )
			{
				drop( own.get( i ) );
				shares.remove( own.get( i ).key );
			}
		}
	}

	private boolean dropOldestUnwanted()
	{
		// Only DONE unwanted shares qualify, so a running job is never dropped here.
		Share oldest = null;
		for ( final Share share : shares.values() )
			if ( share.state == State.DONE && !wanted.contains( share.key ) && ( oldest == null || share.lastWanted < oldest.lastWanted ) )
				oldest = share;
		if ( oldest == null )
			return false;
		drop( oldest );
		shares.remove( oldest.key );
		return true;
	}

	public synchronized Share share( final String key )
	{
		return key == null ? null : shares.get( key );
	}

	public synchronized int started()
	{
		return started;
	}

	public synchronized List<String> keys()
	{
		return List.copyOf( shares.keySet() );
	}

	public synchronized void close()
	{
		closed = true;
		for ( final Share share : shares.values() )
			drop( share );
		shares.clear();
	}

	private int holding()
	{
		// Counts running and done shares; waiting ones hold no job.
		int holding = 0;
		for ( final Share share : shares.values() )
			if ( share.state != State.WAITING )
				holding++;
		return holding;
	}

	private boolean start( final Share share )
	{
		// A viewer-owned job is billed to that viewer too.
		final Object viewer = share.owner == SHARED ? null : share.owner;
		// A refused claim leaves the share WAITING and start reports failure.
		if ( !budget.claim( viewer ) )
			return false;
		share.state = State.RUNNING;
		share.claimedBy = viewer;
		share.reserved = true;
		// Charges startBytes as a placeholder reader charge until the worker reports real sizes,
		// keeping any previously delivered cue bytes.
		account( share, 0, share.delivered, budget.startBytes() );
		running++;
		started++;
		try
		{
			pool.execute( () -> run( share ) );
			return true;
		}
		catch ( final RejectedExecutionException e )
		{
			// Rejected by the pool: each step above is undone, and account with zeros also clears
			// the delivered bytes.
			share.state = State.WAITING;
			running--;
			started--;
			budget.release( viewer );
			share.reserved = false;
			account( share, 0, 0, 0 );
			return false;
		}
	}

	private void run( final Share share )
	{
		try
		{
			extractor.extract( share.key, new CueSink()
			{
				@Override
				public void accept( final CueTrack cues )
				{
					deliver( share, cues );
				}

				@Override
				public boolean room( final long cueBytes, final long readerBytes )
				{
					return reserve( share, cueBytes, readerBytes );
				}

				@Override
				public void endedEarly()
				{
					markEndedEarly( share );
				}
			}, () -> stillWanted( share ) );
		}
		catch ( final RuntimeException e )
		{
			// A runtime failure is logged and the share still ends DONE; endedEarly is set only if
			// the extractor reported it.
			LOGGER.warn( "Soundstage: a film's subtitles could not be read", e );
		}
		finally
		{
			// Runs under this lock after the extractor returns or throws, so the running count and
			// claim are always released.
			synchronized ( this )
			{
				running--;
				budget.release( share.claimedBy );
				share.reserved = false;
				// A cancelled share was already zeroed by drop; otherwise the reader charge is
				// dropped and the cue bytes are kept.
				if ( !share.cancelled )
					account( share, share.cueBytes, share.delivered, 0 );
				if ( share.state == State.RUNNING )
					share.state = State.DONE;
			}
		}
	}

	private synchronized void markEndedEarly( final Share share )
	{
		if ( !closed && !share.cancelled )
			share.endedEarly = true;
	}

	private synchronized boolean stillWanted( final Share share )
	{
		return !closed && !share.cancelled;
	}

	private synchronized void deliver( final Share share, final CueTrack cues )
	{
		// Null deliveries and those after cancel or close are ignored.
		if ( closed || share.cancelled || cues == null )
			return;
		// Charges the delivered track's size, keeps the last reserved cue bytes, and clears the
		// startBytes placeholder if no room call replaced it; otherwise keeps the last reported
		// reader bytes.
		account( share, share.cueBytes, SubtitleBudget.bytesOf( cues ), share.reserved ? 0 : share.readerBytes );
		share.reserved = false;
		share.cues = cues;
		// The callback runs while this lock is held.
		delivered.accept( cues );
	}

	private synchronized boolean reserve( final Share share, final long cueBytes, final long readerBytes )
	{
		if ( closed || share.cancelled )
			return false;
		// The first room call ends the placeholder: the reported sizes replace startBytes.
		share.reserved = false;
		account( share, cueBytes, share.delivered, readerBytes );
		// The sizes are charged even when the answer is no room, and stay charged until a
		// delivery, another reserve or the job's end replaces them.
		return cueBytes <= TRACK_BYTES
			&& filmBytes <= FILM_BYTES
			&& budget.held() <= budget.limit();
	}

	private static long cuePart( final Share share )
	{
		// E.g. a reserve of 3 MB then a delivery of 2 MB charges 3 MB until the next reserve.
		return Math.max( share.cueBytes, share.delivered );
	}

	private void account( final Share share, final long cueBytes, final long delivered, final long readerBytes )
	{
		// Only the difference between the old and new charge is applied, so repeating the same
		// numbers is neutral; e.g. cue part 2 to 5 and reader 1 to 0 adds 3 to filmBytes and 2 to
		// the budget.
		final long cueBefore = cuePart( share );
		final long before = cueBefore + share.readerBytes;
		share.cueBytes = cueBytes;
		share.delivered = delivered;
		share.readerBytes = readerBytes;
		filmBytes += cuePart( share ) - cueBefore;
		budget.add( cuePart( share ) + readerBytes - before );
	}

	public synchronized long filmBytes()
	{
		return filmBytes;
	}

	private void drop( final Share share )
	{
		share.cancelled = true;
		account( share, 0, 0, 0 );
	}
}
