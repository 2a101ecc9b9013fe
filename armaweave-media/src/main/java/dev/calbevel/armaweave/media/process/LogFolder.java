/*
 * Keeps the decoder log folder bounded in size and age. rotateLog keeps one previous session log.
 * pruneReports lists JVM crash reports, sorts them newest first, and deletes those that push the
 * running size over the limit or are older than the age limit. Failures to read or delete are left
 * for the next call.
 */
package dev.calbevel.armaweave.media.process;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/// Bounds the decoder log folder: hs_err_*.log reports are kept within MAX_AGE_DAYS and
/// MAX_KILOBYTES, and the session log keeps one previous copy.
final class LogFolder {

    /// One day in milliseconds.
    private static final long DAY_MS = 86_400_000L;

    /// The oldest a kept report may be, in days, counted from a whole-day boundary.
    static final int MAX_AGE_DAYS = 365;

    /// The total size of kept reports in KiB, each report rounded up to whole KiB: 128 MiB.
    static final long MAX_KILOBYTES = 131_072L;

    /// The session log's file name.
    static final String LOG = "decoder-process.log";

    /// Moves a non-empty session log aside as LOG.old, replacing an older one.
    static void rotateLog(Path logs) {
        Path log = logs.resolve(LOG);
        try {
            // An empty or missing log is left as is, so it does not replace an existing LOG.old.
            if (Files.isRegularFile(log) && Files.size(log) > 0) {
                Files.move(log, logs.resolve(LOG + ".old"), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // the log stays where it is
        }
    }

    /// Prunes reports against the current time.
    static void pruneReports(Path logs) {
        // The two-argument form takes the time as a parameter, so the age rule can be run against
        // a fixed clock.
        pruneReports(logs, System.currentTimeMillis());
    }

    /// Deletes every hs_err_*.log report that misses either bound: reports are counted newest
    /// to oldest, and one is deleted once the running size passes MAX_KILOBYTES or when it was
    /// modified before the day boundary MAX_AGE_DAYS before now.
    ///
    /// Everything else in the folder is left alone.
    static void pruneReports(Path logs, long nowMillis) {
        List<Path> reports = new ArrayList<>();
        try (Stream<Path> s = Files.list(logs)) {
            s.filter(p -> p.getFileName().toString().startsWith("hs_err_")
                            && p.getFileName().toString().endsWith(".log"))
                    .forEach(reports::add);
        } catch (IOException e) {
            return; // unreadable folder: pruning is housekeeping
        }
        // Newest first, with ties broken by file name in reverse, so the order is fully
        // determined.
        reports.sort(Comparator.comparing(LogFolder::modified).reversed()
                .thenComparing(Path::getFileName, Comparator.reverseOrder()));
        // the age limit, rounded down to a whole day
        long oldest = (nowMillis - (long) MAX_AGE_DAYS * DAY_MS) / DAY_MS * DAY_MS;
        long kilobytes = 0L;
        for (Path report : reports) {
            // A 1500-byte report counts as 2 KiB. The running total also includes deleted reports,
            // so once it passes the limit every older report is deleted too.
            kilobytes += (size(report) + 1023) / 1024;
            if (kilobytes > MAX_KILOBYTES || modified(report) < oldest) {
                try {
                    Files.deleteIfExists(report);
                } catch (IOException e) {
                    // an undeletable report is retried at the next prune
                }
            }
        }
    }

    private static long size(Path p) {
        try {
            return Files.size(p);
        } catch (IOException e) {
            // An unreadable size counts as zero, so it never pushes the total over the limit.
            return 0L;
        }
    }

    private static long modified(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            // An unreadable time counts as the epoch, so such a report sorts last and fails the
            // age bound.
            return 0L;
        }
    }
}
