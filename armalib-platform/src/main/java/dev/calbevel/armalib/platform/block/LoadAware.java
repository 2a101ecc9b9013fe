/*
 * A block entity that wants to hear once it has loaded into a level, after the level has placed
 * it, so it can start what needs its neighbours.
 */
package dev.calbevel.armalib.platform.block;

/**
 * Told once after loading.
 */
public interface LoadAware {

    /** Called once the block entity has loaded into its level. */
    void onLoad();
}
