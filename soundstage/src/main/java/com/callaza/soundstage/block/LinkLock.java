/*
 * Holds a receiver's lock flag and owner as a value that linked member blocks keep a copy of. The
 * copy is refreshed from the live receiver by push and read. When the receiver is not loaded,
 * refusal falls back to the copy and otherwise defers to ReceiverActions with the live receiver.
 * Click handling layers the world build or break check from ClickEdit on top. save and load
 * persist the copy only while locked.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.api.receiver.Action;
import com.callaza.soundstage.audio.ReceiverActions;
import com.callaza.soundstage.core.LockRule;
import com.callaza.soundstage.core.PlayerText;
import com.callaza.soundstage.util.PlayerMessage;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.block.SaveView;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** A receiver's lock and owner, as copied onto the blocks linked to it. */
public record LinkLock(boolean locked,
                       @Nullable UUID owner) {

    /**
     * Unlocked with no owner: the value for unlinked blocks and for saves without a lock.
     */
    public static final LinkLock NONE = new LinkLock(false, null);

    public static LinkLock of(IAudioReceiver receiver) {
        return new LinkLock(receiver.isLocked(), receiver.getOwnerUUID());
    }

    /** Would this lock allow it? */
    public boolean allows(@Nullable UUID player, boolean operator) {
        return LockRule.mayControl(locked, owner, player, operator);
    }

    public static boolean mayControl(Level level, @Nullable BlockPos receiverPos,
                                     LinkLock copy, Player player) {
        // True exactly when refusal finds no reason.
        return refusal(level, receiverPos, copy, player) == null;
    }

    /**
     * Why the player may not drive this link from here, or null when they may. Without a loaded
     * receiver, the copied lock decides first.
     */
    public static @Nullable PlayerText refusal(Level level, @Nullable BlockPos receiverPos,
                                               LinkLock copy, Player player) {
        // An unlinked block has no receiver to ask, so nothing is refused here.
        if (receiverPos == null) return null;
        IAudioReceiver receiver = WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof IAudioReceiver found
                ? found : null;
        // The copy matters only while the receiver is unloaded; once it is loaded, the live lock
        // is checked through ReceiverActions below.
        if (receiver == null && !copy.allows(player.getUUID(), IAudioReceiver.operator(player))) {
            return PlayerText.of("chat.soundstage.locked");
        }
        // The receiver may still be null here, which is the case when an unloaded receiver's copy
        // allowed the player.
        return ReceiverActions.refusal(level, receiverPos, receiver, player, Action.LINK);
    }

    /**
     * Why a linked block may not be reached from here, or null when it may. An unlinked block is
     * refused only when the player may not break it.
     */
    public static @Nullable PlayerText memberRefusal(Level level, BlockPos pos, @Nullable BlockPos receiverPos,
                                                     LinkLock copy, Player player) {
        if (receiverPos != null) {
            return refusal(level, receiverPos, copy, player);
        }
        // Only a server player on a server level can run the world check; every other case is let
        // through.
        if (!(player instanceof ServerPlayer server) || !(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        BlockEntity member = WorldAccess.blockEntityIfLoaded(level, pos);
        // A block entity that is not loaded is let through, since there is nothing to check the
        // break against.
        return member == null
                || BlockBreaks.allowed(server, serverLevel, pos, member.getBlockState(), member)
                ? null
                : PlayerText.of("chat.soundstage.refused.not_allowed");
    }

    /**
     * Whether a click on this block is refused, telling the player why: by the lock first, then by
     * the world check {@code edit} names. Only server players on a server level are checked.
     */
    public static boolean refusesClick(Level level, Player player, BlockPos pos,
                                       @Nullable BlockPos receiverPos, LinkLock copy, ClickEdit edit) {
        if (!(player instanceof ServerPlayer server) || !(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        // Any refusal counts as locked, whether from the copied lock or from ReceiverActions, and
        // its message has already been shown.
        boolean locked = refuse(player, refusal(level, receiverPos, copy, player));
        // The two suppliers map onto ClickEdit: BUILDS asks only the world, while BREAKS also asks
        // the loader check with the live state and entity.
        if (edit.allowed(locked,
                () -> BlockBreaks.mayBuildHere(server, serverLevel, pos),
                () -> BlockBreaks.allowed(server, serverLevel, pos, level.getBlockState(pos),
                        level.getBlockEntity(pos)))) {
            return false;
        }
        // Skipped when a refusal was already shown, so the generic message never overwrites the
        // specific one.
        if (!locked) {
            refuse(player, PlayerText.of("chat.soundstage.refused.not_allowed"));
        }
        return true;
    }

    /** Shows the refusal on the player's action bar; whether there was one. */
    public static boolean refuse(Player player, @Nullable PlayerText refused) {
        if (refused == null) return false;
        PlayerMessage.actionBar(player, PlayerMessage.of(refused));
        return true;
    }

    /**
     * The receiver's current lock when it is loaded on the server, otherwise the copy already
     * held. Without a receiver there is no lock.
     */
    public static LinkLock read(@Nullable Level level, @Nullable BlockPos receiverPos, LinkLock had) {
        if (receiverPos == null) return NONE;
        // A client cannot see the receiver's current state, so it keeps the copy it already has.
        if (level == null || level.isClientSide()) return had;
        return WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof IAudioReceiver receiver
                ? of(receiver) : had;
    }

    /** Copies a receiver's lock onto the loaded members still linked to it. */
    public static void push(@Nullable Level level, BlockPos receiverPos, IAudioReceiver receiver,
                            Iterable<BlockPos> members) {
        if (level == null || level.isClientSide()) return;
        LinkLock lock = of(receiver);
        for (BlockPos memberPos : members) {
            // Only members that still name this receiver get the copy; a member now linked
            // elsewhere is left alone.
            if (WorldAccess.blockEntityIfLoaded(level, memberPos) instanceof Member member
                    && receiverPos.equals(member.getReceiverPos())) {
                member.copyLock(lock);
            }
        }
    }

    /** A block that keeps a copy of its receiver's lock. */
    public interface Member {
        @Nullable BlockPos getReceiverPos();

        void copyLock(LinkLock lock);
    }

    private static final String LOCKED = "receiverLocked";
    private static final String OWNER = "receiverOwner";

    /** Writes the lock; nothing when unlocked. */
    public void save(SaveView.Writer out) {
        // Writes nothing when unlocked, so the owner of an unlocked lock is not kept; load then
        // returns NONE.
        if (!locked) return;
        out.putBoolean(LOCKED, true);
        if (owner != null) out.putUuid(OWNER, owner);
    }

    public static LinkLock load(SaveView.Reader in) {
        // A missing flag reads as false, giving NONE; a locked save may lack an owner, which then
        // loads as whatever getUuid returns for a missing key.
        return in.getBoolean(LOCKED, false) ? new LinkLock(true, in.getUuid(OWNER)) : NONE;
    }

    /**
     * Removes both keys, so a later load sees no flag and returns NONE.
     */
    public static void forget(SaveView.Writer out) {
        out.remove(LOCKED);
        out.remove(OWNER);
    }
}
