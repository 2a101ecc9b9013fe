// Stand-in for the game's feature render dispatcher.
package net.minecraft.client.renderer.feature;

public class FeatureRenderDispatcher {
    /** The features prepared for one frame. */
    public static class PreparedFrame {
    }
}
