/*
 * Holds the state of one speaker block: its tuning (channel mode, pitch, yaw offset, delay,
 * volume, mirroring), its finish, its link to a receiver together with the lock read for it, and
 * its measured acoustic placement. Setters bound their input through SpeakerSettings and then
 * notify MemberChanges, SpeakerPlacement or SpeakerPlacementCheck, so linked groups and placement
 * checks see each change. The run, run bounds and client placement are found lazily and cached
 * until forgetRun or forgetPlacement drops them. The lifecycle hooks load, loaded, clearRemoved,
 * setBlockState and setRemoved re-announce the entity so neighbouring runs recompute. serverTick
 * spreads periodic work over ticks: one tall-block heal, placement re-measuring, rejoining after a
 * move, and SpeakerDance every fourth tick.
 */
package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.audio.link.MemberChanges;
import com.callaza.soundstage.block.LinkLock;
import com.callaza.soundstage.block.LinkedChanges;
import com.callaza.soundstage.block.Moves;
import com.callaza.soundstage.block.SpeakerEndpoint;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.acoustics.model.Placement;
import com.callaza.soundstage.core.acoustics.model.SpeakerReach;
import com.callaza.soundstage.core.link.CoalescedChange;
import com.callaza.soundstage.network.SpeakerSettingsS2CPacket;
import com.callaza.soundstage.registry.ModComponents;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.block.ArmaBlockEntity;
import dev.calbevel.armalib.platform.block.SaveView;

import java.util.Objects;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpeakerBlockEntity extends ArmaBlockEntity implements LinkLock.Member, SpeakerEndpoint {
    /**
     * Cached place in the run; null means not yet located, filled by run() and cleared by
     * forgetRun.
     */
    private BlockRun.Place run;
    /**
     * Cached client placement; null until placement() builds it, and forgetPlacement sets it back
     * to null.
     */
    private SpeakerSettingsS2CPacket.Placement placement;
    /**
     * Packed acoustic placement, always passed through Placement.sanitize before it is stored
     * here, both in load and in applyMeasuredPlacement.
     */
    private int acousticPlacement = 0;
    /**
     * While true, applyMeasuredPlacement keeps the stored placement unchanged and serverTick keeps
     * scheduling re-measures.
     */
    private boolean placementDirty = false;
    /**
     * Gates updates to acousticPlacement through take; while it reports waiting, serverTick keeps
     * scheduling re-measures.
     */
    private final CoalescedChange placementChange = new CoalescedChange(20);
    /**
     * May legitimately be null, so runBoundsKnown records separately whether it has been computed.
     */
    private AABB runBounds;
    private boolean runBoundsKnown;
    private boolean isPlaying = false;
    private @Nullable BlockPos receiverPos = null;
    private LinkLock receiverLock = LinkLock.NONE;
    /**
     * Set from Moves.load; while non-null serverTick keeps trying to rejoin, and it is cleared
     * once the rejoin result is anything but WAIT.
     */
    private BlockPos movedFrom;
    /**
     * Set on every load so the rejoin check runs once even when the block did not move.
     */
    private transient boolean checkIn;
    /**
     * Makes the first server tick, and only that one, ask TallSpeakerBlock to heal this block.
     */
    private transient boolean halfChecked;
    @Getter
    private ChannelMode channelMode = ChannelMode.MONO;
    @Getter
    private float pitch = 0.0f;
    @Getter
    private float yawOffset = 0.0f;
    /**
     * Each linked speaker hands off to SpeakerDance on one server tick in four.
     */
    private static final int DANCE_TICKS = 4;
    public static final int MIN_DELAY_MS = 0;
    public static final int MAX_DELAY_MS = 500;
    @Getter
    private int delayMs = MIN_DELAY_MS;
    public static final int MIN_VOLUME_PERCENT = 0;
    public static final int MAX_VOLUME_PERCENT = 100;
    public static final int DEFAULT_VOLUME_PERCENT = 100;
    @Getter
    private int volumePercent = DEFAULT_VOLUME_PERCENT;
    @Getter
    private boolean mirrored = false;
    private SpeakerFinish finish;
    transient boolean danceAnnouncing = false;
    final transient SpeakerReach danceReach = new SpeakerReach();
    public static final float MIN_YAW_OFFSET = -180.0f;
    public static final float MAX_YAW_OFFSET = 180.0f;

    public SpeakerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        // Unchecked cast of the type to this entity's type for the superclass.
        super((BlockEntityType<SpeakerBlockEntity>) type, pos, state);
        // Channel mode starts at the block's first valid mode; blocks that are not
        // AbstractSpeakerBlock keep MONO.
        if (state.getBlock() instanceof AbstractSpeakerBlock speakerBlock) this.channelMode = speakerBlock.getValidModes()[0];
        // kind() reads the state just passed to super, so the default finish follows this block's
        // kind.
        this.finish = defaultFinish();
    }

    @Override
    public SpeakerKind kind() {
        // Blocks that are not a SpeakerBlock are treated as MAIN.
        return getBlockState().getBlock() instanceof SpeakerBlock speaker ? speaker.kind() : SpeakerKind.MAIN;
    }

    @Override
    public boolean isSpeaker() {
        return true;
    }

    @Override
    public BlockPos playsFor() {
        return getReceiverPos();
    }

    @Override
    public void relink(@Nullable BlockPos receiver) {
        setReceiverPos(receiver);
        // A full update pushes the new receiver to clients and neighbours; without a level only
        // the field changes.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public Block block() {
        return getBlockState().getBlock();
    }

    @Override
    public boolean isGrille() {
        BlockState state = getBlockState();
        // A state without a GRILLE property counts as having its grille.
        return !state.hasProperty(AbstractSpeakerBlock.GRILLE) || state.getValue(AbstractSpeakerBlock.GRILLE);
    }

    @Override
    public void setGrille(boolean grille) {
        BlockState state = getBlockState();
        // Changes the block state, not a field here; does nothing without a level or on other
        // blocks.
        if (level != null && state.getBlock() instanceof AbstractSpeakerBlock) {
            level.setBlock(worldPosition, state.setValue(AbstractSpeakerBlock.GRILLE, grille), Block.UPDATE_ALL);
        }
    }

    @Override
    public SpeakerMount getMount() {
        return AbstractSpeakerBlock.mountOf(getBlockState());
    }

    private SpeakerFinish defaultFinish() {
        return kind().defaultFinish();
    }

    public SpeakerFinish getFinish() {
        return this.finish;
    }

    public void setFinish(SpeakerFinish finish) {
        // An equal finish leaves the entity unmarked; the current finish must be non-null since
        // equals is called on it.
        if (this.finish.equals(finish)) return;
        this.finish = finish;
        setChanged();
    }

    protected void applyComponents(ArmaBlockEntity.Components in) {
        // Component data is applied on top of current state; missing components leave the matching
        // field unchanged.
        SpeakerFinish stored = in.get(ModComponents.SPEAKER_FINISH.get());
        SpeakerSettings storedSettings = in.get(ModComponents.SPEAKER_SETTINGS.get());
        // Pitch/yaw ride in the settings bundle but belong to the block entity, not the tuning.
        if (storedSettings != null) applySettings(storedSettings.withAim(pitch, yawOffset));
        if (stored != null) this.finish = stored;
    }

    protected void collectComponents(DataComponentMap.Builder components) {
        components.set(ModComponents.SPEAKER_FINISH.get(), this.finish);
        // Items get the settings through forItem rather than the raw snapshot.
        components.set(ModComponents.SPEAKER_SETTINGS.get(), settings().forItem());
    }

    protected void stripComponentKeys(SaveView.Writer out) {
        // These keys are removed from the written view, and the receiver position and its lock go
        // through Moves.forget and LinkLock.forget.
        out.remove("casing");
        out.remove("grille");
        out.remove("placement");
        Moves.forget(out, "receiverPos");
        LinkLock.forget(out);
    }

    protected void save(SaveView.Writer out) {
        Moves.save(out, getBlockPos(), this.movedFrom);
        out.putBoolean("isPlaying", this.isPlaying);
        // The lock is written only next to a receiver; load mirrors this by reading the lock only
        // when receiverPos is present.
        if (this.receiverPos != null) {
            out.putLong("receiverPos", this.receiverPos.asLong());
            this.receiverLock.save(out);
        }
        out.putInt("placement", this.acousticPlacement);
        // The empty prefix here must match the one SpeakerSettings.read uses in load.
        settings().write(out, "");
        this.finish.save(out);
    }

    protected void load(SaveView.Reader in) {
        this.movedFrom = Moves.load(in, this);
        // Forces one rejoin check in serverTick after every load.
        this.checkIn = true;
        this.isPlaying = in.getBoolean("isPlaying", false);
        Long storedReceiver = in.getLongOrNull("receiverPos");
        this.receiverPos = storedReceiver == null ? null : BlockPos.of(storedReceiver);
        this.receiverLock = this.receiverPos == null ? LinkLock.NONE : LinkLock.load(in);
        // A stored placement that is missing reads as 0 and every value is sanitized before use.
        this.acousticPlacement = Placement.sanitize(in.getInt("placement", 0));
        // The mode before loading is kept so LinkedChanges is told only when the loaded mode
        // differs.
        ChannelMode modeWas = this.channelMode;
        SpeakerSettings s = SpeakerSettings.read(in, "", kind());
        // Loaded settings are assigned straight to the fields, skipping the setters and their
        // notifications.
        this.channelMode = s.channelMode();
        this.pitch = s.pitch();
        this.yawOffset = s.yawOffset();
        this.delayMs = s.delayMs();
        this.volumePercent = s.volumePercent();
        this.mirrored = s.mirrored();
        this.finish = SpeakerFinish.load(in, defaultFinish());
        if (this.channelMode != modeWas) LinkedChanges.changed(level);
    }

    public void setPlaying(boolean playing) {
        // Marks the entity for saving but sends nothing to clients; setPlayingSynced does that.
        this.isPlaying = playing;
        setChanged();
    }

    public boolean isPlaying() {
        return this.isPlaying;
    }

    void setPlayingSynced(boolean playing) {
        // A repeat of the current value does nothing, so no redundant client update is sent.
        if (this.isPlaying == playing) return;
        this.isPlaying = playing;
        setChanged();
        if (level != null) {
            BlockState state = getBlockState();
            // UPDATE_CLIENTS only resyncs clients, unlike the UPDATE_ALL used for link changes.
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public @Nullable BlockPos getReceiverPos() {
        return this.receiverPos;
    }

    @Override
    public LinkLock receiverLock() {
        return this.receiverLock;
    }

    @Override
    public void copyLock(LinkLock lock) {
        // An equal lock leaves the entity unmarked.
        if (lock.equals(this.receiverLock)) return;
        this.receiverLock = lock;
        this.setChanged();
    }

    public void setReceiverPos(@Nullable BlockPos pos) {
        // The old receiver is told this member left only when the target actually changes.
        if (!Objects.equals(this.receiverPos, pos)) MemberChanges.left(level, worldPosition, this.receiverPos, false);
        this.receiverPos = pos;
        // The lock is re-read for the new receiver, with the current lock passed along; a null
        // position is passed as is.
        this.receiverLock = LinkLock.read(level, pos, this.receiverLock);
        // Members are told of a change on every call, even when the position is the same.
        MemberChanges.changed(level, worldPosition);
        this.setChanged();
    }

    public SpeakerSettings settings() {
        // A fresh snapshot on every call; changing it does not change this entity.
        return new SpeakerSettings(channelMode, pitch, yawOffset, delayMs, volumePercent, mirrored);
    }

    public void applySettings(SpeakerSettings settings) {
        // Channel mode is bounded for this kind; every other value goes through its own setter,
        // which bounds it and sends its own notifications.
        this.channelMode = SpeakerSettings.boundedMode(settings.channelMode(), kind());
        setPitch(settings.pitch());
        setYawOffset(settings.yawOffset());
        setDelayMs(settings.delayMs());
        setVolumePercent(settings.volumePercent());
        setMirrored(settings.mirrored());
        MemberChanges.changed(level, worldPosition);
        setChanged();
    }

    @Override
    public void setMirrored(boolean mirrored) {
        // Kinds without mirror support are always unmirrored; only a real change schedules a
        // placement check.
        boolean next = kind().supportsMirror() && mirrored;
        if (this.mirrored == next) return;
        this.mirrored = next;
        SpeakerPlacementCheck.schedule(level, worldPosition);
        setChanged();
    }

    @Override
    public boolean supportsTilt() {
        return kind().supportsTilt();
    }

    @Override
    public void setChannelMode(ChannelMode channelMode) {
        this.channelMode = SpeakerSettings.boundedMode(channelMode, kind());
        MemberChanges.changed(level, worldPosition);
        setChanged();
    }

    @Override
    public void setPitch(float pitch) {
        // The pitch bound depends on the kind, while yaw below is bounded the same for every kind.
        this.pitch = SpeakerSettings.boundedPitch(pitch, kind());
        // Pitch and yaw aim the hang, so both setters tell SpeakerPlacement the hang changed.
        SpeakerPlacement.hangChanged(this);
        setChanged();
    }

    @Override
    public void setYawOffset(float yawOffset) {
        this.yawOffset = SpeakerSettings.boundedYaw(yawOffset);
        SpeakerPlacement.hangChanged(this);
        setChanged();
    }

    @Override
    public void setDelayMs(int delayMs) {
        this.delayMs = SpeakerSettings.boundedDelayMs(delayMs);
        MemberChanges.changed(level, worldPosition);
        setChanged();
    }

    @Override
    public SpeakerSettingsS2CPacket.Placement placement() {
        SpeakerSettingsS2CPacket.Placement held = placement;
        // Built on first ask and kept until forgetPlacement clears it.
        if (held == null) placement = held = SpeakerPlacement.of(this);
        return held;
    }

    @Override
    public int acousticPlacement() {
        return this.acousticPlacement;
    }

    public boolean isPlacementDirty() {
        return this.placementDirty;
    }

    void applyMeasuredPlacement(int packed, boolean dirty, long tick) {
        // A dirty measurement only records the flag, and serverTick keeps rescheduling until a
        // clean one arrives.
        this.placementDirty = dirty;
        if (dirty) return;
        int sanitized = Placement.sanitize(packed);
        // take sees the current and new value and the tick, and the stored placement changes only
        // when it accepts them.
        if (!placementChange.take(this.acousticPlacement, sanitized, tick)) return;
        this.acousticPlacement = sanitized;
        setChanged();
        MemberChanges.changed(level, worldPosition);
    }

    public int hangSize() {
        // Hanging kinds report the length of their run; every other kind counts as one block.
        return kind().run().hangs() ? run().length() : 1;
    }

    void forgetPlacement() {
        this.placement = null;
    }

    @Override
    public void setVolumePercent(int volumePercent) {
        int clamped = SpeakerSettings.boundedVolumePercent(volumePercent);
        // Only a value that is different after clamping is stored and announced.
        if (this.volumePercent == clamped) return;
        this.volumePercent = clamped;
        MemberChanges.changed(level, worldPosition);
        setChanged();
    }

    public static void serverTick(final @NotNull Level level, final @NotNull BlockPos pos, final @NotNull SpeakerBlockEntity speaker) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (!speaker.halfChecked) {
            speaker.halfChecked = true;
            // Healing is left to TallSpeakerBlock, asked once per entity lifetime.
            TallSpeakerBlock.healLater(level, pos, speaker.getBlockState());
        }
        // A pending placement is re-measured once every 20 ticks, on a phase set by the position.
        if ((speaker.placementDirty || speaker.placementChange.waiting()) && Math.floorMod(level.getGameTime() + pos.asLong(), 20) == 0) {
            SpeakerPlacementCheck.schedule(serverLevel, pos);
        }
        if (speaker.movedFrom != null || speaker.checkIn) {
            // Rejoin attempts share one global phase, every 20 game ticks.
            if (level.getGameTime() % 20 == 0) {
                Moves.Rejoin rejoin = Moves.rejoin(level, pos, speaker.movedFrom, speaker.receiverPos, false);
                // WAIT keeps the move pending; any other result ends it, and setChanged runs only
                // if a saved movedFrom is being cleared.
                if (rejoin != Moves.Rejoin.WAIT) {
                    if (speaker.movedFrom != null) speaker.setChanged();
                    speaker.movedFrom = null;
                    speaker.checkIn = false;
                    // A receiver now too far away is dropped and a full update sent so clients see
                    // the unlink.
                    if (rejoin == Moves.Rejoin.TOO_FAR) {
                        speaker.setReceiverPos(null);
                        level.sendBlockUpdated(pos, speaker.getBlockState(), speaker.getBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
        // Speakers examine every Nth tick independently to spread server load and reduce periodic CPU spikes.
        if (speaker.getReceiverPos() == null) return;
        // With position packing to 5 and game time 3, floorMod(8, 4) = 0, so that speaker dances
        // on ticks 3, 7, 11 and so on.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), DANCE_TICKS) != 0L) return;

        SpeakerDance.serverTick(serverLevel, pos, speaker);
    }

    public static void clientTick(final @NotNull Level level, final @NotNull BlockPos pos, final @NotNull SpeakerBlockEntity speaker) {
        // Only client levels run the client-side dance.
        if (!level.isClientSide()) return;
        SpeakerDance.clientTick(level, pos, speaker);
    }

    protected void loaded() {
        // Announces the link group first, then re-reads the lock for the stored receiver before
        // telling members of the change.
        LinkedChanges.changed(level);
        receiverLock = LinkLock.read(level, receiverPos, receiverLock);
        MemberChanges.changed(level, worldPosition);
        SpeakerPlacementCheck.runChanged(this);
        SpeakerPlacementCheck.schedule(level, worldPosition);
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // A reused entity re-announces itself so runs, hang and placement are found again.
        SpeakerRuns.changed(this);
        SpeakerPlacement.hangChanged(this);
        SpeakerPlacementCheck.runChanged(this);
        SpeakerPlacementCheck.schedule(level, worldPosition);
    }

    @Override
    public void setBlockState(BlockState state) {
        // Runs and placement are told both under the old state and under the new one.
        SpeakerRuns.changed(this);
        SpeakerPlacement.hangChanged(this);
        SpeakerPlacementCheck.runChanged(this);
        super.setBlockState(state);
        // The second round, under the new state, lets runs rebuild with this block in its new
        // shape, then schedules a placement check.
        SpeakerRuns.changed(this);
        SpeakerPlacement.hangChanged(this);
        SpeakerPlacementCheck.runChanged(this);
        SpeakerPlacementCheck.schedule(level, worldPosition);
    }

    /**
     * This entity's place in its run, located on first ask and remembered until forgotten.
     */
    public BlockRun.Place run() {
        // Read into a local so the field is read once per call.
        BlockRun.Place place = run;
        if (place == null) place = run = SpeakerRuns.locate(level, worldPosition, getBlockState());
        return place;
    }

    /** Bounds of this entity's run, computed on first ask and remembered until the run is forgotten. */
    public @Nullable AABB runBounds() {
        if (!runBoundsKnown) {
            // Only kinds whose run group is larger than one consult the run; others use
            // BlockRun.SINGLE without locating it.
            runBounds = SpeakerRunBounds.of(kind(), worldPosition, kind().runGroupSize() > 1 ? run() : BlockRun.SINGLE);
            runBoundsKnown = true;
        }
        return runBounds;
    }

    /** Drops the remembered run and bounds so they are found again on next ask. */
    public void forgetRun() {
        this.run = null;
        // Clears only run data; the cached client placement is dropped separately by
        // forgetPlacement.
        this.runBoundsKnown = false;
    }

    /** True when this entity hangs below the top of its hang. */
    @Override
    public boolean aimedByHangTop() {
        // Index 0 is the top, so every lower block of a hang is aimed by the top.
        return kind().run().hangs() && run().index() > 0;
    }

    /**
     * The top of this entity's hang, or this entity itself when it is the top or the top is not loaded.
     */
    public SpeakerBlockEntity hangTop() {
        // The index is the distance down from the top: index 2 finds the top at
        // worldPosition.above(2).
        int index = kind().run().hangs() ? run().index() : 0;
        if (index == 0 || level == null) return this;
        // An unloaded top or one that is not a speaker falls back to this entity.
        return WorldAccess.blockEntityIfLoaded(level, worldPosition.above(index)) instanceof SpeakerBlockEntity top ? top : this;
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Runs, hang, placement and link group are told of the removal on both sides.
        SpeakerRuns.changed(this);
        SpeakerPlacement.hangChanged(this);
        SpeakerPlacementCheck.runChanged(this);
        LinkedChanges.changed(level);
        // The receiver is told this member left only on the server, and only when
        // MemberChanges.replaced reports true.
        if (level != null && !level.isClientSide() && MemberChanges.replaced(level, worldPosition, getBlockState()))
            MemberChanges.left(level, worldPosition, receiverPos, false);
    }

    @Override
    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() {
        // Clients receive this entity's update tag whenever a block update is sent.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
