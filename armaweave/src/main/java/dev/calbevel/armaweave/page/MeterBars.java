/*
 * Static drawing helpers for meters, progress bars and range sliders. They read values from a map
 * in which numbers may be Numbers or strings. Lengths are worked out along a single axis, then
 * turned into rectangles for horizontal or vertical orientation by Controls.along.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Canvas;
import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.Numbers;

import java.util.Map;

/// Draws `<meter>`, `<progress>` and range sliders: a helper for [Controls].
public final class MeterBars {
	private MeterBars() {
	}

	public static float number(Object v, float fallback) {
		// Strings are trimmed and parsed; null, other types and unparsable text all give the
		// fallback.
		if (v instanceof Number n) {
			return n.floatValue();
		}
		if (v instanceof String str) {
			return Numbers.floatOr(str.trim(), fallback);
		}
		return fallback;
	}

	/// Draws the filled part of a `<progress>` or `<meter>` inside the given box.
	public static void bar(Canvas d, String tag, float ix, float iy, float iw, float ih,
			Map<String, Object> values, int accent, int warn, int bad, float radius) {
		boolean meter = tag.equals("meter");
		// Progress always starts at 0; max defaults to 1 and value to min.
		float min = meter ? number(values.get("min"), 0) : 0;
		float max = number(values.get("max"), 1);
		float value = number(values.get("value"), min);
		// Example: min 0, max 10, value 15 gives 1.5, clamped to 1; when max is not above min, t
		// is 0 and nothing is drawn.
		float t = max > min ? Math.max(0, Math.min(1, (value - min) / (max - min))) : 0;
		int fill = meter ? meterFill(values, min, max, value, accent, warn, bad) : accent;
		String o = Controls.orient(values);
		// Any orient starting with v counts as vertical, and length and thickness swap.
		boolean vertical = o.startsWith("v");
		float len = vertical ? ih : iw;
		float thick = vertical ? iw : ih;
		float[] r = Controls.along(o, ix, iy, iw, ih, 0, 0, len * t, thick);
		if (t > 0) {
			// The corner radius is capped at half the thickness.
			d.fillRoundRect(r[0], r[1], r[2], r[3], Math.min(radius, thick / 2), fill);
		}
	}

	/// A `<meter>`'s fill colour: good when the value lies in the same region
	/// (below low, between low and high, above high) as the optimum, warn one
	/// region away, bad two.
	static int meterFill(Map<String, Object> v, float min, float max, float value, int good, int warn, int bad) {
		// low, high and optimum are clamped into [min, max] with low ≤ high.
		float hi = Math.max(min, max);
		float lo = Math.max(min, Math.min(hi, number(v.get("low"), min)));
		float high = Math.max(lo, Math.min(hi, number(v.get("high"), hi)));
		float optimum = Math.max(min, Math.min(hi, number(v.get("optimum"), (min + hi) / 2)));

		// Example: min 0, max 100, low 30, high 70, optimum 90 puts optimum in region 2; value 50
		// is warn, value 10 is bad.
		int region = value < lo ? 0 : value > high ? 2 : 1;
		int best = optimum < lo ? 0 : optimum > high ? 2 : 1;
		int distance = Math.abs(region - best);

		return distance == 0 ? good : distance == 1 ? warn : bad;
	}

	/// An `<input type=range>`: a tinted track past the warn mark, the fill up
	/// to the value, and the thumb.
	public static void range(Canvas d, float x, float y, float w, float h, Map<String, Object> v, int accent, int warn, int color) {
		String o = Controls.orient(v);
		boolean vertical = o.startsWith("v");
		float len = vertical ? h : w;
		float thick = vertical ? w : h;
		// The track is a quarter of the thickness, at least 2, and centred across it.
		float trackH = Math.max(2, thick / 4);
		float knob = thick / 2;
		/// The thumb's centre runs between these, so it never hangs off the ends.
		float left = knob;
		float width = len - knob * 2;
		float ty = (thick - trackH) / 2;
		float t = Controls.fraction(v, number(v.get("value"), 0));

		/// A plain slider draws only its thumb.
		if (!Boolean.TRUE.equals(v.get("plain"))) {
			float mark = number(v.get("data-warn"), Float.NaN);
			if (!Float.isNaN(mark)) {
				/// The track from the warn mark to the end.
				float mx = left + width * Controls.fraction(v, mark);
				float[] r = Controls.along(o, x, y, w, h, mx, ty, len - mx, trackH);
				d.fillRoundRect(r[0], r[1], r[2], r[3], trackH / 2, Colors.withOpacity(warn, 0.35f));
			}

			/// With `data-origin=center` the fill runs from the middle to the value.
			boolean centre = "center".equals(v.get("data-origin"));
			// Example with centre: t 0.2 fills from 0.2 to 0.5 of the travel; without centre the
			// fill starts at the very end of the track.
			float from = centre ? 0.5f : 0;
			float a = Math.min(from, t);
			float z = Math.max(from, t);
			// The fill turns warn only once the value is past the mark.
			int fill = !Float.isNaN(mark) && t > Controls.fraction(v, mark) ? warn : accent;
			float fx0 = centre ? left + width * a : 0;
			float fx1 = left + width * z;
			if (fx1 > fx0) {
				// The fill is drawn at least trackH long.
				float[] r = Controls.along(o, x, y, w, h, fx0, ty, Math.max(trackH, fx1 - fx0), trackH);
				d.fillRoundRect(r[0], r[1], r[2], r[3], trackH / 2, fill);
			}
		}

		float[] k = Controls.along(o, x, y, w, h, left + width * t, 0, 0, thick);
		// Plain sliders get square-cornered thumbs.
		float round = Boolean.TRUE.equals(v.get("plain")) ? 0 : 3;

		/// The thumb.
		float tw = thick * 0.55f;
		float cx = vertical ? k[0] + thick / 2 : k[0];
		float cy = vertical ? k[1] : k[1] + thick / 2;
		if (vertical) {
			d.fillRoundRect(cx - thick / 2, cy - tw / 2, thick, tw, round, accent);
		} else {
			d.fillRoundRect(cx - tw / 2, cy - thick / 2, tw, thick, round, accent);
		}
	}
}
