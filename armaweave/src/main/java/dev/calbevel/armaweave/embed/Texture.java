/*
 * A texture the embedder already holds, handed to a page as a resource: its handle, which the
 * RasterBackend draws with, and its size in pixels. The engine's own pooled textures are the same
 * thing, so TexturePool.Texture implements this type and of() makes one.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.host.TexturePool;

/** A host texture: a backend handle and its pixel size. */
public interface Texture {

    /** What the backend draws with. */
    Object handle();

    int width();

    int height();

    /** A texture whose handle is the given object, e.g. the URL the host keeps it under. */
    static Texture of(final Object handle, final int width, final int height) {
        return new TexturePool.Texture(handle, width, height);
    }
}
