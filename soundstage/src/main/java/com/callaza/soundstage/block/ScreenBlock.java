/*
 * Defines a flat display panel block that can join with neighbouring panels into a larger display
 * tied to a receiver. Placement picks a facing, and setPlacedBy links a new panel to the receiver
 * of an adjoining linked panel. onPlace and removed report layout changes to ScreenBlockEntity.
 * Item clicks go through anchorOf, which resolves the display's anchor screen. There a soundbar
 * item can be docked, or the docked soundbar can be reshaped or removed, with LinkLock checked
 * before any change. Breaking a panel that holds a soundbar adds a speaker item carrying the
 * soundbar's finish, settings and grille.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.api.receiver.Action;
import com.callaza.soundstage.audio.ReceiverActions;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.block.speaker.SpeakerSettings;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.registry.ModBlocks;
import com.callaza.soundstage.registry.ModItems;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.block.UseResult;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class ScreenBlock extends SoundstageEntityBlock {
	/**
	 * Each shape is a panel one sixteenth thick, set on the side of the cell opposite its facing.
	 * Facing north, it fills z 15..16, so its front looks north.
	 */
	private static final VoxelShape NORTH_SHAPE = Block.box(0, 0, 15, 16, 16, 16);
	private static final VoxelShape SOUTH_SHAPE = Block.box(0, 0, 0, 16, 16, 1);
	private static final VoxelShape WEST_SHAPE = Block.box(15, 0, 0, 16, 16, 16);
	private static final VoxelShape EAST_SHAPE = Block.box(0, 0, 0, 1, 16, 16);

	public static final Property<Direction> FACING = HorizontalDirectionalBlock.FACING;
	
	public ScreenBlock(BlockBehaviour.Properties properties) {
		super(properties, ScreenBlock::new);
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
	}
	
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		Direction clickedFace = context.getClickedFace();
		// A clicked wall side is used directly: clicking a block's east face gives EAST, and the
		// panel sits against that block. A click on a top or bottom face instead turns the panel
		// toward the player, opposite their horizontal look direction.
		Direction facing = clickedFace.getAxis().isHorizontal() ? clickedFace : context.getHorizontalDirection().getOpposite();
		return defaultBlockState().setValue(FACING, facing);
	}
	
	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}
	
	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		VoxelShape shape;
		switch (state.getValue(FACING)) {
			case SOUTH -> shape = SOUTH_SHAPE;
			case WEST -> shape = WEST_SHAPE;
			case EAST -> shape = EAST_SHAPE;
			// NORTH is the fallback, which also covers any non-horizontal value.
			default -> shape = NORTH_SHAPE;
		}
		return shape;
	}
	
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return ModBlockEntities.SCREEN_BLOCK_ENTITY.get().create(pos, state);
	}
	
	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Only the server ticks screens. The lambda hands level, position and state to
		// ScreenBlockEntity.tick.
		if (level.isClientSide()) return null;
		return createTickerHelper(type, ModBlockEntities.SCREEN_BLOCK_ENTITY.get(), (tickLevel, pos, tickState, screen) -> screen.tick(tickLevel, pos, tickState));
	}
	
	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		if (!level.isClientSide() && placer instanceof Player player) {
			if (level.getBlockEntity(pos) instanceof ScreenBlockEntity screen) {
				// Link to the receiver of the first same-facing, linked neighbour in this plane
				// whose receiver lets the player link.
				Direction facing = state.getValue(FACING);
				for (BlockPos neighbour : ScreenBlockEntity.inPlaneNeighbours(pos, facing)) {
					// Neighbours are read only if loaded, and a neighbour with a different facing
					// or no receiver is skipped. A neighbour whose receiver refuses the link
					// doesn't stop the loop; the next one is tried. If none qualifies, the panel
					// stays unlinked.
					if (WorldAccess.blockEntityIfLoaded(level, neighbour) instanceof ScreenBlockEntity other && other.getBlockState().getValue(FACING) == facing && other.getReceiverPos() != null) {
						BlockPos receiverPos = other.getReceiverPos();
						if (WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof ReceiverBlockEntity receiver && ReceiverActions.refusal(level, receiverPos, receiver, player, Action.LINK) == null) {
							receiver.linkScreen(pos);
							receiver.setChanged();
							// The receiver is marked changed and a block update is sent so its new
							// screen list is both saved and synced. Only then does the screen
							// record its receiver, and the method returns after the first success.
							level.sendBlockUpdated(receiverPos, receiver.getBlockState(), receiver.getBlockState(), Block.UPDATE_ALL);
							screen.setReceiverPos(receiverPos);
							return;
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		super.onPlace(state, level, pos, oldState, movedByPiston);
		// Runs for every placement, including piston moves, so the panel grid around pos is
		// recomputed.
		ScreenBlockEntity.layoutChanged(level, pos);
	}
	
	protected void removed(Level level, BlockPos pos) {
		// Only the server tells the block entity it left the world.
		if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ScreenBlockEntity screen) screen.removedFromWorld();
	}
	
	@Override
	public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
		// The base drops are copied into a new ArrayList so the soundbar item can be appended.
		List<ItemStack> drops = new ArrayList<>(super.getDrops(state, params));
		// a soundbar docked on this panel drops as a speaker item
		if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof ScreenBlockEntity screen && screen.dropsSoundbarOnRemoval())
			drops.add(soundbarDrop(screen));
		return drops;
	}
	
	/** The soundbar a docked panel held, as the speaker item it came from. */
	private static ItemStack soundbarDrop(ScreenBlockEntity screen) {
		ItemStack drop = new ItemStack(ModItems.speaker(SpeakerKind.SOUNDBAR).get());
		ItemData.setFinish(drop, screen.getSoundbarFinish());
		ItemData.setSettings(drop, screen.getSoundbarSettings());
		ItemData.setBlockState(drop, AbstractSpeakerBlock.GRILLE, screen.isSoundbarGrille());
		return drop;
	}
	
	/** The anchor screen of the display {@code pos} belongs to, or the screen at {@code pos}
	 * itself if it has no layout or the anchor isn't loaded; {@code null} if there is no screen. */
	@Nullable
	private static ScreenBlockEntity anchorOf(Level level, BlockPos pos, BlockState state) {
		if (!(level.getBlockEntity(pos) instanceof ScreenBlockEntity screen)) return null;
		DisplayLayout layout = screen.getDisplayLayout();
		if (layout == null) return screen;
		BlockPos anchorPos = ScreenBlockEntity.anchorPosition(pos, state.getValue(FACING), layout);
		// The anchor may lie in another chunk, so it is fetched only if loaded; otherwise the
		// clicked screen serves in its place.
		return WorldAccess.blockEntityIfLoaded(level, anchorPos) instanceof ScreenBlockEntity anchor ? anchor : screen;
	}
	
	protected UseResult useWithItem(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// With the link tool in either hand the click passes through, so the tool's own item use
		// handles it.
		if (holdsLinkTool(player)) return UseResult.PASS;
		ScreenBlockEntity anchor = anchorOf(level, pos, state);
		if (anchor == null) return UseResult.PASS;
		// All dock and soundbar edits go through the anchor's dock holder, not the clicked panel.
		// Docking needs holder to be null.
		ScreenBlockEntity holder = anchor.dockHolder();
		// dock a soundbar onto the display
		if (stack.is(ModItems.speaker(SpeakerKind.SOUNDBAR).get()) && holder == null) {
			// The client reports success without doing anything; the server does the real work.
			if (level.isClientSide()) return UseResult.SUCCESS;
			// check the lock before the item is consumed
			if (LinkLock.refusesClick(level, player, pos, anchor.getReceiverPos(), anchor.receiverLock(), ClickEdit.BUILDS))
				return UseResult.CONSUME;
			SpeakerFinish finish = ItemData.finish(stack);
			SpeakerSettings settings = ItemData.settings(stack);
			// Falls back to the soundbar block's default state when the item carries none. The
			// hasProperty check treats a stored state without GRILLE as having no grille.
			BlockState carried = ItemData.blockState(stack, ModBlocks.speaker(SpeakerKind.SOUNDBAR).get().defaultBlockState());
			boolean grille = carried.hasProperty(AbstractSpeakerBlock.GRILLE) && carried.getValue(AbstractSpeakerBlock.GRILLE);
			// A refused dock returns CONSUME without shrinking the stack, so the item is kept.
			// Creative players never lose it.
			if (!anchor.dockSoundbar(finish, grille, settings)) return UseResult.CONSUME;
			if (!player.getAbilities().instabuild) stack.shrink(1);
			level.playSound(null, pos, SoundEvents.METAL_PLACE, SoundSource.BLOCKS, 1f, 1f);
			return UseResult.SUCCESS;
		}
		// With a soundbar docked: shears strip its grille, or pop the soundbar off when it has
		// none; casing and grille materials change its finish.
		if (holder != null) {
			boolean shears = stack.getItem() instanceof ShearsItem;
			Block material = stack.getItem() instanceof BlockItem item ? item.getBlock() : null;
			boolean casing = material != null && SpeakerFinish.isCasingMaterial(material);
			boolean grilleMat = material != null && SpeakerFinish.isGrilleMaterial(material);
			// Any other item falls through to PASS.
			if (shears || casing || grilleMat) {
				if (level.isClientSide()) return UseResult.SUCCESS;
				// popping the soundbar off counts as breaking it; the other edits need only the lock
				ClickEdit edit = shears && !holder.isSoundbarGrille() ? ClickEdit.BREAKS : ClickEdit.LOCK_ONLY;
				if (LinkLock.refusesClick(level, player, holder.getBlockPos(), holder.getReceiverPos(), holder.receiverLock(), edit))
					return UseResult.CONSUME;
				if (shears) {
					if (holder.isSoundbarGrille()) {
						holder.setSoundbarFinish(holder.getSoundbarFinish(), false);
						level.playSound(null, pos, SoundEvents.SHEEP_SHEAR, SoundSource.BLOCKS, 1f, 1f);
					} else {
						// The drop is built from the holder before clearSoundbar, so the item
						// keeps the current finish, settings and grille.
						Block.popResource(level, pos, soundbarDrop(holder));
						holder.clearSoundbar();
						level.playSound(null, pos, SoundEvents.METAL_BREAK, SoundSource.BLOCKS, 0.9f, 1.1f);
					}
				} else if (casing) {
					holder.setSoundbarFinish(holder.getSoundbarFinish().withCasing(material), holder.isSoundbarGrille());
					level.playSound(null, pos, material.defaultBlockState().getSoundType().getPlaceSound(), SoundSource.BLOCKS, 1f, 0.9f);
				} else {
					holder.setSoundbarFinish(holder.getSoundbarFinish().withGrille(material), true);
					level.playSound(null, pos, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 1f, 1f);
				}
				return UseResult.SUCCESS;
			}
		}
		return UseResult.PASS;
	}
	
	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
		if (holdsLinkTool(player)) return InteractionResult.PASS;
		// open the display configure GUI for the clicked panel
		if (level.isClientSide() && level.getBlockEntity(pos) instanceof ScreenBlockEntity screen) SoundstageClientInit.openDisplayScreen(screen);
		// Success is returned on both sides, so the click is consumed even though only the client
		// opens the GUI.
		return InteractionResult.SUCCESS;
	}
}
