/*
 * Carries a batch of subtitle cues for one receiver, tagged with a generation number and a reset
 * flag; reset() builds an empty batch with the flag set, and cues() builds a plain batch. The
 * outbound constructor keeps at most the first 64 cues, while the decoding constructor throws on
 * out-of-range counts instead of trimming them. Each reveal's time travels as an offset from its
 * cue's start and is turned back into an absolute time on read.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.SubtitleCue;

import dev.calbevel.armalib.platform.network.Payload;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/// One batch of progressive subtitle cues, server to viewer.
public class SubtitlePacket implements CustomPacketPayload {

	public static final Payload<FriendlyByteBuf, SubtitlePacket> PAYLOAD = Payload.of(
			"soundstage", "subtitle",
			SubtitlePacket::write,
			SubtitlePacket::new
	);

	// Hard caps: the constructor clamps the cue count, the decoder rejects
	// packets beyond it.
	public static final int MAX_CUES_PER_PACKET = 64;
	public static final int MAX_CUE_TEXT_LENGTH = 500;

	public final BlockPos receiverPos;
	public final int generation;
	public final boolean reset;
	public final List<SubtitleCue> cues;

	public SubtitlePacket(BlockPos receiverPos, int generation, boolean reset, List<SubtitleCue> cues) {
		this.receiverPos = receiverPos;
		this.generation = generation;
		this.reset = reset;
		// Keeps only the first 64 cues and stores an unmodifiable copy, so later changes to the
		// caller's list do not reach the packet.
		this.cues = List.copyOf(cues.size() > MAX_CUES_PER_PACKET
				? cues.subList(0, MAX_CUES_PER_PACKET) : cues);
	}

	public static SubtitlePacket reset(BlockPos receiverPos, int generation) {
		return new SubtitlePacket(receiverPos, generation, true, List.of());
	}

	public static SubtitlePacket cues(BlockPos receiverPos, int generation, List<SubtitleCue> cues) {
		return new SubtitlePacket(receiverPos, generation, false, cues);
	}

	public SubtitlePacket(FriendlyByteBuf buf) {
		receiverPos = buf.readBlockPos();
		generation = buf.readInt();
		reset = buf.readBoolean();
		int count = buf.readVarInt();
		// Negative or over-limit counts throw before the list is sized, so a declared count never
		// drives allocation beyond 64.
		if (count < 0 || count > MAX_CUES_PER_PACKET) {
			throw new DecoderException("SubtitlePacket carries "
					+ count + " cues, more than " + MAX_CUES_PER_PACKET);
		}
		List<SubtitleCue> read = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			long start = buf.readVarLong();
			long end = buf.readVarLong();
			String text = buf.readUtf(MAX_CUE_TEXT_LENGTH);
			// Progress on the wire: a count of leading characters,
			// relative to the cue's own start. Reveals outside the cue
			// are rejected here.
			int revealCount = buf.readVarInt();
			// Each cue's reveal list is bounded by the same limit of 64 as the cue count.
			if (revealCount < 0 || revealCount > MAX_CUES_PER_PACKET) {
				throw new DecoderException("SubtitlePacket cue carries "
						+ revealCount + " reveals, more than " + MAX_CUES_PER_PACKET);
			}
			List<SubtitleCue.Reveal> reveals = new ArrayList<>(revealCount);
			for (int r = 0; r < revealCount; r++) {
				long after = buf.readVarLong();
				int length = buf.readVarInt();
				if (after < 0L || length < 0 || length > text.length()) {
					throw new DecoderException("SubtitlePacket reveal outside its cue: +"
							+ after + " ms, " + length + " of " + text.length() + " characters");
				}
				// Turns the offset back into an absolute time: a cue starting at 12000 ms with a
				// reveal sent as 350 yields a reveal at 12350 ms.
				reveals.add(new SubtitleCue.Reveal(start + after, length));
			}
			read.add(new SubtitleCue(start, end, text, reveals));
		}
		cues = List.copyOf(read);
	}

	public void write(FriendlyByteBuf buf) {
		buf.writeBlockPos(receiverPos);
		buf.writeInt(generation);
		buf.writeBoolean(reset);
		buf.writeVarInt(cues.size());
		for (SubtitleCue cue : cues) {
			buf.writeVarLong(cue.startMs());
			buf.writeVarLong(cue.endMs());
			buf.writeUtf(cue.text(), MAX_CUE_TEXT_LENGTH);
			buf.writeVarInt(cue.reveals().size());
			for (SubtitleCue.Reveal reveal : cue.reveals()) {
				// Reveal times are sent as offsets from the cue start, floored at 0 so the
				// reader's after >= 0 check holds; a reveal at 900 ms in a cue starting at 1000 ms
				// is sent as 0.
				buf.writeVarLong(Math.max(0L, reveal.atMillis() - cue.startMs()));
				// The length is capped at the text length, which matches the reader's rejection of
				// longer reveals.
				buf.writeVarInt(Math.min(reveal.length(), cue.text().length()));
			}
		}
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return PAYLOAD.type();
	}
}
