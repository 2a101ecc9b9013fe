/*
 * Holds a loudspeaker kind's authored acoustic parameters and derives the data that lookups need.
 * The constructor stores the fields, copies the outlets and derives ports, diDb and a1mDb. It then
 * precomputes the full on-axis FilterChain, four grid power tables (one per combination of natural
 * high-pass and character peaks) and two cone-travel tables. Later calls only index these tables.
 * Because KindResponse and ConeTravel are handed this while it is still being built, every field
 * they read must be assigned before those calls.
 */
package com.callaza.soundstage.core.acoustics.model;

import com.callaza.soundstage.core.dsp.FilterChain;

import java.util.List;

/**
 * One loudspeaker kind: its authored acoustic identity. A positioned object
 * is a kind with a {@link Placement}; every field here is a property of the
 * kind, not of the object.
 */
public final class KindSpec {

	/**
	 * Stable id.
	 */
	public final String id;

	/**
	 * Display name.
	 */
	public final String name;

	/**
	 * The placement the kind is usually met with.
	 */
	public final Placement.Usual usual;

	/**
	 * Rated on-axis level, dB.
	 */
	public final double ratingDb;

	/**
	 * Whether {@link #ratingDb} is a half-space figure.
	 */
	public final boolean ratedInHalfSpace;

	/**
	 * Effective piston half-size.
	 */
	public final double halfSize;

	/**
	 * Acoustic-centre height above the floor, metres.
	 */
	public final double centreM;

	/**
	 * Distance from the acoustic centre to the source plane, metres.
	 */
	public final double elementM;

	/**
	 * Splay angles, degrees.
	 */
	public final double[] splayDeg;

	/**
	 * Beam width per band, degrees (360 = omni).
	 */
	public final double[] beam;

	/**
	 * Front-to-back level difference per band, dB.
	 */
	public final double[] rearDb;

	/**
	 * Which bands this kind plays.
	 */
	public final boolean[] played;

	/**
	 * Natural high-pass corner, Hz.
	 */
	public final double hpHz;

	/**
	 * 0 = Butterworth-4 (two stacked sections), else the Q of a single
	 * 2-pole section.
	 */
	public final double hpQ;

	/**
	 * Character peaks, each the three parameters of a peaking stage.
	 */
	public final double[][] peaks;

	/**
	 * Low-pass corner, Hz; {@code 0} means none.
	 */
	public final double lpHz;
	/**
	 * 0 = full range (no crossover), else the kind's highest crossover
	 * frequency.
	 */
	public final double crossoverMaxHz;
	/**
	 * Whether the character peaks stay when linked to a subwoofer.
	 */
	public final boolean peaksWhenLinked;
	/**
	 * Whether the kind is attributed to the audience.
	 */
	public final boolean audience;
	/**
	 * The kind's driver.
	 */
	public final Driver driver;

	/**
	 * The cabinet's {@linkplain Outlet outlets}.
	 */
	public final List<Outlet> outlets;
	/**
	 * Whether any outlet chokes. Derived from {@link #outlets}.
	 */
	public final boolean ports;

	/**
	 * Index bit 0 set means the natural high-pass is off, and bit 1 set means the peaks are off,
	 * so slot 0 has both on and slot 3 has neither.
	 */
	private final double[][] chainPower = new double[4][];
	/**
	 * Slot 0 is built with the natural high-pass and slot 1 without it.
	 */
	private final double[][] travelPower = new double[2][];
	/**
	 * The chain with both high-pass and peaks on. responseDb always uses it.
	 */
	private final FilterChain response;


	public KindSpec(
			String id, String name, Placement.Usual usual, double ratingDb, boolean ratedInHalfSpace,
			double halfSize, double centreM, double elementM, double[] splayDeg, double[] beam,
			double[] rearDb, boolean[] played, double hpHz, double hpQ,
			double[][] peaks, double lpHz, double crossoverMaxHz, boolean peaksWhenLinked, boolean audience,
			Driver driver, List<Outlet> outlets, Regions regions
	) {
		this.id = id;
		this.name = name;
		this.usual = usual;
		this.ratingDb = ratingDb;
		this.ratedInHalfSpace = ratedInHalfSpace;
		this.halfSize = halfSize;
		this.centreM = centreM;
		this.elementM = elementM;
		this.splayDeg = splayDeg;
		this.beam = beam;
		this.rearDb = rearDb;
		this.played = played;
		this.hpHz = hpHz;
		this.hpQ = hpQ;
		this.peaks = peaks;
		this.lpHz = lpHz;
		this.crossoverMaxHz = crossoverMaxHz;
		this.peaksWhenLinked = peaksWhenLinked;
		this.audience = audience;
		this.driver = driver;
		// Only outlets is copied into an unmodifiable list. List.copyOf also throws on null
		// elements.
		this.outlets = List.copyOf(outlets);
		// Computed from the copy, so ports always agrees with outlets.
		this.ports = anyChokes(this.outlets);
		this.diDb = Directivity.diDb(beam, rearDb);
		this.a1mDb = new double[4];
		for (int b = 0; b < 4; b++) {
			// NaN marks a band the kind does not play. played and beam need at least four entries,
			// or this loop and omni throw.
			a1mDb[b] = played[b] ? ratingDb : Double.NaN;
		}
		// Precompute the grid power for every high-pass/peaks combination
		// and both cone-travel variants.
		this.response = KindResponse.filters(this, KindResponse.SAMPLE_RATE, true, true);
		for (var variant = 0; variant < this.chainPower.length; variant++) {
			chainPower[variant] = KindResponse.gridPower(
	this, regions, (variant & 1) == 0, (variant & 2) == 0
			);
		}
		for (var variant = 0; variant < this.travelPower.length; variant++) {
			// Variant 0 passes true (natural high-pass), which matches travelPower(true).
			var chain = ConeTravel.filter(this, driver, KindResponse.SAMPLE_RATE, variant == 0);
			travelPower[variant] = KindResponse.gridPower(chain, regions);
		}
	}

	double[] chainPower(boolean naturalHighPass, boolean characterPeaks) {
		// Example: naturalHighPass false and characterPeaks true gives 1 | 0 = slot 1.
		return chainPower[(naturalHighPass ? 0 : 1) | (characterPeaks ? 0 : 2)];
	}

	double[] travelPower(boolean naturalHighPass) {
		return travelPower[naturalHighPass ? 0 : 1];
	}

	/**
	 * Whether the natural high-pass can be skipped: a full-range kind on the
	 * high-pass side of a split at or above its own corner.
	 */
	public boolean skipsNaturalHighPass(Part.CrossoverType side, double splitHz) {
		// Example: a full-range kind with hpHz 60 on the high-pass side of an 80 Hz split skips
		// its corner; at a 50 Hz split it keeps it. Any kind with a crossover never skips.
		return crossoverMaxHz <= 0.0 && side == Part.CrossoverType.HIGH_PASS && splitHz >= hpHz;
	}

	/**
	 * Whether the character peaks stay: always when not linked to a
	 * subwoofer, else only if {@link #peaksWhenLinked}.
	 */
	public boolean characterPeaks(boolean subwooferLinked) {
		// Unlinked kinds keep the peaks whatever peaksWhenLinked says.
		return !subwooferLinked || peaksWhenLinked;
	}

	double responseDb(double hz) {
		// Always includes both the high-pass and the peaks, whatever the placement or linkage.
		return this.response.response(KindResponse.SAMPLE_RATE, hz).decibels();
	}

	public boolean plays(int band) {
		// An index outside the played array throws ArrayIndexOutOfBoundsException.
		return played[band];
	}

	/**
	 * The reference band of this kind.
	 */
	public int refBand() {
		return refBand(crossoverMaxHz);
	}

	/**
	 * The reference band: 0 for kinds with a crossover, else 2.
	 */
	public static int refBand(double crossoverMaxHz) {
		// Any positive crossover frequency selects band 0; zero or negative selects band 2.
		return crossoverMaxHz > 0 ? 0 : 2;
	}

	/**
	 * Whether this kind is omnidirectional across the loudspeaker bands.
	 */
	public boolean omni() {
		// Only the first four beam entries are checked.
		return beam[0] >= 360 && beam[1] >= 360 && beam[2] >= 360 && beam[3] >= 360;
	}

	/**
	 * The smallest screen factor over this kind's outlets (1.0 when there
	 * are none).
	 */
	public double minPortScreen() {
		// Starting at 1.0 both gives the no-outlet result and matches the cap in Outlet.screen, so
		// the result never exceeds 1.
		double min = 1.0;
		for (Outlet o : outlets) {
			min = Math.min(min, o.screen());
		}
		return min;
	}

	/**
	 * Whether an opening exists on `face`.
	 */
	public boolean hasOutletOn(Outlet.Face face) {
		// True for any outlet on that face, whether or not it chokes.
		for (Outlet o : outlets) {
			if (o.face() == face) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether this kind chokes on `face`: an outlet there chokes. A face
	 * without an opening chokes on nothing.
	 */
	public boolean chokesOn(Outlet.Face face) {
		for (Outlet o : outlets) {
			if (o.face() == face && o.chokes()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * As {@link #chokesOn(Outlet.Face)}, seen through a lateral mirror:
	 * the left/right openings change sides; the other faces do not.
	 */
	public boolean chokesOn(Outlet.Face face, boolean mirrored) {
		// With mirrored set, asking about LEFT checks RIGHT outlets and the reverse. FRONT, BACK,
		// UP and DOWN are unchanged.
		return chokesOn(mirrored ? face.mirrored() : face);
	}

	/**
	 * Runs once in the constructor to derive ports.
	 */
	private static boolean anyChokes(List<Outlet> outlets) {
		for (Outlet o : outlets) {
			if (o.chokes()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Directivity index per band, dB, derived from {@link #beam} and
	 * {@link #rearDb}.
	 */
	public final double[] diDb;
	/**
	 * Level at 1 m per band: {@link #ratingDb} for played bands, NaN
	 * otherwise.
	 */
	public final double[] a1mDb;
}
