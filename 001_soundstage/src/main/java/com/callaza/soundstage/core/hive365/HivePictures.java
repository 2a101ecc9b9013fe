/*
 * Which cover picture a station page shows. A cover's chain lists the addresses to try for it, in
 * order; a page shows the first one whose picture is ready, and nothing until one is, so a cover
 * never flashes a broken picture.
 */
package com.callaza.soundstage.core.hive365;

import java.util.List;
import java.util.function.Predicate;

/** The pictures the station pages show. */
public final class HivePictures {

    private HivePictures() {
    }

    /** The addresses tried for the cover {@code art}, in order; none for a blank one. */
    public static List<String> chain(String art) {
        return art == null || art.isBlank() ? List.of() : List.of(art.strip());
    }

    /** The address of {@code art}'s cover to show, or empty while none of its chain is ready. */
    public static String shown(String art, Predicate<String> ready) {
        for (String url : chain(art)) {
            if (ready.test(url)) return url;
        }
        return "";
    }
}
