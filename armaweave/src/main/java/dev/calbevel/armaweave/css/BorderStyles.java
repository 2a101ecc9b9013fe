/*
 * Numbers the border-style keywords the painters switch on: none 0, hidden 1, solid 2, dashed 3,
 * dotted 4, double 5, groove 6, ridge 7, inset 8, outset 9 and the outline-only auto 10.
 */
package dev.calbevel.armaweave.css;

/** Border and rule style codes. */
public final class BorderStyles {

    private BorderStyles() {}

    private static final String[] NAMES = {"none", "hidden", "solid", "dashed", "dotted", "double", "groove", "ridge",
        "inset", "outset", "auto"};

    /** The code of a lowercase style keyword, or -1 for anything else. */
    public static int code(String style) {
        for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(style)) return i;
        return -1;
    }

    /** Whether text is a style keyword. */
    public static boolean isStyle(String text) {
        return code(text) >= 0;
    }

    /** Whether a side of this style paints anything. */
    public static boolean draws(int code) {
        return code >= 2;
    }

    /** The length a border-width keyword stands for; any other text passes unchanged. */
    public static String widthWord(String width) {
        return switch (width.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "thin" -> "1px";
            case "medium" -> "3px";
            case "thick" -> "5px";
            default -> width;
        };
    }
}
