/*
 * Holds one parsed cue as an immutable record: its timing, the settings resolved from its timing
 * line, an optional region and the raw payload. Parsing the payload waits until nodes() is called,
 * and the computed methods derive layout values from the stored fields, where NaN in line or
 * position means the setting was left unset.
 */
package dev.calbevel.armaweave.webvtt;

/**
 * One cue: its start/end times, layout settings, and an optional id. The payload is kept as raw
 * {@link #text}; {@link #nodes} parses it as WebVTT cue text.
 *
 * <p>{@link #computedLine} and friends resolve the positioning settings to concrete values,
 * filling in the defaults where a setting was left unset.
 */
public record Cue(String id, double start, double end, Vertical vertical, boolean snapToLines,
	double line, LineAlign lineAlign, double position, PositionAlign positionAlign, double size,
	Align align, Region region, String text) {

	public enum Vertical { HORIZONTAL, RL, LR }
	public enum LineAlign { START, CENTER, END }
	public enum PositionAlign { AUTO, LINE_LEFT, CENTER, LINE_RIGHT }
	public enum Align { START, CENTER, END, LEFT, RIGHT }

	/** The payload parsed as WebVTT: class spans, annotations, voices, ruby and timestamps. */
	public CueNode nodes() {
		// A fresh tree is parsed on every call, so a caller that walks the payload more than once
		// should keep the result.
		return CueText.parse(text);
	}

	/** {@code position} if the cue set one explicitly, else the default implied by {@code align}. */
	public double computedPosition() {
		// NaN marks an unset position; align LEFT then gives 0, RIGHT gives 100, and START, CENTER
		// or END all give 50.
		if (!Double.isNaN(position)) return position;
		return align == Align.LEFT ? 0 : align == Align.RIGHT ? 100 : 50;
	}

	/** The horizontal anchor of a box, resolving {@code auto} against the base direction. */
	public PositionAlign computedPositionAlign(boolean rtl) {
		if (positionAlign != PositionAlign.AUTO) return positionAlign;
		// The switch covers every Align constant, so adding a constant means adding a case here or
		// the code will not compile.
		return switch (align) {
			case START -> rtl ? PositionAlign.LINE_RIGHT : PositionAlign.LINE_LEFT;
			case CENTER -> PositionAlign.CENTER;
			case END -> rtl ? PositionAlign.LINE_LEFT : PositionAlign.LINE_RIGHT;
			case LEFT -> PositionAlign.LINE_LEFT;
			case RIGHT -> PositionAlign.LINE_RIGHT;
		};
	}

	/**
	 * The resolved {@code line}: the explicit value if one was set (a percentage outside 0..100
	 * becomes 100), else 100 for cues that don't snap to lines, else the slot one above
	 * {@code before}, counted from the bottom as a negative number.
	 */
	public double computedLine(int before) {
		if (!Double.isNaN(line) && !snapToLines && (line < 0 || line > 100)) return 100;
		if (!Double.isNaN(line)) return line;
		if (!snapToLines) return 100;
		// With before = 0 the first cue gets -1, the bottom line; before = 1 gives -2, the slot
		// above it.
		return -(before + 1);
	}

	/**
	 * The interval is half-open, so a cue from 1 to 2 is active at 1.0 but not at 2.0.
	 */
	public boolean activeAt(double seconds) {
		return start <= seconds && seconds < end;
	}
}
