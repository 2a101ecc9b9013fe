/*
 * The media process's entry point, as process.Launch starts it. It reads the bootstrap the host
 * writes to standard input, connects back over the Unix socket named there, creates and readies
 * every provider it can (a provider the host disabled is created but not loaded), then serves the
 * host through Child until it is told to stop or the host goes away.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.child.apple.AppleProvider;
import dev.calbevel.armaweave.media.child.bundled.BundledProvider;
import dev.calbevel.armaweave.media.child.libavcodec.LibavcodecProvider;
import dev.calbevel.armaweave.media.child.libavcodec.PackProvider;
import dev.calbevel.armaweave.media.child.libavcodec.VaapiProvider;
import dev.calbevel.armaweave.media.child.nvdec.NvProvider;
import dev.calbevel.armaweave.media.child.nvenc.NvEncProvider;
import dev.calbevel.armaweave.media.child.openh264.OpenH264Provider;
import dev.calbevel.armaweave.media.child.windows.DxvaProvider;
import dev.calbevel.armaweave.media.child.windows.MediaFoundationProvider;
import dev.calbevel.armaweave.media.wire.Msg;

import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** The main class of the media process. */
public final class DecoderMain {

    /** Every provider this process knows, in the order they are reported. */
    private static final List<Supplier<ChildProvider>> PROVIDERS = List.of(
            BundledProvider::new, LibavcodecProvider::new, VaapiProvider::new, NvProvider::new,
            NvEncProvider::new, AppleProvider::new, MediaFoundationProvider::new, DxvaProvider::new,
            OpenH264Provider::new, PackProvider.Software::new, PackProvider.Card::new);

    private DecoderMain() {
    }

    public static void main(String[] args) throws Exception {
        if (!Arrays.asList(args).contains(Msg.FLAG)) {
            System.err.println("this is the media process; it is started by its host");
            System.exit(2);
        }
        var boot = Msg.Bootstrap.readFrom(System.in);
        if (boot.version() != Msg.VERSION) {
            System.err.println("the host speaks version " + boot.version() + ", not " + Msg.VERSION);
            QuickExit.now(3);
        }
        var channel = SocketChannel.open(UnixDomainSocketAddress.of(boot.socket()));
        CardLink.open(boot);
        QuickExit.now(new Child(boot, providers(boot), channel).run());
    }

    /** The providers that could be created, each readied unless the host disabled it. */
    static List<ChildProvider> providers(Msg.Bootstrap boot) {
        List<String> disabled = boot.disabled() == null ? List.of() : Arrays.asList(boot.disabled());
        List<ChildProvider> out = new ArrayList<>();
        for (var make : PROVIDERS) {
            try {
                var p = make.get();
                if (!disabled.contains(p.id())) {
                    p.init(boot);
                }
                out.add(p);
            } catch (RuntimeException | LinkageError e) {
                System.err.println("a provider could not be created: " + e);
            }
        }
        return out;
    }
}
