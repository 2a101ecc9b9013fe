/*
 * Moves one subtitle picture, a palettized image split into boxed parts with deflated pixel data,
 * from server to viewer. write emits the PictureWire fields in a fixed order, sending the end time
 * as a length from the start. The decoding constructor reads them back in that order and checks
 * each group before reading or allocating the next: canvas size and part count, then the boxes,
 * the palette and finally the pixel bytes. Any failed check becomes a DecoderException that names
 * the problem.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.PictureWire;

import dev.calbevel.armalib.platform.network.Payload;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/// One palettized subtitle picture, server to viewer: a time span plus its
/// wire form. Carries the same receiver and generation as [SubtitlePacket].
public class SubtitlePicturePacket implements CustomPacketPayload {

	public static final Payload<FriendlyByteBuf, SubtitlePicturePacket> PAYLOAD = Payload.of(
			"soundstage", "subtitle_picture",
			SubtitlePicturePacket::write,
			SubtitlePicturePacket::new
	);

	public final BlockPos receiverPos;
	public final int generation;
	public final PictureWire wire;

	public SubtitlePicturePacket(BlockPos receiverPos, int generation, PictureWire wire) {
		this.receiverPos = receiverPos;
		this.generation = generation;
		this.wire = wire;
	}

	public SubtitlePicturePacket(FriendlyByteBuf buf) {
		receiverPos = buf.readBlockPos();
		generation = buf.readInt();
		long start = buf.readVarLong();
		long length = buf.readVarLong();
		boolean paletteOnly = buf.readBoolean();
		// pixelsFrom is on the wire only for palette-only pictures; otherwise it is -1.
		long pixelsFrom = paletteOnly ? buf.readVarLong() : -1L;
		int canvasWidth = buf.readVarInt();
		int canvasHeight = buf.readVarInt();
		// Read unsigned to pair with writeByte in write, so part counts from 0 to 255 round-trip.
		int parts = buf.readUnsignedByte();
		// Checks the header before any boxes are read; the same check runs again below once the
		// real colour count and data length are known.
		String problem = PictureWire.problem(canvasWidth, canvasHeight, parts, 1, 0);
		// Reject negative starts, empty spans and pixel references below -1.
		if (problem == null && (start < 0L || length < 1L || pixelsFrom < -1L)) {
			problem = "times";
		}
		if (problem != null) throw new DecoderException("SubtitlePicturePacket carries " + problem);
		int[] boxes = new int[parts * 4];
		for (int part = 0; part < parts; part++) {
			for (int i = 0; i < 4; i++) boxes[part * 4 + i] = buf.readVarInt();
			problem = PictureWire.boxProblem(canvasWidth, canvasHeight,
					boxes[part * 4], boxes[part * 4 + 1], boxes[part * 4 + 2], boxes[part * 4 + 3]);
			if (problem != null) throw new DecoderException("SubtitlePicturePacket carries " + problem);
		}
		// The atlas result is held until the colour count has been read, so a bad atlas and a bad
		// palette are reported through the same throw below.
		problem = PictureWire.atlasProblem(boxes);
		int colours = buf.readVarInt();
		if (problem == null) {
			problem = PictureWire.problem(canvasWidth, canvasHeight, parts, colours, 0);
		}
		// Each colour takes four bytes, so 1000 declared colours need 4000 readable bytes; the
		// long cast keeps the product from overflowing int.
		if (problem == null && (long) colours * Integer.BYTES > buf.readableBytes()) {
			problem = "a palette longer than the packet";
		}
		if (problem != null) throw new DecoderException("SubtitlePicturePacket carries " + problem);
		int[] palette = new int[colours];
		for (int i = 0; i < colours; i++) palette[i] = buf.readInt();
		int dataLength = buf.readVarInt();
		problem = PictureWire.problem(canvasWidth, canvasHeight, parts, colours, dataLength);
		// Bound before allocating: a declared length is no promise that the
		// packet holds that many bytes.
		if (problem == null && dataLength > buf.readableBytes()) {
			problem = "pixels longer than the packet";
		}
		if (problem != null) throw new DecoderException("SubtitlePicturePacket carries " + problem);
		byte[] deflated = new byte[dataLength];
		buf.readBytes(deflated);
		try {
			// The end time is rebuilt as start + length, so a span sent as start 5000 and length
			// 1500 ends at 6500.
			wire = new PictureWire(start, start + length, canvasWidth, canvasHeight,
					boxes, palette, pixelsFrom, deflated);
		} catch (IllegalArgumentException e) {
			// Constraints PictureWire enforces beyond the checks above.
			throw new DecoderException("SubtitlePicturePacket carries " + e.getMessage());
		}
	}

	public void write(FriendlyByteBuf buf) {
		buf.writeBlockPos(receiverPos);
		buf.writeInt(generation);
		buf.writeVarLong(wire.startMs());
		buf.writeVarLong(wire.endMs() - wire.startMs());
		buf.writeBoolean(wire.paletteOnly());
		if (wire.paletteOnly()) buf.writeVarLong(wire.pixelsFrom());
		buf.writeVarInt(wire.canvasWidth());
		buf.writeVarInt(wire.canvasHeight());
		buf.writeByte(wire.parts());
		for (int value : wire.boxes()) buf.writeVarInt(value);
		buf.writeVarInt(wire.palette().length);
		for (int argb : wire.palette()) buf.writeInt(argb);
		buf.writeVarInt(wire.deflated().length);
		buf.writeBytes(wire.deflated());
	}

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return PAYLOAD.type();
	}
}
