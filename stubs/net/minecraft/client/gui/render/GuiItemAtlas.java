// Stand-in for the game's GUI item atlas.
package net.minecraft.client.gui.render;

public class GuiItemAtlas {
}
