/*
 * The station schedule as the lists page lays it out: a week of days from today in the viewer's
 * zone, and for one day its live shows in order with the auto-DJ's stretches between them. A show
 * that began the day before opens the day as continued; the time before the first show and after
 * the last is the auto-DJ's, and a day with no live show is the auto-DJ's all day. Up next is the
 * first show still to come; coming up lists the next live shows after the chosen day.
 */
package com.callaza.soundstage.core.hive365;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** A day's schedule, laid out. */
public final class HiveSchedule {

    /** Days the page offers, today first. */
    public static final int DAYS = 7;
    /** Shows listed as coming up. */
    public static final int COMING_UP = 5;

    private HiveSchedule() {
    }

    /** What a row of the day stands for. */
    public enum Kind { SHOW, CONTINUED, GAP, AUTODJ_BEFORE, AUTODJ_AFTER, AUTODJ_ALL_DAY }

    /**
     * One row of a day: a live show (or its part from the day before) or a stretch of the
     * auto-DJ's, which has no show.
     */
    public record Row(Kind kind, @Nullable HiveLists.Show show, long startMillis, long endMillis,
                      boolean endsNextDay, boolean onAir, boolean past, @Nullable DayOfWeek fromDay) {
    }

    /** A day laid out, with the name of the zone its times are in. */
    public record Plan(String zoneLabel, List<Row> rows) {
    }

    /** Today and the following days in {@code zone}. */
    public static List<LocalDate> week(long nowMillis, ZoneId zone) {
        LocalDate today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate();
        List<LocalDate> days = new ArrayList<>(DAYS);
        for (int i = 0; i < DAYS; i++) days.add(today.plusDays(i));
        return days;
    }

    /** {@code day}'s rows in {@code zone}. */
    public static Plan plan(List<HiveLists.Show> shows, LocalDate day, ZoneId zone, long nowMillis, Locale locale) {
        long dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli();
        long dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        List<HiveLists.Show> live = shows.stream()
                .filter(s -> s.liveShow() && s.endMillis() > dayStart && s.startMillis() < dayEnd)
                .sorted(Comparator.comparingLong(HiveLists.Show::startMillis)).toList();
        List<Row> rows = new ArrayList<>();
        String label = zone.getDisplayName(TextStyle.SHORT, locale);
        if (live.isEmpty()) {
            rows.add(new Row(Kind.AUTODJ_ALL_DAY, null, dayStart, dayEnd, false, false, dayEnd <= nowMillis, null));
            return new Plan(label, rows);
        }
        long at = dayStart;
        for (HiveLists.Show show : live) {
            boolean onAir = show.onAir(nowMillis);
            boolean past = show.endMillis() <= nowMillis;
            if (show.startMillis() < dayStart) {
                rows.add(new Row(Kind.CONTINUED, show, show.startMillis(), show.endMillis(), show.endMillis() > dayEnd,
                        onAir, past, day(show.startMillis(), zone)));
            } else {
                if (show.startMillis() > at) {
                    Kind filler = rows.isEmpty() ? Kind.AUTODJ_BEFORE : Kind.GAP;
                    rows.add(new Row(filler, null, at, show.startMillis(), false,
                            nowMillis >= at && nowMillis < show.startMillis(), show.startMillis() <= nowMillis, null));
                }
                rows.add(new Row(Kind.SHOW, show, show.startMillis(), show.endMillis(), show.endMillis() > dayEnd,
                        onAir, past, null));
            }
            at = Math.max(at, show.endMillis());
        }
        if (at < dayEnd) {
            rows.add(new Row(Kind.AUTODJ_AFTER, null, at, dayEnd, false, nowMillis >= at && nowMillis < dayEnd,
                    dayEnd <= nowMillis, null));
        }
        return new Plan(label, rows);
    }

    /** The first show of {@code plan} still to come, or null. */
    public static @Nullable Row upNext(Plan plan) {
        for (Row row : plan.rows()) {
            if (row.kind() == Kind.SHOW && !row.onAir() && !row.past()) return row;
        }
        return null;
    }

    /** The next live shows starting after {@code day}, soonest first. */
    public static List<HiveLists.Show> comingUp(List<HiveLists.Show> shows, LocalDate day, ZoneId zone) {
        long after = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        return shows.stream().filter(s -> s.liveShow() && s.startMillis() >= after)
                .sorted(Comparator.comparingLong(HiveLists.Show::startMillis)).limit(COMING_UP).toList();
    }

    /** The weekday of {@code millis} in {@code zone}. */
    public static DayOfWeek day(long millis, ZoneId zone) {
        return Instant.ofEpochMilli(millis).atZone(zone).getDayOfWeek();
    }

    /** The time of day of {@code millis} in {@code zone}, in the locale's short form, with seconds when {@code seconds}. */
    public static String clock(long millis, ZoneId zone, boolean seconds, Locale locale) {
        DateTimeFormatter format = DateTimeFormatter.ofLocalizedTime(seconds ? FormatStyle.MEDIUM : FormatStyle.SHORT)
                .withLocale(locale);
        return Instant.ofEpochMilli(millis).atZone(zone).toLocalTime().format(format);
    }
}
