/*
 * Builds the receiver page's parts once before the page is first opened, over a made-up view
 * placed at the first receiver aimed at. warmed is static, so this happens once per run of the
 * client. After the first build, each tick runs at most one queued step, and a step may queue more
 * steps. The order is: speaker nodes, then a displays part, then a scratch model whose parts are
 * read one per tick.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.client.armaweave.map.NodeMap;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.view.ReceiverView;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Warms the receiver page's work ahead of the first open: once a receiver is
 * aimed at, its parts are built once over a made-up view, one step per tick.
 */
final class ReceiverPrep {
    private static boolean warmed;
    private static final ArrayDeque<Runnable> steps = new ArrayDeque<>();

    private ReceiverPrep() {}

    static void tick() {
        // One queued step per tick.
        Runnable step = steps.poll();
        // Returning after a step keeps it to one per tick. The warm-up check only runs once the
        // queue is empty.
        if (step != null) {
            step.run();
            return;
        }
        if (warmed) return;
        PagePos at = PageGame.GAME.aimedReceiver();
        if (at == null) return;
        // Set before building, so only the first aimed receiver is used.
        warmed = true;
        ReceiverView sample = sample(at);
        // The send callback does nothing and the flags return false, so building the parts sends
        // nothing.
        List<NodeMap.Node> nodes = new SpeakersPart(PageGame.GAME, at,
                () -> sample, sent -> {}, () -> false).nodes();
        // Runs on the common pool; its result and any failure are ignored.
        CompletableFuture.runAsync(() -> SpeakersPart.view(PageGame.GAME, nodes));
        steps.add(() -> new DisplaysPart(PageGame.GAME, () -> sample,
                sent -> {}, () -> false, () -> false, () -> {}).getWalls());
        // A scratch model, whose parts are each read in a later step of their own.
        steps.add(() -> {
            ReceiverModel model = new ReceiverModel(PageGame.GAME, at, false, sent -> {});
            steps.add(() -> receiver(model.getReceiver()));
            steps.add(() -> player(model.getPlayer()));
            steps.add(() -> subtitles(model.getYou()));
            steps.add(() -> stats(model.getStats()));
        });
    }

    /** A made-up view at the aimed block: two speakers beside it and a display wall above. */
    private static ReceiverView sample(PagePos at) {
        // Speakers are placed three blocks either side on x, as LEFT and RIGHT on the same group.
        // The wall is two blocks above the aimed block.
        List<ReceiverView.Member> members = List.of(
                new ReceiverView.Member(PageGame.block(new PagePos(at.x() - 3, at.y(), at.z())).asLong(),
                        "MAIN", ChannelMode.LEFT),
                new ReceiverView.Member(PageGame.block(new PagePos(at.x() + 3, at.y(), at.z())).asLong(),
                        "MAIN", ChannelMode.RIGHT));
        ReceiverView.Displays displays = new ReceiverView.Displays(List.of(
                new ReceiverView.Wall(
                        PageGame.block(new PagePos(at.x(), at.y() + 2, at.z())).asLong(),
                        2, 1, 2, false)),
                0);
        return new ReceiverView(ReceiverView.Controls.DEFAULT, ReceiverView.Track.NONE,
                List.of(), members, displays);
    }

    /** The values the page reads — read here so they build in advance. */
    private static void receiver(ReceiverModel.ReceiverPart receiver) {
        // Return values are thrown away; only the calls matter.
        receiver.getName();
        receiver.isEditable();
        receiver.isCanLock();
        receiver.getLockHint();
        receiver.getShareTitle();
        receiver.getDecoder();
        receiver.isSetupNeeded();
    }

    private static void player(ReceiverModel.PlayerPart player) {
        player.getCurrent();
        // get() is called so the values are worked out, not just their holders.
        player.getElapsed().get();
        player.getPosition().get();
        player.getAudioTrack();
        player.getAddLabel();
    }

    private static void subtitles(ViewerChoices you) {
        you.getSubtitleTracks();
        you.getSubtitleTrack();
    }

    private static void stats(StatsModel stats) {
        stats.isWaiting();
    }

}
