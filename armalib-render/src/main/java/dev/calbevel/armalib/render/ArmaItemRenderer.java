/*
 * Adapts the special-model-renderer contract to subclasses that see a baked ItemView. A model's
 * codec fields (held, level, icon) decode into an Unbaked holding a view. Baking asks the
 * registered factory for a renderer and stores that view on it. Each frame, extractArgument and
 * submit then hand that same view to extract and render. register ties a factory to an id by
 * registering a fresh Kind's codec, so decoding, encoding and baking all go through that one Kind.
 */
package dev.calbevel.armalib.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.calbevel.armalib.platform.client.ClientRegistration;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A {@link SpecialModelRenderer} for item models: {@link #extract} produces the argument from the
 * stack, {@link #render} runs at submit.
 *
 * <p>{@link ItemView} is baked from the model's codec fields.
 */
public abstract class ArmaItemRenderer<K> implements SpecialModelRenderer<K> {
    /**
     * Stays all-false until Kind.bake overwrites it; a renderer created outside bake keeps this
     * default.
     */
    private ItemView view = new ItemView(false, false, false);

    /**
     * Extracts the argument from the stack.
     * @param stack the item
     * @param view the baked view
     * @return the argument handed to {@link #render}
     */
    protected abstract K extract(ItemStack stack, ItemView view);

    /**
     * Submits rendering commands.
     * @param argument the extracted argument
     * @param view the baked view
     * @param pose the pose stack
     * @param target wraps the submit collector
     * @param light the packed light coordinate
     * @param overlay the packed overlay coordinate
     */
    protected abstract void render(K argument, ItemView view, PoseStack pose, DrawTarget target, int light, int overlay);

    @Override
    public K extractArgument(ItemStack stack) {
        // The view is fixed at bake, so every stack this renderer extracts sees the same flags.
        return this.extract(stack, this.view);
    }

    @Override
    public void submit(K argument, PoseStack pose, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outlineColor) {
        // A null argument skips drawing entirely, so render never receives null. Foil and outline
        // color are not passed on, and each call wraps the collector in a fresh DrawTarget.
        if (argument != null)
            this.render(argument, this.view, pose, new DrawTarget(collector), light, overlay);
    }

    @Override
    public void getExtents(Consumer<Vector3fc> output) {
        this.extents(output);
    }

    /**
     * Streams model-space corners of the rendered volume; the default emits the unit cube.
     * @param output receives each corner
     */
    protected void extents(Consumer<Vector3fc> output) {
        // Bits 0, 1 and 2 of i pick x, y and z, so i = 5 (binary 101) yields (1, 0, 1). The eight
        // values cover every corner from (0,0,0) to (1,1,1).
        for (int i = 0; i < 8; i++) output.accept(new Vector3f(i & 1, (i >> 1) & 1, (i >> 2) & 1));
    }

    /**
     * The shared codec kind: the factory builds the baked renderer, the codec reads the baked
     * view.
     */
    private static final class Kind<K> {
        private final Supplier<? extends ArmaItemRenderer<K>> factory;
        private final MapCodec<Unbaked<K>> codec;

        private Kind(Supplier<? extends ArmaItemRenderer<K>> factory) {
            this.factory = factory;
            // Each field is optional and defaults to false, so a model with only held set to true
            // decodes to ItemView(true, false, false). The Unbaked keeps this Kind, so type()
            // returns this same codec for encoding.
            this.codec = RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Codec.BOOL.optionalFieldOf("held", false).forGetter(unbaked -> unbaked.view().held()),
                    Codec.BOOL.optionalFieldOf("level", false).forGetter(unbaked -> unbaked.view().level()),
                    Codec.BOOL.optionalFieldOf("icon", false).forGetter(unbaked -> unbaked.view().icon())
            ).apply(instance, (held, level, icon) -> new Unbaked<>(this, new ItemView(held, level, icon))));
        }

        private ArmaItemRenderer<K> bake(ItemView view) {
            // The factory runs once per bake; if it hands back a shared instance, each bake
            // overwrites that instance's view.
            ArmaItemRenderer<K> renderer = this.factory.get();
            renderer.view = view;
            return renderer;
        }
    }

    private record Unbaked<K>(Kind<K> kind, ItemView view) implements SpecialModelRenderer.Unbaked<K> {
        @Override
        public SpecialModelRenderer<K> bake(SpecialModelRenderer.BakingContext bakingContext) {
            // The baking context is not consulted; only the decoded view reaches the renderer.
            return this.kind.bake(this.view);
        }

        @Override
        public MapCodec<? extends SpecialModelRenderer.Unbaked<K>> type() {
            return this.kind.codec;
        }
    }

    /**
     * Registers a renderer as a special model renderer kind, so a model references it by id.
     *
     * @param id this kind's id
     * @param factory supplies the baked renderer at bake
     * @param items the items for this kind; not used in registration
     * @param <K> this kind's extracted argument
     */
    @SafeVarargs
    public static <K> void register(Identifier id, Supplier<? extends ArmaItemRenderer<K>> factory, Supplier<? extends ItemLike>... items) {
        ClientRegistration.specialModelRenderer(id, new Kind<>(factory).codec);
    }
}
