/*
 * Builds and caches the render pipelines and render types for the mod's screens, models and video
 * passes. Fixed pipelines are static fields built in declaration order during class
 * initialization, so any field an initializer reads must sit above it. Scene pipelines and all
 * render types are built lazily and cached per shader name or texture. Some factories also fill
 * side maps: cutoutNoCull and entitySolid register retained-stage counterparts read back by
 * retained, and spider registers a plain cutout read back by undisplaced. The ready methods report
 * compilation, and blended, glow, skipsShadowPass and submitOrder classify types by pipeline
 * identity.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.callaza.soundstage.client.video.GpuCompose;

import dev.calbevel.armalib.render.Pipelines;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public final class SoundstageRenderTypes {
    /**
     * Never instantiated; the error also stops construction through reflection.
     */
    private SoundstageRenderTypes() {
        throw new AssertionError("state holder only");
    }

    /** Translucent glass, one render type per texture. */
    private static final Function<Identifier, RenderType> GLASS = Util.memoize(SoundstageRenderTypes::createGlass);

    /**
     * One RenderType per texture, built on the first request for it and returned again afterwards.
     */
    public static RenderType glass(Identifier texture) {
        return GLASS.apply(texture);
    }

    /**
     * Runs only when glass is first called, after class initialization, so GLASS_PIPELINE is set
     * even though it is declared below. The setup adds lightmap, overlay, crumbling, outline and
     * upload-time sorting, with the engine's entity OIT pipelines.
     */
    private static RenderType createGlass(Identifier texture) {
        return Pipelines.renderType("soundstage_glass", RenderSetup.builder(GLASS_PIPELINE)
                .withTexture("Sampler0", texture)
                .useLightmap()
                .useOverlay()
                .affectsCrumbling()
                .sortOnUpload()
                .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                .setOitPipelines(RenderPipelines.OIT_ENTITY)
                .createRenderSetup());
    }

    /**
     * Glass on the retained entity stage: alpha cutout, per-face lighting,
     * translucent blending, no culling and no depth test.
     */
    private static final RenderPipeline GLASS_PIPELINE = Pipelines.builder(Pipelines.retainedEntitySnippet())
            .location(Identifier.fromNamespaceAndPath("soundstage", "pipeline/glass"))
            .define("ALPHA_CUTOUT", 0.1f)
            .define("PER_FACE_LIGHTING")
            .samplers("Sampler1")
            .blend(BlendFunction.TRANSLUCENT)
            .cull(false)
            .depthTested(false)
            .build();

    /** The SPIR-V retained entity vertex stage. */
    private static final Identifier RETAINED_ENTITY_STAGE =
            Pipelines.spirv(Identifier.fromNamespaceAndPath("armalib_render", "core/retained_entity"));

    /**
     * additiveEyesPipeline reads RETAINED_ENTITY_STAGE from inside a method, which the compiler
     * allows before a declaration. The value is set only because that field is declared above this
     * line; moving it lower would pass null.
     */
    private static final RenderPipeline ADDITIVE_EYES_PIPELINE = additiveEyesPipeline("pipeline/additive_eyes");

    /** The emissive entity shader without overlay or cardinal lighting, blended additively and not depth tested. */
    private static RenderPipeline additiveEyesPipeline(String path) {
        // ADDITIVE_EYES_OIT builds the same shaders, defines and vertex format again through
        // RenderPipeline.builder and adds OIT_ADDITIVE, so the two match only while both lists
        // agree.
        return Pipelines.builder(Pipelines.matricesFogSnippet())
                .location(Identifier.fromNamespaceAndPath("soundstage", path))
                .vertexShader(RETAINED_ENTITY_STAGE)
                .fragmentShader("core/entity")
                .define("EMISSIVE")
                .define("NO_OVERLAY")
                .define("NO_CARDINAL_LIGHTING")
                .samplers("Sampler0")
                .blend(BlendFunction.ADDITIVE)
                .depthTested(false)
                .quads(DefaultVertexFormat.ENTITY)
                .build();
    }

    /** The order-independent transparency companion of the additive eyes pipeline. */
    private static final OitPipelineSet ADDITIVE_EYES_OIT = OitPipelineSet.builder(
            "soundstage_additive_eyes",
            RenderPipeline.builder(Pipelines.matricesFogSnippet())
                    .withVertexShader(RETAINED_ENTITY_STAGE)
                    .withFragmentShader("core/entity")
                    .withShaderDefine("EMISSIVE")
                    .withShaderDefine("NO_OVERLAY")
                    .withShaderDefine("NO_CARDINAL_LIGHTING")
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                    .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withShaderDefine("OIT_ADDITIVE"))
            .build();

    /** The eyes' draw, one render type per texture. */
    private static final Function<Identifier, RenderType> ADDITIVE_EYES = Util.memoize(texture -> Pipelines.renderType(
            "soundstage_eyes",
            RenderSetup.builder(ADDITIVE_EYES_PIPELINE)
                    .withTexture("Sampler0", texture)
                    .sortOnUpload()
                    .setOitPipelines(ADDITIVE_EYES_OIT)
                    .createRenderSetup()));

    /** A retained model cut out on alpha, with per-face lighting and no culling. */
    private static final RenderPipeline RETAINED_CUTOUT_PIPELINE = Pipelines.builder(Pipelines.retainedEntitySnippet())
            .location(Identifier.fromNamespaceAndPath("soundstage", "pipeline/retained_cutout"))
            .define("ALPHA_CUTOUT", 0.1f)
            .define("PER_FACE_LIGHTING")
            .samplers("Sampler1")
            .cull(false)
            .build();

    /** A solid retained model. */
    private static final RenderPipeline RETAINED_SOLID_PIPELINE = Pipelines.builder(Pipelines.retainedEntitySnippet())
            .location(Identifier.fromNamespaceAndPath("soundstage", "pipeline/retained_solid"))
            .samplers("Sampler1")
            .build();

    // Under a shader pack these pipelines draw like their vanilla counterparts.
    static {
        // This block must stay below the four pipeline fields, since reading them by simple name
        // before their declarations does not compile.
        IrisCompat.drawLike(RenderPipelines.ENTITY_TRANSLUCENT, GLASS_PIPELINE);
        IrisCompat.drawLike(RenderPipelines.ENTITY_TRANSLUCENT, ADDITIVE_EYES_PIPELINE);
        IrisCompat.drawLike(RenderPipelines.ENTITY_CUTOUT, RETAINED_CUTOUT_PIPELINE);
        IrisCompat.drawLike(RenderPipelines.ENTITY_SOLID, RETAINED_SOLID_PIPELINE);
    }

    /** The shader used for both stages of the video pipelines. */
    private static final Identifier VIDEO_SHADER = Identifier.fromNamespaceAndPath("soundstage", "core/video_face");

    /** The video face pipeline. */
    public static final RenderPipeline VIDEO_PIPELINE =
            videoPipeline("pipeline/video_edges", false)
                    .raw(SoundstageRenderTypes::videoDepth)
                    .build();

    /** The overlay over a screen: premultiplied translucent, without fog. */
    public static final RenderPipeline OVERLAY_PIPELINE =
            videoPipeline("pipeline/screen_overlay", true)
                    .define("NO_FOG")
                    .raw(SoundstageRenderTypes::overlayDepth)
                    .build();

    /** Depth states of the video and overlay pipelines; the overlay does not write depth. */
    private static void videoDepth(RenderPipeline.Builder raw) {
        // Depth writes are on, so the video face leaves depth behind that later geometry is tested
        // against with GREATER_THAN_OR_EQUAL.
        raw.withDepthStencilState(new DepthStencilState(
                CompareOp.GREATER_THAN_OR_EQUAL, true, 1.0f, 10.0f));
    }

    private static void overlayDepth(RenderPipeline.Builder raw) {
        // Same comparison as the video face but with writes off, so the overlay is depth tested
        // without changing the buffer.
        raw.withDepthStencilState(new DepthStencilState(
                CompareOp.GREATER_THAN_OR_EQUAL, false, 1.0f, 4.0f));
    }

    /**
     * Reads VIDEO_SHADER, which works only because that field is declared above VIDEO_PIPELINE and
     * OVERLAY_PIPELINE, whose initializers call this during class initialization.
     */
    private static Pipelines.Builder videoPipeline(String location, boolean blended) {
        // Both stages come from the same SPIR-V shader and draw quads in the block vertex format.
        Pipelines.Builder builder = Pipelines.builder(Pipelines.matricesFogSnippet())
                .location(Identifier.fromNamespaceAndPath("soundstage", location))
                .vertexShader(Pipelines.spirv(VIDEO_SHADER))
                .fragmentShader(Pipelines.spirv(VIDEO_SHADER))
                .samplers("Sampler0")
                .quads(DefaultVertexFormat.BLOCK);
        // Only the overlay asks for blending; the video face stays opaque and writes depth.
        return blended ? builder.blend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA) : builder;
    }

    /** Whether the video pipeline has compiled. */
    public static boolean videoEdgesReady() {
        // Reports only VIDEO_PIPELINE; the overlay pipeline is not checked here.
        return Pipelines.compiled(VIDEO_PIPELINE);
    }

    /**
     * One overlay type per texture, with no lightmap, overlay or sorting options.
     */
    private static final Function<Identifier, RenderType> OVERLAY = Util.memoize(texture ->
            Pipelines.renderType("soundstage_screen_overlay", RenderSetup.builder(OVERLAY_PIPELINE)
                    .withTexture("Sampler0", texture)
                    .createRenderSetup()));

    public static RenderType screenOverlay(Identifier texture) {
        return OVERLAY.apply(texture);
    }

    /** The video mip pass. */
    public static final RenderPipeline VIDEO_MIP_PIPELINE = cardPipeline("video_mip", "InSampler");

    /** The video picture pass. */
    public static final RenderPipeline VIDEO_PICTURE_PIPELINE = cardPipeline("video_picture", "Planes", "Params");

    /** The bloom card. */
    public static final RenderPipeline CARD_BLOOM_PIPELINE = cardPipeline("card_bloom", "Base", "Params");

    /** The compose card. */
    public static final RenderPipeline CARD_COMPOSE_PIPELINE = cardPipeline("card_compose", "Base", "Bloom", "Layers", "Params");

    /** Scene pipelines by shader name. */
    private static final Map<String, RenderPipeline> SCENE_PIPELINES = new ConcurrentHashMap<>();

    /** Builds on first use. */
    public static RenderPipeline scenePipeline(String shader) {
        // Builds each shader's pipeline once, even under concurrent first calls; if building
        // throws, nothing is stored and the next call tries again.
        return SCENE_PIPELINES.computeIfAbsent(shader, SoundstageRenderTypes::buildScenePipeline);
    }

    /** {@code shader} is {@code namespace:path}. */
    private static RenderPipeline buildScenePipeline(String shader) {
        // Splits at the first colon. soundstage:plasma gives namespace soundstage and fragment
        // plasma, location soundstage:pipeline/scene/soundstage/plasma, and a fragment stage from
        // soundstage:core/plasma. A name without a colon makes substring(0, -1) throw.
        int colon = shader.indexOf(':');
        String namespace = shader.substring(0, colon);
        String fragment = shader.substring(colon + 1);
        Identifier location = Identifier.fromNamespaceAndPath("soundstage",
                "pipeline/scene/" + namespace + "/" + fragment);
        return pipeline(location, namespace, fragment, GpuCompose.sceneSamplers());
    }

    public static boolean scenePipelineReady(String shader) {
        // Builds and caches the pipeline first if this shader has not been requested yet.
        return Pipelines.compiled(scenePipeline(shader));
    }

    private static RenderPipeline cardPipeline(String fragment, String... samplers) {
        // Example: cardPipeline("card_bloom", "Base", "Params") gives location
        // soundstage:pipeline/card_bloom, a fragment stage from soundstage:core/card_bloom, and
        // samplers Base and Params.
        return pipeline(Identifier.fromNamespaceAndPath("soundstage", "pipeline/" + fragment),
                "soundstage", fragment, samplers);
    }

    /**
     * A fullscreen pass over this module's shared vertex shader, without
     * depth.
     */
    private static RenderPipeline pipeline(Identifier location, String namespace,
                                           String fragment, String... samplers) {
        // Every fullscreen pass, cards and scenes alike, shares this vertex stage; only the
        // fragment stage follows the namespace.
        Identifier vertex = Pipelines.spirv(
                Identifier.fromNamespaceAndPath("soundstage", "core/video_mip"));
        Identifier pixels = Pipelines.spirv(
                Identifier.fromNamespaceAndPath(namespace, "core/" + fragment));
        // Unlike the builders above, this starts from no snippet, draws plain triangles and skips
        // depth entirely.
        Pipelines.Builder builder = Pipelines.builder()
                .location(location)
                .vertexShader(vertex)
                .fragmentShader(pixels)
                .samplers(samplers)
                .triangles()
                .noDepth();
        return builder.build();
    }

    /** Whether the card pipelines have compiled. */
    public static boolean cardReady() {
        // Covers the picture, bloom and compose passes only; the mip pass is reported separately
        // by videoMipReady.
        return Pipelines.compiled(CARD_BLOOM_PIPELINE)
                && Pipelines.compiled(CARD_COMPOSE_PIPELINE)
                && Pipelines.compiled(VIDEO_PICTURE_PIPELINE);
    }

    public static boolean videoMipReady() {
        return Pipelines.compiled(VIDEO_MIP_PIPELINE);
    }

    /** Captions use the engine's polygon-offset text render type. */
    private static final Function<Identifier, RenderType> CAPTION = Util.memoize(SoundstageRenderTypes::createCaption);

    public static RenderType caption(Identifier texture) {
        return CAPTION.apply(texture);
    }

    private static RenderType createCaption(Identifier texture) {
        // Wraps the engine's polygon-offset text type unchanged.
        return RenderTypes.textPolygonOffset(texture);
    }

    /** Video frames on the opaque beacon beam pipeline. */
    private static final Function<Identifier, RenderType> VIDEO = Util.memoize(SoundstageRenderTypes::createVideo);

    /** Video frames on {@link #VIDEO_PIPELINE}. */
    private static final Function<Identifier, RenderType> VIDEO_EDGES = Util.memoize(SoundstageRenderTypes::createVideoEdges);

    /**
     * Built during class initialization like the other pipeline fields; spiderShaderReady reports
     * when it has compiled.
     */
    public static final RenderPipeline SPIDER_PIPELINE = spiderPipeline("pipeline/spider", spiderVertexShader());

    private static final Function<Identifier, RenderType> SPIDER = Util.memoize(SoundstageRenderTypes::createSpider);

    /** Spider render types mapped to a plain cutout type of the same texture. */
    private static final Map<RenderType, RenderType> UNDISPLACED = new ConcurrentHashMap<>();

    /** Vanilla render types mapped to their retained-stage counterparts. */
    private static final Map<RenderType, RenderType> RETAINED = new ConcurrentHashMap<>();

    /**
     * Registers the retained-stage counterpart of a vanilla type and hands back the vanilla type
     * itself. The counterpart is created once per vanilla type, because later calls with an
     * existing key leave it untouched, and it is read back through retained.
     */
    private static RenderType retainable(RenderType type, String name, RenderPipeline pipeline, Identifier texture) {
        // The key t is unused; name, pipeline and texture come from the first call for this type.
        RETAINED.computeIfAbsent(type, t -> Pipelines.renderType(name, RenderSetup.builder(pipeline)
                .withTexture("Sampler0", texture)
                .useLightmap()
                .useOverlay()
                .affectsCrumbling()
                .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                .createRenderSetup()));
        return type;
    }

    public static boolean blended(RenderType type) {
        RenderPipeline pipeline = type.pipeline();
        // Identity comparison: only types built on these two pipeline objects count, not other
        // translucent types.
        return pipeline == ADDITIVE_EYES_PIPELINE || pipeline == GLASS_PIPELINE;
    }

    public static boolean glow(RenderType type) {
        return type.pipeline() == ADDITIVE_EYES_PIPELINE;
    }

    public static boolean skipsShadowPass(RenderType type) {
        // Blended types are the ones left out of the shadow pass.
        return blended(type);
    }

    /** Submission order of blended types; eyes and glass swap places under a shader pack. */
    public static int submitOrder(RenderType type) {
        // Without a shader pack, eyes come first (1) and glass second (2); with one, glass gets 1
        // and eyes 2. Every other type returns 0.
        RenderPipeline pipeline = type.pipeline();
        boolean pack = IrisCompat.isShaderPackInUse();
        if (pipeline == ADDITIVE_EYES_PIPELINE) {
            return pack ? 2 : 1;
        }
        if (pipeline == GLASS_PIPELINE) {
            return pack ? 1 : 2;
        }
        return 0;
    }

    public static RenderType video(Identifier texture, boolean edges) {
        // edges picks the custom video-face type; otherwise the type uses the engine's opaque
        // beacon beam pipeline.
        return (edges ? VIDEO_EDGES : VIDEO).apply(texture);
    }

    private static RenderType createVideo(Identifier texture) {
        return Pipelines.renderType("soundstage_video", RenderSetup.builder(RenderPipelines.BEACON_BEAM_OPAQUE)
                .withTexture("Sampler0", texture)
                .sortOnUpload()
                .createRenderSetup());
    }

    private static RenderType createVideoEdges(Identifier texture) {
        return Pipelines.renderType("soundstage_video_edges", RenderSetup.builder(VIDEO_PIPELINE)
                .withTexture("Sampler0", texture)
                .sortOnUpload()
                .createRenderSetup());
    }

    private static Identifier spiderVertexShader() {
        return Identifier.fromNamespaceAndPath("soundstage", "core/spider_spirv");
    }

    private static RenderPipeline spiderPipeline(String location, Identifier vertexShader) {
        // Uses the light-direction snippet and samples Sampler0 and Sampler2, without overlay.
        Pipelines.Builder builder = Pipelines.builder(Pipelines.matricesFogLightDirSnippet())
                .location(Identifier.fromNamespaceAndPath("soundstage", location))
                .vertexShader(vertexShader)
                .fragmentShader("core/entity")
                .define("ALPHA_CUTOUT", 0.1f)
                .define("PER_FACE_LIGHTING")
                .define("NO_OVERLAY")
                .cull(false)
                .samplers("Sampler0", "Sampler2")
                .quads(DefaultVertexFormat.ENTITY);
        // Depth testing is turned on explicitly, unlike the blended, video and fullscreen
        // pipelines here.
        return builder.depthTested(true).build();
    }

    public static boolean spiderShaderReady() {
        return Pipelines.compiled(SPIDER_PIPELINE);
    }

    public static RenderType spider(Identifier texture) {
        return SPIDER.apply(texture);
    }

    public static RenderType undisplaced(RenderType type) {
        // Types that are not spider types come back unchanged.
        RenderType plain = UNDISPLACED.get(type);
        return plain != null ? plain : type;
    }

    private static RenderType createSpider(Identifier texture) {
        // Lightmap but no overlay, matching the NO_OVERLAY define of the spider pipeline.
        RenderType type = Pipelines.renderType("soundstage_spider", RenderSetup.builder(SPIDER_PIPELINE)
                .withTexture("Sampler0", texture)
                .useLightmap()
                .affectsCrumbling()
                .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                .createRenderSetup());
        // Pairs this spider type with a plain cutout of the same texture, and cutoutNoCull also
        // registers that cutout's retained counterpart. Memoization runs this once per texture, so
        // the pair is stored once.
        UNDISPLACED.put(type, cutoutNoCull(texture));
        return type;
    }

    public static RenderType eyes(Identifier texture) {
        return ADDITIVE_EYES.apply(texture);
    }

    public static RenderType cutoutBlock() {
        return RenderTypes.cutoutMovingBlock();
    }

    public static RenderType retained(RenderType type) {
        // Falls back to the given type when no counterpart has been registered through
        // cutoutNoCull or entitySolid.
        RenderType retained = RETAINED.get(type);
        return retained != null ? retained : type;
    }

    public static RenderType cutoutNoCull(Identifier texture) {
        // Returns the engine's entity cutout type, after making sure retained maps it to the
        // no-cull retained cutout.
        return retainable(RenderTypes.entityCutout(texture), "soundstage_retained_cutout", RETAINED_CUTOUT_PIPELINE,
                texture);
    }

    public static RenderType entitySolid(Identifier texture) {
        // Same pattern for solid models, mapped to RETAINED_SOLID_PIPELINE.
        return retainable(RenderTypes.entitySolid(texture), "soundstage_retained_solid", RETAINED_SOLID_PIPELINE,
                texture);
    }
}
