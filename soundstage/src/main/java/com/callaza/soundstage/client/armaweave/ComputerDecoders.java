/*
 * Builds everything the decoder window and the playback tile show, from the media runtime's
 * decoder lines and one DecodeMetrics snapshot: chips, detail sheets, scoreboard figures, health,
 * codec lists, component rows and per-decoder colours. lines() and details() both ask passedOver()
 * whether a decoder was skipped, and details() also draws on codecs(), skipped() and figures().
 * The colours from rgb() are also used for the chart bars, so a row and its bars match. The only
 * instance state is the lazily built panel: the first panel() call subscribes to the host's
 * readiness, and the callback later fills in either the panel or the problem.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.core.video.DecodeMetrics;
import com.callaza.soundstage.core.video.ProviderReasons;

import dev.calbevel.armalib.media.ArmaMedia;
import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.ProviderAttempt;
import dev.calbevel.armaweave.media.widgets.MediaPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Turns the runtime's decoder list into rows a window can show: ids, names, the colour that
 * matches a decoder's bars, and its switches.
 */
public final class ComputerDecoders {

    /**
     * The colours decoders take in turn, packed RGB.
     */
    private static final int[] COLOURS = {
        0x4A90E2, 0xFF9800, 0x4CAF50, 0x9C27B0,
        0x00BCD4, 0xE91E63, 0xFFC107, 0x8BC34A
    };

    /** Grey, for what no decoder produced. */
    private static final int NO_DECODER = 0x9E9E9E;

    private static final String DASH = "\u2013"; // en dash, the "nothing" of a detail sheet

    /**
     * Codec names to the typed codec. The runtime may report names it has no type for;
     * {@link #codecs} copes with the unknown ones.
     */
    private static final Map<String, Codec> NAMES = names();

    /**
     * Set only inside the readiness callback. It stays null for good if the host failed or the
     * panel constructor threw, and then problem holds the message.
     */
    private volatile MediaPanel panel;
    /**
     * A failure with no message is stored as the text "null", because String.valueOf is given a
     * null String.
     */
    private volatile String problem;
    /**
     * Makes sure ArmaMedia.ready() is subscribed to once, however often panel() is polled.
     */
    private boolean asked;

    /** One optional component, ready to show. */
    public record Pack(String id, String title, String adds, String detail, boolean failed,
                String licenceLine, String release,
                boolean installed, boolean busy, boolean agreeAgain) {
    }

    /**
     * The panel, or {@code null} until the host is up. Built on first ask; the first call returns
     * {@code null} because the host arrives later.
     */
    MediaPanel panel() {
        if (!asked) {
            asked = true;
            ArmaMedia.ready().whenComplete((host, failure) -> {
                if (failure != null) {
                    problem = String.valueOf(failure.getMessage());
                    return;
                }
                try {
                    this.panel = new MediaPanel(host.settings(), () -> {
                    });
                } catch (Exception e) {
                    problem = String.valueOf(e.getMessage());
                }
            });
        }
        return panel;
    }

    String problem() {
        return problem;
    }

    /**
     * One Playback-details row, already resolved to the language the reader chose.
     */
    public record Figure(String label, String value) {
    }

    /**
     * Whether the picture is keeping up, read once, so the tile and the window cannot disagree.
     */
    public enum Health {
        NONE("", ""),             // nothing playing yet: the row is left unwritten
        SMOOTH("health_smooth", "good"),
        DROPPING("health_dropping", "warn");

        /** The wording, as a lang key the caller resolves; {@code ""} prints nothing at all. */
        public final String key;

        /** The style kind: {@code good}, {@code warn}. */
        public final String kind;

        Health(String key, String kind) {
            this.key = key;
            this.kind = kind;
        }
    }

    /** Reads whether the picture is keeping up. Nothing plays nothing, so it reads nothing. */
    public static Health health(DecodeMetrics.Snapshot m) {
        // NONE when there is no snapshot, no chosen provider, or nothing shown yet and no film
        // rate known. With shown 0 but filmRate 24, it falls through to SMOOTH or DROPPING.
        if (m == null || m.provider() == null || (m.shown() == 0 && Double.isNaN(m.filmRate()))) {
            return Health.NONE;
        }
        // Any frame missed during the play, even one, reads as DROPPING.
        return m.missed() > 0 ? Health.DROPPING : Health.SMOOTH;
    }

    /**
     * One row per decoder, in priority order, with a chip for its state. {@code words} turns the
     * chip keys into the reader's language.
     */
    public static List<DecodersModel.Decoder> lines(List<MediaPanel.Line> providers,
                                                    DecodeMetrics.Snapshot m, String opened,
                                                    Function<String, String> words) {
        List<DecodersModel.Decoder> out = new ArrayList<>();
        // With no snapshot inUse is null, and equals(null) is false for every id, so no line can
        // be IN_USE.
        String inUse = m == null ? null : m.provider();
        for (int i = 0; i < providers.size(); i++) {
            MediaPanel.Line line = providers.get(i);
            boolean on = line.enabled();
            Chip chip;
            // The checks run in order of precedence: a disabled line reads OFF even if the
            // snapshot names it as in use, and a skip reason beats a non-empty failure state.
            if (!on) {
                chip = Chip.OFF;
            } else if (line.id().equals(inUse)) {
                chip = Chip.IN_USE;
            } else if (passedOver(providers, m, line.id()) != null) {
                chip = Chip.SKIPPED;
            } else if (line.state() == null || line.state().isEmpty()) {
                chip = Chip.READY;
            } else {
                chip = Chip.FAILED;
            }
            // The 1-based priority rank is the list position. The colour is keyed by id, so it
            // does not follow the rank. The last flag marks the row whose details are open.
            out.add(new DecodersModel.Decoder(
                line.id(), line.title(), "", hex(providers, line.id()), on, true,
                i + 1, words.apply(chip.key), chip.kind, line.id().equals(opened)));
        }
        return out;
    }

    /**
     * Why the decoder {@code id} was passed over, or {@code null}. Once a decoder is in use, only
     * those listed before it count as passed over.
     */
    static ProviderAttempt passedOver(List<MediaPanel.Line> providers, DecodeMetrics.Snapshot m,
                                      String id) {
        // With no snapshot the lookup gets null skips. The check below then returns early on a
        // null attempt or a null provider, so m is dereferenced only when it is known to be
        // non-null.
        ProviderAttempt attempt = ProviderReasons.of(m == null ? null : m.skipped(), id);
        // While nothing is in use, every recorded skip counts.
        if (attempt == null || m.provider() == null) {
            return attempt;
        }
        // Walks in priority order. Example: with lines A, B, C and B in use, A's recorded skip is
        // kept, but C's is dropped because B is reached first.
        for (MediaPanel.Line line : providers) {
            if (line.id().equals(id)) {
                return attempt;
            }
            if (line.id().equals(m.provider())) {
                return null;
            }
        }
        // An id that no line names keeps its recorded reason.
        return attempt;
    }

    /** What one decoder is currently saying about one line, as a badge. */
    enum Chip {
        IN_USE("chip_in_use", "accent"), READY("chip_ready", "good"), SKIPPED("chip_skipped", "warn"),
        OFF("chip_off", "muted"), FAILED("chip_failed", "warn");

        final String key;
        final String kind;

        Chip(String key, String kind) {
            this.key = key;
            this.kind = kind;
        }
    }

    /** Whether, and how, decoding stands at the moment. */
    public enum Now {
        OFF,        // Decoders turned off: nothing decodes, by choice
        NONE_YET,   // a decoder is chosen but has not drawn a frame yet
        IN_USE      // a decoder is producing frames
    }

    public static Now now(List<MediaPanel.Line> providers, DecodeMetrics.Snapshot m) {
        boolean anyOn = false;
        for (MediaPanel.Line line : providers) {
            anyOn |= line.enabled();
        }
        // All lines off reads OFF even if the snapshot still names a provider.
        if (!anyOn) {
            return Now.OFF;
        }
        if (m == null || m.provider() == null) {
            return Now.NONE_YET;
        }
        MediaPanel.Line used = line(providers, m.provider());
        // The chosen line must still be on. A provider no line names cannot be re-checked, and
        // counts as in use once it has shown frames.
        return (used == null ? m.shown() > 0 : used.enabled()) ? Now.IN_USE : Now.NONE_YET;
    }

    /** The line whose id is {@code id}, or {@code null}. */
    public static MediaPanel.Line line(List<MediaPanel.Line> providers, String id) {
        for (MediaPanel.Line line : providers) {
            if (line.id().equals(id)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Everything a reader asks about one line, resolved here so the window has nothing to compose.
     */
    public static DecodersModel.Details details(List<MediaPanel.Line> providers,
                                                MediaPanel.Line line, DecodeMetrics.Snapshot m,
                                                Function<String, String> words) {
        // Only the decoder named by the snapshot gets the playback fields.
        boolean inUse = m != null && line.id().equals(m.provider());
        String decodes = codecs(line.decodes());
        // The location is appended with a middle dot, e.g. codecs "AVC" and where "X" give "AVC ·
        // X", or just "X" when no codec names are listed.
        if (line.where() != null && !line.where().isEmpty()) {
            decodes = decodes.isEmpty() ? line.where() : decodes + " \u00b7 " + line.where();
        }
        ProviderAttempt skipped = passedOver(providers, m, line.id());
        // State and skipped both say why nothing plays, from two angles: the one that asked and
        // was refused vs the one that was looked at and passed over. Both can hold at once.
        String problem = line.state() == null ? "" : line.state();
        String why = skipped == null ? "" : skipped.message();
        // A decoder not in use gets blank counters and an empty figure list, but keeps its skip
        // reason and its failure state.
        if (!inUse) {
            return new DecodersModel.Details(decodes, nonNull(line.speed()), skipped(skipped, words),
                why, problem, "", "", "", "", List.of());
        }
        return new DecodersModel.Details(decodes, nonNull(line.speed()), skipped(skipped, words),
            why, problem,
            Long.toString(m.stops()), Long.toString(m.caughtUp()),
            measured(m.copyMs(), m.frameMs(), words), Long.toString(m.reopened()),
            figures(m, words));
    }

    /** A measured figure against the frame it has to fit, or blank before anything was measured. */
    private static String measured(double valueMs, double frameMs, Function<String, String> words) {
        return Double.isNaN(valueMs) ? "" : ofFrame(valueMs, frameMs, words);
    }

    /** Why this one was looked at and not used, in the reader's language. */
    static String skipped(ProviderAttempt a, Function<String, String> words) {
        if (a == null) {
            return "";
        }
        // The switch has no default, so every ProviderAttempt outcome must be given its own key
        // here.
        String s = switch (a.outcome()) {
            case NOT_AVAILABLE -> "skip_not_available";
            case DECLINED_FORMAT -> "skip_declined";
            case FAILED_TO_OPEN -> "skip_failed_open";
            case FAILED_MID_STREAM -> "skip_failed_mid";
        };
        return words.apply(s);
    }

    /** This play's scoreboard, top to bottom, each number carrying its unit. */
    public static List<Figure> figures(DecodeMetrics.Snapshot m, Function<String, String> words) {
        List<Figure> out = new ArrayList<>();
        if (m == null || m.provider() == null) {
            return out;
        }
        // Shown and missed appear together, under the same condition that keeps health() from
        // reading NONE.
        if (m.shown() > 0 || !Double.isNaN(m.filmRate())) {
            out.add(new Figure(words.apply("col_shown"), shown(m, words)));
            out.add(new Figure(words.apply("col_missed"), Long.toString(m.missed())));
        }
        if (!Double.isNaN(m.longestHoldMs())) {
            out.add(new Figure(words.apply("col_hold"), hold(m, words)));
        }
        if (!Double.isNaN(m.readyAheadMs())) {
            // Always signed, e.g. 12 reads "+12 ms" and -5 reads "-5 ms".
            out.add(new Figure(words.apply("col_ready"), signedMs(m.readyAheadMs())));
        }
        if (!Double.isNaN(m.decodeMs())) {
            out.add(new Figure(words.apply("col_decode"), ofFrame(m.decodeMs(), m.frameMs(), words)));
        }
        return out;
    }

    /**
     * The codec names, video codecs first; a name with no known type falls to the end rather
     * than being dropped.
     */
    static String codecs(String decodes) {
        return String.join(", ", ordered(decodes));
    }

    private static List<String> ordered(String decodes) {
        List<String> video = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        // Null or blank input gives an empty list, so codecs() returns "".
        if (decodes == null || decodes.isBlank()) {
            return video;
        }
        // Names are trimmed and empty pieces skipped, so "AVC,, " keeps only AVC. Duplicates are
        // kept. Example: if only the second of "a, b, c" is a known video codec, the result is "b,
        // a, c", with the others keeping their order.
        for (String name : decodes.split(",")) {
            String n = name.trim();
            if (n.isEmpty()) {
                continue;
            }
            // The lookup is exact and case-sensitive, so an unmatched spelling lands in rest.
            Codec codec = NAMES.get(n);
            (codec != null && codec.isVideo() ? video : rest).add(n);
        }
        video.addAll(rest);
        return video;
    }

    private static Map<String, Codec> names() {
        Map<String, Codec> out = new HashMap<>();
        for (Codec c : Codec.values()) {
            // Every enum constant is findable by its own name; the two aliases below are added on
            // top.
            out.put(c.name(), c);
        }
        // The common names of AVC and HEVC.
        out.put("H.264", Codec.AVC);
        out.put("H.265", Codec.HEVC);
        // The result is immutable, because NAMES is shared by every caller.
        return Map.copyOf(out);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * The optional components as rows the window renders; {@code size} and {@code status} are
     * joined into one detail.
     */
    public static List<Pack> packs(List<MediaPanel.PackLine> lines) {
        List<Pack> out = new ArrayList<>();
        for (MediaPanel.PackLine k : lines) {
            // The component's detail goes into the adds field, and size and status are joined by
            // string concatenation into detail. Unlike the other text fields they are not passed
            // through nonNull, so a null size or status shows as "null".
            out.add(new Pack(k.id(), k.title(), nonNull(k.detail()),
                k.size() + " \u00b7 " + k.status(), k.failed(), nonNull(k.attribution()),
                nonNull(k.release()), k.installed(), k.busy(), k.agreeAgain()));
        }
        return out;
    }

    /**
     * The colour telling this decoder's output from another's, packed RGB.
     */
    static int rgb(List<MediaPanel.Line> providers, String id) {
        if (id == null) {
            return NO_DECODER;
        }
        // place counts the listed ids that sort before id, so the colour follows alphabetical
        // rank, not priority, and reordering decoders does not recolour them. Example: with ids b,
        // a, c, id c gets place 2, which is 0x4CAF50.
        int place = 0;
        boolean listed = false;
        for (MediaPanel.Line line : providers) {
            int order = line.id().compareTo(id);
            if (order == 0) {
                listed = true;
            } else if (order < 0) {
                place++;
            }
        }
        // A ninth listed id wraps back to the first colour. An unlisted id is coloured from its
        // hash, and floorMod keeps a negative hash a valid index.
        return COLOURS[listed ? place % COLOURS.length : Math.floorMod(id.hashCode(), COLOURS.length)];
    }

    /**
     * The decoder's colour as {@code #RRGGBB}.
     */
    static String hex(List<MediaPanel.Line> providers, String id) {
        // Pads to six digits, so 0x00BCD4 prints as "#00BCD4" rather than "#BCD4".
        return String.format(Locale.ROOT, "#%06X", rgb(providers, id));
    }

    static String shown(DecodeMetrics.Snapshot m, Function<String, String> words) {
        double rate = m.filmRate();
        if (Double.isNaN(rate)) {
            return Integer.toString(m.shown());
        }
        // The shown_of pattern receives the shown count and the rounded rate, e.g. 240 and 23.976,
        // which rounds to 24.
        return String.format(Locale.ROOT, words.apply("shown_of"), m.shown(), Math.round(rate));
    }

    static String hold(DecodeMetrics.Snapshot m, Function<String, String> words) {
        if (Double.isNaN(m.longestHoldMs())) {
            return DASH;
        }
        // Without a known frame length, the longest hold prints as plain milliseconds.
        if (Double.isNaN(m.frameMs())) {
            return String.format(Locale.ROOT, "%.0f ms", m.longestHoldMs());
        }
        return String.format(Locale.ROOT, words.apply("hold_of"),
            Math.round(m.longestHoldMs()), Math.round(m.frameMs()));
    }

    static String ofFrame(double valueMs, double frameMs, Function<String, String> words) {
        if (Double.isNaN(valueMs)) {
            return DASH;
        }
        // Values under 10 keep one decimal and larger ones none, e.g. 3.14 gives "3.1 ms" and 12.6
        // gives "13 ms".
        String value = String.format(Locale.ROOT, valueMs >= 10 ? "%.0f ms" : "%.1f ms", valueMs);
        return Double.isNaN(frameMs) ? value
            : String.format(Locale.ROOT, words.apply("copy_of"), value, Math.round(frameMs));
    }

    static String signedMs(double value) {
        return Double.isNaN(value) ? DASH : String.format(Locale.ROOT, "%+.0f ms", value);
    }
}
