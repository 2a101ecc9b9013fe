/*
 * Reads the init segment of a fragmented MP4 stream (its moov): the AAC track's id, timescale and
 * AudioSpecificConfig (profile, sampling-frequency index, channel configuration), which an ADTS
 * header needs, and each track's fragment defaults from mvex/trex. Box walks the ISO BMFF boxes of
 * a byte range, and is shared with the fragment reader.
 */
package com.callaza.soundstage.core.video;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A parsed init segment.
 *
 * @param audio    the AAC track, or null when there is none
 * @param defaults each track's trex defaults by track id
 */
public record Fmp4Init(@Nullable Audio audio, Map<Integer, Defaults> defaults) {

    /** The AAC track: what an ADTS header says of it. */
    public record Audio(int trackId, long timescale, int profile, int frequencyIndex, int channels) {
    }

    /** A track's default sample duration, size and flags. */
    public record Defaults(long duration, long size, int flags) {
    }

    /** One box: its type, where its content starts and where it ends, in the bytes it was read from. */
    public record Box(String type, int start, int contentStart, int end) {

        public boolean is(String kind) {
            return type.equals(kind);
        }

        /** The box's content as a big-endian buffer of its own. */
        public ByteBuffer content(byte[] bytes) {
            return ByteBuffer.wrap(bytes, contentStart, end - contentStart).slice();
        }

        /** The boxes laid end to end in {@code bytes} from {@code from} to {@code to}. */
        public static List<Box> children(byte[] bytes, int from, int to) throws IOException {
            List<Box> boxes = new ArrayList<>();
            int at = from;
            while (at + 8 <= to) {
                long size = Integer.toUnsignedLong(ByteBuffer.wrap(bytes, at, 4).getInt());
                String type = new String(bytes, at + 4, 4, StandardCharsets.ISO_8859_1);
                int header = 8;
                if (size == 1) {
                    if (at + 16 > to) throw new IOException("a box's large size runs past its parent");
                    size = ByteBuffer.wrap(bytes, at + 8, 8).getLong();
                    header = 16;
                } else if (size == 0) {
                    size = to - at;
                }
                if (size < header || size > to - at) throw new IOException("a " + type + " box runs past its parent");
                boxes.add(new Box(type, at, at + header, (int) (at + size)));
                at += (int) size;
            }
            return boxes;
        }
    }

    /** The init segment in {@code bytes}. */
    public static Fmp4Init parse(byte[] bytes) throws IOException {
        Box moov = find(Box.children(bytes, 0, bytes.length), "moov");
        if (moov == null) throw new IOException("the init segment has no moov");
        Audio audio = null;
        Map<Integer, Defaults> defaults = new HashMap<>();
        for (Box box : Box.children(bytes, moov.contentStart(), moov.end())) {
            if (box.is("trak") && audio == null) {
                audio = audioOf(bytes, box);
            } else if (box.is("mvex")) {
                for (Box trex : Box.children(bytes, box.contentStart(), box.end())) {
                    if (!trex.is("trex")) continue;
                    ByteBuffer b = trex.content(bytes);
                    b.getInt();
                    int trackId = b.getInt();
                    b.getInt();
                    defaults.put(trackId, new Defaults(Integer.toUnsignedLong(b.getInt()),
                            Integer.toUnsignedLong(b.getInt()), b.getInt()));
                }
            }
        }
        return new Fmp4Init(audio, Map.copyOf(defaults));
    }

    private static @Nullable Audio audioOf(byte[] bytes, Box trak) throws IOException {
        Box tkhd = null, mdia = null;
        for (Box box : Box.children(bytes, trak.contentStart(), trak.end())) {
            if (box.is("tkhd")) tkhd = box;
            if (box.is("mdia")) mdia = box;
        }
        if (tkhd == null || mdia == null) return null;
        ByteBuffer t = tkhd.content(bytes);
        int trackId = t.get(0) == 1 ? t.getInt(20) : t.getInt(12);
        long timescale = 0;
        boolean sound = false;
        Box minf = null;
        for (Box box : Box.children(bytes, mdia.contentStart(), mdia.end())) {
            ByteBuffer b = box.content(bytes);
            if (box.is("mdhd")) timescale = Integer.toUnsignedLong(b.get(0) == 1 ? b.getInt(20) : b.getInt(12));
            if (box.is("hdlr")) sound = b.getInt(8) == 0x736f756e; // "soun"
            if (box.is("minf")) minf = box;
        }
        if (!sound || minf == null) return null;
        Box stsd = find(children(bytes, find(children(bytes, minf), "stbl")), "stsd");
        if (stsd == null) return null;
        for (Box entry : Box.children(bytes, stsd.contentStart() + 8, stsd.end())) {
            if (!entry.is("mp4a") || entry.contentStart() + 28 > entry.end()) continue;
            Box esds = find(Box.children(bytes, entry.contentStart() + 28, entry.end()), "esds");
            byte[] config = esds == null ? null : decoderConfig(esds.content(bytes));
            if (config == null || config.length < 2) continue;
            int objectType = (config[0] & 0xFF) >> 3;
            int frequencyIndex = ((config[0] & 0x07) << 1) | ((config[1] & 0xFF) >> 7);
            int channels = (config[1] >> 3) & 0x0F;
            return new Audio(trackId, timescale, (objectType - 1) & 3, frequencyIndex, channels);
        }
        return null;
    }

    /** The DecoderSpecificInfo inside an esds box's ES_Descriptor. */
    private static byte[] decoderConfig(ByteBuffer esds) {
        try {
            esds.getInt();
            if (esds.get() != 0x03) return null;
            length(esds);
            esds.getShort();
            int flags = esds.get() & 0xFF;
            if ((flags & 0x80) != 0) esds.getShort();
            if ((flags & 0x40) != 0) esds.position(esds.position() + (esds.get() & 0xFF));
            if ((flags & 0x20) != 0) esds.getShort();
            if (esds.get() != 0x04) return null;
            length(esds);
            esds.position(esds.position() + 13);
            if (esds.get() != 0x05) return null;
            byte[] config = new byte[length(esds)];
            esds.get(config);
            return config;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int length(ByteBuffer b) {
        int length = 0;
        for (int i = 0; i < 4; i++) {
            int x = b.get() & 0xFF;
            length = length << 7 | x & 0x7F;
            if ((x & 0x80) == 0) break;
        }
        return length;
    }

    private static List<Box> children(byte[] bytes, @Nullable Box parent) throws IOException {
        return parent == null ? List.of() : Box.children(bytes, parent.contentStart(), parent.end());
    }

    private static @Nullable Box find(List<Box> boxes, String type) {
        for (Box box : boxes) if (box.is(type)) return box;
        return null;
    }
}
