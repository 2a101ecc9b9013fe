/*
 * Turns a Pack into verified files on disk. install takes the platform's files and totals their
 * declared sizes. For each file, a Source writes the download to one hidden .download path, and
 * unpack then moves, decompresses or unzips it into a hidden .part folder, with sizes and SHA-256
 * digests checked at every stage. Only after every file passes does an atomic move make the .part
 * folder packs/<id>/<version>, and any failure deletes it instead. remote and local are the two
 * sources, and both pass the bytes through store, which caps and verifies them.
 */
package dev.calbevel.armaweave.media.settings;

import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.LongBinaryOperator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * How a pack becomes files in the {@code packs} folder: fetched, checked and
 * unpacked into {@code <id>/<version>}.
 *
 * <p>
 * Where the files come from is the {@link Source} handed in; everything
 * downstream of the bytes -- verifying, unpacking, removing -- is the same for
 * every source. {@link #remote(ResourceLoader)} downloads the catalogue's files;
 * {@link #local(Pack, String, List)} takes files the developer gave.
 */
@SuppressWarnings({ "PMD.AtLeastOneConstructor", "PMD.AvoidCatchingGenericException", "PMD.AvoidReassigningLoopVariables", "PMD.LawOfDemeter", "PMD.StringInstantiation" })
final class PackInstaller {

    /** How long a single download may take before it is given up. */
    private static final long TIMEOUT_MINUTES = 10;

    private PackInstaller() {
    }

    /** The bytes every file of a pack is, wherever they come from. */
    interface Source {
        /** Stores the file's exact and verified bytes in {@code to}, a file that is not in the pack yet. */
        void fetch(PackFile file, java.nio.file.Path to) throws IOException;
    }

    /** A source that downloads each file through {@code loader}. */
    static Source remote(ResourceLoader loader) {
        // Each fetch waits for the loader's response, then streams the body through store into to.
        return (file, to) -> fetch(loader, file, to);
    }

    /**
     * {@code pack} installed from what {@code loader} brings, under
     * {@code packs/<id>/<version>}, reporting {@code {done, total}} bytes before
     * the first file and after every file.
     */
    static java.nio.file.Path install(Pack pack, String platform, ResourceLoader loader,
            java.nio.file.Path packsFolder, java.util.function.LongBinaryOperator progress)
            throws IOException {
        // Wraps loader in remote and delegates, so both entry points share one install path.
        return install(pack, platform, remote(loader), packsFolder, progress);
    }

    /**
     * As {@link #install(Pack, String, ResourceLoader, Path, LongBinaryOperator)},
     * but every file is {@code source}'s to give.
     */
    @SuppressWarnings("PMD.AvoidInstanceofChecksInCatchClause")
    static java.nio.file.Path install(Pack pack, String platform, Source source,
            java.nio.file.Path packsFolder, java.util.function.LongBinaryOperator progress)
            throws IOException {
        // A platform with no files is refused before any folder is created.
        List<PackFile> files = pack.filesFor(platform);
        if (files.isEmpty()) {
            throw new IOException(pack.title() + " has no download for " + platform);
        }
        // The sum of the declared sizes, passed to progress as the second value; for files of 100
        // and 300 bytes, progress receives (0, 400), (100, 400) and (400, 400). Whatever progress
        // returns is ignored.
        long total = 0;
        for (PackFile file : files) {
            total += file.bytes();
        }
        java.nio.file.Path root = packsFolder.resolve(pack.id());
        // Everything is written to a hidden folder and moved into place only once every file has
        // arrived and been verified; a failure on the way leaves no partial pack behind.
        java.nio.file.Path part = root.resolve("." + pack.version() + ".part");
        java.nio.file.Path target = root.resolve(pack.version());
        // One download path serves every file, so each file is unpacked and its download removed
        // before the next one is fetched.
        java.nio.file.Path fetched = root.resolve("." + pack.version() + ".download");
        java.nio.file.Files.createDirectories(root);
        // Clears anything left by an earlier install whose finally block never ran, so the new
        // folder starts empty.
        deleteTree(part);
        java.nio.file.Files.createDirectories(part);
        boolean ok = false;
        try {
            long done = 0;
            progress.applyAsLong(0, total);
            for (PackFile file : files) {
                // The source must leave exactly the verified bytes at fetched; unpack moves an
                // uncompressed file away, and deleteIfExists then removes what a zip or bzip2
                // download leaves behind.
                source.fetch(file, fetched);
                unpack(file, fetched, part);
                java.nio.file.Files.deleteIfExists(fetched);
                // Progress counts declared download sizes, not unpacked sizes.
                done += file.bytes();
                progress.applyAsLong(done, total);
            }
            // A pack with a notice ships it beside its files, together with its licence text.
            if (!pack.notice().isEmpty()) {
                write(part, "NOTICE.txt", pack.notice().getBytes(StandardCharsets.UTF_8));
                write(part, "LICENSE.txt", pack.licenceText().getBytes(StandardCharsets.UTF_8));
            }
            // Whatever already sits in this version's folder is replaced.
            deleteTree(target);
            // Files.move without REPLACE_EXISTING fails if target exists, hence the old folder is
            // deleted just before; part and target share a parent, so the atomic move stays on one
            // file system.
            java.nio.file.Files.move(part, target, StandardCopyOption.ATOMIC_MOVE);
            // Set only after the move, so the finally block keeps the installed folder and deletes
            // part in every other case.
            ok = true;
            return target;
        } finally {
            // Covers a failure after a download arrived, when fetched may still hold it.
            java.nio.file.Files.deleteIfExists(fetched);
            if (!ok) {
                deleteTree(part);
            }
        }
    }

    /** The folder {@code id}@{@code version} is installed in, or null when it is not. */
    static java.nio.file.Path folder(String id, String version, java.nio.file.Path packsFolder) {
        // A null version is answered with null without touching the file system.
        if (version == null) {
            return null;
        }
        java.nio.file.Path dir = packsFolder.resolve(id).resolve(version);
        // A plain file at that path also gives null.
        return java.nio.file.Files.isDirectory(dir) ? dir : null;
    }

    /** Removes everything the pack ever installed -- every version of it. */
    static void remove(Pack pack, java.nio.file.Path packsFolder) throws IOException {
        // Deletes the id folder whole, including any hidden .part and .download leftovers.
        deleteTree(packsFolder.resolve(pack.id()));
    }

    private static void fetch(ResourceLoader loader, PackFile file, java.nio.file.Path to)
            throws IOException {
        // The response is closed on every path, after its body stream.
        try (ResourceResponse response = answer(loader, file)) {
            if (!response.ok()) {
                // A response that reports it is not ok is refused before its body is read.
                throw new IOException("the download failed: " + response.failure());
            }
            try (InputStream in = open(response)) {
                store(in, file, to);
            }
        }
    }

    /**
     * Copies {@code in} to {@code to}, refusing it unless its size and SHA-256
     * match what {@code file} declares.
     */
    private static void store(InputStream in, PackFile file, java.nio.file.Path to)
            throws IOException {
        MessageDigest digest = sha256Digest();
        long size;
        // The stream is closed before the checks, and a refused file stays at to; install's
        // finally block removes it.
        try (OutputStream out = java.nio.file.Files.newOutputStream(to)) {
            size = copy(in, out, digest, file.bytes());
        }
        // For a declared 1000 bytes, a 1500-byte source makes copy return 1500 and fails here
        // before the digest is compared, and a 900-byte source fails here too.
        if (size != file.bytes()) {
            throw new IOException(file.url() + " arrived with " + size + " bytes, not "
                    + file.bytes());
        }
        // HexFormat.of() yields lowercase hex, so the declared digest may use either case.
        if (!file.sha256().equalsIgnoreCase(HexFormat.of().formatHex(digest.digest()))) {
            throw new IOException(file.url() + " does not match its SHA-256");
        }
    }

    /**
     * A source for {@code pack}'s {@code platform} files taken from locations the
     * developer gave -- each a file or a folder -- rather than from the catalogue's
     * urls. Each file is matched by the last segment of its url, and
     * {@link #store} still checks its size and digest.
     */
    static Source local(Pack pack, String platform, List<java.nio.file.Path> given)
            throws IOException {
        // Maps file names to paths. putIfAbsent keeps the first location given for a name, and
        // folders are listed one level deep, not recursively.
        Map<String, java.nio.file.Path> byName = new HashMap<>();
        for (java.nio.file.Path p : given) {
            if (java.nio.file.Files.isDirectory(p)) {
                try (Stream<java.nio.file.Path> list = java.nio.file.Files.list(p)) {
                    list.filter(java.nio.file.Files::isRegularFile)
                            .forEach(f -> byName.putIfAbsent(f.getFileName().toString(), f));
                }
            } else {
                byName.putIfAbsent(p.getFileName().toString(), p);
            }
        }
        Map<PackFile, java.nio.file.Path> found = new HashMap<>();
        List<String> missing = new ArrayList<>();
        for (PackFile f : pack.filesFor(platform)) {
            String url = f.url().toString();
            // The text after the last slash: a url ending in /voices.bz2 is looked up as
            // voices.bz2, and one ending in a slash as the empty name, which no file has.
            String name = url.substring(url.lastIndexOf('/') + 1);
            java.nio.file.Path p = byName.get(name);
            if (p == null) {
                missing.add(name);
            } else {
                found.put(f, p);
            }
        }
        // All missing names are reported at once, before any source is returned, so install never
        // starts with a gap.
        if (!missing.isEmpty()) {
            throw new IOException("these files are missing: " + String.join(", ", missing));
        }
        // Called only with the pack's own files for that platform, since found holds no others;
        // each call opens the local file afresh, so the source can be used more than once.
        return (f, to) -> {
            try (InputStream in = java.nio.file.Files.newInputStream(found.get(f))) {
                store(in, f, to);
            }
        };
    }

    /** The loader's answer to {@code file}, waited for at most {@link #TIMEOUT_MINUTES} minutes. */
    private static ResourceResponse answer(ResourceLoader loader, PackFile file) throws IOException {
        var pending = loader.load(request(file));
        try {
            // get bounds the wait for the answer at TIMEOUT_MINUTES.
            return pending.get(TIMEOUT_MINUTES, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            discard(pending);
            // Restores the interrupt flag that the wait cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("the download was interrupted", e);
        } catch (java.util.concurrent.ExecutionException
                | java.util.concurrent.CompletionException
                | java.util.concurrent.TimeoutException e) {
            discard(pending);
            // Reports the underlying cause when there is one; a timeout has none and is reported
            // as itself.
            throw new IOException("the download failed: "
                    + String.valueOf(e.getCause() == null ? e : e.getCause()), e);
        }
    }

    /** Closes an answer no longer waited for as soon as it arrives, or at once if it has. */
    private static void discard(java.util.concurrent.CompletableFuture<ResourceResponse> pending) {
        pending.thenAccept(ResourceResponse::close);
    }

    // Builds a fresh request for the file's url on each call, with the options passed through as
    // ResourceRequest names them.
    static ResourceRequest request(PackFile file) {
        return ResourceRequest
                .builder(file.url().toString(), ResourceRequest.Destination.EMPTY)
                .mode(ResourceRequest.Mode.NO_CORS)
                .credentials(ResourceRequest.Credentials.OMIT)
                .cache(ResourceRequest.Cache.NO_STORE)
                .build();
    }

    /**
     * Opens the response's body, reporting an unchecked I/O failure as its cause
     * and a missing body as an {@link IOException}.
     */
    private static InputStream open(ResourceResponse response) throws IOException {
        try {
            return response.body().open();
        } catch (java.io.UncheckedIOException e) {
            // Unwraps to the checked IOException inside, so callers see a single exception type.
            throw e.getCause();
        } catch (IllegalStateException e) {
            throw new IOException("the download has no body to read", e);
        }
    }

    /** What was read, or the number past which the file is too large to be the one the pack asks for. */
    private static long copy(InputStream in, OutputStream out, MessageDigest digest, long max)
            throws IOException {
        // Reads 64 KiB at a time, though read may return fewer bytes; a ZipInputStream returns -1
        // at the end of the current entry, which lets unzip copy one member at a time.
        byte[] buf = new byte[65536];
        long size = 0;
        int n;
        while ((n = in.read(buf)) >= 0) {
            size += n;
            // With max 100000, a first 65536-byte read is written, and a second one brings size to
            // 131072 and returns without writing or digesting that chunk; the caller then refuses
            // the size.
            if (size > max) {
                return size; // more than declared: the size is wrong, and the copy stops here
            }
            digest.update(buf, 0, n);
            out.write(buf, 0, n);
        }
        return size;
    }

    private static void unpack(PackFile file, java.nio.file.Path fetched, java.nio.file.Path part)
            throws IOException {
        // Zips are checked member by member and ignore the file's own unpackTo.
        if (file.compression() == Compression.ZIP) {
            unzip(file, fetched, part);
            return;
        }
        java.nio.file.Path dest = inside(part, file.unpackTo());
        // inside guarantees at least one name segment, so getParent is never null here.
        java.nio.file.Files.createDirectories(dest.getParent());
        final String unpacked;
        if (file.compression() == Compression.BZIP2) {
            MessageDigest digest = sha256Digest();
            try (InputStream in = java.nio.file.Files.newInputStream(fetched);
                    OutputStream out = new DigestOutputStream(
                            java.nio.file.Files.newOutputStream(dest), digest)) {
                // The digest sees exactly the decoded bytes as they are written, so dest is not
                // read a second time.
                Bzip2.decode(in, out);
            }
            unpacked = HexFormat.of().formatHex(digest.digest());
        } else {
            // Without REPLACE_EXISTING this fails if dest exists, for instance when two files
            // unpack to the same path.
            java.nio.file.Files.move(fetched, dest);
            // The moved bytes are the download already checked against sha256, so that value
            // stands for what is on disk.
            unpacked = file.sha256();
        }
        // An empty unpackedSha256 skips this check.
        if (!file.unpackedSha256().isEmpty()
                && !file.unpackedSha256().equalsIgnoreCase(unpacked)) {
            throw new IOException(file.unpackTo() + " does not match its SHA-256 once unpacked");
        }
        restrict(dest);
    }

    /**
     * Where {@code name} lands under {@code root}. A name that is empty, absolute,
     * holds a backslash or NUL, or has an empty, {@code .} or {@code ..} part is
     * refused rather than sanitised.
     */
    private static java.nio.file.Path inside(java.nio.file.Path root, String name)
            throws IOException {
        // voices/a.bin resolves under root, while /a.bin, a\b, a//b, a/ and ../a.bin are all
        // refused; split with limit -1 keeps trailing empty parts, which is what catches a/.
        if (name.isEmpty() || name.startsWith("/") || name.indexOf('\\') >= 0
                || name.indexOf('\0') >= 0) {
            throw new IOException("a pack file may not unpack to " + name);
        }
        for (String part : name.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new IOException("a pack file may not unpack to " + name);
            }
        }
        return root.resolve(name);
    }

    /** Writes a file the catalogue does not list, such as the notice, into the pack. */
    private static void write(java.nio.file.Path root, String name, byte[] bytes)
            throws IOException {
        // Goes through inside like the catalogue's names, so the same path rules apply.
        java.nio.file.Path file = inside(root, name);
        java.nio.file.Files.createDirectories(file.getParent());
        java.nio.file.Files.write(file, bytes);
        restrict(file);
    }

    /**
     * Unpacks the members {@code file} lists from the zip, digesting each one as it
     * leaves the archive and refusing any whose size or SHA-256 differs. Entries it
     * does not list are skipped, and every listed member must be present.
     */
    private static void unzip(PackFile file, java.nio.file.Path fetched, java.nio.file.Path root)
            throws IOException {
        // A later member with the same entry name replaces an earlier one in this map.
        Map<String, PackFile.Member> wanted = new HashMap<>();
        for (PackFile.Member member : file.members()) {
            wanted.put(member.entry(), member);
        }
        int found = 0;
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(java.nio.file.Files.newInputStream(fetched)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Directory entries and unlisted names are passed over unread; getNextEntry skips
                // their data.
                PackFile.Member member = entry.isDirectory() ? null : wanted.get(entry.getName());
                if (member == null) {
                    continue; // a file the catalogue did not name is one a pack does not own
                }
                java.nio.file.Path dest = inside(root, member.unpackTo());
                java.nio.file.Files.createDirectories(dest.getParent());
                MessageDigest digest = sha256Digest();
                final long size;
                try (OutputStream out = java.nio.file.Files.newOutputStream(dest)) {
                    // Reads only the current entry, capped at the member's declared size.
                    size = copy(zip, out, digest, member.bytes());
                }
                if (size != member.bytes()) {
                    throw new IOException(member.entry() + " has " + size + " bytes, not "
                            + member.bytes());
                }
                if (!member.sha256().equalsIgnoreCase(
                        HexFormat.of().formatHex(digest.digest()))) {
                    throw new IOException(
                            member.entry() + " does not match its SHA-256 once unpacked");
                }
                restrict(dest);
                found++;
            }
        }
        // Each listed entry that was unpacked adds one to found, so a count below wanted.size()
        // means some listed entry never appeared.
        if (found != wanted.size()) {
            throw new IOException("the download does not hold every file the pack lists");
        }
    }

    /** A SHA-256 digest, which every Java platform is required to provide. */
    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("every Java runtime has SHA-256", e);
        }
    }

    /**
     * Makes the file readable and writable by its owner only, where the file
     * system supports POSIX permissions.
     */
    private static void restrict(java.nio.file.Path file) {
        try {
            // Applied to each file written; folders keep their default permissions.
            java.nio.file.Files.setPosixFilePermissions(file,
                    java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException | IOException e) {
            // file systems without POSIX permissions keep their defaults
        }
    }

    // Returns the lowercase hex of the SHA-256 of bytes, the same form that store and unzip
    // compute.
    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // the JVM is obliged to have SHA-256
            throw new IllegalStateException("every Java runtime has SHA-256", e);
        }
    }

    /** Deletes {@code dir} and everything under it, if it exists. */
    static void deleteTree(java.nio.file.Path dir) throws IOException {
        if (!java.nio.file.Files.exists(dir)) {
            return;
        }
        try (Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(dir)) {
            // In reverse order every child sorts before its parent, so each folder is already
            // empty when it is deleted; Files.walk does not follow symbolic links by default, so a
            // link is removed rather than what it points to.
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) walk
                    .sorted(Comparator.reverseOrder())::iterator) {
                java.nio.file.Files.delete(p);
            }
        }
    }
}
