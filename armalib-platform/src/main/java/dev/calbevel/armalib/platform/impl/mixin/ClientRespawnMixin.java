/*
 * Reports the local player's replacement on respawn: the player before the game handles the
 * respawn is kept at its start, and the pair goes to ClientPlayerEvents.fireRespawn at its end.
 */
package dev.calbevel.armalib.platform.impl.mixin;

import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The respawn hook of the client's packet listener.
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientRespawnMixin {

    /** The local player before the respawn; the last head wins, as the game re-runs it on its own thread. */
    @Unique
    private LocalPlayer armalib$before;

    @Inject(method = "handleRespawn", at = @At("HEAD"))
    private void armalib$keepPlayer(CallbackInfo ci) {
        armalib$before = Minecraft.getInstance().player;
    }

    @Inject(method = "handleRespawn", at = @At("TAIL"))
    private void armalib$reportRespawn(CallbackInfo ci) {
        LocalPlayer before = armalib$before;
        armalib$before = null;
        ClientPlayerEvents.fireRespawn(before, Minecraft.getInstance().player);
    }
}
