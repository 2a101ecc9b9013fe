/*
 * Describes one cabinet opening as validated cm geometry on a face. Its screen factor, perimeter ×
 * gap / area capped at 1, decides whether the opening chokes: only values below 1 do. The px
 * factories apply the rear-port bore ratio and lip, or the slot rim, convert at CM_PER_PX, clamp
 * negative gaps to 0, and then use circle or rect for area and perimeter. The record's constructor
 * checks every factory's result.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * One opening of a cabinet — a port, vent, or slot — located on a face,
 * sized in cm: its area, its perimeter, and the gap in front of it.
 */
public record Outlet(Outlet.Face face, double areaCm2, double perimeterCm, double gapCm) {

	/**
	 * Which face of the cabinet an outlet is on, in the body frame of the
	 * source.
	 */
	public enum Face {
		/**
		 * The listener-facing face.
		 */
		FRONT,
		/**
		 * The rear face.
		 */
		BACK,
		/**
		 * -x side (left).
		 */
		LEFT,
		/**
		 * +x side (right).
		 */
		RIGHT,
		/**
		 * Bottom face.
		 */
		DOWN,
		/**
		 * Top face.
		 */
		UP;

		/**
		 * This face seen through a lateral mirror: left/right swap, the
		 * others do not move.
		 */
		public Face mirrored() {
			// Only LEFT and RIGHT swap, so applying mirrored twice returns the original face.
			if (this == LEFT) {
				return RIGHT;
			} else if (this == RIGHT) {
				return LEFT;
			}
			return this;
		}
	}

	private static final double TAU = 2.0 * Math.PI;

	/**
	 * Centimetres per render px (0.0625 m).
	 */
	public static final double CM_PER_PX = 6.25;

	/**
	 * A rear port's bore radius as a fraction of its outer radius.
	 */
	public static final double REAR_PORT_BORE_RATIO = 0.72;

	/**
	 * The lip depth (px) of a rear port.
	 */
	public static final double REAR_PORT_LIP_PX = 0.14;

	/**
	 * The rim width (px) on each side of a front slot.
	 */
	public static final double SLOT_RIM_PX = 0.2;

	/**
	 * Build; throws {@link IllegalArgumentException} on a null face, a
	 * non-positive or non-finite area/perimeter, or a negative or
	 * non-finite gap.
	 */
	public Outlet {
		if (face == null) {
			throw new IllegalArgumentException("face");
		}
		// Writing !(x > 0) also rejects NaN, because every comparison with NaN is false.
		if (!(areaCm2 > 0) || !Double.isFinite(areaCm2)) {
			throw new IllegalArgumentException("areaCm2");
		}
		if (!(perimeterCm > 0) || !Double.isFinite(perimeterCm)) {
			throw new IllegalArgumentException("perimeterCm");
		}
		// A zero gap is allowed. It gives a screen of 0, so the outlet chokes.
		if (!(gapCm >= 0) || !Double.isFinite(gapCm)) {
			throw new IllegalArgumentException("gapCm");
		}
	}

	/**
	 * The screen factor: perimeter × gap / area, capped at 1. A screen of 1
	 * means open.
	 */
	public double screen() {
		// Worked example: the 0.95/13.5 rear port has r = 4.275 cm and gap = 14.75 cm, so 26.86 ×
		// 14.75 / 57.41 ≈ 6.90, which is capped to 1 (open).
		return Math.min(1.0, perimeterCm * gapCm / areaCm2);
	}

	/**
	 * Whether this outlet's screen chokes (is below 1).
	 */
	public boolean chokes() {
		return screen() < 1.0;
	}

	/**
	 * A round outlet of the given radius at the given gap, cm.
	 */
	public static Outlet circle(Face face, double radiusCm, double gapCm) {
		// For a circle the screen reduces to 2 × gap / radius, so a round outlet chokes when its
		// gap is under half its radius.
		return new Outlet(face, Math.PI * radiusCm * radiusCm, TAU * radiusCm, gapCm);
	}

	/**
	 * A rectangular outlet of the given width and height at the given gap,
	 * cm.
	 */
	public static Outlet rect(Face face, double widthCm, double heightCm, double gapCm) {
		// For a rectangle the screen is 2(w + h) × gap / (w × h). Negative sizes can yield a
		// negative perimeter or area, which the constructor rejects.
		return new Outlet(face, widthCm * heightCm, 2.0 * (widthCm + heightCm), gapCm);
	}

	/**
	 * A round rear port from its outer radius and back position, px: the
	 * bore is {@link #REAR_PORT_BORE_RATIO} of the outer radius, and the gap
	 * runs from the port's back to the 16 px depth, less the lip.
	 */
	public static Outlet rearPortPx(double outerRadiusPx, double backZ1Px) {
		var radius = outerRadiusPx * REAR_PORT_BORE_RATIO * CM_PER_PX;
		// The gap is the distance from the port's back to the 16 px depth, minus the lip. A back
		// at or beyond 15.86 px clamps the gap to 0, which always chokes.
		var gap = Math.max(0.0, 16.0 - backZ1Px - REAR_PORT_LIP_PX) * CM_PER_PX;
		return circle(Face.BACK, radius, gap);
	}

	/**
	 * A front slot from its outer size, px, less a rim on each side; the
	 * gap is the baffle depth.
	 */
	public static Outlet frontSlotPx(double widthPx, double heightPx, double baffleZPx) {
		// Example: studio's 8.4 × 1.05 px slot gives (8.4 − 0.4) × 6.25 = 50 cm by (1.05 − 0.4) ×
		// 6.25 = 4.0625 cm. An outer size at or below 0.4 px leaves a non-positive area or
		// perimeter, and the constructor throws.
		var widthCm = (widthPx - 2 * SLOT_RIM_PX) * CM_PER_PX;
		var heightCm = (heightPx - 2 * SLOT_RIM_PX) * CM_PER_PX;
		// A negative baffle depth clamps to a zero gap, which chokes.
		var gapCm = Math.max(0.0, baffleZPx) * CM_PER_PX;
		return rect(Face.FRONT, widthCm, heightCm, gapCm);
	}

	/**
	 * A round radiator on the given face, sizes in px.
	 */
	public static Outlet sideRadiatorCirclePx(Face face, double radiusPx, double gapPx) {
		// Only the gap is clamped. A non-positive radius still reaches the constructor and throws
		// there.
		return circle(face, radiusPx * CM_PER_PX, Math.max(0.0, gapPx) * CM_PER_PX);
	}

	/**
	 * A rectangular radiator on the given face, sizes in px.
	 */
	public static Outlet sideRadiatorRectPx(Face face, double widthPx, double heightPx, double gapPx) {
		return rect(face, widthPx * CM_PER_PX, heightPx * CM_PER_PX, Math.max(0.0, gapPx) * CM_PER_PX);
	}
}
