/*
 * Lists the reasons a card can lack a picture, each carrying the translation key for its message.
 * ofOrdinal turns an ordinal back into the reason, so the order of the constants fixes what each
 * number means.
 */
package com.callaza.soundstage.core.video;

/** Why a card has no picture, each reason with its translation key. */
public enum NoPictureReason {
    /**
     * Its empty key means no message is shown.
     */
    NONE(""),
    BUSY("gui.soundstage.card.reason.busy"),
    CONVERTING("gui.soundstage.card.reason.converting"),
    UNREAD("gui.soundstage.card.reason.unread"),
    TOO_LARGE("gui.soundstage.card.reason.too_large"),
    LIMIT("gui.soundstage.card.reason.limit"),
    BANDWIDTH("gui.soundstage.card.reason.bandwidth"),
    NO_ENCODER("gui.soundstage.card.reason.no_encoder"),
    COPY_FAILED("gui.soundstage.card.reason.copy_failed");

    private final String key;

    NoPictureReason(String key) {
        this.key = key;
    }

    /** Empty for {@link #NONE}: nothing is to be said when there is a picture. */
    public String key() {
        return key;
    }

    /**
     * The inverse of ordinal(): 3 gives UNREAD; anything outside zero to eight throws rather than
     * returning null.
     */
    public static NoPictureReason ofOrdinal(int ordinal) {
        NoPictureReason[] all = values();
        if (ordinal < 0 || ordinal >= all.length)
            throw new IllegalArgumentException("no such reason for a missing picture: " + ordinal);
        return all[ordinal];
    }
}
