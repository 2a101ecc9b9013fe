package com.callaza.soundstage.api;

/**
 * Something an add-on shares on receivers, opened onto a {@link ReceiverPage}.
 */
public interface ReceiverShare {
    /** @return the name shown for it */
    String title();

    /**
     * @return whether it can be opened now
     */
    boolean available();

    /**
     * @return whether it is already shared to the receiver at those coordinates
     */
    boolean sharingTo(int x, int y, int z);

    /**
     * Opens it for the receiver at those coordinates, shown through the page.
     */
    void open(int x, int y, int z, ReceiverPage page);
}
