/*
 * Reports which video codecs a viewer can decode and within what limits, sent from client to
 * server. Each codec goes as its enum ordinal followed by its support fields. On read, the server
 * clamps every size and rate and skips ordinals it does not know, so the resulting map holds only
 * known codecs.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.VideoCapabilities;
import com.callaza.soundstage.core.video.VideoCodec;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/// Everything a viewer can decode, reported to the server.
public record VideoCapabilitiesC2SPacket(VideoCapabilities capabilities) implements CustomPacketPayload {

	public static final Payload<FriendlyByteBuf, VideoCapabilitiesC2SPacket> PAYLOAD = Payload.of(
			"soundstage", "video_capabilities_c2s",
			VideoCapabilitiesC2SPacket::write,
			VideoCapabilitiesC2SPacket::read
	);

	// One entry per codec.
	private static final int MAX_CODECS = 16;
	// 8192 x 8192 at 240 frames a second.
	private static final long MAX_PIXELS_PER_SECOND = 8192L * 8192 * 240;

	private static VideoCapabilitiesC2SPacket read(FriendlyByteBuf buf) {
		int version = buf.readVarInt();
		// The entry count is bounded at 16 through Bounded.count before any entry is read.
		int count = Bounded.count(buf, MAX_CODECS, "video codecs");
		Map<VideoCodec, VideoCapabilities.Support> codecs = new EnumMap<>(VideoCodec.class);
		for (int i = 0; i < count; i++) {
			// readByte is signed, so a byte above 127 arrives negative and fails the range check
			// below.
			int ordinal = buf.readByte();
			boolean decodes = buf.readBoolean();
			// Reported, not trusted: the values are clamped.
			int width = Math.min(Math.max(0, buf.readVarInt()), 8192);
			int height = Math.min(Math.max(0, buf.readVarInt()), 8192);
			boolean tenBit = buf.readBoolean();
			boolean hdr = buf.readBoolean();
			long smooth = Math.min(Math.max(0L, buf.readVarLong()), MAX_PIXELS_PER_SECOND);
			// Every field of an entry is read before its ordinal is checked, so skipping an
			// unknown codec still leaves the buffer at the start of the next entry.
			var all = VideoCodec.values();
			// An unknown codec is dropped, not rejected: the known ones
			// around it are still usable.
			if (ordinal >= 0 && ordinal < all.length) {
				codecs.put(all[ordinal],
						new VideoCapabilities.Support(decodes, width, height, tenBit, hdr, smooth));
			}
		}
		return new VideoCapabilitiesC2SPacket(new VideoCapabilities(version, codecs));
	}

	private void write(FriendlyByteBuf buf) {
		buf.writeVarInt(capabilities.version());
		buf.writeVarInt(capabilities.codecs().size());
		for (var entry : capabilities.codecs().entrySet()) {
			var support = entry.getValue();
			// Ordinals tie the wire format to the declaration order of VideoCodec on both ends.
			buf.writeByte(entry.getKey().ordinal());
			buf.writeBoolean(support.decodes());
			buf.writeVarInt(support.maxWidth());
			buf.writeVarInt(support.maxHeight());
			buf.writeBoolean(support.tenBit());
			buf.writeBoolean(support.hdr());
			buf.writeVarLong(support.smoothPixelsPerSecond());
		}
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return PAYLOAD.type();
	}
}
