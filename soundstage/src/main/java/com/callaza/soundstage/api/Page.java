package com.callaza.soundstage.api;

import java.util.List;

/**
 * A page of entries answering a browse request.
 *
 * @param entries the entries on this page, in display order
 * @param total   the full count matching the query, or {@link #UNKNOWN_TOTAL} when the
 *                provider did not say
 * @param title   an optional title for the page itself (for example the folder name), or
 *                {@code ""} for none
 */
public record Page(List<Entry> entries, int total, String title) {
    /** The value for a {@code total} the provider did not say. */
    public static final int UNKNOWN_TOTAL = -1;
}
