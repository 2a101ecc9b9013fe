/*
 * Draws quad runs into the current GL context with one shader program whose GLSL text is patched
 * at class load. Each run's vertices are uploaded once into a vertex array through KeptRuns, which
 * hands back a cached Run on later frames and calls free when it drops one. Every vertex array
 * shares one index buffer, and glyph pages, images and video planes are textures kept by key. The
 * shaped-clip records live in a buffer texture that is refilled every frame. The constructor needs
 * a current context; begin saves the GL state it finds, draw runs per paint run, end restores that
 * state, and close frees every object.
 */
package dev.calbevel.armaweave.opengl;

import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.gpu.ClipShader;
import dev.calbevel.armaweave.gpu.FrameOwners;
import dev.calbevel.armaweave.gpu.KeptRuns;
import dev.calbevel.armaweave.host.GpuImage;
import dev.calbevel.armaweave.host.RasterBackend;
import dev.calbevel.armaweave.host.TexturePool;
import dev.calbevel.armaweave.host.VideoFrame;
import dev.calbevel.armaweave.host.VideoStager;
import dev.calbevel.armaweave.image.DecodedImage;
import dev.calbevel.armaweave.image.TextureLimit;
import dev.calbevel.armaweave.text.GlyphAtlas;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;

/**
 * The OpenGL rasteriser: draws runs of indexed quads into the GL context current on the calling thread.
 *
 * <p>A frame is: create the backend once, {@link #begin} a frame before drawing, {@link #draw} each paint run's quad
 * verts, and {@link #end} after. The backend saves the GL state it finds when a frame opens and restores it at the end.
 * Layers that need offscreen passes go through {@link GlEffects}. {@link #close} frees its GL objects.
 */
public final class GlBackend implements RasterBackend {

	/**
	 * Each replace call looks for an exact piece of the text above and silently changes nothing if
	 * that piece is absent, so editing the base source can quietly drop the patch. The patched
	 * shader maps a point as q = aPos + uShift, p = M·q + T, w = W·(q,1), then subtracts the
	 * origin scaled by w. For example, aPos (10,20) with shift (5,0), the identity matrix, w 1,
	 * origin 0 and a 100x50 viewport gives clip x 15/100*2-1 = -0.7 and clip y 1-20/50*2 = 0.2.
	 */
	private static final String VERTEX = """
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
			void main() {
			    gl_Position = vec4(aPos.x / uViewport.x * 2.0 - 1.0, 1.0 - aPos.y / uViewport.y * 2.0, 0.0, 1.0);
			    vUv = aUv; vColor = aColor; vLocal = aLocal; vHalf = aHalf; vRadii = aRadii; vStrokeMode = aStrokeMode; vRadiiY = aRadiiY; vClip = aClip;
			}
			""".replace("uniform vec2 uViewport;",
		// The draw's shift and its 2D or projective matrix, then clip space relative to the target's origin;
		// vDev keeps the device position for the shaped clips.
		"uniform vec2 uViewport;\n"
				+ "uniform vec2 uShift;\n"
				+ "uniform vec4 uM;\n"
				+ "uniform vec2 uT;\n"
				+ "uniform vec2 uOrigin;\n"
				+ "uniform vec3 uW;\n"
				+ "noperspective out vec2 vDev;")
			.replace("gl_Position = vec4(aPos.x / uViewport.x * 2.0 - 1.0, 1.0 - aPos.y / uViewport.y * 2.0, 0.0, 1.0);",
				"vec2 q = aPos + uShift;\n"
					+ "    vec2 p = vec2(uM.x * q.x + uM.z * q.y, uM.y * q.x + uM.w * q.y) + uT;\n"
					+ "    float w = uW.x * q.x + uW.y * q.y + uW.z;\n"
					+ "    vDev = p / w;\n"
					+ "    p -= uOrigin * w;\n"
					+ "    gl_Position = vec4(p.x / uViewport.x * 2.0 - w, w - p.y / uViewport.y * 2.0, 0.0, w);");

	// Rounded-box SDF quads (filled or stroked), glyph quads and image or video quads, then the draw's opacity and
	// its rounded and shaped clip coverage.
	private static final String FRAGMENT = """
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
			    if (vStrokeMode.y > 1.5) {
			        vec4 px = uVideo[3].w > 0.5 ? videoPixel(uAtlas, uPlane1, uPlane2, vUv, uVideo) : texture(uAtlas, insideSlice(vUv, vec4(vColor.rgb, vStrokeMode.x), vec2(textureSize(uAtlas, 0))));
			        float edge = clamp(0.5 - roundBox(vLocal, vHalf, vRadii, vRadiiY), 0.0, 1.0);
			        outColor = vec4(px.rgb, px.a * vColor.a * edge);
			        return;
			    }
			    if (vStrokeMode.y > 0.5) {
			        outColor = vec4(vColor.rgb, vColor.a * texture(uAtlas, vUv).r);
			        return;
			    }
			    float d = roundBox(vLocal, vHalf, vRadii, vRadiiY);
			    float coverage = vStrokeMode.x > 0.0 ? clamp(0.5 - (abs(d) - vStrokeMode.x * 0.5), 0.0, 1.0)
			                                          : clamp(0.5 - d, 0.0, 1.0);
			    outColor = vec4(vColor.rgb, vColor.a * coverage);
			}
			""".replace("uniform sampler2D uAtlas;",
		// A whole-draw opacity, applied together with the rounded and shaped clip coverage after the colour is shaded.
		"uniform sampler2D uAtlas;\nuniform float uOpacity;")
			.replace("void main() {", "vec4 shade() {").replace("outColor = vec4(", "return vec4(")
			.replace("return;", "")
			.replace("return vec4(vColor.rgb, vColor.a * coverage);\n}", "return vec4(vColor.rgb, vColor.a * coverage);\n}\n"
				+ "void main() {\n"
				+ "    vec4 c = shade();\n"
				+ "    outColor = vec4(c.rgb, c.a * uOpacity * clipCover() * shapesCover(vDev, uShapeAt));\n"
				+ "}");

	/**
	 * Uniform locations are looked up once after linking. A name the patched shader does not
	 * declare gets location -1, and GL ignores uniform calls made at -1, so a broken patch fails
	 * silently rather than with an error.
	 */
	private final int program, shift, viewport, opacity, ebo, matrixAt, moveAt, originAt, wAt, clipH, clipRx, clipRy, clipS, videoAt, shapeBuffer, shapeTexture, shapeAt;
	/**
	 * shapeCap counts vec4 slots of 16 bytes each, so 256 slots is 4096 bytes. shapeUsed is the
	 * next free slot in this frame, and lastShapeAt is where the most recent record starts.
	 */
	private int shapeCap = 256, shapeUsed, lastShapeAt = -1;
	/**
	 * Compared by identity, not by equals, so only the same list object reuses a record;
	 * shapeStorage sets it to null whenever the buffer is emptied.
	 */
	private List<ShapeClip> lastShapes;
	// Video plane textures by image key.
	private final Map<String, GlVideoTextures> videos = new HashMap<>();
	/** Source of the video plane textures and of the import capabilities. */
	private final GlVideoImport cards = new GlVideoImport();
	/** uVideo parameters for a draw that is not a video: all zero, so uVideo[3].w reads 0. */
	private static final float[] NO_VIDEO = new float[24];
	/**
	 * True while uVideo holds a video's parameters, so they are zeroed once on the first non-video
	 * draw and not on every draw.
	 */
	private boolean videoOn;
	/**
	 * Frame coordinates of the current target's top left: zero for the frame itself, and set by
	 * aim for offscreen passes. Scissor rectangles and the uOrigin uniform both depend on these.
	 */
	private int originX, originY;
	// The frame's size as begin() set it; aim() changes width and height for offscreen passes.
	private int rootWidth, rootHeight;
	/** Created on first pushLayer, so a context with no flattened layer never pays for the offscreen path. */
	private GlEffects effects;
	/** Whether effect passes keep their results between frames. */
	private boolean keepEffects = true;
	/**
	 * A 1x1 single-channel texture holding one zero byte, bound whenever a draw's glyph page or
	 * image has no texture, so a glyph quad sampling it gets zero coverage.
	 */
	private final int blank;
	// Glyph atlas pages by page id, as red-channel textures.
	private final Map<Integer, Integer> pages = new HashMap<>();
	// Image textures by src, and the pixel size each was created at, so a same-size update reuses its texture.
	private final Map<String, Integer> images = new HashMap<>();
	/**
	 * Holds {width, height} per src, which imageTexture uses to decide whether an upload can
	 * overwrite the existing texture in place.
	 */
	private final Map<String, int[]> imageSizes = new HashMap<>();
	/**
	 * Size of the current target: the frame's after begin and the offscreen target's after aim.
	 * The scissor y flip in draws depends on it.
	 */
	private int width, height;
	/**
	 * Number of quads the shared index buffer currently covers; ensure only ever grows it.
	 */
	private int indexed;
	// A kept run's vertex array and vertex buffer, with the buffer's size in bytes.
	private record Run(int vao, int vbo, int bytes) {
	}

	/**
	 * Per-frame owner tracking, shared with the kept runs and, once they exist, with the effect
	 * passes.
	 */
	private final FrameOwners owners = new FrameOwners();
	/**
	 * KeptRuns decides when a run is uploaded or dropped; these callbacks turn that into vertex
	 * array work and keep keptBytes in step.
	 */
	private final KeptRuns<Run> runs = new KeptRuns<>(new KeptRuns.Gpu<>() {
		public Run upload(QuadBuffer quads) { return GlBackend.this.upload(quads); }
		public void free(Run run) {
			GL33C.glDeleteVertexArrays(run.vao);
			GL33C.glDeleteBuffers(run.vbo);
			// Subtracts the same byte count upload added, so keptBytes always equals the bytes of
			// the runs still alive.
			keptBytes -= run.bytes;
		}
	});
	/** Bytes uploaded in total, and bytes held by kept runs. */
	private long uploaded, keptBytes;
	/** The GL state found when a frame opens, restored at its end; and the pixel-upload state held around uploads. */
	private final GlState found = new GlState(), held = new GlState();
	/**
	 * Set by the first begin and cleared by end, so nested or repeated begin calls save the found
	 * state only once.
	 */
	private boolean open;

	/**
	 * Must run with a GL context current on this thread, because every field is filled by GL
	 * calls.
	 */
	public GlBackend() {
		runs.owners(owners);
		// Passes the context's largest texture side to TextureLimit.
		TextureLimit.side(GL33C.glGetInteger(GL33C.GL_MAX_TEXTURE_SIZE));
		program = program(VERTEX, FRAGMENT);
		shift = GL33C.glGetUniformLocation(program, "uShift");
		matrixAt = GL33C.glGetUniformLocation(program, "uM");
		moveAt = GL33C.glGetUniformLocation(program, "uT");
		wAt = GL33C.glGetUniformLocation(program, "uW");
		originAt = GL33C.glGetUniformLocation(program, "uOrigin");
		viewport = GL33C.glGetUniformLocation(program, "uViewport");
		opacity = GL33C.glGetUniformLocation(program, "uOpacity");
		clipH = GL33C.glGetUniformLocation(program, "uClipH");
		clipRx = GL33C.glGetUniformLocation(program, "uClipRx");
		clipRy = GL33C.glGetUniformLocation(program, "uClipRy");
		clipS = GL33C.glGetUniformLocation(program, "uClipS");
		videoAt = GL33C.glGetUniformLocation(program, "uVideo");
		shapeAt = GL33C.glGetUniformLocation(program, "uShapeAt");
		// The units the shader reads are selections of this program's, so they are set once here and
		// survive whatever unit gets bound for uploads later.
		int using = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
		// Sampler units are program state, so the program is bound briefly to set them and the
		// caller's program is put back afterwards.
		GL33C.glUseProgram(program);
		GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "uPlane1"), 1);
		GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "uPlane2"), 2);
		GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "uShapes"), 3);
		GL33C.glUseProgram(using);
		shapeBuffer = GL33C.glGenBuffers();
		shapeTexture = GL33C.glGenTextures();
		// Allocates the clip buffer and attaches it to its buffer texture before any frame begins.
		shapeStorage();
		ebo = GL33C.glGenBuffers();
		blank = GL33C.glGenTextures();
		// The blank upload runs between hold and release, so the pixel-upload state and the bound
		// 2D texture are left as they were.
		int was = hold();
		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, blank);
		ByteBuffer one = MemoryUtil.memAlloc(1).put(0, (byte) 0);
		GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_R8, 1, 1, 0, GL33C.GL_RED, GL33C.GL_UNSIGNED_BYTE, one);
		MemoryUtil.memFree(one);
		release(was);
		// Starts the index buffer at 4096 quads, which is 24576 indices or 98304 bytes.
		ensure(4096);
	}

	/** Reallocates the shaped-clip buffer at shapeCap vec4s, attaches it to the buffer texture, and empties it. */
	private void shapeStorage() {
		// Uses the copy-write target and restores its previous binding, so the array and element
		// bindings (the element one is part of the bound vertex array) are never touched.
		int was = GL33C.glGetInteger(GL33C.GL_COPY_WRITE_BUFFER);
		GL33C.glBindBuffer(GL33C.GL_COPY_WRITE_BUFFER, shapeBuffer);
		// Passing a size without data gives new, empty storage. Commands issued earlier still read
		// the old contents, so draws already issued this frame keep their clip records.
		GL33C.glBufferData(GL33C.GL_COPY_WRITE_BUFFER, shapeCap * 16L, GL33C.GL_STREAM_DRAW);
		GL33C.glBindBuffer(GL33C.GL_COPY_WRITE_BUFFER, was);
		// glTexBuffer acts on the texture bound to the active unit, so unit 3 and its buffer
		// binding are switched and then both restored.
		int unit = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
		GL33C.glActiveTexture(GL33C.GL_TEXTURE3);
		int bound = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_BUFFER);
		GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, shapeTexture);
		GL33C.glTexBuffer(GL33C.GL_TEXTURE_BUFFER, GL33C.GL_RGBA32F, shapeBuffer);
		GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, bound);
		GL33C.glActiveTexture(unit);
		// After a reallocation nothing is stored, so slots start again at zero and no old list may
		// be matched to an old offset.
		shapeUsed = 0;
		lastShapes = null;
	}

	/** Uploads a draw's shaped clips and returns their record's offset, or -1 for none. Consecutive draws
	 *  under one clip share the record. */
	private int shapes(RasterBackend.Place place) {
		// A draw's shapes count only when the place is clipped; otherwise, or with an empty list,
		// the shader gets -1 and shapesCover returns full coverage.
		List<ShapeClip> list = place.clipped() ? place.shapes : null;
		if (list == null || list.isEmpty()) {
			return -1;
		}
		// Consecutive draws under the same list object reuse one record, so the record is written
		// only once.
		if (list == lastShapes) {
			return lastShapeAt;
		}
		// The shader reads the record as vec4s: the first one's x is the shape count, then five
		// vec4s per shape (matrix, translation with half size, x radii, y radii and corner
		// shapes). So n counts vec4 slots.
		float[] record = ClipShader.pack(list);
		int n = record.length / 4;
		// Growth doubles the capacity or fits twice the record, whichever is larger, and empties
		// the buffer. For example, with 250 of 256 slots used and an 11-slot record, the capacity
		// becomes 512 and this record is written at slot 0.
		if (shapeUsed + n > shapeCap) {
			shapeCap = Math.max(shapeCap * 2, n * 2);
			shapeStorage();
		}
		int was = GL33C.glGetInteger(GL33C.GL_COPY_WRITE_BUFFER);
		GL33C.glBindBuffer(GL33C.GL_COPY_WRITE_BUFFER, shapeBuffer);
		// The byte offset is slot times 16; for example, slot 3 starts at byte 48.
		GL33C.glBufferSubData(GL33C.GL_COPY_WRITE_BUFFER, (long) shapeUsed * 16L, record);
		GL33C.glBindBuffer(GL33C.GL_COPY_WRITE_BUFFER, was);
		lastShapes = list;
		lastShapeAt = shapeUsed;
		shapeUsed += n;
		return lastShapeAt;
	}

	/**
	 * Throws with the compiler's log if the source fails to compile.
	 */
	static int compile(int type, String source) {
		int sh = GL33C.glCreateShader(type);
		GL33C.glShaderSource(sh, source);
		GL33C.glCompileShader(sh);
		if (GL33C.glGetShaderi(sh, GL33C.GL_COMPILE_STATUS) == GL33C.GL_FALSE) {
			throw new IllegalStateException(GL33C.glGetShaderInfoLog(sh));
		}
		return sh;
	}

	/**
	 * Compiles both shaders and links them; the vertex shader is deleted when the fragment shader
	 * fails to compile.
	 */
	static int program(String vertex, String fragment) {
		int vs = compile(GL33C.GL_VERTEX_SHADER, vertex);
		int fs;
		try {
			fs = compile(GL33C.GL_FRAGMENT_SHADER, fragment);
		} catch (RuntimeException e) {
			GL33C.glDeleteShader(vs);
			throw e;
		}
		return link(vs, fs);
	}

	/**
	 * Throws with the link log on failure. After a successful link the shader objects are deleted,
	 * since the program keeps what it needs.
	 */
	static int link(int vs, int fs) {
		int p = GL33C.glCreateProgram();
		GL33C.glAttachShader(p, vs);
		GL33C.glAttachShader(p, fs);
		GL33C.glLinkProgram(p);
		if (GL33C.glGetProgrami(p, GL33C.GL_LINK_STATUS) == GL33C.GL_FALSE) {
			throw new IllegalStateException(GL33C.glGetProgramInfoLog(p));
		}
		GL33C.glDeleteShader(vs);
		GL33C.glDeleteShader(fs);
		return p;
	}

	/** Grows the shared index buffer to cover at least {@code quads} (a fixed 0,1,2,0,2,3 pattern per quad). */
	private void ensure(int quads) {
		// Nothing is reallocated while the current buffer already covers the request.
		if (quads <= indexed) {
			return;
		}
		// Grows at least to double, so a run of many sizes does not rebuild it each time. For
		// example, with 4096 quads indexed and 5000 requested, n is 8192.
		int n = Math.max(quads, indexed * 2);
		IntBuffer ix = MemoryUtil.memAllocInt(n * 6);
		for (int q = 0; q < n; q++) {
			// Each quad's four vertices form two triangles; quad 1 gives the indices 4,5,6,4,6,7.
			ix.put(q * 4).put(q * 4 + 1).put(q * 4 + 2).put(q * 4).put(q * 4 + 2).put(q * 4 + 3);
		}
		ix.flip();
		// Bound through the copy-write target, because binding the element target would rewrite
		// the element buffer of whichever vertex array is currently bound.
		int was = GL33C.glGetInteger(GL33C.GL_COPY_WRITE_BUFFER);
		GL33C.glBindBuffer(GL33C.GL_COPY_WRITE_BUFFER, ebo);
		GL33C.glBufferData(GL33C.GL_COPY_WRITE_BUFFER, ix, GL33C.GL_STATIC_DRAW);
		GL33C.glBindBuffer(GL33C.GL_COPY_WRITE_BUFFER, was);
		MemoryUtil.memFree(ix);
		indexed = n;
	}

	/**
	 * Creates the vertex array and vertex buffer for one run and leaves that vertex array bound.
	 */
	private Run upload(QuadBuffer quads) {
		ensure(quads.quads());
		float[] v = quads.vertices();
		// Four vertices per quad, 24 floats per vertex.
		int n = quads.quads() * 4 * QuadBuffer.FLOATS;
		// The byte size is the float count times 4; for example, 3 quads give 288 floats and 1152
		// bytes.
		Run run = new Run(GL33C.glGenVertexArrays(), GL33C.glGenBuffers(), n * 4);
		GL33C.glBindVertexArray(run.vao);
		GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, run.vbo);
		// The vertex array can be longer than the quads it holds, so when it is, only the first n
		// floats are copied into a temporary direct buffer.
		if (v.length == n) {
			GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, v, GL33C.GL_STATIC_DRAW);
		} else {
			FloatBuffer part = MemoryUtil.memAllocFloat(n).put(v, 0, n).flip();
			GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, part, GL33C.GL_STATIC_DRAW);
			MemoryUtil.memFree(part);
		}
		int stride = QuadBuffer.FLOATS * Float.BYTES, offset = 0;
		// The attribute sizes add up to 24 floats, matching the stride: pos at offset 0, uv at 2,
		// color at 4, local at 8, half at 10, radii at 12, stroke and mode at 16, radii y at 18,
		// clip at 22. Each index matches a layout location in VERTEX.
		for (int i = 0; i < SIZES.length; i++) {
			GL33C.glEnableVertexAttribArray(i);
			GL33C.glVertexAttribPointer(i, SIZES[i], GL33C.GL_FLOAT, false, stride, (long) offset * Float.BYTES);
			offset += SIZES[i];
		}
		// Binding the index buffer while this vertex array is bound stores it in the vertex array,
		// so draw only needs to bind the vertex array.
		GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, ebo);
		// uploaded only ever grows, while keptBytes drops again when KeptRuns frees the run.
		uploaded += run.bytes;
		keptBytes += run.bytes;
		return run;
	}

	/** Holds the pixel-upload state and returns the bound 2D texture, for {@link #release} to rebind. */
	private int hold() {
		// Must be paired with release, which rebinds the returned texture and puts the
		// pixel-upload state back.
		held.holdPixels();
		return GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
	}

	private void release(int texture) {
		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
		held.releasePixels();
	}

	/** floats per attribute: pos, uv, color, local, half, radii x, stroke and mode, radii y, clip. */
	private static final int[] SIZES = {2, 2, 4, 2, 2, 4, 2, 4, 2};

	/** Bytes uploaded to vertex buffers so far. */
	public long uploadedBytes() {
		return uploaded;
	}

	/** Vertex buffers the kept runs hold. */
	public int keptBuffers() {
		return runs.buffers();
	}

	public long keptBytes() {
		return keptBytes;
	}

	public Mode mode() {
		return Mode.DIRECT;
	}

	public boolean quads() {
		return true;
	}

	public void begin(int width, int height, float scale) {
		// A second begin before end keeps the first saved state, so end restores what was there
		// before the frame opened.
		if (!open) {
			// Save the GL state found, once per open frame.
			found.save();
			open = true;
		}
		this.width = width;
		this.height = height;
		rootWidth = width;
		rootHeight = height;
		owners.begin();
		runs.begin();
		GL33C.glViewport(0, 0, width, height);
		GL33C.glEnable(GL33C.GL_BLEND);
		// Colour blends by source alpha, while alpha adds source alpha plus the remaining
		// destination alpha, so a target's alpha stays right for later compositing. For example,
		// 0.5 over 0.5 gives 0.75.
		GL33C.glBlendFuncSeparate(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
		GL33C.glUseProgram(program);
		GL33C.glUniform2f(viewport, width, height);
		// Clip records are offsets into this frame's buffer, so every frame starts with an empty
		// buffer.
		shapeStorage();
		// The buffer texture stays bound on unit 3 for the whole frame, and unit 0 is left active
		// because draws bind their textures on the active unit.
		GL33C.glActiveTexture(GL33C.GL_TEXTURE3);
		GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, shapeTexture);
		GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
		if (effects != null) {
			effects.reset();
			effects.passes().begin();
			// Offscreen passes move the origin through aim, so each frame sets it back to zero
			// when effects exist. Without effects the uniform keeps its initial zero.
			GL33C.glUniform2f(originAt, originX = 0, originY = 0);
		}
	}

	public void surface(Object surface) {
		owners.surface(surface);
	}

	public int effects() {
		return 47;
	}

	/**
	 * A reused layer's held runs are passed to the kept runs before the effect stack sees the
	 * layer.
	 */
	public void pushLayer(RasterBackend.Layer layer) {
		if (layer.reuse && layer.held != null) {
			runs.hold(layer.held);
		}
		if (effects == null) {
			// Created on the first layer, taking the current keep setting and the shared frame
			// owners.
			effects = new GlEffects(this);
			effects.passes().keeping(keepEffects);
			effects.passes().owners(owners);
		}
		effects.push(layer);
	}

	public boolean keeps(RasterBackend.Layer layer) {
		return effects != null && effects.keeps(layer);
	}

	public void keepEffects(boolean on) {
		// Stored as well as forwarded, so an effects object created later starts with the same
		// setting.
		keepEffects = on;
		if (effects != null) {
			effects.passes().keeping(on);
		}
	}

	/**
	 * The order is passes, kept results, kept bytes and backdrops kept; all four are zero before
	 * any layer has been pushed.
	 */
	public long[] effectStats() {
		return effects == null ? new long[4] : new long[]{
				effects.passes().passes(), effects.passes().keptResults(),
				effects.passes().keptBytes(), effects.passes().backdropsKept()};
	}

	public void frameBase(long base) {
		// Only stored and returned here; it starts at Long.MIN_VALUE.
		frameBase = base;
	}

	public long frameBase() {
		return frameBase;
	}

	private long frameBase = Long.MIN_VALUE;

	/**
	 * Set by abandon, after which close returns without making GL calls.
	 */
	private boolean lost;

	public void popLayer(RasterBackend.Layer layer) {
		if (effects != null) {
			effects.pop(layer);
		}
	}

	public Object target(int width, int height) {
		return GlEffects.make(width, height);
	}

	public void free(Object target) {
		GlEffects.free((GlEffects.Target) target);
	}

	private TexturePool pool;

	public void pool(TexturePool pool) {
		this.pool = pool;
	}

	// Created on first use when none was set.
	TexturePool pool() {
		// Made on first use with this backend and a fixed byte limit, and kept afterwards.
		return pool = pool == null ? new TexturePool(this, 536870912L) : pool;
	}

	int rootWidth() {
		return rootWidth;
	}

	int rootHeight() {
		return rootHeight;
	}

	/** Points drawing at an offscreen framebuffer whose top left sits at (x, y) in frame coordinates. */
	void aim(int fbo, int x, int y, int w, int h) {
		GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
		GL33C.glViewport(0, 0, w, h);
		GL33C.glEnable(GL33C.GL_BLEND);
		GL33C.glBlendFuncSeparate(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
		GL33C.glUseProgram(program);
		GL33C.glUniform2f(viewport, w, h);
		// Quads keep frame coordinates; the shader subtracts the target's origin.
		GL33C.glUniform2f(originAt, x, y);
		// Draws sample on unit 0.
		GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
		this.width = w;
		this.height = h;
		originX = x;
		originY = y;
	}

	/**
	 * Copies the rectangle x, y, w, h of the page's texels into the page's texture. The texture is
	 * created at full page size the first time the page id is seen.
	 */
	public void glyphs(GlyphAtlas.Page page, int x, int y, int w, int h) {
		int size = page.size();
		int was = hold();
		Integer known = pages.get(page.id());
		if (known == null) {
			int t = GL33C.glGenTextures();
			GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, t);
			// One red channel: the shader reads it as glyph coverage and takes the ink from the quad colour.
			GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR);
			GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
			GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
			GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
			// Alignment 1 is needed because single-byte rows of odd width are not padded to 4
			// bytes; release puts the previous setting back.
			GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 1);
			GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_R8, size, size, 0, GL33C.GL_RED, GL33C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
			pages.put(page.id(), t);
		} else {
			GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, known);
		}
		ByteBuffer rows = MemoryUtil.memAlloc(w * h);
		byte[] texels = page.texels();
		for (int r = 0; r < h; r++) {
			// The source row starts at (y + r) * size + x; for example, page size 512 with x 10, y
			// 3 and r 0 reads from byte 1546.
			rows.put(texels, (y + r) * size + x, w);
		}
		rows.flip();
		GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 1);
		GL33C.glTexSubImage2D(GL33C.GL_TEXTURE_2D, 0, x, y, w, h, GL33C.GL_RED, GL33C.GL_UNSIGNED_BYTE, rows);
		MemoryUtil.memFree(rows);
		release(was);
	}

	public void freeGlyphs(int page) {
		Integer texture = pages.remove(page);
		if (texture != null) {
			GL33C.glDeleteTextures(texture);
		}
	}

	public long deviceMemory() {
		try {
			// Without the extension, or if the query throws, the result is 0.
			if (!GL.getCapabilities().GL_NVX_gpu_memory_info) {
				return 0;
			}
			int kib = GL33C.glGetInteger(0x9047); // GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX
			GL33C.glGetError(); // clears any error the query raised
			// A negative reading is clamped to 0 before converting KiB to bytes.
			return Math.max(0, kib) * 1024L;
		} catch (RuntimeException ignored) {
			return 0;
		}
	}

	/**
	 * One key can hold an image texture, video plane textures or both, so both maps are cleared.
	 */
	public void freeImage(String key) {
		Integer texture = images.remove(key);
		imageSizes.remove(key);
		if (texture != null) {
			GL33C.glDeleteTextures(texture);
		}
		GlVideoTextures video = videos.remove(key);
		if (video != null) {
			video.close();
		}
	}

	/** GL takes decoded pictures as planes, so the compositor need not convert. */
	public boolean videoPlanes() {
		return true;
	}

	/**
	 * Uploads the frame into the key's plane textures, creating them on first use.
	 */
	public void video(String key, VideoFrame frame) {
		GlVideoTextures v = textures(key);
		v.show(frame, null);
		v.finish();
	}

	/** The key's plane textures, created on first use. */
	public VideoStager videoStager(String key) {
		return textures(key);
	}

	private GlVideoTextures textures(String key) {
		// The textures are created through the video import on the first request for a key.
		return videos.computeIfAbsent(key, k -> cards.textures());
	}

	/** The GPU frame kinds the video import accepts. */
	public Set<GpuImage.Kind> videoImports() {
		return cards.videoImports();
	}

	public long[] videoModifiers(GpuImage.Kind kind, VideoFrame.Format layout) {
		return cards.videoModifiers(kind, layout);
	}

	public byte[] deviceUuid() {
		return cards.deviceUuid();
	}

	public void image(DecodedImage image) {
		ByteBuffer px = image.pixels();
		// A decoded image without pixel data leaves any existing texture as it is.
		if (px == null) {
			return;
		}
		int was = hold();
		imageTexture(image, px);
		release(was);
	}

	private void imageTexture(DecodedImage image, ByteBuffer px) {
		Integer old = images.get(image.src());
		int[] was = imageSizes.get(image.src());
		// An existing texture is overwritten in place only when the size is unchanged and the
		// image is not nearest-filtered; any other case deletes it and creates a new texture with
		// fresh filter and wrap settings.
		if (old != null && was != null && was[0] == image.width() && was[1] == image.height() && !image.nearest()) {
			GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, old);
			GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 1);
			GL33C.glTexSubImage2D(GL33C.GL_TEXTURE_2D, 0, 0, 0, image.width(), image.height(), GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, px);
			return;
		}
		images.remove(image.src());
		if (old != null) {
			GL33C.glDeleteTextures(old);
		}
		// The size is recorded before creation, so the next upload of the same src can take the
		// in-place path.
		imageSizes.put(image.src(), new int[]{image.width(), image.height()});
		int t = GL33C.glGenTextures();
		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, t);
		int filter = image.nearest() ? GL33C.GL_NEAREST : GL33C.GL_LINEAR;
		GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, filter);
		GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, filter);
		GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
		GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
		GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 1);
		GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, image.width(), image.height(), 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, px);
		images.put(image.src(), t);
	}

	public void draw(OpChunk ops, QuadBuffer quads, RasterBackend.Place place) {
		if (quads == null || quads.quads() == 0) {
			return;
		}
		// KeptRuns returns a cached or freshly uploaded run for this place and target; null means
		// nothing is drawn.
		Run run = runs.draw(quads, place, originX, originY, width, height);
		if (run == null) {
			return;
		}
		GL33C.glBindVertexArray(run.vao);
		// The transform and opacity uniforms are set once per run, before the per-draw textures,
		// clips and scissors.
		uniforms(place);
		// The draw's shaped-clip record, or -1 for none.
		GL33C.glUniform1i(shapeAt, shapes(place));
		draws(quads, place);
	}

	/** Sets the draw's shift, opacity and transform: the 3x3 matrix when present, else the 2x3 affine one, else
	 * identity. */
	private void uniforms(RasterBackend.Place place) {
		GL33C.glUniform2f(shift, place.dx, place.dy);
		GL33C.glUniform1f(opacity, place.opacity);
		float[] m = place.matrix;
		float[] h = place.matrix3;
		if (h != null) {
			GL33C.glUniform4f(matrixAt, h[0], h[3], h[1], h[4]);
			GL33C.glUniform2f(moveAt, h[2], h[5]);
			GL33C.glUniform3f(wAt, h[6], h[7], h[8]);
		} else {
			GL33C.glUniform4f(matrixAt, m == null ? 1 : m[0], m == null ? 0 : m[1], m == null ? 0 : m[2], m == null ? 1 : m[3]);
			GL33C.glUniform2f(moveAt, m == null ? 0 : m[4], m == null ? 0 : m[5]);
			// A w row of (0,0,1) makes w 1, so the vertex shader's divide and origin scaling do
			// nothing for affine draws.
			GL33C.glUniform3f(wAt, 0, 0, 1);
		}
	}

	/** Issues the run's draws, binding each one's texture, rounded clip and scissor, and skipping draws whose
	 * scissor is empty. Scissor rectangles are in frame pixels, y down, so they are flipped for GL. */
	private void draws(QuadBuffer quads, RasterBackend.Place place) {
		List<QuadBuffer.Draw> list = quads.draws();
		int bound = -1;
		// -1 unknown, 0 off, 1 on: the scissor test is switched only when it changes.
		int scissor = -1;
		// Starts true so the first draw without a rounded clip turns off any clip a previous run
		// left in uClipH.
		boolean round = true;
		int n = list.size();
		for (int i = 0; i < n; i++) {
			QuadBuffer.Draw d = list.get(i);
			int[] cut = place.cut(d.scissor());
			// A draw whose combined scissor has no width or height is skipped without a draw call.
			if (cut != null && (cut[2] <= 0 || cut[3] <= 0)) {
				continue;
			}
			// With no video textures and no video parameters loaded, the plain lookup is used and
			// uVideo is left alone.
			int texture = videos.isEmpty() && !videoOn ? texture(d, quads) : videoTexture(d, quads);
			if (texture != bound) {
				bound = texture;
				GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
			}
			float[] rd = d.round();
			if (rd != null) {
				// The shader enables the rounded clip when uClipH.z is 1; the clip's half size is
				// in the first two slots, then the corner radii in x, the radii in y and the
				// corner shapes.
				GL33C.glUniform4f(clipH, rd[2], rd[3], 1, 0);
				GL33C.glUniform4f(clipRx, rd[4], rd[5], rd[6], rd[7]);
				GL33C.glUniform4f(clipRy, rd[8], rd[9], rd[10], rd[11]);
				GL33C.glUniform4f(clipS, rd[12], rd[13], rd[14], rd[15]);
				round = true;
			} else if (round) {
				GL33C.glUniform4f(clipH, 0, 0, 0, 0);
				round = false;
			}
			if (cut == null) {
				if (scissor != 0) {
					GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
				}
				scissor = 0;
			} else {
				if (scissor != 1) {
					GL33C.glEnable(GL33C.GL_SCISSOR_TEST);
				}
				scissor = 1;
				// Relative to the current target's origin, with GL's y up.
				GL33C.glScissor(cut[0] - originX, height - (cut[1] - originY) - cut[3], cut[2], cut[3]);
			}
			// The offset is in bytes: six 4-byte indices per quad, so first quad 10 starts at byte
			// 240.
			GL33C.glDrawElements(GL33C.GL_TRIANGLES, d.quads() * 6, GL33C.GL_UNSIGNED_INT, d.firstQuad() * 6L * Integer.BYTES);
		}
		// The scissor test is always left off after a run.
		if (scissor != 0) {
			GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
		}
	}

	/**
	 * For a draw of a video image: binds its second and third planes on units 1 and 2, loads its parameters and
	 * returns its first plane. Otherwise clears the video parameters if a video was on and returns the plain texture.
	 */
	private int videoTexture(QuadBuffer.Draw d, QuadBuffer quads) {
		// Only an image draw with an id in range whose key has video textures takes the video
		// path.
		GlVideoTextures v = d.texture() == 2 && d.id() < quads.images().size() ? videos.get(quads.images().get(d.id()).key()) : null;
		if (v == null) {
			if (videoOn) {
				GL33C.glUniform4fv(videoAt, NO_VIDEO);
			}
			videoOn = false;
			return texture(d, quads);
		}
		GL33C.glActiveTexture(GL33C.GL_TEXTURE1);
		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, v.texture(1));
		GL33C.glActiveTexture(GL33C.GL_TEXTURE2);
		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, v.texture(2));
		GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
		// The 24 parameter floats fill the six vec4s of uVideo; the shader sees a video because
		// uVideo[3].w is nonzero.
		GL33C.glUniform4fv(videoAt, v.params);
		videoOn = true;
		return v.texture(0);
	}

	// Texture kind 1 is a glyph page, 2 an image; anything else samples the blank texture.
	private int texture(QuadBuffer.Draw d, QuadBuffer quads) {
		// A missing glyph page samples blank, so the glyph quad draws with zero coverage.
		if (d.texture() == 1) {
			return pages.getOrDefault(d.id(), blank);
		}
		// An image id beyond the run's image list, or an image with no texture yet, also samples
		// blank.
		if (d.texture() == 2 && d.id() < quads.images().size()) {
			Integer t = images.get(quads.images().get(d.id()).key());
			return t == null ? blank : t;
		}
		return blank;
	}

	public void end() {
		// The kept runs and the effect passes close the frame before the saved state is restored.
		runs.end();
		if (effects != null) {
			effects.passes().end();
		}
		// Put back the GL state begin() found.
		if (open) {
			found.restore();
		}
		open = false;
	}

	/** The context is gone; forget its handles without touching the GL they named. */
	public void abandon() {
		lost = true;
		for (GlVideoTextures v : videos.values()) {
			v.abandon();
		}
		videos.clear();
		images.clear();
		pages.clear();
		effects = null;
		pool = null;
	}

	public void close() {
		// After abandon the context is gone, so nothing is deleted.
		if (lost) {
			return;
		}
		// Effects and the pool are cleared first, then textures, video planes, clip storage, runs,
		// the index buffer and the program.
		if (effects != null) {
			effects.close();
		}
		effects = null;
		if (pool != null) {
			pool.clear();
		}
		for (int t : pages.values()) {
			GL33C.glDeleteTextures(t);
		}
		for (int t : images.values()) {
			GL33C.glDeleteTextures(t);
		}
		for (GlVideoTextures v : videos.values()) {
			v.close();
		}
		cards.close();
		pages.clear();
		images.clear();
		videos.clear();
		GL33C.glDeleteTextures(blank);
		GL33C.glDeleteTextures(shapeTexture);
		GL33C.glDeleteBuffers(shapeBuffer);
		runs.close();
		GL33C.glDeleteBuffers(ebo);
		GL33C.glDeleteProgram(program);
	}
}
