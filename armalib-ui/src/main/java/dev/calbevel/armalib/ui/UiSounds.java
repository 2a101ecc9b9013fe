/*
 * The game's interface sounds, played on the client.
 */
package dev.calbevel.armalib.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/**
 * Interface sounds.
 */
public final class UiSounds {

    private UiSounds() {
    }

    /** The click of a pressed button. */
    public static void click() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
}
