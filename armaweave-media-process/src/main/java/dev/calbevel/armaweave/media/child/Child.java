/*
 * The media process's core: the providers it could create, the link to the host, and the sessions
 * and container readers running in it. Every message from the host arrives on the link's read
 * thread and is handed by type to the session or reader whose id it carries; a configure, a reader
 * open or an encoder listing is answered here. The process ends on SHUTDOWN or when the host's
 * side of the link closes.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.In;
import dev.calbevel.armaweave.media.wire.Limit;
import dev.calbevel.armaweave.media.wire.Link;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One media process: its providers, its link to the host and its sessions. */
final class Child implements Link.Handler {

    /**
     * The bootstrap read at start; its token is echoed back in Hello.
     */
    private final Msg.Bootstrap boot;
    private final List<ChildProvider> providers;
    private final Link link;
    /**
     * Sessions and readings are keyed by the id the host puts in each message; CLOSE looks one id
     * up in both maps.
     */
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, Reading> readings = new ConcurrentHashMap<>();
    /**
     * run() waits on this latch of count one until closed() counts it down; exitCode stays 0
     * unless the link ended with a reason.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile int exitCode;

    Child(Msg.Bootstrap boot, List<ChildProvider> providers, SocketChannel channel) {
        this.boot = boot;
        this.providers = providers;
        // The link calls message() and closed() on this object.
        this.link = new Link(channel, "armaweave-media-child", this);
    }

    /** Says hello with every provider, then serves the host until the link ends; the exit code. */
    int run() throws InterruptedException {
        // The link is started before Hello goes out; Hello carries the wire version, the bootstrap
        // token, this process's pid and one ProviderInfo per provider.
        link.start();
        send(new Msg.Hello(Msg.VERSION, boot.token(), ProcessHandle.current().pid(), infos()).write());
        done.await();
        return exitCode;
    }

    void send(ByteBuffer message) {
        link.send(message);
    }

    /** A session has ended and takes no more commands. */
    void ended(int id) {
        // Only sessions are removed here; readings leave their map on CLOSE.
        sessions.remove(id);
    }

    /** The provider named, when it decodes the stream; null otherwise. */
    ChildProvider usable(String name, String codec, String codecString, byte[] description, int bitDepth) {
        // Returns null for an unknown name, a provider that does not decode, or a codec missing
        // from codecs(). Every Limit naming this codec must then accept the codec string,
        // description and bit depth. For example, with two Limits for the codec, one refusal is
        // enough for null, while a codec with no Limit passes whole.
        ChildProvider p = named(name);
        if (p == null || !p.decodes() || !Arrays.asList(p.codecs()).contains(codec)) {
            return null;
        }
        for (Limit l : p.limits()) {
            if (l.codec().equals(codec) && !l.accepts(codecString, description, bitDepth)) {
                return null;
            }
        }
        return p;
    }

    /** The provider named, when it encodes the stream; null otherwise. */
    ChildProvider encoder(String name, String codec, int profile, int bitDepth, int width, int height) {
        // Works like usable() over encodes() and encodeLimits(); each Limit for the codec must
        // both take the profile and bit depth and fit width by height.
        ChildProvider p = named(name);
        if (p == null || !Arrays.asList(p.encodes()).contains(codec)) {
            return null;
        }
        for (Limit l : p.encodeLimits()) {
            if (l.codec().equals(codec) && (!l.takes(profile, bitDepth) || !l.fits(width, height))) {
                return null;
            }
        }
        return p;
    }

    /**
     * Linear search in list order, so if two providers share an id the first one wins.
     */
    private ChildProvider named(String name) {
        for (ChildProvider p : providers) {
            if (p.id().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * One ProviderInfo per provider in list order, with Limits written as strings by Limit.encode;
     * EncoderReport reuses this, so it reflects encoders readied since Hello.
     */
    private Msg.ProviderInfo[] infos() {
        var out = new Msg.ProviderInfo[providers.size()];
        for (int i = 0; i < out.length; i++) {
            var p = providers.get(i);
            out[i] = new Msg.ProviderInfo(p.id(), p.kind(), p.hardware(), p.onByDefault(), p.decodes(),
                    p.codecs(), p.libraries(), encoded(p.limits()), p.encodes(), encoded(p.encodeLimits()),
                    p.demuxes(), p.scalesOutput(), p.convertsOutput());
        }
        return out;
    }

    private static String[] encoded(Limit[] limits) {
        return Arrays.stream(limits).map(Limit::encode).toArray(String[]::new);
    }

    @Override
    public void message(int type, In in) throws Exception {
        // The four CONFIGURE types create sessions. Per-session and per-reading commands go to the
        // entry with the message's id and are dropped when no entry has it. An unknown type throws
        // IOException back to the link.
        switch (type) {
            case Msg.CONFIGURE_VIDEO -> open(type, Msg.VideoSetup.read(in), Msg.VideoSetup::id);
            case Msg.CONFIGURE_AUDIO -> open(type, Msg.AudioSetup.read(in), Msg.AudioSetup::id);
            case Msg.CONFIGURE_VIDEO_ENCODER -> open(type, Msg.VideoEncodeSetup.read(in), Msg.VideoEncodeSetup::id);
            case Msg.CONFIGURE_AUDIO_ENCODER -> open(type, Msg.AudioEncodeSetup.read(in), Msg.AudioEncodeSetup::id);
            case Msg.DECODE -> {
                var d = Msg.Decode.read(in);
                post(d.id(), type, d);
            }
            case Msg.ENCODE -> {
                var e = Msg.Encode.read(in);
                post(e.id(), type, e);
            }
            case Msg.ENCODE_AUDIO -> {
                var a = Msg.EncodeAudio.read(in);
                post(a.id(), type, a);
            }
            // FLUSH and RESET carry nothing but the id.
            case Msg.FLUSH, Msg.RESET -> post(in.i32(), type, null);
            case Msg.CLOSE -> {
                int id = in.i32();
                // The session is closed but left in the map; it leaves only through ended().
                var s = sessions.get(id);
                if (s != null) {
                    s.close();
                }
                var r = readings.remove(id);
                if (r != null) {
                    r.close();
                }
            }
            case Msg.SLOTS -> slots(Msg.Slots.read(in));
            // A release for an id with no session is ignored.
            case Msg.RELEASE -> {
                var r = Msg.Release.read(in);
                var s = sessions.get(r.id());
                if (s != null) {
                    s.released(r.slot());
                }
            }
            case Msg.DOWNLOAD -> {
                var d = Msg.Download.read(in);
                var s = sessions.get(d.id());
                if (s != null) {
                    s.download(d.slot());
                } else {
                    // An unknown session still gets a Downloaded reply, with -1 and 0, so the
                    // host's request is answered.
                    send(new Msg.Downloaded(d.id(), d.slot(), -1, 0).write());
                }
            }
            case Msg.ENCODERS -> encoders(in.strs());
            // The reading is registered before its open is queued, so later DEMUX_READ, DEMUX_SEEK
            // and BYTES messages find it. Open runs on the reading's own thread because it waits
            // in fetch() for a BYTES message that only this read thread can deliver; run here,
            // that wait could never end.
            case Msg.DEMUX_OPEN -> {
                var s = Msg.DemuxSetup.read(in);
                var r = new Reading(s.id(), s.length());
                readings.put(s.id(), r);
                r.run(() -> r.open(s));
            }
            case Msg.DEMUX_READ -> {
                var d = Msg.DemuxRead.read(in);
                var r = readings.get(d.id());
                if (r != null) {
                    r.run(() -> r.read(d.max()));
                }
            }
            case Msg.DEMUX_SEEK -> {
                var d = Msg.DemuxSeek.read(in);
                var r = readings.get(d.id());
                if (r != null) {
                    r.run(() -> r.seek(d.micros()));
                }
            }
            // Completes the future that the blocked fetch() created just before it sent
            // READ_BYTES.
            case Msg.BYTES -> {
                var b = Msg.Bytes.read(in);
                var r = readings.get(b.id());
                if (r != null) {
                    r.bytes.complete(b.data());
                }
            }
            // Only closes the link; run() returns through closed().
            case Msg.SHUTDOWN -> link.close();
            default -> throw new IOException("unknown message type " + type);
        }
    }

    /**
     * The session is put in the map before start(), so messages for its id that arrive while it
     * starts can find it.
     */
    private <T> void open(int type, T setup, java.util.function.ToIntFunction<T> id) {
        var s = new Session(this, id.applyAsInt(setup));
        sessions.put(s.id, s);
        s.start(type, setup);
    }

    private void post(int id, int type, Object payload) {
        var s = sessions.get(id);
        if (s != null) {
            s.post(type, payload);
        }
    }

    /** A segment of slots for a session, or the host's refusal to give more. */
    private void slots(Msg.Slots m) {
        var s = sessions.get(m.id());
        if (s == null) {
            return;
        }
        if (m.segment() < 0) {
            s.pool.refused();
            return;
        }
        try {
            s.pool.add(m);
            send(new Msg.Mapped(m.id(), m.segment()).write());
        } catch (IOException e) {
            send(new Msg.Failed(m.id(), e.toString()).write());
            s.pool.refused();
        }
    }

    /** Readies the encoders of the providers named, each knowing those ranked before it, and lists them all. */
    private void encoders(String[] names) {
        List<ChildProvider> earlier = new ArrayList<>();
        for (ChildProvider p : providers) {
            if (Arrays.asList(names).contains(p.id())) {
                try {
                    // A copy, so adding to earlier later does not change what this provider was
                    // given.
                    p.prepareEncoders(List.copyOf(earlier));
                } catch (RuntimeException | LinkageError e) {
                    System.err.println(p.id() + ": no encoders: " + e);
                }
                earlier.add(p);
            }
        }
        send(new Msg.EncoderReport(infos()).write());
    }

    @Override
    public void closed(Throwable reason) {
        // A null reason is a normal end and leaves the exit code at 0.
        if (reason != null) {
            System.err.println("the link to the host ended: " + reason);
            exitCode = 1;
        }
        // Every session and reading is closed before run() is released.
        for (Session s : sessions.values()) {
            s.close();
        }
        for (Reading r : readings.values()) {
            r.close();
        }
        done.countDown();
    }

    /** One container read for the host, on its own thread, fetching its bytes from the host. */
    private final class Reading {
        final int id;
        final long length;
        /**
         * A single-thread executor runs one reading's open, reads, seeks and close in order. A
         * fetch blocked on it holds back neither the link thread nor other readings, and the
         * daemon flag keeps it from holding the JVM open.
         */
        final ExecutorService thread;
        /** The answer to the READ_BYTES in flight. */
        volatile CompletableFuture<byte[]> bytes = new CompletableFuture<>();
        private volatile boolean closed;
        /**
         * Set by open() and used by read, seek and close, all on the reading's thread.
         */
        private ChildProvider.Demux demux;

        Reading(int id, long length) {
            this.id = id;
            this.length = length;
            this.thread = Executors.newSingleThreadExecutor(r -> {
                var t = new Thread(r, "armaweave-media-demux-" + id);
                t.setDaemon(true);
                return t;
            });
        }

        void run(Runnable work) {
            thread.execute(work);
        }

        /** Opens the container with the first provider in the host's order that reads it. */
        void open(Msg.DemuxSetup s) {
            // Collects each failed provider's error. After a success it goes along as a note in
            // Configured; if every provider fails it becomes the error, or a fixed message when no
            // listed provider reads containers.
            StringBuilder why = new StringBuilder();
            for (String name : s.order()) {
                var p = named(name);
                if (p == null || !p.demuxes()) {
                    continue;
                }
                try {
                    // The cursor pulls the source through fetch() and is told its total length.
                    demux = p.openDemux(s, new AvioCursor(this::fetch, length));
                    send(demux.tracks(id).write());
                    send(new Msg.Configured(id, p.id(), null, false, 1, null,
                            why.length() == 0 ? null : why.toString()).write());
                    return;
                } catch (Exception | LinkageError e) {
                    why.append(p.id()).append(": ").append(e).append("; ");
                }
            }
            send(new Msg.Configured(id, null, null, false, 0,
                    why.length() == 0 ? "no provider here reads containers" : why.toString(), null).write());
        }

        /** Asks the host for bytes of the source and waits for them. */
        private byte[] fetch(long offset, int n) throws IOException {
            // The fresh future is made before the closed check. If close() ran earlier, this
            // throws; if close() runs after this line, it fails this new future, so get() does not
            // wait forever.
            bytes = new CompletableFuture<>();
            if (closed) {
                throw new IOException("closed");
            }
            send(new Msg.ReadBytes(id, offset, n).write());
            try {
                // Blocks the reading's thread until BYTES arrives or close() fails the future.
                return bytes.get();
            } catch (Exception e) {
                throw new IOException("no bytes from the host", e);
            }
        }

        void read(int max) {
            List<Msg.Packet> out = new ArrayList<>();
            try {
                // more false means the end of the content, sent as the end flag. On an error, the
                // packets gathered so far are still sent with the error text and the end flag set.
                boolean more = demux.read(out, max);
                send(new Msg.Packets(id, !more, null, out.toArray(new Msg.Packet[0])).write());
            } catch (IOException | RuntimeException e) {
                send(new Msg.Packets(id, true, e.toString(), out.toArray(new Msg.Packet[0])).write());
            }
        }

        void seek(long micros) {
            try {
                demux.seek(micros);
                // A successful seek is answered with an empty, not-ended Packets message.
                send(new Msg.Packets(id, false, null, new Msg.Packet[0]).write());
            } catch (IOException | RuntimeException e) {
                send(new Msg.Packets(id, true, e.toString(), new Msg.Packet[0]).write());
            }
        }

        void close() {
            // Marks closed and fails the pending future first, so a blocked fetch wakes. The demux
            // is then closed on its own thread after any queued work, and shutdown lets those
            // queued tasks finish.
            closed = true;
            bytes.completeExceptionally(new IOException("closed"));
            thread.execute(() -> {
                if (demux != null) {
                    demux.close();
                }
            });
            thread.shutdown();
        }
    }
}
