/*
 * Takes a client's payload on the network thread, before the game passes it on, when its receiver
 * was declared to run there; the game then does not handle it again.
 */
package dev.calbevel.armalib.platform.impl.fabric.mixin;

import dev.calbevel.armalib.platform.impl.fabric.NetworkThreadPayloads;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Network-thread receivers on the server.
 */
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ServerPayloadThreadMixin {

    @Inject(method = "handleCustomPayload", at = @At("HEAD"), cancellable = true)
    private void armalib$onNetworkThread(ServerboundCustomPayloadPacket packet, CallbackInfo ci) {
        if ((Object) this instanceof ServerGamePacketListenerImpl game
                && NetworkThreadPayloads.toServer(packet.payload(), game.player)) {
            ci.cancel();
        }
    }
}
