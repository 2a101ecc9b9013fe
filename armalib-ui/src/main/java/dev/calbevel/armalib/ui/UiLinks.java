/*
 * Opens links in the system browser, either directly through Blaze3D or after Minecraft's
 * confirmation screen, which is placed over whatever UiScreens reports as the current screen.
 */
package dev.calbevel.armalib.ui;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;

import net.minecraft.client.gui.screens.ConfirmLinkScreen;

/**
 * Opens links in the system browser, either directly or after a confirmation screen.
 */
public final class UiLinks {

    private UiLinks() {
    }

    /**
     * Opens an address in the system browser, without a prompt.
     */
    public static void open(URI uri) {
        Blaze3D.openUri(uri);
    }

    /**
     * Asks first, then opens.
     */
    public static void confirm(URI uri) {
        ConfirmLinkScreen.confirmLinkNow(UiScreens.current(), uri);
    }

}
