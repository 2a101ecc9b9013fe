/*
 * The server's media folder: soundstage-media in the server's directory, made when the server
 * starts with the folder turned on. media:<name> plays a file directly inside it; names are
 * checked by MediaNames, so no name reaches outside. listNames lists its files for the browse
 * page, sorted and capped by MediaListing.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.MediaListing;
import com.callaza.soundstage.core.video.MediaNames;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The folder that media: links play from. */
public final class MediaFolder {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** The folder's name in the server's directory. */
    public static final String NAME = "soundstage-media";

    /** The folder while a server runs with it on, else null. */
    private static volatile Path folder;

    private MediaFolder() {
    }

    /** Finds (and makes) the folder in {@code serverDir} when {@code enabled}. */
    public static void serverStarting(Path serverDir, boolean enabled) {
        folder = null;
        if (!enabled) return;
        Path dir = serverDir.resolve(NAME).toAbsolutePath().normalize();
        try {
            Files.createDirectories(dir);
            folder = dir;
        } catch (IOException e) {
            LOGGER.warn("Soundstage: the media folder {} could not be made: {}", dir, e.getMessage());
        }
    }

    public static void serverStopped() {
        folder = null;
    }

    /** The folder, or null while there is none. */
    public static Path folder() {
        return folder;
    }

    /** The file {@code name} names inside the folder, if it is there and readable. */
    public static Optional<Path> resolve(String name) {
        Path dir = folder;
        return dir == null ? Optional.empty() : MediaNames.resolve(dir, name);
    }

    /** The names of the folder's files, sorted and capped; unreadable when the folder can't be listed. */
    public static MediaListing.Result listNames() {
        Path dir = folder;
        if (dir == null) return MediaListing.Result.cannotRead();
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(Files::isRegularFile).map(file -> file.getFileName().toString())
                    .filter(MediaNames::isAcceptable).forEach(names::add);
        } catch (IOException | RuntimeException e) {
            return MediaListing.Result.cannotRead();
        }
        return MediaListing.cap(names, MediaListing.MAX_ENTRIES);
    }
}
