/*
 * Renders the remote item from a Look record that extract builds from the stack and the view:
 * finish, flash level, panel state and whether it is the inventory icon. render picks the icon
 * path or the full draw. The full draw stacks body, panel and clear shell, then optional glow
 * layers. Each static piece is drawn through a StaticMesh with a key record holding values its
 * geometry depends on. The panel state is read each call from client-side receiver data. The flash
 * is timed from the last button press that RemoteItem records.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.client.RemotePanels;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.core.BlendLayer;
import com.callaza.soundstage.core.PackedLight;
import com.callaza.soundstage.core.view.ReceiverView;
import com.callaza.soundstage.item.RemoteItem;
import com.callaza.soundstage.util.ItemData;

import dev.calbevel.armalib.render.ArmaItemRenderer;
import dev.calbevel.armalib.render.DrawTarget;
import dev.calbevel.armalib.render.ItemView;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Item renderer for the handheld remote: the body, a panel showing the linked receiver's state, and a short glow after a
 * button press. The inventory icon uses a fixed dark panel.
 */
public final class RemoteItemRenderer extends ArmaItemRenderer<RemoteItemRenderer.Look> {

    /** What the renderer needs from the stack: the finish, the flash level, the panel state, and whether this is the
     *  inventory icon. */
    public record Look(SpeakerFinish finish, float flash, RemoteRenderer.Panel panel, boolean icon) {
    }

    /**
     * Each mesh is paired with its own key type below; the key is built from values the matching
     * geometry lambda reads.
     */
    private static final StaticMesh BODY = new StaticMesh();
    private static final StaticMesh PANEL = new StaticMesh();
    private static final StaticMesh PANEL_GLOW = new StaticMesh();
    private static final StaticMesh ICON = new StaticMesh();
    private static final StaticMesh GLOW = new StaticMesh();
    private record BodyKey(Identifier casing, int overlay) {
    }

    private record PanelKey(RemoteRenderer.Panel panel, int overlay) {
    }

    private record PanelGlowKey(RemoteRenderer.Panel panel, int overlay) {
    }

    private record IconKey(Identifier casing, int overlay) {
    }

    private record GlowKey(int overlay) {
    }

    /** Total length of the press flash. */
    static final long FLASH_NANOS = 150_000_000L;
    /** The flash holds full brightness this long before fading out linearly. */
    static final long FLASH_FULL_NANOS = 110_000_000L;

    @Override
    protected Look extract(ItemStack stack, ItemView view) {
        // The icon ignores the stack's link and press state entirely: always a dark panel and zero
        // flash.
        if (view.icon()) return new Look(finishOf(stack), 0f, RemoteRenderer.Panel.DARK, true);
        // Flash is computed only for held views; any other non-icon view draws without it.
        return new Look(finishOf(stack), view.held() ? flashOf(stack) : 0f, panelOf(stack), false);
    }

    @Override
    protected void render(Look look, ItemView view, PoseStack poseStack, DrawTarget target, int rawLight, int overlay) {
        // The converted light is passed unchanged to every piece below.
        int light = PackedLight.whole(rawLight);
        // The inventory icon never queues into the level; held and dropped forms follow the view.
        if (look.icon()) {
            // The icon passes false for the level-queue flag, unlike the other forms, which take
            // it from the view.
            drawIcon(look.finish(), poseStack, GeometrySinks.of(poseStack, target, false), light, overlay);
        } else {
            draw(look.finish(), look.flash(), look.panel(), poseStack, GeometrySinks.of(poseStack, target, view.levelQueued()), light, overlay);
        }
    }

    /**
     * Bit 0 of i picks x, bit 1 picks y and bit 2 picks z between low and high; e.g. i = 5 (binary
     * 101) gives (0.65, 0.45625, 0.81875).
     */
    protected void extents(Consumer<Vector3fc> output) {
        // All eight corners of the body's bounding box.
        for (int i = 0; i < 8; i++) {
            float x = (i & 1) == 0 ? 0.35f : 0.65f;
            float y = ((i >> 1) & 1) == 0 ? 0.45625f : 0.55625f;
            float z = ((i >> 2) & 1) == 0 ? 0.125f : 0.81875f;
            output.accept(new Vector3f(x, y, z));
        }
    }

    private static SpeakerFinish finishOf(ItemStack stack) {
        SpeakerFinish stored = ItemData.finish(stack);
        // A stack with no stored finish renders with SpeakerFinish.DEFAULT.
        return stored != null ? stored : SpeakerFinish.DEFAULT;
    }

    /** Panel state from the linked receiver's controls and whether audio is buffered for it. Dark when unlinked, when
     *  the link is in another dimension or there is no level, or before the receiver's controls have arrived. */
    static RemoteRenderer.Panel panelOf(ItemStack stack) {
        GlobalPos link = ItemData.remoteLink(stack);
        ClientLevel level = Minecraft.getInstance().level;
        // The null checks run before the dimension compare, which keeps a position from another
        // dimension from being looked up here.
        if (link == null || level == null || !level.dimension().equals(link.dimension())) return RemoteRenderer.Panel.DARK;
        ReceiverView.Controls zone = RemotePanels.drawn(link.pos());
        if (zone == null) return RemoteRenderer.Panel.DARK;
        ClientAudioReceiver rx = AudioDecoder.getReceiver(link.pos());
        // The sound flag is true only when a receiver exists for the linked position and its ring
        // buffer holds data.
        boolean sound = rx != null && !rx.ring.isEmpty();
        // Any non-zero loop mode shows as looping; the panel does not distinguish modes.
        return new RemoteRenderer.Panel(zone.playing(), zone.loopMode() != 0, zone.shuffle(), zone.locked(), sound);
    }

    /** Flash brightness for a remote held in the hand that last pressed a button: full for the first
     *  {@link #FLASH_FULL_NANOS}, then a linear fade reaching zero at {@link #FLASH_NANOS}. */
    private static float flashOf(ItemStack stack) {
        LocalPlayer player = Minecraft.getInstance().player;
        // These are identity checks, so the same stack instance must be in a hand, not an equal
        // copy.
        if (player == null || (player.getMainHandItem() != stack && player.getOffhandItem() != stack)) return 0f;
        InteractionHand hand = RemoteItem.flashHand();
        // The stack must also sit in the exact hand that pressed, so a remote in the other hand
        // stays unlit.
        if (hand == null || player.getItemInHand(hand) != stack) return 0f;
        // A negative elapsed time yields no flash. Worked example: 130 ms gives (150 − 130) / (150
        // − 110) = 0.5.
        long elapsed = System.nanoTime() - RemoteItem.flashNanos();
        if (elapsed < 0L || elapsed >= FLASH_NANOS) return 0f;
        return elapsed <= FLASH_FULL_NANOS
                ? 1f
                : (FLASH_NANOS - elapsed) / (float) (FLASH_NANOS - FLASH_FULL_NANOS);
    }

    /** The inventory icon: body and clear shell centred in the block, without panel glow or flash. */
    private static void drawIcon(SpeakerFinish finish, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        // Centres the model in the block space; the finally pop keeps the caller's stack balanced
        // even if a render call throws.
        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5);
        try {
            ICON.render(new IconKey(finish.casing(), overlay), light, poseStack, sink,
                    (s, out) -> RemoteRenderer.icon(finish, out, light, overlay));
            CabinetRenderer.renderClearShell(RemoteRenderer.ICON_CLEAR_SHELL, finish, poseStack, sink, light, overlay);
        } finally {
            poseStack.popPose();
        }
    }

    private static void draw(SpeakerFinish finish, float flash, RemoteRenderer.Panel panel, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        int lit = light;
        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5);
        try {
            BODY.render(new BodyKey(finish.casing(), overlay), lit, poseStack, sink, (s, out) -> RemoteRenderer.body(finish, out, lit, overlay));
            PANEL.render(new PanelKey(panel, overlay), lit, poseStack, sink, (s, out) -> RemoteRenderer.panel(panel, out, lit, overlay));
            // The clear shell is drawn after the opaque body and panel, within the same pushed
            // pose.
            CabinetRenderer.renderClearShell(RemoteRenderer.CLEAR_SHELL, finish, poseStack, sink, lit, overlay);
            // The lit panel zones glow at full brightness; a dark panel draws no glow.
            if (!panel.equals(RemoteRenderer.Panel.DARK)) {
                RenderType type = SoundstageRenderTypes.eyes(RemoteRenderer.HALO);
                // The glow is drawn with a fixed light argument in place of lit, so it does not
                // follow scene lighting; it is keyed by panel so each panel state gets its own
                // glow geometry.
                PANEL_GLOW.renderBlended(BlendLayer.OVER, new PanelGlowKey(panel, overlay), 15728880, poseStack, sink,
                        (s, out) -> RemoteRenderer.panelGlow(panel, out, type, overlay));
            }
            // The press flash: lens and halo, tinted by the flash level.
            if (flash > 0f) {
                RenderType lens = SoundstageRenderTypes.eyes(RemoteRenderer.LENS_LIGHT);
                RenderType halo = SoundstageRenderTypes.eyes(RemoteRenderer.HALO);
                // The flash level is passed as all three tint values, so geometry keyed only by
                // overlay is reused and dims by tint, e.g. 0.5 draws it at half.
                GLOW.renderBlended(BlendLayer.OVER, new GlowKey(overlay), 15728880, flash, flash, flash, poseStack, sink,
                        (s, out) -> RemoteRenderer.glow(out, lens, halo, overlay));
            }
        } finally {
            poseStack.popPose();
        }
    }

}
