/*
 * Which cover picture a station page shows. A cover's chain lists the addresses to try for it, in
 * order; a page shows the first one whose picture is ready, and nothing until one is, so a cover
 * never flashes a broken picture.
 */
package com.callaza.soundstage.core.hive365;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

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

    /** The address of {@code art}'s chain to ask for now: the first that has not failed; none when all have. */
    private static List<String> next(String art, Predicate<String> failed) {
        for (String url : chain(art)) {
            if (!failed.test(url)) return List.of(url);
        }
        return List.of();
    }

    /** The address to ask for the now-playing cover of {@code np}; none for the station's own art. */
    public static List<String> first(StationNowPlaying np, Predicate<String> failed) {
        return np.placeholderArt() ? List.of() : next(np.art(), failed);
    }

    /**
     * The now-playing card's art state: 0 while no address of its chain is held, else one more
     * than the position of the held one. Failed addresses are passed over; the first one neither
     * failed nor held is waited for.
     */
    public static int cardHeld(StationNowPlaying np, Predicate<String> held, Predicate<String> failed) {
        if (np.placeholderArt()) return 0;
        List<String> chain = chain(np.art());
        for (int i = 0; i < chain.size(); i++) {
            if (failed.test(chain.get(i))) continue;
            return held.test(chain.get(i)) ? i + 1 : 0;
        }
        return 0;
    }

    /** How many of the first {@code count} top-40 tiles show their cover. */
    public static int tilesShown(List<HiveLists.Top40> top40, int count, Predicate<String> ready) {
        int n = 0;
        for (int i = 0; i < Math.min(count, top40.size()); i++) {
            if (!shown(top40.get(i).art(), ready).isEmpty()) n++;
        }
        return n;
    }

    /**
     * The addresses to ask for on the lists page {@code page}: on the history and top-40 pages the
     * covers of the recent and top-40 rows in view, or of every row when the lists are
     * {@code fresh} (not yet laid out); on the schedule page the DJs' pictures.
     */
    public static List<String> asked(HiveLists lists, String page, Supplier<BitSet> recentInView,
                                     Supplier<BitSet> topInView, boolean fresh, Predicate<String> failed) {
        List<String> out = new ArrayList<>();
        switch (page) {
            case "history", "top40" -> {
                BitSet recent = fresh ? null : recentInView.get();
                for (int i = 0; i < lists.recent().size(); i++) {
                    if (recent == null || recent.get(i)) out.addAll(next(lists.recent().get(i).art(), failed));
                }
                BitSet top = fresh ? null : topInView.get();
                for (int i = 0; i < lists.top40().size(); i++) {
                    if (top == null || top.get(i)) out.addAll(next(lists.top40().get(i).art(), failed));
                }
            }
            case "schedule" -> {
                for (HiveLists.Show s : lists.schedule()) out.addAll(next(s.djArt(), failed));
            }
            default -> { }
        }
        return out;
    }
}
