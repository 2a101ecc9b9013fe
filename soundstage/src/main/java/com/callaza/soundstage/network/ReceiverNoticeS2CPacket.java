/*
 * Sends a receiver notice to the client with a severity, a clipped text and two long ids. The
 * compact constructor clips the text on every construction path, including decoding. The severity
 * travels as its ordinal in one byte.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/**
 * A notice from a receiver, with a severity and a text clipped to {@link #MAX_TEXT}.
 *
 * @param undo id sent along with the notice; zero for none
 * @param answers id sent along with the notice; zero for none
 */
public record ReceiverNoticeS2CPacket(BlockPos receiverPos, Severity severity, String text, long undo,
									  long answers) implements CustomPacketPayload {

	/** Longest text sent in a notice. */
	public static final int MAX_TEXT = 256;

	public enum Severity {
		WARNING, REFUSED, INFO
	}

	public static final Payload<FriendlyByteBuf, ReceiverNoticeS2CPacket> PAYLOAD =
			Payload.of("soundstage", "receiver_notice_s2c", (packet, buf) -> packet.write(buf), ReceiverNoticeS2CPacket::read);

	/**
	 * Clipping here also covers the three-argument constructor and read, so write can pass the
	 * text straight to writeUtf within MAX_TEXT.
	 */
	public ReceiverNoticeS2CPacket {
		text = PacketText.clip(text, MAX_TEXT);
	}

	/** A notice with zero undo and answers ids. */
	public ReceiverNoticeS2CPacket(BlockPos receiverPos, Severity severity, String text) {
		this(receiverPos, severity, text, 0L, 0L);
	}

	private static ReceiverNoticeS2CPacket read(FriendlyByteBuf buf) {
		BlockPos pos = buf.readBlockPos();
		// Bounded.of turns the byte back into a constant. It pairs with the ordinal written in
		// write, so the order of the constants is part of the format.
		Severity severity = Bounded.of(buf.readByte(), Severity.class);
		return new ReceiverNoticeS2CPacket(pos, severity, buf.readUtf(MAX_TEXT), buf.readVarLong(),
				buf.readVarLong());
	}

	private void write(FriendlyByteBuf buf) {
		buf.writeBlockPos(this.receiverPos);
		buf.writeByte(this.severity.ordinal());
		buf.writeUtf(this.text, MAX_TEXT);
		// Variable-length longs keep the common zero ids down to one byte each.
		buf.writeVarLong(this.undo);
		buf.writeVarLong(this.answers);
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return PAYLOAD.type();
	}
}
