/*
 * Chooses a display size for a received picture by scaling it to fit the screen. The scale is
 * capped at twice the size, at one 1920x1080 frame of pixels and at 1920 on the longer side. It is
 * skipped entirely where the gain would be under 1.25. Results travel as a packed long that width
 * and height read back.
 */
package com.callaza.soundstage.core.video;

/**
 * How large to show a received picture on a screen of cells, with width and height packed into one long.
 */
public final class PictureUpscale {

	private PictureUpscale() {
	}

	/**
	 * Below this scale a picture is left at its own size.
	 */
	public static final double MIN_SCALE = 1.25;

	/**
	 * The most a picture is enlarged by.
	 */
	public static final double MAX_SCALE = 2.0;

	/**
	 * The most pixels an enlarged picture may have: one 1920x1080 frame.
	 */
	public static final long MAX_PIXELS = 1920L * 1080;

	/**
	 * The longest side an enlarged picture may have.
	 */
	public static final int MAX_SIDE = 1920;

	/**
	 * The size to show a picture at on a screen {@code cellsWide x cellsHigh}, at 240 pixels a cell, packed by {@link #pack}; the picture's own size where a size is not positive or
	 * it would be enlarged by less than {@link #MIN_SCALE}.
	 */
	public static long output(int pictureWidth, int pictureHeight, int cellsWide, int cellsHigh) {
		if (pictureWidth <= 0 || pictureHeight <= 0 || cellsWide <= 0 || cellsHigh <= 0) {
			return pack(pictureWidth, pictureHeight);
		}
		// Example: a 640x360 picture on a 4x2 screen wants min(1.5, 1.333) = 1.333. That passes
		// every cap and clears 1.25, giving 853x480.
		double want = Math.min(cellsWide * 240.0 / pictureWidth, cellsHigh * 240.0 / pictureHeight);
		double scale = Math.min(want, MAX_SCALE);
		scale = Math.min(scale, Math.sqrt(MAX_PIXELS / ((double) pictureWidth * pictureHeight)));
		scale = Math.min(scale, (double) MAX_SIDE / Math.max(pictureWidth, pictureHeight));
		if (scale < MIN_SCALE) {
			return pack(pictureWidth, pictureHeight);
		}
		int w = (int) Math.min(MAX_SIDE, Math.round(pictureWidth * scale));
		int h = (int) Math.min(MAX_SIDE, Math.round(pictureHeight * scale));
		return pack(w, h);
	}

	public static long pack(int width, int height) {
		// The height is masked so that a negative height does not fill the width's upper bits.
		// height reads back the low 32 bits.
		return (long) width << 32 | (height & 0xFFFFFFFFL);
	}

	public static int width(long packed) {
		return (int) (packed >>> 32);
	}

	public static int height(long packed) {
		return (int) packed;
	}
}
