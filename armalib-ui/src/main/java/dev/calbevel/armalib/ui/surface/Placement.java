/*
 * Computes compositor placement geometry on the CPU. vertices rewrites a stream of 24-float
 * vertices in place with the placement's offset, opacity and transform, and blit writes new quads
 * for a picture. An affine placement maps each vertex through a 2×3 matrix. A projective placement
 * first clips each quad against w = NEAR with clipNear, then fans the surviving polygon into one
 * quad with fanA, plus a second with fanB when five vertices survived. vertices sends second quads
 * to a Spill keyed by quad index, while blit reserves two slots per cell, so its buffer must be
 * sized with blitQuads.
 */
package dev.calbevel.armalib.ui.surface;

import dev.calbevel.armaweave.host.RasterBackend;

/**
 * Where compositor quads land on the presentation target: placement geometry that needs no GPU context — the transform, the near-plane clip, and the vertices of blitted pictures.
 */
final class Placement {
    /** Floats per vertex; a quad is four vertices. */
    static final int FLOATS = 24;
    /** Vertex mode written for blitted pictures. */
    private static final int MODE_PICTURE = 3;
    /** Cells per side when a projective blit is subdivided. */
    static final int GRID = 8;

    /** The smallest homogeneous w the near-plane clip keeps. */
    static final float NEAR = 1e-4f;

    private Placement() {
    }

    /**
     * The placement's projective transform.
     *
     * @param place the placement
     * @return the projective 3×3, or null for an affine placement
     */
    static float[] projective(final RasterBackend.Place place) {
        // A null matrix3 means affine, and every caller branches on that.
        return place.matrix3;
    }

    /**
     * The bottom row of the inverse of the placement's projective transform.
     *
     * @param place the placement
     * @return the row, or null when the placement is affine or its transform is singular
     */
    static float[] inverseW(final RasterBackend.Place place) {
        final float[] h = projective(place);
        if (h == null) return null;
        // Determinant of the 3×3 in row-major order (h[0..2] is the first row), expanded along
        // that row.
        final float det = h[0] * (h[4] * h[8] - h[5] * h[7])
                - h[1] * (h[3] * h[8] - h[5] * h[6])
                + h[2] * (h[3] * h[7] - h[4] * h[6]);
        // Near-zero determinants are treated as singular, and null is returned just as for an
        // affine placement.
        if (Math.abs(det) < 1e-12f) return null;
        // The inverse's bottom row is the adjugate's third row over the determinant, built from
        // the cofactors of the first two columns.
        return new float[]{
            (h[3] * h[7] - h[4] * h[6]) / det, (h[1] * h[6] - h[0] * h[7]) / det,
            (h[0] * h[4] - h[1] * h[3]) / det,
        };
    }

    /**
     * The second halves of quads whose near-plane clip left five vertices, each with the index of the quad it came from, in ascending order.
     */
    static final class Spill {
        /**
         * 384 floats = 4 quads × 4 vertices × 24 floats, matching the starting capacity of from.
         */
        float[] v = new float[384];
        /* the quad's index within the stream, not its vertex offset */
        int[] from = new int[4];
        int n;

        void add(final int quad, final float[] src, final int at) {
            // Both arrays double together, so v always holds exactly from.length quads.
            if (n == from.length) {
                from = java.util.Arrays.copyOf(from, n * 2);
                v = java.util.Arrays.copyOf(v, n * 2 * 4 * FLOATS);
            }
            // Copies one whole quad (4 × 24 = 96 floats) into slot n.
            System.arraycopy(src, at, v, n * 4 * FLOATS, 4 * FLOATS);
            from[n++] = quad;
        }

        /* index of the first spill at or after quad */
        int lower(final int quad) {
            // A linear scan that relies on add being called with ascending quad indices, as
            // vertices does.
            int i = 0;
            while (i < n && from[i] < quad) i++;
            return i;
        }
    }

    /**
     * Sutherland–Hodgman clip of one quad against w ≥ NEAR, where w(x,y) = h6·x + h7·y + h8.
     *
     * @param q   the input quad vertices
     * @param at  the offset in {@code q} to start at
     * @param h   the projective transform
     * @param out the clipped polygon, must hold 5 vertices
     * @return the polygon's vertex count
     */
    static int clipNear(final float[] q, final int at, final float[] h, final float[] out) {
        int n = 0;
        // Visits each edge a→b, wrapping from vertex 3 back to 0.
        for (int i = 0; i < 4; i++) {
            final int a = at + i * FLOATS;
            final int b = at + ((i + 1) % 4) * FLOATS;
            // The test uses the vertex's untransformed x, y; a value of 0 or more means w is at
            // least NEAR.
            final float wa = h[6] * q[a] + h[7] * q[a + 1] + h[8] - NEAR;
            final float wb = h[6] * q[b] + h[7] * q[b + 1] + h[8] - NEAR;
            // An inside start vertex is kept, and a crossing edge adds the point where w equals
            // NEAR.
            if (wa >= 0) System.arraycopy(q, a, out, n++ * FLOATS, FLOATS);
            if ((wa >= 0) != (wb >= 0)) {
                final float t = wa / (wa - wb);
                // All 24 floats are interpolated, so texture coordinates and colour follow the cut
                // position.
                for (int k = 0; k < FLOATS; k++) out[n * FLOATS + k] = q[a + k] + t * (q[b + k] - q[a + k]);
                n++;
            }
        }
        // A quad clipped by one line keeps 0 to 5 vertices: one corner behind gives 5, two give 4,
        // three give 3.
        return n;
    }

    /**
     * Writes the polygon's first four vertices as a quad, repeating the last one when fewer survived, or zeros when none did.
     */
    static void fanA(final float[] poly, final int n, final float[] out, final int at) {
        for (int i = 0; i < 4; i++) {
            // With n = 3 the sources are 0, 1, 2, 2, a quad with one degenerate edge; with n = 5
            // they are 0 to 3.
            final int src = n == 0 ? -1 : Math.min(i, n - 1);
            if (src < 0) java.util.Arrays.fill(out, at + i * FLOATS, at + (i + 1) * FLOATS, 0f);
            else System.arraycopy(poly, src * FLOATS, out, at + i * FLOATS, FLOATS);
        }
    }

    /**
     * Writes vertices 0, 3, 4, 4 of a five-vertex polygon as a second quad; otherwise vertex 0 four times (zero area), or zeros when none survived.
     */
    static void fanB(final float[] poly, final int n, final float[] out, final int at) {
        for (int i = 0; i < 4; i++) {
            // With n = 5 this adds triangle 0, 3, 4, which together with fanA's 0, 1, 2, 3 covers
            // the pentagon; with n from 1 to 4 it is vertex 0 repeated.
            final int src = n == 5 ? new int[]{0, 3, 4, 4}[i] : 0;
            if (n == 0) java.util.Arrays.fill(out, at + i * FLOATS, at + (i + 1) * FLOATS, 0f);
            else System.arraycopy(poly, src * FLOATS, out, at + i * FLOATS, FLOATS);
        }
    }

    /** Maps a vertex position through the projective transform when given, else through the affine matrix when given. */
    private static void map(final float[] v, final int at, final float[] m, final float[] h) {
        final float x = v[at];
        final float y = v[at + 1];
        if (h != null) {
            /* w is clamped to NEAR so points at or behind the pole stay finite */
            final float w = Math.max(1e-4f, h[6] * x + h[7] * y + h[8]);
            v[at] = (h[0] * x + h[1] * y + h[2]) / w;
            v[at + 1] = (h[3] * x + h[4] * y + h[5]) / w;
        } else if (m != null) {
            // The matrix is in column form: m[0], m[1] is the x axis, m[2], m[3] the y axis and
            // m[4], m[5] the translation.
            v[at] = m[0] * x + m[2] * y + m[4];
            v[at + 1] = m[1] * x + m[3] * y + m[5];
        }
    }

    /**
     * Offsets, fades and transforms a vertex stream in place; for a projective placement each quad is clipped at the near plane, and the second halves of quads clipped to five vertices are returned.
     *
     * @param verts the vertex stream
     * @param from  the element offset to start at
     * @param to    the element offset to end at
     * @param place the quads' placement
     * @return the quads' spills, or null when affine or nothing was cut
     */
    static Spill vertices(final float[] verts, final int from, final int to, final RasterBackend.Place place) {
        final float[] m = place.matrix, h = projective(place);
        final float dx = place.dx, dy = place.dy, opacity = place.opacity;
        Spill spill = null;
        // Scratch space for projective placements only: poly holds clipNear's up to 5 vertices,
        // and secondQuad holds the second fanned quad.
        final float[] poly = h == null ? null : new float[5 * FLOATS];
        final float[] secondQuad = h == null ? null : new float[4 * FLOATS];
        // Per-vertex pass over every 24-float vertex: position offset, alpha at index 7 scaled by
        // opacity, and for affine the transform.
        for (int i = from; i < to; i += FLOATS) {
            verts[i] += dx;
            verts[i + 1] += dy;
            verts[i + 7] *= opacity;
            if (h == null) {
                map(verts, i, m, null);
            }
        }
        // Affine placements cannot spill.
        if (h == null) return null;
        // For projective placements the range is taken as whole quads, so to - from must be a
        // multiple of 96.
        for (int q = from; q < to; q += 4 * FLOATS) {
            // Clipping runs on the offset but untransformed positions, which w(x, y) is defined
            // on; mapping follows.
            final int n = clipNear(verts, q, h, poly);
            // The first half overwrites the original quad in place, so the stream keeps its
            // length.
            fanA(poly, n, verts, q);
            for (int i = 0; i < 4; i++) map(verts, q + i * FLOATS, null, h);
            if (n == 5) {
                fanB(poly, n, secondQuad, 0);
                for (int i = 0; i < 4; i++) map(secondQuad, i * FLOATS, null, h);
                if (spill == null) spill = new Spill();
                // The index counts quads from the start of the range; for example, from = 0 and q
                // = 192 gives quad 2.
                spill.add((q - from) / (4 * FLOATS), secondQuad, 0);
            }
        }
        return spill;
    }

    /** Number of quads [#blit] writes: one for an affine placement, two per cell for a projective one. */
    static int blitQuads(final RasterBackend.Place place, final boolean grid) {
        // Affine writes 1 quad; projective writes 2, or 8 × 8 × 2 = 128 when gridded.
        if (projective(place) == null) return 1;
        return (grid ? GRID * GRID : 1) * 2;
    }

    /**
     * Writes the quads of a width × height picture at the placement. A projective blit is split into GRID × GRID cells when grid is set, each written as two quads clipped at the near plane.
     */
    static void blit(final float[] verts, final int at, final int width, final int height, final float u1, final float v1, final RasterBackend.Place place, final boolean grid) {
        final float[] m = place.matrix;
        final float[] h = projective(place);
        // Only projective blits are subdivided; an affine blit is one cell regardless of grid.
        final int n = grid && h != null ? GRID : 1;
        final float[] cell = new float[4 * FLOATS];
        float[] poly = new float[5 * FLOATS];
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                for (int k = 0; k < 4; k++) {
                    // Corner k runs 0 (0,0), 1 (1,0), 2 (1,1), 3 (0,1), going around the cell.
                    final int dx = k == 1 || k == 2 ? 1 : 0, dy = k >= 2 ? 1 : 0;
                    // For cell i = 3 of 8, fu runs from 3/8 to 4/8.
                    final float fu = (float) (i + dx) / n, fv = (float) (j + dy) / n;
                    final int o = k * FLOATS;
                    // Position is offset by the placement before mapping; texture coordinates
                    // scale from 0 to u1 and v1.
                    cell[o] = place.dx + fu * width;
                    cell[o + 1] = place.dy + fv * height;
                    cell[o + 2] = fu * u1;
                    cell[o + 3] = fv * v1;
                }
                // Projective cells take two quads each, so cell (j, i) starts at quad (j × n + i)
                // × 2; this matches blitQuads.
                final int slot = at + ((j * n + i) * (h != null ? 2 : 1)) * 4 * FLOATS;
                if (h != null) {
                    final int c = clipNear(cell, 0, h, poly);
                    fanA(poly, c, verts, slot);
                    // The second quad is always written, and it has zero area unless five vertices
                    // survived the clip.
                    fanB(poly, c, verts, slot + 4 * FLOATS);
                    // Eight vertices, covering both quads, are mapped and given their fixed
                    // attributes.
                    for (int k = 0; k < 8; k++) fill(verts, slot + k * FLOATS, null, h, place.opacity);
                } else {
                    System.arraycopy(cell, 0, verts, slot, 4 * FLOATS);
                    for (int k = 0; k < 4; k++) fill(verts, slot + k * FLOATS, m, null, place.opacity);
                }
            }
        }
    }

    /** Maps one blit vertex and writes its fixed attributes: white with the placement's opacity, and the picture mode. */
    private static void fill(final float[] verts, final int o, final float[] m, final float[] h, final float opacity) {
        map(verts, o, m, h);
        verts[o + 4] = 1f;
        verts[o + 5] = 1f;
        verts[o + 6] = 1f;
        verts[o + 7] = opacity;
        verts[o + 8] = 0f;
        verts[o + 9] = 0f;
        verts[o + 10] = 1e6f;
        verts[o + 11] = 1e6f;
        java.util.Arrays.fill(verts, o + 12, o + 16, 0f);
        verts[o + 16] = 0f;
        verts[o + 17] = MODE_PICTURE;
        java.util.Arrays.fill(verts, o + 18, o + FLOATS, 0f);
    }

    /** The placement's cut of the blit rectangle, or null when the placement is not clipped. */
    static int[] blitScissor(final int width, final int height, final RasterBackend.Place place) {
        // The cut is taken from the full picture rectangle as x, y, width, height.
        return place.clipped() ? place.cut(new int[]{0, 0, width, height}) : null;
    }

    /** Whether a cut is present and has no area. */
    static boolean empty(final int[] cut) {
        // Reads indexes 2 and 3 as width and height, so a null cut, meaning no clip, is never
        // empty.
        return cut != null && (cut[2] <= 0 || cut[3] <= 0);
    }
}
