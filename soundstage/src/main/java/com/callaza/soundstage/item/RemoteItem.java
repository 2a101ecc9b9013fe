/*
 * Links a remote to a receiver and lets the holder open that receiver's controls from a distance.
 * A sneak-use on a block stores the receiver's dimension and position in the stack, plus a finish
 * that copies the receiver's casing. An ordinary use reads that link on the server, checks the
 * dimension, range, loaded state and access, then sends a packet naming the receiver. On the
 * client both paths only stamp the time and hand of the press into static fields that other code
 * reads through flashNanos and flashHand. The tooltip reports the link state and the linked
 * location.
 */
package com.callaza.soundstage.item;

import com.callaza.soundstage.api.receiver.Action;
import com.callaza.soundstage.audio.ReceiverActions;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.network.RemoteOpenS2CPacket;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.PlayerMessage;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.Players;
import dev.calbevel.armalib.platform.network.Network;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/// A remote control for a receiver. Sneak-use on a receiver links the remote to
/// it and copies its casing; use anywhere else opens the linked receiver's controls.
public class RemoteItem extends Item {

    /// The System.nanoTime() of the last client-side use of a remote.
    private static volatile long flashNanos;

    /// The hand of the last client-side use of a remote.
    private static volatile InteractionHand flashHand;

    public RemoteItem(Properties properties) {
        super(properties);
    }

    /// The System.nanoTime() of the last client-side use of a remote.
    public static long flashNanos() {
        return flashNanos;
    }

    /// The hand of the last client-side use of a remote.
    public static InteractionHand flashHand() {
        return flashHand;
    }

    /**
     * Called only from the client branches of useOn and use, so the stamps track client-side
     * presses only. Readers compare the nanoTime stamp with the current time to measure how long
     * ago the press happened.
     */
    private static void flashed(InteractionHand hand) {
        flashNanos = System.nanoTime();
        flashHand = hand;
    }

    /// Sneak-use on a receiver links the remote to it and takes over its casing.
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Without sneaking, PASS is returned so the click is not consumed here and the item's
        // ordinary use can run.
        if (player != null && player.isSecondaryUseActive()) {
            Level level = context.getLevel();
            // The client records the flash and reports success. The link itself is written only by
            // the server branch below.
            if (level.isClientSide()) {
                flashed(context.getHand());
                return InteractionResult.SUCCESS;
            }
            BlockPos pos = context.getClickedPos();
            ItemStack stack = context.getItemInHand();
            // A sneak-use on any block that is not a receiver still returns SUCCESS. It consumes
            // the click and leaves the stack unchanged.
            if (level.getBlockEntity(pos) instanceof ReceiverBlockEntity console) {
                // Linking must be allowed by the receiver's access rules.
                if (ReceiverActions.refusal(level, pos, console, player, Action.LINK) != null) {
                    // A refusal still consumes the click. The stack keeps whatever link and finish
                    // it had before.
                    return InteractionResult.SUCCESS;
                }
                // The finish starts from the default, and only the receiver's casing block is
                // carried over, so no other finish traits are copied.
                ItemData.setFinish(stack, SpeakerFinish.DEFAULT.withCasing(console.getFinish().casingBlock()));
                // The dimension is stored with the position so that open can reject use from
                // another dimension. immutable() keeps the stored position from following later
                // changes to a mutable clicked position.
                ItemData.setRemoteLink(stack, GlobalPos.of(level.dimension(), pos.immutable()));
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) {
            flashed(hand);
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // The stack is read from the hand that was used, so the link comes from that
            // particular remote.
            open(serverPlayer, player.getItemInHand(hand));
        }
        return InteractionResult.SUCCESS;
    }

    /// Opens the linked receiver's controls for the player, if it is reachable.
    private static void open(ServerPlayer player, ItemStack stack) {
        GlobalPos host = ItemData.remoteLink(stack);
        // Only a missing link produces a message. Every later failure in this method returns
        // silently.
        if (host == null) {
            PlayerMessage.actionBar(player, Component.translatable("chat.soundstage.remote.link_first"));
            return;
        }
        ServerLevel level = Players.level(player);
        // The receiver must be in the player's dimension.
        if (!level.dimension().equals(host.dimension())) {
            return;
        }
        BlockPos pos = host.pos();
        if (!IAudioReceiver.withinControlRange(player, pos)) {
            return;
        }
        // blockEntityIfLoaded is used instead of getBlockEntity. An unloaded chunk or a replaced
        // block makes the use do nothing rather than open controls.
        BlockEntity found = WorldAccess.blockEntityIfLoaded(level, pos);
        if (found instanceof ReceiverBlockEntity console) {
            // Opening the controls must be allowed by the receiver's access rules.
            if (ReceiverActions.refusal(level, pos, console, player, Action.CONTROL) != null) {
                return;
            }
            // Only the receiver position is sent. The client opens its controls for the block at
            // that position.
            Network.sendToPlayer(player, new RemoteOpenS2CPacket(pos));
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        describe(stack, tooltip);
    }

    private static void describe(ItemStack stack, Consumer<Component> tooltip) {
        GlobalPos host = ItemData.remoteLink(stack);
        // An unlinked remote shows two lines: its state and how to link it.
        if (host == null) {
            tooltip.accept(Component.translatable("tooltip.soundstage.remote.not_linked").withStyle(ChatFormatting.GRAY));
            tooltip.accept(Component.translatable("tooltip.soundstage.remote.how").withStyle(ChatFormatting.GRAY));
            return;
        }
        BlockPos pos = host.pos();
        tooltip.accept(Component.translatable("tooltip.soundstage.remote.linked").withStyle(ChatFormatting.GRAY));
        // The where line is given the x, y and z coordinates and the readable dimension name as
        // its arguments.
        tooltip.accept(Component.translatable("tooltip.soundstage.remote.where",
                pos.getX(), pos.getY(), pos.getZ(), dimensionName(host)).withStyle(ChatFormatting.GRAY));
    }

    /// Title Case from the dimension id's path: a leading "the_" is dropped and
    /// the remaining words are capitalized and joined with spaces.
    private static String dimensionName(GlobalPos host) {
        // For example, "the_nether" becomes "Nether". A path like "foo/bar_baz" treats '/' like
        // '_' and yields "Foo Bar Baz". Empty pieces from doubled separators are skipped, and only
        // one leading "the_" is removed.
        String path = host.dimension().identifier().getPath();
        if (path.startsWith("the_")) path = path.substring(4);
        StringBuilder name = new StringBuilder();
        for (String word : path.replace('/', '_').split("_")) {
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
