/*
 * The LavaPlayer source of media:<name> links: a file in the media folder. Loading checks the
 * name and that the file is there, and makes a MediaFolderTrack titled with the file's name. The
 * track asks back here how to read the file: the media module's reading of it, LavaPlayer's own
 * reader for a plain sound file, the other containers the server's decoders open, and a module
 * run over the file for the copy runs.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.FileSource;
import com.callaza.soundstage.core.video.MediaNames;
import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.ModuleMedia;
import com.callaza.soundstage.core.video.backend.CopyPlanner;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerDetection;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerDetectionResult;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerHints;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerRegistry;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.local.LocalAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.local.LocalAudioTrack;
import com.sedmelluq.discord.lavaplayer.source.local.LocalSeekableInputStream;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.Units;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.InternalAudioTrack;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.file.Path;

/** Plays media: links from the media folder. */
public final class MediaFolderSourceManager implements AudioSourceManager {

    /** The prefix of a media folder link. */
    public static final String PREFIX = "media:";

    /** Shown as the artist of every media folder track. */
    static final String ARTIST = "Media folder";

    private final LocalAudioSourceManager local = new LocalAudioSourceManager();

    @Override
    public String getSourceName() {
        return "media";
    }

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        String identifier = reference.identifier;
        if (identifier == null || !identifier.startsWith(PREFIX)) return null;
        if (!SoundstageConfig.enableMediaFolder()) {
            throw new FriendlyException("Media files are turned off on this server.", FriendlyException.Severity.COMMON, null);
        }
        String name = identifier.substring(PREFIX.length());
        if (!MediaNames.isAcceptable(name) || MediaFolder.resolve(name).isEmpty()) {
            throw new FriendlyException("There is no such file in the media folder.", FriendlyException.Severity.COMMON, null);
        }
        return new MediaFolderTrack(new AudioTrackInfo(name, ARTIST, length(name), identifier, false, null), name, this);
    }

    /** The file's length as the media module reads it, or unknown. */
    private long length(String name) {
        Path file = MediaFolder.resolve(name).orElse(null);
        if (file == null) return Units.DURATION_MS_UNKNOWN;
        try {
            ModuleMedia media = module(file);
            if (media != null && media.probe().durationMillis() > 0) return media.probe().durationMillis();
            InternalAudioTrack sound = detected(file);
            return sound == null ? Units.DURATION_MS_UNKNOWN : sound.getInfo().length;
        } catch (IOException | RuntimeException e) {
            return Units.DURATION_MS_UNKNOWN;
        }
    }

    /** Plans the copy runs of media folder tracks. */
    CopyPlanner planner() {
        return ServerEncoders.PLANNER;
    }

    /** The media module's reading of the file, or null when it is no container or sound file it reads. */
    ModuleMedia module(Path file) throws IOException {
        try (FileSource source = new FileSource(file)) {
            return ModuleMedia.read(source);
        }
    }

    /** The file as the other containers the server's decoders open read it, or null. */
    ModuleMedia other(Path file) throws IOException {
        try (FileSource source = new FileSource(file)) {
            return ModuleMedia.readOther(source, ModuleRun.OTHERS);
        }
    }

    /** LavaPlayer's own track for a file without a picture that LavaPlayer reads, else null. */
    InternalAudioTrack soundFileFor(Path file, ModuleMedia module) throws IOException {
        MediaProbe probe = module == null ? null : module.probe();
        if (probe != null && probe.hasVideo()) return null;
        return detected(file);
    }

    /** The file's sound through LavaPlayer's readers, for a file nothing else read. */
    InternalAudioTrack readSoundOnly(Path file, String name) throws IOException {
        InternalAudioTrack sound = detected(file);
        if (sound == null) {
            throw new FriendlyException("Nothing on this server can play " + name + ".", FriendlyException.Severity.COMMON, null);
        }
        return sound;
    }

    /** A module run over the file, playing stream {@code sound} and, when asked, its picture. */
    CopyRun moduleRun(Path file, String name, int sound, boolean picture) {
        return new ModuleRun(() -> new FileSource(file), sound, picture, name);
    }

    private InternalAudioTrack detected(Path file) throws IOException {
        try (LocalSeekableInputStream input = new LocalSeekableInputStream(file.toFile())) {
            MediaContainerDetectionResult result = new MediaContainerDetection(MediaContainerRegistry.DEFAULT_REGISTRY,
                    new AudioReference(file.toString(), null), input, MediaContainerHints.from(null, null)).detectContainer();
            if (!result.isSupportedFile() || result.isReference()) return null;
            return new LocalAudioTrack(result.getTrackInfo(), result.getContainerDescriptor(), local);
        }
    }

    @Override
    public boolean isTrackEncodable(AudioTrack track) {
        return true;
    }

    @Override
    public void encodeTrack(AudioTrack track, DataOutput output) {
        // The identifier names the file; nothing more is kept.
    }

    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) {
        return new MediaFolderTrack(trackInfo, trackInfo.identifier.substring(PREFIX.length()), this);
    }

    @Override
    public void shutdown() {
        local.shutdown();
    }
}
