/*
 * Tracks, per caller-defined viewer, the subtitle track and choice, language, resolved rendition
 * and a bounded memory of cues already sent. choose, language and resolve settle what a viewer
 * should see, restoring the remembered choice from SubtitleChoice.Memory when the track changes,
 * and optionsChanged suppresses repeated option lists. clock is called each playback step with a
 * share's cues ordered by start time and a time window, and returns the unsent cues due, limited
 * by count, bytes and the sent-cue ring, with a reset flag when the share changes within a
 * generation. All state is guarded by the instance monitor.
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Each viewer's subtitle choice and which cues are still due for them in a shared film.
 *
 * @param <V> the caller's viewer identity
 */
public final class SubtitleViewers<V>
{
	/**
	 * What to send from one clock step: whether the client must reset, and the cues due, or
	 * {@link #NOTHING} when there is neither.
	 */
	public record Step( boolean reset, List<SubtitleCue> due )
	{
		/**
		 * One shared instance returned whenever there is neither a reset nor a due cue.
		 */
		static final Step NOTHING = new Step( false, List.of() );
	}

	/**
	 * The caller's decision for a picture cue: send it, wait (the step stops there so later cues do
	 * not overtake it), or skip it while still counting it as handled.
	 */
	public enum Take
	{
		SEND,
		WAIT,
		SKIP
	}
	/**
	 * Default for clock without an admit function: every picture cue is sent.
	 */
	private static final Function<SubtitleCue, Take> SEND_ALL = cue -> Take.SEND;

	/** Bounds on the cues and bytes one clock step may return. */
	public static final int MAX_CUES_PER_STEP = 64;
	public static final long MAX_BYTES_PER_STEP = 256L * 1024L;
	/**
	 * Marks a generation or share never told; clock compares against it so the first share after
	 * start causes no reset.
	 */
	private static final int FRESH = Integer.MIN_VALUE;

	/** Per-viewer delivery cursor: what has already been pushed to this viewer's client. */
	private static final class Viewer
	{
		/** What is playing. */
		String track;
		/** What the viewer chose ({@code auto} until they choose); present even before any rendition exists. */
		String choice = "auto";
		/** This viewer's language -- which rendition the automatic choice plays. */
		String language;
		/**
		 * Separates a language recorded as null from no language recorded at all.
		 */
		boolean languageKnown;
		/** The rendition that actually resolved -- what is on screen, if anything is. */
		String key;
		/** The automatic choice for this viewer's language, whether or not it resolved to anything. */
		String autoKey;

		/**
		 * Generation last told to this viewer and the share whose cues its sent set refers to; a
		 * change means nothing may be treated as already sent.
		 */
		int generation = FRESH;
		int shareId = FRESH;
		/** Last subtitle option set told to this viewer -- no change means nothing new to send. */
		Object lastOptions;

		/** Ring of cues already sent, keeping {@link #sent} bounded; when full, the oldest is forgotten. */
		SubtitleCue[] heldCues;
		final Set<Long> sent = new HashSet<>();
		/**
		 * held counts ring entries up to 500; oldest is the slot overwritten next once the ring is
		 * full.
		 */
		int held;
		int oldest;

		void forget()
		{
			// The ring array is kept allocated and only emptied.
			if ( heldCues != null )
				Arrays.fill( heldCues, null );
			sent.clear();
			held = 0;
			oldest = 0;
		}

		/**
		 * Whether one more cue may still be remembered: the ring has room, or its oldest cue has
		 * already ended and may be forgotten.
		 */
		boolean mayHold( final long millis )
		{
			// With 500 held, a new cue is allowed only if the oldest has ended by millis; e.g.
			// oldest ends at 9000 ms and the window starts at 10000 ms, so it may be evicted.
			return held < 500 || heldCues[oldest].endMs() <= millis;
		}

		void hold( final SubtitleCue cue, final long key )
		{
			if ( heldCues == null )
				heldCues = new SubtitleCue[500];
			if ( held < heldCues.length )
				heldCues[held++] = cue;
			else
			{
				// The evicted cue's key leaves sent, so that cue could be offered again if it is
				// still in a later window.
				sent.remove( heldCues[oldest].key() );
				heldCues[oldest] = cue;
				oldest = ( oldest + 1 ) % heldCues.length;
			}
			sent.add( key );
		}
	}

	private final Map<V, Viewer> viewers = new HashMap<>();
	private final SubtitleChoice.Memory remembered;

	public SubtitleViewers()
	{
		this( new SubtitleChoice.Memory() );
	}

	public SubtitleViewers( final SubtitleChoice.Memory remembered )
	{
		this.remembered = remembered;
	}

	private String memoryKey( final V id, final String track )
	{
		// Joins viewer and track with a separator character; e.g. viewer 7 and track main give 7,
		// separator, main.
		return id + "\u001f" + track;
	}

	/** Records a choice; {@code false} when nothing changed, so callers do nothing then. */
	public synchronized boolean choose( final V id, final String track, final String choice )
	{
		final var viewer = viewers.computeIfAbsent( id, ignored -> new Viewer() );
		final String chosen = choice == null ? "auto" : choice;
		if ( Objects.equals( viewer.track, track ) && chosen.equals( viewer.choice ) )
			return false;
		viewer.track = track;
		viewer.choice = chosen;
		// Only a real track is remembered, so resolve can restore the choice per track.
		if ( track != null )
			remembered.put( memoryKey( id, track ), chosen );
		return true;
	}

	/** Records this viewer's language; {@code true} when it was unknown or has changed. */
	public synchronized boolean language( final V id, final String language )
	{
		final var viewer = viewers.computeIfAbsent( id, ignored -> new Viewer() );
		final boolean changed = !viewer.languageKnown || !Objects.equals( viewer.language, language );
		viewer.language = language;
		viewer.languageKnown = true;
		return changed;
	}

	public synchronized boolean knowsLanguage( final V id )
	{
		final var viewer = viewers.get( id );
		return viewer != null && viewer.languageKnown;
	}

	/** Forgets viewers gone from the session. */
	public synchronized void retain( final Collection<V> present )
	{
		// Viewers not present lose all state, including sent cues; their remembered choices stay
		// in the Memory.
		viewers.keySet().retainAll( present );
	}

	public synchronized boolean has( final V id )
	{
		return viewers.containsKey( id );
	}

	/**
	 * Resolves this viewer's choice against what the film has now and records the result. Follows
	 * the Memory when the track changed.
	 */
	public synchronized String resolve(
		final V id,
		final String track,
		final List<SubtitleChoice.Option> options,
		final Function<String, String> autoKeyFor )
	{
		final var viewer = viewers.computeIfAbsent( id, ignored -> new Viewer() );
		// Only a track change replaces the choice with the remembered one; on the same track a
		// choice from choose stands.
		if ( !Objects.equals( viewer.track, track ) )
		{
			viewer.track = track;
			viewer.choice = track == null ? "auto" : remembered.get( memoryKey( id, track ) );
		}
		// Recomputed on every call, so a language change takes effect on the next resolve.
		viewer.autoKey = autoKeyFor.apply( viewer.language );
		viewer.key = SubtitleChoice.resolve( viewer.choice, options, viewer.autoKey ).orElse( null );
		return viewer.key;
	}

	public synchronized String key( final V id )
	{
		final var viewer = viewers.get( id );
		return viewer == null ? null : viewer.key;
	}

	public synchronized String choice( final V id )
	{
		final var viewer = viewers.get( id );
		return viewer == null ? "auto" : viewer.choice;
	}

	public synchronized String autoKey( final V id )
	{
		final var viewer = viewers.get( id );
		return viewer == null ? null : viewer.autoKey;
	}

	/** Whether a new option set for this viewer must be sent; records it if so. */
	public synchronized boolean optionsChanged( final V id, final Object options )
	{
		final var viewer = viewers.computeIfAbsent( id, ignored -> new Viewer() );
		if ( Objects.equals( viewer.lastOptions, options ) )
			return false;
		viewer.lastOptions = options;
		return true;
	}

	/** Forgets the last options told to every viewer. */
	public synchronized void clearOptions()
	{
		// Forces the next optionsChanged for each viewer to report true.
		for ( final var viewer : viewers.values() )
			viewer.lastOptions = null;
	}

	/** Forgets a viewer's delivery state and adopts a new reset generation. */
	public synchronized void start( final V id, final int generation )
	{
		final var viewer = viewers.computeIfAbsent( id, ignored -> new Viewer() );
		viewer.generation = generation;
		// FRESH makes the first clock under this generation adopt its share without a reset.
		viewer.shareId = FRESH;
		viewer.forget();
	}

	/**
	 * What to send {@code id}: cues not yet sent that start by {@code toMs} and end after
	 * {@code fromMs}, bounded per step.
	 *
	 * <p>A {@code shareId} different from the last one under the same {@code generation} is new cue
	 * state the client must replace; {@link Step#NOTHING} is the ordinary case and lets the caller
	 * send nothing at all.</p>
	 */
	public Step clock( final V id, final int generation, final int shareId, final List<SubtitleCue> cues, final long fromMs, final long toMs )
	{
		return clock( id, generation, shareId, cues, fromMs, toMs, SEND_ALL );
	}

	/**
	 * Like {@link #clock(Object,int,int,List,long,long)} plus the caller's admission decision for
	 * picture cues.
	 */
	public synchronized Step clock( final V id, final int generation, final int shareId, final List<SubtitleCue> cues, final long fromMs, final long toMs, final Function<SubtitleCue, Take> admit )
	{
		final var viewer = viewers.computeIfAbsent( id, ignored -> new Viewer() );
		boolean reset = false;
		// Any generation or share change wipes the sent set so due cues go out again; e.g.
		// generation 3 moving from share 10 to share 11 gives reset true, while a move to
		// generation 4 does not.
		if ( viewer.generation != generation || viewer.shareId != shareId )
		{
			// Only a change of share within the same generation needs an explicit reset.
			reset = viewer.generation == generation && viewer.shareId != FRESH;
			viewer.generation = generation;
			viewer.shareId = shareId;
			viewer.forget();
		}
		List<SubtitleCue> due = null;
		long dueBytes = 0;
		// Stops at the first cue starting after toMs, so cues must be ordered by start.
		for ( int i = 0; i < cues.size() && cues.get( i ).startMs() <= toMs; i++ )
		{
			final var cue = cues.get( i );
			// Cues already ended or already sent are skipped without counting toward the step
			// limits.
			if ( cue.endMs() <= fromMs || viewer.sent.contains( cue.key() ) )
				continue;
			final long bytes = SubtitleBudget.bytesOf( cue );
			// The first cue is always admitted, so one cue larger than MAX_BYTES_PER_STEP still
			// goes out alone in its own step.
			if ( due != null && ( due.size() >= MAX_CUES_PER_STEP || dueBytes + bytes > MAX_BYTES_PER_STEP ) )
				break;
			// When the ring is full and its oldest cue is still showing, later cues wait for a
			// later step.
			if ( !viewer.mayHold( fromMs ) )
				break;
			final var take = cue.isPicture() ? admit.apply( cue ) : Take.SEND;
			// WAIT stops the scan so later cues do not overtake the waiting picture.
			if ( take == Take.WAIT )
				break;
			// Held before the SKIP check so a skipped cue counts as sent and is not offered again.
			viewer.hold( cue, cue.key() );
			if ( take == Take.SKIP )
				continue;
			dueBytes += bytes;
			if ( due == null )
				due = new ArrayList<>();
			due.add( cue );
		}
		if ( !reset && due == null )
			return Step.NOTHING;
		return new Step( reset, due == null ? List.of() : due );
	}
}
