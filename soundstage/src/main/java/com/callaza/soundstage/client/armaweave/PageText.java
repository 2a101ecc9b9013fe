/*
 * Linear lookups over page choice lists, matched by key with equals.
 */
package com.callaza.soundstage.client.armaweave;

import java.util.List;

/**
 * Small text helpers shared by the page models.
 */
final class PageText {

    private PageText() {}

    /** The label the choices carry for this key, or {@code ""} when no choice names it. */
    static String labelOf(List<PageWorld.Choice> rows, String key) {
        // The first matching row wins if a key repeats; an empty list gives the empty label.
        for (PageWorld.Choice row : rows) if (row.key().equals(key)) return row.label();
        return "";
    }

    /** Whether the choices offer this key at all. */
    static boolean offers(List<PageWorld.Choice> rows, String key) {
        for (PageWorld.Choice row : rows) if (row.key().equals(key)) return true;
        return false;
    }
}
