/*
 * Converts the player's interleaved PCM of five or more channels to six channels with Downmix,
 * resamples to 48 kHz through Resampling when the source rate differs, and writes the result into
 * a SurroundBuffer at a running absolute position. The constructor opens a buffer generation, so
 * once a newer tap begins, this one's writes are ignored; start rebases the position after a seek.
 * Scratch arrays only grow and are reused across calls. Unlike SurroundBuffer, its own fields are
 * not locked.
 */
package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.Resampling;
import com.sedmelluq.discord.lavaplayer.player.AudioConfiguration;

import java.nio.ShortBuffer;

/**
 * Taps a film's own multi-channel audio into the playback's {@link SurroundBuffer} as 48 kHz
 * six-channel PCM: sources of five or more channels are converted by {@link Downmix} to six, and
 * anything other than 48 kHz is rate-converted first.
 */
public final class SurroundTap implements AutoCloseable
{
	private static final int RATE = SurroundBuffer.SAMPLE_RATE;
	private static final int SIX = SurroundBuffer.CHANNELS;

	private final SurroundBuffer buffer;
	/**
	 * Quoted on every buffer write; a newer begin makes it stale.
	 */
	private final int generation;
	/** Next output position in the buffer's time base (absolute 48 kHz samples). */
	private long next;

	private short[] six = new short[0];
	private short[] out = new short[0];
	private float[][] floats = new float[SIX][0];
	private final AudioConfiguration.ResamplingQuality quality;
	private final Resampling.Sink sink = this::emit;
	private Resampling resampling;
	private int resamplingRate;
	private boolean closed;

	public SurroundTap( final SurroundBuffer buffer, final long startMillis, final AudioConfiguration.ResamplingQuality quality )
	{
		this.buffer = buffer;
		this.quality = quality;
		generation = buffer.begin( startMillis );
		// Matches the position begin just set, so the first write continues the buffer.
		next = startMillis * ( RATE / 1000L );
	}

	/** The player moved: write at the position the source resumed from, discarding any converter tail. */
	public void start( final long firstMillis )
	{
		next = firstMillis * ( RATE / 1000L );
		if ( resampling != null )
			resampling.reset();
	}

	/** Writes one buffer of interleaved source PCM; sources with fewer than five channels are ignored. */
	public void write( final ShortBuffer in, final int channels, final int rate )
	{
		// E.g. 3072 shorts at six channels is 512 frames.
		final int frames = in.remaining() / channels;
		if ( closed || frames == 0 || channels < 5 )
			return;

		if ( six.length < frames * SIX )
			six = new short[frames * SIX];
		Downmix.toSix( in, channels, six, frames );

		if ( rate == RATE )
		{
			buffer.write( generation, next, six, frames );
			// next advances by the frames written, keeping later writes contiguous.
			next += frames;
			return;
		}

		// Off-rate: convert to 48 kHz, rebuilding the converter when the source rate changes.
		if ( resampling == null || resamplingRate != rate )
		{
			// Closes the old converter before replacing it.
			release();
			resampling = new Resampling( quality, SIX, rate, RATE );
			resamplingRate = rate;
		}
		if ( floats[0].length < frames )
			floats = new float[SIX][frames];
		for ( int i = 0; i < frames; i++ )
			for ( int c = 0; c < SIX; c++ )
				floats[c][i] = six[i * SIX + c] / 32768f;
		// Converted frames arrive through sink, which is emit; next advances there.
		resampling.process( floats, frames, sink );
	}

	/** Receives converted frames, one float array per channel, and writes them to the buffer. */
	private void emit( final float[][] samples, final int frames )
	{
		if ( out.length < frames * SIX )
			out = new short[frames * SIX];
		for ( int i = 0; i < frames; i++ )
			for ( int c = 0; c < SIX; c++ )
				out[i * SIX + c] = (short) Math.max( Short.MIN_VALUE,
					Math.min( Short.MAX_VALUE, Math.round( samples[c][i] * 32768f ) ) );
		buffer.write( generation, next, out, frames );
		next += frames;
	}

	private void release()
	{
		if ( resampling != null )
			resampling.close();
		resampling = null;
	}

	@Override
	public void close()
	{
		// Later writes are ignored and the converter is closed.
		closed = true;
		release();
	}
}
