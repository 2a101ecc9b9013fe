/*
 * Models the media part of the settings screen. It merges a catalogue of packs, filtered to this
 * platform, with keys kept in the host store and with transient per-pack work states. Every change
 * writes the store, then apply() rebuilds the switches and pushes them to the decoder process and
 * the decoders, then the change listener runs. Downloads and proof runs go to a shared daemon
 * pool. The working map is guarded by this object's monitor, while store-backed facts are read
 * fresh on each call. The window reads state(), sends edits through send() and sends button
 * presses through check(path).
 */
package dev.calbevel.armaweave.media.settings;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.codec.Decoders;
import dev.calbevel.armaweave.media.process.DecoderProcess;
import dev.calbevel.armaweave.media.proof.Proof;
import dev.calbevel.armaweave.media.proof.Proofs;
import dev.calbevel.armaweave.media.proof.Report;
import dev.calbevel.armaweave.media.wire.Platform;
import dev.calbevel.armaweave.widgets.SettingsSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.LongBinaryOperator;

/**
 * The media section of the settings screen, as data: what is installed, what is turned on,
 * the order decoders run in, the latest proof, and what each of them decodes.
 *
 * <p>The host window shows {@link #state()} and sends the {@link SettingsSource} verbs back.
 */
public final class MediaSettings implements SettingsSource {

    // Daemon threads for downloads and proof runs.
    private static final ExecutorService WORK = Executors.newCachedThreadPool(r -> {
        // Daemon threads do not keep the JVM alive, so an unfinished download or proof never
        // blocks exit. The cached pool reuses idle threads and otherwise grows on demand.
        Thread t = new Thread(r, "armaweave-media-settings");
        t.setDaemon(true);
        return t;
    });

    private final MediaHost host;
    private final List<Pack> catalog;
    private final Decoders decoders;
    private final DecoderProcess process;
    private final Proofs proofs;
    private final String platform;
    /**
     * Wrapped by MediaWords.over, so a key the host lacks falls back to the English table. A key
     * missing from both still yields null, which the title helpers below rely on.
     */
    private final java.util.function.Function<String, String> words;

    // Active work and failures only; what is done lives in the store and on disk.
    private final Map<String, PackState> working = new HashMap<>();
    /**
     * Text shown under a button, keyed by its entry path. A licence path holds the licence text
     * while it is expanded and is absent while it is collapsed.
     */
    private final Map<String, String> notes = new HashMap<>();
    /**
     * Volatile because a pool thread writes it and the window thread reads it.
     */
    private volatile Report last;
    /**
     * True only while a proof run started by check(DecoderProvider) is in flight.
     */
    private volatile boolean checking;
    /**
     * Guards pending and the merge into last, so overlapping proof runs neither lose a result
     * nor clear the checking flag early.
     */
    private final Object proofLock = new Object();
    /**
     * How many proof runs are in flight; guarded by proofLock.
     */
    private int pending;
    /**
     * Starts as a no-op so the many changed.run() calls never need a null check.
     */
    private volatile Runnable changed = () -> {};

    public MediaSettings(
            MediaHost host,
            List<Pack> catalog,
            Decoders decoders,
            DecoderProcess process,
            Proofs proofs,
            java.util.function.Function<String, String> words) {
        // Uses the running platform's key. The package-private constructor takes the platform
        // explicitly.
        this(host, catalog, decoders, process, proofs, words, Platform.key());
    }

    MediaSettings(
            MediaHost host,
            List<Pack> catalog,
            Decoders decoders,
            DecoderProcess process,
            Proofs proofs,
            java.util.function.Function<String, String> words,
            String platform) {
        this.host = host;
        // List.copyOf takes a copy, so later edits to the caller's list do not alter the
        // catalogue, and null elements are rejected.
        this.catalog = List.copyOf(catalog);
        this.decoders = decoders;
        this.process = process;
        this.proofs = proofs;
        this.words = MediaWords.over(words);
        this.platform = platform;
    }

    /** Told when the state has moved, so the window can rebuild the rows it already has. */
    public void onChange(Runnable r) {
        // A null listener is replaced with a no-op, keeping the invariant that changed is never
        // null.
        this.changed = r == null ? () -> {} : r;
    }

    // ---- language -------------------------------------------------------------------

    public String word(String key) {
        return words.apply(key);
    }

    public String who() {
        return host.who();
    }

    // ---- packs ----------------------------------------------------------------------

    /**
     * The packs with files for this platform. A server that does not decode runs none.
     */
    public List<Pack> packs() {
        // On a server that does not decode, the list is empty. Every pack(id) then throws, and no
        // pack rows or pack switches are produced.
        if (host.scope() == Scope.SERVER && !host.decodes()) return List.of();
        List<Pack> out = new ArrayList<>();
        // Recomputed on every call, never cached. Only packs with at least one file for this
        // platform are kept.
        for (Pack p : catalog) if (!p.filesFor(platform).isEmpty()) out.add(p);
        return out;
    }

    public Pack pack(String id) {
        // Linear search over the filtered list. An id that is in the catalogue but has no files
        // here is rejected like an unknown one.
        for (Pack p : packs()) if (p.id().equals(id)) return p;
        throw new IllegalArgumentException("no pack " + id);
    }

    /**
     * A working entry (downloading or failed) takes priority over anything stored, so progress and
     * failures show even for an installed pack.
     */
    public synchronized PackState state(String id) {
        PackState busy = working.get(id);
        if (busy != null) return busy;
        // Called only for its exception.
        pack(id); // raises for one that is not here
        // Without an installed folder the pack counts as not installed, whatever its .on key
        // holds.
        if (installedDir(id) == null) return PackState.NOT_INSTALLED;
        // Only the exact string "false" means off, so a missing .on key reads as READY.
        return "false".equals(host.store().get(key(id, ".on"))) ? PackState.OFF : PackState.READY;
    }

    // ---- consent --------------------------------------------------------------------

    /** The consent recorded for a pack, or null when there is none. */
    public Consent consent(String id) {
        // The stored string, or null when none was ever written, is handed to Consent.decode.
        return Consent.decode(id, host.store().get(key(id, ".consent")));
    }

    /**
     * The agreement as a fact, naming what it came with. Empty when there is no consent or
     * it was given here directly.
     */
    public String agreement(String id) {
        Consent c = consent(id);
        if (c == null || c.carriedFrom() == null) return "";
        // The date is taken in UTC and printed as ISO year-month-day, so every time zone shows the
        // same day for one consent.
        String date = LocalDate.ofInstant(c.when(), ZoneOffset.UTC).toString();
        return word("armaweave.media.agreedVia")
            .replace("%1", c.carriedFrom())
            .replace("%2", date);
    }

    /** Whether the pack now is under terms never agreed to. */
    public boolean needsConsent(String id) {
        Consent c = consent(id);
        // Example: a consent for terms version 2 against a catalogue pack now at version 3 gives
        // true.
        return c == null || c.termsVersion() != pack(id).termsVersion();
    }

    /** Whether the installed version differs from the one in the catalogue. */
    public boolean updatable(String id) {
        // The bare key holds the installed version. Null means never installed, which gives false.
        // Any different string counts, older or newer; for example stored "1.0" against catalogue
        // "1.1" gives true.
        String installed = host.store().get(key(id, ""));
        return installed != null && !installed.equals(pack(id).version());
    }

    // ---- installing -----------------------------------------------------------------

    /**
     * Downloads a pack across the loader's link and installs it. The work happens off the
     * thread that asked, and progress is readable while it runs. The consent may be null
     * only when the current terms were already agreed to.
     *
     * @throws IllegalStateException when the terms are not yet agreed to
     * @throws IllegalArgumentException when the consent is not for these terms
     */
    public CompletableFuture<PackState> install(String id, Consent consent) {
        Pack pack = pack(id);
        if (consent == null && needsConsent(id)) {
            throw new IllegalStateException(
                "the terms of " + pack.title() + " must be agreed to first");
        }
        checkConsent(pack, consent);
        // When a download of this pack already runs, its current progress state is returned at
        // once and no second download starts.
        PackState busy = claim(id);
        if (busy != null) return CompletableFuture.completedFuture(busy);
        // The consent is written before the download begins, so it stays recorded whatever the
        // download's outcome.
        if (consent != null) host.store().set(key(id, ".consent"), consent.encode());
        // keep is null because the consent, if any, was already written above.
        return CompletableFuture.supplyAsync(
            () -> download(pack, PackInstaller.remote(host.loader()), null), WORK);
    }

    /**
     * Installs a pack from files already on disk, recording the consent that came with them
     * once the install succeeds. A source that cannot be prepared yields a failed state.
     *
     * @throws IllegalArgumentException when there is no consent, or it is not for these terms
     */
    public CompletableFuture<PackState> adopt(String id, List<Path> files, Consent consent) {
        Pack pack = pack(id);
        if (consent == null) {
            throw new IllegalArgumentException(
                "adopting a download needs the agreement that came with it");
        }
        checkConsent(pack, consent);
        PackInstaller.Source source;
        try {
            // The source is prepared before the pack is claimed. An IO failure here returns a
            // failed state without entering it in working, so state(id) does not show it.
            source = PackInstaller.local(pack, platform, files);
        } catch (IOException e) {
            return CompletableFuture.completedFuture(PackState.failed(String.valueOf(e.getMessage())));
        }
        PackState busy = claim(id);
        if (busy != null) return CompletableFuture.completedFuture(busy);
        // The consent is passed as keep, so download writes it only after the files are installed.
        return CompletableFuture.supplyAsync(() -> download(pack, source, consent), WORK);
    }

    private static void checkConsent(Pack pack, Consent consent) {
        // A null consent passes. Otherwise both its pack id and its terms version must match the
        // current catalogue pack.
        if (consent != null && (!consent.packId().equals(pack.id())
                || consent.termsVersion() != pack.termsVersion())) {
            throw new IllegalArgumentException(
                "that consent is not for these terms of " + pack.title());
        }
    }

    /** Marks the pack as downloading, unless a download already runs; that one is returned. */
    private synchronized PackState claim(String id) {
        // Synchronized with state(), so the check and the put cannot interleave with another
        // claim.
        PackState now = working.get(id);
        // A FAILED entry is overwritten, which lets a retry start after a failure.
        if (now != null && now.code() == PackState.Code.DOWNLOADING) return now;
        // Shows zero of zero until the installer's first progress callback.
        working.put(id, PackState.downloading(0, 0));
        return null;
    }

    private PackState download(Pack pack, PackInstaller.Source source, Consent keep) {
        PackState result;
        try {
            // Called by the installer with bytes done and total. Each call replaces the working
            // entry under the lock and notifies the window.
            LongBinaryOperator progress = (done, total) -> {
                synchronized (this) {
                    working.put(pack.id(), PackState.downloading(done, total));
                }
                changed.run();
                return 0L;
            };
            // Files land under the host data folder's packs directory.
            PackInstaller.install(pack, platform, source, packsFolder(), progress);
            // Recorded only once it is on disk.
            if (keep != null) host.store().set(key(pack.id(), ".consent"), keep.encode());
            host.store().set(key(pack.id(), ""), pack.version());
            host.store().set(key(pack.id(), ".on"), "true");
            result = PackState.READY;
        } catch (IOException | RuntimeException e) {
            result = PackState.failed(String.valueOf(e.getMessage()));
        }
        synchronized (this) {
            // A failure stays in working, so state(id) reports it until the next claim or remove.
            // On success the entry is dropped and the store decides.
            if (result.code() == PackState.Code.FAILED) working.put(pack.id(), result);
            else working.remove(pack.id());
        }
        apply();
        changed.run();
        return result;
    }

    public void enable(String id, boolean on) {
        // Throws for a pack that is not installed, including one mid-download, since state(id)
        // then returns the working entry.
        if (!state(id).installed()) {
            throw new IllegalStateException(pack(id).title() + " is not installed");
        }
        // Writes "true" or "false"; only "false" is read back as off.
        host.store().set(key(id, ".on"), Boolean.toString(on));
        apply();
        changed.run();
    }

    /** Removes the files and everything kept for the pack. */
    public void remove(String id) {
        Pack p = pack(id);
        try {
            PackInstaller.remove(p, packsFolder());
        } catch (IOException e) {
            // On failure the store keys are left untouched and the failed state is shown on the
            // pack's rows.
            synchronized (this) { working.put(id, PackState.failed("could not remove the files: " + e.getMessage())); }
            changed.run();
            return;
        }
        // The store keys are cleared only after the files are gone, so a failed removal leaves the
        // pack still recorded as installed.
        for (String suffix : new String[] {"", ".on", ".consent"}) {
            host.store().set(key(id, suffix), null);
        }
        // Drops any earlier failed state for the pack.
        synchronized (this) { working.remove(id); }
        apply();
        changed.run();
    }

    // ---- licences -------------------------------------------------------------------

    public Path folder(String id) {
        // Null when the pack is not installed.
        return installedDir(id);
    }

    /**
     * The notice and licence of a pack, read from its installed files. Where a file is
     * missing or empty, the text the pack carries in the catalogue is used instead.
     */
    public String licence(String id) {
        Pack p = pack(id);
        Path dir = installedDir(id);
        String notice = dir == null ? "" : read(dir.resolve("NOTICE.txt"));
        String licence = dir == null ? "" : read(dir.resolve("LICENSE.txt"));
        if (notice.isEmpty()) notice = p.notice();
        if (licence.isEmpty()) licence = p.licenceText();
        // Joined with one newline. When the notice is empty in both the files and the catalogue,
        // the licence is returned alone.
        return notice.isEmpty() ? licence : notice + "\n" + licence;
    }

    private static String read(Path file) {
        try {
            // A missing or non-regular file yields "", and so does a read error, so licence()
            // falls back to the catalogue.
            return Files.isRegularFile(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** How many bytes downloading this pack takes on this platform. */
    public long downloadBytes(String id) {
        // Sum of the platform's file sizes. For example, files of 10 and 5 bytes give 15.
        long total = 0;
        for (PackFile f : pack(id).filesFor(platform)) {
            total += f.bytes();
        }
        return total;
    }

    private Path installedDir(String id) {
        // The version stored under the bare key picks the folder. It is null when the pack was
        // never installed.
        return PackInstaller.folder(id, host.store().get(key(id, "")), packsFolder());
    }

    private Path packsFolder() {
        return host.dataFolder().resolve("packs");
    }

    private static String key(String pack, String suffix) {
        // Example: key("x", ".on") gives "media.pack.x.on", and suffix "" gives the version key.
        // The .install, .licence and .remove suffixes are only entry paths and are never stored.
        return "media.pack." + pack + suffix;
    }

    public String packTitle(Pack p) {
        String own = words.apply("armaweave.media.pack." + p.id());
        // Falls back to the catalogue title when neither word table has one.
        return own != null ? own : p.title();
    }

    public String packDetail(Pack p) {
        String own = words.apply("armaweave.media.pack." + p.id() + ".detail");
        return own != null ? own : "";
    }

    // ---- providers and their order --------------------------------------------------

    private Pack packOf(String providerId) {
        // The first available pack listing the provider. Null for a provider that no pack lists,
        // or whose pack is filtered out of packs().
        for (Pack p : packs()) if (p.providers().contains(providerId)) return p;
        return null;
    }

    /** Every provider the decoders know of. */
    public List<DecoderProvider> providers() {
        return decoders.providers();
    }

    /**
     * Whether a decoder is listed at all: a pack decoder only while its pack is installed.
     */
    public boolean listed(DecoderProvider p) {
        // Decoders that are not pack kinds are always listed. A pack decoder is hidden when its
        // pack is absent from packs(), for example on a server that does not decode.
        if (p.kind() != DecoderProvider.ProviderKind.PACK) return true;
        Pack owner = packOf(p.id());
        return owner != null && state(owner.id()).installed();
    }

    /**
     * Whether a decoder shows as on: turned on and not disabled, and for a pack decoder,
     * its pack ready.
     */
    public boolean on(DecoderProvider p) {
        Pack owner = packOf(p.id());
        // A pack that is OFF, downloading, failed or missing makes its decoder show off, whatever
        // its own switch says.
        if (owner != null && state(owner.id()).code() != PackState.Code.READY) {
            return false;
        }
        return enabled(p.id()) && p.state().code() != DecoderProvider.State.Code.DISABLED;
    }

    /** Whether a provider is turned on: on unless the store says otherwise. */
    public boolean enabled(String id) {
        // A missing key means on; only the literal "false" turns a provider off.
        return !"false".equals(host.store().get("media.provider." + id + ".enabled"));
    }

    public void setEnabled(String id, boolean on) {
        // Turning a pack decoder on turns its pack on too.
        Pack owner = on ? packOf(id) : null;
        if (owner != null && state(owner.id()).code() == PackState.Code.OFF) {
            // Written directly, because change() below runs apply and notifies for both writes
            // together.
            host.store().set(key(owner.id(), ".on"), "true");
        }
        change("media.provider." + id + ".enabled", Boolean.toString(on));
    }

    /** First means preferred: decoders are tried in this order, from the top. */
    public List<String> order() {
        List<String> ids = new ArrayList<>();
        for (DecoderProvider p : providers()) ids.add(p.id());
        String saved = host.store().get("media.order");
        // A missing or empty saved order gives an empty placed list. Otherwise it is split on
        // commas, as setOrder writes it.
        List<String> placed = saved == null || saved.isEmpty() ? List.of() : List.of(saved.split(","));
        return DecoderProcess.Switches.sorted(ids, placed);
    }

    public void setOrder(List<String> ids) {
        // Example: ["a", "b"] is stored as "a,b".
        change("media.order", String.join(",", ids));
    }

    public void move(String id, int by) {
        List<String> order = order();
        int at = order.indexOf(id);
        int to = at + by;
        // An unknown id, or a move past either end, is ignored.
        if (at < 0 || to < 0 || to >= order.size()) return;
        // Example: order [a, b, c] with move("c", -1) gives at=2 and to=1. Removing c leaves [a,
        // b], and inserting it at 1 gives [a, c, b].
        order.add(to, order.remove(at));
        setOrder(order);
    }

    private void change(String key, String value) {
        // The one path for settings edits: write the store, push the switches, then notify.
        host.store().set(key, value);
        apply();
        changed.run();
    }

    /**
     * The switches handed to the decoders: the providers turned off, those of ready packs
     * turned on, the order, and the files of ready packs as {@code pack|sha256|path}.
     */
    public DecoderProcess.Switches switches() {
        Set<String> on = new HashSet<>();
        Set<String> off = new HashSet<>();
        for (DecoderProvider p : providers()) {
            // Store-disabled providers go into off. A pack decoder that is switched off may also
            // enter on below, so it can sit in both sets.
            if (!enabled(p.id())) off.add(p.id());
        }
        List<String> files = new ArrayList<>();
        for (Pack p : packs()) {
            // Packs that are not ready contribute neither providers nor files.
            if (state(p.id()).code() != PackState.Code.READY) continue;
            on.addAll(p.providers());
            // Not null here: READY is only reached past the installed-folder check in state(id),
            // and working never holds READY.
            Path dir = installedDir(p.id());
            for (PackFile f : p.filesFor(platform)) {
                // A file without members is listed by its unpacked hash; otherwise each
                // member is listed by its own.
                if (f.members().isEmpty()) {
                    // Each line reads pack id, pipe, hash, pipe, absolute path.
                    files.add(p.id() + "|" + f.unpackedSha256() + "|"
                        + dir.resolve(f.unpackTo()).toAbsolutePath());
                }
                for (PackFile.Member m : f.members()) {
                    files.add(p.id() + "|" + m.sha256() + "|"
                        + dir.resolve(m.unpackTo()).toAbsolutePath());
                }
            }
        }
        return DecoderProcess.Switches.builder()
            .enabled(on)
            .disabled(off)
            .order(order())
            .packs(files)
            .build();
    }

    /** Pushes the current switches to the decoder process and the decoders. */
    public void apply() {
        DecoderProcess.Switches s = switches();
        // The process gets the packs only where this host decodes.
        if (process != null && (host.scope() != Scope.SERVER || host.decodes())) {
            process.packs(s.enabled(), s.packs());
        }
        decoders.apply(s);
    }

    // ---- the proof ------------------------------------------------------------------

    /** The latest report, without waiting for a run. Null before the first one. */
    public Report report() {
        return last;
    }

    public boolean checking() {
        return checking;
    }

    /**
     * Runs the proof off this thread.
     *
     * @param only the one decoder to prove again, or null for all of them
     */
    public CompletableFuture<Report> check(DecoderProvider only) {
        // With no proofs configured, the future completes at once with the last report, which may
        // be null, and the checking flag is never set.
        if (proofs == null) return CompletableFuture.completedFuture(last);
        // Set and announced before the task is queued, so the window can show its checking text at
        // once.
        synchronized (proofLock) {
            pending++;
            checking = true;
        }
        changed.run();
        return CompletableFuture.supplyAsync(() -> {
            try {
                Report r = only == null ? proofs.run() : proofs.run(only);
                // Runs on the pool thread, which is why last is volatile.
                synchronized (proofLock) {
                    last = merge(last, r, only);
                    return last;
                }
            } finally {
                // Cleared even when the run throws. The exception then fails the returned future
                // and last is left as it was.
                synchronized (proofLock) {
                    checking = --pending > 0;
                }
                changed.run();
            }
        }, WORK);
    }

    private static Report merge(Report before, Report now, DecoderProvider only) {
        // A full run, or a first run with nothing earlier to merge into, replaces the report
        // outright.
        if (only == null || before == null) return now;
        // A single decoder was proven again; the rest keep what the last full check found.
        List<Proof> all = new ArrayList<>();
        // Example: the earlier report holds A, B and C, and B is proven again. The merged report
        // holds A, C and the new B, so B moves to the end.
        for (Proof p : before.proofs()) if (!p.provider().equals(only.id())) all.add(p);
        all.addAll(now.proofs());
        return Report.of(all);
    }

    // ---- the toolkit's window reads --------------------------------------------------

    @Override
    public SettingsSource.State state() {
        List<SettingsSource.Entry> out = new ArrayList<>();
        String group = word("armaweave.media.decoders");
        for (DecoderProvider p : providers()) {
            // Pack decoders whose pack is not installed get no row.
            if (!listed(p)) continue;
            // A disabled decoder shows no reason text; any other state shows its reason.
            out.add(new SettingsSource.Entry("media.provider." + p.id() + ".enabled", title(p.id()),
                group, SettingsSource.Kind.SWITCH, List.of(decodes(p)), on(p), 0, 0, List.of(),
                false, "",
                p.state().code() == DecoderProvider.State.Code.DISABLED ? "" : p.state().reason(),
                false, false, "", ""));
        }
        // The reorder is one entry holding the whole list: first means preferred.
        out.add(new SettingsSource.Entry("media.order", word("armaweave.media.decoders"), group,
            SettingsSource.Kind.LIST, List.of(word("armaweave.media.intro")), order(), 0, 0,
            order(), true, "", "", false, false, "", ""));
        // While a proof runs, the note reads the checking word; otherwise it shows any stored
        // note.
        out.add(new SettingsSource.Entry("media.check", word("armaweave.media.checkAll"), group,
            SettingsSource.Kind.BUTTON, List.of(), null, 0, 0, List.of(), false, "",
            checking ? word("armaweave.media.checking")
                : notes.getOrDefault("media.check", ""), false, false, "", ""));

        // Pack rows follow the decoder rows, each pack in catalogue order.
        for (Pack p : packs()) out.addAll(packEntries(p));

        // No status lines until the first report exists.
        List<String> status = last == null ? List.of() : Capabilities.lines(last, words);
        return new SettingsSource.State(out, status, 0, "", "", null);
    }

    /** One pack's rows: download or switch, licence, and, once installed, remove. */
    private List<SettingsSource.Entry> packEntries(Pack p) {
        String group = word("armaweave.media.packs");
        PackState st = state(p.id());
        List<SettingsSource.Entry> out = new ArrayList<>();
        List<String> links = new ArrayList<>();
        if (!p.releaseUrl().isEmpty()) links.add(p.releaseUrl());
        if (!st.installed()) {
            // Example: a download at 512 of 1024 bytes gives the downloading word followed by
            // "512/1024". A failure shows its reason, and any other state shows no note.
            String note = st.code() == PackState.Code.DOWNLOADING
                ? word("armaweave.media.downloading") + " " + st.done() + "/" + st.of()
                : st.code() == PackState.Code.FAILED
                    ? word("armaweave.media.failed") + ": " + st.reason() : "";
            out.add(new SettingsSource.Entry(key(p.id(), ".install"),
                word("armaweave.media.download") + ": " + packTitle(p), group,
                SettingsSource.Kind.BUTTON, links, null, 0, 0, List.of(), false, "", note,
                false, false, "", ""));
            // The licence row appears before installing too, so the terms can be read before the
            // download is pressed.
            out.add(licenceEntry(p, group));
            return out;
        }
        // The switch is on only for READY. The licence-changed note shows only when the installed
        // version differs and the stored consent is for other terms.
        out.add(new SettingsSource.Entry(key(p.id(), ".on"), packTitle(p), group,
            SettingsSource.Kind.SWITCH, help(p), st.code() == PackState.Code.READY, 0, 0,
            List.of(), false, "",
            !updatable(p.id()) ? ""
                : needsConsent(p.id()) ? word("armaweave.media.agreeAgain") : "",
            false, false, "", ""));
        out.add(licenceEntry(p, group));
        out.add(new SettingsSource.Entry(key(p.id(), ".remove"),
            word("armaweave.media.remove") + ": " + packTitle(p), group,
            SettingsSource.Kind.BUTTON, List.of(), null, 0, 0, List.of(), false, "", "",
            false, false, "", ""));
        return out;
    }

    private List<String> help(Pack p) {
        String detail = packDetail(p);
        // The attribution always comes last. The detail line is added before it only when it is
        // non-empty.
        return detail.isEmpty() ? List.of(p.attribution()) : List.of(detail, p.attribution());
    }

    private SettingsSource.Entry licenceEntry(Pack p, String group) {
        return new SettingsSource.Entry(key(p.id(), ".licence"),
            word("armaweave.media.licence") + ": " + packTitle(p), group,
            SettingsSource.Kind.BUTTON, List.of(), null, 0, 0, List.of(), false, "",
            notes.getOrDefault(key(p.id(), ".licence"), ""), false, false, "", "");
    }

    private String title(String id) {
        String own = words.apply("armaweave.media.provider." + id);
        // Without a word for the provider, its raw id is the title.
        return own != null ? own : id;
    }

    private String decodes(DecoderProvider p) {
        List<String> names = new ArrayList<>();
        for (Codec c : p.codecs()) names.add(Capabilities.name(c));
        // Codec names are sorted so the line stays the same whatever order the provider lists them
        // in. Example: "Decodes: A, B (graphics card)" for a hardware decoder.
        Collections.sort(names);
        return word("armaweave.media.decodes") + ": " + String.join(", ", names)
            + (p.hardware() ? " (" + word("armaweave.media.card") + ")" : "");
    }

    @Override
    public void send(String path, Object value) {
        // Each list element goes through String.valueOf. Paths that match no branch are ignored.
        if (path.equals("media.order") && value instanceof List<?> list) {
            setOrder(list.stream().map(String::valueOf).toList());
        } else if (path.startsWith("media.provider.") && path.endsWith(".enabled")) {
            // Example: "media.provider.x.enabled" yields id "x". Only Boolean.TRUE turns it on;
            // null or any other value turns it off.
            setEnabled(path.substring("media.provider.".length(), path.length() - ".enabled".length()),
                Boolean.TRUE.equals(value));
        } else if (path.startsWith("media.pack.") && path.endsWith(".on")) {
            enable(path.substring("media.pack.".length(), path.length() - ".on".length()),
                Boolean.TRUE.equals(value));
        }
    }

    @Override
    public void check(String path) {
        if (path.equals("media.check")) {
            // The cast selects the DecoderProvider overload, and null proves every decoder. The
            // returned future is not kept.
            check((DecoderProvider) null);
        } else if (path.startsWith("media.pack.") && path.endsWith(".install")) {
            // Pressing download is taken as agreeing to the pack's current terms.
            String id = path.substring("media.pack.".length(), path.length() - ".install".length());
            // The consent records who, now, and the pack's current terms version, so checkConsent
            // always accepts it.
            install(id, Consent.of(host.who(), Instant.now(), id, pack(id).termsVersion()));
        } else if (path.startsWith("media.pack.") && path.endsWith(".licence")) {
            String id = path.substring("media.pack.".length(), path.length() - ".licence".length());
            // Pressing the licence button toggles its text: the first press stores it, the next
            // press removes it.
            boolean shown = !notes.getOrDefault(path, "").isEmpty();
            if (shown) notes.remove(path);
            else notes.put(path, licence(id));
            changed.run();
        } else if (path.startsWith("media.pack.") && path.endsWith(".remove")) {
            remove(path.substring("media.pack.".length(), path.length() - ".remove".length()));
        }
    }

    /** A decoder shows its title where the key alone would mean nothing. */
    @Override
    public String label(String path, String value) {
        // Each value in the order list is a provider id, shown through the same fallback as the
        // decoder rows.
        return path.equals("media.order") ? title(value) : value;
    }

    /** The first unpacked file of an installed pack, or null when it is not installed. */
    Path installed(String id) {
        Pack p = pack(id);
        Path dir = installedDir(id);
        // get(0) cannot fail, since pack(id) only returns packs that have a file for this
        // platform.
        return dir == null ? null : dir.resolve(p.filesFor(platform).get(0).unpackTo());
    }
}
