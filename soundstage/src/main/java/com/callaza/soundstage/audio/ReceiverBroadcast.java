/*
 * Plays one link on many receivers at once. begin checks the link and loads it off the server
 * thread; play then runs back on the server thread, builds the shared source, moves the lifecycle
 * to ON and joins every selected receiver as a Member. A ListenedTrack is cloned for each
 * receiver. Any other track is played once by a shared AudioPlayer, which the pump thread reads
 * every 20 ms, encodes to Opus and copies into each member's bounded queue for that member's live
 * track to drain. The source ending, the last member leaving, end or a pump failure all lead to
 * finish, which tunes every member back out.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.addon.ReceiverHooks;
import com.callaza.soundstage.api.LiveEnd;
import com.callaza.soundstage.api.LiveFeed;
import com.callaza.soundstage.api.receiver.Broadcast;
import com.callaza.soundstage.api.receiver.Receiver;
import com.callaza.soundstage.api.receiver.StartCause;
import com.callaza.soundstage.audio.video.PictureFanOut;
import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.core.TrackText;
import com.callaza.soundstage.core.listen.ListenedTrack;
import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.event.AudioEventAdapter;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackEndReason;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioFrame;

import dev.calbevel.armalib.audio.opus.OpusCodec;
import dev.calbevel.armalib.core.thread.DaemonThreads;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One shared link playing across many receivers. */
final class ReceiverBroadcast implements Broadcast {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");
    private static final AtomicLong IDS = new AtomicLong();
    /**
     * The pump's pace: its deadline moves forward by 20 ms each turn, so it reads 50 frames a
     * second.
     */
    private static final long FRAME_NANOS = 20_000_000L;

    /** The most frames one listener may owe before it loses the oldest. */
    private static final int MAX_BEHIND = 10;

    /**
     * Unique for each broadcast in this run; it names the pump thread and forms each live leg's
     * identifier.
     */
    private final long id = IDS.incrementAndGet();
    /** Everything the broadcast is going to, as the add-on named it. */
    private final ReceiverSelection selection;
    private final String link;
    /**
     * Holds the state that state() reports (STARTING, ON, ENDED), the members looked up by handle,
     * and the stage that started() returns.
     */
    private final BroadcastLife<ReceiverHandle, Member> life = new BroadcastLife<>(ReceiverHooks::later);

    // ── The shared source — null when the listeners already own the track. ──

    private AudioTrack loaded;
    /**
     * True when the loaded track is a ListenedTrack; then each member plays its own clone, and
     * source, pictures and the pump are never created.
     */
    private boolean listened;
    /**
     * The shared player, created in play only for a track that is not listened; the pump reads it
     * and finish destroys it.
     */
    private AudioPlayer source;
    /**
     * Set only when the shared track can carry pictures; while it is null the pump never checks
     * for retakes.
     */
    private PictureFanOut pictures;
    /**
     * Consulted by the pump each turn, with retake as the action to run when the picture needs the
     * source restarted.
     */
    private final RetakeQuestions retakes = new RetakeQuestions();

    ReceiverBroadcast(ReceiverSelection selection, String link) {
        this.selection = selection;
        this.link = link;
    }

    /** Load the link once and hand it out, as if every listener pressed its button. */
    void begin() {
        // Each early exit goes through finish with its reason, which also takes the broadcast off
        // ReceiverBroadcasts' active list.
        if (!SoundSupport.available()) {
            finish("This server can't play sound on its system");
            return;
        }
        String url = AudioManager.read(link);
        if (url == null || link.isEmpty() || AudioManager.refusal(url) != null) {
            finish("That link is not allowed on this server");
            return;
        }
        MinecraftServer server = ReceiverDirectory.server();
        // Loading is asynchronous, and every handler below hands its outcome to the server thread
        // with execute, so play and finish always run there.
        AudioManager.get().loadForServer(url, new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                server.execute(() -> play(track));
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                // The playlist's selected track wins, then its first track; an empty playlist with
                // nothing selected gives null and ends the broadcast.
                AudioTrack chosen = playlist.getSelectedTrack() != null ? playlist.getSelectedTrack()
                        : playlist.getTracks().isEmpty() ? null : playlist.getTracks().get(0);
                server.execute(() -> {
                    if (chosen == null) {
                        finish("Nothing to play was found at that link");
                    } else {
                        play(chosen);
                    }
                });
            }

            @Override
            public void noMatches() {
                server.execute(() -> finish("Nothing to play was found at that link"));
            }

            @Override
            public void loadFailed(FriendlyException exception) {
                LOGGER.warn("A broadcast's link could not be loaded: {}", exception.getMessage());
                server.execute(() -> finish("The link could not be played"));
            }
        });
    }

    // ── Going on. ───────────────────────────────────────────────────────────

    private void play(AudioTrack track) {
        // A broadcast that was ended while its link was still loading stays ended, and the late
        // track is dropped.
        if (life.state() != State.STARTING) {
            return;
        }
        loaded = track;
        listened = track instanceof ListenedTrack;
        if (!listened) {
            source = AudioManager.get().createPlayer();
            source.addListener(new SourceEnds());
            // Pictures are wired only for the shared source. The fan-out asks the player whether
            // it is paused, and sets a new picture target on whatever track is playing at that
            // moment, so it follows a track that retake swaps in.
            if (track instanceof VideoCapableTrack video) {
                pictures = new PictureFanOut(
                    source::isPaused, target -> {
                        AudioTrack current = source.getPlayingTrack();
                        if (current instanceof VideoCapableTrack playing) {
                            playing.setPictureTarget(target);
                        }
                    });
                video.setVideoSink(pictures);
            }
        }

        // The lifecycle must be ON before the joins below, because join does nothing in any other
        // state.
        life.on();
        for (Receiver receiver : selection.receivers()) {
            join((ReceiverHandle) receiver);
        }
        // Receivers with no scheduler, or whose scheduler refused the tune-in, were skipped, so an
        // empty member list means nobody plays it.
        if (life.members().isEmpty()) {
            finish("No receiver could play it");
            return;
        }

        LOGGER.info("A broadcast of {} began on {} receiver(s)", TrackText.title(track.getInfo()), life.members().size());
        if (listened) {
            // Each tune-in above plays its own clone of the track; there is no shared source to pump.
            life.heard(this);
            return;
        }
        // The pump starts only after the track does, and runs as a daemon until the state leaves
        // ON.
        source.startTrack(track, false);
        DaemonThreads.create("Soundstage-Broadcast-" + id, this::pump).start();
    }

    // ── The receivers. ──────────────────────────────────────────────────────

    @Override
    public String link() {
        return link;
    }

    @Override
    public State state() {
        return life.state();
    }

    @Override
    public CompletionStage<Broadcast> started() {
        return life.started();
    }

    /** The receivers still on us, asked live rather than remembered. */
    @Override
    public List<Receiver> receivers() {
        // Throws IllegalStateException when called off the server thread or with no server
        // running.
        ReceiverDirectory.onServerThread();
        List<Receiver> out = new ArrayList<>();
        for (Member member : life.members()) {
            // A member counts only while it is loaded and its queue still plays the exact track
            // the broadcast gave it; a member whose queue moved on is left out without being
            // removed.
            if (member.receiver.loaded() && playsOurs(member)) {
                out.add(member.receiver);
            }
        }
        return out;
    }

    @Override
    public void end() {
        ReceiverDirectory.onServerThread();
        finish(null);
    }

    /** Whether a receiver that has just loaded belongs in this broadcast. */
    boolean wants(ReceiverHandle receiver) {
        // Both the lifecycle and the add-on's selection must accept the receiver;
        // ReceiverBroadcasts asks this newest broadcast first when a receiver loads.
        return life.wants(receiver) && selection.matches(receiver);
    }

    /** Whether the receiver is a loaded member that is still playing this broadcast. */
    boolean tunes(ReceiverHandle receiver) {
        // The same test receivers() applies, for a single handle; ReceiverBroadcasts.tunedTo
        // relies on it.
        Member member = life.member(receiver);
        return member != null && member.receiver.loaded() && playsOurs(member);
    }

    /** Whether the queue is actually playing ours, not something it chose for itself. */
    private boolean playsOurs(Member member) {
        TrackScheduler scheduler =
            AudioManager.get().getScheduler(member.receiver.pos(), member.receiver.level());
        // The comparison is by identity, so an equal but different track, such as another clone,
        // does not count.
        return scheduler != null
            && member.track != null
            && scheduler.getPlayer().getPlayingTrack() == member.track;
    }

    /**
     * Attaches one receiver: it wakes the receiver's scheduler, builds the track that receiver
     * will play and tunes it in. The wasPlaying flag is read before the tune-in and is what leave
     * later hands back to tuneOut. Called from play for the selection and from
     * ReceiverBroadcasts.loaded for receivers that load later.
     */
    void join(ReceiverHandle receiver) {
        if (life.state() != State.ON) {
            return;
        }
        TrackScheduler scheduler = AudioManager.get().wake(receiver.pos(), receiver.level());
        // With no scheduler at that position the receiver is skipped and never becomes a member.
        if (scheduler == null) {
            return;
        }
        Member member = new Member(receiver, scheduler.isActivelyPlaying());

        AudioTrack track;
        if (listened) {
            // A listened track is cloned, so each receiver plays its own copy.
            track = loaded.makeClone();
        } else {
            AudioTrackInfo info = loaded.getInfo();
            // The member is passed to the session as its last argument; as a LiveFeed it supplies
            // the packets the pump queued for it.
            member.session = new LiveInputSession(
                null, TrackText.title(info), receiver.level(), receiver.pos(), scheduler, member);
            // The leg describes an endless stream: its length is Long.MAX_VALUE, the stream flag
            // is set, its identifier is unique to this broadcast and the link is its URI.
            AudioTrackInfo leg = new AudioTrackInfo(
                TrackText.title(info), TrackText.artist(info), Long.MAX_VALUE,
                "soundstage-broadcast:" + id, true, link);
            if (pictures != null) {
                member.picture = pictures.member();
            }
            // A member with a picture slot gets the picture-capable track; without one it gets the
            // plain live track.
            track = member.picture != null
                ? new BroadcastPictureTrack(leg, member.session, member.picture)
                : new LiveInputTrack(leg, member.session);
        }
        member.track = track;

        // The end callback is moved onto the server thread before left runs, which keeps the
        // member bookkeeping there.
        if (!scheduler.tuneIn(track, new Start(StartCause.BROADCAST, null, null),
                reason -> onServer(() -> left(member, reason)))) {
            // A refused tune-in frees the picture slot taken above and records nothing.
            if (member.picture != null) {
                member.picture.leave();
            }
            return;
        }
        // Only a successful tune-in is recorded; the block's playing flag is then refreshed from
        // the scheduler.
        life.joined(receiver, member);
        IAudioReceiver block = receiver.block();
        if (block != null) {
            block.setPlaying(scheduler.isActivelyPlaying());
        }
    }

    /**
     * Reached through the tune-in's end callback. When the last counted member leaves, the
     * broadcast ends with no failure.
     */
    private void left(Member member, LiveEnd reason) {
        // Only a member the broadcast still counts is closed.
        if (!life.left(member.receiver, member, reason)) {
            return;
        }
        member.close(reason);
        if (life.deserted()) {
            finish(null);
        }
    }

    /**
     * Runs on the server thread, posted by SourceEnds.
     */
    private void sourceEnded(AudioTrack track) {
        if (life.state() == State.ENDED) {
            return;
        }
        // A different track already playing means the ended one was replaced, not the broadcast over.
        AudioTrack playing = source.getPlayingTrack();
        if (playing != null && playing != track) {
            return;
        }
        // The failure text, or null, comes from the lifecycle.
        finish(life.sourceEnded());
    }

    // ── The pump — one thread, read once, for everyone. ─────────────────────

    private void pump() {
        // Runs on its own thread; the encoder lives for the whole loop and is closed when the loop
        // ends or fails.
        try (OpusCodec.Encoder encoder = new OpusCodec.Encoder()) {
            long next = System.nanoTime();
            // The state is read again each turn, so once it is no longer ON the loop stops after
            // the current turn.
            while (life.state() == State.ON) {
                AudioFrame frame = source.provide();
                // A null frame or a null packet queues nothing, but the turn still waits out its
                // 20 ms.
                if (frame != null) {
                    byte[] packet = encoder.encodeBigEndian(frame.getData());
                    long stamp = frame.getTimecode();
                    if (packet != null) {
                        // The same packet array is queued for every member rather than copied for
                        // each.
                        for (Member member : life.members()) {
                            member.offer(packet, stamp);
                        }
                        life.heard(this);
                    }
                }
                if (pictures != null) {
                    retakes.look(source.getPlayingTrack(), ReceiverDirectory.server(), this::retake);
                }

                // Deadlines move forward from the last deadline, not from now, so a turn that runs
                // a little late is made up by skipping the next wait. Example: a 300 ms stall
                // leaves next 280 ms in the past, beyond the -200 ms limit, so next is reset to
                // now instead of about 14 frames being read back to back.
                next += FRAME_NANOS;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    LockSupport.parkNanos(wait);
                } else if (wait < -200_000_000L) {
                    next = System.nanoTime();
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure while reading or encoding ends the broadcast on the server
            // thread, with the lifecycle's source-ended reason.
            LOGGER.warn("A broadcast stopped: {}", e.toString());
            onServer(() -> finish(life.sourceEnded()));
        }
    }

    /**
     * Restarts the shared source for its picture, by seeking in place or by playing
     * a fresh copy from the same position.
     */
    private void retake(
        AudioTrack track,
        boolean surround,
        VideoCapableTrack.PictureRetake picture
    ) {
        // Acts only while ON and only on the track that is still playing, so a request made for a
        // track already replaced is dropped.
        if (life.state() != State.ON || source == null || source.getPlayingTrack() != track) {
            return;
        }
        // Setting the position to where it already is restarts the playing copy in place.
        if (picture == VideoCapableTrack.PictureRetake.SEEK && track.isSeekable()) {
            LOGGER.info("A broadcast starts its copy again for its picture");
            track.setPosition(track.getPosition());
            return;
        }
        // NONE asks for nothing; any other value, including SEEK on a track that can't seek, falls
        // through to a fresh clone.
        if (picture == VideoCapableTrack.PictureRetake.NONE) {
            return;
        }
        LOGGER.info("A broadcast plays its link again from where it is, for its picture");
        // Only a seekable track carries its position over to the clone.
        AudioTrack again = track.makeClone();
        if (track.isSeekable()) {
            again.setPosition(track.getPosition());
        }
        // The old track lets go of the sink before the new one takes it.
        ((VideoCapableTrack) track).setVideoSink(null);
        ((VideoCapableTrack) again).setPictureTarget(pictures.target());
        ((VideoCapableTrack) again).setVideoSink(pictures);
        // Replacing the track fires REPLACED, which SourceEnds ignores, so the swap does not end
        // the broadcast.
        source.startTrack(again, false);
    }

    // ── Going off. ──────────────────────────────────────────────────────────

    /** Ends the broadcast, with the reason it failed or null. */
    void finish(@Nullable String failure) {
        // When life.end gives back no list, nothing more is torn down here; otherwise the list
        // holds the members to release.
        List<Member> out = life.end(failure);
        if (out == null) {
            return;
        }
        ReceiverBroadcasts.ended(this);
        // The picture sink is detached before the player is destroyed.
        if (source != null && source.getPlayingTrack() instanceof VideoCapableTrack video) {
            video.setVideoSink(null);
        }
        if (source != null) {
            source.destroy();
        }
        // Members are tuned out only after the source is gone.
        for (Member member : out) {
            leave(member);
        }
        if (failure == null) {
            LOGGER.info("A broadcast ended");
        } else {
            LOGGER.info("A broadcast ended: {}", failure);
        }
    }

    /**
     * Gives the receiver's queue back what it had: tuneOut gets the broadcast's track to remove
     * and whether the queue was playing before the join. Receivers that are no longer loaded, or
     * have no scheduler, are skipped. The new state is saved at once.
     */
    private void leave(Member member) {
        if (!member.receiver.loaded()) {
            return;
        }
        TrackScheduler scheduler =
            AudioManager.get().getScheduler(member.receiver.pos(), member.receiver.level());
        if (scheduler == null) {
            return;
        }
        scheduler.tuneOut(member.track, member.wasPlaying);
        IAudioReceiver block = member.receiver.block();
        if (block != null) {
            block.setPlaying(scheduler.isActivelyPlaying());
        }
        scheduler.persistNow();
    }

    /**
     * Drops the task when no server is running, such as after shutdown.
     */
    private static void onServer(Runnable task) {
        MinecraftServer server = ReceiverDirectory.server();
        if (server != null) {
            server.execute(task);
        }
    }

    // ── One listener's share of it. ─────────────────────────────────────────

    /** An encoded frame and the source timecode of the audio it carries. */
    private record Stamped(byte[] packet, long sourceMillis) {
    }

    /** One receiver's place in the broadcast, with its own queue of frames. */
    private final class Member implements LiveFeed, StampedFeed {

        /**
         * The handle the member was joined under; the lifecycle finds members by it.
         */
        final ReceiverHandle receiver;
        /**
         * Whether the queue was actively playing before the tune-in; leave passes it to tuneOut.
         */
        final boolean wasPlaying;
        /**
         * Holds at most MAX_BEHIND frames. It is guarded by the member's lock, because the pump
         * thread fills it while the LiveFeed methods drain it.
         */
        final ArrayDeque<Stamped> packets = new ArrayDeque<>();
        /**
         * Set in join. session and picture stay null for listened tracks, and picture also stays
         * null when there is no fan-out.
         */
        AudioTrack track;
        LiveInputSession session;
        PictureFanOut.Member picture;

        Member(ReceiverHandle receiver, boolean wasPlaying) {
            this.receiver = receiver;
            this.wasPlaying = wasPlaying;
        }

        /**
         * Drops the oldest frame when the queue is full. With MAX_BEHIND at 10, an eleventh frame
         * leaves frames 2 to 11 queued, about 200 ms of audio at 20 ms each.
         */
        synchronized void offer(byte[] packet, long sourceMillis) {
            if (packets.size() >= MAX_BEHIND) {
                packets.pollFirst();
            }
            packets.addLast(new Stamped(packet, sourceMillis));
        }

        @Override
        public synchronized byte[] poll() {
            // Null when the pump has not queued anything yet.
            Stamped next = packets.pollFirst();
            return next == null ? null : next.packet();
        }

        /** Also tells the picture when this frame's audio is heard. */
        @Override
        public synchronized byte[] poll(long playedAtMillis) {
            Stamped next = packets.pollFirst();
            if (next == null) {
                return null;
            }
            // Pairs the time this frame is played with its source timecode, so the picture can
            // follow the audio.
            if (picture != null) {
                picture.heard(playedAtMillis, next.sourceMillis());
            }
            return next.packet();
        }

        @Override
        public synchronized void rejoin() {
            // Drops every queued frame, so a member coming back starts from the newest audio.
            packets.clear();
        }

        /**
         * Ends the live session with the reason and frees the picture slot; left is its only
         * caller.
         */
        void close(LiveEnd reason) {
            if (session != null) {
                session.end(reason);
            }
            if (picture != null) {
                picture.leave();
            }
        }
    }

    /**
     * Passes the shared player's end events to the server thread.
     */
    private final class SourceEnds extends AudioEventAdapter {

        @Override
        public void onTrackEnd(AudioPlayer player, AudioTrack track, AudioTrackEndReason endReason) {
            // REPLACED is skipped because retake swaps tracks on purpose.
            if (endReason != AudioTrackEndReason.REPLACED) {
                onServer(() -> sourceEnded(track));
            }
        }

        @Override
        public void onTrackStuck(AudioPlayer player, AudioTrack track, long thresholdMs) {
            // A stuck track is handled the same way as the source ending.
            onServer(() -> sourceEnded(track));
        }
    }
}
