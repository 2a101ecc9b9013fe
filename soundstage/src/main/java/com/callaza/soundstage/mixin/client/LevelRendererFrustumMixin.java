package com.callaza.soundstage.mixin.client;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;

/// Targets LevelRenderer without adding anything to it.
@Mixin(LevelRenderer.class)
public abstract class LevelRendererFrustumMixin {}
