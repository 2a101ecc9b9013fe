/*
 * Offers OpenH264 AVC decoding, and encoding when the bridge carries it, on Linux only. init runs
 * once per process. It loads the armaweave_os bridge and checks two ABI numbers to set the bridge
 * and encoder flags, which decide what codecs and encodes advertise. Opening a decoder or encoder
 * first calls load. load picks the pack entry, checks the file's SHA-256 against the entry and
 * loads it into both bridges, remembering the path. All static state is shared across instances
 * and guarded by the class lock that init and load both take.
 */
package dev.calbevel.armaweave.media.child.openh264;

import dev.calbevel.armaweave.media.child.ChildProvider;
import dev.calbevel.armaweave.media.child.NativeLoader;
import dev.calbevel.armaweave.media.wire.Limit;
import dev.calbevel.armaweave.media.wire.Msg;
import dev.calbevel.armaweave.media.wire.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Software H.264 through OpenH264, brought in as a pack and loaded from it.
 *
 * <p>Only offered on Linux. The pack's file is checked against the SHA-256 its entry pins before it
 * is loaded.
 */
public final class OpenH264Provider implements ChildProvider {

    public static final String ID = "openh264";

    /** Settled once per process by init. */
    private static boolean bridge;
    private static boolean encoder;
    private static boolean tried;
    /**
     * The path last loaded successfully; a different path is verified and loaded again.
     */
    private static String loaded;

    @Override public String id() { return ID; }
    @Override public int kind() { return 2; }
    @Override public boolean hardware() { return false; }

    @Override public boolean onByDefault() { return false; }

    @Override
    public void init(Msg.Bootstrap boot) {
        synchronized (OpenH264Provider.class) {
            // tried is set before any check, so a failed attempt is never repeated in this
            // process.
            if (tried) return;
            tried = true;
            String key = Platform.key();
            // Leaving both flags false means no codec is advertised off Linux or on an unknown
            // platform.
            if (key == null || !key.startsWith("linux")) return;   // Linux only
            // why stays null when the bridge loaded.
            String why = NativeLoader.load(boot.nativesFolder(), "armaweave_os");
            // A bridge with another ABI number leaves bridge false without any message, since why
            // is still null.
            try { if (why == null) bridge = OhNative.abi0() == 2; }
            catch (LinkageError e) { why = e.toString(); }
            // The encoder needs a usable decoder bridge and encoder ABI 1; a missing encoder
            // native only turns encoding off, silently.
            try { encoder = bridge && OhEncNative.abi0() == 1; }
            catch (LinkageError e) { encoder = false; }   // a bridge without the encoder
            if (why != null) System.err.println("OpenH264 bridge: not available: " + why);
        }
    }

    @Override
    public String[] codecs() {
        return bridge ? new String[] {"AVC"} : new String[0];
    }

    @Override public String[] libraries() { return new String[] {"libarmaweave_os", "armaweave_os", "libopenh264"}; }

    @Override public String[] encodes() { return encoder ? new String[] {"AVC"} : new String[0]; }

    @Override
    public Limit[] encodeLimits() {
        // Encoding advertises profiles 77 and 100 on top of the 66 that decoding advertises.
        return new Limit[] {Limit.h264(8, 66, 77, 100)};
    }

    @Override
    public VideoEncoder openVideoEncoder(Msg.VideoEncodeSetup setup) throws Exception {
        // The library is verified and loaded before the constructor's open0 runs.
        load(setup.packs());
        return new OhEncoder(setup);
    }

    @Override
    public Limit[] limits() {
        return new Limit[] {Limit.h264(8, 66)};
    }

    @Override
    public Video openVideo(Msg.VideoSetup setup) throws Exception {
        load(setup.packs());
        return new OhVideo(setup.description());
    }

    @Override
    public Sound openAudio(Msg.AudioSetup setup) {
        throw new IllegalStateException("OpenH264 decodes video only");
    }

    // --- the library, the first time a track needs it ---

    /** Verify the pack's file and load it, once per path. */
    private static synchronized void load(String[] packs) throws IOException {
        String entry = null;
        // An entry looks like id|digest|path; if several start with this id, the last one wins.
        if (packs != null) for (String p : packs) if (p.startsWith(ID + '|')) entry = p;
        if (entry == null) throw new IOException("the OpenH264 pack is not installed or is off");
        // The limit of 3 keeps any further '|' inside the path.
        String[] f = entry.split("\\|", 3);   // id, digest, path
        if (f.length < 3) throw new IOException("bad pack entry");
        // A path already loaded skips hashing and loading.
        if (f[2].equals(loaded)) return;
        // The file must match the digest its pack entry pins.
        Path file = Path.of(f[2]);
        try {
            // The whole file is read into memory, and the lowercase hex digest is compared
            // ignoring case.
            String got = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
            if (!got.equalsIgnoreCase(f[1])) {
                throw new IOException(file + " does not match its pinned SHA-256");
            }
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-256, so this is not expected to occur.
            throw new IllegalStateException(e);
        }
        // The decoder must load; the encoder is loaded only when the bridge has one.
        String why = OhNative.load0(file.toAbsolutePath().toString());
        // The encoder library is loaded only if the decoder loaded and init found the encoder
        // natives.
        if (why == null && encoder) why = OhEncNative.load0(file.toAbsolutePath().toString());
        if (why != null) throw new IOException("OpenH264 would not load: " + why);
        // The path is recorded only after every load succeeded, so a failure is tried again on the
        // next open.
        loaded = f[2];
    }
}
