// Stand-in for the game's parrot, which dances while a record plays nearby: it keeps the position it is told of and,
// on its tick, drops it when the block there is no jukebox or lies farther than it hears.
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class Parrot extends LivingEntity {
    private BlockPos jukebox;
    private boolean partyParrot;

    public Parrot(Level level) {
        super(level);
    }

    @Override
    public void setRecordPlayingNearby(BlockPos pos, boolean playing) {
        jukebox = pos;
        partyParrot = playing;
    }

    public boolean isPartyParrot() {
        return partyParrot;
    }

    @Override
    public void tick() {
        super.tick();
        if (jukebox == null || !jukebox.closerToCenterThan(position(), 3.46) || !level.getBlockState(jukebox).is(Blocks.JUKEBOX)) {
            jukebox = null;
            partyParrot = false;
        }
    }
}
