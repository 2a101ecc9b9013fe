/*
 * Registers four item data component types through one Registrar. Each is built with a persistent
 * codec for saving and a stream codec for syncing to clients, using either the value type's own
 * codecs or the vanilla GlobalPos and UUIDUtil ones. The entries are suppliers, created when init
 * commits the registrar.
 */
package com.callaza.soundstage.registry;

import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerSettings;

import dev.calbevel.armalib.platform.registry.Registrar;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;

public class ModComponents {
    public static final Registrar<DataComponentType<?>> COMPONENTS = Registrar.create("soundstage", Registries.DATA_COMPONENT_TYPE);

    /**
     * With both codecs set, a speaker's finish is kept when the item is saved and is also sent to
     * clients. The settings component below works the same way.
     */
    public static final RegistryEntry<DataComponentType<SpeakerFinish>> SPEAKER_FINISH = COMPONENTS.register("speaker_finish",
        () -> DataComponentType.<SpeakerFinish>builder()
            .persistent(SpeakerFinish.CODEC)
            .networkSynchronized(SpeakerFinish.STREAM_CODEC)
            .build());

    public static final RegistryEntry<DataComponentType<SpeakerSettings>> SPEAKER_SETTINGS = COMPONENTS.register("speaker_settings",
        () -> DataComponentType.<SpeakerSettings>builder()
            .persistent(SpeakerSettings.CODEC)
            .networkSynchronized(SpeakerSettings.STREAM_CODEC)
            .build());

    /** The position an item is linked to, stored on the item. */
    public static final RegistryEntry<DataComponentType<GlobalPos>> REMOTE_LINK = COMPONENTS.register("remote_link",
        () -> DataComponentType.<GlobalPos>builder()
            .persistent(GlobalPos.CODEC)
            .networkSynchronized(GlobalPos.STREAM_CODEC)
            .build());

    /** Which session a Portable Mini belongs to, stored on the item. */
    public static final RegistryEntry<DataComponentType<UUID>> PORTABLE_SESSION = COMPONENTS.register("portable_session",
        () -> DataComponentType.<UUID>builder()
            .persistent(UUIDUtil.CODEC)
            .networkSynchronized(UUIDUtil.STREAM_CODEC)
            .build());

    /**
     * Commits all four entries queued by the static fields, which have already run by the time
     * this static method is called.
     */
    public static void init() {
        COMPONENTS.commit();
    }
}
