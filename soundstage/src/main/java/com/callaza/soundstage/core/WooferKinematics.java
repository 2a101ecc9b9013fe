/*
 * Geometry for drawing a moving loudspeaker driver on an axial cross-section, with r as the radius
 * and z along the axis. atExcursion turns a normalized excursion into a Pose of axial positions,
 * and coneBackZ and spiderFrontZ read surfaces off that Pose. Roll models the surround as an arc
 * of fixed length between a fixed bead and the moving cone rim, solved through solveHalfAngle.
 * Deformer moves tagged mesh vertices for one displacement: callers set it once per displacement
 * and then call apply per vertex. The surroundCode and overlay helpers produce the codes and
 * weights that apply decodes.
 */
package com.callaza.soundstage.core;

/**
 * Kinematic model of a woofer's moving parts - cone, surround, spider, former and coil - used to
 * draw its excursion. Positions are given on the cross-section as (r, z).
 */
public final class WooferKinematics {

    /** Maximum one-way excursion of the cone. */
    public static final float MAX_TRAVEL = 0.05f;

    // radial sections
    /** Half extent of the flange's outer edge. */
    public static final float FLANGE_OUTER_HALF = 0.482f;
    /** Half extent of the frame opening. */
    public static final float FRAME_OPENING_HALF = 0.430f;
    /** Radius at which the surround's outer bead sits. */
    public static final float SURROUND_OUTER_HALF = 0.438f;
    /** Inner radius of the cone. */
    public static final float CONE_THROAT_RADIUS = 0.130f;
    /** Outer radius of the cone, where it meets the surround. */
    public static final float CONE_OUTER_RADIUS = 0.345f;
    /** Thickness of the cone. */
    public static final float DIAPHRAGM_THICKNESS = 0.0080f;
    /** Depth and count of the spider's folds. */
    public static final float SPIDER_FOLD_AMPLITUDE = 0.017f;
    public static final float SPIDER_FOLDS = 7f;
    public static final float FORMER_RADIUS = 0.1250f;
    public static final float COIL_RADIUS = 0.138f;
    public static final float TOP_PLATE_GAP_RADIUS = 0.150f;
    public static final float POLE_RADIUS = 0.1120f;
    public static final float SPIDER_INNER_RADIUS = 0.133f;
    public static final float SPIDER_COLLAR_OUTER_RADIUS = 0.145f;
    /**
     * SPIDER_INNER_RADIUS plus SPIDER_SPAN equals this value (0.133 + 0.282 = 0.415), so
     * spiderFrontZ reaches the outer ring exactly here.
     */
    public static final float SPIDER_OUTER_RADIUS = 0.415f;
    public static final float SPIDER_LANDING_INNER_RADIUS = 0.402f;
    public static final float MAGNET_RADIUS = 0.345f;

    // axial landmarks
    public static final float PLATE_RADIUS = 0.3600f;
    public static final float TOP_PLATE_FRONT_OFFSET = -0.025f;
    public static final float TOP_PLATE_BACK_OFFSET = 0.030f;
    /**
     * The bead is fixed, and at rest the cone rim sits 0.025 further along −z. Both feed the
     * rest-roll constants below.
     */
    public static final float SURROUND_OUTER_Z = -0.4f;     // surround's outer bead
    public static final float CONE_REST_OUTER_Z = -0.425f; // cone rim at rest
    public static final float SURROUND_REST_SAG = 0.030f;  // sag of the surround roll at rest
    /** Radial span of the spider from its inner ring. */
    public static final float SPIDER_SPAN = 0.282f;

    /** Fraction of the half extent up to which the outline's sides are straight. */
    public static final float OUTLINE_STRAIGHT = 0.76f;
    /** Value above which the drawn excursion is compressed with tanh. */
    public static final float SOFT_LIMIT_KNEE = 0.82f;

    /** Vertex code of spider vertices. */
    public static final int SPIDER_CODE = 1;
    /** Surround vertex codes: base plus the position along the roll in steps. */
    public static final int SURROUND_CODE_BASE = 1000;
    public static final int ROUND_SURROUND_CODE_BASE = 3000;
    public static final int SURROUND_CODE_STEPS = 1000;

    /**
     * How much the drawn excursion exaggerates the travel.
     */
    public static final float VISIBLE_EXAGGERATION = 2f;

    private WooferKinematics() {}

    /**
     * The rendered excursion of one woofer: the travel, exaggerated and scaled by the player's gain,
     * then soft-limited.
     */
    public static float drawnExcursion(float travel, float playerGain) {
        // Example: travel 0.3 at gain 1 gives 0.6, below the knee and unchanged. Travel 0.5 gives
        // 1.0, which is drawn as about 0.957.
        return softLimit(travel * VISIBLE_EXAGGERATION * playerGain);
    }

    /**
     * Passes values up to the knee unchanged and compresses larger ones with tanh, so that |value|
     * approaches 1 asymptotically. Non-finite values give 0.
     */
    public static float softLimit(float value) {
        if (!Float.isFinite(value)) {
            return 0;
        }
        float abs = Math.abs(value);
        if (abs <= SOFT_LIMIT_KNEE) {
            return value;
        }
        float span = 1f - SOFT_LIMIT_KNEE;
        // The curve meets the knee with slope 1, so there is no kink. Example: 1.0 gives 0.82 +
        // 0.18 × tanh(1) ≈ 0.957.
        float limited = SOFT_LIMIT_KNEE + span * (float) Math.tanh((abs - SOFT_LIMIT_KNEE) / span);
        return value < 0 ? -limited : limited;
    }

    // surround roll: circular arc joining the surround's outer bead to the cone's outer rim.

    /** Length of the surround chord at rest. */
    private static float restChord() {
        // At rest dr = −0.093 and dz = −0.025, so the chord is about 0.0963.
        float dr = CONE_OUTER_RADIUS - SURROUND_OUTER_HALF;
        float dz = CONE_REST_OUTER_Z - SURROUND_OUTER_Z;
        return (float) Math.sqrt(dr * dr + dz * dz);
    }

    /** Half angle of the rest roll: 2·atan(sag / (chord / 2)). */
    public static final float REST_THETA = restRollTheta();

    private static float restRollTheta() {
        // With a chord of about 0.0963, theta comes to about 1.11 rad.
        return 2f * (float) Math.atan(0.06f / restChord());
    }

    /** Radius of the rest roll: chord / (2·sin θ). */
    public static final float REST_RADIUS = restRollRadius();

    private static float restRollRadius() {
        // This must stay below REST_THETA's declaration, because static fields initialize top to
        // bottom and an earlier read would see 0. The radius comes to about 0.054.
        return restChord() / (2f * (float) Math.sin(REST_THETA));
    }

    /** Arc length of the surround roll at rest: chord·θ / sin θ. */
    public static final float SURROUND_LENGTH = restRollLength();

    private static float restRollLength() {
        // About 0.0963 × 1.114 / 0.897 ≈ 0.120. Roll holds this arc length fixed while the cone
        // moves.
        return restChord() * REST_THETA / (float) Math.sin(REST_THETA);
    }

    /** Unit chord direction at rest and its perpendicular. */
    public static final float REST_U_R = (CONE_OUTER_RADIUS - SURROUND_OUTER_HALF) / restChord();
    /**
     * The unit vector runs from the outer bead toward the rest cone rim, and the perpendicular p
     * is that vector turned a quarter turn.
     */
    public static final float REST_U_Z = (CONE_REST_OUTER_Z - SURROUND_OUTER_Z) / restChord();
    public static final float REST_P_R = -REST_U_Z;
    public static final float REST_P_Z = REST_U_R;
    /** Centre of the rest roll. */
    public static final float REST_CENTRE_R = 0.5f * (SURROUND_OUTER_HALF + CONE_OUTER_RADIUS) - REST_P_R * REST_RADIUS * (float) Math.cos(REST_THETA);
    public static final float REST_CENTRE_Z = 0.5f * (SURROUND_OUTER_Z + CONE_REST_OUTER_Z) - REST_P_Z * REST_RADIUS * (float) Math.cos(REST_THETA);

    /**
     * The surround roll for one cone displacement: the arc of fixed length joining the outer bead to
     * the moving cone rim, or a straight segment once the chord is as long as the arc. The half
     * angle is kept above 0, so the divisions are safe.
     */
    public static final class Roll {

        private float ar, az, ur, uz, pr, pz, cr, cz, radius, theta, chordR, chordZ;
        private boolean straight;

        /**
         * Recomputes every field for a displacement added to the cone rim's rest z, while the bead
         * stays put. chordR is a nonzero constant, so the chord never reaches zero.
         */
        public Roll set(float moving) {
            ar = SURROUND_OUTER_HALF;
            az = SURROUND_OUTER_Z;
            chordR = CONE_OUTER_RADIUS - ar;
            chordZ = CONE_REST_OUTER_Z + moving - az;
            float chord = (float) Math.sqrt(chordR * chordR + chordZ * chordZ);
            ur = chordR / chord;
            uz = chordZ / chord;
            pr = -uz;
            pz = ur;
            // k is the chord as a fraction of the fixed arc length. At rest it is sin θ / θ ≈
            // 0.805, and it rises toward 1 as the rim moves away from the bead.
            float k = chord / SURROUND_LENGTH;
            // With no slack left, the roll is drawn as the chord itself, which avoids solving for
            // a near-zero angle.
            straight = k >= 1f - 1e-4f; // chord as long as the roll: straight segment
            if (straight) {
                return this;
            }
            theta = solveHalfAngle(k);

            // Standard arc relations: the half chord equals R sin θ, and the centre lies R cos θ
            // off the chord midpoint.
            radius = chord / (2f * (float) Math.sin(theta));
            float offset = radius * (float) Math.cos(theta);
            cr = ar + chordR * 0.5f - pr * offset;
            cz = az + chordZ * 0.5f - pz * offset;
            return this;
        }

        /** s ∈ [0,1]: the roll point and its normal into out[4] = {r, z, nr, nz}. */
        public void at(float s, float[] out) {
            if (straight) {
                out[0] = ar + chordR * s;
                out[1] = az + chordZ * s;
                // On the straight segment every point shares the chord's perpendicular as its
                // normal.
                out[2] = pr;
                out[3] = pz;
                return;
            }
            // phi sweeps from −θ to θ. At s = 0 the point is c + R(−sin θ·u + cos θ·p), which
            // reduces to the bead a; at s = 1 it reduces to the cone rim.
            float phi = theta * (2f * s - 1f);
            float sin = (float) Math.sin(phi);
            float cos = (float) Math.cos(phi);
            float nr = sin * ur + cos * pr;
            float nz = sin * uz + cos * pz;
            out[0] = cr + radius * nr;
            out[1] = cz + radius * nz;
            out[2] = nr;
            out[3] = nz;
        }
    }

    // Newton iteration for sin(t)/t = k, the half angle of an arc whose chord is k times its length,
    // started from the small-angle series and clamped to (0, π).
    static float solveHalfAngle(float k) {
        // The initial guess comes from sin t / t ≈ 1 − t²/6. At k ≈ 0.805 it starts near 1.08,
        // close to the root at about 1.11.
        float t = (float) Math.sqrt(6f * (1f - k));
        for (int i = 0; i < 5; i++) {
            float sin = (float) Math.sin(t);
            float cos = (float) Math.cos(t);
            float f = sin / t - k;
            float df = (t * cos - sin) / (t * t);
            // The clamp keeps t away from 0, where f and df divide by t², and within the range
            // where sin t / t falls steadily.
            t = Math.max(0.001f, Math.min(3.1f, t - f / df));
        }
        return t;
    }

    /**
     * Outward normal at (x, y) of a rounded square outline: straight sides up to
     * {@link #OUTLINE_STRAIGHT} of the half extent, rounded corners beyond.
     */
    public static void outlineNormal(float x, float y, float halfExtent, float[] out) {
        float edge = OUTLINE_STRAIGHT * halfExtent;
        // Offset from the nearest point of the inner square [−edge, edge]²: on a straight side one
        // component is zero, and in a corner both are nonzero. Example with half extent 0.438
        // (edge ≈ 0.333): (0.438, 0.1) gives (1, 0), and (0.4, 0.4) gives about (0.707, 0.707).
        float dx = x - Math.max(-edge, Math.min(edge, x));
        float dy = y - Math.max(-edge, Math.min(edge, y));
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Points inside the inner square fall back to the radial direction, and the origin itself
        // yields a zero normal.
        if (length < 1e-6f) {
            length = (float) Math.sqrt(x * x + y * y);
            dx = x;
            dy = y;
        }
        out[0] = length < 1e-6f ? 0f : dx / length;
        out[1] = length < 1e-6f ? 0f : dy / length;
    }

    /**
     * Moves mesh vertices for one cone displacement: surround vertices follow the live roll, the
     * rest move axially by their weight, and spider vertices also tilt their normals.
     */
    public static final class Deformer {

        /**
         * The rest roll stored as {r, z, nr, nz} per step at index step × 4, shared by all
         * instances.
         */
        private static final float[] REST = restTable();
        private final Roll live = new Roll();
        private final float[] livePoints = new float[(SURROUND_CODE_STEPS + 1) * 4];
        /**
         * Per-step cache of the live roll, valid only where liveStamps equals stamp. Bumping stamp
         * in set invalidates every entry without clearing the arrays.
         */
        private final int[] liveStamps = new int[SURROUND_CODE_STEPS + 1];
        private final float[] point = new float[4];
        private final float[] outline = new float[2];
        private float moving;
        private int stamp;

        /** The rest roll sampled at every surround step. */
        private static float[] restTable() {
            Roll roll = new Roll().set(0f);
            float[] table = new float[(SURROUND_CODE_STEPS + 1) * 4];
            float[] point = new float[4];
            for (int i = 0; i <= SURROUND_CODE_STEPS; i++) {
                roll.at(i / (float) SURROUND_CODE_STEPS, point);
                System.arraycopy(point, 0, table, i * 4, 4);
            }
            return table;
        }

        /**
         * Call this once per displacement before apply; apply reads moving, the live roll and the
         * cache that this method refreshes.
         */
        public Deformer set(float moving) {
            this.moving = moving;
            live.set(moving);
            stamp++;
            return this;
        }

        /** Deforms one vertex into out[6] = {x, y, z, nx, ny, nz}. */
        public void apply(float x, float y, float z, float nx, float ny, float nz, int weight, int code, float[] out) {
            // A near-zero displacement passes the vertex through unchanged, so a Deformer that was
            // never set alters nothing.
            if (Math.abs(moving) < 1e-6f) {
                out[0] = x;
                out[1] = y;
                out[2] = z;
                out[3] = nx;
                out[4] = ny;
                out[5] = nz;
                return;
            }
            if (code >= SURROUND_CODE_BASE) {
                boolean circular = code >= ROUND_SURROUND_CODE_BASE;
                // Codes from 3000 mark round surrounds and codes from 1000 square ones. The step
                // is capped at SURROUND_CODE_STEPS so the table lookups stay in range.
                int step = Math.min(code - (circular ? ROUND_SURROUND_CODE_BASE : SURROUND_CODE_BASE), SURROUND_CODE_STEPS);
                int at = step * 4;
                // the live roll is sampled once per step and displacement
                if (liveStamps[step] != stamp) {
                    live.at(step / (float) SURROUND_CODE_STEPS, point);
                    System.arraycopy(point, 0, livePoints, at, 4);
                    liveStamps[step] = stamp;
                }
                float restR = REST[at];
                // Radial stretch of the live roll point against the rest point, applied equally to
                // x and y. The rest r also serves as the half extent of the square outline at this
                // step.
                float scale = livePoints[at] / restR;
                if (circular) {
                    float planar = (float) Math.sqrt(x * x + y * y);
                    outline[0] = planar < 1e-6f ? 0f : x / planar;
                    outline[1] = planar < 1e-6f ? 0f : y / planar;
                } else {
                    outlineNormal(x, y, restR, outline);
                }
                // Tangent along the outline. ribSin is the part of the original normal along it
                // and ribSlope its tangent, with the root floored so a value of ±1 cannot divide
                // by zero. Adding it back preserves any tilt across the roll.
                float tx = -outline[1];
                float ty = outline[0];
                float ribSin = nx * tx + ny * ty;
                float ribSlope = ribSin / (float) Math.sqrt(Math.max(0.0001f, 1f - ribSin * ribSin));
                // Vertices whose normal points toward +z mirror the roll normal, so the back face
                // keeps facing the other way.
                float side = nz > 0f ? -1f : 1f;
                out[0] = x * scale;
                out[1] = y * scale;
                // Shifts z by the roll's axial change at this step, not by the full cone
                // displacement.
                out[2] = z + livePoints[at + 1] - REST[at + 1];
                float outNx = side * outline[0] * livePoints[at + 2] + tx * ribSlope;
                float outNy = side * outline[1] * livePoints[at + 2] + ty * ribSlope;
                float outNz = side * livePoints[at + 3];
                float len = (float) Math.sqrt(outNx * outNx + outNy * outNy + outNz * outNz);
                if (len > 1e-6f) {
                    outNx /= len;
                    outNy /= len;
                    outNz /= len;
                }
                out[3] = outNx;
                out[4] = outNy;
                out[5] = outNz;
                return;
            }
            out[0] = x;
            out[1] = y;
            // Weight 255 moves with the cone and weight 0 stays fixed. Example: weight 128 at
            // moving −0.025 shifts z by about −0.0125.
            out[2] = z + weight / 255f * moving;
            if (code == SPIDER_CODE && Math.abs(nz) > 0.0001f) {
                float planar = (float) Math.sqrt(x * x + y * y);
                float cx = planar < 1e-6f ? 0f : x / planar;
                float cy = planar < 1e-6f ? 0f : y / planar;
                // Recovers the radial slope of the surface from its normal, then tilts it by
                // −moving / SPIDER_SPAN, since in Pose only the inner ring moves. The normal is
                // rebuilt from the slope and normalized by sqrt(slope² + 1).
                float slope = -(nx * cx + ny * cy) / nz - moving / SPIDER_SPAN;
                float length = (float) Math.sqrt(slope * slope + 1f);
                float side = nz > 0f ? -1f : 1f;
                out[3] = side * slope * cx / length;
                out[4] = side * slope * cy / length;
                out[5] = -side / length;
                return;
            }
            out[3] = nx;
            out[4] = ny;
            out[5] = nz;
        }
    }

    /** Axial positions of the driver's parts for one excursion. */
    public record Pose(
        float displacement,
        float frameZ,
        float surroundOuterZ,
        float surroundInnerZ,
        float coneOuterZ,
        float coneInnerZ,
        float dustCenterZ,
        float formerFrontZ,
        float formerBackZ,
        float coilFrontZ,
        float coilBackZ,
        float spiderOuterZ,
        float spiderInnerZ,
        float magnetFrontZ,
        float magnetBackZ) {
    }

    /** Back face of the cone at a radius: interpolated from rim to throat, offset by the cone's thickness. */
    public static float coneBackZ(Pose pose, float radius) {
        // t is 0 at the rim and 1 at the throat. The clamp gives radii outside the cone the depth
        // of the nearer edge.
        float t = (CONE_OUTER_RADIUS - radius) / (CONE_OUTER_RADIUS - CONE_THROAT_RADIUS);
        t = Math.max(0f, Math.min(1f, t));
        return pose.coneOuterZ() + (pose.coneInnerZ() - pose.coneOuterZ()) * t + DIAPHRAGM_THICKNESS;
    }

    /**
     * Front face of the spider at a radius: interpolated between its inner and outer ring, less
     * the fold amplitude.
     */
    public static float spiderFrontZ(Pose pose, float radius) {
        // t runs from the inner ring to SPIDER_INNER_RADIUS + SPIDER_SPAN and is clamped the same
        // way.
        float t = (radius - SPIDER_INNER_RADIUS) / SPIDER_SPAN;
        t = Math.max(0f, Math.min(1f, t));
        return pose.spiderInnerZ() + (pose.spiderOuterZ() - pose.spiderInnerZ()) * t - SPIDER_FOLD_AMPLITUDE;
    }

    /**
     * The excursion is clamped to [−1, 1] and mapped to −excursion × MAX_TRAVEL, so a positive
     * excursion moves parts toward −z. Example: 0.5 gives −0.025 and a cone rim at −0.45. The
     * frame, surround bead, spider outer ring and magnet stay fixed, and surroundInnerZ always
     * equals coneOuterZ.
     */
    public static Pose atExcursion(float excursion) {
        float clamped = Math.max(-1f, Math.min(1f, excursion));
        float moving = -clamped * MAX_TRAVEL;
        return new Pose(
            moving,
            -0.405f,
            SURROUND_OUTER_Z,
            CONE_REST_OUTER_Z + moving,
            CONE_REST_OUTER_Z + moving,
            -0.3f + moving,
            -0.336f + moving,
            -0.29f + moving,
            -0.05f + moving,
            -0.14f + moving,
            -0.06f + moving,
            -0.2f,
            -0.205f + moving,
            -0.095f,
            0.205f
        );
    }

    /**
     * Vertex code of a surround vertex at position s along the roll, clamped to [0, 1].
     */
    public static int surroundCode(float s) {
        // Codes run from 1000 to 2000, matching SURROUND_CODE_BASE plus a step out of
        // SURROUND_CODE_STEPS, which is how Deformer.apply decodes them.
        return SURROUND_CODE_BASE + Math.round(Math.max(0f, Math.min(1f, s)) * SURROUND_CODE_STEPS);
    }

    /** The same for a circular surround. */
    public static int roundSurroundCode(float s) {
        // Codes run from 3000 to 4000, the range that apply treats as circular.
        return ROUND_SURROUND_CODE_BASE + Math.round(Math.max(0f, Math.min(1f, s)) * SURROUND_CODE_STEPS);
    }

    /**
     * Packs the clamped position as a weight (0-255) in the low bits and its surround code from
     * bit 16.
     */
    public static int surroundOverlay(float s) {
        float clamped = Math.max(0f, Math.min(1f, s));
        // The weight fits in the low 8 bits and leaves bits 8 to 15 clear. Example: s = 0.5 gives
        // weight 128 and code 1500, packed as 1500 × 65536 + 128 = 98304128.
        return Math.round(clamped * 255f) | (surroundCode(clamped) << 16);
    }

    public static int roundSurroundOverlay(float s) {
        // Same layout with round-surround codes. Example: s = 1 gives 255 | (4000 << 16).
        float clamped = Math.max(0f, Math.min(1f, s));
        return Math.round(clamped * 255f) | (roundSurroundCode(clamped) << 16);
    }

}
