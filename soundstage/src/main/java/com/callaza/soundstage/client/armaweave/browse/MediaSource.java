/*
 * Describes what the browser needs from a source: a name, an optional icon and notice, a readiness
 * future, and paged asynchronous listing of a folder by id with an optional query. Page size and
 * search reach tune how the browser pages through folders and whether it filters them in memory.
 */
package com.callaza.soundstage.client.armaweave.browse;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * A browsable source of queueable entries, as the browser sees it.
 */
public interface MediaSource {
    record Entry(String id, boolean folder, String title, String subtitle, int seconds, boolean live, String art, String description) {}
    /** One page of a folder's children; total is negative when unknown. */
    record Page(String title, List<Entry> entries, int total) {}
    /** How far a search reaches when asked from inside a folder. */
    enum SearchReach {
        /** The search covers the folder. */
        FOLDER,
        /** The search goes to the whole source. */
        SOURCE
    }

    String name();

    default SearchReach searchReach() { return SearchReach.FOLDER; }
    default String notice() { return ""; }
    default String icon() { return null; }
    default CompletableFuture<?> ready() { return CompletableFuture.completedFuture(null); }

    /**
     * Offsets count entries already held; the browser passes the root Level's id at the source
     * root and a stripped query.
     */
    CompletableFuture<Page> browse(String folderId, String query, int offset, int limit);

    default boolean queues(Entry entry) { return true; }
    /** How many entries one browse call covers. */
    default int pageSize() { return 100; }
}
