/*
 * Converts a point on screen into fractions of a frame rectangle and packs the two fractions into
 * one int as signed 16-bit fixed-point values at 4096 per frame side. `across` and `up` unpack the
 * values, sign-extending each half.
 */
package com.callaza.soundstage.core.video;

/// A point's position on a frame as plain numbers: each coordinate written as a FRACTION of the
/// frame rectangle, both packed into one int (16 bits each) so the point travels as a single
/// value.
///
/// Fractions rather than screen pixels so the point follows the picture when it resizes or
/// moves on screen.
public final class PictureEdge
{
	/// The scale: one frame-width (or frame-height) in the packed numbers.
	public static final int UNIT = 1 << 12;
	/// The frame's centre.
	public static final int NONE = packed(0.5, 0.5);

	// Room past the frame's edges: coordinates are clamped to seven frames either way.
	private static final int LIMIT = 7 << 12;

	private PictureEdge() {}

	/// The packed pair for a point in SCREEN coordinates, as fractions of the frame rectangle
	/// `video`. A frame with no width or height has nothing to take fractions of, hence NONE.
	public static int packed(double screenX, double screenY, DisplayLayout.Rect video)
	{
		// Also guards the divisions below against zero.
		if (video.width() <= 0 || video.height() <= 0) return NONE;
		return packed(
				(screenX - video.x()) / video.width(),
				(screenY - video.y()) / video.height());
	}

	/// The number itself: the two fractions, each scaled by UNIT, rounded to a whole unit,
	///  clamped to LIMIT either way and squeezed into sixteen bits — `across` low, `up` high.
	public static int packed(double across, double up)
	{
		// The mask keeps a negative `across` out of the high half. For example, -0.5 scales to
		// -2048, which is stored as 0xF800 in the low half.
		return (scaled(across) & 0xffff) | (scaled(up) << 16);
	}

	/// One coordinate back to a fraction: the inverse of what [#packed(double,double)] did.
	public static double across(int packed)
	{
		// The cast to `short` sign-extends the low half, so 0xF800 reads back as -2048 / 4096 =
		// -0.5.
		return (short) packed / (double) UNIT;
	}

	public static double up(int packed)
	{
		// The arithmetic shift sign-extends the high half.
		return (packed >> 16) / (double) UNIT;
	}

	private static int scaled(double t)
	{
		// The clamp is ±28,672, which fits a signed 16-bit half. Values are rounded to the nearest
		// 1/4096; for example, 0.25 becomes 1024.
		return (int) Math.round(Math.max(-LIMIT, Math.min(LIMIT, t * UNIT)));
	}
}
