// Stand-in for the game's allay, a mob that dances to a playing record nearby.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Allay extends LivingEntity {
    private BlockPos jukebox;
    private boolean dancing;

    public Allay(Level level) {
        super(level);
    }

    public void setJukeboxPlaying(BlockPos pos, boolean playing) {
        if (playing) {
            jukebox = pos;
            dancing = true;
        } else if (pos.equals(jukebox) || jukebox == null) {
            jukebox = null;
            dancing = false;
        }
    }

}
