/*
 * Keeps one process-wide MediaRuntime and its settings store in static fields. init() must run
 * first to register the config part, because host() builds the runtime lazily and create() refuses
 * to run without that part. Settings reads and writes go through the store, and each write saves
 * the config part. A folder change is checked, stored, and then handed to the runtime, which drops
 * its running process so the next use launches with the new folder. Operator changes carry the
 * operator's name in a thread-local that GameHost.who() reads. Downloads go through PinnedLoader
 * on a daemon pool.
 */
package dev.calbevel.armalib.media;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.config.OperatorSettings;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.core.io.NativesFolder;
import dev.calbevel.armalib.net.ScreenedHttp;
import dev.calbevel.armalib.platform.Platform;
import dev.calbevel.armalib.platform.event.LifecycleEvents;
import dev.calbevel.armaweave.embed.Body;
import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.media.codec.Decoders;
import dev.calbevel.armaweave.media.ffmpeg.FfmpegPack;
import dev.calbevel.armaweave.media.process.DecoderProcess;
import dev.calbevel.armaweave.media.settings.MediaHost;
import dev.calbevel.armaweave.media.settings.Packs;
import dev.calbevel.armaweave.media.settings.SettingsStore;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// ArmaLib's long-lived media side: one [MediaRuntime] shared by every page —
/// the server's decoders ([#serverDecoders()]) and, on a client, the player's
/// own. Saved settings live in one config part ([MediaStore]) with the write
/// path wired, and operators' changes on the media page reach it through
/// [#asOperator] where the page named them.
public final class ArmaMedia {
    /// The id the media config part and the operator page are registered under.
    public static final String MOD_ID = "armalib_media";
    /// The media page's id.
    public static final String PAGE_ID = "armalib_media";
    /// The name of the client's media config part.
    public static final String CLIENT_CONFIG = "armalib-media";
    /// The name of the server's media config part.
    public static final String SERVER_CONFIG = "armalib-media-server";
    /// The only hosts the media downloads are fetched from.
    public static final java.util.Set<String> PACK_HOSTS =
            java.util.Set.of("repo1.maven.org", "ciscobinary.openh264.org");
    /// The settings key of the operator's FFmpeg library folder.
    public static final String FFMPEG_FOLDER = "media.ffmpegFolder";
    /**
     * Package-visible because MediaOperatorRows logs its start failures through it as well.
     */
    static final Logger LOGGER = LoggerFactory.getLogger("ArmaLib Media");

    /**
     * Only static members, so no instances are made.
     */
    private ArmaMedia() {}

    /// The operator currently changing a media setting, present only while a
    /// change arrives from the Operator Settings page (see [#asOperator]).
    private static final ThreadLocal<String> OPERATOR = new ThreadLocal<>();

    /**
     * Set once by init(); its being non-null is what create() checks before it builds anything.
     */
    private static ConfigSpec spec;
    /**
     * Created together with store inside create(), under host()'s lock; store is null until the
     * first host() call.
     */
    private static MediaRuntime host;
    private static SettingsStore store;

    /// Registers the media config spec and, on the server, the operator
    /// page's rows and the shutdown with the server. Safe to call more than once.
    public static synchronized void init() {
        // The first call leaves spec non-null, so every later call returns here and registers
        // nothing twice.
        if (spec != null) {
            return;
        }
        WeaveLogs.install();
        boolean client = Platform.isClient();
        // The part's name and scope follow the side: a client gets CLIENT_CONFIG in Scope.CLIENT,
        // and a server gets SERVER_CONFIG in Scope.SERVER.
        spec = Configs.register(MOD_ID, MediaStore.spec(
                client ? CLIENT_CONFIG : SERVER_CONFIG,
                client ? Scope.CLIENT : Scope.SERVER));
        // Only a server gets the operator rows and the stop hook; a client's decoders are never
        // stopped from here.
        if (!client) {
            OperatorSettings.rows(MOD_ID, new MediaOperatorRows());
            // Stop the decoders when the server stops.
            LifecycleEvents.SERVER_STOPPED.register(server -> shutDown());
        }
    }

    /// The shared host, created on first use against the game's media folder.
    public static synchronized MediaRuntime host() {
        // The lock makes concurrent first callers share one runtime. If create() throws, host
        // stays null and the next call tries again.
        if (host == null) {
            host = create();
        }
        return host;
    }

    /// The shared host once its decoders are up (see [MediaRuntime#ready]).
    public static CompletableFuture<MediaRuntime> ready() {
        MediaRuntime h = host();
        // The future completes with the runtime rather than its settings; a failed start completes
        // it exceptionally.
        return h.ready().thenApply(s -> h);
    }

    /// The server's decoders, starting the decoder process when needed.
    public static Decoders serverDecoders() throws dev.calbevel.armaweave.media.MediaException {
        // This may launch the decoder process on the caller's thread and throw MediaException when
        // that launch fails.
        return host().serverDecoders();
    }

    /// Stops the shared decoder with the world. Idempotent.
    public static synchronized void shutDown() {
        // It never creates a host. A second call closes an already-closed runtime, whose stop()
        // then finds nothing to close.
        if (host != null) {
            host.close();
        }
    }

    /// Whether the shared decoder has been stopped; `false` before the host
    /// is created.
    public static synchronized boolean isShutDown() {
        return host != null && host.isClosed();
    }

    /// The operator's folder of FFmpeg's shared libraries, `""` when none is
    /// set. It is where FFmpeg's `avcodec` `avformat` `avutil` `swresample`
    /// are opened from instead of the system's.
    public static String ffmpegFolder() {
        // Without this call, store could still be null on a path that reaches here before any host
        // exists.
        host();            // the store is created with the host
        String set = store.get(FFMPEG_FOLDER);
        // The store answers null for a key it lacks, and that is mapped to the empty string.
        return set == null ? "" : set;
    }

    /// Sets the FFmpeg library folder — `""` picks the system's back —
    /// validated, saved under `media.ffmpegFolder`, and applied by stopping
    /// the running decoder so the next start opens the new folder. Returns the
    /// refusal shown to the operator, or null when the value was taken.
    public static String setFfmpegFolder(String text) {
        // Null becomes empty and surrounding whitespace is stripped, so "  /opt/ff  " is checked
        // and saved as "/opt/ff".
        String folder = text == null ? "" : text.strip();
        // The empty string skips the directory check, since it means the system's libraries.
        if (!folder.isEmpty() && !usable(folder)) {
            return "That is not a folder the decoders can use";
        }
        // The host is needed below to swap its config.
        MediaRuntime h = host();
        // An unchanged folder is neither saved nor applied again.
        if (folder.equals(ffmpegFolder())) {
            // An unset folder reads back as "", so clearing an already-clear folder also stops
            // here.
            return null;
        }
        // The empty string is stored as null, which removes the key's line instead of saving
        // "media.ffmpegFolder=".
        store.set(FFMPEG_FOLDER, folder.isEmpty() ? null : folder);
        // reconfigure swaps the config and closes any running process but starts nothing; the
        // decoders start again on their next use.
        h.reconfigure(withFolder(h.config(), folder));
        LOGGER.info("The video decoders now open FFmpeg's libraries from {}",
                folder.isEmpty() ? "the system" : folder);
        return null;
    }

    /// Whether `folder` names an existing directory; a path that cannot be
    /// parsed is not one.
    private static boolean usable(String folder) {
        try {
            // Files.isDirectory follows links and is false for a path that does not exist.
            return Files.isDirectory(Path.of(folder));
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /// The config with its library folder set from `folder` (`""`, null or an
    /// unusable folder leaves the libraries to the system) — applied at
    /// creation and again at [#setFfmpegFolder].
    private static DecoderProcess.Config withFolder(DecoderProcess.Config config, String folder) {
        // The folder is checked again at every use, so a saved folder that has since disappeared
        // falls back to the system's libraries while the store still holds it.
        return config.withFfmpegFolder(folder == null || folder.isBlank() || !usable(folder)
                ? null : Path.of(folder));
    }

    /// Runs `action` on this thread with `name` as the operator that
    /// [GameHost#who()] answers.
    static <T> T asOperator(String name, Supplier<T> action) {
        // The name is visible only on this thread, so work that the action hands to another thread
        // sees no operator.
        OPERATOR.set(name);
        try {
            return action.get();
        } finally {
            // Removed even when the action throws, so a reused thread does not keep naming this
            // operator.
            OPERATOR.remove();
        }
    }

    private static MediaRuntime create() {
        // Reached when host() runs before init(); nothing is created, so a later call can succeed.
        if (spec == null) {
            throw new IllegalStateException("ArmaLib's config part has not started");
        }
        boolean client = Platform.isClient();
        // The decoders' data folder, with their logs under its logs subfolder.
        Path data = Platform.gameDirectory().resolve("armalib-media");
        // A private folder for the decoders' native libraries.
        Path natives = nativesFolder();
        DecoderProcess.Config config = MediaRuntime.config(natives, data.resolve("logs"));
        // Saved settings are kept in the config part, saved on every change.
        store = new MediaStore(MediaStore.entries(spec), () -> {
            try {
                Configs.save(spec);
            } catch (java.io.IOException e) {
                // A failed save is logged, not thrown.
                LOGGER.warn("The media settings could not be saved to {}: {}",
                        Configs.file(spec), e.toString());
            }
        });
        // The platform side is mapped to the media library's own Scope enum, which decides later
        // whether the server shares the main decoders.
        MediaHost mediaHost = new GameHost(data, new PinnedLoader(), store,
                client ? dev.calbevel.armaweave.media.settings.Scope.CLIENT
                       : dev.calbevel.armaweave.media.settings.Scope.SERVER);
        // The first launch already uses the saved folder. The words function answers null for
        // every id, and each launch's capability line goes to the log.
        return new MediaRuntime(withFolder(config,
                store.get(FFMPEG_FOLDER)),
                mediaHost, java.util.List.of(Packs.openh264(), FfmpegPack.pack()),
                id -> null, LOGGER::info);
    }

    /// The folder the decoders load native libraries from: inside the audio
    /// natives' extract folder when that exists, made owner-only; otherwise a
    /// fresh folder under the temp folder, removed when the JVM exits.
    private static Path nativesFolder() {
        // When this property names an existing directory, the decoders' libraries go into a
        // subfolder of it.
        String audio = System.getProperty("lava.native.extractPath");
        try {
            if (audio != null && java.nio.file.Files.isDirectory(Path.of(audio))) {
                Path inside = Path.of(audio).resolve("armaweave-media");
                // createDirectories does nothing when the folder already exists, so a restart
                // reuses it.
                java.nio.file.Files.createDirectories(inside);
                // The permissions are applied again on every creation, including to a folder that
                // already existed.
                ownerOnly(inside);
                return inside;
            }
            // Otherwise a new folder is made under the system temp folder, given the current time,
            // and closed by a shutdown hook when the JVM exits.
            NativesFolder own = NativesFolder.create(
                    Path.of(System.getProperty("java.io.tmpdir")), Instant.now());
            Runtime.getRuntime().addShutdownHook(new Thread(
                    own::close, "ArmaLib media natives cleanup"));
            return own.path();
        } catch (java.io.IOException e) {
            // Without a natives folder the runtime cannot be built, so host() fails and host stays
            // null.
            throw new IllegalStateException("no private folder for the video decoders' libraries: " + e, e);
        }
    }

    /// Confines the folder to its owner where the file system has POSIX
    /// permissions.
    private static void ownerOnly(Path folder) throws java.io.IOException {
        // On file systems without the "posix" view, such as the default one on Windows, the folder
        // keeps its inherited permissions.
        if (java.nio.file.FileSystems.getDefault()
                .supportedFileAttributeViews().contains("posix")) {
            java.nio.file.Files.setPosixFilePermissions(folder,
                    java.nio.file.attribute.PosixFilePermissions.fromString("rwx------"));
        }
    }

    /// The decoders' host inside the game: the data folder, the pinned loader,
    /// the saved settings and the scope, with the operator named through
    /// [#asOperator] as the one changing a setting.
    private record GameHost(Path dataFolder, ResourceLoader loader, SettingsStore store,
                            dev.calbevel.armaweave.media.settings.Scope scope) implements MediaHost {
        @Override
        public String who() {
            String operator = OPERATOR.get();
            // Outside asOperator the interface's own default answer is used.
            return operator != null ? operator : MediaHost.super.who();
        }
    }

    /// The decoders' loader for downloads, held to [#PACK_HOSTS] through a
    /// pinned client. It answers only GET requests and passes on only a
    /// requested range.
    private static final class PinnedLoader implements ResourceLoader {
        /// Blocking network reads, off the decoder's request threads.
        private static final ExecutorService FETCH = Executors.newCachedThreadPool(r -> {
            // The pool makes a new thread whenever all current ones are busy with a request.
            Thread t = new Thread(r, "ArmaLib media download");
            // Daemon threads keep an idle or blocked download from holding the JVM open at exit.
            t.setDaemon(true);
            return t;
        });

        private ScreenedHttp http;

        /**
         * The pinned client is built on first download, not when the loader is made; the lock
         * makes every request share one client.
         */
        private synchronized ScreenedHttp http() {
            if (http == null) {
                http = ScreenedHttp.pinned(ArmaMedia.PACK_HOSTS);
            }
            return http;
        }

        @Override
        public CompletableFuture<ResourceResponse> load(ResourceRequest request) {
            // Failures come back as error responses rather than as a failed future, except for
            // unexpected runtime exceptions, which do fail the future.
            return CompletableFuture.supplyAsync(() -> {
                String url = request.url();
                // The method is compared without regard to case, so "get" also passes.
                if (!"GET".equalsIgnoreCase(request.method())) {
                    return ResourceResponse.error(url, "only downloads are fetched here");
                }
                Map<String, String> headers = new HashMap<>();
                // Only the Range header is passed on, matched in any letter case and sent as
                // "Range"; if two spellings are present, the last one seen wins.
                request.headers().forEach((k, v) -> {
                    if (k.toLowerCase(java.util.Locale.ROOT).equals("range")) {
                        headers.put("Range", v);
                    }
                });
                try {
                    // The request goes out through the client pinned to PACK_HOSTS.
                    ScreenedHttp.Response r = http().get(url, headers);
                    return ResourceResponse.of(r.status(), r.url(), r.headers(),
                            Body.of(r.body(), r.length()));
                } catch (java.io.IOException e) {
                    return ResourceResponse.error(url, e.getMessage());
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so the pool thread still shows it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                    return ResourceResponse.error(url, "interrupted");
                }
            }, FETCH);
        }
    }
}
