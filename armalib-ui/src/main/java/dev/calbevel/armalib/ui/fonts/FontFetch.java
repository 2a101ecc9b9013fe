/*
 * Supplies a font's headers and body for a URL, throwing IOException when it cannot.
 */
package dev.calbevel.armalib.ui.fonts;

import java.io.IOException;
import java.util.Map;

/// Fetches one font; the network sits behind this so [FontLoader] can be given
/// any source.
public interface FontFetch {
    Fetched fetch(String url) throws IOException;

    record Fetched(Map<String, String> headers, byte[] body) {
    }
}
