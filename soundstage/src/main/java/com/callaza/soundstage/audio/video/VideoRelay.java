/*
 * Carries a playing track's video, subtitles, display metadata and transport state from the audio
 * side to the players near a receiver's paired screens. The audio thread reaches the relay through
 * TrackSink callbacks (begin, accept, end, abandon), which queue pictures into VideoRelayState,
 * while one daemon thread per relay polls that state every 20 ms and turns the queued sends into
 * packets, notices, marks and display updates. A process-wide PictureSlots, always touched under
 * placeLock, limits how many relays encode at once, and a place can be carried for ten seconds
 * from a detached track to its replay. The expected order of calls is forReceiver, start, then
 * attach and detach per track, and finally stop, which releases the place and wakes the thread so
 * it can clear what it told clients.
 */
package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.audio.media.PictureCopies;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.TrackDuration;
import com.callaza.soundstage.core.hive365.StationNowPlaying;
import com.callaza.soundstage.core.video.BandwidthRule;
import com.callaza.soundstage.core.video.CueSink;
import com.callaza.soundstage.core.video.ParameterSets;
import com.callaza.soundstage.core.video.Passthrough;
import com.callaza.soundstage.core.video.PictureAdmission;
import com.callaza.soundstage.core.video.PicturePressure;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.PictureSlots;
import com.callaza.soundstage.core.video.PictureWire;
import com.callaza.soundstage.core.video.QuietLog;
import com.callaza.soundstage.core.video.StallLog;
import com.callaza.soundstage.core.video.SubtitleCue;
import com.callaza.soundstage.core.video.SubtitleRecall;
import com.callaza.soundstage.core.video.SubtitleShares;
import com.callaza.soundstage.core.video.SubtitleViewers;
import com.callaza.soundstage.core.video.SurroundBuffer;
import com.callaza.soundstage.core.video.UploadCap;
import com.callaza.soundstage.core.video.VideoAccessUnit;
import com.callaza.soundstage.core.video.VideoCapabilities;
import com.callaza.soundstage.core.video.VideoCodec;
import com.callaza.soundstage.core.video.VideoRelayState;
import com.callaza.soundstage.core.video.VideoStream;
import com.callaza.soundstage.core.video.ViewerLink;
import com.callaza.soundstage.core.video.Watching;
import com.callaza.soundstage.core.video.backend.ServerActivity;
import com.callaza.soundstage.hive365.HiveListsFeed;
import com.callaza.soundstage.network.DisplayInfoS2CPacket;
import com.callaza.soundstage.network.NetworkHandler;
import com.callaza.soundstage.network.PlayStateS2CPacket;
import com.callaza.soundstage.network.SubtitlePacket;
import com.callaza.soundstage.network.SubtitlePicturePacket;
import com.callaza.soundstage.network.VideoNoticeS2CPacket;
import com.callaza.soundstage.network.VideoPacket;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.platform.network.Network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relays a playing track's pictures, subtitles and display info to the players
 * watching a receiver's screens.
 * <p>
 * The track's audio thread only hands pictures to {@link VideoRelayState}; this
 * class gathers who watches the screens and sends the queued pictures, marks and
 * notices out on its own thread.
 * </p>
 * <p>
 * The registry of running relays ({@link #live}) is a {@link ConcurrentHashMap}
 * key set, so {@link #stop} and {@link #forgetPlayer} may run on any thread.
 * </p>
 */
public final class VideoRelay {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** How long the relay thread parks between turns. */
    private static final long PARK_NANOS = 20_000_000L;

    /**
     * Who may encode a picture, process-wide. All of {@link #PLACES} is touched
     * under {@link #placeLock}.
     */
    private static final PictureSlots PLACES = new PictureSlots();

    // The admission policy shared by every relay, fed by the copiers' pressure.
    private static final PictureAdmission ADMISSION =
            new PictureAdmission(PictureCopies.pressure());

    /** The copiers' room, handed to every place request. */
    private static final PictureAdmission.Room ROOM = PictureCopies.room();

    // Guards the picture place, the carry and the last decision.
    private final Object placeLock = new Object();

    // Set under placeLock when stop gives up the place: nothing takes a place
    // for a relay that will never put a picture up.
    private boolean placesClosed;

    // The last admission answer, so a wait reason is logged once per change.
    private PictureAdmission.Kind lastAnswer;

    // When this relay took its current picture place (System.nanoTime); 0
    // before it takes one. Set under placeLock.
    private long placeTakenNanos;

    // A timed handoff of the picture place to a replayed track: the next
    // attached sink takes it over, and the deadline gives the place back when
    // none does.
    private AudioTrack carryFrom;
    /**
     * True from the moment keepPlaceFor keeps the place until the next attach; during that gap no
     * sink owns the place. Attach clears this flag and names its own sink in carriedTo instead.
     */
    private boolean carrying;
    /**
     * The sink that received a carried place but has not yet asked for it. Only askPicturePlace or
     * releasePicturePlace from that sink clears it, which ends the deadline's hold on the place.
     */
    private TrackSink carriedTo;
    /**
     * Compared by signed subtraction in expireCarriedPlace, so nanoTime wraparound cannot cause an
     * early or late release. A fresh deadline is set both when the carry starts and when attach
     * hands the place to a sink.
     */
    private long carryUntilNanos;
    /**
     * Ten seconds in nanoseconds. A replayed track has this long after detach to attach, and its
     * sink gets the same span again to ask for the place, before the relay gives the place back.
     */
    static final long CARRY_NANOS = 10_000_000_000L;

    /**
     * Watchers found in any other level are dropped each turn, and audience filters against it as
     * well.
     */
    private final ServerLevel level;
    /**
     * Stored immutable by the constructor, because it keys every packet, log line, thread name and
     * panelKey.
     */
    private final BlockPos pos;
    // The receiver's paired screens.
    private final List<BlockPos> screens;

    /**
     * Owns the picture queue, generations and per-watcher counting. Both the audio thread, through
     * TrackSink, and the relay thread call into it.
     */
    private final VideoRelayState<ServerPlayer> state;

    // Who watches the screens, by id.
    private final Map<UUID, ServerPlayer> watcherPlayers = new HashMap<>();

    /**
     * Created by the constructor but only started by start. Stop checks whether it is still NEW to
     * decide whether it must close the state itself.
     */
    private final Thread thread;
    /**
     * Volatile so the relay loop, watch and chooseSubtitles on other threads see stop's write at
     * once.
     */
    private volatile boolean running;

    // Recent source audio ({@link SurroundBuffer}).
    private final SurroundBuffer surround = new SurroundBuffer();

    // Damped: only the first of a run of failures is logged. The thread keeps
    // relaying after a failed delivery.
    private long deliveryFailures;
    /**
     * Counts whole relay turns that threw, apart from failed sends; both totals appear in the
     * summary logged when the loop ends.
     */
    private long pollFailures;

    // Whether a too-large picture has been logged: logged once, not per poll.
    private boolean tooLargeReported;
    // The too-large count last acted on by copyWhenTooLarge.
    private long tooLargeSeen;

    // Whether the receiver had screens at the last look.
    private volatile boolean hadScreens;

    // The screens the picture target was last computed for; the relay thread
    // owns it.
    private List<BlockPos> targetScreens = List.of();

    // The receiver's memory of picture size steps.
    private final com.callaza.soundstage.core.video.PictureStepMemory steps;

    // Who was sent a subtitle-options packet, so the final clear reaches them.
    private final Set<ServerPlayer> subtitleOptionsTold = new HashSet<>();

    // Who chose what subtitle language, and what each was told
    // ({@link SubtitleViewers}).
    private final SubtitleViewers<UUID> subtitleViewers;

    /**
     * The ids of the nearby players at the last subtitle reconcile. Any change in this set makes
     * pollSubtitles redo its work, even when nothing else changed.
     */
    private final Set<UUID> subtitleAudience = new HashSet<>();

    // The share sets opened for the current run, closed together when it ends.
    private final Set<SubtitleShares> runShares =
            java.util.Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Set from other threads by chooseSubtitles and by a sink's subtitleSource; cleared only by
     * the relay thread when pollSubtitles reconciles.
     */
    private volatile boolean subtitlesDirty;
    /**
     * The gate handed to the state in the constructor: every send the state schedules is admitted
     * or refused through it.
     */
    private final Delivery delivery = new Delivery();
    /**
     * Collects the picture subtitle cues taken for one viewer during a clock send; sendPictureCues
     * drains it.
     */
    private final SubtitlePictureSender pictureCues = new SubtitlePictureSender();
    /**
     * The SubtitleLanguages epoch last reconciled. A newer epoch makes every known viewer re-read
     * the language they told.
     */
    private int languageEpochSeen;
    /**
     * The sink and source the current subtitle run was opened for. A different sink closes the old
     * run's shares; a different source on the same sink only clears the options told.
     */
    private TrackSink subtitlesFor;
    private SubtitleSource sourceFor;

    /** The sink of the attached track, or {@code null} when none takes pictures. */
    private volatile TrackSink currentSink;

    /**
     * The stream this relay's pictures are in, written into every start mark
     * when {@link #named} is set.
     */
    private volatile VideoStream startStream = VideoStream.H264;

    // The picture size written into every start mark; 0 while copying.
    private volatile int startWidth;
    private volatile int startHeight;

    /** Whether pictures are passed through as they were delivered. */
    private volatile boolean passing;

    /** Whether start marks name {@link #startStream}. */
    private volatile boolean named;

    /**
     * The identifier of a track that passed through and is forced into copies
     * after a picture too large for one video packet.
     */
    private volatile String forcedCopyFor;

    // Why forcedCopyFor was set, written onto every decision it forces.
    private static final String FORCED_COPY_REASON =
            "a picture sent as it is was larger than one video packet carries";

    // The last notice each watcher was sent.
    private final Map<UUID, com.callaza.soundstage.network.VideoNoticeS2CPacket.Notice> noticesTold =
            new java.util.concurrent.ConcurrentHashMap<>();

    // Every running relay.
    private static final Set<VideoRelay> LIVE = ConcurrentHashMap.newKeySet();

    // The pass-through decision's last log text: logged when it changes.
    private String lastPassText;
    /**
     * Whether the text in lastPassText was a pass. A flip of this value, rather than a change of
     * wording alone, raises the log line to info.
     */
    private boolean lastPassPasses;

    /** This relay's name in the stall log. */
    private final String stallName;

    // The last pass-through decision this relay's track made.
    private Passthrough.Decision lastDecision;

    /**
     * Forgets what the relays hold about one player.
     */
    public static void forgetPlayer(UUID player) {
        // Runs on any thread. The allowance and the quiet log are shared by every relay, and
        // clearing each live relay's notice memory means a returning player is sent any standing
        // notice again, because tellLinks then compares against NONE.
        SubtitlePictureSender.ALLOWANCE.forget(player);
        FAILURE_LOG.forgetIf(player::equals);
        for (VideoRelay relay : LIVE) {
            relay.noticesTold.remove(player);
        }
    }

    // Viewer decode failures are logged at most once a minute per player, with
    // the count of reports skipped since.
    private static final long FAILURE_LOG_NANOS = 60_000_000_000L;
    /**
     * Static, so the one-minute quiet span for a player holds across every receiver, not per
     * relay.
     */
    private static final QuietLog<UUID> FAILURE_LOG =
            new QuietLog<>(FAILURE_LOG_NANOS);

    /**
     * A viewer reports its game could not decode the picture this receiver
     * passes through; logged while the current sink passes through and the
     * generation matches.
     */
    public void viewerFailed(ServerPlayer player, int generation, String reason) {
        // Reports are dropped unless something passes through now, the generation is the state's
        // current one and the player is a watcher, so reports about an earlier picture are never
        // logged.
        TrackSink sink = currentSink;
        if (sink == null || !passing || generation != state.generation()
                || !isWatcher(player)) {
            return;
        }
        // A negative answer suppresses the line; otherwise the answer is how many reports were
        // skipped since the last logged one, and that count is appended when above zero.
        long skipped = FAILURE_LOG.tryLog(player.getUUID(), System.nanoTime());
        if (skipped >= 0) {
            LOGGER.info("Soundstage: {} could not decode the picture receiver {} sends "
                            + "as it is ({}); their display shows the card, and no copy is "
                            + "made for them.{}",
                    player.getScoreboardName(), pos.toShortString(),
                    plain(reason), skipped > 0
                            ? " " + skipped + " more reports since the last line are not logged."
                            : "");
        }
    }

    /** Replaces control characters with spaces before a viewer's text is logged. */
    private static String plain(String text) {
        // Keeps the length: each control character, including newlines and tabs, becomes exactly
        // one space, so a viewer's reason cannot split a log line.
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            out.append(Character.isISOControl(c) ? ' ' : c);
        }
        return out.toString();
    }

    /**
     * Locked because watch and the relay thread change the map concurrently, and a plain HashMap
     * cannot be read during a put.
     */
    private boolean isWatcher(ServerPlayer player) {
        synchronized (watcherPlayers) {
            return watcherPlayers.containsKey(player.getUUID());
        }
    }

    // The capabilities of the counted watchers still connected.
    private List<VideoCapabilities> viewerCapabilities() {
        // Copies the counted watchers out under the lock first, then reads capabilities outside it
        // so the lock is not held while ViewerCapabilities.of runs. Disconnected players are
        // skipped, and the list is empty when nobody counts.
        List<ServerPlayer> counted = new ArrayList<>();
        long nowNanos = System.nanoTime();
        synchronized (watcherPlayers) {
            for (Map.Entry<UUID, ServerPlayer> watcher : watcherPlayers.entrySet()) {
                if (state.counted(watcher.getKey(), nowNanos)) {
                    counted.add(watcher.getValue());
                }
            }
        }
        List<VideoCapabilities> capabilities = new ArrayList<>(counted.size());
        for (ServerPlayer viewer : counted) {
            if (!viewer.hasDisconnected()) {
                capabilities.add(ViewerCapabilities.of(viewer));
            }
        }
        return capabilities;
    }

    /**
     * How many watchers are being sent to: those not held by their connection.
     */
    private int receiving() {
        // Counts watchers whose connection is not holding this relay back. The budget divides the
        // server's upload by this number, and the upload report multiplies the live rate by it.
        int count = 0;
        synchronized (watcherPlayers) {
            for (UUID id : watcherPlayers.keySet()) {
                if (!PlayerConnections.held(id, this)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Whether a viewer decodes what this relay is sending. A viewer whose
     * capabilities do not count is given the benefit.
     */
    private boolean decodesSent(ServerPlayer viewer) {
        // A viewer whose capabilities do not count always passes. Otherwise it must decode the
        // stream and size the start marks name, and the size is 0 while copying.
        VideoCapabilities capabilities = ViewerCapabilities.of(viewer);
        return !capabilities.counts()
                || capabilities.decodes(startStream, startWidth, startHeight);
    }

    // The per-viewer bandwidth budget: the configured player rate, capped by
    // the server's available upload shared among the receiving viewers.
    private Passthrough.Budget budget() {
        int playerKbps = SoundstageConfig.maxPlayerKbps();
        long available = UploadCap.SERVER.availableBits(this);
        // At least one, so the share is never divided by zero when nobody is receiving.
        int viewers = Math.max(1, receiving());
        // A negative available means no server cap is known and is passed on as -1; otherwise bits
        // are turned into kbps.
        long kbps = BandwidthRule.perViewerKbps(playerKbps,
                available < 0 ? -1 : available / 1000, viewers);
        // Example: 6000 kbps per player, 8,000,000 bits available and 4 receiving viewers give
        // 8000 / 4 = 2000 kbps per viewer, below 6000, so capped is true. A player rate of 0 or
        // less also counts as capped whenever a cap is known.
        boolean capped = available >= 0
                && (playerKbps <= 0 || available / 1000 / viewers < playerKbps);
        // Turned back into bits per second, the unit the pass-through decision works in.
        return new Passthrough.Budget(kbps * 1000L, capped);
    }

    // Millisecond position of the first keyframe queued since the last begin
    // or seek; Long.MIN_VALUE while none is known.
    private volatile long keyframeMillis = Long.MIN_VALUE;

    // Whether the receiver wants pictures at all.
    private final BooleanSupplier wantsPicture;

    /** What the screens show about the current track. */
    private record DisplaySnapshot(int generation, String title, String author,
                                   @Nullable String artworkUrl, long durationMillis, boolean stream,
                                   boolean pictureExpected, com.callaza.soundstage.core.video.NoPictureReason reason,
                                   @Nullable TrackSink sink,
                                   @Nullable com.callaza.soundstage.core.hive365.StationNowPlaying station) {
        /**
         * Copies every field but marks no picture expected with the given reason; the fresh
         * generation makes clients treat it as new display info.
         */
        DisplaySnapshot withoutPicture(int newGeneration, com.callaza.soundstage.core.video.NoPictureReason why) {
            return new DisplaySnapshot(newGeneration, title, author, artworkUrl, durationMillis, stream, false, why, sink, station);
        }

        /**
         * Clears the reason back to NONE while setting whether a picture is expected, again under
         * a fresh generation.
         */
        DisplaySnapshot pictureComing(int newGeneration, boolean expected) {
            return new DisplaySnapshot(newGeneration, title, author, artworkUrl, durationMillis, stream, expected,
                    com.callaza.soundstage.core.video.NoPictureReason.NONE, sink, station);
        }

        public @Nullable String artworkUrl() {
            return artworkUrl;
        }

        public @Nullable TrackSink sink() {
            return sink;
        }

        public @Nullable com.callaza.soundstage.core.hive365.StationNowPlaying station() {
            return station;
        }
    }

    /**
     * Written by attach, station, detach, endPicture and the sink callbacks on other threads, and
     * read by the relay thread each turn. Null means the screens show nothing.
     */
    private final java.util.concurrent.atomic.AtomicReference<DisplaySnapshot> currentDisplay =
            new java.util.concurrent.atomic.AtomicReference<>();
    /**
     * Every new snapshot takes the next number. pollDisplayInfo resends to everyone when the
     * generation it last sent differs.
     */
    private final java.util.concurrent.atomic.AtomicInteger displayGenerationCounter =
            new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Owned by the relay thread: the snapshot last broadcast, and the generation closeDisplayInfo
     * clears.
     */
    private DisplaySnapshot lastSentDisplay;
    /**
     * Who has been sent the current snapshot. It is cleared on a new generation and pruned of
     * players no longer near, so they are sent it again when they come back.
     */
    private final Set<ServerPlayer> displayInfoTold = new HashSet<>();

    // The track's transport state and the position it is held at (-1 when not
    // held).
    private volatile Supplier<com.callaza.soundstage.core.PlayState> playState = () -> com.callaza.soundstage.core.PlayState.PAUSED;
    /**
     * The default of -1 means not held, so reportedPosition uses the track's own position until
     * followPlay is called.
     */
    private volatile LongSupplier heldPosition = () -> -1;

    // The last transport state sent, so one goes out per change.
    private PlayStateS2CPacket lastSentPlay;
    // Who was sent the current transport state.
    private final Set<ServerPlayer> playTold = new HashSet<>();

    // Whether the audio player is paused.
    private final BooleanSupplier playerPaused;

    // The admission policy this relay's places are taken under.
    private final PictureAdmission admission;

    /**
     * On each clock send, cues from the clock's position up to ten seconds ahead are offered to
     * each viewer.
     */
    private static final long SUBTITLE_WINDOW_MILLIS = 10_000;

    /**
     * How far ahead of a track position a known keyframe still counts as near.
     */
    static final long KEYFRAME_AFTER_MILLIS = 3_000;

    /** The held position when there is one, else the track's own position. */
    private long reportedPosition(AudioTrack track) {
        // Example: while held at 42000 ms the state reads 42000 even if the track's own position
        // has moved on; with -1 it reads getPosition().
        long held = heldPosition.getAsLong();
        return held >= 0 ? held : track.getPosition();
    }

    /** Sets where the transport state and held position are read from. */
    public void followPlay(Supplier<com.callaza.soundstage.core.PlayState> state, LongSupplier held) {
        // Both are volatile fields the relay thread reads every turn when it builds the transport
        // packet.
        this.playState = state;
        this.heldPosition = held;
    }

    /**
     * Builds the state with the same byte limit the too-large warning quotes and gates it through
     * delivery; nothing runs until start.
     */
    private VideoRelay(AudioPlayer player, ServerLevel level, BlockPos pos, List<BlockPos> screens,
                       BooleanSupplier wantsPicture, com.callaza.soundstage.core.video.SubtitleChoice.Memory viewerChoices,
                       com.callaza.soundstage.core.video.PictureStepMemory steps, PictureAdmission admission) {
        this.admission = admission;
        this.subtitleViewers = new SubtitleViewers<>(viewerChoices);
        this.steps = steps;
        this.level = level;
        this.pos = pos.immutable();
        this.screens = screens;
        this.wantsPicture = wantsPicture;
        this.playerPaused = player::isPaused;
        this.state = new VideoRelayState<>(VideoPacket.MAX_DATA, player::isPaused, Entity::getUUID);
        // The gate is set before the thread exists, so every send the state ever produces is
        // checked for decoding and bandwidth.
        this.state.gate(delivery);
        this.thread = DaemonThreads.create("Soundstage-Video-" + this.pos.toShortString(), this::relay);
        this.stallName = "receiver " + this.pos.toShortString();
    }

    /**
     * A relay for a receiver's paired screens, or {@code null} when the receiver
     * is not a {@link ReceiverBlockEntity}.
     */
    public static @Nullable VideoRelay forReceiver(AudioPlayer player, ServerLevel level,
                                                   BlockPos pos, @Nullable IAudioReceiver receiver) {
        // The picture wish is read live each time it is asked: video enabled in config and
        // pictures enabled on the receiver, so toggling either takes effect without a new relay.
        return receiver instanceof ReceiverBlockEntity text
                ? new VideoRelay(player, level, pos, text.getScreens(),
                        () -> SoundstageConfig.enableVideo() && text.isPictureEnabled(),
                        text.viewerSubtitles(), text.pictureSteps(), ADMISSION)
                : null;
    }

    /** The recent source audio this relay holds. */
    public SurroundBuffer surround() {
        return surround;
    }

    /**
     * Call once after construction. The relay enters LIVE before its thread runs, so serverBehind
     * and forgetPlayer see it from its first turn.
     */
    public void start() {
        running = true;
        LIVE.add(this);
        thread.start();
    }

    /**
     * May run on any thread. Under placeLock it closes places for good and releases any held or
     * carried place, so every later askPicturePlace answers CEILING.
     */
    public void stop() {
        running = false;
        LIVE.remove(this);
        synchronized (placeLock) {
            placesClosed = true;
            carrying = false;
            carriedTo = null;
            PLACES.release(this);
        }
        // A relay stopped before it started has no thread to close its state.
        if (thread.getState() == Thread.State.NEW) {
            // The state is closed into a list nobody reads, since no thread ever ran to deliver to
            // anyone.
            state.close(new ArrayList<>());
            forgetShares();
            return;
        }
        // Wakes the parked loop so it sees running false and shuts down at once instead of after
        // the rest of its park.
        LockSupport.unpark(thread);
    }

    /** Drops this relay from the player connections and the upload cap. */
    private void forgetShares() {
        // Called by the relay thread at shutdown, or by stop when the thread never started.
        PlayerConnections.forgetReceiver(this);
        UploadCap.SERVER.forget(this);
    }

    /**
     * Called when a track is put on. The display is set first, then either the place is dropped or
     * the video track is prepared, and the sink is hooked last.
     */
    public void attach(AudioTrack track, @Nullable String artworkUrl) {
        // A forced copy applies only to the track it was made for.
        if (forcedCopyFor != null && !forcedCopyFor.equals(track.getIdentifier())) {
            forcedCopyFor = null;
        }
        // Only a VideoCapableTrack gets a sink; any other track ends the picture and shows its
        // metadata with pictureExpected false.
        TrackSink sink = track instanceof VideoCapableTrack ? new TrackSink(track) : null;
        boolean pictureExpected = sink != null && wantsPicture.getAsBoolean();
        // Refreshed here as well, so a track change updates it before the next relay turn does.
        hadScreens = !screens.isEmpty();

        AudioTrackInfo info = track.getInfo();
        long duration = TrackDuration.reported(track.getDuration());
        // A fresh generation makes the relay thread send this display to every nearby player,
        // including those told about the previous track.
        currentDisplay.set(new DisplaySnapshot(displayGenerationCounter.incrementAndGet(),
                info.title, info.author, artworkUrl, duration, info.isStream, pictureExpected,
                com.callaza.soundstage.core.video.NoPictureReason.NONE, sink, null));
        if (sink == null) {
            dropPlace();
            state.endPicture();
        } else {
            VideoCapableTrack video = (VideoCapableTrack) track;
            // The target is set before the state attaches and before the sink is hooked, so the
            // first pictures are already sized for the current screens.
            video.setPictureTarget(pictureTarget());
            // The state reads the position through reportedPosition, so a held transport position
            // takes precedence over the track's own.
            state.attach(track, () -> reportedPosition(track));
            // Set under placeLock because askPicturePlace and releasePicturePlace compare against
            // currentSink while holding it.
            synchronized (placeLock) {
                currentSink = sink;
                // A carried place passes to this sink, on the same deadline.
                if (carrying) {
                    carrying = false;
                    carriedTo = sink;
                    carryUntilNanos = System.nanoTime() + CARRY_NANOS;
                }
            }
            // Last: once the sink is set, frames may reach the state.
            video.setVideoSink(sink);
        }
    }

    /**
     * Replaces the display metadata with a station's now-playing, when a track
     * is displayed.
     */
    public void station(StationNowPlaying now, String artworkUrl) {
        // Does nothing while no display is set. Only the metadata and station change; the picture
        // flag, reason and sink carry over, stream is forced true, and an empty artwork URL
        // becomes null.
        currentDisplay.updateAndGet(d -> d == null ? null : new DisplaySnapshot(displayGenerationCounter.incrementAndGet(),
                now.title(), now.artist(),
                artworkUrl == null || artworkUrl.isEmpty() ? null : artworkUrl,
                now.durationMillis(), true, d.pictureExpected(), d.reason(), d.sink(), now));
    }

    /**
     * Ignores a sink that is no longer displayed. Example: a display expecting a picture, given
     * NONE, becomes no picture with its old reason; a display already without a picture changes
     * only when a different reason other than NONE arrives.
     */
    private void noPictureComing(TrackSink sink, com.callaza.soundstage.core.video.NoPictureReason reason) {
        DisplaySnapshot display = currentDisplay.get();
        if (display == null || display.sink() != sink) {
            return;
        }
        boolean newReason = reason != com.callaza.soundstage.core.video.NoPictureReason.NONE && reason != display.reason();
        if (!display.pictureExpected() && !newReason) {
            return;
        }
        com.callaza.soundstage.core.video.NoPictureReason why =
                reason == com.callaza.soundstage.core.video.NoPictureReason.NONE ? display.reason() : reason;
        // compareAndSet so a concurrent attach or station update is never overwritten; if this
        // loses the race, the newer snapshot stands.
        currentDisplay.compareAndSet(display, display.withoutPicture(
                displayGenerationCounter.incrementAndGet(), why));
    }

    /** The sink began a picture: mark the display as expecting one. */
    private void pictureComing(TrackSink sink) {
        DisplaySnapshot display = currentDisplay.get();
        if (display == null || display.sink() != sink) {
            return;
        }
        // A picture stays expected once it was; otherwise it is expected only when the receiver
        // wants pictures now. Nothing is written when neither the flag nor a standing reason would
        // change.
        boolean expected = display.pictureExpected() || wantsPicture.getAsBoolean();
        if (expected == display.pictureExpected()
                && display.reason() == com.callaza.soundstage.core.video.NoPictureReason.NONE) {
            return;
        }
        currentDisplay.compareAndSet(display, display.pictureComing(
                displayGenerationCounter.incrementAndGet(), expected));
    }

    /**
     * Detaches a track: unhooks its sink, gives back the picture place unless it
     * is carried, and clears the display unless the track is reclaimed.
     */
    public void detach(AudioTrack track, boolean reclaimed) {
        // Unhooking the sink first stops the track from feeding frames into the state after it is
        // detached.
        if (track instanceof VideoCapableTrack video) {
            video.setVideoSink(null);
        }
        // keepPlaceFor decides and, when it keeps, starts the carry deadline under the same lock.
        if (!keepPlaceFor(track)) {
            dropPlace();
        }
        // A reclaimed track keeps its display; otherwise the display is cleared and the relay
        // thread sends the clear on its next turn.
        state.detach(track, reclaimed);
        if (!reclaimed) {
            currentDisplay.set(null);
        }
    }

    /** Names the track whose picture place should be carried to the next one. */
    public void carryPlace(@Nullable AudioTrack from) {
        // Only names the track; the decision is made at detach, where carryFrom is forgotten
        // whether or not the place is kept.
        synchronized (placeLock) {
            carryFrom = from;
        }
    }

    /**
     * Keeps the place only for the named track, only while places are open and only if this relay
     * holds one; a null track never matches. Keeping also unsets currentSink, so the old sink can
     * neither release nor retake the place.
     */
    private boolean keepPlaceFor(AudioTrack track) {
        synchronized (placeLock) {
            boolean keep = track != null && track == carryFrom && !placesClosed
                    && PLACES.holds(this);
            carryFrom = null;
            if (!keep) {
                return false;
            }
            currentSink = null;
            carrying = true;
            carriedTo = null;
            carryUntilNanos = System.nanoTime() + CARRY_NANOS;
            return true;
        }
    }

    /**
     * Runs every relay turn. Nothing happens when no carry is pending or the deadline is still
     * ahead; a carry started at time t is released at t plus ten seconds if no sink asked by then.
     */
    void expireCarriedPlace(long nowNanos) {
        synchronized (placeLock) {
            if ((!carrying && carriedTo == null) || nowNanos - carryUntilNanos < 0) {
                return;
            }
            carrying = false;
            carriedTo = null;
            PLACES.release(this);
        }
        // Logged after the lock is let go, so logging never holds up sinks waiting on placeLock.
        LOGGER.debug("Soundstage: receiver {} gives back the picture place its replayed track did not take up.",
                pos.toShortString());
    }

    /** The track seeks: forget the known keyframe and refresh its picture target. */
    public void seeking(AudioTrack track) {
        // A keyframe position from before the seek means nothing now, so keyframeNear answers
        // false until a new keyframe is queued.
        keyframeMillis = Long.MIN_VALUE;
        if (track instanceof VideoCapableTrack video) {
            video.setPictureTarget(pictureTarget());
        }
        state.seeking(track);
    }

    /**
     * Clears the sink and any carry together with the release, so no sink or replay can later lay
     * claim to the place just given back.
     */
    private void dropPlace() {
        synchronized (placeLock) {
            currentSink = null;
            carrying = false;
            carriedTo = null;
            PLACES.release(this);
        }
    }

    /**
     * A player's subtitle choice. {@code true} when the current track offers
     * subtitles and the player is in the audience.
     */
    public boolean chooseSubtitles(ServerPlayer player, String choice) {
        // Refused when stopped, with no sink, when the track offers no subtitle options or when
        // the player is not near the screens. The player's language is refreshed along with the
        // choice.
        TrackSink sink = currentSink;
        if (!running || sink == null || !sink.offersSubtitles()
                || !audience().contains(player)) {
            return false;
        }
        UUID id = player.getUUID();
        boolean changed = subtitleViewers.language(id, SubtitleLanguages.of(player));
        // The compound assignment runs both calls every time; a short-circuiting or would skip
        // recording the choice whenever the language changed.
        changed |= subtitleViewers.choose(id, sink.identifier(), choice);
        if (changed) {
            subtitlesDirty = true;
        }
        return true;
    }

    /**
     * Records whether a player watches the screens.
     */
    public void watch(ServerPlayer player, Watching watching) {
        // Watching reports arrive from other threads. A known watcher whose report was already
        // sent only has its player object replaced, so later sends reach the newest one.
        if (!running) {
            return;
        }
        UUID id = player.getUUID();
        // A known watcher refreshes its player object.
        synchronized (watcherPlayers) {
            if (watching.sent() && watcherPlayers.containsKey(id)) {
                watcherPlayers.put(id, player);
                PlayerConnections.track(player);
                state.watch(id, watching, System.nanoTime());
                return;
            }
        }
        // KEPT never adds a new watcher, and VIEWING counts only for players within range of the
        // screens; any other value removes the player.
        if (watching == Watching.KEPT || (watching == Watching.VIEWING && !audience().contains(player))) {
            return;
        }
        if (watching == Watching.VIEWING) {
            // Connection tracking starts outside the lock, before the player joins watcherPlayers.
            PlayerConnections.track(player);
        }
        synchronized (watcherPlayers) {
            if (watching == Watching.VIEWING) {
                watcherPlayers.put(id, player);
            } else {
                watcherPlayers.remove(id);
            }
            // The state is told under the same lock, so its watcher view and watcherPlayers change
            // together.
            state.watch(id, watching, System.nanoTime());
        }
    }

    /**
     * Ends the current picture and clears the display.
     */
    public void endPicture() {
        // Unlike detach, nothing is carried: the place is always released.
        dropPlace();
        state.endPicture();
        currentDisplay.set(null);
    }

    /**
     * The displays of the paired screens, read fresh from the level.
     */
    private PictureSize.Target pictureTarget() {
        // No screens gives an empty target, while screens with no readable display give UNKNOWN,
        // so the two cases stay apart. Duplicate displays collapse and keep their first-seen
        // order.
        if (screens.isEmpty()) {
            return PictureSize.Target.of(List.of());
        }
        Set<PictureSize.Display> displays = new LinkedHashSet<>();
        for (BlockPos screen : screens) {
            ScreenDisplays.displayFor(level, screen).ifPresent(displays::add);
        }
        return displays.isEmpty() ? PictureSize.Target.UNKNOWN : PictureSize.Target.of(List.copyOf(displays));
    }

    /**
     * Runs on the relay's own thread. Each turn prunes departed watchers before the state polls,
     * delivers what the poll produced, then handles subtitles, marks, notices, upload use,
     * too-large pictures, screen changes and display info in that order.
     */
    private void relay() {
        List<VideoRelayState.Send<ServerPlayer>> sends = new ArrayList<>();
        while (running) {
            long turnNanos = System.nanoTime();
            try {
                // One list is reused for every turn rather than allocated anew.
                sends.clear();
                Collection<ServerPlayer> near = audience();
                forgetDepartedWatchers(near);
                expireCarriedPlace(System.nanoTime());
                // The audience is offered only when the state wants one; otherwise it polls with
                // nobody.
                state.poll(System.nanoTime(), state.wantsAudience() ? near : List.of(), sends);
                deliver(sends);
                pollSubtitles(near);
                sendMarks(near);
                tellLinks(sends);
                // The upload this relay uses: the live rate times the viewers
                // receiving it, or nothing when it wants no audience.
                UploadCap.SERVER.sending(this, state.wantsAudience() ? state.liveBytesPerSecond() * 8 * receiving() : 0);
                reportTooLarge();
                noticeScreens();
                pollDisplayInfo(near);
                // Turn time is reported to the stall log in milliseconds.
                StallLog.waited("video relay turn", stallName, "its send loop",
                        (System.nanoTime() - turnNanos) / 1_000_000);
            } catch (RuntimeException e) {
                // A failed turn is not retried; the loop parks and the next turn starts from the
                // top.
                if (pollFailures++ == 0) {
                    LOGGER.error("Video relay for receiver {} failed; "
                            + "it carries on, and later failures are counted, not logged", pos, e);
                }
            }
            // Returns early when stop unparks the thread.
            LockSupport.parkNanos(PARK_NANOS);
        }
        // After the loop, closing the state yields the final sends. They are still delivered after
        // watcherPlayers is emptied because each send carries its own recipients; then display,
        // subtitle options and shares are cleared and the relay leaves the connection and upload
        // bookkeeping.
        sends.clear();
        state.close(sends);
        synchronized (watcherPlayers) {
            watcherPlayers.clear();
        }
        deliver(sends);
        closeDisplayInfo();
        closeSubtitleOptions();
        closeRunShares();
        forgetShares();
        // The summary is logged only when something was dropped, shed or failed.
        long tooLarge = state.tooLargeUnits();
        long shed = state.shedUnits();
        if (tooLarge > 0 || shed > 0 || deliveryFailures > 0 || pollFailures > 0) {
            LOGGER.info("Soundstage: video relay for receiver {} stopped: {} pictures "
                            + "too large to send, {} shed from a full queue, {} failed deliveries, {} failed polls",
                    pos.toShortString(), tooLarge, shed, deliveryFailures, pollFailures);
        }
    }

    /**
     * Removes players no longer near from every told set, so a returning player is sent display
     * info, transport state and subtitle options afresh. A watcher that disconnected, changed
     * level or moved away is forgotten by the state too.
     */
    private void forgetDepartedWatchers(Collection<ServerPlayer> near) {
        displayInfoTold.removeIf(player -> !near.contains(player));
        playTold.removeIf(player -> !near.contains(player));
        subtitleOptionsTold.removeIf(player -> !near.contains(player));
        synchronized (watcherPlayers) {
            Iterator<Map.Entry<UUID, ServerPlayer>> it = watcherPlayers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, ServerPlayer> watcher = it.next();
                ServerPlayer player = watcher.getValue();
                if (player.hasDisconnected() || player.level() != level || !near.contains(player)) {
                    it.remove();
                    state.forgetWatcher(watcher.getKey(), System.nanoTime());
                }
            }
        }
    }

    /**
     * The connected players in this level near the receiver, or none when it
     * has no screens.
     */
    private Collection<ServerPlayer> audience() {
        // With no screens nobody is in the audience, so no pictures, subtitles or display info go
        // out.
        if (screens.isEmpty()) {
            return List.of();
        }
        Set<ServerPlayer> near = NetworkHandler.watchers(level, pos);
        // Only connected players in this level remain.
        near.removeIf(player -> player.hasDisconnected() || player.level() != level);
        return near;
    }

    /** Tells the nearby clients what the screens show. */
    private void pollDisplayInfo(Collection<ServerPlayer> watching) {
        // A null snapshot sends clears to everyone told. A new generation resets who was told, so
        // each near player receives one display packet per snapshot, while the station listeners
        // and the transport state are refreshed every turn.
        DisplaySnapshot snapshot = currentDisplay.get();
        if (snapshot == null) {
            closeDisplayInfo();
            return;
        }
        if (lastSentDisplay == null || lastSentDisplay.generation() != snapshot.generation()) {
            displayInfoTold.clear();
            lastSentDisplay = snapshot;
        }
        for (ServerPlayer player : watching) {
            if (displayInfoTold.add(player)) {
                sendDisplayInfo(new DisplayInfoS2CPacket(pos, snapshot.generation(), snapshot.title(), snapshot.author(),
                        snapshot.artworkUrl(), snapshot.durationMillis(), snapshot.stream(),
                        snapshot.pictureExpected(), false, snapshot.reason(), snapshot.station(),
                        com.callaza.soundstage.hive365.ServerVotes.serverName()), player);
            }
        }
        if (snapshot.station() != null) {
            // The station feed is given the current audience every turn while a station is
            // displayed.
            HiveListsFeed.watching(snapshot.station().stationId(), watching);
        }
        tellPlayState(watching);
    }

    /** Sends the transport state to whoever has not been sent the current one. */
    private void tellPlayState(Collection<ServerPlayer> watching) {
        // Relies on PlayStateS2CPacket equality: a packet equal to the last one reaches only
        // players not yet told.
        PlayStateS2CPacket play = new PlayStateS2CPacket(pos, playState.get(), heldPosition.getAsLong());
        if (!play.equals(lastSentPlay)) {
            lastSentPlay = play;
            playTold.clear(); // changed content reaches the whole audience
        }
        for (ServerPlayer player : watching) {
            if (playTold.add(player)) {
                try {
                    // The player stays marked as told even if this send fails, so it is not
                    // retried until the state changes or the player leaves and returns.
                    Network.sendToPlayer(player, play);
                } catch (RuntimeException e) {
                    deliveryFailures++;
                }
            }
        }
    }

    /**
     * Sends clears only when something was sent, using the last sent generation. The transport
     * memory is reset too, so the next display starts with a fresh transport broadcast.
     */
    private void closeDisplayInfo() {
        if (lastSentDisplay == null) {
            return;
        }
        DisplayInfoS2CPacket clear = DisplayInfoS2CPacket.clear(pos, lastSentDisplay.generation());
        for (ServerPlayer player : displayInfoTold) {
            sendDisplayInfo(clear, player);
        }
        displayInfoTold.clear();
        lastSentDisplay = null;
        playTold.clear();
        lastSentPlay = null;
    }

    /** Reconciles each nearby player's subtitle choice and options with the
     *  current subtitle source, and settles the open shares. */
    private void pollSubtitles(Collection<ServerPlayer> near) {
        // Runs every turn. With no source, an open run is closed once, options are cleared for
        // those told, and later turns do nothing.
        TrackSink sink = currentSink;
        SubtitleSource source = sink == null ? null : sink.subtitleSource;
        if (source == null) {
            if (subtitlesFor != null || sourceFor != null) {
                closeSubtitleOptions();
                closeRunShares();
                subtitlesFor = null;
                sourceFor = null;
            }
            return;
        }
        Set<UUID> ids = new HashSet<>();
        for (ServerPlayer player : near) {
            ids.add(player.getUUID());
        }
        int epoch = SubtitleLanguages.epoch();
        // A new sink opens a new run of shares; a new source on the same sink only resets the
        // options told.
        boolean newRun = sink != subtitlesFor || source != sourceFor;
        if (sink != subtitlesFor) {
            closeRunShares();
            runShares.add(sink.shares);
            subtitlesFor = sink;
        }
        if (newRun) {
            subtitleViewers.clearOptions();
            sourceFor = source;
        }
        // The full reconcile runs only on a change: a new run, a choice, a new language epoch or a
        // different set of nearby ids.
        if (newRun || subtitlesDirty || epoch != languageEpochSeen
                || !ids.equals(subtitleAudience)) {
            subtitlesDirty = false;
            boolean relanguage = epoch != languageEpochSeen;
            languageEpochSeen = epoch;
            subtitleAudience.clear();
            subtitleAudience.addAll(ids);
            // Viewers no longer near lose their stored subtitle state.
            subtitleViewers.retain(ids);

            Map<SubtitleShares, Map<UUID, String>> wanted = new IdentityHashMap<>();
            // The sink's shares are always wanted, even with no viewer asking.
            wanted.put(sink.shares, new HashMap<>());
            for (ServerPlayer player : near) {
                UUID id = player.getUUID();
                // A viewer's language is taken from their player once; after that only a new epoch
                // replaces it, with the language they told, when there is one.
                if (!subtitleViewers.knowsLanguage(id)) {
                    subtitleViewers.language(id, SubtitleLanguages.of(player));
                } else if (relanguage) {
                    String told = SubtitleLanguages.told(id);
                    if (told != null) {
                        subtitleViewers.language(id, told);
                    }
                }
                // Picks the viewer's subtitle key from their choice, the source's options and the
                // automatic key; null means none, and the viewer then wants no share.
                String key = subtitleViewers.resolve(id, sink.identifier(), source.options(), source::autoKey);
                SubtitleShares shares = sharesFor(sink, id);
                if (key != null) {
                    wanted.computeIfAbsent(shares, unused -> new HashMap<>()).put(id, key);
                }
                // Options go out only when this viewer's packet differs from the one last sent to
                // them.
                com.callaza.soundstage.network.SubtitleOptionsS2CPacket packet = sink.optionsPacket(
                        pos, subtitleViewers.choice(id), subtitleViewers.autoKey(id));
                if (subtitleViewers.optionsChanged(id, packet)) {
                    subtitleOptionsTold.add(player);
                    sendSubtitleOptions(packet, player);
                }
            }
            // Every share set handed a map is added to runShares, so the settle below and
            // closeRunShares reach it.
            for (Map.Entry<SubtitleShares, Map<UUID, String>> entry : wanted.entrySet()) {
                entry.getKey().wantBy(entry.getValue());
                runShares.add(entry.getKey());
            }
        }
        // Settling runs every turn, not only after a change, with one timestamp for all share
        // sets.
        long now = System.nanoTime();
        for (SubtitleShares shares : runShares) {
            shares.settle(now);
        }
    }

    private SubtitleShares sharesFor(TrackSink sink, UUID viewer) {
        return sink.shares;
    }

    /**
     * runShares compares by identity, so every distinct share set is closed, even ones equal by
     * value.
     */
    private void closeRunShares() {
        for (SubtitleShares shares : runShares) {
            shares.close();
        }
        runShares.clear();
    }

    /**
     * Forgets the options told even when nobody was sent any, then clears the menu for each player
     * who was.
     */
    private void closeSubtitleOptions() {
        subtitleViewers.clearOptions();
        if (subtitleOptionsTold.isEmpty()) {
            return;
        }
        com.callaza.soundstage.network.SubtitleOptionsS2CPacket clear = com.callaza.soundstage.network.SubtitleOptionsS2CPacket.clear(pos);
        for (ServerPlayer player : subtitleOptionsTold) {
            sendSubtitleOptions(clear, player);
        }
        subtitleOptionsTold.clear();
    }

    /**
     * deliveryFailures is shared by every kind of send, so only the very first failure of any kind
     * logs its stack trace.
     */
    private void sendSubtitleOptions(com.callaza.soundstage.network.SubtitleOptionsS2CPacket packet, ServerPlayer player) {
        try {
            Network.sendToPlayer(player, packet);
        } catch (RuntimeException e) {
            if (deliveryFailures++ == 0) {
                LOGGER.error("Subtitle options delivery for receiver {} failed; later failures are counted, not logged", pos, e);
            }
        }
    }

    private void sendDisplayInfo(DisplayInfoS2CPacket packet, ServerPlayer player) {
        try {
            Network.sendToPlayer(player, packet);
        } catch (RuntimeException e) {
            if (deliveryFailures++ == 0) {
                LOGGER.error("Display info delivery for receiver {} failed; later failures are counted, not logged", pos, e);
            }
        }
    }

    /**
     * The packets one queued send becomes: {@code passing}, the stream the
     * pictures are in, is written into the start mark.
     */
    static List<VideoPacket> packetsFor(BlockPos pos, VideoRelayState.Send<?> send,
                                        @Nullable VideoStream passing, int width, int height) {
        // Example: one FRAME send may become several video packets through VideoPacket.frames,
        // while START, CLOCK and STOP each become one. Width and height reach only the start
        // packet, and a null stream leaves the start unnamed.
        return switch (send.kind()) {
            case START -> List.of(VideoPacket.start(pos, send.generation(), width, height, passing));
            case FRAME -> VideoPacket.frames(pos, send.generation(), send.millis(), send.flag(), send.data());
            case CLOCK -> List.of(VideoPacket.clock(pos, send.generation(), send.millis(), send.flag()));
            case STOP -> List.of(VideoPacket.stop(pos, send.generation()));
        };
    }

    /**
     * Frames are counted for server activity once per recipient, so a 10000-byte frame to 3
     * players adds 30000 bytes, and for each connection inside the loop. One player's failure does
     * not stop the others, and subtitle work follows each send.
     */
    private void deliver(List<VideoRelayState.Send<ServerPlayer>> sends) {
        long nowNanos = System.nanoTime();
        pictureCues.newTurn();
        for (VideoRelayState.Send<ServerPlayer> send : sends) {
            // The stream is written only when named is set; otherwise the start carries null.
            List<VideoPacket> packets = packetsFor(pos, send, named ? startStream : null, startWidth, startHeight);
            // Every frame counts once per recipient.
            if (send.kind() == VideoRelayState.Kind.FRAME) {
                ServerActivity.SERVER.pictureSent((long) send.data().length * send.to().size());
            }
            for (ServerPlayer player : send.to()) {
                try {
                    if (send.kind() == VideoRelayState.Kind.FRAME) {
                        PlayerConnections.picturesSent(player, this, send.data().length, nowNanos);
                    }
                    for (VideoPacket packet : packets) {
                        Network.sendToPlayer(player, packet);
                    }
                } catch (RuntimeException e) {
                    if (deliveryFailures++ == 0) {
                        LOGGER.error("Video delivery for receiver {} failed; "
                                + "later failures are counted, not logged", pos, e);
                    }
                }
            }
            deliverSubtitles(send);
        }
    }

    /**
     * Sends each nearby player the marker their connection has due, if any.
     */
    private void sendMarks(Collection<ServerPlayer> near) {
        // A marker of 0 means the connection has nothing due.
        long nowNanos = System.nanoTime();
        for (ServerPlayer player : near) {
            long marker = PlayerConnections.mark(player, nowNanos);
            if (marker == 0) {
                continue;
            }
            try {
                Network.sendToPlayer(player,
                        new com.callaza.soundstage.network.VideoMarkS2CPacket(marker));
            } catch (RuntimeException e) {
                if (deliveryFailures++ == 0) {
                    LOGGER.error("Video marker delivery for receiver {} failed; "
                            + "later failures are counted, not logged", pos, e);
                }
            }
        }
    }

    /**
     * Resets the recipients' subtitles on a start, and on a clock sends each
     * recipient the cues due in the next window.
     */
    private void deliverSubtitles(VideoRelayState.Send<ServerPlayer> send) {
        // A start records each recipient's generation and sends a reset; a clock works viewer by
        // viewer, because each may have a different key and different cues due.
        if (send.to().isEmpty()) {
            return;
        }
        if (send.kind() == VideoRelayState.Kind.START) {
            for (ServerPlayer viewer : send.to()) {
                subtitleViewers.start(viewer.getUUID(), send.generation());
            }
            sendSubtitlePacket(SubtitlePacket.reset(pos, send.generation()), send.to());
        } else if (send.kind() == VideoRelayState.Kind.CLOCK) {
            TrackSink sink = currentSink;
            for (ServerPlayer viewer : send.to()) {
                UUID id = viewer.getUUID();
                String key = subtitleViewers.key(id);
                // No share when there is no sink or the viewer resolved no key; the viewer's step
                // then gets id -1 and no cues.
                SubtitleShares.Share share = sink == null || key == null
                        ? null : sharesFor(sink, id).share(key);
                boolean watching = isWatcher(viewer);
                long nowNanos = System.nanoTime();
                pictureCues.taken().clear(); // per viewer
                // Picture cues due are handed to pictureCues.take with a sender that asks the
                // delivery gate for their bytes with kept false.
                SubtitleViewers.Step step = subtitleViewers.clock(id, send.generation(),
                        share == null ? -1 : share.id(),
                        share == null ? List.of() : share.cues().cues(),
                        send.millis(), send.millis() + SUBTITLE_WINDOW_MILLIS,
                        cue -> pictureCues.take(viewer, watching, cue,
                                (player, bytes, at) -> delivery.send(
                                        player, bytes, at, false), nowNanos));
                List<ServerPlayer> to = List.of(viewer);
                if (step.reset()) {
                    sendSubtitlePacket(SubtitlePacket.reset(pos, send.generation()), to);
                }
                // Text cues go in subtitle packets; picture cues follow separately in
                // sendPictureCues.
                List<SubtitleCue> due = textOnly(step.due());
                // At most 64 cues per packet.
                for (int from = 0; from < due.size(); from += 64) {
                    // Example: 130 due cues go out as packets of 64, 64 and 2.
                    sendSubtitlePacket(SubtitlePacket.cues(pos, send.generation(),
                            due.subList(from, Math.min(due.size(), from + 64))),
                            to);
                }
                sendPictureCues(viewer, send.generation(), nowNanos);
            }
        }
    }

    /**
     * Sends the picture cues taken for one viewer this turn, then forgets them.
     */
    private void sendPictureCues(ServerPlayer viewer, int generation, long nowNanos) {
        // Bytes are counted for server activity and the connection before the send, so a failed
        // send still counts.
        for (PictureWire cue : pictureCues.taken()) {
            ServerActivity.SERVER.pictureSent(cue.bytes());
            PlayerConnections.picturesSent(viewer, this, cue.bytes(), nowNanos);
            try {
                Network.sendToPlayer(viewer, new SubtitlePicturePacket(pos, generation, cue));
            } catch (RuntimeException e) {
                if (deliveryFailures++ == 0) {
                    LOGGER.error("Subtitle delivery for receiver {} failed; "
                            + "later failures are counted, not logged", pos, e);
                }
            }
        }
        pictureCues.taken().clear();
    }

    /** The text cues only: picture cues travel in picture packets. */
    private static List<SubtitleCue> textOnly(List<SubtitleCue> due) {
        List<SubtitleCue> text = new ArrayList<>(due.size());
        for (SubtitleCue cue : due) {
            if (!cue.isPicture()) {
                text.add(cue);
            }
        }
        return text;
    }

    /**
     * One player's failure does not stop the send to the rest.
     */
    private void sendSubtitlePacket(SubtitlePacket packet, List<ServerPlayer> to) {
        for (ServerPlayer player : to) {
            try {
                Network.sendToPlayer(player, packet);
            } catch (RuntimeException e) {
                if (deliveryFailures++ == 0) {
                    LOGGER.error("Subtitle delivery for receiver {} failed; "
                            + "later failures are counted, not logged", pos, e);
                }
            }
        }
    }

    /**
     * The gate every send passes: the viewer must decode the stream, and both the
     * viewer's connection and the server's upload cap must allow the bytes.
     */
    private final class Delivery implements VideoRelayState.Gate<ServerPlayer> {

        @Override
        public boolean decodes(ServerPlayer viewer) {
            // Asks whether the viewer decodes what the start marks name.
            return VideoRelay.this.decodesSent(viewer);
        }

        @Override
        public boolean send(ServerPlayer viewer, int bytes, long nowNanos, boolean kept) {
            // Checked in order: decoding, then the viewer's connection at the live rate, then the
            // server's upload cap, so the cap is asked only when the first two pass.
            if (!VideoRelay.this.decodesSent(viewer)) {
                return false;
            }
            long rate = VideoRelay.this.state.liveBytesPerSecond();
            if (!PlayerConnections.maySend(viewer, VideoRelay.this, rate,
                    nowNanos, kept)) {
                return false;
            }
            return UploadCap.SERVER.trySend(VideoRelay.this, bytes, nowNanos, kept);
        }

        @Override
        public boolean replay(ServerPlayer viewer, long bytes, long nowNanos) {
            // A viewer with no link, or whose link refuses a replay now, gets none; otherwise the
            // server's cap decides.
            ViewerLink<VideoRelay> link = PlayerConnections.link(viewer.getUUID());
            if (link == null || !link.mayReplay(VideoRelay.this, nowNanos)) {
                return false;
            }
            return UploadCap.SERVER.tryReplay(VideoRelay.this, bytes, nowNanos);
        }
    }

    /**
     * Works out each watcher's notice (cannot decode, viewer's or server's
     * network behind, or none) and sends it when it changed, or again to a
     * watcher just started with a notice standing.
     */
    private void tellLinks(List<VideoRelayState.Send<ServerPlayer>> sends) {
        // Players who received a start this turn are gathered, so a standing notice is repeated to
        // them.
        Set<ServerPlayer> started = new HashSet<>();
        for (VideoRelayState.Send<ServerPlayer> send : sends) {
            if (send.kind() == VideoRelayState.Kind.START) {
                started.addAll(send.to());
            }
        }
        // Asked lazily, until the first time it answers true.
        boolean serverBehind = false;
        List<ServerPlayer> watching;
        synchronized (watcherPlayers) {
            watching = new ArrayList<>(watcherPlayers.values());
        }
        for (ServerPlayer player : watching) {
            VideoNoticeS2CPacket.Notice notice = VideoNoticeS2CPacket.Notice.NONE;
            // A decode failure outranks any network notice.
            if (!decodesSent(player)) {
                notice = VideoNoticeS2CPacket.Notice.NOT_DECODED;
            } else if (PlayerConnections.held(player.getUUID(), this)) {
                // Once true, serverBehind is not asked again this turn; while it answers false it
                // is asked for each held watcher.
                if (!serverBehind) {
                    serverBehind = serverBehind();
                }
                notice = serverBehind
                        ? VideoNoticeS2CPacket.Notice.SERVER_NETWORK
                        : VideoNoticeS2CPacket.Notice.VIEWER_NETWORK;
            }

            VideoNoticeS2CPacket.Notice before = noticesTold.getOrDefault(
                    player.getUUID(), VideoNoticeS2CPacket.Notice.NONE);
            // Example: a held watcher already told VIEWER_NETWORK and not restarted is skipped;
            // the same watcher in started is sent it again; NONE is never repeated.
            if (notice == before && (!started.contains(player) || notice == VideoNoticeS2CPacket.Notice.NONE)) {
                continue;
            }
            // Recorded before the disconnect check, then removed for a departed player so nothing
            // is kept about them.
            noticesTold.put(player.getUUID(), notice);
            if (player.hasDisconnected()) {
                noticesTold.remove(player.getUUID());
                continue;
            }
            // Repeats to restarted watchers are sent but not logged.
            if (notice != before) {
                logLink(player, notice);
            }
            try {
                Network.sendToPlayer(player, new VideoNoticeS2CPacket(pos, notice));
            } catch (RuntimeException e) {
                if (deliveryFailures++ == 0) {
                    LOGGER.error("Video notice delivery for receiver {} failed; "
                            + "later failures are counted, not logged", pos, e);
                }
            }
        }
    }

    /**
     * Decode failures log at debug; network changes and recoveries log at info.
     */
    private void logLink(ServerPlayer player, VideoNoticeS2CPacket.Notice notice) {
        String name = player.getScoreboardName();
        String at = pos.toShortString();
        switch (notice) {
            case NONE -> LOGGER.info("Soundstage: {} is sent receiver {}'s pictures again.", name, at);
            case VIEWER_NETWORK -> LOGGER.info("Soundstage: {}'s connection can't keep up with "
                            + "receiver {}'s pictures; they stop for that player and are tried again later.", name, at);
            case NOT_DECODED -> LOGGER.debug("Soundstage: {}'s game reported it can't decode receiver "
                            + "{}'s picture; it is sent none.", name, at);
            case SERVER_NETWORK -> LOGGER.info("Soundstage: the server's connection can't keep up with "
                            + "the pictures it sends; {} stops getting receiver {}'s for now.", name, at);
        }
    }

    /** Whether the server's upload, rather than the viewers' links, is behind,
     *  judged over the watchers of every live relay. */
    private static boolean serverBehind() {
        // Static and judged across all live relays: ViewerLink compares every watcher's link, each
        // looked up in PlayerConnections.
        List<List<UUID>> watched = new ArrayList<>();
        for (VideoRelay relay : LIVE) {
            watched.add(relay.watcherIds());
        }
        return ViewerLink.serverBehind(watched, PlayerConnections::link);
    }

    /** A snapshot of the running relays. */
    public static List<VideoRelay> live() {
        // A copy, so callers iterate without seeing relays start or stop meanwhile.
        return List.copyOf(LIVE);
    }

    public BlockPos position() {
        return pos;
    }

    /** The ids of this relay's watchers, as a snapshot. */
    public List<UUID> watcherIds() {
        // Copied under the lock, so the list is stable while watch and the relay thread change the
        // map.
        synchronized (watcherPlayers) {
            return List.copyOf(watcherPlayers.keySet());
        }
    }

    /** Bytes of picture waiting to be sent ({@link VideoRelayState#queuedBytes}). */
    public long heldBytes() {
        return state.queuedBytes();
    }

    /** Bytes of source audio the {@link SurroundBuffer} holds. */
    public long surroundBytes() {
        return surround.heldBytes();
    }

    public ServerLevel level() {
        return level;
    }

    public boolean passing() {
        return passing;
    }

    /** The last pass-through decision, or {@code null} before the first. */
    @Nullable
    public Passthrough.Decision lastDecision() {
        // Read under placeLock, where passthrough writes it.
        synchronized (placeLock) {
            return lastDecision;
        }
    }

    /** A watcher and its reported capabilities. */
    public record Viewer(ServerPlayer player, VideoCapabilities capabilities) {}

    /**
     * The connected watchers, each with their capabilities.
     */
    public List<Viewer> watchers() {
        // Copies the player objects under the lock, then reads capabilities outside it;
        // disconnected players are left out.
        List<ServerPlayer> players;
        synchronized (watcherPlayers) {
            players = new ArrayList<>(watcherPlayers.values());
        }
        List<Viewer> viewers = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (player.hasDisconnected()) {
                continue;
            }
            viewers.add(new Viewer(player, ViewerCapabilities.of(player)));
        }
        return viewers;
    }

    /** Refreshes the current track's picture target when the screens changed. */
    private void noticeScreens() {
        // Compares the live screens list with the copy last used; only a change recomputes the
        // picture target, and only for a sink whose track takes pictures.
        hadScreens = !screens.isEmpty();
        if (screens.equals(targetScreens)) {
            return;
        }
        targetScreens = List.copyOf(screens);
        TrackSink sink = currentSink;
        if (sink != null && sink.track instanceof VideoCapableTrack video) {
            video.setPictureTarget(pictureTarget());
            return;
        }
    }

    /**
     * Forces the passing-through track into copies when a new picture was too
     * large for one video packet.
     */
    private void copyWhenTooLarge() {
        // Acts only when the too-large count grew since the last look, and only while passing
        // through. Example: with 3 seen and 4 now, the current track's identifier is recorded and
        // its later decisions become copies unless made for bandwidth.
        long large = state.tooLargeUnits();
        if (large <= tooLargeSeen) {
            return;
        }
        tooLargeSeen = large;
        TrackSink sink = currentSink;
        if (sink == null || !passing) {
            return;
        }
        String identifier = sink.identifier();
        // A further too-large picture on the same track changes nothing and logs nothing.
        if (identifier.equals(forcedCopyFor)) {
            return;
        }
        forcedCopyFor = identifier;
        LOGGER.info("Soundstage: receiver at {} makes a copy: {}.",
                pos.toShortString(), FORCED_COPY_REASON);
    }

    /**
     * The warning fires once per relay, quoting the size of the first dropped picture; later ones
     * only count toward the stop summary.
     */
    private void reportTooLarge() {
        copyWhenTooLarge();
        if (tooLargeReported || state.tooLargeUnits() == 0) {
            return;
        }
        tooLargeReported = true;
        LOGGER.warn("Soundstage: a picture of {} bytes for receiver {} is more than "
                        + "one video packet carries ({}); it was dropped, and its screens wait for the next "
                        + "keyframe. Any more are counted, not logged.",
                state.firstTooLargeBytes(), pos.toShortString(), VideoPacket.MAX_DATA);
    }

    /**
     * Whether a picture is on the way: the current sink has not given up, is not
     * parked, has screens that want pictures, and its track is not a stream.
     */
    public boolean pictureExpected() {
        // currentSink is read once, so every check applies to the same sink even if attach
        // replaces it meanwhile.
        TrackSink sink = currentSink;
        if (sink == null || sink.gaveUp || sink.parked || !sink.hasScreens() || !sink.wantsPicture()) {
            return false;
        }
        AudioTrack track = sink.track;
        return track != null && !track.getInfo().isStream;
    }

    /**
     * Whether a known keyframe lies at or before
     * {@code trackMillis + KEYFRAME_AFTER_MILLIS}.
     */
    public boolean keyframeNear(long trackMillis) {
        // Example: a keyframe at 12000 ms is near for position 9000, since 9000 + 3000 reaches it,
        // but not for 8999; any keyframe at or before the position also counts.
        long at = keyframeMillis;
        return at != Long.MIN_VALUE && at <= trackMillis + KEYFRAME_AFTER_MILLIS;
    }

    /** Whether a keyframe has been queued since the last begin or seek. */
    public boolean keyframeKnown() {
        return keyframeMillis != Long.MIN_VALUE;
    }

    /** Track-millisecond position of that keyframe. */
    public long keyframeMillis() {
        return keyframeMillis;
    }

    private final class TrackSink implements VideoSink {

        private final AudioTrack track;

        /**
         * Derived once from the identifier and sent in every options packet.
         */
        private final String trackKey;
        // The track's subtitle source, set by the track when it has one.
        private volatile SubtitleSource subtitleSource;
        /**
         * Extraction runs through this sink's own source on the shared subtitle pool, so each
         * sink's run has its own share set.
         */
        private final SubtitleShares shares = new SubtitleShares(this::extract,
                SubtitlePool.EXECUTOR, SubtitlePool.BUDGET);

        /**
         * Set by abandon and cleared by begin; pictureExpected answers false while it is set.
         */
        private volatile boolean gaveUp;

        // Whether the track reports its picture work as parked.
        private volatile boolean parked;

        /**
         * Cleared at every begin; each access unit passes through complete before the state queues
         * it.
         */
        private final ParameterSets parameterSets = new ParameterSets();

        TrackSink(AudioTrack track) {
            this.track = track;
            this.trackKey = SubtitleRecall.trackKey(track.getIdentifier());
        }

        /**
         * Decides per probe with the watchers' capabilities and the current budget, then may
         * override. A capped budget whose upload was refused lately pushes a pass over the cap,
         * and a forced copy for this track wins over any decision not made for bandwidth; the
         * outcome is stored and logged on change.
         */
        @Override
        public com.callaza.soundstage.core.video.Passthrough.Decision passthrough(com.callaza.soundstage.core.video.MediaProbe probe,
                                                                                     boolean outsideTs) {
            com.callaza.soundstage.core.video.Passthrough.Budget budget = budget();
            com.callaza.soundstage.core.video.Passthrough.Decision decision = com.callaza.soundstage.core.video.Passthrough.decide(
                    probe, viewerCapabilities(), outsideTs, budget);
            // Passing through over a capped budget whose upload was refused lately.
            if (decision.pass() && passing && budget.capped()
                    && UploadCap.SERVER.refusedLately(VideoRelay.this, System.nanoTime())) {
                decision = com.callaza.soundstage.core.video.Passthrough.overTheCap(decision, budget);
            }
            // A forced copy overrides every decision not made for bandwidth.
            if (identifier().equals(forcedCopyFor) && !decision.forBandwidth()) {
                // The copy keeps whether the original decision passed as its fallback.
                decision = com.callaza.soundstage.core.video.Passthrough.Decision.copy("packet", FORCED_COPY_REASON,
                        decision.picture()).withFallback(decision.passed());
            }
            String text = decision.pass()
                    ? "passes its picture through (" + decision.detail() + ")"
                    : "makes a copy: " + decision.detail();
            synchronized (placeLock) {
                lastDecision = decision;
                if (!text.equals(lastPassText)) {
                    // A change between passing and copying is logged at info,
                    // any other change at debug.
                    boolean turned = lastPassText == null || lastPassPasses != decision.pass();
                    lastPassText = text;
                    lastPassPasses = decision.pass();
                    if (turned) {
                        LOGGER.info("Soundstage: receiver at {} {}.", pos.toShortString(), text);
                    } else {
                        LOGGER.debug("Soundstage: receiver at {} {}.", pos.toShortString(), text);
                    }
                }
            }
            return decision;
        }

        @Override
        public long bandwidthKbps() {
            // Derived from the same budget, so it follows the same cap and viewer count.
            return budget().bitsPerViewer() / 1000;
        }

        @Override
        public Set<VideoCodec> watchersShow(int width, int height) {
            // Starts from every codec and removes those any counting viewer cannot decode at this
            // size; with no counting viewers, every codec remains.
            Set<VideoCodec> shown = EnumSet.allOf(VideoCodec.class);
            for (VideoCapabilities viewer : viewerCapabilities()) {
                if (!viewer.counts()) {
                    continue;
                }
                shown.removeIf(codec -> !viewer.decodes(codec, width, height, false));
            }
            return shown;
        }

        @Override
        public void parked(boolean parked) {
            this.parked = parked;
        }

        @Override
        public void copying(VideoStream stream) {
            // Start marks will name the stream with size 0, and with passing off, viewer decode
            // reports are no longer logged.
            passing = false;
            named = true;
            startStream = stream;
            startWidth = 0;
            startHeight = 0;
        }

        @Override
        public boolean watchersShow(VideoStream stream, int width, int height) {
            // A watcher whose capabilities do not count never vetoes; with nobody counting the
            // answer is true.
            for (VideoCapabilities viewer : viewerCapabilities()) {
                if (viewer.counts() && !viewer.decodes(stream, width, height)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean watchersPlaySmoothly(VideoCodec codec, int width, int height, double fps) {
            for (VideoCapabilities viewer : viewerCapabilities()) {
                if (viewer.counts() && !viewer.playsSmoothly(codec, width, height, fps)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean paused() {
            return playerPaused.getAsBoolean();
        }

        @Override
        public long panelKey() {
            // The receiver's packed position keys the panel.
            return pos.asLong();
        }

        @Override
        public Object panelOwner() {
            return VideoRelay.this;
        }

        @Override
        public String panelTitle() {
            return track.getInfo().title == null ? "" : track.getInfo().title;
        }

        @Override
        public void passingThrough(@Nullable VideoStream stream, int width, int height) {
            // A null stream means nothing passes: start marks are unnamed, the stream falls back
            // to H264 and the size to 0.
            passing = stream != null;
            named = stream != null;
            startStream = stream == null ? VideoStream.H264 : stream;
            startWidth = stream == null ? 0 : width;
            startHeight = stream == null ? 0 : height;
        }

        @Override
        public void begin(int generation, long startMillis) {
            // The display is told a picture is coming, the keyframe and parameter memory are
            // reset, and only then does the state start the new generation.
            gaveUp = false;
            pictureComing(this);
            keyframeMillis = Long.MIN_VALUE;
            parameterSets.clear();
            state.begin(track, generation, startMillis);
        }

        @Override
        public void accept(int generation, long ptsMillis, VideoAccessUnit unit) {
            // The state answers whether the unit was queued; only a queued keyframe can become the
            // known keyframe.
            VideoRelayState.Accepted taken = state.accept(track, generation, ptsMillis, unit.keyframe(),
                    parameterSets.complete(unit.annexB(), unit.codec(), unit.keyframe()));
            // Only the first queued keyframe is recorded.
            if (unit.keyframe() && taken == VideoRelayState.Accepted.QUEUED
                    && keyframeMillis == Long.MIN_VALUE) {
                keyframeMillis = ptsMillis;
            }
        }

        @Override
        public void end(int generation) {
            state.end(track, generation);
        }

        @Override
        public void abandon() {
            abandon(com.callaza.soundstage.core.video.NoPictureReason.NONE);
        }

        @Override
        public void abandon(com.callaza.soundstage.core.video.NoPictureReason reason) {
            // The sink is marked given up, its queue dropped in the state, its place released if
            // it is current, and the reason shown on the display.
            gaveUp = true;
            state.abandon(track);
            releasePicturePlace();
            noPictureComing(this, reason);
        }

        @Override
        public boolean takePicturePlace() {
            // Asks with an unknown wish, so the size comes from wishForDisplays.
            return askPicturePlace(PicturePressure.Wish.UNKNOWN).admitted();
        }

        @Override
        public PictureAdmission.Answer askPicturePlace(PicturePressure.Wish wish) {
            // Ticked before taking the lock.
            PictureCopies.tickEverySecond();
            PicturePressure.Wish asked = wish.known() ? wish : wishForDisplays();
            synchronized (placeLock) {
                // A stopped relay, or a sink no longer current, takes nothing.
                if (placesClosed || currentSink != this) {
                    return new PictureAdmission.Answer(PictureAdmission.Kind.CEILING, null);
                }
                // A carried place is now this sink's own.
                if (carriedTo == this) {
                    carriedTo = null;
                }
                // Read from config on every ask, so a change applies to the next request.
                int ceiling = com.callaza.soundstage.config.SoundstageConfig.maxPicturesEncoding();
                int before = PLACES.taken();
                long now = System.nanoTime();
                PictureAdmission.Answer answer = PLACES.take(VideoRelay.this, ceiling, admission,
                        now, asked, ROOM);
                // Moved only when the count of taken places grew, so asking again while holding a
                // place keeps the first admission time.
                if (answer.admitted() && PLACES.taken() > before) {
                    placeTakenNanos = now;
                }
                tell(answer, before);
                return answer;
            }
        }

        @Override
        public long pictureAdmittedNanos() {
            // 0 until this relay first takes a place; release does not reset it.
            synchronized (placeLock) {
                return placeTakenNanos;
            }
        }

        // The wish for a 16:9 picture at the configured maximum height and 30 fps.
        private PicturePressure.Wish wishForDisplays() {
            // Example: if sixteenByNineWidth gives 1280 for 720 lines, the wish is 921600 pixels
            // times 30, or 27648000 pixels per second.
            int cap = com.callaza.soundstage.config.SoundstageConfig.maxVideoHeight();
            long pixels = (long) PictureSize.sixteenByNineWidth(cap) * cap;
            return new PicturePressure.Wish(Math.round(pixels * 30.0), cap, 30.0);
        }

        private void tell(PictureAdmission.Answer answer, int before) {
            // Runs under placeLock. Only a change of kind is considered, and an ADMITTED that took
            // no new place yields no line.
            PictureAdmission.Kind kind = answer.kind();
            if (kind == lastAnswer) {
                return;
            }
            // Admissions, a first answer and the first wait after an admission
            // are logged at info; other changes at debug.
            boolean told = kind == PictureAdmission.Kind.ADMITTED || lastAnswer == null
                    || lastAnswer == PictureAdmission.Kind.ADMITTED;
            lastAnswer = kind;
            String measure = answer.reading() == null
                    ? "" : "; " + answer.reading().describe();
            String line = switch (kind) {
                case ADMITTED -> PLACES.taken() <= before ? null
                        : "may encode its picture"
                        + (answer.height() > 0
                        ? " at no more than " + answer.height() + " lines" : "")
                        + ", " + PLACES.taken() + " of them now" + measure;
                case CEILING -> "waits to encode its picture: " + before
                        + " are encoding, as many as maxPicturesEncoding allows";
                case SETTLING -> "waits to encode its picture: another one"
                        + " started under 3 s ago";
                case COPY_BEHIND -> "waits to encode its picture: a picture being"
                        + " made is not yet well ahead of playback";
                case CATCHING_UP -> "waits to encode its picture: the processors"
                        + " are busy while the server's copies catch up with playback" + measure;
                case BUSY -> "waits to encode its picture: the processors are busy" + measure;
                case NO_ROOM -> "waits to encode its picture: the processors have"
                        + " no room for one, even at the smallest size" + measure;
                case RESTING -> "waits to encode its picture: a picture was"
                        + " taken off to make room on the processors under a minute ago";
            };
            if (line == null) {
                return;
            }
            if (told) {
                LOGGER.info("Soundstage: receiver {} {}.", pos.toShortString(), line);
            } else {
                LOGGER.debug("Soundstage: receiver {} {}.", pos.toShortString(), line);
            }
        }

        @Override
        public void releasePicturePlace() {
            synchronized (placeLock) {
                // Only the current sink may give back the relay's place.
                if (currentSink != this) {
                    return;
                }
                // A place carried to this sink but never asked for is ended here too.
                if (carriedTo == this) {
                    carriedTo = null;
                }
                PLACES.release(VideoRelay.this);
            }
        }

        @Override
        public int rememberedStep() {
            return steps.remembered(System.nanoTime());
        }

        @Override
        public void stepped(int height) {
            steps.stepped(height, System.nanoTime());
        }

        @Override
        public boolean hasScreens() {
            return !screens.isEmpty();
        }

        @Override
        public boolean wantsPicture() {
            return wantsPicture.getAsBoolean();
        }

        @Override
        public boolean unwatched() {
            return state.unwatched(System.nanoTime());
        }

        @Override
        public boolean watched() {
            return state.anyCounted(System.nanoTime());
        }

        @Override
        public SurroundBuffer surround() {
            return surround;
        }

        @Override
        public void subtitleSource(SubtitleSource source) {
            // The share set learns how long the new source lasts before the next poll reconciles
            // viewers against it.
            subtitleSource = source;
            shares.sourceChanged(source::lasts);
            // The next poll reconciles the viewers against the new source.
            subtitlesDirty = true;
        }

        private void extract(String key, CueSink deliver, java.util.function.BooleanSupplier wanted) {
            // Reads the volatile source once; with no source nothing is delivered.
            SubtitleSource source = subtitleSource;
            if (source != null) source.extract(key, deliver, wanted);
        }

        boolean offersSubtitles() {
            SubtitleSource source = subtitleSource;
            // Offered only when a source is set and has at least one option.
            return source != null && !source.options().isEmpty();
        }

        String identifier() {
            return track.getIdentifier();
        }

        com.callaza.soundstage.network.SubtitleOptionsS2CPacket optionsPacket(BlockPos receiverPos, String choice,
                                                                                @Nullable String autoKey) {
            // pollSubtitles calls this only after reading a non-null source from the same sink.
            SubtitleSource source = subtitleSource;
            return new com.callaza.soundstage.network.SubtitleOptionsS2CPacket(receiverPos, source.options(), choice, autoKey, trackKey);
        }
    }
}
