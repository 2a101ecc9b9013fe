/*
 * Charges decoded-picture bytes against one fixed limit that every Share from the same budget
 * draws on. Each share remembers its own size, and when it declares a new one, only the difference
 * is added to the budget's total, under the budget's monitor. The static helpers estimate what a
 * decoder commits, so a caller knows how much to ask for.
 */
package com.callaza.soundstage.core.video;

/**
 * Bytes held on the heap by decoding pictures, charged against one shared budget.
 *
 * <p>Every holder draws on the same budget, so no combination of them can hold more than it allows.
 *
 * <p>A holder that goes away without {@linkplain Share#release() releasing} keeps its bytes charged.
 */
public final class VideoMemoryBudget {
	/** The budget for the whole client. */
	public static final long CLIENT_BYTES = 512L << 20;

	/**
	 * Bytes one decoder commits for the pictures it holds, at one and a half bytes per pixel, plus
	 * {@link #decoderBytes}.
	 *
	 * @param encodedPixels the coded pixel count of the stream
	 * @param pictures the most pictures held
	 * @param references how many reference pictures the decoder keeps
	 */
	public static long decodingBytes(long encodedPixels, int pictures, int references) {
		if (encodedPixels <= 0) return 0;
		// For 1920×1080 (2,073,600 pixels), 4 pictures and 1 reference this gives 2,073,600·3·4/2
		// = 12,441,600 plus 2,073,600·3·2/2 = 6,220,800, or 18,662,400 bytes. References below 1
		// count as 1.
		return encodedPixels * 3 * (long) pictures / 2
				+ encodedPixels * 3 * ((long) Math.max(1, references) + 1) / 2;
	}

	/** {@link #decodingBytes(long, int, int)} with a single reference picture. */
	public static long decodingBytes(long encodedPixels, int pictures) {
		return decodingBytes(encodedPixels, pictures, 1);
	}

	/**
	 * Bytes one decoder commits besides the pictures it holds: its reference pictures and the one
	 * being decoded, at one and a half bytes per pixel.
	 */
	public static long decoderBytes(long encodedPixels, int references) {
		if (encodedPixels <= 0) return 0;
		return encodedPixels * 3 * ((long) Math.max(1, references) + 1) / 2;
	}

	private final long limit;
	/**
	 * Sum of every share's bytes; guarded by this budget's monitor, which is also the lock that
	 * Share takes.
	 */
	private long held;

	public VideoMemoryBudget(long limit) {
		if (limit <= 0) throw new IllegalArgumentException("a budget holds something: " + limit);
		this.limit = limit;
	}

	public long limit() {
		return limit;
	}

	public synchronized long held() {
		return held;
	}

	/** A new holder's part of the budget, holding nothing yet. */
	public Share share() {
		return new Share();
	}

	public final class Share {
		private long bytes;

		private Share() {}

		/**
		 * Declares what is actually held, and that much only.
		 *
		 * <p>Growing what the holder already has fails if the budget has nothing to spare for it,
		 * but shrinking never does.
		 *
		 * @return whether the whole of what was asked is held
		 */
		public boolean hold(long wanted) {
			if (wanted < 0) throw new IllegalArgumentException("a share holds no less than nothing: " + wanted);
			synchronized (VideoMemoryBudget.this) {
				// Only growth is checked, so shrinking or keeping the same size always succeeds.
				// With limit 100 and held 90, a share of 10 asking for 25 grows by 15, and 105 >
				// 100 refuses it with nothing changed.
				long growth = wanted - bytes;
				if (growth > 0 && held + growth > limit()) return false;
				held += growth;
				bytes = wanted;
				return true;
			}
		}

		public long held() {
			synchronized (VideoMemoryBudget.this) { return bytes; }
		}

		/** Gives back everything this share holds. */
		public void release() {
			// Growth here is never positive, so this never fails.
			hold(0);
		}
	}
}
