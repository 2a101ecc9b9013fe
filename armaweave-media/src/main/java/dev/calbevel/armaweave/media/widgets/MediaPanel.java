/*
 * Backs the media settings card: it turns a MediaSettings object into flat, immutable row values
 * and forwards the card's actions back to it. Getters such as getProviders and getPacks rebuild
 * their rows from settings on every call, so the only state held here is the licence currently
 * open. Actions change settings (enable, reorder, check, install, remove), and the next read of
 * the getters shows the change. Closing the card runs the supplied callback.
 */
package dev.calbevel.armaweave.media.widgets;

import dev.calbevel.armaweave.bind.UiAction;
import dev.calbevel.armaweave.bind.UiModel;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.proof.Report;
import dev.calbevel.armaweave.media.settings.Capabilities;
import dev.calbevel.armaweave.media.settings.Consent;
import dev.calbevel.armaweave.media.settings.MediaSettings;
import dev.calbevel.armaweave.media.settings.Pack;
import dev.calbevel.armaweave.media.settings.PackState;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The media card: the decoders in their order, the packs on offer, and the licence view.
 */
public final class MediaPanel {

    /**
     * Source of every value shown and target of every action; it is read afresh on each getter
     * call, not cached.
     */
    private final MediaSettings settings;

    /**
     * Run once for each close action; nothing else here calls it.
     */
    private final Runnable onClose;

    /**
     * Licence being viewed, or null when none is open; showLicence sets it, closeLicence clears
     * it, and it is the panel's only mutable field.
     */
    private Licence licence;

    /**
     * Stores both references as given; the constructor does no other work and builds no rows.
     */
    public MediaPanel(MediaSettings settings, Runnable onClose) {
            this.settings = settings;
            this.onClose = onClose;
    }

    /**
     * One decoder row. All fields are final, so a change means building a new Line, for instance
     * through toBuilder; first and last mark whether the decoder sits at either end of the
     * configured order.
     */
    @UiModel
    public static final class Line {
            private final String id;
            private final String title;
            private final String decodes;
            private final String where;
            private final String speed;
            private final String state;

            private final boolean enabled;
            private final boolean first;
            private final boolean last;

            private Line(
                    String id,
                    String title,
                    String decodes,
                    String where,
                    String speed,
                    String state,
                    boolean enabled,
                    boolean first,
                    boolean last) {
                    this.id = id;
                    this.title = title;
                    this.decodes = decodes;
                    this.where = where;
                    this.speed = speed;
                    this.state = state;
                    this.enabled = enabled;
                    this.first = first;
                    this.last = last;
            }

            public static Builder builder() { return new Builder(); }
            /**
             * Copies every field, so a caller can alter one value and build a new row without
             * touching this one.
             */
            public Builder toBuilder() {
                    Builder b = new Builder();
                    b.id = this.id;
                    b.title = this.title;
                    b.decodes = this.decodes;
                    b.where = this.where;
                    b.speed = this.speed;
                    b.state = this.state;
                    b.enabled = this.enabled;
                    b.first = this.first;
                    b.last = this.last;
                    return b;
            }

            public String id() { return id; }
            public String title() { return title; }
            public String decodes() { return decodes; }
            public String where() { return where; }
            public String speed() { return speed; }
            public String state() { return state; }
            public boolean enabled() { return enabled; }
            public boolean first() { return first; }
            public boolean last() { return last; }

            @Override public boolean equals(Object o) {
                    // Null-safe, field-by-field comparison; hashCode below mixes the same nine
                    // fields, so equal rows always hash alike.
                    if (!(o instanceof Line)) return false;
                    Line x = (Line) o;
                    return java.util.Objects.equals(id, x.id) && java.util.Objects.equals(title, x.title) && java.util.Objects.equals(decodes, x.decodes) && java.util.Objects.equals(where, x.where) && java.util.Objects.equals(speed, x.speed) && java.util.Objects.equals(state, x.state) && enabled == x.enabled && first == x.first && last == x.last;
            }
            @Override public int hashCode() {
                    int h = 1;
                    h = h * 31 + (id == null ? 0 : id.hashCode());
                    h = h * 31 + (title == null ? 0 : title.hashCode());
                    h = h * 31 + (decodes == null ? 0 : decodes.hashCode());
                    h = h * 31 + (where == null ? 0 : where.hashCode());
                    h = h * 31 + (speed == null ? 0 : speed.hashCode());
                    h = h * 31 + (state == null ? 0 : state.hashCode());
                    h = h * 31 + Boolean.hashCode(enabled);
                    h = h * 31 + Boolean.hashCode(first);
                    h = h * 31 + Boolean.hashCode(last);
                    return h;
            }
            @Override public String toString() { return "Line[id=" + id + ", title=" + title + ", decodes=" + decodes + ", where=" + where + ", speed=" + speed + ", state=" + state + ", enabled=" + enabled + ", first=" + first + ", last=" + last + "]"; }

            public static final class Builder {
                    /**
                     * Every field starts as null or false, so an unset field builds a row with
                     * null text rather than failing.
                     */
                    private String id = null;
                    private String title = null;
                    private String decodes = null;
                    private String where = null;
                    private String speed = null;
                    private String state = null;
                    private boolean enabled = false;
                    private boolean first = false;
                    private boolean last = false;
                    private Builder() {}
                    public Builder id(String v) { this.id = v; return this; }
                    public Builder title(String v) { this.title = v; return this; }
                    public Builder decodes(String v) { this.decodes = v; return this; }
                    public Builder where(String v) { this.where = v; return this; }
                    public Builder speed(String v) { this.speed = v; return this; }
                    public Builder state(String v) { this.state = v; return this; }
                    public Builder enabled(boolean v) { this.enabled = v; return this; }
                    public Builder first(boolean v) { this.first = v; return this; }
                    public Builder last(boolean v) { this.last = v; return this; }
                    public Line build() {
                            return new Line(id, title, decodes, where, speed, state, enabled, first, last);
                    }
            }
    }

    /**
     * One pack row: display text plus flags derived from the pack's state. installed, on, busy and
     * failed all follow from the PackState, while agreeAgain and agreement carry the consent side.
     */
    @UiModel
    public static final class PackLine {
            private final String id;
            private final String title;
            private final String detail;
            private final String providedBy;
            private final String size;
            private final String status;
            private final String attribution;
            private final String release;

            private final boolean installed;
            private final boolean on;
            private final boolean busy;
            private final boolean failed;
            private final boolean agreeAgain;

            private final String agreement;

            private PackLine(
                    String id,
                    String title,
                    String detail,
                    String providedBy,
                    String size,
                    String status,
                    String attribution,
                    String release,
                    boolean installed,
                    boolean on,
                    boolean busy,
                    boolean failed,
                    boolean agreeAgain,
                    String agreement) {
                    this.id = id;
                    this.title = title;
                    this.detail = detail;
                    this.providedBy = providedBy;
                    this.size = size;
                    this.status = status;
                    this.attribution = attribution;
                    this.release = release;
                    this.installed = installed;
                    this.on = on;
                    this.busy = busy;
                    this.failed = failed;
                    this.agreeAgain = agreeAgain;
                    this.agreement = agreement;
            }

            public static Builder builder() { return new Builder(); }
            public Builder toBuilder() {
                    Builder b = new Builder();
                    b.id = this.id;
                    b.title = this.title;
                    b.detail = this.detail;
                    b.providedBy = this.providedBy;
                    b.size = this.size;
                    b.status = this.status;
                    b.attribution = this.attribution;
                    b.release = this.release;
                    b.installed = this.installed;
                    b.on = this.on;
                    b.busy = this.busy;
                    b.failed = this.failed;
                    b.agreeAgain = this.agreeAgain;
                    b.agreement = this.agreement;
                    return b;
            }

            public String id() { return id; }
            public String title() { return title; }
            public String detail() { return detail; }
            public String providedBy() { return providedBy; }
            public String size() { return size; }
            public String status() { return status; }
            public String attribution() { return attribution; }
            public String release() { return release; }
            public boolean installed() { return installed; }
            public boolean on() { return on; }
            public boolean busy() { return busy; }
            public boolean failed() { return failed; }
            public boolean agreeAgain() { return agreeAgain; }
            public String agreement() { return agreement; }

            /**
             * Compares all fourteen fields null-safely; hashCode mixes the same set in the same
             * order.
             */
            @Override public boolean equals(Object o) {
                    if (!(o instanceof PackLine)) return false;
                    PackLine x = (PackLine) o;
                    return java.util.Objects.equals(id, x.id) && java.util.Objects.equals(title, x.title) && java.util.Objects.equals(detail, x.detail) && java.util.Objects.equals(providedBy, x.providedBy) && java.util.Objects.equals(size, x.size) && java.util.Objects.equals(status, x.status) && java.util.Objects.equals(attribution, x.attribution) && java.util.Objects.equals(release, x.release) && installed == x.installed && on == x.on && busy == x.busy && failed == x.failed && agreeAgain == x.agreeAgain && java.util.Objects.equals(agreement, x.agreement);
            }
            @Override public int hashCode() {
                    int h = 1;
                    h = h * 31 + (id == null ? 0 : id.hashCode());
                    h = h * 31 + (title == null ? 0 : title.hashCode());
                    h = h * 31 + (detail == null ? 0 : detail.hashCode());
                    h = h * 31 + (providedBy == null ? 0 : providedBy.hashCode());
                    h = h * 31 + (size == null ? 0 : size.hashCode());
                    h = h * 31 + (status == null ? 0 : status.hashCode());
                    h = h * 31 + (attribution == null ? 0 : attribution.hashCode());
                    h = h * 31 + (release == null ? 0 : release.hashCode());
                    h = h * 31 + Boolean.hashCode(installed);
                    h = h * 31 + Boolean.hashCode(on);
                    h = h * 31 + Boolean.hashCode(busy);
                    h = h * 31 + Boolean.hashCode(failed);
                    h = h * 31 + Boolean.hashCode(agreeAgain);
                    h = h * 31 + (agreement == null ? 0 : agreement.hashCode());
                    return h;
            }
            @Override public String toString() { return "PackLine[id=" + id + ", title=" + title + ", detail=" + detail + ", providedBy=" + providedBy + ", size=" + size + ", status=" + status + ", attribution=" + attribution + ", release=" + release + ", installed=" + installed + ", on=" + on + ", busy=" + busy + ", failed=" + failed + ", agreeAgain=" + agreeAgain + "]"; }

            public static final class Builder {
                    private String id = null;
                    private String title = null;
                    /**
                     * Unlike the other text fields, detail and agreement default to an empty
                     * string instead of null.
                     */
                    private String detail = "";
                    private String providedBy = null;
                    private String size = null;
                    private String status = null;
                    private String attribution = null;
                    private String release = null;
                    private boolean installed = false;
                    private boolean on = false;
                    private boolean busy = false;
                    private boolean failed = false;
                    private boolean agreeAgain = false;
                    private String agreement = "";
                    private Builder() {}
                    public Builder id(String v) { this.id = v; return this; }
                    public Builder title(String v) { this.title = v; return this; }
                    public Builder detail(String v) { this.detail = v; return this; }
                    public Builder providedBy(String v) { this.providedBy = v; return this; }
                    public Builder size(String v) { this.size = v; return this; }
                    public Builder status(String v) { this.status = v; return this; }
                    public Builder attribution(String v) { this.attribution = v; return this; }
                    public Builder release(String v) { this.release = v; return this; }
                    public Builder installed(boolean v) { this.installed = v; return this; }
                    public Builder on(boolean v) { this.on = v; return this; }
                    public Builder busy(boolean v) { this.busy = v; return this; }
                    public Builder failed(boolean v) { this.failed = v; return this; }
                    public Builder agreeAgain(boolean v) { this.agreeAgain = v; return this; }
                    public Builder agreement(String v) { this.agreement = v; return this; }
                    /**
                     * Passes the fields straight through with no checks, so title or status may be
                     * null if never set.
                     */
                    public PackLine build() {
                            return new PackLine(id, title, detail, providedBy, size, status, attribution, release, installed, on, busy, failed, agreeAgain, agreement);
                    }
            }
    }

    /** The listed decoders that decode something, in the configured order. */
    public List<Line> getProviders() {
            // The outer loop walks the configured order, so rows come out in that order. A
            // provider whose id is not in the order never appears, and an id listed twice yields
            // two rows. Providers that are not listed, or that decode no codec, are skipped.
            final var out = new ArrayList<Line>();
            // Order and report are read once, so every row built in one call sees the same
            // snapshot.
            final var order = settings.order();
            final var report = settings.report();

            for (final var id : order) {
                    for (final var p : settings.providers()) {
                            if (p.id().equals(id) && settings.listed(p) && !p.codecs().isEmpty()) {
                                    out.add(line(p, report, order));
                            }
                    }
            }

            return out;
    }

    private Line line(DecoderProvider p, Report r, List<String> order) {
            // Names are mapped before sorting, so the sort is by display name: a provider decoding
            // HEVC and AVC shows "H.264, H.265".
            final var names = new ArrayList<String>();
            for (final var codec : p.codecs()) {
                    // Display names for the common codecs
                    names.add(
                            codec.name().equals("AVC")
                                    ? "H.264"
                                    : codec.name().equals("HEVC") ? "H.265" : codec.name());
            }
            // Sort
            Collections.sort(names);

            // With no report at all, Capabilities is not consulted and speed stays null; either
            // that or a null from Capabilities shows the notChecked word.
            final var speed = r == null ? null : Capabilities.speed(r, p.id());

            // Readiness comes from the provider's own state, not from the report.
            final var ready = p.state().ready();

            // first and last use indexOf, which finds the earliest occurrence: with order [a, b,
            // c], a gets first=true, c gets last=true and b gets neither. The id is always in the
            // order here, because getProviders only calls this for ids it found there.
            return Line.builder()
                    .id(p.id())
                    .title(title(p.id()))
                    .decodes(String.join(", ", names))
                    .where(
                            settings.word(
                                    p.hardware()
                                            ? "armaweave.media.card"
                                            : "armaweave.media.cpu"))
                    .speed(speed == null ? settings.word("armaweave.media.notChecked") : speed)
                    // The reason is shown only for decoders that are neither ready nor disabled
                    .state(
                            ready || p.state().code() == DecoderProvider.State.Code.DISABLED
                                    ? ""
                                    : p.state().reason())
                    .enabled(settings.on(p))
                    .first(order.indexOf(p.id()) == 0)
                    .last(order.indexOf(p.id()) == order.size() - 1)
                    .build();
    }

    private String title(String id) {
            // Looks up a word keyed by the provider id and falls back to the raw id only when the
            // lookup gives null; an empty string is shown as is.
            final var t = settings.word("armaweave.media.provider." + id);
            return t != null ? t : id;
    }

    /** The packs offered, with state and licence. */
    public List<PackLine> getPacks() {
            // One row per pack, in settings.packs() order. Each pack's state is fetched once, and
            // every flag below derives from that single value.
            final var out = new ArrayList<PackLine>();
            for (final var p : settings.packs()) {
                    final var s = settings.state(p.id());
                    // installing and failing become the row's busy and failed flags; on is true
                    // only for READY, so an OFF pack is installed but not on.
                    final var installing = s.code() == PackState.Code.DOWNLOADING;
                    final var failing = s.code() == PackState.Code.FAILED;

                    // The switch is exhaustive over PackState.Code with no default, so adding a
                    // code breaks compilation here until that code gets a status.
                    final String status =
                            switch (s.code()) {
                                case NOT_INSTALLED -> settings.word("armaweave.media.notInstalled");
                                // The percentage uses integer division on longs and truncates:
                                // done 314572 of 629040 gives 31457200 / 629040 = 50. A total of
                                // zero shows 0% instead of dividing by zero.
                                case DOWNLOADING ->
                                        settings.word("armaweave.media.downloading")
                                                + " "
                                                + (s.of() == 0L ? 0L : 100L * s.done() / s.of())
                                                + "%";
                                case READY -> settings.word("armaweave.media.readyOn");
                                case OFF -> settings.word("armaweave.media.readyOff");
                                // The failure reason is appended verbatim after the word and a
                                // colon.
                                case FAILED -> settings.word("armaweave.media.failed") + ": " + s.reason();
                            };

                    // Size divides the download byte count from settings by 1e6 and keeps one
                    // decimal, so 629040 bytes prints as 0.6 MB. String.format uses the default
                    // locale, which may use a comma as the decimal mark.
                    out.add(
                            PackLine.builder()
                                    .id(p.id())
                                    .title(settings.packTitle(p))
                                    .detail(settings.packDetail(p))
                                    .providedBy(p.providedBy())
                                    .size(String.format("%.1f MB", settings.downloadBytes(p.id()) / 1e6))
                                    .status(status)
                                    .attribution(p.attribution())
                                    .release(p.releaseUrl())
                                    .installed(s.installed())
                                    .on(s.code() == PackState.Code.READY)
                                    .busy(installing)
                                    .failed(failing)
                                    // An installed pack with an update that needs fresh consent
                                    // asks for agreement again.
                                    .agreeAgain(
                                            s.installed()
                                                    && settings.updatable(p.id())
                                                    && settings.needsConsent(p.id()))
                                    .agreement(s.installed() ? settings.agreement(p.id()) : "")
                                    .build());
            }
            return out;
    }

    public List<String> getStatus() {
            // The report only decides whether there is anything to show: with none, the list is
            // empty; otherwise the lines come from settings.state(), not from the report itself.
            final var r = settings.report();
            return r == null ? List.of() : settings.state().status();
    }

    /**
     * Delegates directly to settings, so the value is read fresh each time.
     */
    public boolean isChecking() {
            return settings.checking();
    }

    /** True if any pack is offered. */
    public boolean isPacksOffered() {
            // Checks only whether the pack list is empty, not the state of any pack.
            return !settings.packs().isEmpty();
    }

    /** The licence shown, with the id and title of its pack. */
    @UiModel
    public static final class Licence {
            /**
             * Three strings stored as given; instances come only from of, and nothing here rejects
             * nulls.
             */
            private final String packId;
            private final String title;
            private final String text;

            private Licence(String packId, String title, String text) {
                    this.packId = packId;
                    this.title = title;
                    this.text = text;
            }

            public static Licence of(String packId, String title, String text) {
                    return new Licence(packId, title, text);
            }

            public String packId() { return packId; }
            public String title() { return title; }
            public String text() { return text; }

            @Override
            public boolean equals(Object o) {
                    if (!(o instanceof Licence)) return false;
                    Licence x = (Licence) o;
                    return java.util.Objects.equals(packId, x.packId) && java.util.Objects.equals(title, x.title) && java.util.Objects.equals(text, x.text);
            }

            @Override
            public int hashCode() {
                    int h = 1;
                    h = h * 31 + (packId == null ? 0 : packId.hashCode());
                    h = h * 31 + (title == null ? 0 : title.hashCode());
                    h = h * 31 + (text == null ? 0 : text.hashCode());
                    return h;
            }

            @Override
            public String toString() {
                    return "Licence[packId=" + packId + ", title=" + title + ", text=" + text + "]";
            }
    }

    /**
     * Returns null when no licence is open; isLicenceOpen tests exactly that.
     */
    public Licence getLicence() { return licence; }
    public boolean isLicenceOpen() { return licence != null; }

    @UiAction
    public void toggle(String id) {
            // Every provider with a matching id is flipped from its current on state; an unknown
            // id changes nothing.
            for (final var p : settings.providers()) {
                    if (p.id().equals(id)) settings.setEnabled(id, !settings.on(p));
            }
    }

    /**
     * up passes -1 to settings.move and down passes +1; the panel itself does no bounds check on
     * the position.
     */
    @UiAction
    public void up(String id) { settings.move(id, -1); }
    @UiAction
    public void down(String id) { settings.move(id, 1); }

    @UiAction
    public void check(String id) {
            // Starts a check for each provider whose id matches; an unknown id starts none.
            for (final var p : settings.providers()) {
                    if (p.id().equals(id)) settings.check(p);
            }
    }

    /**
     * The cast makes the null argument select the check overload that takes a DecoderProvider.
     */
    @UiAction
    public void checkAll() { settings.check((DecoderProvider) null); }

    @UiAction
    public void download(String packId) {
        final Pack p = settings.pack(packId);
        // Consent is recorded at click time with the pack's current terms version and the value
        // from settings.who(), then handed to install along with the pack id.
        settings.install(p.id(), Consent.of(settings.who(), Instant.now(), p.id(), p.termsVersion()));
    }

    @UiAction
    public void showLicence(String packId) {
            // Replaces any licence already open. Title and text are looked up now, so later
            // changes to settings do not alter the view already open.
            licence = Licence.of(packId, settings.packTitle(settings.pack(packId)), settings.licence(packId));
    }

    @UiAction
    public void closeLicence() { licence = null; }

    @UiAction
    public void togglePack(String id) {
            // Only READY switches the pack off; any other code asks settings to enable it. So
            // READY gives enable(id, false), and OFF gives enable(id, true).
            settings.enable(id, settings.state(id).code() != PackState.Code.READY);
    }

    /** Updates with fresh consent when the terms need it, otherwise installs without asking again. */
    @UiAction
    public void update(String id) {
            // Going through download builds a new Consent with the pack's current termsVersion;
            // the else branch installs with a null consent.
            if (settings.needsConsent(id)) download(id);
            else settings.install(id, null);
    }
    @UiAction
    public void remove(String id) { settings.remove(id); }
    /**
     * Runs the callback on every call; the panel does not track whether it is already closed.
     */
    @UiAction
    public void close() { onClose.run(); }
}
