/*
 * Picks how one film's picture reaches its viewers and records where the work runs. decide is the
 * entry point: it passes the picture unchanged when the Passthrough decision allows it, unless a
 * single film is taller than its screens and the graphics card can decode, scale and encode a
 * screen-sized copy. Otherwise copy makes a plan. HDR goes to hdrCopy. Other pictures try a card
 * encoder, then a processor encoder, and failing both give a NONE plan with its reason. Source
 * carries the picture facts, Server what the machine can run, and seed gives the starting impact
 * estimate for the chosen plan.
 */
package com.callaza.soundstage.core.video.backend;

import com.callaza.soundstage.core.video.CopyCodec;
import com.callaza.soundstage.core.video.HardwareCopy;
import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.Passthrough;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.VideoCodec;
import com.callaza.soundstage.core.video.VideoStream;

import java.util.Locale;

/**
 * How a film's picture is given to the viewers, and where that runs.
 *
 *   - PASS: send the file's picture as it is.
 *   - COPY: the pictures are made again into a form the viewers show,
 *           decoded and encoded on a graphics card or the processor.
 *   - NONE: no copy can be made here.
 *
 * why gives that choice a reason and detail describes it.
 */
public record Plan(Kind kind, boolean cardDecode, VideoStream copy, boolean cardEncode, Why why, String detail) {

  /** Why this way was picked for this film. */
  public enum Why {
    /** The file's pictures already suit, nothing will be made again. */
    PASSED_ON,
    /** The pictures will be made again, see detail for where. */
    COPIED,
    /** Its pictures need a graphics card that decodes and encodes them, and this server has none. */
    NEEDS_CARD,
    /** This server has no encoder to make its copy. */
    NO_ENCODER,
    /** The server is still checking how it can make pictures. */
    CHECKING
  }

  public enum Kind { PASS, COPY, NONE }

  /** The impact assumed for a run before it has measured any, when not encoded on a graphics card. */
  public static final double PROCESSOR_SEED = 0.025;
  /** The impact assumed for a copy encoded on a graphics card before it has measured any. */
  public static final double CARD_SEED = 0.006;

  /** Without cardEncode: a copying plan is taken as encoded on the graphics card. */
  public Plan(Kind kind, boolean cardDecode, VideoStream copy, Why why, String detail) {
    // A plan built here that copies is always marked as card encoded, so a processor-encoded copy
    // must use the six-argument constructor, as copy does.
    this(kind, cardDecode, copy, kind == Kind.COPY, why, detail);
  }

  /**
   * The impact we assume a run uses before it has measured any.
   */
  public double seed() {
    // A COPY plan encoded on the card starts at 0.006. A PASS, a NONE or a processor-encoded copy
    // starts at 0.025.
    return kind == Kind.COPY && cardEncode() ? CARD_SEED : PROCESSOR_SEED;
  }

  /** True when viewers watch this film as a copy. */
  public boolean copies() {
    return kind == Kind.COPY;
  }

  /** A plan that failed for lack of a card or encoder becomes one waiting for the server's check. */
  public Plan awaitingCheck() {
    // Only NONE plans carry these two reasons, so only failed plans are replaced. Every other plan
    // comes back as the same instance.
    if (why == Why.NEEDS_CARD || why == Why.NO_ENCODER) {
      return new Plan(Kind.NONE, false, null, Why.CHECKING,
          "the server is still checking how it can make pictures");
    }
    return this;
  }

  /** Everything known about the picture to start with. */
  public record Source(int lines, VideoCodec codec, boolean tenBit, VideoStream.Transfer transfer,
                       boolean single, int screenLines, CopyCodec.Room room, int width, PictureSize.Copy made) {

    /** A source with no screens, no room limit, no known width and no copy size. */
    public Source(int lines, VideoCodec codec, boolean tenBit, VideoStream.Transfer transfer) {
      // Zero screen lines and zero width mean unknown, so overScreens is false and widthAt falls
      // back to 16:9.
      this(lines, codec, tenBit, transfer, false, 0, CopyCodec.Room.ANY, 0, null);
    }

    public Source {
      // Null transfer and room are replaced here, so hdr and the room filter never see null.
      transfer = transfer == null ? VideoStream.Transfer.SDR : transfer;
      room = room == null ? CopyCodec.Room.ANY : room;
    }

    /** From a probe; a missing probe or one without video gives an empty source. */
    public static Source of(MediaProbe probe, boolean single) {
      if (probe == null || !probe.hasVideo()) {
        // A null codec makes stream() return null, which the copy paths treat as an input the card
        // can't decode.
        return new Source(0, null, false, VideoStream.Transfer.SDR, single, 0, null, 0, null);
      }
      // Screen lines start at 0 and the copy size at null until onScreens fills them in.
      return new Source(probe.videoHeight(), probe.videoCodec(),
          deep(probe.format().pixelFormat()), Passthrough.transfer(probe.colour()),
          single, 0, null, probe.videoWidth(), null);
    }

    /** True when the digits after the pixel format's last 'p' give a depth of at least 10 bits. */
    static boolean deep(String pixels) {
      if (pixels == null) {
        return false;
      }
      // With no 'p', lastIndexOf gives -1, so at is 0 and the loop never runs. For "yuv420p10le",
      // at lands on "10", bits is 10 and the result is true. For "yuv420p", at equals the length
      // and the result is false.
      int at = pixels.lastIndexOf('p') + 1;
      int bits = 0;
      while (at > 0 && at < pixels.length() && Character.isDigit(pixels.charAt(at))) {
        // Reads consecutive digits as a decimal number and stops at the first non-digit.
        bits = bits * 10 + pixels.charAt(at++) - '0';
      }
      return bits >= 10;
    }

    /** The same source, watched on screens of these lines and copied at this size. */
    public Source onScreens(int lines, PictureSize.Copy made) {
      // The argument sets the screen lines. The source keeps its own picture lines.
      return new Source(this.lines, codec, tenBit, transfer, single, lines, room, width, made);
    }

    /** The same source, offered only to encoders this room's viewers decode. */
    public Source watchedBy(CopyCodec.Room room) {
      return new Source(lines, codec, tenBit, transfer, single, screenLines, room, width, made);
    }

    /** The size the copies of this source were or will be made at. */
    PictureSize.Copy copySize() {
      // With no copy size given, the copy is full source height with the width from widthAt.
      return made != null ? made : new PictureSize.Copy(widthAt(lines), lines, 0);
    }

    /** The width at these lines, kept to the source's aspect (16:9 when unknown) and rounded up to even. */
    int widthAt(int atLines) {
      // A 1920-wide, 1080-line source scaled to 720 lines gives round(1920*720/1080) = 1280.
      // Rounding up to even turns 853 into 854 and leaves 1280 as it is.
      int wide = lines > 0 && width > 0 ? (int) Math.round(width * (double) atLines / lines)
          : Plan.width(atLines);
      return (wide + 1) & ~1;
    }

    public boolean hdr() {
      return transfer != VideoStream.Transfer.SDR;
    }

    /** The source as a stream. Null when its codec is unknown. */
    public VideoStream stream() {
      // Depth is 8 only for a picture that is neither ten-bit nor HDR. An HDR picture is always
      // treated as 10-bit.
      return codec == null ? null : new VideoStream(codec, !tenBit && !hdr() ? 8 : 10, transfer);
    }

    /** True when a single film has more lines than its screens show. */
    public boolean overScreens() {
      // Needs a known screen height. A screenLines of 0 never counts as over.
      return single && screenLines > 0 && lines > screenLines;
    }
  }

  /** What this server can run. */
  public record Server(EncoderFacts facts) {

    public Server {
      // A null facts value becomes EncoderFacts.NONE, so every facts call below has a target.
      facts = facts == null ? EncoderFacts.NONE : facts;
    }
  }

  /**
   * Passes the picture when it may be sent as it is, unless it is larger than its screens show and the
   * graphics card can make a copy of their size; otherwise it is copied.
   */
  public static Plan decide(Passthrough.Decision pass, Source source, Server server) {
    // The reason a copy is needed, used as the opening of a failure message.
    String because = pass == null ? "its picture can't be sent as it is" : pass.detail();
    if (pass != null && pass.pass()) {
      // Even when the picture may pass unchanged, a card-only screen-sized copy is preferred for a
      // single film taller than its screens.
      Plan screenSized = screenSized(source, server);
      if (screenSized != null) {
        return screenSized;
      }
      return new Plan(Kind.PASS, false, null, Why.PASSED_ON, pass.detail());
    }
    return copy(because, source, server);
  }

  private static Plan screenSized(Source source, Server server) {
    // Returns null unless the film is over its screens and the card can scale its stream at full
    // source size.
    if (!source.overScreens() || !server.facts().cardScales(source.stream(), source.widthAt(source.lines()),
        source.lines())) {
      return null;
    }
    // The empty reason is only used by failure messages, and any failure here is dropped in favour
    // of passing.
    Plan copy = copy("", source, server);
    // Accepts only a copy decoded and encoded on the card. A processor-involved or failed copy
    // falls back to PASS.
    if (copy.kind() != Kind.COPY || !copy.cardDecode() || !copy.cardEncode()) {
      return null;
    }
    return new Plan(Kind.COPY, true, copy.copy(), Why.COPIED, String.format(Locale.ROOT,
        "its picture is %d lines and its screens show %d, so the graphics card makes a copy of their size (%s)",
        source.lines(), source.screenLines(), copy.detail()));
  }

  private static Plan copy(String because, Source source, Server server) {
    VideoCodec codec = source.codec();
    // HDR sources take the tone-mapping path only and never reach the processor encoder.
    if (source.hdr()) {
      return hdrCopy(because, source, server);
    }

    PictureSize.Copy size = source.copySize();
    VideoStream in = source.stream();
    EncoderFacts facts = server.facts();
    // Card decoding is tested at the source's own size, not the copy size.
    boolean cardDecode = in != null && facts.cardDecodes(in, source.widthAt(source.lines()), source.lines());
    // Asks CopyCodec.onCard for a card-encoded stream at the copy size, with the card-encode test
    // as its filter. A null result is treated as no card encoder.
    VideoStream out = CopyCodec.onCard(in, source.room(), facts::cardEncodes, size.width(), size.height());

    boolean large = HardwareCopy.needsHardware(source.lines());
    // Large pictures get no processor fallback: they need both card decode and card encode, or the
    // plan is NONE.
    if (large && (out == null || !cardDecode)) {
      return new Plan(Kind.NONE, false, null, Why.NEEDS_CARD,
          "its picture is " + source.lines() + " lines, and this server has no graphics card that decodes "
              + (codec == null ? "it" : codec.label()) + " and encodes the copy");
    }

    String decoded = cardDecode ? "graphics card" : "processor";
    // A card encoder is tried first. The decode side may still be the processor.
    if (out != null) {
      return new Plan(Kind.COPY, cardDecode, out, true, Why.COPIED,
          String.format(Locale.ROOT, "%s %d-bit, decoded on the %s and encoded on the graphics card",
              out.codec().label(), out.bitDepth(), decoded));
    }

    // Processor encoding is the last resort, and its copy is described as 8-bit.
    VideoStream soft = CopyCodec.onProcessor(source.room(), facts::softwareEncodes, size.width(), size.height());
    if (soft != null) {
      return new Plan(Kind.COPY, cardDecode, soft, false, Why.COPIED,
          String.format(Locale.ROOT, "%s 8-bit, decoded on the %s and encoded on the processor",
              soft.codec().label(), decoded));
    }

    // The message depends on the input: a 10-bit or HDR-depth input gets the 10-bit wording,
    // anything else the general one.
    return new Plan(Kind.NONE, false, null, Why.NO_ENCODER, because + (in != null && in.deep()
        ? ", and no graphics card here makes a 10-bit copy that every viewer shows, nor its processor an 8-bit one"
        : ", and this server has no encoder, on a graphics card or its processor, for a copy its viewers decode"));
  }

  private static Plan hdrCopy(String because, Source source, Server server) {
    PictureSize.Copy size = source.copySize();
    VideoStream in = source.stream();
    EncoderFacts facts = server.facts();
    // HDR is copied only when the card both decodes the stream and converts it at source size.
    boolean converts = in != null && facts.cardDecodes(in, source.widthAt(source.lines()), source.lines())
        && facts.cardConverts(in, source.widthAt(source.lines()), source.lines());
    // A null input stream is passed here, unlike the SDR path.
    VideoStream out = converts
        ? CopyCodec.onCard(null, source.room(), facts::cardEncodes, size.width(), size.height())
        : null;
    if (out == null) {
      // An empty reason, as sent by screenSized, is replaced with a plain HDR statement.
      return new Plan(Kind.NONE, false, null, Why.NO_ENCODER,
          (because.isEmpty() ? "its picture is HDR" : because)
              + ", and an HDR film is copied only where the graphics card decoding it makes it SDR, which no card here does");
    }
    return new Plan(Kind.COPY, true, out, true, Why.COPIED, String.format(Locale.ROOT,
        "%s 8-bit SDR, tone mapped from HDR and encoded on the graphics card", out.codec().label()));
  }

  /** The width for a height at the common 16:9. */
  static int width(int lines) {
    // Width at 16:9 rounded up: adding 8 before dividing by 9 is a ceiling. For example 1080 gives
    // 1920 and 480 gives ceil(853.3) = 854.
    return (lines * 16 + 8) / 9;
  }
}
