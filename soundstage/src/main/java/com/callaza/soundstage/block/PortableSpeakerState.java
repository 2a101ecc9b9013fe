/*
 * Immutable snapshot of a portable box's playback settings and media, serialised by a codec so it
 * can travel on the item between placements. capture reads a ReceiverState into a snapshot and
 * trims the queue; applyTo writes a snapshot back; fresh builds the empty default. A null track or
 * language is stored as an empty string, so those fields always hold a value.
 */
package com.callaza.soundstage.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * The transportable music state of a portable mini Party Box: everything about what is playing
 * that travels with the physical device.
 */
public record PortableSpeakerState(
        String currentTrackData,
        long currentTrackPosition,
        List<String> queueData,
        boolean queueResumes,
        int volume,
        int loopMode,
        boolean shuffle,
        boolean levelling,
        boolean locked,
        Optional<UUID> owner,
        String audioLanguage
) {

    /**
     * Every field is optional on decode and falls back to the same defaults fresh() uses. An empty
     * map yields volume 50, loop mode 0, no media and no owner. An empty owner is left out when
     * encoding.
     */
    public static final Codec<PortableSpeakerState> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.STRING.optionalFieldOf("current_track", "").forGetter(PortableSpeakerState::currentTrackData),
            Codec.LONG.optionalFieldOf("track_position", 0L).forGetter(PortableSpeakerState::currentTrackPosition),
            Codec.STRING.listOf().optionalFieldOf("queue", List.of()).forGetter(PortableSpeakerState::queueData),
            Codec.BOOL.optionalFieldOf("queue_resumes", false).forGetter(PortableSpeakerState::queueResumes),
            Codec.INT.optionalFieldOf("volume", 50).forGetter(PortableSpeakerState::volume),
            Codec.INT.optionalFieldOf("loop_mode", 0).forGetter(PortableSpeakerState::loopMode),
            Codec.BOOL.optionalFieldOf("shuffle", false).forGetter(PortableSpeakerState::shuffle),
            Codec.BOOL.optionalFieldOf("levelling", false).forGetter(PortableSpeakerState::levelling),
            Codec.BOOL.optionalFieldOf("locked", false).forGetter(PortableSpeakerState::locked),
            UUIDUtil.CODEC.optionalFieldOf("owner").forGetter(PortableSpeakerState::owner),
            Codec.STRING.optionalFieldOf("audio_language", "").forGetter(PortableSpeakerState::audioLanguage)
    ).apply(inst, PortableSpeakerState::new));

    /**
     * A null owner becomes an empty Optional, so this snapshot has no owner to restore.
     */
    public static PortableSpeakerState fresh(UUID owner) {
        return new PortableSpeakerState("", 0L, List.of(), false, 50, 0, false, false, false,
                Optional.ofNullable(owner), "");
    }

    public boolean hasMedia() {
        // True if there is a current track or at least one queued entry. A saved position or
        // settings alone do not count.
        return !this.currentTrackData.isEmpty() || !this.queueData.isEmpty();
    }

    /** Restore this state into a receiver — the inverse of {@link #capture}. */
    public void applyTo(ReceiverState receiver) {
        receiver.setCurrentTrackData(this.currentTrackData);
        // Negative positions are clamped to zero on restore, as they are on capture.
        receiver.setCurrentTrackPosition(Math.max(0L, this.currentTrackPosition));
        receiver.setQueueData(this.queueData);
        receiver.setQueueResumes(this.queueResumes);
        receiver.setVolume(this.volume);
        receiver.setLoopMode(this.loopMode);
        receiver.setShuffle(this.shuffle);
        receiver.setLevelling(this.levelling);
        receiver.setLocked(this.locked);
        // An absent owner leaves the receiver's existing owner untouched rather than clearing it.
        this.owner.ifPresent(receiver::setOwnerUUID);
        // An empty string maps back to null, undoing the null-to-empty mapping in capture.
        receiver.setAudioLanguage(this.audioLanguage.isEmpty() ? null : this.audioLanguage);
    }

    /** Capture the receiver's state, keeping at most {@code maxQueue} queue entries. */
    public static PortableSpeakerState capture(ReceiverState receiver, int maxQueue) {
        List<String> queue = receiver.queueData();
        // A queue of 5 with maxQueue 3 keeps the first 3. A negative maxQueue, such as -1, keeps
        // none: any queue size is greater, so subList(0, 0) is taken, which is empty.
        List<String> kept = queue.size() > maxQueue ? queue.subList(0, Math.max(0, maxQueue)) : queue;
        String language = receiver.audioLanguage();
        // List.copyOf detaches the snapshot from the receiver's list. This matters because subList
        // is only a view onto that list.
        return new PortableSpeakerState(
                receiver.currentTrackData() == null ? "" : receiver.currentTrackData(),
                Math.max(0L, receiver.currentTrackPosition()),
                List.copyOf(kept),
                receiver.queueResumes(),
                receiver.volume(),
                receiver.loopMode(),
                receiver.shuffle(),
                receiver.levelling(),
                receiver.locked(),
                Optional.ofNullable(receiver.ownerUUID()),
                language == null ? "" : language);
    }
}
