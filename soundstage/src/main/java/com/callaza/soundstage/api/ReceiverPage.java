package com.callaza.soundstage.api;

/**
 * Puts a page up on a receiver's screen.
 */
public interface ReceiverPage {
    /**
     * Puts one page up.
     *
     * @param title        a short heading for the page
     * @param subtitle     a second line beneath it
     * @param picture      what the page shows
     * @param onDisconnect runs when the page comes down
     * @return the page put up
     */
    Shown present(String title, String subtitle, Object picture, Runnable onDisconnect);

    /**
     * What is put up on a screen.
     */
    interface Shown {
        /** Redraws the page. */
        void refresh();

        /** Takes the page down. */
        void leave();
    }
}
