/*
 * Sums a scene's distance losses per band in dB: spherical spreading, air absorption, the ground
 * term from Ground and the WorldLoss term. The air absorption is read from a table built once from
 * the programme's weights. lossDb adds these terms, and levelDb subtracts the total from a source
 * level.
 */
package com.callaza.soundstage.core.acoustics.model;

import com.callaza.soundstage.core.acoustics.AirAbsorption;

/**
 * The listener-independent propagation of one scene: spreading, air absorption up to a maximum
 * distance, ground and the world model.
 */
public final class Propagation {
    private final double airMaxMetres;
    private final double[] flatAirDb;
    private final AirAbsorption air;
    private final Ground ground;
    private final WorldLoss world;

    public Propagation(double airMaxMetres, Programme programme, AirAbsorption air, Ground ground, WorldLoss world) {
        this.airMaxMetres = airMaxMetres;
        this.air = air;
        this.ground = ground;
        this.world = world;
        double[] pink = new double[Regions.TERMS * Regions.GRID];
        for (int b = 0; b < Regions.TERMS; b++) {
            for (int i = 0; i < Regions.GRID; i++) {
                pink[b * Regions.GRID + i] = programme.weight(b, i);
            }
        }
        this.flatAirDb = AirLoss.table(pink, programme.regions(), air);
    }

    public double airMaxMetres() {
        return airMaxMetres;
    }

    public Ground ground() {
        return ground;
    }

    public AirAbsorption air() {
        return air;
    }

    /**
     * Returns the table itself, which every flat lossDb call shares, so callers must not write
     * into it.
     */
    public double[] flatAirDb() {
        return flatAirDb;
    }

    public double spreadDb(double r, double halfSize) {
        // Distances inside 1 m give no loss; r = 10 m with a halfSize of 0 gives 20 dB. halfSize
        // adds the source's extent as a right-angle sum.
        return 20 * Math.log10(Math.max(1, Math.hypot(r, halfSize)));
    }

    public double airMetres(double r) {
        // Air is counted from 1 m out and never past airMaxMetres: with a 30 m maximum, r = 50
        // gives 29 m and r = 0.5 gives 0.
        return Math.max(0, Math.min(r, airMaxMetres) - 1);
    }

    public double worldDb(int band, double r, double night) {
        return world.db(band, r, night);
    }

    public double groundDb(int band, double dp, double hs, double night) {
        return ground.regionDb(band, dp, hs) + worldDb(band, dp, night);
    }

    public double lossDb(int band, double r, double night, double[] shares, double[] airDb) {
        // This ground term uses the reach source height and the given shares, whereas groundDb
        // takes the caller's height and no shares.
        double hs = ground.reachSourceHeight();
        return spreadDb(r, 0) + AirLoss.db(airDb, band, AirLoss.position(airMetres(r)))
                + ground.regionDb(band, r, hs, shares) + worldDb(band, r, night);
    }

    public double lossDb(int band, double r, double night) {
        return lossDb(band, r, night, ground.pinkShares(), flatAirDb);
    }

    /**
     * The level heard {@code r} out: the source level minus the propagation loss.
     */
    public double levelDb(double l1, int band, double r, double night) {
        return l1 - lossDb(band, r, night);
    }
}
