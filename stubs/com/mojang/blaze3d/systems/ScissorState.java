// Stand-in for the game's scissor state: with no window to clip, it stays off.
package com.mojang.blaze3d.systems;

public class ScissorState {
    public boolean enabled() {
        return false;
    }

    public int x() {
        return 0;
    }

    public int y() {
        return 0;
    }

    public int width() {
        return 0;
    }

    public int height() {
        return 0;
    }
}
