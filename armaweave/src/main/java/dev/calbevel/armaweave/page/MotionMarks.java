/*
 * Static helpers that turn box keys and pseudo-element keys into restyle marks on PageView
 * instances. Keys are slash paths; a pseudo-element is written key::pseudo. Keys under an svg are
 * found by walking the shown svg boxes. Pending effect targets from pv.effectTargets are merged
 * into the keys and then cleared.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Marks the instances behind a list of box or pseudo-element keys for
/// restyle, and tells whether such a key still names something shown.
/// Static: all state it reads or writes is on [PageView].
final class MotionMarks {
	private MotionMarks() {
	}

	/// Marks the keys, asks for recording where motion needs it, and
	/// schedules a frame. An empty list does nothing.
	static void frame(PageView pv, List<String> keys) {
		if (keys.isEmpty()) {
			return;
		}
		mark(pv, keys);
		// Recording is asked for unless motion is wanted while its events are not.
		if (!pv.motion.wanted() || pv.motion.events.wanted()) {
			pv.needRecord = true;
		}
		pv.schedule();
	}

	/// Adds the collected effect targets to `keys`: the box key for the
	/// element itself, the box key followed by the pseudo for a pseudo-element.
	/// A target whose box is not the one currently under its key is marked
	/// directly. Clears the targets.
	static List<String> withEffects(PageView pv, List<String> keys) {
		if (pv.effectTargets.isEmpty()) {
			return keys;
		}
		List<String> out = new ArrayList<>(keys);
		for (Map.Entry<Element, Set<String>> e : pv.effectTargets.entrySet()) {
			// Targets whose element has no box are skipped.
			Box b = pv.elements.boxOf(e.getKey());
			if (b == null) {
				continue;
			}
			for (String pseudo : e.getValue()) {
				out.add(pseudo == null ? b.key : b.key + pseudo);
				// When a different box now holds this key, marking by key would reach the wrong
				// instance, so the stale box's own instance is marked.
				if (pv.byKey.get(b.key) != b) {
					b.inst.markStyle(pseudo == null ? Instance.RESTYLE_ANIMATION : Instance.RESTYLE_PSEUDO_ANIMATION);
				}
			}
		}
		pv.effectTargets.clear();
		return out;
	}

	/// Runs [#frame] for the collected effect targets alone, if there are any.
	static void flushEffects(PageView pv) {
		if (pv.effectTargets.isEmpty()) {
			return;
		}
		// An empty list plus the targets; frame then marks and schedules.
		frame(pv, withEffects(pv, List.of()));
	}

	/// Marks the instance behind each key for restyle: 32 for a
	/// pseudo-element key, 16 otherwise. Returns whether any was marked.
	static boolean mark(PageView pv, List<String> keys) {
		boolean any = false;
		for (String key : keys) {
			Instance i = instanceOf(pv.byKey, key);
			if (i == null) {
				continue;
			}
			// 32 only when :: appears after the start; a key beginning with :: gets 16.
			i.markStyle(key.indexOf("::") > 0 ? Instance.RESTYLE_PSEUDO_ANIMATION : Instance.RESTYLE_ANIMATION);
			any = true;
		}
		return any;
	}

	/// The instance a key belongs to: its box's, or for a `key::pseudo` the
	/// element box's, or for a key inside an `svg` the shown box's.
	static Instance instanceOf(Map<String, Box> byKey, String key) {
		/// Keys under `vt/` have no instance.
		if (key.startsWith("vt/")) {
			return null;
		}

		Box b = byKey.get(key);
		if (b == null) {
			int cut = key.indexOf("::");
			// With no exact box, a pseudo key falls back to its element's box, and any other key
			// to the shown svg box.
			b = cut > 0 ? byKey.get(key.substring(0, cut)) : svgShown(byKey, key);
		}
		return b == null ? null : b.inst;
	}

	/// Whether the box or pseudo-element key still names something this page
	/// renders. `vt/` keys always count.
	static boolean present(Map<String, Box> byKey, String key) {
		if (byKey.containsKey(key) || key.startsWith("vt/") || svgShown(byKey, key) != null) {
			return true;
		}
		int cut = key.indexOf("::");
		/// A pseudo-element with a box of its own is keyed `element/::pseudo`.
		return cut > 0 && byKey.containsKey(key.substring(0, cut) + "/" + key.substring(cut));
	}

	/// The shown box for a key inside an `svg`: found under the nearest
	/// ancestor key that has a box, or null when that box has no svg kids or
	/// the key's box is not shown.
	static Box svgShown(Map<String, Box> byKey, String key) {
		// Prefixes are tried from longest to shortest; for a/b/c that is a/b, then a. The first
		// prefix with a box ends the search, even if nothing is found under it.
		for (int cut = key.lastIndexOf('/'); cut > 0; cut = key.lastIndexOf('/', cut - 1)) {
			Box up = byKey.get(key.substring(0, cut));
			if (up == null) {
				continue;
			}
			return up.svgKids == null ? null : shownIn(up.svgKids, key);
		}
		return null;
	}

	private static Box shownIn(List<Box> kids, String key) {
		for (Box k : kids) {
			// Non-element boxes, unstyled boxes and boxes whose style is none are skipped together
			// with their subtree.
			if (k.kind != Box.Kind.ELEMENT || k.style == null || k.style.isNone()) {
				continue;
			}
			/// Only descend into boxes whose key is a path prefix of the key.
			if (k.key.equals(key)) {
				return k;
			}
			// The character after the prefix must be a slash, so a/b matches a/b/d but not a/bc/d;
			// the search then goes into svgKids if present, else kids.
			if (key.startsWith(k.key) && key.charAt(Math.min(key.length() - 1, k.key.length())) == '/') {
				Box in = shownIn(k.svgKids != null ? k.svgKids : k.kids, key);
				if (in != null) {
					return in;
				}
			}
		}
		return null;
	}
}
