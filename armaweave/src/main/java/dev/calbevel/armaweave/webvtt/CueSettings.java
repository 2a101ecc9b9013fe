/*
 * Collects the settings of a cue's timing line before they are copied into a Cue. Every field
 * starts at its default, and parse applies the name:value pairs in order, so a later pair can
 * overwrite an earlier one. The line and position helpers check a value in full before they write
 * any field. Looking up a region needs the document's regions passed in, and once all settings are
 * read the region may be dropped again.
 */
package dev.calbevel.armaweave.webvtt;

import java.util.List;

/**
 * The settings of a cue's timing line, each starting at its WebVTT default.
 */
final class CueSettings {
	Cue.Vertical vertical = Cue.Vertical.HORIZONTAL;
	boolean snap = true;        // line given as an integer is a snap-to-lines slot, a percentage is not
	double line = Double.NaN;   // NaN: not set
	double position = Double.NaN; // NaN: default to the align value
	double size = 100;
	Cue.LineAlign lineAlign = Cue.LineAlign.START;
	Cue.PositionAlign positionAlign = Cue.PositionAlign.AUTO;
	Cue.Align align = Cue.Align.CENTER;
	Region region;

	/** Applies each "name:value" setting; a value that doesn't parse leaves its setting unchanged. */
	void parse(String s, List<Region> regions) {
		// WebVtt.split supplies the individual settings, and each one is split at its first colon.
		for (String setting : WebVtt.split(s)) {
			// A later occurrence of a setting overrides an earlier one.
			int c = setting.indexOf(':');
			// Skips a setting with no colon, an empty name (colon first) or an empty value (colon
			// last), such as ':x' or 'line:'.
			if (c <= 0 || c == setting.length() - 1) continue;
			String n = setting.substring(0, c), v = setting.substring(c + 1);
			switch (n) {
				case "region" -> {
					// The region is reset first, so an unknown id clears a region chosen earlier;
					// if several regions share the id, the last one wins.
					region = null;
					for (Region r : regions) if (r.id().equals(v)) region = r;
				}
				case "vertical" -> {
					if (v.equals("rl")) vertical = Cue.Vertical.RL;
					else if (v.equals("lr")) vertical = Cue.Vertical.LR;
				}
				case "line" -> line(v);
				case "position" -> position(v);
				case "size" -> {
					// A value that WebVtt.percentage rejects comes back as NaN and leaves size as
					// it was.
					double x = WebVtt.percentage(v);
					if (!Double.isNaN(x)) size = x;
				}
				case "align" -> {
					switch (v) {
						case "start" -> align = Cue.Align.START;
						case "center" -> align = Cue.Align.CENTER;
						case "end" -> align = Cue.Align.END;
						case "left" -> align = Cue.Align.LEFT;
						case "right" -> align = Cue.Align.RIGHT;
						default -> { }
					}
				}
				// Unknown settings are ignored.
			}
		}
		// An explicit line, size or vertical setting drops the region.
		if (!Double.isNaN(line) || size != 100 || vertical != Cue.Vertical.HORIZONTAL) region = null;
	}

	private void line(String v) {
		int comma = v.indexOf(',');
		// For 'line:-2,end' this gives lineSpec '-2' and alignSpec 'end'; only the first comma
		// splits, so 'end,x' fails the align match.
		String lineSpec = comma < 0 ? v : v.substring(0, comma);
		String alignSpec = comma < 0 ? null : v.substring(comma + 1);
		// A percentage is exact; an integer counts snap-to-lines slots and the sign anchors it to
		// the top (positive) or the bottom (negative).
		boolean percent = lineSpec.endsWith("%");
		// '-2' takes the integer path and gives -2.0 with snap true, while '30%' gives 30.0 with
		// snap false.
		double lineNumber = percent ? WebVtt.percentage(lineSpec) : lineNumber(lineSpec);
		if (Double.isNaN(lineNumber)) return;

		// Without an explicit align the current lineAlign is kept, so 'line:5' after 'line:5,end'
		// still has END.
		Cue.LineAlign a = lineAlign;
		if (alignSpec != null) {
			a = switch (alignSpec) {
				case "start" -> Cue.LineAlign.START;
				case "center" -> Cue.LineAlign.CENTER;
				case "end" -> Cue.LineAlign.END;
				default -> null;
			};
			if (a == null) return; // a non-matching align invalidates the whole line
		}
		// Commit only once both halves validate, so a bad align doesn't leave a half-applied line.
		lineAlign = a;
		line = lineNumber;
		snap = !percent;
	}

	/** A WebVTT number: optional leading hyphen, a fraction needs digits on both sides of the point. */
	private static double lineNumber(String s) {
		// The loop only checks the pattern of characters and Double.parseDouble does the
		// conversion: '-1.5' gives -1.5, while '1.', '.5', '1-2' and '-' all return NaN.
		int digits = 0, dots = 0, n = s.length();
		for (int i = 0; i < n; i++) {
			char ch = s.charAt(i);
			if (WebVtt.digit(ch)) digits++;
			else if (ch == '-') { if (i != 0) return Double.NaN; }
			else if (ch == '.') {
				if (++dots > 1 || i == 0 || i == n - 1 ||
					!WebVtt.digit(s.charAt(i - 1)) || !WebVtt.digit(s.charAt(i + 1))) return Double.NaN;
			} else return Double.NaN;
		}
		if (digits == 0) return Double.NaN;
		try { return Double.parseDouble(s) + 0.0; } // + 0.0 turns -0 into 0
		catch (NumberFormatException e) { return Double.NaN; }
	}

	private void position(String v) {
		int comma = v.indexOf(',');
		String pos = comma < 0 ? v : v.substring(0, comma);
		String alignSpec = comma < 0 ? null : v.substring(comma + 1);
		// 'position:30%,line-right' sets position 30 and LINE_RIGHT; an align that does not match,
		// such as 'auto', rejects the whole setting and leaves both fields unchanged.
		double p = WebVtt.percentage(pos);
		if (Double.isNaN(p)) return;
		if (alignSpec != null) {
			Cue.PositionAlign a = switch (alignSpec) {
				case "line-left" -> Cue.PositionAlign.LINE_LEFT;
				case "center" -> Cue.PositionAlign.CENTER;
				case "line-right" -> Cue.PositionAlign.LINE_RIGHT;
				default -> null;
			};
			if (a == null) return;
			positionAlign = a;
		}
		position = p;
	}
}
