/*
 * Routes Twitch references. A past-broadcast link becomes a TwitchVideoTrack built from the
 * details TwitchVod fetches. Anything else goes through the Lavaplayer Twitch source, and its live
 * tracks are rebuilt as TwitchVideoTrack with the same info. Decoding always yields a
 * TwitchVideoTrack from the stored info, and the track tells a broadcast from a channel again by
 * its identifier.
 */
package com.callaza.soundstage.audio.media;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamAudioTrack;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import java.io.DataInput;
import java.io.IOException;

/// Plays Twitch: live channels loaded by the base class and past
/// broadcasts loaded through TwitchVod, both as TwitchVideoTrack.
public class TwitchVideoSourceManager extends TwitchStreamAudioSourceManager {

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {

        /// Past broadcast links are loaded here; anything else goes to
        /// the base class.
        String vod = TwitchVod.idOf(reference.identifier);
        // Checked before the base class, so the base class never receives video links.
        if (vod != null) {
            return pastBroadcast(vod);
        }
        // Results that are not live tracks, such as null or a reference, pass through unchanged.
        AudioItem item = super.loadItem(manager, reference);

        /// Live tracks are wrapped so they can play video too.
        return item instanceof TwitchStreamAudioTrack track ? new TwitchVideoTrack(track.getInfo(), this) : item;
    }

    private AudioItem pastBroadcast(String id) {
        try {
            return new TwitchVideoTrack(TwitchVod.info(TwitchVod.fetch(this, id)), this);
        } catch (IOException e) {
            // Network failures become a suspicious FriendlyException; a missing video already
            // arrives from parse as a common one.
            throw new FriendlyException(TwitchVod.NOT_LOADED, FriendlyException.Severity.SUSPICIOUS, e);
        }
    }

    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) {
        // The serialized input is not read; the identifier in trackInfo is all the new track
        // needs.
        return new TwitchVideoTrack(trackInfo, this);
    }

}
