/*
 * Runs one stream in this process on its own daemon thread. The host's commands arrive through
 * start, post and close and are queued, and run takes them in order and dispatches each by type to
 * configure, decode, encode, flush, reset or end. Decoded output comes back through picture and
 * pcm. A picture is either copied into a slot taken from the shared SlotPool, or, when it stays in
 * graphics memory, described in the slot and kept in onCard until the host releases it. download
 * jumps the queue to copy a card picture out. Close queues an end, but the end waits while onCard
 * still holds pictures, and released queues it again once the last one goes.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.Msg;
import dev.calbevel.armaweave.media.wire.SlotLayout;

import java.nio.MappedByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.Function;

/**
 * One stream in this process: one decoder or encoder, the pool of slots it shares with the host, and the
 * thread that drives both. Commands are queued and run on that thread alone.
 *
 * A slot is not freed when its picture is handed to the host but when the host says {@link #released}.
 */
final class Session implements ChildProvider.Output {
    /**
     * Session number, carried in every message sent to the host and in the thread's name.
     */
    final int id;

    // One command for the session's thread, with its payload.
    private record Cmd(int type, Object payload) {}
    /**
     * acquire blocks the session thread while release and closing may come from elsewhere, so
     * SlotPool guards its state with its own monitor.
     */
    final SlotPool pool = new SlotPool();

    private final Child child;
    /**
     * A deque so download can push its command to the front; take blocks the session thread until
     * a command arrives.
     */
    private final LinkedBlockingDeque<Cmd> queue = new LinkedBlockingDeque<>();

    /** Pictures still in graphics memory, by the slot that describes them. Touched from more than one
     ** thread, so every touch takes the lock. */
    private final Map<Integer, Picture> onCard = new HashMap<>();
    /// The card blocks the host has been sent: a picture's memory goes to it once, the rest carry the number.
    private final Set<Long> sentBlocks = new HashSet<>();

    /**
     * Daemon thread, so it does not keep the process alive on its own.
     */
    private final Thread thread;
    /** At most one of {@link #video}, {@link #sound} is set. */
    private ChildProvider.Video video;
    /// The video setup, kept to check which card pictures the host can import.
    private Msg.VideoSetup setup;

    private ChildProvider.Sound sound;

    // The decoder's resources now, and as last reported.
    private final long[] resNow = new long[4];
    /**
     * Copy of resNow at the last Resources message, compared against to avoid repeating an
     * unchanged report.
     */
    private final long[] resSent = new long[4];
    /** One side of an encoding, set when it is configured, and only ever used on the session's thread. */
    private ChildProvider.VideoEncoder videoEncoder;
    /**
     * Built from the encode setup's width, height, depth and hdrToSdr; every input picture passes
     * through it before encoding.
     */
    private InputFit fit;
    private ChildProvider.SoundEncoder soundEncoder;
    /**
     * Shared by both encoder kinds; built with child::send, the session id and the codec details.
     */
    private EncodedStream stream;

    /**
     * Stamped with each picture's pts when it is sent to the decoder, so picture can report how
     * long the decoder took; cleared on flush and reset.
     */
    private final WorkClock decodeClock = new WorkClock(true);
    /** Set when the session is closed; failures after that are not reported. */
    private volatile boolean closing;

    /**
     * Only builds the thread; nothing runs until start.
     */
    Session(Child child, int id) {
        this.child = child;
        this.id = id;
        this.thread = new Thread(this::run, "armaweave-media-decoder-" + id);
        thread.setDaemon(true);
    }

    /**
     * The setup command is queued before the thread starts, so the first command run is always the
     * configure.
     */
    void start(int type, Object setup) {
        queue.add(new Cmd(type, setup));
        thread.start();
    }

    void post(int type, Object payload) {
        queue.add(new Cmd(type, payload));
    }

    /**
     * closing is set first so failures from here on stay silent, then waiters in acquire are
     * woken, then type 7 is queued, which ends the session only once no card picture is held.
     */
    void close() {
        closing = true;
        pool.closing();
        queue.add(new Cmd(Msg.CLOSE, null));
    }

    /**
     * Sole consumer of the queue. A configure that opens no provider ends the session at once.
     * Type 7 ends it unless card pictures are still lent to the host, in which case released
     * queues another type 7 later. Interrupting the thread ends the session too.
     */
    private void run() {
        try {
            while (true) {
                Cmd c = queue.take();
                switch (c.type) {
                    case Msg.CONFIGURE_VIDEO:
                        if (!configureVideo((Msg.VideoSetup) c.payload)) { end(); return; }
                        break;
                    case Msg.CONFIGURE_AUDIO:
                        if (!configureAudio((Msg.AudioSetup) c.payload)) { end(); return; }
                        break;

                    case Msg.DECODE:
                        decode((Msg.Decode) c.payload);
                        break;
                    case Msg.FLUSH:
                        flush();
                        break;
                    case Msg.RESET:
                        reset();
                        break;
                    case Msg.CLOSE:
                        // Card memory must stay with the decoder while the host holds it, so the
                        // end waits for the last release.
                        if (!holding()) {
                            end();
                            return;
                        }
                        break;

                    case Msg.DOWNLOAD:
                        downloaded((Integer) c.payload);
                        break;
                    case Msg.CONFIGURE_VIDEO_ENCODER:
                        if (!configureEncoder((Msg.VideoEncodeSetup) c.payload)) { end(); return; }
                        break;
                    case Msg.CONFIGURE_AUDIO_ENCODER:
                        if (!configureEncoder((Msg.AudioEncodeSetup) c.payload)) { end(); return; }
                        break;
                    case Msg.ENCODE:
                        encode((Msg.Encode) c.payload);
                        break;
                    case Msg.ENCODE_AUDIO:
                        encodeAudio((Msg.EncodeAudio) c.payload);
                        break;
                    default:
                        throw new IllegalStateException("command " + c.type);
                }
            }
        } catch (InterruptedException e) {
            end();
        }
    }

    /**
     * Opens a video decoder from the first provider, in the host's order, that takes the stream.
     */
    private boolean configureVideo(Msg.VideoSetup s) {
        return open(s.order(), "decodes " + s.codec(),
                name -> child.usable(name, s.codec(), s.codecString(), s.description(), s.bitDepth()),
                p -> {
                    // setup is kept so imported can later check which card pictures the host can
                    // take.
                    video = p.openVideo(s); setup = s;
                    // Reports the decoder's request limit, whether it puts pictures on the card,
                    // and whether it fits or converts output; video decoders give no
                    // implementation name.
                    return new Opened(video.maxDecodeRequests(), video.onCard(), null, video.fitsOutput(), video.convertsOutput());
                });
    }

    private boolean configureAudio(Msg.AudioSetup s) {
        return open(s.order(), "decodes " + s.codec(),
                name -> child.usable(name, s.codec(), s.codecString(), s.description(), 0),
                p -> {
                    sound = p.openAudio(s);
                    // Audio decoding always allows one request and never reports card output.
                    return new Opened(1, false, null, false, false);
                });
    }

    private boolean configureEncoder(Msg.VideoEncodeSetup s) {
        return open(s.order(), "encodes " + s.codec(),
                name -> child.encoder(name, s.codec(), s.profile(), s.bitDepth(), s.width(), s.height()),
                p -> {
                    videoEncoder = p.openVideoEncoder(s);
                    fit = new InputFit(s.width(), s.height(), s.bitDepth(), s.hdrToSdr());
                    stream = new EncodedStream(child::send, id, s.codec(), s.codecString(), s.annexB());
                    // The on-card flag sent for an encoder is the provider's hardware flag.
                    return new Opened(videoEncoder.maxEncodeRequests(), p.hardware(), videoEncoder.implementation(), false, false);
                });
    }

    private boolean configureEncoder(Msg.AudioEncodeSetup s) {
        return open(s.order(), "encodes " + s.codec(),
                name -> child.encoder(name, s.codec(), s.profile(), 0, 0, 0),
                p -> {
                    soundEncoder = p.openAudioEncoder(s);
                    stream = new EncodedStream(child::send, id, s.codec(), s.codecString(), false);
                    return new Opened(1, false, soundEncoder.implementation(), false, false);
                });
    }

    /** What the opened provider reports to the host. */
    private record Opened(int maxRequests, boolean onCard, String implementation, boolean fitted, boolean converted) {}

    /** Opens the work on one provider. */
    private interface Opening {
        Opened open(ChildProvider provider) throws Exception;
    }

    /**
     * Tries providers in the host's order, skipping a name silently when usable gives null. The
     * first provider whose opening does not throw is reported in Configured, with the failures of
     * earlier ones as a note. For example, if a throws and b opens, the note reads "a:
     * <exception>; ". If none opens, Configured carries no provider and either the collected
     * failures or "no provider here" plus what, and false ends the session. LinkageError is caught
     * as well, so a provider whose classes fail to link is passed over.
     */
    private boolean open(String[] order, String what, Function<String, ChildProvider> usable, Opening opening) {
        StringBuilder why = new StringBuilder();
        for (String name : order) {
            var p = usable.apply(name);
            if (p == null) {
                continue;
            }
            try {
                var o = opening.open(p);
                child.send(new Msg.Configured(id, p.id(), o.implementation(), o.onCard(),
                        o.maxRequests(), null, why.length() == 0 ? null : why.toString(), o.fitted(),
                        o.converted()).write());
                return true;
            } catch (Exception | LinkageError e) {
                why.append(p.id()).append(": ").append(e).append("; ");
            }
        }
        child.send(new Msg.Configured(id, null, null, false, 0,
                why.length() == 0 ? "no provider here " + what : why.toString(), null).write());
        return false;
    }

    /**
     * Failures are sent as Failed rather than thrown, so the thread keeps running. Decoded with
     * the request's sequence number follows either way, with how many pictures the video decoder
     * holds (0 for audio), after any changed resources are reported.
     */
    private void decode(Msg.Decode d) {
        try {
            if (video != null) {
                // Stamped before decode, since pictures may be emitted through picture during the
                // call.
                decodeClock.sent(d.ptsNanos(), System.nanoTime());
                video.decode(d, this);
            } else {
                sound.decode(d, this);
            }
        } catch (Exception e) {
            if (!closing) {
                child.send(new Msg.Failed(id, e.toString()).write());
            }
        }
        reportResources();
        child.send(new Msg.Decoded(id, d.seq(), video != null ? video.held() : 0).write());
    }

    /** Reports the decoder's resources when they have changed since the last report. */
    private void reportResources() {
        // Nothing is sent for audio, when the decoder reports no resources, or when they match the
        // last report.
        if (video == null || !video.resources(resNow) || Arrays.equals(resNow, resSent)) {
            return;
        }
        System.arraycopy(resNow, 0, resSent, 0, resNow.length);
        child.send(new Msg.Resources(id, resNow[0], resNow[1], resNow[2], resNow[3]).write());
    }

    /** Encodes the picture in a slot the host filled, and answers with its sequence number. */
    private void encode(Msg.Encode e) {
        try {
            var m = pool.map(e.slot());
            int base = pool.base(e.slot());
            // The slot header's maxCll and mastering luminance go to fit alongside the picture
            // read from the slot.
            Picture p = fit.fit(
                    input(e), SlotLayout.maxCll(m, base), SlotLayout.maxMasteringLuminance(m, base));
            stream.sent(p.ptsNanos());
            videoEncoder.encode(p, e.keyFrame(), stream);
        } catch (Exception x) {
            if (!closing) {
                child.send(new Msg.Failed(id, x.toString()).write());
            }
        }
        // Sent even after a failure, so the host learns the request has finished.
        child.send(new Msg.Decoded(id, e.seq(), 0).write());
    }

    /** Reads the picture an ENCODE points at out of its slot. */
    private Picture input(Msg.Encode e) {
        var m = pool.map(e.slot());
        int base = pool.base(e.slot());
        // A completely written slot holds twice its generation.
        if (SlotLayout.state(m, base) != 2L * e.generation()) {
            throw new IllegalStateException("slot " + e.slot() + " was not complete");
        }
        int fmt = m.getInt(base + SlotLayout.FORMAT);
        int h = m.getInt(base + SlotLayout.HEIGHT);
        int n = SlotLayout.planeCount(fmt);
        var planes = SlotLayout.slices(m, base, pool.slotBytes(e.slot()) - SlotLayout.SLOT_HEADER,
                fmt, n, h);
        if (planes == null) {
            throw new IllegalStateException("slot " + e.slot() + " holds no picture an encoder takes");
        }
        int[] strides = new int[n];
        for (int i = 0; i < n; i++) {
            // Strides sit one int per plane from base + 40, the same place card writes its
            // pitches.
            strides[i] = m.getInt(base + SlotLayout.STRIDES + 4 * i);
        }
        return new Picture(fmt, m.getInt(base + SlotLayout.DEPTH), m.getInt(base + SlotLayout.WIDTH), h, planes,
                strides, m.getLong(base + SlotLayout.PTS), m.getLong(base + SlotLayout.DURATION),
                m.getInt(base + SlotLayout.PRIMARIES), m.getInt(base + SlotLayout.TRANSFER),
                m.getInt(base + SlotLayout.MATRIX), m.getInt(base + SlotLayout.RANGE), 0);
    }

    /**
     * Same shape as encode: the pts is handed to the stream before encoding, a failure becomes
     * Failed, and Decoded always follows.
     */
    private void encodeAudio(Msg.EncodeAudio a) {
        try {
            stream.sent(a.ptsNanos());
            soundEncoder.encode(a, stream);
        } catch (Exception x) {
            if (!closing) {
                child.send(new Msg.Failed(id, x.toString()).write());
            }
        }
        child.send(new Msg.Decoded(id, a.seq(), 0).write());
    }

    /**
     * Picks one side by what is configured, encoders first; only video decoding clears the clock
     * and re-reports resources. The completion message goes out after a failure too.
     */
    private void flush() {
        try {
            if (videoEncoder != null) {
                videoEncoder.flush(stream);
            } else if (soundEncoder != null) {
                soundEncoder.flush(stream);
            } else if (video != null) {
                video.flush(this);
                decodeClock.clear();
                reportResources();
            } else {
                sound.flush(this);
            }
        } catch (Exception e) {
            if (!closing) {
                child.send(new Msg.Failed(id, e.toString()).write());
            }
        }
        child.send(Msg.id(71, id));
    }

    /**
     * Drops the stream's pending output and the decode timings before resetting whichever side is
     * configured, and answers the same way flush does.
     */
    private void reset() {
        try {
            if (stream != null) {
                stream.clear();
            }
            decodeClock.clear();
            if (videoEncoder != null) {
                videoEncoder.reset();
            } else if (soundEncoder != null) {
                soundEncoder.reset();
            } else if (video != null) {
                video.reset();
            } else {
                sound.reset();
            }
        } catch (Exception e) {
            if (!closing) {
                child.send(new Msg.Failed(id, e.toString()).write());
            }
        }
        child.send(Msg.id(72, id));
    }

    /**
     * Forgets held card pictures without handing each back, closes whatever was opened, and in
     * finally drops the mappings and tells child the session is gone even if a close throws.
     * System.gc follows because a MappedByteBuffer's memory is only unmapped when the buffer is
     * collected.
     */
    private void end() {
        // Wakes an acquire that is waiting for a slot.
        pool.closing();
        try {
            synchronized (onCard) {
                onCard.clear();
            }
            if (video != null) {
                video.close();
            }
            if (sound != null) {
                sound.close();
            }
            if (videoEncoder != null) {
                videoEncoder.close();
            }
            if (fit != null) {
                fit.close();
            }
            if (soundEncoder != null) {
                soundEncoder.close();
            }
        } finally {
            pool.unmapAll();
            child.ended(id);
            System.gc();
        }
    }

    /**
     * Hands a decoded picture to the host: a card picture the host can import goes as its graphics memory,
     * any other is copied into a slot.
     */
    @Override
    public void picture(Picture p) throws Exception {
        // A card picture the host cannot import is rebuilt as a planes picture whose filler
        // downloads from the card, then passed through picture again. Its block goes back to the
        // decoder in finally, whether or not the copy worked. A card picture the host can import
        // has its block sent once, is described in a slot, and is kept in onCard until released.
        // Any other picture is copied into a slot.
        if (p.card() != null && !imported(p)) {
            // Kept now because p is replaced by the copy below.
            long block = p.card().id();
            try {
                // The host cannot import this memory, so the picture is copied out of it.
                p = planesOf(p);
                picture(p);
            } finally {
                video.releaseCard(block);
            }
            return;
        }
        if (p.card() != null) {
            sendBlock(p.card());
        }
        int slot = put(p);
        if (slot < 0) {
            return;  // Closing: the frame is dropped.
        }
        if (p.card() != null) {
            // Recorded only after the slot is fully written, so released can hand the block back.
            synchronized (onCard) {
                onCard.put(slot, p);
            }
        }
        // Tells the host how long the decoder took with this frame.
        child.send(new Msg.Frame(id, slot, pool.generation(slot), video.held(),
                decodeClock.took(p.ptsNanos(), System.nanoTime())).write());
    }

    /**
     @return whether the host can import this picture's graphics memory
     */
    private boolean imported(Picture p) {
        // Passes the memory kind, 1 for pictures deeper than 8 bits and 0 otherwise, and the
        // modifier.
        return setup.takes(p.card().kind(), p.bitDepth() > 8 ? 1 : 0, p.card().modifier());
    }

    /** Sends a block's memory the first time it is met, and its number only after. Fails if the host
     ** does not get it, rather than handing it a number for memory it never gained. */
    private void sendBlock(Picture.Card c) throws Exception {
        if (sentBlocks.contains(c.id())) {
            return;
        }
        var link = CardLink.get();
        // cardFds is only asked for when a link exists, because of the short-circuit.
        boolean offered = link != null && link.send(id, c.id(), c.kind(), c.sizes(), video.cardFds(c.id()));
        if (offered) {
            sentBlocks.add(c.id());
            return;
        }
        video.releaseCard(c.id());
        throw new IllegalStateException("the host did not get the picture's graphics memory");
    }

    /** Writes a picture into a free slot.
     @return the slot, or `-1` if the session was closed while waiting for it.
     */
    private int put(Picture p) throws Exception {
        // Each plane needs its stride times the rows SlotLayout gives for it; a card picture
        // passes no lengths and so asks for the smallest slot. acquire may block until the host
        // answers the NeedSlots sent by the asker. The write is bracketed by beginWrite and
        // endWrite with a fresh generation, which is the state input checks on the encoding side.
        int fmt = p.format();
        int n = SlotLayout.planeCount(fmt);
        // A picture that stays on card takes no slot memory — the host imports it — but it still takes
        // its slot generation.
        int[] lengths = new int[p.card() != null ? 0 : n];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = p.strides()[i] * SlotLayout.planeRows(fmt, i, p.height());
        }
        int slot = pool.acquire(
                SlotLayout.slotBytes(lengths), (bytes, count) -> child.send(new Msg.NeedSlots(id, bytes, count).write()));
        if (slot < 0) {
            // A card picture that gets no slot is handed back here, since no release will ever
            // come for it.
            if (p.card() != null) {
                video.releaseCard(p.card().id());
            }
            if (closing) {
                return -1;
            }
            throw new IllegalStateException("no memory for frames: the host refused more and holds none to give back");
        }
        try {
            var m = pool.map(slot);
            int base = pool.base(slot);
            // The same generation is sent with the Frame message by picture.
            long gen = pool.nextGeneration(slot);
            SlotLayout.beginWrite(m, base, gen);
            header(m, base, p);
            if (p.card() != null) {
                card(m, base, p.card());
            } else {
                planes(p, m, base, lengths);
            }
            SlotLayout.endWrite(m, base, gen);
        } catch (Exception e) {
            // The slot was never handed to the host, so it goes straight back to the pool.
            pool.release(slot);
            throw e;
        }
        return slot;
    }

    private static void header(MappedByteBuffer m, int base, Picture p) {
        SlotLayout.writeHeader(m, base, p.format(), p.bitDepth(), p.width(), p.height(), p.ptsNanos(),
                p.durationNanos(), p.primaries(), p.transfer(), p.matrix(), p.range(), p.rotation(), p.card() != null ? SlotLayout.FLAG_CARD : 0);
    }

    /** Writes where a card picture and its two planes live in graphics memory. */
    private static void card(MappedByteBuffer m, int base, Picture.Card c) {
        // The coded pair, the two offsets (narrowed to int), pitches, plane objects and fourccs
        // are written where the host reads them; the pitches share the place of a planes picture's
        // strides.
        m.putInt(base + SlotLayout.CARD_KIND, c.kind())
                .putLong(base + SlotLayout.CARD_ID, c.id())
                .putLong(base + SlotLayout.CARD_MODIFIER, c.modifier())
                .putInt(base + SlotLayout.CARD_CODED, c.coded()[0])
                .putInt(base + SlotLayout.CARD_CODED + 4, c.coded()[1]);
        for (int i = 0; i < 2; i++) {
            m.putInt(base + SlotLayout.OFFSETS + 4 * i, (int) c.offsets()[i])
                    .putInt(base + SlotLayout.STRIDES + 4 * i, c.pitches()[i])
                    .putInt(base + SlotLayout.CARD_PLANE_OBJECT + 4 * i, c.planeObject()[i])
                    .putInt(base + SlotLayout.CARD_FOURCC + 4 * i, c.fourcc()[i]);
        }
    }

    /**
     * writePlaces records the plane layout and returns each plane's offset inside the data area; a
     * picture with a filler writes itself, the others are copied.
     */
    private static void planes(Picture p, MappedByteBuffer m, int base, int[] lengths) throws Exception {
        int[] offsets = SlotLayout.writePlaces(m, base, p.strides(), lengths);
        if (p.filler() != null) {
            fill(p, m, base, offsets);
        } else {
            copy(p, m, base, offsets, lengths);
        }
    }

    /** The host is done with a slot: a card picture in it goes back to the decoder, and a closing session
     ** ends once it holds no more. */
    void released(int slot) {
        // The card block goes back to the decoder before the slot is freed; pool.release throws if
        // the host did not hold the slot. When closing and this was the last card picture held,
        // CLOSE is queued again so the session can end.
        Picture p;
        synchronized (onCard) {
            p = onCard.remove(slot);
        }
        if (p != null) {
            video.releaseCard(p.card().id());
        }
        pool.release(slot);
        if (closing && p != null && !holding()) {
            queue.add(new Cmd(Msg.CLOSE, null));
        }
    }

    /** Whether the decoder still holds any picture on card. A session is not ended while true. */
    private boolean holding() {
        synchronized (onCard) {
            return !onCard.isEmpty();
        }
    }

    /** Asks for a card picture to be copied into a slot, ahead of the work already queued. */
    void download(int slot) {
        queue.addFirst(new Cmd(Msg.DOWNLOAD, slot));
    }

    /**
     * Copies the card picture held in slot from into a new slot, and answers Downloaded with that
     * slot and its generation. When from holds no card picture, or the copy fails, it answers with
     * slot -1 and generation 0. A failure is only logged, not sent as Failed. When closing, the
     * pool is reopened so acquire can wait for a slot, and closed again afterwards.
     */
    private void downloaded(int from) {
        Picture card;
        synchronized (onCard) {
            card = onCard.get(from);
        }
        int slot = -1;
        // A closing pool is reopened for this one copy.
        boolean closed = closing;
        if (closed) {
            pool.reopen();
        }
        try {
            if (card != null) {
                slot = put(planesOf(card));
            }
        } catch (Exception e) {
            child.send(new Msg.Log("a picture could not be copied out of graphics memory: " + e).write());
        } finally {
            if (closed) {
                pool.closing();
            }
        }
        reportResources();
        child.send(new Msg.Downloaded(id, from, slot, slot < 0 ? 0 : pool.generation(slot)).write());
    }

    /** The same picture as planes, to be copied out of graphics memory into a slot. */
    private Picture planesOf(Picture c) {
        // The first stride comes from the width and the second from the width rounded up to even,
        // each rounded up to 64. For width 1917 at 10 bits: 1917 × 2 = 3834 rounds to 3840, and
        // 1918 × 2 = 3836 also rounds to 3840. The filler downloads the block into the slot at the
        // offsets and strides it is given.
        int bytes = c.bitDepth() > 8 ? 2 : 1;
        // Rows aligned to 64 bytes.
        int[] strides = {
            ((c.width() * bytes + 63) & ~63),
            (((c.width() + 1) & ~1) * bytes + 63) & ~63
        };
        long block = c.card().id();
        return new Picture(
                1,
                c.bitDepth(),
                c.width(),
                c.height(),
                null,
                strides,
                c.ptsNanos(),
                c.durationNanos(),
                c.primaries(),
                c.transfer(),
                c.matrix(),
                c.range(),
                c.rotation(),
                (slot, offsets, st) -> video.downloadCard(block, slot, offsets, st));
    }

    private static void fill(Picture p, MappedByteBuffer m, int base, int[] offsets) throws Exception {
        int[] absolute = new int[offsets.length];
        for (int i = 0; i < absolute.length; i++) {
            // Absolute positions in the mapping: the slot's base, plus its 256-byte header, plus
            // the plane's offset.
            absolute[i] = base + SlotLayout.SLOT_HEADER + offsets[i];
        }
        p.filler().write(m, absolute, p.strides());
    }

    private static void copy(Picture p, MappedByteBuffer m, int base, int[] offsets, int[] lengths) {
        for (int i = 0; i < offsets.length; i++) {
            // Duplicates keep the source's and the shared mapping's positions untouched. clear
            // resets the position to 0 before the limit is set, so exactly lengths[i] bytes are
            // copied from the plane's start.
            var src = p.planes()[i].duplicate();
            src.clear();
            src.limit(lengths[i]);
            var dst = m.duplicate();
            dst.position(base + SlotLayout.SLOT_HEADER + offsets[i]);
            dst.put(src);
        }
    }

    /** Sends decoded audio to the host as it is. */
    @Override
    public void pcm(long ptsNanos, int sampleRate, int channels, int format, byte[] pcm) {
        child.send(new Msg.Audio(id, ptsNanos, sampleRate, channels, format, pcm).write());
    }
}
