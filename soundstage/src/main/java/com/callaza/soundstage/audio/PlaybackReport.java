/*
 * Follows one current track at a time and turns player callbacks into sink reports. starting
 * records an attribution for the next track to start, and carry marks a track that will continue
 * the current one instead of replacing it. started then sets up the heard and paused flags, which
 * decide what pausedNow, resumedNow and ended report. All entry points synchronize on the
 * instance, so the fields stay consistent across callback threads. starting or carry must be
 * called before started for that track to take effect.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.api.receiver.EndReason;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Turns the player's track callbacks into started, paused, resumed and ended reports for a {@link Sink}.
 * A track that starts paused is only reported as started once it is first resumed, and ends are only
 * reported for tracks that were heard.
 */
final class PlaybackReport {

	/** Receives the reports. */
	interface Sink {
		void started(AudioTrack track, Start start);

		void paused(AudioTrack track, Start start);

		void resumed(AudioTrack track, Start start);

		void ended(AudioTrack track, Start start, EndReason reason);
	}

	private final Sink sink;

	/** The track being reported on, or null when none is. */
	private AudioTrack current;
	/** The track the player is actually playing for the current one. */
	private AudioTrack playing;
	/**
	 * The attribution of the current track. It becomes Start.NEXT when the started track was not
	 * the one passed to starting.
	 */
	private Start start;

	/**
	 * True once the current track has started unpaused or been resumed. Every paused, resumed and
	 * ended report depends on it.
	 */
	private boolean heard;
	private boolean paused;

	/** A track that continues the current one when it starts. */
	private AudioTrack carry;
	/**
	 * These are set by starting and consumed by the next non-carry started, whether or not that
	 * call's track matches.
	 */
	private AudioTrack starting;
	private Start startingAs;

	PlaybackReport(final Sink sink) {
		this.sink = sink;
	}

	/**
	 * A track is about to be played. The attribution is kept until the track starts; for a track already
	 * being reported on that has not been heard yet, its attribution is replaced right away.
	 */
	synchronized void starting(final AudioTrack track, final Start attribution) {
		// For example, started(A, true) followed by starting(A, s) changes A's attribution at
		// once, because A has already started.
		if (knows(track) && !heard) {
			this.start = attribution;
			return;
		}
		this.starting = track;
		this.startingAs = attribution;
	}

	/** The next track to start continues the current one instead of replacing it. */
	synchronized void carry(final AudioTrack track) {
		this.carry = track;
	}

	/**
	 * Playback moved to this track. A carry continues the current track; any other track replaces it,
	 * ending the previous one if it was heard.
	 */
	synchronized void started(final AudioTrack track, final boolean startingPaused) {
		if (track == null) {
			return;
		}

		// A carry keeps current and start unchanged and only moves playing, so knows still
		// recognises both tracks. A carry that starts paused reports nothing until the next
		// resume.
		if (track == carry && current != null) {
			carry = null;
			playing = track;
			if (!startingPaused) {
				resumed();
			}
			return;
		}
		// Any other started call drops a pending carry.
		carry = null;
		if (current != null && heard) {
			sink.ended(current, start, EndReason.REPLACED);
		}

		current = track;
		playing = track;
		// Example: starting(A, s) then started(B, false) gives B Start.NEXT, and s is discarded.
		start = track == starting ? startingAs : Start.NEXT;
		starting = null;
		startingAs = null;

		paused = startingPaused;
		// When a track starts paused, heard stays false, so its started report is deferred until
		// resumed runs.
		heard = !startingPaused;
		if (heard) {
			sink.started(current, start);
		}
	}

	/** The player paused. Only reported for a track that was heard. */
	synchronized void pausedNow() {
		// A second pause, or a pause with no current track, reports nothing.
		if (current == null || paused) {
			return;
		}

		paused = true;
		if (heard) {
			sink.paused(current, start);
		}
	}

	/**
	 * The player resumed. For a track that was never heard this is reported as its start.
	 */
	synchronized void resumedNow() {
		resumed();
	}

	private void resumed() {
		// This passes only while the track is paused or unheard. Example: started(A, true), then
		// resumedNow, reports A as started; a further resumedNow returns here.
		if (current == null || (!paused && heard)) {
			return;
		}

		paused = false;
		if (!heard) {
			heard = true;
			sink.started(current, start);
		} else {
			sink.resumed(current, start);
		}
	}

	/**
	 * A track ended. The end is reported if the current track was heard, and the state is reset.
	 */
	synchronized void ended(final AudioTrack track, final EndReason reason) {
		if (current == null || !knows(track)) {
			return;
		}

		// The played track being replaced by a pending carry does not end the current one.
		if (reason == EndReason.REPLACED && carry != null && track == playing && track != carry) {
			return;
		}

		if (heard) {
			sink.ended(current, start, reason);
		}
		// starting and startingAs are not reset here, so a pending attribution survives the end.
		current = null;
		playing = null;
		carry = null;
		start = null;
		heard = false;
		paused = false;
	}

	/** Whether this track belongs to the current one and was heard. */
	synchronized boolean heard(@Nullable final AudioTrack track) {
		return heard && knows(track);
	}

	/**
	 * Whether the track is the current one, the one playing for it, or its carry.
	 */
	private boolean knows(@Nullable final AudioTrack track) {
		// Compares by identity, not equals.
		return track != null && current != null && (track == current || track == playing || track == carry);
	}

	@Nullable
	synchronized AudioTrack current() {
		return current;
	}

	/** Who added this track, if it belongs to the current one. */
	@Nullable
	synchronized UUID addedBy(@Nullable final AudioTrack track) {
		return start != null && knows(track) ? start.addedBy() : null;
	}

}
