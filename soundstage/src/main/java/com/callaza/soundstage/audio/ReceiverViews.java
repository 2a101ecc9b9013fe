/*
 * Tracks which players have a receiver's interface open and pushes them its state as sections
 * diffed against what was last sent. The opened and closed methods feed the shared ViewerTable,
 * while VIEWED holds one Viewed record per key with the last sent ReceiverView and the revisions
 * that let build reuse unchanged parts. Each tick, reach is rechecked every fourth tick, and flush
 * runs for views that are dirty or owe an in-reach viewer a full send; flush calls build and then
 * sends per viewer. Views whose key has no viewers left are removed by prune, which also refreshes
 * PINNED so isViewed can read pinned state from any thread.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.LinkedChanges;
import com.callaza.soundstage.core.view.ReceiverView;
import com.callaza.soundstage.core.view.ViewerTable;
import com.callaza.soundstage.network.ReceiverViewS2CPacket;

import dev.calbevel.armalib.platform.Players;
import dev.calbevel.armalib.platform.network.Network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side views of open receiver interfaces, keyed by world and position.
 *
 * <p>A viewer is {@link ViewerTable.Viewer#page() whole-page} or panel-only. Views survive leaving
 * reach; only an explicit close or the player leaving removes one, so a viewer who walks back into
 * reach is sent what they missed. Each tick a view that changed or is owed to someone is rebuilt,
 * diffed against what was last sent, and sent once per distinct section set rather than once per
 * viewer.</p>
 */
public final class ReceiverViews {

    /**
     * Identifies a view by level instance and packed position, so the same position in two levels
     * gives two separate views.
     */
    private record Key(ServerLevel level, long pos) {}

    /**
     * State kept between flushes: the last sent snapshot plus the revisions and stamps that build
     * compares to decide which parts it can reuse.
     */
    private static final class Viewed {
        final ServerLevel level;
        final BlockPos pos;
        /**
         * Starts as EMPTY so build has parts to fall back on before anything was sent; flush folds
         * each changed section in with with.
         */
        ReceiverView sent = ReceiverView.EMPTY;
        /** Time (ms) the track section of {@link #sent} was last sent. */
        long trackSentAt;
        /** Server state moved since the view was last flushed. */
        boolean dirty;
        /** {@link #sent} holds a real snapshot yet. */
        boolean built;
        /**
         * True only after a whole build; a panel-only build clears it, so the next whole build
         * rebuilds every part.
         */
        boolean wholeBuilt;
        /**
         * The scheduler the queue was built from, compared by identity, so a replaced scheduler
         * forces a queue rebuild even when the revisions match.
         */
        Object queueOf;
        long queueRevision;
        long membersRevision;
        /**
         * The LinkedChanges.server() value seen at the last displays rebuild; any other value
         * rebuilds the displays.
         */
        long linkedStamp;

        Viewed(ServerLevel level, BlockPos pos) {
            this.level = level;
            this.pos = pos;
        }
    }

    /**
     * Owns the viewers of each key with their kind, reach, owed and pinned state; prune removes a
     * Viewed once its key has no viewers here.
     */
    private static final ViewerTable<Key> TABLE = new ViewerTable<>();
    /**
     * One entry per opened key, added by opened and removed only by prune or forgetAll.
     */
    private static final Map<Key, Viewed> VIEWED = new HashMap<>();
    /** Keys the table reports as pinned; concurrent so {@link #isViewed} can be asked off the
        server thread. */
    private static final Set<Key> PINNED = ConcurrentHashMap.newKeySet();

    private ReceiverViews() {
    }

    // --- opening / closing -------------------------------------------------------------------

    /**
     * Records an open of {@code scope} at {@code pos}. If {@code dimension} is non-empty and
     * disagrees with the player's current one, the open is refused and nothing is recorded. A
     * viewer out of reach is recorded anyway and sent an away notice.
     *
     * @return {@code true} if the viewer is in reach and the open's kind is 1. A refusal returns
     *         {@code false} too.
     */
    public static boolean opened(ServerPlayer player, BlockPos pos, int scope, String dimension) {
        ServerLevel level = Players.level(player);
        // An empty dimension skips the check; a mismatch returns before anything is recorded, so
        // no viewer, view or pin is left behind.
        if (!dimension.isEmpty() && !dimension.equals(ReceiverDirectory.dimension(level))) return false;
        Key key = new Key(level, pos.asLong());
        int kind = kind(scope);
        ViewerTable.Viewer viewer = TABLE.open(key, player.getUUID(), kind);
        // The immutable copy keeps the stored position from changing if the caller passed a
        // mutable one; reopening keeps the existing record and its revisions.
        VIEWED.computeIfAbsent(key, k -> new Viewed(level, pos.immutable()));
        boolean inReach = reachable(level, pos, player);
        // Reach is set right away, so the next flush knows whether to send to this viewer; an
        // out-of-reach viewer stays recorded for recheck to pick up.
        ViewerTable.setReach(viewer, inReach);
        if (!inReach) {
            Network.sendToPlayer(player, ReceiverViewS2CPacket.away(pos));
        }
        pin(key);
        // An in-reach open with scope 0 returns true; the same open with scope 2 returns false.
        return inReach && kind == 1;
    }

    /** The viewer-table kind for a client scope: scope 2 is kind 2, anything else kind 1. */
    private static int kind(int scope) {
        return scope == 2 ? 2 : 1;
    }

    /** Close the one open matching {@code pos}, {@code scope} and — when non-empty — {@code
        dimension}. */
    public static void closed(ServerPlayer player, BlockPos pos, int scope, String dimension) {
        long packed = pos.asLong();
        // Matches on packed position and, only when a dimension is given, on the key's level
        // dimension, so with an empty dimension a matching open in any level can be closed.
        TABLE.close(player.getUUID(), kind(scope), key -> key.pos() == packed
                && (dimension.isEmpty() || dimension.equals(ReceiverDirectory.dimension(key.level()))));
        // Pruning at once unpins a view that just lost its last viewer, without waiting for the
        // next tick.
        prune();
    }

    /** Server state the flush reads just moved: marks the view dirty so the next tick flushes it. */
    public static void changed(ServerLevel level, BlockPos pos) {
        Viewed viewed = VIEWED.get(new Key(level, pos.asLong()));
        // A change at a position nobody has open is dropped, since no Viewed exists for it.
        if (viewed != null) viewed.dirty = true;
    }

    /** Whether an open view pins the receiver at {@code pos}; safe to ask off the server thread. */
    public static boolean isViewed(ServerLevel level, BlockPos pos) {
        // Reads only the concurrent PINNED set, never TABLE or VIEWED.
        return PINNED.contains(new Key(level, pos.asLong()));
    }

    /** The in-reach page viewers of a receiver that are in the same level. */
    public static List<ServerPlayer> of(ServerLevel level, BlockPos pos) {
        Map<UUID, ViewerTable.Viewer> viewers = TABLE.viewers(new Key(level, pos.asLong()));
        if (viewers.isEmpty()) return List.of();

        List<ServerPlayer> out = new ArrayList<>(viewers.size());
        for (var entry : viewers.entrySet()) {
            // Only whole-page viewers in reach count; panel-only and out-of-reach viewers are
            // skipped.
            if (entry.getValue().page() && entry.getValue().reach()) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
                // Offline players and players in another level are skipped here without touching
                // the table.
                if (player != null && player.level() == level) out.add(player);
            }
        }
        return out;
    }

    /** A player left: all of their views go with them. */
    public static void forgetPlayer(UUID id) {
        TABLE.forgetPlayer(id);
        prune();
    }

    /** Drop every view. */
    public static void forgetAll() {
        TABLE.clear();
        VIEWED.clear();
        PINNED.clear();
    }

    // --- the flush (one server tick) ---------------------------------------------------------

    public static void tick(MinecraftServer server) {
        // No open views means no recheck, flush or prune this tick.
        if (VIEWED.isEmpty()) return;

        // Reach is re-tested every fourth tick.
        boolean recheck = server.getTickCount() % 4 == 0;
        long now = System.currentTimeMillis();
        for (var entry : List.copyOf(VIEWED.entrySet())) {
            Viewed viewed = entry.getValue();
            // Because recheck marks the view dirty, every view is flushed at least every fourth
            // tick.
            if (recheck) recheck(server, entry.getKey(), viewed);
            // Nothing changed and nobody in reach is owed anything: no lookup, no build.
            if (!viewed.dirty && !owed(entry.getKey())) continue;
            flush(server, entry.getKey(), viewed, now);
        }
        // Runs after the loop so views whose last viewers recheck removed as offline are dropped
        // in the same tick.
        prune();
    }

    /** Drop views with no viewers left and re-pin the rest. */
    private static void prune() {
        Iterator<Map.Entry<Key, Viewed>> it = VIEWED.entrySet().iterator();
        while (it.hasNext()) {
            Key key = it.next().getKey();
            // A key with no viewers loses both its Viewed record and its pin; any other key has
            // its pin refreshed from the table.
            if (TABLE.viewers(key).isEmpty()) {
                it.remove();
                PINNED.remove(key);
            } else pin(key);
        }
    }

    /** Mirror the table's pinned state for {@code key} into {@link #PINNED}. */
    private static void pin(Key key) {
        if (TABLE.pinned(key)) PINNED.add(key); else PINNED.remove(key);
    }

    /** Whether any in-reach viewer is owed a full send. */
    private static boolean owed(Key key) {
        for (ViewerTable.Viewer viewer : TABLE.viewers(key).values()) {
            // An owed viewer out of reach doesn't count: flush skips them before paid, so the debt
            // stays until they are back in reach.
            if (viewer.owed() && viewer.reach()) return true;
        }
        return false;
    }

    // --- internals ----------------------------------------------------------------------------

    /** The receiver exists and the player is within its control range. */
    private static boolean reachable(ServerLevel level, BlockPos pos, ServerPlayer player) {
        return ReceiverDirectory.receiver(level, pos) != null
                && IAudioReceiver.withinControlRange(player, pos);
    }

    /** Re-test reach for every viewer of one view, sending an away notice to a viewer who just
        left reach. Viewers who went offline are removed. */
    private static void recheck(MinecraftServer server, Key key, Viewed viewed) {
        // Set for every rechecked view, whatever the reach results, so the flush that follows also
        // serves viewers who just came back into reach.
        viewed.dirty = true;
        // Iterates a copy because TABLE.remove changes the viewer map during the loop.
        for (var entry : List.copyOf(TABLE.viewers(key).entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) { // went offline
                TABLE.remove(key, entry.getKey());
                continue;
            }
            ViewerTable.Viewer viewer = entry.getValue();
            if (player.level() != viewed.level) {
                // A viewer in another level is marked unseen without an away notice.
                ViewerTable.unseen(viewer); // in another level
                continue;
            }
            boolean inReach = reachable(viewed.level, viewed.pos, player);
            // The away notice needs both a true result from setReach and the viewer now being out
            // of reach.
            if (ViewerTable.setReach(viewer, inReach) && !inReach) {
                Network.sendToPlayer(player, ReceiverViewS2CPacket.away(viewed.pos));
            }
        }
    }

    /** Build the current server state and send each in-reach viewer of one view the sections it
        needs. */
    private static void flush(MinecraftServer server, Key key, Viewed viewed, long now) {
        // Cleared before the receiver lookup, so a view whose receiver is gone is not retried
        // every tick until changed or recheck marks it again.
        viewed.dirty = false;
        IAudioReceiver receiver = ReceiverDirectory.receiver(viewed.level, viewed.pos);
        // No receiver here: nothing to send.
        if (receiver == null) return;

        boolean panelsOnly = TABLE.panelsOnly(key);

        ReceiverView current = build(viewed, receiver, panelsOnly);
        // The first flush has nothing to diff against, so every section counts as changed.
        int changed = viewed.built ? ReceiverView.changed(viewed.sent, current, now - viewed.trackSentAt) : 31;

        // Before the first flush changed is 31, the low five bits all set; a panel-only view keeps
        // only bit 1, so 31 & 1 = 1.
        if (panelsOnly) changed &= 1;
        // One packet per distinct section set, shared by every viewer needing that set.
        Map<Integer, ReceiverViewS2CPacket> packets = new HashMap<>(4);
        for (var entry : TABLE.viewers(key).entrySet()) {
            ViewerTable.Viewer viewer = entry.getValue();
            // Skipped before paid, so an out-of-reach viewer keeps anything it is owed.
            if (!viewer.reach()) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || player.level() != viewed.level) {
                ViewerTable.unseen(viewer); // offline or in another level
                continue;
            }
            // An owed viewer gets all of its sections, the rest only what changed.
            int sections = viewer.owed() ? viewer.sections() : changed & viewer.sections();
            // Paid even when the mask below comes out 0, which clears an owed viewer whose
            // sections are empty without sending a packet.
            viewer.paid();
            if (sections == 0) continue; // nothing this viewer sees changed
            // With changed 3, viewers with sections 31, 31 and 1 get masks 3, 3 and 1: two packets
            // are built and the first is shared by two viewers.
            ReceiverViewS2CPacket packet = packets.computeIfAbsent(sections,
                    s -> new ReceiverViewS2CPacket(viewed.pos, true, s, current));
            Network.sendToPlayer(player, packet);
        }
        // Only changed sections are folded into sent, so owed full sends of unchanged sections
        // leave the diff base as it was.
        viewed.sent = viewed.sent.with(changed, current);
        // The track send time moves only when bit 2 was among the changed sections; the next flush
        // passes the time since then to ReceiverView.changed.
        if ((changed & 2) != 0) viewed.trackSentAt = now;
        viewed.built = true;
    }

    /**
     * Builds the current view. The controls are always rebuilt; the queue, members and displays
     * are reused from the last sent view while their revisions hold. A panel-only build keeps
     * everything but the controls as last sent.
     */
    private static ReceiverView build(Viewed viewed, IAudioReceiver receiver, boolean panelsOnly) {
        ReceiverView sent = viewed.sent;
        ReceiverView.Controls controls = ReceiverViewParts.controls(receiver);
        if (panelsOnly) {
            // Queue, members and displays are not refreshed while panel-only, so the next whole
            // build must treat them as stale.
            viewed.wholeBuilt = false;
            return new ReceiverView(controls, sent.track(), sent.queue(), sent.members(), sent.displays());
        }

        // The first whole build (or the first after a panel-only one) rebuilds every part.
        boolean fresh = !viewed.wholeBuilt;
        viewed.wholeBuilt = true;
        // Without a scheduler or track view, the last sent track is kept.
        TrackScheduler scheduler = AudioManagerState.scheduler(viewed.pos, viewed.level);
        // A null track here falls back to the last sent track in the returned view.
        ReceiverView.Track track = scheduler == null ? null : scheduler.viewTrack();
        List<ReceiverView.QueueRow> queue = sent.queue();
        // A missing scheduler counts as revision 0 and, with queueOf then null, turns the queue
        // into an empty list on a rebuild.
        long queueRevision = scheduler == null ? 0L : scheduler.queueRevision();
        // Any one of a fresh build, a different scheduler object or a moved revision triggers
        // viewQueue.
        if (fresh || scheduler != viewed.queueOf || queueRevision != viewed.queueRevision) {
            queue = scheduler == null ? List.of() : scheduler.viewQueue();
            viewed.queueOf = scheduler;
            viewed.queueRevision = queueRevision;
        }
        List<ReceiverView.Member> members = sent.members();
        ReceiverView.Displays displays = sent.displays();
        long membersRevision = receiver.members().revision();
        long linked = LinkedChanges.server();
        // Members are rebuilt when their revision moves; displays also when any linked block
        // changed.
        boolean membersMoved = fresh || membersRevision != viewed.membersRevision;
        if (membersMoved) {
            members = ReceiverViewParts.members(receiver);
            viewed.membersRevision = membersRevision;
        }
        // An unchanged members revision with a new linked stamp rebuilds displays but keeps the
        // last sent members.
        if (membersMoved || linked != viewed.linkedStamp) {
            displays = ReceiverViewParts.displays(viewed.level, receiver);
            viewed.linkedStamp = linked;
        }
        return new ReceiverView(controls, track == null ? sent.track() : track, queue, members, displays);
    }
}
