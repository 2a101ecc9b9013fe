package com.callaza.soundstage.api;

/** What an {@link Entry} row is. */
public enum Kind {
    /** A container the user can descend into. */
    FOLDER,
    /** An item that plays. */
    PLAYABLE
}
