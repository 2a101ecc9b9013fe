/*
 * Stand-in for the maker's AON format library (dev.calbevel.aon), which no registry serves: a
 * small binary form of AON trees. A tag is its type byte and its body: a byte for a switch, eight
 * bytes for a number, a length and UTF-8 bytes for text, a count and the items for a list, a count
 * and name/tag pairs for a compound. A stream may be deflated as a whole. Reads refuse input past
 * the given limits.
 */
package dev.calbevel.aon;

import dev.calbevel.aon.tags.DataTag;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads and writes AON tags.
 */
public final class AON {

    private static final byte[] MAGIC = {'A', 'O', 'N', 1};

    private AON() {
    }

    /** Writes {@code tag} to {@code out}, deflated when {@code compressed}, compound names sorted when {@code sorted}. */
    public static void writeTag(ByteBuf out, DataTag tag, boolean compressed, boolean sorted) throws IOException {
        byte[] body = bytes(tag, sorted);
        if (compressed) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(packed)) {
                deflate.write(body);
            }
            body = packed.toByteArray();
        }
        try (DataOutputStream data = new DataOutputStream(new ByteBufOutputStream(out))) {
            data.writeInt(body.length);
            data.write(body);
        }
    }

    /** Reads a tag of {@code type} written by {@link #writeTag} with the same {@code compressed}. */
    public static <T> T readTag(ByteBuf in, boolean compressed, Class<T> type, AonLimits limits) throws IOException {
        int length = in.readableBytes() < 4 ? -1 : in.readInt();
        if (length < 0 || length > in.readableBytes() || length > limits.maxBytes()) {
            throw new IOException("an AON tag of " + length + " bytes does not fit");
        }
        InputStream body = new ByteBufInputStream(in, length);
        if (compressed) {
            body = new InflaterInputStream(body);
        }
        return type.cast(new Reader(new DataInputStream(body), limits).tag(0));
    }

    /** Writes {@code tag} as an AON file. */
    public static void write(Path file, DataTag tag) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MAGIC);
        out.write(bytes(tag, false));
        Files.write(file, out.toByteArray());
    }

    /** Reads an AON file. */
    public static DataTag read(Path file, AonLimits limits) throws IOException {
        byte[] all = Files.readAllBytes(file);
        if (all.length < MAGIC.length || !java.util.Arrays.equals(all, 0, MAGIC.length, MAGIC, 0, MAGIC.length)) {
            throw new IOException(file + " is not an AON file");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(all, MAGIC.length, all.length - MAGIC.length));
        DataTag tag = new Reader(in, limits).tag(0);
        if (in.read() != -1) {
            throw new IOException(file + " goes on after its tag");
        }
        return tag;
    }

    private static byte[] bytes(DataTag tag, boolean sorted) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            write(out, tag, sorted);
        }
        return bytes.toByteArray();
    }

    private static void write(DataOutputStream out, DataTag tag, boolean sorted) throws IOException {
        out.writeByte(tag.kind().ordinal());
        switch (tag.kind()) {
            case BOOLEAN -> out.writeBoolean((Boolean) tag.value());
            case LONG -> out.writeLong((Long) tag.value());
            case DOUBLE -> out.writeDouble((Double) tag.value());
            case STRING -> text(out, (String) tag.value());
            case LIST -> {
                out.writeInt(tag.items().size());
                for (DataTag item : tag.items()) {
                    write(out, item, sorted);
                }
            }
            case COMPOUND -> {
                Map<String, DataTag> entries = sorted ? new TreeMap<>(tag.entries()) : tag.entries();
                out.writeInt(entries.size());
                for (Map.Entry<String, DataTag> entry : entries.entrySet()) {
                    text(out, entry.getKey());
                    write(out, entry.getValue(), sorted);
                }
            }
        }
    }

    private static void text(DataOutputStream out, String text) throws IOException {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
    }

    /** One read, counting what it took against the limits. */
    private static final class Reader {
        private final DataInputStream in;
        private final AonLimits limits;
        private int tags;
        private long bytes;

        Reader(DataInputStream in, AonLimits limits) {
            this.in = in;
            this.limits = limits;
        }

        DataTag tag(int depth) throws IOException {
            if (depth > limits.maxDepth() || ++tags > limits.maxTags()) {
                throw new IOException("AON input nests deeper than " + limits.maxDepth() + " or holds more than "
                        + limits.maxTags() + " tags");
            }
            int type = in.readUnsignedByte();
            DataTag.Kind[] kinds = DataTag.Kind.values();
            if (type >= kinds.length) {
                throw new IOException("an AON tag of unknown type " + type);
            }
            return switch (kinds[type]) {
                case BOOLEAN -> DataTag.of(in.readBoolean());
                case LONG -> DataTag.of(in.readLong());
                case DOUBLE -> DataTag.of(in.readDouble());
                case STRING -> DataTag.of(text());
                case LIST -> {
                    int count = count();
                    List<DataTag> items = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        items.add(tag(depth + 1));
                    }
                    yield DataTag.list(items);
                }
                case COMPOUND -> {
                    int count = count();
                    Map<String, DataTag> entries = new LinkedHashMap<>();
                    for (int i = 0; i < count; i++) {
                        String name = text();
                        if (entries.put(name, tag(depth + 1)) != null) {
                            throw new IOException("an AON compound names " + name + " twice");
                        }
                    }
                    yield DataTag.compound(entries);
                }
            };
        }

        private int count() throws IOException {
            int count = in.readInt();
            if (count < 0 || count > limits.maxTags()) {
                throw new IOException("an AON count of " + count + " is past the limit");
            }
            return count;
        }

        private String text() throws IOException {
            int length = in.readInt();
            bytes += Math.max(0, length);
            if (length < 0 || bytes > limits.maxBytes()) {
                throw new IOException("AON text past " + limits.maxBytes() + " bytes");
            }
            byte[] utf8 = in.readNBytes(length);
            if (utf8.length != length) {
                throw new EOFException("AON text cut short");
            }
            return new String(utf8, StandardCharsets.UTF_8);
        }
    }
}
