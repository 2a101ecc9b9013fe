/*
 * Keeps the latest warning or refusal for each receiver and expires it after eight seconds. It
 * also forwards play/pause, vote buttons and settings requests for a receiver. play sends a
 * PLAY_PAUSE control packet and drops the notice, while press and openSettings pass straight to
 * StationVotes. Notices are stored when the notice packet arrives and read back by position with
 * the caller's nanoTime.
 */
package com.callaza.soundstage.hive365.client;

import com.callaza.soundstage.client.armaweave.PageGame;
import com.callaza.soundstage.core.hive365.StationVote;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import org.jetbrains.annotations.Nullable;

/** Player actions for a station receiver. Voting itself lives in {@link StationVotes}; this class
 *  plays/pauses and keeps the receivers' notices. */
public final class StationButtons {
    /**
     * Eight seconds in nanoseconds, compared against System.nanoTime stamps.
     */
    private static final long NOTICE_NANOS = 8_000_000_000L;
    /** Latest non-info notice of each receiver, by position. */
    private static final java.util.Map<net.minecraft.core.BlockPos, Notice> NOTICES = new java.util.HashMap<>();

    public record Notice(String text, boolean refused, long at) {}

    private StationButtons() {}

    /** Toggles play/pause and drops the receiver's notice. */
    public static void play(net.minecraft.core.BlockPos receiverPos) {
        NOTICES.remove(receiverPos);
        PageGame.GAME.send(new SpeakerControlC2SPacket(
                receiverPos, SpeakerControlC2SPacket.Action.PLAY_PAUSE, "", 0));
    }

    /** Keeps the receiver's notice unless it is only informational. */
    public static void notice(com.callaza.soundstage.network.ReceiverNoticeS2CPacket packet) {
        if (packet.severity() == com.callaza.soundstage.network.ReceiverNoticeS2CPacket.Severity.INFO) {
            return;
        }
        // The text is decoded and flattened to a plain string when stored. refused is true only
        // for REFUSED severity, and at stamps the arrival with System.nanoTime, so expiry counts
        // from arrival.
        NOTICES.put(packet.receiverPos(), new Notice(
                com.callaza.soundstage.util.PlayerMessage.decoded(packet.text()).getString(),
                packet.severity() == com.callaza.soundstage.network.ReceiverNoticeS2CPacket.Severity.REFUSED,
                System.nanoTime()));
    }

    public static void clear() {
        NOTICES.clear(); // world switch: stale receivers must not serve notices to the next world
    }

    @Nullable
    public static Notice notice(net.minecraft.core.BlockPos receiverPos, long nowNanos) {
        Notice n = NOTICES.get(receiverPos);
        // nowNanos must come from System.nanoTime like at. Example: a notice stored at 0 is still
        // returned at exactly 8,000,000,000 and removed just after.
        if (n != null && nowNanos - n.at() > NOTICE_NANOS) {
            // Expired notices leave the map.
            NOTICES.remove(receiverPos);
            return null;
        }
        return n;
    }

    public static void press(net.minecraft.core.BlockPos receiverPos, String which) {
        StationVotes.press(receiverPos, StationVote.named(which));
    }

    /** Opens the station settings for the receiver. */
    public static void openSettings(net.minecraft.core.BlockPos receiverPos) {
        StationVotes.settings(receiverPos, null);
    }

}
