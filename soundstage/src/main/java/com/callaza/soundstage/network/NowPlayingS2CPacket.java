/*
 * Sends a receiver's current track title, artist and artwork address to the client. toBytes writes
 * the position and then the three strings in a fixed order, and the buffer constructor reads them
 * back in that same order. Every string is capped at MAX_TEXT on both ends.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

@Getter
@AllArgsConstructor
public class NowPlayingS2CPacket implements CustomPacketPayload {
    public static final Payload<FriendlyByteBuf, NowPlayingS2CPacket> PAYLOAD = Payload.of("soundstage", "now_playing", (packet, buf) -> packet.toBytes(buf), NowPlayingS2CPacket::new);
    /**
     * The writer and the reader use this same limit, so the two ends stay in step.
     */
    private static final int MAX_TEXT = 256;

    public final BlockPos receiverPos;
    public final String title;
    public final String artist;
    public final String artworkUrl;

    public NowPlayingS2CPacket(FriendlyByteBuf buf) {
        this.receiverPos = buf.readBlockPos();
        this.title = buf.readUtf(MAX_TEXT);
        this.artist = buf.readUtf(MAX_TEXT);
        this.artworkUrl = buf.readUtf(MAX_TEXT);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBlockPos(this.receiverPos);
        // Title and artist are clipped before writing so they fit writeUtf's limit. The artwork
        // address goes through PacketText.address instead of clip.
        buf.writeUtf(PacketText.clip(this.title, MAX_TEXT), MAX_TEXT);
        buf.writeUtf(PacketText.clip(this.artist, MAX_TEXT), MAX_TEXT);
        buf.writeUtf(PacketText.address(this.artworkUrl, MAX_TEXT), MAX_TEXT);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }

}
