/*
 * Sends the state of one portable carrier to the client as a record encoded field by field. write
 * clamps volume and loop mode into their ranges before sending, and read rejects out-of-range
 * values with DecoderException. The optional owner UUID travels behind a presence flag. ended
 * builds the fixed packet for a finished sound.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import io.netty.handler.codec.DecoderException;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State of one portable carrier sent to the client. {@code entityId} is
 * {@code -1} when the carrier sound has ended (see {@link #ended}).
 *
 * <p>{@code volume} is kept within 0..200 and {@code loopMode} within
 * 0..{@link #MAX_LOOP_MODE}; reading rejects values outside those ranges.</p>
 */
public record PortableCarrierS2CPacket(BlockPos virtualPos, int entityId, boolean heldInHand, boolean active, boolean playing,
									   int volume, int loopMode, boolean shuffle, boolean levelling, boolean locked,
									   @Nullable UUID owner) implements CustomPacketPayload {

	/**
	 * The highest loop mode sent. write clamps to it, and read refuses anything above it.
	 */
	public static final int MAX_LOOP_MODE = 2;

	public static final Payload<FriendlyByteBuf, PortableCarrierS2CPacket> PAYLOAD =
			Payload.of("soundstage", "portable_carrier_s2c", (packet, buf) -> packet.write(buf), PortableCarrierS2CPacket::read);

	/** Packet for an ended carrier sound. */
	public static PortableCarrierS2CPacket ended(BlockPos virtualPos) {
		// Every field except the position is zeroed, false or null, and entity id -1 marks the
		// end.
		return new PortableCarrierS2CPacket(virtualPos, -1, false, false, false, 0, 0, false, false, false, null);
	}

	private static PortableCarrierS2CPacket read(FriendlyByteBuf buf) {
		BlockPos pos = buf.readBlockPos();
		int entityId = buf.readVarInt();
		boolean held = buf.readBoolean();
		boolean active = buf.readBoolean();
		boolean playing = buf.readBoolean();
		int volume = buf.readVarInt();
		// Each value is checked as soon as it is read, so a bad volume stops decoding before the
		// later fields are consumed.
		if (volume < 0 || volume > 200)
			throw new DecoderException("Portable carrier packet asks for volume " + volume);
		int loopMode = buf.readVarInt();
		if (loopMode < 0 || loopMode > MAX_LOOP_MODE)
			throw new DecoderException("Portable carrier packet asks for loop mode " + loopMode);
		boolean shuffle = buf.readBoolean();
		boolean levelling = buf.readBoolean();
		boolean locked = buf.readBoolean();

		// The flag written by write decides whether a UUID follows. If the flag is false, owner
		// stays null.
		UUID owner = buf.readBoolean() ? buf.readUUID() : null;
		return new PortableCarrierS2CPacket(pos, entityId, held, active, playing, volume, loopMode, shuffle,
				levelling, locked, owner);
	}

	private void write(FriendlyByteBuf buf) {
		buf.writeBlockPos(this.virtualPos);
		buf.writeVarInt(this.entityId);
		buf.writeBoolean(this.heldInHand);
		buf.writeBoolean(this.active);
		buf.writeBoolean(this.playing);
		// Clamping keeps written values inside what read accepts. A volume of 250 is sent as 200
		// and -3 as 0, so a packet from this writer never fails decoding on these two fields.
		buf.writeVarInt(Math.max(0, Math.min(200, this.volume)));
		buf.writeVarInt(Math.max(0, Math.min(MAX_LOOP_MODE, this.loopMode)));
		buf.writeBoolean(this.shuffle);
		buf.writeBoolean(this.levelling);
		buf.writeBoolean(this.locked);
		buf.writeBoolean(this.owner != null);
		if (this.owner != null) buf.writeUUID(this.owner);
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return PAYLOAD.type();
	}

}
