/*
 * Client-side view model for one Receiver's page. When opened it asks the Receiver for a synced
 * view, and it repeats the request on tick until the first report arrives. Each
 * ReceiverViewS2CPacket is merged into told and copied into plain fields, which the inner
 * ReceiverPart and PlayerPart getters turn into display values such as the current track, elapsed
 * time, queue rows and audio choices. UiAction methods turn input into SpeakerControl and QueueOp
 * packets sent through the single send consumer, and nearly every edit first passes mayEdit.
 * Notices settle queued-request marks, show toasts with an optional Undo and refresh the attached
 * view. On close it drops its subscription unless another page still shows the same Receiver.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.addon.Addons;
import com.callaza.soundstage.api.ReceiverShare;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.client.armaweave.browse.Browser;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.LockRule;
import com.callaza.soundstage.core.PlayState;
import com.callaza.soundstage.core.ShownPosition;
import com.callaza.soundstage.core.TrackTime;
import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.core.view.ReceiverView;
import com.callaza.soundstage.network.QueueOpC2SPacket;
import com.callaza.soundstage.network.ReceiverNoticeS2CPacket;
import com.callaza.soundstage.network.ReceiverViewS2CPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;
import com.callaza.soundstage.util.PlayerMessage;

import dev.calbevel.armalib.ui.surface.Synced;
import dev.calbevel.armaweave.bind.Live;
import dev.calbevel.armaweave.bind.UiWritable;
import dev.calbevel.armaweave.data.Data;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;
import java.util.regex.Pattern;

import lombok.Getter;

/**
 * The view model of a Soundstage Receiver page.
 *
 * <p>The same page is shown in the game screen and in a popped-out window; the
 * caller says which with {@code popped} and may take over closing it with a
 * closer. While the page is open it holds a synced view of the Receiver.
 */
public class ReceiverModel {

    /**
     * How long the first Clear press stays armed: 3 seconds in nanoseconds, measured with
     * System.nanoTime in isClearArmed.
     */
    private static final long CLEAR_ARMED_NANOS = 3_000_000_000L;
    /** Translation key shown instead of a length when a track reports no duration. */
    private static final String LIVE = "gui.soundstage.page.chip.live";
    /** A bare host, optionally with a path, typed without a scheme. */
    private static final Pattern BARE_LINK = Pattern.compile(
            "(?i)(www\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}(/\\S*)?");
    /** Text that already carries a search or media prefix. */
    private static final Pattern PREFIXED = Pattern.compile("(?s)(ytsearch|ytmsearch|scsearch|media):.+");
    /** The search providers offered on the add row. */
    private static final List<Provider> PROVIDERS = List.of(
            new Provider("ytsearch:", "gui.soundstage.page.provider.youtube"),
            new Provider("ytmsearch:", "gui.soundstage.page.provider.youtube_music"),
            new Provider("scsearch:", "gui.soundstage.page.provider.soundcloud")
    );

    /**
     * Every outgoing packet converts this with PageGame.block. Reports and notices are dropped
     * unless their position maps back to it through PageGame.page.
     */
    private final PagePos pos;
    /**
     * The dimension when the page was built. Both isInactive and update compare the current
     * dimension against it, so after a dimension change the page goes inactive and ignores
     * reports.
     */
    private final Object dimension;
    /**
     * Hides the Displays and Speakers tabs, selects the title key, and is passed back whenever a
     * page opened from here reopens this one.
     */
    private final boolean partyBox;

    /** Where the page's packets go: the world by default, or what the caller hands in. */
    private final Consumer<Object> send;

    /**
     * Both painters are bound into the view in attached. The tiles are released in closed.
     */
    private final PageSpectrum spectrum;
    private final VisualizerTiles tiles;

    /**
     * The part classes are inner classes that read this model's fields directly, so their getters
     * always reflect the latest report without any copying.
     */
    @Getter
    private final ReceiverPart receiver = new ReceiverPart();

    @Getter
    private final PlayerPart player = new PlayerPart();

    @Getter
    private final DisplaysPart displays;

    @Getter
    private final SpeakersPart speakers;

    @Getter
    private final ViewerChoices you;

    @Getter
    private final StatsModel stats;

    /** The open tab: {@code now}, {@code receiver}, {@code displays}, {@code speakers}, {@code library} or {@code stats}. */
    @Getter
    private String tab = "now";

    /** The Library browser, {@code null} until the library session has loaded one. */
    @Getter
    private Browser library;

    /** True when this page is drawn in the popped-out window. */
    @Getter
    private final boolean popped;

    /** The results of searches run from the add row. */
    @Getter
    private final SearchResults results;

    /** The open browse page, or {@code null} until the Library tab is first opened. */
    private BrowsePage librarySession;
    /** Marks of queued requests, settled by the Receiver's notices. */
    private final QueuedMarks marks;

    /** The mounted view, set on attach. */
    private Shown view;
    /** Binds the Library browser into a view once it has loaded. */
    private Consumer<Shown> libraryBind;
    /** How the page shuts itself — the world's by default, the host's when one owns it. */
    private Runnable closer;
    /** Where pages opened from this one go. */
    private PageHost host = PageHost.GAME;

    /**
     * Delay after which tick repeats the view request while no report has arrived: 2.5 seconds in
     * nanoseconds, counted from askedAt.
     */
    private static final long ASK_AGAIN_NANOS = 2_500_000_000L;

    /** What the Receiver last said, merged section by section. */
    private ReceiverView told = ReceiverView.EMPTY;
    /** The Receiver reported itself unreachable. */
    private boolean away;
    /** It has answered at least once; until then nothing may be edited. */
    private boolean answered;
    /**
     * The System.nanoTime of the last view request, set in opened and compared in tick.
     */
    private long askedAt;

    /** The dimension id sent with view requests. */
    private final String dimensionId;

    /** Translation key of the page title. */
    private final String titleKey;
    /**
     * Copied from the track section in track(). An empty title means nothing is loaded.
     */
    private String title = "";
    private String artist = "";
    private String thumbnail = "";
    private boolean playing;
    /**
     * Stays at 50 until the first report that carries the controls section.
     */
    private int volume = 50;
    private List<ReceiverView.QueueRow> queue = List.of();
    /**
     * getLoop reads 1 as the track, 2 as the queue and anything else as off.
     */
    private int loopMode;
    private boolean shuffle;
    /**
     * Lock, levelling and the picture toggle change these flags locally before sending a toggle.
     * The next controls report overwrites them with the Receiver's values.
     */
    private boolean locked;
    private boolean pictureEnabled = true;
    private boolean levelling;
    private boolean browseAvailable;

    /**
     * In milliseconds: getCurrent divides it by 1000 for seconds. A value of zero or less marks
     * the track as live.
     */
    private long duration;
    /**
     * Playback position in milliseconds as of syncedAt, the local wall-clock time of the report.
     * positionMillis extrapolates forward from the two.
     */
    private long position;
    private long syncedAt;
    /**
     * The current track's audio choices from the last report. It may be null, and audioRows then
     * offers only the default row.
     */
    private AudioChoice.Offer offer;
    /**
     * Seconds under the seek bar while it is being dragged, otherwise null. While set, it
     * overrides both the shown position and the elapsed text.
     */
    private Double seekPreview;

    /** The player's state; the shown position advances only while playing. */
    private PlayState state = PlayState.PAUSED;
    /**
     * Holds the shown position at a seek target. It is set in seek and cleared in track once the
     * Receiver's seek count moves past seeksAsked.
     */
    private final ShownPosition held = new ShownPosition();
    /** The seek count last reported by the Receiver. */
    private int seeksSeen = -1;
    /** The count that was current when the last seek was asked — the held position clears once it changes. */
    private int seeksAsked = -1;
    /** The volume slider, sent to the Receiver when committed. */
    private final Synced<Integer> volumeSynced;

    /** The world the page reads from and sends through. */
    private final PageWorld game;
    /**
     * Keeps recent searches per provider prefix, along with the last provider chosen.
     */
    private final RecentSearches recent;

    /** The offer and language the cached audio rows were built for. */
    private AudioChoice.Offer rowsFor;
    /**
     * The language the cached rows were built in. It is compared by reference, together with
     * rowsFor, to decide whether rows can be reused.
     */
    private Object rowsIn;
    private List<PageWorld.Choice> rows = List.of();

    /**
     * The public constructors build an in-game page that is not popped out and uses the game's
     * recent-search store.
     */
    public ReceiverModel(PageWorld game, PagePos pos, boolean partyBox) {
        this(game, pos, partyBox, false, game::send, RecentSearches.GAME);
    }

    /** Sends through the given consumer instead of the world. */
    public ReceiverModel(PageWorld game, PagePos pos, boolean partyBox, Consumer<Object> send) {
        this(game, pos, partyBox, false, send, RecentSearches.GAME);
    }

    /**
     * Fields are set in dependency order. game, recent and the position come first, because the
     * parts built below capture suppliers and lambdas that read them. marks is assigned inside the
     * SearchResults arguments, so it exists before SearchResults and BrowsePage receive it.
     */
    ReceiverModel(PageWorld game, PagePos pos, boolean partyBox, boolean popped, Consumer<Object> send,
            RecentSearches recent) {
        this.game = game;
        this.recent = recent;
        // Restores the last chosen provider, passing the current ytsearch: default. provider(...)
        // accepts only a prefix listed in PROVIDERS, so an unknown stored value leaves the default
        // in place.
        this.player.provider(recent.lastSource(player.provider));
        this.dimension = game.dimension();
        this.dimensionId = game.dimensionId();
        this.pos = pos;
        this.partyBox = partyBox;
        this.titleKey = game.receiverTitleKey(pos, partyBox);
        this.popped = popped;
        this.send = send;
        this.spectrum = new PageSpectrum(game, pos);
        this.tiles = new VisualizerTiles(game, () -> pos);

        // The slider reads the volume field and wraps a committed value in a SET_VOLUME packet for
        // this block, sent through send. mayEdit is given as its condition.
        this.volumeSynced = Synced.of(() -> volume,
                v -> new SpeakerControlC2SPacket(PageGame.block(pos),
                        SpeakerControlC2SPacket.Action.SET_VOLUME, "", v),
                send)
                .when(this::mayEdit);
        this.speakers = new SpeakersPart(game, pos, () -> told, send, this::mayEdit);
        // The picture toggle flips pictureEnabled locally, then sends TOGGLE_PICTURE. The
        // Receiver's next controls report replaces the local flag.
        this.displays = new DisplaysPart(game, () -> told, send, this::mayEdit,
                () -> pictureEnabled,
                () -> {
                    this.pictureEnabled = !this.pictureEnabled;
                    control(SpeakerControlC2SPacket.Action.TOGGLE_PICTURE, "");
                });
        this.you = new ViewerChoices(game, () -> pos, () -> pos, send,
                // Reopens this page once the caption style page is done.
                () -> ArmaWeaveScreens.openCaptionStyle(
                        host, null, () -> ArmaWeaveScreens.openReceiver(pos, partyBox)));
        // StatsModel receives suppliers rather than values, so it reads loaded state and track
        // labels at the moment it asks.
        this.stats = new StatsModel(game, pos, this::loaded,
                () -> this.player.getAudioTrackLabel(),
                () -> this.you.getSubtitleTrackLabel());
        this.results = new SearchResults(game, pos, send,
                this::mayEdit,
                this::librarySession,
                () -> this.host,
                marks = new QueuedMarks());
    }

    public PagePos pos() {
        return pos;
    }

    public boolean partyBox() {
        return partyBox;
    }

    // ==================================================================
    // Lifecycle
    // ==================================================================

    /** Asks the Receiver for its view. */
    public void opened() {
        // Taken before sending so that tick measures the 2.5 second wait from this request.
        askedAt = System.nanoTime();
        // View requests carry the dimension id as their text and 1 as their number, whereas
        // control packets carry 0.
        view(SpeakerControlC2SPacket.Action.REQUEST_SYNC);
    }

    /**
     * Asks again while the Receiver has not answered, rather than leave the page
     * blank until someone touches a button.
     */
    public void tick(long nanos) {
        // Example: a request at askedAt = 0 and a tick at nanos = 3,000,000,000 exceeds
        // 2,500,000,000, so opened resends and resets askedAt. Requests therefore repeat at most
        // every 2.5 seconds until update sets answered. nanos must come from System.nanoTime to
        // match askedAt.
        if (!answered && nanos - askedAt > ASK_AGAIN_NANOS) {
            opened();
        }
    }

    private void view(SpeakerControlC2SPacket.Action action) {
        send.accept(new SpeakerControlC2SPacket(PageGame.block(pos), action, dimensionId, 1));
    }

    public void closed() {
        // Library state is dropped together with the session, so a later Library visit loads a
        // fresh BrowsePage.
        stats.close();
        tiles.release();
        if (librarySession != null) {
            librarySession.release();
        }
        librarySession = null;
        library = null;

        // The view stays subscribed while another page still shows this Receiver:
        // the game screen for a popped page, a popout for the game screen's.
        if (popped ? ArmaWeaveScreens.showsReceiver(pos) : Popouts.isOpenFor(pos)) {
            return;
        }
        // Reached only when no other page shows this Receiver, so only the last page to close ends
        // the subscription.
        view(SpeakerControlC2SPacket.Action.CLOSE_SYNC);
    }

    /** Pages opened from here go where this page is showing. */
    public void host(PageHost host) {
        // The speakers part receives the same host, so pages it opens appear alongside this one.
        this.host = host;
        speakers.host(host);
    }

    /** Applies a report for this Receiver; sections it does not carry keep what they held. */
    public void update(ReceiverViewS2CPacket packet) {
        // Ignores reports for another Receiver and any that arrive after the player has left the
        // page's dimension.
        if (!pos.equals(PageGame.page(packet.pos()))
                || !Objects.equals(dimension, game.dimension())) {
            return;
        }

        // Set even for an unreachable report. That stops tick from re-asking and lets isLockedOut
        // and isCanLock evaluate.
        this.answered = true;

        // An unreachable Receiver leaves everything else as it was.
        this.away = !packet.reachable();
        // While away, isInactive is true, so mayEdit refuses every edit. told and the copied
        // fields keep their last values.
        if (away) {
            return;
        }

        // Sections missing from the packet keep their previous values in told; only the sections
        // present are replaced.
        this.told = told.with(packet.sections(), packet.view());

        // Only the sections present in this packet are copied out of the merged view. The track is
        // handled last, and it also ends any seek preview.
        if (packet.has(1)) {
            ReceiverView.Controls controls = told.controls();
            this.volume = controls.volume();
            this.loopMode = controls.loopMode();
            this.shuffle = controls.shuffle();
            this.locked = controls.locked();
            this.pictureEnabled = controls.picture();
            this.levelling = controls.levelling();
            this.browseAvailable = controls.browse();
        }
        if (packet.has(4)) {
            // Replaced by reference. PlayerPart.getQueue compares references to decide when to
            // rebuild its rows.
            this.queue = told.queue();
        }
        if (packet.has(2)) {
            track(told.track());
        }
    }

    private void track(ReceiverView.Track track) {
        this.title = track.title();
        this.artist = track.artist();
        this.thumbnail = track.thumbnail();
        // playing is true for every state except PAUSED, while positionMillis advances only for
        // PLAYING.
        this.playing = track.state() != PlayState.PAUSED;
        this.duration = track.duration();
        this.position = track.position();
        this.syncedAt = System.currentTimeMillis();
        this.state = track.state();
        this.seeksSeen = track.seeks();
        // Example: a seek is asked while seeksSeen is 4, so seeksAsked is 4. A later report still
        // carrying 4 keeps the hold, and one carrying 5 clears it.
        if (held.waiting() && seeksSeen != seeksAsked) {
            held.clear();
        }
        this.offer = track.audio();
        // A report ends whatever the seek bar was previewing.
        this.seekPreview = null;
    }

    // ==================================================================
    // Tabs
    // ==================================================================

    @dev.calbevel.armaweave.bind.UiAction
    public void tab(String next) {
        // Kept so that leaving the stats tab closes the stats model, even when choose refuses the
        // new tab.
        String was = this.tab;

        choose(next);

        // open runs whenever the tab ends on stats, including a repeat selection of stats.
        if (tab.equals("stats")) {
            stats.open();
        } else if (was.equals("stats")) {
            stats.close();
        }
    }

    // Stats is for operators, Displays and Speakers are not offered on a Party
    // Box, and the Library only when the Receiver can browse.
    private void choose(String next) {
        // A refused or unknown choice leaves tab unchanged, so the stats checks in tab see the
        // same value as before.
        switch (next) {
            case "now", "receiver" -> this.tab = next;
            case "stats" -> this.tab = game.operator() ? next : tab;
            case "displays", "speakers" -> this.tab = partyBox ? tab : next;
            case "library" -> {
                if (!browseAvailable) {
                    return;
                }
                this.tab = next;
                // Selecting Library starts the browse session on first use; later selections reuse
                // it.
                librarySession();
            }
            default -> {
            }
        }
    }

    // ==================================================================
    // Navigation
    // ==================================================================

    /** How the page shuts itself — the world's by default, the host's when one owns it. */
    public void closer(Runnable closer) {
        this.closer = closer;
    }

    @dev.calbevel.armaweave.bind.UiAction
    public void close() {
        // Without a closer, the world's closeScreen shuts the page.
        if (closer != null) {
            closer.run();
        } else {
            game.closeScreen();
        }
    }

    /** True when the Receiver is unreachable or the player is no longer in its dimension. */
    public boolean isInactive() {
        // A null current dimension counts as inactive, the same as a changed one.
        Object now = game.dimension();
        return away || now == null || !now.equals(dimension);
    }

    /** Opens this page in a popped-out window and closes the screen. */
    @dev.calbevel.armaweave.bind.UiAction
    public void popOut() {
        // A popped page cannot pop out again. The screen closes only when Popouts.popOut reports
        // success.
        if (!popped && Popouts.popOut(this)) {
            game.closeScreen();
        }
    }

    // ==================================================================
    // Notices
    // ==================================================================

    /**
     * The Receiver's voice. A notice that can be taken back gets an Undo on it —
     * but only if this page may still edit, so a locked-out viewer sees the
     * message and no action they cannot have.
     */
    public void notice(ReceiverNoticeS2CPacket packet) {
        // Notices are matched on position only, with no dimension check as in update.
        if (!pos.equals(PageGame.page(packet.receiverPos()))) {
            return;
        }

        String text = PlayerMessage.decoded(packet.text()).getString();
        // Severity maps to the toast kind: REFUSED gives refused, INFO gives info, WARNING gives
        // warn.
        String kind = switch (packet.severity()) {
            case REFUSED -> "refused";
            case INFO -> "info";
            case WARNING -> "warn";
        };

        // Settles the mark of the request this notice answers.
        if (packet.answers() != 0) {
            // A zero answers value ties the notice to no request, so no mark is settled.
            marks.answered(packet.answers(), packet.severity());
        }

        // Search results are told of every notice for this Receiver, whether or not it answers a
        // request.
        results.answered();

        // A token of zero means the notice cannot be undone. The Undo is offered only while
        // mayEdit holds, and undo checks mayEdit again when pressed.
        long undo = packet.undo();
        if (undo != 0 && mayEdit()) {
            host.toasts().offer(text, kind, game.text("gui.soundstage.page.toast.undo"), () -> undo(undo));
        } else {
            host.toasts().show(text, kind);
        }

        // Redrawn now so the marks show the settled state.
        if (view != null) {
            // Redrawn only once a view is attached; before attach the marks change silently.
            view.refresh();
        }
    }

    /** Switches to Now and focuses the add input. */
    void focusAddBar() {
        // Goes through tab rather than setting the field, so leaving stats still closes the stats
        // model.
        if (!"now".equals(tab)) {
            tab("now");
        }
        if (view != null) {
            view.focus("add-input");
        }
    }

    // Sends back the token the notice carried.
    private void undo(long token) {
        // Checked again at press time, because the lock or reachability may have changed since the
        // toast appeared.
        if (mayEdit()) {
            send.accept(new QueueOpC2SPacket(PageGame.block(pos), QueueOpC2SPacket.Action.UNDO, token, 0));
        }
    }

    // ==================================================================
    // Search
    // ==================================================================

    /** Opens the Library session on first use and returns it after. */
    private BrowsePage librarySession() {
        if (librarySession != null) {
            return librarySession;
        }

        // The callback stores the browser and its binder. If no view is attached yet, attached
        // binds it later; otherwise it binds now and redraws.
        librarySession = BrowsePage.load(game, pos, marks, (browser, bind) -> {
            this.library = browser;
            this.libraryBind = bind;
            if (view == null) {
                return;
            }
            bind.accept(view);
            // Bound into a view that is already shown, so it is redrawn here.
            view.refresh();
        });

        // The Library shows the entries of the current search results.
        librarySession.showing(results::entries);

        return librarySession;
    }

    // ==================================================================
    // Mounting
    // ==================================================================

    /** Binds the speaker map, the painters and, once loaded, the Library browser into the view. */
    public void attached(Shown view) {
        // Kept for refresh, focus and menus. It remains null until the first attach.
        this.view = view;

        view.map("node-map", speakers.getMap());

        view.paint("spectrum", spectrum);
        view.paint("visualizer", tiles);

        // A Library that finished loading before the view existed is bound here; one that loads
        // later is bound by the load callback.
        if (libraryBind != null) {
            libraryBind.accept(view);
        }
    }

    // ==================================================================
    // Derived state
    // ==================================================================

    /** What the folder answer said was wrong, if anything — read by the Library tab. */
    public String getFolderProblem() {
        // Stays empty until the Library tab has opened a session.
        return librarySession == null ? "" : librarySession.folderProblem();
    }

    /** The one step that would change the answer, if there is one. */
    public String getFolderHint() {
        return librarySession == null ? "" : librarySession.folderHint();
    }

    /** Whether this viewer may change this page's state. */
    public boolean mayEdit() {
        // Nothing may be edited before the Receiver answers or while the page is inactive.
        if (!answered || isInactive()) {
            return false;
        }

        // The lock decision combines the locked flag, the owner named in the controls section,
        // this viewer and operator status.
        return LockRule.mayControl(locked, told.controls().owner(), game.self(), game.operator());
    }

    /**
     * No mayEdit check here; callers such as PlayerPart.control, levelling and lock make it first.
     */
    private void control(SpeakerControlC2SPacket.Action action, String value) {
        send.accept(new SpeakerControlC2SPacket(PageGame.block(pos), action, value, 0));
    }

    private void queueOp(QueueOpC2SPacket.Action action, int index, int target) {
        // The index is checked against the queue as last reported, and the packet carries that
        // row's id rather than the index. target is passed unchanged.
        if (!mayEdit() || index < 0 || index >= queue.size()) {
            return;
        }
        send.accept(new QueueOpC2SPacket(PageGame.block(pos), action, queue.get(index).id(), target));
    }

    private static int excursionPercent() {
        // The gain is shown as a whole percentage clamped to 25..400. For example, 1.5 gives 150,
        // 0.1 gives 10 and is raised to 25, and 5 gives 500 and is lowered to 400.
        return Math.max(25, Math.min(400, Math.round(SoundstageAppearance.driverExcursionGain() * 100f)));
    }

    // ==================================================================
    // Derived state from the card
    // ==================================================================

    /** Whether a track is loaded at all. */
    private boolean loaded() {
        // Any title other than a blank one counts as loaded, regardless of state or duration.
        return !title.isBlank();
    }

    /** A loaded track that reports no duration is live. */
    private boolean live() {
        // A duration of zero or less on a loaded track marks it as live.
        return loaded() && duration <= 0;
    }

    private long positionMillis() {
        // Example: position 60000, state PLAYING and a report 1500 ms ago give 61500, capped at
        // the duration when it is known. held.shown then decides the final value, which may be a
        // pending seek target.
        long at = position + (state == PlayState.PLAYING ? System.currentTimeMillis() - syncedAt : 0);
        return held.shown(duration > 0 ? Math.min(at, duration) : at);
    }

    /** The audio track choices, cached until the offer or the language changes. */
    private List<PageWorld.Choice> audioRows() {
        Object language = game.language();
        // The cache is reused while the offer and language are the same objects. Rows are never
        // empty after a build because the default row is always added, so emptiness means not yet
        // built.
        if (rowsFor == offer && rowsIn == language && !rows.isEmpty()) {
            return rows;
        }

        List<PageWorld.Choice> out = new ArrayList<>();
        // The default row gets a named label only when the offer is shown and carries a default
        // label; otherwise it uses the plain text.
        String named = (offer != null && offer.shown() && offer.defaultLabel() != null)
                ? game.decoded(offer.defaultLabel()) : null;
        out.add(new PageWorld.Choice("default", named == null
                ? game.text("gui.soundstage.player.audio_track.default")
                : game.text("gui.soundstage.player.audio_track.default_named", named)));

        if (offer != null && offer.shown()) {
            for (AudioChoice.Option option : offer.options()) {
                PageWorld.Choice.add(out, option.key(), game.decoded(option.label()));
            }
            // A missing language adds a row under the selected key, so the current choice still
            // appears in the list.
            if (offer.missingLanguage() != null) {
                PageWorld.Choice.add(out, offer.selected(), game.text("gui.soundstage.player.audio_track.missing",
                        game.decoded(offer.missingLanguage())));
            }
        }
        this.rowsFor = offer;
        this.rowsIn = language;
        // The cache is stored frozen and returned.
        return this.rows = StableList.frozen(out);
    }

    @Override
    public String toString() {
        return "ReceiverModel" + pos;
    }

    public final class ReceiverPart {
        /**
         * A client-side slider that never reaches the Receiver. It reads the clamped percentage
         * and, on commit, stores v / 100 as the gain, so 150 becomes 1.5.
         */
        private final Synced<Integer> excursion = Synced.of(
                ReceiverModel::excursionPercent,
                v -> v,
                v -> SoundstageAppearance.setDriverExcursionGain(v / 100f));

        public String getName() {
            return game.text(titleKey);
        }

        public boolean isPartyBox() {
            return partyBox;
        }

        public boolean isLocked() {
            return locked;
        }

        /** Whether this viewer may change anything on this page. */
        public boolean isEditable() {
            return mayEdit();
        }

        // The Receiver answered and is active, but this viewer may not edit it.
        public boolean isLockedOut() {
            // Separates a viewer refused by the lock from a page that has not yet answered or is
            // inactive, which are also not editable.
            return answered && !isInactive() && !mayEdit();
        }

        public boolean isOperator() {
            return game.operator();
        }

        public boolean isLevelling() {
            return levelling;
        }

        // Whether this viewer may toggle the lock.
        public boolean isCanLock() {
            // Requires an answer and an active page, then defers to the controls section's own
            // rule for this viewer.
            return answered && !isInactive()
                    && told.controls().mayToggleLock(game.self(), game.operator());
        }

        // A client-side setting.
        public boolean isSmoothMotion() {
            return SoundstageAppearance.smoothUnshownMotion();
        }

        // The driver excursion gain as a percentage.
        public Synced<Integer> getExcursion() {
            return excursion;
        }

        // A client-side setting.
        public boolean isStationPage() {
            return SoundstageAppearance.stationPage();
        }

        public String getLockHint() {
            // A viewer who cannot lock sees the other hint. Otherwise the hint depends on whether
            // this viewer owns the lock or is acting as an operator.
            return game.text(!isCanLock()
                    ? "gui.soundstage.receiver.lock_hint_other"
                    : told.controls().owns(game.self())
                    ? "gui.soundstage.receiver.lock_hint_owner"
                    : "gui.soundstage.receiver.lock_hint_operator");
        }

        /** Whether an addon offering a share sheet is installed. */
        public boolean isShareAvailable() {
            return Addons.receiverShare() != null;
        }

        public String getShareTitle() {
            ReceiverShare share = Addons.receiverShare();
            // Empty when no share addon is installed.
            return share == null ? "" : game.text(Addons.shareTitle(share));
        }

        /** The name of the decoder for this Receiver. */
        public String getDecoder() {
            return game.decoderName(pos);
        }

        /** Whether this Receiver still needs setting up. */
        public boolean isSetupNeeded() {
            return game.needsSetup(pos);
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void levelling(boolean on) {
            // Does nothing when the value is unchanged or editing is refused. Otherwise it flips
            // the local flag and sends a toggle.
            if (on == levelling || !mayEdit()) {
                return;
            }
            ReceiverModel.this.levelling = on;
            control(SpeakerControlC2SPacket.Action.TOGGLE_LEVELLING, "");
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void smoothMotion(boolean on) {
            if (on != isSmoothMotion()) {
                SoundstageAppearance.setSmoothUnshownMotion(on);
            }
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void commitExcursion() {
            excursion.commit();
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void stationPage(boolean on) {
            if (on != isStationPage()) {
                SoundstageAppearance.setStationPage(on);
            }
        }

        // Only the toggle is sent.
        @dev.calbevel.armaweave.bind.UiAction
        public void lock(boolean on) {
            // Because only a toggle is sent, the local flag decides whether a press changes
            // anything. A press matching the current state would otherwise invert the Receiver's
            // lock.
            if (on == isLocked() || !isCanLock()) {
                return;
            }

            ReceiverModel.this.locked = on;
            control(SpeakerControlC2SPacket.Action.TOGGLE_LOCK, "");
        }

        /** Opens the share addon for this Receiver's position. */
        @dev.calbevel.armaweave.bind.UiAction
        public void openShare() {
            ReceiverShare share = Addons.receiverShare();
            if (share != null) {
                // The share addon receives the raw block coordinates and this Receiver's page.
                Addons.openShare(share, pos.x(), pos.y(), pos.z(), ArmaWeaveScreens.receiverPage(pos));
            }
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void openSpeaker() {
            // Returns null when no party box is found at this position, and then nothing opens.
            PartyBoxBlockEntity box = game.partyBox(pos);
            if (box != null) {
                ArmaWeaveScreens.openSpeaker(host, box);
            }
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void openDecoders() {
            // Finishing the decoders page reopens this Receiver's page.
            ArmaWeaveScreens.openDecoders(host, pos,
                    () -> ArmaWeaveScreens.openReceiver(pos, partyBox), false);
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void openCaptionStyle() {
            you.captionStyle();
        }

        // Operators only.
        @dev.calbevel.armaweave.bind.UiAction
        public void openServerSettings() {
            // Checked here as well, so a non-operator cannot open the page through this action.
            if (!isOperator()) {
                return;
            }
            ServerSettingsPage.open(game, host, pos, () -> ArmaWeaveScreens.openReceiver(pos, partyBox));
        }
    }

    public final class PlayerPart {
        @Getter
        private String provider = "ytsearch:";
        @Getter
        private String draft = "";

        /**
         * The System.nanoTime of the arming press, or 0 when clear is not armed.
         */
        private long clearArmedAt;

        public Track getCurrent() {
            if (!loaded()) {
                // With nothing loaded, an empty track with no art and zero seconds is shown.
                return new Track("", "", null, 0, false, "");
            }
            // Seconds are whole seconds from the millisecond duration, with negatives raised to 0.
            // The length reads as the LIVE text for a live track.
            return new Track(title, PageGame.artist(artist),
                    game.artwork(thumbnail),
                    (int) Math.max(0, duration / 1000),
                    live(),
                    live() ? game.text(LIVE) : TrackTime.format(duration, duration));
        }

        public boolean isLoaded() {
            return loaded();
        }

        public boolean isPlaying() {
            return playing;
        }

        public boolean isShuffle() {
            return shuffle;
        }

        // Loop mode 1 is the track, 2 the queue, anything else off.
        public String getLoop() {
            return loopMode == 1 ? "track" : loopMode == 2 ? "queue" : "off";
        }

        // Read live, so an un-dragged bar follows the clock between reports.
        public Live<Double> getPosition() {
            // In seconds: a drag preview wins, and otherwise the extrapolated position is divided
            // by 1000.
            return () -> seekPreview != null ? seekPreview : ReceiverModel.this.positionMillis() / 1000.0;
        }

        public Live<String> getElapsed() {
            return () -> {
                // The preview is converted back to milliseconds so both branches format the same
                // unit. Live tracks show elapsed time with no total.
                long at = seekPreview != null ? (long) (seekPreview * 1000) : ReceiverModel.this.positionMillis();
                return !loaded() ? ""
                        : live() ? TrackTime.format(at)
                        : TrackTime.format(at, duration);
            };
        }

        public Synced<Integer> getVolume() {
            return volumeSynced;
        }

        public List<PageWorld.Choice> getAudioTracks() {
            return audioRows();
        }

        public String getAudioTrack() {
            String selected = offer == null ? "default" : offer.selected();
            // Returns the empty string when the selected key is not among the offered rows.
            return PageText.offers(audioRows(), selected) ? selected : "";
        }

        public String getAudioTrackLabel() {
            return PageText.labelOf(audioRows(), offer == null ? "default" : offer.selected());
        }

        /** The queue the shown tracks were built from, so they are rebuilt only when it changes. */
        private List<ReceiverView.QueueRow> queueFor;
        private List<Track> queueShown = List.of();

        public List<Track> getQueue() {
            // Rebuilt only when update has replaced the queue list; otherwise the same frozen copy
            // is returned.
            if (queueFor != queue) {
                queueFor = queue;
                queueShown = List.copyOf(queueTracks());
            }
            return queueShown;
        }

        private List<Track> queueTracks() {
            List<Track> out = new ArrayList<>();
            for (ReceiverView.QueueRow q : queue) {
                String artist = PageGame.artist(q.artist());
                long durationMs = q.durationMillis();
                // Queue rows carry no artwork. A row with no positive duration is shown as live.
                out.add(new Track(q.title(), artist, null,
                        (int) Math.max(0, durationMs / 1000), durationMs <= 0,
                        durationMs <= 0 ? game.text(LIVE) : TrackTime.format(durationMs, durationMs)));
            }
            return out;
        }

        public List<Provider> getProviders() {
            return PROVIDERS;
        }

        /** Describes what the typed text will be sent as. */
        public String getResolved() {
            // Example: the draft lofi beats under ytsearch: is sent as ytsearch:lofi beats and
            // described as a search on that provider's label for lofi beats. Blank drafts describe
            // nothing.
            String text = draft.trim();
            if (text.isEmpty()) {
                return "";
            }
            String sent = sent(text);
            for (Provider entry : PROVIDERS) {
                if (sent.startsWith(entry.prefix())) {
                    return game.text("gui.soundstage.page.now.resolved_search",
                            game.text(entry.label()), sent.substring(entry.prefix().length()));
                }
            }
            if (sent.startsWith("media:")) {
                // 6 is the length of the media: prefix, so the rest of the text is shown.
                return game.text("gui.soundstage.page.now.resolved_media", sent.substring(6));
            }
            if (!sent.contains("://")) {
                return game.text("gui.soundstage.page.now.resolved_typed", sent);
            }

            String host;
            try {
                // URI.create throws IllegalArgumentException on malformed text. A null host makes
                // the description fall back to the whole sent text.
                host = URI.create(sent).getHost();
            } catch (IllegalArgumentException ignored) {
                host = null;
            }
            // A link that is itself a listing is described as a playlist.
            return game.text(sent.equals(SearchResults.listed(sent))
                            ? "gui.soundstage.page.now.resolved_playlist"
                            : "gui.soundstage.page.now.resolved_link",
                    host == null ? sent : host);
        }

        /** Translation key of the add button's label for the typed text. */
        public String getAddLabel() {
            String text = draft.trim();
            if (text.isEmpty()) {
                return "gui.soundstage.player.add";
            }
            String sent = sent(text);
            // Plain add when SearchResults.listed gives null. Show tracks when it returns the text
            // unchanged, and search when it returns something else.
            String listed = SearchResults.listed(sent);
            if (listed == null) {
                return "gui.soundstage.player.add";
            }
            return listed.equals(sent)
                    ? "gui.soundstage.page.now.show_tracks"
                    : "gui.soundstage.page.now.search";
        }

        // Null when no provider prefix matches.
        private Provider providerOf(String sent) {
            for (Provider entry : PROVIDERS) {
                if (sent.startsWith(entry.prefix())) {
                    return entry;
                }
            }
            return null;
        }

        public boolean isClearArmed() {
            // Armed only for 3 seconds after the arming press; a zero stamp is never armed.
            return clearArmedAt != 0 && System.nanoTime() - clearArmedAt < CLEAR_ARMED_NANOS;
        }

        /** Whether the Receiver offers the Library. */
        public boolean isBrowseAvailable() {
            return browseAvailable;
        }

        private void control(SpeakerControlC2SPacket.Action action) {
            // The edit check that every transport button shares; a refused press sends nothing.
            if (mayEdit()) {
                ReceiverModel.this.control(action, "");
            }
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void toggle() {
            control(SpeakerControlC2SPacket.Action.PLAY_PAUSE);
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void next() {
            control(SpeakerControlC2SPacket.Action.SKIP);
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void stop() {
            control(SpeakerControlC2SPacket.Action.STOP);
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void shuffle() {
            control(SpeakerControlC2SPacket.Action.TOGGLE_SHUFFLE);
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void loop() {
            control(SpeakerControlC2SPacket.Action.TOGGLE_LOOP);
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void seekPreview(double seconds) {
            // Only moves the shown position; nothing is sent until seek.
            seekPreview = seconds;
        }

        /** Seeks back to the start of the track. */
        @dev.calbevel.armaweave.bind.UiAction
        public void restart() {
            if (loaded()) {
                // Uses seek, so the same edit and live checks apply.
                seek(0);
            }
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void seek(double seconds) {
            // The preview is cleared first, so a refused seek still lets the bar return to the
            // reported position.
            seekPreview = null;
            if (!mayEdit() || live()) {
                return;
            }

            // Negative seconds become 0, and sub-millisecond fractions are cut off.
            long millis = Math.max(0, (long) (seconds * 1000));
            send.accept(new SpeakerControlC2SPacket(PageGame.block(pos),
                    SpeakerControlC2SPacket.Action.SEEK, "", 0, millis));

            // Holds the shown position at the target until the Receiver reports the seek.
            held.seek(millis);
            // Records the seek count current at the time of asking, so track releases the hold
            // once a report shows a different count.
            seeksAsked = seeksSeen;
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void commitVolume() {
            volumeSynced.commit();
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void audio(String key) {
            // Only keys present in the current audio rows can be chosen.
            if (PageText.offers(audioRows(), key) && mayEdit()) {
                ReceiverModel.this.control(SpeakerControlC2SPacket.Action.CHOOSE_AUDIO, key);
            }
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void provider(String prefix) {
            // Unknown prefixes are ignored, so provider and the stored recent source only ever
            // hold an entry of PROVIDERS.
            for (Provider entry : PROVIDERS) {
                if (entry.prefix().equals(prefix)) {
                    this.provider = prefix;
                    recent.source(prefix);
                }
            }
        }

        /** Recent searches for the chosen provider, offered while the draft is blank. */
        public List<String> getRecent() {
            return draft.isBlank() ? recent.of(provider) : List.of();
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void searchRecent(String words) {
            // Only words already stored for the chosen provider are run. They replace the draft
            // and go through add.
            if (!recent.of(provider).contains(words)) {
                return;
            }
            draft = words;
            add();
        }

        /** Relative seek off the live clock, clamped to the track's span. */
        void seekBy(long millis) {
            if (!loaded() || live()) {
                return;
            }

            // Example: at 10 s, seekBy(-15000) gives -5000, raised to 0. Near the end, the target
            // is capped at the known duration.
            long to = Math.max(0, positionMillis() + millis);
            seek((duration > 0 ? Math.min(to, duration) : to) / 1000.0);
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void browse() {
            ReceiverModel.this.tab("library");
        }

        /** Searches for the typed text, or queues it when it is not a search. */
        @dev.calbevel.armaweave.bind.UiAction
        public void add() {
            String text = draft.trim();
            if (!text.isEmpty() && mayEdit()) {
                String sent = sent(text);

                // A search run under a provider is remembered in that provider's recents.
                Provider source = providerOf(sent);
                // When results.find takes the text as a search, the draft is kept and a provider
                // search is remembered without its prefix. Otherwise the text is queued directly
                // and the draft is cleared.
                if (results.find(sent, source == null ? "" : game.text(source.label()))) {
                    if (source != null) {
                        recent.searched(source.prefix(), sent.substring(source.prefix().length()));
                    }
                    return;
                }

                send.accept(new SpeakerControlC2SPacket(PageGame.block(pos),
                        SpeakerControlC2SPacket.Action.QUEUE, sent, 0));
                draft = "";
            }
        }

        /**
         * Resolves what is typed into what is sent: a link stays as it is, a bare
         * {@code host.tld} becomes an https link, prefixed text stays, and anything
         * else becomes a search under the chosen provider.
         */
        private String sent(String text) {
            if (text.contains("://")) {
                return text;
            }
            if (!text.contains(" ") && BARE_LINK.matcher(text).matches()) {
                return "https://" + text;
            }
            return PREFIXED.matcher(text).matches() ? text : provider + text;
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void play(int index) {
            queueOp(QueueOpC2SPacket.Action.PLAY_NOW, index, 0);
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void removeAt(int index) {
            queueOp(QueueOpC2SPacket.Action.REMOVE, index, 0);
        }

        @dev.calbevel.armaweave.bind.UiAction
        public void move(int from, int to) {
            // Moving a row onto itself sends nothing.
            if (from != to) {
                queueOp(QueueOpC2SPacket.Action.MOVE, from, to);
            }
        }

        /** Opens the menu for a queue row. */
        @dev.calbevel.armaweave.bind.UiAction
        public void menu(int index) {
            // The menu receives the row's id along with its index, queue size and title, so its
            // actions can find the row again after the queue changes.
            if (!mayEdit() || index < 0 || index >= queue.size()) {
                return;
            }
            ReceiverView.QueueRow row = queue.get(index);
            PageMenus.open(view, "queue-menu.html",
                    new PageMenus.QueueMenu(this, row.id(), index, queue.size(), row.title()));
        }

        /** A menu acting on an entry, by the id it stood for rather than where it was sat. */
        void queued(long id, QueueOpC2SPacket.Action action, IntUnaryOperator target) {
            // Looks the row up by id because the queue may have been replaced since the menu
            // opened. A MOVE is dropped if its target is out of range or unchanged, and an id no
            // longer present does nothing.
            for (int at = 0; at < queue.size(); at++) {
                if (queue.get(at).id() == id) {
                    int to = target.applyAsInt(at);
                    if (action != QueueOpC2SPacket.Action.MOVE
                            || (to != at && to >= 0 && to < queue.size())) {
                        queueOp(action, at, to);
                    }
                    return;
                }
            }
        }

        // Armed by one press, fired by a second press while still armed.
        @dev.calbevel.armaweave.bind.UiAction
        public void clear() {
            if (!mayEdit() || queue.isEmpty()) {
                return;
            }

            // The first press arms the clear, and a second press within 3 seconds sends CLEAR and
            // disarms. A press after the window simply arms again.
            boolean armed = isClearArmed();
            this.clearArmedAt = armed ? 0 : System.nanoTime();
            if (armed) {
                send.accept(new QueueOpC2SPacket(
                        PageGame.block(pos), QueueOpC2SPacket.Action.CLEAR, 0, 0));
            }
        }

        @UiWritable
        public void setDraft(String draft) {
            // Written by the input binding as the user types; getResolved, getAddLabel and
            // getRecent read it.
            this.draft = draft;
        }
    }

    /**
     * seconds is a whole-second duration and length its display text. art is null for queue rows.
     */
    public record Track(String title, String artist, String art, int seconds,
                        boolean live, String length) implements Data {
    }

    /** A search prefix and the translation key of its label. */
    public record Provider(String prefix, String label) {
    }
}
