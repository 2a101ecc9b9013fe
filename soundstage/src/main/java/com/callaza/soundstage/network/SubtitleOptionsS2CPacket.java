/*
 * Describes the subtitle tracks one receiver offers, sent from server to client with the viewer's
 * stored preference, the key the automatic pick resolves to, and a track string. The compact
 * constructor normalises every instance, whether built on the server or decoded: the position is
 * made immutable, options are cut to the first 64 and copied, and a null track becomes empty.
 * Encoding then clips each string to its wire bound, so oversized input is shortened rather than
 * failing, and decoding reads the fields back in the same order within those bounds.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.SubtitleChoice;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// What one receiver can offer as a subtitle track, each option labelled for a
/// picker, alongside the viewer's current choice and the effective automatic
/// key.
///
/// [#choice] is the raw preference and [#autoKey] what the automatic choice
/// currently resolves to, if anything.
///
/// An empty option list means the server has nothing for this receiver.
public record SubtitleOptionsS2CPacket(BlockPos pos, List<SubtitleChoice.Option> options,
									   String choice, @Nullable String autoKey, String track)
		implements CustomPacketPayload {

	public static final Payload<FriendlyByteBuf, SubtitleOptionsS2CPacket> PAYLOAD = Payload.of(
			"soundstage", "subtitle_options",
			SubtitleOptionsS2CPacket::write,
			SubtitleOptionsS2CPacket::read
	);

	// Caps are clamps on the way out, not encode-time exceptions.
	public static final int MAX_OPTIONS = 64;

	/**
	 * Wire limits in characters for option keys and the choice and auto keys, option labels, and
	 * the track string; read and write share them so both ends agree.
	 */
	static final int MAX_KEY = 64;
	static final int MAX_LABEL = 320;
	static final int MAX_TRACK = 32;

	public SubtitleOptionsS2CPacket {
		// An immutable copy, so a mutable position passed in cannot shift the packet's key after
		// construction.
		pos = pos.immutable();
		options = bounded(options);
		track = track == null ? "" : track;
	}

	/// Without a track; keeps single-track constructions terse.
	public SubtitleOptionsS2CPacket(BlockPos pos, List<SubtitleChoice.Option> options,
			String choice, @Nullable String autoKey) {
		this(pos, options, choice, autoKey, "");
	}

	private static List<SubtitleChoice.Option> bounded(List<SubtitleChoice.Option> options) {
		// A null list becomes empty, and a list of 70 keeps options 0 to 63; either way the result
		// is an unmodifiable copy.
		if (options == null) return List.of();
		return List.copyOf(options.size() > MAX_OPTIONS ? options.subList(0, MAX_OPTIONS) : options);
	}

	/// True when the server has no options for the receiver.
	public boolean empty() {
		return options.isEmpty();
	}

	/// "The server has nothing for this receiver."
	public static SubtitleOptionsS2CPacket clear(BlockPos pos) {
		// Choice "auto" with no resolved key and no options; the track comes out empty through the
		// four-argument constructor.
		return new SubtitleOptionsS2CPacket(pos, List.of(), "auto", null);
	}

	private static SubtitleOptionsS2CPacket read(FriendlyByteBuf buf) {
		var pos = buf.readBlockPos();
		var options = readOptions(buf);
		var choice = buf.readUtf(MAX_KEY);
		// A boolean flag comes before autoKey so that null survives the trip; write emits the same
		// flag before the optional string.
		String autoKey = buf.readBoolean() ? buf.readUtf(MAX_KEY) : null;
		String track = buf.readUtf(MAX_TRACK);
		return new SubtitleOptionsS2CPacket(pos, options, choice, autoKey, track);
	}

	private static List<SubtitleChoice.Option> readOptions(FriendlyByteBuf buf) {
		int count = Bounded.count(buf, MAX_OPTIONS, "subtitle options");
		var result = new ArrayList<SubtitleChoice.Option>(count);
		for (int i = 0; i < count; i++) {
			result.add(new SubtitleChoice.Option(buf.readUtf(MAX_KEY), buf.readUtf(MAX_LABEL)));
		}
		return result;
	}

	private void write(FriendlyByteBuf buf) {
		buf.writeBlockPos(pos);
		writeOptions(buf, options);
		buf.writeUtf(PacketText.clip(choice, MAX_KEY), MAX_KEY);
		buf.writeBoolean(autoKey != null);
		if (autoKey != null) buf.writeUtf(PacketText.clip(autoKey, MAX_KEY), MAX_KEY);
		buf.writeUtf(PacketText.clip(track, MAX_TRACK), MAX_TRACK);
	}

	private static void writeOptions(FriendlyByteBuf buf, List<SubtitleChoice.Option> options) {
		buf.writeVarInt(options.size());
		for (var option : options) {
			buf.writeUtf(PacketText.clip(option.key(), MAX_KEY), MAX_KEY);
			buf.writeUtf(PacketText.clip(option.label(), MAX_LABEL), MAX_LABEL);
		}
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return PAYLOAD.type();
	}
}
