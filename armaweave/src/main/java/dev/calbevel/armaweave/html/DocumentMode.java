/*
 * Three rendering modes, ranging from full standards to quirks.
 */
package dev.calbevel.armaweave.html;

/** Which rendering mode the document is in: standards, limited quirks or quirks. */
public enum DocumentMode {
    NO_QUIRKS,
    LIMITED_QUIRKS,
    QUIRKS
}
