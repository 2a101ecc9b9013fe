/*
 * Sends one long marker from server to client as a fixed eight bytes rather than a varint, with
 * nothing else in the packet.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/// A single marker value sent from server to client.
public record VideoMarkS2CPacket(long marker) implements CustomPacketPayload {

	/**
	 * Binds the channel name to the codec pair; read and write each handle exactly the single
	 * long.
	 */
	public static final Payload<FriendlyByteBuf, VideoMarkS2CPacket> PAYLOAD = Payload.of(
			"soundstage", "video_mark_s2c",
			VideoMarkS2CPacket::write,
			VideoMarkS2CPacket::read
	);

	private static VideoMarkS2CPacket read(FriendlyByteBuf buf) {
		return new VideoMarkS2CPacket(buf.readLong());
	}

	private void write(FriendlyByteBuf buf) {
		buf.writeLong(marker);
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return PAYLOAD.type();
	}
}
