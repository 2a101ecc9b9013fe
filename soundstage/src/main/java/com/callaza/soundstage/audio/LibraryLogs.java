/*
 * Sets log4j's level to INFO for the packages of the YouTube source manager, lavaplayer's media
 * container detection and its Twitch source. Each package name is taken from a class inside that
 * package. The change applies to the running configuration from the call onward.
 */
package com.callaza.soundstage.audio;

import com.sedmelluq.discord.lavaplayer.container.MediaContainerDetection;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamAudioSourceManager;

import dev.lavalink.youtube.YoutubeAudioSourceManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Sets the log level of the YouTube source, media container detection and
 * Twitch source packages to INFO.
 */
public final class LibraryLogs {

    private LibraryLogs() {
    }

    public static void quiet() {
        Configurator.setLevel(YoutubeAudioSourceManager.class.getPackageName(), Level.INFO);
        Configurator.setLevel(MediaContainerDetection.class.getPackageName(), Level.INFO);
        Configurator.setLevel(TwitchStreamAudioSourceManager.class.getPackageName(), Level.INFO);
    }
}
