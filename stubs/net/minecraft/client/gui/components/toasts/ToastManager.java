// Stand-in for the game's toast list: toasts are updated each client tick and dropped once they want to hide.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {
    private final Map<Toast, Long> shownSince = new LinkedHashMap<>();
    private final double displayTimeMultiplier = 1.0;

    public void addToast(Toast toast) {
        shownSince.put(toast, System.currentTimeMillis());
    }

    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast toast : shownSince.keySet()) {
            if (type.isInstance(toast) && token.equals(toast.getToken())) return type.cast(toast);
        }
        return null;
    }

    public double getNotificationDisplayTimeMultiplier() {
        return displayTimeMultiplier;
    }

    /** Updates every toast with the time it has been shown and drops those that want to hide. */
    public void update() {
        long now = System.currentTimeMillis();
        for (Toast toast : new ArrayList<>(shownSince.keySet())) {
            toast.update(this, now - shownSince.get(toast));
            if (toast.getWantedVisibility() == Toast.Visibility.HIDE) shownSince.remove(toast);
        }
    }

    /** Lets each toast draw itself. */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        long now = System.currentTimeMillis();
        for (Map.Entry<Toast, Long> toast : new ArrayList<>(shownSince.entrySet())) {
            toast.getKey().extractRenderState(graphics, font, now - toast.getValue());
        }
    }

}
