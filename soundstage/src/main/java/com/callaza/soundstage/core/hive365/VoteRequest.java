/*
 * A vote for a station, ready to send: POSTed as JSON to the station's backend at
 * /vote/<choon|poon|djftw>, naming the voter. Names are cleaned like request texts and capped at
 * MAX_NAME; a server's votes go under "<player> @ <server>", so the station sees both. The keyed
 * form is the server's, carrying its Hive365 key; the plain form is a player's own.
 */
package com.callaza.soundstage.core.hive365;

import com.google.gson.JsonObject;

import java.net.URI;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A vote for the station.
 *
 * @param uri     where it is sent
 * @param body    the JSON sent
 * @param headers the headers sent with it
 */
public record VoteRequest(URI uri, String body, Map<String, String> headers) {

    /** The longest name a vote goes under. */
    public static final int MAX_NAME = 48;
    /** The longest server name. */
    public static final int MAX_SERVER_NAME = 24;

    /** A voter's name as it is sent: cleaned, or empty when nothing usable is left. */
    public static String name(String raw) {
        return TextRequest.clean(raw, MAX_NAME);
    }

    /** A server's name as its votes carry it: cleaned and capped, or empty. */
    public static String serverName(String raw) {
        return TextRequest.clean(raw, MAX_SERVER_NAME);
    }

    /** The name a player's vote goes under on {@code server}. */
    public static String attributed(String account, String server) {
        String who = TextRequest.clean(account, MAX_NAME);
        String where = serverName(server);
        return where.isEmpty() ? name(who) : name(TextRequest.clean(who, MAX_NAME - where.length() - 3) + " @ " + where);
    }

    /** The server's vote under its Hive365 key, or null when the key or name is missing. */
    public static @Nullable VoteRequest keyed(FeaturedStation station, StationVote vote, String name, String key) {
        if (key == null || key.isBlank()) return null;
        VoteRequest request = plain(station, vote, name);
        return request == null ? null : new VoteRequest(request.uri, request.body,
                Map.of("Content-Type", "application/json", "Authorization", "Bearer " + key.strip()));
    }

    /** A player's own vote, or null when the name is missing. */
    public static @Nullable VoteRequest plain(FeaturedStation station, StationVote vote, String name) {
        String voter = name(name);
        if (voter.isEmpty() || vote == null || station.backendUrl() == null || station.backendUrl().isBlank()) return null;
        JsonObject json = new JsonObject();
        json.addProperty("name", voter);
        URI uri = URI.create(station.backendUrl() + "/vote/" + vote.name().toLowerCase(Locale.ROOT));
        return new VoteRequest(uri, json.toString(), Map.of("Content-Type", "application/json"));
    }
}
