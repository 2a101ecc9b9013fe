/*
 * Gives renderers wrapped emitters whose quads land on one chosen block-atlas sprite. Each public
 * wrapper returns a lambda that, when the sink runs it, fetches its sprite through a lazy getter.
 * It then builds a MappedUv around the real vertex consumer from the sprite's origin and size and
 * passes that to the wrapped emitter, so shape code can write UVs in 0..1 without knowing atlas
 * coordinates. The five sprite fields are shared static state: a getter fills its field on first
 * use and forget() nulls them all, so a changed atlas is picked up only after forget() runs.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/**
 * UV mapping onto a small set of block-atlas sprites.
 *
 * <p>Each wrapper hands its emitter a {@link MappedUv} consumer that rescales
 * unit-square UVs into the sprite's rectangle in the atlas. Sprites are looked
 * up lazily and cached until {@link #forget()} is called.
 */
final class AtlasSprites {
    /**
     * Holds only static members; no instances are made.
     */
    private AtlasSprites() {
    }

    /** Cutout, no-cull layer sampling the block atlas. */
    static final RenderType CUTOUT = SoundstageRenderTypes.cutoutNoCull(TextureAtlas.LOCATION_BLOCKS);

    /**
     * These ids are resolved only inside the getters, so loading the class does not look anything
     * up in the atlas.
     */
    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("soundstage", "block/white");
    private static final Identifier CONE = Identifier.fromNamespaceAndPath("soundstage", "block/subwoofer_cone");
    private static final Identifier MID_CONE = Identifier.fromNamespaceAndPath("soundstage", "block/midwoofer_cone");
    private static final Identifier STUDIO_CONE = Identifier.fromNamespaceAndPath("soundstage", "block/studio_cone");
    private static final Identifier PERFORATED = Identifier.fromNamespaceAndPath("soundstage", "block/line_array_grille");

    /**
     * Null until the matching getter first runs, and again after forget(). Reads and writes are
     * unsynchronised, so each getter copies its field into a local and returns that local rather
     * than re-reading a field forget() may have nulled in between.
     */
    private static TextureAtlasSprite white;
    private static TextureAtlasSprite cone;
    private static TextureAtlasSprite midCone;
    private static TextureAtlasSprite studioCone;
    private static TextureAtlasSprite perforated;

    /** Looks up a sprite in the block atlas. */
    static TextureAtlasSprite sprite(Identifier id) {
        return Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(Identifier.withDefaultNamespace("blocks"))
                .getSprite(id);
    }

    /** Drops the cached sprites; they are looked up again on next use. */
    static void forget() {
        // Chained assignment nulls all five caches in one statement, so the next emit through any
        // wrapper looks its sprite up again.
        white = cone = midCone = studioCone = perforated = null;
    }

    private static TextureAtlasSprite white() {
        TextureAtlasSprite s = white;
        if (s == null) white = s = sprite(WHITE);
        return s;
    }

    private static TextureAtlasSprite cone() {
        TextureAtlasSprite s = cone;
        if (s == null) cone = s = sprite(CONE);
        return s;
    }

    private static TextureAtlasSprite midCone() {
        TextureAtlasSprite s = midCone;
        if (s == null) midCone = s = sprite(MID_CONE);
        return s;
    }

    /** Wraps {@code g} so all its quads sample the centre of the white sprite. */
    static GeometrySink.Emitter white(GeometrySink.Emitter g) {
        // The sprite is fetched each time the emitter runs, not when the wrapper is built, so a
        // wrapper created early or kept across forget() still maps onto the current sprite.
        return (pose, c) -> {
            TextureAtlasSprite s = white();
            // du and dv are zero, so every vertex gets the same UV, the sprite's centre, whatever
            // the shape writes. For a sprite spanning U 0.25..0.3125, every vertex gets u =
            // 0.28125.
            g.accept(pose,
                    new MappedUv(c, (s.getU0() + s.getU1()) / 2f, (s.getV0() + s.getV1()) / 2f, 0f, 0f));
        };
    }

    /** Wraps {@code g} so its unit-square UVs map onto the full subwoofer-cone sprite. */
    static GeometrySink.Emitter cone(GeometrySink.Emitter g) {
        return (pose, c) -> {
            // The origin is (U0, V0) and the scale is the sprite's width and height in atlas
            // units, so input (0,0) maps to one corner and (1,1) to the opposite one. With U0 =
            // 0.5 and U1 = 0.5625, an input u of 0.5 becomes 0.5 + 0.5 * 0.0625 = 0.53125.
            TextureAtlasSprite s = cone();
            g.accept(pose,
                    new MappedUv(c, s.getU0(), s.getV0(), s.getU1() - s.getU0(), s.getV1() - s.getV0()));
        };
    }

    /** Wraps {@code g} so its unit-square UVs map onto the full midwoofer-cone sprite. */
    static GeometrySink.Emitter midCone(GeometrySink.Emitter g) {
        return (pose, c) -> {
            TextureAtlasSprite s = midCone();
            g.accept(pose,
                    new MappedUv(c, s.getU0(), s.getV0(), s.getU1() - s.getU0(), s.getV1() - s.getV0()));
        };
    }

    private static TextureAtlasSprite perforated() {
        TextureAtlasSprite s = perforated;
        if (s == null) perforated = s = sprite(PERFORATED);
        return s;
    }

    /** Wraps {@code g} so its unit-square UVs map onto the full perforated grille sprite. */
    static GeometrySink.Emitter perforated(GeometrySink.Emitter g) {
        return (pose, c) -> {
            TextureAtlasSprite s = perforated();
            g.accept(pose,
                    new MappedUv(c, s.getU0(), s.getV0(), s.getU1() - s.getU0(), s.getV1() - s.getV0()));
        };
    }

    private static TextureAtlasSprite studioCone() {
        TextureAtlasSprite s = studioCone;
        if (s == null) studioCone = s = sprite(STUDIO_CONE);
        return s;
    }

    /** Wraps {@code g} so its unit-square UVs map onto the full studio-cone sprite. */
    static GeometrySink.Emitter studioCone(GeometrySink.Emitter g) {
        return (pose, c) -> {
            TextureAtlasSprite s = studioCone();
            g.accept(pose,
                    new MappedUv(c, s.getU0(), s.getV0(), s.getU1() - s.getU0(), s.getV1() - s.getV0()));
        };
    }

    /**
     * A {@link VertexConsumer} that rescales each vertex's UV from the unit square
     * into a sprite rectangle and forwards everything else to {@code delegate}
     * unchanged.
     */
    private record MappedUv(VertexConsumer delegate, float u0, float v0, float du, float dv)
            implements VertexConsumer {
        /**
         * Unpacks ARGB and goes through this record's four-argument setColor, which forwards the
         * parts unchanged. The unsigned shift keeps alpha positive: 0x80FF0000 gives r 255, g 0, b
         * 0, a 128.
         */
        @Override public VertexConsumer setColor(int argb) {
            return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24);
        }

        /**
         * Every forwarder returns this rather than the delegate's result, so chained builder calls
         * stay on the wrapper and later setUv calls are still remapped.
         */
        @Override public VertexConsumer setLineWidth(float width) {
            delegate.setLineWidth(width);
            return this;
        }

        @Override public VertexConsumer setUv3(float u, float v) {
            delegate.setUv3(u, v);
            return this;
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            delegate.setColor(r, g, b, a);
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) {
            // Only texture UVs are rescaled; setUv1 and setUv2 pass their integer coordinates
            // through untouched.
            delegate.setUv(u0 + u * du, v0 + v * dv);
            return this;
        }

        @Override public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override public VertexConsumer setNormal(float nx, float ny, float nz) {
            delegate.setNormal(nx, ny, nz);
            return this;
        }

        @Override public void addVertex(float x, float y, float z, int color, float u, float v,
                                        int overlayUV, int lightUV, float nx, float ny, float nz) {
            // The one-call vertex path applies the same remap, so geometry written through either
            // path lands on the sprite.
            delegate.addVertex(x, y, z, color, u0 + u * du, v0 + v * dv, overlayUV, lightUV, nx, ny, nz);
        }
    }
}
