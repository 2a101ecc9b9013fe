/*
 * Holds panning gains on a fixed azimuth × elevation grid for four bands, with separate near and
 * far tables. The constructor checks the shape and takes deep copies, so later edits by the caller
 * do not reach the table. gains wraps any azimuth, folds it onto 0..180, finds the bracketing
 * segment and its fraction on each axis, interpolates both tables bilinearly per band, and writes
 * near to the source's side and far to the other. The axes are assumed ascending. Inputs beyond
 * either end are clamped to the edge values.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * A panning gain table: near and far gains per elevation, band and
 * azimuth. The azimuths run from 0 (straight ahead) to 180 (straight
 * behind); the other side reads the same table mirrored.
 */
public final class PanTable {

	/**
	 * Azimuth grid, degrees.
	 */
	private final double[] azimuths;

	/**
	 * Elevation grid, degrees.
	 */
	private final double[] elevations;

	/**
	 * {@code near[elevation][band][azimuth]}: gains for the side the source
	 * is on.
	 */
	private final double[][][] near;

	/**
	 * {@code far[elevation][band][azimuth]}: gains for the opposite side.
	 */
	private final double[][][] far;

	/**
	 * Build from the grids and rows; throws {@link IllegalArgumentException}
	 * on shape mismatches.
	 */
	public PanTable(double[] azimuths, double[] elevations, double[][][] near, double[][][] far) {
		// Only the endpoints are checked. Ascending order in between is assumed by segment.
		if (azimuths.length < 2 || azimuths[0] != 0.0 || azimuths[azimuths.length - 1] != 180.0) {
			throw new IllegalArgumentException("the azimuths run from 0 to 180");
		}
		if (elevations.length < 1) {
			throw new IllegalArgumentException("no elevation");
		}
		this.azimuths = azimuths.clone();
		this.elevations = elevations.clone();
		this.near = copy(near, elevations.length, azimuths.length);
		this.far = copy(far, elevations.length, azimuths.length);
	}

	private static double[][][] copy(double[][][] rows, int elevations, int azimuths) {
		if (rows.length != elevations) {
			throw new IllegalArgumentException("one row set per elevation");
		}
		// The band count is fixed at 4, matching the loop in gains.
		var out = new double[elevations][4][];
		for (var e = 0; e < elevations; e++) {
			if (rows[e].length != 4) {
				throw new IllegalArgumentException("one row per region");
			}
			for (var b = 0; b < 4; b++) {
				if (rows[e][b].length != azimuths) {
					throw new IllegalArgumentException("one gain per azimuth");
				}
				out[e][b] = rows[e][b].clone();
			}
		}
		return out;
	}

	/**
	 * The per-band gains at the given azimuth and elevation, interpolated
	 * linearly in both: the source's side gets the near gains, the other
	 * side the far gains, written into {@code left} and {@code right}.
	 */
	public void gains(double azimuthDeg, double elevationDeg, double[] left, double[] right) {
		// Wrap to -180..180; positive is to the right.
		double turned = (azimuthDeg % 360.0 + 540.0) % 360.0 - 180.0;
		// Java's % keeps the dividend's sign, hence the + 540 before the second %. Examples: −30 →
		// −30 (left, a = 30), 270 → −90 (left), 180 → −180. Zero and −180 count as left, so the
		// left output gets the near gains there.
		var toRight = turned > 0;
		// Either side reads the table at the absolute azimuth.
		double a = Math.abs(turned);
		var ai = segment(azimuths, a);
		// Example: with azimuths {0, 30, 90, 180} and a = 60, segment returns 1 and the fraction
		// is (60 − 30) / 60 = 0.5.
		var at = fraction(azimuths, ai, a);
		// A single elevation cannot form a segment, so the table uses row 0 with zero weight.
		var ei = elevations.length == 1 ? 0 : segment(elevations, elevationDeg);
		var et = elevations.length == 1 ? 0.0 : fraction(elevations, ei, elevationDeg);
		// Clamped so a single-elevation table reads row 0 twice instead of indexing past the end.
		var ej = Math.min(ei + 1, elevations.length - 1);
		for (var b = 0; b < 4; b++) {
			var n = bilinear(near, b, ei, ej, et, ai, at);
			var f = bilinear(far, b, ei, ej, et, ai, at);
			// The side the source is on gets near and the other side gets far. For a source to the
			// right, right gets near.
			left[b] = toRight ? f : n;
			right[b] = toRight ? n : f;
		}
	}

	/**
	 * The straight-ahead near gain for `band`, at the elevation nearest
	 * level.
	 */
	public double centre(int band) {
		// Ties in absolute elevation keep the earlier row.
		var level = 0;
		for (var e = 1; e < elevations.length; e++) {
			if (Math.abs(elevations[e]) < Math.abs(elevations[level])) {
				level = e;
			}
		}
		// Column 0 is always azimuth 0, because the constructor requires azimuths[0] == 0.
		return near[level][band][0];
	}

	private static double bilinear(double[][][] t, int b, int ei, int ej, double et, int ai, double at) {
		// Interpolates along azimuth within both elevation rows, then blends the two rows by et.
		var low = t[ei][b][ai] + at * (t[ei][b][ai + 1] - t[ei][b][ai]);
		var high = t[ej][b][ai] + at * (t[ej][b][ai + 1] - t[ej][b][ai]);
		return low + et * (high - low);
	}

	/**
	 * Index of the segment bracketing {@code x} on a sorted axis.
	 */
	private static int segment(double[] axis, double x) {
		var i = 0;
		// Stopping at length − 2 keeps i + 1 in range. Any x below the second entry gives 0, and
		// any x above the second-to-last entry gives the last segment.
		while (i < axis.length - 2 && x > axis[i + 1]) {
			i++;
		}
		return i;
	}

	/**
	 * Fraction of the way through {@code axis[i]..axis[i+1]} for {@code x}, clamped.
	 */
	private static double fraction(double[] axis, int i, double x) {
		var t = (x - axis[i]) / (axis[i + 1] - axis[i]);
		// Clamping makes out-of-range x read the nearest edge value instead of extrapolating.
		return Math.max(0.0, Math.min(1.0, t));
	}
}
