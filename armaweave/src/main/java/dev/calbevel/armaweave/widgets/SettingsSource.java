/*
 * Sets out what the settings panel reads from and asks of the program that owns the settings.
 * state returns one full snapshot, the panel picks entries out of it by path, and change requests
 * such as send, check, the sign-in calls and act go back to the source. New snapshots are not
 * returned from these calls; the panel gets them through its received method. Only state, send and
 * check have to be written: the defaults do nothing, offer no browsing and no actions, show values
 * as stored, and give no unit or group help, so a plain source draws plain fields.
 */
package dev.calbevel.armaweave.widgets;

import java.util.List;
import java.util.function.Consumer;

/**
 * What the settings screen reads and does.
 */
public interface SettingsSource {

    /** The shapes a setting can take, which is what decides the widget drawn for it. */
    enum Kind { SWITCH, NUMBER, TEXT, LIST, SECRET, BUTTON }

    /** One setting, with what is needed to draw it. */
    record Entry(String path, String title, String group, Kind kind, List<String> help,
                 Object value, int min, int max, List<String> options, boolean ordered,
                 String requires, String note, boolean pending, boolean checkable,
                 String account, String accountNote) {}

    /**
     * An account sign-in waiting on the user, with the code to enter and the address to enter it at.
     */
    record SignIn(String path, String code, String address) {}

    /**
     * Everything to draw: the settings, the status lines, how many changes are still pending, and,
     * when a change was refused, which field and why.
     */
    record State(List<Entry> entries, List<String> status, int pendingCount,
                 String refusedPath, String problem, SignIn signIn) {

        /**
         * Looks through the entries in order and returns the first one with this path, or null
         * when none has it; the panel's requires check and secret calls rely on that null.
         */
        public Entry entry(String path) {
            for (var e : entries) { if (e.path().equals(path)) { return e; } }
            return null;
        }
    }

    /** Read the current state. */
    State state();

    /**
     * Change one setting. {@code value} is the new value as the widget produced it (a Boolean, an
     * Integer, a String, or a list of Strings).
     */
    void send(String path, Object value);

    /** Check one setting's value. */
    void check(String path);

    /** Start signing in for a setting that names an account. */
    default void signIn(String path) {}

    /** Stop signing in and leave the account untouched. */
    default void cancelSignIn(String path) {}

    /** Sign the account out. The panel asks only after the user confirms. */
    default void signOut(String path) {}

    /** Put text on the system clipboard. */
    default void copy(String text) {}

    /** Open an address in the system browser. */
    default void open(String address) {}

    /** Whether a typed field can be filled in through a browse dialog. */
    default boolean browsable(String path) { return false; }

    /**
     * Open the browse dialog for a field; what was chosen, if anything, is handed to {@code chosen}.
     */
    default void browse(String path, Consumer<String> chosen) {}

    /** Actions a field offers beyond filling it in. */
    default List<SettingsPanel.Choice> actions(String path) { return List.of(); }

    /** Carry out one of a field's actions on what was entered. */
    default void act(String path, String action) {}

    /** How to show a stored value, when the shown words differ from the word kept. */
    default String label(String path, String value) { return value; }

    /** A unit shown with a field's value. */
    default String unit(String path) { return ""; }

    /** Help text shown for a group. */
    default String groupHelp(String group) { return ""; }
}
