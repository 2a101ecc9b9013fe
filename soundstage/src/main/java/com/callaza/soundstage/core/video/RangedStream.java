/*
 * Presents a remote file as a seekable stream for the player, holding at most one open connection
 * and the position read so far. Every read, skip and available first calls connect, which opens a
 * body at the current position when none is held. A hard seek or a failed read drops the body, so
 * the next call reopens at the right place. The first connection classifies the answer as a
 * station, an unsized stream or a file, and that kind then decides where a reopened connection
 * starts. The file's total, when known, becomes contentLength and makes hard seeking possible.
 */
package com.callaza.soundstage.core.video;

import com.sedmelluq.discord.lavaplayer.tools.io.SeekableInputStream;
import com.sedmelluq.discord.lavaplayer.track.info.AudioTrackInfoBuilder;
import com.sedmelluq.discord.lavaplayer.track.info.AudioTrackInfoProvider;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * {@link SeekableInputStream} over a file the server hands out a range at a time, so that the
 * library can play it without being given the file first.
 *
 * <p>A hard seek drops the connection, and the next read opens a new one at the new position. A
 * radio station is always opened from the start, and a stream of unknown size carries on with
 * whatever the server sends.
 */
public final class RangedStream extends SeekableInputStream {

    /**
     * Handed to SeekableInputStream as its maximum skip distance.
     */
    private static final long MAX_SKIP_DISTANCE = 524288L;

    /**
     * ICECAST is a station that answers with ICY headers, FILE has a known total, and UNSIZED has
     * neither.
     */
    private enum Kind { ICECAST, UNSIZED, FILE }

    private final RangedReader reader;
    /**
     * The open connection, or null before connecting and after a drop; content wraps its stream.
     */
    private WebMediaFetch.Body current;
    private InputStream content;
    /**
     * Bytes consumed from the start of the file; a reopened connection asks from here.
     */
    private long position;
    /**
     * Decided on the first connection and kept, so later reconnects are treated the same way.
     */
    private Kind kind;

    RangedStream(RangedReader reader) {
        // The length starts as Long.MAX_VALUE, meaning unknown, until connect learns the total.
        super(Long.MAX_VALUE, MAX_SKIP_DISTANCE);
        this.reader = reader;
    }

    /** Connects, so that a reference that will never play fails here rather than in the player. */
    public void open() throws IOException {
        connect();
    }

    /** The header of the connection behind the stream, or null before it is open. */
    public String header(String name) {
        return current == null ? null : current.header(name);
    }

    private void connect() throws IOException {
        // Reuses the open body; only a dropped or never-opened connection makes a request.
        if (current != null) {
            return;
        }
        WebMediaFetch.Body body = openAt(position);
        if (kind == null) {
            kind = kind(body);
        }
        // Only the first known total is taken; later connections do not change contentLength.
        if (contentLength == Long.MAX_VALUE && body.total() >= 0) {
            contentLength = body.total();
        }
        // Buffered because this is read a byte at a time.
        content = new BufferedInputStream(body.stream());
        // Set last, so a failure above leaves current null and the next call tries again.
        current = body;
    }

    /**
     * Opens a connection whose content starts at a position. An unsized stream that refuses the
     * range is reopened from the start.
     */
    private WebMediaFetch.Body openAt(long position) throws IOException {
        // POSITION is used while the kind is unknown and for files, and CARRY_ON for stations and
        // unsized streams.
        RangedReader.Whole whole = kind == null || kind == Kind.FILE
            ? RangedReader.Whole.POSITION
            : RangedReader.Whole.CARRY_ON;
        // A station is always asked from byte 0, whatever the position.
        long from = kind == Kind.ICECAST ? 0 : position;
        try {
            return reader.open(from, -1, whole);
        } catch (WebMediaFetch.Status e) {
            // A 416 answer (range not satisfiable) from an unsized stream is met by reopening from
            // byte 0.
            if (e.status() == 416 && kind == Kind.UNSIZED) {
                return reader.open(0, -1, whole);
            }
            // A server error is tried once more; anything else is passed on.
            if (e.status() < 500) {
                throw e;
            }
            // A status of 500 or above gets exactly one more request with the same arguments; if
            // that request fails too, its error is passed on.
            return reader.open(from, -1, whole);
        }
    }

    /**
     * A response with any ICY header is a radio station; otherwise it is a file when it has a size.
     */
    private static Kind kind(WebMediaFetch.Body body) {
        // Any one of these ICY headers is enough.
        if (body.header("icy-name") != null || body.header("icy-metaint") != null
            || body.header("icy-br") != null || body.header("icy-description") != null) {
            return Kind.ICECAST;
        }
        return body.total() >= 0 ? Kind.FILE : Kind.UNSIZED;
    }

    /** True when the failing call has not been retried yet and the thread was not asked to stop. */
    private boolean resumes(int attempt) {
        // Only the first failure of a call resumes, so a call makes at most two attempts; an
        // interrupted thread gets the error at once.
        if (attempt > 0 || Thread.currentThread().isInterrupted()) {
            return false;
        }
        // Dropping the broken body makes the next attempt open a new connection.
        drop();
        return true;
    }

    @Override
    public int read() throws IOException {
        // Each pass reconnects if resumes dropped the body, and then reads again at the unchanged
        // position.
        for (int attempt = 0; ; attempt++) {
            connect();
            try {
                int value = content.read();
                // End of stream (-1) leaves the position unchanged.
                if (value >= 0) {
                    position++;
                }
                return value;
            } catch (IOException e) {
                // A dropped connection is reopened once at the current position. Interruption is
                // not retried.
                if (!resumes(attempt)) {
                    throw e;
                }
            }
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        for (int attempt = 0; ; attempt++) {
            connect();
            try {
                // May return fewer than length bytes; the position grows only by what was read.
                int read = content.read(buffer, offset, length);
                if (read > 0) {
                    position += read;
                }
                return read;
            } catch (IOException e) {
                if (!resumes(attempt)) {
                    throw e;
                }
            }
        }
    }

    @Override
    public long skip(long count) throws IOException {
        for (int attempt = 0; ; attempt++) {
            connect();
            try {
                // The position advances by what the stream reports skipped, which can be less than
                // count.
                long skipped = content.skip(count);
                if (skipped > 0) {
                    position += skipped;
                }
                return skipped;
            } catch (IOException e) {
                if (!resumes(attempt)) {
                    throw e;
                }
            }
        }
    }

    @Override
    public int available() throws IOException {
        // Opens the connection if needed, so even available() can make a request.
        connect();
        return content.available();
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    protected void seekHard(long position) {
        // The connection is in the wrong place; the next read opens one at the new position.
        drop();
        this.position = position;
    }

    /** Only a stream of known size can seek. */
    @Override
    public boolean canSeekHard() {
        // contentLength stays Long.MAX_VALUE until an answer gave a total, so a stream without one
        // cannot seek.
        return contentLength != Long.MAX_VALUE;
    }

    @Override
    public List<AudioTrackInfoProvider> getTrackInfoProviders() {
        // Nothing is known before the first connection.
        if (current == null) {
            return List.of();
        }
        // The station's name and description from its ICY headers.
        AudioTrackInfoBuilder station = AudioTrackInfoBuilder.empty()
            .setTitle(current.header("icy-description"))
            .setAuthor(current.header("icy-name"));
        // With no description, the station's URL header becomes the title.
        if (station.getTitle() == null) {
            station.setTitle(current.header("icy-url"));
        }
        return List.of(station);
    }

    @Override
    public void close() {
        drop();
    }

    /** Closes the connection behind the stream. */
    private void drop() {
        // current is cleared before closing, so a close that throws still leaves the stream ready
        // to reconnect.
        WebMediaFetch.Body open = current;
        current = null;
        content = null;
        if (open != null) {
            open.close();
        }
    }
}
