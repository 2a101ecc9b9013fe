/*
 * Discovers add-ons through ServiceLoader and admits those whose id and required API pass. Each
 * admitted add-on registers libraries, resolvers, visualizers, a receiver share and server-side
 * hooks through a registrar bound to its id and side. Registrations land in static maps and
 * copy-on-write lists that readers walk without locking, while the add methods are synchronized so
 * each check-then-add happens as one step. Calls into add-on code go through call, which runs them
 * on a shared pool behind a per-add-on counter and a deadline, or through safe for direct reads;
 * both report failures to warn. load must run for a side before reload or any lookup finds
 * anything from it.
 */
package com.callaza.soundstage.addon;

import com.callaza.soundstage.api.LibraryProvider;
import com.callaza.soundstage.api.LibraryStatus;
import com.callaza.soundstage.api.LiveAudio;
import com.callaza.soundstage.api.MediaResolver;
import com.callaza.soundstage.api.ReceiverPage;
import com.callaza.soundstage.api.ReceiverShare;
import com.callaza.soundstage.api.Registrar;
import com.callaza.soundstage.api.Requester;
import com.callaza.soundstage.api.Resolved;
import com.callaza.soundstage.api.SettingsProvider;
import com.callaza.soundstage.api.Side;
import com.callaza.soundstage.api.SoundstageAddon;
import com.callaza.soundstage.api.SoundstageApi;
import com.callaza.soundstage.api.VisualizerFactory;
import com.callaza.soundstage.api.receiver.ActionGate;
import com.callaza.soundstage.api.receiver.AddonCommand;
import com.callaza.soundstage.api.receiver.ListenerMute;
import com.callaza.soundstage.api.receiver.ReceiverListener;
import com.callaza.soundstage.api.receiver.Receivers;
import com.callaza.soundstage.api.receiver.StartGate;
import com.callaza.soundstage.audio.ReceiverDirectory;
import com.callaza.soundstage.core.LogText;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.platform.Platform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loaded add-ons and what they registered: found by ServiceLoader, checked by name and API
 * version, and kept here per side.
 *
 * <p>Every call into an add-on goes through a guarded door ({@link #call}) with a deadline and a
 * per-add-on cap on running calls, or through {@link #safe} for plain reads, so a failing add-on
 * is logged (rate-limited) and read as "no answer".
 */
public final class Addons {
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * How long call waits before completing with null. resolve waits one second longer, so this
     * deadline fires first and the caller gets null instead of a TimeoutException.
     */
    public static final long TIMEOUT_SECONDS = 10L;
    // The most libraries that may be registered in total.
    public static final int MAX_LIBRARIES = 32;
    // The longest resolver prefix accepted.
    public static final int MAX_KEY = 66;
    /**
     * Used for add-on, library and visualizer ids. matches() needs the whole string to fit, so
     * "ab-c" is refused, as is anything longer than 32 characters.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]{1,32}");

    // The shared pool add-on calls run on: four threads and a bounded queue; a call that does not
    // fit in the queue is refused.
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(256), DaemonThreads.factory("Soundstage-Addon"));

    // How many calls of one add-on may be running or waiting on the shared pool at once.
    static final int MAX_CALLS_PER_ADDON = 3;

    /**
     * Per-add-on count of calls admitted by call and not yet released. An entry is created on
     * first use and never removed, so there is one counter for each add-on id ever called.
     */
    private static final Map<String, AtomicInteger> IN_POOL = new ConcurrentHashMap<>();

    static {
        // Lets even the four core threads exit after 30 idle seconds, so the pool holds no threads
        // while no add-on is being called.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    /**
     * The one registered receiver share, with the add-on that registered it. Every read of it goes
     * through a safe door, and any failure reads as "no share".
     */
    private static volatile Share RECEIVER_SHARE;

    public record Share(String addonId, ReceiverShare share) {}

    // At most this much of an add-on-supplied reload summary is shown; a longer one is truncated.
    public static final int MAX_RELOAD_SUMMARY = 200;

    // The sides that have already loaded their add-ons; each side loads once.
    private static final Set<Side> LOADED = EnumSet.noneOf(Side.class);

    /**
     * Keyed by addonId:id, so two add-ons can each register a library with the same id. It is
     * written only inside the synchronized addLibrary.
     */
    private static final Map<String, Library> LIBRARIES = new ConcurrentHashMap<>();
    // `LIBRARIES` is a map and keeps no order, so the registration order lives beside it.
    private static final List<String> LIBRARY_ORDER = new CopyOnWriteArrayList<>();
    // Resolvers in registration order; the first whose prefix matches answers.
    private static final List<Resolver> RESOLVERS = new CopyOnWriteArrayList<>();
    // Published as an immutable snapshot: every frame reads this, and a frame must not have to lock
    // (or copy) to find out what is there.
    private static volatile List<Visual> visualizers = List.of();

    /**
     * key is the addonId:id pair built in addLibrary, and it is the key that library(key,
     * operator) looks up.
     */
    public record Library(String key, String addonId, LibraryProvider provider) {}

    // A resolver with the add-on that registered it and the prefix it claims.
    public record Resolver(String addonId, String prefix, MediaResolver resolver) {}

    /** A visualizer as registered: its key unique across add-ons, the add-on's id, and the factory. */
    public record Visual(String key, String addonId, VisualizerFactory factory) {}

    /**
     * One admitted add-on and the side it registered on. reload uses the side to pick which
     * add-ons to ask.
     */
    public record Loaded(String id, Side side, SoundstageAddon addon) {}

    /**
     * Holds only add-ons whose register call returned normally. It is copy-on-write so reload can
     * iterate it while another side is loading.
     */
    private static final List<Loaded> ADDONS = new CopyOnWriteArrayList<>();

    private Addons() {}

    /**
     * Synchronized together with LOADED, so two threads loading the same side cannot both run
     * discovery, and a repeat call for a side returns at once. Each discovered add-on must pass
     * three checks in order (a readable id, the id format, the API version) before register is
     * called.
     */
    public static synchronized void load(Side side) {
        if (!LOADED.add(side)) return;
        for (SoundstageAddon addon : discover()) {
            // An add-on whose id cannot be read, or does not fit, is not loaded.
            String id;
            try {
                id = addon.id();
            } catch (Throwable t) {
                LOGGER.warn("Soundstage: the add-on {} could not name itself and was not loaded: {}",
                    addon.getClass().getName(), t.toString());
                continue;
            }
            if (id == null || !ID.matcher(id).matches()) {
                LOGGER.warn("Soundstage: the add-on {} has an id ({}) that is not 1 to 32 of a-z, 0-9 and _, so it was not loaded.",
                    addon.getClass().getName(), id);
                continue;
            }
            // An add-on that needs a newer add-on API than this one is refused by name. A
            // minimumApi that throws is treated as not having said.
            String minimum;
            try {
                minimum = addon.minimumApi();
            } catch (Throwable t) {
                minimum = null;
            }
            // Whatever minimumApi returned, or null when it threw, is judged by
            // SoundstageApi.satisfies. The warning prints that string exactly as given.
            if (!SoundstageApi.satisfies(minimum)) {
                LOGGER.warn("Soundstage: the add-on {} needs Soundstage's add-on API {}, and this Soundstage has {}; it was not loaded.",
                    id, minimum, "1.1.0");
                continue;
            }
            // A failure registering is a failure to load: the add-on is not recorded, and what it
            // had already registered is taken out again.
            int libraries = LIBRARY_ORDER.size();
            int resolvers = RESOLVERS.size();
            List<Visual> visuals = visualizers;
            Share share = RECEIVER_SHARE;
            try {
                // A fresh AddonRegistrar per add-on stamps every registration with this id and
                // side. That is how later warnings, keys and server-only checks know whom they
                // concern.
                addon.register(new AddonRegistrar(id, side), side);
                ADDONS.add(new Loaded(id, side, addon));
                LOGGER.info("Soundstage: loaded the add-on {} ({} side).", id, side == Side.SERVER ? "server" : "client");
            } catch (Throwable t) {
                LOGGER.warn("Soundstage: the add-on {} failed to register on the {} side: {}", id, side, t.toString());
                while (LIBRARY_ORDER.size() > libraries) LIBRARIES.remove(LIBRARY_ORDER.remove(LIBRARY_ORDER.size() - 1));
                while (RESOLVERS.size() > resolvers) RESOLVERS.remove(RESOLVERS.size() - 1);
                visualizers = visuals;
                RECEIVER_SHARE = share;
                if (side == Side.SERVER) {
                    ReceiverHooks.forget(id);
                    AddonSettings.forget(id);
                }
            }
        }
    }

    /**
     * Asks every add-on loaded on this side to reload, all at once through call, so each is
     * bounded by the deadline and the per-add-on cap. reload() runs inside the supplier, so its
     * work happens on a pool thread, which is interrupted if the deadline passes. The result lists
     * one line per add-on in load order. An add-on with id x that timed out gives "x: did not
     * answer in time, or failed (see the log)".
     */
    public static CompletableFuture<List<String>> reload(Side side) {
        List<CompletableFuture<String>> answers = new ArrayList<>();
        for (Loaded added : ADDONS) {
            if (added.side() != side) continue;
            CompletableFuture<String> summary = call(added.id(), "reload",
                () -> CompletableFuture.completedFuture(added.addon().reload()));
            // A failure was already logged inside `call`; here it only shows as the no-answer summary.
            answers.add(summary.handle((text, bad) -> added.id() + ": " + reloadSummary(text)));
        }
        // allOf waits for every answer, so the join calls after it never block. handle has already
        // turned each failure into a string, so join cannot throw.
        return CompletableFuture
            .allOf(answers.toArray(CompletableFuture[]::new))
            .thenApply(done -> answers.stream().<String>map(CompletableFuture::join).toList());
    }

    // An add-on's own reload line: replaced if it says nothing, trimmed so it fits, and kept on
    // one line.
    static String reloadSummary(String raw) {
        if (raw == null) return "did not answer in time, or failed (see the log)";
        // strip runs before the replacements, so only inner line breaks become spaces. For example
        // "  a\nb\r\n" becomes "a b". A line that is still 250 characters long keeps its first
        // 200.
        String oneLine = raw.strip().replace('\r', ' ').replace('\n', ' ');
        if (oneLine.isEmpty()) return "reloaded";
        return oneLine.length() > MAX_RELOAD_SUMMARY ? oneLine.substring(0, MAX_RELOAD_SUMMARY) : oneLine;
    }

    /**
     * Searches this class's loader and, when it differs, the thread context loader, so add-ons
     * visible to only one of them are still found. A class found through both is kept once, by
     * class name, and the first instance wins.
     */
    static List<SoundstageAddon> discover() {
        List<SoundstageAddon> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<ClassLoader> loaders = new ArrayList<>();
        loaders.add(Addons.class.getClassLoader());
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null && context != Addons.class.getClassLoader()) loaders.add(context);
        for (ClassLoader loader : loaders) {
            Iterator<SoundstageAddon> each;
            try {
                each = ServiceLoader.load(SoundstageAddon.class, loader).iterator();
            } catch (ServiceConfigurationError | RuntimeException e) {
                LOGGER.warn("Soundstage: add-ons could not be looked up: {}", e.toString());
                continue;
            }
            // An add-on that fails to load is logged and the lookup goes on with the next one.
            while (true) {
                try {
                    while (each.hasNext()) {
                        SoundstageAddon addon = each.next();
                        if (seen.add(addon.getClass().getName())) found.add(addon);
                    }
                    break;
                } catch (ServiceConfigurationError | LinkageError e) {
                    LOGGER.warn("Soundstage: an add-on could not be loaded: {}", e.toString());
                }
            }
        }
        return found;
    }

    static Path configDir() {
        return Platform.configDirectory();
    }

    /**
     * The id is read through safe, so an id() that throws is logged and then refused like a
     * malformed id.
     */
    static synchronized void addLibrary(String addonId, LibraryProvider provider) {
        String id = safe(addonId, "library", provider::id);
        if (id == null || !ID.matcher(id).matches()) {
            warn(addonId, "library", "a library's id must be 1 to 32 of a-z, 0-9 and _ (" + id + ")");
            return;
        }
        String key = addonId + ":" + id;
        // The cap counts libraries from all add-ons together. After 32, every further registration
        // is refused whichever add-on makes it, and a duplicate key keeps the first provider.
        if (LIBRARIES.containsKey(key) || LIBRARIES.size() >= MAX_LIBRARIES) {
            warn(addonId, "library", "the library " + key + " is already registered, or there are too many");
            return;
        }
        LIBRARIES.put(key, new Library(key, addonId, provider));
        LIBRARY_ORDER.add(key);
    }

    /**
     * Unlike library and visualizer ids, resolver prefixes carry no add-on id, so the prefix
     * string itself must be unique across all add-ons.
     */
    static synchronized void addResolver(String addonId, MediaResolver resolver) {
        String prefix = safe(addonId, "resolver", resolver::prefix);
        // A prefix that is blank, too long, starts like a URL, or contains a `/` is refused rather
        // than registered.
        if (prefix == null || prefix.isBlank() || prefix.length() > MAX_KEY
            || prefix.contains("/") || prefix.startsWith("http")) {
            warn(addonId, "resolver", "a resolver's prefix is missing or not usable (" + prefix + ")");
            return;
        }
        // No two resolvers may claim the same prefix: the second would be shadowed by the first.
        for (Resolver registered : RESOLVERS) {
            if (registered.prefix().equals(prefix)) {
                warn(addonId, "resolver", "the prefix " + prefix + " is already claimed by " + registered.addonId());
                return;
            }
        }
        RESOLVERS.add(new Resolver(addonId, prefix, resolver));
    }

    /**
     * Publishes a new immutable list instead of changing the old one, so a frame holding the old
     * list keeps a consistent view. The synchronized method stops two registrations from copying
     * the same old list, which would lose one of them.
     */
    static synchronized void addVisualizer(String addonId, VisualizerFactory factory) {
        String id = safe(addonId, "visualizer", factory::id);
        if (id == null || !ID.matcher(id).matches()) {
            warn(addonId, "visualizer", "a visualizer's id must be 1 to 32 of a-z, 0-9 and _ (" + id + ")");
            return;
        }
        // Two add-ons may use the same id, so the key is the pair.
        String key = addonId + ":" + id;
        for (Visual registered : visualizers) {
            if (registered.key().equals(key)) {
                warn(addonId, "visualizer", "the visualizer " + key + " is already registered");
                return;
            }
        }
        List<Visual> grown = new ArrayList<>(visualizers);
        grown.add(new Visual(key, addonId, factory));
        visualizers = List.copyOf(grown);
    }

    /** The enabled libraries in registration order; a misconfigured one is shown to operators only. */
    public static List<Library> enabledLibraries(boolean operator) {
        // Takes the order from LIBRARY_ORDER and looks each key up. Every provider's enabled() and
        // status() are asked afresh on every call.
        List<Library> shown = new ArrayList<>();
        for (String key : LIBRARY_ORDER) {
            Library library = LIBRARIES.get(key);
            if (library != null && shownTo(library, operator)) shown.add(library);
        }
        return shown;
    }

    /** One library by key, under the same rule as {@link #enabledLibraries}; {@code null} if it is
     *  unknown or not shown to this viewer. */
    public static Library library(String key, boolean operator) {
        // The null guard is needed because ConcurrentHashMap.get throws on a null key.
        Library found = key == null ? null : LIBRARIES.get(key);
        return found != null && shownTo(found, operator) ? found : null;
    }

    /** The library's status; a status that cannot be read is treated as OK. */
    public static LibraryStatus status(Library library) {
        // Asked directly rather than through safe, so a status() that throws is not logged.
        try {
            LibraryStatus s = library.provider().status();
            return s == null ? LibraryStatus.OK : s;
        } catch (Throwable t) {
            return LibraryStatus.OK;
        }
    }

    private static boolean shownTo(Library library, boolean operator) {
        // A library that will not say whether it is on is read as off.
        if (!Boolean.TRUE.equals(safe(library.addonId(), "library", library.provider()::enabled))) return false;
        // Operators also see misconfigured libraries. Everyone else sees only libraries whose
        // state is not MISCONFIGURED, and an unreadable status counts as OK.
        return operator || status(library).state() != LibraryStatus.State.MISCONFIGURED;
    }

    /** Whether any resolver was registered at all. */
    public static boolean hasResolvers() {
        return !RESOLVERS.isEmpty();
    }

    public static Resolver resolverFor(String identifier) {
        if (identifier == null) return null;
        // The first match in registration order wins. With prefixes "ab" and then "abc"
        // registered, the identifier "abcd" goes to "ab". A null result means no prefix matched.
        for (Resolver resolver : RESOLVERS) if (identifier.startsWith(resolver.prefix())) return resolver;
        return null;
    }

    /** Resolves an identifier through the given add-on's resolver. {@code null} means it failed or
     *  timed out; the two are not told apart. */
    public static Optional<Resolved> resolve(Resolver resolver, String identifier, Requester requester) throws InterruptedException {
        // Blocks the caller for up to TIMEOUT_SECONDS + 1. call completes its future with null at
        // TIMEOUT_SECONDS, so a slow add-on usually yields null through get rather than a
        // TimeoutException. A supplier that returns no future also reaches the caller as null.
        try {
            return call(resolver.addonId(), "resolver",
                () -> resolver.resolver().resolve(identifier, requester))
                .get(TIMEOUT_SECONDS + 1, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException e) {
            return null;
        }
    }

    /**
     * Returns the current snapshot itself. It is immutable, so callers cannot change the registry
     * through it.
     */
    public static List<Visual> visualizers() {
        return visualizers;
    }

    /**
     * The deadline is a fresh future that CompletableFuture's own delayer completes with null
     * after TIMEOUT_SECONDS. It does not depend on the add-on pool, so it fires even when every
     * pool thread is busy.
     */
    public static <T> CompletableFuture<T> call(String addonId, String kind, Supplier<CompletableFuture<T>> call) {
        // The deadline starts when the call is made.
        return call(addonId, kind, call, new CompletableFuture<T>().completeOnTimeout(null, TIMEOUT_SECONDS, TimeUnit.SECONDS));
    }

    /**
     * Runs an add-on call on the shared pool, never on the caller's thread.
     *
     * <p>The result completes with {@code null} when the call throws, fails, answers nothing, is
     * refused by the caps, or misses the deadline; a call past its deadline, or whose result is
     * cancelled, is stopped.
     */
    static <T> CompletableFuture<T> call(String addonId, String kind, Supplier<CompletableFuture<T>> call, CompletionStage<?> deadline) {
        // out is what the caller gets. It completes once, and whichever comes first wins: the
        // answer, a failure, a cap refusal, the deadline or a cancel.
        CompletableFuture<T> out = new CompletableFuture<>();
        // The add-on's answer, once it has made one, so it can be stopped without being waited for.
        AtomicReference<CompletableFuture<T>> answered = new AtomicReference<>();
        // Taken by whichever comes first: the task starting, or a stop before it started. Only the
        // one that takes it releases the counter.
        AtomicBoolean claimed = new AtomicBoolean();
        // A per-add-on cap on calls in flight across every caller.
        final AtomicInteger held = IN_POOL.computeIfAbsent(addonId, id -> new AtomicInteger());
        // Incrementing before testing means concurrent callers cannot both see room. With three
        // calls held, a fourth sees 4, undoes its increment and gets null at once without touching
        // the pool.
        if (held.incrementAndGet() > MAX_CALLS_PER_ADDON) {
            held.decrementAndGet();
            warn(addonId, kind, "too many of its calls are still running");
            out.complete(null);
            return out;
        }
        // A RejectedExecutionException means the bounded queue is full; it is answered like a
        // failure, with null.
        Future<?> task = null;
        try {
        task = EXECUTOR.submit(() -> {
            if (!claimed.compareAndSet(false, true)) return;
            try {
                CompletableFuture<T> asked = call.get();
                if (asked == null) {
                    out.complete(null);
                    return;
                }
                // Stored before out.isDone is checked, so a deadline that lands between these two
                // steps still finds the answer in answered and cancels it.
                answered.set(asked);
                if (out.isDone()) {
                    // The deadline passed while it was answering: stop the answer.
                    asked.cancel(true);
                    return;
                }
                asked.whenComplete((answer, failure) -> {
                    // The deadline or a cancel may already have completed out; if so, the late
                    // answer is dropped.
                    if (out.isDone()) return;
                    // A failure is logged and turned into no answer.
                    if (failure != null) warn(addonId, kind, failure.toString());
                    out.complete(failure == null ? answer : null);
                });
            } catch (Throwable t) {
                warn(addonId, kind, t.toString());
                out.complete(null);
            } finally {
                // Released when the supplier returns or throws. The cap therefore limits add-on
                // code queued or running on the pool, not futures that are still pending
                // afterwards.
                held.decrementAndGet();
            }
        });
        } catch (RejectedExecutionException e) {
            held.decrementAndGet();
            warn(addonId, kind, "too many add-on calls are waiting");
            out.complete(null);
        }
        // Copied into an effectively final local so the lambdas below can capture it. It stays
        // null when the pool refused the task.
        Future<?> running = task;
        // At the deadline the caller gets null and the call is stopped.
        deadline.whenComplete((timedOut, done) -> {
            // complete returns true only when this call is what completed out. stop therefore runs
            // only for a call that really ran out of time, not one that had already answered.
            if (out.complete(null)) {
                stop(running, answered.get());
                if (claimed.compareAndSet(false, true)) held.decrementAndGet();
            }
        });
        // A caller that cancels stops the call too.
        out.whenComplete((answer, gone) -> {
            // This runs on every completion of out but acts only on cancellation, so a normal
            // answer or the deadline leaves the task alone.
            if (out.isCancelled()) {
                stop(running, answered.get());
                if (claimed.compareAndSet(false, true)) held.decrementAndGet();
            }
        });
        return out;
    }

    // Cancels the pool task and the add-on's answer, if still running.
    private static void stop(Future<?> running, CompletableFuture<?> answered) {
        // cancel(true) interrupts the pool thread if the supplier is still running, and drops the
        // task if it is still queued.
        if (running != null) running.cancel(true);
        if (answered != null && !answered.isDone()) answered.cancel(true);
    }

    // At most one line per add-on per call-site per minute, whatever happens: an add-on that throws on
    // every keystroke must not be able to fill the log. The lines being held are COUNTED rather than
    // dropped, so the next one says so.
    private static final long WARN_EVERY_NANOS = 60_000_000_000L;
    // Last line time and held count per add-on and call-site; at most 256 keys are tracked.
    private static final Map<String, long[]> WARNED = new HashMap<>();

    /**
     * Keyed by add-on and call-site, for example "x/resolver". The first warning for a key is
     * logged. Later ones within 60 seconds only raise the count, and the first one after that logs
     * with it, for example "(5 more since the last line)". Once 256 keys exist, warnings for any
     * new key are dropped with no count.
     */
    public static void warn(String addonId, String kind, String what) {
        String key = addonId + "/" + kind;
        long now = System.nanoTime();
        long suppressed;
        // Only the bookkeeping is under the lock. The log call runs outside it, so a slow logger
        // does not hold up other warnings.
        synchronized (WARNED) {
            long[] last = WARNED.get(key);
            if (last == null) {
                if (WARNED.size() >= 256) return;
                WARNED.put(key, new long[] { now, 0 });
                suppressed = 0;
            } else if (now - last[0] < WARN_EVERY_NANOS) {
                last[1]++;
                return;
            } else {
                suppressed = last[1];
                last[0] = now;
                last[1] = 0;
            }
        }
        // URLs are stripped from the add-on's text before it is logged.
        LOGGER.warn("Soundstage: the add-on {} failed in its {}: {}{}", addonId, kind,
            LogText.withoutUrls(what), suppressed == 0 ? "" : " (" + suppressed + " more since the last line)");
    }

    /** Registers the receiver share; only the first registration is kept. */
    static synchronized void addReceiverShare(String addonId, ReceiverShare share) {
        // Checked under the class lock, so two add-ons registering at the same moment cannot both
        // see null.
        if (RECEIVER_SHARE != null) {
            warn(addonId, "receiver share", "a share is already registered by " + RECEIVER_SHARE.addonId());
            return;
        }
        RECEIVER_SHARE = new Share(addonId, share);
    }

    /** The registered share if it says it is available, asked again on every call; else {@code null}. */
    public static ReceiverShare receiverShare() {
        // The volatile field is read once into a local, so the null check and the use below see
        // the same share.
        Share s = RECEIVER_SHARE;
        if (s == null) return null;
        // An available() that returns null or throws hides the share, just as false does.
        Boolean on = safe(s.addonId(), "receiver share", s.share()::available);
        return Boolean.TRUE.equals(on) ? s.share() : null;
    }

    /** Whether the share is sharing to the receiver at this position, read through the safe door. */
    public static boolean sharingTo(ReceiverShare share, int x, int y, int z) {
        // Failures are logged under the registered share's add-on id, or "?" when no share is
        // registered.
        return Boolean.TRUE.equals(safe(shareAddon(), "receiver share",
            () -> share.sharingTo(x, y, z)));
    }

    /** The share button's title; a missing or blank one gets the default translation key. */
    public static String shareTitle(ReceiverShare share) {
        String title = safe(shareAddon(), "receiver share", share::title);
        return title == null || title.isBlank() ? "gui.soundstage.receiver.share_title" : title;
    }

    /** Opens the share's screen; a failure is logged and nothing else happens. */
    public static void openShare(ReceiverShare share, int x, int y, int z, ReceiverPage over) {
        // Not routed through safe because there is no value to return; the catch logs in the same
        // way.
        try {
            share.open(x, y, z, over);
        } catch (Throwable t) {
            warn(shareAddon(), "receiver share", t.toString());
        }
    }

    private static String shareAddon() {
        Share s = RECEIVER_SHARE;
        return s == null ? "?" : s.addonId();
    }

    // One door for every read off an add-on: a throwing add-on must not take its caller down with
    // it. A failure is logged (rate-limited) and read as null.
    private static <T> T safe(String addonId, String kind, Supplier<T> read) {
        try {
            return read.get();
        } catch (Throwable t) {
            warn(addonId, kind, t.toString());
            return null;
        }
    }

    /**
     * Sits between each add-on and the shared registries. It drops null arguments, attaches the
     * add-on's id, and keeps server-only hooks from being registered on the client side.
     */
    private record AddonRegistrar(String addonId, Side side) implements Registrar {
        @Override
        public void library(LibraryProvider provider) {
            if (provider != null) addLibrary(addonId, provider);
        }

        @Override
        public void resolver(MediaResolver provider) {
            if (provider != null) addResolver(addonId, provider);
        }

        @Override
        public void visualizer(VisualizerFactory factory) {
            if (factory != null) addVisualizer(addonId, factory);
        }

        @Override
        public Path configDir() {
            return Addons.configDir();
        }

        @Override
        public LiveAudio liveAudio() {
            // The same LiveAudioHost serves every add-on. It checks the per-player budget and the
            // server thread itself on each start.
            return LiveAudioHost.INSTANCE;
        }

        @Override
        public void receiverShare(ReceiverShare share) {
            if (share != null) addReceiverShare(addonId, share);
        }

        @Override
        public void settings(SettingsProvider provider) {
            // Server side only.
            if (provider != null && side == Side.SERVER) AddonSettings.add(addonId, provider);
        }

        @Override
        public Receivers receivers() {
            // The receiver directory is only available on the server side.
            return side == Side.SERVER ? ReceiverDirectory.api(addonId) : Receivers.UNAVAILABLE;
        }

        // The receiver hook registrations are server-only; a client-side registration is ignored.
        @Override
        public void receiverListener(ReceiverListener listener) {
            if (listener != null && side == Side.SERVER) ReceiverHooks.listener(addonId, listener);
        }

        @Override
        public void startGate(StartGate gate) {
            if (gate != null && side == Side.SERVER) ReceiverHooks.startGate(addonId, gate);
        }

        @Override
        public void actionGate(ActionGate gate) {
            if (gate != null && side == Side.SERVER) ReceiverHooks.actionGate(addonId, gate);
        }

        @Override
        public void listenerMute(ListenerMute mute) {
            if (mute != null && side == Side.SERVER) ReceiverHooks.mute(addonId, mute);
        }

        @Override
        public void command(AddonCommand command) {
            if (command != null && side == Side.SERVER) ReceiverHooks.command(addonId, command);
        }
    }
}
