/*
 * Implements a receiver block six pixels tall that turns in sixteen steps and is backed by a
 * ticking ReceiverBlockEntity. Placement records the placing player as owner and enters the block
 * in ReceiverDirectory. Using the block with a casing-material block item restamps its finish, and
 * an empty hand opens the receiver screen on the client. The finish travels into picked and
 * dropped items. Removal runs a fixed teardown on the server: the directory entry, the audio
 * player, then the speaker and screen back-links.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.api.receiver.Action;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.ReceiverActions;
import com.callaza.soundstage.audio.ReceiverDirectory;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.core.PlacementFacing;
import com.callaza.soundstage.core.link.MemberEntry;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.block.UseResult;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class ReceiverBlock extends SoundstageEntityBlock {

    /**
     * Sixteen-step rotation property; placement fills it from the placer's yaw.
     */
    public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;
    /**
     * Full 16x16 footprint but only 6 units tall, so the block is a flat slab for both outline and
     * collision.
     */
    protected static final VoxelShape SHAPE = Block.box(0.0, 0.0, 0.0, 16.0, 6.0, 16.0);

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    public ReceiverBlock(BlockBehaviour.Properties properties) {
        super(properties, ReceiverBlock::new);
        // Every declared property needs a default, so rotation starts at 0 until
        // getStateForPlacement sets it.
        registerDefaultState(this.stateDefinition.any().setValue(ROTATION, 0));
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        float yaw = context.getRotation();
        // The rotation value comes from PlacementFacing.rotationToward applied to the placer's
        // yaw, passing 4 as its second argument.
        return this.defaultBlockState().setValue(ROTATION, PlacementFacing.rotationToward(yaw, 4));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ROTATION);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return ModBlockEntities.RECEIVER_BLOCK_ENTITY.get().create(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns a ticker only when the requested type is the receiver's block
        // entity type, and otherwise null. The lambda hands level, position and state straight to
        // ReceiverBlockEntity.tick.
        return createTickerHelper(type, ModBlockEntities.RECEIVER_BLOCK_ENTITY.get(), (tl, tp, ts, te) -> te.tick(tl, tp, ts));
    }

    @Override
    protected ItemStack cloneItem(ItemStack stack, BlockGetter level, BlockPos pos, BlockState state) {
        if (level.getBlockEntity(pos) instanceof ReceiverBlockEntity receiver) {
            // Pick-block copies carry the current finish, so a picked item places a receiver with
            // the same casing.
            ItemData.setFinish(stack, receiver.getFinish());
        }
        return stack;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Owner and directory state live on the server only. A placer that is not a Player leaves
        // the receiver with no owner and no directory entry.
        if (level.isClientSide()) return;
        if (placer instanceof Player p && level.getBlockEntity(pos) instanceof ReceiverBlockEntity receiver) {
            receiver.setOwnerUUID(p.getUUID());
            ReceiverDirectory.placed(level, pos, p.getUUID());
        }
    }

    @Override
    protected UseResult useWithItem(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // PASS is the result for any item that is not a casing-material block item, or when no
        // receiver entity is present.
        UseResult skip = UseResult.PASS;
        // Stamp a casing material onto the receiver's finish.
        if (stack.getItem() instanceof BlockItem bi && SpeakerFinish.isCasingMaterial(bi.getBlock())
                && level.getBlockEntity(pos) instanceof ReceiverBlockEntity receiver) {
            // The client reports success at once so the hand swings, but it changes nothing; the
            // server does the restamp.
            if (level.isClientSide()) {
                return UseResult.SUCCESS;
            }
            // A refusal for the LINK action returns CONSUME, which ends the interaction without
            // touching the finish.
            if (LinkLock.refuse(player, ReceiverActions.refusal(level, pos, receiver, player, Action.LINK))) {
                return UseResult.CONSUME;
            }
            // withCasing swaps only the casing. setFinish skips an unchanged finish and otherwise
            // marks the entity dirty and syncs clients.
            receiver.setFinish(receiver.getFinish().withCasing(bi.getBlock()));
            // Plays the casing block's own place sound at a slightly lowered pitch of 0.9.
            level.playSound(null, pos, bi.getBlock().defaultBlockState().getSoundType().getPlaceSound(), SoundSource.BLOCKS, 1.0f, 0.9f);
            return UseResult.SUCCESS;
        }
        return skip;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // When holdsLinkTool reports true, PASS lets the held item's own use run instead of the
        // screen opening.
        if (holdsLinkTool(player)) {
            return InteractionResult.PASS;
        }
        BlockEntity entity = level.getBlockEntity(pos);
        // The screen opens only on the client. Both sides still return SUCCESS.
        if (level.isClientSide() && entity instanceof ReceiverBlockEntity receiver) {
            SoundstageClientInit.openReceiverScreen(receiver);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void writeDroppedItem(ItemStack drop, BlockEntity blockEntity) {
        if (blockEntity instanceof ReceiverBlockEntity receiver) {
            // Dropped items carry the finish, just as picked items do in cloneItem.
            ItemData.setFinish(drop, receiver.getFinish());
        }
    }

    @Override
    protected void removed(Level level, BlockPos pos) {
        onReceiverRemoved(level, pos);
    }

    /**
     * The two unlink steps look up the ReceiverBlockEntity at pos and do nothing if it is gone.
     * This only has an effect while the entity is still retrievable. The method returns at once on
     * a client level.
     */
    public static void onReceiverRemoved(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // Drop the receiver from the directory.
        ReceiverDirectory.removed(level, pos);

        // Stop the audio player at this position.
        AudioManagerState.removePlayer(pos, serverLevel);

        // Clear speaker bindings that still point at this receiver.
        unlinkSpeakers(level, pos);
        // Detach screens that still point at this receiver.
        unlinkScreens(level, pos);
    }

    private static void unlinkSpeakers(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof ReceiverBlockEntity receiver) {
            for (MemberEntry member : receiver.members().members()) {
                // Only members flagged as audio are speakers with a back-link to clear. Screens
                // are handled in unlinkScreens.
                if (!member.audio()) continue;

                SpeakerEndpoint speaker = SpeakerEndpoint.at(level, BlockPos.of(member.pos()));

                // The speaker is relinked to null only if it still names this receiver, so a
                // speaker already bound elsewhere keeps that binding.
                if (SpeakerEndpoint.names(speaker, pos)) {
                    speaker.relink(null);
                }
            }
            // Clears the position list and the member table together, then marks the entity dirty
            // so the cleared state is saved.
            receiver.clearSpeakers();
            receiver.setChanged();
        }
    }

    private static void unlinkScreens(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof ReceiverBlockEntity receiver) {
            // Iterates over a copy of the read-only view, so the later clearScreens cannot change
            // the sequence being walked.
            for (BlockPos screenPos : new ArrayList<>(receiver.getScreens())) {
                // Screens in unloaded chunks are skipped and keep their receiver position, yet
                // they are still dropped from the list below.
                if (WorldAccess.blockEntityIfLoaded(level, screenPos) instanceof ScreenBlockEntity screen
                        && pos.equals(screen.getReceiverPos())) {
                    screen.setReceiverPos(null);
                }
            }
            receiver.clearScreens();
            receiver.setChanged();
        }
    }
}
