/*
 * LavaPlayer's Bandcamp source, answering only links whose host is bandcamp.com or one of its
 * artist subdomains. Searches are off: a typed search goes to the sources that offer one.
 */
package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.bandcamp.BandcampAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;

import java.util.Locale;

/// Bandcamp links, by their host.
final class BandcampHostSource extends BandcampAudioSourceManager {

    BandcampHostSource() {
        super(false);
    }

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        Link link = Link.parse(reference.identifier);
        if (link == null || link.host() == null) return null;
        String host = link.host().toLowerCase(Locale.ROOT);
        if (!host.equals("bandcamp.com") && !host.endsWith(".bandcamp.com")) return null;
        return super.loadItem(manager, reference);
    }
}
