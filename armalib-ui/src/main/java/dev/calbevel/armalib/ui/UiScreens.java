/*
 * The screen the client shows, read and replaced on the client thread.
 */
package dev.calbevel.armalib.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * The client's current screen.
 */
public final class UiScreens {

    private UiScreens() {
    }

    /** The screen shown now, or null while the game itself shows. */
    public static Screen current() {
        return Minecraft.getInstance().gui.screen();
    }

    /** Shows {@code screen}; null closes the current one. */
    public static void show(Screen screen) {
        Minecraft.getInstance().setScreen(screen);
    }
}
