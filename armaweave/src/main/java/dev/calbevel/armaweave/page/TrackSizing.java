/*
 * Turns one axis's track definitions and item contents into track sizes. size builds a base and a
 * limit per track from each track's min and max kinds and from single-span items. spanning then
 * passes items that cross several tracks, or sit in auto-min flexible tracks, to spanGroups and
 * spanFlexible, which raise those same two arrays in place. The result is either grown toward the
 * limits by grow and split among fr tracks by share, or read out as intrinsic sizes. spread works
 * on sizes already computed and adds stretch growth into the caller's array.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;

import java.util.ArrayList;
import java.util.List;

/** Track sizing for one grid axis. [spread] hands leftover free space to the tracks: `stretch` grows every
 * `auto`-max track, any other alignment yields the opening offset and the between-track gap. [size] computes
 * the track sizes: single-span content floors, spanning-item distribution, growth up to the limits and `fr`
 * sharing, or the min-/max-content read-out. */
final class TrackSizing {
    /** The owning grid layout. */
    final Grid lay;

    TrackSizing(Grid lay) { this.lay = lay; }

    /** Spread leftover space across the tracks: `stretch` grows the `auto`-max tracks in place, other
     * alignments return the opening offset and the between-track gap. */
    float[] spread(Align.Pos mode, boolean safe, boolean rtl, float free, float[] sizes, List<GridTracks.Track> tracks,
        boolean[] collapsed) {
        // Returns early when free is zero or NaN, and when it is negative under stretch; negative
        // free with any other alignment still goes on, so overflow can be positioned.
        if (!(free > 0) && (!(free < 0) || mode == Align.Pos.STRETCH)) return Grid.NO_SPREAD; // nothing to spread
        int visible = 0;
        int stretchy = 0;
        for (int i = 0; i < sizes.length; i++)
            if (!collapsed[i]) {
                visible++;
                if (tracks.get(i).max().kind() == GridTracks.Kind.AUTO) stretchy++;
            }
        // With every track collapsed there is nothing to align against.
        if (visible == 0) return Grid.NO_SPREAD;
        if (mode == Align.Pos.STRETCH) {
            // Stretch splits free equally among the visible auto-max tracks, e.g. 90 over three
            // such tracks adds 30 to each; with none of them the space stays unused and nothing is
            // offset.
            if (stretchy > 0)
                for (int i = 0; i < sizes.length; i++)
                    if (!collapsed[i] && tracks.get(i).max().kind() == GridTracks.Kind.AUTO)
                        sizes[i] += free / stretchy;
            return Grid.NO_SPREAD;
        }
        // End-side alignment covers end, flex-end and whichever physical side is the inline end:
        // right in left-to-right, left in right-to-left.
        boolean atEnd = mode == Align.Pos.END || mode == Align.Pos.FLEX_END
            || mode == (rtl ? Align.Pos.LEFT : Align.Pos.RIGHT);
        return new float[] { FreeSpace.start(mode, atEnd, safe, free, visible), FreeSpace.between(mode, free, visible) };
    }

    /** One axis's track sizing: each track's base and limit size, grown by spanning items, then either grown
     * into `avail` and shared among `fr` tracks, or read out as min- or max-content sizes for [mode]. */
    float[] size(List<GridTracks.Track> tracks, float avail, float gap, boolean[] collapsed, int[] start,
        int[] span, Grid.Content content, Grid.Mode mode) {
        int n = tracks.size();
        int items = start.length;
        float[] base = new float[n];
        float[] limit = new float[n];
        float[] fr = new float[n];
        float[] minC = new float[n];
        float[] maxC = new float[n];
        float[] contentC = new float[n];
        float[] fixedMin = new float[n];
        float[] fixedMax = new float[n];
        boolean[] flex = new boolean[n];
        // FINAL and CLAMPED skip content measurement only when every visible track has a fixed
        // length minimum and, unless it is flexible, a fixed length maximum. All other modes
        // always measure.
        boolean needContent = mode != Grid.Mode.FINAL && mode != Grid.Mode.CLAMPED;
        for (int i = 0; i < n; i++) {
            GridTracks.Track t = tracks.get(i);
            // Only LENGTH kinds resolve to a number, against avail and never below zero; NaN marks
            // every other kind for the checks below.
            fixedMin[i] = t.min().kind() == GridTracks.Kind.LENGTH ? Math.max(0, t.min().length().resolve(avail)) : Float.NaN;
            fixedMax[i] = t.max().kind() == GridTracks.Kind.LENGTH ? Math.max(0, t.max().length().resolve(avail)) : Float.NaN;
            if (!collapsed[i] && (Float.isNaN(fixedMin[i]) || (!t.flexible() && Float.isNaN(fixedMax[i]))))
                needContent = true;
        }
        if (needContent) {
            // Single-span items set per-track floors: minC from min, contentC from minContent and
            // maxC from max, each the largest over the track's items; items starting past the last
            // track are ignored.
            for (int i = 0; i < items; i++)
                if (span[i] == 1 && start[i] < n) {
                    minC[start[i]] = Math.max(minC[start[i]], content.min(i));
                    contentC[start[i]] = Math.max(contentC[start[i]], content.minContent(i));
                    maxC[start[i]] = Math.max(maxC[start[i]], content.max(i));
                }
        }
        for (int i = 0; i < n; i++) {
            if (collapsed[i]) continue;
            GridTracks.Track t = tracks.get(i);
            // Floor order: a max-content minimum takes maxC, a fixed length comes next, a
            // min-content minimum takes contentC, and any other kind takes minC.
            float floor = t.min().kind() == GridTracks.Kind.MAX_CONTENT ? maxC[i]
                : !Float.isNaN(fixedMin[i]) ? fixedMin[i]
                : t.min().kind() == GridTracks.Kind.MIN_CONTENT ? contentC[i] : minC[i];
            // Auto-min flexible tracks start at zero because spanning routes their single items
            // through spanFlexible, which adds its growth on top of base.
            base[i] = autoFlexible(t) && needContent ? 0 : floor; // grown later by the spanning passes
            if (t.flexible()) {
                flex[i] = true;
                fr[i] = t.max().fr();
                // A flexible track's limit is only its floor; its actual size comes from share or
                // from the fr read-out.
                limit[i] = floor;
            } else {
                // fit-content caps the max-content ceiling at its resolved length, e.g. maxC 300
                // with a 200 cap gives 200, while maxC 120 stays 120.
                float cap = t.max().kind() == GridTracks.Kind.FIT_CONTENT ? t.max().length().resolve(avail) : Float.NaN;
                float ceiling = !Float.isNaN(fixedMax[i]) ? fixedMax[i]
                    : t.max().kind() == GridTracks.Kind.MIN_CONTENT ? contentC[i]
                    : Float.isNaN(cap) ? maxC[i] : Math.min(maxC[i], Math.max(0, cap));
                // Keeping the limit at or above the floor lets grow treat limit minus size as
                // headroom that is never negative.
                limit[i] = Math.max(ceiling, floor);
            }
        }
        // own marks tracks that hold a single-span item; spanGroups uses it to keep such tracks
        // bounded by their limit and to leave such fit-content tracks out of limit growth.
        boolean[] own = new boolean[n];
        for (int i = 0; i < items; i++) if (span[i] == 1 && start[i] < n && needContent) own[start[i]] = true;
        if (needContent) spanning(tracks, gap, collapsed, start, span, content, base, limit, avail, own);
        float[] out = new float[n];
        float gaps = Grid.visibleGaps(collapsed, gap);
        // Intrinsic read-out: non-flexible tracks report limit for MAX and base for MIN, and
        // flexible tracks report the larger of base and their own content size.
        if (mode == Grid.Mode.MAX || mode == Grid.Mode.MIN) {
            boolean max = mode == Grid.Mode.MAX;
            for (int i = 0; i < n; i++) out[i] = flex[i] ? Math.max(base[i], max ? maxC[i] : minC[i]) : max ? limit[i] : base[i];
            if (max) {
                float frSize = 0;
                // For MAX, one size per fr unit is the largest content per fr, with fr below 1
                // counted as 1. For example, 1fr holding 100 and 2fr holding 150 give max(100, 75)
                // = 100, so the tracks become 100 and 200. Multi-span items across flexible tracks
                // can raise it with what remains after gaps and the non-flexible tracks they
                // cross.
                for (int i = 0; i < n; i++) if (flex[i]) frSize = Math.max(frSize, out[i] / Math.max(1, fr[i]));
                for (int i = 0; i < n; i++) if (flex[i]) out[i] = base[i];
                for (int i = 0; i < items; i++)
                    if (span[i] >= 2 && start[i] < n) {
                        float room = content.max(i) - gap * (Math.min(n, start[i] + span[i]) - start[i] - 1);
                        float factors = 0;
                        boolean any = false;
                        for (int k = start[i]; k < Math.min(n, start[i] + span[i]); k++)
                            if (!collapsed[k]) {
                                if (flex[k]) { any = true; factors += fr[k]; } else room -= out[k];
                            }
                        if (any && room > 0) frSize = Math.max(frSize, room / Math.max(1, factors));
                    }
                // Flexible tracks never drop below their base.
                for (int i = 0; i < n; i++) if (flex[i]) out[i] = Math.max(out[i], frSize * fr[i]);
            }
            return out;
        }
        System.arraycopy(base, 0, out, 0, n);
        // Growth is limited to the space left after gaps and all bases; CLAMPED ignores avail and
        // pushes every non-flexible track to its limit.
        float taken = gaps;
        for (int i = 0; i < n; i++) taken += out[i];
        grow(out, limit, flex, collapsed, mode == Grid.Mode.CLAMPED ? Float.POSITIVE_INFINITY : avail - taken);
        // Flexible tracks then share whatever avail leaves after gaps and the grown non-flexible
        // tracks, never a negative amount.
        float fixed = gaps;
        boolean anyFlex = false;
        for (int i = 0; i < n; i++) if (flex[i]) anyFlex = true; else fixed += out[i];
        if (anyFlex) share(out, base, fr, flex, Math.max(0, avail - fixed)); // runs whenever tracks used `fr`
        return out;
    }

    /** Grow the tracks crossed by spanning items (and by single items in auto-min flexible tracks) to fit
     * their contents. */
    private void spanning(List<GridTracks.Track> tracks, float gap, boolean[] collapsed, int[] start, int[] span,
        Grid.Content content, float[] base, float[] limit, float avail, boolean[] own) {
        // across gets multi-span items that touch no visible flexible track. flexing gets
        // multi-span items that do, plus single items in visible auto-min flexible tracks. Running
        // spanGroups first means spanFlexible counts the grown bases of non-flexible tracks in
        // what an item already has.
        List<Integer> across = new ArrayList<>();
        List<Integer> flexing = new ArrayList<>();
        for (int i = 0; i < span.length; i++) {
            boolean one = span[i] == 1 && start[i] < tracks.size() && autoFlexible(tracks.get(start[i]))
                && !collapsed[start[i]];
            if (one || span[i] > 1) (one || crossesFlexible(tracks, start[i], span[i], collapsed) ? flexing : across).add(i);
        }
        spanGroups(across, tracks, gap, collapsed, start, span, content, base, limit, avail, own);
        if (!flexing.isEmpty()) spanFlexible(flexing, tracks, gap, collapsed, start, span, content, base, limit);
    }

    /** Does this item's span cover any visible flexible track? */
    static boolean crossesFlexible(List<GridTracks.Track> tracks, int start, int span, boolean[] collapsed) {
        // A null collapsed array treats every track as visible, and the span is cut at the last
        // track.
        for (int k = start; k < Math.min(tracks.size(), start + span); k++)
            if ((collapsed == null || !collapsed[k]) && tracks.get(k).flexible()) return true;
        return false;
    }

    private static boolean autoFlexible(GridTracks.Track t) {
        return t.flexible() && t.min().kind() == GridTracks.Kind.AUTO;
    }

    /** Fit the contents of items crossing flexible tracks by growing those tracks in proportion to their `fr`. */
    private void spanFlexible(List<Integer> items, List<GridTracks.Track> tracks, float gap, boolean[] collapsed,
        int[] start, int[] span, Grid.Content content, float[] base, float[] limit) {
        int n = tracks.size();
        // Phase 0 fits each item's min contribution into flexible tracks with an intrinsic
        // minimum, and phase 1 fits its max contribution into those with a max-content minimum;
        // phase 1 sees the bases that phase 0 raised.
        for (int phase = 0; phase < 2; phase++) {
            float[] plan = new float[n];
            for (int i : items) {
                int to = Math.min(n, start[i] + span[i]);
                int visible = 0;
                float have = 0;
                float factors = 0;
                List<Integer> hit = new ArrayList<>();
                for (int k = start[i]; k < to; k++) if (!collapsed[k]) {
                    GridTracks.Track t = tracks.get(k);
                    visible++;
                    have += base[k];
                    if (t.flexible() && (phase == 0 ? t.intrinsicMin() : t.min().kind() == GridTracks.Kind.MAX_CONTENT)) {
                        hit.add(k);
                        factors += t.max().fr();
                    }
                }
                // Room is what the content needs beyond the gaps between the item's visible tracks
                // and their current bases.
                float room = (phase == 0 ? content.min(i) : content.max(i)) - gap * (visible - 1) - have;
                if (hit.isEmpty() || room <= 0) continue;
                for (int k : hit) {
                    // Growth is split by fr, e.g. room 90 over 1fr and 2fr gives 30 and 60; if
                    // every factor is zero it is split equally.
                    float part = factors > 0 ? tracks.get(k).max().fr() / factors : 1f / hit.size();
                    // Each track keeps the largest growth any item asks of it, not the sum, and
                    // all of it is applied only after every item is planned.
                    plan[k] = Math.max(plan[k], room * part);
                }
            }
            for (int k = 0; k < n; k++) if (!(plan[k] <= 0)) { // largest planned growth per track
                base[k] += plan[k];
                limit[k] = Math.max(limit[k], base[k]);
            }
        }
    }

    /** Grow the tracks crossed by non-flexible spanning items, group by group in ascending span order. */
    private void spanGroups(List<Integer> across, List<GridTracks.Track> tracks, float gap, boolean[] collapsed,
        int[] start, int[] span, Grid.Content content, float[] base, float[] limit, float avail, boolean[] own) {
        if (across.isEmpty()) return;
        // Sorting by span lets narrower items size the tracks first, so wider items only add what
        // is still missing.
        across.sort((a, b) -> Integer.compare(span[a], span[b]));
        int n = tracks.size();
        for (int g = 0; g < across.size(); ) // equal-span groups
        {
            int sp = span[across.get(g)];
            int end = g;
            while (end < across.size() && span[across.get(end)] == sp) end++;
            // Phase 0 fits min contributions into intrinsic minimums and phase 1 fits max
            // contributions into max-content minimums, both raising base. Phase 2 fits min-content
            // into intrinsic maximums, excluding fit-content tracks with their own item. Phase 3
            // fits max contributions into auto, max-content or such fit-content maximums. Phases 2
            // and 3 raise limit.
            for (int phase = 0; phase < 4; phase++) {
                float[] plan = new float[n];
                for (int x = g ; x < end; x++) // the group's growth is planned first and applied together below
                {
                    int i = across.get(x);
                    int to = Math.min(n, start[i] + span[i]);
                    int visible = 0;
                    float have = 0;
                    List<Integer> hit = new ArrayList<>();
                    for (int k = start[i]; k < to; k++) if (!collapsed[k]) {
                        GridTracks.Track t = tracks.get(k);
                        visible++;
                        // Base phases measure against current bases, and limit phases against
                        // current limits.
                        have += phase < 2 ? base[k] : limit[k];
                        boolean in = phase == 0 ? t.intrinsicMin()
                            : phase == 1
                            ? t.min().kind() == GridTracks.Kind.MAX_CONTENT
                            : phase == 2
                            ? t.intrinsicMax()
                                && (t.max().kind() != GridTracks.Kind.FIT_CONTENT || !own[k])
                            : t.max().kind() == GridTracks.Kind.AUTO
                                || t.max().kind() == GridTracks.Kind.MAX_CONTENT
                                || (t.max().kind() == GridTracks.Kind.FIT_CONTENT && !own[k]);
                        if (in) hit.add(k);
                    }
                    if (hit.isEmpty()) continue;
                    float want = phase == 0 ? content.min(i) : phase == 2 ? content.minContent(i) : content.max(i);
                    float room = want - gap * (visible - 1) - have;
                    if (room <= 0) continue;
                    float[] add = new float[n];
                    List<Integer> open = new ArrayList<>(hit);
                    // Room is dealt in equal shares; a track that cannot take its share takes what
                    // it can and drops out, and the rest is dealt again. For example, room 60 over
                    // one track with 10 headroom and one unbounded track gives 10 and 30, then the
                    // remaining 20 to the second, ending at 10 and 50. The 0.001 tolerance stops
                    // on float residue.
                    while (room > 0.001f && !open.isEmpty()) {
                        float share = room / open.size();
                        List<Integer> still = new ArrayList<>();
                        for (int k : open) {
                            float can = Float.POSITIVE_INFINITY;
                            // In base phases a track is capped at its limit when it holds its own
                            // item or has no intrinsic maximum; in limit phases only fit-content
                            // tracks are capped, at their resolved length.
                            if (phase < 2)
                                can = own[k] || !tracks.get(k).intrinsicMax() ? Math.max(0, limit[k] - base[k] - add[k]) : Float.POSITIVE_INFINITY;
                            else if (tracks.get(k).max().kind() == GridTracks.Kind.FIT_CONTENT) {
                                float cap = tracks.get(k).max().length().resolve(avail);
                                if (!Float.isNaN(cap)) can = Math.max(0, cap - limit[k] - add[k]);
                            }
                            float put = Math.min(can, share);
                            add[k] += put;
                            room -= put;
                            if (can > share) still.add(k);
                        }
                        // If no track was capped, each took a full share and the room is used up.
                        if (still.size() == open.size()) break;
                        open = still;
                    }
                    // Base growth the caps could not absorb is forced equally onto the hit tracks
                    // with an intrinsic maximum, past their limits; in limit phases leftover room
                    // is dropped.
                    if (phase < 2 && room > 0.001f) {
                        List<Integer> loose = new ArrayList<>();
                        for (int k : hit) if (tracks.get(k).intrinsicMax()) loose.add(k);
                        for (int k : loose) add[k] += room / loose.size();
                    }
                    // Items of one group plan independently, and a track takes the largest of
                    // their asks.
                    for (int k : hit) plan[k] = Math.max(plan[k], add[k]);
                }
                for (int k = 0; k < n; k++) if (!(plan[k] <= 0)) {
                    if (phase < 2) {
                        base[k] += plan[k];
                        // Raising the limit alongside base keeps limit at or above base.
                        limit[k] = Math.max(limit[k], base[k]);
                    } else limit[k] += plan[k];
                }
                // After limit phases, fit-content limits are pulled back under their cap but never
                // below base.
                if (phase >= 2) for (int k = 0; k < n; k++) {
                    GridTracks.Track t = tracks.get(k);
                    if (!collapsed[k] && t.max().kind() == GridTracks.Kind.FIT_CONTENT) {
                        float cap = t.max().length().resolve(avail);
                        if (!Float.isNaN(cap)) limit[k] = Math.max(base[k], Math.min(limit[k], Math.max(0, cap)));
                    }
                }
            }
            g = end;
        }
    }

    /** Hand out [free] on top of each track's base until everyone's at their limit. */
    private static void grow(float[] size, float[] limit, boolean[] flex, boolean[] collapsed, float free) {
        int n = size.length;
        boolean[] done = new boolean[n];
        // Flexible, collapsed and already-full tracks take no part.
        for (int i = 0; i < n; i++) done[i] = flex[i] || collapsed[i] || size[i] >= limit[i];
        while (free > 0.001f) {
            int open = 0;
            for (boolean d : done) if (!d) open++;
            if (open == 0) return;
            // Free is split equally; tracks whose headroom is at most the share are filled to
            // their limit and the rest is retried. For example, 100 over headrooms 10, 50 and 80
            // fills the first, then gives 45 to each of the others. When no track fills, every
            // open track gets the share and growth ends. Infinite free fills every open track.
            float share = free / open;
            boolean reached = false;
            for (int i = 0; i < n; i++)
                if (!done[i] && !(limit[i] - size[i] > share)) {
                    free -= limit[i] - size[i];
                    size[i] = limit[i];
                    done[i] = true;
                    reached = true;
                }
            if (!reached) {
                for (int i = 0; i < n; i++)
                    if (!done[i]) size[i] += share;
                return;
            }
        }
    }

    /** Share the room among flexible tracks by `fr` weight. A track whose base exceeds its share keeps its
     * base, and the rest is shared again among the remaining tracks. */
    private static void share(float[] size, float[] base, float[] fr, boolean[] flex, float room) {
        int n = size.length;
        boolean[] kept = new boolean[n];
        for (;;) {
            float total = 0;
            float taken = 0;
            for (int i = 0; i < n; i++)
                if (flex[i]) {
                    if (kept[i]) taken += base[i];
                    else total += fr[i];
                }
            if (total <= 0) break;
            // A total fr below 1 is counted as 1, so a lone 0.5fr track gets half the room.
            total = Math.max(1, total);
            float left = Math.max(0, room - taken);
            boolean again = false;
            // Any track whose base exceeds its fr share is frozen at its base and the split is
            // redone. For example, room 300 with a 1fr base of 150 and a 2fr base of 50: shares of
            // 100 and 200 freeze the first, then 150 goes to the second alone.
            for (int i = 0; i < n; i++)
                if (flex[i] && !kept[i] && base[i] > left * fr[i] / total) {
                    kept[i] = true;
                    again = true;
                }
            if (again) continue;
            for (int i = 0; i < n; i++) if (flex[i] && !kept[i]) size[i] = left * fr[i] / total;
            break;
        }
        for (int i = 0; i < n; i++) if (kept[i]) size[i] = base[i];
    }
}
