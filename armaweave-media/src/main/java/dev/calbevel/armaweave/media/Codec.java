/*
 * Lists the known codecs, each tagged with the Kind of media it carries; the isVideo, isAudio and
 * isText tests compare that tag. The audio configs use isAudio to turn away other codecs, and
 * UNKNOWN, whose kind is OTHER, passes none of the three tests.
 */
package dev.calbevel.armaweave.media;

/**
 * The known media codecs.
 */
public enum Codec {

  // video

  AVC(Kind.VIDEO),
  HEVC(Kind.VIDEO),
  AV1(Kind.VIDEO),
  VP9(Kind.VIDEO),
  VP8(Kind.VIDEO),
  MPEG1(Kind.VIDEO),
  MPEG2(Kind.VIDEO),
  MPEG4(Kind.VIDEO),
  WMV1(Kind.VIDEO),
  WMV2(Kind.VIDEO),
  WMV3(Kind.VIDEO),
  VC1(Kind.VIDEO),
  MSMPEG4V1(Kind.VIDEO),
  MSMPEG4V2(Kind.VIDEO),
  MSMPEG4V3(Kind.VIDEO),
  H263(Kind.VIDEO),
  FLV1(Kind.VIDEO),

  // audio

  AAC(Kind.AUDIO),
  MP3(Kind.AUDIO),
  OPUS(Kind.AUDIO),
  VORBIS(Kind.AUDIO),
  FLAC(Kind.AUDIO),
  AC3(Kind.AUDIO),
  EAC3(Kind.AUDIO),
  ALAC(Kind.AUDIO),
  DTS(Kind.AUDIO),
  TRUEHD(Kind.AUDIO),
  MP2(Kind.AUDIO),
  WMA1(Kind.AUDIO),
  WMA2(Kind.AUDIO),
  WMAPRO(Kind.AUDIO),
  PCM(Kind.AUDIO),

  // text

  SUBRIP(Kind.TEXT),
  ASS(Kind.TEXT),
  WEBVTT(Kind.TEXT),
  TX3G(Kind.TEXT),
  TTML(Kind.TEXT),
  CEA608(Kind.TEXT),

  // other

  UNKNOWN(Kind.OTHER),
  ;

  /** The kind of media a {@link Codec} carries. */
  public enum Kind {
    VIDEO,
    AUDIO,
    TEXT,
    OTHER
  }

  /**
   * Fixed per constant when it is declared, so a codec's kind never changes, and each new constant
   * must be given a Kind.
   */
  private final Kind kind;

  Codec(final Kind kind) {
    this.kind = kind;
  }

  public Kind kind() {
    return kind;
  }

  public boolean isVideo() {
    return kind == Kind.VIDEO;
  }

  public boolean isAudio() {
    return kind == Kind.AUDIO;
  }

  public boolean isText() {
    return kind == Kind.TEXT;
  }
}
