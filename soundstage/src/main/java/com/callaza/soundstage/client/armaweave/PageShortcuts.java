/*
 * Sends keys the open page left unused to ReceiverKeys.press and filters the text events that
 * follow them. A space answered as a shortcut sets dropSpace in unused, and the next text event
 * clears it in take, so this relies on a key press arriving before its text.
 */
package com.callaza.soundstage.client.armaweave;

import dev.calbevel.armalib.ui.surface.PageKeys;
import dev.calbevel.armaweave.input.InputEvent;

/**
 * The receiver's keyboard shortcuts while a page is open, answered through {@link ReceiverKeys#press}.
 */
public final class PageShortcuts implements PageKeys {

    private final ReceiverModel model;
    /**
     * Set when a space key press was answered as a shortcut, so the text event that follows it is
     * dropped instead of reaching the page.
     */
    private boolean dropSpace;

    public PageShortcuts(ReceiverModel model) {
        this.model = model;
    }

    /**
     * Text input seen before the page; returns true when it is consumed here.
     */
    public boolean take(InputEvent event) {
        if (event instanceof InputEvent.Text text) {
            // "/" is answered from its text event rather than its key press.
            boolean drop = dropSpace && " ".equals(text.text());
            // Any text event clears the flag, so only the one directly after the press is dropped.
            dropSpace = false;
            return drop || ("/".equals(text.text()) && ReceiverKeys.press(model, "/", false, false));
        }
        return false;
    }

    /**
     * A key press the page did not use.
     */
    public void unused(InputEvent.Key key) {
        // Releases are ignored; repeats still pass with their repeat flag.
        if (!key.down()) {
            return;
        }
        // "/" is handled in take.
        if ("/".equals(key.key())) {
            return;
        }
        boolean modified = (key.modifiers() & ~1) != 0; // any modifier bit other than bit 0 counts
        dropSpace = ReceiverKeys.press(model, key.key(), modified, key.repeat()) && " ".equals(key.key());
    }
}
