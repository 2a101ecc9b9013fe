/*
 * Record of one decoded frame as decoders pass it to the output; only the full constructor sets a
 * card, and the shorter ones default filler and then card to null. As in any record, planes,
 * strides and the Card arrays are held by reference, so whoever builds one must not reuse those
 * arrays.
 */
package dev.calbevel.armaweave.media.child;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A decoded frame: its format, planes, timing and signalling, and optionally a {@link Filler}
 * that writes its pixels into a destination, or a {@link Card} describing where it lives in
 * GPU memory.
 */
public record Picture(
		int format,
		int bitDepth,
		int width,
		int height,
		ByteBuffer[] planes,
		/** bytes between the rows of each plane */
		int[] strides,
		long ptsNanos,
		long durationNanos,
		int primaries,
		int transfer,
		int matrix,
		int range,
		int rotation,
		Filler filler,
		Card card
) {

	/** A picture held in GPU memory: the plane layout the library reports for it. */
	public record Card(long id,
	                   int kind,
	                   long[] sizes,
	                   int[] planeObject,
	                   long[] offsets,
	                   int[] pitches,
	                   long modifier,
	                   int[] fourcc,
	                   int[] coded) {
	}

	/**
	 * A frame with a filler and no card.
	 */
	public Picture(
			int format,
			int bitDepth,
			int width,
			int height,
			ByteBuffer[] planes,
			int[] strides,
			long ptsNanos,
			long durationNanos,
			int primaries,
			int transfer,
			int matrix,
			int range,
			int rotation,
			Filler filler
	) {
		this(format, bitDepth, width, height, planes, strides, ptsNanos, durationNanos, primaries, transfer, matrix, range, rotation, filler, null);
	}

	public Picture(
			int format,
			int bitDepth,
			int width,
			int height,
			ByteBuffer[] planes,
			int[] strides,
			long ptsNanos,
			long durationNanos,
			int primaries,
			int transfer,
			int matrix,
			int range,
			int rotation
	) {
		// Neither filler nor card: the pixels are only what planes and strides describe.
		this(format, bitDepth, width, height, planes, strides, ptsNanos, durationNanos, primaries, transfer, matrix, range, rotation, null, null);
	}

	/** Writes the picture's pixels into a destination with the given plane offsets and strides. */
	public interface Filler {
		void write(ByteBuffer dst, int[] offsets, int[] strides) throws IOException;
	}
}
