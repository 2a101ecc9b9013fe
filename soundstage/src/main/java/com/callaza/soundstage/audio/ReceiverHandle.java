/*
 * Exposes one receiver position as an API Receiver whose inspection and control members look up
 * the block and its scheduler again on every call, so each answer reflects the world as it is at
 * that moment. Inspection reads IAudioReceiver and TrackScheduler state. Each control first checks
 * that there is something to act on, then sends its reason to the audience through tell, then
 * drives the scheduler and copies the playing flag onto the block. Every public member except
 * key() first calls ReceiverDirectory.onServerThread(). Equality rests only on the level instance
 * and the position.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.api.receiver.Broadcast;
import com.callaza.soundstage.api.receiver.Playback;
import com.callaza.soundstage.api.receiver.QueuedTrack;
import com.callaza.soundstage.api.receiver.Receiver;
import com.callaza.soundstage.api.receiver.ReceiverKey;
import com.callaza.soundstage.api.receiver.StartCause;
import com.callaza.soundstage.api.receiver.Track;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.core.PlayerText;
import com.callaza.soundstage.network.NetworkHandler;
import com.callaza.soundstage.network.ReceiverNoticeS2CPacket;
import com.callaza.soundstage.util.WorldAccess;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * A handle on one receiver: a position in a level.
 *
 * <p>The lookup is by position and lazy: the block is re-read on every call. Between calls the receiver may unload or be
 * missing entirely; each member then reads as empty rather than throwing.
 *
 * <p>Every public member runs on {@link ReceiverDirectory}'s server thread.
 */
public final class ReceiverHandle implements Receiver {

    /**
     * Compared by reference in equals and hashed by identity in hashCode, so two handles match
     * only when they hold the same level object.
     */
    private final ServerLevel level;
    private final BlockPos pos;
    /**
     * Kept only for identity reporting and toString; no lookup below uses it, because every lookup
     * goes by level and position.
     */
    private final ReceiverKey key;

    ReceiverHandle(ServerLevel level, BlockPos pos, ReceiverKey key) {
        this.level = level;
        this.pos = pos;
        this.key = key;
    }

    ServerLevel level() {
        return level;
    }

    BlockPos pos() {
        return pos;
    }

    // null while the chunk is unloaded or no receiver sits at the position.
    @Nullable IAudioReceiver block() {
        return receiver();
    }

    // The live receiver, re-fetched by position on every call so a replaced block is seen as a new one.
    private @Nullable IAudioReceiver receiver() {
        // The loaded check comes first, so an unloaded chunk yields null here and the directory's
        // receiver lookup is never reached for it.
        return ReceiverDirectory.isLoaded(level, pos) ? ReceiverDirectory.receiver(level, pos) : null;
    }

    // The live scheduler, or null when there is no loaded receiver or the audio manager has not been created.
    private @Nullable TrackScheduler scheduler() {
        // Needs a loaded receiver and a created manager before it asks AudioManager for the
        // scheduler; if either is missing the result is null, and callers treat null as nothing to
        // act on.
        return receiver() == null ? null : AudioManagerState.created() ? AudioManager.get().getScheduler(pos, level) : null;
    }

    // ---- identity ------------------------------------------------------------------------------------------------------

    @Override
    public ReceiverKey key() {
        return key;
    }

    // ---- inspection ----------------------------------------------------------------------------------------------------

    @Override
    public ReceiverKey where() {
        ReceiverDirectory.onServerThread();
        // Passes the stored key along with the position, so the directory can answer even when the
        // block is gone.
        return ReceiverDirectory.where(level, pos, key);
    }

    @Override
    public boolean partyBox() {
        ReceiverDirectory.onServerThread();
        // Uses the if-loaded lookup, so an unloaded chunk reports false rather than throwing.
        return WorldAccess.blockEntityIfLoaded(level, pos) instanceof PartyBoxBlockEntity;
    }

    @Override
    public boolean loaded() {
        ReceiverDirectory.onServerThread();
        return receiver() != null;
    }

    @Override
    public UUID owner() {
        ReceiverDirectory.onServerThread();
        IAudioReceiver block = receiver();
        // Null when nothing is loaded at the position, even though the return type is not marked
        // nullable.
        return block == null ? null : block.getOwnerUUID();
    }

    @Override
    public boolean locked() {
        ReceiverDirectory.onServerThread();
        IAudioReceiver block = receiver();
        return block != null && block.isLocked();
    }

    @Override
    public Playback playback() {
        ReceiverDirectory.onServerThread();
        TrackScheduler scheduler = scheduler();
        // A reclaimed scheduler reports paused or playing even without a playing track.
        if (scheduler == null || scheduler.getPlayer().getPlayingTrack() == null && !scheduler.isReclaimed())
            return Playback.STOPPED;
        return scheduler.isActivelyPlaying() ? Playback.PLAYING : Playback.PAUSED;
    }

    @Override
    public Track playing() {
        ReceiverDirectory.onServerThread();
        TrackScheduler scheduler = scheduler();
        AudioTrack playing = scheduler == null ? null : scheduler.getPlayer().getPlayingTrack();
        // The credit comes from the scheduler's own record for this track, so the API track
        // carries the player who added it, or null.
        return playing == null ? null : ApiTracks.of(playing, scheduler.addedBy(playing));
    }

    @Override
    public List<QueuedTrack> queue() {
        ReceiverDirectory.onServerThread();
        IAudioReceiver block = receiver();
        if (block == null)
            return List.of();
        // A receiver with a saved queue but no scheduler is woken so its queue can be reported.
        TrackScheduler scheduler = scheduler();
        if (scheduler == null && block.getQueueData() != null && !block.getQueueData().isEmpty())
            scheduler = AudioManager.get().wake(pos, level);
        if (scheduler == null)
            return List.of(); // nothing pending: genuinely empty
        List<QueuedTrack> reported = new ArrayList<>();
        for (var entry : scheduler.getQueue())
            reported.add(new QueuedTrack(entry.id(), ApiTracks.of(entry.track(), entry.addedBy())));
        return reported;
    }

    // The UUIDs of the players currently in this receiver's audience.
    @Override
    public Set<UUID> hearers() {
        ReceiverDirectory.onServerThread();
        // A LinkedHashSet keeps the audience order and merges any repeated UUID.
        Set<UUID> out = new LinkedHashSet<>();
        for (ServerPlayer player : audience())
            out.add(player.getUUID());
        return out;
    }

    // The same audience hearers() reports, as live players, for feedback and delivery.
    private Set<ServerPlayer> audience() {
        // An unloaded receiver has no audience, so hearers() reports nobody and tell() reaches
        // nobody.
        return receiver() == null ? Set.of() : NetworkHandler.audience(level, pos);
    }

    // ---- broadcast -----------------------------------------------------------------------------------------------------

    // The broadcast this receiver is tuned to.
    @Override
    public Broadcast broadcast() {
        ReceiverDirectory.onServerThread();
        return ReceiverBroadcasts.tunedTo(this);
    }

    // ---- control -------------------------------------------------------------------------------------------------------

    /*
     * Each control does nothing when there is nothing to act on; when it acts, its reason is first told to the receiver's
     * audience.
     */

    @Override
    public void stop(String reason) {
        ReceiverDirectory.onServerThread();
        TrackScheduler scheduler = scheduler();
        IAudioReceiver block = receiver();
        if (scheduler == null || block == null)
            return;
        // Order matters: the audience is told first, then the scheduler stops, the stopped state
        // is saved at once, and finally the block's playing flag is cleared.
        tell(reason);
        scheduler.stop(false);
        scheduler.persistNow();
        block.setPlaying(false);
    }

    @Override
    public void pause(String reason) {
        ReceiverDirectory.onServerThread();
        TrackScheduler scheduler = scheduler();
        IAudioReceiver block = receiver();
        // Pausing something already paused or stopped returns early, so no second notice is sent.
        if (scheduler == null || block == null || !scheduler.isActivelyPlaying())
            return;
        tell(reason);
        scheduler.getPlayer().setPaused(true);
        block.setPlaying(false);
        scheduler.syncMetadata();
    }

    @Override
    public void resume() {
        ReceiverDirectory.onServerThread();
        IAudioReceiver block = receiver();
        // Precedence groups this as no block, or (no scheduler and nothing saved). A receiver with
        // a saved track or queue but no scheduler still goes on to be woken and resumed.
        if (block == null || scheduler() == null && !saved(block))
            return; // stopped: nothing to resume
        AudioManager manager = AudioManager.get();
        // Whether a revive happened picks the path below: a revived scheduler is unpaused, and any
        // other one is resumed through resumeBy.
        boolean thawed = manager.reviveIfNeeded(pos, level);
        TrackScheduler scheduler = manager.wake(pos, level);
        // Calling resume on a receiver that is already playing does nothing and does not restart
        // the track; resume also never sends a notice, because it takes no reason.
        if (scheduler == null || scheduler.isActivelyPlaying())
            return; // already playing: idempotent, not a restart
        scheduler.clearSuspension();
        // The start is credited to the addon cause with no player behind it.
        Start how = Start.by(StartCause.ADDON, null);
        if (thawed)
            scheduler.unpauseBy(how);
        else
            scheduler.resumeBy(true, how);
        // The flag is read back from the scheduler after the call rather than set to true, so a
        // resume that did not start playback leaves the block marked as not playing.
        block.setPlaying(scheduler.isActivelyPlaying());
        scheduler.syncMetadata();
    }

    @Override
    public void skip(String reason) {
        ReceiverDirectory.onServerThread();
        TrackScheduler scheduler = scheduler();
        if (scheduler == null)
            return;
        // Skip only needs a scheduler; it sends its notice and skips even when nothing is playing
        // or queued.
        tell(reason);
        scheduler.clearSuspension();
        scheduler.skipBy(Start.by(StartCause.ADDON, null));
        scheduler.persistNow();
    }

    @Override
    public void clearQueue(String reason) {
        ReceiverDirectory.onServerThread();
        IAudioReceiver block = receiver();
        if (block == null)
            return;
        TrackScheduler scheduler = scheduler();
        // Without a scheduler the saved queue is what gets cleared, and a notice goes out only
        // when that saved list actually had entries.
        if (scheduler == null) {
            // No scheduler: clear the saved queue instead.
            List<String> saved = block.getQueueData();
            if (saved != null && !saved.isEmpty()) {
                tell(reason);
                block.setQueueData(List.of());
            }
            return;
        }
        // An empty live queue returns before tell, so clearing nothing sends no notice.
        if (scheduler.queueSize() == 0)
            return;
        tell(reason);
        scheduler.clearQueue();
    }

    @Override
    public boolean remove(long entryId, String reason) {
        ReceiverDirectory.onServerThread();
        TrackScheduler scheduler = scheduler();
        // The notice goes out only after removeEntry reports success; an unknown id returns false
        // quietly.
        if (scheduler == null || !scheduler.removeEntry(entryId))
            return false;
        tell(reason);
        return true;
    }

    /*
     * A receiver can hold work without a live scheduler: a saved track or queue. resume() checks the save too; both fields
     * empty is the truly-stopped state.
     */
    private static boolean saved(IAudioReceiver block) {
        String track = block.getCurrentTrackData();
        List<String> queue = block.getQueueData();
        // && binds tighter than ||: a non-empty track string or a non-empty queue list is enough.
        // For example, an empty track with a queue of one entry gives true.
        return track != null && !track.isEmpty() || queue != null && !queue.isEmpty();
    }

    /*
     * Delivers a control's reason to every player in the receiver's audience as a warning notice. A reason that yields no
     * text is silence.
     */
    void tell(@Nullable String reason) {
        PlayerText actual = ApiTracks.reasonText(reason);
        // A reason that reasonText turns into null means no notice is sent at all.
        if (actual == null)
            return;
        for (ServerPlayer member : audience())
            ReceiverNotices.toPlayer(level, pos, member, actual, ReceiverNoticeS2CPacket.Severity.WARNING);
    }

    // Identity is the level and position: a re-placed block at one spot is the same receiver.
    @Override
    public boolean equals(Object other) {
        // A handle from another level object never matches, even at the same coordinates.
        return other instanceof ReceiverHandle handle && handle.level == level && handle.pos.equals(pos);
    }

    @Override
    public int hashCode() {
        // Uses the identity hash of the level to stay consistent with the reference comparison in
        // equals.
        return System.identityHashCode(level) * 31 + pos.hashCode();
    }

    @Override
    public String toString() {
        // Prints only the key, so two handles that are not equal may still print the same text.
        return "Receiver[" + key + "]";
    }

}
