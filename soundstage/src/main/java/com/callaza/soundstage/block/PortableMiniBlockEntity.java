/*
 * Block entity for the portable mini Party Box. Beyond the Party Box receiver state, it tracks a
 * saved session id and an in-memory released id. The id written to items prefers the released one.
 * Unlike its parent, it can point its receiver at another linked receiver. While linked, each
 * server tick persists and shuts down its own player instead of ticking the receiver state. State
 * moves between block and item through PortableSpeakerState: capturePortableState flushes the own
 * player's track position first, and applyPortableState restores the state.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.TrackScheduler;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.registry.ModComponents;

import dev.calbevel.armalib.platform.block.SaveView;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class PortableMiniBlockEntity extends PartyBoxBlockEntity {

    /**
     * Saved under portableSession, and written to the item components whenever no released id is
     * set.
     */
    @Nullable
    private UUID sessionId;
    /**
     * Not saved or loaded here, so it lasts only while this block entity is in memory.
     */
    @Nullable
    private UUID releasedId;

    public PortableMiniBlockEntity(BlockPos blockEntityPos, BlockState blockState) {
        super((BlockEntityType<?>) ModBlockEntities.portableMini().get(), blockEntityPos, blockState);
    }

    @Nullable
    public UUID portableSessionId() {
        return this.sessionId;
    }

    public void setSessionId(UUID sessionId) {
        // A null id is ignored and an equal id changes nothing, so setChanged fires only for a
        // real change.
        if (sessionId != null && !sessionId.equals(this.sessionId)) {
            this.sessionId = sessionId;
            setChanged();
        }
    }

    @Nullable
    public UUID releasedId() {
        return this.releasedId;
    }

    public void released(UUID id) {
        this.releasedId = id;
    }

    /** The id written to the item: a released id takes precedence over the live session. */
    @Nullable
    public UUID itemSessionId() {
        return this.releasedId != null ? this.releasedId : this.sessionId;
    }

    public boolean isLinkedExternally() {
        // Reads the inherited receiver position, not this class's override, which never returns
        // null.
        return linkedReceiverPos() != null;
    }

    @Override
    public BlockPos getReceiverPos() {
        // Falls back to the box's own position, matching Party Box behaviour when nothing is
        // linked.
        BlockPos external = linkedReceiverPos();
        return external != null ? external : this.getBlockPos();
    }

    public void applyPortableState(PortableSpeakerState state) {
        if (state == null) {
            return;
        }
        state.applyTo(receiverState());
        setChanged();
    }

    public PortableSpeakerState capturePortableState(int maxQueue) {
        // flush the own player's position before capturing, unless another receiver plays for this box
        if (this.level instanceof ServerLevel serverLevel && !isLinkedExternally()) {
            TrackScheduler scheduler = AudioManagerState.scheduler(this.getBlockPos(), serverLevel);
            if (scheduler != null) {
                // Writes the player's current position into the receiver state synchronously, so
                // the capture sees it. While linked, the box's own player is not the one playing,
                // so nothing is flushed.
                scheduler.persistNowSync();
            }
        }
        return PortableSpeakerState.capture(receiverState(), maxQueue);
    }

    @Override
    protected void save(SaveView.Writer out) {
        super.save(out);
        if (this.sessionId != null) {
            out.putUuid("portableSession", this.sessionId);
        }
    }

    @Override
    protected void load(SaveView.Reader in) {
        super.load(in);
        UUID loaded = in.getUuid("portableSession");
        // A missing key leaves any existing session id in place rather than clearing it.
        if (loaded != null) {
            this.sessionId = loaded;
        }
    }

    @Override
    protected void collectComponents(DataComponentMap.Builder components) {
        super.collectComponents(components);
        UUID id = itemSessionId();
        if (id != null) {
            components.set((DataComponentType) ModComponents.PORTABLE_SESSION.get(), id);
        }
    }

    public static void tickPortable(Level level, BlockPos blockPos, BlockState blockState,
                                    PortableMiniBlockEntity blockEntity) {
        if (level.isClientSide()) return;
        ServerLevel serverLevel = (ServerLevel) level;
        // Unlinked boxes tick their receiver state like a Party Box and return.
        if (!blockEntity.isLinkedExternally()) {
            blockEntity.receiverState().tick(serverLevel, blockPos, blockEntity);
            return;
        }
        // linked to another receiver: persist and stop the box's own player
        TrackScheduler own = AudioManagerState.scheduler(blockPos, serverLevel);
        // With no own scheduler there is nothing to stop, so a linked box's tick does nothing.
        if (own != null) {
            own.persistNowSync();
            // setPlaying(false) pushes a block update only if the box was playing.
            blockEntity.setPlaying(false);
            AudioManager.get().removePlayer(blockPos, serverLevel);
        }
    }
}
