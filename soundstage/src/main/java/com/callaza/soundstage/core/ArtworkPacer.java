/*
 * Releases queued keys at a bounded rate. add and again queue a key at the back or the front,
 * skipping one already waiting. due hands out keys in order while the send times within the last
 * windowMillis number fewer than perWindow. waiting holds the order and queued mirrors it for
 * duplicate checks, so the two always change together. The caller supplies now and calls due
 * repeatedly; every method locks the instance.
 */
package com.callaza.soundstage.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Paces artwork requests: keys wait in a queue, and at most a fixed number are released per
 * sliding window.
 */
public final class ArtworkPacer
{
	/** Keys released per window by default: below {@link ArtworkLimit#REQUESTS_PER_WINDOW}. */
	public static final int PACED_PER_WINDOW = 72;

	private final int perWindow;
	private final long windowMillis;
	private final ArrayDeque<String> waiting = new ArrayDeque<>();
	private final Set<String> queued = new HashSet<>();
	private final ArrayDeque<Long> sent = new ArrayDeque<>();

	public ArtworkPacer()
	{
		this( PACED_PER_WINDOW, ArtworkLimit.WINDOW_MILLIS );
	}

	/** Over explicit numbers, so the window is tested rather than slept on. */
	public ArtworkPacer( int perWindow, long windowMillis )
	{
		this.perWindow = perWindow;
		this.windowMillis = windowMillis;
	}

	/** Queues {@code key} behind the others, once: a key already waiting keeps its place. */
	public synchronized void add( String key )
	{
		if ( queued.add( key ) )
			this.waiting.addLast( key );
	}

	/** Queues {@code key} ahead of the others, once: a key already waiting keeps its place. */
	public synchronized void again( String key )
	{
		if ( queued.add( key ) )
			this.waiting.addFirst( key );
	}

	/** The keys to send at {@code now}, in queue order, as many as the window has room for. */
	public synchronized List<String> due( long now )
	{
		// Send times that have slid out of the window are dropped. With the defaults, keys sent at
		// 0 free their slots at 4000.
		while ( !this.sent.isEmpty() && now - this.sent.peekFirst() >= this.windowMillis )
			this.sent.pollFirst();
		List<String> out = new ArrayList<>();
		while ( this.sent.size() < this.perWindow && !this.waiting.isEmpty() )
		{
			String key = this.waiting.pollFirst();
			// Leaving queued lets the key be added again once it has been released.
			this.queued.remove( key );
			// Each release records now, so a burst of 72 at one instant fills the window until now
			// plus windowMillis.
			this.sent.addLast( now );
			out.add( key );
		}
		return out;
	}

	/** True when no key is waiting. */
	public synchronized boolean idle()
	{
		return this.waiting.isEmpty();
	}

	/** Forgets the waiting keys and the window's history. */
	public synchronized void clear()
	{
		this.waiting.clear();
		this.queued.clear();
		this.sent.clear();
	}
}
