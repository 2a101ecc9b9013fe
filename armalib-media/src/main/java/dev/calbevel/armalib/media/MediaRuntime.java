/*
 * Owns one decoder process and everything started from it, held together in a single Up record
 * that readers take as one snapshot. start() uses double-checked locking on startLock to launch at
 * most one Up at a time. reconfigure, restart and close hold the object's monitor while they clear
 * that record and close its process. launch() publishes its result only if, under the same
 * monitor, the config it used is still current and the runtime is still open; otherwise it
 * discards the result and tries again. ready() runs the start on a single daemon worker.
 * capabilityLine builds the one-line codec summary that each launch reports.
 */
package dev.calbevel.armalib.media;

import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.codec.Decoders;
import dev.calbevel.armaweave.media.process.DecoderProcess;
import dev.calbevel.armaweave.media.proof.Proofs;
import dev.calbevel.armaweave.media.proof.Report;
import dev.calbevel.armaweave.media.settings.MediaHost;
import dev.calbevel.armaweave.media.settings.MediaSettings;
import dev.calbevel.armaweave.media.settings.Pack;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/// ArmaLib's owner of the one shared video and audio decoder: the decoder
/// process, its decoders and their proofs, and the packs and settings the
/// media page reads. The process starts on first use and is replaced when its
/// configuration changes.
public final class MediaRuntime implements AutoCloseable {
    /// One worker for decoder startup, off the threads that ask for it.
    private static final ExecutorService START = Executors.newSingleThreadExecutor(r -> {
        // Only one thread, so ready() calls queue up and run their starts one after another.
        Thread t = new Thread(r, "ArmaLib media start");
        // Daemon, so a queued or hanging start does not keep the JVM alive.
        t.setDaemon(true);
        return t;
    });

    /**
     * Each pair is the label shown in the line and the codec string handed to
     * VideoDecoderConfig.of; this order is the order of names within each group.
     */
    private static final String[][] PROBES = {
            {"AV1", "av01.0.08M.08"}, {"VP9", "vp09.00.40.08"}, {"VP8", "vp8"},
            {"H.264", "avc1.640028"}, {"HEVC", "hev1.1.6.L120.90"}
    };

    /// How long the decoder process may take to start.
    static final java.time.Duration START_TIMEOUT = java.time.Duration.ofSeconds(20);

    /// The process config for `natives` and `logs`, with [#START_TIMEOUT] as
    /// its start timeout and its watchdog unchanged.
    static DecoderProcess.Config config(Path natives, Path logs) {
        DecoderProcess.Config config = DecoderProcess.Config.of(natives, logs);
        // Only the start timeout changes; the watchdog value is carried over from the default
        // config.
        return config.withTimeouts(config.watchdog(), START_TIMEOUT);
    }

    /**
     * In server scope, server is the same object as decoders.
     */
    private record Up(DecoderProcess process, Decoders decoders,
                      Decoders server, MediaSettings settings,
                      String capabilities) {}

    /**
     * Separate from the object's monitor, so reconfigure and close can still run during a slow
     * launch and make its result stale.
     */
    private final Object startLock = new Object();
    private final MediaHost host;
    private final java.util.List<Pack> catalog;
    private final java.util.function.Function<String, String> words;
    private final java.util.function.Consumer<String> started;
    /**
     * launch() compares this by identity with the config it started from to detect a swap made
     * during the launch.
     */
    private volatile DecoderProcess.Config config;
    /// Everything one launch stands on, kept together so a reader never meets
    /// the process without the decoders and settings started from it. Every
    /// stop closes the process they run through.
    private volatile Up up;
    private volatile boolean closed;

    public MediaRuntime(DecoderProcess.Config config, MediaHost host,
                        java.util.List<Pack> catalog,
                        java.util.function.Function<String, String> words,
                        java.util.function.Consumer<String> started) {
        this.config = config;
        this.host = host;
        // List.copyOf leaves later changes to the caller's list without effect here and rejects
        // null elements.
        this.catalog = java.util.List.copyOf(catalog);
        this.words = words;
        this.started = started;
    }

    /// The scope the host runs in.
    public dev.calbevel.armaweave.media.settings.Scope scope() {
        return host.scope();
    }

    /// The host's resource loader.
    public ResourceLoader loader() {
        return host.loader();
    }

    /// The proof-gated, persisting view of this host's decoders and
    /// providers (see [MediaSettings]). Starts the decoder on first use.
    /// Stale once [#restart] runs — take a fresh one.
    public MediaSettings settings() throws MediaException {
        // A launch failure reaches the caller as MediaException.
        return start().settings;
    }

    /// The same settings when the decoders are up, and `null` otherwise;
    /// asking never starts them.
    public MediaSettings settingsIfRunning() {
        // One read of the volatile field, so the null check and the use see the same launch.
        Up now = up;
        return now == null ? null : now.settings;
    }

    /// The current launch, starting one when there is none; a launch that
    /// fails throws to the caller.
    private Up start() throws MediaException {
        // The fast path takes no lock once a launch is up.
        Up now = up;
        if (now != null) {
            return now;
        }
        Up made;
        synchronized (startLock) {
            // Checked again under the lock, so a thread that waited behind another's launch
            // returns that launch instead of starting a second process.
            now = up;
            if (now != null) {
                return now;
            }
            made = launch();
        }
        // Called outside the lock and only by the thread that launched, so each launch is reported
        // once.
        started.accept(made.capabilities);
        return made;
    }

    /// Starts the process, its decoders and settings as one unit against the
    /// config in force. Failing partway through closes the process. A launch
    /// whose config was replaced meanwhile by [#reconfigure] is closed and
    /// tried again with the new one; after [#close] nothing starts.
    private Up launch() throws MediaException {
        while (true) {
            // Checked on every pass, so a close() that arrives during a launch ends the retries.
            if (closed) {
                throw new MediaException("the media host has shut down");
            }
            // This snapshot is the identity that is compared when the result is published.
            DecoderProcess.Config used = config;
            DecoderProcess p = new DecoderProcess(used);
            Up made;
            try {
                Decoders d = Decoders.of(p);
                // A client gets a second Decoders over the same process, so the server's use stays
                // apart from the player's.
                Decoders server = host.scope() == dev.calbevel.armaweave.media.settings.Scope.SERVER
                        ? d : Decoders.of(p);
                MediaSettings s = new MediaSettings(
                        host, catalog, d, p, new Proofs(d), words);
                s.apply();
                made = new Up(p, d, server, s, capabilityLine(d.providers(), s.packs()));
            } catch (MediaException | RuntimeException e) {
                // The process is closed before the exception goes on, and up stays null, so the
                // next start tries a fresh launch.
                p.close();
                throw e;
            }
            // The object's monitor is the one reconfigure and close hold, so checking and
            // publishing cannot interleave with a swap. For example, a launch on config c1 during
            // which reconfigure sets c2 finds c2 here, closes its process and launches again on
            // c2.
            synchronized (this) {
                if (!closed && config == used) {
                    up = made;
                    return made;
                }
            }
            // Reached only when the result was discarded: the config changed or the runtime closed
            // meanwhile.
            p.close();
        }
    }

    /// Starts the decoders on the start worker, completing with their
    /// settings or with the startup failure.
    public CompletableFuture<MediaSettings> ready() {
        // Dependents see the MediaException wrapped in a CompletionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return settings();
            } catch (MediaException e) {
                // A checked exception cannot leave the supplier directly.
                throw new java.util.concurrent.CompletionException(e);
            }
        }, START);
    }

    /// The shared decoders, starting the process on first use.
    public Decoders decoders() throws MediaException {
        return start().decoders;
    }

    /// The decoders the server uses: the same as [#decoders()] in the server
    /// scope, a separate set over the same process otherwise.
    public Decoders serverDecoders() throws MediaException {
        return start().server;
    }

    /// The decoder process itself, from the same launch as [#decoders()].
    public DecoderProcess process() throws MediaException {
        return start().process;
    }

    /// Whether the decoders are up.
    public boolean running() {
        return up != null;
    }

    /// Whether the host has been shut down; nothing starts after that.
    public boolean isClosed() {
        return closed;
    }

    /// The process status, or `null` when the decoders are not up; asking
    /// never starts them.
    public DecoderProcess.Status status() {
        Up now = up;
        return now == null ? null : now.process.status();
    }

    /// What the running decoders can decode, in one line a page can show or
    /// log, or `null` when they are not up.
    public String capabilities() {
        Up now = up;
        return now == null ? null : now.capabilities;
    }

    /// Runs every check against the decoders, starting them when needed.
    public CompletableFuture<Report> check() {
        // The cast chooses which overload of check receives the null argument.
        return ready().thenCompose(s -> s.check((DecoderProvider) null));
    }

    /// The settings' check report, or `null` when the decoders are not up.
    public Report report() {
        Up now = up;
        return now == null ? null : now.settings.report();
    }

    /// Stops the decoder process; the next use launches a fresh one.
    public synchronized void restart() {
        stop();
    }

    /// The config the decoder launches with.
    public DecoderProcess.Config config() {
        return config;
    }

    /// Swaps the launch configuration and tears the running decoder down so
    /// the next use launches with the new one.
    public synchronized void reconfigure(DecoderProcess.Config next) {
        // The config is swapped before stopping, under the lock, so a launch still in flight sees
        // the new config and discards its own result.
        config = next;
        stop();
    }

    /// Stops the decoder and refuses every later start.
    @Override
    public synchronized void close() {
        // closed is set first, so a launch finishing concurrently fails its publish check and the
        // next launch attempt throws.
        closed = true;
        stop();
    }

    /// Tears down what the current launch stands on, as one unit: the
    /// settings cannot outlive the decoder their proofs run through.
    private void stop() {
        Up now = up;
        // Cleared before closing, so a reader never gets a launch whose process is already closed;
        // settings objects taken earlier are stale from here on.
        up = null;
        if (now != null) {
            now.process.close();
        }
    }

    /// The one-line capability summary for any [DecoderProvider]s: for each
    /// probed codec, the best support a ready provider gives, or, when none
    /// decodes it, whether one of `packs` would add it.
    public static String capabilityLine(java.util.List<DecoderProvider> providers,
                                         java.util.List<Pack> packs) {
        // Insertion order fixes the order of the groups in the line: graphics card, processor,
        // download, not available.
        Map<String, java.util.List<String>> groups = new LinkedHashMap<>();
        for (String g : java.util.List.of("on the graphics card", "on the processor",
                "after the download", "not available")) {
            groups.put(g, new java.util.ArrayList<>());
        }
        for (String[] probe : PROBES) {
            // Support values are compared by declaration order, so the answer declared latest
            // among the ready providers wins.
            DecoderProvider.Support best = DecoderProvider.Support.NO;
            VideoDecoderConfig config;
            try {
                // A 1920 by 1080 frame size is used for every probe.
                config = VideoDecoderConfig.of(probe[1], 1920, 1080);
            } catch (RuntimeException unrecognised) {
                // A codec the config cannot name is left out of the line.
                continue;
            }
            for (DecoderProvider p : providers) {
                // Only ready providers count.
                if (p.state().code() != DecoderProvider.State.Code.READY) {
                    continue;
                }
                DecoderProvider.Support s = p.supports(config);
                // Only a strictly later answer replaces the current best, so ties keep the first
                // one seen.
                if (s.ordinal() > best.ordinal()) {
                    best = s;
                }
            }
            String group;
            switch (best) {
                case HARDWARE -> group = "on the graphics card";
                case SOFTWARE -> group = "on the processor";
                case NO -> {
                    // Only a catalogue pack could still add it.
                    boolean available = downloadable(config.codec(), packs);
                    group = available ? "after the download"
                            : "not available";
                }
                default -> throw new MatchException(null, null);
            }
            // Each label lands in exactly one of the four groups made above, so this lookup always
            // finds its list.
            groups.get(group).add(probe[0]);
        }
        java.util.List<String> parts = new java.util.ArrayList<>();
        // Empty groups are left out. For example, H.264 on hardware, VP9 and VP8 in software, HEVC
        // only in a pack and AV1 nowhere give "Video decoding here: H.264 on the graphics card;
        // VP9, VP8 on the processor; HEVC after the download; AV1 not available".
        groups.forEach((g, names) -> {
            if (!names.isEmpty()) {
                parts.add(String.join(", ", names) + " " + g);
            }
        });
        // "none" appears only when every probe was skipped as unrecognised.
        return "Video decoding here: " + (parts.isEmpty() ? "none" : String.join("; ", parts));
    }

    /// Whether any catalogue pack would decode `codec`.
    private static boolean downloadable(dev.calbevel.armaweave.media.Codec codec,
                                         java.util.List<Pack> packs) {
        // Any pack in the catalogue counts, whether or not it has been agreed to or downloaded.
        for (Pack p : packs) {
            if (p.adds().contains(codec)) {
                return true;
            }
        }
        return false;
    }
}
