/*
 * Drives how a playing speaker makes nearby mobs dance, on both server and client ticks. On the
 * server, serverTick reads the receiver's scheduler, syncs the playing flag to the block entity,
 * and then periodically fires the jukebox game event and flips allays. On the client, clientTick
 * reads that synced flag and flips nearby living entities. Both share the speaker's
 * danceAnnouncing flag, so that one stop message follows the end of playback. Both size their
 * search box with danceRange, which rebuilds the speaker's audible reach from the receiver's
 * master gain and the speaker's own trim.
 */
package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.ReceiverAudience;
import com.callaza.soundstage.audio.ReceiverAudiences;
import com.callaza.soundstage.audio.TrackScheduler;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.core.PlayedLevel;
import com.callaza.soundstage.core.acoustics.ReachLimit;
import com.callaza.soundstage.core.acoustics.data.AcousticsData;
import com.callaza.soundstage.core.acoustics.model.Ambient;
import com.callaza.soundstage.core.acoustics.model.Volume;
import com.callaza.soundstage.util.WorldAccess;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;

/** Tells nearby mobs that a speaker is playing, out to the speaker's own reach. */
public final class SpeakerDance {


    private static final int EVENT_INTERVAL_TICKS = 20;
    private static final double JUKEBOX_EVENT_RADIUS = 10.0;
    private static final double PARROT_RADIUS = 3.46;
    /** The widest the announcement reaches. */
    private static final double MAX_DANCE_RANGE = 32.0;

    private SpeakerDance() {
    }

    /**
     * Reports whether the last announcement said "playing", so a stopped speaker can send exactly
     * one stop before going quiet.
     */
    private static boolean wasAnnouncing(SpeakerBlockEntity speaker) {
        return speaker.danceAnnouncing;
    }

    /** Syncs the playing state and, once a second, sends the jukebox game event and sets nearby allays dancing or stopping. */
    static void serverTick(ServerLevel level, BlockPos pos, SpeakerBlockEntity speaker) {
        // The playing state is synced every tick; only the announcement below is throttled.
        boolean playing = isProducingAudio(level, speaker);

        speaker.setPlayingSynced(playing);
        // Adding the packed position staggers speakers across the 20-tick cycle so they don't all
        // scan on the same tick; floorMod keeps negative sums in 0 to 19, e.g. floorMod(-3, 20) is
        // 17.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), EVENT_INTERVAL_TICKS) != 0) {
            return;
        }
        if (!playing && !wasAnnouncing(speaker)) {
            return; // nothing to turn off
        }
        // Recording the state here means that after playback ends this tick sends one stop, and
        // the next cycle returns early at the check above.
        speaker.danceAnnouncing = playing;

        BlockState state = level.getBlockState(pos);
        level.gameEvent(
                playing ? GameEvent.JUKEBOX_PLAY : GameEvent.JUKEBOX_STOP_PLAY,
                pos,
                GameEvent.Context.of(state)
        );
        // The box is never smaller than the jukebox event radius, so a quiet or muted speaker
        // still reaches allays in that range.
        double radius = Math.max(danceRange(level, speaker), JUKEBOX_EVENT_RADIUS);
        for (Allay allay : level.getEntitiesOfClass(Allay.class, new AABB(pos).inflate(radius))) {
            allay.setJukeboxPlaying(pos, playing);
        }
    }

    /** Once a second, tells nearby living entities (such as parrots) whether a record is playing. */
    static void clientTick(Level level, BlockPos pos, SpeakerBlockEntity speaker) {
        boolean playing = speaker.isPlaying();
        if (Math.floorMod(level.getGameTime() + pos.asLong(), EVENT_INTERVAL_TICKS) != 0) {
            return;
        }
        if (!playing && !wasAnnouncing(speaker)) {
            return;
        }
        speaker.danceAnnouncing = playing;
        // The same stagger and one-stop rule as serverTick apply, but here the flag comes from the
        // synced isPlaying value, and the box has its own floor.
        double radius = Math.max(danceRange(level, speaker), PARROT_RADIUS);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).inflate(radius))) {
            entity.setRecordPlayingNearby(pos, playing);
        }
    }

    /** How far the dancing announcement carries: this speaker's own audible reach, capped. */
    public static double danceRange(Level level, SpeakerBlockEntity speaker) {
        BlockPos receiver = speaker.getReceiverPos();
        // With no linked receiver, a master gain of 1.0 is assumed.
        double master = receiver == null ? 1.0 : masterOf(level, receiver);
        // The server takes the limit from the shared receiver audiences, while the client asks the
        // decoder for this receiver's limit.
        int limit = level instanceof ServerLevel
                ? ReachLimit.of(ReceiverAudiences.limit())
                : AudioDecoder.reachLimit(receiver);

        AcousticsData data = AcousticsData.defaults();
        // The gain becomes decibels after clamping to the volume model's maximum master: a master
        // of 0.5 gives about -6.02 dB, and zero or below gives negative infinity instead of taking
        // the log of zero.
        double masterDb = master <= 0.0
                ? Double.NEGATIVE_INFINITY
                : 20.0 * Math.log10(Math.min(master, data.volume().maxMaster()));
        // The speaker's volume percent becomes a fraction before trimming, so 50 percent is passed
        // as 0.5.
        double trimDb = Volume.trimDb(speaker.getVolumePercent() / 100.0);
        // The reach is measured under clear-day ambient against the notice threshold, then capped
        // at MAX_DANCE_RANGE however loud the speaker is.
        return Math.min(
                MAX_DANCE_RANGE,
                speaker.danceReach.blocks(
                        data,
                        data.kinds().of(speaker.kind().acoustics()),
                        masterDb,
                        trimDb,
                        Ambient.CLEAR_DAY,
                        limit,
                        data.reach().rules().noticeDb()
                )
        );
    }

    /** The master gain of the receiver feeding this speaker. */
    private static double masterOf(Level level, BlockPos receiver) {
        if (level.isClientSide()) {
            return AudioDecoder.masterGain(receiver);
        }
        // On the server, the receiver must be loaded, so that masterOf doesn't load chunks. Its
        // stored volume is combined with the audience's lift steps, and a lift of 0 is used when
        // it has no audience.
        if (WorldAccess.blockEntityIfLoaded(level, receiver) instanceof IAudioReceiver held) {
            ReceiverAudience<ServerPlayer> audience = ReceiverAudiences.of((ServerLevel) level, receiver);
            int lift = audience == null ? 0 : audience.liftSteps();
            return AcousticsData.defaults()
                    .volume()
                    .playedGain(held.getVolume(), PlayedLevel.db(lift));
        }
        return 1.0; // unloaded or not a receiver
    }

    /** True while the scheduler of this speaker's receiver is actively playing. */
    private static boolean isProducingAudio(ServerLevel level, SpeakerBlockEntity speaker) {
        BlockPos receiverPos = speaker.getReceiverPos();
        if (receiverPos == null) {
            return false;
        }
        TrackScheduler scheduler = AudioManagerState.scheduler(receiverPos, level);
        return scheduler != null && scheduler.isActivelyPlaying();
    }
}
