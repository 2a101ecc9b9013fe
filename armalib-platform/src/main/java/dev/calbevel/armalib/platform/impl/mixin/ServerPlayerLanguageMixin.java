/*
 * Adds a volatile language-tag field to ServerPlayer and exposes it through PlayerLanguage.
 */
package dev.calbevel.armalib.platform.impl.mixin;

import dev.calbevel.armalib.platform.impl.PlayerLanguage;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Attaches the language accessor to {@link ServerPlayer}.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerLanguageMixin implements PlayerLanguage {

    /** The player's language tag, or null. */
    @Unique
    private volatile String armalib$language;

    @Override
    public String armalib$language() {
        // Returns whatever was last written, with null when unset. Being volatile, a read on
        // another thread sees the latest write.
        return armalib$language;
    }

    /** Keeps the language from the options the player's client reports. */
    @Inject(method = "updateOptions", at = @At("HEAD"))
    private void armalib$keepLanguage(ClientInformation information, CallbackInfo callback) {
        armalib$language = information.language();
    }
}
