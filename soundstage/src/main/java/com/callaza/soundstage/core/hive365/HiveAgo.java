/*
 * Buckets elapsed time counted in whole minutes with truncation. For example, 59 minutes gives
 * MINUTES 59, 125 gives HOURS 2 and 1500 gives DAYS 1.
 */
package com.callaza.soundstage.core.hive365;

/**
 * How long ago a millis instant was, in whole minutes, hours or days;
 * instants in the future count as now.
 */
public record HiveAgo(Unit unit, long count) {

	public enum Unit {NOW, MINUTES, HOURS, DAYS}

	public static HiveAgo of(long playedAtMillis, long nowMillis) {
		// A future instant gives a negative difference, which max turns into 0 and so NOW.
		long minutes = Math.max(0, (nowMillis - playedAtMillis) / 60_000L);

		if (minutes < 1) return new HiveAgo(Unit.NOW, 0);
		if (minutes < 60) return new HiveAgo(Unit.MINUTES, minutes);
		if (minutes < 24 * 60) return new HiveAgo(Unit.HOURS, minutes / 60);
		return new HiveAgo(Unit.DAYS, minutes / (24 * 60));
	}
}
