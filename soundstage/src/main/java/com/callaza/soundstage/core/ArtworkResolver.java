/*
 * Resolves cover art in three layers. get checks an access-ordered map in memory under its lock;
 * on a miss it starts one executor task per token, which tries the disk cache and then the fetch.
 * Answers and failures pass through remember, which keeps the map within a byte bound and an entry
 * bound; store also writes bytes and their meta to disk. Old answers are served at once while
 * refresh, guarded by the refreshing set, revalidates them. When the disk supplier returns null,
 * only memory is used.
 */
package com.callaza.soundstage.core;

import com.callaza.soundstage.core.RelayedArtwork.Sizes;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Resolves cover art by token: from memory, then the disk cache, then the fetch. Concurrent requests
 * for one token share a single fetch, run on the given executor.
 *
 * <p>A failed fetch is remembered for {@link #RETRY_MILLIS} and then tried again. An answered entry
 * older than {@link #RECHECK_MILLIS} is still served at once, and revalidated in the background with
 * the etag and last-modified it was answered with: an unchanged answer only resets its check time,
 * while fresh bytes replace it.
 *
 * <p>The fetch is a parameter, so the resolver does not depend on any transport.
 */
public final class ArtworkResolver
{
	/** How long a failed fetch is remembered before it is tried again: ten minutes. */
	public static final long RETRY_MILLIS = 600_000L;

	/** How long an answered entry is trusted before it is revalidated: seven days. */
	public static final long RECHECK_MILLIS = 604_800_000L;

	/**
	 * NONE has two empty arrays, so an entry holding it is a failure and adds nothing to
	 * cachedBytes.
	 */
	private static final Sizes NONE = new Sizes( new byte[0], new byte[0] );

	/** What a fetch brought: the sizes and the validators the source answered with, null where it gave none. */
	public record Fetched( Sizes sizes, String etag, String lastModified )
	{
	}

	/**
	 * A fetch: returns the sizes or throws, sending {@code etag}/{@code lastModified} as validators
	 * when not null, and throwing {@link NotModified} when the source reports no change.
	 */
	@FunctionalInterface
	public interface Fetch
	{
		Fetched get( String etag, String lastModified ) throws IOException;
	}

	/** The source reports no change since the given validators. */
	public static final class NotModified extends IOException
	{
		public NotModified()
		{
			super( "the source has not changed" );
		}
	}

	/** A cached answer. An empty-bytes entry is a remembered failure, never a real image. */
	private record Entry( Sizes sizes, long checkedAt, String etag, String lastModified )
	{
		boolean failed()
		{
			return this.sizes.bytes() == 0;
		}
	}

	private final Supplier<ArtworkDiskCache> disk;
	private final Executor executor;
	private final LongSupplier clock;
	private final long maxBytes;
	private final int maxEntries;

	/** One fetch at a time per token: joiners wait for the one in flight. */
	private final Map<String, CompletableFuture<Sizes>> fetching = new ConcurrentHashMap<>();

	/** Tokens with a revalidation in flight. */
	private final Set<String> refreshing = ConcurrentHashMap.newKeySet();

	/** In access order, bounded by total bytes and by entry count. */
	private final LinkedHashMap<String, Entry> cache = new LinkedHashMap<>( 64, 0.75f, true );
	private long cachedBytes = 0;

	public ArtworkResolver( Supplier<ArtworkDiskCache> disk, Executor executor, LongSupplier clock,
							long maxBytes, int maxEntries )
	{
		this.disk = disk;
		this.executor = executor;
		this.clock = clock;
		this.maxBytes = maxBytes;
		this.maxEntries = maxEntries;
	}

	/**
	 * The sizes for {@code token}: memory first, then the disk cache, then the fetch - at most one
	 * fetch per token at a time. The future completes with null when the cover cannot be had.
	 */
	public CompletableFuture<Sizes> get( String token, Fetch fetch )
	{
		// now is read once, before locking, and dates both the retry check and the recheck.
		long now = this.clock.getAsLong();
		Entry entry;
		synchronized ( this.cache )
		{
			entry = this.cache.get( token );
			// A remembered failure is forgotten once RETRY_MILLIS have passed, so it is tried again.
			if ( entry != null && entry.failed() && now - entry.checkedAt() >= RETRY_MILLIS )
			{
				drop( token );
				entry = null;
			}
		}
		if ( entry != null )
		{
			if ( entry.failed() )
				return CompletableFuture.completedFuture( null );
			// Answered, but old: serve the bytes now and revalidate in the background.
			if ( now - entry.checkedAt() >= RECHECK_MILLIS )
				refresh( token, entry, fetch );
			return CompletableFuture.completedFuture( entry.sizes() );
		}

		CompletableFuture<Sizes> future = new CompletableFuture<>();
		// putIfAbsent makes one caller the owner; every other caller gets the same future back.
		CompletableFuture<Sizes> running = this.fetching.putIfAbsent( token, future );
		if ( running != null )
			return running;
		try
		{
			this.executor.execute( () -> {
				Sizes result = null;
				try
				{
					result = load( token, fetch );
				}
				finally
				{
					// Complete on every exit, so callers joined on the future are never left waiting.
					this.fetching.remove( token, future );
					// null completes the future when there is no cover, so a caller cannot tell a
					// failed fetch from an absent one.
					future.complete( result );
				}
			} );
		}
		catch ( RuntimeException rejected )
		{
			// When execute throws, the slot is freed and nothing is remembered as failed, so a
			// later get tries again.
			this.fetching.remove( token, future );
			future.complete( null );
		}
		return future;
	}

	private Sizes load( String token, Fetch fetch )
	{
		// The supplier is asked on every load; when it returns null, the disk is skipped.
		ArtworkDiskCache kept = this.disk.get();
		long now = this.clock.getAsLong();
		if ( kept != null )
		{
			Sizes stored = kept.load( token );
			if ( stored != null )
			{
				// Stored bytes without a meta are taken as checked now.
				ArtworkDiskCache.Meta meta = kept.meta( token );
				if ( meta == null )
				{
					// Example: disk bytes with no meta, loaded at time T, get Meta(T, null, null),
					// so they are not revalidated until T plus RECHECK_MILLIS.
					meta = new ArtworkDiskCache.Meta( now, null, null );
					kept.storeMeta( token, meta );
				}
				Entry entry = new Entry( stored, meta.checkedAt(), meta.etag(), meta.lastModified() );
				remember( token, entry );
				// An old stored check time starts a background refresh, while this load still
				// returns the stored bytes.
				if ( now - entry.checkedAt() >= RECHECK_MILLIS )
					refresh( token, entry, fetch );
				return stored;
			}
		}
		try
		{
			// The first fetch sends no validators. A NotModified thrown here is an IOException and
			// is caught as a failure.
			Fetched fetched = fetch.get( null, null );
			this.store( token, fetched, now );
			return fetched.sizes();
		}
		catch ( IOException | RuntimeException failed )
		{
			// The failure is dated now, so get answers null for RETRY_MILLIS.
			remember( token, new Entry( NONE, now, null, null ) );
			return null;
		}
	}

	/**
	 * Revalidates {@code old}'s bytes in the background: an unchanged answer keeps them and resets
	 * only the check time; fresh bytes replace them.
	 */
	private void refresh( String token, Entry old, Fetch fetch )
	{
		// add returns false while a refresh for this token is running, so at most one runs per
		// token.
		if ( !this.refreshing.add( token ) )
			return;
		try
		{
			this.executor.execute( () -> {
				// now dates whichever entry this task remembers. Example: a failure at N leaves
				// checkedAt at N - RECHECK_MILLIS + RETRY_MILLIS, so a get after N + RETRY_MILLIS
				// revalidates again.
				long now = this.clock.getAsLong();
				try
				{
					Fetched fetched = fetch.get( old.etag(), old.lastModified() );
					// Fresh bytes replace the old ones in memory and on disk, together with their
					// new validators.
					this.store( token, fetched, now );
				}
				catch ( NotModified unchanged )
				{
					// Only checkedAt moves to now; bytes and validators stay, so the next recheck
					// falls RECHECK_MILLIS later.
					remember( token, new Entry( old.sizes(), now, old.etag(), old.lastModified() ) );
					ArtworkDiskCache kept = this.disk.get();
					// The disk meta gets the new check time too, so a later load from disk does
					// not revalidate at once.
					if ( kept != null )
						kept.storeMeta( token, new ArtworkDiskCache.Meta( now, old.etag(), old.lastModified() ) );
				}
				catch ( IOException | RuntimeException failed )
				{
					// A failed revalidation keeps the bytes, and is tried again after RETRY_MILLIS
					// rather than a whole RECHECK_MILLIS later.
					remember( token, new Entry( old.sizes(), now - RECHECK_MILLIS + RETRY_MILLIS,
						old.etag(), old.lastModified() ) );
				}
				finally
				{
					this.refreshing.remove( token );
				}
			} );
		}
		catch ( RuntimeException rejected )
		{
			// The executor declined: no revalidation is in flight.
			this.refreshing.remove( token );
		}
	}

	private void store( String token, Fetched fetched, long now )
	{
		ArtworkDiskCache kept = this.disk.get();
		// The meta is written only for bytes the disk cache took.
		if ( kept != null && kept.store( token, fetched.sizes() ) )
			kept.storeMeta( token, new ArtworkDiskCache.Meta( now, fetched.etag(), fetched.lastModified() ) );
		remember( token, new Entry( fetched.sizes(), now, fetched.etag(), fetched.lastModified() ) );
	}

	private void drop( String token )
	{
		// Callers hold the cache lock; get and remember both call this inside synchronized ( cache
		// ).
		Entry old = this.cache.remove( token );
		if ( old != null )
			this.cachedBytes -= old.sizes().bytes();
	}

	private void remember( String token, Entry entry )
	{
		synchronized ( this.cache )
		{
			// Dropping first keeps cachedBytes exact when a token's entry is replaced, and puts
			// the new entry at the end.
			drop( token );
			this.cache.put( token, entry );
			this.cachedBytes += entry.sizes().bytes();
			// The iterator runs from the least recently used entry. If the new entry alone exceeds
			// maxBytes, every other entry goes and the new one remains.
			Iterator<Map.Entry<String, Entry>> eldest = this.cache.entrySet().iterator();
			// The just-stored entry is never its own victim.
			while ( ( this.cachedBytes > this.maxBytes || this.cache.size() > this.maxEntries )
				&& eldest.hasNext() )
			{
				Map.Entry<String, Entry> victim = eldest.next();
				if ( victim.getKey().equals( token ) )
					continue;
				// Example: with maxEntries 2 holding A and B, remembering C makes 3 entries, so A,
				// the eldest, is removed.
				this.cachedBytes -= victim.getValue().sizes().bytes();
				eldest.remove();
			}
		}
	}
}
