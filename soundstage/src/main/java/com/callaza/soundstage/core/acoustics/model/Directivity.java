/*
 * Turns a speaker kind's four beamwidths and per-band rear cuts into a directivity shape, polar
 * levels and a directivity index. shape builds a frame around the aim, measures the target's angle
 * off axis and its azimuth folded into one quadrant, then hands both to shapeAt. shapeAt blends
 * the horizontal and vertical half angles elliptically and smooths between the inner and outer
 * edges. The polarDb variants scale that shape by a band's negative rear cut, and diDb integrates
 * the same shape over a quarter sphere. Omni kinds, and bands with no negative cut, give 0 dB.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * Synthesised speaker directivity: the angle off the aim measured against per-quadrant beamwidths, faded smoothly from
 * on axis to fully rejected, and scaled by each band's rear cut. Omni is 0 dB everywhere.
 */
public final class Directivity {

    /** Integration grid for the directivity index: polar steps over the half turn, azimuth steps over the quadrant. */
    private static final int QUAD_THETA = 180;
    private static final int QUAD_PSI = 90;

    /**
     * Static helpers only; never instantiated.
     */
    private Directivity() {
    }

    /**
     * The directivity shape of a kind toward a point, 0 on axis rising to 1 fully rejected. Either vector may have any
     * length; an omni or missing kind and degenerate vectors shape to 0.
     */
    public static double shape(final KindSpec k, final double dirX, final double dirY, final double dirZ,
            final double toX, final double toY, final double toZ) {
        if (k == null || k.omni()) {
            return 0.0;
        }
        final double aim = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        final double dist = Math.sqrt(toX * toX + toY * toY + toZ * toZ);
        // Near-zero vectors have no direction, so they are treated as on axis rather than divided
        // by.
        if (aim <= 1e-6 || dist <= 1e-6) {
            return 0.0;
        }
        final double fx = dirX / aim, fy = dirY / aim, fz = dirZ / aim;
        final double vx = toX / dist, vy = toY / dist, vz = toZ / dist;
        // The aim's frame: right lies in the horizontal plane, up completes it.
        final double h = Math.hypot(fx, fz);
        // Right is the horizontal perpendicular to the aim; when the aim is near vertical that
        // projection vanishes, so right falls back to the x axis to keep the frame defined.
        final double rx = h > 1e-6 ? -fz / h : 1.0, rz = h > 1e-6 ? fx / h : 0.0;
        // Up is right crossed with the aim, so the three axes are orthonormal.
        final double ux = -rz * fy, uy = rz * fx - rx * fz, uz = rx * fy;
        final double vf = vx * fx + vy * fy + vz * fz;
        final double vr = vx * rx + vz * rz, vu = vx * ux + vy * uy + vz * uz;
        final double rho = Math.hypot(vr, vu);
        // atan2 of the off-axis and on-axis parts gives 0 to 180 degrees, so points behind the
        // speaker read past 90.
        final double thetaDeg = Math.toDegrees(Math.atan2(rho, vf));
        // The azimuth around the aim, folded into one quadrant.
        final double cosPsi = rho > 1e-9 ? Math.abs(vr) / rho : 1.0;
        final double sinPsi = rho > 1e-9 ? Math.abs(vu) / rho : 0.0;
        return shapeAt(k.beam, thetaDeg, cosPsi, sinPsi);
    }

    /**
     * The smooth quadrant window at {@code thetaDeg}, blending the horizontal and vertical half angles at azimuth terms
     * cosPsi and sinPsi.
     */
    static double shapeAt(final double[] beam, final double thetaDeg, final double cosPsi, final double sinPsi) {
        // Half of each authored beamwidth is the shaping half angle.
        final double hi = beam[0] * 0.5, ho = beam[1] * 0.5;
        final double vi = beam[2] * 0.5, vo = beam[3] * 0.5;
        // Elliptical blend of the horizontal and vertical half angles at this azimuth, for the inner and outer edges.
        final double inner = 1.0 / Math.hypot(cosPsi / hi, sinPsi / vi);
        final double outer = 1.0 / Math.hypot(cosPsi / ho, sinPsi / vo);
        // u is 0 at the inner edge and 1 at the outer; the 1e-6 floor avoids a zero width when
        // both edges meet, making the fade a near step.
        final double u = (thetaDeg - inner) / Math.max(1e-6, outer - inner);
        return Smooth.step(u);
    }

    /** Polar dB in the horizontal plane at an angle off axis. */
    public static double polarDb(KindSpec k, double deg, int band) {
        if (k == null || k.omni()) {
            return 0.0;
        }
        double cut = k.rearDb[band];
        // A zero or positive rear cut means no rejection in this band, so the level stays at 0 dB.
        if (cut >= 0) {
            return 0.0;
        }
        // cosPsi 1 and sinPsi 0 select only the horizontal half angles.
        return shapeAt(k.beam, Math.abs(deg), 1.0, 0.0) * cut;
    }

    /** Polar dB in the vertical plane at an angle off axis. */
    public static double verticalPolarDb(KindSpec k, double deg, int band) {
        if (k == null || k.omni()) {
            return 0.0;
        }
        double cut = k.rearDb[band];
        if (cut >= 0) {
            return 0.0;
        }
        // cosPsi 0 and sinPsi 1 select only the vertical half angles.
        return shapeAt(k.beam, Math.abs(deg), 0.0, 1.0) * cut;
    }

    /**
     * Applies the same rear-cut scaling as the plane versions, but toward an arbitrary point in
     * three dimensions through the full shape.
     */
    public static double polarDb(KindSpec k, double dirX, double dirY, double dirZ, double toX, double toY, double toZ,
            int band) {
        if (k == null || k.omni()) {
            return 0.0;
        }
        double cut = k.rearDb[band];
        if (cut >= 0) {
            return 0.0;
        }
        return shape(k, dirX, dirY, dirZ, toX, toY, toZ) * cut;
    }

    /**
     * Per-band directivity index from the synthesised pattern: the power left after the pattern's rejection over the
     * sphere, relative to omni. Zero when the pattern is omni or a band has no rear cut.
     */
    static double[] diDb(double[] beam, double[] rearDb) {
        double[] di = new double[4];
        // Every beamwidth at 360 or more is treated as omni and leaves all indices at 0.
        if (beam[0] >= 360 && beam[1] >= 360 && beam[2] >= 360 && beam[3] >= 360) {
            return di;
        }
        boolean anyCut = false;
        for (int b = 0; b < 4; b++) {
            anyCut |= rearDb[b] < 0;
        }
        if (!anyCut) {
            return di;
        }
        double[] power = new double[4];
        double dTheta = Math.PI / QUAD_THETA;
        double dPsi = (Math.PI / 2) / QUAD_PSI;
        // One azimuth quadrant over the full polar range is a quarter sphere of area pi. Dividing
        // by pi makes an unshaped pattern sum to 1, and the quadrant folding in shape makes the
        // other three quadrants equal.
        double scale = dTheta * dPsi / Math.PI;
        for (int it = 0; it < QUAD_THETA; it++) {
            // Midpoint rule: each cell is sampled at its centre, weighted by sin theta for the
            // sphere's area.
            double theta = (it + 0.5) * dTheta;
            double thetaDeg = Math.toDegrees(theta);
            double w = Math.sin(theta) * scale;
            for (int ip = 0; ip < QUAD_PSI; ip++) {
                double psi = (ip + 0.5) * dPsi;
                double s = shapeAt(beam, thetaDeg, Math.cos(psi), Math.sin(psi));
                for (int b = 0; b < 4; b++) {
                    if (rearDb[b] < 0) {
                        // Each cell adds the linear power left after s times the cut; a fully
                        // rejected cell with cut -20 keeps 0.01 of its weight.
                        power[b] += Math.pow(10, s * rearDb[b] / 10) * w;
                    }
                }
            }
        }
        for (int b = 0; b < 4; b++) {
            if (rearDb[b] < 0 && power[b] > 0) {
                // The index is minus ten log of the power fraction kept; keeping half gives about
                // 3 dB.
                di[b] = -10.0 * Math.log10(power[b]);
            }
        }
        return di;
    }
}
