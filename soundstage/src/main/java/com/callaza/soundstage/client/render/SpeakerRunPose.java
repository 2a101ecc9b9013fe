/*
 * Poses the elements of a line-array hang: each element past the first is shifted and tilted by
 * its LineArrayHang pose, and the first is left in place.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.callaza.soundstage.block.speaker.LineArrayHang;

/**
 * Per-element hang pose: how each cabinet element in a run is offset and tilted.
 */
final class SpeakerRunPose {
    private SpeakerRunPose() {}

    /**
     * Offset element {@code element} by its hang pose's {@code dy}/{@code dz} and tilt it by
     * its {@code degrees} about the X axis. Identity for {@code element <= 0}.
     */
    static void applyHang(PoseStack poseStack, int element) {
        // Element 0 and below are left unchanged, so the top element stays at the origin.
        if (element <= 0) return;
        LineArrayHang.Pose pose = LineArrayHang.pose(element);
        // The shift comes before the tilt, so each element tilts about its own shifted origin.
        poseStack.translate(0f, pose.dy(), pose.dz());
        poseStack.rotate(Axis.XP.rotationDegrees(pose.degrees()));
    }
}
