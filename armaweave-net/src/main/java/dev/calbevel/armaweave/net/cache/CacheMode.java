/*
 * Six cache modes; the constants carry no behaviour of their own.
 */
package dev.calbevel.armaweave.net.cache;

/**
 * How lookups against an {@link HttpCache} behave for a request.
 */
public enum CacheMode {
	DEFAULT, NO_STORE, RELOAD, NO_CACHE, FORCE_CACHE, ONLY_IF_CACHED
}
