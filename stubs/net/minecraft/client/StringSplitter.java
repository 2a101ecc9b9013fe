// Stand-in for the game's text splitter: cuts text by width, each character being of one fixed width.
package net.minecraft.client;

import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    /** The longest head of {@code text} no wider than {@code maxWidth}. */
    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        int chars = Math.max(0, maxWidth / charWidth);
        return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }
}
