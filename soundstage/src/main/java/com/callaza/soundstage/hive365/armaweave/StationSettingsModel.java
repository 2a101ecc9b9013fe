/*
 * Holds the state behind the station settings popup. The constructor reads the saved vote name and
 * the artwork flag from SoundstageAppearance. name edits and suggest only change the name held
 * here, and save is the only place it is written. matchArtwork writes through at once, and close
 * leaves without storing the name or voting. A null server key becomes empty, which is what
 * isKeyed tests.
 */
package com.callaza.soundstage.hive365.armaweave;

import com.callaza.soundstage.client.armaweave.PageGame;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.hive365.HiveNames;
import com.callaza.soundstage.core.hive365.StationPalette;
import com.callaza.soundstage.core.hive365.StationVote;
import com.callaza.soundstage.core.hive365.VoteRequest;

import dev.calbevel.armaweave.bind.UiAction;

import java.util.Random;

import lombok.Getter;

/**
 * The station settings popup: the name votes are sent under, artwork matching, and optionally a
 * pending vote.
 *
 * <p>The name seeds from the saved name, else the account name. Saving stores the name unless the
 * server key locks it, closes the popup, and then sends the pending vote if there is one. Artwork
 * matching is written as soon as it is toggled.
 */
public final class StationSettingsModel {
    /**
     * The account name is the fallback vote name and, together with the server key, forms the
     * locked name.
     */
    private final String account;
    /** The server key; when set, the name is locked to the attributed one. */
    private final String server;
    @Getter
    private final String colours;
    /** The vote being cast, if any; it picks the icon. */
    private final StationVote pending;
    @Getter
    private final String actionLabel;
    /** Runs on save when {@link #isVoting()}. */
    private final Runnable vote;
    /**
     * Used only to generate suggested names.
     */
    private final Random random = new Random();
    @Getter
    private String name;
    @Getter
    private boolean matchArtwork;

    public StationSettingsModel(String account, String server, StationVote pending,
                                String actionLabel, StationPalette.Tokens tokens, Runnable vote) {
        this.colours = HivePopups.colours(tokens);
        this.pending = pending;
        this.actionLabel = actionLabel;
        this.vote = vote;
        this.account = account;
        this.server = server == null ? "" : server;
        // The saved name is normalised by VoteRequest.name; when that yields empty, the raw
        // account name is shown and is only normalised when saved.
        var saved = VoteRequest.name(SoundstageAppearance.stationVoteName());
        this.name = saved.isEmpty() ? account : saved;
        this.matchArtwork = SoundstageAppearance.stationMatchArtwork();
    }

    /** Whether a server key locks the name. */
    public boolean isKeyed() {
        return !server.isEmpty();
    }

    /** The locked name shown when keyed. */
    public String getLockedName() {
        return VoteRequest.attributed(account, server);
    }

    /** Whether saving sends a vote. */
    public boolean isVoting() {
        return vote != null;
    }

    /** The pencil when no vote is pending, else the pending vote's icon. */
    public String getIcon() {
        // The switch expression covers each StationVote constant.
        return pending == null ? "icon:pencil" : switch (pending) {
            case CHOON -> "icon:thumbs-up";
            case POON -> "icon:thumbs-down";
            case DJFTW -> "icon:djftw";
        };
    }

    @UiAction
    public void name(String value) {
        // Filtered like any text field and capped at 32 code points.
        name = HiveTextModel.clean(value, 32);
    }

    @UiAction
    public void suggest() {
        // The suggestion replaces the name without going through clean; save still normalises it
        // with VoteRequest.name.
        name = HiveNames.generate(random);
    }

    @UiAction
    public void matchArtwork(boolean on) {
        matchArtwork = on;
        // Only write the setting when it actually changes.
        if (on != SoundstageAppearance.stationMatchArtwork()) {
            SoundstageAppearance.setStationMatchArtwork(on);
        }
    }

    @UiAction
    public void save() {
        // Unkeyed saves store the chosen name, falling back to the account name; the vote, if any,
        // goes out after the popup closes.
        if (!isKeyed()) {
            var chosen = VoteRequest.name(name);
            // Example: a name that normalises to empty stores the normalised account name. A keyed
            // save stores nothing and leaves the saved name as it was.
            SoundstageAppearance.setStationVoteName(chosen.isEmpty() ? VoteRequest.name(account) : chosen);
        }
        PageGame.GAME.closeScreen();
        // The vote runs only after the name has been stored and the popup closed.
        if (vote != null) vote.run();
    }

    @UiAction
    public void close() {
        // Unsaved name edits are dropped here; an artwork toggle has already been written.
        PageGame.GAME.closeScreen();
    }
}
