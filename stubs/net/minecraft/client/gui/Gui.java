// Stand-in for the game's GUI: the current screen, the HUD and the toasts.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud;
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public Screen screen() {
        return minecraft.screen;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    /** The in-game overlay, hidden when the options say so. */
    public static final class Hud {
        private final Minecraft minecraft;

        Hud(Minecraft minecraft) {
            this.minecraft = minecraft;
        }

        public boolean isHidden() {
            return minecraft.options.hideGui;
        }
    }
}
