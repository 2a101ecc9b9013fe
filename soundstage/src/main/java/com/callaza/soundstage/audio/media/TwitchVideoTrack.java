/*
 * Plays a Twitch live channel or past broadcast through HlsPass. HlsPass calls back into open with
 * a variant chooser and a cap to get an HLS reader. process decides once per play whether a
 * picture is wanted and whether it is shown. It shares one loader across every open of that play
 * and records each pass, so pictureRetake can read it from other threads. A broadcast is told
 * apart from a channel only by whether the identifier parses as a video link.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.HlsReader;
import com.callaza.soundstage.core.video.WebMediaLoader;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.media.hls.HlsVariant;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

/// A Twitch live channel or past broadcast, played from its HLS
/// playlist with sound and, when wanted, picture.
public final class TwitchVideoTrack extends TwitchStreamAudioTrack implements CopyTrack {

    /**
     * Kept as the subclass type because TwitchVod.fetch takes it.
     */
    private final TwitchVideoSourceManager sourceManager;
    /// The past broadcast's id, or null for a live channel.
    private final String vodId;
    private final CopyRuns runs;
    private final TrackAudioChoice audio;
    /// Whether a picture is wanted but no screen shows it yet.
    private volatile boolean awaitingScreen;
    /// The HLS pass playing now, read by pictureRetake on other
    /// threads.
    private volatile HlsPass playing;

    TwitchVideoTrack(AudioTrackInfo trackInfo, TwitchVideoSourceManager sourceManager) {
        super(trackInfo, sourceManager);
        this.sourceManager = sourceManager;
        // Null for anything that is not a video link, and such a track plays as a channel.
        vodId = TwitchVod.idOf(trackInfo.identifier);
        // This must come after vodId is set, because describes() reads vodId.
        runs = new CopyRuns(describes(), ServerEncoders.PLANNER);
        audio = new TrackAudioChoice(trackInfo.identifier);
    }

    @Override
    public CopyRuns runs() {
        return runs;
    }

    @Override
    public TrackAudioChoice audio() {
        return audio;
    }

    @Override
    public VideoCapableTrack.PictureRetake pictureRetake() {
        // Each volatile field is read once here; playing is null until the first pass is handed
        // over.
        return HlsPass.retake(playing, runs, awaitingScreen, isSeekable());
    }

    @Override
    public void process(LocalAudioTrackExecutor executor) throws Exception {
        VideoSink sink = runs.videoSink();
        // A picture needs a sink that wants it and video enabled in the config; with no screen
        // yet, the pass runs unshown and awaitingScreen records that.
        boolean video = sink != null && sink.wantsPicture() && SoundstageConfig.enableVideo();
        boolean showing = video && sink.hasScreens();
        awaitingScreen = video && ! showing;
        if (! video) {
            // With no picture this play, the runs are told to abandon it.
            runs.abandonPicture();
        }
        WebMediaLoader loader = new WebMediaLoader(sourceManager::getHttpInterface);
        // The last callback stores each pass it is handed, so pictureRetake sees the latest one.
        HlsPass.play(describes(), runs, executor, showing, (chooser, cap) -> open(loader, chooser, cap), stream -> playing = stream);
    }

    /// Opens the HLS reader: a past broadcast through a fresh access
    /// token, a channel through its master playlist.
    private HlsReader open(WebMediaLoader loader, Function<List<HlsVariant>, HlsVariant> chooser, int cap) throws IOException, InterruptedException {
        if (vodId != null) {
            // Each open fetches the details again, so a reopen never reuses an earlier token; the
            // random value only fills the p parameter.
            String master = TwitchVod.masterAddress(TwitchVod.fetch(sourceManager, vodId), ThreadLocalRandom.current().nextInt(1_000_000));
            return TwitchVod.open(loader, master, chooser, cap);
        }
        String channel = getChannelName();
        // The master playlist bytes are fetched first and passed in along with a request for the
        // same address.
        return HlsReader.open(loader, request(TwitchMaster.address(channel)), TwitchMaster.fetch(sourceManager, channel), chooser, cap, 30_000L);
    }

    private static ResourceRequest request(String address) {
        return ResourceRequest.builder(address, ResourceRequest.Destination.VIDEO).build();
    }

    private String describes() {
        // The label given to the copy runs and the HLS pass.
        return vodId != null ? "Twitch video " + vodId : "Twitch channel " + getChannelName();
    }

    @Override
    public void stop() {
        // The base stop is passed to runs.stop as a callback instead of being called directly.
        runs.stop(() -> super.stop());
    }

    @Override
    protected AudioTrack makeShallowClone() {
        // A clone gets new runs and a new audio choice; only the info and the source manager are
        // shared.
        return new TwitchVideoTrack(trackInfo, sourceManager);
    }

}
