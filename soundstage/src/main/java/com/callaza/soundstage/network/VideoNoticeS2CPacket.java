/*
 * Tells a client about one receiver's video state by sending the position and the notice as a
 * single byte holding its enum ordinal.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/// A notice about a receiver's video, sent as the ordinal of [Notice].
public record VideoNoticeS2CPacket(BlockPos receiverPos, Notice notice) implements CustomPacketPayload {

	/**
	 * Ordinals are the wire values, so reordering or inserting constants changes what bytes
	 * already being sent mean.
	 */
	public enum Notice {
		NONE,
		VIEWER_NETWORK,
		SERVER_NETWORK,
		NOT_DECODED,
	}

	public static final Payload<FriendlyByteBuf, VideoNoticeS2CPacket> PAYLOAD = Payload.of(
			"soundstage", "video_notice_s2c",
			VideoNoticeS2CPacket::write,
			VideoNoticeS2CPacket::read
	);

	private static VideoNoticeS2CPacket read(FriendlyByteBuf buf) {
		var pos = buf.readBlockPos();
		// The raw byte goes through Bounded.of to become a Notice rather than indexing values()
		// directly.
		return new VideoNoticeS2CPacket(pos, Bounded.of(buf.readByte(), Notice.class));
	}

	private void write(FriendlyByteBuf buf) {
		buf.writeBlockPos(receiverPos);
		buf.writeByte(notice.ordinal());
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return PAYLOAD.type();
	}
}
