/*
 * Runs the media work in a separate child process and exchanges messages with it over a Unix
 * domain socket. The first call that needs the process goes through instance(), which calls
 * start(): a token and the socket paths go to the child's standard input, the child connects back,
 * and its hello must return the token and its own pid. Sessions register under ids in an Instance,
 * and dispatch routes each incoming message by that id. Exits, closed links, faults and watchdog
 * hangs all end in lost(), and the next call then starts a new process.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.AudioDecoder;
import dev.calbevel.armaweave.media.AudioDecoderConfig;
import dev.calbevel.armaweave.media.AudioEncoder;
import dev.calbevel.armaweave.media.AudioEncoderConfig;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.DecoderResources;
import dev.calbevel.armaweave.media.EncoderProvider;
import dev.calbevel.armaweave.media.Failure;
import dev.calbevel.armaweave.media.Fallback;
import dev.calbevel.armaweave.media.FrameOutput;
import dev.calbevel.armaweave.media.GpuIdentity;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.VideoDecoder;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.VideoEncoder;
import dev.calbevel.armaweave.media.VideoEncoderConfig;
import dev.calbevel.armaweave.media.container.BufferedSource;
import dev.calbevel.armaweave.media.container.ByteSource;
import dev.calbevel.armaweave.media.container.Demuxer;
import dev.calbevel.armaweave.media.wire.In;
import dev.calbevel.armaweave.media.wire.Link;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

// Owns the decoder process: its start, its socket and card table, the messages in and out,
// and the watchdog.
public final class DecoderProcess implements AutoCloseable {

    // The settings the process is started with.
    public static final class Config {

        /**
         * The folders the process works from. Natives are extracted into nativesFolder, and logs
         * and crash reports are kept in logsFolder. A null poolFolder is replaced by
         * HostPool.defaultFolder() at the first start.
         */
        private final Path nativesFolder, logsFolder, poolFolder;
        /**
         * The launch command. It is null when none was set, and then the start log also names the
         * host's Java version.
         */
        private final List<String> launcher;
        private final GpuIdentity gpu;
        private final Set<String> enabled, disabled;
        /**
         * watchdog is how long a session may wait for an answer before the process counts as hung.
         * startTimeout bounds the connection, the hello and each encoder listing.
         */
        private final Duration watchdog, startTimeout;
        /**
         * Sent to the process in the bootstrap, or null when unset. withFfmpegFolder stores it as
         * an absolute path.
         */
        private final Path ffmpegFolder;

        /**
         * Stores the values exactly as given. Copying and path resolution happen only in the
         * with-methods, so a Builder can set any field, null included.
         */
        private Config(Path nativesFolder,
                       Path logsFolder,
                       Path poolFolder,
                       List<String> launcher,
                       GpuIdentity gpu,
                       Set<String> enabled,
                       Set<String> disabled,
                       Duration watchdog,
                       Duration startTimeout,
                       Path ffmpegFolder) {
            this.nativesFolder = nativesFolder;
            this.logsFolder = logsFolder;
            this.poolFolder = poolFolder;
            this.launcher = launcher;
            this.gpu = gpu;
            this.enabled = enabled;
            this.disabled = disabled;
            this.watchdog = watchdog;
            this.startTimeout = startTimeout;
            this.ffmpegFolder = ffmpegFolder;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Copies every field into a fresh Builder. Each with-method then changes one or two fields
         * and leaves this Config as it was.
         */
        public Builder toBuilder() {
            Builder b = new Builder();
            b.nativesFolder = nativesFolder;
            b.logsFolder = logsFolder;
            b.poolFolder = poolFolder;
            b.launcher = launcher;
            b.gpu = gpu;
            b.enabled = enabled;
            b.disabled = disabled;
            b.watchdog = watchdog;
            b.startTimeout = startTimeout;
            b.ffmpegFolder = ffmpegFolder;
            return b;
        }

        public Path nativesFolder() {
            return nativesFolder;
        }

        public Path logsFolder() {
            return logsFolder;
        }

        public Path poolFolder() {
            return poolFolder;
        }

        public List<String> launcher() {
            return launcher;
        }

        public GpuIdentity gpu() {
            return gpu;
        }

        public Set<String> enabled() {
            return enabled;
        }

        public Set<String> disabled() {
            return disabled;
        }

        public Duration watchdog() {
            return watchdog;
        }

        public Duration startTimeout() {
            return startTimeout;
        }

        public Path ffmpegFolder() {
            return ffmpegFolder;
        }

        @Override
        public boolean equals(Object o) {
            // Compares all ten fields with Objects.equals, so two fields that are both null count
            // as equal.
            return o instanceof Config x
                    && Objects.equals(nativesFolder, x.nativesFolder)
                    && Objects.equals(logsFolder, x.logsFolder)
                    && Objects.equals(poolFolder, x.poolFolder)
                    && Objects.equals(launcher, x.launcher)
                    && Objects.equals(gpu, x.gpu)
                    && Objects.equals(enabled, x.enabled)
                    && Objects.equals(disabled, x.disabled)
                    && Objects.equals(watchdog, x.watchdog)
                    && Objects.equals(startTimeout, x.startTimeout)
                    && Objects.equals(ffmpegFolder, x.ffmpegFolder);
        }

        @Override
        public int hashCode() {
            // Combines the same ten fields as equals, multiplying by 31 at each step, so equal
            // configs give equal hashes. A null field counts as 0 through Objects.hashCode.
            int h = 1;
            h = 31 * h + Objects.hashCode(nativesFolder);
            h = 31 * h + Objects.hashCode(logsFolder);
            h = 31 * h + Objects.hashCode(poolFolder);
            h = 31 * h + Objects.hashCode(launcher);
            h = 31 * h + Objects.hashCode(gpu);
            h = 31 * h + Objects.hashCode(enabled);
            h = 31 * h + Objects.hashCode(disabled);
            h = 31 * h + Objects.hashCode(watchdog);
            h = 31 * h + Objects.hashCode(startTimeout);
            h = 31 * h + Objects.hashCode(ffmpegFolder);
            return h;
        }

        @Override
        public String toString() {
            return "Config[nativesFolder=" + nativesFolder + ", logsFolder=" + logsFolder
                    + ", poolFolder=" + poolFolder + ", launcher=" + launcher + ", gpu=" + gpu
                    + ", enabled=" + enabled + ", disabled=" + disabled + ", watchdog=" + watchdog
                    + ", startTimeout=" + startTimeout + ", ffmpegFolder=" + ffmpegFolder + "]";
        }

        public static final class Builder {

            /**
             * Every field starts null except the two switch sets. Those start empty, so the
             * DecoderProcess constructor and writeBootstrap always have sets to read.
             */
            private Path nativesFolder = null;
            private Path logsFolder = null;
            private Path poolFolder = null;
            private List<String> launcher;
            private GpuIdentity gpu = null;
            private Set<String> enabled = Set.of();
            private Set<String> disabled = Set.of();
            private Duration watchdog = null;
            private Duration startTimeout = null;
            private Path ffmpegFolder = null;

            private Builder() {
            }

            public Builder nativesFolder(Path v) {
                nativesFolder = v;
                return this;
            }

            public Builder logsFolder(Path v) {
                logsFolder = v;
                return this;
            }

            public Builder poolFolder(Path v) {
                poolFolder = v;
                return this;
            }

            public Builder launcher(List<String> v) {
                launcher = v;
                return this;
            }

            public Builder gpu(GpuIdentity v) {
                gpu = v;
                return this;
            }

            public Builder enabled(Set<String> v) {
                enabled = v;
                return this;
            }

            public Builder disabled(Set<String> v) {
                disabled = v;
                return this;
            }

            public Builder watchdog(Duration v) {
                watchdog = v;
                return this;
            }

            public Builder startTimeout(Duration v) {
                startTimeout = v;
                return this;
            }

            public Builder ffmpegFolder(Path v) {
                ffmpegFolder = v;
                return this;
            }

            public Config build() {
                return new Config(nativesFolder, logsFolder, poolFolder, launcher, gpu, enabled, disabled,
                        watchdog, startTimeout, ffmpegFolder);
            }

        }

        // The defaults: the watchdog of this system and five seconds to start.
        public static Config of(Path nativesFolder, Path logsFolder) {
            // Leaves launcher, gpu, poolFolder and ffmpegFolder null. As a result no card table is
            // set up, and the pool folder falls back to the default at the first start.
            return Config.builder()
                    .nativesFolder(nativesFolder)
                    .logsFolder(logsFolder)
                    .watchdog(defaultWatchdog())
                    .startTimeout(Duration.ofSeconds(5))
                    .build();
        }

        // The command the process is launched with.
        public Config withLauncher(List<String> command) {
            // List.copyOf takes an unmodifiable copy, so later changes to the caller's list do not
            // reach the launch. It also throws on null elements.
            return toBuilder()
                    .launcher(List.copyOf(command))
                    .build();
        }

        // The provider switches sent to the process, also the base of the switches of every run.
        public Config withSwitches(Set<String> on, Set<String> off) {
            // Set.copyOf takes unmodifiable copies of both sets. Later changes to the caller's
            // sets do not reach the process, and null elements throw.
            return toBuilder()
                    .enabled(Set.copyOf(on))
                    .disabled(Set.copyOf(off))
                    .build();
        }

        // The card whose decoders are wanted. Without it no card table is set up.
        public Config withGpu(GpuIdentity card) {
            return toBuilder()
                    .gpu(card)
                    .build();
        }

        // How long a run may go unanswered, and how long the process gets to start.
        public Config withTimeouts(Duration hang, Duration start) {
            return toBuilder()
                    .watchdog(hang)
                    .startTimeout(start)
                    .build();
        }

        // A folder of FFmpeg for the process, made absolute.
        public Config withFfmpegFolder(Path folder) {
            // A relative folder is resolved against the host's working directory at this call. The
            // resulting absolute path is what the bootstrap sends.
            return toBuilder()
                    .ffmpegFolder(folder == null ? null : folder.toAbsolutePath())
                    .build();
        }

        // How long a run may go unanswered by default, by operating system.
        static Duration defaultWatchdog() {
            // A missing os.name reads as empty and falls to the last branch. Example: "Windows 11"
            // gives 30 s, "Mac OS X" gives 25 s, and "Linux" gives 15 s.
            String os = System.getProperty("os.name", "");

            if (os.startsWith("Windows")) {
                return Duration.ofSeconds(30);
            } else if (os.startsWith("Mac")) {
                return Duration.ofSeconds(25);
            } else {
                return Duration.ofSeconds(15);
            }
        }

    }

    // Which providers a run may use. enabled adds to the providers that are on by default,
    // disabled wins over everything; order is the order to try them in, packs go to the process.
    public static final class Switches {

        /**
         * The empty set of switches. It disables nothing, enables nothing beyond the base and the
         * providers' defaults, and adds no order, so the report's own order stands.
         */
        public static final Switches NONE = new Switches(Set.of(), Set.of(), List.of(), List.of());

        private final Set<String> enabled, disabled;
        private final List<String> order, packs;

        /**
         * Copies each collection unmodifiably, so a Switches cannot change after it is built and
         * can be shared between threads.
         */
        private Switches(Set<String> enabled, Set<String> disabled, List<String> order, List<String> packs) {
            this.enabled = Set.copyOf(enabled);
            this.disabled = Set.copyOf(disabled);
            this.order = List.copyOf(order);
            this.packs = List.copyOf(packs);
        }

        public static Builder builder() {
            return new Builder();
        }

        public Builder toBuilder() {
            Builder b = new Builder();
            b.enabled = enabled;
            b.disabled = disabled;
            b.order = order;
            b.packs = packs;
            return b;
        }

        public Set<String> enabled() {
            return enabled;
        }

        public Set<String> disabled() {
            return disabled;
        }

        public List<String> order() {
            return order;
        }

        public List<String> packs() {
            return packs;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Switches x
                    && Objects.equals(enabled, x.enabled)
                    && Objects.equals(disabled, x.disabled)
                    && Objects.equals(order, x.order)
                    && Objects.equals(packs, x.packs);
        }

        @Override
        public int hashCode() {
            int h = 1;
            h = 31 * h + Objects.hashCode(enabled);
            h = 31 * h + Objects.hashCode(disabled);
            h = 31 * h + Objects.hashCode(order);
            h = 31 * h + Objects.hashCode(packs);
            return h;
        }

        @Override
        public String toString() {
            return "Switches[enabled=" + enabled + ", disabled=" + disabled + ", order=" + order
                    + ", packs=" + packs + "]";
        }

        public static final class Builder {

            private Set<String> enabled = Set.of();
            private Set<String> disabled = Set.of();
            private List<String> order = List.of();
            private List<String> packs = List.of();

            private Builder() {
            }

            public Builder enabled(Set<String> v) {
                enabled = v;
                return this;
            }

            public Builder disabled(Set<String> v) {
                disabled = v;
                return this;
            }

            public Builder order(List<String> v) {
                order = v;
                return this;
            }

            public Builder packs(List<String> v) {
                packs = v;
                return this;
            }

            public Switches build() {
                return new Switches(enabled, disabled, order, packs);
            }

        }

        // Whether this set lets the provider take part.
        public boolean allows(String id) {
            // Only disabled is checked here. Whether an allowed provider is actually on is decided
            // by DecoderProcess.on, which also looks at enabled and at the provider's default.
            return !disabled.contains(id);
        }

        // First the ids that order lists, in that order, then the rest in their own order.
        public static List<String> sorted(List<String> ids, List<String> order) {
            // Example: ids [a, b, c] with order [c, x, a] gives [c, a, b]. x is skipped because
            // ids does not contain it.
            List<String> out = new ArrayList<>(ids.size());

            for (String id : order) {
                // The check against out keeps an id that appears twice in order from being added
                // twice.
                if (ids.contains(id) && !out.contains(id)) {
                    out.add(id);
                }
            }

            // Ids that order does not name follow in their original relative order.
            for (String id : ids) {
                if (!out.contains(id)) {
                    out.add(id);
                }
            }

            return out;
        }

    }

    // Where the process stands, for the front end.
    public enum State {
        /**
         * NOT_STARTED is used before the first start, after a failed start and after close.
         * STARTING or RESTARTING holds while instance() runs, and READY follows a good start.
         * UNAVAILABLE is set when the crash mode reaches 3.
         */
        NOT_STARTED, STARTING, READY, RESTARTING, UNAVAILABLE
    }

    // The state of the process in words, for the front end. The pid is -1 when no process runs.
    public static final class Status {

        private final State state;
        private final String reason;
        private final long pid;
        /**
         * crashes is the session's crash count, and mode is the level CrashPolicy reports.
         * offReason shows what each level turns off.
         */
        private final int crashes, mode;
        /**
         * How long the current process took to start, in milliseconds. It is 0 when there has
         * never been a process.
         */
        private final long startMillis;
        private final int starts;
        private final String lastExit;
        /**
         * The lines ProviderDrops lists for providers dropped after crashes.
         */
        private final List<String> dropped;

        private Status(State state, String reason, long pid, int crashes, int mode, long startMillis, int starts,
                       String lastExit, List<String> dropped) {
            this.state = state;
            this.reason = reason;
            this.pid = pid;
            this.crashes = crashes;
            this.mode = mode;
            this.startMillis = startMillis;
            this.starts = starts;
            this.lastExit = lastExit;
            // Only dropped needs a copy; every other field holds an immutable value.
            this.dropped = List.copyOf(dropped);
        }

        public static Builder builder() {
            return new Builder();
        }

        public Builder toBuilder() {
            Builder b = new Builder();
            b.state = state;
            b.reason = reason;
            b.pid = pid;
            b.crashes = crashes;
            b.mode = mode;
            b.startMillis = startMillis;
            b.starts = starts;
            b.lastExit = lastExit;
            b.dropped = dropped;
            return b;
        }

        public State state() {
            return state;
        }

        public String reason() {
            return reason;
        }

        public long pid() {
            return pid;
        }

        public int crashes() {
            return crashes;
        }

        public int mode() {
            return mode;
        }

        public long startMillis() {
            return startMillis;
        }

        public int starts() {
            return starts;
        }

        public String lastExit() {
            return lastExit;
        }

        public List<String> dropped() {
            return dropped;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Status x
                    && Objects.equals(state, x.state)
                    && Objects.equals(reason, x.reason)
                    && pid == x.pid
                    && crashes == x.crashes
                    && mode == x.mode
                    && startMillis == x.startMillis
                    && starts == x.starts
                    && Objects.equals(lastExit, x.lastExit)
                    && Objects.equals(dropped, x.dropped);
        }

        @Override
        public int hashCode() {
            int h = 1;
            h = 31 * h + Objects.hashCode(state);
            h = 31 * h + Objects.hashCode(reason);
            h = 31 * h + Long.hashCode(pid);
            h = 31 * h + Integer.hashCode(crashes);
            h = 31 * h + Integer.hashCode(mode);
            h = 31 * h + Long.hashCode(startMillis);
            h = 31 * h + Integer.hashCode(starts);
            h = 31 * h + Objects.hashCode(lastExit);
            h = 31 * h + Objects.hashCode(dropped);
            return h;
        }

        @Override
        public String toString() {
            return "Status[state=" + state + ", reason=" + reason + ", pid=" + pid + ", crashes=" + crashes
                    + ", mode=" + mode + ", startMillis=" + startMillis + ", starts=" + starts
                    + ", lastExit=" + lastExit + ", dropped=" + dropped + "]";
        }

        public static final class Builder {

            private State state = null;
            private String reason = null;
            private long pid = 0L;
            private int crashes = 0;
            private int mode = 0;
            private long startMillis = 0L;
            private int starts = 0;
            /**
             * Starts empty, matching lastExit in DecoderProcess before any process has exited.
             */
            private String lastExit = "";
            private List<String> dropped = List.of();

            private Builder() {
            }

            public Builder state(State v) {
                state = v;
                return this;
            }

            public Builder reason(String v) {
                reason = v;
                return this;
            }

            public Builder pid(long v) {
                pid = v;
                return this;
            }

            public Builder crashes(int v) {
                crashes = v;
                return this;
            }

            public Builder mode(int v) {
                mode = v;
                return this;
            }

            public Builder startMillis(long v) {
                startMillis = v;
                return this;
            }

            public Builder starts(int v) {
                starts = v;
                return this;
            }

            public Builder lastExit(String v) {
                lastExit = v;
                return this;
            }

            public Builder dropped(List<String> v) {
                dropped = v;
                return this;
            }

            public Status build() {
                return new Status(state, reason, pid, crashes, mode, startMillis, starts, lastExit, dropped);
            }

        }

    }

    /**
     * One SecureRandom serves both the pool-name prefix and the per-start token that the process
     * must send back in its hello.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final java.lang.System.Logger LOG = java.lang.System.getLogger("armaweave.media");

    private final Config config;
    /**
     * Volatile because packs() replaces it while other threads read it in on() without this
     * object's lock.
     */
    private volatile Switches base;
    // Lets one encoder listing be asked for and awaited at a time.
    private final Object encoderAsks = new Object();

    /**
     * Guarded by this object's lock. After a loss it stays set with dead true, which lets
     * instance() tell a restart apart from a first start.
     */
    private Instance current;
    private State state = State.NOT_STARTED;
    /**
     * Why the last start failed or the last process was lost. It is empty while READY and appears
     * in Status and in the next start's log line.
     */
    private String reason = "";
    /**
     * Set only after the first extraction succeeds. From then on the jar, the natives, log
     * rotation and report pruning are skipped on every later start.
     */
    private Path jar;
    /**
     * Volatile because exited, armWatchdog and poolWork read it outside this object's lock.
     */
    private volatile boolean closed;
    /**
     * The shutdown hook, added once after the first successful start. close() removes it again.
     */
    private Thread hook;
    /**
     * The provider list from the last hello or encoder listing. It is always replaced whole, never
     * changed in place, and report() hands out clones.
     */
    private Msg.ProviderInfo[] report = {};
    /**
     * Shared by every process this object starts, so session ids keep growing across restarts. A
     * late message for an old id then finds no session in a newer Instance.
     */
    private final java.util.concurrent.atomic.AtomicInteger ids = new java.util.concurrent.atomic.AtomicInteger();
    private final String poolPrefix;
    /**
     * Chosen and swept once, at the first start, and kept for the life of this object.
     */
    private Path poolFolder;
    private final CrashPolicy crashes = new CrashPolicy();
    private final ProviderDrops drops = new ProviderDrops();
    /**
     * Counts start attempts, failed ones included, for the log and for Status.
     */
    private int starts;
    /**
     * The text of the last exit, written by exited.
     */
    private String lastExit = "";
    /**
     * Guards watch, watchTask and poolWork apart from this object's lock. The watchdog can
     * therefore reschedule without waiting on a start that holds the main lock.
     */
    private final Object watchLock = new Object();
    private java.util.concurrent.ScheduledThreadPoolExecutor watch;
    /**
     * The pending hang check, or null. At most one is scheduled at a time.
     */
    private java.util.concurrent.ScheduledFuture<?> watchTask;
    private ThreadPoolExecutor poolWork;

    // Nothing starts here. The process starts with the first call that needs it.
    public DecoderProcess(Config config) {
        this.config = config;
        // The base switches begin as the configured ones, without packs. packs() may replace them
        // later.
        this.base = Switches.builder()
                .enabled(config.enabled())
                .disabled(config.disabled())
                .build();

        // Four random bytes, so two instances in the same host process do not share pool file names.
        byte[] r = new byte[4];
        RANDOM.nextBytes(r);
        // Example: host pid 4242 and bytes 0a 1b 2c 3d give "awm-4242-0a1b2c3d-". newPool passes
        // this prefix to every HostPool.
        this.poolPrefix = "awm-" + java.lang.ProcessHandle.current().pid() + "-" + java.util.HexFormat.of().formatHex(r) + "-";
    }

    public Config config() {
        return config;
    }

    // The providers that decode, as the process listed them.
    public List<DecoderProvider> providers(Supplier<Switches> list) throws MediaException {
        // report() starts the process when none runs. Each ProcessProvider receives the supplier
        // itself, not the value it holds now.
        Msg.ProviderInfo[] r = report();
        List<DecoderProvider> out = new ArrayList<>(r.length);

        for (Msg.ProviderInfo info : r) {
            if (info.decodes()) {
                out.add(new ProcessProvider(this, info, list));
            }
        }

        return out;
    }

    public VideoDecoder openVideo(VideoDecoderConfig config,
                                  FrameOutput output,
                                  List<String> order,
                                  Supplier<Switches> list,
                                  Fallback fallback) throws MediaException {
        // configure runs before the decoder is returned, so the caller never receives a decoder
        // whose configuration threw.
        ProcessVideoDecoder decoder = new ProcessVideoDecoder(this, config, output, order, list, fallback);
        decoder.configure();
        return decoder;
    }

    public AudioDecoder openAudio(AudioDecoderConfig config,
                                  List<String> order,
                                  Supplier<Switches> list,
                                  Fallback fallback) throws MediaException {
        // Configured before it is returned, as with video, so a failed configuration surfaces here
        // as a MediaException.
        ProcessAudioDecoder decoder = new ProcessAudioDecoder(this, config, order, list, fallback);
        decoder.configure();
        return decoder;
    }

    // A demuxer whose container work runs in the process.
    public Demuxer openDemuxer(ByteSource file, LongSupplier clock) throws java.io.IOException {
        // With Switches.NONE, the providers used are those on by default or enabled by the base
        // switches.
        return openDemuxer(file, clock, () -> Switches.NONE);
    }

    public Demuxer openDemuxer(ByteSource file, LongSupplier clock, Supplier<Switches> list) throws java.io.IOException {
        List<String> order;

        try {
            // containerOrder may start the process. Its MediaException is wrapped because this
            // method reports failures as IOException.
            order = containerOrder(list.get());
        } catch (MediaException e) {
            throw new java.io.IOException(e.getMessage(), e);
        }

        // The remote demuxer is built before FormatDemuxer.open, which can fail; the catch below
        // then closes it so it is not left open.
        RemoteDemuxer remote = new RemoteDemuxer(this, BufferedSource.of(file), order, list);

        // A file that cannot be opened gives back what the remote demuxer holds.
        try {
            return FormatDemuxer.open(remote, clock);
        } catch (java.io.IOException | RuntimeException e) {
            remote.close();
            throw e;
        }
    }

    // The providers that are on, in the order the switches give.
    synchronized List<String> containerOrder(Switches list) throws MediaException {
        // Called for its effect only: it starts the process when needed, so report holds a listing
        // before it is read.
        instance();
        List<String> all = new ArrayList<>(report.length);

        for (Msg.ProviderInfo p : report) {
            if (on(p, list)) {
                all.add(p.id());
            }
        }

        // Providers that are on but not named in the switches' order keep the order of the report.
        return Switches.sorted(all, list.order());
    }

    // The providers that encode, after listing the encoders for these switches.
    public List<EncoderProvider> encoders(Supplier<Switches> list) throws MediaException {
        // The encoder listing is requested first, so report includes what the providers that are
        // now on can encode.
        prepareEncoders(list.get());
        Msg.ProviderInfo[] r = report();
        List<EncoderProvider> out = new ArrayList<>(r.length);

        for (Msg.ProviderInfo info : r) {
            // A provider counts as an encoder when its encodes array is not empty.
            if (info.encodes().length > 0) {
                out.add(new ProcessEncoderProvider(this, info, list));
            }
        }

        return out;
    }

    public VideoEncoder openVideoEncoder(VideoEncoderConfig config,
                                         List<String> order,
                                         Supplier<Switches> list) throws MediaException {
        // Configured before it is returned, so a failure to configure throws here instead of on
        // first use.
        ProcessVideoEncoder encoder = new ProcessVideoEncoder(this, config, order, list);
        encoder.configure();
        return encoder;
    }

    public AudioEncoder openAudioEncoder(AudioEncoderConfig config,
                                         List<String> order,
                                         Supplier<Switches> list) throws MediaException {
        // Configured before it is returned, as with the video encoder.
        ProcessAudioEncoder encoder = new ProcessAudioEncoder(this, config, order, list);
        encoder.configure();
        return encoder;
    }

    // The providers to try for a codec: those in order that decode it.
    synchronized String[] order(String codec, List<String> order, Set<String> excluded, Switches list) {
        // The codec also serves as the mark, so a provider dropped for this codec after a crash is
        // skipped.
        return order(codec, order, excluded, p -> p.decodes(codec), list);
    }

    // The providers to try, in the given order: not excluded, not dropped for the mark, on,
    // accepted by takes, and not switched off after crashes.
    synchronized String[] order(String mark, List<String> order, Set<String> excluded,
                                Predicate<Msg.ProviderInfo> takes, Switches list) {
        // Walks the caller's order rather than the report, so the result keeps that order, and an
        // id missing from the report adds nothing. Example: order [a, b] with b excluded, a on and
        // taking the codec, and crash mode 0 gives [a].
        List<String> out = new ArrayList<>(order.size());

        for (String id : order) {
            if (!excluded.contains(id) && !marked(id, mark)) {
                for (Msg.ProviderInfo p : report) {
                    // offReason is null only while the crash mode is below 2, or at mode 2 for a
                    // provider that is not hardware.
                    if (p.id().equals(id) && on(p, list) && takes.test(p) && offReason(p) == null) {
                        out.add(id);
                    }
                }
            }
        }

        return out.toArray(new String[0]);
    }

    // Replaces the base switches: the configured ones plus on, with the given pack files.
    public void packs(Set<String> on, List<String> files) {
        // Starts from the configured enabled set, not from the current base. A second call
        // therefore replaces the earlier on set instead of adding to it, and the TreeSet drops
        // duplicates.
        Set<String> enabled = new TreeSet<>(config.enabled());
        enabled.addAll(on);
        base = Switches.builder()
                .enabled(enabled)
                .disabled(config.disabled())
                .packs(files)
                .build();
    }

    // The pack files of the base switches.
    String[] packFiles() {
        // Reads the volatile base once and returns a new array, so callers cannot change the
        // switches through it.
        return base.packs().toArray(new String[0]);
    }

    // Whether a provider is on: allowed by both sets, and enabled by either or on by default.
    boolean on(Msg.ProviderInfo p, Switches list) {
        // base is read once, so both checks below use the same Switches even if packs() replaces
        // it in the meantime.
        Switches b = base;

        // A disable in either set beats any enable.
        if (!b.allows(p.id()) || !list.allows(p.id())) {
            return false;
        }

        // Example: a provider that is off by default is on when either set enables it and neither
        // disables it.
        return b.enabled().contains(p.id()) || list.enabled().contains(p.id()) || p.on();
    }

    // The providers that are on, in order, from the given one onwards; empty when it is not among them.
    synchronized List<String> orderFrom(String id, Switches list) {
        // Uses the same on test and the same sorting as containerOrder, but does not start the
        // process; it reads whatever report holds now.
        List<String> all = new ArrayList<>(report.length);

        for (Msg.ProviderInfo p : report) {
            if (on(p, list)) {
                all.add(p.id());
            }
        }

        List<String> sorted = Switches.sorted(all, list.order());
        int at = sorted.indexOf(id);
        // Example: sorted [a, b, c] with id b gives [b, c]. An id that is off or unknown gives an
        // empty list.
        return at < 0 ? List.of() : List.copyOf(sorted.subList(at, sorted.size()));
    }

    // Why a provider is not tried after repeated crashes, or null when it can be tried.
    synchronized String offReason(Msg.ProviderInfo p) {
        // Example: mode 2 returns the graphics-card text for a hardware provider and null for a
        // software one. Mode 3 or above returns the stop text for every provider.
        int mode = crashes.mode();
        return mode < 3 && (mode != 2 || !p.hardware()) ? null : modeText(mode);
    }

    private static String modeText(int mode) {
        // Only two texts exist: one for mode 3 and above, and one for everything below it.
        // offReason and lost call this only for mode 2 and above.
        return mode >= 3
                ? "decoders stopped after repeated crashes; restart to try again" :
                "graphics-card decoding is off after repeated crashes; restart to try again";
    }

    // Whether the provider was dropped for this codec after a crash.
    boolean marked(String provider, String codec) {
        // Delegates to ProviderDrops, which keeps the marks across restarts of the process.
        return drops.marked(provider, codec);
    }

    // Registers a session with the process and gives it its id.
    int register(Instance inst, RemoteSession r) {
        // incrementAndGet starts at 1, so no session ever has id 0 or below. A Fault's run of -1
        // can therefore never match a session.
        int id = ids.incrementAndGet();
        inst.decoders.put(id, r);
        return id;
    }

    void unregister(Instance inst, int id) {
        // Removing an id that is already gone does nothing, so a session that lost() cleared can
        // unregister without harm.
        inst.decoders.remove(id);
    }

    // A host pool for one decoder, named with this instance's prefix.
    synchronized HostPool newPool(int decoder) {
        // Synchronized because start() sets poolFolder under the same lock.
        return new HostPool(poolFolder, poolPrefix, decoder);
    }

    /**
     * Read under the lock, so state, reason and the instance all come from one moment. A lost
     * process that has not been replaced reports pid -1 while startMillis still shows its start.
     */
    public synchronized Status status() {
        Instance i = current;
        return Status.builder()
                .state(state)
                .reason(reason)
                .pid(i != null && !i.dead ? i.pid : -1)
                .crashes(crashes.total())
                .mode(crashes.mode())
                .startMillis(i == null ? 0 : i.startMillis)
                .starts(starts)
                .lastExit(lastExit)
                .dropped(drops.list())
                .build();
    }

    // The ids of the providers that are on for these switches.
    private synchronized Set<String> providersOn(Switches list) {
        // A TreeSet, so two calls with the same providers on give equal sets whatever the report
        // order.
        Set<String> out = new TreeSet<>();

        for (Msg.ProviderInfo p : report) {
            if (on(p, list)) {
                out.add(p.id());
            }
        }

        return out;
    }

    // Asks the process to list the encoders of the providers that are on, when that set grew,
    // and waits for the list outside this object's lock.
    void prepareEncoders(Switches list) throws MediaException {
        // encoderAsks lets only one caller ask and wait at a time. It is always taken before this
        // object's lock and never the other way round.
        synchronized (encoderAsks) {
            Instance i;
            CompletableFuture<Msg.EncoderReport> answer;

            synchronized (this) {
                // Starts the process when none runs. A new process has encodersFor null, so its
                // first call always asks.
                i = instance();
                Set<String> on = providersOn(list);

                // The requested set only grows, as the union with the last one. Asking for fewer
                // providers therefore sends nothing new.
                if (i.encodersFor != null) {
                    on.addAll(i.encodersFor);
                }

                // When the union equals the last set, the existing future is reused, whether done
                // or still pending. Example: last {a} and now on {b} give {a, b}, a new future and
                // one message.
                if (!on.equals(i.encodersFor)) {
                    i.encodersFor = on;
                    i.encoderReport = new CompletableFuture<>();
                    i.tell(Msg.encoders(on.toArray(new String[0])));
                }

                answer = i.encoderReport;
            }

            // The wait happens outside this object's lock, so lost() and status() can still take
            // it while the answer is pending.
            awaitEncoders(i, answer);
        }
    }

    private void awaitEncoders(Instance i, CompletableFuture<Msg.EncoderReport> answer) throws MediaException {
        try {
            // Each listing gets the full start timeout of its own.
            Msg.EncoderReport r = answer.get(config.startTimeout().toNanos(), TimeUnit.NANOSECONDS);

            synchronized (this) {
                // An answer from a process that has been replaced in the meantime is dropped, so
                // report always comes from current.
                if (current == i) {
                    report = r.providers();
                }
            }
        } catch (java.util.concurrent.TimeoutException e) {
            throw new MediaException("no list of encoders within "
                    + config.startTimeout().toMillis() + " ms");
        } catch (java.util.concurrent.ExecutionException e) {
            // The future fails through Instance when the process exits or its link closes, and the
            // cause is that exit or link error.
            throw new MediaException("the decoder process ended before it listed its encoders", e.getCause());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception, so the caller can still see it.
            Thread.currentThread().interrupt();
            throw new MediaException("interrupted while the encoders were listed");
        }
    }

    // The order for encoders, after listing them. A listing that fails is logged and the last list is used.
    String[] encoderOrder(String mark, List<String> order, Set<String> excluded,
                          Predicate<Msg.ProviderInfo> takes, Switches list) {
        try {
            // A failed listing does not stop the search. order then works from the last report,
            // which may lack the newest encoders.
            prepareEncoders(list);
        } catch (MediaException e) {
            LOG.log(java.lang.System.Logger.Level.WARNING, "encoders not listed: " + e.getMessage());
        }

        return order(mark, order, excluded, takes, list);
    }

    // The listed providers, starting the process when none runs.
    synchronized Msg.ProviderInfo[] report() throws MediaException {
        // The clone keeps callers from changing the shared array.
        instance();
        return report.clone();
    }

    // The running process. It is started when there is none and started again when it was lost,
    // unless repeated crashes stopped the decoders.
    synchronized Instance instance() throws MediaException {
        // The checks run in order. A closed object never restarts, a live process is reused, and
        // crash mode 3 or above refuses to start again.
        if (closed) {
            throw new MediaException("the decoder process was closed");
        } else if (current != null && !current.dead) {
            return current;
        } else if (crashes.mode() >= 3) {
            throw new MediaException("Video decoders stopped after repeated crashes");
        }

        // Example texts: "first use" on the first call, "after the last run was lost: ..." when a
        // process existed before, and "after a start that failed: ..." when an earlier start
        // threw.
        String why = current != null
                ? "after the last run was lost: " + reason
                : starts == 0 ? "first use" : "after a start that failed: " + reason;
        state = current == null ? State.STARTING : State.RESTARTING;
        // Counted before the attempt, so failed starts count too.
        starts++;

        try {
            current = start();
            LOG.log(java.lang.System.Logger.Level.INFO,
                    "decoder process " + current.pid + " started in " + current.startMillis
                            + " ms" + runtime() + " (start " + starts + " this session, " + why + ")");
            state = State.READY;
            reason = "";

            // Added once, after the first start that succeeds, so the child is stopped when the
            // host JVM exits.
            if (hook == null) {
                hook = new Thread(this::close, "armaweave-media-shutdown");
                java.lang.Runtime.getRuntime().addShutdownHook(hook);
            }

            return current;
        } catch (java.io.IOException | MediaException e) {
            // Clearing current makes the next call log "after a start that failed" and try again.
            // A lost instance is not kept for that call.
            current = null;
            state = State.NOT_STARTED;
            reason = e.getMessage();
            LOG.log(java.lang.System.Logger.Level.WARNING, "decoder process could not start"
                    + " (start " + starts + " this session, " + why + "): " + e.getMessage());
            throw new MediaException("The decoder process could not start: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the start is treated as failed without a logged
            // reason.
            Thread.currentThread().interrupt();
            current = null;
            state = State.NOT_STARTED;
            throw new MediaException("interrupted while the decoder process started", e);
        }
    }

    // The Java version for the start log, when no launcher was given.
    private String runtime() {
        return config.launcher() == null ? " on Java " + java.lang.System.getProperty("java.version") : "";
    }

    // Starts a process, waits for its connection and hello, and checks them. The process is killed when the start fails.
    private Instance start() throws java.io.IOException, MediaException, InterruptedException {
        // Both folders must exist before extraction and before the child's log file is opened.
        Files.createDirectories(config.nativesFolder());
        Files.createDirectories(config.logsFolder());

        if (jar == null) {
            // jar is assigned only after both extractions succeed, so a failure here is tried
            // again on the next start.
            Path extracted = ProcessJar.extract(config.nativesFolder());
            Natives.extract(config.nativesFolder());
            jar = extracted;

            LogFolder.rotateLog(config.logsFolder());
            LogFolder.pruneReports(config.logsFolder());
        }

        // The pool folder is chosen and swept once.
        if (poolFolder == null) {
            // An explicit pool folder wins over the default.
            poolFolder = config.poolFolder() != null ? config.poolFolder() : HostPool.defaultFolder();
            HostPool.sweep(poolFolder);
        }

        // A fresh 16-byte token for each start. The child receives it only on its standard input
        // and must send it back in its hello.
        byte[] token = new byte[16];
        RANDOM.nextBytes(token);

        // Each start gets its own temporary folder, with the control socket at s and the card
        // socket at c.
        Path dir = socketFolder();
        Path sock = dir.resolve("s");
        Path cardSock = dir.resolve("c");

        long t0 = java.lang.System.nanoTime();
        // One deadline covers both the connection and the hello. Example: a 5 s timeout and a
        // connection after 3 s leave 2 s for the hello.
        long deadline = t0 + config.startTimeout().toNanos();

        Process p = null;
        Instance started = null;
        boolean ok = false;

        // Only when a card was given and the natives load; otherwise -1 and no card socket is sent.
        long cardListen = cardListen(cardSock);

        // The server socket closes when this block ends, but the connection already accepted stays
        // open.
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(sock));
            // Non-blocking, so accept() can poll and a selector can wait with a timeout.
            server.configureBlocking(false);

            // The child's output goes to decoder-process.log in the logs folder.
            p = Launch.start(Launch.command(config.launcher(), jar, config.logsFolder()),
                    config.nativesFolder(),
                    config.logsFolder().resolve("decoder-process.log"));

            // The bootstrap names the card socket only when the card listener is up. Otherwise
            // null is sent and the child is not told of a card socket.
            writeBootstrap(p, token, sock, cardListen >= 0 ? cardSock : null);

            // The Instance starts its link reader, so the hello is read as soon as it arrives.
            Instance inst = new Instance(p, accept(server, p, deadline));
            started = inst;

            // The hello must carry the protocol version, the token and the pid of the process started.
            Msg.Hello hello = inst.hello.get(Math.max(1, deadline - java.lang.System.nanoTime()), TimeUnit.NANOSECONDS);

            // Version 16 matches the version written in the bootstrap. The pid check ties the
            // connection to the child just launched.
            if (hello.version() != 16 || !java.util.Arrays.equals(hello.token(), token)
                    || hello.pid() != p.pid()) {
                // The link is closed before throwing. The finally block then kills the child,
                // because ok is still false.
                inst.closing = true;
                inst.link.close();
                throw new MediaException("the process that connected is not the one started");
            }

            // Logs whatever ProviderDrops.lost finds between the previous report and the new list,
            // before report is replaced.
            for (String line : ProviderDrops.lost(report, hello.providers())) {
                LOG.log(java.lang.System.Logger.Level.WARNING, line);
            }

            // The new process's list replaces the old one whole.
            report = hello.providers();

            // The card table connects after the hello has been checked.
            long cards = cardListen >= 0 ? HostNative.accept0(cardListen, p.pid()) : -1;

            // A negative handle leaves cards null, so the instance runs without a card table.
            if (cards >= 0) {
                inst.cards = new CardTable(cards, p.pid());
            }

            // Example: 1,250,000,000 ns since t0 gives 1250 ms.
            inst.startMillis = (java.lang.System.nanoTime() - t0) / 1000000;
            // Registered only once the start has succeeded. A child that dies during the start is
            // reported by the start's exception, not by exited.
            p.onExit().thenRun(() -> exited(inst));
            ok = true;

            return inst;
        } catch (java.util.concurrent.TimeoutException e) {
            // Comes from the wait for the hello; a missed connection throws MediaException from
            // accept instead.
            throw new MediaException("no answer within " + config.startTimeout().toMillis() + " ms");
        } catch (java.util.concurrent.ExecutionException e) {
            throw new MediaException("the decoder process ended at start", e.getCause());
        } finally {
            // The card listener is closed whether or not the card table connected.
            if (cardListen >= 0) {
                HostNative.closeLink0(cardListen);
            }

            // The socket files are removed whether or not the start worked. Connections already
            // made do not need the paths.
            Files.deleteIfExists(cardSock);
            Files.deleteIfExists(sock);
            Files.deleteIfExists(dir);

            // ok is set only at the end of the successful path, so every exception and timeout
            // kills the child.
            if (!ok && p != null) {
                if (started != null) {
                    started.closing = true;
                }
                p.destroyForcibly();
            }
        }
    }

    // A temporary folder for the sockets, moved under /tmp when its path is too long for a Unix socket.
    private Path socketFolder() throws java.io.IOException {
        // Each call makes a new uniquely named folder, so starts never share socket paths.
        Path dir = Files.createTempDirectory("awm");

        // Unix domain socket paths have a small length limit. A socket path over 100 UTF-8 bytes
        // on a system other than Windows moves the folder under /tmp.
        if (dir.resolve("s").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 100
                && !java.lang.System.getProperty("os.name", "").startsWith("Windows")) {
            Files.delete(dir);
            dir = Files.createTempDirectory(Path.of("/tmp"), "awm");
        }

        return dir;
    }

    // Listens for the card table when a card was given; -1 when none was or the natives do not load.
    private long cardListen(Path path) {
        // With no card given, the natives are never loaded for the card table.
        if (config.gpu() == null) {
            return -1;
        }

        // Returns null when the natives load, and otherwise a text saying why not.
        String why = HostNative.load(config.nativesFolder());

        if (why != null) {
            java.lang.System.getLogger("armaweave.media").log(java.lang.System.Logger.Level.WARNING,
                    "pictures leave the card as planes: " + why);
            return -1;
        }

        // Returns the listener handle that accept0 and closeLink0 use later.
        return HostNative.listen0(path.toString());
    }

    /**
     * The switches come from the Config, not from base. Switches added later through packs() are
     * therefore not part of the bootstrap.
     */
    private void writeBootstrap(Process p, byte[] token, Path sock, Path cardSock) throws java.io.IOException {
        GpuIdentity gpu = config.gpu();

        ByteBuffer b = new Msg.Bootstrap(16, token, sock.toString(),
                config.nativesFolder().toString(), ProcessHandle.current().pid(),
                gpu == null ? null : gpu.api(), gpu == null ? null : gpu.deviceUuid(),
                gpu == null ? null : gpu.luid(),
                config.enabled().toArray(new String[0]), config.disabled().toArray(new String[0]),
                cardSock == null ? null : cardSock.toString(),
                config.ffmpegFolder() == null ? null : config.ffmpegFolder().toString())
                .write();
        OutputStream os = p.getOutputStream();
        // Writes the buffer's backing array from its offset up to its limit, then flushes so the
        // child can read it while the host waits for the connection.
        os.write(b.array(), b.arrayOffset(), b.limit());
        os.flush();
    }

    // Waits for the process to connect. A selector wakes on a connection or on the exit of the process, and the deadline ends the wait.
    private static SocketChannel accept(ServerSocketChannel server, Process p, long deadline)
            throws java.io.IOException, MediaException {
        try (Selector sel = Selector.open()) {
            server.register(sel, SelectionKey.OP_ACCEPT);
            // Without this wakeup, a child that exits would be noticed only when select timed out.
            p.onExit().thenRun(sel::wakeup);

            while (true) {
                // A non-blocking accept returns null when no connection is pending.
                SocketChannel c = server.accept();

                if (c != null) {
                    // The connection goes back to blocking mode for the Link.
                    c.configureBlocking(true);
                    return c;
                }

                // Checked after accept, so a child that connected and then exited is still
                // returned.
                if (!p.isAlive()) {
                    throw new MediaException("the decoder process exited at start with code " + p.exitValue());
                }

                // The time left in milliseconds. Under one millisecond rounds to 0, which ends the
                // wait, so select never receives 0, which would wait without limit.
                long left = (deadline - java.lang.System.nanoTime()) / 1000000;
                if (left <= 0) {
                    throw new MediaException("no connection within the start timeout");
                }

                sel.select(left);
                // Keys are cleared so the next select reports new readiness.
                sel.selectedKeys().clear();
            }
        }
    }

    // Logs the exit of a process, and whether the host closed or killed it, then treats it as lost.
    private void exited(Instance inst) {
        boolean asked = inst.closing || closed;
        // Example: after a watchdog hang, killedFor is set, so the line reads "killed by the host:
        // ..." followed by what stopped responding.
        String line = Launch.exitText(inst.process.exitValue()) + ", "
                + (asked ? "closed by the host" : inst.killedFor != null
                ? "killed by the host: " + inst.killedFor : "not stopped by the host");

        synchronized (this) {
            lastExit = line;
        }

        // Exits the host asked for are logged at INFO, and all others at WARNING.
        LOG.log(asked ? java.lang.System.Logger.Level.INFO : java.lang.System.Logger.Level.WARNING,
                "decoder process " + inst.pid + " exited with " + line);

        // lost returns early when the instance is already dead, so an exit after a hang or a
        // closed link adds nothing.
        lost(inst, null);
    }

    // The end of a process: unless it was closed, what crashed is marked and the crash counted.
    // Its sessions fail either way.
    void lost(Instance inst, Throwable cause) {
        List<String> lines = new ArrayList<>();
        boolean expected;
        Failure.Kind kind;
        String why;

        synchronized (this) {
            // dead is tested and set under the lock. Only the first of exit, closed link and
            // watchdog handles the loss.
            if (inst.dead) {
                return;
            }

            inst.dead = true;
            expected = closed || inst.closing;
            // A watchdog hang comes first, then a Fault as a protocol failure. Anything else is a
            // crash, including a closed link with an I/O cause.
            kind = inst.hung ? Failure.Kind.HUNG
                    : cause instanceof Fault ? Failure.Kind.PROTOCOL : Failure.Kind.CRASHED;
            why = expected ? "the decoder process was closed"
                    : inst.hung ? "the video decoder stopped responding: " + inst.hungWhat
                            : cause == null ? "the decoder process ended"
                            : String.valueOf(cause.getMessage());

            if (!expected) {
                // A hang or an error other than I/O counts as a kill by the host in the exit log.
                if (inst.hung || (cause != null && !(cause instanceof java.io.IOException))) {
                    inst.killedFor = why;
                }

                if (inst.process.isAlive()) {
                    inst.process.destroyForcibly();
                }

                // The blame is marked before the crash is counted, so the drop lines follow the
                // loss line in the log.
                mark(inst, why, lines);

                LogFolder.pruneReports(config.logsFolder());

                int before = crashes.mode();
                // Records this crash at the current time and returns the new mode. CrashPolicy
                // decides how counts turn into modes.
                int mode = crashes.crashed(java.lang.System.nanoTime());
                // Inserted at index 0, so the loss line is logged before the drop lines that mark
                // added.
                lines.add(0, "decoder process " + inst.pid + " lost: " + why
                        + " (" + crashes.total() + " crashes this session)");

                // The mode is only reported when it changed.
                if (mode != before) {
                    lines.add("decoder process: " + modeText(mode)
                            + " (" + crashes.total() + " crashes this session)");
                }

                // Only the current instance changes the state. A stale instance lost late leaves a
                // newer process's state alone.
                if (current == inst) {
                    state = mode >= 3 ? State.UNAVAILABLE : State.RESTARTING;
                    reason = why;
                }
            }
        }

        // Logged outside the lock; only the first line carries a stack, and only for errors other than faults and I/O.
        Throwable stack = cause instanceof Fault || cause instanceof java.io.IOException ? null : cause;

        // Logging happens after the lock is released, so log output never runs while this object's
        // lock is held.
        for (int n = 0; n < lines.size(); n++) {
            LOG.log(java.lang.System.Logger.Level.WARNING, lines.get(n), n == 0 ? stack : null);
        }

        // Repeated outside the lock because an expected loss skipped the kill above.
        if (inst.process.isAlive()) {
            inst.process.destroyForcibly();
        }

        // Closing the link ends the reader for this process. A closed() callback then finds the
        // instance dead and does nothing.
        inst.link.close();

        if (inst.cards != null) {
            inst.cards.close();
        }

        // Every session fails with the same kind and reason. expected tells it whether the host
        // closed the process.
        for (RemoteSession r : inst.decoders.values()) {
            r.lost(inst, Failure.of(kind, r.provider, why), expected);
        }

        // Cleared so a late unregister or dispatch on this instance finds no session.
        inst.decoders.clear();
    }

    // Drops what a crash is blamed on: the provider whose library the crash report names, for each
    // of its sessions or for everything when it had none; without a named library, the hung session's codec.
    private void mark(Instance inst, String why, List<String> lines) {
        // Looks up the crash report for this pid and gives the library it names, or null.
        String lib = CrashReport.library(config.logsFolder(), inst.pid);
        String named = null;

        if (lib != null) {
            for (Msg.ProviderInfo p : report) {
                for (String l : p.libraries()) {
                    // A prefix match against each provider's libraries. The loop does not stop at
                    // a match, so the last matching provider in report wins.
                    if (lib.startsWith(l)) {
                        named = p.id();
                    }
                }
            }
        }

        RemoteSession hung = inst.hungSession;

        // Without a named library, only a hang can be blamed, and only on the session the watchdog
        // found.
        if (named == null) {
            if (hung != null && hung.provider != null) {
                add(lines, drops.mark(hung.provider, hung.codec, why));
            }
        } else {
            String because = "the process crashed in its library " + lib;
            boolean any = false;

            for (RemoteSession r : inst.decoders.values()) {
                if (named.equals(r.provider)) {
                    // Each of the named provider's open sessions marks its own codec.
                    add(lines, drops.mark(named, r.codec, because));
                    any = true;
                }
            }

            if (!any) {
                // Passes "*" as the codec when the named provider had no session, marking it for
                // every codec.
                add(lines, drops.mark(named, "*", because));
            }
        }
    }

    /**
     * ProviderDrops.mark returns null when it adds nothing worth logging, and such results are
     * skipped.
     */
    private static void add(List<String> lines, String line) {
        if (line != null) {
            lines.add(line);
        }
    }

    // Schedules a hang check, unless one is pending or the process was closed.
    void armWatchdog() {
        // watchdog() is called only under watchLock, which makes its lazy creation happen once.
        synchronized (watchLock) {
            if (watchTask != null || closed) {
                return;
            }

            // The first check comes after a full watchdog period. checkHangs then reschedules
            // itself for the nearest deadline.
            watchTask = watchdog().schedule(this::checkHangs, config.watchdog().toNanos(),
                    TimeUnit.NANOSECONDS);
        }
    }

    // Runs pool work off the reader thread, on one daemon thread made on first use.
    void poolWork(Runnable work) {
        // Creation and submission happen under watchLock, so close() cannot shut the executor down
        // between the check and the submit.
        synchronized (watchLock) {
            if (closed) {
                return;
            }

            if (poolWork == null) {
                // One thread and an unbounded queue, so work runs one item at a time in the order
                // it was submitted. The thread ends after one idle second and is made again on the
                // next task.
                poolWork = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(), r -> {
                            Thread t = new Thread(r, "armaweave-media-pool");
                            t.setDaemon(true);
                            return t;
                        });
                poolWork.allowCoreThreadTimeOut(true);
            }

            // After close(), closed is true and the check above returns first, so a shut-down
            // executor never receives work.
            poolWork.execute(work);
        }
    }

    // The one watchdog thread, made on first use.
    private java.util.concurrent.ScheduledThreadPoolExecutor watchdog() {
        // Called only under watchLock.
        if (watch == null) {
            watch = new java.util.concurrent.ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(r, "armaweave-media-watchdog");
                t.setDaemon(true);
                return t;
            });
            // Together with the core timeout, lets the single thread end after one idle second, so
            // an idle watchdog holds no thread.
            watch.setKeepAliveTime(1, TimeUnit.SECONDS);
            watch.allowCoreThreadTimeOut(true);
        }

        return watch;
    }

    // Loses the process when a session waited past the watchdog limit; otherwise checks again when the next wait comes due.
    private void checkHangs() {
        // The pending task is cleared first, so armWatchdog can schedule a new check while this
        // one runs.
        synchronized (watchLock) {
            watchTask = null;
        }

        Instance inst;
        synchronized (this) {
            // current is read under the lock, but the scan below runs without it; a loss in the
            // meantime makes lost() return early.
            inst = current;
        }

        if (inst == null || inst.dead) {
            return;
        }

        long now = java.lang.System.nanoTime();
        long limit = config.watchdog().toNanos();
        long next = Long.MAX_VALUE;

        // waitingSince is negative for a session with no outstanding request.
        for (RemoteSession r : inst.decoders.values()) {
            long since = r.waitingSince();

            if (since < 0) {
                continue;
            }

            // Example: with a 15 s limit, a session waiting 16 s is hung, and one waiting 10 s
            // sets next to 5 s.
            if (now - since >= limit) {
                inst.hungWhat = r.provider + " (" + r.codec + ") answered nothing for "
                        + config.watchdog().toMillis() + " ms";
                inst.hungSession = r;
                inst.hung = true;
                // One hung session loses the whole process, and the other sessions fail in lost.
                lost(inst, null);
                return;
            }

            next = Math.min(next, since + limit - now);
        }

        // With no waiting session nothing is scheduled. The next armWatchdog starts the checks
        // again.
        if (next != Long.MAX_VALUE) {
            synchronized (watchLock) {
                // A check armed in the meantime wins, and none is scheduled after close.
                if (watchTask == null && !closed) {
                    watchTask = watchdog().schedule(this::checkHangs, next, TimeUnit.NANOSECONDS);
                }
            }
        }
    }

    // A broken message from the process.
    static final class Fault extends RuntimeException {

        // The run the fault concerns, or -1 when it is not known.
        final int run;

        /**
         * A run of -1 means no session, since session ids start at 1.
         */
        Fault(String message) {
            this(-1, message);
        }

        Fault(int run, String message) {
            super(message);
            this.run = run;
        }

    }

    // Closes only the run a fault concerns. False when the fault names no run, so the whole process is lost.
    static boolean confine(Instance inst, Fault f) {
        // With no run to close, message rethrows the fault to the link.
        if (f.run < 0) {
            return false;
        }

        // A run that is already gone needs nothing more.
        RemoteSession r = inst.decoders.get(f.run);
        // A session that is already gone needs no further handling.
        if (r == null) {
            return true;
        }

        LOG.log(java.lang.System.Logger.Level.WARNING,
                "decoder process " + inst.pid + ": " + r.provider + " (" + r.codec
                        + ") broke the protocol, so its run is closed: " + f.getMessage());
        // broke closes this run only. The process and its other sessions carry on.
        r.broke(inst, f.run, f.getMessage());
        return true;
    }

    @Override
    public void close() {
        Instance inst;

        synchronized (this) {
            // A second call, including the one from the shutdown hook after an explicit close,
            // returns at once.
            if (closed) {
                return;
            }

            closed = true;
            inst = current;
            // No restart can follow, because instance() refuses once closed is true.
            state = State.NOT_STARTED;

            // Inside the hook the JVM is shutting down and removal would throw. The catch also
            // covers a shutdown already under way when close is called from elsewhere.
            if (hook != null && java.lang.Thread.currentThread() != hook) {
                try {
                    java.lang.Runtime.getRuntime().removeShutdownHook(hook);
                } catch (IllegalStateException ignore) {
                }
            }
        }

        // Done after closed is set, so armWatchdog and poolWork submit nothing new once the
        // executors stop.
        synchronized (watchLock) {
            if (watch != null) {
                watch.shutdownNow();
            }
            if (poolWork != null) {
                poolWork.shutdownNow();
            }
        }

        // stop runs outside both locks because it can wait up to four seconds, and the exit
        // callback it triggers takes this object's lock.
        if (inst != null) {
            stop(inst);
        }
    }

    // Asks the process to shut down, closes its input, waits for it and kills it when it does not end.
    private static void stop(Instance inst) {
        // closing is set first, so exited and lost treat the coming exit as expected.
        inst.closing = true;
        inst.link.send(Msg.shutdown());

        try {
            inst.process.getOutputStream().close();
        } catch (java.io.IOException ignore) {
        }

        try {
            // Up to 2 s for the process to exit on its own, then a forced kill and up to 2 s more.
            if (!inst.process.waitFor(2, TimeUnit.SECONDS)) {
                inst.process.destroyForcibly().waitFor(2, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            inst.process.destroyForcibly();
        }

        // The cards are closed only after the process has ended or been killed.
        inst.link.close();

        if (inst.cards != null) {
            inst.cards.close();
        }
    }

    // The current process, or null when there is none.
    synchronized Process process() {
        // Returns the process even when it was lost but not yet replaced.
        return current == null ? null : current.process;
    }

    // One running process, its link and its sessions.
    final class Instance implements Link.Handler {

        final Process process;
        final long pid;
        final Link link;
        final CompletableFuture<Msg.Hello> hello = new CompletableFuture<>();

        // Replaced each time the encoders are asked for.
        volatile CompletableFuture<Msg.EncoderReport> encoderReport = new CompletableFuture<>();

        // The providers the encoders were last asked for.
        Set<String> encodersFor;
        /**
         * Maps session id to session. It is concurrent because the reader thread, the watchdog and
         * callers read it while sessions register and leave.
         */
        final java.util.Map<Integer, RemoteSession> decoders = new ConcurrentHashMap<>();
        /**
         * dead is set once, in lost, and never cleared. closing is set by stop, or by a start that
         * fails, so the exit counts as expected.
         */
        volatile boolean dead, closing;
        // Set by the watchdog, with what stopped responding.
        volatile boolean hung;
        volatile String hungWhat;
        volatile RemoteSession hungSession;

        // Why the host killed the process, for the exit log.
        volatile String killedFor;
        /**
         * Null when no card table connected.
         */
        volatile CardTable cards;

        /**
         * Written by start before the instance is returned and stored as current.
         */
        long startMillis;

        Instance(Process process, SocketChannel channel) {
            this.process = process;
            this.pid = process.pid();
            // The link gets this instance as its handler; the futures it completes are already set
            // up.
            this.link = new Link(channel, "armaweave-media-" + pid, this);

            // An exit fails the waits for the hello and the encoder list.
            process.onExit().thenRun(() -> {
                // encoderReport is read when the exit happens, so the future failed is the one in
                // use at that moment. Completing a future that is already done has no effect.
                hello.completeExceptionally(new java.io.IOException("exited with code " + process.exitValue()));
                encoderReport.completeExceptionally(new java.io.IOException("exited with code " + process.exitValue()));
            });

            // Started last, after every field is set, so the reader thread never sees a half-built
            // instance.
            link.start();
        }

        // The hello and the encoder list complete their futures; everything else is dispatched,
        // and a fault that concerns one run closes only that run.
        @Override
        public void message(int type, In in) {
            // Type 64 is the hello and 77 is the encoder list. Both answer waits rather than
            // belong to a session.
            if (type == Msg.HELLO) {
                hello.complete(Msg.Hello.read(in));
                return;
            }

            if (type == Msg.ENCODER_REPORT) {
                encoderReport.complete(Msg.EncoderReport.read(in));
                return;
            }

            try {
                dispatch(this, type, in);
            } catch (Fault f) {
                if (!confine(this, f)) {
                    // Any fault that names no run, or is not a Fault at all, leaves this method.
                    throw f;
                }
            }
        }

        // Sends unless the process is dead.
        void tell(ByteBuffer message) {
            // Once the instance is dead, nothing more is sent on its link.
            if (!dead) {
                link.send(message);
            }
        }

        // A closed link fails the waits and loses the process.
        @Override
        public void closed(Throwable cause) {
            // Either future may already be complete, and then completeExceptionally does nothing.
            hello.completeExceptionally(cause != null ? cause : new java.io.IOException("the socket closed"));
            encoderReport.completeExceptionally(cause != null ? cause : new java.io.IOException("the socket closed"));
            // lost does nothing when an exit has already marked the instance dead.
            DecoderProcess.this.lost(this, cause);
        }

    }

    // Hands each message to the session whose id it carries.
    private static void dispatch(Instance inst, int type, In in) {
        // Every case reads its whole message before looking up the session, so a message for an
        // unknown id is still fully read.
        switch (type) {
            case Msg.CONFIGURED: {
                Msg.Configured c = Msg.Configured.read(in);
                RemoteSession r = inst.decoders.get(c.id());

                if (r != null) {
                    r.configured(c);
                }

                break;
            }
            case Msg.NEED_SLOTS: {
                Msg.NeedSlots n = Msg.NeedSlots.read(in);

                // Only a video decoder can take slots. Any other or missing session still gets an
                // answer.
                if (inst.decoders.get(n.id()) instanceof ProcessVideoDecoder v) {
                    v.needSlots(inst, n);
                } else {
                    // No video decoder with that id: the slots are refused.
                    inst.link.send(new Msg.Slots(n.id(), -1, "", n.slotBytes(), 0, 0).write());
                }

                break;
            }
            case Msg.MAPPED: {
                Msg.Mapped m = Msg.Mapped.read(in);
                RemoteSession r = inst.decoders.get(m.id());

                if (r != null) {
                    r.mapped(m);
                }

                break;
            }
            case Msg.FRAME: {
                Msg.Frame f = Msg.Frame.read(in);

                // Only a video decoder takes frames.
                if (inst.decoders.get(f.id()) instanceof ProcessVideoDecoder v) {
                    v.frame(inst, f);
                } else {
                    // No video decoder takes the frame: its slot goes back.
                    inst.tell(new Msg.Release(f.id(), f.slot()).write());
                }

                break;
            }
            case Msg.AUDIO: {
                Msg.Audio a = Msg.Audio.read(in);

                // Audio for a session that is not an audio decoder is read and dropped. No answer
                // is needed.
                if (inst.decoders.get(a.id()) instanceof ProcessAudioDecoder d) {
                    d.audio(a);
                }

                break;
            }
            case Msg.DECODED: {
                Msg.Decoded d = Msg.Decoded.read(in);
                RemoteSession r = inst.decoders.get(d.id());

                if (r != null) {
                    r.decoded(d);
                }

                break;
            }
            case Msg.FLUSHED:
            case Msg.RESET_DONE: {
                // 71 and 72 carry only the session id. 71 reports a finished flush and 72 a
                // finished reset.
                int id = in.i32();
                RemoteSession r = inst.decoders.get(id);

                if (r != null && type == Msg.FLUSHED) {
                    r.flushed();
                } else if (r != null) {
                    r.resetDone();
                }

                break;
            }
            case Msg.FAILED: {
                Msg.Failed f = Msg.Failed.read(in);
                RemoteSession r = inst.decoders.get(f.id());

                if (r != null) {
                    r.failed(inst, f);
                }

                break;
            }
            case Msg.LOG:
                // The process's log text goes to the same logger at INFO.
                java.lang.System.getLogger("armaweave.media")
                        .log(java.lang.System.Logger.Level.INFO, Msg.Log.read(in).text());
                break;

            case Msg.DOWNLOADED: {
                Msg.Downloaded d = Msg.Downloaded.read(in);

                // A video decoder takes the download. Otherwise, a negative slot means there is no
                // slot to give back.
                if (inst.decoders.get(d.id()) instanceof ProcessVideoDecoder v) {
                    v.downloaded(inst, d);
                } else if (d.slot() >= 0) {
                    // No video decoder takes it: its slot goes back.
                    inst.tell(new Msg.Release(d.id(), d.slot()).write());
                }

                break;
            }
            case Msg.CHUNK: {
                Msg.Chunk c = Msg.Chunk.read(in);
                RemoteSession r = inst.decoders.get(c.id());

                // Chunks go only to encoders. A chunk for any other session is dropped.
                if (r instanceof ProcessVideoEncoder v) {
                    v.chunk(c);
                } else if (r instanceof ProcessAudioEncoder a) {
                    a.chunk(c);
                }

                break;
            }
            case Msg.TRACKS: {
                Msg.Tracks t = Msg.Tracks.read(in);

                // Track lists go only to a remote demuxer; any other session ignores them.
                if (inst.decoders.get(t.id()) instanceof RemoteDemuxer d) {
                    d.tracks(t);
                }

                break;
            }
            case Msg.PACKETS: {
                Msg.Packets p = Msg.Packets.read(in);

                // Packets go only to a remote demuxer.
                if (inst.decoders.get(p.id()) instanceof RemoteDemuxer d) {
                    d.packets(p);
                }

                break;
            }
            case Msg.READ_BYTES: {
                Msg.ReadBytes r = Msg.ReadBytes.read(in);

                // A demuxer answers the read from its source; otherwise the process gets an empty
                // answer.
                if (inst.decoders.get(r.id()) instanceof RemoteDemuxer d) {
                    d.readBytes(inst, r);
                } else {
                    // No demuxer with that id: an empty answer, so the process does not wait.
                    inst.tell(new Msg.Bytes(r.id(), new byte[0]).write());
                }

                break;
            }
            case Msg.RESOURCES: {
                Msg.Resources r = Msg.Resources.read(in);
                RemoteSession s = inst.decoders.get(r.id());

                if (s != null) {
                    // Any session type may receive resources, wrapped as DecoderResources.
                    s.resources(new DecoderResources(r.pinned(), r.refused(), r.device(), r.blocks()));
                }

                break;
            }
            default:
                // An unknown type becomes a Fault with no run, which message cannot confine to one
                // session.
                throw new Fault("unknown message " + type);
        }
    }

}
