/*
 * Sends a song request or shout-out for the station a receiver plays, and tracks per form whether
 * a send awaits its answer and when the form may be sent again. With a vote server set, the form
 * goes to the game server as a packet and the answer returns through answered(). Otherwise
 * VoteSender sends it directly and mc.execute brings the answer back. Both paths end in answer(),
 * which drops the pending mark, may start the cooldown, empties fields on success and shows an
 * action-bar message.
 */
package com.callaza.soundstage.hive365.client;

import com.callaza.soundstage.client.video.ClientDisplayInfo;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.hive365.TextRequest;
import com.callaza.soundstage.core.hive365.VoteRequest;
import com.callaza.soundstage.core.hive365.VoteSender;
import com.callaza.soundstage.hive365.network.HiveTextC2SPacket;
import com.callaza.soundstage.util.PlayerMessage;

import dev.calbevel.armalib.platform.client.ClientNetwork;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Sends song requests and shout-outs, through the server when it relays votes or directly
 * otherwise, and tracks each form's pending send and cooldown.
 */
public final class HiveRequests {
    public static final int ARTIST_MAX = 120;
    public static final int TITLE_MAX = 120;
    public static final int MESSAGE_MAX = 255;

    public enum Kind { REQUEST, SHOUTOUT }

    private static final VoteSender SENDER = new VoteSender("Soundstage-Request");
    /** Time from which each form may be sent again. */
    private static final Map<Kind, Long> COOLDOWN = new EnumMap<>(Kind.class);
    /** Click-millis of a send awaiting its answer; expires through the call budget. */
    private static final Map<Kind, Long> SENDING = new EnumMap<>(Kind.class);
    private static long epoch;
    /**
     * Bumped on every change to pending or cooldown state and on every answer, so screens can poll
     * version() instead of comparing the maps.
     */
    private static long version;
    /** Added to the call timeout before a pending send is given up. */
    private static final long KEYED_WAIT_MILLIS = 15_000L;

    private HiveRequests() {}

    /** Sends the form if the receiver plays a live station and the form is neither pending nor cooling down. */
    public static void send(net.minecraft.core.BlockPos receiverPos, Kind kind, String first, String second) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        ClientDisplayInfo.Info display = com.callaza.soundstage.client.video.ClientDisplayInfo.get(receiverPos);
        com.callaza.soundstage.core.hive365.StationNowPlaying np = display == null ? null : display.station();
        // A missing player, a receiver without a live station, a pending send or an unexpired
        // cooldown all return silently, with no message.
        if (mc.player == null || np == null || !np.live() || sending(kind, now)
                || waitMillis(kind, now) > 0L) {
            return;
        }
        com.callaza.soundstage.core.hive365.FeaturedStation station = StationVotes.station(np.stationId());
        if (station == null) {
            return;
        }
        TextRequest.Form form = form(kind);
        // With a vote server, the request goes through the server.
        if (!StationVotes.voteServer().isEmpty()) {
            BlockPos screen = StationVotes.aimedScreen(receiverPos);
            // The relayed path needs an aimed screen and a text that TextRequest.keyed accepts;
            // otherwise nothing is sent and no pending mark is set.
            if (screen != null && TextRequest.keyed(station, form, "x", "x", first, second) != null) {
                // The form is marked pending before the packet goes out, so a second click cannot
                // send again while the server answers.
                SENDING.put(kind, now);
                version++;
                ClientNetwork.sendToServer(new HiveTextC2SPacket(screen, np.stationId(),
                        form, first, second));
            }
            // Returns even when nothing was sent, so the server path never falls back to the
            // direct send.
            return;
        }
        // Without a vote name, the settings open instead of sending.
        String name = VoteRequest.name(SoundstageAppearance.stationVoteName());
        if (name.isEmpty()) {
            StationVotes.settings(receiverPos, null);
            return;
        }
        java.util.concurrent.CompletableFuture<com.callaza.soundstage.core.hive365.VoteOutcome> sent =
                SENDER.send(kind.name(), kind.name(),
                        com.callaza.soundstage.core.hive365.TextRequest.plain(
                                station, form, name, first, second));
        if (sent == null) {
            return; // nothing to send to
        }
        SENDING.put(kind, now);
        version++;
        // An answer arriving after clear() belongs to an earlier session and is dropped.
        long at = epoch;
        // thenAccept may run on the thread that completes the future; mc.execute hands the answer
        // to the game's executor before the maps are touched.
        sent.thenAccept(outcome -> mc.execute(() -> {
            if (at == epoch) answer(kind, outcome);
        }));
    }

    /** The answer to a send relayed through the server. */
    public static void answered(String stationId, TextRequest.Form form,
            com.callaza.soundstage.core.hive365.VoteOutcome outcome) {
        // Any form other than SHOUTOUT counts as a request. An answer with no pending send of that
        // kind, such as one arriving after a timeout or clear(), is ignored.
        Kind kind = form == TextRequest.Form.SHOUTOUT ? Kind.SHOUTOUT : Kind.REQUEST;
        if (SENDING.containsKey(kind)) {
            answer(kind, outcome);
        }
    }

    /** One answer, wherever it came from; only THIS form's field clears on a sent vote. */
    private static void answer(Kind kind, com.callaza.soundstage.core.hive365.VoteOutcome outcome) {
        SENDING.remove(kind);
        // A cast vote starts the five-minute cooldown; a failed send sets nothing.
        if (outcome.cast()) {
            COOLDOWN.put(kind, System.currentTimeMillis() + 300_000L);
        }
        // Only VOTED empties the typed fields; any other outcome leaves the text in place, even
        // one that started the cooldown.
        if (outcome == com.callaza.soundstage.core.hive365.VoteOutcome.VOTED) {
            if (kind == Kind.SHOUTOUT) {
                HiveTvState.message("");
            } else {
                HiveTvState.artist("");
                HiveTvState.title("");
            }
        }
        version++;
        tell(kind, outcome);
    }

    /** Whether a send awaits its answer; one that never answers times out instead of locking the
     *  form forever. */
    public static boolean sending(Kind kind, long now) {
        Long at = SENDING.get(kind);
        // A send is given up once more than 15 s plus VoteSender.CALL_TIMEOUT has passed since the
        // click. Giving up removes the mark, bumps version and shows the timeout message, so this
        // check changes state.
        if (at != null && now - at > HiveRequests.KEYED_WAIT_MILLIS + VoteSender.CALL_TIMEOUT.toMillis()) {
            SENDING.remove(kind);
            version++;
            tell(kind, com.callaza.soundstage.core.hive365.VoteOutcome.TIMEOUT);
            return false;
        }
        return at != null;
    }

    public static long waitMillis(Kind kind, long now) {
        Long until = COOLDOWN.get(kind);
        // Example: a cooldown ending at 1,300,000 ms queried at 1,060,000 gives 240,000. Past the
        // end the value clamps to 0, and a form never cast also gives 0.
        return until == null ? 0L : Math.max(0L, until - now);
    }

    public static long version() {
        return version;
    }

    /** Forgets waits and pending sends. */
    public static void clear() {
        // Clearing SENDING makes answered() drop a server answer still in flight, and epoch++ does
        // the same for direct sends.
        COOLDOWN.clear();
        SENDING.clear();
        epoch++;
        version++;
    }

    private static TextRequest.Form form(Kind kind) {
        return kind == Kind.SHOUTOUT ? TextRequest.Form.SHOUTOUT : TextRequest.Form.REQUEST;
    }

    private static void tell(Kind kind, com.callaza.soundstage.core.hive365.VoteOutcome outcome) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player there is nothing to show the message on, so the outcome is dropped.
        if (mc.player == null) {
            return;
        }
        String form = kind == Kind.SHOUTOUT ? "shoutout" : "request";
        // VOTED and COUNTED use form-specific keys and NOT_COUNTED uses a shared key. Every other
        // outcome uses the form's failed key, with a cause chosen from SERVER, TIMEOUT, OFFLINE or
        // a generic one.
        net.minecraft.network.chat.Component message = switch (outcome) {
            case VOTED -> net.minecraft.network.chat.Component.translatable(
                    "gui.soundstage.hive." + form + ".sent");
            case COUNTED -> net.minecraft.network.chat.Component.translatable(
                    "gui.soundstage.hive." + form + ".already");
            // The send was refused and nothing went out.
            case NOT_COUNTED -> net.minecraft.network.chat.Component.translatable(
                    "gui.soundstage.hive.interact.not_sent");
            default -> {
                net.minecraft.network.chat.Component cause = switch (outcome) {
                    case SERVER -> net.minecraft.network.chat.Component.translatable(
                            "gui.soundstage.vote.cause.server");
                    case TIMEOUT -> net.minecraft.network.chat.Component.translatable(
                            "gui.soundstage.vote.cause.timeout");
                    case OFFLINE -> net.minecraft.network.chat.Component.translatable(
                            "gui.soundstage.vote.cause.offline");
                    default -> net.minecraft.network.chat.Component.translatable(
                            "gui.soundstage.vote.cause.other");
                };
                yield net.minecraft.network.chat.Component.translatable(
                        "gui.soundstage.hive." + form + ".failed", cause);
            }
        };
        PlayerMessage.actionBar(mc.player, message);
    }
}
