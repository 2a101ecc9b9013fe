/*
 * Gathers every parsed acoustics model together with the facades and tables built from them. The
 * constructor takes the loader's parsed parts, stores most of them as they are, wraps some in
 * derived models such as reach, speaker level, group coherence and system level, and precomputes
 * one chain per kind. Fields are package-private so that code in this package can read them
 * directly, and public accessors serve everything else. A shared default set is loaded when the
 * class initializes, so if that load throws, the class fails to initialize.
 */
package com.callaza.soundstage.core.acoustics.data;

import com.callaza.soundstage.core.acoustics.AirAbsorption;
import com.callaza.soundstage.core.acoustics.EqShape;
import com.callaza.soundstage.core.acoustics.VoiceRules;
import com.callaza.soundstage.core.acoustics.model.Chain;
import com.callaza.soundstage.core.acoustics.model.ChainTables;
import com.callaza.soundstage.core.acoustics.model.ChannelContent;
import com.callaza.soundstage.core.acoustics.model.Coupling;
import com.callaza.soundstage.core.acoustics.model.Fades;
import com.callaza.soundstage.core.acoustics.model.GroupCoherence;
import com.callaza.soundstage.core.acoustics.model.Hearing;
import com.callaza.soundstage.core.acoustics.model.KindSpec;
import com.callaza.soundstage.core.acoustics.model.Kinds;
import com.callaza.soundstage.core.acoustics.model.Part;
import com.callaza.soundstage.core.acoustics.model.PlacementLevels;
import com.callaza.soundstage.core.acoustics.model.Playback;
import com.callaza.soundstage.core.acoustics.model.Propagation;
import com.callaza.soundstage.core.acoustics.model.Regions;
import com.callaza.soundstage.core.acoustics.model.RenderingMap;
import com.callaza.soundstage.core.acoustics.model.SoundEngine;
import com.callaza.soundstage.core.acoustics.model.SpeakerLevel;
import com.callaza.soundstage.core.acoustics.model.SystemLevel;
import com.callaza.soundstage.core.acoustics.model.SystemReach;
import com.callaza.soundstage.core.acoustics.model.Volume;

import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The acoustics data: the loaded models and the tables derived from them. Immutable once built.
 */
public final class AcousticsData {

    /** The set loaded without an override directory, built once for the process. */
    private static final AcousticsData DEFAULT = AcousticsLoader.load(null);

    /**
     * Package-private, so code in this package reads the fields directly instead of through the
     * accessors.
     */
    final Kinds kinds;
    final Regions regions;
    final Volume volume;
    final Playback playback;
    final Fades fades;
    final AirAbsorption air;
    final Propagation propagation;
    final Hearing hearing;
    final PlacementLevels placement;
    final SystemReach reach;
    final SoundEngine engine;
    final SpeakerLevel levels;
    final SystemLevel system;
    final EqShape eq;
    final GroupCoherence coherence;
    final Map<KindSpec, Chain> alone;
    final RenderingMap map;
    final VoiceRules voices;
    final double deliveryMarginBlocks;
    final double fullRangeCrossoverMaxHz;
    final double anchorDb;
    final double truePeakDbfs;
    final double subMatchDb;
    final String hash;
    final boolean overridden;

    /** Wire the parsed parts into the model facades and precompute the derived tables. */
    AcousticsData(AcousticsLoader.Parts p) {
        this.kinds = p.kinds;
        this.regions = p.regions;
        this.volume = p.volume;
        this.playback = p.playback;
        this.fades = p.fades;
        this.air = p.air;
        this.propagation = p.propagation;
        this.hearing = p.hearing;
        this.placement = p.placement;
        // Built from the propagation and hearing models plus the parsed reach parameters, not
        // taken from the parts as is.
        this.reach = new SystemReach(p.propagation, p.hearing, p.reach);
        this.engine = p.engine;
        // Must be built before system, which takes levels as an input.
        this.levels = new SpeakerLevel(p.programme, p.placement, p.truePeakDbfs);
        // Must be built before the chain tables, which take coherence as an input.
        this.coherence = new GroupCoherence(p.programme, p.soundSpeed, p.coherenceMaxLiftDb);
        this.system = new SystemLevel(p.engine, levels,
                new ChannelContent(p.correlation, p.filmChannelDb),
                p.propagation, p.soundSpeed, new Coupling(p.regions, p.soundSpeed, p.hangBlocks));
        ChainTables tables = new ChainTables(coherence, p.propagation);
        // Keyed by reference, matching the identity keys of the kind table. A KindSpec that is
        // equal to a stored one but is a different instance finds no entry.
        Map<KindSpec, Chain> alone = new IdentityHashMap<>();
        for (KindSpec kind : p.kinds.all()) {
            // Precomputes, for every kind in the table, the chain of a single part of that kind,
            // so chainAlone never has to compute it.
            alone.put(kind, tables.chain(Part.alone(kind)));
        }
        // The backing map is local to the constructor, so this read-only view is the only way to
        // reach it.
        this.alone = Collections.unmodifiableMap(alone);
        this.eq = p.eq;
        this.map = p.map;
        this.voices = p.voices;
        this.deliveryMarginBlocks = p.deliveryMarginBlocks;
        this.fullRangeCrossoverMaxHz = p.fullRangeCrossoverMaxHz;
        this.anchorDb = p.anchorDb;
        this.truePeakDbfs = p.truePeakDbfs;
        this.subMatchDb = p.subMatchDb;
        this.hash = p.hash;
        this.overridden = p.overridden;
    }

    /** The shared set loaded once with no override directory. */
    public static AcousticsData defaults() {
        // Every caller gets the same instance, loaded when the class initialized.
        return DEFAULT;
    }

    /** Load a set, with files under {@code override}, if any, applied over the defaults. */
    public static AcousticsData load(Path override) {
        // Unlike defaults, this calls the loader on every call instead of returning the shared
        // set.
        return AcousticsLoader.load(override);
    }

    /** The content hash of the resolved set. */
    public String hash() {
        return hash;
    }

    /** Whether any override was in effect. */
    public boolean overridden() {
        return overridden;
    }

    /** The kind table; per-kind lookups here are keyed by reference identity. */
    public Kinds kinds() {
        return kinds;
    }

    public Regions regions() {
        return regions;
    }

    public Volume volume() {
        return volume;
    }

    public Playback playback() {
        return playback;
    }

    public Fades fades() {
        return fades;
    }

    public AirAbsorption air() {
        return air;
    }

    public Propagation propagation() {
        return propagation;
    }

    public Hearing hearing() {
        return hearing;
    }

    public PlacementLevels placement() {
        return placement;
    }

    /** The reach model built from propagation and hearing. */
    public SystemReach reach() {
        return reach;
    }

    public SoundEngine engine() {
        return engine;
    }

    public SpeakerLevel levels() {
        return levels;
    }

    public SystemLevel system() {
        return system;
    }

    public RenderingMap map() {
        return map;
    }

    public GroupCoherence coherence() {
        return coherence;
    }

    /** The precomputed chain of a single part of the given kind on its own. */
    public Chain chainAlone(KindSpec kind) {
        // Returns null for any kind not taken from this set's kind table, because lookup is by
        // reference.
        return alone.get(kind);
    }

    public EqShape eq() {
        return eq;
    }

    /**
     * The voice-budget parameters loaded with this set, taken from the parts as they are.
     */
    public VoiceRules voices() {
        return voices;
    }

    public double deliveryMarginBlocks() {
        return deliveryMarginBlocks;
    }

    public double anchorDb() {
        return anchorDb;
    }

    public double truePeakDbfs() {
        return truePeakDbfs;
    }

    public double subMatchDb() {
        return subMatchDb;
    }

    public double fullRangeCrossoverMaxHz() {
        return fullRangeCrossoverMaxHz;
    }
}
