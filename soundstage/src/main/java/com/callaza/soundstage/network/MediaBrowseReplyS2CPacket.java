/*
 * Reply to a media browse request at one block: the folder's file names, whether that list was cut
 * short, whether folder reading is enabled or failed, and the library tabs the block offers. Names
 * and tabs each follow a varint count. Write caps those counts at 2000 and MAX_LIBRARIES, and the
 * reader bounds them through Bounded.count. Each tab's five strings follow in one fixed order.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.RelayedArtwork;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/**
 * The server's folder listing, and the libraries the block has, going back to the player who asked.
 */
public class MediaBrowseReplyS2CPacket implements CustomPacketPayload
{

    public static final Payload<FriendlyByteBuf, MediaBrowseReplyS2CPacket> PAYLOAD =
            Payload.of("soundstage", "media_browse_reply_s2c",
                    (pkt, buf) -> pkt.write(buf),
                    MediaBrowseReplyS2CPacket::new);

    public final BlockPos pos;
    public final List<String> names;
    public final boolean truncated;

    /** Whether the block reads local files at all. */
    public final boolean folderEnabled;

    /** Whether the folder could not be read. */
    public final boolean folderUnreadable;

    /** The libraries this block has, labelled for the tabs: empty when it has none. */
    public final List<Tab> libraries;

    /** A library as its tab shows it. */
    public record Tab(String key, String title, String icon, String description, String notice)
    {
        /**
         * Null icon, description and notice become empty; key and title are kept as given.
         */
        public Tab
        {
            icon = icon == null ? "" : icon;
            description = description == null ? "" : description;
            notice = notice == null ? "" : notice;
        }

        /**
         * The shorter forms fill the missing text with empty strings.
         */
        public Tab(String key, String title, String icon, String description)
        {
            this(key, title, icon, description, "");
        }

        public Tab(String key, String title)
        {
            this(key, title, "", "", "");
        }
    }

    public static final int MAX_LIBRARIES = 32;
    /**
     * MAX_LIBRARY_KEY is also the key limit in LibraryBrowseC2SPacket, so a tab's key fits a
     * browse request unchanged.
     */
    public static final int MAX_LIBRARY_KEY = 66;
    public static final int MAX_LIBRARY_TITLE = 64;

    public MediaBrowseReplyS2CPacket(BlockPos pos, List<String> names, boolean truncated)
    {
        // Defaults to folder reading enabled, readable, and no library tabs.
        this(pos, names, truncated, true, List.of());
    }

    public MediaBrowseReplyS2CPacket(BlockPos pos, List<String> names, boolean truncated, boolean folderEnabled, List<Tab> libraries)
    {
        // Defaults folderUnreadable to false.
        this(pos, names, truncated, folderEnabled, false, libraries);
    }

    public MediaBrowseReplyS2CPacket(BlockPos pos, List<String> names, boolean truncated, boolean folderEnabled, boolean folderUnreadable, List<Tab> libraries)
    {
        this.pos = pos;
        // Null lists become empty, so write can take their sizes directly.
        this.names = names == null ? List.of() : names;
        this.truncated = truncated;
        this.folderEnabled = folderEnabled;
        this.folderUnreadable = folderUnreadable;
        this.libraries = libraries == null ? List.of() : libraries;
    }

    public MediaBrowseReplyS2CPacket(FriendlyByteBuf buf)
    {
        this.pos = buf.readBlockPos();
        // The names count is bounded at 2000, the same figure write caps to.
        int count = Bounded.count(buf, 2000, "media folder names");
        List<String> read = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
        {
            read.add(buf.readUtf(200));
        }
        this.names = read;
        this.truncated = buf.readBoolean();
        this.folderEnabled = buf.readBoolean();
        this.folderUnreadable = buf.readBoolean();
        int tabs = Bounded.count(buf, MAX_LIBRARIES, "libraries");
        List<Tab> libraries = new ArrayList<>(tabs);
        for (int i = 0; i < tabs; i++)
        {
            // Arguments are evaluated left to right, so the five reads follow write's order: key,
            // title, icon, description, notice.
            libraries.add(new Tab(buf.readUtf(MAX_LIBRARY_KEY), buf.readUtf(MAX_LIBRARY_TITLE), buf.readUtf(32), buf.readUtf(1000), buf.readUtf(1000)));
        }
        this.libraries = libraries;
    }

    public void write(FriendlyByteBuf buf)
    {
        buf.writeBlockPos(this.pos);
        // Only the first 2000 names are sent; e.g. 2500 names send 2000 with a count of 2000.
        int sent = Math.min(this.names.size(), 2000);
        buf.writeVarInt(sent);
        for (int i = 0; i < sent; i++)
        {
            buf.writeUtf(this.names.get(i), 200);
        }
        buf.writeBoolean(this.truncated);
        buf.writeBoolean(this.folderEnabled);
        buf.writeBoolean(this.folderUnreadable);
        // Tabs past MAX_LIBRARIES, the 33rd onward, are dropped.
        int tabs = Math.min(this.libraries.size(), MAX_LIBRARIES);
        buf.writeVarInt(tabs);
        for (int i = 0; i < tabs; i++)
        {
            buf.writeUtf(PacketText.clip(this.libraries.get(i).key(), MAX_LIBRARY_KEY), MAX_LIBRARY_KEY);
            buf.writeUtf(PacketText.clip(this.libraries.get(i).title(), MAX_LIBRARY_TITLE), MAX_LIBRARY_TITLE);
            String icon = this.libraries.get(i).icon();
            // An icon that is not a RelayedArtwork token goes out empty, and tokens fit the
            // 32-character limit the reader uses for icons.
            buf.writeUtf(RelayedArtwork.isToken(icon) ? icon : "", 32);
            buf.writeUtf(PacketText.clip(this.libraries.get(i).description(), 1000), 1000);
            buf.writeUtf(PacketText.clip(this.libraries.get(i).notice(), 1000), 1000);
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type()
    {
        return PAYLOAD.type();
    }
}
