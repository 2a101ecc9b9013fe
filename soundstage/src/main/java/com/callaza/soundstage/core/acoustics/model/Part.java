/*
 * An immutable record of a positioned emitter. Every wither copies all components and replaces one
 * or more of them, and every construction passes through the compact constructor that normalises
 * frontWeight. of() takes placement from kind.usual and height from kind.centreM with neutral
 * defaults. at() decodes a packed placement through Placement's helpers and chains placed,
 * portsBlocked and muffled.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * A positioned component: an emitter of a kind, its count, its crossover,
 * its placement, and its front weight, port state, character peaks and
 * height.
 *
 * <p>Defaults are identity, so {@code Part.of(kind)} predicts exactly
 * what the kind predicts.
 */
public record Part(KindSpec kind, int count, Part.CrossoverType cross, double crossHz, int floorLike, int walls,
                   double frontWeight, boolean portBlocked, boolean characterPeaks, double floorM) {

	/**
	 * The crossover a part sits under.
	 */
	public enum CrossoverType {
		NONE,
		LOW_PASS,
		HIGH_PASS
	}

	/**
	 * Normalizes the front weight: NaN and non-positive values become 0,
	 * the rest is capped at 1.
	 */
	public Part {
		// Runs on every construction, withers included. Examples: NaN → 0, −0.5 → 0, 0.3 → 0.3, 2
		// → 1.
		frontWeight = Double.isNaN(frontWeight) || frontWeight <= 0 ? 0 : Math.min(1, frontWeight);
	}

	/**
	 * A single uncrossed emitter of a kind at its usual placement, riding
	 * the kind's own {@linkplain KindSpec#centreM centre height}.
	 */
	public static Part of(KindSpec kind) {
		// Neutral defaults: one emitter, no crossover, front weight 0, ports open, character peaks
		// on.
		return new Part(kind, 1, CrossoverType.NONE, 0.0, kind.usual.floorLike, kind.usual.walls, 0.0, false,
				true, kind.centreM
		);
	}

	/**
	 * An emitter alone: a kind with a crossover is low-passed at its
	 * highest crossover frequency, others stay uncrossed.
	 */
	public static Part alone(KindSpec kind) {
		var part = of(kind);
		// Example: a kind with crossoverMaxHz 120 becomes LOW_PASS at 120 Hz; a kind with 0 keeps
		// NONE at 0 Hz.
		return kind.crossoverMaxHz > 0 ? part.crossed(CrossoverType.LOW_PASS, kind.crossoverMaxHz) : part;
	}

	/**
	 * The same part, `n` times.
	 */
	public Part times(int n) {
		// n is not checked, so zero or negative counts pass through.
		return new Part(kind, n, cross, crossHz, floorLike, walls, frontWeight, portBlocked, characterPeaks,
				floorM
		);
	}

	/**
	 * The same part under a crossover of the given type at `hz`.
	 */
	public Part crossed(CrossoverType type, double hz) {
		return new Part(kind, count, type, hz, floorLike, walls, frontWeight, portBlocked, characterPeaks, floorM);
	}

	/**
	 * The same part at the given floor and wall placement.
	 */
	public Part placed(int floor, int wall) {
		// floor becomes floorLike and wall becomes walls; every other component is kept.
		return new Part(kind, count, cross, crossHz, floor, wall, frontWeight, portBlocked, characterPeaks, floorM);
	}

	/**
	 * Fully muffled.
	 */
	public Part muffled() {
		// 1.0 is the largest weight normalisation keeps.
		return muffled(1.0);
	}

	/**
	 * Muffled with the given front weight.
	 */
	public Part muffled(double weight) {
		// The weight is normalised, so muffled(0) or muffled(NaN) gives weight 0, the same as
		// unmuffled.
		return new Part(kind, count, cross, crossHz, floorLike, walls, weight, portBlocked, characterPeaks, floorM);
	}

	/**
	 * This part at a packed placement: unchanged unless the placement is
	 * measured; then placed, with ports blocked if flagged, and muffled when
	 * {@code muffleWeight} is positive.
	 */
	public Part at(int packed, double muffleWeight) {
		// An unmeasured placement ignores muffleWeight as well and returns this unchanged.
		if (!Placement.measured(packed)) {
			return this;
		}
		var p = placed(Placement.floorLike(packed), Placement.walls(packed));
		if (Placement.portBlocked(packed)) {
			p = p.portsBlocked();
		}
		// A non-positive muffleWeight keeps the current frontWeight instead of resetting it.
		return muffleWeight > 0 ? p.muffled(muffleWeight) : p;
	}

	/**
	 * The same part with its ports blocked.
	 */
	public Part portsBlocked() {
		return new Part(kind, count, cross, crossHz, floorLike, walls, frontWeight, true, characterPeaks, floorM);
	}

	/**
	 * Stack the emitter atop another: its height is the kind's centre
	 * height raised by `below`.
	 */
	public Part stackedOn(int below) {
		// The height is recomputed from kind.centreM, not from the current floorM, so stacking
		// twice does not add up. Example: centreM 0.4 with below 1 gives 1.4.
		return new Part(kind, count, cross, crossHz, floorLike, walls, frontWeight, portBlocked, characterPeaks,
				kind.centreM + below
		);
	}

	/**
	 * The same part with character peaks enabled or not.
	 */
	public Part withCharacterPeaks(boolean enabled) {
		// This only sets the flag; KindSpec.characterPeaks decides separately whether peaks stay
		// when linked to a subwoofer.
		return new Part(kind, count, cross, crossHz, floorLike, walls, frontWeight, portBlocked, enabled, floorM);
	}
}
