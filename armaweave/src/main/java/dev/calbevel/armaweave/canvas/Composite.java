/*
 * Lists the compositing operators by CSS keyword and tells the rasteriser which ones must visit
 * the whole surface. Keywords come from the constant names, so renaming a constant changes the
 * keyword it parses.
 */
package dev.calbevel.armaweave.canvas;

import java.util.Locale;

/// Porter-Duff and blend operators for compositing, named by their CSS keywords.
public enum Composite {

	SOURCE_OVER,
	SOURCE_IN,
	SOURCE_OUT,
	SOURCE_ATOP,
	DESTINATION_OVER,
	DESTINATION_IN,
	DESTINATION_OUT,
	DESTINATION_ATOP,
	LIGHTER,
	COPY,
	XOR,
	MULTIPLY,
	SCREEN,
	OVERLAY,
	DARKEN,
	LIGHTEN,
	COLOR_DODGE,
	COLOR_BURN,
	HARD_LIGHT,
	SOFT_LIGHT,
	DIFFERENCE,
	EXCLUSION,
	HUE,
	SATURATION,
	COLOR,
	LUMINOSITY;

	/**
	 * A linear scan; an unknown or null keyword returns null rather than throwing.
	 */
	public static Composite of(String keyword) {
		for (final Composite c : values()) {
			if (c.keyword().equals(keyword)) {
				return c;
			}
		}
		return null;
	}

	/// The CSS keyword, such as source-over.
	public String keyword() {
		// COLOR_DODGE gives color-dodge.
		return name().toLowerCase(Locale.ROOT).replace('_', '-');
	}

	/// Results can change the destination outside the source's coverage, so the composite touches the full area
	public boolean unbounded() {
		// Each of these clears or changes the destination where the source is transparent.
		return this == SOURCE_IN || this == SOURCE_OUT || this == DESTINATION_IN
				|| this == DESTINATION_ATOP || this == COPY;
	}
}
