/*
 * Defines a receiver's playback settings on top of a ReceiverState that the implementation
 * supplies, plus its lock, ownership and control-range rules. Every setter writes to that state
 * and then calls receiverChanged. Track, queue and owner setters always notify with false. Setting
 * setters notify with true only when the state reports a change. Control and lock-toggle questions
 * are delegated to LinkLock and LockRule, with operator status taken from the player.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.audio.ControlRange;
import com.callaza.soundstage.audio.PortableAudio;
import com.callaza.soundstage.audio.link.MemberSource;
import com.callaza.soundstage.core.LockRule;
import com.callaza.soundstage.core.video.SubtitleChoice;

import dev.calbevel.armalib.platform.Operators;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface IAudioReceiver {

    /**
     * The volume limits and default; the state setter, not this interface, decides how they are
     * applied.
     */
    int MIN_VOLUME = 0;
    int MAX_VOLUME = 200;
    int LAVAPLAYER_MAX_VOLUME = 100;
    int DEFAULT_VOLUME = 50;

    /**
     * A virtual position is reachable only while the player holds that item; a real block uses the
     * distance rule in ControlRange.
     */
    static boolean withinControlRange(ServerPlayer player, BlockPos pos) {
        if (PortableAudio.isVirtualPos(pos)) {
            return PortableAudio.heldBy(player, pos);
        }
        return ControlRange.allows(player, pos);
    }

    /** The playback fields live in {@link ReceiverState}. */
    ReceiverState receiverState();

    /**
     * Called after the receiver's state changed: {@code true} for settings changes, {@code false}
     * for track, queue and owner data.
     */
    void receiverChanged(boolean realtime);

    default String getCurrentTrackData() {
        return receiverState().currentTrackData();
    }

    /**
     * Notifies unconditionally with false, even if the track data is unchanged.
     */
    default void setCurrentTrackData(String trackData) {
        receiverState().setCurrentTrackData(trackData);
        receiverChanged(false);
    }

    default long getCurrentTrackPosition() {
        return receiverState().currentTrackPosition();
    }

    default void setCurrentTrackPosition(long position) {
        receiverState().setCurrentTrackPosition(position);
        receiverChanged(false);
    }

    default boolean isQueueResumes() {
        return receiverState().queueResumes();
    }

    default void setQueueResumes(boolean enabled) {
        // Like the other queue setters this one calls receiverChanged unconditionally with false.
        receiverState().setQueueResumes(enabled);
        receiverChanged(false);
    }

    default List<String> getQueueData() {
        return receiverState().queueData();
    }

    default void setQueueData(List<String> queueData) {
        receiverState().setQueueData(queueData);
        receiverChanged(false);
    }

    boolean isPlaying();

    void setPlaying(boolean playing);

    default int getVolume() {
        return receiverState().volume();
    }

    default void setVolume(int volume) {
        // The state setter returns whether anything changed, so setting the current volume again
        // sends no realtime notice.
        if (receiverState().setVolume(volume)) {
            receiverChanged(true);
        }
    }

    default int getLoopMode() {
        return receiverState().loopMode();
    }

    default void setLoopMode(int loopMode) {
        if (receiverState().setLoopMode(loopMode)) {
            receiverChanged(true);
        }
    }

    default boolean isShuffle() {
        return receiverState().shuffle();
    }

    default void setShuffle(boolean shuffle) {
        if (receiverState().setShuffle(shuffle)) {
            receiverChanged(true);
        }
    }

    List<BlockPos> getSpeakers();

    /** The members linked to this receiver. */
    MemberSource members();

    default boolean isLocked() {
        return receiverState().locked();
    }

    default void setLocked(boolean locked) {
        if (receiverState().setLocked(locked)) {
            receiverChanged(true);
        }
    }

    /** Whether this receiver's screens show pictures; always, unless overridden. */
    default boolean isPictureEnabled() {
        // The setter below does nothing by default, so a receiver that never overrides both always
        // reports pictures on.
        return true;
    }

    default void setPictureEnabled(boolean enabled) {}

    /** The crossover frequency in Hz; 80 unless overridden. */
    default int getCrossoverHz() {
        return 80;
    }

    /**
     * A no-op by default, so getCrossoverHz keeps answering 80.
     */
    default void setCrossoverHz(int crossoverHz) {}

    default boolean isLevelling() {
        return receiverState().levelling();
    }

    default void setLevelling(boolean levelling) {
        if (receiverState().setLevelling(levelling)) {
            receiverChanged(true);
        }
    }

    /** The audio choices remembered for this receiver. */
    default SubtitleChoice.Memory audioChoices() {
        return receiverState().audioChoices();
    }

    default @Nullable String audioLanguage() {
        return receiverState().audioLanguage();
    }

    default void setAudioLanguage(@Nullable String language) {
        if (receiverState().setAudioLanguage(language)) {
            receiverChanged(true);
        }
    }

    /*
     * Ownership: the receiver's owner, or null.
     */

    default @Nullable UUID getOwnerUUID() {
        return receiverState().ownerUUID();
    }

    default void setOwnerUUID(@Nullable UUID ownerUUID) {
        // Unconditional, like the track and queue setters, and notifies with false.
        receiverState().setOwnerUUID(ownerUUID);
        receiverChanged(false);
    }

    /*
     * Whether a player may control this receiver, as LinkLock decides from its lock and owner.
     */

    default boolean mayControl(@Nullable UUID player, boolean operator) {
        // Builds a fresh LinkLock from the current lock flag and owner, so the answer always
        // reflects the latest state.
        return LinkLock.of(this).allows(player, operator);
    }

    default boolean mayControl(Player player) {
        return mayControl(player.getUUID(), operator(player));
    }

    static boolean operator(Player player) {
        return Operators.isOperator(player);
    }

    /** May this player toggle the lock at all, as {@link LockRule} decides. */
    default boolean mayToggleLock(@Nullable UUID player, boolean operator) {
        // Only the owner enters this rule, not the locked flag.
        return LockRule.mayToggle(getOwnerUUID(), player, operator);
    }

    default boolean mayToggleLock(Player player) {
        return mayToggleLock(player.getUUID(), operator(player));
    }
}
