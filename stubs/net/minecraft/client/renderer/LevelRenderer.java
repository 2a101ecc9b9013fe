// Stand-in for the game's level renderer (the stand-in client renders no level).
package net.minecraft.client.renderer;

public class LevelRenderer {
}
