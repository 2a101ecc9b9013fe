/*
 * Supplies the two shader stages of the one program that every widget primitive is drawn with, as
 * GLSL text blocks. Positions arrive in pixels and leave in clip space, and all other per-vertex
 * shape data passes through untouched. The fragment stage branches on vStrokeMode.y. Above 1.5 it
 * draws a picture, either sampled from the atlas inside its slice or decoded from up to three
 * video planes and tone mapped, then masked by the rounded edge. Above 0.5 it draws a glyph tinted
 * by vColor, with the atlas red channel as alpha. Otherwise it draws a filled or stroked box.
 */
package dev.calbevel.armaweave.opengl;

/** GLSL 3.30 sources for the widget pass: a filled box, a border ring, glyph coverage, and a picture or video frame share one fragment path. */
final class GlShaders {
    /**
     * No instances: the class only carries the two source strings.
     */
    private GlShaders() {}

    /**
     * Maps a pixel position, origin top left and y down, to clip space: with uViewport (800, 600),
     * aPos (0, 0) becomes (-1, 1) and (800, 600) becomes (1, -1). Every other attribute reaches
     * the fragment stage unchanged, so the vertex buffer must supply all nine at locations 0 to 8
     * with the sizes declared here. aLocal is the fragment's offset from the box centre and aHalf
     * the box's half size, the frame roundBox measures in, so both must be in the same pixel
     * units.
     */
    static final String VERTEX = """
            #version 330 core
            layout(location = 0) in vec2 aPos;
            layout(location = 1) in vec2 aUv;
            layout(location = 2) in vec4 aColor;
            layout(location = 3) in vec2 aLocal;
            layout(location = 4) in vec2 aHalf;
            layout(location = 5) in vec4 aRadii;
            layout(location = 6) in vec2 aStrokeMode;
            layout(location = 7) in vec4 aRadiiY;
            layout(location = 8) in vec2 aClip;
            uniform vec2 uViewport;
            out vec2 vUv; out vec4 vColor; out vec2 vLocal; out vec2 vHalf; out vec4 vRadii; out vec2 vStrokeMode; out vec4 vRadiiY; out vec2 vClip;
            noperspective out vec2 vDev;
            void main() {
                gl_Position = vec4(aPos.x / uViewport.x * 2.0 - 1.0, 1.0 - aPos.y / uViewport.y * 2.0, 0.0, 1.0);
                vUv = aUv; vColor = aColor; vLocal = aLocal; vHalf = aHalf; vRadii = aRadii; vStrokeMode = aStrokeMode; vRadiiY = aRadiiY; vClip = aClip;
                vDev = aPos;
            }
            """;

    /**
     * Coverage is 0.5 minus the roundBox distance, clamped to 0 to 1. A fill at d = -0.2 gets 0.7,
     * and a stroke of width 2 (vStrokeMode.x) is full for |d| up to 0.5 and gone at |d| = 1.5.
     * Corners run top left, top right, bottom right, bottom left; a round corner of radius 4 at
     * offset (3, 4) from its centre yields exactly 1. uVideo[3].w packs four times the transfer
     * selector plus the plane layout: 6 means interleaved chroma on the videoPq path, and any
     * value below 4 skips tone mapping.
     */
    static final String FRAGMENT = """
            #version 330 core
            in vec2 vUv; in vec4 vColor; in vec2 vLocal; in vec2 vHalf; in vec4 vRadii; in vec2 vStrokeMode; in vec4 vRadiiY; in vec2 vClip;
            uniform sampler2D uAtlas;
            // A video's chroma planes (units 1 and 2) and its VideoShader parameters; uVideo[3].w is 0 for any other picture.
            uniform sampler2D uPlane1; uniform sampler2D uPlane2; uniform vec4 uVideo[6];
            uniform vec4 uClipH; uniform vec4 uClipRx; uniform vec4 uClipRy; uniform vec4 uClipS;
            // The frame's shaped clip records (gpu.ClipShader) on unit 3, the draw's first vec4 (-1 for none), and the
            // fragment's device position.
            uniform samplerBuffer uShapes; uniform int uShapeAt;
            noperspective in vec2 vDev;
            vec4 shapeAt(int i) { return texelFetch(uShapes, i); }
            out vec4 outColor;
            // Distance to a box with its own radius per corner (top left, top right, bottom right, bottom left), y down.
                        // A corner-shape curve (superellipse parameter sp, not round) in the corner zone: v is the offset from the
            // corner ellipse's centre, r its radii. Positive outside the shape; the p-norm over its gradient length.
            float cornerD(vec2 v, vec2 r, float sp) {
                vec2 u = v / r;
                if (sp >= 8.0) return -1e9;
                if (sp <= -8.0) return min(v.x, v.y);
                float k = exp2(abs(sp));
                bool cave = sp < 0.0;
                float A = cave ? clamp(1.0 - u.x, 0.0, 1.0) : u.x, B = cave ? clamp(1.0 - u.y, 0.0, 1.0) : u.y;
                float m = max(max(A, B), 1e-5);
                float n = m * pow(pow(max(A / m, 1e-6), k) + pow(max(B / m, 1e-6), k), 1.0 / k);
                float l = length(vec2(pow(max(A / n, 1e-6), k - 1.0) / r.x, pow(max(B / n, 1e-6), k - 1.0) / r.y));
                return cave ? (1.0 - n) / l : (n - 1.0) / l;
            }
            float roundBox(vec2 p, vec2 b, vec4 rx, vec4 ry, vec4 sh);
            float roundBox(vec2 p, vec2 b, vec4 rx, vec4 ry) { return roundBox(p, b, rx, ry, vec4(1.0)); }
            float roundBox(vec2 p, vec2 b, vec4 rx, vec4 ry, vec4 sh) {
                vec2 a = abs(p) - b;
                float d = max(a.x, a.y);
                // Each corner cuts the box with its own ellipse, so unequal neighbours (a large and a small radius on
                // one side) need no common half-size. The implicit field divided by its gradient length is a distance
                // to first order, and exactly the circle's when rx == ry.
                for (int i = 0; i < 4; i++) {
                    vec2 r = vec2(rx[i], ry[i]);
                    if (r.x <= 0.0 || r.y <= 0.0) continue;
                    vec2 s = vec2((i == 1 || i == 2) ? 1.0 : -1.0, i >= 2 ? 1.0 : -1.0);
                    vec2 v = (p - s * (b - r)) * s;
                    if (v.x > 0.0 && v.y > 0.0 && sh[i] != 1.0) {
                        d = max(d, cornerD(v, r, sh[i]));
                    } else if (v.x > 0.0 && v.y > 0.0) {
                        vec2 k = v / r;
                        float l = length(k);
                        d = max(d, (l - 1.0) * l / length(v / (r * r)));
                    }
                }
                return d;
            }
            float shapesCover(vec2 dev, int at) {
                if (at < 0) return 1.0;
                int n = int(shapeAt(at).x);
                float c = 1.0;
                for (int i = 0; i < n; i++) {
                    int k = at + 1 + i * 5;
                    vec4 m = shapeAt(k), t = shapeAt(k + 1);
                    vec2 p = vec2(m.x * dev.x + m.z * dev.y, m.y * dev.x + m.w * dev.y) + t.xy;
                    c *= clamp(0.5 - roundBox(p, t.zw, shapeAt(k + 2), shapeAt(k + 3), shapeAt(k + 4)), 0.0, 1.0);
                }
                return c;
            }
            // The draw's rounded clip: a mask on the same box distance, corner ellipses and all.
            float clipCover() {
                if (uClipH.z < 0.5) return 1.0;
                return clamp(0.5 - roundBox(vClip, uClipH.xy, uClipRx, uClipRy, uClipS), 0.0, 1.0);
            }
            float videoPq(float e) {
                float p = pow(min(abs(e), 1.0), 1.0 / 78.84375);
                return sign(e) * pow(max(p - 0.8359375, 0.0) / (18.8515625 - 18.6875 * p), 1.0 / 0.1593017578125) * (10000.0 / 203.0);
            }
            float videoHlg(float e) {
                float a = abs(e);
                return sign(e) * (a <= 0.5 ? a * a / 3.0 : (exp((a - 0.55991073) / 0.17883277) + 0.28466892) / 12.0);
            }
            float videoGain(float m, float xMax, float yWhite) {
                if (xMax <= 1.0) return 1.0;
                if (m <= 1.0) return yWhite;
                if (m >= xMax) return 1.0 / m;
                float xMid = 0.35 + 0.65 / yWhite, yMid = 0.35 * yWhite + 0.65;
                float xa = 1.0 - 2.0 * xMid + xMax, xb = 2.0 * xMid - 2.0, ya = yWhite - 2.0 * yMid + 1.0, yb = 2.0 * yMid - 2.0 * yWhite;
                float t = 2.0 * (m - 1.0) / (xb + sqrt(xb * xb + 4.0 * xa * (m - 1.0)));
                vec2 tt = vec2(min(floor(t * 7.0), 6.0) / 7.0) + vec2(0.0, 1.0 / 7.0);
                vec2 x = 1.0 + tt * (xb + tt * xa), y = yWhite + tt * (yb + tt * ya), g = log2(y / x);
                float h = x.y - x.x;
                vec2 s = (x * (2.0 * ya * tt + yb) / (2.0 * xa * tt + xb) - y) / (0.6931471805599453 * x * y) * h;
                float u = (m - x.x) / h, c3 = 2.0 * g.x + s.x - 2.0 * g.y + s.y, c2 = -3.0 * g.x + 3.0 * g.y - 2.0 * s.x - s.y;
                return exp2(((c3 * u + c2) * u + s.x) * u + g.x);
            }
            vec3 videoToSdr(vec3 e, float tf, float xMax, float yWhite, float bt2020) {
                vec3 l;
                if (tf < 1.5) {
                    l = vec3(videoPq(e.r), videoPq(e.g), videoPq(e.b));
                } else {
                    l = vec3(videoHlg(e.r), videoHlg(e.g), videoHlg(e.b));
                    vec3 k = bt2020 > 0.5 ? vec3(0.2627, 0.678, 0.0593) : vec3(0.2126, 0.7152, 0.0722);
                    l *= pow(max(dot(k, l), 0.0), 0.2) * (1000.0 / 203.0);
                }
                l *= videoGain(max(max(l.r, l.g), l.b), xMax, yWhite);
                if (bt2020 > 0.5) l = mat3(1.6604910021, -0.1245504745, -0.0181507634, -0.5876411388, 1.1328998971, -0.1005788980,
                        -0.0728498633, -0.0083494226, 1.1187296614) * l;
                l = clamp(l, 0.0, 1.0);
                return mix(12.92 * l, 1.055 * pow(l, vec3(1.0 / 2.4)) - 0.055, step(0.0031308, l));
            }
            vec4 videoPixel(sampler2D p0, sampler2D p1, sampler2D p2, vec2 uv, vec4 v[6]) {
                vec2 st = vec2(dot(v[3].xy, uv) + v[3].z, dot(v[4].xy, uv) + v[4].z);
                float tf = floor(v[3].w * 0.25), mode = v[3].w - 4.0 * tf;
                vec4 px;
                if (mode > 2.5) {
                    px = texture(p0, st);
                    if (tf < 0.5) return px;
                } else {
                    vec2 c = st * v[5].xy;
                    vec2 chroma = mode > 1.5 ? texture(p1, c).rg : vec2(texture(p1, c).r, texture(p2, c).r);
                    vec3 yuv = vec3(texture(p0, st).r, chroma);
                    px = vec4(vec3(dot(v[0].xyz, yuv), dot(v[1].xyz, yuv), dot(v[2].xyz, yuv)) + vec3(v[0].w, v[1].w, v[2].w), 1.0);
                    if (tf < 0.5) return vec4(clamp(px.rgb, 0.0, 1.0), 1.0);
                }
                return vec4(videoToSdr(px.rgb, tf, v[4].w, v[5].z, v[5].w), px.a);
            }
            // uv held half a texel inside the rectangle; a rectangle under a texel wide samples its centre.
            vec2 insideSlice(vec2 uv, vec4 rect, vec2 texels) {
                vec2 lo = min(rect.xy, rect.zw), hi = max(rect.xy, rect.zw);
                vec2 mid = (lo + hi) * 0.5, reach = max((hi - lo) * 0.5 - 0.5 / texels, vec2(0.0));
                return clamp(uv, mid - reach, mid + reach);
            }
            void main() {
                float clip = clipCover() * shapesCover(vDev, uShapeAt);
                if (vStrokeMode.y > 1.5) {
                    vec4 px = uVideo[3].w > 0.5 ? videoPixel(uAtlas, uPlane1, uPlane2, vUv, uVideo) : texture(uAtlas, insideSlice(vUv, vec4(vColor.rgb, vStrokeMode.x), vec2(textureSize(uAtlas, 0))));
                    float edge = clamp(0.5 - roundBox(vLocal, vHalf, vRadii, vRadiiY), 0.0, 1.0);
                    outColor = vec4(px.rgb, px.a * vColor.a * edge * clip);
                    return;
                }
                if (vStrokeMode.y > 0.5) {
                    outColor = vec4(vColor.rgb, vColor.a * texture(uAtlas, vUv).r * clip);
                    return;
                }
                float d = roundBox(vLocal, vHalf, vRadii, vRadiiY);
                float coverage = vStrokeMode.x > 0.0 ? clamp(0.5 - (abs(d) - vStrokeMode.x * 0.5), 0.0, 1.0)
                                                      : clamp(0.5 - d, 0.0, 1.0);
                outColor = vec4(vColor.rgb, vColor.a * coverage * clip);
            }
            """;
}
