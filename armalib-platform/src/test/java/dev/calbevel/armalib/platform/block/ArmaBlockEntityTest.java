/*
 * Checks that a block entity's save and load hooks round-trip its fields through SaveView, and
 * that an empty tag leaves each field at the fallback its load call names. Box writes four fields,
 * one of them under a child view, and reads them back with defaults; the test builds a type, saves
 * one instance to a tag and loads that tag into a fresh instance.
 */
package dev.calbevel.armalib.platform.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.calbevel.armalib.platform.registry.BlockEntityTypes;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class ArmaBlockEntityTest {

    /**
     * Box's constructor reads this static field, so the test assigns it before calling type.create
     * for any instance.
     */
    static BlockEntityType<Box> type;

    static final class Box extends ArmaBlockEntity {
        int volume = 50;
        UUID owner;
        List<String> queue = List.of();
        long at = -1;

        Box(BlockPos pos, BlockState state) {
            super(type, pos, state);
        }

        @Override
        protected void save(SaveView.Writer out) {
            out.putInt("volume", volume);
            // Owner is written only when set, so loading a tag without it yields null and not a
            // stored value.
            if (owner != null) out.putUuid("owner", owner);
            out.putStringList("queue", queue);
            out.child("inner").putLong("at", at);
        }

        @Override
        protected void load(SaveView.Reader in) {
            volume = in.getInt("volume", 50);
            owner = in.getUuid("owner");
            queue = in.getStringList("queue");
            at = in.child("inner").getLong("at", -1);
        }
    }

    @Test
    void savesAndLoadsItsFieldsThroughSaveView() {
        type = BlockEntityTypes.create(Box::new, true, Blocks.STONE);
        BlockState state = Blocks.STONE.defaultBlockState();
        Box saved = type.create(BlockPos.ZERO, state);
        saved.volume = 80;
        saved.owner = UUID.randomUUID();
        saved.queue = List.of("first", "second");
        // The value is above the int maximum of 2147483647, so matching it after load shows the
        // long is kept whole and not cut to 32 bits.
        saved.at = 1234567890123L;
        CompoundTag tag = saved.saveWithoutMetadata(null);

        Box loaded = type.create(BlockPos.ZERO, state);
        loaded.loadCustomOnly(tag);
        assertEquals(80, loaded.volume);
        assertEquals(saved.owner, loaded.owner);
        assertEquals(saved.queue, loaded.queue);
        assertEquals(saved.at, loaded.at);

        Box empty = type.create(BlockPos.ZERO, state);
        empty.loadCustomOnly(new CompoundTag());
        assertEquals(50, empty.volume, "a missing value reads as its fallback");
        assertNull(empty.owner);
        assertEquals(List.of(), empty.queue);
        assertEquals(-1, empty.at);
    }
}
