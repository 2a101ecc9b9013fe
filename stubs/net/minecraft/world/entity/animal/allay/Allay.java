// Stand-in for the game's allay, a mob that dances to a playing record nearby: on its tick it stops when the block
// at the record's position is no jukebox or lies beyond the jukebox event's reach.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;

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

    public boolean isDancing() {
        return dancing;
    }

    @Override
    public void tick() {
        super.tick();
        if (jukebox != null && (!jukebox.closerToCenterThan(position(), GameEvent.JUKEBOX_PLAY.notificationRadius())
                || !level.getBlockState(jukebox).is(Blocks.JUKEBOX))) {
            jukebox = null;
            dancing = false;
        }
    }
}
