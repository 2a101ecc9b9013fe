/*
 * Turns per-tick readings into a smooth playhead. sample handles pause and resume, and read picks
 * a source: the mixer's measurement when present, else the fill pump less its lead, else the line
 * pump less output latency. It compares that estimate with the anchor extrapolated at one frame
 * per NANOS_PER_FRAME; a large gap re-anchors, a small one eases the anchor over an exponential
 * settle time. Positions supplies the measured median and its cap from per-track heard positions.
 * The state is mutable and unsynchronized.
 */
package com.callaza.soundstage.core;

import java.util.Arrays;

/**
 * The audible playhead as one continuous estimate, in frames. It holds a single anchor - a sequence
 * point and the instant it was set at - and extrapolates it at the nominal frame rate between ticks.
 * Each tick's reading comes from the mixer's measurement, the fill pump, or the line pump; a reading
 * far from the extrapolated anchor re-anchors at once, and a near one is eased in over a settle time.
 * The estimate is never let past the reading's cap, and a pump that stops moving reads as silent.
 */
public final class AudibleClock
{
	/** The reading when nothing is audible. */
	public static final double SILENT = -1;

	/** How long the pump may stand still (nanos) before the clock reads silent. */
	public static final long PUMP_STALL_NANOS = 400_000_000L;

	/** An error larger than this, in frames, re-anchors at once rather than being eased out. */
	public static final double SNAP_FRAMES = 5.0;

	/** Nanos per frame at the nominal rate. */
	public static final double NANOS_PER_FRAME = 2E07;

	/** Samples per frame. */
	public static final double SAMPLES_PER_FRAME = 960.0;

	/** Samples per nano at the nominal rate. */
	private static final double SAMPLES_PER_NANO = 4.8e-05;

	/** Which reading drives the estimate. */
	public enum Source
	{
		SILENT,
		MIXER,
		FILL,
		LINE
	}

	/**
	 * One tick's inputs: the pump's count and whether it is the fill's, the mixer's measured sequence
	 * (NaN when there is none) and its cap, and the output latency in frames.
	 */
	public record Reading( long pumped, boolean pumpIsFill, double measured, double measuredCap, double outputLatencyFrames )
	{
	}

	/** How long an error takes to ease out when the reading is an estimate from a pump. */
	public static final long ESTIMATED_SETTLE_NANOS = 2_000_000_000L;

	/** How long an error takes to ease out when the reading is the mixer's measurement. */
	public static final long MEASURED_SETTLE_NANOS = 250_000_000L;

	/** The frames the fill pump is taken to lead the audible position by, on top of output latency, before any measurement. */
	public static final double DEFAULT_FILL_LEAD_FRAMES = 18.5;

	/** How far each measurement moves the learned fill lead toward itself. */
	private static final double FILL_LEAD_LEARNING = 0.2;


	private boolean anchored;

	// The anchor's point in the sequence, and the instant it was set at.
	private double anchorSequence;
	private long anchorNanos;
	private long lastReconcileNanos;

	/**
	 * Long.MIN_VALUE makes the first real count read as a move.
	 */
	private long lastPumped = Long.MIN_VALUE;

	private long lastPumpMoveNanos;

	// The learned fill lead: NaN until a measurement arrives while the fill pump moves.
	private double fillLeadFrames = Double.NaN;

	// The reading that drove the last estimate.
	private Source source = Source.SILENT;

	/** The playhead in frames, or {@link #SILENT}. */
	public double sample( long nowNanos, Reading reading )
	{
		return sample( nowNanos, reading, false );
	}

	// Set while the engine is paused; the first sample after it re-anchors.
	private boolean holding;

	// After a pause, the pump must move before a reading counts.
	private boolean awaitingPump;

	/**
	 * Returned while paused; before any sample it equals SILENT.
	 */
	private double lastValue = SILENT;

	/** The playhead in frames, or {@link #SILENT}; while the engine is paused, the last value is held. */
	public double sample( long nowNanos, Reading reading, boolean enginePaused )
	{
		if ( enginePaused )
		{
			// Nothing advances across paused ticks; only the flag is set.
			this.holding = true;
			return this.lastValue;
		}
		if ( this.holding )
		{
			this.holding = false;
			// Resuming drops the anchor and waits for the pump to move, so paused time is not
			// extrapolated as progress.
			this.anchored = false;
			this.awaitingPump = true;
		}
		this.lastValue = read( nowNanos, reading );
		return this.lastValue;
	}

	private double read( long nowNanos, Reading reading )
	{
		long pumped = reading.pumped();
		// A pump count of -1 resets the clock to silent.
		if ( pumped == -1 )
		{
			reset();
			return SILENT;
		}
		Source previous = source();
		// A count equal to the last one is not a move, whatever time has passed.
		boolean pumpMoved = pumped != this.lastPumped;
		if ( pumpMoved )
		{
			this.lastPumped = pumped;
			this.lastPumpMoveNanos = nowNanos;
		}
		else if ( this.awaitingPump || nowNanos - this.lastPumpMoveNanos > PUMP_STALL_NANOS )
		{
			// A stalled pump, or one not yet moved since a pause, reads as silent.
			this.anchored = false;
			// Example: with the pump last moving at t, unchanged ticks still extrapolate up to t
			// plus 400 ms, and read silent after that.
			source = Source.SILENT;
			return SILENT;
		}
		// A pump that moved ends the wait that follows a pause.
		this.awaitingPump = false;

		final boolean reconcile;

		double estimate;
		double cap;
		long settleNanos;
		if ( !Double.isNaN( reading.measured() ) )
		{
			// The mixer's measurement drives the estimate, reconciled every tick.
			this.source = Source.MIXER;
			estimate = reading.measured();
			cap = reading.measuredCap();
			settleNanos = MEASURED_SETTLE_NANOS;
			// Mixer readings reconcile on every tick, even when the pump stands still.
			reconcile = true;
			// While the fill pump moves, the measurement also teaches how far the pump leads it.
			if ( pumpMoved && reading.pumpIsFill() )
			{
				// Example: pumped 120 and measured 100 give a calibration of 20. A learned lead of
				// 18.5 becomes 18.5 + (20 - 18.5) * 0.2 = 18.8; the first calibration is taken
				// whole.
				double calibration = pumped - estimate;
				this.fillLeadFrames = Double.isNaN( this.fillLeadFrames )
					? calibration
					: this.fillLeadFrames + ( calibration - this.fillLeadFrames ) * FILL_LEAD_LEARNING;
			}
		}
		else if ( reading.pumpIsFill() )
		{
			this.source = Source.FILL;
			// The fill pump's count less the learned lead, or the default lead plus output latency before any.
			double lead = Double.isNaN( this.fillLeadFrames ) ? DEFAULT_FILL_LEAD_FRAMES + reading.outputLatencyFrames() : this.fillLeadFrames;
			// Example: with no learned lead and an output latency of 3, pumped 100 gives 100 -
			// 21.5 = 78.5, capped at 100.
			estimate = pumped - lead;
			cap = pumped;
			settleNanos = ESTIMATED_SETTLE_NANOS;
			// Pump estimates reconcile only on ticks where the count moved; in between, the anchor
			// extrapolates on its own.
			reconcile = pumpMoved;
		}
		else
		{
			// The line pump's count less the output latency.
			this.source = Source.LINE;
			estimate = pumped - reading.outputLatencyFrames();
			cap = pumped;
			settleNanos = ESTIMATED_SETTLE_NANOS;
			reconcile = pumpMoved;
		}

		// A new source starts easing from now.
		if ( this.source != previous )
			this.lastReconcileNanos = nowNanos;

		if ( !this.anchored )
			anchor( estimate, nowNanos );
		else
		{
			if ( reconcile )
			{
				// The divergence is the estimate minus where the anchor places the playhead now.
				double diverged = estimate - ( this.anchorSequence + ( nowNanos - this.anchorNanos ) / NANOS_PER_FRAME );
				// Example: a predicted 200 against an estimate of 206 differs by 6 > 5 and snaps;
				// an estimate of 203 is eased in.
				if ( Math.abs( diverged ) > SNAP_FRAMES )
					anchor( estimate, nowNanos );
				else
				{
					// Ease the anchor toward the estimate by the time since the last reconciliation.
					double elapsed = Math.max( 0L, nowNanos - this.lastReconcileNanos );
					// Example: a divergence of 3 after 250 ms, at the 250 ms measured settle,
					// moves the anchor 3 * (1 - e^-1), about 1.9 frames.
					this.anchorSequence += diverged * ( 1.0 - Math.exp( -elapsed / settleNanos ) );
					this.lastReconcileNanos = nowNanos;
				}
			}
		}
		double value = this.anchorSequence + ( nowNanos - this.anchorNanos ) / NANOS_PER_FRAME;
		// The cap is measuredCap for the mixer and the pump count otherwise.
		if ( value > cap )
		{
			// Never past the cap: the estimate is held there.
			anchor( cap, nowNanos );
			value = cap;
		}
		return value;
	}

	private void anchor( double point, long nowNanos )
	{
		this.anchored = true;
		this.anchorSequence = point;
		// Setting lastReconcileNanos with the anchor makes the next ease count only from this
		// instant.
		this.anchorNanos = this.lastReconcileNanos = nowNanos;
	}

	// The reading that drove the last estimate.
	public Source source()
	{
		return this.source;
	}

	// The learned fill lead in frames, or NaN before any measurement.
	public double fillLeadFrames()
	{
		return this.fillLeadFrames;
	}

	// Drops the anchor and the last pump count; the clock reads silent until re-anchored.
	public void reset()
	{
		this.anchored = false;
		// The next count after this reads as a move. fillLeadFrames is not cleared, so the learned
		// lead survives a reset.
		this.lastPumped = Long.MIN_VALUE;
		source = Source.SILENT;
	}

	/**
	 * The heard positions of the playing tracks, in samples, each carried forward to now at the
	 * nominal rate; the median gives the measured sequence.
	 */
	public static final class Positions
	{
		private double[] positions = new double[8];
		private int count;

		/** The furthest end handed out so far, in samples. */
		private double capSample = Double.NEGATIVE_INFINITY;

		public void clear()
		{
			// The array is kept for reuse; only the count and the cap start over.
			this.count = 0;
			this.capSample = Double.NEGATIVE_INFINITY;
		}

		public void add( double groupSample, long heardAtNanos, double handedEndSample, long nowNanos )
		{
			// Example: sample 48000 heard 10 ms ago gives 48000 + 1E07 * 4.8e-05 = 48480.
			double at = groupSample + ( nowNanos - heardAtNanos ) * SAMPLES_PER_NANO;
			// A full array doubles, so adds stay amortized constant time.
			if ( this.count == this.positions.length )
				this.positions = Arrays.copyOf( this.positions, this.count * 2 );
			// A position is never past the end its track was handed.
			this.positions[ this.count++ ] = Math.min( at, handedEndSample );
			// The cap is the largest handed end among the tracks added since clear.
			this.capSample = Math.max( this.capSample, handedEndSample );
		}

		public int count()
		{
			return this.count;
		}

		/** The median position in frames, or NaN with none added. */
		public double medianSequence()
		{
			if ( this.count == 0 )
				return Double.NaN;
			// Sorts only the live slots, in place; the order of adds is not kept.
			Arrays.sort( this.positions, 0, this.count );
			int middle = this.count / 2;
			// Example: 960, 1920, 2880 and 3840 are an even count, so the median is (1920 + 2880)
			// / 2 = 2400 samples, or 2.5 frames.
			double median = this.count % 2 == 0 ? ( this.positions[ middle - 1 ] + this.positions[ middle ] ) / 2 : this.positions[ middle ];
			return median / SAMPLES_PER_FRAME;
		}

		// The furthest handed end in frames, or positive infinity with none added.
		public double capSequence()
		{
			// With no positions added, an infinite cap never clamps the estimate.
			return this.count == 0 ? Double.POSITIVE_INFINITY : this.capSample / SAMPLES_PER_FRAME;
		}
	}
}
