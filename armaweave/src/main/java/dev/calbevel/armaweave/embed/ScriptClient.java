/*
 * Callback surface through which document scripts reach the host, with every method defaulted so
 * an implementation overrides only what it supports. The defaults refuse: dialogs report
 * dismissal, window.open opens nothing, no activation exists, clipboard and fullscreen stages
 * complete at once with refusal, and notifications do nothing. Navigation is the one request
 * accepted by default. NONE is an instance that overrides nothing.
 */
package dev.calbevel.armaweave.embed;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * The embed's answers to what a document's scripts ask of the host: consoles, dialogs, windows, navigation, history,
 * user activation, the clipboard and fullscreen.
 *
 * <p>Everything defaults to a conservative refusal (no windows, no clipboard) so a headless embed stays headless; a shell opts
 * each capability in on its own.
 */
public interface ScriptClient {

    /**
     * The conservative client (see the class doc).
     */
    ScriptClient NONE = new ScriptClient() { };

    /**
     * One console statement or uncaught error.
     *
     * @param level the statement's level
     * @param text the statement's text
     * @param source the source URL the statement came from
     * @param line the line
     * @param column the column
     */
    default void console(ConsoleLevel level, String text, String source, int line, int column) {
    }

    /**
     * A message to the reader.
     *
     * @param message the message text
     */
    default void alert(String message) {
    }

    /**
     * A yes/no question to the reader.
     *
     * @param message the question
     * @return {@code true} only when the reader confirmed
     */
    default boolean confirm(String message) {
        // Returning false reports the question as declined, the same answer a dismissed dialog
        // gives.
        return false;
    }

    /**
     * A single-value question to the reader.
     *
     * @param message the question
     * @param defaultText the pre-filled answer
     * @return the reader's answer, or {@code null} on dismissal
     */
    default String prompt(String message, String defaultText) {
        // null is the dismissal answer, distinct from an empty string a reader might enter.
        return null;
    }

    /**
     * {@code window.open(url, target, features)}.
     *
     * @param url the URL to open
     * @param target the target name
     * @param features the window features
     * @param source the opening navigable
     * @return the navigable the URL opened in, or {@code null} when the client opened nothing
     */
    default Navigable open(String url, String target, String features, Navigable source) {
        // null tells the caller that no navigable was opened.
        return null;
    }

    /**
     * {@code window.close()}.
     */
    default void closeWindow() {
    }

    /**
     * A navigation requested by a script.
     *
     * @param url the new URL
     * @param replace replace the current entry instead of pushing
     * @param source the calling navigable
     * @return {@code true} when the navigation was accepted
     */
    default boolean navigate(String url, boolean replace, Navigable source) {
        // Unlike the other requests, navigation is accepted by default, so a client that overrides
        // nothing still lets scripts navigate.
        return true;
    }

    /**
     * {@code location.reload()}.
     */
    default void reload() {
    }

    /**
     * {@code history.back()}/{@code forward()}/{@code go(delta)}.
     *
     * @param delta the signed number of entries to move
     */
    default void traverse(int delta) {
    }

    /**
     * The current window geometry.
     *
     * @return the geometry
     */
    default WindowGeometry window() {
        // No real window geometry is reported by default.
        return WindowGeometry.NONE;
    }

    /**
     * The history length.
     *
     * @return the number of entries
     */
    default int historyLength() {
        // One entry, consistent with traverse doing nothing by default.
        return 1;
    }

    /**
     * A script has run for too long.
     *
     * @param ranNanos how long the script has run
     * @param stop stops the script
     */
    default void unresponsive(long ranNanos, Runnable stop) {
    }

    /**
     * The transient user-activation flag.
     *
     * @return whether the document has transient activation
     */
    default boolean hasTransientActivation() {
        // No activation is reported, and consumeActivation below matches by spending nothing.
        return false;
    }

    /**
     * The sticky user-activation flag.
     *
     * @return whether the document has ever had activation
     */
    default boolean hasStickyActivation() {
        return false;
    }

    /**
     * Spends the transient activation when one exists, returning whether it was spent.
     *
     * @return whether activation was consumed
     */
    default boolean consumeActivation() {
        // Returns false because by default there is no transient activation to spend.
        return false;
    }

    /**
     * Reads the clipboard.
     *
     * @return the clipboard item by MIME type, or {@code null} when unreadable
     */
    default CompletionStage<Map<String, byte[]>> readClipboard() {
        // Completes at once with null, the value for an unreadable clipboard, rather than failing
        // the stage.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Writes an item to the clipboard.
     *
     * @param item the item's data by MIME type
     * @return whether it was written
     */
    default CompletionStage<Boolean> writeClipboard(Map<String, byte[]> item) {
        // Completes at once with false; no write is attempted.
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Enter or leave fullscreen.
     *
     * @param on enter when true
     * @return whether the request was granted
     */
    default CompletionStage<Boolean> fullscreen(boolean on) {
        // Completes at once with false, so fullscreen is denied unless a client overrides this.
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Informed of a failure.
     *
     * @param reason the failure's debug text
     */
    default void failed(String reason) {
    }
}
