/*
 * Maps each authored kind id to a fixed, unmodifiable list of cabinet openings, built once when
 * the class loads from px sizes through the Outlet factories. The lookups of, known and ids all
 * read that one map. Map.ofEntries throws at class initialisation if two entries share an id, so
 * ids must stay unique.
 */
package com.callaza.soundstage.core.acoustics.model;

import java.util.List;
import java.util.Map;

/**
 * The outlets of each {@linkplain KindSpec kind}, by kind id: what is
 * acoustically open of the box beyond the driver cut.
 */
public final class KindOutlets {

	// Sizes are given in px; the Outlet factories convert them to cm at
	// Outlet.CM_PER_PX.

	private KindOutlets() { }

	/**
	 * The outlets of `id`. Empty for unknown ids ({@code ids()} is the
	 * authored set).
	 */
	public static List<Outlet> of(String id) {
		return BY_KIND.getOrDefault(id, List.of());
	}

	/**
	 * Is `id` an authored kind?
	 */
	public static boolean known(String id) {
		return BY_KIND.containsKey(id);
	}

	/**
	 * The authored kind ids.
	 */
	public static Iterable<String> ids() {
		// Map.ofEntries gives no defined iteration order, so callers cannot rely on the order the
		// entries are written in.
		return BY_KIND.keySet();
	}

	/**
	 * Repeated outlets in one list are two separate equal openings. Worked rear port:
	 * rearPortPx(0.95, 13.5) gives a bore radius of 0.95 × 0.72 × 6.25 = 4.275 cm and a gap of (16
	 * − 13.5 − 0.14) × 6.25 = 14.75 cm.
	 */
	private static final Map<String, List<Outlet>> BY_KIND = Map.ofEntries(
			Map.entry("mini", List.of(
					Outlet.sideRadiatorRectPx(Outlet.Face.LEFT, 2.2, 2.2, 3.84),
					Outlet.sideRadiatorRectPx(Outlet.Face.RIGHT, 2.2, 2.2, 3.84))),
			Map.entry("studio", List.of(Outlet.frontSlotPx(8.4, 1.05, 4.95))),
			Map.entry("sat", List.of(Outlet.rearPortPx(0.95, 13.5))),
			Map.entry("centre", List.of(Outlet.rearPortPx(1.15, 13.6))),
			Map.entry("main", List.of(Outlet.rearPortPx(1.4, 13.8))),
			Map.entry("party", List.of(Outlet.rearPortPx(1.45, 14.0))),
			Map.entry("tower", List.of(Outlet.rearPortPx(1.65, 14.2))),
			Map.entry("heritage", List.of(
					Outlet.frontSlotPx(2.0, 1.15, 3.8),
					Outlet.frontSlotPx(2.0, 1.15, 3.8))),
			Map.entry("compact", List.of(Outlet.sideRadiatorCirclePx(Outlet.Face.LEFT, 3.35, 2.4))),
			Map.entry("home12", List.of(
					Outlet.rearPortPx(1.28, 15.5),
					Outlet.rearPortPx(1.28, 15.5))),
			Map.entry("wedge", List.of(Outlet.rearPortPx(1.2, 12.2))),
			Map.entry("stagesub", List.of(Outlet.frontSlotPx(13.6, 1.85, 2.3))),
			Map.entry("top15", List.of(
					Outlet.frontSlotPx(1.65, 1.1, 3.65),
					Outlet.frontSlotPx(1.65, 1.1, 3.65))),
			Map.entry("cardsub", List.of(
					Outlet.frontSlotPx(1.25, 12.2, 2.3),
					Outlet.frontSlotPx(1.25, 12.2, 2.3),
					Outlet.rearPortPx(0.9, 14.8),
					Outlet.rearPortPx(0.9, 14.8)))
	);
}
