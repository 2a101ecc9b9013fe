/*
 * Exposes the codec pack as two child providers that differ only in the card flag fixed at
 * construction, which every method consults. The software one decodes many codecs, encodes audio
 * and video, and demuxes. The card one offers AVC and HEVC video only and throws on audio and
 * containers. Everything reports nothing when Platform.key() is null. A card provider must run
 * prepareEncoders with the providers ranked earlier before encodes or encodeLimits report
 * anything; that step also records the card encoders that openVideoEncoder later narrows per
 * codec.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import dev.calbevel.armaweave.media.child.AvioCursor;
import dev.calbevel.armaweave.media.child.ChildProvider;
import dev.calbevel.armaweave.media.wire.Limit;
import dev.calbevel.armaweave.media.wire.Msg;
import dev.calbevel.armaweave.media.wire.Platform;

import java.util.List;
import java.util.function.BiPredicate;

/**
 * Decode and encode through the codec pack, under two identities: the software pack and the card pack,
 * which takes video only and reads no containers.
 */
public abstract class PackProvider implements ChildProvider {

  /**
   * Read once at class load from os.name; these flags pick the per-platform paths for card claims,
   * encoder names, decoder labels and device selection.
   */
  private static final boolean MAC = System.getProperty("os.name", "").startsWith("Mac");

  private static final boolean WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

  /** What the software pack decodes: AVC up to ten bits, HEVC up to twelve. */
  private static final Limit[] SOFTWARE_LIMITS = {
      new Limit("AVC", new int[0], 10, false),
      new Limit("HEVC", new int[0], 12, false)
  };

  /** The same ceilings, claimed as hardware decode. */
  private static final Limit[] CARD_LIMITS = {
      new Limit("AVC", new int[0], 10, true),
      new Limit("HEVC", new int[0], 12, true)
  };

  /** The pack's libraries, under their plain and their versioned file names. */
  private static final String[] LIBRARIES = {
      "libavcodec", "libavutil", "libavformat",
      "avcodec-62", "avutil-60", "avformat-62"
  };

  private final String id;

  /**
   * False for Software and true for Card; it selects every branch below.
   */
  private final boolean card;
  /** Null until a card provider has read its encode claims. */
  private volatile Limit[] cardClaims;

  PackProvider(String id, boolean card) {
    this.id = id;
    this.card = card;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public int kind() {
    // Both identities report the same kind.
    return 2;
  }

  @Override
  public boolean hardware() {
    return card;
  }

  @Override
  public boolean onByDefault() {
    return false;
  }

  @Override
  public void init(Msg.Bootstrap boot) {
    // Both identities load the same bridge from the bootstrap message.
    AvLibrary.bridge(boot);
  }

  @Override
  public String[] codecs() {
    if (Platform.key() == null) {
      return new String[0];
    }
    // The card decodes only what its limits cover.
    return card
        ? new String[] {"AVC", "HEVC"}
        : new String[] {
          "AVC", "HEVC", "AAC", "AC3", "EAC3", "DTS", "TRUEHD",
          "MPEG1", "MPEG2", "MPEG4", "WMV1", "WMV2", "WMV3", "VC1",
          "MP2", "WMA1", "WMA2", "WMAPRO", "MSMPEG4V2", "MSMPEG4V3",
          "H263", "FLV1", "MSMPEG4V1"
        };
  }

  @Override
  public Limit[] limits() {
    // Returns a fresh copy of the array on each call, so a caller changing it leaves the shared
    // table intact.
    return (card ? CARD_LIMITS : SOFTWARE_LIMITS).clone();
  }

  @Override
  public String[] libraries() {
    return LIBRARIES.clone();
  }

  /** The card encoders found when the claims were read; NONE until then and off the card provider. */
  private volatile EncoderTable.Cards cards = EncoderTable.Cards.NONE;

  @Override
  public synchronized void prepareEncoders(List<ChildProvider> earlier) {
    if (card && cardClaims == null) {
      readCardClaims(earlier);
    }
  }

  @Override
  public String[] encodes() {
    // Codec names come from encodeLimits, so a card provider returns an empty list until
    // prepareEncoders has run.
    Limit[] limits = encodeLimits();
    String[] out = new String[limits.length];
    for (int i = 0; i < out.length; i++) {
      out[i] = limits[i].codec();
    }
    return out;
  }

  /**
   * Reads what the card may encode, leaving to the earlier providers what they already offer: VideoToolbox
   * on Macs, elsewhere NVENC, VAAPI and the vendor encoders.
   */
  private void readCardClaims(List<ChildProvider> earlier) {
    // With no platform key the claims become an empty array, not null, so prepareEncoders will not
    // read them again.
    if (Platform.key() == null) {
      cardClaims = new Limit[0];
    } else if (MAC) {
      // On Macs only VideoToolbox is weighed and cards stays NONE. The card claims anything only
      // when CardOffer.videoToolbox says yes, after being told whether an earlier provider already
      // has VideoToolbox.
      cardClaims = CardOffer.videoToolbox(earlier(earlier, CardOffer::ownVideoToolbox))
          ? CardOffer.nvencLimits(false) : new Limit[0];
    } else {
      // Elsewhere the card encoders are gathered first, each told whether an earlier provider
      // already covers its route. Then cards is assigned before cardClaims, so the claims are
      // built from the same table that openVideoEncoder reads.
      boolean other = earlier(earlier, CardOffer::otherWay);
      cards = new EncoderTable.Cards(CardOffer.nvenc(NvidiaCaps.encodeDriver(),
          earlier(earlier, CardOffer::ownNvenc)), CardOffer.vaapi(earlier(earlier, CardOffer::systemVaapi)),
          CardOffer.vendor(CardDevices.read().qsv(), other), false);
      // NvidiaCaps.av1Encoder is consulted only when NVENC itself was found, because && skips it
      // otherwise.
      cardClaims = CardOffer.claims(cards, VaapiCaps.read(), cards.nvenc() && NvidiaCaps.av1Encoder(),
          CardOffer::packHas);
    }
  }

  /** Whether any earlier provider passes the test on its id and the codecs it encodes. */
  private static boolean earlier(List<ChildProvider> earlier, BiPredicate<String, String[]> offers) {
    // Each earlier provider's encodes() is called in list order, and the walk stops at the first
    // match; an empty list yields false.
    for (ChildProvider p : earlier) {
      if (offers.test(p.id(), p.encodes())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Limit[] encodeLimits() {
    if (Platform.key() == null) {
      return new Limit[0];
    }
    // The software encoders come from a fixed table and need no preparation.
    if (!card) {
      return EncoderTable.software();
    }
    Limit[] claims = cardClaims;
    // Copied so callers cannot change the stored claims; still empty before prepareEncoders has
    // run.
    return claims == null ? new Limit[0] : claims.clone();
  }

  /** The video encoder, tried through the encoder names the table lists for the codec. */
  @Override
  public ChildProvider.VideoEncoder openVideoEncoder(Msg.VideoEncodeSetup s) throws Exception {
    // Only a non-Mac card provider narrows the recorded encoders to those that fit this codec; on
    // Macs and for the software pack the table gets NONE.
    EncoderTable.Cards c = card && !MAC
        ? CardOffer.forCodec(cards, VaapiCaps.read(), NvidiaCaps.av1Encoder(), s.codec())
        : EncoderTable.Cards.NONE;
    String[] names = EncoderTable.video(s.codec(), card, MAC, c);
    // The last argument is true only for the software provider.
    return new AvVideoEncoder(AvLibrary.pack(s.packs()), s, names, !card);
  }

  /** The audio encoder; the card provider encodes none. */
  @Override
  public ChildProvider.SoundEncoder openAudioEncoder(Msg.AudioEncodeSetup s) throws Exception {
    if (card) {
      throw new IllegalStateException("the card encoders take video only");
    }
    return new AvSoundEncoder(AvLibrary.pack(s.packs()), s);
  }

  @Override
  public ChildProvider.Video openVideo(Msg.VideoSetup s) throws Exception {
    String label =
        MAC
            ? "The codec pack's VideoToolbox"
            : (WINDOWS ? "The codec pack's Direct3D 11" : "The codec pack's card decoder");
    // The label depends only on the system, so the software provider gets the same text; only the
    // card passes a nonzero device selection.
    return new AvVideo(AvLibrary.pack(s.packs()), s, card ? cardDevices() : 0, label);
  }

  /** A card provider converts its output when the bridge's converter, or on Linux the CUDA one, is ready. */
  @Override
  public boolean convertsOutput() {
    if (!card || !AvLibrary.bridgeLoaded()) {
      return false;
    }
    // A null answer from a native check counts as ready; on Macs and Windows only the bridge's
    // converter is considered.
    return AvNative.fitReady0() == null || (!MAC && !WINDOWS && AvNative.cudaFitReady0() == null);
  }

  @Override
  public ChildProvider.Sound openAudio(Msg.AudioSetup s) throws Exception {
    if (card) {
      throw new IllegalStateException("the card decoders take video only");
    }
    return new AvSound(AvLibrary.pack(s.packs()), s);
  }

  /** Only the software pack demuxes, and only where the platform has a pack. */
  @Override
  public boolean demuxes() {
    return !card && Platform.key() != null;
  }

  @Override
  public ChildProvider.Demux openDemux(Msg.DemuxSetup s, AvioCursor input) throws Exception {
    if (card) {
      throw new IllegalStateException("the card provider reads no containers");
    }
    return new AvDemux(AvLibrary.pack(s.packs()), input);
  }

  /** The platform's hardware device selection handed to the card decoder. */
  private static int cardDevices() {
    // Fixed per-system values, chosen by the same os.name flags as everywhere else.
    if (WINDOWS) {
      return 24;
    }
    if (MAC) {
      return 4;
    }
    return 3;
  }

  /** The software pack. */
  public static final class Software extends PackProvider {

    public Software() {
      // The id the software identity reports from id(); false makes it non-hardware.
      super("ffmpeg-pack", false);
    }
  }

  /** The card pack. */
  public static final class Card extends PackProvider {

    public Card() {
      // The id the card identity reports; true makes hardware() answer true.
      super("ffmpeg-pack-card", true);
    }
  }
}
