// Stand-in for the game's particle description.
package net.minecraft.core.particles;

public interface ParticleOptions {}
