/*
 * Keeps a diagnostic record of one pop-out window, written through the game's logger only when the
 * armaweave.popoutTrace system property is true; counting runs either way, and only log checks ON.
 * A size event opens a run that counts events by kind, logs the first few and the large jumps, and
 * lets frame add up costs; tick or closed ends the run with a one-line summary. Hit tests are
 * logged on change or on a new press, up to a fixed cap. Every instance method is synchronized, so
 * all state changes happen under the trace's lock.
 */
package dev.calbevel.armalib.ui.weave;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * The record of a tracing window: its events and, when a run of size changes dies
 * down ({@link #QUIET} of quiet), what the run cost. Only logged when {@link #ON}.
 */
final class PopoutTrace {
	/**
	 * Read once at class load; any value other than true, ignoring case, leaves tracing off.
	 */
	static final boolean ON = Boolean.parseBoolean(System.getProperty("armaweave.popoutTrace", "false"));
	private static final Logger LOG = LogUtils.getLogger();
	private static final String PREFIX = "Pop-out window: ";
	/** How long without a size event ends a run, in nanoseconds. */
	private static final long QUIET = 300_000_000L;
	/** A change of this many points between two events is logged as a jump. */
	private static final int JUMP = 64;
	/** The run's first events are logged; after that only the jumps, as many as {@link #JUMP_LINES}. */
	private static final int FIRST_LINES = 3;
	/**
	 * A run logs at most FIRST_LINES + JUMP_LINES, 3 + 20 = 23, event lines however long it lasts.
	 */
	private static final int JUMP_LINES = 20;
	/** The most hit test lines ever logged. */
	private static final int HIT_LINES = 300;

	/** The last sizes the run's events ended at. */
	private final ArrayDeque<String> lastSizes = new ArrayDeque<>();

	/**
	 * True from a run's first size event until finish.
	 */
	private boolean active;
	private long startNanos;
	private long lastEventNanos;
	/** The run's starting size, the previous event's size and the run's ending size. */
	private int startW, startH, lastW, lastH, endW, endH;
	/**
	 * Reset at the start of each run; events always equals the sum of the other four.
	 */
	private int events, resized, pixels, moved, other;
	private int printed;
	private int jumps;
	private int frames;
	/**
	 * finish prints these sums and maxima as milliseconds.
	 */
	private double layoutSum, layoutMax, drawSum, drawMax, swapSum, swapMax, totalSum, totalMax;
	/** How many hit test lines have been logged. */
	private int hitLines;
	/** The last hit test answer, logged again only when it changes. */
	private String lastHit = "";
	/** Whether the last hit test was in a press: a new press always earns its own line. */
	private boolean hitPressed;

	/** The main button came up without a release reaching the window. */
	synchronized void lostRelease(final float x, final float y) {
		log("the main button came up with no release reaching this window; the page's press ended at "
				+ Math.round(x) + "," + Math.round(y) + " CSS px");
	}

	/** The window's first size, with what drives it. */
	synchronized void opened(final String driver, final int w, final int h, final String state) {
		// Seeds the previous size so the first run's starting size and its jump checks measure
		// from the opened size.
		lastW = w;
		lastH = h;
		log("opened " + w + "x" + h + ", video driver " + driver + ", " + state);
	}

	/** One event of the window; size events are counted into the current run. */
	synchronized void event(final String what, final int a, final int b, final int w, final int h,
			final int framePixelW, final int framePixelH, final String frame, final boolean sized) {
		final long now = System.nanoTime();
		final String size = w + "x" + h + " points, " + framePixelW + "x" + framePixelH + " pixels, " + frame;
		// Other events are logged at once, never rate-limited, and leave the run alone.
		if (!sized) {
			log(what + ", " + size);
			return;
		}

		// Starting a run resets every counter; the starting size is the previous event's size,
		// from the last run or from opened.
		if (!active) {
			active = true;
			startNanos = now;
			startW = lastW;
			startH = lastH;
			frames = 0;
			jumps = 0;
			printed = 0;
			other = 0;
			moved = 0;
			pixels = 0;
			resized = 0;
			events = 0;
			totalMax = 0;
			totalSum = 0;
			swapMax = 0;
			swapSum = 0;
			drawMax = 0;
			drawSum = 0;
			layoutMax = 0;
			layoutSum = 0;
			lastSizes.clear();
		}

		lastEventNanos = now;
		events++;
		// Compared with the previous event's size before it is updated below: 800x600 to 800x680
		// differs by 80, at least 64, so it is a jump; 800x650 is not.
		final boolean jump = Math.abs(w - lastW) >= JUMP || Math.abs(h - lastH) >= JUMP;
		switch (what) {
			case "resized" -> resized++;
			case "pixel size changed" -> pixels++;
			case "moved" -> moved++;
			default -> other++;
		}

		// For moved, a and b are a position; for every other kind they are written as a size.
		final String line = what + (what.equals("moved") ? " to " + a + "," + b : " " + a + "x" + b) + ", now " + size;
		lastSizes.addLast(w + "x" + h);
		// Only the three newest sizes are kept for the summary.
		if (lastSizes.size() > 3) {
			lastSizes.removeFirst();
		}

		// The first three lines of a run are always logged, jumps or not; after them only jumps
		// are.
		if (printed < FIRST_LINES) {
			printed++;
			log(line);
		} else if (jump && jumps < JUMP_LINES) {
			jumps++;
			log(line + " (a jump of " + (w - lastW) + "," + (h - lastH) + ")");
		}

		// Updated after logging so a jump line reports the change from the previous event.
		lastW = w;
		lastH = h;
		endW = w;
		endH = h;
	}

	/** What a frame of the window cost, counted while a run is active. */
	synchronized void frame(final SurfacePopout.FrameCost cost) {
		// Frames outside a run are not counted at all.
		if (!active) {
			return;
		}

		frames++;
		layoutSum += cost.layout();
		layoutMax = Math.max(layoutMax, cost.layout());
		final double draw = cost.composite();
		drawSum += draw;
		drawMax = Math.max(drawMax, draw);
		swapSum += cost.show();
		swapMax = Math.max(swapMax, cost.show());
		totalSum += cost.total();
		totalMax = Math.max(totalMax, cost.total());
	}

	/** Ends the run once it has been quiet long enough. */
	synchronized void tick(final long now) {
		// A run ends only when tick is called: with the last size event at t, a tick at t + 0.2 s
		// keeps the run and one at t + 0.3 s ends it.
		if (!active || now - lastEventNanos < QUIET) {
			return;
		}

		finish();
	}

	/** The window is gone; an active run ends with it. */
	synchronized void closed() {
		if (active) {
			finish();
		}
	}

	private void finish() {
		active = false;
		// Measured from the first to the last size event, so the quiet tail that ended the run is
		// not counted.
		final double secs = (lastEventNanos - startNanos) / 1e9;
		// Averages divide by max(1, frames), so a run with no frames prints 0 rather than NaN.
		log(String.format(Locale.ROOT,
				"size changes done: %d events (resized %d, pixel size %d, moved %d, other %d) in %.2f s,"
						+ " %dx%d to %dx%d, %d frames drawn; layout %.1f ms in all, %.2f average, %.1f at most;"
						+ " compositing %.1f ms in all, %.2f average, %.1f at most;"
						+ " showing %.1f ms in all, %.1f at most;"
						+ " the whole frame %.2f average, %.1f at most; the last sizes %s",
				events, resized, pixels, moved, other, secs, startW, startH, endW, endH, frames,
				layoutSum, layoutSum / Math.max(1, frames), layoutMax,
				drawSum, drawSum / Math.max(1, frames), drawMax,
				swapSum, swapMax, totalSum / Math.max(1, frames), totalMax,
				String.join(", ", lastSizes)));
	}

	/** Something the mod asks of the window, with who asked. */
	synchronized void own(final String what, final String who) {
		log("we ask for " + what + " (from " + who + ")");
	}

	/** A hit test, logged when its answer changes or on a new press. */
	synchronized void hit(final int x, final int y, final String answer, final boolean pressed) {
		// Only the change from not pressed to pressed counts as a new press; holding the button
		// does not repeat lines.
		final boolean press = pressed && !hitPressed;
		hitPressed = pressed;
		if (!press && answer.equals(lastHit)) {
			return;
		}

		// Updated even once the cap is reached, so change detection stays right while the lines
		// are dropped.
		lastHit = answer;
		if (hitLines >= HIT_LINES) {
			return;
		}

		hitLines++;
		log("hit test at " + x + "," + y + (press ? " on a press" : "") + ": " + answer);
	}

	/** Up to three frames of the calling stack, after skipping {@code skip}. */
	static String caller(final int skip) {
		// The walked stream begins at caller itself, so skip 1 starts at its caller; class names
		// are cut after the last dot and frames are joined newest first.
		return StackWalker.getInstance().walk(frames -> frames.skip(skip).limit(3)
				.map(f -> f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1) + "." + f.getMethodName()
						+ ":" + f.getLineNumber())
				.collect(Collectors.joining(" <- ")));
	}

	private static void log(final String message) {
		if (ON) {
			LOG.info(PREFIX + message);
		}
	}
}
