/*
 * Holds a session per tracked receiver, keyed by level and position, created by start and removed
 * by stop. tick runs every server tick. It publishes the reach cap, flips each session's active
 * flag from whether its player has a track, clears audiences when a track ends, and rechecks
 * audiences on their staggered schedule. Every fourth server tick, or at once when a session just
 * started, admit runs. It lets each player's Admission choose among in-range sessions in its own
 * level, then gives every active session the players that chose it.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.audio.link.MemberSource;
import com.callaza.soundstage.audio.link.ReceiverMembers;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.IdentityScopedKey;
import com.callaza.soundstage.core.acoustics.ReachLimit;
import com.callaza.soundstage.core.acoustics.VoiceRules;
import com.callaza.soundstage.core.acoustics.data.AcousticsData;
import com.callaza.soundstage.core.link.Admission;
import com.callaza.soundstage.core.link.MemberTable;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;

import dev.calbevel.armalib.platform.Players;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The audiences of every receiver with a track, and the pass that maintains them. Each player is admitted to the sessions it
 * hears by its voice rules.
 */
public final class ReceiverAudiences {

    /** The platform's reads of a player, with the eye height for y. The test tells whether the player is gone. */
    private static final ReceiverAudience.Places<ServerPlayer> PLAYERS = new ReceiverAudience.Places<>() {

        @Override
        public double x(ServerPlayer player) {
            return player.getX();
        }

        @Override
        public double y(ServerPlayer player) {
            // Height is taken at the eyes rather than the feet, so distances are measured from
            // where the player hears.
            return player.getEyeY();
        }

        @Override
        public double z(ServerPlayer player) {
            return player.getZ();
        }

        @Override
        public boolean test(ServerPlayer player) {
            // Removed or disconnected players count as gone, which lets the holds prune them.
            return player.isRemoved() || player.hasDisconnected();
        }
    };

    /** An empty member source for a session without a receiver. */
    private static final MemberSource NONE = () -> MemberTable.Snapshot.EMPTY;

    private static final class Session {

        final ServerLevel level;
        final BlockPos pos;
        @Nullable
        final IAudioReceiver receiver;
        final AudioPlayer player;
        final ReceiverAudience<ServerPlayer> audience;
        /**
         * Whether the player had a track on the previous tick. tick uses it to detect starts and
         * ends, and admit skips sessions where it is false.
         */
        boolean active;

        Session(ServerLevel level, BlockPos pos, @Nullable IAudioReceiver receiver, AudioPlayer player) {
            this.level = level;
            this.pos = pos;
            this.receiver = receiver;
            this.player = player;
            // Without a receiver the session reads NONE, whose snapshot is always empty, so its
            // audience has no speakers or screens.
            audience = new ReceiverAudience<>(receiver == null ? NONE : receiver.members(), PLAYERS);
        }
    }

    /**
     * A concurrent map lets tick iterate the values while start and stop add or remove sessions,
     * without a ConcurrentModificationException.
     */
    private static final Map<IdentityScopedKey<ServerLevel, BlockPos>, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Weak keys let a player's reusable Admission be dropped once nothing else references that
     * player.
     */
    private static final Map<ServerPlayer, Admission<Session>> ADMISSIONS = new WeakHashMap<>();

    /** The reach cap the pass runs with, what a session's audience is checked against. */
    private static volatile int limit = 1000;

    private ReceiverAudiences() {}

    /**
     * Begins tracking a receiver's audience.
     *
     * @param key
     *     The receiver's level and position.
     * @param receiver
     *     The receiver, or null.
     * @param player
     *     The audio player feeding it.
     * @return Its audience.
     */
    static ReceiverAudience<ServerPlayer> start(IdentityScopedKey<ServerLevel, BlockPos> key, @Nullable IAudioReceiver receiver, AudioPlayer player) {
        Session session = new Session(key.scope(), key.local(), receiver, player);
        // A second start for the same key replaces the earlier session and its audience.
        SESSIONS.put(key, session);
        return session.audience;
    }

    /** Stops tracking a receiver's audience. */
    static void stop(IdentityScopedKey<ServerLevel, BlockPos> key) {
        SESSIONS.remove(key);
    }

    /** Drops every audience and admission. */
    public static void forgetAll() {
        SESSIONS.clear();
        ADMISSIONS.clear();
    }

    /**
     * The reach cap the pass runs with now.
     *
     * @return The reach cap in blocks.
     */
    public static int limit() {
        return limit;
    }

    /**
     * The audience of one receiver, null when it is not tracked.
     *
     * @param level
     *     The level it is in.
     * @param pos
     *     Its position.
     * @return The audience.
     */
    public static @Nullable ReceiverAudience<ServerPlayer> of(ServerLevel level, BlockPos pos) {
        Session session = SESSIONS.get(IdentityScopedKey.of(level, pos));
        return session == null ? null : session.audience;
    }

    /**
     * Who hears what a receiver plays.
     *
     * @param level
     *     The level the receiver is in.
     * @param pos
     *     The receiver.
     * @return Those who hear what it plays, empty when it is not tracked.
     */
    public static Set<ServerPlayer> hearers(ServerLevel level, BlockPos pos) {
        ReceiverAudience<ServerPlayer> audience = of(level, pos);
        return audience == null ? Set.of() : audience.hearers();
    }

    /**
     * Maintains every receiver's audience and admits its listeners. Each receiver is checked against only its own dimension's
     * players.
     *
     * @param server
     *     The running server.
     */
    public static void tick(MinecraftServer server) {
        // The cap is re-read from config each tick and published through the volatile field for
        // limit().
        int now = ReachLimit.of(SoundstageConfig.reachCap());
        limit = now;

        boolean started = false;

        for (Session session : SESSIONS.values()) {
            boolean hasTrack = session.player.getPlayingTrack() != null;
            boolean playing = hasTrack && !session.player.isPaused();

            boolean was = session.active;
            session.active = hasTrack;
            // Set when any session gained a track this tick, which forces an admission pass below.
            started |= hasTrack && !was;

            if (!hasTrack) {
                // The audience is cleared only on the tick the track ends, not on every idle tick.
                if (was)
                    session.audience.clear();

                continue;
            }

            long tick = session.level.getGameTime();

            // Passing true means a paused session with a track still rechecks. A session without a
            // receiver uses volume 50 and crossover 80.
            if (ReceiverAudience.due(true, was, tick, session.pos.asLong()))
                session.audience.recheck(tick, session.level.players(), session.receiver == null ? 50 : session.receiver.getVolume(), now, WorldNight.of(session.level), session.receiver == null ? 80 : session.receiver.getCrossoverHz());

            // Member checks run only while actually playing, and only for block-entity receivers.
            if (playing && session.receiver instanceof ReceiverBlockEntity block && ReceiverMembers.due(session.level, session.pos))
                block.checkMembers(session.level);
        }

        // Uses the server's own tick count, so admission stays on a global four-tick beat apart
        // from starts.
        if (started || server.getTickCount() % ReceiverAudience.RECHECK_TICKS == 0)
            admit(server);
    }

    /** Rolls every player's admission against the sessions it is inside, and records who won a voice in each. */
    private static void admit(MinecraftServer server) {
        VoiceRules rules = AcousticsData.defaults().voices();

        Map<Session, Set<ServerPlayer>> taken = new HashMap<>();

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Admission<Session> admission = ADMISSIONS.computeIfAbsent(player, p -> new Admission<>(rules));
            // The per-player Admission is reused and emptied before each pass, so offers from the
            // last pass do not carry over.
            admission.clear();

            ServerLevel level = Players.level(player);

            for (Session session : SESSIONS.values()) {
                // Levels are compared by identity, so a player is only offered sessions in the
                // level they stand in.
                if (!session.active || session.level != level)
                    continue;

                double heard = session.audience.heardDb(player);

                // NaN marks a player beyond reach, so such a session is never offered.
                if (!Double.isNaN(heard))
                    admission.offer(session, heard, session.audience.voices());
            }

            for (Session session : admission.decide())
                taken.computeIfAbsent(session, s -> new HashSet<>()).add(player);
        }

        for (Session session : SESSIONS.values()) {
            if (!session.active)
                continue;

            // A session no player won still gets an empty set, so its hearers are pruned.
            session.audience.admit(taken.getOrDefault(session, Set.of()), session.level.getGameTime());
        }
    }
}
