/*
 * Holds one film's recent surround audio in a ring allocated on first write and indexed by
 * absolute sample position modulo CAPACITY_SAMPLES. begin opens a capture and advances the
 * generation; write accepts frames only from the current generation and restarts the window when a
 * write does not continue the last one; read copies a range only if it lies wholly within
 * firstSample to endSample. clear ends the capture and frees the ring. Everything but the wanted
 * supplier is guarded by the monitor.
 */
package com.callaza.soundstage.core.video;

import java.util.function.BooleanSupplier;

/**
 * Six-channel, 48 kHz ring of a film's own surround audio for {@link SurroundTap} to write.
 *
 * <p>Sample positions are absolute (source milliseconds times 48), so a reader catches up by
 * seeking to the timeline's present rather than by draining a queue; a backlog the ring has
 * wrapped past reads as nothing. {@link #CAPACITY_SAMPLES} is 8 seconds, about 4.4 MiB once
 * allocated.</p>
 */
public final class SurroundBuffer
{
	/** Always six channels. */
	public static final int CHANNELS = 6;
	public static final int SAMPLE_RATE = 48_000;
	public static final int CAPACITY_SAMPLES = SAMPLE_RATE * 8;

	/**
	 * Until setWanted is called nobody counts as listening.
	 */
	private volatile BooleanSupplier wanted = () -> false;

	private short[] ring;
	/**
	 * Advanced by begin and clear, so writes quoting an older generation are ignored.
	 */
	private int generation;

	/** Absolute 48 kHz sample positions; {@code end} is exclusive. */
	private long firstSample;
	private long endSample;
	private boolean running;

	/** Whether anybody is listening. Read without the monitor. */
	public void setWanted( final BooleanSupplier wanted )
	{
		this.wanted = wanted;
	}

	public boolean wanted()
	{
		return wanted.getAsBoolean();
	}

	/** Starts a fresh capture at a source millisecond; returns the generation the tap must quote. */
	public synchronized int begin( final long startMillis )
	{
		generation++;
		// E.g. 2500 ms gives sample 120000.
		firstSample = startMillis * ( SAMPLE_RATE / 1000L );
		endSample = firstSample;
		running = true;
		return generation;
	}

	/** Bytes of six-channel PCM the ring occupies right now -- zero until a stream has been tapped. */
	public synchronized long heldBytes()
	{
		return ring == null ? 0 : (long) ring.length * Short.BYTES;
	}

	/** Capture stopped; any pending reads find nothing. */
	public synchronized void clear()
	{
		generation++;
		running = false;
		// Making end equal to first empties the readable range.
		endSample = firstSample;
		// Released rather than kept; it is allocated again when a surround stream next plays.
		ring = null;
	}

	/** Appends interleaved six-channel frames. */
	public synchronized void write( final int generation, final long at, final short[] interleaved, final int samples )
	{
		if ( !running || generation != this.generation || samples <= 0 )
			return;
		if ( ring == null )
			ring = new short[CAPACITY_SAMPLES * CHANNELS];
		final long writeAt = at;
		if ( writeAt != endSample )
		{
			// A write that does not continue the last one starts the buffer over rather than
			// presenting old audio as new.
			firstSample = writeAt;
			endSample = writeAt;
		}
		for ( int s = 0; s < samples; s++ )
		{
			// E.g. sample 400000 lands in slot 16000, times six shorts per frame.
			final int slot = (int) Math.floorMod( endSample + s, (long) CAPACITY_SAMPLES ) * CHANNELS;
			System.arraycopy( interleaved, s * CHANNELS, ring, slot, CHANNELS );
		}
		endSample += samples;
		// Keeps the readable window no longer than the ring, since older frames were just
		// overwritten.
		firstSample = Math.max( firstSample, endSample - CAPACITY_SAMPLES );
	}

	/**
	 * Copies {@code samples} frames starting at {@code at} into {@code out}; {@code false} when any
	 * part of the range has left the ring (or was never written), so the caller can fill silence
	 * instead of replaying what it might already have played.
	 */
	public synchronized boolean read( final long at, final int samples, final short[] out )
	{
		// Partial ranges are refused whole; no frame is copied unless the entire range is held.
		if ( !running || ring == null || at < firstSample || at + samples > endSample )
			return false;
		for ( int s = 0; s < samples; s++ )
		{
			final int slot = (int) Math.floorMod( at + s, (long) CAPACITY_SAMPLES ) * CHANNELS;
			System.arraycopy( ring, slot, out, s * CHANNELS, CHANNELS );
		}
		return true;
	}
}
