/*
 * Client request for one page of a library listing at a block, naming the library key, a path
 * inside it, a search query and the row to start from. The local constructor clips and clamps its
 * inputs so write can send them unchecked. The decoder enforces the same limits by failing
 * instead.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/**
 * A library browser asking for one page of a library's contents.
 */
public class LibraryBrowseC2SPacket implements CustomPacketPayload
{

    public static final Payload<FriendlyByteBuf, LibraryBrowseC2SPacket> PAYLOAD =
            Payload.of("soundstage", "library_browse_c2s",
                    (pkt, buf) -> pkt.write(buf),
                    LibraryBrowseC2SPacket::new);

    /** The deepest offset a request may start at. */
    public static final int MAX_OFFSET = 100_000;

    public final BlockPos pos;

    /** A counter the browser chose, echoed on the reply. */
    public final int request;

    public final String library;
    public final String path;
    public final String query;
    public final int offset;

    public LibraryBrowseC2SPacket(BlockPos pos, int request, String library, String path, String query, int offset)
    {
        this.pos = pos;
        this.request = request;
        // Clipped to what the wire carries.
        this.library = PacketText.clip(library, MediaBrowseReplyS2CPacket.MAX_LIBRARY_KEY);
        this.path = PacketText.clip(path, 256);
        this.query = PacketText.clip(query, 100);
        // Clamped into 0 to MAX_OFFSET: -5 becomes 0 and 250000 becomes 100000.
        this.offset = Math.max(0, Math.min(offset, MAX_OFFSET));
    }

    public LibraryBrowseC2SPacket(FriendlyByteBuf buf)
    {
        this.pos = buf.readBlockPos();
        this.request = buf.readVarInt();
        this.library = buf.readUtf(MediaBrowseReplyS2CPacket.MAX_LIBRARY_KEY);
        this.path = buf.readUtf(256);
        this.query = buf.readUtf(100);
        this.offset = buf.readVarInt();
        // Unlike the constructor, decoding rejects an out-of-range offset instead of clamping it,
        // so a bad value from a client throws.
        if (offset < 0 || offset > MAX_OFFSET)
        {
            throw new DecoderException("Library request starts at " + offset + ", outside what it may");
        }
    }

    public void write(FriendlyByteBuf buf)
    {
        // Writes without clipping, relying on the constructor having already brought every field
        // within the limits used here.
        buf.writeBlockPos(this.pos);
        buf.writeVarInt(this.request);
        buf.writeUtf(this.library, MediaBrowseReplyS2CPacket.MAX_LIBRARY_KEY);
        buf.writeUtf(this.path, 256);
        buf.writeUtf(this.query, 100);
        buf.writeVarInt(this.offset);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type()
    {
        return PAYLOAD.type();
    }
}
