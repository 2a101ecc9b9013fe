/*
 * Turns the long arrays a native decoder fills into Picture and Picture.Card values. The constants
 * are indexes into those arrays, with runs of one entry per plane. Plane buffers are passed as
 * null, the filler and card travel with the picture, and the duration is taken from durations by
 * presentation time.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.SlotLayout;

import java.io.IOException;

public final class NativePicture {

  private static final int ROW_ALIGN = 64;

  static final int WIDTH = 0;

  static final int HEIGHT = 1;

  static final int BIT_DEPTH = 2;

  static final int LAYOUT = 3;

  static final int PRIMARIES = 5;

  static final int TRANSFER = 6;

  static final int MATRIX = 7;

  static final int RANGE = 8;

  static final int PTS = 9;

  static final int PLANE_BYTES = 11;

  static final int PLANE_ROWS = 14;

  static final int CARD = 17;

  private static final int CARD_ID = 0;
  private static final int CARD_KIND = 1;
  private static final int CARD_OBJECTS = 2;
  private static final int CARD_SIZE = 3;
  private static final int CARD_PLANE_OBJECT = 7;
  private static final int CARD_OFFSET = 9;
  private static final int CARD_PITCH = 11;
  private static final int CARD_MODIFIER = 13;
  private static final int CARD_FOURCC = 14;
  private static final int CARD_CODED = 16;

  public static final int CARD_INFO = 18;

  public static boolean onCard(long[] info) {
    return info[CARD] == 1;
  }

  /**
   * Entry 2 gives the object count, and that many sizes follow from index 3. Plane object, offset,
   * pitch, fourcc and coded values come in pairs, one per plane.
   */
  public static Picture.Card card(long[] desc) {
    int objects = (int) desc[CARD_OBJECTS];
    long[] sizes = new long[objects];
    System.arraycopy(desc, CARD_SIZE, sizes, 0, objects);
    return new Picture.Card(
        desc[CARD_ID], (int) desc[CARD_KIND], sizes,
        new int[] {(int) desc[CARD_PLANE_OBJECT], (int) desc[CARD_PLANE_OBJECT + 1]},
        new long[] {desc[CARD_OFFSET], desc[CARD_OFFSET + 1]},
        new int[] {(int) desc[CARD_PITCH], (int) desc[CARD_PITCH + 1]},
        desc[CARD_MODIFIER],
        new int[] {(int) desc[CARD_FOURCC], (int) desc[CARD_FOURCC + 1]},
        new int[] {(int) desc[CARD_CODED], (int) desc[CARD_CODED + 1]});
  }

  private NativePicture() {}


  public static Picture of(
      long[] info, Durations durations, Picture.Filler filler, Picture.Card card)
      throws IOException {
    // Any layout value other than 1 is treated as format 0.
    int format = info[LAYOUT] == 1 ? 1 : 0;
    int planes = SlotLayout.planeCount(format);
    int h = (int) info[HEIGHT];
    var strides = new int[planes];
    for (int i = 0; i < planes; i++) {
      // Row counts must match what SlotLayout expects for this height, or the frame is rejected.
      if (info[PLANE_ROWS + i] != SlotLayout.planeRows(format, i, h)) {
        throw new IOException("plane " + i + " has " + info[PLANE_ROWS + i] + " rows");
      }
      // Row bytes are rounded up to a multiple of 64: 1000 becomes 1024, and 1920 stays 1920.
      strides[i] = (int) info[PLANE_BYTES + i] + ROW_ALIGN - 1 & ~(ROW_ALIGN - 1);
    }
    long pts = info[PTS];
    return new Picture(
        format,
        (int) info[BIT_DEPTH],
        (int) info[WIDTH],
        h,
        null,
        strides,
        pts,
        durations.take(pts),
        (int) info[PRIMARIES],
        (int) info[TRANSFER],
        (int) info[MATRIX],
        (int) info[RANGE],
        0,
        filler,
        card);
  }
}
