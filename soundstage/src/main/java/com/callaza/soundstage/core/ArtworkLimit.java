/*
 * Counts each player's artwork requests in fixed windows keyed by UUID. admit opens a fresh window
 * on a player's first request, or once WINDOW_MILLIS have passed since the window opened, then
 * walks each request through the admitted tier, the refused tier and silence. forget is the only
 * thing that removes a player's record.
 */
package com.callaza.soundstage.core;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A per-player limit on artwork requests over a fixed window. Within a window the first requests
 * are admitted, the next as many are told to come back later, and the rest are ignored.
 */
public final class ArtworkLimit
{
	/** A window's length, in the instants the caller reads off the clock. */
	public static final long WINDOW_MILLIS = 4000;

	/** The most requests a window admits for one player, and the most it answers with a wait. */
	public static final int REQUESTS_PER_WINDOW = 96;

	/** Whether a request is served, refused with a wait, or answered with silence. */
	public enum Answer
	{
		ADMITTED,
		/** Over the window: the asker should try again later. */
		LATER,
		/** Past the waits too: the request is dropped. */
		IGNORED
	}

	/** One player's window: the instant it opened, then one counter per tier. */
	private record Window( long start, int admitted, int refused )
	{
	}

	private final Map<UUID, Window> windows = new ConcurrentHashMap<>();

	/** The player's answer for a request arriving at {@code now}. */
	public Answer admit( UUID player, long now )
	{
		final Answer[] answer = new Answer[1];
		// compute updates one key atomically on the ConcurrentHashMap, so two concurrent requests
		// never both take the last admitted slot. The one-element array carries the answer out of
		// the lambda.
		this.windows.compute( player, ( asker, window ) -> {
			// Example: a window opened at 1000 still holds a request at 4999; a request at 5000
			// opens a new window.
			if ( window == null || now - window.start() >= WINDOW_MILLIS )
			{
				answer[0] = Answer.ADMITTED;
				return new Window( now, 1, 0 );
			}
			if ( window.admitted() < REQUESTS_PER_WINDOW )
			{
				answer[0] = Answer.ADMITTED;
				return new Window( window.start(), window.admitted() + 1, window.refused() );
			}
			// Past the admitted tier, a request is told to wait; past that, it is ignored and no
			// longer counted.
			if ( window.refused() < REQUESTS_PER_WINDOW )
			{
				answer[0] = Answer.LATER;
				return new Window( window.start(), window.admitted(), window.refused() + 1 );
			}
			answer[0] = Answer.IGNORED;
			// Returning the window unchanged keeps the counters capped: the 193rd and every later
			// request in a window is IGNORED.
			return window;
		} );
		return answer[0];
	}

	/** Drops a player's window. */
	public void forget( UUID player )
	{
		this.windows.remove( player );
	}
}
