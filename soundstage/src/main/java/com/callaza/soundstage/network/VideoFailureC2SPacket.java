/*
 * Tells the server that a viewer failed to present the stream for a given receiver and generation,
 * along with a short reason.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/// The client could not present the active stream; the reason is cut to
/// [#MAX_REASON] characters.
public record VideoFailureC2SPacket(BlockPos receiverPos, int generation, String reason)
		implements CustomPacketPayload {

	public static final Payload<FriendlyByteBuf, VideoFailureC2SPacket> PAYLOAD = Payload.of(
			"soundstage", "video_failure_c2s",
			VideoFailureC2SPacket::write,
			VideoFailureC2SPacket::read
	);

	public static final int MAX_REASON = 200;

	private static VideoFailureC2SPacket read(FriendlyByteBuf buf) {
		// Fields are read in write's order, and a reason over 200 characters makes readUtf throw.
		return new VideoFailureC2SPacket(buf.readBlockPos(), buf.readInt(), buf.readUtf(MAX_REASON));
	}

	private void write(FriendlyByteBuf buf) {
		buf.writeBlockPos(receiverPos);
		buf.writeInt(generation);
		// Cut to 200 characters before encoding so the bounded writeUtf accepts it; a
		// 250-character reason goes out as its first 200.
		buf.writeUtf(reason.length() > MAX_REASON ? reason.substring(0, MAX_REASON) : reason, MAX_REASON);
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return PAYLOAD.type();
	}
}
