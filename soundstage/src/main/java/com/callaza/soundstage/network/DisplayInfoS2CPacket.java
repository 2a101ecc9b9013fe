/*
 * Carries one receiver display's full state from server to client as a single payload: track text,
 * artwork address, duration, flags and the reason no picture is shown. When a Hive365 station is
 * the source, it also carries that station's live details and the vote server. The public
 * constructors chain down to the twelve-argument one, which replaces nulls. Write and the buffer
 * constructor mirror each other field for field, so a field added, removed or moved in one must
 * change the same way in the other, or every later field decodes from the wrong bytes.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.hive365.StationNowPlaying;
import com.callaza.soundstage.core.video.NoPictureReason;

import dev.calbevel.armalib.platform.network.Payload;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sent to the client with everything a receiver's display shows.
 *
 * <p>This carries the complete snapshot on every change.
 */
public class DisplayInfoS2CPacket implements CustomPacketPayload
{

    public static final Payload<FriendlyByteBuf, DisplayInfoS2CPacket> PAYLOAD =
            Payload.of("soundstage", "display_info_s2c",
                    (pkt, buf) -> pkt.write(buf),
                    DisplayInfoS2CPacket::new);

    /**
     * Cap on every free-text string, used both to clip on write and as the readUtf limit on read,
     * so a longer incoming string fails decoding instead of being accepted.
     */
    private static final int MAX_TEXT = 256;
    /** Longest song id carried for a station. */
    private static final int MAX_ID = 64;
    /** At most this many played tracks travel with a station. */
    private static final int MAX_HISTORY = 4;

    public final BlockPos receiverPos;
    public final int generation;
    public final String title;
    public final String author;
    @Nullable public final String artworkUrl;
    public final long durationMillis;
    public final boolean stream;
    public final boolean pictureExpected;
    public final boolean clear;
    public final NoPictureReason reason;

    /** What Hive365 says the station is doing, or {@code null} for any other source. */
    @Nullable public final StationNowPlaying station;

    /** The vote panel's server. Empty on every display but a station. */
    public final String voteServer;

    public DisplayInfoS2CPacket(BlockPos receiverPos,
                                int generation,
                                String title,
                                String author,
                                @Nullable String artworkUrl,
                                long durationMillis,
                                boolean stream,
                                boolean pictureExpected,
                                boolean clear,
                                NoPictureReason reason)
    {
        // Builds a packet with no station, which in turn forces the vote server to empty.
        this(receiverPos, generation, title, author, artworkUrl, durationMillis,
                stream, pictureExpected, clear, reason, null);
    }

    public DisplayInfoS2CPacket(BlockPos receiverPos,
                                int generation,
                                String title,
                                String author,
                                @Nullable String artworkUrl,
                                long durationMillis,
                                boolean stream,
                                boolean pictureExpected,
                                boolean clear,
                                NoPictureReason reason,
                                @Nullable StationNowPlaying station)
    {
        this(receiverPos, generation, title, author, artworkUrl, durationMillis, stream,
                pictureExpected, clear, reason, station, "");
    }

    public DisplayInfoS2CPacket(BlockPos receiverPos,
                                int generation,
                                String title,
                                String author,
                                @Nullable String artworkUrl,
                                long durationMillis,
                                boolean stream,
                                boolean pictureExpected,
                                boolean clear,
                                NoPictureReason reason,
                                @Nullable StationNowPlaying station,
                                String voteServer)
    {
        this.station = station;
        // The vote server only travels inside the station block, so it is kept only with a
        // station. With no station, or a null argument, it becomes empty, matching what the
        // decoder yields when the station flag is false.
        this.voteServer = station != null && voteServer != null ? voteServer : "";
        this.receiverPos = receiverPos;
        this.generation = generation;
        // Null title and author become empty, so the packet always holds strings for them.
        this.title = title == null ? "" : title;
        this.author = author == null ? "" : author;
        this.artworkUrl = artworkUrl;
        this.durationMillis = durationMillis;
        this.stream = stream;
        this.pictureExpected = pictureExpected;
        this.clear = clear;
        this.reason = reason == null ? NoPictureReason.NONE : reason;
    }

    /** A display with nothing on it. */
    public static DisplayInfoS2CPacket clear(BlockPos receiverPos, int generation)
    {
        // Example: clear(pos, 3) yields empty title and author, no artwork, zero duration, only
        // the clear flag set, reason NONE and no station.
        return new DisplayInfoS2CPacket(receiverPos, generation, "", "", null, 0L,
                false, false, true, NoPictureReason.NONE);
    }

    /**
     * Decodes in exactly the order write encodes; any string over its readUtf limit or an invalid
     * value ends in a DecoderException.
     */
    public DisplayInfoS2CPacket(FriendlyByteBuf buf)
    {
        this.receiverPos = buf.readBlockPos();
        this.generation = buf.readVarInt();
        this.title = buf.readUtf(MAX_TEXT);
        this.author = buf.readUtf(MAX_TEXT);
        String url = buf.readUtf(MAX_TEXT);
        // An empty artwork string comes back as null, so no artwork and an empty address arrive
        // alike.
        this.artworkUrl = url.isEmpty() ? null : url;
        this.durationMillis = buf.readLong();
        this.stream = buf.readBoolean();
        this.pictureExpected = buf.readBoolean();
        this.clear = buf.readBoolean();
        try
        {
            // An unknown ordinal surfaces as an IllegalArgumentException, rethrown as
            // DecoderException so the failure is reported as a bad packet with its message kept.
            this.reason = NoPictureReason.ofOrdinal(buf.readVarInt());
        }
        catch (IllegalArgumentException e)
        {
            throw new DecoderException(e.getMessage());
        }

        // This boolean is the station flag written by write; false means no station fields follow.
        if (!buf.readBoolean())
        {
            this.station = null;
            this.voteServer = "";
        }
        else
        {
            String stationId = buf.readUtf(32);
            boolean live = buf.readBoolean();
            boolean placeholder = buf.readBoolean();
            String dj = buf.readUtf(MAX_TEXT);
            String show = buf.readUtf(MAX_TEXT);
            String djArt = buf.readUtf(MAX_TEXT);
            String nextTitle = buf.readUtf(MAX_TEXT);
            String nextArtist = buf.readUtf(MAX_TEXT);
            long elapsed = buf.readVarLong();
            String songId = buf.readUtf(MAX_ID);
            String nextArt = buf.readUtf(MAX_TEXT);
            int historyCount = buf.readVarInt();
            // The count is checked before the list is sized, so a claimed count cannot make the
            // decoder allocate or loop beyond four entries; 0 to 4 pass, while 5 or -1 throw.
            if (historyCount < 0 || historyCount > MAX_HISTORY)
            {
                throw new DecoderException("history " + historyCount);
            }
            List<StationNowPlaying.Played> history = new ArrayList<>(historyCount);
            for (int i = 0; i < historyCount; i++)
            {
                history.add(new StationNowPlaying.Played(
                        buf.readUtf(MAX_TEXT), buf.readUtf(MAX_TEXT), buf.readUtf(MAX_TEXT)));
            }
            // The vote server comes after the history, matching its place as the last field write
            // sends.
            this.voteServer = buf.readUtf(32);
            // Title, author, artwork and duration are not repeated on the wire for a station; they
            // come from the packet's own fields read above, with null artwork passed as empty.
            this.station = new StationNowPlaying(stationId, this.title, this.author,
                    this.artworkUrl == null ? "" : this.artworkUrl, placeholder, live,
                    dj, show, djArt, nextTitle, nextArtist, this.durationMillis, elapsed, songId,
                    nextArt, history);
        }
    }

    /**
     * Each string is clipped to the same limit its reader enforces, so an overlong value is
     * shortened here instead of failing on the other side.
     */
    public void write(FriendlyByteBuf buf)
    {
        buf.writeBlockPos(this.receiverPos);
        buf.writeVarInt(this.generation);
        buf.writeUtf(PacketText.clip(this.title, MAX_TEXT), MAX_TEXT);
        buf.writeUtf(PacketText.clip(this.author, MAX_TEXT), MAX_TEXT);
        // Artwork goes through PacketText.address rather than clip; the reader maps an empty
        // result back to null.
        buf.writeUtf(PacketText.address(this.artworkUrl, MAX_TEXT), MAX_TEXT);
        buf.writeLong(this.durationMillis);
        buf.writeBoolean(this.stream);
        buf.writeBoolean(this.pictureExpected);
        buf.writeBoolean(this.clear);
        // The reason travels as its ordinal, so both sides must agree on NoPictureReason's
        // constant order.
        buf.writeVarInt(this.reason.ordinal());
        buf.writeBoolean(this.station != null);
        if (this.station != null)
        {
            buf.writeUtf(PacketText.clip(this.station.stationId(), 32), 32);
            buf.writeBoolean(this.station.live());
            buf.writeBoolean(this.station.placeholderArt());
            buf.writeUtf(PacketText.clip(this.station.dj(), MAX_TEXT), MAX_TEXT);
            buf.writeUtf(PacketText.clip(this.station.show(), MAX_TEXT), MAX_TEXT);
            buf.writeUtf(PacketText.clip(this.station.djArt(), MAX_TEXT), MAX_TEXT);
            buf.writeUtf(PacketText.clip(this.station.nextTitle(), MAX_TEXT), MAX_TEXT);
            buf.writeUtf(PacketText.clip(this.station.nextArtist(), MAX_TEXT), MAX_TEXT);
            // A negative elapsed time is sent as zero, so this writer never sends a negative
            // varlong.
            buf.writeVarLong(Math.max(0L, this.station.elapsedMillis()));
            buf.writeUtf(PacketText.clip(this.station.songId(), MAX_ID), MAX_ID);
            buf.writeUtf(PacketText.clip(this.station.nextArt(), MAX_TEXT), MAX_TEXT);
            // Only the first four played tracks are sent; e.g. a history of 7 sends entries 0 to 3
            // with a count of 4, which the reader's bound accepts.
            int historyCount = Math.min(MAX_HISTORY, this.station.history().size());
            buf.writeVarInt(historyCount);
            for (int i = 0; i < historyCount; i++)
            {
                StationNowPlaying.Played played = this.station.history().get(i);
                buf.writeUtf(PacketText.clip(played.title(), MAX_TEXT), MAX_TEXT);
                buf.writeUtf(PacketText.clip(played.artist(), MAX_TEXT), MAX_TEXT);
                buf.writeUtf(PacketText.clip(played.art(), MAX_TEXT), MAX_TEXT);
            }
            buf.writeUtf(PacketText.clip(this.voteServer, 32), 32);
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type()
    {
        return PAYLOAD.type();
    }
}
