/*
 * Builds a video status report from receiver snapshots in two shapes: lines returns a flat list of
 * PlayerText messages, and cards returns Card records with encoded text plus a display kind. Both
 * walk the receivers in the order given and emit each receiver's title, picture message and
 * optional detail. Along the way they collect each distinct viewer by id, in first-seen order, and
 * add a players section only when at least one viewer exists. line picks the picture message from
 * the receiver's state, viewers words the viewer count, shows summarises what a player decodes and
 * way supplies its detail suffix. An empty receiver list yields a single no_video entry.
 */
package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.PlayerText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Builds the video status report, as translatable {@link PlayerText} lines or as cards, from the state of each
 * receiver and the players watching it. */
public final class VideoStatusLines {
    /** Prefix of every status translation key. */
    public static final String KEY = "chat.soundstage.status.";
    /**
     * Heading and title keys take a group or role suffix. DETAIL has no trailing dot because it is
     * a whole key that carries the detail text as an argument, while player detail keys are built
     * as KEY + "detail." + suffix.
     */
    public static final String HEADING = KEY + "heading.";
    public static final String TITLE = KEY + "title.";
    public static final String DETAIL = KEY + "detail";

    /** One entry of the report: encoded label and value, a display kind ({@code plain}, {@code good},
     * {@code warn} or {@code heading}) and an encoded detail, empty when there is none. */
    public record Card(String label, String value, String kind, String detail) {}

    /**
     * @param viewers every player watching the receiver; a player watching two receivers is listed once
     *                among the players.
     * @param why     the key suffix of the reason no picture was sent, empty to use the picture's default.
     */
    public record Receiver(String position, Picture picture, String why, List<Player> viewers, int cantShow,
            String detail) {
        /** Null reasons and details become empty, and the viewers are copied. */
        public Receiver {
            // Null reasons and details are turned into empty strings so that line, lines and cards
            // can call isEmpty without null checks.
            why = why == null ? "" : why;
            detail = detail == null ? "" : detail;
            // List.copyOf gives an unmodifiable list and throws on a null list or a null viewer.
            viewers = List.copyOf(viewers);
        }
    }

    /**
     * kind and line both switch on this state; SENT is the only one where cantShow is read.
     */
    public enum Picture {
        /** A picture was sent; {@code cantShow} counts the viewers who cannot show it. */
        SENT,
        PROCESSOR,
        CARD,
        ADDON,
        WAITING,
        HELD,
        SOUND_ONLY,
        NONE
    }

    /**
     * id is what removes duplicate viewers across receivers; name is what the title shows.
     */
    public record Player(String id, String name, VideoCapabilities capabilities) {}

    private VideoStatusLines() {}

    /**
     * A card per receiver, then a card per distinct player watching any of them, each group under its own heading.
     */
    public static List<Card> cards(List<Receiver> receivers) {
        // With no receivers there are no headings, just one plain card with an empty label.
        if (receivers.isEmpty()) {
            return List.of(new Card("", PlayerText.of(KEY + "no_video").encode(), "plain", ""));
        }
        List<Card> out = new ArrayList<>();
        // Keyed by player id: the LinkedHashMap keeps first-appearance order, and putIfAbsent
        // keeps the first Player record seen for a repeated id.
        Map<String, Player> players = new LinkedHashMap<>();
        out.add(heading("receivers"));
        for (Receiver receiver : receivers) {
            out.add(new Card(
                    PlayerText.of(TITLE + "receiver", receiver.position()).encode(),
                    line(receiver).encode(),
                    kind(receiver),
                    receiver.detail().isEmpty()
                            ? "" : PlayerText.of(DETAIL, receiver.detail()).encode()));
            for (Player player : receiver.viewers()) {
                players.putIfAbsent(player.id(), player);
            }
        }
        // Receivers with no viewers at all produce no players heading.
        if (players.isEmpty()) return out;
        out.add(heading("players"));
        for (Player player : players.values()) {
            PlayerText shows = shows(player.capabilities());
            String way = way(player.capabilities());
            out.add(new Card(
                    PlayerText.of(TITLE + "player", player.name()).encode(),
                    shows.encode(),
                    shows.key().equals(KEY + "player.none") ? "warn" : "plain",
                    way == null ? "" : PlayerText.of(KEY + "detail." + way).encode()));
        }
        return out;
    }

    /** A heading card for a group of cards. */
    private static Card heading(String group) {
        return new Card(PlayerText.of(HEADING + group).encode(), "", "heading", "");
    }

    /**
     * The display kind of a receiver's card, decided by its picture.
     */
    static String kind(Receiver receiver) {
        return switch (receiver.picture()) {
            // A sent picture that at least one viewer cannot show, for example cantShow 1, is a
            // warning; with cantShow 0 it is good.
            case SENT -> receiver.cantShow() > 0 ? "warn" : "good";
            case ADDON -> "good";
            case WAITING, HELD, SOUND_ONLY -> "warn";
            // PROCESSOR, CARD and NONE are shown as plain.
            default -> "plain";
        };
    }

    /**
     * Same walk and dedup as cards, but flattened: each receiver gives two or three messages, and
     * each player gives two or three.
     */
    public static List<PlayerText> lines(List<Receiver> receivers) {
        if (receivers.isEmpty()) return List.of(PlayerText.of(KEY + "no_video"));
        List<PlayerText> out = new ArrayList<>();
        Map<String, Player> players = new LinkedHashMap<>();
        out.add(PlayerText.of(HEADING + "receivers"));
        for (Receiver receiver : receivers) {
            out.add(PlayerText.of(TITLE + "receiver", receiver.position()));
            out.add(line(receiver));
            // The detail message is added only for receivers whose detail is non-empty.
            if (!receiver.detail().isEmpty()) {
                out.add(PlayerText.of(DETAIL, receiver.detail()));
            }
            for (Player player : receiver.viewers()) {
                players.putIfAbsent(player.id(), player);
            }
        }
        if (players.isEmpty()) return out;
        out.add(PlayerText.of(HEADING + "players"));
        for (Player player : players.values()) {
            out.add(PlayerText.of(TITLE + "player", player.name()));
            out.add(shows(player.capabilities()));
            String way = way(player.capabilities());
            if (way != null) out.add(PlayerText.of(KEY + "detail." + way));
        }
        return out;
    }

    /**
     * Every picture message takes the viewer phrase as its last argument. For the states with a
     * reason, the key is the lowercased constant name, so SOUND_ONLY becomes picture.sound_only,
     * followed by a nested why key.
     */
    static PlayerText line(Receiver receiver) {
        String viewers = viewers(receiver.viewers().size());
        String picture = KEY + "picture.";
        return switch (receiver.picture()) {
            case SENT -> {
                // Picks the sent_some key when cantShow is above zero and the sent key otherwise.
                yield receiver.cantShow() > 0
                        ? PlayerText.of(picture + "sent_some", viewers)
                        : PlayerText.of(picture + "sent", viewers);
            }
            case PROCESSOR, CARD ->
                    PlayerText.of(picture + receiver.picture().name().toLowerCase(Locale.ROOT),
                            PlayerText.nested(KEY + "why."
                                    + (receiver.why().isEmpty() ? fallback(receiver.picture()) : receiver.why())),
                            viewers);
            case ADDON -> PlayerText.of(picture + "addon", viewers);
            case NONE -> PlayerText.of(picture + "none", viewers);
            // The switch lists all eight constants, so it needs no default branch.
            case WAITING, HELD, SOUND_ONLY -> PlayerText.of(picture + receiver.picture().name().toLowerCase(Locale.ROOT),
                    PlayerText.nested(KEY + "why." + (receiver.why().isEmpty() ? fallback(receiver.picture()) : receiver.why())),
                    viewers);
        };
    }

    /** The reason key suffix used when a receiver gives none. */
    private static String fallback(Picture picture) {
        return switch (picture) {
            case WAITING -> "waiting";
            case HELD -> "held";
            case SOUND_ONLY -> "given_up";
            // PROCESSOR and CARD, and any other state, use format.
            default -> "format";
        };
    }

    /**
     * Zero and one have their own keys; any other count is passed as an argument, for example 3
     * gives the viewers key with 3.
     */
    static String viewers(int count) {
        if (count == 0) return PlayerText.nested(KEY + "viewers_none");
        if (count == 1) return PlayerText.nested(KEY + "viewers_one");
        return PlayerText.nested(KEY + "viewers", count);
    }

    /** What a player can decode: the legacy client, nothing, or the codecs it decodes with their largest size,
     * given once when all share it. */
    static PlayerText shows(VideoCapabilities capabilities) {
        // Codecs are visited in VideoCodec declaration order, not map order, so the listing is
        // stable; codecs with no entry or that do not decode are skipped.
        List<Map.Entry<VideoCodec, VideoCapabilities.Support>> decoded = new ArrayList<>();
        for (VideoCodec codec : VideoCodec.values()) {
            VideoCapabilities.Support support = capabilities.codecs().get(codec);
            if (support != null && support.decodes()) decoded.add(Map.entry(codec, support));
        }
        // This is a reference comparison with the LEGACY constant. It runs before the empty check,
        // so that instance always reports legacy.
        if (capabilities == VideoCapabilities.LEGACY) {
            return PlayerText.of(KEY + "player.legacy");
        }
        if (decoded.isEmpty()) {
            return PlayerText.of(KEY + "player.none");
        }
        VideoCapabilities.Support first = decoded.get(0).getValue();
        // Example: two codecs both at 1920x1080 give both labels plus one size under shows_up_to.
        // If one is 3840x2160 instead, each label carries its own size under shows.
        boolean oneSize = decoded.stream().allMatch(e -> e.getValue().maxWidth() == first.maxWidth()
                && e.getValue().maxHeight() == first.maxHeight());
        StringBuilder kinds = new StringBuilder();
        for (Map.Entry<VideoCodec, VideoCapabilities.Support> entry : decoded) {
            if (kinds.length() > 0) kinds.append(", ");
            kinds.append(entry.getKey().label());
            if (!oneSize) kinds.append(' ').append(size(entry.getValue()));
        }
        return oneSize
                ? PlayerText.of(KEY + "player.shows_up_to", kinds, size(first))
                : PlayerText.of(KEY + "player.shows", kinds);
    }

    private static String size(VideoCapabilities.Support support) {
        return support.maxWidth() + "x" + support.maxHeight();
    }

    /** The detail key suffix for a player that decodes some codec, or null for a legacy or non-decoding one. */
    private static String way(VideoCapabilities capabilities) {
        // Uses the same legacy and decoding tests as shows, so a null result here goes with the
        // legacy or none messages; computer is the only suffix ever returned.
        return capabilities == VideoCapabilities.LEGACY
                || capabilities.codecs().values().stream().noneMatch(VideoCapabilities.Support::decodes)
                ? null : "computer";
    }
}
