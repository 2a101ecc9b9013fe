/*
 * Who is reading which page: a set of viewers per page, safe to use from several threads.
 */
package dev.calbevel.armalib.core.config;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The viewers of each page.
 */
public final class PageViewers<K> {

    private final Map<String, Set<K>> pages = new ConcurrentHashMap<>();

    /** Records {@code viewer} as reading {@code page}. */
    public void add(String page, K viewer) {
        pages.compute(page, (p, viewers) -> {
            Set<K> set = viewers != null ? viewers : ConcurrentHashMap.newKeySet();
            set.add(viewer);
            return set;
        });
    }

    /** Records that {@code viewer} stopped reading {@code page}. */
    public void remove(String page, K viewer) {
        pages.computeIfPresent(page, (p, viewers) -> {
            viewers.remove(viewer);
            return viewers.isEmpty() ? null : viewers;
        });
    }

    /** Removes {@code viewer} from every page. */
    public void removeEverywhere(K viewer) {
        for (String page : List.copyOf(pages.keySet())) {
            remove(page, viewer);
        }
    }

    /** A copy of the viewers of {@code page}. */
    public List<K> of(String page) {
        return List.copyOf(pages.getOrDefault(page, Set.of()));
    }

    /** Forgets every viewer. */
    public void clear() {
        pages.clear();
    }
}
