/*
 * Lets an addon supply a settings panel. The editor reads title and rows, sends confirmed edits to
 * change and button presses to press, and identifies each row by its key. The value passed to
 * change has the Java type that matches the row's kind, as SettingRow describes.
 */
package com.callaza.soundstage.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Implemented by an addon with a panel to offer in the settings editor. The addon describes its rows as
 * {@link SettingRow} data and receives the changes made to them.
 */
public interface SettingsProvider {

    /**
     * The panel's name.
     *
     * @return the title
     */
    String title();

    /**
     * The panel's rows as they stand now.
     *
     * @return the rows, in display order
     */
    List<SettingRow> rows();

    /**
     * Applies a change confirmed on a row.
     *
     * @param key   the key of the row that changed
     * @param value the new value, whose type follows the row's kind
     * @return a message about the change, empty if there is none
     */
    String change(String key, Object value);

    /**
     * Fired when a {@link SettingRow.Kind#BUTTON} row is confirmed. By default it does nothing.
     *
     * @param key the key of the row that was pressed
     * @return a future of a message to send back, empty if there is none
     */
    default CompletableFuture<String> press(String key) {
        // The future is already completed, so a caller's callbacks run at once with an empty
        // message.
        return CompletableFuture.completedFuture("");
    }
}
