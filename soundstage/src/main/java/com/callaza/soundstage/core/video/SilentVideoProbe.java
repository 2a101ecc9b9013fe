/*
 * Wraps one LavaPlayer container probe and redirects files it cannot read to a verdict that only
 * the media module plays. probe delegates to the inner probe and replaces its answer in two cases.
 * The first is when the inner probe throws a RuntimeException with no IOException in its cause
 * chain and the stream opens with the container's magic bytes. The second is when it detects the
 * container but finds the file unsupported and not a reference. Both get a supported verdict with
 * THROUGH_RUNS, and everything else passes through. createTrack refuses those verdicts and
 * delegates the rest; throughRuns lets other code spot them.
 */
package com.callaza.soundstage.core.video;

import com.sedmelluq.discord.lavaplayer.container.MediaContainerDescriptor;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerDetectionResult;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerHints;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerProbe;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.io.SeekableInputStream;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * A {@link MediaContainerProbe} wrapping another, which hands files the inner
 * probe recognises but cannot read to the media module instead.
 *
 * <p>Such files get a supported verdict with the parameters {@link #THROUGH_RUNS},
 * which no LavaPlayer reader plays; {@link #createTrack} refuses them.
 */
public final class SilentVideoProbe implements MediaContainerProbe
{
    /** The parameters of a verdict that plays only through the media module. */
    public static final String THROUGH_RUNS = "module";

    /** The containers whose probes are wrapped. */
    public static final Set<String> CONTAINERS = Set.of("mp4", "matroska/webm");

    /** The EBML header a matroska/webm file opens with. */
    private static final int[] EBML_MAGIC = {0x1A, 0x45, 0xDF, 0xA3};

    /** A box length of any value, then "ftyp", as an mp4 file opens; -1 matches any byte. */
    private static final int[] MP4_MAGIC = {-1, -1, -1, -1, 'f', 't', 'y', 'p'};

    private final MediaContainerProbe inner;

    public SilentVideoProbe(MediaContainerProbe inner)
    {
        this.inner = inner;
    }

    /**
     * Name and hints are the inner probe's, so the wrapper stands in for it and startsWithMagic
     * can choose the magic by that name.
     */
    @Override
    public String getName()
    {
        return inner.getName();
    }

    @Override
    public boolean matchesHints(MediaContainerHints hints)
    {
        return inner.matchesHints(hints);
    }

    @Override
    public MediaContainerDetectionResult probe(AudioReference reference, SeekableInputStream inputStream)
            throws IOException
    {
        // Taken before the inner probe reads, so startsWithMagic can check from the same place.
        long start = inputStream.getPosition();
        MediaContainerDetectionResult result;
        try
        {
            result = inner.probe(reference, inputStream);
        }
        catch (RuntimeException e)
        {
            // A failure with no IO cause, on a file that opens as this container,
            // goes to the media module; any other is rethrown.
            if (!causedByIo(e) && startsWithMagic(inputStream, start))
            {
                LoggerFactory.getLogger("Soundstage")
                        .debug("Soundstage: the {} reader could not read {}; trying ffmpeg", inner.getName(), reference.identifier, e);
                return ffmpegResult(reference);
            }
            // Rethrowing the same exception keeps its type and stack for the caller.
            throw e;
        }
        // A null or undetected result is handed back untouched.
        if (result == null || !result.isContainerDetected())
        {
            return result;
        }
        // Example: a result that detects the container, is not supported and is no reference
        // becomes ffmpegResult; a supported result is returned as the inner probe made it.
        boolean accepted = !result.isSupportedFile()
                // A reference's verdict is passed on as it is.
                && !result.isReference();
        return accepted ? ffmpegResult(reference) : result;
    }

    /**
     * A supported verdict for the media module, titled after the file's name,
     * with an unknown artist and an unknown length.
     */
    private MediaContainerDetectionResult ffmpegResult(AudioReference reference)
    {
        // The identifier fills both the identifier and the URI fields, the stream flag is false,
        // and the last two fields are null.
        AudioTrackInfo info = new AudioTrackInfo(
                titleOf(reference.identifier, "Unknown title"),
                "Unknown artist",
                Long.MAX_VALUE,
                reference.identifier,
                false,
                reference.identifier,
                null,
                null);
        return MediaContainerDetectionResult.supportedFormat(this, THROUGH_RUNS, info);
    }

    /**
     * Whether the stream, from {@code start}, opens with the magic of the inner
     * probe's container. The stream is put back at {@code start} afterwards.
     */
    private boolean startsWithMagic(SeekableInputStream inputStream, long start) throws IOException
    {
        // Only the mp4 and matroska/webm probes have a magic; any other inner name answers false,
        // so that probe's exceptions are always rethrown.
        int[] magic = "mp4".equals(inner.getName()) ? MP4_MAGIC
                : "matroska/webm".equals(inner.getName()) ? EBML_MAGIC : null;
        if (magic == null)
        {
            return false;
        }
        // The inner probe left the stream at an unknown place, so it is put back at start before
        // reading.
        inputStream.seek(start);
        try
        {
            for (int expected : magic)
            {
                int read = inputStream.read();
                // For mp4, bytes one to four may be anything and bytes five to eight must spell
                // ftyp; reaching the end of the stream before all eight bytes counts as no match.
                if (read < 0 || (expected != -1 && read != expected))
                {
                    return false;
                }
            }
            return true;
        }
        finally
        {
            // Runs on every exit, including an early false or a read failure, so the caller finds
            // the stream where it began.
            inputStream.seek(start);
        }
    }

    /** Whether the failure or any of its causes is an {@link IOException}. */
    private static boolean causedByIo(Throwable failure)
    {
        // Walks the cause chain until it ends in null or reaches a throwable that names itself as
        // its cause.
        for (Throwable at = failure; at != null; at = at.getCause() == at ? null : at.getCause())
        {
            if (at instanceof IOException)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public AudioTrack createTrack(String parameters, AudioTrackInfo trackInfo, SeekableInputStream inputStream)
    {
        // Verdicts meant for the media module cannot be read here.
        if (THROUGH_RUNS.equals(parameters))
        {
            // Logged at warn level, unlike the debug line in probe, before the user-facing
            // FriendlyException is thrown.
            LoggerFactory.getLogger("Soundstage")
                    .warn("Soundstage: a video's sound was handed to LavaPlayer's own reader, which cannot read it; it plays only through the media module.");
            throw new FriendlyException("This server can't play that video's sound.",
                    FriendlyException.Severity.COMMON, null);
        }
        return inner.createTrack(parameters, trackInfo, inputStream);
    }

    /**
     * Whether a descriptor is one of this probe's verdicts for the media module.
     */
    public static boolean throughRuns(MediaContainerDescriptor descriptor)
    {
        // A null descriptor, another probe or other parameters all give false.
        return descriptor != null && descriptor.probe instanceof SilentVideoProbe
                && THROUGH_RUNS.equals(descriptor.parameters);
    }

    /**
     * The title for a reference: the last path segment, decoded and without its
     * extension, or the fallback where there is none.
     */
    static String titleOf(String reference, String fallback)
    {
        try
        {
            // Example: "/media/My%20Clip.final.mp4" gives the last segment "My%20Clip.final.mp4",
            // which decodes to "My Clip.final.mp4" and loses only its last extension to become "My
            // Clip.final".
            String path = new java.net.URI(reference).getRawPath();
            if (path == null)
            {
                return fallback;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            name = java.net.URLDecoder.decode(name, java.nio.charset.StandardCharsets.UTF_8);
            int dot = name.lastIndexOf('.');
            // dot > 0 keeps a name that only starts with a dot, such as ".mp4", whole.
            if (dot > 0)
            {
                name = name.substring(0, dot);
            }
            // A path ending in '/' leaves an empty name, which falls back.
            return name.isBlank() ? fallback : name;
        }
        catch (Exception ignored)
        {
            // An identifier that is not a valid URI, or a name that fails to decode, also falls
            // back.
            return fallback;
        }
    }
}
