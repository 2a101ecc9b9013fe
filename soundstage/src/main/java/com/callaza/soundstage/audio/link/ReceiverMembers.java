/*
 * Keeps the set of speaker and screen places linked to a receiver in a MemberTable and keeps that
 * set in line with the world. Link, unlink and change calls edit the table directly. Sweeps judge
 * each loaded member against the block at its place. For each unloaded member a sweep asks for a
 * chunk peek, and the answer comes back through peeked, where it is judged against the chunk's
 * saved data. Members that are dropped move into leftOut with a reason, and check passes that map
 * to MemberCheck. Only the table is written by save; leftOut, unloadedAtLastLook and peekedAt live
 * only in memory.
 */
package com.callaza.soundstage.audio.link;

import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.SpeakerEndpoint;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.block.speaker.SpeakerSettings;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.acoustics.Aim;
import com.callaza.soundstage.core.acoustics.model.Placement;
import com.callaza.soundstage.core.link.MemberEntry;
import com.callaza.soundstage.core.link.MemberTable;
import com.callaza.soundstage.core.link.MemberValidation;
import com.callaza.soundstage.core.link.PeekQueue;
import com.callaza.soundstage.network.SpeakerSettingsS2CPacket;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.block.SaveView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The places linked to a receiver: checked against the world while loaded, checked through {@link ChunkPeek} while unloaded,
 * and saved with the receiver.
 */
public final class ReceiverMembers implements MemberSource {

    /**
     * load reads the saved entries only when the value under this key is exactly 1; any other
     * value leaves the saved list empty before reconciling.
     */
    public static final String FORMAT_KEY = "memberTable";
    public static final String MEMBERS_KEY = "members";

    /**
     * Stored in leftOut as the reason for members that sweep finds outside the build height.
     */
    private static final String OUTSIDE = "it lies outside the world's height";
    private static final Logger LOG = LoggerFactory.getLogger("Soundstage");

    /**
     * The only state that save writes and load rebuilds.
     */
    private final MemberTable table = new MemberTable();
    /**
     * Runs against the table and the leftOut reasons that sweeps have collected.
     */
    private final MemberCheck check = new MemberCheck();
    /** Members a check dropped, with the reason. Not saved. */
    private final Map<MemberEntry.Key, String> leftOut = new HashMap<>();
    /** Members whose chunk was unloaded at the last sweep. */
    private final Set<MemberEntry.Key> unloadedAtLastLook = new HashSet<>();
    /** chunk -> when a peek there was last answered ({@link ChunkPeek#now()}). */
    private final Map<Long, Long> peekedAt = new HashMap<>();


    /** Read-only view of the members. */
    @Override
    public MemberTable.Snapshot snapshot() {
        return table.snapshot();
    }


    public boolean contains(BlockPos pos, boolean screen) {
        // A key is the packed position plus the screen flag, so one place can be held once as a
        // speaker and once as a screen.
        return table.contains(pos.asLong(), screen);
    }

    /**
     * A place has been linked to this receiver. With a level it is read from the world; without one it is remembered as unseen.
     */
    public void linked(@Nullable Level level, BlockPos pos, boolean screen) {
        // Even with a level, read returns an unseen entry when no fitting block stands there, so
        // the place is still linked but not confirmed.
        table.link(level == null ? MemberEntry.unseen(pos.asLong(), screen) : read(level, pos, screen));
        // Clears any earlier drop reason and unloaded mark, so a re-linked place does not still
        // show as left out.
        forgetLook(new MemberEntry.Key(pos.asLong(), screen));
    }

    /** A place has been unlinked from this receiver. */
    public void unlinked(BlockPos pos, boolean screen) {
        table.remove(pos.asLong(), screen);
        forgetLook(new MemberEntry.Key(pos.asLong(), screen));
    }

    /** Removes every screen member, or every speaker member. */
    public void cleared(boolean screens) {
        table.removeAll(screens);
        // Only reasons and unloaded marks of the cleared kind are removed; peekedAt is kept by
        // chunk and stays as it is.
        leftOut.keySet().removeIf(key -> key.screen() == screens);
        unloadedAtLastLook.removeIf(key -> key.screen() == screens);
    }

    /**
     * A place stays linked: an unknown place is added if the world confirms it, a held but unconfirmed one is confirmed.
     */
    public void kept(Level level, BlockPos pos, boolean screen) {
        MemberEntry held = table.get(pos.asLong(), screen);
        if (held == null) {
            MemberEntry seen = read(level, pos, screen);
            // An unknown place is linked only when the world confirms it; the marks are cleared
            // only when link reports that the entry went in.
            if (seen.validated() && table.link(seen)) {
                forgetLook(seen.key());
            }
        } else if (!held.validated()) {
            // confirm ignores an unseen read, so a held but unconfirmed place keeps its old entry
            // while nothing fitting is there.
            confirm(read(level, pos, screen));
        }
    }

    /** A member's settings or placement changed. */
    public void memberChanged(SpeakerEndpoint member) {
        // Replaces the held entry with the speaker's current settings, aim, dock and placement.
        table.refresh(entryOf(member));
    }

    /** A screen member changed. */
    public void screenChanged(ScreenBlockEntity screen) {
        table.refresh(MemberEntry.screen(screen.getBlockPos().asLong()));
    }


    /** Judges every loaded member and asks for peeks of the unloaded ones. */
    public void validate(ServerLevel level, BlockPos receiver, @Nullable Long movedFrom, boolean oldPlaceFree) {
        // everyLoaded is true here, so every loaded member is judged again.
        sweep(level, receiver, movedFrom, oldPlaceFree, true);
    }

    /** Whether this receiver is due a member check. */
    public static boolean due(Level level, BlockPos receiver) {
        return MemberCheck.due(level, receiver);
    }

    /** Judges the members that need it, then runs the member check against the listed speakers and screens. */
    public void check(ServerLevel level, BlockPos receiver, @Nullable Long movedFrom, boolean oldPlaceFree, List<BlockPos> speakers, List<BlockPos> screens) {
        // everyLoaded is false here: only unconfirmed members, and members whose chunk has just
        // loaded, are judged before MemberCheck runs.
        sweep(level, receiver, movedFrom, oldPlaceFree, false);
        check.run(level, receiver, table, leftOut, speakers, screens);
    }

    /** Judges one held member right away. */
    public void revalidate(Level level, BlockPos receiver, BlockPos member, boolean screen, @Nullable Long movedFrom, boolean oldPlaceFree) {
        MemberEntry held = table.get(member.asLong(), screen);
        if (held != null) {
            judgeLoaded(level, receiver, held, movedFrom, oldPlaceFree);
        }
    }

    /**
     * A peek of a chunk was answered: the members in that chunk are judged against what the chunk saved.
     */
    public void peeked(Level level, BlockPos receiver, int chunkX, int chunkZ, @Nullable Map<Long, ChunkPeek.Saved> found, long stamp, @Nullable Long movedFrom, boolean oldPlaceFree) {
        // The time is recorded before the null check, so an empty answer also holds off new peeks
        // of this chunk until REPEEK_MILLIS has passed.
        peekedAt.put(chunkKey(chunkX, chunkZ), ChunkPeek.now());
        if (found == null) {
            return;   // nothing found, but the peek time is still recorded
        }

        for (MemberEntry entry : table.members()) {
            BlockPos pos = BlockPos.of(entry.pos());
            // Keeps only the members in the answered chunk; blockToSectionCoord shifts right by 4,
            // so x = -1 gives chunk -1 and x = 17 gives chunk 1.
            if (SectionPos.blockToSectionCoord(pos.getX()) != chunkX || SectionPos.blockToSectionCoord(pos.getZ()) != chunkZ) {
                continue;
            }
            // Null when the chunk saved nothing at this member's place; ChunkPeek.seen turns that
            // into what the judge sees.
            ChunkPeek.Saved saved = found.get(entry.pos());
            MemberValidation.Seen seen = ChunkPeek.seen(saved, entry.type().screen());
            // Unlike judge, judgeSaved also weighs the member's event count against the peek's
            // stamp and whether the chunk is loaded now.
            switch (MemberValidation.judgeSaved(receiver.asLong(), seen, entry.events(), stamp, loaded(level, pos), movedFrom, oldPlaceFree)) {
                case KEEP -> {
                    // A null rebuild leaves the held entry unchanged even though the judge kept
                    // it.
                    MemberEntry confirmed = fromSaved(entry, saved);
                    if (confirmed != null) {
                        table.refresh(confirmed);
                    }
                }
                // The reason is built with the saved-data flag set, so it describes a drop found
                // through a peek.
                case DROP -> leave(entry.key(), MemberValidation.why(seen, true));
                default -> { }
            }
        }
    }


    /** The walk behind {@link #validate} and {@link #check}; {@code everyLoaded} judges every loaded member, not only the unconfirmed or newly loaded ones. */
    private void sweep(ServerLevel level, BlockPos receiver, @Nullable Long movedFrom, boolean oldPlaceFree, boolean everyLoaded) {
        long now = ChunkPeek.now();
        // Expired answers are removed first, so chunks that were peeked long ago are asked for
        // again in this same sweep.
        peekedAt.values().removeIf(at -> now - at >= PeekQueue.REPEEK_MILLIS);
        // Counted so that one warning is logged per sweep rather than one per member.
        int outside = 0;
        for (MemberEntry entry : table.members()) {
            BlockPos pos = BlockPos.of(entry.pos());
            MemberEntry.Key key = entry.key();
            if (level.isOutsideBuildHeight(pos)) {
                leave(key, OUTSIDE);
                outside++;
            } else if (!loaded(level, pos)) {
                // The mark makes the sweep after the chunk loads judge this member, even if the
                // member was already confirmed.
                unloadedAtLastLook.add(key);
                // Ask for a peek of the unloaded chunk unless one there was answered recently.
                int chunkX = SectionPos.blockToSectionCoord(pos.getX());
                int chunkZ = SectionPos.blockToSectionCoord(pos.getZ());
                // A peek is asked for only while no answer for this chunk younger than
                // REPEEK_MILLIS is recorded.
                if (!peekedAt.containsKey(chunkKey(chunkX, chunkZ))) {
                    ChunkPeek.want(level, receiver, chunkX, chunkZ);
                }
            } else {
                // remove returns true only when an earlier sweep found this member unloaded, and
                // it also clears the mark.
                boolean cameIntoView = unloadedAtLastLook.remove(key);
                if (everyLoaded || cameIntoView || !entry.validated()) {
                    judgeLoaded(level, receiver, entry, movedFrom, oldPlaceFree);
                }
            }
        }
        if (outside > 0) {
            LOG.warn("Receiver at {}: {} linked places lie outside the world's height and are left out of its member table", receiver.toShortString(), outside);
        }
    }

    private void judgeLoaded(Level level, BlockPos receiver, MemberEntry entry, @Nullable Long movedFrom, boolean oldPlaceFree) {
        BlockPos pos = BlockPos.of(entry.pos());
        boolean screen = entry.type().screen();
        MemberValidation.Seen seen = seen(level, pos, screen);
        // Outcomes other than KEEP and DROP leave the entry as it is.
        switch (MemberValidation.judge(receiver.asLong(), seen, movedFrom, oldPlaceFree)) {
            // KEEP reads the block again so the table takes its current settings; confirm skips
            // the refresh if that read comes back unseen.
            case KEEP -> confirm(read(level, pos, screen));
            case DROP -> leave(entry.key(), MemberValidation.why(seen, false));
            default -> { }
        }
    }

    private void leave(MemberEntry.Key key, String why) {
        // A reason is stored only when a member was actually removed, so leaving a place that is
        // not held records nothing.
        if (table.remove(key.pos(), key.screen())) {
            leftOut.put(key, why);
        }
        // The unloaded mark is cleared whether or not anything was removed.
        unloadedAtLastLook.remove(key);
    }

    /** Clears any drop reason and unloaded mark for the place. */
    private void forgetLook(MemberEntry.Key key) {
        leftOut.remove(key);
        unloadedAtLastLook.remove(key);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        // Packs chunk X into the low 32 bits and Z into the high 32. The mask stops a negative X
        // from filling the high bits, so (-1, 0) packs to 0x00000000FFFFFFFFL.
        return (chunkX & 0xffff_ffffL) | ((chunkZ & 0xffff_ffffL) << 32);
    }


    private static boolean loaded(Level level, BlockPos pos) {
        // getChunkNow does not load the chunk, so a check here never pulls an unloaded chunk in.
        return level.getChunkSource().getChunkNow(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ())) != null;
    }

    /**
     * A member rebuilt from its chunk's saved data; null when nothing was saved for a speaker or its kind is unknown.
     */
    @Nullable
    static MemberEntry fromSaved(MemberEntry held, @Nullable ChunkPeek.Saved saved) {
        // Screens are rebuilt from their position alone, and any saved data is ignored.
        if (held.type().screen()) {
            return MemberEntry.screen(held.pos());
        }
        if (saved == null) {
            return null;
        }
        // The kind saved in the chunk comes first; otherwise the held entry's kind name is looked
        // up among the enum values.
        SpeakerKind kind = saved.kind() != null ? saved.kind() : kindNamed(held.kind());
        if (kind == null) {
            return null;
        }
        boolean dockedBar = saved.dockedBar();
        // Docked bars are read with the soundbar layout; other speakers are read by kind with an
        // empty key prefix.
        SpeakerSettings settings = dockedBar ? SpeakerSettings.readSoundbar(saved.data())
                : SpeakerSettings.read(saved.data(), "", kind);

        MemberEntry updated = held.withKind(dockedBar ? MemberEntry.Type.DOCKED_BAR : MemberEntry.Type.SPEAKER, kind.name())
                .withSettings(settings.volumePercent(), settings.channelMode(), SpeakerEndpoint.delayFrames(settings.delayMs()));
        // Docked bars take no acoustic placement; a speaker whose saved data has no placement
        // keeps the held value.
        if (!dockedBar) {
            updated = updated.withPlacement(Placement.sanitize(saved.data().getInt("placement", held.placement())));
        }
        // Keeps the held event count and marks the rebuilt entry as validated.
        return updated.withBookkeeping(held.events(), true);
    }

    @Nullable
    private static SpeakerKind kindNamed(String name) {
        for (SpeakerKind kind : SpeakerKind.values()) {
            // Needs an exact enum-name match, so an empty or unknown name returns null.
            if (kind.name().equals(name)) {
                return kind;
            }
        }
        return null;
    }

    private void confirm(MemberEntry seen) {
        if (seen.validated()) {
            table.refresh(seen);
        }
    }


    /** What the world shows at the place: the receiver it names, gone, or unloaded. */
    public static MemberValidation.Seen seen(Level level, BlockPos pos, boolean screen) {
        // A place outside the height counts as gone, never as unloaded.
        if (level.isOutsideBuildHeight(pos)) {
            return MemberValidation.Seen.GONE;
        }
        if (!level.isLoaded(pos)) {
            return MemberValidation.Seen.UNLOADED;
        }

        if (screen) {
            // A found screen names the receiver it points at; a null receiver position becomes a
            // null name.
            return WorldAccess.blockEntityIfLoaded(level, pos) instanceof ScreenBlockEntity found
                    ? MemberValidation.Seen.naming(packed(found.getReceiverPos())) : MemberValidation.Seen.GONE;
        }

        SpeakerEndpoint found = SpeakerEndpoint.at(level, pos);
        return found == null ? MemberValidation.Seen.GONE : MemberValidation.Seen.naming(packed(found.playsFor()));
    }

    /** The entry for the place as the world shows it; unseen when nothing fitting is there. */
    static MemberEntry read(Level level, BlockPos pos, boolean screen) {
        if (screen) {
            // Only the block entity type is checked here, not which receiver the screen names.
            return WorldAccess.blockEntityIfLoaded(level, pos) instanceof ScreenBlockEntity
                    ? MemberEntry.screen(pos.asLong()) : MemberEntry.unseen(pos.asLong(), true);
        }

        SpeakerEndpoint found = SpeakerEndpoint.at(level, pos);
        return found == null ? MemberEntry.unseen(pos.asLong(), false) : entryOf(found);
    }

    /** The full entry for a loaded speaker: its settings, aim, dock and acoustic placement. */
    public static MemberEntry entryOf(SpeakerEndpoint member) {
        SpeakerSettingsS2CPacket.Placement at = member.placement();
        // The screen flag is set for an endpoint that is also a ScreenBlockEntity.
        return MemberEntry.speaker(member.getBlockPos().asLong(), member instanceof ScreenBlockEntity, member.kind().name(),
                member.getVolumePercent(), member.getChannelMode(), member.getDelayFrames(),
                at.yawStep(), at.pitchStep(), at.hang(), at.docked(), at.dockX(), at.dockY(), at.dockZ(),
                Placement.sanitize(member.acousticPlacement()));
    }

    private static Long packed(@Nullable BlockPos pos) {
        return pos == null ? null : pos.asLong();
    }

    // ===== persistence ======================================================


    /** Writes the member table, format 1 under {@link #FORMAT_KEY}, entries under {@link #MEMBERS_KEY}. */
    public void save(SaveView.Writer out) {
        // Entries are written as children named "0" up to count-1, beside a "count" value, which
        // is the layout load reads back.
        out.putInt(FORMAT_KEY, 1);
        SaveView.Writer list = out.child(MEMBERS_KEY);
        List<MemberEntry> members = table.members();
        list.putInt("count", members.size());
        for (int i = 0; i < members.size(); i++) {
            write(list.child(Integer.toString(i)), members.get(i));
        }
    }

    /**
     * Reads the saved member table and reconciles it with the listed speakers and screens.
     */
    public void load(SaveView.Reader in, List<BlockPos> speakers, List<BlockPos> screens) {
        long[] listedSpeakers = packed(speakers);
        long[] listedScreens = packed(screens);

        List<MemberEntry> saved = new ArrayList<>();
        if (in.getInt(FORMAT_KEY, 0) == 1) {
            SaveView.Reader list = in.child(MEMBERS_KEY);
            // The count is capped at the number of listed positions: a saved count of 10 with 3
            // speakers and 1 screen reads only children 0 to 3.
            int count = Math.min(list.getInt("count", 0), listedSpeakers.length + listedScreens.length);
            for (int i = 0; i < count; i++) {
                MemberEntry entry = read(list.child(Integer.toString(i)));
                if (entry != null) {
                    saved.add(entry);
                }
            }
        }

        // The listed positions and the readable saved entries are reconciled together, and the
        // result replaces the table.
        table.load(MemberValidation.reconcile(listedSpeakers, listedScreens, saved));
    }

    private static long[] packed(List<BlockPos> positions) {
        long[] out = new long[positions.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = positions.get(i).asLong();
        }
        return out;
    }

    static void write(SaveView.Writer out, MemberEntry entry) {
        out.putLong("pos", entry.pos());
        out.putString("type", entry.type().id());
        out.putLong("events", entry.events());
        if (entry.type().screen()) {
            // Screen entries stop after position, type and events, matching what read expects for
            // a screen.
            return;   // screens carry no speaker settings
        }
        out.putString("kind", entry.kind());
        out.putInt("trim", entry.trim());
        out.putString("channel", entry.channel().name());
        out.putInt("delay", entry.delayFrames());
        out.putInt("yaw", entry.yawStep());
        out.putInt("pitch", entry.pitchStep());
        out.putInt("hang", entry.hang());
        out.putInt("placement", entry.placement());
        if (!entry.docked()) {
            // Dock fields are written only for docked entries; read falls back to false and 0 when
            // they are absent.
            return;
        }
        out.putBoolean("docked", true);
        out.putInt("dockX", entry.dockX());
        out.putInt("dockY", entry.dockY());
        out.putInt("dockZ", entry.dockZ());
    }

    /** Null for an entry that cannot be read. */
    @Nullable
    private static MemberEntry read(SaveView.Reader in) {
        // A missing pos, an unknown type id or an unknown channel name makes the entry unreadable.
        // A missing channel defaults to MONO.
        Long pos = in.getLongOrNull("pos");
        MemberEntry.Type type = MemberEntry.Type.byId(in.getString("type", ""));
        ChannelMode channel = channel(in.getString("channel", ChannelMode.MONO.name()));
        if (pos == null || type == null || channel == null) {
            return null;
        }
        long events = in.getLong("events", 0L);
        if (type.screen()) {
            // Screens keep their saved event count but load unvalidated until the world confirms
            // them.
            return MemberEntry.screen(pos).withBookkeeping(events, false);
        }

        // Each number is clamped to its range (trim 0 to 100, delay 0 to 25, yaw 0 to 255, hang 1
        // to 4), so a saved trim of 140 loads as 100. Entries load unvalidated.
        return new MemberEntry(pos, type, in.getString("kind", ""),
                bounded(in.getInt("trim", 100), 0, 100), channel,
                bounded(in.getInt("delay", 0), 0, 25),
                bounded(in.getInt("yaw", 0), 0, 255),
                bounded(in.getInt("pitch", 0), Aim.MIN_PITCH_STEP, Aim.MAX_PITCH_STEP),
                bounded(in.getInt("hang", 1), 1, 4),
                in.getBoolean("docked", false),
                dock(in, "dockX"), dock(in, "dockY"), dock(in, "dockZ"),
                Placement.sanitize(in.getInt("placement", 0)), events, false);
    }

    private static int dock(SaveView.Reader in, String key) {
        // Dock offsets are clamped to -128 through 127, so a saved 300 loads as 127.
        return bounded(in.getInt(key, 0), -128, 127);
    }

    private static int bounded(int value, int min, int max) {
        // Clamps into the closed range [min, max]: bounded(-5, 0, 100) gives 0, and bounded(7, 1,
        // 4) gives 4.
        return Math.max(min, Math.min(max, value));
    }

    @Nullable
    private static ChannelMode channel(String name) {
        // Needs an exact enum-name match; an unknown name makes read drop the whole entry.
        for (ChannelMode mode : ChannelMode.values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return null;
    }
}
