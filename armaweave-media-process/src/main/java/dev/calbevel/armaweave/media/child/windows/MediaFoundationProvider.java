/*
 * Passes id "mf" and false to WindowsProvider and adds nothing else.
 */
package dev.calbevel.armaweave.media.child.windows;

/**
 * The Media Foundation provider without DXVA.
 */
public final class MediaFoundationProvider extends WindowsProvider {

    public MediaFoundationProvider() { super("mf", false); }
}
