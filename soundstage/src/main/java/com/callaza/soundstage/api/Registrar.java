/*
 * The surface handed to an add-on for registering what it offers. Only `library`, `resolver`,
 * `visualizer` and `configDir` must be implemented. The receiver hooks, shares, commands and
 * settings default to doing nothing, and `liveAudio` and `receivers` default to their unavailable
 * implementations. An add-on can therefore be given a Registrar that lacks receiver support, and
 * its registrations are simply not kept.
 */
package com.callaza.soundstage.api;

import com.callaza.soundstage.api.receiver.ActionGate;
import com.callaza.soundstage.api.receiver.AddonCommand;
import com.callaza.soundstage.api.receiver.ListenerMute;
import com.callaza.soundstage.api.receiver.ReceiverListener;
import com.callaza.soundstage.api.receiver.Receivers;
import com.callaza.soundstage.api.receiver.StartGate;

import java.nio.file.Path;

/**
 * What an add-on registers with Soundstage.
 */
public interface Registrar {
    /**
     * Registers a library provider.
     *
     * @param provider the source to add
     */
    void library(LibraryProvider provider);

    /**
     * Registers a resolver for links beginning with its {@link MediaResolver#prefix}.
     *
     * @param resolver the resolver to add
     */
    void resolver(MediaResolver resolver);

    /**
     * Registers a visualizer.
     *
     * @param factory creates a speaker's card
     */
    void visualizer(VisualizerFactory factory);

    /**
     * @return the way to play live audio on a receiver, or {@link LiveAudio#UNAVAILABLE} by default
     */
    default LiveAudio liveAudio() {
        // The default implementation refuses every start with the UNAVAILABLE outcome, so a caller
        // can always call `start` without a null check.
        return LiveAudio.UNAVAILABLE;
    }

    /**
     * Registers a share offered on receivers; does nothing by default.
     *
     * @param sharer the share to add
     */
    default void receiverShare(ReceiverShare sharer) {
    }

    /**
     * @return access to receivers, or {@link Receivers#UNAVAILABLE} by default
     */
    default Receivers receivers() {
        // The default returns the shared UNAVAILABLE instance rather than null, so callers need no
        // null check.
        return Receivers.UNAVAILABLE;
    }

    /**
     * Registers a listener for what happens to receivers.
     */
    default void receiverListener(ReceiverListener listener) {
    }

    /**
     * Registers a gate asked before a start; the first refusal stops it.
     */
    default void startGate(StartGate gate) {
    }

    /**
     * Registers a gate asked before a listed action; the first refusal stops it.
     */
    default void actionGate(ActionGate gate) {
    }

    /**
     * Registers a mute that decides which players do not hear a receiver's output.
     */
    default void listenerMute(ListenerMute mute) {
    }

    /**
     * Adds a command beside {@code /soundstage}. A word that is not a valid name, or one that is
     * already taken, is left out.
     */
    default void command(AddonCommand command) {
    }

    /**
     * Registers a settings provider.
     */
    default void settings(SettingsProvider provider) {
    }

    /**
     * @return this add-on's private config directory
     */
    Path configDir();
}
