/*
 * Defines a clipboard whose multi-format read and write fall back on the plain-text readText and
 * writeText, so an implementation that handles only text still gets a working map exchange. Richer
 * implementations override read and write to carry more formats.
 */
package dev.calbevel.armaweave.input;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The app's clipboard.
 *
 * <p>Multi-format: {@link #read} and {@link #write} move every format in one
 * exchange, keyed by MIME type. {@link #readText}/{@link #writeText} are the
 * plain-text slice of {@code read/write}.
 */
public interface Clipboard {

    /** The clipboard's plain text right now, or null when it holds none. */
    String readText();

    /** Put plain text on the clipboard, replacing what it holds. */
    void writeText(String text);

    /**
     * Everything the clipboard holds, one entry per format, or null when empty.
     * The default knows only {@code text/plain}.
     */
    default Map<String, byte[]> read() {
        String text = readText();
        // An empty string counts as holding nothing, so both null and "" give null; otherwise the
        // text goes out as UTF-8 bytes under text/plain.
        return text == null || text.isEmpty() ? null
                : Map.of("text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replace the clipboard's contents. The default writes only the {@code text/plain}
     * entry and returns false when there is none.
     */
    default boolean write(Map<String, byte[]> types) {
        byte[] plain = types.get("text/plain");
        // Any other formats in the map are ignored; false tells the caller nothing was written.
        if (plain == null) return false;
        writeText(new String(plain, StandardCharsets.UTF_8));
        return true;
    }
}
