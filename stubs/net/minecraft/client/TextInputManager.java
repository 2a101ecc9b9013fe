// Stand-in for the game's text input switch: records which screen wants typed text.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class TextInputManager {
    private Screen owner;

    public void startTextInput(Screen screen) {
        owner = screen;
    }

    public void stopTextInput(Screen screen) {
        if (owner == screen) owner = null;
    }
}
