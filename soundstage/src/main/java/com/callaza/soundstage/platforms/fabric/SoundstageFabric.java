/*
 * The Fabric common entry point. It installs the config spec, runs the shared initialization, then
 * gives BlockBreaks a callback that fires Fabric's BEFORE block-break event.
 */
package com.callaza.soundstage.platforms.fabric;

import com.callaza.soundstage.SoundstageInit;
import com.callaza.soundstage.block.BlockBreaks;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.config.SoundstageConfigSpec;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;

public final class SoundstageFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // The config is installed before anything registers.
        SoundstageConfig.install(new SoundstageConfigSpec());

        SoundstageInit.entrypoint();

        // Passes the level and player to the event invoker in Fabric's parameter order. The
        // invoker's boolean answer is the lambda's result.
        BlockBreaks.loader((player, level, pos, state, entity) ->
            PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, entity));
    }
}
