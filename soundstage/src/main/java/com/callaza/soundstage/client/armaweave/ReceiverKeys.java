/*
 * Maps unmodified key names to receiver actions and returns whether the key was used, so unhandled
 * keys can pass on.
 */
package com.callaza.soundstage.client.armaweave;

/**
 * The receiver's keys, in one place.
 */
public final class ReceiverKeys {
    /** One seek step, in milliseconds. */
    public static final long SEEK_MILLIS = 10_000L;

    /** The add input box — focused by the {@code /} binding. */
    public static final String ADD_BAR = "add-input";

    private ReceiverKeys() {}

    /**
     * Handle one key: play/pause, seeking, focusing the add box, or playing the
     * selected library row.
     *
     * @return whether the key was consumed, so the caller can let it bubble
     */
    public static boolean press(ReceiverModel model, String key, boolean modified, boolean repeat) {
        // Modified and missing keys are never handled here.
        if (modified || key == null) return false;
        // The player is read before the switch, even for keys that do not use it.
        ReceiverModel.PlayerPart player = model.getPlayer();
        switch (key) {
            case " " -> {
                // Toggle only on the first press, not on auto-repeat.
                if (!repeat) player.toggle();
            }
            // Each press moves 10,000 ms back or forward. repeat is not checked, so holding the
            // key keeps seeking.
            case "ArrowLeft" -> player.seekBy(-SEEK_MILLIS);
            case "ArrowRight" -> player.seekBy(SEEK_MILLIS);
            case "/" -> {
                // Without edit rights, "/" is not consumed and passes on.
                if (!model.mayEdit()) return false;
                model.focusAddBar();
            }
            case "Enter" -> {
                // Plays the selected row of the library tab.
                if (!"library".equals(model.getTab()) || model.getLibrary() == null) return false;
                int selected = model.getLibrary().getSelectedIndex();
                // A negative index means no row is selected, so Enter is not consumed.
                if (selected < 0) return false;
                // Likewise once per press — auto-repeat must not re-activate the row.
                if (!repeat) model.getLibrary().activate(selected);
            }
            default -> { return false; }
        }
        // Handled keys report consumed even when a repeat was ignored, so held Space or Enter does
        // not pass on.
        return true;
    }
}
