/*
 * Maps key-down events to a fixed set of editing actions, and answers the other questions a text
 * surface asks: whether a press is literal text, opens a context menu, or pastes. action() matches
 * named keys first and, only when ctrl is held, resolves letters through name(). name() normalizes
 * the key or its physical code to a lowercase letter or digit. pastes() is action() narrowed to V.
 */
package dev.calbevel.armaweave.input;

/**
 * The chord vocabulary: the shared action set text surfaces read their
 * editing keys from. Letter actions resolve through {@link #name}.
 */
public final class KeyChords {

    public enum Action {
        ENTER, ESCAPE, TAB, BACKSPACE, DELETE,
        LEFT, RIGHT, HOME, END, PAGE_UP, PAGE_DOWN, UP, DOWN,
        /** The literal {@code " "} key. */
        SPACE,
        A, C, V, X, Y, Z,
    }

    private KeyChords() {}

    /**
     * The action this press binds to, or null. Key-down only; any press with
     * alt yields null. Letter actions need ctrl.
     */
    public static Action action(InputEvent.Key k) {
        // Alt rules out every action, named or lettered, and a key-up never binds.
        if (!k.down() || k.alt()) return null;
        Action named = switch (k.key()) {
            case "Enter" -> Action.ENTER;
            case "Escape" -> Action.ESCAPE;
            case "Tab" -> Action.TAB;
            case "Backspace" -> Action.BACKSPACE;
            case "Delete" -> Action.DELETE;
            case "ArrowLeft" -> Action.LEFT;
            case "ArrowRight" -> Action.RIGHT;
            case "ArrowUp" -> Action.UP;
            case "ArrowDown" -> Action.DOWN;
            case "Home" -> Action.HOME;
            case "End" -> Action.END;
            case "PageUp" -> Action.PAGE_UP;
            case "PageDown" -> Action.PAGE_DOWN;
            case " " -> Action.SPACE;
            default -> null;
        };
        // Named keys bind with or without ctrl, so ctrl+Enter still yields ENTER; shift and meta
        // are not checked, so ctrl+shift+z yields Z as well.
        if (named != null || !k.ctrl()) return named;
        // Example: key "Z" with ctrl lowercases to "z" and yields Z; a non-Latin single character
        // whose code is "KeyV" resolves through the code to V.
        return switch (name(k)) {
            case "a" -> Action.A;
            case "c" -> Action.C;
            case "v" -> Action.V;
            case "x" -> Action.X;
            case "y" -> Action.Y;
            case "z" -> Action.Z;
            default -> null;
        };
    }

    /**
     * The letter behind an action: {@code key} on one-char ASCII letters and
     * digits (lowercased), falling back to {@code code} ("KeyA", "Digit1") for
     * other single-codepoint keys; otherwise the key itself.
     */
    public static String name(InputEvent.Key k) {
        String key = k.key();
        if (key.length() == 1) {
            char c = key.charAt(0);
            // Lowercase letters and digits pass as they are; uppercase ASCII is lowercased.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) return key;
            if (c >= 'A' && c <= 'Z') return String.valueOf((char) (c + ('a' - 'A')));
        }
        // Reached for single-codepoint keys that are not ASCII letters or digits, surrogate pairs
        // included; a code outside the "KeyA" and "Digit1" forms falls through to returning the
        // key itself.
        if (key.codePointCount(0, key.length()) == 1) {
            String code = k.code();
            if (code.length() == 4 && code.startsWith("Key"))
                return String.valueOf((char) (code.charAt(3) + ('a' - 'A')));
            if (code.length() == 6 && code.startsWith("Digit"))
                return code.substring(5);
        }
        return key;
    }

    /**
     * Whether a press is literal text: one codepoint of glyph with no ctrl,
     * alt or meta held.
     */
    public static boolean printable(InputEvent.Key k) {
        String key = k.key();
        // Counts codepoints, not chars, so a surrogate-pair glyph counts as one; shift is allowed,
        // so "A" is printable, while named keys such as "Enter" span several codepoints and are
        // not.
        return key.codePointCount(0, key.length()) == 1 && !k.ctrl() && !k.alt() && !k.meta();
    }

    /**
     * Whether a press asks a focused surface for its context menu: the
     * ContextMenu key, or Shift+F10. Key-down only, with no ctrl, alt or meta.
     */
    public static boolean opensMenu(InputEvent.Key k) {
        if (!k.down() || k.ctrl() || k.alt() || k.meta()) return false;
        // Shift picks which key matters: with shift only F10 opens the menu, and shift+ContextMenu
        // does not.
        return k.shift() ? k.key().equals("F10") : k.key().equals("ContextMenu");
    }

    /**
     * Whether a press pastes.
     */
    public static boolean pastes(InputEvent.Key k) {
        // Follows action()'s rules: key-down, ctrl held, no alt, and a key or code that names v.
        return action(k) == Action.V;
    }
}
