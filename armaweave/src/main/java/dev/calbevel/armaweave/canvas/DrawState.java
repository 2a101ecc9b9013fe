/*
 * Holds one snapshot of canvas drawing state, which the rasteriser reads for transform, clip
 * chain, alpha, operator, shadow, filter and smoothing. ctm holds six affine values in the order
 * AffineTransform's double-array constructor reads, and the rasteriser wraps it in a new transform
 * before use.
 */
package dev.calbevel.armaweave.canvas;

/// Immutable snapshot of the drawing state.
public record DrawState(double[] ctm, Clip clip, double alpha,
						Composite composite, int shadowColor, double shadowBlur,
						double shadowX, double shadowY, String filter, boolean smoothing,
						int quality) {

	/// A clip region nested in its parent; the effective mask is the intersection with all parents.
	public record Clip(Clip parent, CanvasPath path, boolean evenOdd) {
	}

	/// The initial state: identity transform, no clip, alpha 1, source-over, no shadow, no filter, smoothing on.
	public static final DrawState INITIAL = new DrawState(
			new double[]{1, 0, 0, 1, 0, 0},
			null, 1, Composite.SOURCE_OVER, 0, 0, 0, 0, "none", true, 0);

	/// A shadow is drawn only for a colour that isn't fully transparent, with a nonzero blur or nonzero offset
	public boolean shadows() {
		// A colour with zero alpha never shadows, while an offset of (3,0) with blur 0 does.
		return shadowColor >>> 24 != 0
				&& (shadowBlur != 0 || shadowX != 0 || shadowY != 0);
	}
}
