// Stand-in for the game's chat text: literal or translated pieces with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The text as shown, translations resolved through the current language. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

}
