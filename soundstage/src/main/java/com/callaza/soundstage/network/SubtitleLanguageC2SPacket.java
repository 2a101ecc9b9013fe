/*
 * Sends the client's preferred subtitle language to the server as a single string of at most 16
 * characters, clipped before encoding so it fits writeUtf's bound.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/// The client's preferred subtitle language, clipped to 16 characters on the
/// wire.
public record SubtitleLanguageC2SPacket(String language)
		implements CustomPacketPayload {

	public static final Payload<FriendlyByteBuf, SubtitleLanguageC2SPacket> PAYLOAD = Payload.of(
			"soundstage", "subtitle_language_c2s",
			SubtitleLanguageC2SPacket::write,
			SubtitleLanguageC2SPacket::read
	);

	private static SubtitleLanguageC2SPacket read(FriendlyByteBuf buf) {
		// The 16-character bound matches the writer's clip, so a well-formed sender always fits
		// and a longer string makes readUtf throw.
		return new SubtitleLanguageC2SPacket(buf.readUtf(16));
	}

	private void write(FriendlyByteBuf buf) {
		buf.writeUtf(PacketText.clip(language, 16), 16);
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return PAYLOAD.type();
	}
}
