// Stand-in for the game's texture table: registered textures by id; an unknown id loads its PNG from the classpath, or a blank placeholder.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(Identifier id) {
        AbstractTexture found = textures.get(id);
        if (found == null) {
            found = new DynamicTexture(id::toString, load(id));
            textures.put(id, found);
        }
        return found;
    }

    private static NativeImage load(Identifier id) {
        String path = "/assets/" + id.getNamespace() + "/" + id.getPath();
        try (InputStream in = TextureManager.class.getResourceAsStream(path)) {
            if (in != null) return NativeImage.read(in);
        } catch (IOException e) {
            // an unreadable file gets the placeholder, as a missing one does
        }
        return new NativeImage(16, 16, true);
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }
}
