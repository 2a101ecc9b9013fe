/*
 * Tracks one cell of a wall of same-facing screens: it floods the wall in its plane to build a
 * shared DisplayLayout, links the cell to a receiver, and can carry a docked soundbar that serves
 * as a speaker endpoint for that receiver. Values derived from the layout (the layout itself, the
 * dock holder, the dock centre) are cached under a key built from the layout epoch and the facing.
 * layoutChanged bumps that epoch on every reachable cell, so all of their caches recompute
 * together. Soundbar changes go through dock or clear, which bump the wall, update the receiver's
 * speaker list on the server, persist the cell and sync it to clients. The server tick rejoins
 * moved cells, relinks the bar and publishes the display every few ticks.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.audio.link.MemberChanges;
import com.callaza.soundstage.audio.video.ScreenDisplays;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.block.speaker.SpeakerMount;
import com.callaza.soundstage.block.speaker.SpeakerSettings;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.acoustics.Aim;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.core.video.EpochCache;
import com.callaza.soundstage.core.video.SoundbarDock;
import com.callaza.soundstage.network.SpeakerSettingsS2CPacket;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.registry.ModBlocks;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.block.ArmaBlockEntity;
import dev.calbevel.armalib.platform.block.SaveView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A connected wall of screens facing the same way forms one logical display.
 * Every cell keeps a receiver of its own.
 */
public class ScreenBlockEntity extends ArmaBlockEntity implements LinkLock.Member, SpeakerEndpoint {
    /** The four neighbours of a cell within the plane of the wall. */
    static BlockPos[] inPlaneNeighbours(BlockPos pos, Direction facing) {
        // Columns run along the facing's counter-clockwise side, so the neighbours are one step
        // either way along that axis plus one step up and one down; the facing axis itself is
        // never stepped.
        Direction right = rightAxis(facing);
        return new BlockPos[] { pos.relative(right), pos.relative(right.getOpposite()),
                pos.above(), pos.below() };
    }

    /** Folds a position onto the facing plane as a packed (column, row) cell. */
    private static long packPos(BlockPos pos, Direction facing) {
        Direction right = rightAxis(facing);
        // The column is the position projected onto the right axis. For example, facing NORTH has
        // WEST as its right axis (stepX -1, stepZ 0), so pos (5, 64, 3) becomes column -5, row 64.
        // Columns can be negative and are relative to nothing; only differences between cells
        // matter.
        return DisplayLayout.pack(pos.getX() * right.getStepX() + pos.getZ() * right.getStepZ(), pos.getY());
    }

    /** Layout size limit and the flood reach used when finding a display. */
    private static final int FLOOD_CAP = 16;
    /**
     * Radius in cells along each axis, so a flood covers at most a 31 by 31 square centred on the
     * start cell.
     */
    private static final int EVAL_RADIUS = 15;

    /** One flood of the wall from {@code start}, folded into a layout. */
    public static DisplayLayout findDisplay(Level level, BlockPos start, Direction facing) {
        // walk never hands the start cell to its callback, so it is added here first.
        long startCell = packPos(start, facing);
        Set<Long> cells = new HashSet<>();
        cells.add(startCell);
        // cut tells the layout that same-facing screens lay beyond the reach and were left out.
        boolean cut = walk(level, start, facing, EVAL_RADIUS, (p, e) -> cells.add(packPos(p, facing)));
        return DisplayLayout.of(cells, startCell, FLOOD_CAP, cut);
    }

    /**
     * Breadth-first walk from {@code start} over same-facing screens in the wall's plane, up to {@code reach}
     * cells away; returns whether screens beyond the reach were cut off.
     */
    private static boolean walk(Level level, BlockPos start, Direction facing, int reach, BiConsumer<BlockPos, ScreenBlockEntity> each) {
        long startCell = packPos(start, facing);
        int startCol = DisplayLayout.unpackCol(startCell);
        int startRow = DisplayLayout.unpackRow(startCell);
        // visited holds every position already tested, including out-of-reach screens and
        // non-screens, so no position is looked up twice.
        Set<BlockPos> visited = new HashSet<>();
        Deque<BlockPos> frontier = new ArrayDeque<>();
        boolean cut = false;
        visited.add(start);
        frontier.add(start);
        while (!frontier.isEmpty()) {
            BlockPos at = frontier.poll();
            for (BlockPos next : inPlaneNeighbours(at, facing)) {
                // Short-circuit order matters: visited.add runs first, so a position is marked
                // even when it turns out not to be a screen. The block entity lookup only touches
                // loaded chunks.
                if (visited.add(next)
                        && WorldAccess.blockEntityIfLoaded(level, next) instanceof ScreenBlockEntity screen
                        && screen.getBlockState().getValue(ScreenBlock.FACING) == facing) {
                    long cell = packPos(next, facing);
                    int col = DisplayLayout.unpackCol(cell);
                    int row = DisplayLayout.unpackRow(cell);
                    // The reach is a square box measured from the start cell, not a path length. A
                    // screen outside the box is reported through cut but neither visited by the
                    // callback nor expanded, so the flood stops at the box edge.
                    if (Math.abs(col - startCol) > reach || Math.abs(row - startRow) > reach) {
                        cut = true;
                    } else {
                        each.accept(next, screen);
                        frontier.add(next);
                    }
                }
            }
        }
        return cut;
    }

    /** The world positions of every cell of the layout. */
    public static List<BlockPos> memberPositions(BlockPos start, Direction facing, DisplayLayout layout) {
        Direction right = rightAxis(facing);
        List<BlockPos> members = new ArrayList<>();
        // Scans the layout's bounding box column by column and keeps only the cells the layout
        // contains, so gaps in an irregular wall produce no position. Offsets are taken from the
        // start cell's own column and row.
        for (int col = 0; col < layout.widthCells(); col++) {
            for (int row = 0; row < layout.heightCells(); row++) {
                if (layout.contains(col, row)) {
                    members.add(start.relative(right, col - layout.startCol())
                            .relative(Direction.UP, row - layout.startRow()));
                }
            }
        }
        return members;
    }

    /** How video is scaled onto the display. */
    public enum FitMode { FIT, FILL }

    /**
     * Publishing and relinking run once every four ticks, with each cell staggered by its packed
     * position.
     */
    private static final int VISIT_EVERY = 4;

    private @Nullable BlockPos receiverPos;
    private LinkLock receiverLock = LinkLock.NONE;
    private FitMode fitMode = FitMode.FIT;

    /* The soundbar docked on this wall is a property of the screen rather than a block of its own. */
    private static final SpeakerFinish DEFAULT_SOUNDBAR_FINISH = SpeakerKind.SOUNDBAR.defaultFinish();
    /**
     * Settings used whenever no soundbar is docked, or a dock call passes null settings.
     */
    private static final SpeakerSettings DEFAULT_SOUNDBAR_SETTINGS =
            new SpeakerSettings(ChannelMode.CENTER, 0f, 0f, 0, 100);

    /**
     * Key passed to SpeakerSettings.write so the soundbar settings are saved under their own
     * names.
     */
    private static final String SOUNDBAR_KEYS = "soundbar";

    private boolean soundbar = false;
    /** Only meaningful while {@link #soundbar}; reset to the default by {@link #clearSoundbar()}. */
    private SpeakerFinish soundbarFinish = DEFAULT_SOUNDBAR_FINISH;
    private boolean soundbarGrille = false;
    private SpeakerSettings soundbarSettings = DEFAULT_SOUNDBAR_SETTINGS;

    /**
     * Bumped by layoutChanged; together with the facing it forms the key for every per-layout
     * cache in this class.
     */
    private long layoutEpoch;

    /**
     * The wall at {@code pos} changed: bumps the layout epoch of that screen and of every screen reachable
     * from it, and reports them as changed members.
     */
    static void layoutChanged(Level level, BlockPos pos) {
        // walk never gives its start to the callback, so the changed cell itself is bumped here,
        // and only if it is still a screen.
        if (WorldAccess.blockEntityIfLoaded(level, pos) instanceof ScreenBlockEntity self) {
            self.layoutEpoch++;
        }
        MemberChanges.changed(level, pos);
        // The cell at pos may be gone or may have had any facing, so the wall is walked once for
        // each horizontal facing. Each walk only passes through screens of that facing.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // The reach is double the flood radius: any screen whose own flood could include pos
            // lies within 15 cells of pos, and that flood stays within 15 cells of that screen, so
            // its path stays within 30 cells of pos.
            walk(level, pos, facing, 30, (p, e) -> {
                e.layoutEpoch++;
                MemberChanges.changed(level, p);
            });
        }
        LinkedChanges.changed(level);
    }
    private long layoutKey() {
        // The epoch fills the high bits and the facing ordinal the low three, so a change of
        // either gives a new key. For example, epoch 2 facing NORTH (ordinal 2) gives (2 << 3) | 2
        // = 18.
        return (layoutEpoch << 3) | (getBlockState().getValue(ScreenBlock.FACING).ordinal() & 7);
    }

    public ScreenBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SCREEN_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public @Nullable BlockPos getReceiverPos() {
        return receiverPos;
    }

    @Override
    public LinkLock receiverLock() {
        return receiverLock;
    }

    @Override
    public void copyLock(LinkLock lock) {
        // An unchanged lock skips setChanged, so copying the same lock repeatedly does not dirty
        // the chunk.
        if (lock.equals(receiverLock)) {
            return;
        }
        this.receiverLock = lock;
        setChanged();
    }

    public void setReceiverPos(@Nullable BlockPos pos) {
        // The old receiver is captured before it is overwritten; it is needed both to report
        // leaving it and to unlink the docked bar from it.
        BlockPos was = this.receiverPos;
        // The lock is refreshed from the target before the equality check, so it is updated even
        // when the position itself does not change.
        this.receiverLock = LinkLock.read(level, pos, receiverLock);
        if (Objects.equals(this.receiverPos, pos)) {
            return;
        }
        this.receiverPos = pos;
        MemberChanges.changed(level, worldPosition);
        MemberChanges.left(level, worldPosition, was, true);
        // Move the docked soundbar's link from the old receiver to the new one.
        if (soundbar && level instanceof ServerLevel serverLevel) {
            unlinkDockedFromReceiver(serverLevel, was);
            linkDockedToReceiver(serverLevel, pos);
        }
        setChanged();
        syncToClients();
    }

    // region Speaker
    public boolean hasSoundbar() {
        return soundbar;
    }

    public SpeakerFinish getSoundbarFinish() {
        return soundbarFinish;
    }

    public boolean isSoundbarGrille() {
        return soundbarGrille;
    }

    public SpeakerSettings getSoundbarSettings() {
        return soundbarSettings;
    }

    /** Docks a soundbar on this cell if the wall has room for one; returns whether it was docked. */
    public boolean dockSoundbar(SpeakerFinish finish, boolean grille, SpeakerSettings settings) {
        DisplayLayout layout = getDisplayLayout();
        // With a known layout, every holder cell on the wall decides through SoundbarDock.canDock.
        // Without a level or layout, the only check is that this cell does not already hold a bar.
        boolean free = level != null && layout != null ? SoundbarDock.canDock(holderCells(level, layout)) : !soundbar;
        if (!free) {
            return false;
        }
        soundbar = true;
        soundbarFinish = finish != null ? finish : DEFAULT_SOUNDBAR_FINISH;
        soundbarGrille = grille;
        // Incoming settings are clamped to the soundbar's ranges; a null argument falls back to
        // the defaults.
        soundbarSettings = settings != null ? settings.bounded(SpeakerKind.SOUNDBAR) : DEFAULT_SOUNDBAR_SETTINGS;
        if (level != null) {
            // The epoch bump must come before linking: linkDockedToReceiver asks isSpeaker, which
            // reads the dock holder from a cache keyed by the epoch, so without the bump it could
            // still see the wall without this bar.
            layoutChanged(level, worldPosition);
        }
        MemberChanges.changed(level, worldPosition);
        if (level instanceof ServerLevel serverLevel) {
            linkDockedToReceiver(serverLevel, receiverPos);
        }
        setChanged();
        syncToClients();
        return true;
    }

    public void setSoundbarFinish(SpeakerFinish finish, boolean grille) {
        // Only the look changes; the speaker settings and the receiver link stay as they are.
        this.soundbarFinish = finish != null ? finish : DEFAULT_SOUNDBAR_FINISH;
        this.soundbarGrille = grille;
        setChanged();
        syncToClients();
    }

    /** Removes the docked soundbar and unlinks it from the receiver. No-op when there is none. */
    public void clearSoundbar() {
        if (!soundbar) {
            return;
        }
        if (level instanceof ServerLevel serverLevel) {
            // Unlinking runs while the flag is still set. The receiver is told to drop this cell
            // before the local state is reset.
            unlinkDockedFromReceiver(serverLevel, receiverPos);
        }
        soundbar = false;
        soundbarFinish = DEFAULT_SOUNDBAR_FINISH;
        soundbarGrille = false;
        soundbarSettings = DEFAULT_SOUNDBAR_SETTINGS;
        // The remembered offset belongs to the removed bar, so it is discarded and no longer
        // saved.
        knownAcross = Float.NaN;
        if (level != null) {
            layoutChanged(level, worldPosition);
        }
        setChanged();
        syncToClients();
    }

    /**
     * The cell that takes over this cell's soundbar when it leaves the world, or null when there is none
     * or more than one cell holds a bar.
     */
    private @Nullable ScreenBlockEntity dockHeir() {
        DisplayLayout layout = getDisplayLayout();
        if (!soundbar || layout == null || level == null
                // Several holders on the wall: nobody inherits.
                || holderCells(level, layout).size() > 1) {
            return null;
        }
        // This cell's own column and row in the layout are its start column and row, so the heir
        // is chosen relative to this cell. Long.MIN_VALUE is the sentinel for no heir.
        long heir = SoundbarDock.heir(layout, layout.startCol(), layout.startRow());
        if (heir == Long.MIN_VALUE) {
            return null;
        }
        BlockPos pos = cellPos(layout, DisplayLayout.unpackCol(heir), DisplayLayout.unpackRow(heir));
        // An heir whose chunk is not loaded counts as no heir.
        return WorldAccess.blockEntityIfLoaded(level, pos) instanceof ScreenBlockEntity other ? other : null;
    }

    public boolean dropsSoundbarOnRemoval() {
        // Decided from three facts: whether this cell holds a bar, which cell would inherit it,
        // and whether that heir is loaded and eligible.
        return SoundbarDock.dropsBar(soundbar, heirCellOrNone(), dockHeir() != null);
    }

    private long heirCellOrNone() {
        DisplayLayout layout = getDisplayLayout();
        return layout == null ? Long.MIN_VALUE : SoundbarDock.heir(layout, layout.startCol(), layout.startRow());
    }

    /** Hands the soundbar to an heir if possible; otherwise unlinks it from the receiver. */
    public void removedFromWorld() {
        // A handed-over bar now belongs to the heir, so the receiver link must stay and is not
        // removed here.
        if (handOverDock()) {
            return;
        }
        if (soundbar && level instanceof ServerLevel serverLevel) {
            unlinkDockedFromReceiver(serverLevel, receiverPos);
        }
    }

    /** Moves this cell's soundbar onto its heir; returns whether the heir docked it. */
    private boolean handOverDock() {
        // The heir must be looked up before clearSoundbar: clearing drops the flag and bumps the
        // epoch, after which dockHeir would return null.
        ScreenBlockEntity dockHeir = dockHeir();
        if (!SoundbarDock.handsOver(soundbar, heirCellOrNone(), dockHeir != null)) {
            return false;
        }
        // Capture the bar before clearing it here.
        SpeakerFinish finish = soundbarFinish;
        boolean grille = soundbarGrille;
        SpeakerSettings settings = soundbarSettings;
        clearSoundbar();
        // The heir runs its own dock checks; a refusal there loses the bar from both cells and is
        // reported as false.
        return dockHeir.dockSoundbar(finish, grille, settings);
    }

    // endregion

    // region SpeakerEndpoint

    @Override
    public boolean isSpeaker() {
        // When several cells on a wall hold a bar, only the primary holder reported by
        // SoundbarDock counts as a speaker; the others report false.
        return soundbar && worldPosition.equals(dockHolderPos());
    }

    @Override
    public @Nullable BlockPos playsFor() {
        // A non-speaker cell plays for no receiver even while it is linked to one.
        return isSpeaker() ? receiverPos : null;
    }

    @Override
    public void relink(@Nullable BlockPos receiver) {
        setReceiverPos(receiver);
    }

    @Override
    public SpeakerKind kind() {
        return SpeakerKind.SOUNDBAR;
    }

    @Override
    public Block block() {
        return ModBlocks.speaker(SpeakerKind.SOUNDBAR).get();
    }

    @Override
    public boolean isGrille() {
        return soundbarGrille;
    }

    @Override
    public void setGrille(boolean grille) {
        // Keeps the current finish and changes only the grille, which also persists and syncs.
        setSoundbarFinish(soundbarFinish, grille);
    }

    @Override
    public ChannelMode getChannelMode() {
        return soundbarSettings.channelMode();
    }

    /** Mount is fixed to floor; a bar has no pitch. */
    @Override
    public float getPitch() {
        return 0f;
    }

    @Override
    public float getYawOffset() {
        return 0f;
    }

    @Override
    public int getDelayMs() {
        return soundbarSettings.delayMs();
    }

    @Override
    public int getVolumePercent() {
        return soundbarSettings.volumePercent();
    }

    @Override
    public boolean isMirrored() {
        return false;
    }

    /** Always floor-mounted. */
    @Override
    public SpeakerMount getMount() {
        return SpeakerMount.FLOOR;
    }

    @Override
    public void setChannelMode(ChannelMode mode) {
        changeSettings(soundbarSettings.withChannelMode(mode));
    }

    /** Mount is fixed to floor, so there is nothing to set. */
    @Override
    public void setPitch(float pitch) {
    }

    @Override
    public void setYawOffset(float yawOffset) {
    }

    @Override
    public boolean supportsTilt() {
        return false;
    }

    @Override
    public void setDelayMs(int delayMs) {
        changeSettings(soundbarSettings.withDelayMs(delayMs));
    }

    @Override
    public void setVolumePercent(int volumePercent) {
        changeSettings(soundbarSettings.withVolumePercent(volumePercent));
    }

    @Override
    public SpeakerMount[] allowedMounts() {
        return SpeakerMount.FLOOR_ONLY;
    }

    @Override
    public void setMirrored(boolean mirrored) {
    }

    private void changeSettings(SpeakerSettings requested) {
        // Requested values are clamped first, so a request that clamps to the current settings
        // does nothing.
        SpeakerSettings next = requested.bounded(SpeakerKind.SOUNDBAR);
        if (next.equals(soundbarSettings)) {
            return;
        }
        this.soundbarSettings = next;
        // Only the member is reported; the layout is left alone, since settings do not change the
        // wall.
        MemberChanges.changed(level, worldPosition);
        setChanged();
        syncToClients();
    }

    static Direction rightAxis(Direction facing) {
        return facing.getCounterClockWise();
    }

    /** World position of a layout cell, relative to this block. */
    private BlockPos cellPos(DisplayLayout layout, int col, int row) {
        Direction facing = getBlockState().getValue(ScreenBlock.FACING);
        // The inverse of the cell packing: moves from this block along the right axis and up by
        // the offset from its own cell. For example, with start column 2, cell (5, 0) lies three
        // cells to the right and one below when the start row is 1.
        return worldPosition.relative(rightAxis(facing), col - layout.startCol()).relative(Direction.UP, row - layout.startRow());
    }

    /** The position of the cell the soundbar is docked on, cached per layout epoch. */
    public @Nullable BlockPos dockHolderPos() {
        Level currentLevel = level;
        DisplayLayout layout = getDisplayLayout();
        // Without a level or layout, the cache is skipped and nothing is flooded.
        if (currentLevel == null || layout == null) {
            // No layout yet: trust our own flag.
            return soundbar ? worldPosition : null;
        }
        // Recomputed only when layoutKey changes, so the wall is not rescanned on every speaker
        // query. Long.MIN_VALUE from primary means no cell holds a bar.
        return dockHolderCache.get(layoutKey(), () -> {
            long primary = SoundbarDock.primary(holderCells(currentLevel, layout));
            return primary == Long.MIN_VALUE ? null
                    : cellPos(layout, DisplayLayout.unpackCol(primary), DisplayLayout.unpackRow(primary));
        });
    }

    /** Packed cells of the wall that hold a soundbar. */
    private List<Long> holderCells(Level currentLevel, DisplayLayout layout) {
        // Capacity two fits the usual case of zero or one holder, plus a second one briefly during
        // a handover or a merge of walls.
        List<Long> holders = new ArrayList<>(2);
        for (int col = 0; col < layout.widthCells(); col++) {
            for (int row = 0; row < layout.heightCells(); row++) {
                if (!layout.contains(col, row)) {
                    continue;
                }
                BlockPos pos = cellPos(layout, col, row);
                // This cell may not be registered in the world yet, so use its own flag.
                boolean held = pos.equals(worldPosition)
                        ? soundbar
                        : WorldAccess.blockEntityIfLoaded(currentLevel, pos) instanceof ScreenBlockEntity screen && screen.soundbar;
                if (held) {
                    holders.add(DisplayLayout.pack(col, row));
                }
            }
        }
        return holders;
    }

    /** The cell actually wearing the bar. */
    public @Nullable ScreenBlockEntity dockHolder() {
        BlockPos dockHolderPos = dockHolderPos();
        if (dockHolderPos == null || level == null) {
            return null;
        }
        // This cell returns itself without a world lookup; another holder that is not loaded gives
        // null.
        return dockHolderPos.equals(worldPosition) ? this
                : WorldAccess.blockEntityIfLoaded(level, dockHolderPos) instanceof ScreenBlockEntity s ? s : null;
    }

    private final EpochCache<BlockPos> dockHolderCache = new EpochCache<>();

    /** Position of the layout's anchor cell, measured from {@code start}. */
    public static BlockPos anchorPosition(BlockPos start, Direction facing, DisplayLayout layout) {
        // Offsets are taken from start's own cell, so start must be the cell whose column and row
        // the layout records as its start.
        return start
                .relative(rightAxis(facing), layout.anchorCol() - layout.startCol())
                .relative(Direction.UP, layout.anchorRow() - layout.startRow());
    }

    private final EpochCache<DisplayLayout> displayLayoutCache = new EpochCache<>();

    /** The wall's layout, one flood per layout epoch. */
    public @Nullable DisplayLayout getDisplayLayout() {
        Level currentLevel = level;
        if (currentLevel == null) {
            return null;
        }
        Direction facing = getBlockState().getValue(ScreenBlock.FACING);
        // Each cell floods from its own position, so every cell caches its own layout with its own
        // start column and row.
        return displayLayoutCache.get(layoutKey(), () -> findDisplay(currentLevel, getBlockPos(), facing));
    }

    public FitMode getFitMode() {
        return fitMode;
    }

    public void setFitMode(FitMode fitMode) {
        if (this.fitMode == fitMode) {
            return;
        }
        this.fitMode = fitMode;
        setChanged();
        syncToClients();
        // The anchor cell's mode decides for the whole display, so any cell's change is reported
        // to the linked devices.
        LinkedChanges.changed(level);
    }

    private @Nullable DisplayLayout boxLayout;
    private AABB box;

    /** The world box spanned by the whole display. */
    public AABB displayBox() {
        // Compared by identity: a changed layout is a new object.
        DisplayLayout layout = getDisplayLayout();
        // The comparison is by identity, since a new flood produces a new layout object. While
        // there is no layout, the box is the single block.
        if (box == null || layout != boxLayout) {
            box = layout == null ? new AABB(getBlockPos()) : spanOf(layout);
            boxLayout = layout;
        }
        return box;
    }

    private AABB spanOf(DisplayLayout layout) {
        Direction facing = getBlockState().getValue(ScreenBlock.FACING);
        Direction right = rightAxis(facing);
        // min is the layout's column 0, row 0, found by stepping back from this cell by its own
        // column and row; max is the opposite corner. For example, start (2, 1) in a 4 by 3 layout
        // puts min two cells against the right axis and one down, and max three right and two up
        // from min.
        BlockPos min = getBlockPos().relative(right, -layout.startCol()).relative(Direction.UP, -layout.startRow());
        BlockPos max = min.relative(right, layout.widthCells() - 1).relative(Direction.UP, layout.heightCells() - 1);
        return new AABB(min).minmax(new AABB(max));
    }
    // endregion

    // region Lifecycle
    protected void loaded() {
        // A saved lock is checked against the receiver as it is now in the world.
        receiverLock = LinkLock.read(level, receiverPos, receiverLock);
        if (level != null) {
            // A cell that appears on load can join or bridge walls, so every neighbour's layout is
            // invalidated.
            layoutChanged(level, getBlockPos());
        }
        MemberChanges.changed(level, worldPosition);
    }


    private void syncToClients() {
        if (level != null && !level.isClientSide()) {
            // Only the server pushes updates; on the client this does nothing.
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    protected void save(SaveView.Writer out) {
        // The move marker is written on every save, even when no receiver is stored.
        Moves.save(out, getBlockPos(), movedFrom);
        if (receiverPos != null) {
            out.putLong("receiverPos", receiverPos.asLong());
            // Only present while a pos is too; without one the lock is dead data.
            receiverLock.save(out);
        }
        // Stored as the ordinal, so load must bound-check it.
        out.putInt("fitMode", fitMode.ordinal());
        if (soundbar) {
            // Omitted when there is no soundbar.
            out.putBoolean("soundbar", true);
            soundbarFinish.save(out);
            out.putBoolean("soundbarGrille", soundbarGrille);
            soundbarSettings.write(out, SOUNDBAR_KEYS);
            // NaN means no fully known offset exists, so the key is left out and load falls back
            // to NaN.
            if (!Float.isNaN(knownAcross)) {
                out.putFloat("soundbarAcross", knownAcross);
            }
        }
    }

    protected void load(SaveView.Reader in) {
        this.movedFrom = Moves.load(in, this);
        // Every load, including a fresh chunk load, schedules one rejoin check in tick.
        this.checkIn = true;
        Long posLong = in.getLongOrNull("receiverPos");
        this.receiverPos = posLong == null ? null : BlockPos.of(posLong);
        // No receiver, no lock.
        this.receiverLock = receiverPos == null ? LinkLock.NONE : LinkLock.load(in);
        FitMode[] modes = FitMode.values();
        int raw = in.getInt("fitMode", FitMode.FIT.ordinal());
        FitMode previousFitMode = this.fitMode;
        // Out-of-range values fall back to FIT.
        this.fitMode = raw >= 0 && raw < modes.length ? modes[raw] : FitMode.FIT;
        boolean wasSoundbar = this.soundbar;
        // A missing key means no bar, and the branch below then resets all bar fields to their
        // defaults, so stale values from an earlier load do not survive.
        this.soundbar = in.getBoolean("soundbar", false);
        if (soundbar) {
            this.soundbarFinish = SpeakerFinish.load(in, DEFAULT_SOUNDBAR_FINISH);
            this.soundbarGrille = in.getBoolean("soundbarGrille", false);
            this.soundbarSettings = SpeakerSettings.readSoundbar(in);
            this.knownAcross = in.getFloat("soundbarAcross", Float.NaN);
        } else {
            this.knownAcross = Float.NaN;
            this.soundbarFinish = DEFAULT_SOUNDBAR_FINISH;
            this.soundbarGrille = false;
            this.soundbarSettings = DEFAULT_SOUNDBAR_SETTINGS;
        }
        // A soundbar appearing or vanishing changes the wall's dock holder.
        if (soundbar != wasSoundbar && level != null) {
            layoutChanged(level, worldPosition);
        }
        // Linked devices are only notified when the loaded mode differs from the one held before.
        if (fitMode != previousFitMode) {
            LinkedChanges.changed(level);
        }
    }

    protected void stripComponentKeys(SaveView.Writer out) {
        // Removes the receiver link and its lock from the written data, so a copy made from it
        // starts unlinked.
        Moves.forget(out, "receiverPos");
        LinkLock.forget(out);
    }
    // endregion

    @Override
    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // region Move / rejoin (server-side)
    private boolean checkIn;
    /** Where this cell stood before it was moved, until it rejoins its receiver. */
    private @Nullable BlockPos movedFrom;

    private void linkDockedToReceiver(ServerLevel serverLevel, @Nullable BlockPos target) {
        // Only the primary holder links, so at most one cell of a wall is added to the receiver as
        // a speaker.
        if (target == null || !isSpeaker()) {
            return;
        }
        if (WorldAccess.blockEntityIfLoaded(serverLevel, target) instanceof ReceiverBlockEntity rbe) {
            // A full receiver is left untouched. The receiver is marked dirty and resent only when
            // linkSpeaker reports that something changed.
            if (!rbe.full(worldPosition) && rbe.linkSpeaker(worldPosition)) {
                rbe.setChanged();
                serverLevel.sendBlockUpdated(target, rbe.getBlockState(), rbe.getBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    private void unlinkDockedFromReceiver(ServerLevel serverLevel, @Nullable BlockPos target) {
        // Not gated on the soundbar flag: the receiver may still list this cell either way.
        if (target == null) {
            return;
        }
        if (WorldAccess.blockEntityIfLoaded(serverLevel, target) instanceof ReceiverBlockEntity rbe) {
            if (rbe.unlinkSpeaker(worldPosition)) {
                rbe.setChanged();
                serverLevel.sendBlockUpdated(target, rbe.getBlockState(), rbe.getBlockState(), Block.UPDATE_ALL);
            }
        }
    }
    // endregion

    @Override
    public SpeakerSettingsS2CPacket.Placement placement() {
        Direction facing = getBlockState().getValue(ScreenBlock.FACING);
        // Horizontal only: a screen has no pitch.
        float yaw = Aim.yawOf(facing.getStepX(), facing.getStepZ());
        Vec3 c = dockCentre();
        double bx = worldPosition.getX() + 0.5;
        double by = worldPosition.getY() + 0.5;
        double bz = worldPosition.getZ() + 0.5;
        // The offset is relative to this block's centre. For example, facing NORTH with across 1.5
        // puts the bar at x − 1.5, because the right axis WEST steps −1 along X.
        return SpeakerSettingsS2CPacket.Placement.docked(yaw, c.x - bx, c.y - by, c.z - bz);
    }

    /** The last across-wall offset read while the whole wall was known; NaN when there is none. */
    private float knownAcross = Float.NaN;

    private final EpochCache<Vec3> dockCentreCache = new EpochCache<>();

    /** The world centre of the docked soundbar, cached per layout epoch. */
    public Vec3 dockCentre() {
        DisplayLayout layout = getDisplayLayout();
        if (layout == null) {
            return Vec3.atCenterOf(worldPosition);
        }
        return dockCentreCache.get(layoutKey(), () -> {
            Direction facing = getBlockState().getValue(ScreenBlock.FACING);
            Direction right = rightAxis(facing);
            // The across-wall distance is scaled along the right axis; the height comes from how
            // far this cell sits above row 0.
            double across = acrossWall(layout);
            return new Vec3(
                    worldPosition.getX() + 0.5 + right.getStepX() * across,
                    worldPosition.getY() + 0.5 + SoundbarDock.upFrom(layout.startRow()),
                    worldPosition.getZ() + 0.5 + right.getStepZ() * across);
        });
    }

    /**
     * The bar's sideways offset along the wall. While parts of the wall are unloaded, the last value read
     * with the whole wall known is used instead.
     */
    private double acrossWall(DisplayLayout layout) {
        double read = SoundbarDock.rightOf(layout, layout.startCol());
        // The wall counts as known unless some cell is unloaded; a missing level is treated as
        // fully known.
        boolean known = level == null || SoundbarDock.wallKnown(layout,
                cell -> !level.isLoaded(cellPos(layout,
                        DisplayLayout.unpackCol(cell), DisplayLayout.unpackRow(cell))));
        // SoundbarDock chooses between the fresh reading and the remembered one according to
        // whether the wall is fully known.
        double across = SoundbarDock.acrossOf(read, known, knownAcross);
        // Only a server cell that holds a bar remembers the value, and only when it changes at
        // float precision, so repeated identical reads do not dirty the chunk.
        if (known && soundbar && level != null && !level.isClientSide() && (float) read != knownAcross) {
            // Remember the fully known value for when the wall is only partly loaded.
            knownAcross = (float) read;
            setChanged();
        }
        return across;
    }

    /** Server tick: rejoins after a move and periodically relinks the soundbar and publishes the display. */
    public void tick(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide()) {
            return;
        }
        // Once a second while a move or a fresh load still has to be checked in.
        if ((movedFrom != null || checkIn) && level.getGameTime() % 20 == 0) {
            Moves.Rejoin r = Moves.rejoin(level, pos, movedFrom, receiverPos, true);
            if (r != Moves.Rejoin.WAIT) {
                if (movedFrom != null) {
                    setChanged();
                }
                movedFrom = null;
                checkIn = false;
                // A receiver left too far away by the move is unlinked for good.
                if (r == Moves.Rejoin.TOO_FAR) {
                    setReceiverPos(null);
                }
            }
        }

        // floorMod keeps the result in 0..3 even when the packed position is negative. For
        // example, game time 101 with asLong 3 gives 104 mod 4 = 0, so this cell runs at time 101,
        // then 105, and so on.
        if (receiverPos == null || Math.floorMod(level.getGameTime() + pos.asLong(), VISIT_EVERY) != 0) {
            return;
        }
        // The cast holds because client levels returned earlier.
        ServerLevel serverLevel = (ServerLevel) level;
        if (isSpeaker()) {
            // The link is renewed on every visit, so a receiver that was unloaded or not yet
            // loaded when the bar docked still picks it up.
            linkDockedToReceiver(serverLevel, receiverPos);
        }
        DisplayLayout layout = getDisplayLayout();
        if (layout != null) {
            ScreenDisplays.publish(serverLevel, pos,
                    layout.widthCells(), layout.heightCells(),
                    anchorFitMode(level, pos, state, layout) == FitMode.FILL);
        }
    }

    /** The anchor cell's fit mode decides for the whole display. */
    private FitMode anchorFitMode(Level level, BlockPos pos, BlockState state, DisplayLayout layout) {
        BlockPos anchor = anchorPosition(pos, state.getValue(ScreenBlock.FACING), layout);
        if (anchor.equals(pos)) {
            return fitMode;
        }
        // An unloaded anchor falls back to this cell's own mode.
        return WorldAccess.blockEntityIfLoaded(level, anchor) instanceof ScreenBlockEntity screen
                ? screen.getFitMode() : fitMode;
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level == null) {
            return;
        }
        // Linked devices are always notified, even when the cell is only unloaded and not
        // replaced.
        LinkedChanges.changed(level);
        // Only an actual replacement of the block changes the wall.
        boolean withdrawn = MemberChanges.replaced(level, worldPosition, getBlockState());
        if (withdrawn) {
            layoutChanged(level, getBlockPos());
        }
        if (!level.isClientSide()) {
            if (withdrawn) {
                // The cell itself is reported as leaving its receiver; a docked bar is reported a
                // second time with the other flag, since the receiver also lists it as a speaker.
                MemberChanges.left(level, worldPosition, receiverPos, true);
                // A docked soundbar leaves with the cell.
                if (soundbar) {
                    MemberChanges.left(level, worldPosition, receiverPos, false);
                }
            }
            // The published display under this cell's position is dropped on every server removal,
            // whether the block was replaced or only unloaded.
            ScreenDisplays.forget(level, getBlockPos());
        }
    }
}
