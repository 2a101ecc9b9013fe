package dev.calbevel.armaweave.media.container;

import java.io.IOException;
import java.util.function.LongSupplier;

/** Opens containers as a {@link Demuxer}. */
@FunctionalInterface
public interface ContainerReader {
    /** A reader that reads nothing. */
    ContainerReader NONE = (file, clock) -> { throw new IOException("no reader of other containers is set"); };

    /** The media inside {@code file}. Throws {@link IOException} on bytes this reader does not read. */
    Demuxer open(ByteSource file, LongSupplier clock) throws IOException;
}
