/*
 * Carries a client's subtitle pick for one block position to the server, with the position written
 * first and then the choice string, both read back in that same order.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/// The client picked a subtitle track for the receiver at [#pos].
///
/// The pick is sent as a key, not an index.
public record SubtitleChoiceC2SPacket(BlockPos pos, String choice)
		implements CustomPacketPayload {

	/**
	 * Binds the channel name to this record's codec pair, and type() hands this payload's type
	 * back so the platform can route the packet.
	 */
	public static final Payload<FriendlyByteBuf, SubtitleChoiceC2SPacket> PAYLOAD = Payload.of(
			"soundstage", "subtitle_choice_c2s",
			SubtitleChoiceC2SPacket::write,
			SubtitleChoiceC2SPacket::read
	);

	private static SubtitleChoiceC2SPacket read(FriendlyByteBuf buf) {
		// Reads in write's order, so a change to one side must be mirrored on the other; a choice
		// over 64 characters makes readUtf throw.
		return new SubtitleChoiceC2SPacket(buf.readBlockPos(), buf.readUtf(64));
	}

	private void write(FriendlyByteBuf buf) {
		buf.writeBlockPos(pos);
		buf.writeUtf(choice, 64);
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return PAYLOAD.type();
	}
}
