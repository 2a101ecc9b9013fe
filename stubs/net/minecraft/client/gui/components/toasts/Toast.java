// Stand-in for the game's toast.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    Object NO_TOKEN = new Object();

    default Object getToken() {
        return NO_TOKEN;
    }

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    Visibility getWantedVisibility();

    void update(ToastManager manager, long timeSinceLastVisible);

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long timeSinceLastVisible);

    enum Visibility {
        SHOW,
        HIDE
    }
}
