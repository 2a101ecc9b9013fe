/*
 * Takes the server's payload on the network thread, before the game passes it on, when its
 * receiver was declared to run there; the game then does not handle it again.
 */
package dev.calbevel.armalib.platform.impl.fabric.mixin;

import dev.calbevel.armalib.platform.impl.fabric.NetworkThreadPayloads;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Network-thread receivers on the client.
 */
@Mixin(ClientCommonPacketListenerImpl.class)
public abstract class ClientPayloadThreadMixin {

    @Inject(method = "handleCustomPayload", at = @At("HEAD"), cancellable = true)
    private void armalib$onNetworkThread(ClientboundCustomPayloadPacket packet, CallbackInfo ci) {
        if (NetworkThreadPayloads.toClient(packet.payload())) {
            ci.cancel();
        }
    }
}
