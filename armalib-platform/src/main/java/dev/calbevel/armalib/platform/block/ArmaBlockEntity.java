/*
 * Bridges the vanilla block entity's save, load, sync and component callbacks to a smaller set of
 * overridable hooks that all work through SaveView. Saving and loading call the vanilla super
 * first and then the subclass's save or load, so subclass fields sit beside the base data. The
 * update tag comes either wholly from writeUpdateTag or from the saved custom data after
 * trimUpdateTag. Removal is forwarded to the owning ArmaEntityBlock, and onLoad is final so
 * loaded() is the only load hook.
 */
package dev.calbevel.armalib.platform.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A block entity written once against {@link SaveView}, with hooks for the update tag, data
 * components, loading and removal.
 */
public abstract class ArmaBlockEntity extends BlockEntity implements LoadAware {

    protected ArmaBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Persist every field; round-trips with {@link #load}. */
    protected abstract void save(SaveView.Writer out);

    /** Restore every saved field; round-trips with {@link #save}. */
    protected abstract void load(SaveView.Reader in);

    /**
     * Write this entity's initial sync record into {@code out} and return {@code true} to use it, or
     * return {@code false} to use the saved data instead, minus the keys {@link #trimUpdateTag} removes.
     */
    protected boolean writeUpdateTag(SaveView.Writer out) {
        return false;
    }

    /**
     * Remove from the saved data, when it is used as the update tag, every field the client does not
     * need.
     */
    protected void trimUpdateTag(SaveView.Writer out) {}

    /** Drop from the saved tag the keys that the entity's data components already carry. */
    protected void stripComponentKeys(SaveView.Writer out) {}

    /** Runs when this entity is loaded. */
    protected void loaded() {}

    /** Relays to {@link #loaded()}. A behaviour must not override this. */
    @Override
    public final void onLoad() {
        loaded();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Super runs first so the base data is written before the subclass fields. save and load
        // must use matching keys or the data will not round-trip.
        save(SaveView.writer(output));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        load(SaveView.reader(input));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // A custom sync record wins; otherwise the saved data is sent, trimmed.
        CompoundTag tag = new CompoundTag();
        // The writer wraps the fresh empty tag. If the hook returns false, anything it wrote is
        // thrown away with that tag.
        if (writeUpdateTag(SaveView.writer(tag))) {
            return tag;
        }
        // Fallback path: the data from saveCustomOnly is what trimUpdateTag shrinks before it goes
        // to the client.
        tag = saveCustomOnly(registries);
        trimUpdateTag(SaveView.writer(tag));
        return tag;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Let the entity block react to its removal.
        if (level != null && state.getBlock() instanceof ArmaEntityBlock entityBlock) {
            entityBlock.removed(level, pos);
        }
    }

    /** An entity's stored components as this loader reads them back. */
    @FunctionalInterface
    public interface Components {
        /** Reads one component. */
        <T> T get(DataComponentType<T> type);
    }

    /** Read configuration from the entity's implicit data components. */
    protected void applyComponents(Components in) {}

    /** Record this entity's configuration in its implicit data components. */
    protected void collectComponents(DataComponentMap.Builder out) {}

    @Override
    protected void applyImplicitComponents(DataComponentGetter input) {
        super.applyImplicitComponents(input);
        // The method reference adapts the vanilla getter to the Components interface, so
        // subclasses read components without touching DataComponentGetter.
        applyComponents(input::get);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        collectComponents(components);
    }

    @Override
    public void removeComponentsFromTag(ValueOutput tag) {
        super.removeComponentsFromTag(tag);
        // The vanilla key removal runs first, then stripComponentKeys drops any further keys the
        // subclass keeps both in the tag and in components.
        stripComponentKeys(SaveView.writer(tag));
    }
}
