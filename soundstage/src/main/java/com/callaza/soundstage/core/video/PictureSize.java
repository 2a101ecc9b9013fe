/*
 * Works out the size and bitrate of a video copy from the screens it will be shown on. Target.copy
 * takes the largest scale any screen asks for, through scaleFor. It caps that scale with capScale
 * so the copy stays within the area of a sixteen by nine frame of the cap height. It then rounds
 * both sides down to even numbers and prices the result with bitrateKbps on its equivalent height.
 * stepBelow and stepAbove place heights on the STEPS ladder using a ninety percent margin.
 */
package com.callaza.soundstage.core.video;

import java.util.List;

/**
 * How big to make a copy of a video for the screens showing it, which step of the copy ladder a size sits at, and the bitrate for a size.
 */
public final class PictureSize {

	/**
	 * The heights of the copy ladder, tallest first.
	 */
	static final int[] STEPS = {1080, 720, 480};
	/**
	 * The share of a height that {@link #stepBelow} and {@link #stepAbove} compare against a step.
	 */
	static final double MOST_OF_A_STEP = 0.9;

	/**
	 * What {@link #stepAbove} answers where the height already comes close enough to the wanted one.
	 */
	public static final int NO_STEP_UP = -1;
	/**
	 * What {@link #stepAbove} answers where the step up should go to the wanted height rather than to a step.
	 */
	public static final int AS_WANTED = 0;

	private PictureSize() {
	}

	/**
	 * One screen showing it.
	 *
	 * @param widthBlocks its width in blocks
	 * @param heightBlocks its height in blocks
	 * @param fill whether the picture is to cover the screen, cut where it overflows, rather than fit inside it
	 */
	public record Display(int widthBlocks, int heightBlocks, boolean fill) {
	}

	/**
	 * One copy, as the size it is made at and its bitrate.
	 *
	 * @param width its width in pixels
	 * @param height its height in pixels
	 * @param kbps the bitrate it is to be made at
	 */
	public record Copy(int width, int height, int kbps) {
		public long pixels() {
			return (long) width * height;
		}

		/**
		 * Its height as a sixteen by nine frame of the same area.
		 *
		 * @return the equivalent height
		 */
		public int equivalentHeight() {
			return PictureSize.equivalentHeight(width, height);
		}
	}

	/**
	 * The screens a picture is shown on; {@link #UNKNOWN} where they are not known.
	 *
	 * @param displays the screens showing it
	 * @param known whether the screens are known at all
	 */
	public record Target(List<Display> displays, boolean known) {
		public static final Target UNKNOWN = new Target(List.of(), false);

		public Target {
			displays = List.copyOf(displays);
		}

		public static Target of(List<Display> displays) {
			return new Target(displays, true);
		}

		/**
		 * The height of the tallest screen.
		 *
		 * @return the tallest screen in blocks, {@code 0} with no screens, or {@code -1} where the screens are not known
		 */
		public int tallestBlocks() {
			// Unknown screens answer NO_STEP_UP, which is -1, so callers can tell that case from 0
			// for a known but empty list.
			if (!known) {
				return NO_STEP_UP;
			}
			int tallest = 0;
			for (Display display : displays) {
				tallest = Math.max(tallest, display.heightBlocks());
			}
			return tallest;
		}

		/**
		 * The height {@link DisplayResolution} gives for the tallest screen.
		 *
		 * @param capHeight the tallest a copy may be made
		 * @return the height to make the format at
		 */
		public int formatHeight(int capHeight) {
			return DisplayResolution.targetHeight(tallestBlocks(), capHeight);
		}

		/**
		 * {@code width x height} scaled as far as the screen asking the most needs, and never past what fits {@code capHeight} lines. A source of unknown size is taken as a sixteen
		 * by nine frame {@code capHeight} tall; known but without screens, it is fitted into a sixteen by nine frame of 480 lines.
		 *
		 * @param width the source's width, or not positive where it is not known
		 * @param height the source's height, or not positive where it is not known
		 * @param capHeight the tallest a copy may be made
		 * @return the copy to make
		 */
		public Copy copy(int width, int height, int capHeight) {
			// Example: a width of 0 with capHeight 720 is treated as a 1280x720 source.
			if (width <= 0 || height <= 0) {
				height = capHeight;
				width = sixteenByNineWidth(capHeight);
			}
			// Infinity leaves unknown screens limited only by capScale, so the copy is made at the
			// cap.
			double scale = Double.POSITIVE_INFINITY;
			if (known) {
				scale = 0.0;
				if (displays.isEmpty()) {
					// With no screens the source is fitted inside 853.3x480. For example,
					// 1920x1080 gets a scale of 0.444 and becomes 852x480 after even rounding.
					double floor = 480.0;
					scale = Math.min(floor * 16.0 / 9.0 / width, floor / height);
				} else {
					for (Display display : displays) {
						// Taking the maximum lets the screen asking the most decide. A screen with
						// a side that is not positive adds 0.
						scale = Math.max(scale, PictureSize.scaleFor(display, width, height));
					}
				}
			}
			scale = Math.min(scale, capScale(width, height, capHeight));
			int w = even(width * scale);
			int h = even(height * scale);
			// Example: 1920x1080 on one 4x2 fit screen with cap 1080 gives boxes of 960x480 and a
			// scale of min(0.5, 0.444). The copy is 852x480 with an equivalent height of 480, so
			// 2000 kbps.
			return new Copy(w, h, bitrateKbps(PictureSize.equivalentHeight(w, h)));
		}
	}

	/**
	 * The scale a screen asks of {@code width x height}, at 240 pixels a block and at least 480 pixels tall, or 0.0 where a side is not positive.
	 */
	private static double scaleFor(Display display, int width, int height) {
		if (display.widthBlocks() <= 0 || display.heightBlocks() <= 0 || width <= 0 || height <= 0) {
			return 0.0;
		}
		double perBlock = 240.0;
		double floor = 480.0;
		double boxWidth = display.widthBlocks() * perBlock;
		double boxHeight = display.heightBlocks() * perBlock;
		// a short screen is widened in step as it is raised to the floor
		if (boxHeight < floor) {
			boxWidth *= floor / boxHeight;
			boxHeight = floor;
		}
		double across = boxWidth / width;
		double down = boxHeight / height;
		// Fill takes the larger ratio, so the picture covers the box and overflows one side. Fit
		// takes the smaller, so both sides stay inside.
		return display.fill() ? Math.max(across, down) : Math.min(across, down);
	}

	/**
	 * The scale that keeps a source within the area of a sixteen by nine frame {@code capLines} tall, never above 1.
	 */
	private static double capScale(int width, int height, int capLines) {
		double capPixels = (double) capLines * capLines * 16.0 / 9.0;
		// Scaling both sides by the square root of the area ratio keeps the aspect. A source
		// already smaller than the cap area is never enlarged.
		return Math.min(1.0, Math.sqrt(capPixels / ((double) width * height)));
	}

	/**
	 * The width of a sixteen by nine frame of this height, rounded to an even number.
	 */
	public static int sixteenByNineWidth(int height) {
		// Example: 480 lines gives 853.3, which halves to 426.7 and rounds to 427, so the width is
		// 854.
		return (int) Math.round(height * 16 / 9.0 / 2.0) * 2;
	}

	/**
	 * The height of a sixteen by nine frame with the same area as this size.
	 */
	public static int equivalentHeight(int width, int height) {
		return (int) Math.round(Math.sqrt((double) width * height * 9.0 / 16.0));
	}

	/**
	 * {@link #stepBelow(int)} for a copy's equivalent height.
	 */
	public static int stepBelow(Copy copy) {
		return stepBelow(copy.equivalentHeight());
	}

	/**
	 * The tallest of {@link #STEPS} no taller than {@link #MOST_OF_A_STEP} of {@code height}, or 0 where none is.
	 */
	public static int stepBelow(int height) {
		for (int step : STEPS) {
			// Example: 1000 lines gives 900, so 720 is the first step at or under it. 500 lines
			// gives 450, which is under every step, so the answer is 0.
			if (step <= height * MOST_OF_A_STEP) {
				return step;
			}
		}
		return 0;
	}

	/**
	 * The smallest step that {@code height} falls short of by more than {@link #MOST_OF_A_STEP}.
	 *
	 * @param height the height taken now
	 * @param wantedHeight the height wanted
	 * @return that step; {@link #AS_WANTED} where that step reaches {@code wantedHeight} or there is none; {@link #NO_STEP_UP} where {@code height} already reaches
	 *     {@link #MOST_OF_A_STEP} of {@code wantedHeight}
	 */
	public static int stepAbove(int height, int wantedHeight) {
		if (wantedHeight * MOST_OF_A_STEP <= height) {
			return NO_STEP_UP;
		}
		// Scans from the shortest step upward and stops at the first step whose ninety percent the
		// height does not reach. Example: height 500 with wanted 1080 skips 480 (432 <= 500),
		// stops at 720 (648 > 500) and returns 720, since 720 is below the wanted height.
		for (int i = STEPS.length - 1; i >= 0; i--) {
			int step = STEPS[i];
			if (!(step * MOST_OF_A_STEP <= height)) {
				return step >= wantedHeight ? AS_WANTED : step;
			}
		}
		// Reached when the height clears ninety percent of every step, for example height 1000
		// with wanted 2160.
		return AS_WANTED;
	}

	/**
	 * {@code wantedPixels}, capped at the area of a sixteen by nine frame {@code height} tall; not capped where the height is not positive.
	 */
	public static long pixelsAt(int height, long wantedPixels) {
		if (height <= 0) {
			return wantedPixels;
		}
		// The product is taken in long so that large heights do not overflow int before the
		// division.
		return Math.min(wantedPixels, (long) height * height * 16 / 9);
	}

	private static int even(double pixels) {
		// Halving, flooring and doubling rounds down to an even number. The small epsilon keeps a
		// product like 479.9999999 from dropping to 478. The result is never below 2.
		return Math.max(2, (int) Math.floor(pixels / 2.0 + 1e-6) * 2);
	}

	/**
	 * The bitrate in kbps for an equivalent height: at least 400 and up to 2000 at 480 lines, 4000 at 720, and at most 6000.
	 */
	public static int bitrateKbps(int height) {
		if (height <= 480) {
			// Example: 360 lines gives 1500 kbps and 120 lines gives 500. Anything under 96 lines
			// is raised to 400.
			return Math.max(400, height * 2000 / 480);
		}
		if (height <= 720) {
			return 2000 + (height - 480) * 2000 / 240;
		}
		// Example: 900 lines gives 4000 + 180*2000/360 = 5000. From 1080 lines on, the result
		// stays at 6000.
		return Math.min(6000, 4000 + (height - 720) * 2000 / 360);
	}
}
