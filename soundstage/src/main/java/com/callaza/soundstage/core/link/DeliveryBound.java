/*
 * Estimates how far a set of speakers can be heard. Members are bound with clear then add into
 * parallel arrays. blocks resolves each member's crossover part and chain, drives levels band by
 * band into one shared SystemBound, and asks the reach model for the faint distance. bend and
 * heardDb read that SystemBound together with the quiet ambient and limit saved by the last blocks
 * call, so they must come after it. The arrays only grow, so a rebind of the same size allocates
 * nothing.
 */
package com.callaza.soundstage.core.link;

import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.acoustics.data.AcousticsData;
import com.callaza.soundstage.core.acoustics.model.Ambient;
import com.callaza.soundstage.core.acoustics.model.Chain;
import com.callaza.soundstage.core.acoustics.model.ChainTables;
import com.callaza.soundstage.core.acoustics.model.Part;
import com.callaza.soundstage.core.acoustics.model.ReachTaper;
import com.callaza.soundstage.core.acoustics.model.SubMatch;
import com.callaza.soundstage.core.acoustics.model.SystemBound;
import com.callaza.soundstage.core.acoustics.model.Volume;
import com.callaza.soundstage.core.dsp.SpeakerCrossovers;

import java.util.Arrays;

/**
 * The reach of a whole carrier: the members are stacked into one system bound across the four
 * bands, and from it the distance in blocks where it stops being audible is derived.
 *
 * <p>Built once and rebound in place with {@link #clear()} and {@link #add}.
 */
public final class DeliveryBound {
	/**
	 * Used both as the last argument to the system bound and as the nearest distance heardDb
	 * evaluates.
	 */
	private static final double MONO = 1.0;

	private final AcousticsData data;
	private final ChainTables tables;

	private SpeakerAcoustics[] kinds = new SpeakerAcoustics[8];
	private int[] placements = new int[8];          // the placement each member is built to
	private Part[] parts = new Part[8];            // resolved per bind, following the crossover
	private Chain[] chains = new Chain[8];
	private double[] trimDb = new double[8];
	private ChannelMode[] channels = new ChannelMode[8];
	private double[] levels = new double[8];
	private double[] at = new double[24];          // x, y, z per slot
	private double[] amps = new double[8];
	private final SystemBound system = new SystemBound();

	/** Per-band loss scratch, reused on every call. */
	private final double[] fullLossDb = new double[4];
	private final double[] subLossDb = new double[4];

	private final double[] quietPower = new double[4];
	private Ambient quiet = Ambient.QUIET_NIGHT;

	private int limit;
	private int count;

	// Subwoofer split frequency.
	private int crossoverHz;

	public DeliveryBound(AcousticsData data) {
		this.data = data;
		this.tables = new ChainTables(data.coherence(), data.propagation());
		this.crossoverHz = SpeakerCrossovers.DEFAULT_HZ;
		for (int b = 0; b < 4; b++) {
			// Converts the hearing level from dB to linear power, for example 30 dB gives 10^3 =
			// 1000.
			quietPower[b] = Math.pow(10.0, data.hearing().levelDb(b, quiet) / 10.0);
		}
	}

	public double marginBlocks() {
		return data.deliveryMarginBlocks();
	}

	/** Re-arms for a rebind, keeping the capacity every earlier bind grew to. */
	public void clear() {
		count = 0;
	}

	/** Sets the split frequency, falling back to the default for one not supported. */
	public void crossover(int hz) {
		crossoverHz = SpeakerCrossovers.orDefault(hz);
	}

	/**
	 * Adds a member at placement 0.
	 *
	 * @param x,y,z        source centre in block units
	 */
	public void add(SpeakerAcoustics kind, int trimPercent, ChannelMode channel, int delayFrames,
					double x, double y, double z) {
		add(kind, trimPercent, channel, delayFrames, 0, x, y, z);
	}

	/**
	 * @param placement the placement this member is tuned to
	 */
	public void add(SpeakerAcoustics kind, int trimPercent, ChannelMode channel, int delayFrames, int placement,
					double x, double y, double z) {
		if (kind == null) {
			return;
		}
		// All member arrays share one capacity, so checking parts alone covers every write below.
		if (count == parts.length) {
			grow();
		}
		kinds[count] = kind;
		placements[count] = placement;
		// The percent becomes a fraction before the dB conversion: a trim of 50 passes 0.5.
		trimDb[count] = Volume.trimDb(trimPercent / 100.0);
		channels[count] = channel != null ? channel : ChannelMode.MONO;
		// Positions are packed three per member, so member 2 sits at indices 6, 7 and 8.
		int i = 3 * count;
		at[i] = x;
		at[i + 1] = y;
		at[i + 2] = z;
		count++;
	}

	/** Members currently bound. */
	public int count() {
		return count;
	}

	public double blocks(int volumePercent, double liftDb, int limit, double night) {
		this.quiet = Ambient.quiet(night);
		this.limit = limit;
		double masterDb = data.volume().playedDb(volumePercent, liftDb);
		// A silent master or an empty carrier reaches nothing; returning here skips parts() and
		// leaves system as the last completed blocks call set it.
		if (masterDb == Double.NEGATIVE_INFINITY || count == 0) {
			return 0;
		}
		parts();
		// One offset for the subwoofers, applied to the parts whose reference band is the lowest.
		double subDb = SubMatch.offsetDb(data.levels(), data.propagation(), data.engine(),
				parts, channels, count, data.subMatchDb());
		for (int b = 0; b < 4; b++) {
			for (int i = 0; i < count; i++) {
				// Only parts whose reference band is 0 get the sub offset; every other part is
				// driven at its trim alone.
				double drive = parts[i].kind().refBand() == 0 ? subDb : 0.0;
				// levels is rewritten for every band, because the bound call for band b reads it
				// before the next band overwrites it.
				levels[i] = data.levels().programmeDb(parts[i], b, masterDb,trimDb[i] + drive,0.0);
			}
			data.system().bound(system, b, levels, parts, chains, channels, at, count, amps, MONO);
		}
		return data.reach().faintBlocks(system, quiet, limit);
	}

	/**
	 * Resolves each member to its crossed part. Whether any member is a subwoofer decides the split
	 * for all of them.
	 */
	private void parts() {
		// One subwoofer among the members switches every member to the linked crossover, so adding
		// or removing a sub changes all parts at the next blocks call.
		boolean linked = false;
		for (int i = 0; i < count; i++) {
			linked |= kinds[i].isSubwoofer();
		}
		for (int i = 0; i < count; i++) {
			parts[i] = SpeakerCrossovers.part(data, kinds[i], linked, crossoverHz).at(placements[i], 0.0);
			chains[i] = tables.chain(parts[i]);
		}
	}

	/** The reach taper of the bound from the last {@link #blocks}, or none with no members. */
	public ReachTaper bend() {
		return count == 0 ? ReachTaper.NONE : data.reach().taper(system, quiet, limit);
	}

	/**
	 * The margin the bound system is heard by at a given distance, against the quiet ambient, with
	 * the full-range and subwoofer losses taken per band.
	 */
	public double heardDb(double blocks) {
		if (count == 0) {
			return Double.NEGATIVE_INFINITY;
		}
		// Distances under 1 block are raised to 1, so a listener at the source is scored as if 1
		// block away.
		double r = Math.max(MONO, blocks);
		double night = quiet.night();
		for (int b = 0; b < 4; b++) {
			fullLossDb[b] = data.propagation().lossDb(b, r, night,
					system.shares(false), system.airDb(false));
			subLossDb[b] = data.propagation().lossDb(b, r, night,
					system.shares(true), system.airDb(true));
		}
		// Full-range and subwoofer losses are computed separately because the bound keeps separate
		// shares and air loss for each group.
		return system.marginDb(fullLossDb, subLossDb, quietPower);
	}

	private void grow() {
		int size = parts.length * 2;
		kinds = Arrays.copyOf(kinds, size);
		placements = Arrays.copyOf(placements, size);
		parts = Arrays.copyOf(parts, size);
		chains = Arrays.copyOf(chains, size);
		trimDb = Arrays.copyOf(trimDb, size);
		channels = Arrays.copyOf(channels, size);
		levels = Arrays.copyOf(levels, size);
		// Positions take three slots per member, so at grows to three times the new member
		// capacity.
		at = Arrays.copyOf(at, 3 * size);
		amps = Arrays.copyOf(amps, size);
	}
}
