/*
 * Fits an x-height to whole pixels by scaling it according to how its pixel value rounds.
 */
package dev.calbevel.armaweave.text;

/**
 * The x-height a face renders, adjusted for pixel rounding.
 */
public final class XHeight {

	private XHeight() {
	}

	/**
	 * Scales {@code flat} by {@code floor(roundPx + 0.625) / roundPx}, rounded to a whole number.
	 * Returns {@code flat} unchanged when {@code roundPx} is NaN, either value is not positive, or
	 * the fitted value is below one.
	 */
	public static float of(float flat, float roundPx) {
		if (Float.isNaN(roundPx) || flat <= 0 || roundPx <= 0) {
			return flat;
		}
		float fitted = (float) Math.floor(roundPx + 0.625f);
		if (fitted < 1) {
			return flat;
		}
		// For example, flat 9 and roundPx 8.4 give fitted 9, then 9 × 9 / 8.4 ≈ 9.64, which rounds
		// to 10.
		return Math.round(flat * fitted / roundPx);
	}
}
