/*
 * Turns each VectorArt item into visitor calls. Points are mapped through the item's transform
 * plus the offset, fills are scanned row by row into rect calls, and strokes become one line call
 * per segment. draw() runs each part only for a nonzero colour.
 */
package dev.calbevel.armaweave.data;

/**
 * Draws {@link VectorArt} with two visitor primitives only: fills are scan-converted into rectangles of at most
 * {@link #ROW} height, strokes become lines.
 */
public final class VectorBasic {
	private static final float ROW = 0.5f;

	private VectorBasic() { }

	static void draw(final OpChunk.Visitor v, final VectorArt art, final float x, final float y) {
		for (final var it : art.items()) {
			final var m = it.m;
			final var p = new float[it.pts.length];
			for (var i = 0; i < p.length; i += 2) {
				p[i] = x + m[0] * it.pts[i] + m[2] * it.pts[i + 1] + m[4];
				p[i + 1] = y + m[1] * it.pts[i] + m[3] * it.pts[i + 1] + m[5];
			}
			if (it.fill != 0) fill(v, p, it.ends, it.evenOdd, it.fill);
			if (it.stroke != 0) {
				// Stroke width scales by the square root of the transform's area factor. A uniform
				// scale of 2 has determinant 4, which doubles the width to 4 * halfWidth.
				final var w = 2 * it.halfWidth * (float) Math.sqrt(Math.abs(m[0] * m[3] - m[1] * m[2]));
				var s = 0;
				// ends holds exclusive end indices, so each sub-path runs from the previous end up
				// to its own. A closing segment needs at least three points.
				for (var k = 0; k < it.ends.length; k++) {
					final var e = it.ends[k];
					for (var i = s; i + 1 < e; i++)
						v.line(p[i * 2], p[i * 2 + 1], p[i * 2 + 2], p[i * 2 + 3], w, it.stroke);
					if (it.closed[k] && e - s > 2) v.line(p[(e - 1) * 2], p[(e - 1) * 2 + 1], p[s * 2], p[s * 2 + 1], w, it.stroke);
					s = e;
				}
			}
		}
	}

	/**
	 * An item's fill alone, at the given offset, without its stroke.
	 */
	public static void fillItem(final OpChunk.Visitor v, final VectorArt.Item it, final float x, final float y) {
		final var m = it.m;
		final var p = new float[it.pts.length];
		for (var i = 0; i < p.length; i += 2) {
			p[i] = x + m[0] * it.pts[i] + m[2] * it.pts[i + 1] + m[4];
			p[i + 1] = y + m[1] * it.pts[i] + m[3] * it.pts[i + 1] + m[5];
		}
		fill(v, p, it.ends, it.evenOdd, it.fill);
	}

	private static void fill(final OpChunk.Visitor v, final float[] p, final int[] ends, final boolean evenOdd, final int argb) {
		var top = Float.MAX_VALUE;
		var bottom = -Float.MAX_VALUE;
		for (var i = 1; i < p.length; i += 2) {
			top = Math.min(top, p[i]);
			bottom = Math.max(bottom, p[i]);
		}
		if (bottom <= top || Float.isInfinite(bottom - top)) return;
		// Rows split the height evenly and are at most ROW tall. A height of 1.2 units gives 3
		// rows of 0.4, each sampled at its centre.
		final var rows = (int) Math.max(1, Math.ceil((bottom - top) / ROW));
		final var row = (bottom - top) / rows;
		final var xs = new float[p.length / 2 + 2];
		final var dirs = new int[xs.length];
		for (var ri = 0; ri < rows; ri++) {
			final var y = top + row * (ri + 0.5f);
			var n = 0;
			var s = 0;
			for (final var end : ends) {
				for (var i = 0; i < end - s; i++) {
					final var a = (s + i) * 2;
					final var b = (s + (i + 1) % (end - s)) * 2;
					final var ay = p[a + 1];
					final var by = p[b + 1];
					// Half-open test: an edge crossing the row counts once, and a horizontal edge
					// never counts, so the division below never divides by zero. Each sub-path
					// closes implicitly for filling.
					if (ay <= y != by <= y) {
						xs[n] = p[a] + (y - ay) / (by - ay) * (p[b] - p[a]);
						dirs[n++] = by > ay ? 1 : -1;
					}
				}
				s = end;
			}
			// Insertion sort of the crossings by x, carrying their directions along.
			for (var i = 1; i < n; i++) {
				final var xv = xs[i];
				final var dv = dirs[i];
				var j = i - 1;
				while (j >= 0 && xs[j] > xv) {
					xs[j + 1] = xs[j];
					dirs[j + 1] = dirs[j];
					j--;
				}
				xs[j + 1] = xv;
				dirs[j + 1] = dv;
			}
			// Even-odd fills where the number of crossings so far is odd. Nonzero sums the
			// directions, +1 for an edge with increasing y, and fills where that sum is not zero.
			var wind = 0;
			for (var i = 0; i + 1 < n; i++) {
				wind += evenOdd ? 1 : dirs[i];
				final var inside = evenOdd ? (wind & 1) != 0 : wind != 0;
				if (inside && xs[i + 1] > xs[i])
					v.rect(xs[i], y - row / 2, xs[i + 1] - xs[i], row, argb);
			}
		}
	}
}
