/*
 * Builds a stable draw order for a frame. Each draw joins a group keyed by layer, type and turn;
 * groups are ranked by layer then type, and draws are scattered into rank order, keeping
 * registration order within each group. Per frame, call begin, then add for every draw, then
 * place; the returned array and all group state are reused by the next begin. Lookups go through a
 * linear probing table of group indices, and remembering the last group lets runs of identical
 * draws skip the table.
 */
package com.callaza.soundstage.core;

import java.util.Arrays;

/**
 * Deterministic draw ordering that clumps identical shapes.
 *
 * <p>A group is one identical shape, keyed by {@code (layer, type, turn)}. Groups are ordered by
 * layer, then type; groups with equal layer and type keep the order they were first registered in,
 * and draws within a group keep registration order.
 *
 * <p>The key lookup is an open addressed table and {@link #begin} recycles every buffer.
 * {@link #place} ranks the group keys with a counting sort and scatters the draws in one pass, so
 * it sorts only the distinct groups, never the draws. {@link #bits} folds {@code -0.0f} into
 * {@code +0}, so equal matrices always hash alike.
 */
public final class DrawOrder {

  // Free slot marker; the table is open addressed, power of two sized and at most half full.
  private static final int EMPTY = -1;

  /**
   * Draw and group counts for this frame; drawGroup maps each draw index to its group.
   */
  private int draws;
  private int groups;
  private int[] drawGroup = new int[64];

  // Struct of arrays over groups: layer, type, turn, draw count, scatter cursor, and key rank to
  // group table.
  private int[] groupLayer = new int[16];
  private int[] groupType = new int[16];
  private int[] groupTurn = new int[16];
  private int[] groupCount = new int[16];
  private int[] groupCursor = new int[16];
  private int[] rankToGroup = new int[16];
  private int[] keyBase = new int[16];

  /**
   * Table of group indices, EMPTY where free, starting at 32 slots.
   */
  private int[] table = filled(32);
  /**
   * Output buffer returned by place, reused across frames.
   */
  private int[] placed = new int[64];

  // Consecutive draws mostly continue a group, skipping the lookup.
  private int lastGroup = EMPTY;

  /** Recycles every buffer for a fresh frame, keeping its capacity. */
  public void begin() {
    draws = 0;
    groups = 0;
    lastGroup = EMPTY;
    // Only the table needs clearing; group arrays are overwritten as groups are created, and find
    // zeroes each new count.
    Arrays.fill(table, EMPTY);
  }

  /** The draws registered this frame. */
  public int count() {
    return draws;
  }

  /**
   * Registers the next draw on layer 0.
   *
   * @param type the drawn shape identity
   * @param turn the {@link #turn} of the draw's transform
   */
  public void add(int type, int turn) {
    add(0, type, turn);
  }

  /** As {@link #add(int, int)}, ordering inside the given layer. */
  public void add(int layer, int type, int turn) {
    var g = lastGroup;
    // Falls back to the table for the frame's first draw or whenever the run of identical draws
    // breaks.
    if (g == EMPTY
        || groupLayer[g] != layer
        || groupType[g] != type
        || groupTurn[g] != turn) g = find(layer, type, turn);
    if (draws == drawGroup.length) drawGroup = Arrays.copyOf(drawGroup, draws * 2);
    drawGroup[draws++] = g;
    groupCount[g]++;
    lastGroup = g;
  }

  /**
   * Places every registered draw and returns the recycled draw index sequence, {@link #count} long:
   * layer ascending, then type, with registration order breaking ties. Valid until the next
   * {@link #begin}.
   */
  public int[] place() {
    // Grows to at least double the old size; old contents are not needed because every used slot
    // is rewritten.
    if (placed.length < draws) placed = new int[Math.max(draws, placed.length * 2)];
    rankGroups();
    // Offsets follow rank, so key equal groups keep registration order.
    var offset = 0;
    for (var rank = 0; rank < groups; rank++) {
      var g = rankToGroup[rank];
      // Each group's cursor starts at the summed counts of lower ranked groups; ranks A(3), B(2),
      // C(1) give cursors 0, 3 and 5.
      groupCursor[g] = offset;
      offset += groupCount[g];
    }
    // Draws are visited in registration order, so each group's slots fill in that order.
    for (var i = 0; i < draws; i++) placed[groupCursor[drawGroup[i]]++] = i;
    return placed;
  }

  /** Ranks groups by {@code (layer, type)} through a counting sort over those keys. */
  private void rankGroups() {
    // Layers and types serve as array offsets, so they must be non-negative; layers 0 to 1 and
    // types 0 to 2 give 6 keys, with key = layer * 3 + type.
    var types = 0;
    var layers = 0;
    for (var g = 0; g < groups; g++) {
      types = Math.max(types, groupType[g] + 1);
      layers = Math.max(layers, groupLayer[g] + 1);
    }
    var keys = layers * types;
    if (keyBase.length < keys) keyBase = new int[Math.max(keys, keyBase.length * 2)];
    Arrays.fill(keyBase, 0, keys, 0);
    for (var g = 0; g < groups; g++) keyBase[key(g, types)]++;
    var start = 0;
    // Turns the per key counts into starting ranks as exclusive prefix sums.
    for (var k = 0; k < keys; k++) {
      var size = keyBase[k];
      keyBase[k] = start;
      start += size;
    }
    // Filling in group index order keeps key equal groups in creation order.
    for (var g = 0; g < groups; g++) rankToGroup[keyBase[key(g, types)]++] = g;
  }

  private int key(int group, int types) {
    return groupLayer[group] * types + groupType[group];
  }

  private int find(int layer, int type, int turn) {
    var mask = table.length - 1;
    // The start slot mixes layer, type and turn; collisions probe forward one slot at a time,
    // wrapping through the mask.
    var slot = slotOf(layered(layer, type), turn, mask);
    while (table[slot] != EMPTY) {
      var g = table[slot];
      if (groupLayer[g] == layer && groupType[g] == type && groupTurn[g] == turn) return g;
      slot = slot + 1 & mask;
    }
    if (groups == groupType.length) growGroups();
    var g = groups++;
    groupLayer[g] = layer;
    groupType[g] = type;
    groupTurn[g] = turn;
    // The count is reset here because begin does not clear the group arrays.
    groupCount[g] = 0;
    table[slot] = g;
    // The growth doubling keeps the table at or under half full.
    if (groups * 2 > table.length) growTable();
    return g;
  }

  private void growGroups() {
    var size = groups * 2;
    groupLayer = Arrays.copyOf(groupLayer, size);
    groupType = Arrays.copyOf(groupType, size);
    groupTurn = Arrays.copyOf(groupTurn, size);
    groupCount = Arrays.copyOf(groupCount, size);
    groupCursor = Arrays.copyOf(groupCursor, size);
    rankToGroup = Arrays.copyOf(rankToGroup, size);
  }

  private void growTable() {
    // Rehashes every group into a table twice the size; groups are distinct, so reinsertion needs
    // no equality check.
    table = filled(table.length * 2);
    var mask = table.length - 1;
    for (var g = 0; g < groups; g++) {
      var slot = slotOf(layered(groupLayer[g], groupType[g]), groupTurn[g], mask);
      while (table[slot] != EMPTY) slot = slot + 1 & mask;
      table[slot] = g;
    }
  }

  private static int[] filled(int size) {
    var table = new int[size];
    Arrays.fill(table, EMPTY);
    return table;
  }

  private static int layered(int layer, int type) {
    return layer * 0x632BE5AB + type;
  }

  static int slotOf(int layered, int turn, int mask) {
    // Mixes both inputs, then folds the high bits into the low bits so the mask keeps some of
    // each.
    var h = layered * 0x9E3779B1 ^ turn * 0x85EBCA6B;
    return (h ^ h >>> 15) & mask;
  }

  /**
   * The turn key of a 3x3 transform: a content hash of its matrix, so equal matrices share a key.
   */
  public static int turn(
      float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21,
      float m22) {
    // Polynomial hash over the nine entries in row order; unequal matrices that share a key fall
    // into the same group.
    var h = bits(m00);
    h = h * 31 + bits(m01);
    h = h * 31 + bits(m02);
    h = h * 31 + bits(m10);
    h = h * 31 + bits(m11);
    h = h * 31 + bits(m12);
    h = h * 31 + bits(m20);
    h = h * 31 + bits(m21);
    return h * 31 + bits(m22);
  }

  /**
   * The float's fold key: {@code -0.0f} == {@code +0.0f} yet the two differ in bits, so without
   * this the same matrix could hash two ways.
   */
  static int bits(float v) {
    // floatToIntBits also maps every NaN to the same bits.
    return Float.floatToIntBits(v == 0f ? 0f : v);
  }
}
