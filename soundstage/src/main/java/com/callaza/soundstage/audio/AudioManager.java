/*
 * Keeps one audio session per receiver position in a level. A session is a lavaplayer AudioPlayer,
 * the TrackScheduler that listens to it, an AudioEncoder that runs the encoding loop and, when
 * there is one, a VideoRelay, all held in parallel concurrent maps under the same
 * level-and-position key. Sessions are built lazily by getOrCreatePlayer, which restores the
 * receiver's saved tracks, and are torn down by removePlayer or by a sweep every five minutes.
 * Control, queue and share requests pass a permission or playing-cap gate and then reach the
 * scheduler through session(). Loads hop back to the server thread, where currentReceiver
 * re-checks that the scheduler still owns the receiver before anything changes.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.addon.Addons;
import com.callaza.soundstage.api.LiveEnd;
import com.callaza.soundstage.api.LiveFeed;
import com.callaza.soundstage.api.LiveStart;
import com.callaza.soundstage.api.Requester;
import com.callaza.soundstage.api.receiver.Action;
import com.callaza.soundstage.api.receiver.StartCause;
import com.callaza.soundstage.audio.link.MemberSource;
import com.callaza.soundstage.audio.media.AddonReference;
import com.callaza.soundstage.audio.media.AddonSourceManager;
import com.callaza.soundstage.audio.media.MediaFolderSourceManager;
import com.callaza.soundstage.audio.media.SearchLibrary;
import com.callaza.soundstage.audio.media.TwitchVideoSourceManager;
import com.callaza.soundstage.audio.media.WebMediaSourceManager;
import com.callaza.soundstage.audio.media.YoutubeVideoSourceManager;
import com.callaza.soundstage.audio.video.VideoRelay;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.command.SoundstageCommand;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.AudioSourceRegistry;
import com.callaza.soundstage.core.IdentityScopedKey;
import com.callaza.soundstage.core.IdleReclaim;
import com.callaza.soundstage.core.InFlightLimit;
import com.callaza.soundstage.core.Link;
import com.callaza.soundstage.core.LoadFailureMessage;
import com.callaza.soundstage.core.LogText;
import com.callaza.soundstage.core.PlayerText;
import com.callaza.soundstage.core.PlaylistPolicy;
import com.callaza.soundstage.core.PrivateNetworkAccess;
import com.callaza.soundstage.core.QueueAdmission;
import com.callaza.soundstage.core.QueueUndo;
import com.callaza.soundstage.core.SourceKey;
import com.callaza.soundstage.core.TrackText;
import com.callaza.soundstage.core.dsp.SpeakerCrossovers;
import com.callaza.soundstage.core.link.MemberEntry;
import com.callaza.soundstage.core.listen.ListenedSourceManager;
import com.callaza.soundstage.hive365.StationsLibrary;
import com.callaza.soundstage.network.QueueOpC2SPacket;
import com.callaza.soundstage.network.ReceiverNoticeS2CPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;
import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.io.MessageInput;
import com.sedmelluq.discord.lavaplayer.tools.io.MessageOutput;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.platform.Players;
import dev.lavalink.youtube.YoutubeAudioSourceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioManager {
    private static final Logger log = LoggerFactory.getLogger("Soundstage");
    /**
     * Created eagerly when the class initialises, so the constructor's idle sweep is scheduled
     * from the first use of get() onward.
     */
    private static final AudioManager INSTANCE = new AudioManager();

    /**
     * Comes from the source registry. Every load, encode and decode goes through this one manager,
     * so a track saved by encodeTrack is read back by the same set of sources.
     */
    private final AudioPlayerManager playerManager;

    /**
     * Registered ahead of the other sources, and every decoded track is passed through its adopt
     * method before it is returned.
     */
    private final ListenedSourceManager listened = new ListenedSourceManager();
    /**
     * These four maps share one key per session, and removePlayer takes the key out of all of
     * them. A scheduler counts as live only while its map entry is the very instance a caller
     * holds, which currentReceiver checks by reference.
     */
    private final Map<IdentityScopedKey<ServerLevel, BlockPos>, AudioPlayer> activePlayers = new ConcurrentHashMap<>();
    private final Map<IdentityScopedKey<ServerLevel, BlockPos>, TrackScheduler> trackSchedulers = new ConcurrentHashMap<>();
    private final Map<IdentityScopedKey<ServerLevel, BlockPos>, AudioEncoder> activeEncoders = new ConcurrentHashMap<>();
    private final Map<IdentityScopedKey<ServerLevel, BlockPos>, VideoRelay> activeRelays = new ConcurrentHashMap<>();
    /**
     * A single daemon thread, so sweeps never overlap. Actual reclaiming is handed back to the
     * server thread from sweepIdlePlayers.
     */
    private final ScheduledExecutorService cleanupService = Executors.newSingleThreadScheduledExecutor(DaemonThreads.named("Soundstage-Idle-Sweep"));

    private final AudioSourceRegistry.Result sources;

    /**
     * Placement codes carried in the low two bits of a QUEUE packet's intData. Any other value,
     * including PLACE_MASK itself, is queued as PLACE_END.
     */
    public static final int PLACE_END = 0;
    public static final int PLACE_NEXT = 1;
    public static final int PLACE_NOW = 2;
    public static final int PLACE_MASK = 3;

    /** The most loads that may be in flight for one receiver at a time. */
    public static final int MAX_PENDING_LOADS = 8;
    /**
     * tryAcquire hands back a Runnable that frees the slot, or null when MAX_PENDING_LOADS loads
     * are already in flight for that key. removePlayer and shutdown drop the counts for gone
     * sessions.
     */
    private final InFlightLimit<IdentityScopedKey<ServerLevel, BlockPos>> pendingLoads = new InFlightLimit<>(MAX_PENDING_LOADS);

    /**
     * Wall-clock time of the last time a session was seen active. idleDecision fills in a missing
     * entry with the current time, so a missing entry never counts as long idle.
     */
    private final Map<IdentityScopedKey<ServerLevel, BlockPos>, Long> lastActiveMillis = new ConcurrentHashMap<>();

    /**
     * Pairs the level with an immutable copy of the position, so a mutable BlockPos the caller
     * later changes cannot alter a key already stored in the maps.
     */
    private static IdentityScopedKey<ServerLevel, BlockPos> sessionKey(ServerLevel level, BlockPos pos) {
        return IdentityScopedKey.of(level, pos.immutable());
    }

    private AudioManager() {
        LibraryLogs.quiet();
        // Sources in this list go to the registry ahead of the YouTube, Twitch and web factories.
        // The add-on source is included only when some add-on has a resolver.
        List<AudioSourceManager> first = new ArrayList<>();
        first.add(listened);
        if (Addons.hasResolvers()) {
            first.add(new AddonSourceManager());
        }
        first.add(new MediaFolderSourceManager());
        sources = AudioSourceRegistry.create(SoundstageConfig.settings(), first,
                YoutubeVideoSourceManager::new, TwitchVideoSourceManager::new, WebMediaSourceManager::new);
        playerManager = sources.playerManager();

        // Turns off lavaplayer's seek ghosting, so a seek does not keep sending audio from the old
        // position while the new one buffers.
        playerManager.setUseSeekGhosting(false);

        // The first sweep runs five minutes after construction, then again every five minutes.
        cleanupService.scheduleAtFixedRate(this::cleanupIdlePlayers, 5, 5, TimeUnit.MINUTES);
        AudioManagerState.markCreated();
    }

    /**
     * Returns null whenever sound support is unavailable, and callers such as getPlayer pass that
     * null through. Otherwise it returns the single player for this key, building the whole
     * session inside computeIfAbsent on first use.
     */
    public AudioPlayer getOrCreatePlayer(BlockPos pos, ServerLevel level) {
        if (!SoundSupport.available()) {
            return null;
        }
        IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);
        // Capture the receiver for ownership checks and restore.
        IAudioReceiver currentReceiver = ReceiverDirectory.receiver(level, key.local());
        TrackScheduler existingScheduler = trackSchedulers.get(key);
        // A scheduler that does not own the receiver now at this position belongs to a block
        // entity that was replaced. It is removed first, so computeIfAbsent finds no player and
        // builds a fresh session for the new receiver.
        if (existingScheduler != null && !existingScheduler.ownsReceiver(currentReceiver)) {
            removePlayer(key); // Replaced block entity: discard the stale session.
        }
        return activePlayers.computeIfAbsent(key, ignored -> {
            BlockPos receiverPos = key.local();
            IAudioReceiver receiver = currentReceiver;
            AudioPlayer player = playerManager.createPlayer();
            // Recording activity at creation keeps the next sweep from treating a new session as
            // idle since an unknown time.
            lastActiveMillis.put(key, System.currentTimeMillis());
            VideoRelay relay = VideoRelay.forReceiver(player, level, receiverPos, receiver);
            // The scheduler persists through encodeTrack and checks that it is still current
            // through home(), which reads these same maps.
            TrackScheduler scheduler = new TrackScheduler(player, receiverPos, level, receiver, relay,
                    this::encodeTrack, new ApiTracks(level, receiverPos), home(level, receiverPos));
            player.addListener(scheduler);
            // Registered before restoreState runs, because anything that asks currentReceiver
            // during restore compares against this map entry.
            trackSchedulers.put(key, scheduler);
            ReceiverAudience<ServerPlayer> audience = ReceiverAudiences.start(key, receiver, player);

            if (receiver != null) {
                // The receiver may store volumes up to 200 (see SET_VOLUME), but the player itself
                // never goes above 100.
                player.setVolume(Math.min(receiver.getVolume(), 100));
                scheduler.setLoopMode(receiver.getLoopMode());
                scheduler.setShuffle(receiver.isShuffle());

                // Restore tracks and queue. getQueueData() is an empty list, not null, when there
                // is no queue, so check emptiness too or a plain current track would never restore.
                String savedTrack = receiver.getCurrentTrackData();
                boolean hasQueue = receiver.getQueueData() != null && !receiver.getQueueData().isEmpty();
                if ((savedTrack != null && !savedTrack.isEmpty()) || hasQueue) {
                    // A saved playing flag only resumes while under the playing cap.
                    boolean resumes = receiver.isPlaying() && underCap();
                    if (receiver.isPlaying() && !resumes) {
                        log.info("Receiver at {} is restored paused: {} receivers are already playing.",
                                receiverPos, SoundstageConfig.maxPlayingReceivers());
                    }
                    // Pausing before restoreState means a restored current track that may not
                    // resume sits paused instead of sounding, even briefly.
                    player.setPaused(!resumes);
                    restoreState(receiverPos, level, receiver, scheduler, resumes);
                }
            }

            // The encoder is built only after restore, so its loop starts against a player that
            // already holds the restored track and pause state.
            AudioEncoder encoder = new AudioEncoder();
            if (relay != null) {
                MemberSource members = audience.source();
                // The surround side of the relay asks the audience's member source whether
                // surround is wanted, so that answer follows the receiver's current members.
                relay.surround().setWanted(members::wantsSurround);
            }
            encoder.setSurround(relay != null ? relay.surround() : null);
            encoder.setVideoRelay(relay);
            encoder.startEncodingLoop(player, level, receiverPos, audience, receiver);
            activeEncoders.put(key, encoder);

            // Now that the encoder exists, wire it into the scheduler.
            TrackScheduler currentScheduler = trackSchedulers.get(key);
            if (currentScheduler != null) {
                currentScheduler.attach(encoder);
            }

            if (relay != null) {
                // The relay starts last, after the encoder is running, and is registered so that
                // removePlayer can stop it.
                relay.start();
                activeRelays.put(key, relay);
            }
            return player;
        });
    }

    // ── State Persistence ─────────────────────────────────────────────────────

    /**
     * Restores a receiver's saved tracks into a freshly created audio session.
     *
     * <p>Tracks that do not decode are dropped and the rest are restored. The outcome is logged
     * either way.
     */
    private void restoreState(BlockPos pos, ServerLevel level, IAudioReceiver receiver, TrackScheduler scheduler,
                              boolean playing) {
        // Reads the saved current track, its position and a copy of the queue before anything is
        // restored, so later writes to the receiver do not change what is being iterated.
        String currentData = receiver.getCurrentTrackData();
        long savedPosition = receiver.getCurrentTrackPosition();
        List<String> queueData = new ArrayList<>(receiver.getQueueData());

        // Counts decoded and dropped entries for the final log. Example: a current track that
        // decodes plus three queued entries, one of which fails, gives restored 3 and failed 1, so
        // the warning is logged.
        int restored = 0;
        int failed = 0;

        AudioTrack current = null;
        if (currentData != null && !currentData.isEmpty()) {
            current = decodeTrack(currentData);
            if (current != null) restored++; else failed++;
            if (current == null) {
                log.warn("Receiver at {} could not decode its saved current track; it will not resume.", pos);
            }
        }

        List<AudioTrack> queued = new ArrayList<>();
        for (String qData : queueData) {
            AudioTrack t = decodeTrack(qData);
            if (t != null) { queued.add(t); restored++; } else { failed++; }
        }

        // The current track may be null here when it failed to decode or none was saved. Only the
        // tracks that decoded reach the scheduler, along with the resume flag chosen by the
        // caller.
        scheduler.restore(current, savedPosition, queued, playing, receiver.isQueueResumes());
        scheduler.persistToReceiver(); // Re-write what decoded, so a failed entry does not come back.

        if (failed > 0) {
            log.warn("Receiver at {} restored {} track(s) and dropped {} that would not decode. "
                    + "Persisted tracks are LavaPlayer's own encoding, so a source that has changed shape "
                    + "since they were saved renders them unreadable.", pos, restored, failed);
        } else if (restored > 0) {
            log.info("Receiver at {} restored {} track(s) from saved state.", pos, restored);
        }
    }

    /**
     * Ensures a session exists, then replaces an encoder whose loop has died. Returns whatever
     * getOrCreatePlayer returned, including null when sound is unavailable.
     */
    public AudioPlayer getPlayer(BlockPos pos, ServerLevel level) {
        IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);
        AudioPlayer player = getOrCreatePlayer(pos, level);
        AudioEncoder encoder = activeEncoders.get(key);
        if (encoder != null && !encoder.isAlive()) {
            // The dead encoder is stopped before its replacement starts, so two loops never run
            // for the same key.
            encoder.stop();

            AudioEncoder newEncoder = new AudioEncoder();
            TrackScheduler restarted = trackSchedulers.get(key);
            // The replacement takes its relay from the scheduler, not from activeRelays, so it
            // stays paired with the relay the scheduler already uses.
            VideoRelay restartedRelay = restarted == null ? null : restarted.videoRelay();
            newEncoder.setSurround(restartedRelay != null ? restartedRelay.surround() : null);
            newEncoder.setVideoRelay(restartedRelay);
            IAudioReceiver receiver = ReceiverDirectory.receiver(level, pos);
            // Reuse the receiver's existing audience when there is one.
            ReceiverAudience<ServerPlayer> audience = ReceiverAudiences.of(level, pos);
            if (audience == null) {
                audience = ReceiverAudiences.start(key, receiver, player);
            }
            // The receiver passed here is looked up fresh. It may be null, and startEncodingLoop
            // receives it as is.
            newEncoder.startEncodingLoop(player, level, pos, audience, receiver);
            activeEncoders.put(key, newEncoder);
            // Re-attach so the scheduler talks to the restarted encoder.
            if (restarted != null) {
                restarted.attach(newEncoder);
            }
        }
        return player;
    }

    /**
     * Returns the empty string whenever a track cannot be saved: a live input, an encoding too
     * long for TrackText.saved, or any exception. Restore paths treat an empty string as no saved
     * track.
     */
    public String encodeTrack(AudioTrack track) {
        // A live input cannot be re-opened, so it is saved as nothing.
        if (track instanceof LiveInputTrack) {
            return "";
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Uses lavaplayer's own track serialisation, then Base64, so decodeTrack can reverse
            // it through the same manager.
            playerManager.encodeTrack(new MessageOutput(baos), track);
            String encoded = Base64.getEncoder().encodeToString(baos.toByteArray());
            if (!TrackText.saved(encoded)) {
                log.warn("A track's saved form is over {} characters, so its receiver is saved without it",
                        TrackText.MAX_SAVED);
                return "";
            }
            return encoded;
        } catch (Exception e) {
            log.error("Failed to encode track for persistence", e);
            return "";
        }
    }

    /**
     * May be {@code null}. A persisted track that cannot be decoded is ordinarily a source that has
     * moved on since it was written, and callers must fail closed rather than restore a guess.
     */
    public AudioTrack decodeTrack(String base64) {
        try {
            // A malformed Base64 string throws IllegalArgumentException, which the catch below
            // turns into null like any other decode failure.
            byte[] data = Base64.getDecoder().decode(base64);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            return listened.adopt(playerManager.decodeTrack(new MessageInput(bais)).decodedTrack);
        } catch (Exception e) {
            log.error("Failed to decode a persisted track; dropping it from the restored queue", e);
            return null;
        }
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    public void removePlayer(BlockPos pos, ServerLevel level) {
        // Public entry point by position. Tear-down itself works on the key so that the sweep and
        // getOrCreatePlayer can call it directly.
        removePlayer(sessionKey(level, pos));
    }

    private void removePlayer(IdentityScopedKey<ServerLevel, BlockPos> key) {
        TrackScheduler scheduler = trackSchedulers.get(key);
        if (scheduler != null) {
            // Live inputs are ended first with RECEIVER_GONE, while the scheduler is still
            // registered.
            LiveInputSessions.endAllFor(scheduler, LiveEnd.RECEIVER_GONE);
            // Mark the scheduler as tearing down before the player is destroyed.
            scheduler.beginTeardown();
            // Removes the entry only if it still maps to this scheduler, so a newer scheduler
            // registered for the key in the meantime is kept.
            trackSchedulers.remove(key, scheduler);
        } else {
            trackSchedulers.remove(key);
        }
        ReceiverAudiences.stop(key);
        AudioPlayer player = activePlayers.remove(key);
        if (player != null) {
            player.destroy();
        }
        // Also drops the idle timestamp and the in-flight load count, so a later session at the
        // same key starts with neither.
        lastActiveMillis.remove(key);
        pendingLoads.forget(key);
        AudioEncoder encoder = activeEncoders.remove(key);
        if (encoder != null) {
            encoder.stop();
        }
        VideoRelay relay = activeRelays.remove(key);
        if (relay != null) {
            relay.stop();
        }
    }

    public void shutdown() {
        // Live sessions are forgotten first, then each session is removed. ConcurrentHashMap's
        // key-set iterator tolerates removal during the loop.
        LiveInputSessions.forgetAll();
        for (IdentityScopedKey<ServerLevel, BlockPos> key : activePlayers.keySet()) {
            removePlayer(key);
        }
        // Clearing afterwards also drops schedulers, encoders or relays that had no player entry
        // and so were never reached by the loop.
        activePlayers.clear();
        trackSchedulers.clear();
        activeEncoders.clear();
        activeRelays.clear();
        lastActiveMillis.clear();
        pendingLoads.clear();
        ReceiverAudiences.forgetAll();
    }

    /**
     * Whether an action acts on a track, and so should revive a reclaimed receiver first.
     *
     * <p>The exhaustive switch makes a new action a compile error here.
     */
    private static boolean needsLiveTrack(SpeakerControlC2SPacket.Action action) {
        return switch (action) {
            // Only these actions revive a reclaimed receiver before they run. Settings changes act
            // on the dormant session without bringing its track back.
            case PLAY_PAUSE, SKIP, SEEK, QUEUE, QUEUE_FOUND -> true;
            case STOP, REQUEST_SYNC, CLOSE_SYNC, SET_VOLUME, TOGGLE_LOOP, TOGGLE_SHUFFLE,
                 TOGGLE_LOCK, TOGGLE_PICTURE, TOGGLE_LEVELLING, CHOOSE_AUDIO, SET_CROSSOVER -> false;
        };
    }

    // ── Control ───────────────────────────────────────────────────────────────

    /**
     * Brings a reclaimed receiver's saved current track back, if it has one.
     *
     * <p>Returns whether the track was revived.
     */
    public boolean reviveIfNeeded(BlockPos pos, ServerLevel level) {
        // Revives only a scheduler that is registered, marked reclaimed, holds no playing track,
        // still owns the receiver and has a non-empty saved current track that decodes. Any failed
        // condition returns false and changes nothing.
        IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);
        TrackScheduler scheduler = trackSchedulers.get(key);
        if (scheduler == null || !scheduler.isReclaimed()) {
            return false;
        }
        if (scheduler.getPlayer().getPlayingTrack() != null) {
            return false;
        }
        IAudioReceiver receiver = currentReceiver(key, scheduler);
        if (receiver == null) {
            return false;
        }
        String currentData = receiver.getCurrentTrackData();
        if (currentData == null || currentData.isEmpty()) {
            log.warn("Receiver at {} is reclaimed but holds no snapshot to revive from.", pos);
            return false;
        }
        log.info("Receiver at {} was reclaimed while idle; reviving from saved state.", pos);
        AudioTrack track = decodeTrack(currentData);
        if (track == null) {
            log.warn("Receiver at {} could not decode its saved current track; it will not resume.", pos);
            return false;
        }
        // The pending seek is set before revive so the revived track starts from its saved
        // position. A position of zero needs no seek.
        if (receiver.getCurrentTrackPosition() > 0L) {
            scheduler.setPendingSeek(receiver.getCurrentTrackPosition());
        }
        // Only the current track comes back here; the saved queue is not re-read.
        scheduler.revive(track);
        log.info("Receiver at {} restored 1 track(s) from saved state.", pos);
        return true;
    }

    /** Resumes a player the server paused, as long as it is still this receiver's player. */
    void resumeAfterServerPause(BlockPos pos, ServerLevel level, AudioPlayer expected) {
        IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);
        // Compares by reference: if the session was replaced or removed since the pause, the stale
        // player is left alone.
        if (activePlayers.get(key) != expected) {
            return;
        }
        TrackScheduler scheduler = trackSchedulers.get(key);
        // Without an owned session the raw player is simply unpaused, since there is no scheduler
        // to resume through.
        if (scheduler == null || currentReceiver(key, scheduler) == null) {
            expected.setPaused(false);
            return;
        }
        // A revived track only needs unpausing. Otherwise the scheduler resumes its own state; the
        // false argument differs from the true passed on a player's PLAY_PAUSE.
        if (reviveIfNeeded(pos, level)) {
            expected.setPaused(false);
        } else {
            scheduler.resume(false);
        }
    }

    /** The one path that makes a track or player appear; control callers never branch on either. */
    private TrackScheduler session(BlockPos pos, ServerLevel level) {
        // getPlayer creates or repairs the session, then getScheduler returns null unless the
        // scheduler still owns the receiver at this position.
        getPlayer(pos, level);
        return getScheduler(pos, level);
    }

    public TrackScheduler wake(BlockPos pos, ServerLevel level) { return session(pos, level); }

    /**
     * A null player makes reference() build a server requester, with operator false for the
     * private-network rules.
     */
    void loadForServer(String url, AudioLoadResultHandler handler) { playerManager.loadItem(reference(url, null), handler); }
    AudioPlayer createPlayer() { return playerManager.createPlayer(); }

    // ── Queue operations ──────────────────────────────────────────────────────

    public void handleQueueOp(BlockPos pos, QueueOpC2SPacket.Action action, long entryId, int target,
                              ServerPlayer player) {
        ServerLevel level = Players.level(player);

        // Playing a queued track wakes the receiver: the entry is in its saved queue.
        // moveEntry/removeEntry are no wake reason — editing a dormant queue wakes nothing.
        if (action == QueueOpC2SPacket.Action.PLAY_NOW) {
            // PLAY_NOW revives first so the chosen entry has a live session to play from. Moves,
            // removals and clears work on the session as it is.
            reviveIfNeeded(pos, level);
        }
        TrackScheduler scheduler = session(pos, level);
        if (scheduler == null) {
            return;
        }

        switch (action) {
            case MOVE -> scheduler.moveEntry(entryId, target);
            // undoable returns a token for the removal, and offerUndo sends an undo offer only
            // when that token is not zero.
            case REMOVE -> offerUndo(level, pos, player,
                    scheduler.undoable(player.getUUID(), () -> scheduler.removeEntry(entryId)),
                    "chat.soundstage.queue.removed");
            case CLEAR -> offerUndo(level, pos, player,
                    scheduler.undoable(player.getUUID(), scheduler::clearQueue),
                    "chat.soundstage.queue.cleared");
            case UNDO -> {
                // For UNDO the entryId field carries the undo token. REFUSED and GONE share the
                // same late text, and only RESTORED is reported as INFO.
                var outcome = scheduler.undo(entryId, player.getUUID());
                String s = switch (outcome) {
                    case RESTORED -> "chat.soundstage.queue.put_back";
                    case REFUSED  -> "chat.soundstage.queue.undo_late";
                    case CHANGED  -> "chat.soundstage.queue.undo_changed";
                    case GONE     -> "chat.soundstage.queue.undo_late";
                };
                ReceiverNotices.toPlayer(level, pos, player, PlayerText.of(s),
                        outcome == QueueUndo.Outcome.RESTORED
                                ? ReceiverNoticeS2CPacket.Severity.INFO
                                : ReceiverNoticeS2CPacket.Severity.WARNING);
            }
            case PLAY_NOW -> {
                // Same decision as the add keys: jumping the queue is starting, not editing it.
                if (mayStartPlaying(scheduler, player)) {
                    scheduler.playNow(entryId, player.getUUID());
                }
            }
            default -> {}
        }
    }

    /** Offers an undo only when the operation handed back a token. */
    private static void offerUndo(ServerLevel level, BlockPos pos, ServerPlayer player, long token, String key) {
        // A token of zero means the operation had nothing to undo, so no offer is sent.
        if (token != 0L) {
            ReceiverNotices.offerUndo(level, pos, player, PlayerText.of(key), token);
        }
    }

    /**
     * Returns null both when no scheduler is registered and when the registered one no longer owns
     * the receiver at this position.
     */
    public TrackScheduler getScheduler(BlockPos pos, ServerLevel level) {
        IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);
        TrackScheduler scheduler = trackSchedulers.get(key);
        return scheduler != null && currentReceiver(key, scheduler) != null ? scheduler : null;
    }

    /** The scheduler's view of whether it is still this receiver's session, and of the server thread. */
    private TrackScheduler.Home home(ServerLevel level, BlockPos pos) {
        // Each check reads the maps at call time, so a scheduler that outlives its session learns
        // that it is no longer registered or current.
        return new TrackScheduler.Home() {
            @Override public boolean registered(TrackScheduler scheduler) {
                return isRegisteredSession(level, pos, scheduler);
            }
            @Override public boolean current(TrackScheduler scheduler) {
                return isCurrentSession(level, pos, scheduler);
            }
            // Hands the task to the server's executor, so scheduler work that touches the world
            // runs on the server thread.
            @Override public void onServerThread(Runnable task) { level.getServer().execute(task); }
        };
    }

    /** Whether {@code scheduler} is registered here and still owns the receiver at this position. */
    boolean isCurrentSession(ServerLevel level, BlockPos pos, TrackScheduler scheduler) {
        return currentReceiver(sessionKey(level, pos), scheduler) != null;
    }

    /**
     * Only checks the map entry by reference; unlike isCurrentSession it does not look at the
     * receiver in the world.
     */
    boolean isRegisteredSession(ServerLevel level, BlockPos pos, TrackScheduler scheduler) {
        return trackSchedulers.get(sessionKey(level, pos)) == scheduler;
    }

    private IAudioReceiver currentReceiver(IdentityScopedKey<ServerLevel, BlockPos> key, TrackScheduler scheduler) {
        // Both conditions matter: the scheduler must be the registered one, and the receiver now
        // at the position must be the one it owns.
        if (trackSchedulers.get(key) != scheduler) return null;
        IAudioReceiver receiver = ReceiverDirectory.receiver(key.scope(), key.local());
        return receiver != null && scheduler.ownsReceiver(receiver) ? receiver : null;
    }

    public void handleControl(
            BlockPos pos,
            SpeakerControlC2SPacket.Action action,
            String stringData,
            int intData,
            long longData,
            ServerPlayer player
    ) {
        ServerLevel level = Players.level(player);
        // A missing receiver ends the request before any permission check or session work.
        IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);
        IAudioReceiver receiver = ReceiverDirectory.receiver(level, pos);
        if (receiver == null) return;

        // One permission decision; the switch below acts only on what was allowed.
        Action asked = ControlLock.action(action);
        if (asked != null && !ReceiverActions.allow(level, pos, receiver, player, asked)) {
            return;
        }

        // Locking does not itself stop playback.
        if (action == SpeakerControlC2SPacket.Action.TOGGLE_LOCK) {
            receiver.setLocked(!receiver.isLocked());
            ReceiverViews.changed(level, pos);
            return;
        }
        if (action == SpeakerControlC2SPacket.Action.SET_CROSSOVER) {
            // A crossover value SpeakerCrossovers does not allow is silently ignored, but the
            // panels are still repainted.
            if (SpeakerCrossovers.allowed(intData)) receiver.setCrossoverHz(intData);
            ReceiverViews.changed(level, pos); // Repaints every open panel: the client cannot predict a refusal.
            return;
        }

        // Playing state is read before any revive or session creation, because reviving can make
        // the receiver look active and turn PLAY_PAUSE into a pause.
        TrackScheduler before = trackSchedulers.get(key);
        boolean wasPlaying = before != null && before.isActivelyPlaying();
        // Actions that need a track revive a reclaimed receiver first.
        boolean revived = needsLiveTrack(action) && reviveIfNeeded(pos, level);

        TrackScheduler scheduler = session(pos, level);
        AudioPlayer audioPlayer = scheduler == null ? null : scheduler.getPlayer();
        if (audioPlayer != null) {
            switch (action) {
                case PLAY_PAUSE -> {
                    // A playing receiver is paused; otherwise it starts, if the cap allows.
                    if (wasPlaying) {
                        audioPlayer.setPaused(true);
                    } else if (mayStartPlaying(scheduler, player)) {
                        scheduler.clearSuspension();
                        // A revived track is unpaused rather than resumed.
                        if (revived) scheduler.unpause(player.getUUID());
                        else scheduler.resume(true, player.getUUID());
                    }
                    // The receiver's saved flag follows the scheduler's actual state, not what was
                    // asked for.
                    receiver.setPlaying(scheduler.isActivelyPlaying());
                    scheduler.syncMetadata();
                }
                case SKIP -> {
                    // Skipping while not playing is starting, so the cap applies.
                    if (wasPlaying || mayStartPlaying(scheduler, player)) {
                        scheduler.clearSuspension();
                        scheduler.skipTrack(player.getUUID());
                        scheduler.persistNow();
                    }
                }
                case SEEK -> {
                    // Defensive clamp: a malformed packet must not seek to a negative position.
                    long position = scheduler.seek(Math.max(0L, longData));
                    // Stores the position the scheduler actually seeked to, which may differ from
                    // the position asked for.
                    receiver.setCurrentTrackPosition(position);
                }
                case QUEUE -> {
                    // intData low bits = placement (see {@link #PLACE_NEXT}/{@link #PLACE_NOW}).
                    int place = intData & PLACE_MASK;

                    // A station's key expands to its stream address.
                    String station = StationsLibrary.streamFor(stringData);
                    play(pos, station != null ? station : stringData, Players.level(player),
                            player, place == PLACE_NEXT || place == PLACE_NOW ? place : PLACE_END, longData);
                }
                case QUEUE_FOUND -> queueFound(pos, level, player, scheduler, stringData, longData);
                case STOP -> {
                    // Stopping clears the queue through undoable, so the player is offered an undo
                    // when a token comes back.
                    offerUndo(level, pos, player, scheduler.undoable(player.getUUID(),
                            scheduler::stop), "chat.soundstage.queue.stopped_cleared");
                    // Persist the cleared state right away.
                    scheduler.persistNow();
                    receiver.setPlaying(false);
                }
                case SET_VOLUME -> {
                    // Clamped to 0 to 200. Example: 150 stores 150 on the receiver but sets the
                    // player to 100; -5 stores 0.
                    int volume = Math.max(0, Math.min(200, intData));
                    audioPlayer.setVolume(Math.min(volume, 100));
                    receiver.setVolume(volume);
                    scheduler.syncMetadata();
                }
                case TOGGLE_LOOP -> {
                    // Cycles 0, 1, 2, then back to 0, and the receiver stores the same value.
                    int newLoopMode = (scheduler.getLoopMode() + 1) % 3;
                    scheduler.setLoopMode(newLoopMode);
                    receiver.setLoopMode(newLoopMode);
                    scheduler.syncMetadata();
                }
                case TOGGLE_SHUFFLE -> {
                    scheduler.setShuffle(!scheduler.isShuffle());
                    receiver.setShuffle(scheduler.isShuffle());
                    scheduler.syncMetadata();
                }
                case TOGGLE_PICTURE -> {
                    // The change is judged after the setter runs, so a setter that does not flip
                    // the value leads to a resync instead of a replay.
                    boolean pictureWas = receiver.isPictureEnabled();
                    receiver.setPictureEnabled(!pictureWas);
                    // Only a real change replays the track; otherwise just resync.
                    if (receiver.isPictureEnabled() != pictureWas) {
                        scheduler.replayForPicture();
                    } else {
                        scheduler.syncMetadata();
                    }
                }
                case TOGGLE_LEVELLING -> {
                    receiver.setLevelling(!receiver.isLevelling());
                    scheduler.syncMetadata();
                }
                case CHOOSE_AUDIO -> {
                    if (!scheduler.chooseAudio(stringData)) {
                        // Said, otherwise the picker's click is the one thing that never answers.
                        ReceiverNotices.toPlayer(level, pos, player,
                                PlayerText.of("chat.soundstage.audio_track.missing"),
                                ReceiverNoticeS2CPacket.Severity.REFUSED);
                    }
                }
                default -> {}
            }
        }
    }

    /**
     * The one way a share begins: every gate, then the handoff.
     *
     * @param title what the receiver line may call the source; never an address
     */
    public LiveStart startLive(ServerPlayer player, BlockPos pos, String title, LiveFeed feed) {
        // Gates run in order, each with its own refusal outcome: virtual position, control range,
        // missing receiver, permission, sound support, session, then playing cap.
        if (PortableAudio.isVirtualPos(pos)) {
            return LiveStart.refused(LiveStart.Outcome.NO_RECEIVER);
        }
        if (!IAudioReceiver.withinControlRange(player, pos)) {
            return LiveStart.refused(LiveStart.Outcome.OUT_OF_RANGE);
        }
        ServerLevel level = Players.level(player);
        IAudioReceiver receiver = ReceiverDirectory.receiver(level, pos);
        if (receiver == null) {
            return LiveStart.refused(LiveStart.Outcome.NO_RECEIVER);
        }
        if (!ReceiverActions.allow(level, pos, receiver, player, Action.SHARE)) {
            return LiveStart.refused(LiveStart.Outcome.LOCKED);
        }
        if (!SoundSupport.available()) {
            return LiveStart.refused(LiveStart.Outcome.UNAVAILABLE);
        }
        // Revived first so that a reclaimed receiver has a registered session to hand over to.
        reviveIfNeeded(pos, level);
        TrackScheduler scheduler = session(pos, level);
        if (scheduler == null) {
            return LiveStart.refused(LiveStart.Outcome.NO_RECEIVER);
        }
        if (!mayStartPlaying(scheduler, player)) {
            return LiveStart.refused(LiveStart.Outcome.BUSY);
        }
        // The session begins before takeOver. If the scheduler will not take the live track, the
        // session is ended at once and the share is reported as LOCKED.
        LiveInputSession session = LiveInputSessions.begin(player, level, pos, scheduler, feed);
        if (!scheduler.takeOver(new LiveInputTrack(session, title), Start.by(StartCause.SHARE, player.getUUID()))) {
            session.end(LiveEnd.STOPPED);
            return LiveStart.refused(LiveStart.Outcome.LOCKED);
        }
        scheduler.starter(player.getUUID());
        receiver.setPlaying(scheduler.isActivelyPlaying());
        log.info("Receiver at {} is playing audio shared by {}", pos, session.sharerName());
        return new LiveStart(LiveStart.Outcome.STARTED, session);
    }

    /** Sends a receiver-named line to the receiver's viewers, on the server thread. */
    public void notifyReceiver(BlockPos pos, ServerLevel level, TrackScheduler scheduler, PlayerText text,
                               ReceiverNoticeS2CPacket.Severity severity) {
        // Without an asking player the request id is zero.
        notifyReceiver(pos, level, scheduler, text, severity, null, 0L);
    }

    private void notifyReceiver(BlockPos pos, ServerLevel level, TrackScheduler scheduler, ServerPlayer asker,
                                long request, PlayerText text, ReceiverNoticeS2CPacket.Severity severity) {
        notifyReceiver(pos, level, scheduler, text, severity, asker, request);
    }

    private void notifyReceiver(BlockPos pos, ServerLevel level, TrackScheduler scheduler, PlayerText text,
                                ReceiverNoticeS2CPacket.Severity severity, ServerPlayer asker, long request) {
        // Deferred to the server thread. The session is re-checked there, so a notice queued by a
        // load that finishes after the receiver was replaced is dropped.
        level.getServer().execute(() -> {
            if (currentReceiver(sessionKey(level, pos), scheduler) == null) {
                return;
            }
            ReceiverNotices.toViewers(level, pos, scheduler.starter(), text, severity, asker, request);
        });
    }

    /** Runs {@code action} for every player within reach of the receiver, on the server thread. */
    public void broadcastToNearby(BlockPos pos, ServerLevel level, TrackScheduler scheduler,
                                  Consumer<ServerPlayer> action) {
        // Runs later on the server thread and does nothing if the scheduler has lost its receiver
        // by then.
        level.getServer().execute(() -> {
            IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);
            IAudioReceiver receiver = currentReceiver(key, scheduler);
            if (receiver == null) {
                return;
            }

            // 64 blocks from any of its audio members, or from the receiver when it has none.
            List<BlockPos> speakers = new ArrayList<>();
            for (MemberEntry member : receiver.members().members()) {
                if (member.audio()) {
                    // Member positions are stored as packed longs, so BlockPos.of unpacks them.
                    speakers.add(BlockPos.of(member.pos()));
                }
            }
            if (speakers.isEmpty()) {
                speakers.add(pos);
            }

            // A player near two speakers would be found twice; the set makes sure the action runs
            // once per player.
            Set<ServerPlayer> notified = new HashSet<>();
            for (BlockPos speakerPos : speakers) {
                AABB aabb = new AABB(speakerPos).inflate(64.0);
                for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, aabb)) {
                    if (notified.add(p)) {
                        action.accept(p);
                    }
                }
            }
        });
    }

    public void play(BlockPos pos, String url, ServerLevel level, ServerPlayer player) {
        play(pos, url, level, player, PLACE_END);
    }

    /** The address a typed entry names: a web link is parsed, and {@code null} if it does not parse. */
    static String read(String url) {
        // The link test uses the stripped text, but the parse uses the text as typed. Text that is
        // not a web link, such as a search or a station key, is returned unchanged.
        if (!Link.isWebLink(url.strip())) {
            return url;
        }
        Link link = Link.parse(url);
        return link == null ? null : link.address();
    }

    /** Why an entry may not load, or {@code null} when it may. */
    static PlayerText refusal(String url) {
        if (url == null) {
            // A null here is a web link that did not parse in read().
            return PlayerText.of("chat.soundstage.refused.host_form");
        }
        // The predicate lets the URL rules accept an identifier that some add-on resolves.
        if (!SoundstageConfig.isUrlAllowed(url, identifier -> Addons.resolverFor(identifier) != null)) {
            return PlayerText.of("chat.soundstage.refused.url");
        }
        return null;
    }

    /**
     * The request every load path builds: an add-on gets the requester; every other source goes
     * through the private-network rules.
     */
    private static AudioReference reference(String url, ServerPlayer player) {
        // Operator status is looked up only for a real player; a null player always counts as
        // non-operator.
        boolean operator = player != null && IAudioReceiver.operator(player);
        // Add-on references carry who asked, or a server requester for automatic loads. All other
        // sources pass through the private-network rules under the current setting.
        return Addons.resolverFor(url) != null
                ? new AddonReference(url, player == null ? Requester.server()
                        : new Requester(player.getUUID(), Players.name(player), operator, Players.language(player)))
                : PrivateNetworkAccess.reference(url, SoundstageConfig.allowPrivateNetworkHosts(), operator);
    }

    /**
     * Loads {@code typed} for the browser.
     *
     * <p>A refusal is returned and nothing is loaded; {@code null} means the load was started.
     */
    public PlayerText find(String typed, ServerPlayer player, AudioLoadResultHandler handler) {
        // Unlike play, this path does not check SoundSupport and takes no slot in the per-receiver
        // load limit.
        String url = read(typed);
        PlayerText refused = refusal(url);
        if (refused == null) {
            playerManager.loadItem(reference(url, player), handler);
        }
        return refused;
    }

    /**
     * Adopts what the player picked in the web panel's finder.
     *
     * <p>No {@code loadItem} here: the entry was resolved when the search ran. An identifier the
     * library never issued comes back {@code null} and nothing loads.
     */
    private void queueFound(BlockPos pos, ServerLevel level, ServerPlayer player,
                            TrackScheduler scheduler, String identifier, long request) {
        // Found entries are looked up by the asking player, dimension, packed position and
        // identifier, so one player cannot pick another's results or pick for another receiver.
        SearchLibrary.Kept kept = SearchLibrary.found(player.getUUID(),
                level.dimension(), pos.asLong(), identifier);
        if (kept == null) {
            ReceiverNotices.toPlayer(level, pos, player, request, PlayerText.of("chat.soundstage.queue.found_gone"),
                    ReceiverNoticeS2CPacket.Severity.REFUSED);
            return;
        }
        QueueAdmission admission = kept.admission(scheduler.queueSize(),
                SoundstageConfig.maxQueueSize(), SoundstageConfig.maxPlaylistTracks());
        if (admission.full()) {
            notifyReceiver(pos, level, scheduler, player, request,
                    PlayerText.of("chat.soundstage.queue.full", SoundstageConfig.maxQueueSize()),
                    ReceiverNoticeS2CPacket.Severity.REFUSED);
            return;
        }
        // Nothing fits but the queue is not counted as full, so nothing is queued and nothing is
        // said.
        if (admission.available() == 0) {
            return;
        }
        if (startsReceiver(scheduler, PLACE_END) && !mayStartPlaying(scheduler, player)) {
            return;
        }

        List<AudioTrack> clones = new ArrayList<>();
        for (AudioTrack track : kept.toQueue(admission)) {
            // Fresh clones are queued, so the tracks kept by the search library are never the
            // instances that play.
            clones.add(track.makeClone());
        }
        if (scheduler.queueAll(clones, player.getUUID()) == 0) {
            return;
        }
        scheduler.persistNow();

        if (admission.truncated()) {
            // Takes the text after the first colon. Without a colon, indexOf returns -1 and the
            // whole identifier is used; for example "a:b c" gives "b c".
            String words = identifier.substring(identifier.indexOf(':') + 1);
            notifyReceiver(pos, level, scheduler, player, request,
                    PlayerText.of("chat.soundstage.queue.truncated",
                            admission.accepted(), admission.available(), PlayerText.plain(words)),
                    ReceiverNoticeS2CPacket.Severity.WARNING);
        } else {
            ReceiverNotices.toPlayer(level, pos, player, request,
                    PlayerText.of("chat.soundstage.queue.added_many", admission.accepted()),
                    ReceiverNoticeS2CPacket.Severity.INFO);
        }
    }

    public void play(BlockPos pos, String typed, ServerLevel level, ServerPlayer player, int placement) {
        // A request id of zero means there is no asking request to answer.
        play(pos, typed, level, player, placement, 0L);
    }

    /**
     * Queues {@code typed}, read as an address first when it is a web link.
     *
     * <p>A link that does not parse is refused and nothing further reads it.
     */
    public void play(BlockPos pos, String typed, ServerLevel level, ServerPlayer player, int placement,
                     long request) {
        String url = read(typed);
        // With sound unavailable every load is refused, before read() has any effect.
        PlayerText refused = SoundSupport.available() ? refusal(url) : PlayerText.of("chat.soundstage.server_no_sound");
        if (refused != null) {
            // Automatic loads have no player, so their refusals are not reported to anyone.
            if (player != null) {
                ReceiverNotices.toPlayer(level, pos, player, request, refused, ReceiverNoticeS2CPacket.Severity.REFUSED);
            }
            return;
        }
        IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);
        TrackScheduler scheduler = session(pos, level);
        if (scheduler == null) return;
        // Server-automatic loaders have no player and therefore must not be refused by player authorization.
        if (player != null && startsReceiver(scheduler, placement) && !mayStartPlaying(scheduler, player)) {
            return;
        }

        // Player loads take a slot in the per-receiver limit; null means the limit is reached.
        Runnable settle = player == null ? () -> {} : pendingLoads.tryAcquire(key);
        if (player != null) {
            scheduler.starter(player.getUUID());
        }
        if (settle == null) {
            ReceiverNotices.toPlayer(level, pos, player, request, PlayerText.of("chat.soundstage.still_loading"),
                    ReceiverNoticeS2CPacket.Severity.REFUSED);
            return;
        }
        // A manual load lifts a suspension; an automatic one does not.
        if (scheduler.isLoadingSuspendedForUrl(url)) {
            // For a suspended URL an automatic load gives its slot back and stops, while a
            // player's load clears the suspension and goes on.
            if (player == null) { settle.run(); return; }
            scheduler.clearSuspension();
        }

        // If startLoad throws before the handler is registered, the slot is released here so it is
        // not held forever.
        try {
            startLoad(key, pos, url, level, player, scheduler, settle, placement, request);
        } catch (RuntimeException e) {
            settle.run();
            throw e;
        }
    }

    private void startLoad(IdentityScopedKey<ServerLevel, BlockPos> key, BlockPos pos, String url, ServerLevel level, ServerPlayer player, TrackScheduler scheduler, Runnable settle, int placement, long request) {
        // Read once, so a failure is judged under the setting the load started with.
        boolean allowPrivate = SoundstageConfig.allowPrivateNetworkHosts();
        playerManager.loadItem(reference(url, player), new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                // Each callback frees its load slot first, on the loader's thread, and only then
                // hops to the server thread to change state.
                settle.run();
                level.getServer().execute(() -> {
                    // The load may finish after the session was removed or replaced; in that case
                    // the result is dropped.
                    if (currentReceiver(key, scheduler) == null) {
                        return;
                    }
                    Landing landing = Landing.of(track, placement);
                    // Refuse with a reason rather than grow the queue past its limit.
                    if (!landing.admitted(scheduler.queueSize(), SoundstageConfig.maxQueueSize())) {
                        notifyReceiver(
                                pos,
                                level,
                                scheduler,
                                player,
                                request,
                                PlayerText
                                        .of("chat.soundstage.queue.full", SoundstageConfig.maxQueueSize()),
                                ReceiverNoticeS2CPacket.Severity.REFUSED);
                        return;
                    }
                    // A first track that will actually play is subject to the cap.
                    if (player != null && startsReceiver(scheduler, landing.placement()) && !mayStartPlaying(scheduler, player)) {
                        return;
                    }
                    scheduler.onLoadSucceeded(url);
                    boolean queued = false;
                    UUID by = player == null ? null : player.getUUID();
                    // A take-over plays the track at once and sends no queued notice; only tracks
                    // placed in the queue are announced.
                    if (landing.takesOver()) {
                        scheduler.takeOver(track, Start.by(StartCause.PLAYER, by));
                    } else if (placement == PLACE_END) {
                        queued = scheduler.queue(track, by);
                    } else {
                        queued = scheduler.queueNext(track, placement == PLACE_NOW, by);
                    }
                    scheduler.persistNow();
                    if (queued && player != null) {
                        ReceiverNotices.toPlayer(
                                level,
                                pos,
                                player,
                                request,
                                PlayerText.of(
                                        placement == PLACE_NEXT
                                                ? "chat.soundstage.queue.added_next"
                                                : "chat.soundstage.queue.added",
                                        PlayerText.plain(TrackText.title(track.getInfo()))),
                                ReceiverNoticeS2CPacket.Severity.INFO);
                    }
                });
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                settle.run();
                level.getServer().execute(() -> {
                    if (currentReceiver(key, scheduler) == null) {
                        return;
                    }
                    // An empty playlist is dropped without a notice.
                    if (playlist.getTracks().isEmpty()) return;
                    AudioTrack selected = playlist.getSelectedTrack();
                    // A search result with no selection plays its first hit, so a search never
                    // queues the whole result list.
                    if (selected == null && playlist.isSearchResult()) {
                        selected = playlist.getTracks().get(0);
                    }
                    if (PlaylistPolicy.decide(url, playlist.isSearchResult(), selected != null)
                            == PlaylistPolicy.Decision.SELECTED_ONLY && selected != null) {
                        // Handing off to trackLoaded applies the single-track rules: landing, cap
                        // and notice.
                        trackLoaded(selected);
                        return;
                    }
                    QueueAdmission admission = QueueAdmission.of(scheduler.queueSize(),
                            SoundstageConfig.maxQueueSize(), SoundstageConfig.maxPlaylistTracks(),
                            playlist.getTracks().size());
                    // The order comes from the policy with the selected track's index, or -1 when
                    // none is selected. Only its first admission.accepted() entries are used
                    // below.
                    int[] order = PlaylistPolicy.order(admission.available(),
                            playlist.getTracks().indexOf(selected));

                    if (admission.full()) {
                        notifyReceiver(pos, level, scheduler, player, request,
                                PlayerText.of("chat.soundstage.queue.full", SoundstageConfig.maxQueueSize()),
                                ReceiverNoticeS2CPacket.Severity.REFUSED);
                        return;
                    }
                    if (player != null && startsReceiver(scheduler, PLACE_END)
                            && !mayStartPlaying(scheduler, player)) {
                        return;
                    }
                    scheduler.onLoadSucceeded(url);
                    UUID by = player == null ? null : player.getUUID();
                    List<AudioTrack> chosen = new ArrayList<>(admission.accepted());
                    for (int i = 0; i < admission.accepted(); i++) {
                        chosen.add(playlist.getTracks().get(order[i]));
                    }
                    // Nothing was queued: nothing to persist or announce.
                    if (!chosen.isEmpty() && scheduler.queueAll(chosen, by) == 0) return;
                    scheduler.persistNow();
                    // A truncation is announced to the receiver's viewers. A full add is told only
                    // to the player who asked.
                    if (admission.truncated()) {
                        notifyReceiver(pos, level, scheduler, player, request,
                                PlayerText.of("chat.soundstage.queue.truncated",
                                        admission.accepted(), admission.available(), PlayerText.plain(playlist.getName())),
                                ReceiverNoticeS2CPacket.Severity.WARNING);
                    } else if (player != null && admission.accepted() > 0) {
                        ReceiverNotices.toPlayer(level, pos, player, request,
                                PlayerText.of("chat.soundstage.queue.added_many", admission.accepted()),
                                ReceiverNoticeS2CPacket.Severity.INFO);
                    }
                });
            }

            @Override
            public void noMatches() {
                settle.run();
                level.getServer().execute(() -> {
                    if (currentReceiver(key, scheduler) == null) {
                        return;
                    }
                    // URLs are stripped from the log line, while the player-facing message is
                    // built from the URL.
                    log.warn("Receiver at {} found no source that could load {}", pos, LogText.withoutUrls(url));
                    notifyReceiver(pos, level, scheduler, player, request,
                            LoadFailureMessage.noMatches(url, SoundstageConfig.enableHttp()),
                            ReceiverNoticeS2CPacket.Severity.REFUSED);
                });
            }

            @Override
            public void loadFailed(FriendlyException exception) {
                settle.run();
                level.getServer().execute(() -> {
                    if (currentReceiver(key, scheduler) == null) {
                        return;
                    }
                    log.warn("Receiver at {} failed to load {}", pos, LogText.withoutUrls(url), exception);
                    // Uses the private-network setting read when the load started, not the current
                    // one.
                    String refused = PrivateNetworkAccess.messageFor(exception, allowPrivate);
                    String source = SourceKey.forUrl(url);
                    // Sent to the receiver's viewers, the same path noMatches uses.
                    notifyReceiver(pos, level, scheduler, player, request,
                            refused != null ? PlayerText.of(refused) : LoadFailureMessage.forPlayer(source, exception.getMessage()),
                            ReceiverNoticeS2CPacket.Severity.REFUSED);
                    // A private-network refusal is not passed to onLoadFailed, so it never counts
                    // as a failure of the source.
                    if (refused != null) return;
                    scheduler.onLoadFailed(url, exception);
                    // The sign-in flow starts only for a host player in this level, when the
                    // failure looks like an authorisation failure and the YouTube source has no
                    // access token.
                    if (player != null && Players.level(player) == level && Players.isHost(player)
                            && LoadFailureMessage.looksLikeAuthFailure(source, exception.getMessage())
                            && getYoutubeSource() != null && !getYoutubeSource().getOauth2Handler().hasAccessToken()) {
                        SoundstageCommand.triggerOAuthFlow(player.createCommandSourceStack());
                    }
                });
            }
        });
    }

    // ── Utils ─────────────────────────────────────────────────────────────────

    public List<AudioEncoder> encoders() { return List.copyOf(activeEncoders.values()); }

    /** The listeners of the receiver at {@code pos} in {@code dimension}, or none when it has no encoder. */
    public List<UUID> listeners(ResourceKey<Level> dimension, BlockPos pos, long nowNanos) {
        // Scans the map instead of building a key, because callers give a dimension rather than a
        // ServerLevel. The first match wins.
        for (Map.Entry<IdentityScopedKey<ServerLevel, BlockPos>, AudioEncoder> entry : activeEncoders.entrySet()) {
            IdentityScopedKey<ServerLevel, BlockPos> key = entry.getKey();
            if (key.local().equals(pos) && key.scope().dimension().equals(dimension)) {
                return entry.getValue().listeners(nowNanos);
            }
        }
        return List.of();
    }

    // ── Playback cap ──────────────────────────────────────────────────────────

    /** Receivers whose scheduler is actively playing. */
    public int playingReceiverCount() {
        int playing = 0;
        // Counts every registered scheduler, whether or not it still owns its receiver.
        for (TrackScheduler scheduler : trackSchedulers.values()) {
            if (scheduler.isActivelyPlaying()) playing++;
        }
        return playing;
    }

    /** Whether another receiver may take audio without exceeding the cap (0 disables it). */
    private boolean underCap() {
        int cap = SoundstageConfig.maxPlayingReceivers();
        // Example: with a cap of 4 and 4 receivers playing, this is false; with a cap of 0, it is
        // always true.
        return cap <= 0 || playingReceiverCount() < cap;
    }

    /**
     * Whether {@code player}'s action may start a receiver that is not playing; a refusal is told
     * to the player.
     */
    public boolean mayStartPlaying(TrackScheduler scheduler, ServerPlayer player) {
        // A receiver already playing is never refused, because the action does not add to the
        // count.
        if (scheduler.isActivelyPlaying() || underCap()) return true;
        scheduler.refuse(player, PlayerText.of("chat.soundstage.too_many_playing",
                SoundstageConfig.maxPlayingReceivers()));
        return false;
    }

    /** Whether a load would start audio: the receiver is not playing and nothing is loaded, or it plays now. */
    private static boolean startsReceiver(TrackScheduler scheduler, int placement) {
        // Example: a paused receiver with a loaded track starts only for PLACE_NOW; a receiver
        // with no track starts for any placement.
        return !scheduler.isActivelyPlaying()
                && (scheduler.getPlayer().getPlayingTrack() == null || placement == PLACE_NOW);
    }

    private void cleanupIdlePlayers() {
        // A throwable escaping this task cancels every later run on the scheduler: the sweep would end
        // without an exception in the console, and nothing would ever be reclaimed again.
        try {
            sweepIdlePlayers();
        } catch (Throwable t) {
            log.error("Idle sweep failed; it will run again at its next interval", t);
        }
    }

    private void sweepIdlePlayers() {
        long now = System.currentTimeMillis();
        // Iterates a copy of the keys, because removal may happen while the sweep runs.
        for (IdentityScopedKey<ServerLevel, BlockPos> key : new ArrayList<>(activePlayers.keySet())) {
            AudioPlayer player = activePlayers.get(key);
            if (player == null) continue;
            // ACTIVE refreshes the timestamp. Any decision other than ACTIVE or WAITING is
            // re-checked on the server thread before anything is removed.
            IdleReclaim.Decision decision = idleDecision(key, player, now);
            if (decision == IdleReclaim.Decision.ACTIVE) {
                lastActiveMillis.put(key, now);
            } else if (decision != IdleReclaim.Decision.WAITING) {
                ServerLevel level = key.scope();
                if (level.getServer() != null) {
                    level.getServer().execute(() -> reclaimIfStillIdle(key, player));
                } else {
                    // Without a server there is no thread to hop to, so the check runs on the
                    // sweep thread.
                    reclaimIfStillIdle(key, player);
                }
            }
            // WAITING leaves the last-active time as it was.
        }
    }

    private void reclaimIfStillIdle(IdentityScopedKey<ServerLevel, BlockPos> key, AudioPlayer expectedPlayer) {
        // The session may have been replaced since the sweep saw it; a different player means
        // there is nothing to reclaim.
        if (activePlayers.get(key) != expectedPlayer) return;
        long now = System.currentTimeMillis();
        // Decided again because the receiver may have been played or viewed between the sweep and
        // this task. Only RECLAIM removes the session.
        IdleReclaim.Decision current = idleDecision(key, expectedPlayer, now);
        if (current == IdleReclaim.Decision.ACTIVE) {
            lastActiveMillis.put(key, now);
        } else if (current == IdleReclaim.Decision.RECLAIM) {
            removePlayer(key);
        }
    }

    private IdleReclaim.Decision idleDecision(IdentityScopedKey<ServerLevel, BlockPos> key,
                                              AudioPlayer player, long now) {
        // Sessions with no recorded activity count from their first idle check instead of being reaped on it.
        long since = lastActiveMillis.computeIfAbsent(key, ignored -> now);
        AudioEncoder encoder = activeEncoders.get(key);
        // A pause set by the server does not count as paused here, so a server-paused player is
        // judged like one that is not paused.
        boolean paused = player.isPaused() && (encoder == null || !encoder.pausedForServer());
        // IdleReclaim weighs whether a track is loaded, whether the player is paused, whether the
        // receiver is being viewed, and the time since last activity.
        return IdleReclaim.decide(player.getPlayingTrack() != null, paused,
                ReceiverViews.isViewed(key.scope(), key.local()), since, now);
    }

    public YoutubeAudioSourceManager getYoutubeSource() {
        return sources.youtubeSource();
    }

    /** Rebuilds the YouTube source from the current settings. */
    void refreshYoutube() {
        // Rebuilds the source inside the existing registry result, so getYoutubeSource returns the
        // rebuilt source.
        AudioSourceRegistry.refreshYoutube(sources, SoundstageConfig.settings(), YoutubeVideoSourceManager::new);
    }

    public static AudioManager get() {
        return INSTANCE;
    }

    /**
     * The same manager used for loading, encoding and decoding in this class.
     */
    public AudioPlayerManager playerManager() {
        return playerManager;
    }
}
