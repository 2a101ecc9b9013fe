/*
 * Decodes the video of one receiver block on the client and hands out its current picture to every
 * display that shows it. Pieces go through fragment into the assembler, and whole units through
 * frame. Both pass the generation check in accepts, and a unit is then either kept for a later
 * return or fed to a VideoPresenter that opens at a keyframe. On the render side, present asks the
 * presenter for the frame at the line clock and uploads it at the largest size the displays asked
 * for through want. tick runs the WatchState machine once per frame: it tells the server whether
 * the video is viewed, and keeps, trims or releases units by phase. One lock guards the presenter,
 * the units, the memory shares and closed, so calls from a closed receiver or an old presenter do
 * nothing.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.client.audio.QuietExit;
import com.callaza.soundstage.core.video.DecodePace;
import com.callaza.soundstage.core.video.DecodeStall;
import com.callaza.soundstage.core.video.DecoderChoices;
import com.callaza.soundstage.core.video.H264Headers;
import com.callaza.soundstage.core.video.KeptGroup;
import com.callaza.soundstage.core.video.NoPictureReason;
import com.callaza.soundstage.core.video.PictureMemory;
import com.callaza.soundstage.core.video.PicturePacing;
import com.callaza.soundstage.core.video.ProviderReasons;
import com.callaza.soundstage.core.video.QueuedBytes;
import com.callaza.soundstage.core.video.StallLog;
import com.callaza.soundstage.core.video.StreamConfigs;
import com.callaza.soundstage.core.video.TooSlow;
import com.callaza.soundstage.core.video.UnitAssembler;
import com.callaza.soundstage.core.video.VideoCapabilities;
import com.callaza.soundstage.core.video.VideoClock;
import com.callaza.soundstage.core.video.VideoCodec;
import com.callaza.soundstage.core.video.VideoMemoryBudget;
import com.callaza.soundstage.core.video.VideoStream;
import com.callaza.soundstage.core.video.WatchState;
import com.callaza.soundstage.core.video.Watching;
import com.callaza.soundstage.network.VideoFailureC2SPacket;
import com.callaza.soundstage.network.VideoNoticeS2CPacket;
import com.callaza.soundstage.network.VideoWatchC2SPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.ui.StageRing;
import dev.calbevel.armaweave.host.VideoFrame;
import dev.calbevel.armaweave.media.Fallback;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.play.FrameMetadata;
import dev.calbevel.armaweave.media.play.PlaybackQuality;
import dev.calbevel.armaweave.media.play.PresenterOptions;
import dev.calbevel.armaweave.media.play.VideoPresenter;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The video of one receiver: its current generation, its decoder, and the pictures it has
 * decoded.
 *
 * <h3>Start and stop</h3>
 * <p>A start says that the receiver is broadcasting; a stop says that it has stopped. Data
 * carries the generation number of the run it belongs to, and data of a new generation starts
 * that run itself once the current one has been quiet long enough.</p>
 *
 * <h3>Sharing decoded pictures</h3>
 * <p>A picture is decoded once and shown on every display of the receiver. The displays tell
 * the receiver {@link #want(long, int, int) what size they need}, and the picture is uploaded
 * at the biggest of them.</p>
 *
 * <h3>Keeping the past</h3>
 * <p>While the user is away, arriving units are kept instead of decoded and replayed from
 * their keyframe on return; units too far behind the stream are dropped.</p>
 */
final class ClientVideoReceiver {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** Presentation pictures one presenter may hold. */
    static final int POOL_SIZE = 5;

    private static final int DECODER_PICTURES = 4;

    /** How far behind the clock the presenter skips ahead, and how much the away keeps. */
    static final long SKIP_BEHIND_MILLIS = 1_000;
    /**
     * Two seconds. accepts adopts another generation only after the current one has accepted no
     * evidence for longer than this.
     */
    private static final long ADOPT_AFTER_NANOS = 2_000_000_000L;

    /** No line clock. Distinct from "clock at 0", which is a real moment early in a film. */
    private static final long NO_CLOCK_NANOS = Long.MIN_VALUE / 4;

    /** A picture this far behind the clock is no longer shown. */
    static final long STALE_PICTURE_MILLIS = 3000L;
    /** Queued units from which the decoder backlog is logged. */
    private static final int BACKLOG_UNITS = 100;

    /**
     * Shared by all receivers, so each texture name is unique, even for a receiver created again
     * at the same position.
     */
    private static final AtomicLong TEXTURE_SERIAL = new AtomicLong();

    /** The receiver this decodes for; also the identity it sends with its view reports. */
    final BlockPos pos;

    /**
     * Starts at 0 and is restarted by every start. heartbeat sets it from the server's position,
     * and presentNow also feeds it the audio position heard in each render frame.
     */
    private final VideoClock clock;

    /**
     * Taken by the network, tick, render and presenter-event paths. Methods documented as called
     * under it rely on the caller already holding it.
     */
    private final Object lock = new Object();

    /** Watching, away, or having stopped, and when the user last looked. */
    private final WatchState watch = new WatchState(System.nanoTime());

    /** How this run keeps up with the stream. Reset per run. */
    private final DecodePace pace = new DecodePace();
    /** Pictures shown, and the recent presented and hand-off times, for the user's readout. */
    private final PicturePacing pacing = new PicturePacing(VideoBackends.METRICS);
    /** Units fed but nothing decoded for too long: mended by dropping the decoder. */
    private final DecodeStall stall = new DecodeStall();
    /** A video that turned out too slow for this computer stops here. */
    private final TooSlow<BlockPos> tooSlow;

    /** Pieces of units, held until each unit is whole. */
    private final UnitAssembler pieces = new UnitAssembler(4_194_304);
    /** Bytes of the units pushed to the presenter and still queued there. */
    private final QueuedBytes queuedBytes = new QueuedBytes();

    /** The retained stream, replayed from its keyframe when the user returns. */
    private final KeptGroup kept = new KeptGroup();
    /** Between keep and resume. */
    private boolean keeping;
    /** The newest unit fed since the units were last cleared. */
    private long lastFedPts = Long.MIN_VALUE;

    /** The share of the video memory budget held by queued, kept and partly assembled units. */
    private final VideoMemoryBudget.Share unitMemory = ClientVideoReceivers.MEMORY.share();

    /** Picture memory this receiver's presenter may use, from the shared video budget. */
    private final PictureMemory memory = new PictureMemory(ClientVideoReceivers.MEMORY, POOL_SIZE);

    /** Staging for the presenter's pictures, charged to {@link #memory}. */
    private final PresenterStager stager = new PresenterStager(new StageRing.Budget() {
        @Override
        public boolean grow(long bytes) {
            // Goes through stageGrew, so the charge is taken under the lock and refused once the
            // receiver has closed.
            return stageGrew(bytes);
        }

        @Override
        public void shrink(long bytes) {
            // Under the lock and only while open. After close has closed the picture memory, a
            // late shrink from the stager changes nothing.
            synchronized (lock) {
                if (!closed) {
                    memory.slotDropped(bytes);
                }
            }
        }
    });
    /** The receiver texture, its pixels and the size it is scaled to. */
    private final PictureUpload upload;
    /**
     * Set and cleared under the lock in open and closePresenter, but read without the lock on the
     * render path by presentNow, and by queued; hence volatile.
     */
    private volatile VideoPresenter presenter;
    /** Counts opened and closed presenters, so events of an old one are ignored. */
    private int presenterRun;
    /** The presenter last told whether the line runs, and what it was told. */
    private VideoPresenter driven;
    /**
     * The running state last passed to playing. With driven, it makes sure playing is called only
     * when the presenter or the line clock's state changes.
     */
    private boolean driving;

    /** The presenter whose counters {@link #presentedSeen} and {@link #reopensSeen} follow. */
    private VideoPresenter counted;

    /** The frame last taken from the presenter. */
    private VideoFrame lastFrame;

    /** Presented frames already counted into the metrics. */
    private long presentedSeen;

    /** Decoder reopens already counted into the metrics. */
    private int reopensSeen;

    /** Whether this run's decode failure has been logged. */
    private boolean reported;

    /**
     * The presenter is waiting for the byte budget; remembered so the moment it fails again is
     * logged and the moment it succeeds can say so.
     */
    volatile boolean waitingForMemory;
    /**
     * Set once, under the lock, by close. Every path that touches the presenter, the units or the
     * memory checks it under the lock first.
     */
    private boolean closed;
    /** Units fed since the last decoded picture; {@link DecodeStall} only judges a decoder that
     *  has been given something. */
    private long unitsSinceShown;

    /** Whether a start has been seen at all. */
    private boolean started;
    /** Whether a start has named the stream: its size and codec are set, so data may fill in. */
    private boolean named;
    /** When the last whole unit arrived. */
    private long lastUnitNanos;
    /** The generation of the current run. */
    private int generation;
    /** Whether the current generation runs. */
    private boolean active;
    /** When the current stream last accepted anything. */
    private long lastAcceptedNanos;

    /** The picture shown now, and its stream position. */
    private ClientVideoReceivers.Frame shown;
    /**
     * The stream millisecond of shown. It is compared with the clock to log queue lag and to drop
     * a stale picture, and it is 0 after forgetPicture.
     */
    private long shownPtsMillis;
    /** The picture last shown, kept for displays whose info has not changed since. */
    private ClientVideoReceivers.Frame held;
    /**
     * The ClientDisplayInfo generation at upload time, or Integer.MIN_VALUE when the receiver had
     * no info then; held answers only a display that asks with the same number.
     */
    private int heldInfoGeneration;
    /** What {@link #present} answered for {@link #presentedRenderFrame}. */
    private ClientVideoReceivers.Frame presented;

    /**
     * Read together by pictureActivityNanos. returnedNanos is zeroed by every upload, so a return
     * counts only until the next picture arrives.
     */
    private long startedNanos;
    private long shownNanos;
    private long returnedNanos;
    /** Since when the presenter catches up to the clock, or {@link Long#MIN_VALUE}. */
    private long catchUpNanos = Long.MIN_VALUE;
    /** Since when a return replays the kept units, or {@link Long#MIN_VALUE}. */
    private long resumedNanos = Long.MIN_VALUE;

    ClientVideoReceiver(BlockPos pos) {
        // An immutable BlockPos, so the position used as identity, in the texture name and in
        // every packet cannot change later.
        this.pos = pos.immutable();
        // The too-slow stop is recorded in the shared SLOW_STOPS under this position.
        tooSlow = new TooSlow<>(ClientVideoReceivers.SLOW_STOPS, this.pos);
        // The texture name is built from the position and a serial: a receiver at 1, 64, -3 with
        // serial 7 gets soundstage:video/1_64_-3_7.
        upload = new PictureUpload(Identifier.fromNamespaceAndPath("soundstage",
                "video/" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ() + "_"
                        + TEXTURE_SERIAL.incrementAndGet()));
        clock = new VideoClock(0L);
    }

    /** The stream's shape, as the server declared it. Volatile: read from other threads than
     *  the one that sets them. */
    private volatile VideoStream stream = VideoStream.H264;
    private volatile int streamWidth;
    private volatile int streamHeight;
    /**
     * The generation whose decode problem went to the server: {@link #reported} tracks whether
     * it went to the log, this tracks whether it went to the server.
     */
    private volatile int failureReportedFor = Integer.MIN_VALUE;

    /** A start that names the stream's codec and size. */
    void start(int generation, long nowNanos, VideoStream stream, int width, int height) {
        this.stream = stream;
        streamWidth = width;
        streamHeight = height;
        // This lets fragment and frame pass data on. accepts clears it again when it adopts a
        // generation that no start has named.
        named = true;
        // The shape is stored before the run starts, so admit and open in that run already read
        // the new codec and size.
        start(generation, nowNanos);
    }

    /** Whether this computer needs a decoder set up to show the running stream. */
    boolean needsSetup() {
        // A NOT_DECODED notice from the server counts only while a started run is active.
        // Otherwise DecoderChoices decides from the run, the too-slow stop and whether a local
        // decoder reads the stream.
        boolean notDecoded = networkNotice == VideoNoticeS2CPacket.Notice.NOT_DECODED && started && active;
        return notDecoded
                || DecoderChoices.setupNeeded(started && active, tooSlow.stopped(), decodesStream);
    }

    /** Whether no decoder here reads the running stream, whatever the too-slow state. */
    private boolean cannotDecode() {
        // Unlike needsSetup, this passes false for the too-slow stop and ignores the server's
        // notice, so tick asks only whether a local decoder reads the stream.
        return DecoderChoices.setupNeeded(started && active, false, decodesStream);
    }

    /** Whether a decoder here reads the current stream. */
    private final BooleanSupplier decodesStream = () -> VideoBackends.canDecode(stream);

    /** Set when decoding failed; cleared by a decoded picture or a new generation. */
    private volatile boolean decodeFailed;

    /** The provider of the running decoder, as the presenter last named it. */
    private volatile String decoderName;

    String decoderName() {
        return decoderName;
    }

    /** Why the server sends no video here, as the server told it. */
    private volatile VideoNoticeS2CPacket.Notice networkNotice = VideoNoticeS2CPacket.Notice.NONE;
    /** Whether the last watch statement found the server's view stale. */
    private boolean lastTellStale;

    void networkNotice(VideoNoticeS2CPacket.Notice notice) {
        // A repeated notice is ignored, so only a change closes anything.
        if (notice == networkNotice) {
            return;
        }
        networkNotice = notice;
        // A change back to NONE closes nothing. The next keyframe that frame lets through opens a
        // new presenter in feed.
        if (notice == VideoNoticeS2CPacket.Notice.NONE) {
            return;
        }
        // Any other notice closes the presenter and clears the units under the lock, then moves
        // the shown picture to held.
        synchronized (lock) {
            closePresenter();
        }
        forgetPicture();
    }

    /** The problem shown on the placement, or an empty string when there is none. */
    String notice() {
        String key = noticeKey();
        // With no key this gives an empty string; otherwise it gives the translated text of the
        // key.
        return key == null ? "" : Component.translatable(key).getString();
    }

    /** The translation key for {@link #notice()}, or {@code null}. */
    String noticeKey() {
        // The checks run in order and the first match wins: server notice, too-slow stop, setup
        // need, decoder capabilities for the declared size, then decode failure. For example, a
        // stream stopped as too slow on a computer that also lacks its decoder reads too_slow.
        VideoNoticeS2CPacket.Notice network = networkNotice;
        // Server notices show only while a started run is active. VIEWER_NETWORK and NOT_DECODED
        // have their own keys, and every other notice reads as the bandwidth reason.
        if (network != VideoNoticeS2CPacket.Notice.NONE && started && active) {
            return switch (network) {
                case VIEWER_NETWORK -> "gui.soundstage.card.network";
                case NOT_DECODED -> "gui.soundstage.card.setup";
                default -> NoPictureReason.BANDWIDTH.key();
            };
        }
        if (tooSlow.stopped() && started && active) {
            return "gui.soundstage.card.too_slow";
        }
        if (needsSetup()) {
            return "gui.soundstage.card.setup";
        }
        if (started && active) {
            VideoStream wanted = stream;
            int width = streamWidth;
            int height = streamHeight;
            VideoCapabilities known = VideoBackends.capabilities();
            // Checked only once a width is known and capabilities have been read. A decoder that
            // reads the codec but not this width, height or depth still reads as setup.
            if (width > 0 && known != null
                    && !known.decodes(wanted.codec(), width, height, wanted.deep())) {
                return "gui.soundstage.card.setup";
            }
            return decodeFailed ? "gui.soundstage.card.decode_failed" : null;
        }
        return null;
    }

    /** Tells the server once per generation why its video cannot be decoded here. */
    private void reportFailure(String reason, int at) {
        // failureReportedFor keeps this to one report per generation across admit, decoderFailed
        // and failDecoding. While no video backend is on, nothing is marked, so a later call may
        // still send.
        if (failureReportedFor == at || !VideoBackends.anyOn()) {
            return;
        }
        // Marked before sending, so a second failure of the same generation is not sent again.
        failureReportedFor = at;
        LOGGER.info("Soundstage: video for receiver {} cannot be decoded here ({}); the server is told",
                pos.toShortString(), reason);
        ClientNetwork.sendToServer(new VideoFailureC2SPacket(pos, at, reason));
    }

    /** A run restarts the stream's position clock and replaces the presenter's contents. */
    void start(int generation, long nowNanos) {
        // A repeated start of the running generation, such as a second start of 5 while 5 is
        // active, keeps its presenter and its shown picture. Any other start begins a new run.
        boolean sameGeneration = started && active && generation == this.generation;
        // tooSlow.newRun may lift a too-slow stop for the new generation; the retry is logged when
        // it says so.
        if (!sameGeneration && tooSlow.newRun(generation, VideoBackends.generation())) {
            LOGGER.info("Soundstage: video for receiver {} is tried again from its new start",
                    pos.toShortString());
        }
        started = true;
        this.generation = generation;
        active = true;
        // A start counts as evidence, which delays the adoption of any other generation by
        // ADOPT_AFTER_NANOS.
        lastAcceptedNanos = nowNanos;
        startedNanos = nowNanos;
        // A new generation gets another try at decoding.
        if (!sameGeneration) {
            decodeFailed = false;
        }
        // The same generation keeps its shown picture.
        if (sameGeneration) {
            presented = null;
            presentedRenderFrame = Long.MIN_VALUE;
        } else {
            forgetPicture();
        }
        // The clock restarts for both kinds of start, so stream positions are measured from this
        // start.
        clock.start(nowNanos);
        synchronized (lock) {
            VideoPresenter p = presenter;
            // Even a same-generation start closes the presenter when none is open, because there
            // is then nothing to reset.
            if (sameGeneration && p != null) {
                // The same generation restarts: its presenter is kept and only emptied.
                p.reset();
                // Resetting empties the presenter's queue, so the queued, kept and partly
                // assembled units are cleared with it.
                clearUnits();
                unitsSinceShown =0;
            } else {
                // Anything else starts from a new presenter at the next keyframe.
                closePresenter();
                // Each new run may log its first decode failure once more and gets a new picture
                // memory run.
                reported = false;
                memory.newRun();
            }
            // The pacing starts over in both cases.
            pace.newRun();
        }
        // A watcher already looking is told to the server at once.
        if (watch.drawn() && seen(nowNanos) && !tooSlow.stopped()) {
            // Sent only when a display has drawn this receiver and saw it recently, and the video
            // is not stopped as too slow, so a start never claims viewing for an unseen receiver.
            tell(Watching.VIEWING);
        }
    }

    void stop(int generation, long nowNanos) {
        // A stop for another generation, or one before any start, is ignored.
        if (!started || generation != this.generation) {
            return;
        }
        // Even a repeated stop counts as evidence and delays the adoption of another generation.
        lastAcceptedNanos = nowNanos;
        if (!active) {
            return;
        }
        active = false;
        // A stopped stream has no open presentation to replace the shown picture.
        forgetPicture();
        // Queued and kept units go with the presenter.
        synchronized(lock) {
            // Under the lock because releasePictures closes the presenter and changes the memory
            // shares.
            releasePictures();
        }
    }

    /** A whole unit of the running stream: kept for a return, and fed unless the user is away. */
    private void arrived(long ptsMillis, boolean keyframe, byte[] data, long nowNanos) {
        // Called under the lock from frame. The phase decides whether the unit is kept, fed or
        // ignored.
        WatchState.Phase phase = watch.phase(nowNanos);
        // A released watch neither keeps nor feeds.
        if (phase == WatchState.Phase.RELEASED) {
            return;
        }
        // KeptGroup decides from the unit's position, its keyframe flag and lastFedPts whether
        // this unit begins a replay. If so, the presenter and all units start over before the unit
        // is added.
        if (KeptGroup.replayStarts(ptsMillis, keyframe, lastFedPts)) {
            restartUnits();
        }
        // Every unit enters the kept group first; held is whether the group took it.
        boolean held = kept.add(ptsMillis, keyframe, false, data);
        // Away: the unit is only kept; a keep that no longer fits is given up.
        if (phase ==WatchState.Phase.KEPT && keeping) {
            // Kept only when both the KEPT phase and keeping hold. keeping is set by keep from
            // tick, so a unit that arrives in the KEPT phase before that tick still goes to the
            // else branch and is fed. The keep is given up when the group refused the unit or the
            // unit budget no longer holds everything.
            if (!held || !unitsChanged()) {
                giveUpKeep();
            }
        } else {
            // While watched, a budget overrun drops the kept units but not the keep, and the unit
            // is fed anyway.
            if (!unitsChanged()) {
                dropKept();
            }
            feed(ptsMillis, keyframe, data, nowNanos);
        }
    }

    /** A whole unit arrives. An empty one only counts as evidence that the stream is alive. */
    void frame(int generation, long ptsMillis, boolean keyframe, byte[] data, long nowNanos) {
        // This may adopt a new generation and start it, clearing named.
        if (!accepts(generation, nowNanos)) {
            return;
        }
        lastAcceptedNanos = nowNanos;
        lastUnitNanos = nowNanos;
        watch.fed();
        // Empty units, and units that arrive before a naming start, still refresh lastUnitNanos
        // and the watch but never reach a decoder.
        if (data.length ==0 || !named) {
            return;
        }
        synchronized (lock) {
            // Checked under the lock, since close, a notice, a stop or a too-slow stop can arrive
            // while units are still being delivered.
            if (closed || tooSlow.stopped() || (networkNotice != VideoNoticeS2CPacket.Notice.NONE)|| !active) {
                return;
            }
            arrived(ptsMillis,keyframe,data,nowNanos);
        }
    }

    /** Pushes one unit to the presenter, opening it at a keyframe. Called under {@link #lock}. */
    private void feed(long ptsMillis, boolean keyframe, byte[] data, long nowNanos) {
        // Counted where units reach the presenter, not where they are only kept.
        unitsSinceShown += 1;
        // Keyframes and H.264 parameter sets must first fit the picture memory.
        if ((keyframe || (stream.codec() == VideoCodec.H264 && H264Headers.carriesSps(data)))
                && !admit(data)) {
            // admit refused the unit. On a memory shortage it has already released the presenter
            // and waits for memory.
            return;
        }
        VideoPresenter p = presenter;
        if (p == null) {
            // A presenter only opens at a keyframe.
            if (!keyframe) {
                // Units before any presenter are dropped until a keyframe; unitsSinceShown has
                // counted them already.
                return;
            }
            // The presenter is opened with this keyframe so its decoder config can be read from
            // it. The catch-up window starts now.
            p = open(data);
            catchUpNanos = nowNanos;
        }
        // queuedBytes.add combines this unit's size with the presenter's queue count and returns
        // the queued bytes used in the budget check.
        long queuedNow = queuedBytes.add(data.length, p.queued());
        // When the units do not fit, ClientVideoReceivers.releaseKept may free kept units
        // elsewhere. Only when that fails, or the units still do not fit, is the queue reset and
        // this unit dropped.
        if (!unitMemory.hold(heldBytes(queuedNow))
            && (!ClientVideoReceivers.releaseKept(this) || !unitsChanged())
        ) {
            // The units do not fit the budget: the presenter's queue goes.
            p.reset();
            clearUnits();
            return;
        }
        if (keyframe) {
            pace.keyframe(nowNanos);
        }
        // DecodePace gets the lateness of the unit, the line position minus its pts: a line at 10
        // 500 ms and a unit at 10 000 gives 500.
        pace.arrived(clock.lineMillisAt(nowNanos) - ptsMillis);
        p.push(StreamConfigs.chunk(data, ptsMillis, keyframe));
        // Max, so an older unit arriving late never moves the replay test back.
        lastFedPts = Math.max(lastFedPts, ptsMillis);
        // The backlog is only logged outside a catch-up.
        int queued = p.queued();
        // A backlog counts from BACKLOG_UNITS queued units and is not logged while catching up.
        // The logged lag is pts minus clock, negative when behind.
        if (!catchingUp(nowNanos) && queued >= BACKLOG_UNITS) {
            StallLog.note("client picture backlog",
                    "receiver " + pos.toShortString(),
                    ptsMillis + " ms of the film, " + queued + " pictures waiting to decode",
                    Math.round(ptsMillis - clock.lineMillisAt(nowNanos)));
        }
    }

    /** The user is away: the presenter drops its queue, and arriving units are only kept. */
    private void keep() {
        // Only the first call of a keep acts; tick calls this on every KEPT tick.
        if (keeping) {
            return;
        }
        keeping = true;
        VideoPresenter p = presenter;
        if (p != null) {
            // Reset drops the queue. The kept group stays, and only the queue's accounting is
            // cleared and unitMemory held again at the smaller total.
            p.reset();
        }
        queuedBytes.clear();
        lastFedPts = Long.MIN_VALUE;
        unitsChanged();
        // Away time is not judged as a stall, and the units since the last picture start from
        // zero.
        stall.progressed();
        unitsSinceShown = 0;
        // The arrival trend starts fresh.
        pace.restart();
    }

    /** Drops kept units further than {@link #SKIP_BEHIND_MILLIS} behind the server's position;
     * gives up the keep, or drops the kept units, when the rest still does not fit. */
    private void trimKept(long nowNanos) {
        // NaN means no server position yet, and nothing is trimmed.
        double serverMillis = clock.serverMillis(nowNanos);
        if (Double.isNaN(serverMillis)) {
            return;
        }
        // Trims the kept units relative to the server position, with the SKIP_BEHIND_MILLIS margin
        // of 1 000 ms.
        kept.keepFrom((long) serverMillis, SKIP_BEHIND_MILLIS);
        // If the rest fits the budget, nothing more happens. Otherwise a running keep is given up
        // and a watched receiver drops its kept units.
        if (unitsChanged()) {
            return;
        }
        if (keeping) {
            giveUpKeep();
        } else {
            dropKept();
        }
    }

    /** The user is back: replay the kept units from their keyframe through {@link #feed}. */
    private void resumeKept(long nowNanos) {
        // Only a running keep is replayed.
        if (!keeping) {
            return;
        }
        // keeping is cleared first, and the stall and unit counter are reset, so the replay is
        // judged from this moment on.
        keeping = false;
        stall.progressed();
        unitsSinceShown = 0;
        // The replay runs through feed, so every kept unit is admitted, budgeted and opens a
        // presenter at the kept keyframe just like live data.
        for (KeptGroup.Picture unit : kept.pictures()) {
            feed(unit.ptsMillis(), unit.keyframe(), unit.data(), nowNanos);
        }
    }

    /** Ends the keep and releases everything the receiver holds. */
    private void giveUpKeep() {
        // The watch gives up first, then releasePictures ends the keep and drops the presenter,
        // the units and the staging.
        watch.giveUp();
        keeping = false;
        releasePictures();
    }

    /** Gives up this receiver's keep, if it has one; returns whether it did. */
    boolean yieldKeep(long nowNanos) {
        synchronized(lock) {
            // The condition groups as closed or (not keeping and not KEPT), so a KEPT phase whose
            // keep has not begun yet also yields.
            if (closed || !keeping && watch.phase(nowNanos) != WatchState.Phase.KEPT) {
                return false;
            }
            giveUpKeep();
            return true;
        }
    }

    /** Drops the kept units. */
    private void dropKept() {
        // The receiver's unit share is held again at the smaller total.
        kept.clear();
        unitsChanged();
    }

    /** A replay started: the presenter and every queued unit start over. */
    private void restartUnits() {
        VideoPresenter p = presenter;
        if (p != null) {
            p.reset();
        }
        // The catch-up window starts now, so backlog and queue lag are not logged during the next
        // three seconds.
        catchUpNanos = System.nanoTime();
        clearUnits();
        stall.progressed();
        unitsSinceShown = 0;
    }

    /** A piece of a unit. The assembler holds the pieces until the unit is whole, which then
     * goes on as a {@link #frame}. */
    void fragment(
            int generation,
            long ptsMillis,
            boolean keyframe,
            int total,
            int offset,
            byte[] piece,
            long nowNanos
    ) {
        // Pieces pass the same generation check as whole units and may adopt a new generation.
        if (!accepts(generation, nowNanos)) {
            return;
        }
        lastAcceptedNanos = nowNanos;
        // Pieces of a stream that no start has named are dropped but still count as evidence.
        if (!named) {
            // No start has named the stream yet.
            return;
        }
        UnitAssembler.Unit whole;
        synchronized(lock) {
            if (closed || tooSlow.stopped()){
                return;
            }
            // held is the current unit load. The assembler's callback asks unitMemory to hold that
            // load plus the bytes a partly built unit wants, so a unit that does not fit can be
            // refused.
            long held = heldBytes(queuedBytes.held(queued()));
            whole = pieces.accept(generation, ptsMillis, keyframe, total, offset, piece,wanted -> unitMemory.hold(held + wanted));
            // The share is held again after the assembler changed what it holds.
            unitsChanged();
        }
        if (whole !=null) {
            // Called outside the lock. frame takes the lock again and re-checks closed, the stop
            // and the notice.
            frame(generation,whole.ptsMillis(),whole.keyframe(),whole.data(),nowNanos);
        }
    }

    /** Sets the stream clock from the server's position. */
    void heartbeat(
            int generation,
            long trackMillis,
            boolean paused,
            long nowNanos
    )
    {
        // A heartbeat may adopt a generation too, but data still waits for a naming start.
        if (!accepts(generation, nowNanos))
        {
            return;
        }
        lastAcceptedNanos = nowNanos;
        // The clock takes the server's position and its paused state at this moment.
        clock.heartbeat(trackMillis, paused, nowNanos);
    }

    /** Time since a stream last accepted video evidence, whether or not it could feed a decoder. */
    long quietNanos(long nowNanos) {
        // Compared by callers with their own limits; it never feeds a decoder.
        return nowNanos - lastAcceptedNanos;
    }

    /**
     * Decides whether a unit or heartbeat belongs to the running stream. Only the current
     * generation is accepted; another one starts at once when nothing started yet, and
     * otherwise only after the current stream has been quiet for two seconds.
     */
    private boolean accepts(int generation, long nowNanos) {
        if (started && generation == this.generation) {
            // The current generation is accepted only while active, so data after its stop does
            // not restart it.
            return active;
        }

        // Another generation within two seconds of the last evidence is refused: a unit of
        // generation 6 at 1.5 s after the last unit of 5 is dropped, and at 2.5 s it starts 6.
        if (started && nowNanos - lastAcceptedNanos <= ADOPT_AFTER_NANOS) {
            return false;
        }
        // Adopted without a naming start, the run and its clock start now, but data waits for a
        // start with size and codec.
        named = false;
        start(generation, nowNanos);
        return true;
    }

    /** Moves the shown picture to the held slot and forgets what was presented. */
    private void forgetPicture() {
        // The picture moves to held only when one is shown, so a held picture survives repeated
        // forgets.
        if (shown !=null) {
            held = shown;
        }
        shown = null;
        shownPtsMillis = 0;
        presented = null;
        presentedRenderFrame = Long.MIN_VALUE;
    }

    // The biggest size any display asks for in this render frame, and in the last one.
    private long wantedRenderFrame = Long.MIN_VALUE;
    /**
     * The maxima of the current render frame; last keeps those of the one before.
     */
    private int wantedCellsWide;
    private int wantedCellsHigh;
    private int lastCellsWide;
    private int lastCellsHigh;

    /** Called by every display showing this stream, per render frame, with the cells it covers. */
    void want(long renderFrame, int cellsWide, int cellsHigh) {
        // The first call of a new render frame rolls the maxima into last and starts from zero.
        // Later calls only raise them: displays asking 4x2 and 3x3 give 4x3.
        if (renderFrame != wantedRenderFrame) {
            lastCellsWide = wantedCellsWide;
            lastCellsHigh = wantedCellsHigh;
            wantedCellsWide = 0;
            wantedCellsHigh = 0;
            wantedRenderFrame = renderFrame;
        }
        wantedCellsWide = Math.max(wantedCellsWide, cellsWide);
        wantedCellsHigh = Math.max(wantedCellsHigh, cellsHigh);
    }

    /** The render frame {@link #presented} answers; other displays in it get the same answer. */
    private long presentedRenderFrame = Long.MIN_VALUE;

    /** What a display should draw in this render frame, or {@code null} when it should draw
     * nothing. */
    ClientVideoReceivers.Frame present(long renderFrame, boolean viewed) {
        long now = System.nanoTime();
        // Another display in the same render frame gets the same answer without advancing the
        // presenter. Only a viewed one counts as a glimpse.
        if (renderFrame == presentedRenderFrame) {
            // Same render frame, another display.
            if (viewed) {
                watch.glimpsed(now);
            }
            return presented;
        }
        // Unviewed displays change no watch state and get nothing unless the receiver was seen
        // recently.
        if (!viewed) {
            // Unviewed displays only update while the receiver counts as seen.
            if (!seen(now)) {
                return null;
            }
            presentedRenderFrame = renderFrame;
            presented = presentNow();
            return presented;
        }
        // The phase is read before drawnBy records this draw, so a return from KEPT is still
        // recognised.
        boolean wasKept = watch.phase(now) == WatchState.Phase.KEPT;
        boolean returning = watch.drawnBy(now);
        // A return from a keep replays the kept units and catches up to the clock.
        if (returning && wasKept) {
            // Both windows start now: the catch-up quiets the lag logs, and the resume window lets
            // frames far behind the clock be skipped.
            catchUpNanos = now;
            resumedNanos = now;
            // Under the lock, so the replay cannot reach a closed receiver.
            synchronized(lock) {
                // Under the lock and only while open, since the replay feeds the presenter.
                if (!closed) resumeKept(now);
            }
        }else if (returning) {
            // A return without a keep starts from a new picture; the old one moves to held.
            forgetPicture();
            returnedNanos = now;
        }
        presentedRenderFrame = renderFrame;
        // A return asks the server for the video again.
        if (returning && active && !tooSlow.stopped()) {
            // Only for an active run that is not stopped as too slow; a stale server view also
            // closes the presenter.
            watchAgain();
        }
        presented = presentNow();
        return presented;
    }

    /** Whether the current generation runs. */
    boolean running() {
        return active;
    }

    boolean waitingForMemory() {
        return waitingForMemory;
    }

    /** The latest of the start, the last shown picture and the last return. */
    long pictureActivityNanos() {
        // Returns the latest of the three moments; returnedNanos is 0 after an upload, so a return
        // counts only until the next picture.
        return Math.max(startedNanos, Math.max(shownNanos, returnedNanos));
    }

    /** The picture last shown, for a display whose info generation still matches. */
    ClientVideoReceivers.Frame held(int infoGeneration) {
        // A held picture is given only while the texture is ready and the display info has not
        // changed since its upload.
        if (upload.ready() && held !=null && heldInfoGeneration == infoGeneration) {
            return held;
        }
        return null;
    }

    /** Runs the watching state machine, once per frame. */
    void tick(long nowNanos) {
        // A too-slow stop may be lifted first, so the code below sees the new state.
        if (tooSlow.stopped()) {
            resumeIfDue(nowNanos);
        }
        // Stopped as too slow, or composing broke: the server is told and nothing is held.
        if (tooSlow.stopped() || GpuCompose.broken()) {
            // watch.told remembers the last statement, so STOPPED is sent once and not on every
            // tick.
            if (watch.told() !=Watching.STOPPED) {
                tell(Watching.STOPPED);
            }
            synchronized(lock) {
                // Released only when something is held, so the idle ticks of a stopped video do no
                // work.
                if (presenter !=null || keeping || kept.bytes() >0) {
                    releasePictures();
                }
            }
            return;
        }
        boolean cannotDecode = cannotDecode();
        // A notice or a missing decoder explains why no units arrive; the watch gets this along
        // with whether the line runs.
        boolean silenceExplained = networkNotice != VideoNoticeS2CPacket.Notice.NONE
                || cannotDecode;
        // watch.tick returns the statement to send, or null for none. VIEWING goes through
        // watchAgain, so a stale server view also restarts the presenter.
        Watching say = watch.tick(nowNanos, active,clock.lineRuns(),silenceExplained,lastUnitNanos);
        if (say == Watching.VIEWING)
        {
            watchAgain();
        } else if (say !=null) {
            tell(say);
        }
        synchronized(lock) {
            if (closed) {
                return;
            }
            VideoPresenter p = presenter;
            // VIEWED trims the kept units and checks the presenter. KEPT begins the keep and
            // trims. RELEASED drops everything still held.
            switch (watch.phase(nowNanos)) {
                case VIEWED -> {
                    trimKept(nowNanos);
                    // A stream no local decoder reads drops its presenter instead of being
                    // watched.
                    if (p !=null && cannotDecode) {
                        releasePictures();
                    } else if (p != null) {
                        watch(p, nowNanos);
                    }
                }
                case KEPT -> {
                    keep();
                    trimKept(nowNanos);
                }
                case RELEASED -> {
                    if (p !=null || keeping || kept.bytes() >0) {
                        releasePictures();
                    }
                }
            }
        }

    }

    /**
     * Checks a running presenter: a stall, a keyframe that never decodes, and decoding too slow
     * to keep up. Also counts its pictures into the metrics.
     */
    private void watch(VideoPresenter p, long nowNanos) {
        double clockMillis = clock.lineMillisAt(nowNanos);
        // A stall is judged only for an active run that is not waiting for memory and has been fed
        // units since its last picture.
        if (stall.stalled(nowNanos, clockMillis, active && !waitingForMemory && unitsSinceShown >0)) {
            LOGGER.info("Soundstage: video for receiver {} showed nothing for {} s while pictures arrived ({}); its decoder is rebuilt from the next keyframe",
                    pos.toShortString(), 2L, stallReason(p, clockMillis));
            // The decoder is rebuilt from the next keyframe, with a new picture memory run.
            closePresenter();
            memory.newRun();
        } else {
            // A keyframe that never decoded fails the run and is reported to the server.
            if (pace.warmFailed(nowNanos)) {
                failDecoding("a keyframe did not decode", true);
                return;
            }
            // The counters of a new presenter start from zero.
            if (p !=counted) {
                // A new presenter's counters start at zero, and the readout starts over with it.
                counted = p;
                presentedSeen = 0;
                reopensSeen = 0;
                pacing.reset();
                pacing.newCounts();
            }
            PlaybackQuality quality = p.playbackQuality();
            FrameMetadata last = p.lastFrame();
            // Without a last frame, 0 is passed.
            pacing.passedOver(last==null ? 0 : last.passedOverTotal(), nowNanos);
            noteDecoder(p);
            // DecodePace judges from the frame count, the presenter's lag and its queue whether
            // decoding keeps up; if not, the video stops here and everything is released.
            if (pace.tooSlow(nowNanos, quality.totalVideoFrames(),p.behindMillis(), p.queued())) {
                stopTooSlow();
                // The share is logged as a whole percent, so 0.62 reads 62%, and the wait in whole
                // seconds, cut off.
                LOGGER.info("Soundstage: video for receiver {} stopped on this computer: its decoder kept up {} of the time; it tries again in {} s",
                        pos.toShortString(), String.format(Locale.ROOT, "%.0f%%", pace.lastShare()*100), tooSlow.waitNanos() / 1_000_000_000L);
                releasePictures();
                return;
            }
            // Each presented picture is counted once.
            if (last != null && last.presentedFrames() != presentedSeen)
            {
                // presentedFrames only grows within one presenter. Comparing it with presentedSeen
                // counts each new count once, and only the latest frame's timing is sampled.
                presentedSeen = last.presentedFrames();
                VideoBackends.METRICS.decoded(last.processingNanos());
                // Long.MIN_VALUE means the frame has no ready-ahead time to report.
                if (last.readyAheadNanos() != Long.MIN_VALUE) {
                    VideoBackends.METRICS.ready(last.readyAheadNanos() / 1e6);
                }
            }
        }
    }

    /** Reports the decoder's provider, its reopens and skipped providers to the metrics. */
    private void noteDecoder(VideoPresenter p) {
        String provider = p.provider();
        // Reported only when the provider changes.
        if (provider !=null && !provider.equals(decoderName)) {
            decoderName = provider;
            VideoBackends.METRICS.provider(provider);
        }
        int reopens = p.decoderReopens();
        // Only the increase is reported: 3 reopens after 1 seen reports 2. reopensSeen then
        // follows the count.
        if (reopens > reopensSeen) {
            VideoBackends.METRICS.reopened(reopens - reopensSeen);
        }
        reopensSeen = reopens;
        VideoBackends.METRICS.skipped(ProviderReasons.latest(p.providerAttempts()));
    }

    private void stopTooSlow() {
        VideoBackends.METRICS.stopped();
        // Records the stop with the run's generation and the backend generation, which resumeIfDue
        // and start later compare.
        tooSlow.stop(System.nanoTime(), generation, VideoBackends.generation());
    }

    /** Tries a too-slow video again once {@link TooSlow} allows it. */
    private void resumeIfDue(long nowNanos) {
        TooSlow.Resume why;
        synchronized(lock) {
            // TooSlow decides from the time, the backend generation and the pace whether to retry
            // and why; NONE keeps the stop.
            why = tooSlow.resume(nowNanos, VideoBackends.generation(),pace);
            if (why == TooSlow.Resume.NONE) {
                return;
            }
            // The retry starts from a new presenter at the next keyframe.
            closePresenter();
        }
        if (why == TooSlow.Resume.CHOICE) {
            LOGGER.info("Soundstage: video for receiver {} is tried again with the decoder now chosen", pos.toShortString());
        } else{
            LOGGER.info("Soundstage: video for receiver {} tries again to keep up", pos.toShortString());
        }
        forgetPicture();
        // The server is told again that the video is watched.
        if (active && seen(nowNanos)) {
            // Told again only for an active run that was seen recently.
            tell(Watching.VIEWING);
        }
    }

    /** Sends a watch statement; returns whether it was sent ([ClientNetwork]). */
    private boolean tell(Watching state) {
        // watch.said records the statement and returns whether the server's view was stale; it is
        // recorded even if sending fails.
        lastTellStale = watch.said(state, System.nanoTime());
        return ClientNetwork.sendToServer(new VideoWatchC2SPacket(pos, state));
    }

    /** Asks for the video again; when the server's view was stale, the presenter starts over. */
    private void watchAgain() {
        // The presenter starts over only when the request went out and the view was stale. The
        // lock is taken here because the callers, present and tick, do not hold it.
        if (tell(Watching.VIEWING) && lastTellStale) {
            synchronized(lock) {
                closePresenter();
            }
        }
    }

    /** Whether a display looked at this receiver recently. */
    private boolean seen(long nowNanos) {
        return watch.seen(nowNanos);
    }

    private ClientVideoReceivers.Frame presentNow() {
        // Staging is serviced on every render call, before any early return.
        stager.service();
        boolean network = networkNotice != VideoNoticeS2CPacket.Notice.NONE;
        boolean stopped = tooSlow.stopped();
        // An inactive run returns nothing but keeps shown; waiting for memory, a too-slow stop and
        // a server notice also drop it.
        if (!active || waitingForMemory || stopped || network) {
            if (waitingForMemory || stopped || network) {
                shown = null;
            }
            return null;
        }
        long now = System.nanoTime();
        // The clock pauses while the game is paused.
        clock.paused(Minecraft.getInstance().isPaused(), now);
        double heard = heardMillis();
        // The audio position heard is given to the clock, which yields the stream millisecond of
        // this render and publishes it.
        clock.heard(heard, now);
        double clockMillis = clock.millisAt(now);
        clock.publish(now, clockMillis);
        // Logs when the pictures drift off the sound.
        if (!Double.isNaN(heard) && Math.abs(clockMillis - heard) >= 250.0) {
            // Logged when the clock is 250 ms or more off the sound: a clock at 10 300 against 10
            // 000 heard logs 300.
            StallLog.note("client picture clock off the sound",
                    "receiver " + pos.toShortString(),
                    Math.round(heard) + " ms of the film",
                    Math.round(clockMillis - heard));
        }
        pacing.frame(now, clockMillis);
        VideoPresenter p = presenter;
        boolean runs = clock.lineRuns();
        // The presenter plays only while the line clock runs; it is told whenever that or the
        // presenter changes.
        if (p !=driven) {
            // A new presenter starts without a last frame.
            lastFrame =null;
        }
        // playing is called only for a changed presenter or a change of the line's running state.
        if (p != null && (p != driven || runs != driving)) {
            p.playing(runs);
        }
        driven = p;
        driving = runs;
        // The presenter picks the frame for this moment; the same object as lastFrame means
        // nothing new.
        VideoFrame frame = p == null ? null : p.frameAt(now);
        boolean resuming = within(resumedNanos, now);
        if (frame != null && frame != lastFrame) {
            // A new presentation to show.
            lastFrame = frame;
            // Presentation times are nanoseconds and become stream milliseconds.
            long ptsMillis = frame.ptsNanos() / 1_000_000L;
            // Right after a return, a frame this far behind the clock is not shown.
            if (resuming && clockMillis - ptsMillis > STALE_PICTURE_MILLIS) {
                // For three seconds after a return, frames more than 3 000 ms behind are skipped:
                // a clock at 20 000 against a frame at 16 500 keeps the current shown.
                return shown;
            }
            // The first frame close enough ends the resume window.
            resumedNanos = Long.MIN_VALUE;
            // Close to the clock again: the catch-up is over.
            if (clockMillis - ptsMillis < 250.0) {
                // A frame within 250 ms of the clock ends the catch-up.
                catchUpNanos = Long.MIN_VALUE;
            }
            pacing.shown(now, ptsMillis,clockMillis);
            // A failed upload leaves shown as it was.
            upload(frame,ptsMillis);
            return shown;
        }
        // Outside a catch-up, a shown picture 250 ms or more behind the clock is logged with the
        // queue length.
        if (shown != null && !catchingUp(now) && clockMillis - shownPtsMillis >= 250.0) {
            StallLog.note("client picture queue",
                    "receiver " + pos.toShortString(),
                    Math.round(clockMillis) + " ms of the film, "
                            + (p == null ? 0 : p.queued()) + " pictures waiting",
                    Math.round(clockMillis - shownPtsMillis));
        }
        // A picture this far behind the clock is not shown.
        if (shown !=null && !resuming && clockMillis - shownPtsMillis > STALE_PICTURE_MILLIS) {
            // Outside the resume window, a picture more than 3 000 ms behind draws nothing, though
            // it stays in shown.
            return null;
        }
        return shown;
    }

    private boolean catchingUp(long nowNanos) {
        return within(catchUpNanos, nowNanos);
    }

    private static boolean within(long sinceNanos, long nowNanos) {
        // A window of three seconds from its start; Long.MIN_VALUE means no window.
        return sinceNanos != Long.MIN_VALUE
                && nowNanos - sinceNanos < 3_000_000_000L;
    }

    /**
     * The stream position the receiver's audio plays in this frame, in the stream's own
     * milliseconds, or {@link Double#NaN} when there is none.
     */
    private double heardMillis() {
        // NaN when no audio receiver exists at this position, or when it plays nothing audible in
        // this frame.
        ClientAudioReceiver audio = AudioDecoder.getReceiver(pos);
        if (audio == null) {
            return Double.NaN;
        }
        double audible = audio.audibleSequenceThisFrame();
        if (audible < 0) {
            return Double.NaN;
        }
        return audio.timeline().trackMillisAt(audible);
    }

    private void upload(VideoFrame frame, long ptsMillis) {
        long from = System.nanoTime();
        // The size is the larger of this render frame's maxima so far and the last frame's: last
        // 6x4 and now 4x5 upload at 6x5.
        if (!upload.upload(stager.current(), frame, stream, Math.max(wantedCellsWide, lastCellsWide), Math.max(wantedCellsHigh, lastCellsHigh))) {
            return;
        }
        // Only successful hand-offs are timed into the metrics.
        VideoBackends.METRICS.handed(System.nanoTime() - from);
        shownPtsMillis = ptsMillis;
        shown = new ClientVideoReceivers.Frame(
                upload.textureId(), frame.width(), frame.height(), ptsMillis
        );
        // held follows every new picture, so displays with unchanged info keep it after the
        // picture is forgotten.
        held = shown;
        // The display info generation the held picture belongs to.
        ClientDisplayInfo.Info info = ClientDisplayInfo.get(pos);
        heldInfoGeneration = info == null ? Integer.MIN_VALUE : info.generation();
        shownNanos = System.nanoTime();
        returnedNanos = 0;
    }

    void close() {
        synchronized(lock) {
            // Everything that owns memory closes under the lock, so a running feed or callback
            // finds closed already set.
            closed = true;
            closePresenter();
            stager.close();
            unitMemory.release();
            memory.close();
        }
        active = false;
        forgetPicture();
        // After close, held answers nothing, and the texture is released last.
        held = null;
        upload.release();
    }

    private long clockNanos() {
        double millis = clock.lineMillisAt(System.nanoTime());
        // NaN becomes NO_CLOCK_NANOS; otherwise milliseconds become nanoseconds: 1 234.5 ms gives
        // 1 234 500 000.
        return Double.isNaN(millis)
                ? NO_CLOCK_NANOS
                : (long) (millis * 1_000_000L);
    }

    private VideoPresenter open(byte[] keyframe) {
        VideoStream wanted = stream;
        // The decoder config comes from the declared stream, the keyframe and the start's size.
        VideoDecoderConfig config = StreamConfigs.config(wanted, keyframe, streamWidth, streamHeight);
        // One picture at the memory's pixel limit, 1.5 bytes per pixel.
        long pictureBytes = Math.max(1L, memory.limit().pixels()) * 3 / 2;
        // Each picture is given 1.5 bytes per pixel of the memory's limit, at least 1 pixel: a
        // limit of 2 000 000 pixels allows 3 000 000 bytes per picture and 15 000 000 for a pool
        // of 5.
        PresenterOptions options = PresenterOptions.builder()
                .maxLatenessMillis(90)
                .skipBehindMillis(SKIP_BEHIND_MILLIS)
                .fallback(Fallback.NEXT_KEYFRAME)
                .maxPictures(POOL_SIZE)
                .maxPictureBytes(pictureBytes * POOL_SIZE)
                .build();
        // The run and the generation are captured now, so later events can be matched to this
        // presenter and failures reported for the generation that opened it.
        int run = ++presenterRun;
        int track = generation;
        // Events of this presenter carry its run, so those of a closed one are ignored.
        VideoPresenter p = VideoBackends.open(
                config, this::clockNanos, new VideoPresenter.Events() {
                    @Override
                    public void picture(int width, int height) {
                        pictureDecoded(run, width, height);
                    }

                    @Override
                    public void failed(int code, String message) {
                        decoderFailed(run, track, code, message);
                    }
                }, options)
                ;
        // The presenter stages its pictures through this receiver's stager, charged to its picture
        // memory.
        p.stager(stager.forPresenter());
        presenter = p;
        return p;
    }

    /** A picture decoded by the current presenter: decoding works. */
    private void pictureDecoded(int run, int width, int height) {
        synchronized(lock) {
            // Events of a closed receiver or of an older presenter are ignored.
            if (closed || run != presenterRun) {
                return;
            }
            decodeFailed = false;
            unitsSinceShown =0;
            stall.progressed();
            // Each decoded picture clears the failure, resets the stall count and feeds the pace.
            pace.picture(System.nanoTime());
        }
    }

    /** A decoder error of the current presenter: reported to the server and logged once. */
    private void decoderFailed(int run, int track, int code, String message) {
        // Code 4 is reported as no decoder opening the stream; every other code as a stopped
        // decoder.
        String failure = code == 4
                ? "no decoder opens it: " + message
                : "its decoder stopped: " + message;
        QuietExit.unlessClosing(() -> {
            boolean first;
            synchronized(lock) {
                // A stale run changes nothing and is neither reported nor logged.
                if (closed || run != presenterRun) {
                    return;
                }
                first = markFailed();
            }
            // Reported for the generation that opened the presenter, outside the lock; logged only
            // on the first failure of the run.
            reportFailure(failure, track);
            if (first) {
                logFailure(failure);
            }
        });
    }

    /**
     * Marks decoding as failed, optionally tells the server, and logs the first failure of the
     * run.
     */
    private void failDecoding(String failure, boolean report) {
        // The size checks in admit pass false and only log; the warm-up failure from watch also
        // tells the server.
        if (report) {
            reportFailure(failure, generation);
        }
        // markFailed takes the lock itself here; decoderFailed wraps it the same way.
        boolean first;
        synchronized(lock){
            first = markFailed();
        }
        if (first) {
            logFailure(failure);
        }
    }

    /**
     * Called under the lock. It releases everything, and returns true only for the first failure
     * since start last reset reported.
     */
    private boolean markFailed() {
        decodeFailed = true;
        // The presenter and the kept units go with the failure.
        releasePictures();
        if (reported) {
            return false;
        }
        reported = true;
        return true;
    }

    private void logFailure(String failure) {
        LOGGER.warn(
                "Soundstage: video for receiver {} is not being shown: {}. Later failures in this stream are not logged.",
                pos.toShortString(), failure);
    }

    /**
     * Reserves picture memory for the picture size and references the stream declares, before
     * a keyframe or parameter set goes to the decoder. Refuses streams no decoder here reads
     * and pictures beyond the limits.
     */
    private boolean admit(byte[] unit) {
        VideoStream wanted = stream;
        VideoCodec codec = wanted.codec();
        // The server is told when no local decoder reads this stream, whether the codec is unknown
        // here or the stream's form is.
        if (!VideoBackends.canDecode(wanted)) {
            reportFailure(VideoBackends.decodes(codec)
                    ? "no decoder here shows " + wanted.describe()
                    : "no decoder here reads " + codec.label(), generation);
            return false;
        }
        // Pixel counts and the limit are scaled by the stream's bytes per sample.
        int weight = wanted.bytesPerSample();
        // Other codecs declare no headers here: their size comes from the start.
        H264Headers.Needs declared = codec == VideoCodec.H264
                ? H264Headers.needs(unit)
                : new H264Headers.Needs((long) Math.max(1, streamWidth) * Math.max(1, streamHeight), 6);
        // H.264 units declare their own size and references. Other codecs use the start's size
        // with 6 references, at least 1 by 1: 1920x1080 gives 2 073 600 pixels.
        long maxPixels = PictureMemory.NATIVE_MAX_CODED_PIXELS;
        if (declared.pixels() > maxPixels) {
            failDecoding("its stream declares a picture larger than " + maxPixels + " pixels", false);
            return false;
        }
        // More than 16 declared references fails the run.
        if (declared.references() > 16) {
            failDecoding("its stream declares more reference pictures than H.264 allows", false);
            return false;
        }
        memory.maxPixels(maxPixels * weight);
        // The reservation adds 4 pictures to the references: 2 073 600 pixels at weight 2 with 4
        // references reserves 4 147 200 pixels for 8 pictures.
        H264Headers.Needs needs = new H264Headers.Needs(declared.pixels() * weight, declared.references() + DECODER_PICTURES);
        // Reserves once, then once more after releaseKept frees kept units; && binds tighter than
        // ||. A closed receiver reserves nothing.
        if (!closed && (memory.reserve(needs)
                || ClientVideoReceivers.releaseKept(this) && memory.reserve(needs))) {
            // Recovery from a wait is logged once.
            if (waitingForMemory) {
                waitingForMemory = false;
                LOGGER.info("Soundstage: video for receiver {} has the memory to decode again",
                        pos.toShortString());
            }
            return true;
        }
        // Refused: the receiver waits and releases its pictures.
        waitForMemory();
        return false;
    }

    /** What the log says about a stalled presenter. */
    private String stallReason(VideoPresenter p, double clockMillis) {
        return "clock " + (Double.isNaN(clockMillis) ? "none" : Math.round(clockMillis) + " ms")
                + ", " + p.queued() + " units queued, "
                + Math.round(p.behindMillis()) + " ms behind, "
                + p.pictures() + " pictures held, "
                + unitsSinceShown + " units since the last picture";
    }

    /** Bytes held by queued, kept and partly assembled units, counting units both queued and
     * kept once. */
    private long heldBytes(long queued) {
        // KeptGroup counts units that are both queued and kept once; pieces still being assembled
        // are added.
        return KeptGroup.heldOnce(queued, kept.bytes()) + pieces.pendingBytes();
    }

    /** Units waiting in the presenter. */
    private int queued() {
        VideoPresenter p = presenter;
        return p == null ? 0 : p.queued();
    }

    /** Holds the units' bytes in {@link #unitMemory}; false when they no longer fit. */
    private boolean unitsChanged() {
        // A closed receiver reports that everything fits, so no path gives up or drops units after
        // close.
        return closed || unitMemory.hold(heldBytes(queuedBytes.held(queued())));
    }

    private void clearUnits() {
        queuedBytes.clear();
        pieces.clear();
        kept.clear();
        // The replay test starts over with the next unit fed.
        lastFedPts = Long.MIN_VALUE;
        unitsChanged();
    }

    private void closePresenter() {
        VideoPresenter p = presenter;
        // Cleared before closing, and presenterRun raised, so events of the old presenter are
        // ignored.
        presenter = null;
        presenterRun++;
        if (p != null) {
            p.close();
        }
        // Every unit goes with the presenter, and the pace restarts.
        clearUnits();
        unitsSinceShown = 0;
        pace.restart();
    }

    /**
     * Ends the keep, closes the presenter and gives its staging and picture memory back.
     */
    private void releasePictures() {
        // Also called from markFailed and waitForMemory, which ends any keep along with the
        // presenter.
        keeping = false;
        closePresenter();
        stager.release();
        if (!closed) {
            // [close] itself hands everything back instead.
            memory.release(0);
        }
    }

    /** A staging slot grew: charged to picture memory unless the receiver has closed. */
    private boolean stageGrew(long bytes) {
        synchronized(lock) {
            // Refused after close, so staging cannot charge a closed picture memory.
            return !closed && memory.slotGrew(bytes);
        }
    }

    private void waitForMemory() {
        // Logged only when a wait begins. The share of others is the budget held minus this
        // receiver's pictures and units, in MiB.
        if (!waitingForMemory && !closed) {
            // Who holds how much of the budget, at the moment it said no.
            LOGGER.info("Soundstage: video for receiver {} waits to decode: other pictures hold {} MiB of the {} MiB video may use on this computer",
                    pos.toShortString(),
                    (ClientVideoReceivers.MEMORY.held() - memory.held() - unitMemory.held()) >> 20,
                    ClientVideoReceivers.MEMORY.limit() >> 20);
        }
        waitingForMemory =true;
        // The presenter and units are released while waiting; admit clears the flag when a later
        // reservation succeeds.
        releasePictures();
    }

}
