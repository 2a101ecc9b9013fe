// Stand-in for the game's GUI: the current screen, the HUD and the toasts.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud;
    private final ToastManager toastManager = new ToastManager();
    Screen screen;

    public Gui(Minecraft minecraft) {
        this.hud = new Hud(minecraft);
    }

    public Screen screen() {
        return screen;
    }

    /** Makes {@code next} the current screen; the client calls the screens' removed and init. */
    public void setScreen(Screen next) {
        screen = next;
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
