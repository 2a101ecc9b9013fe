// Stand-in for the game's context of placing a block: where it goes (the clicked block, or next to it).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placeAt;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        BlockPos clicked = context.getClickedPos();
        replaceClicked = context.getLevel().getBlockState(clicked).canBeReplaced(this);
        placeAt = replaceClicked ? clicked : clicked.relative(context.getClickedFace());
    }

    @Override
    public BlockPos getClickedPos() {
        return placeAt;
    }

    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(placeAt).canBeReplaced(this);
    }

}
