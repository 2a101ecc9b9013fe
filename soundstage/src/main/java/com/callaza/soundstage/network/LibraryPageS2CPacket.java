/*
 * Server reply carrying one page of up to MAX_ENTRIES library rows, the listing's total and start
 * offset for paging, the echoed request number, and a status code with an optional notice
 * explaining an empty page. Write encodes rows field by field and the buffer constructor decodes
 * them in the same order. String and row-count limits are kept by clipping when writing and by the
 * readers when decoding.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.api.LibraryStatus;
import com.callaza.soundstage.core.RelayedArtwork;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/**
 * One page of a library's contents, and the listing's size so the browser can page.
 */
public class LibraryPageS2CPacket implements CustomPacketPayload
{

    public static final Payload<FriendlyByteBuf, LibraryPageS2CPacket> PAYLOAD =
            Payload.of("soundstage", "library_page_s2c",
                    (pkt, buf) -> pkt.write(buf),
                    LibraryPageS2CPacket::new);

    /** The most rows a page carries. */
    public static final int MAX_ENTRIES = 100;

    /** A row's {@code durationMillis} marking a live entry. */
    public static final long LIVE = -2L;

    /**
     * Why a page is empty, as sent on the wire.
     */
    public static final int STATUS_OK = 0;

    public static final int STATUS_MISCONFIGURED = 1;

    public static final int STATUS_UNREACHABLE = 2;

    public final BlockPos pos;

    public final int request;

    /** Whether the request failed. */
    public final boolean failed;

    public final String title;

    /** How large the listing is in all: what the paging is over. */
    public final int total;

    /** The offset the rows start at. */
    public final int offset;

    public final List<Row> rows;

    /** What emptied the page, so the browser can say so. */
    public final int status;

    /** The add-on's own words about why, when it gave any. */
    public final String notice;

    /**
     * One card's worth. {@code durationMillis} is {@link #LIVE} for a live entry.
     */
    public record Row(String id, boolean folder, String title, String subtitle, long durationMillis,
                      String art, String description)
    {
        /**
         * Null art and description become empty, so every row carries strings for them.
         */
        public Row
        {
            art = art == null ? "" : art;
            description = description == null ? "" : description;
        }
    }

    public LibraryPageS2CPacket(BlockPos pos, int request, boolean failed, String title, int total, int offset, List<Row> rows)
    {
        // The seven-argument form reports STATUS_OK with no notice.
        this(pos, request, failed, title, total, offset, rows, STATUS_OK, "");
    }

    public LibraryPageS2CPacket(BlockPos pos, int request, boolean failed, String title, int total, int offset, List<Row> rows, int status, String notice)
    {
        // Any status outside 0 to 2 is stored as STATUS_OK, so write only ever sends a code the
        // reader accepts; e.g. 7 becomes 0.
        this.status = status < 0 || status > 2 ? STATUS_OK : status;
        this.notice = notice == null ? "" : notice;
        this.pos = pos;
        this.request = request;
        this.failed = failed;
        this.title = title == null ? "" : title;
        this.total = total;
        this.offset = offset;
        // A null row list becomes empty, so write sends a count of zero.
        this.rows = rows == null ? List.of() : rows;
    }

    public LibraryPageS2CPacket(FriendlyByteBuf buf)
    {
        this.pos = buf.readBlockPos();
        this.request = buf.readVarInt();
        this.failed = buf.readBoolean();
        this.title = buf.readUtf(200);
        // total is a fixed four-byte int while offset is a varint; the reader takes both as sent,
        // with no range check.
        this.total = buf.readInt();
        this.offset = buf.readVarInt();
        // Bounded.count is given MAX_ENTRIES, matching the cap write applies when it sends at most
        // 100 rows.
        int count = Bounded.count(buf, MAX_ENTRIES, "library page entries");
        List<Row> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
        {
            String id = buf.readUtf(256);
            boolean folder = buf.readBoolean();
            String entryTitle = buf.readUtf(200);
            String subtitle = buf.readUtf(200);
            long duration = buf.readLong();
            // Art is read under a 32-character limit because write only ever sends relay tokens or
            // an empty string here.
            String art = buf.readUtf(32);
            String description = buf.readUtf(1000);
            rows.add(new Row(id, folder, entryTitle, subtitle, duration, art, description));
        }
        this.rows = rows;
        // Status travels as one signed byte; anything but 0, 1 or 2 fails decoding instead of
        // being mapped to OK as the constructor does.
        int entryStatus = buf.readByte();
        if (entryStatus < 0 || entryStatus > 2)
        {
            throw new DecoderException("Library page has an unknown status " + entryStatus);
        }
        this.status = entryStatus;
        this.notice = buf.readUtf(200);
    }

    /** What went wrong with a reply, as the wire speaks of it ({@link #status}). */
    public static int status(LibraryStatus status)
    {
        // Null maps to STATUS_OK, as does any state other than MISCONFIGURED or UNREACHABLE.
        return status == null ? STATUS_OK : switch (status.state())
        {
            case MISCONFIGURED -> STATUS_MISCONFIGURED;
            case UNREACHABLE -> STATUS_UNREACHABLE;
            default -> STATUS_OK;
        };
    }

    public void write(FriendlyByteBuf buf)
    {
        buf.writeBlockPos(this.pos);
        buf.writeVarInt(this.request);
        buf.writeBoolean(this.failed);
        buf.writeUtf(PacketText.clip(this.title, 200), 200);
        buf.writeInt(this.total);
        // A negative offset is sent as zero.
        buf.writeVarInt(Math.max(0, this.offset));
        // Rows past the hundredth are dropped; a list of 150 sends 100 rows with a count of 100.
        int sent = Math.min(this.rows.size(), MAX_ENTRIES);
        buf.writeVarInt(sent);
        for (int i = 0; i < sent; i++)
        {
            Row row = this.rows.get(i);
            buf.writeUtf(PacketText.clip(row.id(), 256), 256);
            buf.writeBoolean(row.folder());
            buf.writeUtf(PacketText.clip(row.title(), 200), 200);
            buf.writeUtf(PacketText.clip(row.subtitle(), 200), 200);
            buf.writeLong(row.durationMillis());
            // Art that is not a RelayedArtwork token is replaced by an empty string, so only
            // tokens go over the wire.
            buf.writeUtf(RelayedArtwork.isToken(row.art()) ? row.art() : "", 32);
            buf.writeUtf(PacketText.clip(row.description(), 1000), 1000);
        }
        buf.writeByte(this.status);
        buf.writeUtf(PacketText.clip(this.notice, 200), 200);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type()
    {
        return PAYLOAD.type();
    }
}
