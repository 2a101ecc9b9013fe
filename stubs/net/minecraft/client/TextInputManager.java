// Stand-in for the game's text input switch (IME and on-screen keyboards); with no window there is nothing to switch.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class TextInputManager {
    public void startTextInput(Screen screen) {
    }

    public void stopTextInput(Screen screen) {
    }
}
