/*
 * Holds a receiver's server-side state: the playing flag, ReceiverState, picture and crossover
 * settings, the casing finish, and the ordered lists of linked speaker and screen positions. A
 * ReceiverMembers table mirrors those lists, and link, unlink and clear keep both in step. Setters
 * skip unchanged values, mark the entity dirty and push a block update. Clients then receive the
 * subset written by writeUpdateTag, while save and load persist everything plus movedFrom. Every
 * 40 server ticks, tick asks MemberValidation, through holds, whether each loaded member still
 * holds, and prunes the ones that fail. It also clears movedFrom once every member was loaded in
 * that pass.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.ReceiverDirectory;
import com.callaza.soundstage.audio.link.ChunkPeek;
import com.callaza.soundstage.audio.link.MemberChanges;
import com.callaza.soundstage.audio.link.ReceiverMembers;
import com.callaza.soundstage.audio.video.ScreenDisplays;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.core.dsp.SpeakerCrossovers;
import com.callaza.soundstage.core.link.MemberValidation;
import com.callaza.soundstage.core.video.PictureStepMemory;
import com.callaza.soundstage.core.video.SubtitleChoice;
import com.callaza.soundstage.item.SpeakerLinkItem;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.registry.ModComponents;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.block.ArmaBlockEntity;
import dev.calbevel.armalib.platform.block.SaveView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ReceiverBlockEntity extends ArmaBlockEntity implements IAudioReceiver {

    /**
     * Upper bound checked by full(); the link methods themselves do not enforce it.
     */
    public static final int MAX_SPEAKERS = 1024;

    /**
     * Saved and sent to clients; setPlaying syncs only on an actual change.
     */
    private boolean isPlaying = false;

    private final ReceiverState receiverState = new ReceiverState();

    /**
     * Copy-on-write lists let tick iterate a stable snapshot while other code links or unlinks.
     * addIfAbsent also gives the link path its duplicate check.
     */
    private final CopyOnWriteArrayList<BlockPos> speakers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<BlockPos> screens = new CopyOnWriteArrayList<>();
    /**
     * Read-only live views handed to callers, so every change must pass through link, unlink or
     * clear and keep the member table in step.
     */
    private final List<BlockPos> speakersView = Collections.unmodifiableList(speakers);
    private final List<BlockPos> screensView = Collections.unmodifiableList(screens);
    private final ReceiverMembers members = new ReceiverMembers();

    private boolean pictureEnabled = true;
    // Crossover frequency (Hz) for this receiver's members.
    private int crossoverHz = 80;
    // This receiver's casing finish.
    private SpeakerFinish finish = SpeakerFinish.DEFAULT;


    public ReceiverBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RECEIVER_BLOCK_ENTITY.get(), pos, state);
    }


    @Override
    protected void save(SaveView.Writer out) {
        finish.save(out);
        // Moves stores the movedFrom position relative to the current position, so load can
        // rebuild it through Moves.load.
        Moves.save(out, getBlockPos(), movedFrom);

        out.putBoolean("isPlaying", isPlaying);
        receiverState.save(out);
        out.putBoolean("pictureEnabled", pictureEnabled);
        out.putInt("crossoverHz", crossoverHz);

        // Positions are packed with BlockPos.asLong in list order. Load unpacks them with
        // BlockPos.of in the same order.
        long[] speakerPosLongs = new long[speakers.size()];
        for (int i = 0; i < speakers.size(); i++)
            speakerPosLongs[i] = speakers.get(i).asLong();
        out.putLongArray("speakers", speakerPosLongs);

        long[] screenPosLongs = new long[screens.size()];
        for (int i = 0; i < screens.size(); i++)
            screenPosLongs[i] = screens.get(i).asLong();
        out.putLongArray("screens", screenPosLongs);

        members.save(out);
    }


    @Override
    protected void load(SaveView.Reader in) {
        this.movedFrom = Moves.load(in, this);
        this.finish = SpeakerFinish.load(in, SpeakerFinish.DEFAULT);
        this.isPlaying = in.getBoolean("isPlaying", false);
        this.receiverState.load(in);
        this.pictureEnabled = in.getBoolean("pictureEnabled", true);
        // The saved crossover passes through SpeakerCrossovers.orDefault, the same step
        // setCrossoverHz uses, with 80 as the fallback when the key is absent.
        this.crossoverHz = SpeakerCrossovers.orDefault(in.getInt("crossoverHz", 80));

        // Remember the previous lists to detect a change after loading.
        var speakersWere = List.copyOf(speakers);
        var screensWere = List.copyOf(screens);

        // Both lists are rebuilt from the saved arrays before members.load, which receives the
        // freshly loaded lists.
        speakers.clear();
        for (var pos : in.getLongArray("speakers")) speakers.add(BlockPos.of(pos));
        screens.clear();
        for (var pos : in.getLongArray("screens")) screens.add(BlockPos.of(pos));
        members.load(in, speakers, screens);

        // LinkedChanges.changed fires only if either list differs from its value before load. For
        // example, a fresh entity starts with empty lists, so loading a save with two speakers
        // triggers it, while an unchanged reload does not.
        if (!speakers.equals(speakersWere) || !screens.equals(screensWere)) {
            LinkedChanges.changed(level);
        }
    }

    public boolean isPlaying() {
        return this.isPlaying;
    }

    public void setPlaying(boolean playing) {
        // Returning on an unchanged value avoids a redundant dirty mark and client update.
        if (isPlaying == playing) return;
        this.isPlaying = playing;
        setChanged();
        syncToClients();
    }

    @Override
    public ReceiverState receiverState() {
        return receiverState;
    }

    /**
     * Lets a caller record a ReceiverState change and choose whether clients are updated as well.
     */
    public void receiverChanged(boolean sendToClients) {
        setChanged();
        if (sendToClients) syncToClients();
    }


    public List<BlockPos> getSpeakers() {
        return speakersView;
    }

    public List<BlockPos> getScreens() {
        return screensView;
    }

    /**
     * The membership table of this receiver's linked speakers and screens.
     */
    @Override
    public ReceiverMembers members() {
        return members;
    }

    public boolean lists(BlockPos pos, boolean screen) {
        return (screen ? screens : speakers).contains(pos);
    }

    public boolean full(BlockPos speaker) {
        // True only at capacity for a position not yet listed. For example, with 1024 speakers
        // already linked, re-linking one of them returns false, while a new position returns true.
        return speakers.size() >= MAX_SPEAKERS && !speakers.contains(speaker);
    }

    /**
     * Add a speaker to this receiver's linked set. Returns true when the set actually changed.
     */
    public boolean linkSpeaker(BlockPos pos) {
        return link(speakers, pos, false);
    }

    /**
     * Add a screen to this receiver's linked set. Returns true when the set actually changed.
     */
    public boolean linkScreen(BlockPos pos) {
        return link(screens, pos, true);
    }

    /**
     * Remove a speaker from this receiver's linked set. Returns true when something was removed.
     */
    public boolean unlinkSpeaker(BlockPos pos) {
        return unlink(speakers, pos, false);
    }

    /**
     * Remove a screen from this receiver's linked set. Returns true when something was removed.
     */
    public boolean unlinkScreen(BlockPos pos) {
        return unlink(screens, pos, true);
    }

    /**
     * Empties the list and tells the member table the speaker side was cleared. The caller must
     * mark the entity dirty.
     */
    public void clearSpeakers() {
        speakers.clear();
        members.cleared(false);
    }

    public void clearScreens() {
        screens.clear();
        members.cleared(true);
    }

    /**
     * Adds the position to the list and the member table; a position already listed but missing from the
     * table is still added to the table.
     */
    private boolean link(CopyOnWriteArrayList<BlockPos> list, BlockPos pos, boolean screen) {
        // Returns false only when the position was already listed and the table already has it. A
        // listed position missing from the table still reaches members.linked and returns true.
        boolean added = list.addIfAbsent(pos);
        if (!added && members.contains(pos, screen)) return false;
        members.linked(level, pos, screen);
        return true;
    }

    private boolean unlink(CopyOnWriteArrayList<BlockPos> list, BlockPos pos, boolean screen) {
        // list.remove drops only the first occurrence. For example, a position listed twice loses
        // one entry, returns true and stays in the member table.
        if (!list.remove(pos)) return false;
        // An id held more than once stays a member.
        if (!list.contains(pos)) members.unlinked(pos, screen);
        return true;
    }

    // Remembered subtitle choices; not saved.
    private final transient SubtitleChoice.Memory viewerSubtitles = new SubtitleChoice.Memory();

    public SubtitleChoice.Memory viewerSubtitles() {
        return viewerSubtitles;
    }

    // Remembered picture steps; not saved.
    private final transient PictureStepMemory pictureSteps =
            new PictureStepMemory();

    public PictureStepMemory pictureSteps() {
        return pictureSteps;
    }

    // Position this receiver was moved from; cleared once all members are loaded again.
    private BlockPos movedFrom;


    public boolean isPictureEnabled() {
        return this.pictureEnabled;
    }

    public void setPictureEnabled(boolean pictureEnabled) {
        if (this.pictureEnabled == pictureEnabled) return;
        this.pictureEnabled = pictureEnabled;
        setChanged();
        syncToClients();
    }

    @Override
    public int getCrossoverHz() {
        return crossoverHz;
    }

    /**
     * Set this receiver's crossover, passed through SpeakerCrossovers.orDefault. Syncs to clients when it changes.
     */
    public void setCrossoverHz(int hz) {
        // The value is normalized first and then compared, so two inputs that normalize alike
        // cause no dirty mark or sync.
        int clamped = SpeakerCrossovers.orDefault(hz);
        if (crossoverHz == clamped) return;
        crossoverHz = clamped;
        setChanged();
        syncToClients();
    }

    /**
     * This receiver's casing finish.
     */
    public SpeakerFinish getFinish() {
        return finish;
    }

    /**
     * Set the finish, syncing to clients so the casing repaints. No-op when unchanged.
     */
    public void setFinish(SpeakerFinish finish) {
        if (this.finish.equals(finish)) return;
        this.finish = finish;
        setChanged();
        syncToClients();
    }

    @Override
    protected void applyComponents(Components in) {
        SpeakerFinish stored = in.get(ModComponents.SPEAKER_FINISH.get());
        // A missing component leaves the current finish in place.
        if (stored != null) this.finish = stored;
    }

    @Override
    protected void collectComponents(DataComponentMap.Builder components) {
        components.set(ModComponents.SPEAKER_FINISH.get(), finish);
    }

    @Override
    protected void stripComponentKeys(SaveView.Writer out) {
        // Strips the saved finish keys and, through Moves.forget, the position-keyed link data,
        // since those positions mean nothing at a copied block's location.
        out.remove("casing");
        out.remove("grille");
        // Ids and the table are pos-keyed: a copied block keeps neither.
        Moves.forget(out, "speakers", "screens", "memberTable", "members");
    }

    /**
     * Sets the lock state; when it changes, syncs to clients and pushes it to linked speakers and screens.
     */
    @Override
    public void setLocked(boolean locked) {
        // ReceiverState.setLocked reports whether the state changed. On a change, LinkLock.push
        // sends it to every listed speaker, then every listed screen.
        if (!receiverState.setLocked(locked)) return;
        setChanged();
        syncToClients();
        LinkLock.push(level, getBlockPos(), this, speakers);
        LinkLock.push(level, getBlockPos(), this, screens);
    }

    @Override
    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from this entity's update tag, which writeUpdateTag fills.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * The client copy gets the controls subset of ReceiverState plus the settings, finish and both
     * lists. It gets no member table and no movedFrom.
     */
    protected boolean writeUpdateTag(SaveView.Writer out) {
        out.putBoolean("isPlaying", isPlaying);
        receiverState.saveControls(out);
        out.putBoolean("pictureEnabled", pictureEnabled);
        out.putInt("crossoverHz", crossoverHz);
        finish.save(out);
        long[] speakerPosLongs = new long[speakers.size()];
        for (int i = 0; i < speakers.size(); i++)
            speakerPosLongs[i] = speakers.get(i).asLong();
        out.putLongArray("speakers", speakerPosLongs);
        long[] screenPosLongs = new long[screens.size()];
        for (int i = 0; i < screens.size(); i++)
            screenPosLongs[i] = screens.get(i).asLong();
        out.putLongArray("screens", screenPosLongs);
        return true;
    }

    private void syncToClients() {
        // On a client level, or before a level is set, there is nothing to send. On the server,
        // UPDATE_CLIENTS re-sends the unchanged state so clients pull the new update tag.
        if (this.level == null || this.level.isClientSide()) return;
        // Send a block update so clients receive the new update tag.
        this.level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Moves a linked member from one position to another. Fails when the new position is outside the link mesh.
     */
    public boolean memberMoved(BlockPos from, BlockPos to, boolean screen) {
        if (level == null) return false;
        if (!SpeakerLinkItem.withinMesh(level, to, getBlockPos())) return false;

        var list = screen ? screens : speakers;

        // Link the new position before unlinking the old one.
        link(list, to.immutable(), screen);
        // The old position is unlinked only if it differs from the new one, is still listed, and
        // Moves.linkedTo does not report it as linked to this receiver. The method returns true
        // even when link added nothing.
        if (!from.equals(to) && list.contains(from) && !Moves.linkedTo(level, from, getBlockPos())) {
            unlink(list, from, screen);
        }

        setChanged();
        syncToClients();
        return true;
    }

    /**
     * Validates all members on the server.
     */
    public void validateMembers() {
        if (!(level instanceof ServerLevel sl)) return;
        // Only a ServerLevel validates. movedFrom and the reclaim permission go to the table as
        // well.
        members.validate(sl, getBlockPos(), movedFromPacked(), mayReclaim(sl));
    }

    /**
     * Revalidates a single member that left.
     */
    public void memberLeft(BlockPos member, boolean screen) {
        if (level == null) return;
        members.revalidate(level, getBlockPos(), member, screen, movedFromPacked(), mayReclaim(level));
    }

    /**
     * Handles the result of peeking at a saved chunk.
     */
    public void peeked(int chunkX, int chunkZ, @Nullable Map<Long, ChunkPeek.Saved> found, long stamp) {
        if (level == null) return;
        members.peeked(level, getBlockPos(), chunkX, chunkZ, found, stamp, movedFromPacked(), mayReclaim(level));
    }

    private @Nullable Long movedFromPacked() {
        return movedFrom == null ? null : movedFrom.asLong();
    }

    private boolean mayReclaim(Level level) {
        // Reclaiming is allowed only while the old position is loaded and no receiver entity
        // stands there. For example, once a receiver is rebuilt at movedFrom, reclaiming stops.
        return movedFrom != null && level.isLoaded(movedFrom)
                && !(WorldAccess.blockEntityIfLoaded(level, movedFrom) instanceof ReceiverBlockEntity);
    }

    /**
     * Whether a member stays linked: kept or reclaimed members are marked kept, unseen ones stay, others drop.
     */
    private boolean holds(Level level, BlockPos member, BlockPos pos, boolean screen, boolean reclaim) {
        // KEEP and RECLAIM both fall through to members.kept and return true. UNSEEN returns true
        // without marking the member kept. Any other verdict returns false, so tick removes the
        // member.
        switch (MemberValidation.judge(pos.asLong(), ReceiverMembers.seen(level, member, screen), movedFromPacked(), reclaim)) {
            case KEEP -> {}
            case RECLAIM -> reclaim(level, member, pos, screen);
            case UNSEEN -> { return true; }
            default -> { return false; }
        }
        members.kept(level, member, screen);
        return true;
    }

    private static void reclaim(Level level, BlockPos member, BlockPos pos, boolean screen) {
        // A reclaimed speaker is relinked through SpeakerEndpoint, and a reclaimed screen gets
        // this receiver's position. Nothing happens if the member cannot be found.
        if (!screen) {
            var found = SpeakerEndpoint.at(level, member);
            if (found != null) found.relink(pos);
        } else if (WorldAccess.blockEntityIfLoaded(level, member) instanceof ScreenBlockEntity found) {
            found.setReceiverPos(pos);
        }
    }


    public void tick(Level level, BlockPos pos, BlockState state) {
        if (!level.isClientSide()) {
            // Runs every 200 game ticks in each ticking receiver, so with several receivers
            // ScreenDisplays.pruneExpired may run more than once in the same tick.
            if (level.getGameTime() % 200L == 0L) {
                ScreenDisplays.pruneExpired(level.getGameTime());
            }

            // The ServerLevel cast relies on the client-side check above.
            receiverState.tick((ServerLevel) level, pos, this);

            // Prune linked speakers and screens that no longer hold. Members in unloaded chunks
            // are skipped.
            if (level.getGameTime() % 40L == 0L) {
                boolean changed = false;
                // The reclaim permission is computed once per pass, so all members are judged
                // against the same movedFrom state.
                boolean reclaim = mayReclaim(level);
                List<BlockPos> toRemove = new ArrayList<>();
                boolean allLoaded = true;
                for (BlockPos sp : speakers) {
                    // A member in an unloaded chunk is kept and not judged, and it also marks the
                    // pass as not fully loaded.
                    if (!level.isLoaded(sp)) { allLoaded = false; continue; }
                    if (!holds(level, sp, pos, false, reclaim)) {
                        toRemove.add(sp);
                    }
                }
                if (!toRemove.isEmpty()) {
                    // Removal happens after iteration, and each removed position is also dropped
                    // from the member table.
                    speakers.removeAll(toRemove);
                    for (BlockPos gone : toRemove) members.unlinked(gone, false);
                    changed = true;
                }

                List<BlockPos> screensToRemove = new ArrayList<>();
                for (BlockPos sp : screens) {
                    if (!level.isLoaded(sp)) { allLoaded = false; continue; }
                    if (!holds(level, sp, pos, true, reclaim)) {
                        screensToRemove.add(sp);
                    }
                }
                // All members are loaded, so the move is settled.
                if (movedFrom != null && allLoaded) {
                    movedFrom = null;
                    changed = true;
                }

                if (!screensToRemove.isEmpty()) {
                    screens.removeAll(screensToRemove);
                    for (BlockPos gone : screensToRemove) members.unlinked(gone, true);
                    changed = true;
                }

                if (changed) {
                    setChanged();
                    // Any change in the pass gets a single dirty mark and a full block update,
                    // which neighbours and clients both receive.
                    level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
                }
            }
        }
    }

    /**
     * Checks the members against the linked speaker and screen lists.
     */
    public void checkMembers(ServerLevel sl) {
        members.check(sl, getBlockPos(), movedFromPacked(), mayReclaim(sl), speakers, screens);
    }

    /**
     * Reports a member change when this block entity is loaded.
     */
    @Override
    protected void loaded() {
        // MemberChanges.changed receives the level and this receiver's position whenever the
        // entity is loaded.
        MemberChanges.changed(level, getBlockPos());
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Client: drop the decoder player, only while the chunk is still present.
        if (level != null && level.isClientSide()
                && level.getChunkSource().hasChunk(
                        SectionPos.blockToSectionCoord(getBlockPos().getX()),
                        SectionPos.blockToSectionCoord(getBlockPos().getZ()))) {
            AudioDecoder.removeReceiver(getBlockPos());
        }
        // On the server, the audio player, the directory entry and the chunk peek cache for this
        // position are all dropped whenever the entity is removed, including on chunk unload.
        if (level != null && !level.isClientSide()) {
            AudioManagerState.removePlayer(getBlockPos(), (ServerLevel) level);
            // Drop the receiver from the directory and the chunk peek cache.
            ReceiverDirectory.unloaded(level, getBlockPos());
            ChunkPeek.forget(level, getBlockPos());
        }
    }
}
