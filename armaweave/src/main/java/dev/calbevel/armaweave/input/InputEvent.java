/*
 * Models raw input as immutable value types under one sealed interface: pointer, wheel, key,
 * committed text, IME composition and drop events. Each non-record kind is made through a Builder
 * with a private constructor, whose build() applies defaults, plus canned factories for the common
 * shapes. toBuilder() and at(x, y) copy every field into a fresh builder, so a copy can differ in
 * one field while the original stays untouched. Modifier state travels as one int bitmask decoded
 * by Modified, and Located marks the kinds that carry coordinates. Equality and hashing are by
 * value, with floats compared through Float.compare.
 */
package dev.calbevel.armaweave.input;

import dev.calbevel.armaweave.data.Data;

import java.util.Objects;

/**
 * One unit of raw user input, ready for the engine.
 *
 * <p>Coordinate events implement {@link Located} so the engine can retarget them ({@link Located#at})
 * without knowing which kind they are.
 */
public sealed interface InputEvent extends Data
        permits InputEvent.Pointer, InputEvent.Wheel, InputEvent.Key, InputEvent.Text,
                InputEvent.Composition, InputEvent.Drop {

    /** Modifier bits. */
    int SHIFT = 1;
    /**
     * Each modifier owns its own bit, so any combination ORs into one int without collision.
     */
    int CTRL  = 2;
    int ALT   = 4;
    int META  = 8;

    /** Pack the four standard modifiers into the shared bitmask. */
    static int modifiers(boolean shift, boolean ctrl, boolean alt, boolean meta) {
        // Example: shift and alt held gives 1 | 4 = 5; nothing held gives 0.
        return (shift ? SHIFT : 0) | (ctrl ? CTRL : 0) | (alt ? ALT : 0) | (meta ? META : 0);
    }

    /** The shared modifier bitmask; each consumer names only the bits it cares about. */
    interface Modified {
        int modifiers();

        /**
         * Each accessor masks only its own bit, so any bits beyond the four named ones are ignored
         * here.
         */
        default boolean shift() { return (modifiers() & SHIFT) != 0; }
        default boolean ctrl()  { return (modifiers() & CTRL) != 0; }
        default boolean alt()   { return (modifiers() & ALT) != 0; }
        default boolean meta()  { return (modifiers() & META) != 0; }
    }

    /** Coordinate events. */
    interface Located extends Modified {
        float x();
        float y();

        /** This event re-targeted to {@code (x, y)}; all other fields kept. */
        InputEvent at(float x, float y);
    }

    /** The pointing device, with its DOM pointerType name. */
    enum PointerType {
        MOUSE("mouse"), PEN("pen"), TOUCH("touch");

        /** The DOM pointerType string for this kind. */
        public final String domName;
        PointerType(String domName) { this.domName = domName; }
    }

    // --- coordinate events ---------------------------------------------------------------

    /**
     * A pointer sample; the name covers touch and pen. {@code button} is the changed
     * button (-1 for pure movement); {@code buttons} is the held set as a bitmask
     * ({@link #buttonBit}). {@code pointerId} is the contact, {@code pressure} is
     * 0.5 while held and 0 otherwise for mouse samples.
     */
    final class Pointer implements InputEvent, Located {
        /**
         * LEAVE carries no changed button and, through leave(), is parked at (-1, -1).
         */
        public enum Type { MOVE, DOWN, UP, LEAVE }

        private final Type type; private final float x; private final float y;
        private final int button; private final int buttons; private final int modifiers;
        private final PointerType pointerType; private final int pointerId;
        /**
         * Tilt defaults to 0 and none of the canned factories set it; only the builder does.
         */
        private final float pressure; private final float tiltX; private final float tiltY;

        private Pointer(Builder b) {
            this.x = b.x; this.y = b.y; this.button = b.button; this.buttons = b.buttons;
            this.modifiers = b.modifiers; this.pointerId = b.pointerId; this.pressure = b.pressure;
            this.tiltX = b.tiltX; this.tiltY = b.tiltY;
            // type is required and fails fast with a NullPointerException in build(); a null
            // pointerType falls back to MOUSE, so pointerType() never returns null.
            this.type = java.util.Objects.requireNonNull(b.type, "type");
            this.pointerType = b.pointerType != null ? b.pointerType : PointerType.MOUSE;
        }

        // --- canned factories: the common shapes -----------------------------------------

        /** A mouse sample; pressure derived (held 0.5, released 0). */
        public static Pointer mouse(Type type, float x, float y,
                int button, int buttons, int modifiers) {
            // Pressure comes from the held set, not from button: a DOWN with buttons 0 gets
            // pressure 0, and a MOVE with buttons 1 gets 0.5. pointerId, pointerType and tilt keep
            // the builder defaults (1, MOUSE, 0).
            return builder(type, x, y).button(button).buttons(buttons).modifiers(modifiers)
                    .pressure(buttons != 0 ? 0.5f : 0f).build();
        }

        /**
         * Pure movement: button -1 marks no changed button, and with nothing held the pressure is
         * 0.
         */
        public static Pointer move(float x, float y) { return mouse(Type.MOVE, x, y, -1, 0, 0); }

        public static Pointer move(float x, float y, int buttons, int modifiers) {
            return mouse(Type.MOVE, x, y, -1, buttons, modifiers);
        }

        /**
         * The held set is just the pressed button's own bit, so press(x, y, 2) gives buttons 2 and
         * pressure 0.5; a button number with no bit gives buttons 0 and so pressure 0.
         */
        public static Pointer press(float x, float y, int button) {
            return mouse(Type.DOWN, x, y, button, buttonBit(button), 0);
        }

        public static Pointer press(float x, float y, int button, int buttons, int modifiers) {
            return mouse(Type.DOWN, x, y, button, buttons, modifiers);
        }

        /** A release of {@code button} with no buttons left held. */
        public static Pointer release(float x, float y, int button) {
            // Released with buttons 0, so pressure is 0 and no other button counts as still held.
            return mouse(Type.UP, x, y, button, 0, 0);
        }

        /**
         * The caller passes the set still held; releasing button 0 while button 2 stays down
         * passes buttons 2, which keeps pressure at 0.5.
         */
        public static Pointer release(float x, float y, int button, int buttons, int modifiers) {
            return mouse(Type.UP, x, y, button, buttons, modifiers);
        }

        /** The leave event at the park coordinate (-1, -1). */
        public static Pointer leave() { return mouse(Type.LEAVE, -1f, -1f, -1, 0, 0); }

        /** The {@code buttons} bit for a button number; 0 for unknown buttons. */
        public static int buttonBit(int button) {
            // Button numbers and mask bits do not run in the same order: button 1 maps to bit 4
            // and button 2 to bit 2, so press(x, y, 1) sets buttons 4. Negative or larger numbers,
            // including the -1 of movement, map to 0.
            return switch (button) {
                case 0 -> 1; case 1 -> 4; case 2 -> 2; case 3 -> 8; case 4 -> 16;
                default -> 0;
            };
        }

        @Override
        public Pointer at(float x, float y) {
            // Rebuilds instead of mutating, so the original event is unchanged; pressure is copied
            // as stored, not derived again from buttons.
            return builder(type, x, y).button(button).buttons(buttons).modifiers(modifiers)
                    .pointerType(pointerType).pointerId(pointerId).pressure(pressure)
                    .tiltX(tiltX).tiltY(tiltY).build();
        }

        /** Start a pointer event with coordinates and the type; the rest defaults via the setters. */
        public static Builder builder(Type type, float x, float y) { return new Builder(type, x, y); }

        /** A builder pre-filled from this event, for re-making one with a field changed. */
        public Builder toBuilder() {
            // Starts from exactly this event's values, so calling build() on it unchanged yields
            // an equal event.
            Builder b = new Builder(type, x, y);
            b.button = button; b.buttons = buttons; b.modifiers = modifiers;
            b.pointerType = pointerType; b.pointerId = pointerId; b.pressure = pressure;
            b.tiltX = tiltX; b.tiltY = tiltY;
            return b;
        }

        public static final class Builder {
            private Type type; private float x; private float y;
            /**
             * Defaults: button -1, pointerId 1, MOUSE, and zero for buttons, modifiers, pressure
             * and tilt. A null type is not checked until build().
             */
            private int button = -1; private int buttons; private int modifiers;
            private PointerType pointerType = PointerType.MOUSE;
            private int pointerId = 1; private float pressure; private float tiltX; private float tiltY;

            private Builder(Type type, float x, float y) { this.type = type; this.x = x; this.y = y; }
            public Builder button(int button) { this.button = button; return this; }
            public Builder buttons(int buttons) { this.buttons = buttons; return this; }
            public Builder modifiers(int modifiers) { this.modifiers = modifiers; return this; }
            /**
             * Null is accepted here; the Pointer constructor turns it back into MOUSE.
             */
            public Builder pointerType(PointerType pointerType) { this.pointerType = pointerType; return this; }
            public Builder pointerId(int pointerId) { this.pointerId = pointerId; return this; }
            public Builder pressure(float pressure) { this.pressure = pressure; return this; }
            public Builder tiltX(float tiltX) { this.tiltX = tiltX; return this; }
            public Builder tiltY(float tiltY) { this.tiltY = tiltY; return this; }
            public Pointer build() { return new Pointer(this); }
        }

        public Type type() { return type; }
        @Override public float x() { return x; }
        @Override public float y() { return y; }
        public int button() { return button; }
        public int buttons() { return buttons; }
        @Override public int modifiers() { return modifiers; }
        public PointerType pointerType() { return pointerType; }
        public int pointerId() { return pointerId; }
        public float pressure() { return pressure; }
        public float tiltX() { return tiltX; }
        public float tiltY() { return tiltY; }
        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Pointer o)) return false;
            // All eleven fields take part. Float.compare treats NaN as equal to NaN and keeps 0.0f
            // apart from -0.0f, which agrees with Float.hashCode in hashCode.
            return java.util.Objects.equals(type, o.type)
                    && Float.compare(x, o.x) == 0
                    && Float.compare(y, o.y) == 0
                    && button == o.button
                    && buttons == o.buttons
                    && modifiers == o.modifiers
                    && java.util.Objects.equals(pointerType, o.pointerType)
                    && pointerId == o.pointerId
                    && Float.compare(pressure, o.pressure) == 0
                    && Float.compare(tiltX, o.tiltX) == 0
                    && Float.compare(tiltY, o.tiltY) == 0;
        }
        @Override public int hashCode() {
            // Mixes the same fields as equals with multiplier 31, so equal events always hash
            // alike.
            int h = java.util.Objects.hashCode(type);
            h = 31 * h + Float.hashCode(x);
            h = 31 * h + Float.hashCode(y);
            h = 31 * h + button;
            h = 31 * h + buttons;
            h = 31 * h + modifiers;
            h = 31 * h + java.util.Objects.hashCode(pointerType);
            h = 31 * h + pointerId;
            h = 31 * h + Float.hashCode(pressure);
            h = 31 * h + Float.hashCode(tiltX);
            h = 31 * h + Float.hashCode(tiltY);
            return h;
        }
        @Override public String toString() {
            return "Pointer[type=" + type + ", x=" + x + ", y=" + y
                    + ", button=" + button + ", buttons=" + buttons
                    + ", modifiers=" + modifiers + ", pointerType=" + pointerType
                    + ", pointerId=" + pointerId + ", pressure=" + pressure
                    + ", tiltX=" + tiltX + ", tiltY=" + tiltY + "]";
        }
    }

    /** Wheel delta units: raw pixels, or whole lines. */
    enum DeltaMode { PIXEL, LINE }

    /**
     * A scroll gesture. The deltas travel raw, mode and all, and {@link #notchesX} /
     * {@link #notchesY} translate them to notches (one notch = 128 px in pixel mode;
     * line-mode deltas count as notches directly).
     */
    final class Wheel implements InputEvent, Located {
        /**
         * Deltas are stored raw, as double; conversion to notches happens only when notchesX or
         * notchesY is read.
         */
        private final float x; private final float y;
        private final double deltaX; private final double deltaY; private final DeltaMode mode;
        private final int modifiers;

        /** Pixels per notch in pixel mode. */
        public static final float NOTCH_PX = 128f;

        private Wheel(Builder b) {
            this.x = b.x; this.y = b.y; this.deltaX = b.deltaX; this.deltaY = b.deltaY;
            this.modifiers = b.modifiers;
            // A null mode becomes LINE, matching the builder default, so mode() never returns
            // null.
            this.mode = b.mode != null ? b.mode : DeltaMode.LINE;
        }

        // --- canned factories: the common shapes -----------------------------------------

        /** Line-mode deltas. */
        public static Wheel lines(float x, float y, double deltaX, double deltaY) {
            // No mode is set, so the LINE default applies and the deltas count as notches
            // directly.
            return builder(x, y).deltaX(deltaX).deltaY(deltaY).build();
        }

        /** Pixel-mode deltas. */
        public static Wheel pixels(float x, float y, double deltaX, double deltaY) {
            // Example: deltaY 256 in pixel mode gives notchesY() = 256 / 128 = 2; the same value
            // through lines() gives 256.
            return builder(x, y).deltaX(deltaX).deltaY(deltaY).mode(DeltaMode.PIXEL).build();
        }

        /** The X delta in notches. */
        public float notchesX() { return (float) (mode == DeltaMode.LINE ? deltaX : deltaX / NOTCH_PX); }

        /** The Y delta in notches. */
        public float notchesY() { return (float) (mode == DeltaMode.LINE ? deltaY : deltaY / NOTCH_PX); }

        @Override
        public Wheel at(float x, float y) {
            // mode and modifiers are copied explicitly; leaving out mode(mode) would reset a
            // pixel-mode wheel to LINE and change its notch values.
            return builder(x, y).deltaX(deltaX).deltaY(deltaY).mode(mode).modifiers(modifiers).build();
        }

        /** Start a wheel event; mode defaults to {@link DeltaMode#LINE}, deltas to 0. */
        public static Builder builder(float x, float y) { return new Builder(x, y); }

        public Builder toBuilder() {
            // Copies every field, so a changed copy keeps this event's mode and modifiers.
            Builder b = new Builder(x, y);
            b.deltaX = deltaX; b.deltaY = deltaY; b.mode = mode; b.modifiers = modifiers;
            return b;
        }

        public static final class Builder {
            private float x; private float y;
            private double deltaX; private double deltaY;
            /**
             * mode starts as LINE; setting it to null is allowed and is replaced with LINE in the
             * Wheel constructor.
             */
            private DeltaMode mode = DeltaMode.LINE; private int modifiers;

            private Builder(float x, float y) { this.x = x; this.y = y; }
            public Builder deltaX(double deltaX) { this.deltaX = deltaX; return this; }
            public Builder deltaY(double deltaY) { this.deltaY = deltaY; return this; }
            public Builder mode(DeltaMode mode) { this.mode = mode; return this; }
            public Builder modifiers(int modifiers) { this.modifiers = modifiers; return this; }
            public Wheel build() { return new Wheel(this); }
        }

        @Override public float x() { return x; }
        @Override public float y() { return y; }
        public double deltaX() { return deltaX; }
        public double deltaY() { return deltaY; }
        public DeltaMode mode() { return mode; }
        @Override public int modifiers() { return modifiers; }
        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Wheel o)) return false;
            // Double.compare on the deltas applies the same NaN and signed-zero rules as the float
            // fields.
            return Float.compare(x, o.x) == 0
                    && Float.compare(y, o.y) == 0
                    && Double.compare(deltaX, o.deltaX) == 0
                    && Double.compare(deltaY, o.deltaY) == 0
                    && java.util.Objects.equals(mode, o.mode)
                    && modifiers == o.modifiers;
        }
        @Override public int hashCode() {
            int h = Float.hashCode(x);
            h = 31 * h + Float.hashCode(y);
            h = 31 * h + Double.hashCode(deltaX);
            h = 31 * h + Double.hashCode(deltaY);
            h = 31 * h + java.util.Objects.hashCode(mode);
            h = 31 * h + modifiers;
            return h;
        }
        @Override public String toString() {
            return "Wheel[x=" + x + ", y=" + y + ", deltaX=" + deltaX + ", deltaY=" + deltaY
                    + ", mode=" + mode + ", modifiers=" + modifiers + "]";
        }
    }

    // --- keyboard --------------------------------------------------------------------------

    /** A key press or release. {@code key} is the DOM key string ("Enter", "a"); {@code code} is the physical key ("KeyA", "Enter"). */
    final class Key implements InputEvent, Modified {
        public enum Type { DOWN, UP }

        private final Type type; private final String key; private final String code;
        private final int location; private final int modifiers; private final boolean repeat;

        private Key(Builder b) {
            this.modifiers = b.modifiers; this.repeat = b.repeat;
            this.type = java.util.Objects.requireNonNull(b.type, "type");
            // A null or empty key becomes "Unidentified" before code is derived, so the lookup
            // always receives a non-null key.
            this.key = b.key == null || b.key.isEmpty() ? "Unidentified" : b.key;
            // An explicit code wins, even an empty one; only a null code sends the normalized key
            // through KeyCodes.codeForKey.
            this.code = b.code != null ? b.code : KeyCodes.codeForKey(key);
            // -1 is the builder's unset marker: any negative location is replaced by
            // KeyCodes.location of the final code, while 0 and up are kept, so an explicit 0 is
            // not derived again.
            this.location = b.location >= 0 ? b.location : KeyCodes.location(code);
        }

        // --- canned factories: the common shapes -----------------------------------------

        /** A press with modifiers; code and location are derived from the key. */
        public static Key down(String key, int modifiers) {
            // Only type, key and modifiers are set; repeat stays false, and code and location come
            // from the constructor's derivation.
            return builder(Type.DOWN, key).modifiers(modifiers).build();
        }

        public static Key up(String key, int modifiers) {
            return builder(Type.UP, key).modifiers(modifiers).build();
        }

        /**
         * True only for DOWN; the checks in KeyChords all gate on this.
         */
        public boolean down() { return type == Type.DOWN; }

        /** Start a key event; code and location are derived from the key unless set. */
        public static Builder builder(Type type, String key) { return new Builder(type, key); }

        public Builder toBuilder() {
            // Copies the derived code and location rather than the raw builder inputs, so changing
            // only the key on this builder keeps the old code and location instead of deriving
            // them again.
            Builder b = new Builder(type, key);
            b.code = code; b.location = location; b.modifiers = modifiers; b.repeat = repeat;
            return b;
        }

        public static final class Builder {
            private Type type; private String key; private String code;
            private int location = -1; private int modifiers; private boolean repeat;

            private Builder(Type type, String key) { this.type = type; this.key = key; }
            public Builder code(String code) { this.code = code; return this; }
            public Builder location(int location) { this.location = location; return this; }
            public Builder modifiers(int modifiers) { this.modifiers = modifiers; return this; }
            public Builder repeat(boolean repeat) { this.repeat = repeat; return this; }
            public Key build() { return new Key(this); }
        }

        public Type type() { return type; }
        public String key() { return key; }
        public String code() { return code; }
        public int location() { return location; }
        @Override public int modifiers() { return modifiers; }
        public boolean repeat() { return repeat; }
        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Key o)) return false;
            // key and code are compared after normalization, so a key built from null equals one
            // built from "Unidentified" when the other fields match.
            return java.util.Objects.equals(type, o.type)
                    && java.util.Objects.equals(key, o.key)
                    && java.util.Objects.equals(code, o.code)
                    && location == o.location
                    && modifiers == o.modifiers
                    && repeat == o.repeat;
        }
        /**
         * Mixes the same six fields as equals, so equal keys hash alike.
         */
        @Override public int hashCode() {
            int h = java.util.Objects.hashCode(type);
            h = 31 * h + java.util.Objects.hashCode(key);
            h = 31 * h + java.util.Objects.hashCode(code);
            h = 31 * h + location;
            h = 31 * h + modifiers;
            h = 31 * h + Boolean.hashCode(repeat);
            return h;
        }
        @Override public String toString() {
            return "Key[type=" + type + ", key=" + key + ", code=" + code
                    + ", location=" + location + ", modifiers=" + modifiers
                    + ", repeat=" + repeat + "]";
        }
    }

    /** Committed text; null becomes empty. */
    record Text(String text) implements InputEvent {
        /**
         * null becomes "", so text() is never null and the generated equals treats null and empty
         * input alike.
         */
        public Text { text = text == null ? "" : text; }
    }

    /** IME composition in flight, with a selection into {@code text}. */
    record Composition(Type type, String text, int selectionStart, int selectionEnd) implements InputEvent {
        public enum Type { START, UPDATE, END }

        public Composition {
            // Only type is required; the selection bounds are stored as given, with no check
            // against the text length or against each other.
            java.util.Objects.requireNonNull(type, "type");
            text = text == null ? "" : text;
        }
    }

    // --- file drop ---------------------------------------------------------------------------

    /** A drop over the app carrying dropped text; null text becomes empty. */
    final class Drop implements InputEvent, InputEvent.Located {
        private final float x; private final float y; private final String text; private final int modifiers;

        private Drop(Builder b) {
            this.x = b.x; this.y = b.y; this.modifiers = b.modifiers;
            // Null text becomes empty, so text() never returns null.
            this.text = b.text == null ? "" : b.text;
        }

        @Override
        public Drop at(float x, float y) {
            // Passes the already-normalized text and copies modifiers; only the coordinates
            // change.
            return builder(x, y, text).modifiers(modifiers).build();
        }

        /** Start a drop with coordinates and the dropped text; modifiers default to 0. */
        public static Builder builder(float x, float y, String text) { return new Builder(x, y, text); }

        public Builder toBuilder() {
            // Copies text and modifiers, so a build() with no changes yields an equal drop.
            Builder b = new Builder(x, y, text);
            b.modifiers = modifiers;
            return b;
        }

        public static final class Builder {
            /**
             * text may still be null here; it is normalized only when build() runs the Drop
             * constructor.
             */
            private float x; private float y; private String text; private int modifiers;

            private Builder(float x, float y, String text) { this.x = x; this.y = y; this.text = text; }
            public Builder modifiers(int modifiers) { this.modifiers = modifiers; return this; }
            public Drop build() { return new Drop(this); }
        }

        @Override public float x() { return x; }
        @Override public float y() { return y; }
        public String text() { return text; }
        @Override public int modifiers() { return modifiers; }
        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Drop o)) return false;
            // Uses Float.compare on the coordinates, matching the NaN and signed-zero rules of the
            // other events.
            return Float.compare(x, o.x) == 0
                    && Float.compare(y, o.y) == 0
                    && java.util.Objects.equals(text, o.text)
                    && modifiers == o.modifiers;
        }
        @Override public int hashCode() {
            int h = Float.hashCode(x);
            h = 31 * h + Float.hashCode(y);
            h = 31 * h + java.util.Objects.hashCode(text);
            h = 31 * h + modifiers;
            return h;
        }
        @Override public String toString() {
            return "Drop[x=" + x + ", y=" + y + ", text=" + text + ", modifiers=" + modifiers + "]";
        }
    }
}
