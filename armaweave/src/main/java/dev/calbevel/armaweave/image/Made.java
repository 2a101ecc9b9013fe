/*
 * Recognises image keys that the framework generates itself, by their scheme prefix, and sends
 * each one to the renderer for that prefix. Callers check with is first and then use render,
 * because render sends any key it does not recognise to the gradient renderer.
 */
package dev.calbevel.armaweave.image;

/**
 * The framework-generated ("made") image sources — gradients, SVG, shadows, glyphs and the
 * offscreen canvas. They are addressed as magic URL schemes (see {@link #is}).
 */
public final class Made {

	private Made() {}

	/**
	 * Whether {@code key} is one of the generated ({@code "gradient:"}, {@code "svg:"},
	 * {@code "shadow:"}, {@code "cglyph:"} or {@code "canvas:"}) sources.
	 */
	public static boolean is(String key) {
		// A null key throws NullPointerException, since startsWith is called on it.
		return key.startsWith("gradient:") || key.startsWith("svg:")
				|| key.startsWith("shadow:") || key.startsWith("cglyph:") || key.startsWith("canvas:");
	}

	/** Render a generated key to a {@link DecodedImage}; unknown keys fall to the gradient renderer. */
	public static DecodedImage render(String key) {
		// No gradient check is made here, so "gradient:" keys, and any other key, fall through to
		// Gradient.render.
		return key.startsWith("svg:") ? Svg.render(key)
				: key.startsWith("shadow:") ? BoxShadowPicture.render(key)
				: key.startsWith("cglyph:") ? ColorGlyphPicture.render(key)
				: key.startsWith("canvas:") ? CanvasPictures.render(key)
				: Gradient.render(key);
	}

}
