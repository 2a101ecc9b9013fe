/*
 * Reads a RenderType's setup state and calls its create factory with a name and a RenderSetup.
 * Mixin replaces the create stub body.
 */
package dev.calbevel.armalib.render.impl.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderType.class)
public interface RenderTypeAccessor {
    @Accessor("state")
    RenderSetup armalib$state();

    @Invoker("create")
    static RenderType armalib$create(String name, RenderSetup setup) { throw new AssertionError(); }
}
