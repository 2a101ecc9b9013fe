/*
 * Tracks the client's Hive365 station votes and sends each vote by one of two paths. press()
 * checks the song under the receiver and the VoteBook, then either sends a StationVoteC2SPacket
 * through the aimed screen or sends the vote directly through SENDER under the player's vote name.
 * A keyed vote waits in the keyed* fields until answered() or a timeout in stamp() settles it. A
 * direct vote's reply returns on a future and is moved onto the client thread. Both paths end in
 * answer(), which updates the book, the tallies and the recent list and bumps version so that
 * stamp() callers see the change. clear() resets everything and bumps epoch so that replies
 * already in flight are dropped.
 */
package com.callaza.soundstage.hive365.client;

import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;
import com.callaza.soundstage.client.video.ClientDisplayInfo;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.hive365.FeaturedStation;
import com.callaza.soundstage.core.hive365.FeaturedStations;
import com.callaza.soundstage.core.hive365.StationNowPlaying;
import com.callaza.soundstage.core.hive365.StationVote;
import com.callaza.soundstage.core.hive365.VoteBook;
import com.callaza.soundstage.core.hive365.VoteOutcome;
import com.callaza.soundstage.core.hive365.VoteRequest;
import com.callaza.soundstage.core.hive365.VoteSender;
import com.callaza.soundstage.hive365.armaweave.StationSettingsModel;
import com.callaza.soundstage.hive365.armaweave.StationTvModel;
import com.callaza.soundstage.hive365.network.StationVoteC2SPacket;
import com.callaza.soundstage.util.PlayerMessage;

import dev.calbevel.armalib.platform.client.ClientNetwork;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The client's station votes: the vote book, the choon/poon tallies and the recent votes list. With a Vote Server
 * set, a vote goes to the server through the aimed screen; otherwise it is sent directly under the player's vote
 * name, and the settings page opens first when no name is set. Pure decisions live in {@code core.hive365}.
 */
public final class StationVotes {

    // How long a keyed vote waits for the server's answer before it counts as timed out.
    private static final long KEYED_WAIT_MILLIS = 15_000L;

    /**
     * Shared sender for direct votes; send() gives null when it sends nothing, and otherwise a
     * future of the outcome.
     */
    private static final VoteSender SENDER = new VoteSender("Soundstage-Vote");
    /**
     * Per-song, per-vote state: mayPress gates presses, sending marks a vote as in flight and
     * gives its key, answered settles that key, and look reads the state for display.
     */
    private static final VoteBook BOOK = new VoteBook();

    /**
     * Cap on the recent list; a 21st remembered vote pushes the oldest off the end.
     */
    private static final int RECENT = 20;
    private static final Deque<StationTvModel.Vote> RECENT_VOTES = new ArrayDeque<>();

    /**
     * Counted only for song votes that come back VOTED; only clear() resets them.
     */
    private static int choons;
    private static int poons;

    /** The player's Vote Server name; blank when unset. */
    private static String voteServer = "";

    /** Bumped whenever the tally changes, so model snapshots only rebuild when something did. */
    private static long version;

    /** Bumped by clear(): a reply to a request sent in an earlier epoch is ignored. */
    private static long epoch;

    /** The one waiting keyed vote: key, the station it was sent for, the song context, the vote, sent at. */
    private static String keyedKey;
    private static String keyedStation;
    private static StationNowPlaying keyedNp;
    private static StationVote keyedVote;
    /**
     * Wall-clock milliseconds when the keyed packet went out; stamp() compares the current time
     * against it.
     */
    private static long keyedAt;

    private StationVotes() {}

    /** Votes on what the screen is playing; nothing without a song under it, and a vote that can't count is told so. */
    public static void press(BlockPos receiverPos, StationVote vote) {
        Minecraft mc = Minecraft.getInstance();
        StationNowPlaying np = station(receiverPos);
        if (np == null || vote == null || mc.player == null) return;
        // A null key means this vote can't count for this song: the player is told and nothing is
        // sent or marked.
        if (VoteBook.key(np, vote) == null) {
            tell(vote, VoteOutcome.NOT_COUNTED);
            return;
        }
        // Returns silently when the book refuses, for example while the same vote is already in
        // flight or done.
        if (!BOOK.mayPress(np, vote, System.currentTimeMillis())) return;
        // A station id missing from the featured list ends the press with no message.
        FeaturedStation station = station(np.stationId());
        if (station == null) return;

        // A Vote Server name takes precedence, so the keyed path is used even when a vote name is
        // also set.
        if (!voteServer.isEmpty()) {
            // Keyed tier: the server casts the vote for the aimed screen.
            pressKeyed(receiverPos, np, vote);
            return;
        }
        // The name is normalised first, so a name that normalises to blank also opens the settings
        // page.
        String name = VoteRequest.name(SoundstageAppearance.stationVoteName());
        if (name.isEmpty()) {
            // No vote name yet: open the settings to set one first.
            settings(receiverPos, vote);
            return;
        }
        send(np, station, vote, name);
    }

    /** Opens the vote-name settings page; with a pending vote, its action sends that vote. */
    public static void settings(BlockPos receiverPos, StationVote pending) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        String account = mc.player.getScoreboardName();
        var model = new StationSettingsModel(account, voteServer, pending, actionLabel(pending),
                HiveTvState.tokens(), pending == null ? null : () -> {
                    StationNowPlaying np = station(receiverPos);
                    FeaturedStation s = np == null ? null : station(np.stationId());
                    String n = VoteRequest.name(SoundstageAppearance.stationVoteName());
                    // mayPress re-checks, since the vote may already have been cast while the page was open.
                    if (s != null && !n.isEmpty() && BOOK.mayPress(np, pending, System.currentTimeMillis())) {
                        send(np, s, pending, n);
                    }
                });
        ArmaWeaveScreens.show(Component.translatable("gui.soundstage.hive.name.label").getString(),
                StationScreenPage.RESOURCES, "name.html", model, null);
    }

    /** Label for the pending vote's action; blank without one. */
    private static String actionLabel(StationVote pending) {
        if (pending == null) return "";
        // DJFTW gets the rate-DJ label; every other vote gets the "send my" label with its display
        // name.
        return pending == StationVote.DJFTW ? Component.translatable("gui.soundstage.vote.rate_dj").getString()
                : Component.translatable("gui.soundstage.vote.send_my", brand(pending)).getString();
    }

    /** The vote's display name. */
    private static Component brand(StationVote vote) {
        // The key comes from the enum name in lower case, so CHOON gives
        // "gui.soundstage.card.station.choon".
        return Component.translatable("gui.soundstage.card.station." + vote.name().toLowerCase(Locale.ROOT));
    }

    private static void send(StationNowPlaying np, FeaturedStation station, StationVote vote, String name) {
        CompletableFuture<VoteOutcome> sent = SENDER.send(station.id(),
                station.id() + "|" + vote, VoteRequest.plain(station, vote, name));
        // The book is marked and version bumped only after the sender accepts the vote, so a
        // refused send leaves no in-flight state behind.
        if (sent == null) return; // nothing was sent

        String key = BOOK.sending(np, vote, System.currentTimeMillis());
        // Captures the current epoch so that the callback can tell whether clear() ran before the
        // reply came back.
        long at = epoch;
        version++; // the sent vote repaints now; the reply settles the rest
        // The future may complete on another thread; execute() moves the settling onto the client
        // thread that owns this static state.
        sent.thenAccept(outcome -> Minecraft.getInstance().execute(() -> {
            if (at != epoch) return; // cleared since this was sent
            answer(key, vote, outcome, np);
        }));
    }

    /**
     * Sends the vote to the server through the aimed screen; nothing while an earlier keyed vote is still waiting
     * or when no screen of this receiver is aimed at.
     */
    private static void pressKeyed(BlockPos receiverPos, StationNowPlaying np, StationVote vote) {
        BlockPos screen = aimedScreen(receiverPos);
        // Only one keyed vote waits at a time, and a second press is dropped without touching the
        // book; with no aimed screen of this receiver, nothing is sent either.
        if (keyedKey != null || screen == null) return;
        // The book is marked and the waiting fields are filled before the packet goes out, so the
        // reply always finds them set.
        keyedKey = BOOK.sending(np, vote, System.currentTimeMillis());
        keyedNp = np;
        keyedStation = np.stationId();
        keyedVote = vote;
        keyedAt = System.currentTimeMillis();
        version++; // the sent vote repaints now; the reply settles the rest
        ClientNetwork.sendToServer(new StationVoteC2SPacket(
                screen, np.stationId(), vote));
    }

    /** Settles the waiting keyed vote from the server's answer. */
    public static void answered(String stationId, StationVote vote, VoteOutcome outcome) {
        // The reply must match both the waiting station id and the vote; any other reply, or one
        // that arrives after a timeout or clear(), is ignored.
        if (keyedKey == null || !stationId.equals(keyedStation) || vote != keyedVote) return; // nothing waiting for this
        String key = keyedKey;
        // Cleared before settling, so a duplicate reply or a later stamp() can't settle the same
        // vote twice.
        keyedKey = null;
        // Uses the song saved at send time, so the recent list shows the song that was voted on
        // even if the station has moved on.
        answer(key, vote, outcome, keyedNp);
    }

    private static void answer(String key, StationVote vote, VoteOutcome outcome, StationNowPlaying np) {
        BOOK.answered(key, outcome, System.currentTimeMillis());
        // Only a VOTED outcome on a song vote adds to the tallies and the recent list; other
        // outcomes update the book and show a message only.
        if (outcome == VoteOutcome.VOTED && np != null && vote.forSong()) {
            remember(np, vote);
        }
        version++;
        tell(vote, outcome);
    }

    private static void remember(StationNowPlaying np, StationVote vote) {
        // Any song vote that isn't CHOON is counted as a poon.
        if (vote == StationVote.CHOON) choons++;
        else poons++;
        RECENT_VOTES.addFirst(new StationTvModel.Vote(np.title(), np.artist(),
                np.placeholderArt() || np.art().isEmpty() ? "" : np.art(),
                vote == StationVote.CHOON ? "icon:thumbs-up-filled" : "icon:thumbs-down-filled"));
        while (RECENT_VOTES.size() > RECENT) RECENT_VOTES.removeLast();
    }

    /** Newest first. */
    public static List<StationTvModel.Vote> recent() {
        // Returns an immutable snapshot, so later votes don't change a list a caller already
        // holds.
        return List.copyOf(RECENT_VOTES);
    }

    public static int choons() {
        return choons;
    }

    public static int poons() {
        return poons;
    }

    private static void tell(StationVote vote, VoteOutcome outcome) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // VOTED, COUNTED and NOT_COUNTED each have their own message; every other outcome gets a
        // failure message, with its cause chosen by the inner switch.
        Component message = switch (outcome) {
            case VOTED -> Component.translatable("gui.soundstage.vote.sent", brand(vote));
            case COUNTED -> Component.translatable("gui.soundstage.vote.already");
            case NOT_COUNTED -> Component.translatable(
                    vote.forSong() ? "gui.soundstage.vote.song_not_counted" : "gui.soundstage.vote.show_not_counted");
            default -> Component.translatable(vote.forSong() ? "gui.soundstage.vote.failed"
                            : "gui.soundstage.vote.rate_failed",
                    Component.translatable(switch (outcome) {
                        case SERVER -> "gui.soundstage.vote.cause.server";
                        case TIMEOUT -> "gui.soundstage.vote.cause.timeout";
                        case OFFLINE -> "gui.soundstage.vote.cause.offline";
                        default -> "gui.soundstage.vote.cause.other";
                    }));
        };
        PlayerMessage.actionBar(mc.player, message);
    }

    /** The change stamp; also times out a keyed vote that waited too long. */
    public static long stamp(long now) {
        // The timeout is only checked when something calls stamp(). With keyedAt 1000, now 16000
        // gives 15000 and the vote still waits, while now 16001 gives 15001 and times out.
        if (keyedKey != null && now - keyedAt > KEYED_WAIT_MILLIS) {
            String key = keyedKey;
            keyedKey = null;
            // Settled as TIMEOUT here; a server reply that arrives later finds keyedKey null and
            // is ignored.
            answer(key, keyedVote, VoteOutcome.TIMEOUT, keyedNp);
        }
        return version;
    }

    public static VoteBook.State look(StationNowPlaying np, StationVote vote, long now) {
        return BOOK.look(np, vote, now);
    }

    public static void voteServer(String name) {
        // Null becomes blank, and any other name is normalised; version changes only when the
        // stored name actually changes.
        String n = name == null ? "" : VoteRequest.serverName(name);
        if (!n.equals(voteServer)) {
            voteServer = n;
            version++;
        }
    }

    /** The player's Vote Server name; blank when unset. */
    public static String voteServer() {
        return voteServer;
    }

    /**
     * Drops everything: tallies, the recent list, the Vote Server name and the waiting keyed vote. Bumps the epoch
     * too, so replies to earlier sends are ignored.
     */
    public static void clear() {
        // The keyed vote is dropped by nulling keyedKey alone, which answered() and stamp() both
        // check first.
        BOOK.clear();
        RECENT_VOTES.clear();
        choons = 0;
        poons = 0;
        voteServer = "";
        keyedKey = null;
        // Direct-send callbacks compare against this value, so replies to votes sent before the
        // clear are dropped.
        epoch++;
        version++;
    }

    private static StationNowPlaying station(BlockPos receiverPos) {
        // With no display info, or no station in it, the result is null, and press() then does
        // nothing.
        ClientDisplayInfo.Info info = ClientDisplayInfo.get(receiverPos);
        return info == null ? null : info.station();
    }

    public static FeaturedStation station(String id) {
        return FeaturedStations.byId(id);
    }

    /** The screen block the camera looks at, if it belongs to this receiver; null otherwise. */
    static BlockPos aimedScreen(BlockPos receiverPos) {
        Minecraft mc = Minecraft.getInstance();
        Entity camera = mc.getCameraEntity();
        if (camera == null || mc.level == null) return null;
        // Looks up to 24 blocks from the camera, ignoring fluids.
        HitResult hit = camera.pick(24, 1f, false);
        // A miss can still come back as a BlockHitResult, so its type is checked as well.
        if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK) return null;
        // Only a screen whose receiver is this receiver counts; the screen's position is returned,
        // not the receiver's.
        return mc.level.getBlockEntity(block.getBlockPos()) instanceof ScreenBlockEntity screen
                && receiverPos.equals(screen.getReceiverPos()) ? block.getBlockPos() : null;
    }
}
