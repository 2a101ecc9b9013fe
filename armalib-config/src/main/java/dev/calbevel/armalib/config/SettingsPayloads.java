/*
 * Defines the custom payloads that the client and server exchange for a mod's settings screen,
 * each with a StreamCodec built from the shared helpers in this class. The client-to-server
 * records carry a mod id plus a setting id and either a value, a button action or an open flag.
 * The server answers with a State, or with a LabelledState that adds label fields to each row.
 * Every string passes through utf and every list through Bounded, using the same MAX_* limits the
 * reader enforces, and setting values share one tagged form.
 */
package dev.calbevel.armalib.config;

import dev.calbevel.armalib.core.config.SettingsView;
import dev.calbevel.armalib.platform.network.Bounded;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The network payloads of the settings screen. Every payload carries the id of the mod whose settings it
 * concerns. Setting values of every type share one tagged encoding.
 */
public final class SettingsPayloads {
    // Client to server.
    /** A new value for one setting of a mod. */
    public record Change(String modId, String id, Object value) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Change> TYPE = payloadType("settings_change");
        /**
         * The writer and reader must consume fields in the same order: mod id, setting id, then
         * the tagged value. The value may come back as a different Java type than was sent, as
         * writeValue shows.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Change> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> { utf(buf, p.modId, MAX_MOD); utf(buf, p.id, MAX_ID); writeValue(buf, p.value); },
                buf -> new Change(buf.readUtf(MAX_MOD), buf.readUtf(MAX_ID), readValue(buf)));

        @Override public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Only the mod id and setting id are printed, and the value is left out of the text.
         */
        @Override public String toString() {
            return "Change[" + modId + ", " + id + "]";
        }
    }

    /** A press of one named button on a setting of a mod. */
    public record Action(String modId, String id, String action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE = payloadType("settings_action");
        /**
         * The action string shares the MAX_ID bound with the setting id; SIGN_IN, CANCEL_SIGN_IN
         * and SIGN_OUT below are values that travel in this field.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> { utf(buf, p.modId, MAX_MOD); utf(buf, p.id, MAX_ID); utf(buf, p.action, MAX_ID); },
                buf -> new Action(buf.readUtf(MAX_MOD), buf.readUtf(MAX_ID), buf.readUtf(MAX_ID)));

        @Override public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A request for the settings of one mod, with a flag telling whether to open them. */
    public record Request(String modId, boolean open) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = payloadType("settings_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> { utf(buf, p.modId, MAX_MOD); buf.writeBoolean(p.open); },
                buf -> new Request(buf.readUtf(MAX_MOD), buf.readBoolean()));

        @Override public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // Server to client.
    /** A sign-in in progress: its id, its code and its address. */
    public record SignIn(String id, String code, String address) {
    }

    /** One status line: a label, a value, a kind and a detail. */
    public record Card(String label, String value, String kind, String detail) {
    }

    /**
     * The settings screen model of one mod: its rows, its status lines, the pending count, a refusal, a
     * problem and an optional sign-in.
     */
    public record State(
            String modId,
            boolean allowed,
            List<SettingsView.Row> rows,
            List<Card> cards,
            int pending,
            String refused,
            String problem,
            SignIn signIn) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE = payloadType("settings_state");
        /**
         * This is the unlabelled form, so readState fills the label fields of each row with empty
         * lists and empty strings.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> STREAM_CODEC = StreamCodec.of(
                (buf, s) -> writeState(buf, s, false), buf -> readState(buf, false));

        @Override public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The same state, with the rows' labels sent as well. */
    public record LabelledState(State state) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<LabelledState> TYPE = payloadType("settings_state_labelled");
        /**
         * Wraps the same State instead of adding fields, so both payloads share writeState and
         * readState and differ only in the labelled flag, which both ends must agree on.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LabelledState> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> writeState(buf, p.state, true),
                buf -> new LabelledState(readState(buf, true)));

        @Override public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Writes one state, with or without the row labels. */
    static void writeState(FriendlyByteBuf buf, State s, boolean labelled) {
        utf(buf, s.modId, MAX_MOD);
        buf.writeBoolean(s.allowed);
        // Rows follow one another with no length prefix per row, so the reader stays aligned only
        // while writeRow and readRow agree field by field for the given flag.
        Bounded.writeList(buf, s.rows, MAX_ROWS, (b, r) -> writeRow(b, r, labelled));
        Bounded.writeList(buf, s.cards, MAX_CARDS, (b, c) -> {
            utf(b, c.label, MAX_TEXT);
            utf(b, c.value, MAX_TEXT);
            utf(b, c.kind, MAX_ID);
            utf(b, c.detail, MAX_TEXT);
        });
        // Pending goes as a plain varint with no bound, unlike the counts around it.
        buf.writeVarInt(s.pending);
        utf(buf, s.refused, MAX_ID);
        utf(buf, s.problem, MAX_TEXT);
        // A presence flag keeps a null sign-in apart from an empty one. The plain string fields
        // have no such flag, so a null refused or problem reads back as an empty string.
        buf.writeBoolean(s.signIn != null);
        if (s.signIn != null) {
            utf(buf, s.signIn.id(), MAX_ID);
            utf(buf, s.signIn.code(), MAX_ID);
            utf(buf, s.signIn.address(), MAX_TEXT);
        }
    }

    /** Reads one state written by {@link #writeState}, every count bounded before anything is read for it. */
    static State readState(FriendlyByteBuf buf, boolean labelled) {
        String modId = buf.readUtf(MAX_MOD);
        boolean allowed = buf.readBoolean();
        // The count is limited to MAX_ROWS by Bounded.count before the list below is sized from
        // it.
        int rows = Bounded.count(buf, MAX_ROWS, "rows");
        List<SettingsView.Row> list = new ArrayList<>(rows);
        for (int i = 0; i < rows; i++) {
            list.add(readRow(buf, labelled));
        }
        int cards = Bounded.count(buf, MAX_CARDS, "status lines");
        List<Card> cardList = new ArrayList<>(cards);
        for (int i = 0; i < cards; i++) {
            cardList.add(new Card(buf.readUtf(MAX_TEXT), buf.readUtf(MAX_TEXT), buf.readUtf(MAX_ID), buf.readUtf(MAX_TEXT)));
        }
        // Read in the writer's order: pending, refused, problem, then the sign-in flag and its
        // three strings.
        int pending = buf.readVarInt();
        String refused = buf.readUtf(MAX_ID);
        String problem = buf.readUtf(MAX_TEXT);
        SignIn signIn = buf.readBoolean()
                ? new SignIn(buf.readUtf(MAX_ID), buf.readUtf(MAX_ID), buf.readUtf(MAX_TEXT))
                : null;
        return new State(modId, allowed, list, cardList, pending, refused, problem, signIn);
    }

    // Rows and values.
    // Null strings go out as empty ones. The labelled form carries the labels as well.
    private static void writeRow(FriendlyByteBuf buf, SettingsView.Row r, boolean labelled) {
        utf(buf, r.id(), MAX_ID);
        // The kind goes by ordinal, so reordering or inserting SettingsView.Kind constants changes
        // what existing numbers mean to the other end.
        buf.writeVarInt(r.kind().ordinal());
        writeValue(buf, r.value());
        buf.writeBoolean(r.secretSet());
        // Exactly ten strings, in this order, which readRow reads into a fixed array of ten by
        // index; adding, removing or moving one here needs the same change there. The note and its
        // kind travel together as one marked string.
        for (String text : new String[] {r.title(), r.titleText(), r.help(), r.helpText(), r.group(),
                r.groupText(), r.requires(), SettingsView.marked(r.note(), r.noteKind()),
                r.account(), r.accountNote()}) {
            utf(buf, text, MAX_TEXT);
        }
        buf.writeDouble(r.min());
        buf.writeDouble(r.max());
        // Choices use the shared list helper: at most MAX_ITEMS entries, each of at most MAX_TEXT
        // chars.
        writeList(buf, r.choices());
        buf.writeBoolean(r.ordered());
        buf.writeBoolean(r.pending());
        buf.writeBoolean(r.locked());
        Bounded.writeList(buf, r.actions(), MAX_ACTIONS, (b, a) -> { utf(b, a.value(), MAX_ID); utf(b, a.label(), MAX_TEXT); });
        buf.writeBoolean(r.checkable());
        // The unlabelled form ends the row here, and the fields below are read only when the
        // reader's flag is also set.
        if (!labelled) {
            return;
        }
        writeList(buf, r.choiceLabels());
        writeList(buf, r.choiceLabelTexts());
        for (String text : new String[] {r.unit(), r.groupHelp(), r.groupHelpText()}) {
            utf(buf, text, MAX_TEXT);
        }
    }

    private static SettingsView.Row readRow(FriendlyByteBuf buf, boolean labelled) {
        String id = buf.readUtf(MAX_ID);
        int kind = buf.readVarInt();
        SettingsView.Kind[] kinds = SettingsView.Kind.values();
        // Checked before indexing kinds, so an unknown ordinal fails decoding with a
        // DecoderException instead of an ArrayIndexOutOfBoundsException.
        if (kind < 0 || kind >= kinds.length) {
            throw new DecoderException("a settings line of unknown kind " + kind);
        }
        Object value = readValue(buf);
        boolean secretSet = buf.readBoolean();
        // Indexes follow writeRow: 0 title, 1 titleText, 2 help, 3 helpText, 4 group, 5 groupText,
        // 6 requires, 7 marked note, 8 account, 9 accountNote.
        String[] texts = new String[10];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = buf.readUtf(MAX_TEXT);
        }
        double min = buf.readDouble();
        double max = buf.readDouble();
        List<String> choices = readList(buf);
        boolean ordered = buf.readBoolean();
        boolean pending = buf.readBoolean();
        boolean locked = buf.readBoolean();
        int actions = Bounded.count(buf, MAX_ACTIONS, "buttons");
        List<SettingsView.Action> actionList = new ArrayList<>(actions);
        for (int i = 0; i < actions; i++) {
            actionList.add(new SettingsView.Action(buf.readUtf(MAX_ID), buf.readUtf(MAX_TEXT)));
        }
        boolean checkable = buf.readBoolean();
        // Without labels, the label lists become empty immutable lists and the three extra strings
        // stay empty, so the Row is built without nulls in these fields.
        List<String> labelKeys = labelled ? readList(buf) : List.of();
        List<String> labelTexts = labelled ? readList(buf) : List.of();
        String[] more = {"", "", ""};
        for (int i = 0; labelled && i < more.length; i++) {
            more[i] = buf.readUtf(MAX_TEXT);
        }
        // The marked note at index 7 is split back into its note text by unmarked and its kind by
        // kindOf, mirroring SettingsView.marked in writeRow. The constructor order differs from
        // the wire order; for example, requires comes after choices and ordered.
        return new SettingsView.Row(id, kinds[kind], value, secretSet, texts[0], texts[1], texts[2], texts[3],
                texts[4], texts[5], min, max, choices, ordered, texts[6],
                pending, locked, SettingsView.unmarked(texts[7]), actionList, checkable,
                texts[8], texts[9], SettingsView.kindOf(texts[7]), labelKeys, labelTexts,
                more[0], more[1], more[2]);
    }

    // A tag byte, then the value.
    private static final int NONE = 0, SWITCH = 1, TEXT = 2, LIST = 3, WHOLE = 4, DECIMAL = 5;

    /**
     * Writes a tag byte, then the value in the form that tag implies. The order of the checks
     * matters: Integer and Long must be tested before the general Number case.
     */
    static void writeValue(FriendlyByteBuf buf, Object value) {
        if (value == null) {
            buf.writeByte(NONE);
        } else if (value instanceof Boolean b) {
            buf.writeByte(SWITCH);
            buf.writeBoolean(b);
        } else if (value instanceof Integer || value instanceof Long) {
            buf.writeByte(WHOLE);
            buf.writeLong(((Number) value).longValue());
        } else if (value instanceof Number n) {
            buf.writeByte(DECIMAL);
            buf.writeDouble(n.doubleValue());
        } else if (value instanceof List<?> list) {
            // List elements become strings through String.valueOf, so [1, 2] reads back as ["1",
            // "2"] and a null element as "null".
            buf.writeByte(LIST);
            writeList(buf, list.stream().map(String::valueOf).toList());
        } else {
            // Any other object is sent as its String.valueOf text, reads back as a String and is
            // cut to MAX_TEXT.
            buf.writeByte(TEXT);
            utf(buf, String.valueOf(value), MAX_TEXT);
        }
    }

    static Object readValue(FriendlyByteBuf buf) {
        // readByte is signed, so a byte above 127 gives a negative tag that falls to the default
        // branch, and every unknown tag fails decoding.
        int tag = buf.readByte();
        return switch (tag) {
            case NONE -> null;
            case SWITCH -> buf.readBoolean();
            case WHOLE -> buf.readLong();
            case DECIMAL -> buf.readDouble();
            case TEXT -> buf.readUtf(MAX_TEXT);
            case LIST -> readList(buf);
            default -> throw new DecoderException("a settings value of unknown kind " + tag);
        };
    }

    private static void writeList(FriendlyByteBuf buf, List<String> items) {
        Bounded.writeList(buf, items, MAX_ITEMS, (b, item) -> utf(b, item, MAX_TEXT));
    }

    private static List<String> readList(FriendlyByteBuf buf) {
        // The result is copied into an unmodifiable list, so a caller cannot change what was
        // decoded.
        return List.copyOf(Bounded.readList(buf, MAX_ITEMS, "list items", b -> b.readUtf(MAX_TEXT)));
    }

    // The same bounds serve reads and writes, so a payload written here always reads back.
    static final int MAX_MOD = 64;
    static final int MAX_ID = 256;
    static final int MAX_TEXT = 4096;
    static final int MAX_ITEMS = 256;
    static final int MAX_ROWS = 512;
    static final int MAX_ACTIONS = 16;
    static final int MAX_CARDS = 64;

    /** The action value that starts a sign-in. */
    public static final String SIGN_IN = "sign_in";
    /** The action value that cancels a sign-in. */
    public static final String CANCEL_SIGN_IN = "cancel_sign_in";
    /** The action value that signs out. */
    public static final String SIGN_OUT = "sign_out";

    /**
     * Every string write in this class goes through here, so a null is always sent as an empty
     * string and readers never get null text from these payloads.
     */
    private static void utf(FriendlyByteBuf buf, String text, int max) {
        if (text == null) {
            text = "";
        }
        // Cuts over-long text to the limit instead of failing.
        buf.writeUtf(text.length() > max ? text.substring(0, max) : text, max);
    }

    private SettingsPayloads() {
    }

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        // All payload types share the armalib_config namespace and only the path tells them apart,
        // so each path passed in must be unique.
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("armalib_config", path));
    }
}
