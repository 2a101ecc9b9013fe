/*
 * Block entity for a Party Box that acts as its own audio receiver: getReceiverPos and getSpeakers
 * both point at its own position. It owns a ReceiverState, which is saved and loaded alongside the
 * inherited speaker data and ticked on the server, plus a PartyBoxMembers set. Changes reported
 * through receiverChanged or setPlaying mark the entity dirty and can push a block update to
 * clients. That update has the queue and current-track data stripped. When the entity is removed
 * on the server, its audio player is dropped and the directory is told it unloaded.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.ReceiverDirectory;
import com.callaza.soundstage.audio.link.PartyBoxMembers;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.registry.ModBlockEntities;

import dev.calbevel.armalib.platform.block.SaveView;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PartyBoxBlockEntity extends SpeakerBlockEntity implements IAudioReceiver {

    private static final String QUEUE_DATA_KEY = "queueData";
    private static final String CURRENT_TRACK_DATA_KEY = "currentTrackData";

    /**
     * All playback data for this box lives here, reached by subclasses only through
     * receiverState().
     */
    private final ReceiverState receiverState = new ReceiverState();
    private final PartyBoxMembers members = new PartyBoxMembers();

    public PartyBoxBlockEntity(BlockPos blockEntityPos, BlockState blockState) {
        this(ModBlockEntities.partyBox().get(), blockEntityPos, blockState);
    }

    protected PartyBoxBlockEntity(BlockEntityType<?> blockEntityType, BlockPos blockEntityPos, BlockState blockState) {
        super(blockEntityType, blockEntityPos, blockState);
    }

    @Override
    protected void save(SaveView.Writer out) {
        super.save(out);
        this.receiverState.save(out);
    }

    @Override
    protected void load(SaveView.Reader in) {
        super.load(in);
        this.receiverState.load(in);
    }

    @Override
    protected void trimUpdateTag(SaveView.Writer out) {
        super.trimUpdateTag(out);
        // These keys are removed only from the client update tag, not from the saved data, so
        // clients never receive the queue or current-track payload.
        out.remove(QUEUE_DATA_KEY);
        out.remove(CURRENT_TRACK_DATA_KEY);
    }

    @Override
    public ReceiverState receiverState() {
        return this.receiverState;
    }

    @Override
    public void receiverChanged(boolean pushToClient) {
        setChanged();
        // With pushToClient false the change is only marked for saving, and no block update is
        // sent.
        if (pushToClient) {
            syncToClients();
        }
    }

    /**
     * Exposes the inherited receiver position, which this class's own getReceiverPos override
     * hides. Subclasses read it to learn whether another receiver is linked.
     */
    protected BlockPos linkedReceiverPos() {
        return super.getReceiverPos();
    }

    @Override
    public BlockPos getReceiverPos() {
        return this.getBlockPos();
    }

    @Override
    public void setPlaying(boolean isPlaying) {
        // Setting the current value again returns early, so no redundant block update is sent.
        if (this.isPlaying() == isPlaying) {
            return;
        }
        super.setPlaying(isPlaying);
        // push the playing change to clients
        syncToClients();
    }

    private void syncToClients() {
        // Skipped while the entity has no level yet and on the client. Flag 2 sends the update to
        // clients without notifying neighbours.
        if (this.level != null && !this.level.isClientSide()) {
            this.level.sendBlockUpdated(this.getBlockPos(), this.getBlockState(), this.getBlockState(), 2);
        }
    }

    @Override
    public List<BlockPos> getSpeakers() {
        return Collections.singletonList(this.getBlockPos());
    }

    @Override
    public PartyBoxMembers members() {
        return this.members;
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // setRemoved also runs when the chunk unloads, so this path reports an unload to the
        // directory rather than a removal.
        if (this.level != null && !this.level.isClientSide()) {
            AudioManagerState.removePlayer(this.getBlockPos(), (ServerLevel) this.level);
            ReceiverDirectory.unloaded(this.level, this.getBlockPos());
        }
    }

    public static void tick(Level level, BlockPos blockPos, BlockState blockState, PartyBoxBlockEntity blockEntity) {
        if (level.isClientSide()) return;
        blockEntity.receiverState.tick((ServerLevel) level, blockPos, blockEntity);
    }
}
