/*
 * Per-receiver state advanced by repeated step calls. Each step builds a ListenS2CPacket from the
 * stream key, the member snapshot revision and the receiver's volume, levelling and crossover,
 * then works out the current hearers. Players told last time who no longer hear get a "none"
 * packet. A packet equal to the last one and less than a second old goes only to newcomers;
 * otherwise it goes to every hearer and the timer restarts. last, lastSentNanos and told carry
 * over between steps.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.core.link.MemberTable;
import com.callaza.soundstage.network.ListenS2CPacket;
import com.callaza.soundstage.network.NetworkHandler;

import dev.calbevel.armalib.platform.network.Network;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Tells the hearers of one receiver what they listen to: the stream key, the
 * member revision, the volume, levelling and crossover. Players that stop
 * hearing are told there is nothing; an unchanged packet is resent to
 * everyone at most once a second, but new hearers are told at once.
 */
final class ListenerAnnouncer {

    static final long STEP_NANOS = 100_000_000L;

    /** How long an unchanged packet is held before it is sent to every hearer again. */
    private static final long REPEAT_NANOS = 1_000_000_000L;

    /** The last packet sent to every hearer, and when. */
    @Nullable
    private ListenS2CPacket last;

    private long lastSentNanos;

    /** The players last told. */
    private Set<ServerPlayer> told = Set.of();

    Set<ServerPlayer> told() {
        return told;
    }

    /**
     * One step: {@code key} is the receiver's current stream key, null while
     * it streams nothing.
     */
    void step(ServerLevel level, BlockPos pos, ReceiverAudience<ServerPlayer> audience,
              @Nullable IAudioReceiver receiver, @Nullable String key, SpeakerSettingsTold settings,
              long nowNanos) {
        if (key == null) {
            // last is cleared, so the first step after the stream resumes sends to every hearer.
            if (!told.isEmpty()) tell(told, ListenS2CPacket.none(pos));
            told = Set.of();
            last = null;
            return;
        }
        MemberTable.Snapshot members = audience.source().snapshot();
        // Without a receiver, fixed defaults stand in for volume and crossover and levelling is
        // off.
        int volume = receiver != null ? receiver.getVolume() : 50;
        var packet = new ListenS2CPacket(pos, key, members.revision(), volume,
                receiver != null && receiver.isLevelling(),
                receiver != null ? receiver.getCrossoverHz() : 80);
        var hearers = NetworkHandler.hearers(level, pos, audience, members, volume, settings);
        // Players that no longer hear are told there is nothing.
        var gone = new HashSet<>(told);
        gone.removeAll(hearers);
        if (!gone.isEmpty()) tell(gone, ListenS2CPacket.none(pos));
        // Worked example: a packet sent at 0 s and unchanged at 0.4 s goes only to newcomers. At
        // 1.0 s it goes to everyone and lastSentNanos moves to 1.0 s.
        if (packet.equals(last) && nowNanos - lastSentNanos < REPEAT_NANOS) {
            // Unchanged: only the new hearers are told.
            var newcomers = new HashSet<>(hearers);
            newcomers.removeAll(told);
            tell(newcomers, packet);
            // told is updated here, but lastSentNanos is not, so the one-second resend is still
            // measured from the last full send.
            told = hearers;
            return;
        }
        tell(hearers, packet);
        last = packet;
        lastSentNanos = nowNanos;
        told = hearers;
    }

    private static void tell(Set<ServerPlayer> players, ListenS2CPacket packet) {
        for (var player : players) {
            // Disconnected players are skipped but stay in told until the next step's hearer set
            // drops them.
            if (!player.hasDisconnected()) Network.sendToPlayer(player, packet);
        }
    }
}
