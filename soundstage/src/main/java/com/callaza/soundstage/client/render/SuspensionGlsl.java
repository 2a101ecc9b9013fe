/*
 * Writes the GLSL prelude that suspension shaders share: surround and cone constants, vertex
 * codes, helpers that deform woofer suspension vertices by a moving offset, and signed-byte
 * packing. Floats are formatted with Locale.ROOT so the decimal point stays a dot under any
 * default locale. The caller owns the StringBuilder and must append this prelude before shader
 * code that calls these functions.
 */
package com.callaza.soundstage.client.render;

import com.callaza.soundstage.core.WooferKinematics;

import java.util.Locale;

/** GLSL constants and the shared suspension/code-mask helper prelude. */
final class SuspensionGlsl {
    private SuspensionGlsl() {}

    static void appendPrelude(StringBuilder glsl) {
        glsl.append("\n");
        glsl.append(String.format(Locale.ROOT, "const float SURROUND_OUTER_HALF = %.8f;%n", WooferKinematics.SURROUND_OUTER_HALF));
        glsl.append(String.format(Locale.ROOT, "const float SURROUND_OUTER_Z = %.8f;%n", WooferKinematics.SURROUND_OUTER_Z));
        glsl.append(String.format(Locale.ROOT, "const float CONE_OUTER_RADIUS = %.8f;%n", WooferKinematics.CONE_OUTER_RADIUS));
        glsl.append(String.format(Locale.ROOT, "const float CONE_REST_OUTER_Z = %.8f;%n", WooferKinematics.CONE_REST_OUTER_Z));
        // moveSuspension rebuilds each vertex's rest point from these constants and scales by
        // live.x / rest.x, so they must describe the arc surroundRoll yields at moving = 0, or
        // surround vertices would shift at rest.
        glsl.append(String.format(Locale.ROOT, "const float SURROUND_LENGTH = %.8f;%n", WooferKinematics.SURROUND_LENGTH));
        glsl.append(String.format(Locale.ROOT, "const float REST_THETA = %.8f;%n", WooferKinematics.REST_THETA));
        glsl.append(String.format(Locale.ROOT, "const float REST_RADIUS = %.8f;%n", WooferKinematics.REST_RADIUS));
        glsl.append(String.format(Locale.ROOT, "const vec2 REST_CENTRE = vec2(%.8f, %.8f);%n", WooferKinematics.REST_CENTRE_R, WooferKinematics.REST_CENTRE_Z));
        glsl.append(String.format(Locale.ROOT, "const vec2 REST_U = vec2(%.8f, %.8f);%n", WooferKinematics.REST_U_R, WooferKinematics.REST_U_Z));
        glsl.append(String.format(Locale.ROOT, "const vec2 REST_P = vec2(%.8f, %.8f);%n", WooferKinematics.REST_P_R, WooferKinematics.REST_P_Z));
        glsl.append(String.format(Locale.ROOT, "const float OUTLINE_STRAIGHT = %.8f;%n", WooferKinematics.OUTLINE_STRAIGHT));
        glsl.append(String.format(Locale.ROOT, "const float SPIDER_SPAN = %.8f;%n", WooferKinematics.SPIDER_SPAN));
        glsl.append(String.format(Locale.ROOT, "const int SPIDER_CODE = %d;%n", WooferKinematics.SPIDER_CODE));
        // Codes 1000 + step mark flat-sided surround vertices and 3000 + step mark round ones,
        // with step / 1000 giving s; for example, 3250 is round at s = 0.25. Other codes just move
        // by weight times moving, and the spider also has its normal tilted.
        glsl.append(String.format(Locale.ROOT, "const int SURROUND_CODE_BASE = %d;%n", WooferKinematics.SURROUND_CODE_BASE));
        glsl.append(String.format(Locale.ROOT, "const int ROUND_SURROUND_CODE_BASE = %d;%n", WooferKinematics.ROUND_SURROUND_CODE_BASE));
        glsl.append(String.format(Locale.ROOT, "const int SURROUND_CODE_STEPS = %d;%n%n", WooferKinematics.SURROUND_CODE_STEPS));
        // rollHalfAngle solves sin(t)/t = k by five Newton steps from the small-angle guess
        // sqrt(6(1 - k)), clamping t to 1e-3..3.1. surroundRoll bends the fixed-length surround
        // into a circular arc between the fixed outer edge and the cone edge raised by moving; k
        // is chord over arc length, and k near 1 falls back to the straight chord. It returns the
        // point (xy) and normal (zw) at s.
        glsl.append("""
float rollHalfAngle(float k) {
    float t = sqrt(6.0 * (1.0 - k));
    for (int i = 0; i < 5; i++) {
        float f = sin(t) / t - k;
        float df = (t * cos(t) - sin(t)) / (t * t);
        t = clamp(t - f / df, 1e-3, 3.1);
    }
    return t;
}

vec4 surroundRoll(float moving, float s) {
    vec2 a = vec2(SURROUND_OUTER_HALF, SURROUND_OUTER_Z);
    vec2 chord = vec2(CONE_OUTER_RADIUS, CONE_REST_OUTER_Z + moving) - a;
    float c = length(chord);
    vec2 u = chord / c;
    vec2 p = vec2(-u.y, u.x);
    float k = c / SURROUND_LENGTH;
    if (k >= 0.9999) return vec4(a + chord * s, p);
    float theta = rollHalfAngle(k);
    float radius = c / (2.0 * sin(theta));
    vec2 centre = a + chord * 0.5 - p * radius * cos(theta);
    float phi = theta * (2.0 * s - 1.0);
    vec2 n = sin(phi) * u + cos(phi) * p;
    return vec4(centre + radius * n, n);
}

void moveSuspension(inout vec3 pos, inout vec3 normal, float weight, int code, float moving) {
    if (code >= SURROUND_CODE_BASE) {
        bool circular = code >= ROUND_SURROUND_CODE_BASE;
        int codeStep = code - (circular ? ROUND_SURROUND_CODE_BASE : SURROUND_CODE_BASE);
        float s = float(codeStep) / float(SURROUND_CODE_STEPS);
        float restPhi = REST_THETA * (2.0 * s - 1.0);
        vec2 restN = sin(restPhi) * REST_U + cos(restPhi) * REST_P;
        vec2 rest = REST_CENTRE + REST_RADIUS * restN;
        vec4 live = surroundRoll(moving, s);
        vec2 outline = pos.xy / rest.x;
        vec2 across = circular ? outline : outline - clamp(outline, -OUTLINE_STRAIGHT, OUTLINE_STRAIGHT);
        across = length(across) < 1e-6 ? normalize(outline) : normalize(across);
        vec2 tangent = vec2(-across.y, across.x);
        float ribSin = dot(normal.xy, tangent);
        float ribSlope = ribSin * inversesqrt(max(1e-4, 1.0 - ribSin * ribSin));
        float side = normal.z > 0.0 ? -1.0 : 1.0;
        pos.xy *= live.x / rest.x;
        pos.z += live.y - rest.y;
        normal = normalize(side * vec3(across * live.z, live.w) + vec3(tangent * ribSlope, 0.0));
        return;
    }
    pos.z += weight * moving;
    if (code == SPIDER_CODE && abs(normal.z) > 1e-4) {
        vec2 radial = length(pos.xy) < 1e-6 ? vec2(0.0) : normalize(pos.xy);
        float slope = -dot(normal.xy, radial) / normal.z - moving / SPIDER_SPAN;
        float side = normal.z > 0.0 ? -1.0 : 1.0;
        normal = side * normalize(vec3(radial * slope, -1.0));
    }
}
""");
        glsl.append("\n");

        // Signed-byte pack/unpack helpers.
        glsl.append("float unpackSByte(uint word, uint shift) {\n");
        glsl.append("    int b = int((word >> shift) & 255u);\n");
        // Byte 224 reads as -32 / 127, about -0.252; byte 128 reads as -128 / 127, just below -1,
        // a value packSByte never writes because it clamps to -127..127.
        glsl.append("    return float(b >= 128 ? b - 256 : b) / 127.0;\n");
        glsl.append("}\n\n");
        glsl.append("uint packSByte(uint word, uint shift, float v) {\n");
        glsl.append("    uint b = uint(int(round(clamp(v, -1.0, 1.0) * 127.0)) & 255);\n");
        // Only the eight bits at shift are cleared and replaced; for example, v = -0.25 rounds to
        // -32 and is stored as 224.
        glsl.append("    return (word & ~(255u << shift)) | (b << shift);\n");
        glsl.append("}\n\n");
    }
}
