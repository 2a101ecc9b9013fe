package dev.calbevel.armalib.media;

import dev.calbevel.armalib.config.OperatorSettings;
import dev.calbevel.armalib.core.config.SettingsView;
import dev.calbevel.armalib.platform.Operators;
import dev.calbevel.armalib.platform.Players;
import dev.calbevel.armaweave.media.settings.MediaSettings;
import dev.calbevel.armaweave.widgets.SettingsSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/// The `armalib_media` settings as rows on ArmaLib's Operator Settings
/// screen, beside the library's own. Operators without the owner level see
/// the rows locked, and their changes are refused.
final class MediaOperatorRows implements OperatorSettings.Rows {
    /// One worker for folder changes, which restart the decoders.
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ArmaLib media operator work");
        t.setDaemon(true);
        return t;
    });

    /// Whether the decoders are starting, shown while there are no rows yet.
    private volatile boolean starting;
    private final AtomicBoolean starts = new AtomicBoolean();

    @Override
    public void opened(net.minecraft.server.level.ServerPlayer viewer) {
        // Start the decoders off this thread, one start at a time, and
        // refresh the page when they are up or have failed; after a failure
        // the next opening tries again.
        MediaRuntime host = ArmaMedia.host();
        if (host.running() || !starts.compareAndSet(false, true)) {
            return;
        }
        starting = true;
        host.ready().whenComplete((settings, failure) -> {
            starting = false;
            starts.set(false);
            started(settings, failure);
        });
    }

    /// Has the page follow the decoders once they are up, or logs why they
    /// could not start, then refreshes the page.
    private static void started(MediaSettings settings, Throwable failure) {
        if (settings != null) {
            settings.onChange(() -> OperatorSettings.refresh(ArmaMedia.MOD_ID));
        } else {
            ArmaMedia.LOGGER.warn("The server's video decoders could not start: {}",
                    failure.toString());
        }
        OperatorSettings.refresh(ArmaMedia.MOD_ID);
    }

    @Override
    public List<SettingsView.Row> rows(net.minecraft.server.level.ServerPlayer viewer) {
        MediaSettings settings = shown();
        boolean locked = !Operators.hasOwnerLevel(viewer);
        List<SettingsView.Row> rows = new ArrayList<>();
        if (settings == null) {
            String text = starting
                    ? "Starting the decoders..."
                    : "The decoders have not started.";
            rows.add(SettingsView.Row.builder("media.starting", SettingsView.Kind.BUTTON)
                    .title("armaweave.media.title", "Video and audio decoders")
                    .note(text).build());
            return rows;
        }
        // The FFmpeg library folder comes first, locked like the other rows
        // for operators without the owner level.
        rows.add(SettingsView.Row.builder(ArmaMedia.FFMPEG_FOLDER, SettingsView.Kind.TEXT)
                .value(ArmaMedia.ffmpegFolder())
                .title("armalib.media.ffmpegFolder", "FFmpeg folder")
                .help("armalib.media.ffmpegFolder.help",
                        "A folder holding FFmpeg's shared libraries (libavcodec, libavformat, libavutil, libswresample), opened instead of the system's. Empty uses the system's.")
                .group("armaweave.media.title", "Video and audio decoders")
                .locked(locked).build());
        SettingsSource.State state = settings.state();
        for (SettingsSource.Entry e : state.entries()) {
            rows.add(row(e, locked));
        }
        return rows;
    }

    @Override
    public String change(net.minecraft.server.level.ServerPlayer viewer, String id, Object value) {
        if (!Operators.hasOwnerLevel(viewer)) {
            return "armalib_config.page.needs_level";
        }
        if (ArmaMedia.FFMPEG_FOLDER.equals(id)) {
            return folder(viewer, id, String.valueOf(value));
        }
        MediaSettings settings = shown();
        if (settings == null) {
            return "armalib_config.page.not_a_value";
        }
        // The decoders' state afterwards tells whether the value was taken;
        // a refusal is shown.
        return ArmaMedia.asOperator(Players.name(viewer), () -> {
            settings.send(id, value);
            return refusal(settings, id);
        });
    }

    @Override
    public String act(net.minecraft.server.level.ServerPlayer viewer, String id, String action) {
        if (!Operators.hasOwnerLevel(viewer)) {
            return "armalib_config.page.needs_level";
        }
        MediaSettings settings = shown();
        if (settings == null) {
            return null;
        }
        // An action runs the entry's check.
        return ArmaMedia.asOperator(Players.name(viewer), () -> {
            settings.check(id);
            return refusal(settings, id);
        });
    }

    /// Sets the library folder on the worker and, when it was taken, starts
    /// the decoders again with it. The answer reaches the operator once the
    /// folder is set.
    private String folder(net.minecraft.server.level.ServerPlayer viewer, String id, String value) {
        WORK.execute(() -> {
            String refused = ArmaMedia.setFfmpegFolder(value);
            if (refused == null) {
                starting = true;
                ArmaMedia.host().ready().whenComplete((settings, failure) -> {
                    starting = false;
                    started(settings, failure);
                });
            }
            OperatorSettings.answer(viewer, ArmaMedia.MOD_ID, id, refused);
        });
        return "\u0000later";
    }

    /// The live decoder for this screen, if any — starting is [#opened]'s
    /// one-shot job, not a render's side effect.
    private static MediaSettings shown() {
        return ArmaMedia.host().settingsIfRunning();
    }

    /// The decoders' refusal, when it names this path.
    private static String refusal(MediaSettings settings, String id) {
        SettingsSource.State after = settings.state();
        if (after == null || !id.equals(after.refusedPath())) {
            // Taken, or the refusal is about another path.
            return null;
        }
        return after.problem() == null || after.problem().isEmpty()
                ? null : after.problem();
    }

    private static SettingsView.Row row(SettingsSource.Entry e, boolean locked) {
        SettingsView.Kind kind = switch (e.kind()) {
            case SWITCH -> SettingsView.Kind.SWITCH;
            case NUMBER -> SettingsView.Kind.NUMBER;
            case TEXT -> SettingsView.Kind.TEXT;
            case LIST -> SettingsView.Kind.LIST;
            case SECRET -> SettingsView.Kind.SECRET;
            case BUTTON -> SettingsView.Kind.BUTTON;
        };
        return SettingsView.Row.builder(e.path(), kind)
                .value(e.value())
                .title(e.path(), e.title())
                .help(e.path() + ".help", e.help() == null ? "" : String.join("\n", e.help()))
                .group(e.group(), e.group())
                .range(e.min(), e.max())
                .choices(e.options() == null ? List.of() : e.options())
                .ordered(e.ordered())
                .requires(e.requires())
                .note(e.note())
                .pending(e.pending())
                .checkable(e.checkable())
                .locked(locked)
                .build();
    }
}
