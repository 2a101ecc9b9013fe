/*
 * Turns a receiver's track info and decoded audio into a card texture for displays and previews.
 * The render thread calls frame or preview. Each looks the card up in one of two idle-texture
 * caches and runs Card.update at most once per render frame. update copies render-side state into
 * a StepInput and queues step on the single painter thread; the painting flag allows only one step
 * per card at a time. The painter analyses sound, runs the chosen visualizer and queues a Step of
 * native buffers, which the next update uploads, composes and frees in apply. tick,
 * releasePreviews and clear lead to release, which frees textures and any steps still waiting.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.addon.Addons;
import com.callaza.soundstage.api.CardDecor;
import com.callaza.soundstage.api.VectorTarget;
import com.callaza.soundstage.api.VectorVisualizer;
import com.callaza.soundstage.api.Visualizer;
import com.callaza.soundstage.api.VisualizerInput;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.client.TrackText;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.PlayState;
import com.callaza.soundstage.core.ShownPosition;
import com.callaza.soundstage.core.SpectrumAnalyser;
import com.callaza.soundstage.core.VolumeBoost;
import com.callaza.soundstage.core.dsp.Biquad;
import com.callaza.soundstage.core.hive365.FeaturedStations;
import com.callaza.soundstage.core.hive365.StationNowPlaying;
import com.callaza.soundstage.core.hive365.StationPalette;
import com.callaza.soundstage.core.video.BeatTracker;
import com.callaza.soundstage.core.video.CardParams;
import com.callaza.soundstage.core.video.NoPictureReason;
import com.callaza.soundstage.core.video.NowPlayingCardPainter;
import com.callaza.soundstage.core.video.StationCard;
import com.callaza.soundstage.hive365.client.StationScreenPage;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.core.ui.Artwork;
import dev.calbevel.armalib.ui.ArtworkCache;
import dev.calbevel.armalib.ui.StreamingTexture;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/**
 * Paints the now-playing cards shown on displays and in previews: one card per receiver and display
 * shape, painted on a background thread and composed on the GPU by the render thread.
 */
public final class NowPlayingCards {

    /**
     * Only static members are used; the class is never instantiated.
     */
    private NowPlayingCards() {
    }

    /**
     * Three seconds, in nanoseconds.
     */
    public static final long PICTURE_GRACE_NANOS = 3_000_000_000L;

    /** How long an idle GPU texture is kept before it is released. */
    static final long IDLE_RELEASE_NANOS = 10_000_000_000L;

    /** How many steps a card may take per second when vsync is off. */
    static final int UNSYNCED_PAINTS_PER_SECOND = 60;

    /** How often the picker draws a new style when asked for "random" rather than a chosen one. */
    static final long RANDOM_PERIOD_NANOS = 180_000_000_000L;

    /** The bars shown when there is nothing to analyse. */
    private static final double[] REST = new double[VisualizerInput.BANDS];

    /** The roots of the demo's pad, one every two seconds. */
    private static final double[] DEMO_ROOTS = {220.0, 174.6, 196.0, 146.8};

    /**
     * Written into layout slot 70 of every pixel-scene step, with PIXEL_GAP_FROM in slot 71; the
     * composer receives both through the layout texture.
     */
    private static final int PIXEL_GAP_KEEP = 115;

    private static final int PIXEL_GAP_FROM = 800;

    /**
     * Package-visible translation keys for the notices a card can carry.
     */
    static final String SETUP_NOTICE = "gui.soundstage.card.setup";

    static final String TOO_SLOW_NOTICE = "gui.soundstage.card.too_slow";

    static final String NETWORK_NOTICE = "gui.soundstage.card.network";

    /** The most display cards kept at once. */
    private static final int MAX_CARDS = 16;

    /** The display cards. */
    private static final IdleTextures<Key, Card> CARDS =
            new IdleTextures<>(IDLE_RELEASE_NANOS, MAX_CARDS, Card::release);

    /** The most preview cards kept at once. */
    private static final int MAX_PREVIEWS = 64;

    /** The preview cards, kept apart from the display cards. */
    private static final IdleTextures<Key, Card> PREVIEWS =
            new IdleTextures<>(IDLE_RELEASE_NANOS, MAX_PREVIEWS, Card::release);

    /** How many holders keep each receiver's previews open. */
    private static final UseCounts<BlockPos> PREVIEW_USES = new UseCounts<>();

    /** The preview textures composed since the last {@link #takeDrawnPreviews} call. */
    private static final Set<Identifier> PREVIEWS_DRAWN = new HashSet<>();

    /** How many still-preview steps all cards together may take in one render frame (see {@link #stillTurn}). */
    static final int STILL_STEPS_PER_FRAME = 2;

    /** The frame the step counter last reset in. */
    private static long stillFrame = -1;

    /** Steps taken so far in that frame. */
    private static int stillStepsThisFrame;

    /** One thread paints for every card. */
    private static final ExecutorService PAINTER =
            Executors.newSingleThreadExecutor(DaemonThreads.named("Soundstage-NowPlaying"));

    /**
     * Advanced by every Card's field initialiser, so each card gets its own texture path.
     */
    private static int nextId;

    /** What a card is cached under. */
    private record Key(BlockPos receiver, int aspectMilli, @Nullable BlockPos display, @Nullable String style, int height) {
    }

    /**
     * The scenes not yet drawn in this round: the random style draws from it, so a full set comes
     * up before any repeats.
     */
    private static final List<String> BAG = new ArrayList<>();

    /** Shuffles the bag. */
    private static final Random RANDOM = new Random();

    /** The style last drawn, so a new bag does not hand it back first. */
    private static String lastPick;

    /** Styles that failed this session and are left out. */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /** The generation the demo info carries. */
    private static final int DEMO_GENERATION = Integer.MIN_VALUE + 1;

    /** How long the demo track is. */
    private static final long DEMO_LENGTH_MILLIS = 180_000;

    /**
     * The cached demo record, rebuilt by demoInfo() whenever the translated title no longer
     * matches, for example after a language change.
     */
    private static ClientDisplayInfo.Info demoInfo;

    /**
     * Draws the next scene for a random style from the bag, avoiding {@code previous} while another
     * one is left; falls back to the plain card when no scene can be drawn.
     */
    static String pick(@Nullable String previous) {
        // Collects the scene keys not yet marked failed, in the order VisualizerStyles lists them.
        List<String> scenes = new ArrayList<>();
        for (Addons.Visual visual : VisualizerStyles.scenes()) {
            if (!FAILED.contains(visual.key())) {
                scenes.add(visual.key());
            }
        }
        // With no usable scene the plain card style stands in, and the bag is left as it is.
        if (scenes.isEmpty()) {
            return "card";
        }
        // Drops bag entries whose scene has failed or disappeared since the bag was filled, so a
        // stale key is never handed out.
        BAG.retainAll(scenes);
        // Two passes. If every entry left equals previous, for example a bag holding only the
        // scene just shown, the bag is emptied, refilled once and searched again.
        for (int tries = 0; tries < 2; tries++) {
            if (BAG.isEmpty()) {
                BAG.addAll(scenes);
                Collections.shuffle(BAG, RANDOM);
                // Moving the last pick to the back keeps a new round from opening with the scene
                // the previous round ended on. For example, bag [b, a, c] with lastPick b becomes
                // [c, a, b].
                if (BAG.size() > 1 && BAG.get(0).equals(lastPick)) {
                    Collections.swap(BAG, 0, BAG.size() - 1);
                }
            }
            // Takes the first entry that differs from previous. Removing it means no scene repeats
            // until the bag is empty.
            for (int i = 0; i < BAG.size(); i++) {
                if (!BAG.get(i).equals(previous)) {
                    lastPick = BAG.remove(i);
                    return lastPick;
                }
            }
            BAG.clear();
        }
        // Reached only when both passes found nothing but previous, which means previous is the
        // single usable scene; it is returned anyway.
        return scenes.get(0);
    }

    /** The track a preview shows when its receiver has nothing playing. */
    private static ClientDisplayInfo.Info demoInfo() {
        // The title is looked up on every call, so a language change yields a new demo record.
        String title = Component.translatable("gui.soundstage.card.demo_title").getString();
        if (demoInfo == null || !demoInfo.title().equals(title)) {
            // DEMO_GENERATION differs from a new Card's starting generation of MIN_VALUE, so a
            // fresh preview card always takes the demo in as new info.
            demoInfo = new ClientDisplayInfo.Info(DEMO_GENERATION, title, "Soundstage",
                    null, DEMO_LENGTH_MILLIS, false, false, NoPictureReason.NONE, 0, null);
        }
        return demoInfo;
    }

    /**
     * The card frame for a display showing the receiver at {@code pos}, or {@code null} if there is
     * nothing to show yet.
     *
     * @param displayWidthCells the display's width in cells, which sets the card's aspect.
     */
    @Nullable
    public static ClientVideoReceivers.Frame frame(BlockPos pos, BlockPos pad, int displayWidthCells, int displayHeightCells) {
        // Nothing is drawn until display info has arrived for the receiver.
        var info = ClientDisplayInfo.get(pos);
        if (info == null) {
            return null;
        }

        long now = System.nanoTime();
        double aspect = NowPlayingCardPainter.cardAspect(displayWidthCells, displayHeightCells);
        String setting = VisualizerStyles.chosen();
        // The key rounds the aspect to thousandths (16:9 ≈ 1.7778 becomes 1778), so displays of
        // the same shape share one card. The display position joins the key only under a random
        // style, which gives each display its own pick.
        Card card = CARDS.ask(new Key(pos, (int) Math.round(aspect * 1000.0),
                        VisualizerStyles.isRandom(setting) ? pad : null, null, 0),
                key -> new Card(key.receiver(), aspect, key.display(), null, 0),
                ClientAudioReceiver.renderFrame(), now);
        // ask can yield no card, and then the display shows nothing this frame.
        if (card == null) {
            return null;
        }
        // A new generation means new info; infoSeenNanos records when it arrived.
        if (card.generation != info.generation()) {
            card.generation = info.generation();
            card.infoSeenNanos = now;
            // A card whose look did not change keeps its artwork and its texture.
            ClientDisplayInfo.Info before = card.info;
            card.info = info;
            // A changed look drops the artwork, so update fetches the new track's image, and marks
            // the text for repainting.
            if (!sameLook(before, info)) {
                card.artworkApplied = false;
                card.artwork = null;
                card.trackDirty = true;
            } else {
                // Same look: nothing is reset, and the frame is served directly.
                return frameFor(card, pos, info, displayHeightCells, now);
            }
        }

        ClientVideoReceivers.Frame shown = frameFor(card, pos, info, displayHeightCells, now);
        // The station page takes touches on this display only while it is shown there.
        if (card.stationPage != null && shown != null) {
            ScreenTouch.shown(pad, card.stationPage);
        }
        return shown;
    }

    /** Whether two station records would paint the same card. */
    private static boolean sameLook(@Nullable ClientDisplayInfo.Info before, ClientDisplayInfo.Info now) {
        // Only two station records can match. Without a station, or for the first info a card
        // sees, the look always counts as changed.
        if (before == null || before.station() == null || now.station() == null) {
            return false;
        }
        // Compares the title, author, artwork, duration and stream flag that the painter is given,
        // and then the station's own look.
        return Objects.equals(before.title(), now.title())
                && Objects.equals(before.author(), now.author())
                && Objects.equals(before.artworkUrl(), now.artworkUrl())
                && before.durationMillis() == now.durationMillis()
                && before.stream() == now.stream()
                && before.station().sameLook(now.station());
    }

    /**
     * Brings the card up to date once per render frame, however many displays ask for it; the
     * first display asking in a frame does the work.
     */
    @Nullable
    private static ClientVideoReceivers.Frame frameFor(Card card, BlockPos pos, ClientDisplayInfo.Info info,
                                                      int displayHeightCells, long now) {
        long frame = ClientAudioReceiver.renderFrame();
        if (card.frameDone != frame) {
            card.frameDone = frame;
            // Painted for the tallest display that asked during the previous frame.
            int tallest = Math.max(card.tallestAsking, displayHeightCells);
            // tallestAsking collects the display heights asked for during the previous frame. It
            // is reset here and refilled below, so a 3-cell and a 5-cell display sharing a card
            // get 5 cells, which is 900 pixels.
            card.tallestAsking = 0;
            card.update(pos, info, tallest, now, false);
        }
        // Also recorded after the update, so displays asking later in this frame count toward the
        // next frame's height.
        card.tallestAsking = Math.max(card.tallestAsking, displayHeightCells);
        return card.shown();
    }

    /**
     * The preview card for a receiver, painted with a fixed style and height. A demo track stands in
     * when the receiver has nothing playing.
     */
    @Nullable
    public static ClientVideoReceivers.Frame preview(BlockPos pos, String style, int height,
                                                     long stepNanos, int stillSteps) {
        var real = ClientDisplayInfo.get(pos);
        // A missing record switches to demo mode, which also keeps the receiver's audio and play
        // state out of the step.
        boolean demo = real == null;
        var info = demo ? demoInfo() : real;

        long now = System.nanoTime();
        // Previews are always 16:9, so their key aspect is 1778.
        double aspect = 16.0 / 9.0;
        Card card = PREVIEWS.ask(new Key(pos, (int) Math.round(aspect * 1000.0), null, style, height),
                key -> new Card(key.receiver(), aspect, null, key.style(), key.height()),
                ClientAudioReceiver.renderFrame(), now);
        if (card == null) {
            return null;
        }
        // The caller passes pacing on every call, so it can change without a new card being made.
        card.minStepNanos = stepNanos;
        card.stillSteps = stillSteps;
        // Unlike frame, every new generation clears the artwork; there is no same-look check here.
        if (card.generation != info.generation()) {
            card.generation = info.generation();
            card.infoSeenNanos = now;
            card.artworkApplied = false;
            card.artwork = null;
            card.trackDirty = true;
        }
        long frame = ClientAudioReceiver.renderFrame();
        if (card.frameDone != frame) {
            card.frameDone = frame;
            // Height 0 is passed because a preview's fixed height takes over inside update.
            card.update(pos, info, 0, now, demo);
        }
        // A still preview shows nothing until it has taken all of its steps.
        return card.stillSteps > 0 && card.stepsTaken < card.stillSteps ? null : card.shown();
    }

    /** The preview textures composed since the last call; taking them clears the set. */
    public static Set<Identifier> takeDrawnPreviews() {
        // Returns the shared empty set when nothing was drawn, avoiding a copy.
        if (PREVIEWS_DRAWN.isEmpty()) {
            return Set.of();
        }
        // The copy is immutable and outlives the clear below.
        Set<Identifier> drawn = Set.copyOf(PREVIEWS_DRAWN);
        PREVIEWS_DRAWN.clear();
        return drawn;
    }

    /** Holds a receiver's previews open until {@link #releasePreviews} is called for it. */
    public static void holdPreviews(BlockPos pos) {
        PREVIEW_USES.take(pos);
    }

    /** Lets go of one hold, and frees the receiver's previews once the last hold is gone. */
    public static void releasePreviews(BlockPos pos) {
        // give reports true only when the last hold is returned. Then every preview of that
        // receiver is released at once, whatever its style or height.
        if (PREVIEW_USES.give(pos)) {
            PREVIEWS.releaseIf(key -> key.receiver().equals(pos));
        }
    }

    /** Frees the textures of cards nobody has needed for a while. */
    public static void tick() {
        // Skips reading the clock when both caches are empty.
        if (CARDS.isEmpty() && PREVIEWS.isEmpty()) {
            return;
        }
        long now = System.nanoTime();
        // Each cache releases the cards that have been idle longer than IDLE_RELEASE_NANOS, which
        // is ten seconds.
        CARDS.tick(now);
        PREVIEWS.tick(now);
    }

    /** Frees every card, e.g. on disconnect. */
    public static void clear() {
        CARDS.clear();
        PREVIEWS.clear();
        PREVIEW_USES.clear();
        // The bag and last pick reset, so a new session starts a fresh random round.
        BAG.clear();
        lastPick = null;
        // A style that failed may be tried again in the next session.
        FAILED.clear();
    }

    /** Whether a still preview may step in this render frame; at most {@link #STILL_STEPS_PER_FRAME} may. */
    private static boolean stillTurn() {
        // The counter resets on the first call in each render frame. With a budget of 2, the third
        // still preview asking in a frame gets false and tries again in the next frame.
        long frame = ClientAudioReceiver.renderFrame();
        if (frame != stillFrame) {
            stillFrame = frame;
            stillStepsThisFrame = 0;
        }
        // The counter also goes up on refused calls, which keeps it above the budget for the rest
        // of the frame.
        return stillStepsThisFrame++ < STILL_STEPS_PER_FRAME;
    }

    /** The linear gain the receiver's volume setting applies, or 1 when there is no receiver. */
    private static double volumeGain(BlockPos pos) {
        // Reads the block entity on the calling thread. update calls this while building the step
        // input, so the painter thread never touches the level.
        var level = Minecraft.getInstance().level;
        if (level != null && level.getBlockEntity(pos) instanceof IAudioReceiver receiver) {
            int volume = receiver.getVolume();
            // The two VolumeBoost factors for the setting are multiplied into one linear gain,
            // which is handed to visualizers.
            return VolumeBoost.lavaPlayerGain(volume) * VolumeBoost.extraGainFor(volume);
        }
        return 1.0;
    }

    /** Repacks packed ARGB pixels as RGBA in a native buffer, opaque or with their own alpha. */
    private static ByteBuffer rgba(int[] argb, int count, boolean opaque) {
        // The buffer is allocated off-heap with memAlloc and belongs to the caller, who must
        // release it with memFree; free and freeUnhanded do this.
        ByteBuffer out = MemoryUtil.memAlloc(count * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < count; i++) {
            int p = argb[i];
            // Bytes go out as R, G, B, A from bits 16, 8, 0 and 24. For example, 0x80FF2010 gives
            // FF 20 10 80, or FF 20 10 FF when opaque.
            out.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p)
                    .put(opaque ? (byte) 255 : (byte) (p >>> 24));
        }
        // flip leaves position 0 and limit count × 4, ready for upload.
        return out.flip();
    }

    /** Pixels for one region of a texture. */
    private record Upload(int x, int y, int width, int height, ByteBuffer pixels) {
    }

    /** What the card's backdrop comes from. */
    private enum Kind {

        /** The painted background. */
        CARD,

        /** A pixel scene's frame. */
        PIXEL,

        /** A vector scene drawn by its shader. */
        VECTOR
    }

    /** Everything one painter step produced, waiting for the render thread to upload it. */
    private record Step(int width, int height, @Nullable Upload background, @Nullable Upload scene,
                        ByteBuffer params, Kind kind, boolean changed, String shader,
                        @Nullable ByteBuffer sceneParams, int dataWidth, int dataHeight,
                        List<Upload> data, @Nullable NowPlayingCardPainter.Shown shown, String art,
                        @Nullable StationCard.Shown station) {
    }

    /** What the painter thread needs for one step, copied out of the render thread's state. */
    private record StepInput(int width, int height, boolean newTrack, String title,
                             String author, @Nullable BufferedImage art, String artUrl,
                             String style, @Nullable ClientAudioReceiver audio,
                             double audible, long position, long duration, boolean stream,
                             boolean paused, long now, double volumeGain, String notice,
                             boolean demo, @Nullable StationNowPlaying station, boolean page,
                             @Nullable Map<String, int[]> boxes) {
    }

    /**
     * One card: the GPU textures behind it and the painter state that turns into them. A new step is
     * not started while one is still in flight ({@link #painting}).
     */
    private static final class Card {

        /**
         * Each card takes the next id from the static counter, which keeps its texture path
         * unique.
         */
        final int id = nextId++;
        /**
         * This id is registered with the texture manager on the first apply and released in
         * release.
         */
        final Identifier textureId =
                Identifier.fromNamespaceAndPath("soundstage", "now_playing/" + id);

        /**
         * The receiver this card is keyed on; it is also part of a track page's key.
         */
        final BlockPos receiver;

        /** Width over height of the display this card is for. */
        final double aspect;

        /** The display this card was made for, kept only when the style is random, so each display picks its own. */
        @Nullable
        final BlockPos display;

        /** The style a preview was opened with; absent on a display card. */
        @Nullable
        final String fixedStyle;

        /** The height a preview paints at; 0 on a display card. */
        final int fixedHeight;

        /** The least time between steps. */
        long minStepNanos;

        /** How many steps a still preview takes before it stops; 0 keeps stepping. */
        int stillSteps;

        /**
         * Steps started so far. The count rises when a step is queued, not when it finishes, so a
         * still preview stops queuing once it reaches stillSteps.
         */
        int stepsTaken;

        /** The style setting {@link #style} last saw. */
        String setting;

        /** The randomly picked style, while the setting is a random one. */
        String picked;

        /** The track the pick was made for. */
        String pickedTrack;
        /**
         * When the current random pick was made; timerFired measures from here.
         */
        long pickedAt;

        /** The composed card the display draws. */
        VideoTexture texture;

        /** The overlay used when no page is drawing. */
        VideoTexture layer;

        /** The painted backdrop. */
        VideoTexture background;

        /** A pixel scene's frame. */
        VideoTexture scenePixels;

        /** The glow blurred from the pixel scene. */
        VideoTexture bloom;

        /** The compose layout parameters. */
        VideoTexture params;

        /** A vector scene's data texture, written a patch at a time. */
        VideoTexture data;

        /** A vector scene's parameters. */
        VideoTexture sceneParams;

        /** What a vector scene draws, at the card's size. */
        VideoTexture sceneColour;

        /**
         * The size the data texture was last allocated and cleared at. It starts at 0, so the
         * first vector step reallocates it.
         */
        int dataWidth;
        int dataHeight;

        /**
         * The size of the composed texture, taken from the last applied step; 0 until the first
         * step.
         */
        int width;
        int height;

        /** Whether {@link #texture} currently has an image in it worth mapping. */
        boolean composed;

        /** What the backdrop the texture was last composed from came out of. */
        Kind composedKind = Kind.CARD;

        /** The overlay's composite count when the card was last composed, or -1 for the still layer. */
        long overlayDrawn = -1;

        /** Whether the card has ever been composed with a page overlay. */
        boolean overlaid;

        /** The tallest display asking for this card in the current frame. */
        int tallestAsking;

        /** Whether the station screen page is wanted. */
        boolean pageMode;

        /** The track page overlay, while one is shown. */
        @Nullable
        CardPage page;

        /** Whether the last step showed a track page. */
        boolean pageShown;

        /** The station card overlay, while a station plays. */
        @Nullable
        StationCardPage stationCard;

        /** The match-artwork setting the station card was last painted with. */
        volatile boolean matchArt = true;

        /** The station screen page, while in page mode. */
        @Nullable
        StationScreenPage stationPage;

        /** The station's colours as the painter last worked them out. */
        @Nullable
        volatile StationPalette.Tokens stationTokens;

        /**
         * The generation of the info last taken in. It starts at MIN_VALUE, so the first info seen
         * always counts as new.
         */
        int generation = Integer.MIN_VALUE;

        /** When the current info was first seen. */
        long infoSeenNanos;

        /**
         * When the last step was queued; update paces new steps against this.
         */
        long lastStepNanos;

        /** The render frame this card was last updated in. */
        long frameDone = -1;

        /** Whether the track changed since the last step, so the text gets painted again. */
        boolean trackDirty;

        /** Whether this track's artwork has been handed to the painter already. */
        boolean artworkApplied;

        /** The position the progress bar shows: it follows the audio heard and jumps only on a seek. */
        final ShownPosition shownPosition = new ShownPosition();

        /** The held position last seen, so a new one seeks. */
        long heldFor = -1;

        /** The last track position heard. */
        long lastHeard;

        /**
         * The info last taken in by frame, kept for the same-look comparison.
         */
        @Nullable
        ClientDisplayInfo.Info info;

        /** The track's artwork, cropped to its content. */
        BufferedImage artwork;

        /** The mono samples the analyser reads. */
        final float[] analyserMono = new float[8192];

        /** The spectrum bars for the card. */
        final SpectrumAnalyser analyser = new SpectrumAnalyser(VisualizerInput.SAMPLE_RATE, VisualizerInput.BANDS);

        /** The bars {@link #analyser} last settled on. */
        double[] analyserBars = NowPlayingCards.REST;

        /** Kept per card so abandoning the display drops the motion with its texture. */
        final BeatTracker beats = new BeatTracker();
        /**
         * Scratch space for the beat tracker: a copy of 2048 mono samples, low-passed in place on
         * each listen.
         */
        final double[] bassWindow = new double[2048];

        /** Whether this step's sound is the demo's rather than the receiver's. */
        boolean sampled;

        /** The slow average of the treble energy, and the current level against it. */
        double slowTreble = 1.0e-9;
        /**
         * The current treble energy over that average, capped at 1.
         */
        double treble;

        /** When the analyser last stepped. */
        long lastSampleNanos;

        /** The visualizer for the current style; painter thread only. */
        Visualizer scene;

        /**
         * The style that scene was made for, or null before the first choose; painter thread only.
         */
        String sceneStyle;

        /** The shader the scene draws with, empty for a pixel scene. Painter thread, like {@link #scene}. */
        String sceneShader = "";

        /** The style and painter the decor was last laid out for. */
        String decorStyle;
        /**
         * Comparing the painter by identity catches a resize, which makes a new painter that has
         * none of the old decor.
         */
        NowPlayingCardPainter decorPainter;

        /** The vector scene's parameters this step and last step, so an unchanged frame recomposes nothing. */
        final CardParams sceneValues = new CardParams();
        final CardParams lastSceneValues = new CardParams();
        /**
         * False after a scene change, so the new scene's first step always counts as changed.
         */
        boolean lastSceneValid;

        /** A pixel scene's frame, 192 by 108 ARGB. */
        final int[] scenePixelsRgb = new int[192 * 108];

        /** The patches the vector target wrote this step. */
        final List<Upload> sceneData = new ArrayList<>();

        /** The newest stereo samples, for scenes. */
        float[] left = new float[VisualizerInput.WAVE];
        /**
         * Both channels are 6144 samples long; analyse fills them from the demo or from the ring.
         */
        float[] right = new float[VisualizerInput.WAVE];

        /** The newest mono samples, shared with the analyser. */
        final float[] mono = analyserMono;

        /** The painter used by the painter thread while a step is running. */
        NowPlayingCardPainter painter;

        /** The layout the painter thread fills each step. */
        final CardParams stepParams = new CardParams();

        /** The layout last sent, to tell whether anything changed. */
        final CardParams lastParams = new CardParams();

        /**
         * False until the first step, so the first step always counts as changed.
         */
        boolean lastParamsValid;

        /**
         * update sets this when it queues a step, and step clears it in its finally block, so a
         * card never has more than one step in flight.
         */
        final AtomicBoolean painting = new AtomicBoolean();

        /** Steps painted and waiting for the render thread. */
        final Queue<Step> ready = new ConcurrentLinkedQueue<>();

        /**
         * Volatile, because the painter thread reads it to abandon or drain a step.
         */
        volatile boolean released;

        Card(BlockPos receiver, double aspect, @Nullable BlockPos display, @Nullable String fixedStyle, int fixedHeight) {
            this.receiver = receiver;
            this.aspect = aspect;
            this.display = display;
            this.fixedStyle = fixedStyle;
            this.fixedHeight = fixedHeight;
        }

        /**
         * The style this card draws: the chosen one, or for a random setting a pick that changes on
         * the timer, or with the track (and on the timer for an endless stream).
         */
        String style(ClientDisplayInfo.Info info, long now) {
            // A preview's fixed style overrides the global choice.
            String chosen = fixedStyle != null ? fixedStyle : VisualizerStyles.chosen();
            if (!VisualizerStyles.isRandom(chosen)) {
                setting = chosen;
                picked = null;
                return chosen;
            }
            // The track's identity: title, author, duration and artwork URL joined by newlines. A
            // change in any of them counts as a new track.
            String track = info.title() + "\n" + info.author() + "\n" + info.durationMillis() + "\n" + info.artworkUrl();
            // A fresh card, or a changed setting, always draws a new pick.
            boolean again = picked == null || !chosen.equals(setting);
            // The plain random setting redraws only on the 180-second timer. Other random settings
            // redraw on each new track, and also on the timer when the track is a stream.
            if (chosen.equals("random")) {
                again |= timerFired(now);
            } else {
                again |= trackChanged(track) || endless(info) && timerFired(now);
            }
            if (again) {
                // The current pick is passed in, so a redraw lands on a different scene whenever
                // another one is available.
                picked = pick(picked);
                pickedAt = now;
            }
            // Updated even when nothing was redrawn, so trackChanged always compares against the
            // latest track.
            pickedTrack = track;
            setting = chosen;
            return picked;
        }

        /** Whether the random pick is due again. */
        boolean timerFired(long now) {
            // The times are compared as a difference, which stays correct even when nanoTime
            // values are negative or wrap.
            return now - pickedAt >= randomPeriodNanos();
        }

        /** How long a random pick holds. */
        long randomPeriodNanos() {
            return RANDOM_PERIOD_NANOS;
        }

        /** Whether the track never ends, so the pick changes on the timer instead. */
        boolean endless(ClientDisplayInfo.Info info) {
            return info.stream();
        }

        /** Whether the track differs from the one the pick was made for. */
        boolean trackChanged(String track) {
            return !track.equals(pickedTrack);
        }

        /** The card frame, or {@code null} until it is ready to show. */
        @Nullable
        ClientVideoReceivers.Frame shown() {
            if (!GpuCompose.available()) {
                // Without GPU compositing only a page can draw the frame.
                if (pageShown && page != null) {
                    // The page supplies its own frame in place of the composed texture.
                    return page.frame();
                }
                return stationCard != null ? stationCard.frame() : null;
            }
            // Only the overlay that this card is currently showing is told it was seen.
            if (pageShown && page != null) {
                page.seen();
            } else if (stationCard != null) {
                stationCard.seen();
            }
            // A card with an overlay is shown only once a composite has carried one.
            boolean ready = overlaid || (!pageShown || page == null) && stationCard == null;
            // The frame carries the composed texture's size, which follows the scene's aspect
            // rather than the display's when a scene is drawn.
            return composed && ready ? new ClientVideoReceivers.Frame(textureId, width, height, Long.MIN_VALUE) : null;
        }

        /** The texture to lay over the backdrop this draw. */
        private StreamingTexture overlay() {
            // Precedence: a drawn station screen page, then a track page, then the station card,
            // then the still layer.
            StreamingTexture over = null;
            if (pageMode && stationPage != null && stationPage.drawn()) {
                over = stationPage.texture();
            } else if (pageShown && page != null) {
                over = page.texture();
            } else if (stationCard != null) {
                over = stationCard.texture();
            }
            // Falls back to the still layer when the chosen overlay has no texture yet.
            return over != null ? over : layer;
        }

        /**
         * The composite count of whichever page is drawing, or {@code -1} for the still layer, which
         * changes only when a step finishes.
         */
        private long overlayComposites() {
            // The station screen page is not counted here, because update recomposes the card
            // right after each of its draws.
            if (pageShown && page != null) {
                return page.composites();
            }
            return stationCard != null ? stationCard.composites() : -1;
        }

        /** The position the progress bar shows: a new held position seeks, otherwise it follows what is heard. */
        private long positionShown(@Nullable ClientDisplayInfo.Play play, double heard) {
            // A held value below 0 means nothing is held. A new held position, for example 42000,
            // seeks the bar to 42 s once; repeating the same value does not seek again.
            long held = play == null ? -1 : play.heldMillis();
            if (held >= 0 && held != heldFor) {
                shownPosition.seek(held);
            }
            heldFor = held;
            // NaN means nothing is audible, and lastHeard keeps its previous value.
            if (!Double.isNaN(heard)) {
                lastHeard = (long) heard;
                // While a position is held, the audio heard does not move the bar.
                if (held < 0) {
                    shownPosition.played(shownPosition.seeks(), lastHeard);
                }
            }
            return shownPosition.shown(lastHeard);
        }

        /** Takes in the steps the painter finished, then starts a new step if it is time. */
        void update(BlockPos pad, ClientDisplayInfo.Info info, int displayHeightCells, long now, boolean demo) {
            // Finished steps are applied first, so any composing below uses the newest painter
            // output.
            Step step;
            while ((step = ready.poll()) != null) {
                apply(step);
            }
            // A page redraws on its own schedule, so its new frames have to be composed in here.
            long drawn = overlayComposites();
            // drawn > 0 leaves out the still layer (-1) and an overlay that has not yet
            // composited. Recomposing only when the count has moved avoids repeating a GPU pass.
            if (composed && drawn > 0 && drawn != overlayDrawn && GpuCompose.available()) {
                composeCard();
            }

            // A still preview steps only while it owes steps and the frame's shared budget allows.
            if (stillSteps > 0 && (stepsTaken >= stillSteps || painting.get()
                    || !NowPlayingCards.stillTurn())) {
                // Leaving here skips artwork, page and step work until the still preview's next
                // turn.
                return;
            }

            // The artwork is looked up until it is found, and only while the toast-artwork
            // appearance setting is on. Until the cache has the image, every update tries again.
            if (!artworkApplied && info.artworkUrl() != null && SoundstageAppearance.trackChangeToastArtwork()) {
                // A copy: the painter thread reads the image while the cache may replace it.
                BufferedImage image = ArtworkCache.copyImage(info.artworkUrl());
                ArtworkCache.Art art = ArtworkCache.get(info.artworkUrl());
                if (image != null && art != null) {
                    // The sub-image is cut to the artwork's content bounds and shares the copied
                    // raster.
                    Artwork.Bounds inside = art.content();
                    artwork = image.getSubimage(inside.x(), inside.y(), inside.width(), inside.height());
                    artworkApplied = true;
                    trackDirty = true;
                }
            }

            // Previews never show the station card.
            StationNowPlaying station = fixedStyle == null ? info.station() : null;
            // A changed match-artwork setting marks the text dirty only when a station is playing,
            // since only the station card is painted with it.
            boolean match = SoundstageAppearance.stationMatchArtwork();
            if (match != matchArt) {
                matchArt = match;
                if (station != null) {
                    trackDirty = true;
                }
            }
            // Page mode needs a station and the page's own wanted setting. Leaving page mode
            // forgets the page's touches before releasing it.
            boolean wantPage = station != null && StationScreenPage.wanted();
            if (wantPage != pageMode) {
                pageMode = wantPage;
                trackDirty = true;
                if (!wantPage && stationPage != null) {
                    ScreenTouch.forget(stationPage);
                    stationPage.release();
                    stationPage = null;
                }
            }
            if (pageMode) {
                if (stationPage == null) {
                    // Made on first use with the receiver position; it is released when page mode
                    // ends or the card is released.
                    stationPage = new StationScreenPage(pad);
                }
                stationPage.update(station, stationTokens, info.stationPosition(now));
                // The page can draw only once apply has made the texture and set its size. A draw
                // that reports true recomposes the card at once.
                if (texture != null && width > 0 && stationPage.draw(width, height) && composed) {
                    composeCard();
                }
            }

            // With vsync on there is no floor. With it off the floor is 1e9/60 ≈ 16.7 ms, so two
            // updates 10 ms apart queue only one step.
            long gap = Minecraft.getInstance().options.enableVsync().get() ? 0 : 1_000_000_000L / UNSYNCED_PAINTS_PER_SECOND;
            // A preview's own minimum step time can lengthen the gap.
            gap = Math.max(gap, minStepNanos);
            // A still preview is paced by the shared budget instead.
            if (stillSteps > 0) {
                gap = 0;
            }
            if (now - lastStepNanos < gap) {
                return;
            }
            if (stillSteps > 0 && stepsTaken >= stillSteps) {
                return;
            }
            // Claims the single in-flight slot. While the painter is still busy with this card the
            // update ends without a step, and lastStepNanos is left alone so the next frame can
            // try.
            if (!painting.compareAndSet(false, true)) {
                return;
            }
            lastStepNanos = now;
            stepsTaken++;

            // 180 pixels per display cell, between 360 and 1080, and even.
            int wantHeight = fixedHeight > 0 ? fixedHeight : Math.max(360, Math.min(1080, displayHeightCells * 180));
            // Clearing bit 0 keeps the height even: 3 cells give 540, and a fixed preview height
            // of 721 becomes 720.
            wantHeight &= ~1;
            String chosenStyle = style(info, now);
            // A station never draws a scene, so its card keeps the display's aspect.
            boolean drawsScene = station == null && VisualizerStyles.scene(chosenStyle) != null;
            // The width is the height times the aspect, rounded and made even. For example, 540 at
            // 16:9 gives 960.
            int wantWidth = (int) Math.round(wantHeight * (drawsScene ? NowPlayingCardPainter.sceneAspect(aspect) : aspect)) & ~1;

            // The demo reads no receiver audio at all.
            ClientAudioReceiver audio = demo ? null : AudioDecoder.getReceiver(pad);
            // -1 means there is no audible point, and heard is then NaN.
            double audible = audio == null ? -1 : audio.audibleSequenceThisFrame();
            double heard = audible >= 0 ? audio.timeline().trackMillisAt(audible) : Double.NaN;
            ClientDisplayInfo.Play play = demo ? null : ClientDisplayInfo.play(pad);
            boolean paused = !demo && ClientVideoReceivers.playShown(pad) == PlayState.PAUSED;
            // The demo loops its length on the clock.
            long position = demo ? (now / 1_000_000) % DEMO_LENGTH_MILLIS : positionShown(play, heard);
            // For a demo, the clock in milliseconds wraps at the track length: 200000 ms shows as
            // 20000.
            if (station != null) {
                // A station's position comes from its own schedule and overrides what is heard.
                position = info.stationPosition(now);
            }

            // Render-side values are copied into the input here. Apart from this, the painter
            // reads only final fields and the volatile matchArt and released.
            StepInput in = new StepInput(wantWidth, wantHeight, trackDirty, info.title(), TrackText.artist(info.author()),
                    artwork, artwork != null && info.artworkUrl() != null ? info.artworkUrl() : "",
                    chosenStyle, audio, audible,
                    position, info.durationMillis(), info.stream(), paused, now,
                    volumeGain(pad), ClientVideoReceivers.notice(pad), demo, station,
                    pageMode, stationPage == null ? null : stationPage.boxes());
            // The dirty flag goes to this one step; later steps repaint the text only if something
            // marks it again.
            trackDirty = false;
            PAINTER.execute(() -> step(in));
        }

        /** The station card's words. */
        private StationCard.Labels stationLabels() {
            // Built from translations each time the painter sets a new track with a station.
            return new StationCard.Labels(FeaturedStations.HIVE365.name(),
                    Component.translatable("gui.soundstage.card.station.up_next").getString(),
                    Component.translatable("gui.soundstage.card.station.autodj").getString(),
                    Component.translatable("gui.soundstage.card.live").getString(),
                    Component.translatable("gui.soundstage.card.station.just_played").getString(),
                    Component.translatable("gui.soundstage.card.station.choon").getString(),
                    Component.translatable("gui.soundstage.card.station.poon").getString(),
                    Component.translatable("gui.soundstage.card.station.djftw").getString());
        }

        /** Render thread: uploads a finished step and recomposes the card. */
        private void apply(Step step) {
            // The step's native buffers are freed in the finally block in every case, including
            // when the card has been released.
            try {
                if (released) {
                    return;
                }
                if (texture == null) {
                    // Created on the first step.
                    texture = VideoTexture.create();
                    layer = VideoTexture.plain("soundstage now-playing still");
                    background = VideoTexture.plain("soundstage now-playing background");
                    scenePixels = VideoTexture.plain("soundstage now-playing scene");
                    bloom = VideoTexture.plain("soundstage now-playing glow");
                    params = VideoTexture.plain("soundstage now-playing layout");
                    data = VideoTexture.plain("soundstage now-playing scene data");
                    sceneParams = VideoTexture.plain("soundstage now-playing scene layout");
                    // Only the composed texture is registered under the id; the others are handed
                    // to the compositor directly.
                    Minecraft.getInstance().getTextureManager().register(textureId, texture);
                    // Placeholder sizes until steps arrive. The scene and glow textures take the
                    // fixed 192 by 108 pixel-scene size. The two parameter textures are 64 by 4,
                    // which matches the 1024 bytes each step writes (64 × 4 texels × 4 bytes).
                    background.allocate(1, 1);
                    scenePixels.allocate(192, 108);
                    bloom.allocate(192, 108);
                    params.allocate(64, 4);
                    sceneParams.allocate(64, 4);
                    // One texel until a scene asks for data: the slot is always bound.
                    data.allocate(1, 1);
                }

                // A resize reallocates the still layer and the output, drops the vector scene
                // picture so it is remade at the new size, and forces a compose.
                boolean resized = step.width() != width || step.height() != height;
                if (resized) {
                    layer.allocate(step.width(), step.height());
                    layer.clear();
                    width = step.width();
                    height = step.height();
                    texture.allocate(width, height);
                    if (sceneColour != null) {
                        sceneColour.free();
                        sceneColour = null;
                    }
                    composed = false;
                }

                // A background arrives only with a new track; otherwise the last one stays in
                // place.
                if (step.background() != null) {
                    background.allocate(step.background().width(), step.background().height());
                    background.write(step.background().pixels(), 0, 0, step.background().width(), step.background().height());
                }
                if (step.scene() != null) {
                    scenePixels.write(step.scene().pixels(), 0, 0, step.scene().width(), step.scene().height());
                }
                // Sizes below 1 become 1, which matches the one-texel placeholder.
                int wantDataWidth = Math.max(1, step.dataWidth());
                int wantDataHeight = Math.max(1, step.dataHeight());
                if (step.kind() == Kind.VECTOR && (wantDataWidth != dataWidth || wantDataHeight != dataHeight)) {
                    // Cleared once per size; after that a step only writes its patches.
                    dataWidth = wantDataWidth;
                    dataHeight = wantDataHeight;
                    data.allocate(dataWidth, dataHeight);
                    data.clear();
                }
                // Patches are written after any reallocation, so a resize never discards this
                // step's data.
                for (Upload patch : step.data()) {
                    data.write(patch.pixels(), patch.x(), patch.y(), patch.width(), patch.height());
                }
                // The layout is uploaded on every step, whether or not it changed.
                params.write(step.params(), 0, 0, 64, 4);
                if (step.sceneParams() != null) {
                    sceneParams.write(step.sceneParams(), 0, 0, 64, 4);
                }

                // Created at the current size the first time a vector step arrives after creation
                // or a resize.
                if (step.kind() == Kind.VECTOR && sceneColour == null) {
                    sceneColour = VideoTexture.plain("soundstage now-playing scene picture");
                    sceneColour.allocate(width, height);
                    sceneColour.clear();
                }

                // An unchanged step recomposes nothing.
                if ((step.changed() || resized || !composed) && GpuCompose.available()) {
                    // The last argument asks compose to redo the glow only when this step brought
                    // new pixels.
                    compose(step.kind(), step.shader(), step.scene() != null);
                }

                // A step that carries a shown track page keeps or acquires a page matched to
                // receiver, size and whether a scene lies under it. A page that no longer matches
                // is released first.
                pageShown = step.shown() != null;
                if (pageShown) {
                    CardPage.Key key = new CardPage.Key(receiver, width, height, step.kind() != Kind.CARD);
                    if (page != null && !page.key().equals(key)) {
                        page.release();
                        page = null;
                    }
                    if (page == null) {
                        page = CardPage.acquire(key);
                        // The new page's composites start a fresh count.
                        overlayDrawn = -1;
                    }
                    // The art URL is empty when no artwork was handed to the painter.
                    page.show(step.shown(), step.art());
                } else if (page != null) {
                    page.release();
                    page = null;
                }

                // A step with a station opens the station card overlay; a step without one closes
                // it.
                if (step.station() != null) {
                    if (stationCard == null) {
                        stationCard = new StationCardPage();
                        overlayDrawn = -1;
                    }
                    stationCard.show(step.station(), step.art(), width, height);
                } else if (stationCard != null) {
                    stationCard.close();
                    stationCard = null;
                }
            } finally {
                free(step);
            }
        }

        /** Render thread: composites the latest images into the card, via the GPU composer. */
        private void compose(Kind kind, String shader, boolean pixels) {
            // The glow is only redrawn when a new pixel frame arrived.
            if (pixels) {
                GpuCompose.bloom(scenePixels, params, bloom);
            }

            if (kind == Kind.VECTOR) {
                // The vector shader renders from the data, the background and the scene parameters
                // into sceneColour.
                GpuCompose.scene(shader, data, background, sceneParams, sceneColour);
            }

            // Recording the kind lets composeCard lay a new overlay over the same backdrop later,
            // without a new step.
            composedKind = kind;
            composeCard();
        }

        /** Lays the current overlay over whatever backdrop was last put there. */
        private void composeCard() {
            // Picks the backdrop for the kind last composed.
            VideoTexture background = switch (composedKind) {
                case CARD -> this.background;
                case PIXEL -> scenePixels;
                case VECTOR -> sceneColour;
            };
            // After a resize sceneColour stays null until the next vector step, so a VECTOR
            // backdrop can be absent; nothing is composed then.
            if (background == null) {
                return;
            }
            // The count is stored only when a page overlay was used, so update recomposes when
            // that page composites again.
            long drawn = overlayComposites();
            StreamingTexture over = overlay();
            GpuCompose.compose(background, bloom, over, params, texture);
            // The mipmaps are rebuilt after every compose, since the texture content has changed.
            texture.fillMipmaps();
            composed = true;
            overlayDrawn = over == layer ? -1 : drawn;
            overlaid |= over != layer;
            // Only previews report their composed textures for takeDrawnPreviews.
            if (fixedStyle != null) {
                PREVIEWS_DRAWN.add(textureId);
            }
        }

        /** A failing visualizer is logged once and left out for the rest of the session. */
        private void dropScene(String why, Throwable t) {
            // FAILED.add returns false for a style that has already failed, so each style is
            // logged at most once per session. pick and choose skip it afterwards.
            if (sceneStyle != null && FAILED.add(sceneStyle)) {
                LoggerFactory.getLogger("Soundstage").warn(
                        "Soundstage: the visualizer {} failed {} and is left out for this session: {}",
                        sceneStyle, why, t.toString());
            }
            scene = null;
            sceneShader = "";
        }

        /** Painter thread: makes the visualizer for a style when the style changes. */
        private void choose(String style, int width, int height) {
            // Rebuilt only when the style changes, so a visualizer keeps its state across steps.
            if (style.equals(sceneStyle)) {
                return;
            }
            sceneStyle = style;
            scene = null;
            sceneShader = "";
            // Change tracking restarts, so the new scene's first vector step counts as changed.
            lastSceneValid = false;
            // A failed style leaves scene null, and the plain card is painted.
            if (FAILED.contains(style)) {
                return;
            }
            var visual = VisualizerStyles.scene(style);
            if (visual == null) {
                return;
            }
            try {
                Visualizer made = visual.factory().create();
                // A vector scene must name a registered shader, and only a vector scene may name one.
                String shader = visual.factory().shader();
                // A missing shader name counts as empty, and surrounding blanks are stripped
                // before the checks.
                shader = shader == null ? "" : shader.strip();
                if (made instanceof VectorVisualizer && shader.isEmpty()) {
                    throw new IllegalStateException("a vector scene names no shader");
                }
                if (!(made instanceof VectorVisualizer) && !shader.isEmpty()) {
                    throw new IllegalStateException("a scene with a shader is not a vector scene");
                }
                if (!shader.isEmpty() && !GpuCompose.sceneShaderKnown(shader)) {
                    throw new IllegalStateException("its shader " + shader + " was not registered at startup");
                }
                scene = made;
                sceneShader = shader;
            } catch (Throwable t) {
                // Any Throwable, including an Error from an add-on factory, only drops this style.
                dropScene("to start", t);
            }
        }

        /** The decor {@link #scene} asks for, checked and clamped: at most 64 pieces, labels cut to 40 characters. */
        private List<NowPlayingCardPainter.Decor> decor(int width, int height) {
            if (scene == null) {
                return List.of();
            }
            List<CardDecor> pieces;
            try {
                // A failure here drops the whole scene, not only its decor.
                pieces = scene.decor(width, height);
            } catch (Throwable t) {
                dropScene("to lay out its labels", t);
                return List.of();
            }
            if (pieces == null) {
                return List.of();
            }
            List<NowPlayingCardPainter.Decor> out = new ArrayList<>();
            for (CardDecor d : pieces) {
                // Null or kindless pieces are skipped, and once 64 are kept the rest are ignored.
                if (d == null || d.kind() == null || out.size() >= 64) {
                    continue;
                }
                String text = d.text() == null ? "" : d.text();
                if (text.length() > 40) {
                    text = text.substring(0, 40);
                }
                switch (d.kind()) {
                    case LABEL -> {
                        // Empty labels are dropped, and the size is clamped to 1 through height:
                        // size 2000 on a 720-high card becomes 720.
                        if (!text.isEmpty()) {
                            out.add(new NowPlayingCardPainter.Decor(text, d.x(), d.y(),
                                    Math.max(1f, Math.min(height, d.size())), d.argb(), false, 0f));
                        }
                    }

                    // A tick carries no text, and its size is clamped to 0 through width.
                    case TICK ->
                            out.add(new NowPlayingCardPainter.Decor("", d.x(), d.y(),
                                    Math.max(0f, Math.min(width, d.size())), d.argb(), false, 0f));

                    // An artwork piece keeps only its position and a radius clamped to 0 through
                    // height.
                    case ARTWORK ->
                            out.add(new NowPlayingCardPainter.Decor("", d.x(), d.y(),
                                    0f, 0, true, Math.max(0f, Math.min(height, d.radius()))));
                }
            }
            return out;
        }

        /** The target a vector scene writes into, reused from step to step. */
        private final class Target implements VectorTarget {

            /**
             * The card size for the current step, set by step before the scene runs.
             */
            int width;

            int height;

            /**
             * The data texture's size, which bounds every patch.
             */
            int dataWidth;

            int dataHeight;

            @Override
            public int width() {
                return width;
            }

            @Override
            public int height() {
                return height;
            }

            @Override
            public void param(int index, int value) {
                // Indexes outside 0 through 255 are ignored.
                if (index >= 0 && index < 256) {
                    sceneValues.set(index, value);
                }
            }

            @Override
            public void data(int x, int y, int w, int h, byte[] rgba) {
                // A patch is dropped unless it lies wholly inside the data size and carries
                // exactly w × h × 4 bytes. A 16-wide patch fits at x=1008 on a 1024-wide texture
                // but not at x=1009.
                if (rgba == null || w <= 0 || h <= 0 || x < 0 || y < 0 || x + w > dataWidth || y + h > dataHeight
                        || rgba.length != w * h * 4) {
                    return;
                }
                // Copied off-heap at once, so the scene may reuse its array. The buffer stays in
                // sceneData until it is handed on or freed.
                ByteBuffer bytes = MemoryUtil.memAlloc(rgba.length);
                bytes.put(rgba).flip();
                sceneData.add(new Upload(x, y, w, h, bytes));
            }
        }

        /**
         * One target per card, refilled before each vector step.
         */
        private final Target target = new Target();

        /** Whether the last step was painted in page mode. */
        private boolean stepPage;

        /** Only the first paint failure of a card is logged. */
        private boolean paintFailureLogged;

        /** Painter thread: paints one step and hands it to the render thread. */
        private void step(StepInput in) {
            // Native buffers allocated here are freed in the finally block unless they were handed over.
            Upload pixels = null;
            ByteBuffer sceneBytes = null;
            Upload bg = null;
            List<Upload> data = null;
            ByteBuffer paramBytes = null;
            boolean handed = false;
            try {
                if (released) {
                    return;
                }
                // A new painter is made for the first step and for any size change, and a new
                // painter forces the track to be set again.
                boolean resized = painter == null || painter.width() != in.width() || painter.height() != in.height();
                if (resized) {
                    painter = new NowPlayingCardPainter(in.width(), in.height());
                }

                // The track and station are set again on a new painter, a dirty track, or a switch
                // into or out of page mode.
                boolean newTrack = resized || in.newTrack() || in.page() != stepPage;
                stepPage = in.page();
                if (newTrack) {
                    painter.setTrack(in.title(), in.author(), in.art());
                    painter.setStation(in.station(), in.station() == null ? null : stationLabels(),
                            matchArt);
                    // Published through a volatile field for the render thread, which hands it to
                    // the station screen page.
                    stationTokens = painter.stationTokens();
                }
                // The page's boxes are passed on every step, and are null outside page mode.
                painter.setStationBoxes(in.boxes());

                choose(in.style(), in.width(), in.height());
                // The decor is laid out again for a new scene or a new painter.
                if (!Objects.equals(sceneStyle, decorStyle) || painter != decorPainter) {
                    decorStyle = sceneStyle;
                    decorPainter = painter;
                    painter.setDecor(decor(in.width(), in.height()));
                }

                double[] bars = analyse(in);

                // When sampled, the demo sound keeps scenes animating even while the receiver is
                // paused.
                boolean paused = in.paused() && !sampled;
                // Reads the beat tracker and treble that analyse has just updated, and the stereo
                // buffers it filled.
                VisualizerInput input = new VisualizerInput(bars, beats.glow(), beats.onset(), treble, beats.beat(),
                        beats.beatAt(), in.now() / 1e9, !paused, beats.bass(),
                        left, right, painter.hue(), in.volumeGain(), in.width(), in.height(),
                        painter.background() != null);

                stepParams.clear();
                Kind kind = Kind.CARD;
                boolean sceneChanged = false;
                int dataW = 0;
                int dataH = 0;
                // Emptied before the scene runs, so only this step's patches are collected.
                sceneData.clear();
                // A station shows its own card, never a scene.
                if (in.station() == null && scene instanceof VectorVisualizer vector) {
                    try {
                        // The data size is clamped to 0 through 1024 per side: a scene asking for
                        // 4096 by 2 gets 1024 by 2.
                        dataW = Math.max(0, Math.min(1024, vector.dataWidth()));
                        dataH = Math.max(0, Math.min(1024, vector.dataHeight()));
                        target.width = in.width();
                        target.height = in.height();
                        target.dataWidth = dataW;
                        target.dataHeight = dataH;
                        // Parameters start empty on each step, so only what the scene sets this
                        // step is sent.
                        sceneValues.clear();
                        vector.step(input, target);
                        kind = Kind.VECTOR;
                    } catch (Throwable t) {
                        // A failing scene is dropped for the session and the plain card is painted instead.
                        for (Upload patch : sceneData) {
                            // Patches from the failed step are freed, since they will never be
                            // uploaded.
                            MemoryUtil.memFree(patch.pixels());
                        }
                        sceneData.clear();
                        dropScene("while drawing", t);
                    }
                } else if (in.station() == null && scene != null) {
                    try {
                        scene.step(input, scenePixelsRgb);
                        kind = Kind.PIXEL;
                    } catch (Throwable t) {
                        dropScene("while drawing", t);
                    }
                }
                // A station, no scene, or a scene that has just failed falls back to the card
                // layout.
                if (kind == Kind.CARD) {
                    painter.cardParams(stepParams, bars, in.position(), in.duration(), in.stream());
                } else {
                    if (kind == Kind.PIXEL) {
                        float br;
                        try {
                            // A failing bloom() falls back to 0.35 rather than dropping the scene.
                            br = scene.bloom();
                        } catch (Throwable t) {
                            br = 0.35F;
                        }
                        // A negative or NaN glow from a visualizer counts as none.
                        if (!(br >= 0f)) br = 0f;
                        // The mode slot records the backdrop mode: a pixel scene here, a vector
                        // scene below.
                        stepParams.set(CardParams.MODE, CardParams.MODE_PIXEL);
                        // The glow is capped at 1 and stored scaled by 10 000, so 0.35 becomes
                        // 3500.
                        stepParams.set(CardParams.PIXEL_BLOOM, Math.round(Math.min(1f, br) * 10_000));
                        stepParams.set(CardParams.PIXEL_GAP_KEEP, NowPlayingCards.PIXEL_GAP_KEEP);
                        stepParams.set(CardParams.PIXEL_GAP_FROM, NowPlayingCards.PIXEL_GAP_FROM);
                        // The 192 by 108 frame is packed opaque into a fresh native buffer on
                        // every step.
                        pixels = new Upload(0, 0, 192, 108, NowPlayingCards.rgba(scenePixelsRgb, scenePixelsRgb.length, true));
                    } else {
                        stepParams.set(CardParams.MODE, CardParams.MODE_SCENE);
                        // The vector parameters count as changed only when they differ from the
                        // last step's.
                        sceneChanged = !lastSceneValid || !sceneValues.sameAs(lastSceneValues);
                        lastSceneValues.copyFrom(sceneValues);
                        lastSceneValid = true;
                        // 1024 bytes fill the 64 by 4 parameter texture at four bytes per texel.
                        sceneBytes = MemoryUtil.memAlloc(1024);
                        sceneValues.write(sceneBytes);
                        sceneBytes.flip();
                    }
                    // Adds the painter's own layout values on top of the scene's.
                    painter.sceneParams(stepParams, in.position(), in.duration(), in.stream());
                }

                // Labels are translated on the painter thread on every step.
                painter.setLabels(Component.translatable("gui.soundstage.card.live").getString(),
                        Component.translatable("gui.soundstage.card.paused").getString());
                painter.setNotice(in.notice());

                NowPlayingCardPainter.Shown shown = null;
                StationCard.Shown stationShown = null;
                // A track shows the track page. A station outside page mode shows the station
                // card. In page mode neither is shown, and apply then closes both.
                if (in.station() == null) {
                    shown = painter.shown(kind != Kind.CARD, in.position(), in.duration(), in.stream(), paused);
                } else if (!in.page()) {
                    // In page mode the station screen page is the overlay instead.
                    stationShown = painter.stationShown(in.position());
                }

                // The background is sent only with a new track, which keeps large uploads off
                // ordinary steps.
                if (newTrack) {
                    NowPlayingCardPainter.Background b = painter.background();
                    // A single black pixel when there is no background.
                    bg = b == null
                            ? new Upload(0, 0, 1, 1, NowPlayingCards.rgba(new int[]{0}, 1, true))
                            : new Upload(0, 0, b.width(), b.height(),
                                    NowPlayingCards.rgba(b.argb(), b.width() * b.height(), true));
                }

                // The patches move into the step's own list, leaving sceneData free for the next
                // step.
                data = new ArrayList<>(sceneData);
                sceneData.clear();
                // The step counts as changed when the layout differs or it brings any new pixels;
                // otherwise apply skips the compose.
                boolean changed = !lastParamsValid || !stepParams.sameAs(lastParams) || bg != null
                        || pixels != null || !data.isEmpty() || sceneChanged;
                lastParams.copyFrom(stepParams);
                lastParamsValid = true;
                paramBytes = MemoryUtil.memAlloc(1024);
                stepParams.write(paramBytes);
                ready.add(new Step(in.width(), in.height(), bg, pixels, paramBytes.flip(), kind, changed, sceneShader,
                        sceneBytes, dataW, dataH, data, shown, in.artUrl(), stationShown));
                // From here the render thread owns the buffers, and handed stops the finally block
                // from freeing them.
                handed = true;
                // A card released mid-step frees what it was just handed.
                if (released) {
                    drain();
                }
            } catch (RuntimeException e) {
                // The painter thread is shared by every card, so a failing paint is logged and skipped
                // rather than allowed to end it.
                if (!paintFailureLogged) {
                    paintFailureLogged = true;
                    LoggerFactory.getLogger("Soundstage").warn(
                            "Soundstage: a now-playing card failed to paint; later failures of this card are not logged",
                            e);
                }
            } finally {
                if (!handed) {
                    // Freed only when the step never reached the queue, so no buffer is freed
                    // twice.
                    freeUnhanded(pixels, sceneBytes, bg, data, paramBytes);
                }
                // Cleared last, after any freeing, so the next step cannot start while this one
                // still uses the card's buffers.
                painting.set(false);
            }
        }

        /** Frees everything a step built that never reached the render thread. */
        private void freeUnhanded(Upload pixels, ByteBuffer sceneBytes, Upload bg, List<Upload> data,
                                  ByteBuffer paramBytes) {
            if (pixels != null) {
                MemoryUtil.memFree(pixels.pixels());
            }
            if (sceneBytes != null) {
                MemoryUtil.memFree(sceneBytes);
            }
            if (bg != null) {
                MemoryUtil.memFree(bg.pixels());
            }
            if (data != null) {
                for (Upload patch : data) {
                    MemoryUtil.memFree(patch.pixels());
                }
            }
            if (paramBytes != null) {
                MemoryUtil.memFree(paramBytes);
            }
            // Also frees any patches a failed scene left in sceneData.
            for (Upload patch : sceneData) {
                MemoryUtil.memFree(patch.pixels());
            }
            sceneData.clear();
        }

        /**
         * Analyses this step's sound into spectrum bars, the beat and treble readings and the stereo
         * buffers. The demo, and a preview with no live sound, use the synthesized demo beat.
         */
        private double[] analyse(StepInput in) {
            // Seconds since the last analysis, 0 on the first: steps 16.7 ms apart give 0.0167.
            double dt = lastSampleNanos == 0 ? 0 : (in.now() - lastSampleNanos) / 1e9;
            lastSampleNanos = in.now();
            // A preview switches to the demo sound whenever its receiver has nothing live to
            // analyse.
            sampled = in.demo() || fixedStyle != null && !liveSound(in);
            if (sampled) {
                demoBeat(in.now() / 1e9);
                // The window handed to listen ends at sample 4096, the middle of the 8192-sample
                // buffer.
                listen(mono.length / 2, dt, in.now());
                analyserBars = analyser.update(analyserMono, dt).clone();
                // left and right take the newest 6144 samples. Starting right 12 samples earlier
                // needs 6156, which the 8192 in mono cover.
                int n = left.length;
                for (int i = 0; i < n; i++) {
                    // The right channel sits 12 samples behind the left.
                    left[i] = mono[mono.length - n + i];
                    right[i] = mono[mono.length - n - 12 + i];
                }
                return analyserBars.clone();
            }
            ClientAudioReceiver audio = in.audio();
            if (audio == null || in.audible() < 0) {
                Arrays.fill(left, 0);
                Arrays.fill(right, 0);
            } else {
                // The packet half a buffer after the audible one, at 960 samples per packet: 8192
                // / 2 / 960 = 4 packets ahead.
                long windowEnd = (long) Math.floor(in.audible()) + mono.length / 2 / 960;
                // A paused receiver, or missing packets, leave the scene's stereo buffers silent.
                if (in.paused() || !stereo(audio, in.audible())) {
                    Arrays.fill(left, 0);
                    Arrays.fill(right, 0);
                }
                // When unpaused with a full window the bars are analysed; otherwise they drop to
                // rest.
                if (!in.paused() && heardSamples(audio, windowEnd)) {
                    listen(mono.length / 2, dt, in.now());
                    analyserBars = analyser.update(analyserMono, dt).clone();
                } else {
                    // REST is shared, so it is never returned directly; the return below clones
                    // it.
                    analyserBars = NowPlayingCards.REST;
                }
            }
            return analyserBars.clone();
        }

        /** Whether the receiver is playing sound that can be analysed now. */
        private boolean liveSound(StepInput in) {
            ClientAudioReceiver audio = in.audio();
            // Reads the samples into mono as a side effect; when this returns false, the demo beat
            // overwrites them.
            return audio != null && in.audible() >= 0 && !in.paused()
                    && heardSamples(audio, (long) Math.floor(in.audible()) + mono.length / 2 / 960);
        }

        /**
         * Synthesizes the demo's sound into {@link #mono}: a kick every half second, a hat between, and a
         * pad on a chord that changes every two seconds. Evaluated per sample from absolute time, so it
         * carries no state.
         */
        private void demoBeat(double seconds) {
            int n = mono.length;
            for (int i = 0; i < n; i++) {
                // Sample i is placed (n - 1 - i) / 48000 s before now, so the last sample falls on
                // now.
                double t = seconds - (n - 1 - i) / 48000.0;

                // A kick: a decaying sine sweeping down towards 48Hz.
                double beat = t - 0.5 * Math.floor(t / 0.5);
                // beat runs from 0 to 0.5 within each half second. At beat 0 the pitch starts at
                // 118 Hz (48 + 70) and falls toward 48 Hz.
                double kick = 0.8 * Math.exp(-beat * 14) * Math.sin(2 * Math.PI * (48 + 70 * Math.exp(-beat * 25)) * beat);

                // A hat on the off-beat: noise from an integer hash of the sample index.
                double off = (t + 0.25) - 0.5 * Math.floor((t + 0.25) / 0.5);
                // off is shifted by a quarter second, so the hat lands midway between kicks. The
                // sample index is multiplied by a fixed constant, and 16 bits taken from bit 40
                // upward map to -1 through about 1.
                long k = (long) Math.floor(t * 48000.0) * 0x9E3779B97F4A7C15L;
                double noise = ((k >>> 40) & 0xFFFF) / 32768.0 - 1.0;
                double hat = 0.12 * Math.exp(-off * 70) * noise;

                // A pad: the root and two tones above it.
                double root = NowPlayingCards.DEMO_ROOTS[Math.floorMod((long) Math.floor(t / 2.0), NowPlayingCards.DEMO_ROOTS.length)];
                // floorMod keeps the chord index in range even for negative times. At t = 5 s the
                // index is 2, giving a 196 Hz root.
                double pad = 0.08 * (Math.sin(2 * Math.PI * root * t)
                        + Math.sin(2 * Math.PI * root * 1.26 * t)
                        + Math.sin(2 * Math.PI * root * 1.5 * t));

                mono[i] = (float) (kick + hat + pad);
            }
        }

        /**
         * Feeds the beat tracker and the treble reading from the {@link #bassWindow} samples of
         * {@link #mono} that end at {@code end}.
         */
        private void listen(int end, double dt, long now) {
            // Copies the window, so filtering leaves mono untouched.
            int n = bassWindow.length;
            for (int i = 0; i < n; i++) {
                bassWindow[i] = mono[end - n + i];
            }
            // Two 150Hz low-pass passes leave the bass.
            Biquad.lowPass(48000.0, 150, Biquad.BUTTERWORTH_Q).process(bassWindow, 0, n);
            Biquad.lowPass(48000.0, 150, Biquad.BUTTERWORTH_Q).process(bassWindow, 0, n);
            // Only the newest half of the window counts.
            double bass = 0;
            for (int i = n / 2; i < n; i++) {
                bass += bassWindow[i] * bassWindow[i];
            }
            // The bass sum is divided by 1024, which gives the mean power of the newest half.
            beats.update(bass / (n / 2.0), dt, now / 1e9);

            // The energy of the sample-to-sample differences stands for the treble.
            double high = 0;
            // Read straight from mono, so the treble sees the unfiltered signal.
            for (int i = 1; i < n; i++) {
                double d = mono[end - n + i] - mono[end - n + i - 1];
                high += d * d;
            }

            // Measured against its own slow average, so the reading does not depend on volume.
            slowTreble += (high - slowTreble) * (1 - Math.exp(-dt / 1.6));
            // The slow average follows with a 1.6 s time constant: with dt 0.0167 it moves about
            // 1% of the way. Energy 2.2 times the average reads as full treble, and the floor
            // avoids dividing by zero.
            treble = Math.min(1.0, high / Math.max(slowTreble, 1e-12) / 2.2);
        }

        /**
         * Reads the stereo samples up to the audible point into {@link #left} and {@link #right};
         * false if the ring is missing some of them.
         */
        private boolean stereo(ClientAudioReceiver audio, double audible) {
            // The integer part picks the newest packet, and the fraction tells how far into it
            // playback has reached.
            long sequence = (long) Math.floor(audible);
            double within = audible - sequence;
            int filled = 0;
            int n = left.length;
            // Walks back at most 6144/960 + 3 = 9 packets, newest first; about 6.4 packets' worth
            // fills the 6144 samples.
            for (long seq = sequence; filled < n && seq > sequence - (n / 960 + 3); seq--) {
                byte[] pcm = audio.ring.get(seq);
                if (pcm == null) {
                    return false;
                }
                // Each packet is interleaved 16-bit little-endian stereo, and a frame is one
                // left-right pair.
                ShortBuffer stereo = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                int frames = stereo.remaining() / 2;
                // Of the newest packet, only the part already audible is read.
                int last = seq == sequence ? (int) Math.min(frames, Math.round(within * frames)) : frames;
                // Of the newest packet only the audible part is read: a 960-frame packet half
                // heard gives its first 480 frames. The buffers fill from the end backwards, so
                // the newest sample lands at n - 1.
                for (int i = last - 1; i >= 0 && filled < n; filled++, i--) {
                    left[n - 1 - filled] = stereo.get(i * 2) / 32768f;
                    right[n - 1 - filled] = stereo.get(i * 2 + 1) / 32768f;
                }
            }
            return filled == n;
        }

        /**
         * Reads the newest samples up to packet {@code sequence} into {@link #mono} as mono; false if
         * the ring is missing some of them.
         */
        private boolean heardSamples(ClientAudioReceiver audio, long sequence) {
            int filled = 0;
            // Up to 8192/960 + 2 = 10 whole packets are read, each averaged to mono with the
            // newest sample last.
            for (long seq = sequence; filled < mono.length && seq > sequence - (mono.length / 960 + 2); seq--) {
                byte[] pcm = audio.ring.get(seq);
                // One missing packet fails the whole read, and the caller then shows rest bars.
                if (pcm == null) {
                    return false;
                }
                ShortBuffer stereo = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                for (int i = stereo.remaining() / 2 - 1; i >= 0 && filled < mono.length; filled++, i--) {
                    float left = stereo.get(i * 2) / 32768f;
                    float right = stereo.get(i * 2 + 1) / 32768f;
                    mono[mono.length - 1 - filled] = (left + right) * 0.5f;
                }
            }
            return filled == mono.length;
        }

        /** Frees the native buffers a step carries. */
        private static void free(Step step) {
            // Called after apply is done, or by drain when the card has been released.
            if (step.background() != null) {
                MemoryUtil.memFree(step.background().pixels());
            }
            if (step.scene() != null) {
                MemoryUtil.memFree(step.scene().pixels());
            }
            for (Upload patch : step.data()) {
                MemoryUtil.memFree(patch.pixels());
            }
            MemoryUtil.memFree(step.params());
            if (step.sceneParams() != null) {
                MemoryUtil.memFree(step.sceneParams());
            }
        }

        /**
         * Frees the steps still queued. release calls it, and so does a step that finds the card
         * released after queuing.
         */
        private void drain() {
            Step step;
            while ((step = ready.poll()) != null) {
                free(step);
            }
        }

        /** Frees the card's pages, textures and waiting steps. */
        void release() {
            // Set first, so a running or later step stops or drains itself.
            released = true;
            if (page != null) {
                page.release();
                page = null;
            }
            pageShown = false;
            if (stationCard != null) {
                stationCard.close();
                stationCard = null;
            }
            if (stationPage != null) {
                ScreenTouch.forget(stationPage);
                stationPage.release();
                stationPage = null;
            }
            // Textures exist only once a step has been applied.
            if (texture != null) {
                Minecraft.getInstance().getTextureManager().release(textureId);
                layer.free();
                background.free();
                scenePixels.free();
                bloom.free();
                params.free();
                data.free();
                sceneParams.free();
                if (sceneColour != null) {
                    sceneColour.free();
                }
                sceneColour = null;
                texture = null;
            }
            composed = false;
            overlaid = false;
            // Frees steps queued before release; a step queued afterwards is freed by step's own
            // drain.
            drain();
        }
    }
}
