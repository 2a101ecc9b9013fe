/*
 * Holds the size, count and timing bounds for PGS and VobSub picture subtitles. It also has two
 * helpers that pare a decoded picture down to what shows. `crop` clips a window of an indexed
 * plane to the canvas and trims it to its non-transparent pixels. `trim` drops a palette's
 * trailing transparent entries.
 */
package com.callaza.soundstage.core.video;

import java.util.Arrays;

/// Bounds on picture subtitles (PGS and VobSub), and the helpers that crop a decoded picture to
///  its visible content and trim its palette.
public final class PictureLimits
{
	/// One PGS sample's bytes.
	public static final int PGS_SAMPLE_BYTES = 512 << 10;

	/// One VobSub packet's bytes.
	public static final int VOBSUB_SAMPLE_BYTES = 64 << 10;

	/// The smallest canvas side accepted.
	public static final int MIN_CANVAS = 16;

	/// The widest canvas accepted.
	public static final int MAX_CANVAS_WIDTH = 4096;

	/// The tallest canvas accepted: 2304 = 4096 x 9/16.
	public static final int MAX_CANVAS_HEIGHT = 2304;

	/// One object's pixels.
	public static final int MAX_OBJECT_PIXELS = 2_100_000;

	/// One object's pixel bytes as the format carries them.
	public static final int MAX_OBJECT_DATA = 1 << 20;

	/// Objects shown at once.
	public static final int MAX_OBJECTS_SHOWN = 2;

	/// Object definitions one epoch holds.
	public static final int MAX_OBJECTS_PER_EPOCH = 64;

	/// Palette definitions one epoch holds.
	public static final int MAX_PALETTES = 8;

	/// One palette's colour entries.
	public static final int MAX_PALETTE_ENTRIES = 256;

	/// Windows one display set holds.
	public static final int MAX_WINDOWS = 2;

	/// Segments one display set holds.
	public static final int MAX_SEGMENTS_PER_SET = 256;

	/// One epoch's summed bytes.
	public static final long MAX_EPOCH_BYTES = 8 << 20;

	/// Control sequences one VobSub packet holds.
	public static final int MAX_CONTROL_SEQUENCES = 64;

	/// Bytes of a private data block.
	public static final int MAX_PRIVATE_BYTES = 4096;

	/// Display sets per stream per second.
	public static final int MAX_SETS_PER_SECOND = 30;

	/// The shortest a picture shows.
	public static final long MIN_PICTURE_MILLIS = 20;

	/// The longest a picture shows: ten minutes.
	public static final long MAX_PICTURE_MILLIS = 60_000 * 10;

	/// Malformed samples before a stream is refused.
	public static final int BAD_SAMPLES_BEFORE_REFUSAL = 16;

	private PictureLimits() {}

	/// Crop a window out of a canvas: `src` is the indexed plane at `stride`, the window at
	///  (`sx`,`sy`) sized `sw`x`sh` and placed at (`x`,`y`), clipped into the
	///  `canvasWidth`x`canvasHeight` screen. The part then trims to the bounding box of the
	///  pixels that `palette` makes non-transparent, its position moving with the trim. Nothing
	///  visible in the window => null.
	static SubtitlePicture.Part crop(byte[] src, int stride, int sx, int sy, int sw, int sh,
			int x, int y, int[] palette, int canvasWidth, int canvasHeight)
	{
		// clip into the screen: a negative coordinate trims the window's left/top, an overhang
		//  trims the far edge
		if (x < 0)
		{
			// Moving the source origin right by as much as the window hangs off the left keeps the
			// on-screen pixels aligned. For example, x = -3 with sw = 10 gives sx + 3, sw = 7, x =
			// 0.
			sx -= x;
			sw += x;
			x = 0;
		}
		if (y < 0)
		{
			sy -= y;
			sh += y;
			y = 0;
		}
		// Cuts whatever runs past the canvas's right and bottom edges; a window entirely off the
		// canvas ends with a non-positive size.
		sw = Math.min(sw, canvasWidth - x);
		sh = Math.min(sh, canvasHeight - y);
		if (sw <= 0 || sh <= 0) return null;
		// bounding box of visible pixels inside the window
		int left = sw, top = -1, right = -1, bottom = -1;
		for (int r = 0; r < sh; r++)
		{
			// Offset into `src` of this window row's first pixel.
			int row = (sy + r) * stride + sx;
			for (int c = 0; c < sw; c++)
			{
				int index = src[row + c] & 0xff;
				// A pixel counts as visible when its palette alpha is non-zero; an index past the
				// palette counts as transparent.
				if (index < palette.length && (palette[index] >>> 24) != 0)
				{
					if (top < 0) top = r;
					bottom = r;
					// `left` starts at `sw`, so any visible column lowers it; `top` at -1 marks
					// that nothing visible has been found yet.
					if (c < left) left = c;
					if (c > right) right = c;
				}
			}
		}
		if (top < 0) return null;
		int width = right - left + 1, height = bottom - top + 1;
		byte[] pixels = new byte[width * height];
		for (int r = 0; r < height; r++)
			System.arraycopy(src,(sy + top + r) * stride + sx + left, pixels, r * width, width);
		// The part's screen position shifts by the trimmed margins, so its pixels stay where they
		// were shown.
		return new SubtitlePicture.Part(x + left, y + top, width, height, pixels);
	}

	/// The used span of a palette: the entries past the last non-transparent one are dropped.
	///  An entirely transparent palette keeps entry 0.
	static int[] trim(int[] palette)
	{
		// The `last > 0` bound keeps entry 0 even when every entry is transparent. For example,
		// [opaque, opaque, clear, clear] trims to length 2.
		int last = palette.length - 1;
		while (last > 0 && (palette[last] >>> 24) == 0) last--;
		return Arrays.copyOf(palette, last + 1);
	}
}
