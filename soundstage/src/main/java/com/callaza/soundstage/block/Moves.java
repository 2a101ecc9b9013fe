/*
 * Saves a block's position, and an optional earlier position, so that a load can tell whether the
 * block was moved. rejoin then uses the answer to re-register the block with its receiver, or
 * reports that the receiver must be asked later. Stamps are written by save, read by load and
 * cleared by forget along with any link keys named by the caller.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.block.SaveView;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Where a block was when it was saved, so that a load can tell whether it moved. */
public final class Moves {

    private Moves() {}

    /** What a save needs so that a load can ask the question. */
    public static void save(SaveView.Writer out, BlockPos at, @Nullable BlockPos movedFrom) {
        // Packed with BlockPos.asLong, so load can compare against the current position as a
        // single number.
        out.putLong("savedAt", at.asLong());
        if (movedFrom != null) {
            out.putLong("movedFrom", movedFrom.asLong());
        }
    }

    /**
     * Where the block moved from, or null.
     *
     * <p>A saved position other than the current one wins, then a saved {@code movedFrom}; a block
     * loaded in place on the server answers with its own position.</p>
     */
    public static @Nullable BlockPos load(SaveView.Reader in, BlockEntity self) {
        BlockPos at = self.getBlockPos();
        Long savedAt = in.getLongOrNull("savedAt");
        // For example, a block saved at 0,64,0 and loaded at 5,64,0 gets 0,64,0 back as the place
        // it moved from.
        if (savedAt != null && savedAt != at.asLong()) {
            return BlockPos.of(savedAt);
        }
        Long movedFrom = in.getLongOrNull("movedFrom");
        // Reached when the saved position matches, so an earlier recorded move still counts.
        if (movedFrom != null) {
            return BlockPos.of(movedFrom);
        }
        Level level = self.getLevel();
        // A block with no savedAt stamp, or one on a client, returns null; only an in-place server
        // load with a stamp answers with its own position.
        return savedAt != null && level != null && !level.isClientSide() ? at : null;
    }

    /** Removes the move stamps and the given link keys. */
    public static void forget(SaveView.Writer out, String... links) {
        out.remove("savedAt");
        out.remove("movedFrom");
        for (String link : links) out.remove(link);
    }

    /**
     * Whether the block at {@code member} is still linked to the receiver at {@code receiver},
     * asked of the member itself.
     */
    static boolean linkedTo(Level level, BlockPos member, BlockPos receiver) {
        BlockEntity found = WorldAccess.blockEntityIfLoaded(level, member);
        // Speakers are asked through SpeakerEndpoint.names, while screens are compared by the
        // receiver position they hold.
        if (found instanceof SpeakerEndpoint speaker && SpeakerEndpoint.names(speaker, receiver)) {
            return true;
        }
        return found instanceof ScreenBlockEntity screen && receiver.equals(screen.getReceiverPos());
    }

    /** The outcome of rejoining a block to its receiver. */
    public enum Rejoin {
        /** The receiver is not loaded: ask again later. */
        WAIT,
        /** Nothing more to do. */
        DONE,
        /** The receiver refused the moved block. */
        TOO_FAR
    }

    public static Rejoin rejoin(Level level, BlockPos self, @Nullable BlockPos movedFrom,
                                @Nullable BlockPos receiverPos, boolean screen) {
        if (receiverPos == null) return Rejoin.DONE;
        if (!(WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof ReceiverBlockEntity receiver)) {
            // Without a loaded receiver, a block that never moved has nothing to report, but a
            // moved one must retry later.
            return movedFrom == null ? Rejoin.DONE : Rejoin.WAIT;
        }
        // A null movedFrom is treated as moving from self, so memberMoved is asked with both
        // positions the same.
        BlockPos from = movedFrom == null ? self : movedFrom;
        // Skips the receiver update when the block sits where it was and is already listed there.
        if (from.equals(self) && receiver.lists(self, screen)) {
            return Rejoin.DONE; // already listed here
        }
        // A false from the receiver means the moved block was refused, reported as TOO_FAR.
        return receiver.memberMoved(from, self, screen) ? Rejoin.DONE : Rejoin.TOO_FAR;
    }
}
