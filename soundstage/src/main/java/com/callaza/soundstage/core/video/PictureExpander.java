/*
 * Expands a subtitle picture's indexed pixels through an ARGB palette into RGBA bytes. The parts
 * are stacked downward in one atlas, and every row is padded to the atlas width. `rgbaBytes` gives
 * the size that callers must provide, and `expand` checks it before writing anything.
 */
package com.callaza.soundstage.core.video;

import java.nio.ByteBuffer;

/// Turns a subtitle picture's wire form — 8-bit indexed pixels and an ARGB palette — into RGBA
/// pixels laid out as an atlas.
public final class PictureExpander
{
	private PictureExpander() {}

	/// The RGBA byte count the atlas takes — the caller sizes the buffer the expand fills.
	public static int rgbaBytes(PictureWire wire)
	{
		// Four bytes per atlas pixel; for example, a 5×3 atlas needs 60 bytes.
		return wire.atlasWidth() * wire.atlasHeight() * 4;
	}

	/// Expand every part's indexed pixels through `palette` into RGBA bytes, the parts stacked
	/// row after row at the atlas width, each row padded to that width with transparent zero.
	/// `out` receives [#rgbaBytes] from its position, which then moves past them. Returns false,
	/// writing nothing, when `indexes` is missing or doesn't match the wire's size, or `out` has
	/// too little room.
	public static boolean expand(PictureWire wire, byte[] indexes, int[] palette, ByteBuffer out)
	{
		int atlasWidth = wire.atlasWidth();
		if (indexes == null || indexes.length != wire.indexBytes()) return false;
		// Both checks run before any write, so a false return leaves `out` untouched.
		if (out.remaining() < rgbaBytes(wire)) return false;
		// Writes below are absolute, so the position stays put until the final `position` call.
		int base = out.position();
		int at = 0;
		// the atlas row being written; the parts follow one another downwards
		int rowInAtlas = 0;
		for (int part = 0; part < wire.parts(); part++)
		{
			int width = wire.width(part), height = wire.height(part);
			for (int y = 0; y < height; y++)
			{
				int dst = base + (rowInAtlas * atlasWidth) * 4;
				for (int x = 0; x < width; x++)
				{
					// The mask reads the byte as 0–255 rather than as a signed value.
					int index = indexes[at++] & 0xff;
					// an index past the palette is transparent
					int argb = index < palette.length ? palette[index] : 0;
					out.put(dst++, (byte) (argb >>> 16)); // r
					out.put(dst++, (byte) (argb >>> 8));  // g
					out.put(dst++, (byte) argb);          // b
					out.put(dst++, (byte) (argb >>> 24)); // a
				}
				// the transparent pad from the part's width to the atlas width
				for (int x = width; x < atlasWidth; x++) out.putInt(dst + (x - width) * 4, 0);
				rowInAtlas++;
			}
		}
		// The position advances by the full atlas size even if the parts cover fewer rows than
		// `atlasHeight`.
		out.position(base + rgbaBytes(wire));
		return true;
	}
}
