/*
 * Packs a subtitle cue's bitmap for sending and unpacks it on receipt. The compact constructor
 * rejects any instance that breaks the limits on canvas, part count, palette, data length, part
 * boxes, stacked area, pixel source or timing, so every built value is within them. of turns a cue
 * into one and answers null rather than throwing. inflate restores the palette indexes of all
 * parts laid end to end. A picture either carries deflated indexes or names another through
 * pixelsFrom, never both.
 */
package com.callaza.soundstage.core.video;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * A subtitle cue's picture as sent: its timing, its canvas, the box of each part, its palette, and the deflated pixel indexes of its parts.
 */
public record PictureWire(
	long startMs,
	long endMs,
	int canvasWidth,
	int canvasHeight,
	// x, y, width and height of each part
	int[] boxes,
	int[] palette,
	long pixelsFrom,
	byte[] deflated
) {
	/**
	 * The most bytes one picture may take on the wire.
	 */
	public static final int MAX_BYTES = 256 * 1024;
	/**
	 * The most deflated bytes, leaving room for the rest.
	 */
	public static final int MAX_DATA = MAX_BYTES - 4 * 1024;
	/**
	 * The most pixels of all parts stacked together.
	 */
	public static final int MAX_ATLAS_PIXELS = 4_200_000;
	/**
	 * The bytes counted for the fixed fields.
	 */
	private static final int HEADER_BYTES = 64;

	public PictureWire {
		// Checks run in order and stop at the first problem, so the message names only the first
		// one found.
		String problem = problem(
			canvasWidth,
			canvasHeight,
			boxes.length / 4,
			palette.length,
			deflated.length
		);
		// A trailing partial box is caught here, since problem counted only whole boxes.
		if (problem == null && boxes.length % 4 != 0) {
			problem = "boxes";
		}
		for (int part = 0; problem == null && part < boxes.length / 4; part++) {
			problem = boxProblem(
				canvasWidth,
				canvasHeight,
				boxes[part * 4],
				boxes[part * 4 + 1],
				boxes[part * 4 + 2],
				boxes[part * 4 + 3]
			);
		}
		if (problem == null) {
			problem = atlasProblem(boxes);
		}
		// pixels come either deflated or from pixelsFrom, never both or neither
		if (problem == null && (pixelsFrom == SubtitlePicture.OWN_PIXELS) == (deflated.length == 0)) {
			problem = "pixels";
		}
		// A cue must last at least one millisecond.
		if (problem == null && endMs <= startMs) {
			problem = "an end before its start";
		}
		if (problem != null) {
			throw new IllegalArgumentException(problem);
		}
	}

	/**
	 * What is wrong with these sizes, or {@code null} where they are fine.
	 */
	public static String problem(int canvasWidth, int canvasHeight, int parts, int paletteLength, int dataLength) {
		if (canvasWidth < 16 || canvasWidth > 4096 || canvasHeight < 16 || canvasHeight > 2304) {
			return "a canvas of " + canvasWidth + "x" + canvasHeight;
		}
		if (parts < 1 || parts > SubtitlePicture.MAX_PARTS) {
			return parts + " parts";
		}
		if (paletteLength < 1 || paletteLength > SubtitlePicture.MAX_PALETTE) {
			return paletteLength + " colours";
		}
		if (dataLength < 0 || dataLength > MAX_DATA) {
			return dataLength + " bytes of pixels";
		}
		return null;
	}

	/**
	 * What is wrong with one part's box, or {@code null} where it lies inside its canvas and is no larger than half of {@link #MAX_ATLAS_PIXELS}.
	 *
	 * @param canvasWidth the canvas width
	 * @param canvasHeight the canvas height
	 * @param x the part's left edge
	 * @param y the part's top edge
	 * @param width the part's width
	 * @param height the part's height
	 */
	public static String boxProblem(int canvasWidth, int canvasHeight, int x, int y, int width, int height) {
		// Width and height are compared with what is left of the canvas past x and y, so no sum is
		// formed that could overflow int.
		if (x < 0 || y < 0 || width < 1 || height < 1 || width > canvasWidth - x || height > canvasHeight - y) {
			return "a part outside its canvas";
		}
		// The product is taken in long, and the cap is 2100000 pixels a part.
		if ((long) width * height > MAX_ATLAS_PIXELS / 2) {
			return "a part of " + width + "x" + height;
		}
		return null;
	}

	/**
	 * What is wrong with the parts stacked together, or {@code null} where they fit within {@link #MAX_ATLAS_PIXELS}.
	 */
	public static String atlasProblem(int[] boxes) {
		long width = 0;
		long height = 0;
		for (int part = 0; part < boxes.length / 4; part++) {
			// Parts are stacked one under another, so the atlas is as wide as the widest part and
			// as tall as all parts together. Example: boxes of 1000x500 and 600x300 make a
			// 1000x800 atlas of 800000 pixels.
			width = Math.max(width, boxes[part * 4 + 2]);
			height += boxes[part * 4 + 3];
		}
		long atlasPixels = width * height;
		if (atlasPixels > MAX_ATLAS_PIXELS) {
			return "parts too large to show together";
		}
		return null;
	}

	/**
	 * A cue's picture, ready to send.
	 *
	 * @return the picture, or {@code null} where the cue has none or it cannot be sent
	 */
	public static PictureWire of(SubtitleCue cue) {
		SubtitlePicture picture = cue.picture();
		if (picture == null) {
			return null;
		}
		int[] boxes = new int[picture.parts().size() * 4];
		for (int part = 0; part < picture.parts().size(); part++) {
			SubtitlePicture.Part box = picture.parts().get(part);
			boxes[part * 4] = box.x();
			boxes[part * 4 + 1] = box.y();
			boxes[part * 4 + 2] = box.width();
			boxes[part * 4 + 3] = box.height();
		}
		// A palette-only picture sends an empty data array, so only a deflate that gives up
		// returns null here.
		byte[] deflated = picture.paletteOnly() ? new byte[0] : deflate(picture);
		if (deflated == null) {
			return null;
		}
		try {
			return new PictureWire(
				cue.startMs(),
				cue.endMs(),
				picture.canvasWidth(),
				picture.canvasHeight(),
				boxes,
				picture.palette(),
				picture.pixelsFrom(),
				deflated
			);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The pixels of the picture's parts, one after another, deflated as one stream.
	 *
	 * @return the deflated bytes, or {@code null} where a part has no pixels or they deflate to more than {@link #MAX_DATA}
	 */
	private static byte[] deflate(SubtitlePicture picture) {
		// Speed is favoured over size, and end in the finally block frees the deflater's native
		// state whatever happens.
		Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		try {
			// Every part is checked before any deflating starts, so a part without pixels fails
			// before any work is done.
			for (SubtitlePicture.Part part : picture.parts()) {
				if (part.pixels() == null) {
					return null;
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream(8 * 1024);
			byte[] chunk = new byte[8 * 1024];
			int parts = picture.parts().size();
			for (int index = 0; index < parts; index++) {
				// Parts are fed one at a time into the same stream. finish is called only with the
				// last part's input, so the output is one deflate stream of all parts end to end.
				deflater.setInput(picture.parts().get(index).pixels());
				if (index == parts - 1) {
					deflater.finish();
				}
				// Earlier parts are drained until the deflater wants more input, and the last
				// until the stream is finished. Checking the size after each chunk stops as soon
				// as MAX_DATA is passed, instead of deflating everything first.
				while (index == parts - 1 ? !deflater.finished() : !deflater.needsInput()) {
					int made = deflater.deflate(chunk, 0, chunk.length, Deflater.NO_FLUSH);
					out.write(chunk, 0, made);
					if (out.size() > MAX_DATA) {
						return null;
					}
				}
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	/**
	 * Whether it carries no pixels of its own, only a palette.
	 */
	public boolean paletteOnly() {
		// A pixelsFrom of -1 marks a picture that carries its own pixels; the constructor requires
		// that such a picture have data and that any other have none.
		return pixelsFrom != SubtitlePicture.OWN_PIXELS;
	}

	/**
	 * How many parts it has.
	 */
	public int parts() {
		return boxes.length / 4;
	}

	/**
	 * The left edge of a part.
	 */
	public int x(int part) {
		return boxes[part * 4];
	}

	/**
	 * The top edge of a part.
	 */
	public int y(int part) {
		return boxes[part * 4 + 1];
	}

	/**
	 * The width of a part.
	 */
	public int width(int part) {
		return boxes[part * 4 + 2];
	}

	/**
	 * The height of a part.
	 */
	public int height(int part) {
		return boxes[part * 4 + 3];
	}

	/**
	 * The width of the widest part.
	 */
	public int atlasWidth() {
		int width = 0;
		for (int part = 0; part < parts(); part++) {
			width = Math.max(width, width(part));
		}
		return width;
	}

	/**
	 * The heights of all parts added together.
	 */
	public int atlasHeight() {
		int height = 0;
		for (int part = 0; part < parts(); part++) {
			height += height(part);
		}
		return height;
	}

	/**
	 * How many bytes {@link #inflate} gives: one for each pixel of every part.
	 */
	public int indexBytes() {
		int bytes = 0;
		for (int part = 0; part < parts(); part++) {
			// This cannot overflow for a built instance: the sum of part areas is no more than the
			// stacked atlas, which is capped at 4200000 pixels.
			bytes += width(part) * height(part);
		}
		return bytes;
	}

	/**
	 * Its size on the wire, counting {@link #HEADER_BYTES} for the fixed fields.
	 */
	public int bytes() {
		// Each box entry and palette colour counts four bytes. Example: two parts, 16 colours and
		// 10000 data bytes give 64 + 32 + 64 + 10000 = 10160.
		return HEADER_BYTES + 4 * boxes.length + 4 * palette.length + deflated.length;
	}

	/**
	 * The pixel indexes of all parts, one after another.
	 *
	 * @return the indexes, or {@code null} where it is palette only, or the data is broken or does not inflate to exactly {@link #indexBytes} bytes
	 */
	public byte[] inflate() {
		if (paletteOnly()) {
			return null;
		}
		// The target is sized exactly from the boxes, so the checks below reject data that
		// inflates to more or less than that.
		byte[] indexes = new byte[indexBytes()];
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(deflated);
			int filled = 0;
			while (filled < indexes.length) {
				int made = inflater.inflate(indexes, filled, indexes.length - filled);
				// Where no bytes are made and the stream has ended, run out of input or wants a
				// dictionary, the data stops short of the indexes. It is refused rather than
				// looping forever.
				if (made == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) {
					return null;
				}
				filled += made;
			}
			// Once the buffer is full, the stream must end there; one more output byte means the
			// data holds more than the boxes allow.
			if (!inflater.finished() && inflater.inflate(new byte[1]) > 0) {
				return null;
			}
			// Where the extra call made nothing, the stream must now be finished, so data that
			// stops before its end marker gives null.
			return inflater.finished() ? indexes : null;
		} catch (DataFormatException e) {
			return null;
		} finally {
			inflater.end();
		}
	}
}
