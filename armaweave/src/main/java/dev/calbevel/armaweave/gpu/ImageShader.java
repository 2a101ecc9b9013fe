/*
 * Clamps texture coordinates so that filtering never reaches past a sub-rectangle of the texture.
 */
package dev.calbevel.armaweave.gpu;

/** GLSL that keeps image samples inside their source rectangle. */
public final class ImageShader {

    private ImageShader() {}

    /**
     * Example: u from 0.25 to 0.75 on a 4-texel texture has reach 0.25 − 0.125 = 0.125, so u is
     * held to [0.375, 0.625]. min and max let the rectangle's corners come in either order.
     */
    public static final String GLSL =
        "// uv held half a texel inside the rectangle; a rectangle under a texel wide samples its centre.\n" +
        "vec2 insideSlice(vec2 uv, vec4 rect, vec2 texels) {\n" +
        "    vec2 lo = min(rect.xy, rect.zw), hi = max(rect.xy, rect.zw);\n" +
        "    vec2 mid = (lo + hi) * 0.5, reach = max((hi - lo) * 0.5 - 0.5 / texels, vec2(0.0));\n" +
        "    return clamp(uv, mid - reach, mid + reach);\n" +
        "}\n";
}
