package dev.calbevel.armalib.ui.surface;

import dev.calbevel.armaweave.input.InputEvent;

/** Receives key input aimed at a page. */
@FunctionalInterface
public interface PageKeys {
    /** Deliver one key event; returns whether it was taken. */
    boolean take(InputEvent key);
}
