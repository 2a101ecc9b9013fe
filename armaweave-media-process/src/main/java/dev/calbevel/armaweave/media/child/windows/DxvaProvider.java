/*
 * Passes id "dxva" and true to WindowsProvider and adds nothing else.
 */
package dev.calbevel.armaweave.media.child.windows;

/**
 * The hardware-accelerated (DXVA) Media Foundation provider.
 */
public final class DxvaProvider extends WindowsProvider {
    public DxvaProvider() { super("dxva", true); }
}
