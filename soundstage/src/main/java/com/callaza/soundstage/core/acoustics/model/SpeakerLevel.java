/*
 * Computes the level one speaker part produces in each of four bands (sub, low, mid, high).
 * driveDb turns a programme level into a capped drive. levelDb adds to that drive the kind's 1 m
 * level, the programme-weighted region offset from regionDb and the placement gain from placeDb.
 * regionDb weights 32 grid points per band by the programme and applies the chain power and the
 * crossover. It caps each point by the kind's travel at the drive, so a louder drive lowers the
 * offset, and holdDb reports by how much.
 */
package com.callaza.soundstage.core.acoustics.model;

/// The level one loudspeaker part produces (dB), from its measured 1 m level, its programme, its drive, the gain its placement gives and its crossover.
public final class SpeakerLevel {
    private final Regions regions;
    private final Programme programme;
    private final PlacementLevels placement;
    private final double headroomDb;

    public SpeakerLevel(Programme programme, PlacementLevels placement, double truePeakDbfs) {
        this.regions = programme.regions();
        this.programme = programme;
        this.placement = placement;
        // Headroom is the dB left below full scale: a true peak of -3 dBFS gives 3 dB, which
        // driveDb lets the drive reach even when master is lower.
        this.headroomDb = -truePeakDbfs;
    }

    /// Level (dB) of one band of a part for programme played at `masterDb`, `NaN` if the part does not play the band.
    ///
    /// @param p        the placement
    /// @param band     sub/low/mid/high
    /// @param masterDb the level the programme is played at
    ///
    /// @return the level in dB
    public double programmeDb(Part p, int band, double masterDb) {
        return programmeDb(p, band, masterDb, 0.0, 0.0);
    }

    /// Like [#programmeDb(Part, int, double)] with a channel trim and an extra gain added to the drive, bounded by [#driveDb].
    ///
    /// @param p                 the placement
    /// @param band              sub/low/mid/high
    /// @param masterDb          the level the programme is played at
    /// @param channelTrimDb     the channel's trim
    /// @param performanceGainDb the extra gain
    ///
    /// @return the level in dB, `NaN` if the band is not played, `-inf` if master or trim is `-inf`
    public double programmeDb(Part p, int band, double masterDb, double channelTrimDb, double performanceGainDb) {
        KindSpec k = p.kind();
        if (!k.plays(band)) return Double.NaN;
        // The band check comes first, so an unplayed band reports NaN even at -inf master.
        if (masterDb == Double.NEGATIVE_INFINITY || channelTrimDb == Double.NEGATIVE_INFINITY) return Double.NEGATIVE_INFINITY;
        double drive = driveDb(masterDb, channelTrimDb, performanceGainDb);
        // The same drive is passed as the hold drive, so the travel limit is taken at the level
        // actually played.
        return levelDb(p, band, drive, drive);
    }

    /// Level of `band` at `driveDb`: the kind's 1 m level, the region offset limited by travel at `holdDriveDb`, the drive and the placement gain.
    /// Subwoofers take their placement gain from band 0.
    ///
    /// @param p           the placement
    /// @param band        sub/low/mid/high
    /// @param driveDb     the drive applied
    /// @param holdDriveDb the drive the travel limit is taken at
    ///
    /// @return the level in dB
    public double levelDb(Part p, int band, double driveDb, double holdDriveDb) {
        KindSpec k = p.kind();
        if (!k.plays(band)) return Double.NaN;
        if (driveDb == Double.NEGATIVE_INFINITY) return Double.NEGATIVE_INFINITY;
        // Parts whose kind has reference band 0 read the band-0 placement gain for every band; all
        // others use the band itself.
        int placed = k.refBand() == 0 ? 0 : band;
        return k.a1mDb[band] + regionDb(p, band, holdDriveDb) + driveDb + placeDb(p, placed);
    }

    /// How much the travel limit at `driveDb` lowers the region offset of `band`.
    ///
    /// @param p        the placement
    /// @param band     sub/low/mid/high
    /// @param driveDb  the drive the travel limit is taken at
    ///
    /// @return the held amount in dB, 0 if the band is not played
    public double holdDb(Part p, int band, double driveDb) {
        if (!p.kind().plays(band)) return 0.0;
        // Unlimited offset minus the offset capped at driveDb; the cap can only lower a grid
        // point's played power, so with non-negative programme weights this is zero or more.
        return regionDb(p, band) - regionDb(p, band, driveDb);
    }

    /// The drive: master plus trim plus extra gain, capped at the higher of master and the headroom.
    ///
    /// @param masterDb          the master level
    /// @param channelTrimDb     the channel's trim
    /// @param performanceGainDb the extra gain
    /// @return the drive in dB
    public double driveDb(double masterDb, double channelTrimDb, double performanceGainDb) {
        double tracked = masterDb + channelTrimDb + performanceGainDb;
        // Positive trims and gains are cut so the drive never passes the larger of master and
        // headroom, while cuts pass through. Example: master -10, trim 6, gain 8, headroom 3 give
        // tracked 4, capped at max(-10, 3) = 3.
        return Math.min(tracked, Math.max(masterDb, headroomDb));
    }

    public double headroomDb() { return headroomDb; }

    /// Gain (dB) the placement gives `band`: walls and floor, the port term, and the front term when the part has a front weight.
    ///
    /// @param p    the placement
    /// @param band sub/low/mid/high
    ///
    /// @return the placement gain in dB
    public double placeDb(Part p, int band) {
        KindSpec k = p.kind();
        // Wall and floor gain for the part's layout plus the port gain, with the part's
        // blocked-port flag handed to the placement model.
        double placeDb = placement.placeDb(band, p.floorLike(), p.walls(), p.floorM(), k) + placement.portDb(band, k.ports, p.portBlocked());
        return p.frontWeight() > 0.0 ? placeDb + placement.frontDbWeighted(band, p.frontWeight()) : placeDb;
    }

    /// [#programmeDb(Part,int,double)] for every band at once.
    ///
    /// @param p        the placement
    /// @param masterDb the level the programme is played at
    /// @param out      receives the levels in dB
    public void programmeDb(Part p, double masterDb, double[] out) {
        // out must hold at least four entries; every band is written, NaN where the kind does not
        // play it.
        for (int b = 0; b < 4; b++) out[b] = programmeDb(p, b, masterDb);
    }

    /// [#regionDb(Part,int,double)] without a travel limit.
    public double regionDb(Part p, int band) {
        // A drive of -inf makes the linear drive 0 and, for finite travel values, each cap 1 / 0 =
        // +inf, so Math.min keeps the played power.
        return regionDb(p, band, Double.NEGATIVE_INFINITY);
    }

    /// Programme-weighted band offset of the part's chain and crossover, each grid point limited by the kind's travel at `driveDb`.
    ///
    /// @param p       the placement
    /// @param band    sub/low/mid/high
    /// @param driveDb the drive the travel limit is taken at
    ///
    /// @return the region dB, or [Double#NEGATIVE_INFINITY] if nothing sounds
    public double regionDb(Part p, int band, double driveDb) {
        KindSpec k = p.kind();
        // The kind's natural high-pass stays in the chain unless the kind skips it for this part's
        // crossover type and frequency.
        boolean naturalHighPass = !k.skipsNaturalHighPass(p.cross(), p.crossHz());

        double[] power = k.chainPower(naturalHighPass, p.characterPeaks());
        double[] travel = k.travelPower(naturalHighPass);
        // Drive as a linear power ratio: +10 dB is 10 times, so each travel cap falls tenfold.
        double drive = Math.pow(10, driveDb / 10);

        // Chain and travel arrays hold 32 grid points per band, band after band, so band 2 starts
        // at index 64.
        int o = band * 32;
        double sum = 0;
        for (int i = 0; i < 32; i++) {
            double played = power[o + i] * crossoverPower(p, regions.gridHz(band, i));
            // Each point keeps the smaller of its played power and the cap 1 / (travel × drive); a
            // point with travel 0.5 at 0 dB drive is held at 2.
            sum += programme.weight(band, i) * Math.min(played, 1 / (travel[o + i] * drive));
        }

        // Normalised by the programme's total weight, so a band whose every point plays uncapped
        // at power 1 comes to 0 dB; a zero sum gives -inf.
        return sum > 0 ? 10 * Math.log10(sum / programme.weightSum(band)) : Double.NEGATIVE_INFINITY;
    }

    /// Power gain at `hz` of the part's low- or high-pass, else of the kind's maximum crossover if it has one.
    static double crossoverPower(Part p, double hz) {
        // A part's own low- or high-pass replaces the kind's maximum crossover. The two filters
        // add to 1 in amplitude, each 0.5 at the crossover frequency, so each passes 0.25 of the
        // power there (about -6 dB).
        switch (p.cross()) {
            case LOW_PASS -> {
                double h = lowPass(hz / p.crossHz());
                return h * h;
            }
            case HIGH_PASS -> {
                double h = 1 - lowPass(hz / p.crossHz());
                return h * h;
            }
            default -> {
                // A kind without a positive maximum crossover passes every frequency at full
                // power.
                if (p.kind().crossoverMaxHz <= 0) return 1.0;
                double h = lowPass(hz / p.kind().crossoverMaxHz);
                return h * h;
            }
        }
    }

    // 1 / (1 + x^4)
    static private double lowPass(double x) {
        x = x * x;
        // At x = 1 this is 0.5 and at x = 2 it is 1/17, so the response falls steeply above the
        // corner.
        return 1.0 / (1.0 + x * x);
    }
}
