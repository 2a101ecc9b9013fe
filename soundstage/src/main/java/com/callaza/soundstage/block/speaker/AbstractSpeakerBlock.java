/*
 * Base behaviour shared by every speaker block. The block state holds a sixteen-step rotation, a
 * grille flag and a mount, while the finish, aim, channel mode and settings live on the
 * `SpeakerBlockEntity`. Every click, clone and neighbour handler first maps the touched block to
 * the speaker's main block through `speakerPos`, so a speaker of several blocks reads and writes
 * one block entity. Placement picks the mount from the clicked face and sets the first aim;
 * empty-hand clicks cycle the channel mode or open the config screen, and item clicks apply shears
 * or finishes after a lock check. Removal stops playback and unlinks the speaker from a loaded
 * receiver.
 */
package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.block.ClickEdit;
import com.callaza.soundstage.block.LinkLock;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.SoundstageEntityBlock;
import com.callaza.soundstage.block.SpeakerEndpoint;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.PlacementFacing;
import com.callaza.soundstage.core.PlayerText;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.PlayerMessage;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.block.UseResult;

import java.util.Locale;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base for every speaker block. The voicing and height belong to the {@link SpeakerKind};
 * this knows how speakers behave.
 *
 * <p>A speaker mounts according to its {@link SpeakerMount}, loses its {@linkplain #GRILLE grille}
 * to shears, and takes a casing or grille finish from a suitable block.
 */
public abstract class AbstractSpeakerBlock extends SoundstageEntityBlock {

    /** The speaker's facing, in sixteen steps. */
    public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;
    /** Whether the speaker wears its grille. */
    public static final BooleanProperty GRILLE = BooleanProperty.create("grille");
    /**
     * How the speaker is attached; read it through `mountOf` so a state without the property still
     * yields a mount.
     */
    public static final EnumProperty<SpeakerMount> MOUNT = EnumProperty.create("mount", SpeakerMount.class);

    /** Horizontal facings a speaker can take. */
    public static final int SPEAKER_FACINGS = 8;

    /**
     * `copy` builds a new block from a set of properties, as `SpeakerBlock` shows, and is handed
     * on to the superclass; the properties are forced solid first, whatever the shape.
     */
    public AbstractSpeakerBlock(BlockBehaviour.Properties properties, Function<BlockBehaviour.Properties, ? extends BaseEntityBlock> copy) {
        super(properties.forceSolidOn(), copy);
        // Rotation 0, grille on and floor mount are the starting defaults; `SpeakerBlock` then
        // replaces the mount with its kind's default.
        registerDefaultState(stateDefinition.any()
            .setValue(ROTATION, 0)
            .setValue(GRILLE, true)
            .setValue(MOUNT, SpeakerMount.FLOOR));
    }

    /** The voicing and height this block plays. */
    public abstract SpeakerKind kind();

    public static SpeakerMount mountOf(BlockState state) {
        // Any state lacking `MOUNT`, including a block that is no speaker, counts as a floor
        // mount.
        return state.hasProperty(MOUNT) ? state.getValue(MOUNT) : SpeakerMount.FLOOR;
    }

    /**
     * Moves this speaker to {@code mount} if its kind allows that mount.
     *
     * @return whether the kind allows {@code mount}
     */
    public boolean changeMount(Level level, BlockPos pos, BlockState state, SpeakerMount mount) {
        // A mount the kind refuses leaves the world untouched and reports false.
        if (!kind().allowsMount(mount)) {
            return false;
        }
        // Asking for the mount already in place writes nothing but still reports true, since the
        // kind allows it.
        if (mountOf(state) != mount) {
            // The rotation is converted for the new mount and written in the same `setBlock`, so
            // the state changes once rather than passing through a mount with the old rotation.
            int rotation = SpeakerMount.rotationOnMount(mount, state.getValue(ROTATION));
            level.setBlock(pos, state.setValue(MOUNT, mount).setValue(ROTATION, rotation), Block.UPDATE_ALL);
        }
        return true;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        SpeakerKind kind = kind();
        Direction clicked = context.getClickedFace();
        // The kind decides which mount a clicked face gives; the grille keeps its default of true.
        SpeakerMount mount = kind.mountForFace(clicked);
        // A wall speaker takes its rotation from the clicked wall; otherwise it turns by the
        // placer's yaw.
        int rotation = mount == SpeakerMount.WALL && clicked.getAxis().isHorizontal()
            ? SpeakerMount.wallRotation(clicked)
            : PlacementFacing.rotationToward(context.getRotation(), kind.placementFacings());
        // Only rotation and mount are chosen here; the pitch and yaw offset are set on the block
        // entity later in `setPlacedBy`.
        return defaultBlockState().setValue(ROTATION, rotation).setValue(MOUNT, mount);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ROTATION, GRILLE, MOUNT);
    }

    /**
     * The position of the speaker's main block for a block of it; a single-block speaker is its
     * own.
     */
    protected BlockPos speakerPos(BlockGetter level, BlockState state, BlockPos pos) {
        // Overrides must return the block that holds the `SpeakerBlockEntity`, because the clone,
        // click and drop handlers all read the entity at this position.
        return pos;
    }

    /** {@link #speakerPos} for whatever block is at {@code pos}, or {@code pos} itself if it is no speaker. */
    public static BlockPos speakerAt(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Lets code outside the block resolve any part of a speaker without knowing its class;
        // other blocks come back unchanged.
        return state.getBlock() instanceof AbstractSpeakerBlock block ? block.speakerPos(level, state, pos) : pos;
    }

    /** Copies the speaker's finish, settings and grille onto a cloned item. */
    protected ItemStack cloneItem(ItemStack stack, BlockGetter level, BlockPos clickedPos, BlockState clicked) {
        // Both state and entity are read at the main block, not the clicked part; the grille flag
        // is written even when no speaker entity is found there.
        BlockPos pos = speakerPos(level, clicked, clickedPos);
        BlockState state = level.getBlockState(pos);
        if (level.getBlockEntity(pos) instanceof SpeakerBlockEntity speaker) {
            ItemData.setFinish(stack, speaker.getFinish());
            ItemData.setSettings(stack, speaker.settings());
        }
        ItemData.setBlockState(stack, GRILLE, state.getValue(GRILLE));
        return stack;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Without a placer the aim keeps whatever the entity already holds, but the placement
        // check below still runs.
        if (placer != null) {
            if (level.getBlockEntity(pos) instanceof SpeakerBlockEntity speaker) {
                // Only a floor speaker takes its initial aim from the placer's look; other mounts
                // start level.
                if (mountOf(state) == SpeakerMount.FLOOR) {
                    // The initial aim comes only from the placer's vertical look angle; yaw is not
                    // read here.
                    PlacementFacing.Aim aim = PlacementFacing.aimAfterPlacement(placer.getXRot());
                    speaker.setPitch(aim.pitch());
                    speaker.setYawOffset(aim.yawOffset());
                } else {
                    speaker.setPitch(0.0f);
                    speaker.setYawOffset(0.0f);
                }
                // Marking the entity changed saves the new aim, and on the server the block update
                // sends it to clients.
                speaker.setChanged();
                if (!level.isClientSide()) {
                    level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
                }
            }
        }
        // Check the placement of this speaker and its run.
        SpeakerPlacementCheck.scheduleWithRun(level, pos, state);
    }

    protected void neighbourChanged(ServerLevel level, BlockPos pos, BlockState state, Direction side) {
        // A neighbour change on any part is checked from the main block; its state is fetched only
        // when that block is a different one.
        BlockPos speaker = speakerPos(level, state, pos);
        BlockState held = speaker.equals(pos) ? state : level.getBlockState(speaker);
        SpeakerPlacementCheck.scheduleWithRun(level, speaker, held);
    }

    /** The channel modes this block accepts, in cycle order. */
    public ChannelMode[] getValidModes() {
        return kind().validModes();
    }

    /**
     * An empty-hand click on any part acts on the main block's entity; a block with no speaker
     * entity passes the click on.
     */
    @NotNull
    protected InteractionResult useWithoutItem(@NotNull BlockState clicked, @NotNull Level level, @NotNull BlockPos clickedPos, Player player, @NotNull BlockHitResult hitResult) {
        // A held link tool handles the click itself.
        if (holdsLinkTool(player)) {
            return InteractionResult.PASS;
        }
        BlockPos pos = speakerPos(level, clicked, clickedPos);
        BlockState state = level.getBlockState(pos);
        if (level.getBlockEntity(pos) instanceof SpeakerBlockEntity sbe) {
            // Shift-right-click changes the channel mode
            if (player.isShiftKeyDown()) {
                // The mode changes only on the server and only when the lock lets this player
                // build; a refused player gets no change and no message.
                if (!level.isClientSide() && !LinkLock.refusesClick(level, player, pos, sbe.playsFor(), sbe.receiverLock(), ClickEdit.BUILDS)) {
                    ChannelMode[] modes = getValidModes();
                    // Starting at 0 means a current mode absent from the valid list restarts the
                    // cycle at the first mode.
                    int nextIdx = 0;
                    for (int i = 0; i < modes.length; i++) {
                        if (modes[i] == sbe.getChannelMode()) {
                            // Wraps to the start: with three modes and the current one at index 2,
                            // (2 + 1) % 3 gives 0.
                            nextIdx = (i + 1) % modes.length;
                            break;
                        }
                    }
                    sbe.setChannelMode(modes[nextIdx]);
                    sbe.setChanged();
                    level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
                    // The mode's label key is built from its enum name in lower case under
                    // `gui.soundstage.channel.`.
                    PlayerMessage.actionBar(player,
                        Component.translatable("chat.soundstage.speaker.channel_set",
                            Component.translatable("gui.soundstage.channel." + modes[nextIdx].name().toLowerCase(Locale.ROOT))));
                }
                // Shift-click reports success on both sides, even when the lock refused the
                // change.
                return InteractionResult.SUCCESS;
            } else {
                // Right-click opens the config screen
                if (level.isClientSide()) {
                    SoundstageClientInit.openSpeakerConfigScreen(sbe);
                }
                return InteractionResult.SUCCESS;
            }
        }
        return InteractionResult.PASS;
    }

    /** Whether {@code player} may edit this speaker. */
    public static boolean canEdit(Level level, Player player, SpeakerEndpoint speaker) {
        // Editing is allowed exactly when no refusal text comes back, so both checks share one
        // rule.
        return editRefusal(level, player, speaker) == null;
    }

    /** Why this speaker refuses {@code player}, or {@code null} when it does not. */
    @Nullable
    public static PlayerText editRefusal(Level level, Player player, SpeakerEndpoint speaker) {
        return LinkLock.memberRefusal(level, speaker.getBlockPos(), speaker.playsFor(), speaker.receiverLock(), player);
    }

    /** Whether this block takes shears, a casing or a grille material at all. */
    protected boolean acceptsFinish(BlockState state) {
        // The default takes every finish; subclasses return false to let item clicks pass through
        // untouched.
        return true;
    }

    @NotNull
    protected UseResult useWithItem(
            @NotNull ItemStack stack, @NotNull BlockState clicked, @NotNull Level level,
            @NotNull BlockPos clickedPos, @NotNull Player player,
            @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // Every case that does not apply returns PASS, so the item's own use can still run.
        UseResult skip = UseResult.PASS;
        BlockPos pos = speakerPos(level, clicked, clickedPos);
        BlockState state = level.getBlockState(pos);
        if (!acceptsFinish(state)) {
            return skip;
        }
        if (!(level.getBlockEntity(pos) instanceof SpeakerBlockEntity speaker)) {
            return skip;
        }

        boolean shears = stack.getItem() instanceof ShearsItem;
        // Only block items can be a casing or grille material; any other item gives null here.
        Block material = stack.getItem() instanceof BlockItem blockItem ? blockItem.getBlock() : null;
        // A block can be both at once; casing wins.
        boolean casing = material != null && SpeakerFinish.isCasingMaterial(material);
        boolean grille = material != null && SpeakerFinish.isGrilleMaterial(material);
        // An item that is neither shears nor a material passes through.
        if (!shears && !casing && !grille) {
            return skip;
        }
        // Shears only have something to cut when the grille is in place.
        if (shears && !state.getValue(GRILLE)) {
            // Shears on a speaker without its grille pass, so the shears are free for other uses.
            return skip;
        }

        if (level.isClientSide()) {
            // The client reports success at once without the lock check; the server decides
            // whether anything changes.
            return UseResult.SUCCESS;
        }
        // A refused player changes nothing, but the click is still used up.
        if (LinkLock.refusesClick(level, player, pos, speaker.playsFor(), speaker.receiverLock(), ClickEdit.BUILDS)) {
            return UseResult.CONSUME;
        }
        // Starts as the current state; only shearing and a grille material change it, so a casing
        // always ends in the entity-only branch.
        BlockState updated = state;
        if (shears) {
            updated = state.setValue(GRILLE, false);
            level.playSound(null, pos, SoundEvents.SHEEP_SHEAR, SoundSource.BLOCKS, 1.0f, 1.0f);
        } else if (casing) {
            speaker.setFinish(speaker.getFinish().withCasing(material));
            // The casing plays its own block's place sound at pitch 0.9.
            level.playSound(null, pos, material.defaultBlockState().getSoundType().getPlaceSound(), SoundSource.BLOCKS, 1.0f, 0.9f);
        } else {
            speaker.setFinish(speaker.getFinish().withGrille(material));
            // A grille material both sets the grille finish and turns the grille back on, so it
            // restores a sheared grille.
            updated = state.setValue(GRILLE, true);
            level.playSound(null, pos, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 1.0f, 1.0f);
        }
        // Compared by reference: a changed state goes through `setBlock`, otherwise only the block
        // entity is resent.
        if (updated != state) {
            level.setBlock(pos, updated, Block.UPDATE_ALL);
        } else {
            // The finish lives on the block entity, so sync it even though the state is unchanged.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        }
        return UseResult.SUCCESS;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The hook runs before the superclass handling, while the block and its entity are still
        // in place.
        breaking(level, pos, state, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Hook run before a player destroys the block. */
    protected void breaking(Level level, BlockPos pos, BlockState state, Player player) {
    }

    /** Copies the speaker's finish and settings onto the dropped item. */
    protected void writeDroppedItem(ItemStack drop, BlockEntity blockEntity) {
        // Copies onto the drop only when the entity is a speaker; other entities leave the drop as
        // it is.
        if (blockEntity instanceof SpeakerBlockEntity speaker) {
            ItemData.setFinish(drop, speaker.getFinish());
            ItemData.setSettings(drop, speaker.settings());
        }
    }

    /**
     * Stops the speaker's playback and unlinks it from the receiver it is linked to, if that
     * receiver is loaded.
     */
    public static void onSpeakerRemoved(Level level, BlockPos pos) {
        // Removal has effect only on the server; on the client it returns at once.
        if (!(level instanceof ServerLevel serverLevel)) return;

        // Playback is removed by position, before the entity is read, so it stops even when no
        // speaker entity remains.
        AudioManagerState.removePlayer(pos, serverLevel);

        if (level.getBlockEntity(pos) instanceof SpeakerBlockEntity speaker) {
            BlockPos receiverPos = speaker.getReceiverPos();
            if (receiverPos != null) {
                // Only a loaded receiver is unlinked; an unloaded one keeps its record of this
                // speaker.
                if (WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof ReceiverBlockEntity receiver) {
                    receiver.unlinkSpeaker(pos);
                    receiver.setChanged();
                    // The receiver is marked changed and resent so clients see the speaker gone
                    // from its links.
                    level.sendBlockUpdated(receiverPos, receiver.getBlockState(), receiver.getBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    protected void removed(Level level, BlockPos pos) {
        // The block's removal goes through the same static path that other code can call for a
        // position.
        onSpeakerRemoved(level, pos);
    }

    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(@NotNull Level level, @NotNull BlockState state, @NotNull BlockEntityType<T> type) {
        // One ticker serves every block entity type and runs only for speaker entities.
        return (tickLevel, tickPos, tickState, be) -> {
            if (be instanceof SpeakerBlockEntity speaker) {
                tickSpeaker(tickLevel, tickPos, speaker);
            }
        };
    }

    /** Runs the server and client tick of a speaker. */
    protected static void tickSpeaker(Level level, BlockPos pos, SpeakerBlockEntity speaker) {
        // Both ticks are called on every tick on either side; this method does not pick one by the
        // level's side.
        SpeakerBlockEntity.serverTick(level, pos, speaker);
        SpeakerBlockEntity.clientTick(level, pos, speaker);
    }
}
