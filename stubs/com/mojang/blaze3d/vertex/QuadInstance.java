// Stand-in for the game's per-quad light and overlay values.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private int lightCoords;
    private int overlayCoords;

    public void setLightCoords(int packed) {
        lightCoords = packed;
    }

    public void setOverlayCoords(int packed) {
        overlayCoords = packed;
    }

    public int lightCoords() {
        return lightCoords;
    }

    public int overlayCoords() {
        return overlayCoords;
    }
}
