/*
 * Carries a server's video statistics for the block at pos to a client, optionally with one
 * receiver's own figures. write flattens ServerVideoStats into a fixed sequence: providers,
 * folder, activity, rows, strip, notices and encoders, then a presence flag and the receiver. read
 * rebuilds the records from that same sequence. Lists go as a varint count followed by their
 * entries, and read passes each count through Bounded.count with a limit before sizing the list.
 * Counts are clamped to zero on write and refused when negative on read, so the two sides must
 * change together.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.NoPictureReason;
import com.callaza.soundstage.core.video.backend.ReceiverStats;
import com.callaza.soundstage.core.video.backend.ServerActivity;
import com.callaza.soundstage.core.video.backend.ServerVideoStats;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public record VideoServerStatsS2CPacket(BlockPos pos, ServerVideoStats stats, ReceiverStats receiver) implements CustomPacketPayload {

    public static final Payload<FriendlyByteBuf, VideoServerStatsS2CPacket> PAYLOAD = Payload.of("soundstage", "video_server_stats_s2c", VideoServerStatsS2CPacket::write, VideoServerStatsS2CPacket::read);

    /**
     * Stores an immutable copy of pos, so later changes to a mutable BlockPos by the caller do not
     * reach the packet; a null pos throws here.
     */
    public VideoServerStatsS2CPacket {
        pos = pos.immutable();
    }

    /** Statistics without a receiver's own. */
    public VideoServerStatsS2CPacket(BlockPos pos, ServerVideoStats stats) {
        // A null receiver makes write send false in its place, and read then returns null for it.
        this(pos, stats, null);
    }

    private static VideoServerStatsS2CPacket read(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // The count passes through Bounded.count with a limit of 12 before it sizes the list.
        int providers = Bounded.count(buf, 12, "decoders");
        List<ServerVideoStats.Provider> providerList = new ArrayList<>(providers);
        for (int i = 0; i < providers; i++) {
            // Java evaluates constructor arguments left to right, so the seven reads happen in the
            // order write puts the provider fields. The length limits of 40, 200 and 512 match
            // write's.
            providerList.add(new ServerVideoStats.Provider(buf.readUtf(40), buf.readUtf(200), buf.readUtf(512), buf.readUtf(512), buf.readBoolean(), buf.readBoolean(), buf.readUtf(200)));
        }
        // 194 is the length limit on both sides.
        String folder = buf.readUtf(194);
        // Activity sits between folder and rows on the wire, the same place write puts it.
        ServerVideoStats.Activity activity = readActivity(buf);
        int rows = Bounded.count(buf, 64, "pictures");
        List<ServerVideoStats.Row> rowList = new ArrayList<>(rows);
        for (int i = 0; i < rows; i++) {
            rowList.add(readRow(buf));
        }
        // load and sessions are sent one higher, so a -1 travels as 0; subtracting 1 here restores
        // it.
        ServerVideoStats.Strip strip = new ServerVideoStats.Strip(buf.readVarInt() - 1, buf.readVarInt(), buf.readVarInt(), buf.readUtf(200), buf.readBoolean(), buf.readBoolean(), buf.readVarInt() - 1);
        int notices = Bounded.count(buf, 4, "notices");
        List<String> noticeList = new ArrayList<>(notices);
        for (int i = 0; i < notices; i++) {
            noticeList.add(buf.readUtf(200));
        }
        int encoders = Bounded.count(buf, 8, "encoders");
        List<ServerVideoStats.Encoder> encoderList = new ArrayList<>(encoders);
        for (int i = 0; i < encoders; i++) {
            encoderList.add(new ServerVideoStats.Encoder(buf.readUtf(40), buf.readBoolean(), buf.readUtf(60), buf.readBoolean(), Bounded.readEnum(buf, ServerVideoStats.EncoderState.class), buf.readUtf(200)));
        }
        // The boolean says whether a receiver follows; without one the packet ends here and
        // receiver is null.
        ReceiverStats receiver = buf.readBoolean() ? readReceiver(buf) : null;
        return new VideoServerStatsS2CPacket(pos, new ServerVideoStats(providerList, folder, rowList, strip, noticeList, activity, encoderList), receiver);
    }

    private static ServerVideoStats.Row readRow(FriendlyByteBuf buf) {
        return new ServerVideoStats.Row(
                buf.readLong(),
                buf.readUtf(200),
                Bounded.readEnum(buf, ServerVideoStats.Way.class),
                buf.readUtf(40),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                Bounded.readEnum(buf, ServerVideoStats.State.class),
                buf.readUtf(200));
    }

    /**
     * Must mirror readRow field for field: position, title, way, encoder, eight varints, state,
     * reason.
     */
    private static void writeRow(FriendlyByteBuf buf, ServerVideoStats.Row row) {
        buf.writeLong(row.position());
        buf.writeUtf(row.title(), 200);
        buf.writeVarInt(row.way().ordinal());
        buf.writeUtf(row.encoder(), 40);
        buf.writeVarInt(row.sourceWidth());
        buf.writeVarInt(row.sourceHeight());
        buf.writeVarInt(row.width());
        buf.writeVarInt(row.height());
        buf.writeVarInt(row.paceTenths());
        buf.writeVarInt(row.aheadMillis());
        buf.writeVarInt(row.milliCores());
        buf.writeVarInt(row.stepLines());
        buf.writeVarInt(row.state().ordinal());
        buf.writeUtf(row.reason(), 200);
    }

    private static ReceiverStats readReceiver(FriendlyByteBuf buf) {
        // A receiver's picture row is optional and is marked by its own boolean.
        ServerVideoStats.Row picture = buf.readBoolean() ? readRow(buf) : null;
        boolean passing = buf.readBoolean();
        NoPictureReason noPicture = Bounded.readEnum(buf, NoPictureReason.class);
        int frameRate = natural(buf);
        int watching = natural(buf);
        int hearing = natural(buf);
        // natural has already refused negatives; this refuses more than 100,000 watching or
        // hearing.
        if (watching > 100_000 || hearing > 100_000) {
            throw new DecoderException("Video statistics name more players than a server holds");
        }
        // The last boolean is surround, the final field writeReceiver sends.
        return new ReceiverStats(picture, passing, noPicture, frameRate, watching, hearing, buf.readBoolean());
    }

    private static void writeReceiver(FriendlyByteBuf buf, ReceiverStats receiver) {
        buf.writeBoolean(receiver.picture() != null);
        if (receiver.picture() != null) {
            writeRow(buf, receiver.picture());
        }
        buf.writeBoolean(receiver.passing());
        // noPicture goes as a varint ordinal and is read back with Bounded.readEnum, so reordering
        // NoPictureReason changes what is received.
        buf.writeVarInt(receiver.noPicture().ordinal());
        buf.writeVarInt(receiver.frameRateTenths());
        buf.writeVarInt(receiver.watching());
        buf.writeVarInt(receiver.hearing());
        buf.writeBoolean(receiver.surround());
    }

    /** Reads a count off the wire, refusing a negative one. */
    private static int natural(FriendlyByteBuf buf) {
        int value = buf.readVarInt();
        if (value < 0) {
            throw new DecoderException("Video statistics name a negative count");
        }
        return value;
    }

    /**
     * The long form of natural, for the rates, memory and totals that writeActivity sends with
     * writeVarLong.
     */
    private static long naturalLong(FriendlyByteBuf buf) {
        long value = buf.readVarLong();
        if (value < 0) {
            throw new DecoderException("Video statistics name a negative count");
        }
        return value;
    }

    private static ServerVideoStats.Activity readActivity(FriendlyByteBuf buf) {
        int playing = natural(buf);
        int processor = natural(buf);
        int card = natural(buf);
        int addon = natural(buf);
        int passed = natural(buf);
        // Each waiting entry is a state, a reason of up to 200 characters and a count, read in
        // that order.
        int waitingReasons = Bounded.count(buf, 12, "reasons a picture waits");
        List<ServerVideoStats.Waiting> waiting = new ArrayList<>(waitingReasons);
        for (int i = 0; i < waitingReasons; i++) {
            waiting.add(new ServerVideoStats.Waiting(Bounded.readEnum(buf, ServerVideoStats.State.class), buf.readUtf(200), natural(buf)));
        }
        ServerVideoStats.Pictures pictures = new ServerVideoStats.Pictures(processor, card, addon, passed, waiting);
        // Sound is sending, soundOnly and surround; audience is watching then hearing. Each is a
        // non-negative varint.
        ServerVideoStats.Sound sound = new ServerVideoStats.Sound(natural(buf), natural(buf), natural(buf));
        ServerVideoStats.Audience audience = new ServerVideoStats.Audience(natural(buf), natural(buf));
        // Five rates in the order writeActivity sends them: picture bytes per second and peak,
        // sound bytes per second and peak, then the cap.
        ServerActivity.Rates sent = new ServerActivity.Rates(naturalLong(buf), naturalLong(buf), naturalLong(buf), naturalLong(buf), naturalLong(buf));
        ServerVideoStats.Memory memory = new ServerVideoStats.Memory(naturalLong(buf), naturalLong(buf));
        // Six totals as varlongs, then mostAtOnce as a varint.
        ServerActivity.Totals since = new ServerActivity.Totals(naturalLong(buf), naturalLong(buf), naturalLong(buf), naturalLong(buf), naturalLong(buf), naturalLong(buf), natural(buf));
        return new ServerVideoStats.Activity(playing, pictures, sound, audience, sent, memory, since);
    }

    private static void writeActivity(FriendlyByteBuf buf, ServerVideoStats.Activity activity) {
        // Each count is clamped at 0, so a negative value goes as 0 and natural on the reading
        // side never refuses a packet written here. For example, -3 receivers playing arrive as 0.
        buf.writeVarInt(Math.max(0, activity.receiversPlaying()));
        ServerVideoStats.Pictures pictures = activity.pictures();
        buf.writeVarInt(Math.max(0, pictures.onProcessor()));
        buf.writeVarInt(Math.max(0, pictures.onCard()));
        buf.writeVarInt(Math.max(0, pictures.byAddon()));
        buf.writeVarInt(Math.max(0, pictures.passedOn()));
        // The reader takes this count through Bounded.count with a limit of 12.
        buf.writeVarInt(pictures.waiting().size());
        for (ServerVideoStats.Waiting wait : pictures.waiting()) {
            buf.writeVarInt(wait.state().ordinal());
            buf.writeUtf(wait.reason(), 200);
            buf.writeVarInt(Math.max(0, wait.count()));
        }
        buf.writeVarInt(Math.max(0, activity.sound().sending()));
        buf.writeVarInt(Math.max(0, activity.sound().soundOnly()));
        buf.writeVarInt(Math.max(0, activity.sound().surround()));
        buf.writeVarInt(Math.max(0, activity.audience().watching()));
        buf.writeVarInt(Math.max(0, activity.audience().hearing()));
        ServerActivity.Rates sent = activity.sent();
        buf.writeVarLong(Math.max(0, sent.pictureBytesPerSecond()));
        buf.writeVarLong(Math.max(0, sent.pictureBytesPeak()));
        buf.writeVarLong(Math.max(0, sent.soundBytesPerSecond()));
        buf.writeVarLong(Math.max(0, sent.soundBytesPeak()));
        buf.writeVarLong(Math.max(0, sent.capBytesPerSecond()));
        // relayBytes then surroundBytes fill the Memory record on read.
        buf.writeVarLong(Math.max(0, activity.memory().relayBytes()));
        buf.writeVarLong(Math.max(0, activity.memory().surroundBytes()));
        ServerActivity.Totals since = activity.since();
        buf.writeVarLong(Math.max(0, since.conversions()));
        buf.writeVarLong(Math.max(0, since.passes()));
        buf.writeVarLong(Math.max(0, since.stepsDown()));
        buf.writeVarLong(Math.max(0, since.heldOut()));
        buf.writeVarLong(Math.max(0, since.givenUp()));
        buf.writeVarLong(Math.max(0, since.failed()));
        buf.writeVarInt(Math.max(0, since.mostAtOnce()));
    }

    /**
     * Fields go in the order read expects them; a change to either must be matched in the other.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        ServerVideoStats stats = this.stats;
        buf.writeVarInt(stats.providers().size());
        for (ServerVideoStats.Provider provider : stats.providers()) {
            buf.writeUtf(provider.id(), 40);
            buf.writeUtf(provider.title(), 200);
            buf.writeUtf(provider.decodes(), 512);
            buf.writeUtf(provider.state(), 512);
            buf.writeBoolean(provider.on());
            buf.writeBoolean(provider.pack());
            buf.writeUtf(provider.agreement(), 200);
        }
        buf.writeUtf(stats.folder(), 194);
        writeActivity(buf, stats.activity());
        buf.writeVarInt(stats.rows().size());
        for (ServerVideoStats.Row row : stats.rows()) {
            writeRow(buf, row);
        }
        ServerVideoStats.Strip strip = stats.strip();
        // Plus one here and minus one in read: a load of -1 goes as 0 and comes back as -1.
        buf.writeVarInt(strip.load() + 1);
        buf.writeVarInt(strip.places());
        buf.writeVarInt(strip.ceiling());
        buf.writeUtf(strip.change(), 200);
        buf.writeBoolean(strip.settling());
        buf.writeBoolean(strip.resting());
        buf.writeVarInt(strip.sessions() + 1);
        buf.writeVarInt(stats.notices().size());
        for (String notice : stats.notices()) {
            // Clipped to 200 characters first, so writeUtf with the same limit gets a string it
            // can hold.
            buf.writeUtf(PacketText.clip(notice, 200), 200);
        }
        buf.writeVarInt(stats.encoders().size());
        for (ServerVideoStats.Encoder encoder : stats.encoders()) {
            buf.writeUtf(encoder.id(), 40);
            buf.writeBoolean(encoder.pack());
            buf.writeUtf(encoder.codecs(), 60);
            buf.writeBoolean(encoder.on());
            // The state goes as an ordinal, so reordering EncoderState changes the meaning of what
            // is sent.
            buf.writeVarInt(encoder.state().ordinal());
            buf.writeUtf(encoder.reason(), 200);
        }
        // A flag before the receiver tells read whether to call readReceiver.
        buf.writeBoolean(receiver != null);
        if (receiver != null) {
            writeReceiver(buf, receiver);
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }

}
