package dev.calbevel.armaweave.fx;

/**
 * GLSL source of the offscreen effect passes, emitted for OpenGL and for Vulkan. The vertex stage
 * draws one quad from the corners in {@code P[0]}, mapped to clip space by the target size in
 * {@code P[1].xy}; the fragment stage picks its pass by the {@code kind} in {@code P[1].z}.
 */
public final class EffectShaders {
	/**
	 * Vertex ids 0 to 5 map to the unit corners (0,0) (1,0) (1,1) (0,0) (1,1) (0,1), so a
	 * six-vertex draw with no vertex buffer makes two triangles that cover the rectangle. For
	 * example, with corners P[0] = (10,20,110,70) on a 200 by 100 target, vertex 2 lands at
	 * (110,70), which becomes clip coordinates (0.1, 0.4).
	 */
	private static final String VERTEX = """
			void main() {
			    int i = VID;
			    vec2 c = vec2((i == 1 || i == 2 || i == 4) ? 1.0 : 0.0, (i == 2 || i == 4 || i == 5) ? 1.0 : 0.0);
			    vec2 p = mix(P[0].xy, P[0].zw, c);
			    gl_Position = vec4(p / P[1].xy * 2.0 - 1.0, 0.0, 1.0);
			}
			""";

	/**
	 * Each fragment reads T0 at its pixel plus P[2].xy, multiplied by P[2].zw, and treats colours
	 * as premultiplied, dividing by alpha before matrix or blend work. Kind 1 is one direction
	 * (P[4].xy) of a Gaussian with radius P[4].z and sigma P[3].z. It merges taps i and i+1 at
	 * offset i + w1/(w0+w1): for sigma 2 and i=1, the weights are 0.88 and 0.61, sampled at 1.41.
	 * Kind 2 applies rows P[3..6] plus P[7]. Kind 5 blends by mode P[1].w, where 16 adds and 0 is
	 * plain source-over. Kind 8 combines coverage under op P[4].x. Any other kind copies T0 times
	 * P[3].z.
	 */
	private static final String FRAGMENT = """
			vec4 at0(vec2 s) { return texture(T0, s * P[2].zw); }
			vec4 at1(vec2 s) { return texture(T1, s * P[5].zw); }
			// A blur tap: the edge repeated for a backdrop, else clear past it; alpha alone for a shadow.
			vec4 tap(vec2 s) {
			    if (P[3].w > 0.5) s = clamp(s, vec2(0.5), P[3].xy - 0.5);
			    vec4 c = at0(s);
			    return P[4].w > 0.5 ? vec4(0.0, 0.0, 0.0, c.a) : c;
			}
			float lum(vec3 c) { return dot(c, vec3(0.3, 0.59, 0.11)); }
			float sat(vec3 c) { return max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b)); }
			vec3 setLum(vec3 c, float l) {
			    vec3 o = c + (l - lum(c));
			    float ll = lum(o), n = min(o.r, min(o.g, o.b)), x = max(o.r, max(o.g, o.b));
			    if (n < 0.0) o = ll + (o - ll) * ll / (ll - n);
			    if (x > 1.0) o = ll + (o - ll) * (1.0 - ll) / (x - ll);
			    return o;
			}
			vec3 setSat(vec3 c, float s) {
			    float v[3] = float[3](c.r, c.g, c.b);
			    int mx = 0, mn = 0;
			    for (int i = 1; i < 3; i++) {
			        if (v[i] > v[mx]) mx = i;
			        if (v[i] < v[mn]) mn = i;
			    }
			    if (mx == mn) return vec3(0.0);
			    float o[3] = float[3](0.0, 0.0, 0.0);
			    int mid = 3 - mx - mn;
			    o[mid] = (v[mid] - v[mn]) * s / (v[mx] - v[mn]);
			    o[mx] = s;
			    return vec3(o[0], o[1], o[2]);
			}
			float screen(float cb, float cs) { return cb + cs - cb * cs; }
			float hardLight(float cb, float cs) { return cs <= 0.5 ? cb * 2.0 * cs : screen(cb, 2.0 * cs - 1.0); }
			float sep(int m, float cb, float cs) {
			    if (m == 1) return cb * cs;
			    if (m == 2) return screen(cb, cs);
			    if (m == 3) return hardLight(cs, cb);
			    if (m == 4) return min(cb, cs);
			    if (m == 5) return max(cb, cs);
			    if (m == 6) return cb == 0.0 ? 0.0 : cs >= 1.0 ? 1.0 : min(1.0, cb / (1.0 - cs));
			    if (m == 7) return cb >= 1.0 ? 1.0 : cs <= 0.0 ? 0.0 : 1.0 - min(1.0, (1.0 - cb) / cs);
			    if (m == 8) return hardLight(cb, cs);
			    if (m == 9) {
			        if (cs <= 0.5) return cb - (1.0 - 2.0 * cs) * cb * (1.0 - cb);
			        float d = cb <= 0.25 ? ((16.0 * cb - 12.0) * cb + 4.0) * cb : sqrt(cb);
			        return cb + (2.0 * cs - 1.0) * (d - cb);
			    }
			    if (m == 10) return abs(cb - cs);
			    if (m == 11) return cb + cs - 2.0 * cb * cs;
			    return cs;
			}
			vec3 mixed(int m, vec3 cb, vec3 cs) {
			    if (m == 12) return setLum(setSat(cs, sat(cb)), lum(cb));
			    if (m == 13) return setLum(setSat(cb, sat(cs)), lum(cb));
			    if (m == 14) return setLum(cs, lum(cb));
			    if (m == 15) return setLum(cb, lum(cs));
			    return vec3(sep(m, cb.r, cs.r), sep(m, cb.g, cs.g), sep(m, cb.b, cs.b));
			}
			vec4 composite(int m, vec4 s, vec4 d) {
			    if (s.a <= 0.0) return d;
			    if (m == 16) return min(s + d, vec4(1.0));
			    vec3 cs = s.rgb / s.a;
			    vec3 cb = d.a > 0.0 ? d.rgb / d.a : vec3(0.0);
			    vec3 mx = (m == 0 || d.a <= 0.0) ? cs : clamp(mixed(m, cb, cs), 0.0, 1.0);
			    float ao = s.a + d.a * (1.0 - s.a);
			    vec3 co = s.a * (1.0 - d.a) * cs + s.a * d.a * mx + (1.0 - s.a) * d.a * cb;
			    return vec4(clamp(co, 0.0, ao), min(ao, 1.0));
			}
			void main() {
			    vec2 f = gl_FragCoord.xy;
			    int kind = int(P[1].z + 0.5);
			    vec2 s = f + P[2].xy;
			    if (kind == 1) {
			        // A Gaussian pass, two texels per linear tap.
			        float sigma = P[3].z;
			        int r = int(P[4].z + 0.5);
			        vec2 dir = P[4].xy;
			        vec4 sum = tap(s);
			        float total = 1.0;
			        for (int i = 1; i <= r; i += 2) {
			            float w0 = exp(-float(i * i) / (2.0 * sigma * sigma));
			            float w1 = i + 1 <= r ? exp(-float((i + 1) * (i + 1)) / (2.0 * sigma * sigma)) : 0.0;
			            float w = w0 + w1, d = float(i) + w1 / w;
			            sum += (tap(s + dir * d) + tap(s - dir * d)) * w;
			            total += 2.0 * w;
			        }
			        o = sum / total;
			    } else if (kind == 2) {
			        vec4 c = at0(s);
			        vec4 u = vec4(c.a > 0.0 ? c.rgb / c.a : vec3(0.0), c.a);
			        vec4 r = clamp(vec4(dot(P[3], u), dot(P[4], u), dot(P[5], u), dot(P[6], u)) + P[7], 0.0, 1.0);
			        o = vec4(r.rgb * r.a, r.a);
			    } else if (kind == 3) {
			        vec4 c = at0(s);
			        float a = at1(f + P[5].xy).a * P[4].a;
			        o = c + vec4(P[4].rgb * a, a) * (1.0 - c.a);
			    } else if (kind == 4 || kind == 6) {
			        vec4 m = at1(f + P[5].xy);
			        float k = P[4].x > 0.5 ? dot(m.rgb, vec3(0.2125, 0.7154, 0.0721)) : m.a;
			        o = at0(s) * k;
			    } else if (kind == 5) {
			        o = composite(int(P[1].w + 0.5), at0(s) * P[3].z, at1(f + P[5].xy));
			    } else if (kind == 7) {
			        o = tap(f * P[1].w);
			    } else if (kind == 8) {
			        vec4 m = at0(s);
			        float a = P[4].y > 0.5 ? dot(m.rgb, vec3(0.2125, 0.7154, 0.0721)) : m.a;
			        float b = P[4].z > 0.5 ? at1(f + P[5].xy).a : 0.0;
			        int op = int(P[4].x + 0.5);
			        float r = a + b * (1.0 - a);
			        if (P[4].z > 0.5) {
			            if (op == 1) r = a * (1.0 - b);
			            else if (op == 2) r = a * b;
			            else if (op == 3) r = a * (1.0 - b) + b * (1.0 - a);
			        }
			        o = vec4(r);
			    } else {
			        o = at0(s) * P[3].z;
			    }
			}
			""";

	/**
	 * GLSL 4.5 header for Vulkan: the parameters come from a push-constant block, reachable as {@code P}.
	 */
	private static final String PUSH =
			"""
			#version 450
			layout(push_constant) uniform Push { vec4 Q[8]; } pc;
			#define P pc.Q
			""";

	/**
	 * Holds only static builders, so no instance is ever made.
	 */
	private EffectShaders() {
	}

	/**
	 * The quad's vertex stage for OpenGL, with the parameters as a uniform array.
	 */
	public static String glVertex() {
		// GLSL 3.30 header: P becomes a uniform array of eight vectors, which the caller sets by
		// name before drawing.
		return "#version 330 core\n" +
				"uniform vec4 P[8];\n" +
				"#define VID gl_VertexID\n" +
				VERTEX;
	}

	/**
	 * The effect's fragment stage for OpenGL, with the parameters as a uniform array.
	 */
	public static String glFragment() {
		// T0 and T1 are plain sampler uniforms, so the caller must point each at a texture unit.
		// Passes that read T1 need it bound even when only its alpha is used.
		return "#version 330 core\n" +
				"uniform vec4 P[8];\nuniform sampler2D T0;\nuniform sampler2D T1;\nout vec4 o;\n" +
				FRAGMENT;
	}

	/**
	 * The quad's vertex stage for Vulkan, with the parameters as push constants.
	 */
	public static String vkVertex() {
		// The same push block as the fragment stage, so one push-constant range of eight vectors
		// serves both stages.
		return PUSH + "#define VID gl_VertexIndex\n" + VERTEX;
	}

	/**
	 * The effect's fragment stage for Vulkan, with the parameters as push constants.
	 */
	public static String vkFragment() {
		// T0 and T1 sit in separate descriptor sets 0 and 1, each at binding 0, so the pipeline
		// layout needs two set layouts. The push range must cover 128 bytes for both stages.
		return PUSH +
				"layout(set = 0, binding = 0) uniform sampler2D T0;\n" +
				"layout(set = 1, binding = 0) uniform sampler2D T1;\n" +
				"layout(location = 0) out vec4 o;\n" +
				FRAGMENT;
	}
}
