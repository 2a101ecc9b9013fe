/*
 * Holds an immutable list of paths plus an overflow flag, with a hash and a point count computed
 * once at construction. Equality compares that hash and the item count first, then each pair of
 * items with same(), in order.
 */
package dev.calbevel.armaweave.data;

import java.util.Arrays;
import java.util.List;

/**
 * A vector image: a list of filled and/or stroked paths, each with its own transform, drawn by {@link VectorBasic}.
 */
public final class VectorArt implements Data {
	public static final int CAP_BUTT = 0, CAP_ROUND = 1, CAP_SQUARE = 2;
	public static final int JOIN_MITER = 0, JOIN_ROUND = 1, JOIN_BEVEL = 2;

	/**
	 * One filled and/or stroked path: flat x/y points, the end index of each sub-path, which sub-paths are closed, and a
	 * 2x3 transform {@code m}.
	 */
	public static final class Item {
		public final float[] pts;
		public final int[] ends;
		public final boolean[] closed;
		/**
		 * Read as {m0..m5}, mapping (px,py) to (m0*px + m2*py + m4, m1*px + m3*py + m5), as
		 * VectorBasic applies it.
		 */
		public final float[] m;
		public final int fill;
		public final boolean evenOdd;
		public final int stroke;
		public final float halfWidth;
		public final int cap, join;
		public final float miterLimit;

		public Item(final float[] pts, final int[] ends, final boolean[] closed, final float[] m, final int fill, final boolean evenOdd,
				final int stroke, final float halfWidth, final int cap, final int join, final float miterLimit) {
			// The arrays are kept as given, not copied, so a caller changing them later changes
			// the item.
			this.pts = pts;
			this.ends = ends;
			this.closed = closed;
			this.m = m;
			this.fill = fill;
			this.evenOdd = evenOdd;
			this.stroke = stroke;
			this.halfWidth = halfWidth;
			this.cap = cap;
			this.join = join;
			this.miterLimit = miterLimit;
		}

		int hash() {
			var h = Arrays.hashCode(this.pts) * 31 + Arrays.hashCode(this.ends);
			h = h * 31 + Arrays.hashCode(this.closed) + Arrays.hashCode(this.m);
			return Arrays.hashCode(new int[]{h, this.fill, this.stroke, this.cap, this.join, this.evenOdd ? 1 : 0,
					Float.floatToIntBits(this.halfWidth), Float.floatToIntBits(this.miterLimit)});
		}

		/**
		 * Floats are compared with ==, so 0 and -0 match, and a NaN halfWidth or miterLimit never
		 * matches.
		 */
		boolean same(final Item o) {
			return this.fill == o.fill && this.stroke == o.stroke && this.cap == o.cap && this.join == o.join
					&& this.evenOdd == o.evenOdd && this.halfWidth == o.halfWidth && this.miterLimit == o.miterLimit
					&& Arrays.equals(this.pts, o.pts) && Arrays.equals(this.ends, o.ends)
					&& Arrays.equals(this.closed, o.closed) && Arrays.equals(this.m, o.m);
		}
	}

	private final List<Item> items;
	private final boolean overflows;
	private final int hash, points;

	/**
	 * The hash reflects the items' arrays as they are now. Later changes to those arrays are not
	 * seen by hashCode().
	 */
	public VectorArt(final List<Item> items, final boolean overflows) {
		this.items = List.copyOf(items);
		this.overflows = overflows;
		var h = 1;
		var s = 0;
		for (final var i : this.items) {
			h = h * 31 + i.hash();
			// Each point is two floats, so items with 8 and 6 floats count 4 + 3 = 7. An odd
			// trailing float is not counted.
			s += i.pts.length / 2;
		}
		this.hash = h;
		this.points = s;
	}

	public List<Item> items() { return this.items; }

	public boolean overflows() { return this.overflows; }

	/** The total number of points across all items. */
	public int points() { return this.points; }

	@Override
	public int hashCode() { return this.hash; }

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;

		if (!(o instanceof final VectorArt v) || v.hash != this.hash || v.items.size() != this.items.size()) return false;

		for (var i = 0; i < this.items.size(); i++) if (!this.items.get(i).same(v.items.get(i))) return false;

		return true;
	}
}
