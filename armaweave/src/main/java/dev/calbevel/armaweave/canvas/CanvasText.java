/*
 * Turns a string into one glyph-outline path plus canvas-style text metrics. lay picks a font
 * chain and shapes the whole string once to collect glyph ids, faces and pen positions into two
 * parallel lists that must keep the same length and order. It then adds letter and word spacing,
 * applies the offsets for alignment and baseline and squeezes the text to fit maxWidth. Each
 * glyph's outline is appended to the path while a bounding box grows, and that box supplies the
 * ink metrics.
 */
package dev.calbevel.armaweave.canvas;

import dev.calbevel.armaweave.text.Face;
import dev.calbevel.armaweave.text.FaceChain;
import dev.calbevel.armaweave.text.FontSet;
import dev.calbevel.armaweave.text.Fonts;
import dev.calbevel.armaweave.text.Shaper;

import java.util.ArrayList;
import java.util.List;

/// Lays out canvas text as glyph outlines and produces the glyph path plus its text metrics.
///
/// The text is shaped in one run through the shared Shaper; letterSpacing and wordSpacing are added on top of the
/// shaped advances.
public final class CanvasText {

	/// Holder so the standard font set loads only when a canvas actually draws text without its own fonts.
	private static final class Standard {
		static final FontSet SET = new FontSet(List.of(), Fonts.standard());
	}

	/// The text placement state: alignment, baseline and direction.
	public record Place(String align, String baseline, boolean rtl) {
	}

	/// TextMetrics-style results.
	public record Metrics(double width, double left, double right, double ascent, double descent,
						  double fontAscent, double fontDescent, double emAscent, double emDescent,
						  double hanging, double alphabetic, double ideographic) {
	}

	/**
	 * The outline is already placed at the x and y given to lay.
	 */
	public record Laid(CanvasPath outline, Metrics metrics) {
	}

	private CanvasText() {
	}

	/// Lays text to one outline path at its drawing position, squeezed horizontally to fit maxWidth.
	/// letterSpacing adds after each glyph, wordSpacing after each space.
	public static Laid lay(FontSet fonts, String text, CanvasFont font, Place place, double x, double y,
						   double maxWidth, double letterSpacing, double wordSpacing) {
		// A null font set falls back to the standard set.
		final FaceChain chain = (fonts == null ? Standard.SET : fonts).chain(font.font());
		final float size = font.font().size();
		// one shaped run over the whole text collects each glyph's face and pen position
		final List<float[]> glyphs = new ArrayList<>();
		final List<Face> faces = new ArrayList<>();
		// Control whitespace becomes spaces without changing the length, so space can find a
		// character by its glyph index.
		final String shown = spaced(text);
		// Shaping runs right to left if the place asks for it or if Shaper judges the original
		// text RTL-only; each glyph entry holds its id, pen x and pen y.
		float advance = Shaper.shared().run(chain, shown, size, place.rtl() || Shaper.rtlOnly(text),
				(face, glyph, xp, yp) -> {
					glyphs.add(new float[]{glyph, xp, yp});
					faces.add(face);
				});
		advance = (float) space(glyphs, shown, advance, letterSpacing, wordSpacing);
		final double ascent = chain.ascent(size);
		final double descent = chain.descent(size);
		// Offsets are in unsqueezed units: center with advance 100 starts the pen at -50. Start
		// and end swap with direction, and unknown values align left.
		final double dx = switch (place.align()) {
			case "center" -> -advance / 2;
			case "right" -> -advance;
			case "end" -> place.rtl() ? 0 : -advance;
			case "start" -> place.rtl() ? -advance : 0;
			default -> 0;
		};
		// Positive dy moves the text down, so top shifts by the full ascent; hanging uses 0.8 of
		// the ascent.
		final double dy = switch (place.baseline()) {
			case "top" -> ascent;
			case "bottom", "ideographic" -> -descent;
			case "middle" -> (ascent - descent) / 2;
			case "hanging" -> ascent * 0.8;
			default -> 0;
		};
		// Squeeze only narrows: advance 200 with maxWidth 100 gives 0.5. A NaN maxWidth or text
		// that fits keeps 1, and a negative maxWidth collapses to 0.
		final double squeeze = !Double.isNaN(maxWidth) && advance > maxWidth && advance > 0
				? Math.max(0, maxWidth) / advance : 1;
		final CanvasPath path = new CanvasPath();
		// The box starts inverted, so the first noted point sets it, and it stays inverted when no
		// glyph has an outline.
		final double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int i = 0; i < glyphs.size(); i++) {
			final float[] g = glyphs.get(i);
			// The horizontal offset is squeezed about x, while the vertical offset is not.
			contours(faces.get(i), (int) g[0], x + (dx + g[1]) * squeeze, y + dy + g[2], size,
					squeeze, path, box, x, y);
		}
		final boolean empty = box[0] > box[2];
		// Ink extents come from the box measured against x and y, and font and baseline values are
		// taken relative to the chosen baseline through dy.
		final Metrics m = new Metrics(advance * squeeze,
				empty ? 0 : x - box[0], empty ? 0 : box[2] - x,
				empty ? 0 : y - box[1], empty ? 0 : box[3] - y,
				ascent - dy, descent + dy, ascent - dy, descent + dy,
				ascent * 0.8 - dy, -dy, -descent - dy);
		return new Laid(path, m);
	}

	/// Moves every glyph right by the spacing accumulated before it and grows the advance by the total. Word spacing
	/// is only added when glyphs map one to one onto the characters, so spaces can be found by index.
	private static double space(List<float[]> glyphs, String text, double advance, double letter, double word) {
		if (letter == 0 && word == 0) {
			return advance;
		}
		// Word spacing is used only when glyphs match characters one to one, as ligatures or
		// combining marks break the index match.
		final boolean one = glyphs.size() == text.length();
		double shift = 0;
		for (int i = 0; i < glyphs.size(); i++) {
			// Each glyph shifts by the spacing of all glyphs before it: with letter 2 the shifts
			// are 0, 2, 4, and the advance still grows by 2 for the last glyph.
			glyphs.get(i)[1] += (float) shift;
			shift += letter;
			// Word spacing counts after a space, so it moves the glyphs that follow.
			if (one && word != 0 && text.charAt(i) == ' ') {
				shift += word;
			}
		}
		return advance + shift;
	}

	/// Appends one glyph's outline to the path at its device pen position: font units flipped to y-down, the face's
	/// shear and the horizontal squeeze applied, scaled to the size, and the points recorded in box. A segment that
	/// does not start where the previous one ended opens a new contour.
	private static void contours(Face face, int glyph, double ox, double oy, float size,
								 double squeeze, CanvasPath into, double[] box, double ax, double ay) {
		// Missing, pending and invisible faces add nothing to the path or the box.
		if (face == null || face == Face.PENDING || face.invisible()) {
			return;
		}
		final Face src = face.outlineSource();
		final Face.Outline o = src != null && src.hasOutlines() ? src.outline(glyph) : null;
		if (o == null || o.unitsPerEm() <= 0) {
			return;
		}
		// Converts font units to the output: size 16 with 1000 units per em and outlineScale 1
		// gives 0.016 per unit.
		final double sc = size * face.outlineScale() / o.unitsPerEm();
		final double shear = face.outlineShear();
		// NaN never equals a coordinate, so the first segment always opens a contour.
		double px = Double.NaN, py = Double.NaN;
		boolean open = false;
		for (final float[] s : o.segments()) {
			// Every segment starts with its start point, and lengths 4, 6 and 8 mean line,
			// quadratic and cubic.
			if (s[0] != px || s[1] != py) {
				if (open) {
					into.closePath();
				}
				into.moveTo(ux(s[0], s[1], ox, sc, shear, squeeze), uy(s[1], oy, sc));
				note(box, ux(s[0], s[1], ox, sc, shear, squeeze), uy(s[1], oy, sc));
				open = true;
			}
			final int n = s.length;
			final double x1 = ux(s[2], s[3], ox, sc, shear, squeeze), y1 = uy(s[3], oy, sc);
			note(box, x1, y1);
			if (n == 4) {
				into.lineTo(x1, y1);
			} else if (n == 6) {
				final double x2 = ux(s[4], s[5], ox, sc, shear, squeeze), y2 = uy(s[5], oy, sc);
				into.quadraticCurveTo(x1, y1, x2, y2);
				note(box, x2, y2);
			} else if (n == 8) {
				final double x2 = ux(s[4], s[5], ox, sc, shear, squeeze), y2 = uy(s[5], oy, sc);
				final double x3 = ux(s[6], s[7], ox, sc, shear, squeeze), y3 = uy(s[7], oy, sc);
				into.bezierCurveTo(x1, y1, x2, y2, x3, y3);
				// Control points are noted too, so the box encloses the control hull and not just
				// the curve.
				note(box, x2, y2);
				note(box, x3, y3);
			}
			// The segment's last point becomes the point the next segment must start at to
			// continue the contour.
			px = s[n - 2];
			py = s[n - 1];
		}
		if (open) {
			into.closePath();
		}
	}

	/// Replaces tab, newline, form feed and carriage return with spaces, keeping the string's length and indices.
	private static String spaced(String text) {
		char[] c = null;
		for (int i = 0; i < text.length(); i++) {
			final char ch = text.charAt(i);
			if (ch == '\t' || ch == '\n' || ch == '\f' || ch == '\r') {
				// The copy is made only on the first replaced character.
				if (c == null) {
					c = text.toCharArray();
				}
				c[i] = ' ';
			}
		}
		return c == null ? text : new String(c);
	}

	private static void note(double[] b, double x, double y) {
		b[0] = Math.min(b[0], x);
		b[1] = Math.min(b[1], y);
		b[2] = Math.max(b[2], x);
		b[3] = Math.max(b[3], y);
	}

	private static double ux(float x, float y, double ox, double sc, double shear, double squeeze) {
		// Shear slants x by y in font units before scaling, and squeeze affects x only.
		return ox + (x + shear * y) * sc * squeeze;
	}

	private static double uy(float y, double oy, double sc) {
		// Font y grows upward, so it is subtracted to give y-down output.
		return oy - y * sc;
	}
}
