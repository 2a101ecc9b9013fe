/*
 * Builds the pieces of a ReceiverView from a receiver's block: its settings, its audio members,
 * and its screens grouped into walls. Only the display walk touches the level, and only through an
 * if-loaded lookup, so a screen in an unloaded chunk is counted rather than loaded. Members and
 * displays are filled in only for a ReceiverBlockEntity; any other receiver gets an empty list or
 * Displays.NONE.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.core.link.MemberEntry;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.core.view.ReceiverView;
import com.callaza.soundstage.util.WorldAccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * The parts of a ReceiverView built from a receiver's loaded state. Block entities are only fetched if already loaded, so
 * composing a view never loads a chunk.
 *
 * <p>{@link #displays} walks the receiver's screens and folds them onto walls, {@link #members} lists the audio members the
 * receiver holds.
 */
final class ReceiverViewParts {

    private ReceiverViewParts() {
    }

    //* The receiver's own settings.
    static ReceiverView.Controls controls(IAudioReceiver block) {
        return new ReceiverView.Controls(block.getVolume(), block.getLoopMode(), block.isShuffle(), block.isLocked(),
                                         block.getOwnerUUID(), block.isPictureEnabled(), block.isLevelling(), block.getCrossoverHz(),
                true,
                // The live playback state, not a stored setting.
                block.isPlaying());
    }

    //* The receiver's members, audio members only; empty for anything but a ReceiverBlockEntity.
    static List<ReceiverView.Member> members(IAudioReceiver block) {
        if (!(block instanceof ReceiverBlockEntity))
            return List.of();
        List<ReceiverView.Member> out = new ArrayList<>();
        for (MemberEntry member : block.members().members()) {
            // Members that are not audio are skipped entirely, so they neither show up nor affect
            // the list.
            if (!member.audio())
                continue;
            // An unvalidated member reports an empty kind.
            out.add(new ReceiverView.Member(member.pos(), member.validated() ? member.kind() : "", member.channel()));
        }
        return out;
    }

    //* The receiver's screens folded into walls, one per anchor, plus a count of screens that are not loaded.
    static ReceiverView.Displays displays(ServerLevel level, IAudioReceiver block) {
        if (!(block instanceof ReceiverBlockEntity machine))
            return ReceiverView.Displays.NONE;
        // A LinkedHashMap keeps the walls in the order their first screen came up in getScreens.
        Map<BlockPos, ReceiverView.Wall> byAnchor = new LinkedHashMap<>();
        Set<BlockPos> covered = new HashSet<>();
        int unloaded = 0;
        // A screen already covered by an earlier display is skipped, so a display made of several
        // screens gives one wall instead of one wall per screen.
        for (BlockPos member : machine.getScreens()) {
            if (covered.contains(member))
                continue; // an earlier member of the same display already folded it
            if (!(WorldAccess.blockEntityIfLoaded(level, member) instanceof ScreenBlockEntity screen)) {
                // A screen that is not loaded is counted but not marked covered, so it cannot hide
                // other screens from the walk.
                unloaded++;
                continue;
            }
            // The display found from this member is the wall; all its members are marked covered.
            Direction facing = screen.getBlockState().getValue(ScreenBlock.FACING);
            DisplayLayout layout = ScreenBlockEntity.findDisplay(level, member, facing);
            // Marking every position in the layout as covered is what stops the later screens of
            // this display from building it again.
            covered.addAll(ScreenBlockEntity.memberPositions(member, facing, layout));
            BlockPos anchor = ScreenBlockEntity.anchorPosition(member, facing, layout);
            // computeIfAbsent still merges two walks that land on the same anchor, so each anchor
            // makes exactly one wall.
            byAnchor.computeIfAbsent(anchor, at -> {
                // The anchor may itself be unloaded; it is then taken as null and the wall does
                // not crop.
                ScreenBlockEntity foot = WorldAccess.blockEntityIfLoaded(level, at) instanceof ScreenBlockEntity anchorBlock ? anchorBlock : null;
                // The wall crops when its anchor screen is in FILL mode.
                boolean crop = foot != null && foot.getFitMode() == ScreenBlockEntity.FitMode.FILL;
                // The anchor is packed with asLong and the facing with get3DDataValue, so the view
                // carries plain numbers instead of world types.
                return new ReceiverView.Wall(at.asLong(), layout.widthCells(), layout.heightCells(), facing.get3DDataValue(), crop);
            });
        }
        // Copies the walls into a new list so the view does not hold the map's live values view.
        return new ReceiverView.Displays(new ArrayList<>(byAnchor.values()), unloaded);
    }

}
