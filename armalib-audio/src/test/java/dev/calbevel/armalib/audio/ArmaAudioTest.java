/*
 * Checks the natives setup against real folders: setUp in a game folder, and pruning of a temp
 * folder that holds one folder of each kind.
 */
package dev.calbevel.armalib.audio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArmaAudioTest {

    @Test
    void setUpClaimsAPrivateNativesFolderAndGoesOnWithoutPackedNatives(@TempDir Path gameDir) throws Exception {
        // A leftover natives folder; the assertion below expects setUp to remove it and its
        // then-empty parent.
        Files.createDirectories(gameDir.resolve("armalib/natives/old"));
        ArmaAudio.setUp(gameDir);
        assertFalse(Files.exists(gameDir.resolve("armalib")), "the old natives folder and its empty parent are gone");
        // The claimed folder is found only through this system property; its name and lock file
        // are then checked.
        String extract = System.getProperty(ArmaAudio.EXTRACT_PATH);
        assertNotNull(extract);
        Path folder = Path.of(extract);
        assertTrue(folder.getFileName().toString().startsWith(ArmaAudio.PREFIX));
        assertTrue(Files.exists(folder.resolve(ArmaAudio.LOCK)));
        assertNull(System.getProperty(ArmaAudio.NATIVE_DIR), "no packed natives, so no native folder is named");
    }

    @Test
    void pruneRemovesOnlyUnheldFoldersPastTheirGrace(@TempDir Path temp) throws Exception {
        Instant now = Instant.now();
        // A folder claimed by this process, so its lock is held while pruning runs.
        Path held = ArmaAudio.prepareNatives(temp, now);
        // A folder with a lock file that no process locks, the shape a crashed owner leaves.
        Path crashed = Files.createDirectory(temp.resolve(ArmaAudio.PREFIX + "crashed"));
        Files.createFile(crashed.resolve(ArmaAudio.LOCK));
        Path fresh = Files.createDirectory(temp.resolve(ArmaAudio.PREFIX + "fresh"));
        for (Path old : new Path[] {held, crashed}) {
            // Dated an hour back, so only the lock can keep them. The fresh folder keeps its
            // current time and stays by age alone.
            Files.setLastModifiedTime(old, FileTime.from(now.minus(Duration.ofHours(1))));
        }
        ArmaAudio.pruneStale(temp, now);
        assertTrue(Files.exists(held), "a folder this process holds stays");
        assertFalse(Files.exists(crashed), "a folder no process holds goes");
        assertTrue(Files.exists(fresh), "a folder within its grace stays");
    }
}
