/*
 * Gives the scheme-loader contract static factories for a folder root, a class loader with a path
 * prefix, or an ordered combination, each built by a class from the load package. Since the
 * interface adds no abstract method to ResourceLoader, a lambda can also serve as a handler.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.load.ClasspathScheme;
import dev.calbevel.armaweave.load.FolderScheme;
import dev.calbevel.armaweave.load.Schemes;

import java.nio.file.Path;

/**
 * A {@link ResourceLoader} that serves the URLs of one scheme.
 */
@FunctionalInterface
public interface SchemeHandler extends ResourceLoader {

    /**
     * A handler serving content from files under a root.
     */
    static SchemeHandler folder(Path root) {
        return new FolderScheme(root);
    }

    /**
     * A handler serving content from a {@link ClassLoader}, under a prefix.
     */
    static SchemeHandler classpath(ClassLoader loader, String prefix) {
        return new ClasspathScheme(loader, prefix);
    }

    /**
     * Combines handlers so that they are consulted in order.
     *
     * @param handlers the handlers, in order
     * @return one handler in that order
     */
    static SchemeHandler firstOf(SchemeHandler... handlers) {
        return Schemes.firstOf(handlers);
    }
}
