/*
 * Translates platform key reports (USB HID usages, SDL scancodes, GLFW keys, AWT virtual keys with
 * locations) into W3C `code` strings, and derives the `key`, `location` and legacy `keyCode`
 * values from them. The static initializer fills one row list through the section builders, then
 * `index` turns that list into per-platform lookup arrays and maps plus two by-code and by-key
 * maps. After class initialization every public lookup only reads those shared tables and never
 * changes them. Unknown input always yields `""`, `Unidentified` or 0, never an exception, except
 * for a null string argument.
 */
package dev.calbevel.armaweave.input;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.lwjgl.glfw.GLFW;

/// Static tables for the W3C UI Events keyboard codes: every supported
/// `KeyboardEvent.code` paired with the constant each platform's event API
/// reports for that physical key.
///
/// One row is one physical key; `code` is the canonical W3C name every backend
/// resolves to. Columns a given platform does not define are `-1`.
///
/// `named` is the fixed `key` value of a non-character key. `us` and `usShift`
/// are the US-QWERTY glyphs of a character key, unshifted and shifted.
public final class KeyCodes {

    /**
     * Location tags for the `awtLocation` column. LEFT, RIGHT and NUMPAD equal AWT's
     * `KeyEvent.KEY_LOCATION_*` values; ANY (0) marks a row that `awt` falls back to when no row
     * matches the reported location.
     */
    static final int ANY = 0;
    static final int LEFT = 2;
    static final int RIGHT = 3;
    static final int NUMPAD = 4;

    /**
     * One physical key, or one extra platform constant for a key. `named` and `us` are never both
     * set, and an alias row sets neither.
     */
    record Row(String code, String named, String us, String usShift,
               int hid, int sdl, int glfw, int awtVk, int awtLocation) {
    }

    /**
     * Filled only by the section builders during class initialization, in call order; that order
     * decides the first-wins maps built in `index`.
     */
    private static final List<Row> ROWS = new ArrayList<>();
    /**
     * Indexed directly by HID usage, so it covers usages 0 to 255.
     */
    private static final String[] BY_HID = new String[256];
    /**
     * Only rows from `sdlOnly` land here; `sdl` resolves lower scancodes through the HID array.
     */
    private static final Map<Integer, String> BY_SDL = new HashMap<>();
    /**
     * Sized so every GLFW key constant up to GLFW_KEY_LAST is a valid index.
     */
    private static final String[] BY_GLFW = new String[GLFW.GLFW_KEY_LAST + 1];
    /**
     * Parallel arrays: packed `awtKey` values in ascending order and the code for each. Both are
     * empty until `index` replaces them.
     */
    private static long[] awtKeys = new long[0];
    private static String[] awtCodes = new String[0];

    // First row carrying a key name or glyphs, by canonical code.
    private static final Map<String, Row> BY_CODE = new HashMap<>();

    // key -> code over the fixed names and the US-QWERTY glyphs.
    private static final Map<String, String> US_CODE_OF_KEY = new HashMap<>();

    static {
        // The field initializers above run first because they come earlier in the source, so ROWS
        // and the maps exist before the builders append to them.
        writing();
        functional();
        controlPad();
        numpad();
        functionRow();
        media();
        // Must run after every builder, since it reads ROWS only once; a row added later would
        // never reach any lookup.
        index();
    }

    private KeyCodes() {
    }

    /// The canonical code for a USB HID keyboard-page usage, or `""` where the
    /// table defines no key.
    public static String usbHid(int usage) {
        // Out-of-range and unfilled slots both give `""`. For example, usage 0x04 gives `KeyA`,
        // and usage 0x32 gives `Backslash` through its alias row.
        return usage >= 0 && usage < BY_HID.length && BY_HID[usage] != null ? BY_HID[usage] : "";
    }

    /// The canonical code for an SDL scancode, or `""`. Scancodes below 256 are
    /// the USB HID usages.
    public static String sdl(int scancode) {
        // Negative scancodes also go this way, and `usbHid` rejects them. Only scancodes 256 and
        // above use the SDL map, so 258 gives `Sleep`.
        if (scancode < 256) return usbHid(scancode);
        String code = BY_SDL.get(scancode);
        return code == null ? "" : code;
    }

    /// The canonical code for a GLFW key, or `""` where the table defines none.
    public static String glfw(int key) {
        // GLFW_KEY_UNKNOWN is -1 and fails the bounds test, so it yields `""`.
        return key >= 0 && key < BY_GLFW.length && BY_GLFW[key] != null ? BY_GLFW[key] : "";
    }

    /// The canonical code for an AWT `KeyEvent` virtual key and location
    /// (preferred), falling back to the key at location 0, or `""`.
    public static String awt(int vk, int location) {
        // For example, VK_SHIFT at LEFT finds the exact entry `ShiftLeft`, while VK_A at the
        // standard location (1) misses and the retry at (VK_A, 0) finds `KeyA`.
        int at = Arrays.binarySearch(awtKeys, awtKey(vk, location));
        // Binary search is valid because `index` sorted `awtKeys` and stored `awtCodes` in the
        // same order.
        if (at < 0) at = Arrays.binarySearch(awtKeys, awtKey(vk, ANY));
        return at < 0 ? "" : awtCodes[at];
    }

    /// The W3C `KeyboardEvent.location` for a canonical code: 3 for numpad keys,
    /// 1 or 2 for the left or right modifier keys, 0 for everything else.
    public static int location(String code) {
        // Checked first, so `NumpadEnter` gives 3 even though it ends in neither Left nor Right.
        if (code.startsWith("Numpad")) return 3;
        boolean modifier = code.startsWith("Shift") || code.startsWith("Control")
                || code.startsWith("Alt") || code.startsWith("Meta");
        if (!modifier) return 0;
        // `ShiftLeft` gives 1 and `MetaRight` gives 2. A modifier code with no side suffix gives
        // 0.
        return code.endsWith("Left") ? 1 : code.endsWith("Right") ? 2 : 0;
    }

    /// The W3C `key` value for a canonical code: the table's fixed name for named
    /// keys; otherwise the printed text when it starts with a printable
    /// character; otherwise the US-QWERTY glyph, shifted when bit 1 of
    /// `modifiers` is set; otherwise `Unidentified`.
    public static String key(String code, String printed, int modifiers) {
        Row r = BY_CODE.get(code);
        // A fixed name always wins over text, so `Enter` stays `Enter` even when the platform
        // prints a carriage return.
        if (r != null && r.named != null) return r.named;
        // Control characters and DEL are not printable.
        if (printed != null && !printed.isEmpty()
                && printed.codePointAt(0) >= 0x20 && printed.codePointAt(0) != 0x7F) return printed;
        // The shift test uses the GLFW modifier bit whatever backend produced the event. `KeyA`
        // with that bit and no printable text gives `A`; `IntlBackslash` has no glyphs and no
        // BY_CODE entry, so it reaches `Unidentified`.
        if (r != null && r.us != null) return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? r.usShift : r.us;
        return "Unidentified";
    }

    /// The canonical code whose fixed name or US-QWERTY glyph is `key`, or `""`.
    public static String codeForKey(String key) {
        // Because the map keeps the first row, `+` gives `Equal` rather than `NumpadAdd`, `0`
        // gives `Digit0`, and `Enter` gives `Enter` rather than `NumpadEnter`.
        String code = US_CODE_OF_KEY.get(key);
        return code == null ? "" : code;
    }

    /// The complete table, aliases included.
    static List<Row> rows() {
        // Returns the backing list itself, so a caller that changes it alters the table but none
        // of the lookups already built from it.
        return ROWS;
    }

    /// The legacy DOM `keyCode` for a W3C `key` value, or 0 where none is
    /// defined. Single characters compare by their upper case.
    public static int legacyKeyCode(String key) {
        // A null key throws NullPointerException here. An empty key skips both branches and
        // reaches the final switch's default of 0.
        if (key.length() == 1) {
            char c = Character.toUpperCase(key.charAt(0));
            // Letters, digits and space use their own character value, so `a` and `A` both give
            // 65.
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') return c;
            // Each case pairs the unshifted and shifted glyph of one US key, so both give the same
            // code. Any other single character gives 0.
            return switch (c) {
                case ';', ':' -> 186;
                case '=', '+' -> 187;
                case ',', '<' -> 188;
                case '-', '_' -> 189;
                case '.', '>' -> 190;
                case '/', '?' -> 191;
                case '`', '~' -> KeyEvent.VK_BACK_QUOTE;
                case '[', '{' -> 219;
                case '\\', '|' -> 220;
                case ']', '}' -> 221;
                case '\'', '"' -> KeyEvent.VK_QUOTE;
                default -> 0;
            };
        }
        // Matches `F` followed by one or two digits: `F5` gives VK_F1 + 4 and `F13` gives VK_F1 +
        // 12. `F1x` returns 0, and longer names such as `Find` fall through to the switch.
        if (key.length() >= 2 && key.length() <= 3 && key.charAt(0) == 'F' && Character.isDigit(key.charAt(1))) {
            int n = key.charAt(1) - '0';
            if (key.length() == 3) {
                if (!Character.isDigit(key.charAt(2))) return 0;
                n = n * 10 + (key.charAt(2) - '0');
            }
            return KeyEvent.VK_F1 + n - 1;
        }
        // Only the modifier names without a side appear here, because `key` values carry no Left
        // or Right suffix.
        return switch (key) {
            case "Backspace" -> KeyEvent.VK_BACK_SPACE;
            case "Tab" -> KeyEvent.VK_TAB;
            case "Enter" -> 13;
            case "Shift" -> KeyEvent.VK_SHIFT;
            case "Control" -> KeyEvent.VK_CONTROL;
            case "Alt" -> KeyEvent.VK_ALT;
            case "Escape" -> KeyEvent.VK_ESCAPE;
            case "PageUp" -> KeyEvent.VK_PAGE_UP;
            case "PageDown" -> KeyEvent.VK_PAGE_DOWN;
            case "End" -> KeyEvent.VK_END;
            case "Home" -> KeyEvent.VK_HOME;
            case "ArrowLeft" -> KeyEvent.VK_LEFT;
            case "ArrowUp" -> KeyEvent.VK_UP;
            case "ArrowRight" -> KeyEvent.VK_RIGHT;
            case "ArrowDown" -> KeyEvent.VK_DOWN;
            case "Insert" -> 45;
            case "Delete" -> 46;
            case "Meta" -> 91;
            default -> 0;
        };
    }

    // Rows hold [code, named, us, usShift, hidUsage, sdlScancode, glfwKey, awtVk, awtLocation].
    // Character keys leave `named` as null and carry their US-QWERTY glyphs in
    // `us` / `usShift`.
    private static void print(String code, String us, String usShift,
                              int hid, int glfw, int awtVk, int awtLocation) {
        // SDL stays -1 on every builder except `sdlOnly`, because `sdl` reaches scancodes below
        // 256 through the HID array.
        ROWS.add(new Row(code, null, us, usShift, hid, -1, glfw, awtVk, awtLocation));
    }

    private static void named(String code, String key, int hid, int glfw, int awtVk, int awtLocation) {
        // A non-character key, whose `key` value is always the fixed name whatever text the
        // platform prints.
        ROWS.add(new Row(code, key, null, null, hid, -1, glfw, awtVk, awtLocation));
    }

    // A further platform constant for a key this table already carries.
    private static void alias(String code, int hid, int glfw, int awtVk, int awtLocation) {
        // Having neither name nor glyphs, such a row never enters BY_CODE or US_CODE_OF_KEY; it
        // only adds platform entries.
        ROWS.add(new Row(code, null, null, null, hid, -1, glfw, awtVk, awtLocation));
    }

    // Keys only SDL reports, by SDL scancode.
    private static void sdlOnly(String code, String key, int scancode) {
        // HID, GLFW and AWT are -1, so `index` puts these rows only in the SDL map, BY_CODE and
        // US_CODE_OF_KEY.
        ROWS.add(new Row(code, key, null, null, -1, scancode, -1, -1, 0));
    }

    // Writing-system keys.
    private static void writing() {
        print("Backquote", "`", "~", 0x35, GLFW.GLFW_KEY_GRAVE_ACCENT, KeyEvent.VK_BACK_QUOTE, ANY);
        print("Backslash", "\\", "|", 0x31, GLFW.GLFW_KEY_BACKSLASH, KeyEvent.VK_BACK_SLASH, ANY);
        // A second HID usage that resolves to `Backslash`.
        alias("Backslash", 0x32, -1, -1, ANY);
        print("BracketLeft", "[", "{", 0x2F, GLFW.GLFW_KEY_LEFT_BRACKET, KeyEvent.VK_OPEN_BRACKET, ANY);
        print("BracketRight", "]", "}", 0x30, GLFW.GLFW_KEY_RIGHT_BRACKET, KeyEvent.VK_CLOSE_BRACKET, ANY);
        print("Comma", ",", "<", 0x36, GLFW.GLFW_KEY_COMMA, KeyEvent.VK_COMMA, ANY);
        // Character d of this string is the shifted glyph of digit d; Digit0 uses index 0
        // directly. For example, d = 2 gives `@` with HID 0x1F.
        String shifted = ")!@#$%^&*(";
        print("Digit0", "0", ")", 0x27, GLFW.GLFW_KEY_0, KeyEvent.VK_0, ANY);
        for (int d = 1; d <= 9; d++) {
            // HID usages run 1 to 9 from 0x1E while GLFW and AWT count up from their `0`
            // constants, so this loop starts at 1.
            print("Digit" + d, String.valueOf(d), String.valueOf(shifted.charAt(d)),
                    0x1E + d - 1, GLFW.GLFW_KEY_0 + d, KeyEvent.VK_0 + d, ANY);
        }
        print("Equal", "=", "+", 0x2E, GLFW.GLFW_KEY_EQUAL, KeyEvent.VK_EQUALS, ANY);
        // Null glyphs leave this row out of BY_CODE and US_CODE_OF_KEY, so `key` returns printed
        // text or `Unidentified` for it.
        print("IntlBackslash", null, null, 0x64, GLFW.GLFW_KEY_WORLD_1, KeyEvent.VK_LESS, ANY);
        print("IntlRo", null, null, 0x87, -1, -1, ANY);
        print("IntlYen", null, null, 0x89, -1, -1, ANY);
        // HID, GLFW and AWT number the letters contiguously from A, so i = 25 gives `KeyZ` with
        // HID 0x1D.
        for (int i = 0; i < 26; i++) {
            char c = (char) ('a' + i);
            print("Key" + Character.toUpperCase(c), String.valueOf(c), String.valueOf(Character.toUpperCase(c)),
                    0x04 + i, GLFW.GLFW_KEY_A + i, KeyEvent.VK_A + i, ANY);
        }
        print("Minus", "-", "_", 0x2D, GLFW.GLFW_KEY_MINUS, KeyEvent.VK_MINUS, ANY);
        print("Period", ".", ">", 0x37, GLFW.GLFW_KEY_PERIOD, KeyEvent.VK_PERIOD, ANY);
        print("Quote", "'", "\"", 0x34, GLFW.GLFW_KEY_APOSTROPHE, KeyEvent.VK_QUOTE, ANY);
        print("Semicolon", ";", ":", 0x33, GLFW.GLFW_KEY_SEMICOLON, KeyEvent.VK_SEMICOLON, ANY);
        print("Slash", "/", "?", 0x38, GLFW.GLFW_KEY_SLASH, KeyEvent.VK_SLASH, ANY);
    }

    // Functional keys.
    private static void functional() {
        named("AltLeft", "Alt", 0xE2, GLFW.GLFW_KEY_LEFT_ALT, KeyEvent.VK_ALT, LEFT);
        named("AltRight", "Alt", 0xE6, GLFW.GLFW_KEY_RIGHT_ALT, KeyEvent.VK_ALT, RIGHT);
        // AWT may report the right Alt as AltGraph.
        alias("AltRight", -1, -1, KeyEvent.VK_ALT_GRAPH, ANY);
        named("Backspace", "Backspace", 0x2A, GLFW.GLFW_KEY_BACKSPACE, KeyEvent.VK_BACK_SPACE, ANY);
        named("CapsLock", "CapsLock", 0x39, GLFW.GLFW_KEY_CAPS_LOCK, KeyEvent.VK_CAPS_LOCK, ANY);
        named("ContextMenu", "ContextMenu", 0x65, GLFW.GLFW_KEY_MENU, KeyEvent.VK_CONTEXT_MENU, ANY);
        named("ControlLeft", "Control", 0xE0, GLFW.GLFW_KEY_LEFT_CONTROL, KeyEvent.VK_CONTROL, LEFT);
        named("ControlRight", "Control", 0xE4, GLFW.GLFW_KEY_RIGHT_CONTROL, KeyEvent.VK_CONTROL, RIGHT);
        named("Enter", "Enter", 0x28, GLFW.GLFW_KEY_ENTER, KeyEvent.VK_ENTER, ANY);
        named("MetaLeft", "Meta", 0xE3, GLFW.GLFW_KEY_LEFT_SUPER, KeyEvent.VK_META, LEFT);
        named("MetaRight", "Meta", 0xE7, GLFW.GLFW_KEY_RIGHT_SUPER, KeyEvent.VK_META, RIGHT);
        // AWT may report the Meta keys as the Windows key.
        alias("MetaLeft", -1, -1, KeyEvent.VK_WINDOWS, LEFT);
        alias("MetaRight", -1, -1, KeyEvent.VK_WINDOWS, RIGHT);
        named("ShiftLeft", "Shift", 0xE1, GLFW.GLFW_KEY_LEFT_SHIFT, KeyEvent.VK_SHIFT, LEFT);
        named("ShiftRight", "Shift", 0xE5, GLFW.GLFW_KEY_RIGHT_SHIFT, KeyEvent.VK_SHIFT, RIGHT);
        // Built as a character key, so `key` returns the glyph " " when no printable text arrives.
        print("Space", " ", " ", 0x2C, GLFW.GLFW_KEY_SPACE, KeyEvent.VK_SPACE, ANY);
        named("Tab", "Tab", 0x2B, GLFW.GLFW_KEY_TAB, KeyEvent.VK_TAB, ANY);
        // Input-method keys of Japanese and Korean keyboards.
        named("Convert", "Convert", 0x8A, -1, KeyEvent.VK_CONVERT, ANY);
        named("KanaMode", "KanaMode", 0x88, -1, KeyEvent.VK_KANA, ANY);
        // These `key` values differ from their codes, so US_CODE_OF_KEY maps for example
        // `HangulMode` back to `Lang1`.
        named("Lang1", "HangulMode", 0x90, -1, -1, ANY);
        named("Lang2", "HanjaMode", 0x91, -1, -1, ANY);
        named("Lang3", "Katakana", 0x92, -1, -1, ANY);
        named("Lang4", "Hiragana", 0x93, -1, -1, ANY);
        named("Lang5", "ZenkakuHankaku", 0x94, -1, -1, ANY);
        named("NonConvert", "NonConvert", 0x8B, -1, KeyEvent.VK_NONCONVERT, ANY);
    }

    // Control pad and arrow keys.
    private static void controlPad() {
        named("Delete", "Delete", 0x4C, GLFW.GLFW_KEY_DELETE, KeyEvent.VK_DELETE, ANY);
        named("End", "End", 0x4D, GLFW.GLFW_KEY_END, KeyEvent.VK_END, ANY);
        named("Help", "Help", 0x75, -1, KeyEvent.VK_HELP, ANY);
        named("Home", "Home", 0x4A, GLFW.GLFW_KEY_HOME, KeyEvent.VK_HOME, ANY);
        named("Insert", "Insert", 0x49, GLFW.GLFW_KEY_INSERT, KeyEvent.VK_INSERT, ANY);
        named("PageDown", "PageDown", 0x4E, GLFW.GLFW_KEY_PAGE_DOWN, KeyEvent.VK_PAGE_DOWN, ANY);
        named("PageUp", "PageUp", 0x4B, GLFW.GLFW_KEY_PAGE_UP, KeyEvent.VK_PAGE_UP, ANY);
        named("ArrowDown", "ArrowDown", 0x51, GLFW.GLFW_KEY_DOWN, KeyEvent.VK_DOWN, ANY);
        named("ArrowLeft", "ArrowLeft", 0x50, GLFW.GLFW_KEY_LEFT, KeyEvent.VK_LEFT, ANY);
        named("ArrowRight", "ArrowRight", 0x4F, GLFW.GLFW_KEY_RIGHT, KeyEvent.VK_RIGHT, ANY);
        named("ArrowUp", "ArrowUp", 0x52, GLFW.GLFW_KEY_UP, KeyEvent.VK_UP, ANY);
    }

    // Numpad.
    private static void numpad() {
        named("NumLock", "NumLock", 0x53, GLFW.GLFW_KEY_NUM_LOCK, KeyEvent.VK_NUM_LOCK, ANY);
        // Unshifted and shifted glyphs are equal, so the shift bit has no effect on numpad `key`
        // values.
        print("Numpad0", "0", "0", 0x62, GLFW.GLFW_KEY_KP_0, KeyEvent.VK_NUMPAD0, ANY);
        for (int d = 1; d <= 9; d++) {
            print("Numpad" + d, String.valueOf(d), String.valueOf(d),
                    0x59 + d - 1, GLFW.GLFW_KEY_KP_0 + d, KeyEvent.VK_NUMPAD0 + d, ANY);
        }
        print("NumpadAdd", "+", "+", 0x57, GLFW.GLFW_KEY_KP_ADD, KeyEvent.VK_ADD, ANY);
        // Shares the name `Backspace` with the main key, which was added first, so
        // `codeForKey("Backspace")` still gives `Backspace`.
        named("NumpadBackspace", "Backspace", 0xBB, -1, -1, ANY);
        named("NumpadClear", "Clear", 0xD8, -1, -1, ANY);
        named("NumpadClearEntry", "Clear", 0xD9, -1, -1, ANY);
        print("NumpadComma", ",", ",", 0x85, -1, KeyEvent.VK_SEPARATOR, ANY);
        print("NumpadDecimal", ".", ".", 0x63, GLFW.GLFW_KEY_KP_DECIMAL, KeyEvent.VK_DECIMAL, ANY);
        print("NumpadDivide", "/", "/", 0x54, GLFW.GLFW_KEY_KP_DIVIDE, KeyEvent.VK_DIVIDE, ANY);
        // Same VK as `Enter` but at the NUMPAD location, so both keys keep separate AWT entries.
        named("NumpadEnter", "Enter", 0x58, GLFW.GLFW_KEY_KP_ENTER, KeyEvent.VK_ENTER, NUMPAD);
        print("NumpadEqual", "=", "=", 0x67, GLFW.GLFW_KEY_KP_EQUAL, -1, ANY);
        print("NumpadHash", "#", "#", 0xCC, -1, -1, ANY);
        // `index` skips the name `Unidentified` for the reverse map, so none of these memory keys
        // can be found by `key`.
        named("NumpadMemoryAdd", "Unidentified", 0xD3, -1, -1, ANY);
        named("NumpadMemoryClear", "Unidentified", 0xD2, -1, -1, ANY);
        named("NumpadMemoryRecall", "Unidentified", 0xD1, -1, -1, ANY);
        named("NumpadMemoryStore", "Unidentified", 0xD0, -1, -1, ANY);
        named("NumpadMemorySubtract", "Unidentified", 0xD4, -1, -1, ANY);
        print("NumpadMultiply", "*", "*", 0x55, GLFW.GLFW_KEY_KP_MULTIPLY, KeyEvent.VK_MULTIPLY, ANY);
        print("NumpadParenLeft", "(", "(", 0xB6, -1, -1, ANY);
        print("NumpadParenRight", ")", ")", 0xB7, -1, -1, ANY);
        print("NumpadSubtract", "-", "-", 0x56, GLFW.GLFW_KEY_KP_SUBTRACT, KeyEvent.VK_SUBTRACT, ANY);
        // Navigation VKs AWT reports for numpad keys with NumLock off.
        alias("Numpad0", -1, -1, KeyEvent.VK_INSERT, NUMPAD);
        alias("Numpad1", -1, -1, KeyEvent.VK_END, NUMPAD);
        alias("Numpad2", -1, -1, KeyEvent.VK_DOWN, NUMPAD);
        // Location 0 makes this the fallback for VK_KP_DOWN at any reported location.
        alias("Numpad2", -1, -1, KeyEvent.VK_KP_DOWN, ANY);
        alias("Numpad3", -1, -1, KeyEvent.VK_PAGE_DOWN, NUMPAD);
        alias("Numpad4", -1, -1, KeyEvent.VK_LEFT, NUMPAD);
        alias("Numpad4", -1, -1, KeyEvent.VK_KP_LEFT, ANY);
        alias("Numpad5", -1, -1, KeyEvent.VK_CLEAR, NUMPAD);
        alias("Numpad6", -1, -1, KeyEvent.VK_RIGHT, NUMPAD);
        alias("Numpad6", -1, -1, KeyEvent.VK_KP_RIGHT, ANY);
        alias("Numpad7", -1, -1, KeyEvent.VK_HOME, NUMPAD);
        alias("Numpad8", -1, -1, KeyEvent.VK_UP, NUMPAD);
        alias("Numpad8", -1, -1, KeyEvent.VK_KP_UP, ANY);
        alias("Numpad9", -1, -1, KeyEvent.VK_PAGE_UP, NUMPAD);
        alias("NumpadDecimal", -1, -1, KeyEvent.VK_DELETE, NUMPAD);
    }

    // Function section.
    private static void functionRow() {
        named("Escape", "Escape", 0x29, GLFW.GLFW_KEY_ESCAPE, KeyEvent.VK_ESCAPE, ANY);
        // F1 to F12 use HID 0x3A to 0x45.
        for (int f = 1; f <= 12; f++) {
            named("F" + f, "F" + f, 0x3A + f - 1, GLFW.GLFW_KEY_F1 + f - 1, KeyEvent.VK_F1 + f - 1, ANY);
        }
        // F13 to F24 restart at HID 0x68, and GLFW and AWT at their own F13 constants, so f = 13
        // gives 0x68.
        for (int f = 13; f <= 24; f++) {
            named("F" + f, "F" + f, 0x68 + f - 13, GLFW.GLFW_KEY_F13 + f - 13, KeyEvent.VK_F13 + f - 13, ANY);
        }
        named("PrintScreen", "PrintScreen", 0x46, GLFW.GLFW_KEY_PRINT_SCREEN, KeyEvent.VK_PRINTSCREEN, ANY);
        named("ScrollLock", "ScrollLock", 0x47, GLFW.GLFW_KEY_SCROLL_LOCK, KeyEvent.VK_SCROLL_LOCK, ANY);
        named("Pause", "Pause", 0x48, GLFW.GLFW_KEY_PAUSE, KeyEvent.VK_PAUSE, ANY);
    }

    // Media, browser and system keys.
    private static void media() {
        named("AudioVolumeMute", "AudioVolumeMute", 0x7F, -1, -1, ANY);
        named("AudioVolumeUp", "AudioVolumeUp", 0x80, -1, -1, ANY);
        named("AudioVolumeDown", "AudioVolumeDown", 0x81, -1, -1, ANY);
        named("Power", "Power", 0x66, -1, -1, ANY);
        named("Open", "Open", 0x74, -1, -1, ANY);
        named("Select", "Select", 0x77, -1, -1, ANY);
        named("Again", "Again", 0x79, -1, KeyEvent.VK_AGAIN, ANY);
        named("Undo", "Undo", 0x7A, -1, KeyEvent.VK_UNDO, ANY);
        named("Cut", "Cut", 0x7B, -1, KeyEvent.VK_CUT, ANY);
        named("Copy", "Copy", 0x7C, -1, KeyEvent.VK_COPY, ANY);
        named("Paste", "Paste", 0x7D, -1, KeyEvent.VK_PASTE, ANY);
        named("Find", "Find", 0x7E, -1, KeyEvent.VK_FIND, ANY);
        named("Props", "Props", 0xA3, -1, KeyEvent.VK_PROPS, ANY);
        // Keys SDL reports above the HID range.
        sdlOnly("Sleep", "Standby", 258);
        sdlOnly("WakeUp", "WakeUp", 259);
        sdlOnly("MediaTrackNext", "MediaTrackNext", 267);
        sdlOnly("MediaTrackPrevious", "MediaTrackPrevious", 268);
        sdlOnly("MediaStop", "MediaStop", 269);
        sdlOnly("Eject", "Eject", 270);
        sdlOnly("MediaPlayPause", "MediaPlayPause", 271);
        sdlOnly("MediaSelect", "LaunchMediaPlayer", 272);
        sdlOnly("BrowserSearch", "BrowserSearch", 280);
        sdlOnly("BrowserHome", "BrowserHome", 281);
        sdlOnly("BrowserBack", "BrowserBack", 282);
        sdlOnly("BrowserForward", "BrowserForward", 283);
        sdlOnly("BrowserStop", "BrowserStop", 284);
        sdlOnly("BrowserRefresh", "BrowserRefresh", 285);
        sdlOnly("BrowserFavorites", "BrowserFavorites", 286);
    }

    /**
     * Packs the VK into the high bits and the location into the low three, so every location below
     * 8 stays distinct. For example, VK_SHIFT (16) at LEFT (2) gives 16 * 8 + 2 = 130. Sorting
     * these values groups each VK's locations together.
     */
    private static long awtKey(int vk, int location) {
        // VKs are non-negative; location < 5.
        return (((long) vk) << 3) | location;
    }

    /**
     * Platform arrays and maps keep the last row written for a constant, while BY_CODE and
     * US_CODE_OF_KEY keep the first. The order of the builder calls therefore decides both.
     */
    private static void index() {
        Map<Long, String> awt = new HashMap<>();
        for (Row r : ROWS) {
            // The -1 placeholder keeps unmapped columns out of the arrays and maps, which also
            // prevents a negative index.
            if (r.hid >= 0) BY_HID[r.hid] = r.code;
            if (r.sdl >= 0) BY_SDL.put(r.sdl, r.code);
            if (r.glfw >= 0) BY_GLFW[r.glfw] = r.code;
            // Collects into a map first, so two rows with the same VK and location leave one entry
            // before the sorted arrays are built.
            if (r.awtVk >= 0) awt.put(awtKey(r.awtVk, r.awtLocation), r.code);
            // The first row carrying a name or glyphs wins; alias rows carry neither.
            if (r.named != null || r.us != null) BY_CODE.putIfAbsent(r.code, r);
            // `Unidentified` names no single key.
            if (r.named != null && !r.named.equals("Unidentified")) US_CODE_OF_KEY.putIfAbsent(r.named, r.code);
            if (r.us != null) {
                US_CODE_OF_KEY.putIfAbsent(r.us, r.code);
                US_CODE_OF_KEY.putIfAbsent(r.usShift, r.code);
            }
        }
        // The arrays are built from scratch, so `awt` sees complete, aligned arrays once
        // initialization ends.
        awtKeys = new long[awt.size()];
        int i = 0;
        for (long k : awt.keySet()) awtKeys[i++] = k;
        // Sorted before `awtCodes` is filled, so that `awtCodes[j]` belongs to `awtKeys[j]` as the
        // binary search in `awt` requires.
        Arrays.sort(awtKeys);
        awtCodes = new String[awtKeys.length];
        for (int j = 0; j < awtKeys.length; j++) awtCodes[j] = awt.get(awtKeys[j]);
    }
}
