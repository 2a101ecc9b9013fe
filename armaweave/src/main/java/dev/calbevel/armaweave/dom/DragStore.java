/*
 * Holds a drag's data-transfer state as public mutable fields, with static rules for choosing
 * operations and deciding draggability. operation checks a dropEffect against effectAllowed.
 * initialEffect uses it to vet the effect chosen from modifiers, falling back to a default per
 * allowance.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.List;

/** A live DataTransfer as the store: items, the per-phase access mode,
 *  effect allowances and the drag image (dropEffect starts "none", the
 *  allowance "uninitialized"). */
public final class DragStore {

    /** One DataTransferItem: a string, or a file (an identity handle). */
    public record Item(String type, String text, Object file) {}

    public enum Mode { READ_WRITE, READ_ONLY, PROTECTED }

    /** Live items. */
    public final List<Item> items = new ArrayList<>();
    /** Current access mode. */
    public Mode mode = Mode.READ_WRITE;

    /** "uninitialized" | none | copy | copyLink | copyMove | link | linkMove
     *  | move | all. */
    public String effectAllowed = "uninitialized";
    /** "none" | copy | link | move — what the target negotiates. */
    public String dropEffect = "none";
    /** Drag image element and its offsets. */
    public Element image;
    /**
     * Offsets of the drag image; both start at 0.
     */
    public int imageX, imageY;

    public static final String UNINITIALIZED = "uninitialized";

    /** The first plain-text item's text, or null. */
    public String plainText() {
        // File items are skipped and the type must equal "text/plain" exactly; the first match
        // wins.
        for (Item i : items) {
            if (i.file() == null && i.type().equals("text/plain")) {
                return i.text();
            }
        }
        return null;
    }

    /** The operation a drop effect yields under an allowance, or "none";
     *  uninitialized allows all. */
    public static String operation(String dropEffect, String effectAllowed) {
        // "copy" passes any allowance starting with "copy". For example, operation("copy",
        // "copyMove") gives "copy", and operation("move", "copyLink") gives "none".
        boolean all = effectAllowed.equals(UNINITIALIZED) || effectAllowed.equals("all");
        return switch (dropEffect) {
            case "copy" -> all || effectAllowed.startsWith("copy") ? "copy" : "none";
            case "link" -> all || effectAllowed.equals("link")
                    || effectAllowed.equals("copyLink")
                    || effectAllowed.equals("linkMove") ? "link" : "none";
            case "move" -> all || effectAllowed.equals("move")
                    || effectAllowed.equals("copyMove")
                    || effectAllowed.equals("linkMove") ? "move" : "none";
            default -> "none";
        };
    }

    /** The operation a drag launches with from the held modifiers, falling
     *  back to a default for the allowance. */
    public static String initialEffect(
            String effectAllowed, boolean shift, boolean ctrl, boolean alt) {
        // Ctrl+Shift or Alt asks for link, Shift alone for move, and Ctrl alone for copy. For
        // example, initialEffect("copyMove", true, false, false) gives "move".
        String asked = (ctrl && shift) || alt ? "link"
                : shift ? "move" : ctrl ? "copy" : null;
        if (asked != null && !operation(asked, effectAllowed).equals("none")) {
            return asked;
        }
        // A rejected or absent request falls back to a default. Ctrl alone under "link" asks for
        // copy, which is refused, so the result is link. Unlisted allowances such as "all" or
        // "copyLink" give copy.
        return switch (effectAllowed) {
            case "none" -> "none";
            case "link", "linkMove" -> "link";
            case "move" -> "move";
            default -> "copy";
        };
    }

    /** Whether an element is draggable: the attribute's true/false, else the
     *  defaults — images and anchors carrying href. */
    public static boolean draggable(Element el) {
        String v = el.attr("draggable");
        // Case-insensitive, so "TRUE" counts. Values other than true or false fall through to the
        // tag defaults.
        if (v != null && asciiEquals(v, "true")) return true;
        if (v != null && asciiEquals(v, "false")) return false;
        return el.tag().equals("img")
                || el.tag().equals("a") && el.attr("href") != null;
    }

    /** ASCII case-insensitive equality against a lowercase string. */
    private static boolean asciiEquals(String v, String lower) {
        if (v.length() != lower.length()) return false;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // Only A–Z are folded to lowercase; every other character must match exactly.
            int f = c >= 'A' && c <= 'Z' ? c + 32 : c;
            if (f != lower.charAt(i)) return false;
        }
        return true;
    }

    /** Whether the value is an exact effectAllowed token. */
    public static boolean isEffectAllowed(String value) {
        // Case-sensitive, so "Copy" or "ALL" is not accepted.
        return switch (value) {
            case "none", "copy", "copyLink", "copyMove", "link", "linkMove",
                    "move", "all", UNINITIALIZED -> true;
            default -> false;
        };
    }
}
