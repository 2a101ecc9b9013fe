/*
 * Backs the settings card of one speaker. Every editable setting is a Synced built from three
 * parts: a reader of the live speaker state, a function that turns a new value into a settings
 * packet for the speaker's block, and the send consumer. Each Synced is gated by isEditable.
 * Channel and mount choices arrive as translated labels, and the model maps them back by comparing
 * against the same label functions. Actions set a value and commit it at once, while commit()
 * flushes every Synced field of this object.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.block.SpeakerEndpoint;
import com.callaza.soundstage.block.speaker.SpeakerMount;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.network.SpeakerSettingC2SPacket;

import dev.calbevel.armalib.ui.surface.Synced;
import dev.calbevel.armaweave.bind.UiAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import lombok.Getter;

/// View model for one speaker's settings card. Each setting is sent to the
/// server as a {@link SpeakerSettingC2SPacket}, and only while the speaker is
/// editable.
public class SpeakerSettingsModel {

    private PageHost host = PageHost.GAME;

    /**
     * Supplies block positions, text, permissions and per-speaker capabilities.
     */
    private final PageWorld game;
    private final SpeakerEndpoint speaker;

    @Getter
    private final Synced<Double> pitch;
    @Getter
    private final Synced<Double> yaw;
    @Getter
    private final Synced<Integer> volume;
    @Getter
    private final Synced<Integer> delay;
    @Getter
    private final Synced<Boolean> grille;
    /**
     * These three have no getter and are exposed only as labels or a flag. They change only
     * through the mount, mirror and channel actions.
     */
    private final Synced<ChannelMode> channelMode;
    private final Synced<SpeakerMount> mount;
    private final Synced<Boolean> mirrored;

    public SpeakerSettingsModel(PageWorld game, SpeakerEndpoint speaker) {
        // By default packets go out through the game. The other constructor lets the caller supply
        // any consumer.
        this(game, speaker, game::send);
    }

    public SpeakerSettingsModel(PageWorld game, SpeakerEndpoint speaker, Consumer<Object> send) {
        this.game = game;
        this.speaker = speaker;
        // The position is looked up once, so every packet this model builds targets the block the
        // speaker had at construction.
        PagePos pos = game.posOf(speaker);
        // Both axes ride one aim packet, the held one threaded into the other's change.
        pitch = Synced.of(() -> (double) speaker.getPitch(),
                v -> SpeakerSettingC2SPacket.aim(PageGame.block(pos), v.floatValue(), getYaw().get().floatValue()),
                send).when(this::isEditable);
        // The yaw shown is the speaker's yaw offset, and each change sends pitch and yaw together
        // through one aim packet.
        yaw = Synced.of(() -> (double) speaker.getYawOffset(),
                v -> SpeakerSettingC2SPacket.aim(PageGame.block(pos), getPitch().get().floatValue(), v.floatValue()),
                send).when(this::isEditable);
        volume = Synced.of(speaker::getVolumePercent,
                v -> SpeakerSettingC2SPacket.of(PageGame.block(pos), SpeakerSettingC2SPacket.Setting.VOLUME, v),
                send).when(this::isEditable);
        delay = Synced.of(speaker::getDelayMs,
                v -> SpeakerSettingC2SPacket.of(PageGame.block(pos), SpeakerSettingC2SPacket.Setting.DELAY, v),
                send).when(this::isEditable);
        // The grille state is read through the game rather than from the endpoint. It is sent as 1
        // for on and 0 for off.
        grille = Synced.of(() -> game.grille(speaker),
                v -> SpeakerSettingC2SPacket.of(PageGame.block(pos), SpeakerSettingC2SPacket.Setting.GRILLE, v ? 1 : 0),
                send).when(this::isEditable);
        channelMode = Synced.of(speaker::getChannelMode,
                v -> SpeakerSettingC2SPacket.of(PageGame.block(pos), SpeakerSettingC2SPacket.Setting.CHANNEL, v.ordinal()),
                send).when(this::isEditable);
        mount = Synced.of(speaker::getMount,
                v -> SpeakerSettingC2SPacket.of(PageGame.block(pos), SpeakerSettingC2SPacket.Setting.MOUNT, v.ordinal()),
                send).when(this::isEditable);
        mirrored = Synced.of(speaker::isMirrored,
                v -> SpeakerSettingC2SPacket.of(PageGame.block(pos), SpeakerSettingC2SPacket.Setting.MIRROR, v ? 1 : 0),
                send).when(this::isEditable);
    }

    public SpeakerEndpoint speaker() {
        return speaker;
    }

    /* ----- readouts ----- */

    public String getTitle() {
        return game.title(speaker);
    }

    public boolean isPartyBox() {
        return game.isPartyBox(speaker);
    }

    public boolean isSeveral() {
        return false;
    }

    public boolean isVolumeMixed() {
        return false;
    }

    public boolean isDelayMixed() {
        return false;
    }

    public boolean isGrilleMixed() {
        return false;
    }

    public boolean isEditable() {
        // The receiver the speaker is linked to decides whether this player may
        // change it.
        return game.mayControl(game.receiver(game.receiverOf(speaker)));
    }

    public String getLockNote() {
        return game.text("gui.soundstage.armaweave.speaker_locked");
    }

    public String getChannel() {
        return label(game, channelMode.get());
    }

    public List<String> getChannels() {
        List<String> labels = new ArrayList<>();
        for (ChannelMode mode : modes()) labels.add(label(game, mode));
        return labels;
    }

    /* ----- placement: mount, tilt, mirror ----- */

    public boolean isLinked() {
        // A speaker with no receiver is unlinked. openReceiver() then does nothing.
        return game.receiverOf(speaker) != null;
    }

    public boolean isSupportsMount() {
        // A single allowed mount leaves no choice, so the picker is hidden and mount() ignores
        // input.
        return game.allowedMounts(speaker).length > 1;
    }

    public boolean isAimedByTopBox() {
        return speaker.aimedByHangTop();
    }

    public boolean isSupportsTilt() {
        return game.supportsTilt(speaker);
    }

    /// The pitch range and step this speaker allows; the range is symmetric
    /// around zero.
    public double getMaxPitch() {
        return game.maxPitch(speaker);
    }

    public double getPitchStep() {
        return game.pitchStep(speaker);
    }

    public double getMinPitch() {
        // The range is the negated maximum, so a maximum of 30 gives -30 to 30.
        return -game.maxPitch(speaker);
    }

    public boolean isSupportsMirror() {
        return game.supportsMirror(speaker);
    }

    public String getProfileNote() {
        return game.profileNote(speaker);
    }

    public String getMount() {
        return mountLabel(game, mount.get());
    }

    public List<String> getMounts() {
        List<String> labels = new ArrayList<>();
        for (SpeakerMount m : game.allowedMounts(speaker)) labels.add(mountLabel(game, m));
        return labels;
    }

    public boolean isMirrored() {
        return mirrored.get();
    }

    @UiAction
    public void mount(String label) {
        if (!isEditable() || !isSupportsMount()) return;
        for (SpeakerMount m : game.allowedMounts(speaker)) {
            // Labels are matched against the current language text. The first matching mount is
            // sent, and an unknown label changes nothing.
            if (mountLabel(game, m).equals(label)) {
                mount.set(m);
                // The value is committed right away, so the mount packet goes out without waiting
                // for commit().
                mount.commit();
                return;
            }
        }
    }

    @UiAction
    public void mirror(boolean on) {
        if (!isEditable() || !isSupportsMirror()) return;
        mirrored.set(on);
        mirrored.commit();
    }

    @UiAction
    public void channel(String label) {
        // With fewer than two modes there is nothing to choose, so the input is ignored.
        if (!isEditable() || modes().length < 2) return;
        for (ChannelMode mode : modes()) {
            if (label(game, mode).equals(label)) {
                channelMode.set(mode);
                channelMode.commit();
                return;
            }
        }
    }

    /* ----- actions ----- */

    @UiAction
    public void commit() {
        // Every Synced field is committed, including values set through the exposed getters.
        Synced.commitAll(this);
    }

    @UiAction
    public void grille(boolean on) {
        if (!isEditable()) return;
        grille.set(on);
        grille.commit();
    }

    @UiAction
    public void openReceiver() {
        // Unlinked speakers have no receiver page to open.
        if (!isLinked()) return;
        // Leave this page before opening the receiver's.
        host.leave(null);
        // The receiver's page is opened after leaving this one.
        ArmaWeaveScreens.openFor(speaker);
    }

    @UiAction
    public void close() {
        host.leave(game::closeScreen);
    }

    public void host(PageHost host) {
        this.host = host;
    }

    /* ----- shared tables ----- */

    static String label(PageWorld game, ChannelMode mode) {
        // A mode named X_Y maps to the key gui.soundstage.channel.x_y. Locale.ROOT keeps the
        // lowercasing the same in every locale.
        return game.text("gui.soundstage.channel." + mode.name().toLowerCase(Locale.ROOT));
    }

    static String mountLabel(PageWorld game, SpeakerMount mount) {
        // The lang key comes from the mount itself.
        return game.text(mount.key());
    }

    /// The channel modes this speaker offers.
    private ChannelMode[] modes() {
        // The list is fetched from the game on every call, so it follows the game's answer for
        // this speaker.
        return game.channelModes(speaker);
    }
}
