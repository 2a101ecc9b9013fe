// Stand-in for the game's draw-submission collector: submissions of later orders draw after earlier ones.
package net.minecraft.client.renderer;

public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    OrderedSubmitNodeCollector order(int order);
}
