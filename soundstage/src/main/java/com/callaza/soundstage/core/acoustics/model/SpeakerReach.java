/*
 * Works out one speaker's reach in blocks. It fills per-band levels from the model's SpeakerLevel,
 * packs them into a reused SystemBound and asks the model's reach calculation. The last inputs and
 * answer are kept, so an identical call returns at once. The kind overload keeps one lone Part per
 * kind, so repeated calls pass the same Part object and can hit that stored answer.
 */
package com.callaza.soundstage.core.acoustics.model;

import com.callaza.soundstage.core.acoustics.data.AcousticsData;

/// One speaker's reach in blocks, remembered so that a repeated call with unchanged inputs returns the last answer.
public final class SpeakerReach {
    /**
     * Scratch band levels, overwritten on every call that computes.
     */
    private final double[] l1Db = new double[4];
    private final SystemBound bound = new SystemBound();

    private KindSpec spec;
    private Part part;
    private AcousticsData heldData;
    private Part heldPart;
    /**
     * NaN start values never compare equal, so the first call always computes.
     */
    private double heldMasterDb = Double.NaN;
    private double heldTrimDb = Double.NaN;
    private Ambient heldAmbient;
    private double heldLimit = -1;
    private double heldThresholdDb = Double.NaN;
    private double blocks;

    /// [#blocks(AcousticsData, KindSpec, double, double, Ambient, double, double)] with no trim.
    ///
    /// @param data        the current acoustics model
    /// @param kind        the speaker kind; `null` returns 0
    /// @param masterDb    the level played at
    /// @param a           the ambient
    /// @param limit       the reach limit
    /// @param thresholdDb the threshold
    ///
    /// @return reach in blocks
    public double blocks(AcousticsData data, KindSpec kind, double masterDb, Ambient a, double limit, double thresholdDb) {
        return blocks(data, kind, masterDb, 0.0, a, limit, thresholdDb);
    }

    /// Reach of a lone part of `kind` with its lone chain.
    ///
    /// @param data        the current acoustics model
    /// @param kind        the speaker kind; `null` returns 0
    /// @param masterDb    the level played at
    /// @param trimDb      channel trim dB
    /// @param a           the ambient
    /// @param limit       the reach limit
    /// @param thresholdDb the threshold
    ///
    /// @return reach in blocks
    public double blocks(AcousticsData data, KindSpec kind, double masterDb, double trimDb, Ambient a, double limit, double thresholdDb) {
        if (kind == null) return 0.0;
        // The lone part is rebuilt only when the kind object changes, so the same Part reference
        // reaches the cache check below.
        if (kind != spec) {
            spec = kind;
            part = Part.alone(kind);
        }

        return blocks(data, part, data.chainAlone(kind), masterDb, trimDb, a, limit, thresholdDb);
    }

    /// Reach of a placement through `chain`.
    ///
    /// @param data        the current acoustics model
    /// @param p           the placement
    /// @param chain       the speaker's chain
    /// @param masterDb    the level played at
    /// @param trimDb      channel trim dB
    /// @param a           the ambient
    /// @param limit       the reach limit
    /// @param thresholdDb the threshold
    ///
    /// @return reach in blocks, or `0.0` when master or trim is `-inf`
    public double blocks(AcousticsData data, Part p, Chain chain, double masterDb, double trimDb, Ambient a, double limit, double thresholdDb) {
        // Model, part and ambient are matched by reference and the numbers by value, so a change
        // made inside the same objects does not refresh the answer; a NaN master or threshold
        // never matches.
        if (data == heldData && p == heldPart
                && masterDb == heldMasterDb && trimDb == heldTrimDb
                && a == heldAmbient && limit == heldLimit
                && thresholdDb == heldThresholdDb) return blocks;

        // The key is stored before any work, so a -inf call is remembered as a reach of 0.
        heldData = data;
        heldPart = p;
        heldMasterDb = masterDb;
        heldTrimDb = trimDb;
        heldAmbient = a;
        heldLimit = limit;
        heldThresholdDb = thresholdDb;

        if (masterDb == Double.NEGATIVE_INFINITY || trimDb == Double.NEGATIVE_INFINITY) {
            return blocks = 0.0;
        }

        for (int band = 0; band < 4; band++) {
            // Plain programme level with the trim and no extra gain; unplayed bands come back NaN
            // and the bound skips them.
            l1Db[band] = data.levels().programmeDb(p, band, masterDb, trimDb, 0.0);
        }
        // The part counts as a subwoofer when its kind's reference band is 0.
        bound.single(l1Db, p.kind().refBand() == 0, chain);
        return blocks = data.reach().reachBlocks(bound, a, limit, thresholdDb);
    }
}
