/*
 * The colours of a toast panel, as ARGB.
 */
package dev.calbevel.armalib.core.ui;

/**
 * A toast's colours: border, panel, accent, text and muted text.
 */
public record Theme(int border, int panel, int accent, int text, int muted) {

    /** Dark panel, light text. */
    public static final Theme DEFAULT = new Theme(0xFF3A3A44, 0xF01C1C22, 0xFFFFD45A, 0xFFFFFFFF, 0xFFA8A8B0);
}
