/*
 * Describes one speaker block as a record of its id, material look, mining tool, run, flags,
 * creative tab group and three factory functions, and builds the block, block entity and item from
 * them. of fills in the stock defaults, and each copy method returns a new record with one field
 * replaced, so a spec is made by chaining, such as of(...).joins(run).notMusicSource(). newBlock
 * applies the look to the properties before handing them to the block maker.
 */
package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.item.DescribedBlockItem;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/** Everything that varies between one speaker block and the next. */
public record SpeakerBlockSpec(
    String id,
    BlockLook look,
    Tool tool,
    boolean musicSource,
    SpeakerRun run,
    boolean movesBehindGrille,
    TabGroup tabGroup,
    BlockMaker block,
    BlockEntityMaker blockEntity,
    ItemMaker item
) {

    /** Which creative tab group a speaker's item belongs to. */
    public enum TabGroup { SPEAKERS, PLAYERS }

    /** The tool that mines the block, named by its mineable tag. */
    public enum Tool {
        AXE, PICKAXE;

        /**
         * AXE gives "minecraft:mineable/axe"; Locale.ROOT keeps the lowercasing the same whatever
         * the default locale.
         */
        public String tag() { return "minecraft:mineable/" + name().toLowerCase(Locale.ROOT); }
    }

    /** How a block reads as a material: its colour, its sound, and how long it takes to mine. */
    public record BlockLook(Supplier<MapColor> mapColor, Supplier<SoundType> sound, float strength, float resistance) {

        public BlockBehaviour.Properties apply(BlockBehaviour.Properties properties) {
            // The suppliers are resolved only here, when properties are built.
            return properties.mapColor(mapColor.get()).sound(sound.get()).strength(strength, resistance);
        }
    }

    public interface BlockMaker {
        /**
         * Receives properties that already carry the look, since newBlock applies it first.
         */
        SpeakerBlock make(SpeakerKind kind, BlockBehaviour.Properties properties);
    }

    public interface BlockEntityMaker {
        SpeakerBlockEntity make(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    public interface ItemMaker {
        /**
         * Receives the kind and the block built for it along with the item properties.
         */
        Item make(SpeakerKind kind, Block block, Item.Properties properties);
    }

    /** A plain speaker: a music source, standing alone, with the stock block, block entity and item. */
    public static SpeakerBlockSpec of(String id, BlockLook look, Tool tool) {
        // Stock values: music source, LONE run, no motion through the grille, SPEAKERS tab; the
        // item is a DescribedBlockItem keyed by the kind's id with its flag set to true.
        return new SpeakerBlockSpec(id, look, tool, true, SpeakerRun.LONE, false, TabGroup.SPEAKERS,
            SpeakerBlock::of, SpeakerBlockEntity::new,
            (kind, block, properties) -> new DescribedBlockItem(block, properties, kind.id(), true));
    }

    /** A copy whose blocks join into the given run. */
    public SpeakerBlockSpec joins(SpeakerRun run) {
        // Each copy method replaces one field and leaves the receiver unchanged, so calls can be
        // chained in any order.
        return new SpeakerBlockSpec(id, look, tool, musicSource, run, movesBehindGrille, tabGroup, block, blockEntity, item);
    }

    /** A copy whose motion shows through the grille. */
    public SpeakerBlockSpec motionThroughGrille() {
        return new SpeakerBlockSpec(id, look, tool, musicSource, run, true, tabGroup, block, blockEntity, item);
    }

    /** A copy that is not a music source. */
    public SpeakerBlockSpec notMusicSource() {
        return new SpeakerBlockSpec(id, look, tool, false, run, movesBehindGrille, tabGroup, block, blockEntity, item);
    }

    /** A copy shown with the given creative tab group. */
    public SpeakerBlockSpec shownWith(TabGroup group) {
        return new SpeakerBlockSpec(id, look, tool, musicSource, run, movesBehindGrille, group, block, blockEntity, item);
    }

    /** A copy built by the given block and block entity makers instead of the stock pair. */
    public SpeakerBlockSpec madeOf(BlockMaker block, BlockEntityMaker blockEntity) {
        // Replaces both makers at once; the item maker is kept.
        return new SpeakerBlockSpec(id, look, tool, musicSource, run, movesBehindGrille, tabGroup, block, blockEntity, item);
    }

    /** A copy whose item comes from the given maker. */
    public SpeakerBlockSpec itemOf(ItemMaker item) {
        return new SpeakerBlockSpec(id, look, tool, musicSource, run, movesBehindGrille, tabGroup, block, blockEntity, item);
    }

    public SpeakerBlock newBlock(SpeakerKind kind, BlockBehaviour.Properties properties) {
        // The look is applied here, on top of whatever the caller put in the properties.
        return block.make(kind, look.apply(properties));
    }

    public SpeakerBlockEntity newBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        // The type is handed on unchanged for the entity constructor to cast.
        return blockEntity.make(type, pos, state);
    }

    public Item newItem(SpeakerKind kind, Block block, Item.Properties properties) {
        // Delegates to the item maker, which is the stock DescribedBlockItem maker unless itemOf
        // replaced it.
        return item.make(kind, block, properties);
    }
}
