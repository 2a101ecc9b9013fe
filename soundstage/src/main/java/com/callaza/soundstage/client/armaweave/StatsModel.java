/*
 * Turns the receiver's own stats and the server's video stats into label-value tiles and copy rows
 * for the stats page. Server stats are only requested after open() subscribes, which it does once
 * and only for operators; close() ends the subscription, so the two calls go in pairs. Each tile
 * getter wraps its inputs in a Seen and rebuilds its list only when that Seen differs from the
 * last one; otherwise it returns the cached list. getCopies keeps no cache and builds its rows on
 * every call. All wording comes from game.text under the stats or decoders key prefix.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.core.video.NoPictureReason;
import com.callaza.soundstage.core.video.backend.ReceiverStats;
import com.callaza.soundstage.core.video.backend.ServerActivity;
import com.callaza.soundstage.core.video.backend.ServerVideoStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** The stats page's figures: the receiver's own, the server's current activity and memory,
 *  its totals since start, and one row per copy the server reports. */
public class StatsModel {

    /** One figure on the page, with an optional detail line. */
    public record Tile(String label, String value, String detail) {}

    /** One row of the copies card. */
    public record Copy(String key, String place, String title, String way, String wayKind,
                       String detail, String pace, String cores, String state, String stateKind, String reason) {}

    /** The stats-lang prefix. */
    private static final String KEY = "gui.soundstage.page.stats.";

    /** The decoders-lang prefix. */
    private static final String DECODERS = "gui.soundstage.page.decoders.";

    /**
     * Shown wherever a figure is missing or does not apply.
     */
    private static final String DASH = "–";

    private final PagePos pos;

    private final BooleanSupplier loaded;
    private final Supplier<String> audio;
    private final Supplier<String> subtitles;

    private final PageWorld game;

    /**
     * Keeps open() and close() from subscribing or unsubscribing twice in a row.
     */
    private boolean subscribed;

    StatsModel(PageWorld game, PagePos pos, BooleanSupplier loaded, Supplier<String> audio, Supplier<String> subtitles) {
        this.game = game;
        this.pos = pos;
        this.loaded = loaded;
        this.audio = audio;
        this.subtitles = subtitles;
    }

    /** Subscribes to the server's stats, for operators only, once. */
    void open() {
        // A non-operator never subscribes here, so nothing is requested for them.
        if (subscribed || !game.operator()) return;
        subscribed = true;
        game.openServerStats(pos);
    }

    void close() {
        if (!subscribed) return;
        subscribed = false;
        game.closeServerStats();
    }

    /** Whether the server's stats have not arrived yet. */
    public boolean isWaiting() { return game.serverStats() == null; }

    /** This receiver's stats. */
    private ReceiverStats receiver() { return game.receiverStats(pos); }

    /** What a page's rows were built from; the stats and language are compared by identity. */
    private record Seen(Object stats, boolean playing, String audio, String subtitles, Object language) {

        /** Whether nothing the rows depend on has changed since {@code other}. */
        boolean same(Seen other) {
            // Stats and language are compared with ==, so a new stats object triggers a rebuild
            // even if its contents match the old one. The track strings are compared by value.
            return other != null && other.stats == stats && other.playing == playing
                    && Objects.equals(other.audio, audio) && Objects.equals(other.subtitles, subtitles)
                    && other.language == language;
        }
    }

    /** The last read of each page, with the rows it stood for. */
    private Seen receiverSeen, nowSeen, memorySeen, sinceSeen;

    /**
     * Each list starts empty and each Seen starts null. same() is false against null, so the first
     * call of every getter always builds.
     */
    private List<Tile> receiverShown = List.of(), nowShown = List.of(), memoryShown = List.of(), sinceShown = List.of();

    /** The receiver's own figures. */
    public List<Tile> getReceiver() {
        var r = receiver();
        boolean playing = loaded.getAsBoolean();
        // The receiver stats may be null. That still forms a Seen, and receiverTiles then returns
        // an empty list.
        var seen = new Seen(r, playing, audio.get(), subtitles.get(), game.language());
        if (!seen.same(receiverSeen)) {
            receiverSeen = seen;
            receiverShown = receiverTiles(r);
        }
        return receiverShown;
    }

    /** The server's current activity. */
    public List<Tile> getNow() {
        var stats = game.serverStats();
        // The server pages pass a fixed false and empty strings, so only the stats object and the
        // language can cause a rebuild.
        var seen = new Seen(stats, false, "", "", game.language());
        if (!seen.same(nowSeen)) {
            nowSeen = seen;
            nowShown = nowTiles(stats);
        }
        return nowShown;
    }

    /** The bytes the server holds in relay queues and surround buffers. */
    public List<Tile> getMemory() {
        var stats = game.serverStats();
        var seen = new Seen(stats, false, "", "", game.language());
        if (!seen.same(memorySeen)) {
            memorySeen = seen;
            memoryShown = stats == null ? List.of()
                    : List.of(new Tile(d("act_relay_queues"), bytes(stats.activity().memory().relayBytes()), ""),
                              new Tile(d("act_surround_buffers"), bytes(stats.activity().memory().surroundBytes()), ""));
        }
        return memoryShown;
    }

    /** The server's totals since start. */
    public List<Tile> getSince() {
        var stats = game.serverStats();
        var seen = new Seen(stats, false, "", "", game.language());
        if (!seen.same(sinceSeen)) {
            sinceSeen = seen;
            sinceShown = sinceTiles(stats);
        }
        return sinceShown;
    }

    private List<Tile> receiverTiles(ReceiverStats r) {
        // Without receiver stats there are no tiles at all, not a row of dashes.
        if (r == null) return List.of();
        var row = r.picture();
        boolean playing = loaded.getAsBoolean();
        var out = new ArrayList<Tile>();
        out.add(picture(r, row, playing));
        out.add(size(r, row));
        out.add(ahead(row));
        out.add(new Tile(t("watching"), Integer.toString(r.watching()), ""));
        out.add(new Tile(t("hearing"), Integer.toString(r.hearing()), ""));
        // The processor figure is milliCores divided by 1000: 1250 shows as "1.25".
        out.add(row == null ? new Tile(t("processor"), DASH, "")
                : new Tile(t("processor"), String.format(Locale.ROOT, "%.2f", row.milliCores() / 1000.0), t("of_one_core")));
        var track = audio.get();
        // When nothing is playing this shows a dash. When playing with a null or empty track name,
        // it shows surround or stereo according to r.surround(). Otherwise it shows the track name
        // itself.
        out.add(new Tile(t("sound"), !playing ? DASH : track == null || track.isEmpty()
                ? t(r.surround() ? "surround" : "stereo") : track, ""));
        out.add(new Tile(t("subtitles"), playing ? subtitles.get() : DASH, ""));
        return out;
    }

    /** How the picture reaches the receiver, or why there is none. */
    private Tile picture(ReceiverStats r, ServerVideoStats.Row row, boolean playing) {
        String label = t("picture");
        // The order matters. Nothing playing wins first. With no row, passing beats a no-picture
        // reason. A row that is not running shows its state and decoded reason before its way is
        // looked at.
        if (!playing) return new Tile(label, t("nothing_playing"), "");
        if (row == null) {
            if (r.passing()) return new Tile(label, t("picture_sent"), t("by_nothing"));
            if (r.noPicture() != NoPictureReason.NONE)
                return new Tile(label, t("picture_sound_only"), game.text(r.noPicture().key()));
            return new Tile(label, t("picture_none"), "");
        }
        if (row.state() != ServerVideoStats.State.RUNNING)
            return new Tile(label, state(row.state()), game.decoded(row.reason()));
        // As a switch expression over the enum it must cover every Way, so a new Way needs a case
        // here.
        return switch (row.way()) {
            case PASSED_THROUGH -> new Tile(label, t("picture_sent"), t("by_nothing"));
            case PROVIDER -> new Tile(label, t("picture_sent"), t("by_addon"));
            case CARD -> new Tile(label, t("picture_converted"), t("by_card"));
            case PROCESSOR -> new Tile(label, t("picture_converted"), t("by_processor"));
            case SOUND_ONLY -> new Tile(label, t("picture_sound_only"),
                    r.noPicture() == NoPictureReason.NONE ? "" : game.text(r.noPicture().key()));
        };
    }

    private Tile size(ReceiverStats r, ServerVideoStats.Row row) {
        String label = t("size");
        // The rate drops a trailing ".0": 300 tenths gives "30.0" and then "30", while 299 gives
        // "29.9". A value of zero or below gives no rate text.
        String rate = r.frameRateTenths() <= 0 ? "" : game.text(KEY + "rate",
                String.format(Locale.ROOT, "%.1f", r.frameRateTenths() / 10.0).replaceFirst("\\.0$", ""));
        if (row == null || row.way() == ServerVideoStats.Way.SOUND_ONLY) return new Tile(label, DASH, "");
        String step = row.stepLines() > 0 ? game.text(DECODERS + "step", row.stepLines()) : "";
        // Joins the rate and the step with " · ", leaving out whichever is empty.
        String detail = rate.isEmpty() ? step : step.isEmpty() ? rate : rate + " · " + step;
        // Width by height is preferred. Failing that, the source line count is shown, and failing
        // both a dash, though the detail is kept either way.
        if (row.width() > 0 && row.height() > 0)
            return new Tile(label, row.width() + " × " + row.height(), detail);
        return row.sourceHeight() > 0
                ? new Tile(label, game.text(KEY + "lines", row.sourceHeight()), detail)
                : new Tile(label, DASH, detail);
    }

    private Tile ahead(ServerVideoStats.Row row) {
        String label = t("ahead");
        if (row == null) return new Tile(label, DASH, "");
        String seconds = game.text(KEY + "seconds", String.format(Locale.ROOT, "%.1f", row.aheadMillis() / 1000.0));
        // Being at least 3000 ms ahead always reads as keeping up. Below that, a pace of 0 or less
        // gives no pace text. Otherwise 12 tenths (1.2×) is the line: ahead 1500 ms at pace 15 is
        // catching up, and at pace 10 it is falling behind.
        String pace = row.aheadMillis() >= 3000 ? t("keeping_up")
                : row.paceTenths() <= 0 ? ""
                : row.paceTenths() >= 12.0 ? t("catching_up") : t("falling_behind");
        return new Tile(label, seconds, pace);
    }

    private String state(ServerVideoStats.State state) {
        // The key comes from the enum name in lower case, so RUNNING looks up "state_running".
        return game.text(DECODERS + "state_" + state.name().toLowerCase(Locale.ROOT));
    }

    /** One row per copy the server reports, in the server's order. */
    public List<Copy> getCopies() {
        var stats = game.serverStats();
        if (stats == null) return List.of();
        var out = new ArrayList<Copy>();
        for (int i = 0; i < stats.rows().size(); i++) {
            var row = stats.rows().get(i);
            var way = row.way();
            // Passed-through and add-on copies show only the source height. Sound-only copies show
            // no size. Every other copy shows the source height and the converted width and
            // height.
            String detail = way == ServerVideoStats.Way.PASSED_THROUGH || way == ServerVideoStats.Way.PROVIDER
                    ? game.text(DECODERS + "size_unchanged", row.sourceHeight())
                    : way == ServerVideoStats.Way.SOUND_ONLY ? ""
                    : game.text(DECODERS + "size_copy", row.sourceHeight(), row.width(), row.height());
            if (row.stepLines() > 0)
                detail += (detail.isEmpty() ? "" : " · ") + game.text(DECODERS + "step", row.stepLines());
            // Example: paceTenths 15 and aheadMillis 2400 give "1.5× · +2 s", because %.0f rounds
            // 2.4 down to 2.
            String pace = way == ServerVideoStats.Way.SOUND_ONLY || row.paceTenths() <= 0 ? ""
                    : String.format(Locale.ROOT, "%.1f× · +%.0f s", row.paceTenths() / 10.0, row.aheadMillis() / 1000.0);
            String wayKind = switch (way) {
                case PASSED_THROUGH, PROVIDER -> "good";
                case CARD -> "accent";
                case PROCESSOR -> "warn";
                case SOUND_ONLY -> "muted";
            };
            boolean running = row.state() == ServerVideoStats.State.RUNNING;
            // The key joins the position with the row index, so two copies at the same position
            // still get distinct keys.
            out.add(new Copy(row.position() + ":" + i, PageGame.unpack(row.position()).toString(), row.title(),
                    game.text(DECODERS + "way_" + way.name().toLowerCase(Locale.ROOT)), wayKind, detail, pace,
                    String.format(Locale.ROOT, "%.2f", row.milliCores() / 1000.0),
                    state(row.state()), running ? "good" : "warn",
                    running ? "" : game.decoded(row.reason())));
        }
        return out;
    }

    private Tile figure(String key, long value) { return new Tile(d(key), Long.toString(value), ""); }

    private Tile rate(String key, long now, long peak) {
        return new Tile(d(key), game.text(DECODERS + "act_rate", bytes(now), bytes(peak)), "");
    }

    /** Bytes in decimal units: B below a thousand, kB below a million, MB beyond. */
    static String bytes(long bytes) {
        // Decimal units: 999 gives "999 B", 1500 gives "1.5 kB", 2 500 000 gives "2.5 MB".
        if (bytes < 1_000) return bytes + " B";
        if (bytes < 1_000_000) return String.format(Locale.ROOT, "%.1f kB", bytes / 1_000.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1_000_000.0);
    }

    private List<Tile> nowTiles(ServerVideoStats stats) {
        if (stats == null) return List.of();
        var strip = stats.strip();
        var activity = stats.activity();
        var pictures = activity.pictures();
        // An empty change key shows a dash. Otherwise the change text gets a settling note, or
        // failing that a resting note; settling is checked first.
        String change = strip.change().isEmpty() ? DASH
                : game.text(strip.change()) + (strip.settling() ? " · " + d("settling")
                : strip.resting() ? " · " + d("resting") : "");
        var out = new ArrayList<Tile>();
        // A negative load or session count means unknown and shows as a dash.
        out.add(new Tile(d("strip_load"), strip.load() < 0 ? DASH : strip.load() + "%", ""));
        // Places show as "places / ceiling" only when the ceiling is positive, and as the bare
        // count otherwise.
        out.add(new Tile(d("strip_places"),
                strip.ceiling() > 0 ? strip.places() + " / " + strip.ceiling() : Integer.toString(strip.places()), ""));
        out.add(new Tile(d("strip_change"), change, ""));
        out.add(new Tile(d("strip_sessions"), strip.sessions() < 0 ? DASH : Integer.toString(strip.sessions()), ""));
        out.add(figure("act_on_processor", pictures.onProcessor()));
        out.add(figure("act_on_card", pictures.onCard()));
        out.add(figure("act_by_addon", pictures.byAddon()));
        out.add(figure("act_passed", pictures.passedOn()));
        // Adds one tile per waiting group, labelled by its state with the count as value. The
        // decoded reason appears only when the reason is not empty.
        for (var w : pictures.waiting()) {
            String words = state(w.state());
            String reason = w.reason().isEmpty() ? "" : game.decoded(w.reason());
            out.add(new Tile(words, Integer.toString(w.count()), reason));
        }
        out.add(figure("act_receivers_playing", activity.receiversPlaying()));
        out.add(figure("act_sending_sound", activity.sound().sending()));
        out.add(figure("act_sound_only", activity.sound().soundOnly()));
        out.add(figure("act_surround", activity.sound().surround()));
        out.add(figure("act_watching", activity.audience().watching()));
        out.add(figure("act_hearing", activity.audience().hearing()));
        var sent = activity.sent();
        out.add(rate("act_picture_data", sent.pictureBytesPerSecond(), sent.pictureBytesPeak()));
        out.add(rate("act_sound_data", sent.soundBytesPerSecond(), sent.soundBytesPeak()));
        // This total adds the current picture and sound rates only; the peaks are not included.
        out.add(new Tile(t("all_sent"), bytes(sent.pictureBytesPerSecond() + sent.soundBytesPerSecond()) + "/s", ""));
        // A cap of zero or below shows the no-cap text instead of a rate.
        out.add(new Tile(t("upload_cap"), sent.capBytesPerSecond() > 0
                ? bytes(sent.capBytesPerSecond()) + "/s" : t("upload_cap_none"), ""));
        return out;
    }

    private List<Tile> sinceTiles(ServerVideoStats stats) {
        if (stats == null) return List.of();
        var since = stats.activity().since();
        return List.of(figure("act_conversions", since.conversions()), figure("act_passed", since.passes()),
                figure("act_steps_down", since.stepsDown()), figure("act_held_out", since.heldOut()),
                figure("act_given_up", since.givenUp()), figure("act_failed", since.failed()),
                figure("act_most", since.mostAtOnce()));
    }

    /**
     * Looks up a key under the stats prefix; d() below does the same for the decoders prefix.
     */
    private String t(String key) { return game.text(KEY + key); }

    private String d(String key) { return game.text(DECODERS + key); }
}
