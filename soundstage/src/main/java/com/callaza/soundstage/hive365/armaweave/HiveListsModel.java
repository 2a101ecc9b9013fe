/*
 * Turns a polled HiveLists snapshot into flat row records for three lists: the recent plays, the
 * Top 40 and a week of schedule. set rebuilds every list from scratch on each poll and hands the
 * schedule part to schedule. Each row gets a string id made of a prefix and its index, and press
 * and openHistory store such an id in focus. Rows compare their id with focus while they are
 * built, so a focus change or a day change made by press shows in the rows only after the next
 * set. Each list also carries a state string, so the page can tell a list still loading from one
 * that has loaded.
 */
package com.callaza.soundstage.hive365.armaweave;

import com.callaza.soundstage.core.hive365.HiveAgo;
import com.callaza.soundstage.core.hive365.HiveLists;
import com.callaza.soundstage.core.hive365.HivePictures;
import com.callaza.soundstage.core.hive365.HiveSchedule;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import lombok.Getter;

/**
 * The station's lists: recently played songs, the Top 40 and the schedule, each built into plain
 * rows before the page is drawn.
 */
public final class HiveListsModel {
    /** Recently played songs, one row each. */
    @Getter
    private List<Recent> recent = List.of();
    /** The Top 40 entries. */
    @Getter
    private List<Top> top40 = List.of();
    /** {@code loading} · {@code empty} · {@code rows}. */
    @Getter
    private String recentState = "loading";

    /**
     * Same values as recentState, worked out from topHeard and whether the Top 40 came back empty.
     */
    @Getter
    private String topState = "loading";

    /** The day chips, today first. */
    @Getter
    private List<DayChip> days = List.of();
    /** The selected day's rows, top to bottom. */
    @Getter
    private List<Agenda> agenda = List.of();
    /** The upcoming shows after the selected day. */
    @Getter
    private List<Coming> coming = List.of();
    /** {@code loading} · {@code rows}. */
    @Getter
    private String scheduleState = "loading";
    /** The label of the zone the times are shown in. */
    @Getter
    private String zone = "";
    /** The selected day, as an offset from today. */
    @Getter
    private int day;
    /** The focused row's key, its id prefix plus ordinal ({@code "recent-2"}, {@code "agenda-7"});
     *  empty when nothing is focused. */
    @Getter
    private String focus = "";
    /** Whether the coming-up list has any rows. */
    @Getter
    private boolean comingShown;

    /**
     * art is an "mc:art:" reference or empty, ago is the translated relative time, and focused is
     * true when focus matched this row's id when the row was built.
     */
    public record Recent(String id, String title, String artist, String art, String ago, boolean focused) {}

    /**
     * place is the place number formatted for the locale; podium is set whenever place <= 3.
     */
    public record Top(String id, String place, boolean podium, String title, String artist, String art, boolean focused) {}

    /** One weekday chip. */
    public record DayChip(String id, String label, String number, boolean today, boolean selected) {}

    /** One agenda row for the selected day; {@code kind} is {@code show}, {@code continued},
     *  {@code gap} or {@code allday}. */
    public record Agenda(String id, String kind, String time, boolean plusOne, boolean onAir, boolean upNext,
                         boolean past, String title, String dj, String art, String initial, String line,
                         boolean focused) {}

    /** One upcoming show. */
    public record Coming(String id, String when, String title, String dj, String art, String initial, boolean focused) {}

    /** Focuses the first row of the Top 40 or of the recent list. */
    public void openHistory(boolean onTop40) {
        // These keys match the ids set gives the first row of each list, so that row draws as
        // focused from the next rebuild on.
        focus = onTop40 ? "top-0" : "recent-0";
    }

    /** The index of today's first show or continued row that isn't past; 0 on other days or when
     *  there is none. */
    public int firstCurrent() {
        // Only today's agenda has past rows to skip, so other days start at the top. Example:
        // today's rows [gap, past show, on-air show] give 2; if every show is past, the loop finds
        // nothing and 0 is returned.
        if (day != 0) {
            return 0;
        }
        for (int i = 0; i < agenda.size(); i++) {
            var a = agenda.get(i);
            if ((a.kind().equals("show") || a.kind().equals("continued")) && !a.past()) {
                return i;
            }
        }
        return 0;
    }

    /** Returns the schedule to today and clears the focus. */
    public void openSchedule() {
        day = 0;
        focus = "";
    }

    /** Handles a press on a day chip or a list row; false for an unknown id or a day outside 0..6. */
    public boolean press(String id, int ordinal) {
        // The switch takes the row kind, and the ordinal becomes the index suffix, so
        // press("agenda-row", 7) sets focus to "agenda-7".
        switch (id) {
            case "day" -> {
                // A day change also clears focus, because the agenda indices of the new day point
                // at different rows.
                if (ordinal < 0 || ordinal >= 7) return false;
                day = ordinal;
                focus = "";
            }
            case "recent-row" -> focus = "recent-" + ordinal;
            case "top-row" -> focus = "top-" + ordinal;
            case "agenda-row" -> focus = "agenda-" + ordinal;
            case "coming-row" -> focus = "coming-" + ordinal;
            default -> { return false; }
        }
        return true;
    }

    /**
     * Rebuilds every list from a poll. {@code artReady} tells whether an artwork URL is ready to be
     * drawn; artwork is only referenced once it is.
     */
    public void set(HiveLists lists, boolean recentHeard, boolean topHeard, boolean scheduleHeard,
                    long nowMillis, ZoneId zone, Locale locale, Words w, Predicate<String> artReady) {
        // Rows go into a fresh list that is assigned in one step, so the list object the getter
        // handed out before is never changed.
        var recent = new ArrayList<Recent>();
        for (int i = 0; i < lists.recent().size(); i++) {
            var p = lists.recent().get(i);
            // The age comes from playedAtMillis measured against the poll's nowMillis, then worded
            // by ago.
            recent.add(new Recent("recent-" + i, p.title(), p.artist(), tile(p.art(), artReady),
                    ago(HiveAgo.of(p.playedAtMillis(), nowMillis), w), focus.equals("recent-" + i)));
        }
        this.recent = recent;
        // Rows are built even when nothing has been heard, but the state stays "loading" until
        // recentHeard is true.
        recentState = state(recentHeard, lists.recent().isEmpty());

        var top = new ArrayList<Top>();
        for (int i = 0; i < lists.top40().size(); i++) {
            var e = lists.top40().get(i);
            // Formatting with the locale makes the digits follow it; the id keeps the list index,
            // not the place.
            top.add(new Top("top-" + i, String.format(locale, "%d", e.place()), e.place() <= 3,
                    e.title(), e.artist(), tile(e.art(), artReady), focus.equals("top-" + i)));
        }
        this.top40 = top;
        topState = state(topHeard, lists.top40().isEmpty());

        schedule(lists.schedule(), scheduleHeard, nowMillis, zone, locale, w, artReady);
    }

    /**
     * Builds the day chips, the selected day's agenda and the coming-up list.
     */
    private void schedule(List<HiveLists.Show> shows, boolean heard, long nowMillis, ZoneId zone,
                          Locale locale, Words w, Predicate<String> artReady) {
        // Index i of week is the offset from today, which is the same scale day and the chip ids
        // use.
        var week = HiveSchedule.week(nowMillis, zone);
        // The chips: today labelled as such, the other days by short weekday name.
        var chips = new ArrayList<DayChip>();
        for (int i = 0; i < week.size(); i++) {
            var d = week.get(i);
            // Other days show their short weekday name in upper case, for example "MON" in an
            // English locale.
            var label = i == 0 ? w.get("gui.soundstage.hive.schedule.today")
                    : d.getDayOfWeek().getDisplayName(TextStyle.SHORT, locale).toUpperCase(locale);
            chips.add(new DayChip("day-" + i, label, String.format(locale, "%d", d.getDayOfMonth())
                    , i == 0, i == day));
        }
        days = chips;

        // Math.min keeps day inside week even if week has fewer entries than the seven offsets
        // press allows.
        var selected = week.get(Math.min(day, week.size() - 1));
        var plan = HiveSchedule.plan(shows, selected, zone, nowMillis, locale);
        this.zone = w.get("gui.soundstage.hive.schedule.zone", plan.zoneLabel());
        // The schedule has no empty state: once heard, whatever rows the plan yields are shown.
        scheduleState = heard ? "rows" : "loading";

        // "Up next" is only marked on today.
        var upNext = day == 0 ? HiveSchedule.upNext(plan) : null;
        var autodj = w.get("gui.soundstage.hive.autodj");
        var beekeeper = w.get("gui.soundstage.hive.beekeeper");
        var agenda = new ArrayList<Agenda>();
        var rows = plan.rows();
        for (int i = 0; i < rows.size(); i++) {
            var row = rows.get(i);
            var id = "agenda-" + i;
            var focused = focus.equals(id);
            var start = HiveSchedule.clock(row.startMillis(), zone, false, locale);
            var end = HiveSchedule.clock(row.endMillis(), zone, false, locale);
            var range = w.get("gui.soundstage.hive.range", start, end);
            var show = row.show();
            // The switch expression must cover every row kind. SHOW gets the time range and
            // plusOne when it ends the next day. CONTINUED has no time but a line naming the day
            // it started and its end. The three filler kinds become "gap" rows that differ only in
            // their range wording, and AUTODJ_ALL_DAY becomes one "allday" row.
            agenda.add(switch (row.kind()) {
                case SHOW -> new Agenda(id, "show", range, row.endsNextDay(), row.onAir(),
                        row == upNext, row.past(), show.title(), show.dj(),
                        art(show.djArt(), artReady), initial(show.dj()), "", focused);
                case CONTINUED -> new Agenda(id, "continued", "", false, row.onAir(), false,
                        row.past(), show.title(), show.dj(), art(show.djArt(), artReady),
                        initial(show.dj()), w.get("gui.soundstage.hive.schedule.continues",
                        dayName(row.fromDay(), locale), end), focused);
                case GAP -> gap(id, range, beekeeper, autodj, w, focused);
                // Before the first show only the end time matters ("until"), and after the last
                // only the start ("from").
                case AUTODJ_BEFORE -> gap(id, w.get("gui.soundstage.hive.schedule.until", end),
                        beekeeper, autodj, w, focused);
                case AUTODJ_AFTER -> gap(id, w.get("gui.soundstage.hive.schedule.from", start),
                        beekeeper, autodj, w, focused);
                // Filler rows carry the fixed initial "B" in place of a DJ initial, the same as
                // gap rows.
                case AUTODJ_ALL_DAY -> new Agenda(id, "allday", "", false, false, false, false, "",
                        "", "", "B", w.get(day == 0
                        ? "gui.soundstage.hive.schedule.no_live_today"
                        : "gui.soundstage.hive.schedule.no_live_day", autodj), focused);
            });
        }
        var next = new ArrayList<Coming>();
        // The coming-up list is taken relative to the selected day, not to today.
        var upcoming = HiveSchedule.comingUp(shows, selected, zone);
        for (int i = 0; i < upcoming.size(); i++) {
            var s = upcoming.get(i);
            var when = w.get("gui.soundstage.hive.schedule.coming_row",
                    dayName(HiveSchedule.day(s.startMillis(), zone), locale),
                    HiveSchedule.clock(s.startMillis(), zone, false, locale));
            next.add(new Coming("coming-" + i, when, s.title(), s.dj(), art(s.djArt(), artReady),
                    initial(s.dj()), focus.equals("coming-" + i)));
        }
        // agenda and coming are assigned only after both lists are complete; days, zone and
        // scheduleState were set earlier in the method.
        this.agenda = agenda;
        this.coming = next;
        comingShown = !next.isEmpty();
    }

    /** A filler row for time without a live show. */
    private static Agenda gap(String id, String range, String beekeeper, String autodj, Words w,
                              boolean focused) {
        return new Agenda(id, "gap", "", false, false, false, false, "", "", "", "B",
                w.get("gui.soundstage.hive.schedule.gap", range
                        , beekeeper, autodj), focused);
    }

    /** The full weekday name, or empty for no day. */
    private static String dayName(DayOfWeek d, Locale locale) {
        // A null day, such as a continued row without a known start day, yields an empty name, not
        // an exception.
        return d == null ? "" : d.getDisplayName(TextStyle.FULL, locale);
    }

    private static String state(boolean heard, boolean empty) {
        // Example: heard and not empty gives "rows"; not heard gives "loading" whatever the list
        // holds.
        return !heard ? "loading" : empty ? "empty" : "rows";
    }

    private static String ago(HiveAgo a, Words w) {
        return switch (a.unit()) {
            case NOW -> w.get("gui.soundstage.hive.ago.now");
            case MINUTES -> w.get("gui.soundstage.hive.ago.minutes", a.count());
            case HOURS -> w.get("gui.soundstage.hive.ago.hours", a.count());
            case DAYS -> w.get("gui.soundstage.hive.ago.days", a.count());
        };
    }

    private static String initial(String name) {
        var initial = StationTvModel.initial(name);
        // When no initial can be taken from the name, "?" is shown so the avatar is never blank.
        return initial.isEmpty() ? "?" : initial;
    }

    /** The artwork reference for a cover, or empty when none is shown. */
    private static String tile(String art, Predicate<String> artReady) {
        // Covers go through HivePictures.shown, which decides which URL, if any, is shown; only a
        // non-empty result gets the "mc:art:" prefix.
        var shown = HivePictures.shown(art, artReady);
        return shown.isEmpty() ? "" : "mc:art:" + shown;
    }

    private static String art(String art, Predicate<String> artReady) {
        // DJ pictures are used as given: a null, empty or not-yet-ready URL yields no artwork.
        return art == null || art.isEmpty() || !artReady.test(art) ? "" : "mc:art:" + art;
    }

    /**
     * Looks up translated text by key, with format arguments.
     */
    public interface Words {
        /**
         * Callers pass the format arguments in the order the translated text expects them.
         */
        String get(String key, Object... args);
    }
}
