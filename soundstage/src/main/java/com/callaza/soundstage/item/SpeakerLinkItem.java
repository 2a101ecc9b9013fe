/*
 * Links speakers and display screens to a receiver in two clicks, using a position saved in the
 * stack's custom data under "ReceiverPos". Clicking a receiver saves its position. Clicking a
 * speaker then links it to that receiver and detaches it from any earlier one. Clicking a screen
 * relinks every screen of its display. A sneak-click on a linked speaker or screen removes the
 * link instead. Each change writes both sides, the receiver's member lists and the member's own
 * receiver position, and sends block updates. Lock checks and distance limits run before any state
 * is modified.
 */
package com.callaza.soundstage.item;

import com.callaza.soundstage.block.ClickEdit;
import com.callaza.soundstage.block.LinkLock;
import com.callaza.soundstage.block.PortableMiniBlockEntity;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.core.LinkTrail;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.PlayerMessage;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.block.SaveView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class SpeakerLinkItem extends Item {
    /// The longest a link may stretch, in blocks.
    public static final int MAX_LINK_DISTANCE = 128;

    /**
     * The count passed to LinkTrail.sample for the dust trail drawn after a successful speaker
     * link.
     */
    private static final int MAX_LINK_TRAIL_PARTICLES = 48;

    public SpeakerLinkItem(Properties properties) {
        super(properties);
    }

    /// A candidate is in range if it is near the receiver or near any other
    /// speaker already linked to that receiver.
    public static boolean withinMesh(Level level, BlockPos candidate, BlockPos receiverPos) {
        // The check compares squared distances, so no square root is needed. For example, a
        // candidate 150 blocks from the receiver but 20 blocks from an already linked speaker
        // fails the first test and then passes inside the loop.
        long maxSqr = (long) MAX_LINK_DISTANCE * MAX_LINK_DISTANCE;
        if (candidate.distSqr(receiverPos) <= maxSqr) {
            return true;
        }
        // If the receiver is not loaded, only the direct distance to it counts.
        if (WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof ReceiverBlockEntity console) {
            for (BlockPos member : console.getSpeakers()) {
                // The candidate's own entry is skipped, so a speaker already in the list cannot
                // bring itself into range.
                if (!member.equals(candidate) && candidate.distSqr(member) <= maxSqr) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // All link state is written on the server. The client only reports success.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        Player player = context.getPlayer();
        // Without a player there is no one to check locks for or to message, so the click is
        // passed on.
        if (player == null) return InteractionResult.PASS;

        // The clicked position is normalized through speakerAt before the block entity lookup.
        // Every later step, including the stored links, uses this normalized position.
        BlockPos clickedPos = AbstractSpeakerBlock.speakerAt(level, context.getClickedPos());
        BlockEntity be = level.getBlockEntity(clickedPos);
        ItemStack stack = context.getItemInHand();

        // Sneak-click unlinks a linked speaker or a whole display.
        if (player.isShiftKeyDown()) {
            // A party box never qualifies, and a portable mini qualifies only when it is linked
            // externally. The speaker must also currently have a receiver. Any other sneak-click
            // falls through to the normal linking paths below.
            if (be instanceof SpeakerBlockEntity speaker && speaker.kind() != SpeakerKind.PARTY_BOX
                    && (speaker.kind() != SpeakerKind.PORTABLE_MINI
                    || be instanceof PortableMiniBlockEntity portable && portable.isLinkedExternally())
                    && speaker.getReceiverPos() != null) {
                return unlinkSpeaker(level, player, clickedPos, speaker);
            }
            if (be instanceof ScreenBlockEntity screen && screen.getReceiverPos() != null) {
                return unlinkDisplay(level, player, clickedPos, screen);
            }
        }

        // Clicking a receiver saves it whether or not the player is sneaking. It replaces any
        // earlier ReceiverPos and keeps the other keys already in the custom data.
        if (be instanceof ReceiverBlockEntity) {
            CompoundTag tag = ItemData.customData(stack);
            if (tag == null) {
                tag = new CompoundTag();
            }
            // The position is packed with BlockPos.asLong and has no dimension. A later link
            // resolves it in whatever level the speaker or screen is clicked in.
            tag.putLong("ReceiverPos", clickedPos.asLong());
            ItemData.setCustomData(stack, tag);
            PlayerMessage.actionBar(player, Component.translatable("chat.soundstage.link.receiver_saved"));
            return InteractionResult.SUCCESS;
        }

        if (be instanceof SpeakerBlockEntity speaker) {
            // Party boxes are refused before the stack is read, so they cannot be linked with this
            // tool.
            if (speaker.kind() == SpeakerKind.PARTY_BOX) {
                PlayerMessage.actionBar(player, Component.translatable("chat.soundstage.link.party_box"));
                return InteractionResult.SUCCESS;
            }
            CompoundTag tag = ItemData.customData(stack);
            if (tag != null && tag.contains("ReceiverPos")) {
                // The packed long is decoded back into a position. The default is not used,
                // because the key was checked just above.
                BlockPos receiverPos = BlockPos.of(SaveView.reader(tag).getLong("ReceiverPos", 0L));

                // The speaker must be in reach of the receiver or of one of its
                // already linked speakers.
                if (!withinMesh(level, clickedPos, receiverPos)) {
                    PlayerMessage.actionBar(player, Component.translatable("chat.soundstage.link.too_far_chain", MAX_LINK_DISTANCE));
                    return InteractionResult.SUCCESS;
                }

                // Both the speaker's lock and the new receiver's lock must allow the link.
                if (LinkLock.refusesClick(level, player, clickedPos, speaker.playsFor(), speaker.receiverLock(), ClickEdit.BUILDS)) {
                    return InteractionResult.SUCCESS;
                }
                BlockEntity managerEntity = WorldAccess.blockEntityIfLoaded(level, receiverPos);
                // An unloaded receiver skips this lock check and the capacity check, and ends at
                // the receiver_gone message below.
                if (managerEntity instanceof ReceiverBlockEntity && LinkLock.refuse(player, LinkLock.refusal(level, receiverPos, LinkLock.NONE, player))) {
                    return InteractionResult.SUCCESS;
                }
                // Capacity is checked before the old receiver is detached, so a full target leaves
                // the speaker's existing link untouched.
                if (managerEntity instanceof ReceiverBlockEntity manager && manager.full(clickedPos)) {
                    PlayerMessage.actionBar(player, Component.translatable("chat.soundstage.link.too_many", 1024));
                    return InteractionResult.SUCCESS;
                }

                if (managerEntity instanceof ReceiverBlockEntity manager) {
                    BlockPos oldManager = speaker.getReceiverPos();
                    // Relinking to the same receiver skips the detach. linkSpeaker then decides
                    // whether the receiver's list actually changes.
                    if (oldManager != null && !oldManager.equals(receiverPos)) {
                        // If the old receiver is not loaded its list is not edited, but the
                        // speaker's own field is still overwritten below.
                        BlockEntity oldManagerEntity = WorldAccess.blockEntityIfLoaded(level, oldManager);
                        if (oldManagerEntity instanceof ReceiverBlockEntity old) {
                            old.unlinkSpeaker(clickedPos);
                            old.setChanged();
                            level.sendBlockUpdated(oldManager, oldManagerEntity.getBlockState(), oldManagerEntity.getBlockState(), 3);
                        }
                    }

                    // The boolean from linkSpeaker only gates saving and updating the receiver.
                    // The speaker side is written either way, so a repeat link still refreshes it.
                    if (manager.linkSpeaker(clickedPos)) {
                        manager.setChanged();
                        level.sendBlockUpdated(receiverPos, managerEntity.getBlockState(), managerEntity.getBlockState(), 3);
                    }
                    speaker.setReceiverPos(receiverPos);
                    speaker.setChanged();
                    level.sendBlockUpdated(clickedPos, speaker.getBlockState(), speaker.getBlockState(), 3);
                    PlayerMessage.actionBar(player, Component.translatable("chat.soundstage.link.speaker_linked"));

                    // The particles need a ServerLevel to be broadcast. Other Level types get the
                    // link without the trail.
                    if (level instanceof ServerLevel server) {
                        double[] trail = LinkTrail.sample(
                                clickedPos.getX(), clickedPos.getY(), clickedPos.getZ(),
                                receiverPos.getX(), receiverPos.getY(), receiverPos.getZ(),
                                MAX_LINK_TRAIL_PARTICLES);
                        // sample returns a flat array of x, y, z triples. Each triple spawns one
                        // redstone dust particle with no spread and no speed.
                        for (int i = 0; i < trail.length; i += 3) {
                            server.sendParticles(DustParticleOptions.REDSTONE,
                                    trail[i], trail[i + 1], trail[i + 2], 1, 0.0, 0.0, 0.0, 0.0);
                        }
                    }
                    return InteractionResult.SUCCESS;
                }
                // Reached when the saved receiver is not loaded or is no longer a receiver.
                PlayerMessage.actionBar(player, Component.translatable("chat.soundstage.link.receiver_gone"));
            } else {
                PlayerMessage.actionBar(player, Component.translatable("chat.soundstage.link.receiver_first"));
            }
        } else if (be instanceof ScreenBlockEntity screen) {
            CompoundTag tag = ItemData.customData(stack);
            if (tag != null && tag.contains("ReceiverPos")) {
                BlockPos receiverPos = BlockPos.of(SaveView.reader(tag).getLong("ReceiverPos", 0L));

                // Screens are measured only against the receiver itself, not against the speaker
                // mesh, which is why their message key differs.
                long maxSqr = (long) MAX_LINK_DISTANCE * MAX_LINK_DISTANCE;
                if (clickedPos.distSqr(receiverPos) > maxSqr) {
                    PlayerMessage.actionBar(player, Component.translatable("chat.soundstage.link.too_far", MAX_LINK_DISTANCE));
                    return InteractionResult.SUCCESS;
                }

                // Unlike the speaker path, a missing receiver is reported before any lock is
                // checked.
                if (!(WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof ReceiverBlockEntity newManager)) {
                    PlayerMessage.actionBar(player, Component.translatable("chat.soundstage.link.receiver_gone"));
                    return InteractionResult.SUCCESS;
                }
                if (LinkLock.refuse(player, LinkLock.refusal(level, receiverPos, LinkLock.NONE, player))) {
                    return InteractionResult.SUCCESS;
                }

                // Linking one screen links every screen of its display.
                Direction facing = screen.getBlockState().getValue(ScreenBlock.FACING);
                // The display is found from the clicked screen and its facing. Its member
                // positions cover every screen of that display, including the clicked one.
                DisplayLayout layout = ScreenBlockEntity.findDisplay(level, clickedPos, facing);
                List<BlockPos> members = ScreenBlockEntity.memberPositions(clickedPos, facing, layout);

                // Every old receiver's lock is checked before anything changes:
                // one refusal aborts the whole link.
                Set<BlockPos> checkedOldReceivers = new HashSet<>();
                for (BlockPos memberPos : members) {
                    if (WorldAccess.blockEntityIfLoaded(level, memberPos) instanceof ScreenBlockEntity member) {
                        BlockPos oldReceiver = member.getReceiverPos();
                        // Because the conditions short-circuit, the lock of a given old receiver
                        // is tested only once, when add first returns true. That test uses the
                        // lock of the first member found linked to that receiver.
                        if (oldReceiver != null && !oldReceiver.equals(receiverPos)
                                && checkedOldReceivers.add(oldReceiver)
                                && LinkLock.refuse(player, LinkLock.refusal(level, oldReceiver, member.receiverLock(), player))) {
                            return InteractionResult.SUCCESS;
                        }
                    }
                }
                // Members that are not loaded screens are skipped and not counted.
                int linked = 0;
                for (BlockPos memberPos : members) {
                    if (WorldAccess.blockEntityIfLoaded(level, memberPos) instanceof ScreenBlockEntity member) {
                        BlockPos oldReceiver = member.getReceiverPos();
                        if (oldReceiver != null && !oldReceiver.equals(receiverPos)
                                && WorldAccess.blockEntityIfLoaded(level, oldReceiver) instanceof ReceiverBlockEntity old) {
                            old.unlinkScreen(memberPos);
                            old.setChanged();
                            level.sendBlockUpdated(oldReceiver, old.getBlockState(), old.getBlockState(), 3);
                        }
                        // Members already on this receiver skip the detach but are still passed to
                        // linkScreen and counted.
                        newManager.linkScreen(memberPos);
                        member.setReceiverPos(receiverPos);
                        linked++;
                    }
                }
                // The new receiver is saved and updated once after the loop, not once per member.
                newManager.setChanged();
                level.sendBlockUpdated(receiverPos, newManager.getBlockState(), newManager.getBlockState(), 3);
                // For example, a single panel gets the singular message, while a wall of six
                // loaded screens reports 6.
                PlayerMessage.actionBar(player, linked == 1
                        ? Component.translatable("chat.soundstage.link.screen_linked")
                        : Component.translatable("chat.soundstage.link.display_linked", linked));
                return InteractionResult.SUCCESS;
            } else {
                PlayerMessage.actionBar(player, Component.translatable("chat.soundstage.link.receiver_first"));
            }
        }

        // Any other block, and every path that only sent a message, still consumes the click.
        return InteractionResult.SUCCESS;
    }

    /// Removes the speaker's link on both the speaker and its receiver.
    private static InteractionResult unlinkSpeaker(Level level, Player player, BlockPos pos, SpeakerBlockEntity speaker) {
        // The lock check happens before any field is cleared, so a refusal leaves both sides
        // linked.
        if (LinkLock.refusesClick(level, player, pos, speaker.playsFor(), speaker.receiverLock(), ClickEdit.BUILDS)) {
            return InteractionResult.SUCCESS;
        }
        BlockPos receiverPos = speaker.getReceiverPos();
        // If the receiver is not loaded, only the speaker's side of the link is cleared.
        if (receiverPos != null && WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof ReceiverBlockEntity manager) {
            manager.unlinkSpeaker(pos);
            manager.setChanged();
            level.sendBlockUpdated(receiverPos, manager.getBlockState(), manager.getBlockState(), 3);
        }
        speaker.setReceiverPos(null);
        speaker.setChanged();
        // The block update sends the cleared link to clients, so the speaker shows as unlinked
        // without waiting for another save.
        level.sendBlockUpdated(pos, speaker.getBlockState(), speaker.getBlockState(), 3);
        PlayerMessage.actionBar(player, Component.translatable("chat.soundstage.link.speaker_unlinked"));
        return InteractionResult.SUCCESS;
    }

    /// Drop every screen of the display's link, the whole wall at once.
    public static InteractionResult unlinkDisplay(Level level, Player player, BlockPos pos, ScreenBlockEntity screen) {
        // The same display expansion as in linking, so unlinking any one screen affects the whole
        // display.
        Direction facing = screen.getBlockState().getValue(ScreenBlock.FACING);
        DisplayLayout layout = ScreenBlockEntity.findDisplay(level, pos, facing);
        List<BlockPos> members = ScreenBlockEntity.memberPositions(pos, facing, layout);

        // Check every lock before cutting a single link: one refusal leaves
        // all of them linked.
        Set<BlockPos> checkedReceivers = new HashSet<>();
        for (BlockPos memberPos : members) {
            if (WorldAccess.blockEntityIfLoaded(level, memberPos) instanceof ScreenBlockEntity member) {
                BlockPos receiver = member.getReceiverPos();
                // Screens without a receiver need no check. Each distinct receiver is checked
                // once, using the lock of the first member found linked to it.
                if (receiver != null && checkedReceivers.add(receiver)
                        && LinkLock.refuse(player, LinkLock.refusal(level, receiver, member.receiverLock(), player))) {
                    return InteractionResult.SUCCESS;
                }
            }
        }
        int unlinked = 0;
        for (BlockPos memberPos : members) {
            if (WorldAccess.blockEntityIfLoaded(level, memberPos) instanceof ScreenBlockEntity member) {
                BlockPos receiverPos = member.getReceiverPos();
                // Members with no link are not counted, so the reported total covers only links
                // that were actually dropped.
                if (receiverPos == null) continue;
                if (WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof ReceiverBlockEntity manager) {
                    manager.unlinkScreen(memberPos);
                    manager.setChanged();
                    level.sendBlockUpdated(receiverPos, manager.getBlockState(), manager.getBlockState(), 3);
                }
                // The screen's field is cleared even when its receiver is not loaded.
                member.setReceiverPos(null);
                unlinked++;
            }
        }
        // The message reports how many links were removed, which can be zero when no member of the
        // display was linked.
        PlayerMessage.actionBar(player, Component.translatable("chat.soundstage.link.display_unlinked", unlinked));
        return InteractionResult.SUCCESS;
    }

}
