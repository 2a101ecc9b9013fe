/*
 * Throttles picture work against processor load through one synchronized object that is fed by
 * periodic tick calls and by admit calls for new copies. Each tick stores the copies and checks
 * whether any copy's lead is still filling. It then lets the last change settle, averages up to
 * three load readings and learns a per-pixel cost from the settled change. After that it counts
 * ticks of shared trouble per path and decides on at most one shrink, hold-out or growth. Every
 * change, admissions and outside changes included, passes through begin, which records the level,
 * pixels and keys the next measurement is compared against.
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps picture work from exceeding the processor.
 *
 * <p>Each change to the amount of picture work is measured once it has settled, and the cost per
 * pixel is remembered per path, separately for admitting and for resizing. Until a change has been
 * measured, a seed cost per processor stands in for it.</p>
 *
 * <p>A copy that falls behind counts as trouble only when it shares its path with others and the
 * processors are not idle; then the largest copy on that path is shrunk, or the newest one held out.
 * New work is admitted at the largest size that keeps the measured level below the busy line, and
 * copies grow only after room has lasted and every copy on their path keeps ahead.</p>
 */
public final class PicturePressure
{
	/** The kind of change made to the picture work. */
	public enum Change
	{
		/**
		 * NONE means no action; OUTSIDE marks a change reported through outside, which settles
		 * like the others but is never learned from, because learn finds it inconsistent.
		 */
		NONE, ADMIT, SHRINK, GROW, HOLD_OUT, OUTSIDE
	}

	/**
	 * What tick returns: the change, the key of the copy it applies to (null for NONE), and the
	 * target height, which is shrinkTo for a shrink, growTo for a growth and FULL for a hold-out.
	 */
	public record Decision(Change change, Object key, int height, ProcessorLoad.Reading reading)
	{
		public static final Decision NONE = new Decision(Change.NONE, null, 0, ProcessorLoad.Reading.NONE);
	}

	/**
	 * seed is in cores per megapixel per second for the whole machine; cost divides it by a
	 * million and by the processor count, and a seed of zero or less falls back to the default.
	 */
	public record Wish(long pixelsPerSecond, int height, double frameRate, double seed, CopyPace.Path path)
	{
		/**
		 * A pixel rate of -1 makes known() false, so admit judges it as a 1080 picture; with no
		 * seed, cost falls back to the measured cost or the default seed.
		 */
		public static final Wish UNKNOWN = new Wish(-1, 0, FRAME_RATE);

		public Wish(long pixelsPerSecond, int height, double frameRate)
		{
			this(pixelsPerSecond, height, frameRate, 0.0, CopyPace.Path.PROCESSOR);
		}

		/**
		 * FULL returns the wish's own rate, and a smaller step is capped at that rate.
		 */
		long pixelsAt(int step)
		{
			return perSecond(step, pixelsPerSecond, frameRate);
		}

		public boolean known()
		{
			return pixelsPerSecond > 0;
		}
	}

	/** One copy's picture as of this tick, with what it wants and how its frames keep pace. */
	public record Copy(
		Object key,
		int run,
		long pixelsPerSecond,
		int height,
		long wantedPixelsPerSecond,
		int wantedHeight,
		boolean adjustable,
		long admittedNanos,
		CopyPace.Reading frames
	)
	{
		public boolean heldBack()
		{
			return frames.heldBack();
		}

		public boolean behind()
		{
			return frames.behind();
		}

		public long aheadMillis()
		{
			return frames.aheadMillis();
		}

		public CopyPace.Path path()
		{
			return frames.path();
		}

		/**
		 * A fixed copy answers FULL, which largestShrinkable rejects with its greater-than-FULL
		 * test, so only adjustable copies are ever shrunk.
		 */
		int shrinkTo()
		{
			return adjustable ? PictureSize.stepBelow(height) : FULL;
		}

		/**
		 * -1 marks a copy that cannot grow, and growable skips it.
		 */
		int growTo()
		{
			return adjustable ? PictureSize.stepAbove(height, wantedHeight) : PictureSize.NO_STEP_UP;
		}

		/**
		 * Uses the wanted rate, because growth aims at the wanted size; the frame rate comes from
		 * the copy's pace reading.
		 */
		long pixelsAt(int step)
		{
			return perSecond(step, wantedPixelsPerSecond, frames.filmRate());
		}

		/** The height to resize toward: the wanted height once full size is reached. */
		int reachedBy(int step)
		{
			return step == FULL ? wantedHeight : step;
		}
	}

	public static final double BUSY = 0.80;           // admitting work here leaves no headroom
	public static final double SATURATED = 0.97;      // past this a reading no longer shows the cost
	// How many ticks of shared trouble before a path is acted on.
	public static final int BEHIND_READINGS = 2;
	// How many readings are averaged into the level.
	public static final int LEVEL_READINGS = 3;
	// A change settles no sooner than the first and no later than the second.
	public static final long SETTLE_NANOS = 3_000_000_000L;
	public static final long LONGEST_SETTLE_NANOS = 10_000_000_000L;
	// A copy whose lead grows faster than this is still filling up after a change.
	public static final long FILLING_MILLIS_PER_SECOND = 500;
	// Growth must stay this far below the busy line.
	public static final double GROW_MARGIN = 0.05;
	/**
	 * Growth needs room found on every decide call for this long without a break.
	 */
	public static final long ROOM_LASTS_NANOS = 30_000_000_000L;
	/**
	 * A shrunk copy is skipped for growth this long, and forgetOldChanges drops its record
	 * afterwards.
	 */
	public static final long GROW_AFTER_SHRINK_NANOS = 60_000_000_000L;
	/**
	 * After a hold-out, admit refuses with RESTING and status reports resting for this long.
	 */
	public static final long REST_AFTER_HOLD_OUT_NANOS = 60_000_000_000L;
	/**
	 * For this long after a refusal, growth is held back, and a NO_ROOM refusal may shrink a copy
	 * to make room.
	 */
	public static final long WAITING_NANOS = 2_500_000_000L;
	// How long a measured cost is kept.
	public static final long COST_KEPT_NANOS = 600_000_000_000L;
	/**
	 * A reading older than this is not fresh: admission then skips its level test and growth skips
	 * its cost test.
	 */
	public static final long STALE_NANOS = 5_000_000_000L;
	// Seed costs, in cores per megapixel per second, until a change has been measured.
	public static final double SEED_CORES_PER_MEGAPIXEL = 0.025;
	public static final double RESIZE_SEED_CORES_PER_MEGAPIXEL = 0.010;
	// Smaller changes in pixels are not learned from.
	public static final long LEAST_MEASURED_PIXELS = 1_000_000;
	// Below this processor use, a copy on the processor path that falls behind is its own problem.
	public static final double SHARED_FROM = 0.60;
	// A shrink this soon after growing marks the growth as failed.
	public static final long GROWTH_TRIAL_NANOS = 180_000_000_000L;
	public static final long FAILED_GROWTH_KEPT_NANOS = COST_KEPT_NANOS;
	/**
	 * Height 0 stands for full size, meaning the wanted size of a copy or wish.
	 */
	public static final int FULL = 0;
	/**
	 * The default used when a wish or copy reports no frame rate.
	 */
	public static final double FRAME_RATE = 30.0;

	private final int processors;
	private final double seedPerPixel;
	private final double resizeSeedPerPixel;
	/**
	 * Per path, {time, cost per pixel} pairs learned from settled admissions and hold-outs;
	 * measured drops stale entries whenever it reads them.
	 */
	private final Map<CopyPace.Path, ArrayDeque<double[]>> admitCosts = new EnumMap<>(CopyPace.Path.class);
	/**
	 * The same kind of pairs, learned from settled shrinks and growths.
	 */
	private final Map<CopyPace.Path, ArrayDeque<double[]>> resizeCosts = new EnumMap<>(CopyPace.Path.class);
	/**
	 * Consecutive ticks each path has had a copy in shared trouble; decide acts at two, and any
	 * change resets every path to zero.
	 */
	private final Map<CopyPace.Path, Integer> pressed = new EnumMap<>(CopyPace.Path.class);
	/**
	 * Up to three measured load fractions; cleared on each change, on settlement and on an
	 * unmeasured reading, so the average covers only time since then.
	 */
	private final ArrayDeque<Double> level = new ArrayDeque<>();
	// Copies shrunk lately, by when.
	private final Map<Object, Long> shrunk = new HashMap<>();
	// Copies grown lately: the height reached and when.
	private final Map<Object, long[]> grown = new HashMap<>();
	// Growth that was undone soon after: the height it reached and when it was undone.
	private final Map<Object, long[]> failedGrowth = new HashMap<>();

	/**
	 * The snapshot from the last tick; admit, outside and arbitrates all look copies up here.
	 */
	private List<Copy> copies = List.of();
	/**
	 * Per copy key, {run, ahead millis, nanos} from the last tick, from which filling computes how
	 * fast each lead grows.
	 */
	private Map<Object, long[]> aheads = Map.of();
	private ProcessorLoad.Reading reading = ProcessorLoad.Reading.NONE;
	private long readNanos;
	private boolean everRead;
	/**
	 * room stays true while growable keeps finding a candidate on consecutive decide calls;
	 * roomSinceNanos marks when that began.
	 */
	private boolean room;
	private long roomSinceNanos;
	/**
	 * The latest change; its settled and measured flags drive settling and learn.
	 */
	private Pending pending;
	private boolean heldOutBefore;
	private long heldOutNanos;
	/**
	 * Set by every refusal and cleared by an admission or once the wait has passed; waitingFor
	 * keeps the refused wish so decide can make room for it.
	 */
	private boolean waiting;
	private boolean waitingForRoom;
	private long waitingNanos;
	private Wish waitingFor = Wish.UNKNOWN;

	/**
	 * A count below one is taken as one, so no division uses zero; e.g. 0.025 over 8 processors
	 * gives 0.025 / 1e6 / 8 = 3.125e-9 per pixel per second.
	 */
	public PicturePressure(int availableProcessors)
	{
		this.processors = Math.max(1, availableProcessors);
		this.seedPerPixel = SEED_CORES_PER_MEGAPIXEL / 1_000_000.0 / processors;
		this.resizeSeedPerPixel = RESIZE_SEED_CORES_PER_MEGAPIXEL / 1_000_000.0 / processors;
		// Every path gets empty cost queues and a zero count, so later lookups never return null.
		for (CopyPace.Path path : CopyPace.Path.values())
		{
			admitCosts.put(path, new ArrayDeque<>());
			resizeCosts.put(path, new ArrayDeque<>());
			pressed.put(path, 0);
		}
	}

	/**
	 * Looks at the processing and answers by adjusting one screen when there is trouble, doing nothing while a
	 * previous decision is still being measured, and growing when there is room to spare.
	 */
	public synchronized Decision tick(long nanos, ProcessorLoad.Reading cores, List<Copy> copies)
	{
		// Copied so that later changes to the caller's list cannot alter the snapshot the other
		// methods read.
		this.copies = List.copyOf(copies);
		// Compare each copy's lead with the last tick before anything else changes.
		boolean filling = filling(nanos);
		// Expired shrink, growth and failed-growth records are dropped before growable reads them.
		forgetOldChanges(nanos);
		// While the last change settles, nothing is learned or decided.
		boolean settling = settling(nanos, filling);
		// The reading is stored even while settling, so admit and fresh see the latest one.
		reading = cores;
		if (cores.measured())
		{
			readNanos = nanos;
			everRead = true;
		}
		else
		{
			// Without a measurement the averaged level starts over.
			everRead = false;
			level.clear();
		}
		if (settling)
		{
			// Trouble seen while settling is not counted, so a path needs two ticks after settling
			// before decide acts on it.
			unpress();
			room = false;
			return Decision.NONE;
		}
		if (cores.measured())
		{
			addLevel(cores.used());
			// Settling cleared the level on the tick it ended, so learning waits for three new
			// readings, i.e. three ticks later.
			learn(nanos, LEVEL_READINGS);
		}
		// Count the consecutive ticks in which each path has a copy in shared trouble.
		for (CopyPace.Path path : CopyPace.Path.values())
		{
			// One tick without shared trouble on a path resets its count to zero.
			pressed.put(path, sharedTrouble(nanos, path) != null ? pressed.get(path) + 1 : 0);
		}
		Decision decision = decide(nanos);
		if (decision.change() != Change.NONE)
		{
			// The changed copy's path and run are recorded so that settling can tell when the copy
			// has restarted.
			Copy changed = find(decision.key());
			begin(decision.change(), decision.key(), changed == null ? null : changed.path(),
				changed == null ? 0 : changed.run(), nanos, decision.height());
		}
		return decision;
	}

	/** Whether a new copy may be added now, and at which size. */
	public synchronized PictureAdmission.Answer admit(long nanos, int taken, Wish wish, PictureAdmission.Room room)
	{
		if (taken == 0)
		{
			// Nothing taken yet: admit at full size unless a fresh busy reading says to wait.
			if (fresh(nanos) && reading.busy() && !room.everyCopyHeldBack())
			{
				return refused(nanos, wish, PictureAdmission.Kind.CATCHING_UP, reading);
			}
			if (fresh(nanos) && reading.busy() && pending != null && !pending.settled)
			{
				return refused(nanos, wish, PictureAdmission.Kind.SETTLING, null);
			}
			// Full size with no reading attached; this still begins an ADMIT change that must
			// settle.
			return admitted(nanos, FULL, null, wish.path());
		}
		// An unknown wish is judged as a 1080 picture at the default frame rate.
		Wish asked = wish.known() ? wish : new Wish(perSecond(1080, Long.MAX_VALUE, FRAME_RATE), 1080, FRAME_RATE, 0.0, wish.path());
		// Settling is checked first, so only one admission at a time is being measured.
		if (pending != null && !pending.settled)
		{
			return refused(nanos, asked, PictureAdmission.Kind.SETTLING, null);
		}
		// After holding a copy out, rest before admitting more.
		if (heldOutBefore && nanos - heldOutNanos < REST_AFTER_HOLD_OUT_NANOS)
		{
			return refused(nanos, asked, PictureAdmission.Kind.RESTING, reading);
		}
		// room here is the parameter, which hides the field; this refuses while it reports a copy
		// that is not held back.
		if (!room.copiesHeldBack())
		{
			return refused(nanos, asked, PictureAdmission.Kind.COPY_BEHIND, null);
		}
		// No fresh reading: admit at full size without one.
		if (!fresh(nanos))
		{
			return admitted(nanos, FULL, ProcessorLoad.Reading.NONE, asked.path());
		}
		// No level measured since the last change.
		if (level.isEmpty())
		{
			return refused(nanos, asked, PictureAdmission.Kind.SETTLING, null);
		}
		double now = level();
		// Try full size first, then each smaller size, against the admit cost.
		if (!reading.busy() && pressed.get(asked.path()) <= 0 && !(now >= BUSY))
		{
			double cost = cost(admitCosts.get(asked.path()), nanos, asked);
			for (int size : sizesFor(asked))
			{
				// E.g. a level of 0.70, a cost of 3e-9 and 40 million pixels per second at full
				// size give 0.82, which is not below BUSY; a step of 20 million gives 0.76 and is
				// admitted.
				if (now + cost * asked.pixelsAt(size) < BUSY)
				{
					return admitted(nanos, size, reading, asked.path());
				}
			}
			// No size fits below the busy line.
			return refused(nanos, asked, PictureAdmission.Kind.NO_ROOM, reading);
		}
		return refused(nanos, asked, PictureAdmission.Kind.BUSY, reading);
	}

	/**
	 * Every refusal records the wish and its time; a NO_ROOM refusal also lets decide shrink a
	 * copy on the wish's path.
	 */
	private PictureAdmission.Answer refused(long nanos, Wish wish, PictureAdmission.Kind kind, ProcessorLoad.Reading because)
	{
		waitingNanos = nanos;
		waitingFor = wish;
		waitingForRoom = kind == PictureAdmission.Kind.NO_ROOM;
		waiting = true;
		return new PictureAdmission.Answer(kind, because);
	}

	/** A copy changed from outside: treated as a change that has to settle. */
	public synchronized void outside(long nanos, Object key, int run)
	{
		Copy copy = find(key);
		begin(Change.OUTSIDE, key, copy == null ? null : copy.path(), run, nanos, FULL);
	}

	public record Status(Change last, boolean settling, boolean resting) {}

	/** The last change, and whether it is still settling or resting after a hold-out. */
	public synchronized Status status(long nowNanos)
	{
		boolean settles = pending != null && !pending.settled;
		boolean rests = heldOutBefore && nowNanos - heldOutNanos < REST_AFTER_HOLD_OUT_NANOS;
		return new Status(pending == null ? Change.NONE : pending.change, settles, rests);
	}

	/**
	 * True only for a copy in the snapshot that shares its path and, on the processor path, is not
	 * judged idle by a fresh reading below SHARED_FROM.
	 */
	public synchronized boolean arbitrates(long nowNanos, Object key)
	{
		Copy copy = find(key);
		return copy != null && !ownProblem(copy, nowNanos);
	}

	/**
	 * Answers for the processor path only, giving the largest kept measurement or the default
	 * seed, because Wish.UNKNOWN has no seed.
	 */
	public synchronized double admitCost(long nowNanos)
	{
		return cost(admitCosts.get(CopyPace.Path.PROCESSOR), nowNanos, Wish.UNKNOWN);
	}

	public synchronized double resizeCost(long nowNanos)
	{
		return resizeCostAt(nowNanos, CopyPace.Path.PROCESSOR);
	}

	public double seedCost()
	{
		return seedPerPixel;
	}

	public double resizeSeedCost()
	{
		return resizeSeedPerPixel;
	}

	/**
	 * Begins an ADMIT with no key; settlement later identifies the new copy as the one whose key
	 * is not in keysBefore.
	 */
	private PictureAdmission.Answer admitted(long nanos, int size, ProcessorLoad.Reading because, CopyPace.Path path)
	{
		waiting = false;
		begin(Change.ADMIT, null, path, 0, nanos, size);
		return new PictureAdmission.Answer(PictureAdmission.Kind.ADMITTED, because, size);
	}

	private Decision decide(long nanos)
	{
		// A path in shared trouble for enough ticks shrinks its largest copy, or else holds out
		// its newest one.
		for (CopyPace.Path path : CopyPace.Path.values())
		{
			// A path acts only after at least two consecutive ticks of trouble.
			if (pressed.get(path) < BEHIND_READINGS || sharedTrouble(nanos, path) == null)
			{
				continue;
			}
			// Paths are tried in enum order and the first one with a candidate wins, so each tick
			// makes at most one decision.
			Copy largest = largestShrinkable(path);
			if (largest != null)
			{
				return new Decision(Change.SHRINK, largest.key(), largest.shrinkTo(), reading);
			}
			// Hold-out is the fallback when nothing on the path can shrink; only adjustable copies
			// qualify.
			Copy recent = mostRecentlyAdmitted(path);
			if (recent != null)
			{
				return new Decision(Change.HOLD_OUT, recent.key(), FULL, reading);
			}
		}
		// While a refused admission is still waiting, nothing grows.
		if (waiting && nanos - waitingNanos <= WAITING_NANOS)
		{
			room = false;
			CopyPace.Path path = waitingFor.path();
			// Only a NO_ROOM refusal on a path without counted trouble leads to making room; other
			// refusals simply wait.
			if (!waitingForRoom || pressed.get(path) > 0)
			{
				return Decision.NONE;
			}
			double cost = cost(admitCosts.get(path), nanos, waitingFor);
			// smallest() is the last entry of PictureSize.STEPS.
			if (level() + cost * waitingFor.pixelsAt(smallest()) < BUSY)
			{
				return Decision.NONE;                          // the smallest picture already fits
			}
			// Make room for the waiting admission by shrinking the largest copy on its path.
			Copy largest = largestShrinkable(path);
			return largest == null ? Decision.NONE : new Decision(Change.SHRINK, largest.key(), largest.shrinkTo(), reading);
		}
		// The wait is over, so growth may be considered again.
		waiting = false;
		// The first pass ignores recent shrinks, so room keeps counting while a shrunk copy waits;
		// the second pass, once room has lasted, applies them.
		Copy eligible = growable(nanos, false);
		if (eligible == null)
		{
			room = false;
			return Decision.NONE;
		}
		// Grow only once room has lasted.
		if (!room)
		{
			room = true;
			roomSinceNanos = nanos;
		}
		// E.g. room first found at 100 s allows growth no earlier than the tick at 130 s.
		if (nanos - roomSinceNanos < ROOM_LASTS_NANOS)
		{
			return Decision.NONE;
		}
		eligible = growable(nanos, true);
		return eligible == null
			? Decision.NONE
			: new Decision(Change.GROW, eligible.key(), eligible.growTo(), reading);
	}

	/** The slowest copy on the path that is behind for reasons it shares with the others there. */
	private Copy sharedTrouble(long nanos, CopyPace.Path path)
	{
		Copy worst = null;
		for (Copy copy : copies)
		{
			if (copy.path() != path || !copy.behind() || ownProblem(copy, nanos))
			{
				continue;
			}
			// The lowest pace speed wins; on a tie the copy earlier in the list is kept.
			if (worst == null || copy.frames().speed() < worst.frames().speed())
			{
				worst = copy;
			}
		}
		return worst;
	}

	/**
	 * Whether a falling-behind copy's problem is its own business: alone on its path there is
	 * nobody to compare it with, and on the processor path the processors are mostly idle.
	 */
	private boolean ownProblem(Copy copy, long nanos)
	{
		// The count includes the copy itself, so two means one other copy; on other paths sharing
		// alone makes the trouble shared.
		int sharing = 0;
		for (Copy other : copies)
		{
			if (other.path() == copy.path())
			{
				sharing++;
			}
		}
		if (sharing < 2)
		{
			return true;
		}
		// Only a fresh reading may count the processors as idle.
		return copy.path() == CopyPace.Path.PROCESSOR
			&& fresh(nanos)
			&& reading.used() < SHARED_FROM;
	}

	/** Whether every copy on the path is being held back by its pace. */
	private boolean everyCopyKeepsAhead(CopyPace.Path path)
	{
		// With no copy on the path, this returns true.
		for (Copy copy : copies)
		{
			if (copy.path() == path && !copy.heldBack())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The copy furthest below what it wants that may grow now. With eligibleOnly, copies shrunk
	 * lately are skipped.
	 */
	private Copy growable(long nanos, boolean eligibleOnly)
	{
		Copy best = null;
		// Starting at 1.0 means only a copy below its wanted rate is picked; e.g. wanted 60
		// million at 30 million gives 2.0, which beats a ratio of 1.5.
		double bestRatio = 1.0;
		for (Copy copy : copies)
		{
			// Copies with no pixel rate are skipped, which also keeps the ratio from dividing by
			// zero.
			if (copy.growTo() == PictureSize.NO_STEP_UP || copy.pixelsPerSecond() <= 0)
			{
				continue;
			}
			Long shrank = shrunk.get(copy.key());
			if (eligibleOnly && shrank != null && nanos - shrank < GROW_AFTER_SHRINK_NANOS)
			{
				continue;
			}
			double ratio = (double) copy.wantedPixelsPerSecond() / copy.pixelsPerSecond();
			// The ratio test runs before the costlier fit checks; on a tie the first copy is kept.
			if (ratio <= bestRatio)
			{
				continue;
			}
			// No growth on a path that is in trouble.
			if (pressed.get(copy.path()) > 0)
			{
				continue;
			}
			if (!growthFits(copy, nanos))
			{
				continue;
			}
			if (!everyCopyKeepsAhead(copy.path()))
			{
				continue;
			}
			best = copy;
			bestRatio = ratio;
		}
		return best;
	}

	/**
	 * Whether this growth may be tried: not to a size that failed lately, and with a fresh
	 * reading only while the resize cost keeps the level below the busy line with a margin.
	 */
	private boolean growthFits(Copy copy, long nanos)
	{
		// failed holds {height, nanos}; growth reaching at least that height is refused, while a
		// smaller step may still be tried.
		long[] failed = failedGrowth.get(copy.key());
		if (failed != null
			&& nanos - failed[1] < FAILED_GROWTH_KEPT_NANOS
			&& copy.reachedBy(copy.growTo()) >= failed[0])
		{
			return false;
		}
		// No reading to measure against.
		if (!fresh(nanos))
		{
			return true;
		}
		// Only the added pixels are costed, never a negative amount; e.g. level 0.60, cost 2e-9
		// and 50 million more pixels give 0.70, which is below 0.75 and fits.
		long more = Math.max(0, copy.pixelsAt(copy.growTo()) - copy.pixelsPerSecond());
		return level() + resizeCostAt(nanos, copy.path()) * more < BUSY - GROW_MARGIN;
	}

	private Copy largestShrinkable(CopyPace.Path path)
	{
		Copy largest = null;
		for (Copy copy : copies)
		{
			if (copy.shrinkTo() > FULL && (path == null || copy.path() == path))
			{
				// The highest pixel rate wins; ties go to the later-admitted copy, compared by
				// difference so that wrapping nanosecond counts still order correctly. A null path
				// matches every path.
				if (largest == null
					|| copy.pixelsPerSecond() > largest.pixelsPerSecond()
					|| (copy.pixelsPerSecond() == largest.pixelsPerSecond()
					&& copy.admittedNanos() - largest.admittedNanos() > 0))
				{
					largest = copy;
				}
			}
		}
		return largest;
	}

	private Copy mostRecentlyAdmitted(CopyPace.Path path)
	{
		Copy recent = null;
		for (Copy copy : copies)
		{
			// Only adjustable copies can be held out, and the latest admittedNanos wins.
			if (copy.adjustable() && copy.path() == path
				&& (recent == null || copy.admittedNanos() - recent.admittedNanos() > 0))
			{
				recent = copy;
			}
		}
		return recent;
	}

	private static int smallest()
	{
		return PictureSize.STEPS[PictureSize.STEPS.length - 1];
	}

	/** The sizes to consider for a wish: full size first, then every step clearly below its height. */
	private static int[] sizesFor(Wish wish)
	{
		// Sized for FULL plus every step, then trimmed to the count actually used; e.g. a 1080
		// wish keeps only steps below 972.
		int[] sizes = new int[PictureSize.STEPS.length + 1];
		int count = 0;
		sizes[count++] = FULL;
		for (int size : PictureSize.STEPS)
		{
			if (size < wish.height() * PictureSize.MOST_OF_A_STEP) // only steps clearly smaller than the wish
			{
				sizes[count++] = size;
			}
		}
		int[] fitted = new int[count];
		System.arraycopy(sizes, 0, fitted, 0, count);
		return fitted;
	}

	private void begin(Change change, Object key, CopyPace.Path path, int run, long nanos, int height)
	{
		// Measure the previous change before a new one replaces it.
		learn(nanos, 2);
		if (change == Change.HOLD_OUT)
		{
			heldOutBefore = true;
			heldOutNanos = nanos;
		}
		// loadBefore is NaN when no level was averaged since the last change, which makes learn
		// skip this change.
		pending = new Pending(change, key, path, run, nanos,
			level.isEmpty() ? Double.NaN : level(), totalPixels(), keys());
		if (change == Change.GROW)
		{
			Copy copy = find(key);
			if (copy != null)
			{
				// Remember the height grown to, so that a quick shrink can mark it as failed.
				grown.put(key, new long[] {copy.reachedBy(height), nanos});
			}
		}
		if (change == Change.SHRINK || change == Change.OUTSIDE)
		{
			// The growth record is removed either way, so each growth is judged only once.
			long[] last = grown.remove(key);
			if (last != null && nanos - last[1] < GROWTH_TRIAL_NANOS)
			{
				// Shrunk soon after growing: that growth failed.
				failedGrowth.put(key, new long[] {last[0], nanos});
			}
			// Keep the copy from growing again for a while.
			shrunk.put(key, nanos);
		}
		// Clearing the level means the next average covers only readings taken after this change.
		level.clear();
		unpress();
		room = false;
	}

	/** Resets every path's trouble count. */
	private void unpress()
	{
		for (CopyPace.Path path : CopyPace.Path.values())
		{
			pressed.put(path, 0);
		}
	}

	private boolean settling(long nowNanos, boolean filling)
	{
		if (pending == null || pending.settled)
		{
			return false;
		}
		// E.g. a change at 10 s settles no earlier than 13 s, and at the latest on the first tick
		// at or after 20 s.
		long since = nowNanos - pending.atNanos;
		// Never before the shortest settling time.
		if (since < SETTLE_NANOS)
		{
			return true;
		}
		// Settled once the leads stopped filling and the changed copy has settled, or after the
		// longest settling time; the tick that settles it still decides nothing.
		if (since >= LONGEST_SETTLE_NANOS || (!filling && changedCopySettled(pending)))
		{
			// The settling tick still returns true and clears the level, so learning uses only
			// readings from later ticks.
			pending.settled = true;
			level.clear();
			return true;
		}
		return true;
	}

	/** Whether the copy a change was made to has settled, judged by its run and pace. */
	private boolean changedCopySettled(Pending change)
	{
		switch (change.change)
		{
			case ADMIT -> {
				// The admitted copy is the one that was not there before.
				for (Copy copy : copies)
				{
					// The first key not present before the change is taken as the admitted copy.
					if (!change.keysBefore.contains(copy.key()))
					{
						return copy.heldBack();
					}
				}
				return false;
			}
			case HOLD_OUT -> {
				Copy copy = find(change.key);
				// A held-out copy has settled once it is gone or its run has changed.
				return copy == null || copy.run() != change.run;
			}
			default -> {
				Copy copy = find(change.key);
				// Other changes need the copy to be gone, or to have restarted in a new run and be
				// held back by its pace.
				return copy == null || (copy.run() != change.run && copy.heldBack());
			}
		}
	}

	/**
	 * Whether any copy is new, or its lead grew faster than FILLING_MILLIS_PER_SECOND since the
	 * last tick.
	 */
	private boolean filling(long nowNanos)
	{
		boolean filling = false;
		Map<Object, long[]> seen = new HashMap<>();
		for (Copy copy : copies)
		{
			long[] before = aheads.get(copy.key());
			long elapsed = before == null ? 0 : nowNanos - before[2];
			// A copy not seen last tick, in another run, counts as filling.
			boolean different = before == null || before[0] != copy.run();
			if (different || elapsed <= 0)
			{
				filling = true;
			}
			else if ((copy.aheadMillis() - before[1]) * 1_000_000_000.0 / elapsed > FILLING_MILLIS_PER_SECOND)
			{
				filling = true;
			}
			seen.put(copy.key(), new long[] {copy.run(), copy.aheadMillis(), nowNanos});
		}
		// Copies absent this tick are dropped, so a copy that returns later counts as new.
		aheads = seen;
		return filling;
	}

	/**
	 * Learns the per-pixel cost of the settled change from the level before and after it, when
	 * only that change moved the copies.
	 */
	private void learn(long nowNanos, int readings)
	{
		Pending change = pending;
		// Each change is measured at most once; tick asks for three readings, while begin accepts
		// two so a change about to be replaced can still be learned from.
		if (change == null || !change.settled || change.measured || level.size() < readings)
		{
			return;
		}
		change.measured = true;
		double after = level();
		if (Double.isNaN(change.loadBefore) || after >= SATURATED || change.loadBefore >= SATURATED)
		{
			return; // a reading at the ceiling does not show the cost
		}
		Set<Object> keysAfter = keys();
		boolean consistent = switch (change.change)
		{
			case ADMIT -> keysAfter.containsAll(change.keysBefore)
				&& keysAfter.size() == change.keysBefore.size() + 1;
			case SHRINK, GROW -> keysAfter.equals(change.keysBefore);
			// A held-out copy must be gone and nothing else changed.
			case HOLD_OUT -> !keysAfter.contains(change.key)
				&& change.keysBefore.containsAll(keysAfter)
				&& keysAfter.size() == change.keysBefore.size() - 1;
			default -> false;
		};
		// Some other change to the copies overlapped it.
		if (!consistent)
		{
			return;
		}
		// Shrinks and hold-outs give negative pixels and normally a negative load change, so the
		// ratio stays positive.
		long pixels = totalPixels() - change.pixelsBefore;
		// Small changes in pixels give unreliable costs.
		if (Math.abs(pixels) < LEAST_MEASURED_PIXELS)
		{
			return;
		}
		// E.g. a level of 0.50 before and 0.62 after, with 40 million added pixels, gives 3e-9 per
		// pixel.
		double perPixel = (after - change.loadBefore) / pixels;
		if (!(perPixel > 0) || change.path == null)
		{
			return;
		}
		// Bounded around the seed.
		perPixel = Math.max(seedPerPixel / 50.0, Math.min(seedPerPixel * 8.0, perPixel));
		// Admissions and hold-outs add or remove whole copies, so they feed the admit costs.
		Map<CopyPace.Path, ArrayDeque<double[]>> costs = change.change == Change.ADMIT || change.change == Change.HOLD_OUT
			? admitCosts : resizeCosts;
		costs.get(change.path).addLast(new double[] {nowNanos, perPixel});
	}

	private double cost(ArrayDeque<double[]> costs, long nowNanos, Wish wish)
	{
		double most = measured(costs, nowNanos);
		// A measured cost always takes precedence over any seed.
		if (most > 0)
		{
			return most;
		}
		// No measurement yet: the wish's own seed, spread over the processors, or the default seed.
		return wish.seed() > 0 ? wish.seed() / 1_000_000.0 / processors : seedPerPixel;
	}

	private double resizeCostAt(long nowNanos, CopyPace.Path path)
	{
		double most = measured(resizeCosts.get(path), nowNanos);
		// Without a resize measurement, the resize seed is used unless the admit cost is lower.
		return most > 0 ? most : Math.min(resizeSeedPerPixel,
			cost(admitCosts.get(path), nowNanos, Wish.UNKNOWN));
	}

	/** The most expensive recent measurement, dropping those older than COST_KEPT_NANOS. */
	private static double measured(ArrayDeque<double[]> costs, long nowNanos)
	{
		Iterator<double[]> it = costs.iterator();
		// -1 is returned when nothing is kept, which callers read as no measurement.
		double most = -1;
		while (it.hasNext())
		{
			double[] measured = it.next();
			if (nowNanos - (long) measured[0] > COST_KEPT_NANOS)
			{
				it.remove();
			}
			else
			{
				most = Math.max(most, measured[1]);
			}
		}
		return most;
	}

	private boolean fresh(long nowNanos)
	{
		// everRead is cleared by any unmeasured tick, so readings stay stale until the next
		// measured one.
		return everRead && reading.measured() && nowNanos - readNanos <= STALE_NANOS;
	}

	/** Keeps the last three readings. */
	private void addLevel(double used)
	{
		level.addLast(used);
		while (level.size() > LEVEL_READINGS)
		{
			level.removeFirst();
		}
	}

	/** The average of the kept readings, or the current reading when none are kept. */
	private double level()
	{
		if (level.isEmpty())
		{
			// Otherwise zero, so the waiting test in decide may measure against no load.
			return reading.measured() ? reading.used() : 0.0;
		}
		double sum = 0;
		for (double used : level)
		{
			sum += used;
		}
		return sum / level.size();
	}

	private void forgetOldChanges(long nowNanos)
	{
		// The thresholds match the checks in growable, begin and growthFits, so expired entries
		// are removed, not merely ignored.
		shrunk.values().removeIf(at -> nowNanos - at >= GROW_AFTER_SHRINK_NANOS);
		grown.values().removeIf(at -> nowNanos - at[1] >= GROWTH_TRIAL_NANOS);
		failedGrowth.values().removeIf(at -> nowNanos - at[1] >= FAILED_GROWTH_KEPT_NANOS);
	}

	private Copy find(Object key)
	{
		for (Copy copy : copies)
		{
			// Keys are compared by identity, so the same key object must identify a copy on every
			// tick.
			if (copy.key() == key)
			{
				return copy;
			}
		}
		return null;
	}

	private long totalPixels()
	{
		// The pixel side of learn's before-and-after difference.
		long total = 0;
		for (Copy copy : copies)
		{
			total += copy.pixelsPerSecond();
		}
		return total;
	}

	private Set<Object> keys()
	{
		Set<Object> keys = new HashSet<>();
		for (Copy copy : copies)
		{
			keys.add(copy.key());
		}
		return keys;
	}

	static long perSecond(int height, long wantedPixelsPerSecond, double frameRate)
	{
		// Height at or below FULL returns the wanted rate unchanged; otherwise PictureSize's
		// per-frame pixels times the frame rate, capped at the wanted rate.
		if (height <= FULL)
		{
			return wantedPixelsPerSecond;
		}
		// An unknown frame rate falls back to the default.
		double rate = frameRate > 0 ? frameRate : FRAME_RATE;
		return Math.min(wantedPixelsPerSecond, Math.round(PictureSize.pixelsAt(height, Long.MAX_VALUE) * rate));
	}

	/**
	 * The moment a change was made: the level and pixels it is measured against, and which
	 * copies were there before it.
	 */
	private static final class Pending
	{
		final Change change;
		final Object key;
		final CopyPace.Path path;
		final int run;
		final long atNanos;
		final double loadBefore;
		final long pixelsBefore;
		final Set<Object> keysBefore;
		/**
		 * settled is set once by settling and measured once by learn, so no change is learned from
		 * twice.
		 */
		boolean settled;
		boolean measured;

		Pending(Change change, Object key, CopyPace.Path path, int run, long atNanos, double loadBefore, long pixelsBefore, Set<Object> keysBefore)
		{
			this.change = change;
			this.key = key;
			this.path = path;
			this.run = run;
			this.atNanos = atNanos;
			this.loadBefore = loadBefore;
			this.pixelsBefore = pixelsBefore;
			this.keysBefore = keysBefore;
		}
	}
}
