// Stand-in for the game's text style: colour and formats.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public record Style(Integer color, Set<ChatFormatting> formats) {
    public static final Style EMPTY = new Style(null, Set.of());

    public Style applyFormat(ChatFormatting format) {
        if (format.isColor()) return new Style(format.getColor(), formats);
        if (format == ChatFormatting.RESET) return EMPTY;
        Set<ChatFormatting> more = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        more.add(format);
        return new Style(color, Set.copyOf(more));
    }

    public Style withColor(ChatFormatting format) {
        return applyFormat(format);
    }

    public Style withColor(int rgb) {
        return new Style(rgb, formats);
    }

    public boolean isBold() {
        return formats.contains(ChatFormatting.BOLD);
    }

    public boolean isItalic() {
        return formats.contains(ChatFormatting.ITALIC);
    }

    public boolean isEmpty() {
        return color == null && formats.isEmpty();
    }
}
