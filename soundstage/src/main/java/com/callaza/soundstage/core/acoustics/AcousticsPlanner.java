/*
 * Plans per-receiver speaker levels for one listener: planReach works out where each speaker is
 * heard, how loud each band arrives and whether the speaker is in reach, and planOutput turns the
 * voiced speakers into map shifts, band EQ targets, volumes and source properties. Speakers must
 * be grouped by receiver index, and check records each group as a first/count slice of the shared
 * array. Results are cached on Receiver and Speaker snapshot fields, so unchanged input skips most
 * of the work. planOutput reads losses, pans, fades and master levels that planReach wrote, so
 * planReach must run first for the same speakers. The member and co* scratch arrays are instance
 * fields that every call reuses and overwrites.
 */
package com.callaza.soundstage.core.acoustics;

import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.acoustics.data.AcousticsData;
import com.callaza.soundstage.core.acoustics.model.AirLoss;
import com.callaza.soundstage.core.acoustics.model.Ambient;
import com.callaza.soundstage.core.acoustics.model.Chain;
import com.callaza.soundstage.core.acoustics.model.ChainPairs;
import com.callaza.soundstage.core.acoustics.model.ChainTables;
import com.callaza.soundstage.core.acoustics.model.ChannelContent;
import com.callaza.soundstage.core.acoustics.model.Coupling;
import com.callaza.soundstage.core.acoustics.model.Directivity;
import com.callaza.soundstage.core.acoustics.model.Fades;
import com.callaza.soundstage.core.acoustics.model.Ground;
import com.callaza.soundstage.core.acoustics.model.KindSpec;
import com.callaza.soundstage.core.acoustics.model.PanTable;
import com.callaza.soundstage.core.acoustics.model.Part;
import com.callaza.soundstage.core.acoustics.model.Placement;
import com.callaza.soundstage.core.acoustics.model.Playback;
import com.callaza.soundstage.core.acoustics.model.Propagation;
import com.callaza.soundstage.core.acoustics.model.ReachTaper;
import com.callaza.soundstage.core.acoustics.model.RenderingMap;
import com.callaza.soundstage.core.acoustics.model.SpeakerLevel;
import com.callaza.soundstage.core.acoustics.model.SpeakerReach;
import com.callaza.soundstage.core.acoustics.model.SubMatch;
import com.callaza.soundstage.core.acoustics.model.SystemBound;
import com.callaza.soundstage.core.acoustics.model.SystemLevel;
import com.callaza.soundstage.core.acoustics.model.Volume;
import com.callaza.soundstage.core.dsp.SpeakerCrossovers;

import java.util.Arrays;

/**
 * Holds the tables read from AcousticsData and per-call scratch buffers; all per-speaker and
 * per-receiver results are written back into the Speaker and Receiver objects passed in.
 */
public final class AcousticsPlanner {

    // Results of reachReading: everything changed, only settings changed, or nothing changed.
    private static final int CHANGED = 0;
    /**
     * With PLACED, levels skips stackBelow, represent and the x ordering, and reuses the stack
     * depth, represented point and order from the previous reading.
     */
    private static final int PLACED = 1;
    private static final int KEPT = 2;

    public static final class Speaker {

        public double x;
        public double y;
        public double z;
        public SpeakerAcoustics acoustics;
        /**
         * Linear copy of the trim that identify sets as trimPercent / 100, so a trim of 150 gives
         * 1.5; check rejects a non-finite gain.
         */
        public float gain = 1.0F;
        public int receiver;
        public KindSpec spec;
        public int trimPercent = 100;
        public ChannelMode channel = ChannelMode.MONO;
        /**
         * Delay in frames; speakers in one hang or delay group must share it, and coherence turns
         * it into metres of extra path.
         */
        public int delayFrames;
        public int placement = Placement.UNMEASURED;
        public boolean externalOcclusion;
        public float dirX;
        public float dirY;
        public float dirZ;
        public boolean pocket;
        /**
         * Number of elements in a hang that starts at this block; hang treats values below 1 as 1.
         */
        public int hang = 1;
        public float volume = 1.0F;
        public float excessGain = 1.0F;
        public SourceProperties properties;
        /**
         * Set by reachOf; a voiced speaker keeps it under keepsVoice, an unvoiced one only when
         * the band fade and gate make it a candidate.
         */
        public boolean inReach;
        /**
         * Loudest played band of this speaker, in dB above the hearing level for that band,
         * including the ear offset and the channel's own share of the programme.
         */
        public float heard = Float.NEGATIVE_INFINITY;
        public BandEq.Target eq = BandEq.Target.FLAT;
        /**
         * EQ that relative steers toward before any map shift; its per-band miss feeds missDb and
         * so the next reading's levels.
         */
        private BandEq.Target premapEq = BandEq.Target.FLAT;
        /**
         * Air filter step chosen by refreshAir, or -1 when the speaker is not air-filtered or has
         * no resolved kind.
         */
        public int airStep = -1;
        public float airMetres;
        public double reachBlocks;
        /**
         * Set by the caller; voiced speakers are the only ones summed into demand and rendered
         * power, and outputKept recomputes output when any of them flips.
         */
        public boolean voiced;
        public int fadeTicks;
        public int challengeTicks;
        /**
         * Part and chain are rebuilt by refreshPart only when one of the part* fields below no
         * longer matches, and stay null while the kind is unresolved.
         */
        private Part part;
        private Chain chain;
        private int chainIndex;
        private KindSpec partSpec;
        private Part.CrossoverType partSide;
        private double partSplitHz;
        private int partPlacement = Placement.UNMEASURED;
        private boolean partMuffled;
        private boolean partCharacterPeaks;
        private int partStack;
        /**
         * Number of occupied blocks directly under a subwoofer, worked out only when the layout
         * changes; a nonzero value stacks the part.
         */
        private int stackBelow;
        private Part levelPart;
        /**
         * NaN never compares equal, so the first refreshLevel always computes levels; the -1 trim
         * below does the same for trim.
         */
        private double levelMasterDb = Double.NaN;
        private int levelTrimPercent = -1;
        private ChannelMode levelChannel;
        private Receiver levelledBy;
        private double levelDriveDb;
        private double driveDb;
        /**
         * Per-band arrays indexed 0 to 3; p1Db is the programme level at the receiver's master,
         * demand1Db the level at full drive relative to the anchor.
         */
        private final double[] p1Db = new double[4];
        private final double[] demand1Db = new double[4];
        private final double[] holdDb = new double[4];
        private double holdDriveDb;
        private double trimDb;
        private final double[] placeDb = new double[4];
        private final double[] lossDb = new double[4];
        private final double[] carriedDb = new double[4];
        private final double[] levelDb = new double[4];
        private final double[] polarDb = new double[4];
        private final double[] groundDb = new double[4];
        private final double[] coherenceDb = new double[4];
        /**
         * Top block of the hang this speaker belongs to; represent and hang set it, and speakers
         * in different hangs never count as one line in the coupling tests.
         */
        private int hangTop;
        /**
         * Point on the curved hang that this element stands for; here measures repDistance from
         * it, and coherence uses that distance for arrival differences.
         */
        private double repX;
        private double repY;
        private double repZ;
        private double repDistance;
        /**
         * True once membership finds a resolved part; demand, renderedPowers and loudestVoiceDb
         * all count only voiced and counted speakers.
         */
        private boolean counted;
        private final double[] voiceDb = new double[4];
        private final double[] missDb = new double[4];
        private final double[] shapeMissDb = new double[4];
        private final double[] fadeDb = new double[4];
        private final double[] relDb = new double[4];
        private final double[] liftDb = new double[4];
        private final double[] panL = new double[4];
        private final double[] panR = new double[4];
        /**
         * Reach worked out for this speaker alone on a clear day, which finish rounds up into
         * reachBlocks.
         */
        private final SpeakerReach alone = new SpeakerReach();
        private double distance;
        private double spreadDb;
        private double taperDb;
        private double systemMarginDb;
        /**
         * Snapshot taken by read; samePlace and sameSettings compare it with the live fields to
         * decide whether the last reading still holds.
         */
        private Receiver readBy;
        private int readWorking;
        private int readIndex;
        private double readX;
        private double readY;
        private double readZ;
        private float readDirX;
        private float readDirY;
        private float readDirZ;
        private boolean readPocket;
        private SpeakerAcoustics readKind;
        private int readTrimPercent;
        private ChannelMode readChannel;
        private int readDelayFrames;
        private int readHang;
        private int readPlacement;
        private boolean readOcclusion;
        private BandEq.Target readEq;
        private BandEq.Target readPremapEq;
        /**
         * The voiced flag as it was when output was last computed.
         */
        private boolean outputVoiced;

        public double coherenceDb(int band) {
            return coherenceDb[band];
        }

        public double lossDb(int band) {
            return lossDb[band];
        }

        public double voiceDb(int band) {
            return voiceDb[band];
        }

        double representedY() {
            return repY;
        }

        double representedZ() {
            return repZ;
        }

        /**
         * Sets the caller-measured identity without touching the cached part; refreshPart picks up
         * the new kind, trim and placement on the next levels pass. Example: trim 80 sets gain to
         * 0.8.
         */
        public void identify(SpeakerAcoustics kind, int trim, ChannelMode channelMode, int delay, int measuredPlacement) {
            acoustics = kind;
            trimPercent = trim;
            gain = trim / 100.0F;
            channel = channelMode;
            delayFrames = delay;
            placement = measuredPlacement;
        }
    }

    /**
     * A group of speakers sharing a master, limit and crossover; planReach and planOutput keep
     * every derived total for the group here.
     */
    public static final class Receiver {

        /**
         * Linear master; levels clamps it to the data's maxMaster before turning it into masterDb,
         * and a value of 0 or below mutes the receiver.
         */
        public float master = 1.0F;
        public int limit;
        public boolean subwooferLinked;
        public int crossoverHz = SpeakerCrossovers.DEFAULT_HZ;
        public double effectsShare;
        public boolean playing = true;
        public boolean film;
        /**
         * Demand less the trim reference per band, the input that render smooths into mapHeldDb;
         * negative infinity when the receiver is silent or empty.
         */
        public final double[] mapInputDb = new double[4];
        /**
         * Power-weighted mean trim of the voiced speakers per band, so a receiver's own trim
         * setting does not move its map input.
         */
        public final double[] trimRefDb = new double[4];
        /**
         * Starts at NaN for every band until render first smooths a value in.
         */
        private final double[] mapHeldDb = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        private final double[] mapShiftDb = new double[4];
        /**
         * Extra lift, per band, that the played EQ shapes add on top of the flat coherence lift in
         * pathDb.
         */
        private final double[] shapeLiftDb = new double[4];
        public final double[] demandDb = new double[4];
        public final double[] shiftDb = new double[4];
        public final double[] renderedDb = new double[4];
        /**
         * Level offset that SubMatch works out for the receiver's parts; refreshLevel adds it to
         * the drive of parts whose reference band is 0.
         */
        public double subOffsetDb;
        /**
         * Negative infinity until levels runs; renderScene caps it at 0 dB when scaling power but
         * adds it in full to renderedDb.
         */
        double masterDb = Double.NEGATIVE_INFINITY;
        double effectsDb;
        /**
         * Programme layout index; 0 unless film is set, in which case programme picks it from the
         * channels present.
         */
        int programme = ChannelContent.STEREO;
        /**
         * Slice of the shared speaker array that check assigns; first is only meaningful while
         * count is above 0.
         */
        int first;
        int count;
        /**
         * Count at the last systemLevel; -1 makes the first levels pass treat the receiver as
         * reshaped.
         */
        private int levelledCount = -1;
        private final SystemBound bound = new SystemBound();
        private final ChainPairs pairs = new ChainPairs();
        /**
         * Member indices sorted by x, reused while the layout is unchanged; orderAlongX grows it
         * by doubling.
         */
        private int[] alongX = new int[0];
        private final double[] bandDb = new double[4];
        /**
         * Per-band fade that receiverFades derives from the summed ear level; loudestFade combines
         * it with each speaker's gate.
         */
        private final double[] fade = new double[4];
        private final double[] voicedPowL = new double[4];
        private final double[] voicedPowR = new double[4];
        private final double[] renderedPowL = new double[4];
        private final double[] renderedPowR = new double[4];
        private ReachTaper taper = ReachTaper.NONE;
        private int taperLimit = -1;
        private Ambient taperAmbient;
        /**
         * Set by systemLevel so that levels rebuilds the taper after the bound changes.
         */
        private boolean taperStale = true;
        private AcousticsPlanner reachBy;
        /**
         * Counts fresh readings; every speaker snapshot and the output cache record it, so one
         * increment invalidates both.
         */
        private int reachWorkings;
        private double reachX;
        private double reachY;
        private double reachEar;
        private double reachZ;
        private float reachYaw;
        private Ambient reachAmbient;
        private float reachMaster;
        private int reachLimit;
        private boolean reachLinked;
        private int reachCrossoverHz;
        private boolean reachFilm;
        private int reachCount;
        /**
         * -1 and NaN never match, so the first planOutput for a receiver always computes demand.
         */
        private int outputWorking = -1;
        private double outputEffectsDb = Double.NaN;

        public ReachTaper bend() {
            return taper;
        }
    }

    /**
     * Source properties handed to speakers whose kind is not resolved, with a range of 32 that
     * matches the reachBlocks set by unknown.
     */
    private static final SourceProperties UNKNOWN_KIND = SourceProperties.vanilla(AcousticsPlanner.UNKNOWN_KIND_RANGE);

    /**
     * All-zero shift used when relative builds targets before the map.
     */
    private static final double[] NO_SHIFT = new double[4];

    private final AcousticsData data;
    private final PanTable pan;
    /**
     * Engine makeup per band in dB, with makeupGain its amplitude ratio; 6 dB gives about 1.995.
     */
    private final double[] makeupDb = new double[4];
    private final double[] makeupGain = new double[4];
    private final double[] enginePower;
    private final boolean directionalAudio;
    private final Playback playback;
    private final Fades fades;
    private final Propagation propagation;
    private final SystemLevel system;
    private final EqShape eq;
    private final float maxMaster;
    /**
     * Hearing level per band for the current ambient; hearPower is the same as power, 10^(dB/10).
     */
    private final double[] hearDb = new double[4];
    private final double[] hearPower = new double[4];
    /**
     * Written by loudestFade and read right after by shapes, so no other loudestFade call may come
     * between.
     */
    private final double[] fadeOf = new double[4];
    /**
     * Per-band EQ target written by targets and read by eq.toward.
     */
    private final double[] targetDb = new double[4];
    /**
     * Left and right power written by every sumPannedPowers call.
     */
    private final double[] powLR = new double[2];
    private final ChannelContent content;
    private final ChainTables chains;
    private final double[] pathDb = new double[4];
    private final double[] playShiftDb = new double[4];
    // Per band: real L/R, engine L/R, played L/R.
    private final double[] coSums = new double[4 * 6];
    /**
     * Four shape terms of the flat EQ, copied for each member when the engine sum is taken without
     * EQ.
     */
    private static final double[] FLAT_TERMS = flatTerms();
    private final RenderingMap map;
    /**
     * Per-member scratch, all sized together by ensure; the co* arrays hold coherence members and
     * are strided by coDist.length.
     */
    private double[] members = new double[16];
    private int[] groupOf = new int[16];
    private int[] groupChain = new int[16];
    private int[] groupDelays = new int[16];
    private double[] groupDelayM = new double[16];
    private int voicedGroups;
    private ChannelMode[] memberChannels = new ChannelMode[16];
    private Part[] memberParts = new Part[16];
    private Chain[] memberChains = new Chain[16];
    private final double[] rowPowers = new double[Ground.ROWS];
    private final double[] otherLossDb = new double[4];
    private final double[] worldDb = new double[4];
    private double[] memberAmpL = new double[16];
    private double[] memberAmpR = new double[16];
    private double[] memberShape = new double[16 * 4];
    private double[] coAmpL = new double[16 * 4];
    private double[] coAmpR = new double[16 * 4];
    private double[] coDist = new double[16];
    private int[] coChain = new int[16];
    private double[] coDelay = new double[16];
    private ChannelMode[] coMode = new ChannelMode[16];
    private KindSpec[] coKind = new KindSpec[16];
    private double[] coAt = new double[3 * 16];
    private int[] coSpeaker = new int[16];
    private int[] coHang = new int[16];
    private int coGroups;
    private double[] memberAt = new double[3 * 16];
    /**
     * 784 is 49 entries for each of the 16 starting members, the same ratio ensure keeps when it
     * grows.
     */
    private double[] channelScratch = new double[784];

    /**
     * Non-directional planner.
     */
    public AcousticsPlanner(AcousticsData data) {
        this(data, false);
    }

    /**
     * Picks the engine's pan table, ahead power and makeup for the chosen directional mode and
     * caches every data table the planner reads.
     */
    public AcousticsPlanner(AcousticsData data, boolean directionalAudio) {
        this.data = data;
        pan = data.engine().pan(directionalAudio);
        this.directionalAudio = directionalAudio;
        enginePower = data.engine().aheadPower(directionalAudio);
        for (int b = 0; b < 4; b++) {
            makeupDb[b] = data.engine().makeupDb(directionalAudio, b);
            makeupGain[b] = Math.pow(10.0, makeupDb[b] / 20.0);
        }
        playback = data.playback();
        fades = data.fades();
        propagation = data.propagation();
        system = data.system();
        content = system.content();
        chains = new ChainTables(data.coherence(), propagation);
        eq = data.eq();
        map = data.map();
        maxMaster = data.volume().maxMaster();
    }

    /**
     * Places the ear at the listener's feet plus the ground model's ear height.
     */
    public void planReach(Ambient ambient, double listenerX, double listenerY, double listenerZ,
                          float listenerYaw, Receiver[] receivers, int receiverCount, Speaker[] speakers, int count) {
        planReach(ambient, listenerX, listenerY, listenerY + propagation.ground().earHeight(),
                listenerZ, listenerYaw, receivers, receiverCount, speakers, count);
    }

    /**
     * Runs the reach pass: check validates input and rebuilds each receiver's first/count slice,
     * then every non-empty receiver either reuses its last reading or recomputes levels, band
     * fades and relative EQ. reachOf always runs, since the voiced flags are not part of the
     * cache. Throws IllegalArgumentException for a null ambient, a non-finite listener or ear, or
     * speakers out of receiver order.
     */
    public void planReach(Ambient ambient, double listenerX, double listenerY, double earY, double listenerZ,
                          float listenerYaw, Receiver[] receivers, int receiverCount, Speaker[] speakers, int count) {
        check(ambient, listenerX, listenerY, listenerZ, receivers, receiverCount, speakers, count);
        if (!Double.isFinite(earY)) {
            throw new IllegalArgumentException("ear height is not finite");
        }
        for (int b = 0; b < 4; b++) {
            hearDb[b] = data.hearing().levelDb(b, ambient);
            // For example a hearing level of 20 dB gives a power of 100.
            hearPower[b] = Math.pow(10.0, hearDb[b] / 10.0);
        }
        for (int r = 0; r < receiverCount; r++) {
            Receiver receiver = receivers[r];
            if (receiver.count == 0) continue;
            // Grows the scratch arrays before any per-member step writes into them.
            ensure(receiver.count);
            int reading = reachReading(ambient, receiver, speakers, listenerX,
                    listenerY, earY, listenerZ, listenerYaw);
            // Order matters: levels must finish before receiverFades sums levelDb, and relative
            // reads polar, carried and coherence values that levels just wrote.
            if (reading != KEPT) {
                levels(ambient, receiver, speakers, listenerX, listenerY, earY, listenerZ,
                        listenerYaw, reading == PLACED);
                receiverFades(receiver, speakers);
                for (int i = receiver.first; i < receiver.first + receiver.count; i++) {
                    relative(speakers[i]);
                }
            }
            for (int i = receiver.first; i < receiver.first + receiver.count; i++) {
                reachOf(receiver, speakers[i]);
            }
        }
    }

    /**
     * Runs the output pass over the slices set by the last planReach; check is not called again.
     * Each receiver works out demand, map shift and rendered power, then renderScene needs every
     * receiver's rendered power to set one scene-wide offset before finish can turn levels into
     * volumes.
     */
    public void planOutput(Ambient ambient, Receiver[] receivers, int receiverCount,
                               Speaker[] speakers, int count) {
        if (ambient == null) {
            throw new IllegalArgumentException("ambient is null");
        }
        for (int r = 0; r < receiverCount; r++) {
            Receiver receiver = receivers[r];
            // An empty receiver contributes nothing to the scene and its map input reads as
            // silent.
            if (receiver.count == 0) {
                clearReceiverOutput(receiver);
                Arrays.fill(receiver.mapInputDb, Double.NEGATIVE_INFINITY);
                continue;
            }
            ensure(receiver.count);
            receiver.effectsDb = playback.effectsDb(receiver.effectsShare);
            membership(receiver, speakers);
            // membership must run first, since demand and renderedPowers count only speakers it
            // marks.
            boolean kept = outputKept(receiver, speakers);
            if (!kept) {
                demand(receiver, speakers);
            }
            render(receiver, speakers, kept);
        }
        renderScene(receivers, receiverCount, speakers);
        for (int r = 0; r < receiverCount; r++) {
            Receiver receiver = receivers[r];
            for (int i = receiver.first; i < receiver.first + receiver.count; i++) {
                finish(ambient, receiver, speakers[i]);
            }
        }
    }

    /**
     * Compares the live state with the last snapshot. placed needs this planner, the same speaker
     * count and every speaker unchanged in position, direction, kind, channel, delay and hang at
     * the same slot; kept adds listener, ambient, receiver settings and per-speaker settings.
     * Anything less bumps reachWorkings, re-snapshots everything and returns PLACED or CHANGED.
     */
    private int reachReading(Ambient ambient, Receiver receiver, Speaker[] speakers, double listenerX,
                             double listenerY, double earY, double listenerZ, float listenerYaw) {
        boolean placed = receiver.reachBy == this && receiver.reachCount == receiver.count;
        for (int i = 0; placed && i < receiver.count; i++) {
            placed = samePlace(receiver, speakers[receiver.first + i], i);
        }
        // Exact comparisons, so any change in listener position or yaw, however small, forces a
        // new reading.
        boolean kept = placed && receiver.reachX == listenerX && receiver.reachY == listenerY
                && receiver.reachEar == earY && receiver.reachZ == listenerZ && receiver.reachYaw == listenerYaw
                && receiver.reachAmbient == ambient && receiver.reachMaster == receiver.master
                && receiver.reachLimit == receiver.limit && receiver.reachLinked == receiver.subwooferLinked
                && receiver.reachCrossoverHz == receiver.crossoverHz && receiver.reachFilm == receiver.film;
        for (int i = 0; kept && i < receiver.count; i++) {
            kept = sameSettings(speakers[receiver.first + i]);
        }
        if (kept) return KEPT;

        receiver.reachBy = this;
        receiver.reachWorkings++;
        receiver.reachX = listenerX;
        receiver.reachY = listenerY;
        receiver.reachEar = earY;
        receiver.reachZ = listenerZ;
        receiver.reachYaw = listenerYaw;
        receiver.reachAmbient = ambient;
        receiver.reachMaster = receiver.master;
        receiver.reachLimit = receiver.limit;
        receiver.reachLinked = receiver.subwooferLinked;
        receiver.reachCrossoverHz = receiver.crossoverHz;
        receiver.reachFilm = receiver.film;
        receiver.reachCount = receiver.count;
        for (int i = 0; i < receiver.count; i++) {
            read(receiver, speakers[receiver.first + i], i);
        }
        return placed ? PLACED : CHANGED;
    }

    /**
     * readIndex ties the snapshot to the slot, so swapping two speakers in the array counts as a
     * change even if their fields match.
     */
    private static boolean samePlace(Receiver receiver, Speaker s, int index) {
        return s.readBy == receiver && s.readWorking == receiver.reachWorkings
                && s.readIndex == index && s.readX == s.x && s.readY == s.y && s.readZ == s.z
                && s.readDirX == s.dirX && s.readDirY == s.dirY && s.readDirZ == s.dirZ
                && s.readKind == s.acoustics && s.readChannel == s.channel
                && s.readDelayFrames == s.delayFrames && s.readHang == s.hang;
    }

    /**
     * Settings that change levels but not the geometry that represent and stackBelow depend on.
     */
    private static boolean sameSettings(Speaker s) {
        return s.readPocket == s.pocket && s.readTrimPercent == s.trimPercent
                && s.readPlacement == s.placement && s.readOcclusion == s.externalOcclusion
                && s.readEq == s.eq && s.readPremapEq == s.premapEq;
    }

    private static void read(Receiver receiver, Speaker s, int index) {
        s.readBy = receiver;
        s.readWorking = receiver.reachWorkings;
        s.readIndex = index;
        s.readX = s.x;
        s.readY = s.y;
        s.readZ = s.z;
        s.readDirX = s.dirX;
        s.readDirY = s.dirY;
        s.readDirZ = s.dirZ;
        s.readPocket = s.pocket;
        s.readKind = s.acoustics;
        s.readTrimPercent = s.trimPercent;
        s.readChannel = s.channel;
        s.readDelayFrames = s.delayFrames;
        s.readHang = s.hang;
        s.readPlacement = s.placement;
        s.readOcclusion = s.externalOcclusion;
        s.readEq = s.eq;
        s.readPremapEq = s.premapEq;
    }

    /**
     * Output is reused only when no fresh reading happened since the last output, effectsDb is
     * unchanged and no speaker's voiced flag flipped; otherwise the new state is recorded and
     * false is returned.
     */
    private boolean outputKept(Receiver receiver, Speaker[] speakers) {
        boolean kept = receiver.reachBy == this && receiver.outputWorking == receiver.reachWorkings
                && receiver.outputEffectsDb == receiver.effectsDb;
        for (int i = receiver.first; kept && i < receiver.first + receiver.count; i++) {
            kept = speakers[i].outputVoiced == speakers[i].voiced;
        }
        if (kept) return true;
        receiver.outputWorking = receiver.reachWorkings;
        receiver.outputEffectsDb = receiver.effectsDb;
        for (int i = receiver.first; i < receiver.first + receiver.count; i++) {
            speakers[i].outputVoiced = speakers[i].voiced;
        }
        return false;
    }

    /**
     * Leaves the receiver silent: zero rendered power keeps it out of the scene sum and its
     * rendered levels read as negative infinity.
     */
    private static void clearReceiverOutput(Receiver receiver) {
        Arrays.fill(receiver.demandDb, Double.NEGATIVE_INFINITY);
        Arrays.fill(receiver.shiftDb, 0);
        Arrays.fill(receiver.voicedPowL, 0);
        Arrays.fill(receiver.voicedPowR, 0);
        Arrays.fill(receiver.renderedPowL, 0);
        Arrays.fill(receiver.renderedPowR, 0);
        Arrays.fill(receiver.renderedDb, Double.NEGATIVE_INFINITY);
    }

    /**
     * Recomputes every level for one receiver in a fixed order: parts and drive, then the system
     * bound and taper, then per-speaker geometry, and coherence last because it needs every
     * speaker's pan and loss. Example: master 0.5 gives masterDb of about -6.02, and master 0
     * gives negative infinity.
     */
    private void levels(Ambient ambient, Receiver receiver, Speaker[] speakers, double listenerX,
                        double listenerY, double earY, double listenerZ, float listenerYaw, boolean placed) {
        float clampedMaster = Math.min(receiver.master, maxMaster);
        receiver.masterDb = clampedMaster <= 0.0F ? Double.NEGATIVE_INFINITY : 20.0 * Math.log10(clampedMaster);
        boolean reshaped = receiver.count != receiver.levelledCount;
        receiver.programme = programme(receiver, speakers);
        for (int i = 0; i < receiver.count; i++) {
            Speaker s = speakers[receiver.first + i];
            if (!placed) {
                // Stack depth depends only on layout, so a PLACED reading keeps the old value.
                s.stackBelow = subwoofer(s) ? stackBelow(receiver, speakers, s) : 0;
            }
            // The non-short-circuit | makes refreshPart run for every speaker even after one has
            // already marked the receiver as reshaped.
            reshaped |= refreshPart(s, receiver) | (s.part != null && s.channel != s.levelChannel);
            memberChannels[i] = modeOf(s);
            memberParts[i] = s.part;
            memberChains[i] = s.chain;
        }
        // A new part set changes both the subwoofer offset and the chain pairs that the coherence
        // sums read.
        if (reshaped) {
            receiver.subOffsetDb = SubMatch.offsetDb(data.levels(), propagation, data.engine(), memberParts,
                    memberChannels, receiver.count, data.subMatchDb());
            pairChains(receiver, speakers);
        }
        boolean moved = reshaped;
        for (int i = 0; i < receiver.count; i++) {
            moved |= refreshLevel(speakers[receiver.first + i], receiver);
        }
        // systemLevel reads the memberParts, memberChains and memberChannels filled in the loop
        // above.
        if (moved) {
            systemLevel(receiver, speakers);
        }
        if (moved || receiver.taperStale || receiver.taperLimit != receiver.limit || receiver.taperAmbient != ambient) {
            receiver.taper = data.reach().taper(receiver.bound, ambient, receiver.limit);
            receiver.taperLimit = receiver.limit;
            receiver.taperAmbient = ambient;
            receiver.taperStale = false;
        }
        for (int i = 0; i < receiver.count; i++) {
            Speaker s = speakers[receiver.first + i];
            if (!placed) {
                // here reads the represented point to get repDistance, so represent must come
                // first.
                represent(receiver, speakers, s);
            }
            here(ambient, receiver, s, listenerX, listenerY, earY, listenerZ, listenerYaw);
        }
        coherence(receiver, speakers, placed);
        // Runs after coherence so that each subwoofer copies the band 0 coherence just worked out.
        for (int i = 0; i < receiver.count; i++) {
            subwooferShapeHere(speakers[receiver.first + i]);
        }
    }

    /**
     * Gives every speaker with a part the chain index that ChainPairs returns, which group and the
     * coherence sums use to look up pair coupling.
     */
    private void pairChains(Receiver receiver, Speaker[] speakers) {
        receiver.pairs.clear();
        for (int i = receiver.first; i < receiver.first + receiver.count; i++) {
            Speaker s = speakers[i];
            if (s.part != null) {
                s.chainIndex = receiver.pairs.add(s.chain);
            }
        }
        receiver.pairs.pair(chains);
    }

    // Places a hung speaker at the point it represents along the curved line of its hang.
    private static void represent(Receiver receiver, Speaker[] speakers, Speaker s) {
        s.repX = s.x;
        s.repY = s.y;
        s.repZ = s.z;
        s.hangTop = (int) Math.floor(s.y);
        // The negated comparison also returns when elementM is NaN.
        if (s.spec == null || !(s.spec.elementM > 0.0)) return;

        int n = hang(receiver, speakers, s);
        int top = s.hangTop;
        // Depth of this speaker below the top of its hang; 0 for the top element.
        int above = top - (int) Math.floor(s.y);
        if (n < 2) return;

        int x = (int) Math.floor(s.x);
        int z = (int) Math.floor(s.z);
        double px = 0;
        double py = 0;
        double pz = 0;
        double sumX = 0;
        double sumY = 0;
        double sumZ = 0;
        double selfX = 0;
        double selfY = 0;
        double selfZ = 0;
        double lastX = 0;
        double lastY = 0;
        double lastZ = 0;
        for (int k = 0; k < n; k++) {
            Speaker e = elementAt(receiver, speakers, s, x, top - k, z);
            double ex = e == null ? 0 : e.dirY * e.dirX;
            double ey = e == null ? -1 : -(1.0 - e.dirY * e.dirY);
            double ez = e == null ? 0 : e.dirY * e.dirZ;
            double length = Math.sqrt(ex * ex + ey * ey + ez * ez);
            if (length < 1e-6) {
                ex = 0;
                ey = -1;
                ez = 0;
                length = 1;
            }
            ex /= length;
            ey /= length;
            ez /= length;
            if (k > 0) {
                double half = s.spec.elementM / 2.0;
                px += half * (lastX + ex);
                py += half * (lastY + ey);
                pz += half * (lastZ + ez);
            }
            lastX = ex;
            lastY = ey;
            lastZ = ez;
            sumX += px;
            sumY += py;
            sumZ += pz;
            if (k == above) {
                selfX = px;
                selfY = py;
                selfZ = pz;
            }
        }
        // Example: a 3-element hang with its top at block 10 and y fraction 0.5 centres at 10 - 1
        // + 0.5 = 9.5.
        double centreY = top - (n - 1) / 2.0 + (s.y - Math.floor(s.y));
        s.repX = s.x + selfX - sumX / n;
        s.repY = centreY + selfY - sumY / n;
        s.repZ = s.z + selfZ - sumZ / n;
    }

    /**
     * Finds the column of matching elements around the speaker, then cuts it from the top into
     * hangs whose lengths come from each hang's top element, until reaching the hang that holds
     * this speaker. Example: a column from y 0 to 5 with every hang set to 2 puts the speaker at y
     * 1 in a hang topped at 1, of length min(2, 1 - 0 + 1) = 2.
     */
    private static int hang(Receiver receiver, Speaker[] speakers, Speaker s) {
        int x = (int) Math.floor(s.x);
        int y = (int) Math.floor(s.y);
        int z = (int) Math.floor(s.z);
        int top = y + run(receiver, speakers, s, 1);
        int bottom = y - run(receiver, speakers, s, -1);
        int start = top;
        int length = Math.max(1, elementAt(receiver, speakers, s, x, start, z).hang);
        while (start - length >= y) {
            start -= length;
            length = Math.max(1, elementAt(receiver, speakers, s, x, start, z).hang);
        }
        s.hangTop = start;
        return Math.min(length, start - bottom + 1);
    }

    /**
     * Counts contiguous matching elements above (step 1) or below (step -1); capped at the
     * receiver count so the walk always ends.
     */
    private static int run(Receiver receiver, Speaker[] speakers, Speaker s, int step) {
        int x = (int) Math.floor(s.x);
        int z = (int) Math.floor(s.z);
        int y = (int) Math.floor(s.y);
        int n = 0;
        while (n < receiver.count && elementAt(receiver, speakers, s, x, y + step * (n + 1), z) != null) {
            n++;
        }
        return n;
    }

    /**
     * Linear scan for a speaker of the same kind, channel and delay in the given block, so two
     * elements only join a hang when all three match; the speaker finds itself in its own block.
     */
    private static Speaker elementAt(Receiver receiver, Speaker[] speakers, Speaker s, int x, int y, int z) {
        for (int i = receiver.first; i < receiver.first + receiver.count; i++) {
            Speaker o = speakers[i];
            if (o.spec == s.spec && o.channel == s.channel && o.delayFrames == s.delayFrames
                    && (int) Math.floor(o.x) == x && (int) Math.floor(o.y) == y
                    && (int) Math.floor(o.z) == z) {
                return o;
            }
        }
        return null;
    }

    /**
     * Sums real coupled power from pair coupling, then what the engine would produce flat and with
     * each speaker's played EQ. For each band the louder real side sets pathDb, the flat lift, and
     * the gap to the EQ'd lift goes into the receiver's shapeLiftDb; pathDb is added to every
     * speaker's level.
     */
    private void coherence(Receiver receiver, Speaker[] speakers, boolean placed) {
        int n = coherenceMembers(receiver, speakers);
        if (!placed) {
            orderAlongX(receiver, n);
        }
        Arrays.fill(coSums, 0);
        coherencePairs(receiver, n);
        for (int b = 0; b < 4; b++) {
            engineSum(receiver, speakers, n, b, false);
            engineSum(receiver, speakers, n, b, true);
        }
        for (int b = 0; b < 4; b++) {
            // Ties go to the left side.
            int side = coSums[b * 6] >= coSums[b * 6 + 1] ? 0 : 1;
            pathDb[b] = liftDb(n, coSums[b * 6 + side], coSums[b * 6 + 2 + side]);
            receiver.shapeLiftDb[b] = liftDb(n, coSums[b * 6 + side], coSums[b * 6 + 4 + side]) - pathDb[b];
        }
        for (int i = 0; i < receiver.count; i++) {
            Speaker s = speakers[receiver.first + i];
            for (int b = 0; b < 4; b++) {
                s.coherenceDb[b] = pathDb[b];
                s.levelDb[b] += pathDb[b];
            }
        }
    }

    /**
     * Lift in dB of real power over engine power, capped at the coherence maxLiftDb; 0 for a
     * single member or when either power is zero. Example: real 2.0 over engine 1.0 gives about
     * 3.01 dB when the cap is higher.
     */
    private double liftDb(int n, double real, double engine) {
        return n > 1 && real > 0 && engine > 0
                ? Math.min(data.coherence().maxLiftDb(), 10.0 * Math.log10(real / engine)) : 0;
    }

    /**
     * Collects speakers with a part as coherence members, with their band amplitudes at full drive
     * after loss, taper and polar but before coherence or miss. A NaN level gives amplitude 0;
     * band b's amplitudes sit at b * stride + n.
     */
    private int coherenceMembers(Receiver receiver, Speaker[] speakers) {
        int stride = coDist.length;
        int n = 0;
        coGroups = 0;
        for (int i = 0; i < receiver.count; i++) {
            Speaker s = speakers[receiver.first + i];
            if (s.part == null) continue;
            coSpeaker[n] = receiver.first + i;
            coGroups = group(s, n, coGroups);
            coDist[n] = s.repDistance;
            coChain[n] = s.chainIndex;
            coDelay[n] = system.delayMetres(s.delayFrames);
            coMode[n] = modeOf(s);
            coKind[n] = s.spec;
            coAt[3 * n] = s.x;
            coAt[3 * n + 1] = s.y;
            coAt[3 * n + 2] = s.z;
            coHang[n] = s.hangTop;
            for (int b = 0; b < 4; b++) {
                double l = s.demand1Db[b] - s.lossDb[b] - s.taperDb + s.polarDb[b];
                double amp = Double.isNaN(l) ? 0 : Math.pow(10.0, l / 20.0);
                coAmpL[b * stride + n] = amp * s.panL[b];
                coAmpR[b * stride + n] = amp * s.panR[b];
            }
            n++;
        }
        return n;
    }

    /**
     * Stable insertion sort of member indices by x; the strict comparison keeps equal x values in
     * member order.
     */
    private void orderAlongX(Receiver receiver, int n) {
        if (receiver.alongX.length < n) {
            receiver.alongX = new int[Math.max(n, 2 * receiver.alongX.length)];
        }
        int[] order = receiver.alongX;
        for (int k = 0; k < n; k++) {
            int j = k;
            while (j > 0 && coAt[3 * order[j - 1]] > coAt[3 * k]) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = k;
        }
    }

    /**
     * Sweeps members in x order and pairs each with itself and with the later members less than
     * the coupling reach away along x, skipping pairs that are coupled in no band. Each unordered
     * pair is visited once and passed as (lower, higher).
     */
    private void coherencePairs(Receiver receiver, int n) {
        Coupling coupling = system.coupling();
        double reach = coupling.reachBlocks();
        int[] order = receiver.alongX;
        for (int a = 0; a < n; a++) {
            int i = order[a];
            for (int c = a; c < n && coAt[3 * order[c]] - coAt[3 * i] < reach; c++) {
                int j = order[c];
                if (j != i && !inStepAnywhere(coupling, i, j)) continue;
                coherencePair(receiver.programme, receiver.pairs, Math.min(i, j), Math.max(i, j));
            }
        }
    }

    /**
     * Adds one pair's coupled power per band to the real left and right sums. A self term counts
     * once; a cross term counts twice, as in the expansion of a squared sum, scaled by the
     * programme content the two channel modes share. The arrival difference mixes path length and
     * delay metres, and its position is looked up once per pair, only when a band contributes.
     */
    private void coherencePair(int programme, ChainPairs pairs, int i, int j) {
        Coupling coupling = system.coupling();
        int stride = coDist.length;
        double arrival = coDist[i] - coDist[j] + coDelay[i] - coDelay[j];
        double position = Double.NaN;
        for (int b = 0; b < 4; b++) {
            if (j != i && !inStep(coupling, b, i, j)) continue;
            double shared = (j == i ? 1.0 : 2.0) * content.cross(programme, b, coMode[i], coMode[j]);
            double l = shared * coAmpL[b * stride + i] * coAmpL[b * stride + j];
            double r = shared * coAmpR[b * stride + i] * coAmpR[b * stride + j];
            if (l == 0 && r == 0) continue;
            if (j != i && Double.isNaN(position)) {
                position = data.coherence().position(arrival);
            }
            double kr = j == i ? 1.0 : pairs.at(coChain[i], coChain[j], b, position, arrival);
            coSums[b * 6] += kr * l;
            coSums[b * 6 + 1] += kr * r;
        }
    }

    /**
     * Fills each member's shape terms with flat or EQ'd terms and sums panned power through the
     * system model; the result goes to slots 2 and 3 (flat) or 4 and 5 (played) of the band.
     */
    private void engineSum(Receiver receiver, Speaker[] speakers, int n, int band, boolean played) {
        for (int k = 0; k < n; k++) {
            if (played) {
                shapeTerms(speakers[coSpeaker[k]].eq, band, k);
            } else {
                System.arraycopy(FLAT_TERMS, 0, memberShape, 4 * k, 4);
            }
        }
        system.sumPannedPowers(coAmpL, coAmpR, band * coDist.length, coMode, memberShape, groupOf, groupChain,
                groupDelayM, coGroups, receiver.pairs, n, band, receiver.programme, channelScratch, powLR);
        int at = band * 6 + (played ? 4 : 2);
        coSums[at] = powLR[0];
        coSums[at + 1] = powLR[1];
    }

    /**
     * Writes four terms for member k at offset 4k of memberShape.
     */
    private void shapeTerms(BandEq.Target shape, int band, int k) {
        shape.terms(band, memberShape, 4 * k);
    }

    private static double[] flatTerms() {
        double[] terms = new double[4];
        BandEq.Target.FLAT.terms(0, terms, 0);
        return terms;
    }

    private boolean inStepAnywhere(Coupling coupling, int i, int j) {
        return coupling.inStepAnywhere(coKind[i], coAt[3 * i], coAt[3 * i + 1], coAt[3 * i + 2],
                coKind[j], coAt[3 * j], coAt[3 * j + 1], coAt[3 * j + 2], coHang[i] == coHang[j]);
    }

    private boolean inStep(Coupling coupling, int band, int i, int j) {
        return coupling.inStep(band, coKind[i], coAt[3 * i], coAt[3 * i + 1], coAt[3 * i + 2],
                coKind[j], coAt[3 * j], coAt[3 * j + 1], coAt[3 * j + 2], coHang[i] == coHang[j]);
    }

    /**
     * Fills channel modes and delay groups for voiced, counted speakers in receiver order; demand
     * and renderedPowers walk the speakers with the same filter, so their member index k lines up
     * with groupOf.
     */
    private int voicedModes(Receiver receiver, Speaker[] speakers) {
        int n = 0;
        voicedGroups = 0;
        for (int i = 0; i < receiver.count; i++) {
            Speaker s = speakers[receiver.first + i];
            if (s.voiced && s.part != null && s.counted) {
                memberChannels[n] = modeOf(s);
                voicedGroups = group(s, n++, voicedGroups);
            }
        }
        return n;
    }

    /**
     * Finds or adds the group with the same delay frames and chain index and records it as member
     * k's group; returns the new group count.
     */
    private int group(Speaker s, int k, int groups) {
        int g = 0;
        while (g < groups && (groupDelays[g] != s.delayFrames || groupChain[g] != s.chainIndex)) g++;
        if (g == groups) {
            groupDelays[g] = s.delayFrames;
            groupChain[g] = s.chainIndex;
            groupDelayM[g] = system.delayMetres(s.delayFrames);
            groups++;
        }
        groupOf[k] = g;
        return groups;
    }

    /**
     * Film receivers choose a content layout from whether a centre and each surround channel
     * appear among their speakers.
     */
    private static int programme(Receiver receiver, Speaker[] speakers) {
        if (!receiver.film) return ChannelContent.STEREO;

        boolean centre = false;
        boolean left = false;
        boolean right = false;
        for (int i = receiver.first; i < receiver.first + receiver.count; i++) {
            ChannelMode mode = speakers[i].channel;
            centre |= mode == ChannelMode.CENTER;
            left |= mode == ChannelMode.SURROUND_LEFT;
            right |= mode == ChannelMode.SURROUND_RIGHT;
        }
        return ChannelContent.film(centre, left, right);
    }

    /**
     * A null channel counts as mono.
     */
    private static ChannelMode modeOf(Speaker s) {
        return s.channel != null ? s.channel : ChannelMode.MONO;
    }

    /**
     * Resolves the speaker's kind and rebuilds its part when kind, crossover side, split,
     * placement, muffling, character peaks or stack depth changed. Returns true when the part was
     * dropped or rebuilt, which marks the receiver as reshaped. Front weight applies only to a
     * measured placement without external occlusion.
     */
    private boolean refreshPart(Speaker s, Receiver receiver) {
        KindSpec spec = s.acoustics == null ? null : data.kinds().of(s.acoustics);
        s.spec = spec;
        if (spec == null) {
            boolean had = s.part != null;
            s.part = null;
            s.chain = null;
            s.partSpec = null;
            return had;
        }
        Part.CrossoverType side = SpeakerCrossovers.side(s.acoustics, receiver.subwooferLinked);
        double split = side == Part.CrossoverType.NONE ? 0.0
                : SpeakerCrossovers.splitHz(data, s.acoustics, receiver.crossoverHz);
        boolean characterPeaks = spec.characterPeaks(receiver.subwooferLinked);
        boolean measured = Placement.measured(s.placement);
        double frontWeight = measured && !s.externalOcclusion ? Placement.frontWeight(s.placement) : 0.0;
        boolean muffle = frontWeight > 0.0;
        if (s.part != null && spec == s.partSpec && side == s.partSide
                && split == s.partSplitHz && s.placement == s.partPlacement && muffle == s.partMuffled
                && characterPeaks == s.partCharacterPeaks && s.stackBelow == s.partStack) {
            return false;
        }
        Part part = SpeakerCrossovers.part(data, s.acoustics, receiver.subwooferLinked, receiver.crossoverHz)
                .at(s.placement, frontWeight);
        if (s.stackBelow > 0) {
            part = part.stackedOn(s.stackBelow);
        }
        s.part = part;
        s.chain = chains.chain(part);
        for (int b = 0; b < 4; b++) {
            s.liftDb[b] = data.engine().shapeLiftDb(directionalAudio, s.chain.shares(), b);
        }
        s.partSpec = spec;
        s.partSide = side;
        s.partSplitHz = split;
        s.partPlacement = s.placement;
        s.partMuffled = muffle;
        s.partCharacterPeaks = characterPeaks;
        s.partStack = s.stackBelow;
        return true;
    }

    private static boolean subwoofer(Speaker s) {
        return s.acoustics != null && s.acoustics.isSubwoofer();
    }

    /**
     * Counts occupied blocks straight below the speaker, of any kind in the same receiver, capped
     * at the receiver count.
     */
    private static int stackBelow(Receiver receiver, Speaker[] speakers, Speaker s) {
        int x = (int) Math.floor(s.x);
        int z = (int) Math.floor(s.z);
        int y = (int) Math.floor(s.y);
        int below = 0;
        while (below < receiver.count && occupied(receiver, speakers, x, y - below - 1, z)) {
            below++;
        }
        return below;
    }

    private static boolean occupied(Receiver receiver, Speaker[] speakers, int x, int y, int z) {
        for (int i = receiver.first; i < receiver.first + receiver.count; i++) {
            Speaker o = speakers[i];
            if ((int) Math.floor(o.x) == x && (int) Math.floor(o.y) == y
                    && (int) Math.floor(o.z) == z) return true;
        }
        return false;
    }

    /**
     * Recomputes the per-band level terms when part, master, trim, channel, receiver or drive
     * changed, and returns whether it did. Subwoofer-type parts, those with reference band 0, take
     * the receiver's sub offset as extra drive. demand1Db uses a drive at 0 dB master and is taken
     * relative to the anchor; placeDb is filled only for bands the kind plays.
     */
    private boolean refreshLevel(Speaker s, Receiver receiver) {
        if (s.part == null) return false;
        double drive = s.part.kind().refBand() == 0 ? receiver.subOffsetDb : 0;
        if (s.part == s.levelPart
                && receiver.masterDb == s.levelMasterDb
                && s.trimPercent == s.levelTrimPercent
                && s.channel == s.levelChannel
                && receiver == s.levelledBy
                && drive == s.levelDriveDb) {
            return false;
        }
        s.levelDriveDb = drive;
        s.driveDb = drive;
        s.levelledBy = receiver;
        s.levelPart = s.part;
        s.levelMasterDb = receiver.masterDb;
        s.levelTrimPercent = s.trimPercent;
        s.levelChannel = s.channel;
        double trimDb = Volume.trimDb(s.trimPercent / 100.0);
        s.trimDb = trimDb;
        KindSpec kind = s.part.kind();
        SpeakerLevel levels = data.levels();
        double full = levels.driveDb(0.0, trimDb + drive, 0.0);
        s.holdDriveDb = levels.driveDb(receiver.masterDb, trimDb + drive, 0.0);
        for (int b = 0; b < 4; b++) {
            s.p1Db[b] = levels.programmeDb(
                    s.part, b, receiver.masterDb, trimDb + drive, 0.0);
            s.demand1Db[b] = levels.levelDb(s.part, b, full, s.holdDriveDb)
                    - data.anchorDb();
            s.holdDb[b] = levels.holdDb(s.part, b, s.holdDriveDb);
            s.placeDb[b] = kind.plays(b)
                    ? data.levels().placeDb(s.part, ownRegion(s, b)) : 0.0;
        }
        return true;
    }

    // A subwoofer's upper bands follow its reference band's direction and coherence.
    private static void subwooferShapeHere(Speaker s) {
        // Runs only for resolved parts whose reference band is 0.
        if (s.part == null || s.spec.refBand() != 0) return;

        for (int b = 1; b < 4; b++) {
            if (!s.spec.plays(b)) continue;

            s.polarDb[b] = s.polarDb[0];
            s.coherenceDb[b] = s.coherenceDb[0];
            // Upper bands get a level rebuilt from p1Db with band 0's polar and coherence in place
            // of their own.
            s.levelDb[b] = s.p1Db[b] - s.lossDb[b] - s.taperDb
                    + s.polarDb[b] + s.coherenceDb[b] + s.missDb[b];
        }
    }

    /**
     * Rebuilds the receiver's system bound from every member's position and per-band programme
     * level, with NaN marking speakers without a part. It records the count so an unchanged set
     * does not reshape again, and marks the taper stale so levels rebuilds it.
     */
    private void systemLevel(Receiver receiver, Speaker[] speakers) {
        receiver.levelledCount = receiver.count;
        receiver.taperStale = true;
        for (int i = 0; i < receiver.count; i++) {
            Speaker s = speakers[receiver.first + i];
            memberAt[3 * i] = s.x;
            memberAt[3 * i + 1] = s.y;
            memberAt[3 * i + 2] = s.z;
        }
        for (int b = 0; b < 4; b++) {
            for (int i = 0; i < receiver.count; i++) {
                Speaker s = speakers[receiver.first + i];
                members[i] = s.part == null ? Double.NaN : s.p1Db[b];
            }
            system.bound(receiver.bound, b, members, memberParts, memberChains, memberChannels,
                    memberAt, receiver.count, channelScratch);
        }
    }

    /**
     * Works out the listener-relative geometry and per-band path loss for one speaker. Distance is
     * measured to the ear, while ground height is above the listener's feet and clamped at 0.
     * lossDb adds spreading, air and ground with world loss; carriedDb leaves out air for
     * air-filtered speakers, whose air loss goes through airStep instead. levelDb includes the
     * miss that relative left from the previous reading.
     */
    private void here(Ambient ambient, Receiver receiver, Speaker s, double listenerX, double listenerY,
                      double earY, double listenerZ, float listenerYaw) {
        double dx = s.x - listenerX;
        double dy = s.y - earY;
        double dz = s.z - listenerZ;
        s.distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (s.part == null) return;

        double radians = Math.toRadians(listenerYaw);
        // Rotates into the listener frame. Example: at yaw 0 a speaker at dz +1 is straight ahead
        // (azimuth 0), and one at dx -1 gives toRight 1, so azimuth 90.
        double ahead = -dx * Math.sin(radians) + dz * Math.cos(radians);
        double toRight = -dx * Math.cos(radians) - dz * Math.sin(radians);
        double azimuth = Math.toDegrees(Math.atan2(toRight, ahead));
        double elevation = Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        pan.gains(azimuth, elevation, s.panL, s.panR);
        for (int b = 0; b < 4; b++) {
            s.panL[b] *= makeupGain[b];
            s.panR[b] *= makeupGain[b];
        }
        s.taperDb = receiver.taper.cutDb(s.distance);

        // Pocketed or omni kinds have no directional shape; the direction passed runs from speaker
        // to listener.
        double shape = !s.pocket && s.spec != null && !s.spec.omni()
                ? Directivity.shape(s.spec, s.dirX, s.dirY, s.dirZ, -dx, -dy, -dz) : 0.0;
        double overGround = Math.sqrt(dx * dx + dz * dz);
        double height = Math.max(0, s.y - listenerY);
        s.spreadDb = propagation.spreadDb(s.distance, s.spec.halfSize);
        double rx = s.repX - listenerX;
        double ry = s.repY - earY;
        double rz = s.repZ - listenerZ;
        s.repDistance = Math.sqrt(rx * rx + ry * ry + rz * rz);
        double airAt = AirLoss.position(propagation.airMetres(s.distance));
        Ground ground = propagation.ground();
        ground.rowPowers(overGround, height, rowPowers);
        ground.regionsDb(rowPowers, s.chain.rowShares(), s.groundDb);
        boolean filtered = airFiltered(s);
        for (int b = 0; b < 4; b++) {
            worldDb[b] = propagation.worldDb(b, s.distance, ambient.night());
            s.groundDb[b] += worldDb[b];
            double airDb = AirLoss.db(s.chain.airDb(), b, airAt);
            s.lossDb[b] = s.spreadDb + airDb + s.groundDb[b];
            s.carriedDb[b] = s.groundDb[b] + (filtered ? 0.0 : airDb);
            s.polarDb[b] = shape * s.spec.rearDb[b];
            s.levelDb[b] = s.p1Db[b] - s.lossDb[b] - s.taperDb + s.polarDb[b] + s.missDb[b];
        }
        gate(receiver, s, ground, airAt);
    }

    /**
     * Works out the speaker's margin against the other side of the system, using the bound's
     * shares and air for that side over the same rows and spread. The argument order swaps for
     * subwoofers, so marginDb always gets the main-side loss first and the subwoofer-side loss
     * second.
     */
    private void gate(Receiver receiver, Speaker s, Ground ground, double airAt) {
        boolean subwoofer = s.spec.refBand() == 0;
        ground.regionsDb(rowPowers, receiver.bound.shares(!subwoofer), otherLossDb);
        for (int b = 0; b < 4; b++) {
            otherLossDb[b] += worldDb[b] + s.spreadDb + AirLoss.db(receiver.bound.airDb(!subwoofer), b, airAt);
        }
        s.systemMarginDb = subwoofer ? receiver.bound.marginDb(otherLossDb, s.lossDb, hearPower)
                : receiver.bound.marginDb(s.lossDb, otherLossDb, hearPower);
    }

    /**
     * Sums the speakers' ear levels per band through the system model and turns the excess over
     * the hearing level into the receiver's band fade.
     */
    private void receiverFades(Receiver receiver, Speaker[] speakers) {
        for (int b = 0; b < 4; b++) {
            for (int i = 0; i < receiver.count; i++) {
                Speaker s = speakers[receiver.first + i];
                members[i] = s.part == null ? Double.NaN : s.levelDb[b];
            }
            double sum = system.sumEarDb(members, memberChannels, receiver.count, b, channelScratch);
            receiver.bandDb[b] = sum;
            receiver.fade[b] = fades.bandFade(sum - hearDb[b]);
        }
    }

    /**
     * Decides reach and heard level for one speaker. natural is the receiver's loudest band excess
     * over hearing; heard is this speaker's own loudest band. A voiced speaker keeps its voice by
     * natural and its margin after taper, while an unvoiced one needs a band fade that, combined
     * with its gate, makes it a candidate.
     */
    private void reachOf(Receiver receiver, Speaker s) {
        if (s.part == null) {
            unknown(s);
            return;
        }
        double gate = fades.gate(s.systemMarginDb, s.taperDb);
        double earDb = data.engine().earOffsetDb(s.channel);
        double natural = Double.NEGATIVE_INFINITY;
        double heard = Double.NEGATIVE_INFINITY;
        for (int b = 0; b < 4; b++) {
            if (!s.spec.plays(b)) continue;
            natural = Math.max(natural, receiver.bandDb[b] - hearDb[b]);
            double share = content.selfDb(receiver.programme, b, modeOf(s));
            heard = Math.max(heard, s.levelDb[b] + earDb + share - hearDb[b]);
        }
        s.inReach = s.voiced
                ? fades.keepsVoice(natural, s.systemMarginDb - s.taperDb)
                : Fades.candidate(fades.bandFade(natural), gate);
        s.heard = (float) heard;
    }

    /**
     * Works out the receiver's demand: each voiced, counted speaker's voice level per band, panned
     * and summed through the system model, with the louder side giving demandDb. LFE speakers use
     * the effects drive in band 0 when effectsDb is above 0. If no speaker is voiced, the output
     * is cleared instead.
     */
    private void demand(Receiver receiver, Speaker[] speakers) {
        int voicedCount = voicedModes(receiver, speakers);
        if (voicedCount == 0) {
            clearReceiverOutput(receiver);
            return;
        }
        for (int b = 0; b < 4; b++) {
            int k = 0;
            double weight = 0;
            double weighted = 0;
            for (int i = 0; i < receiver.count; i++) {
                Speaker s = speakers[receiver.first + i];
                if (s.voiced && s.part != null && s.counted) {
                    double d1 = b == 0 && s.channel == ChannelMode.LFE && receiver.effectsDb > 0
                            ? effectsDemandDb(receiver, s) : s.demand1Db[b];
                    s.voiceDb[b] = Double.isNaN(d1) ? Double.NaN
                            : d1 - s.lossDb[b] - s.taperDb + s.polarDb[b]
                            + s.coherenceDb[b] + receiver.shapeLiftDb[b] + s.missDb[b];
                    shapeTerms(s.eq, b, k);
                    member(k++, s, b, s.voiceDb[b]);
                    // Power-weighted trim: voices at 0 and -10 dB with trims 0 and -6 weigh 1 and
                    // 0.1, giving (0 + 0.1 × -6) / 1.1, about -0.55 dB.
                    if (Double.isFinite(s.voiceDb[b]) && Double.isFinite(s.trimDb)) {
                        double power = Math.pow(10.0, s.voiceDb[b] / 10.0);
                        weight += power;
                        weighted += power * s.trimDb;
                    }
                }
            }
            receiver.trimRefDb[b] = weight > 0
                    ? weighted / weight : 0.0;
            system.sumPannedPowers(memberAmpL, memberAmpR, 0, memberChannels, memberShape, groupOf, groupChain,
                    groupDelayM, voicedGroups, receiver.pairs, voicedCount, b, receiver.programme,
                    channelScratch, powLR);
            receiver.voicedPowL[b] = powLR[0];
            receiver.voicedPowR[b] = powLR[1];
            double power = Math.max(powLR[0], powLR[1]);
            receiver.demandDb[b] = power > 0 ? 10.0 * Math.log10(power) : Double.NEGATIVE_INFINITY;
        }
    }

    /**
     * Marks speakers with a resolved part; this must run before outputKept and demand so the
     * counts agree.
     */
    private void membership(Receiver receiver, Speaker[] speakers) {
        for (int i = 0; i < receiver.count; i++) {
            Speaker s = speakers[receiver.first + i];
            s.counted = s.part != null;
        }
    }

    /**
     * Band 0 level at full master with the effects drive added, relative to the anchor, the same
     * way refreshLevel builds demand1Db.
     */
    private double effectsDemandDb(Receiver receiver, Speaker s) {
        double trimDb = Volume.trimDb(s.trimPercent / 100.0);
        SpeakerLevel levels = data.levels();
        return levels.levelDb(s.part, 0,
                levels.driveDb(0.0, trimDb + s.driveDb, receiver.effectsDb), s.holdDriveDb)
                - data.anchorDb();
    }

    /**
     * Smooths demand less the trim reference into the held map input and looks up each band's
     * shift; a muted receiver keeps its old shifts and a silent map input. Shapes and rendered
     * power are rebuilt unless output was kept and no shift moved.
     */
    private void render(Receiver receiver, Speaker[] speakers, boolean kept) {
        Arrays.fill(receiver.mapInputDb, Double.NEGATIVE_INFINITY);
        boolean heard = receiver.master > 0.0F;
        boolean shifted = false;
        for (int b = 0; heard && b < 4; b++) {
            receiver.mapInputDb[b] = receiver.demandDb[b] - receiver.trimRefDb[b];
            receiver.mapHeldDb[b] = map.smooth(receiver.mapHeldDb[b],
                    receiver.mapInputDb[b]);
            double shift = map.shiftDb(b, receiver.mapHeldDb[b]);
            shifted |= shift != receiver.mapShiftDb[b];
            receiver.mapShiftDb[b] = shift;
        }
        if (kept && !shifted) return;

        shapes(receiver, speakers);
        if (heard) {
            renderedPowers(receiver, speakers);
        }
    }

    /**
     * Sums rendered power over playing receivers per band, each scaled by its master power capped
     * at 0 dB (-6 dB scales by about 0.251). The offset top pulls everything down by whichever is
     * larger, the loudest band's excess over the map top or any positive voice level. Example: top
     * 0, loudest band 3 dB, loudest voice 5 dB gives -5. Every receiver, playing or not, gets the
     * offset in shiftDb and renderedDb.
     */
    private void renderScene(Receiver[] receivers, int receiverCount, Speaker[] speakers) {
        double loudest = Double.NEGATIVE_INFINITY;
        for (int b = 0; b < 4; b++) {
            double sceneL = 0;
            double sceneR = 0;
            for (int r = 0; r < receiverCount; r++) {
                Receiver receiver = receivers[r];
                if (receiver.count == 0 || receiver.master <= 0.0F || !receiver.playing) continue;

                double scale = Math.pow(10.0, Math.min(0.0, receiver.masterDb) / 10.0);
                sceneL += receiver.renderedPowL[b] * scale;
                sceneR += receiver.renderedPowR[b] * scale;
            }
            double power = Math.max(sceneL, sceneR);
            if (power > 0) {
                loudest = Math.max(loudest, 10.0 * Math.log10(power));
            }
        }
        double top = Math.min(loudest > map.topDb() ? map.topDb() - loudest : 0.0,
                -Math.max(0.0, loudestVoiceDb(receivers, receiverCount, speakers)));
        for (int r = 0; r < receiverCount; r++) {
            Receiver receiver = receivers[r];
            double after = top + receiver.masterDb;
            for (int b = 0; b < 4; b++) {
                receiver.shiftDb[b] = receiver.mapShiftDb[b] + top;
                double power = Math.max(receiver.renderedPowL[b], receiver.renderedPowR[b]);
                receiver.renderedDb[b] = power > 0
                        ? 10.0 * Math.log10(power) + after : Double.NEGATIVE_INFINITY;
            }
        }
    }

    /**
     * Loudest played band of any voiced, counted speaker in a playing receiver, using the map
     * shift before the scene offset plus the master capped at 0 dB.
     */
    private double loudestVoiceDb(Receiver[] receivers, int receiverCount, Speaker[] speakers) {
        double loudest = Double.NEGATIVE_INFINITY;
        for (int r = 0; r < receiverCount; r++) {
            Receiver receiver = receivers[r];
            if (receiver.count == 0 || receiver.master <= 0.0F || !receiver.playing) continue;

            double master = Math.min(0.0, receiver.masterDb);
            for (int i = receiver.first; i < receiver.first + receiver.count; i++) {
                Speaker s = speakers[i];
                if (!s.voiced || s.part == null || !s.counted) continue;

                for (int b = 0; b < 4; b++) {
                    double level = playedDb(receiver, s, b) + master;
                    if (level > loudest) {
                        loudest = level;
                    }
                }
            }
        }
        return loudest;
    }

    /**
     * Same member walk as demand, but each amplitude uses the played level, which includes the map
     * shift and the shaping miss.
     */
    private void renderedPowers(Receiver receiver, Speaker[] speakers) {
        int voicedCount = voicedModes(receiver, speakers);
        for (int b = 0; b < 4; b++) {
            int k = 0;
            for (int i = 0; i < receiver.count; i++) {
                Speaker s = speakers[receiver.first + i];
                if (!s.voiced || s.part == null || !s.counted) continue;
                shapeTerms(s.eq, b, k);
                member(k++, s, b, playedDb(receiver, s, b));
            }
            system.sumPannedPowers(memberAmpL, memberAmpR, 0, memberChannels, memberShape, groupOf, groupChain,
                    groupDelayM, voicedGroups, receiver.pairs, voicedCount, b, receiver.programme,
                    channelScratch, powLR);
            receiver.renderedPowL[b] = powLR[0];
            receiver.renderedPowR[b] = powLR[1];
        }
    }

    /**
     * Turns a level into panned amplitudes; -6 dB gives about 0.501, and NaN or negative infinity
     * gives 0.
     */
    private void member(int k, Speaker s, int band, double levelDb) {
        double amp = Double.isNaN(levelDb) ? 0 : Math.pow(10.0, levelDb / 20.0);
        memberAmpL[k] = amp * s.panL[band];
        memberAmpR[k] = amp * s.panR[band];
    }

    /**
     * Splits the raw volume into a volume of at most 1 and an excess gain capped by playback: 1.8
     * with a cap of 1.5 gives volume 1 and excess 1.5. reachBlocks is recomputed only for speakers
     * in reach or voiced, always for a clear day; other speakers keep the old value.
     */
    private void finish(Ambient ambient, Receiver receiver, Speaker s) {
        if (s.part == null) {
            unknown(s);
            return;
        }
        double loudest = loudestFade(receiver, s);
        double raw = volume(ambient, receiver, s, loudest);
        if (raw > 1.0) {
            s.volume = 1.0F;
            s.excessGain = (float) Math.min(raw, playback.maxExcessGain());
        } else {
            s.volume = (float) raw;
            s.excessGain = 1.0F;
        }
        if (s.inReach || s.voiced) {
            double trimDb = Volume.trimDb(s.trimPercent / 100.0);
            s.reachBlocks = Math.ceil(s.alone.blocks(data, s.part, s.chain, receiver.masterDb,
                    trimDb + s.driveDb, Ambient.CLEAR_DAY, receiver.limit,
                    data.reach().rules().faintDb()));
        }
        refreshProperties(s);
        refreshAir(s);
    }

    /**
     * Linear volume at the loudest fade, built from the kind's 1 m level at its reference band,
     * drive capped at headroom, spreading and carried loss, taper, polar, coherence, shape lift
     * and the scene-adjusted shift; 0 when no band fades in or the master is muted.
     */
    private double volume(Ambient ambient, Receiver receiver, Speaker s, double loudest) {
        if (loudest <= 0 || receiver.master <= 0.0F) return 0.0;

        int ref = s.spec.refBand();
        double drive = Math.min(s.trimDb + s.driveDb, data.levels().headroomDb());
        double gainDb = s.spec.a1mDb[ref] - data.anchorDb() + drive - s.spreadDb - s.carriedDb[ref]
                - s.taperDb + s.polarDb[ref] + s.coherenceDb[ref] + receiver.shapeLiftDb[ref]
                + receiver.shiftDb[ref];
        return Math.pow(10.0, gainDb / 20.0) * loudest;
    }

    /**
     * Combines each played band's receiver fade with the speaker's gate, stores it in fadeOf and
     * returns the largest, or 0 when no band plays.
     */
    private double loudestFade(Receiver receiver, Speaker s) {
        double gate = fades.gate(s.systemMarginDb, s.taperDb);
        double loudest = 0;
        for (int b = 0; b < 4; b++) {
            if (!s.spec.plays(b)) continue;
            double f = Fades.combined(receiver.fade[b], gate);
            fadeOf[b] = f;
            loudest = Math.max(loudest, f);
        }
        return loudest;
    }

    /**
     * Builds each played band's level relative to the reference band, so for the reference band
     * the polar, carried and coherence terms cancel. It then steers premapEq toward those targets
     * with no map shift and stores what the EQ could not reach as missDb, which here adds on the
     * next reading. missDb is cleared first, so partless speakers carry no miss.
     */
    private void relative(Speaker s) {
        Arrays.fill(s.missDb, 0);
        if (s.part == null) return;

        int ref = s.spec.refBand();
        for (int b = 0; b < 4; b++) {
            if (!s.spec.plays(b)) {
                s.relDb[b] = Double.NaN;
                continue;
            }
            s.relDb[b] = s.polarDb[b] - s.polarDb[ref]
                    + s.carriedDb[ref] - s.carriedDb[b]
                    + s.coherenceDb[b] - s.coherenceDb[ref]
                    + s.placeDb[b] + s.liftDb[b] - s.holdDb[b];
        }
        targets(s, NO_SHIFT, false);
        s.premapEq = eq.toward(s.premapEq, targetDb, false, s.part, s.chain, null, enginePower);
        for (int b = 0; b < 4; b++) {
            if (s.spec.plays(b)) {
                s.missDb[b] = s.premapEq.missDb(b);
            }
        }
    }

    /**
     * Shapes each speaker's EQ for output. Bands are taken relative to the loudest fade, so a fade
     * of 0.5 against 1 gives -6.02 dB and a zero fade gives the EQ floor. The targets add the map
     * shift and shape lift, and shapeMissDb collects what the EQ missed, what the floor and
     * ceiling clamp removed and the fade levels. Unplayed bands stay at negative infinity, so they
     * render silent.
     */
    private void shapes(Receiver receiver, Speaker[] speakers) {
        for (int i = receiver.first; i < receiver.first + receiver.count; i++) {
            Speaker s = speakers[i];
            Arrays.fill(s.shapeMissDb, Double.NEGATIVE_INFINITY);
            if (s.part == null) continue;

            double loudest = loudestFade(receiver, s);
            // Speakers that fade out entirely, or sit on a muted receiver, get the silent EQ and
            // no rendered level.
            if (loudest <= 0 || receiver.master <= 0.0F) {
                s.eq = eq.silent();
                continue;
            }
            for (int b = 0; b < 4; b++) {
                s.fadeDb[b] = fadeOf[b] > 0 ? 20.0 * Math.log10(fadeOf[b] / loudest) : eq.floorDb();
            }
            for (int b = 0; b < 4; b++) {
                playShiftDb[b] = receiver.mapShiftDb[b] + receiver.shapeLiftDb[b];
            }
            targets(s, playShiftDb, true);
            s.eq = eq.toward(s.eq, targetDb, false, s.part, s.chain, fadeOf, enginePower);
            double fadeDb = 20.0 * Math.log10(loudest);
            for (int b = 0; b < 4; b++) {
                if (!s.spec.plays(b)) continue;

                double asked = Math.max(eq.floorDb(), Math.min(eq.ceilingDb(), targetDb[b]));
                s.shapeMissDb[b] = s.eq.missDb(b) + asked - targetDb[b] + s.fadeDb[b] + fadeDb;
            }
        }
    }

    // Bands the speaker does not play copy the nearest played band's target.
    private void targets(Speaker s, double[] shiftDb, boolean afterMap) {
        int ref = s.spec.refBand();
        int firstPlayed = -1;
        for (int b = 0; b < 4; b++) {
            if (!s.spec.plays(b)) {
                targetDb[b] = Double.NaN;
                continue;
            }
            if (firstPlayed < 0) firstPlayed = b;
            targetDb[b] = s.relDb[b]
                    + (afterMap ? s.missDb[b] + s.fadeDb[b] : 0.0)
                    + shiftDb[b] - shiftDb[ref];
        }
        for (int b = 0; b < 4; b++) {
            if (Double.isNaN(targetDb[b])) {
                targetDb[b] = b < firstPlayed ? targetDb[firstPlayed] : targetDb[b - 1];
            }
        }
    }

    /**
     * Voice level after map shift and shaping miss; renderedPowers and loudestVoiceDb read it.
     */
    private static double playedDb(Receiver receiver, Speaker s, int band) {
        return s.voiceDb[band] + receiver.mapShiftDb[band] + s.shapeMissDb[band];
    }

    /**
     * Defaults for a speaker without a resolved kind: not in reach, flat EQ, unit volume, no air
     * filter and the generic 32-block properties.
     */
    private static void unknown(Speaker s) {
        s.inReach = false;
        s.heard = Float.NEGATIVE_INFINITY;
        s.volume = 1.0F;
        s.excessGain = 1.0F;
        s.eq = BandEq.Target.FLAT;
        s.reachBlocks = UNKNOWN_KIND_RANGE;
        s.airStep = -1;
        s.airMetres = 0.0F;
        s.properties = UNKNOWN_KIND;
    }

    /**
     * Builds exponent-falloff omni source properties from the reach, at least 1 block, with a
     * pocketed speaker getting zero radius and direction. The old object is kept when every value
     * matches, so a new instance means a real change.
     */
    private static void refreshProperties(Speaker s) {
        boolean placed = !s.pocket;
        float range = (float) Math.max(1.0, s.reachBlocks);
        float radius = placed ? (float) s.spec.halfSize : 0.0F;
        SpeakerCone cone = SpeakerCone.OMNI;
        float dirX = placed ? s.dirX : 0.0F;
        float dirY = placed ? s.dirY : 0.0F;
        float dirZ = placed ? s.dirZ : 0.0F;
        SourceProperties old = s.properties;
        if (old != null && old.matches(SourceProperties.Falloff.EXPONENT, range, 1.0F, 0.0F, radius,
                dirX, dirY, dirZ, cone.inner(), cone.outer(), cone.outerGain(), cone.outerGainHf())) return;

        s.properties = new SourceProperties(SourceProperties.Falloff.EXPONENT, range, 1.0F, 0.0F, radius,
                dirX, dirY, dirZ, cone.inner(), cone.outer(), cone.outerGain(), cone.outerGainHf());
    }

    /**
     * Speakers that are not air-filtered drop their step; otherwise the step comes from the
     * previous step and the air distance, and the metres update only when the step changes.
     */
    private void refreshAir(Speaker s) {
        if (!airFiltered(s)) {
            s.airStep = -1;
            s.airMetres = 0.0F;
            return;
        }
        int step = data.air().stepAt(s.airStep, propagation.airMetres(s.distance));
        if (step != s.airStep) {
            s.airStep = step;
            s.airMetres = data.air().metresOfStep(step);
        }
    }

    /**
     * Subwoofers are never air-filtered; callers reach this only with a resolved part, so
     * acoustics is set.
     */
    private static boolean airFiltered(Speaker s) {
        return !s.acoustics.isSubwoofer();
    }

    /**
     * Subwoofer-type kinds place every band by region 0; other kinds use the band's own region.
     */
    private static int ownRegion(Speaker s, int band) {
        return s.spec.refBand() == 0 ? 0 : band;
    }

    private static final float UNKNOWN_KIND_RANGE = 32.0F;

    /**
     * Grows every parallel scratch array together, at least doubling: 20 members with 16 slots
     * gives 32. The co* arrays use coDist.length as the band stride, so they must all share one
     * size.
     */
    private void ensure(int n) {
        if (members.length >= n) return;

        int size = Math.max(n, members.length * 2);
        members = new double[size];
        groupOf = new int[size];
        groupChain = new int[size];
        groupDelays = new int[size];
        groupDelayM = new double[size];
        memberChannels = new ChannelMode[size];
        memberParts = new Part[size];
        memberChains = new Chain[size];
        memberAmpL = new double[size];
        memberAmpR = new double[size];
        memberShape = new double[4 * size];
        coAmpL = new double[4 * size];
        coAmpR = new double[4 * size];
        coDist = new double[size];
        coChain = new int[size];
        coDelay = new double[size];
        coMode = new ChannelMode[size];
        coKind = new KindSpec[size];
        coAt = new double[3 * size];
        coSpeaker = new int[size];
        coHang = new int[size];
        memberAt = new double[3 * size];
        channelScratch = new double[Math.max(49, 12) * size];
    }

    /**
     * Validates input and rebuilds each receiver's slice: counts reset to 0, then speakers must
     * have non-decreasing receiver indices, and each run sets first and count. Example: indices 0,
     * 0, 2 give receiver 0 slots 0 and 1, receiver 2 slot 2, and receiver 1 a count of 0.
     */
    private static void check(Ambient ambient, double listenerX, double listenerY, double listenerZ,
                              Receiver[] receivers, int receiverCount, Speaker[] speakers, int count) {
        if (ambient == null) {
            throw new IllegalArgumentException("ambient is null");
        }
        if (!finite(listenerX, listenerY, listenerZ)) {
            throw new IllegalArgumentException("the listener's position is not finite");
        }
        if (receivers == null || receiverCount < 0 || receivers.length < receiverCount) {
            throw new IllegalArgumentException("receiverCount " + receiverCount + " does not fit the receivers array");
        }
        if (speakers == null || count < 0 || speakers.length < count) {
            throw new IllegalArgumentException("count " + count + " does not fit the speakers array");
        }
        for (int r = 0; r < receiverCount; r++) {
            Receiver receiver = receivers[r];
            if (receiver == null || !Float.isFinite(receiver.master)) {
                throw new IllegalArgumentException("receivers[" + r + "] is null, or its master is not finite");
            }
            receiver.count = 0;
        }
        int last = -1;
        for (int i = 0; i < count; i++) {
            Speaker s = speakers[i];
            if (s == null || !finite(s.x, s.y, s.z) || !Float.isFinite(s.gain)) {
                throw new IllegalArgumentException("speakers[" + i + "] is null, or its position or gain is not finite");
            }
            // A lower index after a higher one means the speakers are not grouped, and slices
            // would overlap.
            if (s.receiver < last || s.receiver >= receiverCount || s.receiver < 0) {
                throw new IllegalArgumentException("speakers[" + i + "] is out of receiver order");
            }
            Receiver receiver = receivers[s.receiver];
            if (s.receiver != last) {
                receiver.first = i;
            }
            receiver.count++;
            last = s.receiver;
        }
    }

    private static boolean finite(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }
}
