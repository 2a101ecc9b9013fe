/*
 * Lets one settings card edit two or more speakers together by fanning reads and writes over their
 * per-speaker models. Each value is read from the first speaker; volume, delay and grille writes
 * go to every speaker, while pitch and yaw writes are dropped. The mixed flags and the channel
 * getters compare every speaker against the first, so the view can tell when values differ.
 * Placement features report themselves unsupported, and the actions either pass to each speaker or
 * to the first one. The getters and actions have the same names as those of SpeakerSettingsModel,
 * so one card layout can bind either model.
 */
package com.callaza.soundstage.client.armaweave;

import dev.calbevel.armalib.ui.surface.Synced;
import dev.calbevel.armaweave.bind.UiAction;
import dev.calbevel.armaweave.bind.Value;

import java.util.List;
import java.util.function.Function;

/// View model for a selection of two or more speakers: volume, delay and grille
/// are read off the first speaker and written to all of them, while aim is read
/// off the first speaker and not written.
public class SeveralSpeakersModel {

    /**
     * Defaults to the game screen until host() replaces it. It is used only by close().
     */
    private PageHost host = PageHost.GAME;

    private final PageWorld game;

    /**
     * Never empty and never changed after construction, so first() always has an element.
     */
    private final List<SpeakerSettingsModel> speakers;

    /**
     * These initializers run before the constructor assigns speakers. That works because the
     * returned Values only read speakers when get or set is called.
     */
    private final Value<Integer> volume = all(SpeakerSettingsModel::getVolume);
    private final Value<Integer> delay = all(SpeakerSettingsModel::getDelay);
    private final Value<Boolean> grille = all(SpeakerSettingsModel::getGrille);
    /**
     * Aim is shown but cannot be edited across several speakers.
     */
    private final Value<Double> pitch = firstOnly(SpeakerSettingsModel::getPitch);
    private final Value<Double> yaw = firstOnly(SpeakerSettingsModel::getYaw);

    public SeveralSpeakersModel(PageWorld game, List<SpeakerSettingsModel> speakers) {
        this.game = game;
        // The check runs before the copy, so an empty selection never builds a model.
        if (speakers.isEmpty()) throw new IllegalArgumentException("no speakers");
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list have no
        // effect here. It also rejects null elements.
        this.speakers = List.copyOf(speakers);
    }

    private SpeakerSettingsModel first() {
        return speakers.get(0);
    }

    /// A value every speaker carries, read off the first, written to all.
    private <T> Value<T> all(Function<SpeakerSettingsModel, Synced<T>> field) {
        return new Value<>() {
            @Override
            public T get() {
                return field.apply(first()).get();
            }

            @Override
            public void set(T value) {
                // This only sets each speaker's Synced value. Sending waits for commit(), which
                // commits every speaker.
                for (SpeakerSettingsModel speaker : speakers) field.apply(speaker).set(value);
            }
        };
    }

    /// A value read off the first speaker that ignores writes.
    private <T> Value<T> firstOnly(Function<SpeakerSettingsModel, Synced<T>> field) {
        return new Value<>() {
            @Override
            public T get() {
                return field.apply(first()).get();
            }

            @Override
            public void set(T value) {
                // Not edited for several speakers at once
            }
        };
    }

    /* ----- readouts ----- */

    public String getTitle() {
        // The speaker count is passed as the argument of the lang text.
        return game.text("gui.soundstage.armaweave.speakers_several", speakers.size());
    }

    public Value<Integer> getVolume() {
        return volume;
    }

    public Value<Integer> getDelay() {
        return delay;
    }

    public Value<Boolean> getGrille() {
        return grille;
    }

    public Value<Double> getPitch() {
        return pitch;
    }

    public Value<Double> getYaw() {
        return yaw;
    }

    /// The pitch range of the first speaker.
    public double getMinPitch() {
        // The pitch range comes from the first speaker only. It is shown but not used, since pitch
        // writes are dropped.
        return first().getMinPitch();
    }

    public double getMaxPitch() {
        return first().getMaxPitch();
    }

    public double getPitchStep() {
        return first().getPitchStep();
    }

    public boolean isVolumeMixed() {
        return differs(SpeakerSettingsModel::getVolume);
    }

    public boolean isDelayMixed() {
        return differs(SpeakerSettingsModel::getDelay);
    }

    public boolean isGrilleMixed() {
        return differs(SpeakerSettingsModel::getGrille);
    }

    private <T> boolean differs(Function<SpeakerSettingsModel, Synced<T>> field) {
        // Example: volumes 50, 50 and 80 give true once the third speaker is reached, while 50,
        // 50, 50 give false. The loop also compares the first speaker with itself, which always
        // matches.
        T first = field.apply(first()).get();
        for (SpeakerSettingsModel speaker : speakers) {
            if (!first.equals(field.apply(speaker).get())) return true;
        }
        return false;
    }

    public boolean isPartyBox() {
        return false;
    }

    public boolean isSeveral() {
        return true;
    }

    public boolean isEditable() {
        // The group is editable only if every speaker is. One locked speaker locks the whole card.
        for (SpeakerSettingsModel speaker : speakers) {
            if (!speaker.isEditable()) return false;
        }
        return true;
    }

    public String getLockNote() {
        // The lock note comes from the first speaker, even when a different speaker is the locked
        // one.
        return first().getLockNote();
    }

    public String getChannel() {
        // Empty while the speakers' channels differ.
        String channel = first().getChannel();
        for (SpeakerSettingsModel speaker : speakers) {
            if (!speaker.getChannel().equals(channel)) return "";
        }
        return channel;
    }

    public List<String> getChannels() {
        // Empty while the speakers offer different channel lists.
        List<String> channels = first().getChannels();
        for (SpeakerSettingsModel speaker : speakers) {
            if (!speaker.getChannels().equals(channels)) return List.of();
        }
        return channels;
    }

    public boolean isLinked() {
        // The first speaker alone decides whether the receiver link is shown.
        return first().isLinked();
    }

    public boolean isSupportsMount() {
        return false;
    }

    public boolean isSupportsTilt() {
        return false;
    }

    public boolean isAimedByTopBox() {
        return false;
    }

    public boolean isSupportsMirror() {
        return false;
    }

    public String getProfileNote() {
        return "";
    }

    public String getMount() {
        // The mount, mount list and mirror state below are read from the first speaker for
        // display. The matching actions do nothing.
        return first().getMount();
    }

    public List<String> getMounts() {
        return first().getMounts();
    }

    public boolean isMirrored() {
        return first().isMirrored();
    }

    /* ----- actions ----- */

    @UiAction
    public void mount(String mount) {
        // Not supported for several speakers
    }

    @UiAction
    public void mirror(boolean on) {
        // Not supported for several speakers
    }

    @UiAction
    public void channel(String channel) {
        // Only when there is a choice; every speaker takes it.
        if (getChannels().size() > 1) {
            // Each speaker still applies its own editable and mode checks, and it sends right
            // away.
            for (SpeakerSettingsModel speaker : speakers) speaker.channel(channel);
        }
    }

    @UiAction
    public void commit() {
        // This sends every speaker's pending values, for example volume or delay set through the
        // shared Values.
        for (SpeakerSettingsModel speaker : speakers) speaker.commit();
    }

    @UiAction
    public void grille(boolean on) {
        // Each speaker checks on its own whether it is editable, so a mixed selection updates only
        // the editable speakers.
        for (SpeakerSettingsModel speaker : speakers) speaker.grille(on);
    }

    @UiAction
    public void openReceiver() {
        // Opens the first speaker's receiver.
        first().openReceiver();
    }

    @UiAction
    public void close() {
        // Leaving falls back to closing the screen.
        host.leave(game::closeScreen);
    }

    /**
     * This host is not passed on to the individual speaker models.
     */
    public void host(PageHost host) {
        this.host = host;
    }
}
