/*
 * Describes one downloadable file as an immutable value built through Builder: its url, the size
 * and SHA-256 of the fetched bytes, how it is compressed, and where its contents land.
 * PackInstaller caps and digests the download against bytes and sha256. It then either moves or
 * decompresses the file to unpackTo and checks unpackedSha256, or, for a zip, extracts and checks
 * each listed Member instead. equals and hashCode cover every field, which matters because
 * PackInstaller.local keys a HashMap by PackFile.
 */
package dev.calbevel.armaweave.media.settings;

import java.net.URI;
import java.util.List;
import java.util.Objects;

/**
 * A file the player may download, with the checksum of exactly the bytes that
 * are fetched and, once it is unpacked, the checksum of what lands on the hard
 * drive.
 *
 * <p>
 * {@link PackInstaller} refuses any file that arrives with other than these
 * bytes.
 */
public final class PackFile {
    private final URI url;
    /**
     * Hex text, compared case-insensitively against the lowercase hex of the download's digest.
     */
    private final String sha256;
    /**
     * The exact size of the download, and also the cap on the copy, so a source that sends more is
     * cut off once it passes this count.
     */
    private final long bytes;
    /**
     * A path relative to the pack's version folder, slash-separated, with no empty, . or ..
     * segment; zip files do not use it, because their members carry their own.
     */
    private final String unpackTo;
    private final Compression compression;
    /**
     * For files that are not zips, an empty value skips the check after unpacking and a null one
     * fails install. For an uncompressed file it is compared against sha256, since moving does not
     * change the bytes.
     */
    private final String unpackedSha256;
    private final List<Member> members;

    private PackFile(URI url, String sha256, long bytes, String unpackTo, Compression compression,
            String unpackedSha256, List<Member> members) {
        // List.copyOf makes the member list unmodifiable and rejects a null list or a null
        // element.
        members = List.copyOf(members);
        this.url = url;
        this.sha256 = sha256;
        this.bytes = bytes;
        this.unpackTo = unpackTo;
        this.compression = compression;
        this.unpackedSha256 = unpackedSha256;
        this.members = members;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies every field by reference into a new builder.
     */
    public Builder toBuilder() {
        Builder b = new Builder();
        b.url = url;
        b.sha256 = sha256;
        b.bytes = bytes;
        b.unpackTo = unpackTo;
        b.compression = compression;
        b.unpackedSha256 = unpackedSha256;
        b.members = members;
        return b;
    }

    public URI url() {
        return url;
    }

    public String sha256() {
        return sha256;
    }

    public long bytes() {
        return bytes;
    }

    public String unpackTo() {
        return unpackTo;
    }

    public Compression compression() {
        return compression;
    }

    public String unpackedSha256() {
        return unpackedSha256;
    }

    public List<Member> members() {
        return members;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PackFile x && (Objects.equals(url, x.url) && Objects.equals(sha256, x.sha256)
                && bytes == x.bytes && Objects.equals(unpackTo, x.unpackTo)
                && Objects.equals(compression, x.compression) && Objects.equals(unpackedSha256, x.unpackedSha256)
                && Objects.equals(members, x.members));
    }

    @Override
    public int hashCode() {
        int h = 1;
        h = 31 * h + Objects.hashCode(url);
        h = 31 * h + Objects.hashCode(sha256);
        h = 31 * h + Long.hashCode(bytes);
        h = 31 * h + Objects.hashCode(unpackTo);
        h = 31 * h + Objects.hashCode(compression);
        h = 31 * h + Objects.hashCode(unpackedSha256);
        h = 31 * h + Objects.hashCode(members);
        return h;
    }

    @Override
    public String toString() {
        return "PackFile[url=" + url + ", sha256=" + sha256 + ", bytes=" + bytes + ", unpackTo=" + unpackTo
                + ", compression=" + compression + ", unpackedSha256=" + unpackedSha256 + ", members=" + members + "]";
    }

    /**
     * Leaves url, sha256, unpackTo, compression and unpackedSha256 null and members empty; install
     * reads sha256 and url for every file, so both must be set.
     */
    public static final class Builder {
        private URI url = null;
        private String sha256 = null;
        private long bytes = 0L;
        private String unpackTo = null;
        private Compression compression = null;
        private String unpackedSha256 = null;
        private List<Member> members = List.of();

        private Builder() {}

        public Builder url(URI v) {
            url = v;
            return this;
        }

        public Builder sha256(String v) {
            sha256 = v;
            return this;
        }

        public Builder bytes(long v) {
            bytes = v;
            return this;
        }

        public Builder unpackTo(String v) {
            unpackTo = v;
            return this;
        }

        public Builder compression(Compression v) {
            compression = v;
            return this;
        }

        public Builder unpackedSha256(String v) {
            unpackedSha256 = v;
            return this;
        }

        public Builder members(List<Member> v) {
            members = v;
            return this;
        }

        public PackFile build() {
            return new PackFile(url, sha256, bytes, unpackTo, compression, unpackedSha256, members);
        }
    }

    /**
     * One of the files a {@link Compression#ZIP} archive unpacks to, checked like
     * any other: the archive is the download, but these are what the player keeps.
     */
    public static final class Member {
        /**
         * Matched exactly against ZipEntry.getName(), including any folder prefix inside the
         * archive.
         */
        private final String entry;
        /**
         * Checked by the same path rules as PackFile.unpackTo before anything is written.
         */
        private final String unpackTo;
        private final String sha256;
        /**
         * Both the cap on how much of the entry is copied and the exact size the entry must have.
         */
        private final long bytes;

        private Member(String entry, String unpackTo, String sha256, long bytes) {
            this.entry = entry;
            this.unpackTo = unpackTo;
            this.sha256 = sha256;
            this.bytes = bytes;
        }

        /**
         * Stores the values as given; members have no builder.
         */
        public static Member of(String entry, String unpackTo, String sha256, long bytes) {
            return new Member(entry, unpackTo, sha256, bytes);
        }

        public String entry() {
            return entry;
        }

        public String unpackTo() {
            return unpackTo;
        }

        public String sha256() {
            return sha256;
        }

        public long bytes() {
            return bytes;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Member x && (Objects.equals(entry, x.entry) && Objects.equals(unpackTo, x.unpackTo)
                    && Objects.equals(sha256, x.sha256) && bytes == x.bytes);
        }

        @Override
        public int hashCode() {
            int h = 1;
            h = 31 * h + Objects.hashCode(entry);
            h = 31 * h + Objects.hashCode(unpackTo);
            h = 31 * h + Objects.hashCode(sha256);
            h = 31 * h + Long.hashCode(bytes);
            return h;
        }

        @Override
        public String toString() {
            return "Member[entry=" + entry + ", unpackTo=" + unpackTo + ", sha256=" + sha256 + ", bytes=" + bytes + "]";
        }
    }
}
