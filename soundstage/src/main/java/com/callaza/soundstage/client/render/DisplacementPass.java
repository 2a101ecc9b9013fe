/*
 * Displaces copies of a retained mesh on the GPU with OpenGL transform feedback, one displaced
 * copy for each travel value a source claims in a frame. create uploads a rest mesh and per-vertex
 * weight and code buffers into a Source. Callers ask Source.slotFor for a travel, which also
 * resizes the copy mesh to the slot capacity. displaceAll runs a generated vertex shader over the
 * rest vertices once per claimed travel and captures the rewritten bytes into the matching copy,
 * and endFrame clears the frame's slots. Programs are cached by vertex layout, and any failure
 * turns the pass off for the session through the shared usable flag.
 */
package com.callaza.soundstage.client.render;

import com.callaza.soundstage.core.CopySlots;

import dev.calbevel.armalib.platform.client.render.RenderBackend;
import dev.calbevel.armalib.render.RetainedMesh;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

final class DisplacementPass {

    /**
     * Cleared when a program cannot be built or a pass throws; nothing sets it back, so the pass
     * stays off for the rest of the session.
     */
    private static boolean usable = true;

    private DisplacementPass() {
    }

    static boolean isUsable() {
        // Also false whenever the render backend is not OpenGL, since every step here issues GL
        // calls.
        return usable && RenderBackend.isOpenGl();
    }

    /** One retained source buffer the pass knows how to displace. */
    static final class Source implements AutoCloseable {
        /**
         * The undisplaced mesh, uploaded with one copy; its vertex buffer is the shader's input.
         */
        final RetainedMesh rest;
        /**
         * Equals rest.vertexCount(), which create checks against the weight and code arrays and
         * against the vertex group.
         */
        final int vertexCount;
        final int stride;
        final int positionOffset;
        final int normalOffset;
        /**
         * GL buffer names holding one float weight and one int code per vertex, read as separate
         * attributes.
         */
        final int weightBuffer;
        final int codeBuffer;
        /**
         * Zero until the first displaceAll that reaches this source creates it; reused after that.
         */
        private int vertexArray;
        /**
         * Holds one vertexCount * stride byte block per slot, with slot i starting at i times that
         * size; null until the first slotFor.
         */
        private RetainedMesh copies;
        private final CopySlots slots = new CopySlots();
        /**
         * Builds a mesh with the given number of copies: called with 1 for the rest mesh and with
         * the slot capacity for the copies.
         */
        private final IntFunction<RetainedMesh> uploader;
        // Whether the pass wrote the copies this frame.
        private boolean displaced;
        /**
         * Makes close idempotent and makes displaceAll skip the source.
         */
        private boolean closed;

        private Source(RetainedMesh rest, int vertexCount, int stride, int positionOffset,
                       int normalOffset, int weightBuffer, int codeBuffer,
                       IntFunction<RetainedMesh> uploader) {
            this.rest = rest;
            this.vertexCount = vertexCount;
            this.stride = stride;
            this.positionOffset = positionOffset;
            this.normalOffset = normalOffset;
            this.weightBuffer = weightBuffer;
            this.codeBuffer = codeBuffer;
            this.uploader = uploader;
        }

        /**
         * The copy slot for this travel, see {@link CopySlots#slotFor}. The copy
         * mesh is uploaded again whenever the slot capacity changes.
         */
        int slotFor(float travel) {
            // The slot is taken before the capacity check, so when a new slot grows the capacity,
            // the copy mesh is rebuilt large enough to hold it.
            int slot = slots.slotFor(travel);
            // A freshly uploaded mesh holds no displaced data; displaceAll writes every used slot
            // again on its next run.
            if (copies == null || copies.copies() != slots.capacity()) {
                if (copies != null) {
                    copies.close();
                }
                copies = uploader.apply(slots.capacity());
            }
            return slot;
        }

        boolean displaced() {
            // True only after displaceAll has written all used slots since the last endFrame; a
            // caught failure clears it on every source.
            return displaced;
        }

        RetainedMesh copies() {
            return copies;
        }

        /** Frame boundary: the slots end their frame and the copies count as unwritten. */
        void endFrame() {
            slots.endFrame();
            // Cleared so the previous frame's copies are not reported as written for this one.
            displaced = false;
        }

        long bytes() {
            int copySets = copies == null ? 0 : copies.copies();
            // Counts the rest copy plus each copy set at stride bytes per vertex, plus 8 bytes for
            // the weight and code. Example: 1000 vertices, stride 32 and 3 copies give 1000 * (32
            // * 4 + 8) = 136000.
            return (long) vertexCount * (stride * (1L + copySets) + 8L);
        }

        boolean isClosed() {
            return closed;
        }

        @Override
        public void close() {
            // Repeated calls return here, so GL names and meshes are released only once.
            if (closed) {
                return;
            }
            closed = true;
            // Zero means the vertex array was never created.
            if (vertexArray != 0) {
                GL30.glDeleteVertexArrays(vertexArray);
            }
            if (weightBuffer != 0) {
                GL15.glDeleteBuffers(weightBuffer);
            }
            if (codeBuffer != 0) {
                GL15.glDeleteBuffers(codeBuffer);
            }
            vertexArray = 0;
            // Both meshes are closed here, so a Source owns the rest and copy meshes once create
            // has returned it.
            rest.close();
            if (copies != null) {
                copies.close();
            }
            copies = null;
        }
    }

    /**
     * Uploads the weight and code arrays and opens the source. Returns null
     * when the pass cannot run this mesh; the rest mesh is closed in that case.
     */
    static Source create(IntFunction<RetainedMesh> uploader,
                         float[] weights, int[] codes,
                         int stride, int positionOffset, int normalOffset) {
        // The rest mesh is built first because its vertex count is the one checked against the
        // arrays.
        RetainedMesh rest = uploader.apply(1);
        int group = group(stride);
        // The vertex count must split into whole points of group vertices. Example: stride 26
        // gives group 2, so 1001 vertices are rejected.
        if (rest.vertexCount() != weights.length || rest.vertexCount() != codes.length
                || rest.vertexCount() % group != 0 || rest.glVertexBuffer() == 0) {
            rest.close();
            return null;
        }
        // The native staging buffers are freed in the finally block whether or not an upload
        // throws.
        FloatBuffer weightData = MemoryUtil.memAllocFloat(weights.length);
        IntBuffer codeData = MemoryUtil.memAllocInt(codes.length);
        // The caller's array buffer binding is saved and restored in finally, so the upload leaves
        // it as it was.
        int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int weightBuffer = 0;
        int codeBuffer = 0;
        try {
            weightBuffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, weightBuffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, weightData.put(weights).flip(), GL15.GL_STATIC_DRAW);
            codeBuffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, codeBuffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, codeData.put(codes).flip(), GL15.GL_STATIC_DRAW);
        } finally {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
            MemoryUtil.memFree(weightData);
            MemoryUtil.memFree(codeData);
        }
        return new Source(rest, rest.vertexCount(), stride, positionOffset, normalOffset,
                weightBuffer, codeBuffer, uploader);
    }

    /** Vertices packed per instance so that a run starts on a word boundary. */
    static int group(int stride) {
        // Returns the smallest vertex count whose combined size is a whole number of 4-byte words,
        // so every point the shader reads starts on a word. Example: stride 28 gives 1, stride 26
        // gives 2 (52 bytes), stride 27 gives 4 (108 bytes).
        return stride % 4 == 0 ? 1 : (stride % 2 == 0 ? 2 : 4);
    }

    /**
     * Matches the length of the Travel uniform array in the generated shader; used slots beyond it
     * are split into further draws.
     */
    private static final int TRAVELS_PER_DRAW = 64;
    /**
     * Reused for every batch; cleared and filled with at most TRAVELS_PER_DRAW floats before each
     * upload.
     */
    private static final FloatBuffer TRAVEL_UPLOAD = BufferUtils.createFloatBuffer(TRAVELS_PER_DRAW);
    /**
     * Keyed by stride and the two offsets; a null value records a layout whose build failed.
     */
    private static final Map<Long, Program> PROGRAMS = new HashMap<>();

    /**
     * travel is the location of the Travel uniform; group, words and wordAttributes describe how
     * one point packs its vertices into 32-bit words.
     */
    private record Program(int id, int travel, int group, int words, int wordAttributes) {
    }

    /**
     * Keeps the success message to one line per session.
     */
    private static boolean loggedFirstPass;

    /**
     * Writes the displaced vertices of every source that has used copy slots,
     * one instanced transform-feedback draw per batch of travels.
     */
    static void displaceAll(List<Source> sources) {
        if (!isUsable()) {
            return;
        }
        // Every binding and state the pass touches is captured first and restored in finally, so
        // callers find the GL state unchanged even after a failure.
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousVertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousArrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int previousFeedbackBuffer = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        boolean discardingBefore = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
        boolean feedbackBegun = false;
        try {
            // Nothing is rasterized; the pass only captures vertex output.
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            for (Source source : sources) {
                // Sources with no used slots or no copy mesh have nothing to write.
                if (source.closed || source.slots.used() == 0 || source.copies == null) {
                    continue;
                }
                int target = source.copies.glVertexBuffer();
                int input = source.rest.glVertexBuffer();
                if (target == 0 || input == 0) {
                    continue;
                }
                Program program = program(source.stride, source.positionOffset, source.normalOffset);
                if (program == null) {
                    // A layout that cannot be built disables the pass for every source; the return
                    // still runs finally, and sources not yet reached keep displaced false.
                    usable = false;
                    return;
                }
                GL20.glUseProgram(program.id);
                GL30.glBindVertexArray(vertexArray(source, program, input));

                // Each point covers group vertices. Example: 1000 vertices at stride 26 give group
                // 2 and 500 points.
                int points = source.vertexCount / program.group;
                // Byte size of one copy; each instance writes points * group * stride bytes,
                // exactly this much, so instance i of a batch fills copy base + i.
                long copyBytes = (long) source.vertexCount * source.stride;
                // Example: 70 used slots run as a batch of 64 at offset 0 and a batch of 6
                // starting at 64 * copyBytes.
                for (int base = 0; base < source.slots.used(); base += TRAVELS_PER_DRAW) {
                    int count = Math.min(TRAVELS_PER_DRAW, source.slots.used() - base);
                    TRAVEL_UPLOAD.clear();
                    TRAVEL_UPLOAD.put(source.slots.travels(), base, count).flip();
                    // The upload takes as many floats as the buffer holds after flip, so only the
                    // first count entries of Travel are set, and only that many instances read
                    // them.
                    GL20.glUniform1fv(program.travel, TRAVEL_UPLOAD);
                    // Binding only this batch's range makes the captured output land in slots base
                    // through base + count - 1.
                    GL30.glBindBufferRange(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, target,
                            (long) base * copyBytes, (long) count * copyBytes);
                    GL30.glBeginTransformFeedback(GL11.GL_POINTS);
                    // Tracked so finally can end capture if the draw throws mid-batch.
                    feedbackBegun = true;
                    GL31.glDrawArraysInstanced(GL11.GL_POINTS, 0, points, count);
                    GL30.glEndTransformFeedback();
                    feedbackBegun = false;
                }
                // Set only after every batch for the source has completed.
                source.displaced = true;
            }
            if (!loggedFirstPass) {
                loggedFirstPass = true;
                StaticMesh.LOGGER.info(
                        "Soundstage: driver suspension displaced by transform feedback "
                                + "under a shader pack; the pack's program draws it");
            }
        } catch (Throwable t) {
            // Turn the pass off for the session; the sources are drawn at rest.
            usable = false;
            // Clears the flag on every source, including ones already finished in this run, so
            // none reports its copies as written.
            for (Source source : sources) {
                source.displaced = false;
            }
            StaticMesh.LOGGER.warn(
                    "Soundstage: transform feedback failed; the driver suspension "
                            + "is drawn at rest under a shader pack for the rest of the session", t);
        } finally {
            // Runs after the catch block, so capture is ended even when the draw threw.
            if (feedbackBegun) {
                GL30.glEndTransformFeedback();
            }
            // Discard is switched off only if it was off before the pass.
            if (!discardingBefore) {
                GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            }
            // Binding indexed point 0 also sets the generic binding, so the saved generic binding
            // is restored after it.
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, 0);
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, previousFeedbackBuffer);
            GL30.glBindVertexArray(previousVertexArray);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArrayBuffer);
            GL20.glUseProgram(previousProgram);
        }
    }

    private static int vertexArray(Source source, Program program, int input) {
        // Built once per source; its layout depends on the program, which the source's stride and
        // offsets fix.
        if (source.vertexArray != 0) {
            return source.vertexArray;
        }
        int array = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(array);
        // One point spans group vertices, so consecutive points are groupBytes apart in the rest
        // buffer.
        int groupBytes = program.group * source.stride;
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, input);
        for (int attribute = 0; attribute < program.wordAttributes; attribute++) {
            // Each word attribute carries up to four words and starts 16 bytes further into the
            // point; the last one takes the remainder. Example: 13 words give sizes 4, 4, 4 and 1.
            int size = Math.min(4, program.words - attribute * 4);
            GL20.glEnableVertexAttribArray(attribute);
            // The integer form passes the raw bits without conversion, so float and byte fields
            // reach the shader unchanged.
            GL30.glVertexAttribIPointer(attribute, size, GL11.GL_UNSIGNED_INT,
                    groupBytes, (long) attribute * 16);
        }
        // Weight and code take the two locations after the word attributes, matching the names
        // bound in build.
        int weight = program.wordAttributes;
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, source.weightBuffer);
        GL20.glEnableVertexAttribArray(weight);
        // Each point reads group weights, packed as consecutive floats.
        GL20.glVertexAttribPointer(weight, program.group, GL11.GL_FLOAT,
                false, program.group * 4, 0L);
        int code = program.wordAttributes + 1;
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, source.codeBuffer);
        GL20.glEnableVertexAttribArray(code);
        GL30.glVertexAttribIPointer(code, program.group, GL11.GL_INT,
                program.group * 4, 0L);
        source.vertexArray = array;
        return array;
    }

    private static Program program(int stride, int positionOffset, int normalOffset) {
        // Stride fills the high 32 bits and each offset takes 16 bits; a normal offset of -1
        // becomes 0xFFFF.
        long key = (long) stride << 32
                | ((long) (positionOffset & 0xFFFF) << 16)
                | (normalOffset & 0xFFFF);
        Program program = PROGRAMS.get(key);
        // A failed build is stored as null, so containsKey keeps it from being
        // retried every frame.
        if (program == null && !PROGRAMS.containsKey(key)) {
            program = build(stride, positionOffset, normalOffset);
            PROGRAMS.put(key, program);
        }
        return program;
    }

    private static Program build(int stride, int positionOffset, int normalOffset) {
        int group = group(stride);
        // Example: stride 26 gives group 2, 13 words and 4 word attributes.
        int words = group * stride / 4;
        int wordAttributes = (words + 3) / 4;
        // The word attributes plus weight and code must fit in sixteen vertex attributes.
        if (wordAttributes + 2 > 16 || words > 64) {
            // The null result is cached by program, so this warning appears once per layout.
            StaticMesh.LOGGER.warn("Soundstage: a {}-byte vertex is too wide for the displacement pass",
                    stride);
            return null;
        }
        // The GLSL is generated for this exact layout, with every byte offset written into it as a
        // constant.
        String source = source(group, stride, positionOffset, normalOffset, words, wordAttributes);
        int id = 0;
        int shader = 0;
        try {
            shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            // A failed compile returns null; the finally block still deletes the shader.
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
                StaticMesh.LOGGER.warn("Soundstage: the displacement pass failed to compile: {}",
                        GL20.glGetShaderInfoLog(shader));
                return null;
            }
            // No fragment shader: rasterization is discarded during the pass.
            id = GL20.glCreateProgram();
            GL20.glAttachShader(id, shader);
            // Attribute locations are bound by number to match the vertex array layout.
            for (int attribute = 0; attribute < wordAttributes; attribute++) {
                // Locations bound here take effect at the link below, which is why they precede
                // it.
                GL20.glBindAttribLocation(id, attribute, "aWords" + attribute);
            }
            GL20.glBindAttribLocation(id, wordAttributes, "aWeight");
            GL20.glBindAttribLocation(id, wordAttributes + 1, "aCode");
            CharSequence[] varyings = new CharSequence[wordAttributes];
            for (int attribute = 0; attribute < wordAttributes; attribute++) {
                varyings[attribute] = "oWords" + attribute;
            }
            // Interleaved capture writes the outputs back to back, so each point's words land in
            // the same byte layout they were read from.
            GL30.glTransformFeedbackVaryings(id, varyings, GL30.GL_INTERLEAVED_ATTRIBS);
            GL20.glLinkProgram(id);
            if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == 0) {
                StaticMesh.LOGGER.warn("Soundstage: the displacement pass failed to link: {}",
                        GL20.glGetProgramInfoLog(id));
                GL20.glDeleteProgram(id);
                return null;
            }
            int travel = GL20.glGetUniformLocation(id, "Travel");
            StaticMesh.LOGGER.info(
                    "Soundstage: displacement pass ready for {}-byte vertices, Position at {}, "
                            + "Normal at {} ({} a run, {} words; program {})",
                    stride, positionOffset, normalOffset, group, words, id);
            return new Program(id, travel, group, words, wordAttributes);
        } catch (Throwable t) {
            // Any exception during the build yields null, which is cached like a compile failure.
            StaticMesh.LOGGER.warn("Soundstage: the displacement pass is unavailable", t);
            if (id != 0) {
                GL20.glDeleteProgram(id);
            }
            return null;
        } finally {
            if (shader != 0) {
                GL20.glDeleteShader(shader); // flagged for deletion until the program goes
            }
        }
    }

    private static String source(int group, int stride, int positionOffset, int normalOffset,
                                 int words, int wordAttributes) {
        // Version 3.30 provides the uintBitsToFloat and floatBitsToUint calls the generated code
        // relies on.
        StringBuilder glsl = new StringBuilder("#version 330 core\n\n");
        for (int attribute = 0; attribute < wordAttributes; attribute++) {
            glsl.append("in ").append(uintType(Math.min(4, words - attribute * 4)))
                    .append(" aWords").append(attribute).append(";\n");
        }
        // One weight and one code per vertex in the point: a scalar for group 1, otherwise a
        // vector.
        glsl.append("in ").append(group == 1 ? "float" : "vec" + group).append(" aWeight;\n");
        glsl.append("in ").append(group == 1 ? "int" : "ivec" + group).append(" aCode;\n");
        glsl.append("uniform float Travel[").append(TRAVELS_PER_DRAW).append("];\n");
        // Integer outputs are flat; one output per attribute, captured interleaved.
        for (int attribute = 0; attribute < wordAttributes; attribute++) {
            glsl.append("flat out ").append(uintType(Math.min(4, words - attribute * 4)))
                    .append(" oWords").append(attribute).append(";\n");
        }
        // The generated main uses SURROUND_CODE_BASE, SPIDER_CODE, moveSuspension, unpackSByte and
        // packSByte, so the prelude must supply them.
        SuspensionGlsl.appendPrelude(glsl);
        // All of the point's words are copied into w, so reads and writes can address them by
        // index.
        glsl.append("void main() {\n    uint w[").append(words).append("];\n");
        for (int word = 0; word < words; word++) {
            glsl.append("    w[").append(word).append("] = aWords").append(word / 4)
                    .append(component(words, word)).append(";\n");
        }
        // A travel of (near) zero leaves the words at rest.
        glsl.append("    float travel = Travel[gl_InstanceID];\n");
        glsl.append("    if (abs(travel) >= 1e-6) {\n");
        for (int vertex = 0; vertex < group; vertex++) {
            // Offsets are bytes into the point. Example: stride 26, vertex 1 and position offset 0
            // give px 26, which is read from word 6 shifted right by 16 bits.
            int base = vertex * stride;
            int px = base + positionOffset;
            int py = px + 4;
            int pz = px + 8;
            // Vertex n of the point takes component n of the weight and code vectors.
            String weight = group == 1 ? "aWeight" : "aWeight." + "xyzw".charAt(vertex);
            String code = group == 1 ? "aCode" : "aCode." + "xyzw".charAt(vertex);
            glsl.append("        {\n");
            glsl.append("            float weight = ").append(weight).append(";\n");
            glsl.append("            int code = ").append(code).append(";\n");
            // Only surround vertices, weighted vertices and the spider are moved.
            glsl.append("            if (code >= SURROUND_CODE_BASE || weight != 0.0 || code == SPIDER_CODE) {\n");
            glsl.append("                vec3 pos = vec3(").append(readFloat(px)).append(", ")
                    .append(readFloat(py)).append(", ").append(readFloat(pz)).append(");\n");
            // A negative normal offset means the layout has no normal; a fixed (0, 0, -1) is
            // passed instead and no normal is written back.
            if (normalOffset >= 0) {
                int nBase = base + normalOffset;
                glsl.append("                vec3 normal = vec3(").append(readByte(nBase)).append(", ")
                        .append(readByte(nBase + 1)).append(", ").append(readByte(nBase + 2)).append(");\n");
            } else {
                glsl.append("                vec3 normal = vec3(0.0, 0.0, -1.0);\n");
            }
            glsl.append("                moveSuspension(pos, normal, weight, code, travel);\n");
            // x and y are written back only for the surround; z always.
            glsl.append("                if (code >= SURROUND_CODE_BASE) {\n");
            writeFloat(glsl, "                    ", px, "pos.x");
            writeFloat(glsl, "                    ", py, "pos.y");
            glsl.append("                }\n");
            writeFloat(glsl, "                ", pz, "pos.z");
            if (normalOffset >= 0) {
                int nBase = base + normalOffset;
                glsl.append("                if (code >= SURROUND_CODE_BASE || code == SPIDER_CODE) {\n");
                writeByte(glsl, "                    ", nBase, "normal.x");
                writeByte(glsl, "                    ", nBase + 1, "normal.y");
                writeByte(glsl, "                    ", nBase + 2, "normal.z");
                glsl.append("                }\n");
            }
            glsl.append("            }\n");
            glsl.append("        }\n");
        }
        glsl.append("    }\n");
        // Words that were not rewritten pass through, so unmoved vertices and near-zero travel
        // reproduce the input bytes.
        for (int attribute = 0; attribute < wordAttributes; attribute++) {
            int size = Math.min(4, words - attribute * 4);
            glsl.append("    oWords").append(attribute).append(" = ")
                    .append(uintType(size)).append("(");
            for (int c = 0; c < size; c++) {
                if (c > 0) {
                    glsl.append(", ");
                }
                glsl.append("w[").append(attribute * 4 + c).append("]");
            }
            glsl.append(");\n");
        }
        glsl.append("}\n");
        return glsl.toString();
    }

    private static String readFloat(int at) {
        // A byte offset becomes a word index and a bit shift, with the first byte in memory taken
        // as the word's lowest byte.
        int word = at / 4;
        int shift = (at % 4) * 8;
        if (shift == 0) {
            return "uintBitsToFloat(w[" + word + "])";
        }
        // An unaligned float straddles two words. Example: at 6 gives (w[1] >> 16u) | (w[2] <<
        // 16u).
        return "uintBitsToFloat((w[" + word + "] >> " + shift + "u) | (w[" + (word + 1)
                + "] << " + (32 - shift) + "u))";
    }

    private static void writeFloat(StringBuilder glsl, String indent, int at, String expr) {
        int word = at / 4;
        int shift = (at % 4) * 8;
        if (shift == 0) {
            glsl.append(indent).append("w[").append(word).append("] = floatBitsToUint(")
                    .append(expr).append(");\n");
            return;
        }
        // Mask of the bits below shift, which belong to the neighbouring field and must survive.
        // Example: at 6 gives shift 16 and mask 0xFFFF; w[1] keeps its low half and takes the
        // float's low half, and w[2] keeps its high half and takes the float's high half.
        String low = "((1u << " + shift + "u) - 1u)";
        glsl.append(indent).append("{ uint moved = floatBitsToUint(").append(expr).append("); ");
        glsl.append("w[").append(word).append("] = (w[").append(word).append("] & ").append(low)
                .append(") | (moved << ").append(shift).append("u); ");
        glsl.append("w[").append(word + 1).append("] = (w[").append(word + 1)
                .append("] & ~").append(low).append(") | (moved >> ").append(32 - shift)
                .append("u); }\n");
    }

    private static String readByte(int at) {
        // Passes the word and the byte's bit shift to the prelude's unpackSByte.
        return "unpackSByte(w[" + (at / 4) + "], " + ((at % 4) * 8) + "u)";
    }

    private static void writeByte(StringBuilder glsl, String indent, int at, String expr) {
        int word = at / 4;
        int shift = (at % 4) * 8;
        // Rewrites only the addressed byte's bits through packSByte, leaving the word's other
        // bytes to it.
        glsl.append(indent).append("w[").append(word).append("] = packSByte(w[").append(word)
                .append("], ").append(shift).append("u, ").append(expr).append(");\n");
    }

    private static String uintType(int size) {
        return size == 1 ? "uint" : "uvec" + size;
    }

    private static String component(int words, int word) {
        int attribute = word / 4;
        int size = Math.min(4, words - attribute * 4);
        // A single-component attribute is a plain uint and takes no swizzle. Example: with 13
        // words, word 12 is the lone component of attribute 3 and reads as aWords3, while word 5
        // reads as aWords1.y.
        return size == 1 ? "" : "." + "xyzw".charAt(word % 4);
    }

}
