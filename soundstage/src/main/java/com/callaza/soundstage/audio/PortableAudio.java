/*
 * Maps slot numbers 0 to 1023 onto block positions at Y −2048, Z 0, and maps such positions back
 * to slots. It also records, separately for server and client, which entity id carries each slot.
 * heldBy ties these together: it turns the position into a slot, picks the table by the entity's
 * side and compares the stored carrier with the entity's id. The tables use atomic integer arrays,
 * so single slots can be read and written from several threads without locks.
 */
package com.callaza.soundstage.audio;

import java.util.concurrent.atomic.AtomicIntegerArray;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/**
 * Virtual positions for portable audio: slot {@code n} maps to {@code (n, VIRTUAL_Y, 0)}. Separate
 * carrier tables are kept for the server and the client.
 */
public final class PortableAudio {

	/** The Y coordinate of every virtual position. */
	public static final int VIRTUAL_Y = -2048;

	/** Number of slots; a slot is the X coordinate of its position. */
	public static final int SLOTS = 1024;

	public static final CarrierTable SERVER = new CarrierTable();
	public static final CarrierTable CLIENT = new CarrierTable();

	private PortableAudio() {
	}

	public static BlockPos virtualPos(final int slot) {
		return new BlockPos(slot, VIRTUAL_Y, 0);
	}

	public static boolean isVirtualPos(final BlockPos pos) {
		return slot(pos) >= 0;
	}

	/** The slot of a virtual position, or {@code -1} for any other position. */
	public static int slot(final BlockPos pos) {
		return pos == null ? -1 : slot(pos.getX(), pos.getY(), pos.getZ());
	}

	/** As {@link #slot(BlockPos)}, from raw coordinates. */
	public static int slot(final int x, final int y, final int z) {
		// Examples: (5, −2048, 0) gives 5, while (1024, −2048, 0) and (5, −2048, 1) both give −1.
		return y == VIRTUAL_Y && z == 0 && x >= 0 && x < SLOTS ? x : -1;
	}

	/** Whether the player carries the slot of this virtual position, per its side's table. */
	public static boolean heldBy(final Entity player, final BlockPos pos) {
		final int slot = slot(pos);
		if (player == null || slot < 0) {
			return false;
		}
		// Client-side and server-side entities are checked against their own table, so one side's
		// carriers never affect the other.
		final CarrierTable carried = player.level().isClientSide() ? CLIENT : SERVER;
		return carried.carrier(slot) == player.getId();
	}

	/**
	 * Which entity carries each slot. Ids are stored plus one so that zero means no carrier.
	 */
	public static final class CarrierTable {

		private final AtomicIntegerArray carriers = new AtomicIntegerArray(SLOTS);

		public void set(final int slot, final int entityId) {
			if (slot >= 0 && slot < SLOTS) {
				// Entity id 0 is stored as 1, which keeps it distinct from an empty slot.
				// Out-of-range slots are ignored without error.
				this.carriers.set(slot, entityId + 1);
			}
		}

		public void clear(final int slot) {
			if (slot >= 0 && slot < SLOTS) {
				this.carriers.set(slot, 0);
			}
		}

		/** The carrying entity's id, or {@code -1} for a slot nobody carries. */
		public int carrier(final int slot) {
			if (slot < 0 || slot >= SLOTS) {
				return -1;
			}
			final int stored = this.carriers.get(slot);
			// Undoes the plus-one: a stored 1 returns entity id 0.
			return stored == 0 ? -1 : stored - 1;
		}

		public void clearAll() {
			// Each slot is zeroed with its own atomic set, so the whole table is not cleared in
			// one atomic step.
			for (int slot = 0; slot < SLOTS; slot++) {
				this.carriers.set(slot, 0);
			}
		}

	}

}
