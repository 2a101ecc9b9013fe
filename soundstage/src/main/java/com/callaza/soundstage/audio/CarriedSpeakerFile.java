/*
 * Loads and saves carried portable speakers as JSON in carried-speakers.json under the world's
 * soundstage folder. load restores each readable entry into CarriedSessions; it skips entries that
 * fail and copies a file it cannot read aside as ".bad". save queues write on one daemon thread,
 * so writes run one at a time in the order they were submitted, and saveAndWait blocks for up to
 * 30 seconds. write fills a ".tmp" sibling first and then moves it over the real file.
 */
package com.callaza.soundstage.audio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.callaza.soundstage.block.PortableSpeakerState;
import com.callaza.soundstage.core.carry.CarriedSessions;

import dev.calbevel.armalib.core.thread.DaemonThreads;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The carried speakers' saved state, kept in the world's {@code soundstage}
 * folder. KEPT speakers are saved with their state, PLACED speakers with only
 * their place. Writes run on a single daemon writer thread.
 */
final class CarriedSpeakerFile {
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");
    /**
     * One thread means two queued saves never write at the same time; as a daemon thread it does
     * not keep the JVM alive.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(
            DaemonThreads.named("Soundstage-Carried-Speakers"));

    private CarriedSpeakerFile() {
    }

    static Path path(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("soundstage").resolve("carried-speakers.json");
    }

    static void load(Path path, CarriedSessions<PortableSpeakerState> into) {
        // When the file is missing, nothing is restored and no ".bad" copy is made.
        if (!Files.isRegularFile(path)) return;
        try {
            var root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            // A root that is not an object throws and lands in the outer catch. A root object
            // without a "speakers" array restores nothing and is not copied aside.
            var speakers = root.getAsJsonObject().getAsJsonArray("speakers");
            if (speakers == null) return;
            // An entry that fails to parse is skipped on its own, not allowed
            // to abort the loop and strand every speaker after it.
            for (var element : speakers) {
                try {
                    var saved = entry(element.getAsJsonObject());
                    if (saved != null) into.restore(saved);
                } catch (RuntimeException e) {
                    LOGGER.warn("Skipped one carried speaker in {} that could not be read: {}", path, e.toString());
                }
            }
        } catch (IOException | RuntimeException e) {
            // The unreadable file is kept as a ".bad" copy before it can be overwritten.
            LOGGER.warn("Could not read the carried speakers' saved state from {}: {}", path, e.toString());
            // The ".bad" copy replaces any copy left by an earlier failed load.
            keepCopy(path);
        }
    }

    private static void keepCopy(Path path) {
        try {
            Files.copy(path, path.resolveSibling(path.getFileName() + ".bad"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not keep a copy of the unreadable file {}: {}", path, e.toString());
        }
    }

    /** @return the parsed entry, or null for a KEPT speaker without a readable state. */
    private static CarriedSessions.Saved<PortableSpeakerState> entry(JsonObject speaker) {
        // Any value other than "placed", including "kept" or a misspelling, is read as KEPT; a
        // missing "where" throws and the entry is skipped.
        var where = "placed".equals(speaker.get("where").getAsString())
                ? CarriedSessions.Where.PLACED : CarriedSessions.Where.KEPT;
        // A PLACED speaker's saved state is ignored even if present. A state the codec fails to
        // parse gives an empty result and becomes null.
        var state = where != CarriedSessions.Where.PLACED && speaker.has("state")
                ? PortableSpeakerState.CODEC.parse(JsonOps.INSTANCE, speaker.get("state")).result().orElse(null) : null;
        // A KEPT speaker without its state is nothing to carry back; a PLACED
        // speaker never needs one.
        if (where == CarriedSessions.Where.KEPT && state == null) return null;
        return new CarriedSessions.Saved<>(UUID.fromString(speaker.get("id").getAsString()), where,
                UUID.fromString(speaker.get("owner").getAsString()), speaker.get("used").getAsLong(), state);
    }

    /** Queues the write on the writer thread; {@code get()} the result when the write must be done. */
    static Future<?> save(Path path, List<CarriedSessions.Saved<PortableSpeakerState>> saved) {
        // The list is captured as it is, not copied, and is read later on the writer thread when
        // the write runs.
        return WRITER.submit(() -> write(path, saved));
    }

    static void saveAndWait(Path path, List<CarriedSessions.Saved<PortableSpeakerState>> saved) {
        try {
            // A timeout, interruption or failure is only logged. After a timeout the queued write
            // still runs on the writer thread.
            save(path, saved).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.warn("Could not save the carried speakers' state to {}: {}", path, e.toString());
        }
    }

    private static void write(Path path, List<CarriedSessions.Saved<PortableSpeakerState>> saved) {
        var speakers = new JsonArray();
        for (var each : saved) {
            var speaker = new JsonObject();
            speaker.addProperty("id", each.id().toString());
            speaker.addProperty("where", each.where() == CarriedSessions.Where.PLACED ? "placed" : "kept");
            speaker.addProperty("owner", each.owner().toString());
            speaker.addProperty("used", each.used());
            // A null state, or one the codec cannot encode, writes no "state" key, and load then
            // drops that speaker if it is KEPT.
            if (each.state() != null)
                PortableSpeakerState.CODEC.encodeStart(JsonOps.INSTANCE, each.state())
                        .result().ifPresent(json -> speaker.add("state", json));
            speakers.add(speaker);
        }
        var root = new JsonObject();
        // load never reads "version".
        root.addProperty("version", 1);
        root.add("speakers", speakers);
        try {
            Files.createDirectories(path.getParent());
            // Readers of the real file see either the old contents or the new ones, never a
            // half-written file; if the move throws, the error is logged and the ".tmp" file is
            // left behind.
            var partial = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(partial, root.toString(), StandardCharsets.UTF_8);
            Files.move(partial, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not save the carried speakers' state to {}: {}", path, e.toString());
        }
    }
}
