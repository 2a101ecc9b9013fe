// Stand-in for the game's model table: no block models are baked, so every block state's model is empty. An item's
// model is its definition on the class path (assets/NAMESPACE/items/PATH.json): a special model, or a select on the
// display context among special models, each decoded through the codec registered for its type and baked once.
package net.minecraft.client.resources.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.SpecialModelRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final BlockStateModelSet blockStateModels = state -> (random, parts) -> {};
    private final Map<Identifier, JsonObject> itemModels = new HashMap<>();
    private final Map<JsonObject, SpecialModelRenderer<Object>> bakedSpecials = new IdentityHashMap<>();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModels;
    }

    /** The baked special renderer the item's model names for the context, or null where it names none. */
    public SpecialModelRenderer<Object> getItemModel(Identifier item, ItemDisplayContext context) {
        JsonObject model = select(itemModels.computeIfAbsent(item, ModelManager::readItemModel).get("model"), context);
        if (model == null || !model.get("type").getAsString().equals("minecraft:special")) return null;
        return bakedSpecials.computeIfAbsent(model.getAsJsonObject("model"), ModelManager::bake);
    }

    private static JsonObject readItemModel(Identifier item) {
        Identifier file = Identifier.fromNamespaceAndPath(item.getNamespace(), "items/" + item.getPath() + ".json");
        Resource resource = Minecraft.getInstance().getResourceManager().getResource(file).orElse(null);
        if (resource == null) return new JsonObject();
        try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The model a select picks for the context (its property is the display context), or the model itself. */
    private static JsonObject select(JsonElement element, ItemDisplayContext context) {
        if (element == null) return null;
        JsonObject model = element.getAsJsonObject();
        if (!model.get("type").getAsString().equals("minecraft:select")) return model;
        JsonPrimitive name = new JsonPrimitive(context.getSerializedName());
        for (JsonElement entry : model.getAsJsonArray("cases")) {
            JsonElement when = entry.getAsJsonObject().get("when");
            if (when.isJsonArray() ? when.getAsJsonArray().contains(name) : when.equals(name)) {
                return select(entry.getAsJsonObject().get("model"), context);
            }
        }
        return select(model.get("fallback"), context);
    }

    @SuppressWarnings("unchecked")
    private static SpecialModelRenderer<Object> bake(JsonObject special) {
        return (SpecialModelRenderer<Object>) SpecialModelRendererRegistry.get(Identifier.parse(special.get("type").getAsString()))
                .codec().parse(JsonOps.INSTANCE, special).getOrThrow().bake(new SpecialModelRenderer.BakingContext());
    }

    /** The model of each block state. */
    @FunctionalInterface
    public interface BlockStateModelSet {
        BlockStateModel get(BlockState state);
    }
}
