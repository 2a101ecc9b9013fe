/*
 * Approximates a set of block positions by a few axis-aligned boxes for cheap distance queries.
 * Points are collected with add and turned into boxes by finish. within and distanceSq read only
 * the boxes, so a query made after add but before a new finish sees the old boxes. whole keeps the
 * bounding box of all points from the last finish and serves as a quick reject in within.
 */
package com.callaza.soundstage.core.link;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The blocks a carrier declared, summarised into a handful of bounding boxes.
 *
 * <p>If all points fit within one bucket on every axis they become a single box; otherwise each
 * {@link #BUCKET_BLOCKS}-sized cell that holds points gets its own box around them.
 */
public final class MemberBoxes {
	/** The edge length of one bucket cell, in blocks. */
	public static final int BUCKET_BLOCKS = 64;

	private static final int SIDES = 6; // [min x, min y, min z, max x, max y, max z]

	// points, accumulated until finish()
	private int[] xs = new int[8], ys = new int[8], zs = new int[8];
	private int points;

	/** SIDES ints per box. */
	private int[] boxes = new int[SIDES];
	private int count;

	// the box around every point
	private final int[] whole = new int[SIDES];

	public MemberBoxes() {}

	/** Empties points and boxes, keeping the capacity. */
	public void clear() {
		points = 0;
		count = 0;
	}

	public void add(int x, int y, int z) {
		if (points == xs.length) {
			xs = Arrays.copyOf(xs, points * 2);
			ys = Arrays.copyOf(ys, points * 2);
			zs = Arrays.copyOf(zs, points * 2);
		}
		xs[points] = x;
		ys[points] = y;
		zs[points] = z;
		points++;
	}

	/** Compiles the points into boxes. */
	public void finish() {
		count = 0;
		if (points == 0) {
			return;
		}

		// Points that fit inside one bucket become a single box.
		open(whole, 0);
		for (int i = 0; i < points; i++) {
			extend(whole, 0, xs[i], ys[i], zs[i]);
		}
		// Extents are max minus min, so points spanning blocks 0 through 63 (extent 63) still make
		// one box, while points at 0 and 64 do not.
		if (whole[3] - whole[0] < BUCKET_BLOCKS
				&& whole[4] - whole[1] < BUCKET_BLOCKS
				&& whole[5] - whole[2] < BUCKET_BLOCKS) {
			System.arraycopy(whole, 0, boxes, 0, SIDES);
			count = 1;
			return;
		}

		// Otherwise one box per occupied bucket cell.
		Map<Long, Integer> buckets = new HashMap<>();
		for (int i = 0; i < points; i++) {
			// Floor division puts negative coordinates in their own cells: block -1 is in cell -1,
			// not cell 0.
			long cell = cell(xs[i], ys[i], zs[i]);
			Integer at = buckets.get(cell);
			if (at == null) {
				// Box slots are handed out in first-seen order; the map only translates a cell to
				// its slot.
				at = count++;
				buckets.put(cell, at);
				if (boxes.length < count * SIDES) {
					// Doubling past the need leaves room for later cells, so not every new box
					// needs a copy.
					boxes = Arrays.copyOf(boxes, count * SIDES * 2);
				}
				open(boxes, at * SIDES);
			}
			extend(boxes, at * SIDES, xs[i], ys[i], zs[i]);
		}
	}

	public int boxes() {
		return count;
	}

	/** Whether any box comes within {@code radius} of the point. */
	public boolean within(double x, double y, double z, double radius) {
		if (count == 0) {
			return false;
		}
		// The whole box bounds every box: a point it misses is missed by all of them.
		double reach = radius * radius;
		// With one box, that box equals the whole box, so the pre-check would only repeat the
		// loop.
		if (count > 1 && distanceSq(whole, 0, x, y, z) > reach) {
			return false;
		}
		for (int b = 0; b < count; b++) {
			if (distanceSq(boxes, b * SIDES, x, y, z) <= reach) {
				return true;
			}
		}
		return false;
	}

	public double distanceSq(double x, double y, double z) {
		// With no boxes this stays positive infinity, so any comparison against a finite reach
		// fails.
		double best = Double.POSITIVE_INFINITY;
		for (int b = 0; b < count; b++) {
			best = Math.min(best, distanceSq(boxes, b * SIDES, x, y, z));
		}
		return best;
	}

	/** Packs the bucket cell of a point into 21 bits per axis. */
	private static long cell(int x, int y, int z) {
		// Masking keeps the low 21 bits of each two's-complement index, so cell -1 packs as
		// 0x1FFFFF and the three axes stay in separate bit ranges of the long.
		long cx = Math.floorDiv(x, BUCKET_BLOCKS) & 0x1FFFFF;
		long cy = Math.floorDiv(y, BUCKET_BLOCKS) & 0x1FFFFF;
		long cz = Math.floorDiv(z, BUCKET_BLOCKS) & 0x1FFFFF;
		return cx << 42 | cy << 21 | cz;
	}

	private static void open(int[] box, int at) {
		box[at] = Integer.MAX_VALUE;
		box[at + 1] = Integer.MAX_VALUE;
		box[at + 2] = Integer.MAX_VALUE;
		box[at + 3] = Integer.MIN_VALUE;
		box[at + 4] = Integer.MIN_VALUE;
		box[at + 5] = Integer.MIN_VALUE;
	}

	private static void extend(int[] box, int at, int x, int y, int z) {
		box[at] = Math.min(box[at], x);
		box[at + 1] = Math.min(box[at + 1], y);
		box[at + 2] = Math.min(box[at + 2], z);
		box[at + 3] = Math.max(box[at + 3], x);
		box[at + 4] = Math.max(box[at + 4], y);
		box[at + 5] = Math.max(box[at + 5], z);
	}

	private static double distanceSq(int[] box, int at, double x, double y, double z) {
		// A block's far face is one past its index, so a point inside the block is inside the box.
		double dx = gap(x, box[at], box[at + 3] + 1d);
		double dy = gap(y, box[at + 1], box[at + 4] + 1d);
		double dz = gap(z, box[at + 2], box[at + 5] + 1d);
		return dx * dx + dy * dy + dz * dz;
	}

	private static double gap(double v, double min, double max) {
		// Zero inside the range; otherwise the distance to the nearer face.
		return v < min ? min - v : v > max ? v - max : 0;
	}
}
